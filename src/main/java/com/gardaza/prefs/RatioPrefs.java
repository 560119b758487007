/*
 * Supplies default float ratios for a set of screen areas, each area having an L key and a P key,
 * in its own preferences file reached through a lazily created singleton. setDefaultsOverride
 * registers each default through setDefaultFloat inherited from BasePrefs, and the string
 * constants below are the keys.
 */
package com.gardaza.prefs;

import android.content.Context;

public class RatioPrefs extends BasePrefs{
	
	public static final String RATIO_PREFS_FILE = "com.gardaza.RatioPrefs";
	
	static RatioPrefs mSingleton;
	
	/**
	 * This method is not synchronized; the first call builds the instance from its context, and
	 * later calls ignore the argument.
	 */
	public static RatioPrefs getInstance(Context ctx){
		if (mSingleton==null) mSingleton = new RatioPrefs(ctx);
		return mSingleton;
	}
	private RatioPrefs(Context ctx) { super(ctx, RATIO_PREFS_FILE); }
	
	@Override 
	public synchronized void setDefaultsOverride() {
		setDefaultFloat(APP_XDAY_HOUR_RATIO_L, 0.15f);
		setDefaultFloat(APP_XDAY_HOUR_RATIO_P, 0.10f);
		
		setDefaultFloat(APP_MONTH_DAY_RATIO_L, 0.7f);
		setDefaultFloat(APP_MONTH_DAY_RATIO_P, 0.75f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_P, 0.20f);
		
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_P, 0.20f);
		
		
		setDefaultFloat(APP_SETTINGS_RATIO_L, 0.33f);
		// At 1f this is the largest default set here; every other default lies between 0.10 and
		// 0.75.
		setDefaultFloat(APP_SETTINGS_RATIO_P, 1f);
		
		
		setDefaultFloat(APP_DS_YEAR_RATIO_L, .5f);
		setDefaultFloat(APP_DS_YEAR_RATIO_P, .5f);
		setDefaultFloat(APP_DS_DATE_RATIO_L, .6f);
		setDefaultFloat(APP_DS_DATE_RATIO_P, .6f);
		setDefaultFloat(APP_DS_TIME_RATIO_L, .6f);
		setDefaultFloat(APP_DS_TIME_RATIO_P, .6f);
		// The REC and REC_END pairs use the same numbers, .7 for L and .6 for P.
		setDefaultFloat(APP_REC_RATIO_L, .7f);
		setDefaultFloat(APP_REC_RATIO_P, .6f);
		setDefaultFloat(APP_REC_END_RATIO_L, .7f);
		setDefaultFloat(APP_REC_END_RATIO_P, .6f);
		
		}
	
	
	//xday
	public static final String APP_XDAY_HOUR_RATIO_L = "appXDayHourRatioL";
	public static final String APP_XDAY_HOUR_RATIO_P = "appXDayHourRatioP";
	//month
	public static final String APP_MONTH_DAY_RATIO_L = "appMonthDayRatioL";
	public static final String APP_MONTH_DAY_RATIO_P = "appMonthDayRatioP";
	public static final String APP_MONTH_CALENDAR_RATIO_L = "appMonthCalendarRatioL";
	public static final String APP_MONTH_CALENDAR_RATIO_P = "appMonthCalendarRatioP";
	//xday
	public static final String APP_XDAY_CALENDAR_RATIO_L = "appXDayCalendarRatioL";
	public static final String APP_XDAY_CALENDAR_RATIO_P = "appXDayCalendarRatioP";
	
	//settings
	public static final String APP_SETTINGS_RATIO_L = "appSettingsRatioL";
	public static final String APP_SETTINGS_RATIO_P = "appSettingsRatioP";
		
	//dialog scale
	public static final String APP_DS_YEAR_RATIO_L = "appDsYearRatioL";
	public static final String APP_DS_YEAR_RATIO_P = "appDsYearRatioP";
	public static final String APP_DS_DATE_RATIO_L = "appDsDateRatioL";
	public static final String APP_DS_DATE_RATIO_P = "appDsDateRatioP";
	public static final String APP_DS_TIME_RATIO_L = "appDsTimeRatioL";
	public static final String APP_DS_TIME_RATIO_P = "appDsTimeRatioP";
	public static final String APP_REC_RATIO_L = "appRecRatioL";
	public static final String APP_REC_RATIO_P = "appRecRatioP";
	public static final String APP_REC_END_RATIO_L = "appRecEndRatioL";
	public static final String APP_REC_END_RATIO_P = "appRecEndRatioP";
	
	/**
	 * None of these eight history keys gets a default in setDefaultsOverride.
	 */
	public static final String APP_CONTACT_RATIO_HISTORY_L = "appContactRatioHistoryL";
	public static final String APP_CONTACT_RATIO_HISTORY_P = "appContactRatioHistoryP";
	public static final String APP_AGENDA_RATIO_HISTORY_L = "appAgendaRatioHistoryL";
	public static final String APP_AGENDA_RATIO_HISTORY_P = "appAgendaRatioHistoryP";
	public static final String APP_TASK_RATIO_HISTORY_L = "appTaskRatioHistoryL";
	public static final String APP_TASK_RATIO_HISTORY_P = "appTaskRatioHistoryP";
	public static final String APP_NOTE_RATIO_HISTORY_L = "appNoteRatioHistoryL";
	public static final String APP_NOTE_RATIO_HISTORY_P = "appNoteRatioHistoryP";

}
