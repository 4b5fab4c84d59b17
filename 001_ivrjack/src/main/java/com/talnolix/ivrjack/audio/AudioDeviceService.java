package com.talnolix.ivrjack.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnolix.ivrjack.log.Log;

/**
 * Tracks headset plug broadcasts and opens or closes the listener device from a single worker
 * thread, so the two transitions never overlap.
 */
public class AudioDeviceService {
    private static final Log LOG = Log.getLogger("AudioDeviceService");
    private AudioDevice listener;
    private Context context;
    private BroadcastReceiver receiver;
    private Thread thread;

    private final static int STATE_CLOSED = 0;
    private final static int STATE_OPEN = 1;
    private int state;

    private int headsetState;
    private boolean running;

    private final Object stateLock = new Object();

    public AudioDeviceService(Context context, AudioDevice listener) {
        this.context = context;
        this.listener = listener;
        this.state = STATE_CLOSED;
        receiver = new HeadsetReceiver(this);
    }

    /**
     * Starts the worker before registering the receiver, so the first plug event always has a
     * thread waiting for it.
     */
    public synchronized void open() {
        if (state == STATE_OPEN) return;
        thread = new Thread() { public void run() { runCycle(); } };
        running = true;
        thread.start();
        LOG.debug("service open");

        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        LOG.debug("register broadcast");
        state = STATE_OPEN;
    }

    public synchronized void close() {
        if (state == STATE_CLOSED) return;
        context.unregisterReceiver(receiver);
        LOG.debug("unregister broadcast");

        synchronized (stateLock) {
            // notify() wakes the worker so it sees running == false and closes the device if a
            // headset was plugged in.
            running = false;
            stateLock.notify();
        }

        LOG.debug("service close");
        try {
            // Waits until the worker has closed the listener, so the device is closed when close()
            // returns.
            thread.join();
        } catch (InterruptedException ex) {}
        LOG.debug("service close done");
        state = STATE_CLOSED;
    }

    /**
     * Called on the broadcast thread; it stores only the latest state, so quick plug and unplug
     * events can merge into one.
     */
    public void onHeadsetState(int state) {
        synchronized (stateLock) {
            headsetState = state;
            stateLock.notify();
        }
    }

    private void runCycle() {
        LOG.debug("device cycle begin");
        Thread detect = null;
        int lastState = 0;
        while (true) {
            synchronized (stateLock) {
                // On shutdown, runs one more pass with lastState 0 to close an open device, then
                // leaves the loop on the next pass.
                if (!running) {
                    if (lastState != 0) {
                        lastState = 0;
                    } else break;
                } else if (this.headsetState == lastState) {
                    try {
                        stateLock.wait();
                    } catch (InterruptedException ignored) {}
                    continue;
                } else lastState = this.headsetState;
            }

            // Any positive headset state counts as plugged; detection waits 1 s after open() in
            // its own thread so this loop stays free.
            if (lastState > 0) {
                listener.open();
                detect = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            return;
                        }

                        try {
                            listener.detect();
                            LOG.debug("device detect success");
                        } catch (DeviceException ex) {
                            LOG.debug("device detect failed: " + ex.getMessage());
                        }
                    }
                };
                detect.start();
            }
            if (lastState == 0) {
                // The listener is closed before the detect thread is stopped, so a detect()
                // already running fails on a closed device.
                listener.close();
                if (detect != null) {
                    try {
                        detect.interrupt();
                        detect.join();
                        detect = null;
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        LOG.debug("device cycle end");
    }

    /**
     * Drops broadcasts with no state extra (-1) and repeats of the last state it forwarded.
     */
    static class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver(AudioDeviceService service) { this.service = service; }
        private AudioDeviceService service;
        private int lastState = 0;

        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", -1);
            LOG.debug("headset state: " + state);

            if (state >= 0 && lastState != state) {
                service.onHeadsetState(state);
                lastState = state;
            }
        }
    }
}
