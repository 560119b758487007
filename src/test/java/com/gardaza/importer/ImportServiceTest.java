/*
 * Robolectric tests of the old-database import. makeOldDatabase writes a schema-18 SQLite file at
 * ImportEngine.PI2_DB_PATHNAME. runImport starts ImportService with command 1 and pumps the main
 * looper until a progress broadcast carries the finished message. The tests then read the imported
 * rows back through the app's content providers. The first test checks folders, tasks, recurrence,
 * alarms, subtasks, tags, events and reminders, and that template rows stay out; the second checks
 * that tasks already in the app keep their parents. resetSingletons runs after each test so static
 * singletons and the database file do not carry over.
 */
package com.gardaza.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImportServiceTest {

	/** An old-version (PI2, schema 18) database with a context, a folder, a tag, two tasks and an event. */
	private static void makeOldDatabase() {
		// The parent directory may not exist in a fresh sandbox, so it is created first; SQLite
		// can then create the file inside it.
		File file = new File(ImportEngine.PI2_DB_PATHNAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Columns are declared without types, which SQLite accepts, so each table only names the
		// columns the fixture fills; columns left out of an INSERT stay NULL.
		db.execSQL("CREATE TABLE lookup (lookup_id, type, value, custom_field_1, custom_field_2, custom_field_3, custom_field_4,"
				+ " custom_field_5, external_uid, modified)");
		db.execSQL("CREATE TABLE category (category_id, name, icon, color, external_uid, modified, flags)");
		db.execSQL("CREATE TABLE task (task_id, subject, date_start, date_end, date_start_time, date_end_time, date_alarm,"
				+ " date_completed, status, progress, importance, recur_id, recur_details, categories, note, privacy, external_uid,"
				+ " modified, project_id, context_id, starred, gtd_status, template_name, icon, color, links, priority, parent_id,"
				+ " calendar_id)");
		db.execSQL("CREATE TABLE event (event_id, subject, location, date_start, date_end, all_day, attendees, alarm, status, note,"
				+ " recur_id, categories, privacy, exception_id, external_uid, modified, template_name, icon, color, links,"
				+ " calendar_id, time_zone, time_zone_end)");
		db.execSQL("CREATE TABLE recur (recur_id, parent_id, parent_type, type, interval, time_start, time_end, pattern_start,"
				+ " pattern_end, occurrences, day_of_week_mask, day_of_month, month_of_year, instance, modified, time_zone)");
		// Lookup ids 7 and 8 are the values task 1 references through context_id and project_id;
		// the test later expects a folder titled 'Garden'.
		db.execSQL("INSERT INTO lookup (lookup_id, type, value) VALUES (7, 1, '@Office'), (8, 2, 'Garden')");
		// The category name matches the text 'Urgent' in task 1's categories column, and the test
		// expects a tag link for that task.
		db.execSQL("INSERT INTO category (category_id, name, color) VALUES (3, 'Urgent', '255')");
		// Task 1 points at recurrence 5 through recur_id; the test expects its rule to contain
		// FREQ=WEEKLY and COUNT=4, the count matching occurrences 4.
		db.execSQL("INSERT INTO recur (recur_id, type, interval, occurrences, day_of_week_mask) VALUES (5, 1, 2, 4, 34)");
		// Times come from the current clock in milliseconds, so task 1's alarm lies 3600000 ms,
		// one hour, after its due time, and the event lasts one hour.
		long now = System.currentTimeMillis();
		// Task 2 carries zeros in its date, recurrence and context columns and parent_id 1, so
		// after import its parentId must equal the new id of 'Plant roses'.
		db.execSQL("INSERT INTO task (task_id, subject, date_end, date_alarm, importance, recur_id, recur_details, categories,"
				+ " project_id, context_id, starred, parent_id) VALUES (1, 'Plant roses', " + now + ", " + (now + 3600000)
				+ ", 2, 5, 1, 'Urgent', 8, 7, 1, 0), (2, 'Buy seeds', 0, 0, 1, 0, 0, '', 8, 0, 0, 1)");
		// Task 3 has a template_name; the first test expects no task titled 'Template row' after
		// import.
		db.execSQL("INSERT INTO task (task_id, subject, template_name) VALUES (3, 'Template row', 'tpl')");
		// The event's alarm is the text '15'; the test expects a reminder with minutes 15 on the
		// imported 'Harvest'.
		db.execSQL("INSERT INTO event (event_id, subject, date_start, date_end, all_day, alarm, recur_id) VALUES (4, 'Harvest', "
				+ now + ", " + (now + 3600000) + ", 0, '15', 0)");
		// setVersion writes SQLite's user_version, and close releases the file before the service
		// opens it.
		db.setVersion(18);
		db.close();
	}

	/**
	 * Asserts the query returned at least one row and leaves the cursor on it; callers read
	 * columns directly and must close the cursor.
	 */
	private static Cursor query(ContentResolver cr, android.net.Uri uri, String[] projection, String selection) {
		Cursor c = cr.query(uri, projection, selection, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/** Starts the import as the service command does and waits for its finish report. */
	private static void runImport(Application app) throws Exception {
		// A one-element array lets the anonymous receiver set a flag this method can read, since
		// captured locals must be effectively final.
		final boolean[] finished = new boolean[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The |= keeps the flag true once any broadcast carried the finished message id;
				// later reports cannot clear it.
				finished[0] |= intent.getIntExtra("messageId", 0) == R.string.message_importing_finished;
			}
		}, new IntentFilter(ImportService.ACTION_REPORT_PROGRESS));
		// buildService creates the service, and startCommand hands it this intent with the command
		// value this test uses to start the import.
		Intent intent = new Intent(app, ImportService.class).putExtra("serviceCommand", 1);
		Robolectric.buildService(ImportService.class, intent).create().startCommand(0, 1);
		// Polls up to 300 times at 20 ms, about 6 seconds of real time, idling the main looper
		// each round so queued broadcasts reach the receiver; the assert fails if the finished
		// report never came.
		for (int i = 0; i < 300 && !finished[0]; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(finished[0]);
	}

	/** The next test's app starts without this one's settings and database singletons, and without its old database. */
	@After
	public void resetSingletons() throws Exception {
		// Background tasks are awaited first so none touches prefs or the database after they are
		// reset.
		com.gardaza.core.Singletons.awaitAsyncTasks();
		// With mSingleton null, the next getInstance builds a Prefs for the next test's
		// application.
		ReflectionHelpers.setStaticField(com.gardaza.prefs.Prefs.class, "mSingleton", null);
		com.gardaza.core.Singletons.resetDatabase();
		// Without this, the next makeOldDatabase would find the tables already there, and its
		// CREATE TABLE statements have no IF NOT EXISTS.
		new File(ImportEngine.PI2_DB_PATHNAME).delete();
	}

	@Test
	public void importsOldVersionDatabase() throws Exception {
		makeOldDatabase();
		Application app = RuntimeEnvironment.getApplication();
		runImport(app);

		ContentResolver cr = app.getContentResolver();
		// The folder's new id is read first so the task's folderId can be compared with it.
		Cursor folder = query(cr, PIContract.PIFolders.CONTENT_URI, new String[] { "_id" }, "folder_title='Garden'");
		long folderId = folder.getLong(0);
		folder.close();
		Cursor roses = query(cr, PIContract.PITasks.CONTENT_URI,
				new String[] { "_id", "folderId", "importance", "starred", "rrule", "has_alarm" }, "title='Plant roses'");
		long rosesId = roses.getLong(0);
		assertEquals(folderId, roses.getLong(1));
		// Old importance 2 is expected as 3, and starred 1 stays 1.
		assertEquals(3, roses.getInt(2));
		assertEquals(1, roses.getInt(3));
		// The rule text is the assert message, so a failure shows the rrule actually produced.
		assertTrue(roses.getString(4), roses.getString(4).contains("FREQ=WEEKLY") && roses.getString(4).contains("COUNT=4"));
		assertEquals(1, roses.getInt(5));
		roses.close();
		Cursor seeds = query(cr, PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "title='Buy seeds'");
		assertEquals(rosesId, seeds.getLong(0));
		seeds.close();
		// query asserts a row exists, so this only checks that at least one tag link exists for
		// the imported 'Plant roses'.
		Cursor tags = query(cr, PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_id" }, "task_id=" + rosesId);
		tags.close();
		Cursor event = query(cr, PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "_id" }, "title='Harvest'");
		// The reminder is looked up by the imported event's id, which is why the event cursor
		// stays open until after this query.
		Cursor reminder = query(cr, PIOwnCalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" },
				"event_id=" + event.getLong(0));
		assertEquals(15, reminder.getInt(0));
		reminder.close();
		event.close();
		// Queried directly rather than through query(), which asserts a row exists; here zero rows
		// is the expected result.
		Cursor template = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title='Template row'", null, null);
		assertEquals(0, template.getCount());
		template.close();
	}

	/** A subtask the user already has keeps its parent, even when the parent's id is also an old task's id. */
	@Test
	public void importKeepsTheParentsOfExistingTasks() throws Exception {
		makeOldDatabase();
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		// The task goes into the calendar stored as defaultTaskCalendar in the fresh prefs.
		ContentValues task = new ContentValues();
		task.put("title", "Mow the lawn");
		task.put("calendar_id", com.gardaza.prefs.Prefs.getInstance(app).getLong("defaultTaskCalendar"));
		long mowId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		assertEquals(1, mowId); // the id of the old task 'Plant roses'
		// The same ContentValues is reused, so the second insert keeps calendar_id, replaces the
		// title and adds parentId.
		task.put("title", "Trim the edges");
		task.put("parentId", mowId);
		long trimId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		// The import now brings in old parent_id 1 while an existing task already holds id 1.
		runImport(app);

		Cursor trim = query(cr, PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "_id=" + trimId);
		// 'Trim the edges' must still point at 'Mow the lawn', id 1, not at the imported 'Plant
		// roses'.
		assertEquals(mowId, trim.getLong(0));
		trim.close();
		Cursor seeds = query(cr, PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "title='Buy seeds'");
		Cursor roses = query(cr, PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title='Plant roses'");
		// The imported subtask must point at the new id of 'Plant roses', which differs from 1
		// because 'Mow the lawn' holds that id.
		assertEquals(roses.getLong(0), seeds.getLong(0));
		roses.close();
		seeds.close();
	}
}
