/*
 * Sets up an audio device whose decoder reads Rh06 replies through two demodulators, both added
 * once at construction.
 */
package com.talnolix.ivrjack.ru01.audio;

import com.talnolix.ivrjack.algorithm.NarrowDecoder;
import com.talnolix.ivrjack.algorithm.PowerGateDecoder;
import com.talnolix.ivrjack.audio.AudioDecoder;
import com.talnolix.ivrjack.audio.Decoder;
import com.talnolix.ivrjack.audio.Encoder;
import com.talnolix.ivrjack.rh06.protocol.Rh06Reply;

public class Ru01Device extends AbstractAudioDevice {
    /**
     * The decoder passed in must be an AudioDecoder, because each setup call casts it and any
     * other Decoder makes the constructor throw ClassCastException.
     */
    public Ru01Device(Encoder encoder, Decoder converter) {
        super(encoder, converter);

        ((AudioDecoder) converter).setProtocol(new Rh06Reply());
        ((AudioDecoder) converter).addDemodulator(new NarrowDecoder());
        ((AudioDecoder) converter).addDemodulator(new PowerGateDecoder(true));
    }

    @Override
    public void detect() {

    }
}
