/*
 * Blocks arrive already transformed. filter multiplies each one by the kernel spectrum,
 * inverse-transforms the product and adds the L - 1 samples carried from the previous block, so
 * successive calls form one continuous linear convolution. Blocks must come in order, and
 * initialize must be called before an unrelated stream.
 */
package detection.usgs;

import com.oregondsp.signalProcessing.fft.RDFTdp;

import java.util.Arrays;

/**
 * OverlapAdd_dp convolves consecutive blocks of a sequence with a fixed kernel by FFT, carrying
 * the tail of each block's convolution into the next block.
 */
public class OverlapAdd_dp {
	private final RDFTdp fft;
	private final double[] kernelDFT;
	private final int kernelLength;
	private final int blockSize;
	private final double[] product;
	private final double[] convolution;
	private final double[] overlap;
	
	/**
	 * @param kernel	filter kernel of L samples; only its DFT is kept, so the caller may reuse the array
	 * @param blockSize	number of samples in each block
	 * @param fft	FFT of size N >= blockSize + L - 1, so that the convolution does not wrap around
	 */
	public OverlapAdd_dp(double[] kernel, int blockSize, RDFTdp fft) {
		this.fft = fft;
		this.blockSize = blockSize;
		kernelLength = kernel.length;
		int N = fft.getFFTSize();
		
		double[] tmp = new double[N];
		System.arraycopy(kernel, 0, tmp, 0, kernelLength);
		kernelDFT = new double[N];
		fft.evaluate(tmp, kernelDFT);
		
		product = new double[N];
		convolution = new double[N];
		overlap = new double[kernelLength-1];
	}
	
	/**
	 * filter convolves one block with the kernel and adds the tail carried from the previous block.
	 * 
	 * @param xDFT	N-point DFT of the zero-padded block, left unchanged
	 * @param y	receives blockSize output samples
	 * @param offset	index in y of the first output sample
	 */
	public void filter(double[] xDFT, double[] y, int offset) {
		// Spectra are multiplied in RDFTdp's layout: the real values at 0 and N/2 first, then
		// (Re, Im) pairs.
		int N = product.length;
		product[0] = xDFT[0] * kernelDFT[0];
		// Index 1 is the real Nyquist value, so it multiplies like index 0 and the loop begins at
		// 2.
		product[1] = xDFT[1] * kernelDFT[1];
		for (int k = 2; k < N; k += 2) {
			product[k]   = xDFT[k] * kernelDFT[k] - xDFT[k+1] * kernelDFT[k+1];
			product[k+1] = xDFT[k] * kernelDFT[k+1] + xDFT[k+1] * kernelDFT[k];
		}
		fft.evaluateInverse(product, convolution);
		
		// Add the carry, hand out the first blockSize samples and carry the last L - 1
		for (int i = 0; i < overlap.length; i++) convolution[i] += overlap[i];
		System.arraycopy(convolution, 0, y, offset, blockSize);
		// The carry was added over all L - 1 positions, so any part of it lying past blockSize
		// moves on into the new carry, and kernels longer than a block still work.
		System.arraycopy(convolution, blockSize, overlap, 0, overlap.length);
	}
	
	/**
	 * initialize clears the tail carried between blocks.
	 */
	public void initialize() {
		Arrays.fill(overlap, 0.0);
	}
	
	public int getKernelLength() {
		return kernelLength;
	}
	
	public int getFFTSize() {
		return fft.getFFTSize();
	}
}
