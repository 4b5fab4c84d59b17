/*
 * Checks that AudioDecoder turns reply audio back into frames through the Rh06Reply protocol. Real
 * demodulators get tones from JackDevice.modulate at 73.5 or 24.5 samples per bit. Fake
 * demodulators return fixed bit streams and record their names in a shared list. This lets the
 * tests see which demodulators ran, in what order, and whose result won.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talnolix.ivrjack.algorithm.BitRunDecoder;
import com.talnolix.ivrjack.algorithm.NarrowDecoder;
import com.talnolix.ivrjack.algorithm.PeriodDecoder;
import com.talnolix.ivrjack.algorithm.PowerGateDecoder;
import com.talnolix.ivrjack.algorithm.SlowBitDecoder;
import com.talnolix.ivrjack.algorithm.WaveformDecoder;
import com.talnolix.ivrjack.algorithm.WideDecoder;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;
import com.talnolix.ivrjack.stubs.JackDevice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioDecoderTest {
    /**
     * FRAME is command 1 with a four-byte payload; OTHER, command 7, is a second valid frame that
     * a fake can report ahead of FRAME.
     */
    static final byte[] FRAME = JackDevice.frame((byte) 1, new byte[] {0x12, 0x34, 0x56, 0x78});
    static final byte[] OTHER = JackDevice.frame((byte) 7, new byte[] {0, 0});

    /** A reply as AudioRecordReader hands it on: the tones, then the quiet samples before its cut. */
    static short[] reply(byte[] frame, double samplesPerBit) {
        short[] tones = JackDevice.modulate(frame, samplesPerBit);
        // Arrays.copyOf pads with zeros, so 124 silent samples follow the tones.
        return Arrays.copyOf(tones, tones.length + 124);
    }

    static AudioDecoder decoder(WaveformDecoder... demodulators) {
        AudioDecoder decoder = new AudioDecoder();
        decoder.setProtocol(new Rh06Reply());
        for (WaveformDecoder demodulator : demodulators) decoder.addDemodulator(demodulator);
        return decoder;
    }

    @Test
    public void the3v6DemodulatorsGiveAnRh06ReplyBack() {
        assertArrayEquals(FRAME, decoder(new SlowBitDecoder(), new WideDecoder(), new PeriodDecoder()).decode(reply(FRAME, 73.5)));
        assertArrayEquals(FRAME, decoder(new WideDecoder()).decode(reply(FRAME, 73.5)));
        assertArrayEquals(FRAME, decoder(new PeriodDecoder()).decode(reply(FRAME, 73.5)));
    }

    @Test
    public void the1v2DemodulatorsGiveAnRu01ReplyBack() {
        assertArrayEquals(FRAME, decoder(new NarrowDecoder(), new PowerGateDecoder(true)).decode(reply(FRAME, 24.5)));
        assertArrayEquals(FRAME, decoder(new PowerGateDecoder(true)).decode(reply(FRAME, 24.5)));
        // At 73.5 samples per bit neither 1v2 demodulator recovers a frame, so decode returns
        // null.
        assertNull(decoder(new NarrowDecoder(), new PowerGateDecoder(true)).decode(reply(FRAME, 73.5)));
    }

    /** A demodulator that logs its calls and finds the given frames in any samples. */
    static WaveformDecoder fake(List<String> calls, String name, byte[]... frames) {
        return new WaveformDecoder() {
            @Override
            public List decode(short[] samples) {
                calls.add(name);
                List<List<Boolean>> streams = new ArrayList<>();
                // frameBits(0, frame) turns each frame into one bit stream, so the fake returns
                // its frames in order whatever samples it is given.
                for (byte[] frame : frames) streams.add(JackDevice.frameBits(0, frame));
                return streams;
            }
        };
    }

    @Test
    public void oneRejectedStreamFailsTheWholeDemodulator() {
        List<String> calls = new ArrayList<>();
        byte[] broken = FRAME.clone();
        // Raising the last byte by one makes this frame differ from FRAME only in its final byte,
        // which the protocol rejects.
        broken[broken.length - 1]++;
        AudioDecoder decoder = decoder(fake(calls, "mixed", OTHER, broken), fake(calls, "clean", OTHER, FRAME));
        List<byte[]> heard = new ArrayList<>();
        decoder.setListener(heard::add);
        // mixed fails as a whole because of its broken stream, even though OTHER is valid, so
        // clean wins and returns its last frame. The listener hears only that one frame.
        assertArrayEquals(FRAME, decoder.decode(new short[0]));     // the last frame of the winner
        assertEquals(1, heard.size());
        assertArrayEquals(FRAME, heard.get(0));
        assertNull(decoder(fake(calls, "broken", broken)).decode(new short[0]));
        // An AudioDecoder with no demodulators returns null.
        assertNull(new AudioDecoder().decode(new short[0]));
    }

    @Test
    public void theWinnerMovesToTheFrontBehindABitRunDecoder() {
        List<String> calls = new ArrayList<>();
        AudioDecoder decoder = decoder(fake(calls, "a"), fake(calls, "b"), fake(calls, "c", FRAME));
        decoder.decode(new short[0]);
        decoder.decode(new short[0]);
        // The first decode tries a, b, then c; c succeeds and takes a's place at the front, so the
        // second decode calls only c.
        assertEquals(Arrays.asList("a", "b", "c", "c"), calls);      // c and a swapped

        calls.clear();
        BitRunDecoder bitRun = new BitRunDecoder(6, 12) {
            @Override
            public List decode(short[] samples) {
                calls.add("bitRun");
                return new ArrayList();
            }
        };
        decoder = decoder(bitRun, fake(calls, "b"), fake(calls, "c", FRAME));
        decoder.decode(new short[0]);
        decoder.decode(new short[0]);
        // A BitRunDecoder at the front stays there: the winner c moves in behind it, so the second
        // pass runs bitRun then c and skips b.
        assertEquals(Arrays.asList("bitRun", "b", "c", "bitRun", "c"), calls);
    }
}
