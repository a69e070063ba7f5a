/*
 * Robolectric tests of the photo editor MainActivity. The editor starts either on a bitmap handed
 * over through the static CropPhotoActivity.croppedResult or on a JPEG path. Rendering runs on
 * worker threads behind a progress dialog, so the helpers run the main looper until that dialog
 * closes, or join new threads, before reading the shown bitmap. Expected images are rebuilt
 * separately with NativeFilterFunc, OpenCV conversions and Canvas drawing, and compared by the
 * largest per-channel difference. Use counts in shared preferences under e_ keys order the effects
 * toolbar, and saving or sending raises them.
 */
package com.renmetia.pencilsketchportrait;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.happysky.pencilsketch.R;
import com.melbetec.imagefilter.NativeFilterFunc;
import com.renmetia.image.util.ImageUtils;
import com.share.ui.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SharedFileTest {

    /**
     * The preferences file shared with the home page; it holds the effect use counts.
     */
    private final SharedPreferences counts =
            RuntimeEnvironment.getApplication().getSharedPreferences(NewHomePageActivity.dataPrefsName, 0);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bitmap original;

    /**
     * Runs both before and after each test, so a handed-off bitmap never reaches another test.
     */
    @Before
    @After
    public void noCrop() {
        CropPhotoActivity.croppedResult = null;
    }

    /** 40x30 of gradients, a dark box and a bright disc, so every effect has something to work on. */
    public static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Gradients: red 40..235 across, green 60..234 down, and blue a product pattern
                // within 30..229.
                int c = Color.rgb(40 + x * 5, 60 + y * 6, (x * y * 7) % 200 + 30);
                // A dark box over x 6..15 and y 5..19.
                if (x > 5 && x < 16 && y > 4 && y < 20) c = Color.rgb(20, 30 + x, 60);
                // A bright disc of radius under the square root of 40, about 6.3, centred at (28,
                // 16). Its red 250 is what the scaling test looks for.
                if ((x - 28) * (x - 28) + (y - 16) * (y - 16) < 40) c = Color.rgb(250, 220, 90 + y);
                b.setPixel(x, y, c);
            }
        }
        return b;
    }

    /** Starts the editor on the picture, handed over as the crop screen does, or as a JPEG path. */
    private MainActivity start(boolean asFile, int page) throws Exception {
        // selectedIdx picks the filter page the editor starts on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selectedIdx", page);
        if (asFile) {
            File jpeg = File.createTempFile("photo", ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                picture().compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            intent.putExtra("selectImage", jpeg.getPath());
        } else {
            // Without a file path, the editor reads the static hand-off instead.
            CropPhotoActivity.croppedResult = picture();
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // A copy keeps the first image even if the editor later changes or recycles the bitmap it
        // shows.
        original = shown().copy(Bitmap.Config.ARGB_8888, false);
        return activity;
    }

    /** Lets the worker thread finish: runs the main looper until the progress dialog has gone. */
    private void await() throws InterruptedException {
        // Gives up after 30 s, failing with "worker timed out".
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Done once the latest dialog is not a progress dialog or is no longer showing.
            if (!(d instanceof ProgressDialog) || !d.isShowing()) {
                return;
            }
            assertTrue("worker timed out", System.currentTimeMillis() < end);
            // The short sleep gives the worker time to progress between looper runs.
            Thread.sleep(5);
        }
    }

    private ImageView imageView() {
        // The image view is the first child of view_root.
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.view_root)).getChildAt(0);
    }

    private Bitmap shown() {
        Bitmap b = ((BitmapDrawable) imageView().getDrawable()).getBitmap();
        // Fails if the view still holds a recycled bitmap.
        assertFalse(b.isRecycled());
        return b;
    }

    /** Lets the worker threads started since then finish, checks that the view holds no recycled bitmap meanwhile, then awaits their result. */
    private void awaitWorkers(Set<Thread> before) throws InterruptedException {
        // Joins each thread created since the snapshot whose default name starts with "Thread-",
        // as a plain new Thread is named.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
        // Checks the view once the workers are done, then lets the main looper deliver their
        // results.
        shown();
        await();
    }

    /** Clicks the button with this label, as bound by the layout's android:onClick. */
    private void press(String label) throws InterruptedException {
        // Searches the whole window, so buttons in fragments and bars are found too.
        find(activity.getWindow().getDecorView(), label).performClick();
        await();
    }

    private static View find(View view, Object label) {
        // A Class label matches by isInstance, and any other label matches a Button's text. The
        // search is depth-first and returns the first match, or null.
        if (label instanceof Class ? ((Class<?>) label).isInstance(view)
                : view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tool(int position) throws InterruptedException {
        ((ViewGroup) activity.findViewById(R.id.tool_bar)).getChildAt(position).performClick();
        await();
    }

    /** Releases a slider at the given position, as the user's drag ends. */
    private void release(int id, int progress) throws InterruptedException {
        SeekBar bar = activity.findViewById(id);
        // setProgress alone fires no release, so the release callback is called by hand after the
        // thread snapshot.
        bar.setProgress(progress);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        awaitWorkers(before);
    }

    /**
     * Returns the largest difference in any of the four 8-bit channels, alpha included, over all
     * pixels. For example, 0xff102030 against 0xff10203a gives 10.
     */
    private static int difference(Bitmap a, Bitmap b) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        int most = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                for (int shift = 0; shift < 32; shift += 8) {
                    most = Math.max(most, Math.abs((p >>> shift & 0xff) - (q >>> shift & 0xff)));
                }
            }
        }
        return most;
    }

    /**
     * Renders a sketch separately from the editor: the bitmap goes into a Mat, the native filter
     * runs in place, and the Mat is copied back into a new ARGB bitmap. release frees the Mat's
     * native memory.
     */
    private static Bitmap sketch(Bitmap src, java.util.function.LongConsumer filter) {
        Mat m = new Mat();
        Utils.bitmapToMat(src, m);
        filter.accept(m.getNativeObjAddr());
        Bitmap out = Bitmap.createBitmap(m.cols(), m.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, out);
        m.release();
        return out;
    }

    /** The base with the style texture stretched over it at this opacity. */
    private Bitmap textured(Bitmap base, int texture, int alpha) {
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        new Canvas(out).drawBitmap(((BitmapDrawable) activity.getResources().getDrawable(texture)).getBitmap(),
                null, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        return out;
    }

    @Test
    public void toolbarFollowsUseCountsAndEachKeyShowsItsEffect() throws Exception {
        // Counts of 50 for origin, 9 for crayon and 5 each for old1 and old9 order the first
        // toolbar keys, followed by the pencil sketch.
        counts.edit().putInt("e_origin", 50).putInt("e_crayon", 9).putInt("e_old1", 5).putInt("e_old9", 5).commit();
        start(true, 0);
        ViewGroup bar = activity.findViewById(R.id.tool_bar);
        // The toolbar holds 25 effect keys.
        assertEquals(25, bar.getChildCount());
        int[] expected = {R.drawable.e_nosketch_selected, R.drawable.e_crayon_normal, R.drawable.e_old_memory_normal,
                R.drawable.e_old_sculpt_normal, R.drawable.e_pencil_sketch_normal};
        for (int i = 0; i < expected.length; i++) {
            Drawable icon = ((ImageView) bar.getChildAt(i).findViewById(R.id.toolbar_icon)).getDrawable();
            Bitmap want = BitmapFactory.decodeResource(activity.getResources(), expected[i]);
            // getCurrent reads the state drawable's current image, so only origin, the active key
            // at start, shows its selected icon.
            assertTrue("icon " + i, ((BitmapDrawable) icon.getCurrent()).getBitmap().sameAs(want));
        }
        assertEquals(40, original.getWidth());
        assertEquals(30, original.getHeight());

        // A sketch key: the shown image is the crayon sketch of the picture.
        NativeFilterFunc natives = new NativeFilterFunc(activity);
        // Position 1 is crayon, by its count of 9.
        tool(1);
        assertTrue(difference(original, shown()) > 40);
        // The shown image must equal, exactly, a crayon render of the original.
        assertEquals(0, difference(sketch(original, natives::crayon), shown()));

        // Style keys 16, 19, 22 and 23 (positions 2, 20, 23, 24): their texture over the simple sketch.
        Bitmap simple = sketch(original, natives::simpleSketch);
        // Each entry is {toolbar position, texture, alpha}: alpha 127 for the first three styles
        // and 76 for the last.
        int[][] styles = {{2, R.drawable.memory_style, 127}, {20, R.drawable.bg2, 127}, {23, R.drawable.bg6, 127},
                {24, R.drawable.bg8, 76}};
        for (int[] style : styles) {
            tool(style[0]);
            assertTrue(difference(simple, shown()) > 20);
            // A tolerance of 2 per channel allows for rounding in the blend.
            assertTrue(difference(textured(simple, style[1], style[2]), shown()) <= 2);
        }

        // Key 24: a grey tone tinted amber (217, 129, 3).
        tool(3);
        // Blue must stay at or below 3, and green must follow red in the ratio 129/217. This is
        // checked by cross-multiplying within one red step: red 217 goes with green 129.
        int brightest = 0;
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                int p = shown().getPixel(x, y);
                assertTrue(Color.blue(p) <= 3);
                assertTrue(Math.abs(Color.green(p) * 217 - Color.red(p) * 129) <= 217);
                brightest = Math.max(brightest, Color.red(p));
            }
        }
        // A brightest red over 150 shows the brightened tone carried through the tint.
        assertTrue(brightest > 150);

        // Key 0, first whatever its count, shows the picture itself.
        tool(0);
        // Origin shows the unchanged picture.
        assertEquals(0, difference(original, shown()));
    }

    private View row(int seekBarId) {
        return (View) activity.findViewById(seekBarId).getParent();
    }

    private Fragment panel() {
        // The colour panel is the fragment in color_adjust_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.color_adjust_container);
    }

    @Test
    public void colourPanelShowsTheSketchValuesReRendersAndResets() throws Exception {
        start(false, 0);
        tool(1);
        Bitmap pencil = shown().copy(Bitmap.Config.ARGB_8888, false);
        // The round panel button is view_root's second child, and it hides while the panel shows.
        View button = ((ViewGroup) activity.findViewById(R.id.view_root)).getChildAt(1);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel().isVisible());
        assertEquals(View.INVISIBLE, button.getVisibility());

        // The sliders show the pencil sketch's values in force; hue and contrast rows are hidden.
        NativeFilterFunc natives = new NativeFilterFunc(activity);
        int pencilIndex = MainActivity.SketchType.Sketch_PencilSketch.ordinal();
        int width = natives.getStockValue(pencilIndex);
        SeekBar lineWidth = activity.findViewById(R.id.line_width_seekbar);
        SeekBar shadow = activity.findViewById(R.id.shadow_seekbar);
        // Line-width progress is the stock width minus 1, so width 1 is progress 0. Shadow
        // progress is the shadow value times 100, rounded.
        assertEquals(width - 1, lineWidth.getProgress());
        assertEquals(Math.round(natives.getShadowValue(pencilIndex) * 100), shadow.getProgress());
        assertEquals(View.VISIBLE, row(R.id.line_width_seekbar).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.shadow_seekbar).getVisibility());
        assertEquals(View.GONE, row(R.id.hue_seekbar).getVisibility());
        assertEquals(View.GONE, row(R.id.contrast_seekbar).getVisibility());

        // A new line width re-renders the sketch with it.
        release(R.id.line_width_seekbar, width + 3);
        // Releasing at progress width+3 stores width+4, by the same offset of one.
        assertEquals(width + 4, natives.getStockValue(pencilIndex));
        assertEquals(width + 3, lineWidth.getProgress());
        assertTrue(difference(pencil, shown()) > 30);

        // Brightness lightens what is shown.
        Bitmap wide = shown().copy(Bitmap.Config.ARGB_8888, false);
        // Progress 100 is the level that reset restores; 160 must raise mean brightness by more
        // than 20.
        release(R.id.brightness_seekbar, 160);
        assertTrue(brightness(shown()) > brightness(wide) + 20);

        // Reset: default line width and shadow, colour steps at zero, the first sketch again.
        activity.findViewById(R.id.reset_btn).performClick();
        // Reset renders on a worker, so the test waits for it.
        await();
        assertEquals(width, natives.getStockValue(pencilIndex));
        assertEquals(width - 1, lineWidth.getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.brightness_seekbar)).getProgress());
        // After reset the first pencil render comes back exactly.
        assertEquals(0, difference(pencil, shown()));

        // The panel's Done button hides it, the effects toolbar works again, and the round button
        // shows the panel again.
        ArrayList<View> done = new ArrayList<>();
        // Done is found by its text within the panel's views.
        panel().getView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel().isHidden());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Once the panel hides, toolbar keys render again.
        tool(0);
        assertEquals(0, difference(original, shown()));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel().isVisible());
    }

    /**
     * The mean of red, green and blue over all pixels, 0..255. A long sum keeps large images from
     * overflowing.
     */
    private static int brightness(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                sum += Color.red(p) + Color.green(p) + Color.blue(p);
            }
        }
        return (int) (sum / (3L * b.getWidth() * b.getHeight()));
    }

    private void assertRows(int lineWidth, int shadow, int hue, int contrast) {
        assertEquals(lineWidth, row(R.id.line_width_seekbar).getVisibility());
        assertEquals(shadow, row(R.id.shadow_seekbar).getVisibility());
        assertEquals(hue, row(R.id.hue_seekbar).getVisibility());
        assertEquals(contrast, row(R.id.contrast_seekbar).getVisibility());
    }

    @Test
    public void colourPanelFollowsTheSketchType() throws Exception {
        // Arguments run in the order line width, shadow, hue, contrast.
        final int v = View.VISIBLE, g = View.GONE;
        start(false, 0);
        ((ViewGroup) activity.findViewById(R.id.view_root)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At start, with origin active, only the colour rows show.
        assertRows(g, g, v, v);
        tool(2);
        assertRows(v, v, v, v);
        tool(13);
        assertRows(g, v, g, g);

        // Simple sketch: no shadow row, and a shadow change alone leaves the image as it is.
        tool(3);
        assertRows(v, g, g, g);
        Bitmap simple = shown();
        release(R.id.shadow_seekbar, 90);
        // assertSame: the same bitmap object is still shown, so nothing was re-rendered.
        assertSame(simple, shown());

        // Gouache: colour rows only; hue re-colours at once, and reset redraws the gouache itself.
        tool(7);
        // Gouache shows only the colour rows.
        assertRows(g, g, v, v);
        Bitmap gouache = shown().copy(Bitmap.Config.ARGB_8888, false);
        release(R.id.hue_seekbar, 160);
        assertTrue(difference(gouache, shown()) > 40);
        activity.findViewById(R.id.reset_btn).performClick();
        // This is checked with no await, so reset restores the gouache at once, and the hue slider
        // returns to progress 100.
        assertEquals(0, difference(gouache, shown()));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.hue_seekbar)).getProgress());

        // A style key keeps its texture through a contrast change.
        tool(16);
        // The style key shows every row except shadow.
        assertRows(v, g, v, v);
        Bitmap style = shown().copy(Bitmap.Config.ARGB_8888, false);
        release(R.id.contrast_seekbar, 100);
        // Contrast 100 leaves the style image unchanged.
        assertEquals(0, difference(style, shown()));
        release(R.id.contrast_seekbar, 0);
        // Contrast 0 changes the image, and the sampled pixels become grey, with channels within 1
        // of each other.
        assertTrue(difference(style, shown()) > 20);
        for (int x = 0; x < 40; x++) {
            // x % 30 keeps y inside the 30 rows, so the samples run along a wrapping diagonal.
            int p = shown().getPixel(x, x % 30);
            assertTrue(Math.abs(Color.red(p) - Color.green(p)) <= 1 && Math.abs(Color.red(p) - Color.blue(p)) <= 1);
        }
        activity.findViewById(R.id.reset_btn).performClick();
        await();
        // Reset brings back the unchanged style image.
        assertEquals(0, difference(style, shown()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void filterPagesStepThroughAllPagesWithTheirSliders() throws Exception {
        start(false, 0);
        String[] names = activity.getResources().getStringArray(R.array.filtername);
        assertEquals(31, names.length);
        // Prev on the first page stays put, with no wrap.
        assertEquals("1/31 Beautify", text(R.id.order_label));
        press("Prev");
        assertEquals("1/31 Beautify", text(R.id.order_label));
        SeekBar slider = activity.findViewById(R.id.alpha_seekbar);
        for (int page = 1; page < 31; page++) {
            Bitmap before = shown();
            press("Next");
            assertEquals((page + 1) + "/31 " + names[page], text(R.id.order_label));
            // Each page shows a new bitmap object.
            assertNotSame(before, shown());
            // Pages with a slider give its title, maximum and starting value; page index 24, shown
            // as 25/31, has "size", maximum 29 and value 4.
            String spec = page == 24 ? "size 29 4" : page == 25 ? "width 30 4" : page == 28 ? "width 25 10"
                    : page == 29 ? "wave length 45 25" : page == 30 ? "blur length 50 30" : null;
            assertEquals(spec != null ? View.VISIBLE : View.GONE, activity.findViewById(R.id.alpha_control).getVisibility());
            if (spec != null) {
                assertEquals(spec, text(R.id.alpha_seekbar_title) + " " + slider.getMax() + " " + text(R.id.alpha_seekbar_value));
            }
            if (page == 1) {
                // The memory style over the pencil lines of the beautified picture, whatever was shown before.
                Bitmap memory = shown().copy(Bitmap.Config.ARGB_8888, false);
                // The memory page is not just its texture over the original. After another key and
                // a Prev and Next, it renders the same image again.
                assertTrue(difference(textured(original, R.drawable.memory_style, 127), memory) > 20);
                tool(1);
                press("Prev");
                press("Next");
                assertEquals(0, difference(memory, shown()));
            }
            for (int x = 0; x < 40; x++) {
                int p = shown().getPixel(x, x % 30), o = original.getPixel(x, x % 30);
                if (page == 16) {
                    // Page index 16 binarizes, so every sample is pure black or pure white.
                    assertTrue(p == Color.BLACK || p == Color.WHITE);
                } else if (page == 22) {
                    // Page index 22 gives each pixel the grey of the original's largest channel.
                    int most = Math.max(Color.red(o), Math.max(Color.green(o), Color.blue(o)));
                    assertEquals(Color.rgb(most, most, most), p);
                }
            }
        }
        // Next on the last page stays on page 31.
        press("Next");
        assertEquals("31/31 Zoom Blur", text(R.id.order_label));
        press("Prev");
        assertEquals("30/31 Water Circle", text(R.id.order_label));
    }

    /** Taps the image at these fractions of the image view. */
    private void tap(double fx, double fy) throws InterruptedException {
        int[] view = new int[2], root = new int[2];
        imageView().getLocationOnScreen(view);
        activity.findViewById(R.id.activeroot).getLocationOnScreen(root);
        // The view's offset from activeroot, plus the fraction of the view's size, gives the touch
        // point.
        float x = (float) (view[0] - root[0] + fx * imageView().getWidth());
        float y = (float) (view[1] - root[1] + fy * imageView().getHeight());
        long now = SystemClock.uptimeMillis();
        // The tap's re-render runs on a new thread, so threads are snapshotted first.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        imageView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        imageView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        awaitWorkers(before);
    }

    @Test
    public void effectSliderAndTapReRunTheEffect() throws Exception {
        // Index 28 opens on page 29, Oil Paint.
        start(false, 28);
        assertEquals("29/31 Oil Paint", text(R.id.order_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alpha_control).getVisibility());
        press("Next");
        // The view is larger than the 40x30 picture, so tap fractions scale to image pixels:
        // (0.25, 0.7) becomes (10, 21).
        assertTrue(imageView().getWidth() > 40 && imageView().getHeight() > 30);

        // Water circle: the tapped point becomes the calm centre of the rings.
        Bitmap centred = shown().copy(Bitmap.Config.ARGB_8888, false);
        // Water circle starts centred at (20, 15), which keeps its original pixel.
        assertEquals(original.getPixel(20, 15), centred.getPixel(20, 15));
        tap(0.25, 0.7);
        assertTrue(difference(centred, shown()) > 30);
        // After the tap, (10, 21) is the unmoved centre.
        assertEquals(original.getPixel(10, 21), shown().getPixel(10, 21));

        // Zoom blur: a longer blur on release, and a tap moves the still centre there.
        press("Next");
        Bitmap blur30 = shown().copy(Bitmap.Config.ARGB_8888, false);
        // Progress 50 shows 60, so the shown value is progress plus 10; the starting 30 was
        // progress 20.
        release(R.id.alpha_seekbar, 50);
        assertEquals("60", text(R.id.alpha_seekbar_value));
        assertTrue(difference(blur30, shown()) > 10);
        Bitmap blur60 = shown().copy(Bitmap.Config.ARGB_8888, false);
        // A blur of 60 moves some channel by more than 60 from the original.
        assertTrue(difference(original, blur60) > 60);
        tap(0.25, 0.7);
        assertTrue(difference(blur60, shown()) > 30);
        // The tapped point (10, 21) becomes the still centre of the zoom.
        assertEquals(original.getPixel(10, 21), shown().getPixel(10, 21));
    }

    /**
     * A fake send activity named package + ".Send", labelled with the given text.
     */
    private static ResolveInfo target(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /** Opens the share dialog with the Share button and picks the item at this position. */
    private GridView share(int position) throws InterruptedException {
        press("Share");
        // The share dialog is the latest dialog, and it must close once an item is picked.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) find(dialog.getWindow().getDecorView(), GridView.class);
        // No item view is needed for the click; only the position and id count.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return grid;
    }

    @Test
    public void shareSavesToTheMediaStoreAndSendsTheSavedImage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        // Two targets are registered for image sends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send,
                Arrays.asList(target("com.example.notes", "Notes"), target("com.whatsapp", "WhatsApp")));
        // A crayon count of 2 puts crayon at toolbar position 1.
        counts.edit().putInt("e_crayon", 2).commit();
        start(false, 0);
        tool(1);
        Bitmap crayon = shown();

        // Save: "Save to sdcard" comes first, then the favoured app, then the rest.
        GridView grid = share(0);
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            // Labels are read from fresh item views built by the grid's adapter.
            labels[i] = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.share_label)).getText().toString();
        }
        // "Save to sdcard" comes first, then the favoured package even though it was registered
        // second, then the other target.
        assertEquals("Save to sdcard|WhatsApp|Notes", String.join("|", labels));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one image insert into the external media store.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("Image saved to \"" + ImageUtils.getAlbumPath() + "\"", ShadowToast.getTextOfLatestToast());
        // Saving raises the crayon count from 2 to 3.
        assertEquals(3, counts.getInt("e_crayon", 0));

        // A target gets the image saved to the album, as a content URI of the app's provider; without
        // storage nothing is sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, nothing is started and the count stays at 3.
        share(1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(3, counts.getInt("e_crayon", 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share(1);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // Sends use request code 1 and go to the favoured package.
        assertEquals(1, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.whatsapp", sent.intent.getComponent().getPackageName());
        File saved = new File(ImageUtils.getAlbumPath(), "appdata.jpg");
        // EXTRA_STREAM is the provider's content URI for appdata.jpg in the album folder.
        assertEquals(FileProvider.getUriForFile(activity, "com.happysky.pencilsketch.provider", saved),
                sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(40, decoded.getWidth());
        // The mean brightness must be within 4 of the shown crayon, allowing for JPEG loss.
        assertTrue(Math.abs(brightness(crayon) - brightness(decoded)) < 4);
        // The send raises the count from 3 to 4.
        assertEquals(4, counts.getInt("e_crayon", 0));
    }

    @Test
    public void navigationButtons() throws Exception {
        start(false, 0);
        Fragment toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.tool_bar_container);
        assertTrue(toolbar.isVisible());
        // Effects hides the toolbar, and a key tapped while it is hidden leaves the picture
        // unchanged.
        press("Effects");
        assertTrue(toolbar.isHidden());
        tool(1);
        assertEquals(0, difference(original, shown()));
        press("Effects");
        assertTrue(toolbar.isVisible());
        tool(1);
        // With the toolbar shown again, the key renders crayon.
        assertTrue(difference(original, shown()) > 40);

        // The promo page: Cancel flips back to the editor; View opens the store and flips too.
        ViewFlipper flipper = activity.findViewById(R.id.view_fliper);
        assertEquals(0, flipper.getDisplayedChild());
        // In the editor, ucad_cancel moves to page 1, and ucad_view returns to page 0 while
        // opening the store.
        activity.findViewById(R.id.ucad_cancel).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        activity.findViewById(R.id.ucad_view).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id="));

        // Closed while a page renders, its job held at the pencil textures: the progress dialog
        // goes at once, and the job finishes on a picture that is still whole.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Holding the AssetManager's monitor blocks a worker that synchronizes on it, so the
        // render cannot finish until this block exits.
        synchronized (activity.getAssets()) {
            find(activity.getWindow().getDecorView(), "Next").performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            find(activity.getWindow().getDecorView(), "Close").performClick();
            assertTrue(activity.isFinishing());
            // Destroyed while the worker waits: the progress dialog must close and the hand-off
            // bitmap must stay unrecycled.
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
            assertFalse(CropPhotoActivity.croppedResult.isRecycled());
        }
        // Leaving the lock lets the worker run on, and awaitWorkers joins it.
        awaitWorkers(before);
    }

    @Test
    public void bigPicturesAreScaledToAtMost1280() throws Exception {
        // Each entry is {input width, height, expected width, height}. The longer side becomes
        // 1280 and the ratio is kept, so 2000x1000 becomes 1280x640.
        for (int[] size : new int[][] {{2000, 1000, 1280, 640}, {1000, 2000, 640, 1280}}) {
            CropPhotoActivity.croppedResult = Bitmap.createScaledBitmap(picture(), size[0], size[1], true);
            // The intent has no path, so the hand-off bitmap is used.
            activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            assertEquals(size[2], shown().getWidth());
            assertEquals(size[3], shown().getHeight());
            // The disc centre (28, 16) maps to the scaled size: 1280 * 28 / 40 = 896 and 640 * 16
            // / 30 = 341. Its red 250 survives the scaling.
            assertEquals(250, Color.red(shown().getPixel(size[2] * 28 / 40, size[3] * 16 / 30)));
        }
    }
}
