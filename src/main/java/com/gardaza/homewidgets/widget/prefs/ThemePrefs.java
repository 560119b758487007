/*
 * Holds the theme's default colors and the numeric ids of its color slots, and decides whether a
 * theme is light. isLight asks InformantWidgetProvider.getColor for the main background color of
 * the given source and passes it to Utils.getContrastColor. It treats the theme as light when that
 * contrast color is opaque black.
 */
package com.gardaza.homewidgets.widget.prefs;

import android.content.Context;

import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.shared.Utils;

public class ThemePrefs {
	/**
	 * Default colors are packed ARGB ints, and every one here has alpha 0xff, so all are fully
	 * opaque. For example, text 0xff000000 is opaque black and main background 0xffffffff is
	 * opaque white.
	 */
	public static final int DEFAULT_COLOR_TEXT = 0xff000000;
	public static final int DEFAULT_BG_MAIN = 0xffffffff;
	public static final int DEFAULT_BG_COLOR_HOLIDAY = 0xffeeffee;
	public static final int DEFAULT_BG_COLOR_WORK_DAY = 0xffffffff;
	public static final int DEFAULT_BG_COLOR_WORK_DAY_INACTIVE = 0xffeeeeee;
	public static final int DEFAULT_BG_COLOR_HOLIDAY_INACTIVE = 0xffddeedd;
	public static final int DEFAULT_COLOR_BG_WORK_TODAY = 0xffeeeecc;
	public static final int DEFAULT_COLOR_HEADER_HOLIDAY = 0xff408040;
	public static final int DEFAULT_COLOR_HEADER_TODAY = 0xffe08000;
	public static final int DEFAULT_COLOR_HEADER_WORK = 0xff404080;
	public static final int DEFAULT_COLOR_BG_HEADER_OTHER = 0xffdddddd;
	public static final int DEFAULT_COLOR_ICONS = 0xff333333;
	public static final int DEFAULT_COLOR_HEADER_ICONS = 0xff333333;
	public static final int DEFAULT_COLOR_IMP_LOW = 0xff00ffff;
	public static final int DEFAULT_COLOR_IMP_NORMAL = 0xff00ff00;
	public static final int DEFAULT_COLOR_IMP_HIGH = 0xffff8000;
	public static final int DEFAULT_COLOR_IMP_TOP = 0xffff0000;
	public static final int DEFAULT_COLOR_BG_HEADER_SCREEN = 0xffffffff;
	public static final int DEFAULT_COLOR_BG_TODAY = 0xffffffdd;

	/**
	 * Slot ids are distinct but neither contiguous nor in declaration order (COLOR_BG_MAIN is 1,
	 * COLOR_HEADER_TODAY is 50), so they work as lookup keys rather than array positions.
	 */
	public static final int COLOR_BG_MENU = 6;
	public static final int COLOR_BG_MAIN = 1;
	public static final int COLOR_BG_HEADER_SCREEN = 2;
	public static final int COLOR_BG_HEADER_OTHER = 9;
	public static final int COLOR_SEPARATORS = 3;
	public static final int COLOR_TEXT = 4;
	public static final int COLOR_TEXT_FADED = 7;
	public static final int COLOR_TEXT_OVERDUE = 18;
	public static final int COLOR_ICONS = 5;
	public static final int COLOR_BG_TODAY = 10;
	public static final int COLOR_BG_TODAY_WORK = 11;
	public static final int COLOR_BG_WORK = 13;
	public static final int COLOR_BG_WORK_WORK = 14;
	public static final int COLOR_BG_HOLIDAY = 12;
	public static final int COLOR_BG_OVERDUE = 15;
	public static final int COLOR_BG_TODAY_DARK = 20;
	public static final int COLOR_BG_HOLIDAY_DARK = 21;
	public static final int COLOR_BG_WORK_DARK = 22;
	public static final int COLOR_HEADER_TODAY = 50;
	public static final int COLOR_HEADER_WORK = 51;
	public static final int COLOR_HEADER_HOLIDAY = 52;
	public static final int COLOR_HEADER_ICONS = 16;
	public static final int COLOR_HEADER_SEPARATORS = 17;
	public static final int COLOR_HIGHLIGHT = 8;
	public static final int COLOR_NH_BG = 40;
	public static final int COLOR_NH_TEXT = 41;
	public static final int COLOR_NH_SEPARATORS = 42;
	public static final int COLOR_IMP_LOW = 60;
	public static final int COLOR_IMP_NORMAL = 61;
	public static final int COLOR_IMP_HIGH = 62;
	public static final int COLOR_IMP_TOP = 63;
	public static final int COLOR_MARKED = 30;
	public static final int COLOR_MARKED_PROGRESS = 31;

	/**
	 * Any contrast result other than exactly 0xFF000000, including black with a different alpha,
	 * returns false.
	 */
	public static boolean isLight(Context ctx, int source) {
		int color = Utils.getContrastColor(InformantWidgetProvider.getColor(ctx, source, COLOR_BG_MAIN));
		return color == 0xFF000000;
	}
}
