/*
 * Keeps the account's tasks on the device and tasks on the server in step through Exchange Web
 * Services, including each task's reminder and tags. syncTasks runs in a fixed order: it collects
 * the root Tasks folder and the task subfolders already known locally, uploads dirty tasks and
 * commits that batch, and on incremental runs deletes server tasks that were removed locally. It
 * then pulls item changes for each collected folder with a per-folder sync state and commits those
 * writes. The engine's indexes map server ids to local ids, and local task ids to reminder times
 * and tag lists; these indexes are what the mapping and save helpers share.
 */
package com.gardaza.sync.net.extask.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.extask.ExTaskSyncEngine;
import com.gardaza.sync.net.extask.Exchange;
import com.gardaza.sync.net.extask.ExchangeRecurUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

public class ModelExTaskTask {
	
	/**
	 * Columns read from each dirty task; deviceToServer reads every column except _sync_id and
	 * completes the mapping from them.
	 */
	public static final String[] PROJECTION_TASK = new String[] {
    	"_id", 
    	"_sync_id", 
    	"title",
    	"endDate",
    	"endDateWithTime",
    	"startDate",
    	"startDateWithTime",
    	"completed",
    	"progress",
    	"note",
    	"folderId",
    	"recType",
    	"rrule",
    	"importance",
    	"sensitivity",
    };
	
	// Mapping between device (client) and server objects
	
	public static ContentValues serverToDevice(Task task, ContentValues oldDeviceTask) {
		// All conversions run in one try, so an exception at any step leaves the later fields
		// unset while dirty is still set to 0.
		ContentValues cv = new ContentValues();
		try {
			cv.put("title", task.getSubject());
			cv.put("_sync_id", task.getId().toString());
			
			// The previous device value is passed along with each server date when a local row
			// exists, and 0 when it does not; dateServerToDevice decides how to combine them.
			cv.put("endDate", 
					Exchange.dateServerToDevice(oldDeviceTask == null ? 0L
							: oldDeviceTask.getAsLong("endDate"), 
					task.getDueDate()));
			
			cv.put("startDate", 
					Exchange.dateServerToDevice(oldDeviceTask == null ? 0L
							: oldDeviceTask.getAsLong("startDate"), 
					task.getStartDate()));
			
			cv.put("completed", 
					Exchange.dateServerToDevice(oldDeviceTask == null ? 0L
							: oldDeviceTask.getAsLong("completed"), 
					task.getCompleteDate()));
			
			Double progressVal = task.getPercentComplete();
			// Percent complete is truncated to an int, so 45.7 becomes 45, and a missing value
			// becomes 0.
			cv.put("progress", (progressVal == null ? 0 : progressVal.intValue()));
			
			cv.put("importance", importanceServerToDevice(task.getImportance()));
			cv.put("sensitivity", sensitivityServerToDevice(task.getSensitivity()));
			
			// The task is loaded again from the server before its recurrence and body are read.
			task.load();
			Recurrence recurrence = task.getRecurrence();
			cv.put("rrule", ExchangeRecurUtils.toRfc2445(recurrence));
			// recType is 1 for a regenerating pattern and 0 for other patterns; when there is no
			// recurrence, recType is not put at all.
			if(recurrence != null) {
				if(ExchangeRecurUtils.isRegeneratingPattern(recurrence)) {
					cv.put("recType", 1);
				} else {
					cv.put("recType", 0);
				}
			}
			
			MessageBody body = task.getBody();
			cv.put("note", (body == null ? null : body.toString()));
						
		} catch(Exception ex) { 
			GardaZaLog.logInfo("PIA3", "serverToDevice", ex); 
		}

		cv.put("dirty", 0);
		return cv;
	}
	
	/**
	 * Copies a device row onto a server task and returns the row's folderId. The folderId is read
	 * outside the try, so it is still returned when the mapping stops partway.
	 */
	public static long deviceToServer(ExTaskSyncEngine engine, ContentValues cv, Task task) {
		try {
			task.setSubject(cv.getAsString("title"));
			// 86340000 ms = 23:59, used for due dates without a time
			task.setDueDate(Exchange.dateDeviceToServer(cv.getAsLong("endDate"), 
					(cv.getAsInteger("endDateWithTime") == 1 ? true : false), 
					86340000L));
			
			task.setStartDate(Exchange.dateDeviceToServer(cv.getAsLong("startDate"), 
					(cv.getAsInteger("startDateWithTime") == 1 ? true : false)));
			
			// The completion date is always sent as a date with a time.
			task.setCompleteDate(Exchange.dateDeviceToServer(cv.getAsLong("completed"), true));
			
			task.setPercentComplete(cv.getAsString("progress"));
			task.setImportance(importanceDeviceToServer(cv.getAsInteger("importance")));
			task.setSensitivity(sensitivityDeviceToServer(cv.getAsInteger("sensitivity")));
			
			String noteText = cv.getAsString("note");
			// An empty note clears the server body instead of sending an empty message.
			task.setBody(TextUtils.isEmpty(noteText) ? null : new MessageBody(noteText));
			
			long taskId = cv.getAsLong("_id");
			// Reminders and categories come from engine indexes keyed by the local _id. When a
			// task has no entry, the reminder is switched off and the categories are cleared on
			// the server.
			if(engine.mTaskReminderIndex.containsKey(taskId)) {
				task.setReminderDueBy(Exchange.dateDeviceToServer(engine.mTaskReminderIndex.get(taskId), true));
				task.setIsReminderSet(true);
			} else {
				task.setIsReminderSet(false);
			}
			
			// The end date and the regenerating flag (recType 1) are passed so that the recurrence
			// can be rebuilt from the stored rule.
			task.setRecurrence(ExchangeRecurUtils.fromRfc2445(cv.getAsString("rrule"), cv
					.getAsLong("endDate"), cv.getAsInteger("recType") == 1 ? true : false));
			
			if(engine.mTaskTagIndex.containsKey(taskId))
				task.setCategories(engine.mTaskTagIndex.get(taskId));
			else
				task.setCategories(null);
		} catch(Exception ex) {
			GardaZaLog.logInfo("PIA3", "deviceToServer", ex);
		}
		return cv.getAsLong("folderId");
	}
	
	/**
	 * Resolves a local folder id to a server folder through the reverse lookup in mFolderIndex. An
	 * id of 0, an id not in the index, or any lookup error falls back to the root Tasks folder.
	 */
	private static FolderId getServerFolderId(ExTaskSyncEngine engine, long localFolderId) {
		try {
			if(localFolderId != 0 && engine.mFolderIndex.containsValue(localFolderId)) {
				String folderId = engine.mFolderIndex.getKeyByValue(localFolderId);
				return new FolderId(folderId);
			}
		} catch(Exception ex) {}
		return new FolderId(WellKnownFolderName.Tasks); 
	}
	
	// Sync process driver
	
	static Uri.Builder getContentUri() { 
		return PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
	}
	
	public static void syncTasks(ExTaskSyncEngine engine) throws Exception {
		final ContentResolver contentResolver = engine.mCtx.getContentResolver();
		final boolean fullSync = engine.mAccount.mLastSync == 0;
		final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
		// Maps each local folder id to its server folder; the root Tasks folder is stored under
		// key 0, which is the same value getServerFolderId treats as "no folder".
		final BiMap<Long,Folder> folders = new BiMap<Long,Folder>();
		final HashSet<String> seenTasks = new HashSet<String>();
		
		// Collect the task folder and those of its task subfolders known on the device
		
		Folder rootFolder = Folder.bind(engine.mService, WellKnownFolderName.Tasks);
		folders.put(0L, rootFolder);
		// A page size of Integer.MAX_VALUE lists every direct subfolder in one call. Only IPF.Task
		// folders already present in mFolderIndex are added, so folders the device has not learned
		// yet are not pulled by this run.
		for(Folder subFolder : rootFolder.findFolders(new FolderView(Integer.MAX_VALUE))) {
			if(subFolder.getFolderClass() == null || !subFolder.getFolderClass().equals("IPF.Task")) continue;
			String id = subFolder.getId().toString();
			if(engine.mFolderIndex.containsKey(id))
				folders.put(engine.mFolderIndex.get(id), subFolder);
		}
		
		// Saving modified tasks to the server
		
		for(final ParcelableEntity parcelableEntity : SyncUtils.getModifiedTasks(contentResolver, PROJECTION_TASK, engine.mAccount.mTaskCalendarId)) {
			Task dstTask = null;
			ContentValues e;
			// Each task is uploaded in its own try, so one failure is only logged. A failed task
			// adds no operation, stays dirty and is retried on the next run.
			try {
				
				e = parcelableEntity.getEntityValues();
				if(TextUtils.isEmpty(e.getAsString("_sync_id"))) {
					// New tasks need to be saved to one of the catalogs
					dstTask = new Task(engine.mService);
					long localFolderId = deviceToServer(engine, e, dstTask);
					dstTask.save(getServerFolderId(engine, localFolderId));
					
				} else {
					// The task already got the syncId from being saved previously
					dstTask = Task.bind(engine.mService, new ItemId(e.getAsString("_sync_id")));
					long localFolderId = deviceToServer(engine, e, dstTask);
					dstTask.update(ConflictResolutionMode.AutoResolve);
					// An existing task is updated first and then moved into the folder its row
					// names, which may be the folder it is already in.
					dstTask.move(getServerFolderId(engine, localFolderId));
				}
				
				seenTasks.add(dstTask.getId().toString());
				cpo.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(e.getAsString("_id")).build())
							.withValue("dirty",0)
							.withValue("_sync_id",dstTask.getId().toString()).build());
			} catch(Exception ex) { 
				GardaZaLog.logInfo("PIA3", "Task upload problem", ex);
			}
		}
		// The upload batch is committed before any downloads, so the new sync ids are stored even
		// if a later step fails. The list is then cleared so that these operations are not applied
		// a second time.
		applyChanges(contentResolver, cpo);
		cpo.clear();
		
		// Find which items were deleted locally in order to delete them on the server too
		if(!fullSync) {
			for(String syncId : SyncUtils.getDeletedTasks(contentResolver, engine.mAccount.mTaskCalendarId)) {
				try {
					ItemId id = new ItemId(syncId);
					Task dstTask = Task.bind(engine.mService, id);
					seenTasks.add(syncId);
					dstTask.delete(DeleteMode.HardDelete);
					cpo.add(ContentProviderOperation.newDelete(getContentUri().build())
							.withSelection("_sync_id=?", new String[] { syncId }).build());
				} catch(ServiceResponseException ex) {
					// The item no longer exists on the server, so the local record can go.
					if(ex.getErrorCode() == ServiceError.ErrorItemNotFound)
						cpo.add(ContentProviderOperation.newDelete(getContentUri().build())
								.withSelection("_sync_id=?", new String[] { syncId }).build());
				} catch(Exception ex) {}
			}
		}	
		
		// Each folder is synced in its own try so that one failing folder does not stop the rest;
		// the local id passed is the folder's key in the folders map.
		for(Folder dstFolder : folders.values()) {
			try {
				syncFolderTasks(engine, dstFolder, folders.getKeyByValue(dstFolder), cpo, seenTasks);
			} catch(Exception ex) {
				GardaZaLog.logError("PIA3", "Folder sync exception", ex);
			}
		}
		
		applyChanges(contentResolver, cpo);
	}

	private static void syncFolderTasks(ExTaskSyncEngine engine, Folder folder, long localFolderId, 
			final ArrayList<ContentProviderOperation> cpo, HashSet<String> seenTasks) throws Exception {
		// The sync state is stored per server folder id, and null on the first pass returns the
		// folder's full contents. At most Exchange.SYNC_PAGE changes come back per call, and the
		// stored state lets the next run continue after them.
		ChangeCollection<ItemChange> taskChanges = engine.mService.syncFolderItems(
				folder.getId(), PropertySet.FirstClassProperties, 
				null, Exchange.SYNC_PAGE, SyncFolderItemsScope.NormalItems, 
				engine.mAccount.mExtraParams.optString("folderItemsSyncState_" + folder.getId().toString(), null));
		
		for(ItemChange change : taskChanges) {
			Item item = change.getItem();
			// A delete arrives with only an item id; the local row is deleted only when mTaskIndex
			// knows that id.
			if(item == null && change.getChangeType() == ChangeType.Delete) {
				if(engine.mTaskIndex.containsKey(change.getItemId().toString())) {
						long id = engine.mTaskIndex.get(change.getItemId().toString());
						
						cpo.add(ContentProviderOperation.newDelete(getContentUri().appendPath(id+"").build()).build());
				}
			} else if(item != null && item.getId() != null && !seenTasks.contains(item.getId().toString())) {
				if(item instanceof Task) {
					Task srvTask = (Task)item;
					switch(change.getChangeType()) {
						case Create: 
						case Update: {
							long id = 0;
							if(engine.mTaskIndex.containsKey(srvTask.getId().toString())) {
								id = engine.mTaskIndex.get((srvTask.getId().toString()));
							} 
							
							ContentValues oldDeviceTask = null;
							if(id != 0) {
								oldDeviceTask = PIContractUtils.getTask(engine.mCtx, PROJECTION_TASK, id).getEntityValues();
							}
							ContentValues newDeviceTask = serverToDevice(srvTask, oldDeviceTask);
							
							newDeviceTask.put("folderId",localFolderId);
							newDeviceTask.put("calendar_id",engine.mAccount.mTaskCalendarId);
							
							if(id != 0) {
								cpo.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(id+"").build()).withValues(newDeviceTask).build());
							} else {
								// New rows are inserted at once rather than batched, because the
								// reminder and tag writes below need the new row id.
								Uri resultUri = engine.mCtx.getContentResolver().insert(getContentUri().build(), newDeviceTask );
								if(resultUri != null)
									id = Long.parseLong(resultUri.getLastPathSegment());
							}
							
							Date reminderDate = null;
							// Any error reading the reminder leaves it null, which
							// saveAlarmsToDevice treats as no reminder and removes the local one.
							try {
								reminderDate = srvTask.getReminderDueBy();
							} catch(Exception ex) {}
							saveAlarmsToDevice(engine, id, reminderDate, cpo);
							
							saveTagsToDevice(engine, id, srvTask.getCategories(), cpo);
							break;
						}
					}
				}
			}
		}
		
		// Save the current synchronization state
		engine.mAccount.mExtraParams.put("folderItemsSyncState_" + folder.getId().toString(), taskChanges.getSyncState());
	}
	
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

	// Save data to device
	
	private static void saveTagsToDevice(ExTaskSyncEngine engine, long taskId, StringList categories,  ArrayList<ContentProviderOperation> cpo) {
		// Makes the task's local tag links match the server's categories: it adds links that are
		// missing and removes links the server no longer lists.
		final ContentResolver contentResolver = engine.mCtx.getContentResolver();
		
		final ArrayList<Long> serverTagIds = new ArrayList<Long>();
		Cursor cursor;
		
		if(categories != null && categories.getSize() > 0) {
			for (int i = 0; i < categories.getSize(); i++) {
				// Names are trimmed before lookup, so " Home" and "Home" resolve to the same tag.
				String tagName = categories.getString(i).trim();
				if(engine.mTagIndex.containsKey(tagName)) {
					serverTagIds.add(engine.mTagIndex.get(tagName));
				} else {
					ContentValues cvTag = new ContentValues();
					cvTag.put("tag_title", tagName);
					cvTag.put("tag_color", Utils.getNewColor(engine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
					cvTag.put("dirty", 0);
					// An unknown tag is inserted right away with a new colour and dirty set to 0.
					// It is then cached in mTagIndex so that later tasks in the same run reuse it.
					Uri createdUri = contentResolver.insert(PIContract.PITags.CONTENT_URI.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.appendQueryParameter("account_id", engine.mAccount.mId + "")
						.build(), cvTag);
					long id = Long.parseLong(createdUri.getLastPathSegment());
					
					engine.mTagIndex.put(tagName, id);
					serverTagIds.add(id);
				}
			}
		}
		
		// Fetch all existing local tags
		ArrayList<Long> deviceTagIds = new ArrayList<Long>();
		// Only non-template links are read, and template links are never removed here. For
		// example, server tags {A, B} against device links {B, C} insert a link to A and delete
		// the link to C.
		cursor = contentResolver.query(PIContract.PITasksTags.CONTENT_URI, new String[] {
			"tag_id"
		}, "task_id=" +taskId+" AND is_template=0", null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do { deviceTagIds.add(cursor.getLong(0)); } while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		// Link tags that are new on the server to the task
		for(Long tagId : serverTagIds) {
			if(deviceTagIds.contains(tagId)) continue;
	    	{
	    		ContentValues cvTagTask = new ContentValues();
	    		cvTagTask.put("tag_id", tagId);
	    		cvTagTask.put("task_id", taskId);
	    		cvTagTask.put("is_template", 0);
				cpo.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(cvTagTask).build());
	    	}
		}
		
		// Unlink tags which were removed on the server
		for(Long tagId : deviceTagIds) {
			if(serverTagIds.contains(tagId)) continue;
			cpo.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI)
					.withSelection("tag_id="+tagId+
							" AND task_id="+taskId+
							" AND is_template=0", null).build());
		}
	}
	
	/**
	 * Brings the task's single reminder (parent_type 1) in line with the server time: it keeps it,
	 * replaces it or removes it.
	 */
	private static void saveAlarmsToDevice(ExTaskSyncEngine engine, long taskId, Date reminderTime, 
					ArrayList<ContentProviderOperation> cpo) {
		// A null server date gives 0 here, and 0 means the task has no reminder.
		long serverReminder = Exchange.dateServerToDevice(0, reminderTime);
		if(serverReminder != 0) {
			boolean createNew = true;
			if(engine.mTaskReminderIndex.containsKey(taskId)) {
				// If the time is the same as in mTaskReminderIndex, nothing is written. If it
				// differs, every reminder on the task is deleted before the new one is inserted,
				// which leaves only one.
				if(engine.mTaskReminderIndex.get(taskId) != serverReminder) {
					// date changed, delete old one
					cpo.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI).withSelection(
							"parent_type=1"+
							" AND parent_id="+taskId, null).build());
				} else {
					createNew = false;
				}
			}
			if(createNew) {
				ContentValues reminderValues = new ContentValues();
				reminderValues.put("parent_id", taskId);
				reminderValues.put("parent_type", 1);
				reminderValues.put("date", serverReminder);
				cpo.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(reminderValues).build());
			}		
		} else {
			// no date, delete old one
			cpo.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI).withSelection(
					"parent_type=1"+
					" AND parent_id="+taskId, null).build());
		}
	}
	
	// Remap constants
	
	private static int importanceServerToDevice(Importance importance) {
		// Server levels map to device values 1 to 3; a value not listed is treated as Normal.
		switch(importance) {
			case Low: return 1;
			case Normal: default: return 2;
			case High: return 3;
		}
	}
	/**
	 * Device values 0 to 4 collapse to three server levels, so values do not always survive a
	 * round trip. For example, 4 becomes High and comes back as 3, and 0 becomes Normal and comes
	 * back as 2. Any other value is sent as Normal.
	 */
	private static Importance importanceDeviceToServer(int importance) {
		switch(importance) {
			case 1:	return Importance.Low;
			case 0: case 2:	return Importance.Normal;
			case 3: case 4: return Importance.High;
		}
		return Importance.Normal;
	}

	private static int sensitivityServerToDevice(Sensitivity sensitivity) {
		switch(sensitivity) {
			case Normal: default: return 0;
			case Personal: return 1;
			case Private: return 2;
			case Confidential: return 3;
		}
	}
	/**
	 * Values 0 to 3 map one to one with the server enum; any other value is sent as Normal and
	 * comes back as 0.
	 */
	private static Sensitivity sensitivityDeviceToServer(int sensitivity) {
		switch(sensitivity) {
			case 0:	return Sensitivity.Normal;
			case 1: return Sensitivity.Personal;
			case 2: return Sensitivity.Private;
			case 3: return Sensitivity.Confidential;
		}
		return Sensitivity.Normal;
	}
}
