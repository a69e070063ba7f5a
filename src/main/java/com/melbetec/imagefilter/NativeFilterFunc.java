/*
 * Declares the native entry points for the image filters, plus a few plain Java helpers that read,
 * load and release Bitmaps. Most native methods take the native address of an OpenCV Mat, as
 * returned by Mat.getNativeObjAddr(), and change that Mat in place. The exceptions are
 * findEdgesFilter, which works on packed int pixels, and sketchFilter, which works on byte buffers
 * with explicit strides. The Context passed to the constructor is kept so that loadImage can reach
 * the app's asset resources.
 */
package com.melbetec.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.renmetia.image.util.ImageUtils;

public class NativeFilterFunc {

	/**
	 * Set only by the constructor; loadImage reads its resources, so it needs a non-null Context.
	 */
	Context mContext;


	/**
	 * Instance methods that take a Mat address, for example from mat.getNativeObjAddr(); the Mat
	 * must stay unreleased until the call returns.
	 */
	public native void colorPencil(long matAddr);
	public native void colorBlackboard(long matAddr);
	
	public native void print(long matAddr);
	public native void cartoon(long matAddr);
	public native void waterColor1(long matAddr);
	public native void waterColor2(long matAddr);
	public native void crayon(long matAddr);
	public native void gouache(long matAddr);
	public native void pencilSketch(long matAddr);
	public native void pencilSketch2(long matAddr);
	public native void colorPencil2(long matAddr);
	public native void simpleSketch(long matAddr);
	public native void simpleSketch2(long matAddr);
	public native void blackWhite(long matAddr);
	public native void comicBlackWhite(long matAddr);
	public native void blackboard(long matAddr);
	public native void eightBit(long matAddr);
	public native void frameAssembler(long matAddr);
	public native void halftone(long matAddr);
	public native void imageHslAdjust(long matAddr, int hue, int saturation, int lightness);
	
	/**
	 * These four methods are keyed by the same int index, so a value written with setParam is read
	 * back with the matching getter for that index.
	 */
	public native void setParam(int index, int stock, float shadow);
	public native float getShadowValue(int index);
	public native int getStockValue(int index);
	
	public native void resetParam(int index);
	

	public NativeFilterFunc(Context c) {
		mContext = c;
	}

	/**
	 * Returns 0 for a null bitmap, so callers cannot tell a missing bitmap from one with zero
	 * width.
	 */
	public int getWidth(Bitmap bm) {
		if (bm != null) {
			return bm.getWidth();
		}
		return 0;
	}
	
	public int getHeight(Bitmap bm) {
		if (bm != null) {
			return bm.getHeight();
		}
		return 0;
	}
	
	/**
	 * The stride equals the width, so rows are packed back to back; pixels must hold at least
	 * width * height ints. A null bitmap leaves the array unchanged.
	 */
	public void getPixels(Bitmap bm, int[] pixels) {
		if (bm == null) return;
		int w = bm.getWidth();
		bm.getPixels(pixels, 0, w, 0, 0, w, bm.getHeight());
	}
	
	/**
	 * Null is ignored; once recycled, the bitmap can no longer be drawn or read.
	 */
	public void close(Bitmap bm) {
		if (bm == null) return;
		bm.recycle();
	}

	public Bitmap loadImage(String fileName, int dw, int dh, int maxSize) {
		Bitmap bmSrc = ImageUtils.loadAssetBitmap(mContext.getResources(), fileName);
		if (bmSrc == null) return null;

//		dw, dh is expected output size
		if (bmSrc.getWidth() != dw || bmSrc.getHeight() != dh) {
			// Scaling uses no filtering, so the result is a nearest-neighbour resize to exactly dw
			// by dh, ignoring the aspect ratio.
			Bitmap dstBm = Bitmap.createScaledBitmap(bmSrc, dw, dh, false);
			// The source is recycled only when the scaled bitmap is a different object; e.g. an
			// 800x600 asset loaded at 400x300 is replaced by the new bitmap, and the original is
			// freed.
			if (dstBm != null && dstBm != bmSrc) {
				bmSrc.recycle(); //delete src bitmap
				bmSrc = dstBm; // use dst bitamp
			}
		}
		
		return bmSrc;
	}

	public static native int[] findEdgesFilter(int[] pixels, int width, int height);
	public static native void beautifyImage(long matAddr, double threshold, int iterationCount);

	public static native void opencvOilPaint(long matAddr, int range);
	public static native void opencvSoftGlow(long matAddr);
	public static native void opencvSketchFilter(long matAddr, int width, int height, 
				long greyMatAddr, int lineWidth, long[] strokeMatAddrs);
	public static native void opencvFindEdgesFilter(long matAddr, int width, int height);
	public static native void opencvGaussianBlur(long matAddr, int radius);
	public static native void opencvMaximumComponent(long matAddr);
	public static native void opencvMinimumComponent(long matAddr);
	public static native void opencvColorControls(long matAddr, double hue, double saturation, double brightness);
	public static native void opencvCIWhitePointAdjust(long matAddr, int a, int r, int g, int b, int c);
	public static native void opencvBilinearDistort(long matAddr, double wavelength, double amplitude, double phase, double centerX, double centerY);
	/**
	 * The single-argument overload is the one BilinearFilter.processMat calls.
	 */
	public static native void opencvBilinearDistort(long matAddr);
	public static native void opencvZoomBlur(long matAddr, int strength, double offsetY, double offsetX);

	/**
	 * draw sketch picture
	 * @param srcPixels - source pixels
	 * @param srcWidth - bitmap width
	 * @param srcHeight - bitmap height
	 * @param srcStride - stride of bitmap
	 * @param dstPixels - target pixels
	 * @param dstWidth - width of dst bitmap
	 * @param dstHeight - height of dst bitmap
	 * @param dstStride - stride of dst bitmap
	 */
	public static native byte[] sketchFilter(byte[] srcPixels, int srcWidth, int srcHeight,
									 int srcStride, byte[] dstPixels, int dstWidth,
									 int dstHeight, int dstStride);
}
