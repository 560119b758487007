/*
 * Supplies per-day color lists for the calendar list by querying event instances over the
 * adapter's loaded Julian-day range through a cursor loader. initWithAdapter must run first: it
 * sets up the handler, registers for DATA_CHANGED events and obtains the loader. Data changes and
 * scroll idling go through triggerDataLoad, which debounces into mUpdateLoader; that runnable
 * rebuilds the instances URI and restarts the loader. onLoadFinished then turns the cursor into an
 * array indexed from the first loaded day. mUpdateLoader also serves as the lock shared by these
 * steps.
 */
package com.gardaza.mainview.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.AbsListView.OnScrollListener;

import com.gardaza.CalendarController;
import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.compatibility.loader.PICursorLoader;
import com.gardaza.compatibility.loader.PILoader;
import com.gardaza.compatibility.loader.PILoaderManager;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.data.model.ModelInstanceColor;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class DataLoaderEvents implements IDataLoader, PILoaderManager.LoaderCallbacks<Cursor>,
        CalendarController.EventHandler {
    private static final int LOADER_THROTTLE_DELAY = 500;
    protected static final int LOADER_DELAY = 200;
    private static final String WHERE_CALENDARS_VISIBLE = " visible =1";
    CalendarListAdapter mAdapter;
    CalendarController mController;
    Handler mHandler;
    PICursorLoader mLoader;
    private Uri mEventUri;
    int mLoaderId;
    int mLastLoadedJulianDay;
    int mFirstLoadedJulianDay;
    long[] mExcludeIds;
    /**
     * Static, so every instance of this class shares one first day and color array; setColors from
     * any instance replaces them.
     */
    static int mFirstColorDay;
    static ArrayList<Integer>[] mColors;
    /**
     * Cleared while the list scrolls so that an already posted mUpdateLoader run returns without
     * loading.
     */
    boolean mShouldLoad;

    public DataLoaderEvents(int loaderId) {
        this(loaderId, new long[] {});
    }

    public DataLoaderEvents(int loaderId, long[] excludeIds) {
        mLoaderId = loaderId;
        mExcludeIds = excludeIds;
    }

    public void setColors(int firstDay,
            ArrayList<Integer>[] colors) {
        mFirstColorDay = firstDay;
        mColors = colors;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void initWithAdapter(CalendarListAdapter adapter) {
        mAdapter = adapter;
        mHandler = new Handler();
        ActivityWithLoader activity = adapter.mMainActivity;
        mController = CalendarController
                .getInstance(adapter.mMainActivity);
        mController.registerEventHandler(2,
                this);
        // Requests the loader with mLoaderId from the activity's loader manager, with this object
        // as callbacks; the cast expects a PICursorLoader.
        mLoader = (PICursorLoader) adapter.mMainActivity
                .getMyLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public ArrayList<Integer> getDayColors(int julianDay) {
        if (mColors == null)
            return null;
        // Colors are stored by offset from mFirstColorDay, e.g. first day 2460000 and julianDay
        // 2460003 give index 3; days outside the array yield null.
        int diffDay = julianDay - mFirstColorDay;
        if (diffDay < 0 || diffDay >= mColors.length) {
            return null;
        }

        return mColors[diffDay];
    }

    /**
     * Debounces loads: each call drops any pending run and posts a fresh one 200 ms out, so a
     * burst of calls produces one reload.
     */
    private void triggerDataLoad() {
        mHandler.removeCallbacks(mUpdateLoader);
        mShouldLoad = true;
        mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
    }

    protected Runnable mUpdateLoader = new Runnable() {
        @Override
        public void run() {
            // Inside run, this is the runnable itself, so this block shares the lock taken
            // elsewhere on mUpdateLoader.
            synchronized (this) {
                if (!mShouldLoad || mLoader == null) {
                    return;
                }
                stopLoader();
                // Kept in mEventUri so onLoadFinished can discard results from earlier queries.
                mEventUri = updateUri();
                mLoader.setUri(mEventUri);
                mLoader.startLoading();
                mLoader.onContentChanged();
            }
        }
    };

    @Override
    public void onScrollStateChanged(int scrollState) {
        synchronized (mUpdateLoader) {
            // Any non-idle state cancels pending and running loads, and reloading waits until
            // scrolling stops.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                mShouldLoad = false;
                stopLoader();
            } else {
                triggerDataLoad();
            }
        }
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        if (event.eventType == CalendarController.EventType.DATA_CHANGED) {
            triggerDataLoad();
        }
    }

    @Override
    public long getSupportedEventTypes() {
        return CalendarController.EventType.DATA_CHANGED;
    }

    private void stopLoader() {
        synchronized (mUpdateLoader) {
            mHandler.removeCallbacks(mUpdateLoader);
            if (mLoader != null) {
                mLoader.stopLoading();
            }
        }
    }

    private Uri updateUri() {
        // The range is padded by one day on each side: begin is the day before the first loaded
        // day and end the day after the last, both as UTC milliseconds appended as two path
        // segments.
        mFirstLoadedJulianDay = mAdapter.getFirstLoadedJulianDay();
        Time start = new Time();
        Uri eventsUri = PIOwnCalendarContract.Instances.CONTENT_URI;
        UtilsDate.jdToTime(mFirstLoadedJulianDay - 1, start);
        long localBeginJulianDayInUTC = start.toMillis(true);
        mLastLoadedJulianDay = mAdapter
                .getLastLoadedJulianDay(mFirstLoadedJulianDay);
        UtilsDate.jdToTime(mLastLoadedJulianDay + 1, start);
        long localLastJulianDayInUTC = start.toMillis(true);

        Uri.Builder builder = eventsUri.buildUpon();
        ContentUris.appendId(builder, localBeginJulianDayInUTC);
        ContentUris.appendId(builder, localLastJulianDayInUTC);
        return builder.build();
    }

    /**
     * Adds a calendar filter from the visibility prefs, then always the attendee-status and
     * all-day filters and one exclusion per id in mExcludeIds. Hidden ids "3,5" with no exclusions
     * give "calendar_id NOT IN (3,5)  AND selfAttendeeStatus!=2 AND dispAllday=1".
     */
    protected String updateWhere(Context context) {
        Prefs prefs = Prefs.getInstance(context);
        String where = "";

        if (prefs.getBoolean("appUseACalVisibility"))
            where += WHERE_CALENDARS_VISIBLE;
        else {
            String hiddenCalIds = prefs
                    .getString("appHiddenCalendars");
            if (!TextUtils.isEmpty(hiddenCalIds))
                where += "calendar_id NOT IN (" + hiddenCalIds
                        + ") ";
        }

        // Joins only when a calendar filter was added, so the selection never starts with AND.
        if (where.length() != 0)
            where += " AND ";

        where += "selfAttendeeStatus!=2";

        where += " AND dispAllday=1";
        for (long id : mExcludeIds) {
            where += " AND _id != " + id;
        }
        return where;
    }

    @Override
    public PILoader<Cursor> onCreateLoader(int id, Bundle args) {
        synchronized (mUpdateLoader) {
            // The loader is created without a URI, which mUpdateLoader supplies later via setUri;
            // the selection is computed only here, when the loader is created.
            mEventUri = updateUri();

            String where = updateWhere(mAdapter.mMainActivity);
            PICursorLoader loader = new PICursorLoader(mAdapter.mMainActivity, null,
                    ModelInstanceColor.EVENT_PROJECTION, where, null, null);
            loader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
            return loader;
        }
    }

    @Override
    public void onLoadFinished(PILoader<Cursor> loader, Cursor data) {
        synchronized (mUpdateLoader) {
            PICursorLoader cLoader = (PICursorLoader) loader;
            // With no query recorded yet, the finished loader's URI is taken as current so its
            // result is accepted.
            if (mEventUri == null) {
                mEventUri = cLoader.getUri();
            }

            if (cLoader.getUri().compareTo(mEventUri) != 0) {
                return; // We've started a new query since this loader ran
            }

            // One slot per day of the span, e.g. first 2460000 and last 2460035 give 35 entries;
            // spans of 1000 days or more, or a non-positive first day, leave the current colors
            // unchanged.
            if (mFirstLoadedJulianDay > 0) {
                int daysCount = mLastLoadedJulianDay - mFirstLoadedJulianDay;
                if (daysCount < 1000) {
                    ArrayList<Integer>[] colors = new ArrayList[daysCount];
                    ModelInstanceColor.buildColorsFromCursor(colors, data,
                            mAdapter.mMainActivity, mFirstLoadedJulianDay,
                            mLastLoadedJulianDay);
                    setColors(mFirstLoadedJulianDay, colors);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(PILoader<Cursor> loader) {
    }
}
