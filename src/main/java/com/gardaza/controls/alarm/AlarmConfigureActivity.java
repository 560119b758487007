/*
 * Edits a list of alarm ContentValues passed in the launching intent and returns it. The extras
 * give the mode, the template flag, the list, and an optional cookie, base date and
 * close-on-return flag. init reads them on first creation and again from saved state, then picks
 * the event or task adapter, which works directly on mAlarms and the other package fields. Done
 * sends the list and cookie back with RESULT_OK; Cancel sends RESULT_CANCELED. The static helpers
 * sort such lists and format them as text.
 */
package com.gardaza.controls.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.gardaza.R;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlarmConfigureActivity extends ActionBarListActivity {

	public static final int MODE_EVENT = 1;
	public static final int MODE_TASK = 2;

	int mMode;
	boolean mTemplateEdit;
	/**
	 * Value handed back unchanged with the result, when one was given.
	 */
	String mCookie;
	ArrayList<ContentValues> mAlarms;
	long mBaseDate;					// task only, date of the task itself
	boolean mCloseOnReturn;			// when return from date/time activity, close this activity too
	ListAdapter mAdapter;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0,
				new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}));
		mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0,
				new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveAndClose();
			}
		}));

		// A null bundle means a first start; on re-creation, onRestoreInstanceState runs init
		// instead.
		if (bundle == null) {
			init(getIntent().getExtras());
			if(mAlarms.size() == 0) {
				// Posting runs the add after onCreate returns. An empty event list gets a default
				// alarm, while an empty task list opens the picker and marks the screen to close
				// once a time is chosen.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if (mAdapter instanceof AdapterAlarmEvent)
							((AdapterAlarmEvent) mAdapter).addNewAlarm();
						else if (mAdapter instanceof AdapterAlarmTask) {
							mCloseOnReturn = true;
							((AdapterAlarmTask) mAdapter).addNewAlarm();
						}
					}
				});
			}
		}
		mActionBar.hideMenu();
	}

	private void init(Bundle bundle) {
		mMode = bundle.getInt("mode");
		mTemplateEdit = bundle.getBoolean("templateEdit");
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");

		mAlarms = bundle.getParcelableArrayList("list");
		// Only ordinary event alarms carry "minutes"; template and task alarms are ordered by date
		// and relative offset.
		sortAlarms(mAlarms, !mTemplateEdit && mMode == MODE_EVENT);

		if(bundle.containsKey("date"))
			mBaseDate = bundle.getLong("date");

		if (bundle.containsKey("closeOnReturn"))
			mCloseOnReturn = bundle.getBoolean("closeOnReturn");

		if (mMode != MODE_TASK)
			mAdapter = new AdapterAlarmEvent(this);
		else
			mAdapter = new AdapterAlarmTask(this);

		// Both adapters implement the click listener, so the cast holds in either mode.
		mListView.setOnItemClickListener((AdapterView.OnItemClickListener) mAdapter);
		mListView.setAdapter(mAdapter);
	}

	protected void saveAndClose() {
		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();

		// send back all alarms
		bundle.putParcelableArrayList("list", mAlarms);
		// The cookie is returned only when one was received.
		if (mCookie != null)
			bundle.putString("cookie", mCookie);

		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// init runs before the base class restores state, so the list already has its adapter and
		// data.
		init(bundle);
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		if (mCookie != null)
			bundle.putString("cookie", mCookie);
		bundle.putInt("mode", mMode);
		bundle.putBoolean("templateEdit", mTemplateEdit);
		bundle.putParcelableArrayList("list", mAlarms);
		// The date is saved only when set, so otherwise a restore leaves mBaseDate at 0.
		if (mBaseDate != 0)
			bundle.putLong("date", mBaseDate);
		bundle.putBoolean("closeOnReturn", mCloseOnReturn);
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// eventually pass to adapter for processing
		if (mAdapter instanceof AdapterAlarmTask) {
			((AdapterAlarmTask) mAdapter).onActivityResult(requestCode, resultCode, data);
			// With mCloseOnReturn set, a chosen time ends the screen right away. For example, a
			// task opened with no alarms returns a one-alarm list after a single pick.
			if (resultCode == Activity.RESULT_OK && mCloseOnReturn)
				saveAndClose();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static CharSequence formatEventAlarms(Context context, ArrayList<ContentValues> list, boolean templateEdit) {
		// The caller's list is sorted in place.
		sortAlarms(list, !templateEdit);
		final SpannableStringBuilder b = new SpannableStringBuilder();
		for (ContentValues alarm : list) {
			if (templateEdit) {
				final long date;
				// A template alarm with a nonzero "date" shows that day and time; otherwise its
				// "relative" seconds show as an interval, e.g. 3600 gives one hour.
				if (alarm.get("date") != null)
					date = alarm.getAsLong("date");
				else
					date = 0;

				if (b.length() != 0) b.append("\n");
				if (date == 0)
					b.append(UtilsDate.formatInterval(context, alarm.getAsInteger("relative") * 1000L, false));
				else
					b.append(UtilsDate.formatDayTime(context, date, true));
			}
			else {
				final int minutes = alarm.getAsInteger("minutes");
				if (b.length() != 0) b.append("\n");
				// Minutes become milliseconds, so 15 gives 900000.
				b.append(UtilsDate.formatInterval(context, minutes * 60000L, false));
			}
			// Every line, in either mode, ends with the "before" label.
			b.append(" ");
			b.append(context.getString(R.string.before_tag_alaram_event_preview));
		}
		return b;
	}

	public static CharSequence formatTaskAlarms(Context context, long baseDate, ArrayList<ContentValues> list) {
		sortAlarms(list, false);
		final SpannableStringBuilder b = new SpannableStringBuilder();
		for (ContentValues alarm : list) {
			final long date = alarm.getAsLong("date");
			if (b.length() != 0) b.append("\n");
			// A zero date means the alarm is an offset back from the task: baseDate minus
			// "relative" seconds, so 3600 shows one hour before the task.
			if (date == 0)
				b.append(UtilsDate.formatDayTime(context, baseDate - alarm.getAsInteger("relative") * 1000L, true));
			else
				b.append(UtilsDate.formatDayTime(context, date, true));
		}
		return b;
	}

	/**
	 * Sorts in place. The minute comparator orders by "minutes". The other compares "date" only
	 * when both alarms have one, and falls back to "relative" on a tie or a missing date; e.g. two
	 * undated alarms with 600 and 300 seconds sort as 300 then 600.
	 */
	public static void sortAlarms(ArrayList<ContentValues> alarms, boolean compareMinutesOnly) {
		final Comparator<ContentValues> minuteComparator = new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues left, ContentValues right) {
				return left.getAsInteger("minutes").compareTo(right.getAsInteger("minutes"));
			}
		};
		final Comparator<ContentValues> comparator = new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues left, ContentValues right) {
				final int dateCompare;
				if (left.get("date") != null && right.get("date") != null)
					dateCompare = left.getAsLong("date").compareTo(right.getAsLong("date"));
				else
					dateCompare = 0;
				if (dateCompare == 0)
					return left.getAsInteger("relative").compareTo(right.getAsInteger("relative"));
				else
					return dateCompare;
			}
		};
		Collections.sort(alarms, (compareMinutesOnly ? minuteComparator : comparator));
	}
}
