package com.melbetec.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.renmetia.image.util.ImageUtils;

/**
 * Java side of the native filter library. Each native method must have a registered implementation
 * before it is called, or the call throws UnsatisfiedLinkError.
 */
public class NativeFilterFunc {

	Context mContext;


	public native void colorPencil(long obj);
	public native void colorBlackboard(long obj);
	
	public native void print(long obj);
	public native void cartoon(long obj);
	public native void waterColor1(long obj);
	public native void waterColor2(long obj);
	public native void crayon(long obj);
	public native void gouache(long obj);
	public native void pencilSketch(long obj);
	public native void pencilSketch2(long obj);
	public native void colorPencil2(long obj);
	public native void simpleSketch(long obj);
	public native void simpleSketch2(long obj);
	public native void blackWhite(long obj);
	public native void comicBlackWhite(long obj);
	public native void blackboard(long obj);
	public native void eightBit(long obj);
	public native void frameAssembler(long obj);
	public native void halftone(long obj);
	public native void imageHslAdjust(long obj, int hue, int saturation, int lightness);
	
	public native void setParam(int vector_index, int param_type, float val);
	public native float getShadowValue(int index);
	public native int getStockValue(int index);
	
	public native void resetParam(int vector_index);
	

	public NativeFilterFunc(Context c) {
		mContext = c;
	}

	/**
	 * A null bitmap reports size 0 instead of throwing.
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
	 * pixels must hold at least width * height ints, because the stride equals the width and rows
	 * are packed, e.g. 100x50 needs 5000.
	 */
	public void getPixels(Bitmap bm, int[] pixels) {
		if (bm == null) return;
		int w = bm.getWidth();
		bm.getPixels(pixels, 0, w, 0, 0, w, bm.getHeight());
	}
	
	/**
	 * After recycle the bitmap must not be drawn or read again.
	 */
	public void close(Bitmap bm) {
		if (bm == null) return;
		bm.recycle();
	}

	/**
	 * Returns null when decoding fails. Otherwise the result is exactly dw x dh without keeping
	 * the aspect ratio, and scaling without filtering gives nearest-neighbour sampling.
	 */
	public Bitmap loadImage(String fileName, int dw, int dh, int maxSize) {
		Bitmap bmSrc = ImageUtils.loadAssetBitmap(mContext.getResources(), fileName);
		if (bmSrc == null) return null;

//		dw, dh is expected output size
		if (bmSrc.getWidth() != dw || bmSrc.getHeight() != dh) {
			Bitmap dstBm = Bitmap.createScaledBitmap(bmSrc, dw, dh, false);
			// createScaledBitmap can hand back the same instance, so the source is recycled only
			// when a distinct bitmap came back.
			if (dstBm != null && dstBm != bmSrc) {
				bmSrc.recycle(); //delete src bitmap
				bmSrc = dstBm; // use dst bitamp
			}
		}
		
		return bmSrc;
	}

	public static native int[] findEdgesFilter(int[] pixels, int width, int height);
	public static native void beautifyImage(long bitmap, double threshold, int iterationCount);

	public static native void opencvOilPaint(long bitmap, int range);
	public static native void opencvSoftGlow(long bitmap);
	public static native void opencvSketchFilter(long bitmap, int width, int height, 
				long greyBitmap, int threshold, long[] strokePixels);
	public static native void opencvFindEdgesFilter(long bitmap, int width, int height);
	public static native void opencvGaussianBlur(long bitmap, int radius);
	public static native void opencvMaxinumComponent(long pixels);
	public static native void opencvMinimumComponent(long pixels);
	public static native void opencvColorControls(long pixels, double hue, double saturation, double brightness);
	public static native void opencvCIWhitePointAdjust(long pixels, int a, int r, int g, int b, int c);
	public static native void opencvBilinearDisort(long pixels, double x0, double y0, double x1, double y1, double gradient);
	public static native void opencvBilinearDisort(long pixels);
	public static native void opencvZoomBlur(long pixels, int blurLevel, double centerX, double centerY);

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
