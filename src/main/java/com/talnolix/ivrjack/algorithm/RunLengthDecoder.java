package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Records bin.real for every sample offset of a burst, then turns sign runs into bits.
 */
public class RunLengthDecoder extends WaveformDecoder {

	private short[] samples;
	private short[] window;

	private static final int windowSize = 24;
	private static final double maxPower = Math.pow(Short.MAX_VALUE, 2)
			* windowSize;
	private static final double varianceLow = maxPower * 0.005;
	private static final double peakFloor = Short.MAX_VALUE * 0.1;

	private int position;

	public RunLengthDecoder() {
		this.window = new short[windowSize];
		this.position = 0;
	}

	public List decode(short[] samples) {
		this.samples = samples;
		this.position = 0;
		List messages = new ArrayList();
		while (position < this.samples.length - windowSize) {
			int index = findStart();
			if (index == -1) {
				break;
			}

			if (logger != null)
				logger.addLine("startIndex: " + index);

			List bits = collectRuns();
			if (bits.size() < 22) {
				continue;
			}

			messages.add(bits);
		}
		return messages;
	}

	private int findStart() {
		while (position < samples.length - windowSize) {
			if (Math.abs(samples[position]) < peakFloor) {
				position++;
				continue;
			}
			System.arraycopy(samples, position, window, 0, windowSize);

			if (variance(window, 0) < varianceLow) {
				position += 20;
				continue;
			}
			return position;
		}
		return -1;
	}

	/**
	 * values holds one Float per sample offset. Collection stops at the first low-variance window.
	 */
	private List collectRuns() {
		List values = new ArrayList();
		while (position < samples.length - windowSize) {
			System.arraycopy(samples, position, window, 0, windowSize);

			if (variance(window, 0) < varianceLow) {
				break;
			}

			Dft.Complex bin = Dft.projectShortSamples(window, 1);
			values.add(bin.real);
			position++;
		}
		// Skips a whole window so the next findStart begins past this burst.
		position += windowSize;
		return fillGaps(values);
	}

	/**
	 * Width-1 runs are sign-flipped to merge into their neighbours. If any were flipped, the runs
	 * are rebuilt from the corrected values. Only positive runs yield bits.
	 */
	private List fillGaps(List values) {
		boolean isBitRun = true;
		List runs = new ArrayList();
		int i = 0;
		while (i < values.size()) {
			Run run = readRun(values, i);
			if (run.width == 1) {
				values.set(i, -(Float) values.get(i));
				isBitRun = false;
			}
			if (run.positive)
				runs.add(run);
			i += run.width;
		}
		if (!isBitRun) {
			runs.clear();
			i = 0;
			while (i < values.size()) {
				Run run = readRun(values, i);
				if (run.positive)
					runs.add(run);
				i += run.width;
			}
		}

		double peak = 0;
		for (Run r : (List<Run>) runs) {
			if (r.value > peak)
				peak = r.value;
		}
		// Runs under 40% of the strongest run's value become true bits.
		double valueRange = peak * 0.4;

		// A weak run followed by a gap over one 12-sample unit gets fillers. Starts 100 and 150
		// give 50/12 = 4, so three filler runs are added. size() is re-read, so growth is safe.
		for (i = 0; i < runs.size() - 1; i++) {
			// 缺失错误
			if (((Run) runs.get(i)).value < valueRange
					&& (((Run) runs.get(i + 1)).start - ((Run) runs.get(i)).start)
							/ 12 > 1) {
				int length = (((Run) runs.get(i + 1)).start - ((Run) runs
						.get(i)).start) / 12;
				while (length > 1) {
					Run defRun = new Run();
					defRun.start = ((Run) runs.get(i)).start + 13;
					defRun.positive = true;
					defRun.value = ((Run) runs.get(i)).value;
					defRun.width = 13;
					runs.add(i, defRun);
					i++;
					length--;
				}
			}

		}

		List bits = new ArrayList();
		for (Run run : (List<Run>) runs) {
			bits.add(run.value < valueRange);
		}
		return bits;
	}

	/**
	 * Reads the longest same-sign run starting at i; zero counts as negative.
	 */
	private Run readRun(List values, int i) {
		float item = (Float) values.get(i);
		boolean positive = item > 0;
		int width = 1;
		i++;
		while (i < values.size()) {
			item = (Float) values.get(i);
			if (positive ^ item > 0) {
				break;
			}
			width++;
			i++;
		}
		Run run = new Run();
		run.start = (i - width);
		run.positive = positive;
		run.width = width;
		// Starts at 0 and only larger samples replace it, so a negative run keeps value 0.
		run.value = 0;
		int j = i - width;
		while (j < i) {
			if ((Float) values.get(j) > run.value) {
				run.value = (Float) values.get(j);
			}
			j++;
		}
		// Weights by width, so a long run of moderate samples can outrank a short peak.
		run.value *= run.width;
		return run;
	}

	static class Run {
		public int start;
		public int width;
		public float value;
		public boolean positive;

		public String toString() {
			return String.format("width: %s value: %s", this.width, this.value);
		}
	}

	/**
	 * Same scaled variance, computed in double so the division does not truncate.
	 */
	private double variance(short[] data, int offset) {
		long sum = 0;
		long sumsq = 0;
		for (int i = 0; i < windowSize; i++) {
			sum += data[offset + i];
			sumsq += data[offset + i] * data[offset + i];
		}
		return sumsq - (double) sum * (double) sum / (double) windowSize;
	}
}
