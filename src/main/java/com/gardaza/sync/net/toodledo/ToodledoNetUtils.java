/*
 * Talks to the Toodledo web API over HTTP for a sync process. It downloads changed and deleted
 * tasks and notes, uploads added, edited and deleted tasks and notes in batches, and reads or
 * changes folders and contexts one request at a time. Every request goes through getJSON, which
 * parses the reply and records server errors in a caller-supplied ErrorContext, returning null in
 * that case. getJSON also wraps array replies under the "array" key that the callers read. Upload
 * methods turn each confirmed item into a ContentProviderOperation through the caller's handler
 * and apply them all in one batch at the end.
 */
package com.gardaza.sync.net.toodledo;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Base64;

import com.gardaza.PI;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.toodledo.model.ModelToodledoContext;
import com.gardaza.sync.net.toodledo.model.ModelToodledoFolder;
import com.gardaza.sync.net.toodledo.model.ModelToodledoNote;
import com.gardaza.sync.net.toodledo.model.ModelToodledoTask;
import com.gardaza.sync.net.toodledo.model.ToodledoAccountInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static; mLastResponseDateTime is the only field assigned after class load, and
 * every getJSON call that receives a parsable Date header writes it.
 */
public class ToodledoNetUtils {

	/**
	 * Error code that getAccountInfo treats as an invalid access token, triggering one token
	 * refresh and one retry.
	 */
	private static final int ERROR_INVALID_TOKEN = 2;

	public static final long TIME_ERROR_MARGIN = 5000;

	/**
	 * Items asked for per GET page in getModifiedTasks and getModifiedNotes; it also gives each
	 * page's start offset, e.g. page 2 starts at 100.
	 */
	private static final int DOWNLOAD_PAGE_SIZE = 50;

	/**
	 * Items sent per POST in the add, edit and delete uploads, so n items take ceil(n / 25)
	 * requests, e.g. 60 items take 3.
	 */
	private static final int UPLOAD_PAGE_SIZE = 25;

	private static final String PARAM_ERROR_CODE = "errorCode";
	private static final String PARAM_ACCESS_TOKEN = "access_token";
	private static final String PARAM_ID = "id";
	private static final String PARAM_TASKS = "tasks";
	private static final String PARAM_NOTES = "notes";
	private static final String PARAM_NUM = "num";

	private static final String REQUESTED_FIELDS = "folder,context,tag,startdate,duedate,starttime,duetime,remind,repeat,status,star,priority,timer,added,note,parent,meta";
	// fields requested when downloading modified tasks

	private static final String PARAM_AFTER = "after";
	private static final String PARAM_MODAFTER = "after";
	private static final String PARAM_FIELDS = "fields";
	private static final String PARAM_START = "start";
	private static final String PARAM_COMPLETED = "comp";

	private static final String VALUE_REFRESH_TOKEN = "refresh_token";
	private static final String PARAM_REFRESH_TOKEN = "refresh_token";
	private static final String PARAM_GRANT_TYPE = "grant_type";

	private static final String TOKEN_URL = "account/token.php";

	/**
	 * Key under which getJSON stores a reply whose top level is a JSON array, so callers read
	 * every list reply with getJSONArray(JSON_ARRAY).
	 */
	private static final String JSON_ARRAY = "array";

	private static final String JSON_ERROR = "errorCode";
	private static final String JSON_ERROR_DESC = "errorDesc";
	private static final String JSON_TOTAL = "total";
	private static final String JSON_NUM = "num";

	private static final String JSON_TOKEN = "token";
	private static final String JSON_ID = "id";
	private static final String JSON_USERID = "userid";
	private static final String JSON_DELETED = "deleted";

	/**
	 * Carries the outcome of requests back to the caller. getJSON marks it fatal on transport or
	 * parse failures, and parseError fills it from a server error reply. In this class only
	 * getAccountInfo clears it with reset, before its retry.
	 */
	public static class ErrorContext {
		public String mError;
		public int mErrorCode;
		public int mErrorId;
		public boolean mFatalError;
		public boolean mErrorFromServer;

		public ErrorContext() {
			reset();
		}

		public void reset() {
			mErrorCode = 0;
			mErrorId = 0;
			mFatalError = false;
			mError = null;
			mErrorFromServer = false;
		}

		/**
		 * Marks the error fatal without touching the code or message; getJSON uses it when the
		 * request or parsing throws.
		 */
		public void reportError() {
			mFatalError = true;
		}

		public void reportError(int errorCode, boolean is_fatal) {
			reportError(errorCode, is_fatal, "");
		}

		/**
		 * Overwrites any earlier code and message, so after several failed requests only the last
		 * one's details remain.
		 */
		public void reportError(int errorCode, boolean is_fatal,
				String customMessage) {
			mErrorCode = errorCode;
			mFatalError = is_fatal;
			mError = customMessage;

			GardaZaLog.logWarning("PIA3",
					"Error occured: code=" + errorCode + ", fatal = "
							+ is_fatal + ", custom message: " + customMessage);
		}

		public boolean isFatal() {
			return mFatalError;
		}
	}

	protected static void log(String message) {
		GardaZaLog.logInfo("PIA3", message);
	}

	/**
	 * The returned operations are collected by the upload methods and passed together to one
	 * applyBatch call after the last request.
	 */
	public static interface ItemAddedHandler {
		public ContentProviderOperation itemAdded(long localId, String serverId);
	}

	public static interface ItemEditedHandler {
		public ContentProviderOperation itemEdited(long localId);
	}

	public static interface ItemDeletedHandler {
		public ContentProviderOperation itemDeleted(String serverId);
	}

	/**
	 * Fetches account info with the stored access token; if the invalid-token code comes back, it
	 * refreshes the tokens once and repeats the request. Because getJSON returns null for error
	 * replies, the code is normally seen through ec.mErrorCode, which parseError sets. Returns
	 * null if the final request fails or the info object cannot be built from the reply.
	 */
	public static ToodledoAccountInfo getAccountInfo(JSONObject accountJson,
			ErrorContext ec, Runnable refreshTokenListener)
			throws Exception, JSONException {
		ToodledoURL url;
		JSONObject response;
		url = new ToodledoURL(null);
		url.setMethod(3);
		url.addParam(PARAM_ACCESS_TOKEN, accountJson.getString("accessToken"));
		response = getJSON(url.toString(), null, "GET", ec);
		if (ec.mErrorCode == ERROR_INVALID_TOKEN
				|| (response != null && response.optInt(PARAM_ERROR_CODE, 0) == ERROR_INVALID_TOKEN)) {
            // then refresh access token
            ec.reset();
            // Updates accountJson in place, so reading accessToken again below picks up the new
            // token; a failed refresh throws out of this method.
            refreshToken(accountJson, refreshTokenListener);
            url = new ToodledoURL(null);
            url.setMethod(3);
            url.addParam(PARAM_ACCESS_TOKEN, accountJson.getString("accessToken"));
            response = getJSON(url.toString(), null, "GET", ec);
        }

		if (response != null) {
			try {
				ToodledoAccountInfo info = new ToodledoAccountInfo(response);
				// Server time comes from the Date header that getJSON stored for the request just
				// made; if that header was missing or unparsable, the value is from an earlier
				// reply or zero.
				info.setServerTime(mLastResponseDateTime);
				return info;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Exchanges the refresh token for a new access and refresh token pair at the token endpoint,
	 * authenticating the app with HTTP Basic auth over its client credentials. Both new tokens
	 * must be present in the reply; otherwise it throws and accountJson is left unchanged.
	 */
	private static void refreshToken(JSONObject accountJson,
			final Runnable refreshTokenListener) throws Exception,
			JSONException
			{
		String refToken = accountJson.getString("refreshToken");
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(PARAM_REFRESH_TOKEN, refToken));
		params.add(new BasicNameValuePair(PARAM_GRANT_TYPE,
				VALUE_REFRESH_TOKEN));

		// NO_WRAP keeps the Base64 text on one line, since a newline inside the header value would
		// break the Authorization header.
		String encoded = Base64.encodeToString(
				"YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP);
		BasicHeader basicHeader = new BasicHeader("Authorization", "Basic "
				+ encoded);

		PIJSONObject json = UtilsNet.getJSON(ToodledoURL.getBaseSecureUrl() + TOKEN_URL,
				URLEncodedUtils.format(params, "UTF-8"), "POST", basicHeader);
		if (json.has(PARAM_ACCESS_TOKEN) && json.has(PARAM_REFRESH_TOKEN)) {
			accountJson.put("accessToken", json.get(PARAM_ACCESS_TOKEN));
			accountJson.put("refreshToken", json.get(PARAM_REFRESH_TOKEN));
			// Runs only after both tokens are stored, so the listener sees the updated account
			// JSON.
			refreshTokenListener.run();
		} else {
			throw new Exception("Cannot refresh access token");
		}
	}

	/**
	 * Downloads tasks changed after lastSyncTimestamp page by page, optionally leaving out
	 * completed ones. It then orders the list so tasks without a parent come first.
	 */
	public static ArrayList<ModelToodledoTask> getModifiedTasks(
			ToodledoAccountInfo account, long lastSyncTimestamp,
			boolean includeCompleted, String accessToken, ErrorContext ec) {
		ArrayList<ModelToodledoTask> tasks = new ArrayList<ModelToodledoTask>();

		for (int page = 0;; page++) {
			ToodledoURL url = new ToodledoURL(account);
			url.setMethod(11);
			// The timestamp is in milliseconds but is sent in seconds; integer division drops the
			// remainder, e.g. 1500999 ms becomes 1500.
			url.addParam(PARAM_AFTER, Long.toString(lastSyncTimestamp / 1000));
			url.addParam(PARAM_START, page * DOWNLOAD_PAGE_SIZE + "");
			url.addParam(PARAM_NUM, "" + DOWNLOAD_PAGE_SIZE);
			url.addParam(PARAM_FIELDS, REQUESTED_FIELDS);
			if (!includeCompleted) {
				url.addParam(PARAM_COMPLETED, "0");
			}
			log(url.toString());
			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.toString(), null, "GET", ec);
			// A null reply, a reply without a list, or an exception while reading stops the paging
			// and returns what earlier pages collected.
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray modifiedTasksJSON = response.getJSONArray(JSON_ARRAY);
					if (modifiedTasksJSON.length() > 0) {
						// Element 0 of each page holds num, the item count of this page, and
						// total, the count of all matching items; tasks start at element 1.
						JSONObject infoObject = modifiedTasksJSON
								.getJSONObject(0);
						// Running count of items received so far: with total 120, pages report num
						// 50, 50 and 20, giving 50, 100 and 120, so the third page ends the loop.
						int returned = page * DOWNLOAD_PAGE_SIZE
								+ infoObject.getInt(JSON_NUM);
						int total = infoObject.getInt(JSON_TOTAL);

						for (int i = 1; i < modifiedTasksJSON.length(); i++) {
							tasks.add(new ModelToodledoTask(
									modifiedTasksJSON.getJSONObject(i)));
						}

						// if we have returned less than total
						if (returned < total) {
							continue;
						}
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
			break;
		}

		// Collections.sort is stable, so this only moves parentless tasks ahead of tasks that have
		// a parent and keeps the server order within each group.
		Collections.sort(tasks, new Comparator<ModelToodledoTask>() {
			// parent tasks must be before their children in the list
			public int compare(ModelToodledoTask object1,
					ModelToodledoTask object2) {
				if (object1.mParentUid != null && object2.mParentUid != null) {
					return 0;
				} else if (object1.mParentUid == null && object2.mParentUid == null) {
					return 0;
				} else if (object1.mParentUid == null) {
					return -1;
				} else {
					return 1;
				}
			}
		});

		return tasks;
	}

	/**
	 * Fetches the server ids of tasks deleted after lastSyncTimestamp in a single request with no
	 * paging. Element 0 is skipped, as in the paged downloads where it holds the counts, and ids
	 * are read from element 1 on.
	 */
	public static ArrayList<String> getDeletedTasks(
			ToodledoAccountInfo account, long lastSyncTimestamp,
			String accessToken, ErrorContext ec) {
		ArrayList<String> tasks = new ArrayList<String>();

		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(12);
		url.addParam(PARAM_MODAFTER, Long.toString(lastSyncTimestamp / 1000));
		log(url.toString());
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null && response.has(JSON_ARRAY)) {
			try {
				JSONArray deletedTasksJSON = response.getJSONArray(JSON_ARRAY);
				if (deletedTasksJSON.length() > 0) {
					for (int i = 1; i < deletedTasksJSON.length(); i++) {
						tasks.add(deletedTasksJSON.getJSONObject(i).getString(JSON_ID));
					}
				}
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
		return tasks;
	}

	public static void addTasks(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks,
			String accessToken, ErrorContext ec, ItemAddedHandler idHandler) {
		addEditTasks(resolver, account, tasks, accessToken, ec, idHandler, null);
	}

	/**
	 * Deletes the given server task ids in batches of UPLOAD_PAGE_SIZE and adds the handler's
	 * operation for each id the server echoes back. All operations are applied in one batch after
	 * the last request.
	 */
	public static void deleteTasks(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<String> ids,
			String accessToken, ErrorContext ec, ItemDeletedHandler handler) {
		// Needed because the do-while below would otherwise send one request with an empty list.
		if (ids.size() == 0) {
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		int counter = 0;
		do {
			ToodledoURL url = new ToodledoURL(account);
			url.setMethod(14);

			JSONArray jsonArray = new JSONArray();
			// Takes this batch's slice of ids, e.g. counter 2 with 60 ids covers indexes 50 to 59.
			for (int i = counter * UPLOAD_PAGE_SIZE; i < ids.size()
					&& i < (counter + 1) * UPLOAD_PAGE_SIZE; i++) {
				jsonArray.put(ids.get(i));
			}

			// send the json parameter
			url.addParam(PARAM_TASKS, jsonArray.toString());
			log(url.toString());

			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.getUrl(), url.getParams(),
					"POST", ec);
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray tasksJSON = response.getJSONArray(JSON_ARRAY);
					for (int i = 0; i < tasksJSON.length(); i++) {
						try {
							// An entry without an id, or any failure while building its operation,
							// is skipped and the rest of the reply is still processed.
							String serverId = tasksJSON.getJSONObject(i)
									.getString(JSON_ID);
							if (!TextUtils.isEmpty(serverId)) {
								operations.add(handler.itemDeleted(serverId));
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}

			// With 60 ids the loop runs for counter 0, 1 and 2 and stops when 3 × 25 = 75 is not
			// below 60.
			counter++;
		} while (counter * UPLOAD_PAGE_SIZE < ids.size());

		if (operations.size() != 0) {
			try {
				// If applying fails, the error is only logged; the server-side deletes from the
				// requests above are not undone.
				resolver.applyBatch("com.gardaza.data",
						operations);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
	}

	public static void editTasks(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks,
			String accessToken, ErrorContext ec, ItemEditedHandler handler) {
		addEditTasks(resolver, account, tasks, accessToken, ec, null, handler);
	}

	/**
	 * Uploads tasks in batches of UPLOAD_PAGE_SIZE, as new tasks when idHandler is set and
	 * otherwise as edits when handler is set. Each reply entry with an id is matched by position
	 * to the task sent at the same place in the batch. The resulting operations are applied
	 * together at the end.
	 */
	public static void addEditTasks(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks,
			String accessToken, ErrorContext ec, ItemAddedHandler idHandler,
			ItemEditedHandler handler) {
		if (tasks.size() == 0) {
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		int counter = 0;
		do {
			ToodledoURL url = new ToodledoURL(account);
			// idHandler takes precedence, so passing both handlers sends the tasks as additions;
			// with neither, the method returns before any request.
			if (idHandler != null) {
				url.setMethod(13);
			} else if (handler != null) {
				url.setMethod(15);
			} else {
				return;
			}

			JSONArray jsonArray = new JSONArray();

			int tasksIdx;
			int processedTasksIdx;
			// Fills the batch and leaves tasksIdx one past its last task, which is why it is reset
			// below.
			for (tasksIdx = counter * UPLOAD_PAGE_SIZE; tasksIdx < tasks.size()
					&& tasksIdx < (counter + 1) * UPLOAD_PAGE_SIZE; tasksIdx++) {
				jsonArray.put(tasks.get(tasksIdx).toJson());
			}
			// returned items are matched to the sent page from its first task
			tasksIdx = counter * UPLOAD_PAGE_SIZE;

			// send the json parameter
			url.addParam(PARAM_TASKS, jsonArray.toString());
			log(url.toString());

			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.getUrl(), url.getParams(),
					"POST", ec);
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray returnedTasksJSON = response.getJSONArray(JSON_ARRAY);
					// Reply entry i is taken to belong to task counter × 25 + i, e.g. in the
					// second batch entry 3 maps to task 28; this relies on the server answering in
					// the order the tasks were sent.
					for (processedTasksIdx = 0; processedTasksIdx < returnedTasksJSON.length(); processedTasksIdx++) {
						try {
							// Matching stops once the index passes the end of the list, so surplus
							// reply entries are ignored instead of throwing.
							if (tasksIdx < tasks.size()) {
								ModelToodledoTask task = tasks.get(tasksIdx);

								String serverId;
								serverId = returnedTasksJSON.getJSONObject(
										processedTasksIdx).getString(JSON_ID);
								if (!TextUtils.isEmpty(serverId)) {
									if (idHandler != null) {
										operations.add(idHandler.itemAdded(
												task.getLocalId(), serverId));
									} else if (handler != null) {
										operations.add(handler
												.itemEdited(task.getLocalId()));
									}
								}
							}
						} catch (Exception e) {
						}

						// Advanced even when the entry had no id or threw, which keeps later
						// entries aligned with their tasks.
						tasksIdx++;
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}

			counter++;
		} while (counter * UPLOAD_PAGE_SIZE < tasks.size());

		if (operations.size() != 0) {
			try {
				// As in deleteTasks, a failure here is only logged and the changes already made on
				// the server stay in place.
				resolver.applyBatch("com.gardaza.data",
						operations);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
	}

	/**
	 * Uses the same paging and the same info element 0 as getModifiedTasks, but for notes, without
	 * the fields or completed parameters and without sorting.
	 */
	public static ArrayList<ModelToodledoNote> getModifiedNotes(
			ToodledoAccountInfo account, long lastSyncTimestamp,
			String accessToken, ErrorContext ec) {
		ArrayList<ModelToodledoNote> notes = new ArrayList<ModelToodledoNote>();

		for (int page = 0;; page++) {
			ToodledoURL url = new ToodledoURL(account);
			url.setMethod(31);
			url.addParam(PARAM_AFTER, Long.toString(lastSyncTimestamp / 1000));
			url.addParam(PARAM_START, page * DOWNLOAD_PAGE_SIZE + "");
			url.addParam(PARAM_NUM, "" + DOWNLOAD_PAGE_SIZE);
			log(url.toString());
			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.toString(), null, "GET", ec);
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray modifiedNotesJSON = response
							.getJSONArray(JSON_ARRAY);
					// Paging continues while page × 50 + num is below total; notes are read from
					// element 1 on.
					if (modifiedNotesJSON.length() > 0) {
						JSONObject infoObject = modifiedNotesJSON
								.getJSONObject(0);
						int returned = page * DOWNLOAD_PAGE_SIZE
								+ infoObject.getInt(JSON_NUM);
						int total = infoObject.getInt(JSON_TOTAL);

						for (int i = 1; i < modifiedNotesJSON.length(); i++) {
							notes.add(new ModelToodledoNote(modifiedNotesJSON
									.getJSONObject(i)));
						}

						// if we have returned less than total
						if (returned < total) {
							continue;
						}
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
			break;
		}

		return notes;
	}

	/**
	 * Single unpaged request for notes deleted after lastSyncTimestamp, sent in seconds; ids are
	 * read from element 1 onward.
	 */
	public static ArrayList<String> getDeletedNotes(
			ToodledoAccountInfo account, long lastSyncTimestamp,
			String accessToken, ErrorContext ec) {
		ArrayList<String> notes = new ArrayList<String>();

		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(32);
		url.addParam(PARAM_MODAFTER, Long.toString(lastSyncTimestamp / 1000));
		log(url.toString());
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null && response.has(JSON_ARRAY)) {
			try {
				JSONArray deletedNotesJSON = response.getJSONArray(JSON_ARRAY);
				if (deletedNotesJSON.length() > 0) {
					for (int i = 1; i < deletedNotesJSON.length(); i++) {
						notes.add(deletedNotesJSON.getJSONObject(i).getString(
								JSON_ID));
					}
				}
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
		return notes;
	}

	public static void addNotes(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes,
			String accessToken, ErrorContext ec, ItemAddedHandler handler) {
		addEditNotes(resolver, account, notes, accessToken, ec, handler, null);
	}

	/**
	 * Uses the same batching and reply handling as deleteTasks, sending the ids under the notes
	 * parameter.
	 */
	public static void deleteNotes(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<String> ids,
			String accessToken, ErrorContext ec, ItemDeletedHandler handler) {
		// Avoids an empty request, since the do-while runs its body at least once.
		if (ids.size() == 0) {
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		int counter = 0;
		do {
			ToodledoURL url = new ToodledoURL(account);
			url.setMethod(34);

			JSONArray jsonArray = new JSONArray();
			for (int i = counter * UPLOAD_PAGE_SIZE; i < ids.size()
					&& i < (counter + 1) * UPLOAD_PAGE_SIZE; i++) {
				jsonArray.put(ids.get(i));
			}

			// send the json parameter
			url.addParam(PARAM_NOTES, jsonArray.toString());
			log(url.toString());

			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.getUrl(), url.getParams(),
					"POST", ec);
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray notesJSON = response.getJSONArray(JSON_ARRAY);
					for (int i = 0; i < notesJSON.length(); i++) {
						try {
							String serverId = notesJSON.getJSONObject(i)
									.getString(JSON_ID);
							if (!TextUtils.isEmpty(serverId)) {
								operations.add(handler.itemDeleted(serverId));
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}

			counter++;
		} while (counter * UPLOAD_PAGE_SIZE < ids.size());

		if (operations.size() != 0) {
			try {
				resolver.applyBatch("com.gardaza.data",
						operations);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
	}

	public static void editNotes(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes,
			String accessToken, ErrorContext ec, ItemEditedHandler handler) {
		addEditNotes(resolver, account, notes, accessToken, ec, null, handler);
	}

	/**
	 * Follows the same flow as addEditTasks for notes: additions when idHandler is set, otherwise
	 * edits, with reply entries matched by position to the notes of the batch.
	 */
	public static void addEditNotes(ContentResolver resolver,
			ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes,
			String accessToken, ErrorContext ec, ItemAddedHandler idHandler,
			ItemEditedHandler handler) {
		if (notes.size() == 0) {
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		int counter = 0;
		do {
			ToodledoURL url = new ToodledoURL(account);
			if (idHandler != null) {
				url.setMethod(33);
			} else if (handler != null) {
				url.setMethod(35);
			} else {
				return;
			}

			JSONArray jsonArray = new JSONArray();

			int notesIdx;
			int processedNotesIdx;
			for (notesIdx = counter * UPLOAD_PAGE_SIZE; notesIdx < notes.size()
					&& notesIdx < (counter + 1) * UPLOAD_PAGE_SIZE; notesIdx++) {
				jsonArray.put(notes.get(notesIdx).toJson());
			}
			// returned items are matched to the sent page from its first note
			notesIdx = counter * UPLOAD_PAGE_SIZE;

			// send the json parameter
			url.addParam(PARAM_NOTES, jsonArray.toString());
			log(url.toString());

			url.addParam(PARAM_ACCESS_TOKEN, accessToken);
			JSONObject response = getJSON(url.getUrl(), url.getParams(),
					"POST", ec);
			if (response != null && response.has(JSON_ARRAY)) {
				try {
					JSONArray notesJSON = response.getJSONArray(JSON_ARRAY);
					// Entry i of the reply maps to note counter × 25 + i, and the index advances
					// for every entry, including ones that fail.
					for (processedNotesIdx = 0; processedNotesIdx < notesJSON
							.length(); processedNotesIdx++) {
						try {
							// Guards against a reply with more entries than notes remain, which
							// would otherwise index past the list.
							if (notesIdx < notes.size()) {
								ModelToodledoNote note = notes.get(notesIdx);

								String serverId;
								serverId = notesJSON.getJSONObject(
										processedNotesIdx).getString(JSON_ID);
								if (!TextUtils.isEmpty(serverId)) {
									if (idHandler != null) {
										operations.add(idHandler.itemAdded(
												note.getLocalId(), serverId));
									} else if (handler != null) {
										operations.add(handler
												.itemEdited(note.getLocalId()));
									}
								}
							}
						} catch (Exception e) {
						}

						notesIdx++;
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}

			counter++;
		} while (counter * UPLOAD_PAGE_SIZE < notes.size());

		if (operations.size() != 0) {
			try {
				resolver.applyBatch("com.gardaza.data",
						operations);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
	}

	/**
	 * Reads all folders in one request; unlike the task and note lists, element 0 is a folder too.
	 * A parse failure stops the loop and returns the folders built so far.
	 */
	public static ArrayList<ModelToodledoFolder> getFolders(
			ToodledoAccountInfo account, String accessToken, ErrorContext ec) {
		ArrayList<ModelToodledoFolder> folders = new ArrayList<ModelToodledoFolder>();

		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(5);
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null && response.has(JSON_ARRAY)) {
			try {
				JSONArray foldersJSON = response.getJSONArray(JSON_ARRAY);
				for (int i = 0; i < foldersJSON.length(); i++) {
					folders.add(new ModelToodledoFolder(foldersJSON
							.getJSONObject(i)));
				}
			} catch (Exception e) {
			}
		}
		return folders;
	}

	/**
	 * Reports success only when the reply's deleted value equals the requested id; a null reply, a
	 * missing key or a different id gives false.
	 */
	public static boolean deleteFolder(ToodledoAccountInfo account,
			String serverId, String accessToken, ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(20);
		url.addParam(PARAM_ID, serverId);
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				if (response.getString(JSON_DELETED).equals(serverId)) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Sends the caller's name/value pairs as query parameters of a GET and returns the id of the
	 * first element of the array reply, or null on any failure.
	 */
	public static String addFolder(ToodledoAccountInfo account,
			ArrayList<BasicNameValuePair> toodledoParams, String accessToken,
			ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(7);
		for (BasicNameValuePair param : toodledoParams) {
			url.addParam(param.getName(), param.getValue());
		}
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				JSONArray addedFolderJSON = response.getJSONArray(JSON_ARRAY);
				JSONObject addedFolder = addedFolderJSON.getJSONObject(0);
				return addedFolder.getString(JSON_ID);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Returns true when the first element of the array reply carries an id; that id is not
	 * compared with the folder that was edited.
	 */
	public static boolean editFolder(ToodledoAccountInfo account,
			ArrayList<BasicNameValuePair> toodledoParams, String accessToken,
			ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(9);
		for (BasicNameValuePair param : toodledoParams) {
			url.addParam(param.getName(), param.getValue());
		}
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				JSONArray editedFolderJSON = response.getJSONArray(JSON_ARRAY);
				JSONObject editedFolder = editedFolderJSON.getJSONObject(0);
				return editedFolder.has(JSON_ID);
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Reads all contexts in one request, taking every element from index 0, and returns those
	 * built before any parse failure.
	 */
	public static ArrayList<ModelToodledoContext> getContexts(
			ToodledoAccountInfo account, String accessToken, ErrorContext ec) {
		ArrayList<ModelToodledoContext> contexts = new ArrayList<ModelToodledoContext>();

		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(6);
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null && response.has(JSON_ARRAY)) {
			try {
				JSONArray contextsJSON = response.getJSONArray(JSON_ARRAY);
				for (int i = 0; i < contextsJSON.length(); i++) {
					contexts.add(new ModelToodledoContext(contextsJSON
							.getJSONObject(i)));
				}
			} catch (Exception e) {
			}
		}
		return contexts;
	}

	/**
	 * Returns true only when the reply's deleted value equals the requested context id.
	 */
	public static boolean deleteContext(ToodledoAccountInfo account,
			String serverId, String accessToken, ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(21);
		url.addParam(PARAM_ID, serverId);
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				if (response.getString(JSON_DELETED).equals(serverId)) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns the id of the first element of the array reply for the new context, or null on any
	 * failure.
	 */
	public static String addContext(ToodledoAccountInfo account,
			ArrayList<BasicNameValuePair> toodledoParams, String accessToken,
			ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(8);
		for (BasicNameValuePair param : toodledoParams) {
			url.addParam(param.getName(), param.getValue());
		}
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				JSONArray addedcontextJSON = response.getJSONArray(JSON_ARRAY);
				JSONObject addedcontext = addedcontextJSON.getJSONObject(0);
				return addedcontext.getString(JSON_ID);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Returns true when the first element of the array reply has an id, without comparing it with
	 * the edited context.
	 */
	public static boolean editContext(ToodledoAccountInfo account,
			ArrayList<BasicNameValuePair> toodledoParams, String accessToken,
			ErrorContext ec) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(10);
		for (BasicNameValuePair param : toodledoParams) {
			url.addParam(param.getName(), param.getValue());
		}
		url.addParam(PARAM_ACCESS_TOKEN, accessToken);
		JSONObject response = getJSON(url.toString(), null, "GET", ec);
		if (response != null) {
			try {
				JSONArray editedcontextJSON = response.getJSONArray(JSON_ARRAY);
				JSONObject editedcontext = editedcontextJSON.getJSONObject(0);
				return editedcontext.has(JSON_ID);
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Server time in epoch milliseconds, taken from the Date header of the latest reply that had a
	 * parsable one, and zero until then. Every call shares it, and in this class only
	 * getAccountInfo reads it.
	 */
	static long mLastResponseDateTime;
	/**
	 * Parses HTTP Date headers with English day and month abbreviations and a zone name; Locale.US
	 * lets those names parse whatever the device locale.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	/**
	 * Sends one request and returns the reply as a JSONObject, or null when the request or parsing
	 * fails or the server sent an error object. Array replies come back wrapped under "array". A
	 * new client is made for each call and its connection manager is shut down in finally, so
	 * connections are not reused between calls.
	 */
	public static JSONObject getJSON(String url, String body, String method,
			ErrorContext ec) {
		JSONObject jObject = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response;
			// Prepare a request object
			HttpRequestBase httpRequest = null;

			if (method.equals("GET")) {
				httpRequest = new HttpGet(url);
			} else if (method.equals("PUT")) {
				httpRequest = new HttpPut(url);
			} else if (method.equals("POST")) {
				httpRequest = new HttpPost(url);
			} else if (method.equals("DELETE")) {
				httpRequest = new HttpDelete(url);
			}

			// Only POST and PUT requests can carry a body, and it is attached only when body is
			// non-null, with a form-urlencoded content type.
			if (httpRequest != null
					&& httpRequest instanceof HttpEntityEnclosingRequest
					&& body != null) {
				HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest) httpRequest;
				StringEntity e = new StringEntity(body);
				e.setContentEncoding("UTF-8");
				e.setContentType("application/x-www-form-urlencoded");
				httpEntityEnclosingRequest.setEntity(e);
			}

			// Execute the request
			response = httpclient.execute(httpRequest);
			try {
				// A missing Date header or an unparsable value is ignored and leaves
				// mLastResponseDateTime at its previous value.
				Date parsed = timeFormat.parse(response
						.getFirstHeader("Date").getValue());
				mLastResponseDateTime = parsed.getTime();
			} catch (Exception e) {
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			StringBuilder builder = new StringBuilder();
			// Every line is re-joined with \n, which leaves JSON parsing unaffected.
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			reader.close();

			PI.log("TDLD " + builder.toString());

			JSONTokener tokener = new JSONTokener(builder.toString());
			try {
				JSONObject parsedObject = new JSONObject(tokener);

				// On a server error object, parseError records the code and message in ec and
				// jObject stays null, so callers only see null.
				if (parseError(parsedObject, ec)) {
					jObject = parsedObject;
				}
			} catch (JSONException e) {
				// in several cases top element of the API response is an array,
				// not a JSONObject
				tokener = new JSONTokener(builder.toString());
				// The tokener re-created just above is needed because the failed object parse
				// already consumed input. If the text is not an array either, the JSONException
				// reaches the outer catch and ec is marked fatal.
				JSONArray jArray = new JSONArray(tokener);
				jObject = new JSONObject();
				jObject.put("array", jArray);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
			ec.reportError();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return jObject;
	}

	/**
	 * Returns true when the object has no errorCode key. Otherwise it records the code and
	 * errorDesc as a fatal error and returns false. A non-numeric code or a missing errorDesc
	 * throws JSONException instead, which getJSON's inner catch receives.
	 */
	public static boolean parseError(JSONObject jObject, ErrorContext ec)
			throws JSONException {
		if (jObject.has(PARAM_ERROR_CODE)) {
			ec.reportError(jObject.getInt(JSON_ERROR), true,
					jObject.getString(JSON_ERROR_DESC));
			return false;
		}

		return true;
	}
}
