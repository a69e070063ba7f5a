package com.melbetec.layout;

import android.app.Activity;
import android.view.View;

import com.share.ui.ScreenInfo;

public class DensityHelper extends ScreenInfo {

	public DensityHelper(Activity context) {
		super(context);
	}

	@Override
	public int dpToPx(int dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values, e.g. 3dp
		// at density 1.5 gives 4.5 + 0.5 = 5px.
		return (int) (dp * density + 0.5);
	}

	/**
	 * get the left position of a child view relative to an ancestor view
	 * 
	 * @param child
	 *            the child view
	 * @param parent
	 *            the ancestor view
	 * @return left position of the child, accumulated over all views
	 *         between the child and the ancestor.
	 */
	public static int getLeftOffset(View child, View parent) {
		// parent must be an ancestor of child, because the recursion climbs getParent() until it
		// reaches it.
		if (child.getParent() == parent) {
			return child.getLeft();
		} else {
			return child.getLeft()
					+ getLeftOffset((View) child.getParent(), parent);
		}
	}

	public static int getTopOffset(View child, View parent) {
		if (child.getParent() == parent) {
			return child.getTop();
		} else {
			return child.getTop()
					+ getTopOffset((View) child.getParent(), parent);
		}
	}

	public int getIconSize() {
		return dpToPx(64);
	}

	public int getGap() {
		return dpToPx(20);
	}
	
	public int getPanelSize() {
		// Tablets get a 320dp panel, other devices 200dp.
		return dpToPx(isTablet ? 320 : 200);
	}

	public int getBannerHeight() {
		return dpToPx(isTablet ? 90 : 50);
	}

	public int getColumnCount() {
		return isTablet ? 3 : 2;
	}

	public int getItemSize() {
		return dpToPx(isTablet ? 160 : 100);
	}

	public int getToolbarHeight() {
		return dpToPx(isTablet ? 90 : 60);
	}

	public int getTopInset() {
		return dpToPx(48);
	}

	public int getBottomInset() {
		// The toolbar icon row and the banner below the image.
		return getIconSize() + getBannerHeight();
	}
	
}
