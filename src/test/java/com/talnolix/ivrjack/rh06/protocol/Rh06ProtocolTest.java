/*
 * Checks how Rh06Reply decodes replies and how Rh06Frame encodes requests. A reply starting with
 * -2 is taken as no-ask whatever follows. Bad replies give negative codes, and a reply whose first
 * byte is corrupted or missing still yields its command and data. A request's bytes carry a sum of
 * its first two bytes and a data checksum.
 */
package com.talnolix.ivrjack.rh06.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Rh06ProtocolTest {
    @Test
    public void aNoAskReplyIsTakenWithoutLengthOrChecksum() {
        Rh06Reply reply = new Rh06Reply();
        // The leading -2 is enough; the bytes after it are not checked.
        assertEquals(0, reply.decode(new byte[] {-2, 9, 9}));
        assertTrue(reply.isNoAsk());
    }

    @Test
    public void badRepliesKeepTheFirstParsesError() {
        assertEquals(-4, new Rh06Reply().decode(new byte[] {1, 2, 7, 5, 6, 21}));   // checksum is 2+7+5+6 = 20
        // The length byte says 4, but only three bytes follow before the checksum.
        assertEquals(-3, new Rh06Reply().decode(new byte[] {1, 4, 7, 5, 6, 20}));   // shorter than its length
        // Two bytes are too short to hold a reply, which gives -1.
        assertEquals(-1, new Rh06Reply().decode(new byte[] {1, 0}));
    }

    @Test
    public void aCorruptedOrDroppedHeaderIsRecovered() {
        // The same reply twice: once with its first byte replaced by 0x55, and once with that byte
        // dropped.
        for (byte[] frame : new byte[][] {{0x55, 2, 7, 5, 6, 20}, {2, 7, 5, 6, 20}}) {
            Rh06Reply reply = new Rh06Reply();
            assertEquals(0, reply.decode(frame));
            assertTrue(reply.isDataFrame());
            assertEquals(7, reply.command);
            // Both forms yield command 7 with data 5, 6, matching the checksum 2 + 7 + 5 + 6 = 20.
            assertArrayEquals(new byte[] {5, 6}, reply.data);
        }
    }

    @Test
    public void aFrameCarriesItsLengthAndBothChecksums() {
        // With no data the frame is three bytes, the third being the sum of the first two: 1 + 0 =
        // 1.
        assertArrayEquals(new byte[] {1, 0, 1}, new Rh06Frame(Rh06Frame.CMD_DEVICE_ID).toBytes());
        Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_READ_BLOCKS);
        frame.setData(new byte[] {4, (byte) 0xFF});
        // The third byte is 8 + 3 = 11, and the last is the low byte of the data sum: 4 + 255 =
        // 259, which leaves 3.
        assertArrayEquals(new byte[] {8, 3, 11, 4, (byte) 0xFF, 3}, frame.toBytes());
    }
}
