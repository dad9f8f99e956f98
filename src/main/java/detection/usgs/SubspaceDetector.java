/*
 * Computes a subspace detection statistic for one multichannel template set. One correlator per
 * template vector reads the shared waveformDFTs and envelope arrays, which the caller must fill
 * before each evaluateDetectionStatistic call. That call sums squared correlations over template
 * vectors, then divides each sample by the envelope; initialize flushes the correlators'
 * overlap-add memory.
 */
package detection.usgs;

import com.oregondsp.signalProcessing.fft.RDFTdp;

import java.util.Arrays;

public class SubspaceDetector {
	private final double[][] waveformDFTs;
	private final double[] envelope;
	private final int segmentLength;
	private final int dimension;

	private final MultichannelCorrelator[] correlators;
	private final double[] accumulator;
	private final String ID;

	public SubspaceDetector(float[][][] template, RDFTdp fft, double[][] waveformDFTs, double[] envelope, String ID) {
		dimension = template.length;
		this.waveformDFTs = waveformDFTs;
		this.envelope = envelope;
		// The envelope's length sets the segment length used for every correlator and for the
		// output.
		segmentLength = envelope.length;
		this.ID = ID;

		// Create correlators for each of the template vectors
		correlators = new MultichannelCorrelator[dimension];
		for (int id = 0; id < dimension; id++) correlators[id] = new MultichannelCorrelator(template[id], segmentLength, fft);
		
		// Accumulator sums the squared correlations
		accumulator = new double[segmentLength];

	}

	public float[] evaluateDetectionStatistic() {
		float[] retval = new float[segmentLength];
		
		// Correlate with each of the templates and accumulate power 
		Arrays.fill(accumulator, 0.);
		for (int id = 0; id < dimension; id++) {
			double[] tmp = correlators[id].evaluate(waveformDFTs);
			// With two template vectors correlating 3 and 4 at a sample, that sample accumulates 9
			// + 16 = 25.
			for (int i = 0; i < segmentLength; i++) accumulator[i] += tmp[i] * tmp[i];
		}

		// Divide by the envelope, as appropriate
		for (int i = 0; i < segmentLength; i++) 
			if(envelope[i] != 0.0) retval[i] = (float) (accumulator[i] / envelope[i]);
			else retval[i] = 0.0f;

		return retval;
	}

	public String getID() {
		return ID;
	}

	public void initialize() {
		for(MultichannelCorrelator correlator: correlators) correlator.initialize();
	}
}
