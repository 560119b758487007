/*
 * Defines the key names and the enumerated values stored in the app's main preference file, plus
 * one shared Prefs object over that file that getInstance creates on its first call and hands out
 * afterwards. setDefaultsOverride seeds defaults for most keys, and a few of them depend on the
 * device or on the locale. Purchase state moves through these paths: triggerPurchase asks the
 * backend for purchases, parseCheck records them, and then either a toast is shown or
 * doTriggerPurchase runs the in-app billing flow. parseCheck, processInventory and itemPurchased
 * each turn SKU ids into the APP_PURCHASED, WEATHER_PURCHASED and pending-subscription flags, and
 * checkShowDemoWarning and isSubscriptionValid read those flags back. Other helpers build text
 * describing the default event and task dates, keep a comma-separated list of hidden calendar ids,
 * and store a user name and password pair.
 */
package com.gardaza.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.gardaza.R;
import com.gardaza.backend.BackendInterface;
import com.gardaza.backup.Backup;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.sort.ContactSortOrderInfo;
import com.gardaza.prefs.sort.NoteSortOrderInfo;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.inapp.IabHelper;
import com.gardaza.shared.inapp.IabResult;
import com.gardaza.shared.inapp.Inventory;
import com.gardaza.shared.inapp.Purchase;
import com.gardaza.shared.inapp.SkuDetails;
import com.gardaza.sync.ui.signup.SignupActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * The public String constants are key names passed to the BasePrefs getters and setters, and the
 * int constants are the values stored under those keys. Keys and values sit side by side in one
 * namespace, so check which kind a constant is before using it.
 */
public class Prefs extends BasePrefs {

	public static final String APP_VIEW_MODE = "appViewMode";
	public static final String APP_XDAY_HOUR_CELL = "appXDayHourCell";
	public static final String APP_XDAY_HOUR_SCROLL = "appXDayHourScroll";
	public static final String APP_LAST_CALENDAR_MODE = "appLastCalendarMode";
	public static final String APP_REGISTERED_ON_SERVER = "appRegisteredOnServer2";
	public static final String APP_CURRENT_DAY = "appCurrentDay1";
	public static final String APP_CURRENT_DATE_WAS_TODAY = "appCurrentDateWasToday";
	public static final String APP_LANGUAGE = "appLanguage";
	public static final String APP_SHOW_TIMEZONE_EDIT = "appShowTimezoneEdit";
	public static final String APP_COLOR_SELECTOR = "appColorSelector";
	/**
	 * Possible values stored under APP_COLOR_SELECTOR. setDefaultsOverride picks the simple
	 * selector.
	 */
	public static final int APP_COLOR_SELECTOR_SIMPLE = 1;
	public static final int APP_COLOR_SELECTOR_CUSTOM = 2;
	public static final String APP_DARK_BG_FIX = "appDarkBgFix";
	public static final String APP_TIME_MANUAL_MODE = "appTimeManualMode";
	public static final String APP_ALARM_MANUAL_MODE = "appAlarmManualMode";
	public static final String APP_SHOW_HIDDEN_CALENDARS = "appShowHiddenCalendars";
	public static final String APP_USE_ACAL_VISIBILITY = "appUseACalVisibility";
    public static final String APP_GROUPS_DEFAULT = "appGroupsDefault";
	public static final String APP_LAUNCHES_COUNT = "appLaunchesCount";
	public static final String APP_PURCHASED = "appPurchased";
	public static final String APP_SPECIAL_OFFER = "appSpecialOffer1";
	public static final String APP_FIRST_LAUNCH_TIME = "appFirstLaunchTime";
	public static final String APP_LAST_USAGE_TIME = "appLastUsageTime";
    /**
     * The stored key string does not match the constant's name. Anything that reads the raw key,
     * such as exported data, sees that string and not the name.
     */
    public static final String APP_LICENSE_VERIFIED = "appExtraMemoryUsage";
	public static final String APP_LOCATION_MAP = "appLocationMap";
	public static final String APP_EMAIL_SUBSCRIPTION = "appEmailSubscription";
	public static final String APP_TRIGGER_WIDGET = "appTriggerWidget";
	public static final String APP_WIDGET = "appWidget";
    public static final String APP_RATE_SCHEDULED = "appRateScheduled";
    public static final String APP_MULTITASK = "appMultitask";    //multitask support
	public static final String APP_HIDDEN_CALENDARS = "appHiddenCalendars";
	public static final String APP_USE_NLP = "appUseNlp";
	public static final String APP_NUM_DAYS = "appNumDays";
	public static final String APP_NUM_DAYS_HOUR_MODE = "appNumDaysHourMode";
	/**
	 * Holds an expiry time in epoch milliseconds that isSubscriptionValid compares with
	 * System.currentTimeMillis(). Zero, the default and the value resetExpireDate writes, means
	 * there is no expiry.
	 */
	public static final String APP_LAST_PIO_EXPIRATION = "appLastPioExpiration";
	/**
	 * itemPurchased sets this flag and APP_PIO_1YEAR_PENDING when a consumable subscription SKU
	 * arrives. Both flags are also listed in doNotExportKeys.
	 */
	public static final String APP_PIO_1MONTH_PENDING = "appPio1MonthPending";
	public static final String APP_PIO_1YEAR_PENDING = "appPio1YearPending";
	/**
	 * Holds the price text shown for the full version. It defaults to "$9.99", processInventory
	 * replaces it with the store's price, and showDemoWarning puts it into dialog messages that
	 * contain %s.
	 */
	public static final String FULL_VERSION_PRICE = "fullVersionPrice";

    //task setting
	public static final String APP_TASK_CURRENT_FILTER = "appTaskCurrentFilter";
	/**
	 * Holds a sort order string produced by TaskSortOrderInfo.arrayToString. The note and contact
	 * sort keys follow the same pattern with their own SortOrderInfo classes.
	 */
	public static final String APP_TASK_SORT_ORDER = "appTaskSortOrder1";
    public static final String APP_TASK_CELL_MODE = "appTaskCellMode";
    public static final String APP_TASK_GROUP = "appTaskGroup";
	/**
	 * APP_TASK_START_DATE and APP_TASK_END_DATE hold day offsets from today, which
	 * appendTaskDefailtDateDesc prints as "today + N" or "today - N". The _SHOW flags decide
	 * whether the date or time part is used at all.
	 */
	public static final String APP_TASK_START_DATE = "appTaskStartDate";
	public static final String APP_TASK_END_DATE = "appTaskEndDate";
	/**
	 * The start and end times are minutes since midnight, handed to
	 * UtilsDate.minutesToLongTimeString. The defaults are 480 (8:00) and 1080 (18:00).
	 */
	public static final String APP_TASK_START_TIME = "appTaskStartTime";
	public static final String APP_TASK_END_TIME = "appTaskEndTime";
	public static final String APP_TASK_START_DATE_SHOW = "appTaskStartDateShow";
	public static final String APP_TASK_END_DATE_SHOW = "appTaskEndDateShow";
	public static final String APP_TASK_START_TIME_SHOW = "appTaskStartTimeShow";
	public static final String APP_TASK_END_TIME_SHOW = "appTaskEndTimeShow";
	public static final String APP_EVENT_ALL_DAY = "appEventAllDay";
	/**
	 * The unit of this value depends on APP_EVENT_ALL_DAY. getEventDefaultDateDesc reads it as
	 * days for all-day events, and otherwise as minutes that it multiplies by 60000 to get
	 * milliseconds.
	 */
	public static final String APP_EVENT_DURATION = "appEventDuration";
    public static final String APP_MONTH_DAY_HEIGHT = "appMonthDayHeight";
	public static final String APP_URL_DEBUG = "appUrlDebug";
    public static final String APP_DEFAULT_VIEW = "appDefaultView";
    public static final String APP_SWITCH_TO_TODAY = "appSwitchToToday";
    public static final String APP_LAST_EXPIRATION_MESSAGE = "appLastExpirationMessage";
    public static final String APP_SHOW_GROUP_COUNT = "appShowGroupCount";
    public static final String APP_RECENT_TZ = "appRecentTz";

	public static final String HELP_SORT_CONTROLS = "helpSortControls";
	public static final String HELP_DEFAULT_TASK_TIME = "helpDefaultTaskTime";
	public static final String HELP_DEFAULT_EVENT_DURATION = "helpDefaultEventDuration";
	public static final String HELP_MONTH_SWIPE = "helpMonthSwipe";
	public static final String HELP_MONTH_ZOOM = "helpMonthZoom";
    public static final String HELP_MULTI_TASK = "helpMultiTask";
    public static final String AAPP_ONBOARD_LAUNCHED = "appOnboardLaunchStatus";

	public static final String NOTE_MONTH = "noteMonth";
	public static final String NOTE_MONTH_GRID = "noteMonthGrid";
	public static final String NOTE_1_DAY = "note1Day";
	public static final String NOTE_MULTIDAY = "noteMultiday";
	public static final String NOTE_AGENDA = "noteAgenda";
	/**
	 * The stored value is one of XDAY_DIRECTION_TB (the default) or XDAY_DIRECTION_LR.
	 */
	public static final String XDAY_DIRECTION = "xdayDirection";
	public static final int XDAY_DIRECTION_TB = 0;
	public static final int XDAY_DIRECTION_LR = 1;

	public static final String BACKUP_ON_TOOLBAR = "backupOnToolbar";
	public static final String BACKUP_LAST_PROMPT_CHECK = "backupLastPromptCheck";
	public static final String BACKUP_LAST_LAUNCH_VERSION = "backupLastLaunchVersion";
	public static final String BACKUP_LAST_LAUNCH_CHECK = "backupLastLaunchCheck";

	/**
	 * The interval in minutes between full syncs. It defaults to 60.
	 */
	public static final String SYNC_FULL_EVERY_MINUTES = "syncFullEveryMinutes";
	public static final String SYNC_AUTO_ENABLED = "syncAutoEnabled";
	public static final String SYNC_AUTO_LAST_TIME = "syncAutoLastTime";
	public static final String SYNC_IMMEDIATELY = "syncImmediately";

	/**
	 * The stored value is FAHRENHEIT or CELSIUS. setDefaultsOverride picks the default from the
	 * default locale's country.
	 */
	public static final String WEATHER_UNIT = "weatherUnit";
	public static final int FAHRENHEIT = 0;
	public static final int CELSIUS = 1;

	public static final String TAG_FILTER_MONTH = "tagFilterMonth";
	public static final String TAG_FILTER_NOTE = "tagFilterNote";
	public static final String TAG_FILTER_X_DAY = "tagFilterXDay";
	public static final String TAG_FILTER_TASK = "tagFilterTask";
	public static final String TAG_FILTER_AGENDA = "tagFilterAgenda";

	public static final String STYLE_EVENT_PAST = "styleEventPast";
	public static final String THEME = "theme";
	public static final String EVENT_YEARS = "eventYears";
	public static final String MONTH_SHADING = "monthShading";
	public static final String ICON_ALARM = "iconAlarm";
	public static final String ICON_RECUR = "iconRecur";
	public static final String ICON_NOTE = "iconNote";
	public static final String STYLE_TASK_COMP = "styleTaskComp";
	/**
	 * These style values are shared by STYLE_EVENT_PAST (default STYLE_NONE) and STYLE_TASK_COMP
	 * (default STYLE_TRANS).
	 */
	public static final int STYLE_NONE = 0;
	public static final int STYLE_TRANS = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_TRANS_ITALIC = 3;
	public static final String CONFIRM_DELETE = "confirmDelete";
	public static final String CONFIRM_DELETE_BACKUP = "confirmDeleteBackup";
	public static final String CONFIRM_DELETE_MULTI = "confirmDeleteMulti";

	public static final String DROPBOX_ACCESS_TOKEN = "dropBoxAccessToken";
	public static final String LOG_ENABLE = "logEnable";
	public static final String WORK_SUNDAY = "workSunday";
	public static final String WORK_MONDAY = "workMonday";
	public static final String WORK_TUESDAY = "workTuesday";
	public static final String WORK_WEDNESDAY = "workWednesday";
	public static final String WORK_THURSDAY = "workThursday";
	public static final String WORK_FRIDAY = "workFriday";
	public static final String WORK_SATURDAY = "workSaturday";

	/**
	 * These keys are private, so the stored user name and password are only written by
	 * saveUserSession and read by getSessionUser.
	 */
	private static final String USER_EMAIL = "app_user_logged_in";
	private static final String USER_PASS = "app_user_logged_in_pass";
	/**
	 * doTriggerPurchase broadcasts this action after a purchase flow succeeds and itemPurchased
	 * has updated the flags.
	 */
	public static final String ACTION_SOMETHING_PURCHASED = "com.gardaza.prefs.Prefs.ACTION_SOMETHING_PURCHASED";

	public static final String TASK_DAY_COLOR = "TaskDayColor";
	public static final String TASK_OVERDUE_TODAY = "taskOverdueToday";
	public static final String TASK_OVERDUE_1DAY_EVERYDAY = "taskOverdue1DayEveryday";
	public static final String TASK_UNDATED_TODAY = "taskUndatedToday";
	public static final String TASK_UNDATED_1DAY_EVERYDAY = "taskUndated1DayEveryday";
	public static final String TASK_STARRED_TODAY = "taskStarredToday";
	public static final String TASK_STARRED_1DAY_EVERYDAY = "taskStarred1DayEveryday";

	public static final String EVENT_DAY_COLOR = "EventDayColor";
	public static final String EVENT_REG_COLOR = "EventRegColor";
	public static final String TASK_REG_COLOR = "TaskRegColor";
	public static final String OVERDUE_COLOR = "OverdueColor";
	public static final String NOTE_COLOR = "NoteColor";
	public static final String CONTACT_COLOR = "ContactColor";

	public static final String ALARM_SOUND = "alarmSound";
	public static final String ALARM_SILENT = "alarmSilent";
	/**
	 * The key string contains a space, so any copy of it elsewhere must match it exactly.
	 */
	public static final String ALARM_GOOGLE_CALENDAR = "alarmGoogle Calendar";
	public static final String ALARM_VIBRATE_HOW = "alarmVibrateHow";
	public static final String ALARM_LED = "alarmLed";
	public static final String EDIT_ON_TAP = "editOnTap";
	public static final String EDIT_SHOW_NOT_EMPTY_OPTIONAL = "editShowNotEmptyOptional";
	public static final String ALARM_DEFAULT_SNOOZE = "alarmDefaultSnooze";
	public static final String ALARM_DEFAULT_EVENT = "alarmDefaultEvent";
	public static final String ALARM_DEFAULT_EVENT_VALUE = "alarmDefaultEventValue";
	public static final String BACKUP_AUTO_ENABLED = "backupEnabled";
	public static final String BACKUP_AUTO_EVERY_DAYS = "backupEvery";
	public static final String BACKUP_AUTO_KEEP_BACKUPS = "backupKeep";
	public static final String BACKUP_AUTO_PATH = "backupPath";
	public static final String BACKUP_URI = "backupUri";
	public static final String BACKUP_MINUTES = "backupMinutes";
	public static final String BACKUP_AUTO_LAST_JD = "backupAutoLastJD";
	public static final String CALENDAR_WEEK_START = "calendarWeekStart";
	public static final int CALENDAR_WEEK_START_SUNDAY = 0;
	public static final int CALENDAR_WEEK_START_MONDAY = 1;
	public static final int CALENDAR_WEEK_START_SATURDAY = 2;
	public static final String CALENDAR_LOCAL_TIMEZONE = "calendarLocalTimezone";
	public static final String CALENDAR_SHOW_CALENDAR = "calendarShowCalendar";
	public static final String CALENDAR_SHOW_COMPLETED = "calendarShowCompleted";
	public static final String CALENDAR_TASKS = "calendarTasks";
	public static final int CALENDAR_TASKS_DEFAULT = 0;
	public static final int CALENDAR_TASKS_MERGED = 1;
	public static final int CALENDAR_TASKS_ABOVE = 2;
	public static final int CALENDAR_TASKS_BELOW = 3;

	/**
	 * Each font key holds a percentage scale that applySize reads. The default of 100 leaves sizes
	 * unchanged.
	 */
	public static final String FONT_AGENDA = "fontAgendaP";
	public static final String FONT_MONTH = "fontMonthP";
	public static final String FONT_MONTH_GRID = "fontMonthGridP";
	public static final String FONT_DAY_LIST = "fontDayListP";
	public static final String FONT_DAY_HOUR = "fontDayHourP";
	public static final String FONT_TASK = "fontTaskP";
	public static final String FONT_CONTACT = "fontContactP";
	public static final String FONT_NOTE = "fontNoteP";
	public static final String FONT_PREVIEW = "fontPreviewP";
	public static final String FONT_CALENDAR = "fontCalendarP";
	public static final String FONT_SEARCH = "fontSearchP";

	public static final String AB_ACTION_BAR_POS = "abActionBarPos";
	public static final String AB_MENU_POS = "abMenuPos";
	public static final int AB_POS_TOP = 0;
	public static final int AB_POS_BOTTOM = 1;
	public static final int AB_POS_MENU = 2;
	public static final String AB_VIEW_SELECTOR_POS = "abViewSelectorPos";
	public static final String AB_SHOW_VIEW_NAME = "abShowViewName";
	public static final String AB_VIEW_TODAY = "abViewToday";
	public static final String AB_VIEW_CALENDAR = "abViewCalendar";
	public static final String AB_VIEW_TASKS = "abViewTasks";
	public static final String AB_VIEW_CONTACTS = "abViewContacts";
	public static final String AB_VIEW_NOTES = "abViewNotes";
	public static final int AB_MENU_POS_ACTION_BAR = 0;
	public static final int AB_MENU_POS_VIEW_SELECTOR = 1;
	public static final String FIELD_TASK_LOCATION_HIDE = "fieldTaskLocationHide";
	public static final String FIELD_TASK_CONTEXT_HIDE = "fieldTaskContextHide";
	public static final String FIELD_TASK_FOLDER_HIDE = "fieldTaskFolderHide";
	public static final String FIELD_TASK_PARENT_HIDE = "fieldTaskParentHide";
	public static final String FIELD_TASK_ACTION_HIDE = "fieldTaskActionHide";
	public static final String FIELD_TASK_IMPORTANCE_HIDE = "fieldTaskImportanceHide";
	public static final String FIELD_TASK_PROGRESS_HIDE = "fieldTaskProgressHide";
	public static final String FIELD_TASK_TAGS_HIDE = "fieldTaskTagsHide";
	public static final String FIELD_TASK_ICON_HIDE = "fieldTaskIconHide";
	public static final String FIELD_TASK_COLOR_HIDE = "fieldTaskColorHide";
	public static final String FIELD_TASK_ATTACHMENTS_HIDE = "fieldTaskAttachmentsHide";
	public static final String FIELD_TASK_SENSITIVITY_HIDE = "fieldTaskSensitivityHide";

    public static final String FIELD_EVENT_LOCATION_HIDE = "fieldEventLocationHide";
    public static final String FIELD_EVENT_STATUS_HIDE = "fieldEventStatusHide";
    public static final String FIELD_EVENT_TAGS_HIDE = "fieldEventTagsHide";
    public static final String FIELD_EVENT_ATTENDEES_HIDE = "fieldEventAttendeesHide";
    public static final String FIELD_EVENT_ICON_HIDE = "fieldEventIconHide";
    public static final String FIELD_EVENT_COLOR_HIDE = "fieldEventColorHide";
    public static final String FIELD_EVENT_ATTACHMENTS_HIDE = "fieldEventAttachmentsHide";
    public static final String FIELD_EVENT_SENSITIVITY_HIDE = "fieldEventSensitivityHide";

	public static final String AGENDA_EMPTY_DAYS = "agendaEmptyDays";
	public static final String AGENDA_WEEK_NUMBER = "agendaWeekNumber";
	public static final String XDAY_TIME_BAR = "xdayTimeBar";
	public static final String XDAY_WEEK_NUMBER = "xdayWeekNumber";
	public static final String XDAY_MODE_1 = "XDayMode1";
	public static final String XDAY_MODE_2 = "XDayMode2";
	public static final String XDAY_MODE_3 = "XDayMode3";
	public static final String XDAY_MODE_4 = "XDayMode4";
	public static final String XDAY_MODE_5 = "XDayMode5";
	public static final String XDAY_MODE_6 = "XDayMode6";
	public static final String XDAY_MODE_7 = "XDayMode7";
	/**
	 * Seven keys in mode-number order: getXDayModeKey maps mode n to index n - 1.
	 * setDefaultsOverride gives the first key XDAY_MODE_HOUR and every other key XDAY_MODE_LIST.
	 */
	public static final String[] XDAY_MODE_KEYS = { XDAY_MODE_1, XDAY_MODE_2, XDAY_MODE_3, XDAY_MODE_4, XDAY_MODE_5,
			XDAY_MODE_6, XDAY_MODE_7 };

	public static final String XDAY_WEEK_START = "xdayWeekStart";
	public static final int XDAY_WEEK_START_SELECTED = 0;
	public static final int XDAY_WEEK_START_FIRST = 1;
	public static final int XDAY_WEEK_START_MONDAY = 2;
	public static final String XDAY_WEEK_LARGE_FIRST = "xdayWeekLargeFirst";
	public static final String XDAY_SMALL_LAYOUT = "xdaySmallLayout";
	public static final String XDAY_7_SINGLE_LINE = "xday7SingleLine";
	public static final String XDAY_HOUR_MIN_HEIGHT = "xdayHourMinHeight";
	public static final String DEFAULT_NOTE_CALENDAR = "defaultNoteCalendar";
	public static final String DEFAULT_TASK_CALENDAR = "defaultTaskCalendar";
	public static final String DEFAULT_EVENT_CALENDAR = "defaultEventCalendar";
	public static final String DEFAULT_BIRTHDAY_CALENDAR = "defaultBirthdayCalendar";
	public static final String MONTH_OPEN_VIEW = "monthOpenView";
	public static final int MONTH_OPEN_VIEW_DAY = 0;
	public static final int MONTH_OPEN_VIEW_AGENDA = 1;

	//field for XDay/List
	public static final int XDAY_MODE_LIST = 0;
	public static final int XDAY_MODE_HOUR = 1;
	public static final int XDAY_MODE_DAY = -1;
	
	public static final String MONTH_GRID_SCROLL_MODE = "MonthGridScrollMode";
	public static final int MONTH_GRID_SCROLL_MODE_CONTINUOUS = 0;
	public static final int MONTH_GRID_SCROLL_MODE_SNAP = 1;
	public static final String MONTH_GRID_SHOW_WEEK_NUMBER = "MonthGridShowWeekNumber";
	public static final String MONTH_GRID_SHOW_TASKS = "MonthGridShowTasks";
	public static final String MONTH_GRID_SHOW_TIME = "MonthGridShowTime1";
	public static final int MONTH_GRID_SHOW_TIME_NONE = 0;
	public static final int MONTH_GRID_SHOW_TIME_SHORT = 1;
	public static final int MONTH_GRID_SHOW_TIME_LONG = 2;
	public static final String MONTH_PREVIEW_MODE = "MonthGridPreviewMode";
	public static final int MONTH_PREVIEW_MODE_NONE = 0;
	public static final int MONTH_PREVIEW_MODE_MINITEXT = 1;
	public static final int MONTH_PREVIEW_MODE_SIMPLE = 2;
	public static final int MONTH_PREVIEW_MODE_TIME_BAR = 3;
	public static final int MONTH_PREVIEW_MODE_ICON = 4;
	public static final int MONTH_PREVIEW_MODE_MINI_TEXT_INCLUDING_TIME = 5;
	public static final int MONTH_PREVIEW_MODE_MINI_TEXT_W_COLORED_BACKGROUND = 6;

	//task list stuff
	public static final String TASK_EXPANDABLE_PARENTS = "taskExpandableParents";
	/**
	 * For most options the stored number is a month count (1, 2, 3, 6). The one-week option uses
	 * 10 so that it does not clash with a month count, 0 means all, and -1 (the default) means
	 * none.
	 */
	public static final String TASK_HIDE_FUTURE = "taskHideFuture1";
	public static final int TASK_HIDE_FUTURE_1_WEEK = 10;
	public static final int TASK_HIDE_FUTURE_1_MONTH = 1;
	public static final int TASK_HIDE_FUTURE_2_MONTHS = 2;
	public static final int TASK_HIDE_FUTURE_3_MONTHS = 3;
	public static final int TASK_HIDE_FUTURE_6_MONTHS = 6;
	public static final int TASK_HIDE_FUTURE_ALL = 0;
	public static final int TASK_HIDE_FUTURE_NONE = -1;
	public static final String TASK_IMPORTANCE = "taskImportance";
	public static final int TASK_IMPORTANCE_SIMPLE = 0;
	public static final int TASK_IMPORTANCE_FC = 1;
	public static final String TASK_LOGIC_MONTH = "taskLogicMonth";
	public static final String TASK_LOGIC_1_DAY = "taskLogic1Day";
	public static final String TASK_LOGIC_MULTIDAY = "taskLogicMultiday";
	public static final String TASK_LOGIC_AGENDA = "taskLogicAgenda";
	public static final int TASK_LOGIC_IN_PROGRESS = 0;
	public static final int TASK_LOGIC_DUE_ONLY = 1;
	public static final String TASK_SHOW_CHECK = "taskShowCheck";
	public static final String TASK_SHOW_DATE = "taskShowDate";
	public static final String TASK_SHOW_TAG = "taskShowTag";
	public static final String TASK_SHOW_FC_PRIORITY = "showFCPriority";
	public static final String TASK_SHOW_FOLDER = "taskShowFolder";
	public static final String TASK_SHOW_CONTEXT = "taskShowContext";
	public static final String TASK_COMPLETED_TAG = "taskCompletedTag";
	public static final String TASK_COMPLETED_FOLDER = "taskCompletedFolder";
	public static final String TASK_COMPLETED_CONTEXT = "taskCompletedContext";
	public static final String TASK_LINES = "taskLines";
	public static final int TASK_LINES_ONE = 1;
	public static final int TASK_LINES_TWO = 2;
	public static final int TASK_LINES_UNLIMITED = -1;
	public static final String TASK_MONTH = "taskMonth";
	public static final String TASK_1_DAY = "task1Day";
	public static final String TASK_MULTIDAY = "taskMultiday";
	public static final String TASK_AGENDA = "taskAgenda";

	/**
	 * Unlike most constants here, this key string is all lowercase. Match it exactly wherever it
	 * is used.
	 */
	public static final String TRAVEL_CALENDAR_ID = "travelcalendar";
	public static final String TRIP_SHADE_CALENDAR = "tripShadeCalendar";

	public static final String WEATHER_PURCHASED = "weatherPurchased";
	public static final String WEATHER_LOCATION_NAME = "weatherLocationName";
	public static final String WEATHER_LOCATION_QUERY = "weatherLocationQuery";
	/** Base URL of the forecast service. */
	public static final String WEATHER_SERVER_URL = "weatherServerUrl";
	/** Address of the location search service. */
	public static final String WEATHER_LOCATION_URL = "weatherLocationUrl";

	public static final String WEATHER_SHOW_DAY = "weatherShowDay";
	public static final String WEATHER_SHOW_WEEK = "weatherShowWeek";
	public static final String WEATHER_SHOW_MONTH = "weatherShowMonth";
	public static final String WEATHER_SHOW_AGENDA = "weatherShowAgenda";

	/**
	 * View ids are not in declaration order: VIEW_WEEK2 is 8 and comes after VIEW_WEEK. Choose new
	 * ids by checking every existing value, not by position.
	 */
	public static final int VIEW_NONE = 0;
	public static final int VIEW_DAY = 1;
	public static final int VIEW_WEEK = 2;
	public static final int VIEW_WEEK2 = 8;
	public static final int VIEW_MONTH = 3;
	public static final int VIEW_AGENDA = 4;
	public static final int VIEW_TASK = 5;
	public static final int VIEW_CONTACT = 6;
	public static final int VIEW_NOTE = 7;

	public static final int ALARM_VIBRATE_NONE = 0;
	public static final int ALARM_VIBRATE_ONCE = 1;
	public static final int ALARM_VIBRATE_TWICE = 2;
	public static final int ALARM_VIBRATE_3_TIMES = 3;
	public static final int ALARM_VIBRATE_4_TIMES = 4;
	/**
	 * Twenty snooze choices in ascending order. ALARM_DEFAULT_SNOOZE defaults to 15, which is one
	 * of these entries.
	 */
	public static final int[] ALARM_SNOOZE = new int[] { 5, 10, 15, 20, 30, 45, 60, 120, 180, 240, 300, 360, 480, 600,
			720, 1080, 1440, 2880, 4320, 10080, };

	public static final int ALARM_LED_DEFAULT = 0;
	public static final int ALARM_LED_BLINK_500 = 1;
	public static final int ALARM_LED_BLINK_1000 = 2;
	public static final int ALARM_LED_BLINK_2000 = 3;
	/**
	 * This name is passed to the BasePrefs constructor and selects the underlying preferences
	 * file.
	 */
	public static final String MAIN_PREFS_FILE = "com.gardaza.MainPrefs";
	/**
	 * Created lazily by getInstance. Because that method is synchronized, two threads cannot
	 * create two instances through it.
	 */
	private static Prefs mSingleton = null;

	public static final int CONTACT_DISPLAY_ORDER_FIRST_LAST = 0;
	public static final int CONTACT_DISPLAY_ORDER_LAST_FIRST = 1;
	public static final String CONTACT_DISPLAY_ORDER = "displayOrder";

	public static final String CONTACT_GROUP_FILTER = "contactGroupFilter";

	public static final String CONTACT_COMPANY_FILTER = "contactCompanyFilter";

	public static final int CONTACT_GROUP_NONE = 0;
	public static final int CONTACT_GROUP_ORG = 1;
	public static final int CONTACT_GROUP_GROUP = 2;
	public static final int CONTACT_GROUP_LAST_CONTACT = 3;
	public static final String APP_CONTACT_GROUP = "appContactGroup";

	public static final int CONTACT_CELL_MODE_TITLE = 0;
	public static final String APP_CONTACT_CELL_MODE = "appContactCellMode";
	public static final String APP_CONTACT_CURRENT_FILTER = "appContactCurrentFilter";
	public static final String APP_CONTACT_SORT_ORDER = "appContactSortOrder1";
	public static final String APP_CONTACT_ACCOUNT_FILTER = "appContactAccountFilter";

	public static final String APP_NOTE_CURRENT_FILTER = "appNoteCurrentFilter";
	public static final String APP_NOTE_SORT_ORDER = "appNoteSortOrder2";
	public static final int NOTE_CELL_MODE_TITLE = 0;
	public static final int NOTE_CELL_MODE_TITLE_DATE = 1;
	public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER = 2;
	public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG = 3;
    public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG_PREVIEW = 4;
    public static final int NOTE_GROUP_NONE = 0;
    public static final int NOTE_GROUP_DATE = 1;
    public static final int NOTE_GROUP_FOLDER = 2;
    public static final int NOTE_GROUP_TAG = 3;

    public static final String APP_NOTE_CELL_MODE = "appNoteCellMode";
	public static final String APP_NOTE_GROUP = "appNoteGroup";

    public static final int TASK_GROUP_NONE = 0;
    public static final int TASK_GROUP_PROGRESS = 1;
    public static final int TASK_GROUP_DATE = 2;
    public static final int TASK_GROUP_ACTION = 3;
    public static final int TASK_GROUP_IMPORTANCE = 4;
    public static final int TASK_GROUP_FOLDER = 5;
    public static final int TASK_GROUP_CONTEXT = 6;
    public static final int TASK_GROUP_TAG = 7;

    public static final int TASK_CELL_MODE_TITLE = 0;
	public static final int TASK_CELL_MODE_TITLE_DATE = 1;
	public static final int TASK_CELL_MODE_TITLE_DATE_FC = 2;
    public static final int TASK_CELL_MODE_TITLE_DATE_FC_TAG = 3;
    /**
     * These counts must equal the number of cell-mode constants of each kind: task 0..3 gives 4,
     * note 0..4 gives 5, contact 0 gives 1. Update them whenever a mode is added.
     */
    public static final int _TASK_CELL_MODE_COUNT = 4;
    public static final int _NOTE_CELL_MODE_COUNT = 5;
    public static final int _CONTACT_CELL_MODE_COUNT = 1;

	public static final int GROUP_EXPANDED = 0;
	public static final int GROUP_COLLAPSED = 1;
    public static final String TASK_SHIFT_DUE_DATE = "shiftDueDate";

	public static final int ITEM_COLOR_BG = 0;
	public static final int ITEM_COLOR_TEXT = 1;
	public static final int ITEM_COLOR_BADGE = 2;

	public static final int ITEM_URL_1 = 0;
	public static final int ITEM_URL_2 = 1;
	public static final int ITEM_URL_3 = 2;
	public static final int ITEM_URL_4 = 3;

	public static final String TEMP_GOOGLE_ACCOUNT_NAME = "tempGoogleAccountName";

	public static final String DEFAULT_EVENT_TEMPLATE = "defaultEventTemplate";
	public static final String DEFAULT_TASK_TEMPLATE = "defaultTaskTemplate";

	public static final String DEFAULT_CONTACT_ACCOUNT_TYPE = "defaultContactAccountType";
	public static final String DEFAULT_CONTACT_ACCOUNT_NAME = "defaultContactAccountName";

	/**
	 * xdayMode is 1-based and must be 1 to 7. For example, 3 returns "XDayMode3", while 0 or 8
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String getXDayModeKey(int xdayMode) {
		return XDAY_MODE_KEYS[xdayMode - 1];
	}

	/**
	 * Scales a base size by the percentage stored under sizeKey. For example, a stored value of
	 * 120 with initSize 14 gives 120 * 14 / 100 = 16.8. A null key returns initSize unchanged, and
	 * the default of 100 gives the same result.
	 */
	public float applySize(String sizeKey, float initSize) {
		if (sizeKey == null)
			return initSize;

		// getInt returns an int, but multiplying it by the float initSize makes the whole
		// expression float arithmetic, so fractions are kept.
		float result = getInt(sizeKey) * initSize / (float) 100;
		return result;
	}

	/**
	 * TASK_EDIT_FIELDS and TASK_EDIT_FIELD_LABELS are parallel arrays of 12 entries each, matched
	 * by index. getFieldLabel depends on that, so any insertion must go into both arrays at the
	 * same position.
	 */
	public static final String[] TASK_EDIT_FIELDS = { FIELD_TASK_LOCATION_HIDE, FIELD_TASK_CONTEXT_HIDE,
			FIELD_TASK_FOLDER_HIDE, FIELD_TASK_PARENT_HIDE, FIELD_TASK_ACTION_HIDE, FIELD_TASK_IMPORTANCE_HIDE,
			FIELD_TASK_PROGRESS_HIDE, FIELD_TASK_TAGS_HIDE, FIELD_TASK_ICON_HIDE, FIELD_TASK_COLOR_HIDE,
			FIELD_TASK_ATTACHMENTS_HIDE, FIELD_TASK_SENSITIVITY_HIDE };
	public static final int[] TASK_EDIT_FIELD_LABELS = { R.string.label_locations, R.string.label_context,
			R.string.label_project, R.string.label_parent, R.string.label_action, R.string.label_importance,
			R.string.label_progress, R.string.label_tags, R.string.label_icon, R.string.label_color,
			R.string.label_attachments, R.string.label_sensitivity };

	/**
	 * EVENT_EDIT_FIELDS and EVENT_EDIT_FIELD_LABELS are parallel arrays of 8 entries each, matched
	 * by index just like the task arrays.
	 */
	public static final String[] EVENT_EDIT_FIELDS = { FIELD_EVENT_LOCATION_HIDE, FIELD_EVENT_STATUS_HIDE,
			FIELD_EVENT_TAGS_HIDE, FIELD_EVENT_ATTENDEES_HIDE, FIELD_EVENT_ICON_HIDE, FIELD_EVENT_COLOR_HIDE,
			FIELD_EVENT_ATTACHMENTS_HIDE, FIELD_EVENT_SENSITIVITY_HIDE };
	public static final int[] EVENT_EDIT_FIELD_LABELS = { R.string.label_locations, R.string.label_status,
			R.string.label_tags, R.string.label_attendees, R.string.label_icon, R.string.label_color,
			R.string.label_attachments, R.string.label_sensitivity };

	/**
	 * Finds the string resource id for a hide-field key by searching the task fields first and
	 * then the event fields. It returns 0, which is not a valid Android resource id, when the key
	 * appears in neither array. Both lists share label resources such as the tags label, but their
	 * key strings differ, so the search order never changes the result.
	 */
	public static int getFieldLabel(String fieldNamePrefKey) {
		for (int i = 0; i < TASK_EDIT_FIELDS.length; i++) {
			if (TASK_EDIT_FIELDS[i].equals(fieldNamePrefKey)) {
				return TASK_EDIT_FIELD_LABELS[i];
			}
		}

		//try events
		for (int i = 0; i < EVENT_EDIT_FIELDS.length; i++) {
			if (EVENT_EDIT_FIELDS[i].equals(fieldNamePrefKey)) {
				return EVENT_EDIT_FIELD_LABELS[i];
			}
		}

		return 0;
	}

	/**
	 * Lists the keys that an export should leave out: the backup folder path and both
	 * pending-subscription flags.
	 */
	public String[] doNotExportKeys() {
		String[] result = new String[] { BACKUP_AUTO_PATH, APP_PIO_1MONTH_PENDING, APP_PIO_1YEAR_PENDING };
		return result;
	}

    /**
     * Returns true when the full version was bought or a subscription expiry lies in the future.
     * Otherwise it opens the signup screen and returns false, so the caller can stop the action it
     * was guarding.
     */
    public boolean checkShowDemoWarning(final BaseActivity ctx, final int message){
        if (!(getBoolean(APP_PURCHASED) || isSubscriptionValid(ctx))) {
            goToSignup(ctx);
            return false;
        }
        return true;
    }

    /**
     * Starts SignupActivity for a result. The calling activity receives that result in
     * onActivityResult under request code 6000, and the extra tells the signup screen which window
     * to show.
     */
    public void goToSignup(BaseActivity ctx) {
        Intent intent = new Intent(ctx, SignupActivity.class);
        intent.putExtra("signupWindow", 11001);
        ctx.startActivityForResult(intent, 6000);
    }

    /**
     * Shows the basic-version dialog. The buy button starts the server purchase trigger for the
     * full-version SKU, and the neutral button runs the same trigger in restore-only mode.
     */
    public void showDemoWarning(final BaseActivity ctx, final int message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.title_basic_version);
		String messageStr = ctx.getString(message);
		// Message resources containing %s get the stored price. For example, a message "Unlock for
		// %s" becomes "Unlock for $9.99" when the default price is still stored.
		if (messageStr.contains("%s")) {
			messageStr = String.format(ctx.getString(message), Prefs.getInstance(ctx).getString(FULL_VERSION_PRICE));
		}
		builder.setMessage(messageStr);
		builder.setPositiveButton(R.string.button_buy_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog can outlive its activity, so the trigger only runs while the activity
				// is neither destroyed nor finishing.
				if (ctx != null && !ctx.isDestroyed() && !ctx.isFinishing()) {
					MainActivityUtils.getTriggerPurchasesOnServerRunnable(ctx, "com.gardaza.full", false).run();
				}
			}
		});
		builder.setNeutralButton(R.string.button_restore_purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ctx != null && !ctx.isDestroyed() && !ctx.isFinishing()) {
					MainActivityUtils.getTriggerPurchasesOnServerRunnable(ctx, "com.gardaza.full", true).run();
				}
			}
		});

		builder.show();
	}

    /**
     * Asks the backend for the account's purchases, and parseCheck records them before any
     * decision is made. If the app is now marked purchased and the requested SKU is the full or
     * premium one, a restore-success toast is shown. Otherwise restoreOnly shows a not-purchased
     * toast, or the billing flow starts. For example, requesting the weather SKU always goes to
     * the else branch, even when APP_PURCHASED is true.
     */
    public void triggerPurchase(final Activity ctx, final IabHelper mHelper, final String skuId, final boolean restoreOnly) {
        BackendInterface.checkPurchases(ctx, new BackendInterface.PurchaseResultReceiver() {
            @Override
            public void purchaseResult(Set<String> purchases) {
                parseCheck(ctx, purchases);
                if (getBoolean(APP_PURCHASED) && ("com.gardaza.full".equals(skuId) || "com.gardaza.premium".equals(skuId))) {
                    Toast.makeText(ctx, R.string.label_restore_successful, Toast.LENGTH_SHORT).show();
                } else {
                    if (restoreOnly) {
                        Toast.makeText(ctx, R.string.toast_not_purchased, Toast.LENGTH_SHORT).show();
                    } else {
                        doTriggerPurchase(ctx, mHelper, skuId);
                    }
                }
            }
        });
    }

    /**
     * Only ever sets flags to true and never clears them, so a purchase missing from the set
     * leaves earlier state as it was. The premium SKU sets both APP_PURCHASED and
     * WEATHER_PURCHASED.
     */
    public void parseCheck(Context ctx, Set<String> purchases) {
        if (purchases.contains("com.gardaza.premium")) {
            setBoolean(APP_PURCHASED, true);
            setBoolean(Prefs.WEATHER_PURCHASED, true);
        }
        if (purchases.contains("com.gardaza.full")) {
            setBoolean(APP_PURCHASED, true);
        }
        if (purchases.contains("com.gardaza.weather")) {
            setBoolean(Prefs.WEATHER_PURCHASED, true);
        }
    }

    /**
     * Does nothing when mHelper is null. Otherwise it starts billing setup; on success it launches
     * the purchase flow for skuId with request code 9999 and an empty payload, and on failure it
     * only logs.
     */
    public void doTriggerPurchase(Activity ctx, final IabHelper mHelper, final String skuId) {
        if (mHelper != null) {
            // Both finals refer to the same activity and are captured by the nested listeners.
            final Activity finalCtx = ctx;
            final Activity finalCtx1 = ctx;
            try {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            GardaZaLog.logError("Error", "Problem setting up In-app Billing: " + result);
                        } else {
                            mHelper.launchPurchaseFlow(finalCtx, skuId, 9999, new IabHelper.OnIabPurchaseFinishedListener() {
                                        @Override
                                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                            if (result.isFailure()) {
                                                Toast.makeText(finalCtx1, R.string.toast_purchase_failed, Toast.LENGTH_SHORT).show();
                                            } else {
                                                // The flags are updated before the success toast and
                                                // the broadcast, so receivers of
                                                // ACTION_SOMETHING_PURCHASED already see the new
                                                // state.
                                                itemPurchased(mHelper, info);
                                                Toast.makeText(finalCtx1, R.string.toast_purchase_successful, Toast.LENGTH_SHORT).show();
                                                finalCtx1.sendBroadcast(new Intent(ACTION_SOMETHING_PURCHASED));
                                            }
                                        }
                                    }, "");
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown out of the setup call is printed and shown to the user as a
                // toast with its localized message.
                e.printStackTrace();
                Toast.makeText(finalCtx1, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //save price here
	public void processInventory(IabHelper mHelper, Inventory inventory) {
		if (inventory == null)
			return;

		try {
			SkuDetails skuDetails = inventory.getSkuDetails("com.gardaza.full");
			if (skuDetails != null) {
				String fullPrice = skuDetails.getPrice();

				// The price is written only when the store returned a non-empty value that differs
				// from the stored one, which avoids rewriting an identical value.
				if (!TextUtils.isEmpty(fullPrice) && !getString(FULL_VERSION_PRICE).equals(fullPrice)) {
					setString(FULL_VERSION_PRICE, fullPrice);
				}
			}
		} catch (Exception e) {
		}

		for (Purchase purchase : inventory.getAllPurchases()) {
			itemPurchased(mHelper, purchase);
		}
	}

	/**
	 * Maps one purchased SKU to its flags. Premium sets both app and weather, full sets app,
	 * weather sets weather, and the two subscription SKUs set their pending flags. Any other SKU
	 * changes no flag.
	 */
	private void itemPurchased(IabHelper mHelper, Purchase purchase) {
		if ("com.gardaza.premium".equals(purchase.getSku())) {
			setBoolean(Prefs.APP_PURCHASED, true);
			setBoolean(Prefs.WEATHER_PURCHASED, true);
		} else if ("com.gardaza.full".equals(purchase.getSku())) {
			setBoolean(Prefs.APP_PURCHASED, true);
		} else if ("com.gardaza.weather".equals(purchase.getSku())) {
			setBoolean(Prefs.WEATHER_PURCHASED, true);
		} else if ("com.gardaza.is1_year".equals(purchase.getSku())) {
			setBoolean(Prefs.APP_PIO_1YEAR_PENDING, true);
		} else if ("com.gardaza.is1_month".equals(purchase.getSku())) {
			setBoolean(Prefs.APP_PIO_1MONTH_PENDING, true);
		}

		// Consumable purchases are consumed only after their pending flag is stored, so the flag
		// is already recorded before the purchase leaves the inventory.
		if (isConsumable(purchase.getSku())) {
			mHelper.consumeAsync(purchase, null);
		}
	}

    /**
     * Only the one-year and one-month subscription SKUs are consumable. A null or empty id returns
     * false.
     */
    public static boolean isConsumable(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        if (sku.equals("com.gardaza.is1_year") || sku.equals("com.gardaza.is1_month")) {
            return true;
        }
        return false;
    }

    /**
     * The Context is used only on the first call, which builds the instance. Later calls return
     * that instance and ignore their argument.
     */
    public static synchronized Prefs getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new Prefs(ctx);
		}
		return mSingleton;
	}

	/**
	 * Calling the constructor directly creates a separate object over the same file, outside the
	 * shared instance that getInstance keeps.
	 */
	public Prefs(Context ctx) {
		super(ctx, MAIN_PREFS_FILE);
	}

	/**
	 * Preferences that have to be loaded on first run of app
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void setDefaultsOverride() {
		setDefaultString(FULL_VERSION_PRICE, "$9.99");
		setDefaultLong(APP_FIRST_LAUNCH_TIME, 0);
		setDefaultBoolean(APP_SPECIAL_OFFER, false);
		setDefaultBoolean(APP_WIDGET, false);
        setDefaultBoolean(APP_LICENSE_VERIFIED, false);
        setDefaultBoolean(APP_LOCATION_MAP, true);
        setDefaultInt(APP_LAUNCHES_COUNT, 0);
        setDefaultLong(APP_RATE_SCHEDULED, 0);
        setDefaultBoolean(APP_PIO_1MONTH_PENDING, false);
		setDefaultBoolean(APP_PIO_1YEAR_PENDING, false);

		//Sets default colors (if they're not loaded)
		if (!ThemePrefs.hasDefaultColors(this)) {
			ThemePrefs.setDefaultColors(this);
		}
		setDefaultLong(DEFAULT_EVENT_CALENDAR, 0);
		setDefaultLong(APP_LAST_PIO_EXPIRATION, 0);
		setDefaultInt(APP_XDAY_HOUR_SCROLL, Integer.MIN_VALUE);
		setDefaultInt(APP_VIEW_MODE, Prefs.VIEW_DAY);
		setDefaultInt(APP_LAST_CALENDAR_MODE, Prefs.VIEW_DAY);
		setDefaultInt(APP_NUM_DAYS, 1);
		setDefaultInt(APP_NUM_DAYS_HOUR_MODE, 7);
		// Defaults the current day to today's Julian day, taken from the date at the time the
		// defaults run.
		setDefaultInt(APP_CURRENT_DAY, UtilsDate.getTodayJulianDay());
		setDefaultBoolean(APP_CURRENT_DATE_WAS_TODAY, true);
        setDefaultBoolean(APP_SHOW_TIMEZONE_EDIT, false);
		setDefaultBoolean(APP_SHOW_GROUP_COUNT, false);
		setDefaultInt(APP_COLOR_SELECTOR, APP_COLOR_SELECTOR_SIMPLE);
		setDefaultBoolean(APP_DARK_BG_FIX, false);
		setDefaultBoolean(APP_USE_NLP, true);
		setDefaultInt(Prefs.APP_GROUPS_DEFAULT, Prefs.GROUP_EXPANDED);

		setDefaultString(APP_TASK_CURRENT_FILTER, new ModelTask.TaskFilter(20).toString());
		setDefaultInt(APP_TASK_START_DATE, 0);
        setDefaultInt(APP_TASK_END_DATE, 0);
        setDefaultBoolean(APP_TASK_START_DATE_SHOW, true);
        setDefaultBoolean(APP_TASK_END_DATE_SHOW, true);

		setDefaultInt(APP_TASK_START_TIME, 480);
        setDefaultInt(APP_TASK_END_TIME, 1080);
        setDefaultBoolean(APP_TASK_START_TIME_SHOW, false);
        setDefaultBoolean(APP_TASK_END_TIME_SHOW, false);

		setDefaultBoolean(APP_EVENT_ALL_DAY, false);
		setDefaultInt(APP_EVENT_DURATION, 30);
		
		setDefaultBoolean(APP_MULTITASK, true);

		setDefaultString(APP_NOTE_CURRENT_FILTER, new ModelNote.NoteFilter(3).toString());

		setDefaultString(APP_CONTACT_CURRENT_FILTER, new ModelContact.ContactFilter(3).toString());

        setDefaultString(Prefs.APP_TASK_SORT_ORDER, TaskSortOrderInfo.arrayToString(TaskSortOrderInfo.getDefault()));
        setDefaultInt(Prefs.APP_TASK_CELL_MODE, TASK_CELL_MODE_TITLE_DATE_FC);
        setDefaultInt(APP_TASK_GROUP, TASK_GROUP_NONE);

        setDefaultString(Prefs.APP_NOTE_SORT_ORDER, NoteSortOrderInfo.arrayToString(NoteSortOrderInfo.getDefault()));
        setDefaultInt(Prefs.APP_NOTE_CELL_MODE, NOTE_CELL_MODE_TITLE_DATE);
        setDefaultInt(APP_NOTE_GROUP, NOTE_GROUP_NONE);

        setDefaultString(Prefs.APP_CONTACT_SORT_ORDER, ContactSortOrderInfo.arrayToString(ContactSortOrderInfo.getDefault()));
        setDefaultInt(Prefs.APP_CONTACT_CELL_MODE, CONTACT_CELL_MODE_TITLE);
        setDefaultInt(APP_CONTACT_GROUP, CONTACT_GROUP_NONE);

		setDefaultBoolean(APP_TIME_MANUAL_MODE, false);
		setDefaultBoolean(APP_ALARM_MANUAL_MODE, false);
        setDefaultBoolean(Prefs.APP_SHOW_HIDDEN_CALENDARS, false);
		setDefaultBoolean(Prefs.APP_USE_ACAL_VISIBILITY, false);

        // The explicit contains check stores an empty hidden-calendar list only when the key is
        // absent, so an existing list is never replaced.
        if (!mPrefs.contains(APP_HIDDEN_CALENDARS)) {
            setString(APP_HIDDEN_CALENDARS, "");
        }

        // Tablets show the calendar list by default, and other devices do not.
        setDefaultBoolean(CALENDAR_SHOW_CALENDAR, Utils.isTablet(mCtx));
		setDefaultBoolean(CALENDAR_SHOW_COMPLETED, false);
		setDefaultInt(CALENDAR_TASKS, CALENDAR_TASKS_DEFAULT);
        setDefaultBoolean(EDIT_ON_TAP, false);
        setDefaultBoolean(EDIT_SHOW_NOT_EMPTY_OPTIONAL, true);

		// The first x-day mode key defaults to the hour layout, and every other key defaults to
		// the list layout.
		for (int i = 0; i < XDAY_MODE_KEYS.length; i++) {
			String keyStr = XDAY_MODE_KEYS[i];

			if (keyStr.equals(XDAY_MODE_1)) {
				setDefaultInt(keyStr, XDAY_MODE_HOUR);
			} else {
				setDefaultInt(keyStr, XDAY_MODE_LIST);
			}
		}

		setDefaultInt(XDAY_WEEK_START, XDAY_WEEK_START_SELECTED);
		setDefaultBoolean(XDAY_WEEK_LARGE_FIRST, true);
		setDefaultBoolean(XDAY_SMALL_LAYOUT, true);
		setDefaultBoolean(XDAY_7_SINGLE_LINE, false);
		setDefaultBoolean(XDAY_TIME_BAR, true);
		setDefaultBoolean(XDAY_WEEK_NUMBER, true);

		setDefaultBoolean(XDAY_HOUR_MIN_HEIGHT, true);

		setDefaultBoolean(AGENDA_EMPTY_DAYS, false);
		setDefaultBoolean(AGENDA_WEEK_NUMBER, false);
		setDefaultInt(EVENT_DAY_COLOR, 0);
		setDefaultInt(EVENT_REG_COLOR, 1);
		setDefaultInt(TASK_DAY_COLOR, 1);
		setDefaultInt(TASK_REG_COLOR, 1);
		setDefaultInt(CONTACT_COLOR, 1);
		setDefaultInt(NOTE_COLOR, 1);
		setDefaultInt(OVERDUE_COLOR, 0);
		setDefaultInt(MONTH_OPEN_VIEW, MONTH_OPEN_VIEW_DAY);

		setDefaultBoolean(MONTH_GRID_SHOW_TASKS, true);
		// The default time display in the month grid also depends on the device: short on tablets,
		// none elsewhere.
		setDefaultInt(MONTH_GRID_SHOW_TIME, Utils.isTablet(mCtx) ? MONTH_GRID_SHOW_TIME_SHORT : MONTH_GRID_SHOW_TIME_NONE);
		setDefaultBoolean(MONTH_GRID_SHOW_WEEK_NUMBER, true);

		setDefaultInt(XDAY_DIRECTION, XDAY_DIRECTION_TB);
		setDefaultInt(MONTH_GRID_SCROLL_MODE, MONTH_GRID_SCROLL_MODE_CONTINUOUS);
		setDefaultInt(MONTH_PREVIEW_MODE, MONTH_PREVIEW_MODE_MINITEXT);

		setDefaultBoolean(CONFIRM_DELETE, true);
		setDefaultBoolean(CONFIRM_DELETE_BACKUP, true);
		setDefaultBoolean(CONFIRM_DELETE_MULTI, true);
		setDefaultBoolean(LOG_ENABLE, false);

		setDefaultInt(CONTACT_DISPLAY_ORDER, CONTACT_DISPLAY_ORDER_FIRST_LAST);
		setDefaultBoolean(CONTACT_GROUP_FILTER, true);

		setDefaultBoolean(CONTACT_COMPANY_FILTER, false);

		setDefaultBoolean(BACKUP_AUTO_ENABLED, true);
        setDefaultBoolean(BACKUP_ON_TOOLBAR, false);
		// The backup path default is only considered when the key is absent. If
		// Backup.getBackupFolderDefaultOld2 returns a folder, that folder is created when it is
		// missing and then stored. If it returns null, no default path is stored.
		if (!mPrefs.contains(BACKUP_AUTO_PATH)) {
			String oldBackupDefaultFolder2 = Backup.getBackupFolderDefaultOld2(mCtx);

			if (oldBackupDefaultFolder2 != null) {
				File folder = new File(oldBackupDefaultFolder2);
				if (!folder.exists()) {
					// mkdir creates only the last level of the path, and its boolean result is not
					// checked here.
					folder.mkdir();
				}

				setDefaultString(BACKUP_AUTO_PATH, oldBackupDefaultFolder2);
			}

		}
		setDefaultInt(BACKUP_AUTO_EVERY_DAYS, 1);
		setDefaultInt(BACKUP_AUTO_KEEP_BACKUPS, 10);
		setDefaultInt(BACKUP_AUTO_LAST_JD, 0);
		setDefaultInt(BACKUP_MINUTES, 0);

		// A value of 100 means 100 percent, so applySize returns the base size until the user
		// changes a font scale.
		setDefaultInt(FONT_AGENDA, 100);
		setDefaultInt(FONT_MONTH, 100);
		setDefaultInt(FONT_MONTH_GRID, 100);
		setDefaultInt(FONT_DAY_LIST, 100);
		setDefaultInt(FONT_DAY_HOUR, 100);
		setDefaultInt(FONT_TASK, 100);
		setDefaultInt(FONT_CONTACT, 100);
		setDefaultInt(FONT_NOTE, 100);
		setDefaultInt(FONT_PREVIEW, 100);
		setDefaultInt(FONT_CALENDAR, 100);
		setDefaultInt(FONT_SEARCH, 100);

		setDefaultBoolean(SYNC_AUTO_ENABLED, true);
		setDefaultBoolean(SYNC_IMMEDIATELY, true);
		setDefaultInt(SYNC_FULL_EVERY_MINUTES, 60);

		setDefaultBoolean(TASK_OVERDUE_TODAY, false);
		setDefaultBoolean(TASK_OVERDUE_1DAY_EVERYDAY, false);
		setDefaultBoolean(TASK_UNDATED_TODAY, false);
		setDefaultBoolean(TASK_UNDATED_1DAY_EVERYDAY, false);
		setDefaultBoolean(TASK_STARRED_TODAY, false);
		setDefaultBoolean(TASK_STARRED_1DAY_EVERYDAY, false);

		setDefaultInt(TASK_HIDE_FUTURE, TASK_HIDE_FUTURE_NONE);

		setDefaultInt(TASK_IMPORTANCE, TASK_IMPORTANCE_SIMPLE);
		setDefaultBoolean(TASK_EXPANDABLE_PARENTS, true);
        setDefaultBoolean(TASK_SHIFT_DUE_DATE, true);

		setDefaultBoolean(TASK_MONTH, true);
		setDefaultBoolean(TASK_1_DAY, true);
		setDefaultBoolean(TASK_MULTIDAY, true);
		setDefaultBoolean(TASK_AGENDA, true);

		setDefaultBoolean(NOTE_MONTH, true);
		setDefaultBoolean(NOTE_MONTH_GRID, true);
		setDefaultBoolean(NOTE_1_DAY, true);
		setDefaultBoolean(NOTE_MULTIDAY, true);
		setDefaultBoolean(NOTE_AGENDA, true);

		setDefaultInt(TASK_LOGIC_MONTH, TASK_LOGIC_IN_PROGRESS);
		setDefaultInt(TASK_LOGIC_1_DAY, TASK_LOGIC_IN_PROGRESS);
		setDefaultInt(TASK_LOGIC_MULTIDAY, TASK_LOGIC_IN_PROGRESS);
		setDefaultInt(TASK_LOGIC_AGENDA, TASK_LOGIC_IN_PROGRESS);

        setDefaultBoolean(TASK_SHOW_FC_PRIORITY, false);

		setDefaultInt(TASK_LINES, TASK_LINES_UNLIMITED);
		setDefaultBoolean(TASK_SHOW_CHECK, true);
		setDefaultBoolean(TASK_SHOW_DATE, true);
		setDefaultBoolean(TASK_SHOW_TAG, true);
		setDefaultBoolean(TASK_SHOW_FOLDER, true);
		setDefaultBoolean(TASK_SHOW_CONTEXT, true);

		setDefaultInt(ALARM_VIBRATE_HOW, ALARM_VIBRATE_ONCE);
		// The alarm sound and the weather location defaults are null.
		setDefaultString(ALARM_SOUND, null);
		setDefaultInt(ALARM_DEFAULT_SNOOZE, 15);

		setDefaultBoolean(ALARM_SILENT, false);
		setDefaultBoolean(ALARM_GOOGLE_CALENDAR, true);

		setDefaultInt(ALARM_LED, ALARM_LED_DEFAULT);

		setDefaultBoolean(ALARM_DEFAULT_EVENT, true);
		setDefaultInt(ALARM_DEFAULT_EVENT_VALUE, 15);

		setDefaultInt(AB_ACTION_BAR_POS, AB_POS_TOP);
		setDefaultInt(AB_VIEW_SELECTOR_POS, AB_POS_BOTTOM);
		setDefaultInt(AB_MENU_POS, AB_POS_BOTTOM);
		setDefaultBoolean(AB_SHOW_VIEW_NAME, true);
		setDefaultBoolean(AB_VIEW_TODAY, true);
		setDefaultBoolean(AB_VIEW_CALENDAR, true);
		setDefaultBoolean(AB_VIEW_TASKS, true);
		setDefaultBoolean(AB_VIEW_CONTACTS, true);
		setDefaultBoolean(AB_VIEW_NOTES, true);

		setDefaultBoolean(HELP_SORT_CONTROLS, true);
		setDefaultBoolean(HELP_DEFAULT_TASK_TIME, true);
		setDefaultBoolean(HELP_DEFAULT_EVENT_DURATION, true);
		setDefaultBoolean(HELP_MONTH_SWIPE, true);
        setDefaultBoolean(HELP_MONTH_ZOOM, true);
        setDefaultBoolean(HELP_MULTI_TASK, true);

		setDefaultInt(CALENDAR_WEEK_START, CALENDAR_WEEK_START_SUNDAY);
		setDefaultBoolean(CALENDAR_LOCAL_TIMEZONE, true);

		setDefaultInt(APP_DEFAULT_VIEW, VIEW_NONE);
		setDefaultBoolean(APP_SWITCH_TO_TODAY, true);

		setDefaultBoolean(WORK_SUNDAY, false);
		setDefaultBoolean(WORK_MONDAY, true);
		setDefaultBoolean(WORK_TUESDAY, true);
		setDefaultBoolean(WORK_WEDNESDAY, true);
		setDefaultBoolean(WORK_THURSDAY, true);
		setDefaultBoolean(WORK_FRIDAY, true);
		setDefaultBoolean(WORK_SATURDAY, false);

		setDefaultBoolean(EVENT_YEARS, true);
		setDefaultBoolean(MONTH_SHADING, true);
		setDefaultBoolean(ICON_ALARM, true);
		setDefaultBoolean(ICON_RECUR, false);

		setDefaultBoolean(ICON_NOTE, false);

		setDefaultInt(STYLE_EVENT_PAST, STYLE_NONE);
		setDefaultInt(STYLE_TASK_COMP, STYLE_TRANS);

		setDefaultBoolean(WEATHER_PURCHASED, false);
		// The country comes from the default locale when the defaults run. US, LR and MM get
		// Fahrenheit, and every other country, including an empty code, gets Celsius.
		String countryCode = Locale.getDefault().getCountry();
		if ("US".equals(countryCode) || //USA
		        "LR".equals(countryCode) || //Liberia
		        "MM".equals(countryCode) //Myanmar (Burma)
		) {
			setDefaultInt(WEATHER_UNIT, FAHRENHEIT);
		} else {
			setDefaultInt(WEATHER_UNIT, CELSIUS);
		}
		setDefaultBoolean(WEATHER_SHOW_DAY, false);
		setDefaultBoolean(WEATHER_SHOW_WEEK, false);
		setDefaultBoolean(WEATHER_SHOW_MONTH, false);
		setDefaultBoolean(WEATHER_SHOW_AGENDA, false);
		setDefaultString(WEATHER_LOCATION_NAME, null);
		setDefaultString(WEATHER_LOCATION_QUERY, null);
		// The two weather service base addresses are stored as preferences, so code that reads
		// them gets whatever value is stored.
		setDefaultString(WEATHER_SERVER_URL, "https://api.darksky.net");
		setDefaultString(WEATHER_LOCATION_URL, "http://autocomplete.wunderground.com/aq");

		setDefaultBoolean(TRIP_SHADE_CALENDAR, false);
	}

    /**
     * Builds a two-part description of the event defaults from resource labels. For example, with
     * all-day off and a duration of 30, it writes the off label, then formats 30 * 60000 = 1800000
     * milliseconds as the duration. With all-day on, the same 30 is formatted as a count of days.
     */
    public String getEventDefaultDateDesc() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(mCtx.getString(R.string.label_all_day)).append(": ");
        boolean allDay = getBoolean(Prefs.APP_EVENT_ALL_DAY);
        ssb.append(mCtx.getString(allDay ? R.string.label_on : R.string.label_off)).append("\n\n");

        ssb.append(mCtx.getString(R.string.label_duration)).append(": ");
        int duration = getInt(Prefs.APP_EVENT_DURATION);
        if (allDay) {
            ssb.append(UtilsDate.formatInterval(mCtx, duration, R.string.label_day, R.string.label_days));
        } else {
            ssb.append(UtilsDate.formatInterval(mCtx, duration * 60000L, false));
        }

        return ssb.toString();
    }

    /**
     * Joins the start and due descriptions with a blank line between them. Both come from
     * appendTaskDefailtDateDesc with their own key sets.
     */
    public String getTaskDefaultDateDesc() {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        appendTaskDefailtDateDesc(ss, R.string.label_start, Prefs.APP_TASK_START_DATE, Prefs.APP_TASK_START_DATE_SHOW,
                Prefs.APP_TASK_START_TIME, Prefs.APP_TASK_START_TIME_SHOW);
        ss.append("\n\n");
        appendTaskDefailtDateDesc(ss, R.string.label_due, Prefs.APP_TASK_END_DATE, Prefs.APP_TASK_END_DATE_SHOW,
                Prefs.APP_TASK_END_TIME, Prefs.APP_TASK_END_TIME_SHOW);
        return ss.toString();
    }

    /**
     * Appends "label: " and then either the not-set label or lowercase "today" with an optional
     * day offset and time, ending with a period. For example, start days 2 with time shown and 480
     * minutes gives "today + " plus the formatted 2 days, then 8:00 in the system's 12- or 24-hour
     * form.
     */
    private void appendTaskDefailtDateDesc(SpannableStringBuilder ss, int labelResId, String keyDate, String keyDateShow,
                                       String keyTime, String keyTimeShow) {
        ss.append(mCtx.getString(labelResId)).append(": ");
        if (getBoolean(keyDateShow)) {
            ss.append(mCtx.getString(R.string.label_today).toLowerCase());
            int days = getInt(keyDate);
            // The sign is written as text, and formatInterval then receives the day value exactly
            // as it is stored. An offset of 0 adds nothing after "today".
            if (days > 0) {
                ss.append(" + ");
            }
            if (days < 0) {
                ss.append(" - ");
            }
            if (days != 0) {
                ss.append(UtilsDate.formatInterval(mCtx, days, R.string.label_day, R.string.label_days));
            }
            // The time part is only reached when the date is shown, so a time flag without a date
            // flag has no effect here.
            if (getBoolean(keyTimeShow)) {
                ss.append(" ");
                UtilsDate.minutesToLongTimeString(DateFormat.is24HourFormat(mCtx), ss, getInt(keyTime));
            }
        } else {
            ss.append(mCtx.getString(R.string.label_not_set));
        }
        ss.append(".");
    }

    /**
     * Two sources decide visibility. With APP_USE_ACAL_VISIBILITY on, it reads the calendar
     * provider row, where a missing calendar counts as hidden and only a visible value of 1 counts
     * as shown. Otherwise it checks the stored id list: for example, "3,7" hides calId 7 but not
     * 37, because whole entries are compared.
     */
    public static boolean isCalendarVisible(Context context, long calId) {
        Prefs prefs = getInstance(context);
        if (prefs.getBoolean(Prefs.APP_USE_ACAL_VISIBILITY)) {
            ParcelableEntity calEntity = PICalendarContractUtils.getCalendar(context, calId);
            if (calEntity == null) {
                return false;
            }
            Integer val = calEntity.getEntityValues().getAsInteger("visible");
            return val == 1;
        } else {
            // An empty or absent list means every calendar is visible.
            String hideCalIds = prefs.getString(Prefs.APP_HIDDEN_CALENDARS);
            if (TextUtils.isEmpty(hideCalIds)) {
                return true;
            }
            String[] splitted = hideCalIds.split(",");
            return !Utils.arrayContains(splitted, calId + "");
        }
    }

    /**
     * Rebuilds the hidden-id list and writes it back joined with commas. Hiding adds the id only
     * when it is not yet present, so entries are never duplicated. For example, hiding 5 turns
     * "3,7" into "3,7,5", and showing 3 then gives "7,5". This method touches only the stored
     * list, so it has no effect while provider visibility is in use.
     */
    public void setCalendarVisibility(long calId, boolean visible) {
        String hideCalIds = getString(Prefs.APP_HIDDEN_CALENDARS);
        ArrayList<String> hideCalIdsL = new ArrayList<String>();
        if (!TextUtils.isEmpty(hideCalIds)) {
            String[] splitted = hideCalIds.split(",");
            for (int i = 0; i < splitted.length; i++) {
                hideCalIdsL.add(splitted[i]);
            }
        }
        String calIdStr = calId + "";
        if (visible) {
            if (hideCalIdsL.contains(calIdStr)) {
                hideCalIdsL.remove(calIdStr);
            }
        } else if (!hideCalIdsL.contains(calIdStr)) {
            hideCalIdsL.add(calIdStr);
        }
        setString(Prefs.APP_HIDDEN_CALENDARS, TextUtils.join(",", hideCalIdsL));
    }

    /**
     * Stores the session's user name and password under the private keys that getSessionUser
     * reads.
     */
    public void saveUserSession(SessionUser aUser) {
        String userName = aUser.getUserName();
        String password = aUser.getPassword();
        setString(USER_EMAIL, userName);
        setString(USER_PASS, password);
    }

    /**
     * Returns a user only when both stored values are non-empty. Otherwise it returns null, and
     * callers treat that as no saved session.
     */
    public SessionUser getSessionUser() {
        String userName = getString(USER_EMAIL);
        String password = getString(USER_PASS);
        if (!userName.isEmpty() && !password.isEmpty()) {
            return new SessionUser(userName, password);
        }
        return null;
    }

    /**
     * Writing 0 makes both isSubscriptionValid variants return false until a new expiry is stored.
     */
    public void resetExpireDate() {
        setLong(APP_LAST_PIO_EXPIRATION, 0);
    }

    /**
     * Valid only when the stored expiry is positive and still in the future. For example, an
     * expiry one hour ahead returns true, while 0 or any past time returns false.
     */
    public static boolean isSubscriptionValid(final Context ctx) {
        Prefs prefs = Prefs.getInstance(ctx);
        long time = prefs.getLong(Prefs.APP_LAST_PIO_EXPIRATION);
        boolean isExpireDateExist = (time > 0);
        if (isExpireDateExist && time > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the static variant. It reads through the shared instance obtained with mCtx,
     * not necessarily through this object.
     */
    public boolean isSubscriptionValid() {
        Prefs prefs = Prefs.getInstance(mCtx);
        long time = prefs.getLong(Prefs.APP_LAST_PIO_EXPIRATION);
        boolean isExpireDateExist = (time > 0);
        if (isExpireDateExist && time > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * A plain holder for the credentials that saveUserSession and getSessionUser pass around. The
     * no-argument constructor leaves both fields null until the setters run.
     */
    public static class SessionUser {
        private String userName;
        private String password;

        public SessionUser(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        public SessionUser() {
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
