/*
 * Integer resource identifiers, grouped into layouts, view ids and drawables. ShareDialog inflates
 * the share_cell layout for each grid cell, looks up the icon and label views by id inside it, and
 * sets the save drawable on the first cell.
 */
package com.share.res;

public final class AppResources 
{
    public static final class LayoutRes 
    {
        public static final int fragment_toolbar = 0x7f090006;
        public static final int share_cell = 0x7f090008;
        public static final int toolbar_item = 0x7f090009;
    }
    
    public static final class IdRes 
    {
    	/**
    	 * share_icon and share_label are looked up inside every inflated share_cell, so that
    	 * layout must contain views with both ids.
    	 */
    	public static final int share_icon = 0x7f070021;
    	public static final int share_label = 0x7f070022;
        public static final int tool_bar = 0x7f070025;
        public static final int toolbar_icon = 0x7f070027;
        public static final int toolbar_title = 0x7f07002b;
        public static final int toolbat_fragment_bg = 0x7f07002d;
    }
    
    public static final class DrawableRes 
    {
    	public static final int content_save = 0x7f060030;
        public static final int ic_launcher = 0x7f0600b2;
        public static final int sharevia_row_bg = 0x7f0600c3;
        public static final int sharevia_row_bg_light = 0x7f0600c4; 
    }
}
