/*
 * Runs the reminder alert flow for tasks and calendar events under Robolectric, through the app's
 * content providers, its alarms and its notifications. fireAlarm picks the earliest scheduled
 * alarm for an action, waits until it is due, sends it and drains the main looper, so each step
 * sees the alert rows and notifications it produced. Each test puts a reminder in, fires it, opens
 * the alert list from the notification's content intent and acts on it through menu item ids. It
 * then checks the alert row's state column and whether the notification was removed. Rows are
 * moved back in time or back to the fired state by direct updates, so that no snooze has to be
 * waited out.
 */
package com.gardaza.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private Application app;
	private ContentResolver cr;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		nm = app.getSystemService(NotificationManager.class);
		// Onboarding is marked complete before each test; the idle that follows is part of the
		// shared setup every test starts from.
		Prefs.getInstance(app).onBoardComplete();
		com.gardaza.controls.ControlsTestBase.idleFor(300);
	}

	/** Fires the app's pending alarm for action once its time has come, as the alarm manager would. */
	private void fireAlarm(String action) throws Exception {
		ShadowAlarmManager.ScheduledAlarm found = null;
		// The earliest matching alarm is chosen because more than one alarm for the same action
		// can be scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
					&& (found == null || alarm.triggerAtTime < found.triggerAtTime)) {
				found = alarm;
			}
		}
		assertNotNull("no alarm " + action, found);
		// An alarm already due, such as an event reminder whose time has passed, gives a wait of 0
		// or less and is sent at once. Otherwise the test sleeps until its time plus 20 ms.
		long wait = found.triggerAtTime - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait + 20);
		}
		found.operation.send();
		// Draining the main looper lets the work started by the alarm finish before the caller
		// checks rows or notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertActivity openAlarmList(int notificationId) {
		Notification notification = shadowOf(nm).getNotification(notificationId);
		assertNotNull(notification);
		// The alert list opens with the intent the notification itself would start.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
	}

	private int taskAlertState(long taskId) {
		// Asserts that an alert row exists. The task's first alert row gives the state the test
		// checks: 1 after firing, 0 after a snooze, 2 after dismissing or completing.
		Cursor c = cr.query(PIContract.PITaskAlerts.CONTENT_URI, new String[] { "state" }, "task_id=" + taskId, null, null);
		assertTrue(c.moveToFirst());
		int state = c.getInt(0);
		c.close();
		return state;
	}

	@Test
	public void taskReminderFiresAndIsSnoozedDismissedAndCompleted() throws Exception {
		ContentValues task = new ContentValues();
		task.put("title", "Call the bank");
		task.put("calendar_id", Prefs.getInstance(app).getLong("defaultTaskCalendar"));
		long taskId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		ContentValues reminder = new ContentValues();
		reminder.put("parent_id", taskId);
		reminder.put("parent_type", 1);
		// The reminder is due one second from now, so fireAlarm sleeps about 1 s before sending
		// it.
		reminder.put("date", System.currentTimeMillis() + 1000);
		cr.insert(PIContract.PIReminders.CONTENT_URI, reminder);

		fireAlarm(PIContract.ACTION_TASK_REMINDER);
		assertEquals(1, taskAlertState(taskId));
		AlertActivity list = openAlarmList(AlertService.NOTIFICATION_TASKS);
		assertEquals(1, list.mListView.getAdapter().getCount());

		// snooze all: the alert waits again, the notification goes and a new alarm is set
		list.prepareMenuListener().itemSelected(10002);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, taskAlertState(taskId));
		assertNull(shadowOf(nm).getNotification(AlertService.NOTIFICATION_TASKS));

		// the snoozed alert fires again; dismiss all
		ContentValues due = new ContentValues();
		// The snoozed alert is moved one second into the past so that firing the alarm brings it
		// back right away.
		due.put("alarm_time", System.currentTimeMillis() - 1000);
		cr.update(PIContract.PITaskAlerts.CONTENT_URI, due, "task_id=" + taskId, null);
		fireAlarm(PIContract.ACTION_TASK_REMINDER);
		openAlarmList(AlertService.NOTIFICATION_TASKS).prepareMenuListener().itemSelected(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, taskAlertState(taskId));
		assertNull(shadowOf(nm).getNotification(AlertService.NOTIFICATION_TASKS));

		// fired once more: complete all from the list
		ContentValues fired = new ContentValues();
		// Setting state back to 1 and calling updateAlertNotification brings the notification back
		// without firing an alarm.
		fired.put("state", 1);
		cr.update(PIContract.PITaskAlerts.CONTENT_URI, fired, "task_id=" + taskId, null);
		AlertService.updateAlertNotification(app);
		openAlarmList(AlertService.NOTIFICATION_TASKS).prepareMenuListener().itemSelected(10001);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = cr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, taskId), new String[] { "completed" },
				null, null, null);
		assertTrue(c.moveToFirst());
		// A non-zero completed value shows that completing from the list marked the task done; the
		// alert itself ends up in state 2.
		assertTrue(c.getLong(0) != 0);
		c.close();
		assertEquals(2, taskAlertState(taskId));

		// fired again: delete the task from the list's long-press menu
		cr.update(PIContract.PITaskAlerts.CONTENT_URI, fired, "task_id=" + taskId, null);
		AlertService.updateAlertNotification(app);
		list = openAlarmList(AlertService.NOTIFICATION_TASKS);
		list.mLastCoordinates = new Point(10, 10);
		// The long press is driven by direct calls: first the item's popup, then its delete entry,
		// then the confirm dialog's positive button. The looper is drained after each step.
		list.onItemLongClick(list.mListView, list.mListView.getAdapter().getView(0, null, list.mListView), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		list.getPopupWrapper().getRootView().findViewById(com.gardaza.R.id.MENU_DELETE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c = cr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, taskId), new String[] { "_id" }, null, null, null);
		// Zero rows under the task's uri shows that the task was deleted.
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void eventReminderFiresIsSnoozedAndDismissed() throws Exception {
		ContentValues calendar = new ContentValues();
		calendar.put("account_name", "PIO Calendar");
		calendar.put("account_type", "LOCAL");
		calendar.put("name", "Work");
		calendar.put("calendar_displayName", "Work");
		calendar.put("calendar_access_level", 700);
		calendar.put("visible", 1);
		calendar.put("sync_events", 1);
		// The calendar is inserted as a sync adapter, with the account name and type in the uri
		// matching the values in the row.
		Uri calendars = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "LOCAL").build();
		long calendarId = ContentUris.parseId(cr.insert(calendars, calendar));
		// The event starts in 5 minutes and its reminder is 10 minutes before the start, so the
		// alert time is 5 minutes in the past. That makes the alert due at once.
		long begin = System.currentTimeMillis() + 5 * 60000L;
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", "Dentist");
		event.put("dtstart", begin);
		event.put("dtend", begin + 3600000L);
		event.put("eventTimezone", "UTC");
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", eventId);
		reminder.put("minutes", 10);
		reminder.put("method", 1);
		cr.insert(PIOwnCalendarContract.Reminders.CONTENT_URI, reminder);

		fireAlarm(PIOwnCalendarContract.ACTION_EVENT_REMINDER);
		AlertActivity list = openAlarmList(AlertService.NOTIFICATION_EVENTS);
		assertEquals(1, list.mListView.getAdapter().getCount());
		// The single list item is the event just inserted.
		assertEquals(eventId, ((com.gardaza.data.model.BaseModel) list.mListView.getAdapter().getItem(0)).mId);

		// custom snooze all for 10 minutes: nothing is due, so the reminder alarm brings nothing back now
		list.prepareMenuListener().itemSelected(10004);
		shadowOf(Looper.getMainLooper()).idle();
		// In the custom snooze dialog the second item is clicked, the 10-minute choice according
		// to the comment above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		fireAlarm(PIOwnCalendarContract.ACTION_EVENT_REMINDER);
		assertNull(shadowOf(nm).getNotification(AlertService.NOTIFICATION_EVENTS));
		// 590000 ms is 9 min 50 s. A waiting alert further ahead than that shows that the snooze
		// moved it about 10 minutes on, and the 10 s margin allows for the time the test itself
		// takes.
		assertEquals(1, eventAlerts(eventId, "state=0 AND alarmTime>" + (System.currentTimeMillis() + 590000L)));

		// ten minutes on it rings once; dismiss all leaves nothing scheduled
		ContentValues due = new ContentValues();
		due.put("alarmTime", System.currentTimeMillis() - 1000);
		// Only the waiting alert is moved into the past, so the next alarm fires that one alone.
		cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, due, "event_id=" + eventId + " AND state=0", null);
		fireAlarm(PIOwnCalendarContract.ACTION_EVENT_REMINDER);
		list = openAlarmList(AlertService.NOTIFICATION_EVENTS);
		assertEquals(1, list.mListView.getAdapter().getCount());
		assertEquals(1, eventAlerts(eventId, "state=1"));
		list.prepareMenuListener().itemSelected(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, eventAlerts(eventId, "state=2"));
		// After dismissing, every alert of the event is in state 2, so nothing is left waiting.
		assertEquals(0, eventAlerts(eventId, "state!=2"));
		assertNull(shadowOf(nm).getNotification(AlertService.NOTIFICATION_EVENTS));
	}

	private int eventAlerts(long eventId, String where) {
		// Counts the event's alert rows that match the extra condition.
		Cursor c = cr.query(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, new String[] { "_id" },
				"event_id=" + eventId + " AND " + where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
