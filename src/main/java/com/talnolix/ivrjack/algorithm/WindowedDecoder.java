package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one bit per window, true when the energy at offsetB exceeds the energy at offsetA.
 */
public abstract class WindowedDecoder extends WaveformDecoder {

	protected final int windowSize;
	protected final double step;
	protected final int searchRadius;
	protected final double ratioLimit;
	protected final double energyLow;
	protected final double varianceLow;
	protected final double peakFloor;
	protected final int offsetA;
	protected final int offsetB;

	protected short[] samples;
	protected short[] window;
	protected int position;

	public WindowedDecoder(int windowSize, double step, int searchRadius,
			int offset1, int offset2) {
		this.windowSize = windowSize;
		this.step = step;
		this.searchRadius = searchRadius;
		this.offsetA = offset1;
		this.offsetB = offset2;

		this.ratioLimit = 0.6;
		// Thresholds scale with a full-scale window: windowSize 24 gives peak ≈ 2.58e10, energyLow
		// ≈ 2.58e7 and varianceLow ≈ 1.29e8.
		double peak = Math.pow(Short.MAX_VALUE, 2) * windowSize;
		this.energyLow = peak * 0.001;
		this.varianceLow = peak * 0.005;
		this.peakFloor = Short.MAX_VALUE * 0.1;
		this.window = new short[windowSize];
	}

	public List decode(short[] samples) {
		this.samples = samples;
		this.position = 0;
		List messages = new ArrayList();
		// Bound leaves room to copy a full window starting at position.
		while (position < this.samples.length - windowSize) {
			int index = findStart();
			if (index == -1) {
				break;
			}

			if (logger != null)
				logger.addLine("startIndex: " + index);

			List bits = collectBits();
			// Runs under 22 bits are dropped; position is already past them, so the search resumes
			// after the run.
			if (bits.size() < 22) {
				continue;
			}

			messages.add(bits);
		}
		return messages;
	}

	private int findStart() {
		while (position < samples.length - windowSize) {
			// Quiet samples skip one at a time; low-variance windows skip 20 and low-energy
			// windows skip 3.
			if (Math.abs(samples[position]) < peakFloor) {
				position++;
				continue;
			}
			System.arraycopy(samples, position, window, 0, windowSize);

			if (variance(window, 0) < varianceLow) {
				position += 20;
				continue;
			}

			double energy1 = energy(window, offsetA);
			double energy2 = energy(window, offsetB);
			double energy = (energy1 * energy1 + energy2 * energy2)
					/ windowSize;

			if (energy < energyLow) {
				position += 3;
				continue;
			}
			return position;
		}
		return -1;
	}

	private List collectBits() {
		List bits = new ArrayList();
		double stepPos = step;
		while (position < samples.length - windowSize) {
			System.arraycopy(samples, position, window, 0, windowSize);

			double energy1 = energy(window, offsetA);
			double energy2 = energy(window, offsetB);
			double energy = (energy1 * energy1 + energy2 * energy2)
					/ windowSize;

			if (energy < energyLow) {
				break;
			}

			bits.add(energy2 > energy1);
			// The energy check above passed, so the denominator is nonzero. The ratio is 0 for
			// equal energies and 1 when only one is present.
			double ratio = Math.abs(energy1 - energy2) / (energy1 + energy2);

			// The first bit is never realigned; later ambiguous windows (ratio under 0.6) search
			// nearby offsets for a clearer one.
			if (bits.size() > 1 && ratio < ratioLimit) {
				int newIndex = refineEdge(position, bits, ratio);
				if (newIndex != position) {
					if (logger != null)
						logger.addLine("adjust: %d -> %d", position, newIndex);
					position = newIndex;
				}
			}
			// Each bit advances windowSize plus a fractional carry averaging step samples. With
			// step 0.5 one extra sample is added every second bit, 24.5 samples per bit.
			position += windowSize;
			stepPos += step;
			while (stepPos > 1) {
				stepPos -= 1;
				position++;
			}
		}
		return bits;
	}

	/**
	 * Keeps the offset within searchRadius that has the highest ratio and rewrites the last bit
	 * from that window. Overwrites the shared window buffer.
	 */
	private int refineEdge(int index, List bits, double ratio) {
		int newIndex = index;
		double newRatio = ratio;

		for (int i = index - searchRadius; i <= index + searchRadius; i++) {
			if (i >= samples.length - windowSize) {
				break;
			}
			if (i == index) {
				continue;
			}

			System.arraycopy(samples, i, window, 0, windowSize);

			double energy1 = energy(window, offsetA);
			double energy2 = energy(window, offsetB);

			double r = Math.abs(energy1 - energy2) / (energy1 + energy2);

			if (r > newRatio) {
				bits.set(bits.size() - 1, energy2 > energy1);

				newRatio = r;
				newIndex = i;
			}
		}
		return newIndex;
	}

	/**
	 * Returns windowSize times the variance, matching varianceLow, which also scales with
	 * windowSize. The division is integer division.
	 */
	private double variance(short[] data, int offset) {
		long sum = 0;
		long sumsq = 0;
		for (int i = 0; i < windowSize; i++) {
			sum += data[offset + i];
			sumsq += data[offset + i] * data[offset + i];
		}
		return sumsq - sum * sum / windowSize;
	}

	protected abstract double energy(short[] data, int offset);
}
