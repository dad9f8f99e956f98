/*
 * Drives SubspaceDetectorCollection with synthetic data. basis makes random orthonormal templates,
 * noise makes weak background segments, embed plants scaled template vectors even across a segment
 * boundary, and peak finds where a statistic is largest. All helpers draw from one seeded Random
 * per test instance, so the data depend on the order of helper calls within a test.
 */
package detection.usgs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class SubspaceDetectorCollectionTest {
	private static final int NCHANNELS = 2, SEGMENT = 1000;
	private final Random random = new Random(7);

	/** An orthonormal basis of random vectors, indexed [vector][channel][sample]. */
	private float[][][] basis(int dimension, int length) {
		// Vectors are flattened over all channels, so orthonormality holds across the channels
		// together.
		double[][] v = new double[dimension][NCHANNELS * length];
		for (int d = 0; d < dimension; d++) {
			for (int i = 0; i < v[d].length; i++) v[d][i] = random.nextGaussian();
			// This is Gram-Schmidt: for e < d the projection on v[e] is removed, and at e == d dot
			// is the squared norm, so dividing by its root normalises.
			for (int e = 0; e <= d; e++) {
				double dot = 0;
				for (int i = 0; i < v[d].length; i++) dot += v[d][i] * v[e][i];
				for (int i = 0; i < v[d].length; i++) v[d][i] = e < d ? v[d][i] - dot * v[e][i] : v[d][i] / Math.sqrt(dot);
			}
		}
		float[][][] template = new float[dimension][NCHANNELS][length];
		for (int d = 0; d < dimension; d++)
			for (int i = 0; i < v[d].length; i++) template[d][i / length][i % length] = (float) v[d][i];
		return template;
	}

	private float[][] noise() {
		float[][] segment = new float[NCHANNELS][SEGMENT];
		for (float[] channel : segment)
			for (int i = 0; i < SEGMENT; i++) channel[i] = (float) (0.001 * random.nextGaussian());
		return segment;
	}

	/** Adds amplitude times the vector to the segments, which follow each other, from sample start on. */
	private static void embed(float[][] vector, double amplitude, int start, float[][]... segments) {
		for (int ich = 0; ich < NCHANNELS; ich++)
			for (int i = 0; i < vector[ich].length; i++)
				segments[(start + i) / SEGMENT][ich][(start + i) % SEGMENT] += (float) (amplitude * vector[ich][i]);
	}

	private static int peak(float[] values) {
		int peak = 0;
		for (int i = 1; i < values.length; i++) if (values[i] > values[peak]) peak = i;
		return peak;
	}

	@Test
	public void addedTemplatesGiveOneStatisticEachInOrder() throws Exception {
		float[][][] a = basis(2, 100), b = basis(1, 100);
		float[][] segment = noise();
		// 3·a0 - 2·a1 lies in the span of a, so the statistic for a should reach about 1 at 300 +
		// 100 - 1 = 399.
		embed(a[0], 3, 300, segment);
		embed(a[1], -2, 300, segment);
		SubspaceDetectorCollection collection = new SubspaceDetectorCollection(NCHANNELS, SEGMENT);
		collection.addTemplate(a, "a");
		collection.addTemplates(new ArrayList<>(List.<float[][][]>of(b)), new ArrayList<>(List.of("b")));

		List<LabeledDetectionStatistic> result = collection.evaluateDetectionStatistics(segment);
		assertEquals(2, result.size());
		assertEquals("a", result.get(0).getID());
		assertEquals("b", result.get(1).getID());
		float[] statistic = result.get(0).getDetectionStatistic();
		assertEquals(399, peak(statistic));
		assertEquals(1.0, statistic[399], 0.01);
		float[] unrelated = result.get(1).getDetectionStatistic();
		// b is drawn independently of a, so the planted signal projects little onto it.
		assertTrue(unrelated[peak(unrelated)] < 0.3);
	}

	@Test
	public void carryJoinsConsecutiveSegmentsUntilInitialize() throws Exception {
		float[][][] template = basis(1, 100);
		float[][] first = noise(), second = noise();
		// The vector covers samples 950 to 1049 and ends at sample 49 of second.
		embed(template[0], 1, 950, first, second);
		SubspaceDetectorCollection collection = new SubspaceDetectorCollection(NCHANNELS, SEGMENT);
		collection.addTemplate(template, "t");

		collection.evaluateDetectionStatistics(first);
		// Reaching 1 needs the 50 samples carried over from first.
		assertEquals(1.0, collection.evaluateDetectionStatistics(second).get(0).getDetectionStatistic()[49], 0.01);
		collection.evaluateDetectionStatistics(first);
		// Evaluating first again before initialize shows that initialize itself drops the carry,
		// which leaves only the 50 samples in second.
		collection.initialize();
		assertTrue(collection.evaluateDetectionStatistics(second).get(0).getDetectionStatistic()[49] < 0.9);
	}

	@Test
	public void segmentOfZerosGivesZerosNotNaN() throws Exception {
		SubspaceDetectorCollection collection = new SubspaceDetectorCollection(NCHANNELS, SEGMENT);
		collection.addTemplate(basis(2, 100), "t");
		// All-zero data would make a normalised statistic 0 / 0, and zeros are required instead.
		float[] statistic = collection.evaluateDetectionStatistics(new float[NCHANNELS][SEGMENT]).get(0).getDetectionStatistic();
		assertArrayEquals(new float[SEGMENT], statistic);
	}

	@Test
	public void removeTemplateDropsEveryDetectorWithThatID() throws Exception {
		SubspaceDetectorCollection collection = new SubspaceDetectorCollection(NCHANNELS, SEGMENT);
		collection.addTemplate(basis(1, 100), "a");
		collection.addTemplate(basis(1, 100), "b");
		// This is the same ID with another length, and removal takes both.
		collection.addTemplate(basis(1, 50), "a");
		collection.removeTemplate("a");

		assertEquals(1, collection.getNumberOfTemplates());
		List<LabeledDetectionStatistic> result = collection.evaluateDetectionStatistics(noise());
		assertEquals(1, result.size());
		assertEquals("b", result.get(0).getID());
	}

	@Test
	public void templatesOfEachLengthAndFFTSizeGetTheirOwnEnvelope() throws Exception {
		// 100 and 120 samples share an FFT of 2048 points, 1100 samples need 4096
		float[][][] t100 = basis(1, 100), t120 = basis(1, 120), t1100 = basis(1, 1100);
		float[][] first = noise(), second = noise();
		embed(t1100[0], 1, 0, first, second);
		embed(t100[0], 1, SEGMENT + 300, first, second);
		embed(t120[0], 1, SEGMENT + 600, first, second);
		SubspaceDetectorCollection collection = new SubspaceDetectorCollection(NCHANNELS, SEGMENT);
		collection.addTemplate(t100, "100");
		collection.addTemplate(t120, "120");
		collection.addTemplate(t1100, "1100");

		for (LabeledDetectionStatistic statistic : collection.evaluateDetectionStatistics(first))
			for (float value : statistic.getDetectionStatistic()) assertTrue(value <= 1.0001, statistic.getID());
		List<LabeledDetectionStatistic> result = collection.evaluateDetectionStatistics(second);
		// Order follows addition: t100 ends at 1300 + 99 - 1000 = 399, t120 at 1600 + 119 - 1000 =
		// 719, and t1100 at 1099 - 1000 = 99.
		int[] ends = {399, 719, 99};
		for (int k = 0; k < 3; k++) {
			float[] statistic = result.get(k).getDetectionStatistic();
			for (float value : statistic) assertTrue(value <= 1.0001, result.get(k).getID());
			assertEquals(ends[k], peak(statistic), result.get(k).getID());
			assertEquals(1.0, statistic[ends[k]], 0.01, result.get(k).getID());
		}
	}
}
