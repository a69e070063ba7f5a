/*
 * Drives the start screen under Robolectric and checks its flows: the defaults it writes on first
 * launch and the splash fade, the Photos button's gallery pick, the camera capture after a
 * permission grant, and the dialog shown when the permission is refused. Each test builds the
 * activity through the shared controller, clicks a child of the button bar by index, then feeds
 * results back through the shadow activity. Picked and captured images both end in a crop screen
 * launch, checked by cropIntentAfterReturn, so the pick and capture tests differ only in where the
 * image path comes from.
 */
package com.renmetia.pencilsketchportrait;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.happysky.pencilsketch.R;
import com.renmetia.image.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewHomePageActivityTest extends SharedFileTest {

    /** The gallery's answer to a pick: one row whose DATA column holds the picked file's path. */
    public static class PickedImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/DCIM" + uri.getPath() + ".jpg"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports a successful start, so the provider can be queried.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shared by start() and cropIntentAfterReturn, which pauses and resumes this same controller;
     * the extra launches in the first test use their own controllers.
     */
    private ActivityController<NewHomePageActivity> controller = Robolectric.buildActivity(NewHomePageActivity.class);

    private NewHomePageActivity start() {
        return controller.setup().get();
    }

    /**
     * As the tests use it, index 0 is the capture button, 1 is Photos and 2 is Settings, following
     * the children's order in the button bar.
     */
    private void clickButton(NewHomePageActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.home_page_button_bar)).getChildAt(index).performClick();
    }

    /**
     * Delivers RESULT_OK for the given request, then expects the crop screen to start with
     * selectedIdx 0; the default of -1 makes a missing extra fail the check.
     */
    private Intent cropIntentAfterReturn(NewHomePageActivity activity, Intent request, int requestCode, Intent result) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(request, NewHomePageActivity.RESULT_OK, result);
        // Cycles the activity through pause and resume before reading its next started activity,
        // as happens when it comes back to the foreground from the gallery or camera.
        controller.pause().resume();
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(0, crop.getIntExtra("selectedIdx", -1));
        return crop;
    }

    @Test
    public void firstLaunchWritesDefaultsAndTheSplashFades() {
        NewHomePageActivity activity = start();
        // The same preference file that the activity fills in on first launch.
        SharedPreferences settings = app.getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0);
        assertEquals("jpg", settings.getString("save_format", null));
        assertEquals("photo sketch", settings.getString("save_path", null));
        assertTrue(ImageUtils.getAlbumPath().endsWith("/photo sketch"));

        // Advances the main looper clock by one second; the splash fade is expected to have
        // started within that time after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(activity.findViewById(R.id.splash_page).getAnimation());

        // Later launches read the stored album, and an empty one falls back to the default.
        settings.edit().putString("save_path", "my sketches").commit();
        // Each build runs onCreate again, which rereads save_path and resets the album path; an
        // empty string ends up on the default folder, like no value at all.
        Robolectric.buildActivity(NewHomePageActivity.class).setup();
        assertTrue(ImageUtils.getAlbumPath().endsWith("/my sketches"));
        settings.edit().putString("save_path", "").commit();
        Robolectric.buildActivity(NewHomePageActivity.class).setup();
        assertTrue(ImageUtils.getAlbumPath().endsWith("/photo sketch"));
    }

    @Test
    public void photosButtonPicksFromTheGalleryAndCropsThePickedPath() {
        // With the permission already granted, the Photos click goes straight to the gallery
        // instead of requesting it as in the refusal test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(PickedImages.class).create("picked");
        NewHomePageActivity activity = start();

        clickButton(activity, 1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(0, pick.requestCode);

        Intent crop = cropIntentAfterReturn(activity, pick.intent, 0,
                new Intent().setData(Uri.parse("content://picked/holiday")));
        assertEquals("/sdcard/DCIM/holiday.jpg", crop.getStringExtra("selectImage"));
    }

    @Test
    public void captureButtonAsksPermissionThenShootsIntoTheAlbum() {
        NewHomePageActivity activity = start();
        clickButton(activity, 0);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by calling onRequestPermissionsResult directly with request code
        // 3, the code for a capture.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1, capture.requestCode);
        // The activity is expected to create this temp file in the album before launching the
        // camera, and to hand it out through a FileProvider URI whose authority must match the one
        // used here.
        File photo = new File(ImageUtils.getAlbumPath(), "cameratemp.jpg");
        assertTrue(photo.exists());
        Uri expected = FileProvider.getUriForFile(activity, "com.happysky.pencilsketch.provider", photo);
        assertEquals(expected, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The camera returns no data, so the crop path has to come from the temp file itself.
        Intent crop = cropIntentAfterReturn(activity, capture.intent, 1, null);
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("selectImage"));
    }

    @Test
    public void refusedPermissionOffersTheMakersPermissionScreen() {
        NewHomePageActivity activity = start();
        clickButton(activity, 1);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drops what was started so far, so the null check below sees only what the denial starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial starts nothing on its own; it only shows the dialog.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Compared by action and data, because Intent does not define value equality.
        Intent expected = PermissionIntents.getPermissionIntent(activity);
        assertEquals(expected.getAction(), opened.getAction());
        assertEquals(expected.getData(), opened.getData());
    }
}
