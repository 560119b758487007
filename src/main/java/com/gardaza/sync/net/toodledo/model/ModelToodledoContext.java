/*
 * Keeps local contexts and Toodledo contexts in step for one account. Contexts created locally
 * without a sync id are uploaded first, and local deletions are pushed next, except on a first
 * sync. When the server reports a context edit newer than the last sync, the remote list is pulled
 * and reconciled row by row: local dirty titles win, otherwise remote titles overwrite, unknown
 * remote ids are inserted, and local rows whose id vanished remotely are deleted. Last, any rows
 * still marked modified are sent as edits. The model object converts between server JSON, provider
 * ContentValues and request parameters.
 */
package com.gardaza.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.toodledo.ToodledoNetUtils;
import com.gardaza.sync.net.toodledo.ToodledoSyncEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModelToodledoContext {

    /**
     * Toodledo's id for the context; it is empty for a local context that has not been uploaded
     * yet.
     */
    String mUid;
    String mTitle;

    /**
     * Columns requested from getModifiedContexts; the private constructor reads _sync_id and
     * context_title from them, and the add step also reads _id.
     */
    public static final String[] PROJECTION_CONTEXT = {
        "_id",
        "_sync_id",
        "context_title",
    };

    /**
     * These keys serve both for parsing server JSON and as request parameter names.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "name";

    /**
     * If a key is missing, the exception is swallowed; because "id" is read first, a missing id
     * also leaves the title null.
     */
    public ModelToodledoContext(JSONObject jsonObject) {
        try {
            mUid = jsonObject.getString(FIELD_ID);
            mTitle = jsonObject.getString(FIELD_TITLE);
        } catch (Exception e) {

        }
    }

    private ModelToodledoContext(ContentValues cv) {
        mUid = cv.getAsString("_sync_id");
        mTitle = cv.getAsString("context_title");
    }

    /**
     * Sets dirty to 0 because these values match the server. It leaves out an empty _sync_id so an
     * update cannot clear an existing one.
     */
    ContentValues toCV(long accountId) {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(mUid))
            cv.put("_sync_id", mUid);

        cv.put("context_title", mTitle);
        cv.put("dirty", 0);
        cv.put("context_account_id", accountId);

        return cv;
    }

    /**
     * Leaves out the id when it is empty, which is the form used when adding a new context.
     */
    ArrayList<BasicNameValuePair> toParams() {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (!TextUtils.isEmpty(mUid))
            params.add(new BasicNameValuePair(FIELD_ID, mUid));

        params.add(new BasicNameValuePair(FIELD_TITLE, mTitle));

        return params;
    }

    /**
     * Network calls report problems through the engine's error context; this method never checks
     * it and leaves that to syncAccount.
     */
    public static void syncContexts(ToodledoSyncEngine engine) {
        ContentResolver cr = engine.mCtx.getContentResolver();

        // Flag to determine if this is an initial sync. If this is true,
        // then we don't need to do any removals
        boolean firstSync = engine.mAccount.mLastServerChange == 0;

        // Add all new PI entries to Toodledo
        List<ParcelableEntity> entries = SyncUtils.getModifiedContexts(cr, PROJECTION_CONTEXT, engine.mAccount.mId);
        // Entries that already have a sync id are skipped here and handled by the final edit pass.
        for (ParcelableEntity entry : entries) {
            ContentValues cv = entry.getEntityValues();
            if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
                ModelToodledoContext context = new ModelToodledoContext(cv);
                String uid = ToodledoNetUtils.addContext(engine.mAccountInfo,
                                                         context.toParams(),
                                                         engine.mAccessToken,
                                                         engine.mErrorContext);
                // An empty uid means the add failed; the row is left untouched, with no sync id,
                // for a later run.
                if (!TextUtils.isEmpty(uid)) {
                    ContentValues cvNew = new ContentValues();
                    cvNew.put("_sync_id", uid);
                    cvNew.put("dirty", 0);

                    cr.update(PIContract.PIContexts.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendPath(cv.getAsString("_id")).build(), cvNew, null,
                            null);
                }
            }
        }

        // A first sync is detected when mLastServerChange is 0, since there is nothing previously
        // synced to remove.
        if (!firstSync) {
            // Remove all items in the deleted items list
            List<String> deletedEntries = SyncUtils.getDeletedContexts(cr, engine.mAccount.mId);
            for (String id : deletedEntries) {
                // The local row is removed only after the server confirms the delete; failed ids
                // stay in the deleted list.
                if (ToodledoNetUtils.deleteContext(engine.mAccountInfo, id,
                                                   engine.mAccessToken,
                                                   engine.mErrorContext)) {
                    cr.delete(PIContract.PIContexts.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .build(),
                            "_sync_id=? AND context_account_id=" + engine.mAccount.mId,
                            new String[] {
                                id
                            });
                }
            }
        }

        // If Toodledo changed since last sync, modify PI entries
        if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastContextEdit) {
            // This block runs only when the last stored server time is older than the last remote
            // context edit. For example, a stored 1000 against an edit at 1200 pulls the list,
            // while an edit at 900 skips it.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ArrayList<ModelToodledoContext> remoteEntries = ToodledoNetUtils.getContexts(engine.mAccountInfo,
                                                                                         engine.mAccessToken,
                                                                                         engine.mErrorContext);
            // Collects every remote id so the sweep below can find local rows that no longer exist
            // on the server.
            HashSet<String> remoteEntrySet = new HashSet<String>();

            for (ModelToodledoContext t : remoteEntries) {
                remoteEntrySet.add(t.mUid);
                Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {
                    "_id",
                    "context_title",
                    "dirty"
                }, "_sync_id=? AND context_account_id=" + engine.mAccount.mId,
                    new String[] {
                        t.mUid
                    }, null);

                if (c != null) {
                    long id = 0;
                    // No matching row leaves id at 0, which triggers the insert after the cursor
                    // is closed.
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                        String compTitle = c.getString(1);
                        boolean dirty = c.getInt(2) == 1;
                        // Nothing happens when the titles match. When they differ, a dirty local
                        // row wins and its title is pushed; otherwise the local row is overwritten
                        // with the remote title.
                        if (!t.mTitle.equals(compTitle)) {
                            if (dirty) {
                                // local entry has been changed, fire server update
                                t.mTitle = compTitle;
                                if (ToodledoNetUtils.editContext(engine.mAccountInfo, t.toParams(), engine.mAccessToken, engine.mErrorContext)) {
                                    // Clearing the dirty flag is queued in the batch rather than
                                    // applied now, and only after the server accepted the edit.
                                    ops.add(ContentProviderOperation.newUpdate(PIContract.PIContexts.CONTENT_URI.buildUpon()
                                            .appendQueryParameter("caller_is_syncadapter", "true")
                                            .appendPath("" + id).build())
                                            .withValue("dirty", 0).build());
                                }
                            } else {
                                // remote has been changed, update local entry
                                cr.update(PIContract.PIContexts.CONTENT_URI.buildUpon()
                                        .appendQueryParameter("caller_is_syncadapter",
                                                              "true")
                                        .appendPath("" + id)
                                        .build(), t.toCV(engine.mAccount.mId), null, null);
                            }
                        }
                    }

                    c.close();
                    if (id == 0) {
                        // The remote context is inserted with dirty 0 and this account's id.
                        cr.insert(PIContract.PIContexts.CONTENT_URI, t.toCV(engine.mAccount.mId));
                    }
                }

            }

            // Remove local entries that no longer exist on Toodledo
            Cursor c = cr.query(
                PIContract.PIContexts.CONTENT_URI, new String[] {
                    "_sync_id",
                    "_id",
                },
                "context_account_id=" + engine.mAccount.mId, null, null);

            // Rows with an empty sync id were never uploaded and are kept; any other row whose id
            // is absent from the remote set is queued for deletion.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        if (!TextUtils.isEmpty(uid) && !remoteEntrySet.contains(uid)) {
                            ops.add(ContentProviderOperation.newDelete(PIContract.PIContexts.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath("" + c.getLong(1)).build()).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
            // A batch failure is only logged, so dirty flags queued above may stay set and those
            // edits are sent again on a later run.
            if (ops.size() != 0) {
                try {
                    cr.applyBatch("com.gardaza.data", ops);
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "", e);
                }
            }
        }

        // Check for modifications in PI
        ArrayList<ParcelableEntity> pentries = SyncUtils.getModifiedContexts(cr, PROJECTION_CONTEXT, engine.mAccount.mId);
        // Re-queried after reconciliation, so this picks up rows still modified, including those
        // skipped by the upload loop because they already had a sync id.
        if (pentries.size() != 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ParcelableEntity se : pentries) {
                ModelToodledoContext mc = new ModelToodledoContext(se.getEntityValues());
                // Rows whose upload failed earlier still lack a sync id and are skipped, since an
                // edit needs the remote id.
                if (!TextUtils.isEmpty(mc.mUid)) {
                    if (ToodledoNetUtils.editContext(engine.mAccountInfo, mc.toParams(), engine.mAccessToken, engine.mErrorContext)) {
                        ops.add(ContentProviderOperation
                                .newUpdate(PIContract.PIContexts.CONTENT_URI
                                        .buildUpon()
                                        .appendQueryParameter("caller_is_syncadapter", "true")
                                        .appendPath(se.getEntityValues().getAsString("_id"))
                                        .build())
                                .withValue("dirty", 0).build());
                    }
                }
            }

            if (ops.size() != 0) {
                try {
                    cr.applyBatch("com.gardaza.data", ops);
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "", e);
                }
            }
        }

    }
}
