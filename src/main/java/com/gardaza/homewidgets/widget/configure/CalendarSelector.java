/*
 * Shows the app's calendars as a multiple-choice list for the widget whose id arrives in the
 * intent. A checked row means the calendar is not hidden. Each tap writes the calendar's hidden
 * flag through Prefs at once, so the finish button only closes the screen with RESULT_OK.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

import java.util.ArrayList;

/**
 * Checkbox list of the calendars; a checked calendar is shown by the widget given in the
 * "appWidgetId" extra. Each tap is saved at once.
 */
public class CalendarSelector extends Activity {

	int mAppWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the id is 0, and flags are then read and written for widget index 0.
		mAppWidgetId = getIntent().getIntExtra("appWidgetId", 0);
		final Prefs prefs = Prefs.getInstance(this);
		// Built in step with names, so list position i always maps to calendar ids.get(i).
		final ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (ParcelableEntity calendar : CalendarHelper.getCalendars(this)) {
			ContentValues values = calendar.getEntityValues();
			ids.add(values.getAsString(PIOwnCalendarContract.Calendars._ID));
			names.add(values.getAsString(PIOwnCalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(Utils.getTextView(this, R.string.label_select_visible_calendars));
		root.addView(Utils.getSeparatorView(this));

		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < ids.size(); i++) {
			// The check state is the inverse of the stored hidden flag.
			list.setItemChecked(i, !prefs.getBoolean(CalendarHelper.getHiddenCalendarKey(ids.get(i)), mAppWidgetId));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multiple-choice mode the ListView has already toggled the row before this
				// listener runs, so the new check state is negated to get the hidden flag.
				prefs.setBoolean(CalendarHelper.getHiddenCalendarKey(ids.get(position)), mAppWidgetId,
						!((ListView) parent).isItemChecked(position));
			}
		});
		// Zero height with weight 1 makes the list take the space between the header and the
		// button.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button finish = new Button(this);
		finish.setText(R.string.button_finish);
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving with Back gives the default result, yet every tap was already saved.
				setResult(RESULT_OK);
				finish();
			}
		});
		root.addView(finish);
		setContentView(root);
	}
}
