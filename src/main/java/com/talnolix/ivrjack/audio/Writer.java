package com.talnolix.ivrjack.audio;

/**
 * Output for samples, opened before writing and closed after.
 */
public interface Writer {
    void open();

    void close();

    void write(short[] samples);
}
