/*
 * Holds the app's color theme as one shared object. The constructor reads the active theme id from
 * Prefs and passes it to setActiveTheme, which rebuilds the color map, saves the id back under
 * "theme" and works out whether the theme is light. getThemeColors turns a theme id into a map
 * from color id to ARGB value: built-in themes come from fixed tables, and the custom theme reads
 * one preference per color. The static default helpers seed those custom preferences, and
 * export/import move them to and from ".thm" files in the app's external files folder. Drawing
 * code reads colors through getColor and getDayHeaderColor.
 */
package com.gardaza.prefs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseIntArray;

import com.gardaza.R;
import com.gardaza.backup.BackupPrefs;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.drawables.BoundedColorDrawable;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThemePrefs
{
	/**
	 * Created lazily by getInstance and then shared by every later caller in the process.
	 */
	static ThemePrefs mSingleton;

	Context mCtx;
	/**
	 * Computed only in setActiveTheme, so changing custom color preferences leaves it (and mTheme)
	 * unchanged until the theme is set again.
	 */
	boolean mIsLight;
	/**
	 * Map from color id to ARGB for the active theme, replaced as a whole by setActiveTheme.
	 */
	SparseIntArray mTheme;
	int mActiveTheme;

	/**
	 * Theme ids index THEME_NAMES; ids 0 to 4 also index STANDARD_THEME_NAMES, which leaves out
	 * the custom theme.
	 */
	public final static int THEME_STANDARD = 0;
	public final static int THEME_DARK = 1;
	public final static int THEME_BH = 2;
	public final static int THEME_BLUE = 3;
	public final static int THEME_NEW_LIGHT = 4;
	public final static int THEME_CUSTOM = 5;

	/**
	 * Number of theme ids, equal to the length of THEME_NAMES.
	 */
	public final static int _THEMES = 6;

	/**
	 * Export names files with this suffix; import lists only files ending with it and strips it
	 * for display.
	 */
	private final static String EXTENSION = ".thm";

	/* Color ids are also used as preference keys for custom themes */
	public final static int COLOR_BG_MAIN = 1;
	public final static int COLOR_BG_HEADER_SCREEN = 2;
	public final static int COLOR_SEPARATORS = 3;
	public final static int COLOR_TEXT = 4;
	public final static int COLOR_ICONS = 5;
	public final static int COLOR_BG_MENU = 6;
	public final static int COLOR_TEXT_FADED = 7;
	public final static int COLOR_HIGHLIGHT = 8;
	public final static int COLOR_BG_HEADER_OTHER = 9;
	public final static int COLOR_BG_TODAY = 10;
	public final static int COLOR_BG_TODAY_WORK = 11;
	public final static int COLOR_BG_HOLIDAY = 12;
	public final static int COLOR_BG_WORK = 13;
	public final static int COLOR_BG_WORK_WORK = 14;
	public final static int COLOR_BG_OVERDUE = 15;
	public final static int COLOR_HEADER_ICONS = 16;
	public final static int COLOR_HEADER_SEPARATORS = 17;
	public final static int COLOR_TEXT_OVERDUE = 18;

	public final static int COLOR_BG_TODAY_DARK = 20;
	public final static int COLOR_BG_HOLIDAY_DARK = 21;
	public final static int COLOR_BG_WORK_DARK = 22;
	
	public final static int COLOR_HEADER_TODAY = 50;
	public final static int COLOR_HEADER_WORK = 51;
	public final static int COLOR_HEADER_HOLIDAY = 52;

	public final static int COLOR_MARKED = 30;
	public final static int COLOR_MARKED_PROGRESS = 31;

	public final static int COLOR_NH_BG = 40;
	public final static int COLOR_NH_TEXT = 41;
	public final static int COLOR_NH_SEPARATORS = 42;

	public final static int COLOR_VERTICAL_SEPARATORS = 100;
	public final static int COLOR_HOUR_SEPARATORS = 101;

	public final static int COLOR_BG_TIME_BAR = 80;

	public final static int COLOR_IMP_LOW = 60;
	public final static int COLOR_IMP_NORMAL = 61;
	public final static int COLOR_IMP_HIGH = 62;
	public final static int COLOR_IMP_TOP = 63;

	/**
	 * Color ids that make up a custom theme: getThemeColors reads these keys for THEME_CUSTOM, the
	 * default helpers write them, and export selects them. Entry i is labelled by
	 * ALL_COLOR_NAMES[i], so both arrays must be edited together and kept in the same order.
	 */
	public final static int[] ALL_COLORS =
	{
		COLOR_BG_MAIN, COLOR_BG_HEADER_SCREEN, COLOR_SEPARATORS,
			COLOR_TEXT, COLOR_ICONS, COLOR_BG_MENU, COLOR_TEXT_FADED,
			COLOR_HIGHLIGHT, COLOR_BG_HEADER_OTHER, COLOR_BG_TIME_BAR,
			COLOR_BG_TODAY, COLOR_BG_TODAY_WORK, COLOR_BG_HOLIDAY, COLOR_BG_WORK,
			COLOR_BG_WORK_WORK, COLOR_BG_OVERDUE, COLOR_TEXT_OVERDUE,
			COLOR_HEADER_ICONS, COLOR_BG_TODAY_DARK, COLOR_BG_HOLIDAY_DARK,
			COLOR_BG_WORK_DARK, COLOR_HEADER_TODAY, COLOR_HEADER_WORK,
			COLOR_HEADER_HOLIDAY, COLOR_MARKED, COLOR_MARKED_PROGRESS,
			COLOR_NH_BG, COLOR_NH_TEXT, COLOR_NH_SEPARATORS,
			COLOR_VERTICAL_SEPARATORS, COLOR_HOUR_SEPARATORS,
			COLOR_IMP_LOW, COLOR_IMP_NORMAL, COLOR_IMP_HIGH, COLOR_IMP_TOP
	};

	/**
	 * Parallel to ALL_COLORS by position; for example, index 9 is the time bar background in both
	 * arrays.
	 */
	static public final int[] ALL_COLOR_NAMES =
	{
		R.string.color_main_bg, R.string.color_bg_header_screen, R.string.color_separators,
			R.string.color_text, R.string.color_icons, R.string.color_menu_bg,
			R.string.color_text_faded, R.string.color_highlight, R.string.color_bg_header_other,
			R.string.color_bg_time_bar, R.string.color_bg_today, R.string.color_bg_today_work,
			R.string.color_bg_holiday, R.string.color_bg_workday, R.string.color_bg_workday_work,
			R.string.color_bg_overdue,
			R.string.color_text_overdue, R.string.color_header_icons, R.string.color_bg_today_dark,
			R.string.color_bg_holiday_dark, R.string.color_bg_workday_dark,
			R.string.color_header_today, R.string.color_header_work,
			R.string.color_header_holiday, R.string.color_marked,
			R.string.color_marked_progress, R.string.color_secondary_header_bg,
			R.string.color_secondary_header_text, R.string.color_secondary_header_separators,
			R.string.color_vertical_separators, R.string.color_hour_separators,
			R.string.color_imp_low, R.string.color_imp_normal, R.string.color_imp_high,
			R.string.color_imp_top
	};

	public static final int[] STANDARD_THEME_NAMES =
	{
		R.string.label_theme_standard, R.string.label_theme_dark, R.string.label_theme_bh,
			R.string.label_theme_blue,  R.string.label_theme_nl
	};

	public static final int[] THEME_NAMES =
	{
		R.string.label_theme_standard, R.string.label_theme_dark, R.string.label_theme_bh,
			R.string.label_theme_blue,  R.string.label_theme_nl, R.string.label_theme_custom
	};

	// ============== SINGLETON ==============

	public static ThemePrefs getInstance(Context ctx)
	{
		// Only the first caller's context is used; later calls return the same instance whatever
		// context they pass.
		if (null == mSingleton)
		{
			mSingleton = new ThemePrefs(ctx);
		}
		return mSingleton;
	}

	private ThemePrefs(Context ctx)
	{
		// Keeps the application context rather than the caller's, so the long-lived singleton
		// doesn't hold on to an activity.
		mCtx = ctx.getApplicationContext();

		mTheme = new SparseIntArray();
		mActiveTheme = Prefs.getInstance(mCtx).getTheme("theme");

		// Applies the stored id, which also loads the colors, writes the id back and sets
		// mIsLight.
		setActiveTheme(mActiveTheme);
	}

	public boolean isLight()
	{
		return mIsLight;
	}

	public Drawable getButtonBg()
	{
		// Built fresh on each call from the current highlight color, so a theme change shows on
		// buttons created after it.
		StateListDrawable btnBg = new StateListDrawable();

		btnBg.addState(new int[] { android.R.attr.state_pressed }, new BoundedColorDrawable(getColor(COLOR_HIGHLIGHT)));
		// A state list uses the first entry whose states match. The empty set matches every state,
		// so it must stay after the pressed entry, or pressing would never show the highlight.
		btnBg.addState(new int[] { }, new BoundedColorDrawable(Color.TRANSPARENT));

		return btnBg;
	}

	public void setActiveTheme(int theme)
	{
		mActiveTheme = theme;
		// Colors must be loaded before mIsLight is computed below, because that reads
		// COLOR_BG_MAIN from the new map.
		mTheme = getThemeColors(mCtx, mActiveTheme);

		// Persisted so that the constructor restores this theme in a later process.
		Prefs.getInstance(mCtx).setInt("theme", mActiveTheme);

		// The theme counts as light when the contrast helper picks black for the main background.
		mIsLight = Utils.getContrastColor(getColor(COLOR_BG_MAIN)) == Color.BLACK;
	}

	public int getActiveTheme()
	{
		return mActiveTheme;
	}

	public int getColor(int colorId)
	{
		// SparseIntArray returns 0 (fully transparent) for an id the active map lacks. That
		// applies to every id when the theme id matched no case in getThemeColors.
		return mTheme.get(colorId);
	}

	public static SparseIntArray getThemeColors(Context ctx, int theme)
	{
		// A new map is built on each call; a theme id that matches no case falls through the
		// switch and yields an empty map.
		SparseIntArray colors = new SparseIntArray();

		switch (theme)
		{
			case THEME_STANDARD:
			{
				colors.put(COLOR_BG_MAIN, Color.WHITE);
				colors.put(COLOR_BG_HEADER_SCREEN, Color.WHITE);
				colors.put(COLOR_SEPARATORS, 0xFF333333);
				colors.put(COLOR_HEADER_SEPARATORS, 0xFF333333);
				colors.put(COLOR_TEXT, Color.BLACK);
				colors.put(COLOR_ICONS, 0xFF333333);
				colors.put(COLOR_HEADER_ICONS, 0xFF333333);
				colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
				colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
				colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
				colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
				colors.put(COLOR_BG_WORK, Color.WHITE);
				colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
				colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
				colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xFFFF0000);
				colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDDDDD);
				colors.put(COLOR_BG_TIME_BAR, 0xFFDDDDDD);
				colors.put(COLOR_BG_MENU, 0xFFEEEEEE);
				colors.put(COLOR_TEXT_FADED, 0xFF999999);
				colors.put(COLOR_HIGHLIGHT, 0xFFCCCCCC);
				colors.put(COLOR_MARKED, 0xFFFFAA66);
				colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
				colors.put(COLOR_NH_BG, 0xFF999999);
				colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_NH_TEXT, Color.WHITE);
				colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF333333);
				colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
				colors.put(COLOR_HEADER_WORK, 0xFF404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
				colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
				colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
				colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
				colors.put(COLOR_IMP_TOP, 0xFFFF0000);
			}
			break;
			case THEME_DARK:
			{
				colors.put(COLOR_BG_MAIN, Color.BLACK);
				colors.put(COLOR_BG_HEADER_SCREEN, Color.BLACK);
				colors.put(COLOR_SEPARATORS, 0xFFCCCCCC);
				colors.put(COLOR_HEADER_SEPARATORS, 0xFFCCCCCC);
				colors.put(COLOR_TEXT, Color.WHITE);
				colors.put(COLOR_ICONS, Color.WHITE);
				colors.put(COLOR_HEADER_ICONS, Color.WHITE);
				colors.put(COLOR_BG_TODAY, 0xFF222211);
				colors.put(COLOR_BG_TODAY_DARK, 0xFF111100);
				colors.put(COLOR_BG_TODAY_WORK, 0xFF111100);
				colors.put(COLOR_BG_HOLIDAY, 0xFF112211);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xFF001100);
				colors.put(COLOR_BG_WORK, Color.BLACK);
				colors.put(COLOR_BG_WORK_WORK, 0xFF111111);
				colors.put(COLOR_BG_WORK_DARK, 0xFF111111);
				colors.put(COLOR_BG_OVERDUE, 0xFF803030);
				colors.put(COLOR_TEXT_OVERDUE, 0xFFA00000);
				colors.put(COLOR_BG_HEADER_OTHER, 0xFF333333);
				colors.put(COLOR_BG_TIME_BAR, 0xFF333333);
				colors.put(COLOR_BG_MENU, 0xFF202020);
				colors.put(COLOR_TEXT_FADED, 0xFF666666);
				colors.put(COLOR_HIGHLIGHT, 0xFF444444);
				colors.put(COLOR_MARKED, 0xFF502010);
				colors.put(COLOR_MARKED_PROGRESS, 0xFF111100);
				colors.put(COLOR_NH_BG, 0xFF444444);
				colors.put(COLOR_NH_SEPARATORS, 0xFF505050);
				colors.put(COLOR_NH_TEXT, Color.WHITE);
				colors.put(COLOR_VERTICAL_SEPARATORS, 0xFFCCCCCC);
				colors.put(COLOR_HOUR_SEPARATORS, 0xFF505050);
				colors.put(COLOR_HEADER_TODAY, 0xFFDDDDDD);
				colors.put(COLOR_HEADER_WORK, 0xFF47474C);
				colors.put(COLOR_HEADER_HOLIDAY, 0xFF47474C);
				colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
				colors.put(COLOR_IMP_NORMAL, 0xFFE3FFCC);
				colors.put(COLOR_IMP_HIGH, 0xFFFAFF96);
				colors.put(COLOR_IMP_TOP, 0xFFFF999B);
			}
			break;
			// Same table as THEME_STANDARD except for a black screen header, white header icons
			// and lighter header separators.
			case THEME_BH:
			{
				colors.put(COLOR_BG_MAIN, Color.WHITE);
				colors.put(COLOR_BG_HEADER_SCREEN, Color.BLACK);
				colors.put(COLOR_SEPARATORS, 0xFF333333);
				colors.put(COLOR_HEADER_SEPARATORS, 0xFFBBBBBB);
				colors.put(COLOR_TEXT, Color.BLACK);
				colors.put(COLOR_ICONS, 0xFF333333);
				colors.put(COLOR_HEADER_ICONS, Color.WHITE);
				colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
				colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
				colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
				colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
				colors.put(COLOR_BG_WORK, Color.WHITE);
				colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
				colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
				colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xFFFF0000);
				colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDDDDD);
				colors.put(COLOR_BG_TIME_BAR, 0xFFDDDDDD);
				colors.put(COLOR_BG_MENU, 0xFFEEEEEE);
				colors.put(COLOR_TEXT_FADED, 0xFF999999);
				colors.put(COLOR_HIGHLIGHT, 0xFFCCCCCC);
				colors.put(COLOR_MARKED, 0xFFFFAA66);
				colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
				colors.put(COLOR_NH_BG, 0xFF999999);
				colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_NH_TEXT, Color.WHITE);
				colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF333333);
				colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
				colors.put(COLOR_HEADER_WORK, 0xFF404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
				colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
				colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
				colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
				colors.put(COLOR_IMP_TOP, 0xFFFF0000);
			}
			break;
			case THEME_BLUE:
			{
				colors.put(COLOR_BG_MAIN, Color.WHITE);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xFFDDEEFF);
				colors.put(COLOR_SEPARATORS, 0xFF336699);
				colors.put(COLOR_HEADER_SEPARATORS, 0xFF336699);
				colors.put(COLOR_TEXT, Color.BLACK);
				colors.put(COLOR_ICONS, 0xFF336699);
				colors.put(COLOR_HEADER_ICONS, 0xFF336699);
				colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
				colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
				colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
				colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
				colors.put(COLOR_BG_WORK, Color.WHITE);
				colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
				colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
				colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xFFFF0000);
				colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDEEFF);
				colors.put(COLOR_BG_TIME_BAR, 0xFFDDEEFF);
				colors.put(COLOR_BG_MENU, 0xFFDDEEFF);
				colors.put(COLOR_TEXT_FADED, 0xFF999999);
				colors.put(COLOR_HIGHLIGHT, 0xFFAACCEE);
				colors.put(COLOR_MARKED, 0xFFFFAA66);
				colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
				colors.put(COLOR_NH_BG, 0xFF999999);
				colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_NH_TEXT, Color.WHITE);
				colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF336699);
				colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
				colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
				colors.put(COLOR_HEADER_WORK, 0xFF404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
				colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
				colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
				colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
				colors.put(COLOR_IMP_TOP, 0xFFFF0000);
			}
			break;
			case THEME_NEW_LIGHT:
			{
				colors.put(COLOR_BG_MAIN, 0xFFF2F2F2);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xFFF2F2F2);
				colors.put(COLOR_SEPARATORS, 0xFFF2F2F2);
				colors.put(COLOR_HEADER_SEPARATORS, 0xFFF2F2F2);
				colors.put(COLOR_TEXT, 0xFF2E2B2B);
				colors.put(COLOR_ICONS, 0xFF005378);
				colors.put(COLOR_HEADER_ICONS, 0xFF005378);
				colors.put(COLOR_BG_TODAY, 0xFFF7F7F7);
				colors.put(COLOR_BG_TODAY_DARK, 0xFFF7F7F7);
				colors.put(COLOR_BG_TODAY_WORK, 0xFFF7F7F7);
				colors.put(COLOR_BG_HOLIDAY, 0xFFF7F7F7);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFBBCCED);
				colors.put(COLOR_BG_WORK, 0xFFF7F7F7);
				colors.put(COLOR_BG_WORK_WORK, 0xFFF7F7F7);
				colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
				colors.put(COLOR_BG_OVERDUE, 0xFFF6CECE);
				colors.put(COLOR_TEXT_OVERDUE, 0xFFE61B1B);
				colors.put(COLOR_BG_HEADER_OTHER, 0xFFD6E4FF);
				colors.put(COLOR_BG_TIME_BAR, 0xFFD6E4FF);
				colors.put(COLOR_BG_MENU, 0xFFF2F2F2);
				colors.put(COLOR_TEXT_FADED, 0xFF666666);
				colors.put(COLOR_HIGHLIGHT, 0xFFD6E4FF);
				colors.put(COLOR_MARKED, 0xFFFCFFCC);
				colors.put(COLOR_MARKED_PROGRESS, 0xFFD6E4FF);
				colors.put(COLOR_NH_BG, 0xFFF7F7F7);
				colors.put(COLOR_NH_SEPARATORS, 0xFFF2F2F2);
				colors.put(COLOR_NH_TEXT, 0xFF666666);
				colors.put(COLOR_VERTICAL_SEPARATORS, 0xFFBAC8E6);
				colors.put(COLOR_HOUR_SEPARATORS, 0xFFBAC8E6);
				colors.put(COLOR_HEADER_TODAY, 0xFFF7DEDE);
				colors.put(COLOR_HEADER_WORK, 0xFFF2F2F2);
				colors.put(COLOR_HEADER_HOLIDAY, 0xFFE0F8F7);
				colors.put(COLOR_IMP_LOW, 0xFF666666);
				colors.put(COLOR_IMP_NORMAL, 0xFFE3FFCC);
				colors.put(COLOR_IMP_HIGH, 0xFFFAFF96);
				colors.put(COLOR_IMP_TOP, 0xFFFF999B);
			}
			break;
			case THEME_CUSTOM:
			{
				Prefs prefs = Prefs.getInstance(ctx);
				for (int color : ALL_COLORS)
				{
					// Each custom color is read from Prefs under the decimal string of its id; for
					// example, id 100 (vertical separators) is under key "100". What getInt gives
					// for a missing key depends on Prefs; setDefaultColors can fill missing keys
					// beforehand.
					colors.put(color, prefs.getInt("" + color));
				}
			}
			break;
		}
		return colors;
	}

	public static boolean hasDefaultColors(Prefs prefs)
	{
		// Returns false at the first id in ALL_COLORS with no stored preference, and true only
		// when all of them are present.
		for (int color : ALL_COLORS)
		{
			if (!prefs.containsKey("" + color))
			{
				return false;
			}
		}
		return true;
	}

	public static void setDefaultColors(Prefs prefs)
	{
		// Fills only missing keys from the standard theme, so colors the user has already set are
		// kept.
		SparseIntArray theme = getThemeColors(prefs.mCtx, THEME_STANDARD);

		for (int color : ALL_COLORS)
		{
			if (!prefs.containsKey("" + color))
			{
				prefs.setInt("" + color, theme.get(color));
			}
		}
	}

	public static void setDefaultColors(Prefs prefs, int theme)
	{
		// Unlike the overload above, this overwrites each custom color key. For example, passing
		// THEME_DARK turns the custom set into a copy of the dark table.
		SparseIntArray colors = getThemeColors(prefs.mCtx, theme);

		for (int color : ALL_COLORS)
		{
			prefs.setInt("" + color, colors.get(color));
		}
	}

	public String exportToFile()
	{
		Prefs prefs = Prefs.getInstance(mCtx);

		// The color preference keys, as the decimal strings used for storage, are passed to the
		// backup helper together with the whole stored map.
		Set<String> colors = new HashSet<String>();
		for (int colorId : ALL_COLORS)
		{
			colors.add("" + colorId);
		}

		ByteArrayOutputStream output = BackupPrefs.exportSharedPrefsToStream(prefs.mPrefs, prefs.mPrefs.getAll(), colors, "theme_temp_", null);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		// Fields are zero-padded and run from year down to millisecond, so string order of these
		// names is time order, which importFromFile relies on when it sorts. MONTH gets +1 because
		// Calendar months start at 0.
		String name = "Custom.Theme." + String.format("%04d.%02d.%02d_%02d.%02d.%02d.%03d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)) + EXTENSION;
		String folder = mCtx.getExternalFilesDir(null).getAbsolutePath();

		File file = new File(folder + "/" + name);
		try
		{
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(output.toByteArray());
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception exc)
		{
			// Errors are logged and not rethrown; the name is returned whether or not the file was
			// written.
			GardaZaLog.logError("PIA3", "Error on prefs export", exc);
		}

		return name;
	}

	public void importFromFile(final Context ctx, final Runnable onImport)
	{
		File folder = ctx.getExternalFilesDir(null);
		// listFiles returns null when the folder can't be listed; both the copy loop and the empty
		// check below handle that.
		File[] list = folder.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(EXTENSION);
			}
		});

		final List<File> sortedFiles = new ArrayList<File>();
		if (null != list)
		{
			for (File file : list)
			{
				sortedFiles.add(file);
			}
		}
		// Sorting by name puts exported files oldest first, given the timestamp format used by
		// exportToFile.
		Collections.sort(sortedFiles, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		if (null == list || 0 == list.length)
		{
			Utils.showOkDialog(ctx, R.string.title_theme_import, R.string.message_theme_import_none);
		}
		else
		{
			CharSequence[] names = new CharSequence[sortedFiles.size()];
			for (int i = 0; i < sortedFiles.size(); ++i)
			{
				String name = sortedFiles.get(i).getName();
				// Names are shown without the extension. Index i still matches sortedFiles, so the
				// selected position picks the file directly.
				names[i] = name.subSequence(0, name.length() - EXTENSION.length());
			}

			ListDialog.simpleSelectItem(ctx, R.string.title_theme_import, 0, names, null, new ListDialog.OnItemSelected()
			{
				@Override
				public void onItemSelected(int position)
				{
					// Writes the file's entries into the main preference store, and readData then
					// reloads Prefs so later reads see them. This object's mTheme and mIsLight are
					// not refreshed here; they change only when setActiveTheme runs.
					BackupPrefs.importSharedPrefsFromFile(Prefs.getInstance(mCtx).mPrefs, sortedFiles.get(position), false);

					// Reload preferences after import
					Prefs.getInstance(mCtx).readData();

					onImport.run();
				}
			});
		}
	}

	public int getDayHeaderColor(int jd, int today)
	{
		// Today takes priority over the weekday rule. Other days get the work header color on a
		// working weekday and the holiday header color otherwise.
		if (jd == today)
		{
			return getColor(COLOR_HEADER_TODAY);
		}
		else
		{
			int weekday = UtilsDate.julianDayToWeekday(jd);
			if (UtilsDate.isWorking(mCtx, weekday))
			{
				return getColor(COLOR_HEADER_WORK);
			}
			else
			{
				return getColor(COLOR_HEADER_HOLIDAY);
			}
		}
	}
}
