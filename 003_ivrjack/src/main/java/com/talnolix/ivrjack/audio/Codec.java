package com.talnolix.ivrjack.audio;

/**
 * Converts bytes into samples for playback; name identifies the codec.
 */
public interface Codec {

    short[] toSamples(byte[] buffer, int offset, int length);

    String name();
}
