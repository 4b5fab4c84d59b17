/*
 * Runs one audio link through a state machine held in a volatile field and changed under lock.
 * open moves Closed to Opened via Opening; beginRun and endRun bracket each exchange between
 * Opened and Running; close ends in Closed. Closing while Running marks Cancelling, which makes
 * the next writeBytes or readBytes throw -206, and close waits for endRun before closing the
 * writer and source. Writes encode bytes to samples for the writer, and reads decode the source's
 * samples to one frame.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.log.Log;

public abstract class AudioDevice implements Device {

    protected static final Log log = Log.getLogger("AudioDevice");

    protected final Object lock = new Object();

    protected Writer writer;
    protected Source source;
    protected Encoder codec;
    protected AudioDecoder decoder;

    protected volatile AudioDevice.State state = AudioDevice.State.Closed;

    protected enum State {
        Closed,
        Closing,
        Opened,
        Opening,
        Running,
        Cancelling
    }

    /**
     * Each device gets its own writer, source, encoder and decoder; the decoder starts with no
     * demodulators or protocol.
     */
    public AudioDevice() {
        this.writer = new ThreadedAudioWriter();
        this.source = new AudioRecordReader();
        this.codec = new Encoder3v6();
        decoder = new AudioDecoder();
    }

    @Override
    public void open() {
        synchronized (lock) {
            if (state != AudioDevice.State.Closed) {
                throw new AudioDevice.StateException(state, "open");
            } else {
                state = AudioDevice.State.Opening;
            }
        }
        // The opening work runs outside the lock. While state is Opening, another open or close
        // throws StateException and beginRun throws ERR_CLOSED.
        Log.open();
        writer.open();
        source.open();
        synchronized (lock) {
            state = AudioDevice.State.Opened;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (state != AudioDevice.State.Opened && state != AudioDevice.State.Running) {
                throw new AudioDevice.StateException(state, "close");
            }
            if (state == AudioDevice.State.Running) {
                state = AudioDevice.State.Cancelling;
            } else if (state == AudioDevice.State.Opened) {
                state = AudioDevice.State.Closing;
            }
        }
        // wait until the running operation has ended, then take over for closing
        if (state != AudioDevice.State.Closing) {
            // Spins, taking the lock on each pass, until endRun sets Opened; if endRun is never
            // called, close never returns.
            while (true) {
                synchronized (lock) {
                    if (state == AudioDevice.State.Opened) {
                        state = AudioDevice.State.Closing;
                        break;
                    }
                }
            }
        }
        writer.close();
        source.close();
        Log.close();
        synchronized (lock) {
            state = AudioDevice.State.Closed;
        }
    }

    public void beginRun() throws DeviceException {
        synchronized (lock) {
            if (state == AudioDevice.State.Running) {
                throw new DeviceException(ErrorCodes.ERR_BUSY, "busy");
            }
            // The checks run in order, so each state maps to one error: Running gives busy, Closed
            // or Opening gives not opened, and Cancelling or Closing gives -206.
            if (state == AudioDevice.State.Closed || state == AudioDevice.State.Opening) {
                throw new DeviceException(ErrorCodes.ERR_CLOSED, "not opened");
            }
            if (state == AudioDevice.State.Cancelling || state == AudioDevice.State.Closing) {
                throw new DeviceException(-206, "closing");
            }
            if (state != AudioDevice.State.Opened) {
                throw new AudioDevice.StateException(state, "lock");
            } else {
                state = AudioDevice.State.Running;
            }
        }
    }

    public void endRun() {
        synchronized (lock) {
            if (state != AudioDevice.State.Running && state != AudioDevice.State.Cancelling) {
                throw new AudioDevice.StateException(state, "unlock");
            } else {
                state = AudioDevice.State.Opened;
            }
        }
    }

    public void writeBytes(byte[] data, int offset, int length) throws DeviceException {
        writer.write(this.codec.encode(data, offset, length));
        // The cancel check comes after the write, so a write that has already started still
        // completes before the exception.
        if (state == AudioDevice.State.Cancelling) {
            throw new DeviceException(-206, "closing");
        }
    }

    public void writeBytes(byte[] data) throws DeviceException {
        writeBytes(data, 0, data.length);
    }

    public byte[] readBytes(int timeout) throws DeviceException {
        short[] samples = source.read(timeout);
        // A null read means timeout and an empty one means closed. Cancellation is checked first,
        // once read returns, so it takes precedence over both.
        if (state == AudioDevice.State.Cancelling) {
            throw new DeviceException(-206, "closing");
        }
        if (samples == null) {
            throw new DeviceException(ErrorCodes.ERR_TIMEOUT, "timeout");
        }
        if (samples.length == 0) {
            throw new DeviceException(-206, "closing");
        }
        byte[] result = decoder.decode(samples);
        if (result == null) {
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "communicate failed");
        }
        return result;
    }

    @Override
    public abstract void release();

    static class StateException extends RuntimeException {
        private AudioDevice.State state;

        public StateException(AudioDevice.State state, String info) {
            super(info + " from error status: " + state);
            this.state = state;
        }

        public AudioDevice.State getState() {
            return state;
        }
    }
}
