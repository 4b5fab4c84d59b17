/*
 * Drives IvrJackService against an Ru01Jack holding two tags. A headset broadcast starts
 * detection, and the adapter callbacks are posted to the main looper, so `await` idles that looper
 * while it polls. The tests cover connect and disconnect, a reader that never answers, battery and
 * buzzer, inventory until stopped, tag write and read, select, lock and kill, EPC and TID, the
 * serial number, and the error codes returned before and after connecting. `await` and `headset`
 * are public static so AudioDeviceServiceTest can reuse them.
 */
package com.talnolix.ivrjack.ru01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talnolix.ivrjack.ru01.audio.Ru01Reader;
import com.talnolix.ivrjack.stubs.Ru01Jack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IvrJackServiceTest {
    /**
     * EPC1 and EPC2 differ only in their last byte.
     */
    static final byte[] EPC1 = {(byte) 0xE2, 0, 0x10, 0x20, 0x30, 0x40, 0x50, 0x61};
    static final byte[] EPC2 = {(byte) 0xE2, 0, 0x10, 0x20, 0x30, 0x40, 0x50, 0x62};
    /**
     * The TID of the first tag; the second tag's TID differs from it in the last byte.
     */
    static final byte[] TID1 = {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0, 0x31, 0x41};

    /** The app's adapter: every callback, in order, as a word. */
    public static class Recorder implements IvrJackAdapter {
        /**
         * Status names, connects and disconnects in the order they arrive; inventory results go to
         * epcs instead.
         */
        public final List<String> events = new ArrayList<>();
        public final List<byte[]> epcs = new ArrayList<>();

        public void onStatusChange(IvrJackStatus status) { events.add(status.name()); }
        public void onConnect(String serial) { events.add("connect " + serial); }
        public void onDisconnect() { events.add("disconnect"); }
        public void onInventory(byte[] epc) { epcs.add(epc); }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Ru01Jack jack = new Ru01Jack();
    private final Recorder adapter = new Recorder();
    private IvrJackService service;

    @Before
    public void setUp() {
        // The tags are in place before the plug, and their order is the order the inventory
        // reports them.
        jack.tags.add(new Ru01Jack.Tag(EPC1, TID1));
        jack.tags.add(new Ru01Jack.Tag(EPC2, new byte[] {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0, 0x31, 0x42}));
        jack.plug();
        // A fresh service is opened before each test and closed after it, so each test starts
        // unplugged.
        service = new IvrJackService(context, adapter);
        service.open();
    }

    @After
    public void tearDown() {
        service.close();
    }

    /** Idles the main looper, where the adapter is called, until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks queued so far, such as adapter callbacks, before checking
            // the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Fails only after the condition was still false at every poll until the timeout.
        fail("timed out");
    }

    public static void headset(Context context, int state) {
        // State 1 announces a plugged headset and 0 an unplugged one.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void plugAndConnect() throws InterruptedException {
        headset(context, 1);
        // Any "connect" event counts, whatever the serial.
        await(() -> adapter.events.stream().anyMatch(e -> e.startsWith("connect")), 10000);
    }

    @Test
    public void plugConnectsWithTheSerialAndUnplugDisconnects() throws Exception {
        plugAndConnect();
        // Detection reports detecting, then recognized, and only then the connect with the jack's
        // serial.
        assertEquals(Arrays.asList("ijsDetecting", "ijsRecognized", "connect 1A2B3C4D"), adapter.events);
        headset(context, 0);
        await(() -> adapter.events.contains("disconnect"), 5000);
        // The unplug adds exactly two events after the three from the plug.
        assertEquals(Arrays.asList("ijsPlugout", "disconnect"), adapter.events.subList(3, 5));
    }

    @Test
    public void aReaderThatNeverAnswersIsUnrecognized() throws Exception {
        jack.mute = true;
        headset(context, 1);
        await(() -> adapter.events.contains("ijsUnRecognized"), 15000);
        assertEquals(Arrays.asList("ijsDetecting", "ijsUnRecognized"), adapter.events);
        // The muted jack received command 1 three times before the reader was declared
        // unrecognized.
        assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 1), jack.commands());
    }

    @Test
    public void batteryFollowsTheVoltageAndTheBuzzerFlagIsSet() throws Exception {
        plugAndConnect();
        IvrJackService.BatteryBuzzerStatus status = new IvrJackService.BatteryBuzzerStatus();
        assertEquals(0, service.getBatteryBuzzerStatus(status));
        // The battery percentage reported at the jack's default voltage.
        assertEquals(90, status.battery);          // 4.05 V
        assertEquals(0, status.buzzer);
        assertEquals(0, service.setBuzzerStatus((byte) 1));
        // At 360 centivolts the battery reads 0, and the buzzer flag set above reads back as 1.
        jack.centivolts = 360;
        assertEquals(0, service.getBatteryBuzzerStatus(status));
        assertEquals(0, status.battery);
        assertEquals(1, status.buzzer);
    }

    @Test
    public void inventoryReportsTheTagsUntilStopped() throws Exception {
        // three tags, one with a 10-byte EPC: a frame longer than the 200 ms between frames
        byte[] epc3 = {(byte) 0xE2, 0, 0, 0x17, 0x22, 0x11, 0x01, 0x44, 0x18, (byte) 0x90};
        jack.tags.add(new Ru01Jack.Tag(epc3, TID1));
        plugAndConnect();
        assertEquals(0, service.setReadEpcStatus((byte) 1));
        // Six results means at least two rounds over the three tags.
        await(() -> adapter.epcs.size() >= 6, 5000);
        assertArrayEquals(EPC1, adapter.epcs.get(0));
        assertArrayEquals(EPC2, adapter.epcs.get(1));
        assertArrayEquals(epc3, adapter.epcs.get(2));
        // While the inventory runs, any other call is refused with -202.
        assertEquals(-202, service.getBatteryBuzzerStatus(new IvrJackService.BatteryBuzzerStatus()));

        assertEquals(0, service.setReadEpcStatus((byte) 0));      // returns once the inventory thread has ended
        // A condition that is already true only idles the looper once, which delivers callbacks
        // that were already posted.
        await(() -> true, 100);
        int seen = adapter.epcs.size();
        Thread.sleep(600);
        await(() -> true, 100);
        // No result arrived in the 600 ms after stopping.
        assertEquals(seen, adapter.epcs.size());
        // Once stopped, other calls work again.
        assertEquals(0, service.getBatteryBuzzerStatus(new IvrJackService.BatteryBuzzerStatus()));
    }

    @Test
    public void theDataWrittenToATagIsReadBack() throws Exception {
        plugAndConnect();
        byte[] data = new byte[32];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + 1);
        // 32 bytes written with these arguments are read back whole with the same arguments.
        assertEquals(0, service.writeTag((byte) 2, (byte) 2, (byte) 0, data));
        IvrJackService.TagBlock block = new IvrJackService.TagBlock();
        assertEquals(0, service.readTag((byte) 2, (byte) 2, (byte) 0, block));
        assertArrayEquals(data, block.data);
    }

    @Test
    public void selectLockAndKillReachTheReader() throws Exception {
        // Only the second tag gets a kill password, so a kill with 0 is refused.
        jack.tags.get(1).killPassword = 0x0BADCAFE;
        plugAndConnect();
        assertEquals(0, service.selectTag(0, EPC2));
        assertEquals(0, service.lockTag(0, (byte) 0, (byte) 0));
        assertEquals(-204, service.killTag(0));
        assertEquals(0, service.killTag(0x0BADCAFE));
        // Command 1 comes from detection, followed by one command for each of the later calls, the
        // failed kill included.
        assertEquals(Arrays.asList((byte) 1, (byte) 0x15, (byte) 0x09, (byte) 0x13, (byte) 0x13), jack.commands());
        // The kill removed EPC2's tag from the jack, leaving only EPC1.
        assertEquals(1, jack.tags.size());
        assertArrayEquals(EPC1, jack.tags.get(0).epc);
    }

    @Test
    public void epcAndTidComeInTheirOwnFields() throws Exception {
        plugAndConnect();
        IvrJackService.TagEpcAndTid data = new IvrJackService.TagEpcAndTid();
        // Index 0 gives the first tag's EPC and TID.
        assertEquals(0, service.readEpcAndTid(0, data));
        assertArrayEquals(EPC1, data.epc);
        assertArrayEquals(TID1, data.tid);
    }

    @Test
    public void aSerialWrittenByTheReaderShowsAtTheNextPlug() throws Exception {
        // The serial is written directly by a reader opened before any plug.
        Ru01Reader reader = new Ru01Reader(context);
        reader.open();
        reader.writeValue(0x00C0FFEE);
        reader.close();
        plugAndConnect();
        // The serial is shown as eight hex digits, leading zeros kept.
        assertTrue(adapter.events.contains("connect 00C0FFEE"));
    }

    @Test
    public void errorsComeBackAsCodes() throws Exception {
        IvrJackService.BatteryBuzzerStatus status = new IvrJackService.BatteryBuzzerStatus();
        // Before a plug the service is not connected, so calls return -201.
        assertEquals(-201, service.getBatteryBuzzerStatus(status));
        // A null result holder gives -101 even while not connected.
        assertEquals(-101, service.getBatteryBuzzerStatus(null));
        assertEquals(-101, service.readTag((byte) 0, (byte) 1, (byte) 0, null));
        assertEquals(-101, service.readEpcAndTid(0, null));
        // None of the failed calls sent command 2 to the jack.
        assertFalse(jack.commands().contains((byte) 2));

        plugAndConnect();
        assertEquals(0, service.lockTag(0, (byte) 0, (byte) 0));
        // After the lock call, writing the tag is refused with -204.
        assertEquals(-204, service.writeTag((byte) 0, (byte) 1, (byte) 0, new byte[16]));
        // Selecting an EPC that no tag has gives -204.
        assertEquals(-204, service.selectTag(0, new byte[8]));
    }
}
