/*
 * Base for sync engines that broadcasts progress, finish and error intents using SyncService's
 * ACTION_REPORT_* actions. A set of account ids marks which syncs are running: startSync adds an
 * id and endSync removes it. reportSyncStatus reports progress while any id remains in the set and
 * reports finish when the set is empty. syncAccount here only records the account that the
 * progress and finish broadcasts name.
 */
package com.gardaza.sync.net;

import android.content.Context;
import android.content.Intent;

import com.gardaza.contract.model.SyncAccount;

import java.util.HashSet;

public class BaseSyncEngine {

	public Context mCtx;

	/**
	 * Account ids between startSync and endSync; adding an id twice or removing one that is absent
	 * changes nothing.
	 */
	public HashSet<Long> mIsSyncing;

	public SyncAccount mAccount;

	public BaseSyncEngine(Context ctx) {
		// Keeps the application context so the engine does not hold on to the caller's context.
		mCtx = ctx.getApplicationContext();
		mIsSyncing = new HashSet<Long>();
	}

	public void syncAccount(SyncAccount account) {
		this.mAccount = account;
	}

	public boolean isSyncing() {
		return mIsSyncing.size() == 0 ? false : true;
	}

	public boolean isSyncing(long accountID) {
		return mIsSyncing.contains(accountID);
	}

	public void startSync(long accountID) {
		if (!mIsSyncing.contains(accountID)) {
			mIsSyncing.add(accountID);
		}
	}

	public void endSync(long accountID) {
		if (mIsSyncing.contains(accountID)) {
			mIsSyncing.remove(accountID);
		}
	}

	public void reportSyncStatus() {
		if (isSyncing()) {
			// All-zero values signal that a sync is still running without giving step details.
			reportProgress(0, 0, 0);
		} else {
			reportFinish();
		}
	}

	/**
	 * Returns without sending anything until syncAccount has recorded an account, because the
	 * broadcast needs its id.
	 */
	public void reportProgress(int msgId, int index, int total) {
		if (mAccount == null) {
			return;
		}
		Intent intent = new Intent(SyncService.ACTION_REPORT_PROGRESS);
		intent.putExtra("accountId", mAccount.mId);
		intent.putExtra("messageId", msgId);
		intent.putExtra("index", index);
		intent.putExtra("total", total);
		mCtx.sendBroadcast(intent);
	}

	public void reportFinish() {
		if (mAccount == null) {
			return;
		}
		Intent intent = new Intent(SyncService.ACTION_REPORT_FINISH);
		intent.putExtra("accountId", mAccount.mId);
		mCtx.sendBroadcast(intent);
	}

	/**
	 * Unlike progress and finish, this sends no account id, so it works before any account is
	 * recorded.
	 */
	public void reportError(int msgId) {
		Intent intent = new Intent(SyncService.ACTION_REPORT_ERROR);
		intent.putExtra("messageId", msgId);
		mCtx.sendBroadcast(intent);
	}
}
