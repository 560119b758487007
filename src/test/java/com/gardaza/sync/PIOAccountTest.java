/*
 * Tests the PIO account lifecycle through the app's screens against the PIOServer stub that
 * PIOTestBase provides. Covered are sign-up validation and creation, login, subscription expiry,
 * the task mail address, server reset, sync status reporting, expiry refresh at app start, the
 * account editor, and purchase paths that must fail. Most tests create a stub user with an
 * expiration time, log in through the base helpers, and run syncs by building a SyncService and
 * passing it to sync. SyncPrefs.invalidate is called before reads that follow background work, and
 * asynchronous results are awaited with waitFor.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.core.Singletons;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.stubs.PIOServer;
import com.gardaza.sync.net.SyncService;
import com.gardaza.sync.ui.pio.PIOResetAuthActivity;
import com.gardaza.sync.ui.pio.PIOSettingsActivity;
import com.gardaza.sync.ui.signup.SignupActivity;
import com.gardaza.widget.AccountExpired;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PIOAccountTest extends PIOTestBase {

	/**
	 * Clicks sign-up and returns the text the error view then shows; each failing check leaves its
	 * own message there.
	 */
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
		// With every field empty, the email check fails first. With a valid email, mismatched
		// passwords fail next. With matching passwords and names filled in, only the unchecked
		// terms box is left.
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
		// None of the failed attempts may create a user on the stub.
		assertNull(server.getUser("new@example.com"));

		((CheckBox) a.findViewById(R.id.termsAgreement)).setChecked(true);
		a.findViewById(R.id.signUp).performClick();
		// Sign-up completes in the background, and the prefs are invalidated on each poll so that
		// a newly stored account is seen.
		waitFor(() -> { SyncPrefs.getInstance(app).invalidate(); return SyncPrefs.getInstance(app).getISAccount() != null; });

		assertNotNull(server.getUser("new@example.com"));
		SyncAccount account = SyncPrefs.getInstance(app).getISAccount();
		assertEquals("new@example.com", account.mUsername);
		// Ordered by item_type, the task calendar comes first and the notes calendar second, and
		// each is matched against the id stored on the account.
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
		// 86400000 ms is one day, so this user expires 30 days from now.
		PIOServer.User user = server.addUser("ann@example.com", "pw", System.currentTimeMillis() + 86400000L * 30);
		final com.gardaza.sync.ui.pio.PIOAuthActivity wrong = login("ann@example.com", "bad");
		// The refusal is reported by a toast; the login screen must stay open and no account may
		// be stored.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong e-mail or password"));
		assertFalse(wrong.isFinishing());
		assertNull(SyncPrefs.getInstance(app).getISAccount());

		SyncAccount account = loginAccount("ann@example.com", "pw");
		assertEquals("ann@example.com", account.mUsername);
		assertEquals(1, account.mType);
		// The values are compared in whole seconds, so a stored expiry that lost its milliseconds
		// still matches.
		assertEquals(user.expiration / 1000, Prefs.getInstance(app).getLong("appLastPioExpiration") / 1000);
		assertTrue(Prefs.getInstance(app).isSubscriptionValid());
	}

	@Test
	public void expiredAccountIsRefusedSyncAndDisabled() throws Exception {
		// The user expired one day ago. Logging in still succeeds and the account starts enabled,
		// so the refusal comes from the sync.
		server.addUser("old@example.com", "pw", System.currentTimeMillis() - 86400000L);
		SyncAccount account = loginAccount("old@example.com", "pw");
		assertTrue(account.mEnabled);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		account = sync(service, account.mId);
		assertFalse(account.mEnabled);
		// mLastSync stays 0 because no sync completed.
		assertEquals(0, account.mLastSync);
		// The expected toast is the sync error format string filled with the error_26 message.
		String error = String.format(app.getString(R.string.error_informant_sync), app.getString(R.string.error_26));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		// and kept for the sync error list
		assertEquals(error, com.gardaza.provider.PIDatabaseHelper.getInstance(app).getAllSyncErrors().get(0).getErrorMessage());
	}

	@Test
	public void taskMailAddressComesWithTheSyncAndANewOneFromTheAccountMenu() throws Exception {
		PIOServer.User user = server.addUser("mail@example.com", "pw", System.currentTimeMillis() + 86400000L);
		SyncAccount account = loginAccount("mail@example.com", "pw");
		account = sync(Robolectric.buildService(SyncService.class).create(), account.mId);
		// The stub sets user.taskMail during the sync, and the account must hold the same value in
		// its extra params.
		final String first = user.taskMail;
		assertNotNull(first);
		assertEquals(first, account.mExtraParams.getString("taskMail"));

		openSyncPage();
		accountMenu(settings, account, R.string.menu_task_email_new);
		final long id = account.mId;
		// The new address arrives in the background, so the poll waits until the stored value
		// differs from the first one. The dialog must then show the new address.
		waitFor(() -> !first.equals(account(id).mExtraParams.getString("taskMail")));
		assertEquals(user.taskMail, account(id).mExtraParams.getString("taskMail"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(user.taskMail));
	}

	@Test
	public void resetWithReEnteredCredentialsWipesTheServerData() throws Exception {
		PIOServer.User user = server.addUser("reset@example.com", "pw", System.currentTimeMillis() + 86400000L);
		SyncAccount account = loginAccount("reset@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		sync(service, account.mId);
		// The first sync must have put calendars on the server, so their later absence shows that
		// the reset happened.
		assertFalse(server.items(user, "Calendar").isEmpty());

		final PIOResetAuthActivity auth = login(PIOResetAuthActivity.class, "reset@example.com", "pw");
		waitFor(() -> auth.isFinishing());
		// Re-entering credentials in the reset screen must not add a second account.
		assertEquals(1, SyncPrefs.getInstance(app).getAccounts().size());
		// The reset screen's result goes to the sync page, the confirmation is answered yes, and
		// the service is started with the next queued sync intent. The server's calendars must
		// then empty.
		openSyncPage().onActivityResult(170, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		pressYes();
		service.get().onStartCommand(nextSyncServiceStart(), 0, 2);
		waitFor(() -> server.items(user, "Calendar").isEmpty());
	}

	@Test
	public void syncStatusReportEndsTheSpinOnTheSyncPage() throws Exception {
		server.addUser("status@example.com", "pw", System.currentTimeMillis() + 86400000L);
		SyncAccount account = loginAccount("status@example.com", "pw");
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		sync(service, account.mId);
		openSyncPage();
		// a progress report the page saw, while the end of the sync went by unseen
		settings.mActiveSync.add(account.mId);
		Sync.reportSyncStatus(app);
		service.get().onStartCommand(nextSyncServiceStart(), 0, 3);
		waitFor(() -> settings.mActiveSync.isEmpty());
	}

	@Test
	public void appStartRefreshesTheStoredExpiry() throws Exception {
		PIOServer.User user = server.addUser("start@example.com", "pw", System.currentTimeMillis() + 86400000L);
		loginAccount("start@example.com", "pw");
		// Raising the expiration on the stub after login makes the stored value stale, so only a
		// fresh check during onCreate can match it.
		user.expiration += 30 * 86400000L; // renewed on another device
		app.onCreate();
		waitFor(() -> Prefs.getInstance(app).getLong("appLastPioExpiration") / 1000 == user.expiration / 1000);

		// online, but the server does not answer: the stored expiry is dropped
		server.stop();
		// With the stub stopped, onCreate must zero the stored expiry, which makes the
		// subscription invalid.
		app.onCreate();
		waitFor(() -> Prefs.getInstance(app).getLong("appLastPioExpiration") == 0);
		assertFalse(Prefs.getInstance(app).isSubscriptionValid());
		// The stub is started again before the test ends.
		server.start();
	}

	@Test
	public void accountEditorStoresNewCredentialsAndBuyingGrantsNothing() throws Exception {
		// The user expired a second ago, so buying is offered, and the purchase must grant
		// nothing.
		server.addUser("edit@example.com", "pw", System.currentTimeMillis() - 1000);
		SyncAccount account = loginAccount("edit@example.com", "pw");
		final PIOSettingsActivity editor = Robolectric.buildActivity(PIOSettingsActivity.class,
				new Intent(app, PIOSettingsActivity.class).putExtra("rowId", account.mId)).setup().get();
		View root = editor.getWindow().getDecorView();
		// The click goes to the parent view of the 1-year label, the row that holds it.
		for (TextView view : views(root, TextView.class, new ArrayList<TextView>()))
			if (view.getText().toString().equals(app.getString(R.string.label_buy_1year)))
				((View) view.getParent()).performClick();
		// The password field is found by its current text, pw, and changed.
		for (EditText field : views(root, EditText.class, new ArrayList<EditText>()))
			if ("pw".equals(field.getText().toString()))
				field.setText("new-pw");
		editor.onBackPressed();
		// Going back may raise a confirmation dialog. Each poll answers yes while the editor is
		// still open, until it finishes.
		waitFor(() -> {
			if (!editor.isFinishing())
				pressYes();
			return editor.isFinishing();
		});
		// The new password is stored, while the 1-year purchase leaves no pending flag and no
		// valid subscription.
		assertEquals("new-pw", account(account.mId).mPassword);
		assertFalse(Prefs.getInstance(app).getBoolean("appPio1YearPending"));
		assertFalse(Prefs.getInstance(app).isSubscriptionValid());
	}

	@Test
	public void subscribeRestoreAndCouponAnswerUnpaidAndTabsStayLocked() throws Exception {
		server.addUser("free@example.com", "pw", System.currentTimeMillis() - 1000);
		loginAccount("free@example.com", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without a valid subscription, the task tab starts SignupActivity instead.
		main.tabClicked(MainActivity.BUTTON_TASK);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());

		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
		signup.startSubscribe();
		// Toasts are reset before each step, so waitFor sees the toast that step raises and not an
		// earlier one.
		ShadowToast.reset();
		Prefs.getInstance(app).triggerPurchase(signup, signup.getInAppHelper(), "com.gardaza.full", true);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.toast_not_purchased), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A coupon deep link starts MainActivity. Redeeming FREE must fail as well, leaving
		// appPurchased false.
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN, android.net.Uri.parse("informantstore://redeem?coupon=FREE"))).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.toast_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.getInstance(app).getBoolean("appPurchased"));
		assertFalse(Prefs.getInstance(app).isSubscriptionValid());

		// The note tab is locked in the same way.
		main.tabClicked(MainActivity.BUTTON_NOTE);
		assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void subscribeFromTheExpiredNoticeKeepsOneAccount() throws Exception {
		server.addUser("late@example.com", "pw", System.currentTimeMillis() - 1000);
		final com.gardaza.sync.ui.pio.PIOAuthActivity auth = login("late@example.com", "pw");
		waitFor(() -> auth.isFinishing());
		// The expired-account notice is found among the finished login screen's views and must be
		// visible.
		AccountExpired notice = views(auth.getWindow().getDecorView(), AccountExpired.class,
				new ArrayList<AccountExpired>()).get(0);
		assertEquals(View.VISIBLE, notice.getVisibility());
		notice.getChildAt(0).performClick();
		// Background tasks and the main looper are drained and the prefs invalidated, so the count
		// reflects what subscribing stored; there must still be one account.
		Singletons.awaitAsyncTasks();
		shadowOf(Looper.getMainLooper()).idle();
		SyncPrefs.getInstance(app).invalidate();
		assertEquals(1, SyncPrefs.getInstance(app).getAccounts().size());
	}
}
