/*
 * Drives a tag reader over the audio link: most public methods build an Rh06Frame command, write
 * its bytes as audio, then read and check one Rh06Reply between startTransaction and
 * endTransaction. setInventory(1) starts a background thread that keeps reading inventory replies
 * and passes each EPC to the listener. The volatile reading flag, shared with that thread, makes
 * the overridden startTransaction refuse other commands until inventory is stopped. Stopping
 * clears the flag, joins the thread, empties the reader's queue and then sends the stop command.
 */
package com.talnolix.ivrjack.ru01.audio;

import android.content.Context;

import com.talnolix.ivrjack.algorithm.NarrowDecoder;
import com.talnolix.ivrjack.algorithm.PowerGateDecoder;
import com.talnolix.ivrjack.audio.AudioService;
import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.audio.ErrorCodes;
import com.talnolix.ivrjack.rh06.protocol.Rh06Frame;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;

import java.util.ArrayList;
import java.util.List;

public class Ru01Reader extends AudioService {
    /**
     * Called on the polling thread, once per EPC in each fully parsed inventory reply, in the
     * order the reply lists them.
     */
    public interface InventoryListener {
        void onInventory(byte[] epc);
    }

    /**
     * Only one listener is held, and each call to addSessionListener replaces it; the polling
     * thread reads it without locking.
     */
    private InventoryListener listener;

    private Thread readThread;
    /**
     * True from an acknowledged inventory start until a stop or close; written by caller threads
     * and read on each pass of the polling loop, hence volatile.
     */
    private volatile boolean reading;

    public Ru01Reader(Context context) {
        this(context, 0);
    }

    /**
     * Every reply is decoded as Rh06Reply through both demodulators, which must be in place before
     * any command is sent.
     */
    public Ru01Reader(Context context, int mode) {
        super(context, mode, "", "");

        converter.setProtocol(new Rh06Reply());
        converter.addDemodulator(new NarrowDecoder());
        converter.addDemodulator(new PowerGateDecoder(true));
    }

    @Override
    public synchronized void close() {
        // Clearing the flag lets the polling loop end after its current read; close does not wait
        // for the thread.
        reading = false;
        super.close();
    }

    public void addSessionListener(InventoryListener listener) {
        this.listener = listener;
    }

    /**
     * The reply must be exactly four bytes, read big-endian, so bytes 01 02 03 04 give 0x01020304.
     * markTestDone runs only on success, while stopTest and endTransaction run in either case.
     */
    public int readSerialNumber() throws DeviceException {
        startTransaction();
        startTest(Rh06Frame.CMD_DEVICE_ID);
        try {
            Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_DEVICE_ID);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);

            if (replyFrame.length != 0x04)
                throw new DeviceException(ErrorCodes.ERR_LENGTH, "invalid len: " + replyFrame.length);

            int i;
            int value = 0;

            for (i = 0; i < 4; i++)
                value |= (replyFrame.data[i] & 0xFF) << (24 - i * 8);

            markTestDone();
            return value;
        } finally {
            stopTest();
            endTransaction();
        }
    }

    /**
     * The value is split big-endian into four payload bytes, so 0x0A0B0C0D is sent as 0A 0B 0C 0D;
     * only the reply's command byte is checked, not its length.
     */
    public void writeValue(int value) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_WRITE_DEVICE_ID);
            byte[] data = new byte[4];
            int i;

            for (i = 0; i < 4; i++)
                data[i] = (byte) (value >> (24 - i * 8));

            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            transceive(AudioService.timeoutMs, commandFrame.command);
        } finally {
            endTransaction();
        }
    }

    /**
     * The reply must be three bytes. The first two are read as reply[0]*100 + reply[1], have 360
     * taken off, are doubled and are clamped to 0..100. For example, 3 and 85 give (385-360)*2 =
     * 50, while 4 and 20 give 120, which is clamped to 100. The second element is the third reply
     * byte, unchanged.
     */
    public byte[] readPower() throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_STATUS);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x03);
            byte[] data = new byte[2];
            data[0] = (byte) Math.max(Math.min((((replyFrame.data[0] & 0xFF) * 100) + (replyFrame.data[1] & 0xFF) - 360) * 2, 100), 0);
            data[1] = replyFrame.data[2];
            return data;
        } finally {
            endTransaction();
        }
    }

    /**
     * This uses the same status command as readPower but with a one-byte payload; the three-byte
     * reply is only length-checked and then dropped.
     */
    public void writePower(byte power) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_STATUS);
            byte[] data = new byte[1];
            data[0] = power;
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x03);
        } finally {
            endTransaction();
        }
    }

    public void setInventory(byte status/* 1: start reading, else: stop */) throws DeviceException {
        // This calls the parent version directly, so the busy check in this class's override does
        // not block a stop request while reading is true.
        super.startTransaction();
        try {
            if (status == 1) {
                // A second start while polling is refused rather than starting another thread.
                if (reading)
                    throw new DeviceException(ErrorCodes.ERR_BUSY, "device is busy reading epc.");
                Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_INVENTORY);
                byte[] data = new byte[1];
                data[0] = status;
                commandFrame.setData(data);
                writeAudio(commandFrame.toBytes());
                Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
                // The flag is set and the thread started only after the start command gets an
                // empty acknowledgement, so a failed start leaves the reader idle.
                checkLength(replyFrame.length, 0x00);
                reading = true;
                readThread = new Thread() {
                    @Override
                    public void run() {
                        LOG.debug("");
                        // The flag is re-read on each pass, and a failed poll is only logged, so
                        // the loop keeps going until the flag is cleared.
                        while (reading)
                            pollInventory();
                        LOG.debug("");
                    }
                };
                readThread.start();
            } else {
                reading = false;
                try {
                    // If the join is interrupted, the wait is dropped and the stop goes on anyway.
                    if (readThread != null)
                        readThread.join();     // its last read must not take the stop's reply
                } catch (InterruptedException e) {
                }
                // Leftover inventory replies carry the same command byte as the stop's
                // acknowledgement, so transceive alone would not reject them; emptying the queue
                // first keeps them out.
                reader.clearQueue();
                // Up to five attempts are made and the first success breaks out. Earlier failures
                // are only logged, and the fifth one is rethrown.
                for (int i = 0; i < 5; i++) {
                    try {
                        Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_INVENTORY);
                        byte[] data = new byte[1];
                        data[0] = status;
                        commandFrame.setData(data);
                        writeAudio(commandFrame.toBytes());
                        Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
                        checkLength(replyFrame.length, 0x00);
                        break;
                    } catch (DeviceException e) {
                        LOG.e("set read epc status error: " + e.getMessage());
                        if (i == 4)
                            throw e;
                    }
                }
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * The payload is memory, address and length followed by all pwd bytes. The reply must be
     * exactly two bytes and pass checkStatus.
     */
    public void writeBlock(byte memory, byte address, byte length, byte[] pwd) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x05);
            byte[] data = new byte[pwd.length + 3];
            data[0] = memory;
            data[1] = address;
            data[2] = length;
            System.arraycopy(pwd, 0, data, 3, pwd.length);
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);
            /* no data */
        } finally {
            endTransaction();
        }
    }

    /**
     * The reply needs at least two status bytes, and everything after them is returned, so a
     * ten-byte reply yields its bytes 2 to 9 as eight data bytes.
     */
    public byte[] readBlock(byte address, byte len, byte mem) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame(Rh06Frame.CMD_READ_BLOCK);
            byte[] data = new byte[3];
            data[0] = address;
            data[1] = len;
            data[2] = mem;
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkMinLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);
            byte[] ret = new byte[replyFrame.length - 2];
            System.arraycopy(replyFrame.data, 2, ret, 0, replyFrame.length - 2);
            return ret;
        } finally {
            endTransaction();
        }
    }

    public void lock(int protocol, byte antenna, byte rfid) throws DeviceException {
        startTransaction();
        try {
            // The command goes out with an empty payload, and the reply must be exactly two status
            // bytes.
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x09);
            byte[] data = new byte[0];
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);
        } finally {
            endTransaction();
        }
    }

    /**
     * The password is sent big-endian as four bytes, the same way writeValue splits its value.
     */
    public void kill(int password) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x13);
            byte[] data = new byte[4];
            for (int i = 0; i < 4; i++)
                data[i] = (byte) (password >> (24 - i * 8));
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);
        } finally {
            endTransaction();
        }
    }

    /**
     * The address is written big-endian ahead of the data, so address 0x100 with three data bytes
     * gives the payload 00 00 01 00 followed by those three bytes.
     */
    public void writeAddressed(int address, byte[] data) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x15);
            byte[] send = new byte[data.length + 4];
            send[0] = (byte) (address >> 24 & 0xFF);
            send[1] = (byte) (address >> 16 & 0xFF);
            send[2] = (byte) (address >> 8 & 0xFF);
            send[3] = (byte) (address & 0xFF);
            System.arraycopy(data, 0, send, 4, data.length);
            commandFrame.setData(send);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);
        } finally {
            endTransaction();
        }
    }

    /**
     * The reply holds two status bytes, then eight EPC bytes, then the TID. A 22-byte reply
     * therefore gives an 8-byte EPC from bytes 2 to 9 and a 12-byte TID from bytes 10 to 21.
     */
    public byte[][] readTagData(int address) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x17);
            byte[] send = new byte[0];
            commandFrame.setData(send);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkMinLength(replyFrame.length, 10);
            checkStatus(replyFrame.data);
            byte[] epc = new byte[8];
            byte[] tid = new byte[replyFrame.length - 10];
            System.arraycopy(replyFrame.data, 2, epc, 0, 8);
            System.arraycopy(replyFrame.data, 10, tid, 0, replyFrame.length - 10);
            return new byte[][]{epc, tid};
        } finally {
            endTransaction();
        }
    }

    /**
     * Sends the one-byte flag and expects a two-byte reply that passes checkStatus.
     */
    public void writeFlag(byte flag) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame commandFrame = new Rh06Frame((byte) 0x19);
            byte[] data = new byte[1];
            data[0] = flag;
            commandFrame.setData(data);
            writeAudio(commandFrame.toBytes());
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, commandFrame.command);
            checkLength(replyFrame.length, 0x02);
            checkStatus(replyFrame.data);

        } finally {
            endTransaction();
        }
    }

    @Override
    protected synchronized void startTransaction() throws DeviceException {
        if (reading)
            throw new DeviceException(ErrorCodes.ERR_BUSY, "device is busy reading epc");
        super.startTransaction();
    }

    /**
     * Reads one inventory reply from the polling thread and never throws: decode or length errors
     * are logged and that reply is dropped.
     */
    private void pollInventory() {
        reader.setCapturing(true);
        try {
            Rh06Reply replyFrame = transceive(AudioService.timeoutMs, Rh06Frame.CMD_INVENTORY);
            checkMinLength(replyFrame.length, 1);
            List<byte[]> epcs = new ArrayList<>();
            // data[0] is the entry count. Each entry is a length byte, that many EPC bytes and one
            // more byte that is skipped. For example, data 02 03 a b c x 02 d e y gives the EPC
            // abc, moves pos from 1 to 6, then gives the EPC de.
            int total = replyFrame.data[0] & 0xFF;
            int index, pos = 1, length;
            for (index = 0; index < total; index++) {
                // Each entry is checked against the reply length before it is copied, so a count
                // larger than the entries present throws instead of reading past the data.
                checkMinLength(replyFrame.length, pos + 1);
                length = replyFrame.data[pos] & 0xFF;
                checkMinLength(replyFrame.length, pos + length + 2);
                byte[] epc = new byte[length];
                System.arraycopy(replyFrame.data, pos + 1, epc, 0, length);
                epcs.add(epc);
                pos += length + 2;
            }
            // The listener hears EPCs only after the whole reply parses, so one bad entry drops
            // every EPC in that reply.
            if (listener != null) {
                for (int i = 0; i < epcs.size(); i++)
                    listener.onInventory(epcs.get(i));
            }
        } catch (DeviceException e) {
            LOG.e("read epc error: " + e.getMessage());
        }
    }

    /**
     * Reads one frame within the timeout and decodes it. A non-zero decode result gives
     * ERR_COMMUNICATE, a no-ask reply gives ERR_STATE, and a command byte other than the expected
     * one gives ERR_LENGTH.
     */
    private Rh06Reply transceive(int timeout, byte command) throws DeviceException {
        byte[] frame = readAudio(timeout);
        Rh06Reply replyFrame = new Rh06Reply();
        int e = replyFrame.decode(frame);
        if (e != 0)
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "read failed: " + e);
        if (replyFrame.isNoAsk())
            throw new DeviceException(ErrorCodes.ERR_STATE, "reply noask");
        if (replyFrame.command != command)
            throw new DeviceException(ErrorCodes.ERR_LENGTH, "wrong cmd: " + replyFrame.command + " expect: " + command);
        return replyFrame;
    }
}
