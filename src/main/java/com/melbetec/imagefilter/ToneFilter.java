package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * ToneFilter : turns the image into a slightly brightened grey tone, ready to be tinted
 */
public class ToneFilter extends ImageFilter {

    public ToneFilter(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void processMat(Mat matSource) {
        // no hue rotation, no saturation, brightness raised by a tenth
        NativeFilterFunc.opencvColorControls(matSource.getNativeObjAddr(), 0, 0, 0.1);
    }
}
