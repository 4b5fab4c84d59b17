/*
 * Links the app to an audio-jack device by encoding bytes to PCM for the output sink and decoding
 * PCM captured by the reader back into bytes. open() sets the music stream to its maximum volume
 * and opens both sink and reader. A command should run between startTransaction() and
 * endTransaction(), which guard one busy flag and turn capture on and off. In test mode,
 * startTest/stopTest wrap each command in a TestSession that collects the captured PCM; each
 * session is appended to a TestReport, which sendTestReport can send. The check helpers turn a bad
 * reply length or status into a DeviceException code.
 */
package com.talnolix.ivrjack.audio;

import android.content.Context;
import android.media.AudioManager;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.log.Log;
import com.talnolix.ivrjack.test.TestReport;
import com.talnolix.ivrjack.test.ReportSender;
import com.talnolix.ivrjack.test.TestSession;

import java.io.IOException;

import javax.mail.MessagingException;

import org.json.JSONException;

/**
 * Base service for communicating with an audio jack device.
 *
 */
public class AudioService {
	protected static final Log LOG = Log.getLogger("service");

	public AudioService(Context context) {
		this(context, 0, null, null);
	}
	
	/**
	 * mode is a bit set, and only bit 0 is read here: mode 1 or 3 turns on test mode and builds a
	 * report from the title, the note and the encoder's mode name.
	 */
	public AudioService(Context context, int mode, String title, String note) {
		this.context = context;
		this.sink = new BufferedAudioWriter();
		this.reader = new AudioRecordReader();
		this.encoder = new Encoder3v6();
		this.converter = new AudioDecoder();

		if ((mode & 1) != 0) {	// test mode
			this.testMode = true;
			this.testReport = new TestReport(title, note, encoder.getModeName(), context);
		}
	}

	public void addSessionListener(AbstractAudioReader.SampleCallback listener) {
		this.reader.setCallback(listener);
	}

	public void setDataListener(AudioDecoder.DecodeListener listener) {
		this.converter.setListener(listener);
	}

	public Encoder getDeviceInfo() {
		return encoder;
	}
	
	/**
	 * An existing report is rebuilt so that its mode name matches the new encoder, keeping the old
	 * report's model and protocolDown values; any sessions in the old report are not carried into
	 * the new one.
	 */
	public void setDeviceInfo(Encoder info) {
		this.encoder = info;
		
		if (testReport != null)
			testReport = new TestReport(testReport.model, testReport.protocolDown, info.getModeName(), context);
	}

	public TestReport getTestReport() {
		return testReport;
	}

	/**
	 * A second open throws, whereas close() quietly returns when already closed. The Log.open()
	 * here is paired with the Log.close() at the end of close().
	 */
	public synchronized void open() {
		if (opened)
			throw new RuntimeException("AudioService should not be opened twice.");

		Log.open();
		LOG.info("device open");
		
		maximizeVolume();
		
		sink.open();
		reader.open();
		
		this.opened = true;
	}

	public synchronized void close() {
		if (!opened)
			return;	// already closed

		sink.close();
		reader.close();
		
		this.opened = false;
		LOG.info("device close");
		Log.close();
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isOpen() {
		return opened;
	}

	public boolean isTestMode() {
		return testMode;
	}
	
	/**
	 * Mail, IO and JSON failures are printed and reported as false. Other unchecked exceptions
	 * still propagate to the caller.
	 */
	public boolean sendReport(TestReport report) {
		try {
			ReportSender sender = new ReportSender();
			sender.sendReport(report);
		} catch (MessagingException ex) {
			ex.printStackTrace();
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} catch (JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean sendTestReport() {
		// Returns false without sending anything when no report exists, which is the case outside
		// test mode.
		return (testReport != null) && sendReport(testReport);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// internal implementation.
	// ----------------------------------------------------------------------------------------------------------------

	private void maximizeVolume() {
		// The ringer is set to normal first. The music stream is then set to its maximum with no
		// flags, but only if it is not already there.
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (max != manager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		}
		
		// The flag is set only when re-reading the volume confirms the maximum, so a volume change
		// the system refused leaves it unset.
		if (isTestMode() && max == manager.getStreamVolume(AudioManager.STREAM_MUSIC))
			testReport.isVolumnMax = true;
	}

	/**
	 * The checks run in order, closed before busy. A second transaction started while one is
	 * running fails at once with ERR_BUSY instead of waiting, and synchronized makes the test and
	 * the set of busy one step.
	 */
	protected synchronized void startTransaction() throws DeviceException {
		if (!opened) {
			throw new DeviceException(ErrorCodes.ERR_CLOSED, "device not open");
		}
		
		if (busy)
			throw new DeviceException(ErrorCodes.ERR_BUSY, "busy");	// access synchronize

		this.busy = true;
		
		reader.clearQueue();

		// The queue is cleared, then capturing turned on, under the same monitor that guards busy.
		reader.setCapturing(true);
	}

	/**
	 * busy is cleared without being checked, so callers must pair every successful
	 * startTransaction with this call. Otherwise every later transaction fails with ERR_BUSY.
	 */
	protected synchronized void endTransaction() {
		this.busy = false;
		reader.setCapturing(false);
	}

	/**
	 * Only one session may be open at a time: calling this twice without stopTest throws. Outside
	 * test mode it does nothing.
	 */
	protected void startTest(byte command) {
		if (!testMode)
			return;

		LOG.trace("test on");
		if (testSession != null)
			throw new RuntimeException("testObject != null, remember calling testOff()!");

		testSession = new TestSession(command);
	}

	/**
	 * The session is added to the report whether or not markTestDone ran, and it is then cleared
	 * so the next startTest is allowed.
	 */
	protected void stopTest() {
		if (!testMode)
			return;

		LOG.trace("test off");
		if (testSession == null)
			throw new NullPointerException("testObject == null, remember calling testOn()!");

		testReport.addSession(testSession);
		testSession = null;
	}
	
	protected void markTestDone() {
		if (testMode) {
			if (testSession == null)
				throw new NullPointerException("testObject == null, remember calling testOn()!");
			testSession.success = true;
		}
	}

	protected void writeAudioRange(byte[] bytes, int offset, int length) {
		short[] pcm = encoder.encode(bytes, offset, length);
		sink.write(pcm);
	}

	protected void writeAudio(byte[] bytes) {
		writeAudioRange(bytes, 0, bytes.length);
	}

	/**
	 * The reader signals a timeout with null and a cancel with an empty array; these map to
	 * ERR_TIMEOUT and ERR_COMMUNICATE. The raw PCM is stored in the active test session before
	 * decoding, so buffers that fail to decode still appear in the report.
	 */
	protected byte[] readAudio(int timeout) throws DeviceException {
		short[] pcm = reader.read(timeout);
		
		if (pcm == null)
			throw new DeviceException(ErrorCodes.ERR_TIMEOUT, "timeout");
		if (pcm.length == 0)	// cancel.
			throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "cancel");

		if (isTestMode() && testSession != null)
			testSession.audioDatas.add(pcm);
	
		byte[] bytes = converter.decode(pcm);
		if (bytes == null)
			throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "read failed: unknown audioData");

		return bytes;
	}
	
	protected void checkReadLength(byte[] received, int expected) throws DeviceException {
		checkLength(received.length, expected);
	}
	
	protected void checkLength(int actual, int expected) throws DeviceException {
		if (actual != expected)
			throw new DeviceException(ErrorCodes.ERR_LENGTH, String.format("error len: %d, expect len: %d", actual, expected));
	}
	
	protected void checkMinLength(int actual, int min) throws DeviceException {
		if (actual < min)
			throw new DeviceException(ErrorCodes.ERR_LENGTH, String.format("error len: %d, at least len: %d", actual, min));
	}
	
	/**
	 * A status is two leading bytes that must both be zero. Check the length first, because an
	 * array shorter than two throws ArrayIndexOutOfBoundsException here.
	 */
	protected void checkStatus(byte[] received) throws DeviceException {
		if (received[0] != 0 || received[1] != 0)
			throw new DeviceException(ErrorCodes.ERR_DEVICE_FAILED, "device failed: " + ByteFormatter.toHex(received, 0, 2));
	}

	protected boolean testMode;
	protected TestReport testReport;
	protected TestSession testSession;
	
	protected Context context;

	protected Writer sink;
	protected AudioRecordReader reader;
	protected AudioDecoder converter;
	protected Encoder encoder;

	protected boolean opened;	// the device need to be connected (opened) before communicating, just like com port.
	protected boolean busy;		// during command transaction.
	
	protected static int timeoutMs = 2000;
}
