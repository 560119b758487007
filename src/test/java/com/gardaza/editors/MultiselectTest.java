/*
 * Exercises the main screen's multi-select mode: items of several kinds are toggled into a
 * selection, one menu code runs on them, and the provider rows are read back. Every test follows
 * the same order: itemSelected to enter the mode, toggleMultiselect for each item, itemSelected
 * with the command code, then idle so the work finishes; command and pick wrap these steps. A
 * final test pins several generated resource ids to fixed numbers.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiselectTest extends EditorsTestBase {

	/** Multi-select (menu 1505) of a task and an event, moved to tomorrow (1531) together. */
	@Test
	public void taskAndEventMoveToTomorrow() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		// today is the start of the current Julian day as a millisecond value, so the event below
		// runs from today + 12 h to today + 13 h.
		long today = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay());
		ContentValues task = new ContentValues();
		task.put("title", "Pay rent");
		task.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		task.put("startDate", today);
		task.put("endDate", today);
		long taskId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		ContentValues event = new ContentValues();
		event.put("calendar_id", cal);
		event.put("title", "Lunch");
		event.put("dtstart", today + 12 * 3600000L);
		event.put("dtend", today + 13 * 3600000L);
		// The default zone keeps the event on today's local day, which matches the Julian day
		// checks below.
		event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));

		main.itemSelected(1505);
		main.toggleMultiselect(ModelTask.loadTask(app, taskId));
		// An instance is addressed by event id and start time, so the start passed here must equal
		// the stored dtstart.
		main.toggleMultiselect(ModelInstance.getInstance(app, eventId, today + 12 * 3600000L));
		main.itemSelected(1531);
		idle();

		int tomorrow = UtilsDate.getTodayJulianDay() + 1;
		// Only the task's endDate is checked, and it must fall on tomorrow's Julian day.
		assertEquals(tomorrow, UtilsDate.getJulianDay(rows(PIContract.PITasks.CONTENT_URI, "_id=" + taskId).get(0).getAsLong("endDate")));
		ContentValues moved = rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + eventId).get(0);
		assertEquals(tomorrow, UtilsDate.getJulianDay(moved.getAsLong("dtstart")));
		// The one-hour length (3,600,000 ms) must survive the move, so dtstart and dtend shift
		// together.
		assertEquals(3600000L, moved.getAsLong("dtend") - moved.getAsLong("dtstart"));
	}

	/** Moving a task (1531) moves its reminder at a fixed time and leaves a reminder relative to its due time as it is. */
	@Test
	public void taskMoveKeepsRelativeReminder() throws Exception {
		MainActivity main = startMain();
		long today = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay());
		long taskId = insert(PIContract.PITasks.CONTENT_URI, "title", "Pay rent", "calendar_id", prefs.getLong("defaultTaskCalendar"),
				"startDate", today, "endDate", today);
		// The fixed reminder has relative 0 and an absolute date one hour before the due day's
		// start; parent_type 1 matches the task reminder queries used in the other tests.
		long fixed = insert(PIContract.PIReminders.CONTENT_URI, "parent_id", taskId, "parent_type", 1, "date", today - 3600000L,
				"relative", 0);
		// The relative reminder has date 0 and relative 900; the move must leave both fields as
		// they are.
		long relative = insert(PIContract.PIReminders.CONTENT_URI, "parent_id", taskId, "parent_type", 1, "date", 0,
				"relative", 900);

		main.itemSelected(1505);
		main.toggleMultiselect(ModelTask.loadTask(app, taskId));
		main.itemSelected(1531);
		idle();

		long moved = rows(PIContract.PITasks.CONTENT_URI, "_id=" + taskId).get(0).getAsLong("endDate");
		assertEquals(UtilsDate.getTodayJulianDay() + 1, UtilsDate.getJulianDay(moved));
		// The fixed reminder keeps its one-hour lead: if endDate moves to tomorrow's start D, the
		// reminder's date must be D - 3600000.
		assertEquals(moved - 3600000L, (long) rows(PIContract.PIReminders.CONTENT_URI, "_id=" + fixed).get(0).getAsLong("date"));
		ContentValues rel = rows(PIContract.PIReminders.CONTENT_URI, "_id=" + relative).get(0);
		assertEquals(0L, (long) rel.getAsLong("date"));
		assertEquals(900, (int) rel.getAsInteger("relative"));
	}

	/** Multi-select (1505), then one command of the bar's menu on the given items. */
	private void command(MainActivity main, int code, com.gardaza.data.model.BaseModel... items) {
		main.itemSelected(1505);
		for (com.gardaza.data.model.BaseModel m : items)
			main.toggleMultiselect(m);
		main.itemSelected(code);
		idle();
	}

	/** Taps a row of the latest list dialog. */
	private static void pick(int row) {
		// Clicks the given row in each ListView of the newest alert dialog that has more than row
		// entries; a shorter list is skipped, so the click then does nothing.
		for (View v : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()))
			if (v instanceof ListView && ((ListView) v).getCount() > row)
				((ListView) v).performItemClick(null, row, row);
		idle();
	}

	/** The other commands of the multi-select menu on tasks, a note, an event and a contact: starred, completed, importance, tags, colour, delete. */
	@Test
	public void otherCommands() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cv.put("title", "Pay rent");
		// loadTask's result is cast to ModelTask; cv is reused with only the title changed, so
		// both tasks share the default task calendar.
		ModelTask a = (ModelTask) ModelTask.loadTask(app, ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, cv)));
		cv.put("title", "Buy milk");
		ModelTask b = (ModelTask) ModelTask.loadTask(app, ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, cv)));
		cv = new ContentValues();
		cv.put("title", "Ideas");
		cv.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
		ModelNote note = (ModelNote) ModelNote.loadNote(app, ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, cv)));
		// The event starts 9 h after today's start and lasts 900,000 ms, which is 15 minutes.
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 9 * 3600000L;
		ContentValues event = new ContentValues();
		event.put("calendar_id", cal);
		event.put("title", "Standup");
		event.put("dtstart", start);
		event.put("dtend", start + 900000L);
		event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));
		ModelInstance e = ModelInstance.getInstance(app, eventId, start);
		ContentValues tag = new ContentValues();
		tag.put("tag_title", "Work");
		long tagId = ContentUris.parseId(cr.insert(PIContract.PITags.CONTENT_URI, tag));
		// Selection clause matching both tasks, reused by the batch checks below.
		String tasks = "_id IN (" + a.mId + "," + b.mId + ")";
		cv = new ContentValues();
		cv.put("account_name", "me@example.com");
		cv.put("account_type", "com.google");
		// Only a raw contact is inserted; it is read back through the aggregated Contacts table,
		// which must be empty after the final delete.
		long contactId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, cv));
		ModelContact contact = (ModelContact) ModelContact.loadContact(app, contactId);

		// Code 1509 opens a list dialog; picking its second row leaves the contact, both tasks and
		// the note with starred = 1.
		command(main, 1509, a, b, note, contact);
		pick(1);
		assertEquals(1, (int) rows(ContactsContract.Contacts.CONTENT_URI, "_id=" + contactId).get(0).getAsInteger("starred"));
		for (ContentValues t : rows(PIContract.PITasks.CONTENT_URI, tasks))
			assertEquals(1, (int) t.getAsInteger("starred"));
		assertEquals(1, (int) rows(PIContract.PINotes.CONTENT_URI, "_id=" + note.mId).get(0).getAsInteger("starred"));
		// 1518 and 1514 each open a dialog, and the second row of each is taken; together they
		// leave both tasks completed (completed > 0) with importance 4.
		command(main, 1518, a, b);
		pick(1);
		command(main, 1514, a, b);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		for (ContentValues t : rows(PIContract.PITasks.CONTENT_URI, tasks)) {
			assertTrue(t.getAsLong("completed") > 0);
			assertEquals(4, (int) t.getAsInteger("importance"));
		}

		// On a task and an event together: item 0 of the dialog is ticked and the positive button
		// applies it, so both carry tagId.
		command(main, 1507, a, e);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(PIContract.PITasksTags.CONTENT_URI, "task_id=" + a.mId + " AND tag_id=" + tagId).size());
		assertEquals(tagId, PICalendarContractUtils.loadEventTagsAsLong(cr, eventId)[0]);

		command(main, 7009, a, e);
		// 7009 opens the colour picker as an activity; grid cell 17 is clicked, and both the task
		// and the event must then hold 0xffff0000.
		ColorSelectionActivity colors = follow(main, ColorSelectionActivity.class);
		for (View v : views(colors.getWindow().getDecorView()))
			if (v instanceof GridView)
				((GridView) v).performItemClick(null, 17, 17);
		// Advances the main looper by 200 ms so delayed work after the grid click runs before the
		// result is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		deliver(colors, main);
		assertEquals(0xffff0000, (int) rows(PIContract.PITasks.CONTENT_URI, "_id=" + a.mId).get(0).getAsInteger("task_color"));
		assertEquals(0xffff0000, (int) rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + eventId).get(0).getAsInteger("eventColor"));

		// Deleting all five items needs only the positive confirmation; afterwards no task, note,
		// event or contact row remains.
		command(main, 7005, a, b, note, e, contact);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(PIContract.PITasks.CONTENT_URI, tasks).size());
		assertEquals(0, rows(PIContract.PINotes.CONTENT_URI, "_id=" + note.mId).size());
		assertEquals(0, rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + eventId).size());
		assertEquals(0, rows(ContactsContract.Contacts.CONTENT_URI, null).size());
	}

	/** The menu row of move commands (labels made of old numeric drawable ids) and the print title id keep their resources. */
	@Test
	public void oldNumericResourceIdsArePinned() {
		// Each generated id must equal its fixed number; the last line loads a drawable by the raw
		// number to check that it resolves.
		assertEquals(R.drawable.btn_calendar, 2131230842);
		assertEquals(R.drawable.btn_move_tomorrow, 2131230889);
		assertEquals(R.drawable.btn_move_next_week, 2131230867);
		assertEquals(R.drawable.btn_move_ndays, 2131230865);
		assertEquals(R.string.menu_print, 2131887609);
		app.getResources().getDrawable(2131230889, null);
	}
}

