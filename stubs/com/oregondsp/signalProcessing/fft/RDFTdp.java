/*
 * Stand-in for the outside DSP library's real-input FFT (double precision), which no registry
 * reachable here serves. It holds only the members this project calls and hands the arithmetic
 * on to JTransforms. A spectrum of N real samples is laid out in N values as JTransforms packs
 * it: X[0] is Re(X_0), X[1] is Re(X_N/2), and X[2k], X[2k+1] are Re(X_k), Im(X_k) for 0 < k < N/2.
 */
package com.oregondsp.signalProcessing.fft;

import org.jtransforms.fft.DoubleFFT_1D;

public class RDFTdp {
	private final int N;
	private final DoubleFFT_1D fft;

	/**
	 * @param log2N	base-2 logarithm of the transform size N
	 */
	public RDFTdp(int log2N) {
		N = 1 << log2N;
		fft = new DoubleFFT_1D(N);
	}

	public int getFFTSize() {
		return N;
	}

	/**
	 * evaluate puts the forward DFT of the N real samples in x into X; x is unchanged.
	 */
	public void evaluate(double[] x, double[] X) {
		System.arraycopy(x, 0, X, 0, N);
		fft.realForward(X);
	}

	/**
	 * evaluateInverse puts the inverse DFT of the spectrum X into x, scaled so that it undoes
	 * evaluate; X is unchanged.
	 */
	public void evaluateInverse(double[] X, double[] x) {
		System.arraycopy(X, 0, x, 0, N);
		fft.realInverse(x, true);
	}
}
