/*
 * Covers AudioService's open state and its test report, and the session listener of an RU01
 * reader. The report test shows that changing the encoder renames the report's protocol while the
 * model and note given to the constructor stay. The listener test plugs an Ru01Jack, reads the
 * serial number, and checks that the listener received 512-sample blocks containing a loud reply.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolix.ivrjack.ru01.audio.Ru01Reader;
import com.talnolix.ivrjack.stubs.Ru01Jack;
import com.talnolix.ivrjack.test.TestReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void opensAndClosesOnTheDevicesAudio() {
        AudioService service = new AudioService(RuntimeEnvironment.getApplication());
        service.open();
        assertTrue(service.isOpen());
        service.close();
        assertFalse(service.isOpen());
    }

    @Test
    public void aNewEncoderRenamesTheReportsProtocol() {
        // The third and fourth arguments appear in the report as model and protocolDown.
        AudioService service = new AudioService(RuntimeEnvironment.getApplication(), 1, "model", "note");
        // Before any setDeviceInfo, the report names the 3v6 protocol.
        assertEquals("3v6", service.getTestReport().protocol);
        // The new encoder's mode name, "1v2", replaces the protocol, while the fields below keep
        // their constructor values.
        service.setDeviceInfo(new Encoder1v2());
        TestReport report = service.getTestReport();
        assertEquals("1v2", report.protocol);
        assertEquals("model", report.model);
        assertEquals("note", report.protocolDown);
    }

    @Test
    public void theSessionListenerGetsTheMicrophonesBlocks() throws Exception {
        new Ru01Jack().plug();
        Ru01Reader reader = new Ru01Reader(RuntimeEnvironment.getApplication());
        List<short[]> blocks = new ArrayList<>();
        // The cast picks the SampleCallback form of addSessionListener for the lambda.
        reader.addSessionListener((AbstractAudioReader.SampleCallback) (samples, length) -> {
            // The block list is guarded because the callback and the checks below may run on
            // different threads.
            synchronized (blocks) {
                // Keeps only the first length samples of each block.
                blocks.add(java.util.Arrays.copyOf(samples, length));
            }
        });
        reader.open();
        reader.readSerialNumber();
        reader.close();
        // Tracks the largest absolute sample over every block received.
        int loudest = 0;
        synchronized (blocks) {
            for (short[] block : blocks) {
                // Every block the listener gets is 512 samples long.
                assertEquals(512, block.length);
                for (short s : block) loudest = Math.max(loudest, Math.abs(s));
            }
        }
        assertTrue(loudest > 20000);   // the reader's reply
    }
}
