package com.gardaza.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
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

/* Needs two build changes before it can run: javax.xml.ws:jaxws-api on the class path (ews-java-api 2.0 loads
 * javax.xml.ws.http.HTTPException, absent from Java 11+ and Android) and httpclient/httpcore ahead of android-all
 * on the test class path (android-all carries the platform's old org.apache.http.conn.ssl classes;
 * ApacheHttpRunner then loads that package from the class path). */
@org.junit.Ignore("needs jaxws-api and httpclient ahead of android-all on the test class path")
@RunWith(ApacheHttpRunner.class)
public class ExchangeTasksSyncTest extends Sync2TestBase {
	EwsServer server;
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
		ExTaskAuthActivity auth = Robolectric.buildActivity(ExTaskAuthActivity.class).setup().get();
		ReflectionHelpers.<EditText>getField(auth, "mUsername").setText("me@example.com");
		ReflectionHelpers.<EditText>getField(auth, "mPassword").setText("secret");
		ReflectionHelpers.<android.widget.CheckBox>getField(auth, "mAuto").setChecked(false);
		ReflectionHelpers.<EditText>getField(auth, "mServerUrl").setText(url);
		Button login = null;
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
		assertEquals(url, account.mExtraParams.getString("uri"));
		assertEquals(1, count(PIContract.PICalendars.CONTENT_URI, "account_type=4"));
	}

	@Test
	public void accountEditor_storesNewPassword() throws Exception {
		SyncAccount account = addAccount();
		PageSync page = openSyncPage();
		ReflectionHelpers.callInstanceMethod(page, "editAccount", ReflectionHelpers.ClassParameter.from(SyncAccount.class, account));
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(ExTaskSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		ExTaskSettingsActivity editor = Robolectric.buildActivity(ExTaskSettingsActivity.class, started.intent).setup().get();
		EditText password = null;
		for (EditText e : views(editor.getWindow().getDecorView(), EditText.class))
			if ("secret".equals(e.getText().toString()))
				password = e;
		password.setText("changed");
		editor.onBackPressed();
		pressPositiveUntil(() -> editor.isFinishing());
		assertEquals("changed", lastAccount(4).mPassword);
	}

	@Test
	public void twoWaySync_foldersAndRecurringTasks() throws Exception {
		SyncAccount account = addAccount();
		String folder = server.store(server.folders, server.parse("<t:TasksFolder><t:DisplayName>Home</t:DisplayName></t:TasksFolder>"),
				null, EwsServer.ROOT);
		server.store(server.items, server.parse("<t:Task><t:Subject>Water plants</t:Subject>"
				+ "<t:Body BodyType=\"Text\">twice a week</t:Body><t:Importance>High</t:Importance>"
				+ "<t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Tuesday</t:DaysOfWeek></t:WeeklyRecurrence>"
				+ "<t:NoEndRecurrence><t:StartDate>2026-12-01Z</t:StartDate></t:NoEndRecurrence></t:Recurrence>"
				+ "<t:DueDate>2026-12-01T00:00:00Z</t:DueDate><t:StartDate>2026-12-01T00:00:00Z</t:StartDate>"
				+ "</t:Task>"), null, folder);

		account = sync(account.mId);

		assertEquals(folder, queryString(PIContract.PIFolders.CONTENT_URI, "_sync_id", "folder_title='Home'"));
		String rrule = queryString(PIContract.PITasks.CONTENT_URI, "rrule", "title='Water plants'");
		assertNotNull(rrule);
		assertTrue(rrule, rrule.contains("WEEKLY"));

		ContentValues cv = new ContentValues();
		cv.put("title", "Pay rent");
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("folderId", queryString(PIContract.PIFolders.CONTENT_URI, "_id", "folder_title='Home'"));
		cv.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=1");
		cv.put("startDate", 1796083200000L);
		cv.put("endDate", 1796083200000L);
		cv.put("dirty", 1);
		app.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, cv);
		sync(account.mId);
		EwsServer.Entry sent = null;
		for (EwsServer.Entry e : server.items.values())
			if (e.element.getTextContent().contains("Pay rent"))
				sent = e;
		assertNotNull(sent);
		assertEquals(folder, sent.parent);
		assertTrue(EwsServerText.of(sent.element), EwsServerText.of(sent.element).contains("Recurrence"));
	}

	static class EwsServerText {
		static String of(org.w3c.dom.Element e) throws Exception {
			java.io.StringWriter out = new java.io.StringWriter();
			javax.xml.transform.TransformerFactory.newInstance().newTransformer()
					.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(out));
			return out.toString();
		}
	}
}
