/*
 * Compares MultichannelCorrelator's FFT result with a direct time-domain sum over channels and
 * lags, built from seeded random data.
 */
package detection.usgs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oregondsp.signalProcessing.fft.RDFTdp;

import java.util.Random;

import org.junit.jupiter.api.Test;

public class MultichannelCorrelatorTest {

	@Test
	public void sumsEachChannelsCorrelationWithTheTemplate() {
		int nchannels = 3, length = 20, segmentLength = 50;
		Random random = new Random(3);
		float[][] template = new float[nchannels][length];
		double[][] segment = new double[nchannels][segmentLength];
		for (int ich = 0; ich < nchannels; ich++) {
			for (int i = 0; i < length; i++) template[ich][i] = (float) random.nextGaussian();
			for (int i = 0; i < segmentLength; i++) segment[ich][i] = random.nextGaussian();
		}

		// 128 points cover the 50 + 20 - 1 = 69 samples of a full linear correlation, so nothing
		// wraps around.
		RDFTdp fft = new RDFTdp(7);
		double[][] dfts = new double[nchannels][128];
		for (int ich = 0; ich < nchannels; ich++) {
			double[] padded = new double[128];
			System.arraycopy(segment[ich], 0, padded, 0, segmentLength);
			fft.evaluate(padded, dfts[ich]);
		}
		double[] result = new MultichannelCorrelator(template, segmentLength, fft).evaluate(dfts);

		// Sample i correlates the template with the window of data that ends at i
		for (int i = 0; i < segmentLength; i++) {
			double sum = 0;
			for (int ich = 0; ich < nchannels; ich++)
				for (int m = 0; m < length; m++) {
					int j = i - length + 1 + m;
					// Lags before the segment start count as zero, so the first 19 outputs are
					// partial sums.
					if (j >= 0) sum += segment[ich][j] * template[ich][m];
				}
			// The absolute tolerance of 1e-9 is set against sums of up to 60 products of
			// unit-variance values.
			assertEquals(sum, result[i], 1e-9, "sample " + i);
		}
	}
}
