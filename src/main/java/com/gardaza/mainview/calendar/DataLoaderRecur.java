/*
 * Computes day colors for a single recurrence rule on a background AsyncTask instead of a database
 * query. setRRule and scroll idling call triggerDataLoad, which cancels any running task and
 * starts a new one. The task walks rule occurrences from mBaseDate and marks those inside the
 * adapter's loaded range. It publishes the start day and array together under this object's lock,
 * which getDayColors also takes.
 */
package com.gardaza.mainview.calendar;

import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.AbsListView.OnScrollListener;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.TimeZone;

public class DataLoaderRecur implements IDataLoader {
    CalendarListAdapter mAdapter;
    AsyncTask<RRule, Void, Void> mParserTask;
    long mBaseDate;
    RRule mRRule;
    int mFirstColorDay;

    /**
     * Null until the first task publishes; each published array has one slot per loaded day, null
     * where no occurrence falls.
     */
    ArrayList<Integer>[] mColors = null;

    public void setRRule(long baseDate, RRule rRule) {
        mBaseDate = baseDate;
        mRRule = rRule;
        triggerDataLoad();
    }

    @Override
    public void initWithAdapter(CalendarListAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public synchronized ArrayList<Integer> getDayColors(int julianDay) {
        if (mColors == null) {
            return null;
        }

        int diffDay = julianDay - mFirstColorDay;
        if (diffDay < 0 || diffDay >= mColors.length) {
            return null;
        }

        return mColors[diffDay];
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            if(mParserTask != null) {
                // Cancelling with interruption also cuts short the initial sleep, which ends in
                // the catch block and publishes nothing.
                mParserTask.cancel(true);
            }
        } else {
            triggerDataLoad();
        }
    }

    private void triggerDataLoad() {
        if(mParserTask != null) {
            mParserTask.cancel(true);
        }

        mParserTask = new AsyncTask<RRule, Void, Void>() {
            @Override
            protected Void doInBackground(RRule... sUrl) {
                try {
                    // Gives a newer triggerDataLoad call the chance to cancel this task before any
                    // work is done.
                    Thread.sleep(200); // Short delay before loading

                    int fljd = mAdapter.getFirstLoadedJulianDay();
                    int day_count = mAdapter.getLastLoadedJulianDay(fljd)
                            - fljd;
                    ArrayList<Integer>[] colors = new ArrayList[day_count];

                    // Without a rule an all-null array is published, clearing colors for the whole
                    // range.
                    if (sUrl == null || sUrl.length != 1 || sUrl[0] == null) {
                        synchronized (DataLoaderRecur.this) {
                            mFirstColorDay = fljd;
                            mColors = colors;
                        }
                        return null;
                    }

                    // One list holds the theme color, and every matched day points at that same
                    // list.
                    ArrayList<Integer> calculatedColor = new ArrayList<Integer>();
                    calculatedColor.add(Integer.valueOf(ThemePrefs
                            .getInstance(mAdapter.mMainActivity).getColor(
                                    30)));

                    Time selectedTime = new Time();
                    selectedTime.set(mBaseDate);
                    // Time months count from 0 and DateValue months from 1, hence the +1 here and
                    // the -1 when converting back.
                    DateValue startTime = new DateValueImpl(
                            selectedTime.year, selectedTime.month + 1,
                            selectedTime.monthDay);

                    RecurrenceIterator it = RecurrenceIteratorFactory
                            .createRecurrenceIterator(sUrl[0], startTime,
                                    TimeZone.getDefault());

                    while (it.hasNext()) {
                        DateValue nextDate = it.next();
                        int jdate = UtilsDate.getJDFromYearMonthDay(
                                nextDate.year(), nextDate.month() - 1,
                                nextDate.day());
                        // With fljd 100 and day_count 42, occurrences on days 100 to 141 are
                        // stored; the loop stops at the first occurrence after day 142.
                        if (jdate >= fljd && jdate < fljd + day_count) {
                            colors[jdate - fljd] = calculatedColor;
                        }

                        if (jdate > fljd + day_count) {
                            break;
                        }

                        // A cancelled task returns without publishing, keeping the previous
                        // colors.
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    synchronized (DataLoaderRecur.this) {
                        mFirstColorDay = fljd;
                        mColors = colors;
                    }
                } catch (Exception e) {
                }
                // After any exception the previous colors stay in place.
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... progress) {
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread only for a task that was not cancelled, so the list
                // redraws with the new colors.
                mAdapter.notifyDataSetChanged();
            }
        };
        mParserTask.execute(mRRule);
    }
}
