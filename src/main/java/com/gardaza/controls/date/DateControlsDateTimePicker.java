/*
 * Single date-and-time editor: one DateTimeControls built from the "date1" long in the state
 * bundle. Each id-taking getter and setter ignores the id and forwards to that control, and only
 * "date1" is saved. The time zone is the device default, and no time zone editor is offered.
 */
package com.gardaza.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.gardaza.shared.Utils;

import java.util.TimeZone;

public class DateControlsDateTimePicker extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate;
	
	public DateControlsDateTimePicker(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);
		
		mParent = parent;
		
		long date1 = state.getLong("date1");
		
		int padding = Utils.scale(parent, 10.0f);
	    setPadding(padding, padding, padding, padding);
		
		mDate = new DateTimeControls(mParent, 0, mParent.mGroup, IDS_1, date1, true, true);
		mDate.setLayoutParams(Utils.fillLineLayout());
		addView(mDate);		
	}
	
	@Override
	public void selectFirstField() {
		// Selects control 3 when the time part is shown, otherwise control 1.
		mParent.mGroup.checkControl(mDate.getShowTime() ? 3 : 1);
	}
	
	@Override
	public void saveState(Bundle outState) {
		outState.putLong("date1", mDate.getDate());
	}

	@Override
	public void updateFloatModel() {
		
	}

	@Override
	public int getDay(int id) {
		return mDate.getDay();
	}

	@Override
	public int getTime(int id) {
		return mDate.getTime();
	}

	@Override
	public void setDay(int id, int value) {
		mDate.setDay(value);
	}

	@Override
	public void setTime(int id, int value) {
		mDate.setTime(value);
	}

	@Override
	public String getTz(int id) {
		return TimeZone.getDefault().getID();
	}

	@Override
	public boolean hasTzEditor() {
		return false;
	}

	@Override
	public void setTz(int id, String value) {
		
	}
}
