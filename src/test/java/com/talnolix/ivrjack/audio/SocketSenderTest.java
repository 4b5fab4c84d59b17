/*
 * Checks what reaches a TcpSink on port 20001 from the static SocketSender and from a
 * SocketWriterThread. Samples go out as big-endian 16-bit values. Raw bytes go out as given, and
 * separate writes arrive in the order they were made.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talnolix.ivrjack.stubs.TcpSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketSenderTest {
    /**
     * Includes a negative value and one with the top bit set, so the byte order of the sign bits
     * is checked too.
     */
    private static final short[] SAMPLES = {7, 0x1234, -2, (short) 0x8001, 9};

    @Test
    public void sendSamplesSendsThemBigEndian() throws Exception {
        // SocketSender.sendSamples takes its host from this system property.
        System.setProperty("ivrjack.socket.host", "127.0.0.1");
        try (TcpSink pc = new TcpSink(20001)) {
            // Offset 1, count 3 sends 0x1234, -2 and 0x8001, which become 12 34, FF FE and 80 01.
            SocketSender.sendSamples(SAMPLES, 1, 3);
            List<byte[]> received = pc.await(1, 5000);
            assertArrayEquals(new byte[] {0x12, 0x34, -1, -2, (byte) 0x80, 1}, received.get(0));
        }
    }

    @Test
    public void theWriterThreadSendsSamplesAndBytesInOrder() throws Exception {
        try (TcpSink pc = new TcpSink(20001)) {
            SocketWriterThread thread = new SocketWriterThread();
            // The writer thread is given its host directly rather than through the property.
            thread.setHost("127.0.0.1");
            thread.start();
            // The first two samples, 7 and 0x1234, become 00 07 12 34.
            thread.writeSamples(SAMPLES, 0, 2);
            // Offset 1, length 2 of {1, 2, 3, 4} sends just 2 and 3.
            thread.writeBytes(new byte[] {1, 2, 3, 4}, 1, 2);
            List<byte[]> received = pc.await(2, 5000);
            thread.quit();
            assertEquals(2, received.size());
            assertArrayEquals(new byte[] {0, 7, 0x12, 0x34}, received.get(0));
            assertArrayEquals(new byte[] {2, 3}, received.get(1));
        }
    }
}
