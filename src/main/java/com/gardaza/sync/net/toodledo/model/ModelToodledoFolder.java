/*
 * Keeps task folders in step between the local folder table and the Toodledo server, in one pass
 * run by syncFolders. A folder moves in three forms: a JSON object read from the server,
 * name/value parameters sent to it, and ContentValues stored locally. The pass runs in a fixed
 * order. It first pushes local folders that have no server id, then pushes local deletions
 * (skipped on a first sync), then pulls the full server list when the server reports a newer
 * folder edit, and finally pushes any rows that are still modified.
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
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.toodledo.ToodledoNetUtils;
import com.gardaza.sync.net.toodledo.ToodledoSyncEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModelToodledoFolder {

	/**
	 * Key names used both in server JSON and in request parameters.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "name";

	/**
	 * Columns read for modified local rows; the private constructor uses the sync id and title,
	 * and syncFolders uses _ID to address the row.
	 */
	public static final String[] PROJECTION_FOLDER = new String[] { BaseColumns._ID, "_sync_id", "folder_title" };

	String mUid;
	String mTitle;

	/**
	 * A row that has not been sent yet has no sync id, so mUid stays null and toParams leaves the
	 * id out.
	 */
	private ModelToodledoFolder(ContentValues cvs) {
		mUid = cvs.getAsString("_sync_id");
		mTitle = cvs.getAsString("folder_title");
	}

	/**
	 * The id is read first, so a missing id also leaves the title unread; the exception is
	 * swallowed and both fields stay null.
	 */
	public ModelToodledoFolder(JSONObject json) {
		try {
			mUid = json.getString(FIELD_ID);
			mTitle = json.getString(FIELD_TITLE);
		} catch (Exception e) {
		}
	}

	/**
	 * The id goes out only when it is known, so a new folder is posted with just its name; the
	 * title is always added.
	 */
	ArrayList<BasicNameValuePair> toParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(mUid))
			params.add(new BasicNameValuePair(FIELD_ID, mUid));
		params.add(new BasicNameValuePair(FIELD_TITLE, mTitle));
		return params;
	}

	/**
	 * The row is marked clean and tied to the account; an empty uid is left out so an update keeps
	 * whatever sync id the row already has.
	 */
	ContentValues toCV(long accountId) {
		ContentValues cvs = new ContentValues();
		if (!TextUtils.isEmpty(mUid))
			cvs.put("_sync_id", mUid);
		cvs.put("folder_title", mTitle);
		cvs.put("dirty", 0);
		cvs.put("folder_account_id", accountId);
		return cvs;
	}

	/**
	 * Runs the four folder sync steps for the engine's account, using its content resolver, access
	 * token and error context.
	 */
	public static void syncFolders(final ToodledoSyncEngine parent) {
		final ContentResolver cr = parent.mCtx.getContentResolver();

		// A zero last server change marks the first sync; local deletions are not pushed then.
		boolean firstSync = parent.mAccount.mLastServerChange == 0;

		// ADDs
		ArrayList<ParcelableEntity> added = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
		for (ParcelableEntity pe : added) {
			ContentValues cvs = pe.getEntityValues();
			// Only rows without a server id count as new here; modified rows that have an id are
			// sent in the last step.
			if (TextUtils.isEmpty(cvs.getAsString("_sync_id"))) {
				ModelToodledoFolder folder = new ModelToodledoFolder(cvs);
				String newId = ToodledoNetUtils.addFolder(parent.mAccountInfo, folder.toParams(), parent.mAccessToken,
						parent.mErrorContext);
				// An empty id means the add failed, so the local row is left unchanged.
				if (!TextUtils.isEmpty(newId)) {
					ContentValues cvSyncId = new ContentValues();
					cvSyncId.put("_sync_id", newId);
					cvSyncId.put("dirty", 0);
					// Stores the new server id and clears dirty on the single row addressed by its
					// local _ID.
					cr.update(
							PIContract.PIFolders.CONTENT_URI.buildUpon()
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
									.appendPath(cvs.getAsString(BaseColumns._ID)).build(), cvSyncId, null, null);
				}
			}
		}

		if (!firstSync) {
			// Delete
			ArrayList<String> deletes = SyncUtils.getDeletedFolders(cr, parent.mAccount.mId);
			for (String uid : deletes) {
				// The local row is removed only after the server confirms the delete.
				if (ToodledoNetUtils.deleteFolder(parent.mAccountInfo, uid, parent.mAccessToken, parent.mErrorContext))
					cr.delete(
							PIContract.PIFolders.CONTENT_URI.buildUpon()
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
							"_sync_id=? AND folder_account_id="
									+ parent.mAccount.mId, new String[] { uid });
			}
		}

		// EDIT - server -> local
		if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastFolderEdit) {
			// Dirty-flag clears and stale-row deletes are gathered here and applied in one batch;
			// title updates for clean rows are written at once instead.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ArrayList<ModelToodledoFolder> fromServer = ToodledoNetUtils.getFolders(parent.mAccountInfo,
					parent.mAccessToken, parent.mErrorContext);
			Set<String> serverIds = new HashSet<String>(); // collected to
															// calculate
															// deletions
			for (ModelToodledoFolder folder : fromServer) {
				// Every listed id is recorded, including ones whose row is new, so the deletion
				// scan below keeps them.
				serverIds.add(folder.mUid);
				// determine if row exists, and how it is different
				Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] { BaseColumns._ID,
						"folder_title", "dirty" }, "_sync_id=? AND folder_account_id=" + parent.mAccount.mId,
						new String[] { folder.mUid }, null);
				// pid stays 0 when no row matched, which triggers the insert below.
				if (c != null) {
					long pid = 0;
					if (c.moveToFirst()) {
						pid = c.getLong(0);
						String pTitle = c.getString(1);
						boolean pDirty = c.getInt(2) == 1;
						// Check for differences
						// a locally changed title wins and is pushed back
						// to the server
						if (!folder.mTitle.equals(pTitle))
							if (pDirty) {
								// If the titles already match, neither branch runs and nothing is
								// written for this folder.
								folder.mTitle = pTitle;
								// Dirty is cleared only when the server accepts the edit;
								// otherwise the row keeps its flag for the final push.
								if (ToodledoNetUtils.editFolder(parent.mAccountInfo, folder.toParams(),
										parent.mAccessToken, parent.mErrorContext))
									ops.add(ContentProviderOperation
											.newUpdate(
													PIContract.PIFolders.CONTENT_URI
															.buildUpon()
															.appendQueryParameter(
																	ContactsContract.CALLER_IS_SYNCADAPTER, "true")
															.appendPath(pid + "").build()).withValue("dirty", 0).build());
							} else {
								// simply update the local record
								cr.update(
										PIContract.PIFolders.CONTENT_URI
												.buildUpon()
												.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
												.appendPath(pid + "").build(), folder.toCV(parent.mAccount.mId), null,
										null);
							}
					}
					c.close();

					// The cursor is closed before inserting. Example: a server folder with id "x"
					// and no local row is inserted clean with that sync id.
					if (pid == 0) {
						// insert
						cr.insert(PIContract.PIFolders.CONTENT_URI, folder.toCV(parent.mAccount.mId));
					}
				}
			}

			// Now delete the local folders that no longer exist on toodledo
			Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_sync_id", BaseColumns._ID },
					"folder_account_id=" + parent.mAccount.mId, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Example: the server lists a and b, and local rows hold a, c and one row
						// with no id. Only c is queued; the row with no id is new and is kept.
						String uid = c.getString(0);
						// Any local row of this account with a sync id the server did not list is
						// queued for deletion.
						if (!TextUtils.isEmpty(uid) && !serverIds.contains(uid))
							// mark deleted
							ops.add(ContentProviderOperation.newDelete(PIContract.PIFolders.CONTENT_URI.buildUpon()
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
									.appendPath(c.getLong(1) + "").build()).build());
					} while (c.moveToNext());
				}
				c.close();
			}

			// A failing batch is only logged, so the rows keep their current state.
			if (ops.size() != 0) {
				try {
					cr.applyBatch("com.gardaza.data", ops);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
		}

		// EDIT - local -> server
		ArrayList<ParcelableEntity> edits = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
		// Modified rows are read again after the earlier steps have written their changes; rows
		// without a server id are skipped because they belong to the add step.
		if (edits.size() != 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (ParcelableEntity pe : edits) {
				ModelToodledoFolder folder = new ModelToodledoFolder(pe.getEntityValues());
				if (!TextUtils.isEmpty(folder.mUid))
					if (ToodledoNetUtils.editFolder(parent.mAccountInfo, folder.toParams(), parent.mAccessToken,
							parent.mErrorContext))
						ops.add(ContentProviderOperation
								.newUpdate(
										PIContract.PIFolders.CONTENT_URI
												.buildUpon()
												.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
												.appendPath(pe.getEntityValues().getAsString(BaseColumns._ID)).build())
								.withValue("dirty", 0).build());
			}

			if (ops.size() != 0) {
				try {
					cr.applyBatch("com.gardaza.data", ops);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
		}
	}
}
