package com.gardaza.sync.net.google.tasks;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.gardaza.sync.ui.google.GoogleAuth;
import com.google.api.services.tasks.model.TaskList;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.google.tasks.model.ModelGTaskFolder;
import com.gardaza.sync.net.google.tasks.model.ModelGTaskTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * GoogleTask based sync engine
 */
public class GTaskSyncEngine extends BaseSyncEngine {
  public static final String DEFAULT_FOLDER_ID = "@default";
  public TaskList mDefaultTaskList;

  /// Local variables for server communication
  public ArrayList<TaskList> mTaskLists;
  public Tasks mClient;

  /**
   * Mapping task list IDs in GTask to folders IDs on device
   */
  public BiMap<String, Long> mFolderIndex;

  /**
   * Mapping task IDs in GTask to task list IDs in GTask
   */
  public HashMap<String, String> mTaskListIndex;

  public GTaskSyncEngine(Context context) {
    super(context);
  }

  /**
   * Maps a device folder ID to a task list ID.
   *
   * @param folderId The folder ID on the device.
   *
   * @return A task list ID which corresponds to {@code folderId}.
   */
  public String folderIdToTaskList(Long folderId) {
    // A null, 0 or unindexed folder ID falls back to "@default", the Tasks API alias for the
    // user's default list, so a task never lacks a target list.
    if((folderId!= null) && (folderId != 0) && mFolderIndex.containsValue(folderId)) {
      return mFolderIndex.getKeyByValue(folderId);
    } else {
      return DEFAULT_FOLDER_ID;
    }
  }

  /**
   * Syncs an individual account against the Google Tasks
   * {@link com.google.api.services.tasks.Tasks API}.
   *
   * @param account Contains the account parameters.
   */
  @Override
  public void syncAccount(SyncAccount account) {
    // A second request for an account that is already syncing returns at once, so two passes never
    // run on the same account.
    if(isSyncing(account.mId)) {
      // Already in sync
      return;
    }
    super.syncAccount(account);
    startSync(account.mId);
    try {
      reportProgress(R.string.message_sync_authenticating, -1, -1);
      // Remember the time the sync started
      long syncTime = System.currentTimeMillis();
      // Prepare the credential
      HashSet<String> scopes = new HashSet<String>();
      scopes.add("https://www.googleapis.com/auth/tasks");
      GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mCtx, scopes);
      credential.setSelectedAccountName(account.mUsername);
      // Create client
      mClient = new Tasks.Builder(AndroidHttp.newCompatibleTransport(),
                                  new JacksonFactory(),
                                  credential).setApplicationName("GardaZaAndroid/4.0")
                                  .setRootUrl(GoogleAuth.getRootUrl(Tasks.DEFAULT_ROOT_URL))
                                             .build();
      // Sync
      reportProgress(R.string.message_sync_projects, -1, -1);
      // The folder list callback appends to this list, so it must be new on each pass.
      mTaskLists = new ArrayList<TaskList>();
      ModelGTaskFolder.syncFolders(this);
      // Populate local index
      mFolderIndex = SyncUtils.buildFolderIndex(mCtx.getContentResolver(), mAccount.mId);
      // Sync all tasks
      reportProgress(R.string.message_sync_tasks, -1, -1);
      mTaskListIndex = new HashMap<String, String>();
      ModelGTaskTask.syncTasks(this);
      // Finish sync
      account.mLastServerChange = getServerTime();
      account.mLastSync = syncTime;
      SyncPrefs.getInstance(mCtx).updateAccount(account);
    } catch(Exception e) {
      // Errors are logged and broadcast rather than rethrown, so the caller never sees them.
      GardaZaLog.logError("PIA3", "GTask sync exception", e);
      // Notify user about the error
      Intent intent = new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
        .putExtra("text",
                  String.format(mCtx.getString(R.string.error_google_tasks_sync),
                                e.getLocalizedMessage()))
        .putExtra("email", mAccount.mUsername)
        .putExtra("type", "GTask");
      mCtx.sendBroadcast(intent);
    } finally {
      reportFinish();
      // In finally so the account is never left marked as syncing after an exception.
      endSync(account.mId);
    }
  }

  /**
   * Get the current server time.
   *
   * @return Server time.
   *
   * @throws Exception Any execution exception during sync.
   */
  public long getServerTime() throws Exception {
    // Reads the HTTP Date header of a cheap request, so the time comes from the server clock
    // rather than the device.
    HttpResponse response = mClient.tasklists().list().executeUnparsed();
    String dateString;
    try {
      dateString = response.getHeaders().getDate();
    } finally {
      response.disconnect();
    }
    // RFC 1123 header format. Locale.US keeps English day and month names parseable whatever the
    // device locale is.
    SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
    Date date = df.parse(dateString);
    return date.getTime();
  }
}
