package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * TintFilter : tints the image so that white becomes the given color
 */
public class TintFilter extends ImageFilter {

    int color = Color.WHITE;

    public TintFilter(Bitmap bitmap) {
        super(bitmap);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int[] filterPixels(int[] pixels, int arrayLen, int w, int h) {
        // Each channel is scaled by the tint's channel, e.g. red 200 with tint red 217 gives 170.
        for (int i = 0; i < w * h; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), Color.red(c) * Color.red(color) / 255,
                    Color.green(c) * Color.green(color) / 255, Color.blue(c) * Color.blue(color) / 255);
        }
        return pixels;
    }
}
