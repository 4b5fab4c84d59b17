package com.talnolix.ivrjack.audio;

import java.util.concurrent.atomic.AtomicReference;

public class ThreadedAudioWriter extends AudioTrackWriter {
    private Thread thread;
    private volatile boolean running;
    /**
     * Holds at most one buffer waiting to play; it is created by open() before the play thread
     * starts.
     */
    private AtomicReference pending;

    @Override
    public void open() {
        super.open();
        running = true;
        pending = new AtomicReference();
        thread = new Thread() { public void run() { playLoop(); } };
        thread.start();
    }

    @Override
    public void close() {
        running = false;
        try {
            // The loop checks running only between blocking track writes, so close waits for at
            // least one 512-sample silence write.
            thread.join();
        } catch(InterruptedException ex) {}
        super.close();
    }

    private void playLoop() {
        short[] silence = new short[512];
        track.play();
        while(running) {
            short[] samples = (short[])pending.getAndSet(null);
            if (samples != null) track.write(samples, 0, samples.length);
            // Silence keeps the track fed, so gaps between writes stay at zero level instead of
            // underrunning.
            track.write(silence, 0, silence.length); // blocking
        }
        track.stop();
    }

    @Override
    protected void writeBuffer(short[] samples) {
        // write done immediate, no need to enter BLOCKED state !!
        // A buffer that the play thread has not taken yet is not replaced: the write is refused.
        if (!pending.compareAndSet(null, samples))
            throw new WriteException("write() called on running state.");
        // Returns about 100 ms before playback would finish: 44100 samples sleep 900 ms.
        long delta = (long)(samples.length * 1000 / 44100) - 100;
        if (delta > 0) {
            try {
                Thread.sleep(delta);
            } catch (InterruptedException ex) {}
        }
    }

}
