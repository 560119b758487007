/*
 * Two-way sync of contacts between the local provider and the remote service, where each contact
 * is held as one vCard string. syncContacts first pulls server changes in batches and writes each
 * into a local row, found by sync id or else by an identical vCard on a row that has no sync id
 * yet. It then applies server deletes (skipped on a first sync) and pushes local deletes, new rows
 * and updated rows. loadFromDevice and saveToDevice convert between the model and provider
 * ContentValues. msUpdater builds the provider operations that record a new sync id, clear the
 * dirty flag or remove rows flagged as deleted.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.UUID;

public class ModelPIOContact extends BasePIOModel {
	/**
	 * The whole contact as one vCard string; it also serves as the fallback matching key during
	 * pull and as the log name.
	 */
	String mVCard;

	public ModelPIOContact() {
	}

	/**
	 * Base fields come from super; the vCard is read only when the key is present, and any parse
	 * error is logged, leaving mVCard null.
	 */
	public ModelPIOContact(PIJSONObject json) {
		super(json);

		try {
			if (json.has(JSON_VCARD)) {
				mVCard = json.getString(JSON_VCARD);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_VCARD, mVCard);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
		return json;
	}

	/**
	 * Maps each local row's _sync_id to its _id, with SyncUtils building the index from the
	 * cursor.
	 */
	public static BiMap<String, Long> buildContactIndex(ContentResolver cr) {
		Cursor c = cr.query(PIContract.PIContacts.CONTENT_URI, new String[] {
				"_sync_id", "_id" }, null, null, null);
		return SyncUtils.buildIndexAndCloseCursor(c);
	}

	/**
	 * Columns read for dirty rows; loadFromDevice uses _id, _sync_id and vcard from them.
	 */
	public static final String[] PROJECTION_CONTACT = { "_id",
			"_sync_id", "vcard",
			"createdDate" };

	public static void syncContacts(final PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A last server change of 0 marks a first sync, on which no deletes are fetched from or
		// sent to the server.
		final boolean isFirstSync = (engine.mAccount.mLastServerChange == 0);

		Log.d("PIA3",
				"ModelPIOContact.syncContacts() Retrieving contacts");

		PIONetUtils.GetItemsBatchInfo info = new PIONetUtils.GetItemsBatchInfo();
		int batchNum = 0, nContacts = 0;

		// getContacts updates info; the loop runs until info reports Completed or Error, starting
		// a session whenever mSessionInfo is null and passing each batch to endSession.
		while (!info.Completed && !info.Error) {
			if (engine.mSessionInfo == null) {
				engine.startSession();
			}

			Log.d("PIA3",
					"ModelPIOContact.syncContacts() Retrieving contact batch "
							+ (++batchNum) + " (" + nContacts + " contacts)");

			ArrayList<ModelPIOContact> pioChanges = PIONetUtils.getContacts(
					engine.mCtx, engine.mSessionInfo,
					engine.mAccount.mLastServerChange, engine.mErrorContext,
					info);

			engine.endSession(pioChanges);

			if (pioChanges != null) {
				nContacts += pioChanges.size();
			}

			for (ModelPIOContact c : pioChanges) {
				// 0 means no local row matched, which selects the insert branch below.
				long contactId = 0;

				Cursor cursor = cr.query(PIContract.PIContacts.CONTENT_URI, new String[] {
						"_id", }, "_sync_id = ?",
						new String[] { c.getUid() }, null);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						contactId = cursor.getLong(0);
					} else {
						// No match by sync id, look for an identical vCard
						Cursor vcardCursor = cr.query(
								PIContract.PIContacts.CONTENT_URI,
								new String[] { "_id" },
								"vcard=? AND (_sync_id IS NULL OR _sync_id = '')",
								new String[] { c.mVCard }, null);
						// Only rows without a sync id are considered, so a locally created contact
						// that was not pushed yet is adopted instead of being duplicated.
						if (vcardCursor != null) {
							if (vcardCursor.getCount() > 0) {
								vcardCursor.moveToFirst();
								contactId = vcardCursor.getLong(0);
							}

							vcardCursor.close();
						}
					}

					cursor.close();
					cursor = null;
				}

				ContentValues values = new ContentValues();
				// saveToDevice sets _sync_id, vcard and dirty=0, so the written row is stored as
				// clean and is not pushed back as a local change.
				c.saveToDevice(engine, values);
				Uri insertUri = PIContract.PIContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build();
				if (contactId == 0) {
					// saveToDevice never sets createdDate, so a new row takes the server's
					// mLastUpdated whenever that is non-zero.
					if (values.get("createdDate") == null
							&& c.mLastUpdated != 0) {
						values.put("createdDate",
								c.mLastUpdated);
					}
					Uri contact = cr.insert(insertUri, values);
					if (contact != null) {
						// The provider returns the new row's URI; e.g. a URI ending in /42 gives
						// contactId 42.
						contactId = Long.parseLong(contact.getLastPathSegment());
					}
				} else {
					// Updates target the matched row by appending its id to the sync-adapter URI.
					insertUri = insertUri.buildUpon()
							.appendPath("" + contactId).build();
					cr.update(insertUri, values, null, null);
				}
			}
		}

		// Get deletes here
		if (!isFirstSync) {
			Log.d("PIA3",
					"ModelPIOContact.syncContacts() Retrieving deletes from server");

			if (engine.mSessionInfo == null) {
				engine.startSession();
			}

			ArrayList<String> deleteChanges = PIONetUtils.getDeletedContacts(
					engine.mCtx, engine.mSessionInfo,
					engine.mAccount.mLastServerChange, engine.mErrorContext);
			// Each server-deleted uid removes the local row with that _sync_id.
			for (String guid : deleteChanges) {
				cr.delete(PIContract.PIContacts.CONTENT_URI, "_sync_id = ?",
						new String[] { guid });
			}
		}

		Log.d("PIA3",
				"ModelPIOContact.syncContacts() Checking for changes on device");

		// Push updated contacts to server
		engine.startSession();
		ArrayList<ParcelableEntity> dirtyContacts = getModifiedContacts(cr);
		ArrayList<String> deletedChanges = new ArrayList<String>();

		// No deletes on first sync
		if (!isFirstSync) {
			if (engine.mSessionInfo == null) {
				engine.startSession();
			}

			// Sync ids of rows flagged deleted=1 are sent to the server in one deleteContacts
			// call.
			ArrayList<String> deletedGuids = getDeletedContacts(cr);
			for (String guid : deletedGuids) {
				deletedChanges.add(guid);
			}

			PIONetUtils.deleteContacts(engine.mCtx, engine.mSessionInfo,
					deletedChanges, engine.mErrorContext, engine.mAccount.mId);
		}

		// Separate updates from inserts
		ArrayList<ModelPIOContact> pioAdds = new ArrayList<ModelPIOContact>();
		ArrayList<ModelPIOContact> pioUpdates = new ArrayList<ModelPIOContact>();
		// loadFromDevice returns true for rows without a sync id, after giving them a fresh uid;
		// those go out as adds, all others as updates.
		for (ParcelableEntity entity : dirtyContacts) {
			ModelPIOContact c = new ModelPIOContact();
			boolean isNew = c.loadFromDevice(engine, entity.getEntityValues());

			if (isNew) {
				pioAdds.add(c);
			} else {
				pioUpdates.add(c);
			}
		}

		PIONetUtils.addContacts(engine.mCtx, engine.mSessionInfo, pioAdds,
				engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateContacts(engine.mCtx, engine.mSessionInfo,
				pioUpdates, engine.mErrorContext, engine.mAccount.mId);

		Log.d("PIA3",
				"ModelPIOContact.syncContacts() Done sending changes");
	}

	/**
	 * Collects rows with dirty=1 and deleted=0 as entities through the contact entity iterator,
	 * which is closed when done.
	 */
	public static ArrayList<ParcelableEntity> getModifiedContacts(
			ContentResolver cr) {

		ArrayList<ParcelableEntity> contacts = new ArrayList<ParcelableEntity>();
		Cursor c = cr.query(
				PIContract.PIContacts.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build(),
				ModelPIOContact.PROJECTION_CONTACT, "dirty = 1 AND deleted = 0",
				null, null);
		if (c != null) {
			ParcelableEntityIterator i = PIContract.PIContactEntity
					.newEntityIterator(c);
			while (i.hasNext()) {
				contacts.add(i.next());
			}

			i.close();
		}

		return contacts;
	}

	/**
	 * Returns the _sync_id of every row with deleted=1, in cursor order; a null cursor gives an
	 * empty list.
	 */
	public static ArrayList<String> getDeletedContacts(ContentResolver cr) {
		ArrayList<String> results = new ArrayList<String>();

		Cursor c = cr.query(
				PIContract.PIContacts.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build(),
				new String[] { "_sync_id" },
				"deleted = 1", null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					results.add(c.getString(0));
				} while (c.moveToNext());
			}

			c.close();
		}

		return results;
	}

	@Override
	public String getLogType() {
		return "contact";
	}

	@Override
	public String getLogName() {
		// Logs at most the first 20 characters; e.g. a 35-character vCard shows characters 0 to
		// 19, and null or empty shows "[empty]".
		return TextUtils.isEmpty(mVCard) ? "[empty]" : (mVCard.length() < 20 ? mVCard
				: mVCard.substring(0, 20));
	}

	/**
	 * A row without a sync id gets a new "PIA_" plus random UUID uid; the return value reports
	 * whether that happened.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");

		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew) {
			mUid = "PIA_" + UUID.randomUUID().toString();
		}

		mVCard = cv.getAsString("vcard");
		return isNew;
	}

	public void saveToDevice(PIOSyncEngine engine, ContentValues values) {
		values.put("_sync_id", mUid);
		values.put("dirty", 0);
		values.put("vcard", mVCard);
	}

	public static final String JSON_VCARD = "vCard";

	/**
	 * Created operations store the uid assigned in loadFromDevice and clear dirty on the row by
	 * local id; updated operations only clear dirty; deleted operations remove the row only while
	 * it is still flagged deleted with that uid.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		@Override
		public ContentProviderOperation getCreatedOperation(long accountId,
				BasePIOModel item) {
			Uri uri = PIContract.PIContacts.CONTENT_URI.buildUpon()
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
			Uri uri = PIContract.PIContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendPath("" + item.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long accountId,
				String uid) {
			Uri uri = PIContract.PIContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			return ContentProviderOperation
					.newDelete(uri)
					.withSelection(
							"deleted=1 AND _sync_id=?",
							new String[] { uid }).build();
		}

		@Override
		public String getAuthority() {
			return "com.gardaza.data";
		}

	};

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}
}
