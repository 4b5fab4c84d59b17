package com.talnolix.ivrjack.algorithm;

public class MidBitDecoder extends BitRunDecoder {
	public MidBitDecoder() {
		// Two long runs make a 0 bit; four short runs make a 1 bit.
		super(2, 4);
	}
}
