/*
 * Builds a day picker on a horizontal RecyclerView. The Builder collects the root view, the view
 * id, the date range, how many cells show at once, a default date and a Config of text format and
 * colours, and build() hands all of it to the constructor. Every date is cut to local midnight and
 * addressed by its day offset from the range start, so adapter positions, mSelected and dateAt
 * share one index. Taps and goToDate both go through select(), which repaints the old and new
 * cells, centres the new one and then may notify the listener.
 */
package com.gardaza.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardaza.datepicker.utils.HorizontalCalendarListener;
import com.gardaza.shared.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A horizontally scrolling strip of days between two dates, a given number of them on screen.
 * A tap selects a day and tells the listener; goToDate moves the selection from code. The strip
 * is the RecyclerView with the id given to the Builder.
 */
public class HorizontalCalendar {

    public enum Mode { DAYS }

    final RecyclerView mRecycler;
    final Calendar mStart;
    final int mCount;
    final int mDatesOnScreen;
    final Builder.Config mConfig;
    /**
     * Day offset of the selected cell from mStart. Whenever the range holds at least one day it
     * stays within 0..mCount-1, because each assignment comes from clamp or from a bound adapter
     * position.
     */
    int mSelected;
    HorizontalCalendarListener mListener;

    HorizontalCalendar(Builder b) {
        mRecycler = b.mRoot.findViewById(b.mViewId);
        mStart = midnight(b.mStart);
        // The count includes both ends: the same start and end day gives 1 cell, and 1 March to 10
        // March gives 9 + 1 = 10 cells.
        mCount = daysBetween(mStart, midnight(b.mEnd)) + 1;
        // Kept at 1 or more because it divides the strip width in centerOn and onCreateViewHolder.
        mDatesOnScreen = Math.max(1, b.mDatesOnScreen);
        mConfig = b.mConfig;
        mRecycler.setLayoutManager(new LinearLayoutManager(mRecycler.getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecycler.setAdapter(new DaysAdapter());
        // With no default date the strip selects today, and a date outside the range is pinned to
        // the nearer end.
        mSelected = clamp(daysBetween(mStart, midnight(b.mDefaultDate != null ? b.mDefaultDate : Calendar.getInstance())));
        // Here the strip usually has width 0, so centerOn places the cell at offset 0, the left
        // edge.
        centerOn(mSelected, true);
        // Centred again once the strip has its width.
        mRecycler.post(new Runnable() {
            @Override
            public void run() {
                centerOn(mSelected, true);
            }
        });
    }

    public void setCalendarListener(HorizontalCalendarListener listener) {
        mListener = listener;
    }

    /**
     * Selects date and scrolls it to the middle of the strip, at once when immediate, else
     * smoothly. The listener hears of it unless silent.
     */
    public void goToDate(Calendar date, boolean immediate, boolean silent) {
        select(clamp(daysBetween(mStart, midnight(date))), immediate, silent);
    }

    public Calendar getSelectedDate() {
        return dateAt(mSelected);
    }

    /**
     * mSelected is set before the notify calls so that rebinding reads the new value. Only the old
     * and new positions are rebound, which is enough to move the colour and the underline.
     */
    void select(int position, boolean immediate, boolean silent) {
        int old = mSelected;
        mSelected = position;
        RecyclerView.Adapter<?> adapter = mRecycler.getAdapter();
        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(position);
        centerOn(position, immediate);
        if (!silent && mListener != null)
            mListener.onDateSelected(getSelectedDate(), position);
    }

    /**
     * In smooth mode with the cell on screen, the strip scrolls by the distance from the cell's
     * centre to its own centre. Otherwise it jumps with a left offset that centres a cell of width
     * / mDatesOnScreen. Example: width 1000 and 5 on screen give 200-wide cells and offset (1000 -
     * 200) / 2 = 400, so the cell spans 400..600.
     */
    void centerOn(int position, boolean immediate) {
        LinearLayoutManager lm = (LinearLayoutManager) mRecycler.getLayoutManager();
        View child = lm.findViewByPosition(position);
        if (!immediate && child != null) {
            mRecycler.smoothScrollBy((child.getLeft() + child.getRight()) / 2 - mRecycler.getWidth() / 2, 0);
        } else {
            int width = mRecycler.getWidth();
            lm.scrollToPositionWithOffset(position, width > 0 ? (width - width / mDatesOnScreen) / 2 : 0);
        }
    }

    Calendar dateAt(int position) {
        // The clone keeps callers from changing the stored start.
        Calendar c = (Calendar) mStart.clone();
        c.add(Calendar.DAY_OF_MONTH, position);
        return c;
    }

    /**
     * With mCount 10, -3 becomes 0 and 15 becomes 9.
     */
    int clamp(int position) {
        return Math.max(0, Math.min(mCount - 1, position));
    }

    static Calendar midnight(Calendar date) {
        // Works on a clone, so the Calendar passed in, such as the Builder's start or end, keeps
        // its time of day.
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Whole days from a to b; rounding absorbs daylight-saving hours. */
    static int daysBetween(Calendar a, Calendar b) {
        // Across a spring-forward night two midnights are 23 hours apart: 82800000 ms is 0.958
        // days, which rounds to 1. A negative result means b is before a.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    class DaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The pattern is read once, when the adapter is built inside the constructor, so changing
         * formatMiddleText after build() does not change the text.
         */
        final SimpleDateFormat mFormat = new SimpleDateFormat(mConfig.mFormatMiddle, Locale.getDefault());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // The parent has width 0 until it is measured, so the screen width is used in its
            // place. Each cell gets the chosen width divided by mDatesOnScreen.
            int width = parent.getWidth() > 0 ? parent.getWidth() : Utils.getScreenWidth(ctx);
            DayView view = new DayView(ctx);
            view.setLayoutParams(new RecyclerView.LayoutParams(width / mDatesOnScreen, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.mSizeMiddle);
            // A selectorColor of 0 means none was set, and the line takes the selected text
            // colour. Any other value is resolved as a colour resource.
            view.mSelectorPaint.setColor(mConfig.mSelectorColor == 0 ? mConfig.mSelectedTextColor
                    : ContextCompat.getColor(ctx, mConfig.mSelectorColor));
            view.mSelectorPaint.setStrokeWidth(Utils.scale(ctx, 3));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DayView view = (DayView) holder.itemView;
            // The text is the cell's date in the configured pattern; with "dd" the fifth of the
            // month shows as 05.
            view.setText(mFormat.format(dateAt(position).getTime()));
            // The flag is recomputed at every bind because a recycled view still carries the flag
            // of the cell it showed before.
            view.mSelected = (position == mSelected);
            view.setTextColor(view.mSelected ? mConfig.mSelectedTextColor : mConfig.mTextColor);
            view.invalidate();
            // The click listener captures the position bound here, and every rebind replaces it,
            // so a tap selects the day the cell currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position, false, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCount;
        }
    }

    /** A day cell: its text, underlined in the selector colour while selected. */
    static class DayView extends TextView {
        boolean mSelected;
        final Paint mSelectorPaint = new Paint();

        DayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mSelected) {
                // The line covers the middle half of the cell, from a quarter to three quarters of
                // its width. It is raised by half the stroke width so the whole stroke stays
                // inside the bottom edge.
                float y = getHeight() - mSelectorPaint.getStrokeWidth() / 2;
                canvas.drawLine(getWidth() / 4f, y, getWidth() * 3 / 4f, y, mSelectorPaint);
            }
        }
    }

    public static class Builder {
        final View mRoot;
        final int mViewId;
        /**
         * The constructor reads both range ends, so range() has to be called before build().
         */
        Calendar mStart;
        Calendar mEnd;
        /**
         * Five cells fit the strip unless datesNumberOnScreen sets another count.
         */
        int mDatesOnScreen = 5;
        Calendar mDefaultDate;
        final Config mConfig = new Config();

        /**
         * root holds the RecyclerView with id viewId.
         */
        public Builder(View root, int viewId) {
            mRoot = root;
            mViewId = viewId;
        }

        public Builder range(Calendar start, Calendar end) {
            mStart = start;
            mEnd = end;
            return this;
        }

        public Builder datesNumberOnScreen(int count) {
            mDatesOnScreen = count;
            return this;
        }

        /** Only days exist. */
        public Builder mode(Mode mode) {
            return this;
        }

        public Config configure() {
            return mConfig;
        }

        public Builder defaultSelectedDate(Calendar date) {
            mDefaultDate = date;
            return this;
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }

        /** Look of the day cells; end() returns to the Builder. */
        public class Config {
            String mFormatMiddle = "dd";
            float mSizeMiddle = 14f;
            int mTextColor = 0xFF888888;
            int mSelectedTextColor = 0xFF000000;
            /**
             * Stays 0 until selectorColor is called; onCreateViewHolder reads 0 as unset.
             */
            int mSelectorColor;

            public Config formatMiddleText(String format) {
                mFormatMiddle = format;
                return this;
            }

            public Config sizeMiddleText(float sp) {
                mSizeMiddle = sp;
                return this;
            }

            public Config textColor(int normal, int selected) {
                mTextColor = normal;
                mSelectedTextColor = selected;
                return this;
            }

            /** Only the day text is drawn; the top and bottom lines are never shown. */
            public Config showBottomText(boolean show) {
                return this;
            }

            public Config showTopText(boolean show) {
                return this;
            }

            /** A colour resource for the line under the selected day. */
            public Config selectorColor(int colorRes) {
                mSelectorColor = colorRes;
                return this;
            }

            public Builder end() {
                return Builder.this;
            }
        }
    }
}
