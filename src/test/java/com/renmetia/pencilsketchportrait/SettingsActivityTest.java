/*
 * Checks the settings screen under Robolectric: the save format toggle, the summaries shown for
 * format and folder, typing a new save folder through the start screen's Settings button, the rate
 * and share entries, and the up button. Most tests seed the preference file through start(), so
 * summaries begin at known values. renameFolder instead opens settings from a real start screen
 * and returns its result there, so the test can see the start screen re-derive its album path.
 */
package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;

import com.happysky.pencilsketch.R;
import com.renmetia.image.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Writes jpg and photo sketch before building the activity, so the summaries the tests read
     * start from those values.
     */
    private SettingsActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0).edit()
                .putString("save_format", "jpg").putString("save_path", "photo sketch").commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void click(Preference preference) {
        // Calls the preference's click listener directly instead of clicking a list row, so only
        // the listener's effect is exercised.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void formatToggleAndSummaries() {
        SettingsActivity activity = start();
        Preference format = activity.findPreference("save_format");
        assertEquals("Save format: jpg", format.getSummary().toString());
        // The folder summary is the external storage root joined to the stored folder name.
        assertEquals(Environment.getExternalStorageDirectory() + "/photo sketch",
                activity.findPreference("save_path").getSummary().toString());

        // Each click flips between jpg and png, updates the summary and stores the new format, so
        // two clicks bring it back to jpg.
        click(format);
        assertEquals("Save format: png", format.getSummary().toString());
        assertEquals("png", activity.getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0)
                .getString("save_format", null));
        click(format);
        assertEquals("Save format: jpg", format.getSummary().toString());
    }

    /** From the start screen's Settings button: types a save folder into its dialog and goes back. */
    private static Preference renameFolder(NewHomePageActivity home, String name) {
        ((ViewGroup) home.findViewById(R.id.home_page_button_bar)).getChildAt(2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // Request code 2 is what the start screen uses for settings; the same request intent is
        // later used to hand the result back.
        assertEquals(2, request.requestCode);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // Row 0 is the folder entry; clicking it opens a dialog whose text field has the
        // android.R.id.edit id.
        shadowOf(activity.getListView()).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work run before up navigation reads the result.
        shadowOf(Looper.getMainLooper()).idle();

        // Up navigation finishes settings with a result code, which is forwarded with no data to
        // the start screen; the test then expects the start screen to have reread save_path.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(home).receiveResult(request.intent, shadowOf(activity).getResultCode(), null);
        return activity.findPreference("save_path");
    }

    @Test
    public void saveFolderIsTypedAndTheStartScreenSavesThere() {
        NewHomePageActivity home = Robolectric.buildActivity(NewHomePageActivity.class).setup().get();
        Preference folder = renameFolder(home, "my drawings");
        assertEquals(Environment.getExternalStorageDirectory() + "/my drawings", folder.getSummary().toString());
        assertEquals("my drawings", home.getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0)
                .getString("save_path", null));
        assertTrue(ImageUtils.getAlbumPath().endsWith("/my drawings"));

        // An empty name leaves the album on the default folder, as a launch with an empty
        // save_path does.
        renameFolder(home, "");
        assertTrue(ImageUtils.getAlbumPath().endsWith("/photo sketch"));
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        SettingsActivity activity = start();
        // With no activity registered for the market intent, the rate entry falls back to the
        // store's web page.
        click(activity.findPreference("rate"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.happysky.pencilsketch"), web.getData());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registering an activity for the market intent makes it resolvable, and the rate entry
        // then targets that activity explicitly.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.happysky.pencilsketch")), store);
        click(activity.findPreference("rate"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.happysky.pencilsketch", market.getDataString());
        assertEquals("com.android.vending.AssetBrowserActivity", market.getComponent().getClassName());
    }

    @Test
    public void shareAppAndUpNavigation() {
        SettingsActivity activity = start();
        click(activity.findPreference("share"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.happysky.pencilsketch"));

        assertTrue(activity.getActionBar() != null);
        // The home item finishes the activity with RESULT_OK, the result that renameFolder passes
        // back to the start screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
