/*
 * Lists the app's calendars from its calendar provider and works out which of them a given widget
 * shows. A calendar's hidden flag is a per-widget boolean pref keyed by getHiddenCalendarKey.
 * getVisibleCalendarNames joins the provider rows with those flags, and both the selected-check
 * and the spanned row title are built on it. Each call queries the provider again.
 */
package com.gardaza.homewidgets.widget.configure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.homewidgets.widget.prefs.Prefs;

import java.util.ArrayList;

/**
 * The calendars a widget can show. A calendar is hidden from a widget when the boolean pref
 * getHiddenCalendarKey(id) is set for that widget's index.
 */
public class CalendarHelper {

	/**
	 * Prefix of the per-calendar pref key, so calendar id 5 is stored as "hiddenCalendar5".
	 */
	private static final String HIDDEN_CALENDAR_KEY = "hiddenCalendar";

	/**
	 * The app's calendars by display name, one entity per row with _id and calendar_displayName.
	 */
	public static ArrayList<ParcelableEntity> getCalendars(Context context) {
		ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();
		// Sorted by display name, so list positions follow that order in every caller.
		Cursor c = context.getContentResolver().query(PIOwnCalendarContract.Calendars.CONTENT_URI,
				new String[] { PIOwnCalendarContract.Calendars._ID, PIOwnCalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				null, null, PIOwnCalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
		// A null cursor leaves the list empty; the finally block closes the cursor even if copying
		// a row throws.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, values);
					calendars.add(new ParcelableEntity(values));
				}
			} finally {
				c.close();
			}
		}
		return calendars;
	}

	public static String getHiddenCalendarKey(String calendarId) {
		return HIDDEN_CALENDAR_KEY + calendarId;
	}

	public static boolean hasSelectedCalendars(Context context, int appWidgetId) {
		// Runs the full provider query and pref lookup on each call; with no calendars at all it
		// returns false.
		return getVisibleCalendarNames(context, appWidgetId).size() > 0;
	}

	/**
	 * The row label with the names of the visible calendars below it in smaller text.
	 */
	public static CharSequence getCalendarSpannedTitle(Context context, int appWidgetId) {
		SpannableStringBuilder sb = new SpannableStringBuilder(context.getString(R.string.label_select_visible_calendars));
		ArrayList<String> names = getVisibleCalendarNames(context, appWidgetId);
		// The span starts after the label, so only the newline and the names are drawn at 0.7
		// size.
		int start = sb.length();
		sb.append("\n");
		// With no visible calendar the second line reads the label_none string instead of an empty
		// line.
		sb.append(names.size() == 0 ? context.getString(R.string.label_none) : android.text.TextUtils.join(", ", names));
		sb.setSpan(new RelativeSizeSpan(0.7f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	private static ArrayList<String> getVisibleCalendarNames(Context context, int appWidgetId) {
		ArrayList<String> names = new ArrayList<String>();
		Prefs prefs = Prefs.getInstance(context);
		for (ParcelableEntity calendar : getCalendars(context)) {
			ContentValues values = calendar.getEntityValues();
			// A calendar counts as visible unless its hidden flag for this widget is true.
			if (!prefs.getBoolean(getHiddenCalendarKey(values.getAsString(PIOwnCalendarContract.Calendars._ID)), appWidgetId)) {
				names.add(values.getAsString(PIOwnCalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
			}
		}
		return names;
	}
}
