/*
 * Holds one task row for lists and calendars and holds the static loaders that fill lists of such
 * tasks from the tasks content provider. Loaders build a selection, usually run it through
 * tasksQuery (which adds visible=1 and an optional day range), and turn each row into a ModelTask
 * with generateTaskFromCursor, whose PRJ_ indexes must match TASK_PROJECTION. TaskFilter encodes a
 * list filter as type, details and extras, stores itself as a "type:details:extras" string, and
 * yields the SQL selection, the label and icon, and the defaults for a new task. The no-title
 * string and no-color color are static and set by the first buildTasksFromCursor call, and the
 * attachment cache lasts until resetAttachments. Instances are copied through Parcel and clone,
 * and both copy their fields one by one.
 */
package com.gardaza.data.model;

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

import com.google.android.vending.licensing.util.Base64;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task as shown in lists and calendars, with a start and an end date each kept as millis, Julian
 * day and a with-time flag; a zero millis value means that date is unset, which isUndated,
 * getMillis, getDate and the all-day tests all rely on.
 */
public class ModelTask extends BaseTimedModel implements Cloneable, Parcelable {
	/**
	 * One task list filter: a type code, a numeric detail (the folder, context, tag or smart group
	 * id) and optional text extras; it turns itself into a provider selection, a display label and
	 * icon, and a set of defaults for a new task.
	 */
	public static class TaskFilter {
		public static final int FILTER_INBOX = 0;
		public static final int FILTER_STARRED = 1;
		public static final int FILTER_NEXT_ACTION = 2;
		public static final int FILTER_FOLDER = 10;
		public static final int FILTER_CONTEXT = 11;
		public static final int FILTER_TAG = 12;
		public static final int FILTER_ALL_ACTIVE = 20;
		public static final int FILTER_IN_PROGRESS = 21;
		public static final int FILTER_OVERDUE = 22;
		public static final int FILTER_TODAY_TOMORROW = 23;
		public static final int FILTER_UNDATED = 24;
		public static final int FILTER_NOTES = 25;
		public static final int FILTER_COMPLETED_TODAY = 26;
		public static final int FILTER_COMPLETED = 27;
		public static final int FILTER_SG = 100;
		
		/**
		 * Parallel to ALL_LABELS and ALL_ICONS: the filter at index i uses the label and the icon
		 * at the same index, so an entry added here needs one at the same position in both other
		 * arrays.
		 */
		public static final int[] ALL_FILTERS = {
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
		public static final int[] ALL_LABELS = {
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
		public static final int[] ALL_ICONS = {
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
			R.drawable.icon_sg,	
		};
		
		/**
		 * Linear search over ALL_FILTERS that returns the icon at the matching index, or 0 when
		 * the type is not listed; e.g. getIcon(12) finds index 5 and gives the tag icon.
		 */
		public static int getIcon(int type) {
			for (int i = 0; i < ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i] == type)
					return ALL_ICONS[i];
			}
			
			return 0;
		}
		
		/**
		 * Finds the label for mType; plain filters return it as is, while folder, context, smart
		 * group and tag filters look up the row with id mDetails and return "label: title", or
		 * only the title when shortOnly is set. A type missing from ALL_FILTERS returns null.
		 */
		public String getDescription(Context context, boolean shortOnly) {
			String desc;
			for (int i = 0; i < ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i] == mType) {					
					desc = context.getString(ALL_LABELS[i]);
					switch (mType) {
					
						case FILTER_INBOX:
						case FILTER_STARRED:
						case FILTER_NEXT_ACTION:
						case FILTER_ALL_ACTIVE:
						case FILTER_IN_PROGRESS:
						case FILTER_OVERDUE:
						case FILTER_TODAY_TOMORROW:
						case FILTER_UNDATED:
						case FILTER_NOTES:
						case FILTER_COMPLETED:
						// default shares the plain branch, so FILTER_COMPLETED_TODAY and any type
						// not named in a case also get just the label.
						default:
							return desc;
							
						case FILTER_FOLDER:
							// mDetails is used as the row id, and the returned entity is read
							// without a null check, so the id must name an existing folder.
							ParcelableEntity folder = PIContractUtils.getFolder(context, new String[] { "_id", "folder_title" },
									mDetails);
							desc = (shortOnly ? "" : desc + ": ") + folder.getEntityValues().getAsString("folder_title");
							return desc;
							
						case FILTER_CONTEXT:
							ParcelableEntity context_ = PIContractUtils.getContext(context, new String[] { "_id",
									"context_title" }, mDetails);
							desc = (shortOnly ? "" : desc + ": ") + context_.getEntityValues().getAsString("context_title");
							return desc;						

						case FILTER_SG:
							ParcelableEntity sg = PIContractUtils.getSmartGroup(context, new String[] {
									"_id",
									"title" }, mDetails);
							desc = (shortOnly ? "" : desc + ": ") + sg.getEntityValues().getAsString("title");
							return desc;
	
						case FILTER_TAG:
							ParcelableEntity tag_ = PIContractUtils.getTag(context, new String[] { "_id",
									"tag_title" }, mDetails);
							desc = (shortOnly ? "" : desc + ": ") + tag_.getEntityValues().getAsString("tag_title");
							return desc;
					}
				}
			}
			
			return null;
		}
		
		/**
		 * Prefills the values of a task created from this filter so the new task matches it:
		 * starred, undated, next action, folder or context ids, or a tag link; the remaining
		 * filter types leave the model unchanged.
		 */
		public void applyToModel(Context context, ParcelableEntity model) {
			ContentValues values = model.getEntityValues();
			switch (mType) {
			
				case FILTER_INBOX:
				default:
					break;
					
				case FILTER_STARRED:
					values.put("starred", 1);
					break;
					
				case FILTER_UNDATED:
					// Zero millis in both dates is what isUndated and the FILTER_UNDATED selection
					// treat as undated.
					values.put("startDate", 0L);
					values.put("endDate", 0L);
					break;
					
				case FILTER_NEXT_ACTION:
					values.put("action", ACTION_NEXT_ACTION);
					break;
					
				case FILTER_FOLDER:
					values.put("folderId", mDetails);
					// Also set the task calendar of the folder's account
					ParcelableEntity folder = PIContractUtils.getFolder(context, new String[] { "_id", "folder_account_id" }, mDetails);
					// Each step is null-checked, so a missing folder, preference store, account id
					// or account just leaves calendar_id unset while folderId stays set.
					if (folder != null && folder.getEntityValues() != null) {
						SyncPrefs prefs = SyncPrefs.getInstance(context);
						if (prefs != null && folder.getEntityValues().containsKey("folder_account_id")) {
							SyncAccount account = prefs.getAccount(folder.getEntityValues().getAsLong("folder_account_id"));
							if(account != null)
								values.put("calendar_id", account.mTaskCalendarId);
						}
					}
					break;
					
				case FILTER_CONTEXT:
					values.put("contextId", mDetails);
					// Also set the task calendar of the context's account
					ParcelableEntity context_ = PIContractUtils.getContext(context, new String[] { "_id", "context_account_id" }, mDetails);
					// Any exception while resolving the context's account is caught and logged, so
					// only contextId stays set in that case.
					try {
						SyncAccount account = SyncPrefs.getInstance(context).getAccount(context_.getEntityValues().getAsLong("context_account_id"));
						if (account != null)
							values.put("calendar_id", account.mTaskCalendarId);
					} catch (Exception e) {
						Log.e("PIA3", "ModelTask.applyToModel()", e);
					}
					break;
					
				case FILTER_TAG:
					// Tags live in a separate link table, so the tag id is attached as a sub-value
					// for PITasksTags instead of as a column of the task.
					ContentValues tagValues = new ContentValues();
					tagValues.put("tag_id", mDetails);
					model.addSubValue(PIContract.PITasksTags.CONTENT_URI, tagValues);
					break;
					
				case FILTER_ALL_ACTIVE:
				case FILTER_IN_PROGRESS:
				case FILTER_OVERDUE:
				case FILTER_TODAY_TOMORROW:
				case FILTER_COMPLETED:
				case FILTER_COMPLETED_TODAY:
				case FILTER_NOTES:
				case FILTER_SG:
					break;				
			}
		}
		
		/**
		 * Filter type, one of the FILTER_ constants.
		 */
		int mType;
		/**
		 * Id of the folder, context, tag or smart group the filter points to; 0 for the plain
		 * filters.
		 */
		long mDetails;
		/**
		 * Text carried with the filter; for FILTER_SG it becomes the selection itself.
		 */
		String mExtras;
		
		public int getType() {
			return mType;
		}
		
		public long getDetails() {
			return mDetails;
		}
		
		public String getExtras() {
			return mExtras;
		}
		
		public void setExtras(String extras) {
			mExtras = extras;
		}
		
		public TaskFilter(int type) {
			this(type, 0);
		}
		
		public TaskFilter(int type, long details) {
			mType = type;
			mDetails = details;
		}
		
		/**
		 * Parses the form written by toString, with extras Base64-encoded; a bad type or details
		 * part throws. Example: "10:42:" splits to ["10","42"] because String.split drops trailing
		 * empty strings, so arr[2] throws, the empty catch swallows it and mExtras stays null.
		 */
		public TaskFilter(String priPair) {
			String[] arr = priPair.split(":");
			mType = Integer.parseInt(arr[0]);
			mDetails = Long.parseLong(arr[1]);
			try {
				String extras = arr[2];
				if(!TextUtils.isEmpty(extras))
					mExtras = new String(Base64.decode(extras));				
			} catch(Exception e) {}
		}

		@Override
		public String toString() {
			return Integer.toString(mType) + ":" + Long.toString(mDetails) +
					":" + (TextUtils.isEmpty(mExtras) ? "" : Base64.encode(mExtras.getBytes()));
		}

		@Override
		public boolean equals(Object o) {
			// Two filters match only when type, details and extras all match; Utils.equals is used
			// for extras because either side may be null.
			if (o instanceof TaskFilter) {
				TaskFilter filter = (TaskFilter) o;
				return filter.mType == mType && filter.mDetails == mDetails && Utils.equals(filter.mExtras, mExtras);
			}
			
			return false;
		}

		public int getIcon() {
			return getIcon(mType);
		}
		
		/**
		 * Builds the SQL where-clause for a filter type; active-only filters add completed=0, and
		 * the time-based ones embed today's Julian day or the current millis at call time, so the
		 * string holds only for the moment it is built. Types without a case give "".
		 */
		public static String getFilterSelection(Context context, int filterType, long filterDetails, String extras) {
			switch (filterType) {
				case FILTER_INBOX:
					return "completed=0 AND folderId=0";

				case FILTER_STARRED:
					return "completed=0 AND starred=1";

				case FILTER_NEXT_ACTION:
					return "completed=0 AND action=1";

				case FILTER_UNDATED:
					return "completed=0 AND startDate=0 AND endDate=0";

				case FILTER_OVERDUE:
					// Date-only end dates are compared by Julian day and timed ones by millis, the
					// same rule isOverdue applies in memory; e.g. with today at day 100, a
					// date-only task ending on day 99 matches and one ending on day 100 does not.
					return "completed=0 AND endDate!=0 AND ("
							+ "(endDateWithTime=0 AND endDay<" + (UtilsDate.getTodayJulianDay()) + ") OR "
							+ "(endDateWithTime!=0 AND endDate<" + System.currentTimeMillis() + ")"
							+ ")";

				case FILTER_TODAY_TOMORROW:
					// Only an upper bound is set, so any open task whose end day is tomorrow or
					// earlier matches, overdue ones included.
					return "completed=0 AND endDate!=0 AND "
							+ "endDay<=" + (UtilsDate.getTodayJulianDay() + 1);

				case FILTER_IN_PROGRESS:
					// Open tasks whose start day is today or earlier, whatever their end date.
					return "completed=0 AND startDate!=0 AND "
							+ "startDay<=" + (UtilsDate.getTodayJulianDay());

				case FILTER_COMPLETED:
					return "completed!=0";
					
				case FILTER_COMPLETED_TODAY:
					// completed holds a completion value, not a flag (isCompleted only tests it
					// against 0), so it is compared with UtilsDate.getToday().
					return "completed>=" + (UtilsDate.getToday());
					
				case FILTER_NOTES:
					return "completed=0 AND length(note) > 0";
					
				case FILTER_ALL_ACTIVE:
					return "completed=0";

				case FILTER_FOLDER:
					// When the taskCompletedFolder preference is set the completed=0 prefix is
					// dropped and the folder's completed tasks are listed too; e.g. folder 5 with
					// it unset gives "completed=0 AND folderId=5".
					String selFolder = Prefs.getInstance(context).getBoolean("taskCompletedFolder") ? "" : "completed=0 AND ";
					return selFolder + "folderId=" + filterDetails;

				case FILTER_CONTEXT:
					// containsKey is checked before the flag is read, so a context filter includes
					// completed tasks only when the preference has been stored and is true.
					String selContext = (Prefs.getInstance(context).containsKey("taskCompletedContext") &&
										 Prefs.getInstance(context).getBoolean("taskCompletedContext")) ? "" : "completed=0 AND ";
					return selContext + "contextId=" + filterDetails;

				case FILTER_SG:
					// Smart group selections may hold a placeholder for today's Julian day
					return extras.replace("%JD_TODAY%", "" + UtilsDate.getTodayJulianDay());

				case FILTER_TAG:
					String selTag = Prefs.getInstance(context).getBoolean("taskCompletedTag") ? "" : "completed=0 AND ";
					// Tag membership comes from the tasks_tags link table through a subquery on
					// task ids.
					return selTag + "_id IN (SELECT task_id FROM tasks_tags WHERE tag_id=" + filterDetails + ")";
			}
			
			return "";
		}
		
		public String getFilterSelection(Context context) {
			return getFilterSelection(context, mType, mDetails, mExtras);
		}
	}
	
	public boolean hasChildren() {
		return mHasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		mHasChildren = hasChildren;
	}
	
	// Constants =========================================================================================================
	
	public static final String[] TASK_PROJECTION = new String[] {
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
		"progress",
		"task_type"
	};

	/**
	 * Earliest start first, then later end date first, then title ignoring case.
	 */
	private static final String SORT_TASKS_BY =
		"startDate ASC, " +
		"endDate DESC, " +
		"title COLLATE NOCASE ASC";	
	
	/**
	 * Column positions in TASK_PROJECTION; each must equal its column's index there, because
	 * generateTaskFromCursor reads by position.
	 */
	private static final int PRJ_ID = 0;
	private static final int PRJ_TITLE = 1;
	private static final int PRJ_START_DATE = 2;
	private static final int PRJ_START_DAY = 3;
	private static final int PRJ_START_DATE_WITH_TIME = 4;
	private static final int PRJ_END_DATE = 5;
	private static final int PRJ_END_DAY = 6;
	private static final int PRJ_END_DATE_WITH_TIME = 7;
	private static final int PRJ_CALENDAR_COLOR = 8;
	private static final int PRJ_COMPLETED = 9;
	private static final int PRJ_TAG_COLOR = 10;
	private static final int PRJ_CONTEXT_TITLE = 11;
	private static final int PRJ_FOLDER_TITLE = 12;
	private static final int PRJ_STARRED = 13;
	private static final int PRJ_IMPORTANCE = 14;
	private static final int PRJ_ACTION = 15;
	private static final int PRJ_FOLDER_ID = 16;
	private static final int PRJ_CONTEXT_ID = 17;
	private static final int PRJ_PARENT_ID = 18;	
	private static final int PRJ_RRULE = 19;
	private static final int PRJ_ICON = 20;
	private static final int PRJ_TAG_ICON = 21;
	private static final int PRJ_CONTEXT_ICON = 22;
	private static final int PRJ_HAS_ALARM = 23;
	private static final int PRJ_CALENDAR_ID = 24;
	private static final int PRJ_COMPLETED_DAY = 25;
	private static final int PRJ_COLOR = 26;
	/**
	 * The projection fetches only a short prefix of the note, which is enough for the non-empty
	 * test behind mHasNote.
	 */
	private static final int PRJ_NOTE = 27;
	private static final int PRJ_FC_PRIORITY = 28;
	private static final int PRJ_PROGRESS = 29;
	private static final int PRJ_TYPE = 30;
	
	/**
	 * Importance values run from 0 to _IMPORTANCE_COUNT-1 and index LABELS_IMPORTANCE;
	 * getImportanceColor maps the same values to theme colors.
	 */
	public static final int _IMPORTANCE_COUNT = 5;
	public static final int IMPORTANCE_UI_NONE = 0;
	public static final int IMPORTANCE_UI_LOW = 1;
	public static final int IMPORTANCE_UI_NORMAL = 2;	
	public static final int IMPORTANCE_UI_HIGH = 3;
	public static final int IMPORTANCE_UI_TOP = 4;
	
	/**
	 * Action values run from 0 to _ACTION_COUNT-1 and index both ICONS_ACTION and LABELS_ACTION,
	 * which hold 11 entries each.
	 */
	public static final int _ACTION_COUNT = 11;
	public static final int ACTION_NONE = 0;
	public static final int ACTION_NEXT_ACTION = 1;
	public static final int ACTION_ACTIVE = 2;
	public static final int ACTION_PLANNING = 3;
	public static final int ACTION_DELEGATED = 4;
	public static final int ACTION_WAITING = 5;
	public static final int ACTION_HOLD = 6;
	public static final int ACTION_POSTPONED = 7;
	public static final int ACTION_SOMEDAY = 8;
	public static final int ACTION_CANCELED = 9;
	public static final int ACTION_REFERENCE = 10;	
	/**
	 * Index 0 (ACTION_NONE) has no icon and holds 0.
	 */
	public static final int[] ICONS_ACTION = new int[] {
		0,
		R.drawable.icon_action_next_action,
		R.drawable.icon_action_active,
		R.drawable.icon_action_planning,
		R.drawable.icon_action_delegated,
		R.drawable.icon_action_waiting,
		R.drawable.icon_action_hold,
		R.drawable.icon_action_postponed,
		R.drawable.icon_action_someday,
		R.drawable.icon_action_cancelled,
		R.drawable.icon_action_reference		
	};
	public static final int[] LABELS_ACTION = new int[] {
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
	public static final int[] LABELS_IMPORTANCE = new int[] {
		R.string.label_task_importance_none,		
		R.string.label_task_importance_low,
		R.string.label_task_importance_normal,		
		R.string.label_task_importance_high,
		R.string.label_task_importance_top,
	};
		
	public static final char FC_LETTER_FROM = 'A';
	public static final char FC_LETTER_TO = 'Z';
	public static final int FC_DIGIT_FROM = 1;
	public static final int FC_DIGIT_TO = 99;
	
	// Data=================================================================================================================
	
	boolean mHasChildren = false;
	
	public String mTitle;
	
	public long mStartDate = 0;
	public int mStartDay = 0;
	/**
	 * -1 means not computed yet; computeMinutes fills both minute fields from the millis on first
	 * use.
	 */
	public int mStartMinutes = -1;
	
	public long mEndDate = 0;
	public int mEndDay = 0;
	public int mEndMinutes = -1;
	
	/**
	 * Calendar color with full alpha forced, or mNoColorColor when the row has none; getColor uses
	 * it only when task and tag colors are 0.
	 */
	public int mColor;
	/**
	 * Tag color as stored, 0 when there is none; getColor adds the alpha.
	 */
	public int mTagColor;
	
	public int mImportance;
	
	public boolean mStartDateWithTime;
	public boolean mEndDateWithTime;
	
	/**
	 * Completion value; 0 means open, and FILTER_COMPLETED_TODAY compares it with today.
	 */
	public long mCompleted;
	
	public long mFolderId;
	public long mContextId;

	public String mFolderTitle;
	public String mContextTitle;
	
	public long mParentId;
	
	public int mAction;
	public boolean mStarred;
	
	public String mRRule;
	
	public String mIcon;
	public String mTagIcon;
	public String mContextIcon;
	
	public boolean mHasAlarm; // Has alarms to show?
	public boolean mHasNote; // Has a non-empty note?
	
	public long mCalendarId;
	
	/**
	 * Julian day of completion, 0 if none; buildTasksFromCursor keeps tasks completed inside the
	 * requested interval whatever their dates.
	 */
	public int mCompletedDay;
	
	/**
	 * The task's own color, first choice in getColor; 0 means unset.
	 */
	public int mTaskColor;
	
	public String mFCPriority;
	public int mProgress;
	public int mType;
	
	// Static ==============================================================================================================
	
	static int mNoColorColor;
	/**
	 * Shared by both generate methods and set by the first buildTasksFromCursor call; until then
	 * the title fallback is null and the no-color color is 0.
	 */
	static String mNoTitleString;
	
	// Public ==============================================================================================================
	
	public int getColor() {
		// Takes the first non-zero of task, tag and calendar color and forces full alpha; e.g.
		// mTaskColor 0 and mTagColor 0x00ff00 give 0xff00ff00.
		return 0xff000000 | (mTaskColor != 0 ? mTaskColor : (mTagColor != 0? mTagColor : mColor));
	}
	
	/**
	 * Returns "" for a null or empty title, never null, so it can go straight into comparisons.
	 */
	public String getCompareTitle() {
		if (TextUtils.isEmpty(mTitle))
			return "";
		return mTitle;
	}
	
	public CharSequence getTitle() {
		return mTitle;
	}
	
	/**
	 * Gets a subtitle to use for dropdowns or full views.
	 */
	public CharSequence getSubTitle() {
		return "";
	}
	
	public boolean isRepeating() {
		// Any non-null rule counts as repeating, an empty string included.
		return mRRule != null;
	}
	
	public boolean hasAlarm() {
		return mHasAlarm;
	}
	
	public boolean hasNote() {
		return mHasNote;
	}
	
	public boolean isCompleted() {
		return mCompleted != 0;
	}
	
	public long getDateCompleted() {
		return mCompleted;
	}
	
	public boolean isStarred() {
		return mStarred;
	}
	
	public int getImportance() {
		return mImportance;
	}
		
	public int getStartDay() {
		return mStartDay;
	}

	public int getEndDay() {
		return mEndDay;
	}
	
	public boolean getStartDateWithTime() {
		return mStartDateWithTime;
	}
	
	public boolean getEndDateWithTime() {
		return mEndDateWithTime;
	}	

	public long getStartMillis() {
		return mStartDate;
	}
	
	public long getMillis() {
		// Prefers the start date and falls back to the end date; getDate prefers the end instead.
		return mStartDate == 0 ? mEndDate : mStartDate;
	}
	
	public long getEndMillis() {
		return mEndDate;
	}

	public int getDay() {
		// Prefers the end day and falls back to the start day; 0 when both are unset.
		return mEndDay == 0 ? mStartDay : mEndDay;
	}
	
	public long getDate() {
		return mEndDate == 0 ? mStartDate : mEndDate;
	}
	
	public boolean getDateWithTime() {
		// Takes the with-time flag of whichever date getDate returns.
		return mEndDate != 0 ? mEndDateWithTime : mStartDateWithTime;
	}
	
	public long getFolderId() {
		return mFolderId;
	}
	
	public long getContextId() {
		return mContextId;
	}
	
	public String getFolderTitle() {
		return mFolderTitle;
	}
	
	public String getContextTitle() {
		return mContextTitle;
	}
	
	public int getAction() {
		return mAction;
	}
	
	public String getUniqueId() {
		return String.valueOf(mId);
	}

	public boolean isOverdue(int todayJulianDay) {
		// Only open tasks with an end date can be overdue; a timed end compares millis with now
		// and a date-only end compares Julian days, so a date-only task is not overdue on its own
		// end day.
		return !isCompleted() && mEndDate != 0 && (mEndDateWithTime ? mEndDate < System.currentTimeMillis() : mEndDay < todayJulianDay);
	}
	
	public boolean isUndated() {
		return mStartDate == 0 && mEndDate == 0;
	}
	
	public boolean isNextAction() {
		return mAction == ACTION_NEXT_ACTION;
	}
	
	public int getStartTime() {
		// Computed lazily, as loaded tasks start with -1 minutes.
		computeMinutes();
		return mStartMinutes;
	}
	
	public int getEndTime() {
		computeMinutes();
		return mEndMinutes;
	}
	
	/**
	 * Values 1 to 4 map to the theme's importance colors; 0 (none) and anything out of range give
	 * 0.
	 */
	public static int getImportanceColor(ThemePrefs prefs, int importance) {
		switch (importance) {
			case 1:
				return prefs.getColor(ThemePrefs.COLOR_IMP_LOW);
			case 2:
				return prefs.getColor(ThemePrefs.COLOR_IMP_NORMAL);
			case 3:
				return prefs.getColor(ThemePrefs.COLOR_IMP_HIGH);
			case 4:
				return prefs.getColor(ThemePrefs.COLOR_IMP_TOP);
			default:
				return 0;
		}
	}
	
	/**
	 * Example: start 10:00 and end 14:00 on one day draw as timed; a timed start on day 5 with an
	 * end on day 6 draws as all day, as does a timed start with no end date.
	 */
	public boolean drawAsAllDay() {
		// Without any time part the task is drawn as all day
		if (mStartDateWithTime || mEndDateWithTime) {
			if (mStartDate == 0)
				return !mEndDateWithTime; // if no startdate, shows as all day if endDate has also no time
			
			if (mEndDate == 0)
				return true; // if no enddate, always shows as all day
			
			return mEndDay == mStartDay ? false : true; // draw as all day only if end and start are on different days
		}
		
		return true;
	}
	
	/**
	 * Like drawAsAllDay except when both dates carry a time, where the gap in millis decides
	 * instead of the day numbers; e.g. 22:00 to 09:00 the next day is 11 hours apart, so it draws
	 * as all day but sorts as timed.
	 */
	public boolean sortAsAllDay() {		
		if (mStartDateWithTime || mEndDateWithTime) {
			if (mStartDate == 0)
				return !mEndDateWithTime; // if no startdate, sorts as all day if endDate has also no time
			
			// If no enddate, sort as all day
			if (mEndDate == 0)
				return true;
				
			// Both dates with time: sort as all day only if they are more than one day (in millis) apart
			if (mStartDateWithTime && mEndDateWithTime)
				return mEndDate - mStartDate <= 86400000L ? false : true;
			
			return mEndDay == mStartDay ? false : true; // sort with time only if end and start are on the same day
		}
		
		return true;
	}

	/**
	 * Builds a temporary task from the values, so unsaved values get the same rule as stored rows.
	 */
	public static boolean drawAsAllDay(ContentValues values) {
		return generateTaskFromCV(values).drawAsAllDay();
	}
	
	/**
	 * Performs conversion of the start and end times to the appropriate minutes.
	 */
	public void computeMinutes() {
		// Recomputes both only while either is still -1, so once filled the minutes stay cached
		// even if the dates are changed later.
		if (mStartMinutes == -1 || mEndMinutes == -1) {
			mStartMinutes = UtilsDate.computeMinutes(mStartDate);
			mEndMinutes = UtilsDate.computeMinutes(mEndDate);
		}
	}
	
	// Private ===================================================================================================================
	
	private ModelTask() {
	}
	
	// Public ===================================================================================================================
	
	/**
	 * Load a specific task
	 */
	public static BaseModel loadTask(Context context, long taskId) {
		// Goes through tasksQuery, so a task with visible=0 returns null just like a missing id.
		ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
		Cursor cursor = null;
		try {
			cursor = tasksQuery(context.getContentResolver(), TASK_PROJECTION, 0, 0, "_id=" + taskId, null, SORT_TASKS_BY);
			// Day bounds of 0 make buildTasksFromCursor skip its interval test and keep every row.
			buildTasksFromCursor(tasks, cursor, context, 0, 0);
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		
		return tasks.size() > 0 ? tasks.get(0) : null;
	}
	
	/**
	 * Load task collection
	 */
	public static void loadTasks(Context context, ArrayList<BaseModel> tasks, int day, int count, int loaderId, AtomicInteger seq) {
		
		// Unless calendarShowCompleted is set the query itself drops completed tasks, so the
		// completed-in-interval rule in buildTasksFromCursor only applies when it is set.
		boolean showCompleted = Prefs.getInstance(context).getBoolean("calendarShowCompleted");
		// Last day is inclusive: day 100 with count 7 gives 106.
		final int end = day + count - 1;
		Cursor cursor = null;
		
		try {
			cursor = tasksQuery(context.getContentResolver(), TASK_PROJECTION, day, end, showCompleted ? null : "completed=0", null, SORT_TASKS_BY);		
			// Skip building when a newer load has been requested meanwhile
			if (seq != null && loaderId != seq.get())
				return;
			
			buildTasksFromCursor(tasks, cursor, context, day, end);
            
        }
		catch (Exception e) {
			// Errors are logged rather than thrown, so the caller keeps whatever was added before
			// the failure.
			Log.e("PIA3","loadTasks()", e);
        } 
		finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	
	/**
	 * Loads the tasks whose ids are listed, in SORT_TASKS_BY order; it queries the provider
	 * directly, without the visible=1 condition tasksQuery adds.
	 */
	public static void loadTasks(Context context, ArrayList<ModelTask> tasks, ArrayList<String> taskFilter) {
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
				PIContract.PITasks.CONTENT_URI,
				TASK_PROJECTION,
				"_id IN (" + TextUtils.join(",", taskFilter) + ")",
				null,
				SORT_TASKS_BY);
			
			// Uses the overload without interval filtering.
			buildTasksFromCursor(tasks, cursor, context);
            
        }
		catch (Exception e) {
			Log.e("PIA3","loadTasks()", e);
        } 
		finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	public static void searchTasks(Context context, ArrayList<BaseModel> tasks, String filter, String tableName, boolean searchCompleted) {
		
		StringBuffer strSynced = new StringBuffer();
		
		// Perform search first
		ContentResolver resolver = context.getContentResolver();		
		// doSearch receives the filter, the searched columns and strSynced; whatever text
		// strSynced then holds is used as the id list of the IN clause below.
		doSearch(resolver, PIContract.PITasks.CONTENT_URI, new String[] { "_id", "title", "note",
				"folder_title", "context_title" }, filter, strSynced, tableName);
		String selection = "_id IN (" + strSynced.toString() + ") ";
		 // Completed tasks are excluded unless searchCompleted is set.
		 if(!searchCompleted)
			selection += "AND completed = 0";
		
		// An empty id list skips the second query and leaves tasks as it was.
		if(strSynced.length() != 0) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, selection, null,
						"startDate, title COLLATE NOCASE ASC");
	
				buildTasksFromCursor(tasks, cursor, context, 0, 0);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
	
	
	/**
	 * Loads the tasks matching a TaskFilter, optionally cutting off tasks too far ahead, and
	 * appends them to tasks; failures are logged at info level and the list keeps what was added.
	 */
	public static void loadTasks(Context context, ArrayList<BaseModel> tasks, TaskFilter filter) {
		Cursor cursor = null;
		
		try {
			String filterSelection = filter.getFilterSelection(context);
		
			// Hide tasks lying too far in the future
			int filterId = Prefs.getInstance(context).getInt("taskHideFuture1");
			// -1 turns the cut-off off, 10 means one week, and any other value n means n times 30
			// days; e.g. 2 gives today plus 60.
			if(filterId != -1) {
				int endDay = 0;
				if(filterId == 10)
					endDay = UtilsDate.getTodayJulianDay() + 7;
				else
					endDay = UtilsDate.getTodayJulianDay() + 30 * filterId;
			
				// A task is kept when both days are within the limit or it starts within it;
				// undated tasks have both days 0 and pass the first arm. With a limit of day 160,
				// a task with days 0 and 200 is hidden, while one with days 150 and 200 is kept by
				// the second arm.
				filterSelection = "(" + filterSelection + ") AND " +
						"((startDay<=" + endDay +
							" AND endDay<=" + endDay + ") OR " +
						"(startDay<=" + endDay + " AND startDay!=0))";
			}
		
			cursor = tasksQuery(context.getContentResolver(), TASK_PROJECTION, 0, 0, filterSelection, null, SORT_TASKS_BY);
			buildTasksFromCursor(tasks, cursor, context, 0, 0);            
        }
		catch (Exception e) {
			Log.i("PIA3", "Load tasks exception", e);
        }
		finally {
            if (cursor != null) {
                cursor.close();
            }
        }		
	}

	//==============================================================================================================================
	
	/// Queries visible tasks, limited to a day range when both days are given
	private final static Cursor tasksQuery(ContentResolver cr, String[] projection, int startDay,
			int endDay, String selection, String[] selectionArgs, String orderBy) {
		
		Uri.Builder builder;
		// Both days must be non-zero to use the by-day URI, with the start and end day appended in
		// that order; otherwise the whole table is queried.
		if(startDay != 0 && endDay != 0) {
		    builder = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();
		    ContentUris.appendId(builder, startDay);
		    ContentUris.appendId(builder, endDay);
		} else
			builder = PIContract.PITasks.CONTENT_URI.buildUpon();
	    
		// visible=1 is always added, and the caller's selection is wrapped in parentheses so an OR
		// inside it cannot bypass that condition.
		selection = TextUtils.isEmpty(selection) ? "visible=1" : "(" + selection + ") AND visible=1";
		// A null order falls back to start date ascending.
		return cr.query(builder.build(), projection, selection, selectionArgs, orderBy != null ? orderBy : "startDate ASC");
	}
	

	
	//=================================================================================================================
	
    public static void buildTasksFromCursor(ArrayList<BaseModel> tasks, Cursor cursor, Context context, int startDay, int endDay) {
    	
    	// Appends one ModelTask per row; with startDay and endDay both non-zero each row must pass
    	// the interval test below, otherwise every row is kept. A null cursor or list is logged
    	// and ignored.
    	if(cursor == null || tasks == null) {
    		Log.e("PIA3", "buildTasksFromCursor: null cursor or null mModels list!");
    		return;
    	}
    	
    	if(cursor.getCount() == 0)
    		return;
        
        // Set once from the first context seen; both generate methods read these values.
        if(mNoTitleString == null) {
	        mNoTitleString = context.getResources().getString(R.string.label_no_title);
	        mNoColorColor = 0xff000000;
        }
        
        // Preferences are read only once they are needed
        Prefs p = null;
        boolean undated = false;
        boolean overdue = false;
        boolean starred = false;
        boolean undated1DayOnly = false;
        boolean overdue1DayOnly = false;
        boolean starred1DayOnly = false;
        int todayDay = 0;
            
        while (cursor.moveToNext()) {
            final ModelTask task = generateTaskFromCursor(cursor);
            
            // With a day interval tasks are added if
            // 1. they were completed during the interval, or
            // 2. they lie within the interval, or
            // 3. they are starred, undated or overdue and set to be shown today or on single days
            if(endDay != 0 && startDay != 0) {
            	// A task completed inside the interval skips the tests and is kept; e.g. with
            	// interval 100 to 106, completedDay 103 is kept even when the task has no dates.
            	if(task.mCompletedDay == 0 || task.mCompletedDay < startDay || task.mCompletedDay > endDay) {
            		if(p == null) {
            			p = Prefs.getInstance(context);
            			undated = p.getBoolean("taskUndatedToday");
            			overdue = p.getBoolean("taskOverdueToday");
            			starred = p.getBoolean("taskStarredToday");
            			undated1DayOnly = p.getBoolean("taskUndated1DayEveryday");
            			overdue1DayOnly = p.getBoolean("taskOverdue1DayEveryday");
            			starred1DayOnly = p.getBoolean("taskStarred1DayEveryday");
            			todayDay = UtilsDate.getTodayJulianDay();
            		}
            		Log.e("model.mStartDay", "" + task.mStartDay);
            		// In the interval when at least one day is set, the start is no later than
            		// endDay, and there is either no end or an end no earlier than startDay. For
            		// interval 100 to 106, days 0 and 104 give 0 <= 106 and 104 >= 100, so it is
            		// in; a task starting on 90 with no end is in every interval from then on.
            		boolean inInterval = (task.mStartDay != 0 || task.mEndDay != 0) &&
            				task.mStartDay <= endDay && (task.mEndDay == 0 || task.mEndDay >= startDay);
            		if(!inInterval) {
            			// The "Today" preferences apply only when today lies in the interval, the
            			// "1DayEveryday" ones only when the interval is a single day; e.g. a
            			// starred task outside interval 100 to 106 with today at 102 is kept when
            			// taskStarredToday is set.
            			boolean todayInInterval = todayDay >= startDay && todayDay <= endDay;
            			boolean singleDay = startDay == endDay;
            			boolean drawToday = (task.isStarred() && ((starred && todayInInterval) || (starred1DayOnly && singleDay))) ||
            					(task.isUndated() && ((undated && todayInInterval) || (undated1DayOnly && singleDay))) ||
            					(task.isOverdue(todayDay) && ((overdue && todayInInterval) || (overdue1DayOnly && singleDay)));
            			if(!drawToday)
            				continue;
            		}
            	}
            }
            
            tasks.add(task);
        }
    }
	
	
    /**
     * The same row-to-task loop without interval filtering, for lists typed as ModelTask.
     */
    public static void buildTasksFromCursor(ArrayList<ModelTask> tasks, Cursor cursor, Context context) {
    	
    	if(cursor == null || tasks == null) {
    		Log.e("PIA3", "buildTasksFromCursor: null cursor or null mModels list!");
    		return;
    	}
    	
    	if(cursor.getCount() == 0)
    		return;
        
        if(mNoTitleString == null) {
	        mNoTitleString = context.getResources().getString(R.string.label_no_title);
	        mNoColorColor = 0xff000000;
        }
            
        while (cursor.moveToNext()) {
            final ModelTask ModelTask = generateTaskFromCursor(cursor);        
            tasks.add(ModelTask);
        }
 	}
	
	// Private ==================================================================================================================================
	
	public static ModelTask generateTaskFromCV(ContentValues values) {

			// Only keys present in the values are copied, so a partial set leaves the other fields
			// at their defaults, such as 0 dates and -1 minutes.
			ModelTask task = new ModelTask();
            
        	if(values.containsKey("_id"))
        		task.mId = values.getAsLong("_id");
            
            if(values.containsKey("title"))
	            task.mTitle = values.getAsString("title");
             
            if(values.containsKey("startDate"))
            	task.mStartDate = values.getAsLong("startDate");
            
            if(values.containsKey("startDay"))
            	task.mStartDay = values.getAsInteger("startDay");
            
            if(values.containsKey("startDateWithTime"))
            	task.mStartDateWithTime = values.getAsInteger("startDateWithTime") != 0;
            
            if(values.containsKey("endDate"))
            	task.mEndDate = values.getAsLong("endDate");
            
            if(values.containsKey("endDay"))
            	task.mEndDay = values.getAsInteger("endDay");
            
            if(values.containsKey("endDateWithTime"))
            	task.mEndDateWithTime = values.getAsInteger("endDateWithTime") != 0;
            
            if(values.containsKey("completed"))
            	task.mCompleted = values.getAsLong("completed");
            
            if(values.containsKey("folder_title"))
           		task.mFolderTitle = values.getAsString("folder_title");

            if(values.containsKey("context_title"))
                task.mContextTitle = values.getAsString("context_title");

            if(values.containsKey("starred"))
            	task.mStarred = values.getAsInteger("starred") != 0;
            
            if(values.containsKey("importance"))
            	task.mImportance = values.getAsInteger("importance");
            
            if(values.containsKey("action"))
            	task.mAction = values.getAsInteger("action");
            
            if(values.containsKey("folderId"))
            	task.mFolderId = values.getAsLong("folderId");

            if(values.containsKey("contextId"))
            	task.mContextId = values.getAsLong("contextId");

            if(values.containsKey("parentId"))
            	task.mParentId = values.getAsLong("parentId");
            
            if(values.containsKey("rrule"))
            	task.mRRule = values.getAsString("rrule");
            
            if(values.containsKey("task_icon"))
            	task.mIcon = values.getAsString("task_icon");
            
            if(values.containsKey("tag_icon"))
            	task.mTagIcon = values.getAsString("tag_icon");
            
            if(values.containsKey("context_icon"))
                task.mContextIcon = values.getAsString("context_icon");

            if(values.containsKey("has_alarm"))
            	task.mHasAlarm = values.getAsInteger("has_alarm") != 0;
            
            // The whole note is available here, unlike the cursor path, which sees only a prefix.
            if(values.containsKey("note"))
            	task.mHasNote = !TextUtils.isEmpty(values.getAsString("note"));

            if(values.containsKey("calendar_id"))
            	task.mCalendarId = values.getAsLong("calendar_id");

            if(values.containsKey("completedDay"))
            	task.mCompletedDay = values.getAsInteger("completedDay");
            
            if(values.containsKey("task_color"))
            	task.mTaskColor = values.getAsInteger("task_color");
            
            if(values.containsKey("fc_priority"))
            	task.mFCPriority = values.getAsString("fc_priority");

            if(values.containsKey("progress"))
            	task.mProgress = values.getAsInteger("progress");
            
            if(values.containsKey("task_type"))
            	task.mType = values.getAsInteger("task_type");
        	
            // Fix title and colors
            if (TextUtils.isEmpty(task.mTitle)) {
            	task.mTitle = mNoTitleString;
            }
            
            // A present but null calendar_color counts as absent, and the color gets full alpha.
            if (values.containsKey("calendar_color") && values.get("calendar_color") != null) {
            	task.mColor = 0xff000000 | values.getAsInteger("calendar_color");
            } else {
            	task.mColor = mNoColorColor;
            }

            if (values.containsKey("tag_color") && values.get("tag_color") != null) {
            	task.mTagColor = values.getAsInteger("tag_color");
            } else {
            	task.mTagColor = 0;
            }

            return task;
	}
		
	/**
	 * Reads every column by its PRJ_ index, so the cursor must come from a query that uses
	 * TASK_PROJECTION; it then applies the same title and color fixes as generateTaskFromCV.
	 */
	private static ModelTask generateTaskFromCursor(Cursor cursor) {

			ModelTask task = new ModelTask();
            
        	task.mId = cursor.getLong(PRJ_ID);
            task.mTitle = cursor.getString(PRJ_TITLE);
            
            task.mStartDate = cursor.getLong(PRJ_START_DATE);
            task.mStartDay = cursor.getInt(PRJ_START_DAY);
            task.mStartDateWithTime = cursor.getInt(PRJ_START_DATE_WITH_TIME) != 0;
            
            task.mEndDate = cursor.getLong(PRJ_END_DATE);
            task.mEndDay = cursor.getInt(PRJ_END_DAY);
            task.mEndDateWithTime = cursor.getInt(PRJ_END_DATE_WITH_TIME) != 0;
            
            task.mCompleted = cursor.getLong(PRJ_COMPLETED);
            task.mFolderTitle = cursor.getString(PRJ_FOLDER_TITLE);
            task.mContextTitle = cursor.getString(PRJ_CONTEXT_TITLE);
            task.mStarred = cursor.getInt(PRJ_STARRED) != 0;
            task.mImportance = cursor.getInt(PRJ_IMPORTANCE);
            task.mAction = cursor.getInt(PRJ_ACTION);
            task.mFolderId = cursor.getLong(PRJ_FOLDER_ID);
            task.mContextId = cursor.getLong(PRJ_CONTEXT_ID);
            task.mParentId = cursor.getLong(PRJ_PARENT_ID);
            task.mRRule = cursor.getString(PRJ_RRULE);
            task.mIcon = cursor.getString(PRJ_ICON);
            task.mTagIcon = cursor.getString(PRJ_TAG_ICON);
            task.mContextIcon = cursor.getString(PRJ_CONTEXT_ICON);
            task.mHasAlarm = cursor.getInt(PRJ_HAS_ALARM) != 0;
            task.mHasNote = !TextUtils.isEmpty(cursor.getString(PRJ_NOTE));
            task.mCalendarId = cursor.getLong(PRJ_CALENDAR_ID);
            task.mCompletedDay = cursor.getInt(PRJ_COMPLETED_DAY);
            task.mTaskColor = cursor.getInt(PRJ_COLOR);
            task.mFCPriority = cursor.getString(PRJ_FC_PRIORITY);
            task.mProgress = cursor.getInt(PRJ_PROGRESS);
            task.mType = cursor.getInt(PRJ_TYPE);
                        
            // Fix title and colors
            if (TextUtils.isEmpty(task.mTitle)) {
            	task.mTitle = mNoTitleString;
            }
            
            // isNull is checked first so a row without a calendar color gets mNoColorColor instead
            // of whatever getInt returns for a null column.
            if (!cursor.isNull(PRJ_CALENDAR_COLOR)) {
            	task.mColor = 0xff000000 | cursor.getInt(PRJ_CALENDAR_COLOR);
            } else {
            	task.mColor = mNoColorColor;
            }

            if (!cursor.isNull(PRJ_TAG_COLOR)) {
            	task.mTagColor = cursor.getInt(PRJ_TAG_COLOR);
            } else {
            	task.mTagColor = 0;
            }

            return task;
	}
 	
	//===========================================================================================================================
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Fields are written in a fixed order that the Parcel constructor reads back one for one, so a
	 * field added, removed or moved here must change there in the same place. mHasChildren is not
	 * written, so it is false after unparceling.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mId);
		p.writeString(mTitle == null ? null : mTitle.toString());
		p.writeLong(mStartDate);
		p.writeInt(mStartDay);
		p.writeLong(mEndDate);
		p.writeInt(mEndDay);
		p.writeInt(mColor);
		p.writeInt(mTagColor);
		p.writeInt(mImportance);
		// The cached minutes travel too, so the receiver does not recompute them.
		p.writeInt(mStartMinutes);
		p.writeInt(mEndMinutes);
		p.writeInt(mStartDateWithTime ? 1 : 0);
		p.writeInt(mEndDateWithTime ? 1 : 0);
		p.writeLong(mCompleted);
		p.writeLong(mFolderId);
		p.writeLong(mContextId);
		p.writeString(mFolderTitle);
		p.writeString(mContextTitle);
		p.writeLong(mParentId);
		p.writeInt(mAction);
		p.writeInt(mStarred ? 1 : 0);
		p.writeString(mRRule);
		p.writeString(mIcon);
		p.writeString(mTagIcon);
		p.writeString(mContextIcon);
		p.writeInt(mHasAlarm ? 1 : 0);
		p.writeInt(mHasNote ? 1 : 0);
		p.writeLong(mCalendarId);
		p.writeInt(mCompletedDay);
		p.writeInt(mTaskColor);
		p.writeString(mFCPriority);
		p.writeInt(mProgress);
		p.writeInt(mType);
	}
  
    /**
     * Reads the fields in writeToParcel's order; booleans arrive as 1 or 0.
     */
    private ModelTask(Parcel p) {
    	this();
    	
    	mId = p.readLong();
    	mTitle = p.readString();
    	mStartDate = p.readLong();
    	mStartDay = p.readInt();
    	mEndDate = p.readLong();
    	mEndDay = p.readInt();
    	mColor = p.readInt();
    	mTagColor = p.readInt();
    	mImportance = p.readInt();
    	mStartMinutes = p.readInt();
    	mEndMinutes = p.readInt();
    	mStartDateWithTime = p.readInt() == 1 ? true : false;
    	mEndDateWithTime = p.readInt() == 1 ? true : false;
    	mCompleted = p.readLong();
    	mFolderId = p.readLong();
    	mContextId = p.readLong();
    	mFolderTitle = p.readString();
    	mContextTitle = p.readString();
    	mParentId = p.readLong();
    	mAction = p.readInt();
    	mStarred = p.readInt() == 1 ? true : false;
    	mRRule = p.readString();
    	mIcon = p.readString();
    	mTagIcon = p.readString();
    	mContextIcon = p.readString();
    	mHasAlarm = p.readInt() == 1 ? true : false;
    	mHasNote = p.readInt() == 1 ? true : false;
    	mCalendarId = p.readLong();
    	mCompletedDay = p.readInt();
    	mTaskColor = p.readInt();
    	mFCPriority = p.readString();
    	mProgress = p.readInt();
    	mType = p.readInt();
    }
	
    /**
     * Lets Android rebuild ModelTask instances from a Parcel through the private Parcel
     * constructor.
     */
    public static final Creator<ModelTask> CREATOR = new Creator<ModelTask>() {

		@Override
		public ModelTask createFromParcel(Parcel p) {
			return new ModelTask(p);		
		}
		
		@Override
		public ModelTask[] newArray(int size) {
			return new ModelTask[size];
		}
	};
	
	//===========================================================================================================================
    
	@Override
	public final Object clone() throws CloneNotSupportedException {

		// Builds a new task and copies each field, without Object.clone; object fields such as the
		// titles are shared by reference, the cached minutes are copied, and mHasChildren is not,
		// so the copy reports no children.
		ModelTask task_ = new ModelTask();
		task_.mId = mId;
		task_.mTitle = mTitle;
		task_.mStartDate = mStartDate;
		task_.mStartDay = mStartDay;
		task_.mEndDate = mEndDate;
		task_.mEndDay = mEndDay;
		task_.mColor = mColor;
		task_.mTagColor = mTagColor;
		task_.mImportance = mImportance;
		task_.mStartMinutes = mStartMinutes;
		task_.mEndMinutes = mEndMinutes;
		task_.mStartDateWithTime  = mStartDateWithTime;
		task_.mEndDateWithTime = mEndDateWithTime;
		task_.mCompleted = mCompleted;
		task_.mFolderId = mFolderId;
		task_.mContextId = mContextId;
		task_.mFolderTitle = mFolderTitle;
		task_.mContextTitle = mContextTitle;
		task_.mParentId = mParentId;
		task_.mAction = mAction;
		task_.mStarred = mStarred;
		task_.mRRule = mRRule;
		task_.mIcon = mIcon;
		task_.mTagIcon = mTagIcon;
		task_.mContextIcon = mContextIcon;
		task_.mHasAlarm = mHasAlarm;
		task_.mHasNote = mHasNote;
		task_.mCalendarId = mCalendarId;
		task_.mCompletedDay = mCompletedDay;
		task_.mTaskColor = mTaskColor;
		task_.mFCPriority = mFCPriority;
		task_.mProgress = mProgress;
		task_.mType = mType;
		
		return task_;
	}
	
	public boolean hasAttachments(Context context) {
		return hasAttachments(context, mId);
	}
	
	/**
	 * Ids of tasks with attachments, shared by every task; null means not loaded yet.
	 */
	static HashSet<Long> msTasksWithAttachments = null;
    public static boolean hasAttachments(Context context, long taskId) {
    	 
    	 // Filled by initAttachments on the first query and kept until resetAttachments, so later
    	 // changes to attachments are not seen before a reset.
    	 if (msTasksWithAttachments == null) {
    		 msTasksWithAttachments = initAttachments(context, 3);
    	 }
    	 
    	 return msTasksWithAttachments.contains(taskId);
     }
    
    public static void resetAttachments() {
    	// Dropping the set makes the next hasAttachments call load it again.
    	msTasksWithAttachments = null;
    }
}
