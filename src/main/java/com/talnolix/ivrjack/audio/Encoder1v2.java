/*
 * Turns bytes into FSK audio samples: each bit is one 24-sample sine table, LOW_WAVE (one cycle)
 * for 0 and HIGH_WAVE (two cycles) for 1. A frame is a run of 1 bits as preamble, then for each
 * byte a 0 start bit, eight data bits low bit first and two 1 stop bits. The SampleBuffer is
 * cleared on each call and shared by all calls on an instance.
 */
package com.talnolix.ivrjack.audio;

import android.os.Build;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.algorithm.SampleBuffer;
import com.talnolix.ivrjack.log.Log;

public class Encoder1v2 implements Encoder {
    protected static final int preambleLength = getPreambleLength();
    private static int getPreambleLength() {
        // The preamble length depends on the Android device brand: 22 bits for one brand, 11 for
        // all others.
        return Build.BRAND.toLowerCase().equals("meizu") ? 22 : 11;
    }

    protected static final short[] LOW_WAVE = new short[] {0, 8480, 16383, 23169, 28377, 31650, 32767, 31650,
            28377, 23169, 16383, 8480, 0, -8480, -16383, -23169, -28377, -31650, -32767, -31650,
            -28377, -23169, -16383, -8480};
    /**
     * Two cycles in 24 samples, twice the frequency of LOW_WAVE, sent for a 1 bit; writeBit(true)
     * uses this table.
     */
    protected static final short[] HIGH_WAVE = new short[] {0, 16383, 28377, 32767, 28377, 16383, 0, -16383,
            -28377, -32767, -28377, -16383, 0, 16383, 28377, 32767, 28377, 16383, 0, -16383,
            -28377, -32767, -28377, -16383};

    private static final Log LOG = Log.getLogger("encoder");
    protected SampleBuffer buffer;

    /**
     * Construct encoder with buffer size = 65536
     */
    public Encoder1v2() {
        buffer = new SampleBuffer(65536);
    }

    public short[] encode(byte[] bytes){
        return encode(bytes, 0, bytes.length);
    }

    @Override
    public short[] encode(byte[] bytes, int offset, int length){
        LOG.debug("---> : " + ByteFormatter.toHex(bytes, offset, length, " "));
        /* Header */
        buffer.clear();
        for (int i = 0; i < preambleLength; i++) {
            writeBit(true);
        }

        /* Data */
        for (int i = 0; i < length; i++) {
            writeBit(false);
            for (int j = 0; j < 8; j++) {
                // E.g. 0x05 sends 1,0,1,0,0,0,0,0; each byte costs 11 bits, or 264 samples.
                writeBit((bytes[i + offset] >> j & 1) == 1);
            }
            writeBit(true);
            writeBit(true);
        }

        return buffer.toArray();
    }

    @Override
    public String getModeName() {
        return "1v2";
    }

    protected void writeBit(boolean bit){
        buffer.append(bit ? HIGH_WAVE : LOW_WAVE);
    }
}
