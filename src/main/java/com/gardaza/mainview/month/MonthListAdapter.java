/*
 * Supplies the rows of the month grid and holds what they draw: cell height, selected day, focus
 * month and models split per day. setModels spreads events, tasks and notes over the days of a
 * window, and getView hands each recycled week or month view that state. The adapter is also each
 * row's touch listener: a horizontal drag becomes a swipe over days of one week, ending in a day
 * menu or a selection. Other touches go to a GestureDetector for taps and long presses, which read
 * the row from mTouchedView that onTouch sets first.
 */
package com.gardaza.mainview.month;

import android.content.Context;
import android.graphics.Point;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionMenu;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

/**
 * Rows of the month grid: one MonthWeekView per week, or one MonthMonthView per month when the
 * grid scrolls by month. Tapping a day selects it and tells the listener, a horizontal drag
 * selects a run of days within a week, and a long press opens the day menu.
 */
public class MonthListAdapter extends BaseAdapter implements View.OnTouchListener {

    /**
     * Last day the grid reaches, the same bound as the year picker (January 2038).
     */
    private static final int LAST_JULIAN_DAY = 2465423;

    /**
     * Pixel bounds from Utils.scale of 40 and 300; the static max is set again by each
     * constructor.
     */
    static int MAX_CELL_HEIGHT;
    int MIN_CELL_HEIGHT;

    MonthListView mParent;
    Prefs mPrefs;
    boolean mScrollByMonth;

    private Context mContext;
    private int mCellHeight;
    private int mSelectedJulianDay;
    private int mFocusMonth;
    private int mFirstModelsDay;
    /**
     * Outer index is julian day minus mFirstModelsDay; null until setModels runs.
     */
    private ArrayList<ArrayList<BaseModel>> mDayModels;

    private GestureDetector mGestureDetector;
    private View mTouchedView;
    private int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Swipe ends as Time values; mSwipeFrom is set when a drag turns horizontal, and both are
     * cleared in finishSwipe.
     */
    private Time mSwipeFrom, mSwipeTo;
    private boolean mSwiping;

    public MonthListAdapter(MonthListView parent, int selectedJulianDay) {
        mParent = parent;
        mContext = parent.getContext();
        mPrefs = Prefs.getInstance(mContext);
        // Snap mode makes each row a whole month instead of a week.
        mScrollByMonth = mPrefs.getInt("MonthGridScrollMode") == Prefs.MONTH_GRID_SCROLL_MODE_SNAP;
        MIN_CELL_HEIGHT = Utils.scale(mContext, 40f);
        MAX_CELL_HEIGHT = Utils.scale(mContext, 300f);
        mCellHeight = mPrefs.getInt("appMonthDayHeight");
        // A stored 0 means no height was ever saved, so the scaled 90 default is used.
        if (mCellHeight == 0) {
            mCellHeight = Utils.scale(mContext, 90f);
        }
        // Clamps a stored value, for example one above MAX_CELL_HEIGHT is cut down to it.
        mCellHeight = Math.max(MIN_CELL_HEIGHT, Math.min(MAX_CELL_HEIGHT, mCellHeight));
        mSelectedJulianDay = selectedJulianDay;
        Time time = new Time();
        UtilsDate.jdToTime(selectedJulianDay, time);
        // The month of the selected day starts as the focus month that rows highlight.
        mFocusMonth = time.month;
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(mContext, new MonthGestureListener());
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * No clamping here, so callers keep the height within MIN_CELL_HEIGHT and MAX_CELL_HEIGHT.
     */
    public void setCellHeight(int height, boolean persist) {
        mCellHeight = height;
        if (persist) {
            mPrefs.setInt("appMonthDayHeight", height);
        }
        notifyDataSetChanged();
    }

    public void setSelectedDay(Time time) {
        // normalize(true) returns the millis with DST ignored, which getJulianDay turns into the
        // selected day.
        mSelectedJulianDay = UtilsDate.getJulianDay(time.normalize(true));
        notifyDataSetChanged();
    }

    public void updateFocusMonth(int month) {
        mFocusMonth = month;
        notifyDataSetChanged();
    }

    /**
     * Splits the loaded models into one list per day, from firstJulianDay for numDays days. Events
     * are placed on every day they cover, tasks on their days per pref taskLogicMonth (and on
     * their completion day), notes on their pinned day.
     */
    public void setModels(int firstJulianDay, int numDays, ArrayList<BaseModel> models) {
        ArrayList<ArrayList<BaseModel>> days = new ArrayList<ArrayList<BaseModel>>();
        // One more list than numDays because lastDay is inclusive: numDays 42 gives 43 lists,
        // indices 0 to 42.
        for (int i = 0; i <= numDays; i++) {
            days.add(new ArrayList<BaseModel>());
        }
        int lastDay = firstJulianDay + numDays;
        // With the local-timezone pref, or for all-day events, the stored day numbers are used;
        // otherwise days come from absolute start and end millis.
        boolean tzLocal = mPrefs.getBoolean("calendarLocalTimezone");
        // Any nonzero task logic puts a task only on its due day.
        boolean dueOnly = mPrefs.getInt("taskLogicMonth") != 0;

        for (BaseModel m : models) {
            int start, end;
            if (m instanceof ModelInstance) {
                ModelInstance e = (ModelInstance) m;
                start = tzLocal || e.drawAsAllDay() ? e.startDay : UtilsDate.getJulianDay(e.getStartAbsoluteMillis());
                end = tzLocal || e.drawAsAllDay() ? e.endDay : UtilsDate.getJulianDay(e.getEndAbsoluteMillis());
            } else if (m instanceof ModelTask) {
                ModelTask t = (ModelTask) m;
                // The completion day is listed whatever the logic, when it lies in the window.
                if (t.mCompletedDay >= firstJulianDay && t.mCompletedDay <= lastDay) {
                    addModel(days, t.mCompletedDay - firstJulianDay, t);
                }
                if (dueOnly) {
                    start = end = t.mEndDay;
                } else {
                    // No start day means starting on the due day, and no due day means running to
                    // lastDay; a task with both 0 gets start 0 and is skipped.
                    start = t.mStartDay != 0 ? t.mStartDay : t.mEndDay;
                    end = t.mEndDay != 0 ? t.mEndDay : lastDay;
                }
                if (start == 0) {
                    continue;
                }
            } else if (m instanceof ModelNote) {
                start = end = ((ModelNote) m).getPinDay();
                if (start == 0) {
                    continue;
                }
            } else {
                continue;
            }
            // The span is clipped to the window, so one lying wholly outside adds nothing.
            for (int jd = Math.max(start, firstJulianDay); jd <= Math.min(end, lastDay); jd++) {
                addModel(days, jd - firstJulianDay, m);
            }
        }

        mFirstModelsDay = firstJulianDay;
        mDayModels = days;
        notifyDataSetChanged();
    }

    private static void addModel(ArrayList<ArrayList<BaseModel>> days, int index, BaseModel model) {
        ArrayList<BaseModel> list = days.get(index);
        // Skips a model already on that day, such as a task whose completion day is also in its
        // span.
        if (!list.contains(model)) {
            list.add(model);
        }
    }

    public ArrayList<BaseModel> getModels(int julianDay) {
        int index = julianDay - mFirstModelsDay;
        // Before setModels, or for a day outside the window, an empty new list is returned;
        // otherwise the stored list itself.
        if (mDayModels == null || index < 0 || index >= mDayModels.size()) {
            return new ArrayList<BaseModel>();
        }
        return mDayModels.get(index);
    }

    @Override
    public int getCount() {
        if (mScrollByMonth) {
            // Counts rows from the first day up to LAST_JULIAN_DAY, plus one so its row is
            // included; week rows depend on the parent's first day of week.
            return UtilsDate.getMonthsSinceFirstDay(UtilsDate.julianDayToDate(LAST_JULIAN_DAY)) + 1;
        }
        return UtilsDate.getWeeksSinceFirstDay(LAST_JULIAN_DAY, mParent.mFirstDayOfWeek) + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item objects: getView builds each row from the adapter's own fields.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (mScrollByMonth) {
            view = convertView instanceof MonthMonthView ? convertView : new MonthMonthView(mContext, this);
        } else {
            view = convertView instanceof MonthWeekView ? convertView : new MonthWeekView(mContext, this);
        }
        // Layout params and the touch listener are set only on new views; recycled ones already
        // carry them.
        if (view != convertView) {
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            view.setClickable(true);
            view.setOnTouchListener(this);
        }

        MonthListViewItem item = (MonthListViewItem) view;
        // Every bind resets the row, so changes reach rows through notifyDataSetChanged.
        item.init(position, mCellHeight, mSelectedJulianDay, mFocusMonth);
        if (mDayModels != null) {
            item.initModels(mFirstModelsDay, mDayModels);
        }
        // Rows rebuilt during a swipe keep showing the swiped cells.
        if (mSwipeFrom != null && mSwipeTo != null) {
            item.setSwipedCells(mSwipeFrom, mSwipeTo);
        }
        view.requestLayout();
        view.invalidate();
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stored for MonthGestureListener, whose callbacks get the event but not the view.
        mTouchedView = v;
        MonthListViewItem item = (MonthListViewItem) v;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Swipes only start when the grid sits in MainActivity, which the day menu needs.
                if (!mSwiping && mParent.mParent instanceof MainActivity) {
                    float dx = Math.abs(event.getX() - mDownX);
                    float dy = Math.abs(event.getY() - mDownY);
                    // The drag must pass the touch slop and be more horizontal than vertical.
                    if (dx > mTouchSlop && dx > dy) {
                        // If the press was not on a day cell this is null and no swipe starts.
                        mSwipeFrom = item.getDayFromLocation((int) mDownX, (int) mDownY);
                        if (mSwipeFrom != null) {
                            mSwiping = true;
                            // Stops the list from scrolling while the swipe runs; finishSwipe
                            // undoes it with null.
                            mParent.setScrollingDisabled(v);
                        }
                    }
                }
                if (mSwiping) {
                    updateSwipe(item, (int) event.getX());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    finishSwipe(v, item, event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The grid takes over the events of a swipe and cancels the row's own stream.
                if (mSwiping) {
                    return true;
                }
                break;
        }

        if (mSwiping) {
            return true;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The run stays within the week where the swipe started: past its ends it stops at the
     * week's first or last day.
     */
    private void updateSwipe(MonthListViewItem item, int x) {
        Time to = item.getDayFromLocation(x, (int) mDownY);
        if (to == null) {
            // Off the day cells, the end snaps to the row's first or last day by drag direction.
            to = x < mDownX ? item.getFirstTime((int) mDownY) : item.getLastTime((int) mDownY);
        }
        // With neither found, the previous end is kept.
        if (to == null) {
            return;
        }
        mSwipeTo = to;
        item.setSwipedCells(mSwipeFrom, mSwipeTo);
        ((View) item).invalidate();
    }

    private void finishSwipe(View v, MonthListViewItem item, MotionEvent event) {
        mSwiping = false;
        mParent.setScrollingDisabled(null);
        Time from = mSwipeFrom;
        // No move past the start cell ends the run on the start day.
        Time to = mSwipeTo != null ? mSwipeTo : mSwipeFrom;
        mSwipeFrom = null;
        mSwipeTo = null;

        int fromJd = UtilsDate.getJulianDay(from.toMillis(true));
        int toJd = UtilsDate.getJulianDay(to.toMillis(true));
        // A swipe that stays on one day is handled as a tap.
        if (fromJd == toJd) {
            notifyDataSetChanged();
            daySelected(v, from);
            return;
        }
        int firstJd = Math.min(fromJd, toJd);
        // From day 100 back to 97 gives firstJd 97 and 4 days, passed as 4 * 24 * 60 = 5760
        // minutes.
        int numDays = Math.abs(toJd - fromJd) + 1;
        Point p = new Point((int) event.getX(), (int) event.getY());
        // The cast holds because a swipe only begins when the parent is a MainActivity.
        ActionMenu.showDayContextMenu((MainActivity) mParent.mParent, v, p,
                UtilsDate.julianDayToDate(firstJd), false, numDays * 24 * 60);
        notifyDataSetChanged();
    }

    private void daySelected(View v, Time day) {
        v.playSoundEffect(SoundEffectConstants.CLICK);
        int jd = UtilsDate.getJulianDay(day.toMillis(true));
        mSelectedJulianDay = jd;
        notifyDataSetChanged();
        // The true flag marks a selection made by the user's touch.
        if (mParent.mListener != null) {
            mParent.mListener.onDaySelected(jd, true);
        }
    }

    private class MonthGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            MonthListViewItem item = (MonthListViewItem) mTouchedView;
            int x = (int) event.getX(), y = (int) event.getY();
            Time day = item.getDayFromLocation(x, y);
            if (day == null) {
                // The week-number column selects the first day of the week
                day = item.getWeekFromLocation(x, y);
            }
            if (day != null) {
                daySelected(mTouchedView, day);
            }
            // Returning true consumes the tap even when no day was found.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // No menu outside MainActivity or while a swipe is running.
            if (!(mParent.mParent instanceof MainActivity) || mSwiping) {
                return;
            }
            MonthListViewItem item = (MonthListViewItem) mTouchedView;
            int x = (int) event.getX(), y = (int) event.getY();
            Time day = item.getDayFromLocation(x, y);
            if (day == null) {
                return;
            }
            Point p = new Point(x, y);
            ActionMenu.showDayContextMenu((MainActivity) mParent.mParent, mTouchedView, p,
                    day.toMillis(true), item.getDayColorFrom(x, y));
        }
    }
}
