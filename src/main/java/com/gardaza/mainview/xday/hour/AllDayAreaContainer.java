/*
 * Builds the all-day strip shown above the hourly grid: a blank column as wide as the hour labels,
 * then, in multi-day mode only, a header row of weekday and date cells, with one DayListView per
 * day side by side beneath it. The owning DayHourView supplies the hour column width during
 * measuring. setBaseDay sets the day for the header labels and for each list, so day changes go
 * through it. Models are handed to every day list and collected back from all of them. The offset
 * column and the header draw with one shared Paint, whose colour the header resets after drawing.
 */
package com.gardaza.mainview.xday.hour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.gardaza.MainActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class AllDayAreaContainer extends ViewGroup {

    ThemePrefs mTheme;
    HeaderView mHeader;
    View mHoursOffset;
    DayListView[] mDays;
    DayHourView mDayView;
    /**
     * Shared by the offset column and the header; the header recolours it per cell and restores
     * COLOR_NH_BG at the end of its onDraw so the offset column keeps its background.
     */
    Paint mBgPaint;

    int mNumDays;
    /**
     * First Julian day shown; the header reads it in update, so it has to be set before the header
     * is refreshed.
     */
    int mBaseDay;

    public AllDayAreaContainer(MainActivity context, DayHourView parent, int startDay, int numDays) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        mTheme = ThemePrefs.getInstance(context);
        mDayView = parent;
        mNumDays = numDays;

        // Paint
        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));

        // Actual Content
        mHoursOffset = new View(context) {
            @Override
            public void onDraw(Canvas c) {
                c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);
            }
        };
        addView(mHoursOffset);
        // A single-day view gets no header, so mHeader stays null and getMinHeight returns 0.
        if (numDays != 1) {
            mHeader = new HeaderView(context);
            addView(mHeader);
        }
        mDays = new DayListView[numDays];
        for (int i = 0; i < numDays; i++) {
            mDays[i] = new DayListView(context, startDay, i, numDays, true, false, false);
            mDays[i].getBoxLines().set(i != 0, false, false, true);
            addView(mDays[i]);
            mBaseDay++;
        }

        // The header already exists at this point, so its labels are built here together with each
        // list's day.
        setBaseDay(startDay);
    }

    public void setBaseDay(int day) {
        // Stored before the header update, which builds its labels from mBaseDay.
        mBaseDay = day;

        if (mHeader != null) {
            mHeader.update();
        }
        // Lists get consecutive days, e.g. day 100 with three lists gives 100, 101 and 102.
        int d = day;
        for (DayListView dayList : mDays) {
            dayList.setCurrentDay(d);
            d++;
        }
    }

    public void refreshDisplay() {
        for (DayListView dayList : mDays) {
            dayList.refreshDisplay();
        }
    }

    public void setModels(ArrayList<BaseModel> models) {
        for (DayListView dayList : mDays) {
            dayList.setModels(models, mNumDays);
        }
    }

    public void getModels(ArrayList<BaseModel> outModels) {
        for (DayListView dayList : mDays) {
            dayList.getModels(outModels);
        }
    }

    /**
     * Smallest useful height of the strip, which is the header row alone, or 0 in single-day mode.
     */
    public int getMinHeight() {
        if (mHeader != null) {
            return mHeader.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * True as soon as one day list's adapter holds a row; a list with no adapter yet counts as
     * empty.
     */
    public boolean hasItems() {
        for (DayListView dayList : mDays) {
            ListAdapter adapter = dayList.getListView().getAdapter();
            if (adapter != null && adapter.getCount() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The offset column takes the grid's hour width and the full given height.
        mHoursOffset.measure(MeasureSpec.makeMeasureSpec(mDayView.getHoursWidth(),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        // Day columns share what remains, e.g. 500 px with a 60 px hour column leaves 440.
        int dw = w - mHoursOffset.getMeasuredWidth();
        if (mHeader != null) {
            // The header ignores the height spec and reports its own text-based height.
            mHeader.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            // Day lists get only the height below the header.
            h -= mHeader.getMeasuredHeight();
        }
        int[] list = Utils.getSizeArray(dw, mNumDays);
        for (int i = 0; i < mNumDays; i++) {
            mDays[i].measure(MeasureSpec.makeMeasureSpec(list[i], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed from the container's own origin: the offset column, then the header,
        // then the day lists starting at the header's bottom.
        int x = 0;
        int top = 0;
        mHoursOffset.layout(x, top, x + mHoursOffset.getMeasuredWidth(), top
                + mHoursOffset.getMeasuredHeight());
        x += mHoursOffset.getMeasuredWidth();
        if (mHeader != null) {
            mHeader.layout(x, top, x + mHeader.getMeasuredWidth(), top + mHeader.getMeasuredHeight());
            top += mHeader.getMeasuredHeight();
        }
        for (DayListView dayList : mDays) {
            dayList.layout(x, top, x + dayList.getMeasuredWidth(), top + dayList.getMeasuredHeight());
            x += dayList.getMeasuredWidth();
        }
    }

    private class HeaderView extends View {
        int mHeight;
        float[] mLines;
        int[] mDayColors;
        /**
         * Cell bounds per day, rebuilt in onMeasure, so onDraw needs a measure pass first.
         */
        Rect[] mDayRects;
        String[] mDayNames;
        Paint mTextPaint;

        public HeaderView(Context context) {
            super(context);
            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_TEXT));

            Prefs prefs = Prefs.getInstance(context);

            mTextPaint.setTextSize(prefs.applySize("fontDayHourP", Utils.scaleFont(context, 12)));

            // Row height is 1.15 times the text size rounded up, e.g. 20 px text gives 23.
            mHeight = (int) Math.ceil(mTextPaint.getTextSize() * 1.15f);
            // Separator lines between days
            mLines = new float[(mNumDays - 1) * 4];
        }

        /**
         * Rebuilds labels and colours from mBaseDay; the today colour wins over the non-working
         * colour, which wins over the working one.
         */
        public void update() {
            mDayNames = new String[mNumDays];
            mDayColors = new int[mNumDays];
            Time t = new Time();
            UtilsDate.jdToTime(mBaseDay, t);
            int today = UtilsDate.getTodayJulianDay();
            for (int i = 0; i < mDayNames.length; i++) {
                this.mDayNames[i] = UtilsDate.WEEKDAY_2[t.weekDay] + " " + Integer.toString(t.monthDay);
                if (mBaseDay + i == today) {
                    this.mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_HEADER_TODAY);
                } else if (!UtilsDate.isWorking(getContext(), t.weekDay)) {
                    this.mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
                } else {
                    this.mDayColors[i] = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
                }
                t.monthDay++;
                // normalize rolls an overflowing day into the next month, e.g. 31 January plus one
                // becomes 1 February.
                t.normalize(true);
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int x = 0;
            // Uses the same split as the day lists, so each header cell lines up with its column.
            int[] list = Utils.getSizeArray(w, mNumDays);
            mDayRects = new Rect[mNumDays];
            int lineIndex = 0;
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    // Each boundary after the first cell stores x0, y0, x1, y1 of a full-height
                    // vertical segment, four floats per boundary.
                    mLines[lineIndex++] = x;
                    mLines[lineIndex++] = 0;
                    mLines[lineIndex++] = x;
                    mLines[lineIndex++] = mHeight;
                }
                mDayRects[i] = new Rect(x, 0, x + list[i], mHeight);
                x += list[i];
            }
            setMeasuredDimension(w, mHeight);
        }

        @Override
        public void onDraw(Canvas c) {
            c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);

            // The text size is used as the baseline, leaving the remaining 0.15 of the row below
            // it.
            int y = (int) mTextPaint.getTextSize();
            for (int i = 0; i < mDayNames.length; i++) {
                mBgPaint.setColor(mDayColors[i]);
                c.drawRect(mDayRects[i], mBgPaint);
                mTextPaint.setColor(Utils.getContrastColor(mDayColors[i]));
                c.drawText(mDayNames[i], mDayRects[i].centerX(), y, mTextPaint);
            }

            // Restores the shared paint so the offset column and the next header fill use the
            // background colour.
            mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
        }
    }
}
