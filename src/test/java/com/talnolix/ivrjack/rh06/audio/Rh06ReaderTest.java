/*
 * Drives an Rh06Reader against an Rh06Jack that is plugged, with the reader opened, before each
 * test and closed after it. The tests cover the device id, inventory and the card number as the
 * card in the field changes, and key-protected block writes and reads. They also check argument
 * checks that fail before anything is sent, four-byte block reads and the version text. Finally
 * they cover the error codes for a closed reader (-201), a busy one (-202) and a silent one
 * (-301).
 */
package com.talnolix.ivrjack.rh06.audio;

import static com.talnolix.ivrjack.audio.DeviceBaseTest.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.stubs.Rh06Jack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Rh06ReaderTest {
    /**
     * Six bytes, the key length loadKey accepts; a five-byte key is refused below.
     */
    static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

    private final Rh06Jack jack = new Rh06Jack();
    private final Rh06Reader reader = new Rh06Reader(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        jack.plug();
        reader.open();
    }

    @After
    public void tearDown() {
        reader.close();
    }

    @Test
    public void theIdSetIsTheIdRead() throws Exception {
        // The id the Rh06Jack reports until one is set.
        assertEquals(0x52480601, reader.readDeviceId());
        // The id written is kept by the jack and returned by the next read.
        reader.setDeviceId(0x8899AABB);
        assertEquals(0x8899AABB, reader.readDeviceId());
    }

    @Test
    public void inventoryAndCardNumberFollowTheCardInTheField() throws Exception {
        byte[] sak = new byte[1];
        // inventory returns the card's four-byte number and writes the card's SAK into the array
        // it is given.
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, reader.inventory(sak));
        assertEquals(0x08, sak[0]);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, reader.readCardNo());

        jack.card = new Rh06Jack.Card(null, new byte[] {1, 2, 3, 4});
        // Cleared first, so the check below shows the value this card's inventory leaves there.
        sak[0] = 0;
        assertArrayEquals(new byte[] {1, 2, 3, 4}, reader.inventory(sak));
        assertEquals(0, sak[0]);

        // With no card in the field, both inventory and readCardNo give null.
        jack.card = null;
        assertNull(reader.inventory(sak));
        assertNull(reader.readCardNo());

        new Rh06Jack() {     // a reader that answers "no card" with two replies without data
            @Override
            protected synchronized byte[] answer(byte command, byte[] data) {
                play(command, new byte[0]);
                return new byte[0];
            }
        }.plug();
        // An empty reply also counts as no card.
        assertNull(reader.inventory(sak));
    }

    @Test
    public void aBlockWrittenWithTheCardsKeyIsReadBack() throws Exception {
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) data[i] = (byte) (0xA0 + i);
        assertEquals(-204, code(() -> reader.readBlock((byte) 1)));   // no key loaded yet
        // Loads KEY for the sector that holds block 5, so the write and read below are allowed.
        reader.loadKey(0x60, 1, KEY);
        reader.writeBlock(5, data);                                   // block 5 is block 1 of its sector
        // Reading block 1 returns the data written to block 5.
        assertArrayEquals(data, reader.readBlock((byte) 1));
    }

    @Test
    public void badKeysAndBlockDataFailBeforeAnythingIsSent() throws Exception {
        // A five-byte key is refused with -101.
        assertEquals(-101, code(() -> reader.loadKey(0x60, 0, new byte[5])));
        // The same six-byte key is refused when the second argument is 2.
        assertEquals(-101, code(() -> reader.loadKey(0x60, 2, KEY)));
        // A block of 15 bytes is refused; the block written above has 16.
        assertEquals(-101, code(() -> reader.writeBlock(1, new byte[15])));
        // Two blocks need eight bytes at four each, so seven are refused.
        assertEquals(-101, code(() -> reader.writeBlocks((byte) 0, (byte) 2, new byte[7])));
        // None of the refused calls reached the jack.
        assertTrue(jack.requests.isEmpty());
    }

    @Test
    public void blocksOfFourBytesAreReadBack() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // The 12 bytes fill three four-byte blocks starting at block 4.
        reader.writeBlocks((byte) 4, (byte) 3, data);
        assertArrayEquals(data, reader.readBlocks((byte) 4, (byte) 3));
        // Block 5 alone holds bytes 5 to 8 of the data written.
        assertArrayEquals(new byte[] {5, 6, 7, 8}, reader.readBlocks((byte) 5, (byte) 1));
    }

    @Test
    public void theVersionIsTheDevicesText() throws Exception {
        jack.version = "RH06 test 3.4";
        assertEquals("RH06 test 3.4", reader.readVersion());
    }

    @Test
    public void closedBusyAndSilentReadersFail() throws Exception {
        Rh06Reader closed = new Rh06Reader(RuntimeEnvironment.getApplication());
        // A reader that was never opened fails with -201.
        assertEquals(-201, code(closed::readVersion));

        Thread running = new Thread(() -> {
            try {
                reader.readVersion();
            } catch (DeviceException ignored) {
            }
        });
        running.start();
        // 50 ms lets the other thread get into its readVersion before the call below.
        Thread.sleep(50);
        // A second operation while one is running gives -202.
        assertEquals(-202, code(reader::readDeviceId));
        running.join();

        jack.mute = true;
        // A muted jack never answers, so the read fails with -301.
        assertEquals(-301, code(reader::readVersion));
    }
}
