/*
 * Stand-in (test scope) for the RH06 card reader on the headset jack: the JackDevice modem with the
 * reader's state (device id, version text, the card in the field with its UID, key and memory, the
 * keys loaded) and its answers to the commands of Rh06Frame, played back in 3v6 (73.5 samples a bit).
 */
package com.talnolix.ivrjack.stubs;

import java.util.Arrays;

public class Rh06Jack extends JackDevice {
    public static final byte[] OK = {0, 0};
    public static final byte[] NO_CARD = {0x6A, (byte) 0x82};
    public static final byte[] NOT_AUTHENTICATED = {0x69, (byte) 0x82};
    public static final byte[] OUT_OF_RANGE = {0x6A, (byte) 0x86};

    public static class Card {
        public final Byte sak;                 /* null: the card answers with a bare UID */
        public final byte[] uid;
        public final byte[] key = {-1, -1, -1, -1, -1, -1};
        public final byte[] memory = new byte[64];   /* 4 blocks of 16 bytes, or 16 pages of 4 */

        public Card(Byte sak, byte[] uid) {
            this.sak = sak;
            this.uid = uid;
        }
    }

    public volatile int deviceId = 0x52480601;
    public volatile String version = "RH06 V2.1";
    public volatile Card card = new Card((byte) 0x08, new byte[] {0x11, 0x22, 0x33, 0x44});
    private final byte[][] keys = new byte[2][];

    public Rh06Jack() {
        super(73.5);
    }

    @Override
    protected synchronized byte[] answer(byte command, byte[] data) {
        switch (command) {
            case 0x01:
                return Ru01Jack.toBytes(deviceId);
            case 0x11:
                deviceId = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                return new byte[0];
            case 0x03:
                if (card == null) return new byte[4];
                return card.sak == null ? card.uid : Ru01Jack.concat(new byte[] {card.sak}, card.uid);
            case 0x06:
                return card == null ? new byte[4] : card.uid;
            case 0x05:
                keys[(data[0] >> 7) & 1] = Arrays.copyOfRange(data, 1, 7);
                return OK;
            case 0x07:
                if (card == null) return NO_CARD;
                if (!authenticated()) return NOT_AUTHENTICATED;
                return Arrays.copyOfRange(card.memory, data[0] * 16, data[0] * 16 + 16);
            case 0x09:
                if (card == null) return NO_CARD;
                if (!authenticated()) return NOT_AUTHENTICATED;
                System.arraycopy(data, 1, card.memory, data[0] * 16, 16);
                return OK;
            case 0x08:
                if (card == null) return NO_CARD;
                if ((data[0] + data[1]) * 4 > card.memory.length) return OUT_OF_RANGE;
                return Arrays.copyOfRange(card.memory, data[0] * 4, (data[0] + data[1]) * 4);
            case 0x0A:
                if (card == null) return NO_CARD;
                if ((data[0] + data[1]) * 4 > card.memory.length) return OUT_OF_RANGE;
                System.arraycopy(data, 2, card.memory, data[0] * 4, data[1] * 4);
                return OK;
            case 0x17:
                return version.getBytes();
            default:
                return null;
        }
    }

    /** A loaded key opens the card when it is the card's key. */
    private boolean authenticated() {
        return Arrays.equals(keys[0], card.key) || Arrays.equals(keys[1], card.key);
    }
}
