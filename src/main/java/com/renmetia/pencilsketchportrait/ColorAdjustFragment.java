/*
 * Shows a panel of five seek bars and a reset button, and reports the chosen sketch settings to
 * the host activity, which must implement ColorAdjustListener and is captured in onAttach. Slider
 * positions map to values by fixed offsets: line width is progress plus 1, shadow is progress
 * divided by 100, and hue, contrast and brightness are progress minus 100. The host is told once
 * each time the panel's view is created, then gets all five values whenever the user lets go of
 * any slider. The setters and visibility methods use the seek bar fields, so onCreateView must
 * have run first.
 */
package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.happysky.pencilsketch.R;

public class ColorAdjustFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Contract the host activity fulfils; onAttach throws if the activity does not implement it.
     */
    public interface ColorAdjustListener {
        void onAdjustChanged(int lineWidth, float shadow, int hue,
                int contrast, int brightness);

        void onAdjustStart();

        void onResetRequested();

        void onColorAdjustBtn(View view);
    }

    private ColorAdjustListener colorAdjustListener;

    private SeekBar hueSeekBar;

    private SeekBar contrastSeekBar;

    private SeekBar brightnessSeekBar;

    private SeekBar lineWidthSeekBar;
    
    private SeekBar shadowSeekBar;

    /**
     * Every bar reports to this fragment, so one set of callbacks serves all five sliders.
     */
    private void initSeekBars(View rootView) {
        brightnessSeekBar = (SeekBar) rootView
                .findViewById(R.id.brightness_seekbar);
        contrastSeekBar = (SeekBar) rootView.findViewById(R.id.contrast_seekbar);
        lineWidthSeekBar = (SeekBar) rootView.findViewById(R.id.line_width_seekbar);
        shadowSeekBar = (SeekBar) rootView.findViewById(R.id.shadow_seekbar);
        hueSeekBar = (SeekBar) rootView.findViewById(R.id.hue_seekbar);

        brightnessSeekBar.setOnSeekBarChangeListener(this);
        contrastSeekBar.setOnSeekBarChangeListener(this);
        lineWidthSeekBar.setOnSeekBarChangeListener(this);
        shadowSeekBar.setOnSeekBarChangeListener(this);
        hueSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_color_adjust,
                container, false);
        rootView.findViewById(R.id.reset_btn).setOnClickListener(this);
        initSeekBars(rootView);

        // Consume touches so they do not reach the views below.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Safe to call here because onAttach, which sets the listener, runs before onCreateView in
        // the fragment lifecycle.
        colorAdjustListener.onAdjustStart();

        return rootView;
    }
    
    /**
     * Inverse of the mapping in onStopTrackingTouch: width 3 gives progress 2 and shadow 0.25
     * gives progress 25; the int cast truncates, so 0.257 also gives 25.
     */
    public void setLineWidthAndShadow(int width, float shadow) {
        lineWidthSeekBar.setProgress(width-1);
        shadowSeekBar.setProgress((int)(shadow * 100));
    }

    /**
     * Offset of 100 so a signed value is stored as a non-negative progress, e.g. hue -30 becomes
     * progress 70.
     */
    public void setHueContrastBrightness(int hue, int contrast, int brightness) {
        hueSeekBar.setProgress(hue + 100);
        contrastSeekBar.setProgress(contrast + 100);
        brightnessSeekBar.setProgress(brightness + 100);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.colorAdjustListener = (ColorAdjustListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ColorAdjustListener");
        }

    }
    
    /**
     * Hides the seek bar's parent rather than the bar, so whatever shares that container goes with
     * it; GONE also frees its layout space.
     */
    public void setShadowVisible(boolean visible) {
        if (this.shadowSeekBar.getParent() instanceof View) {
            if (visible) {
                ((View) this.shadowSeekBar.getParent())
                        .setVisibility(View.VISIBLE);
            } else {
                ((View) this.shadowSeekBar.getParent())
                        .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment no longer belongs to it.
        this.colorAdjustListener = null;
    }
    
    public void setLineWidthVisible(boolean visible) {
        if (this.lineWidthSeekBar.getParent() instanceof View) {
            if (visible) {
                ((View) this.lineWidthSeekBar.getParent())
                        .setVisibility(View.VISIBLE);
            } else {
                ((View) this.lineWidthSeekBar.getParent())
                        .setVisibility(View.GONE);
            }
        }
    }

    public void setHueVisible(boolean visible) {
        if (this.hueSeekBar.getParent() instanceof View) {
            if (visible) {
                ((View) this.hueSeekBar.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) this.hueSeekBar.getParent()).setVisibility(View.GONE);
            }
        }
    }

    public void setContrastVisible(boolean visible) {
        if (this.contrastSeekBar.getParent() instanceof View) {
            if (visible) {
                ((View) this.contrastSeekBar.getParent())
                        .setVisibility(View.VISIBLE);
            } else {
                ((View) this.contrastSeekBar.getParent())
                        .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reset_btn) {
            colorAdjustListener.onResetRequested();
        }
    }

    /**
     * Live dragging is ignored; values are only forwarded when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends all five values, not just the moved one: progress 4, 50, 130, 100, 100 becomes
        // width 5, shadow 0.5, hue 30, contrast 0, brightness 0.
        colorAdjustListener.onAdjustChanged(
                lineWidthSeekBar.getProgress() + 1,
                shadowSeekBar.getProgress() / 100f,
                hueSeekBar.getProgress() - 100,
                contrastSeekBar.getProgress() - 100, brightnessSeekBar
                        .getProgress() - 100);
    }
}
