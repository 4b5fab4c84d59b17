package com.talnolix.ivrjack.audio;

/**
 * A failed device call; the code is one of ErrorCodes.
 */
public class DeviceException extends AudioException {
    private final int code;

    public DeviceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
