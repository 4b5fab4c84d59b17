package com.talnolix.ivrjack.ru01.audio;

import com.talnolix.ivrjack.algorithm.FrameDecoder;
import com.talnolix.ivrjack.algorithm.SignalDemodulator;
import com.talnolix.ivrjack.audio.AbstractAudioDevice;
import com.talnolix.ivrjack.audio.AudioDataHandler;
import com.talnolix.ivrjack.audio.DeviceInfo;
import com.talnolix.ivrjack.audio.PcmConverter;
import com.talnolix.ivrjack.ru01.protocol.ReplyFrame;

public class Ru01Device extends AbstractAudioDevice {
    public Ru01Device(DeviceInfo device, PcmConverter converter) {
        super(device, converter);

        ((AudioDataHandler) converter).addStage(new ReplyFrame());
        ((AudioDataHandler) converter).addStage(new FrameDecoder());
        ((AudioDataHandler) converter).addStage(new SignalDemodulator());
    }

    @Override
    public void detect() {

    }
}
