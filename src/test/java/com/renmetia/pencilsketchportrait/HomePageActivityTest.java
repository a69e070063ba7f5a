/*
 * Robolectric tests of the home page: its 31 filter rows, the photo menu each row opens, and the
 * rate and promo buttons. A row tap opens an AlertDialog whose items start the library picker or
 * the camera for a result. That result then launches the editor with the photo path and the tapped
 * row's index, and later menus offer the last photo again for the crop screen. Helpers run the
 * main looper after each click so that dialogs and started intents exist before they are read.
 */
package com.renmetia.pencilsketchportrait;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.happysky.pencilsketch.R;
import com.renmetia.image.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest extends SharedFileTest {

    private static HomePageActivity start() {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    /** Taps a filter row and returns the photo menu it opens. */
    private static ListView openMenu(HomePageActivity activity, int row) {
        ((ViewGroup) activity.findViewById(R.id.list_root)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one that the row tap just opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static ShadowActivity.IntentForResult choose(HomePageActivity activity, ListView menu, String item) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by their text, and every match is clicked.
            if (item.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next activity started for a result off the queue.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void assertEditorIntent(Intent intent, String className, String path, int index) {
        assertEquals(className, intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("selectImage"));
        // The default -1 makes a missing index fail instead of matching row 0.
        assertEquals(index, intent.getIntExtra("selectedIdx", -1));
    }

    @Test
    public void listsEveryFilterWithThumbnailNumberAndStars() {
        HomePageActivity activity = start();
        String[] names = activity.getResources().getStringArray(R.array.filtername);
        String[] stars = activity.getResources().getStringArray(R.array.filterstar);
        ViewGroup list = activity.findViewById(R.id.list_root);
        // One row per filter, 31 in all.
        assertEquals(31, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            // Row numbers are 1-based, while names and star counts come from the string arrays by
            // 0-based index.
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewWithTag("index")).getText().toString());
            assertEquals(names[i], ((TextView) row.findViewWithTag("typename")).getText().toString());
            assertNotNull(((ImageView) row.findViewWithTag("typeimage")).getDrawable());
            int shown = 0;
            // Of the views tagged star1..star5, the number that are visible must equal the row's
            // count in filterstar.
            for (int s = 1; s <= 5; s++) {
                shown += row.findViewWithTag("star" + s).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(Integer.parseInt(stars[i]), shown);
        }

        // The placeholder shows on the first launch only, and a tap takes it away.
        assertNotNull(activity.findViewById(R.id.home_page_root).findViewWithTag("1000"));
        // Opening a menu removes the placeholder tagged "1000", and a second activity started
        // afterwards never shows it.
        openMenu(activity, 0);
        assertNull(activity.findViewById(R.id.home_page_root).findViewWithTag("1000"));
        assertNull(start().findViewById(R.id.home_page_root).findViewWithTag("1000"));
    }

    @Test
    public void photoMenuItemsCarryTheTappedFiltersIndex() {
        // Registers the PickedImages provider under the authority "picked", so the returned
        // content URI can be resolved to a file path.
        Robolectric.buildContentProvider(NewHomePageActivityTest.PickedImages.class).create("picked");
        HomePageActivity activity = start();

        ListView menu = openMenu(activity, 5);
        // Before any photo has been picked, the menu holds three items.
        assertEquals(3, menu.getCount());
        ShadowActivity.IntentForResult pick = choose(activity, menu, "Use Photo from Library");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The library pick uses request code 0.
        assertEquals(0, pick.requestCode);
        // With RESULT_OK and a content URI, the page resolves the path and starts the editor with
        // row 5's index.
        shadowOf(activity).receiveResult(pick.intent, HomePageActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/beach")));
        assertEditorIntent(shadowOf(activity).getNextStartedActivity(), MainActivity.class.getName(),
                "/sdcard/DCIM/beach.jpg", 5);

        menu = openMenu(activity, 7);
        ShadowActivity.IntentForResult capture = choose(activity, menu, "Take Photo with Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent names an output location. The camera result carries no data, so the
        // editor gets the fixed cameratemp.jpg in the album folder.
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture.intent, HomePageActivity.RESULT_OK, null);
        String photo = new File(ImageUtils.getAlbumPath(), "cameratemp.jpg").getAbsolutePath();
        assertEditorIntent(shadowOf(activity).getNextStartedActivity(), MainActivity.class.getName(), photo, 7);

        // Once a photo is picked the menu offers it again, for the crop screen.
        menu = openMenu(activity, 2);
        // The menu now holds four items: the earlier three plus "Use Selected Photo".
        assertEquals(4, menu.getCount());
        choose(activity, menu, "Use Selected Photo");
        // The reused photo goes to the crop screen, not to the editor, with row 2's index.
        assertEditorIntent(shadowOf(activity).getNextStartedActivity(), CropPhotoActivity.class.getName(), photo, 2);

        // Cleared so that any launch caused by Cancel would show up.
        shadowOf(activity).clearNextStartedActivities();
        choose(activity, openMenu(activity, 3), "Cancel");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateAndTheCustomAdPage() {
        HomePageActivity activity = start();
        // The rate button is the second child of the toolbar's first group, and it opens the app's
        // store page.
        ViewGroup tools = activity.findViewById(R.id.homepage_tool_bar);
        ((ViewGroup) tools.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.happysky.pencilsketch",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ViewFlipper flipper = activity.findViewById(R.id.view_fliper);
        // Page 1 of the flipper is the promo. View opens a market link and flips back to page 0,
        // and Cancel also returns to page 0.
        flipper.showNext();
        activity.findViewById(R.id.ucad_view).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertEquals(0, flipper.getDisplayedChild());
        flipper.showNext();
        activity.findViewById(R.id.ucad_cancel).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }
}
