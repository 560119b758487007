/*
 * Syncs tags between the local tags provider and an Evernote note store. syncTags first applies
 * server deletions and server-changed tags to local rows via saveToDevice. It then reads local
 * dirty tags and creates or updates each on the server via loadFromDevice, storing the returned
 * guid and clearing the dirty flag. Deletion steps run only after the first sync, which is
 * detected from the account's last server change being 0.
 */
package com.gardaza.sync.net.evernote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Tag;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.evernote.EvernoteSyncEngine;

import java.util.ArrayList;
import java.util.List;

public class ModelEvernoteTag {
	static Uri uri = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter(
			"caller_is_syncadapter", "true").build();

	/**
	 * The server name becomes tag_title and the guid the sync id; dirty 0 marks the row as
	 * matching the server.
	 */
	private static void saveToDevice(Tag tag, ContentValues values) {
		values.put("tag_title", tag.getName());
		values.put(
				"_sync_id", tag.getGuid());
		values.put("dirty", 0);
	}
	
	/**
	 * Returns true when the row has no sync id, so the tag must be created on the server;
	 * otherwise the guid is set for an update.
	 */
	private static boolean loadFromDevice
		(ContentValues values, Tag tag) {
		String guid =
				values.getAsString("_sync_id");
		if (!TextUtils.isEmpty(guid)) {
			tag.setGuid(guid);
		}
		tag.setName(values.getAsString("tag_title"));
		
		return TextUtils.isEmpty(guid);
	}
	
	public static boolean syncTags(EvernoteSyncEngine engine,
			NoteStore.Client noteStoreClient, List<Tag> modifiedTags,
			List<String> deletedTagGuids) {
		boolean wroteToServer = false;
		ContentResolver resolver = engine.mCtx.getContentResolver();
		
		

		boolean firstSync = (engine.mAccount.mLastServerChange == 0);
		if (!firstSync) {
			for (String guid : deletedTagGuids) {
				resolver.delete(PIContract.PITags.CONTENT_URI.buildUpon()
						.appendQueryParameter(
								"caller_is_syncadapter",
								"true")
						.appendQueryParameter(
								"account_id",
								engine.mAccount.mId + "").build(), "_sync_id"
						+ "=?", new String[] { guid });
			}
		}

		for (Tag tag : modifiedTags) {
			Cursor syncRecord = resolver.query(PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							"caller_is_syncadapter",
							"true")
					.appendQueryParameter(
							"account_id",
							engine.mAccount.mId + "").build(),
					new String[] { "_id" }, "_sync_id"
							+ "=?", new String[] { tag.getGuid() }, null);
			// Matching by sync id is limited to this account, but the title fallback queries the
			// tags URI without an account id, so an existing local tag of the same name takes on
			// the server guid instead of being duplicated.
			long myID = 0;
			if (syncRecord != null) {
				if (syncRecord.getCount() > 0) {
					syncRecord.moveToFirst();
					myID = syncRecord.getLong(0);
				} else {
					// fall back to matching an existing tag by title
					Cursor titleRecord = resolver.query(PIContract.PITags.CONTENT_URI,
							new String[] { "_id" },
							"tag_title" + "=?",
							new String[] { tag.getName() }, null);
					if (titleRecord != null) {
						if (titleRecord.getCount() > 0) {
							titleRecord.moveToFirst();
							myID = titleRecord.getLong(0);
						}
						titleRecord.close();
					}
				}

				syncRecord.close();
			}
			ContentValues values = new ContentValues();
			saveToDevice(tag, values);
			
			Uri updatedEntity = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter(
					"caller_is_syncadapter", "true")
					.appendQueryParameter(
							"account_id",
							engine.mAccount.mId + "").build();
			// Only new rows get a color; updates keep the existing one.
			if (myID == 0) {
				values.put("tag_color", Utils.getNewColor(engine.mCtx,
						PIContract.PITags.CONTENT_URI, "tag_color"));
				Long.parseLong(resolver.insert(
						updatedEntity, values).getLastPathSegment()); 
			}
			else {
				updatedEntity = updatedEntity.buildUpon().appendPath(myID + "").build();
				resolver.update(updatedEntity, values, null, null);
			}
		}

		// Dirty tags are read after server changes are written. A server-changed tag was just
		// given dirty 0, so its local edits are not pushed.
		ArrayList<ParcelableEntity> entities = SyncUtils.getModifiedTags(
				resolver, engine.mAccount.mId); 
		
		if (!firstSync) {
			// Tags the provider reports as deleted are removed locally by sync id through the
			// sync-adapter URI; this loop makes no server call.
			ArrayList<String> deleted = SyncUtils.getDeletedTags(resolver, engine.mAccount.mId);
			for (String guid: deleted) {
				try {
					resolver.delete(PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter(
									"caller_is_syncadapter",
									"true")
							.appendQueryParameter(
									"account_id",
									engine.mAccount.mId + "").build()
							, "_sync_id" + " = ?"
							, new String [] { guid });
				} catch (Exception e) {
				}
			}
		}
		
		for (ParcelableEntity entity: entities) {
			boolean isCreate;
			Tag tag = new Tag();
			isCreate = loadFromDevice(entity.getEntityValues(), tag);
			
			Uri updatedEntity = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter(
					"caller_is_syncadapter", "true")
					.appendQueryParameter(
							"account_id",
							engine.mAccount.mId + "")
				.appendPath(entity.getEntityValues().getAsString("_id")).build();
			
			ContentValues values = new ContentValues();
			values.put("dirty", 0);
			
			// Create and update failures are swallowed; the row keeps its dirty flag and stays
			// pending for the next sync.
			if (isCreate) {
				try {
					// The guid returned by createTag becomes the row's sync id, so later pushes
					// update this tag instead of creating it again.
					tag = noteStoreClient.createTag(engine.mAccount.mPassword, tag);
					values.put("_sync_id", tag.getGuid());
					
					resolver.update(updatedEntity, values, null, null);
					wroteToServer = true;
				} catch (Exception e) {
				}
			}
			else {
				try {
					noteStoreClient.updateTag(engine.mAccount.mPassword, tag);
					resolver.update(updatedEntity, values, null, null);
					wroteToServer = true;
				} catch (Exception e) {
				}
			}
		}
		return wroteToServer;
	}
}
