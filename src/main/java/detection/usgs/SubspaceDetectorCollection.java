package detection.usgs;

import com.oregondsp.signalProcessing.fft.RDFTdp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SubspaceDetectorCollection {
	private final int nchannels;
	private final int segmentLength;
	
	private final ArrayList<RDFTdp> ffts;
	private final ArrayList<double[][]> waveformDFTs;
	private final double[] powerTrace;
	private final ArrayList<OverlapAdd_dp> smoothers;
	private final ArrayList<double[]> envelopes;
	private final ArrayList<SubspaceDetector> detectors;

	/**
	 *  Detector collection maintains collections related to the FFT of 
	 *  the waveform segment for massively multi-channel data.
	 */
	public SubspaceDetectorCollection(int nchannels, int segmentLength) throws IOException {
		this.nchannels = nchannels;
		this.segmentLength = segmentLength;

		ffts = new ArrayList<>();
		waveformDFTs = new ArrayList<>();
		powerTrace = new double[segmentLength];
		envelopes = new ArrayList<>();
		smoothers = new ArrayList<>();
		detectors = new ArrayList<>();
	}

	/**
	 * Add a template to the subspace detector collection.
	 * 
	 * @param template
	 * @param identifier
	 */
	public void addTemplate(float[][][] template, String identifier) {
		// The template is indexed [vector][channel][sample]. Its length is taken from the first
		// vector's first channel.
		int templateLength = template[0][0].length;
		
		RDFTdp fft = null;
		double[][] wfmDFTs = null;
		double[] envelope = null;
		
		// Include all samples of lagged correlations that depend on the template and need to be averaged
		int fftsize = 1;
		int log2fftsize = 0;
		// Smallest power of two that holds the full linear correlation, which avoids circular
		// wrap-around. For example, template 100 and segment 1000 need 1099 samples, giving 2048
		// (log2 11).
		while (fftsize < templateLength+segmentLength-1) {
			fftsize *= 2;
			log2fftsize++;
		}
		
		boolean found = false;
		// Templates with equal FFT size share one FFT and one DFT buffer, so the waveform is
		// transformed once per size.
		for(int i = 0; i < ffts.size(); i++) {
			if (fftsize == ffts.get(i).getFFTSize()) {
				found = true;
				fft = ffts.get(i);
				wfmDFTs = waveformDFTs.get(i);
				envelope = envelopes.get(i);
			}
		}
		if ( !found ) {
			fft = new RDFTdp(log2fftsize);
			ffts.add(fft);

			wfmDFTs = new double[nchannels][fftsize];
			waveformDFTs.add(wfmDFTs);
		}

		found = false;
		for(int k = 0; k < smoothers.size(); k++) 
			if (smoothers.get(k).getKernelLength() == templateLength) {
				found = true;
				envelope = envelopes.get(k);
			}
		if (!found) {
			envelope = new double[segmentLength];
			envelopes.add(envelope);
			
			// A kernel of ones gives the sum of squared samples over a template-length window,
			// which normalizes the statistic.
			double[] w = new double[templateLength];
			Arrays.fill(w, 1.0);
			smoothers.add(new OverlapAdd_dp(w, segmentLength, fft));
		}

		// The detector keeps the shared DFT and envelope arrays, which evaluateDetectionStatistics
		// fills.
		SubspaceDetector detector = new SubspaceDetector(template, fft, wfmDFTs, envelope, identifier);
		detectors.add(detector);
	}

	/** 
	 * Initialize flushes internal memory related to template correlation 
	 */
	public void initialize(){
		// Clears the overlap-add carry between segments. Use it before a segment that does not
		// continue the previous one.
		for (OverlapAdd_dp smoother : smoothers) {
			smoother.initialize();
		}

		for (SubspaceDetector detector : detectors) {
			detector.initialize();
		}
	}

	/**
	 * Adds a collection of templates to the subspace detector.
	 * 
	 * @param templates ArrayList<float[][][]> These are assumed to have the same dimensions.
	 * @param identifiers ArrayList<String> These should be unique for each template so they can be tracked.
	 */
	public void addTemplates(ArrayList<float[][][]> templates, ArrayList<String> identifiers){
		// identifiers must have at least as many entries as templates.
		for (int i = 0; i < templates.size(); i++) {
			addTemplate(templates.get(i), identifiers.get(i));
		}
	}

	/**
	 * Removes template from the subspace detector.
	 * 
	 * @param id String with the ID.
	 */
	public void removeTemplate(String id){
		// Removes every detector with this ID. FFTs, smoothers and envelopes remain.
		detectors.removeIf(detector -> detector.getID().equals(id));
	}
	
	/**
	 * 
	 * @return number of templates in the detector
	 */
	public int getNumberOfTemplates() {
		return detectors.size();
	}

	/**
	 * Evaluate detection statistic for a multi-channel data segment.
	 * 
	 * @param segment float[][] time series segment. Must be the same length as segment 
	 * with which detector was initialized, otherwise spectral leakage will occur.
	 * @return ArrayList<LabeledDetectionStatistic> with label, detection statistic pairs.
	 */
	public ArrayList<LabeledDetectionStatistic> evaluateDetectionStatistics(float[][] segment) throws IOException {
		// Power summed over channels at each sample feeds the envelope.
		Arrays.fill(powerTrace, 0.);
		for (int ich = 0; ich < nchannels; ich++) {
			float[] tmp = segment[ich];
			for (int i = 0; i < segmentLength; i++) powerTrace[i] += tmp[i] * tmp[i];
		}

		// evaluate ffts of waveform 
		int i = 0;
		for (RDFTdp fft: ffts) {
			int fftsize = fft.getFFTSize();

			// perform forward FFT of all channels
			double[] tmp = new double[fftsize];
			double[] tmpe = new double[fftsize];

			double[][] dft = waveformDFTs.get(i);
			for (int ich = 0; ich < nchannels; ich++) {
				Arrays.fill(tmp, 0.0);
				// Samples beyond segmentLength stay zero, so the transform is of the zero-padded
				// segment.
				for (int j = 0; j < segmentLength; j++) tmp[j] = segment[ich][j];
				fft.evaluate(tmp, dft[ich]);
			}
			
			// Evaluate the envelope terms for this FFT size
			Arrays.fill(tmp, 0.0);
			System.arraycopy(powerTrace, 0, tmp, 0, segmentLength);
			fft.evaluate(tmp, tmpe);
			// Envelopes and DFTs must be filled before the detectors run below, since they read
			// these arrays.
			for (int k = 0; k < smoothers.size(); k++)
				if (smoothers.get(k).getFFTSize() == fftsize) smoothers.get(k).filter(tmpe, envelopes.get(k), 0);
			
			i++;
		}

		// Evaluate detection statistics 
		ArrayList<LabeledDetectionStatistic> retval = new ArrayList<LabeledDetectionStatistic>();

		// Results follow the order in which templates were added.
		for (SubspaceDetector detector : detectors) {
			float[] detStat = detector.evaluateDetectionStatistic();
			retval.add(new LabeledDetectionStatistic(detector.getID(), detStat));
		}

		return retval;
	}
}
