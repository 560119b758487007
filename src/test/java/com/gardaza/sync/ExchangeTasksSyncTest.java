/*
 * Runs the Exchange tasks account flow against an in-process EWS stub under ApacheHttpRunner. Each
 * test starts the stub and takes its URL. addAccount fills the sign-in screen's private fields by
 * reflection, with auto-detection off and that URL, clicks the login-labelled button and waits for
 * the saved account. Tests check the stored URI and calendar and a password change made in the
 * account editor. They also check two-way sync of folders and tasks: recurrence, edits and deletes
 * on both sides, and a device folder that keeps one server folder after a rename. server.store
 * takes a collection, an element, null or an existing id, and a parent id.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.stubs.EwsServer;
import com.gardaza.sync.ui.extask.ExTaskAuthActivity;
import com.gardaza.sync.ui.extask.ExTaskSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/* Runs with two build settings of pom.xml: javax.xml.ws:jaxws-api on the class path (ews-java-api 2.0 loads
 * javax.xml.ws.http.HTTPException, absent from Java 11+ and Android) and httpclient/httpcore ahead of android-all
 * on the test class path (android-all carries the platform's old org.apache.http.conn.ssl classes;
 * ApacheHttpRunner then loads that package from the class path). */
@RunWith(ApacheHttpRunner.class)
public class ExchangeTasksSyncTest extends SyncSettingsTestBase {
	/**
	 * Stub server, started before each test and stopped after it.
	 */
	EwsServer server;
	/**
	 * URL returned by server.start(), typed into the sign-in screen and expected back in the
	 * account's uri.
	 */
	String url;

	@Before
	public void startServer() throws Exception {
		server = new EwsServer();
		url = server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The Exchange sign-in screen with a typed server URL */
	SyncAccount addAccount() throws Exception {
		// The sign-in activity is built without an intent, as a fresh sign-in.
		ExTaskAuthActivity auth = Robolectric.buildActivity(ExTaskAuthActivity.class).setup().get();
		ReflectionHelpers.<EditText>getField(auth, "mUsername").setText("me@example.com");
		ReflectionHelpers.<EditText>getField(auth, "mPassword").setText("secret");
		ReflectionHelpers.<android.widget.CheckBox>getField(auth, "mAuto").setChecked(false);
		ReflectionHelpers.<EditText>getField(auth, "mServerUrl").setText(url);
		Button login = null;
		// Keeps the last button whose text equals the login label; if none matches, login stays
		// null and performClick throws.
		for (Button b : views(auth.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals(auth.getString(com.gardaza.R.string.login_btn_text)))
				login = b;
		login.performClick();
		waitFor(() -> lastAccount(4) != null);
		return lastAccount(4);
	}

	@Test
	public void addAccount_bindsTasksFolder() throws Exception {
		SyncAccount account = addAccount();
		// The typed URL must be stored as the account's uri, and exactly one calendar must match
		// account_type 4.
		assertEquals(url, account.mExtraParams.getString("uri"));
		assertEquals(1, count(PIContract.PICalendars.CONTENT_URI, "account_type=4"));
	}

	@Test
	public void accountEditor_storesNewPassword() throws Exception {
		SyncAccount account = addAccount();
		PageSync page = openSyncPage();
		// editAccount is private, so it is called by reflection with the account added above.
		ReflectionHelpers.callInstanceMethod(page, "editAccount", ReflectionHelpers.ClassParameter.from(SyncAccount.class, account));
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(ExTaskSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		ExTaskSettingsActivity editor = Robolectric.buildActivity(ExTaskSettingsActivity.class, started.intent).setup().get();
		EditText password = null;
		// The password field is found by its current text, the value typed in addAccount; if
		// several fields match, the last one wins.
		for (EditText e : views(editor.getWindow().getDecorView(), EditText.class))
			if ("secret".equals(e.getText().toString()))
				password = e;
		password.setText("changed");
		// Back from the editor brings up a confirmation; the positive button is pressed until the
		// editor finishes, and the new password is then stored.
		editor.onBackPressed();
		pressPositiveUntil(() -> editor.isFinishing());
		assertEquals("changed", lastAccount(4).mPassword);
	}

	@Test
	public void twoWaySync_foldersAndRecurringTasks() throws Exception {
		SyncAccount account = addAccount();
		// Creates a tasks folder under the stub's root; its returned id is the folder's server id.
		String folder = server.store(server.folders, server.parse("<t:TasksFolder><t:DisplayName>Home</t:DisplayName></t:TasksFolder>"),
				null, EwsServer.ROOT);
		// watering keeps the task's server id, so the later store call can replace that item.
		String watering = server.store(server.items, task("Water plants"), null, folder);

		account = sync(account.mId);

		assertEquals(folder, queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "folder_title='Home'"));
		String rrule = queryString(PIContract.PITasks.CONTENT_URI, "rrule", "title='Water plants'");
		assertNotNull(rrule);
		// The weekly Tuesday recurrence from task() must come down as FREQ=WEEKLY with BYDAY=TU.
		assertTrue(rrule, rrule.contains("FREQ=WEEKLY") && rrule.contains("BYDAY=TU"));

		// a recurring task made on the device goes up; an edit made on the server comes down
		ContentValues cv = new ContentValues();
		cv.put("title", "Pay rent");
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("folderId", queryString(PIContract.PIFolders.CONTENT_URI, "_id", "folder_title='Home'"));
		cv.put("rrule", "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=1");
		// Start and end use the same millisecond value; dirty=1 makes the task go up on the next
		// sync.
		cv.put("startDate", 1796083200000L);
		cv.put("endDate", 1796083200000L);
		cv.put("dirty", 1);
		Uri rent = app.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, cv);
		// Storing under the existing watering id changes the server item's subject, so that edit
		// must come down with the same _sync_id.
		server.store(server.items, task("Water the plants"), watering, folder);
		sync(account.mId);
		assertEquals(watering, queryString(PIContract.PITasks.CONTENT_URI, "_sync_id", "title='Water the plants'"));
		String rentId = queryString(PIContract.PITasks.CONTENT_URI, "_sync_id", "title='Pay rent'");
		EwsServer.Entry sent = server.items.get(rentId);
		assertEquals(folder, sent.parent);
		// A monthly rule on day 1 must be sent as an absolute monthly recurrence with interval 1
		// and day of month 1.
		assertTrue(xml(sent.element), xml(sent.element).contains("<t:AbsoluteMonthlyRecurrence><t:Interval>1</t:Interval><t:DayOfMonth>1</t:DayOfMonth>"));

		// an edit and a delete made on the device go up, a delete made on the server comes down
		cv.clear();
		cv.put("title", "Pay the rent");
		cv.put("dirty", 1);
		app.getContentResolver().update(rent, cv, null, null);
		// The watered-plants task is deleted through its _id URI, so the next sync must mark the
		// server item deleted.
		app.getContentResolver().delete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI,
				queryString(PIContract.PITasks.CONTENT_URI, "_id", "title='Water the plants'")), null, null);
		sync(account.mId);
		assertTrue(server.items.get(watering).deleted);
		// The same Entry object is read again after the sync, so the check relies on the stub
		// updating its element in place.
		assertTrue(xml(sent.element), xml(sent.element).contains("<t:Subject>Pay the rent</t:Subject>"));
		// Deleting on the server removes the last task, so after the next sync the account's task
		// calendar must hold no rows.
		server.delete(sent);
		sync(account.mId);
		assertEquals(0, count(PIContract.PITasks.CONTENT_URI, "calendar_id=" + account.mTaskCalendarId));
	}

	@Test
	public void folderMadeOnDevice_keepsOneServerFolder() throws Exception {
		SyncAccount account = addAccount();
		ContentValues cv = new ContentValues();
		cv.put("folder_title", "Errands");
		cv.put("folder_account_id", account.mId);
		cv.put("dirty", 1);
		Uri errands = app.getContentResolver().insert(PIContract.PIFolders.CONTENT_URI, cv);
		account = sync(account.mId);

		// a rename made on the device goes to the same server folder
		cv.clear();
		cv.put("folder_title", "Errands and shopping");
		cv.put("dirty", 1);
		app.getContentResolver().update(errands, cv, null, null);
		sync(account.mId);
		// Both titles contain "Errands", so a rename sent as a new folder would count 2 live
		// folders here instead of 1.
		int made = 0;
		for (EwsServer.Entry e : server.folders.values())
			if (!e.deleted && xml(e.element).contains("Errands"))
				made++;
		assertEquals(1, made);
		// The device folder must also carry the server id written back by the first sync.
		assertNotNull(queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "_id=" + errands.getLastPathSegment()));
	}

	/** A high-importance task due and repeating on Tuesdays from 1 Dec 2026, as the server keeps it */
	org.w3c.dom.Element task(String subject) throws Exception {
		return server.parse("<t:Task><t:Subject>" + subject + "</t:Subject><t:Body BodyType=\"Text\">twice a week</t:Body>"
				+ "<t:Importance>High</t:Importance><t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval>"
				+ "<t:DaysOfWeek>Tuesday</t:DaysOfWeek></t:WeeklyRecurrence><t:NoEndRecurrence><t:StartDate>2026-12-01Z</t:StartDate>"
				+ "</t:NoEndRecurrence></t:Recurrence><t:DueDate>2026-12-01T00:00:00Z</t:DueDate>"
				+ "<t:StartDate>2026-12-01T00:00:00Z</t:StartDate></t:Task>");
	}

	/**
	 * Serialises the element with an identity Transformer, so tests can search its XML as text.
	 */
	static String xml(org.w3c.dom.Element e) throws Exception {
		java.io.StringWriter out = new java.io.StringWriter();
		javax.xml.transform.TransformerFactory.newInstance().newTransformer()
				.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(out));
		return out.toString();
	}
}
