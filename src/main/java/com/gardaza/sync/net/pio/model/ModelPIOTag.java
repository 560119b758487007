/*
 * Keeps one tag in step between the server's JSON, the device's tag rows and a two-way sync pass.
 * The JSON constructor and toJson convert the server's title, color and icon fields. saveToDevice
 * and loadFromDevice copy those fields to and from ContentValues, converting the color and giving
 * a fresh UID to rows that have none. syncTags pulls server changes and deletions and writes them
 * into local rows matched by sync id or title. It then gathers local dirty and deleted rows and
 * sends deletions, additions and updates to the server, in that order. msUpdater builds provider
 * operations that record a server UID and clear a row's dirty flag, or remove rows already flagged
 * deleted.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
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

/**
 * A tag for Pocket Informant
 */
public class ModelPIOTag extends BasePIOModel
{
	public static final String JSON_TITLE = "title";
	public static final String JSON_COLOR = "color";
	public static final String JSON_ICON = "icon";
	/**
	 * mColor keeps the server's color string, which saveToDevice and loadFromDevice convert to and
	 * from the device column's integer form; mIcon keeps the device form of the icon produced by
	 * iconServerToDevice.
	 */
	String mTitle;
	String mColor;
	String mIcon;

	public String getTitle()
    {
	    return mTitle;
    }
	
	@Override
	public String getLogName()
	{
		return mTitle;
	}
	
	@Override
	public String getLogType()
	{
		return "tag";
	}

	public ModelPIOTag()
    {
    }
	
	public ModelPIOTag(PIJSONObject json)
	{
		super(json);
		
		// Each field is read only when its key is present, so an absent key leaves the field null;
		// an exception is logged, and any fields not yet read stay unset.
		try {
			if (json.has(JSON_TITLE)) {
				mTitle = json.getString(JSON_TITLE);
			}
			if (json.has(JSON_COLOR)) {
				mColor = json.getString(JSON_COLOR);
			}
			if (json.has(JSON_ICON)) {
				mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}
	
	@Override
	public PIJSONObject toJson()
	{
		PIJSONObject json = super.toJson();
		
		try {
			// A null or empty title is sent as "...", so the server never receives an empty title.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_COLOR, mColor);
			json.put(JSON_ICON, mIcon);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
		
		return json;
	}
	
	public static PIONetUtils.ContentProviderOperationCreator getUpdater()
	{
		return msUpdater;
	}

	/**
	 * Every URI carries CALLER_IS_SYNCADAPTER=true and the account id; the created case also
	 * stores the server UID, while the deleted case only removes rows whose deleted flag is
	 * already 1.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
	{
		@Override
		public ContentProviderOperation getCreatedOperation(long localAccountId, BasePIOModel modelAdded)
		{
			Uri uri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter("account_id", "" + localAccountId)
					.appendPath("" + modelAdded.mLocalId)
					.build();

			return ContentProviderOperation.newUpdate(uri)
					.withValue("_sync_id", modelAdded.mUid)
					.withValue("dirty", 0)
					.build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long localAccountId, BasePIOModel modelUpdated)
		{
			Uri uri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter("account_id", "" + localAccountId)
					.appendPath("" + modelUpdated.mLocalId)
					.build();

			return ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0)
					.build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long localAccountId, String modelUidDeleted)
		{
			Uri uri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter("account_id", "" + localAccountId)
					.build();

			return ContentProviderOperation.newDelete(uri)
					.withSelection("deleted=1 AND _sync_id=?", new String[] { modelUidDeleted })
					.build();
		}

		@Override
		public String getAuthority()
		{
			return "com.gardaza.data";
		}
	};

	public void saveToDevice(ContentValues contentValues)
	{
		contentValues.put("_sync_id", mUid);
		contentValues.put("tag_title", mTitle);
		
		contentValues.put("tag_icon", mIcon);
		contentValues.put("tag_color", getDeviceColor(mColor));
		
		// Rows written from server data get dirty 0, so a later push does not treat them as local
		// edits.
		contentValues.put("dirty", 0);
	}
	
	public boolean loadFromDevice(ContentValues contentValues)
	{
		mLocalId = contentValues.getAsLong(BaseColumns._ID);
		mUid = contentValues.getAsString("_sync_id");
		// A row without a _sync_id has never reached the server: it gets a UID such as "PIA_" plus
		// a random UUID and returns true, so syncTags sends it through addTags instead of
		// updateTags.
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew) {
			mUid = "PIA_" + UUID.randomUUID().toString();
		}
		
		mTitle = contentValues.getAsString("tag_title");
		mIcon = contentValues.getAsString("tag_icon");
		mColor = getServerColor(contentValues.getAsInteger("tag_color"));
		
		return isNew;
	}
	
	public static void syncTags(PIOSyncEngine engine)
	{
		ContentResolver cr = engine.mCtx.getContentResolver();
		
		// A last server change of 0 marks the first sync for this account; deletions in both
		// directions are then skipped.
		boolean isInitialSync = (engine.mAccount.mLastServerChange == 0);
		
		// Get updates from server
		ArrayList<ModelPIOTag> serverTags = PIONetUtils.getTags(
				engine.mCtx,
				engine.mSessionInfo,
				engine.mAccount.mLastServerChange,
				engine.mErrorContext);
		
		if (!isInitialSync) {
			// Get deletions from server
			ArrayList<String> deletedTags = PIONetUtils.getDeletedTags(
					engine.mCtx,
					engine.mSessionInfo,
					engine.mAccount.mLastServerChange,
					engine.mErrorContext);
			engine.endSession(deletedTags);
			for (String uid : deletedTags) {
				cr.delete(
						PIContract.PITags.CONTENT_URI.buildUpon()
								.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
								.appendQueryParameter("account_id", "" + engine.mAccount.mId)
								.build(),
						"_sync_id=?",
						new String[] { uid });
			}
		}

		// Save updates from server
		engine.endSession(serverTags);
		for (ModelPIOTag serverTag : serverTags) {
			// Server tags without a title are neither inserted nor updated.
			if (serverTag.getTitle() == null) {
				continue;
			}

			// Check for existing match
			long id = 0;
			// The lookup is first by _sync_id within this account. When that finds nothing, a row
			// with the same title is used, and the update below then writes the server UID onto
			// it.
			Cursor c = cr.query(
					PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.appendQueryParameter("account_id", "" + engine.mAccount.mId)
							.build(),
					new String[] { BaseColumns._ID },
					"_sync_id=?",
					new String[] { serverTag.mUid },
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
				else {
					// Try matching based off of title
					Cursor c2 = cr.query(
							PIContract.PITags.CONTENT_URI,
							new String[] { BaseColumns._ID },
							"tag_title=?",
							new String[] { serverTag.getTitle() },
							null);
					if (c2 != null) {
						if (c2.moveToFirst()) {
							id = c2.getLong(0);
						}
						c2.close();
					}
				}
				c.close();
			}

			ContentValues values = new ContentValues();
			serverTag.saveToDevice(values);

			Uri uri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter("account_id", "" + engine.mAccount.mId)
					.build();
			// An id of 0 means no match, so the row is inserted and its id is parsed from the last
			// path segment of the returned URI; otherwise the matched row is updated in place.
			if (id == 0) {
				Uri newUri = cr.insert(uri, values);
				id = Long.parseLong(newUri.getLastPathSegment());
			}
			else {
				cr.update(uri.buildUpon().appendPath("" + id).build(), values, null, null);
			}
		}

		// Send local tag changes to server
		ArrayList<ParcelableEntity> modifiedTagEntities = SyncUtils.getModifiedTags(cr, engine.mAccount.mId);
		ArrayList<ModelPIOTag> modifiedTags = new ArrayList<ModelPIOTag>();
		ArrayList<ModelPIOTag> addedTags = new ArrayList<ModelPIOTag>();
		ArrayList<String> deletedTagUIDs = new ArrayList<String>();

		if (!isInitialSync) {
			ArrayList<String> deletedTagUidsQuery = SyncUtils.getDeletedTags(cr, engine.mAccount.mId);
			for (String uid : deletedTagUidsQuery) {
				deletedTagUIDs.add(uid);
			}
		}

		for (ParcelableEntity entity : modifiedTagEntities) {
			ModelPIOTag tag = new ModelPIOTag();
			// loadFromDevice returns true only for rows that had no sync id, which splits the
			// dirty rows into additions and updates.
			if (tag.loadFromDevice(entity.getEntityValues())) {
				addedTags.add(tag);
			}
			else {
				modifiedTags.add(tag);
			}
		}

		// A session is started before the push, which sends deletions first, then additions, then
		// updates.
		engine.startSession();
		PIONetUtils.deleteTags(engine.mCtx, engine.mSessionInfo, deletedTagUIDs, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addTags(engine.mCtx, engine.mSessionInfo, addedTags, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateTags(engine.mCtx, engine.mSessionInfo, modifiedTags, engine.mErrorContext, engine.mAccount.mId);
	}
}
