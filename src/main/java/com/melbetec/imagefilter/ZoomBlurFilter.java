package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

/**
 * ZoomBlurFilter : Applies an old-school zoom blur to the image
 */
public class ZoomBlurFilter extends ImageFilter {

    final int SAMPLE_COUNT = 64;

    int strength;
    double offsetX, offsetY;
    int centerXFixed, centerYFixed;
    /**
     * constructor to create a zoom blur filter object
     * @param bitmap :image to be processed
     * @param blurStrength blur strength
     * @param centerXOffset horizontal offset of the zoom center, relative to the width, clamped to [-2, 2]
     * @param centerYOffset vertical offset of the zoom center, relative to the height, clamped to [-2, 2]
     */
    public ZoomBlurFilter(Bitmap bitmap, int blurStrength, double centerXOffset, double centerYOffset){
        super(bitmap);
        setStrength(blurStrength);
        setOffset(centerXOffset, centerYOffset);
    }

    @Override
    public Bitmap applyToPixels(){
        return applyToMat();
    }

    public void setOffset(double centerXOffset, double centerYOffset){
        // Offsets are clamped to -2..2 so the zoom center stays within a bounded distance of the
        // image.
        this.offsetX = centerXOffset > 2 ? 2 : centerXOffset < -2 ? -2 : centerXOffset;
        this.offsetY = centerYOffset > 2 ? 2 : centerYOffset < -2 ? -2 : centerYOffset;
    }

    public void setStrength(int value){
        // Strength is at least 1.
        this.strength = value < 1 ? 1 : value;
    }

    @Override
    public void processMat(Mat matSource) {
        // The native call takes offsetY before offsetX.
        NativeFilterFunc.opencvZoomBlur(matSource.getNativeObjAddr(), strength, offsetY, offsetX);
    }

    //use fixed point arithmetic to improve performance, here 16 bits are assigned to numbers after decimal point
    @Override
    public int[] filterPixels(int[] pixels, int arrayLen, int w, int h) {
        //w << 15 is w / 2 in fixed point, i.e. the image center plus the scaled offset
        centerXFixed = (int)(w * offsetX * 32768) + (w << 15);
        // Fixed-point 16.16, where 32768 is 0.5, so the center sits at h / 2 + h * offsetY / 2.
        // For example, w = 200 with offsetX = 0.5 puts the x center at 150.
        centerYFixed = (int)(h * offsetY * 32768) + (h << 15);
        int[] srcColors = new int [pixels.length];
        // Samples are read from this copy because pixels is overwritten while the loop runs.
        System.arraycopy(pixels, 0, srcColors, 0, pixels.length);
        for (int x = 0; x < w; x++){
            for (int y = 0; y < h; y++) {
                //initialize accumulative color and position values
                int pixel = y * w + x;
                // Every sample is weighted 255, including this one, so the weights cancel into a
                // plain mean. totalSamples starts at 255, so the divisor is never zero.
                int r = Color.red(srcColors[pixel]) * 255;
                int g = Color.green(srcColors[pixel]) * 255;
                int b = Color.blue(srcColors[pixel]) * 255;
                int totalSamples = 255;

                int fixedX = (x << 16) - centerXFixed; //shift 16 bits, in fixed point
                int fixedY = (y << 16) - centerYFixed; //corresponding to 1.0 in normal fixed point numbers

                for (int f = 0; f < SAMPLE_COUNT; f++){
                    // Each step moves about strength / 16384 of the way toward the center, e.g.
                    // strength 256 moves 1/64 per step over 64 steps. Dividing by 16 before
                    // multiplying keeps the product smaller.
                    fixedX -= (fixedX / 16) * strength / 1024; //basic zoom blur method, zoom a little bit during each sample
                    fixedY -= (fixedY / 16) * strength / 1024;
                    // Adding 32768 rounds to the nearest pixel before dropping the fraction.
                    int newX = (centerXFixed + fixedX + 32768) / 65536;
                    int newY = (centerYFixed + fixedY + 32768) / 65536;

                    // Samples outside the image are skipped, so pixels near the edges average
                    // fewer samples.
                    if (newX < 0 || newX >= w || newY < 0 || newY >= h) continue; //if this spot is out of bound, skip this
                    int idx = newY * w + newX;
                    r += Color.red(srcColors[idx]) * 255;
                    g += Color.green(srcColors[idx]) * 255;
                    b += Color.blue(srcColors[idx]) * 255;
                    totalSamples += 255;
                }
                // Color.rgb makes the output fully opaque.
                pixels[pixel] = Color.rgb(Math.min(255, Math.max(0, r / totalSamples)), Math.min(255, Math.max(0, g / totalSamples)), Math.min(255, Math.max(0, b / totalSamples)));
            }
        }
        return pixels;
    }
}
