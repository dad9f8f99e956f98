package detection.usgs;

import com.oregondsp.signalProcessing.fft.RDFTdp;

import java.util.Arrays;

public class MultichannelCorrelator {
	
	private OverlapAdd_dp[] singleChannelCorrelators;
	private int nchannels;
	private double[] singleChannelCorrelation;
	private double[] accumulator;
	private int segmentLength;
	
	/**
	 * MultichannelCorrelator creates an overlap-add correlator to evaluate 
	 * correlation for multi-channel data.
	 * 
	 * @param template
	 * @param segmentLength
	 * @param fft
	 */
	public MultichannelCorrelator(float[][] template, int segmentLength, RDFTdp fft) {
		
		// The template is indexed [channel][sample]. Every channel is read up to the length of
		// channel 0, so a shorter row throws.
		nchannels = template.length;
	    int templateLength =  template[0].length; 
		
		this.segmentLength = segmentLength;
		
		singleChannelCorrelators = new OverlapAdd_dp[nchannels];
		singleChannelCorrelation = new double[segmentLength];
		accumulator = new double[segmentLength];
		
		//  Correlation is convolution with time reversed kernel
		double[] tmp = new double[templateLength];
		for (int ich = 0; ich < nchannels; ich++) {
			// Reverses the samples, e.g. [a, b, c] becomes [c, b, a], so that convolution gives
			// correlation.
			for (int i = 0, j = templateLength-1; i < templateLength; i++, j--)
				tmp[i] = template[ich][j];
			singleChannelCorrelators[ich] = new OverlapAdd_dp(tmp, segmentLength, fft);
		}
	}
	
	/**
	 * evaluate sums the correlations from the single-channel correlators
	 * over all channels.
	 *   
	 * @param waveformDFTs	 
	 * @return double array with the summed correlation
	 */
	public double[] evaluate(double[][] waveformDFTs) {
		// The same accumulator array is returned on every call, so callers must use the result
		// before calling evaluate again.
		Arrays.fill(accumulator, 0.0);
		for (int ich = 0; ich < nchannels; ich++) {
			// waveformDFTs needs one spectrum per template channel, in the same channel order.
			singleChannelCorrelators[ich].filter(waveformDFTs[ich], singleChannelCorrelation, 0);
			for (int i = 0; i < segmentLength; i++) accumulator[i] += singleChannelCorrelation[i];
		}
		return accumulator;
	}
	
	/** 
	 * initialize flushes internal memory of overlap-add operators.
	 */
	public void initialize() {
		// flush memory held by single channel filters
		for (int ich = 0; ich < nchannels; ich++) singleChannelCorrelators[ich].initialize();	
	}
}
