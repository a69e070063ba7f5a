/*
 * Builds a row of icon blocks, with optional titles and an optional apply button, and reports
 * clicks to the host activity. newInstance puts the icons, titles and apply icon straight into
 * fields. It puts sizes, flags, background and default selection into the arguments Bundle, which
 * onCreate reads back before onCreateView builds the views. Each block is tagged with its index,
 * or with 9999 for the apply button. onClick goes through handleClick, which first updates the
 * selected state of every icon and then calls the OnToolbarListener that onAttach took from the
 * activity.
 */
package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.happysky.pencilsketch.R;

import java.util.ArrayList;

/**
 * This fragment shows a bar of icons with optional titles and an optional apply button
 */
public class ToolbarFragment extends Fragment implements View.OnClickListener {

    private LinearLayout toolBar;
    private OnToolbarListener listener;
    private int iconWidth;
    private int iconHeight;
    private boolean showApply;
    private Drawable applyIcon;
    private int background;
    private ArrayList<Drawable> icons;
    private ArrayList<String> titles;
    private boolean showTitles;
    /**
     * Index of the icon marked selected when the views are first built, read from the
     * "defaultSelect" argument.
     */
    private int selectedIndex;


    /**
     * Returns null when icons is null. Titles are shown only if there are at least as many titles
     * as icons; e.g. 5 icons with 4 titles shows no titles at all.
     */
    public static ToolbarFragment newInstance(ArrayList<Drawable> icons, ArrayList<String> titles, int width, int height,
                                              boolean showApply, Drawable applyIcon, int background, int defaultSelect) {
        if (icons == null) {
            return null;
        }

        ToolbarFragment tf = new ToolbarFragment();
        tf.setItems(icons, titles);
        tf.setShowTitles(titles!= null && titles.size() >= icons.size());
        tf.setApplyIcon(applyIcon);

        // These keys must match the ones onCreate reads, or the values fall back to 0 or false.
        Bundle data = new Bundle();

        data.putInt("iconw", width);
        data.putInt("iconh", height);
        data.putBoolean("showapply", showApply);

        data.putInt("background", background);
        data.putInt("defaultSelect", defaultSelect);

        tf.setArguments(data);

        return tf;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_toolbar, container, false);

        toolBar = (LinearLayout) v.findViewById(R.id.tool_bar);

        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A width or height of 0 or less, including a missing argument, leaves the icon at
        // WRAP_CONTENT.
        if (iconWidth > 0) {
            w = iconWidth;
        }
        if (iconHeight > 0) {
            h = iconHeight;
        }

        View blockView;
        ImageView iconView;
        TextView title;
        LinearLayout.LayoutParams plm;

        int gap = getResources().getDimensionPixelSize(R.dimen.toolbar_icon_gap);

        if (icons != null) {
            // Each block's tag is its position in icons; handleClick and updateSelection rely on
            // this tag.
            for (int n = 0; n < icons.size(); n++) {
                blockView = inflater.inflate(R.layout.toolbar_item, null);

                iconView = (ImageView) blockView.findViewById(R.id.toolbar_icon);

                Drawable icon = icons.get(n);

                iconView.setImageDrawable(icon);

                plm = new LinearLayout.LayoutParams(w, h);
                plm.setMargins(gap, gap, gap, gap);

                iconView.setLayoutParams(plm);

                title = (TextView) blockView.findViewById(R.id.toolbar_title);

                if (showTitles) {
                    title.setText(titles.get(n));
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }

                blockView.setOnClickListener(this);
                blockView.setTag(n);
                // Every icon block gets the same weight, so the blocks share the spare width
                // equally. The apply block below is added without a weight and keeps its wrapped
                // size.
                toolBar.addView(blockView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 16.0f));

                // Marks only the initial selection; if selectedIndex is outside the list, no icon
                // starts selected.
                if (n == selectedIndex) {
                    iconView.setSelected(true);
                }
            }
        }

        if (showApply) {
            blockView = inflater.inflate(R.layout.toolbar_item, null);

            iconView = (ImageView) blockView.findViewById(R.id.toolbar_icon);
            iconView.setImageDrawable(applyIcon);

            plm = new LinearLayout.LayoutParams(w, h);
            plm.setMargins(gap, gap, gap, gap);

            iconView.setLayoutParams(plm);

            title = (TextView) blockView.findViewById(R.id.toolbar_title);
            title.setVisibility(View.GONE);

            blockView.setOnClickListener(this);
            // 9999 marks the apply block, so handleClick can tell it apart from icon indices.
            blockView.setTag(9999);
            toolBar.addView(blockView);
        }

        // background is a resource id; if the argument is missing, it is 0 and the background is
        // cleared.
        v.findViewById(R.id.toolbat_fragment_bg).setBackgroundResource(background);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnToolbarListener; otherwise attaching fails with an
        // exception that names the activity.
        try {
            listener = (OnToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnToolbarListener");
        }
    }


    public void setApplyIcon(Drawable icon) {
        applyIcon = icon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle data = getArguments();
            iconWidth = data.getInt("iconw");
            iconHeight = data.getInt("iconh");
            showApply = data.getBoolean("showapply");
            background = data.getInt("background");
            selectedIndex = data.getInt("defaultSelect");
        }
    }


    public void setItems(ArrayList<Drawable> icons, ArrayList<String> titles) {
        this.icons = icons;
        this.titles = titles;
    }

    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so handleClick returns early and clicks are ignored.
        listener = null;
    }

    /**
     * Selection is updated before the listener is called. A click on apply passes 9999, which
     * deselects every icon. Tags beyond the icon count update the selection but are not passed to
     * onItemSelected.
     */
    public void handleClick(View v) {
        if (listener == null) {
            return;
        }

        Integer num = (Integer) v.getTag();

        updateSelection(num);

        if (num == 9999) {
            listener.onApplyClicked();
        } else if (num >= 0) {
            if (num >= icons.size()) return;
            listener.onItemSelected(num);
        }
    }

    /**
     * Checks every child of the bar. It selects the icon whose tag equals selected and deselects
     * the others, so passing 9999 clears them all. Children that are not LinearLayouts are
     * skipped. If a block holds more than one ImageView, the last one is used.
     */
    public void updateSelection(int selected) {
        //update the selection state of icons
        int count = toolBar.getChildCount();
        ImageView iconView;
        for (int n = 0; n < count; n++) {
            View v = toolBar.getChildAt(n);
            Integer num = (Integer) v.getTag();

            if (v instanceof LinearLayout) {
                LinearLayout block = (LinearLayout) v;
                int childCount= block.getChildCount();
                iconView = null;
                for (int i = 0; i < childCount; i++) {
                    if (block.getChildAt(i) instanceof ImageView) {
                        iconView = (ImageView)block.getChildAt(i);
                    }
                }

                if (iconView != null) {
                    if (selected == num && selected != 9999) {
                        iconView.setSelected(true);
                    } else {
                        iconView.setSelected(false);
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        handleClick(v);
    }

    public interface OnToolbarListener {
        void onItemSelected(int index);

        void onApplyClicked();
    }

}
