/*
 * Builds a compact date/time editor row: an optional caption, toggle buttons for day-and-month,
 * year, time and time zone, a placeholder shown when there is no date, and small add-time and
 * remove buttons. The value is held as a day number plus minutes since midnight, and each setter
 * re-renders the button texts through refreshLabels. The toggles are registered with a
 * caller-supplied VirtualRadioGroup, so every show/hide method also moves the group's selection
 * off a button it is hiding. onMeasure splits the remaining width among the visible toggles, and
 * onLayout places them left to right, vertically centred, with the buttons last.
 */
package com.gardaza.controls.date;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.CompactCompoundButton;
import com.gardaza.controls.VirtualRadioGroup;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Row of day/month, year, time and time zone toggles bound to a shared
 * VirtualRadioGroup, with optional buttons to add a time or remove the value.
 */
public class DateTimeControls extends ViewGroup {
    /**
     * Edge length of the add-time and remove buttons, converted to pixels with Utils.scale during
     * measuring.
     */
    private static final int CANCEL_BUTTON_SIZE = 32; // DIP
    
    TextView mLabel;
    /**
     * Pixel width reserved for the caption, or 0 when no caption resource was given, so the width
     * arithmetic in onMeasure needs no separate branch.
     */
    int mLabelWidth;

    ImageButton mRemoveButton;
    ImageButton mAddTimeButton;
    boolean mDateOptional;
    boolean mTimeOptional;

    VirtualRadioGroup mGroup;
    
    /**
     * Group ids in a fixed order: [0] day/month, [1] year, [2] time, [3] placeholder, [4] time
     * zone. At least five entries are required.
     */
    int[] mIds;
    CompactCompoundButton mDayMonthLabel;
    CompactCompoundButton mYearLabel;
    /**
     * Captured once at construction and passed to formatDayName as the reference day, so it does
     * not move forward while the view stays alive.
     */
    int mJdToday;
    CompactCompoundButton mTimeLabel;
    boolean mIs24;
    CompactCompoundButton mNoneLabel;
    CompactCompoundButton mTzLabel;
    String mTz;
    /**
     * The time zone visibility the caller asked for, kept apart from the label's actual visibility
     * so setShowDate can bring the label back when the date reappears.
     */
    boolean mTzVisible;
    
    /**
     * Minutes since midnight; setTime folds out-of-range values back into 0..1439 and adjusts
     * mDay.
     */
    int mTime;
    /**
     * Day number produced by UtilsDate.getJulianDay and turned back into a calendar date with
     * UtilsDate.jdToTime.
     */
    int mDay;

    public String getTz() {
        return mTz;
    }
    
    public void setTz(String newTz) {
        mTz = newTz;
        
        refreshLabels();
    }
    
    /**
     * Returns the stored day even while the date toggles are hidden, unlike getDay.
     */
    public int getDayAnyway() {
        return mDay;
    }
    
    public int getDay() {
        // 0 signals "no date" whenever the day/month toggle is hidden.
        return getShowDate() ? mDay : 0;
    }
    
    public void setDay(int newDay) {
        mDay = newDay;
        
        refreshLabels();
    }
    
    public int getTime() {
        return mTime;
    }
    
    public void setTime(int newTime) {
        mTime = newTime;
        
        // Check for overflows
        if (newTime >= 1440) {
            mTime = newTime - 1440;
            mDay++;
        }
        if (mTime < 0) {
            mTime = mTime + 1440;
            mDay--;
        }
        
        refreshLabels();
    }
    
    public DateTimeControls(Context context, int labelResId, VirtualRadioGroup group, int[] ids,
            long ms, boolean showDate, boolean showTime) {
        super(context);
        
        mGroup = group;
        
        // Theme colours and the button background come from here, so the controls match the app
        // theme.
        ThemePrefs prefs = ThemePrefs.getInstance(context);
        
        if (labelResId != 0) {
            mLabel = new TextView(context);
            mLabel.setText(labelResId);
            mLabel.setTextColor(prefs.getColor(ThemePrefs.COLOR_TEXT));
            addView(mLabel);
            // A fixed 60 dip column is reserved for the caption, whatever the text's length.
            mLabelWidth = Utils.scale(context, 60);
        } else {
            mLabelWidth = 0;
        }
        
        mJdToday = UtilsDate.getTodayJulianDay();
        mIs24 = DateFormat.is24HourFormat(context);
        
        mNoneLabel = new CompactCompoundButton(context);
        mNoneLabel.setText(R.string.label_none);
        mDayMonthLabel = new CompactCompoundButton(context);
        mYearLabel = new CompactCompoundButton(context);
        mTimeLabel = new CompactCompoundButton(context);
        mTzLabel = new CompactCompoundButton(context);
        // Shrinks the zone label's text to three quarters of its default size, because it shows
        // two lines (name and offset) within the height of the other toggles.
        mTzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTzLabel.getTextSize() * 0.75f);
        mTzLabel.setPadding(0, 0, 0, 0);
        addView(mNoneLabel);
        addView(mDayMonthLabel);
        addView(mYearLabel);
        addView(mTimeLabel);
        addView(mTzLabel);
        // The zone toggle starts hidden; only setShowTz turns it on.
        mTzVisible = false;
        mTzLabel.setVisibility(View.GONE);
        
        context.getResources();

        mRemoveButton = new ImageButton(context);
        mRemoveButton.setMinimumHeight(0);
        mRemoveButton.setMinimumWidth(0);
        mRemoveButton.setPadding(0, 0, 0, 0);
        mRemoveButton.setBackgroundDrawable(prefs.getButtonBg());
        mRemoveButton.setImageDrawable(
                new FilteredDrawable(context, R.drawable.btn_small_cancel, prefs.getColor(ThemePrefs.COLOR_HEADER_ICONS)));
        mRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the most specific part first: a visible time is hidden, and only when no
                // time shows does the date go, which also moves the selection to the placeholder.
                if (getShowTime())
                    setShowTime(false);
                else
                    setShowDate(false);
            }
        });
        addView(mRemoveButton);

        mAddTimeButton = new ImageButton(context);
        mAddTimeButton.setMinimumHeight(0);
        mAddTimeButton.setMinimumWidth(0);
        mAddTimeButton.setPadding(0, 0, 0, 0);
        mAddTimeButton.setBackgroundDrawable(prefs.getButtonBg());
        mAddTimeButton.setImageDrawable(
                new FilteredDrawable(context, R.drawable.btn_small_time, prefs.getColor(ThemePrefs.COLOR_HEADER_ICONS)));
        mAddTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowTime(true);
            }
        });
        addView(mAddTimeButton);
        
        mDateOptional = false;
        mTimeOptional = false;
        mRemoveButton.setVisibility(View.GONE);
        mAddTimeButton.setVisibility(View.GONE);

        // Set up the radio group
        group.addControl(mDayMonthLabel, ids[0]);
        group.addControl(mYearLabel, ids[1]);
        group.addControl(mTimeLabel, ids[2]);
        group.addControl(mNoneLabel, ids[3]);
        group.addControl(mTzLabel, ids[4]);
        mIds = ids;

        // Splits the initial milliseconds into the day number and the minutes that every later
        // getter and label uses.
        mDay = UtilsDate.getJulianDay(ms);
        mTime = UtilsDate.computeMinutes(ms);

        setShowDate(showDate);
        setShowTime(showTime);
        
        refreshLabels();
    }
    
    public void setOptional(boolean dateOptional, boolean timeOptional) {
        mDateOptional = dateOptional;
        mTimeOptional = timeOptional;
        // Both flags feed updateButtonsVisibility, so the buttons change at once.
        updateButtonsVisibility();
    }
    
    public void setShowTime(boolean visible) {
        mTimeLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Only the time id needs moving here; the selection falls back to the day/month toggle.
        if (!visible && mGroup.getCheckedControl() == mIds[2])
            // If we're removing the currently selected control: move selection elsewhere
            mGroup.checkControl(mIds[0]);
        
        updateButtonsVisibility();
    }
    
    public boolean getShowTime() {
        return mTimeLabel.getVisibility() == View.VISIBLE;
    }
    
    public void setShowDate(boolean visible) {
        mDayMonthLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        mYearLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The placeholder shows exactly when the date is hidden, so the row never looks empty.
        mNoneLabel.setVisibility(visible ? View.GONE : View.VISIBLE);
        // The zone label follows the date and appears only when both the date is shown and
        // setShowTz asked for it.
        mTzLabel.setVisibility((visible && mTzVisible) ? View.VISIBLE : View.GONE);

        // Selection rules: showing the date moves a placeholder selection to day/month, and hiding
        // it moves a day/month or year selection to the placeholder.
        if (visible && mGroup.getCheckedControl() == mIds[3]) {
            // Force selection of the first item instead of the label
            mGroup.checkControl(mIds[0]);
            updateButtonsVisibility();
            return;
        } else if (!visible && (mGroup.getCheckedControl() == mIds[0] || mGroup.getCheckedControl() == mIds[1]))
            // If we're removing the currently selected control: move selection to the label
            mGroup.checkControl(mIds[3]);
        
        updateButtonsVisibility();
    }
    
    public boolean getShowDate() {
        return mDayMonthLabel.getVisibility() == View.VISIBLE;
    }
    
    public void setShowTz(boolean visible) {
        mTzVisible = visible;
        mTzLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && mGroup.getCheckedControl() == mIds[4])
            // If we're removing the currently selected control: move selection elsewhere
            mGroup.checkControl(mIds[0]);
        
        updateButtonsVisibility();
    }
    
    public boolean getShowTz() {
        return mTzLabel.getVisibility() == View.VISIBLE;
    }
    
    public void updateButtonsVisibility() {
        // Example: date shown but not optional, time shown and optional, so the remove button
        // appears and removes the time. With neither part optional, it stays hidden.
        mRemoveButton.setVisibility((getShowDate() && mDateOptional) || (getShowTime() && mTimeOptional) ? View.VISIBLE : View.GONE);
        // Offered only when there is a date to attach a time to, the time is not shown yet, and
        // time is optional.
        mAddTimeButton.setVisibility(getShowDate() && !getShowTime() && mTimeOptional ? View.VISIBLE : View.GONE);
    }
    
    public long getDate() {
        // With a date, the result is local wall-clock time in the default Calendar zone. For
        // example, mTime 615 gives hour 10 and minute 15, with seconds and milliseconds cleared.
        if (getShowDate()) {
            Calendar calendar = Calendar.getInstance();
            Time time = new Time();

            UtilsDate.jdToTime(mDay, time);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(time.year, time.month, time.monthDay, mTime / 60, mTime % 60);
            return calendar.getTimeInMillis();
        } else if (!getShowDate() && getShowTime()) {
            Time time = new Time();
            // Without a date, only the time of day matters, so the minutes are placed on Julian
            // day 0 and normalize returns the matching milliseconds.
            time.setJulianDay(0);
            time.minute = mTime % 60;
            time.hour = mTime / 60;
            
            return time.normalize(false);
        } else
            return 0;
    }
    
    private void refreshLabels() {
        final TimeZone tz;
        // An empty or null zone id falls back to the device's default zone.
        if (TextUtils.isEmpty(mTz))
            tz = TimeZone.getDefault();
        else
            tz = TimeZone.getTimeZone(mTz);
        
        Time sTime = new Time();
        UtilsDate.jdToTime(mDay, sTime);
        
        long millis = sTime.normalize(true);
        String dayMonth = UtilsDate.dateToMediumNoYearString(getContext(), millis);
        // The full day-and-month text is used only when it fits the toggle's current measured
        // width. Before the first measure that width is 0, so the shorter day-name form from
        // formatDayName is used.
        if (mDayMonthLabel.getPaint().measureText(dayMonth) < mDayMonthLabel.getMeasuredWidth()) {
            mDayMonthLabel.setText(dayMonth);
        } else {
            mDayMonthLabel.setText(UtilsDate.formatDayName(getContext(), millis, mDay, mJdToday));
        }
        mYearLabel.setText("" + sTime.year);
        
        SpannableStringBuilder sb = new SpannableStringBuilder();
        UtilsDate.minutesToLongTimeString(mIs24, sb, mTime);
        mTimeLabel.setText(sb);
        
        // Two lines: the short zone name, then the offset that formatTzOffset gives for that zone
        // at the shown date's milliseconds.
        mTzLabel.setText(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + "\n" +
                UtilsDate.formatTzOffset(tz, millis));
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        
        // An AT_MOST spec with no practical limit, so each child picks its own height.
        int wrap = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
        
        int cancelSize = Utils.scale(getContext(), CANCEL_BUTTON_SIZE);
        // Both buttons are measured as exact squares of the scaled size.
        int cancelSpec = MeasureSpec.makeMeasureSpec(cancelSize, MeasureSpec.EXACTLY);
        
        int buttonWidth = 0;
        int buttonHeight = 0;
        if (mRemoveButton.getVisibility() == View.VISIBLE) {
            mRemoveButton.measure(cancelSpec, cancelSpec);
            buttonWidth = mRemoveButton.getMeasuredWidth();
            buttonHeight = mRemoveButton.getMeasuredHeight();
        }
        if (mAddTimeButton.getVisibility() == View.VISIBLE) {
            mAddTimeButton.measure(cancelSpec, cancelSpec);
            buttonWidth += mAddTimeButton.getMeasuredWidth();
            buttonHeight = mAddTimeButton.getMeasuredHeight();
        }
        
        boolean showDate = getShowDate();
        boolean showTime = getShowTime();
        boolean showTz = getShowTz();
        
        // The width left for the toggles after the caption and any visible buttons.
        w -= mLabelWidth + buttonWidth;
        if (showDate) {
            // Utils.getSizeArray divides the remaining width into one share per visible toggle:
            // two for the date, plus one each for time and zone. The widths are then taken from it
            // in order.
            int[] partLengths = Utils.getSizeArray(w, 2 + (showTime ? 1 : 0) + (showTz ? 1 : 0));

            int dayMonthWidth = partLengths[0];
            int yearWidth = partLengths[1];
            // A quarter of the year's share goes to day/month, which needs more room. Example:
            // shares of 100 each give day/month 100 + 1 + 25 = 126 and year 100 - 25 = 75. The
            // extra pixel pairs with the one-pixel overlap in onLayout.
            mDayMonthLabel.measure(MeasureSpec.makeMeasureSpec(dayMonthWidth + 1 + yearWidth / 4, MeasureSpec.EXACTLY), wrap);
            mYearLabel.measure(MeasureSpec.makeMeasureSpec(yearWidth - yearWidth / 4, MeasureSpec.EXACTLY), wrap);
            if (showTime)
                mTimeLabel.measure(MeasureSpec.makeMeasureSpec(partLengths[2] + 1, MeasureSpec.EXACTLY), wrap);
            if (showTz)
                mTzLabel.measure(MeasureSpec.makeMeasureSpec(partLengths[3] + 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mDayMonthLabel.getMeasuredHeight(), MeasureSpec.EXACTLY));
        } else if (showTime) {
            mTimeLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wrap);
        } else {
            mNoneLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wrap);
        }
        
        if (mLabel != null)
            mLabel.measure(MeasureSpec.makeMeasureSpec(mLabelWidth, MeasureSpec.EXACTLY), wrap);
        
        // Runs after the children are measured, so refreshLabels can compare the day/month text
        // against the new width.
        refreshLabels();
        
        // The row's height is the tallest of the buttons and the main toggles; a control that was
        // never measured adds 0 here.
        int h = Math.max(buttonHeight, Math.max(mTimeLabel.getMeasuredHeight(), Math.max(mNoneLabel.getMeasuredHeight(), mDayMonthLabel.getMeasuredHeight())));
        setMeasuredDimension(w + mLabelWidth + buttonWidth, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean showDate = getShowDate();
        boolean showTime = getShowTime();
        boolean showTz = getShowTz();

        // Children are positioned relative to this view, so the x cursor starts at 0 whatever the
        // parent's left edge is.
        l = 0;
        
        int availableHeight = getMeasuredHeight();
        
        if (mLabel != null) {
            mLabel.layout(l, (availableHeight - mLabel.getMeasuredHeight()) / 2,
                    l + mLabel.getMeasuredWidth(), (availableHeight + mLabel.getMeasuredHeight()) / 2);
            l += mLabel.getMeasuredWidth();
        }
        
        if (showDate) {
            mDayMonthLabel.layout(l, (availableHeight - mDayMonthLabel.getMeasuredHeight()) / 2,
                    l + mDayMonthLabel.getMeasuredWidth(), (availableHeight + mDayMonthLabel.getMeasuredHeight()) / 2);
            // Each following toggle starts one pixel back, so neighbouring borders overlap and
            // draw as a single line.
            l += mDayMonthLabel.getMeasuredWidth() - 1;
            
            mYearLabel.layout(l, (availableHeight - mYearLabel.getMeasuredHeight()) / 2,
                    l + mYearLabel.getMeasuredWidth(), (availableHeight + mYearLabel.getMeasuredHeight()) / 2);
            l += mYearLabel.getMeasuredWidth() - 1;
            if (showTime) {
                mTimeLabel.layout(l, (availableHeight - mTimeLabel.getMeasuredHeight()) / 2,
                        l + mTimeLabel.getMeasuredWidth(), (availableHeight + mTimeLabel.getMeasuredHeight()) / 2);
                l += mTimeLabel.getMeasuredWidth() - 1;
            }
            if (showTz) {
                mTzLabel.layout(l, (availableHeight - mTzLabel.getMeasuredHeight()) / 2,
                        l + mTzLabel.getMeasuredWidth(), (availableHeight + mTzLabel.getMeasuredHeight()) / 2);
                l += mTzLabel.getMeasuredWidth() - 1;
            }
            // Takes back the last toggle's one-pixel overlap, so the buttons start just after the
            // toggles' right edge.
            l++;
        } else {
            // With no date, only one toggle occupies the area: the time if shown, otherwise the
            // placeholder.
            View view = showTime ? mTimeLabel : mNoneLabel;
            view.layout(l, (availableHeight - view.getMeasuredHeight()) / 2,
                    l + view.getMeasuredWidth(), (availableHeight + view.getMeasuredHeight()) / 2);
            l += view.getMeasuredWidth();
        }
        
        // The add-time button comes before the remove button, keeping the remove button at the far
        // right.
        if (mAddTimeButton.getVisibility() == View.VISIBLE) {
            mAddTimeButton.layout(l, (availableHeight - mAddTimeButton.getMeasuredHeight()) / 2,
                    l + mAddTimeButton.getMeasuredWidth(), (availableHeight + mAddTimeButton.getMeasuredHeight()) / 2);
            l += mAddTimeButton.getMeasuredWidth();
        }
                
        if (mRemoveButton.getVisibility() == View.VISIBLE) {
            mRemoveButton.layout(l, (availableHeight - mRemoveButton.getMeasuredHeight()) / 2,
                    l + mRemoveButton.getMeasuredWidth(), (availableHeight + mRemoveButton.getMeasuredHeight()) / 2);
            l += mRemoveButton.getMeasuredWidth();
        }
    }
}
