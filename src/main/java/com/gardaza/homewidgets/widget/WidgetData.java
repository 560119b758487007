/*
 * Loads a widget's notes, tasks and calendar event instances from content providers and arranges
 * them into day lists for display. Each entry point first rebuilds mSettings, then reads the
 * widget's "source" preference, where 1 switches every query to the demo URIs. loadDataSync
 * queries each enabled item kind into one flat list and passes it to setModelsDayMode, which
 * builds one list for the selected day, or setModels, which builds one list per day.
 * loadTasksListSync instead builds a single sorted task list. Every path replaces or refills
 * mModelList, which callers read through getModelDayList or getTasksList. loadGridViewData runs
 * its load on an AsyncTask and then broadcasts a DATA_LOADED_UPDATE intent.
 */
package com.gardaza.homewidgets.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.homewidgets.widget.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.homewidgets.widget.model.ModelComparators;
import com.gardaza.homewidgets.widget.model.ModelInstance;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.model.TagsHelper;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;
import com.gardaza.shared.GardaZaLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class WidgetData {

	/**
	 * The agenda loads today through today + 31, and setModels counts dayTo - dayFrom + 1, so the
	 * agenda gets 32 day lists.
	 */
	static final int MAX_DAYS = 31; // the widget is shown max 31 days

	public WidgetDataSettings mSettings;

	private static final long SEARCH_DURATION = 31 * 86400000L; // assumes not cross DST
	/**
	 * Appended to EVENT_SORT_ORDER as a LIMIT, so at most 503 instance rows come back.
	 */
	static final int EVENT_MAX_COUNT = 503;
	/**
	 * Set only by setModels: list i of mModelList holds the items for Julian day mFirstJulianDay +
	 * i. Day mode leaves it unchanged.
	 */
	public int mFirstJulianDay;

	/**
	 * Set to true only by loadCompleted, after a background load, and carried over by copy.
	 */
	public boolean mHasNewData = false;
	/**
	 * The collections from getTags and getTagsDetails are passed to the ItemTagDetail loaders on
	 * each task or note load.
	 */
	public TagsHelper mTaskTagsHelper = new TagsHelper();
	public TagsHelper mNotesTagsHelper = new TagsHelper();


	/**
	 * Used for the day-range task query, so it excludes completed tasks. loadTasksListSync uses
	 * the task filter instead.
	 */
	private static final String TASK_SELECTION = "visible=1 AND completed=0";
	/**
	 * Shared by both task queries. setTaskModels and the comparators re-sort the results
	 * afterwards.
	 */
	private static final String TASK_SORT_ORDER = "startDate ASC, endDate DESC, title ASC";

	// select only visible events, exclude declined events
	private static final String EVENT_SELECTION_HIDE_DECLINED_PI = "calendar_id NOT IN (%s) AND selfAttendeeStatus!=2";
	/**
	 * Chosen below Honeycomb: it drops the visible=1 condition and only hides declined events.
	 */
	private static final String EVENT_SELECTION_HIDE_DECLINED_GINGERBREAD = "selfAttendeeStatus!=2";
	/**
	 * Chosen from Honeycomb on when mACalVisibility is set. Otherwise the PI template gets
	 * mHiddenCalendars inserted as its NOT IN list.
	 */
	private static final String EVENT_SELECTION_HIDE_DECLINED = "visible=1 AND selfAttendeeStatus!=2";

	/**
	 * The two placeholders receive dayFrom and dayTo as inclusive bounds on pinDay, and only notes
	 * with completedDay 0 match.
	 */
	private static final String NOTE_SELECTION = "pinDay>=? AND pinDay<=? AND completedDay=0";

	/**
	 * The LIMIT travels inside the sort-order argument, so the provider returns the first 503
	 * instances in start order.
	 */
	private static final String EVENT_SORT_ORDER = "startDay ASC, startMinute ASC, endDay ASC, endMinute ASC LIMIT "
			+ EVENT_MAX_COUNT;

	/**
	 * Holds one inner list per day in grid and agenda mode. Day mode and task-list mode store a
	 * single list.
	 */
	ArrayList<ArrayList<BaseModel>> mModelList = new ArrayList<>();

	public ArrayList<ArrayList<BaseModel>> getModelDayList() {
		return mModelList;
	}

	/**
	 * In task-list mode the only list holds every task. The method returns null when no list has
	 * been stored yet.
	 */
	public ArrayList<BaseModel> getTasksList() {
		if (mModelList == null || mModelList.size() == 0)
			return null;
		return mModelList.get(0);
	}

	/**
	 * Creates settings only when none exist. Every load method recreates them unconditionally
	 * instead.
	 */
	public WidgetDataSettings getSettings(Context context,
			int widgetId) {
		if (mSettings == null) {
			createSettings(context, widgetId);
		}
		return mSettings;
	}

	public void createSettings(Context context, int widgetId) {
		mSettings = new WidgetDataSettings();
		mSettings.createSettings(context, widgetId, false);
	}

	/**
	 * Runs on the caller's thread. The selection combines visible=1 with the clause from the
	 * widget's "taskFilter" preference, without any day range.
	 */
	public void loadTasksListSync(final Context context,
			final int widgetId) {

		createSettings(context, widgetId);

		Prefs prefs = Prefs.getInstance(context);

		int source = prefs.getInt("source", widgetId);
		Uri contentUri = PIContract.PITasks.CONTENT_URI;
		boolean isDemo = source == 1;
		if (isDemo)
			contentUri = PIContract.PITasks.CONTENT_URI_DEMO;

		ArrayList<BaseModel> result = new ArrayList<>();

		ModelTask.TaskFilter taskFilter = new ModelTask.TaskFilter(prefs.getString("taskFilter", widgetId));

		String selection = "visible=1 AND " + taskFilter.getFilterSelection();
		Cursor cursor = context.getContentResolver().query(
			contentUri, ModelTask.TASK_PROJECTION, selection,
			null, TASK_SORT_ORDER);
		ModelTask.buildTasksFromCursor(result, cursor, context);

		ModelTask.loadParentTasks(result, context);
		if (cursor != null)
			cursor.close();
		// Fills mTaskTagsHelper's collections with the tags of the loaded tasks.
		ItemTagDetail.loadTaskTagDetails(context, result, mTaskTagsHelper.getTags(), mTaskTagsHelper.getTagsDetails());

		setTaskModels(result, context, widgetId, source);
	}

	/**
	 * Every element of result is cast to ModelTask, so the list must contain only tasks. Sorting
	 * uses the "appTaskSortOrder1" order, today's Julian day and a flag that is true when
	 * "taskImportance" is 1. Parent-child ordering is then applied on top of that sort.
	 */
	public void setTaskModels(ArrayList<BaseModel> result, final Context context, final int widgetId, int source) {
		// separating the result to tasks
		final ArrayList<ModelTask> tasksList = new ArrayList<>();
		for (BaseModel event : result) {
			tasksList.add((ModelTask) event);
		}
		// These preferences are looked up by source rather than by widget id.
		final ArrayList<TaskSortOrderInfo> sortInfo = TaskSortOrderInfo.stringToArray(InformantWidgetProvider
				.getStringPref(context, source, "appTaskSortOrder1"));
		final int jdToday = UtilsDate.getTodayJulianDay();
		final boolean fc = InformantWidgetProvider.getIntPref(context, source,
				"taskImportance") == 1;

		Collections.sort(tasksList, new Comparator<ModelTask>() {
				@Override
				public int compare(ModelTask modelTask1, ModelTask modelTask2) {
					return ModelComparators.compareTasks(modelTask1, modelTask2, sortInfo, jdToday, fc);
				}
			});

		// Copied back into a BaseModel list because sortTasksChildParentRelation and mModelList
		// take that element type.
		ArrayList<BaseModel> list = new ArrayList<>();
		for (ModelTask item: tasksList)
			list.add(item);

		ModelTask.sortTasksChildParentRelation(list);
		// The task list replaces the previous one, so getTasksList returns the most recently set
		// list.
		mModelList.clear();
		mModelList.add(list);
	}

	/**
	 * Passing the selected day as both bounds makes loadDataSync query and lay out a single day.
	 */
	public void loadDayDataSync(final Context context,
			final int widgetId) {

		createSettings(context, widgetId);

		Prefs prefs = Prefs.getInstance(context);
		int selectedDay = prefs.getInt("dayModeSelectedDay",
				widgetId);

		loadDataSync(context, widgetId, selectedDay, selectedDay);
	}

	public void loadAgendaDataSync(final Context context,
			final int widgetId) {

		createSettings(context, widgetId);

		int today = UtilsDate.getTodayJulianDay();

		loadDataSync(context, widgetId, today, today + MAX_DAYS);
	}

	/**
	 * The range grows to whole weeks. Example in month mode with Monday as the first weekday: if
	 * the month's 1st is a Wednesday, from steps back two days to Monday. to becomes the month's
	 * last day and then steps forward to that week's Sunday.
	 */
	public void loadGridViewData(Context context, int widgetId, int scrollPosition, boolean isWeek) {

		createSettings(context, widgetId);

		Prefs prefs = Prefs.getInstance(context);
		int source = prefs.getInt("source", widgetId);

		Calendar c = Calendar.getInstance();
		// The calendar starts at the day of scrollPosition. In month mode it then moves to the 1st
		// of that month.
		c.setTimeInMillis(Utils.truncateDate(UtilsDate.julianDayToDate(scrollPosition)));
		if (!isWeek)
			c.set(Calendar.DAY_OF_MONTH, 1);

		long from = c.getTime().getTime();
		long to = isWeek ? UtilsDate.addDays(from, 7) : UtilsDate.addMonthToDate(from);
		long weekFirst = 0;
		while (!UtilsDate.isFirstWeekDay(from, context, source)) {
			from = UtilsDate.addDays(from, -1);
			if (weekFirst == 0)
				weekFirst = from;
		}
		// The end from addDays or addMonthToDate is the first day past the period, so stepping
		// back one day makes it the last included day.
		to = UtilsDate.addDays(to, -1);
		while (!UtilsDate.isLastWeekDay(to, context, source)) {
			to = UtilsDate.addDays(to, 1);
		}

		// The load is asynchronous, so mModelList changes later, on the background thread.
		loadData(context, widgetId, UtilsDate.getJulianDay(from), UtilsDate.getJulianDay(to));
	}

	/**
	 * doInBackground performs the whole load, and onPostExecute then calls loadCompleted on the
	 * main thread.
	 */
	private void loadData(final Context context,
			final int widgetId, final int dayFrom, final int dayTo) {

		(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				loadDataSync(context, widgetId, dayFrom, dayTo);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				loadCompleted(context, widgetId);
			}
		}).execute();
	}

	/**
	 * Notes, tasks and events are appended to result in that order. Each kind has its own try
	 * block, so a failure is logged and the other kinds still load.
	 */
	private void loadDataSync(Context context,
			int widgetId, int dayFrom, int dayTo) {

		Prefs prefs = Prefs.getInstance(context);
		int source = prefs.getInt("source", widgetId);
		boolean isDemo = source == 1;

		ArrayList<BaseModel> result = new ArrayList<>();

		if (prefs.getBoolean("showNotes", widgetId)) {
			Cursor cursor = null;
			try {
				Uri request = isDemo ? PIContract.PINotes.CONTENT_URI_DEMO
						: PIContract.PINotes.CONTENT_URI;
				cursor = context.getContentResolver().query(request,
						ModelNote.NOTE_PROJECTION, NOTE_SELECTION,
						new String[] { String.valueOf(dayFrom),
								String.valueOf(dayTo) }, null);

				ModelNote.buildNotesFromCursor(result, cursor, context);

				// The cursor is closed before tag loading. The catch block also closes it if the
				// query or build throws.
				if (cursor != null)
					cursor.close();
				ItemTagDetail.loadNoteTagDetails(context, result, mNotesTagsHelper.getTags(),
						mNotesTagsHelper.getTagsDetails());
			} catch (Exception e) {
				if (cursor != null)
					cursor.close();
				GardaZaLog.logError("PIA3",
						"WidgetData.loadDataSync() (notes)", e);
			}
		}
		if (prefs.getBoolean("showTasks", widgetId)) {
			Cursor cursor = null;
			try {
				// The Julian day range is passed in the URI path as "from/to", not as selection
				// arguments.
				Uri uri = Uri
						.withAppendedPath(
								isDemo ? PIContract.PITasks.CONTENT_BY_DAY_URI_DEMO
										: PIContract.PITasks.CONTENT_BY_DAY_URI,
								dayFrom + "/" + dayTo);
				cursor = context.getContentResolver().query(uri,
						ModelTask.TASK_PROJECTION, TASK_SELECTION, null,
						TASK_SORT_ORDER);

				ModelTask.buildTasksFromCursor(result, prefs.getInt("source", widgetId),
						cursor, context, dayFrom, dayTo);
				if (cursor != null)
					cursor.close();
				ItemTagDetail.loadTaskTagDetails(context, result, mTaskTagsHelper.getTags(),
						mTaskTagsHelper.getTagsDetails());
			} catch (Exception e) {
				if (cursor != null)
					cursor.close();
				GardaZaLog.logError("PIA3",
						"WidgetData.loadDataSync() (tasks)", e);
			}
		}
		if (prefs.getBoolean("showEvents", widgetId)) {

			String baseSelection = EVENT_SELECTION_HIDE_DECLINED;

			if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
				// When not set, the formatted string puts mHiddenCalendars directly into the NOT
				// IN list of the selection.
				if (mSettings.mACalVisibility)
					baseSelection= EVENT_SELECTION_HIDE_DECLINED;
				else {
					baseSelection = String.format(EVENT_SELECTION_HIDE_DECLINED_PI,
						mSettings.mHiddenCalendars);
				}
			} else {
				baseSelection = EVENT_SELECTION_HIDE_DECLINED_GINGERBREAD;
			}
			String selection = baseSelection;

			// start and end are millisecond bounds built from the Julian days, and they go into
			// the URI path.
			long start = UtilsDate.julianDayToDate(dayFrom);
			long end = UtilsDate.julianDayToDate(dayTo + 1); // instance search range is
			// exclusive

			// PIInstances
			Uri eventsUri = Uri.withAppendedPath(
					isDemo ? PIOwnCalendarContract.Instances.CONTENT_URI_DEMO
							: PIOwnCalendarContract.Instances.CONTENT_URI,
					Long.toString(start) + "/" + end);
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						eventsUri, ModelInstance.EVENT_PROJECTION,
						selection, null, EVENT_SORT_ORDER);
				ArrayList<BaseModel> eventsList = new ArrayList<>();

				// Past events are included unless the widget's "hidePastEvents" preference is set.
				boolean showPast = !prefs.getBoolean("hidePastEvents", widgetId);
				ModelInstance.buildEventsFromCursor(isDemo,
						eventsList, cursor, context, dayFrom, dayTo,
						showPast);
				ModelInstance.loadTagColors(context, eventsList, isDemo);
				ModelInstance.loadEventInfo(context, eventsList, isDemo);
				// Only events that survive the widget's calendar filter reach result.
				ArrayList<BaseModel> eventsFiltered = ModelInstance.filterCalendars(eventsList, context, widgetId);

				result.addAll(eventsFiltered);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3",
						"WidgetData.loadDataSync() (events)", e);
			}

			// Closed after the try block, so the cursor is released on both success and failure.
			if (cursor != null) {
				cursor.close();
			}

		}

		// Mode 0 produces a single list for the selected day. Any other mode produces one list per
		// day in the range.
		if (isMode(0, context, widgetId))
			setModelsDayMode(result, context, source, widgetId);
		else
			setModels(dayFrom, dayTo - dayFrom + 1, result, context, widgetId);
	}

	private void loadCompleted(Context context, int widgetId) {
		mHasNewData = true;
		// The action is built from the package name, and the extra tells receivers which widget's
		// data is ready.
		Intent updateIntent = new Intent(context.getPackageName() + ".DATA_LOADED_UPDATE");
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		context.sendBroadcast(updateIntent);
	}

	private boolean isMode(int mode, Context context, int widgetId) {
		int value = Prefs.getInstance(context).getInt("mode", widgetId);

		if (value == mode)
			return true;
		else
			return false;
	}

	// set day mode list
	private void setModelsDayMode(ArrayList<BaseModel> results,
			Context context, int source, int widgetId) {

		// The selected day is read again from preferences rather than taken from the loaded range.
		// All kinds are filtered into one list.
		ArrayList<ArrayList<BaseModel>> totalModels = new ArrayList<>();
		ArrayList<BaseModel> modelsDay = new ArrayList<>();

		int selectedDay = Prefs.getInstance(context).getInt(
				"dayModeSelectedDay", widgetId);

		// When set, events are matched by their startDay/endDay fields. Otherwise they are matched
		// by the Julian days of their absolute start and end times.
		boolean localCalendar = InformantWidgetProvider.getBooleanPref(context, source, "calendarLocalTimezone");

		int taskLogic1Day = InformantWidgetProvider.getIntPref(context, source, "taskLogic1Day");
		boolean undated1Day = false, overdue1Day = false, starred1Day = false;

		// Computed on the first task not completed on the selected day, together with the 1-day
		// flags. If no such task exists it stays 0 and is passed to the comparator as 0.
		int jdToday = 0;
		for (BaseModel baseModel : results) {
			if (baseModel instanceof ModelInstance) {
				ModelInstance event = (ModelInstance) baseModel;

				if (localCalendar || event.drawAsAllDay()) {
					if (event.startDay <= selectedDay
							&& event.endDay >= selectedDay)
						modelsDay.add(event);
				} else {
					if (selectedDay >= UtilsDate.getJulianDay(event.getStartAbsoluteMillis())
							&& selectedDay <= UtilsDate.getJulianDay(event
							.getEndAbsoluteMillis())) {
						modelsDay.add(event);
					}
				}
			} else {
				if (baseModel instanceof ModelTask) {
					ModelTask task = (ModelTask) baseModel;
					// A task completed on the selected day skips every filter below and is added
					// directly.
					if (task.mCompletedDay != selectedDay) {
						if (jdToday == 0) {
							jdToday = UtilsDate.getTodayJulianDay();
							// The "Today" preferences count only when the selected day is today,
							// while the "Everyday" ones are OR-ed in for any day.
							if (jdToday == selectedDay) {
								undated1Day = InformantWidgetProvider.getBooleanPref(context, source, "taskUndatedToday");
								overdue1Day = InformantWidgetProvider.getBooleanPref(context, source, "taskOverdueToday");
								starred1Day = InformantWidgetProvider.getBooleanPref(context, source, "taskStarredToday");
							}

							undated1Day = undated1Day || InformantWidgetProvider.getBooleanPref(context, source, "taskUndated1DayEveryday");
							starred1Day = starred1Day || InformantWidgetProvider.getBooleanPref(context, source, "taskStarred1DayEveryday");
							overdue1Day = overdue1Day || InformantWidgetProvider.getBooleanPref(context, source, "taskOverdue1DayEveryday");
						}

						// tasks displayed on today or everyday-widgets are handled differently
						if ((starred1Day && task.isStarred()) || (undated1Day && task.isUndated())
								|| (overdue1Day && task.isOverdue(selectedDay))) {
							modelsDay.add(task);
							continue;
						}

						// logic "End date": show the task only on its end day
						if (taskLogic1Day != 0) {
							if (task.mEndDay != selectedDay)
								continue;
						} else {
						    // logic "Range": ignore tasks starting later or ending earlier
							if (task.mStartDay > selectedDay)
								continue;
							if (task.mEndDay != 0 && task.mEndDay < selectedDay)
								continue;
						}
						// skip tasks without start not ending on the day, and tasks without end starting later
						if ((task.mStartDay == 0 && task.mEndDay != selectedDay) ||
								(task.mEndDay == 0 && task.mStartDay > selectedDay))
							continue;
					}
					modelsDay.add(task);
				}
				else {
					// Notes appear only on their pin day. Items of any other type are dropped.
					if (baseModel instanceof ModelNote) {
						ModelNote note = (ModelNote) baseModel;
						if (note.getPinDay() == selectedDay) {
							modelsDay.add(note);
						}
						continue;
					} // baseModel is ModelNote
				}
			}
		}
		// Parent tasks are loaded before sorting so that the child-parent reordering can follow
		// the comparator sort.
		ModelTask.loadParentTasks(modelsDay, context);
		Collections.sort(modelsDay, ModelComparators.eventTaskComparator(
				TaskSortOrderInfo.stringToArray(InformantWidgetProvider.getStringPref(context, source, "appTaskSortOrder1")),
				jdToday,
				InformantWidgetProvider.getIntPref(context, source, "calendarTasks"),
				InformantWidgetProvider.getIntPref(context, source, "taskImportance")
				));
		ModelTask.sortTasksChildParentRelation(modelsDay);

		totalModels.add(modelsDay);
		mModelList = totalModels;
	}

    /*
     * Distributes the models over the days starting at startday, one list per day.
     */
	private void setModels(int startday, int totalDays, ArrayList<BaseModel> result,
			Context context, int widgetId) {

		// startday becomes list index 0, and every item is placed by its day offset from it.
		mFirstJulianDay = startday;

		// creates as many Models lists as Days
		ArrayList<ArrayList<BaseModel>> totalModels = new ArrayList<>();
		// An empty list is created for every day, so each index exists even when nothing falls on
		// it.
		for (int i = 0; i < totalDays; i++)
			totalModels.add(new ArrayList<BaseModel>());

        //if the result of search is zero
		if (result == null || result.size() == 0) {
			mModelList = totalModels;
			return;
		}

		int source = Prefs.getInstance(context).getInt("source", widgetId);
		boolean showTodayUndated = InformantWidgetProvider.getBooleanPref(context, source, "taskUndatedToday");
		boolean showTodayOverdue = InformantWidgetProvider.getBooleanPref(context, source, "taskOverdueToday");

		for ( BaseModel model: result ) {
			// skipping all but base items
			if ( !(model instanceof ModelInstance || model instanceof ModelTask || model instanceof ModelNote) )
				continue;

			// startdy is an inclusive offset and enddy an exclusive one. Example: an event on days
			// 100–102 with startday 101 gives startdy -1, which is clamped to 0, and enddy 2, so
			// it goes into lists 0 and 1.
			int startdy, enddy = 0;
			if ( model instanceof ModelInstance ) {
				ModelInstance event = (ModelInstance) model;
				startdy = event.startDay - startday;
				enddy = event.endDay - startday + 1;
			} else {
				if (model instanceof ModelNote) {
					ModelNote note = (ModelNote) model;
					startdy = note.mPinDay - startday;
					enddy = startdy + 1;
				} else {
					ModelTask task = (ModelTask) model;

					// if settings and overdue tasks - shows only in 1st day
					// this is because they would be listed in all days because they started in a past date
					if (showTodayOverdue && task.isOverdue(startday)) {
						totalModels.get(0).add(model);
						continue;
					}

					if (showTodayUndated && task.isUndated()) {
						totalModels.get(0).add(model);
						continue;
					} else {
						if (task.mStartDay == 0 && task.mEndDay == 0)
							continue;

						// A task without a start date starts at its end day. A task without an end
						// date gets enddy MAX_VALUE, which is later clamped to totalDays so the
						// task fills every day from its start.
						startdy = task.mStartDay != 0 ? task.mStartDay : task.mEndDay;
						startdy -= startday;

						enddy = task.mEndDay == 0 ? Integer.MAX_VALUE : task.mEndDay - startday + 1;
					}
				}
			}


			if (startdy >= totalDays && enddy < 0)
				continue;

			// if ( model is a task and logic is 1d single day) add item only once
			if(model instanceof ModelTask && mSettings.mTasksLogic == 0) {
				// Example: end day 105 and startday 101 give enddy 5, so the task goes only into
				// list 4. A task with no end date has enddy MAX_VALUE and is placed nowhere.
				if ( enddy > 0 && enddy <= totalDays) {
					totalModels.get(enddy - 1).add(model);
				}
				continue;
			}

			// Items that began before the range are clamped to its first day. Items starting at or
			// beyond totalDays give an empty loop or are skipped.
			if (startdy < 0)
				startdy = 0;
			if (startdy > totalDays)
				continue;

			if (enddy < 0)
				continue;
			if (enddy > totalDays)
				enddy = totalDays;

			for (int i = startdy; i < enddy; i++) {
				totalModels.get(i).add(model);
			}
		}

		// Each day list is sorted independently with the same preferences, then reordered by
		// parent-child relation.
		int sourceId = Prefs.getInstance(context).getInt("source", widgetId);
		ArrayList<TaskSortOrderInfo> sortInfo = TaskSortOrderInfo.stringToArray(InformantWidgetProvider
				.getStringPref(context, sourceId, "appTaskSortOrder1"));
		int jdToday = UtilsDate.getTodayJulianDay();
		int calendarTaskPref = InformantWidgetProvider.getIntPref(context, sourceId,
				"calendarTasks");
		int importance = InformantWidgetProvider.getIntPref(context, sourceId,
				"taskImportance");

		for (ArrayList<BaseModel> a : totalModels) {
			ModelTask.loadParentTasks(a, context);
			Collections.sort(a, ModelComparators.eventTaskComparator(sortInfo, jdToday, calendarTaskPref,
					importance));
			ModelTask.sortTasksChildParentRelation(a);
		}
		mModelList = totalModels;
	}

	/**
	 * Makes a separate instance with cloned models. The tag helpers and settings are copied
	 * through their own copy methods.
	 */
	public WidgetData copy() {
		WidgetData data = new WidgetData();
		data.mTaskTagsHelper = mTaskTagsHelper.copy();
		data.mNotesTagsHelper = mNotesTagsHelper.copy();

		data.mModelList = copyModelList();
		data.mSettings = mSettings == null ? null : mSettings.copy();
		data.mFirstJulianDay = mFirstJulianDay;
		data.mHasNewData = mHasNewData;
		return data;
	}

	private ArrayList<ArrayList<BaseModel>> copyModelList() {
		ArrayList<ArrayList<BaseModel>> copy = new ArrayList<>();
		for (ArrayList<BaseModel> list : mModelList) {
			copy.add(copyBaseModels(list));
		}
		return copy;
	}

	/**
	 * Only tasks, instances and notes are cloned, and items of any other type are left out of the
	 * copy. A CloneNotSupportedException becomes an Error.
	 */
	private ArrayList<BaseModel> copyBaseModels(ArrayList<BaseModel> list) {
		ArrayList<BaseModel> copy = new ArrayList<>();
		try {
			for (BaseModel model : list) {
				if (model instanceof ModelTask) {
					copy.add((BaseModel) ((ModelTask)model).clone() );
				}
				else if (model instanceof ModelInstance) {
					copy.add((BaseModel) ((ModelInstance)model).clone() );
				}
				else if (model instanceof ModelNote) {
					copy.add((BaseModel) ((ModelNote)model).clone() );
				}
			}
		} catch (CloneNotSupportedException e) {
			throw new Error();
		}
		return copy;
	}

}
