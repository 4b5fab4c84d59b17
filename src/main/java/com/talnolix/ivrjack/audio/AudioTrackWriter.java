/*
 * Base for audio output over an Android AudioTrack. open builds a mono 16-bit 44.1 kHz streaming
 * track at the minimum buffer size, and write pads short sample blocks before passing them to the
 * subclass's writeBuffer.
 */
package com.talnolix.ivrjack.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.talnolix.ivrjack.log.Log;

public abstract class AudioTrackWriter implements Writer {

    protected static final Log LOG = Log.getLogger("writer");

    protected AudioTrack track;
    protected int bufferSize;

    @Override
    public void open() {
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            track.release();
            throw new AudioInitException("AudioTrack init failed.");
        }
        track.setStereoVolume(1.0f, 1.0f);
    }

    @Override
    public void close() {
        track.release();
        track = null;
    }

    @Override
    public void write(short[] samples) {
        // bufferSize is in bytes, so half of it is one buffer of samples. With 4096 bytes, a
        // 300-sample block becomes 2048 samples with the rest zeros.
        if (samples.length < bufferSize / 2) {
            short[] fullSamples = new short[bufferSize / 2];
            System.arraycopy(samples, 0, fullSamples, 0, samples.length);
            samples = fullSamples;
        }
        writeBuffer(samples);
    }

    protected abstract void writeBuffer(short[] samples);
}
