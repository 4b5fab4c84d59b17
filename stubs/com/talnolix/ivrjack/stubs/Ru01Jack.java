/*
 * Stand-in (test scope) for the RU01 tag reader on the headset jack: the JackDevice modem with the
 * reader's state (serial, battery voltage, buzzer flag, tags with EPC, TID, memory and kill
 * password) and its answers to the commands Ru01Reader sends, played back in 1v2 (24.5 samples a
 * bit).
 */
package com.talnolix.ivrjack.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ru01Jack extends JackDevice {
    public static final byte[] OK = {0, 0};
    public static final byte[] NO_TAG = {0, 1};
    public static final byte[] WRONG_PASSWORD = {0, 2};
    public static final byte[] OUT_OF_RANGE = {0, 3};
    public static final byte[] LOCKED = {0, 4};
    private static final int BLOCK = 16;

    public static class Tag {
        public final byte[] epc;
        public final byte[] tid;
        public final byte[] memory = new byte[8 * BLOCK];
        public boolean locked;
        public int killPassword;

        public Tag(byte[] epc, byte[] tid) {
            this.epc = epc;
            this.tid = tid;
        }
    }

    public volatile int serial = 0x1A2B3C4D;
    public volatile int centivolts = 405;
    public volatile byte buzzer;
    public volatile byte flag;
    public final List<Tag> tags = new ArrayList<>();
    private Tag selected;
    private volatile Thread inventory;             /* the running inventory thread */

    public Ru01Jack() {
        super(24.5);
    }

    @Override
    protected synchronized byte[] answer(byte command, byte[] data) {
        switch (command) {
            case 0x01:
                return toBytes(serial);
            case 0x11:
                serial = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                return new byte[0];
            case 0x02:
                if (data.length == 1) buzzer = data[0];
                return new byte[] {(byte) (centivolts / 100), (byte) (centivolts % 100), buzzer};
            case 0x03:
                if (data[0] == 1 && inventory == null) startInventory();
                else if (data[0] != 1) inventory = null;
                return new byte[0];
            case 0x05:
                return writeMemory(data[0], data[1], Arrays.copyOfRange(data, 3, data.length));
            case 0x07:
                return readMemory(data[0], data[1]);
            case 0x09:
                if (tag() == null) return NO_TAG;
                tag().locked = true;
                return OK;
            case 0x13:
                if (tag() == null) return NO_TAG;
                if (!Arrays.equals(data, toBytes(tag().killPassword))) return WRONG_PASSWORD;
                tags.remove(tag());
                selected = null;
                return OK;
            case 0x15:
                for (Tag tag : tags) {
                    if (Arrays.equals(tag.epc, Arrays.copyOfRange(data, 4, data.length))) {
                        selected = tag;
                        return OK;
                    }
                }
                return NO_TAG;
            case 0x17:
                if (tag() == null) return NO_TAG;
                return concat(OK, tag().epc, tag().tid);
            case 0x19:
                flag = data[0];
                return OK;
            default:
                return null;
        }
    }

    /** The selected tag, or the first one in the field. */
    private Tag tag() {
        if (selected == null && !tags.isEmpty()) selected = tags.get(0);
        return selected;
    }

    private byte[] writeMemory(int block, int blocks, byte[] bytes) {
        if (tag() == null) return NO_TAG;
        if (tag().locked) return LOCKED;
        if (bytes.length != blocks * BLOCK || (block + blocks) * BLOCK > tag().memory.length) return OUT_OF_RANGE;
        System.arraycopy(bytes, 0, tag().memory, block * BLOCK, bytes.length);
        return OK;
    }

    private byte[] readMemory(int block, int blocks) {
        if (tag() == null) return NO_TAG;
        if ((block + blocks) * BLOCK > tag().memory.length) return OUT_OF_RANGE;
        return concat(OK, Arrays.copyOfRange(tag().memory, block * BLOCK, (block + blocks) * BLOCK));
    }

    /**
     * 200 ms after the end of each inventory frame the next: count, then (length, EPC, signal
     * strength) for each tag.
     */
    private void startInventory() {
        Thread thread = new Thread(() -> {
            while (inventory == Thread.currentThread() && plugged == this) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] frame;
                synchronized (this) {
                    if (inventory != Thread.currentThread()) return;
                    frame = new byte[] {(byte) tags.size()};
                    for (Tag tag : tags) frame = concat(frame, new byte[] {(byte) tag.epc.length}, tag.epc, new byte[] {-60});
                }
                play((byte) 0x03, frame);
                try {
                    awaitPlayed();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ru01-inventory");
        thread.setDaemon(true);
        inventory = thread;
        thread.start();
    }

    static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            byte[] next = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, next, all.length, part.length);
            all = next;
        }
        return all;
    }
}
