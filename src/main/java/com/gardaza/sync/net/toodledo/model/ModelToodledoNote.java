/*
 * Keeps notes in the account's note calendar in step with the Toodledo server. A note is converted
 * between server JSON, local ContentValues and outgoing JSON. Along the way the created date is
 * shifted by the device time-zone offset, and folder references are mapped through the engine's
 * folder index. syncNotes runs adds, local deletions, server edits, server deletions and local
 * edits in that order. It hands lists to ToodledoNetUtils together with callbacks that build the
 * provider operation for each item the server reports on.
 */
package com.gardaza.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.toodledo.ToodledoNetUtils;
import com.gardaza.sync.net.toodledo.ToodledoSyncEngine;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class ModelToodledoNote {

	/**
	 * Server JSON keys for a note; toJson writes the same keys.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TEXT = "text";
	public static final String FIELD_ADDED = "added";
	public static final String FIELD_FOLDER = "folder";

	/**
	 * Columns read by initFrom; every one is read there, so a projection without them breaks the
	 * conversion.
	 */
	public static final String[] PROJECTION_NOTE = new String[] { BaseColumns._ID, "dirty",
			"_sync_id", "title", "createdDate", "folderId",
			"note" };

	/**
	 * Local row id; it is set only from a local row and stays 0 for a note built from server JSON.
	 */
	long mLocalId;
	String mUid;
	String mTitle;
	String mText;
	long mAdded;
	String mFolderUid;

	public long getLocalId() {
		return mLocalId;
	}

	private ModelToodledoNote(ToodledoSyncEngine parent, ContentValues cvs) {
		initFrom(parent, cvs);
	}

	/**
	 * A missing created time falls back to the current time, and a folder of "0" becomes null. A
	 * failure in an earlier key leaves the later fields unset.
	 */
	public ModelToodledoNote(JSONObject json) {
		try {
			mUid = json.getString(FIELD_ID);
			mTitle = json.getString(FIELD_TITLE);
			mText = json.getString(FIELD_TEXT);
			mAdded = UtilsToodledoModel.getDate(json, FIELD_ADDED, System.currentTimeMillis());
			mFolderUid = UtilsToodledoModel.getUid(json, FIELD_FOLDER);
		} catch (Exception e) {
		}
	}

	/**
	 * Used by the constructor and also in the pull step, where it overwrites a server note with
	 * the local row's values, including mLocalId.
	 */
	void initFrom(final ToodledoSyncEngine parent, final ContentValues cvs) {
		mLocalId = cvs.getAsLong(BaseColumns._ID);
		mUid = cvs.getAsString("_sync_id");
		mTitle = cvs.getAsString("title");
		mText = cvs.getAsString("note");
		// The order matters: replacing "<br>\n" first turns "a<br>\nb" into "a\nb"; the reverse
		// order would give "a\n\nb".
		mText = mText.replace("<br>\n", "\n");
		mText = mText.replace("<br>", "\n");
		long dbAdded = cvs.getAsLong("createdDate");
		// The stored value is shifted by the local offset at that instant. Example: with a +2 h
		// offset, a stored 0 becomes 7,200,000 ms; toCV subtracts the offset again.
		mAdded = dbAdded + TimeZone.getDefault().getOffset(dbAdded);
		long folderId = cvs.getAsLong("folderId");
		mFolderUid = null;
		// A folderId of 0 means no folder; the index maps server folder uid to local id and is
		// searched by value here.
		if (folderId != 0 && parent.mFolderIndex.containsValue(folderId))
			mFolderUid = parent.mFolderIndex.getKeyByValue(folderId);
	}

	/**
	 * Returns null after logging if building the JSON fails; an empty uid is left out so a new
	 * note carries no id.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (!TextUtils.isEmpty(mUid)) {
				json.put(FIELD_ID, mUid);
			}
			json.put(FIELD_TITLE, mTitle);
			json.put(FIELD_TEXT, mText);
			UtilsToodledoModel.setDate(json, FIELD_ADDED, mAdded);
			UtilsToodledoModel.setUid(json, FIELD_FOLDER, mFolderUid);
			return json;
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
			return null;
		}
	}

	/**
	 * calendarId is the note calendar the row belongs to; the row is always written clean.
	 */
	ContentValues toCV(final ToodledoSyncEngine parent, final long calendarId) {
		ContentValues cvs = new ContentValues();
		if (!TextUtils.isEmpty(mUid)) {
			cvs.put("_sync_id", mUid);
		}
		cvs.put("title", mTitle);
		cvs.put("note", mText);
		long dbAdded = mAdded - TimeZone.getDefault().getOffset(mAdded);
		cvs.put("createdDate", dbAdded);

		long folderId = 0;
		// A folder uid the index does not know stores folderId 0, the same as no folder.
		if (mFolderUid != null && parent.mFolderIndex.containsKey(mFolderUid))
			folderId = parent.mFolderIndex.get(mFolderUid);
		cvs.put("folderId", folderId);

		cvs.put("dirty", 0);
		cvs.put("calendar_id", calendarId);

		return cvs;
	}

	/**
	 * Runs the note sync steps for the engine's account, writing through the content resolver and
	 * the sync-adapter URIs.
	 */
	public static void syncNotes(final ToodledoSyncEngine parent) {
		final ContentResolver cr = parent.mCtx.getContentResolver();

		boolean firstSync = parent.mAccount.mLastServerChange == 0;

		// ADDs
		{
			ArrayList<ParcelableEntity> added = SyncUtils.getModifiedNotes(cr, PROJECTION_NOTE,
					parent.mAccount.mNoteCalendarId);
			ArrayList<ModelToodledoNote> lAdded = new ArrayList<ModelToodledoNote>();
			for (final ParcelableEntity pe : added) {
				ContentValues cvs = pe.getEntityValues();
				// Rows with no sync id are new on the server; the rest wait for the
				// local-to-server step.
				if (TextUtils.isEmpty(cvs.getAsString("_sync_id"))) {
					ModelToodledoNote note = new ModelToodledoNote(parent, cvs);
					lAdded.add(note);
				}
			}

			ToodledoNetUtils.addNotes(cr, parent.mAccountInfo, lAdded, parent.mAccessToken, parent.mErrorContext,
					new ToodledoNetUtils.ItemAddedHandler() {

						// For each note the server accepted, the local row gets the returned uid
						// and is marked clean.
						@Override
						public ContentProviderOperation itemAdded(long rowId, String uid) {
							return ContentProviderOperation.newUpdate(
									PIContract.PINotes.CONTENT_URI
											.buildUpon()
											.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
											.appendPath(Long.toString(rowId)).build()).withValue("dirty", 0)
									.withValue("_sync_id", uid).build();
						}
					});
		}

		// On a first sync, local deletions are not pushed.
		if (!firstSync) {
			// DELETEs
			ArrayList<String> deleted = SyncUtils.getDeletedNotes(cr, parent.mAccount.mNoteCalendarId);

			ToodledoNetUtils.deleteNotes(cr, parent.mAccountInfo, deleted, parent.mAccessToken, parent.mErrorContext,
					new ToodledoNetUtils.ItemDeletedHandler() {

						// Removes the note row with that uid from this account's note calendar.
						@Override
						public ContentProviderOperation itemDeleted(String uid) {
							return ContentProviderOperation
									.newDelete(
											PIContract.PINotes.CONTENT_URI
													.buildUpon()
													.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
															"true").build())
									.withSelection(
											"_sync_id=? AND calendar_id="
													+ parent.mAccount.mNoteCalendarId, new String[] { uid }).build();
						}

					});
		}

		// EDIT - server -> local
		if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastNoteEdit) {
			// Gathers notes changed on both sides, where the local version is sent back.
			ArrayList<ModelToodledoNote> edits = new ArrayList<ModelToodledoNote>();

			// Only notes modified since the last recorded server change are fetched.
			ArrayList<ModelToodledoNote> modelsFromServer = ToodledoNetUtils.getModifiedNotes(parent.mAccountInfo,
					parent.mAccount.mLastServerChange, parent.mAccessToken, parent.mErrorContext);
			for (ModelToodledoNote mModel : modelsFromServer) {
				// determine if row exists, and how it is different
				Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, PROJECTION_NOTE, "_sync_id=? AND calendar_id="
						+ parent.mAccount.mNoteCalendarId,
						new String[] { mModel.mUid }, null);
				if (c != null) {
					long pid = 0;
					// Only the first matching row is used.
					ParcelableEntityIterator iter = PIContract.PINoteEntity.newEntityIterator(c, null);
					if (iter.hasNext()) {
						ParcelableEntity pe = iter.next();
						ContentValues cvs = pe.getEntityValues();
						pid = cvs.getAsLong(BaseColumns._ID);
						boolean pDirty = cvs.getAsInteger("dirty") != 0;
						if (pDirty) {
							// the local version wins; queue it to be sent
							// back to the server
							mModel.initFrom(parent, cvs);
							// initFrom also fills mLocalId, which a server-built note lacks and
							// which identifies the row to clear after the edit.
							edits.add(mModel);
						} else {
							// simply update the local record
							cr.update(
									PIContract.PINotes.CONTENT_URI
											.buildUpon()
											.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
											.appendPath(pid + "").build(), mModel.toCV(parent,
											parent.mAccount.mNoteCalendarId), null, null);
						}
					}
					iter.close();

					// pid stays 0 when no local row matched, so the server note is inserted clean.
					if (pid == 0) {
						// insert
						cr.insert(PIContract.PINotes.CONTENT_URI, mModel.toCV(parent, parent.mAccount.mNoteCalendarId));
					}
				}
			}

			// Send the dirty notes back to the server
			ToodledoNetUtils.editNotes(cr, parent.mAccountInfo, edits, parent.mAccessToken, parent.mErrorContext,
					new ToodledoNetUtils.ItemEditedHandler() {

						@Override
						public ContentProviderOperation itemEdited(long rowId) {
							return ContentProviderOperation
									.newUpdate(
											PIContract.PINotes.CONTENT_URI
													.buildUpon()
													.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
															"true").appendPath(rowId + "").build())
									.withValue("dirty", 0).build();
						}

					});
		}

		// Server deletions are applied only after a first sync and only when the server reports a
		// newer delete.
		if (!firstSync && parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastNoteDelete) {
			ArrayList<ContentProviderOperation> deletes = new ArrayList<ContentProviderOperation>();

			ArrayList<String> uids = ToodledoNetUtils.getDeletedNotes(parent.mAccountInfo,
					parent.mAccount.mLastServerChange, parent.mAccessToken, parent.mErrorContext);
			for (String uid : uids) {
				deletes.add(ContentProviderOperation
						.newDelete(
								PIContract.PINotes.CONTENT_URI
										.buildUpon()
										.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
						.withSelection(
								"_sync_id=? AND calendar_id="
										+ parent.mAccount.mNoteCalendarId, new String[] { uid }).build());
			}
			// A failing batch is only logged, and the rows stay in place.
			if (deletes.size() != 0) {
				try {
					cr.applyBatch("com.gardaza.data", deletes);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
		}

		// EDIT - local -> server
		{
			// Rows are re-read as modified after the earlier steps; only those with a server id
			// are sent as edits.
			ArrayList<ParcelableEntity> peEdited = SyncUtils.getModifiedNotes(cr, PROJECTION_NOTE,
					parent.mAccount.mNoteCalendarId);
			if (peEdited.size() != 0) {
				ArrayList<ModelToodledoNote> lEdits = new ArrayList<ModelToodledoNote>();
				for (ParcelableEntity pe : peEdited) {
					ModelToodledoNote mNote = new ModelToodledoNote(parent, pe.getEntityValues());
					if (!TextUtils.isEmpty(mNote.mUid)) {
						lEdits.add(mNote);
					}
				}
				ToodledoNetUtils.editNotes(cr, parent.mAccountInfo, lEdits, parent.mAccessToken, parent.mErrorContext,
						new ToodledoNetUtils.ItemEditedHandler() {

							@Override
							public ContentProviderOperation itemEdited(long rowId) {
								return ContentProviderOperation
										.newUpdate(
												PIContract.PINotes.CONTENT_URI
														.buildUpon()
														.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
																"true").appendPath(rowId + "").build())
										.withValue("dirty", 0).build();
							}

						});
			}
		}
	}
}
