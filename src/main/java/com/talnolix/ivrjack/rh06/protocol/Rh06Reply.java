/*
 * Parses a raw RH06 reply into header, length, command, data and checksum fields, serving as the
 * Protocol for the decoders and the transceive methods. A data frame is header 1, a length byte,
 * the command, that many data bytes, then a checksum. A header of -2 marks a noask reply.
 */
package com.talnolix.ivrjack.rh06.protocol;

import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.protocol.Protocol;

public class Rh06Reply implements Protocol {
    public byte command;
    public byte[] data;
    public byte header;
    public int length;
    public byte checksum;

    public static void main(String[] args) {
        new Rh06Reply();
    }

    // On failure, retries with the header forced to 1, then with a header byte prepended.
    @Override
    public int decode(byte[] buf) {
        // Fields are written only by a successful parse, so a failed attempt leaves earlier values
        // in place.
        int ret = parse(buf);
        if (ret != 0) {
            byte[] rxData1 = new byte[buf.length];
            System.arraycopy(buf, 0, rxData1, 0, buf.length);
            // First repair: the same bytes with the first byte replaced by the data header 1.
            rxData1[0] = (byte) 1;
            if (parse(rxData1) == 0) {
                return 0;
            }
        }
        if (ret != 0) {
            byte[] rxData2 = new byte[(buf.length + 1)];
            // Second repair: a header byte 1 is prepended, so the original first byte is read as
            // the length byte. If neither copy parses, the first attempt's code is returned.
            rxData2[0] = (byte) 1;
            System.arraycopy(buf, 0, rxData2, 1, buf.length);
            if (parse(rxData2) == 0) {
                return 0;
            }
        }
        return ret;
    }

    public boolean isDataFrame() {
        return this.header == (byte) 1;
    }

    public boolean isNoAsk() {
        return this.header == (byte) -2;
    }

    /**
     * Returns 0 on success, -1 for fewer than 3 bytes, -2 for a header other than 1 or -2, -3 when
     * the buffer ends before the checksum, and -4 on a checksum mismatch.
     */
    private int parse(byte[] data) {
        if (data.length < 3) {
            return -1;
        }
        if (data[0] == (byte) -2) {
            // A noask reply sets only header; command, length and data keep their earlier values.
            this.header = data[0];
            return 0;
        } else if (data[0] != (byte) 1) {
            return -2;
        } else {
            if (data[1] != (byte) 0) {
                // The checksum follows the data: length 4 puts it at index 7, so the buffer needs
                // at least 8 bytes. A length of 0 skips the checksum check.
                int index_checksum = (data[1] & 255) + 3;
                if (data.length < index_checksum + 1) {
                    return -3;
                } else if (data[index_checksum] != ByteFormatter.checksum(data, 1, index_checksum - 1)) {
                    return -4;
                }
            }
            this.header = data[0];
            this.length = data[1] & 255;
            this.command = data[2];
            // The length byte reads unsigned, 0 to 255; a reply without data has an empty array.
            this.data = new byte[this.length];
            if (this.length > 0) {
                System.arraycopy(data, 3, this.data, 0, this.length);
                this.checksum = data[this.length + 3];
            }
            return 0;
        }
    }
}
