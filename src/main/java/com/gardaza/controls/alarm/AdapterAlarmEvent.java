/*
 * Shows the event alarms in the parent activity's mAlarms list as rows, followed by one trailing
 * add row, and lets the user pick one alarm to edit. Clicking a row makes it current. The current
 * row is drawn with a minute editor whose changes are written straight back into that alarm's
 * ContentValues. Template alarms keep a "relative" offset in seconds, while ordinary event alarms
 * keep "minutes", and every read or write here picks the key by mParent.mTemplateEdit. Deleting
 * and adding adjust mCurrentIndex so it keeps pointing at the alarm being edited.
 */
package com.gardaza.controls.alarm;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;

public class AdapterAlarmEvent extends BaseAdapter implements AdapterView.OnItemClickListener,
CurrentEventAlarmViewNew.MinutesChangeListener, AlarmView.OnDeleteListener {

	private static final int TYPE_ALARM = 0;
	private static final int TYPE_CURRENT = 1;
	private static final int TYPE_NEW = 2;
	private static final int _TYPE_COUNT = 3;

	AlarmConfigureActivity mParent;
	/**
	 * Position of the alarm shown with the editor, or -1 when none is selected.
	 */
	int mCurrentIndex;

	public AdapterAlarmEvent(AlarmConfigureActivity parent) {
		mParent = parent;
		mCurrentIndex = -1;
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

	/**
	 * The current row gets its own view type, so the list only hands back recycled views of the
	 * matching class and the casts in getView hold. For example, with three alarms and current 1,
	 * positions 0 and 2 are TYPE_ALARM, 1 is TYPE_CURRENT and 3 is TYPE_NEW.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < mParent.mAlarms.size()) {
			if (position == mCurrentIndex)
				return TYPE_CURRENT;
			else
				return TYPE_ALARM;
		}
		else
			return TYPE_NEW;
	}

	/**
	 * The current row is disabled, so clicks on it are not delivered to onItemClick and edits go
	 * through its own controls.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_CURRENT;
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
			else if (item instanceof ContentValues) {
				if (position == mCurrentIndex)
					view = new CurrentEventAlarmViewNew(mParent, this, mParent.mTemplateEdit);
				else
					view = new AlarmView(mParent, this);
			}
		}
		if (item != null && item instanceof ContentValues) {
			final ContentValues values = (ContentValues) item;
			if (position == mCurrentIndex) {
				final int minutes;
				// Template offsets are stored in seconds, so 900 gives 15 minutes here.
				if (mParent.mTemplateEdit)
					minutes = values.getAsInteger("relative") / 60;
				else
					minutes = values.getAsInteger("minutes");

				CurrentEventAlarmViewNew alarmView = (CurrentEventAlarmViewNew) view;
				// The editor is reset only when the stored value differs, so rebinding the same
				// alarm leaves the editor as it is.
				if (alarmView.getMinutes() != minutes) {
					alarmView.setPosition(4);
					alarmView.setMinutes(minutes);
				}
			}
			else
				((AlarmView) view).setAlarm(true, 0, values, mParent.mTemplateEdit);
		}
		return view;
	}

	@Override
	public void onMinutesChanged(CurrentEventAlarmViewNew listItem) {
		if (mCurrentIndex >= 0 && mCurrentIndex < mParent.mAlarms.size()) {
			final ContentValues values = mParent.mAlarms.get(mCurrentIndex);
			// Writes the edited value back in the unit its mode stores, e.g. 20 minutes becomes
			// "relative" 1200 for a template. Ordinary alarms also get "method" 1. No
			// notifyDataSetChanged is sent here.
			values.put(mParent.mTemplateEdit ? "relative" : "minutes",
					mParent.mTemplateEdit ? listItem.getMinutes() * 60 : listItem.getMinutes());
			if (!mParent.mTemplateEdit)
				values.put("method", 1);
		}
	}

	@Override
	public void onDelete(ContentValues values) {
		// The index is taken before removal so the edited alarm stays current after an earlier row
		// goes, e.g. current 3 and deleted 1 gives current 2. The row is found by identity, since
		// other alarms may hold equal values.
		int pos = -1;
		for (int i = 0; i < mParent.mAlarms.size() && pos == -1; i++)
			if (mParent.mAlarms.get(i) == values)
				pos = i;
		if (pos != -1)
			mParent.mAlarms.remove(pos);
		if (mCurrentIndex != -1 && mCurrentIndex > pos)
			--mCurrentIndex;	// shift down
		notifyDataSetChanged();
	}

	@Override
	public void onDeleteCurrent(CurrentEventAlarmViewNew listItem) {
		// Removes the alarm at mCurrentIndex and clears the selection.
		mParent.mAlarms.remove(mCurrentIndex);
		mCurrentIndex = -1;
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Object item = getItem(position);
		// Only the trailing add row has a null item.
		if (item == null) {
			// add new
			addNewAlarm();
		}
		else if (position != mCurrentIndex) {
			// set selected
			mCurrentIndex = position;
			notifyDataSetChanged();
		}
	}

	public void addNewAlarm() {
		final ContentValues values = new ContentValues();
		if (!mParent.mTemplateEdit)
			values.put("method", 1);

		// by default, alarm is 15 minutes before
		int step = Prefs.getInstance(mParent).getInt("alarmDefaultEventValue");
		int value = 0;
		if (step == 0)
			step = 15;

		// advance by the default step until a free slot is found
		do {
			// Offsets are tried at step, 2*step and so on; with step 15 and alarms at 15 and 30
			// minutes, the new one gets 45. The values are added to mAlarms only after the loop,
			// so alarmExists never matches the new entry itself.
			value += step;
			values.put(mParent.mTemplateEdit ? "relative" : "minutes",
					mParent.mTemplateEdit ? value * 60 : value);
		} while (alarmExists(values));
		mParent.mAlarms.add(values);
		// The new alarm becomes the current row, which opens it in the editor.
		mCurrentIndex = mParent.mAlarms.size() - 1;
		notifyDataSetChanged();
	}

	/**
	 * Reports whether any alarm already has the same offset, comparing "relative" seconds for
	 * templates and "minutes" otherwise.
	 */
	private boolean alarmExists(ContentValues values) {
		if (mParent.mTemplateEdit) {
			// template, compare seconds
			final int value = values.getAsInteger("relative");
			for (ContentValues curr : mParent.mAlarms)
				if (curr.getAsInteger("relative") == value)
					return true;
		}
		else {
			// conventional event, compare minutes
			final int value = values.getAsInteger("minutes");
			for (ContentValues curr : mParent.mAlarms)
				if (curr.getAsInteger("minutes") == value)
					return true;
		}
		return false;
	}
}
