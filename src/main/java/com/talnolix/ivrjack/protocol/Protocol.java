package com.talnolix.ivrjack.protocol;

/**
 * Checks and parses one frame of decoded bytes: 0 accepts it, any other value rejects it.
 */
public interface Protocol {
    int decode(byte[] buf);
}
