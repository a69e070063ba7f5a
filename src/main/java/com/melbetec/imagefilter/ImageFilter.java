package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * apply image filters
 */
public abstract class ImageFilter {

	/**
	 * Subclasses override filterPixels, processMat or postProcess; applyToPixels and applyToMat
	 * run them on this source without recycling it.
	 */
	private Bitmap source;
	public ImageFilter(Bitmap source) {
		this.source = source;
	}

	/**
	 * Method to be overridden on subclass
	 * @param srcPixels the pixels of source image
	 * @param arrayLen the length of source pixel array
	 * @param width image width
	 * @param height image height
	 * @return - the pixels of new image
	 */
	public int[] filterPixels(int[] srcPixels, int arrayLen, int width,
								 int height) {
		return srcPixels;
	}
	/**
	 * Method to be overridden on subclass
	 * @param mat - the image mat to be handled
	 */
	public void processMat(Mat mat) {
	}



	/**
	 * the post process method to be overridden on subclass
	 * @param bm - result image
	 * @return - new image or the given bitmap param
	 */
	public Bitmap postProcess(Bitmap bm) {
		return bm;
	}

	/*
    use java to copy pixels and handle them, then create a new bitmap to return
     */
	public Bitmap applyToPixels() {
		int width = source.getWidth();
		int height = source.getHeight();

		// One int per pixel, e.g. a 1000x800 image takes 800,000 ints (about 3.2 MB).
		int[] pixels = new int[width * height];
		// The stride equals the width, so row y starts at index y * width.
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		pixels = filterPixels(pixels, pixels.length, width, height);

        //use handled pixels to create new image
		Bitmap bm = Bitmap.createBitmap(pixels, width, height,Bitmap.Config.ARGB_8888);

		//then apply another bitmap filter if needed
        Bitmap result = postProcess(bm);

		// postProcess may return its input; the intermediate bitmap is recycled only when a
		// different one came back, so the returned bitmap stays usable.
		if (bm != result) {
			bm.recycle();
		}

		//return new bitamp after process
		return result;
	}

	/**
	 * use an OpenCV mat to handle the image
	 */
	public Bitmap applyToMat() {

        //create new mat handled
        Bitmap argb = source;
		// Sources in another config are copied to ARGB_8888 first. Only that copy is recycled
		// below, never the caller's source.
		if (source.getConfig() != Bitmap.Config.ARGB_8888) {
			argb = source.copy(Bitmap.Config.ARGB_8888, true);
		}

        Mat m = new Mat(argb.getHeight(), argb.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(argb, m);

		//handle mat
        processMat(m);

        //create new bitmap and copy mat pixels to it
		Bitmap bm = Bitmap.createBitmap(m.cols(), m.rows(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, bm);
        m.release();//release mat

        //release argb if clone one
        if (argb != source) {
            argb.recycle();
        }

        //and apply another bitmap filter if needed
        Bitmap result = postProcess(bm);

        if (bm != result) {
            bm.recycle();
        }

        return result;
	}
}
