/*
 * Wraps one audio link to a device in a lifecycle state machine: open() and close() start and stop
 * a Writer and a Source, and lock()/unlock() mark a transfer in progress. A transfer encodes bytes
 * into samples with an Encoder3v6 and hands them to the writer. It then reads a captured sample
 * frame and decodes it back to bytes with an AudioDecoder. Every state change goes through
 * stateLock, while the volatile state lets write() and read() test for Cancelling without it.
 * close() on a Running device waits until unlock() returns it to Opened.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.log.Log;

/**
 * 音频设备硬件抽象基类:
 * - 提供整个生命周期的状态设计
 * - 具体设备按需重写部分方法
 */
public abstract class AbstractAudioDevice implements DeviceController {
    /* 设备是否打开，读写是否阻塞，打开/关闭方法是否阻塞 */
    protected enum DeviceState {Closed, Closing, Opened, Opening, Running, Cancelling};
    /* 日志 */
    protected static final Log LOG = Log.getLogger("AudioDevice");

    /**
     * Guards every transition of state; it is held only around state checks and changes, never
     * across the writer, reader or Log calls.
     */
    protected final Object stateLock = new Object();
    /* 音频读写器; 编码器; 解码器 */
    protected Writer writer;
    protected Source reader;
    protected Encoder encoder;
    protected AudioDecoder decoder;
    /* 状态: 初始 closed */
    protected volatile DeviceState state;

    /**
     * 默认初始化读写器和编解码器
     */
    public AbstractAudioDevice() {
        writer = new ThreadedAudioWriter();
        reader = new AudioRecordReader();
        encoder = new Encoder3v6();
        decoder = new AudioDecoder();
        state = DeviceState.Closed;
    }

    /**
     * 打开设备
     */
    @Override
    public void open() {
        synchronized (stateLock) {
            // Only a Closed device can open; a second open(), or one during Opening, throws the
            // unchecked StateException.
            if (state != DeviceState.Closed) throw new StateException(state, "open");
            // Opening is set before the writer and reader start, so a concurrent lock() in that
            // window fails with ERR_CLOSED.
            state = DeviceState.Opening;
        }

        Log.open();
        writer.open();
        reader.open();

        synchronized (stateLock) {
            state = DeviceState.Opened;
        }
    }

    /**
     * 关闭设备
     */
    @Override
    public void close() {
        synchronized (stateLock) {
            // close() is allowed only from Opened or Running; Closed, Opening, Closing or
            // Cancelling throw StateException.
            if (state != DeviceState.Opened && state != DeviceState.Running) throw new StateException(state, "close");

            /* 锁定状态，防止其它操作被执行 */
            if (state == DeviceState.Running) state = DeviceState.Cancelling;
            // Running becomes Cancelling, so a read() or write() in flight ends with ERR_CLOSED
            // and unlock() is still accepted; Opened goes straight to Closing.
            if (state == DeviceState.Opened) state = DeviceState.Closing;
        }

        /* 如果正在执行，等待结束 */
        if (state != DeviceState.Closing) {
            // Spins, taking stateLock on each pass, until unlock() moves Cancelling back to
            // Opened, then claims Closing; close() blocks for as long as the transfer keeps the
            // device locked.
            while (true) {
                synchronized (stateLock) {
                    if (state == DeviceState.Opened) {
                        state = DeviceState.Closing;
                        break;
                    }
                }
            }
        }

        // Writer and reader are stopped only once no transfer holds the device.
        writer.close();
        reader.close();
        Log.close();

        synchronized (stateLock) {
            // Back to Closed, so open() may be called again.
            state = DeviceState.Closed;
        }
    }

    /**
     * 锁定设备为执行状态
     *
     * @throws DeviceException
     */
    public void lock() throws DeviceException {
        synchronized (stateLock) {
            // Maps each state to an error: Running gives ERR_BUSY, Closed or Opening give
            // ERR_CLOSED "not opened", Cancelling or Closing give ERR_CLOSED "closing". Only
            // Opened moves on to Running.
            if (state == DeviceState.Running)
                throw new DeviceException(ErrorCodes.ERR_BUSY, "busy");
            else if (state == DeviceState.Closed || state == DeviceState.Opening)
                throw new DeviceException(ErrorCodes.ERR_CLOSED, "not opened");
            else if (state == DeviceState.Cancelling || state == DeviceState.Closing)
                throw new DeviceException(ErrorCodes.ERR_CLOSED, "closing");
            else if (state != DeviceState.Opened )
                throw new StateException(state, "lock");
            state = DeviceState.Running;
        }
    }

    /**
     * 停止执行
     */
    public void unlock() {
        synchronized (stateLock) {
            // Cancelling is accepted too, so the transfer can release the device while close()
            // waits; this return to Opened is what ends close()'s wait loop.
            if (state != DeviceState.Running && state != DeviceState.Cancelling)
                throw new StateException(state, "unlock");
            state = DeviceState.Opened;
        }
    }

    /**
     * 字节数组写接口
     * @param bytes 需要写入的数据
     * @param offset 数据位置
     * @param count 数据长度
     * @throws DeviceException
     */
    public void write(byte[] bytes, int offset, int count) throws DeviceException {
        /* 调用者必须确保仅有一个线程使用读写接口 */
        writer.write(encoder.encode(bytes, offset, count));
        // The state is checked after write() returns, so a close() that started during playback
        // turns the write into ERR_CLOSED.
        if (state == DeviceState.Cancelling) throw new DeviceException(ErrorCodes.ERR_CLOSED, "closing");
    }

    /**
     * 字节数组写接口
     * @param bytes 需要写入的数据
     * @throws DeviceException
     */
    public void write(byte[] bytes) throws DeviceException {
        /* 调用者必须确保仅有一个线程使用读写接口 */
        write(bytes, 0, bytes.length);
    }

    /**
     * 阻塞读取一帧数据
     * @param timeoutMs 超时时间，毫秒
     * @return byte[] 数据缓冲
     * @throws DeviceException
     */
    public byte[] read(int timeoutMs) throws DeviceException {
        /* 调用者必须确保仅有一个线程使用读写接口 */
        short[] pcm = reader.read(timeoutMs);
        // Cancelling is checked before the result, so a frame read while close() is pending is
        // discarded and the call fails with ERR_CLOSED.
        if (state == DeviceState.Cancelling) throw new DeviceException(ErrorCodes.ERR_CLOSED, "closing");

        // null means the reader's poll timed out; an empty array is the marker the reader queues
        // on close() or stop(), reported as ERR_CLOSED.
        if (pcm == null)
            throw new DeviceException(ErrorCodes.ERR_TIMEOUT, "timeout");
        else if (pcm.length == 0)
            throw new DeviceException(ErrorCodes.ERR_CLOSED, "closing");

        byte[] bytes = decoder.decode(pcm);

        // A null from the decoder is reported as ERR_COMMUNICATE.
        if (bytes == null)
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "communicate failed");

        return bytes;
    }

    /**
     * 检测设备
     */
    @Override
    abstract public void detect();

    /**
     * Unchecked error for a lifecycle call made from the wrong state; it keeps that state for
     * callers and names the call in the message, e.g. "open from error status: Running".
     */
    static class StateException extends RuntimeException {
        public StateException(DeviceState state, String api) {
            super("" + api + " from error status: " + state);
            this.state = state;
        }
        public DeviceState getState() { return state; }
        private DeviceState state;
    }
}
