/*
 * Collects the colors, text sizes and options one home-screen widget is drawn with. One call to
 * createSettings fills every field: text size and opacity come from the widget's own prefs, while
 * colors and app options come through InformantWidgetProvider for the widget's source.
 * createSettings also builds the per-weekday workday flags and header colors. copy gives a
 * separate instance whose two array fields can be changed without touching the original.
 */
package com.gardaza.homewidgets.widget;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

/**
 * Colors, sizes and options one widget is drawn with: its own prefs (opacity, fontSize,
 * tasksLogic) and the app's theme and prefs of its source.
 */
public class WidgetDataSettings {

	/**
	 * Base sizes at a font size of 100 percent; createSettings scales both by the widget's
	 * fontSize pref.
	 */
	static final float HEADER_TEXT_SIZE = 14;
	static final float ITEM_TEXT_SIZE = 10;

	/**
	 * Also copied into mMonthDayTextColor, so both hold the same theme text color after
	 * createSettings.
	 */
	public int mTextColor;
	public int mBgColor;
	/** Masks that set the alpha of a color: the widget's opacity, and half of it for inactive days. */
	public int mOpacity;
	public int mInactiveOpacity;
	public float mHeaderTextSize;
	public float mItemTextSize;
	/** Prefs.ITEM_COLOR_* of each kind of item. */
	public int mEventDayColor;
	public int mEventRegColor;
	public int mTaskDayColor;
	public int mTaskRegColor;
	public int mNoteColor;
	/** Working days by Time weekday, 0 Sunday to 6 Saturday. */
	public SparseBooleanArray mWorkdays = new SparseBooleanArray();
	public int mBgTodayColor;
	public int mBgTodayWorkColor;
	public int mWorkDayBgColor;
	public int mHolidayBgColor;
	public int mWorkDayBgColorInactive;
	public int mHolidayBgColorInactive;
	public int mMonthDayTextColor;
	public int mTasksLogic;
	public boolean mACalVisibility;
	public String mHiddenCalendars;
	/**
	 * Indexed like mWorkdays, 0 to 6, and all zero until createSettings fills it; read through
	 * getDayHeaderColor.
	 */
	int[] mDayHeaderColors = new int[7];

	/**
	 * Reads the settings of the widget; preview is not read.
	 */
	public void createSettings(Context context, int widgetId, boolean preview) {
		Prefs prefs = Prefs.getInstance(context);
		// The source id picks whose theme colors and app prefs are read below; opacity, fontSize
		// and tasksLogic are read by widgetId instead.
		int source = prefs.getInt("source", widgetId);

		// Turns the opacity percent into a 0 to 255 alpha, for example 60 gives 60 * 255 / 100 =
		// 153 in integer math; without the pref the widget is fully opaque.
		int alpha = prefs.contains("opacity", widgetId) ? prefs.getInt("opacity", widgetId) * 255 / 100 : 255;
		// Alpha goes in the top byte with all color bits set, so alpha 153 gives 0x99FFFFFF, and
		// half of it, 76, gives 0x4CFFFFFF on the next line.
		mOpacity = (alpha << 24) | 0x00FFFFFF;
		mInactiveOpacity = ((alpha / 2) << 24) | 0x00FFFFFF;
		// Font size is a percent defaulting to 100, so 120 gives a header of 14 * 120 / 100 = 16.8
		// and items of 12.
		int fontSize = prefs.contains("fontSize", widgetId) ? prefs.getInt("fontSize", widgetId) : 100;
		mHeaderTextSize = HEADER_TEXT_SIZE * fontSize / 100;
		mItemTextSize = ITEM_TEXT_SIZE * fontSize / 100;

		mTextColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_TEXT);
		mBgColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_BG_MAIN);
		mMonthDayTextColor = mTextColor;
		mBgTodayColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_BG_TODAY);
		mBgTodayWorkColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_BG_TODAY_WORK);
		mWorkDayBgColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_BG_WORK);
		mHolidayBgColor = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_BG_HOLIDAY);
		// The inactive backgrounds are fixed theme defaults and are not read per source.
		mWorkDayBgColorInactive = ThemePrefs.DEFAULT_BG_COLOR_WORK_DAY_INACTIVE;
		mHolidayBgColorInactive = ThemePrefs.DEFAULT_BG_COLOR_HOLIDAY_INACTIVE;

		mEventDayColor = InformantWidgetProvider.getIntPref(context, source, Prefs.EVENT_DAY_COLOR);
		mEventRegColor = InformantWidgetProvider.getIntPref(context, source, Prefs.EVENT_REG_COLOR);
		mTaskDayColor = InformantWidgetProvider.getIntPref(context, source, Prefs.TASK_DAY_COLOR);
		mTaskRegColor = InformantWidgetProvider.getIntPref(context, source, Prefs.TASK_REG_COLOR);
		mNoteColor = InformantWidgetProvider.getIntPref(context, source, Prefs.NOTE_COLOR);

		// Today is fixed when the settings are read, so an instance keeps the header highlight of
		// the day it was built on.
		int todayWeekday = UtilsDate.julianDayToWeekday(UtilsDate.getTodayJulianDay());
		int headerToday = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_HEADER_TODAY);
		int headerWork = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_HEADER_WORK);
		int headerHoliday = InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_HEADER_HOLIDAY);
		for (int weekday = 0; weekday < 7; weekday++) {
			boolean working = UtilsDate.isWorking(context, source, weekday);
			mWorkdays.put(weekday, working);
			// Today's color wins over the working or holiday color, whatever the weekday's working
			// flag is.
			mDayHeaderColors[weekday] = weekday == todayWeekday ? headerToday : working ? headerWork : headerHoliday;
		}

		// Read by widgetId, not by source, so each widget keeps its own task logic.
		mTasksLogic = prefs.getInt("tasksLogic", widgetId);
		mACalVisibility = InformantWidgetProvider.getBooleanPref(context, source, Prefs.APP_USE_ACAL_VISIBILITY);
		mHiddenCalendars = InformantWidgetProvider.getStringPref(context, source, Prefs.APP_HIDDEN_CALENDARS);
	}

	/**
	 * Background of the weekday name above the grid, by Time weekday.
	 */
	public int getDayHeaderColor(int weekday) {
		// The weekday must be 0 to 6 or the array access throws.
		return mDayHeaderColors[weekday];
	}

	/**
	 * Copies each field; only mWorkdays and mDayHeaderColors are mutable objects, so they are
	 * cloned and the copy can change them without altering this instance.
	 */
	public WidgetDataSettings copy() {
		WidgetDataSettings s = new WidgetDataSettings();
		s.mTextColor = mTextColor;
		s.mBgColor = mBgColor;
		s.mOpacity = mOpacity;
		s.mInactiveOpacity = mInactiveOpacity;
		s.mHeaderTextSize = mHeaderTextSize;
		s.mItemTextSize = mItemTextSize;
		s.mEventDayColor = mEventDayColor;
		s.mEventRegColor = mEventRegColor;
		s.mTaskDayColor = mTaskDayColor;
		s.mTaskRegColor = mTaskRegColor;
		s.mNoteColor = mNoteColor;
		s.mWorkdays = mWorkdays.clone();
		s.mBgTodayColor = mBgTodayColor;
		s.mBgTodayWorkColor = mBgTodayWorkColor;
		s.mWorkDayBgColor = mWorkDayBgColor;
		s.mHolidayBgColor = mHolidayBgColor;
		s.mWorkDayBgColorInactive = mWorkDayBgColorInactive;
		s.mHolidayBgColorInactive = mHolidayBgColorInactive;
		s.mMonthDayTextColor = mMonthDayTextColor;
		s.mTasksLogic = mTasksLogic;
		s.mACalVisibility = mACalVisibility;
		s.mHiddenCalendars = mHiddenCalendars;
		s.mDayHeaderColors = mDayHeaderColors.clone();
		return s;
	}
}
