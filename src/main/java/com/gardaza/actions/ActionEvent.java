/*
 * Carries out user actions on calendar events: creating, editing, copying, converting to tasks,
 * moving, pasting, deleting, and changing single fields such as title, tags, alarms or calendar.
 * Entry points either start an editor or picker activity with extras and a request code, or write
 * rows through the app's calendar provider. For a repeating event, a dialog first asks for a
 * scope, and the choice maps onto the RECUR_* constants. A single-occurrence change builds an
 * exception row from the series, which needs a usable sync ID from populateSyncId. A
 * this-and-future change copies the series to a new row and cuts the original rule. Writes are
 * queued in two lists, one for the calendar provider and one for the data provider, then applied
 * as batches.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.gardaza.MainActivity;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.activities.IconSelectionActivity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.ParcelablePair;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * All members are static, and msLastMove is the only static field that can change, so the class
 * holds no other state between calls.
 */
public class ActionEvent {

	/**
	 * Action kinds for confirmRecur. ACTION_MOVE never shows the recurrence dialog and
	 * ACTION_DELETE picks the delete labels; any other value gets the edit labels.
	 */
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_EDIT = 2;
	public static final int ACTION_MOVE = 3;

	/**
	 * Recurrence scopes. Their values equal the item positions in the this/all/this-and-future
	 * dialogs of this class, so a dialog's "which" index is used directly as a scope. Reordering
	 * the constants or the dialog lists breaks that mapping.
	 */
	public static final int RECUR_THIS = 0;
	public static final int RECUR_ALL = 1;
	public static final int RECUR_THIS_AND_FUTURE = 2;

	/**
	 * Holds the last date picked through move(), stored by processMove before the move runs.
	 */
	public static long msLastMove = 0;

	/**
	 * Starts a new event on the given day with no preset time, duration or contact; -1 is the "not
	 * given" marker for minutes and duration.
	 */
	public static void newEvent(final Activity activity, final int startJulianDay) {
		newEvent(activity, startJulianDay, -1, -1);
	}

	public static void newEvent(final Activity activity, final int startJulianDay, final int minutes, final int duration) {
		newEvent(activity, startJulianDay, minutes, duration, 0);
	}

	/**
	 * Runs the default-calendar check and then the demo limit check; either failing returns
	 * without starting the editor. This overload is the only one that checks the demo limit.
	 */
	public static void newEvent(final Activity activity, final int startJulianDay, final int minutes, final int duration,
			final long contactId) {
		// Make sure we have at least one calendar
		if (!checkForDefaultCalendar(activity))
			return;

		// Check our limits
		if (!MainActivityUtils.checkDemoLimit(activity, PIOwnCalendarContract.Events.CONTENT_URI))
			return;

		Intent intent = new Intent(activity, EventEditorActivity.class);

		// No event passed in so check for a default event template
		Prefs prefs = Prefs.getInstance(activity);
		long defaultTemplate = prefs.getLong("defaultEventTemplate");
		if (defaultTemplate != 0)
			intent.putExtra("applyTemplate", defaultTemplate);

		// A contactId of 0 means no contact, so only non-zero ids are passed on.
		if (contactId != 0) {
			intent.putExtra("contactId", contactId);
		}

		// Pass extra parameters for Day selected
		int day = startJulianDay;
		// Any day of 0 or less falls back to today's Julian day, so callers can pass 0 to mean
		// today.
		if (day <= 0) {
			day = UtilsDate.getTodayJulianDay();
		}

		intent.putExtra("day", day);
		// minutes and duration are sent only when they are not -1, which leaves the editor's own
		// defaults in place otherwise.
		if (minutes != -1) {
			intent.putExtra("minutes", minutes);
		}
		if (duration != -1) {
			intent.putExtra("duration", duration);
		}

		// Every event-editor launch in this class uses request code 201, and every task-editor
		// launch uses 200.
		activity.startActivityForResult(intent, 201);
	}

	/**
	 * Uses the contact's mId as the contactId extra for an event starting today.
	 */
	public static void newEvent(final Activity activity, final ModelContact mc) {
		newEvent(activity, UtilsDate.getTodayJulianDay(), -1, -1, mc.mId);
	}

	/**
	 * Builds a prefilled event from a bundle of intent-style extras. Only five keys are read, and
	 * beginTime/endTime are renamed to the dtstart/dtend columns. Null values, and values that are
	 * not Long, Integer or String, are dropped.
	 */
	public static void newEvent(final Activity activity, final Bundle bundle) {
		// Make sure we have at least one calendar
		if (!checkForDefaultCalendar(activity))
			return;

		Intent intent = new Intent(activity, EventEditorActivity.class);

		ParcelableEntity entity = new ParcelableEntity();
		ContentValues values = entity.getEntityValues();
		// allDay and accessLevel are seeded as 0. No bundle key maps to them, so they stay 0.
		values.put("allDay", 0);
		values.put("accessLevel", 0);
		String field;
		// For example, beginTime=1000L becomes dtstart=1000, while an unmapped key such as "rrule"
		// reaches the continue and is skipped.
		for (String key : bundle.keySet()) {
			Object obj = bundle.get(key);

			if (key.equals("title"))
				field = "title";
			else if (key.equals("description"))
				field = "description";
			else if (key.equals("beginTime"))
				field = "dtstart";
			else if (key.equals("endTime"))
				field = "dtend";
			else if (key.equals("eventLocation"))
				field = "eventLocation";
			else
				continue;

			if (obj == null)
				continue;
			else if (obj instanceof Long)
				values.put(field, (Long) obj);
			else if (obj instanceof Integer)
				values.put(field, (Integer) obj);
			else if (obj instanceof String)
				values.put(field, (String) obj);
		}

		intent.putExtra("event", entity);

		activity.startActivityForResult(intent, 201);
	}

	/**
	 * Copies an imported biweekly VEvent into a new, unsaved event entity and opens the editor on
	 * it.
	 */
	public static void newEvent(final Activity activity, final VEvent event) {
		// Make sure we have at least one calendar
		if (!checkForDefaultCalendar(activity))
			return;

		Intent intent = new Intent(activity, EventEditorActivity.class);

		ParcelableEntity entity = new ParcelableEntity();
		ContentValues values = entity.getEntityValues();

		// Each property is read in its own try block. A property the VEvent lacks makes its getter
		// chain throw, so only that field is left out and the import does not stop.
		try {
			values.put("title", event.getSummary().getValue());
		} catch (Exception e) {
		}
		try {
			values.put("description", event.getDescription().getValue());
		} catch (Exception e) {
		}
		try {
			values.put("dtstart", event.getDateStart().getValue().getTime());
		} catch (Exception e) {
		}
		try {
			values.put("dtend", event.getDateEnd().getValue().getTime());
		} catch (Exception e) {
		}
		try {
			values.put("eventLocation", event.getLocation().getValue());
		} catch (Exception e) {
		}
		// The time zone IDs of the start and the end are kept separately, as eventTimezone and
		// eventEndTimezone.
		try {
			values.put("eventTimezone", event.getDateStart().getTimezoneId());
		} catch (Exception e) {
		}
		try {
			values.put("eventEndTimezone", event.getDateEnd().getTimezoneId());
		} catch (Exception e) {
		}
		// allDay is set to 0 whatever the VEvent's value types, so the editor opens the event as a
		// timed one.
		values.put("allDay", 0);
		values.put("accessLevel", 0);

		// The rule is written back to RRULE text with biweekly's scribe. A failure only prints the
		// stack trace and leaves rrule unset.
		RecurrenceRule rrule = event.getRecurrenceRule();
		if (rrule != null) {
			RecurrenceRuleScribe scribe = new RecurrenceRuleScribe();
			try {
				values.put("rrule", scribe.writeText(rrule));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		intent.putExtra("event", entity);

		activity.startActivityForResult(intent, 201);
	}

	/**
	 * Checks that the stored default calendar still exists and is not a birthday calendar, and
	 * repairs the preference when it is not. Returns false, after showing a dialog, only when no
	 * usable calendar exists.
	 */
	public static boolean checkForDefaultCalendar(final Activity activity) {
		Context c = activity;
		ContentResolver cr = activity.getContentResolver();

		Prefs prefs = Prefs.getInstance(c);
		long defaultCalendar = prefs.getLong("defaultEventCalendar");

		long firstCalendar = 0;
		boolean calendarExists = false;
		// On API 14 and up, deleted rows are filtered out; older APIs pass an empty selection.
		// Rows come visible first, so the fallback is the first visible non-birthday calendar.
		Cursor cur = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id", "account_type" }, Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "deleted = 0" : "",
				null, " visible DESC");
		if (cur != null) {
			while (cur.moveToNext()) {
				// Birthday calendars don't count
				if ("com.gardaza.birthday".equals(cur.getString(1)))
					continue;

				long id = cur.getLong(0);
				// The loop stops at the stored default; otherwise it remembers only the first
				// candidate id seen. Example: rows 5 (birthday), 7 and 9 with stored default 3
				// give firstCalendar 7, and the preference is rewritten to 7.
				if (id == defaultCalendar) {
					calendarExists = true;
					break;
				} else if (firstCalendar == 0) {
					firstCalendar = id;
				}
			}

			cur.close();
		}

		// When the default was not found, the preference is overwritten, with 0 if no candidate
		// existed.
		if (!calendarExists) {
			prefs.setLong("defaultEventCalendar", firstCalendar);
			defaultCalendar = firstCalendar;
		}

		// 0 means there is no usable calendar. The user sees the no-calendars dialog and every
		// caller returns without opening an editor.
		if (defaultCalendar == 0) {
			Utils.showOkDialog(activity, R.string.title_no_calendars, R.string.message_no_calendars);
			return false;
		}
		return true;
	}

	/**
	 * Scans every non-deleted calendar for calendarId, birthday calendars included, unlike
	 * checkForDefaultCalendar. A failing query is logged and gives false.
	 */
	public static boolean isCalendar(long calendarId, ContentResolver cr) {
		boolean exists = false;
		try {
			Cursor cur = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id", "account_type" }, Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "deleted = 0" : "",
					null, " visible DESC");
			if (cur != null) {
				while (cur.moveToNext()) {
					if (cur.getLong(0) == calendarId) {
						exists = true;
						break;
					}
				}

				cur.close();
			}
		} catch (Exception e) {
			Log.e("PIA3", "ActionEvent.isCalendar()", e);
		}
		return exists;
	}

	/**
	 * Opens the event editor in template mode without a row, to create a new template. It still
	 * needs a usable default calendar.
	 */
	public static void newTemplate(final Activity activity) {
		// Make sure we have at least one calendar
		if (!checkForDefaultCalendar(activity))
			return;

		Intent intent = new Intent(activity, EventEditorActivity.class);
		intent.putExtra("templateEdit", true);

		activity.startActivityForResult(intent, 201);
	}

	/**
	 * A non-repeating instance opens its stored row by rowId directly. A repeating one first asks
	 * for a scope.
	 */
	public static void edit(final Activity activity, final ModelInstance mi) {
		if (mi.isRepeating()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_edit_event);
			String[] list = new String[] { activity.getString(R.string.label_edit_event_this), activity.getString(R.string.label_edit_event_all),
					activity.getString(R.string.label_edit_event_this_and_future) };
			builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					// The dialog can outlive the activity, so a click that arrives after it is
					// destroyed or finishing does nothing.
					if (activity == null || activity.isDestroyed() || activity.isFinishing())
						return;

					Intent intent;
					switch (which) {
					case 0: // This Occurrence
						// getEditException gives null when the series has no usable sync ID. The
						// user is then told that a single occurrence can't be edited.
						ParcelableEntity entity = getEditException(activity, mi);
						if (entity != null) {
							intent = new Intent(activity, EventEditorActivity.class);
							intent.putExtra("event", entity);
							intent.putExtra("singleInstance", true);
							activity.startActivityForResult(intent, 201);
						} else {
							Utils.showOkDialog(activity, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
						}
						break;
					case 1: // All Occurrences
						intent = new Intent(activity, EventEditorActivity.class);
						// All occurrences: the series row itself is edited by its id.
						intent.putExtra("rowId", mi.mId);
						activity.startActivityForResult(intent, 201);
						break;
					case 2: // This and Future
						// This and future: a copy of the series, without sync fields or ids and
						// moved to this instance's start and end, opens as a new event. The
						// instance travels along as thisAndFutureInstance. Nothing is written
						// here, and if the series can't be loaded the dialog simply closes.
						ParcelableEntity splitEvent = PICalendarContractUtils.getEvent(activity, null, mi.mId);
						if (splitEvent != null) {
							ContentValues cv = splitEvent.getEntityValues();

							PICalendarContractUtils.removeSyncFields(splitEvent);
							ActionUtils.deleteIds(splitEvent);

							cv.put("dtstart", mi.startMillis);
							cv.put("dtend", mi.endMillis);

							Intent splitIntent = new Intent(activity, EventEditorActivity.class);
							splitIntent.putExtra("event", splitEvent);
							splitIntent.putExtra("thisAndFutureInstance", mi);
							activity.startActivityForResult(splitIntent, 201);
						}
						break;
					}
					dialog.dismiss();
				}
			});

			builder.show();
		} else {
			Intent intent = new Intent(activity, EventEditorActivity.class);
			intent.putExtra("rowId", mi.mId);
			activity.startActivityForResult(intent, 201);
		}
	}

	/**
	 * Opens an existing template row in the event editor's template mode.
	 */
	public static void editTemplate(final Activity activity, final long id) {
		Intent intent = new Intent(activity, EventEditorActivity.class);
		intent.putExtra("rowId", id);
		intent.putExtra("templateEdit", true);
		activity.startActivityForResult(intent, 201);
	}

	/**
	 * Merges a template (pe) into an event being created (entity). Title and description are
	 * filled only when they are empty. Template columns are then copied over, child rows are added
	 * as new rows, and the template's tags, icon and color are saved onto the entity.
	 */
	public static void applyTemplate(ContentResolver cr, final ParcelableEntity entity, final ParcelableEntity pe) {
		ContentValues templateValues = pe.getEntityValues();
		ContentValues entityValues = entity.getEntityValues();

		String title = templateValues.getAsString("title");
		if (TextUtils.isEmpty(entityValues.getAsString("title")))
			entityValues.put("title", title);

		String description = templateValues.getAsString("description");
		if (TextUtils.isEmpty(entityValues.getAsString("description")))
			entityValues.put("description", description);

		// The entity's own start and end are read before the copy below can overwrite them;
		// dtstart later supplies the date that the template's time is moved onto. Both columns
		// must be present, since the getAsLong results are unboxed.
		long dtstart = entityValues.getAsLong("dtstart");
		long dtend = entityValues.getAsLong("dtend");

		// The template sets the event's times only if it has a non-zero dtend or any duration.
		// Otherwise start, end, allDay and duration stay the entity's own.
		boolean endExists = ((templateValues.get("dtend") != null && templateValues.getAsLong("dtend") != 0) || (templateValues
				.get("duration") != null));
		// The entity's calendar id is saved before the copy, so it can be put back if the
		// template's calendar no longer exists.
		long templateCalendarId = entityValues.getAsLong("calendar_id"); // Preserve
		Utils.putContentValues(entityValues,
				templateValues,
				endExists ? new String[] { "calendar_id", "eventLocation", "dtstart", "accessLevel", "dtend", "allDay",
						"duration", "rrule", "availability" } : new String[] { "calendar_id", "eventLocation", "accessLevel",
						"rrule", "availability" });

		if (!isCalendar(templateValues.getAsLong("calendar_id"), cr)) {
			Log.d("PIA3", "ActionEvent.applyTemplate() Calendar ID in template not found, using default");
			entityValues.put("calendar_id", templateCalendarId);
		}

		// Child rows lose their _id so they are inserted as new rows. The template's attachment,
		// attendee, reminder and location rows each become rows of the event; other kinds are
		// skipped.
		for (Entity.NamedContentValues ncv : pe.getSubValues()) {
			ContentValues cv = new ContentValues(ncv.values);

			if (cv.containsKey("_id"))
				cv.remove("_id");

			if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
				cv.remove("parent_id");
				// parent_id is removed so the template's link is not carried over. parent_type is
				// set to 2 for attachments and 0 for locations, the same values editAttachments
				// and editLocations use for events.
				cv.put("parent_type", 2);
				entity.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv);
			} else if (ncv.uri.equals(PIContract.PIAttendees.CONTENT_URI)) {
				ContentValues aValues = new ContentValues(ncv.values);
				aValues.put("attendeeName", ncv.values.getAsString("attendeeName"));
				aValues.put("attendeeEmail", ncv.values.getAsString("attendeeEmail"));
				entity.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, aValues);
			} else if (ncv.uri.equals(PIContract.PIReminders.CONTENT_URI)) {
				ContentValues rv = new ContentValues();
				// The template's relative value is divided by 60 to get the reminder's minutes;
				// for example, 900 gives 15. method is set to 1.
				rv.put("minutes", ncv.values.getAsInteger("relative") / 60);
				rv.put("method", 1);
				entity.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, rv);
			} else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI)) {
				cv.remove("parent_id");
				cv.put("parent_type", 0);
				entity.addSubValue(PIContract.PILocations.CONTENT_URI, cv);
			}
		}

		// A missing eventColor leaves color at 0; a present one must parse as an int.
		int color = 0;
		PICalendarContractUtils.saveEventTags(cr, entity, templateValues.getAsString("template_tags"));
		PICalendarContractUtils.saveEventIcon(entity, templateValues.getAsString("template_icon"));
		String str = templateValues.getAsString("eventColor");
		if (str != null)
			color = Integer.parseInt(str);
		PICalendarContractUtils.saveEventColor(entity, color);

		// The template's time of day is kept but moved onto the entity's original date. eventStart
		// starts as the template start copied above, then takes year, month and day from
		// templateStart, which holds the entity's original start.
		if (endExists) {
			Time templateStart = new Time();
			templateStart.set(dtstart);

			Time eventStart = new Time();
			eventStart.set(entityValues.getAsLong("dtstart"));
			eventStart.year = templateStart.year;
			eventStart.month = templateStart.month;
			eventStart.monthDay = templateStart.monthDay;

			// Example: the entity started at 09:00 on day D, and the template runs 14:00 to 15:30
			// on another day. dtstart becomes 14:00 on D, and for a timed event dtend = dtstart -
			// 14:00 + 15:30, which is 15:30 on D.
			dtstart = eventStart.normalize(true);
			long templateDtstart = templateValues.getAsLong("dtstart");
			dtend = templateDtstart;
			// Without a dtend, the end is the template start plus its duration. For an all-day
			// template, one day is taken off the duration first.
			if (templateValues.get("dtend") != null)
				dtend = templateValues.getAsLong("dtend");
			else {
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				dur.parse(templateValues.getAsString("duration"));
				if (templateValues.getAsInteger("allDay") == 1)
					dur.days--;
				dtend += dur.getMillis();
			}

			// All-day: the template span in days is rounded up, reduced by 2, floored at 0, and
			// added to the new start's day. A span of exactly 3 days gives (3 days + 1 day - 1 ms)
			// / 1 day = 3; minus 2 gives 1, so dtend falls one day after the start date.
			if (entityValues.getAsInteger("allDay") == 1) {
				int days = (int) ((dtend - templateDtstart + 86400000L - 1) / 86400000L);
				days -= 2;
				if (days < 0)
					days = 0;
				eventStart.monthDay += days;
				dtend = eventStart.normalize(true);
			} else {
				// Timed: the template's length, its end minus its start, is added to the new
				// start.
				dtend = dtstart - templateDtstart + dtend;
			}
			// An end before the start is pushed forward one day at a time until it is no longer
			// earlier.
			while (dtstart > dtend) {
				dtend = UtilsDate.addDays(dtend, 1);
			}

			entityValues.put("dtstart", dtstart);
			entityValues.put("dtend", dtend);
		}
	}

	/**
	 * Opens the editor on a copy of the event and never on the stored row. Sync fields and ids are
	 * removed, so saving creates a new event.
	 */
	public static void copy(final Activity activity, final ModelInstance mi) {
		if (mi.isRepeating()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_copy_event);
			String[] list = new String[] { activity.getString(R.string.label_copy_event_this), activity.getString(R.string.label_copy_event_all) };
			builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					if (activity == null || activity.isDestroyed() || activity.isFinishing())
						return;

					Intent intent;
					switch (which) {
					case 0: // This Occurrence
						// This occurrence: a one-off copy at the instance's times, without rule or
						// duration.
						ParcelableEntity pe = getEditInstance(activity, mi);
						intent = new Intent(activity, EventEditorActivity.class);
						intent.putExtra("event", pe);
						activity.startActivityForResult(intent, 201);
						break;
					case 1: // All Occurrences
						intent = new Intent(activity, EventEditorActivity.class);
						// All occurrences: a full copy of the series, rule included. Nothing opens
						// if the series can't be loaded.
						ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
						if (event != null) {
							PICalendarContractUtils.removeSyncFields(event);
							ActionUtils.deleteIds(event);

							intent.putExtra("event", event);

							activity.startActivityForResult(intent, 201);
						}
						break;
					}
					dialog.dismiss();
				}
			});

			builder.show();
		} else {
			Intent intent = new Intent(activity, EventEditorActivity.class);

			ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);

			PICalendarContractUtils.removeSyncFields(event);
			ActionUtils.deleteIds(event);

			intent.putExtra("event", event);

			activity.startActivityForResult(intent, 201);
		}
	}

	/**
	 * Opens the task editor with the event and an eventMode scope, using request code 200. This
	 * method itself writes nothing to the event.
	 */
	public static void convertToTask(final Activity activity, final ModelInstance mi) {
		if (mi.isRepeating()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_convert_event);
			String[] list = new String[] { activity.getString(R.string.label_convert_event_this), activity.getString(R.string.label_convert_event_all),
					activity.getString(R.string.label_convert_event_this_and_future) };
			builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					if (activity == null || activity.isDestroyed() || activity.isFinishing())
						return;

					Intent intent;
					switch (which) {
					case 0: // This Occurrence
						ParcelableEntity pe = getEditInstance(activity, mi);
						// getEditInstance drops _id, so it is put back to tell the task editor
						// which series row the occurrence came from.
						pe.getEntityValues().put("_id", mi.mId);
						intent = new Intent(activity, TaskEditorActivity.class);
						intent.putExtra("event", pe);
						intent.putExtra("eventMode", RECUR_THIS);
						activity.startActivityForResult(intent, 200);
						break;
					case 1: // All Occurrences
						intent = new Intent(activity, TaskEditorActivity.class);
						intent.putExtra("event", PICalendarContractUtils.getEvent(activity, null, mi.mId));
						intent.putExtra("eventMode", RECUR_ALL);
						activity.startActivityForResult(intent, 200);
						break;
					case 2: // This and Future
						// This and future: the series goes along with its start and end moved to
						// this instance. Unlike edit, its sync fields and ids are kept.
						ParcelableEntity m = PICalendarContractUtils.getEvent(activity, null, mi.mId);
						ContentValues cv = m.getEntityValues();
						cv.put("dtstart", mi.startMillis);
						cv.put("dtend", mi.endMillis);

						intent = new Intent(activity, TaskEditorActivity.class);
						intent.putExtra("event", m);
						intent.putExtra("eventMode", RECUR_THIS_AND_FUTURE);
						activity.startActivityForResult(intent, 200);
						break;
					}
					dialog.dismiss();
				}
			});

			builder.show();
		} else {
			Intent intent = new Intent(activity, TaskEditorActivity.class);
			intent.putExtra("event", PICalendarContractUtils.getEvent(activity, null, mi.mId));
			// A single event goes whole when the task is saved, as delete does for it.
			intent.putExtra("eventMode", RECUR_ALL);
			activity.startActivityForResult(intent, 200);
		}
	}

	/**
	 * Opens a date picker at the instance's start; for an all-day instance, its start day is
	 * converted to milliseconds. The unique id travels as cookie so processMove can find the
	 * instance again.
	 */
	public static void move(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, DateTimeSelectionActivity.class);
		intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_PICKER);
		intent.putExtra("date1", mi.allDay ? UtilsDate.julianDayToDate(mi.startDay) : mi.startMillis);
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 500);
	}

	/**
	 * Handles the picker's result bundle. confirmRecur with ACTION_MOVE shows no dialog and runs
	 * the callback at once with scope RECUR_THIS, after filling modeIns.
	 */
	public static void processMove(final Activity activity, final Bundle bundle) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(bundle.getString("cookie"));

		final ArrayList<ModelInstance> modeIns = new ArrayList<ModelInstance>();
		confirmRecur(activity, ids, modeIns, new Utils.CookieRunnable() {
			@Override
			public void run() {
				// Save for later
				msLastMove = bundle.getLong("date1");

				// justMove returns the number of repeating instances for which no exception could
				// be made, and any such count is reported.
				int failed = justMove(activity, modeIns, msLastMove);

				if (failed != 0) {
					Utils.showOkDialog(activity, R.string.title_cannot_move, String.format(activity.getString(R.string.message_cannot_move_n_items), failed));
				}
			}
		}, ActionEvent.ACTION_MOVE);
	}

	/**
	 * Repetition is judged from the stored row's rrule, not from the instance. A recurring event
	 * gets a scope dialog whose index goes straight to doDelete. Any other event gets a
	 * confirmation keyed "confirmDelete" and deletes the whole row. An exception thrown while
	 * loading or asking is only logged.
	 */
	public static void delete(final View view, final ModelInstance mi, final Runnable onDelete) {
		try {
			final Context c = view.getContext();
			ContentValues cv = PICalendarContractUtils.getEvent(c, null, mi.mId).getEntityValues();

			if (!TextUtils.isEmpty(cv.getAsString("rrule"))) { // Recurring
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				builder.setInverseBackgroundForced(true);
				builder.setTitle(R.string.title_delete_event);
				String[] list = new String[] { c.getString(R.string.label_delete_event_this), c.getString(R.string.label_delete_event_all),
						c.getString(R.string.label_delete_event_this_and_future) };
				builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						doDelete(view, cv, mi.startMillis, mi.endMillis, which, onDelete);
						dialog.dismiss();
					}
				});

				builder.show();
			} else {
				ActionUtils.actionConfirmation(
						c,
						"confirmDelete",
						c.getString(R.string.title_delete_event),
						String.format(c.getString(R.string.message_confirm_event_delete_template), cv.getAsString("title")),
						new Runnable() {
							@Override
							public void run() {
								doDelete(view, cv, mi.startMillis, mi.endMillis, RECUR_ALL, onDelete);
							}
						});
			}
		} catch (Exception x) {
			GardaZaLog.logError("PIA3", "ActionEvent.delete()", x);
		}
	}

	/**
	 * Asks for confirmation, with the template's title in the message, before doDeleteTemplate
	 * runs.
	 */
	public static void deleteTemplate(final View view, final ContentValues ttp, final Runnable onDelete) {
		final Context c = view.getContext();
		ActionUtils.actionConfirmation(c,
				"confirmDelete",
				c.getString(R.string.title_delete_template),
				String.format(c.getString(R.string.message_confirm_template_delete_template), ttp.getAsString("template_title")),
				new Runnable() {
					@Override
					public void run() {
						doDeleteTemplate(view, ttp, onDelete);
					}
				});
	}

	/**
	 * Deletes the template row, triggers a sync, refreshes through onDelete, and offers undo for
	 * 3000 ms. Undo writes deleted=0 onto the same row id and syncs again.
	 */
	public static void doDeleteTemplate(final View view, final ContentValues ttp, final Runnable onDelete) {
		final Context c = view.getContext();
		final ContentResolver cr = c.getContentResolver();

		cr.delete(Uri.withAppendedPath(PIContract.PIEventTemplates.CONTENT_URI, ttp.getAsString("_id")), null, null);

		Sync.triggerSync(c, "account_type=1");

		if (onDelete != null)
			onDelete.run();

		PopupEngine.showToast(view, c.getString(R.string.toast_template_deleted), R.drawable.btn_undo, new Runnable() {
			@Override
			public void run() {
				// Undeleted
				ContentValues cv = new ContentValues();
				cv.put("deleted", 0);
				cr.update(Uri.withAppendedPath(PIContract.PIEventTemplates.CONTENT_URI, ttp.getAsString("_id")), cv, null, null);

				Sync.triggerSync(c, "account_type=1");

				if (onDelete != null)
					onDelete.run();
			}
		}, 3000L);
	}

	/**
	 * Carries out a delete for one scope and shows a toast. Every branch that changes data
	 * triggers a sync for account types 1 or 5 and runs onDelete. cv is the stored row of the
	 * series as loaded by the caller; startMillis and endMillis are the instance's times.
	 */
	public static void doDelete(final View view, final ContentValues cv, final long startMillis, final long endMillis, int which, final Runnable onDelete) {
		final Context c = view.getContext();
		final ContentResolver cr = c.getContentResolver();

		// Cutting the series at its first instance removes the whole series
		if (which == RECUR_THIS_AND_FUTURE && cv.getAsLong("dtstart") == startMillis)
			which = RECUR_ALL;

		switch (which) {
		case RECUR_THIS_AND_FUTURE: {
			// A rule that fails to parse ends the delete with nothing changed.
			String rrule = cv.getAsString("rrule");
			RRule r = UtilsRRule.stringToRRule(rrule);
			if (r == null)
				break;

			// UNTIL becomes the day before the instance. monthDay-- followed by normalize rolls
			// back across month and year ends, so an instance on the 1st gives the last day of the
			// previous month. Time months start at 0, hence month + 1 for DateValueImpl.
			Time t = new Time();
			t.set(startMillis);
			t.monthDay--;
			t.normalize(true);
			DateValueImpl dv = new DateValueImpl(t.year, t.month + 1, t.monthDay);
			r.setUntil(dv);
			// The count is reset to 0 next to the new UNTIL, and the series keeps its original
			// dtstart.
			r.setCount(0);
			ContentValues erv = new ContentValues();
			erv.put("rrule", UtilsRRule.rruleToString(r));
			erv.put("dtstart", cv.getAsLong("dtstart"));
			cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id")), erv, null, null);

			// Delete all existing exceptions in range
			String[] selectionArgs = new String[] { cv.getAsString("_id"), Long.toString(startMillis) };
			// Exceptions of this series at or after the instance start are deleted as well.
			cr.delete(PIOwnCalendarContract.Events.CONTENT_URI, "original_id=? AND originalInstanceTime>=?", selectionArgs);

			Sync.triggerSync(c, "account_type=1 OR account_type=5");

			if (onDelete != null)
				onDelete.run();

			final String oldRRule = rrule;
			// Undo puts back only the old rule and start. The exception rows deleted above are not
			// recreated.
			PopupEngine.showToast(view, c.getString(R.string.toast_event_deleted), R.drawable.btn_undo, new Runnable() {
				@Override
				public void run() {
					// Undeleted
					ContentValues ecv = new ContentValues();
					ecv.put("rrule", oldRRule);
					ecv.put("dtstart", cv.getAsLong("dtstart"));
					cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id")), ecv, null, null);

					Sync.triggerSync(c, "account_type=1 OR account_type=5");

					if (onDelete != null)
						onDelete.run();
				}
			}, 3000L);
			break;
		}
		case RECUR_ALL:
			// The series row is deleted by id, and then every exception whose original_id points
			// to it.
			Uri deleteUri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(cv.getAsString("_id")).build();
			cr.delete(deleteUri, null, null);

			// Delete any exceptions
			String[] selectionArgs = new String[] { cv.getAsString("_id") };
			cr.delete(PIOwnCalendarContract.Events.CONTENT_URI, "original_id=?", selectionArgs);

			Sync.triggerSync(c, "account_type=1 OR account_type=5");

			if (onDelete != null)
				onDelete.run();

			// Undo is offered only when the row has a _sync_id; otherwise a short toast without an
			// action is shown.
			if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
				// Not synced, no undo offered
				PopupEngine.showToast(view, c.getString(R.string.toast_event_deleted), 1500L);
			} else {
				PopupEngine.showToast(view, c.getString(R.string.toast_event_deleted), R.drawable.btn_undo, new Runnable() {
					@Override
					public void run() {
						// Undeleted
						ContentValues ecv = new ContentValues();
						// Undo writes all the old columns back onto the same id, except the sync
						// fields, with deleted=0.
						ecv.putAll(cv);
						PICalendarContractUtils.removeSyncFields(new ParcelableEntity(ecv));
						ecv.put("deleted", 0);
						Uri deleteUri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(cv.getAsString("_id")).build();
						cr.update(deleteUri, ecv, null, null);

						Sync.triggerSync(c, "account_type=1 OR account_type=5");

						if (onDelete != null)
							onDelete.run();
					}
				}, 3000L);
			}
			break;
		case RECUR_THIS:
			// A single occurrence is deleted by inserting an exception row, which needs a sync ID
			// that populateSyncId may create first. An ID that is empty or begins with "PIO
			// Calendar" is refused with a dialog, and nothing is written.
			populateSyncId(c, cv);
			String syncId = cv.getAsString("_sync_id");
			if (TextUtils.isEmpty(syncId) || syncId.startsWith("PIO Calendar")) {
				Utils.showOkDialog(c, R.string.title_cannot_delete, R.string.message_cannot_delete_single_event);
			} else {
				ContentValues cve = new ContentValues();
				// setupException builds the exception values in cve from the series row for this
				// instance. The last argument is true here, but false in getEditException, which
				// builds an editable copy.
				PICalendarContractUtils.setupException(cv, cve, startMillis, endMillis, true);
				final Uri newUri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cve);

				Sync.triggerSync(c, "account_type=1 OR account_type=5");

				if (onDelete != null)
					onDelete.run();

				PopupEngine.showToast(view, c.getString(R.string.toast_event_deleted), R.drawable.btn_undo, new Runnable() {
					@Override
					public void run() {
						// Undeleted
						cr.delete(newUri, null, null);

						Sync.triggerSync(c, "account_type=1 OR account_type=5");

						if (onDelete != null)
							onDelete.run();
					}
				}, 3000L);
			}
			break;
		}
	}

	/**
	 * Loads each unique id into modeIns, skipping ids that don't resolve, and counts the repeating
	 * ones. It then runs onDelete with the chosen scope as its cookie. The list is filled before
	 * the callback runs, so callbacks such as processMove's can read it.
	 */
	public static void confirmRecur(final Activity c, final ArrayList<String> uniqueIds, final ArrayList<ModelInstance> modeIns, final Utils.CookieRunnable onDelete,
			final int action) {

		int repeatingCount = 0;
		for (String uniqueId : uniqueIds) {
			ModelInstance mi = ModelInstance.getInstanceById(c, uniqueId);
			if (modeIns != null && mi != null) {
				modeIns.add(mi);
				if (mi.isRepeating())
					repeatingCount++;
			}
		}

		// A move never asks; other actions ask only when at least one item repeats. Without a
		// dialog the scope is RECUR_THIS for a move and RECUR_ALL otherwise. A null modeIns leaves
		// the count at 0, so no dialog appears.
		if (repeatingCount != 0 && action != ACTION_MOVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_confirm_recurring_events);

			int[] sl;
			// Only ACTION_DELETE uses the delete labels; every other action gets the edit labels.
			if (action == ACTION_DELETE)
				sl = new int[] { R.string.label_delete_event_this, R.string.label_delete_event_all, R.string.label_delete_event_this_and_future };
			else
				sl = new int[] { R.string.label_edit_event_this, R.string.label_edit_event_all, R.string.label_edit_event_this_and_future };

			builder.setSingleChoiceItems(UtilsText.getStringArray(c, sl), -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					if (c == null || c.isDestroyed() || c.isFinishing())
						return;

					onDelete.setCookie(which);
					onDelete.run();
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			onDelete.setCookie(action == ACTION_MOVE ? RECUR_THIS : RECUR_ALL);
			onDelete.run();
		}
	}

	/**
	 * Decides which event row a field edit should change, passes its id as onSelect's cookie, and
	 * runs onSelect. A null model is ignored. A non-repeating model uses its own id without
	 * asking.
	 */
	public static void prepareInstanceForEditing(final Activity root, final ModelInstance mi, final Utils.CookieRunnable onSelect) {
		if (mi == null)
			return;

		if (mi.isRepeating()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(root);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_confirm_recurring_events);

			builder.setSingleChoiceItems(UtilsText.getStringArray(root, new int[] { R.string.label_edit_event_this, R.string.label_edit_event_all,
					R.string.label_edit_event_this_and_future }), -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					if (root == null || root.isDestroyed() || root.isFinishing())
						return;

					boolean allowEdit = false;
					// Writes are queued in two lists, one for the calendar provider and one for
					// the data provider. They are applied before onSelect runs, so the row named
					// by the cookie has been written by then.
					ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
					ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();
					ContentResolver cr = root.getContentResolver();
					switch (which) {
					case RECUR_THIS: // This Occurrence
						// This occurrence: an exception is built and committed, and its id becomes
						// the cookie. Without a usable sync ID nothing is committed and the
						// callback is skipped.
						ParcelableEntity entity = getEditException(root, mi);
						if (entity != null) {
							onSelect.setCookie(PICalendarContractUtils.commit(cr, entity, cposList, caposList));
							allowEdit = true;
						}
						break;
					case RECUR_ALL:
						allowEdit = true;
						onSelect.setCookie(mi.mId);
						break;
					case RECUR_THIS_AND_FUTURE:
						// This and future: a fresh copy of the series starting at this instance is
						// committed and becomes the edit target. The original rule is cut to end
						// before the instance. The original dtstart is kept in ms and written back
						// with the new rule.
						ParcelableEntity splitEvent = PICalendarContractUtils.getEvent(root, null, mi.mId);
						ContentValues newEventValues = splitEvent.getEntityValues();

						PICalendarContractUtils.removeSyncFields(splitEvent);
						ActionUtils.deleteIds(splitEvent);

						// Set the new session start date
						long ms = newEventValues.getAsLong("dtstart");
						newEventValues.put("dtstart", mi.startMillis);
						onSelect.setCookie(PICalendarContractUtils.commit(cr, splitEvent, cposList, caposList));

						// Modify the original event's rule
						RRule r = UtilsRRule.stringToRRule(mi.mRRule);
						// limitToDate changes r in place, and the result replaces the series rule
						// at once rather than through the batch.
						UtilsRRule.limitToDate(r, mi.startMillis);

						// Save out
						ContentValues cv = new ContentValues();
						cv.put("rrule", UtilsRRule.rruleToString(r));
						cv.put("dtstart", ms);

						cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, mi.mId + ""), cv, null, null);
						allowEdit = true;
						break;
					}

					// Calendar-provider operations go first, then data-provider ones. Errors are
					// only logged, and the callback still runs when allowEdit is set.
					try {
						if (caposList.size() != 0)
							cr.applyBatch("com.gardaza.provider.calendar", caposList);
						if (cposList.size() != 0)
							cr.applyBatch("com.gardaza.data", cposList);
					} catch (Exception e) {
						PI.log(e);
						// OperationApplicationException
						// RemoteException
						// SecurityException
						// IllegalArgumentException
					}

					dialog.dismiss();
					if (allowEdit)
						onSelect.run();
				}
			});

			builder.show();
		} else {
			onSelect.setCookie(mi.mId);
			onSelect.run();
		}
	}

	/**
	 * Deletes a group of instances with one scope and returns how many got no operation, i.e. the
	 * size of modeIns minus the operations queued. Example: three instances with RECUR_THIS, where
	 * one series lacks a usable sync ID, queue two operations and return 1.
	 */
	public static int justDelete(final Activity activity, ArrayList<ModelInstance> modeIns, final int which) {
		if (modeIns.size() == 0)
			return 0;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (ModelInstance mi : modeIns) {
			if (mi.isRepeating()) {
				ContentValues cv = null;
				// The series row is loaded only for the scopes that need its rule, start or sync
				// ID.
				if (which == RECUR_THIS_AND_FUTURE || which == RECUR_THIS) {
					ParcelableEntity pcv = PICalendarContractUtils.getEvent(activity, null, mi.mId);
					cv = pcv.getEntityValues();
				}

				int mode = which;
				if (mode == RECUR_THIS_AND_FUTURE && cv.getAsLong("dtstart") == mi.startMillis)
					// Also a first instance, so the whole series goes
					mode = RECUR_ALL;

				switch (mode) {
				case RECUR_ALL: // All Occurrences
					ops.add(ContentProviderOperation.newDelete(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(mi.mId + "").build()).build());
					break;
				case RECUR_THIS_AND_FUTURE: // This occurrence and future
					RRule rrule = UtilsRRule.stringToRRule(cv.getAsString("rrule"));
					// The rule is cut to end before this instance, and the series' own dtstart is
					// sent with it unchanged.
					UtilsRRule.limitToDate(rrule, mi.startMillis);

					ContentValues erv = new ContentValues();
					erv.put("rrule", UtilsRRule.rruleToString(rrule));
					erv.put("dtstart", cv.getAsLong("dtstart"));
					ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id"))).withValues(erv)
							.build());
					break;
				case RECUR_THIS: // This occurrence
					populateSyncId(activity, cv);
					String syncId = cv.getAsString("_sync_id");
					// An occurrence is deleted by inserting an exception row, and only when a
					// usable sync ID exists. Otherwise nothing is queued, and the instance counts
					// in the return value.
					if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar")) {
						ContentValues ecv = new ContentValues();
						PICalendarContractUtils.setupException(cv, ecv, mi.startMillis, mi.endMillis, true);
						ops.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Events.CONTENT_URI).withValues(ecv).build());
					}
					break;
				}
			} else {
				// A non-repeating instance is deleted by id, whatever the scope.
				ops.add(ContentProviderOperation.newDelete(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(mi.mId + "").build()).build());
			}
		}

		try {
			if (ops.size() != 0)
				activity.getContentResolver().applyBatch("com.gardaza.provider.calendar", ops);
		} catch (Exception e) {
			PI.log(e);
			// OperationApplicationException
			// RemoteException
			// SecurityException
			// IllegalArgumentException
		}
		// A sync is triggered even when nothing was queued.
		Sync.triggerSync(activity, "account_type=1 OR account_type=5");

		return modeIns.size() - ops.size();
	}

	/**
	 * Builds an unsaved exception entity for one occurrence: a copy of the series values adjusted
	 * by setupException, without sync fields, id, duration or rule, at the instance's start and
	 * end. It carries the series' child rows with their ids removed. Returns null when no usable
	 * sync ID exists or on any error.
	 */
	public static ParcelableEntity getEditException(final Context c, final ModelInstance mi) {
		try {
			final ParcelableEntity entity = PICalendarContractUtils.getEvent(c, null, mi.mId);

			ContentValues recurringValues = entity.getEntityValues();
			// populateSyncId may first give a series from a local calendar a generated ID, writing
			// it to the stored row.
			populateSyncId(c, recurringValues);
			String syncId = recurringValues.getAsString("_sync_id");
			if (TextUtils.isEmpty(syncId) || syncId.startsWith("PIO Calendar"))
				// No exception can be made without a usable sync ID
				return null;

			ContentValues exceptionValues = new ContentValues(recurringValues);

			PICalendarContractUtils.setupException(recurringValues, exceptionValues, mi.startMillis, mi.endMillis, false);

			PICalendarContractUtils.removeSyncFields(new ParcelableEntity(exceptionValues));

			exceptionValues.remove("_id");
			exceptionValues.remove("duration");
			exceptionValues.remove("rrule");
			exceptionValues.put("dtstart", mi.startMillis);
			exceptionValues.put("dtend", mi.endMillis);

			ParcelableEntity newEntity = new ParcelableEntity(exceptionValues);
			newEntity.setSubValues(entity.getSubValues());
			ActionUtils.deleteIds(newEntity);
			return newEntity;
		} catch (Exception e) {
			Log.e("PIA3", "ActionEvent.getEditException()", e);
		}

		return null;
	}

	/**
	 * Makes a one-off copy of the event at this instance's times, without sync fields, id,
	 * duration or rule. Child rows are attached as loaded, without ActionUtils.deleteIds.
	 */
	public static ParcelableEntity getEditInstance(final Context c, final ModelInstance mi) {
		final ParcelableEntity entity = PICalendarContractUtils.getEvent(c, null, mi.mId);

		ContentValues cv = entity.getEntityValues();

		PICalendarContractUtils.removeSyncFields(entity);

		cv.remove("_id");
		cv.remove("duration");
		cv.remove("rrule");
		cv.put("dtstart", mi.startMillis);
		cv.put("dtend", mi.endMillis);

		ParcelableEntity newEntity = new ParcelableEntity(cv);
		newEntity.setSubValues(entity.getSubValues());

		return newEntity;
	}

	/**
	 * Moves instances to newStart and returns how many repeating ones could not get an exception.
	 * moveTo updates the model's fields, and the new allDay, start and end are copied from the
	 * model into the write.
	 */
	public static int justMove(final Activity activity, ArrayList<ModelInstance> modeIns, final long newStart) {
		if (modeIns.size() == 0)
			return 0;

		int failed = 0;
		ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();
		for (ModelInstance mi : modeIns) {
			if (mi.isRepeating()) {
				// A repeating instance moves as a new exception row built by getEditException and
				// queued by commit.
				ParcelableEntity entity = getEditException(activity, mi);
				if (entity != null) {
					mi.moveTo(newStart);

					entity.getEntityValues().put("allDay", mi.allDay ? 1 : 0);
					entity.getEntityValues().put("dtstart", mi.startMillis);
					entity.getEntityValues().put("dtend", mi.endMillis);
					PICalendarContractUtils.commit(activity.getContentResolver(), entity, cposList, caposList);
				} else {
					failed++;
				}
			} else {
				mi.moveTo(newStart);

				ContentValues values = new ContentValues();
				values.put("allDay", mi.allDay ? 1 : 0);
				values.put("dtstart", mi.startMillis);
				values.put("dtend", mi.endMillis);

				// A non-repeating instance gets an update of its own row.
				caposList.add(ContentProviderOperation.newUpdate(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(mi.mId + "").build()).withValues(values).build());
			}
		}

		// The calendar provider batch runs first, then the data provider batch. Errors are only
		// logged and don't change the returned count.
		try {
			if (caposList.size() != 0)
				activity.getContentResolver().applyBatch("com.gardaza.provider.calendar", caposList);
			if (cposList.size() != 0)
				activity.getContentResolver().applyBatch("com.gardaza.data", cposList);
		} catch (Exception e) {
			PI.log(e);
			// OperationApplicationException
			// RemoteException
			// SecurityException
			// IllegalArgumentException
		}
		return failed;
	}

	/**
	 * Same flow as justMove, but moveBy shifts each instance by a number of days instead of to a
	 * fixed start.
	 */
	public static int justMoveNDays(final Activity activity, ArrayList<ModelInstance> modeIns, final int days) {
		if (modeIns.size() == 0)
			return 0;

		int failed = 0;
		ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();
		for (ModelInstance mi : modeIns) {
			if (mi.isRepeating()) {
				ParcelableEntity entity = getEditException(activity, mi);
				if (entity != null) {
					mi.moveBy(days);

					entity.getEntityValues().put("allDay", mi.allDay ? 1 : 0);
					entity.getEntityValues().put("dtstart", mi.startMillis);
					entity.getEntityValues().put("dtend", mi.endMillis);
					PICalendarContractUtils.commit(activity.getContentResolver(), entity, cposList, caposList);
				} else {
					failed++;
				}
			} else {
				mi.moveBy(days);

				ContentValues values = new ContentValues();
				values.put("allDay", mi.allDay ? 1 : 0);
				values.put("dtstart", mi.startMillis);
				values.put("dtend", mi.endMillis);

				caposList.add(ContentProviderOperation.newUpdate(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(mi.mId + "").build()).withValues(values).build());
			}
		}

		try {
			if (caposList.size() != 0)
				activity.getContentResolver().applyBatch("com.gardaza.provider.calendar", caposList);
			if (cposList.size() != 0)
				activity.getContentResolver().applyBatch("com.gardaza.data", cposList);
		} catch (Exception e) {
			PI.log(e);
			// OperationApplicationException
			// RemoteException
			// SecurityException
			// IllegalArgumentException
		}
		return failed;
	}

	/**
	 * Pastes with the time question enabled.
	 */
	public static void doPaste(final MainActivity root, final int day, int minutes) {
		doPaste(root, day, minutes, true);
	}

	/**
	 * Pastes clipboard items onto day at minutes. Each clipboard pair holds a Boolean cut flag
	 * first and the instance's unique id second. With more than one item, non-zero minutes and
	 * confirmTime set, the user is asked first. Each answer calls back with confirmTime false, so
	 * the question is not repeated.
	 */
	public static void doPaste(final MainActivity root, final int day, final int minutes, boolean confirmTime) {
		if (root.getClipboard().size() > 1 && minutes != 0 && confirmTime) {
			// Ask whether all pasted items get the same time
			final AlertDialog.Builder builder = new AlertDialog.Builder(root);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_paste);
			builder.setMessage(R.string.message_multi_paste_time);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (root == null || root.isDestroyed() || root.isFinishing())
						return;

					// Yes all get the same time
					doPaste(root, day, minutes, false);
				}
			});
			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (root == null || root.isDestroyed() || root.isFinishing())
						return;

					// No, but keep the same day at least
					doPaste(root, day, -1, false);
				}
			});
			builder.show();
		} else {
			ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();

			Boolean toUpdate = false;
			// Null pairs, and ids that no longer resolve to an instance, are skipped.
			for (ParcelablePair pair : root.getClipboard()) {
				if (pair == null)
					continue;

				ModelInstance mi = ModelInstance.getInstanceById(root, (String) pair.second);
				if (mi == null)
					continue;

				boolean isCut = (Boolean) pair.first;
				// Cut items are moved. A repeating one moves through a new exception and is
				// skipped without notice if none can be made; any other updates its own row.
				if (isCut) {
					if (mi.isRepeating()) {
						ParcelableEntity entity = getEditException(root, mi);
						if (entity != null) {
							mi.moveTo(day, minutes);
							entity.getEntityValues().put("allDay", mi.allDay ? 1 : 0);
							entity.getEntityValues().put("dtstart", mi.startMillis);
							entity.getEntityValues().put("dtend", mi.endMillis);
							PICalendarContractUtils.commit(root.getContentResolver(), entity, cposList, caposList);
						}
					} else {
						mi.moveTo(day, minutes);
						ContentValues values = new ContentValues();
						values.put("allDay", mi.allDay ? 1 : 0);
						values.put("dtstart", mi.startMillis);
						values.put("dtend", mi.endMillis);
						caposList.add(ContentProviderOperation.newUpdate(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(mi.mId + "").build()).withValues(values)
								.build());
					}
					toUpdate = true;
				} else {
					// Copied items become a new event: a full copy at the new times, with sync
					// fields and ids removed.
					mi.moveTo(day, minutes);
					ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, mi.mId);
					ContentValues entityValues = entity.getEntityValues();
					PICalendarContractUtils.removeSyncFields(entity);
					ActionUtils.deleteIds(entity);
					entity.getEntityValues().put("dtstart", mi.startMillis);
					entity.getEntityValues().put("dtend", mi.endMillis);

					// The copy is a single, non-repeating event
					entityValues.remove("duration");
					entityValues.remove("rrule");

					// A copy that had a time zone gets the device's default zone id instead.
					if (entityValues.containsKey("eventTimezone")) {
						entityValues.put("eventTimezone", TimeZone.getDefault().getID());
					}

					PICalendarContractUtils.commit(root.getContentResolver(), entity, cposList, caposList);
				}
			}

			try {
				if (caposList.size() != 0)
					root.getContentResolver().applyBatch("com.gardaza.provider.calendar", caposList);
				if (cposList.size() != 0)
					root.getContentResolver().applyBatch("com.gardaza.data", cposList);
			} catch (Exception e) {
				PI.log(e);
				// OperationApplicationException
				// RemoteException
				// SecurityException
				// IllegalArgumentException
			}

			// Only a paste that included a cut item empties the clipboard. Copied items stay and
			// can be pasted again.
			if (toUpdate) {
				// If there was a cut (moved) event
				root.getClipboard().clear();
				root.updateClipboard();
			}
		}
	}

	/**
	 * Replaces the tags of each instance's target row with tags, and returns how many single
	 * occurrences could not get an exception. Rows edited in place belong to non-repeating
	 * instances, or to every instance when which is RECUR_ALL. Repeating instances with any other
	 * scope get a new row instead.
	 */
	public static int setTags(final Activity activity, final ArrayList<ModelInstance> modeIns, final ArrayList<Long> tags, final int which) {
		if (modeIns.size() == 0)
			return 0;

		int failed = 0;
		ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
		final ContentResolver cr = activity.getContentResolver();

		// First delete all existing tags
		for (ModelInstance mi : modeIns) {
			// Clearing runs for every in-place row before any new tags are saved.
			if (mi.isRepeating() && (which != RECUR_ALL))
				continue;

			PICalendarContractUtils.saveEventTags(activity.getContentResolver(), mi.mId, (String) null);
		}

		// Then save the new tags
		for (ModelInstance mi : modeIns) {
			long eventId = 0;
			if (mi.isRepeating() && (which != RECUR_ALL)) {
				switch (which) {
				case RECUR_THIS_AND_FUTURE:
					ParcelableEntity m = PICalendarContractUtils.getEvent(activity, null, mi.mId);
					ContentValues splitValues = m.getEntityValues();
					PICalendarContractUtils.removeSyncFields(m);
					ActionUtils.deleteIds(m);

					// Set the new session start date
					long ms = splitValues.getAsLong("dtstart");
					splitValues.put("dtstart", mi.startMillis);
					splitValues.put("dtend", mi.endMillis);

					// Remove existing tags
					for (int i = m.getSubValues().size() - 1; i >= 0; --i) {
						// The copy's tag property rows (ExtendedProperties named com.gardaza.tags)
						// are dropped. The loop walks backward so a removal doesn't shift the rows
						// still to visit, and only the new tags end up on the copy.
						Entity.NamedContentValues subValue = m.getSubValues().get(i);
						if (subValue.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)
								&& "com.gardaza.tags".equals(subValue.values.getAsString("name"))) {
							m.getSubValues().remove(i);
						}
					}
					eventId = PICalendarContractUtils.commit(cr, m, cposList, caposList);

					// Modify the original event's rule
					RRule r = UtilsRRule.stringToRRule(mi.mRRule);
					// The original series is cut to end before this instance and written at once,
					// with its dtstart unchanged.
					UtilsRRule.limitToDate(r, mi.startMillis);

					// Save out
					ContentValues cv = new ContentValues();
					cv.put("rrule", UtilsRRule.rruleToString(r));
					cv.put("dtstart", ms);

					cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, mi.mId + ""), cv, null, null);
					break;
				case RECUR_THIS:
					ParcelableEntity entity = getEditException(activity, mi);
					if (entity != null) {
						// Remove existing tags
						for (int i = entity.getSubValues().size() - 1; i >= 0; --i) {
							Entity.NamedContentValues subValue = entity.getSubValues().get(i);
							if (subValue.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)
									&& "com.gardaza.tags".equals(subValue.values.getAsString("name"))) {
								entity.getSubValues().remove(i);
							}
						}
						eventId = PICalendarContractUtils.commit(activity.getContentResolver(), entity, cposList, caposList);
					} else {
						failed++;
					}
					break;
				}
			} else {
				eventId = mi.mId;
			}

			// eventId stays 0 when no row was made, and then nothing is saved.
			if (eventId != 0)
				PICalendarContractUtils.saveEventTags(cr, eventId, tags);
		}

		// Here the data batch is applied before the calendar batch, and failures are ignored.
		try {
			if (cposList.size() != 0)
				cr.applyBatch("com.gardaza.data", cposList);
			if (caposList.size() != 0)
				cr.applyBatch("com.gardaza.provider.calendar", caposList);
		} catch (Exception e) {
			// OperationApplicationException
			// RemoteException
			// SecurityException
			// IllegalArgumentException
		}

		Sync.triggerSync(activity, "account_type=1 OR account_type=5");
		return failed;
	}

	/**
	 * Moves events to a calendar the user picks. Each affected event row is deleted, and a copy
	 * without ids or sync fields is committed with the new calendar_id.
	 */
	public static void setCalendar(final Activity root, final ArrayList<String> uniqueIds, final Runnable onChange) {

		if (uniqueIds.size() == 0)
			return;

		// Determine which calendar each result belongs to
		// Preselect if all in the same calendar
		final Utils.LongArg selected = new Utils.LongArg(-1L);
		ArrayList<ModelInstance> modeIns = new ArrayList<ModelInstance>();
		boolean isSame = true;
		for (String uniqueId : uniqueIds) {
			ModelInstance mi = ModelInstance.getInstanceById(root, uniqueId);
			if (mi == null)
				continue;

			modeIns.add(mi);

			// selected ends as the shared calendar id when all instances agree, or -1 when they
			// differ or none resolved. Once a difference is found, later instances are not
			// compared. Example: calendars 4, 4 and 6 give -1.
			if (isSame) {
				if (selected.getValue() == -1)
					selected.setValue(mi.mCalendarId);
				else if (selected.getValue() != mi.mCalendarId) {
					// Different calendars, initialize empty
					selected.setValue(-1L);
					isSame = false;
				}
			}
		}

		// The callback reads the choice back from selected, and a value still at -1 ends it
		// without changes.
		ActionUtils.selectCalendar(root, selected, new Runnable() {
			@Override
			public void run() {
				final long calendarId = selected.getValue();
				if (calendarId == -1)
					return;

				ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
				ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();
				final ContentResolver cr = root.getContentResolver();

				ArrayList<Long> eventIds = new ArrayList<Long>();
				for (String uniqueId : uniqueIds) {
					try {
						final ModelInstance mi = ModelInstance.getInstanceById(root, uniqueId);
						if (mi == null)
							continue;

						// Several instances of one series share mId, so eventIds makes sure each
						// event is deleted and copied only once.
						if (eventIds.contains(mi.mId))
							continue;

						eventIds.add(mi.mId);

						// Delete the old one
						ParcelableEntity pe = PICalendarContractUtils.getEvent(root, null, mi.mId);
						// The delete of the old row and the insert of the copy go into batches
						// that are applied together after the loop.
						caposList.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(mi.mId))).build());

						// Save a copy to the proper target calendar
						ActionUtils.deleteIds(pe);
						PICalendarContractUtils.removeSyncFields(pe);
						pe.getEntityValues().put("calendar_id", calendarId);
						PICalendarContractUtils.commit(cr, pe, cposList, caposList);
					} catch (Exception x) {
						GardaZaLog.logError("PIA3", "ActionEvent.setCalendar().run()", x);
					}
				}

				try {
					if (caposList.size() != 0)
						cr.applyBatch("com.gardaza.provider.calendar", caposList);
					if (cposList.size() != 0)
						cr.applyBatch("com.gardaza.data", cposList);
				} catch (Exception e) {
					e.printStackTrace();
					// OperationApplicationException
					// RemoteException
					// SecurityException
					// IllegalArgumentException
				}

				if (onChange != null) {
					onChange.run();
				}
			}
		});
	}

	/**
	 * Opens the date-time picker in event-edit mode with the instance's range; all-day ranges are
	 * sent as their start and end days converted to milliseconds. Both time zone extras carry the
	 * instance's zone.
	 */
	public static void editDateTime(final Activity activity, final ModelInstance mi) {

		Intent intent = new Intent(activity, DateTimeSelectionActivity.class);
		intent.putExtra("mode", DateTimeSelectionActivity.MODE_EVENT_EDIT);
		intent.putExtra("date1", mi.allDay ? UtilsDate.julianDayToDate(mi.startDay) : mi.startMillis);
		intent.putExtra("date2", mi.allDay ? UtilsDate.julianDayToDate(mi.endDay) : mi.endMillis);
		intent.putExtra("allDay", mi.allDay);
		intent.putExtra("rowId", mi.mId);
		intent.putExtra("model", mi);
		intent.putExtra("cookie", mi.getUniqueId());
		intent.putExtra("tz1", mi.mTimeZone);
		intent.putExtra("tz2", mi.mTimeZone);

		activity.startActivityForResult(intent, 112);
	}

	public static void editCalendar(final Activity activity, final ModelInstance mi) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(mi.getUniqueId());
		setCalendar(activity, ids, null);
	}

	/**
	 * Shows the event's location rows after addMissingLocations has run on the loaded entity, with
	 * the unique id as cookie.
	 */
	public static void editLocations(final Activity activity, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
		PICalendarContractUtils.addMissingLocations(event);

		Intent intent = new Intent(activity, LocationConfigureActivity.class);
		intent.putParcelableArrayListExtra("list", event.getSubValues(PIContract.PILocations.CONTENT_URI));
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 132);
	}

	/**
	 * Replaces the target row's location rows (parent_type 0) with list and sets eventLocation
	 * from the first entry's title. An empty list sets eventLocation to null. The entries of list
	 * lose their _id and are changed in place.
	 */
	public static void editLocations(final Activity root, final ModelInstance mi, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, mi, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ContentResolver cr = root.getContentResolver();
				cr.delete(PIContract.PILocations.CONTENT_URI, "parent_id=" + eventId + " AND parent_type=0", null);

				if (list.size() == 0) {
					// Clear out location on event
					ContentValues cv = new ContentValues();
					cv.putNull("eventLocation");
					cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
				} else {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					// first stays false until the first entry has set eventLocation.
					boolean first = false;
					for (ContentValues values : list) {
						if (!first) {
							ContentValues cv = new ContentValues();
							cv.put("eventLocation", values.getAsString("title"));
							cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
							first = true;
						}

						if (values.containsKey("_id"))
							values.remove("_id");

						values.put("parent_type", 0);
						values.put("parent_id", eventId);
						operations.add(ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(values).build());
					}

					// Batch errors are ignored, so a failed insert leaves the event with its old
					// location rows already deleted.
					try {
						if (operations.size() != 0)
							cr.applyBatch("com.gardaza.data", operations);
					} catch (Exception e) {
						// OperationApplicationException
						// RemoteException
						// SecurityException
						// IllegalArgumentException
					}
				}
			}
		});
	}

	/**
	 * Shows the event's reminder rows in the alarm picker, with mode 1 and the unique id as
	 * cookie.
	 */
	public static void editAlarms(final Activity activity, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
		Intent intent = new Intent(activity, AlarmConfigureActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("templateEdit", false);
		intent.putParcelableArrayListExtra("list", event.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI));
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 116);
	}

	/**
	 * Removing all alarms is editAlarms with an empty list: the old reminders are deleted and none
	 * are inserted.
	 */
	public static void deleteAlarms(final Activity activity, final ModelInstance mi) {
		editAlarms(activity, mi, new ArrayList<ContentValues>());
	}

	/**
	 * Replaces every reminder of the target row. All reminders with its event_id are deleted
	 * first, then each list entry, stripped of _id, is inserted with that event_id.
	 */
	public static void editAlarms(final Activity root, final ModelInstance mi, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, mi, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ContentResolver cr = root.getContentResolver();
				cr.delete(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + eventId, null);

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				for (ContentValues values : list) {
					if (values.containsKey("_id"))
						values.remove("_id");

					values.put("event_id", eventId);
					operations.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI).withValues(values).build());
				}

				try {
					if (operations.size() != 0)
						cr.applyBatch("com.gardaza.provider.calendar", operations);
				} catch (Exception e) {
					// OperationApplicationException
					// RemoteException
					// SecurityException
					// IllegalArgumentException
				}
			}
		});
	}

	/**
	 * Loads the event, adds any missing locations, and shows its location rows on a map.
	 */
	public static void showOnMap(final Activity activity, final long eventId) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, eventId);
		PICalendarContractUtils.addMissingLocations(event);
		ActionUtils.showOnMap(activity, event.getSubValues(PIContract.PILocations.CONTENT_URI));
	}

	/**
	 * When the instance has no start (0), the current time is sent as the reference date.
	 * editRecurrenceEnd uses the same request code, 113.
	 */
	public static void editRecurrence(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, RRuleConfigureActivity.class);
		intent.putExtra("cookie", mi.getUniqueId());
		intent.putExtra("rule", mi.mRRule);
		long ms = mi.startMillis;
		if (ms == 0)
			ms = System.currentTimeMillis();
		intent.putExtra("date", ms);

		activity.startActivityForResult(intent, 113);
	}

	public static void editRecurrenceEnd(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, RRuleEndConfigureActivity.class);
		intent.putExtra("cookie", mi.getUniqueId());
		intent.putExtra("rule", mi.mRRule);
		long ms = mi.startMillis;
		if (ms == 0)
			ms = System.currentTimeMillis();
		intent.putExtra("date", ms);

		activity.startActivityForResult(intent, 113);
	}

	/**
	 * Writes rrule to the event row and switches between storing an end and storing a duration
	 * when the event turns repeating or one-time. In the other cases, a repeating event staying
	 * repeating or a one-time event staying one-time, only rrule changes.
	 */
	public static void editRecurrence(final Activity activity, final ModelInstance mi, String rrule) {
		if (mi == null) {
			Log.e("PIA3", "ActionEvent.editRecurrence() invalid model");
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put("rrule", rrule);
		// As the editor stores them: a repeating event keeps a duration, a one-time event an end.
		if (!mi.isRepeating() && !TextUtils.isEmpty(rrule)) {
			// Time difference
			cv.putNull("dtend");
			// Example: a one-time 10:00 to 11:30 event made repeating stores dtend as null, plus
			// the duration string that getDuration builds from the 90-minute span.
			String dur = UtilsRRule.getDuration(mi.startMillis, mi.endMillis, mi.allDay);
			cv.put("duration", dur);
		} else if (mi.isRepeating() && TextUtils.isEmpty(rrule)) {
			cv.putNull("duration");

			ParcelableEntity cve = PICalendarContractUtils.getEvent(activity, null, mi.mId);
			String duration = cve.getEntityValues().getAsString("duration");
			long dtstart = cve.getEntityValues().getAsLong("dtstart");
			long dtend;
			// With no stored duration, the end is dtstart + 1,800,000 ms, i.e. 30 minutes.
			if (TextUtils.isEmpty(duration))
				dtend = 1800000L;
			else {
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				dur.parse(duration);
				dtend = dur.getMillis();
			}
			cv.put("dtend", dtstart + dtend);
		}

		activity.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(mi.mId)), cv, null, null);
	}

	/**
	 * All-day events choose from 1 to 31 days; timed events choose from fixed minute counts
	 * between 15 and 1440.
	 */
	public static void editDuration(final Activity root, final ModelInstance model) {
		int[] intervals;
		if (model.allDay) {
			intervals = new int[31];
			for (int i = 0; i < 31; ++i)
				intervals[i] = i + 1;
		} else {
			intervals = new int[] { 15, 30, 45, 60, 90, 120, 180, 240, 300, 360, 540, 720, 1080, 1440 };
		}

		CharSequence[] labels = new CharSequence[intervals.length];

		int selected = -1;
		// The current length preselects the matching entry: days counted inclusively for all-day,
		// or endTime minus startTime for timed. A length not in the list selects none.
		int value = model.allDay ? model.endDay - model.startDay + 1 : model.endTime - model.startTime;

		for (int i = 0; i < labels.length; ++i) {
			if (intervals[i] == value) {
				selected = i;
			}
			if (model.allDay)
				labels[i] = UtilsDate.formatInterval(root, intervals[i], R.string.label_day, R.string.label_days);
			else
				labels[i] = UtilsDate.formatInterval(root, 60000l * intervals[i], false);
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(root, labels, null);
		adapter.setSelectedItem(selected);
		adapter.setMinHeight(Utils.scale(root, 40));

		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_duration);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (root == null || root.isDestroyed() || root.isFinishing())
					return;

				dialog.dismiss();
				long start = model.startMillis;
				// For all-day, one day is taken off because setDateFields extends the end to the
				// day after it. Example: 3 days puts the end 2 days after the start day S, and
				// setDateFields turns it into midnight GMT of day S+3, a 3-day span. Timed: 90
				// gives start + 90 * 60000 ms.
				long interval = intervals[item] - (model.allDay ? 1 : 0);
				long base = model.allDay ? 86400000L : 60000;
				long end = start + interval * base;

				ActionEvent.editDate(root, model, model.startMillis, end, model.allDay);
			}
		});
		builder.show();
	}

	/**
	 * A repeating event changes only this occurrence, through an exception. Without a usable sync
	 * ID the user gets the cannot-edit dialog and nothing is written. Other events update their
	 * own row. Batch errors are ignored.
	 */
	public static void editDate(final Activity root, final ModelInstance model, final long start, final long end, final boolean allDay) {
		if (model == null) {
			Log.e("PIA3", "ActionEvent.editDate() failed, model is null");
			return;
		}

		ContentResolver cr = root.getContentResolver();
		ArrayList<ContentProviderOperation> cposList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> caposList = new ArrayList<ContentProviderOperation>();

		if (model.isRepeating()) {
			ParcelableEntity entity = getEditException(root, model);
			if (entity != null) {
				setDateFields(entity.getEntityValues(), start, end, allDay);
				PICalendarContractUtils.commit(cr, entity, cposList, caposList);
			} else {
				Utils.showOkDialog(root, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
			}
		} else {
			ContentValues values = new ContentValues();
			setDateFields(values, start, end, allDay);

			caposList.add(ContentProviderOperation.newUpdate(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(model.mId + "").build()).withValues(values).build());
		}

		try {
			if (caposList.size() != 0)
				cr.applyBatch("com.gardaza.provider.calendar", caposList);
			if (cposList.size() != 0)
				cr.applyBatch("com.gardaza.data", cposList);
		} catch (Exception x) {
			// RemoteException
			// OperationApplicationException
			// SecurityException
		}
	}

	/**
	 * For all-day, times are snapped to midnight GMT: the start to its Julian day, and the end to
	 * the day after its Julian day, so the end is exclusive. If the end still comes out before the
	 * start, it becomes the start plus one day less one second.
	 */
	private static void setDateFields(ContentValues cv, long start, long end, boolean allDay) {
		if (allDay) {
			start = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(start), "GMT");
			end = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(end) + 1, "GMT");
			if (end < start) {
				end = start + 86400000L - 1000;
			}
		}

		cv.put("dtstart", start);
		cv.put("dtend", end);
		cv.put("allDay", allDay ? 1 : 0);
	}

	/**
	 * Opens the note editor as a plain-text title editor that does not accept an empty value.
	 */
	public static void editTitle(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("note", mi.title == null ? "" : mi.title.toString());
		intent.putExtra("allowEmpty", false);
		intent.putExtra("richEdit", false);
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 134);
	}

	/**
	 * Writes the new title to the row chosen by prepareInstanceForEditing.
	 */
	public static void editTitle(final Activity root, final ModelInstance model, final String title) {
		prepareInstanceForEditing(root, model, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ContentValues cv = new ContentValues();
				cv.put("title", title);

				root.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
			}
		});
	}

	/**
	 * The stored description goes through cleanNotes before it is shown for editing.
	 */
	public static void editNote(final Activity activity, final ModelInstance mi) {

		ParcelableEntity cve = PICalendarContractUtils.getEvent(activity, null, mi.mId);

		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("note", PICalendarContractUtils.cleanNotes(cve.getEntityValues().getAsString("description")));
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 140);
	}

	/**
	 * The Icon and Tags properties of the current description are copied into the new note text,
	 * so editing the note doesn't drop them. The description is read from the series row mId,
	 * while the write goes to the chosen row.
	 */
	public static void editNote(final Activity root, final ModelInstance model, final String note) {
		prepareInstanceForEditing(root, model, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ParcelableEntity cve = PICalendarContractUtils.getEvent(root, null, model.mId);
				String notes = cve.getEntityValues().getAsString("description");
				String newNotes = PICalendarContractUtils.setPropertyToNotes(note, "Icon", PICalendarContractUtils.getPropertyFromNotes(notes, "Icon"));
				newNotes = PICalendarContractUtils.setPropertyToNotes(newNotes, "Tags", PICalendarContractUtils.getPropertyFromNotes(notes, "Tags"));

				ContentValues cv = new ContentValues();
				cv.put("description", newNotes);
				root.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
			}
		});
	}

	/**
	 * The saved list is the same object handed to selectTags, so whatever selection it holds when
	 * the callback runs is what gets stored.
	 */
	public static void editTags(final Activity root, final ModelInstance mi) {
		prepareInstanceForEditing(root, mi, new Utils.CookieRunnable() {
			@Override
			public void run() {
				final Long eventId = (Long) mCookie;

				ArrayList<Long> initial = Utils.fromArrayLong(PICalendarContractUtils.loadEventTagsAsLong(root.getContentResolver(), eventId));
				ActionUtils.selectTags(root, initial, new Runnable() {
					@Override
					public void run() {
						PICalendarContractUtils.saveEventTags(root.getContentResolver(), eventId, initial);
					}
				});
			}
		});
	}

	/**
	 * Saving a null tag string clears all tags of the chosen row.
	 */
	public static void deleteTags(final Activity root, final ModelInstance model) {
		prepareInstanceForEditing(root, model, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				PICalendarContractUtils.saveEventTags(root.getContentResolver(), eventId, (String) null);
			}
		});
	}

	/**
	 * Shows the event's attendee rows in the attendee picker, outside template mode, with the
	 * unique id as cookie.
	 */
	public static void editAttendees(final Activity activity, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
		Intent intent = new Intent(activity, AttendeesConfigureActivity.class);
		intent.putExtra("templateEdit", false);
		intent.putParcelableArrayListExtra("list", event.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI));
		intent.putExtra("cookie", mi.getUniqueId());
		activity.startActivityForResult(intent, 130);
	}

	/**
	 * Removing all attendees is editAttendees with an empty list.
	 */
	public static void deleteAttendees(final Activity activity, final ModelInstance mi) {
		editAttendees(activity, mi, new ArrayList<ContentValues>());
	}

	/**
	 * Replaces every attendee of the target row. All attendees with its event_id are deleted
	 * first, then each list entry, stripped of _id, is inserted with that event_id.
	 */
	public static void editAttendees(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;

				ContentResolver cr = root.getContentResolver();

				cr.delete(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=" + eventId, null);

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				for (ContentValues values : list) {
					if (values.containsKey("_id"))
						values.remove("_id");

					values.put("event_id", eventId);
					operations.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Attendees.CONTENT_URI).withValues(values).build());
				}

				try {
					if (operations.size() != 0)
						cr.applyBatch("com.gardaza.provider.calendar", operations);
				} catch (Exception e) {
					// OperationApplicationException
					// RemoteException
					// SecurityException
					// IllegalArgumentException
				}
			}
		});
	}

	/**
	 * Hands the loaded event to ActionUtils.editAttachments with request code 150.
	 */
	public static void editAttachments(final Activity activity, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
		ActionUtils.editAttachments(activity, event, mi.getUniqueId(), 150);
	}

	/**
	 * Saves the attachments with parent type 2 for the target row, using the account that
	 * SyncPrefs links to the model's calendar.
	 */
	public static void editAttachments(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new Utils.CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				ContentResolver cr = root.getContentResolver();
				SyncPrefs prefs = SyncPrefs.getInstance(root);
				long local = prefs.getAccountForEventCalendar(model.mCalendarId);
				BaseEditorActivity.saveAttachments(cr, list, String.valueOf(eventId), 2, false, local, operations);

				try {
					if (operations.size() != 0)
						cr.applyBatch("com.gardaza.data", operations);
				} catch (Exception e) {
					// OperationApplicationException
					// RemoteException
					// SecurityException
					// IllegalArgumentException
				}
			}
		});
		// This runs as soon as prepareInstanceForEditing returns. For a repeating event that is
		// while its dialog is still open, before the save.
		ModelInstance.resetAttachments();
	}

	/**
	 * The cookie here is the plain row id as text, not the unique id, because processEditColor
	 * parses it with Long.parseLong.
	 */
	public static void editColor(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, ColorSelectionActivity.class);
		intent.putExtra("cookie", String.valueOf(mi.mId));
		intent.putExtra("allowEmpty", true);
		activity.startActivityForResult(intent, 160);
	}

	/**
	 * The cookie is the plain row id, for the same reason as in editColor: processEditIcon parses
	 * it as a long.
	 */
	public static void editIcon(final Activity activity, final ModelInstance mi) {
		Intent intent = new Intent(activity, IconSelectionActivity.class);
		intent.putExtra("cookie", String.valueOf(mi.mId));
		activity.startActivityForResult(intent, 161);
	}

	/**
	 * Saves the picked color on the row named by the cookie, so the whole series changes without a
	 * scope question.
	 */
	public static void processEditColor(final Activity activity, final Bundle bundle) {
		PICalendarContractUtils.saveEventColor(activity.getContentResolver(), Long.parseLong(bundle.getString("cookie")), bundle.getInt("color"));
		// Force a Sync
		Sync.triggerSync(activity, "account_type=1");
	}

	public static void processEditIcon(final Activity activity, final Bundle bundle) {
		PICalendarContractUtils.saveEventIcon(activity.getContentResolver(), Long.parseLong(bundle.getString("cookie")), bundle.getString("icon"));
		// Force a Sync
		Sync.triggerSync(activity, "account_type=1");
	}

	/**
	 * Colors each distinct event once, however many of its instances were selected. No scope is
	 * asked, so the whole series changes.
	 */
	public static void setColor(final Activity activity, ArrayList<String> uniqueIds, int color) {
		ArrayList<String> eventIds = uniqueToRegularIds(uniqueIds);

		for (String eventId : eventIds) {
			PICalendarContractUtils.saveEventColor(activity.getContentResolver(), Long.parseLong(eventId), color);
		}

		// Force a Sync
		Sync.triggerSync(activity, "account_type=1");
	}

	public static void setIcon(final Activity activity, ArrayList<String> uniqueIds, String icon) {
		ArrayList<String> eventIds = uniqueToRegularIds(uniqueIds);

		for (String eventId : eventIds) {
			PICalendarContractUtils.saveEventIcon(activity.getContentResolver(), Long.parseLong(eventId), icon);
		}

		// Force a Sync
		Sync.triggerSync(activity, "account_type=1");
	}

	/**
	 * Takes the part before the first ':' of each unique id and drops duplicates, keeping
	 * first-seen order. Example: "12:a", "12:b" and "7" give "12" and "7". An empty id splits into
	 * no pieces and is skipped by the catch.
	 */
	private static ArrayList<String> uniqueToRegularIds(ArrayList<String> uniqueIds) {
		ArrayList<String> eventIds = new ArrayList<String>();
		for (String uniqueId : uniqueIds) {
			try {
				String[] pieces = TextUtils.split(uniqueId, ":");
				if (!eventIds.contains(pieces[0]))
					eventIds.add(pieces[0]);
			} catch (Exception e) {
			}
		}
		return eventIds;
	}

	/**
	 * Collects the non-empty attendee emails. None means nothing happens, one is used directly,
	 * and several let the user choose.
	 */
	public static void sendEmail(final Activity activity, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(activity, null, mi.mId);
		ArrayList<ContentValues> attendees = event.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI);

		ArrayList<String> emails = new ArrayList<String>();
		for (ContentValues attendee : attendees) {
			String email = attendee.getAsString("attendeeEmail");
			if (!TextUtils.isEmpty(email))
				emails.add(email);
		}

		if (emails.size() == 0) {
			// No emails, no action
			return;
		} else if (emails.size() == 1) {
			// If only 1 email, no selection needed
			ActionUtils.sendEmail(activity, emails, getEmailSubject(activity, mi), getEmailBody(activity, mi));
		} else {
			// Otherwise the user must select which
			ActionUtils.selectAndSendEmail(activity, emails, getEmailSubject(activity, mi), getEmailBody(activity, mi));
		}
	}

	/**
	 * Writes the event as a one-event iCalendar file in the app's external files folder and sends
	 * it as text/calendar. The file is named from the title, with path separators replaced by '_'.
	 * Start and end come from the instance, while the rule is copied as stored.
	 */
	public static void send(final Activity activity, final ModelInstance mi) {
		File file = null;
		try {
			String fileName = mi.getTitle().toString().replace(File.separatorChar, '_').replace('/', '_');
			file = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName + ".ics");
			file.createNewFile();

			ICalendar ical = new ICalendar();

			ContentValues cve = PICalendarContractUtils.getEvent(activity, null, mi.mId).getEntityValues();

			VEvent event = new VEvent();
			event.setSummary(cve.getAsString("title"));
			event.setDescription(cve.getAsString("description"));
			event.setDateStart(new Date(mi.getStartMillis()));
			event.setDateEnd(new Date(mi.getEndMillis()));
			event.setLocation(cve.getAsString("eventLocation"));

			String rrule = cve.getAsString("rrule");
			if (!TextUtils.isEmpty(rrule)) {
				RecurrenceRuleScribe scribe = new RecurrenceRuleScribe();
				try {
					// A rule that biweekly can't parse is only logged and left out of the file.
					event.setRecurrenceRule(scribe.parseText(rrule, null, new ICalParameters()).getProperty());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			ical.addEvent(event);

			ical.write(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ActionUtils.sendEmail(activity, getEmailSubject(activity, mi), getEmailBody(activity, mi), "text/calendar", file);
	}

	/**
	 * The subject is the event label, ": ", and the display title.
	 */
	private static String getEmailSubject(final Context c, final ModelInstance mi) {
		return new StringBuffer().append(c.getString(R.string.label_event)).append(": ").append(mi.getDisplayTitle(c)).toString();
	}

	/**
	 * Builds a plain-text body with the title, the location if any, the from/to lines, and the
	 * note if the description is not empty.
	 */
	private static String getEmailBody(final Context c, final ModelInstance mi) {
		StringBuffer body = new StringBuffer();

		body.append(mi.getDisplayTitle(c));
		body.append("\n");

		if (!TextUtils.isEmpty(mi.location)) {
			body.append(c.getString(R.string.label_location));
			body.append(": ");
			body.append(mi.location);
			body.append("\n");
		}
		body.append("\n");

		long start;
		long end;
		// All-day ranges are shown by date only. The end is midnight after the last day minus one
		// second, so it falls on the last day itself.
		if (mi.allDay) {
			start = UtilsDate.julianDayToDate(mi.getStartDay());
			end = UtilsDate.julianDayToDate(mi.getEndDay() + 1) - 1000;
		} else {
			start = mi.getStartMillis();
			end = mi.getEndMillis();
		}
		body.append(c.getString(R.string.label_from));
		body.append(":\n");
		if (!mi.allDay) {
			body.append(UtilsDate.dateToHoursMinutesStr(c, start));
			body.append(", ");
		}
		body.append(UtilsDate.dateToWeekDateMonth(c, start));
		body.append("\n");
		body.append(c.getString(R.string.label_to));
		body.append(":\n");
		if (!mi.allDay) {
			body.append(UtilsDate.dateToHoursMinutesStr(c, end));
			body.append(", ");
		}
		body.append(UtilsDate.dateToWeekDateMonth(c, end));
		body.append("\n");

		// Only _id and description are loaded for the note section.
		ParcelableEntity event = PICalendarContractUtils.getEvent(c, new String[] { "_id", "description" }, mi.mId);
		if (event != null) {
			String description = event.getEntityValues().getAsString("description");
			if (!TextUtils.isEmpty(description)) {
				body.append("\n");
				body.append(UtilsText.formatCS(c.getString(R.string.label_note)).toString());
				body.append(": \n");
				body.append(description);
			}
		}

		return body.toString();
	}

	/**
	 * Gives an event with no _sync_id a generated local one, but only when its calendar has no
	 * _sync_id either; otherwise cv is left as it was. The ID starts with PIA_LOCAL_, so it passes
	 * the "PIO Calendar" prefix check callers use. It is written into cv and onto the stored row.
	 */
	private static void populateSyncId(Context c, ContentValues cv) {
		if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
			ParcelableEntity pe = PICalendarContractUtils.getCalendar(c, cv.getAsLong("calendar_id"));
			if (pe != null && TextUtils.isEmpty(pe.getEntityValues().getAsString("_sync_id"))) {
				// Set new sync ID
				String syncId = "PIA_LOCAL_" + UUID.randomUUID().toString();
				cv.put("_sync_id", syncId);

				// Store it on the event row as the sync adapter
				Uri uri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
						.appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
						.build();
				ContentValues sidCV = new ContentValues();
				sidCV.put("_sync_id", syncId);
				c.getContentResolver().update(Uri.withAppendedPath(uri, cv.getAsString("_id")), sidCV, null, null);
			}
		}
	}

	/**
	 * Preselects the current selfAttendeeStatus in a dialog of ATTENDEE_STATUS_LABELS. The chosen
	 * value is written to this event's attendee row whose email equals the calendar's
	 * ownerAccount.
	 */
	public static void meetingStatus(final Activity root, final ModelInstance mi) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(root, null, mi.mId);
		Integer status = event.getEntityValues().getAsInteger("selfAttendeeStatus");

		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_meeting_status);

		CharSequence[] labels = new CharSequence[ModelInstance.ATTENDEE_STATUS_LABELS.length];

		int selected = -1;
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = root.getString(ModelInstance.ATTENDEE_STATUS_LABELS[i]);
			if (status == ModelInstance.ATTENDEE_STATUS_VALUES[i])
				selected = i;
		}

		builder.setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (root == null || root.isDestroyed() || root.isFinishing())
					return;

				// Labels and values share indexes, so item maps straight to a status value.
				int selected = ModelInstance.ATTENDEE_STATUS_VALUES[item];

				ParcelableEntity calendar = PICalendarContractUtils.getCalendar(root, mi.mCalendarId);
				String ownerAccount = calendar.getEntityValues().getAsString("ownerAccount");

				ContentValues values = new ContentValues();
				values.put("attendeeStatus", selected);
				root.getContentResolver().update(PIOwnCalendarContract.Attendees.CONTENT_URI, values,
						"event_id=" + mi.mId + " AND attendeeEmail=?", new String[] { ownerAccount });

				dialog.dismiss();
			}
		});
		builder.show();
	}
}
