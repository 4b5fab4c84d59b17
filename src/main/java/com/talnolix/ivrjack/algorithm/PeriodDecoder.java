package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Like PowerGateDecoder with 73-sample windows. Estimates the bit period from edges, then reads a
 * bin-3 ratio once per period.
 */
public class PeriodDecoder extends WaveformDecoder {

	private short[] samples;
	public static final int windowSize = 73;
	public static final long powerThreshold = 5368381;
	public static final double ratioLimit = 0.25;

	public List decode(short[] samples) {
		this.samples = samples;
		List messages = new ArrayList();
		int i = 0;
		while (i < samples.length - windowSize) {
			Span s = findSegment(i);
			if (s == null) {
				break;
			}

			// Resumes one window past the segment end; segments under 500 samples are skipped.
			i = s.end + windowSize;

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
	 * Start is the first window at or above powerThreshold; finish is the first window below it
	 * after that.
	 */
	private Span findSegment(int i) {
		int start = -1;
		int finish = -1;
		while (i < samples.length - windowSize) {
			long power = SignalStats.variance(samples, i, windowSize);
			if (power < powerThreshold) {
				i += windowSize;
				continue;
			}
			if (logger != null)
				logger.addLine("start ac power: " + power);
			start = i;
			break;
		}
		while (i < samples.length - windowSize) {
			long power = SignalStats.variance(samples, i, windowSize);
			if (power >= powerThreshold) {
				i += windowSize;
				continue;
			}
			if (logger != null)
				logger.addLine("finish ac power: " + power);
			finish = i;
			break;
		}
		if (finish == -1) {
			finish = i - windowSize;
		}
		if (start != -1 && finish > start) {
			if (this.logger != null) {
				this.logger.addLine("start: %d; finish: %d", start, finish);
			}
			Span s = new Span();
			s.start = start;
			s.end = finish;
			return s;
		}
		return null;
	}

	private List decodeBits(int start, int end) {
		List edges = findEdges(this.samples, start, end, true);
		double period = estimatePeriod(edges, start, end);
		if (this.logger != null) {
			this.logger.addLine("period: %.4f", period);
		}
		List bits = new ArrayList();

		double j = start;
		while (j < 0.0) {
			j += period;
		}
		if (logger != null)
			logger.addLine("index: %.4f", j);
		while (j < end) {
			Dft.Complex bin = Dft.windowSpectrum(this.samples, (int) j, 3);
			// Normalises the bin magnitude by the window's energy; a ratio under 0.25 gives a true
			// bit.
			double spectralRatio = bin.magnitude()
					/ Math.sqrt(SignalStats.energy(this.samples, (int) j,
							windowSize) * windowSize);
			boolean bit = spectralRatio < ratioLimit;
			bits.add(bit);
			// j stays fractional and each window starts at its truncated value, so the period's
			// drift does not accumulate.
			j += period;
		}
		if (logger != null)
			logger.addLine("index: %.4f", j);
		return bits;
	}

	// Returns each pair of half-periods of 9..15 samples that spans at
	// least 23 samples and ends on the sign selected by invert.
	private List findEdges(short[] data, int start, int end, boolean invert) {
		List edges = new ArrayList();
		int lastEdge = 0;
		int currentEdge = 0;
		boolean lastRunValid = false;
		boolean currentEdgeValue = data[0] > 0;
		for (int i = start; i < end; i++) {
			if (data[i] > 0 ^ currentEdgeValue) {
				int height = i - currentEdge;
				if (height >= 9 && height <= 15) {
					if (lastRunValid && !currentEdgeValue == invert
							&& i - lastEdge >= 23) {
						Span s = new Span();
						s.start = lastEdge;
						s.end = i;
						edges.add(s);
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

	/**
	 * Without edges, returns the default of 73.5. Otherwise steps by the mean edge-pair length,
	 * snapping to each edge within 12 samples.
	 */
	private double estimatePeriod(List edges, int start, int end) {
		if (edges.size() == 0) {
			return windowSize + 0.5;
		}
		int sum = 0;
		for (Span s : (List<Span>) edges) {
			sum += s.length();
		}
		double avgHeight = sum / (double) edges.size();

		int i = 0;
		int firstLead = start + (int) ((((Span) edges.get(0)).start - start) % 24.5);
		double j = firstLead;
		int count = 0;
		while (j < end) {
			if (i < edges.size()
					&& j >= ((Span) edges.get(i)).start - 12) {
				j = ((Span) edges.get(i)).start;
				i++;
			}
			j += avgHeight;
			count++;
		}
		// Three times the mean step. Without snapping, avgHeight 24.5 gives 73.5, equal to the
		// default.
		return (j - firstLead) / count * 3.0;
	}

	class Span {
		public int start;
		public int end;

		public int length() {
			return this.end - this.start;
		}
	}
}
