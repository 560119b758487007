/*
 * Panel for ending at an until date: a large label shows the chosen date, a header shows the month
 * in view, and a month grid picks the day. setRRule stores the shared rule and base date and
 * redraws from the rule's until value. A tapped day becomes the new until value and is reported to
 * the listener, with days before the base date moved up to the base date.
 */
package com.gardaza.controls.rrule;

import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.gardaza.mainview.month.MonthListView;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class RRuleEndControlsDate extends LinearLayout implements MonthListView.OnDaySelectedListener
{
	RRuleEndConfigureActivity mParent;
    OnRRuleChangeListener mListener;
	RRule mRRule;
	long mBaseDate;
	
	MonthListView mGrid;
    TextView mDateLabel;
    TextView mMonthYear;

    public RRuleEndControlsDate(RRuleEndConfigureActivity parent, OnRRuleChangeListener listener)
    {
        super(parent);
        
        mParent = parent;
        mListener = listener;

        setLayoutParams(Utils.fillLayout());
		setOrientation(LinearLayout.VERTICAL);
		
		ThemePrefs theme = ThemePrefs.getInstance(parent);
		int baseline = Utils.scale(parent, 5.0f);
		
		mDateLabel = new TextView(parent);
		mDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		mDateLabel.setPadding(0, baseline / 2, 0, baseline / 2);
		mDateLabel.setLayoutParams(Utils.fillLineLayout());
		mDateLabel.setGravity(Gravity.CENTER);
		addView(mDateLabel);
		
		mMonthYear = new TextView(parent);
		mMonthYear.setLayoutParams(Utils.fillLineLayout());
		mMonthYear.setGravity(Gravity.CENTER);
		mMonthYear.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_NH_BG));
		mMonthYear.setTextColor(theme.getColor(ThemePrefs.COLOR_NH_TEXT));
		mMonthYear.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Prefs.getInstance(parent).applySize("fontMonthGridP", DayListView.getListFontSizeForDays(parent, 3)));
        addView(mMonthYear);

		addView(Utils.getSeparatorView(parent, 42, 1));
		
		// The activity serves as both context and day tracker, and this panel receives the grid's
		// day and month callbacks.
		mGrid = new MonthListView(parent, parent, parent.getCurrentDay(), this);
		mGrid.setLayoutParams(Utils.fillLayout());
		addView(mGrid);
    }

	public void setRRule(RRule rrule, long date)
	{
		mBaseDate = date;
		mRRule = rrule;
		
		updateGrid();
		updateLabel();
	}

	private void updateGrid()
	{
		DateValue date = mRRule.getUntil();
		// With no until value, the grid and header are left as they were.
		if (date == null)
		{
			return;
		}
		// DateValue months are 1-based and this helper takes 0-based months, hence the -1.
		int jd = UtilsDate.getJDFromYearMonthDay(date.year(), date.month() - 1, date.day());
		
		mMonthYear.setText(
				UtilsDate.dateToMonthYear(
						UtilsDate.julianDayToDate(jd)));

		mGrid.goTo(jd, false, true, true);
	}

	private void updateLabel()
	{
		Time time = new Time();
		DateValue date = mRRule.getUntil();
		if (date == null)
		{
			return;
		}
		// Fields not set here stay at the new Time's defaults; only year, month and day come from
		// the rule.
		time.year = date.year();
		time.month = date.month() - 1;
		time.monthDay = date.day();

		mDateLabel.setText(
				UtilsDate.dateToMediumString(mParent, time.toMillis(true)));
	}

	@Override
	public void onDaySelected(int julianDay, boolean doubleTap)
	{
		// Clamps to the base date. For example, with a base at Julian day 100, tapping day 95
		// stores day 100 and sets force, so the grid is moved back to show the stored day.
		boolean force = false;
		int start = UtilsDate.getJulianDay(mBaseDate);
		if (julianDay < start)
		{
			julianDay = start;
			force = true;
		}
		
		Time time = new Time();
		UtilsDate.jdToTime(julianDay, time);
		// Back to DateValue's 1-based month.
		mRRule.setUntil(new DateValueImpl(time.year, time.month + 1, time.monthDay));
		if (mListener != null)
		{
			mListener.onRRuleChanged(mRRule);
		}
		if (force)
		{
			updateGrid();
		}
		updateLabel();
	}

	@Override
	public void onMonthHighlighted(Time time)
	{
		// Only year and month are copied, so the header follows the month scrolled into view, not
		// the selected until date.
		Time t2 = new Time();
		t2.year = time.year;
		t2.month = time.month;
		mMonthYear.setText(
				UtilsDate.dateToMonthYear(
						t2.normalize(true)));		
	}
}
