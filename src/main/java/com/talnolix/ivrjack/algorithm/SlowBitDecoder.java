package com.talnolix.ivrjack.algorithm;

public class SlowBitDecoder extends BitRunDecoder {
	public SlowBitDecoder() {
		// Six long runs make a 0 bit; twelve short runs make a 1 bit.
		super(6, 12);
	}
}
