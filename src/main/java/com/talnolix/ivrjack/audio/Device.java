/*
 * Device lifecycle: open, close, and release of its resources.
 */
package com.talnolix.ivrjack.audio;

public interface Device {

    void open();
    void close();
    void release();
}
