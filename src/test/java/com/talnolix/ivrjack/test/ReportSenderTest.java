/*
 * A Robolectric test that sends a report through the whole stack. The first test plugs a simulated
 * RU01 reader, opens IvrJackService and waits for the connect event. It then sends a test report
 * and checks that the mail caught by MailServer and the frames caught by TcpSink carry the same
 * subject, JSON text and audio attachments. The second test runs with no mail server listening and
 * expects AudioService.sendTestReport to return false with either constructor.
 */
package com.talnolix.ivrjack.test;

import static com.talnolix.ivrjack.ru01.IvrJackServiceTest.await;
import static com.talnolix.ivrjack.ru01.IvrJackServiceTest.headset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.talnolix.ivrjack.audio.AudioService;
import com.talnolix.ivrjack.ru01.IvrJackService;
import com.talnolix.ivrjack.ru01.IvrJackServiceTest.Recorder;
import com.talnolix.ivrjack.stubs.JackDevice;
import com.talnolix.ivrjack.stubs.Ru01Jack;
import com.talnolix.ivrjack.stubs.TcpSink;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {
    /** One port for every test: Session.getDefaultInstance keeps the first session's settings. */
    static final int SMTP_PORT = 3025;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These properties are set before each test so that mail and reports go to loopback, with
        // the same password that MailServer is given.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(SMTP_PORT));
        System.setProperty("ivrjack.report.host", "127.0.0.1");
        System.setProperty("ivrjack.mail.password", "test-password");
    }

    @Test
    public void aTestModeRecognitionIsMailedAndSentToTheReportServer() throws Exception {
        // The user and password here have to match the "ivrjack.mail.password" property set in
        // setUp.
        try (MailServer mail = new MailServer(SMTP_PORT, "sender@mail.example", "test-password");
                TcpSink server = new TcpSink(10001)) {
            new Ru01Jack().plug();
            Recorder adapter = new Recorder();
            IvrJackService service = new IvrJackService(context, adapter, 1);
            service.open();
            headset(context, 1);
            // The connect event carries Ru01Jack's default serial 0x1A2B3C4D, written in hex.
            await(() -> adapter.events.contains("connect 1A2B3C4D"), 10000);
            assertTrue(service.sendTestReport());
            service.close();

            List<MimeMessage> messages = mail.messages();
            assertEquals(1, messages.size());
            // For example, "v0.5 <model> <release> 1/1", which is the version, the device model,
            // the Android release and a part count.
            String subject = String.format("v0.5 %s %s 1/1", Build.MODEL, Build.VERSION.RELEASE);
            assertEquals(subject, messages.get(0).getSubject());
            MimeMultipart parts = (MimeMultipart) messages.get(0).getContent();
            String text = ((String) parts.getBodyPart(0).getContent()).replace("\r\n", "\n");   // mail ends lines in CRLF
            JSONObject report = new JSONObject(text);
            assertEquals(context.getPackageName(), report.getString("app"));
            assertEquals("", report.getString("model"));
            assertEquals("3v6", report.getString("protocol"));
            assertTrue(report.getBoolean("isVolumnMax"));
            assertEquals(Build.FINGERPRINT, report.getJSONObject("mobile").getString("fingerPrint"));
            assertEquals("ok 1 in 1", report.getString("result"));
            JSONObject recognize = report.getJSONObject("recognize");
            assertEquals(1, recognize.getInt("cmd"));
            assertTrue(recognize.getBoolean("success"));
            JSONArray names = recognize.getJSONArray("audioDatas");
            // There is one body part for the JSON text, then one attachment for each name listed
            // in audioDatas.
            assertEquals(names.length() + 1, parts.getCount());

            // the server's frames: 0xAA, type, then subject (1), text (2), attachments (3), end (0)
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.await(1, 5000).get(0)));
            // The frames have to arrive in order: subject, then text, then each attachment, then
            // the end frame.
            assertEquals(subject, readString(in, 1));
            assertEquals(text, readString(in, 2));
            for (int i = 0; i < names.length(); i++) {
                assertEquals(String.format("recognizeAudio-%02d.snd", i + 1), names.getString(i));
                assertEquals(names.getString(i), parts.getBodyPart(i + 1).getFileName());
                byte[] sent = parts.getBodyPart(i + 1).getInputStream().readAllBytes();
                assertEquals(names.getString(i), readString(in, 3));
                // After its name frame, an attachment's length is a 4-byte int, unlike the
                // unsigned-short length used by string frames.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                assertArrayEquals(sent, data);
                // two bytes a sample, high byte first: the serial's reply, from its first loud sample
                // to the quiet samples before the cut
                assertTrue(Math.abs((short) (data[0] << 8 | data[1] & 0xFF)) > 4095);
                // The serial reply frame is 8 bytes (1, 4, command, 4 data bytes, checksum). Four
                // preamble bits plus 8 × 11 bits gives 92 bits, and at 24.5 samples a bit that
                // rounds to 2254 samples.
                int tones = JackDevice.modulate(JackDevice.frame((byte) 1, new byte[] {0x1A, 0x2B, 0x3C, 0x4D}), 24.5).length;
                // The recording should hold the reply's samples plus about 120 quiet samples,
                // within 8 either way.
                assertEquals(tones + 120, data.length / 2, 8);
            }
            assertEquals(0xAA, in.readUnsignedByte());
            assertEquals(0, in.readUnsignedByte());
            // Nothing may follow the end frame.
            assertEquals(-1, in.read());
        }
    }

    /**
     * Reads one string frame: the 0xAA marker, the type byte, a big-endian unsigned 16-bit length,
     * then that many UTF-8 bytes. Strings are therefore limited to 65535 bytes.
     */
    private static String readString(DataInputStream in, int type) throws Exception {
        assertEquals(0xAA, in.readUnsignedByte());
        assertEquals(type, in.readUnsignedByte());
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    @Test
    public void withoutAMailServerTheReportIsNotSent() {
        // No MailServer is started in this test, so nothing is listening on SMTP_PORT.
        AudioService service = new AudioService(context, 1, "model", "note");
        assertFalse(service.sendTestReport());
        assertFalse(new AudioService(context).sendTestReport());
    }
}
