/*
 * Exposes the RH06 card reader commands through AudioService. Each public method opens a
 * transaction, builds an Rh06Frame, sends it with writeAudio, reads and validates the reply
 * through transceive(), and closes the transaction in a finally block. The reply checks shared by
 * every command live in transceive(). The per-command methods then check the reply length and hand
 * two-byte status replies to checkStatus. Several commands wait a second time when the first reply
 * carries no data. Argument checks run before startTransaction, so a rejected call never opens a
 * transaction.
 */
package com.talnolix.ivrjack.rh06.audio;

import android.content.Context;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.algorithm.PeriodDecoder;
import com.talnolix.ivrjack.algorithm.SlowBitDecoder;
import com.talnolix.ivrjack.algorithm.WideDecoder;
import com.talnolix.ivrjack.audio.AudioService;
import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.audio.ErrorCodes;
import com.talnolix.ivrjack.rh06.protocol.Rh06Frame;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;

public class Rh06Reader extends AudioService {
    /**
     * Uses mode 0.
     */
    public Rh06Reader(Context context) {
        this(context, 0);
    }

    public Rh06Reader(Context context, int mode) {
        // The "rh04" and "3v6" names are passed to the service as the title and note.
        super(context, mode, "rh04", "3v6");
        // Unlike Rh06Device, this decoder also gets a third demodulator, PeriodDecoder.
        converter.setProtocol(new Rh06Reply());
        converter.addDemodulator(new SlowBitDecoder());
        converter.addDemodulator(new WideDecoder());
        converter.addDemodulator(new PeriodDecoder());
    }

    /**
     * Returns the device id as a big-endian int: reply data {0x12, 0x34, 0x56, 0x78} gives
     * 0x12345678. A reply whose length is not 4 throws ERR_LENGTH.
     */
    public int readDeviceId() throws DeviceException {
        startTransaction();
        // Only the device id read is kept as a test session (command 1); the other commands are
        // not.
        startTest(Rh06Frame.CMD_DEVICE_ID);
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_DEVICE_ID);
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            if (reply.length != 4) {
                throw new DeviceException(ErrorCodes.ERR_LENGTH, "invalid len: " + reply.length);
            }
            int id = 0;
            for (int i = 0; i < 4; i++) {
                id |= (reply.data[i] & 255) << (24 - (i * 8));
            }
            // markTestDone() runs only on success; stopTest() and endTransaction() run on every path.
            markTestDone();
            return id;
        } finally {
            stopTest();
            endTransaction();
        }
    }

    public void setDeviceId(int id) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_WRITE_DEVICE_ID);
            byte[] data = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Splits the id big-endian, the reverse of readDeviceId: 0x12345678 becomes {0x12,
                // 0x34, 0x56, 0x78}, so the frame length byte is 5.
                data[i] = (byte) (id >> (24 - (i * 8)));
            }
            frame.setData(data);
            writeAudio(frame.toBytes());
            // Only the checks inside transceive() apply here; the reply data itself is not
            // examined.
            transceive(timeoutMs, frame.command);
        } finally {
            endTransaction();
        }
    }

    /**
     * retSak, when not null, needs at least one element. It receives the first reply byte only for
     * replies whose length is not 4.
     */
    public byte[] inventory(byte[] retSak) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_INVENTORY);
            frame.setData(new byte[]{4});
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            // After an empty first reply, a second read with timeout 6000 waits for the card data.
            if (reply.length == 0) {
                reply = transceive(6000, frame.command);
            }
            // A reply of all zero bytes means no card. An empty data array also counts, so two
            // empty replies in a row return null.
            boolean noCard = true;
            for (byte b : reply.data) {
                if (b != (byte) 0) {
                    noCard = false;
                    break;
                }
            }
            if (noCard) {
                return null;
            }
            System.out.println("tag id: " + ByteFormatter.toHex(reply.data, " "));
            // A 4-byte reply is taken as the uid alone. Longer replies start with a SAK byte:
            // length 8 gives retSak[0] = data[0] and a 7-byte uid from data[1..7].
            if (reply.length == 4) {
                return reply.data;
            }
            if (retSak != null) {
                retSak[0] = reply.data[0];
            }
            // A 1-byte nonzero reply yields an empty uid.
            byte[] uid = new byte[(reply.length - 1)];
            System.arraycopy(reply.data, 1, uid, 0, uid.length);
            return uid;
        } finally {
            endTransaction();
        }
    }

    public byte[] readCardNo() throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_READ_CARD_NO);
            frame.setData(new byte[]{4});
            writeAudio(frame.toBytes());
            // Waits with timeout 6000 rather than timeoutMs.
            Rh06Reply reply = transceive(6000, frame.command);
            // Returns null only when the hex text of the data is exactly eight zero digits.
            if (ByteFormatter.toHex(reply.data).equals("00000000")) {
                return null;
            }
            // A 2-byte reply goes to checkStatus. If that returns, the same two bytes are returned
            // as the card number.
            if (reply.length == 2) {
                checkStatus(reply.data);
            }
            return reply.data;
        } finally {
            endTransaction();
        }
    }

    public void loadKey(int keyMode, int keyIndex, byte[] key) throws DeviceException {
        // keyIndex must be 0 or 1 and key exactly 6 bytes. A null key throws a
        // NullPointerException at key.length.
        if (keyIndex < 0 || keyIndex > 1) {
            throw new DeviceException(ErrorCodes.ERR_UNKNOWN, "invalid mode: " + keyIndex);
        } else if (key.length != 6) {
            throw new DeviceException(ErrorCodes.ERR_UNKNOWN, "invalid key length: " + key.length);
        } else {
            startTransaction();
            try {
                Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_LOAD_KEY);
                byte[] data = new byte[7];
                // keyIndex goes in bit 7 with keyMode ORed in below it: keyIndex 1 and keyMode
                // 0x60 give 0xE0.
                data[0] = (byte) ((keyIndex << 7) | keyMode);
                System.arraycopy(key, 0, data, 1, 6);
                frame.setData(data);
                writeAudio(frame.toBytes());
                Rh06Reply reply = transceive(timeoutMs, frame.command);
                // The length check runs first, so checkStatus always sees exactly two bytes.
                checkReadLength(reply.data, 2);
                checkStatus(reply.data);
            } finally {
                endTransaction();
            }
        }
    }

    public byte[] readBlock(byte block) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_READ_BLOCK);
            // Only block % 4 is sent, so block 6 sends 2. Java's remainder keeps the sign, so a
            // negative block gives 0 to -3.
            frame.setData(new byte[]{(byte) (block % 4)});
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            // After an empty first reply, one more read is made with the same timeout.
            if (reply.length == 0) {
                reply = transceive(timeoutMs, frame.command);
            }
            // A 2-byte reply goes through checkStatus before the 16-byte length check.
            if (reply.length == 2) {
                checkStatus(reply.data);
            }
            checkReadLength(reply.data, 16);
            return reply.data;
        } finally {
            endTransaction();
        }
    }

    public void writeBlock(int block, byte[] data) throws DeviceException {
        if (data.length != 16) {
            throw new DeviceException(ErrorCodes.ERR_UNKNOWN, "invalid data length: " + data.length);
        }
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_WRITE_BLOCK);
            // The frame data is the block index byte followed by the 16 data bytes, 17 bytes in
            // all.
            byte[] buf = new byte[17];
            buf[0] = (byte) (block % 4);
            System.arraycopy(data, 0, buf, 1, 16);
            frame.setData(buf);
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            if (reply.length == 0) {
                // The second read after an empty reply waits only 1000.
                reply = transceive(1000, frame.command);
            }
            checkReadLength(reply.data, 2);
            checkStatus(reply.data);
        } finally {
            endTransaction();
        }
    }

    public byte[] readBlocks(byte startBlock, byte blockCount) throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_READ_BLOCKS);
            frame.setData(new byte[]{startBlock, blockCount});
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            if (reply.length == 0) {
                reply = transceive(timeoutMs, frame.command);
            }
            if (reply.length == 2) {
                checkStatus(reply.data);
            }
            // Here a block counts as 4 bytes, not the 16 of readBlock: start 4 with count 3
            // expects 12 bytes.
            checkReadLength(reply.data, blockCount * 4);
            return reply.data;
        } finally {
            endTransaction();
        }
    }

    public void writeBlocks(byte startBlock, byte blockCount, byte[] data) throws DeviceException {
        // data must hold exactly blockCount * 4 bytes. For example, count 2 needs 8 bytes, sent as
        // start, count and those 8 bytes, 10 in all.
        if (data.length != blockCount * 4) {
            throw new DeviceException(ErrorCodes.ERR_UNKNOWN, String.format("invalid data len: expect %d, but %d", blockCount * 4, data.length));
        }
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_WRITE_BLOCKS);
            byte[] buf = new byte[((blockCount * 4) + 2)];
            buf[0] = startBlock;
            buf[1] = blockCount;
            System.arraycopy(data, 0, buf, 2, blockCount * 4);
            frame.setData(buf);
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            if (reply.length == 0) {
                reply = transceive(1000, frame.command);
            }
            checkReadLength(reply.data, 2);
            checkStatus(reply.data);
        } finally {
            endTransaction();
        }
    }

    public String readVersion() throws DeviceException {
        startTransaction();
        try {
            Rh06Frame frame = new Rh06Frame(Rh06Frame.CMD_READ_VERSION);
            writeAudio(frame.toBytes());
            Rh06Reply reply = transceive(timeoutMs, frame.command);
            // The data bytes are decoded with the platform default charset.
            return new String(reply.data);
        } finally {
            endTransaction();
        }
    }

    /**
     * Checks run in this order: decode failure with the parse code, noask header, any status reply
     * as low battery, then a command mismatch. Only a matching data reply is returned.
     */
    private Rh06Reply transceive(int timeout, byte command) throws DeviceException {
        byte[] buf = readAudio(timeout);
        Rh06Reply reply = new Rh06Reply();
        int ret = reply.decode(buf);
        if (ret != 0) {
            throw new DeviceException(ErrorCodes.ERR_COMMUNICATE, "communicate failed: " + ret);
        } else if (reply.isNoAsk()) {
            throw new DeviceException(ErrorCodes.ERR_STATE, "reply noask");
        } else if (reply.command == Rh06Frame.CMD_STATUS) {
            throw new DeviceException(ErrorCodes.ERR_UNSUPPORTED, "battery low");
        } else if (reply.command != command) {
            throw new DeviceException(ErrorCodes.ERR_LENGTH, "wrong cmd: " + reply.command + " expect: " + command);
        } else {
            return reply;
        }
    }
}
