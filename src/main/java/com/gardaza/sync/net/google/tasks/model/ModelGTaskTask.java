/*
 * Runs a two-way sync between local task rows in a content provider and Google Tasks, storing each
 * synced row's server identity in _sync_id as "taskListId,taskId". deviceToServer and
 * serverToDevice convert between a local ContentValues row and a Task, and syncTasks drives one
 * whole run through them. Server calls are queued on a BatchRequest, and their callbacks append
 * ContentProviderOperations to one shared list. applyChanges executes the batch before applying
 * that list, so each batch must run before the local writes it produced are applied and the list
 * is cleared.
 */
package com.gardaza.sync.net.google.tasks.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.net.google.tasks.GTaskSyncEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class ModelGTaskTask {
	private static final String STATUS_COMPLETED = "completed";
	private static final String STATUS_NEEDS_ACTION = "needsAction";

	/**
	 * Placeholder parent id for a new task whose local parent has no server id yet; syncTasks uses
	 * it to put the task into the second insert batch.
	 */
	private static final String _INVALID_ID_ = "_invalid_id_";

	/**
	 * Columns read for each local task; deviceToServer unboxes parentId, endDate, completed and
	 * folderId with getAsLong, so a null in any of them throws.
	 */
	public static final String[] PROJECTION_TASK = new String[] {
		"_id",
		"dirty",
		"_sync_id",
		"title",
		"endDate",
		"endDateWithTime",
		"folderId",
		"note",
		"completed",
		"parentId"
	};

	/**
	 * Server form of the task; its id is set only when the row already had a valid "list,task"
	 * _sync_id.
	 */
	public Task mTask;
	public String mTaskList;
	public String mOldTaskList;

	public long mLocalId;
	public long mLocalParentId;

	public ModelGTaskTask(Task task, String newTaskList, String oldTaskList, long id, long parentId) {
		mTask = task;
		mTaskList = newTaskList;
		mOldTaskList = oldTaskList;
		mLocalId = id;
		mLocalParentId = parentId;
	}

	public static ModelGTaskTask deviceToServer(GTaskSyncEngine sync, ContentValues taskCV) {
		long localParentId = taskCV.getAsLong("parentId");
		long localId = taskCV.getAsLong("_id");

		Task googleTask = new Task();

		// Set the title
		googleTask.setTitle(taskCV.getAsString("title"));

		// Sync parent 
		if (localParentId != 0) {
			// Only the task-id half of the parent's _sync_id comes back, or null if the parent has
			// none.
			String parentSyncId = getSyncIdById(sync.mCtx, PIContract.PITasks.CONTENT_URI, localParentId);

			// Parent not synced yet; resolved after the parent has been inserted
			if (TextUtils.isEmpty(parentSyncId)) {
				parentSyncId = _INVALID_ID_;
			} 

			googleTask.setParent(parentSyncId);
		} else {
			googleTask.setParent(null);
		}

		// Set the due date
		TimeZone tz = TimeZone.getDefault();

		long dueDate = taskCV.getAsLong("endDate").longValue();

		if (dueDate == 0) {
			googleTask.setDue(null);
		} else {
			// Adds the zone offset so the local calendar date becomes that date's UTC midnight:
			// local 00:00 on June 10 in UTC+2 is June 9 22:00 UTC, and adding 2h gives June 10
			// 00:00 UTC.
			dueDate += tz.getOffset(dueDate);

			googleTask.setDue(new DateTime(dueDate, 0));
		}

		// Set the completed status
		long completed = taskCV.getAsLong("completed").longValue();

		if (completed != 0) {			
			googleTask.setStatus(STATUS_COMPLETED);
			// The local completed column holds the completion time in milliseconds; 0 means not
			// completed.
			googleTask.setCompleted(new DateTime(completed, 0));
		} else {
			googleTask.setStatus(STATUS_NEEDS_ACTION);
			googleTask.setCompleted(null);
		}

		// Set the notes
		String notes = taskCV.getAsString("note");

		// Empty notes are sent as null; any other text is passed through UtilsText.formatCS first.
		googleTask.setNotes(TextUtils.isEmpty(notes) ? null : UtilsText.formatCS(notes).toString());

		// Sync the folder id
		long localFolderId = taskCV.getAsLong("folderId");
		String newTaskList = "@default";

		if (localFolderId != 0) {
			// mFolderIndex maps task-list ids to local folder ids, so the reverse lookup gives the
			// list for this folder.
			if (sync.mFolderIndex.containsValue(Long.valueOf(localFolderId))) 
				newTaskList = sync.mFolderIndex.getKeyByValue(Long.valueOf(localFolderId));
		} 

		// Get the old list, if there was one
		String oldTaskList = null;

		String syncId = taskCV.getAsString("_sync_id");
		if (!TextUtils.isEmpty(syncId)) {	
			// A sync id without exactly two comma-separated fields leaves the id unset and
			// oldTaskList null, so the task is treated as new.
			String[] fields = syncId.split(",");

			if (fields.length == 2) {
				oldTaskList = fields[0];

				if (sync.mDefaultTaskList != null) {
					// Replaces the default list's real id with "@default", so it compares equal to
					// newTaskList when the folder still maps to the default list.
					if (sync.mDefaultTaskList.getId().equals(oldTaskList))
						oldTaskList = "@default";
				}

				googleTask.setId(fields[1]);
			}
		} 

		return new ModelGTaskTask(googleTask, newTaskList, oldTaskList, localId, localParentId);
	}

	/**
	 * Builds the local row for a server task; localId is 0 when no local row exists yet. The
	 * result is marked clean and gets a "list,task" _sync_id.
	 */
	public static ContentValues serverToDevice(GTaskSyncEngine sync, Task googleTask, long localId) {
		ContentValues taskCV = new ContentValues();

		// Set the title
		taskCV.put("title", googleTask.getTitle());

		TimeZone tz = TimeZone.getDefault();

		// Sync parent
		String parentSyncId = googleTask.getParent();

		if (!TextUtils.isEmpty(parentSyncId)) {
			// getIdBySyncId gives 0 when the parent is not stored locally, which makes the row
			// top-level.
			long parentId = getIdBySyncId(sync.mCtx, PIContract.PITasks.CONTENT_URI, parentSyncId);

			taskCV.put("parentId", parentId);
		} else {
			taskCV.put("parentId", 0);
		} 

		// Set the due date
		if (googleTask.getDue() != null) {
			long dueDate = googleTask.getDue().getValue();

			// Undoes the shift from deviceToServer: June 10 00:00 UTC in UTC+2 becomes June 9
			// 22:00 UTC, which is local midnight on June 10.
			dueDate -= tz.getOffset(dueDate);

			// Google due dates carry no time of day. If the local task has a due time,
			// keep that time and take only the date from the server.
			if (localId != 0) {
				ParcelableEntity pitask = PIContractUtils.getTask(sync.mCtx, new String[] { "_id", "endDate", "endDateWithTime" }, localId);
				if (pitask != null) {
					long localDue = pitask.getEntityValues().getAsLong("endDate").longValue();
					boolean withTime = pitask.getEntityValues().getAsInteger("endDateWithTime").intValue() != 0;

					// Only a local due date that has a time of day is merged; otherwise the
					// server's date-only value is kept.
					if (localDue != 0 && withTime) {
						Time timeLocal = new Time();
						timeLocal.set(localDue);

						Time timeGoogle = new Time();
						timeGoogle.set(dueDate);

						timeLocal.year = timeGoogle.year;
						timeLocal.month = timeGoogle.month;
						timeLocal.monthDay = timeGoogle.monthDay;

						// Keeps the local time of day on the server's date: a local due of June 3
						// 15:30 with a server date of June 5 gives June 5 15:30.
						dueDate = timeLocal.normalize(true);
					}
				}
			}

			taskCV.put("endDate", dueDate);
		} else {
			taskCV.put("endDate", 0);
		}

		// Set the completed date
		if (googleTask.getStatus() != null && googleTask.getStatus().equals(STATUS_COMPLETED) && googleTask.getCompleted() != null) {
			long completed = googleTask.getCompleted().getValue();

			taskCV.put("completed", completed);			
		} else {
			taskCV.put("completed", 0);	
		}

		// Set the note
		taskCV.put("note", googleTask.getNotes());

		// Sync the folder id
		String newTaskList = "@default";
		long localFolderId = 0;
		// mTaskListIndex is filled while fetching server tasks; a task missing from it stays in
		// "@default" with folder 0.
		if (sync.mTaskListIndex.containsKey(googleTask.getId())) { 
			newTaskList = sync.mTaskListIndex.get(googleTask.getId());

			// Tasks in the default list get folder 0, matching deviceToServer, which maps folder 0
			// to "@default".
			if (sync.mDefaultTaskList == null || !newTaskList.equals(sync.mDefaultTaskList.getId())) {
				if (sync.mFolderIndex.containsKey(newTaskList)) {
					localFolderId = sync.mFolderIndex.get(newTaskList);
				}
			} 
		} 
		taskCV.put("folderId", localFolderId);

		// Set to not dirty
		taskCV.put("dirty", 0);

		// Set the sync id
		taskCV.put("_sync_id", newTaskList + "," + googleTask.getId());

		return taskCV;
	}

	/**
	 * Returns true when the list stored in _sync_id differs from the list that
	 * sync.folderIdToTaskList gives for the row's folder; false when the sync id is empty or does
	 * not have two fields.
	 */
	public static boolean needsRecreation(GTaskSyncEngine sync, ContentValues taskCV) {
		String syncId = taskCV.getAsString("_sync_id");

		// No google equivalent
		if (TextUtils.isEmpty(syncId))
			return false;

		String[] fields = syncId.split(",");

		// Invalid id
		if (fields.length != 2)
			return false;

		// Check if sync_id points to the same task list as the task's folder
		String currTaskList = fields[0];
		String newTaskList = sync.folderIdToTaskList(taskCV.getAsLong("folderId"));

		return !currTaskList.equals(newTaskList);
	}

	public static void syncTasks(GTaskSyncEngine sync) throws IOException {
		ContentResolver cr = sync.mCtx.getContentResolver();

		// mLastServerChange of 0 means no earlier sync; deletions in both directions are skipped
		// on such a run.
		boolean isFirstSync = (sync.mAccount.mLastServerChange == 0) ? true : false;

		ArrayList<Task> serverModified = new ArrayList<Task>();		// server modified tasks to be applied locally
		ArrayList<Task> serverDeleted = new ArrayList<Task>();		// server deleted tasks to be deleted locally

		// Fills serverModified with top-level tasks first, fills serverDeleted, and records each
		// task's list in mTaskListIndex.
		getTasksModifiedDeletedAfter(sync, sync.mAccount.mLastServerChange, serverModified, serverDeleted);

		// Sync local to server. When this operation is done, the local
		// tasks will have been updated with sync_ids. 
		ArrayList<ModelGTaskTask> topModified = new ArrayList<ModelGTaskTask>();			// top level tasks modified locally
		ArrayList<ModelGTaskTask> orphanModified = new ArrayList<ModelGTaskTask>();		// orphaned tasks modified locally
		ArrayList<ModelGTaskTask> allModified = new ArrayList<ModelGTaskTask>();			// All modified tasks

		// Only rows with no _sync_id are inserted here; dirty rows that already have one are
		// pushed in the second pass at the end.
		ArrayList<ParcelableEntity> localModified = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, sync.mAccount.mTaskCalendarId);
		for (ParcelableEntity pi : localModified) {
			ContentValues cv = pi.getEntityValues();

			String syncId = cv.getAsString("_sync_id");

			// Local modified tasks, insert into google
			if (TextUtils.isEmpty(syncId)) {
				ModelGTaskTask newTask = deviceToServer(sync, cv);

				allModified.add(newTask);

				// An orphan's parent exists locally but has no server id yet, so it must wait
				// until the first batch has inserted its parent.
				if (_INVALID_ID_.equals(newTask.mTask.getParent())) 
					orphanModified.add(newTask);
				else
					topModified.add(newTask);
			} 
		}

		// Filled by the batch callbacks; each applyChanges must run before clear, or the
		// callbacks' local writes are lost.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// First pass, insert all top-level local modified tasks into the remote service
		BatchRequest batch = sync.mClient.batch();
		for (ModelGTaskTask newTask : topModified) {
			// Once the batch executes, InsertCallback stores the new server id locally and clears
			// dirty.
			sync.mClient.tasks().insert(newTask.mTaskList, newTask.mTask).queue(batch, new InsertCallback(newTask.mLocalId, newTask.mTaskList, operations));
		}

		// Apply changes
		if (orphanModified.size() != 0) {
			// Applies the first batch so parents inserted there have their _sync_id written before
			// updateParentId reads it.
			applyChanges(cr, batch, operations);
			operations.clear(); 
			batch = sync.mClient.batch();

			// Replaces the placeholder with the parent's server id now stored locally.
			updateParentId(sync, orphanModified);

			for (ModelGTaskTask newTask : orphanModified) {
				sync.mClient.tasks().insert(newTask.mTaskList, newTask.mTask).queue(batch, new InsertCallback(newTask.mLocalId, newTask.mTaskList, operations));
			}
		}

		// Apply changes
		if (allModified.size() != 0) {
			// Executes the pending inserts and writes their new sync ids locally.
			applyChanges(cr, batch, operations);
			operations.clear();
			batch = sync.mClient.batch();

			// Re-sync parents
			for (ModelGTaskTask newTask : allModified) {
				try {
					String parentId = newTask.mTask.getParent();
					// Reads the new server id from the local row, because the callback updated
					// only the row and not this Task object.
					newTask.mTask.setId(getSyncIdById(sync.mCtx, PIContract.PITasks.CONTENT_URI, newTask.mLocalId));

					// The parent is sent through move with setParent, after every new task has a
					// server id.
					sync.mClient.tasks().move(newTask.mTaskList, newTask.mTask.getId()).setParent(parentId).queue(batch, new EmptyCallback());
				} catch (Exception e) {
					// A failure for one task is logged, and the loop continues with the next.
					GardaZaLog.logInfo("PIA3", "Task move exception", e);
				}
			}
		}

		if (!isFirstSync) {
			// Local deleted
			ArrayList<String> localDeleted = SyncUtils.getDeletedTasks(cr, sync.mAccount.mTaskCalendarId);
			for (String syncId : localDeleted) {
				// Sync ids without exactly two fields are skipped.
				String[] fields = syncId.split(",");

				if (fields.length == 2) {
					// DeleteCallback removes the local row flagged deleted once the server
					// confirms the delete.
					sync.mClient.tasks().delete(fields[0], fields[1]).queue(batch, new DeleteCallback(fields[1], operations, sync.mAccount.mTaskCalendarId));
				}
			}
		}		

		// Apply remote to local
		boolean isBaseLevel = false;
		for (Task serverTask : serverModified) {
			// Server tasks are sorted with top-level tasks first. Before the first subtask,
			// apply the pending changes so that its parent exists locally.
			if (!isBaseLevel && !TextUtils.isEmpty(serverTask.getParent())) {
				applyChanges(cr, batch, operations);
				operations.clear();
				batch = sync.mClient.batch();

				isBaseLevel = true;
			}

			// Find local task
			Cursor cur = cr.query(PIContract.PITasks.CONTENT_URI, PROJECTION_TASK, "_sync_id LIKE ? AND calendar_id=" + sync.mAccount.mTaskCalendarId, new String[] { "%," + serverTask.getId() }, null);
			if (cur != null) {
				ParcelableEntityIterator iterator = PIContract.PITaskEntity.newEntityIterator(cur, null);

				long localId = 0;

				if (iterator.hasNext()) {
					ContentValues localCVS = iterator.next().getEntityValues();

					localId = localCVS.getAsLong("_id");

					// Conflict resolution, favor local
					if (localCVS.getAsInteger("dirty").intValue() != 0) {
						// Generate merged server representation
						ModelGTaskTask mergedTask = deviceToServer(sync, localCVS);

						// If the task moved, delete it from the old task list first.
						String serverTaskList = sync.mTaskListIndex.get(serverTask.getId());
						if (sync.mDefaultTaskList != null && sync.mDefaultTaskList.getId().equals(serverTaskList))
							serverTaskList = "@default";
						if (!serverTaskList.equals(mergedTask.mTaskList)) {
							// The delete uses the real list id from the index, not the "@default"
							// alias.
							sync.mClient.tasks().delete(sync.mTaskListIndex.get(serverTask.getId()), serverTask.getId()).queue(batch, new DeleteCallback(serverTask.getId(), operations, sync.mAccount.mTaskCalendarId));

							// Clearing the id makes insert create a new server task;
							// InsertCallback then rewrites the local _sync_id.
							mergedTask.mTask.setId(null);				

							sync.mClient.tasks().insert(mergedTask.mTaskList, mergedTask.mTask).queue(batch, new InsertCallback(mergedTask.mLocalId, mergedTask.mTaskList, operations));
						} else {
							sync.mClient.tasks().update(mergedTask.mTaskList, mergedTask.mTask.getId(), mergedTask.mTask).queue(batch, new UpdateCallback(mergedTask.mLocalId, operations));
						}
					} else { // Otherwise, favor remote
						// A clean local row takes the server values, and serverToDevice marks it
						// not dirty.
						ContentValues googleCVS = serverToDevice(sync, serverTask, localId);
						googleCVS.put("calendar_id", sync.mAccount.mTaskCalendarId);

						ContentProviderOperation.Builder operation = ContentProviderOperation
								.newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + localId).build())
								.withValues(googleCVS);

						operations.add(operation.build());
					}
				}		

				iterator.close();

				// If there was no such task, we need to create it
				if (localId == 0) {
					ContentValues googleCVS = serverToDevice(sync, serverTask, localId);
					googleCVS.put("calendar_id", sync.mAccount.mTaskCalendarId);

					ContentProviderOperation.Builder operation = ContentProviderOperation
							.newInsert(PIContract.PITasks.CONTENT_URI)
							.withValues(googleCVS);

					operations.add(operation.build());
				} 
			}
		}

		// Delete locally
		if (!isFirstSync) {
			// Removes every local row in this calendar whose sync id ends with the deleted task's
			// id.
			for (Task googleDeletedEvent : serverDeleted) {				
				ContentProviderOperation.Builder operation = ContentProviderOperation
						.newDelete(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
						.withSelection("_sync_id LIKE ? AND calendar_id=" + sync.mAccount.mTaskCalendarId, new String[] { "%," + googleDeletedEvent.getId() });

				operations.add(operation.build());
			}
		}

		// Execute all local transactions
		applyChanges(cr, batch, operations);
		operations.clear();
		batch = sync.mClient.batch();

		// Second pass: push the remaining local modifications. Tasks whose task list
		// changed are deleted from the old list and inserted into the new one.
		ArrayList<ParcelableEntity> newLocalModified = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, sync.mAccount.mTaskCalendarId);		
		if (newLocalModified.size() != 0) {
			ArrayList<ModelGTaskTask> movedTasks = new ArrayList<ModelGTaskTask>();			// Moved tasks to re-sync parents

			for (ParcelableEntity pi : newLocalModified) {
				ContentValues cv = pi.getEntityValues();

				// Convert to the server representation
				ModelGTaskTask newTask = deviceToServer(sync, cv);

				// If there is no id, then this will go into the insert category above
				if (!TextUtils.isEmpty(newTask.mTask.getId())) {
					movedTasks.add(newTask);

					// With no old list or the same list, a plain update is enough; otherwise the
					// task is deleted from the old list and inserted into the new one.
					if (newTask.mOldTaskList == null || newTask.mOldTaskList.equals(newTask.mTaskList))
						sync.mClient.tasks().update(newTask.mTaskList, newTask.mTask.getId(), newTask.mTask).queue(batch, new UpdateCallback(newTask.mLocalId, operations));
					else {
						sync.mClient.tasks().delete(newTask.mOldTaskList, newTask.mTask.getId()).queue(batch, new DeleteCallback(newTask.mTask.getId(), operations, sync.mAccount.mTaskCalendarId));

						newTask.mTask.setId(null);				

						sync.mClient.tasks().insert(newTask.mTaskList, newTask.mTask).queue(batch, new InsertCallback(newTask.mLocalId, newTask.mTaskList, operations));
					}
				}
			}

			// movedTasks holds every pushed task that has an id, not only those that changed list,
			// so all of them get their parent re-sent.
			if (movedTasks.size() != 0) {
				applyChanges(cr, batch, operations);
				operations.clear(); 
				batch = sync.mClient.batch();

				// Re-sync parents
				for (ModelGTaskTask newTask : movedTasks) {
					try {
						String parentId = newTask.mTask.getParent();
						newTask.mTask.setId(getSyncIdById(sync.mCtx, PIContract.PITasks.CONTENT_URI, newTask.mLocalId));

						sync.mClient.tasks().move(newTask.mTaskList, newTask.mTask.getId()).setParent(parentId).queue(batch, new EmptyCallback());
					} catch (Exception e) {
						GardaZaLog.logInfo("PIA3", "Task move exception", e);
					}
				}
			}

			// Execute all changes
			applyChanges(cr, batch, operations);
		}
	}

	/**
	 * Sets each task's parent to the server id stored on its local parent row; the parent stays
	 * null if that row still has none.
	 */
	private static void updateParentId(GTaskSyncEngine sync, ArrayList<ModelGTaskTask> remainingTasks) {
		for (ModelGTaskTask localTask : remainingTasks) {
			long localParentId = localTask.mLocalParentId;
	
			localTask.mTask.setParent(getSyncIdById(sync.mCtx, PIContract.PITasks.CONTENT_URI, localParentId));
		}
	}

	/**
	 * Collects server tasks updated since syncTime into modified and deleted; a syncTime of 0
	 * fetches every task without deleted or hidden ones.
	 */
	public static void getTasksModifiedDeletedAfter(final GTaskSyncEngine sync, final long syncTime, final ArrayList<Task> modified, final ArrayList<Task> deleted) throws IOException {
		DateTime syncDateTime = new DateTime(syncTime, 0);

		// Fetch all the tasks on the server
		BatchRequest batch = null;
		// One list request per task list, all on one batch except on a first sync.
		for (TaskList taskList : sync.mTaskLists) {
			try {
				if (batch == null) { 
					batch = sync.mClient.batch();
				}

				com.google.api.services.tasks.Tasks.TasksOperations.List operation = sync.mClient.tasks().list(taskList.getId());
				operation.setMaxResults(50000L);
				operation.setUpdatedMin(syncDateTime.toStringRfc3339());
				operation.setShowCompleted(true);
				// Deleted and hidden tasks are requested only on an incremental sync; on a full
				// fetch they are absent.
				operation.setShowDeleted(syncTime > 0 ? true : false);
				operation.setShowHidden(syncTime > 0 ? true : false);

				// This will be used to store all updates and deletions
				class TaskListCallback extends JsonBatchCallback<com.google.api.services.tasks.model.Tasks> {
					TaskList mTaskList;

					public TaskListCallback(TaskList taskList) {
						mTaskList = taskList;
					}

					@Override
					public void onSuccess(com.google.api.services.tasks.model.Tasks tasks, HttpHeaders responseHeaders) throws IOException {
						if (tasks != null && tasks.getItems() != null) { 
							for (Task task : tasks.getItems()) {
								// Invalid google task
								if (task.getTitle() == null || task.getTitle().length() == 0)
									continue;

								// Modified and deleted
								if (task.getDeleted() != null && task.getDeleted())
									deleted.add(task);
								else if (task.getHidden() != null && task.getHidden())
									deleted.add(task);
								else 
									modified.add(task);

								// Store the task list index in case the task needs to move
								sync.mTaskListIndex.put(task.getId(), mTaskList.getId());
							}
						}
					}

					@Override
					public void onFailure(GoogleJsonError e,
							HttpHeaders responseHeaders) throws IOException {
						// This exception surfaces from batch.execute, which this method catches
						// and discards.
						throw new IOException("Error getting tasks from the server");
					}
				}

				operation.queue(batch, new TaskListCallback(taskList));

				// On a first sync, each list's request runs at once in its own batch; an error
				// there is discarded and the next list starts a fresh batch.
				if (syncTime == 0) {
					try {
						batch.execute();
					} catch (Exception e) { }
					batch = null;
				}
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "Getting list of tasks exception", e);
			}
		}

		try {
			// Runs the combined batch on incremental syncs.
			if (batch != null && batch.size() != 0) {
				batch.execute();
			}
		} catch (Exception e) { }

		// Collections.sort is stable, so this puts tasks without a parent before subtasks and
		// otherwise keeps the server order.
		Collections.sort(modified, new Comparator<Task>() {
			@Override
			public int compare(Task o1, Task o2) {
				if ((o1.getParent() == null && o2.getParent() == null) || (o1.getParent() != null && o2.getParent() != null)) 
					return 0;
				if (o1.getParent() == null)
					return -1;

				return 1;
			}
		});
	}

	/**
	 * Executes the server batch first so its callbacks fill operations, then applies them in one
	 * provider batch under "com.gardaza.data". An exception from execute skips the local apply,
	 * and an apply failure is only logged.
	 */
	static public void applyChanges(ContentResolver cr, BatchRequest batch, ArrayList<ContentProviderOperation> operations) throws IOException {
		try {
			if (batch.size() != 0)
				batch.execute();

			if (operations.size() != 0) {
				try {
					cr.applyBatch("com.gardaza.data", operations);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "Error while applying changes", e);
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Returns the task-id half of the row's _sync_id, or null when the row is missing, the value
	 * is empty, or it does not split into two fields.
	 */
	public static String getSyncIdById(Context ctx, Uri provider, long id) {
		String syncId = null;

		Cursor c = ctx.getContentResolver().query(provider.buildUpon().appendPath(id+"").build(), new String[] { "_sync_id" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				if (!TextUtils.isEmpty(c.getString(0))) {
					String[] fields = TextUtils.split(c.getString(0), ",");

					if (fields.length == 2) {
						syncId = fields[1];
					}
				}
			}

			c.close();
		}

		return syncId;
	}

	/**
	 * Returns the _id of the first row whose _sync_id ends with ",syncId", or 0; the selection
	 * does not filter by calendar_id.
	 */
	public static long getIdBySyncId(Context ctx, Uri provider, String syncId) {
		long id = 0;

		Cursor c = ctx.getContentResolver().query(provider, new String[] { "_id" }, "_sync_id LIKE ?", new String[] { "%," + syncId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}

			c.close();
		}

		return id;
	}

	static class InsertCallback extends JsonBatchCallback<Task> {
		long mLocalId;
		String mTaskList;
		ArrayList<ContentProviderOperation> mOperations;

		public InsertCallback(long localId, String taskList, ArrayList<ContentProviderOperation> operations) {
			mLocalId = localId;
			mTaskList = taskList;
			mOperations = operations;
		}

		@Override
		public void onSuccess(Task google, HttpHeaders responseHeaders) throws IOException {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(Long.toString(mLocalId)).build())
					.withValue("dirty", 0)
					.withValue("_sync_id", mTaskList + "," + google.getId());


			mOperations.add(builder.build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
			GardaZaLog.logWarning("PIA3", e.toString());
		}
	}

	/**
	 * On success, only clears dirty on the local row; a failure leaves it dirty, so the second
	 * pass of a later run pushes it again.
	 */
	static class UpdateCallback extends JsonBatchCallback<Task> {
		long mLocalId;

		ArrayList<ContentProviderOperation> mOperations;

		public UpdateCallback(long localId, ArrayList<ContentProviderOperation> operations) {
			mLocalId = localId;
			mOperations = operations;
		}

		@Override
		public void onSuccess(Task google, HttpHeaders responseHeaders) throws IOException {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(Long.toString(mLocalId)).build())
					.withValue("dirty", 0);			

			mOperations.add(builder.build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
			GardaZaLog.logWarning("PIA3", e.toString());
		}
	}

	/**
	 * Used for parent moves, where success needs no local change.
	 */
	static class EmptyCallback extends JsonBatchCallback<Task> {
		@Override
		public void onSuccess(Task google, HttpHeaders responseHeaders) throws IOException {
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
			GardaZaLog.logWarning("PIA3", e.toString());
		}
	}

	/**
	 * Deletes only local rows flagged deleted=1, so a row whose task is deleted from one list and
	 * re-inserted into another in the same batch stays in place.
	 */
	static class DeleteCallback extends JsonBatchCallback<Void> {
		String mUid;
		ArrayList<ContentProviderOperation> mOperations;
		long mCalendarId;

		public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long calendarId) {
			mUid = uid;
			mOperations = operations;
			mCalendarId = calendarId;
		}

		@Override
		public void onSuccess(Void ignore, HttpHeaders responseHeaders) throws IOException {
			ContentProviderOperation.Builder local = ContentProviderOperation
					.newDelete(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
					.withSelection("_sync_id LIKE ? AND deleted=1 AND calendar_id=" + mCalendarId, new String[] { "%," + mUid });

			mOperations.add(local.build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
			GardaZaLog.logWarning("PIA3", e.toString());
		}
	}
}
