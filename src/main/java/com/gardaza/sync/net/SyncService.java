/*
 * Background service that runs the commands Sync sends in "serviceCommand": 2 syncs one account, 9
 * asks every cached engine to report status, and 10 resets PI Online engines with supplied
 * credentials. Each account type has a map from account id to engine. An engine is created on that
 * account's first sync and reused afterwards for as long as the service lives. Syncs run on new
 * threads, so each map is locked while an engine is looked up or added, and readers copy the
 * values through snapshot. The service also registers a receiver that logs any ACTION_SHOW_ERROR
 * message and shows it as a toast.
 */
package com.gardaza.sync.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.evernote.EvernoteSyncEngine;
import com.gardaza.sync.net.extask.ExTaskSyncEngine;
import com.gardaza.sync.net.google.calendar.GCalSyncEngine;
import com.gardaza.sync.net.google.tasks.GTaskSyncEngine;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.toodledo.ToodledoSyncEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncService extends Service {
	
	/**
	 * Actions of the broadcasts the engines send to report progress, finish and errors.
	 */
	public static final String ACTION_REPORT_PROGRESS = "com.gardaza.sync.net.SyncService.ACTION_REPORT_PROGRESS";
	public static final String ACTION_REPORT_FINISH = "com.gardaza.sync.net.SyncService.ACTION_REPORT_FINISH";
	public static final String ACTION_REPORT_ERROR = "com.gardaza.sync.net.SyncService.ACTION_REPORT_ERROR";
	public static final String ACTION_PIO_EXPIRATION = "com.gardaza.sync.net.SyncService.ACTION_PIO_EXPIRATION";

	/**
	 * Created with the service on the main thread, so Receiver uses it to show toasts on that
	 * thread.
	 */
	public Handler mHandler = new Handler();

	private Receiver receiver;
	/**
	 * Broadcasts with this action carry their message in the "text" extra or as a string id in
	 * "stringResource".
	 */
	public static final String ACTION_SHOW_ERROR = "com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR";

	/**
	 * One engine per account id for each account type; the maps are filled only by syncAccount.
	 */
	HashMap<Long, PIOSyncEngine> mPIOEngines;
	HashMap<Long, ToodledoSyncEngine> mToodledoEngines;
	HashMap<Long, GTaskSyncEngine> mGTaskEngines;
	HashMap<Long, GCalSyncEngine> mGCalEngines;
	HashMap<Long, ExTaskSyncEngine> mExTaskEngines;
	HashMap<Long, EvernoteSyncEngine> mEvernoteEngines;

	@Override
	public void onCreate() {
		mPIOEngines = new HashMap<Long, PIOSyncEngine>();
		mToodledoEngines = new HashMap<Long, ToodledoSyncEngine>();
		mGTaskEngines = new HashMap<Long, GTaskSyncEngine>();
		mGCalEngines = new HashMap<Long, GCalSyncEngine>();
		mExTaskEngines = new HashMap<Long, ExTaskSyncEngine>();
		mEvernoteEngines = new HashMap<Long, EvernoteSyncEngine>();
		if (receiver == null) {
			receiver = new Receiver();
		}
		try {
			if (receiver != null)
			registerReceiver(receiver, new IntentFilter(ACTION_SHOW_ERROR));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the sync on a fresh thread and returns at once; the thread does nothing if the prefs
	 * hold no account with this id.
	 */
	private void syncAccount(final long accountId) {
		// We use a new thread when syncing an account, in case it somehow takes a long time
		final Thread thread = new Thread() {
			public void run() {
				final SyncPrefs prefs = SyncPrefs.getInstance(SyncService.this);
				final SyncAccount account = prefs.getAccount(accountId);
				if (account == null) {
					return;
				}
				// Clearing the flag and saving it before syncing means a doImmediateSync that runs
				// during this sync skips the account.
				account.mSyncPending = false;	// prevent immediate sync from triggering again
				prefs.updateAccount(account);
				// Account types that match no case fall through without syncing.
				switch (account.mType) {
					case 1: { // PI Online
						PIOSyncEngine engine;
						// The lock covers only the lookup or insertion, so two threads syncing one
						// account share the same engine, and the sync itself runs outside the
						// lock.
						synchronized (mPIOEngines) {
							if (mPIOEngines.containsKey(accountId)) {
								engine = mPIOEngines.get(accountId);
							} else {
								engine = new PIOSyncEngine(SyncService.this);
								mPIOEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
					case 7: { // Toodledo
						ToodledoSyncEngine engine;
						synchronized (mToodledoEngines) {
							if (mToodledoEngines.containsKey(accountId)) {
								engine = mToodledoEngines.get(accountId);
							} else {
								engine = new ToodledoSyncEngine(SyncService.this);
								mToodledoEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
					case 5: { // Google Calendar
						GCalSyncEngine engine;
						synchronized (mGCalEngines) {
							if (mGCalEngines.containsKey(accountId)) {
								engine = mGCalEngines.get(accountId);
							} else {
								engine = new GCalSyncEngine(SyncService.this);
								mGCalEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
					case 3: { // Google Tasks
						GTaskSyncEngine engine;
						synchronized (mGTaskEngines) {
							if (mGTaskEngines.containsKey(accountId)) {
								engine = mGTaskEngines.get(accountId);
							} else {
								engine = new GTaskSyncEngine(SyncService.this);
								mGTaskEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
					case 4: { // Exchange tasks
						ExTaskSyncEngine engine;
						synchronized (mExTaskEngines) {
							if (mExTaskEngines.containsKey(accountId)) {
								engine = mExTaskEngines.get(accountId);
							} else {
								engine = new ExTaskSyncEngine(SyncService.this);
								mExTaskEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
					case 6: { // Evernote
						EvernoteSyncEngine engine;
						synchronized (mEvernoteEngines) {
							if (mEvernoteEngines.containsKey(accountId)) {
								engine = mEvernoteEngines.get(accountId);
							} else {
								engine = new EvernoteSyncEngine(SyncService.this);
								mEvernoteEngines.put(accountId, engine);
							}
						}
						engine.syncAccount(account);
						break;
					}
				}
			}
		};
		// NORM_PRIORITY - 1 gives priority 4.
		thread.setPriority(Thread.NORM_PRIORITY - 1);	// slightly low priority, so we don't block the ui as much while syncing
		thread.start();
	}

	/**
	 * Copies the engines under the map's lock, so callers can iterate while sync threads add
	 * entries.
	 */
	private static <T> ArrayList<T> snapshot(HashMap<Long, T> engines) {
		synchronized (engines) {
			return new ArrayList<T>(engines.values());
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The value from the base class is returned unchanged; since the system may restart the
		// service with a null intent, the null check below is needed.
		int result = super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			final int command = intent.getIntExtra("serviceCommand", 0);

			switch (command) {
				case 2: { // sync account
					// A missing extra yields id 0 and is passed to syncAccount like any other id.
					final long accountId = intent.getLongExtra("accountId", 0);
					syncAccount(accountId);
					break;
				}
				case 9: { // report sync status
					// Only engines created by earlier syncs in this service instance respond, so
					// nothing is broadcast before the first sync.
					for (final PIOSyncEngine engine : snapshot(mPIOEngines)) {
						engine.reportSyncStatus();
					}
					for (final ToodledoSyncEngine engine : snapshot(mToodledoEngines)) {
						engine.reportSyncStatus();
					}
					for (final GTaskSyncEngine engine : snapshot(mGTaskEngines)) {
						engine.reportSyncStatus();
					}
					for (final GCalSyncEngine engine : snapshot(mGCalEngines)) {
						engine.reportSyncStatus();
					}
					for (final ExTaskSyncEngine engine : snapshot(mExTaskEngines)) {
						engine.reportSyncStatus();
					}
					for (final EvernoteSyncEngine engine : snapshot(mEvernoteEngines)) {
						engine.reportSyncStatus();
					}
					break;
				}
				case 10: { // reset PI Online
					// Moves the resets off the thread that runs onStartCommand; the credentials
					// are read from the intent once for each engine, and nothing happens if no PI
					// Online engine exists yet.
					new Thread() {
						public void run() {
							for (final PIOSyncEngine engine : snapshot(mPIOEngines)) {
								engine.resetServer(
									intent.getStringExtra("userName"),
									intent.getStringExtra("password")
								);
							}
						}
					}.start();
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// When both extras are present, "text" is used and "stringResource" is ignored.
			String text = null;
			if (intent.hasExtra("text")) {
				text = intent.getStringExtra("text");
			} else if (intent.hasExtra("stringResource")) {
				text = context.getString(intent.getIntExtra("stringResource", 0));
			}
			if (text != null) {
				GardaZaLog.logError("ERROR", text);
				// Copied into a final local because text is reassigned above and the anonymous
				// Runnable can capture only final values.
				final String lambdaText = text;
				// The toast is posted through mHandler so it is shown on the thread that created
				// the handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, lambdaText, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
