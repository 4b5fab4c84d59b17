package com.talnolix.ivrjack.algorithm;

import java.util.List;

public abstract class WaveformDecoder {

	public enum ProtocolType {
		Type1v2, Type1v1, Type3v6
	}

	protected Md5Report logger;

	/**
	 * Returns one entry per accepted message, each a List of Boolean bits.
	 */
	public abstract List decode(short[] samples);

	public Md5Report getLogger() {
		return logger;
	}

	public void setLogger(Md5Report logger) {
		this.logger = logger;
	}
}
