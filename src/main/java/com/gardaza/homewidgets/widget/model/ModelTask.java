/*
 * Holds one task row from the task content provider as a widget model, and builds ModelTask
 * instances from cursor rows, ContentValues or parcels. tasksQuery builds the provider URI, with
 * or without a day range, and always adds visible=1. buildTasksFromCursor maps rows through
 * generateTaskFromCursor; for ranged queries it keeps rows outside the range only when per-widget
 * preferences for starred, undated or overdue tasks allow it. The static mNoTitleString and
 * mNoColorColor are filled by the first cursor build and serve as fallbacks for both generators,
 * so generateTaskFromCV gets real defaults only after such a build has run. loadParentTasks
 * fetches parents missing from a list, sortTasksChildParentRelation moves each child behind its
 * parent, and the nested TaskFilter turns a stored "type:details:extras" string into SQL
 * selections, labels, icons and preset values.
 */
package com.gardaza.homewidgets.widget.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.google.android.vending.licensing.util.Base64;
import com.gardaza.homewidgets.widget.shared.UtilsDate;
import com.gardaza.shared.GardaZaLog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fields are public and filled directly by the static generators, the parcel constructor and
 * clone; mId comes from BaseTimedModel and is set by each of them.
 */
public class ModelTask extends BaseTimedModel implements Cloneable, Parcelable
{
   /**
    * Codes stored in the action column; 0 to 10 index LABELS_ACTION, and _ACTION_COUNT equals that
    * array's length of 11.
    */
   public final static int ACTION_NONE         = 0;
   public final static int ACTION_NEXT_ACTION  = 1;
   public final static int ACTION_ACTIVE       = 2;
   public final static int ACTION_PLANNING     = 3;
   public final static int ACTION_DELEGATED    = 4;
   public final static int ACTION_WAITING      = 5;
   public final static int ACTION_HOLD         = 6;
   public final static int ACTION_POSTPONED    = 7;
   public final static int ACTION_SOMEDAY      = 8;
   public final static int ACTION_CANCELED     = 9;
   public final static int ACTION_REFERENCE    = 10;
   public final static int _ACTION_COUNT       = 11;

   /**
    * Importance levels; 0 to 4 index LABELS_IMPORTANCE and choose the theme color in
    * getImportanceColor.
    */
   public final static int IMPORTANCE_UI_NONE   = 0;
   public final static int IMPORTANCE_UI_LOW    = 1;
   public final static int IMPORTANCE_UI_NORMAL = 2;
   public final static int IMPORTANCE_UI_HIGH   = 3;
   public final static int IMPORTANCE_UI_TOP    = 4;
   public final static int _IMPORTANCE_COUNT    = 5;

   /**
    * Earliest start first, then the latest end among equal starts, then title ignoring case; used
    * by loadTask and loadTasks.
    */
   private final static String SORT_TASKS_BY = "startDate ASC, endDate DESC, title COLLATE NOCASE ASC";

   /**
    * Column positions in TASK_PROJECTION, read by index in generateTaskFromCursor, so each must
    * equal its column's place in that array; a new column must be appended to both in the same
    * order.
    */
   private final static int PRJ_ID                      = 0;
   private final static int PRJ_TITLE                   = 1;
   private final static int PRJ_START_DATE              = 2;
   private final static int PRJ_START_DAY               = 3;
   private final static int PRJ_START_DATE_WITH_TIME    = 4;
   private final static int PRJ_END_DATE                = 5;
   private final static int PRJ_END_DAY                 = 6;
   private final static int PRJ_END_DATE_WITH_TIME      = 7;
   private final static int PRJ_CALENDAR_COLOR          = 8;
   private final static int PRJ_COMPLETED               = 9;
   private final static int PRJ_TAG_COLOR               = 10;
   private final static int PRJ_CONTEXT_TITLE           = 11;
   private final static int PRJ_FOLDER_TITLE            = 12;
   private final static int PRJ_STARRED                 = 13;
   private final static int PRJ_IMPORTANCE              = 14;
   private final static int PRJ_ACTION                  = 15;
   private final static int PRJ_FOLDER_ID               = 16;
   private final static int PRJ_CONTEXT_ID              = 17;
   private final static int PRJ_PARENT_ID               = 18;
   private final static int PRJ_RRULE                   = 19;
   private final static int PRJ_ICON                    = 20;
   private final static int PRJ_TAG_ICON                = 21;
   private final static int PRJ_CONTEXT_ICON            = 22;
   private final static int PRJ_HAS_ALARM               = 23;
   private final static int PRJ_CALENDAR_ID             = 24;
   private final static int PRJ_COMPLETED_DAY           = 25;
   private final static int PRJ_COLOR                   = 26;
   private final static int PRJ_NOTE                    = 27;
   private final static int PRJ_FC_PRIORITY             = 28;
   private final static int PRJ_TYPE                    = 29;

   /**
    * Columns read by generateTaskFromCursor; the note is fetched only as a short prefix, which is
    * enough for the has-note test without loading the whole text.
    */
   public final static String[] TASK_PROJECTION = new String[] {
         "_id",
         "title",
         "startDate",
         "startDay",
         "startDateWithTime",
         "endDate",
         "endDay",
         "endDateWithTime",
         "calendar_color",
         "completed",
         "tag_color",
         "context_title",
         "folder_title",
         "starred",
         "importance",
         "action",
         "folderId",
         "contextId",
         "parentId",
         "rrule",
         "task_icon",
         "tag_icon",
         "context_icon",
         "has_alarm",
         "calendar_id",
         "completedDay",
         "task_color",
         "substr(note, 0, 10)",
         "fc_priority",
         "task_type"
   };

   public final static String[] TASK_PROJECTION_PI2 = new String[] {
         "task_id",
         "calendar_id"
   };

   /**
    * Indexed by action code, so the order must stay ACTION_NONE through ACTION_REFERENCE.
    */
   public final static int[] LABELS_ACTION = new int[] {
         R.string.label_task_action_none,
         R.string.label_task_action_next_action,
         R.string.label_task_action_active,
         R.string.label_task_action_planning,
         R.string.label_task_action_delegated,
         R.string.label_task_action_waiting,
         R.string.label_task_action_hold,
         R.string.label_task_action_postponed,
         R.string.label_task_action_someday,
         R.string.label_task_action_cancelled,
         R.string.label_task_action_reference
      };

   /**
    * Indexed by importance level, IMPORTANCE_UI_NONE through IMPORTANCE_UI_TOP.
    */
   public final static int[] LABELS_IMPORTANCE = new int[] {
         R.string.label_task_importance_none,
         R.string.label_task_importance_low,
         R.string.label_task_importance_normal,
         R.string.label_task_importance_high,
         R.string.label_task_importance_top
      };

   public String mTitle;
   /**
    * Timestamps in milliseconds; 0 means the date is unset, which isUndated, getDate, getMillis
    * and drawAsAllDay rely on.
    */
   public long mStartDate;
   /**
    * Julian day numbers compared with UtilsDate.getTodayJulianDay() and the query's day window;
    * mEndDay 0 means there is no end day.
    */
   public int mStartDay;
   public long mEndDate;
   public int mEndDay;
   /**
    * Calendar color or mNoColorColor; mTagColor is the tag color or 0. Both are stored with full
    * alpha forced on.
    */
   public int mColor;
   public int mTagColor;
   /**
    * Minutes of day for start and end, -1 until computeMinutes fills them on first use.
    */
   public int mStartMinutes, mEndMinutes;
   public boolean mHasAlarm;
   public boolean mHasNote;
   public int mAction;
   public long mParentId;
   public long mFolderId, mContextId;
   public String mFolderTitle, mContextTitle;
   public boolean mStarred;
   /**
    * True when the matching timestamp carries a time of day; when false only its day counts, as in
    * isOverdue and drawAsAllDay.
    */
   public boolean mStartDateWithTime, mEndDateWithTime;
   /**
    * Non-zero once completed; isCompleted tests only for non-zero, and FILTER_COMPLETED_TODAY
    * compares the column with UtilsDate.getToday().
    */
   public long mCompleted;
   public String mRRule;
   /**
    * Set to 0 by the constructor and neither parcelled nor cloned, so every copy starts at 0.
    */
   public int mIndentLevel;
   public String mIcon, mTagIcon, mContextIcon;
   /**
    * Task's own color; when non-zero it beats the tag and calendar colors in getColor.
    */
   public int mTaskColor;
   public long mCalendarId;
   public int mCompletedDay;
   public int mImportance;
   public String mFCPriority;
   public int mType;

   public String getIcon() { return mIcon; }
   /**
    * Returns the color for the event.
    *
    * @return the color to use to display the event
    */
   @Override
   public int getColor() { return (mTaskColor!=0? mTaskColor : (mTagColor!=0? mTagColor : mColor)); }

   /**
    * Returns the title for the event.
    *
    * @return the title to display
    */
   @Override
   public String getCompareTitle() { return (TextUtils.isEmpty(mTitle)? "" : mTitle); }

   /**
    * Returns the title for the event.
    *
    * @return the title to display
    */
   @Override
   public CharSequence getTitle() { return mTitle; }

   /**
    * Any non-null rule counts, even an empty string.
    */
   @Override
   public boolean isRepeating() { return (mRRule!=null); }

   public boolean hasAlarm() { return mHasAlarm; }

   public boolean hasNote() { return mHasNote; }

   public boolean isCompleted() { return (mCompleted!=0); }

   public boolean isStarred() { return mStarred; }

   public int getImportance() { return mImportance; }

   public int getStartDay() { return mStartDay; }

   public int getEndDay() { return mEndDay; }

   public boolean getStartDateWithTime() { return mStartDateWithTime; }

   public boolean getEndDateWithTime() { return mEndDateWithTime; }

   public long getStartMillis() { return mStartDate; }

   public long getEndMillis() { return mEndDate; }

   /**
    * Prefers the end day and falls back to the start day when there is no end day.
    */
   public int getDay() { return (mEndDay==0? mStartDay : mEndDay); }

   public long getDate() { return (mEndDate==0? mStartDate : mEndDate); }

   /**
    * Picks the time flag of the same date getDate returns: the end flag when an end date exists,
    * otherwise the start flag.
    */
   public boolean getDateWithTime() { return (mEndDate!=0? mEndDateWithTime : mStartDateWithTime); }

   public long getFolderId() { return mFolderId; }

   public long getContextId() { return mContextId; }

   public String getFolderTitle() { return mFolderTitle; }

   public String getContextTitle() { return mContextTitle; }

   public int getAction() { return mAction; }

   @Override
   public CharSequence getSubTitle() { return ""; }

   /**
    * Reverse preference to getDate: start first, end only when there is no start; start 0 with end
    * 5000 gives 5000.
    */
   @Override
   public long getMillis() { return (mStartDate==0? mEndDate : mStartDate); }

   public long getDateCompleted()
   {
      return 0;
   }

   public String getUniqueId() { return String.valueOf(mId); }

   /**
    * Completed tasks and tasks with no end date are never overdue. A timed end is compared with
    * the current clock and an untimed end by day: with todayDay 2460000, mEndDay 2459999 is
    * overdue and 2460000 is not.
    */
   public boolean isOverdue(int todayDay)
   {
      if (isCompleted() || mEndDate==0)
         return false;
      else if (mEndDateWithTime)
         return (mEndDate<System.currentTimeMillis());
      else
         return mEndDay<todayDay;
   }

   public boolean isUndated()
   {
      return (mStartDate==0 && mEndDate==0);
   }

   public boolean isNextAction()
   {
      return (mAction==ACTION_NEXT_ACTION);
   }

   /**
    * True when neither date has a time, when either date is missing, or when the task spans more
    * than a day: longer than 86,400,000 ms if both ends are timed, otherwise on different start
    * and end days. A timed 09:00 to 17:00 task on one day gives false.
    */
   @Override
   public boolean drawAsAllDay()
   {
      return !(mStartDateWithTime || mEndDateWithTime) ||
             (mStartDate==0 || mEndDate==0) ||
             (mStartDateWithTime && mEndDateWithTime? mEndDate-mStartDate>86400000 : mEndDay!=mStartDay);
   }

   /**
    * Differs from drawAsAllDay only when a date is missing. Without a start date it sorts as
    * all-day exactly when the end has no time; with a start but no end it is always all-day.
    */
   @Override
   public boolean sortAsAllDay()
   {
      return !(mStartDateWithTime || mEndDateWithTime) ||
           (mStartDate==0? !mEndDateWithTime : (mEndDate==0? true : (mStartDateWithTime && mEndDateWithTime? mEndDate-mStartDate>86400000 : mEndDay!=mStartDay)));
   }

   /**
    * Both minute values are computed together on first access.
    */
   @Override
   public int getStartTime()
   {
      computeMinutes();
      return mStartMinutes;
   }

   @Override
   public int getEndTime()
   {
      computeMinutes();
      return mEndMinutes;
   }

   /**
    * Both values are recomputed if either is still -1, so a parcelled or cloned task keeps minutes
    * already worked out. A missing date passes 0 to UtilsDate.computeMinutes.
    */
   public void computeMinutes()
   {
      if (mStartMinutes==-1 || mEndMinutes==-1)
      {
         mStartMinutes = UtilsDate.computeMinutes(mStartDate);
         mEndMinutes = UtilsDate.computeMinutes(mEndDate);
      }
   }

   /**
    * -1 marks the minutes as not computed yet; instances come only from the static generators, the
    * parcel constructor and clone.
    */
   private ModelTask()
   {
      mStartMinutes = mEndMinutes = -1;
      mIndentLevel = 0;
   }

   /**
    * demoMode 1 selects the demo URIs. Days of 0 make buildTasksFromCursor keep every row, so its
    * source argument (here demoMode) is never used for preferences. Returns null when no row
    * matches or the query throws.
    */
   public static BaseModel loadTask(Context context, long id, int demoMode)
   {
      ArrayList<BaseModel> models = new ArrayList<BaseModel>();
      Cursor cursor = null;
      try
      {
         ContentResolver contentResolver = context.getContentResolver();
         // Days of 0 select the plain, unranged URI; the _id selection limits rows to that id, and
         // tasksQuery adds visible=1.
         cursor = tasksQuery(contentResolver, TASK_PROJECTION, 0, 0, "_id=" + id, null, SORT_TASKS_BY, demoMode==1);
         buildTasksFromCursor(models, demoMode, cursor, context, 0, 0);
      }
      catch (Exception e)
      {
         GardaZaLog.logError("PIA3", "ModelTask.loadTask()", e);
      }
      finally
      {
         // Runs on every path, including when the query or the build throws.
         if (cursor!=null) cursor.close();
      }
      return (models.size()>0? models.get(0) : null);
   }


   /**
    * Picks one of four base URIs: the by-day one only when both days are non-zero, and demo or
    * live by isDemoMode. The by-day URI gets startDay, then endDay, appended as two trailing id
    * segments.
    */
   private final static Cursor tasksQuery(ContentResolver contentResolver, String[] projection, int startDay, int endDay, String selection, String[] selectionArgs, String sortOrder, boolean isDemoMode)
   {
      Uri.Builder builder = (startDay!=0 && endDay!=0?
            (isDemoMode? PIContract.PITasks.CONTENT_BY_DAY_URI_DEMO : PIContract.PITasks.CONTENT_BY_DAY_URI) :
            (isDemoMode? PIContract.PITasks.CONTENT_URI_DEMO : PIContract.PITasks.CONTENT_URI)).buildUpon();
      if (startDay!=0 && endDay!=0)
      {
         ContentUris.appendId(builder, startDay);
         ContentUris.appendId(builder, endDay);
      }

      // The caller's selection is wrapped in parentheses before visible=1 is added, so an OR
      // inside it cannot bypass the visibility test: "_id=5" becomes "(_id=5) AND visible=1", and
      // an empty selection becomes just "visible=1".
      selection = (TextUtils.isEmpty(selection)? "" : "("+selection+") AND ")+"visible=1";

      // A null sort order falls back to startDate ASC.
      return contentResolver.query(builder.build(), projection, selection, selectionArgs, (sortOrder==null? "startDate ASC" : sortOrder));
   }

   /**
    * Appends the tasks whose _id appears in folderIds; loadParentTasks passes parent task ids
    * here. It queries the live URI directly, so neither demo data nor the visible=1 clause of
    * tasksQuery applies.
    */
   public static void loadTasks(Context context, ArrayList<BaseModel> models, ArrayList<String> folderIds)
   {
      Cursor cursor = null;
      try
      {
         // Ids are joined with commas into an IN list, so ["3","7"] gives _id IN (3,7); an empty
         // list gives _id IN (), which SQLite accepts and which matches no row.
         cursor = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, "_id IN ("+TextUtils.join(",", folderIds)+")", null, SORT_TASKS_BY);
         buildTasksFromCursor(models, cursor, context);
      }
      catch (Exception e)
      {
         GardaZaLog.logError("PIA3", "ModelTask.loadTasks()", e);
      }
      finally
      {
         if (cursor!=null) cursor.close();
      }
   }


   /**
    * Maps every row to a ModelTask and appends those that belong in the startDay..endDay window. A
    * task is kept if either bound is 0, if it was completed inside the window, or if its own span
    * overlaps the window. One lying wholly outside is kept only when it is starred, undated or
    * overdue and the matching preference allows it: the "Today" preferences when today falls
    * inside the window, the "1DayEveryday" ones when the window is a single day. source is passed
    * to getBooleanPref to choose the preference set.
    */
   public static void buildTasksFromCursor(ArrayList<BaseModel> models, int source, Cursor cursor, Context context, int startDay, int endDay)
   {
      // Logs and returns without touching models when either argument is null.
      if (cursor==null || models==null)
      {
         Log.e("InformantWidget", "buildTasksFromCursor: null cursor or null mModels list!");
         return;
      }
      final int cursorCount = cursor.getCount();
      // An empty cursor returns before the fallback title is loaded.
      if (cursorCount==0) return;

      // The fallback title and opaque black (0xff000000) are cached in static fields on first use
      // and shared with both generators.
      if (mNoTitleString==null)
      {
         mNoTitleString = context.getResources().getString(R.string.label_no_title);
         mNoColorColor = 0xff000000;
      }

      // The preference flags stay false and todayJd -1 until the first row that needs range
      // filtering.
      boolean undatedToday = false;
      boolean overdueToday = false;
      boolean starredToday = false;
      boolean undated1DayEveryday = false;
      boolean overdue1DayEveryday = false;
      boolean starred1DayEveryday = false;
      int todayJd = -1;

      // Preferences and today's Julian day are read at most once per call, and only if some row
      // fails the first test.
      boolean loadedPrefs = false;
      while (cursor.moveToNext())
      {
         ModelTask task = generateTaskFromCursor(cursor);
         // Without a day range, or when completed inside it, the task is always shown
         if (endDay==0 || startDay==0 || (task.mCompletedDay!=0 && task.mCompletedDay>=startDay && task.mCompletedDay<=endDay))
         {
            models.add(task);
            continue;
         }
         if (!loadedPrefs)
         {
            loadedPrefs = true;
            undatedToday = InformantWidgetProvider.getBooleanPref(context, source, "taskUndatedToday");
            overdueToday = InformantWidgetProvider.getBooleanPref(context, source, "taskOverdueToday");
            undated1DayEveryday = InformantWidgetProvider.getBooleanPref(context, source, "taskUndated1DayEveryday");
            overdue1DayEveryday = InformantWidgetProvider.getBooleanPref(context, source, "taskOverdue1DayEveryday");
            starredToday = InformantWidgetProvider.getBooleanPref(context, source, "taskStarredToday");
            starred1DayEveryday = InformantWidgetProvider.getBooleanPref(context, source, "taskStarred1DayEveryday");

            todayJd = UtilsDate.getTodayJulianDay();
         }
         // No overlap: the task starts after the window or ends before it. With mEndDay 0 only the
         // start is tested, so for window 100..106 a task starting on day 90 with no end day still
         // overlaps and is kept below.
         if (task.mStartDay>endDay || (task.mEndDay!=0 && task.mEndDay<startDay))
         {
            // Starred is tried first, then undated, then overdue; the first match keeps the task
            // and a task matching none is dropped.
            if (task.isStarred() && ((starredToday && todayJd>=startDay && todayJd<=endDay) ||
                                     (starred1DayEveryday && startDay==endDay)))
            {
               models.add(task);
               continue;
            }
            if (task.isUndated() && ((undatedToday && todayJd>=startDay && todayJd<=endDay) ||
                                     (undated1DayEveryday && startDay==endDay)))
            {
               models.add(task);
               continue;
            }
            // todayJd is already set here, because the preferences and today's day load before any
            // range test.
            if (task.isOverdue(todayJd) && ((overdueToday && todayJd>=startDay && todayJd<=endDay) ||
                                             (overdue1DayEveryday && startDay==endDay)))
            {
               models.add(task);
               continue;
            }
            continue;
         }
         // Tasks overlapping the window are always kept.
         models.add(task);
      }
   }


   /**
    * Unfiltered variant: every row is appended in cursor order, with the same null checks and
    * fallback caching as the ranged version.
    */
   public static void buildTasksFromCursor(ArrayList<BaseModel> models, Cursor cursor, Context context)
   {
      if (cursor==null || models==null)
      {
         Log.e("InformantWidget", "buildTasksFromCursor: null cursor or null mModels list!");
         return;
      }
      final int cursorCount = cursor.getCount();
      if (cursorCount==0) return;

      if (mNoTitleString==null)
      {
         mNoTitleString = context.getResources().getString(R.string.label_no_title);
         mNoColorColor = 0xff000000;
      }

      while (cursor.moveToNext())
         models.add(generateTaskFromCursor(cursor));
   }


   /**
    * Copies only keys that are present, so absent ones keep the constructor defaults (0, false,
    * null, minutes -1). Keys follow TASK_PROJECTION names, except that the note comes from "note"
    * and is only tested for emptiness.
    */
   public static ModelTask generateTaskFromCV(ContentValues cv)
   {
      ModelTask task = new ModelTask();

      if (cv.containsKey("_id")) task.mId = cv.getAsLong("_id");
      if (cv.containsKey("title")) task.mTitle = cv.getAsString("title");
      if (cv.containsKey("startDate")) task.mStartDate = cv.getAsLong("startDate");
      if (cv.containsKey("startDay")) task.mStartDay = cv.getAsInteger("startDay");
      if (cv.containsKey("startDateWithTime")) task.mStartDateWithTime = cv.getAsInteger("startDateWithTime")!=0;
      if (cv.containsKey("endDate")) task.mEndDate = cv.getAsLong("endDate");
      if (cv.containsKey("endDay")) task.mEndDay = cv.getAsInteger("endDay");
      if (cv.containsKey("endDateWithTime")) task.mEndDateWithTime = cv.getAsInteger("endDateWithTime")!=0;
      if (cv.containsKey("completed")) task.mCompleted = cv.getAsLong("completed");
      if (cv.containsKey("folder_title")) task.mFolderTitle = cv.getAsString("folder_title");
      if (cv.containsKey("context_title")) task.mContextTitle = cv.getAsString("context_title");
      if (cv.containsKey("starred")) task.mStarred = cv.getAsInteger("starred")!=0;
      if (cv.containsKey("importance")) task.mImportance = cv.getAsInteger("importance");
      if (cv.containsKey("action")) task.mAction = cv.getAsInteger("action");
      if (cv.containsKey("folderId")) task.mFolderId = cv.getAsLong("folderId");
      if (cv.containsKey("contextId")) task.mContextId = cv.getAsLong("contextId");
      if (cv.containsKey("parentId")) task.mParentId = cv.getAsLong("parentId");
      if (cv.containsKey("rrule")) task.mRRule = cv.getAsString("rrule");
      if (cv.containsKey("task_icon")) task.mIcon = cv.getAsString("task_icon");
      if (cv.containsKey("tag_icon")) task.mTagIcon = cv.getAsString("tag_icon");
      if (cv.containsKey("context_icon")) task.mContextIcon = cv.getAsString("context_icon");
      if (cv.containsKey("has_alarm")) task.mHasAlarm = cv.getAsInteger("has_alarm")!=0;
      if (cv.containsKey("note")) task.mHasNote = !TextUtils.isEmpty(cv.getAsString("note"));
      if (cv.containsKey("calendar_id")) task.mCalendarId = cv.getAsLong("calendar_id");
      if (cv.containsKey("completedDay")) task.mCompletedDay = cv.getAsInteger("completedDay");
      if (cv.containsKey("task_color")) task.mTaskColor = cv.getAsInteger("task_color");
      if (cv.containsKey("fc_priority")) task.mFCPriority = cv.getAsString("fc_priority");
      if (cv.containsKey("task_type")) task.mType = cv.getAsInteger("task_type");

      // A missing or empty title takes mNoTitleString, which is still null if no cursor build has
      // run yet.
      if (TextUtils.isEmpty(task.mTitle)) task.mTitle = mNoTitleString;
      // A color key that is present but null counts as absent. ORing 0xff000000 forces full alpha,
      // so 0x3366cc becomes 0xff3366cc; a missing calendar color falls back to mNoColorColor and a
      // missing tag color to 0, which getColor skips.
      if (cv.containsKey("calendar_color") && cv.get("calendar_color")!=null) task.mColor = cv.getAsInteger("calendar_color")|0xff000000;
      else task.mColor = mNoColorColor;

      if (cv.containsKey("tag_color") && cv.get("tag_color")!=null) task.mTagColor = cv.getAsInteger("tag_color")|0xff000000;
      else task.mTagColor = 0;

      return task;
   }


   /**
    * Reads the current row by the PRJ_ indexes, so the cursor must come from a query that used
    * TASK_PROJECTION in this exact order. Unlike generateTaskFromCV, every column is read without
    * a presence check.
    */
   private static ModelTask generateTaskFromCursor(Cursor cursor)
   {
      ModelTask task = new ModelTask();

      task.mId = cursor.getLong(PRJ_ID);
      task.mTitle = cursor.getString(PRJ_TITLE);
      task.mStartDate = cursor.getLong(PRJ_START_DATE);
      task.mStartDay = cursor.getInt(PRJ_START_DAY);
      task.mStartDateWithTime = cursor.getInt(PRJ_START_DATE_WITH_TIME)!=0;
      task.mEndDate = cursor.getLong(PRJ_END_DATE);
      task.mEndDay = cursor.getInt(PRJ_END_DAY);
      task.mEndDateWithTime = cursor.getInt(PRJ_END_DATE_WITH_TIME)!=0;
      task.mCompleted = cursor.getLong(PRJ_COMPLETED);
      task.mFolderTitle = cursor.getString(PRJ_FOLDER_TITLE);
      task.mContextTitle = cursor.getString(PRJ_CONTEXT_TITLE);
      task.mStarred = cursor.getInt(PRJ_STARRED)!=0;
      task.mImportance = cursor.getInt(PRJ_IMPORTANCE);
      task.mAction = cursor.getInt(PRJ_ACTION);
      task.mFolderId = cursor.getLong(PRJ_FOLDER_ID);
      task.mContextId = cursor.getLong(PRJ_CONTEXT_ID);
      task.mParentId = cursor.getLong(PRJ_PARENT_ID);
      task.mRRule = cursor.getString(PRJ_RRULE);
      task.mIcon = cursor.getString(PRJ_ICON);
      task.mTagIcon = cursor.getString(PRJ_TAG_ICON);
      task.mContextIcon = cursor.getString(PRJ_CONTEXT_ICON);
      task.mHasAlarm = cursor.getInt(PRJ_HAS_ALARM)!=0;
      task.mFCPriority = cursor.getString(PRJ_FC_PRIORITY);
      task.mType = cursor.getInt(PRJ_TYPE);

      // mHasNote needs the note prefix to be non-empty after PICalendarContractUtils.cleanNotes,
      // and the later check also requires the raw prefix to be non-empty.
      task.mHasNote = !TextUtils.isEmpty(PICalendarContractUtils.cleanNotes(cursor.getString(PRJ_NOTE)));
      task.mCalendarId = cursor.getLong(PRJ_CALENDAR_ID);
      task.mCompletedDay = cursor.getInt(PRJ_COMPLETED_DAY);
      task.mTaskColor = cursor.getInt(PRJ_COLOR);
      task.mHasNote = task.mHasNote && !TextUtils.isEmpty(cursor.getString(PRJ_NOTE));

      if (TextUtils.isEmpty(task.mTitle)) task.mTitle = mNoTitleString;
      // Null colors are caught with isNull so that they take the fallback instead of being read as
      // a number.
      if (!cursor.isNull(PRJ_CALENDAR_COLOR)) task.mColor = cursor.getInt(PRJ_CALENDAR_COLOR)|0xff000000;
      else task.mColor = mNoColorColor;
      if (!cursor.isNull(PRJ_TAG_COLOR)) task.mTagColor = cursor.getInt(PRJ_TAG_COLOR)|0xff000000;
      else task.mTagColor = 0;

      return task;
   }


   @Override
   public int describeContents()
   {
      return 0;
   }


   /**
    * Parcel values are positional, so this write order must match the reads in ModelTask(Parcel)
    * exactly; a new field goes at the same place in both. Booleans are written as 1 or 0, and
    * mIndentLevel is not written.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeLong(mId);
      // mTitle is already a String, so toString returns the same object; null is written as null.
      dest.writeString(mTitle==null? null : mTitle.toString());
      dest.writeLong(mStartDate);
      dest.writeInt(mStartDay);
      dest.writeLong(mEndDate);
      dest.writeInt(mEndDay);
      dest.writeInt(mColor);
      dest.writeInt(mTagColor);
      dest.writeInt(mImportance);
      // The cached minutes, including -1, travel with the task, so the receiver does not recompute
      // values that were already computed.
      dest.writeInt(mStartMinutes);
      dest.writeInt(mEndMinutes);
      dest.writeInt((mStartDateWithTime? 1: 0));
      dest.writeInt((mEndDateWithTime? 1: 0));
      dest.writeLong(mCompleted);
      dest.writeLong(mFolderId);
      dest.writeLong(mContextId);
      dest.writeString(mFolderTitle);
      dest.writeString(mContextTitle);
      dest.writeLong(mParentId);
      dest.writeInt(mAction);
      dest.writeInt((mStarred? 1 : 0));
      dest.writeString(mRRule);
      dest.writeString(mIcon);
      dest.writeString(mTagIcon);
      dest.writeString(mContextIcon);
      dest.writeInt((mHasAlarm? 1 : 0));
      dest.writeInt((mHasNote? 1 : 0));
      dest.writeLong(mCalendarId);
      dest.writeInt(mCompletedDay);
      dest.writeString(mFCPriority);
      dest.writeInt(mType);
      dest.writeInt(mTaskColor);
   }

   /**
    * this() sets the defaults first; every field is then overwritten from the parcel except
    * mIndentLevel, which stays 0.
    */
   private ModelTask(Parcel in)
   {
      this();

      mId = in.readLong();
      mTitle = in.readString();
      mStartDate = in.readLong();
      mStartDay = in.readInt();
      mEndDate = in.readLong();
      mEndDay = in.readInt();
      mColor = in.readInt();
      mTagColor = in.readInt();
      mImportance = in.readInt();
      mStartMinutes = in.readInt();
      mEndMinutes = in.readInt();
      // Only 1 reads back as true, which matches the 1 or 0 that writeToParcel stores.
      mStartDateWithTime = (in.readInt()==1);
      mEndDateWithTime = (in.readInt()==1);
      mCompleted = in.readLong();
      mFolderId = in.readLong();
      mContextId = in.readLong();
      mFolderTitle = in.readString();
      mContextTitle = in.readString();
      mParentId = in.readLong();
      mAction = in.readInt();
      mStarred = (in.readInt()==1);
      mRRule = in.readString();
      mIcon = in.readString();
      mTagIcon = in.readString();
      mContextIcon = in.readString();
      mHasAlarm = (in.readInt()==1);
      mHasNote = (in.readInt()==1);
      mCalendarId = in.readLong();
      mCompletedDay = in.readInt();
      mFCPriority = in.readString();
      mType = in.readInt();
      mTaskColor = in.readInt();
   }

   /**
    * Parcelable requires this static creator to rebuild ModelTask instances from a Parcel.
    */
   public static final Parcelable.Creator<ModelTask> CREATOR =
           new Parcelable.Creator<ModelTask>()
   {
       public ModelTask createFromParcel(Parcel in)
       {
           return new ModelTask(in);
       }

       public ModelTask[] newArray(int size)
       {
           return new ModelTask[size];
       }
   };

   /**
    * Builds a new instance field by field instead of calling Object.clone; strings are shared
    * rather than duplicated, and mIndentLevel is not copied, so it starts at 0. No path here
    * throws the declared exception.
    */
   @Override
   public final Object clone() throws CloneNotSupportedException
   {
      ModelTask o = new ModelTask();
      o.mId = this.mId;
      o.mTitle = this.mTitle;
      o.mStartDate = this.mStartDate;
      o.mStartDay = this.mStartDay;
      o.mEndDate = this.mEndDate;
      o.mEndDay = this.mEndDay;
      o.mColor = this.mColor;
      o.mTagColor = this.mTagColor;
      o.mImportance = this.mImportance;
      o.mStartMinutes = this.mStartMinutes;
      o.mEndMinutes = this.mEndMinutes;
      o.mStartDateWithTime = this.mStartDateWithTime;
      o.mEndDateWithTime = this.mEndDateWithTime;
      o.mCompleted = this.mCompleted;
      o.mFolderId = this.mFolderId;
      o.mContextId = this.mContextId;
      o.mFolderTitle = this.mFolderTitle;
      o.mContextTitle = this.mContextTitle;
      o.mParentId = this.mParentId;
      o.mAction = this.mAction;
      o.mStarred = this.mStarred;
      o.mRRule = this.mRRule;
      o.mIcon = this.mIcon;
      o.mTagIcon = this.mTagIcon;
      o.mContextIcon = this.mContextIcon;
      o.mHasAlarm = this.mHasAlarm;
      o.mHasNote = this.mHasNote;
      o.mCalendarId = this.mCalendarId;
      o.mCompletedDay = this.mCompletedDay;
      o.mFCPriority = this.mFCPriority;
      o.mType = this.mType;
      o.mTaskColor = this.mTaskColor;
      return o;
   }


   /**
    * Process-wide fallbacks filled by the first buildTasksFromCursor call; until then they are 0
    * and null.
    */
   static int mNoColorColor;
   static String mNoTitleString;

   /**
    * Collects each parent id referenced by a ModelTask whose parent is not already in mModels,
    * without duplicates, and appends those parents through loadTasks. Only one level is fetched:
    * the parent of a newly loaded parent is not followed. The check scans the whole list for each
    * task.
    */
   public static void loadParentTasks(ArrayList<BaseModel> mModels, Context mContext)
   {
      ArrayList<String> taskIds = new ArrayList<String>();

      for (BaseModel bm : mModels)
         if (bm instanceof ModelTask)
         {
            long parentId = ((ModelTask) bm).mParentId;
            if (parentId!=0)
            {
               boolean hasIt = false;
               for (BaseModel pm : mModels)
                  if (pm instanceof ModelTask && parentId==((ModelTask)pm).mId)
                  {
                     hasIt = true;
                     break;
                  }
               if (!hasIt)
               {
                  // Ids are kept as strings so that loadTasks can join them with TextUtils.join.
                  if (!taskIds.contains(""+parentId))
                     taskIds.add(""+parentId);
               }
            }
         }

      // Also runs when no parent is missing, which queries an empty IN list.
      loadTasks(mContext, mModels, taskIds);
   }

   /**
    * Moves each child task behind its parent: it scans forward from the parent to the first entry
    * that is not a ModelTask or has no parent, and inserts the child just before it, or at the end
    * if there is none. After each move the outer loop restarts from the top, and sortedSet keeps a
    * moved child from moving again, which lets the loop end. With [P, A, C] where C's parent is P
    * and A has none, the result is [P, C, A].
    */
   public static void sortTasksChildParentRelation(ArrayList<BaseModel> mModels)
   {
      boolean shuffle = true;
      HashSet<BaseModel> sortedSet = new HashSet<BaseModel>();
      while (shuffle)
      {
         shuffle = false;
         // !shuffle stops the pass right after a move, so no index is used after the list has
         // shifted.
         for (int i=0; i<mModels.size() && !shuffle; i++)
         {
            try
            {
               BaseModel bm = mModels.get(i);
               if (bm instanceof ModelTask && !sortedSet.contains(bm))
               {
                  long parentId = ((ModelTask) bm).mParentId;
                  if (parentId!=0)
                  {
                     boolean hasIt = false;
                     for (int ii=0; ii<mModels.size(); ii++)
                     {
                        BaseModel pm = mModels.get(ii);
                        if (pm instanceof ModelTask && ((ModelTask)pm).mId==parentId)
                        {
                           hasIt = true;
                        }
                        else if (hasIt && (!(pm instanceof ModelTask) || ((ModelTask) pm).mParentId==0) && ii>0)
                        {
                           move(mModels, i, ii);
                           sortedSet.add(bm);
                           shuffle = true;
                           hasIt = false;
                           break;
                        }
                     }
                     // The parent was found but nothing suitable follows it, so the child goes to
                     // the end of the list.
                     if (hasIt)
                     {
                        move(mModels, i, mModels.size());
                        sortedSet.add(bm);
                        shuffle = true;
                        break;
                     }
                  }
               }
            }
            catch (Exception e)
            {
               Log.e("InformantWidget", "Child tasks sorting exception", e);
            }
         }
      }
   }

   /**
    * Reinserts the item so that it ends up just before the element that was at destination. Moving
    * forward, the removal shifts later items down by one, hence destination-1: move([a,b,c,d], 0,
    * 3) gives [b,c,a,d], and a destination equal to the size appends.
    */
   public static void move(ArrayList<BaseModel> mModels, int itemToMove, int destination)
   {
      if (itemToMove==destination) return;

      BaseModel item = mModels.get(itemToMove);
      mModels.remove(itemToMove);

      if (destination<=itemToMove)
      {
         mModels.add(destination, item);
      }
      else
      {
         mModels.add(destination-1, item);
      }
   }

   /**
    * Maps an importance level to the theme color for source; IMPORTANCE_UI_NONE and any value
    * outside 0..4 give 0.
    */
   public static int getImportanceColor(int importance, Context context, int source)
   {
      switch (importance)
      {
         case IMPORTANCE_UI_NONE:
            return 0;
         case IMPORTANCE_UI_TOP:
            return InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_IMP_TOP);
         case IMPORTANCE_UI_HIGH:
            return InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_IMP_HIGH);
         case IMPORTANCE_UI_NORMAL:
            return InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_IMP_NORMAL);
         case IMPORTANCE_UI_LOW:
            return InformantWidgetProvider.getColor(context, source, ThemePrefs.COLOR_IMP_LOW);
         default:
            return 0;
      }
   }


   /**
    * A task-list filter made of a type, a numeric detail and optional extras text. For folder,
    * context, tag and smart-group filters the detail is the entity id, and for smart groups the
    * extras hold the SQL selection. toString and the String constructor convert to and from
    * "type:details:base64(extras)".
    */
   public static class TaskFilter
   {
      public final static int FILTER_INBOX = 0;
      public final static int FILTER_STARRED = 1;
      public final static int FILTER_NEXT_ACTION = 2;
      public final static int FILTER_FOLDER = 10;
      public final static int FILTER_CONTEXT = 11;
      public final static int FILTER_TAG = 12;

      public final static int FILTER_ALL_ACTIVE = 20;
      public final static int FILTER_IN_PROGRESS = 21;
      public final static int FILTER_OVERDUE = 22;
      public final static int FILTER_TODAY_TOMORROW = 23;
      public final static int FILTER_UNDATED = 24;
      public final static int FILTER_NOTES = 25;
      public final static int FILTER_COMPLETED_TODAY = 26;
      public final static int FILTER_COMPLETED = 27;

      public final static int FILTER_SG = 100;

      /**
       * ALL_FILTERS, ALL_ICONS and ALL_LABELS are parallel arrays of 15 entries: a type's index in
       * ALL_FILTERS picks its icon and label, so all three must keep the same order.
       */
      public final static int[] ALL_FILTERS = {
         FILTER_INBOX,
         FILTER_STARRED,
         FILTER_NEXT_ACTION,
         FILTER_FOLDER,
         FILTER_CONTEXT,
         FILTER_TAG,
         FILTER_ALL_ACTIVE,
         FILTER_IN_PROGRESS,
         FILTER_OVERDUE,
         FILTER_TODAY_TOMORROW,
         FILTER_UNDATED,
         FILTER_NOTES,
         FILTER_COMPLETED_TODAY,
         FILTER_COMPLETED,
         FILTER_SG
      };

      public final static int[] ALL_ICONS = {
        R.drawable.icon_inbox,
        R.drawable.icon_starred,
        R.drawable.icon_action_next_action,
        R.drawable.icon_folder,
        R.drawable.icon_context,
        R.drawable.icon_tag,
        R.drawable.icon_all_active,
        R.drawable.icon_in_progress,
        R.drawable.icon_overdue,
        R.drawable.icon_today_tomorrow,
        R.drawable.icon_undated,
        R.drawable.icon_notes,
        R.drawable.icon_completed_today,
        R.drawable.icon_completed,
        R.drawable.icon_sg
     };

      public final static int[] ALL_LABELS = {
           R.string.label_filter_inbox,
           R.string.label_filter_starred,
           R.string.label_filter_next_action,
           R.string.label_folder,
           R.string.label_context,
           R.string.label_tag,
           R.string.label_filter_all_active,
           R.string.label_filter_in_progress,
           R.string.label_filter_overdue,
           R.string.label_filter_today_tomorrow,
           R.string.label_filter_undated,
           R.string.label_filter_notes,
           R.string.label_filter_completed_today,
           R.string.label_filter_completed,
           R.string.label_smart_group
        };


      /**
       * mDetails is 0 for types that need no detail; mExtras is the decoded extras text.
       */
      int mType;
      long mDetails;
      String mExtras;

      public int getType() { return mType; }
      public long getDetails() { return mDetails; }
      public String getExtras() { return mExtras; }
      public void setExtras(String extras) { mExtras = extras; }

      public TaskFilter(int type)
      {
         this(type, 0);
      }

      public TaskFilter(int type, long details)
      {
         mType = type;
         mDetails = details;
      }

      /**
       * Parses "type:details[:extras]". A missing or non-numeric type or detail resets the filter
       * to FILTER_ALL_ACTIVE with details 0: "10:42" gives FILTER_FOLDER with details 42, while
       * "abc" and "5" both give all active.
       */
      public TaskFilter(String filterInfo)
      {
         String[] filterInfos = null;
         try
         {
            filterInfos = filterInfo.split(":");
            mType = Integer.parseInt(filterInfos[0]);
            mDetails = Long.parseLong(filterInfos[1]);
         }
         catch (Exception e)
         {
            mType = FILTER_ALL_ACTIVE;
            mDetails = 0;
         }

         // A separate try means that missing or undecodable extras, as in "10:42" with no third
         // part, leave mExtras null and keep the type and details.
         try
         {
            if (filterInfos!=null)
            {
               String extras = filterInfos[2];
               if (!TextUtils.isEmpty(extras))
               {
                  mExtras = new String(Base64.decode(extras));
               }
            }
         }
         catch (Exception e)
         {}
      }

      /**
       * Produces the form the String constructor parses; type 10 with details 42 and no extras
       * gives "10:42:". Base64 output contains no colon, so the extras never break the split.
       */
      @Override
      public String toString()
      {
         return Integer.toString(mType)+":"+Long.toString(mDetails)+":"+
               (TextUtils.isEmpty(mExtras)? "" : Base64.encode(mExtras.getBytes()));
      }

      /**
       * Compares type and details only and ignores the extras, so two smart-group filters with the
       * same details but different selections are equal.
       */
      @Override
      public boolean equals(Object obj)
      {
         return (obj instanceof TaskFilter && ((TaskFilter)obj).mType==mType && ((TaskFilter)obj).mDetails==mDetails);
      }

      public int getIcon()
      {
         return getIcon(mType);
      }

      /**
       * Linear search through the parallel arrays; an unknown type gives 0.
       */
      public static int getIcon(int type)
      {
         for (int i=0; i<ALL_FILTERS.length; i++)
            if (ALL_FILTERS[i]==type)
               return ALL_ICONS[i];
         return 0;
      }

      /**
       * These types carry an entity id in mDetails, which getDescLevelTwo turns into a title.
       */
      public boolean isTwoLevelFilter()
      {
         switch (mType)
         {
            case FILTER_FOLDER:
            case FILTER_CONTEXT:
            case FILTER_TAG:
            case FILTER_SG:
               return true;
            default:
               return false;
         }
      }

      /**
       * Label from ALL_LABELS, or an empty string for an unknown type.
       */
      public String getDescLevelOne(Context context)
      {
         for (int i=0; i<ALL_FILTERS.length; i++)
            if (ALL_FILTERS[i]==mType)
               return context.getString(ALL_LABELS[i]);
         return "";
      }

      /**
       * Looks up the title of the entity whose id is mDetails, from the demo URIs when demoMode is
       * 1; other types give an empty string.
       */
      public String getDescLevelTwo(Context context, int demoMode)
      {
         boolean demoModeActive = demoMode==1;
         switch (mType)
         {
            case FILTER_FOLDER:
               return PIContractUtils.getFolder(context, (demoModeActive? PIContract.PIFolders.CONTENT_URI_DEMO : PIContract.PIFolders.CONTENT_URI), new String[] {"_id", "folder_title"}, mDetails).getEntityValues().getAsString("folder_title");
            case FILTER_CONTEXT:
               return PIContractUtils.getContext(context, (demoModeActive? PIContract.PIContexts.CONTENT_URI_DEMO : PIContract.PIContexts.CONTENT_URI), new String[] {"_id", "context_title"}, mDetails).getEntityValues().getAsString("context_title");
            case FILTER_TAG:
               return PIContractUtils.getTag(context, (demoModeActive? PIContract.PITags.CONTENT_URI_DEMO : PIContract.PITags.CONTENT_URI), new String[] {"_id", "tag_title"}, mDetails).getEntityValues().getAsString("tag_title");
            case FILTER_SG:
               return PIContractUtils.getSmartGroup(context, (demoModeActive? PIContract.PISmartGroups.CONTENT_URI_DEMO : PIContract.PISmartGroups.CONTENT_URI), new String[] {"_id", "title"}, mDetails).getEntityValues().getAsString("title");
            default:
               return "";
         }
      }

      /**
       * Gives "label: title" for two-level types and just the label for the others; an unknown
       * type gives null, unlike the empty string from getDescLevelOne.
       */
      public String getDescription(Context context, int demoMode)
      {
         boolean demoModeActive = demoMode==1;
         for (int i=0; i<ALL_FILTERS.length; i++)
            if (ALL_FILTERS[i]==mType)
            {
               String desc = context.getString(ALL_LABELS[i]);
               switch (mType)
               {
                  case FILTER_FOLDER:
                     return desc+": "+PIContractUtils.getFolder(context, (demoModeActive? PIContract.PIFolders.CONTENT_URI_DEMO : PIContract.PIFolders.CONTENT_URI), new String[] {"_id", "folder_title"}, mDetails).getEntityValues().getAsString("folder_title");
                  case FILTER_CONTEXT:
                     return desc+": "+PIContractUtils.getContext(context, (demoModeActive? PIContract.PIContexts.CONTENT_URI_DEMO : PIContract.PIContexts.CONTENT_URI), new String[] {"_id", "context_title"}, mDetails).getEntityValues().getAsString("context_title");
                  case FILTER_TAG:
                     return desc+": "+PIContractUtils.getTag(context, (demoModeActive? PIContract.PITags.CONTENT_URI_DEMO : PIContract.PITags.CONTENT_URI), new String[] {"_id", "tag_title"}, mDetails).getEntityValues().getAsString("tag_title");
                  case FILTER_SG:
                     return desc+": "+PIContractUtils.getSmartGroup(context, (demoModeActive? PIContract.PISmartGroups.CONTENT_URI_DEMO : PIContract.PISmartGroups.CONTENT_URI), new String[] {"_id", "title"}, mDetails).getEntityValues().getAsString("title");
                  default:
                     return desc;
               }
            }
         return null;
      }

      /**
       * Presets a new task's values so it matches this filter: starred, next action, folder,
       * context or cleared dates. A tag filter adds a tasks_tags sub-row instead of a column, and
       * other types leave the values unchanged.
       */
      public void applyToModel(ParcelableEntity task)
      {
         ContentValues values = task.getEntityValues();
         switch (mType)
         {
            case FILTER_STARRED:
               values.put("starred", 1);
               break;
            case FILTER_NEXT_ACTION:
               // 1 is ACTION_NEXT_ACTION.
               values.put("action", 1);
               break;
            case FILTER_FOLDER:
               values.put("folderId", mDetails);
               break;
            case FILTER_CONTEXT:
               values.put("contextId", mDetails);
               break;
            case FILTER_TAG:
               {
                  ContentValues tcv = new ContentValues();
                  tcv.put("tag_id", mDetails);
                  task.addSubValue(PIContract.PITasksTags.CONTENT_URI, tcv);
               }
               break;
            case FILTER_UNDATED:
               {
                  values.put("startDate", 0L);
                  values.put("endDate", 0L);
               }
               break;
         }
      }

      public String getFilterSelection()
      {
         return getFilterSelection(mType, mDetails, mExtras);
      }

      /**
       * Builds a SQL WHERE fragment for the type on each call, because several cases embed today's
       * date or the current time; an unknown type gives an empty string.
       */
      public static String getFilterSelection(int type, long details, String extras)
      {
         String selection = "";
         switch (type)
         {
            case FILTER_INBOX:
               // Inbox means active tasks with no folder, no context and no action.
               selection = "completed=0 AND folderId=0 AND contextId=0 AND action=0";
               break;
            case FILTER_STARRED:
               selection = "completed=0 AND starred=1";
               break;
            case FILTER_NEXT_ACTION:
               selection = "completed=0 AND action=1";
               break;
            case FILTER_FOLDER:
               selection = "completed=0 AND folderId="+details;
               break;
            case FILTER_CONTEXT:
               selection = "completed=0 AND contextId="+details;
               break;
            case FILTER_TAG:
               // Tag membership comes from a subquery on the tasks_tags link table.
               selection = "completed=0 AND _id IN (SELECT task_id FROM tasks_tags WHERE tag_id="+details+")";
               break;
            case FILTER_COMPLETED:
               selection = "completed!=0";
                  break;
            case FILTER_COMPLETED_TODAY:
               // Completed at or after UtilsDate.getToday(), so the completed column is compared
               // as a time value.
               selection = "completed>="+UtilsDate.getToday();
                  break;
            case FILTER_ALL_ACTIVE:
               selection = "completed=0";
                  break;
            case FILTER_IN_PROGRESS:
               // In progress means started on or before today by Julian day, whatever the end.
               selection = "completed=0 AND startDate!=0 AND startDay<="+UtilsDate.getTodayJulianDay();
                  break;
            case FILTER_OVERDUE:
               // Same rule as isOverdue: untimed ends are compared by day and timed ends by the
               // current clock.
               selection = "completed=0 AND endDate!=0 AND "+
                  "((endDateWithTime=0 AND endDay<"+UtilsDate.getTodayJulianDay()+") OR "+
                  "(endDateWithTime!=0 AND endDate<"+System.currentTimeMillis()+"))";
                  break;
            // There is no lower bound on the end date, so overdue tasks match too. The timed
            // cut-off is 172,800,000 ms after UtilsDate.getToday().
            case FILTER_TODAY_TOMORROW:
               {
                  // Untimed ends up to today's Julian day plus 1 match, so with today at 2460000
                  // an endDay of 2460001 is included.
                  long endTomorrow = UtilsDate.getToday()+2*24*60*60*1000;
                  selection = "completed=0 AND endDate!=0 AND "+
                        "((endDateWithTime=0 AND endDay<="+(UtilsDate.getTodayJulianDay()+1)+") OR "+
                        "(endDateWithTime!=0 AND endDate<="+endTomorrow+"))";
                  }
                  break;
            case FILTER_UNDATED:
               selection = "completed=0 AND startDate=0 AND endDate=0";
                  break;
            case FILTER_NOTES:
               selection = "completed=0 AND length(note) > 0";
               break;
            case FILTER_SG:
               // Smart groups supply their own selection in extras; each %JD_TODAY% is replaced
               // with today's Julian day, so "endDay<%JD_TODAY%" becomes "endDay<2460000".
               selection = extras.replace("%JD_TODAY%", ""+UtilsDate.getTodayJulianDay());
            break;
         }
         return selection;
      }
   }

}
