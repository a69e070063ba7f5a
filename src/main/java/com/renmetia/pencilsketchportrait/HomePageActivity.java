/*
 * Shows a list of sketch filters built from three parallel string-array resources; tapping a
 * filter records its index and opens a context menu on the root layout offering the gallery, the
 * camera or the previously chosen photo. Gallery and camera results come back through
 * onActivityResult with request codes 0 and 1, which pass the image path and filter index to
 * MainActivity as intent extras, while the "Use Selected Photo" entry goes to CropPhotoActivity.
 * onCreate also decrypts the ad unit ids with the shared static key, places a banner, and loads an
 * interstitial that shows itself when loaded and retries after failed loads. On the very first
 * launch it adds a tagged placeholder image, which the next filter tap removes.
 */
package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.happysky.pencilsketch.R;
import com.share.ui.DesCipher;
import com.renmetia.image.util.ImageUtils;
import com.melbetec.layout.DensityHelper;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomePageActivity extends Activity {

    /**
     * Filter display names that drive the row count; filterImages and filterStars are indexed in
     * step with this array, so each must have at least as many entries.
     */
    private String[] filterNames;

    /**
     * Drawable resource names resolved with getIdentifier; each must name a bitmap drawable,
     * because populateFilterList casts the drawable to BitmapDrawable.
     */
    private String[] filterImages;

    /**
     * Star counts stored as decimal strings and read with Integer.parseInt, so a non-numeric entry
     * throws while the list is being built.
     */
    private String[] filterStars;

    /**
     * Index of the last tapped filter, sent on as the "selectedIdx" extra; it stays 0 until a row
     * is tapped.
     */
    private int selectedIndex;

    private DensityHelper helper;

    private RelativeLayout rootLayout;

    private ViewFlipper flipper;

    private int columnCount;

    private LinearLayout toolBar;

    private LinearLayout listRoot;

    /**
     * Absolute path of the last gallery or camera image, passed on as the "selectImage" extra and
     * reused by the third context-menu entry.
     */
    private String selectedImagePath;

    /**
     * Set once a gallery or camera result arrives and reset in onCreate; it decides whether the
     * context menu offers entry 3 and whether that entry acts.
     */
    boolean hasSelectedImage;

    private AdView adView;

    private InterstitialAd interstitialAd;

    /**
     * Tag that marks the first-launch placeholder image, so selectFilter and loadNewImage can find
     * and remove it with findViewWithTag.
     */
    private final String placeholderTag = "1000";

    /**
     * Filled in by onCreate; if decryption throws, the ids stay empty and the ad views receive the
     * empty id.
     */
    private String adUnitId = "";
    private String interstitialUnitId = "";

    /**
     * Public and static so that NewHomePageActivity can decrypt the interstitial id with the same
     * key and ciphertext.
     */
    public static String cryptoKey = "YOUR_CIPHER_KEY";
    public static String encryptedAdUnitId = "7DE3C71ECE95A05A04986345D7B09D60D0E21CA6C2AD00530726875CC41D3A962084E1BB8F1C31DB";
    public static String encryptedInterstitialUnitId = "7DE3C71ECE95A05A04986345D7B09D60D0E21CA6C2AD0053A8685C2715D953358B28E9C4250AB4F1";

    /**
     * 初始化控件
     */
    private void initViews() {
        // Must run after setContentView, because each findViewById here needs the inflated layout.
        helper = new DensityHelper(this);
        flipper = (ViewFlipper) findViewById(R.id.view_fliper);
        rootLayout = (RelativeLayout) findViewById(R.id.home_page_root);
        rootLayout.setBackgroundColor(Color.BLACK);

        filterNames = getResources().getStringArray(R.array.filtername);
        filterImages = getResources().getStringArray(R.array.filterimage);
        filterStars = getResources().getStringArray(R.array.filterstar);
        columnCount = helper.getColumnCount();
        listRoot = (LinearLayout) findViewById(R.id.list_root);
    }

    /**
     * Removes the placeholder, stores the tapped index and then opens the photo-source menu
     * through loadNewImage, so the chosen index is already set when a result arrives.
     */
    private void selectFilter(int index) {
        View placeholder = rootLayout.findViewWithTag(placeholderTag);
        if (placeholder != null) {
            rootLayout.removeView(placeholder);
        }
        selectedIndex = index;
        loadNewImage(findViewById(R.id.toolbar_open));
    }

    private boolean shouldShowCustomAd() {
        return false;
    }

    /**
     * Read by onBackPressed and cleared by showNextPage.
     */
    private boolean showingCustomAd = false;

    private void openCustomAd() {
        startActivity(new Intent(this, CustomAdActivity.class));
    }

    /**
     * Advances the ViewFlipper one page with slide animations; the cancel and view buttons and the
     * back key use it to leave the ad page.
     */
    private void showNextPage() {
        flipper.setInAnimation(this, R.anim.push_left_in);
        flipper.setOutAnimation(this, R.anim.push_right_out);
        flipper.showNext();
        showingCustomAd = false;
    }

    /**
     * Opens a store listing through a market: URI, then moves the flipper on, so the next page is
     * showing when the user returns.
     */
    private void openMarketPage() {
        Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.UCMobile.intl&referrer=utm_source%3Dsample_partner%2540pt-SampleApp"));
        startActivity(gotoMarket);
        showNextPage();
    }

    /**
     * 填充列表
     */
    private void populateFilterList() {
        // Inflates one homepage_list row per filter and finds its children by tag, so the row
        // layout must carry the tags index, typeimage, typename, lock and star1 to star5.
        for (int i = 0; i < filterNames.length; i++) {
            FrameLayout layer = (FrameLayout) View.inflate(this, R.layout.homepage_list, null);
            TextView index = (TextView) layer.findViewWithTag("index");
            // The label is 1-based: the first filter reads "1".
            index.setText(String.valueOf(i + 1));
            ImageView image = (ImageView) layer.findViewWithTag("typeimage");
            // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws,
            // so each filterImages entry must match a drawable file name.
            int resId = getResources().getIdentifier(filterImages[i], "drawable", getPackageName());
            Bitmap b = ((BitmapDrawable) getResources().getDrawable(resId)).getBitmap();
            image.setImageBitmap(b);
            TextView filtername = (TextView) layer.findViewWithTag("typename");
            filtername.setText(filterNames[i]);
            ImageView locked = (ImageView) layer.findViewWithTag("lock");
            locked.setVisibility(View.GONE);
            int numOfStars = Integer.parseInt(filterStars[i]);
            // Stars change only for counts 1 to 4: with 3, star1 to star3 are shown and star4 and
            // star5 are hidden; a count of 0, 5 or more leaves the layout's own visibility
            // untouched.
            if (numOfStars > 0 && numOfStars < 5) {
                for (int j = 0; j < numOfStars; j++) {
                    ImageView star = (ImageView) layer.findViewWithTag(
                            "star" + (j + 1));
                    star.setVisibility(View.VISIBLE);
                }
                for (int j = numOfStars; j < 5; j++) {
                    ImageView star = (ImageView) layer.findViewWithTag(
                            "star" + (j + 1));
                    star.setVisibility(View.GONE);
                }
            }

            // A final copy lets each listener capture its own row index instead of the loop
            // variable.
            final int filterIndex = i;
            layer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectFilter(filterIndex);
                }
            });

            listRoot.addView(layer);
        }
    }

    private void setupToolBar() {
        toolBar = (LinearLayout) findViewById(R.id.homepage_tool_bar);

        // Inflates toolbar_pro and attaches it as a child of the toolbar layout.
        View.inflate(this, R.layout.toolbar_pro, toolBar);
    }

    public void setSelectedImagePath(String filepath) {
        this.selectedImagePath = filepath;
    }

    /**
     * Removes the placeholder and opens the context menu on rootLayout. onCreateContextMenu builds
     * the entries and onContextItemSelected acts on them, which depends on the
     * registerForContextMenu call in onCreate.
     */
    public void loadNewImage(View v) {

        View placeholder = rootLayout.findViewWithTag(placeholderTag);
        if (placeholder != null) {
            rootLayout.removeView(placeholder);
        }

        openContextMenu(rootLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the gallery pick started from the context menu; the returned content URI is
        // turned into a file path by ImageUtils.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String path = ImageUtils.getRealPathFromUri(uri, this);
                setSelectedImagePath(path);
                hasSelectedImage = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(HomePageActivity.this, MainActivity.class);
                intent.putExtra("selectImage", selectedImagePath);
                intent.putExtra("selectedIdx", selectedIndex);
                startActivity(intent);
            } else {
                // Cancelled or failed results go to the superclass and return early, so only
                // handled successful results reach the final super call.
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Code 1 is the camera. The photo was written to cameratemp.jpg through
                // EXTRA_OUTPUT, so its path is rebuilt with prepareFile instead of being read from
                // the returned intent.
                File picFile = ImageUtils.prepareFile(ImageUtils.getAlbumPath(), "cameratemp.jpg");
                if (picFile != null) {
                    setSelectedImagePath(picFile.getAbsolutePath());
                    hasSelectedImage = true;
                    Intent intent = new Intent("android.media.action.VIEW");
                    intent.setClass(HomePageActivity.this, MainActivity.class);
                    intent.putExtra("selectImage", selectedImagePath);
                    intent.putExtra("selectedIdx", selectedIndex);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Select Image Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the ad page is flagged, the back key moves the flipper on instead of closing the
        // activity.
        if (showingCustomAd) {
            showNextPage();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Click handler for the ad page buttons, matched by view id; any other id does nothing.
     */
    public void onBtnPressed(View button) {
        switch (button.getId()) {
            case R.id.ucad_cancel:
                showNextPage();
                return;
            case R.id.ucad_view:
                openMarketPage();
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry uses rootLayout's id as its item id, so entries are told apart by their
        // order: 1 gallery, 2 camera, 3 selected photo, and 4 cancel, which matches no branch and
        // only closes the menu.
        if (item.getItemId() == R.id.home_page_root) {
            // 调用图库
            if (item.getOrder() == 1) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 0);
            }
            // 调用相机
            else if (item.getOrder() == 2) {
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String albumPath = ImageUtils.getAlbumPath();
                File photoFile = ImageUtils.prepareFile(albumPath, "cameratemp.jpg");
                if (photoFile != null) {
                    Uri photoUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(HomePageActivity.this,
                                getPackageName() + ".provider", photoFile);
                        takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }
                startActivityForResult(takePicture, 1);
            }
            // 使用选中的图片
            else if (item.getOrder() == 3 && hasSelectedImage) {
                // Entry 3 also requires hasSelectedImage, and it opens CropPhotoActivity rather
                // than MainActivity, with the same two extras.
                Intent intent = new Intent("android.media.action.VIEW");
                intent.setClass(HomePageActivity.this, CropPhotoActivity.class);
                intent.putExtra("selectImage", selectedImagePath);
                intent.putExtra("selectedIdx", selectedIndex);
                startActivity(intent);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //decrypt ad unit id
        try {
            // If the first decryption throws, both ids stay empty; if only the second throws, just
            // the interstitial id stays empty. In either case the exception is only printed.
            adUnitId = DesCipher.decrypt(encryptedAdUnitId, cryptoKey);
            interstitialUnitId = DesCipher.decrypt(encryptedInterstitialUnitId, cryptoKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // requestWindowFeature has to come before setContentView, which otherwise throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_home_page);
        // The order matters: initViews loads the arrays and listRoot that populateFilterList
        // reads, and the helper that the placeholder code below uses.
        initViews();
        populateFilterList();
        setupToolBar();

        // commit writes the flag synchronously, so the placeholder is shown on the first launch
        // only.
        SharedPreferences settings = getSharedPreferences(NewHomePageActivity.dataPrefsName, MODE_PRIVATE);
        // The key is read and written with this exact spelling; changing it would make every
        // existing install show the placeholder again.
        boolean hasLaunched = settings.getBoolean("hasLauched", false);
        if (!hasLaunched) {
            Editor editor = settings.edit();
            editor.putBoolean("hasLauched", true);
            editor.commit();
            ImageView placeholderImage = new ImageView(this);
            // set the placeholder image size
            LayoutParams imageLayoutParams = new LayoutParams(helper.getItemSize(),
                    helper.getItemSize());
            // set the position for the placeholder image
            // first gap the top
            int topGap = helper.getHeight() - helper.getToolbarHeight() - helper.getItemSize();
            // topGap places the placeholder's bottom edge at the top of the toolbar: with helper
            // values of 1280 for height, 96 for the toolbar and 200 for the item size, the top
            // margin is 984, plus a left margin of 10.
            imageLayoutParams.setMargins(10, topGap, 0, 0);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            placeholderImage.setLayoutParams(imageLayoutParams);
            placeholderImage.setTag(placeholderTag);
            rootLayout.addView(placeholderImage);
        }
        // Registration lets openContextMenu(rootLayout) show the menu, and setLongClickable(false)
        // afterwards stops a long press on the root from opening it.
        registerForContextMenu(rootLayout);
        rootLayout.setLongClickable(false);
        hasSelectedImage = false;

        // Create the adView.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
        // SMART_BANNER sizes the banner to the screen width. adView is created here because
        // onPause and onResume call it without a null check.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        adLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder()
                .build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialUnitId);
        interstitialAd.loadAd(new AdRequest.Builder()
                .build());


        // onAdLoaded shows the interstitial as soon as any load finishes, including the retries
        // and the delayed reload below.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            // Counts failures for the listener's whole life and is never reset: failures 1 to 3
            // each schedule a retry, and the fourth and later ones schedule none.
            private int loadCount = 0;

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadCount++;
                if (loadCount > 3) {
                    return;
                }
                // Retries after 10 s. Timer runs its task on a background thread, so the load is
                // posted back to the UI thread. Each failure creates a new Timer, which its task
                // cancels so that the timer's thread ends.
                final Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    public void run() {
                        retryTimer.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {

                                interstitialAd.loadAd(new AdRequest.Builder()
                                        .build());
                            }
                        });
                    }
                }, 10 * 1000);
            }
        });

        if (shouldShowCustomAd()) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openCustomAd();
                        }
                    });
                }
            }, 60 * 1000);
        } else {
            // Sixty seconds after creation the interstitial is loaded again, and the listener then
            // shows it if the load succeeds.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            interstitialAd.loadAd(new AdRequest.Builder()
                                    .build());
                        }
                    });
                }
            }, 60 * 1000);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Built only for rootLayout. The order values match the branches in onContextItemSelected,
        // and entry 3 appears only when hasSelectedImage is true.
        if (v.getId() == R.id.home_page_root) {
            menu.setHeaderTitle("Choose A Photo");
            menu.add(0, v.getId(), 1, "Use Photo from Library");
            menu.add(0, v.getId(), 2, "Take Photo with Camera");
            if (hasSelectedImage) {
                menu.add(0, v.getId(), 3, "Use Selected Photo");
            }
            menu.add(0, v.getId(), 4, "Cancel");
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused and resumed together with the activity lifecycle.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Searches the activities that handle a market: link for the Play Store package
     * (com.android.vending). If found, the intent is pinned to that activity so no chooser
     * appears; otherwise the web listing opens in a browser.
     */
    public void onRate(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + getPackageName()));
        PackageManager pkgMgr = getPackageManager();
        List<ResolveInfo> queryArray = pkgMgr.queryIntentActivities(rateIntent, 0);
        boolean appInstalled = false;
        int marketIndex = 0;
        for (int i = 0; i < queryArray.size(); i++) {
            if (queryArray.get(i).activityInfo.packageName
                    .equals("com.android.vending")) {
                appInstalled = true;
                marketIndex = i;
                break;
            }
        }
        // 判断是否安装了GooglePlay
        if (appInstalled) {
            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + getPackageName()));
            gotoMarket.setClassName(queryArray.get(marketIndex).activityInfo.packageName,
                    queryArray.get(marketIndex).activityInfo.name);
            startActivity(gotoMarket);
        } else {
            Intent gotoHtmlWeb = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(gotoHtmlWeb);
        }
    }
}
