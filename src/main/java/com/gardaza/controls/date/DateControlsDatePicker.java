/*
 * Single-date editor used by DateTimeSelectionActivity: one DateTimeControls built from the
 * "date1" long in the state bundle, which may be left empty when "allowEmpty" is set. Each
 * id-taking getter and setter ignores the id and forwards to that one control. saveState writes
 * the same keys the constructor reads, so the bundle round-trips across recreation. The time zone
 * is the device default, and no time zone editor is offered.
 */
package com.gardaza.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.gardaza.shared.Utils;

import java.util.TimeZone;

public class DateControlsDatePicker extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate;
	boolean mAllowEmpty;
	
	public DateControlsDatePicker(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);
		
		mParent = parent;
		
		// Both keys default when absent: 0 for the date and false for allowEmpty.
		long date1 = state.getLong("date1");
		mAllowEmpty = state.getBoolean("allowEmpty", false);
		
		int padding = Utils.scale(parent, 10.0f);
	    setPadding(padding, padding, padding, padding);
		
		mDate = new DateTimeControls(mParent, 0, mParent.mGroup, IDS_1, date1, true, false);
		mDate.setLayoutParams(Utils.fillLineLayout());
		mDate.setOptional(mAllowEmpty, false);
		addView(mDate);		
	}
	
	@Override
	public void selectFirstField() {
		// Selects control id 1 in the parent's shared group.
		mParent.mGroup.checkControl(1);
	}
	
	@Override
	public void saveState(Bundle outState) {
		outState.putLong("date1", mDate.getDate());
		outState.putBoolean("allowEmpty", mAllowEmpty);   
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
		// Choosing a day also makes the date visible again if it had been hidden as empty.
		mDate.setShowDate(true);
	}

	@Override
	public void setTime(int id, int value) {
		mDate.setTime(value);
	}

	@Override
	public String getTz(int id) {
		// The device default zone id is returned for every id.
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
