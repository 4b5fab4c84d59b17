package com.talnolix.ivrjack.audio;

/**
 * 写入的数据由播放线程输出，调用端阻塞等待写完
 */
public class SimpleAudioWriter extends AudioTrackWriter {
    /* 读写器状态 */
    private final Object lock = new Object();
    /**
     * Also the chunk size: pending samples are played at most 512 at a time.
     */
    private final short[] silence = new short[512];

    private Thread thread;
    /**
     * Volatile, as close() sets it without the lock.
     */
    private volatile boolean running;
    private short[] pending;

    @Override
    public void open() {
        super.open();
        running = true;
        thread = new Thread() { public void run() { playLoop(); } };
        thread.start();
        LOG.debug("writer open");
    }

    @Override
    public void close() {
        running = false;
        try {
            thread.join();
        } catch(InterruptedException ex) {}
        super.close();
        LOG.debug("writer close");
    }


    @Override
    protected void writeBuffer(short[] samples) {
        synchronized (lock) {
            // There is no busy check: a second write replaces pending while the first still waits
            // and both wait on one notify().
            if (!running) throw new WriteException("write() called on closing state.");

            this.pending = samples;
            try {
                // Returns after the play thread has written all of pending and called notify(), so
                // the call blocks for the playback time, even across a spurious wakeup.
                while (this.pending != null) lock.wait();
            } catch (InterruptedException ex) {
            }
            if (!running) throw new WriteException("write() called on closing state.");
        }
    }

    private void playLoop() {
        track.play();
        while(true) {
            synchronized (lock) {
                if (this.pending != null) {
                    // The track write is blocking and done while holding the lock; writers wait on
                    // the lock meanwhile.
                    for (int start = 0; start < this.pending.length; start += silence.length) {
                        int len = this.pending.length - start >= silence.length ? silence.length : this.pending.length - start;
                        track.write(this.pending, start, len); // blocking
                        if (!running) break;
                    }
                    this.pending = null;
                    lock.notify();
                }

                // Exits while still holding the lock, after any pending write has been released.
                if (!running) break;
            }
            // write silence buffer when pending buffer not ready
            track.write(silence, 0, silence.length);
        }
        track.stop();
    }

}
