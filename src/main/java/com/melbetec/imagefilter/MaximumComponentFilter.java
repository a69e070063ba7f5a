package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * MaximumComponentFilter : gives each pixel the grey of its largest color component
 */
public class MaximumComponentFilter extends ImageFilter {

    public MaximumComponentFilter(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void processMat(Mat matSource) {
        NativeFilterFunc.opencvMaximumComponent(matSource.getNativeObjAddr());
    }
}
