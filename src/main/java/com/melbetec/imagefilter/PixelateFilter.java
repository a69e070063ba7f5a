/*
 * Pixelates an image by splitting it into blockSize-by-blockSize tiles from the top-left corner
 * and filling each tile with the mean red, green and blue of its pixels, rewriting the passed
 * array in place. The right and bottom tiles are clipped to the image edge, so a 25-pixel-wide
 * image with blockSize 10 gets a last column of tiles 5 pixels wide. blockSize is set by the
 * constructor or setBlockSize and is read when filterPixels runs.
 */
package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class PixelateFilter extends ImageFilter {

    private int blockSize = 10;

    public PixelateFilter(Bitmap source, int blockSize) {
        super(source);

        this.blockSize = blockSize;
    }

    public void setBlockSize(int bSize) {
        blockSize = bSize;
    }

    @Override
    public void processMat(Mat matSource) {
        super.processMat(matSource);
    }

    @Override
    public int[] filterPixels(int[] pixels, int arrayLen, int w, int h) {
        if (blockSize == 1) {
            return pixels;
        } //block size = 1, means no change
        for (int x = 0; x < w; x += blockSize) {
            for (int y = 0; y < h; y += blockSize) {
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                //sum up the colors of all pixels in the block
                for (int p = 0; p < blockSize; p++) {
                    // These bounds checks clip edge tiles. A tile's top-left pixel is always
                    // inside the image, so count is at least 1 for any positive blockSize and the
                    // division below never divides by zero.
                    if (x + p < w) {
                        for (int q = 0; q < blockSize; q++) {
                            if (y + q >= h) {
                                break;
                            }

                            int pixel = (y + q) * w + (x + p);
                            r += Color.red(pixels[pixel]);
                            g += Color.green(pixels[pixel]);
                            b += Color.blue(pixels[pixel]);
                            count++;
                        }
                    }
                }

                //To get the mean value of the pixels
                r /= count;
                g /= count;
                b /= count;
                // Color.rgb makes the tile fully opaque, so source alpha is not carried over.
                int color = Color.rgb(r, g, b);

                //To apply the pixel to the whole block
                for (int p = 0; p < blockSize; p++) {
                    if (x + p < w) {
                        for (int q = 0; q < blockSize; q++) {
                            if (y + q >= h) {
                                break;
                            }
                            pixels[(y + q) * w + (x + p)] = color;
                        }
                    }
                }
            }
        }

        return pixels;
    }
}
