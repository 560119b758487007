/*
 * Tests two-way sync with Google Calendar against a local GoogleServer stub that is started before
 * each test and stopped after it. Each test adds an account through the sync settings page by
 * passing it the account picker's result. It then runs syncs and compares the stub's calendars and
 * events with rows in the device's calendar, event, reminder and attendee tables. Items put on the
 * stub must reach the device, and rows inserted or marked dirty on the device must reach the stub
 * with the server ids written back.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.stubs.GoogleServer;
import com.gardaza.sync.ui.google.GoogleAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarSyncTest extends SyncSettingsTestBase {
	GoogleServer server;

	@Before
	public void startServer() throws Exception {
		server = new GoogleServer();
		// The address that start() returns is stored under the GoogleAuth.PROP_ROOT_URL system
		// property before any account is added.
		System.setProperty(GoogleAuth.PROP_ROOT_URL, server.start());
		// the server leaves out the location, as Google does when none is set
		server.put("calendars", new JSONObject().put("id", "me@gmail.com").put("summary", "Work")
				.put("timeZone", "UTC").put("backgroundColor", "#3366cc").put("accessRole", "owner"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The Google Calendar account add path, with the account picker's answer */
	SyncAccount addAccount() throws Exception {
		// The settings page gets the result as if the picker had returned this name. Adding then
		// finishes asynchronously, so lastAccount(5) is polled before it is read.
		openSyncPage().onActivityResult(300, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
		waitFor(() -> lastAccount(5) != null);
		return lastAccount(5);
	}

	@Test
	public void addAccount_probesCalendarList() throws Exception {
		assertEquals("me@gmail.com", addAccount().mUsername);
	}

	@Test
	public void calendarRenamedOnDevice_reachesServer_noDuplicate() throws Exception {
		// The first sync puts the server's calendar on the device with _sync_id set to its
		// calendar id. The test then renames the calendar locally and marks it dirty.
		SyncAccount account = sync(addAccount().mId);
		ContentValues cv = new ContentValues();
		cv.put("name", "Work and travel");
		cv.put("calendar_displayName", "Work and travel");
		cv.put("dirty", 1);
		app.getContentResolver().update(PIOwnCalendarContract.Calendars.CONTENT_URI, cv, "_sync_id='me@gmail.com'", null);
		// The second sync runs after the upload has landed, so a calendar echoed back by the
		// server would appear as a second row; the final count of one rules that out.
		sync(account.mId);
		sync(account.mId);
		assertEquals("Work and travel", server.items("calendars").get("me@gmail.com").getString("summary"));
		assertEquals(1, count(PIOwnCalendarContract.Calendars.CONTENT_URI, "_sync_id='me@gmail.com'"));
	}

	@Test
	public void twoWaySync_calendarsAndEvents() throws Exception {
		SyncAccount account = addAccount();
		// put returns the id the stub assigned; the exception uses it as recurringEventId, and the
		// device must store it as _sync_id. 2026-12-01 is a Tuesday, so the weekly rule's second
		// occurrence is 2026-12-08 at 09:00, the originalStartTime that the exception moves to
		// 10:00.
		String weekly = server.put("events:me@gmail.com", new JSONObject().put("summary", "Standup").put("status", "confirmed")
				.put("start", new JSONObject().put("dateTime", "2026-12-01T09:00:00.000Z").put("timeZone", "UTC"))
				.put("end", new JSONObject().put("dateTime", "2026-12-01T09:15:00.000Z").put("timeZone", "UTC"))
				.put("recurrence", new JSONArray().put("RRULE:FREQ=WEEKLY;BYDAY=TU"))
				.put("reminders", new JSONObject().put("useDefault", false).put("overrides",
						new JSONArray().put(new JSONObject().put("method", "popup").put("minutes", 10))))
				.put("attendees", new JSONArray().put(new JSONObject().put("email", "anna@example.com").put("responseStatus", "accepted"))));
		server.put("events:me@gmail.com", new JSONObject().put("summary", "Standup (moved)").put("status", "confirmed")
				.put("recurringEventId", weekly).put("originalStartTime", new JSONObject().put("dateTime", "2026-12-08T09:00:00.000Z"))
				.put("start", new JSONObject().put("dateTime", "2026-12-08T10:00:00.000Z"))
				.put("end", new JSONObject().put("dateTime", "2026-12-08T10:15:00.000Z")));

		account = sync(account.mId);

		String calendarId = queryString(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", "_sync_id='me@gmail.com'");
		assertNotNull(calendarId);
		// The device keeps the rule without its RRULE: prefix.
		assertEquals("FREQ=WEEKLY;BYDAY=TU", queryString(PIOwnCalendarContract.Events.CONTENT_URI, "rrule", "_sync_id='" + weekly + "'"));
		assertEquals(weekly, queryString(PIOwnCalendarContract.Events.CONTENT_URI, "original_sync_id", "title='Standup (moved)'"));
		// No selection is given, which works because this test creates exactly one reminder and
		// one attendee.
		assertEquals("10", queryString(PIOwnCalendarContract.Reminders.CONTENT_URI, "minutes", null));
		assertEquals("anna@example.com", queryString(PIOwnCalendarContract.Attendees.CONTENT_URI, "attendeeEmail", null));

		ContentValues cv = new ContentValues();
		cv.put("calendar_id", Long.parseLong(calendarId));
		cv.put("title", "Review");
		cv.put("dtstart", 1796000000000L);
		cv.put("dtend", 1796003600000L);
		cv.put("eventTimezone", "UTC");
		app.getContentResolver().insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
		sync(account.mId);
		// The stub assigns the id on upload. The loop finds it by summary so it can be compared
		// with the _sync_id the device wrote back.
		String sent = null;
		for (JSONObject e : server.items("events:me@gmail.com").values())
			if (e.getString("summary").equals("Review"))
				sent = e.getString("id");
		assertNotNull(sent);
		assertEquals(sent, queryString(PIOwnCalendarContract.Events.CONTENT_URI, "_sync_id", "title='Review'"));

		// an all-day event pushed while the device's language writes other digits keeps its date
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("ar"));
		try {
			cv.put("title", "Holiday");
			cv.put("allDay", 1);
			// 1798156800000 ms is 20812 whole days after the epoch, which is midnight UTC on
			// 2026-12-25. dtend is 86400000 ms (one day) later, so the pushed start date must read
			// 2026-12-25.
			cv.put("dtstart", 1798156800000L);
			cv.put("dtend", 1798243200000L);
			app.getContentResolver().insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
			sync(account.mId);
		} finally {
			// Restoring the default locale in finally keeps the Arabic locale out of later tests,
			// even when the sync throws.
			java.util.Locale.setDefault(locale);
		}
		String date = null;
		for (JSONObject e : server.items("events:me@gmail.com").values())
			if (e.getString("summary").equals("Holiday"))
				date = e.getJSONObject("start").getString("date");
		assertEquals("2026-12-25", date);
	}
}
