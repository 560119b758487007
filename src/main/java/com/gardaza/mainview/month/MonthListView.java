/*
 * Shows a calendar as a month and year header, a weekday header row and a scrolling ListView whose
 * rows are weeks or, when the adapter's mScrollByMonth is set, whole months. Scroll callbacks
 * track the direction of travel and update the month shown in the header. In month mode they also
 * snap the list to a row boundary once a fling or drag stops. Each time scrolling settles, a
 * delayed runnable re-queries events, tasks and notes through three cursor loaders for a day
 * window around the first visible row. The results are merged into one shared model list, which
 * goes to the adapter once all three kinds have arrived. In week mode a pinch gesture rescales the
 * row height, and the runnable object doubles as the lock that keeps loading, clearing and merging
 * from overlapping.
 */
package com.gardaza.mainview.month;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.compatibility.loader.PICursorLoader;
import com.gardaza.compatibility.loader.PILoader;
import com.gardaza.compatibility.loader.PILoaderManager;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.CalenderViewHeader;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Acts as its own list scroll listener, loader callback target, pinch listener and controller
 * event handler, so list, gesture and data events all run through the methods below.
 */
public class MonthListView extends LinearLayout implements
        AbsListView.OnScrollListener,
        PILoaderManager.LoaderCallbacks<Cursor>,
        ScaleGestureDetector.OnScaleGestureListener,
        CalendarController.EventHandler {
    /**
     * Milliseconds to wait after scrolling goes idle before reloading; a new idle state within
     * this time cancels the pending reload and starts the wait again.
     */
    protected static final int LOADER_DELAY = 350;
    /**
     * Passed to setUpdateThrottle on every loader created here.
     */
    private static final int LOADER_THROTTLE_DELAY = 500;
    // How long the GoTo scroll animation should last
    protected static final int GOTO_SCROLL_DURATION = 100;
    // Delay before a scroll state change is processed
    protected static final int SCROLL_CHANGE_DELAY = 40;
    /**
     * Sort order for event instances: all-day events first, then by start day,
     * start minute and title.
     */
    private static final String INSTANCES_SORT_ORDER = "allDay DESC,startDay,startMinute,title";
    /**
     * Whole event filter when the calendar-visibility preference is on; "AND
     * selfAttendeeStatus!=2" is appended after it.
     */
    private static final String WHERE_EVENT_CALENDARS_VISIBLE = " visible =1";
    /**
     * Base filter for tasks and notes; further clauses are appended with " AND ".
     */
    private static final String WHERE_TASK_NOTE_CALENDARS_VISIBLE = "visible=1";
    /**
     * Added twice to the weeks counted in the load window, giving a margin on both sides of the
     * visible rows.
     */
    private static final int WEEKS_BUFFER = 4;
    /**
     * Static, so constructing another instance replaces the header seen by every instance.
     */
    public static MonthWeekView mHeader;
    /**
     * Static and set by each constructor; lower bound for the vertical pinch span, so a near-zero
     * starting span cannot produce a huge scale ratio.
     */
    public static int MIN_Y_SPAN;
    public MonthListAdapter mAdapter;
    /**
     * In goTo, if the first row starting on screen begins more than this many pixels down, one
     * fewer row counts as visible.
     */
    protected int BOTTOM_BUFFER = 20;
    /**
     * Top offset in pixels passed to setSelectionFromTop: zero in month mode, otherwise an eighth
     * of the cell height.
     */
    protected int LIST_TOP_OFFSET;
    /**
     * Month as a 0 to 11 Time.month value; updateMonthHighlight compares against it to detect a
     * change of month.
     */
    int mCurrentMonthDisplayed;
    int mCurrentYearDisplayed;
    Handler mHandler;
    int mFirstDayOfWeek;
    Paint mLinePaint;
    Drawable mTodayIndicator;
    Point mIndicatorHalfSize;
    ListView mListView;
    Time mSelectedDay;
    CalenderViewHeader mMonthYear;
    CurrentDayTracker mCurDayTracker;
    OnDaySelectedListener mListener;
    /**
     * While non-null, every touch is intercepted and forwarded to the adapter instead of scrolling
     * the list.
     */
    View mActiveView;
    ScaleGestureDetector mScaleGestureDetector;
    /**
     * Holds events, tasks and notes together; cleared at the start of each reload and handed to
     * the adapter once all three kinds are in.
     */
    ArrayList<BaseModel> mModels;
    /**
     * Row height when the pinch started; ratios in onScale are applied to it, and it is reset when
     * the height hits a limit.
     */
    int mCellHeightBeforeScaleGesture;
    float mStartingSpanY;
    /**
     * Fractional row index under the pinch focus; onScale keeps this row under the finger.
     */
    float mGestureCenterWeek;
    ActivityWithLoader mParent;
    boolean mLandscape;
    /**
     * Cleared while the list scrolls and set again by triggerReload; the reload runnable does
     * nothing while it is false.
     */
    private volatile boolean mShouldLoad = true;
    /**
     * Set by goTo and cleared when a reload runs; while it is true, updateMonthHighlight keeps the
     * month goTo chose.
     */
    private volatile boolean isManual = false;
    private Time mTempTime = new Time();
    private Time mFirstDayOfMonth = new Time();
    private Uri mEventUri;
    private Uri mNoteUri;
    private Uri mTaskUri;
    PICursorLoader mEventLoader;
    PICursorLoader mTaskLoader;
    PICursorLoader mNoteLoader;
    /**
     * Synthetic scroll offset from onScroll, compared with each new value to find the scroll
     * direction.
     */
    long mPreviousScrollPosition;
    boolean mIsScrollingUp;
    long mFirstVisibleDay;
    /**
     * Inclusive first day of the loaded window; results are ignored while it is still 0.
     */
    protected int mFirstLoadedJulianDay;
    protected int mLastLoadedJulianDay;
    /**
     * Scroll state seen before the latest change; ScrollStateRunnable uses it to detect the move
     * from scrolling to idle.
     */
    protected int mPreviousScrollState = SCROLL_STATE_IDLE;
    /**
     * The current state of the scrollView
     */
    protected int mCurrentScrollState = SCROLL_STATE_IDLE;
    protected ScrollStateRunnable mScrollStateChangedRunnable = new ScrollStateRunnable();
    /**
     * Per-kind arrival flags, reset when a reload starts; the adapter gets models only when all
     * three are true.
     */
    boolean mEventsLoaded;
    boolean mTasksLoaded;
    boolean mNotesLoaded;
    CalendarController mController;
    /**
     * Besides reloading, this object is the monitor for stopLoader, onScrollStateChanged,
     * onCreateLoader and onLoadFinished. Inside run, synchronized(this) refers to this same
     * runnable, so a reload never overlaps a merge of results.
     */
    private Runnable mUpdateLoader = new Runnable() {
        @Override
        public void run() {
            GardaZaLog.logInfo("PIA3", "MV reload thread before semaphor");
            synchronized (this) {
                GardaZaLog.logInfo("PIA3", "MV reload thread after semaphor");
                // The loaders exist only when the constructor found MonthGridPreviewMode non-zero;
                // otherwise every reload is skipped.
                if (mShouldLoad && mEventLoader != null && mTaskLoader != null && mNoteLoader != null) {
                    // Stops the loaders and drops any queued run of this runnable before the
                    // shared list is cleared.
                    stopLoader();
                    mModels.clear();

                    mEventsLoaded = false;
                    mTasksLoaded = false;
                    mNotesLoaded = false;
                    // Restart the loaders

                    mEventUri = updateUri(10);
                    // updateUri(10) also recomputes the first and last loaded days from the first
                    // visible row. It must run before updateWhere(12), whose note range uses those
                    // days.
                    mEventLoader.setUri(mEventUri);
                    mEventLoader.setSelection(updateWhere(10));
                    mEventLoader.startLoading();
                    // Each loader is started and then told its content changed, so the new Uri and
                    // selection take effect.
                    mEventLoader.onContentChanged();

                    mTaskUri = updateUri(11);
                    mTaskLoader.setUri(mTaskUri);
                    mTaskLoader.setSelection(updateWhere(11));
                    mTaskLoader.startLoading();
                    mTaskLoader.onContentChanged();

                    mNoteUri = updateUri(12);
                    mNoteLoader.setUri(mNoteUri);
                    mNoteLoader.setSelection(updateWhere(12));
                    mNoteLoader.startLoading();
                    mNoteLoader.onContentChanged();

                    // From here on, updateMonthHighlight follows the scroll position again.
                    isManual = false;
                    GardaZaLog.logInfo("PIA3", "MV reload end");
                } else {
                    GardaZaLog.logInfo("PIA3", "MV reload canceled");
                }
            }
        }
    };

    /**
     * julianDay is both the initial selected day and the day the list first scrolls to.
     */
    public MonthListView(ActivityWithLoader parent, CurrentDayTracker curDayTracker,
            int julianDay, OnDaySelectedListener callback) {
        super(parent);
        this.setOrientation(VERTICAL);
        mParent = parent;
        mCurDayTracker = curDayTracker;
        mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(parent);
        mModels = new ArrayList<BaseModel>();
        // Scales 100 units to this device through Utils.scale to form the minimum pinch span.
        MIN_Y_SPAN = Utils.scale(parent, 100.0f);
        mSelectedDay = new Time();
        UtilsDate.jdToTime(julianDay, mSelectedDay);
        mListener = callback;
        mHandler = new Handler();
        mMonthYear = new CalenderViewHeader(parent);
        mMonthYear.setViewType(CalenderViewHeader.CalendarType.TYPE_MONTH_CALENDAR);
        this.addView(mMonthYear);
        mHeader = new MonthWeekView(parent, null);
        mHeader.initHeaderMode();
        this.addView(mHeader);
        mTodayIndicator = mParent.getResources().getDrawable(R.drawable.icon_today_highlighter);
        // Half the indicator size, used to centre the drawable on a date point.
        mIndicatorHalfSize = new Point(mTodayIndicator.getIntrinsicWidth() / 2,
                mTodayIndicator.getIntrinsicHeight() / 2);
        // Anonymous subclass that draws the today indicator on top of the rows after they have
        // drawn themselves.
        mListView = new ListView(parent) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                MonthListViewItem child;
                // Rows that are not MonthListViewItem are skipped. The first row reporting a today
                // index gets the indicator, and the loop returns so it is drawn only once.
                for (int i = 0; i < this.getChildCount(); i++) {
                    View view = this.getChildAt(i);
                    if (view instanceof MonthListViewItem) {
                        child = (MonthListViewItem) view;
                    } else {
                        continue;
                    }
                    if (child.getTodayIndex() != -1) {
                        MonthWeekView todayWeek = child.getTodayWeek();
                        Point pt = todayWeek.getDatePoint(child.getTodayIndex());
                        // getDatePoint is relative to the week view, so the row's top is added.
                        // When the week view is nested inside the row, its own top inside the row
                        // is added as well.
                        pt.y += view.getTop();
                        if (view != todayWeek) {
                            pt.y += todayWeek.getTop();
                        }
                        mTodayIndicator.setBounds(pt.x - mIndicatorHalfSize.x,
                                pt.y - mIndicatorHalfSize.y,
                                pt.x + mIndicatorHalfSize.x,
                                pt.y + mIndicatorHalfSize.y);
                        mTodayIndicator.draw(canvas);
                        return;
                    }
                }
            }
        };
        this.addView(mListView);
        setUpListView();
        // The adapter starts at the selected day's Julian day, converted from its millisecond
        // time.
        mAdapter = new MonthListAdapter(this,
                UtilsDate.getJulianDay(mSelectedDay.toMillis(false)));
        // Example: with week rows 160 px tall the offset is 20 px, leaving part of the previous
        // week visible above the target row.
        LIST_TOP_OFFSET = mAdapter.mScrollByMonth ? 0 : mAdapter.getCellHeight() / 8;
        mListView.setAdapter(mAdapter);
        // forceScroll puts the list on the start day even though no rows are laid out yet.
        goTo(julianDay, false, false, true);
        mLinePaint = new Paint();
        mLinePaint.setColor(ThemePrefs.getInstance(parent).getColor(ThemePrefs.COLOR_SEPARATORS));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLandscape = Utils.isLandscape(parent);
        mScaleGestureDetector = new ScaleGestureDetector(this.getContext(), this);

        // Loaders and controller registration happen only when this preference is non-zero;
        // otherwise the loader fields stay null and the null checks in stopLoader and the reload
        // runnable skip them.
        if (Prefs.getInstance(parent).getInt("MonthGridPreviewMode") != 0) {
            int monthEventId = 20;
            // Inside MainActivity the event, task and note loaders use ids 10, 11 and 12,
            // elsewhere 20, 21 and 22; onCreateLoader and onLoadFinished accept both sets.
            if (parent instanceof MainActivity) {
                monthEventId = 10;
            }
            mEventLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(monthEventId, null, this);
            int monthTaskId = 21;
            if (parent instanceof MainActivity) {
                monthTaskId = 11;
            }
            mTaskLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(monthTaskId, null, this);
            int monthNoteId = 22;
            if (parent instanceof MainActivity) {
                monthNoteId = 12;
            }
            mNoteLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(monthNoteId, null, this);

            mController = CalendarController.getInstance(parent);
            int monthViewId = 21;
            if (parent instanceof MainActivity) {
                monthViewId = 4;
            }
            // Registered so handleEvent receives DATA_CHANGED notifications.
            mController.registerEventHandler(monthViewId, this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // In landscape a line is drawn at width minus one, so it stays inside the view's bounds on
        // its right edge.
        if (mLandscape) {
            float r = getMeasuredWidth() - 1;
            canvas.drawLine(r, 0, r, getMeasuredHeight(), mLinePaint);
        }
    }

    public void refreshDisplay() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event is fed to the detector so a pinch can begin; once one is in progress, the
        // list no longer receives the touches.
        mScaleGestureDetector.onTouchEvent(ev);
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }
        return mActiveView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActiveView != null) {
            // Moves the event from this layout's coordinates into the active view's. Example: with
            // the list at top 100 and the view at top 40, a touch at y 150 becomes y 10.
            ev.offsetLocation(-mListView.getLeft() - mActiveView.getLeft(), -mListView.getTop() - mActiveView.getTop());
            return mAdapter.onTouch(mActiveView, ev);
        }
        if (mScaleGestureDetector.isInProgress()) {
            mScaleGestureDetector.onTouchEvent(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Passing a view routes all touches to it; passing null gives scrolling back to the list.
     */
    public void setScrollingDisabled(View v) {
        mActiveView = v;
    }

    /**
     * Models for one day, as held by the adapter.
     */
    public ArrayList<BaseModel> getModels(int julianDay) {
        return mAdapter.getModels(julianDay);
    }

    /**
     * Sets all the required fields for the list view. Override this to set
     * styles again
     */
    protected void setUpListView() {
        // Configure the listview
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setItemsCanFocus(true);
        mListView.setFastScrollEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(this);
        mListView.setFadingEdgeLength(0);
        Utils.isAPI(Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Gets how many weeks should be drawn on screen
     */
    public int getNumWeeks() {
        // Not measured yet, fall back to a default
        if (getMeasuredHeight() != 0) {
            // Ceiling division, so a partly visible row counts. Example: height 700 and cell
            // height 160 give (700 + 159) / 160 = 5.
            return (getMeasuredHeight() + mAdapter.getCellHeight() - 1) / mAdapter.getCellHeight();
        } else {
            // Before measurement the height is 0, so 10 rows are assumed.
            return 10;
        }
    }

    /**
     * Same as the full goTo with forceFirstDay false.
     */
    public boolean goTo(int julianDay, boolean animate, boolean setSelected, boolean forceScroll) {
        return goTo(julianDay, animate, setSelected, forceScroll, false);
    }

    /**
     * Moves the list to the given day, optionally animating the scroll and
     * setting it as the new selected day.
     */
    public boolean goTo(int julianDay, boolean animate, boolean setSelected, boolean forceScroll,
            boolean forceFirstDay) {
        // Tells updateMonthHighlight to keep the month set here rather than derive one from the
        // scroll position.
        isManual = true;
        if (setSelected) {
            UtilsDate.jdToTime(julianDay, mSelectedDay);
            mSelectedDay.normalize(true);
        }
        UtilsDate.jdToTime(julianDay, mTempTime);
        int topPosition = 0; // Top of the first row that starts on screen
        int viewTopRow = 0;
        int viewBottomRow = 0;
        // normalize returns the target day's millisecond time, which is used for the month row
        // index.
        long targetMillis = mTempTime.normalize(true);
        Log.e("calling", "1");
        mMonthYear.setMonthYear(mTempTime);
        Date targetDate = new Date();
        targetDate.setTime(targetMillis);
        SimpleDateFormat monthYearFormatter = new SimpleDateFormat("MMMM yyyy");
        Log.e("Time", "=> " + monthYearFormatter.format(targetMillis));
        // Row index of the target, counted in months in month mode and in weeks of the configured
        // first weekday otherwise.
        int listPos = mAdapter.mScrollByMonth ? UtilsDate.getMonthsSinceFirstDay(targetMillis)
                : UtilsDate.getWeeksSinceFirstDay(julianDay - 1, mFirstDayOfWeek);

        // Find the first row whose top is on screen
        View firstView = null;
        int i = 0;
        // Walks the children until one has a non-negative top. If none does, firstView ends null
        // and the first position falls back to 0.
        while ((firstView = mListView.getChildAt(i++)) != null) {
            topPosition = firstView.getTop();
            if (topPosition >= 0) {
                break;
            }
        }
        int firstPosition = 0;
        if (firstView != null) {
            firstPosition = mListView.getPositionForView(firstView);
        }
        // listPos is a row within the ListViews that the time is located in
        int lastPosition = firstPosition + getNumWeeks() - 1;
        // Example: first position 100 with 5 rows gives a last position of 104; a top of 30 px,
        // above BOTTOM_BUFFER, lowers it to 103.
        if (topPosition > BOTTOM_BUFFER) {
            lastPosition--;
        }
        viewTopRow = firstPosition;
        viewBottomRow = lastPosition;
        if (setSelected) {
            mAdapter.setSelectedDay(mSelectedDay);
        }

        // Scroll only if the target row is not visible or scrolling is forced
        if ((listPos < viewTopRow || listPos > viewBottomRow) || forceScroll) {
            // Snaps the target row to the one containing the first of the target month instead of
            // the target day.
            if (forceFirstDay) {
                mFirstDayOfMonth.set(mTempTime);
                mFirstDayOfMonth.monthDay = 1;
                long millis = mFirstDayOfMonth.normalize(true);
                if (mAdapter.mScrollByMonth) {
                    listPos = UtilsDate.getMonthsSinceFirstDay(millis);
                } else {
                    listPos = UtilsDate
                            .getWeeksSinceFirstDay(UtilsDate.getJulianDay(millis),
                                    mFirstDayOfWeek);
                }
            }
            setMonthDisplayed(mTempTime, true);

            // Scroll to the cell
            if (animate) {
                // The animated path returns early; the list's own scroll state callbacks then
                // update the highlight and trigger the reload.
                mListView.smoothScrollToPositionFromTop(listPos, LIST_TOP_OFFSET, GOTO_SCROLL_DURATION);
                return true;
            } else {
                mListView.setSelectionFromTop(listPos, LIST_TOP_OFFSET);
                // setSelectionFromTop raises no scroll state change, so the idle handling runs
                // here to update the month and schedule a reload.
                onScrollStateChanged(mListView, SCROLL_STATE_IDLE);
            }
        } else if (setSelected) {
            setMonthDisplayed(mSelectedDay, true);
        }
        return false;
    }

    /**
     * With updateHighlight false only the month and year fields change; ScrollStateRunnable passes
     * them to the adapter, tracker and header once scrolling settles.
     */
    protected void setMonthDisplayed(Time time, boolean updateHighlight) {
        Log.e("call ", "mCurrentMonthDisplayed " + time.month);
        mCurrentMonthDisplayed = time.month;
        mCurrentYearDisplayed = time.year;
        if (updateHighlight) {
            mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
            mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);
            Log.e("calling", "2");
            mMonthYear.setMonthYear(time);
        }
    }

    /**
     * The first child is cast to MonthListViewItem, so list rows are expected to be of that type.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        MonthListViewItem child = (MonthListViewItem) view.getChildAt(0);
        if (child == null) {
            return;
        }
        // Figure out where we are
        int firstVisiblePosition = view.getFirstVisiblePosition();
        // Example: position 10, row height 160 and child bottom 120 give 1480. Only the comparison
        // with the previous value matters, and an unchanged value returns before any state is
        // stored.
        long currScroll = firstVisiblePosition * ((View) child).getHeight()
                - ((View) child).getBottom();

        mFirstVisibleDay = child.getFirstDay();

        // Track the scroll direction
        if (currScroll < mPreviousScrollPosition) {
            mIsScrollingUp = true;
        } else if (currScroll > mPreviousScrollPosition) {
            mIsScrollingUp = false;
        } else {
            return;
        }

        // Set the new position
        mPreviousScrollPosition = currScroll;
        mPreviousScrollState = mCurrentScrollState;
    }

    /**
     * Chooses the month to display from the rows now on screen, without pushing it to the adapter.
     */
    private void updateMonthHighlight() {
        if (mAdapter.mScrollByMonth) {
            // get middle month
            MonthMonthView child = (MonthMonthView) mListView.getChildAt(0);

            if (child == null) {
                return;
            }

            // In month mode the second row replaces the first once its top rises above half of
            // this view's height.
            MonthMonthView next = (MonthMonthView) mListView.getChildAt(1);
            if (next != null) {
                if (next.getTop() < (getMeasuredHeight() / 2)) {
                    child = next;
                }
            }
            // Counts months forward from the zero timestamp in GMT by the row's mMonthNumber less
            // the fixed offset; normalize then fixes the year.
            Time date = new Time("GMT");
            date.set(0);
            date.month += child.mMonthNumber - 816;
            date.normalize(true);

            setMonthDisplayed(date, false);
        } else {
            MonthListViewItem child = (MonthListViewItem) mListView.getChildAt(0);
            if (child == null) {
                return;
            }
            Log.e("call", "isManual " + isManual);
            if (!mAdapter.mScrollByMonth) {
                int index = 0;
                // Use the middle row unless the position was set manually
                if (!isManual) {
                    // Middle visible row. Example: height 700 and cell height 160 give 700 / 160 /
                    // 2 = 2.
                    index = getMeasuredHeight() / mAdapter.getCellHeight() / 2;
                }
                child = (MonthListViewItem) mListView.getChildAt(index);
            }

            if (child == null) {
                return;
            }

            // Scrolling up reads the row's first month, scrolling down its last. The difference to
            // the displayed month wraps at the year edge: 11 to 0 gives 1, 0 to 11 gives -1, and
            // otherwise 5 against 4 gives 1.
            int month = -1;
            if (mIsScrollingUp) {
                month = child.getFirstMonth();
            } else {
                month = child.getLastMonth();
            }
            // Month difference to the displayed one, wrapping around the year
            if ((mCurrentMonthDisplayed == 11) && (month == 0)) {
                month = 1;
            } else if ((mCurrentMonthDisplayed == 0) && (month == 11)) {
                month = -1;
            } else {
                month -= mCurrentMonthDisplayed;
            }
            // After goTo the month it chose is kept, so no change is made.
            if (isManual) {
                month = 0;
            }
            if (month != 0) {
                long day = child.getFirstDay();
                Time time = new Time();
                time.set(day);
                // Scrolling down takes the date a week (or month) past the row's first day.
                // Example: a week starting Jan 29 yields Feb 5, so February is shown.
                if (!mIsScrollingUp) {
                    if (mAdapter.mScrollByMonth) {
                        time.month += 1;
                    } else {
                        time.monthDay += 7;
                    }
                    time.normalize(true);
                }
                setMonthDisplayed(time, false);
            }
        }
    }

    /**
     * True from a drag or fling until the next idle state; only written in month mode. The snap
     * thread stops stepping once it is set again.
     */
    boolean mScrolling;

    /**
     * In month mode an idle state after scrolling animates the list to a whole month, then the
     * highlight, the loader state and the debounced month update are handled for every state.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mAdapter.mScrollByMonth) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    if (mScrolling) {
                        View child = view.getChildAt(0);
                        int top = Math.abs(child.getTop());
                        int bottom = Math.abs(child.getBottom());

                        final int positions[];
                        int position = 0;
                        // If the first row is at least half scrolled off, its successor is snapped
                        // to the top; otherwise the first row is pulled back down.
                        if (top >= bottom) {
                            positions = Utils.getSizeArray(bottom, 20);
                            // Running sums of the steps from Utils.getSizeArray, each turned into
                            // bottom minus the sum, give successive top offsets for the next row.
                            for (int i = 1; i < positions.length; i++) {
                                positions[i] += positions[i - 1];
                            }
                            for (int i = 0; i < positions.length; i++) {
                                positions[i] = bottom - positions[i];
                            }
                            position = view.getFirstVisiblePosition() + 1;
                        } else {
                            positions = Utils.getSizeArray(top, 20);
                            for (int i = 1; i < positions.length; i++) {
                                positions[i] += positions[i - 1];
                            }
                            // Same running sums, negated against top, give offsets that move the
                            // first row back toward the top.
                            for (int i = 0; i < positions.length; i++) {
                                positions[i] = -(top - positions[i]);
                            }
                            position = view.getFirstVisiblePosition();
                        }
                        final int position1 = position;
                        // A background thread posts one setSelectionFromTop per step to the list's
                        // handler and sleeps 10 ms between steps. It stops early if a new touch or
                        // fling sets mScrolling.
                        new Thread() {
                            @Override
                            public void run() {
                                for (int i = 0; i < positions.length && !mScrolling; i++) {
                                    final int position = positions[i];
                                    // A detached list has no handler, so steps are skipped then.
                                    if (view != null && view.getHandler() != null) {
                                        view.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ListView) view).setSelectionFromTop(position1, position);
                                                } catch (Exception ex) {
                                                    GardaZaLog.logError("PIA3", "MonthListView.view.getHendler().run()", ex);
                                                }
                                            }
                                        });
                                    }
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.start();

                    }
                    // Cleared after the snap thread starts, which lets the thread's loop run.
                    mScrolling = false;
                    break;
                case SCROLL_STATE_FLING:
                case SCROLL_STATE_TOUCH_SCROLL:
                    mScrolling = true;
                    break;
            }
        }
        updateMonthHighlight();
        // While scrolling, loading is disabled and stopped; on idle a delayed reload is queued.
        // The same lock as the reload keeps these from interleaving with it.
        synchronized (mUpdateLoader) {
            if (scrollState != SCROLL_STATE_IDLE) {
                mShouldLoad = false;
                stopLoader();
            } else {
                triggerReload();
            }
        }
        // Debounced, so ScrollStateRunnable sees only the last state within SCROLL_CHANGE_DELAY.
        mScrollStateChangedRunnable.doScrollStateChange(view, scrollState);
    }

    /**
     * Removing the pending run first means a burst of calls ends in a single reload, LOADER_DELAY
     * after the last one.
     */
    private void triggerReload() {
        GardaZaLog.logInfo("PIA3", "MV triggering reload");
        mHandler.removeCallbacks(mUpdateLoader);
        mShouldLoad = true;
        mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
    }

    /**
     * Also drops a queued reload. The monitor is reentrant, so calls from inside the reload
     * runnable do not block.
     */
    private void stopLoader() {
        synchronized (mUpdateLoader) {
            mHandler.removeCallbacks(mUpdateLoader);
            if (mEventLoader != null) {
                mEventLoader.stopLoading();
            }

            if (mTaskLoader != null) {
                mTaskLoader.stopLoading();
            }

            if (mNoteLoader != null) {
                mNoteLoader.stopLoading();
            }
        }
    }

    /**
     * Recomputes the load window from the first visible row and builds the query Uri for one
     * loader id; ids other than 10, 11 and 12 get null.
     */
    private Uri updateUri(int loaderId) {
        // Get first date
        MonthListViewItem child = (MonthListViewItem) mListView.getChildAt(0);
        if (child != null) {
            // Four weeks before the first visible row; with no rows yet, the value from
            // onCreateLoader stays.
            mFirstLoadedJulianDay = child.getFirstJulianDay() - 28; // four weeks before
        }

        // Example: 5 visible weeks are raised to 6, plus 8 buffer weeks, giving 7 × 14 = 98 days
        // after the first day.
        mLastLoadedJulianDay = mFirstLoadedJulianDay + (7 * (Math.max(getNumWeeks(), 6) + WEEKS_BUFFER + WEEKS_BUFFER));

        if (loaderId == 10) {

            // Build the new Uri to use
            UtilsDate.jdToTime(mFirstLoadedJulianDay - 1, mTempTime);
            // Events are addressed by millisecond start and end, one day wider than the window on
            // each side.
            long start = mTempTime.toMillis(true);
            UtilsDate.jdToTime(mLastLoadedJulianDay + 1, mTempTime);
            long end = mTempTime.toMillis(true);

            Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, start);
            ContentUris.appendId(builder, end);

            return builder.build();
        } else if (loaderId == 11) {

            // Tasks are addressed by Julian day, also widened by one day on each side.
            Uri.Builder builder = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, mFirstLoadedJulianDay - 1);
            ContentUris.appendId(builder, mLastLoadedJulianDay + 1);

            return builder.build();
        } else if (loaderId == 12) {
            // Notes use the plain content Uri; their day range lives in the selection instead.
            return PIContract.PINotes.CONTENT_URI;
        } else {
            return null;
        }

    }

    /**
     * Events use either calendar visibility or the hidden-id list from preferences, and always
     * exclude selfAttendeeStatus 2. Tasks use visibility plus, optionally, completed=0. Notes use
     * visibility and the pinDay range.
     */
    protected String updateWhere(int loaderId) {
        // Example with visibility off and a hidden list of "3,5": "calendar_id NOT IN (3,5)  AND
        // selfAttendeeStatus!=2". Ids without a branch return an empty selection.
        String where = "";

        if (loaderId == 10) {
            Prefs prefs = Prefs.getInstance(getContext());
            boolean isUseAppVisble = prefs.getBoolean("appUseACalVisibility");
            if (isUseAppVisble) {
                where += WHERE_EVENT_CALENDARS_VISIBLE;
            } else {
                String hiddenCalendarIds = prefs.getString("appHiddenCalendars");
                if (!TextUtils.isEmpty(hiddenCalendarIds)) {
                    where += "calendar_id NOT IN (" + hiddenCalendarIds + ") ";
                }
            }
            // A joining AND is added only if a visibility or hidden-calendar clause was written.
            if (where.length() != 0) {
                where += " AND ";
            }
            where += "selfAttendeeStatus!=2";
        } else if (loaderId == 11) {
            where = WHERE_TASK_NOTE_CALENDARS_VISIBLE;
            Prefs prefs = Prefs.getInstance(getContext());
            boolean shouldShowCompletedTasks = prefs
                    .getBoolean("calendarShowCompleted");
            // Completed tasks are filtered out unless calendarShowCompleted is set.
            if (!shouldShowCompletedTasks) {
                where += " AND completed=0";
            }

        } else if (loaderId == 12) {
            where = WHERE_TASK_NOTE_CALENDARS_VISIBLE;
            where += " AND pinDay >= "
                    + (mFirstLoadedJulianDay - 1);
            where += " AND pinDay <= "
                    + (mLastLoadedJulianDay + 1);
        }
        // Note ranges use the window fields, so updateUri must run first for the current window.
        return where;
    }

    /**
     * Builds an unstarted loader with a projection matching its kind and a null Uri; the reload
     * runnable sets the Uri later through setUri.
     */
    @Override
    public PILoader<Cursor> onCreateLoader(int id, Bundle args) {
        synchronized (mUpdateLoader) {
            // Starts the window half the visible rows before the selected day. Example: with the
            // fallback of 10 weeks that is 35 days earlier.
            mFirstLoadedJulianDay = UtilsDate.getJulianDay(mSelectedDay.toMillis(true))
                    - getNumWeeks() * 7 / 2;

            // Create new Uri to use
            mEventUri = updateUri(id);
            String where = updateWhere(id);
            PICursorLoader loader = null;
            if (id == 10 || id == 20) {
                loader = new PICursorLoader(mParent, null, ModelInstance.EVENT_PROJECTION, where, null, INSTANCES_SORT_ORDER);
            } else if (id == 11 || id == 21) {
                loader = new PICursorLoader(mParent, null, ModelTask.TASK_PROJECTION, where, null, null);
            } else if (id == 12 || id == 22) {
                loader = new PICursorLoader(mParent, null, ModelNote.NOTE_PROJECTION, where, null, null);
            }
            // Each loader delivers results at most once per LOADER_THROTTLE_DELAY.
            loader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
            return loader;
        }
    }

    @Override
    public void onLoadFinished(PILoader<Cursor> loader, Cursor data) {
        // Holds the reload lock, so results are merged only while no reload is clearing the list.
        synchronized (mUpdateLoader) {
            PICursorLoader cursorLoader = (PICursorLoader) loader;
            int initEventsCount = 20;
            int initTaskCount = 21;
            int initNotesCount = 22;
            if (cursorLoader.getId() == 10 || cursorLoader.getId() == initEventsCount) {
                if (mEventUri == null) {
                    mEventUri = cursorLoader.getUri();
                }
                // A result whose Uri differs from the current one belongs to an earlier window and
                // is dropped.
                if (cursorLoader.getUri().compareTo(mEventUri) != 0) {
                    return;
                }
                // While the window start is still 0 the result is ignored and the loaded flag
                // stays false.
                if(this.mFirstLoadedJulianDay != 0){
                    // A second result for the same kind replaces the earlier models rather than
                    // adding duplicates.
                    if (mEventsLoaded) {
                        removeModels(ModelInstance.class);
                    }
                    ModelInstance.buildEventsFromCursor(mModels, data, mParent, mFirstLoadedJulianDay, mLastLoadedJulianDay);
                    ModelInstance.loadTagColors(mParent, mModels);
                    ModelInstance.loadEventInfo(mParent, mModels);
                    mEventsLoaded = true;
                }
            } else if (cursorLoader.getId() == 11 || cursorLoader.getId() == initTaskCount) {
                if (mTaskUri == null) {
                    mTaskUri = cursorLoader.getUri();
                }
                if (cursorLoader.getUri().compareTo(mTaskUri) != 0) {
                    return;
                }
                if(this.mFirstLoadedJulianDay != 0){
                    if (mTasksLoaded) {
                        removeModels(ModelTask.class);
                    }
                    ModelTask.buildTasksFromCursor(mModels, data, mParent, mFirstLoadedJulianDay, mLastLoadedJulianDay);
                    mTasksLoaded = true;
                }
            } else if (cursorLoader.getId() == 12 || cursorLoader.getId() == initNotesCount) {
                if (mNoteUri == null) {
                    mNoteUri = cursorLoader.getUri();
                }
                if (cursorLoader.getUri().compareTo(mNoteUri) != 0) {
                    return;
                }
                if(this.mFirstLoadedJulianDay != 0){
                    if (mNotesLoaded) {
                        removeModels(ModelNote.class);
                    }
                    ModelNote.buildNotesFromCursor(mModels, data, mParent);
                    mNotesLoaded = true;
                }
            }
            GardaZaLog.logInfo("PIA3", "MV reload finished");
            // The tag filter and adapter update wait until all three kinds are in. Example: a
            // window of days 2000 to 2098 passes start 2000 and a length of 98.
            if (mEventsLoaded && mTasksLoaded && mNotesLoaded) {
                GardaZaLog.logInfo("PIA3", "MV all reloads finished");
                // apply filter if we know that list of tasks and events is
                // ready
                if (mParent instanceof MainActivity) {
                    ((MainActivity) mParent).applyTagFilter(mModels);
                }

                mAdapter.setModels(mFirstLoadedJulianDay, mLastLoadedJulianDay
                        - mFirstLoadedJulianDay, mModels);
            }
        }
    }

    /**
     * Drops the models of one kind, so a second result for the same range replaces them.
     */
    private void removeModels(Class<?> kind) {
        // Removes in place through the iterator, so other kinds keep their order.
        for (Iterator<BaseModel> it = mModels.iterator(); it.hasNext(); ) {
            if (kind.isInstance(it.next())) {
                it.remove();
            }
        }
    }

    @Override
    public void onLoaderReset(PILoader<Cursor> loader) {

    }

    private float getDetectorSpanY(ScaleGestureDetector detector) {
        // Current vertical distance between the pinch pointers.
        return detector.getCurrentSpanY();
    }

    /**
     * Pinch resizing applies only to week rows; month mode declines the gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mAdapter.mScrollByMonth) {
            return false;
        }
        float y = detector.getFocusY();
        int firstPos = mListView.getFirstVisiblePosition();
        View firstView = mListView.getChildAt(0);
        int top = firstView != null ? firstView.getTop() : 0;
        // Example: first position 100, cell 160, first row top -40 and focus y 200 give (16000 +
        // 40 + 200) / 160 = 101.5.
        mGestureCenterWeek =
                (firstPos * mAdapter.getCellHeight() - top + y)
                        / mAdapter.getCellHeight();
        mStartingSpanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
        mCellHeightBeforeScaleGesture = mAdapter.getCellHeight();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mAdapter.mScrollByMonth) {
            return false;
        }

        float spanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
        // Height scales with the span. Example: 160 px at a starting span of 200 becomes 240 px at
        // 300.
        int cellHeight = (int) (mCellHeightBeforeScaleGesture * spanY / mStartingSpanY);
        // At a limit the baseline height and span are reset, so a reversed pinch resizes right
        // away instead of first undoing the overshoot.
        if (cellHeight < mAdapter.MIN_CELL_HEIGHT) {
            mStartingSpanY = spanY;
            cellHeight = mCellHeightBeforeScaleGesture = mAdapter.MIN_CELL_HEIGHT;
        } else if (cellHeight > MonthListAdapter.MAX_CELL_HEIGHT) {
            mStartingSpanY = spanY;
            cellHeight = mCellHeightBeforeScaleGesture = MonthListAdapter.MAX_CELL_HEIGHT;
        }
        mAdapter.setCellHeight(cellHeight, false);
        int focusY = (int) detector.getFocusY();
        // Keeps the row under the finger in place. Example: centre 101.5, cell 240 and focus 200
        // give 24160, so position 100 with a top offset of -160.
        int selectedPosition = (int) (mGestureCenterWeek * (cellHeight))
                - focusY;
        mListView.setSelectionFromTop(
                selectedPosition / cellHeight,
                -selectedPosition % cellHeight);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (mAdapter.mScrollByMonth) {
            return;
        }
        // Applies the final height with the second argument true, then runs the idle handling to
        // recompute the month and reload.
        mAdapter.setCellHeight(mAdapter.getCellHeight(), true);
        onScrollStateChanged(mListView, SCROLL_STATE_IDLE);
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // Any data change reloads the current window after the usual delay.
        if (event.eventType == CalendarController.EventType.DATA_CHANGED) {
            triggerReload();
        }
    }

    @Override
    public long getSupportedEventTypes() {
        return CalendarController.EventType.DATA_CHANGED;
    }

    /**
     * Used to update the month at the top while scrolling.
     */
    protected class ScrollStateRunnable implements Runnable {
        /**
         * Latest state requested; only the last one set before the delay fires is applied.
         */
        private int mNewState;

        /**
         * Sets up the runnable with a short delay in case the scroll state immediately changes again.
         * @param view The list view that changed state
         * @param scrollState The new state it changed to
         */
        public void doScrollStateChange(AbsListView view, int scrollState) {
            // Example: idle followed by a touch within 40 ms applies only the touch state.
            mHandler.removeCallbacks(this);
            mNewState = scrollState;
            mHandler.postDelayed(this, SCROLL_CHANGE_DELAY);
        }

        @Override
        public void run() {
            mCurrentScrollState = mNewState;

            // Update the displayed month after a scroll or a fling ends
            if (mNewState == SCROLL_STATE_IDLE && mPreviousScrollState != SCROLL_STATE_IDLE) {
                // Only the change from scrolling to idle passes the month chosen during scrolling
                // to the adapter, tracker, header and listener.
                mPreviousScrollState = mNewState;
                mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
                mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);
                Time time = new Time();
                // First day of the displayed month.
                time.set(1, mCurrentMonthDisplayed, mCurrentYearDisplayed);
                Log.e("calling", "3 " + mCurrentMonthDisplayed);
                mMonthYear.setMonthYear(time);
                if (mListener != null) {
                    mListener.onMonthHighlighted(time);
                }
            } else {
                mPreviousScrollState = mNewState;
            }
        }
    }

    /**
     * Receives day choices and the month settled on after scrolling.
     */
    public interface OnDaySelectedListener {
        void onDaySelected(int julianDay, boolean isManual);

        void onMonthHighlighted(Time time);
    }
}
