/*
 * Unchecked base exception for audio-layer failures, with an optional message.
 */
package com.talnolix.ivrjack.audio;

/**
 * 音频类基类异常
 */
public class AudioException extends RuntimeException {
    public AudioException() { super(); }
    public AudioException(String message) { super(message); }
}
