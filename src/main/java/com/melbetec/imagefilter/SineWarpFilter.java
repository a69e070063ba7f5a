package com.melbetec.imagefilter;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * Distorts the image with a sine wave around its center, based on the coordinate mapping of BilinearFilter
 */
public class SineWarpFilter extends BilinearFilter{

    int width, height;

    double amplitude;
    double wavelength;
    double phase;
    double centerX, centerY;

    public SineWarpFilter(Bitmap bitmap, int waveLength, int amplitude, double phase) {
        super(bitmap);
        // Wavelength is forced to at least 1 and then doubled, so waveLength 10 gives one sine
        // cycle per 20 units of distance. setWavelength has to repeat this.
        this.wavelength = waveLength < 1 ? 1 : waveLength;
        this.wavelength *= 2;
        this.amplitude = amplitude < 1 ? 1 : amplitude;
        this.phase = phase;
        // mapCoordinates uses this size captured at construction.
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        this.offset = 1;
        this.centerX = 0.5;
        this.centerY = 0.5;
    }

    @Override
    public Bitmap applyToPixels(){
        // The pixel path also runs through processMat.
        return super.applyToMat();
    }

    public void setCenter(double x, double y){
        centerX = x;
        centerY = y;
    }

    public void setWavelength(int value){
        this.wavelength = value < 1 ? 1 : value;
        this.wavelength *= 2;
    }

    @Override
    public void processMat(Mat matSource) {
        NativeFilterFunc.opencvBilinearDistort(matSource.getNativeObjAddr(), wavelength, amplitude, phase, centerX, centerY);
    }

    @Override
    public double[] mapCoordinates(int screenX, int screenY, double x0, double y0) {

        //find the ratios to normalize screen coordinates
        //we want to keep this undistorted accross the image
        //but also consistent different image sizes (and aspect ratios)
        double xr = 1, yr = 1;
        // The shorter axis is stretched to match the longer one, e.g. 100x200 gives xr = 2, so the
        // rings do not depend on the aspect ratio.
        if(width < height)
            xr = height / (double) width; //tall aspect ratios have comparatively longer horizontal distances (in processing coordinate)
        else if(width > height)
            yr = width / (double) height; //wide images have comparatively longer vertical distances

        //these are absolute offset values, we still need to normalize around the center
        // These offsets center on the image middle, not on centerX/centerY.
        double hw = width / 2.0, hh = height / 2.0;
        double x = (screenX - hw) * xr, y = (screenY - hh) * yr; //compute coordinates relative to image center
        double d = Math.sqrt(x * x + y * y); //calc distance through Pythagoras
        double s = amplitude * Math.sin(2 * Math.PI * d / wavelength + phase); //sine function
        // The same s is added to both axes, then the ratio is undone and the result clamped to
        // 0..width-1 and 0..height-1.
        return new double[] {Math.min(width - 1, Math.max((x + s) / xr + hw, 0)), Math.min(height - 1, Math.max((y + s) / yr + hh, 0))}; //shift both coordinates by the sine value, clamped to the image
    }
}
