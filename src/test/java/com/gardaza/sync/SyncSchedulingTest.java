/*
 * Checks when the app asks SyncService to sync: triggerSync with its immediate alarm, the periodic
 * auto alarm, a wifi connection, Sync now in an account's menu, and the main menu's sync item.
 * setUp stores one account with auto and immediate sync switched on. Each test fires alarms or
 * broadcasts, idles the main looper, and reads the requested starts with nextSyncServiceStart,
 * which consumes them, so a following assertNull proves there was no extra start.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.sync.net.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyncSchedulingTest extends PIOTestBase {
	/**
	 * The enabled account that every test expects the sync starts for.
	 */
	private SyncAccount account;

	@Before
	public void setUp() {
		account = new SyncAccount(1, 0, 0);
		account.mUsername = "auto@example.com";
		account.mPassword = "pw";
		SyncPrefs.getInstance(app).addAccount(account);
		Prefs prefs = Prefs.getInstance(app);
		// Both switches are on, so both alarms act; the first test turns syncImmediately off to
		// check the opposite case.
		prefs.setBoolean("syncAutoEnabled", true);
		prefs.setBoolean("syncImmediately", true);
	}

	/** Fires the pending alarm for action, as the alarm manager would when its time comes */
	private void fireAlarm(String action) throws Exception {
		// Keeps the last scheduled alarm whose PendingIntent action matches, so when several
		// match, the later one in the list is fired; it fails if none matches. send delivers the
		// alarm as its time would, and idling runs the receiver.
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				found = alarm;
		assertTrue("no alarm for " + action, found != null);
		found.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Consumes the next SyncService start, checks that it carries the command that sync() sends,
	 * and returns its account id, or 0 if the extra is missing. It throws if no start is queued.
	 */
	private long startedSyncAccount() {
		Intent started = nextSyncServiceStart();
		assertEquals(2, started.getIntExtra("serviceCommand", 0));
		return started.getLongExtra("accountId", 0);
	}

	@Test
	public void triggerSyncMarksAccountsAndTheImmediateAlarmSyncsThem() throws Exception {
		// triggerSync only marks the account pending; the service start comes when the immediate
		// alarm fires.
		Sync.triggerSync(app, Sync.ALL_ACCOUNTS);
		// Invalidated so the pending flag written by triggerSync is read back.
		SyncPrefs.getInstance(app).invalidate();
		assertTrue(SyncPrefs.getInstance(app).getAccount(account.mId).mSyncPending);
		fireAlarm(Sync.ACTION_IMMEDIATE_SYNC);
		assertEquals(account.mId, startedSyncAccount());
		assertNull(nextSyncServiceStart());

		// turned off, the immediate alarm starts nothing
		Prefs.getInstance(app).setBoolean("syncImmediately", false);
		// fireAlarm asserts that the immediate alarm is still scheduled, but with syncImmediately
		// off it starts nothing.
		Sync.triggerSync(app, Sync.ALL_ACCOUNTS);
		fireAlarm(Sync.ACTION_IMMEDIATE_SYNC);
		assertNull(nextSyncServiceStart());
	}

	@Test
	public void autoSyncRunsOncePerPeriodAndReschedules() throws Exception {
		Prefs prefs = Prefs.getInstance(app);
		prefs.setInt("syncFullEveryMinutes", 60);
		// The boot broadcast is what schedules the auto alarm that fireAlarm looks for.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		fireAlarm(Sync.ACTION_AUTO_SYNC);
		assertEquals(account.mId, startedSyncAccount());
		assertTrue(prefs.getLong("syncAutoLastTime") > 0);

		// within the period the next alarm syncs nothing, but is set again
		fireAlarm(Sync.ACTION_AUTO_SYNC);
		assertNull(nextSyncServiceStart());
		fireAlarm(Sync.ACTION_AUTO_SYNC);

		// a period later, a wifi connection counts as the auto alarm
		prefs.setLong("syncAutoLastTime", System.currentTimeMillis() - 3600000L);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).setPackage(app.getPackageName())
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(account.mId, startedSyncAccount());
	}

	@Test
	public void syncNowFromTheAccountMenuOrRenewalOnceThePlanRanOut() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS);
		// An expiration 30 days ahead (30 × 86,400,000 ms) lets Sync now go through.
		Prefs.getInstance(app).setLong("appLastPioExpiration", System.currentTimeMillis() + 30 * 86400000L);
		account.mLastSync = System.currentTimeMillis();
		SyncPrefs.getInstance(app).updateAccount(account);
		openSyncPage();
		accountMenu(settings, account, R.string.menu_sync_now);
		assertEquals(account.mId, startedSyncAccount());

		// An expiration one second in the past makes Sync now show the expiration dialog instead
		// of starting a sync.
		Prefs.getInstance(app).setLong("appLastPioExpiration", System.currentTimeMillis() - 1000);
		accountMenu(settings, account, R.string.menu_sync_now);
		assertNull(nextSyncServiceStart());
		assertEquals(app.getString(R.string.title_pio_expiration),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void mainMenuSyncStartsEveryEnabledAccount() throws Exception {
		// A disabled second account, stored beside the enabled one, must get no start.
		SyncAccount off = new SyncAccount(7, 0, 0);
		off.mUsername = "off@example.com";
		off.mEnabled = false;
		SyncPrefs.getInstance(app).addAccount(off);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue("the start marks the accounts for the immediate sync", account(account.mId).mSyncPending);
		// The main menu's sync item starts exactly one sync, for the enabled account; the
		// assertNull below proves the disabled account got none.
		main.itemSelected(1008);
		assertEquals(account.mId, startedSyncAccount());
		assertNull(nextSyncServiceStart());
	}
}
