package com.talnolix.ivrjack.audio;

public class AudioTimeoutException extends AudioException {
    public AudioTimeoutException(String message) { super(message); }
}
