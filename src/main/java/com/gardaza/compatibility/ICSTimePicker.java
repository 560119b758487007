/*
 * Keeps a time as mHour (0..23) and mMinute and mirrors it into number wheels, showing 1..12 plus
 * an AM/PM wheel in 12-hour mode. Wheel listeners update the fields from user steps and call
 * notifyChanged; the setters push values into the wheels through updateSpinners, whose setValue
 * calls don't fire wheel listeners, so no feedback loop arises. Each wheel routes a tap on its
 * centre row to showKeypad.
 */
package com.gardaza.compatibility;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gardaza.shared.Utils;

import java.text.DateFormatSymbols;

/**
 * Hour and minute wheels (plus an AM/PM wheel in 12-hour mode) built from ICSNumberPicker.
 * A tap on a wheel's current value calls showKeypad with its position: 0 hour, 1 minute, 3 AM/PM.
 */
public class ICSTimePicker extends LinearLayout {

	public interface ICSOnTimeChangedListener {
		void onTimeChanged(ICSTimePicker view, int hourOfDay, int minute);
	}

	ICSNumberPicker mHourSpinner;
	ICSNumberPicker mMinuteSpinner;
	ICSNumberPicker mAmPmSpinner;
	/**
	 * Starts in 24-hour mode, so the constructor's updateSpinners gives the hour wheel 0..23
	 * before any setter runs.
	 */
	boolean mIs24HourView = true;
	int mHour;
	int mMinute;
	ICSOnTimeChangedListener mListener;

	public ICSTimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int width = Utils.scale(context, 100);

		mHourSpinner = new ICSNumberPicker(context, width) {
			@Override
			protected void showSoftInput() {
				showKeypad(0);
			}
		};
		mHourSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				if (mIs24HourView) {
					mHour = newVal;
				} else {
					// The half comes from the old mHour, not from a wheel: mHour 11 stepping 11 to
					// 12 flips to PM and gives 0 + 12 = 12, while 12 to 1 keeps the half, so 12 AM
					// (mHour 0) becomes 1.
					boolean pm = mHour >= 12;
					// Passing 11 <-> 12 flips the half of the day, as on a clock.
					if ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11))
						pm = !pm;
					mHour = (newVal % 12) + (pm ? 12 : 0);
					// setValue doesn't notify, so the AM/PM listener doesn't run a second time.
					mAmPmSpinner.setValue(pm ? 1 : 0);
				}
				notifyChanged();
			}
		});
		addView(mHourSpinner);

		mMinuteSpinner = new ICSNumberPicker(context, width) {
			@Override
			protected void showSoftInput() {
				showKeypad(1);
			}
		};
		mMinuteSpinner.setMinValue(0);
		mMinuteSpinner.setMaxValue(59);
		String[] minutes = new String[60];
		for (int i = 0; i < 60; i++)
			minutes[i] = String.format("%02d", i);
		mMinuteSpinner.setDisplayedValues(minutes);
		mMinuteSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mMinute = newVal;
				notifyChanged();
			}
		});
		addView(mMinuteSpinner);

		mAmPmSpinner = new ICSNumberPicker(context, width) {
			@Override
			protected void showSoftInput() {
				showKeypad(3);
			}
		};
		mAmPmSpinner.setMinValue(0);
		mAmPmSpinner.setMaxValue(1);
		mAmPmSpinner.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		mAmPmSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				// Keeps the hour within its half: mHour 15 switched to AM becomes 3.
				mHour = (mHour % 12) + (newVal == 1 ? 12 : 0);
				notifyChanged();
			}
		});
		addView(mAmPmSpinner);

		updateSpinners();
	}

	/**
	 * Called when the user taps a wheel's current value: 0 hour, 1 minute, 3 AM/PM.
	 */
	protected void showKeypad(int position) {
	}

	public void setIs24HourView(boolean is24) {
		mIs24HourView = is24;
		updateSpinners();
	}

	public void setCurrentHour(Integer hour) {
		mHour = hour;
		// The listener is notified even when the hour is unchanged.
		updateSpinners();
		notifyChanged();
	}

	public void setCurrentMinute(Integer minute) {
		mMinute = minute;
		mMinuteSpinner.setValue(minute);
		notifyChanged();
	}

	public void setOnTimeChangedListener(ICSOnTimeChangedListener listener) {
		mListener = listener;
	}

	private void notifyChanged() {
		if (mListener != null)
			mListener.onTimeChanged(this, mHour, mMinute);
	}

	private void updateSpinners() {
		if (mIs24HourView) {
			mHourSpinner.setMinValue(0);
			mHourSpinner.setMaxValue(23);
			mHourSpinner.setValue(mHour);
			mAmPmSpinner.setVisibility(GONE);
		} else {
			// Min before max: from 0..23, setMinValue(1) lifts a value of 0 to 1 and
			// setMaxValue(12) clamps anything above 12, before setValue places the real value.
			mHourSpinner.setMinValue(1);
			mHourSpinner.setMaxValue(12);
			// Hours 0 and 12 show as 12, and 13 shows as 1 with the AM/PM wheel on PM.
			mHourSpinner.setValue(mHour % 12 == 0 ? 12 : mHour % 12);
			mAmPmSpinner.setValue(mHour >= 12 ? 1 : 0);
			mAmPmSpinner.setVisibility(VISIBLE);
		}
	}
}
