/*
 * Paints a bitmap with brush strokes through the native oil-paint routine. applyToPixels is sent
 * down the Mat path, so processMat receives the Mat's native address together with the brush
 * width.
 */
package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * OilPaintFilter : paints the image with brush strokes of the given width
 */
public class OilPaintFilter extends ImageFilter {

    int brushWidth;

    public OilPaintFilter(Bitmap bitmap, int brushWidth) {
        super(bitmap);
        this.brushWidth = brushWidth;
    }

    public void setBrushWidth(int brushWidth) {
        this.brushWidth = brushWidth;
    }

    @Override
    public Bitmap applyToPixels() {
        return applyToMat();
    }

    @Override
    public void processMat(Mat matSource) {
        // brushWidth is read at each run, so a setBrushWidth call takes effect on the next apply.
        NativeFilterFunc.opencvOilPaint(matSource.getNativeObjAddr(), brushWidth);
    }
}
