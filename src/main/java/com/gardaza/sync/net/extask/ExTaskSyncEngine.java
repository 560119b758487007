/*
 * Runs one sync pass for an Exchange task account. It skips the pass if this account is already
 * syncing, then builds an ExchangeService from the account's credentials and URL. It loads lookup
 * tables from the content provider into public fields, and ModelExTaskFolder.syncFolders and
 * ModelExTaskTask.syncTasks receive this engine so they can reach those tables. Folders are synced
 * first and the folder index is rebuilt afterwards, so task sync sees folders created in that
 * step. An exception is logged and broadcast as an error, and reportFinish and endSync run whether
 * the pass succeeds or fails.
 */
package com.gardaza.sync.net.extask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.extask.model.ModelExTaskFolder;
import com.gardaza.sync.net.extask.model.ModelExTaskTask;

import java.net.URI;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class ExTaskSyncEngine extends BaseSyncEngine {
    /**
     * Created anew on each syncAccount call and exposed through the engine passed to the model
     * classes.
     */
    public ExchangeService mService;

    public BiMap<String, Long> mFolderIndex;

    /**
     * Maps a task's _sync_id to its local _id, limited to rows in the account's task calendar.
     */
    public BiMap<String, Long> mTaskIndex;

    public BiMap<String, Long> mTagIndex;

    /**
     * Maps a local task id to the titles of all its tags, gathered from the task-tag table.
     */
    public HashMap<Long, StringList> mTaskTagIndex;

    /**
     * Maps a local task id to its earliest reminder date; only reminders with parent_type=1 are
     * read.
     */
    public HashMap<Long, Long> mTaskReminderIndex;

    public ExTaskSyncEngine(Context context) {
        super(context);
    }

    @Override
    public void syncAccount(SyncAccount account) {
        // A second call for an account that is already syncing returns at once, without touching
        // the shared index fields.
        if (isSyncing(account.mId))
            return;

        super.syncAccount(account);

        startSync(account.mId);

        try {
            reportProgress(R.string.message_sync_authenticating, -1, -1);

            ContentResolver resolver = mCtx.getContentResolver();
            mService = new ExchangeService();

            WebCredentials creds;
            // The domain is optional: when it is missing or empty, the two-argument credentials
            // are used instead of the domain form.
            String domain = account.mExtraParams.optString(Exchange.KEY_DOMAIN, null);
            if (TextUtils.isEmpty(domain)) {
                creds = new WebCredentials(account.mUsername, account.mPassword);
            } else {
                creds = new WebCredentials(account.mUsername, account.mPassword, domain);
            }

            mService.setCredentials(creds);
            mService.setUrl(URI.create(account.mExtraParams.getString(Exchange.KEY_URI)));

            // The timestamp is taken before any data is fetched, and it is stored as mLastSync
            // only if the whole pass succeeds.
            long now = System.currentTimeMillis();

            mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
            ModelExTaskFolder.syncFolders(this);

            // Rebuilt here because folder sync may add or remove local folders, and task sync must
            // resolve against the current set.
            mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);

            // The selection is built by string concatenation with the account's task calendar id,
            // so only that calendar's tasks are indexed.
            mTaskIndex = SyncUtils.buildIndexAndCloseCursor(resolver.query(
                    PIContract.PITasks.CONTENT_URI,
                    new String[] { "_sync_id", "_id" },
                    "calendar_id=" + account.mTaskCalendarId,
                    null,
                    null));

            mTaskTagIndex = new HashMap<Long, StringList>();
            Cursor taskTagCursor = resolver.query(
                    PIContract.PITasksTags.CONTENT_URI,
                    new String[] { "task_id", "tag_title" },
                    null, null,
                    "task_id");
            if (taskTagCursor != null) {
                if (taskTagCursor.moveToFirst()) {
                    do {
                        long taskId = taskTagCursor.getLong(0);
                        String tagTitle = taskTagCursor.getString(1);

                        // A task with several tag rows gets one StringList, and each further row
                        // is appended to it; a task's first row creates the list.
                        if (mTaskTagIndex.containsKey(taskId)) {
                            mTaskTagIndex.get(taskId).add(tagTitle);
                        } else {
                            StringList taskTags = new StringList();
                            taskTags.add(tagTitle);
                            mTaskTagIndex.put(taskId, taskTags);
                        }
                    } while (taskTagCursor.moveToNext());
                }

                taskTagCursor.close();
            }

            mTaskReminderIndex = new HashMap<Long, Long>();
            // The rows are sorted by date ascending, so the first row seen for each task is its
            // earliest reminder.
            Cursor reminderCursor = resolver.query(
                    PIContract.PIReminders.CONTENT_URI,
                    new String[] { "parent_id", "date" },
                    "parent_type=1", null,
                    "date");
            if (reminderCursor != null) {
                if (reminderCursor.moveToFirst()) {
                    do {
                        long taskId = reminderCursor.getLong(0);

                        // Later, and therefore later-dated, reminders for the same task are
                        // ignored, leaving a single date per task.
                        if (!mTaskReminderIndex.containsKey(taskId)) {
                            mTaskReminderIndex.put(taskId, reminderCursor.getLong(1));
                        }

                    } while (reminderCursor.moveToNext());
                }

                reminderCursor.close();
            }

            // The tag query carries the sync-adapter flag and the account id as URI parameters,
            // and maps tag_title to the tag's _id.
            mTagIndex = SyncUtils.buildIndexAndCloseCursor(resolver.query(
                    PIContract.PITags.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter(
                                    "caller_is_syncadapter", "true")
                            .appendQueryParameter(
                                    "account_id",
                                    "" + mAccount.mId).build(),
                    new String[] { "tag_title", "_id" },
                    null, null, null));
            // Runs last because it depends on every index above being filled.
            ModelExTaskTask.syncTasks(this);

            // Reached only when no exception was thrown, so a failed pass leaves the previous
            // last-sync time in place.
            account.mLastSync = now;
            SyncPrefs.getInstance(mCtx).updateAccount(account);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "ExTask sync exception", e);
            // The error text comes from the exchange_sync error string, formatted with the
            // exception's localized message, and the account username is passed as the email
            // extra.
            mCtx.sendBroadcast(
                    new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR").putExtra("text",
                            String.format(
                                    mCtx.getString(R.string.error_exchange_sync),
                                    e.getLocalizedMessage())).putExtra("email", mAccount.mUsername)
                            .putExtra("type", "ExTask"));
        } finally {
            // Being in finally, this releases the per-account sync flag even after a failure, so
            // the isSyncing check above lets the next call through.
            reportFinish();
            endSync(account.mId);
        }
    }

}
