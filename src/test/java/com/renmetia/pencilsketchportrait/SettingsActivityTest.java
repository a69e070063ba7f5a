package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0).edit()
                .putString("save_format", "jpg").putString("save_path", "photo sketch").commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void formatToggleAndSummaries() {
        SettingsActivity activity = start();
        Preference format = activity.findPreference("save_format");
        assertEquals("Save format: jpg", format.getSummary().toString());
        assertEquals(Environment.getExternalStorageDirectory() + "/photo sketch",
                activity.findPreference("save_path").getSummary().toString());

        click(format);
        assertEquals("Save format: png", format.getSummary().toString());
        assertEquals("png", activity.getSharedPreferences(NewHomePageActivity.settingsPrefsName, 0)
                .getString("save_format", null));
        click(format);
        assertEquals("Save format: jpg", format.getSummary().toString());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        SettingsActivity activity = start();
        click(activity.findPreference("rate"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.happysky.pencilsketch"), web.getData());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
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
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
