/*
 * Synchronises smart groups (a title, a predicate and an icon) between the server's JSON form and
 * the local smart-group content provider. syncSmartGroups first pulls server changes since the
 * account's last server change, deleting local rows and then inserting or updating rows. It then
 * collects dirty local rows and rows flagged deleted, and pushes deletes, new groups and updated
 * groups, in that order. saveToDevice and loadFromDevice split the predicate and convert its
 * references in each direction through the sync engine's context and folder indexes. The
 * operations from getUpdater mark an updated row clean, store the uid on a created row, or remove
 * a row already flagged deleted.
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
import com.gardaza.data.model.ModelSmartGroup;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class ModelPIOSmartGroup extends BasePIOModel {
    
    /**
     * Columns read for dirty local rows; loadFromDevice reads each of these five from the entity
     * values.
     */
    public static final String[] PROJECTION_SG = {
        "_id",
        "_sync_id",
        "title",
        "predicate",
        "icon"
        };
    
    public static final String JSON_TITLE = "title";
    public static final String JSON_ENTITY_NAME = "entityName";
    public static final String JSON_PREDICATE = "predicate";
    public static final String JSON_ICON = "icon";

    public static final String JSON_ENTITY_NAME_TASK = "Task";

    
    String mTitle;
    String mPredicate;
    String mIcon;

    public ModelPIOSmartGroup() {

    }

    /**
     * The predicate must be a JSON object and is kept as its string form. A predicate of any other
     * kind throws, is logged, and leaves mIcon unset.
     */
    public ModelPIOSmartGroup(PIJSONObject json) {
        super(json);
        
        try {
            if (json.has(JSON_TITLE)) {
                mTitle = json.getString(JSON_TITLE);
            }
            
            if (json.has(JSON_PREDICATE)) {
                mPredicate = json.getJSONObject(JSON_PREDICATE).toString();
            }
            
            if (json.has(JSON_ICON)) {
                mIcon = json.getString(JSON_ICON);
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getLogName() {
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "smartGroup";
    }

    /**
     * An empty or null title is sent as "..." and the entity name is always Task. The stored
     * predicate string is parsed back into an object; if that fails the error is logged and the
     * icon is not added.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();
        try {
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            
            json.put(JSON_ENTITY_NAME, JSON_ENTITY_NAME_TASK);
            
            json.put(JSON_PREDICATE, new PIJSONObject(mPredicate));
            
            json.put(JSON_ICON, mIcon);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return json;
    }

    /**
     * The predicate is split into its comparison part and the rest. Only the rest is converted
     * from server to device ids through the engine's indexes, then the two parts are rejoined. If
     * the converted list gives no JSON, the predicate column is set to null.
     */
    public void saveToDevice(ContentValues values, PIOSyncEngine pio) {
        values.put("_sync_id", mUid);
        values.put("title", mTitle);
        int comp = ModelSmartGroup.getCompPredicate(mPredicate);
        ModelSmartGroup.PredicateOrList list = ModelSmartGroup.parseRule(ModelSmartGroup.getOtherPredicate(mPredicate));
        list.convertServerToDevice(pio.mContextIndex, pio.mFolderIndex);
        JSONObject json = list.toJson();
        if (json == null) {
            values.putNull("predicate");
        } else {
            values.put("predicate", ModelSmartGroup.assemblePredicates(comp, json.toString()));
        }
        values.put("icon", mIcon);
        
        // Marks the row clean, so a group just written from the server is not picked up again by
        // getModifiedSmartGroups in the push half of the sync.
        values.put("dirty", 0);
    }

    // Returns true when the group has no server uid yet and must be created on the server.
    public boolean loadFromDevice(ContentValues values, PIOSyncEngine pio) {
        mLocalId = values.getAsLong("_id");
        mUid = values.getAsString("_sync_id");
        boolean isNew = false;
        if (TextUtils.isEmpty(mUid)) {
            // A group with no sync id gets a random uid with the PIA_ prefix, so it carries an id
            // when sent to the server.
            mUid = "PIA_" + UUID.randomUUID().toString();
            isNew = true;
        }
        
        mTitle = values.getAsString("title");
        mPredicate = values.getAsString("predicate");
        int comp = ModelSmartGroup.getCompPredicate(mPredicate);
        ModelSmartGroup.PredicateOrList list = ModelSmartGroup.parseRule(ModelSmartGroup.getOtherPredicate(mPredicate));
        // Reverses the conversion in saveToDevice, so the predicate sent to the server uses server
        // ids. An empty conversion result sends a null predicate.
        list.convertDeviceToServer(pio.mContextIndex, pio.mFolderIndex);
        JSONObject json = list.toJson();
        if (json == null) {
            mPredicate = null;
        } else {
            mPredicate = ModelSmartGroup.assemblePredicates(comp, json.toString());
        }

        mIcon = values.getAsString("icon");
        
        return isNew;
    }

    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater(){
        return mCreator;
    }
    
    /**
     * Every operation carries caller_is_syncadapter=true and targets rows by local id or sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator mCreator = new PIONetUtils.ContentProviderOperationCreator() {
        
        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel updatedModel) {
            // Clears the dirty flag on the row with the model's local id.
            return ContentProviderOperation
                    .newUpdate(PIContract.PISmartGroups.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("caller_is_syncadapter",
                                    "true").appendPath("" + updatedModel.mLocalId).build())
                    .withValue("dirty", 0).build();
        }
        
        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
            // Deletes only a row that is flagged deleted and has this sync id, so a live row with
            // the same id is left alone.
            return ContentProviderOperation
                    .newDelete(PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter",
                                    "true").build())
                    .withSelection("deleted=1 AND _sync_id=?",
                            new String[] { uid }).build();
        }
        
        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel updatedModel) {
            // Writes the model's uid onto the local row and clears dirty, linking a newly pushed
            // group to its server record.
            return ContentProviderOperation
                    .newUpdate(PIContract.PISmartGroups.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("caller_is_syncadapter",
                                    "true").appendPath("" + updatedModel.mLocalId).build())
                    .withValue("_sync_id", updatedModel.mUid)
                    .withValue("dirty", 0).build();
        }

        @Override
        public String getAuthority() {
            return "com.gardaza.data";
        }


    };
    
    public static void syncSmartGroups(PIOSyncEngine syncEngine) {
        ContentResolver contentResolver = syncEngine.mCtx.getContentResolver();

        // A last server change of zero counts as the first sync, and deletions are skipped in both
        // directions.
        boolean isFirstSync = syncEngine.mAccount.mLastServerChange == 0;

        ArrayList<ModelPIOSmartGroup> serversmartGroups = PIONetUtils
                .getSmartGroups(syncEngine.mCtx, syncEngine.mSessionInfo,
                        syncEngine.mAccount.mLastServerChange,
                        syncEngine.mErrorContext);
        // Server deletions are applied before server updates.
        if (!isFirstSync) {
            ArrayList<String> deleted = PIONetUtils.getDeletedSmartGroups(syncEngine.mCtx,
                    syncEngine.mSessionInfo,
                    syncEngine.mAccount.mLastServerChange,
                    syncEngine.mErrorContext);
            for (String deletedSmartGroups : deleted) {
                contentResolver.delete(PIContract.PISmartGroups.CONTENT_URI, "_sync_id = ?", new String[] {deletedSmartGroups});
            }
        }
        
        for (ModelPIOSmartGroup smartGroups : serversmartGroups) {
            // Looks up the local row by sync id. A local id of 0 means no match, so the group is
            // inserted; otherwise the matching row is updated.
            Cursor c= contentResolver.query(PIContract.PISmartGroups.CONTENT_URI, new String[] {"_id"}, "_sync_id = ?", new String[] {smartGroups.getUid()}, null);
            long localContactId = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    localContactId = c.getLong(0);
                }
                c.close();
            }

            ContentValues values = new ContentValues();
            smartGroups.saveToDevice(values, syncEngine);
            
            Uri baseUri = PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            if (localContactId == 0) {
                contentResolver.insert(baseUri, values);
            } else {
                contentResolver.update(baseUri.buildUpon().appendPath(localContactId + "").build(), values, null, null);
            }
        }

        
        // Runs after the server changes are written; those rows have dirty 0, so only rows edited
        // locally are pushed.
        ArrayList<ParcelableEntity> localSmartGroups = getModifiedSmartGroups(contentResolver, PROJECTION_SG);
        ArrayList<BasePIOModel> pushmodels = new ArrayList<BasePIOModel>();
        ArrayList<BasePIOModel> putmodels = new ArrayList<BasePIOModel>();
        ArrayList<String> deleted = new ArrayList<String>();
        if (!isFirstSync) {
            for (String deletedSmartGroups : getDeletedSmartGroups(contentResolver)) {
                deleted.add(deletedSmartGroups);
            }
        }

        for (ParcelableEntity smartGroups : localSmartGroups) {
            ModelPIOSmartGroup model = new ModelPIOSmartGroup();
            boolean isNew = model.loadFromDevice(smartGroups.getEntityValues(), syncEngine);
            if (isNew) {
                pushmodels.add(model);
            } else {
                putmodels.add(model);
            }
        }
        // Pushes in a fixed order: deletes, then creates (groups without a sync id), then updates.
        PIONetUtils.deleteSmartGroups(syncEngine.mCtx, syncEngine.mSessionInfo, deleted, syncEngine.mErrorContext, syncEngine.mAccount.mId);
        PIONetUtils.addSmartGroups(syncEngine.mCtx, syncEngine.mSessionInfo, pushmodels, syncEngine.mErrorContext, syncEngine.mAccount.mId);
        PIONetUtils.updateSmartGroups(syncEngine.mCtx, syncEngine.mSessionInfo, putmodels, syncEngine.mErrorContext, syncEngine.mAccount.mId);
    }
    
    public static ArrayList<ParcelableEntity> getModifiedSmartGroups(ContentResolver cr, String[] projection) {
        ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();
        // Selects rows that are dirty and not flagged deleted, read through the sync-adapter URI
        // with the given projection.
        Cursor c = cr.query(PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), projection,
                "dirty = 1 AND deleted = 0", null, null);
        if (c != null) {
            ParcelableEntityIterator i = PIContract.PISmartGroupEntity.newEntityIterator(c);
            while (i.hasNext()) {
                ParcelableEntity entity = i.next();
    
                entities.add(entity);
            }
    
            i.close();
        }
        return entities;
    }
    
    public static ArrayList<String> getDeletedSmartGroups(ContentResolver cr) {
        ArrayList<String> ids = new ArrayList<String>();
        // Rows flagged deleted but never given a sync id are not returned, so they are never
        // reported to the server.
        Cursor c = cr.query(PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), 
                new String[] {"_sync_id"},
                "deleted = 1 AND _sync_id IS NOT NULL", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        }
        return ids;
    }

}
