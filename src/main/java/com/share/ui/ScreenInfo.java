/*
 * Reads the default display's size and density once, at construction, and treats the device as a
 * tablet when its screen layout size is large or xlarge; the dp conversion and the touch target
 * size are derived from these values.
 */
package com.share.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenInfo
{
	protected int width;
	protected int height;
	protected float density;
	protected float scaledDensity;
	protected boolean isTablet;

	public ScreenInfo(Activity context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		width = metrics.widthPixels;
		height = metrics.heightPixels;
		density = metrics.density;
		scaledDensity = metrics.scaledDensity;

		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
						Configuration.SCREENLAYOUT_SIZE_XLARGE);

		boolean large = ((context.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
						Configuration.SCREENLAYOUT_SIZE_LARGE);

		isTablet = (xlarge || large);
	}

	public int dpToPx(int dp)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel: 33 dp at density 1.5 is
		// 49.5, plus 0.5 gives 50.
		return (int)((dp * density) + 0.5);
	}

	public int getTouchTargetSize()
	{
		// 90 dp on tablets and 50 dp otherwise; at density 2.0 that is 180 or 100 pixels.
		return dpToPx(isTablet ? 90 : 50);
	}

	public int getWidth() 
	{
		return width;
	}

	public int getHeight() {
		return height;
	}


}
