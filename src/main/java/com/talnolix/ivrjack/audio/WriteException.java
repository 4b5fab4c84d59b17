package com.talnolix.ivrjack.audio;

/**
 * Thrown when samples cannot be written, for example to a writer that is closing.
 */
public class WriteException extends AudioException {
    public WriteException(String message) {
        super(message);
    }
}
