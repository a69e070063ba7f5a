/*
 * Shows a dialog with a grid of activities that can receive a share, with an optional save entry
 * at the top. The constructor stores the save flag, reorders the targets so a fixed set of
 * packages comes first, and builds the adapter over that list. It then wires a click handler that
 * reports the choice to the listener set by setOnTargetSelectedListener and dismisses the dialog.
 * When the save entry is shown, grid positions run one ahead of list indices, and both getView and
 * the click handler subtract one.
 */
package com.share.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.share.res.AppResources;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends AlertDialog {

	private List<ResolveInfo> targets;
	private ShareTargetAdapter adapter = null;
	private OnTargetSelectedListener listener = null;
	boolean showSaveOption;

	public interface OnTargetSelectedListener {
		void onTargetSelected(ResolveInfo target);

		void onSaveSelected();
	}

	private void setTargets(List<ResolveInfo> targets) {
		// The adapter is built over the reordered list and reads showSaveOption at this point, so
		// setShowSaveOption must run before this call.
		this.targets = prioritizeTargets(targets);
		adapter = new ShareTargetAdapter(getContext(),
				AppResources.LayoutRes.share_cell, this.targets, showSaveOption);
	}

	private void setShowSaveOption(boolean showSaveOption) {
		this.showSaveOption = showSaveOption;
	}

	private class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

		private int layoutRes;
		private boolean showSave;

		public ShareTargetAdapter(Context context, int resource,
				List<ResolveInfo> objects, boolean showSave) {
			super(context, resource, objects);
			layoutRes = resource;
			this.showSave = showSave;
		}

		@Override
		public int getCount() {
			// The extra slot is the save entry at position 0; getItem still indexes the targets
			// list alone.
			if (showSave)
				return super.getCount() + 1;
			else
				return super.getCount();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout rl = null;
			// New cells inflate the cell layout into a RelativeLayout wrapper; recycled cells are
			// cast back to that wrapper and reused as they are.
			if (convertView == null) {
				rl = new RelativeLayout(getContext());
				LayoutInflater li = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(layoutRes, rl, true);
			} else {
				rl = (RelativeLayout) convertView;
			}

			ImageView icon = (ImageView) rl
					.findViewById(AppResources.IdRes.share_icon);
			TextView label = (TextView) rl
					.findViewById(AppResources.IdRes.share_label);

			CharSequence iconLabel = "";
			// Position 0 is the save entry only when it is shown; with it, position 3 shows target
			// 2, and without it each position maps straight to the same target index.
			if (showSave && position == 0) {
				icon.setImageResource(AppResources.DrawableRes.content_save);
				iconLabel = "Save to sdcard";
			}

			else {
				ResolveInfo share = this.getItem(showSave ? position - 1
						: position);
				PackageManager pacman = getContext().getPackageManager();
				icon.setImageDrawable(share.loadIcon(pacman));
				iconLabel = share.loadLabel(pacman);
			}

			label.setText(iconLabel);
			return rl;

		}
	}

	public ShareDialog(Context context, List<ResolveInfo> targets,
			boolean showSaveOption) {

		super(context);
		// Order matters: setTargets builds the adapter with whatever save flag is set at that
		// moment.
		setShowSaveOption(showSaveOption);
		setTargets(targets);

		GridView grid = new GridView(getContext());

		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// With no listener set, a click only dismisses the dialog.
				if (listener != null) {
					if (ShareDialog.this.showSaveOption && pos == 0)
						listener.onSaveSelected();
					else
						listener.onTargetSelected(adapter
								.getItem(ShareDialog.this.showSaveOption ? pos - 1 : pos));
				}
				ShareDialog.this.dismiss();
			}

		});

		// 90 dp is converted to pixels for the column width; AUTO_FIT with stretching fits as many
		// such columns as the width allows and widens them to fill the row.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 90, getContext().getResources()
						.getDisplayMetrics());
		grid.setColumnWidth(width);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setHorizontalSpacing(0);
		grid.setVerticalSpacing(0);
		grid.setGravity(Gravity.CENTER);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		this.setView(grid);
		this.setTitle("Share via");
	}

	public void setOnTargetSelectedListener(OnTargetSelectedListener listener) {
		this.listener = listener;
	}

	private List<ResolveInfo> prioritizeTargets(List<ResolveInfo> targets) {
		List<ResolveInfo> result = new ArrayList<ResolveInfo>();

		// Matching targets move to result in their original order and are removed from the list
		// passed in, so the caller's list changes; the rest are appended after them, e.g. [X, P,
		// Y, Q] with P and Q matching becomes [P, Q, X, Y].
		for (int i = 0; i < targets.size(); i++) {

			String pack = targets.get(i).activityInfo.packageName;

			// Most checks are exact package names; two use contains, so any package name holding
			// that substring also moves to the front.
			if (pack.equals("com.twitter.android") ||
				pack.contains("facebook") || pack.equals("com.keek") ||
				pack.equals("com.tumblr") ||
				pack.equals("com.google.android.apps.plus") ||
				pack.equals("com.path") ||
				pack.equals("com.dropbox.android") ||
				pack.equals("com.google.android.gm") ||
				pack.equals("com.whatsapp") ||
				pack.equals("com.bbm") ||
				pack.equals("com.snapchat.android") ||
				pack.equals("com.tencent.mm") ||
				pack.contains("com.evernote") ||
				pack.equals("com.microsoft.skydrive")) {

				result.add(targets.get(i));
				// The i-- keeps the index on the element that shifted into the removed slot, so no
				// entry is skipped.
				targets.remove(i--);
			}
		}

		result.addAll(targets);
		return result;
	}

}
