/*
 * Start and due date editor: two DateTimeControls stacked around a separator, registered in the
 * parent's group as IDS_1 and IDS_2. Ids 1 to 3 address the start, and any other id the end;
 * setDay also routes 10 to the start and 11 to the end. Moving the start shifts the end by the
 * same amount so the range keeps its length, while moving the end before the start pulls the start
 * back with it. Each setter then posts updateFloatModel to run after the current event.
 */
package com.gardaza.controls.date;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.shared.Utils;

import java.util.TimeZone;

public class DateControlsDateRange extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate1, mDate2;
	ModelInstance mFloatModel;

	public DateControlsDateRange(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);
		
		mParent = parent;
		
		long date1 = state.getLong("date1");
		long date2 = state.getLong("date2");
		
		try {
	        // Copies the parent's model; if cloning throws, mFloatModel stays null.
	        mFloatModel = (ModelInstance)((ModelInstance)mParent.mModel).clone();
        } catch (Exception e) {
        }
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		int padding = Utils.scale(parent, 8);
		int 
			paddingVert = padding / 2;
		setPadding(padding, paddingVert, padding, paddingVert);
		
		mDate1 = new DateTimeControls(parent, R.string.label_start, mParent.mGroup, IDS_1, date1, true, false);
		mDate1.setOptional(false, false);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		addView(mDate1);
		
		addView(Utils.getSeparatorView(parent, 0, paddingVert));
		
		mDate2 = new DateTimeControls(parent, R.string.label_due, mParent.mGroup, IDS_2, date2, true, false);
		mDate2.setOptional(false, false);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		addView(mDate2);
	}
	
	@Override
	public void selectFirstField() {
		mParent.mGroup.checkControl(1);
	}
	
	@Override
	public void saveState(Bundle outState) {
		outState.putLong("date1", mDate1.getDate());
		outState.putLong("date2", mDate2.getDate());
	}
	
	@Override
	public void updateFloatModel() {

	}
	
	@Override
	public int getDay(int id) {
		// Ids 1 to 3 read the start, and any other id reads the end.
		if (id == 1 || id == 2 || id == 3) {
			return mDate1.getDay();
		} else {
			return mDate2.getDay();
		}
	}

	@Override
	public int getTime(int id) {
		if (id == 1 || id == 2 || id == 3) {
			return mDate1.getTime();
		} else {
			return mDate2.getTime();
		}
	}

	@Override
	public void setDay(int id, int value) {
		switch (id) {
			case 1:
			case 2:
			case 3:
			case 10:
				// The delta is taken before the start changes; with start 10 and end 12, setting
				// the start to 15 gives delta 5 and moves the end to 17.
				int delta = value - mDate1.getDay();
				
				mDate2.setDay(mDate2.getDay() + delta);
				mDate1.setDay(value);
				mDate1.setShowDate(true);
				
				break;
			
			case 4:
			case 5:
			case 6:
			case 11:
				
				// With start 10, setting the end to 8 moves the start to 8 as well, so the start
				// never follows the end.
				if (mDate1.getDay() > value) {
					mDate1.setDay(value);
				}
				mDate2.setDay(value);
				
				break;
		}
		
		// Runs later on the UI thread, after this change has been applied.
		post(new Runnable() {
			@Override
			public void run() {
				updateFloatModel();
			}
		});
	}

	@Override
	public void setTime(int id, int value) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				// Same shift rule as setDay: with start time 600 and end time 660, setting the
				// start to 630 moves the end to 690.
				int delta = value - mDate1.getTime();
				
				mDate1.setTime(value);
				mDate2.setTime(mDate2.getTime() + delta);
				
				break;
			
			case 4:
			case 5:
			case 6:
				// Only on the same day: with start time 600, setting the end to 540 moves the
				// start to 510, which is 30 units earlier.
				if (mDate1.getDay() == mDate2.getDay() && mDate1.getTime() > value) {
					mDate1.setTime(value - 30);
				}
				mDate2.setTime(value);
				
				break;
		}
		
		post(new Runnable() {
			@Override
			public void run() {
				updateFloatModel();
			}
		});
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
