package com.talnolix.ivrjack.algorithm;

public class NarrowDecoder extends WindowedDecoder {

	/**
	 * A 24-sample window with a half-sample step, comparing offsets 1 and 2.
	 */
	public NarrowDecoder() {
		super(24, 0.5, 8, 1, 2);
	}

	protected double energy(short[] data, int offset) {
		return Dft.projectShortSamples(data, offset).magnitude();
	}
}
