/*
 * Lays out one month as a vertical stack of six reusable week rows and routes work to them. init
 * picks the month from relDay, gives the rows consecutive week numbers, and hides later rows that
 * start outside that month. It then splits the available height among the visible rows and
 * re-inits them with those heights. Model loading, swipe highlighting and today lookup go only to
 * visible rows. The hit-test methods find the visible row under a y coordinate and pass it y
 * relative to that row's top.
 */
package com.gardaza.mainview.month;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;

import com.gardaza.data.model.BaseModel;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class MonthMonthView extends LinearLayout implements MonthListViewItem {
    /**
     * Upper bound on the rows a month can need; every row is created up front, and rows that are
     * not needed are hidden rather than removed.
     */
    public static final int MAX_WEEKS_IN_MONTH = 6;

    MonthListAdapter mAdapter;
    int mMonthNumber;

    public MonthMonthView(Context context, MonthListAdapter adapter) {
        super(context);
        setOrientation(VERTICAL);
        mAdapter = adapter;

        for (int i = 0; i < MAX_WEEKS_IN_MONTH; i++) {
            MonthWeekView weekView = new MonthWeekView(context, adapter);
            addView(weekView);
        }
    }

    @Override
    public void init(int relDay, int height, int orientation, int cellSize) {
        // Values below 2 return at once, leaving the rows and mMonthNumber as they were.
        if (relDay < 2)
            return;

        mMonthNumber = relDay;

        // prepare for the first week, since we may need to skip some
        int relativeWeek = UtilsDate.monthsSinceFirstDayToWeeks(relDay);
        // countWeek starts at the same week as relativeWeek and is moved along with it in the skip
        // branch, so the second, height-setting pass re-inits rows with the same week numbers as
        // the first pass.
        int countWeek = relativeWeek;

        // create the time of the month
        Time month = new Time("GMT");
        // Starts from time 0 in GMT (January 1970), adds relDay minus a fixed offset to the month
        // field, and lets normalize carry the overflow into the year: a sum of 14 gives month
        // field 14, which normalize turns into March (month 2) of 1971.
        month.set(0);
        month.month += relDay - 816;
        month.normalize(true);

        // Assign each week its number,
        // hiding any week that is not part of the month.
        int neededChildCount = 0;
        int i = 0;
        // A while loop rather than a for loop, because the skip branch re-runs index 0 without
        // advancing i.
        while (i < getChildCount()) {
            View child = getChildAt(i);

            if (child instanceof MonthWeekView) {
                MonthWeekView w = (MonthWeekView) child;
                w.init(relativeWeek, height, orientation, month.month);

                // if the first week ends before this month,
                // retry the first view with the next week
                if (w.getLastMonth() != month.month && i == 0) {
                    relativeWeek++;
                    countWeek++;
                    continue;
                }

                // the first week is always shown, later weeks starting in another month are hidden
                boolean visible;
                // Row 0 stays visible even when it starts in the previous month; a later row is
                // shown only if it starts in the target month, and the rest collapse with GONE so
                // they take no space.
                if (w.getFirstMonth() == month.month || i == 0)
                    visible = true;
                else
                    visible = false;

                child.setVisibility(visible ? View.VISIBLE : View.GONE);

                relativeWeek++;
            }
            i++;
        }

        // count how many children are visible
        for (i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                neededChildCount++;
            }
        }

        // we need to divide the size between the visible children
        int heightWithoutHeader = mAdapter.mParent.getMeasuredHeight() - MonthListView.mHeader.getMeasuredHeight() - mAdapter.mParent.mMonthYear.getMeasuredHeight();
        if (heightWithoutHeader != 0) {
            // Heights are handed to children by index from 0, one per visible row, so this matches
            // them up on the expectation that the visible rows come before the hidden ones.
            int[] heights = Utils.getSizeArray(heightWithoutHeader, neededChildCount);

            // set the height of all child views
            for (i = 0; i < heights.length; i++) {
                View child = getChildAt(i);
                if (child instanceof MonthWeekView) {
                    MonthWeekView view = (MonthWeekView) child;
                    // Second init with the same week number as the first pass but with the
                    // computed height; requestLayout makes the new height take effect.
                    view.init(countWeek, heights[i], orientation, month.month);
                    view.requestLayout();
                    countWeek++;
                }
            }
        }
    }

    /**
     * Hidden rows are skipped here and in setSwipedCells, so only the weeks shown for this month
     * receive models and swipe highlights.
     */
    @Override
    public void initModels(int month, ArrayList<ArrayList<BaseModel>> models) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.VISIBLE) {
                if (child instanceof MonthWeekView) {
                    MonthWeekView w = (MonthWeekView) child;
                    w.initModels(month, models);
                }
            }
        }
    }

    @Override
    public void setSwipedCells(Time first, Time last) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.VISIBLE) {
                if (child instanceof MonthWeekView) {
                    MonthWeekView w = (MonthWeekView) child;
                    w.setSwipedCells(first, last);
                }
            }
        }
    }

    /**
     * The y passed on is made relative to the row's top so the row can hit-test in its own
     * coordinates; this and the similar lookups below return null when y lies over no visible row.
     */
    @Override
    public Time getDayFromLocation(int x, int y) {
        MonthWeekView w = getWeekAtY(y);
        if (w != null) {
            y -= w.getTop();
            return w.getDayFromLocation(x, y);
        }
        return null;
    }

    @Override
    public Time getWeekFromLocation(int x, int y) {
        MonthWeekView w = getWeekAtY(y);
        if (w != null) {
            y -= w.getTop();
            return w.getWeekFromLocation(x, y);
        }
        return null;
    }

    @Override
    public MonthWeekView.DaysColor getDayColorFrom(int x, int y) {
        MonthWeekView w = getWeekAtY(y);
        if (w != null) {
            y -= w.getTop();
            return w.getDayColorFrom(x, y);
        }
        return null;
    }

    @Override
    public Time getFirstTime(int y) {
        MonthWeekView w = getWeekAtY(y);
        if (w != null) {
            y -= w.getTop();
            return w.getFirstTime(y);
        }
        return null;
    }

    @Override
    public Time getLastTime(int y) {
        MonthWeekView w = getWeekAtY(y);
        if (w != null) {
            y -= w.getTop();
            return w.getLastTime(y);
        }
        return null;
    }

    /**
     * Returns the index reported by the first visible row that contains today, or -1 when none
     * does; the index is the row's own and is not offset by the row's position.
     */
    @Override
    public int getTodayIndex() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (view instanceof MonthWeekView) {
                    MonthWeekView w = (MonthWeekView) view;
                    int ret = w.getTodayIndex();
                    if (ret != -1)
                        return ret;
                }
            }
        }

        return -1;
    }

    @Override
    public MonthWeekView getTodayWeek() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (view instanceof MonthWeekView) {
                    MonthWeekView w = (MonthWeekView) view;
                    if (w.getTodayIndex() != -1)
                        return w;
                }
            }
        }

        return null;
    }

    /**
     * The bounds are inclusive at both ends, so a y on the border between two rows resolves to the
     * upper one, which is checked first.
     */
    private MonthWeekView getWeekAtY(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (view.getTop() <= y && view.getBottom() >= y) {
                    if (view instanceof MonthWeekView)
                        return (MonthWeekView) view;
                }
            }
        }

        return null;
    }

    /**
     * The scan has no upper bound; rows start VISIBLE and init keeps row 0 visible, so it stops at
     * the first visible child, which the constructor made a MonthWeekView.
     */
    @Override
    public long getFirstDay() {
        int i = 0;
        while (getChildAt(i).getVisibility() != View.VISIBLE)
            i++;

        MonthWeekView week = (MonthWeekView) getChildAt(i);
        return week.getFirstDay();
    }

    @Override
    public int getFirstJulianDay() {
        int i = 0;
        while (getChildAt(i).getVisibility() != View.VISIBLE)
            i++;

        MonthWeekView week = (MonthWeekView) getChildAt(i);
        return week.getFirstJulianDay();
    }


    @Override
    public int getFirstMonth() {
        int i = 0;
        while (getChildAt(i).getVisibility() != View.VISIBLE)
            i++;

        MonthWeekView week = (MonthWeekView) getChildAt(i);
        return week.getFirstMonth();
    }

    /**
     * Scans backward from the last child to the last visible row, whose last month is where the
     * displayed range ends.
     */
    @Override
    public int getLastMonth() {
        int i = getChildCount() - 1;
        while (getChildAt(i).getVisibility() != View.VISIBLE)
            i--;

        MonthWeekView week = (MonthWeekView) getChildAt(i);
        return week.getLastMonth();
    }

}
