/*
 * Shared base for audio devices that exchange command packets. open() and close() start and stop a
 * blocking SimpleAudioWriter and an AudioRecordReader, and subclasses run each exchange between
 * checkAndLock() and unlock(). write() encodes a packet with the given Encoder and plays it;
 * read() waits for a captured frame and decodes it with the given Decoder. Helpers turn a wrong
 * response length or a nonzero two-byte status into DeviceException codes. Exclusion uses tryLock,
 * so a second caller fails with ERR_BUSY instead of waiting.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.log.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频设备基类
 */
public abstract class BaseAudioDevice implements DeviceController {
    protected static final Log LOG = Log.getLogger("audio device");
    /**
     * Held for the whole of one exchange; checkAndLock takes it with tryLock, which never waits.
     */
    protected final Lock lock = new ReentrantLock();
    protected boolean opened;

    protected Writer writer;
    protected Source reader;
    protected Encoder encoder;
    protected Decoder converter;

    /**
     * Playback uses SimpleAudioWriter, which blocks until the samples are played; the reader
     * is an AudioRecordReader.
     */
    public BaseAudioDevice(Encoder encoder, Decoder converter) {
        writer = new SimpleAudioWriter();
        reader = new AudioRecordReader();

        this.encoder = encoder;
        this.converter = converter;
    }

    @Override
    public void open() {
        Log.open();
        writer.open();
        reader.open();
        opened = true;
        LOG.debug("device open");
    }

    @Override
    public void close() {
        writer.close();
        reader.close();
        Log.close();
        opened = false;
        LOG.debug("device close");
    }

    @Override
    abstract public void detect() throws DeviceException;

    /**
     * 检查设备是否被锁定，是否打开
     * @throws DeviceException
     */
    protected void checkAndLock() throws DeviceException {
        // If another thread holds the lock, this fails at once with ERR_BUSY; since the lock is
        // reentrant, the holding thread succeeds again and then needs one unlock() per call.
        if (! lock.tryLock()) throw new DeviceException(ErrorCodes.ERR_BUSY, "device busy");
        if (! opened) {
            // Released before throwing, so a closed device is not left locked.
            lock.unlock();
            throw new DeviceException(ErrorCodes.ERR_CLOSED, "device not opened");
        }
    }

    /**
     * 解锁设备
     */
    protected void unlock() {
        // Must run on the thread that took the lock in checkAndLock(); ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        lock.unlock();
    }

    /**
     * 发送 apdu 命令到 audio 设备
     * @param apdu
     * @throws DeviceException
     */
    protected void write(byte[] apdu) throws DeviceException {
        try {
            short[] samples = encoder.encode(apdu, 0, apdu.length);
            // SimpleAudioWriter blocks here until the samples are played; a WriteException from a
            // closing writer becomes ERR_CLOSED.
            writer.write(samples);
        } catch (WriteException ex) {
            throw new DeviceException(ErrorCodes.ERR_CLOSED, ex.getMessage());
        }
    }

    /**
     * 阻塞接收 apdu 回传结果
     * @param timeoutMs
     * @return
     * @throws DeviceException
     */
    protected byte[] read(int timeoutMs) throws DeviceException {
        short[] s;
        try {
            // An AudioTimeoutException and a null return both become ERR_TIMEOUT;
            // AudioRecordReader reports a timeout as null.
            s = reader.read(timeoutMs);
        } catch (AudioTimeoutException ex) {
            throw new DeviceException(ErrorCodes.ERR_TIMEOUT, ex.getMessage());
        }

        if (s == null)
            throw new DeviceException(ErrorCodes.ERR_TIMEOUT, "communicate timeout");

        // A null from the converter is reported as ERR_COMMUNICATE.
        byte[] b = converter.decode(s);

        if (b == null)
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "communicate failed");

        return b;
    }

    /**
     * 检查长度合法性
     * @param length
     * @param expected
     * @throws DeviceException
     */
    protected void checkLength(int length, int expected) throws DeviceException {
        if (length != expected)
            throw new DeviceException(ErrorCodes.ERR_LENGTH, String.format("error len: %d, expected len: %d", length, expected));
    }

    /**
     * 检查长度合法性
     * @param length
     * @param min
     * @throws DeviceException
     */
    protected void checkMinLength(int length, int min) throws DeviceException {
        if (length < min)
            throw new DeviceException(ErrorCodes.ERR_LENGTH, String.format("error len: %d, at least len: %d", length, min));
    }

    /**
     * 检查设备状态是否成功
     * @param rs
     * @throws DeviceException
     */
    protected void checkStatus(byte[] rs) throws DeviceException {
        // Needs at least two bytes; the first two are the status and any nonzero byte is a
        // failure, e.g. 6A 82 gives "device failed with status: 6A82".
        if (rs[0] != 0 || rs[1] != 0) {
            throw new DeviceException(ErrorCodes.ERR_DEVICE_FAILED,
                    String.format("device failed with status: %02X%02X", rs[0], rs[1]));
        }
    }
}
