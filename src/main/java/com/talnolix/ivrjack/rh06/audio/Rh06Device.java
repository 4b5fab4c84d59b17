/*
 * Drives an RH06 reader over the audio jack through the BaseAudioDevice write and read calls,
 * using the reply decoder set up in the constructor. detect() calls readDeviceId(). That method
 * locks the device, sends a device id frame, waits for one reply through transceive() and unpacks
 * four data bytes into an int. transceive() decodes the raw reply with Rh06Reply and turns each
 * bad outcome into a DeviceException with its own error code.
 */
package com.talnolix.ivrjack.rh06.audio;

import com.talnolix.ivrjack.algorithm.SlowBitDecoder;
import com.talnolix.ivrjack.algorithm.WideDecoder;
import com.talnolix.ivrjack.audio.BaseAudioDevice;
import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.audio.Encoder3v6;
import com.talnolix.ivrjack.audio.ErrorCodes;
import com.talnolix.ivrjack.audio.AudioDecoder;
import com.talnolix.ivrjack.rh06.protocol.Rh06Frame;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;

/**
 * Talks to the RH06 reader over the audio jack: requests are encoded with Encoder3v6 and replies
 * decoded by an AudioDecoder holding the reply protocol and two demodulators.
 */
public class Rh06Device extends BaseAudioDevice {
    public Rh06Device() {
        // converter is cast to AudioDecoder in the next lines, so it must be the decoder handed to
        // super here.
        super(new Encoder3v6(), new AudioDecoder());
        ((AudioDecoder) converter).setProtocol(new Rh06Reply());
        ((AudioDecoder) converter).addDemodulator(new SlowBitDecoder());
        ((AudioDecoder) converter).addDemodulator(new WideDecoder());
    }

    // Retries reading the device id; error -201 is passed on at once.
    @Override
    public void detect() throws DeviceException {
        // At most three attempts are made. The first two failures are logged and counted. The
        // third call sits inside the catch block, so its exception leaves detect() instead of
        // looping.
        int i = 0;
        while (true) {
            try {
                readDeviceId();
                return;
            } catch (DeviceException e) {
                if (e.getCode() == ErrorCodes.ERR_CLOSED) {
                    throw e;
                }
                LOG.e(e.getMessage());
                i++;
                if (i >= 2) {
                    readDeviceId();
                    return;
                }
            }
        }
    }

    public int readDeviceId() throws DeviceException {
        // unlock() in the finally block releases the lock on every path, including a thrown
        // DeviceException.
        checkAndLock();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_DEVICE_ID);
            write(frame.toBytes());
            Rh06Reply reply = transceive(2000, frame.command);
            if (reply.length != 4) {
                throw new DeviceException(ErrorCodes.ERR_LENGTH, "invalid len: " + reply.length);
            }
            int id = 0;
            for (int i = 0; i < 4; i++) {
                // The bytes are read big-endian: data {0x12, 0x34, 0x56, 0x78} gives 0x12345678.
                // The & 255 keeps a negative byte from sign-extending over the higher bytes.
                id |= (reply.data[i] & 255) << (24 - (i * 8));
            }
            System.out.println(String.format("device id: %08X", id));
            return id;
        } finally {
            unlock();
        }
    }

    private Rh06Reply transceive(int timeout, byte command) throws DeviceException {
        byte[] buf = read(timeout);
        Rh06Reply reply = new Rh06Reply();
        int ret = reply.decode(buf);
        if (ret != 0) {
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "communicate failed: " + ret);
        } else if (reply.command == Rh06Frame.CMD_STATUS && command != Rh06Frame.CMD_STATUS) {
            throw new DeviceException(ErrorCodes.ERR_UNSUPPORTED, "device battery low");
        } else if (reply.command != command) {
            throw new DeviceException(ErrorCodes.ERR_LENGTH, String.format("error cmd: %02X, expected cmd: %02X", reply.command, command));
        } else if (reply.isNoAsk()) {
            throw new DeviceException(ErrorCodes.ERR_STATE, "device noask");
        } else {
            return reply;
        }
    }
}
