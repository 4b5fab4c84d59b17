/*
 * Plays sample buffers through the inherited track from one background thread, which writes
 * silence whenever nothing is pending so the track keeps running between writes. writeBuffer()
 * hands a buffer to the play thread through pending and waits on lock until playLoop has written
 * it in 512-sample pieces and notified. open() and close() are synchronized and tracked by
 * openState, and writeState refuses a second writeBuffer while one is waiting. close() clears
 * running, which ends playLoop after the current piece and wakes a waiting writer with a
 * WriteException.
 */
package com.talnolix.ivrjack.audio;

public class BufferedAudioWriter extends AudioTrackWriter {
    protected enum OpenState { Opened, Closed };
    protected enum WriteState { Running, Stopped };

    private OpenState openState = OpenState.Closed;
    private WriteState writeState = WriteState.Stopped;

    private Thread thread;
    private final Object lock = new Object();
    /**
     * Also sets the piece size: pending is written 512 samples at a time, so running is checked
     * between pieces.
     */
    private final short[] silence = new short[512];
    private volatile boolean running;
    private short[] pending;

    @Override
    public synchronized void open() {
        if (openState != OpenState.Closed) {
            throw new WriteException("open() called on opened state.");
        }
        super.open();
        running = true;
        pending = null;
        thread = new Thread() { public void run() { playLoop(); } };
        thread.start();
        openState = OpenState.Opened;
        LOG.debug("writer open");
    }

    @Override
    public synchronized void close() {
        if (openState != OpenState.Opened) {
            throw new WriteException("close() called on closed state.");
        }
        // Cleared before the join; playLoop sees it after its current track.write and then stops
        // the track.
        running = false;
        try {
            thread.join();
        } catch(InterruptedException ex) {}
        super.close();
        openState = OpenState.Closed;
        LOG.debug("writer close");
    }

    private void playLoop() {
        track.play();
        while(true) {
            synchronized (lock) {
                if (this.pending != null) {
                    // E.g. a 1300-sample buffer goes out as pieces of 512, 512 and 276.
                    for (int start = 0; start < this.pending.length; start += silence.length) {
                        int len = this.pending.length - start >= silence.length ? silence.length : this.pending.length - start;
                        track.write(this.pending, start, len); // blocking
                        // On close the rest of the buffer is skipped, but pending is still cleared
                        // and the writer notified, so writeBuffer does not wait forever.
                        if (!running) break;
                    }
                    this.pending = null;
                    lock.notify();
                }

                if (!running) break; // exit in pending lock
            }
            // write silence buffer when pending buffer not ready
            track.write(silence, 0, silence.length);
        }
        track.stop();
    }

    @Override
    protected void writeBuffer(short[] samples) {
        synchronized (lock) {
            if (!running)
                throw new WriteException("write() called on closing state.");
            // Only one buffer may wait at a time; wait() releases lock, so a second caller can get
            // here and is refused with a WriteException.
            if(writeState == WriteState.Running)
                throw new WriteException("write() called on running state.");

            writeState = WriteState.Running;
            this.pending = samples;
            try {
                // Blocks until playLoop has played every sample, or stopped at close, even across
                // a spurious wakeup.
                while (this.pending != null) lock.wait();
            } catch (InterruptedException ex) {}
            writeState = WriteState.Stopped;

            // A buffer cut short by close() ends in WriteException rather than a normal return.
            if (!running) throw new WriteException("write() called on closing state.");
        }
    }
}
