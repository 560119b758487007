/*
 * Runs the event, task and contact editors through their sub-editors (attachments, recurrence end,
 * attendees, structured name, alarms), then saves and reads the stored rows back. newEvent and
 * savedEvent bracket the event tests, while pickContact and tapRow answer the contact picker and
 * tap list rows. Each sub-editor is left with Done and its result handed back with deliver before
 * the parent editor's Done saves.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.activities.NoteDrawActivity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.attachment.AttachmentConfigureActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.mainview.editors.AttendeeEditorActivity;
import com.gardaza.mainview.editors.ContactEditorActivity;
import com.gardaza.mainview.editors.ContactNameEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubEditorsTest extends EditorsTestBase {


	/**
	 * Creates a calendar first so the event has one to go in, then opens a new event starting
	 * tomorrow and sets its title; the returned editor is not saved yet.
	 */
	private EventEditorActivity newEvent(MainActivity main, String title) throws Exception {
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, UtilsDate.getTodayJulianDay() + 1, 9 * 60, 60);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", title);
		return editor;
	}

	/**
	 * Presses Done and looks the event up by title; exactly one match is required. The title goes
	 * into the SQL unescaped, so it must not contain a quote.
	 */
	private long savedEvent(EventEditorActivity editor, String title) {
		click(editor, app.getString(R.string.button_done));
		ArrayList<ContentValues> events = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='" + title + "'");
		assertEquals(1, events.size());
		return events.get(0).getAsLong("_id");
	}

	/** Answers the picker the given activity started last (request 129) with a contact. */
	private static void pickContact(Activity a, long contactId) {
		// Asserts that the last started-for-result intent is ACTION_PICK, then answers it with the
		// contact's URI built from contactId.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		idle();
	}

	/** Taps a row of a sub-editor's list; -1 is the "add" row at its end. */
	private static void tapRow(Activity a, int position) {
		for (android.view.View v : views(a.getWindow().getDecorView()))
			if (v instanceof ListView && v.isShown()) {
				ListView list = (ListView) v;
				// A negative position maps to the adapter's last index; every shown ListView gets
				// the click.
				list.performItemClick(null, position < 0 ? list.getAdapter().getCount() - 1 : position, 0);
			}
		idle();
	}

	/** Attachments: a contact (its vCard) and a new drawing are stored on the event. */
	@Test
	public void contactAndDrawingAreAttached() throws Exception {
		long contactId = contact("Ada Lovelace", null);
		MainActivity main = startMain();
		EventEditorActivity editor = newEvent(main, "Sketch");
		clickField(editor, PIContract.PIAttachments.CONTENT_URI);
		AttachmentConfigureActivity attachments = follow(editor, AttachmentConfigureActivity.class);
		// Item 0 of the dialog shown on entry leads to the contact picker, which pickContact
		// answers next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		pickContact(attachments, contactId);
		// The add row brings up the choice dialog again, and item 1 this time opens the drawing
		// screen.
		tapRow(attachments, -1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		NoteDrawActivity draw = follow(attachments, NoteDrawActivity.class);
		// Save and close sits in the action bar's menu, which must be shown before click can find
		// it by text.
		draw.mActionBar.showMenu();
		idle();
		click(draw, app.getString(R.string.menu_save_close));
		deliver(draw, attachments);
		click(attachments, app.getString(R.string.button_done));
		deliver(attachments, editor);
		long id = savedEvent(editor, "Sketch");

		// Attachments are looked up under parent_type 2 and the event's id, and exactly two are
		// expected.
		ArrayList<ContentValues> rows = rows(PIContract.PIAttachments.CONTENT_URI, "parent_type=2 AND parent_id=" + id);
		assertEquals(2, rows.size());
		boolean hasContact = false, hasDrawing = false;
		for (ContentValues row : rows) {
			// contact_id is checked as a string first because getAsLong returns null for a missing
			// key, and unboxing that null for the != 0 test would throw.
			if (row.getAsString("contact_id") != null && row.getAsLong("contact_id") != 0)
				hasContact = rows(PIContract.PIContacts.CONTENT_URI, "_id=" + row.getAsLong("contact_id")).get(0)
						.getAsString("vcard").contains("FN:Ada Lovelace");
			else if (row.getAsInteger("type") == 1)
				hasDrawing = cr.openInputStream(android.net.Uri.parse(row.getAsString("data_uri"))).read() >= 0;
		}
		assertTrue(hasContact);
		assertTrue(hasDrawing);
	}

	/** Recurrence end by date (task ends row, request 114): the default, a month after a December due day, is stored as UNTIL. */
	@Test
	public void recurrenceEndDateIsStored() throws Exception {
		MainActivity main = startMain();
		// Using next year keeps the due day in the future. With year Y, month 11 and day 10, the
		// default end a month later gives UNTIL=(Y+1)0110T.
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
		long due = UtilsDate.julianDayToDate(UtilsDate.getJDFromYearMonthDay(year, 11, 10));
		ContentValues cv = new ContentValues();
		cv.put("title", "Water plants");
		cv.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cv.put("startDate", due);
		cv.put("endDate", due);
		cv.put("rrule", "FREQ=WEEKLY");
		cv.put("recType", 0);
		long id = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, cv));
		ActionTask.edit(main, id);
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		clickField(editor, "virtualRRuleEnds");
		RRuleEndConfigureActivity ends = follow(editor, RRuleEndConfigureActivity.class);
		// Only the end-by-date option is chosen and no date is picked, so the default is what gets
		// stored.
		click(ends, app.getString(R.string.label_recur_end_date));
		click(ends, app.getString(R.string.button_done));
		deliver(ends, editor);
		click(editor, app.getString(R.string.button_done));

		String rrule = rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).get(0).getAsString("rrule");
		// COUNT must be absent because the end is now set by date.
		assertTrue(rrule, rrule.contains("FREQ=WEEKLY") && rrule.contains("UNTIL=" + (year + 1) + "0110T") && !rrule.contains("COUNT"));
	}

	/** Attendee editor (128): a picked contact without e-mail is completed in the editor and stored on the event. */
	@Test
	public void attendeeCompletedInEditorIsSaved() throws Exception {
		long contactId = contact("Alan Turing", null);
		MainActivity main = startMain();
		EventEditorActivity editor = newEvent(main, "Review");
		clickField(editor, PIOwnCalendarContract.Attendees.CONTENT_URI);
		AttendeesConfigureActivity attendees = follow(editor, AttendeesConfigureActivity.class);
		pickContact(attendees, contactId);
		AttendeeEditorActivity attendee = follow(attendees, AttendeeEditorActivity.class);
		// The attendee editor opens right after the pick; the e-mail is filled in here before
		// Done.
		setField(attendee, "attendeeEmail", "alan@example.org");
		click(attendee, app.getString(R.string.button_done));
		deliver(attendee, attendees);
		click(attendees, app.getString(R.string.button_done));
		deliver(attendees, editor);
		long id = savedEvent(editor, "Review");

		ArrayList<ContentValues> list = rows(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=" + id);
		assertEquals(1, list.size());
		assertEquals("Alan Turing", list.get(0).getAsString("attendeeName"));
		assertEquals("alan@example.org", list.get(0).getAsString("attendeeEmail"));
	}

	/** Contact name editor (202): the structured parts are saved in the contact's name row. */
	@Test
	public void structuredNameIsSaved() throws Exception {
		// The sync adapter type, account and syncable flag are registered before startMain, so
		// they are in place when the contact editor opens.
		org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
				new android.content.SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		android.accounts.Account account = new android.accounts.Account("me@example.com", "com.google");
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(account);
		android.content.ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		MainActivity main = startMain();
		ActionContact.newContact(main, null);
		ContactEditorActivity editor = follow(main, ContactEditorActivity.class);
		// Clicks the right button of each EditFieldView whose button is shown; the name editor
		// followed next must come from one of these clicks.
		for (android.view.View v : views(editor.getWindow().getDecorView()))
			if (v instanceof EditFieldView && ((EditFieldView) v).mRightButton.isShown())
				((EditFieldView) v).mRightButton.performClick();
		idle();
		ContactNameEditorActivity name = follow(editor, ContactNameEditorActivity.class);
		setField(name, ContactsContract.CommonDataKinds.StructuredName.PREFIX, "Dr");
		setField(name, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Grace");
		setField(name, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Hopper");
		click(name, app.getString(R.string.button_done));
		deliver(name, editor);
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> names = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, names.size());
		// ContactsContract's StructuredName keeps the prefix in data4, the given name in data2,
		// the family name in data3 and the display name, here the parts joined by spaces, in
		// data1.
		assertEquals("Dr", names.get(0).getAsString("data4"));
		assertEquals("Grace", names.get(0).getAsString("data2"));
		assertEquals("Hopper", names.get(0).getAsString("data3"));
		assertEquals("Dr Grace Hopper", names.get(0).getAsString("data1"));
	}

	/** Event alarms (116): the default alarm, retyped on the pad as 45 min, and one added with "+" (15 min) are stored as reminders. */
	@Test
	public void eventAlarmsAreSaved() throws Exception {
		MainActivity main = startMain();
		EventEditorActivity editor = newEvent(main, "Flight");
		clickField(editor, PIOwnCalendarContract.Reminders.CONTENT_URI);
		AlarmConfigureActivity alarms = follow(editor, AlarmConfigureActivity.class);
		// Row 0 is the default alarm; the pad is opened and 4 then 5 are typed into it.
		tapRow(alarms, 0);
		click(alarms, app.getString(R.string.label_pad));
		click(alarms, "4");
		click(alarms, "5");
		// The add row appends a second alarm.
		tapRow(alarms, -1);
		click(alarms, app.getString(R.string.button_done));
		deliver(alarms, editor);
		long id = savedEvent(editor, "Flight");

		ArrayList<ContentValues> reminders = rows(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + id);
		assertEquals(2, reminders.size());
		// Row order is not fixed, so the product is compared: 45 * 15 = 675.
		assertEquals(45 * 15, reminders.get(0).getAsInteger("minutes") * reminders.get(1).getAsInteger("minutes"));
		assertEquals(1, (int) reminders.get(0).getAsInteger("method"));
		assertEquals(1, (int) reminders.get(1).getAsInteger("method"));
	}
}
