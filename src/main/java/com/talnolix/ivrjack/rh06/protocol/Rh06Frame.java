/*
 * Builds a request frame for the RH06 reader. The constructor sets the command, setData() adds a
 * payload and recomputes the length and both checksums, and toBytes() lays the frame out for
 * sending.
 */
package com.talnolix.ivrjack.rh06.protocol;

import com.talnolix.ivrjack.algorithm.ByteFormatter;

public class Rh06Frame {
    public static final byte CMD_DEVICE_ID = 1;
    public static final byte CMD_INVENTORY = 3;
    public static final byte CMD_LOAD_KEY = 5;
    public static final byte CMD_READ_BLOCK = 7;
    public static final byte CMD_READ_BLOCKS = 8;
    public static final byte CMD_READ_CARD_NO = 6;
    public static final byte CMD_READ_VERSION = 23;
    public static final byte CMD_STATUS = 2;
    public static final byte CMD_WRITE_BLOCK = 9;
    public static final byte CMD_WRITE_BLOCKS = 10;
    public static final byte CMD_WRITE_DEVICE_ID = 17;
    public byte checksum;
    public byte command;
    public byte[] data;
    public byte dataChecksum;
    public byte length;

    public Rh06Frame(byte cmd) {
        this.command = cmd;
        this.checksum = this.command;
    }

    /**
     * length counts the data plus one, and checksum is command + length wrapped to a byte: command
     * 3 with data {4} gives length 2 and checksum 5.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.length = (byte) (data.length + 1);
        this.checksum = (byte) (this.command + this.length);
        this.dataChecksum = ByteFormatter.checksum(data, 0, data.length);
    }

    public byte[] toBytes() {
        // A frame without data is 3 bytes. With data it is command, length, checksum, the data,
        // then dataChecksum, which is data.length + 4 bytes, e.g. {3, 2, 5, 4, dataChecksum}.
        if (this.length == (byte) 0) {
            return new byte[]{this.command, this.length, this.checksum};
        }
        byte[] buf = new byte[(this.length + 3)];
        buf[0] = this.command;
        buf[1] = this.length;
        buf[2] = this.checksum;
        System.arraycopy(this.data, 0, buf, 3, this.data.length);
        buf[buf.length - 1] = this.dataChecksum;
        return buf;
    }
}
