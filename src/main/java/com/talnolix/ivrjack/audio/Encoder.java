/*
 * Turns a byte range into audio samples and reports its mode name.
 */
package com.talnolix.ivrjack.audio;

public interface Encoder {

    short[] encode(byte[] buffer, int offset, int length);

    String getModeName();
}
