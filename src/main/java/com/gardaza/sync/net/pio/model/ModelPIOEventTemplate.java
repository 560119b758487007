/*
 * Maps event templates between server JSON and local content provider rows, adding a template
 * title and template-only columns to the event model it extends. syncEventTemplates runs one
 * two-way pass. It first applies server changes made since the account's last server change: it
 * removes rows the server reports deleted, then inserts or updates a matching local row for each
 * changed template. It then gathers dirty and locally deleted rows and sends deletions, creations
 * and updates to the server. msUpdater builds the provider operations used afterwards to store
 * assigned sync ids and clear the dirty flag.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;

public class ModelPIOEventTemplate extends ModelPIOEvent {

    /**
     * JSON key shared by the parsing constructor and toJson, so a template round-trips its own
     * title separately from the event title.
     */
    public static final String JSON_TEMPLATE_TITLE = "templateTitle";

    /**
     * Name of the template itself. It falls back to mTitle when the server JSON or the device row
     * does not provide one.
     */
    String mTemplateTitle;

    public ModelPIOEventTemplate() {
        super();
    }

    /**
     * The parent constructor runs first so that mTitle is already parsed for the fallback. If
     * reading the key throws, the error is logged and mTemplateTitle stays null.
     */
    public ModelPIOEventTemplate(PIJSONObject uid) {
        super(uid);
        try {
            if (uid.has(JSON_TEMPLATE_TITLE)) {
                mTemplateTitle = uid.getString(JSON_TEMPLATE_TITLE);
            } else {
                // Older templates
                mTemplateTitle = mTitle;
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Starts from the parent's JSON and adds the template title. If the put fails, it is logged
     * and the object is returned without that key.
     */
    @Override
    public PIJSONObject toJson(){
        PIJSONObject sessionInfo = super.toJson();
        try {
            sessionInfo.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return sessionInfo;
    }

    /**
     * Reads the sync id and local _id of every template row and passes the cursor to
     * SyncUtils.buildIndexAndCloseCursor, which produces the String-to-Long BiMap.
     */
    public static BiMap<String, Long> buildEventTemplateIndex(ContentResolver resolver) {
        Cursor cursor = resolver.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] {
                "_sync_id", "_id"
        }, null, null, null);
        return SyncUtils.buildIndexAndCloseCursor(cursor);
    }

    /**
     * Writes the parent's columns into the same ContentValues first, then adds template_title, so
     * both land in one insert or update.
     */
    @Override
    public void saveToDevice(Context ctx, ContentValues values) {
        super.saveToDevice(ctx, values);
        values.put("template_title", mTemplateTitle);
    }

    /**
     * Turns tag names into local tag ids through the engine's mTagIndex. Names missing from the
     * index are dropped, and an unreadable entry is logged and skipped. For example, tags
     * ["home","x"] with only "home" indexed as 7 give [7], which is stored via
     * Utils.longArrayToString. A null mTags stores the empty list. The icon is stored as is, and
     * the color is converted to device form by getDeviceColor.
     */
    public void saveExtraFieldsToDevice(PIOSyncEngine state, ContentValues values) {
        ArrayList<Long> tempTagIds = new ArrayList<Long>();
        if (null != mTags) {
            for (int nn = 0; nn < mTags.length(); ++nn) {
                try {
                    String tag = mTags.getString(nn);
                    if (state.mTagIndex.containsKey(tag)) {
                        tempTagIds.add(state.mTagIndex.get(tag));
                    }
                } catch (PIJSONException ex) {
                    GardaZaLog.logError("PIA3", "", ex);
                }
            }
        }
        values.put("template_tags", Utils.longArrayToString(tempTagIds));
        values.put("template_icon", mIcon);
        values.put("eventColor", getDeviceColor(mColor));
    }

    /**
     * The return value comes straight from the parent, and syncEventTemplates treats true as a row
     * not yet on the server. The title fallback applies only when the event title is non-empty and
     * the template title is empty. The color is replaced only when the eventColor column is
     * non-null.
     */
    @Override
    public boolean loadFromDevice(PIOSyncEngine state, ContentValues values, boolean loadAll) {
        boolean ret = super.loadFromDevice(state, values, loadAll);
        mTemplateTitle = values.getAsString("template_title");
        if (!TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mTemplateTitle)) {
            // Older templates
            mTemplateTitle = mTitle;
        }
        mTags = loadTagsFromDevice(state, Utils.stringToArray(values
                .getAsString("template_tags")));
        mIcon = values.getAsString("template_icon");
        if (values.get("eventColor") != null) {
            mColor = getServerColor(
                    values.getAsInteger("eventColor"));
        }
        return ret;
    }

    public static void syncEventTemplates(PIOSyncEngine state) {
        // Sets the class's static context from the engine before any model work in this pass.
        msCtx = state.mCtx;
        // A last server change of 0 marks the first sync, and both server-side and local deletion
        // handling are skipped for it.
        boolean initialSync = state.mAccount.mLastServerChange == 0;
        ContentResolver resolver = state.mCtx.getContentResolver();
        // Apply changed server to device
        ArrayList<ModelPIOEventTemplate> createdOrUpdated = PIONetUtils.getEventTemplates(state.mCtx,
                state.mSessionInfo, state.mAccount.mLastServerChange, state.mErrorContext);
        // Server-reported deletions remove local rows by sync id through the plain content URI,
        // before changed templates are applied.
        if (!initialSync) {
            ArrayList<String> deleted = PIONetUtils.getDeletedEventTemplates(state.mCtx,
                    state.mSessionInfo, state.mAccount.mLastServerChange, state.mErrorContext);
            for (String id : deleted) {
                String where = "_sync_id = ?";
                String args[] = new String[] {
                        id
                };
                resolver.delete(PIContract.PIEventTemplates.CONTENT_URI,
                        where, args);
            }
        }

        // A local row is matched by sync id first, then by template title. The title match lets a
        // server template take over an existing unsynced local row of the same name instead of
        // adding a duplicate. If several rows match, the first returned wins. If either query
        // returns no cursor, the template is inserted.
        for (ModelPIOEventTemplate model : createdOrUpdated) {
            // Check if template already exists
            long id = 0;
            Cursor c = resolver.query(PIContract.PIEventTemplates.CONTENT_URI,
                    new String[] { "_id" },
                    "_sync_id = ?",
                    new String[] {
                        model.getUid()
                    },
                    null);
            if (null != c) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                } else if (model.mTemplateTitle != null) {
                    // Check if a template with the same title exists
                    // If so, then use that instead
                    Cursor c2 = resolver.query(PIContract.PIEventTemplates.CONTENT_URI,
                            new String[] { "_id" },
                            "template_title=? AND _sync_id IS NULL",
                            new String[] { model.mTemplateTitle },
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

            // Builds a complete row from the model: the shared event columns, the template extras,
            // and calendar_id only when the model's calendar uid is present in mCalendarIndex.
            // Otherwise calendar_id is left out, so an update leaves that column unchanged.
            ContentValues values = new ContentValues();
            model.saveToDevice(state.mCtx, values);
            model.saveExtraFieldsToDevice(state, values);
            if (state.mCalendarIndex.containsKey(model.mCalendarUid)) {
                values.put("calendar_id",
                        state.mCalendarIndex.get(model.mCalendarUid));
            }
            Uri entryUri = PIContract.PIEventTemplates.CONTENT_URI;
            // Inserts and updates go through a URI carrying caller_is_syncadapter=true, the same
            // parameter used by the dirty and deleted queries and by msUpdater.
            Uri queryUri = entryUri.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true").build();
            // An id of 0 means neither lookup found a row. The new row's id is then parsed from
            // the last path segment of the returned URI.
            if (id == 0L) {
                // Insert new entry
                Uri newUri = resolver.insert(queryUri, values);
                if (null != newUri) {
                    id = Long.parseLong(newUri.getLastPathSegment());
                }
            } else {
                // Update template entry
                resolver.update(queryUri.buildUpon().appendPath("" + id).build(), values, null, null);
            }
        }
        // end apply changed server to device

        // Send local deletions, creations and updates to the server
        ArrayList<ParcelableEntity> updated = getModifiedEventTemplates(
                resolver);
        // Local changes are sorted into three batches: server uids to delete, models to create,
        // and models to update.
        ArrayList<BasePIOModel> created = new ArrayList<BasePIOModel>();
        ArrayList<BasePIOModel> update = new ArrayList<BasePIOModel>();
        ArrayList<String> deleted = new ArrayList<String>();

        // On the first sync, rows marked deleted locally are not reported to the server.
        if (!initialSync) {
            ArrayList<String> toBeDeleted = getDeletedEventTemplates(resolver);
            for (String uid : toBeDeleted) {
                deleted.add(uid);
            }
        }

        // Each dirty row is loaded into a fresh model, and loadFromDevice's result picks the
        // created or updated batch. The calendar uid is recovered by looking up the row's
        // calendar_id in mCalendarIndex in reverse.
        for (ParcelableEntity entity : updated) {
            ModelPIOEventTemplate model = new ModelPIOEventTemplate();
            boolean isNew = model
                    .loadFromDevice(state, entity.getEntityValues(), true);
            model.mCalendarUid = state.mCalendarIndex.getKeyByValue(
                    entity.getEntityValues().getAsLong("calendar_id"));
            if (isNew) {
                created.add(model);
            } else {
                update.add(model);
            }
        }

        // Batches are sent in order (deletions, then creations, then updates), each with the
        // account id.
        PIONetUtils.deleteEventTemplates(state.mCtx, state.mSessionInfo, deleted,
                state.mErrorContext, state.mAccount.mId);
        PIONetUtils.addEventTemplates(state.mCtx, state.mSessionInfo, created, state.mErrorContext,
                state.mAccount.mId);
        PIONetUtils.updateEventTemplates(state.mCtx, state.mSessionInfo, update,
                state.mErrorContext, state.mAccount.mId);
    }

    /**
     * Returns rows with dirty = 1 and deleted = 0, projecting the shared event columns plus the
     * four template columns that loadFromDevice reads. A null cursor yields an empty list.
     * Otherwise every entity from the template entity iterator is collected and the iterator is
     * closed.
     */
    public static ArrayList<ParcelableEntity> getModifiedEventTemplates(ContentResolver resolver) {
        ArrayList<ParcelableEntity> updated = new ArrayList<ParcelableEntity>();
        Cursor cEvents = resolver.query(
                PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true").build(),
                Utils.combine(new String[][] {
                        PROJECTION_EVENT,
                        new String[] {
                                "template_title",
                                "template_icon",
                                "template_tags",
                                "eventColor"
                        }
                }),
                "dirty = 1 AND "
                        + "deleted = 0",
                null, null);
        if (cEvents != null) {
            ParcelableEntityIterator iter = PIContract.PIEventTemplateEntity
                    .newEntityIterator(cEvents, null);
            while (iter.hasNext()) {
                updated.add(iter.next());
            }
            iter.close();
        }
        return updated;
    }

    /**
     * Lists sync ids of rows marked deleted that have a sync id. Rows deleted before ever
     * receiving one are never reported. A null cursor yields an empty list.
     */
    public static ArrayList<String> getDeletedEventTemplates(ContentResolver resolver) {
        ArrayList<String> deleted = new ArrayList<String>();
        Cursor cEvents = resolver.query(PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(),
                new String[] {
                    "_sync_id"
                },
                "deleted = 1 AND "
                        + "_sync_id IS NOT NULL",
                null, null);
        if (cEvents != null) {
            if (cEvents.moveToFirst()) {
                do {
                    deleted.add(cEvents.getString(0));
                } while (cEvents.moveToNext());
            }
            cEvents.close();
        }
        return deleted;
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }


    /**
     * After a server call, getCreatedOperation writes the server uid into _sync_id and clears
     * dirty on the row at model.mLocalId. getUpdatedOperation only clears dirty.
     * getDeletedOperation removes the row only while it is still marked deleted with that sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long id, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long id, String uid) {
            return ContentProviderOperation.newDelete(PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build())
                    .withSelection("deleted=1 AND "
                            + "_sync_id=?",
                            new String[] {
                                uid
                            }).build();
        }

        // Authority under which the operations from this creator are meant to be applied as a
        // batch.
        @Override
        public String getAuthority() {
            return "com.gardaza.data";
        }
    };
}
