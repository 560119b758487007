/*
 * Runs one complete sync of an account against Toodledo. It authenticates first, then hands this
 * engine to the folder, context, task and note model classes in that order, and each of them reads
 * the shared public fields set here. Between steps it rebuilds lookup maps from the local
 * provider: folder and context ids, tag titles per task, the earliest reminder per task, and tag
 * titles. All of these are in place before task sync starts. A fatal error at any checkpoint is
 * thrown into the catch block, which broadcasts an error message, and the finally block always
 * releases the account.
 */
package com.gardaza.sync.net.toodledo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.toodledo.model.ModelToodledoContext;
import com.gardaza.sync.net.toodledo.model.ModelToodledoFolder;
import com.gardaza.sync.net.toodledo.model.ModelToodledoNote;
import com.gardaza.sync.net.toodledo.model.ModelToodledoTask;
import com.gardaza.sync.net.toodledo.model.ToodledoAccountInfo;

import java.util.HashMap;

/**
 * Its state lives in public fields because the model classes read it directly from the engine
 * passed to them.
 */
public class ToodledoSyncEngine extends BaseSyncEngine {

    /**
     * Read from the account's extra params only after getAccountInfo returns, so it holds any
     * token refreshed during authentication.
     */
    public String mAccessToken;
    public ToodledoAccountInfo mAccountInfo;
    /**
     * A fresh instance is made for each run and passed to every network call; isFatal() is checked
     * after each step, and mError drives the choice of error message.
     */
    public ToodledoNetUtils.ErrorContext mErrorContext;

    /**
     * Built from the provider right after folder sync, so it also holds rows that sync just
     * inserted.
     */
    public BiMap<String, Long> mFolderIndex;
    public BiMap<String, Long> mContextIndex;
    /**
     * Local task id mapped to its tag titles joined by ", ", for example "home, work".
     */
    public HashMap<Long, String> mTaskTagIndex;
    /**
     * Local task id mapped to the date of its earliest reminder.
     */
    public HashMap<Long, Long> mTaskReminderIndex;
    public BiMap<String, Long> mTagIndex;

    public ToodledoSyncEngine(Context c) {
        super(c);
    }

    @Override
    public void syncAccount(final SyncAccount account) {
        // A second request for an account that is already syncing returns at once and does
        // nothing.
        if (isSyncing(account.mId)) {
            return;
        }

        super.syncAccount(account);
        startSync(account.mId);

        try {
            // Authentication
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            // Taken before any request, so the saved mLastSync marks the start of this run rather
            // than its end.
            long syncTime = System.currentTimeMillis();
            mErrorContext = new ToodledoNetUtils.ErrorContext();
            // The callback saves the account again so a token that changed during authentication
            // is kept even if a later step fails.
            mAccountInfo = ToodledoNetUtils.getAccountInfo(account.mExtraParams, mErrorContext, new Runnable() {
                @Override
                public void run() {
                    // Update account if token was changed
                    SyncPrefs.getInstance(mCtx).updateAccount(account);
                }
            });
            // A missing account info or a fatal error skips every later step, and the saved sync
            // times are left unchanged.
            if (mAccountInfo == null || mErrorContext.isFatal()) {
                throw new Exception();
            }

            mAccessToken = account.mExtraParams.getString("accessToken");

            ContentResolver cr = mCtx.getContentResolver();

            // Sync folders
            reportProgress(R.string.message_sync_projects, -1, -1);
            ModelToodledoFolder.syncFolders(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }
            mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);

            // Sync contexts
            reportProgress(R.string.message_sync_contexts, -1, -1);
            ModelToodledoContext.syncContexts(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }
            mContextIndex = SyncUtils.buildContextIndex(cr, mAccount.mId);

            // Build index of comma-separated tag titles per task
            // Map: {task id} -> {tags}
            reportProgress(R.string.message_sync_tasks, -1, -1);
            mTaskTagIndex = new HashMap<Long, String>();
            // Rows are ordered by task_id, and each new tag is appended to that task's string, so
            // tags "a" then "b" for task 7 give "a, b".
            Cursor c = cr.query(PIContract.PITasksTags.CONTENT_URI, new String[] {
                "task_id",
                "tag_title",
            }, null, null, "task_id");

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        String tag = c.getString(1);
                        if (mTaskTagIndex.containsKey(taskId)) {
                            mTaskTagIndex.put(taskId, mTaskTagIndex.get(taskId) + ", " + tag);
                        } else {
                            mTaskTagIndex.put(taskId, tag);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            mTaskReminderIndex = new HashMap<Long, Long>();
            // Sorting by date ascending lets the loop below keep only the first row it sees for
            // each parent.
            c = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] {"parent_id", "date"}, "parent_type=1", null, "date");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        // Reminders are sorted ascending, so we'll just take the first reminder,
                        // but we still need to check it exists
                        if (!mTaskReminderIndex.containsKey(taskId)) {
                            mTaskReminderIndex.put(taskId, c.getLong(1));
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // This query goes through the sync-adapter URI scoped to this account's id, unlike the
            // two queries above.
            mTagIndex = SyncUtils.buildIndexAndCloseCursor(cr.query(
                PIContract.PITags.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", "" + mAccount.mId)
                    .build(),
                new String[] {"tag_title", "_id"}, null, null, null));

            // Sync tasks
            ModelToodledoTask.syncTasks(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }

            // Sync notes
            reportProgress(R.string.message_sync_notes, -1, -1);
            // Note sync has no throw checkpoint; its fatal errors are caught only by the check
            // below.
            ModelToodledoNote.syncNotes(this);

            // After a fatal error the account is still saved, but with its old sync times, so the
            // next run fetches the same server changes again.
            if (!mErrorContext.isFatal()) {
                // Save last sync time
                account.mLastServerChange = mAccountInfo.getServerTime();
                account.mLastSync = syncTime;
            }

            SyncPrefs.getInstance(mCtx).updateAccount(account);

        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
            // The "Excessive Tokens" error gets its own string resource; every other failure puts
            // the exception's localized message into a generic sync-error text.
            if ("Excessive Tokens".equals(mErrorContext.mError)) {
                mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
                    .putExtra("stringResource", R.string.error_sync_toodledo_excessive_tokens)
                    .putExtra("email", mAccount.mUsername)
                    .putExtra("type", "Toodledo"));
            } else {
                mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
                    .putExtra("text", String.format(mCtx.getString(R.string.error_toodledo_sync),
                                                    e.getLocalizedMessage()))
                    .putExtra("email", mAccount.mUsername)
                    .putExtra("type", "Toodledo"));
            }

        }

        finally {
            // This runs on success and on failure alike, so endSync always releases the account
            // for later runs.
            reportFinish();
            endSync(account.mId);
        }

    }
}
