package com.gardaza.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.gardaza.shared.Utils;

import java.util.TimeZone;

/**
 * Editor for a note's pin date: one date with an optional time. With "allowEmpty" the date can be
 * removed, which unpins the note.
 */
public class DateControlsNote extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate;
	boolean mAllowEmpty;

	public DateControlsNote(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);

		mParent = parent;

		long date1 = state.getLong("date1");
		boolean time1 = state.getBoolean("time1");
		mAllowEmpty = state.getBoolean("allowEmpty", false);

		int padding = Utils.scale(parent, 10.0f);
		setPadding(padding, padding, padding, padding);

		// An unpinned note (0) opens on today; it stays empty only when empty is allowed.
		boolean showDate = date1 != 0 || !mAllowEmpty;
		mDate = new DateTimeControls(mParent, 0, mParent.mGroup, IDS_1,
				date1 != 0 ? date1 : System.currentTimeMillis(), showDate, showDate && time1);
		mDate.setLayoutParams(Utils.fillLineLayout());
		mDate.setOptional(mAllowEmpty, true);
		addView(mDate);
	}

	@Override
	public void selectFirstField() {
		mParent.mGroup.checkControl(!mDate.getShowDate() ? 10 : (mDate.getShowTime() ? 3 : 1));
	}

	@Override
	public void saveState(Bundle outState) {
		outState.putLong("date1", mDate.getShowDate() ? mDate.getDate() : 0);
		outState.putBoolean("time1", mDate.getShowDate() && mDate.getShowTime());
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
		// Picking a day while "none" is checked pins the note again.
		mDate.setDay(value);
		mDate.setShowDate(true);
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
