/*
 * Plays each buffer by starting the track, writing all samples, then sleeping until the buffer's
 * play time at 44100 Hz has passed before stopping. E.g. 44100 samples give 1000 ms; if the write
 * already took 300 ms, it sleeps about 700 ms more.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.algorithm.Stopwatch;

/**
 * 每次写入时开始播放，等待播放时长后停止
 */
public class SleepAudioWriter extends AudioTrackWriter {
    @Override
    public void writeBuffer(short[] samples) {
        track.play();

        Stopwatch stopwatch = Stopwatch.create();
        track.write(samples, 0, samples.length);
        long sleep = samples.length * 1000 / 44100;
        if (stopwatch.elapsedMillis() < sleep) {
            try {
                Thread.sleep(sleep - stopwatch.elapsedMillis());
            } catch (InterruptedException ex) { }
        }

        track.stop();
    }
}
