package com.talnolix.ivrjack.audio;

/**
 * Abstract device. all audio device should inherited from the abstract device.
 *
 */
public interface DeviceController {
    /**
     * open, close and detect are called from AudioDeviceService's background threads, never from
     * the caller's thread.
     */
    public void open();
    public void close();
    public void detect();
}
