/*
 * Loads a photo, caps its size, and renders sketch, style-texture and filter effects on it with
 * OpenCV and a native filter library, showing each result in a full-screen ImageView. Toolbar
 * icons are ordered by usage counts kept in shared preferences, and a tap maps the icon's usage
 * key to a SketchType, a style overlay or a filter page. applySketch, applyFilterAsync, the seek
 * bar and tap handlers each claim the progress dialog with startProgress, render on a worker
 * thread into the shared resultBitmap and resultMat, then show the result and call stopProgress on
 * the UI thread. originalBitmap is the input to every render, while resultMat keeps the uncolored
 * sketch that the color-adjust panel re-tints through onAdjustChanged. Saving and sharing write
 * out whatever bitmap the view currently shows and add one to that effect's usage count.
 */
package com.renmetia.pencilsketchportrait;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.happysky.pencilsketch.R;
import com.share.ui.DesCipher;
import com.share.ui.ShareDialog;
import com.renmetia.image.util.ImageUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melbetec.imagefilter.BitmapFilters;
import com.melbetec.imagefilter.ChannelBoostFilter;
import com.melbetec.imagefilter.FilterDefaults;
import com.melbetec.imagefilter.GaussianBlurFilter;
import com.melbetec.imagefilter.GloomFilter;
import com.melbetec.imagefilter.ImageFilter;
import com.melbetec.imagefilter.MaximumComponentFilter;
import com.melbetec.imagefilter.MinimumComponentFilter;
import com.melbetec.imagefilter.NativeFilterFunc;
import com.melbetec.imagefilter.OilPaintFilter;
import com.melbetec.imagefilter.PixelateFilter;
import com.melbetec.imagefilter.SineWarpFilter;
import com.melbetec.imagefilter.TintFilter;
import com.melbetec.imagefilter.ToneFilter;
import com.melbetec.imagefilter.ZoomBlurFilter;
import com.melbetec.layout.DensityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * The three interfaces make this activity the callback target of the share dialog, the
 * color-adjust panel and the toolbar.
 */
@SuppressWarnings("deprecation")

public class MainActivity extends FragmentActivity implements ShareDialog.OnTargetSelectedListener, ColorAdjustFragment.ColorAdjustListener, ToolbarFragment.OnToolbarListener
{
	/**
	 * The filter library is loaded only after OpenCV's own initialization reports success, so it
	 * is never loaded on its own.
	 */
	static
	{
		if(OpenCVLoader.initDebug())
		{
			System.loadLibrary("AndroidImageFilter");
		}
	}
	
	//**********************************************************************************************************
	// Variables
	//**********************************************************************************************************
	
	
	// Layout of this Activity
	private RelativeLayout  rootLayout;
	/**
	 * Created in setupImageView; before each worker recycles resultBitmap it is pointed back at
	 * originalBitmap.
	 */
	private ImageView imageView;
	private TextView orderLabel;
	private Timer progressTimer;
	private TimerTask progressTask;
	private Runnable progressUpdater;
	/**
	 * Percentage shown in the progress dialog; the timer task keeps it at or below 95.
	 */
	private int progressPercent;
	/**
	 * Sets how fast the progress percentage climbs; 0 means unset, and startProgress then uses 4.
	 * applySketch picks a value for slower sketches and stopProgress sets it back to 0.
	 */
	private int progressDivisor;

	// Google
	private AdView bannerAdView;
	/**
	 * Stays null when ads are disabled, which refreshAd checks before anything else.
	 */
	private InterstitialAd interstitialAd;
	private String adUnitId;
	private String interstitialAdUnitId;
	
	/**
	 * Last rendered image as an OpenCV Mat; it is released before each replacement, and the color
	 * adjustment and style overlay steps read it.
	 */
	private Mat resultMat = null;

	// Helper class
	private DensityHelper imageHelper = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True from a successful startProgress until stopProgress, so a second render cannot start
	 * while one runs.
	 */
	private boolean busy = false;
	/**
	 * Set by the interstitial listener after its fourth load failure in a row; refreshAd then
	 * requests a new ad.
	 */
	private boolean adShown = false;
	
	// Customized components
	private ImageFilter imageFilter;
	/**
	 * Fragment shown in the toolbar container, or null while it is hidden; onItemSelected only
	 * renders while this is the toolbar.
	 */
	private Fragment currentToolFragment;
	private ColorAdjustFragment colorAdjustFragment;
	private ToolbarFragment toolBarFragment;
	private String[] filterNames;
	
	private SeekBarListener seekListener;
	private TextView alphaValue;
	private TextView alphaTitle;
	private LinearLayout alphaControl;

	private ViewFlipper viewFlipper;
	private SeekBar alphaSeekBar;
	private ImageView colorAdjustButton;
	/**
	 * Line width the native filter reported for the last sketch; onAdjustChanged re-renders only
	 * when the slider differs from it.
	 */
	private int stockValue;
	/**
	 * Shadow value the native filter reported for the last sketch, compared the same way as
	 * stockValue.
	 */
	private float shadowValue;
	
	/**
	 * Input to every render; onApplyClicked replaces it with the current result so later effects
	 * build on that.
	 */
	private Bitmap originalBitmap;
	/**
	 * Output of the last render; releaseResult never recycles it while it is the same object as
	 * originalBitmap.
	 */
	private Bitmap resultBitmap;
	/**
	 * Set to 16 in loadImage; applyBeautify and applySketchFilter compare filterIndex against it.
	 */
	private int filterCount;
	/**
	 * Style texture index handed to applyStyleOverlay; onItemSelected and applyBeautify set it.
	 */
	private int filterIndex;
	/**
	 * Tracks whether the color-adjust panel is showing, so onColorAdjustBtn can toggle it.
	 */
	private boolean colorAdjustVisible;
	
	private Uri shareUri=null;
	/**
	 * When true, the back key advances the view flipper instead of leaving the activity.
	 */
	private boolean showingPromo = false;
	private boolean saveAsJpg;
	/**
	 * Index into filterNames; pages from 22 on map to FilterType values at currentPage - 22.
	 */
	private int currentPage;
	
	// Image area metrics
	private float topInset;
	/**
	 * Width and height of the screen area left for the image; the image file is decoded sampled to
	 * them.
	 */
	private float imageAreaWidth;
	private float imageAreaHeight;
	
	// Available effect list
	private List<Map.Entry<Integer, Integer>> sortedUsage;
	/**
	 * Usage count per effect key 0 to 24, read from preferences; sortedUsage holds the same
	 * entries in toolbar order.
	 */
	private HashMap<Integer, Integer> usageCounts;
	
	/**
	 * Effect key of the last toolbar selection: 0 to 15 are plain sketches, 16 to 23 add a style
	 * texture and 24 takes the filter route.
	 */
	private int selectedIndex;
	
	private SketchType currentSketch;
	/**
	 * Ordinals are passed to the native filter's setParam, getStockValue and getShadowValue, so
	 * the order of constants is part of that contract.
	 */
	public enum SketchType
	{
		Sketch_OriginImage,
		Sketch_SimpleSketch,
		Sketch_SimpleSketch2,
		Sketch_PencilSketch,
		Sketch_PencilSketch2,
		Sketch_ColorPencilSketch,
		Sketch_ColorPencilSketch2,
		Sketch_Blackboard,
		Sketch_ComicBlackWhite,
		Sketch_Crayon,
		Sketch_Gouache,
		Sketch_BlackWhite,
		Sketch_FrameAssembler,
		Sketch_Print,
		Sketch_WaterColor,
		Sketch_WaterColor2
	}
	
	// Draws a translucent style texture over the given image into resultBitmap
	private void applyStyleOverlay(int styleIndex, Mat baseMat)
	{
		String styleResName;
		float overlayAlpha;

		// Indexes 1 to 14 each name a texture drawable and its opacity; any other index uses
		// face_frame at alpha 0, so the texture is drawn fully transparent and only the base image
		// shows.
		switch(styleIndex)
		{
		case 1:
			styleResName = "memory_style";
			overlayAlpha = 0.5f;
			break;
			
		case 2:
			styleResName = "blue_art_style";
			overlayAlpha = 0.5f;
			break;
			
		case 3:
			styleResName = "old_movie_style";
			overlayAlpha = 0.5f;
			break;
			
		case 4:
			styleResName = "skateboards";
			overlayAlpha = 0.4f;
			break;
		
		case 5:
			styleResName = "face_frame";
			overlayAlpha = 0.5f;
			break;
			
		case 6:
			styleResName = "bg1";
			overlayAlpha = 0.5f;
			break;
			
		case 7:
			styleResName = "bg2";
			overlayAlpha = 0.5f;
			break;
			
		case 8:
			styleResName = "bg3";
			overlayAlpha = 0.5f;
			break;
			
		case 9:
			styleResName = "bg4";
			overlayAlpha = 0.5f;
			break;
			
		case 10:
			styleResName = "bg5";
			overlayAlpha = 0.4f;
			break;
			
		case 11:
			styleResName = "bg6";
			overlayAlpha = 0.5f;
			break;
			
		case 12:
			styleResName = "bg7";
			overlayAlpha = 0.5f;
			break;
			
		case 13:
			styleResName = "bg8";
			overlayAlpha = 0.3f;
			break;
		
		case 14:
			styleResName = "bg9";
			overlayAlpha = 0.3f;
			break;
			
		default:
			styleResName = "face_frame";
			overlayAlpha = 0.0f;
			break;				
		}
		
		// getIdentifier returns 0 when no drawable has that name, and then resultBitmap is left as
		// the caller had it.
		int resId = getResources().getIdentifier(styleResName, "drawable", getPackageName());
		if(resId == 0)
		{
			return;
		} 
		
		Bitmap overlayBm = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
		
		// A fresh bitmap the size of the Mat; callers run releaseResult first so the previous
		// result is not leaked.
		resultBitmap = Bitmap.createBitmap(baseMat.cols(), baseMat.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(baseMat, resultBitmap);
		
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint();
		// Opacity from 0 to 255, truncated: 0.5 gives (int)127.5 = 127 and 0.4 gives 102.
		paint.setAlpha((int)(overlayAlpha * 255.0f));
		// A null source rectangle draws the whole texture, stretched to cover the full result
		// whatever its aspect ratio.
		canvas.drawBitmap(overlayBm, null, new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()), paint);
	}

	/**
	 * Reads a count for each key 0 to 24, sorts the entries, then appends one selector icon per
	 * key in sorted order, so icon position i belongs to key sortedUsage.get(i).getKey();
	 * onItemSelected relies on that pairing.
	 */
	@SuppressLint("UseSparseArrays")
	private void loadToolBarIcons(ArrayList<Drawable> iconList)
	{
		// The map is rebuilt on each call, so counts always come fresh from preferences.
		usageCounts = new HashMap<Integer, Integer>();
		
		SharedPreferences pref = getSharedPreferences(NewHomePageActivity.dataPrefsName, MODE_PRIVATE);
		
		usageCounts.put(0, pref.getInt("e_origin", 0));
		usageCounts.put(1, pref.getInt("e_pencil", 0));
		usageCounts.put(2, pref.getInt("e_colorpencil", 0));
		usageCounts.put(3, pref.getInt("e_simple", 0));
		usageCounts.put(4, pref.getInt("e_print", 0));
		usageCounts.put(5, pref.getInt("e_comicbw", 0));
		usageCounts.put(6, pref.getInt("e_simple2", 0));
		usageCounts.put(7, pref.getInt("e_gouache", 0));
		usageCounts.put(8, pref.getInt("e_pencil2", 0));
		usageCounts.put(9, pref.getInt("e_colorpencil2", 0));
		usageCounts.put(10, pref.getInt("e_blackboard", 0));
		usageCounts.put(11, pref.getInt("e_water", 0));
		usageCounts.put(12, pref.getInt("e_crayon", 0));
		usageCounts.put(13, pref.getInt("e_bw", 0));
		usageCounts.put(14, pref.getInt("e_frame", 0));
		usageCounts.put(15, pref.getInt("e_water2", 0));
		usageCounts.put(16, pref.getInt("e_old1", 0));
		usageCounts.put(17, pref.getInt("e_old2", 0));
		usageCounts.put(18, pref.getInt("e_old3", 0));
		usageCounts.put(19, pref.getInt("e_old4", 0));
		usageCounts.put(20, pref.getInt("e_old5", 0));
		usageCounts.put(21, pref.getInt("e_old6", 0));
		usageCounts.put(22, pref.getInt("e_old7", 0));
		usageCounts.put(23, pref.getInt("e_old8", 0));
		usageCounts.put(24, pref.getInt("e_old9", 0));

		sortedUsage = new ArrayList<Map.Entry<Integer, Integer>>(usageCounts.entrySet());
		
		// Comparator result: higher counts first, ties by lower key first, and key 0 ordered by
		// key against every other entry.
		Collections.sort
		(
			sortedUsage,
            new Comparator<Map.Entry<Integer, Integer>>() 
            {
	            private int compareEntries(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2)
	            {
	            	// Any pair involving key 0 compares by key, and 0 is the lowest key, so the
	            	// original-image icon always comes first; for example counts {1: 5, 2: 9} put
	            	// key 2 before key 1, and a tie {3: 2, 4: 2} keeps key 3 first.
	            	if(e1.getKey() == 0 || e2.getKey() == 0 || e2.getValue() - e1.getValue() == 0)
	            	{
	            		return e1.getKey() - e2.getKey();
	            	}
	            	
	            	return e2.getValue() - e1.getValue();
	            }

				@Override
				public int compare(Map.Entry<Integer, Integer> lhs,
						Map.Entry<Integer, Integer> rhs) 
				{
					return compareEntries(lhs, rhs);
				}
            }
   		);
		
		// One icon is added per entry, so the icon list has exactly as many items as sortedUsage.
		for(int idx = 0; idx < sortedUsage.size(); ++idx)
		{
			switch(sortedUsage.get(idx).getKey())
			{
			case 0:
				iconList.add(getResources().getDrawable(R.drawable.e_nosketch_selector));
				break;
				
			case 1:
				iconList.add(getResources().getDrawable(R.drawable.e_pencil_sketch_selector));
				break;
				
			case 2:
				iconList.add(getResources().getDrawable(R.drawable.e_color_pencil_selector));
				break;
				
			case 3:
				iconList.add(getResources().getDrawable(R.drawable.e_simple_selector));
				break;
						
			case 4:
				iconList.add(getResources().getDrawable(R.drawable.e_comic_black_white_selector));
				break;
				
			case 5:
				iconList.add(getResources().getDrawable(R.drawable.e_print_selector));
				break;

			case 6:
				iconList.add(getResources().getDrawable(R.drawable.e_simple2_selector));
				break;
	
			case 7:
				iconList.add(getResources().getDrawable(R.drawable.e_gouache_selector));
				break;
						
			case 8:
				iconList.add(getResources().getDrawable(R.drawable.e_pencil_sketch2_selector));
				break;						

			case 9:
				iconList.add(getResources().getDrawable(R.drawable.e_color_pencil2_selector));
				break;
						
			case 10:
				iconList.add(getResources().getDrawable(R.drawable.e_blackboard_selector));
				break;
				
			case 11:
				iconList.add(getResources().getDrawable(R.drawable.e_water_color_selector));
				break;
			
			case 12:
				iconList.add(getResources().getDrawable(R.drawable.e_crayon_selector));
				break;
			
			case 13:
				iconList.add(getResources().getDrawable(R.drawable.e_black_white_selector));
				break;	
					
			case 14:
				iconList.add(getResources().getDrawable(R.drawable.e_frame_assembler_selector));
				break;

			case 15:
				iconList.add(getResources().getDrawable(R.drawable.e_water_color2_selector));
				break;
				
			case 16:
				iconList.add(getResources().getDrawable(R.drawable.e_old_memory_selector));
				break;
				
			case 17:
				iconList.add(getResources().getDrawable(R.drawable.e_old_blue_art_selector));
				break;
				
			case 18:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg1_selector));
				break;
			
			case 19:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg2_selector));
				break;
				
			case 20:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg4_selector));
				break;
				
			case 21:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg5_selector));
				break;

			case 22:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg6_selector));
				break;
				
			case 23:
				iconList.add(getResources().getDrawable(R.drawable.e_old_bg8_selector));
				break;
				
			case 24:
				iconList.add(getResources().getDrawable(R.drawable.e_old_sculpt_selector));
				break;
																			
			}
		}
	}	
		
	/**
	 * Routes a page index to one of three renderers: below 15 beautify plus a style texture at
	 * that index, 15 to 21 a preset filter at index - 15, and 22 on an effect at index - 22. For
	 * example 24 runs applyEffect(2), the pixelate effect, and 15 runs preset 0, tone plus tint.
	 */
	private void applyFilterAsync(final int filterIndex)
	{				
		// Switching the view to the original first keeps it from drawing resultBitmap after the
		// worker has recycled it.
		imageView.setImageBitmap(originalBitmap);
		
		// When another render holds the progress dialog, this request is dropped without
		// rendering.
		if(!startProgress())
		{
			return;
		}
				
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				releaseResult();	
								
				if(filterIndex < 15)
				{
					applyBeautify(filterIndex);
				}
				else if(filterIndex < 22)
				{
					applyPresetFilter(filterIndex - 15);
				}
				else
				{
					applyEffect(filterIndex - 22);
				}
				
				// The result is shown and the dialog closed on the UI thread, since views may only
				// be touched there.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						imageView.setImageBitmap(resultBitmap);
					
						stopProgress();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Smooths the original with the native beautify routine, builds the pencil sketch from that,
	 * then draws the style texture at filterIndex over it into resultBitmap.
	 */
	private void applyBeautify(int filterIndex)
	{
		this.filterIndex = filterIndex;
		
		// filterIndex must be below filterCount, 16 as set in loadImage; otherwise nothing is
		// rendered.
		if(imageView != null && filterIndex < filterCount && originalBitmap != null)
		{
			Mat beautifyResult = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
			Utils.bitmapToMat(originalBitmap, beautifyResult);
			NativeFilterFunc.beautifyImage(beautifyResult.getNativeObjAddr(), 0.6, 6);
			
			Bitmap beautifyBitmap = Bitmap.createBitmap(beautifyResult.cols(), beautifyResult.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(beautifyResult, beautifyBitmap);
			beautifyResult.release(); 
			
			// The sketch base is built from the beautified image on every page, then overlaid.
			applySketchFilter(beautifyBitmap, 4);
			// Reads the resultMat that applySketchFilter just filled.
			applyStyleOverlay(this.filterIndex, resultMat);
			
			// The beautified bitmap is no longer needed once the sketch and overlay have been
			// drawn.
			beautifyBitmap.recycle();
		}
	}
	
	/**
	 * Runs one of seven preset bitmap filters on the original, then mirrors the result into
	 * resultMat for the color-adjust step.
	 */
	private void applyPresetFilter(int idx)
	{
		if(imageView != null && originalBitmap != null)
		{	
			switch(idx)
			{
			case 0:		
				{
					resultBitmap = new ToneFilter(originalBitmap).applyToMat();
					
					TintFilter tintFilter = new TintFilter(resultBitmap);
					
					tintFilter.setColor(Color.argb(255, 217, 129, 3));
					
					Bitmap result = tintFilter.applyToPixels();
					
					// The tint step may hand back its input; the intermediate tone bitmap is
					// recycled only when it is a different object.
					if(resultBitmap != result)
					{
						resultBitmap.recycle();
					}
					
					resultBitmap = result;
				}
					
				break;
				
			case 1:
				resultBitmap = BitmapFilters.binarize(originalBitmap);		
				break;
							
			case 2:				
				// A palette of 3 * 5 = 15 levels.
				resultBitmap = BitmapFilters.applyPalette(originalBitmap, 3 * 5);
				break;
				
			case 3:
				resultBitmap = BitmapFilters.applyPalette(originalBitmap, FilterDefaults.PALETTE_LEVELS);
				break;
				
			case 4:
				resultBitmap = BitmapFilters.toGrayscale(originalBitmap);		
				break;
				
			case 5:
				resultBitmap = BitmapFilters.invert(originalBitmap);			
				break;
				
			case 6:
				resultBitmap = BitmapFilters.toSepia(originalBitmap);
				break;
					
			default:
				// The result is the original itself, which releaseResult then refuses to recycle.
				resultBitmap = originalBitmap;
				break;
			}				
			
			if(resultMat != null)
			{
				resultMat.release(); 
			}
			// Utils.bitmapToMat reallocates the Mat as four-channel to fit the bitmap, so the size
			// and type given here are only a starting allocation.
			resultMat = new Mat(resultBitmap.getHeight(), resultBitmap.getWidth(), CvType.CV_8UC1, new Scalar(4));
			Utils.bitmapToMat(resultBitmap, resultMat); 
		}
	}

	private void loadImage()
	{
		// Clears any leftover progress state before the image is set up.
		stopProgress();
		imageHelper = new DensityHelper(this);
		
		// Starting page, passed by the launching activity; 0 when missing.
		currentPage = getIntent().getIntExtra("selectedIdx", 0);
		
		filterCount = 16;
		topInset = imageHelper.getTopInset();
		imageAreaWidth = imageHelper.getWidth();
		// Height left after the top and bottom insets, used to bound the decoded size.
		imageAreaHeight = imageHelper.getHeight() - imageHelper.getBottomInset() - topInset;
	
		String imageName = getIntent().getStringExtra("selectImage");
		Bitmap bitmap = null;
		if(imageName != null)
		{
			// Decoding is sampled to roughly the image area so large files are not loaded at full
			// size.
			bitmap = ImageUtils.decodeSampledFile(imageName, (int)imageAreaWidth, (int)imageAreaHeight);
		}
		// No name given or decoding failed: the bundled image is used.
		if(bitmap == null)
		{
			// A copy, since the drawable's own bitmap is shared and originalBitmap gets recycled.
			bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.a)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		}
		originalBitmap = bitmap;
		
		// A cropped image from the crop screen takes precedence; the decoded bitmap is recycled in
		// its favor.
		if(CropPhotoActivity.croppedResult != null)
		{
			originalBitmap.recycle();
			originalBitmap = CropPhotoActivity.croppedResult;
		}
		
		// Caps the longer side at 1280 while keeping the aspect ratio with integer math: 4000x3000
		// becomes 1280x960, 1000x2000 becomes 640x1280, and a 2000x2000 square becomes 1280x1280.
		if(originalBitmap.getWidth() > 1280 || originalBitmap.getHeight() > 1280)
		{
			int adjustedWidth = originalBitmap.getWidth() > originalBitmap.getHeight() 
					? 1280
					: originalBitmap.getWidth() * 1280 / originalBitmap.getHeight();

			int adjustedHeight = originalBitmap.getWidth() > originalBitmap.getHeight()
					? originalBitmap.getHeight() * 1280 / originalBitmap.getWidth()
					: 1280;
					
			// Passing false scales without filtering, i.e. nearest-neighbor sampling.
			Bitmap adjusted = Bitmap.createScaledBitmap(originalBitmap, adjustedWidth, adjustedHeight, false);
			// createScaledBitmap may return its input when the size is unchanged; the old bitmap
			// is recycled only when a new one was made.
			if(adjusted != null && adjusted != originalBitmap)
			{
				originalBitmap.recycle();
				originalBitmap = adjusted;
			}
		}
	}
	
	/**
	 * Must run after setContentView and before setupImageView, which uses these views and
	 * filterNames.
	 */
	private void bindViews()
	{
		rootLayout = (RelativeLayout)findViewById(R.id.view_root);
		viewFlipper = (ViewFlipper)findViewById(R.id.view_fliper);
		orderLabel = (TextView)findViewById(R.id.order_label);
		alphaSeekBar = (SeekBar)findViewById(R.id.alpha_seekbar);
		// Its length is the page count reported by getFilterCount.
		filterNames = getResources().getStringArray(R.array.filtername);
		alphaTitle = (TextView)findViewById(R.id.alpha_seekbar_title);
		alphaValue = (TextView)findViewById(R.id.alpha_seekbar_value);		
		alphaControl = (LinearLayout)findViewById(R.id.alpha_control);
	}
	
	/**
	 * Adds the image view with a tap handler for the filters that take a position, builds the
	 * toolbar and color-adjust button, renders the first toolbar entry and sets up the parameter
	 * seek bar.
	 */
	@SuppressWarnings("deprecation")
	private void setupImageView()
	{
		imageView = new ImageView(this);

		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams
		(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);

		imageView.setLayoutParams(imageViewParams);
		// Only single taps on the zoom-blur and water-circle pages do anything; every other
		// gesture is ignored.
		GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Pages below 22 have no FilterType, so taps there are ignored.
				if(currentPage < 22 || currentPage > FilterType.values().length + 22)
				{
					return false;
				}				

				// imageFilter is set by applyEffect; until an effect has rendered there is nothing
				// to re-center.
				if(imageFilter == null)
				{
					return false;
				}
				
				FilterType type = FilterType.values()[currentPage - 22];
				
				if(type != FilterType.ZoomBlur && type != FilterType.WaterCircle)
				{
					return false;
				}
				
				// Raw screen coordinates minus the view's offset inside the activity root give
				// coordinates relative to the image view.
				double x = e.getRawX() - DensityHelper.getLeftOffset(imageView, findViewById(R.id.activeroot));
				double y = e.getRawY() - DensityHelper.getTopOffset(imageView, findViewById(R.id.activeroot));
				
				// Taps past the right or bottom edge of the view are ignored.
				if(x > imageView.getWidth())
				{
					return false;
				}

				if(y > imageView.getHeight())
				{
					return false;
				}
				
				// Normalized to 0..1 across the view: a tap at x 300 in a 600-pixel-wide view
				// gives 0.5.
				double offsetX = x / imageView.getWidth();
				double offsetY = y / imageView.getHeight();

				// Zoom blur takes an offset from the center in -1..1, so 0.75 becomes (0.75 - 0.5)
				// * 2 = 0.5; the sine warp takes the 0..1 center directly.
				if(type == FilterType.ZoomBlur)
				{
					((ZoomBlurFilter)imageFilter).setOffset((offsetX - 0.5) * 2, (offsetY - 0.5) * 2);
				}
				else if(type == FilterType.WaterCircle)
				{
					((SineWarpFilter)imageFilter).setCenter(offsetX, offsetY);
				}
				
				// When another render is running the tap is dropped and not consumed.
				if(!startProgress())
				{
					return false;
				}
				
				// As in applyFilterAsync, the view leaves resultBitmap before the worker recycles it.
				imageView.setImageBitmap(originalBitmap);
				
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						releaseResult();
						// Re-renders with the same filter object, so parameters set earlier by the
						// seek bar are kept.
						resultBitmap = imageFilter.applyToMat();
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								imageView.setImageBitmap(resultBitmap);
								
								stopProgress();
							}
						});
					}
				}).start();
									
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
			{
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}
			
			// Returning true on the down event lets the detector receive the rest of the gesture
			// and report the tap.
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {}
		};
		
		final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
		imageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e) 
			{
				// All touches go to the detector; its return value tells the view whether the
				// event was consumed.
				return gestureDetector.onTouchEvent(e);
			}
		});

		rootLayout.addView(imageView);

		// The toolbar must exist first, because onItemSelected only renders while the toolbar is
		// the current fragment; index 0 is always key 0, so the screen opens on the unmodified
		// image.
		setupToolBar();
		setupColorAdjustButton();
		onItemSelected(0);
		updateLabel();

		// Generic range for the bar; updateSeekBar then sets the range and starting value for
		// effect pages.
		alphaSeekBar.setMax(100);
		alphaSeekBar.setProgress(50);
		
		seekListener = new SeekBarListener();
		alphaSeekBar.setOnSeekBarChangeListener(seekListener);
		
		updateSeekBar();
	}

	/**
	 * Adds a smart banner and preloads an interstitial unless ads are disabled; both use the ad
	 * unit ids decrypted in onCreate.
	 */
	private void setupAds()
	{
		if(!NewHomePageActivity.adsDisabled)
		{
			// Load banner ad and interstitial ad
			LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
			bannerAdView = new AdView(this);
			
			bannerAdView.setAdSize(AdSize.SMART_BANNER);
			bannerAdView.setAdUnitId(adUnitId);
			layout.addView(bannerAdView);
			bannerAdView.loadAd(new AdRequest.Builder().build());
			
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialAdUnitId);
			interstitialAd.loadAd(new AdRequest.Builder().build());
			
			interstitialAd.setAdListener(new AdListener()
			{
				// Consecutive failure count kept in the listener; a successful load resets it.
				private int failCount = 0;
				
				@Override
				public void onAdLoaded()
				{
					failCount = 0;
				}
				
				@Override
				public void onAdFailedToLoad(int error)
				{
					// A failure schedules a retry after 10 seconds; on the fourth failure in a row
					// retries stop, the count resets and adShown is set, so refreshAd requests the
					// next load.
					failCount += 1;
					
					if(failCount > 3)
					{
						adShown = true;
						failCount = 0;
						return;
					}
					
					// Each retry uses its own Timer, and the load is posted back to the UI thread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{									
						@Override
						public void run() 
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									interstitialAd.loadAd(new AdRequest.Builder().build());
								}
							});
						}
					}, 10000);
				}
				
				@Override
				public void onAdClosed()
				{
					// A closed interstitial is replaced by a fresh load right away, so the next
					// refreshAd may show one.
					interstitialAd.loadAd(new AdRequest.Builder().build());
				}
			});
		}
	}
	
	/**
	 * onNext stops at this count and updateLabel prints it.
	 */
	private int getFilterCount()
	{
		return filterNames.length;
	}	
	
	/**
	 * onProgressChanged only updates the label; the filter is re-rendered once, when the user lets
	 * go of the bar.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// The current page picks the effect whose parameter the bar controls.
			FilterType selectedAdvancedFilter = FilterType.values()[currentPage - 22];
			if(seekBar.getId() == R.id.alpha_seekbar)
			{
				progress = alphaSeekBar.getProgress();
				
				// Each offset matches the one applied in onStopTrackingTouch and updateSeekBar, so
				// the label shows the value the filter receives: zoom blur at progress 20 shows
				// 30.
				switch(selectedAdvancedFilter)
				{
				case OilPanit:
					progress += 5;
					break;
					
				case EasyCIPixellate:
					progress += 1;
					break;
					
				case WaterCircle:
					progress += 5;
					break;
					
				case ZoomBlur:
					progress += 10;
					break;
					
				default:
					break;
				}
					
				alphaValue.setText(String.valueOf(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// No effect has rendered yet, so there is no filter to change.
			if(imageFilter == null)
			{
				return;
			}

			FilterType selectedAdvancedFilter = FilterType.values()[currentPage - 22];
						
			if(seekBar.getId() == R.id.alpha_seekbar)
			{
				// Offsets and maximums give these ranges: brush width 5..30, pixel block 1..30,
				// blur radius 0..30, wavelength 5..50 and zoom strength 10..60.
				int progress = alphaSeekBar.getProgress();
				
				switch(selectedAdvancedFilter)
				{
				case OilPanit:
					((OilPaintFilter)imageFilter).setBrushWidth(progress + 5);
					break;
					
				case EasyCIPixellate:
					((PixelateFilter)imageFilter).setBlockSize(progress + 1);
					break;
					
				case EasyCIGaussianBlur:
					((GaussianBlurFilter)imageFilter).setRadius(progress);
					break;
					
				case WaterCircle:
					((SineWarpFilter)imageFilter).setWavelength(progress + 5);
					break;
					
				case ZoomBlur:
					((ZoomBlurFilter)imageFilter).setStrength(progress + 10);
					break;
					
				default:
					break;
				}
			}
			
			// Dropped when another render holds the progress dialog.
			if(!startProgress())
			{
				return;
			}

			// As in applyFilterAsync, the view leaves resultBitmap before the worker recycles it.
			imageView.setImageBitmap(originalBitmap);

			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					releaseResult();
					resultBitmap = imageFilter.applyToPixels();
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							imageView.setImageBitmap(resultBitmap);
							stopProgress();
						}
					});
				}
			}).start();
		}		
	}
		
	/**
	 * Builds the toolbar from icons ordered by usage and shows it in the toolbar container.
	 */
	private void setupToolBar()
	{
		// Cleared first so switchFragment sees no current fragment and adds the toolbar.
		currentToolFragment = null;
		ArrayList<Drawable> iconList = new ArrayList<Drawable>();
		loadToolBarIcons(iconList);
			
		toolBarFragment = ToolbarFragment.newInstance(iconList, null, getResources().getDimensionPixelSize(R.dimen.main_toolbar_icon_width), getResources().getDimensionPixelSize(R.dimen.main_toolbar_icon_height), false, null, R.drawable.tool_bar_bg, 0);
		
		switchFragment(currentToolFragment, toolBarFragment);
	}
	
	/**
	 * Anything other than "jpg" in the setting means the image is not saved as JPEG; a missing or
	 * empty value counts as "jpg".
	 */
	private void loadSaveFormat()
	{
		String saveFormat = getSharedPreferences(NewHomePageActivity.settingsPrefsName, MODE_PRIVATE).getString("save_format", "jpg");
		if(saveFormat.equals(""))
		{
			saveFormat = "jpg";
		}
		
		saveAsJpg = saveFormat.equals("jpg");
	}
		
	/**
	 * Hides the parameter control, then shows it with a range, a starting value and a title only
	 * on the five effect pages that take a parameter.
	 */
	private void updateSeekBar()
	{		
		alphaControl.setVisibility(View.GONE);
			
		if(currentPage < 22)
		{
			return;
		}
				
		// Pages at 38 and above return with the control hidden.
		if(currentPage >= 38)
		{
			return;
		}
		
		FilterType filterType = FilterType.values()[currentPage - 22];
		
		switch(filterType)
		{
		// Each shown value is the starting progress plus the same offset used when the filter is
		// applied, and it matches the value applyEffect builds the filter with: 5 + 5 = 10 for oil
		// paint, 3 + 1 = 4 for pixelate, 20 + 5 = 25 for water circle, 20 + 10 = 30 for zoom blur,
		// and 4 for Gaussian blur.
		case OilPanit:
			alphaControl.setVisibility(View.VISIBLE);
			alphaSeekBar.setMax(25);
			alphaSeekBar.setProgress(5);
			alphaTitle.setText("width");
			alphaValue.setText(String.valueOf(5 + 5));		
			break;
			
		case EasyCIPixellate:
			alphaControl.setVisibility(View.VISIBLE);
			alphaSeekBar.setMax(29);
			alphaSeekBar.setProgress(3);
			alphaTitle.setText("size");
			alphaValue.setText(String.valueOf(3 + 1));		
			break;
			
		case WaterCircle:
			alphaControl.setVisibility(View.VISIBLE);
			alphaSeekBar.setMax(45);
			alphaSeekBar.setProgress(20);
			alphaTitle.setText("wave length");
			alphaValue.setText(String.valueOf(20 + 5));		
			break;
			
		case ZoomBlur:
			alphaControl.setVisibility(View.VISIBLE);
			alphaSeekBar.setMax(50);
			alphaSeekBar.setProgress(20);
			alphaTitle.setText("blur length");
			alphaValue.setText(String.valueOf(20 + 10));
			break;

		case EasyCIGaussianBlur:
			alphaControl.setVisibility(View.VISIBLE);
			alphaSeekBar.setMax(30);
			alphaSeekBar.setProgress(4);
			alphaTitle.setText("width");
			alphaValue.setText(String.valueOf(4));
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Frees the previous result before a new one is made; it skips the original and an already
	 * recycled bitmap, and only nulls the field when it recycled it.
	 */
	protected void releaseResult()
	{
		if(resultBitmap != null && resultBitmap != originalBitmap)
		{
			if(!resultBitmap.isRecycled()) 
			{
				resultBitmap.recycle();
				resultBitmap = null;
			}
		}
	}
	
	/**
	 * Whatever the view shows at the moment, which save and share write out.
	 */
	private Bitmap getCurrentBitmap()
	{
		return ((BitmapDrawable)imageView.getDrawable()).getBitmap();
	}
	
	private void refreshAd()
	{
		// Show the interstitial ad if it is ready, and request a new one after repeated load failures
		
		if(interstitialAd == null)
		{
			return;
		}
		
		if(interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}
		
		if(adShown)
		{
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}
	
	/**
	 * Slides the promo flipper to its next child and marks the promo as no longer showing.
	 */
	private void showNextPage()
	{					
		viewFlipper.setInAnimation(this, R.anim.push_left_in);
		viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		
		viewFlipper.showNext();
		
		showingPromo = false;
	}
	
	/**
	 * Opens a store listing through the market scheme, then moves the flipper past the promo.
	 */
	private void openMarket()
	{
		Intent intent = new Intent
		(
			Intent.ACTION_VIEW, 
			Uri.parse("market://details?id=com.UCMobile.intl&referrer=utm_source%3Dpromoter%2540pt-ShareCartoon")
		);
		
		startActivity(intent);
		
		showNextPage();
	}
	
	private void updateLabel()
	{
		// One-based position, page count and page name: currentPage 0 with 30 names gives "1/30 "
		// followed by the first name.
		orderLabel.setText(String.valueOf(currentPage + 1) + "/" + String.valueOf(getFilterCount()) + " " + filterNames[currentPage]);
	}
	
	/**
	 * Called as the color-adjust panel starts: it receives the current line width and shadow,
	 * zeroed hue, contrast and brightness, and the slider visibility for the current sketch.
	 */
	@Override
	public void onAdjustStart()
	{
		colorAdjustFragment.setLineWidthAndShadow(stockValue, shadowValue);
		colorAdjustFragment.setHueContrastBrightness(0, 0, 0);
		
		syncAdjustControls();
	}

	/**
	 * Applies slider changes from the color-adjust panel: a changed line width or shadow
	 * re-renders the sketch, while hue, contrast and brightness are applied to a copy of resultMat
	 * afterwards.
	 */
	@Override
	public void onAdjustChanged(int stock, float shadow, final int hue, final int contrast, final int brightness)
	{		
		// Nothing has been rendered yet, so there is nothing to adjust.
		if(resultMat == null)
		{
			return;
		}

		Runnable afterSketch = null;
		
		// A color step is needed when any of hue, contrast or brightness is nonzero, or when a
		// style key 16..23 is selected, because the texture then has to be redrawn over the base;
		// && binds tighter than ||.
		if(hue != 0 || contrast != 0 || brightness != 0 || selectedIndex > 15 && selectedIndex <= 23)
		{
			afterSketch = new Runnable()
			{
				@Override
				public void run()
				{
					Mat hslHsvMat;
					
					// Style keys redraw the texture over resultMat into resultBitmap and copy it
					// into a Mat, so the color change covers the texture as well.
					if(selectedIndex > 15 && selectedIndex <= 23)
					{
						// Need to render texture on top of the image
						
						releaseResult();
						applyStyleOverlay(filterIndex, resultMat);
						hslHsvMat = new Mat(resultBitmap.getHeight(), resultBitmap.getWidth(), CvType.CV_8UC4);
						Utils.bitmapToMat(resultBitmap, hslHsvMat);
						// The Mat now holds those pixels, so the bitmap can be recycled before the
						// adjusted one replaces it.
						resultBitmap.recycle();
					}
					else
					{
						// A clone leaves resultMat as the uncolored base, so repeated adjustments
						// start from the same image instead of stacking.
						hslHsvMat = resultMat.clone();
					}
					
					NativeFilterFunc nativeFilter = new NativeFilterFunc(MainActivity.this);
					nativeFilter.imageHslAdjust(hslHsvMat.getNativeObjAddr(), hue, contrast, brightness);
	
					resultBitmap = Bitmap.createBitmap(hslHsvMat.cols(), hslHsvMat.rows(), Bitmap.Config.ARGB_8888);	
	
					Utils.matToBitmap(hslHsvMat, resultBitmap);
	
					hslHsvMat.release();
				}
			};
		}

		// The default enables line width only; these flags follow the slider visibility set in
		// syncAdjustControls, so only a parameter the user can see triggers a re-render.
		boolean stockEnabled = true;
		boolean shadowEnabled = false;
		
		switch(currentSketch)
		{
		case Sketch_SimpleSketch:
		case Sketch_SimpleSketch2:
		case Sketch_Print:
			break;
			
		case Sketch_Gouache:
		case Sketch_FrameAssembler:
		case Sketch_OriginImage:
			stockEnabled = false;
			shadowEnabled = false;
			break;
			
		case Sketch_BlackWhite:
		case Sketch_WaterColor2:
			stockEnabled = false;
			shadowEnabled = true;
			break;
			
		default:
			shadowEnabled = true;
			break;
		}
		
		// Only a change to an enabled parameter re-runs the sketch, which then runs afterSketch
		// itself. Otherwise only the color step runs, synchronously on the UI thread.
		if(stockEnabled && stock != stockValue || shadowEnabled && shadow != shadowValue)
		{
			// A disabled parameter is passed as -1: changing the shadow on BlackWhite calls
			// applySketch(BlackWhite, -1, shadow, afterSketch).
			applySketch(currentSketch, stockEnabled ? stock : -1, shadowEnabled ? shadow : -1, afterSketch);
		}
		else if(afterSketch != null)
		{
			// The view leaves resultBitmap before it is recycled; this path runs on the UI thread
			// with no progress dialog.
			imageView.setImageBitmap(originalBitmap);
			imageView.postInvalidate();
			releaseResult();
			afterSketch.run();
			
			imageView.setImageBitmap(resultBitmap);
		}
	}
	
	/**
	 * Saves the displayed image to the gallery to get a content Uri, then sends it straight to the
	 * chosen app; nothing is sent when saving fails.
	 */
	@Override
	public void onTargetSelected(ResolveInfo target)
	{
		shareUri = ImageUtils.saveImageToGallery(this, getCurrentBitmap(), false, "PS", true);
		
		if(shareUri == null)
		{
			return;
		}
		
	    String activityName = target.activityInfo.packageName;
	    Intent shareIntent = new Intent();
	    // An explicit component, so the chosen app opens without another chooser.
	    shareIntent.setComponent(new ComponentName(activityName, target.activityInfo.name));
	    shareIntent.setAction(Intent.ACTION_SEND);
	    shareIntent.setType("image/*");
	    
	    
	    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, "I just created a new photo using Photo Sketh!");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share A Image");
	    shareIntent.putExtra(Intent.EXTRA_TITLE, "Share A Image");
	    
	    // Request code 1 makes onActivityResult refresh the ad on return.
	    startActivityForResult(shareIntent, 1);	
	    
	    recordUsage();
	}
	
	/**
	 * Builds a pencil sketch of src in resultMat with the native sketch filter, using three stroke
	 * textures scaled to src and originalBitmap as the reference image.
	 */
	public void applySketchFilter(Bitmap src, int pencilCount)
	{		
		// The old Mat is released and cleared before the null check, so a null src leaves
		// resultMat null.
		if(resultMat != null)
		{
			resultMat.release(); 
		}
		
		resultMat = null;
		
		if(src == null)
		{
			return;
		}
		
		int width = src.getWidth();
		int height = src.getHeight();
		
		int lineWidth = 15;
		
		// Line width is 3 only when filterIndex equals filterCount - 1, i.e. 15 with filterCount
		// 16; any other index gives 15.
		if(filterIndex < filterCount - 1 || filterIndex != filterCount - 1)
		{
			lineWidth = 15;
		}
		else
		{
			lineWidth = 3;
		}
		
		// bitmapToMat reallocates this Mat as four-channel to match src.
		resultMat = new Mat(height, width, CvType.CV_8UC1, new Scalar(4));
		
		// Other bitmap formats are first copied to ARGB_8888, and the copy is recycled once the
		// Mat holds its pixels.
		if(src.getConfig() != Bitmap.Config.ARGB_8888)
		{
			Bitmap converted = src.copy(Bitmap.Config.ARGB_8888, true);
			
			Utils.bitmapToMat(converted, resultMat);
			
			converted.recycle();
		}
		else
		{
			Utils.bitmapToMat(src, resultMat);
		}
				
		// Addresses of the three stroke texture Mats handed to the native filter: two built from
		// pencil_6 and one from pencil_5.
		long[] strokeMatAddrs = new long[3];
		
		Bitmap pencilPic = ImageUtils.loadAssetBitmap(getResources(), "pencil_6.jpg");

		Bitmap pencilScaled = ImageUtils.scaleBitmap(pencilPic, width, height);
		// The asset bitmap is recycled unless scaleBitmap returned it unchanged.
		if(pencilPic != pencilScaled)
		{
			pencilPic.recycle();
		}
		
		Mat lineMat = new Mat(pencilScaled.getHeight(), pencilScaled.getWidth(), CvType.CV_8UC1, new Scalar(4));
		Utils.bitmapToMat(pencilScaled, lineMat); 
		strokeMatAddrs[0] = lineMat.getNativeObjAddr();
		
		// A second, separate Mat of the same scaled texture.
		Mat lineMat2 = new Mat(pencilScaled.getHeight(), pencilScaled.getWidth(), CvType.CV_8UC1, new Scalar(4));
		Utils.bitmapToMat(pencilScaled, lineMat2);
		strokeMatAddrs[1] = lineMat2.getNativeObjAddr();
		
		pencilPic = ImageUtils.loadAssetBitmap(getResources(), "pencil_5.jpg");

		pencilScaled = ImageUtils.scaleBitmap(pencilPic, width, height);
		if(pencilPic != pencilScaled)
		{
			pencilPic.recycle();
		}
		
		Mat lineMat3 = new Mat(pencilScaled.getHeight(), pencilScaled.getWidth(), CvType.CV_8UC1, new Scalar(4));
		Utils.bitmapToMat(pencilScaled, lineMat3); 
		strokeMatAddrs[2] = lineMat3.getNativeObjAddr();
		
		// The reference comes from originalBitmap, not src, so on the beautify path the unsmoothed
		// original is passed alongside the smoothed source.
		Mat originalMat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
		Utils.bitmapToMat(originalBitmap, originalMat);

		// The native filter writes the sketch into resultMat in place.
		NativeFilterFunc.opencvSketchFilter(resultMat.getNativeObjAddr(), width, height, originalMat.getNativeObjAddr(), lineWidth, strokeMatAddrs);
		
		// Only the temporaries are released; resultMat stays for the style overlay and color
		// adjustment.
		lineMat.release(); 
		lineMat2.release(); 
		lineMat3.release(); 
		originalMat.release(); 
	}
	
	/**
	 * Makes newFragment the current toolbar fragment, hiding oldFragment and adding or showing
	 * newFragment in one animated transaction; null on either side means nothing to hide or show.
	 */
	public void switchFragment(Fragment oldFragment, Fragment newFragment)
	{
		// Asking for the fragment that is already current does nothing.
		if(currentToolFragment == newFragment)
		{
			return;
		}

		currentToolFragment = newFragment;
		
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction().setCustomAnimations
		(
			R.anim.push_bottom_in,
			R.anim.push_bottom_out
		);

		if(oldFragment == null)
		{
			if(newFragment == null)
			{
				// Nothing to hide and nothing to show: currentToolFragment is now null and no
				// transaction is committed.
				return;
			}

			if(!newFragment.isAdded())
			{
				trans = trans.add(R.id.tool_bar_container, newFragment);
			}
			else
			{
				trans = trans.show(newFragment);
			}
		}
		else
		{
			if(newFragment == null)
			{
				trans = trans.hide(oldFragment);
			}
			else
			{
				if(!newFragment.isAdded())
				{
					trans = trans.hide(oldFragment).add(R.id.tool_bar_container, newFragment);
				}
				else
				{
					trans = trans.hide(oldFragment).show(newFragment);
				}			
			}
		}
		
		trans.commit();
	}
	
	/**
	 * Renders a sketch of originalBitmap into resultMat and resultBitmap on a worker thread, reads
	 * back the line width and shadow the native filter used, runs afterSketch if given, then shows
	 * the result. stock and shadow go to the native filter as given; the toolbar and reset paths
	 * pass -1 for both.
	 */
	void applySketch(final SketchType sketch, final int stock, final float shadow, final Runnable afterSketch)
	{
		if(imageView == null)
		{
			return;
		}

		if(originalBitmap == null)
		{
			return;
		}
		
		// The view shows the original while rendering, so it never draws a resultBitmap the worker
		// recycles.
		imageView.setImageBitmap(originalBitmap);
		
		// The unmodified image is set synchronously: the result is the original itself, with no
		// worker and no progress dialog.
		if(sketch == SketchType.Sketch_OriginImage)
		{
			resultBitmap = originalBitmap;
			if(resultMat != null)
			{
				resultMat.release(); 
			}
			resultMat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
			Utils.bitmapToMat(originalBitmap, resultMat); 
			currentSketch = sketch;
			return;
		}
		
		// Larger divisors make the progress percentage climb more slowly: 100 / 22 gives 4 per
		// tick, while the default 4 gives 25. Other sketches keep the current value.
		if(sketch == SketchType.Sketch_Gouache)
		{
			progressDivisor = 14;
		}
		else if(sketch == SketchType.Sketch_WaterColor)
		{
			progressDivisor = 22;
		}
		else if(sketch == SketchType.Sketch_WaterColor2)
		{
			progressDivisor = 24;
		}
		else if(sketch == SketchType.Sketch_ColorPencilSketch2)
		{
			progressDivisor = 8;
		}
		else if(sketch == SketchType.Sketch_ColorPencilSketch)
		{
			progressDivisor = 6;
		}
				
		// When another render is running this request is dropped.
		if(!startProgress())
		{
			return;
		}
		
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{					
				releaseResult();
				
				if(resultMat != null)
				{
					resultMat.release(); 
				}
				
				// Each sketch starts again from the original, not from the previous result.
				resultMat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
				Utils.bitmapToMat(originalBitmap, resultMat); 
				
				NativeFilterFunc nativeFilter = new NativeFilterFunc(MainActivity.this);
				nativeFilter.setParam(sketch.ordinal(), stock, shadow);
				
				// Each SketchType has its own native routine; OriginImage returned earlier and
				// reaches none of them.
				switch(sketch)
				{
				case Sketch_SimpleSketch:
					nativeFilter.simpleSketch(resultMat.getNativeObjAddr());
					break;

				case Sketch_SimpleSketch2:
					nativeFilter.simpleSketch2(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_PencilSketch:
					nativeFilter.pencilSketch(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_PencilSketch2:
					nativeFilter.pencilSketch2(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_Blackboard:
					nativeFilter.blackboard(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_ColorPencilSketch:
					nativeFilter.colorPencil(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_ColorPencilSketch2:
					nativeFilter.colorPencil2(resultMat.getNativeObjAddr());
					break;

				case Sketch_ComicBlackWhite:
					nativeFilter.comicBlackWhite(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_Crayon:
					nativeFilter.crayon(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_Gouache:
					nativeFilter.gouache(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_BlackWhite:
					nativeFilter.blackWhite(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_FrameAssembler:
					nativeFilter.frameAssembler(resultMat.getNativeObjAddr());
					break;

				case Sketch_Print:
					nativeFilter.print(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_WaterColor:
					nativeFilter.waterColor1(resultMat.getNativeObjAddr());
					break;
					
				case Sketch_WaterColor2:
					nativeFilter.waterColor2(resultMat.getNativeObjAddr());
					break;	

				default:
					break;
				}
								
				resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);

				Utils.matToBitmap(resultMat, resultBitmap);
			
				currentSketch = sketch;
				// Line width and shadow come back from the native filter so the panel shows them
				// and onAdjustChanged has a baseline to compare.
				stockValue = nativeFilter.getStockValue(sketch.ordinal());
				shadowValue = nativeFilter.getShadowValue(sketch.ordinal());
				
				if(colorAdjustFragment != null)
				{
					colorAdjustFragment.setLineWidthAndShadow(stockValue, shadowValue);
				}
				
				// afterSketch runs on this worker thread after resultBitmap holds the sketch and before
				// the UI shows it, so afterSketch's output is what appears.
				if(afterSketch != null)
				{
					afterSketch.run();
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						imageView.setImageBitmap(resultBitmap);
						stopProgress();
						syncAdjustControls();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Clears color adjustments: the types with no line width or shadow simply redisplay the
	 * uncolored resultMat, while the others re-render the sketch with default parameters,
	 * redrawing the style texture for keys above 15.
	 */
	@Override
	public void onResetRequested()
	{				
		if(currentSketch == SketchType.Sketch_OriginImage || currentSketch == SketchType.Sketch_Gouache || currentSketch == SketchType.Sketch_FrameAssembler)
		{
			imageView.setImageBitmap(originalBitmap);
			releaseResult();
			// resultMat holds the image from before any hue, contrast or brightness change, so a
			// new bitmap from it drops those changes.
			resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(resultMat, resultBitmap);
			imageView.setImageBitmap(resultBitmap);
		}
		else
		{
			Runnable afterSketch = null;
			  
			if(selectedIndex > 15)
			{
				afterSketch = new Runnable()
				{
					@Override
					public void run()
					{
						releaseResult();
						applyStyleOverlay(filterIndex, resultMat);						
					}
				};
			}
			
			applySketch(currentSketch, -1, -1, afterSketch);
		}
		
		// The panel's sliders go back to the current line width and shadow with hue, contrast and
		// brightness at zero.
		colorAdjustFragment.setLineWidthAndShadow(stockValue, shadowValue);
		colorAdjustFragment.setHueContrastBrightness(0, 0, 0);
	}

	/**
	 * idx is a toolbar position; sortedUsage turns it into the effect key, which picks the sketch,
	 * style texture or filter to render.
	 */
	@Override
	public void onItemSelected(int idx)
	{
		// Taps only count while the toolbar is the current fragment.
		if(currentToolFragment == toolBarFragment)
		{
			selectedIndex = sortedUsage.get(idx).getKey();
			switch(selectedIndex)
			{
			case 0:
				applySketch(SketchType.Sketch_OriginImage, -1, -1, null);
				break;
				
			case 1:
				applySketch(SketchType.Sketch_PencilSketch, -1, -1, null);
				break;
				
			case 2:			
				applySketch(SketchType.Sketch_ColorPencilSketch, -1, -1, null);
				break;
				
			case 3:
				applySketch(SketchType.Sketch_SimpleSketch, -1, -1, null);
				break;
						
			case 4:
				applySketch(SketchType.Sketch_ComicBlackWhite, -1, -1, null);
				break;
				
			case 5:
				applySketch(SketchType.Sketch_Print, -1, -1, null);
				break;

			case 6:
				applySketch(SketchType.Sketch_SimpleSketch2, -1, -1, null);
				break;
	
			case 7:
				applySketch(SketchType.Sketch_Gouache, -1, -1, null);
				break;
						
			case 8:
				applySketch(SketchType.Sketch_PencilSketch2, -1, -1, null);
				break;						

			case 9:
				applySketch(SketchType.Sketch_ColorPencilSketch2, -1, -1, null);
				break;
						
			case 10:
				applySketch(SketchType.Sketch_Blackboard, -1, -1, null);
				break;
				
			case 11:
				applySketch(SketchType.Sketch_WaterColor, -1, -1, null);
				break;
			
			case 12:
				applySketch(SketchType.Sketch_Crayon, -1, -1, null);
				break;
			
			case 13:
				applySketch(SketchType.Sketch_BlackWhite, -1, -1, null);
				break;	
					
			case 14:
				applySketch(SketchType.Sketch_FrameAssembler, -1, -1, null);
				break;

			case 15:
				applySketch(SketchType.Sketch_WaterColor2, -1, -1, null);
				break;
				
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				{
					// Map the effect key to its style texture index
					filterIndex = selectedIndex - 12;
					// Maps keys 16..23 to texture indexes 1, 2, 6, 7, 9, 10, 11 and 13, i.e.
					// memory_style, blue_art_style, bg1, bg2, bg4, bg5, bg6 and bg8 in
					// applyStyleOverlay.
					switch(selectedIndex)
					{
					case 16:
					case 17:
						filterIndex = selectedIndex - 15;
						break;
						
					case 18:
					case 19:
						filterIndex = selectedIndex - 12;
						break;
						
					case 20:
					case 21:
					case 22:
						filterIndex = selectedIndex - 11;
						break;
						
					default:
						filterIndex = selectedIndex - 10;
						break;
					}
					
					Runnable afterSketch = new Runnable()
					{
						@Override
						public void run()
						{
							releaseResult();
							applyStyleOverlay(filterIndex, resultMat);
						}
					};
					
					// Style keys render SimpleSketch first, and afterSketch then draws the style texture
					// over resultMat on the worker thread.
					applySketch(SketchType.Sketch_SimpleSketch, -1, -1, afterSketch);
				}
				break;
				
			case 24:
				// Page 15 is preset filter 0, tone then tint; marking the sketch as the original
				// image hides line width and shadow in the panel.
				applyFilterAsync(15);
				currentSketch = SketchType.Sketch_OriginImage;
				break;
				
			default:
				break;
			}		
		}

		// A new selection starts with hue, contrast and brightness at zero.
		if(colorAdjustFragment != null)
		{
			colorAdjustFragment.setHueContrastBrightness(0, 0, 0);
		}

		updateSeekBar();
		updateLabel();
	}
	
	public void applyEffect(int effectIndex)
	{
		// effectIndex is currentPage - 22, so page 22 is NoneCIMaximumComponent.
		FilterType type = FilterType.values()[effectIndex];		
		
		// Each case builds the filter with its default parameter, keeps it in imageFilter so taps
		// and the seek bar can re-render with it, and renders once.
		switch(type)
		{
		case NoneCIMaximumComponent:
			imageFilter = new MaximumComponentFilter(originalBitmap);
			resultBitmap = imageFilter.applyToMat();
			break;
		
		case NoneCIMinimumComponent:
			imageFilter = new MinimumComponentFilter(originalBitmap);
			resultBitmap = imageFilter.applyToMat();
			break;
			
		case OilPanit:
			imageFilter = new OilPaintFilter(originalBitmap, 10);
			
			resultBitmap = imageFilter.applyToPixels();
			break;
	
		case EasyCIPixellate:
			imageFilter = new PixelateFilter(originalBitmap, 4);
			resultBitmap = imageFilter.applyToPixels();
			break;
			
		case WaterCircle:
			imageFilter = new SineWarpFilter(originalBitmap, 25, 10, 0);
			resultBitmap = imageFilter.applyToMat();
			break;
			
		case EasyCIGaussianBlur:
			imageFilter = new GaussianBlurFilter(originalBitmap, 4);		
			resultBitmap = imageFilter.applyToMat();
			break;
			
		case EasyCIGloom:
			imageFilter = new GloomFilter(originalBitmap);
			resultBitmap = imageFilter.applyToMat();
			break;
			
		case VideoLine:
			imageFilter = new ChannelBoostFilter(originalBitmap, ChannelBoostFilter.PatternMode.ONE);
			resultBitmap = imageFilter.applyToPixels();
			break;
			
		case ZoomBlur:			
			imageFilter = new ZoomBlurFilter(originalBitmap, 30, 0, 0);
			resultBitmap = imageFilter.applyToMat();
			break;
			
		default:
			break;						
		}
	}
	
	/**
	 * The current result becomes the input for every later render, and the toolbar is hidden.
	 */
	@Override
	public void onApplyClicked()
	{			
		originalBitmap = resultBitmap;
		switchFragment(currentToolFragment, null);
	}	
	
	/**
	 * Adds a square button in the bottom-left corner of the root layout that opens and closes the
	 * color-adjust panel.
	 */
	void setupColorAdjustButton()
	{
		colorAdjustButton = new ImageView(this);
		colorAdjustButton.setImageResource(R.drawable.color_adjust_btn_selector);
		
		int btnSize = getResources().getDimensionPixelSize(R.dimen.main_color_adjust_btn_width);
		int btnMargin = getResources().getDimensionPixelSize(R.dimen.main_color_adjust_btn_margin);
		RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(btnSize, btnSize);
		
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnParam.setMargins(btnMargin, btnMargin, btnMargin, btnMargin);
		
		colorAdjustButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onColorAdjustBtn(v);
			}
		});
		
		rootLayout.addView(colorAdjustButton, btnParam);
		colorAdjustVisible = false;
	}
	
	/**
	 * Shows the progress dialog and starts a timer that raises the shown percentage; returns true
	 * only when this call started a new job, and false when a job is already running.
	 */
	public boolean startProgress()
	{
		// The dialog is created once and reused; it cannot be cancelled, so it stays up until
		// stopProgress.
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getResources().getString(R.string.progressdialog));

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

		}
		
		if(!progressDialog.isShowing())
		{
			if(busy)
			{
				return false;
			}
			
			progressDialog.show();
			
			busy = true;
			
			progressPercent = 0;
			// A divisor of 0 means no sketch chose one, so the default pace is used.
			if(progressDivisor == 0)
			{
				progressDivisor = 4;
			}
			// stopProgress cancels and clears the timer, and a cancelled Timer cannot be scheduled
			// again, so each job makes a new one.
			if(progressTimer == null)
			{
				progressTimer = new Timer();
			}

			if(progressUpdater == null)
			{
				progressUpdater = new Runnable() 
				{
					public void run()
					{
						progressDialog.setMessage(getResources().getString(R.string.progressdialog) + String.valueOf(progressPercent) + "%");
					}
				};
			}
			
			if(progressTask == null)
			{
				progressTask = new TimerTask() 
				{
					int ticks = 0;
					// Read now, since stopProgress zeroes the field while a tick may still be running.
					final int divisor = progressDivisor;
					@Override
					public void run()
					{
						++ticks;
						
						// Per-tick step: 100 / 4 = 25, so the target after n ticks is 25 * n.
						int base = (100 / divisor);
						
						// Moves a random fraction of the way toward the target, truncated to int:
						// at tick 1 with target 25 and a random 0.4 the value goes from 0 to 10,
						// and at tick 2 with target 50 and 0.5 it goes to 10 + 20 = 30.
						progressPercent += (base * ticks - progressPercent) * Math.random();
						
						// Capped at 95, so 100% only appears when stopProgress finishes the job.
						if(progressPercent > 95)
						{
							progressPercent = 95;
						}
						
						runOnUiThread(progressUpdater);
					}
				};
			}
			
			if(progressTimer != null && progressTask != null)
			{
				// First update after 500 ms, then every 500 ms until stopProgress.
				progressTimer.schedule(progressTask, 500, 500);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ends the current job: stops and clears the timer and task, closes the dialog and frees the
	 * busy flag for the next startProgress.
	 */
	public void stopProgress()
	{
		if(progressTask != null)
		{
			progressTask.cancel();
			progressTask = null;
		}
		
		if(progressTimer != null)
		{
			progressTimer.cancel();
			progressTimer = null;
		}
		
		if(progressDialog != null)
		{
			// 100% is set just before dismissing, then the plain message is restored for the next
			// job.
			progressDialog.setMessage(getResources().getString(R.string.progressdialog) + "100%");
			progressDialog.dismiss();
			progressDialog.setMessage(getResources().getString(R.string.progressdialog));
		}
		
		busy = false;
		progressDivisor = 0;
	}

	/**
	 * Saves the displayed image to the media store in the chosen format, reports the album path,
	 * may show an interstitial and adds one to the current effect's usage count.
	 */
	@Override
	public void onSaveSelected() 
	{
		Bitmap bitmap = getCurrentBitmap();
		
		String savedUri = ImageUtils.saveImageToMediaStore(getContentResolver(), bitmap, true, "PS", saveAsJpg);
		Log.d("MainActivity", savedUri);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				Toast.makeText(MainActivity.this, "Image saved to \"" + ImageUtils.getAlbumPath() + "\"", Toast.LENGTH_LONG).show();
			}
		});

		refreshAd();
		
		recordUsage();
	}
	
	/**
	 * Shows only the panel sliders that apply to the current sketch; the line width and shadow
	 * choices match the flags onAdjustChanged uses to decide on a re-render.
	 */
	public void syncAdjustControls()
	{
		if(colorAdjustFragment == null)
		{
			return;
		}
		
		// Kept for the sketches not listed below: pencil, color pencil, blackboard, comic, crayon
		// and water color variants show both.
		boolean showLineWidth = true;
		boolean showShadow = true;
		
		switch(currentSketch)
		{		
		case Sketch_SimpleSketch:
		case Sketch_SimpleSketch2:
		case Sketch_Print:
			showLineWidth = true;
			showShadow = false;
			break;
			
		case Sketch_Gouache:
		case Sketch_FrameAssembler:
		case Sketch_OriginImage:
			showLineWidth = false;
			showShadow = false;
			break;

		case Sketch_BlackWhite:
		case Sketch_WaterColor2:
			showLineWidth = false;
			showShadow = true;
			break;

		default:
			break;
		}
		
		colorAdjustFragment.setLineWidthVisible(showLineWidth);
		colorAdjustFragment.setShadowVisible(showShadow);
		
		// Style keys always allow hue and contrast because the texture adds color to the image.
		if(selectedIndex > 15)
		{
			colorAdjustFragment.setHueVisible(true);
			colorAdjustFragment.setContrastVisible(true);
		}
		else
		{
			// Monochrome sketch types hide hue and contrast.
			switch(currentSketch)
			{
			case Sketch_SimpleSketch:
			case Sketch_SimpleSketch2:
			case Sketch_PencilSketch:
			case Sketch_PencilSketch2:
			case Sketch_Blackboard:
			case Sketch_ComicBlackWhite:
			case Sketch_BlackWhite:
			case Sketch_FrameAssembler:
			case Sketch_Print:
				colorAdjustFragment.setHueVisible(false);
				colorAdjustFragment.setContrastVisible(false);
				break;
				
			default:
				colorAdjustFragment.setHueVisible(true);
				colorAdjustFragment.setContrastVisible(true);
				break;
			}
		}
	}
	
	/**
	 * Adds one to the stored count for the selected effect key under the same names
	 * loadToolBarIcons reads, so the toolbar order reflects use the next time it is built.
	 */
	public void recordUsage()
	{
		SharedPreferences sp = getSharedPreferences(NewHomePageActivity.dataPrefsName, MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		
		String usageStr = "";
		
		switch(selectedIndex)
		{
		case 0:
			usageStr = "e_origin";
			break;
			
		case 1:
			usageStr = "e_pencil";
			break;
			
		case 2:			
			usageStr = "e_colorpencil";
			break;
			
		case 3:
			usageStr = "e_simple";
			break;
					
		case 4:
			usageStr = "e_print";
			break;
			
		case 5:
			usageStr = "e_comicbw";
			break;

		case 6:
			usageStr = "e_simple2";
			break;

		case 7:
			usageStr = "e_gouache";
			break;
					
		case 8:
			usageStr = "e_pencil2";
			break;						

		case 9:
			usageStr = "e_colorpencil2";
			break;
					
		case 10:
			usageStr = "e_blackboard";
			break;
			
		case 11:
			usageStr = "e_water";
			break;
		
		case 12:
			usageStr = "e_crayon";
			break;
		
		case 13:
			usageStr = "e_bw";
			break;	
				
		case 14:
			usageStr = "e_frame";
			break;

		case 15:
			usageStr = "e_water2";
			break;
			
		case 16:
			usageStr = "e_old1";
			break;
			
		case 17:
			usageStr = "e_old2";
			break;
			
		case 18:
			usageStr = "e_old3";
			break;
		
		case 19:
			usageStr = "e_old4";
			break;
			
		case 20:
			usageStr = "e_old5";
			break;
			
		case 21:
			usageStr = "e_old6";
			break;

		case 22:
			usageStr = "e_old7";
			break;
			
		case 23:
			usageStr = "e_old8";
			break;
			
		case 24:
			usageStr = "e_old9";
			break;	
														
		default:					
			break;
		}
		
		// A key outside 0..24 has no name, so nothing is written.
		if(usageStr.equals(""))
		{
			return;
		}
				
		int count = sp.getInt(usageStr, 0);
		editor.putInt(usageStr, count + 1);
		// commit writes synchronously.
		editor.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the share started in onTargetSelected.
		if(requestCode == 1)
		{
			refreshAd();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onApplyBtn(View v)
	{
		onShare(v);
	}
	
	/**
	 * Toggles the toolbar: hides it when it is showing, otherwise shows it in place of whatever
	 * fragment is current.
	 */
	public void onBack(View v)
	{
		Fragment oldFragment = null;
		Fragment newFragment = null;
		
		if(currentToolFragment == toolBarFragment)
		{
			oldFragment = currentToolFragment;
			newFragment = null;
		}
		else
		{
			oldFragment = currentToolFragment;
			newFragment = toolBarFragment;
		}
		
		switchFragment(oldFragment, newFragment);
	}
	
	public void onBackBtn(View view)
	{
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		if(showingPromo)
		{
			showNextPage();
			return;
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Handles the promo buttons: one opens the store listing, the other skips to the next page.
	 */
	public void onBtnPressed(View v)
	{
		switch(v.getId())
		{
		case R.id.ucad_view:
			openMarket();
			break;
			
		case R.id.ucad_cancel:
			showNextPage();
			break;
		}
	}
	
	/**
	 * The first tap creates and adds the color-adjust panel; later taps hide or show it, and the
	 * button is hidden whenever the panel is visible.
	 */
	@Override
	public void onColorAdjustBtn(View v)
	{
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction().setCustomAnimations
		(
			R.anim.push_bottom_in,
			R.anim.push_bottom_out
		);
		
		if(colorAdjustFragment == null)
		{	
			colorAdjustFragment = new ColorAdjustFragment();
			
			trans.add(R.id.color_adjust_container, colorAdjustFragment).commit();
			colorAdjustVisible = true;
			colorAdjustButton.setVisibility(View.INVISIBLE);
		}
		else if(colorAdjustVisible)
		{
			trans.hide(colorAdjustFragment).commit();
			colorAdjustButton.setVisibility(View.VISIBLE);
			colorAdjustVisible = false;
		}
		else
		{
			trans.show(colorAdjustFragment).commit();
			colorAdjustButton.setVisibility(View.INVISIBLE);
			colorAdjustVisible = true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			// When decryption fails the ad unit ids stay null and setup goes on.
			adUnitId = DesCipher.decrypt(HomePageActivity.encryptedAdUnitId, HomePageActivity.cryptoKey);
			interstitialAdUnitId = DesCipher.decrypt(HomePageActivity.encryptedInterstitialUnitId, HomePageActivity.cryptoKey);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		
		// The image has to be loaded and the views bound before setupImageView, which renders the
		// first toolbar entry from originalBitmap.
		loadImage();
		
		bindViews();
		
		setupImageView();
		
		setupAds();

	}
	
	@Override
	protected void onDestroy()
	{
		// The progress timer and dialog go now. A job still running goes on using the bitmaps and
		// resultMat, so they are then left to it.
		boolean jobRunning = busy;
		stopProgress();
		if(jobRunning)
		{
			super.onDestroy();
			return;
		}
		
		// releaseResult skips the result when it is the original, so the original is recycled only
		// once, below.
		releaseResult();
		
		if(resultMat != null)
		{
			resultMat.release(); 
			resultMat = null;
		}
		
		if(originalBitmap != null && !originalBitmap.isRecycled())
		{
			originalBitmap.recycle();
			originalBitmap = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Moves to the next page and renders it, staying on the last page when there is none: going
	 * from 21 to 22 runs applyEffect(0).
	 */
	public void onNext(View v)
	{
		++currentPage;
		
		if(currentPage >= getFilterCount())
		{
			--currentPage;
			return;
		}
		
		applyFilterAsync(currentPage);		
				
		updateSeekBar();
		updateLabel();
		
	}
	
	/**
	 * Moves to the previous page and renders it, staying at page 0.
	 */
	public void onPre(View v)
	{
		--currentPage;
		
		if(currentPage < 0)
		{
			currentPage = 0;
			return;
		}
		
		applyFilterAsync(currentPage);
			
		updateSeekBar();
		updateLabel();
	}	
	
	@Override
	protected void onResume()
	{
		// Read on every resume, so a format changed in settings takes effect on return.
		loadSaveFormat();
		super.onResume();
	}
		
	/**
	 * Lists every activity that accepts an image share and shows them in the share dialog; the
	 * choice comes back through onTargetSelected.
	 */
	public void onShare(View v)
	{		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "I just created a new photo using Photo Sketh!");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share A Image");
		shareIntent.putExtra(Intent.EXTRA_TITLE, "Share A Image");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(shareIntent, 0);

		ShareDialog shareDialog = new ShareDialog(this, targets, true);
		shareDialog.setOnTargetSelectedListener(this);
		
		shareDialog.show();
	}
	
	/**
	 * Order fixes the page mapping: page 22 + ordinal, so ZoomBlur, ordinal 8, is page 30.
	 */
	public enum FilterType
	{
		NoneCIMaximumComponent,
		NoneCIMinimumComponent,
		EasyCIPixellate,
		EasyCIGaussianBlur,
		EasyCIGloom,
		VideoLine,
		OilPanit,
		WaterCircle,
		ZoomBlur;
	}
}
