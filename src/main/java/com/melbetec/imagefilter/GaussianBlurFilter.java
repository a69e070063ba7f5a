/*
 * Blurs a bitmap with the native Gaussian blur. applyToPixels is sent down the Mat path, so
 * processMat receives the Mat's native address together with the current radius.
 */
package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * GaussianBlurFilter : blurs the image with a Gaussian kernel of the given radius
 */
public class GaussianBlurFilter extends ImageFilter {

    int radius;

    public GaussianBlurFilter(Bitmap bitmap, int radius) {
        super(bitmap);
        this.radius = radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap applyToPixels() {
        return applyToMat();
    }

    @Override
    public void processMat(Mat matSource) {
        // radius is read at each run, so a setRadius call takes effect on the next apply.
        NativeFilterFunc.opencvGaussianBlur(matSource.getNativeObjAddr(), radius);
    }
}
