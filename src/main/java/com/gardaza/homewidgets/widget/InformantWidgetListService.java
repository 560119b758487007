/*
 * Turns a widget's loaded day or agenda data into the rows of its home-screen list.
 * onDataSetChanged reads the widget's mode from Prefs, loads the shared WidgetData synchronously,
 * copies it, and flattens its per-day model lists into two parallel lists: the rows and each row's
 * Julian day. getCount, getViewAt and getItemId read only those lists and the copy, which are
 * replaced together at the end of each load. Before the first load the list reports one row and
 * asks for a widget update. An empty load also yields one row, drawn as the "no items" view.
 */
package com.gardaza.homewidgets.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.listitems.EventListItem;
import com.gardaza.homewidgets.widget.listitems.EventSmallListItem;
import com.gardaza.homewidgets.widget.listitems.NoteListItem;
import com.gardaza.homewidgets.widget.listitems.NoteSmallListItem;
import com.gardaza.homewidgets.widget.listitems.TaskListItem;
import com.gardaza.homewidgets.widget.listitems.TaskSmallListItem;
import com.gardaza.homewidgets.widget.model.BaseModel;
import com.gardaza.homewidgets.widget.model.ModelInstance;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Set;

/**
 * The service which provides the rows of the Day (mode 0) and Agenda (mode 1) widgets: events,
 * tasks and notes, and in the agenda a title row before each day.
 */
public class InformantWidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The provider sets this intent's data from its own URI form, extras included, so each
        // widget id gets its own factory.
        return new DayListFactory(getApplicationContext(), intent);
    }

    public static class DayListFactory implements RemoteViewsFactory {

        private Context mContext;
        private int mAppWidgetId;
        /**
         * Copy made by the last load; getViewAt reads the settings and tag helpers from it.
         */
        WidgetData mData;
        /** Rows: a model, or an Integer Julian day for a day title; null until loaded. */
        ArrayList<Object> mRows;
        /** Julian day of each row. */
        ArrayList<Integer> mRowDays;

        protected DayListFactory(Context context, Intent intent) {
            mContext = context;
            // Without the extra the id is INVALID_APPWIDGET_ID.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        public void onCreate() {
        }

        /**
         * Runs when the list is notified of changed data. RemoteViewsFactory allows slow work
         * here, so the load is synchronous.
         */
        public void onDataSetChanged() {
            Prefs prefs = Prefs.getInstance(mContext);
            WidgetData widgetData = InformantWidgetProvider.getWidgetDataInstance(mAppWidgetId);
            // Mode 0 is the selected day and any other mode is treated as the agenda; task lists
            // use a different service.
            boolean dayMode = prefs.getInt("mode", mAppWidgetId) == 0;
            if (dayMode) {
                widgetData.loadDayDataSync(mContext, mAppWidgetId);
            } else {
                widgetData.loadAgendaDataSync(mContext, mAppWidgetId);
            }
            // Rows are built from a copy rather than the shared instance, which
            // getWidgetDataInstance also hands to the provider.
            WidgetData data = widgetData.copy();

            ArrayList<Object> rows = new ArrayList<Object>();
            ArrayList<Integer> rowDays = new ArrayList<Integer>();
            ArrayList<ArrayList<BaseModel>> days = data.getModelDayList();
            boolean showEmptyDays = prefs.getBoolean("showEmptyDays", mAppWidgetId);
            for (int i = 0; i < days.size(); i++) {
                // In day mode every list belongs to the selected day. In the agenda list i is day
                // mFirstJulianDay + i, so with first day J the list at i = 2 is day J + 2.
                int julianDay = dayMode ? prefs.getInt("dayModeSelectedDay", mAppWidgetId) : data.mFirstJulianDay + i;
                // Only the agenda gets title rows, and an empty day gets one only when
                // showEmptyDays is on. The title's day is added to rowDays too, so both lists keep
                // the same length and index.
                if (!dayMode && (days.get(i).size() > 0 || showEmptyDays)) {
                    rows.add(julianDay);
                    rowDays.add(julianDay);
                }
                for (BaseModel model : days.get(i)) {
                    rows.add(model);
                    rowDays.add(julianDay);
                }
            }
            // Fields are set only after both lists are complete, so readers never see a half-built
            // list.
            mData = data;
            mRowDays = rowDays;
            mRows = rows;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Prefs prefs = Prefs.getInstance(mContext);
            int source = prefs.getInt("source", mAppWidgetId);
            boolean showSmallItems = prefs.getBoolean("compactModeKey", mAppWidgetId);
            // getCount is at least 1, so position 0 passes even when nothing has loaded; the next
            // two branches draw that single row.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            if (mRows == null) {
                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading);
                // Event id 0 makes the fill-in open the app at the current time.
                rv.setOnClickFillInIntent(R.id.appwidget_loading,
                        InformantWidgetProvider.getLaunchFillInIntent(mContext, 0, 0, 0, source));
                return rv;
            }
            if (mRows.size() == 0) {
                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_no_items);
                rv.setOnClickFillInIntent(R.id.appwidget_no_items,
                        InformantWidgetProvider.getLaunchFillInIntent(mContext, 0, 0, 0, source));
                rv.setTextViewTextSize(R.id.appwidget_no_items, TypedValue.COMPLEX_UNIT_SP,
                        mData.mSettings.mHeaderTextSize);
                return rv;
            }
            Object row = mRows.get(position);
            // Same index as mRows, so an item row gets the day it is shown under.
            int julianDay = mRowDays.get(position);
            if (row instanceof ModelInstance) {
                ModelInstance event = (ModelInstance) row;
                return showSmallItems
                        ? new EventSmallListItem(mContext, mAppWidgetId).createWithEvent(event, mData.mSettings, julianDay)
                        : new EventListItem(mContext, mAppWidgetId).createWithEvent(event, mData.mSettings, julianDay);
            }
            if (row instanceof ModelTask) {
                ModelTask task = (ModelTask) row;
                // Tags are looked up by the task's id. A task with no entry passes null on to the
                // row.
                Set tags = mData.mTaskTagsHelper.getTags().get(task.mId);
                return showSmallItems
                        ? new TaskSmallListItem(mContext, mAppWidgetId).createWithTask(task, mData.mSettings, tags,
                                mData.mTaskTagsHelper.getTagsDetails(), julianDay)
                        : new TaskListItem(mContext, mAppWidgetId).createWithTask(task, mData.mSettings, tags,
                                mData.mTaskTagsHelper.getTagsDetails(), julianDay);
            }
            if (row instanceof ModelNote) {
                ModelNote note = (ModelNote) row;
                Set tags = mData.mNotesTagsHelper.getTags().get(note.mId);
                return showSmallItems
                        ? new NoteSmallListItem(mContext, mAppWidgetId).createWithNote(note, mData.mSettings, tags,
                                mData.mNotesTagsHelper.getTagsDetails(), julianDay)
                        : new NoteListItem(mContext, mAppWidgetId).createWithNote(note, mData.mSettings, tags,
                                mData.mNotesTagsHelper.getTagsDetails(), julianDay);
            }
            // Day title of the agenda; a tap opens the app on that day
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_day_header);
            // Only Integer rows reach this point, and they hold the day in both lists.
            long millis = UtilsDate.julianDayToDate(julianDay);
            rv.setTextViewText(R.id.appwidget_day_header, UtilsDate.formatLongDayName(mContext, millis, julianDay,
                    UtilsDate.getTodayJulianDay()));
            rv.setTextColor(R.id.appwidget_day_header, mData.mSettings.mTextColor);
            rv.setTextViewTextSize(R.id.appwidget_day_header, TypedValue.COMPLEX_UNIT_SP, mData.mSettings.mHeaderTextSize);
            rv.setOnClickFillInIntent(R.id.appwidget_day_header,
                    InformantWidgetProvider.getLaunchCalendar(millis, mContext));
            return rv;
        }

        /**
         * Loading, no items, day title, and the large and small rows of events, tasks and notes.
         */
        @Override
        public int getViewTypeCount() {
            return 9;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from getItemId, which derives them from row content rather than position.
            return true;
        }

        @Override
        public int getCount() {
            if (mRows == null) {
                // Until the data has loaded a single loading row is shown; the update loads it.
                mContext.sendBroadcast(new Intent(Utils.getWidgetUpdateAction(mContext)));
                return 1;
            }
            // An empty load still reports one row, so getViewAt can draw the "no items" view.
            return Math.max(1, mRows.size());
        }

        /**
         * Day titles get the negative day, items their kind, id and start combined.
         */
        @Override
        public long getItemId(int position) {
            // The single loading or "no items" row has no entry in mRows and gets id 0.
            if (mRows == null || position >= mRows.size()) {
                return 0;
            }
            Object row = mRows.get(position);
            if (row instanceof Integer) {
                // The title of Julian day J gets -J.
                return -(Integer) row;
            }
            BaseModel model = (BaseModel) row;
            // Kind 1 is an event, 2 a task, 3 a note. It is scaled by 31, and the 64-bit id is
            // folded to an int by XORing its high and low halves.
            long result = 31L * (row instanceof ModelInstance ? 1 : row instanceof ModelTask ? 2 : 3)
                    + (int) (model.mId ^ (model.mId >>> 32));
            // The start time is folded the same way, and the row's day is added times 961, so one
            // model shown on two days gets two ids. An event with id 5, start 0 on day J gives 31
            // * (31 + 5) + 961 * J = 1116 + 961J.
            return 31L * result + (int) (model.getStartMillis() ^ (model.getStartMillis() >>> 32))
                    + 31L * 31L * mRowDays.get(position);
        }

        @Override
        public void onDestroy() {
        }
    }
}
