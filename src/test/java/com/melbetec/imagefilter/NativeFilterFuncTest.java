/*
 * Robolectric tests of the native sketch bindings and of several pixel filters. Before each test
 * the editor class is loaded, which pulls in the native libraries, and all 16 sketch parameter
 * slots are reset to their defaults with -1. This keeps values set by one test out of the next.
 * Sketches rewrite a Mat in place, built from the editor test's 40x30 picture, and results are
 * compared by mean absolute channel difference.
 */
package com.melbetec.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renmetia.pencilsketchportrait.MainActivity;
import com.renmetia.pencilsketchportrait.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.LongConsumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativeFilterFuncTest {

    private NativeFilterFunc natives;

    @Before
    public void load() throws Exception {
        // The editor's static block loads OpenCV and the filter library.
        Class.forName(MainActivity.class.getName());
        // setParam(i, -1, -1) puts slot i back to its stock line width and shadow, as the second
        // test checks.
        natives = new NativeFilterFunc(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 16; i++) {
            natives.setParam(i, -1, -1);
        }
    }

    /**
     * Builds a fresh Mat from the test picture on each call, so every sketch starts from an
     * unaltered copy.
     */
    private static Mat picture() {
        Mat m = new Mat();
        Utils.bitmapToMat(MainActivityTest.picture(), m);
        return m;
    }

    /** Mean absolute difference per channel value. */
    private static double distance(Mat a, Mat b) {
        // NORM_L1 sums the absolute differences over every channel value. Dividing by pixels times
        // channels gives the mean, e.g. over 40x30x4 = 4800 values.
        return Core.norm(a, b, Core.NORM_L1) / (a.total() * a.channels());
    }

    @Test
    public void everySketchKeepsTheImageShapeAndHasItsOwnLook() {
        NativeFilterFunc f = natives;
        // Fifteen sketch entry points, each taking the native address of a Mat that it rewrites in
        // place.
        LongConsumer[] sketches = {f::simpleSketch, f::simpleSketch2, f::pencilSketch, f::pencilSketch2, f::blackboard,
                f::colorPencil, f::colorPencil2, f::comicBlackWhite, f::crayon, f::gouache, f::blackWhite,
                f::frameAssembler, f::print, f::waterColor1, f::waterColor2};
        Mat input = picture();
        List<Mat> looks = new ArrayList<>();
        for (int i = 0; i < sketches.length; i++) {
            Mat m = picture();
            sketches[i].accept(m.getNativeObjAddr());
            assertEquals("sketch " + i, CvType.CV_8UC4, m.type());
            assertEquals("sketch " + i, input.size(), m.size());
            // Each sketch must move the mean channel value by more than 10 from the input and
            // differ by more than 5 from every earlier sketch, so no two entries render the same
            // look.
            assertTrue("sketch " + i, distance(input, m) > 10);
            for (int j = 0; j < looks.size(); j++) {
                assertTrue("sketches " + j + " and " + i, distance(looks.get(j), m) > 5);
            }
            looks.add(m);
        }
    }

    @Test
    public void setParamKeepsEachSketchsValuesAndMinusOneRestoresTheDefault() {
        int[] stock = new int[16];
        float[] shadow = new float[16];
        for (int i = 0; i < 16; i++) {
            stock[i] = natives.getStockValue(i);
            shadow[i] = natives.getShadowValue(i);
            // Defaults: the stock value is at least 1 and the shadow lies within 0..1.
            assertTrue(stock[i] >= 1 && shadow[i] >= 0 && shadow[i] <= 1);
            // Slot i gets stock 1 + i % 10 (slot 12 gets 3) and shadow i/20, which runs up to 0.75
            // for slot 15.
            natives.setParam(i, 1 + i % 10, i / 20f);
        }
        for (int i = 0; i < 16; i++) {
            assertEquals(1 + i % 10, natives.getStockValue(i));
            assertEquals(i / 20f, natives.getShadowValue(i), 1e-6);
            // Passing -1 for both values restores the saved defaults rather than storing -1.
            natives.setParam(i, -1, -1);
            assertEquals(stock[i], natives.getStockValue(i));
            assertEquals(shadow[i], natives.getShadowValue(i), 1e-6);
        }

        // The sketch draws with the values in force.
        Mat thin = picture(), wide = picture();
        natives.simpleSketch(thin.getNativeObjAddr());
        // The SketchType ordinal is the slot index. Line width 9 with shadow 0.3 must change the
        // simple sketch by a mean over 3, and the slot is reset straight after.
        natives.setParam(MainActivity.SketchType.Sketch_SimpleSketch.ordinal(), 9, 0.3f);
        natives.simpleSketch(wide.getNativeObjAddr());
        natives.setParam(MainActivity.SketchType.Sketch_SimpleSketch.ordinal(), -1, -1);
        assertTrue(distance(thin, wide) > 3);
    }

    /**
     * 40x30 opaque pixels of random colour. The fixed seed gives the same image on every run, and
     * OR with 0xff000000 keeps alpha full over the 24 random colour bits.
     */
    private static Bitmap noise() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                b.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        return b;
    }

    @Test
    public void zoomBlurAndWaterCircleCentreWhereTheyAreSet() {
        Bitmap src = noise();
        // Zoom blur about (10, 21): offsets -0.5 across and 0.4 down from the middle.
        Bitmap zoom = new ZoomBlurFilter(src, 30, -0.5, 0.4).applyToMat();
        // (10, 21) is the middle (20, 15) moved by -0.5 of the half width 20 and 0.4 of the half
        // height 15. Only the still centre keeps its pixel, while (20, 15) and (28, 7) are
        // smeared.
        assertEquals(src.getPixel(10, 21), zoom.getPixel(10, 21));
        assertNotEquals(src.getPixel(20, 15), zoom.getPixel(20, 15));
        assertNotEquals(src.getPixel(28, 7), zoom.getPixel(28, 7));

        // Water circle about (10, 21), wave length 25: still at the centre and half a wave (25 px) away.
        SineWarpFilter warp = new SineWarpFilter(src, 25, 10, 0);
        // Before setCenter the rings centre on the middle (20, 15), which stays unmoved.
        assertEquals(src.getPixel(20, 15), warp.applyToMat().getPixel(20, 15));
        // Fractions (0.25, 0.7) of the 40x30 image give the pixel (10, 21).
        warp.setCenter(0.25, 0.7);
        Bitmap water = warp.applyToMat();
        assertEquals(src.getPixel(10, 21), water.getPixel(10, 21));
        // The pixel 25 px along the row from the centre is unmoved, while (22, 21), 12 px away,
        // and the old centre are displaced.
        assertEquals(src.getPixel(35, 21), water.getPixel(35, 21));
        assertNotEquals(src.getPixel(22, 21), water.getPixel(22, 21));
        assertNotEquals(src.getPixel(20, 15), water.getPixel(20, 15));
    }

    @Test
    public void pixelFiltersKeepAnUnwarpedImageTakeAnyModeAndTinyImages() {
        // With no warp, every pixel is sampled where it stands.
        Bitmap src = noise();
        int[] pixels = new int[40 * 30];
        src.getPixels(pixels, 0, 40, 0, 0, 40, 30);
        int[] unchanged = pixels.clone();
        // The clone is taken before filtering, so the expected values survive even if the filter
        // writes into the array it is given.
        assertArrayEquals(unchanged, new BilinearFilter(src).filterPixels(pixels, pixels.length, 40, 30));

        // A mode outside 0..3 gets the default pattern, mode 3's.
        assertTrue(new ChannelBoostFilter(src, 3).applyToPixels().sameAs(new ChannelBoostFilter(src, 7).applyToPixels()));

        // Pictures one or two pixels across have no centre area to average.
        Bitmap tiny = Bitmap.createBitmap(src, 0, 0, 2, 1);
        // On a 2x1 crop, binarize compares the mean of red, green and blue with 96: white above
        // it, black otherwise.
        int p = tiny.getPixel(0, 0);
        int expected = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 > 96 ? Color.WHITE : Color.BLACK;
        assertEquals(expected, BitmapFilters.binarize(tiny).getPixel(0, 0));
        // applyPalette must still return an image of the same width for so small a picture.
        assertEquals(2, BitmapFilters.applyPalette(tiny, 3).getWidth());
    }
}
