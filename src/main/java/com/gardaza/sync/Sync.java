/*
 * Schedules sync alarms and starts per-account syncs by sending command intents to SyncService.
 * Two one-shot alarm broadcasts drive the cycle: ACTION_AUTO_SYNC fires ten minutes out and
 * ACTION_IMMEDIATE_SYNC fires ten seconds out. SyncReceiver handles both and re-arms the auto
 * alarm each time. The launchers send the service "serviceCommand" values 2, 9 and 10, which its
 * onStartCommand switch decodes. doFullSync starts every enabled account, while doImmediateSync
 * starts only accounts whose syncPending flag is set. triggerSync sets that flag through the
 * content provider, and SyncService clears it when a sync begins.
 */
package com.gardaza.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.gardaza.PI;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.SyncService;

import java.util.ArrayList;

public class Sync {
	public static final String GOOGLE_SYNC_APP_NAME = "GardaZaAndroid/4.0";
	/**
	 * SQL selections on the sync accounts table, meant as the whereClause of triggerSync;
	 * ALL_ACCOUNTS, TASK_ACCOUNTS and NOTE_ACCOUNTS are the same clause.
	 */
	public static final String ALL_ACCOUNTS = "account_type!=0";
	public static final String PIO_ACCOUNTS = "account_type=1";
	
	/**
	 * Matches types 1 and 5, which the SyncService switch labels PI Online and Google Calendar.
	 */
	public static final String EVENT_ACCOUNTS = "account_type=1 OR account_type=5";
	public static final String TASK_ACCOUNTS = "account_type!=0";
	public static final String NOTE_ACCOUNTS = "account_type!=0";
	/**
	 * Broadcast actions for the two alarms; SyncReceiver branches on them, and because the actions
	 * differ, the pending intents built from them never cancel each other.
	 */
	public static final String ACTION_AUTO_SYNC = "com.gardaza.sync.ACTION_AUTO_SYNC";
	public static final String ACTION_IMMEDIATE_SYNC = "com.gardaza.sync.ACTION_IMMEDIATE_SYNC";
	
	/**
	 * Arms a single one-shot alarm rather than a repeating one, so the cycle continues only
	 * because SyncReceiver calls this again after every auto or immediate broadcast.
	 */
	public static void rescheduleAuto(final Context ctx) {
		try {
			final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			final Intent syncIntent = new Intent(ACTION_AUTO_SYNC);
			PI.setComponentName(syncIntent);

			PendingIntent pendingIntent;
			// FLAG_IMMUTABLE exists only from API 23, so older devices build the same pending
			// intent with no flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getBroadcast(ctx, 0, syncIntent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getBroadcast(ctx, 0, syncIntent, 0);
			}
			// Cancels any alarm already set with an equal intent before setting the new one, so
			// repeated calls push the trigger time forward instead of stacking alarms.
			am.cancel(pendingIntent);

			final long oneMinute = 60 * 1000;
			// For example, a current time of 1,000,000 ms gives 1,000,000 + 600,000 = 1,600,000
			// ms.
			final long triggerTime = System.currentTimeMillis() + oneMinute * 10; // every 10 minutes
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "Sync.rescheduleAuto()", ex);
		}
	}

	/**
	 * Follows the same cancel-then-set pattern as rescheduleAuto with a ten-second delay, so
	 * several triggerSync calls in quick succession collapse into one broadcast ten seconds after
	 * the last call.
	 */
	public static void rescheduleImmediate(final Context ctx) {
		try {
			final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			final Intent syncIntent = new Intent(ACTION_IMMEDIATE_SYNC);
			PI.setComponentName(syncIntent);

			PendingIntent pendingIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getBroadcast(ctx, 0, syncIntent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getBroadcast(ctx, 0, syncIntent, 0);
			}
			am.cancel(pendingIntent);

			// always wait at least 10 seconds before trying an immediate sync
			final long triggerTime = System.currentTimeMillis() + 10000;
			am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "Sync.rescheduleImmediate()", ex);
		}
	}
	
	public static void doSync(final Context ctx, final long accountId) {
		try {
			final Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 2); // sync account
			intent.putExtra("accountId", accountId);
			intent.setData(Uri.parse("account://" + accountId));
			ctx.startService(intent);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "doSync()");
		}
	}
	
	/**
	 * The service passes these credentials to every PI Online engine it has already created.
	 */
	public static void resetPIOnline(final Context ctx, final String userName, final String password) { 
		try {
			final Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 10); // reset PI Online
			intent.putExtra("userName", userName);
			intent.putExtra("password", password);
			ctx.startService(intent);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "resetPIOnline()");
		}
	}

	/**
	 * Makes each cached engine broadcast either progress or finish.
	 */
	public static void reportSyncStatus(final Context ctx) {
		try {
			final Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 9); // report sync status
			ctx.startService(intent);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "reportSyncStatus()");
		}
	}
	
	/**
	 * Returns false only when no accounts are configured; it returns true when offline with
	 * nothing started, after starting syncs, and after a logged exception.
	 */
	public static boolean doFullSync(final Context ctx) {
		if (!Utils.isOnline(ctx)) {
			return true;
		}
		try {
			final SyncPrefs prefs = SyncPrefs.getInstance(ctx);
			prefs.invalidate();
			final ArrayList<SyncAccount> accounts = prefs.getAccounts();
			if (accounts.size() == 0) {
				return false;
			}
			for (final SyncAccount account: accounts) {
				// Disabled accounts are skipped, and each enabled account becomes a separate
				// service command.
				if (!account.mEnabled) continue;
				Sync.doSync(ctx, account.mId);
			}
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "doFullSync()", ex);
		}
		return true;
	}
	
	/**
	 * Unlike doFullSync, this also skips accounts without mSyncPending, which triggerSync sets and
	 * SyncService clears before syncing.
	 */
	public static void doImmediateSync(final Context ctx) {
		if (!Utils.isOnline(ctx)) {
			return;
		}
		try {
			final SyncPrefs prefs = SyncPrefs.getInstance(ctx);
			prefs.invalidate();
			final ArrayList<SyncAccount> accounts = prefs.getAccounts();
			for (final SyncAccount account: accounts) {
				if (!account.mEnabled || !account.mSyncPending) {
					continue;
				}
				doSync(ctx, account.mId);
			}
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "doImmediateSync()", ex);
		}
	}

	// Sets syncPending to true for accounts that match the
	// whereClause, then immediately (or close to) does a sync.
	public static void triggerSync(final Context ctx, final String whereClause) {
		// The whereClause is usually one of the account constants above; the resulting alarm leads
		// to doImmediateSync only when the syncAutoEnabled and syncImmediately preferences are
		// both on.
		try {
			final ContentValues cvs = new ContentValues();
			cvs.put("syncPending", 1);
			ctx.getContentResolver().update(PIContract.PISyncAccounts.CONTENT_URI, cvs, whereClause, null);
			Sync.rescheduleImmediate(ctx);
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "Sync.triggerSync()", ex);
		}
	}
}
