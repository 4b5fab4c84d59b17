/*
 * Plays an RH06 read-version frame through each AudioTrackWriter and checks, from the commands the
 * Rh06Jack recorded, that each one was heard. The other two tests hold the jack's lock to stall
 * playback. This shows that BufferedAudioWriter refuses a second open, a second close or a write
 * while another waits, and that ThreadedAudioWriter refuses a write while its one slot is full.
 * Each refusal is a WriteException.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talnolix.ivrjack.rh06.protocol.Rh06Frame;
import com.talnolix.ivrjack.stubs.Rh06Jack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WriterTest {
    @Test
    public void eachWriterPlaysWhatItIsGiven() throws Exception {
        Rh06Jack jack = new Rh06Jack();
        // A muted jack records requests without answering, so only the played commands are
        // counted.
        jack.mute = true;
        jack.plug();
        short[] samples = new Encoder3v6().encode(new Rh06Frame(Rh06Frame.CMD_READ_VERSION).toBytes());
        AudioTrackWriter[] writers = {new SimpleAudioWriter(), new ThreadedAudioWriter(), new BufferedAudioWriter(), new SleepAudioWriter()};
        for (int i = 0; i < writers.length; i++) {
            writers[i].open();
            writers[i].write(samples);
            // Polls up to 100 × 20 ms = 2 s until the jack has recorded i + 1 requests, so each
            // writer's frame is heard before it is closed.
            for (int wait = 0; wait < 100 && jack.requests.size() <= i; wait++) Thread.sleep(20);
            writers[i].close();
        }
        // Exactly one read-version command per writer, in the order the writers ran.
        assertEquals(Collections.nCopies(writers.length, Rh06Frame.CMD_READ_VERSION), jack.commands());
    }

    @Test
    public void theBufferedWriterRefusesASecondOpenOrCloseAndAWriteWhileOneWaits() throws Exception {
        Rh06Jack jack = new Rh06Jack();
        jack.plug();
        BufferedAudioWriter writer = new BufferedAudioWriter();
        writer.open();
        // A second open on an open writer is refused.
        assertThrows(WriteException.class, writer::open);
        Thread first = new Thread(() -> writer.write(new short[4410]));
        synchronized (jack) {     // holding the device stalls the speaker: JackDevice.hear is synchronized
            Thread.sleep(50);
            // Started only once the jack's lock is held, so this write cannot finish and blocks
            // until the lock is released.
            first.start();
            while (first.getState() != Thread.State.WAITING) Thread.sleep(5);
            // The first write is now waiting, so a second write is refused rather than queued.
            assertThrows(WriteException.class, () -> writer.write(new short[10]));
        }
        // Leaving the synchronized block lets playback resume, so the first write can finish.
        first.join();
        writer.close();
        // A second close is refused, just as a second open was.
        assertThrows(WriteException.class, writer::close);
    }

    @Test
    public void theThreadedWriterRefusesAWriteWhileItsSlotIsFull() throws Exception {
        Rh06Jack jack = new Rh06Jack();
        jack.plug();
        ThreadedAudioWriter writer = new ThreadedAudioWriter();
        writer.open();
        synchronized (jack) {     // the speaker stalls, so the play thread takes no buffer meanwhile
            Thread.sleep(50);
            // This write fills the writer's slot, which the play thread cannot empty while the
            // jack is held.
            writer.write(new short[10]);
            assertThrows(WriteException.class, () -> writer.write(new short[10]));
        }
        // Closed only after the jack is released, so playback can drain.
        writer.close();
    }
}
