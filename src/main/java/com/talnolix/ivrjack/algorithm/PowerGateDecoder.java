package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes segments whose windowed power reaches powerThreshold, one bit per 24.5 samples, snapping
 * to detected edges.
 */
public class PowerGateDecoder extends WaveformDecoder {

	private short[] samples;
	private short[] window;
	private boolean invert;

	private static final int windowSize = 24;
	private static final long powerThreshold = 5368381;

	public PowerGateDecoder(boolean invert) {
		this.invert = invert;
		this.window = new short[windowSize];
	}

	@Override
	public List decode(short[] samples) {
		this.samples = samples;
		List messages = new ArrayList();
		int i = 0;
		while (i < samples.length - windowSize) {
			Segment s = findSegment(i);
			if (s == null) {
				break;
			}

			// Resumes one window past the segment end.
			i = s.end + windowSize;

			// Segments shorter than 500 samples are skipped.
			if (s.length() < 500) {
				continue;
			}

			List bits = decodeBits(s.start, s.end);
			if (bits.size() < 22) {
				continue;
			}

			messages.add(bits);
		}
		return messages;
	}

	/**
	 * Scans in whole windows. Returns null when no start is found or the segment has no length.
	 */
	private Segment findSegment(int i) {
		int start = -1;
		int finish = -1;
		while (i < samples.length - windowSize) {
			if (power(samples, i, windowSize) < powerThreshold) {
				i += windowSize;
				continue;
			}
			start = i;
			break;
		}
		while (i < samples.length - windowSize) {
			if (power(samples, i, windowSize) < powerThreshold) {
				finish = i;
				break;
			}
			i += windowSize;
		}
		// The input ended inside the segment, so the last window start tested is taken as the end.
		if (finish == -1) {
			finish = i - windowSize;
		}
		if (start != -1 && finish > start) {
			if (this.logger != null) {
				this.logger.addLine("start: %d; finish: %d", start, finish);
			}
			Segment s = new Segment();
			s.start = start;
			s.end = finish;
			return s;
		}
		return null;
	}

	private List decodeBits(int start, int end) {
		List edges = findEdges(this.samples, start, end, this.invert);
		int i = 0;
		List bits = new ArrayList();
		// Aligns the phase to the first edge: an edge 60 samples after start gives j = start + 11,
		// since 60 % 24.5 = 11.
		double j = start;
		if (edges.size() > 0) {
			j += ((Integer) edges.get(0) - start) % (windowSize + 0.5);
		}
		while (j < end) {
			// Before the next edge, the bit comes from the dominant bin. Within half a window of
			// the edge, j jumps to it and a false bit is emitted.
			if (i >= edges.size()
					|| j < (Integer) edges.get(i) - windowSize / 2) {
				System.arraycopy(samples, (int) j, window, 0, windowSize);

				Dft.Complex bin1 = Dft.projectShortSamples(window, 1);
				Dft.Complex bin2 = Dft.projectShortSamples(window, 2);

				double energy1 = bin1.magnitude();
				double energy2 = bin2.magnitude();

				bits.add(energy2 > energy1);
			} else {
				if (this.logger != null && (int) j != (Integer) edges.get(i)) {
					this.logger.addLine("adjust index: %d -> %d", (int) j,
							edges.get(i));
				}
				j = (Integer) edges.get(i);
				bits.add(false);
				i++;
			}
			j += windowSize + 0.5;
		}
		return bits;
	}

	/**
	 * Mean square minus square of mean, each using integer division.
	 */
	private long power(short[] data, int index, int length) {
		long sum = 0;
		long sump = 0;
		for (int i = 0; i < length; i++) {
			int val = data[i + index];
			sum += data[i + index];
			sump += val * val;
		}
		return sump / length - sum * sum / (length * length);
	}

	// Returns the start of each pair of half-periods of 9..15 samples that
	// spans at least 23 samples and ends on the sign selected by invert.
	private List findEdges(short[] data, int start, int end, boolean invert) {
		List edges = new ArrayList();
		int lastEdge = 0;
		int currentEdge = 0;
		boolean lastRunValid = false;
		// Sign comes from data[0] and currentEdge from 0, so the first crossing's half-period is
		// measured from index 0.
		boolean currentEdgeValue = data[0] > 0;
		for (int i = start; i < end; i++) {
			if (data[i] > 0 ^ currentEdgeValue) {
				int height = i - currentEdge;
				if (height >= 9 && height <= 15) {
					if (lastRunValid && !currentEdgeValue == invert
							&& i - lastEdge >= 23) {
						edges.add(lastEdge);
					}
					lastRunValid = true;
				} else {
					lastRunValid = false;
				}
				lastEdge = currentEdge;
				currentEdge = i;
				currentEdgeValue = !currentEdgeValue;
			}
		}
		return edges;
	}

	class Segment {
		public int start;
		public int end;

		public int length() {
			return end - start;
		}
	}
}
