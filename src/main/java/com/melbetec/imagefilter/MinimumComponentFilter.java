package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * MinimumComponentFilter : gives each pixel the grey of its smallest color component
 */
public class MinimumComponentFilter extends ImageFilter {

    public MinimumComponentFilter(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void processMat(Mat matSource) {
        NativeFilterFunc.opencvMinimumComponent(matSource.getNativeObjAddr());
    }
}
