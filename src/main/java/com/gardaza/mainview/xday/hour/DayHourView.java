/*
 * Lays out and paints timed items for mNumDays consecutive days starting at the julian day
 * mBaseDay, and turns taps, long presses and pinches into actions. setModels filters the models,
 * then layoutItems turns each model into one Item per day it touches, with a minute range and an
 * overlap column. onDraw and the touch code both place those Items with itemRect, so drawing and
 * hit-testing always agree. mHourHeight is the shared scale: onMeasure, minuteToY, the hour lines
 * and the long-press time all derive from it, and the pinch handlers change it and save it to
 * prefs. init and setBaseDay leave the grid empty until setModels is called again.
 */
package com.gardaza.mainview.xday.hour;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionMenu;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.DaysAssist;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The hour grid of the day and column-week views: an hours column on the left and one column per
 * day, with the timed events (and timed tasks when tasks are merged into the calendar) drawn as
 * boxes, side by side where they overlap. All-day items go to the AllDayAreaContainer above.
 * Pinch changes the hour height (pref appXDayHourCell); a tap opens an item, a long press opens
 * the item menu or the day menu at the pressed time.
 */
public class DayHourView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * 1440; the end minute on a day an item runs past, and the upper bound of the long-press time.
     */
    private static final int MINUTES_IN_DAY = 24 * 60;

    /**
     * Scroll position to apply on the next layout, or Integer.MIN_VALUE for none.
     */
    int mOnLayoutScroll = Integer.MIN_VALUE;
    /**
     * Vertical scroller holding this view; its scroll is set after layout and during a pinch, and
     * its scrollY turns a pinch point into a grid minute.
     */
    ScrollView mScrollParent;
    /**
     * While set, taps and long presses are ignored; it is not changed in this class.
     */
    boolean mScrolling;

    private MainActivity mParent;
    private HScrollContainer mHScrollParent;
    private Prefs mPrefs;
    private ThemePrefs mTheme;
    /**
     * Julian day of the first column; column i shows day mBaseDay + i.
     */
    private int mBaseDay;
    private int mNumDays;
    /**
     * Pixels per hour, kept between mMinHourHeight and mMaxHourHeight; the view is 24 times this
     * tall.
     */
    private int mHourHeight;
    private int mMinHourHeight;
    private int mMaxHourHeight;
    /**
     * Width of the label column; day columns start at this x.
     */
    private int mHoursWidth;
    /**
     * Lower bound on box height, applied only when pref xdayHourMinHeight is on.
     */
    private int mMinItemHeight;
    private boolean mIs24;
    /**
     * When set, an instance is placed by its local day and time fields instead of by values
     * derived from its absolute millis.
     */
    private boolean mLocalTimezone;
    private boolean mTasksInGrid;

    /**
     * Timed models only; mItems is rebuilt from them by layoutItems.
     */
    private final ArrayList<BaseModel> mModels = new ArrayList<BaseModel>();
    /**
     * Boxes ordered day by day and, within a day, by start, with the longer box first on ties;
     * onDraw paints in this order and findItem searches it backwards.
     */
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    /**
     * One background colour per day column, filled by updateBaseColor.
     */
    private int[] mDayColors;

    private Paint mPaint;
    private Paint mTextPaint;
    private Paint mItemTextPaint;
    /**
     * Scratch rectangle shared by onDraw and findItem; each itemRect call overwrites it.
     */
    private RectF mRect = new RectF();
    private GestureDetector mGestureDetector;

    /**
     * Pinch state from onScaleBegin, read by each onScale so the size scales from the start of the
     * gesture, not step by step.
     */
    private float mStartingSpan;
    private int mHourHeightBeforeScale;
    private float mFocusMinute;

    /**
     * One box of the grid: a model's part on one day, in a column of its overlap group.
     */
    private static class Item {
        BaseModel model;
        int dayIndex;
        /**
         * Minutes from this day's midnight, 0 to 1440; end may equal start.
         */
        int start;
        int end;
        /**
         * 0-based slot within the overlap group; columns is how many slots the group uses.
         */
        int column;
        int columns;
    }

    public DayHourView(MainActivity parent, ScrollView scrollParent, int baseDay, int numDays) {
        super(parent);
        mParent = parent;
        mScrollParent = scrollParent;
        mBaseDay = baseDay;
        mNumDays = numDays;
        mPrefs = Prefs.getInstance(parent);
        mTheme = ThemePrefs.getInstance(parent);
        mIs24 = DateFormat.is24HourFormat(parent);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mPrefs.applySize("fontDayHourP", Utils.scaleFont(parent, 12)));
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        mItemTextPaint = new Paint();
        mItemTextPaint.setAntiAlias(true);
        // Item text shrinks as more days share the width, as in the day lists
        float multi = .75f + (.25f * ((7 - numDays) / 6f));
        mItemTextPaint.setTextSize(mPrefs.applySize("fontDayHourP", Utils.scaleFont(parent, 14) * multi));

        mPaint = new Paint();

        // Sized from a sample of the widest label plus 8dp of padding.
        mHoursWidth = (int) Math.ceil(mTextPaint.measureText(mIs24 ? "00:00" : "12 PM")) + Utils.scale(parent, 8f);
        // About one line of item text.
        mMinItemHeight = (int) Math.ceil(mItemTextPaint.getTextSize() * 1.3f);
        mMinHourHeight = Utils.scale(parent, 20f);
        mMaxHourHeight = Utils.scale(parent, 240f);

        // A saved scroll is used once: the pref is reset right away, so later views start without
        // it.
        int scroll = mPrefs.getInt("appXDayHourScroll");
        if (scroll != Integer.MIN_VALUE) {
            mOnLayoutScroll = scroll;
            mPrefs.setInt("appXDayHourScroll", Integer.MIN_VALUE);
        }

        mGestureDetector = new GestureDetector(parent, new HourGestureListener());
        // init needs the prefs and dimensions set above.
        init();
    }

    public void setHScrollParent(HScrollContainer parent) {
        mHScrollParent = parent;
    }

    /**
     * Resets the view for a new page: no models, the stored hour height and current prefs.
     */
    public void init() {
        mLocalTimezone = mPrefs.getBoolean("calendarLocalTimezone");
        mTasksInGrid = mPrefs.getInt("calendarTasks") == Prefs.CALENDAR_TASKS_MERGED;
        mHourHeight = mPrefs.getInt("appXDayHourCell");
        // 0 means no stored height, so 50dp is used; a stored value outside 20dp to 240dp is
        // clamped.
        if (mHourHeight == 0) {
            mHourHeight = Utils.scale(getContext(), 50f);
        }
        mHourHeight = Math.max(mMinHourHeight, Math.min(mMaxHourHeight, mHourHeight));
        mModels.clear();
        mItems.clear();
        updateBaseColor();
        // The measured height depends on mHourHeight.
        requestLayout();
    }

    public int getBaseDay() {
        return mBaseDay;
    }

    public void setBaseDay(int baseDay) {
        // Clears the boxes without a relayout; the new days show no items until setModels runs.
        mBaseDay = baseDay;
        mModels.clear();
        mItems.clear();
        updateBaseColor();
    }

    /**
     * Keeps the timed items only; all-day items are shown by the all-day strip.
     */
    public void setModels(ArrayList<BaseModel> models) {
        // Other model types are dropped, and tasks are kept only when they are merged into the
        // calendar.
        mModels.clear();
        for (BaseModel model : models) {
            if (model instanceof ModelInstance) {
                if (!((ModelInstance) model).drawAsAllDay()) {
                    mModels.add(model);
                }
            } else if (model instanceof ModelTask) {
                if (mTasksInGrid && !((ModelTask) model).drawAsAllDay()) {
                    mModels.add(model);
                }
            }
        }
        // Items must be rebuilt before the redraw, because onDraw reads only mItems.
        layoutItems();
        invalidate();
    }

    public void getModels(ArrayList<BaseModel> outModels) {
        // Appends to outModels without clearing it.
        outModels.addAll(mModels);
    }

    public void refreshDisplay() {
        invalidate();
    }

    /**
     * Day backgrounds: today, non-working or working day colour, then trips (pref
     * tripShadeCalendar), then the colours the user gave to days.
     */
    public void updateBaseColor() {
        // Each later step overwrites the earlier ones: user day colours win over trips, and trips
        // win over the base colour.
        mDayColors = new int[mNumDays];
        int today = UtilsDate.getTodayJulianDay();
        for (int i = 0; i < mNumDays; i++) {
            int jd = mBaseDay + i;
            if (jd == today) {
                mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_BG_TODAY);
            } else if (!UtilsDate.isWorking(getContext(), UtilsDate.julianDayToWeekday(jd))) {
                mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_BG_HOLIDAY);
            } else {
                mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_BG_MAIN);
            }
        }
        if (mPrefs.getBoolean("tripShadeCalendar")) {
            for (BaseModel m : TravelAssist.getTrips(getContext())) {
                ModelInstance trip = (ModelInstance) m;
                // Clamps the trip to the shown days. With mBaseDay 100, 7 days and a trip on days
                // 98 to 102, i runs from 0 to 2; a trip ending before day 100 or starting after
                // day 106 gives no iterations.
                for (int i = Math.max(0, trip.startDay - mBaseDay); i <= trip.endDay - mBaseDay && i < mNumDays; i++) {
                    mDayColors[i] = trip.getColor();
                }
            }
        }
        for (DaysAssist.DaysInfo info : DaysAssist.getInstance(getContext()).getDaysColor()) {
            int i = info.date - mBaseDay;
            if (i >= 0 && i < mNumDays) {
                mDayColors[i] = info.color;
            }
        }
        invalidate();
    }

    // ======================================================
    // Geometry
    // ======================================================

    public int getHoursWidth() {
        return mHoursWidth;
    }

    public int hourToScrollPos(int hour) {
        // Top y of the hour, for scrolling to it.
        return hour * mHourHeight;
    }

    public int computeDayLeftPosition(int dayIndex) {
        return computeDayLeftPositionForNumDays(dayIndex, mNumDays);
    }

    /**
     * Left edge of a day column when the width is split into numDays columns; dayIndex numDays
     * gives the right edge.
     */
    public int computeDayLeftPositionForNumDays(int dayIndex, int numDays) {
        int width = getMeasuredWidth() - mHoursWidth;
        // The long keeps width * dayIndex from overflowing, and integer division spreads the
        // remainder. With a width of 760 and a 60px label column, 3 days start at 60, 293 and 526,
        // and index 3 gives 760; neighbouring days share edges, leaving no gaps.
        return mHoursWidth + (int) ((long) width * dayIndex / numDays);
    }

    private int minuteToY(int minute) {
        // Multiplies first to keep precision: minute 90 at 50px per hour gives y 75.
        return minute * mHourHeight / 60;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from the hour height alone, whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 24 * mHourHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOnLayoutScroll != Integer.MIN_VALUE) {
            final int scroll = mOnLayoutScroll;
            // Cleared before posting, so the scroll is applied on one layout only.
            mOnLayoutScroll = Integer.MIN_VALUE;
            // Posted so it wins over the initial scroll to the current hour
            post(new Runnable() {
                @Override
                public void run() {
                    mScrollParent.scrollTo(0, scroll);
                }
            });
        }
    }

    /**
     * Splits the models into per-day boxes and gives overlapping boxes side-by-side columns.
     */
    private void layoutItems() {
        mItems.clear();
        for (int i = 0; i < mNumDays; i++) {
            int jd = mBaseDay + i;
            ArrayList<Item> day = new ArrayList<Item>();
            for (BaseModel model : mModels) {
                Item item = makeItem(model, jd);
                if (item != null) {
                    item.dayIndex = i;
                    day.add(item);
                }
            }
            // On equal starts the longer box comes first, so it takes the lower column.
            Collections.sort(day, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    if (a.start != b.start) {
                        return a.start - b.start;
                    }
                    return b.end - a.end;
                }
            });
            // Overlap groups: a group ends where no box reaches past the next start
            int groupStart = 0;
            // -1 makes the first box start a group; the first closeGroup call then covers no
            // boxes.
            int groupEnd = -1;
            ArrayList<Integer> columnEnds = new ArrayList<Integer>();
            for (int k = 0; k < day.size(); k++) {
                Item item = day.get(k);
                // A zero-length box counts as one minute, so it still holds a column and keeps its
                // group open.
                int end = Math.max(item.end, item.start + 1);
                // Every earlier box ends by this start, so the previous group closes with the
                // columns it used.
                if (item.start >= groupEnd) {
                    closeGroup(day, groupStart, k, columnEnds.size());
                    groupStart = k;
                    columnEnds.clear();
                }
                int column = 0;
                // Takes the first column whose last box ends by this start. With A 540-600, B
                // 570-660 and C 600-630, A gets column 0, B gets 1 because column 0 runs to 600,
                // and C reuses 0; all three get columns 2.
                while (column < columnEnds.size() && columnEnds.get(column) > item.start) {
                    column++;
                }
                if (column == columnEnds.size()) {
                    columnEnds.add(end);
                } else {
                    columnEnds.set(column, end);
                }
                item.column = column;
                groupEnd = Math.max(groupEnd, end);
            }
            // Closes the last group; with no boxes it sets nothing.
            closeGroup(day, groupStart, day.size(), columnEnds.size());
            mItems.addAll(day);
        }
    }

    /**
     * Every box in a group gets the same column count, so the boxes share the day width evenly.
     */
    private static void closeGroup(ArrayList<Item> day, int from, int to, int columns) {
        for (int k = from; k < to; k++) {
            day.get(k).columns = columns;
        }
    }

    /**
     * The model's minutes on the given day, or null when it is not on that day.
     */
    private Item makeItem(BaseModel model, int jd) {
        int startDay, endDay, start, end;
        if (model instanceof ModelInstance) {
            ModelInstance inst = (ModelInstance) model;
            // In local mode the stored day and minute fields are used; otherwise the day and
            // minute are worked out from the absolute start and end millis.
            startDay = mLocalTimezone ? inst.startDay : UtilsDate.getJulianDay(inst.getStartAbsoluteMillis());
            endDay = mLocalTimezone ? inst.endDay : UtilsDate.getJulianDay(inst.getEndAbsoluteMillis());
            start = mLocalTimezone ? inst.startTime : inst.getStartAbsoluteTime();
            end = mLocalTimezone ? inst.endTime : inst.getEndAbsoluteTime();
        } else {
            ModelTask task = (ModelTask) model;
            // A task with a due time only is shown at its due time
            startDay = task.mStartDay != 0 ? task.mStartDay : task.mEndDay;
            endDay = task.mEndDay != 0 ? task.mEndDay : task.mStartDay;
            start = task.mStartDay != 0 ? task.getStartTime() : task.getEndTime();
            end = task.mEndDay != 0 ? task.getEndTime() : start;
        }
        if (jd < startDay || jd > endDay) {
            return null;
        }
        Item item = new Item();
        item.model = model;
        // Days in between span the whole day. An event from 22:00 on day 10 to 02:00 on day 11
        // gives 1320-1440 on day 10 and 0-120 on day 11.
        item.start = jd == startDay ? start : 0;
        item.end = jd == endDay ? end : MINUTES_IN_DAY;
        // An item ending at midnight has nothing on the following day
        if (jd != startDay && item.end == 0) {
            return null;
        }
        return item;
    }

    private void itemRect(Item item, RectF out) {
        int left = computeDayLeftPosition(item.dayIndex);
        int right = computeDayLeftPosition(item.dayIndex + 1);
        int width = right - left;
        // Slices the day width by column, leaving 1px at each side: in a 200px day with 2 columns,
        // column 1 runs from left + 101 to left + 199.
        out.left = left + (float) width * item.column / item.columns + 1;
        out.right = left + (float) width * (item.column + 1) / item.columns - 1;
        out.top = minuteToY(item.start) + 1;
        int bottom = minuteToY(item.end);
        if (mPrefs.getBoolean("xdayHourMinHeight")) {
            bottom = Math.max(bottom, (int) out.top + mMinItemHeight);
        }
        // Keeps at least 2px of height, even for zero-length boxes.
        out.bottom = Math.max(bottom - 1, out.top + 2);
    }

    // ======================================================
    // Drawing
    // ======================================================

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Hours column
        mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
        // Background of the label column.
        canvas.drawRect(0, 0, mHoursWidth, height, mPaint);

        // Day columns
        for (int i = 0; i < mNumDays; i++) {
            mPaint.setColor(mDayColors[i]);
            canvas.drawRect(computeDayLeftPosition(i), 0, computeDayLeftPosition(i + 1), height, mPaint);
        }

        // Hour lines and labels
        mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HOUR_SEPARATORS));
        mPaint.setStrokeWidth(0);
        mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_TEXT));
        float textOffset = mTextPaint.getTextSize();
        for (int hour = 0; hour < 24; hour++) {
            int y = hour * mHourHeight;
            // The top edge of hour 0 gets no line.
            if (hour != 0) {
                canvas.drawLine(0, y, width, y, mPaint);
            }
            // Right-aligned 4dp from the edge of the label column, with the baseline one text size
            // under the hour line, so the label sits below the line.
            canvas.drawText(UtilsDate.minutesToTimeString(mIs24, hour * 60), mHoursWidth - Utils.scale(getContext(), 4f),
                    y + textOffset, mTextPaint);
        }

        // Day separators
        mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_VERTICAL_SEPARATORS));
        for (int i = 0; i < mNumDays; i++) {
            // The left edge of each day, so the first line also borders the label column.
            float x = computeDayLeftPosition(i);
            canvas.drawLine(x, 0, x, height, mPaint);
        }

        // Items
        for (Item item : mItems) {
            itemRect(item, mRect);
            // Masking the alpha with 0xa0 makes task boxes translucent (an opaque colour gets
            // alpha 0xa0); instances keep their own colour.
            int color = item.model instanceof ModelInstance ? ((ModelInstance) item.model).getColor()
                    : (((ModelTask) item.model).getColor() & 0xa0ffffff);
            // Selected models are painted in the marked colour instead.
            if (mParent.isMultiselected(item.model)) {
                color = mTheme.getColor(ThemePrefs.COLOR_MARKED);
            }
            mPaint.setColor(color);
            canvas.drawRect(mRect, mPaint);

            CharSequence title = item.model.getDisplayTitle(getContext());
            mItemTextPaint.setColor(Utils.getContrastColor(color));
            canvas.save();
            // Clips the title to its box; restore undoes the clip before the next box.
            canvas.clipRect(mRect);
            float pad = Utils.scale(getContext(), 2f);
            canvas.drawText(title, 0, title.length(), mRect.left + pad, mRect.top + mItemTextPaint.getTextSize(), mItemTextPaint);
            canvas.restore();
        }
    }

    // ======================================================
    // Touch
    // ======================================================

    private Item findItem(float x, float y) {
        // Drawn last means on top, so search backwards
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            // Recomputes the rect exactly as it is drawn, overwriting mRect.
            itemRect(item, mRect);
            if (mRect.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    private int findDayIndex(float x) {
        for (int i = 0; i < mNumDays; i++) {
            if (x >= computeDayLeftPosition(i) && x < computeDayLeftPosition(i + 1)) {
                return i;
            }
        }
        // -1 when x lies in the label column or to the right of the last day.
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Always claims the touch, so the detector gets the whole gesture.
        return true;
    }

    private class HourGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector report the later taps and long presses.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mScrolling) {
                return false;
            }
            Item item = findItem(e.getX(), e.getY());
            if (item != null) {
                mParent.openModel(item.model, DayHourView.this);
                return true;
            }
            // A tap on empty grid is not handled.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mScrolling) {
                return;
            }
            Point p = new Point((int) e.getX(), (int) e.getY());
            Item item = findItem(e.getX(), e.getY());
            // A box takes precedence over the day menu.
            if (item != null) {
                ActionMenu.showMainViewContextMenu(mParent, DayHourView.this, p, item.model);
                return;
            }
            int dayIndex = findDayIndex(e.getX());
            if (dayIndex == -1) {
                return;
            }
            // The pressed half hour
            int minute = (int) (e.getY() * 60 / mHourHeight) / 30 * 30;
            // At 50px per hour, y 437 gives 524 minutes, rounded down to 510 (08:30); the clamp
            // keeps 0 to 1410, so the last slot is 23:30.
            minute = Math.max(0, Math.min(MINUTES_IN_DAY - 30, minute));
            // Adds the minutes, in milliseconds, to the day's date value.
            long date = UtilsDate.julianDayToDate(mBaseDay + dayIndex) + minute * 60000L;
            ActionMenu.showDayContextMenu(mParent, DayHourView.this, p, date, true, -1);
        }
    }

    // ======================================================
    // Pinch
    // ======================================================

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mHScrollParent != null) {
            // Stops the horizontal page swipe for this touch, so the pinch is not read as a swipe.
            mHScrollParent.disableSwipeOnThisTouch();
        }
        // Only the vertical span counts, floored at 50dp so a small span cannot blow up the ratio
        // in onScale.
        mStartingSpan = Math.max(Utils.scale(getContext(), 50f), Math.abs(detector.getCurrentSpanY()));
        mHourHeightBeforeScale = mHourHeight;
        // The minute under the fingers stays in place
        mFocusMinute = (mScrollParent.getScrollY() + detector.getFocusY()) * 60f / mHourHeight;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float span = Math.max(Utils.scale(getContext(), 50f), Math.abs(detector.getCurrentSpanY()));
        // Scales from the height at pinch start: 50px with a start span of 200 and a current span
        // of 300 gives 75px.
        int height = (int) (mHourHeightBeforeScale * span / mStartingSpan);
        // The whole day never gets shorter than the visible area
        int min = Math.max(mMinHourHeight, mScrollParent.getHeight() / 24);
        height = Math.max(min, Math.min(mMaxHourHeight, height));
        if (height != mHourHeight) {
            mHourHeight = height;
            requestLayout();
            // Puts the focus minute back under the fingers: minute 600 at 75px per hour lies at y
            // 750, so the scroll is 750 minus the focus y.
            final int scroll = (int) (mFocusMinute * mHourHeight / 60f - detector.getFocusY());
            // Posted so the scroll runs after the relayout to the new height.
            post(new Runnable() {
                @Override
                public void run() {
                    mScrollParent.scrollTo(0, Math.max(0, scroll));
                }
            });
            invalidate();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Saved when the pinch ends, so init and later views use the new height.
        mPrefs.setInt("appXDayHourCell", mHourHeight);
    }
}
