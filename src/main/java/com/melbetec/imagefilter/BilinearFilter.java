package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

/**
 * Backward mapping: each output pixel is sampled from the source at the position mapCoordinates
 * returns, blended from its four neighbours.
 */
public class BilinearFilter extends ImageFilter {

	private int[] sourcePixels;

	protected int offset = 0;

	public BilinearFilter(Bitmap source) {
		super(source);
	}

	/**
	 * c holds the neighbours in the order (x0,y0), (x1,y0), (x0,y1), (x1,y1). Alpha is dropped, so
	 * the result is opaque. Example: wx=0.25, top channel values 100 and 200 give 125.
	 */
	static int blendPixels(double wx, double wy, int[] c) {

		int[] c00 = new int[] { (c[0] & 0xff0000) >> 16,
				(c[0] & 0xff00) >> 8, c[0] & 0xff };
		int[] c10 = new int[] { (c[1] & 0xff0000) >> 16,
				(c[1] & 0xff00) >> 8, c[1] & 0xff };
		int[] c01 = new int[] { (c[2] & 0xff0000) >> 16,
				(c[2] & 0xff00) >> 8, c[2] & 0xff };
		int[] c11 = new int[] { (c[3] & 0xff0000) >> 16,
				(c[3] & 0xff00) >> 8, c[3] & 0xff };
		int[] blended = new int[] { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			double fTopValue = c00[i] + (c10[i] - c00[i]) * wx;
			double fBottomValue = c01[i] + (c11[i] - c01[i]) * wx;
			double fFinalValue = fTopValue + (fBottomValue - fTopValue)
					* wy;

			// Each channel is truncated and clamped to 0..255.
			fFinalValue = Math.max(0, (int) fFinalValue);
			fFinalValue = Math.min(255, (int) fFinalValue);
			blended[i] = (int) fFinalValue;
		}
		return Color.rgb(blended[0], blended[1], blended[2]);
	}

	@Override
	public void processMat(Mat mat) {
		// Calls the overload with no warp parameters.
		NativeFilterFunc.opencvBilinearDistort(mat.getNativeObjAddr());
	}

	boolean isInside(int width, int height, int x, int y) {
		return (x >= 0) && (x < width) && (y >= 0) && (y < height);
	}

	/**
	 * Transform input pixels. Override this method in a subclass to
	 * implement a custom transform
	 * 
	 * @param x
	 *            - number of columns from left edge
	 * @param y
	 *            - number of rows from top edge
	 * @param u
	 *            - x adjustment
	 * @param v
	 *            - y adjustment
	 * @return - new coordinate comprised of new column & row
	 */
	double[] mapCoordinates(int x, int y, double u, double v) {
		// base class performs no transform, override subclass to do something
		// better
		return new double[] { x + u, y + v };
	}

	/**
	 * Bilinear transform
	 * 
	 * @param srcPixels
	 *            - input pixels
	 * @param arrayLen
	 *            - length of input pixel array
	 * @param width
	 *            - width of input image
	 * @param height
	 *            - height of input image
	 * @return - output pixels to be used as image
	 */
	@Override
	public int[] filterPixels(int[] srcPixels, int arrayLen, int width,
								 int height) {

		// Get pixels
		int length = srcPixels.length;
		// A copy is needed because srcPixels is overwritten in place; sampling from it would mix
		// already written output into later pixels.
		sourcePixels = new int[length];
		System.arraycopy(srcPixels, 0, sourcePixels, 0, length);

		int x, y;
		for (x = 0; x < width; x++) {
			for (y = 0; y < height; y++) {

				// default to white when the mapped pixel is outside of the image
				srcPixels[y * width + x] = -1;

				double xPrime, yPrime, uPrime, vPrime, wx, wy;
				double[] newCoords;
				int[] neighbours = { -1, -1, -1, -1 };
				int x0, x1, y0, y1;

				// no adjustment is passed to the coordinate mapping
				uPrime = 0.0;
				vPrime = 0.0;

				// Map cartesian coordinates to (possible) new pixel coordinates
				newCoords = mapCoordinates(x, y, uPrime, vPrime);

				// xPrime & yPrime will be new coordinates of the pixel whose
				// color will be sampled
				xPrime = newCoords[0];
				yPrime = newCoords[1];

				// perform a bi-linear transform
				if (xPrime > -1.0d
						&& xPrime < width
						&& yPrime > -1.0d
						&& yPrime < height) {

					// Compute for values x0, x1, y0, y1. These are the array indices for
					// the points used in bi-linear transform
					x0 = xPrime < 0 ? -1 : (int) xPrime;
					y0 = yPrime < 0 ? -1 : (int) yPrime;
					x1 = x0 + 1;
					y1 = y0 + 1;

					// Compute for weights between 0.0 and 1.0
					wx = xPrime - x0;
					wy = yPrime - y0;

					// set elements into color array, check if outside
					// boundaries
					neighbours[0] = isInside(width, height, x0, y0) ? sourcePixels[y0 * width + x0] : -1;
					neighbours[1] = isInside(width, height, x1, y0) ? sourcePixels[y0 * width 	+ x1] : -1;
					neighbours[2] = isInside(width, height, x0, y1) ? sourcePixels[y1 * width 	+ x0] : -1;
					neighbours[3] = isInside(width, height, x1, y1) ? sourcePixels[y1 * width + x1] : -1;

					srcPixels[y * width + x] = blendPixels(wx, wy, neighbours);
				}
			}
		}

		// The same array that was passed in is returned, now filled with the output.
		return srcPixels;
	}
}
