/*
 * Robolectric tests of the crop screen. The screen is started on a temporary JPEG of three colour
 * bands, and the crop is read back from the static CropPhotoActivity.croppedResult handed to the
 * editor; @After clears it so no test sees another's bitmap. The ratio icons are ordered by use
 * counts stored in shared preferences under Crop_ keys, and each use raises its count by one. The
 * touch tests feed synthetic MotionEvents to the CropImageView, and the last test checks that
 * MultiTouchDetector reports one pinch as begin, scale and end, with no tap.
 */
package com.renmetia.pencilsketchportrait;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.happysky.pencilsketch.R;
import com.share.ui.MultiTouchDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropPhotoActivityTest {

    /**
     * The preferences file the home page uses; here it holds the per-ratio use counts.
     */
    private final SharedPreferences data =
            RuntimeEnvironment.getApplication().getSharedPreferences(NewHomePageActivity.dataPrefsName, 0);

    private String photoPath;
    private ActivityController<CropPhotoActivity> controller;

    private CropPhotoActivity start() throws IOException {
        // The default width 200 gives a 2:1 photo.
        return start(200);
    }

    /** A photo 100 high in three bands: green, red, blue from left to right (0-50, 50-150, 150-). */
    private CropPhotoActivity start(int width) throws IOException {
        // The whole photo is first filled red.
        Bitmap photo = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        // The clip keeps green within x 0-50. A new Canvas drops that clip before blue fills x
        // 150-200, so with width 100 the blue area falls outside the bitmap and only green and red
        // show.
        canvas.clipRect(0, 0, 50, 100);
        canvas.drawColor(Color.GREEN);
        canvas = new Canvas(photo);
        canvas.clipRect(150, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours are later compared within a tolerance by assertColor.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        photoPath = file.getAbsolutePath();
        // selectedIdx 3 must be carried through to the editor intent, as apply checks.
        Intent intent = new Intent().putExtra("selectImage", photoPath).putExtra("selectedIdx", 3);
        controller = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup();
        // Runs the tasks posted to the main looper, so start-up work the screen posts is done
        // before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void clearHandOff() {
        CropPhotoActivity.croppedResult = null;
    }

    private static CropImageView cropView(CropPhotoActivity activity) {
        // The crop view is the first child of image_root.
        return (CropImageView) ((FrameLayout) activity.findViewById(R.id.image_root)).getChildAt(0);
    }

    private static Bitmap shown(CropPhotoActivity activity) {
        return ((BitmapDrawable) cropView(activity).getDrawable()).getBitmap();
    }

    private static void clickToolbar(CropPhotoActivity activity, int position) {
        ((ViewGroup) activity.findViewById(R.id.tool_bar)).getChildAt(position).performClick();
    }

    private static void clickTopBar(CropPhotoActivity activity, String label) {
        ViewGroup bar = activity.findViewById(R.id.crop_top_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Buttons are matched by their visible text, and every match is clicked.
            if (label.equals(((android.widget.Button) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    /** Applies the crop and returns the cropped image that goes on to the editor. */
    private Bitmap apply(CropPhotoActivity activity) {
        clickTopBar(activity, "Apply");
        // getNextStartedActivity takes the intent off the queue, so each apply sees only its own
        // launch.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photoPath, editor.getStringExtra("selectImage"));
        assertEquals(3, editor.getIntExtra("selectedIdx", 0));
        // The cropped bitmap travels through the static field, not through the intent.
        return CropPhotoActivity.croppedResult;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may be off by under 40, a margin for JPEG loss and blending at band edges.
        // The failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void ratiosFollowStoredCountsAndApplyCropsTheBox() throws IOException {
        // Counts 3 for 4:3 and 2 for 9:16 make these the first and second icons.
        data.edit().putInt("Crop_43", 3).putInt("Crop_916", 2).commit();
        CropPhotoActivity activity = start();

        // 4:3, the most used, is the first icon and the starting box.
        Bitmap cropped = apply(activity);
        // On the 200x100 photo a centred 4:3 box is about 133 wide, spanning x 33-167. Its left
        // edge therefore lies in green (0-50) and its right edge in blue (150-200).
        assertEquals(4 / 3f, cropped.getWidth() / (float) cropped.getHeight(), 0.05f);
        // The box is centred: it spans the red band and reaches into green and blue.
        assertColor(Color.GREEN, cropped.getPixel(2, cropped.getHeight() / 2));
        assertColor(Color.BLUE, cropped.getPixel(cropped.getWidth() - 3, cropped.getHeight() / 2));
        // Applying raises the 4:3 count from 3 to 4.
        assertEquals(4, data.getInt("Crop_43", 0));

        // Position 1 is 9:16, the second most used ratio.
        clickToolbar(activity, 1);
        cropped = apply(activity);
        assertEquals(9 / 16f, cropped.getWidth() / (float) cropped.getHeight(), 0.05f);
        // The 9:16 count goes from 2 to 3.
        assertEquals(3, data.getInt("Crop_916", 0));
    }

    @Test
    public void aCropOfTheWholePhotoOutlivesTheScreen() throws IOException {
        // The 1:1 box covers all of a square photo.
        Bitmap cropped = apply(start(100));
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        // The handed-off bitmap must still be usable after the screen is paused, stopped and
        // destroyed.
        controller.pause().stop().destroy();
        assertFalse(cropped.isRecycled());
        // x 10 lies in the green band.
        assertColor(Color.GREEN, cropped.getPixel(10, 50));
    }

    @Test
    public void originHandsTheWholeImage() throws IOException {
        // A count of 5 puts origin first, at toolbar position 0.
        data.edit().putInt("Crop_origin", 5).commit();
        CropPhotoActivity activity = start();

        // Tapping origin starts the editor at once, with no Apply, and hands over the whole
        // 200x100 image.
        clickToolbar(activity, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(200, CropPhotoActivity.croppedResult.getWidth());
        assertEquals(100, CropPhotoActivity.croppedResult.getHeight());
        // The origin count goes from 5 to 6.
        assertEquals(6, data.getInt("Crop_origin", 0));
    }

    @Test
    public void mirrorFlipsAndRotateSwapsTheSides() throws IOException {
        CropPhotoActivity activity = start();
        // Mirror flips left to right: blue from the right band appears at x 10 and green at x 190.
        clickTopBar(activity, "Mirror");
        assertColor(Color.BLUE, shown(activity).getPixel(10, 50));
        assertColor(Color.GREEN, shown(activity).getPixel(190, 50));

        // Rotate turns 200x100 into 100x200. After the mirror, the blue band lands at the top, so
        // (50, 10) is blue.
        clickTopBar(activity, "Rotate");
        assertEquals(100, shown(activity).getWidth());
        assertEquals(200, shown(activity).getHeight());
        assertColor(Color.BLUE, shown(activity).getPixel(50, 10));
    }

    private static void drag(CropImageView view, float x, float y, float toX, float toY) {
        // One pointer goes down, makes a move to the midpoint and one to the target, and lifts,
        // with events 10 ms apart.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void touchResizesAndMovesTheCropBox() throws IOException {
        CropPhotoActivity activity = start();
        CropImageView view = cropView(activity);
        float x = view.getWidth() / 2f;
        // For a 2:1 photo fitted to view width W, the image is W/2 high. The 1:1 box is then W/2
        // square, and its bottom edge sits at y + W/4.
        float y = view.getHeight() / 2f;
        // The 2:1 photo fills the width, so the 1:1 box is half as high as the view is wide.
        float boxBottom = y + view.getWidth() / 4f;

        // Dragging the bottom edge handle up by 20 shrinks the box by 40 both ways.
        drag(view, x, boxBottom - 1, x, boxBottom - 21);
        // Dragging the inside to the left moves it to the green left edge.
        drag(view, x, y, 0, y);

        // The first drag grabs 1 px inside the bottom edge so that the handle is hit. The second
        // drag overshoots to x 0, and the box stops at the photo's left edge.
        Bitmap cropped = apply(activity);
        assertEquals(cropped.getWidth(), cropped.getHeight(), 2);
        // The box shrinks to W/2 - 40 view pixels, which is 100 - 40 * 200 / W photo pixels; for W
        // = 400 that is 80.
        assertEquals(100 - 40 * 200f / view.getWidth(), cropped.getHeight(), 3);
        // Pinned at the left, an 80-wide box spans x 0-80, so it has green on its left and red on
        // its right.
        assertColor(Color.GREEN, cropped.getPixel(2, cropped.getHeight() / 2));
        assertColor(Color.RED, cropped.getPixel(cropped.getWidth() - 3, cropped.getHeight() / 2));
    }

    private static MotionEvent touch(int action, float... xs) {
        // Pointer i gets id i and x xs[i], with every pointer at y 50.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchBeginsAndEndsOnceWithNoTap() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each listener callback by name and returns false from boolean
        // methods and null otherwise.
        MultiTouchDetector detector = new MultiTouchDetector((MultiTouchDetector.Listener) Proxy.newProxyInstance(
                MultiTouchDetector.Listener.class.getClassLoader(), new Class<?>[] {MultiTouchDetector.Listener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Pointer index 1, shifted into the action, marks the second finger for POINTER_DOWN and
        // POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200));
        // A single move widens the gap from 100 to 170.
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 260));
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 90, 260));
        detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 90));
        // Exactly one begin, one scale and one end are reported, with no tap callback after the
        // last finger lifts.
        assertEquals("[onBegin, onScale, onEnd]", calls.toString());
    }
}
