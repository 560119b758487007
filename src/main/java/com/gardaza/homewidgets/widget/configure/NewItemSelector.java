/*
 * Lets the user pick which kind of item to create from a widget (event, task or note), then starts
 * an edit activity for that kind. The widget id comes from the launch intent, or from the saved
 * state on recreation, and every preference read is keyed by it. The source preference sets both
 * the header color, which picks a light or dark dialog theme, and the content URI authority passed
 * to each create method. When mode is 2 or only tasks are enabled, a task editor starts at once;
 * otherwise a list of the enabled kinds is shown, and a tap starts the matching editor and closes
 * the activity.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.gardaza.homewidgets.widget.shared.Utils;

import java.util.ArrayList;

public class NewItemSelector extends Activity {

	/**
	 * Id of the widget this dialog serves. It falls back to AppWidgetManager.INVALID_APPWIDGET_ID
	 * when the intent lacks it, and onSaveInstanceState stores it so a recreated activity keeps
	 * the same id.
	 */
	int mAppWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize important parameters
		if (savedInstanceState == null) {
			mAppWidgetId = getIntent().getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			// On recreation the id comes from the bundle written in onSaveInstanceState, not from
			// the intent.
			mAppWidgetId = savedInstanceState
					.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}

		// Read relevant data
		final Prefs prefs = Prefs.getInstance(this);
		final int source = prefs.getInt("source", mAppWidgetId);
		// The main background color of the source's theme serves as the dialog header color; its
		// contrast color is later used for the list text.
		final int headerColor = InformantWidgetProvider.getColor(this, source, ThemePrefs.COLOR_BG_MAIN);

		// Apply dialog style
		final int headerTitleColor = Utils.getContrastColor(headerColor);
		// The theme follows the header brightness: a light header gets the light Holo dialog theme
		// and a dark one the dark theme.
		if (Utils.isLight(headerColor)) {
			super.setTheme(android.R.style.Theme_Holo_Light_Dialog);
		} else {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}

		// Read user data value
		final int mode = prefs.getInt("mode", mAppWidgetId);
		final boolean showEvents = prefs.getBoolean("showEvents",
				mAppWidgetId);
		final boolean showTasks = prefs.getBoolean("showTasks",
				mAppWidgetId);
		final boolean showNotes = prefs.getBoolean("showNotes",
				mAppWidgetId);

		// No selection dialog is needed if there is only one choice
		if (mode == 2
				|| (showTasks && !showNotes && !showEvents)) {
			// Mode 2 forces task creation whatever the show flags are, and the return skips
			// building the list.
			createNewTask(prefs, source);
			finish();
			return;
		}
		if (showEvents && !showTasks && !showNotes) {
			createNewEvent(source);
			finish();
		}
		if (showNotes && !showTasks && !showEvents) {
			createNewNote(source);
			finish();
		}

		// Create the list view
		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Holds string resource ids in the fixed order event, task, note. With events and notes
		// enabled, for example, position 0 is label_event and position 1 is label_note.
		ArrayList<Integer> choices = new ArrayList<Integer>();
		if (showEvents)
			choices.add(R.string.label_event);
		if (showTasks)
			choices.add(R.string.label_task);
		if (showNotes)
			choices.add(R.string.label_note);
		listView.setAdapter(getAdapter(choices, headerTitleColor));
		setContentView(listView);

		// Set the listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id is the string resource id returned by the adapter's getItemId, not the row
				// position, so matching does not depend on which choices are present.
				if (id == R.string.label_event) {
					createNewEvent(source);
					finish();

				} else if (id == R.string.label_task) {
					createNewTask(prefs, source);
					finish();

				} else if (id == R.string.label_note) {
					createNewNote(source);
					finish();
				}
			}
		});
	}

	void createNewTask(Prefs prefs, int source) {
		final String filter = prefs.getString("taskFilter",
				mAppWidgetId);
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Uri.parse("content://"
				+ InformantWidgetProvider.getSourcePath(source)
				+ "/tasks"));
		if (filter != null && !filter.equals(""))
			intent.putExtra("taskFilter",
					filter.toString());
		startActivity(intent);
	}

	/**
	 * Same as the task path but with /events and no extras.
	 */
	void createNewEvent(int source) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Uri.parse("content://"
				+ InformantWidgetProvider.getSourcePath(source)
				+ "/events"));
		startActivity(intent);
	}

	void createNewNote(int source) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Uri.parse("content://"
				+ InformantWidgetProvider.getSourcePath(source)
				+ "/notes"));
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	}

	/**
	 * Adapter over string resource ids: getItem and getItemId both return the id itself. getView
	 * reuses convertView when one is given and otherwise inflates the row layout.
	 */
	private BaseAdapter getAdapter(final ArrayList<Integer> items,
			final int textColor) {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return items.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if (convertView == null) {
					view = inflater.inflate(R.layout.selection_list_item_widget, null);
				} else {
					view = convertView;
				}

				final TextView textView = (TextView) view
						.findViewById(R.id.textTitle);
				// The Integer unboxes to int, so setText(int) looks the label up as a string
				// resource instead of printing the number.
				textView.setText(items.get(position));
				textView.setTextColor(textColor);
				return view;
			}

		};
	}
}
