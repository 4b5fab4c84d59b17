/*
 * Checks both device bases against a plugged Rh06Jack. Each refuses an operation before open with
 * -201 and a second concurrent one with -202. Each carries one write and read of the device-id
 * command through to the expected reply. Each makes close wait in another thread until the running
 * operation ends. They differ while closing: AbstractAudioDevice.lock gives -201 and
 * AudioDevice.beginRun gives -206.
 */
package com.talnolix.ivrjack.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolix.ivrjack.algorithm.WideDecoder;
import com.talnolix.ivrjack.rh06.protocol.Rh06Frame;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;
import com.talnolix.ivrjack.stubs.JackDevice;
import com.talnolix.ivrjack.stubs.Rh06Jack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two state-machine bases a caller extends, each through a minimal RH06 subclass. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBaseTest {
    /**
     * The reply expected to the device-id command: a JackDevice frame with command 1 carrying four
     * id bytes.
     */
    static final byte[] DEVICE_ID_REPLY = JackDevice.frame((byte) 1, new byte[] {0x52, 0x48, 0x06, 0x01});

    /**
     * Lets code() take lambdas and method references that throw checked exceptions.
     */
    public interface Call {
        void run() throws Exception;
    }

    /** The code of the DeviceException the call throws. */
    public static int code(Call call) throws Exception {
        // Returns the code of the DeviceException the call throws; any other exception propagates,
        // and a call that throws nothing fails the test.
        try {
            call.run();
        } catch (DeviceException e) {
            return e.getCode();
        }
        fail("no DeviceException");
        // Never reached after fail(), but the method still needs a return value to compile.
        return 0;
    }

    @Before
    public void setUp() {
        // Plugged before each test, so the device's writes reach the Rh06Jack and its replies come
        // back.
        new Rh06Jack().plug();
    }

    @Test
    public void abstractAudioDeviceRunsOneOperationAndClosesAfterIt() throws Exception {
        AbstractAudioDevice device = new AbstractAudioDevice() {
            {
                // The instance initialiser sets up the inherited decoder as an RH06 subclass
                // would: RH06 reply parsing plus a WideDecoder demodulator.
                decoder.setProtocol(new Rh06Reply());
                decoder.addDemodulator(new WideDecoder());
            }

            @Override
            public void detect() {
            }
        };
        // lock before open is refused with -201.
        assertEquals(-201, code(device::lock));
        device.open();
        device.lock();
        // A second lock while the first is held gives -202.
        assertEquals(-202, code(device::lock));
        device.write(new Rh06Frame(Rh06Frame.CMD_DEVICE_ID).toBytes());
        assertArrayEquals(DEVICE_ID_REPLY, device.read(2000));

        // close runs on its own thread because it blocks while the lock is held.
        Thread closing = new Thread(device::close);
        closing.start();
        Thread.sleep(100);
        assertTrue(closing.isAlive());                  // waits for the operation to end
        assertEquals(-201, code(device::lock));         // closing
        // Releasing the lock lets the waiting close finish.
        device.unlock();
        closing.join(2000);
        assertFalse(closing.isAlive());
        // Once closed, the device refuses a lock with -201, as before open.
        assertEquals(-201, code(device::lock));
    }

    @Test
    public void audioDeviceRunsOneOperationAndClosesAfterIt() throws Exception {
        AudioDevice device = new AudioDevice() {
            {
                decoder.setProtocol(new Rh06Reply());
                decoder.addDemodulator(new WideDecoder());
            }

            @Override
            public void release() {
            }
        };
        // beginRun before open is refused with -201.
        assertEquals(-201, code(device::beginRun));
        device.open();
        device.beginRun();
        assertEquals(-202, code(device::beginRun));
        device.writeBytes(new Rh06Frame(Rh06Frame.CMD_DEVICE_ID).toBytes());
        assertArrayEquals(DEVICE_ID_REPLY, device.readBytes(2000));

        Thread closing = new Thread(device::close);
        closing.start();
        Thread.sleep(100);
        assertTrue(closing.isAlive());
        // While close waits for the run to end, AudioDevice answers -206, not the -201 the other
        // base gives.
        assertEquals(-206, code(device::beginRun));
        // Ending the run releases the waiting close.
        device.endRun();
        closing.join(2000);
        assertFalse(closing.isAlive());
        assertEquals(-201, code(device::beginRun));
    }
}
