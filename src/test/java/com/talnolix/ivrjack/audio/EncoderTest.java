/*
 * Checks that each encoder turns three framed bytes into the expected bit pattern after its
 * preamble. The `bits` helper recovers bits by counting sign changes in windows of one bit each.
 * JackDevice.frameBits supplies the expected sequence for the given preamble length.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertEquals;

import com.talnolix.ivrjack.stubs.JackDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    /** One bit a window: a 1 has twice the cycles, and so twice the zero crossings, of a 0. */
    static List<Boolean> bits(short[] samples, int samplesPerBit) {
        List<Boolean> bits = new ArrayList<>();
        for (int start = 0; start + samplesPerBit <= samples.length; start += samplesPerBit) {
            int crossings = 0;
            for (int i = start + 1; i < start + samplesPerBit; i++)
                if ((samples[i] > 0) != (samples[i - 1] > 0)) crossings++;
            // The threshold is an eighth of the window; for a 73-sample bit that is 9, so 10 or
            // more crossings read as a 1.
            bits.add(crossings > samplesPerBit / 8);
        }
        return bits;
    }

    private static void check(Encoder encoder, String mode, int samplesPerBit, int preamble) {
        // encode gets offset 1 and length 3, so only 0xA5, 0x01 and 0x3C are sent and the 9s on
        // either side are left out.
        short[] samples = encoder.encode(new byte[] {9, (byte) 0xA5, 0x01, 0x3C, 9}, 1, 3);
        assertEquals(mode, encoder.getModeName());
        // 33 bits for the three bytes, 11 each, plus the preamble; for example, 1v2 gives (11 +
        // 33) × 24 = 1056 samples.
        assertEquals((preamble + 33) * samplesPerBit, samples.length);
        assertEquals(JackDevice.frameBits(preamble, (byte) 0xA5, (byte) 0x01, (byte) 0x3C), bits(samples, samplesPerBit));
    }

    @Test
    public void eachEncoderSendsItsPreambleThenFramedBytesLsbFirst() {
        check(new Encoder1v2(), "1v2", 24, 11);
        check(new Encoder3v6(), "3v6", 73, 11);
        // SineEncoder reports the 3v6 mode and bit length but uses an 88-bit preamble.
        check(new SineEncoder(), "3v6", 73, 88);
    }
}
