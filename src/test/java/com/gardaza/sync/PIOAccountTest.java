package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.stubs.PIOServer;
import com.gardaza.sync.net.SyncService;
import com.gardaza.sync.ui.signup.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PIOAccountTest extends PIOTestBase {

	private String signUpError(SignupActivity a) {
		a.findViewById(R.id.signUp).performClick();
		return ((TextView) a.findViewById(R.id.errorText)).getText().toString();
	}

	private void type(SignupActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void signUpValidatesThenCreatesAccountAndItsTwoCalendars() throws Exception {
		final SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		assertEquals(a.getString(R.string.error_email_validation), signUpError(a));
		type(a, R.id.emailEdit, "not-an-address");
		assertEquals(a.getString(R.string.error_email_validation), signUpError(a));
		type(a, R.id.emailEdit, "new@example.com");
		type(a, R.id.passwordEdit, "secret1");
		type(a, R.id.c_passwordEdit, "secret2");
		assertEquals(a.getString(R.string.error_password_not_match), signUpError(a));
		type(a, R.id.c_passwordEdit, "secret1");
		type(a, R.id.fNameEdit, "Ann");
		type(a, R.id.lNameEdit, "Lee");
		assertEquals(a.getString(R.string.error_accept_terms), signUpError(a));
		assertNull(server.getUser("new@example.com"));

		((CheckBox) a.findViewById(R.id.termsAgreement)).setChecked(true);
		a.findViewById(R.id.signUp).performClick();
		waitFor(() -> { SyncPrefs.getInstance(app).invalidate(); return SyncPrefs.getInstance(app).getISAccount() != null; });

		assertNotNull(server.getUser("new@example.com"));
		SyncAccount account = SyncPrefs.getInstance(app).getISAccount();
		assertEquals("new@example.com", account.mUsername);
		Cursor c = app.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id", "_sync_id" },
				"account_type=1", null, "item_type");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(account.mTaskCalendarId, c.getLong(0));
		assertEquals("InternalTaskCalendarUID", c.getString(1));
		c.moveToNext();
		assertEquals(account.mNoteCalendarId, c.getLong(0));
		assertEquals("InternalNotesCalendarUID", c.getString(1));
		c.close();
		// no plan was bought: the subscription stays invalid
		assertFalse(Prefs.getInstance(app).isSubscriptionValid());
	}

	@Test
	public void loginRefusesWrongPasswordAndAcceptsTheRightOne() throws Exception {
		PIOServer.User user = server.addUser("ann@example.com", "pw", System.currentTimeMillis() + 86400000L * 30);
		final com.gardaza.sync.ui.pio.PIOAuthActivity wrong = login("ann@example.com", "bad");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong e-mail or password"));
		assertFalse(wrong.isFinishing());
		assertNull(SyncPrefs.getInstance(app).getISAccount());

		SyncAccount account = loginAccount("ann@example.com", "pw");
		assertEquals("ann@example.com", account.mUsername);
		assertEquals(1, account.mType);
		assertEquals(user.expiration / 1000, Prefs.getInstance(app).getLong("appLastPioExpiration") / 1000);
		assertTrue(Prefs.getInstance(app).isSubscriptionValid());
	}

	@Test
	public void expiredAccountIsRefusedSyncAndDisabled() throws Exception {
		server.addUser("old@example.com", "pw", System.currentTimeMillis() - 86400000L);
		SyncAccount account = loginAccount("old@example.com", "pw");
		assertTrue(account.mEnabled);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		account = sync(service, account.mId);
		assertFalse(account.mEnabled);
		assertEquals(0, account.mLastSync);
		assertEquals(String.format(app.getString(R.string.error_informant_sync), app.getString(R.string.error_26)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncFetchesTheTaskMailAddress() throws Exception {
		PIOServer.User user = server.addUser("mail@example.com", "pw", System.currentTimeMillis() + 86400000L);
		SyncAccount account = loginAccount("mail@example.com", "pw");
		account = sync(Robolectric.buildService(SyncService.class).create(), account.mId);
		assertNotNull(user.taskMail);
		assertEquals(user.taskMail, account.mExtraParams.getString("taskMail"));
	}

	@Test
	public void resetWipesTheServerData() throws Exception {
		PIOServer.User user = server.addUser("reset@example.com", "pw", System.currentTimeMillis() + 86400000L);
		SyncAccount account = loginAccount("reset@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		sync(service, account.mId);
		assertFalse(server.items(user, "Calendar").isEmpty());
		Sync.resetPIOnline(app, "reset@example.com", "pw");
		service.get().onStartCommand(nextSyncServiceStart(), 0, 2);
		waitFor(() -> server.items(user, "Calendar").isEmpty());
	}

	@Test
	public void subscribeRestoreAndCouponAnswerUnpaidAndTabsStayLocked() throws Exception {
		server.addUser("free@example.com", "pw", System.currentTimeMillis() - 1000);
		loginAccount("free@example.com", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.tabClicked(MainActivity.BUTTON_TASK);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());

		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
		signup.startSubscribe();
		ShadowToast.reset();
		Prefs.getInstance(app).triggerPurchase(signup, signup.getInAppHelper(), "com.gardaza.full", true);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.toast_not_purchased), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN, android.net.Uri.parse("informantstore://redeem?coupon=FREE"))).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.toast_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.getInstance(app).getBoolean("appPurchased"));
		assertFalse(Prefs.getInstance(app).isSubscriptionValid());

		main.tabClicked(MainActivity.BUTTON_NOTE);
		assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
