/*
 * Keeps the account's task folders on the device and the folders under the server's Tasks folder
 * in step, using the Exchange Web Services API. syncFolders first pushes locally modified folders
 * to the server. On an incremental run it then hard-deletes server folders that were removed
 * locally. Next it pulls hierarchy changes since the stored sync state, skipping any folder id it
 * touched earlier in the same run, and applies all local writes as one batch. serverToDevice and
 * deviceToServer map between a server Folder and a provider row, and engine.mFolderIndex supplies
 * the local row id for each server id.
 */
package com.gardaza.sync.net.extask.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.extask.ExTaskSyncEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.FolderChange;

public class ModelExTaskFolder {

	/**
	 * Columns read for each modified folder; deviceToServer uses folder_title, and syncFolders
	 * uses _id and _sync_id.
	 */
	public static final String[] PROJECTION_FOLDER = new String[] {
    	"_id", 
    	"_sync_id",
    	"folder_title",
    };
	
	/**
	 * Builds provider values from a server folder with dirty set to 0. If reading the display name
	 * throws, folder_title is simply left out, so an update keeps the existing title.
	 */
	public static ContentValues serverToDevice(Folder folder) {
		ContentValues cv = new ContentValues();
		
		try { cv.put("folder_title", folder.getDisplayName()); } catch(Exception ex) {}
		cv.put("_sync_id", folder.getId().toString());
		cv.put("dirty", 0);

		return cv;
	}

	/**
	 * Only the title is copied to the server; a failure to set it is ignored, so the following
	 * save or update proceeds without it.
	 */
	public static void deviceToServer(ContentValues cv, Folder folder) {
		try { folder.setDisplayName(cv.getAsString("folder_title")); } catch(Exception ex) {}
	}

	static Uri.Builder getContentUri() { 
		// Every provider write in this class goes through this URI with the caller_is_syncadapter
		// flag set.
		return PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
	}
	
	
	public static void syncFolders(ExTaskSyncEngine engine) throws Exception {
		final ContentResolver contentResolver = engine.mCtx.getContentResolver();
		// A last-sync value of 0 marks the first run for the account, and local deletions are not
		// pushed on that run.
		final boolean fullSync = engine.mAccount.mLastSync == 0;
		
		final Folder calendarFolder = Folder.bind(engine.mService, WellKnownFolderName.Tasks);
		final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
		// Server ids written during this run; the hierarchy pass skips them so that the folder's
		// own upload is not copied back onto the device.
		final HashSet<String> seenFolders = new HashSet<String>();
		
		// Saving modified folders to the server
		
		for(final ParcelableEntity parcelableEntity : SyncUtils.getModifiedFolders(contentResolver, PROJECTION_FOLDER, engine.mAccount.mId)) {
			ContentValues e = parcelableEntity.getEntityValues();
			// A row with no _sync_id has never reached the server, so the folder is created under
			// Tasks and the new server id is stored on the row.
			if(TextUtils.isEmpty(e.getAsString("_sync_id"))) {
				Folder srvFolder = new Folder(engine.mService);
				deviceToServer(e, srvFolder);
				srvFolder.save(WellKnownFolderName.Tasks);
				seenFolders.add(srvFolder.getId().toString());
				cpo.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(e.getAsString("_id")).build())
					.withValue("_sync_id", srvFolder.getId().toString()).build());
			} else {
				Folder srvFolder = Folder.bind(engine.mService, new FolderId(e.getAsString("_sync_id")));
				deviceToServer(e, srvFolder);
				srvFolder.update();
				seenFolders.add(srvFolder.getId().toString());
			}
			// Each uploaded row also gets an update clearing dirty, so for a new folder two
			// updates on the same _id end up in the batch.
			cpo.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(e.getAsString("_id")).build())
				.withValue("dirty",0).build());
		}
		
		// Remove any server catalogs which were deleted on the client
		if(!fullSync) {	
			for(String syncId : SyncUtils.getDeletedFolders(contentResolver, engine.mAccount.mId)) {
				FolderId fi = new FolderId(syncId);
				Folder srvFolder = Folder.bind(engine.mService, fi);
				// The id is marked as seen before the delete, so the server's delete notice for it
				// is ignored by the hierarchy pass below.
				seenFolders.add(syncId);
				srvFolder.delete(DeleteMode.HardDelete);
				cpo.add(ContentProviderOperation.newDelete(getContentUri().build())
						.withSelection("_sync_id=?", new String[] { syncId }).build());
			}
		}	
		
		// Passing a null sync state on the first run asks for the full hierarchy under the Tasks
		// folder; later runs get only what changed since the stored state.
		ChangeCollection<FolderChange> folderChanges = engine.mService.syncFolderHierarchy(
				calendarFolder.getId(), 
				PropertySet.FirstClassProperties, 
				engine.mAccount.mExtraParams.optString("foldersSyncState", null));
		
		for(FolderChange change : folderChanges) {
			Folder srvFolder = change.getFolder();
			if(change.getFolderId() == null) continue;
			// Changes to folders handled above are skipped; for example, a folder renamed locally
			// to the title "Work" is not overwritten by the server's echo of that rename.
			if(seenFolders.contains(change.getFolderId().toString())) continue;
			
			switch(change.getChangeType()) {
				case Create:
				case Update: {
					ContentValues e = serverToDevice(srvFolder);
					// An id already in the index updates the known row; an unknown id becomes a
					// new row tied to this account.
					if(engine.mFolderIndex.containsKey(srvFolder.getId().toString())) {
						long id = engine.mFolderIndex.get(srvFolder.getId().toString());
						cpo.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(id+"").build()).withValues(e).build());			
					} else {
						e.put("folder_account_id", engine.mAccount.mId);
						cpo.add(ContentProviderOperation.newInsert(getContentUri().build()).withValues(e).build());		
					}
					break;
				}
				case Delete: {
					if(engine.mFolderIndex.containsKey(change.getFolderId().toString())) {
						long id = engine.mFolderIndex.get(change.getFolderId().toString());
						cpo.add(ContentProviderOperation.newDelete(getContentUri().appendPath(id+"").build()).build());
					}
					break;
				}
			}
		}
		
		// The new sync state is stored only after the batch succeeds, so if applyChanges throws,
		// the next run fetches the same changes again.
		applyChanges(contentResolver, cpo);
		engine.mAccount.mExtraParams.put("foldersSyncState", folderChanges.getSyncState());
	}

	/**
	 * An empty list is skipped; a failed batch is logged and thrown as an IOException.
	 */
	private static void applyChanges(final ContentResolver resolver, final ArrayList<ContentProviderOperation> cpo) throws IOException {
		if (cpo.size() != 0) {
			try {
				resolver.applyBatch("com.gardaza.data", cpo);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "Error while applying changes", e);
				throw new IOException("Error while applying changes", e);
			}
		}
	}
}
