/*
 * Encodes bytes as FSK samples: 11 preamble 1 bits, then for each byte a 0 start bit, eight data
 * bits low bit first and two 1 stop bits. Each bit is its sine table played three times followed
 * by one zero sample, 73 samples per bit.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.algorithm.SampleBuffer;
import com.talnolix.ivrjack.log.Log;

public class Encoder3v6 implements Encoder {
    protected static final int PREAMBLE_BITS = 11;

    protected static final short[] LOW_WAVE = new short[] {0, 8480, 16383, 23169, 28377, 31650, 32767, 31650,
            28377, 23169, 16383, 8480, 0, -8480, -16383, -23169, -28377, -31650, -32767, -31650,
            -28377, -23169, -16383, -8480};
    protected static final short[] HIGH_WAVE = new short[] {0, 16383, 28377, 32767, 28377, 16383, 0, -16383,
            -28377, -32767, -28377, -16383, 0, 16383, 28377, 32767, 28377, 16383, 0, -16383,
            -28377, -32767, -28377, -16383};

    private static final Log LOG = Log.getLogger("encoder");
    protected SampleBuffer buffer;

    public static void main(String[] args) {
    }

    public Encoder3v6() {
        buffer = new SampleBuffer(65536);
    }

    public short[] encode(byte[] bytes){
        return encode(bytes, 0, bytes.length);
    }

    @Override
    public short[] encode(byte[] bytes, int offset, int length){
        LOG.debug("---> : " + ByteFormatter.toHex(bytes, offset, length, " "));
        /* 前导码 */
        buffer.clear();
        // 11 preamble bits give 803 samples, and each byte adds 11 * 73 = 803 more, so n bytes
        // encode to 803 * (n + 1) samples.
        for (int i = 0; i < PREAMBLE_BITS; i++) {
            writeBit(true);
        }

        /* 数据 */
        for (int i = 0; i < length; i++) {
            writeBit(false);
            for (int j = 0; j < 8; j++) {
                writeBit((bytes[i + offset] >> j & 1) == 1);
            }
            writeBit(true);
            writeBit(true);
        }

        return buffer.toArray();
    }

    @Override
    public String getModeName() {
        return "3v6";
    }

    /**
     * A 0 bit is three cycles of LOW_WAVE and a 1 bit six cycles of HIGH_WAVE; the trailing zero
     * sample brings each bit to 73 samples.
     */
    protected void writeBit(boolean bit){
        buffer.append(bit ? HIGH_WAVE : LOW_WAVE);
        buffer.append(bit ? HIGH_WAVE : LOW_WAVE);
        buffer.append(bit ? HIGH_WAVE : LOW_WAVE);
        buffer.append((short) 0);
    }
}
