package com.talnolix.ivrjack.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnolix.ivrjack.log.Log;

/**
 * Audio device controller
 *
 */
public class AudioDeviceService {
	public AudioDeviceService(Context context, DeviceController listener) {
		this.context = context;
		this.listener = listener;
		this.receiver = new HeadsetReceiver(this);
	}

	public synchronized void open() {
		if (state == STATE_OPEN)
			return;	// already opened, do nothing.

		// The cycle thread is created anew on each open, because a thread that close() joined
		// cannot be started again.
		thread = new Thread() {
			@Override
			public void run() {
				runDeviceCycle();
			}
		};
		running = true;
		thread.start();
		
		LOG.debug("service open");

		// register headset action
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		// The receiver is registered after the thread starts, so a plug event always finds a
		// waiting cycle.
		context.registerReceiver(receiver, filter);
		LOG.debug("register broadcast");

		state = STATE_OPEN;
	}

	public synchronized void close() {
		if (state == STATE_CLOSED)
			return;

		context.unregisterReceiver(receiver);
		LOG.debug("unregister broadcast");

		// Clearing running under the lock and notifying wakes the cycle thread even while it waits
		// for a headset change.
		synchronized (lock) {
			running = false;
			lock.notify();
		}
		LOG.debug("service close");
		try {
			// Blocks until the cycle thread has closed the listener and joined its detect worker.
			thread.join();
		} catch (InterruptedException e) {
		}
		LOG.debug("service close done");
		
		state = STATE_CLOSED;
	}

	public void onHeadsetStateChanged(int state) {
		synchronized (lock) {
			headsetState = state;
			lock.notify();
		}
	}

	/**
	 * Loops until close: each headset change opens or closes the listener; on shutdown with the
	 * headset in, it closes once more before leaving.
	 */
	private void runDeviceCycle() {
		DeviceDetectThread worker = null;
		int myHeadsetState = 0;
		
		LOG.debug("device cycle begin");
		do {
			synchronized (lock) {
				if (running) {
					// No change since the last pass, so wait; close() and onHeadsetStateChanged
					// are the only notifiers.
					if (headsetState == myHeadsetState) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
						// The while (true) condition sends continue back to the top, where running
						// and headsetState are checked again.
						continue;	// woken up, maybe by close or service.
					}
					myHeadsetState = headsetState;
				} else {
					// Leaves only once the listener is already closed, so close() never returns
					// with the device open.
					if (myHeadsetState == 0)
						break;		// quit running thread in condition !running

					// Forces a final close pass while a headset is still plugged in.
					myHeadsetState = 0;
				}
			}

			// open / close audio device by headset state.
			if (myHeadsetState > 0) {
				listener.open();
				
				worker = new DeviceDetectThread();
				worker.start();
			}
			
			if (myHeadsetState == 0) {	// headset unplugged
				// Interrupt ends the one-second sleep early; join waits out a detect already
				// running, so close never overlaps detect.
				if (worker != null) {
					try {
						worker.interrupt();	// if it's sleeping.
						worker.join();		// if it's verifying.
						worker = null;
					} catch (InterruptedException ex) {
					}
				}
				listener.close();
			}
		} while (true);
		LOG.debug("device cycle end");
	}

	// waits a second after plug-in, then asks the listener to detect the device.
	protected class DeviceDetectThread extends Thread {
		@Override
		public void run() {
			try {
				// Gives the plugged device a second to settle; an interrupt here means it was
				// unplugged, so detect is skipped.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			
			try {
				listener.detect();
				LOG.debug("device detect success");
			} catch (DeviceException ex) {
				LOG.debug("device detect failed: " + ex.getMessage());
			}
		}
	}

	/*
	 * Update headset state to controller.
	 */
	static class HeadsetReceiver extends BroadcastReceiver {
		private AudioDeviceService service;
		private int lastState;

		public HeadsetReceiver(AudioDeviceService service) {
			this.lastState = 0;
			this.service = service;
		}

		public void onReceive(Context context, Intent intent) {
			// A missing "state" extra reads as -1 and is ignored below.
			int state = intent.getIntExtra("state", -1);
			LOG.debug("headset state: " + state);
			
			if (state < 0)
				return;
			// Only changes are passed on, so repeated broadcasts of the same state do not wake the
			// cycle thread.
			if (lastState != state) {
				service.onHeadsetStateChanged(state);
				lastState = state;
			}
		}
	}

	private final static int STATE_CLOSED = 0;
	private final static int STATE_OPEN = 1;
	static private final Log LOG = Log.getLogger("AudioDeviceService");

	private final Object lock = new Object();
	private Thread thread;		// background thread for open, close audio device.
	private boolean running;	// set to false when close called, true when open called.
	private int state = STATE_CLOSED;

	private Context context;
	private BroadcastReceiver receiver;
	
	private int headsetState;
	private DeviceController listener;
}
