/*
 * Captures mono 16-bit microphone audio at 44100 Hz on a background thread and cuts it into speech
 * segments that read() hands out one at a time. recordLoop() reads 512-sample blocks. While
 * capturing, process() uses sign changes to find silence and amplitude above 4095 to start and end
 * a segment. flushSpeech() queues segments longer than 512 samples. An empty array in the queue is
 * a close marker put by close() or stop(), and every raw block also goes to the optional callback
 * whether or not capturing is on.
 */
package com.talnolix.ivrjack.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.talnolix.ivrjack.algorithm.SampleBuffer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRecordReader extends AbstractAudioReader {

    private AudioRecord record;
    private Thread thread;
    private volatile boolean running;
    private boolean capturing = true;

    /**
     * Holds short[] speech segments and empty close markers; with the default capacity of a
     * LinkedBlockingQueue, put() does not wait for space.
     */
    private BlockingQueue queue;
    private SampleBuffer speechBuffer; /* 一帧数据的 speech buffer */
    /**
     * Segmenter state: inSpeech is true between a loud sample and the flush, and silenceCount
     * counts consecutive samples at or below 4095 inside a segment.
     */
    private boolean inSpeech;
    private int silenceCount;

    /**
     * Sign of the last sign change seen (true for positive); zeroCount counts samples since that
     * change, and quiet is set once it reaches 128.
     */
    private boolean polarity = false;
    private boolean quiet = false;
    private int zeroCount = 0;

    private SampleCallback callback;

    public AudioRecordReader() {
        this.queue = new LinkedBlockingQueue<short[]>();
        this.speechBuffer = new SampleBuffer();
    }

    public void setCallback(SampleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void open() {
        // Opening twice without close() is refused; close() resets record to null.
        if (record != null) throw new RuntimeException("AudioReader should not be opened twice.");
        // A close marker or frames that no read() took before the last close() are dropped.
        queue.clear();

        int minRecordBufferSize = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        record = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minRecordBufferSize);

        try {
            record.startRecording();
        } catch (IllegalStateException ex) {}   // thrown when the recorder failed to initialise
        // If recording did not start, the recorder is released and open() throws, leaving record
        // null so open() can be tried again.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            record = null;
            throw new RuntimeException("AudioReader cannot startRecording.");
        }

        running = true;
        thread = new Thread() { public void run() { recordLoop(); } };
        thread.start();
        LOG.debug("reader open");
    }

    @Override
    public void close() {
        if (record != null) {
            // running is cleared first, so recordLoop exits after its current block; the empty
            // marker wakes any read() waiting on the queue at once.
            running = false;
            try {
                queue.put(new short[0]);
            } catch (InterruptedException ex) {}
            try {
                // The thread is joined before stop and release, so the record thread is no longer
                // calling read on the recorder when it is released.
                thread.join();
            } catch (InterruptedException ex) {}
            record.stop();
            record.release();
            record = null;
            LOG.debug("reader close");
        }
    }

    public void clearQueue() {
        queue.clear();
    }

    public void setCapturing(boolean state) {
        capturing = state;
    }

    @Override
    public short[] read(int timeout) {
        short[] samples = null;
        try {
            // Returns null on timeout or interrupt; the cast is needed because the queue is a raw
            // type.
            samples = (short[]) queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
        }
        return samples;
    }

    /**
     * Queues a close marker so that a waiting read() returns an empty array, but only while
     * capturing.
     */
    @Override
    public void stop() {
        if (capturing) {
            try {
                queue.put(new short[0]);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void recordLoop() {
        short[] buffer = new short[512];
        while (running) {
            // length can be under 512, or negative on a read error; a negative length makes
            // process() loop zero times.
            int length = record.read(buffer, 0, buffer.length);

            if (capturing) {
                process(buffer, length);
                // If capturing was turned off during process(), the partly built segment is
                // flushed (queued if long enough) rather than carried into the next capture.
                if (!capturing) flushSpeech();
            }
            if (callback != null) callback.onSamples(buffer, length);
        }
    }

    /* 过零检测判断静音; 幅度超过阈值时开始截取语音, 持续低幅度或静音时结束并入队 */
    private void process(short[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            // A sign change is a positive sample while polarity is false, or a zero or negative
            // one while it is true; e.g. polarity false and sample 5 flips polarity to true and
            // resets zeroCount.
            if ((buffer[i] > 0) ^ polarity) {
                quiet = false;
                polarity = !polarity;
                zeroCount = 0;
            } else {
                zeroCount += 1;
                // 128 samples without a sign change (about 2.9 ms at 44100 Hz) count as silence
                // and end any open segment.
                if (zeroCount >= 128) {
                    quiet = true;
                    if (inSpeech) flushSpeech();
                }
            }

            if (!quiet) {
                if (inSpeech) {
                    speechBuffer.append(buffer[i]);
                    // Samples above 4095 keep the segment going; 256 in a row at or below it end
                    // the segment, and those 256 trailing samples are cut off before the flush.
                    if (Math.abs(buffer[i]) > 4095) {
                        silenceCount = 0;
                    } else {
                        silenceCount += 1;
                        if (silenceCount >= 256) {
                            speechBuffer.removeLast(256);
                            flushSpeech();
                        }
                    }
                } else {
                    // A segment starts only at a sample above 4095; quieter samples before it are
                    // never kept.
                    if (Math.abs(buffer[i]) > 4095) {
                        inSpeech = true;
                        speechBuffer.append(buffer[i]);
                    }
                }
            }
        }
    }

    private void flushSpeech() {
        // Segments of 512 samples or fewer are dropped; the segmenter state is reset either way.
        if (speechBuffer.size() > 512) {
            short[] samples = speechBuffer.toArray();
            try {
                queue.put(samples);
            } catch (InterruptedException ex) {
            }
        }
        inSpeech = false;
        silenceCount = 0;
        speechBuffer.clear();
    }
}
