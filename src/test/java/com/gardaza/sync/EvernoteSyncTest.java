/*
 * Runs the Evernote account flow of the sync settings page against an in-process stub server.
 * Before each test the stub starts, its host and token go into the Evernote session prefs, and it
 * gets two notebooks plus one tagged note in the second. signIn walks the add-account choice and
 * passes the OAuth activity's result back to settings. addAccount then confirms dialogs until the
 * saved account has syncTags set. Tests check the stored account, the notebook chooser, an error
 * when the server stops during setup, and two-way sync of notebooks, notes, tags and a server-side
 * expunge.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.stubs.EvernoteServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvernoteSyncTest extends SyncSettingsTestBase {
	/**
	 * Stub server, started before each test and stopped after it.
	 */
	EvernoteServer server;
	/**
	 * Second seeded notebook; tests compare its guid with the device folder's _sync_id.
	 */
	Notebook work;

	@Before
	public void startServer() throws Exception {
		server = new EvernoteServer("S=s1:U=1:token", "evuser");
		// server.start() returns the host that is stored as evernoteHost; commit writes
		// synchronously, so both values are present before any sign-in.
		app.getSharedPreferences(EvernoteSession.PREFS, 0).edit().putString("evernoteHost", server.start())
				.putString("evernoteAuthToken", server.token).commit();
		Notebook personal = new Notebook();
		personal.setName("Personal");
		server.createNotebook(server.token, personal);
		work = new Notebook();
		work.setName("Work");
		server.createNotebook(server.token, work);
		Note note = new Note();
		note.setTitle("Groceries");
		note.setNotebookGuid(work.getGuid());
		// The ENML body holds a single line, which the sync test expects to find in the device
		// note's text.
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>Buy milk</en-note>");
		note.setTagNames(Arrays.asList("home"));
		server.createNote(server.token, note);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Settings > Sync > add account > Evernote: sign-in */
	void signIn() {
		PageSync page = openSyncPage();
		chooseNewAccount(page, 2);
		// The add-account choice must have started an activity for result with the OAuth request
		// code.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, started.requestCode);
		// The OAuth activity is set up from that same intent, and its result code and intent are
		// delivered to settings as if it had finished.
		EvernoteOAuthActivity signIn = Robolectric.buildActivity(EvernoteOAuthActivity.class, started.intent).setup().get();
		shadowOf(settings).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	/** ... then all notebooks kept, tags synced */
	SyncAccount addAccount() throws Exception {
		signIn();
		// Keeps pressing the positive button of each dialog until lastAccount(6) exists and its
		// extra params have syncTags true.
		pressPositiveUntil(() -> lastAccount(6) != null && lastAccount(6).mExtraParams.getBoolean("syncTags"));
		return lastAccount(6);
	}

	@Test
	public void addAccount_choosesNotebooks_accountMenuChangesThem() throws Exception {
		SyncAccount account = addAccount();
		assertEquals("evuser", account.mUsername);
		assertEquals(server.token, account.mPassword);
		// Both seeded notebooks are kept by default.
		assertEquals(2, account.mExtraParams.getJSONArray("notebooks").length());
		assertEquals(1, count(PIContract.PICalendars.CONTENT_URI, "item_type=1 AND account_type=5"));

		com.gardaza.sync.PIOTestBase.accountMenu(settings, account, R.string.menu_notebooks);
		// Waits until the notebook dialog shows its list before clicking an item.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.performItemClick(null, 1, 1); // "Work" is no longer synced
		// Saving after the untick must leave one notebook id, expected to equal the first notebook
		// in the stub's map.
		pressPositiveUntil(() -> lastAccount(6).mExtraParams.getJSONArray("notebooks").length() == 1);
		assertEquals(server.notebooks.values().iterator().next().getGuid(), lastAccount(6).mExtraParams.getJSONArray("notebooks").getString(0));
	}

	@Test
	public void userInfoFailsAfterSave_errorIsShown() throws Exception {
		signIn();
		// The server is stopped only after the notebook list appears, so the save that follows
		// cannot reach it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		server.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// String.valueOf turns a missing toast text into "null", so the condition stays false
		// instead of throwing until an error toast appears.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Evernote sync error"));
		// No account is saved when the user-info call fails.
		assertEquals(null, lastAccount(6));
	}

	@Test
	public void twoWaySync_notebooksNotesAndTags() throws Exception {
		// sync returns the account read again after syncing, so later calls use its current ids.
		SyncAccount account = sync(addAccount().mId);

		assertEquals(work.getGuid(), queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "folder_title='Work'"));
		String text = queryString(PIContract.PINotes.CONTENT_URI, "note", "title='Groceries'");
		assertTrue(text, text.contains("Buy milk"));
		// A null selection returns the first tag row, which must be the seeded note's tag.
		assertEquals("home", queryString(PIContract.PINotesTags.CONTENT_URI, "tag_title", null));

		ContentValues cv = new ContentValues();
		cv.put("title", "Call Anna");
		cv.put("note", "about the trip");
		cv.put("calendar_id", account.mNoteCalendarId);
		// A dirty note in the account's note calendar is sent up on the next sync.
		cv.put("dirty", 1);
		app.getContentResolver().insert(PIContract.PINotes.CONTENT_URI, cv);
		sync(account.mId);
		Note sent = null;
		// Searches the stub's notes by title; sent stays null if the upload did not happen.
		for (Note n : server.notes.values())
			if (n.getTitle().equals("Call Anna"))
				sent = n;
		assertNotNull(sent);
		// The server guid must be written back to the device note as its _sync_id.
		assertEquals(sent.getGuid(), queryString(PIContract.PINotes.CONTENT_URI, "_sync_id", "title='Call Anna'"));
	}

	@Test
	public void notebookExpungedOnServer_folderLeavesDevice() throws Exception {
		SyncAccount account = sync(addAccount().mId);
		assertEquals(work.getGuid(), queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "folder_title='Work'"));

		// Removes the notebook as another client would, so the next sync must delete the matching
		// device folder.
		server.expungeNotebookAsOtherClient(work.getGuid());
		sync(account.mId);
		assertEquals(0, count(PIContract.PIFolders.CONTENT_URI, "folder_title='Work'"));
	}
}
