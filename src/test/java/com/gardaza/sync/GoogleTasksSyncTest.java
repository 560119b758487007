/*
 * Tests Google Tasks sync against a GoogleServer stub whose address is stored under
 * GoogleAuth.PROP_ROOT_URL before each test. An account is added through the sync settings page by
 * registering a com.google account with the shadow AccountManager and choosing it in the picker
 * dialog. The tests check that adding makes a task calendar and that lists and tasks on the stub
 * reach the folder and task tables. They also check that a task inserted on the device is uploaded
 * and gets its ids written back.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.widget.RadioButton;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.stubs.GoogleServer;
import com.gardaza.sync.ui.google.GoogleAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleTasksSyncTest.PlayServicesPresent.class)
public class GoogleTasksSyncTest extends SyncSettingsTestBase {
	GoogleServer server;

	@Before
	public void startServer() throws Exception {
		server = new GoogleServer();
		System.setProperty(GoogleAuth.PROP_ROOT_URL, server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Play services count as present (the device's services are out of reach of a test) */
	@Implements(GooglePlayServicesUtil.class)
	public static class PlayServicesPresent {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context ctx) {
			return 0;
		}
	}

	/** Settings > Sync > add account > Google Tasks, picking the device's Google account */
	SyncAccount addAccount() throws Exception {
		// The account is registered before the sync page opens, and the picker's first radio
		// button must show it.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
		chooseNewAccount(openSyncPage(), 1);
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		RadioButton me = views(picker.getWindow().getDecorView(), RadioButton.class).get(0);
		assertEquals("me@gmail.com", me.getText().toString());
		me.performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Adding finishes asynchronously, so lastAccount(3) is polled until it returns the new
		// account.
		waitFor(() -> lastAccount(3) != null);
		return lastAccount(3);
	}

	@Test
	public void addAccount_makesTaskCalendar() throws Exception {
		SyncAccount account = addAccount();
		assertEquals("me@gmail.com", account.mUsername);
		// Exactly one calendar row must match both the account's mTaskCalendarId and the
		// account_type filter.
		assertEquals(1, count(PIContract.PICalendars.CONTENT_URI, "account_type=3 AND _id=" + account.mTaskCalendarId));
	}

	@Test
	public void twoWaySync_listsAndTasks() throws Exception {
		SyncAccount account = addAccount();
		server.put("lists", new JSONObject().put("title", "My Tasks"));
		String list = server.put("lists", new JSONObject().put("title", "Groceries"));
		// The id that put returns for Milk becomes Butter's parent, so Butter must arrive with
		// parentId equal to Milk's device _id. Milk's due date must give a nonzero endDate, and
		// Butter's completed time must give a nonzero completed column.
		String parent = server.put("tasks:" + list, new JSONObject().put("title", "Milk").put("notes", "2 litres")
				.put("status", "needsAction").put("due", "2026-12-24T00:00:00.000Z"));
		server.put("tasks:" + list, new JSONObject().put("title", "Butter").put("parent", parent).put("status", "completed")
				.put("completed", "2026-12-01T10:00:00.000Z"));

		account = sync(account.mId);

		assertEquals(list, queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "folder_title='Groceries'"));
		assertEquals("2 litres", queryString(PIContract.PITasks.CONTENT_URI, "note", "title='Milk' AND endDate>0"));
		assertEquals(queryString(PIContract.PITasks.CONTENT_URI, "_id", "title='Milk'"),
				queryString(PIContract.PITasks.CONTENT_URI, "parentId", "title='Butter' AND completed>0"));

		ContentValues cv = new ContentValues();
		cv.put("title", "Bread");
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("folderId", queryString(PIContract.PIFolders.CONTENT_URI, "_id", "folder_title='Groceries'"));
		// dirty=1 marks the new row for upload on the next sync.
		cv.put("dirty", 1);
		app.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, cv);
		sync(account.mId);
		String sent = null;
		for (JSONObject t : server.items("tasks:" + list).values())
			if (t.getString("title").equals("Bread"))
				sent = t.getString("id");
		assertNotNull(sent);
		// A task's _sync_id joins the list id and the task id with a comma.
		assertEquals(list + "," + sent, queryString(PIContract.PITasks.CONTENT_URI, "_sync_id", "title='Bread'"));
	}
}
