/*
 * Moves voice notes between server JSON, rows of the device's notes provider and ContentValues,
 * and runs a two-way sync of them. syncVoiceNotes first pulls changed notes from the server and,
 * after the first sync, deleted ones, matches each to a local row by sync id or else by title and
 * text, and inserts or updates that row. It then pushes local deletions, creations and updates.
 * The JSON constructor and toJson handle the server format, while loadFromDevice and saveToDevice
 * handle provider rows. The shared static msUpdater builds provider operations that store an
 * uploaded note's sync id, clear its dirty flag or remove rows flagged deleted.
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
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ModelPIOVoiceNote extends BasePIOModel {
    /**
     * Server-side calendar uid; loadFromDevice never sets it, so syncVoiceNotes assigns it before
     * uploading.
     */
    String mCalendarUid;
    String mTitle;
    String mNote;
    /**
     * Zero means no creation date is known; saveToDevice then leaves the createdDate column
     * untouched.
     */
    long mCreatedDate;

    public static final String JSON_CALENDAR = "cal";
    public static final String JSON_TITLE = "title";
    public static final String JSON_NOTE = "note";
    public static final String JSON_CREATED_DATE = "createdDate";

    /**
     * Columns read for dirty notes in getModifiedVoiceNotes; loadFromDevice uses _id, _sync_id,
     * title, note and createdDate from them.
     */
    public static final String[] PROJECTION_NOTE = new String[] {
        "_id", "_sync_id",
        "calendar_id",
        "title", "note",
        "folderId", "starred", "createdDate"
    };    

    public String getLogType() { return "voiceNote"; }
    public String getLogName() { return mTitle; }

    /**
     * Only keys present in the JSON are read, so absent keys leave fields null or 0. An exception
     * is logged, not thrown, and any fields after the failing one stay unset.
     */
    public ModelPIOVoiceNote(PIJSONObject jObj) {
        super(jObj);
        try {
            if (jObj.has(JSON_CALENDAR)) mCalendarUid = jObj.getString(JSON_CALENDAR);
            if (jObj.has(JSON_TITLE)) mTitle = jObj.getString(JSON_TITLE);
            if (jObj.has(JSON_NOTE)) mNote = jObj.getString(JSON_NOTE);
            if (jObj.has(JSON_CREATED_DATE)) mCreatedDate = PIOUtils.stringToDate(jObj.getString(JSON_CREATED_DATE), true);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }
    public ModelPIOVoiceNote() { }
    @Override
    public PIJSONObject toJson() {
        PIJSONObject jObj = super.toJson();    
        try {
            jObj.put(JSON_CALENDAR, mCalendarUid);
            // An empty or null title is sent as "..." so the server never gets a blank title;
            // mTitle itself is not changed.
            jObj.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            jObj.put(JSON_NOTE, mNote);
            jObj.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return jObj;
    }

    /**
     * Shared by every instance and returned by getUpdater; each operation carries
     * caller_is_syncadapter=true and targets rows by local id or sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
        @Override
        public String getAuthority() { return "com.gardaza.data"; }
        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel createdItem) {
            // After a create, the row identified by mLocalId gets the note's uid as its sync id
            // and is marked clean, so it is no longer treated as new.
            return ContentProviderOperation.newUpdate(PIContract.PINotes.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + createdItem.mLocalId).build())
                    .withValue("_sync_id", createdItem.mUid)
                    .withValue("dirty", 0)
                    .build();
        }
        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel modifiedItem) {
            // After an update only the dirty flag is cleared; the sync id is already stored.
            return ContentProviderOperation.newUpdate(PIContract.PINotes.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + modifiedItem.mLocalId).build())
                    .withValue("dirty", 0)
                    .build();
        }
        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String deletedItemUid) {
            // Removes only rows that are both flagged deleted and carry this sync id, so a live
            // row with the same id stays.
            return ContentProviderOperation.newDelete(PIContract.PINotes.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build())
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { deletedItemUid })
                    .build();
        }
    };
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() { return msUpdater; }

    /**
     * Returns true when the row has no sync id. Such a note gets a "PIA_" id built from a random
     * UUID, so it has a uid before the server has seen it.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv) {
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        boolean isNewModel = TextUtils.isEmpty(mUid);
        if (isNewModel)
            mUid = "PIA_" + UUID.randomUUID().toString();
        mTitle = cv.getAsString("title");
        mNote = cv.getAsString("note");
        mCreatedDate = cv.getAsLong("createdDate");
        return isNewModel;
    }

    /**
     * Writing dirty=0 keeps rows stored from the server from being picked up as local changes by
     * getModifiedVoiceNotes later in the same sync. Calendar and voiceNote flag are set by the
     * caller.
     */
    public void saveToDevice(PIOSyncEngine engine, ContentValues cv) {
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);
        cv.put("title", mTitle);
        cv.put("note", mNote);
        if (mCreatedDate != 0)
            cv.put("createdDate", mCreatedDate);
    }

    public static void syncVoiceNotes(PIOSyncEngine engine) {
        ContentResolver resolver = engine.mCtx.getContentResolver();
        long internalCalId = PIContract.PICalendars.getCalendarIdBySyncId(resolver, 
                "InternalNotesCalendarUID");
        if (internalCalId == 0) return; // No internal notes calendar, nothing to sync.
        // mLastServerChange of 0 marks a first sync; deletions are then neither fetched nor
        // uploaded.
        boolean isFirstSync = engine.mAccount.mLastServerChange == 0;

        // Get the voice notes to update locally from the server.
        ArrayList<ModelPIOVoiceNote> fromServer = 
                PIONetUtils.getVoiceNotes(
                        engine.mCtx, engine.mSessionInfo, 
                        engine.mAccount.mLastServerChange,
                        engine.mErrorContext);

        // Get the voice notes that have been deleted and delete them locally.
        if (!isFirstSync) {
            ArrayList<String> deletedVoiceNotes = PIONetUtils.getDeletedVoiceNotes(
                    engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            for (String uid : deletedVoiceNotes) {
                // Limited to the internal notes calendar, so a row with the same sync id in
                // another calendar is kept.
                resolver.delete(PIContract.PINotes.CONTENT_URI,
                        "_sync_id = ? AND calendar_id=" + internalCalId,
                        new String[] { uid });
            }
        }

        // Sync the voice notes from server.
        for(ModelPIOVoiceNote note : fromServer) {
            long localId = 0;
            Uri uri;
            Cursor cursor = resolver.query(PIContract.PINotes.CONTENT_URI,
                    new String[]{"_id"},
                    "_sync_id = ? AND voiceNote = 1 AND calendar_id=" + internalCalId,
                    new String[] { note.getUid() },
                    null);
            if (cursor != null) {
                // A sync-id match wins. Otherwise the fallback matches an unsynced voice note of
                // this calendar by title and text. A null or empty server note is matched
                // as "" so the selection argument is never null.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    localId = cursor.getLong(0);
                } else {
                    // No local voice note with this sync ID; look for one
                    // with the same title and text.
                    Cursor c2 = resolver.query(PIContract.PINotes.CONTENT_URI,
                            new String[] {"_id"},
                            "title=? AND voiceNote = 1 AND note=? AND calendar_id=?"
                            + " AND (_sync_id IS NULL OR _sync_id = '')",
                            new String[] { TextUtils.isEmpty(note.mTitle) ? "" : note.mTitle, 
                                TextUtils.isEmpty(note.mNote) ? "" : note.mNote, "" + internalCalId },
                        null);
                    if (c2 != null) {
                        if (c2.getCount() > 0) {
                            c2.moveToFirst();
                            localId = c2.getLong(0);
                        }
                        c2.close();
                    }
                }
                cursor.close();
            }

            ContentValues cv = new ContentValues();
            note.saveToDevice(engine, cv);
            // Setting calendar_id and voiceNote=1 makes the stored row match the sync-id lookup on
            // the next sync.
            cv.put("calendar_id", internalCalId);
            cv.put("voiceNote", 1);
            uri = PIContract.PINotes.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true").build();
            if (localId == 0) {
                // Only new rows fall back to the server's last-updated time. Example: mCreatedDate
                // 0 means saveToDevice omits createdDate, cv.get returns null, and mLastUpdated
                // (if non-zero) is stored instead.
                if (cv.get("createdDate") == null && note.mLastUpdated != 0)
                    cv.put("createdDate", note.mLastUpdated);
                uri = resolver.insert(uri, cv);
                // The insert's returned URI is expected to end in the new row id.
                localId = Long.parseLong(uri.getLastPathSegment());
            } else {
                // An update addresses the matched row by appending its id to the sync-adapter URI.
                uri = uri.buildUpon().appendPath("" + localId).build();
                resolver.update(uri, cv, null, null);
            }
        }

        // Now let's upload local changes to the server.
        ArrayList<ParcelableEntity> modifiedVoiceNotes = getModifiedVoiceNotes(resolver, engine.mAccount.mNoteCalendarId);
        // The dirty-note query above uses mNoteCalendarId, not internalCalId, and runs after the
        // server pass, so rows just written with dirty=0 are not re-uploaded.
        ArrayList<String> deletedVoiceNotes = new ArrayList<String>();
        // If we just did a full sync, no need to upload deleted voice notes.
        if (!isFirstSync) {
            // Only rows that already have a sync id are reported, because notes never uploaded do
            // not exist on the server.
            for (String uid : getDeletedVoiceNotes(resolver, engine.mAccount.mNoteCalendarId))
                deletedVoiceNotes.add(uid);

            PIONetUtils.deleteVoiceNotes(
                    engine.mCtx, engine.mSessionInfo, 
                    deletedVoiceNotes,
                    engine.mErrorContext, engine.mAccount.mId);
        }

        ArrayList toCreate = new ArrayList();
        ArrayList toUpdate = new ArrayList();

        for (ParcelableEntity modifiedEntity : modifiedVoiceNotes) {
            ModelPIOVoiceNote modifiedModel = new ModelPIOVoiceNote();
            boolean isNew = modifiedModel.loadFromDevice(engine, modifiedEntity.getEntityValues());
            // Each upload is sent as belonging to the internal notes calendar, as loadFromDevice
            // leaves the calendar unset.
            modifiedModel.mCalendarUid = "InternalNotesCalendarUID";
            // Notes without a prior sync id, now holding a generated "PIA_" id, go to the create
            // call; the rest go to the update call.
            if (isNew)
                toCreate.add(modifiedModel);
            else
                toUpdate.add(modifiedModel);
        }
        // Creations are sent before updates; both calls get the account id along with the lists.
        PIONetUtils.addVoiceNotes(
                engine.mCtx, engine.mSessionInfo, toCreate, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateVoiceNotes(
                engine.mCtx, engine.mSessionInfo, toUpdate, engine.mErrorContext, engine.mAccount.mId);
    }

    /**
     * Collects dirty, non-deleted voice notes of one calendar as entities built from
     * PROJECTION_NOTE rows. A null cursor yields an empty list.
     */
    public static ArrayList<ParcelableEntity> getModifiedVoiceNotes(ContentResolver resolver, long calendarId) {
        ArrayList<ParcelableEntity> modified = new ArrayList<ParcelableEntity>();
        Cursor cursor = resolver.query(PIContract.PINotes.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build(),
                PROJECTION_NOTE,
                "dirty = 1 AND voiceNote = 1 AND deleted = 0 AND calendar_id=" + calendarId,
                null, 
                null);
        if (cursor != null) {
            ParcelableEntityIterator eIter = PIContract.PINoteEntity.newEntityIterator(cursor, null);
            while (eIter.hasNext())
                modified.add(eIter.next());
            eIter.close();
        }
        return modified;
    }
    /**
     * Returns the sync ids of voice notes flagged deleted in one calendar. A null cursor yields an
     * empty list.
     */
    public static ArrayList<String> getDeletedVoiceNotes(ContentResolver resolver, long calendarId) {
        ArrayList<String> deleted = new ArrayList<String>();
        Cursor cursor = resolver.query(PIContract.PINotes.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build(),
                new String[]{"_sync_id"},
                "voiceNote = 1 AND deleted = 1 AND _sync_id IS NOT NULL AND calendar_id=" + calendarId,
                null,
                null);
        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, so the loop is skipped and the cursor
            // is still closed.
            if (cursor.moveToFirst()) {
              do {
                  deleted.add(cursor.getString(0));
              } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return deleted;
    }
    
}
