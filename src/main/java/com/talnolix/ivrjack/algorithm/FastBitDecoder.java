package com.talnolix.ivrjack.algorithm;

public class FastBitDecoder extends BitRunDecoder {
	public FastBitDecoder() {
		// Two long runs make a 0 bit; two short runs make a 1 bit.
		super(2, 2);
	}
}
