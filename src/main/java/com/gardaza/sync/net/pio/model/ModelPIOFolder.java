/*
 * Syncs one account's folders between server JSON and local content provider rows. Folders are
 * parsed from JSON by the constructor, serialized by toJson, and mapped to and from provider
 * columns by saveToDevice and loadFromDevice. syncFolders first applies server changes since the
 * account's last server change: it deletes reported folders and inserts or updates matching rows.
 * It then collects dirty and locally deleted folders through SyncUtils and sends deletions,
 * creations and updates. msUpdater builds the provider operations that record the results locally.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ModelPIOFolder extends BasePIOModel {

    public static final String JSON_TITLE = "title";

    public static final String JSON_SEQ = "seq";

    /**
     * Completion date travels as a string in JSON and is converted to and from a long by PIOUtils.
     */
    public static final String JSON_COMPLETED = "compDate";

    public static final String JSON_TYPE = "type";

    String mTitle;

    int mSeq;

    long mCompleted;

    int mType;

    /**
     * Columns requested for dirty folders; loadFromDevice reads each of these six.
     */
    public static final String[] PROJECTION_FOLDER = new String[] {
            "_id", "_sync_id", "folder_title",
            "seq", "completed",
            "folder_type",
    };

    public ModelPIOFolder() {
        super();
    }

    /**
     * Missing keys keep their defaults (null title, 0 for the numbers). An exception stops parsing
     * of any later keys and is logged.
     */
    public ModelPIOFolder(PIJSONObject uid) {
        super(uid);
        try {
            if (uid.has(JSON_TITLE)) {
                mTitle = uid.getString(JSON_TITLE);
            }
            if (uid.has(JSON_SEQ)) {
                mSeq = uid.getInt(JSON_SEQ);
            }
            if (uid.has(JSON_COMPLETED)) {
                mCompleted = PIOUtils.stringToDate(uid.getString(JSON_COMPLETED));
            }
            if (uid.has(JSON_TYPE)) {
                mType = uid.getInt(JSON_TYPE);
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Operations match rows by model.mLocalId. The delete operation also requires
     * folder_account_id to equal the id argument, so it removes only that account's deleted row
     * with the given sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long id, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long id, String uid) {
            return ContentProviderOperation.newDelete(PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build())
                    .withSelection("deleted=1 AND "
                            + "_sync_id=?"
                            + " AND " + "folder_account_id" + "=?",
                            new String[] {
                                uid, "" + id
                            }).build();
        }

        @Override
        public String getAuthority() {
            return "com.gardaza.data";
        }
    };

    public static void syncFolders(PIOSyncEngine state) {
        ContentResolver resolver = state.mCtx.getContentResolver();
        // A last server change of 0 marks the first sync, which skips both server-side and local
        // deletions.
        boolean initialSync = state.mAccount.mLastServerChange == 0;
        // Apply changed server to device
        ArrayList<ModelPIOFolder> createdOrUpdated = PIONetUtils
                .getFolders(state.mCtx, state.mSessionInfo, state.mAccount.mLastServerChange,
                        state.mErrorContext);
        if (!initialSync) {
            ArrayList<String> deleted = PIONetUtils
                    .getDeletedFolders(state.mCtx, state.mSessionInfo,
                            state.mAccount.mLastServerChange, state.mErrorContext);
            // Server deletions are limited to this account by adding the account id to the
            // selection.
            for (String id : deleted) {
                String where = "_sync_id = ?" +
                        " AND " + "folder_account_id" + "=" + state.mAccount.mId;

                String args[] = new String[] {
                        id
                };
                resolver.delete(PIContract.PIFolders.CONTENT_URI,
                        where, args);
            }
        }

        // A local row is matched by sync id within the account first, then by title within the
        // account. Unlike templates, the title lookup does not require a null sync id. getTitle
        // turns a null title into "", so the selection argument is never null. If the first cursor
        // is null, the folder is inserted.
        for (ModelPIOFolder model : createdOrUpdated) {
            // Check if folder already exists
            long id = 0;
            Cursor c = resolver.query(PIContract.PIFolders.CONTENT_URI, new String[] {
                    "_id"
            },
                    "_sync_id = ?" +
                    " AND " + "folder_account_id" + "=" + state.mAccount.mId,
                    new String[] {
                        model.getUid()
                    },
                    null);
            if (null != c) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                } else {
                    // Try getting by title
                    Cursor c2 = resolver.query(PIContract.PIFolders.CONTENT_URI, new String[] {
                            "_id"
                    },
                            "folder_title=?" +
                            " AND " + "folder_account_id" + "=" + state.mAccount.mId,
                            new String[] {
                                model.getTitle()
                            },
                            null);
                    if (c2 != null) {
                        if (c2.getCount() > 0) {
                            c2.moveToFirst();
                            id = c2.getLong(0);
                        }
                        c2.close();
                    }
                }
                c.close();
            }

            // saveToDevice writes dirty = 0, so rows taken from the server are not picked up as
            // local changes. The account id is added so the row belongs to this account.
            ContentValues values = new ContentValues();
            model.saveToDevice(values);
            values.put("folder_account_id", state.mAccount.mId);
            Uri entryUri = PIContract.PIFolders.CONTENT_URI;
            Uri queryUri = entryUri.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true").build();
            if (id == 0L) {
                // Insert new entry
                resolver.insert(queryUri, values);
            } else {
                // Update folder entry
                resolver.update(queryUri.buildUpon().appendPath("" + id).build(), values, null, null);
            }
        }
        // end apply changed server to device

        // Send local deletions, creations and updates to the server
        ArrayList<ParcelableEntity> updated = SyncUtils.getModifiedFolders(resolver,
                PROJECTION_FOLDER, state.mAccount.mId);
        ArrayList<BasePIOModel> created = new ArrayList<BasePIOModel>();
        ArrayList<BasePIOModel> update = new ArrayList<BasePIOModel>();
        ArrayList<String> deleted = new ArrayList<String>();

        // Local deletions are gathered only after the first sync, scoped to this account.
        if (!initialSync) {
            // Check for locally deleted folders
            ArrayList<String> deletedIds = SyncUtils.getDeletedFolders(resolver,
                    state.mAccount.mId);
            for (String id : deletedIds) {
                deleted.add(id);
            }
        }

        // A row without a sync id goes to the created batch with a freshly generated uid; the rest
        // go to the update batch.
        for (ParcelableEntity entity : updated) {
            ModelPIOFolder model = new ModelPIOFolder();
            boolean isNew = model.loadFromDevice(entity.getEntityValues());
            if (isNew) {
                created.add(model);
            } else {
                update.add(model);
            }
        }

        // Batches are sent in order (deletions, creations, updates), each tagged with the account
        // id.
        PIONetUtils.deleteFolders(state.mCtx, state.mSessionInfo, deleted,
                state.mErrorContext, state.mAccount.mId);
        PIONetUtils.addFolders(state.mCtx, state.mSessionInfo, created, state.mErrorContext,
                state.mAccount.mId);
        PIONetUtils.updateFolders(state.mCtx, state.mSessionInfo, update,
                state.mErrorContext, state.mAccount.mId);
    }

    /**
     * Returns "" in place of null, which the title lookup in syncFolders relies on.
     */
    public String getTitle() {
        return null == mTitle ? "" : mTitle;
    }

    @Override
    public String getLogName() {
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "folder";
    }

    /**
     * An empty or null title is sent as "...". The completion date is converted to its string form
     * by PIOUtils.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject obj = super.toJson();
        try {
            obj.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            obj.put(JSON_SEQ, mSeq);
            obj.put(JSON_COMPLETED, PIOUtils.dateToString(mCompleted));
            obj.put(JSON_TYPE, mType);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return obj;
    }

    /**
     * Writes the server-side state into provider columns and marks the row clean.
     */
    public void saveToDevice(ContentValues values) {
        values.put("_sync_id", mUid);
        values.put("folder_title", mTitle);
        values.put("seq", mSeq);
        values.put("completed", mCompleted);
        values.put("folder_type", mType);
        values.put("dirty", 0);
    }

    /**
     * Reads a dirty row back into the model and returns true when it has no sync id. In that case
     * a uid of "PIA_" plus a random UUID is generated here, but not written to the row. It reaches
     * _sync_id only through msUpdater's created operation.
     */
    public boolean loadFromDevice(ContentValues values) {
        mLocalId = values.getAsLong("_id");
        mUid = values.getAsString("_sync_id");
        // A folder without a sync id has not been sent to the server yet
        boolean isNew = TextUtils.isEmpty(mUid);
        if (isNew) {
            mUid = "PIA_" + UUID.randomUUID().toString();
        }
        mTitle = values.getAsString("folder_title");
        mSeq = values.getAsInteger("seq");
        mCompleted = values.getAsLong("completed");
        mType = values.getAsInteger("folder_type");
        return isNew;
    }
}
