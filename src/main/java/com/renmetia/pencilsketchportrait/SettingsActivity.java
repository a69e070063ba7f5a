/*
 * Settings screen whose preferences read and write the SharedPreferences file named by
 * NewHomePageActivity.settingsPrefsName; onCreate sets that name before onPostCreate loads the
 * preference XML. A shared change listener keeps the save format and save path summaries current,
 * run once with the stored value when bound and again after each change. Tapping the save format
 * toggles it between jpg and png, while rate and share start outside activities. The home button
 * closes the screen with RESULT_OK.
 */
package com.renmetia.pencilsketchportrait;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.happysky.pencilsketch.R;

import java.io.File;
import java.util.List;

/**
 * 
 * Setting page activity.
 * 
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Returns true to accept the new value; any key other than these two returns false, which
	 * rejects the change.
	 */
	private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            if (preference.getKey().equals("save_format")) {
                preference.setSummary(getResources().getString(R.string.pref_description_save_format) + value);
            } else if (preference.getKey().equals("save_path")) {
                // Shows the full folder: the external storage root, a separator, then the stored
                // folder name.
                preference.setSummary(Environment.getExternalStorageDirectory().toString() + File.separator + value);
            } else {
                return false;
            }
            return true;
        }
    };

	private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Toggles the format: stored "jpg" becomes "png", and anything else, including a
            // missing key read as "", becomes "jpg".
            if (preference.getKey().equals("save_format")) {
                SharedPreferences sp = getSharedPreferences(NewHomePageActivity.settingsPrefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("save_format",
                        sp.getString(preference.getKey(), "").equals("jpg") ? "png" : "jpg");
                editor.commit();
                // The value was written through the editor rather than by the preference, so the
                // listener is called by hand to refresh the summary; commit writes synchronously,
                // so this read sees the new value.
                preference.getOnPreferenceChangeListener().onPreferenceChange(preference,
                        sp.getString(preference.getKey(), ""));
            } else if (preference.getKey().equals("rate")) {
                onRate();
            } else if (preference.getKey().equals("share")) {
                shareApp();
            }
            // Reports every click as handled, whatever the key.
            return true;
        }
    };
    
    /**
     * Runs the listener once with the stored value so the summary is filled as soon as the screen
     * opens; a missing key passes "".
     */
    private void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        SharedPreferences sp = getSharedPreferences(NewHomePageActivity.settingsPrefsName,
                MODE_PRIVATE);
        changeListener.onPreferenceChange(preference, sp.getString(preference.getKey(), ""));
    }

    /**
     * Called from onPostCreate so it runs after onCreate has set the preferences file name; each
     * key looked up here must exist in the XML.
     */
    private void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_setting);
        bindPreferenceSummary(findPreference("save_path"));
        bindPreferenceSummary(findPreference("save_format"));
        findPreference("save_format").setOnPreferenceClickListener(clickListener);
        findPreference("rate").setOnPreferenceClickListener(clickListener);
        findPreference("share").setOnPreferenceClickListener(clickListener);
    }

    /**
     * Looks for activities that handle the market link; if the Google Play app is among them it is
     * targeted by class name so no chooser appears, otherwise the web store page is opened.
     */
    private void onRate() {
         Intent intent = new Intent(Intent.ACTION_VIEW,
         Uri.parse("market://details?id=" + this.getPackageName()));

        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).activityInfo.packageName.equals("com.android.vending")) {

                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName()));
                marketIntent.setClassName(apps.get(i).activityInfo.packageName,
                        apps.get(i).activityInfo.name);
                startActivity(marketIntent);
                return;
            }
        }
        // default go to google market
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }
    
    /**
     * Opens the system share sheet with a plain-text recommendation that ends in the app's store
     * link.
     */
    public void shareApp() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent
				.setType("text/plain");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"I\u2019ve been using PhotoSketch. It has many different image filter effects, can make you photos looks like sketchs. I think you may like it. Check it out and try:\n\n"
								+ "\tandroid version:\n\n"+"\thttps://play.google.com/store/apps/details?id="
								+ this.getPackageName());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Photo Sketch is a really good App, recommended for you");
		sendIntent.putExtra(Intent.EXTRA_TITLE,
				"Photo Sketch is a really good App, recommended for you");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(sendIntent);
	}

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Action bar calls exist only from Honeycomb on, and setHomeButtonEnabled is further
        // limited to Ice Cream Sandwich and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(true);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        getPreferenceManager().setSharedPreferencesName(NewHomePageActivity.settingsPrefsName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen and reports RESULT_OK to the caller.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }
}
