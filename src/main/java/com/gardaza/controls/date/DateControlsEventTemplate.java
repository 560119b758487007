/*
 * A template variant of the event date editor. It has the same start/end rows and all-day
 * checkbox, but no time zones and no selector model. A day-count spinner (1 to 31) replaces both
 * rows while all-day is checked. saveState writes either the rows' dates or a range built from
 * today plus the spinner's count, and the constructor turns that range back into a spinner value.
 * In landscape the checkbox sits beside the rows; otherwise it sits below them.
 */
package com.gardaza.controls.date;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.TimeZone;

public class DateControlsEventTemplate extends ViewGroup implements DateTimeSelectionActivity.DateControls
{
	DateTimeSelectionActivity mParent;
	
	LinearLayout mDates;
	boolean mLandscape;
	DateTimeControls mDate1, mDate2;
    private final ICSNumberPicker mDurationSpinner;
	CheckBox mAllDay;
	
	public DateControlsEventTemplate(DateTimeSelectionActivity parent, Bundle savedState)
	{
		super(parent);
		mParent = parent;
		
		long date1 = savedState.getLong("date1");
		long date2 = savedState.getLong("date2");
		boolean allDay = savedState.getBoolean("allDay");
		
		// date fields
		mDates = new LinearLayout(parent);
		mDates.setOrientation(LinearLayout.VERTICAL);
		mDates.setGravity(Gravity.CENTER);
		mLandscape = Utils.isLandscape(parent);
		int padding = Utils.scale(parent, 8);
		int padhalf = padding / 2;
		mDates.setPadding(padding, padhalf, mLandscape ? padhalf : padding, mLandscape ? padhalf : 0);
		
		// date 1
		mDate1 = new DateTimeControls(parent, R.string.label_from, mParent.mGroup, IDS_1, date1, false, true);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		mDates.addView(mDate1);
		
		mDates.addView(Utils.getSeparatorView(parent, 0, padhalf));

		// date 2
		mDate2 = new DateTimeControls(parent, R.string.label_to, mParent.mGroup, IDS_2, date2, false, true);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		mDates.addView(mDate2);
		
		addView(mDates);
		
		// duration spinner
        int spinnerPadding = Utils.scale(parent, 4);
        int spinnerWidth = Utils.scale(parent, 150);
        mDurationSpinner = new ICSNumberPicker(parent, spinnerWidth);
    	LinearLayout.LayoutParams codeLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        codeLayout.topMargin = spinnerPadding;
        codeLayout.bottomMargin = spinnerPadding;
        mDurationSpinner.setLayoutParams(codeLayout);

        // Label i reads i + 1 day(s), so spinner value v, from 1 to 31, shows label v - 1.
        CharSequence[] daySequence = new CharSequence[31];
        for (int i = 0; i < daySequence.length; i++)
        {
            daySequence[i] = UtilsDate.formatInterval(mParent, i + 1, R.string.label_day, R.string.label_days);
        }

        mDurationSpinner.setMinValue(1);
        mDurationSpinner.setMaxValue(daySequence.length);
        mDurationSpinner.setDisplayedValues(daySequence);
        if (allDay) {
            // Days from the start day to the end day: saveState stores the end N days on at
            // 23:58:59, which gives N. An end on the start day gives 0, raised to the minimum of 1.
            int duration = UtilsDate.getJulianDay(date2) - UtilsDate.getJulianDay(date1);
            mDurationSpinner.setValue(duration == 0 ? 1 : duration);
        }
        mDates.addView(mDurationSpinner);
        
		// all day
		mAllDay = new CheckBox(parent);
		mAllDay.setText(R.string.label_all_day);
		mAllDay.setTextColor(mParent.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mAllDay.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAllDay.setBackgroundColor(Color.TRANSPARENT);
		mAllDay.setChecked(allDay);
		mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateVisibility();
			} }
			);
		
		if (mLandscape)
		{
			mAllDay.setPadding(mAllDay.getPaddingLeft(), mAllDay.getPaddingTop(), padding, mAllDay.getPaddingBottom());
			addView(mAllDay);
		}
		else
		{
			mDates.addView(mAllDay);
		}
        
		updateVisibility();
	}
	
	private void updateVisibility()
	{
		// The rows and the spinner are shown alternately. The parent also hides its selectors
		// while all-day is on, since the spinner alone sets the length.
		boolean allDay = mAllDay.isChecked();		
		mDate1.setVisibility(allDay ? GONE : VISIBLE);
		mDate2.setVisibility(allDay ? GONE : VISIBLE);
		mDurationSpinner.setVisibility(allDay ? VISIBLE : GONE);
		
		mParent.setHideSelectors(allDay);		
	}
	
	@Override
	public void selectFirstField()
	{
		// Control 3 is checked whatever the mode.
		mParent.mGroup.checkControl(3);
	}

	@Override
	public void saveState(Bundle outState)
	{
		if (mAllDay.isChecked())
		{
			Time time = new Time();
			// An all-day range is anchored on today's Julian day, not on the rows' dates.
			UtilsDate.jdToTime(UtilsDate.getTodayJulianDay(), time);
			outState.putLong("date1", time.normalize(true));
			
			// monthDay may pass the month's length; normalize rolls it into the next month. For
			// example, today is the 30th of a 31-day month with a spinner of 2 days, which gives
			// the 1st.
			time.monthDay+=mDurationSpinner.getValue();
			time.hour = 23; time.minute = 59;
			outState.putLong("date2", time.normalize(true) -1000);
		}
		else
		{
			outState.putLong("date1", mDate1.getDate());
			outState.putLong("date2", mDate2.getDate());
		}
		outState.putBoolean("allDay", mAllDay.isChecked());
	}
	
	/**
	 * The duration is saved in days, counted inclusively, when all-day is on, and in minutes
	 * otherwise. It is taken from the spinner when all-day is on, and from the date rows otherwise.
	 */
	public void setDefault()
	{
		Prefs pref = Prefs.getInstance(getContext());
		pref.setBoolean("appEventAllDay", mAllDay.isChecked());
		
		if (mAllDay.isChecked())
			pref.setInt("appEventDuration", mDurationSpinner.getValue());
		else
			pref.setInt("appEventDuration", (int) ((mDate2.getDate() - mDate1.getDate()) / 60000));
	}
	
	@Override
	public int getDay(int control)
	{
		if (control == 1 || control == 2 || control == 3)
			return mDate1.getDay();
		return mDate2.getDay();
	}

	@Override
	public int getTime(int control)
	{
		if (control == 1 || control == 2 || control == 3)
			 return mDate1.getTime();
		return mDate2.getTime();
	}
	
	@Override
	public String getTz(int control)
	{
		// Every control gets the device's current zone.
		return TimeZone.getDefault().getID();
	}

	@Override
	public void setDay(int control, int day)
	{
		switch(control)
		{
		case 1:
		case 2:
		case 3:
			// Moving the start shifts the end by the same number of days, keeping the range
			// length.
			int delta = day - mDate1.getDay();
			mDate1.setDay(day);
			mDate2.setDay(mDate2.getDay() + delta);
			break;
		case 4:
		case 5:
		case 6:
			// bound day 1 with day 2
			if (mDate1.getDay() > day)
			{
				mDate1.setDay(day);
			}
			// bound time 1 with time 2 when on the same day
			else if (mDate1.getDay() == day && mDate1.getTime() > mDate2.getTime())
			{
				mDate1.setTime(mDate2.getTime() - 30);
			}
			mDate2.setDay(day);
			break;
		}
		
		// The posted refresh calls updateFloatModel, which does nothing here.
		post(new Runnable()
		{
			@Override
			public void run()
			{	updateFloatModel();
			} }
			);
	}

	@Override
	public void setTime(int control, int time)
	{
		switch (control)
		{
		case 1:
		case 2:
		case 3:
			int delta = time - mDate1.getTime();
			mDate1.setTime(time);
			mDate2.setTime(mDate2.getTime() + delta);
			break;
		case 4:
		case 5:
		case 6:
			// Only the end time changes; the start is not bounded against it.
			mDate2.setTime(time);
			break;
		}
		
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateFloatModel();
			} }
			);
	}

	/**
	 * Zone edits are ignored; hasTzEditor returns false.
	 */
	@Override
	public void setTz(int control, String tz)
	{}

	/**
	 * No selector model is kept, so nothing is refreshed.
	 */
	@Override
	public void updateFloatModel()
	{}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// The checkbox is measured first in landscape, and the rows get the width that remains.
		if (mLandscape)
		{
			mAllDay.measure(
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST) );
			width-= mAllDay.getMeasuredWidth();
		}
		
		mDates.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST) );
		
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mDates.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		mDates.layout(0, 0, mDates.getMeasuredWidth(), mDates.getMeasuredHeight());
		
		if (mLandscape)
		{
			// The checkbox is placed right of the rows and centred vertically in the view's
			// height.
			mAllDay.layout(
					mDates.getMeasuredWidth(),
					(getMeasuredHeight() - mAllDay.getMeasuredHeight()) / 2,
					getMeasuredWidth(),
					(getMeasuredHeight() + mAllDay.getMeasuredHeight()) / 2
					);
		}
	}

	@Override
	public boolean hasTzEditor()
	{
		// No zone editor is offered; getTz supplies the device zone instead.
		return false;
	}

}
