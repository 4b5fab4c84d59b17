package com.talnolix.ivrjack.audio;

/**
 * IVR 设备错误代码
 */
public final class ErrorCodes {
    /**
     * Negative codes are grouped by hundreds: -1xx general, -2xx device state, -3xx communication.
     */
    public final static int OK = 0;
    /* Unknown Error */
    public final static int ERR_UNKNOWN = -101;
    /* Device not opened or closing */
    public final static int ERR_CLOSED = -201;
    /* Device is BUSY */
    public final static int ERR_BUSY = -202;
    public final static int ERR_STATE = -203;
    /* Device returned a failure status */
    public final static int ERR_DEVICE_FAILED = -204;
    /* not supported */
    public final static int ERR_UNSUPPORTED = -205;

    /* Wait Response TimeOut */
    public final static int ERR_TIMEOUT = -301;
    /* Invalid Data Length */
    public final static int ERR_LENGTH = -302;
    /* TX or RX Data Failed */
    public final static int ERR_COMMUNICATE = -303;
}
