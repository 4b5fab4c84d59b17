/*
 * Base for sample sources: subclasses supply open, close and a blocking read with a timeout, and
 * may report raw captured blocks through SampleCallback.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.log.Log;

public abstract class AbstractAudioReader implements Source {
    public interface SampleCallback {
        public void onSamples(short[] samples, int length);
    }

    protected static final Log LOG = Log.getLogger("reader");

    @Override
    abstract public void open();
    @Override
    abstract public void close();
    @Override
    abstract public short[] read(int timeout);
}
