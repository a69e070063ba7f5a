package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * GloomFilter : dulls the highlights with a soft glow of the image
 */
public class GloomFilter extends ImageFilter {

    public GloomFilter(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void processMat(Mat matSource) {
        NativeFilterFunc.opencvSoftGlow(matSource.getNativeObjAddr());
    }
}
