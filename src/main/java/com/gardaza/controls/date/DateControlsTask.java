package com.gardaza.controls.date;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.TimeZone;

/**
 * Editor for a task's start and due dates. Each may be left out, and each may carry a time. With
 * pref shiftDueDate on, moving the start moves the due date by the same amount.
 */
public class DateControlsTask extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	DateTimeControls mDate1, mDate2;
	ModelTask mFloatModel;

	public DateControlsTask(DateTimeSelectionActivity parent, Bundle state) {
		super(parent);

		mParent = parent;

		long date1 = state.getLong("date1");
		long date2 = state.getLong("date2");
		boolean time1 = state.getBoolean("time1");
		boolean time2 = state.getBoolean("time2");

		// If the clone fails, mFloatModel stays null.
		try {
			mFloatModel = (ModelTask) ((ModelTask) mParent.mModel).clone();
		} catch (Exception e) {
		}

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		int padding = Utils.scale(parent, 8);
		int paddingVert = padding / 2;
		setPadding(padding, paddingVert, padding, paddingVert);

		// A missing date (0) is shown as "none" and opens on today once picked.
		long now = System.currentTimeMillis();
		mDate1 = new DateTimeControls(parent, R.string.label_start, mParent.mGroup, IDS_1, date1 != 0 ? date1 : now,
				date1 != 0, date1 != 0 && time1) {
			@Override
			public void setShowTime(boolean value) {
				super.setShowTime(value);
				DateControlsTask.this.updateFloatModel();
			}
			@Override
			public void setShowDate(boolean value) {
				super.setShowDate(value);
				DateControlsTask.this.updateFloatModel();
			}
		};
		mDate1.setOptional(true, true);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		addView(mDate1);

		addView(Utils.getSeparatorView(parent, 0, paddingVert));

		mDate2 = new DateTimeControls(parent, R.string.label_due, mParent.mGroup, IDS_2, date2 != 0 ? date2 : now,
				date2 != 0, date2 != 0 && time2) {
			@Override
			public void setShowTime(boolean value) {
				super.setShowTime(value);
				DateControlsTask.this.updateFloatModel();
			}
			@Override
			public void setShowDate(boolean value) {
				super.setShowDate(value);
				DateControlsTask.this.updateFloatModel();
			}
		};
		mDate2.setOptional(true, true);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		addView(mDate2);
	}

	@Override
	public void selectFirstField() {
		mParent.mGroup.checkControl(mDate1.getShowDate() ? 1 : (mDate2.getShowDate() ? 4 : 10));
	}

	@Override
	public void saveState(Bundle outState) {
		outState.putLong("date1", mDate1.getDate());
		outState.putLong("date2", mDate2.getDate());
		outState.putBoolean("time1", mDate1.getShowDate() && mDate1.getShowTime());
		outState.putBoolean("time2", mDate2.getShowDate() && mDate2.getShowTime());
	}

	/**
	 * Stores the shown dates as the defaults for new tasks: day offsets from today, minutes of
	 * the day and whether each date and time is shown.
	 */
	public void setDefault() {
		Prefs prefs = Prefs.getInstance(getContext());
		int today = UtilsDate.getTodayJulianDay();
		prefs.setInt(Prefs.APP_TASK_START_DATE, mDate1.getShowDate() ? mDate1.getDay() - today : 0);
		prefs.setInt(Prefs.APP_TASK_END_DATE, mDate2.getShowDate() ? mDate2.getDay() - today : 0);
		prefs.setInt(Prefs.APP_TASK_START_TIME, mDate1.getTime());
		prefs.setInt(Prefs.APP_TASK_END_TIME, mDate2.getTime());
		prefs.setBoolean(Prefs.APP_TASK_START_DATE_SHOW, mDate1.getShowDate());
		prefs.setBoolean(Prefs.APP_TASK_END_DATE_SHOW, mDate2.getShowDate());
		prefs.setBoolean(Prefs.APP_TASK_START_TIME_SHOW, mDate1.getShowTime());
		prefs.setBoolean(Prefs.APP_TASK_END_TIME_SHOW, mDate2.getShowTime());
	}

	private boolean shiftDue() {
		return mParent.mPrefs.getBoolean(Prefs.TASK_SHIFT_DUE_DATE) && mDate1.getShowDate() && mDate2.getShowDate();
	}

	@Override
	public int getDay(int id) {
		// Ids 1-3 and 10 address the start control. Every other id addresses the due control.
		if (id == 1 || id == 2 || id == 3 || id == 10) {
			return mDate1.getDay();
		} else {
			return mDate2.getDay();
		}
	}

	@Override
	public int getTime(int id) {
		if (id == 1 || id == 2 || id == 3 || id == 10) {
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
				if (shiftDue()) {
					mDate2.setDay(mDate2.getDay() + value - mDate1.getDay());
				}
				mDate1.setDay(value);
				mDate1.setShowDate(true);
				break;

			// A due date before the start pulls the start to the same day.
			case 4:
			case 5:
			case 6:
			case 11:
				if (mDate1.getShowDate() && mDate1.getDay() > value) {
					mDate1.setDay(value);
				}
				mDate2.setDay(value);
				mDate2.setShowDate(true);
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
				if (shiftDue() && mDate2.getShowTime()) {
					mDate2.setTime(mDate2.getTime() + value - mDate1.getTime());
				}
				mDate1.setTime(value);
				break;
			case 4:
			case 5:
			case 6:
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
		// Nothing is done until the parent has created both selectors.
		if (mFloatModel == null || mParent.mSelectorDate == null || mParent.mSelectorTime == null) {
			return;
		}
		mFloatModel.mStartDate = mDate1.getShowDate() ? mDate1.getDate() : 0;
		mFloatModel.mStartDay = mDate1.getDay();
		mFloatModel.mStartDateWithTime = mDate1.getShowDate() && mDate1.getShowTime();
		mFloatModel.mEndDate = mDate2.getShowDate() ? mDate2.getDate() : 0;
		mFloatModel.mEndDay = mDate2.getDay();
		mFloatModel.mEndDateWithTime = mDate2.getShowDate() && mDate2.getShowTime();
		// The minutes are computed again from the new dates.
		mFloatModel.mStartMinutes = -1;
		mFloatModel.mEndMinutes = -1;

		mParent.mSelectorDate.setFloatModel(mFloatModel);
		mParent.mSelectorTime.setFloatModel(mFloatModel);
	}

	@Override
	public boolean hasTzEditor() {
		return false;
	}

	@Override
	public void setTz(int id, String value) {
	}
}
