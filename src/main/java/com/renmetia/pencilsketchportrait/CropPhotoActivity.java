/*
 * Lets the user crop a photo to a chosen shape, then starts MainActivity with the result. onCreate
 * decodes the image passed as "selectImage" to fit the screen above the toolbar and banner. It
 * builds a toolbar whose ratio icons are ordered by how often each was used before. On the first
 * layout pass it gives the view the bitmap and the top non-origin ratio. Toolbar picks either
 * change the crop ratio or, for origin, pass an uncropped copy on, while flip and rotate replace
 * sourceBitmap. Output goes into the static croppedResult before the next screen starts, and each
 * hand-off bumps a usage counter in shared preferences.
 */
package com.renmetia.pencilsketchportrait;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.share.ui.DesCipher;
import com.renmetia.image.util.ImageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.happysky.pencilsketch.R;
import com.melbetec.layout.DensityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CropPhotoActivity extends FragmentActivity implements ToolbarFragment.OnToolbarListener {

	private CropImageView cropView;
	
	private Bitmap sourceBitmap;
	
	private String adUnitId;
	
	private Fragment toolbarFragment;
	private ToolbarFragment toolbarIconBar;
	/**
	 * Ratio codes paired with their stored use counts, in toolbar order, so toolbar index i maps
	 * to entry i. The codes are 1 for origin, 11, 43, 34, 169 and 916 for 1:1, 4:3, 3:4, 16:9 and
	 * 9:16, and 0 for free.
	 */
	private List<Map.Entry<Integer, Integer>> sortedRatios;
	/**
	 * Code of the ratio in force, used to re-apply it after flip or rotate and to pick the counter
	 * to bump.
	 */
	private int aspectRatio;
	private FrameLayout imageRoot;
	/**
	 * True from setupCropView until the first layout pass has set the image; while it is true,
	 * onResume leaves the selection alone.
	 */
	protected boolean layoutPending;
	private AdView adView;

	private HashMap<Integer, Integer> ratioUsage;
	
	private DensityHelper screenHelper;
	private int adHeight;
	private int maxWidth;
	private int maxHeight;
	
	/**
	 * Static, so the bitmap outlives this activity instance; it is set just before MainActivity is
	 * started and recycled here only when replaced.
	 */
	public static Bitmap croppedResult;
	
	private void loadSourceImage() {
		screenHelper = new DensityHelper(this);
		adHeight = screenHelper.getBannerHeight();
		maxWidth = screenHelper.getWidth();
		// Height left for the image: for example, a 1920 px screen with 144 px icons and a 150 px
		// banner leaves 1626 px.
		maxHeight = screenHelper.getHeight() - screenHelper.getIconSize() - adHeight;
		
		Bitmap bitmap = null;
		String filePath = getIntent().getStringExtra("selectImage");
		if (filePath != null) {
			// Decodes the file downsampled toward these bounds and turned upright by its EXIF
			// rotation.
			bitmap = ImageUtils.decodeSampledFile(filePath, maxWidth, maxHeight);
		}
		if (bitmap == null) {
			// Falls back to a copy of a bundled drawable when no path was passed or decoding failed;
			// the drawable's own bitmap is shared and must not be recycled here.
			bitmap =  ((BitmapDrawable) getResources().getDrawable(R.drawable.a)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		}
		sourceBitmap = bitmap;
	}
	
	private void initImageRoot() {
		imageRoot = (FrameLayout)findViewById(R.id.image_root);
	}
	
	private void setupCropView() {
		cropView = new CropImageView(this);
		imageRoot.addView(cropView);
		setupToolbar();
		layoutPending = true;
		// The listener is never removed; layoutPending makes its body run only once, when the view
		// has a size to fit the bitmap into.
		cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (layoutPending) {
					cropView.setImageBitmap(sourceBitmap);
					// Entry 0 is the most used ratio. When that is origin, which would leave this
					// screen at once, the next entry is taken instead.
					aspectRatio = sortedRatios.get(0).getKey();
					if (aspectRatio == 1) { // do not crop the origin
						aspectRatio = sortedRatios.get(1).getKey();
					} else {
						toolbarIconBar.updateSelection(0);
					}
					switch(aspectRatio) {
					case 11:
						cropView.setAspectRatio(1, 1);
						break;
					case 43:
						cropView.setAspectRatio(4, 3);
						break;
					case 34:
						cropView.setAspectRatio(3, 4);
						break;
					case 169:
						cropView.setAspectRatio(16, 9);
						break;
					case 916:
						cropView.setAspectRatio(9, 16);
						break;
					case 0:
						cropView.setAspectRatio(-1, -1);
						break;
					default:
						cropView.setAspectRatio(1, 1);
						break;
					}
					cropView.postInvalidate();
					layoutPending = false;
				}
			}
		});
	}
	
	@SuppressLint("UseSparseArrays") private void setupToolbar() {
		ratioUsage = new HashMap<>();
		SharedPreferences pref = getSharedPreferences(NewHomePageActivity.dataPrefsName, MODE_PRIVATE);
		ratioUsage.put(1, pref.getInt("Crop_origin", 0));
		ratioUsage.put(11, pref.getInt("Crop_11", 0));
		ratioUsage.put(43, pref.getInt("Crop_43", 0));
		ratioUsage.put(34, pref.getInt("Crop_34", 0));
		ratioUsage.put(169, pref.getInt("Crop_169", 0));
		ratioUsage.put(916, pref.getInt("Crop_916", 0));
		ratioUsage.put(0, pref.getInt("Crop_free", 0));
		sortedRatios = new ArrayList<>(ratioUsage.entrySet());
		// most used ratios first, ties in fixed toolbar order
		Collections.sort(sortedRatios, new Comparator<Map.Entry<Integer, Integer>>() {
			// Fixed toolbar position for each code, used only to break ties; note that 34 ranks
			// before 43 and 916 before 169.
			private int rankOf(int val) {
				switch(val) {
				case 1:
					return 0;
				case 11:
					return 1;
				case 43:
					return 3;
				case 34:
					return 2;
				case 169:
					return 5;
				case 916:
					return 4;
				case 0:
					return 6;
				default:
					return 100;
				}
			}
			// Example: counts 43→5 and 11→5 with the rest 0 give 11, then 43 (rank 1 before 3),
			// then origin, 34, 916, 169 and free.
			public int compareEntries(Map.Entry<Integer, Integer> t1, Map.Entry<Integer, Integer> t2) {
				int diff = t2.getValue() - t1.getValue();
				if (diff != 0)
					return diff;
				return rankOf(t1.getKey()) - rankOf(t2.getKey());
			}
			@Override
			public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
				return compareEntries(o1, o2);
			}
		});
		
		ArrayList<Drawable> toolbarIconList = new ArrayList<>();
		Drawable icon;
		// Icons are added in sortedRatios order so toolbar position i matches entry i; every key
		// put in the map has an icon case.
		for (int i = 0; i < sortedRatios.size(); ++i) {
			icon = null;
			switch(sortedRatios.get(i).getKey()) {
			case 1:
				icon = getResources().getDrawable(R.drawable.crop_origin_selector);
				break;
			case 11:
				icon = getResources().getDrawable(R.drawable.crop_1_1_selector);
				break;
			case 43:
				icon = getResources().getDrawable(R.drawable.crop_4_3_selector);
				break;
			case 34:
				icon = getResources().getDrawable(R.drawable.crop_3_4_selector);
				break;
			case 169:
				icon = getResources().getDrawable(R.drawable.crop_16_9_selector);
				break;
			case 916:
				icon = getResources().getDrawable(R.drawable.crop_9_16_selector);
				break;
			case 0:
				icon = getResources().getDrawable(R.drawable.crop_free_selector);
				break;
			}
			if (icon != null)
				toolbarIconList.add(icon);
		}
		toolbarIconBar = ToolbarFragment.newInstance(toolbarIconList, 
				null, getResources().getDimensionPixelSize(R.dimen.crop_toolbar_icon_width), 
				getResources().getDimensionPixelSize(R.dimen.crop_toolbar_icon_height),
				false, null, R.drawable.crop_toolbar_bg, 1);

		// toolbarFragment is still null on this first call, so the new fragment is added rather
		// than swapped in.
		showToolbarFragment(toolbarFragment, toolbarIconBar);
	}
	
	private void setupAd() {
		// With ads off, adView stays null and the pause and resume hooks skip it.
		if (NewHomePageActivity.adsDisabled)
			return;
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adView);
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(adUnitId);
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
		// Sets the banner container height to adHeight, the same amount kept off maxHeight.
		params.height = adHeight;
	}
	
	private void recycleOldBitmap() {
		// sourceBitmap is excluded because this screen recycles it itself on flip, rotate and
		// destroy.
		if (croppedResult != null && !croppedResult.isRecycled() && croppedResult != sourceBitmap) {
			croppedResult.recycle();
		}
	}
	
	@Override
	public void onItemSelected(int idx) {
		// idx is a toolbar position, turned into a ratio code through sortedRatios.
		aspectRatio = sortedRatios.get(idx).getKey();
		switch(aspectRatio) {
		case 11:
			cropView.updateAspectRatio(1, 1);
			break;
		case 43:
			cropView.updateAspectRatio(4, 3);
			break;
		case 34:
			cropView.updateAspectRatio(3, 4);
			break;
		case 169:
			cropView.updateAspectRatio(16, 9);
			break;
		case 916:
			cropView.updateAspectRatio(9, 16);
			break;
		case 0:
			cropView.updateAspectRatio(-1, -1);
			break;
		// Origin skips cropping: an editable copy of the whole image goes on, so recycling
		// sourceBitmap later cannot reach it.
		case 1:
			recycleOldBitmap();
			croppedResult = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Intent intent = new Intent("android.media.action.VIEW");
			intent.setClass(this, MainActivity.class);
			intent.putExtra("selectImage", getIntent().getStringExtra("selectImage"));
			intent.putExtra("selectedIdx", getIntent().getIntExtra("selectedIdx", 0));
			startActivity(intent);
			incrementRatioUsage();
			break;
		}
	}
	
	@Override
	public void onApplyClicked() {
	}
	
	public void onApplyBtn(View view) {
		
		// Frees the earlier result before a new one is made.
		recycleOldBitmap();
		
		croppedResult = cropView.getCroppedImage();
		// If cropping gives null, croppedResult stays null and no screen starts.
		if (croppedResult == null)
			return;
		// A box over the whole bitmap gives the source itself, which this screen recycles; a copy
		// is handed on instead, as for origin.
		if (croppedResult == sourceBitmap)
			croppedResult = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		Intent intent = new Intent("android.media.action.VIEW");
		intent.setClass(this, MainActivity.class);
		intent.putExtra("selectImage", getIntent().getStringExtra("selectImage"));
		intent.putExtra("selectedIdx", getIntent().getIntExtra("selectedIdx", 0));
		startActivity(intent);
		incrementRatioUsage();
	}
	
	public void onBackBtn(View view) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The ad unit id is decrypted from values held by HomePageActivity; on failure it
			// stays null.
			adUnitId = DesCipher.decrypt(HomePageActivity.encryptedAdUnitId, HomePageActivity.cryptoKey);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Must come before setContentView, since window features have to be requested before
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_crop_photo);
		// Order matters: loadSourceImage sets adHeight used by setupAd, initImageRoot finds the
		// container setupCropView adds to, and setupCropView builds sortedRatios before its layout
		// listener can fire.
		loadSourceImage();
		initImageRoot();
		setupCropView();
		setupAd();
	}
	
	@Override
	protected void onDestroy() {
		// Only sourceBitmap is freed here; croppedResult is left for the next screen.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		super.onDestroy();
	}
	
	public void onFlipBtn(View v) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		// Scaling x by -1 mirrors left to right while keeping the size.
		Bitmap mirroredBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		cropView.setImageBitmap(mirroredBitmap);
		// The new bitmap is shown before the old one is recycled so the view never draws a
		// recycled bitmap. The crop box is fitted again at the selected ratio.
		sourceBitmap.recycle();
		sourceBitmap = mirroredBitmap;
		for (int i = 0; i < sortedRatios.size(); ++i) {
			if (sortedRatios.get(i).getKey() == aspectRatio)
				onItemSelected(i);
		}
		cropView.postInvalidate();
	}
	
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Skipped on the first resume, when the layout listener does the setup. Later, for example
		// when coming back from MainActivity, the ratio resets to the most used one, stepping over
		// origin when it sits at index 0.
		if (!layoutPending) {
			if (sortedRatios.get(0).getKey() == 1) {
				onItemSelected(1);
				toolbarIconBar.updateSelection(1);
			} else {
				onItemSelected(0);
				toolbarIconBar.updateSelection(0);
			}
		}
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}
	
	public void onRotateBtn(View v) {
		Matrix matrix = new Matrix();
		matrix.preRotate(90);
		// A 90 degree turn swaps width and height, so the loop below re-applies the current ratio
		// to fit the box again.
		Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		cropView.setImageBitmap(rotatedBitmap);
		sourceBitmap.recycle();
		sourceBitmap = rotatedBitmap;
		for (int i = 0; i < sortedRatios.size(); ++i) {
			if (sortedRatios.get(i).getKey() == aspectRatio)
				onItemSelected(i);
		}
		cropView.postInvalidate();
	}

	public void showToolbarFragment(Fragment oldFragment, Fragment newFragment) {
		// Returns early when asked to show the fragment already current. The field is updated
		// before the null checks, so a call with both null still records null.
		if (toolbarFragment == newFragment) {
			return;
		}
		toolbarFragment = newFragment;
		// Both the show and the hide paths run with the push-from-bottom animations.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_bottom_in, R.anim.push_bottom_out);
		if (oldFragment == null) {
			if (newFragment == null) {
				return;
			}
			if (!newFragment.isAdded()) {
				ft.add(R.id.tool_bar_container, newFragment);
			} else {
				ft.show(newFragment);
			}
		} else {
			if (newFragment == null) {
				ft.hide(oldFragment);
			} else {
				if (!newFragment.isAdded()) {
					ft.hide(oldFragment).add(R.id.tool_bar_container, newFragment);
				} else {
					ft.hide(oldFragment).show(newFragment);
				}
			}
		}
		ft.commit();
	}
	
	/**
	 * Bumps the stored count for aspectRatio, which may move that ratio up the next time
	 * setupToolbar sorts. Unknown codes return without writing.
	 */
	private void incrementRatioUsage() {
		SharedPreferences pref = getSharedPreferences(NewHomePageActivity.dataPrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		switch(aspectRatio) {
		case 1:
			editor.putInt("Crop_origin", pref.getInt("Crop_origin", 0) + 1);
			break;
		case 11:
			editor.putInt("Crop_11", pref.getInt("Crop_11", 0) + 1);
			break;
		case 43:
			editor.putInt("Crop_43", pref.getInt("Crop_43", 0) + 1);
			break;
		case 34:
			editor.putInt("Crop_34", pref.getInt("Crop_34", 0) + 1);
			break;
		case 169:
			editor.putInt("Crop_169", pref.getInt("Crop_169", 0) + 1);
			break;
		case 916:
			editor.putInt("Crop_916", pref.getInt("Crop_916", 0) + 1);
			break;
		case 0:
			editor.putInt("Crop_free", pref.getInt("Crop_free", 0) + 1);
			break;
		default:
			return;
		}
		// commit writes synchronously, so the count is stored before this method returns.
		editor.commit();
	}
}
