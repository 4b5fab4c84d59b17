/*
 * Runs AudioRecordReader against Robolectric's ShadowAudioRecord, fed by a scripted microphone.
 * The tests check three things: how loud bursts are cut into frames, that close releases a thread
 * blocked in read, and that an open which failed can be retried. `wave` and `concat` build the
 * sample scripts. `microphone` replays a script once and then returns silence.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordReaderTest {
    /** A square wave, sign changing every 4 samples: first +amplitude, last -amplitude. */
    static short[] wave(int length, int amplitude) {
        short[] wave = new short[length];
        // i / 4 % 2 flips every four samples; for example, length 8 with amplitude 5 gives 5, 5,
        // 5, 5, -5, -5, -5, -5.
        for (int i = 0; i < length; i++) wave[i] = (short) ((i / 4) % 2 == 0 ? amplitude : -amplitude);
        return wave;
    }

    /**
     * Each part is appended after the samples gathered so far by copying into a longer array; with
     * no parts the result is an empty array.
     */
    static short[] concat(short[]... parts) {
        short[] all = new short[0];
        for (short[] part : parts) {
            short[] next = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, next, all.length, part.length);
            all = next;
        }
        return all;
    }

    /** The microphone plays the script once, then silence. */
    static void microphone(short[] script) {
        // A one-element array, so the anonymous source below can advance the play position.
        int[] played = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // A 1 ms pause paces the reads instead of returning the whole script at once.
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                // n is what is left of the script, clamped to zero once it is used up; for
                // example, with 3 samples left and size 512, 3 are copied and the other 509 are
                // zeroed.
                int n = Math.max(0, Math.min(size, script.length - played[0]));
                System.arraycopy(script, played[0], data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (short) 0);
                played[0] += n;
                // Always reports a full read, so the reader sees silence rather than a short read
                // after the script ends.
                return size;
            }
        });
    }

    @Test
    public void framesStartLoudAndEndQuietOrWithoutCrossings() {
        short[] first = wave(1000, 8000);
        short[] last = wave(1000, 8000);
        microphone(concat(wave(200, 1000), first, wave(400, 1000),      // quiet but crossing: 256 are trimmed
                wave(512, 8000), wave(400, 1000),                        // 512 samples: dropped
                last, new short[400]));                                  // no crossing for 128 samples
        AudioRecordReader reader = new AudioRecordReader();
        reader.open();
        // The quiet lead-in is not part of the frame: the first read returns exactly the first
        // loud burst.
        assertArrayEquals(first, reader.read(2000));
        // The second frame is the last burst plus 124 samples of the silence that follows it.
        assertArrayEquals(concat(last, new short[124]), reader.read(2000));
        // Only silence remains, so a 300 ms read gives null.
        assertNull(reader.read(300));
        reader.close();
    }

    @Test
    public void closeWakesABlockedRead() throws Exception {
        // An empty script means the microphone yields only silence, so the read below stays
        // blocked.
        microphone(new short[0]);
        AudioRecordReader reader = new AudioRecordReader();
        reader.open();
        short[][] got = new short[1][];
        // The result goes into an array slot because the lambda cannot assign a local.
        Thread blocked = new Thread(() -> got[0] = reader.read(10000));
        blocked.start();
        // Gives the reader thread time to block inside read before close is called.
        Thread.sleep(100);
        reader.close();
        blocked.join(2000);
        // The woken read returns an empty array, not null.
        assertEquals(0, got[0].length);

        reader.open();
        reader.close();         // no read waits: the marker stays in the queue
        reader.open();
        // A read after reopening times out with null instead of returning an empty array, so
        // reopening does not let the leftover marker end this read.
        assertNull(reader.read(300));
        reader.close();
    }

    /** A microphone that fails to initialise while refused is set, as without the permission. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        /**
         * Volatile and static: the test flips it between two opens, and the shadow reads it during
         * each AudioRecord setup.
         */
        static volatile boolean refused = true;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A fixed minimum buffer size keeps the AudioRecord constructor away from native code.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int size, int[] session, Parcel source, long nativeRecord,
                int historyMs, int halFlags) {
            // ERROR makes the AudioRecord fail to initialise, which the reader's open turns into
            // an exception.
            return refused ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void aMicrophoneThatFailedToStartCanBeOpenedLater() {
        AudioRecordReader reader = new AudioRecordReader();
        // The first open fails while refused is still true.
        assertThrows(RuntimeException.class, reader::open);
        RefusedMicrophone.refused = false;
        // The same reader opens once the microphone setup succeeds, so the failed attempt did not
        // leave it unusable.
        reader.open();
        reader.close();
    }
}
