/*
 * Base for audio-jack devices run through DeviceController: open and close start and stop the
 * output writer, the input source and the log together, and subclasses supply detect(). A command
 * should call ensureOpen(), then writeBytes/readBytes, then unlockDevice(). Outgoing bytes are
 * encoded to PCM, and captured PCM is decoded back into bytes. Failures become DeviceException
 * with negative codes: -201/-202 for access, -301 for timeout, -302 for length, -303 for decode,
 * and -204 for device status.
 */
package com.talnolix.ivrjack.ru01.audio;

import com.talnolix.ivrjack.audio.AudioRecordReader;
import com.talnolix.ivrjack.audio.AudioTimeoutException;
import com.talnolix.ivrjack.audio.Decoder;
import com.talnolix.ivrjack.audio.DeviceController;
import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.audio.Encoder;
import com.talnolix.ivrjack.audio.SimpleAudioWriter;
import com.talnolix.ivrjack.audio.Source;
import com.talnolix.ivrjack.audio.WriteException;
import com.talnolix.ivrjack.audio.Writer;
import com.talnolix.ivrjack.log.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract device. all audio device should inherited from the abstract device.
 *
 */
public abstract class AbstractAudioDevice implements DeviceController {
	protected static final Log LOG = Log.getLogger("audio device");

	public AbstractAudioDevice(Encoder encoder, Decoder converter) {
		this.encoder = encoder;
		this.converter = converter;
	}

	@Override
	public void open() {
		// Log open is paired with close in close().
		Log.open();
		
		output.open();
		input.open();
		this.opened = true;
		LOG.debug("device open");
	}

	@Override
	public void close() {
		output.close();
		input.close();

		Log.close();
		this.opened = false;
		LOG.debug("device close");
	}

	@Override
	abstract public void detect();

	/**
	 * tryLock does not wait, so a command already running on another thread gives -202 at once.
	 * The lock is released before the not-opened error, so it is held only when this returns
	 * normally, and the caller must then call unlockDevice. The lock is reentrant, so two calls on
	 * the same thread need two unlocks.
	 */
	protected void ensureOpen() throws DeviceException {
		if (!lock.tryLock())
			throw new DeviceException(-202, "device busy");
		if (!opened) {
			lock.unlock();
			throw new DeviceException(-201, "device not opened");
		}
	}
	
	protected void unlockDevice() {
		lock.unlock();
	}

	protected void writeBytes(byte[] bytes) throws DeviceException {
		try {
			output.write(encoder.encode(bytes, 0, bytes.length));
		} catch (WriteException ex) {
			throw new DeviceException(-201, ex.getMessage());
		}
	}
	
	/**
	 * A timeout exception and a null read both map to -301. PCM that the decoder rejects with null
	 * maps to -303.
	 */
	protected byte[] readBytes(int timeout) throws DeviceException {
		short[] pcm;
		
		try {
			pcm = input.read(timeout);
		} catch (AudioTimeoutException ex) {
			throw new DeviceException(-301, ex.getMessage());
		}
	
		if (pcm == null)
			throw new DeviceException(-301, "communicate timeout");

		byte[] bytes = converter.decode(pcm);
		if (bytes == null)
			throw new DeviceException(-303, "communicate failed");

		return bytes;
	}
	
	protected void checkLength(int actual, int expected) throws DeviceException {
		if (actual != expected)
			throw new DeviceException(-302, String.format("error len: %d, expected len: %d", actual, expected));
	}
	
	protected void checkMinLength(int actual, int min) throws DeviceException {
		if (actual < min)
			throw new DeviceException(-302, String.format("error len: %d, at least len: %d", actual, min));
	}
	
	protected void checkStatus(byte[] received) throws DeviceException {
		if (received[0] != 0 || received[1] != 0)
			throw new DeviceException(-204, String.format("device failed with status: %02X%02X", received[0], received[1]));
	}

	protected final Lock lock = new ReentrantLock();
	protected Decoder converter;
	protected Encoder encoder;

	protected Writer output = new SimpleAudioWriter();
	protected Source input = new AudioRecordReader();

	protected boolean opened;
}
