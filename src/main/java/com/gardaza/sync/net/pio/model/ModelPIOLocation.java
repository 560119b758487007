/*
 * Converts location records between the server's JSON form and rows of the local locations
 * provider table, and runs a two-way sync of them. Locally a location points at its owner through
 * parent_type and parent_id; the engine's uid indexes turn these into the JSON item or context uid
 * and back, and a bookmark has no owner. syncLocations first applies the server's deletions and
 * additions to the local table, then collects locally dirty and deleted rows and sends them to the
 * server as deletions, creations and updates. Events whose set of locations changed are gathered
 * along the way and have their eventLocation text rebuilt at the end.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * A PIO location, attached to an event, task, template or context, or kept as a bookmark
 *
 */
public class ModelPIOLocation extends BasePIOModel {
    // "item":<event/task/template uid or null>,
    // "context":<context uid or null>,
    // "title":string,
    // "desc":string,
    // "lat":double,
    // "long":double,
    // "radius":double,
    // "isBookmark":int (0 or 1)

    // Local parent_type values:
    // 0 event, 1 task, 2 context, 3 bookmark, 4 event template, 5 task template

    public static final String JSON_ITEM = "item";

    public static final String JSON_CONTEXT = "context";

    public static final String JSON_TITLE = "title";

    public static final String JSON_DESC = "desc";

    public static final String JSON_LAT = "lat";

    public static final String JSON_LONG = "long";

    public static final String JSON_RADIUS = "radius";

    public static final String JSON_IS_BOOKMARK = "isBookmark";

    /**
     * Server uid of the owning event, task or template; loadFromDevice sets it to null for context
     * and bookmark owners.
     */
    String mItem;

    /**
     * Server uid of the owning context; loadFromDevice sets it to null for every other owner type.
     */
    String mContext;

    String mTitle;

    String mDesc;

    double mLat;

    double mLong;

    /**
     * Kept as float, so a JSON radius read as a double is narrowed when parsed.
     */
    float mRadius;

    boolean mIsBookmark;

    @Override
    public String getLogName() {
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "location";
    }

    public ModelPIOLocation() {
    }

    /**
     * Reads each field only when its key is present, so absent keys leave the Java defaults (null,
     * 0, false).
     */
    public ModelPIOLocation(PIJSONObject data) {
        super(data);
        try {
            if (data.has(JSON_ITEM))
                mItem = data.getString(JSON_ITEM);

            if (data.has(JSON_CONTEXT))
                mContext = data.getString(JSON_CONTEXT);

            if (data.has(JSON_TITLE))
                mTitle = data.getString(JSON_TITLE);

            if (data.has(JSON_DESC))
                mDesc = data.getString(JSON_DESC);

            if (data.has(JSON_LAT))
                mLat = data.getDouble(JSON_LAT);

            if (data.has(JSON_LONG))
                mLong = data.getDouble(JSON_LONG);

            if (data.has(JSON_RADIUS))
                mRadius = (float) data.getDouble(JSON_RADIUS);

            // Any non-zero value counts as a bookmark, not just 1.
            if (data.has(JSON_IS_BOOKMARK))
                mIsBookmark = data.getInt(JSON_IS_BOOKMARK) != 0;
        } catch (Exception e) {
            // A failure part way through keeps the fields already read and leaves the rest at
            // their defaults; the object is still built.
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    @Override
    public PIJSONObject toJson() {
        // Starts from the base model's JSON and adds the location fields on top.
        PIJSONObject json = super.toJson();

        // Item and context are left out when empty, while an empty or null title is sent as "..."
        // so the title key always has a value.
        try {
            // item
            if (!TextUtils.isEmpty(mItem))
                json.put(JSON_ITEM, mItem);

            // context
            if (!TextUtils.isEmpty(mContext))
                json.put(JSON_CONTEXT, mContext);

            // title
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);

            // desc
            json.put(JSON_DESC, mDesc);

            // lat
            json.put(JSON_LAT, mLat);

            // long
            json.put(JSON_LONG, mLong);

            // radius
            json.put(JSON_RADIUS, mRadius);

            // isBookmark
            json.put(JSON_IS_BOOKMARK, mIsBookmark ? 1 : 0);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }

        return json;
    }

    /**
     * Builds the provider operations that bring local rows in line after an upload; the created
     * and updated cases address the row by rec.mLocalId through the sync-adapter URI.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
        // After a server create, stores the server uid in _sync_id and clears dirty so the row is
        // not sent again.
        @Override
        public ContentProviderOperation getCreatedOperation(long id, BasePIOModel rec) {
            return ContentProviderOperation
                    .newUpdate(
                            PIContract.PILocations.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + rec.mLocalId).build())
                    .withValue("_sync_id", rec.mUid).withValue("dirty", 0).build();
        }

        // After a server update, only clears dirty; the row already has its _sync_id.
        @Override
        public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel rec) {
            return ContentProviderOperation
                    .newUpdate(
                            PIContract.PILocations.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + rec.mLocalId).build())
                    .withValue("dirty", 0).build();
        }

        // Removes only rows that are both marked deleted and carry the given sync id, so a row
        // that was not marked deleted stays.
        @Override
        public ContentProviderOperation getDeletedOperation(long id, String uid) {
            return ContentProviderOperation.newDelete(PIContract.PILocations.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
                    .withSelection("deleted=1 AND _sync_id=?", new String[] {
                            uid
                    }).build();
        }

        @Override
        public String getAuthority() {
            // Authority string under which these operations are to be applied.
            return "com.gardaza.data";
        }
    };

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Fills this object from one local row and returns true when the row has no server uid yet,
     * which syncLocations uses to choose create over update.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues values) throws Exception {
        mLocalId = values.getAsLong("_id");
        mUid = values.getAsString("_sync_id");

        boolean isNew = false;
        // A row without a _sync_id gets a fresh "PIA_" plus random UUID uid, which is then sent to
        // the server as its id.
        if (TextUtils.isEmpty(mUid)) {
            mUid = "PIA_" + UUID.randomUUID().toString();
            isNew = true;
        }

        // The owner is resolved by reverse lookup in the matching index; for example parent_type 4
        // with parent_id 17, where the event template index maps "X" to 17, gives mItem "X". When
        // the id is not in the index, mItem or mContext is not assigned.
        int parentType = values.getAsInteger("parent_type");
        long parentId = values.getAsLong("parent_id");

        if (parentType == 0) {
            if (engine.mEventIndex.containsValue(parentId))
                mItem = engine.mEventIndex.getKeyByValue(parentId);
            mIsBookmark = false;
            mContext = null;
        } else if (parentType == 1) {
            if (engine.mTaskIndex.containsValue(parentId))
                mItem = engine.mTaskIndex.getKeyByValue(parentId);
            mIsBookmark = false;
            mContext = null;
        } else if (parentType == 4) {
            if (engine.mEventTemplateIndex.containsValue(parentId))
                mItem = engine.mEventTemplateIndex.getKeyByValue(parentId);
            mIsBookmark = false;
            mContext = null;
        } else if (parentType == 5) {
            if (engine.mTaskTemplateIndex.containsValue(parentId))
                mItem = engine.mTaskTemplateIndex.getKeyByValue(parentId);
            mIsBookmark = false;
            mContext = null;
        } else if (parentType == 2) {
            if (engine.mContextIndex.containsValue(parentId))
                mContext = engine.mContextIndex.getKeyByValue(parentId);
            mIsBookmark = false;
            mItem = null;
        } else if (parentType == 3) {
            mIsBookmark = true;
            mContext = null;
            mItem = null;
        } else {
            // Any parent_type outside 0 to 5 aborts the load; syncLocations catches this and
            // leaves that row out of the upload.
            throw new Exception();
        }

        mTitle = values.getAsString("title");
        mDesc = values.getAsString("desc");
        mLat = values.getAsDouble("lat");
        mLong = values.getAsDouble("long");
        mRadius = values.getAsFloat("radius");

        return isNew;
    }

    /**
     * Fills values for a local insert or update and returns false when the owner cannot be
     * resolved, in which case the caller writes nothing.
     */
    public boolean saveToDevice(PIOSyncEngine engine, ContentValues values) {
        values.put("_sync_id", mUid);
        values.put("dirty", 0);

        // Item is checked before context and bookmark, and the indexes are tried in the order
        // event, task, event template, task template, so a uid found in more than one index takes
        // the first match.
        if (!TextUtils.isEmpty(mItem)) {
            if (engine.mEventIndex.containsKey(mItem)) {
                values.put("parent_type", 0);
                values.put("parent_id", engine.mEventIndex.get(mItem));
            } else if (engine.mTaskIndex.containsKey(mItem)) {
                values.put("parent_type", 1);
                values.put("parent_id", engine.mTaskIndex.get(mItem));
            } else if (engine.mEventTemplateIndex.containsKey(mItem)) {
                values.put("parent_type", 4);
                values.put("parent_id", engine.mEventTemplateIndex.get(mItem));
            } else if (engine.mTaskTemplateIndex.containsKey(mItem)) {
                values.put("parent_type", 5);
                values.put("parent_id", engine.mTaskTemplateIndex.get(mItem));
            } else {
                // Item uid unknown in every index: the location cannot be attached locally.
                return false;
            }
        } else if (!TextUtils.isEmpty(mContext)) {
            if (engine.mContextIndex.containsKey(mContext)) {
                values.put("parent_type", 2);
                values.put("parent_id", engine.mContextIndex.get(mContext));
            } else {
                return false;
            }
        } else if (mIsBookmark) {
            values.put("parent_type", 3);
            values.put("parent_id", 0);
        } else {
            // Neither an owner nor the bookmark flag is set, so there is nothing valid to store.
            return false;
        }

        values.put("title", mTitle);
        values.put("desc", mDesc);
        values.put("lat", mLat);
        values.put("long", mLong);
        values.put("radius", mRadius);
        values.put("dirty", 0);

        return true;
    }

    /**
     * Runs in a fixed order: server deletions, server additions, local deletions and changes sent
     * up, then event location text refreshed. The engine's endSession and startSession calls
     * bracket the local database work between the network steps.
     */
    public static void syncLocations(PIOSyncEngine engine) {
        ContentResolver cr = engine.mCtx.getContentResolver();

        HashSet<Long> modifiedEvents = new HashSet<Long>();

        // A last server change of 0 marks the first sync, which skips both deletion passes.
        boolean isFirstSync = (engine.mAccount.mLastServerChange == 0);

        // Download locations the server knows about and update/insert them
        // into the local database
        ArrayList<ModelPIOLocation> serverLocationsAdd = PIONetUtils.getLocations(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);

        if (!isFirstSync) {
            // Download list of locations the server knows were deleted and
            // delete locally

            ArrayList<String> serverLocationsDelete = PIONetUtils.getDeletedLocations(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            // Must run after the delete list is fetched and before any local row is touched.
            engine.endSession(serverLocationsDelete);

            // The owner is read before the delete because the row, and with it the owning event
            // id, is gone afterwards.
            for (String uid : serverLocationsDelete) {
                // Get location for later
                Cursor cursor = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {
                        "parent_type", "parent_id"
                }, "_sync_id = ?", new String[] {
                        uid
                }, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int parentType = cursor.getInt(0);
                        // Only event owners (type 0) are tracked, since only events get their
                        // eventLocation text rebuilt.
                        if (parentType == 0) {
                            modifiedEvents.add(cursor.getLong(1));
                        }
                    }
                    cursor.close();
                }

                // Delete location
                cr.delete(PIContract.PILocations.CONTENT_URI, "_sync_id = ?", new String[] {
                    uid
                });
            }
        }

        engine.endSession(serverLocationsAdd);

        // Each server location becomes an upsert keyed on its sync id: localId stays 0 when no
        // local row has that uid, which selects insert; otherwise the row is updated by its _id.
        for (ModelPIOLocation ep : serverLocationsAdd) {
            long localId = 0;
            Cursor cursor = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {
                "_id"
            }, "_sync_id = ?", new String[] {
                ep.getUid()
            }, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    localId = cursor.getLong(0);
                }
                cursor.close();
            }

            ContentValues values = new ContentValues();
            // Records whose owner is unknown locally are skipped entirely, including the
            // modified-event bookkeeping below.
            if (ep.saveToDevice(engine, values)) {
                try {
                    Uri uri = PIContract.PILocations.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

                    if (localId == 0) {
                        cr.insert(uri, values);
                    } else {
                        cr.update(uri.buildUpon().appendPath("" + localId).build(), values, null, null);
                    }
                } catch (Exception e) {
                    Log.e("PIA3", "ModelPIOLocation.syncLocations() Saving record", e);
                }

                // Save off modified event
                if (values.getAsInteger("parent_type") == 0) {
                    // parent_id here is the local event id chosen in saveToDevice.
                    modifiedEvents.add(values.getAsLong("parent_id"));
                }
            }
        }

        // Read after the server additions are written, so rows just saved with dirty 0 are not
        // picked up again.
        ArrayList<ParcelableEntity> modifiedLocations = getModifiedLocations(cr);

        ArrayList<String> deletedLocations = new ArrayList<String>();

        if (!isFirstSync) {
            ArrayList<ContentValues> allDeletedLocations = getDeletedLocations(cr);

            for (ContentValues values : allDeletedLocations) {
                String uid = values.getAsString("_sync_id");
                // A deleted row without a sync id never reached the server, so there is nothing to
                // delete remotely.
                if (TextUtils.isEmpty(uid)) {
                    continue;
                }

                long parentId = values.getAsLong("parent_id");
                int parentType = values.getAsInteger("parent_type");
                // A deletion is sent only when its owner is still in the engine's index for that
                // type, or the row is a bookmark; other deletions are left out of the upload.
                if ((parentType == 0 && engine.mEventIndex.containsValue(parentId))
                        || (parentType == 1 && engine.mTaskIndex.containsValue(parentId))
                        || (parentType == 4 && engine.mEventTemplateIndex.containsValue(parentId))
                        || (parentType == 5 && engine.mTaskTemplateIndex.containsValue(parentId))
                        || (parentType == 2 && engine.mContextIndex.containsValue(parentId))
                        || (parentType == 3)) {
                    deletedLocations.add(uid);
                }
            }
        }

        ArrayList<ModelPIOLocation> serverLocationsUpdate = new ArrayList<ModelPIOLocation>();
        ArrayList<ModelPIOLocation> serverLocationsCreate = new ArrayList<ModelPIOLocation>();

        for (ParcelableEntity parcelableLocation : modifiedLocations) {
            ModelPIOLocation newLocation = new ModelPIOLocation();
            try {
                // loadFromDevice returning true (no sync id) sends the row as a create; false
                // sends it as an update.
                if (newLocation.loadFromDevice(engine, parcelableLocation.getEntityValues())) {
                    serverLocationsCreate.add(newLocation);
                } else {
                    serverLocationsUpdate.add(newLocation);
                }
            } catch (Exception e) {
                // Invalid location, skip it
            }
        }

        // Network calls follow, so the session is started again after the local work.
        engine.startSession();

        // Deletions are sent before creates and updates.
        PIONetUtils.deleteLocations(engine.mCtx, engine.mSessionInfo, deletedLocations, engine.mErrorContext, engine.mAccount.mId);

        PIONetUtils.addLocations(engine.mCtx, engine.mSessionInfo, serverLocationsCreate, engine.mErrorContext, engine.mAccount.mId);

        PIONetUtils.updateLocations(engine.mCtx, engine.mSessionInfo, serverLocationsUpdate, engine.mErrorContext, engine.mAccount.mId);

        engine.endSession(modifiedEvents);

        // Rebuilds each affected event's eventLocation from all its remaining locations; for
        // example titles "Home" and "Office" on event 42 give "Home,Office", and an event left
        // with none gets an empty string.
        for (long eventId : modifiedEvents) {
            Uri eventUri = PIOwnCalendarContract.Events.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .appendPath("" + eventId)
                    .build();

            StringBuilder locationSb = new StringBuilder();

            // Titles are joined in cursor order, with a comma only between entries.
            Cursor locationCursor = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {
                "title"
            }, "parent_type=0 AND parent_id=" + eventId, null, null);

            if (locationCursor != null) {
                if (locationCursor.moveToFirst()) {
                    do {
                        if (locationSb.length() != 0)
                            locationSb.append(",");
                        locationSb.append(locationCursor.getString(0));
                    } while (locationCursor.moveToNext());
                }
                locationCursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("eventLocation", locationSb.toString());

            // The event is addressed through its own provider with sync-adapter, account name and
            // account type parameters.
            cr.update(eventUri, values, null, null);
        }

        // Leaves the engine with a session started, as it was for the network calls at the start.
        engine.startSession();
    }

    /**
     * Returns every local location that is dirty and not deleted, each as a full entity read
     * through the sync-adapter URI.
     */
    public static ArrayList<ParcelableEntity> getModifiedLocations(ContentResolver cr) {
        ArrayList<ParcelableEntity> locations = new ArrayList<ParcelableEntity>();

        Cursor cursor = cr.query(PIContract.PILocations.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, "dirty = 1 AND deleted = 0", null, null);

        if (cursor != null) {
            ParcelableEntityIterator iter = PIContract.PILocationEntity.newEntityIterator(cursor);

            while (iter.hasNext()) {
                locations.add(iter.next());
            }

            iter.close();
        }

        return locations;
    }

    /**
     * Returns only the column values of every row marked deleted, with or without a sync id; the
     * caller filters them.
     */
    public static ArrayList<ContentValues> getDeletedLocations(ContentResolver cr) {
        ArrayList<ContentValues> locations = new ArrayList<ContentValues>();

        Cursor cursor = cr.query(PIContract.PILocations.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, "deleted = 1", null, null);

        if (cursor != null) {
            ParcelableEntityIterator iter = PIContract.PILocationEntity.newEntityIterator(cursor);

            while (iter.hasNext()) {
                locations.add(iter.next().getEntityValues());
            }

            iter.close();
        }

        return locations;
    }
}
