/*
 * Checks that the service reacts to headset broadcasts by running the device it was given: a plug
 * makes it detect the device, and an unplug makes it close it. Each test overrides a few methods
 * of a real RH06 or RU01 device so that every call adds one word to `seen`. The test then compares
 * that list with the order of calls it expects.
 */
package com.talnolix.ivrjack.audio;

import static com.talnolix.ivrjack.ru01.IvrJackServiceTest.await;
import static com.talnolix.ivrjack.ru01.IvrJackServiceTest.headset;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talnolix.ivrjack.rh06.audio.Rh06Device;
import com.talnolix.ivrjack.ru01.audio.Ru01Device;
import com.talnolix.ivrjack.stubs.Rh06Jack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the test thread can read the list while the device overrides append to it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Test
    public void aPlugOpensAndDetectsTheRh06DeviceAndUnplugClosesIt() throws Exception {
        new Rh06Jack().plug();
        AudioDeviceService service = new AudioDeviceService(context, new Rh06Device() {
            @Override
            public int readDeviceId() {
                int id = super.readDeviceId();
                // %08X prints the id as eight upper-case hex digits with leading zeros, so
                // 0x52480601 becomes "id 52480601".
                seen.add(String.format("id %08X", id));
                return id;
            }

            @Override
            public void close() {
                super.close();
                // Read after super.close(), so the entry shows whether close cleared the opened
                // flag.
                seen.add("closed " + opened);
            }
        });
        service.open();
        headset(context, 1);
        // The first entry is the id read during detection, so this waits up to 10 s for the plug
        // to be handled.
        await(() -> !seen.isEmpty(), 10000);
        headset(context, 0);
        // Two entries means the id read plus the close that follows the unplug.
        await(() -> seen.size() == 2, 5000);
        service.close();
        // No open override here, so only detection's single id read and the close appear.
        assertEquals(Arrays.asList("id 52480601", "closed false"), seen);
    }

    @Test
    public void theServiceOpensAndClosesTheRu01Device() throws Exception {
        AudioDeviceService service = new AudioDeviceService(context, new Ru01Device(new Encoder3v6(), new AudioDecoder()) {
            @Override
            public void open() {
                super.open();
                seen.add("opened " + opened);
            }

            @Override
            public void detect() {
                seen.add("detecting");
                try {
                    // Half a second keeps detect running long enough for the unplug below to
                    // arrive between "detecting" and "detected".
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                seen.add("detected");
            }

            @Override
            public void close() {
                super.close();
                seen.add("closed " + opened);
            }
        });
        service.open();
        headset(context, 1);
        // Waits for "opened true" and "detecting", so the unplug is sent while detect is still
        // asleep.
        await(() -> seen.size() == 2, 5000);
        headset(context, 0);                    // while it detects: closed after the detect
        await(() -> seen.size() == 4, 5000);
        service.close();
        // "closed false" comes after "detected", so close did not cut detect short.
        assertEquals(Arrays.asList("opened true", "detecting", "detected", "closed false"), seen);
    }
}
