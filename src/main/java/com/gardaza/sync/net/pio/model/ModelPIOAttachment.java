/*
 * Converts attachment rows in the local content provider to and from the server's JSON form, and
 * runs the two-way attachment sync. syncAttachments first applies server changes: on an
 * incremental sync it removes rows the server deleted, then replaces each received attachment's
 * local row, downloading its data first when blob info is present and writing the row through
 * saveToDevice. It then pushes local changes: it sends deleted sync ids, uploads data for dirty
 * rows that have a data_uri, and splits dirty rows into new or updated by whether loadFromDevice
 * had to generate a UID. Both directions translate parent and contact references through the
 * engine's UID-to-local-id indexes, so a reference whose target is missing from those indexes is
 * lost.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.UUID;

public class ModelPIOAttachment extends BasePIOModel
{
    /**
     * JSON keys shared by the JSON constructor and toJson, so a key read from the server is
     * written back under the same name.
     */
    public static final String JSON_ITEM = "item";
    public static final String JSON_TYPE = "type";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_BLOB_INFO = "blobInfo";
    public static final String JSON_CONTACT = "contactUid";

    /**
     * Server UID of the owning item, which may be a note, event, task, event template or task
     * template; null when the parent could not be resolved.
     */
    String mCalendarItemUid;
    /**
     * Server description of the uploaded data; set only for attachments with no contact reference.
     */
    PIJSONObject mBlobInfo;
    String mContactUid;
    /**
     * Type and sequence are copied verbatim between the server JSON and the type and seq columns,
     * with no interpretation here.
     */
    int mType;
    int mSeq;

    /**
     * Builds the provider operations applied after a server round trip, and is handed out by
     * getUpdater.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
    {
        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model)
        {
            // An update only clears dirty, so the row is not sent again on the next sync.
            return ContentProviderOperation.newUpdate(PIContract.PIAttachments.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + model.mLocalId)
                    .build()).withValue("dirty", 0).build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid)
        {
            // The selection requires deleted=1 as well as the sync id, so a row with the same sync
            // id that is not marked deleted is kept.
            return ContentProviderOperation
                    .newDelete(PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
                    .withSelection("deleted=1 AND _sync_id=?",
                            new String[] { uid })
                    .build();
        }

        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model)
        {
            // A created item gets the UID it was sent with stored as its _sync_id; later syncs
            // then treat it as an update rather than a new item.
            return ContentProviderOperation
                    .newUpdate(
                            PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath("" + model.mLocalId).build())
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0).build();
        }

        @Override
        public String getAuthority()
        {
            return "com.gardaza.data";
        }

    };

    public ModelPIOAttachment()
    {
        super();
    }

    /**
     * Reads only keys that are present, so absent keys leave null or 0. An exception is logged,
     * and every field after the failing key stays unset.
     */
    public ModelPIOAttachment(PIJSONObject jo)
    {
        super(jo);
        try
        {
            if (jo.has(JSON_ITEM))
            {
                mCalendarItemUid = jo.getString(JSON_ITEM);
            }
            if (jo.has(JSON_TYPE))
            {
                mType = jo.getInt(JSON_TYPE);
            }
            if (jo.has(JSON_SEQ))
            {
                mSeq = jo.getInt(JSON_SEQ);
            }
            if (jo.has(JSON_BLOB_INFO))
            {
                mBlobInfo = jo.getJSONObject(JSON_BLOB_INFO);
            }
            if (jo.has(JSON_CONTACT))
            {
                mContactUid = jo.getString(JSON_CONTACT);
            }
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    @Override
    public String getLogType()
    {
        return "voiceNote";
    }

    @Override
    public String getLogName()
    {
        return "";
    }

    /**
     * Item, type and seq are always written; blob info and contact UID are added only when set.
     */
    @Override
    public PIJSONObject toJson()
    {
        PIJSONObject jo = super.toJson();

        try
        {
            jo.put(JSON_ITEM, mCalendarItemUid);
            jo.put(JSON_TYPE, mType);
            jo.put(JSON_SEQ, mSeq);
            if (mBlobInfo != null)
            {
                jo.put(JSON_BLOB_INFO, mBlobInfo);
            }
            if (!TextUtils.isEmpty(mContactUid))
            {
                jo.put(JSON_CONTACT, mContactUid);
            }
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "", e);
        }
        return jo;
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater()
    {
        return msUpdater;
    }

    /**
     * Fills this model from a local row and returns true when the row had no _sync_id, meaning the
     * server has never seen it; in that case a new "PIA_"-prefixed random UID is made. The caller
     * uses the result to choose between adding and updating.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv, PIJSONObject blobInfo)
    {
        // Get our local ID
        mLocalId = cv.getAsLong("_id");

        // Get our UID, and generate one if we need to
        boolean newItem = false;
        mUid = cv.getAsString("_sync_id");
        if (TextUtils.isEmpty(mUid))
        {
            mUid = "PIA_" + UUID.randomUUID().toString();
            newItem = true;
        }

        // Get our owning calendar item's UID
        int parentType = cv.getAsInteger("parent_type");
        long parentId = cv.getAsLong("parent_id");
        // Maps the parent_type code to the matching engine index and looks up the server UID by
        // local id. For example, parent_type 3 with parent_id 42, and a task index mapping "T1" to
        // 42, gives mCalendarItemUid "T1". An unknown code or an id missing from the index leaves
        // the parent UID null.
        switch (parentType)
        {
            case 1: // note
                if (engine.mNoteIndex.containsValue(parentId))
                {
                    mCalendarItemUid = engine.mNoteIndex.getKeyByValue(parentId);
                }
                break;
            case 2: // event
                if (engine.mEventIndex.containsValue(parentId))
                {
                    mCalendarItemUid = engine.mEventIndex.getKeyByValue(parentId);
                }
                break;
            case 3: // task
                if (engine.mTaskIndex.containsValue(parentId))
                {
                    mCalendarItemUid = engine.mTaskIndex.getKeyByValue(parentId);
                }
                break;
            case 4: // event template
                if (engine.mEventTemplateIndex.containsValue(parentId))
                {
                    mCalendarItemUid = engine.mEventTemplateIndex.getKeyByValue(parentId);
                }
                break;
            case 5: // task template
                if (engine.mTaskTemplateIndex.containsValue(parentId))
                {
                    mCalendarItemUid = engine.mTaskTemplateIndex.getKeyByValue(parentId);
                }
                break;
        }

        // Get our type and seq
        mType = cv.getAsInteger("type");
        mSeq = cv.getAsInteger("seq");

        // Either a contact reference or the uploaded file's blob info
        if (cv.containsKey("contact_id")
                && cv.get("contact_id") != null)
        {
            long contactId = cv.getAsLong("contact_id");
            mContactUid = engine.mContactIndex.getKeyByValue(contactId);
        }
        else
        {
            mBlobInfo = blobInfo;
        }

        return newItem;
    }

    /**
     * Fills cv for inserting a server attachment and returns false when the parent UID is in none
     * of the indexes; the caller then skips the insert. dirty is written as 0 so the inserted row
     * is not pushed back to the server as a local change.
     */
    public boolean saveToDevice(PIOSyncEngine engine, ContentValues cv, String dataUri)
    {
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);

        // Indexes are tried in the order note, task, event, task template, event template, so if
        // the same UID appeared in more than one, the first match decides the parent_type code.
        if (engine.mNoteIndex.containsKey(mCalendarItemUid))
        {
            cv.put("parent_type", 1);
            cv.put("parent_id", engine.mNoteIndex.get(mCalendarItemUid));
        }
        else if (engine.mTaskIndex.containsKey(mCalendarItemUid))
        {
            cv.put("parent_type", 3);
            cv.put("parent_id", engine.mTaskIndex.get(mCalendarItemUid));
        }
        else if (engine.mEventIndex.containsKey(mCalendarItemUid))
        {
            cv.put("parent_type", 2);
            cv.put("parent_id", engine.mEventIndex.get(mCalendarItemUid));
        }
        else if (engine.mTaskTemplateIndex.containsKey(mCalendarItemUid))
        {
            cv.put("parent_type", 5);
            cv.put("parent_id", engine.mTaskTemplateIndex.get(mCalendarItemUid));
        }
        else if (engine.mEventTemplateIndex.containsKey(mCalendarItemUid))
        {
            cv.put("parent_type", 4);
            cv.put("parent_id", engine.mEventTemplateIndex.get(mCalendarItemUid));
        }
        else
        {
            // The parent wasn't found, so this attachment can't be saved
            return false;
        }
        cv.put("type", mType);
        cv.put("seq", mSeq);
        // With a contact UID the row stores contact_id; otherwise it stores data_uri, and only
        // when a download produced one.
        if (!TextUtils.isEmpty(mContactUid))
        {
            cv.put("contact_id", engine.mContactIndex.get(mContactUid));
        }
        else
        {
            if (dataUri != null)
            {
                cv.put("data_uri", dataUri);
            }
        }

        return true;
    }

    /**
     * Columns read for dirty rows; getModifiedAttachments passes it to the query whose cursor the
     * entity iterator reads.
     */
    public static final String[] PROJECTION_ATTACHMENT = {
            "_id",
            "_sync_id",
            "account_id",
            "parent_type",
            "parent_id",
            "type",
            "seq",
            "contact_id",
            "data_uri", };

    public static void syncAttachments(PIOSyncEngine engine)
    {
        try
        {
            ContentResolver cr = engine.mCtx.getContentResolver();

            // A last-server-change value of 0 marks the first sync; the same value is also sent to
            // the server as the point to fetch changes from.
            boolean initialSync = (engine.mAccount.mLastServerChange == 0);

            // Get the attachments from the server and save them to the device
            ArrayList<ModelPIOAttachment> attachments;
            attachments = PIONetUtils.getAttachments(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);

            // Deleted items are only fetched on an incremental sync
            if (!initialSync)
            {
                // Server deletions are applied by sync id, limited to this account.
                ArrayList<String> deletedEntities = PIONetUtils.getDeletedAttachments(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange,
                        engine.mErrorContext);
                for (String deletedUid : deletedEntities)
                {
                    cr.delete(PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                            "_sync_id = ? AND "
                            + "account_id=" + engine.mAccount.mId, new String[] {
                            deletedUid });
                }
            }

            // Replace any local copy of each attachment received from the server
            for (ModelPIOAttachment attachment : attachments)
            {
                // An incoming attachment is applied as delete-then-insert rather than update, so
                // the replaced row gets a new _id.
                cr.delete(PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                        "_sync_id = ? AND " + "account_id"
                        + "=" + engine.mAccount.mId, new String[] { attachment.getUid() });
                // Our list of attachments from the server doesn't include data, instead we have to download it from
                // a separate resource
                String dataUri = null;
                // Attachments without blob info, such as contact references, are saved with no
                // data_uri.
                if (attachment.mBlobInfo != null)
                {
                    dataUri = PIONetUtils.downloadAttachment(engine, cr, engine.mSessionInfo.getSessionId(), attachment.mBlobInfo);
                }
                ContentValues cv = new ContentValues();
                if (attachment.saveToDevice(engine, cv, dataUri))
                {
                    // account_id is added here because saveToDevice does not set it.
                    cv.put("account_id", engine.mAccount.mId);
                    cr.insert(
                            PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                            cv);
                }
            }

            // Read after server changes are applied; rows inserted above have dirty 0 and so are
            // not included.
            ArrayList<ParcelableEntity> modifiedAttachments = getModifiedAttachments(cr, engine.mAccount.mId);

            if (!initialSync)
            {
                // Local deletions are only sent on an incremental sync
                ArrayList<String> deleted = getDeletedAttachments(cr, engine.mAccount.mId);
                // Rows deleted before they ever got a sync id have no server copy, so null or
                // empty ids are dropped before the delete request.
                ArrayList<String> realDeleted = new ArrayList<String>();
                for (String attachmentId : deleted)
                {
                    if (attachmentId != null && attachmentId.length() > 0)
                    {
                        realDeleted.add(attachmentId);
                    }
                }
                PIONetUtils.deleteAttachments(engine.mCtx, engine.mSessionInfo, realDeleted, engine.mErrorContext, engine.mAccount.mId);
            }

            if (modifiedAttachments.size() != 0)
            {
                ArrayList<BasePIOModel> newAttachments = new ArrayList<BasePIOModel>();
                ArrayList<BasePIOModel> updatedAttachments = new ArrayList<BasePIOModel>();

                // Our list of attachments from the server doesn't include data, instead we have to upload the data separately.
                int uploadRequired = 0;
                for (ParcelableEntity entity : modifiedAttachments)
                {
                    if (entity.getEntityValues().getAsString("data_uri") != null)
                    {
                        uploadRequired++;
                    }
                }

                // First we need to get urls we'll use to upload the attachments
                ArrayList<String> uploadUrls = PIONetUtils.getUploadUrls(engine.mCtx, engine.mSessionInfo, engine.mUserId, uploadRequired, engine.mErrorContext);
                int uploadIndex = 0;

                for (ParcelableEntity entity : modifiedAttachments)
                {
                    // If we don't have any upload urls then we can't do anything and this is an error
                    if (uploadUrls == null)
                    {
                        Log.e("PIA3", "ModelPIOAttachment.syncAttachments() Invalid uploadurls");
                        break;
                    }

                    PIJSONObject blobInfo = null;
                    if (entity.getEntityValues().getAsString("data_uri") != null)
                    {
                        // If we wanted to upload more attachments than urls we have we have a bad error
                        if (uploadIndex >= uploadUrls.size())
                        {
                            Log.e("PIA3",
                                    "ModelPIOAttachment.syncAttachments() Invalid upload index (" + uploadIndex + " of " + uploadUrls.size());
                            break;
                        }

                        blobInfo = PIONetUtils.uploadAttachment(engine.mCtx, engine.mSessionInfo.getSessionId(),
                                entity.getEntityValues().getAsString("data_uri"), uploadUrls.get(uploadIndex),
                                engine.mErrorContext);
                        // Advances only after an upload, keeping each URL paired with one row that
                        // has data.
                        uploadIndex++;
                    }
                    ModelPIOAttachment attachment = new ModelPIOAttachment();
                    // Rows without data get a null blobInfo; loadFromDevice's result decides
                    // whether the server is asked to add or to update the item.
                    if (attachment.loadFromDevice(engine, entity.getEntityValues(), blobInfo))
                    {
                        newAttachments.add(attachment);
                    }
                    else
                    {
                        updatedAttachments.add(attachment);
                    }
                }

                PIONetUtils.addAttachments(engine.mCtx, engine.mSessionInfo, newAttachments, engine.mErrorContext, engine.mAccount.mId);
                PIONetUtils.updateAttachments(engine.mCtx, engine.mSessionInfo, updatedAttachments, engine.mErrorContext,
                        engine.mAccount.mId);
            }

            // Reset the cached attachments of the data models
            ModelTask.resetAttachments();
            ModelNote.resetAttachments();
            ModelInstance.resetAttachments();
        }
        catch (Exception e)
        {
            // Any exception ends the rest of the sync for this pass and is only logged.
            Log.e("PIA3", "ModelPIOAttachment.syncAttachments()", e);
        }
    }

    /**
     * Returns this account's rows marked dirty and not deleted, as entities built over the cursor;
     * the iterator is closed once all entities are read.
     */
    public static ArrayList<ParcelableEntity> getModifiedAttachments(ContentResolver cr, long accountId)
    {
        // Find which entities are dirty
        ArrayList<ParcelableEntity> modifications = new ArrayList<ParcelableEntity>();
        Cursor entityCursor = cr.query(
                PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                        .build(), PROJECTION_ATTACHMENT, "dirty = 1 AND deleted = 0 AND "
                        + "account_id=" + accountId, null, null);
        if (entityCursor != null)
        {
            ParcelableEntityIterator addIter = PIContract.PIAttachmentEntity.newEntityIterator(entityCursor);
            while (addIter.hasNext())
            {
                ParcelableEntity entity = addIter.next();
                modifications.add(entity);
            }
            addIter.close();
        }
        return modifications;
    }

    /**
     * Returns the _sync_id of every deleted row for this account. Rows that never synced give null
     * here, which syncAttachments filters out.
     */
    public static ArrayList<String> getDeletedAttachments(ContentResolver cr, long accountId)
    {
        ArrayList<String> deletions = new ArrayList<String>();
        Cursor deleteCursor = cr.query(
                PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                        .build(), new String[] { "_sync_id" }, "deleted = 1 AND "
                        + "account_id=" + accountId, null, null);
        if (deleteCursor != null)
        {
            // moveToFirst returns false on an empty cursor, so the loop body then never runs and
            // an empty list is returned.
            for (boolean entityExists = deleteCursor.moveToFirst(); entityExists; entityExists = deleteCursor.moveToNext())
            {
                deletions.add(deleteCursor.getString(0));
            }
            deleteCursor.close();
        }
        return deletions;
    }
}
