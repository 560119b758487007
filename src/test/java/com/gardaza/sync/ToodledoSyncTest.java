/*
 * Tests the Toodledo account flow against a local ToodledoServer whose base URL is set for each
 * test. It covers adding an account through the OAuth screen, renewing its tokens from the account
 * menu, a two-way sync that must refresh an expired token exactly once, and a denied
 * authorization. authorize takes the request that the settings screen started, fetches the URL its
 * WebView loaded with redirects off, and feeds the Location header back to the WebView client; the
 * result then goes back to settings. addAccount runs openSyncPage first, so settings is set before
 * authorize reads it.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.stubs.ToodledoServer;
import com.gardaza.sync.net.toodledo.ToodledoURL;
import com.gardaza.sync.ui.toodledo.ToodledoOAuthActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToodledoSyncTest extends SyncSettingsTestBase {
	/**
	 * Created for each test; tests turn on its pro flag, seed and read its items, and compare its
	 * token request counter.
	 */
	ToodledoServer server;

	@Before
	public void startServer() throws Exception {
		// The new account's username must come out as the email given here.
		server = new ToodledoServer("me@example.com");
		System.setProperty(ToodledoURL.PROP_BASE_URL, server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The authorize page the settings screen opened, its redirect, and the code handed back to the settings screen */
	void authorize() throws Exception {
		// The next activity that settings started for a result must be the OAuth screen; its
		// intent is reused to build that screen and to send the result back.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(ToodledoOAuthActivity.class.getName(), started.intent.getComponent().getClassName());
		ToodledoOAuthActivity oauth = Robolectric.buildActivity(ToodledoOAuthActivity.class, started.intent).setup().get();
		WebView web = org.robolectric.util.ReflectionHelpers.getField(oauth, "mWebView");
		// The URL the WebView was given is fetched here with redirects off, so the server's
		// redirect stays in the Location header.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		// The redirect is handed to the client as a navigation, and the screen must finish with
		// RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
	}

	/** Settings > Sync > add account > Toodledo: the authorize page, the token exchange, "sync completed?" yes */
	SyncAccount addAccount() throws Exception {
		chooseNewAccount(openSyncPage(), 0);
		authorize();
		// The account is stored only after the dialogs are confirmed, so buttons are pressed until
		// it appears.
		pressPositiveUntil(() -> lastAccount(7) != null);
		return lastAccount(7);
	}

	@Test
	public void addAccount_exchangesCodeAndMakesCalendars_requestTokensRenewsThem() throws Exception {
		SyncAccount account = addAccount();
		assertEquals("me@example.com", account.mUsername);
		// Kept so that the renewal below can be detected as a change of the stored token.
		String token = account.mExtraParams.getString("accessToken");
		assertNotNull(token);
		assertEquals(2, count(PIContract.PICalendars.CONTENT_URI, "account_type=2"));

		// Request tokens starts the same OAuth round again, which authorize then completes.
		com.gardaza.sync.PIOTestBase.accountMenu(settings, account, R.string.menu_request_tokens);
		authorize();
		waitFor(() -> !token.equals(lastAccount(7).mExtraParams.getString("accessToken")));
		assertEquals(app.getString(R.string.toast_account_updated), ShadowToast.getTextOfLatestToast());
		// Still one account: the renewal updates the existing account instead of adding a second
		// one.
		assertEquals(1, SyncPrefs.getInstance(app).getAccounts().size());
	}

	@Test
	public void twoWaySync_withRefusedTokenRefreshedOnce() throws Exception {
		SyncAccount account = addAccount();
		server.pro = true;
		// put returns the new item's id, which links the task to its folder and context and the
		// subtask to its parent.
		String folder = server.put("folders", new JSONObject().put("name", "Work"));
		String context = server.put("contexts", new JSONObject().put("name", "Office"));
		String parent = server.put("tasks", new JSONObject().put("title", "Report").put("folder", folder)
				.put("context", context).put("tag", "urgent").put("star", 1).put("priority", 2)
				.put("duedate", 1767225600L).put("repeat", "FREQ=WEEKLY").put("meta", ""));
		server.put("tasks", new JSONObject().put("title", "Charts").put("parent", parent).put("meta", ""));
		server.put("notes", new JSONObject().put("title", "Ideas").put("text", "more charts").put("folder", folder));
		// The tokens are expired and the request count is read before the sync, so exactly one
		// refresh is expected.
		server.expireTokens();
		int tokenRequests = server.tokenRequests;

		account = sync(account.mId);

		assertEquals(tokenRequests + 1, server.tokenRequests);
		assertEquals("Work", queryString(PIContract.PIFolders.CONTENT_URI, "folder_title", "_sync_id='" + folder + "'"));
		assertEquals(1, count(PIContract.PITasks.CONTENT_URI, "title='Report' AND starred=1 AND rrule IS NOT NULL AND endDate>0"));
		String parentId = queryString(PIContract.PITasks.CONTENT_URI, "_id", "title='Report'");
		// The subtask's parentId must equal the local _id of its parent row, not the server's id.
		assertEquals(parentId, queryString(PIContract.PITasks.CONTENT_URI, "parentId", "title='Charts'"));
		assertEquals("urgent", queryString(PIContract.PITasksTags.CONTENT_URI, "tag_title", null));
		assertEquals("more charts", queryString(PIContract.PINotes.CONTENT_URI, "note", "title='Ideas'"));

		// A new local task, marked dirty in the account's task calendar, is sent on the next sync.
		ContentValues cv = new ContentValues();
		cv.put("title", "Call back");
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("dirty", 1);
		app.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, cv);
		Thread.sleep(1100);
		sync(account.mId);
		String sent = null;
		// Finds the server's id of the uploaded task; the local row must then store it as
		// _sync_id.
		for (JSONObject t : server.items("tasks").values())
			if (t.getString("title").equals("Call back"))
				sent = t.getString("id");
		assertNotNull(sent);
		assertEquals(sent, queryString(PIContract.PITasks.CONTENT_URI, "_sync_id", "title='Call back'"));
	}

	@Test
	public void authorize_deniedRedirectWithoutState_cancels() throws Exception {
		// Built without an intent; a redirect that carries an error but no state must cancel the
		// screen and finish it.
		ToodledoOAuthActivity oauth = Robolectric.buildActivity(ToodledoOAuthActivity.class).setup().get();
		WebView web = org.robolectric.util.ReflectionHelpers.getField(oauth, "mWebView");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://redirect.example/authorize?error=access_denied");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
		assertTrue(oauth.isFinishing());
	}
}
