/*
 * Builds the start/end editor for an event: two DateTimeControls rows, an all-day checkbox and a
 * time zone for each row, restored from a Bundle in the constructor and written back in saveState.
 * Edits arrive through setDay, setTime and setTz with a control number. Controls 1 to 3 address
 * the start row and move the end by the same delta. Controls 4 to 6 address the end row and pull
 * the start back when it would pass the end. Controls 15 and 16 pick zones. After each edit a
 * posted Runnable copies both rows into a cloned model and hands it to the parent's date and time
 * selectors.
 */
package com.gardaza.controls.date;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.TimeZone;

public class DateControlsEvent extends ViewGroup implements DateTimeSelectionActivity.DateControls
{
	DateTimeSelectionActivity mParent;
	/**
	 * Clone of the parent's model; updateFloatModel overwrites its start, end and all-day fields
	 * and passes it to both selectors.
	 */
	ModelInstance mFloatModel;
	
	LinearLayout mDates;
	boolean mLandscape;
	DateTimeControls mDate1, mDate2;
	CheckBox mAllDay;
	
	/**
	 * Last zone chosen by hand for each row. updateTravelAssist goes back to it when the travel
	 * lookup returns the row's current zone and that zone differs from the manual one.
	 */
	String mManualTz1 = TimeZone.getDefault().getID();
	String mManualTz2 = TimeZone.getDefault().getID();
	
	public DateControlsEvent(DateTimeSelectionActivity parent, Bundle savedState)
	{
		super(parent);
		mParent = parent;
		
		long date1 = savedState.getLong("date1");
		long date2 = savedState.getLong("date2");
		boolean allDay = savedState.getBoolean("allDay");
		String tz1 = savedState.getString("tz1");
		String tz2 = savedState.getString("tz2");
		
		// floating model for updating selectors' data
		try
		{
			mFloatModel = (ModelInstance) ((ModelInstance) mParent.mModel).clone();
		}
		catch(Exception ex){}
		
		// date fields
		mDates = new LinearLayout(parent);
		mDates.setOrientation(LinearLayout.VERTICAL);
		mDates.setGravity(Gravity.CENTER);
		mLandscape = Utils.isLandscape(parent);
		int padding = Utils.scale(parent, 8);
		int padhalf = padding / 2;
		// In landscape the right and bottom padding are halved; in portrait the bottom padding is
		// zero.
		mDates.setPadding(padding, padhalf, mLandscape ? padhalf : padding, mLandscape ? padhalf : 0);
		
		// date 1
		mDate1 = new DateTimeControls(parent, R.string.label_from, mParent.mGroup, IDS_1, date1, true, !allDay);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		mDate1.setTz(tz1);
		// The restored zone also becomes the manual zone, so travel-assist refreshes fall back to
		// it.
		mManualTz1 = tz1;
		mDates.addView(mDate1);
		
		mDates.addView(Utils.getSeparatorView(parent, 0, padhalf));

		// date 2
		mDate2 = new DateTimeControls(parent, R.string.label_to, mParent.mGroup, IDS_2, date2, true, !allDay);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		mDate2.setTz(tz2);
		mManualTz2 = tz2;
		mDates.addView(mDate2);
		
		addView(mDates);
		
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
				mDate1.setShowTime(!isChecked);
				mDate2.setShowTime(!isChecked);
				
				// When time is turned back on and the rows are on different days, the end moves to
				// the start day. It gets the saved default duration in minutes, or 30 minutes when
				// the default is all-day, because setDefault then stores days.
				if (!isChecked && mDate1.getDay() != mDate2.getDay())
				{
					mDate2.setDay(mDate1.getDay());
					
					Prefs prefs = Prefs.getInstance(mParent);
					if (prefs.getBoolean("appEventAllDay") == false)
						mDate2.setTime(mDate1.getTime() + prefs.getInt("appEventDuration"));
					else
						mDate2.setTime(mDate1.getTime() + 30);
				}
				
				if (isChecked)
				{
					// Controls 15 and 16 read and set zones, which updateShowTz hides while
					// all-day is on. A checked 15 moves to 1 and a checked 16 moves to 4.
					if (mParent.mGroup.getCheckedControl() == 15)
						mParent.mGroup.checkControl(1);
					else if (mParent.mGroup.getCheckedControl() == 16)
						mParent.mGroup.checkControl(4);
				}
				else
				{
					// A missing zone is replaced by the device zone. So is a zero-offset zone
					// while the device's raw offset is nonzero.
					if (mDate1.getTz() == null || (TimeZone.getTimeZone(mDate1.getTz()).getRawOffset() == 0 && TimeZone.getDefault().getRawOffset() != 0))
						mDate1.setTz(TimeZone.getDefault().getID());
					if (mDate2.getTz() == null || (TimeZone.getTimeZone(mDate2.getTz()).getRawOffset() == 0 && TimeZone.getDefault().getRawOffset() != 0))
						mDate2.setTz(TimeZone.getDefault().getID());
					// Equal times get a real range. A start of 0 becomes the next half hour after
					// now: computeMinutes 850 gives (1 + 28) * 30 = 870. The loop then steps back
					// by 30 until start plus duration fits in 1440. For example, with a duration
					// of 60, 1410 becomes 1380.
					if (mDate1.getTime() == mDate2.getTime())
					{
						Prefs prefs = Prefs.getInstance(mParent);
						int duration = !prefs.getBoolean("appEventAllDay") ? prefs.getInt("appEventDuration") : 30;
						int time = mDate1.getTime();
						if (time == 0) time = (1 + UtilsDate.computeMinutes(System.currentTimeMillis()) / 30) * 30;
						while (time > 24 * 60 - duration) time-=30;
						mDate1.setTime(time);
						mDate2.setTime(mDate1.getTime() + duration);
					}
				}
				
				// All-day changed, so parent controls, selector model and zone visibility are
				// refreshed in turn.
				mParent.updateControls(false);
				updateFloatModel();
				updateShowTz();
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
		
		updateShowTz();
	}
	
	@Override
	public void selectFirstField()
	{
		// Checks control 3 when the start row shows time, otherwise control 1.
		mParent.mGroup.checkControl(mDate1.getShowTime() ? 3 : 1);
	}
	
	public void updateShowTz()
	{
		// A zone field shows only when its row has a zone, all-day is off and the
		// appShowTimezoneEdit pref is on.
		boolean allDay = mAllDay.isChecked();
		mDate1.setShowTz( mDate1.getTz() != null && !allDay && mParent.mPrefs.getBoolean("appShowTimezoneEdit") );
		mDate2.setShowTz( mDate2.getTz() != null && !allDay && mParent.mPrefs.getBoolean("appShowTimezoneEdit") );
	}
	
	@Override
	public boolean hasTzEditor()
	{
		return true;
	}
	
	@Override
	public void saveState(Bundle outState)
	{
		// Keys match those the constructor reads.
		outState.putLong("date1", mDate1.getDate());
		outState.putLong("date2", mDate2.getDate());
		outState.putBoolean("allDay", mAllDay.isChecked());
		outState.putString("tz1", mDate1.getTz());
		outState.putString("tz2", mDate2.getTz());
	}
	
	public void setDefault()
	{
		Prefs pref = Prefs.getInstance(getContext());
		pref.setBoolean("appEventAllDay", mAllDay.isChecked());
		
		// An all-day default is stored in inclusive days, so day 10 to day 12 gives 3. Otherwise
		// it is the minutes between the two dates, for example 5400000 ms / 60000 = 90.
		if (mAllDay.isChecked())
			pref.setInt("appEventDuration", 1 + mDate2.getDay() - mDate1.getDay());
		else
			pref.setInt("appEventDuration", (int) ((mDate2.getDate() - mDate1.getDate()) / 60000));
	}
	
	@Override
	public int getDay(int control)
	{
		// Controls 1 to 3 read the start row; any other control reads the end row.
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
		// Only 15 reads the start zone; every other control reads the end zone.
		if (control == 15)
			return mDate1.getTz();
		return mDate2.getTz();
	}

	@Override
	public void setDay(int control, int day)
	{
		switch(control)
		{
		case 1:
		case 2:
		case 3:
			// Moving the start shifts the end by the same number of days. For example, start 10
			// and end 12, with the start set to 15, gives an end of 17.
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
		
		// Zones are rechecked after a day change because the travel lookup takes the row's date.
		updateTravelAssist();
		
		// post defers the model refresh to the view's message queue, after this call returns.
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
			// The end keeps its distance from the start. For example, start 540 and end 600, with
			// the start set to 600, gives an end of 660.
			int delta = time - mDate1.getTime();
			mDate1.setTime(time);
			mDate2.setTime(mDate2.getTime() + delta);
			break;
		case 4:
		case 5:
		case 6:
			// bound time 1 with time 2 when on the same day
			if (mDate1.getDay() == mDate2.getDay() && mDate1.getTime() > time)
			{
				// For example, on the same day, start 660 and a new end of 600 move the start to
				// 570.
				mDate1.setTime(time - 30);
			}
			mDate2.setTime(time);
			break;
		}

		updateTravelAssist();
		
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateFloatModel();
			} }
			);
	}
	
	private void updateTravelAssist()
	{
		try
		{
			// Zones are left alone while all-day is on.
			if (!mAllDay.isChecked())
			{
				Context context = getContext();
				String curZone, newZone;
				
				// tz 1
				if ((curZone = mDate1.getTz()) == null) return;
				newZone = TravelAssist.updateTz(context, mDate1.getTz(), mDate1.getDate());
				
				// refresh with the original time zone without updating manual zone
				if (curZone.equals(newZone) && mManualTz1 != null && !curZone.equals(mManualTz1))
					mDate1.setTz(mManualTz1);
				else if (!curZone.equals(newZone))
					mDate1.setTz(newZone);
				
				// tz 2
				if ((curZone = mDate2.getTz()) == null) return;
				newZone = TravelAssist.updateTz(context, mDate2.getTz(), mDate2.getDate());
				
				// refresh with the original time zone without updating manual zone
				if (curZone.equals(newZone) && mManualTz2 != null && !curZone.equals(mManualTz2))
					mDate2.setTz(mManualTz2);
				else if (!curZone.equals(newZone))
					mDate2.setTz(newZone);
			}
		}
		catch(Exception e)
		{
			// A failure is logged, and any zone already changed keeps its new value.
			Log.e("PIA3", "DateControlsEvent.updateTravelAssist()", e);
		}
		
	}

	@Override
	public void setTz(int control, String tz)
	{
		switch(control)
		{
		case 15:
			// selecting the start time zone changes both time zones
			mDate1.setTz(tz);
			mDate2.setTz(tz);
			// Picking the start zone also resets both manual zones, so travel-assist refreshes
			// return to it.
			mManualTz1 = tz;
			mManualTz2 = tz;
			break;
		case 16:
			mDate2.setTz(tz);
			mManualTz2 = tz;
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
	
	@Override
	public void updateFloatModel()
	{
		// Nothing is done until the parent has created both selectors.
		if (mParent.mSelectorDate == null || mParent.mSelectorTime == null) return;
		
		mFloatModel.startMillis = mDate1.getDate();
		mFloatModel.startDay = mDate1.getDay();
		mFloatModel.startTime = mDate1.getTime();
		mFloatModel.endMillis = mDate2.getDate();
		mFloatModel.endDay = mDate2.getDay();
		mFloatModel.endTime = mDate2.getTime();
		mFloatModel.allDay = mAllDay.isChecked();
		
		mParent.mSelectorDate.setFloatModel(mFloatModel);
		mParent.mSelectorTime.setFloatModel(mFloatModel);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);

		if (mLandscape)
		{
			// The checkbox is measured at its natural size first, and its width is taken from the
			// rows. The view's height is the rows' height.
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
			// The checkbox sits right of the rows, vertically centred.
			mAllDay.layout(
					mDates.getMeasuredWidth(),
					(getMeasuredHeight() - mAllDay.getMeasuredHeight()) / 2,
					getMeasuredWidth(),
					(getMeasuredHeight() + mAllDay.getMeasuredHeight()) / 2
					);
		}
	}

}
