package com.gardaza.mainview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.BaseTimedModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.Comparator;

public class ModelComparators {

	/**
	 * Compares explicitly rather than subtracting, so start times far apart can't overflow int and
	 * flip the sign.
	 */
	public static Comparator<BaseTimedModel> timedModelComparator() {
		return new Comparator<BaseTimedModel>() {

			@Override
			public int compare(BaseTimedModel lhs, BaseTimedModel rhs) {
				if(lhs.getStartMillis() == rhs.getStartMillis()) return 0;
				return (lhs.getStartMillis() < rhs.getStartMillis()) ? -1 : 1;
			}
		};
	}

	/**
	 * Fixed group order: trips first, then notes, then "sort as all day" items, then timed items;
	 * weather always last. Within a group, items go by date, then by title.
	 */
	private static int  commonCompare(final long calendarId, BaseModel modelA, BaseModel modelB) {
		final boolean isWeatherA = modelA instanceof ModelWeather;
		final boolean isWeatherB = modelB instanceof ModelWeather;

		// Weather is checked before anything else, so it sorts after every other kind, trips
		// included.
		if (isWeatherA && isWeatherB) {
			return 0;
		}
		else if (isWeatherA) {
			return 1;
		}
		else if (isWeatherB) {
			return -1;
		}

		final boolean isTripA = isTrip(modelA, calendarId);
		final boolean isTripB = isTrip(modelB, calendarId);
		if (isTripA && isTripB) {
			return 0;
		}
		else if (isTripA) {
			return -1;
		}
		else if (isTripB) {
			return 1;
		}

		final boolean isNoteA = (modelA instanceof ModelNote);
		final boolean isNoteB = (modelB instanceof ModelNote);
		// A note placed against any non-note model always sorts first; two notes are ordered by
		// compareNotes.
		if (isNoteA || isNoteB) {
			if (isNoteA && !isNoteB)
				return -1;
			else if (isNoteB && !isNoteA)
				return 1;

			// if both models are notes...

			ModelNote noteA = (ModelNote)modelA;
			ModelNote noteB = (ModelNote)modelB;

			return compareNotes(noteA, noteB);
		}

		final boolean sortAsAllDayA = modelA.sortAsAllDay();
		final boolean sortAsAllDayB = modelB.sortAsAllDay();
		if (sortAsAllDayA == sortAsAllDayB) {
			// Both models are "sortAsAllDay" or both are not "sortAsAllDay"

			// if both are "sort as all day" then make sure all-day events are on top. ModelTask events will be at the bottom
			if (sortAsAllDayA) {
				boolean isEventA = modelA instanceof ModelInstance;
				boolean isEventB = modelB instanceof ModelInstance;
				if (isEventA != isEventB) {
					// Put all "all-day" events on top
					return isEventA ? -1 : 1;
				}
			}


			// All-day events are grouped by start millis, and tasks by getDate().
			long dateA;
			long dateB;
			if (sortAsAllDayA) {
				// if both are "sort as all day" they will both be dates that group the items
				if (modelA instanceof ModelInstance) {
					dateA = modelA.getStartMillis();
				}
				else
					dateA = ((ModelTask)modelA).getDate();

				if (modelB instanceof ModelInstance) {
					dateB = modelB.getStartMillis();
				}
				else
					dateB = ((ModelTask)modelB).getDate();
			}
			else {
				// if both are not "sort as all day" they will both have times
				dateA = modelA.getMillis();
				dateB = modelB.getMillis();
			}
			// group everything by date... then sort by title
			if (dateA == dateB) {
				String titleA = modelA.getCompareTitle();
				String titleB = modelB.getCompareTitle();
				// Title tie-break is case-sensitive, unlike the task title sort.
				return titleA.compareTo(titleB);
			} else {
				return dateA < dateB ? -1 : 1;
			}
		}
		else {
			// If only one is "sortAsAllDay" then it sorts into separate group above the other
			return sortAsAllDayA ? -1 : 1;
		}
	}

	/**
	 * Only an event on the calendar stored under "travelcalendar" counts as a trip.
	 */
	private static boolean isTrip(BaseModel model, long calendarId) {
		if (model instanceof ModelInstance) {
			return ((ModelInstance)model).mCalendarId == calendarId;
		}
		return false;
	}

	/**
	 * Preferences and today's Julian day are read once, here. A comparator kept past midnight or
	 * past a settings change keeps the old values.
	 */
	public static Comparator<BaseModel> eventTaskComparator(Context context) {
		final Prefs prefs = Prefs.getInstance(context);
		final long calendarId = prefs.getLong("travelcalendar");
		final int calendarTasks = prefs.getInt("calendarTasks");
		// 2: tasks above events, 3: tasks below events (labels of the setting)
		if (calendarTasks == 2
				|| calendarTasks == 3) {

			final ArrayList<TaskSortOrderInfo> sortInfo = TaskSortOrderInfo.stringToArray(prefs.getString("appTaskSortOrder1"));
			final int todayJD = UtilsDate.getTodayJulianDay();
			// Only the sign of an event-against-task result depends on this. It is 1 for setting 2
			// and -1 for setting 3.
			final int order = (calendarTasks == 2) ? 1 : -1;
			// 1: Filofax-style priorities
			final boolean useFc = prefs.getInt("taskImportance") == 1;
			return new Comparator<BaseModel>() {

				@Override
				public int compare(BaseModel modelA, BaseModel modelB) {

					final boolean isWeatherA = modelA instanceof ModelWeather;
					final boolean isWeatherB = modelB instanceof ModelWeather;

					if (isWeatherA && isWeatherB) {
						return 0;
					}
					else if (isWeatherA) {
						return 1;
					}
					else if (isWeatherB) {
						return -1;
					}

					final boolean isTripA = isTrip(modelA, calendarId);
					final boolean isTripB = isTrip(modelB, calendarId);
					if (isTripA && isTripB) {
						return 0;
					}
					else if (isTripA) {
						return -1;
					}
					else if (isTripB) {
						return 1;
					}

					final boolean isNoteA = (modelA instanceof ModelNote);
					final boolean isNoteB = (modelB instanceof ModelNote);
					if (isNoteA || isNoteB) {
						if (isNoteA && !isNoteB)
							return -1;
						else if (isNoteB && !isNoteA)
							return 1;

						// if both models are notes...

						ModelNote noteA = (ModelNote)modelA;
						ModelNote noteB = (ModelNote)modelB;

						return compareNotes(noteA, noteB);
					}

					final boolean isEventA = modelA instanceof ModelInstance;
					final boolean isEventB = modelB instanceof ModelInstance;
					if (isEventA && !isEventB) {
						return order; // -1 or 1
					}
					else if (!isEventA && isEventB) {
						return -order; // 1 or -1
					}
					// Event against event uses the shared ordering; task against task uses the
					// sort keys below.
					if (isEventA || isEventB) {
						return commonCompare(calendarId, modelA, modelB);
					}

					// else it must be two tasks

					ModelTask taskA = (ModelTask)modelA;
					ModelTask taskB = (ModelTask)modelB;

					return compareTasks(taskA, taskB, sortInfo, todayJD, useFc);
				}
			};
		}
		else {
			return new Comparator<BaseModel>() {

				@Override
				public int compare(BaseModel modelA, BaseModel modelB) {
					return commonCompare(calendarId, modelA, modelB);
				}
			};
		}
	}

	/**
	 * Walks the sort keys in list order, and the first non-zero result decides. An empty list
	 * makes every pair equal. For the flag keys (starred, completed, overdue, next action, timed
	 * due date), an ascending key places the true value after the false one.
	 */
	public static int compareTasks(ModelTask lhs,  ModelTask rhs, ArrayList<TaskSortOrderInfo> sortInfo, int todayJD, boolean useFc) {
		int rc;
		Log.e("called", "compareTasks");
		for (TaskSortOrderInfo sort : sortInfo) {
			rc = 0;
			switch (sort.mFieldIndex) {
				case 0: // title
					rc = lhs.getTitle().toString().compareToIgnoreCase(rhs.getTitle().toString());
					break;

				case 1: // starred
					if (lhs.isStarred() != rhs.isStarred())
						rc = (lhs.isStarred()) ? 1 : -1;
					break;

				case 2: // due date
					int dueDayA = lhs.getDay();
					int dueDayB = rhs.getDay();

					if (dueDayA > dueDayB) {
						rc = 1;
					}
					else if (dueDayA < dueDayB)  {
						rc = -1;
					}
					else if (lhs.getDateWithTime() && rhs.getDateWithTime()) {
						long dueMillisA = lhs.getDate();
						long dueMillisB = rhs.getDate();

						if (dueMillisA > dueMillisB) {
							rc = 1;
						}
						else if (dueMillisA < dueMillisB) {
							rc = -1;
						}
					}
					break;

				case 3: // importance

					int importanceA = lhs.getImportance();
					int importanceB = rhs.getImportance();

					if (importanceA < importanceB) {
						rc = -1;
					}
					else if (importanceA > importanceB)  {
						rc = 1;
					}
					else if (useFc) {
						// Priorities are the same. Check to see if A or B have a Filofax Priority of A/B/C/D that has precedence

						long letterA = Utils.fcToLetter(lhs.mFCPriority);
						long letterB = Utils.fcToLetter(rhs.mFCPriority);

						if (letterA < letterB) {
							rc = 1;
						}
						else if (letterB < letterA) {
							rc = -1;
						}
						else {
							// Letter priorities are the same. Check to see if A or B have a Filofax Priority of 1/2/3 that has precedence

							long digitA = Utils.fcToDigit(lhs.mFCPriority);
							long digitB = Utils.fcToDigit(rhs.mFCPriority);

							if (digitA < digitB) {
								rc = 1;
							}
							else if (digitB < digitA) {
								rc = -1;
							}
						}
					}
					break;

				case 4: // completed
					if (lhs.isCompleted() != rhs.isCompleted())
						rc = (lhs.isCompleted()) ? 1 : -1;
					break;

				case 5: // no due date
					// A getDate() of 0 means no due date, and such a task sorts after dated ones
					// when ascending.
					if ((lhs.getDate() == 0) != (rhs.getDate() == 0))
						rc = (lhs.getDate() == 0) ? 1 : -1;
					break;

				case 6: // overdue
					if (lhs.isOverdue(todayJD) != rhs.isOverdue(todayJD))
						rc = (lhs.isOverdue(todayJD)) ? 1 : -1;
					break;

				case 7: // next action
					if (lhs.isNextAction() != rhs.isNextAction())
						rc = lhs.isNextAction() ? 1 : -1;
					break;

				case 8: // start date

					int startDayA = lhs.getStartDay();
					int startDayB = rhs.getStartDay();

					if (startDayA > startDayB) {
						rc = 1;
					}
					else if (startDayA < startDayB)  {
						rc = -1;
					}
					else if (lhs.getStartDateWithTime() && rhs.getStartDateWithTime()) {
						long startMillisA = lhs.getStartMillis();
						long startMillisB = rhs.getStartMillis();

						if (startMillisA > startMillisB) {
							rc = 1;
						}
						else if (startMillisA < startMillisB) {
							rc = -1;
						}
					}
					else if (lhs.getStartDateWithTime() != rhs.getStartDateWithTime()) {
						rc = (lhs.getStartDateWithTime()) ? 1 : -1;
					}
					break;

				case 9: // end date

					int endDayA = lhs.getEndDay();
					int endDayB = rhs.getEndDay();

					if (endDayA > endDayB) {
						rc = 1;
					}
					else if (endDayA < endDayB)  {
						rc = -1;
					}
					else if (lhs.getEndDateWithTime() && rhs.getEndDateWithTime()) {
						long endMillisA = lhs.getEndMillis();
						long endMillisB = rhs.getEndMillis();

						if (endMillisA > endMillisB) {
							rc = 1;
						}
						else if (endMillisA < endMillisB) {
							rc = -1;
						}
					}
					else if (lhs.getEndDateWithTime() != rhs.getEndDateWithTime()) {
						rc = (lhs.getEndDateWithTime()) ? 1 : -1;
					}
					break;

				case 10: // due date has a time
					if (lhs.getDateWithTime() != rhs.getDateWithTime())
						rc = (lhs.getDateWithTime()) ? 1 : -1;
					break;

				case 11: // Filofax letter
					if (useFc) {
						long letterA = Utils.fcToLetter(lhs.mFCPriority);
						long letterB = Utils.fcToLetter(rhs.mFCPriority);

						if (letterA < letterB) {
							rc = -1;
						}
						else if (letterB < letterA) {
							rc = 1;
						}
					}
					break;

				case 12: // Filofax digit
					if (useFc) {
						long digitA = Utils.fcToDigit(lhs.mFCPriority);
						long digitB = Utils.fcToDigit(rhs.mFCPriority);

						if (digitA < digitB) {
							rc = -1;
						}
						else if (digitB < digitA) {
							rc = 1;
						}
					}
					break;

				case 13: // has a Filofax priority
					if (TextUtils.isEmpty(lhs.mFCPriority) != TextUtils.isEmpty(rhs.mFCPriority))
						rc = !TextUtils.isEmpty(lhs.mFCPriority) ? 1 : -1;
					break;
			}
			// Descending keys just negate, so 0 stays 0 and the next key still gets its turn.
			if (sort.mAsc == false)
				rc = -rc;

			if (rc != 0)
				return rc;
		}
		return 0;
	}

	// Pinned notes come before unpinned ones; notes that are both pinned are sorted by pin date, everything else by title
	public static int compareNotes(ModelNote lhs,  ModelNote rhs) {
		// Ties on pin date fall through to title order.
		if ((lhs.mPinDate != 0) != (rhs.mPinDate != 0)) {
			return (lhs.mPinDate != 0) ? -1 : 1;
		}
		if (lhs.mPinDate != 0 && rhs.mPinDate != 0) {
			if (lhs.mPinDate > rhs.mPinDate) {
				return 1;
			}
			else if (lhs.mPinDate < rhs.mPinDate) {
				return -1;
			}
		}

		return UtilsText.compare(lhs.getTitle(), rhs.getTitle());
	}
}
