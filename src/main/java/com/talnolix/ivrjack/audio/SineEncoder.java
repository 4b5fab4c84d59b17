/*
 * Builds the same bit framing as a continuous-phase sine: 88 lead-in 1 bits, then for each byte a
 * 0 start bit, eight data bits low bit first and two 1 stop bits. Each bit is 73 samples at a
 * fixed phase step, so the waveform never jumps between bits. phase lives in the instance, so it
 * carries on from one encode call to the next.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.algorithm.SampleBuffer;

/**
 * 3v6 正弦波音频编码, 频率: 0/1800 1/3600, 采样频率: 44100
 */
public class SineEncoder implements Encoder {
    private static final int LEAD_IN_BITS = 88;
    private static final int LOW_FREQUENCY = 1800; /* low tone frequency, Hz */
    private static final int HIGH_FREQUENCY = 3600;  /* high tone frequency, Hz */
    private static final int SAMPLE_RATE = 44100;
    /* 每个采样点的相位增量: 2 * PI * 频率 / 采样频率 */
    private static final double LOW_STEP = 0.2564565431501872;
    /**
     * Over a 73-sample bit this gives about 3 cycles at 1800 Hz or 6 at 3600 Hz.
     */
    private static final double HIGH_STEP = 0.5129130863003744;

    private SampleBuffer buffer;
    /**
     * Compared with 1 in writeBit; it starts at 0.5 and nothing in this class raises it, so each
     * bit is 73 samples.
     */
    private float amplitude;
    private double phase;

    public SineEncoder() {
        this.buffer = new SampleBuffer();
        this.amplitude = 0.5f;
        this.phase = 0.0;
    }

    @Override
    public short[] encode(byte[] bytes, int offset, int length) {
        // Copies the requested range so the array overload frames exactly length bytes.
        byte[] buffer = new byte[length];
        System.arraycopy(bytes, offset, buffer, 0, length);
        return encode(buffer);
    }
    @Override
    public String getModeName() {
        return "3v6";
    }
    public short[] encode(byte[] bytes) {
        /* 前导码 */
        buffer.clear();
        for (int i = 0; i < LEAD_IN_BITS; i++) {
            writeBit(true);
        }

        /* 数据 */
        for (int i = 0; i < bytes.length; i++) {
            writeBit(false);
            for (int j = 0; j < 8; j++) {
                writeBit((bytes[i] >> j & 1) == 1);
            }
            writeBit(true);
            writeBit(true);
        }

        return buffer.toArray();
    }

    private void writeBit(boolean b) {
        int step = 73;
        if (amplitude >= 1) {
            step += 1;
            amplitude -= 1;
        }
        double s = b ? HIGH_STEP : LOW_STEP;
        for (int i = 0; i < step; i++) {
            // Full-scale samples, 32767 * sin(phase) rounded; phase keeps growing without being
            // wrapped.
            short value = (short)(Math.round(Short.MAX_VALUE * Math.sin(phase)));
            buffer.append(value);
            phase += s;
        }
    }
}
