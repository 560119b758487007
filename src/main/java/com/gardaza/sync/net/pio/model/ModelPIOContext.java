/*
 * Two-way sync of per-account contexts, each with a title, sequence number, icon, latitude,
 * longitude and radius. syncContexts makes one fetch of server changes and, except on a first
 * sync, of server deletes, then applies the deletes before the changes. Each changed context goes
 * to the local row with the same sync id or else the same title, or is inserted, always within the
 * engine's account. Local deletes, new rows and updated rows are then sent in that order.
 * msUpdater builds the provider operations that record sync ids, clear dirty flags or remove rows
 * flagged deleted for the account.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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

public class ModelPIOContext extends BasePIOModel {
	String mTitle;
	int mSeq;
	String mIcon;
	/**
	 * Location fields stay 0 when the JSON lacks them.
	 */
	double mLat;
	double mLong;
	float mRadius;

	public ModelPIOContext() {
	}

	/**
	 * Each key is optional; an exception partway through is logged and leaves the fields after it
	 * at their defaults. The icon is converted from server form by PIOUtils.iconServerToDevice.
	 */
	public ModelPIOContext(PIJSONObject json) {
		super(json);

		try {
			if (json.has(JSON_TITLE)) {
				mTitle = json.getString(JSON_TITLE);
			}

			if (json.has(JSON_SEQ)) {
				mSeq = json.getInt(JSON_SEQ);
			}

			if (json.has(JSON_ICON)) {
				mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));
			}

			if (json.has(JSON_LAT)) {
				mLat = json.getDouble(JSON_LAT);
			}

			if (json.has(JSON_LONG)) {
				mLong = json.getDouble(JSON_LONG);
			}

			if (json.has(JSON_RADIUS)) {
				mRadius = (float) json.getDouble(JSON_RADIUS);
			}

		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	/**
	 * Never returns null, so the title-matching query in syncContexts always gets a non-null
	 * argument.
	 */
	public String getTitle() {
		return mTitle == null ? "" : mTitle;
	}

	@Override
	public String getLogType() {
		return "context";
	}

	@Override
	public String getLogName() {
		// Unlike getTitle, returns mTitle as is, null included.
		return mTitle;
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			// A null or empty title is sent as "...".
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_SEQ, mSeq);
			json.put(JSON_ICON, mIcon);
			json.put(JSON_LAT, mLat);
			json.put(JSON_LONG, mLong);
			json.put(JSON_RADIUS, mRadius);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}

		return json;
	}

	/**
	 * Does not set context_account_id; syncContexts adds it before writing.
	 */
	public void saveToDevice(ContentValues values) {
		values.put("_sync_id", mUid);
		values.put("context_title", mTitle);
		values.put("context_icon", mIcon);
		values.put("seq", mSeq);
		values.put("lat", mLat);
		values.put("long", mLong);
		values.put("radius", mRadius);
		values.put("dirty", 0);
	}

	/**
	 * Reads the columns of PROJECTION_CONTEXT; a row without a sync id gets a new "PIA_" plus UUID
	 * uid and is reported as new.
	 */
	public boolean loadFromDevice(ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");

		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew) {
			mUid = "PIA_" + UUID.randomUUID().toString();
		}

		mTitle = cv.getAsString("context_title");
		mIcon = cv.getAsString("context_icon");
		mSeq = cv.getAsInteger("seq");
		mLat = cv.getAsDouble("lat");
		mLong = cv.getAsDouble("long");
		mRadius = cv.getAsFloat("radius");

		return isNew;
	}

	public static final String JSON_TITLE = "title";
	public static final String JSON_SEQ = "seq";
	public static final String JSON_ICON = "icon";
	public static final String JSON_LAT = "lat";
	public static final String JSON_LONG = "long";
	public static final String JSON_RADIUS = "radius";

	/**
	 * Same operations as for contacts, except that the delete also requires context_account_id to
	 * match, so only the current account's flagged rows are removed.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		@Override
		public ContentProviderOperation getCreatedOperation(long accountId,
				BasePIOModel item) {
			Uri uri = PIContract.PIContexts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendPath("" + item.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri)
					.withValue("_sync_id", item.mUid)
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long accountId,
				BasePIOModel item) {
			Uri uri = PIContract.PIContexts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendPath("" + item.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long accountId,
				String uid) {
			Uri uri = PIContract.PIContexts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			return ContentProviderOperation
					.newDelete(uri)
					.withSelection(
							"deleted=1 AND _sync_id=? AND context_account_id=?",
							new String[] { uid, "" + accountId }).build();
		}

		@Override
		public String getAuthority() {
			return "com.gardaza.data";
		}
	};

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * Columns that loadFromDevice reads for modified contexts.
	 */
	public static final String[] PROJECTION_CONTEXT = { "_id",
			"_sync_id", "context_title", "seq",
			"context_icon", "lat",
			"long", "radius", };

	public static void syncContexts(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A last server change of 0 marks a first sync, on which no deletes are fetched or sent.
		final boolean isFirstSync = (engine.mAccount.mLastServerChange == 0);

		// A single call with the engine's current session; no batching or session handling happens
		// here.
		ArrayList<ModelPIOContext> pioChanges = PIONetUtils.getContexts(
				engine.mCtx, engine.mSessionInfo,
				engine.mAccount.mLastServerChange, engine.mErrorContext);

		ArrayList<String> deleteChanges;
		if (isFirstSync) {
			deleteChanges = new ArrayList<String>();
		} else {
			deleteChanges = PIONetUtils.getDeletedContexts(engine.mCtx,
					engine.mSessionInfo, engine.mAccount.mLastServerChange,
					engine.mErrorContext);
		}

		// Server deletes are applied before changes and only to rows of this account.
		for (String guid : deleteChanges) {
			cr.delete(PIContract.PIContexts.CONTENT_URI, "_sync_id = ? AND context_account_id="
					+ engine.mAccount.mId, new String[] { guid });
		}

		// Matching is by sync id, then by title within the account; e.g. a server context "Home"
		// with an unknown uid updates a local "Home" row, which then takes the server uid through
		// saveToDevice.
		for (ModelPIOContext c : pioChanges) {
			long contextId = 0;
			Cursor cursor = cr.query(PIContract.PIContexts.CONTENT_URI,
					new String[] { "_id" }, "_sync_id = ? AND context_account_id="
							+ engine.mAccount.mId, new String[] { c.getUid() },
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					contextId = cursor.getLong(0);
				} else {
					// No match by sync id, look for a context with the same title
					Cursor titleCursor = cr.query(PIContract.PIContexts.CONTENT_URI,
							new String[] { "_id" },
							"context_title=? AND context_account_id="
									+ engine.mAccount.mId,
							new String[] { c.getTitle() }, null);
					if (titleCursor != null) {
						if (titleCursor.getCount() > 0) {
							titleCursor.moveToFirst();
							contextId = titleCursor.getLong(0);
						}

						titleCursor.close();
					}
				}

				cursor.close();
				cursor = null;
			}

			ContentValues values = new ContentValues();
			c.saveToDevice(values);
			// Ties the row to the syncing account, which every query here filters on.
			values.put("context_account_id", engine.mAccount.mId);
			Uri updateUri = PIContract.PIContexts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			if (contextId == 0) {
				cr.insert(updateUri, values);
			} else {
				updateUri = updateUri.buildUpon().appendPath("" + contextId)
						.build();
				cr.update(updateUri, values, null, null);
			}
		}

		// Dirty rows of this account, split below into adds and updates.
		ArrayList<ParcelableEntity> modifiedContexts = SyncUtils
				.getModifiedContexts(cr, PROJECTION_CONTEXT, engine.mAccount.mId);
		ArrayList<ModelPIOContext> pioAdds = new ArrayList<ModelPIOContext>();
		ArrayList<ModelPIOContext> pioUpdates = new ArrayList<ModelPIOContext>();

		ArrayList<String> deletedChanges = new ArrayList<String>();
		if (!isFirstSync) {
			for (String guid : SyncUtils.getDeletedContexts(cr,
					engine.mAccount.mId)) {
				deletedChanges.add(guid);
			}
		}

		// Separate updates from inserts
		for (ParcelableEntity entity : modifiedContexts) {
			ModelPIOContext c = new ModelPIOContext();
			boolean isNew = c.loadFromDevice(entity.getEntityValues());

			if (isNew) {
				pioAdds.add(c);
			} else {
				pioUpdates.add(c);
			}
		}

		// Deletes go first, then adds, then updates, all for this account.
		PIONetUtils.deleteContexts(engine.mCtx, engine.mSessionInfo,
				deletedChanges, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addContexts(engine.mCtx, engine.mSessionInfo, pioAdds,
				engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateContexts(engine.mCtx, engine.mSessionInfo,
				pioUpdates, engine.mErrorContext, engine.mAccount.mId);
	}
}
