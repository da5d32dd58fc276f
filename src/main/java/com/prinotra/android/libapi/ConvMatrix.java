/*
 * Applies a 3x3 convolution to a bitmap: each output channel is the kernel-weighted sum of the
 * neighbours, divided by divisor, plus offset, and clamped to 0..255, while the centre pixel's
 * alpha is kept. The one-pixel border of the result is never written and keeps the new bitmap's
 * initial pixels. setKernel fills the matrix before use; it copies only a 3x3 block, so the matrix
 * must be built with size 3 or more.
 */
package com.prinotra.android.libapi;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvMatrix {
	public	double[][]	kernel;
	public	double		divisor = 1.0d;
	public	double		offset    = 0.0d;

	public ConvMatrix(int size) {
		kernel = new double[size][size];
	}

	static public Bitmap computeConvolution3x3(Bitmap src, ConvMatrix kernelMat) {
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, src.getConfig());
		int A, R, G, B;
		int sumR, sumG, sumB;
		int[][] pixels = new int[3][3];

		for (int y = 0; y < height - 2; ++y) {
			for (int x = 0; x < width - 2; ++x) {
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						// The first kernel index is the column offset and the second the row
						// offset, so kernel[i][j] weights the pixel at (x+i, y+j).
						pixels[i][j] = src.getPixel(x + i, y + j);
					}
				}

				A = Color.alpha(pixels[1][1]);
				sumR = sumG = sumB = 0;

				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						sumR += Color.red(pixels[i][j]) * kernelMat.kernel[i][j];
						sumG += Color.green(pixels[i][j]) * kernelMat.kernel[i][j];
						sumB += Color.blue(pixels[i][j]) * kernelMat.kernel[i][j];
					}
				}

				R = (int)(sumR / kernelMat.divisor + kernelMat.offset);
				if (R < 0) 			{ R = 0;   }
				else if (R > 255) { R = 255; }

				G = (int)(sumG / kernelMat.divisor + kernelMat.offset);
				if (G < 0) 			{ G = 0;   }
				else if (G > 255) { G = 255; }

				B = (int)(sumB / kernelMat.divisor + kernelMat.offset);
				if (B < 0) 			{ B = 0;   }
				else if (B > 255) { B = 255; }

				// The window's top-left is (x, y), so its centre (x+1, y+1) receives the result.
				bitmap.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
			}
		}

		return bitmap;
	}

	public void setKernel(double[][] kernel) {
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				this.kernel[i][j] = kernel[i][j];
			}
		}
	}
}
