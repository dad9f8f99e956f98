/*
 * Everything runs once in main: the template and the noisy segment are built in memory and passed
 * to one SubspaceDetectorCollection, and each returned statistic is scanned for its maximum. The
 * fixed seed makes the output repeat from run to run.
 */
package example;

import detection.usgs.LabeledDetectionStatistic;
import detection.usgs.SubspaceDetectorCollection;

import java.util.Random;

/**
 * Builds a detector for 3 channels, adds a template of two orthonormal vectors, hides a signal
 * from that subspace in noise at sample 400 and prints where each statistic peaks.
 */
public class DetectorExample {
	public static void main(String[] args) throws Exception {
		int nchannels = 3, segmentLength = 1000, templateLength = 100, start = 400;
		Random random = new Random(1);

		// Two vectors of 3 x 100 samples: a sine and a cosine burst, each scaled to unit norm
		float[][][] template = new float[2][nchannels][templateLength];
		for (int ich = 0; ich < nchannels; ich++)
			for (int i = 0; i < templateLength; i++) {
				// Channel ich carries ich + 2 whole cycles over the 100 samples, which keeps sine
				// and cosine orthogonal on every channel.
				double phase = 2 * Math.PI * (ich + 2) * i / templateLength;
				// Over whole cycles, sin squared sums to 50 per channel and 150 over three
				// channels, so dividing by sqrt(150) gives each vector unit norm.
				template[0][ich][i] = (float) (Math.sin(phase) / Math.sqrt(nchannels * templateLength / 2.0));
				template[1][ich][i] = (float) (Math.cos(phase) / Math.sqrt(nchannels * templateLength / 2.0));
			}

		// Noise, plus 3 x vector 0 - 2 x vector 1 from sample 400 on
		float[][] segment = new float[nchannels][segmentLength];
		for (int ich = 0; ich < nchannels; ich++) {
			for (int i = 0; i < segmentLength; i++) segment[ich][i] = (float) (0.01 * random.nextGaussian());
			// The added signal lies wholly in the template's span, with norm sqrt(9 + 4), about
			// 3.6, against noise of 0.01 per sample.
			for (int i = 0; i < templateLength; i++) segment[ich][start + i] += 3 * template[0][ich][i] - 2 * template[1][ich][i];
		}

		SubspaceDetectorCollection detectors = new SubspaceDetectorCollection(nchannels, segmentLength);
		detectors.addTemplate(template, "sine-cosine");
		for (LabeledDetectionStatistic statistic : detectors.evaluateDetectionStatistics(segment)) {
			float[] values = statistic.getDetectionStatistic();
			int peak = 0;
			for (int i = 1; i < values.length; i++) if (values[i] > values[peak]) peak = i;
			// Statistic sample i belongs to the window ending at i, so the peak is expected at
			// 499.
			System.out.printf("%s: peak %.4f at sample %d (signal at %d + template length %d - 1 = %d)%n",
					statistic.getID(), values[peak], peak, start, templateLength, start + templateLength - 1);
		}
	}
}
