/*
 * Shows one alarm as a removable row and reports a press of its delete button to a listener, along
 * with the alarm the row currently shows. setAlarm both rebinds the row and formats its label, so
 * a recycled row always reports the alarm last bound.
 */
package com.gardaza.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.gardaza.controls.RemovableListItem;
import com.gardaza.shared.UtilsDate;

public class AlarmView extends RemovableListItem {

	public interface OnDeleteListener {
		public void onDelete(ContentValues values);
	}

	ContentValues mValues;
	public AlarmView(Context context, final OnDeleteListener listener) {
		super(context);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDelete(mValues);
			}
		});
	}

	public void setAlarm(boolean taskOrEvent, long baseDate, ContentValues values, boolean template) {
		mValues = values;
		// True formats an event offset as an interval: template "relative" seconds times 1000, or
		// "minutes" times 60000.
		if (taskOrEvent) {
			if (template) {
				final int minutes = values.getAsInteger("relative");
				mLabel.setText(UtilsDate.formatInterval(getContext(), minutes * 1000L, false));
			}
			else {
				final int minutes = values.getAsInteger("minutes");
				mLabel.setText(UtilsDate.formatInterval(getContext(), minutes * 60000L, false));
			}
		}
		else {
			// Task alarms show an absolute day and time.
			final long date = values.getAsLong("date");
			if (date == 0) {
				// if date not present, only relative time is set
				final long correctedDate = baseDate - values.getAsInteger("relative") * 1000L;
				mLabel.setText(UtilsDate.formatDayTime(getContext(), correctedDate, true));
			}
			else
				mLabel.setText(UtilsDate.formatDayTime(getContext(), date, true));
		}
	}
}
