package com.gardaza.sync.net.google.tasks.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.google.tasks.GTaskSyncEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Imports and exports {@link TaskList} objects to and from the device.
 *
 */
public class ModelGTaskFolder {
  /**
   * Column order matters only to callers that read by index. deviceToServer reads by name.
   */
  public static final String[] PROJECTION_FOLDER = new String[] { "_id",
                                                                  "_sync_id",
                                                                  "folder_title" };

  public static TaskList deviceToServer(ContentValues cv) {
    TaskList remote = new TaskList();

    remote.setId(cv.getAsString("_sync_id"));
    remote.setTitle(cv.getAsString("folder_title"));

    return remote;
  }

  public static ContentValues serverToDevice(TaskList server) {
    ContentValues local = new ContentValues();
    local.put("folder_title", server.getTitle());
    local.put("_sync_id", server.getId());
    // Values that come from the server are in sync, so the row is marked clean.
    local.put("dirty", 0);

    return local;
  }

  static Uri.Builder getContentUri() {
    return PIContract.PIFolders.CONTENT_URI.buildUpon()
        .appendQueryParameter("caller_is_syncadapter", "true");
  }

  /**
   * Syncs the server {@link TaskList}s with the device.  This
   * involves the following steps:
   * Step 1: Create a new folder on the server for each folder created on the device
   * Step 2: Delete each folder on the server that no longer
   *		exists on the device
   * Step 3: Update any folders on the device which have changed
   *		on the server since the last sync
   * Step 4: Send the remaining folder changes on the device to the server
   *
   * @param parent A reference to the parent sync engine.
   *
   * @throws IOException if a serious error occurs.
   */
  public static void syncFolders(GTaskSyncEngine parent) throws IOException {
    // Reference to the content resolver
    ContentResolver cr = parent.mCtx.getContentResolver();
    // See if it's the first sync for the account
    boolean isFirstSync = (parent.mAccount.mLastServerChange == 0);
    // Synchronization operations
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    // Step 1: Create a new folder on the server
    // for each folder created on the device
    BatchRequest batch = parent.mClient.batch();
    // Only rows with no _sync_id are inserted here. Dirty rows that already have one are patched
    // in step 4.
    for(ParcelableEntity parcel : SyncUtils.getModifiedFolders(cr,
                                                               PROJECTION_FOLDER,
                                                               parent.mAccount.mId)) {
      ContentValues cv = parcel.getEntityValues();
      // New folders will have no _SYNC_ID value
      if(TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
        TaskList folder = deviceToServer(cv);
        parent.mClient.tasklists().insert(folder).queue(batch, new InsertCallback(cv, operations));
      }
    }

    // Step 2: Delete any folders that don't
    // exist on the device but that do on the server
    if(!isFirstSync) {
      for(String uuid : SyncUtils.getDeletedFolders(cr, parent.mAccount.mId)) {
        parent.mClient.tasklists().delete(uuid).queue(batch,
                                                      new DeleteCallback(uuid,
                                                                         operations,
                                                                         parent.mAccount.mId));
      }
    }

    // Step 3: Update any folders on the device which have changed on the server
    parent.mClient.tasklists().list().queue(batch, new JsonBatchCallback<TaskLists>() {
      // Only the first page arrives through the batch. The remaining pages are fetched
      // synchronously inside this callback.
      @Override
      public void onSuccess(TaskLists lists, HttpHeaders responseHeaders) throws IOException {
        for(TaskList list : lists.getItems()) {
          GardaZaLog.logInfo("PIA3", "Task List received:" + list.getTitle());
          parent.mTaskLists.add(list);
        }
        // Fetch the remaining pages of task lists
        String nextPageToken = lists.getNextPageToken();
        while(!TextUtils.isEmpty(nextPageToken)) {
          // Request next page
          Tasks.Tasklists.List listPage = parent.mClient.tasklists().list();
          listPage.setPageToken(nextPageToken);
          lists = listPage.execute();
          // Add all the task lists from the page
          for(TaskList list : lists.getItems()) {
            GardaZaLog.logInfo("PIA3", "Task List received:" + list.getTitle());
            parent.mTaskLists.add(list);
          }
          nextPageToken = lists.getNextPageToken();
        }
      }

      @Override
      public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        GardaZaLog.logInfo("PIA3", "Exception on task list receiving\n" + e.toString());
        // Abort sync
        throw new IOException("Error receiving the list of task lists, stop the sync");
      }
    });
    // Resolves the "@default" alias to a real ID so the default list can be told apart from the
    // others below.
    Tasks.Tasklists.Get getgtl = parent.mClient.tasklists().get(GTaskSyncEngine.DEFAULT_FOLDER_ID);
    getgtl.queue(batch, new JsonBatchCallback<TaskList>() {
      @Override
      public void onSuccess(TaskList list, HttpHeaders responseHeaders) throws IOException {
        parent.mDefaultTaskList = list;
      }

      @Override
      public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        GardaZaLog.logInfo("PIA3", "Exception on default task list receiving\n" + e.toString());
      }
    });
    // Callbacks only add to operations while the batch executes, so they are applied afterwards.
    // This gives new folders their _sync_id before the loop below looks rows up by it.
    applyChanges(cr, batch, operations);

    // Update local folders
    batch = parent.mClient.batch();
    // The operations above are already applied. The same list is reused by the callbacks queued
    // next.
    operations.clear();
    HashSet<String> uuids = new HashSet<String>();
    long folderId;
    Cursor cursor;
    for(TaskList list : parent.mTaskLists) {
      // Skip default folder
      if(list.getId().equals(parent.mDefaultTaskList.getId())) {
        continue;
      }

      uuids.add(list.getId());

      // Look in the database if this folder was synced before
      cursor = cr.query(PIContract.PIFolders.CONTENT_URI,
                        new String[] { "_id", "folder_title",
                                       "dirty" },
                        "_sync_id=? AND " +
                        "folder_account_id=" + parent.mAccount.mId,
                        new String[] { list.getId() }, null);
      if(cursor != null) {
        folderId = 0;
        if(cursor.moveToFirst()) {
          // This folder was synced before.  If the server version needs
          // updated, update it on the server.
          boolean deviceDirty;
          // Remember name on device, set by user locally
          String folderName;

          folderId = cursor.getLong(0);
          folderName = cursor.getString(1);
          deviceDirty = (cursor.getInt(2) == 1);

          // If the names don't match, reconcile them
          if(!list.getTitle().equals(folderName)) {
            if(deviceDirty) {
              // If device was changed, send to server.
              list.setTitle(folderName);
              parent.mClient.tasklists().patch(list.getId(), list).queue(batch,
                                                                         new PatchCallback(folderId,
                                                                                           operations));
            } else {
              // If device was not changed, update from server
              operations.add(ContentProviderOperation.newUpdate(getContentUri().appendPath("" +
                                                                                           folderId)
                                                                               .build())
                                                     .withValues(serverToDevice(list))
                                                     .build());
            }
          }
        }
        cursor.close();
        // Create folder if it did not exist
        if(folderId == 0) {
          ContentValues cv = serverToDevice(list);
          cv.put("folder_account_id", parent.mAccount.mId);
          operations.add(ContentProviderOperation.newInsert(getContentUri().build())
                                                 .withValues(cv)
                                                 .build());
        }
      }
    }

    // Now delete folders that are no longer on the server
    cursor = cr.query(PIContract.PIFolders.CONTENT_URI,
                      new String[] { "_sync_id", "_id" },
                      "folder_account_id=" + parent.mAccount.mId,
                      null, null);
    if(cursor != null) {
      if(cursor.moveToFirst()) {
        do {
          if(!TextUtils.isEmpty(cursor.getString(0)) && !uuids.contains(cursor.getString(0))) {
            operations.add(ContentProviderOperation.newDelete(getContentUri().appendPath("" +
                                                                                         cursor.getLong(1))
                                                                             .build())
                                                   .build());
          }
        } while(cursor.moveToNext());
      }
      cursor.close();
    }
    // Patches and local writes from the loop are applied before step 4 re-reads the dirty rows, so
    // titles sent there are not sent again.
    applyChanges(cr, batch, operations);

    // Step 4: Process any folders which have changed on the device
    ArrayList<ParcelableEntity> clientModified =
        SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
    // Re-queried because the earlier passes cleared some dirty flags. Rows still lacking a
    // _sync_id are skipped.
    if(clientModified.size() != 0) {
      batch = parent.mClient.batch();
      operations.clear();
      for(ParcelableEntity parcel : clientModified) {
        TaskList taskList = deviceToServer(parcel.getEntityValues());
        if(!TextUtils.isEmpty(taskList.getId())) {
          parent.mClient.tasklists()
                        .patch(taskList.getId(), taskList)
                        .queue(batch,
                               new PatchCallback(parcel.getEntityValues()
                                                       .getAsLong("_id"),
                                                 operations));
        }
      }

      if(batch.size() != 0) {
        batch.execute();
      }
      if(operations.size() != 0) {
        try {
          // Provider failures are logged and swallowed, so the sync carries on.
          cr.applyBatch("com.gardaza.data", operations);
        } catch(Exception e) {
          GardaZaLog.logError("PIA3", "", e);
        }
      }
    }
  }

  /**
   * Executes a {@link BatchRequest} and applies a number of ContentProviderOperations to the content provider.
   *
   * @param provider The content resolver.
   * @param batch The batch of requests to execute.
   * @param operations The list of operations to apply.
   *
   * @throws IOException if a serious error occurs.
   */
  private static void applyChanges(ContentResolver provider,
                                   BatchRequest batch,
                                   ArrayList<ContentProviderOperation> operations)
                                                                         throws IOException {
    // Skipped when empty, because the batch client refuses to execute a batch with no requests.
    if(batch.size() != 0) {
      batch.execute();
    }
    if(operations.size() != 0) {
      try {
        provider.applyBatch("com.gardaza.data", operations);
      } catch(Exception e) {
        GardaZaLog.logError("PIA3", "Error while applying changes", e);
      }
    }
  }

  /**
   * Implementation of {@link JsonBatchCallback} for inserting new {@link TaskList} objects.
   *
   */
  static class InsertCallback extends JsonBatchCallback<TaskList> {

    ContentValues mCv;

    ArrayList<ContentProviderOperation> mOperations;

    public InsertCallback(ContentValues cv, ArrayList<ContentProviderOperation> operations) {
      mCv = cv;
      mOperations = operations;
    }

    @Override
    public void onSuccess(TaskList folder, HttpHeaders responseHeaders) throws IOException {
      // If we were successful, update the item on the device with it's syncable id.
      ContentValues values = new ContentValues();
      values.put("_sync_id", folder.getId());
      values.put("dirty", 0);
      // This only queues the local write. It is applied after batch.execute() returns.
      mOperations.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(mCv.getAsString("_id"))
                                                                        .build())
                                              .withValues(values).build());
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
    }
  }

  /**
   * Implementation of {@link JsonBatchCallback} for deleting {@link TaskList} objects.
   *
   */
  static class DeleteCallback extends JsonBatchCallback<Void> {

    String mUid;

    ArrayList<ContentProviderOperation> mOperations;

    long mAccountId;

    public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long accountId) {
      mUid = uid;
      mOperations = operations;
      mAccountId = accountId;
    }

    @Override
    public void onSuccess(Void folder, HttpHeaders responseHeaders) throws IOException {
      // If we were successful, remove the item on the device
      mOperations.add(ContentProviderOperation.newDelete(getContentUri().build())
                                              .withSelection("_sync_id=? AND " +
                                                             "folder_account_id=" + mAccountId,
                                                             new String[] { mUid })
                                              .build());
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
    }
  }

  /**
   * Implementation of {@link JsonBatchCallback} for patching {@link TaskList} objects.
   *
   */
  static class PatchCallback extends JsonBatchCallback<TaskList> {
    long mId;

    ArrayList<ContentProviderOperation> mOperations;

    public PatchCallback(long id, ArrayList<ContentProviderOperation> operations) {
      mId = id;
      mOperations = operations;
    }

    @Override
    public void onSuccess(TaskList gtl, HttpHeaders responseHeaders) throws IOException {
      // The server already holds the device title, so only the dirty flag needs clearing.
      mOperations.add(ContentProviderOperation.newUpdate(getContentUri().appendPath("" + mId).build())
                                              .withValue("dirty", 0).build());
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
    }
  }
}
