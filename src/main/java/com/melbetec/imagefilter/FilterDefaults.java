package com.melbetec.imagefilter;

/**
 * Default values that the filter screens pass to the filters
 */
public class FilterDefaults {

    /**
     * Palette of the palette-levels preset, an index into BitmapFilters.applyPalette (0..30).
     */
    public static final int PALETTE_LEVELS = 16;
}
