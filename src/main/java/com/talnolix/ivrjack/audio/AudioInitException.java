/*
 * Error raised when AudioTrackWriter cannot initialise its AudioTrack; it carries the message.
 */
package com.talnolix.ivrjack.audio;

public class AudioInitException extends AudioException {
    public AudioInitException(String message) {
        super(message);
    }
}
