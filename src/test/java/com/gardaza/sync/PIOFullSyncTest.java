/*
 * Runs full PIO syncs between the device's content provider and a PIOServer stub. Tests put typed
 * JSON items on the stub for a logged-in user, run SyncService through sync, and look rows up on
 * the device by _sync_id through TABLES, row and column. Device-side inserts, updates, deletes and
 * attachment files are then checked on the stub with serverItem, items and blob. Other tests cover
 * a 250-note sync, a failed sync leaving mLastServerChange and mLastSync unchanged, change
 * broadcasts after a failure, deletes in both directions, attachment edits, items with equal
 * titles or cards, and contact deletes after many contact changes.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.provider.PIProvider;
import com.gardaza.stubs.PIOServer;
import com.gardaza.sync.net.SyncService;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PIOFullSyncTest extends PIOTestBase {
	/**
	 * HOUR is in milliseconds and is used to build expiry times; DAY is the date prefix for event
	 * times.
	 */
	static final long HOUR = 3600000L;
	static final String DAY = "2030-03-04";

	/** Table of each item type on the device */
	static final Map<String, Uri> TABLES = new HashMap<>();
	static {
		TABLES.put("Calendar", PIOwnCalendarContract.Calendars.CONTENT_URI);
		TABLES.put("Event", PIOwnCalendarContract.Events.CONTENT_URI);
		TABLES.put("Exception", PIOwnCalendarContract.Events.CONTENT_URI);
		TABLES.put("Folder", PIContract.PIFolders.CONTENT_URI);
		TABLES.put("Context", PIContract.PIContexts.CONTENT_URI);
		TABLES.put("Tag", PIContract.PITags.CONTENT_URI);
		TABLES.put("Task", PIContract.PITasks.CONTENT_URI);
		TABLES.put("Note", PIContract.PINotes.CONTENT_URI);
		TABLES.put("VoiceNote", PIContract.PINotes.CONTENT_URI);
		TABLES.put("EventTemplate", PIContract.PIEventTemplates.CONTENT_URI);
		TABLES.put("TaskTemplate", PIContract.PITaskTemplates.CONTENT_URI);
		TABLES.put("Alarm", PIContract.PIReminders.CONTENT_URI);
		TABLES.put("Location", PIContract.PILocations.CONTENT_URI);
		TABLES.put("Attendee", PIContract.PIAttendees.CONTENT_URI);
		TABLES.put("Contact", PIContract.PIContacts.CONTENT_URI);
		TABLES.put("Attachment", PIContract.PIAttachments.CONTENT_URI);
		TABLES.put("SmartGroup", PIContract.PISmartGroups.CONTENT_URI);
	}

	ContentResolver cr;

	/**
	 * Starts from the uid and adds keyValues as alternating key and value. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
	 * ClassCastException.
	 */
	private static JSONObject item(String uid, Object... keyValues) throws Exception {
		JSONObject json = new JSONObject().put("uid", uid);
		for (int i = 0; i < keyValues.length; i += 2)
			json.put((String) keyValues[i], keyValues[i + 1]);
		return json;
	}

	/**
	 * Returns a cursor already on the first row with the given _sync_id, which the caller must
	 * close, or null when no row matches.
	 */
	private Cursor row(String type, String uid, String... columns) {
		Uri uri = TABLES.get(type).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		Cursor c = cr.query(uri, columns, "_sync_id=?", new String[] { uid }, null);
		if (c != null && c.moveToFirst())
			return c;
		if (c != null)
			c.close();
		return null;
	}

	/**
	 * Reads one column of the matching row as a string, and fails the test with the type and uid
	 * when no row exists.
	 */
	private String column(String type, String uid, String column) {
		Cursor c = row(type, uid, column);
		assertNotNull(type + " " + uid + " is not on the device", c);
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * Returns the first stub item of the type with a matching title, or null. optString gives ""
	 * for items without a title.
	 */
	private JSONObject serverItem(PIOServer.User user, String type, String title) {
		for (JSONObject json : server.items(user, type))
			if (title.equals(json.optString("title")))
				return json;
		return null;
	}

	@Test
	public void syncBringsServerItemsToTheDeviceAndDeviceChangesToTheServer() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("sync@example.com", "pw", System.currentTimeMillis() + 365 * 24 * HOUR);
		SyncAccount account = loginAccount("sync@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();

		// what another device stored on the server
		String start = DAY + "T09:00:00Z", end = DAY + "T10:00:00Z";
		server.putItem(user, "Calendar", item("cal1", "title", "Work", "color", "#FF0000", "tz", ""));
		server.putItem(user, "Folder", item("f1", "title", "Home", "seq", 1, "type", 0));
		server.putItem(user, "Context", item("c1", "title", "Office", "seq", 1));
		server.putItem(user, "Tag", item("t1", "title", "urgent", "color", "#00FF00"));
		server.putItem(user, "Event", item("e1", "cal", "cal1", "title", "Standup", "startDate", start, "endDate", end,
				"isAllDay", 0, "recurrence", new JSONObject().put("type", 0).put("interval", 1).put("count", 5)));
		// DAY.replace("04", "05") turns 2030-03-04 into 2030-03-05. The exception therefore
		// replaces the next day's 09:00 occurrence with 11:00 to 12:00.
		server.putItem(user, "Exception", item("x1", "event", "e1", "title", "Standup moved", "occurrence", DAY.replace("04", "05") + "T09:00:00Z",
				"occurrenceHasTime", 1, "isDeleted", 0, "startDate", DAY.replace("04", "05") + "T11:00:00Z", "endDate", DAY.replace("04", "05") + "T12:00:00Z"));
		// Task, note and template items name the fixed calendar uids InternalTaskCalendarUID and
		// InternalNotesCalendarUID. They link to other items by uid: f1, c1 and t1 here, and e1,
		// k1 and n1 below.
		server.putItem(user, "Task", item("k1", "cal", "InternalTaskCalendarUID", "title", "Buy milk", "project", "f1", "context", "c1",
				"tags", new JSONArray().put("t1")));
		server.putItem(user, "Note", item("n1", "cal", "InternalNotesCalendarUID", "title", "Idea", "note", "Write it down", "folder", "f1"));
		server.putItem(user, "VoiceNote", item("v1", "cal", "InternalNotesCalendarUID", "title", "Memo"));
		server.putItem(user, "EventTemplate", item("et1", "templateTitle", "Meeting template", "cal", "cal1", "title", "Meeting",
				"startDate", start, "endDate", end, "isAllDay", 0));
		server.putItem(user, "TaskTemplate", item("tt1", "templateTitle", "Chore template", "cal", "InternalTaskCalendarUID", "title", "Chore"));
		server.putItem(user, "Alarm", item("a1", "item", "k1", "relativeTrigger", -900, "action", 0, "seq", 0));
		server.putItem(user, "Location", item("l1", "item", "e1", "title", "Room 1", "lat", 52.5, "long", 13.4, "radius", 100));
		server.putItem(user, "Attendee", item("at1", "event", "e1", "name", "Bob", "email", "bob@example.com", "isOrganizer", 0, "status", 0));
		server.putItem(user, "Contact", item("p1", "vCard", "BEGIN:VCARD\nVERSION:3.0\nN:Doe;Carol;;;\nFN:Carol Doe\nEND:VCARD\n"));
		// The attachment's blobInfo.blobKey names this blob, whose bytes must end up in the
		// device's attachment file.
		server.putBlob("b1", "picture".getBytes("UTF-8"));
		server.putItem(user, "Attachment", item("att1", "item", "n1", "type", 1, "seq", 0, "blobInfo", new JSONObject().put("blobKey", "b1")));
		server.putItem(user, "SmartGroup", item("sg1", "title", "Starred", "entityName", "Task", "predicate", new JSONObject()));

		account = sync(service, account.mId);
		assertTrue("sync did not finish cleanly", account.mLastSync > 0);
		// Events and exceptions are checked separately below. Server items whose uid starts with
		// Internal are skipped, matching the fixed task and notes calendar uids.
		for (String type : new String[] { "Calendar", "Folder", "Context", "Tag", "Task", "Note", "VoiceNote", "EventTemplate",
				"TaskTemplate", "Alarm", "Location", "Attendee", "Contact", "Attachment", "SmartGroup" })
			for (JSONObject json : server.items(user, type))
				if (!json.getString("uid").startsWith("Internal"))
					assertNotNull(type + " " + json.getString("uid") + " did not reach the device", row(type, json.getString("uid"), "_id"));
		assertEquals("Standup", column("Event", "e1", "title"));
		assertEquals("e1", column("Exception", "x1", "original_sync_id"));
		// The downloaded blob is read back from the attachment file named by the last path segment
		// of data_uri.
		String dataUri = column("Attachment", "att1", "data_uri");
		FileInputStream in = new FileInputStream(PIProvider.getAttachmentFile(app, Uri.parse(dataUri).getLastPathSegment()));
		assertEquals("picture", new String(in.readAllBytes(), "UTF-8"));
		in.close();

		// changes made on the device
		ContentValues cv = new ContentValues();
		// One local change of each kind: insert a task and a tag, rename note n1, delete context
		// c1, and add an attachment row pointing at a file written under the name photo1.
		cv.put("title", "From the device");
		cv.put("calendar_id", account.mTaskCalendarId);
		cr.insert(PIContract.PITasks.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("tag_title", "later");
		cr.insert(PIContract.PITags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("title", "Idea, revised");
		cr.update(PIContract.PINotes.CONTENT_URI, cv, "_sync_id=?", new String[] { "n1" });
		cr.delete(PIContract.PIContexts.CONTENT_URI, "_sync_id=?", new String[] { "c1" });
		java.io.FileOutputStream out = new java.io.FileOutputStream(PIProvider.getAttachmentFile(app, "photo1"));
		out.write("snapshot".getBytes("UTF-8"));
		out.close();
		cv = new ContentValues();
		cv.put("account_id", account.mId);
		cv.put("parent_type", 1);
		// The attachment is tied to note n1 through its device _id, and the stub must see it
		// attached to uid n1.
		cv.put("parent_id", Long.parseLong(column("Note", "n1", "_id")));
		cv.put("type", 1);
		cv.put("seq", 1);
		cv.put("data_uri", PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath("photo1").build().toString());
		cr.insert(PIContract.PIAttachments.CONTENT_URI, cv);
		// changes made on the server, a second later than the last sync
		Thread.sleep(1100);
		// Task k1 is the stub's only task at this point, so get(0) returns it.
		JSONObject task = server.items(user, "Task").get(0);
		server.putItem(user, "Task", task.put("title", "Buy oat milk"));
		server.deleteItem(user, "Event", "e1");

		account = sync(service, account.mId);
		assertNotNull(serverItem(user, "Task", "From the device"));
		assertNotNull(serverItem(user, "Tag", "later"));
		assertNotNull(serverItem(user, "Note", "Idea, revised"));
		// Deleting c1 on the device must remove the stub's only context.
		assertTrue(server.items(user, "Context").isEmpty());
		// The new attachment is picked out by seq 1, since att1 has seq 0.
		JSONObject photo = null;
		for (JSONObject json : server.items(user, "Attachment"))
			if (json.getInt("seq") == 1)
				photo = json;
		assertEquals("n1", photo.getString("item"));
		assertEquals("snapshot", new String(server.blob(photo.getJSONObject("blobInfo").getString("blobKey")), "UTF-8"));
		// After the renamed note is uploaded, its dirty flag must read 0.
		assertEquals("0", column("Note", "n1", "dirty"));
		assertEquals("Buy oat milk", column("Task", "k1", "title"));
		// Event e1, deleted on the stub, must be gone from the device.
		assertNull(row("Event", "e1", "_id"));
	}

	@Test
	public void notesArriveInBatchesAcrossSessions() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("many@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("many@example.com", "pw");
		// All 250 notes must be on the device after a single call to sync.
		for (int i = 0; i < 250; i++)
			server.putItem(user, "Note", item("n" + i, "cal", "InternalNotesCalendarUID", "title", "Note " + i));
		account = sync(Robolectric.buildService(SyncService.class).create(), account.mId);
		assertTrue(account.mLastSync > 0);
		Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id LIKE 'n%'", null, null);
		assertEquals(250, c.getCount());
		c.close();
	}

	@Test
	public void aFailedSyncKeepsTheSyncMarkers() throws Exception {
		server.addUser("down@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("down@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		account = sync(service, account.mId);
		// The markers from a successful sync are kept, and the stub is then stopped so that the
		// next sync fails.
		long lastServerChange = account.mLastServerChange, lastSync = account.mLastSync;
		server.stop();
		account = sync(service, account.mId);
		assertEquals(lastServerChange, account.mLastServerChange);
		assertEquals(lastSync, account.mLastSync);
		// The failure must leave the account enabled; the stub is started again afterwards.
		assertTrue(account.mEnabled);
		server.start();
	}

	@Test
	public void dataChangesAreBroadcastAgainAfterAFailedSync() throws Exception {
		cr = app.getContentResolver();
		server.addUser("quiet@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("quiet@example.com", "pw");
		// This sync runs while the stub is down and fails before the receiver is registered.
		server.stop();
		sync(Robolectric.buildService(SyncService.class).create(), account.mId);
		server.start();
		final ArrayList<String> changed = new ArrayList<String>();
		// Collects the mDataType of each DataUpdateElement in ACTION_DATA_CHANGED broadcasts.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				for (PIProvider.DataUpdateElement e : i.<PIProvider.DataUpdateElement>getParcelableArrayListExtra("data"))
					changed.add(e.mDataType);
			}
		}, new IntentFilter(PIProvider.ACTION_DATA_CHANGED));
		ContentValues cv = new ContentValues();
		cv.put("title", "After the failed sync");
		cv.put("calendar_id", account.mTaskCalendarId);
		cr.insert(PIContract.PITasks.CONTENT_URI, cv);
		// The main looper is advanced two seconds so that a delayed broadcast can fire, and the
		// new task must be reported as "tasks".
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(changed.contains("tasks"));
	}

	@Test
	public void anEventDeletedOnTheDeviceIsDeletedOnTheNextSync() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("gone@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("gone@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		server.putItem(user, "Calendar", item("cal1", "title", "Work", "color", "#FF0000", "tz", ""));
		server.putItem(user, "Event", item("e1", "cal", "cal1", "title", "Standup", "startDate", DAY + "T09:00:00Z",
				"endDate", DAY + "T10:00:00Z", "isAllDay", 0));
		account = sync(service, account.mId);
		long lastSync = account.mLastSync;
		cr.delete(PIOwnCalendarContract.Events.CONTENT_URI, "_sync_id=?", new String[] { "e1" });
		// The 10 ms sleep lets the second sync set an mLastSync strictly above the first.
		Thread.sleep(10);
		account = sync(service, account.mId);
		assertNull(row("Event", "e1", "_id"));
		assertTrue("sync did not finish cleanly", account.mLastSync > lastSync);
	}

	@Test
	public void anAttachmentChangedOnTheServerStaysOnTheServer() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("att@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("att@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		server.putItem(user, "Note", item("n1", "cal", "InternalNotesCalendarUID", "title", "Idea"));
		server.putItem(user, "Attachment", item("att1", "item", "n1", "type", 1, "seq", 0));
		sync(service, account.mId);
		Thread.sleep(1100);
		// After the first sync, the seq of the stub's only attachment is raised to 1.
		server.putItem(user, "Attachment", server.items(user, "Attachment").get(0).put("seq", 1));
		sync(service, account.mId);
		// The sync must neither add a second attachment on the stub nor keep seq 0 on the device.
		assertEquals(1, server.items(user, "Attachment").size());
		assertEquals("1", column("Attachment", "att1", "seq"));
	}

	@Test
	public void serverItemsWithTheSameTitleOrCardAllReachTheDevice() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("twins@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("twins@example.com", "pw");
		String card = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;Carol;;;\nFN:Carol Doe\nEND:VCARD\n";
		// Each pass puts one task, one note and one contact with the same title, text or vCard,
		// under uids ending in 1 and 2. Both copies of each must get their own device row.
		for (String uid : new String[] { "1", "2" }) {
			server.putItem(user, "Task", item("k" + uid, "cal", "InternalTaskCalendarUID", "title", "Call mom"));
			server.putItem(user, "Note", item("n" + uid, "cal", "InternalNotesCalendarUID", "title", "Idea", "note", "Same"));
			server.putItem(user, "Contact", item("p" + uid, "vCard", card));
		}
		account = sync(Robolectric.buildService(SyncService.class).create(), account.mId);
		assertTrue(account.mLastSync > 0);
		for (String uid : new String[] { "k1", "k2" })
			assertNotNull(uid, row("Task", uid, "_id"));
		for (String uid : new String[] { "n1", "n2" })
			assertNotNull(uid, row("Note", uid, "_id"));
		for (String uid : new String[] { "p1", "p2" })
			assertNotNull(uid, row("Contact", uid, "_id"));
	}

	@Test
	public void contactDeletesArriveAfterABatchOfManyContactChanges() throws Exception {
		cr = app.getContentResolver();
		PIOServer.User user = server.addUser("people@example.com", "pw", System.currentTimeMillis() + 24 * HOUR);
		SyncAccount account = loginAccount("people@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		// Seven contacts, p0 to p6, are synced first; then p0 to p5 are changed and p6 is deleted
		// on the stub.
		for (int i = 0; i < 7; i++)
			server.putItem(user, "Contact", item("p" + i, "vCard", "BEGIN:VCARD\nVERSION:3.0\nFN:Person " + i + "\nEND:VCARD\n"));
		account = sync(service, account.mId);
		Thread.sleep(1100);
		for (int i = 0; i < 6; i++)
			server.putItem(user, "Contact", item("p" + i, "vCard", "BEGIN:VCARD\nVERSION:3.0\nFN:Person " + i + " B\nEND:VCARD\n"));
		server.deleteItem(user, "Contact", "p6");
		long lastSync = account.mLastSync;
		account = sync(service, account.mId);
		// The sync must finish with a later mLastSync and with p6 gone from the device.
		assertTrue("sync did not finish cleanly", account.mLastSync > lastSync);
		assertNull(row("Contact", "p6", "_id"));
	}
}
