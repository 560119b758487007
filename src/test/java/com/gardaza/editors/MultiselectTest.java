package com.gardaza.editors;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiselectTest extends EditorsTestBase {

	/** Multi-select (menu 1505) of a task and an event, moved to tomorrow (1531) together. */
	@Test
	public void taskAndEventMoveToTomorrow() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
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
		event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));

		main.itemSelected(1505);
		main.toggleMultiselect(ModelTask.loadTask(app, taskId));
		main.toggleMultiselect(ModelInstance.getInstance(app, eventId, today + 12 * 3600000L));
		main.itemSelected(1531);
		idle();

		int tomorrow = UtilsDate.getTodayJulianDay() + 1;
		assertEquals(tomorrow, UtilsDate.getJulianDay(rows(PIContract.PITasks.CONTENT_URI, "_id=" + taskId).get(0).getAsLong("endDate")));
		ContentValues moved = rows(PIOwnCalendarContract.Events.CONTENT_URI, "_id=" + eventId).get(0);
		assertEquals(tomorrow, UtilsDate.getJulianDay(moved.getAsLong("dtstart")));
		assertEquals(3600000L, moved.getAsLong("dtend") - moved.getAsLong("dtstart"));
	}

	/** The menu row of move commands (labels made of old numeric drawable ids) and the print title id keep their resources. */
	@Test
	public void oldNumericResourceIdsArePinned() {
		assertEquals(R.drawable.btn_calendar, 2131230842);
		assertEquals(R.drawable.btn_move_tomorrow, 2131230889);
		assertEquals(R.drawable.btn_move_next_week, 2131230867);
		assertEquals(R.drawable.btn_move_ndays, 2131230865);
		assertEquals(R.string.menu_print, 2131887609);
		app.getResources().getDrawable(2131230889, null);
	}
}

