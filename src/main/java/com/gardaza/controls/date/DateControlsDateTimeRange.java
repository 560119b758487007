/*
 * Start and due date-time editor that mirrors the date-only range but also feeds a cloned model to
 * the parent's date and time selectors. Both controls are subclassed so that showing or hiding the
 * date or the time refreshes that model, and hiding one control's date moves the group selection
 * to the other control. The setters keep the same range rules, with start ids 1 to 3 and 10 and
 * end ids 4 to 6 and 11, then post updateFloatModel.
 */
package com.gardaza.controls.date;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.shared.Utils;

import java.util.TimeZone;

public class DateControlsDateTimeRange extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate1, mDate2;
	ModelInstance mFloatModel;

	public DateControlsDateTimeRange(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);
		
		mParent = parent;
		
		long date1 = state.getLong("date1");
		long date2 = state.getLong("date2");
		
		try {
	        // If cloning throws, mFloatModel stays null.
	        mFloatModel = (ModelInstance)((ModelInstance)mParent.mModel).clone();
        } catch (Exception e) {
        }
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		int padding = Utils.scale(parent, 8);
		int paddingVert = padding / 2;
		setPadding(padding, paddingVert, padding, paddingVert);
		
		mDate1 = new DateTimeControls(parent, R.string.label_start, mParent.mGroup, IDS_1, date1, true, true) {
			@Override
			public void setShowTime(boolean value) {
				super.setShowTime(value);
				DateControlsDateTimeRange.this.updateFloatModel();
			}
			@Override
			public void setShowDate(boolean value) {
				super.setShowDate(value);
				if (!value) {
					// Hiding the start's date moves the group selection to control 4, on the due
					// side.
					DateControlsDateTimeRange.this.mParent.mGroup.checkControl(4);
				}
				DateControlsDateTimeRange.this.updateFloatModel();
			}
		};
		mDate1.setOptional(false, false);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		addView(mDate1);
		
		addView(Utils.getSeparatorView(parent, 0, paddingVert));
		
		mDate2 = new DateTimeControls(parent, R.string.label_due, mParent.mGroup, IDS_2, date2, true, true) {
			@Override
			public void setShowTime(boolean value) {
				super.setShowTime(value);
				DateControlsDateTimeRange.this.updateFloatModel();
			}
			@Override
			public void setShowDate(boolean value) {
				super.setShowDate(value);
				if (!value) {
					// Hiding the due date moves the selection to control 1, on the start side.
					DateControlsDateTimeRange.this.mParent.mGroup.checkControl(1);
				}
				DateControlsDateTimeRange.this.updateFloatModel();
			}
		};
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
	public int getDay(int id) {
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
				// Shifts the end by the same day delta, computed before the start changes.
				int delta = value - mDate1.getDay();
				
				mDate2.setDay(mDate2.getDay() + delta);
				mDate1.setDay(value);
				mDate1.setShowDate(true);
				
				break;
			
			case 4:
			case 5:
			case 6:
			case 11:
				
				// The start is pulled back to the new end day if it would fall after it.
				if (mDate1.getDay() > value) {
					mDate1.setDay(value);
				}
				mDate2.setDay(value);
				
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
	public void setTime(int id, int value) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				// Start time moves, and the end follows by the same delta.
				int delta = value - mDate1.getTime();
				
				mDate1.setTime(value);
				mDate2.setTime(mDate2.getTime() + delta);
				
				break;
			
			case 4:
			case 5:
			case 6:
				// On the same day, a start time after the new end is set 30 units before it.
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
	public void updateFloatModel() {
		// Runs only once the parent's date and time selectors both exist.
		if (mParent.mSelectorDate != null && mParent.mSelectorTime != null) {
			mFloatModel.startMillis = mDate1.getDate();
			mFloatModel.startDay = mDate1.getDay();
			mFloatModel.startTime = mDate1.getTime();
			
			mFloatModel.endMillis = mDate2.getDate();
			mFloatModel.endDay = mDate2.getDay();
			mFloatModel.endTime = mDate2.getTime();
			
			// The range is always passed on as timed, never as all-day.
			mFloatModel.allDay = false;
			
			// The same model instance goes to both selectors.
			mParent.mSelectorDate.setFloatModel(mFloatModel);
			mParent.mSelectorTime.setFloatModel(mFloatModel);
		}
	}

	@Override
	public boolean hasTzEditor() {
		return false;
	}

	@Override
	public void setTz(int id, String value) {
	}
}
