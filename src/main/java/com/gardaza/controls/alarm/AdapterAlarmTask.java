/*
 * Shows task alarms from the parent activity's mAlarms as rows plus a trailing add row, and edits
 * them through DateTimeSelectionActivity. Clicking a row or the add row launches the picker with
 * request code 112. The parent activity forwards the result to onActivityResult here, which either
 * updates the clicked alarm or appends a new one. A picked time is stored as an absolute "date"
 * with "relative" set to 0.
 */
package com.gardaza.controls.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardaza.R;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.shared.Utils;

public class AdapterAlarmTask extends BaseAdapter implements AdapterView.OnItemClickListener, AlarmView.OnDeleteListener {

	private static final int TYPE_ALARM = 0;
	private static final int TYPE_NEW = 1;
	private static final int _TYPE_COUNT = 2;

	AlarmConfigureActivity mParent;

	public AdapterAlarmTask(AlarmConfigureActivity parent) {
		mParent = parent;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return mParent.mAlarms.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < mParent.mAlarms.size())
			return TYPE_ALARM;
		else
			return TYPE_NEW;
	}

	@Override
	public Object getItem(int position) {
		if (position < mParent.mAlarms.size())
			return mParent.mAlarms.get(position);
		else
			return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = getItem(position);

		View view = convertView;
		if (view == null) {
			if (item == null) {
				// add new button
				final int padding = Utils.scale(mParent, 4.0F);
				final ImageView image = new ImageView(mParent);
				image.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
				image.setPadding(0, padding, 0, padding);
				view = image;
			}
			else if (item instanceof ContentValues)
				view = new AlarmView(mParent, this);
		}
		// Passing false selects the date display, with mBaseDate used for alarms that only have a
		// relative offset.
		if (item != null && item instanceof ContentValues) {
			((AlarmView) view).setAlarm(false, mParent.mBaseDate, (ContentValues) item, mParent.mTemplateEdit);
		}
		return view;
	}

	@Override
	public void onDelete(ContentValues values) {
		// ArrayList.remove(Object) drops the first entry that equals values.
		mParent.mAlarms.remove(values);
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getItem(position);
		if (item == null)
			addNewAlarm();
		else {
			// edit
			final long prevTime = ((ContentValues) item).getAsLong("date");
			final Intent intent = new Intent(mParent, DateTimeSelectionActivity.class);
			intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_PICKER);
			intent.putExtra("date1", prevTime);
			intent.putExtra("cookie", Integer.toString(position));
			mParent.startActivityForResult(intent, 112);
		}
	}

	public void addNewAlarm() {
		// add by selecting date & time
		final Intent intent = new Intent(mParent, DateTimeSelectionActivity.class);
		intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_PICKER);
		// No cookie is sent, so a result from this launch is treated as a new alarm; the picker
		// starts at the task's own date.
		intent.putExtra("date1", mParent.mBaseDate);
		mParent.startActivityForResult(intent, 112);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
			final long time = data.getLongExtra("date1", 0);
			// A time of 0 is treated as no choice and leaves the list unchanged.
			if (time == 0)
				return;

			if (data.hasExtra("cookie")) {
				final int index = Integer.parseInt(data.getStringExtra("cookie"));
				// The cookie index is bounds-checked, so a position outside the list is ignored.
				if (index >= 0 && index < mParent.mAlarms.size()) {
					// refine existing
					ContentValues values = mParent.mAlarms.get(index);
					// Setting "relative" to 0 makes the absolute "date" the value the alarm is
					// shown and sorted by.
					values.put("relative", 0);
					values.put("date", time);
				}
			}
			else {
				// add new
				final ContentValues values = new ContentValues();
				values.put("relative", 0);
				values.put("date", time);
				mParent.mAlarms.add(values);
			}
			notifyDataSetChanged();
		}
		else if (requestCode == 112 && mParent.mAlarms.size() == 0) {
			// no time chosen, and no previous alarms set => cancel
			mParent.setResult(Activity.RESULT_CANCELED);
			mParent.finish();
		}
	}
}
