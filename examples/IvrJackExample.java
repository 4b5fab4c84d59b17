/*
 * Drives an IvrJackService through one session against a Ru01Jack holding two tags. The session
 * runs plug-in, battery and tag reads, a block write and read-back, a timed inventory, then unplug
 * and close. The adapter callbacks run on the main looper, so each wait calls loop() to drain it
 * and polls the fields those callbacks set. Every wait is capped by an iteration count, so a
 * reader that never answers ends the wait instead of hanging the run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.ru01.IvrJackAdapter;
import com.talnolix.ivrjack.ru01.IvrJackService;
import com.talnolix.ivrjack.ru01.IvrJackStatus;
import com.talnolix.ivrjack.stubs.Ru01Jack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's use of IvrJackService, run under Robolectric against the stand-in RU01
 * reader (stubs/). It prints what happens; it checks nothing. Run it with
 * mvn -B -q test -Dtest=IvrJackExample
 */
@RunWith(RobolectricTestRunner.class)
public class IvrJackExample {
    /**
     * Written by the adapter on the main looper and read by the waiting loops on the test thread;
     * serial stays null until onConnect runs.
     */
    private String serial;
    private boolean disconnected;
    private int tagsSeen;

    @Test
    public void run() throws Exception {
        Ru01Jack jack = new Ru01Jack();
        jack.tags.add(new Ru01Jack.Tag(ByteFormatter.fromHex("E200341201561234"), ByteFormatter.fromHex("E2801105200031A7")));
        jack.tags.add(new Ru01Jack.Tag(ByteFormatter.fromHex("E200341201565678"), ByteFormatter.fromHex("E2801105200031A8")));
        jack.plug();

        Context context = RuntimeEnvironment.getApplication();
        IvrJackService service = new IvrJackService(context, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus status) {
                System.out.println("status: " + status);
            }

            public void onConnect(String serialNumber) {
                System.out.println("connected, serial " + serialNumber);
                serial = serialNumber;
            }

            public void onDisconnect() {
                System.out.println("disconnected");
                disconnected = true;
            }

            public void onInventory(byte[] epc) {
                System.out.println("inventory: EPC " + ByteFormatter.toHex(epc));
                tagsSeen++;
            }
        });
        service.open();

        System.out.println("plugging the reader in");
        // Intent state 1 marks plug-in; the loop then allows up to 500 passes of loop(20), about
        // ten seconds or more, for onConnect to set serial.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        for (int i = 0; i < 500 && serial == null; i++) loop(20);

        IvrJackService.BatteryBuzzerStatus status = new IvrJackService.BatteryBuzzerStatus();
        int ret = service.getBatteryBuzzerStatus(status);
        System.out.println("battery and buzzer: " + ret + ", battery " + status.battery + "%, buzzer " + status.buzzer);

        IvrJackService.TagEpcAndTid tag = new IvrJackService.TagEpcAndTid();
        ret = service.readEpcAndTid(0, tag);
        System.out.println("EPC and TID: " + ret + ", EPC " + ByteFormatter.toHex(tag.epc) + ", TID " + ByteFormatter.toHex(tag.tid));

        // Sixteen ASCII characters give 16 bytes, written to block 1 and then read back into block
        // with the same three arguments.
        byte[] data = "ivrjack example!".getBytes("US-ASCII");
        ret = service.writeTag((byte) 1, (byte) 1, (byte) 0, data);
        System.out.println("write tag block 1: " + ret + ", " + ByteFormatter.toHex(data));
        IvrJackService.TagBlock block = new IvrJackService.TagBlock();
        ret = service.readTag((byte) 1, (byte) 1, (byte) 0, block);
        System.out.println("read tag block 1: " + ret + ", " + ByteFormatter.toHex(block.data) + " \"" + new String(block.data, "US-ASCII") + "\"");

        System.out.println("inventory on: " + service.setReadEpcStatus((byte) 1));
        for (int i = 0; i < 250 && tagsSeen == 0; i++) loop(20);      // the first tags, then two seconds
        loop(2000);
        System.out.println("inventory off: " + service.setReadEpcStatus((byte) 0));
        // The short loop after switching inventory off lets callbacks already posted to the main
        // looper run before the unplug.
        loop(100);

        System.out.println("unplugging the reader");
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // State 0 marks unplug; the wait ends when onDisconnect sets disconnected or after 250
        // passes, and close() runs either way.
        for (int i = 0; i < 250 && !disconnected; i++) loop(20);
        service.close();
        System.out.println("closed");
    }

    /** Lets the main looper, where the adapter is called, run for a while. */
    private static void loop(long ms) throws InterruptedException {
        // The do-while idles the looper at least once even when ms is 0; each pass idles, then
        // sleeps 10 ms, so loop(20) makes about two passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
