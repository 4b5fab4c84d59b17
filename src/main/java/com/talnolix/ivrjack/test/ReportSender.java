/*
 * Builds a JSON summary of a test report and turns each recorded audio buffer into a named binary
 * attachment. It sends the result twice: first as a multipart email over authenticated SMTP, then
 * as a framed byte stream over a TCP socket. sendReport gathers counts, device build details and
 * the session lists, and collects attachments into one list whose order both senders keep.
 * AudioAttachment holds the bytes both paths use. The email goes first, so if it throws, the
 * socket send is never tried; hosts, ports and the password come from system properties with
 * defaults.
 */
package com.talnolix.ivrjack.test;

import android.os.Build;

import com.talnolix.ivrjack.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {
    private static final Log log = Log.getLogger("test mail");

    /**
     * Holds one attachment's name and bytes; it is the JavaMail data source for the email and
     * supplies the size and raw bytes for the socket record.
     */
    static class AudioAttachment implements DataSource {
        private byte[] data;
        private String name;

        public AudioAttachment(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        /**
         * Converts 16-bit samples to bytes with DataOutputStream.writeShort, high byte first, so
         * 1000 samples become 2000 bytes and a sample of 0x1234 becomes 0x12, 0x34.
         */
        public AudioAttachment(String name, short[] data) {
            this.name = name;

            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream(data.length * 2);
                DataOutputStream out = new DataOutputStream(o);
                for (short i : data) {
                    out.writeShort(i);
                }
                this.data = o.toByteArray();
            } catch (IOException e) {
                // Any checked IOException from the in-memory write is passed on unchecked, so the
                // constructor need not declare it.
                throw sneakyThrow(e);
            }
        }

        public int getSize() {
            return data.length;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on each call lets JavaMail read the same bytes more than once.
            return new ByteArrayInputStream(data);
        }

        @Override
        public OutputStream getOutputStream() {
            return null;
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public String getName() {
            return name;
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


    /**
     * Inner class that gives JavaMail the sender account and a password read from the
     * ivrjack.mail.password system property whenever the SMTP server asks for authentication.
     */
    class MailAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication("sender@mail.example", System.getProperty("ivrjack.mail.password", "YOUR_PASSWORD"));
        }
    }

    /**
     * total counts the optional single recognize entry plus every non-null slot of both ring
     * buffers, and success counts those marked successful; both feed the result field and the
     * subject.
     */
    public void sendReport(TestReport report) throws JSONException, MessagingException, IOException {
        List<AudioAttachment> attaches = new ArrayList<>();
        JSONObject content = new JSONObject();
        content.put("version", "0.5");
        content.put("app", report.app);
        content.put("model", report.model);
        content.put("protocol", report.protocol);
        content.put("protocolDown", report.protocolDown);
        content.put("isVolumnMax", report.isVolumnMax);

        JSONObject mobile = new JSONObject();
        mobile.put("fingerPrint", Build.FINGERPRINT);
        mobile.put("model", Build.MODEL);
        mobile.put("product", Build.PRODUCT);
        mobile.put("board", Build.BOARD);
        mobile.put("bootloader", Build.BOOTLOADER);
        mobile.put("brand", Build.BRAND);
        mobile.put("device", Build.DEVICE);
        mobile.put("display", Build.DISPLAY);
        mobile.put("hardware", Build.HARDWARE);
        mobile.put("host", Build.HOST);
        mobile.put("id", Build.ID);
        mobile.put("manu", Build.MANUFACTURER);
        mobile.put("tags", Build.TAGS);
        mobile.put("type", Build.TYPE);
        mobile.put("user", Build.USER);
        mobile.put("version", Build.VERSION.RELEASE);

        content.put("mobile", mobile);

        int total = 0;
        int success = 0;

        // The single recognize run is optional; its audio files are named recognizeAudio-01.snd,
        // recognizeAudio-02.snd and so on.
        if (report.recognize != null) {
            total++;
            if (report.recognize.success) success++;
            JSONObject recognize = new JSONObject();
            recognize.put("cmd", report.recognize.cmd);
            recognize.put("success", report.recognize.success);

            JSONArray audios = new JSONArray();
            int audioId=1;
            for(short[] audioData : report.recognize.audioDatas){
                String name = String.format("recognizeAudio-%02d.snd", audioId++);
                attaches.add(new AudioAttachment(name, audioData));
                audios.put(name);
            }
            recognize.put("audioDatas", audios);

            content.put("recognize", recognize);
        }

        JSONArray operates = new JSONArray();
        int fullAudioId = 1;
        // walk the ring buffer starting at its offset
        for (int i = 0; i < report.operates.length; i++) {
            // With four slots and offset 2 the slots are read in order 2, 3, 0, 1; an empty array
            // skips the loop, so the modulo never divides by zero, and null slots are skipped
            // without being counted.
            TestSession result = report.operates[(report.operatesOffset + i) % report.operates.length];
            if (result == null) continue;
            total++;
            if (result.success) success++;
            JSONObject operatej = new JSONObject();
            operatej.put("success", result.success);
            operatej.put("cmd", result.cmd);

            JSONArray audios = new JSONArray();
            int audioId=1;
            for(short[] audioData : result.audioDatas){
                // fullAudioId runs across all sessions while audioId restarts per session, and
                // both step once per buffer: two buffers in the first session give 01-01 and
                // 02-02, and the next session's first buffer gives 03-01.
                String name = String.format("operateAudio%02d-%02d.snd", fullAudioId++, audioId++);
                attaches.add(new AudioAttachment(name, audioData));
                audios.put(name);
            }
            operatej.put("audioDatas", audios);

            operates.put(operatej);
        }

        content.put("operates", operates);

        JSONArray recognizes = new JSONArray();
        // Reset so recognize names number from 01 again; their prefix differs from the operate
        // names, so the two sets don't collide.
        fullAudioId = 1;
        for (int i = 0; i < report.recognizes.length; i++) {
            TestSession result = report.recognizes[(report.recognizesOffset + i) % report.recognizes.length];
            if (result == null) continue;
            total++;
            if (result.success) success++;
            JSONObject recognizej = new JSONObject();
            recognizej.put("success", result.success);
            recognizej.put("cmd", result.cmd);

            JSONArray audios = new JSONArray();
            int audioId=1;
            for(short[] audioData : result.audioDatas){
                String name = String.format("recognizeAudio%02d-%02d.snd", fullAudioId++, audioId++);
                attaches.add(new AudioAttachment(name, audioData));
                audios.put(name);
            }
            recognizej.put("audioDatas", audios);

            recognizes.put(recognizej);
        }

        content.put("recognizes", recognizes);

        // For example, 3 successes out of 4 gives "bad 3 in 4"; with no sessions at all, total
        // equals success and the result is "ok 0 in 0".
        content.put("result", String.format("%s %d in %d", total == success ? "ok" : "bad", success, total));

        // The subject looks like "v0.5 <model> <release> 3/4"; content.toString(4) pretty-prints
        // the JSON with a four-space indent.
        String subject = String.format("v%s %s %s %d/%d", "0.5", Build.MODEL, Build.VERSION.RELEASE
                , success, total), text = content.toString(4);
        sendMail(subject, text, attaches);
        sendToServer(subject, text, attaches);
    }

    /**
     * Sends one message from the sender address to the reports address: a UTF-8 text part holding
     * the JSON, then one part per attachment in list order, each carrying its attachment's file
     * name.
     */
    public void sendMail(String subject, String text, List<AudioAttachment> attaches) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.163.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.auth", "true");

        // Session.getDefaultInstance returns the process-wide default session once it exists, so
        // the properties and authenticator given on the first call are the ones kept for later
        // calls.
        Session mailSession = Session.getDefaultInstance(props, new MailAuthenticator());
        MimeMessage message = new MimeMessage(mailSession);
        InternetAddress iaSend = null, iaRes = null;
        iaSend = new InternetAddress("sender@mail.example");
        iaRes = new InternetAddress("reports@mail.example");
        message.setFrom(iaSend);
        message.addRecipient(Message.RecipientType.TO, iaRes);

        message.setSubject(subject);

        Multipart multipart = new MimeMultipart();
        MimeBodyPart bp = new MimeBodyPart();
        bp.setContent(text, "text/plain;charset=utf-8");
        multipart.addBodyPart(bp);
        for (AudioAttachment attach : attaches) {
            MimeBodyPart ap = new MimeBodyPart();
            DataHandler dh = new DataHandler(attach);
            ap.setDataHandler(dh);
            ap.setFileName(attach.getName());

            multipart.addBodyPart(ap);
        }
        message.setContent(multipart);
        // Transport.send connects, authenticates through MailAuthenticator and throws
        // MessagingException on failure.
        Transport.send(message);
    }

    /**
     * Each record starts with the byte 0xAA and a type byte. Type 1 carries the subject and type 2
     * the text, each with a two-byte length (high byte first) followed by UTF-8 bytes. Type 3 is
     * written once per attachment, and a lone type 0 marks the end.
     */
    private void sendToServer(String subject, String text, List<AudioAttachment> attaches) throws IOException {
        Socket s = null;
        OutputStream os = null;
        try {
            s = new Socket();
            // Connects to port 10001 on the host from ivrjack.report.host and gives up after 5000
            // ms.
            s.connect(new InetSocketAddress(System.getProperty("ivrjack.report.host", "192.168.2.158"), 10001), 5000);
            os = s.getOutputStream();

            byte[] buf = new byte[2];
            buf[0] = (byte) 0xAA;
            buf[1] = (byte) 1;
            byte[] lenbuf = new byte[2];
            byte[] subjects = subject.getBytes("UTF-8");
            // A 300-byte subject gives the length bytes 0x01 and 0x2C.
            lenbuf[0] = (byte) ((subjects.length >> 8) & 0xFF);
            lenbuf[1] = (byte) (subjects.length & 0xFF);
            os.write(buf);
            os.write(lenbuf);
            os.write(subjects);

            // buf is reused, so only the type byte changes between records.
            buf[1] = 2;
            byte[] text_d = text.getBytes("UTF-8");
            lenbuf[0] = (byte) ((text_d.length >> 8) & 0xFF);
            lenbuf[1] = (byte) (text_d.length & 0xFF);
            os.write(buf);
            os.write(lenbuf);
            os.write(text_d);

            buf[1] = 3;
            for (AudioAttachment a : attaches) {
                // 3, name length, name, data size, data
                byte[] sbuf = new byte[2];
                byte[] name_d = a.getName().getBytes("UTF-8");
                sbuf[0] = (byte) ((name_d.length >> 8) & 0xFF);
                sbuf[1] = (byte) (name_d.length & 0xFF);
                os.write(buf);
                os.write(sbuf);
                os.write(name_d);

                // The data size takes four bytes, high byte first: 2000 bytes is written as 0, 0,
                // 7, 208.
                byte[] asize = new byte[4];
                asize[0] = (byte) ((a.getSize() >> 24) & 0xFF);
                asize[1] = (byte) ((a.getSize() >> 16) & 0xFF);
                asize[2] = (byte) ((a.getSize() >> 8) & 0xFF);
                asize[3] = (byte) ((a.getSize()) & 0xFF);
                os.write(asize);

                os.write(a.getData());
            }

            // The end marker is 0xAA followed by 0, with no length or payload.
            buf[1] = 0;
            os.write(buf);

        } finally {
            // Closing runs even when a write fails; close errors are swallowed, so any exception
            // from the writes is the one that propagates, and the stream is closed before its
            // socket.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }


    }
}
