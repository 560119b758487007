/*
 * Exercises the app's content provider through a ContentResolver under Robolectric. Every table
 * takes an insert, a read, an update and a delete. A user delete leaves a row that only the
 * sync-adapter view still shows. An account's colour spreads to its calendars, a data change goes
 * out as a delayed broadcast, and preference and theme values can be read as rows. Each test first
 * drops singletons of earlier applications with Singletons.reset, wakes the provider with one
 * query and reads the default task calendar from the prefs. tearDown waits for background tasks,
 * then drops every singleton and the database helper.
 */
package com.gardaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private Application app;
	private ContentResolver cr;
	/**
	 * Id of the default task calendar, read from this application's prefs; task rows are inserted
	 * into it.
	 */
	private long taskCalendar;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Singletons.reset(app);
		cr = app.getContentResolver();
		cr.query(PIContract.PITasks.CONTENT_URI, null, null, null, null).close(); // the data provider is up, as in a started process
		// The default calendars sit in the prefs of the application whose start made the database,
		// so this is read only after the reset and the first provider query.
		taskCalendar = Prefs.getInstance(app).getLong("defaultTaskCalendar");
	}

	@After
	public void tearDown() throws Exception {
		// Waits for the app's background tasks, then drops every singleton that holds a context
		// and the database helper, so the next test's application starts without them.
		Singletons.clear();
	}

	/**
	 * Builds ContentValues from alternating key and value arguments. Long and Integer values keep
	 * their type and any other value is cast to String, so another type throws ClassCastException
	 * and an odd argument count throws ArrayIndexOutOfBoundsException. Example: cv("title", "A",
	 * "calendar_id", 5L) puts one String and one Long.
	 */
	private static ContentValues cv(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			Object o = kv[i + 1];
			if (o instanceof Long) v.put((String) kv[i], (Long) o);
			else if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
			else v.put((String) kv[i], (String) o);
		}
		return v;
	}

	/**
	 * Returns the column of the first row as text, or null when the query finds no row; that null
	 * is how the tests see a deleted or hidden row. Numeric columns come back as decimal text,
	 * such as "0" for deleted.
	 */
	private String read(Uri uri, String column) {
		Cursor c = cr.query(uri, new String[] { column }, null, null, null);
		assertNotNull(uri.toString(), c);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	/** Insert, read, update and (user) delete one row; the deleted row stays for sync adapters. */
	private void crud(Uri table, String column, ContentValues values) {
		// The expected value is taken as a String, so a Long such as 1234 is compared as "1234",
		// and the update then writes that text plus " 2".
		String value = values.getAsString(column);
		Uri row = cr.insert(table, values);
		assertNotNull("insert " + table, row);
		assertTrue("id " + row, ContentUris.parseId(row) > 0);
		// The item URI is rebuilt from the table URI and the new id, so the table's single-row
		// path is tested and not just the URI that insert returned.
		Uri item = ContentUris.withAppendedId(table, ContentUris.parseId(row));
		assertEquals(table.toString(), value, read(item, column));

		assertEquals(1, cr.update(item, cv(column, value + " 2"), null, null));
		assertEquals(value + " 2", read(item, column));

		assertEquals(1, cr.delete(item, null, null));
		// After a user delete the plain URI reads no row;
		// userDeleteOnlyMarksTheRowForTheSyncAdapter shows that the row is still kept for sync
		// adapters.
		assertEquals("deleted row hidden: " + table, null, read(item, column));
	}

	@Test
	public void providerServesEveryTable() {
		crud(PIContract.PITasks.CONTENT_URI, "title", cv("title", "Task A", "calendar_id", taskCalendar));
		crud(PIContract.PINotes.CONTENT_URI, "title", cv("title", "Note A",
				"calendar_id", Prefs.getInstance(app).getLong("defaultNoteCalendar")));
		crud(PIContract.PIFolders.CONTENT_URI, "folder_title", cv("folder_title", "Folder A", "folder_account_id", 1L));
		crud(PIContract.PIContexts.CONTENT_URI, "context_title", cv("context_title", "Context A", "context_account_id", 1L));
		crud(PIContract.PISmartGroups.CONTENT_URI, "title", cv("title", "Group A", "predicate", "title CONTAINS 'x'"));
		crud(PIContract.PITaskTemplates.CONTENT_URI, "template_title", cv("template_title", "Tpl A", "title", "T"));
		crud(PIContract.PIEventTemplates.CONTENT_URI, "template_title", cv("template_title", "Ev A", "title", "E",
				"calendar_id", 1L));
		crud(PIContract.PIReminders.CONTENT_URI, "date", cv("date", 1234L, "parent_id", 99L, "parent_type", 1));
		crud(PIContract.PILocations.CONTENT_URI, "desc", cv("title", "Home", "desc", "Main street 1", "parent_id", 99L,
				"parent_type", 1));
		crud(PIContract.PIAttachments.CONTENT_URI, "data_uri", cv("data_uri", "file://a.jpg", "account_id", 1L,
				"parent_type", 3, "parent_id", 99L, "type", 1));

		// Tags and sync accounts are checked by insert, read and delete only, with no update step,
		// on the URI that insert returned.
		Uri tag = cr.insert(PIContract.PITags.CONTENT_URI, cv("tag_title", "Tag A"));
		assertEquals("Tag A", read(tag, "tag_title"));
		assertEquals(1, cr.delete(tag, null, null));
		assertEquals(null, read(tag, "tag_title"));

		Uri account = cr.insert(PIContract.PISyncAccounts.CONTENT_URI, cv("account_type", 2, "username", "me@example.com"));
		assertEquals("me@example.com", read(account, "username"));
		assertEquals(1, cr.delete(account, null, null));
		assertEquals(null, read(account, "username"));
	}

	@Test
	public void userDeleteOnlyMarksTheRowForTheSyncAdapter() {
		Uri row = cr.insert(PIContract.PITasks.CONTENT_URI, cv("title", "Synced", "calendar_id", taskCalendar));
		// With caller_is_syncadapter=true the query also shows rows a user deleted, so the deleted
		// flag can be read: 0 before the user delete and 1 after it. The row is gone only after
		// the sync-adapter delete.
		Uri syncRow = row.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		assertEquals("0", read(syncRow, "deleted"));
		assertEquals(1, cr.delete(row, null, null));
		assertEquals(null, read(row, "title"));
		assertEquals("1", read(syncRow, "deleted"));
		assertEquals(1, cr.delete(syncRow, null, null));
		assertEquals(null, read(syncRow, "deleted"));
	}

	@Test
	public void accountColorReachesItsTaskAndNoteCalendars() {
		// A fresh database is expected to hold an account of type 0; the query takes its id and
		// the ids of its task and note calendars.
		Cursor c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id", "taskCalendarId", "noteCalendarId" },
				"account_type=0", null, null);
		assertTrue(c.moveToFirst());
		long account = c.getLong(0), taskCal = c.getLong(1), noteCal = c.getLong(2);
		c.close();
		// 0xff00aa00 is a negative int, so cv stores an Integer, and both calendars' colours read
		// back as its signed decimal text, -16733696.
		cr.update(ContentUris.withAppendedId(PIContract.PISyncAccounts.CONTENT_URI, account), cv("color", 0xff00aa00), null, null);
		assertEquals("" + 0xff00aa00, read(ContentUris.withAppendedId(PIContract.PICalendars.CONTENT_URI, taskCal), "calendar_color"));
		assertEquals("" + 0xff00aa00, read(ContentUris.withAppendedId(PIContract.PICalendars.CONTENT_URI, noteCal), "calendar_color"));
	}

	@Test
	public void dataChangeIsBroadcast() {
		final ArrayList<PIProvider.DataUpdateElement> received = new ArrayList<PIProvider.DataUpdateElement>();
		// Collects every DataUpdateElement of each ACTION_DATA_CHANGED broadcast into received.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayList<PIProvider.DataUpdateElement> data = intent.getParcelableArrayListExtra("data");
				received.addAll(data);
			}
		}, new IntentFilter("com.gardaza.provider.ACTION_DATA_CHANGED"));
		Uri row = cr.insert(PIContract.PITasks.CONTENT_URI, cv("title", "Broadcast", "calendar_id", taskCalendar));
		// Nothing arrives right after the insert; the broadcast is delivered only once the main
		// looper has been advanced, here by two seconds.
		assertTrue(received.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(received.isEmpty());
		// The first element names the tasks table and carries the inserted row's id.
		assertEquals("tasks", received.get(0).mDataType);
		assertEquals(ContentUris.parseId(row), received.get(0).mId);
	}

	@Test
	public void prefAndThemeUrisAnswer() {
		Prefs.getInstance(app).setString("weatherLocationName", "Oslo");
		Prefs.getInstance(app).setInt("appNumDays", 5);
		Prefs.getInstance(app).setBoolean("eventYears", true);
		// Each pref type has its own URI with the key appended; ints read back as decimal text and
		// the boolean true as "1".
		assertEquals("Oslo", read(Uri.withAppendedPath(PIContract.PIPref.CONTENT_STRING_URI, "weatherLocationName"), "value"));
		assertEquals("5", read(Uri.withAppendedPath(PIContract.PIPref.CONTENT_INT_URI, "appNumDays"), "value"));
		assertEquals("1", read(Uri.withAppendedPath(PIContract.PIPref.CONTENT_BOOL_URI, "eventYears"), "value"));
		// Theme colours are addressed by their index as the row id; index 16 must match the value
		// ThemePrefs gives.
		assertEquals(String.valueOf(ThemePrefs.getInstance(app).getColor(16)),
				read(ContentUris.withAppendedId(PIContract.PITheme.CONTENT_URI, 16), "color"));
	}
}
