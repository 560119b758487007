/*
 * Robolectric tests that drive event creation and editing end to end, checking what the app stores
 * rather than only what it shows. Most tests start the main activity and add a calendar. They then
 * fire an `ActionEvent` or `ActionMenu` entry point, follow the activity that gets started, and
 * tap Done. Last, they query provider rows to check what was stored. Other tests insert event rows
 * directly through the content resolver, so they can start from a known repeating or timed event.
 * The base class helpers carry the shared setup and result delivery: `startMain`, `follow`,
 * `setField`, `click`, `rows`, `deliver` and `idle`.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionEvent;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.activities.VCardViewerActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleControlsSimple;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.preview.BasePreviewLayout;
import com.gardaza.mainview.preview.ItemPreviewActivity;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventEditorTest extends EditorsTestBase {

	/** New event from a day/time menu: the chosen length reaches the editor and the saved row. */
	@Test
	public void newEventKeepsDurationAndIsSaved() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		// The event is placed on tomorrow, so the saved start can be checked against that Julian
		// day.
		int day = UtilsDate.getTodayJulianDay() + 1;
		// The start is 540 minutes after midnight (9 × 60), and the length is 90 minutes.
		ActionEvent.newEvent(main, day, 9 * 60, 90);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Dentist");
		click(editor, app.getString(com.gardaza.R.string.button_done));

		ArrayList<ContentValues> events = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Dentist'");
		assertEquals(1, events.size());
		ContentValues e = events.get(0);
		// 90 minutes is 90 × 60000 = 5,400,000 ms, which must be the exact gap between the stored
		// end and start.
		assertEquals(90 * 60000L, e.getAsLong("dtend") - e.getAsLong("dtstart"));
		assertEquals(day, UtilsDate.getJulianDay(e.getAsLong("dtstart")));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void emptyTitleIsRefused() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 10 * 60, 30);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		// The rows are counted before Done, so the assert can show that the refused save added
		// nothing.
		int before = rows(PIOwnCalendarContract.Events.CONTENT_URI, null).size();
		click(editor, app.getString(com.gardaza.R.string.button_done));

		assertEquals(before, rows(PIOwnCalendarContract.Events.CONTENT_URI, null).size());
		// The refusal shows up as the message of the latest alert dialog, compared with the app's
		// own error string.
		assertEquals(app.getString(com.gardaza.R.string.error_event_title_empty),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** New event for a contact after the contacts permission was withdrawn: no empty contact is attached. */
	@Test
	public void newEventForContactWithoutPermissionAttachesNothing() throws Exception {
		long id = contact("Ada Lovelace", null);
		// The permission is denied before the main activity starts, so the whole flow runs without
		// contacts access.
		org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS);

		MainActivity main = startMain();
		newCalendar(main, "Home");
		// The extra last argument is the contact id, which makes this the contact variant of
		// `newEvent`.
		ActionEvent.newEvent(main, 0, 9 * 60, 60, id);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Call Ada");
		click(editor, app.getString(com.gardaza.R.string.button_done));

		ArrayList<ContentValues> events = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Call Ada'");
		assertEquals(1, events.size());
		// The event must have no attachment rows, and the `PIContacts` table must stay empty as
		// well.
		assertEquals(0, rows(PIContract.PIAttachments.CONTENT_URI, "parent_id=" + events.get(0).getAsLong("_id")).size());
		assertEquals(0, rows(PIContract.PIContacts.CONTENT_URI, null).size());
	}

	/** New event for a contact: the contact's vCard is attached and its name is the title. */
	@Test
	public void newEventForContactAttachesVCard() throws Exception {
		long id = contact("Ada Lovelace", null);
		// A mobile phone data row is added under the contact's id, so the exported vCard can be
		// checked for its TEL line.
		insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id, "mimetype",
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555 0100",
				"data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 9 * 60, 60, id);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		// No title is set here; the expected title comes from the contact's display name.
		click(editor, app.getString(com.gardaza.R.string.button_done));

		ArrayList<ContentValues> events = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Ada Lovelace'");
		assertEquals(1, events.size());
		ArrayList<ContentValues> attachments = rows(PIContract.PIAttachments.CONTENT_URI,
				"parent_id=" + events.get(0).getAsLong("_id"));
		assertEquals(1, attachments.size());
		String vcard = rows(PIContract.PIContacts.CONTENT_URI, "_id=" + attachments.get(0).getAsLong("contact_id")).get(0)
				.getAsString("vcard");
		// The vCard lines end in CRLF, so the checks include `\r\n` to match whole lines.
		assertTrue(vcard, vcard.contains("FN:Ada Lovelace\r\n"));
		// A phone of type `TYPE_MOBILE` is expected to be written as `TYPE=CELL`.
		assertTrue(vcard, vcard.contains("TEL;TYPE=CELL:555 0100\r\n"));

		// The preview lists the attached contact; tapping it shows the vCard's data.
		ModelInstance mi = ModelInstance.getInstance(app, events.get(0).getAsLong("_id"), events.get(0).getAsLong("dtstart"));
		// The preview is opened by model class name plus the instance's unique id, which is the
		// same id used for the event instance above.
		ItemPreviewActivity preview = Robolectric.buildActivity(ItemPreviewActivity.class, new Intent(app, ItemPreviewActivity.class)
				.putExtra("type", ModelInstance.class.getName()).putExtra("rowId", mi.getUniqueId())).setup().get();
		idle();
		// Every vCard item view found in the preview is clicked, and the next started activity
		// must be the vCard viewer.
		for (android.view.View v : views(preview.getWindow().getDecorView()))
			if (v instanceof BasePreviewLayout.VCardItemView)
				v.performClick();
		Intent shown = org.robolectric.Shadows.shadowOf(preview).getNextStartedActivity();
		assertEquals(VCardViewerActivity.class.getName(), shown.getComponent().getClassName());
		ParcelableEntity contact = shown.getParcelableExtra("data");
		assertEquals("Ada Lovelace", contact.getEntityValues().getAsString("display_name"));
		boolean hasPhone = false;
		// Each data row of the parcelled entity is scanned, and the flag stays true once any row
		// matches number, mimetype and mobile type together.
		for (ContentValues row : contact.getSubValues(ContactsContract.Data.CONTENT_URI))
			hasPhone |= "555 0100".equals(row.getAsString("data1"))
					&& ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))
					&& row.getAsInteger("data2") == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		assertTrue(hasPhone);
	}

	/** Adding a rule keeps the length as a duration; removing it stores the end again. */
	@Test
	public void editRecurrenceStoresEnd() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 8 * 60, 45);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Standup");
		click(editor, app.getString(com.gardaza.R.string.button_done));
		ContentValues e = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Standup'").get(0);
		long id = e.getAsLong("_id");
		long start = e.getAsLong("dtstart");

		// Setting a rule turns the stored end into a duration: 45 minutes gives `P2700S` (45 × 60
		// = 2700 seconds), and `dtend` is cleared.
		ActionEvent.editRecurrence(main, ModelInstance.getInstance(app, id, start), "FREQ=DAILY");
		e = rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).get(0);
		assertEquals("FREQ=DAILY", e.getAsString("rrule"));
		assertNull(e.getAsString("dtend"));
		assertEquals("P2700S", e.getAsString("duration"));

		// An empty rule string removes the recurrence. The end comes back as start + 2,700,000 ms,
		// and the duration is cleared.
		ActionEvent.editRecurrence(main, ModelInstance.getInstance(app, id, start), "");
		e = rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).get(0);
		assertNull(e.getAsString("duration"));
		assertEquals(start + 45 * 60000L, (long) e.getAsLong("dtend"));
	}

	/** Deleting "this and future" of a repeating event ends the series the day before. */
	@Test
	public void deleteThisAndFutureEndsSeries() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		// The start is 09:00 on today's date, built from the midnight value `julianDayToDate`
		// returns plus 9 hours.
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 9 * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", cal);
		cv.put("title", "Gym");
		cv.put("dtstart", start);
		// Repeating events are stored with a duration instead of an end, matching what the editor
		// itself writes.
		cv.put("duration", "P3600S");
		cv.put("rrule", "FREQ=DAILY;COUNT=10");
		cv.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long id = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));

		// This is the third daily occurrence, two days after the first.
		long third = start + 2 * 86400000L;
		ActionEvent.delete(main.getPopupWrapper(), ModelInstance.getInstance(app, id, third), null);
		idle();
		// The delete dialog's list item is chosen by its index constant, with no lookup by text.
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActionEvent.RECUR_THIS_AND_FUTURE);
		idle();

		String rrule = rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).get(0).getAsString("rrule");
		// The `COUNT` limit must be replaced by an `UNTIL` bound.
		assertTrue(rrule, rrule.contains("UNTIL=") && !rrule.contains("COUNT"));
		com.google.ical.values.DateValue until = new com.google.ical.values.RRule("RRULE:" + rrule).getUntil();
		// The first occurrence is today and the third is today + 2, so the series must end on
		// today + 1. The ical month is 1-based while `GregorianCalendar` is 0-based, which is why
		// it subtracts 1.
		assertEquals(UtilsDate.getTodayJulianDay() + 1,
				UtilsDate.getJulianDay(new java.util.GregorianCalendar(until.year(), until.month() - 1, until.day()).getTimeInMillis()));
	}

	/** Attendee picked from the contacts (picker answers with the contact): saved with its e-mail. */
	@Test
	public void attendeeFromContactsIsSaved() throws Exception {
		long id = contact("Alan Turing", "alan@example.org");

		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 15 * 60, 60);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Review");
		// The field is looked up by the Attendees content URI, and clicking it opens the attendee
		// configuration screen.
		clickField(editor, PIOwnCalendarContract.Attendees.CONTENT_URI);
		AttendeesConfigureActivity attendees = follow(editor, AttendeesConfigureActivity.class);
		// The attendee screen launches a pick intent for a result; the test answers it with the
		// contact's URI as if the user had chosen it.
		Intent pick = org.robolectric.Shadows.shadowOf(attendees).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		org.robolectric.Shadows.shadowOf(attendees).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		idle();
		click(attendees, app.getString(com.gardaza.R.string.button_done));
		// The attendee screen's result is passed back to the editor before the event is saved.
		deliver(attendees, editor);
		click(editor, app.getString(com.gardaza.R.string.button_done));

		long eventId = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Review'").get(0).getAsLong("_id");
		ArrayList<ContentValues> list = rows(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=" + eventId);
		assertEquals(1, list.size());
		assertEquals("Alan Turing", list.get(0).getAsString("attendeeName"));
		assertEquals("alan@example.org", list.get(0).getAsString("attendeeEmail"));
	}

	/** An attendee stored with an e-mail and no name (as Google Calendar sync brings it) is listed by the e-mail. */
	@Test
	public void attendeeWithoutNameIsListedByEmail() throws Exception {
		MainActivity main = startMain();
		long calendar = newCalendar(main, "Home");
		long id = insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", calendar, "title", "Sync",
				"dtstart", 1796000000000L, "dtend", 1796003600000L, "eventTimezone", "UTC");
		// The attendee row has an e-mail and no `attendeeName` column.
		insert(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id", id, "attendeeEmail", "anna@example.com");
		ActionEvent.editAttendees(main, ModelInstance.getInstance(app, id, 1796000000000L));
		AttendeesConfigureActivity attendees = follow(main, AttendeesConfigureActivity.class);
		StringBuilder shown = new StringBuilder();
		for (android.view.View row : views(attendees.getWindow().getDecorView()))
			if (row instanceof com.gardaza.controls.attendee.AttendeeView)
				for (android.view.View v : views(row))
					if (v instanceof android.widget.TextView)
						shown.append(((android.widget.TextView) v).getText());
		// The text of all TextViews in all attendee rows joined together must be exactly the
		// e-mail, so no name or other text may appear in those rows.
		assertEquals("anna@example.com", shown.toString());
	}

	/** Recurrence picker (simple list): "every week" makes a weekly event stored with a duration. */
	@Test
	public void weeklyRecurrenceIsSaved() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 18 * 60, 120);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Choir");
		// The recurrence field is found by its virtual key, and it opens the rule picker activity.
		clickField(editor, "virtualRRuleRule");
		RRuleConfigureActivity picker = follow(editor, RRuleConfigureActivity.class);
		for (android.view.View v : views(picker.getWindow().getDecorView()))
			if (v instanceof RRuleControlsSimple)
				((RRuleControlsSimple) v).performItemClick(null, 2, 0);
		click(picker, app.getString(com.gardaza.R.string.button_done));
		deliver(picker, editor);
		click(editor, app.getString(com.gardaza.R.string.button_done));

		ContentValues e = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Choir'").get(0);
		assertTrue(e.getAsString("rrule"), e.getAsString("rrule").contains("FREQ=WEEKLY"));
		assertNull(e.getAsString("dtend"));
		// 120 minutes is stored as `P7200S` (120 × 60 seconds), with no end.
		assertEquals("P7200S", e.getAsString("duration"));
	}

	/** A template made in the template editor and set as default fills the next new event. */
	@Test
	public void defaultTemplateFillsNewEvent() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newTemplate(main);
		EventEditorActivity template = follow(main, EventEditorActivity.class);
		// Both the template's own title and the event title are set; `template_title` is how the
		// saved template row is found.
		setField(template, "template_title", "Daily");
		setField(template, "title", "Standup");
		click(template, app.getString(com.gardaza.R.string.button_done));
		ArrayList<ContentValues> templates = rows(PIContract.PIEventTemplates.CONTENT_URI, "template_title='Daily'");
		assertEquals(1, templates.size());

		// The default template pref is set to the new template's id, so the next new event should
		// take its title without `setField`.
		prefs.setLong("defaultEventTemplate", templates.get(0).getAsLong("_id"));
		ActionEvent.newEvent(main, 0, 9 * 60, 15);
		click(follow(main, EventEditorActivity.class), app.getString(com.gardaza.R.string.button_done));
		assertEquals(1, rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Standup'").size());
	}

	/** Context menu "Duplicate" (7013) on an event opens the editor with its values; saving adds a second event. */
	@Test
	public void duplicateFromContextMenu() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 11 * 60, 45);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Review");
		click(editor, app.getString(com.gardaza.R.string.button_done));
		ContentValues first = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Review'").get(0);

		com.gardaza.actions.ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				ModelInstance.getInstance(app, first.getAsLong("_id"), first.getAsLong("dtstart")));
		idle();
		// The menu entry is found by its view id on the popup wrapper's root view.
		main.getPopupWrapper().getRootView().findViewById(7013).performClick();
		idle();
		click(follow(main, EventEditorActivity.class), app.getString(com.gardaza.R.string.button_done));

		ArrayList<ContentValues> both = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Review'");
		assertEquals(2, both.size());
		// The second row is taken as the copy, and it must keep the 45-minute length: 45 × 60000 =
		// 2,700,000 ms.
		assertEquals(45 * 60000L, both.get(1).getAsLong("dtend") - both.get(1).getAsLong("dtstart"));
	}

	/** Event menu "Copy" (1522) puts the event on the clipboard; the day menu's "Paste" (1524) adds it on another day. */
	@Test
	public void copyAndPasteOnAnotherDay() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 8 * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", cal);
		cv.put("title", "Swim");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long id = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));
		android.view.View wrapper = main.getPopupWrapper();

		com.gardaza.actions.ActionMenu.showMainViewContextMenu(main, wrapper, new android.graphics.Point(10, 10),
				ModelInstance.getInstance(app, id, start));
		idle();
		wrapper.getRootView().findViewById(1522).performClick();
		idle();
		// Subtracting 8 hours turns start (08:00 today) into tomorrow's midnight, so the day menu
		// targets tomorrow.
		com.gardaza.actions.ActionMenu.showDayContextMenu(main, wrapper, new android.graphics.Point(10, 10),
				start + 86400000L - 8 * 3600000L, null);
		idle();
		wrapper.getRootView().findViewById(1524).performClick();
		idle();

		ArrayList<ContentValues> swims = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Swim' AND _id<>" + id);
		assertEquals(1, swims.size());
		// The pasted event must start one day after the original (start + 86,400,000 ms), which
		// keeps the 08:00 time of day.
		assertEquals(start + 86400000L, (long) swims.get(0).getAsLong("dtstart"));
	}

	/** Theme colour editor: a colour picked for the first theme colour is stored in its pref on Done. */
	@Test
	public void themeColourIsPickedAndStored() throws Exception {
		// The pref key is the first theme colour constant turned into a string; the editor field
		// uses the same key.
		String key = "" + com.gardaza.prefs.ThemePrefs.ALL_COLORS[0];
		com.gardaza.mainview.editors.ThemeEditorActivity editor = Robolectric.buildActivity(
				com.gardaza.mainview.editors.ThemeEditorActivity.class).setup().get();
		idle();
		clickField(editor, key);
		com.gardaza.controls.activities.ColorSelectionActivity colors = follow(editor,
				com.gardaza.controls.activities.ColorSelectionActivity.class);
		for (android.view.View v : views(colors.getWindow().getDecorView()))
			if (v instanceof android.widget.GridView && v.isShown())
				((android.widget.GridView) v).performItemClick(null, 5, 5);
		// The main looper clock is advanced by 200 ms, so work posted with a delay after the pick
		// runs before the result is delivered.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		deliver(colors, editor);
		click(editor, app.getString(com.gardaza.R.string.button_done));
		// The stored pref must equal the colour the picker put in its own result intent, where 0
		// means the extra was missing.
		assertEquals(shadowOf(colors).getResultIntent().getIntExtra("color", 0), prefs.getInt(key));
	}

	/** Event context menu "Convert to task" (1601): the task editor saves a task and the event is deleted when the user agrees. */
	@Test
	public void convertEventToTaskFromContextMenu() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		// The event is placed tomorrow at 10:00 and lasts one hour.
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1) + 10 * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", cal);
		cv.put("title", "Renew passport");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long id = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));

		com.gardaza.actions.ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				ModelInstance.getInstance(app, id, start));
		idle();
		main.getPopupWrapper().getRootView().findViewById(1601).performClick();
		idle();
		click(follow(main, com.gardaza.mainview.editors.tasks.TaskEditorActivity.class), app.getString(com.gardaza.R.string.button_done));
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The delete question may not be shown, so it is only confirmed when a visible dialog
		// exists.
		if (ask != null && ask.isShowing())
			ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, rows(PIContract.PITasks.CONTENT_URI, "title='Renew passport'").size());
		// The original event row must be gone after the task is saved and the deletion is agreed
		// to.
		assertEquals(0, rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).size());
	}
}
