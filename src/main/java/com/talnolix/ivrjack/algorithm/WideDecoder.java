package com.talnolix.ivrjack.algorithm;

public class WideDecoder extends WindowedDecoder {

	/**
	 * A 72-sample window with step 1.5, so bits average 73.5 samples apart; compares offsets 3 and
	 * 6.
	 */
	public WideDecoder() {
		super(72, 1.5, 20, 3, 6);
	}

	protected double energy(short[] data, int offset) {
		return Dft.projectSamples(data, offset).magnitude();
	}
}
