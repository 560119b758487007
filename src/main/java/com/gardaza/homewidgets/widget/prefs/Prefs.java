/*
 * Gives the app one shared BasePrefs instance over the file named by MAIN_PREFS_FILE, plus the key
 * names and integer codes stored in it. getInstance creates the instance on its first call and
 * returns that same instance afterwards, so the Context from the first call is the one kept. The
 * empty setDefaultsOverride means the defaults pass in the base constructor queues nothing for
 * this file.
 */
package com.gardaza.homewidgets.widget.prefs;

import android.content.Context;

public class Prefs extends BasePrefs {

	public static final String MAIN_PREFS_FILE = "com.gardaza.MainPrefs";

	/**
	 * Set lazily by getInstance and never cleared.
	 */
	private static Prefs mSingleton;
	
	/**
	 * Key names passed to the BasePrefs getters and setters. Changing a string leaves whatever is
	 * already stored under the old name unread.
	 */
	public static final String EVENT_REG_COLOR = "EventRegColor";
	public static final String EVENT_DAY_COLOR = "EventDayColor";
	public static final String CALENDAR_LOCAL_TIMEZONE = "calendarLocalTimezone";
	public static final String CALENDAR_TASKS = "calendarTasks";
	public static final String TASK_REG_COLOR = "TaskRegColor";
	public static final String TASK_DAY_COLOR = "TaskDayColor";
	public static final String NOTE_COLOR = "NoteColor";
	public static final String CONTACT_COLOR = "ContactColor";
	public static final String ICON_NOTE = "iconNote";
	public static final String ICON_ALARM = "iconAlarm";
	public static final String ICON_RECUR = "iconRecur";
	public static final String APP_TASK_SORT_ORDER = "appTaskSortOrder1";
	public static final String APP_TASK_CELL_MODE = "appTaskCellMode";
	public static final String TASK_SHOW_CHECK = "taskShowCheck";
	public static final String TASK_SHOW_DATE = "taskShowDate";
	public static final String TASK_STARRED_TODAY = "taskStarredToday";
	public static final String TASK_STARRED_1DAY_EVERYDAY = "taskStarred1DayEveryday";
	public static final String TASK_UNDATED_TODAY = "taskUndatedToday";
	public static final String TASK_UNDATED_1DAY_EVERYDAY = "taskUndated1DayEveryday";
	public static final String TASK_OVERDUE_TODAY = "taskOverdueToday";
	public static final String TASK_OVERDUE_1DAY_EVERYDAY = "taskOverdue1DayEveryday";
	public static final String TASK_SHOW_FOLDER = "taskShowFolder";
	public static final String TASK_SHOW_CONTEXT = "taskShowContext";
	public static final String TASK_SHOW_TAG = "taskShowTag";
	public static final String TASK_LOGIC_1_DAY = "taskLogic1Day";
	public static final String STYLE_EVENT_PAST = "styleEventPast";
	public static final String STYLE_TASK_COMP = "styleTaskComp";
	public static final String OVERDUE_COLOR = "OverdueColor";
	public static final String APP_USE_ACAL_VISIBILITY = "appUseACalVisibility";
	public static final String APP_HIDDEN_CALENDARS = "appHiddenCalendars";
	public static final String TASK_EXPANDABLE_PARENTS = "taskExpandableParents";
	public static final String TASK_IMPORTANCE = "taskImportance";
	
	/**
	 * Task cell modes run from 0 to _TASK_CELL_MODE_COUNT - 1, so a valid mode m satisfies 0 <= m
	 * < 4.
	 */
	public static final int TASK_CELL_MODE_TITLE = 0;
	public static final int TASK_CELL_MODE_TITLE_DATE = 1;
	public static final int TASK_CELL_MODE_TITLE_DATE_FC = 2;
	public static final int TASK_CELL_MODE_TITLE_DATE_FC_TAG = 3;
	public static final int _TASK_CELL_MODE_COUNT = 4;

	public static final int ITEM_COLOR_BG = 0;
	public static final int ITEM_COLOR_TEXT = 1;
	public static final int ITEM_COLOR_BADGE = 2;

	/**
	 * STYLE_TRANS_ITALIC equals STYLE_TRANS | STYLE_ITALIC (1 | 2 = 3), so the two styles can be
	 * tested bit by bit.
	 */
	public static final int STYLE_NONE = 0;
	public static final int STYLE_TRANS = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_TRANS_ITALIC = 3;
	
	public static final int TASK_LOGIC_IN_PROGRESS = 0;
	public static final int TASK_LOGIC_DUE_ONLY = 1;
	
	public static final int CALENDAR_TASKS_MERGED = 0;
	public static final int CALENDAR_TASKS_ABOVE = 1;
	public static final int CALENDAR_TASKS_BELOW = 2;

	public static final int TASK_IMPORTANCE_SIMPLE = 0;
	public static final int TASK_IMPORTANCE_FC = 1;
	
	/**
	 * Once the instance exists, later calls ignore their ctx argument.
	 */
	public static Prefs getInstance(Context ctx) {
		if (mSingleton == null)
			mSingleton = new Prefs(ctx);
		return mSingleton;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private Prefs(Context ctx) {
		super(ctx, MAIN_PREFS_FILE);
	}

	@Override
	public synchronized void setDefaultsOverride() {
	}

}
