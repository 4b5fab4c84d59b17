/*
 * Collects 16-bit samples in a growable array and can copy them out or write them to a stream as
 * big-endian shorts. Every mutator and reader is synchronized on the buffer except size(). The
 * array only grows; clear and removeLast just lower the count.
 */
package com.talnolix.ivrjack.algorithm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SampleBuffer {

    private short[] samples;
    private int size;

    public SampleBuffer() {
        samples = new short[32];
    }

    public SampleBuffer(int size) {
        if (size >= 0)
            samples = new short[size];
        else
            throw new IllegalArgumentException("size < 0");
    }

    /**
     * minCapacity is the number of extra slots needed, not a total. When the array grows it
     * becomes twice the required length: size 30 in 32 slots plus 5 more gives 70 slots, and a
     * zero-length buffer grows to 2 on its first sample.
     */
    private void ensureCapacity(int minCapacity) {
        if (size + minCapacity <= samples.length)
            return;
        short[] old = samples;
        samples = new short[2 * (size + minCapacity)];
        System.arraycopy(old, 0, samples, 0, size);
    }

    public synchronized void clear() {
        size = 0;
    }

    public synchronized void removeLast(int count) {
        size = Math.max(size - count, 0);
    }

    public int size() {
        return size;
    }

    public synchronized short[] toArray() {
        short[] result = new short[size];
        System.arraycopy(samples, 0, result, 0, size);
        return result;
    }

    public synchronized void append(short[] buffer, int idx, int len) {
        // (idx | len) is negative whenever either value is negative, so one test rejects both.
        if ((idx | len) < 0 || idx > buffer.length || buffer.length - idx < len)
            throw new ArrayIndexOutOfBoundsException();
        if (len == 0)
            return;
        ensureCapacity(len);
        System.arraycopy(buffer, idx, samples, size, len);
        size += len;
    }

    public synchronized void append(short[] buffer) {
        append(buffer, 0, buffer.length);
    }

    public synchronized void append(short sample) {
        if (size == samples.length)
            ensureCapacity(1);
        samples[size++] = sample;
    }

    public synchronized void writeTo(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        for (int i = 0; i < size; ++i) {
            out.writeShort(samples[i]);
        }
    }
}
