/*
 * Builds an editor for one alarm offset: a summary AlarmView on top and a row of three number
 * pickers for days, hours and minutes below it, framed by two separator lines. setMinutes splits a
 * minute total across the pickers and getMinutes adds them back up, so the pickers hold the only
 * copy of the value. Any picker change first calls the listener's onMinutesChanged and then
 * refreshLabel, which rebuilds the summary from the pickers. The label's delete button is passed
 * on to the listener as onDeleteCurrent.
 */
package com.gardaza.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class CurrentEventAlarmView extends LinearLayout {

	/**
	 * Picker upper bounds; the largest offset the pickers can show is 99 days 23 hours 59 minutes,
	 * which getMinutes returns as 143999.
	 */
	private static final int MAX_DAYS    = 99;
	private static final int MAX_HOURS   = 23;
	private static final int MAX_MINUTES = 59;

	private final ICSNumberPicker mDaysSpinner;
	private final ICSNumberPicker mHoursSpinner;
	private final ICSNumberPicker mMinutesSpinner;
    private final AlarmView mLabel;
	Paint mPaint;

	/**
	 * Chooses which key refreshLabel writes, and is passed on to the label's setAlarm.
	 */
	boolean mTemplateEdit;

	public interface MinutesChangeListener {
		public void onMinutesChanged(CurrentEventAlarmView sender);
		public void onDeleteCurrent(CurrentEventAlarmView sender);
	}

	public CurrentEventAlarmView(Context context, final MinutesChangeListener listener,
			boolean templateEdit) {
		super(context);
		super.setOrientation(VERTICAL);
		super.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mTemplateEdit = templateEdit;

		mPaint = new Paint();
		// Colour for the two horizontal lines drawn in onDraw.
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));

		int padding = Utils.scale(context, 4);
		int width = Utils.scale(context, 150);

		// First row, the summary label
        mLabel = new AlarmView(context, new AlarmView.OnDeleteListener() {
			@Override
			public void onDelete(ContentValues values) {
				listener.onDeleteCurrent(CurrentEventAlarmView.this);
			}
        });

		// Added first so that the summary sits above the picker row in this vertical layout.
		this.addView(mLabel);

		LinearLayout timeLayout = new LinearLayout(context);
		timeLayout.setOrientation(HORIZONTAL);
		timeLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.addView(timeLayout);

		// Days spinner
		mDaysSpinner = new ICSNumberPicker(context, width);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		// Only the days picker gets a left margin and only the minutes picker a right margin, so
		// the padding falls on the outer edges of the three-picker row.
		params.leftMargin = padding;
		params.topMargin = padding;
		params.bottomMargin = padding;
		mDaysSpinner.setLayoutParams(params);
		mDaysSpinner.setMinValue(0);
		mDaysSpinner.setMaxValue(MAX_DAYS);
		// Label index i names picker value i, which lines up because the picker range starts at 0.
		String[] displayedValues = new String[MAX_DAYS + 1];
		for (int i = 0; i <= MAX_DAYS; i++) {
			displayedValues[i] = UtilsDate.formatIntervalDays(context, i);
		}
		mDaysSpinner.setDisplayedValues(displayedValues);
		mDaysSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				// The listener is told first; refreshLabel then reads the new total back from all
				// three pickers through getMinutes.
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timeLayout.addView(mDaysSpinner);

		// Hours spinner
		mHoursSpinner = new ICSNumberPicker(context, width);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = padding;
		params.bottomMargin = padding;
		mHoursSpinner.setLayoutParams(params);
		mHoursSpinner.setMinValue(0);
		mHoursSpinner.setMaxValue(MAX_HOURS);
		displayedValues = new String[MAX_HOURS + 1];
		for (int i = 0; i <= MAX_HOURS; i++) {
			displayedValues[i] = UtilsDate.formatIntervalHours(context, i);
		}
		mHoursSpinner.setDisplayedValues(displayedValues);
		mHoursSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timeLayout.addView(mHoursSpinner);

		// Minutes spinner
		mMinutesSpinner = new ICSNumberPicker(context, width);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = padding;
		params.rightMargin = padding;
		params.bottomMargin = padding;
		mMinutesSpinner.setLayoutParams(params);
		mMinutesSpinner.setMinValue(0);
		mMinutesSpinner.setMaxValue(MAX_MINUTES);
		displayedValues = new String[MAX_MINUTES + 1];
		for (int i = 0; i <= MAX_MINUTES; i++) {
			displayedValues[i] = UtilsDate.formatIntervalMinutes(context, i);
		}
		mMinutesSpinner.setDisplayedValues(displayedValues);
		mMinutesSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timeLayout.addView(mMinutesSpinner);

		// A LinearLayout, like other view groups, normally skips onDraw; clearing this flag lets
		// the separator lines be drawn.
		super.setWillNotDraw(false);
	}

	public void setMinutes(int minutes) {
		// Carries the total upward: for 1500 minutes, hours becomes 25 and minutes 0, then days
		// becomes 1 and hours 1, so the pickers show 1 day, 1 hour, 0 minutes.
		int hours = minutes / 60;
		minutes %= 60;
		int days = hours / 24;
		hours %= 24;
		mDaysSpinner.setValue(days);
		mHoursSpinner.setValue(hours);
		mMinutesSpinner.setValue(minutes);
		refreshLabel();
	}

	public int getMinutes() {
		// Reverses setMinutes: 1 day, 1 hour and 0 minutes give (1*24+1)*60+0 = 1500.
		int minutes = (mDaysSpinner.getValue() * 24) + mHoursSpinner.getValue();
		return (minutes * 60) + mMinutesSpinner.getValue();
	}

	public void refreshLabel() {

		ContentValues alarm = new ContentValues();
		// Template edits store the total times 60 under "relative" (90 minutes becomes 5400);
		// other edits store the plain minute count under "minutes".
		if (mTemplateEdit) {
			alarm.put("relative", getMinutes() * 60);
		}
		else {
			alarm.put("minutes", getMinutes());
		}
		mLabel.setAlarm(true, 0L, alarm, mTemplateEdit);
	}

	// Override onDraw() to create top and bottom lines
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		c.drawLine(0, 0, w, 0, mPaint);
		// The bottom line sits at h - 1 so that it stays within the measured height.
		c.drawLine(0, h - 1, w, h - 1, mPaint);
	}
}
