/*
 * Applies simple per-pixel color filters to Android bitmaps as static methods. Each public filter
 * copies all source pixels into an int array in row-major order (index = row * width + column). It
 * rewrites every entry from that pixel's own channels and builds a new ARGB_8888 bitmap of the
 * same size from the array, so the source bitmap is left as it was. applyColorMatrix hands each
 * pixel to applyColorMatrixToPixel, and binarize is threshold with a fixed cut of 96. No state is
 * shared between calls, so they may run in any order.
 */
package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图像位图简单滤镜
 */
public class BitmapFilters {


    /**
     * Treats colorMatrix as a 4x5 row-major matrix of at least 20 floats. Each output channel is
     * the dot product of one row with (r, g, b, a), plus that row's fifth entry as an offset,
     * truncated to int. For example, red row {1.5, 0, 0, 0, 10} with r = 200 gives 310, which is
     * clamped to 255 below.
     */
    static int applyColorMatrixToPixel(int r, int g, int b, int a, float[] colorMatrix) {
        int newR = (int) (colorMatrix[0] * r + colorMatrix[1] * g + colorMatrix[2] * b +
                colorMatrix[3] * a + colorMatrix[4]);
        int newG = (int) (colorMatrix[5] * r + colorMatrix[6] * g + colorMatrix[7] * b +
                colorMatrix[8] * a + colorMatrix[9]);
        int newB = (int) (colorMatrix[10] * r + colorMatrix[11] * g + colorMatrix[12] * b +
                colorMatrix[13] * a + colorMatrix[14]);
        int newA = (int) (colorMatrix[15] * r + colorMatrix[16] * g + colorMatrix[17] * b +
                colorMatrix[18] * a + colorMatrix[19]);

        // Clamps every channel to 0..255 so each fits the single byte that Color.argb packs it
        // into; negative sums from negative coefficients become 0.
        if (newR > 255) newR = 255;
        if (newR < 0) newR = 0;
        if (newG > 255) newG = 255;
        if (newG < 0) newG = 0;
        if (newB > 255) newB = 255;
        if (newB < 0) newB = 0;
        if (newA > 255) newA = 255;
        if (newA < 0) newA = 0;

        return Color.argb(newA, newR, newG, newB);
    }

    /**
     * Averages red, green and blue into one gray level and keeps alpha; for (10, 20, 31) the sum
     * 61 / 3.0 = 20.33 truncates to 20.
     */
    public static Bitmap toGrayscale(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // getPixels with stride w packs rows back to back, which the loops below rely on by
        // walking offset (the start of row i) and pos (column j in that row).
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int r = Color.red(pixels[pos]);
                int g = Color.green(pixels[pos]);
                int b = Color.blue(pixels[pos]);
                int a = Color.alpha(pixels[pos]);
                int avg = (int) ((r + g + b) / 3.0);
                pixels[pos] = Color.argb(a, avg, avg, avg);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Posterizes the image to four colors of one palette chosen by paletteType, which must be
     * 0..30 because the table below holds 31 palettes; any other value throws
     * ArrayIndexOutOfBoundsException once a pixel is mapped.
     */
    public static Bitmap applyPalette(Bitmap source, int paletteType) {

        // each palette holds four RGB colors, from highlight (row 0) to shadow (row 3)
        int[][][] resourcePalettes = new int[][][]{
            {{246, 228, 178}, {126, 151, 158}, {184, 44, 43}, {27, 55, 77}},
            {{254, 252, 240}, {193, 62, 68}, {62, 88, 114}, {21, 22, 17}},
            {{250, 233, 227}, {218, 106, 48}, {93, 95, 97}, {30, 28, 29}},
            {{246, 216, 112}, {135, 120, 68}, {172, 86, 25}, {124, 15, 21}},
            {{255, 254, 250}, {234, 159, 71}, {219, 37, 38}, {59, 32, 121}},
            {{214, 208, 182}, {177, 142, 63}, {160, 29, 30}, {13, 15, 15}},
            {{217, 195, 128}, {63, 130, 123}, {201, 36, 70}, {29, 24, 18}},
            {{255, 255, 255}, {221, 216, 170}, {222, 79, 42}, {52, 104, 104}},
            {{242, 199, 120}, {210, 187, 160}, {140, 73, 30}, {56, 21, 13}},
            {{255, 255, 255}, {221, 72, 187}, {96, 68, 98}, {9, 5, 22}},
            {{255, 255, 255}, {92, 143, 42}, {213, 40, 108}, {28, 25, 23}},
            {{233, 231, 215}, {225, 102, 151}, {60, 124, 160}, {98, 22, 62}},
            {{253, 243, 75}, {94, 184, 103}, {222, 75, 62}, {68, 72, 56}},
            {{255, 255, 255}, {242, 198, 65}, {219, 37, 41}, {30, 29, 28}},
            {{255, 255, 255}, {48, 102, 185}, {220, 56, 37}, {5, 10, 10}},
            {{255, 255, 255}, {219, 40, 106}, {219, 38, 48}, {88, 35, 42}},
            {{242, 199, 120}, {210, 187, 160}, {140, 73, 30}, {56, 21, 13}},
            {{242, 199, 189}, {157, 117, 85}, {130, 5, 68}, {74, 19, 71}},
            {{245, 247, 160}, {96, 91, 144}, {219, 37, 35}, {5, 5, 5}},
            {{237, 180, 218}, {219, 41, 111}, {158, 70, 144}, {11, 9, 10}},
            {{255, 255, 255}, {114, 171, 211}, {218, 192, 86}, {13, 13, 13}},
            {{245, 250, 253}, {74, 141, 195}, {33, 71, 153}, {103, 32, 30}},
            {{255, 255, 255}, {48, 102, 185}, {220, 56, 37}, {5, 10, 10}},
            {{236, 228, 214}, {233, 189, 62}, {127, 155, 182}, {49, 48, 109}},
            {{232, 205, 65}, {160, 158, 167}, {226, 104, 45}, {64, 69, 86}},
            {{238, 217, 95}, {136, 132, 185}, {195, 34, 31}, {28, 45, 174}},
            {{220, 169, 58}, {80, 119, 158}, {197, 34, 32}, {57, 13, 12}},
            {{255, 255, 255}, {144, 191, 56}, {172, 30, 29}, {5, 5, 5}},
            {{221, 221, 221}, {181, 32, 33}, {37, 50, 157}, {9, 14, 16}},
            {{208, 234, 230}, {165, 140, 180}, {122, 134, 201}, {76, 89, 87}},
            {{252, 250, 135}, {219, 43, 122}, {60, 114, 121}, {102, 41, 75}}
        };

        int w = source.getWidth();
        int h = source.getHeight();
        int[] newColors = new int[w * h];
        source.getPixels(newColors, 0, w, 0, 0, w, h);

        //calc the avg luminance in the center area
        int total=0;
        int cenCount = 0;

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int avg = (int) ((Color.red(newColors[pos]) + Color.green(newColors[pos]) + Color.blue(newColors[pos])) / 3.0);  //calc average lum
                if (i > h / 5 && i < 4 * h / 5 && j > w / 5 && j < 4 * w / 5) {
                    cenCount++;
                    total += avg;
                }
            }
        }
        if (cenCount > 0) total = total / cenCount;

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int r = Color.red(newColors[pos]);
                int g = Color.green(newColors[pos]);
                int b = Color.blue(newColors[pos]);
                int alpha = Color.alpha(newColors[pos]);
                // Buckets the truncated channel average into 32-wide bands: 0..31 gives 0, 32..63
                // gives 1, 64..95 gives 2, and 96..255 would give 3..7 before the cap below.
                int idx = (int) ((r + g + b) / 3.0) / 32;
                if (idx > 2) idx = 3;
                // Row 3 - idx reverses the bucket so dark pixels take the shadow color and bright
                // ones the highlight; for example, average 150 gives idx 3 and row 0. Alpha is
                // carried over unchanged.
                newColors[pos] = Color.argb(alpha,
                        resourcePalettes[paletteType][3 - idx][0], resourcePalettes[paletteType][3 - idx][1], resourcePalettes[paletteType][3 - idx][2]);
            }
        }

        return Bitmap.createBitmap(newColors, w, h, Bitmap.Config.ARGB_8888);
    }


    /**
     * colorMatrix must hold at least 20 entries, laid out as applyColorMatrixToPixel reads them;
     * unlike the other filters, alpha is recomputed here too, from the matrix's fourth row.
     */
    public static Bitmap applyColorMatrix(Bitmap source, float[] colorMatrix) {

        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                pixels[pos] = applyColorMatrixToPixel(Color.red(pixels[pos]), Color.green(pixels[pos]), Color.blue(pixels[pos]),
                        Color.alpha(pixels[pos]), colorMatrix);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Replaces each color channel c with 255 - c and keeps alpha, so (200, 30, 0) becomes (55,
     * 225, 255), and inverting twice gives back the original pixels.
     */
    public static Bitmap invert(Bitmap source) {

        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int r = 255 - Color.red(pixels[pos]);
                int g = 255 - Color.green(pixels[pos]);
                int b = 255 - Color.blue(pixels[pos]);
                int a = Color.alpha(pixels[pos]);
                pixels[pos] = Color.argb(a, r, g, b);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Makes every pixel pure white or pure black by comparing its truncated channel average to
     * thresLum, keeping alpha.
     */
    public static Bitmap threshold(Bitmap source, int thresLum) {

        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        //calc the avg luminance in the center area
        int total=0;
        int avglum = 0;
        int cenCount = 0;

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int avg = (int) ((Color.red(pixels[pos]) + Color.green(pixels[pos]) + Color.blue(pixels[pos])) / 3.0);  //calc average lum
                if (i > h / 5 && i < 4 * h / 5 && j > w / 5 && j < 4 * w / 5) {
                    cenCount++;
                    total += avg;
                }
            }
        }
        if (cenCount > 0) avglum = total / cenCount;

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int r = Color.red(pixels[pos]);
                int g = Color.green(pixels[pos]);
                int b = Color.blue(pixels[pos]);
                int a = Color.alpha(pixels[pos]);
                int avg = (int) ((r + g + b) / 3.0);  //calc average lum
                // The comparison is strict, so an average equal to thresLum turns black; with
                // thresLum 96, (100, 90, 110) averages 100 and turns white.
                if (avg > thresLum)
                    pixels[pos] = Color.argb(a, 255, 255, 255);
                else
                    pixels[pos] = Color.argb(a, 0, 0, 0);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uses a fixed cut of 96: pixels whose channel average is 97 or more become white, and all
     * others become black.
     */
    public static Bitmap binarize(Bitmap source) {

        return threshold(source, 96);
    }

    /**
     * Tints gray toward brown by giving red three times and green twice the gray level, each
     * capped at 255, with blue left at the gray level; alpha is kept.
     */
    public static Bitmap toSepia(Bitmap source) {

        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0, offset = 0; i < h; i++, offset += w) {
            for (int j = 0, pos = offset; j < w; j++, pos++) {
                int r = Color.red(pixels[pos]);
                int g = Color.green(pixels[pos]);
                int b = Color.blue(pixels[pos]);
                int a = Color.alpha(pixels[pos]);
                // Integer division truncates the same way as the double-based averages in the
                // other filters. For average 100 the result is (255, 200, 100), and for 60 it is
                // (180, 120, 60).
                int avg = (r + g + b) / 3;
                r = avg + 2 * avg;
                if (r > 255) r = 255;
                g = avg + avg;
                if (g > 255) g = 255;
                b = avg;
                pixels[pos] = Color.argb(a, r, g, b);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
