/*
 * Robolectric tests of the app's date-time picker, each started from MainActivity. A test opens
 * the picker through a task action, a menu item or an event's context menu, then builds it from
 * the started intent with follow. It then checks one of four things: the picker's result intent,
 * the stored preferences, the action bar's title text, or the provider row. The row is checked
 * only after deliver hands the picker's result back to MainActivity.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.date.DateControlsTask;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest extends EditorsTestBase {

	/** Task dates (mode 1): moving the start moves the due date; the result is written to the task. */
	@Test
	public void taskDatesAreEditedAndStored() throws Exception {
		MainActivity main = startMain();
		// Today's date as midnight millis, so the task's start and end are whole days with no time
		// part.
		long day = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay());
		ContentValues cv = new ContentValues();
		cv.put("title", "Report");
		cv.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cv.put("startDate", day);
		// The due date is two days after the start; the picker keeps this gap when the start
		// moves.
		cv.put("endDate", day + 2 * 86400000L);
		long id = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, cv));
		ActionTask.editDateTime(main, (ModelTask) ModelTask.loadTask(app, id));
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);

		// Moving the start from today to today+3 shifts the due date by the same 3 days, from
		// today+2 to today+5, as the asserts below check.
		picker.dayChanged(UtilsDate.getTodayJulianDay() + 3);
		click(picker, app.getString(R.string.button_done));
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(UtilsDate.getTodayJulianDay() + 3, UtilsDate.getJulianDay(result.getLongExtra("date1", 0)));
		assertEquals(UtilsDate.getTodayJulianDay() + 5, UtilsDate.getJulianDay(result.getLongExtra("date2", 0)));
		// The default is true, so this fails if the extra is missing; an all-day start must come
		// back as false.
		assertFalse(result.getBooleanExtra("time1", true));

		// The task row is read only after MainActivity has received the picker's result.
		deliver(picker, main);
		ContentValues task = rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).get(0);
		assertEquals(UtilsDate.getTodayJulianDay() + 5, UtilsDate.getJulianDay(task.getAsLong("endDate")));
	}

	/** "Set as default" in the task picker's menu stores the offsets a new task starts with. */
	@Test
	public void taskDefaultsAreStored() {
		MainActivity main = startMain();
		ModelTask task = ModelTask.generateTaskFromCV(new ContentValues());
		// A start one day ahead with no time gives the stored start offset of 1 checked below.
		task.mStartDate = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1);
		task.mStartDateWithTime = false;
		ActionTask.editDateTime(main, task);
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		// The menu items are views only after the menu is shown and the looper has run, so click
		// can find them.
		picker.mActionBar.showMenu();
		idle();
		click(picker, app.getString(R.string.menu_set_default));

		assertEquals(1, prefs.getInt("appTaskStartDate"));
		assertTrue(prefs.getBoolean("appTaskStartDateShow"));
		assertFalse(prefs.getBoolean("appTaskEndDateShow"));
		assertFalse(prefs.getBoolean("appTaskStartTimeShow"));
	}

	/** Print from a date view asks for a range under the "Print" title (the pinned old string id). */
	@Test
	public void printRangeHasTitle() {
		MainActivity main = startMain();
		main.itemSelected(1700);
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		boolean found = false;
		// Walks every view under the action bar, looking for one TextView whose text equals the
		// print string.
		for (android.view.View v : views(picker.mActionBar)) {
			found |= v instanceof TextView && app.getString(R.string.menu_print).contentEquals(((TextView) v).getText());
		}
		assertTrue(found);
	}

	/** Context menu "Move" (1506) on an event: the date picker (mode 4) returns to MainActivity, which moves the event. */
	@Test
	public void eventIsMovedFromContextMenu() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		// 15 hours after today's midnight, so the event starts at 15:00 local time.
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 15 * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", cal);
		cv.put("title", "Yoga");
		cv.put("dtstart", start);
		// A 90-minute event (5,400,000 ms); the last assert checks that this length survives the
		// move.
		cv.put("dtend", start + 5400000L);
		cv.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long id = ContentUris.parseId(cr.insert(com.gardaza.contract.provider.PIOwnCalendarContract.Events.CONTENT_URI, cv));

		com.gardaza.actions.ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				com.gardaza.data.model.ModelInstance.getInstance(app, id, start));
		idle();
		// The popup's items exist only after the idle above; clicking the item starts the picker.
		main.getPopupWrapper().getRootView().findViewById(1506).performClick();
		idle();
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		assertEquals(4, picker.getIntent().getIntExtra("mode", 0));
		picker.dayChanged(UtilsDate.getTodayJulianDay() + 2);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, main);

		ContentValues moved = rows(com.gardaza.contract.provider.PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + id).get(0);
		// Picking today+2 moves the start by exactly two days and keeps its 15:00 time of day.
		assertEquals(start + 2 * 86400000L, (long) moved.getAsLong("dtstart"));
		assertEquals(5400000L, moved.getAsLong("dtend") - moved.getAsLong("dtstart"));
	}
}
