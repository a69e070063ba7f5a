/*
 * Acts as the start screen. It sets the album folder name from preferences, positions the button
 * bar and fades out the splash image after one second, showing the interstitial at that moment if
 * it has already loaded. The photo and capture buttons check the storage read permission and
 * request it with codes 4 and 3; onRequestPermissionsResult then opens the gallery or the camera,
 * or shows a dialog leading to the permission settings on denial. Gallery and camera results only
 * store a crop-screen intent in pendingIntent, and onResume starts it unless a loaded interstitial
 * is shown first.
 */
package com.renmetia.pencilsketchportrait;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.happysky.pencilsketch.R;
import com.share.ui.DesCipher;
import com.renmetia.image.util.ImageUtils;

import java.io.File;

public class NewHomePageActivity extends Activity {

    private String selectedImagePath;
    private InterstitialAd interstitialAd;
    /**
     * Set once an interstitial exists and its load has started, and cleared after the splash shows
     * the ad and in onDestroy. Because it is checked first, interstitialAd is never read while it
     * is still null.
     */
    public boolean adReady = false;
    /**
     * Crop-screen intent waiting for onResume; it is non-null only between a successful gallery or
     * camera result and the resume that starts it.
     */
    private Intent pendingIntent = null;
    /**
     * When true, loadInterstitialAd returns before creating an ad, so adReady stays false and no
     * interstitial is shown.
     */
    public static boolean adsDisabled;
    private ImageView splashView;

    private LinearLayout buttonBar;

    /**
     * Decrypts the interstitial id with HomePageActivity's static key; if that throws, the method
     * returns with interstitialAd null and adReady false.
     */
    private void loadInterstitialAd() {
        if (adsDisabled) {
            return;
        }

        String interstitialUnitId;
        try {
            interstitialUnitId = DesCipher.decrypt(HomePageActivity.encryptedInterstitialUnitId, HomePageActivity.cryptoKey);
        } catch (Exception e) {
            return;
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialUnitId);
        adReady = true;

        interstitialAd.loadAd(new AdRequest.Builder()
                .build());
    }

    /**
     * The settings file holds save_format and save_path, and the data file holds launch flags;
     * HomePageActivity reads the data file too.
     */
    public static String settingsPrefsName = "user_setting";
    public static String dataPrefsName = "data";

    /**
     * The first time the "hasLauched2.0" flag is missing, the defaults "jpg" and "photo sketch"
     * are written. Later launches read save_path and fall back to "photo sketch" if it is missing
     * or empty. Either way, the result becomes the album name behind ImageUtils.getAlbumPath.
     */
    private void initSaveDirectory() {
        SharedPreferences settings = getSharedPreferences(dataPrefsName, MODE_PRIVATE);
        boolean hasLaunched = settings.getBoolean("hasLauched2.0", false);
        String savePath = "photo sketch";
        if (!hasLaunched) {
            Editor editor = settings.edit();
            editor.putBoolean("hasLauched2.0", true);
            editor.commit();

            settings = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
            editor = settings.edit();
            editor.putString("save_format", "jpg");
            editor.putString("save_path", savePath);
            editor.commit();
        } else {
            SharedPreferences sp = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
            savePath = sp.getString("save_path", "photo sketch");
            if (savePath.equals("")) {
                savePath = "photo sketch";
            }
        }
        ImageUtils.setAlbumName(savePath);
    }

    private void bindViews() {
        buttonBar = (LinearLayout) findViewById(R.id.home_page_button_bar);
        splashView = (ImageView) findViewById(R.id.splash_page);
    }

    /**
     * Puts the bar's top at two thirds of the screen height minus half an icon width; with a
     * height of 1920 and an icon of 144, topMargin = 3840 / 3 - 72 = 1208. It runs in onCreate
     * before the first layout pass, so the params are changed in place.
     */
    private void positionButtonBar() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeight = metrics.heightPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
        params.topMargin = (2 * deviceHeight) / 3 - getResources().getDimensionPixelSize(R.dimen.home_page_icon_width) / 2;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * The full-size photo is written to cameratemp.jpg in the album folder, and result code 1
     * rebuilds the same path to find it.
     */
    private void openCamera() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String albumPath = ImageUtils.getAlbumPath();
        File photoFile = ImageUtils.prepareFile(albumPath, "cameratemp.jpg");

        if (photoFile != null) {
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = FileProvider.getUriForFile(NewHomePageActivity.this,
                        getPackageName() + ".provider", photoFile);
                takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                photoUri = Uri.fromFile(photoFile);
            }
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        startActivityForResult(takePicture, 1);
    }

    /**
     * Shown after a denied permission request; the positive button opens the screen that
     * PermissionIntents returns, and a touch outside the dialog does not dismiss it.
     */
    private void showPermissionDialog() {
        AlertDialog permissionDialog = new AlertDialog.Builder(this).setMessage(R.string.require_storage_permission)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.permission_dialog_positive_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = PermissionIntents.getPermissionIntent(NewHomePageActivity.this);
                        startActivity(intent);
                    }
                }).create();
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    private void openGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 0);
    }

    public void setSelectedImagePath(String filepath) {
        this.selectedImagePath = filepath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results only prepare pendingIntent, because onActivityResult runs before onResume and
        // onResume is where the crop screen starts.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String path = ImageUtils.getRealPathFromUri(uri, this);
                setSelectedImagePath(path);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(NewHomePageActivity.this, CropPhotoActivity.class);
                intent.putExtra("selectImage", selectedImagePath);
                // The filter index sent from this screen is 0 for both gallery and camera results.
                intent.putExtra("selectedIdx", 0);
                pendingIntent = intent;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File picFile = ImageUtils.prepareFile(ImageUtils.getAlbumPath(), "cameratemp.jpg");
                if (picFile != null) {
                    setSelectedImagePath(picFile.getAbsolutePath());

                    Intent intent = new Intent("android.media.action.VIEW");
                    intent.setClass(NewHomePageActivity.this, CropPhotoActivity.class);
                    intent.putExtra("selectImage", selectedImagePath);
                    intent.putExtra("selectedIdx", 0);
                    pendingIntent = intent;
                } else {
                    Toast.makeText(this, "Select Image Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else if (requestCode == 2) {
            // Code 2 is the settings screen. Whatever its result code, the save path is read again
            // so that a changed album name applies at once, with the same empty-string fallback as
            // initSaveDirectory.
            SharedPreferences sp = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
            String savePath = sp.getString("save_path", "photo sketch");
            if (savePath.equals("")) {
                savePath = "photo sketch";
            }
            ImageUtils.setAlbumName(savePath);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCaptureButton(View view) {
        // Checks READ_EXTERNAL_STORAGE before the camera opens; request code 3 sends a grant back
        // to openCamera.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            openCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_page_new);


        initSaveDirectory();

        bindViews();
        positionButtonBar();
        loadInterstitialAd();

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
        Handler handler = new Handler();
        // After one second the splash fades out. If the ad has loaded by then, it is shown and
        // adReady is cleared, so the isLoaded check in onResume no longer passes.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (adReady && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adReady = false;
                }
                splashView.startAnimation(anim);
            }
        }, 1 * 1000);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag means a splash runnable still posted after destruction does not show
        // the ad.
        adReady = false;
        super.onDestroy();
    }

    public void onPhotosButton(View view) {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // An empty result array means the request was interrupted, and nothing happens. A denial
        // of the first permission shows the settings dialog; a grant reopens the camera for code 3
        // or the gallery for code 4.
        if (grantResult.length > 0) {
            if (grantResult[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
            switch (requestCode) {
                case 3:
                    openCamera();
                    break;
                case 4:
                    openGallery();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        if (pendingIntent != null) {
            // If adReady and interstitialAd.isLoaded() both hold, interstitialAd.show() is called
            // and pendingIntent is kept for a later onResume. Otherwise the crop screen starts and
            // the intent is cleared, so it starts only once.
            if (adReady && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                startActivity(pendingIntent);
                pendingIntent = null;
            }
        }
        super.onResume();
    }

    public void onSettingButton(View view) {
        // Code 2 makes onActivityResult read the save path again when the settings screen closes.
        startActivityForResult(new Intent(this, SettingsActivity.class), 2);
    }

}
