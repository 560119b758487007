/*
 * Robolectric tests of core rules: text formatting, note identity, assembly of task entities, day
 * colours, the maintenance migration of old event metadata, batched writes to two preference
 * files, and JSON parsing. Each test starts from reset Singletons and a tasks provider that has
 * already answered a query, and tearDown clears the Singletons. Rows are inserted straight through
 * provider URIs, then read back through model classes, entity iterators or raw cursors.
 */
package com.gardaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelNote;
import com.gardaza.shared.DaysAssist;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Singletons.reset(app);
		cr = app.getContentResolver();
		// The cursor is closed at once; only the query's side effect of bringing the provider up
		// matters.
		cr.query(PIContract.PITasks.CONTENT_URI, null, null, null, null).close(); // the data provider is up, as in a started process
	}

	@After
	public void tearDown() throws Exception {
		Singletons.clear();
	}

	@Test
	public void plainTextStaysPlainAndHtmlKeepsItsLineBreaks() {
		assertFalse(UtilsText.isHtml("Buy milk\nand bread"));
		assertEquals("Buy milk\nand bread", UtilsText.formatCS("Buy milk\nand bread").toString());
		assertTrue(UtilsText.isHtml("a <b>bold</b> word"));
		// Formatting HTML keeps the newline as a line break and drops the tags, so "a\n<b>x</b>"
		// becomes "a\nx".
		assertEquals("a\nx", UtilsText.formatCS("a\n<b>x</b>").toString());
		assertEquals("x", UtilsText.emojiToString("x"));
	}

	@Test
	public void aNoteLoadedTwiceIsTheSameNote() {
		ContentValues note = new ContentValues();
		note.put("title", "Twice");
		note.put("calendar_id", com.gardaza.prefs.Prefs.getInstance(app).getLong("defaultNoteCalendar"));
		long id = ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, note));
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		list.add(ModelNote.loadNote(app, id));
		// remove relies on equals, so two ModelNote objects loaded separately for one id must
		// compare equal for the removal to succeed.
		assertTrue(list.remove(ModelNote.loadNote(app, id)));
	}

	@Test
	public void locationDescriptionReachesTheTaskEntity() {
		ContentValues task = new ContentValues();
		task.put("title", "With place");
		task.put("calendar_id", com.gardaza.prefs.Prefs.getInstance(app).getLong("defaultTaskCalendar"));
		long taskId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		ContentValues location = new ContentValues();
		// A location is tied to its owner by parent_id together with parent_type.
		location.put("parent_id", taskId);
		location.put("parent_type", PIContract.PILocations.PARENT_TYPE_TASK);
		location.put("title", "Office");
		location.put("desc", "Main street 1");
		cr.insert(PIContract.PILocations.CONTENT_URI, location);

		Cursor c = cr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, taskId), null, null, null, null);
		// The iterator builds the task entity from the cursor and the resolver, adding related
		// rows as sub-values; the location is picked out by its sub-value URI.
		com.gardaza.contract.shared.ParcelableEntityIterator it = PIContract.PITaskEntity.newEntityIterator(c, cr);
		ParcelableEntity entity = it.next();
		it.close();
		String desc = null;
		for (android.content.Entity.NamedContentValues sub : entity.getSubValues())
			if (sub.uri.equals(PIContract.PILocations.CONTENT_URI))
				desc = sub.values.getAsString("desc");
		assertEquals("Main street 1", desc);
	}

	@Test
	public void changingADayColorKeepsOneRow() {
		// For a day three days ahead the colour is written twice, the second time with the flag
		// true. The query by date must find one row holding the later colour, so the second write
		// replaces the first.
		int jd = UtilsDate.getTodayJulianDay() + 3;
		DaysAssist.getInstance(app).insertDayColor(jd, 0xff00ff00, false);
		DaysAssist.getInstance(app).insertDayColor(jd, 0xffff0000, true);
		// Day-info rows are looked up by the date from julianDayToDate(jd), not by the julian day
		// itself.
		Cursor c = cr.query(PIContract.PIDayInfo.CONTENT_URI, new String[] { "dayColor" }, "date=?",
				new String[] { String.valueOf(UtilsDate.julianDayToDate(jd)) }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(0xffff0000, c.getInt(0));
		c.close();
	}

	@Test
	public void maintenanceMovesOldEventMetadataIntoNoteProperties() {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Mine");
		cal.put("account_name", "PIO Calendar");
		cal.put("account_type", "LOCAL");
		cal.put("calendar_access_level", 700);
		cal.put("visible", 1);
		// The calendar is added as a sync adapter, with caller_is_syncadapter and the account name
		// and type as query parameters on the calendars URI.
		Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", "LOCAL").build();
		long calendarId = ContentUris.parseId(cr.insert(calUri, cal));
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", "Old event");
		event.put("dtstart", System.currentTimeMillis());
		event.put("dtend", System.currentTimeMillis() + 3600000L);
		event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		// The old layout: the user's text, then a marker framed by en dashes, then a JSON block
		// holding an icon and a tag list.
		event.put("description", "Bring cake\u2013\u2013GardaZaMetaData\u2013\u2013\n{\"icon\":\"star\",\"tags\":\"1,2\"}");
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));

		// Idling the main looper after the broadcast lets maintenance run before the event is read
		// back.
		app.sendBroadcast(new Intent("com.gardaza.ACTION_DO_MAINTENANCE"));
		shadowOf(Looper.getMainLooper()).idle();

		Cursor c = cr.query(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, eventId),
				new String[] { "description" }, null, null, null);
		assertTrue(c.moveToFirst());
		String description = c.getString(0);
		c.close();
		assertFalse(description, description.contains("GardaZaMetaData"));
		// After the move the marker is gone and the values are properties inside the notes text,
		// read by the names "Icon" and "Tags"; the stored tags "1,2" come back joined by
		// TAG_SEPARATOR.
		assertEquals("star", PICalendarContractUtils.getPropertyFromNotes(description, "Icon"));
		assertEquals("1" + PICalendarContractUtils.TAG_SEPARATOR + "2", PICalendarContractUtils.getPropertyFromNotes(description, "Tags"));
	}

	@Test
	public void settingsChangedTogetherInTwoPrefsFilesAreBothSaved() {
		// Both preference objects batch their writes; the files are checked after one second, so a
		// change in one file must not drop the other's pending write.
		com.gardaza.prefs.Prefs.getInstance(app).setBoolean("editOnTap", true);
		com.gardaza.prefs.RatioPrefs.getInstance(app).setFloat("appMonthRatioP", 0.4f);
		shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // the batched prefs are written
		assertTrue(app.getSharedPreferences(com.gardaza.prefs.Prefs.MAIN_PREFS_FILE, 0).getBoolean("editOnTap", false));
		assertEquals(0.4f, app.getSharedPreferences(com.gardaza.prefs.RatioPrefs.RATIO_PREFS_FILE, 0)
				.getFloat("appMonthRatioP", 0), 0);
	}

	@Test
	public void aCutOffJsonReplyIsASyntaxError() {
		// One reply is cut off inside an array and one inside an object; each must throw
		// PIJSONException, and a parse that returns normally fails with the reply as message.
		for (String reply : new String[] { "{\"daily\":{\"data\":[", "{\"daily\":{" }) {
			try {
				new com.gardaza.shared.json.PIJSONObject(reply);
				org.junit.Assert.fail(reply);
			} catch (com.gardaza.shared.json.PIJSONException e) {
				// expected
			}
		}
	}
}
