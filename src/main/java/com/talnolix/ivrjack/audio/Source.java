package com.talnolix.ivrjack.audio;

/**
 * Sample input. AudioDevice treats null from read as a timeout and an empty array as closing.
 */
public interface Source {
    void open();

    void close();

    short[] read(int milliseconds);

    void stop();
}
