/*
 * Builds a horizontal calendar header bar with a month/year title, a red sync-problem icon shown
 * only when the database reports new issues, and previous, today and next buttons. A click reads
 * the current Julian day from the hosting MainActivity or DateTimeSelectionActivity. It shifts
 * that day according to the CalendarType set with setViewType, notifies the optional Listner, then
 * asks the host to switch to the new day. The title stays empty until setMonthYear is called. With
 * the default type NONE, previous and next leave the day unchanged.
 */
package com.gardaza.mainview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.text.SimpleDateFormat;

public class CalenderViewHeader extends LinearLayout {

	TextView mMonth;
	private Listner listner;


	public Listner getListner() {
		return listner;
	}

	public void setListner(Listner listner) {
		this.listner = listner;
	}

	/**
	 * The ids double as view ids so one shared click listener can switch on v.getId().
	 */
	public static final int GOTO_PREVIOUS = 8050;
	private static final int GOTO_TODAY = 8051;
	private static final int GOTO_NEXT = 8052;

	public CalenderViewHeader(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setWeightSum(1);
		ThemePrefs tp = ThemePrefs.getInstance(context);
		// When the month grid shows week numbers, the title gets 20 scaled units of extra left
		// padding; otherwise none.
		int padding = Prefs.getInstance(context).getBoolean("MonthGridShowWeekNumber") ? Utils.scale(context, 20) : 0;

		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);

		mMonth = new TextView(context);
		mMonth.setLayoutParams(lp);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		mMonth.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		// theme colors: 40 is the header background, 41 the header foreground
		setBackgroundColor(tp.getColor(ThemePrefs.COLOR_NH_BG));
		mMonth.setTextColor(tp.getColor(ThemePrefs.COLOR_NH_TEXT));
		mMonth.setMaxLines(1);
		mMonth.setEllipsize(TextUtils.TruncateAt.END);
		mMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getInstance(getContext()).
				applySize("fontMonthGridP", DayListView.getListFontSizeForDays(context, 3)) * 1.4f);
		mMonth.setPadding(padding + Utils.scale(context, 4), Utils.scale(context, 1), 0, Utils.scale(context, 10));

		int newIssuesCount =  PIDatabaseHelper.getInstance(context).getNewIssuesCount();
		// With a weight sum of 1, the bar splits as title 0.6 + icon 0.1 + navigation 0.3 when
		// there are new issues, otherwise title 0.7 + navigation 0.3.
		lp.weight = newIssuesCount > 0? 0.6f : 0.7f;

		addView(mMonth, lp);

		if (newIssuesCount > 0) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.ic_baseline_sync_problem_24);
			imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark), android.graphics.PorterDuff.Mode.SRC_IN);


			imageView.setPadding(Utils.scale(context, 8), Utils.scale(context, 8), Utils.scale(context, 8), Utils.scale(context, 8));
			LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
			lp1.weight = 0.1f;
			lp1.gravity = Gravity.CENTER;
			addView(imageView, lp1);
		}

		LinearLayout navigationLayout = new LinearLayout(getContext());
		LayoutParams lp3 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp3.weight = 0.3f;
		lp3.gravity = Gravity.CENTER;
		// A weight sum of 3 with each button at weight 1 gives each of the three buttons a third
		// of the navigation area.
		navigationLayout.setWeightSum(3);
		navigationLayout.setGravity(Gravity.CENTER);

		LayoutParams lp4 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp4.weight = 1;
		addView(navigationLayout, lp3);

		ImageButton goToPreviousButton = new ImageButton(getContext());
		goToPreviousButton.setImageResource(R.drawable.ic_goto_previous);
		goToPreviousButton.setBackgroundColor(Color.TRANSPARENT);
		goToPreviousButton.setColorFilter(tp.getColor(ThemePrefs.COLOR_NH_TEXT));

		goToPreviousButton.setId(GOTO_PREVIOUS);
		goToPreviousButton.setOnClickListener(onClick());

		ImageButton goToTodayButton = new ImageButton(getContext());
		goToTodayButton.setImageResource(R.drawable.ic_goto_todays);
		goToTodayButton.setBackgroundColor(Color.TRANSPARENT);
		goToTodayButton.setColorFilter(tp.getColor(ThemePrefs.COLOR_NH_TEXT));

		goToTodayButton.setId(GOTO_TODAY);
		goToTodayButton.setOnClickListener(onClick());


		ImageButton goToNextButton = new ImageButton(getContext());
		goToNextButton.setImageResource(R.drawable.ic_goto_next);
		goToNextButton.setBackgroundColor(Color.TRANSPARENT);
		goToNextButton.setColorFilter(tp.getColor(ThemePrefs.COLOR_NH_TEXT));

		goToNextButton.setId(GOTO_NEXT);
		goToNextButton.setOnClickListener(onClick());


		navigationLayout.removeAllViews();
		navigationLayout.addView(goToPreviousButton, lp4);
		navigationLayout.addView(goToTodayButton, lp4);
		navigationLayout.addView(goToNextButton, lp4);
	}

	public void setMonthYear(Time time) {
		String format = "MMMM yyyy";
		// normalize(true) corrects out-of-range fields and returns epoch millis ignoring the DST
		// flag; the pattern gives the full month name and four-digit year in the default locale.
		long millis = time.normalize(true);
		mMonth.setText((new SimpleDateFormat(format)).format(millis));
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If the context is neither host activity, the day stays 0 and navigation starts from
			// Julian day 0.
			int currentDay = 0;
			if (getContext() instanceof MainActivity) {
				currentDay = ((MainActivity) getContext()).getCurrentDay();
			} else if (getContext() instanceof DateTimeSelectionActivity) {
				currentDay = ((DateTimeSelectionActivity) getContext()).getCurrentDay();
			}
			Time selectedTime = new Time();
			// setJulianDay fills the monthDay, month and year fields, which getTime then edits
			// directly without normalizing them.
			selectedTime.setJulianDay(currentDay);
			switch (v.getId()) {
				case GOTO_PREVIOUS:
					getTime(selectedTime, true);
					break;
				case GOTO_NEXT:
					getTime(selectedTime, false);
					break;
				case GOTO_TODAY:
					selectedTime.setJulianDay(UtilsDate.getTodayJulianDay());
					break;
			}
			gotoDate(UtilsDate.getJulianDay(selectedTime));

		}
	};}

	private void gotoDate(int day) {

		try {
			// The listener runs first; an exception in it is caught below and skips the host's
			// switchCurrentDay.
			if (listner != null) {
				listner.navigateCalback(day);
			}

			if ( getContext() instanceof MainActivity ) {
				((MainActivity) getContext()).switchCurrentDay(day);
			} else if ( getContext() instanceof DateTimeSelectionActivity ) {
				((DateTimeSelectionActivity) getContext()).switchCurrentDay(day);
			} else {
				GardaZaLog.logError("PIA3", "CalendarViewHeader.gotoDate() unsupported context type: " + getContext().getClass().toString());
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "CalendarViewHeader.gotoDate()", e);
		}
	}

	private void getTime(Time calendar, boolean goPrevious) {
		switch (calendarType)
		{
			case TYPE_DAYS_CALENDAR:
				// monthDay can fall outside the month, for example 1 - 1 = 0; the fields are not
				// normalized here.
				calendar.monthDay = goPrevious ? calendar.monthDay - 1 : calendar.monthDay + 1;
				break;
			case TYPE_MONTH_CALENDAR:
				// Resetting to day 1 first keeps, for example, day 31 plus one month from spilling
				// into the month after.
				calendar.monthDay = 1;
				calendar.month = goPrevious ? calendar.month - 1 : calendar.month + 1;
				break;
			case TYPE_WEEKS_CALENDAR:
			case TYPE_AGENDA:
				// Week and agenda views both step seven days.
				calendar.monthDay = goPrevious ? calendar.monthDay - 7 : calendar.monthDay + 7;
				break;
			// These types leave the day unchanged, so previous and next re-select the current day.
			case TYPE_C_WEEKS_CALENDAR:
			case TYPE_YEAR_CALENDAR:
			case NONE:
				break;
		}
	}

	/**
	 * Stays NONE until setViewType is called.
	 */
	private CalendarType calendarType = CalendarType.NONE;

	public CalendarType getViewType() {
		return calendarType;
	}

	public void setViewType(CalendarType calendarType) {
		this.calendarType = calendarType;
	}

	public enum CalendarType {
		TYPE_DAYS_CALENDAR, TYPE_WEEKS_CALENDAR, TYPE_C_WEEKS_CALENDAR, TYPE_MONTH_CALENDAR, TYPE_YEAR_CALENDAR, TYPE_AGENDA, NONE
	}


	public interface Listner {
		void navigateCalback(int navigateToDate);
	}
}
