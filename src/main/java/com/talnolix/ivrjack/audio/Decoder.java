/*
 * Converts a block of recorded samples into decoded bytes, or null when decoding fails.
 */
package com.talnolix.ivrjack.audio;

public interface Decoder {

    byte[] decode(short[] samples);
}
