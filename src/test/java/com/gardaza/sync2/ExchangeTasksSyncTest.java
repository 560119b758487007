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

}
