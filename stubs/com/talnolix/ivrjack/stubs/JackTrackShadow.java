/*
 * Stand-in (test scope) for the phone's speaker on the headset jack: a shadow of AudioTrack that
 * hears the short[] writes Robolectric's own ShadowAudioTrack does not see, hands them to the
 * plugged JackDevice and blocks for their playing time, 44.1 samples per ms, as a real track does.
 */
package com.talnolix.ivrjack.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class JackTrackShadow extends ShadowAudioTrack {
    private long clock;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        JackDevice device = JackDevice.plugged;
        if (device != null) device.hear(audioData, offsetInShorts, sizeInShorts);
        clock = JackDevice.pace(clock, sizeInShorts);
        return sizeInShorts;
    }

    @Resetter
    public static void reset() {
        JackDevice.plugged = null;
        ShadowAudioTrack.resetTest();
    }
}
