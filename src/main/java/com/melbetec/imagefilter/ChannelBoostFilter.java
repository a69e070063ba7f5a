package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 简单的通道加深滤镜,通道工作模式分四类
 * Doubles one color channel per pixel, chosen by a tiled pattern that depends on the mode.
 */
public class ChannelBoostFilter extends ImageFilter  {
    private int[] pattern = null;
    private int mode;

    /**
     * 创建滤镜,需要给定目标图像
     *
     * @param bitmap :目标图像
     * @param patternMode :工作模式
     */
    public ChannelBoostFilter(Bitmap bitmap, int patternMode) {
        super(bitmap);
        setMode(patternMode);
    }

    /**
     * Modes 0, 1 and 2 have their own patterns; any other value gets the default pattern.
     */
    private void setMode(int patternMode) {
        mode = patternMode;
        switch (mode) {
            case 0:
                pattern = new int[] {0, 1, 0, 2, 1, 2, 1, 0, 2, 0, 2, 1};
                break;
            case 1:
                pattern = new int[] {0, 1, 2 };
                break;
            case 2:
                pattern = new int[] {0, 1, 2, 2, 0, 1, 1, 2, 0};

                break;
            default:
                mode = PatternMode.THREE;
                pattern = new int[] {0, 1, 2,   0, 0, 1, 1, 1, 2, 0, 0, 1, 2, 2, 2,
                    0, 0, 1,   2, 0, 0, 1, 1, 1, 2, 2, 0, 1, 2, 2, 0, 0, 0,
                    1, 2, 2,    0, 1, 1, 1, 2, 2, 0, 1, 2, 2, 0, 0, 0, 1,
                    1, 2, 0,    1, 1, 2, 2, 2, 0, 1, 1, 2, 0, 0, 0, 1, 1,
                    2, 0,       1, 1, 2, 2, 2, 0};
                break;
        }
    }

    //loop through every pixel
    @Override
    public int[] filterPixels(int[] pixels, int arrayLen, int w, int h) {
        //pattern width and pattern height for each mode
        int[] patternWidth = new int[] {2, 1, 3, 5};
        // A pattern must hold exactly patternHeight[mode] * patternWidth[mode] entries (12, 3, 9,
        // 75). Mode indexes these arrays, so it must be 0..3.
        int[] patternHeight = new int[] {6, 3, 3, 15};
        //the pattern value picks the boosted channel: 0 = red, 1 = green, 2 = blue
        for (int x = 0; x < w; x++){
            for (int y = 0; y < h; y++) {
                int pixel = y * w + x;
                int r = Color.red(pixels[pixel]);
                int g = Color.green(pixels[pixel]);
                int b = Color.blue(pixels[pixel]);

                // Row y % patternHeight and column x % patternWidth, e.g. mode 0 at x = 3, y = 4
                // reads index 4 * 2 + 1 = 9, which is 0, so red is boosted.
                int pat = pattern[(y % patternHeight[mode]) * patternWidth[mode] + x % patternWidth[mode]];
                // Doubling saturates at 255, e.g. 100 becomes 200 and 200 becomes 255. The lower
                // bound never applies because channels are non-negative.
                if(pat == 0) r = Math.min(255, Math.max(0, 2 * r));
                if(pat == 1) g = Math.min(255, Math.max(0, 2 * g));
                if(pat == 2) b = Math.min(255, Math.max(0, 2 * b));

                pixels[pixel] = Color.argb(Color.alpha(pixels[pixel]), r, g, b); // set the pixel array to the new color value
            }
        }
        return pixels;
    }

    public static class PatternMode {
        public static int ZERO = 0;
        public static int ONE = 1;
        public static int TWO = 2;
        public static int THREE = 3;
    }

}
