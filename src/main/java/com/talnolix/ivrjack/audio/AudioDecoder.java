/*
 * Turns recorded samples into a frame by trying each registered demodulator in list order. A
 * demodulator wins when every bit stream it returns packs into bytes the protocol decodes to 0.
 * The winner's last frame goes to the listener and is returned, and the winner is swapped toward
 * the front so later calls try it first. A protocol must be set before any demodulator returns a
 * stream.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.algorithm.BitRunDecoder;
import com.talnolix.ivrjack.algorithm.ByteFormatter;
import com.talnolix.ivrjack.algorithm.WaveformDecoder;
import com.talnolix.ivrjack.log.Log;
import com.talnolix.ivrjack.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

public class AudioDecoder implements Decoder {

    private static final Log log = Log.getLogger("decoder");

    public interface DecodeListener {
        void onDecoded(byte[] data);
    }

    private List demodulators = new ArrayList();

    private Protocol protocol;
    private DecodeListener listener;

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    @Override
    public byte[] decode(short[] samples) {
        WaveformDecoder successed = null;
        List result = null;
        for (WaveformDecoder demodulator : (List<WaveformDecoder>) demodulators) {
            // demodulate bit streams from samples
            List bitsStreams = demodulator.decode(samples);
            if (bitsStreams.size() == 0)
                continue;
            // bits stream to bytes
            List bytesList = new ArrayList();
            for (List bitsStream : (List<List>) bitsStreams) {
                byte[] bytes = bitsToBytes(bitsStream);
                // A nonzero protocol result stops this demodulator's streams. The shorter
                // bytesList then fails the count check below, and the next demodulator is tried.
                if (protocol.decode(bytes) != 0)
                    break;
                bytesList.add(bytes);
            }
            log.debug("decode[%s]: input - %d output - %d", demodulator.getClass(), bitsStreams.size(), bytesList.size());
            if (bytesList.size() != bitsStreams.size())
                continue;
            // notify the listener of the last decoded frame
            if (listener != null) {
                listener.onDecoded((byte[]) bytesList.get(bytesList.size() - 1));
            }
            successed = demodulator;
            result = bytesList;
            break;
        }
        if (successed != null) {
            int pos = demodulators.indexOf(successed);
            // If slot 0 holds a BitRunDecoder it stays there and the winner swaps into slot 1;
            // otherwise the winner swaps with slot 0. For example, order A, B, C with C winning
            // becomes C, B, A.
            if (pos != 0) {
                WaveformDecoder first = (WaveformDecoder) demodulators.get(0);
                if (first instanceof BitRunDecoder) {
                    if (pos != 1) {
                        WaveformDecoder second = (WaveformDecoder) demodulators.get(1);
                        demodulators.set(1, successed);
                        demodulators.set(pos, second);
                        log.debug("change demodulator order: %s <-> %s", second.getClass(), successed.getClass());
                    }
                } else {
                    demodulators.set(0, successed);
                    demodulators.set(pos, first);
                    log.debug("change demudulator order: %s <-> %s", first.getClass(), successed.getClass());
                }
            }
            return (byte[]) result.get(result.size() - 1);
        }
        return null;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void addDemodulator(WaveformDecoder demodulator) {
        this.demodulators.add(demodulator);
    }

    public void clear() {
        demodulators.clear();
    }

    private byte[] bitsToBytes(List bits) {
        // find the offset that best aligns 11-bit frames (start bit 0, stop bits 1 at 9 and 10)
        int offset = 0, count = 0;
        // Shifts 0 to 11 are scored. Because the comparison is strict, ties keep the earliest
        // shift, and the caller's list is edited in place below.
        for (int t = 0; t <= 11; ++t) {
            int curCount = 0;
            for (int j = 0; j < (bits.size() - t) / 11; ++j) {
                if (!(boolean) bits.get(j * 11 + t)) ++curCount;
                if ((boolean) bits.get(j * 11 + t + 9)) ++curCount;
                if ((boolean) bits.get(j * 11 + t + 10)) ++curCount;
            }
            if (curCount > count) {
                count = curCount;
                offset = t;
            }
        }
        // For a best shift of 10, one false bit is prepended instead of dropping ten bits. This
        // moves the frame start to 11 and keeps the partial frame before it as a leading byte.
        if (offset == 10)
            bits.add(0, false);
        else
            for (int i = 0; i < offset; ++i)
                bits.remove(0);
        // Trailing bits that do not fill 11 are ignored. Data bits sit at frame positions 1 to 8,
        // least significant first, so 0,1,0,0,0,0,0,0,0,1,1 gives 0x01.
        int fillCount = bits.size() / 11;
        List bytes = new ArrayList(fillCount);
        for (int i = 0; i < fillCount; ++i) {
            byte value = 0;
            for (int j = 0; j < 8; ++j)
                if ((boolean) bits.get(i * 11 + j + 1))
                    value |= 1 << j;
            bytes.add((byte) value);
        }
        log.debug("<--- : " + ByteFormatter.toHex(ByteFormatter.toByteArray(bytes), " "));
        return ByteFormatter.toByteArray(bytes);
    }
}
