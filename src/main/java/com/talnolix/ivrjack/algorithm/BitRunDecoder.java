package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Uses only zero-crossing run lengths: 9..15 samples is long, 4..8 short. Anything outside 4..15
 * ends a message.
 */
public abstract class BitRunDecoder extends WaveformDecoder {

	private int zeroRunCount;
	private int oneRunCount;

	private short[] samples;
	private int position;

	private static final int minShortRun = 4;
	private static final int minLongRun = 9;
	private static final int maxRun = 15;

	public BitRunDecoder(int zeroRunCount, int oneRunCount) {
		this.zeroRunCount = zeroRunCount;
		this.oneRunCount = oneRunCount;
	}

	public List decode(short[] samples) {
		this.samples = samples;
		this.position = 0;
		List messages = new ArrayList();
		// runLength never reads past the array, so no window margin is needed.
		while (position < this.samples.length) {
			int index = findStart();
			if (index == -1) {
				break;
			}

			if (logger != null)
				logger.addLine("startIndex: " + index);

			List bits = collectBits();
			if (bits.size() < 22) {
				continue;
			}

			messages.add(bits);
		}
		return messages;
	}

	// Long runs count towards a 0 bit, short runs towards a 1 bit; mixing
	// them before a bit is complete ends the message.
	private List collectBits() {
		List bits = new ArrayList();
		// A message must open with a long run, since a short one breaks at once. Its first 0 bit
		// needs one long run fewer.
		int zeroCounter = 1;
		int oneCounter = 0;
		while (position < samples.length) {
			int runLength = runLength(samples, position);
			// Advanced before the check, so an invalid run is consumed and the next search starts
			// after it.
			position += runLength;
			if (!isValidRun(runLength)) {
				break;
			}
			if (runLength >= minLongRun && runLength <= maxRun) {
				if (oneCounter > 0) {
					break;
				}
				zeroCounter++;
				if (zeroCounter == zeroRunCount) {
					bits.add(false);
					zeroCounter = 0;
				}
			} else {
				if (zeroCounter > 0) {
					break;
				}
				oneCounter++;
				if (oneCounter == oneRunCount) {
					bits.add(true);
					oneCounter = 0;
				}
			}
		}
		return bits;
	}

	/**
	 * Returns without advancing, so collectBits re-reads the first valid run.
	 */
	private int findStart() {
		while (position < samples.length) {
			int runLength = runLength(samples, position);
			if (isValidRun(runLength)) {
				return position;
			}
			position += runLength;
		}
		return -1;
	}

	private boolean isValidRun(int runLength) {
		if (runLength < minShortRun || runLength > maxRun) {
			return false;
		}
		return true;
	}

	/**
	 * Always at least 1, so callers always advance.
	 */
	private int runLength(short[] data, int index) {
		int runLength = 1;
		boolean sign = data[index] > 0;
		int j = index + 1;
		while (j < data.length) {
			if (sign ^ data[j] > 0) {
				break;
			}
			runLength++;
			j++;
		}
		return runLength;
	}

	/**
	 * Sets bits 0 then 1 and prints "length: 2".
	 */
	public static void printLength(String args[]) {
		BitSet bitSet = new BitSet();
		bitSet.set(bitSet.length());
		bitSet.set(bitSet.length());
		System.out.println("length: " + bitSet.length());
	}
}
