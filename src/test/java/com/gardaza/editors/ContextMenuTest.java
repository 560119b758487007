/*
 * Builds tasks, events, notes and contacts in the providers, then picks numbered entries of their
 * long-press menus, set-field submenus and preview field menus. Small helpers step through the
 * screens those entries open: list dialogs, text entry, colour, icon, contact picker, places,
 * recurrence and end date. Each effect is checked by reading rows back. Most helpers end with
 * idle() so that work posted to the main looper runs before the next step, and screens hand their
 * results back with deliver. A moved or pasted item can get a new row, so the tests look it up
 * again by title and replace the id they use.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMenu;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.activities.IconSelectionActivity;
import com.gardaza.controls.activities.IconSelectionTest;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.attachment.AttachmentConfigureActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.contact.ContactDataEditActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleControlsSimple;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.agenda.AgendaListView;
import com.gardaza.mainview.editors.ContactEditorActivity;
import com.gardaza.mainview.editors.LocationEditorActivity;
import com.gardaza.mainview.editors.NoteEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.mainview.preview.ContactPreviewLayout;
import com.gardaza.mainview.preview.InstancePreviewLayout;
import com.gardaza.mainview.preview.NotePreviewLayout;
import com.gardaza.mainview.preview.TaskPreviewLayout;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * The commands of the items' long-press menus (ActionMenu) and of their previews' field menus that no other test
 * runs, each followed from the menu through the screen it opens into the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest extends EditorsTestBase {

	/** Long press menu of an item: picks the entry with the given code; a set-field code (1517 submenu) too. */
	private void menu(MainActivity main, Object item, int code, boolean setField) {
		// The menu is anchored at (10, 10) in the main activity's popup wrapper; idle lets it
		// build before its entries are looked up by id.
		ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new Point(10, 10), item);
		idle();
		View root = main.getPopupWrapper().getRootView();
		if (setField) { // the submenu shows in its own window
			root.findViewById(1517).performClick();
			idle();
			root = shadowOf(app).getLatestPopupWindow().getContentView();
		}
		// findViewById returns null for a code the menu lacks, so an entry missing from this
		// item's menu fails with NullPointerException.
		root.findViewById(code).performClick();
		idle();
	}

	/** Taps a row of the latest list dialog. */
	private static void pick(int row) {
		// Clicks the row in every ListView of the dialog that has more than row rows; if none has,
		// nothing is clicked and only the test's later assertion shows it.
		for (View v : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()))
			if (v instanceof ListView && ((ListView) v).getCount() > row)
				((ListView) v).performItemClick(null, row, row);
		idle();
	}

	/** Taps the row of the latest list dialog whose label starts with the text. */
	private static void pick(String text) {
		// Rows are matched on String.valueOf of their adapter item and the first match wins; no
		// match throws AssertionError.
		for (View v : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()))
			if (v instanceof ListView)
				for (int i = 0; i < ((ListView) v).getCount(); i++)
					if (String.valueOf(((ListView) v).getAdapter().getItem(i)).startsWith(text)) {
						((ListView) v).performItemClick(null, i, i);
						idle();
						return;
					}
		throw new AssertionError("no row " + text);
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types a text into the text editor (NoteEditActivity) and hands it back. */
	private void typeNote(MainActivity main, String text) {
		// Every EditText of the screen gets the text, then Finish is clicked and the result handed
		// to main.
		NoteEditActivity edit = follow(main, NoteEditActivity.class);
		for (View v : views(edit.getWindow().getDecorView()))
			if (v instanceof EditText)
				((EditText) v).setText(text);
		click(edit, app.getString(R.string.button_finish));
		deliver(edit, main);
	}

	/** Picks the 18th colour of the colour screen and hands it back. */
	private void pickColour(MainActivity main) {
		ColorSelectionActivity colors = follow(main, ColorSelectionActivity.class);
		// Position 17 of the grid is the 18th colour, which the tests expect to be 0xffff0000.
		for (View v : views(colors.getWindow().getDecorView()))
			if (v instanceof GridView)
				((GridView) v).performItemClick(null, 17, 17);
		// The main looper is advanced by 200 ms before the colour screen's result is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		deliver(colors, main);
	}

	/** Taps the icon at the position in the icon screen's first group and hands it back; the icon. */
	private String pickIcon(MainActivity main, int position) {
		IconSelectionActivity icons = follow(main, IconSelectionActivity.class);
		// Icons lie three to a row, 100 px each, and the tap hits the middle of its cell: position
		// 106 gives row 35 and x 150, position 0 gives row 0 and x 50.
		IconSelectionTest.tapRow(icons, position / 3, position % 3 * 100 + 50);
		deliver(icons, main);
		// The icon is read from the result intent the screen set, after the result has been
		// delivered.
		return shadowOf(icons).getResultIntent().getStringExtra("icon");
	}

	/** Attachments screen: a contact from the picker, handed back. */
	private void attachContact(MainActivity main, long contact) {
		AttachmentConfigureActivity attachments = follow(main, AttachmentConfigureActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // a contact
		idle();
		// pickContact answers the picker that the attachments screen started.
		pickContact(attachments, contact);
		click(attachments, app.getString(R.string.button_done));
		deliver(attachments, main);
	}

	/** Locations screen: one place typed by name, handed back. */
	private void place(MainActivity main, String title) {
		LocationConfigureActivity places = follow(main, LocationConfigureActivity.class);
		// The locations screen opens a place editor at once. That editor's result goes back to the
		// locations screen, whose Done hands the list to main.
		LocationEditorActivity place = follow(places, LocationEditorActivity.class);
		// An AutoCompleteTextView is an EditText, so the cast holds; the place is given by its
		// name only.
		for (View v : views(place.getWindow().getDecorView()))
			if (v instanceof android.widget.AutoCompleteTextView)
				((EditText) v).setText(title);
		click(place, app.getString(R.string.button_done));
		deliver(place, places);
		click(places, app.getString(R.string.button_done));
		deliver(places, main);
	}

	/** Recurrence screen: "every week", handed back. */
	private void weekly(MainActivity main) {
		RRuleConfigureActivity rule = follow(main, RRuleConfigureActivity.class);
		for (View v : views(rule.getWindow().getDecorView()))
			if (v instanceof RRuleControlsSimple)
				((RRuleControlsSimple) v).performItemClick(null, 2, 0);
		click(rule, app.getString(R.string.button_done));
		deliver(rule, main);
	}

	/** Recurrence end screen: its default end date, handed back. */
	private void endDate(MainActivity main) {
		RRuleEndConfigureActivity ends = follow(main, RRuleEndConfigureActivity.class);
		// The end-date option with Done keeps the screen's default date; the tests check only that
		// the rule gets an UNTIL part.
		click(ends, app.getString(R.string.label_recur_end_date));
		click(ends, app.getString(R.string.button_done));
		deliver(ends, main);
	}

	private ContentValues task(long id) {
		// Returns the first row with the id. get(0) throws IndexOutOfBoundsException when the row
		// is gone or hidden, so after a delete the tests count rows instead.
		return rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).get(0);
	}

	private ModelTask load(long id) {
		return (ModelTask) ModelTask.loadTask(app, id);
	}


	/** A second synced account named "Office"; the id of its task (kind 0) or note (kind 1) calendar. */
	private long secondAccount(int kind) {
		// Two calendars named Office, item_type 0 for tasks and 1 for notes, are tied to a sync
		// account of type 1; any kind other than 0 gives the notes calendar.
		long tasks = insert(PIContract.PICalendars.CONTENT_URI, "calendar_displayName", "Office", "item_type", 0, "createdDate", 1);
		long notes = insert(PIContract.PICalendars.CONTENT_URI, "calendar_displayName", "Office", "item_type", 1, "createdDate", 1);
		insert(PIContract.PISyncAccounts.CONTENT_URI, "account_type", 1, "username", "office", "taskCalendarId", tasks, "noteCalendarId", notes);
		return kind == 0 ? tasks : notes;
	}

	/** Picks the entry with the given code from the field menus of the item's preview. */
	private static void preview(MainActivity main, Object item, int code) {
		android.view.LayoutInflater inflater = main.getLayoutInflater();
		// Each model type has its own preview layout; any other item is cast to ModelContact, so
		// an unsupported type throws ClassCastException.
		if (item instanceof ModelInstance)
			InstancePreviewLayout.getInstance(inflater, (ModelInstance) item).itemSelected(code);
		else if (item instanceof ModelTask)
			TaskPreviewLayout.getInstance(inflater, (ModelTask) item).itemSelected(code);
		else if (item instanceof ModelNote)
			NotePreviewLayout.getInstance(inflater, (ModelNote) item).itemSelected(code);
		else
			ContactPreviewLayout.getInstance(inflater, (ModelContact) item).itemSelected(code);
		idle();
	}


	/** Answers the contact picker the activity started last with the contact. */
	private static void pickContact(android.app.Activity a, long contactId) {
		// Takes the next activity the screen started for a result, which is the picker, and
		// answers it with RESULT_OK and the contact's content URI.
		android.content.Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		idle();
	}

	private ContentValues event(long id) {
		return rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).get(0);
	}

	private ModelInstance instance(long id) {
		// The instance begins at the event's stored dtstart, so it is the event's first
		// occurrence.
		return ModelInstance.getInstance(app, id, event(id).getAsLong("dtstart"));
	}

	private ContentValues note(long id) {
		return rows(PIContract.PINotes.CONTENT_URI, "_id=" + id).get(0);
	}

	@Test
	public void taskCommands() throws Exception {
		MainActivity main = startMain();
		// getCalendarAccounts maps calendar ids to account ids; this calendar's account owns the
		// folder and the context made below.
		long cal = prefs.getLong("defaultTaskCalendar");
		long account = PIContractUtils.getCalendarAccounts(app, true).get(cal);
		int today = UtilsDate.getTodayJulianDay();
		// The first task is due today; the second has no due date and later becomes its parent.
		long id = insert(PIContract.PITasks.CONTENT_URI, "title", "Pay rent", "calendar_id", cal, "endDate", UtilsDate.julianDayToDate(today));
		long other = insert(PIContract.PITasks.CONTENT_URI, "title", "Move out", "calendar_id", cal);

		menu(main, load(id), 7014, false);
		// 7014 is expected to set starred to 1.
		assertEquals(1, (int) task(id).getAsInteger("starred"));

		// The date commands are checked by the julian day of endDate: 1531 gives tomorrow, 1532 a
		// Monday and 1530 today again.
		menu(main, load(id), 1531, false);
		assertEquals(today + 1, UtilsDate.getJulianDay(task(id).getAsLong("endDate")));
		menu(main, load(id), 1532, false);
		Time monday = new Time();
		monday.set(task(id).getAsLong("endDate"));
		assertEquals(Time.MONDAY, monday.weekDay);
		menu(main, load(id), 1530, false);
		assertEquals(today, UtilsDate.getJulianDay(task(id).getAsLong("endDate")));
		// Since 1530 has just set today, today + 3 is the expected result whether 1533 counts from
		// the due date or from today.
		menu(main, load(id), 1533, false);
		pick(52); // + 3 days
		assertEquals(today + 3, UtilsDate.getJulianDay(task(id).getAsLong("endDate")));

		menu(main, load(id), 1506, false);
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		// dayChanged sets the day directly on the date screen, without tapping its calendar.
		picker.dayChanged(today + 5);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, main);
		assertEquals(today + 5, UtilsDate.getJulianDay(task(id).getAsLong("endDate")));

		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Home");
		menu(main, load(id), 1507, false);
		// Row 0 of the tag list is checked and the confirmation is accepted; the new tag is
		// expected to be that row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		yes();
		assertEquals(1, rows(PIContract.PITasksTags.CONTENT_URI, "task_id=" + id + " AND tag_id=" + tag).size());

		menu(main, load(id), 1519, true);
		// The alarms screen opens its own date screen. Accepting its default gives one reminder,
		// stored with parent_type 1 for a task.
		AlarmConfigureActivity alarms = follow(main, AlarmConfigureActivity.class);
		picker = follow(alarms, DateTimeSelectionActivity.class);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, alarms);
		deliver(alarms, main);
		assertEquals(1, rows(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=" + id).size());

		long folder = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "House", "folder_account_id", account);
		menu(main, load(id), 1510, true);
		// Row 1 of the folder list and row 1 of the context list are expected to be the folder and
		// context just made for the calendar's account.
		pick(1);
		assertEquals(folder, (long) task(id).getAsLong("folderId"));
		long context = insert(PIContract.PIContexts.CONTENT_URI, "context_title", "Phone", "context_account_id", account);
		menu(main, load(id), 1511, true);
		pick(1);
		assertEquals(context, (long) task(id).getAsLong("contextId"));
		menu(main, load(id), 1512, true);
		// Row 2 of the action list is expected to store action 2.
		pick(2);
		assertEquals(2, (int) task(id).getAsInteger("action"));
		menu(main, load(id), 1513, true);
		// Row 1 of the parent list is expected to be the other task, so the first task becomes its
		// child; the completion step below relies on that.
		pick(1);
		assertEquals(other, (long) task(id).getAsLong("parentId"));
		menu(main, load(id), 1514, true);
		pick(1);
		// Row 1 of the importance list is expected to store importance 4.
		assertEquals(4, (int) task(id).getAsInteger("importance"));
		// The priority submenus 1527 and 1528 are used with taskImportance at 1; their picks 1 and
		// 3 are expected to give fc_priority A3, and the pref is then set back to 0.
		prefs.setInt("taskImportance", 1);
		menu(main, load(id), 1527, true);
		pick(1);
		menu(main, load(id), 1528, true);
		pick(3);
		assertEquals("A3", task(id).getAsString("fc_priority"));
		prefs.setInt("taskImportance", 0);

		menu(main, load(id), 1520, true);
		typeNote(main, "Bank transfer");
		assertEquals("Bank transfer", task(id).getAsString("note"));
		menu(main, load(id), 7009, true);
		pickColour(main);
		// The colour from pickColour is stored as task_color.
		assertEquals(0xffff0000, (int) task(id).getAsInteger("task_color"));

		menu(main, load(id), 7004, false);
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		setField(editor, "title", "Pay the rent");
		click(editor, app.getString(R.string.button_done));
		assertEquals("Pay the rent", task(id).getAsString("title"));

		// Moving the task to the Office account gives it a new row. The test finds it again by
		// title, checks that only one row has that title, and uses the new id from here on.
		long office = secondAccount(0);
		menu(main, load(id), 1515, true);
		pick("Office");
		ArrayList<ContentValues> moved = rows(PIContract.PITasks.CONTENT_URI, "title='Pay the rent'");
		assertEquals(1, moved.size());
		assertEquals(office, (long) moved.get(0).getAsLong("calendar_id"));
		id = moved.get(0).getAsLong("_id");

		menu(main, load(other), 7012, false);
		yes(); // complete the open child too
		// Completing the parent completes its open child too, so the parent link is expected to
		// survive the move.
		assertTrue(task(other).getAsLong("completed") > 0);
		assertTrue(task(id).getAsLong("completed") > 0);
		preview(main, load(other), 4022); // the preview's "remove children"
		// 4022 on the parent's preview resets the child's parentId to 0.
		assertEquals(0L, (long) task(id).getAsLong("parentId"));

		newCalendar(main, "Home");
		// 1600 turns the task into an event: Done saves it in the Home calendar made just before,
		// and the following yes deletes the task.
		menu(main, load(other), 1600, false);
		click(follow(main, EventEditorActivity.class), app.getString(R.string.button_done));
		yes(); // delete the task
		assertEquals(1, rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Move out'").size());
		assertEquals(0, rows(PIContract.PITasks.CONTENT_URI, "_id=" + other).size());

		// The preview's field menus (TaskPreviewLayout).
		preview(main, load(id), 4000);
		typeNote(main, "Pay rent now");
		assertEquals("Pay rent now", task(id).getAsString("title"));
		preview(main, load(id), 4012);
		// 4012 and 4014 clear the task's reminders and its tags.
		assertEquals(0, rows(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=" + id).size());
		preview(main, load(id), 4014);
		assertEquals(0, rows(PIContract.PITasksTags.CONTENT_URI, "task_id=" + id).size());
		preview(main, load(id), 4018);
		attachContact(main, contact("Ada Lovelace", "ada@example.org"));
		// Attachments of tasks use parent_type 3; their locations and reminders use parent_type 1.
		assertEquals(1, rows(PIContract.PIAttachments.CONTENT_URI, "parent_type=3 AND parent_id=" + id).size());
		preview(main, load(id), 4001);
		place(main, "Bank");
		assertEquals(1, rows(PIContract.PILocations.CONTENT_URI, "parent_type=1 AND title='Bank' AND parent_id=" + id).size());
		preview(main, load(id), 4007);
		weekly(main);
		assertTrue(task(id).getAsString("rrule").contains("FREQ=WEEKLY"));
		preview(main, load(id), 4010);
		endDate(main);
		// The end-date screen adds an UNTIL part to the weekly rule.
		assertTrue(task(id).getAsString("rrule"), task(id).getAsString("rrule").contains("UNTIL="));
	}

	/** Icons picked for a task (a carrier code, blank while its table was empty) and an event (a plain emoji) are
	 * saved and show on their items, in the agenda too after it reloads. */
	@Test
	public void pickedIconsShowOnTheirItems() throws Exception {
		MainActivity main = startMain();
		// The event needs a calendar, made by newCalendar; the task goes into the default task
		// calendar, and both are set to noon today.
		long cal = newCalendar(main, "Home");
		long noon = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 12 * 3600000L;
		long event = insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Lunch", "dtstart", noon,
				"dtend", noon + 3600000L, "eventTimezone", java.util.TimeZone.getDefault().getID());
		long task = insert(PIContract.PITasks.CONTENT_URI, "title", "Pay rent", "calendar_id", prefs.getLong("defaultTaskCalendar"), "endDate", noon);

		menu(main, load(task), 7016, true);
		String icon = pickIcon(main, 0); // U+E415
		// The picked carrier code comes back as code point 0x1F604, built by Character.toChars as
		// a surrogate pair, and task_icon stores that same text.
		assertEquals(new String(Character.toChars(0x1F604)), icon);
		assertEquals(icon, task(task).getAsString("task_icon"));
		// The task preview shows the icon directly in front of the title.
		assertTrue(texts(TaskPreviewLayout.getInstance(main.getLayoutInflater(), load(task))).contains(icon + "Pay rent"));
		menu(main, instance(event), 7016, true);
		String plain = pickIcon(main, 106); // the first one past the carrier codes
		// The event's icon is kept as the Icon property inside the event's notes, not in a column.
		assertEquals(plain, PICalendarContractUtils.getPropertyFromNotes(cr, event, "Icon"));

		// Switching to the agenda reloads it; settle waits until the event's row shows.
		main.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(MainActivity.BUTTON_AGENDA));
		settle(() -> texts(main.getWindow().getDecorView()).contains("Lunch"));
		String rows = texts(main.getWindow().getDecorView());
		assertTrue(rows, rows.contains(icon + "Pay rent") && rows.contains(plain + "Lunch"));
	}

	/** The texts of a view's text views and of its agenda's rows, one a line. */
	private static String texts(View root) {
		// Agenda rows are built from the list's adapter with no convertView and searched
		// recursively, so every row counts, whether it is on screen or not.
		StringBuilder out = new StringBuilder();
		for (View v : views(root))
			if (v instanceof TextView)
				out.append(((TextView) v).getText()).append('\n');
			else if (v instanceof AgendaListView && ((ListView) v).getAdapter() != null)
				for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
					out.append(texts(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		return out.toString();
	}

	@Test
	public void eventCommands() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		int today = UtilsDate.getTodayJulianDay();
		long noon = UtilsDate.julianDayToDate(today) + 12 * 3600000L;
		// The event lasts one hour from noon today.
		long id = insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Lunch", "dtstart", noon,
				"dtend", noon + 3600000L, "eventTimezone", java.util.TimeZone.getDefault().getID(), "selfAttendeeStatus", 3);

		menu(main, instance(id), 7004, false);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Team lunch");
		click(editor, app.getString(R.string.button_done));
		assertEquals("Team lunch", event(id).getAsString("title"));

		menu(main, instance(id), 1531, false);
		// Event commands move dtstart by whole days of 86400000 ms, so the time stays at noon.
		assertEquals(noon + 86400000L, (long) event(id).getAsLong("dtstart"));
		menu(main, instance(id), 1532, false);
		Time monday = new Time();
		monday.set(event(id).getAsLong("dtstart"));
		assertEquals(Time.MONDAY, monday.weekDay);
		menu(main, instance(id), 1530, false);
		assertEquals(noon, (long) event(id).getAsLong("dtstart"));
		menu(main, instance(id), 1533, false);
		pick(52); // + 3 days
		assertEquals(noon + 3 * 86400000L, (long) event(id).getAsLong("dtstart"));
		// The shift keeps the one-hour length, because dtend moves by the same three days.
		assertEquals(noon + 3 * 86400000L + 3600000L, (long) event(id).getAsLong("dtend"));

		menu(main, instance(id), 1523, false); // cut, then paste on today
		ActionMenu.showDayContextMenu(main, main.getPopupWrapper(), new Point(10, 10), UtilsDate.julianDayToDate(today), null);
		idle();
		// 1524 in the day menu pastes the cut event. The one Team lunch left is at noon today and
		// may have a new id, so it is looked up again.
		main.getPopupWrapper().getRootView().findViewById(1524).performClick();
		idle();
		ArrayList<ContentValues> lunches = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Team lunch'");
		assertEquals(1, lunches.size());
		assertEquals(noon, (long) lunches.get(0).getAsLong("dtstart"));
		id = lunches.get(0).getAsLong("_id");

		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Work");
		menu(main, instance(id), 1507, false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		yes();
		// loadEventTagsAsLong returns the event's tag ids; the first is expected to be the new
		// tag.
		assertEquals(tag, PICalendarContractUtils.loadEventTagsAsLong(cr, id)[0]);

		menu(main, instance(id), 1519, true);
		AlarmConfigureActivity alarms = follow(main, AlarmConfigureActivity.class);
		// Done on the alarms screen, just as it opened, keeps its default reminder.
		click(alarms, app.getString(R.string.button_done));
		deliver(alarms, main);
		assertEquals(1, rows(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + id).size());

		menu(main, instance(id), 1520, true);
		typeNote(main, "Bring the slides");
		// The description goes through cleanNotes before comparing, so only the note text is
		// checked.
		assertEquals("Bring the slides", PICalendarContractUtils.cleanNotes(event(id).getAsString("description")));
		menu(main, instance(id), 7009, true);
		pickColour(main);
		assertEquals(0xffff0000, (int) event(id).getAsInteger("eventColor"));

		DateTimeSelectionActivity picker;
		ContentValues owner = new ContentValues(); // a meeting is on a calendar with an owner
		owner.put("ownerAccount", "me@example.com");
		cr.update(ContentUris.withAppendedId(PIOwnCalendarContract.Calendars.CONTENT_URI, cal), owner, null, null);
		// The owner's own attendee row, at status 3, is the one 1610 changes: label 1 of the list
		// is picked and value 1 is expected in the row.
		long me = insert(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id", id, "attendeeEmail", "me@example.com", "attendeeStatus", 3);
		menu(main, instance(id), 1610, false);
		pick(app.getString(ModelInstance.ATTENDEE_STATUS_LABELS[1]));
		assertEquals(ModelInstance.ATTENDEE_STATUS_VALUES[1],
				(int) rows(PIOwnCalendarContract.Attendees.CONTENT_URI, "_id=" + me).get(0).getAsInteger("attendeeStatus"));

		// The preview's field menus (InstancePreviewLayout).
		preview(main, instance(id), 4000);
		typeNote(main, "Lunch with Ada");
		assertEquals("Lunch with Ada", event(id).getAsString("title"));
		preview(main, instance(id), 4005);
		picker = follow(main, DateTimeSelectionActivity.class);
		picker.dayChanged(today + 2);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, main);
		assertEquals(today + 2, UtilsDate.getJulianDay(event(id).getAsLong("dtstart")));
		preview(main, instance(id), 4004);
		pick(4); // 90 minutes
		// pick(4) is expected to be 90 minutes, checked as dtend − dtstart = 5400000 ms.
		assertEquals(90 * 60000L, event(id).getAsLong("dtend") - event(id).getAsLong("dtstart"));
		preview(main, instance(id), 4012);
		assertEquals(0, rows(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + id).size());
		preview(main, instance(id), 4014);
		// With no tags left, loadEventTagsAsLong returns null, not an empty array.
		assertNull(PICalendarContractUtils.loadEventTagsAsLong(cr, id));
		long contact = contact("Ada Lovelace", "alan@example.org");
		preview(main, instance(id), 4017);
		// 4017 removes every attendee, the owner's row included.
		assertEquals(0, rows(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=" + id).size());
		preview(main, instance(id), 4016);
		AttendeesConfigureActivity attendees = follow(main, AttendeesConfigureActivity.class);
		pickContact(attendees, contact);
		click(attendees, app.getString(R.string.button_done));
		deliver(attendees, main);
		// The picked contact's email becomes the new attendee's address.
		assertEquals(1, rows(PIOwnCalendarContract.Attendees.CONTENT_URI, "attendeeEmail='alan@example.org' AND event_id=" + id).size());
		preview(main, instance(id), 4018);
		attachContact(main, contact);
		// Attachments of events use parent_type 2 and their locations parent_type 0; the place
		// also fills eventLocation.
		assertEquals(1, rows(PIContract.PIAttachments.CONTENT_URI, "parent_type=2 AND parent_id=" + id).size());
		preview(main, instance(id), 4001);
		place(main, "Cafe Central");
		assertEquals("Cafe Central", event(id).getAsString("eventLocation"));
		assertEquals(1, rows(PIContract.PILocations.CONTENT_URI, "parent_type=0 AND parent_id=" + id).size());
		preview(main, instance(id), 4007);
		weekly(main);
		assertTrue(event(id).getAsString("rrule").contains("FREQ=WEEKLY"));
		preview(main, instance(id), 4010);
		endDate(main);
		assertTrue(event(id).getAsString("rrule"), event(id).getAsString("rrule").contains("UNTIL="));
		menu(main, instance(id), 7004, false); // a repeating event: "this occurrence" only
		// Editing only this occurrence of the repeating event makes an exception row whose
		// original_id is the series id.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActionEvent.RECUR_THIS);
		idle();
		editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Lunch moved");
		click(editor, app.getString(R.string.button_done));
		assertEquals(1, rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Lunch moved' AND original_id=" + id).size());

		long work = newCalendar(main, "Work"); // the next week's occurrence: the series moves
		// An occurrence one week later is moved with 1516. The whole series goes to the Work
		// calendar as a new row, found again by title; the exception row has another title, so the
		// query does not count it.
		menu(main, ModelInstance.getInstance(app, id, event(id).getAsLong("dtstart") + 7 * 86400000L), 1516, true);
		pick("Work");
		lunches = rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Lunch with Ada'");
		assertEquals(1, lunches.size());
		assertEquals(work, (long) lunches.get(0).getAsLong("calendar_id"));
		id = lunches.get(0).getAsLong("_id");

		menu(main, instance(id), 7005, false);
		// RECUR_ALL deletes the series, so no row with its id is left.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActionEvent.RECUR_ALL);
		idle();
		assertEquals(0, rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).size());
	}

	@Test
	public void noteCommands() throws Exception {
		MainActivity main = startMain();
		long cal = prefs.getLong("defaultNoteCalendar");
		// Notes use the default note calendar; its account owns the folder made below.
		long account = PIContractUtils.getCalendarAccounts(app, false).get(cal);
		long id = insert(PIContract.PINotes.CONTENT_URI, "title", "Ideas", "note", "Paint", "calendar_id", cal);

		menu(main, ModelNote.loadNote(app, id), 7004, false);
		NoteEditorActivity editor = follow(main, NoteEditorActivity.class);
		setField(editor, "title", "New ideas");
		click(editor, app.getString(R.string.button_done));
		assertEquals("New ideas", note(id).getAsString("title"));

		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Home");
		menu(main, ModelNote.loadNote(app, id), 1507, false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		yes();
		// The tag and folder commands work on notes as on tasks and are checked in PINotesTags and
		// in folderId.
		assertEquals(1, rows(PIContract.PINotesTags.CONTENT_URI, "note_id=" + id + " AND tag_id=" + tag).size());
		long folder = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "House", "folder_account_id", account);
		menu(main, ModelNote.loadNote(app, id), 1510, true);
		pick(1);
		assertEquals(folder, (long) note(id).getAsLong("folderId"));
		menu(main, ModelNote.loadNote(app, id), 1520, true);
		typeNote(main, "Paint the fence");
		// 1520 on a note sets its body, the note column, not its title.
		assertEquals("Paint the fence", note(id).getAsString("note"));

		// The preview's field menus (NotePreviewLayout).
		preview(main, ModelNote.loadNote(app, id), 4000);
		typeNote(main, "More ideas");
		assertEquals("More ideas", note(id).getAsString("title"));
		preview(main, ModelNote.loadNote(app, id), 4014);
		assertEquals(0, rows(PIContract.PINotesTags.CONTENT_URI, "note_id=" + id).size());
		preview(main, ModelNote.loadNote(app, id), 4018);
		attachContact(main, contact("Ada Lovelace", "ada@example.org"));
		// Attachments of notes use parent_type 1.
		assertEquals(1, rows(PIContract.PIAttachments.CONTENT_URI, "parent_type=1 AND parent_id=" + id).size());

		// secondAccount(1) gives the Office notes calendar; the moved note gets a new id, which
		// the test looks up by title.
		long office = secondAccount(1);
		menu(main, ModelNote.loadNote(app, id), 1515, true);
		pick("Office");
		ArrayList<ContentValues> moved = rows(PIContract.PINotes.CONTENT_URI, "title='More ideas'");
		assertEquals(1, moved.size());
		assertEquals(office, (long) moved.get(0).getAsLong("calendar_id"));
		id = moved.get(0).getAsLong("_id");

		menu(main, ModelNote.loadNote(app, id), 7005, false);
		yes();
		// 7005 followed by yes deletes the note, and no row with its id is visible afterwards.
		assertEquals(0, rows(PIContract.PINotes.CONTENT_URI, "_id=" + id).size());
	}

	@Test
	public void contactCommands() throws Exception {
		// The same device account setup as in ContactEditorTest: a contacts sync adapter and one
		// syncable com.google account.
		org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
				new android.content.SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		android.accounts.Account account = new android.accounts.Account("me@example.com", "com.google");
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(account);
		android.content.ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		MainActivity main = startMain();
		long id = contact("Ada Lovelace", "ada@example.org");

		menu(main, ModelContact.loadContact(app, id), 7014, false);
		// Starring is checked on the contact's Contacts row.
		assertEquals(1, (int) rows(ContactsContract.Contacts.CONTENT_URI, "_id=" + id).get(0).getAsInteger("starred"));

		// 8000 opens the task editor for a new task titled with the contact's name; Done saves it
		// with one attachment of parent_type 3.
		menu(main, ModelContact.loadContact(app, id), 8000, false);
		click(follow(main, TaskEditorActivity.class), app.getString(R.string.button_done));
		ArrayList<ContentValues> tasks = rows(PIContract.PITasks.CONTENT_URI, "title='Ada Lovelace'");
		assertEquals(1, tasks.size());
		assertEquals(1, rows(PIContract.PIAttachments.CONTENT_URI, "parent_type=3 AND parent_id=" + tasks.get(0).getAsLong("_id")).size());

		menu(main, ModelContact.loadContact(app, id), 7004, false);
		ContactEditorActivity editor = follow(main, ContactEditorActivity.class);
		setField(editor, "virtualName", "Ada King");
		click(editor, app.getString(R.string.button_done));
		assertEquals(1, rows(ContactsContract.Contacts.CONTENT_URI, "display_name='Ada King'").size());

		// The preview's field menus (ContactPreviewLayout): phones (data editor) and note.
		preview(main, ModelContact.loadContact(app, id), 4025);
		ContactDataEditActivity phones = follow(main, ContactDataEditActivity.class);
		((EditText) phones.findViewById(R.id.edit)).setText("555 0199");
		click(phones, app.getString(R.string.button_done));
		deliver(phones, main);
		// The query uses id as raw_contact_id while the menus load the contact by the same id, so
		// it holds when contact() returns equal ids.
		assertEquals(1, rows(ContactsContract.Data.CONTENT_URI, "data1='555 0199' AND mimetype='"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND raw_contact_id=" + id).size());
		preview(main, ModelContact.loadContact(app, id), 4013);
		typeNote(main, "Met at the lecture");
		// The text typed on the text screen is stored as a Note data row of the contact.
		assertEquals(1, rows(ContactsContract.Data.CONTENT_URI, "data1='Met at the lecture' AND mimetype='"
				+ ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "' AND raw_contact_id=" + id).size());

		menu(main, ModelContact.loadContact(app, id), 7005, false);
		yes();
		// 7005 followed by yes deletes the contact, and the device then has no contacts left.
		assertEquals(0, rows(ContactsContract.Contacts.CONTENT_URI, null).size());
	}

	/** Day menu of the x-day view: "Clear clipboard" (8007) and "Show this day first" (1525). */
	@Test
	public void dayCommands() throws Exception {
		int today = UtilsDate.getTodayJulianDay();
		// The view prefs are set before startMain: x-day mode, three days, today as the first day
		// and the last use set to now.
		prefs.setInt("appViewMode", MainActivity.MODE_X_DAY);
		prefs.setInt("appNumDays", 3);
		prefs.setInt("appCurrentDay1", today);
		prefs.setLong("appLastUsageTime", System.currentTimeMillis());
		// The main looper is advanced by 300 ms before the activity starts.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		long noon = UtilsDate.julianDayToDate(today) + 12 * 3600000L;
		long id = insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Lunch", "dtstart", noon,
				"dtend", noon + 3600000L, "eventTimezone", java.util.TimeZone.getDefault().getID());
		menu(main, instance(id), 1522, false);
		// 1522 puts the event on main's clipboard.
		assertEquals(1, main.getClipboard().size());

		ActionMenu.showDayContextMenu(main, main.getPopupWrapper(), new Point(10, 10), UtilsDate.julianDayToDate(today + 1), null);
		idle();
		main.getPopupWrapper().getRootView().findViewById(8007).performClick();
		idle();
		assertEquals(0, main.getClipboard().size());

		ActionMenu.showDayContextMenu(main, main.getPopupWrapper(), new Point(10, 10), UtilsDate.julianDayToDate(today + 1), null);
		idle();
		main.getPopupWrapper().getRootView().findViewById(1525).performClick();
		idle();
		// appCurrentDay1 now holds tomorrow's julian day, today + 1.
		assertEquals(today + 1, prefs.getInt("appCurrentDay1"));
	}
}
