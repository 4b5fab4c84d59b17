/*
 * Stand-in (test scope) for the reader device on the headset jack, which can't be had here. It
 * hears what the phone plays (JackTrackShadow hands it every sample written to an AudioTrack),
 * decodes the 3v6 command frames, checks both checksums, answers from the state of its subclass
 * (Rh06Jack, Ru01Jack) and plays the reply into the microphone as ShadowAudioRecord's source,
 * paced at 44.1 samples per ms like a real microphone. Like a device on one audio line it plays one
 * frame at a time: each starts after the one before has played, and a few ms of quiet.
 */
package com.talnolix.ivrjack.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class JackDevice implements ShadowAudioRecord.AudioRecordSource {
    /** The device on the jack: what the speaker plays goes to it. */
    static volatile JackDevice plugged;

    private static final int HEARD_BIT = 73;         /* samples a bit of Encoder3v6 */
    private static final int LOUD = 2000;            /* a sample above this is sound */
    private static final int PREAMBLE_BITS = 4;
    private static final double SAMPLES_PER_MS = 44.1;
    private static final int QUIET_GAP = 221;        /* 5 ms of silence after each frame */

    private final double samplesPerBit;              /* 73.5 for 3v6 replies, 24.5 for 1v2 */
    private final short[] window = new short[HEARD_BIT];
    private int windowFill;
    private boolean inBurst;
    private boolean frameDone;
    private short previous;
    private final List<Boolean> bits = new ArrayList<>();

    private short[] mic = new short[0];
    private int micRead;
    private long micClock;

    /** When set, the device hears but never answers. */
    public volatile boolean mute;
    /** Every command frame heard with good checksums: the command byte, then its data. */
    public final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());

    protected JackDevice(double samplesPerBit) {
        this.samplesPerBit = samplesPerBit;
    }

    /** Puts the device on the jack: it hears the speaker and feeds the microphone. */
    public void plug() {
        plugged = this;
        ShadowAudioRecord.setSource(this);
    }

    /** The command bytes of the frames heard so far, in order. */
    public List<Byte> commands() {
        List<Byte> commands = new ArrayList<>();
        synchronized (requests) {
            for (byte[] request : requests) commands.add(request[0]);
        }
        return commands;
    }

    /** The reply to a request, or null for none. */
    protected abstract byte[] answer(byte command, byte[] data);

    // ---- speaker side ----

    synchronized void hear(short[] samples, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            short s = samples[i];
            short before = previous;
            previous = s;
            if (!inBurst) {
                if (Math.abs(s) < LOUD) continue;
                inBurst = true;
                frameDone = false;
                bits.clear();
                window[0] = before;      // a bit's tone starts from zero, a sample before it is loud
                windowFill = 1;
            }
            window[windowFill++] = s;
            if (windowFill < HEARD_BIT) continue;
            windowFill = 0;
            if (isQuiet(window)) {
                inBurst = false;
            } else if (!frameDone) {
                // 3 cycles (0) cross zero about 6 times in a bit, 6 cycles (1) about 12 times
                bits.add(crossings(window) > 9);
                tryFrame();
            }
        }
    }

    private static boolean isQuiet(short[] window) {
        for (short s : window) if (Math.abs(s) >= LOUD) return false;
        return true;
    }

    private static int crossings(short[] window) {
        int count = 0;
        for (int i = 1; i < window.length; i++) if ((window[i] > 0) != (window[i - 1] > 0)) count++;
        return count;
    }

    /** Reads the bytes heard so far; once the frame's length is complete it is answered. */
    private void tryFrame() {
        int i = 0;
        while (i < bits.size() && bits.get(i)) i++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (; i + 11 <= bits.size(); i += 11) {
            if (bits.get(i) || !bits.get(i + 9) || !bits.get(i + 10)) {
                frameDone = true;      // framing error: wait for the next burst
                return;
            }
            int value = 0;
            for (int j = 0; j < 8; j++) if (bits.get(i + 1 + j)) value |= 1 << j;
            bytes.write(value);
        }
        byte[] frame = bytes.toByteArray();
        if (frame.length < 3) return;
        int total = frame[1] == 0 ? 3 : (frame[1] & 0xFF) + 3;
        if (frame.length < total) return;
        frameDone = true;
        byte command = frame[0];
        if (frame[2] != (byte) (command + frame[1])) return;
        byte[] data = new byte[Math.max(total - 4, 0)];
        System.arraycopy(frame, 3, data, 0, data.length);
        if (total > 3 && frame[total - 1] != sum(data, 0, data.length)) return;

        byte[] request = new byte[data.length + 1];
        request[0] = command;
        System.arraycopy(data, 0, request, 1, data.length);
        requests.add(request);
        if (mute) return;
        byte[] reply = answer(command, data);
        if (reply != null) play(command, reply);
    }

    private static byte sum(byte[] data, int offset, int length) {
        byte sum = 0;
        for (int i = offset; i < offset + length; i++) sum += data[i];
        return sum;
    }

    // ---- microphone side ----

    /** Plays a data reply: header 1, length, command, data, checksum over length..data. */
    protected void play(byte command, byte[] data) {
        playBytes(frame(command, data));
    }

    public static byte[] frame(byte command, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 1;
        frame[1] = (byte) data.length;
        frame[2] = command;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = sum(frame, 1, data.length + 2);
        return frame;
    }

    private void playBytes(byte[] bytes) {
        short[] samples = modulate(bytes, samplesPerBit);
        synchronized (this) {
            // what is still to play, this frame, then QUIET_GAP zeros
            short[] left = new short[mic.length - micRead + samples.length + QUIET_GAP];
            System.arraycopy(mic, micRead, left, 0, mic.length - micRead);
            System.arraycopy(samples, 0, left, mic.length - micRead, samples.length);
            mic = left;
            micRead = 0;
        }
    }

    /** Waits until the microphone has played every frame queued, gaps included, or an unplug. */
    protected synchronized void awaitPlayed() throws InterruptedException {
        while (micRead < mic.length && plugged == this) wait(10);
    }

    /** The preamble's 1s, then each byte as start 0, its bits LSB first and two stop 1s. */
    public static List<Boolean> frameBits(int preamble, byte... bytes) {
        List<Boolean> bits = new ArrayList<>();
        for (int i = 0; i < preamble; i++) bits.add(true);
        for (byte b : bytes) {
            bits.add(false);
            for (int j = 0; j < 8; j++) bits.add((b >> j & 1) == 1);
            bits.add(true);
            bits.add(true);
        }
        return bits;
    }

    /** The device's tones: the frame's bits after a few 1s. */
    public static short[] modulate(byte[] bytes, double samplesPerBit) {
        List<Boolean> out = frameBits(PREAMBLE_BITS, bytes);
        short[] samples = new short[(int) Math.round(out.size() * samplesPerBit)];
        double phase = 0;
        for (int n = 0; n < samples.length; n++) {
            // 0 is 1800 Hz, 1 is 3600 Hz: 3 or 6 cycles in 73.5 samples, 1 or 2 in 24.5
            boolean bit = out.get(Math.min((int) (n / samplesPerBit), out.size() - 1));
            samples[n] = (short) Math.round(30000 * Math.sin(phase));
            phase += 2 * Math.PI * (bit ? 3600 : 1800) / 44100;
        }
        return samples;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        micClock = pace(micClock, sizeInShorts);
        synchronized (this) {
            int n = Math.min(sizeInShorts, mic.length - micRead);
            System.arraycopy(mic, micRead, audioData, offsetInShorts, n);
            Arrays.fill(audioData, offsetInShorts + n, offsetInShorts + sizeInShorts, (short) 0);
            micRead += n;
        }
        return sizeInShorts;
    }

    /** Returns when these samples have had their time after the ones before (clock: their end). */
    static long pace(long clock, int samples) {
        long now = System.nanoTime();
        if (clock < now - 50_000_000L) clock = now;    // idle: start afresh
        clock += (long) (samples / SAMPLES_PER_MS * 1_000_000L);
        long wait = clock - now;
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return clock;
    }
}
