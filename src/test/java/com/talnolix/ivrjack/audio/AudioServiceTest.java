package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
