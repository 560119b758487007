/*
 * Wraps the calls the sync code makes to the server: account and session calls, download, upload
 * and deletion of each item type, and attachment blob transfer. Every call except the two blob
 * transfers goes through request. That method turns a missing answer, an answer carrying an error
 * key, or an exception into a filled ErrorContext marked fatal, so callers test ec.isFatal()
 * instead of catching exceptions. Item calls need a ModelSession from startSession, whose id
 * sessionUrl appends as a session query parameter. After a send or delete succeeds, the server's
 * list of accepted or deleted uids decides which local rows the type's
 * ContentProviderOperationCreator marks, applied in one batch on that creator's authority.
 */
package com.gardaza.sync.net.pio;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.gardaza.BuildConfig;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.model.BasePIOModel;
import com.gardaza.sync.net.pio.model.ModelPIOAlarm;
import com.gardaza.sync.net.pio.model.ModelPIOAttachment;
import com.gardaza.sync.net.pio.model.ModelPIOAttendee;
import com.gardaza.sync.net.pio.model.ModelPIOCalendar;
import com.gardaza.sync.net.pio.model.ModelPIOContact;
import com.gardaza.sync.net.pio.model.ModelPIOContext;
import com.gardaza.sync.net.pio.model.ModelPIOEvent;
import com.gardaza.sync.net.pio.model.ModelPIOEventTemplate;
import com.gardaza.sync.net.pio.model.ModelPIOFolder;
import com.gardaza.sync.net.pio.model.ModelPIOLocation;
import com.gardaza.sync.net.pio.model.ModelPIONote;
import com.gardaza.sync.net.pio.model.ModelPIOSmartGroup;
import com.gardaza.sync.net.pio.model.ModelPIOTag;
import com.gardaza.sync.net.pio.model.ModelPIOTask;
import com.gardaza.sync.net.pio.model.ModelPIOTaskTemplate;
import com.gardaza.sync.net.pio.model.ModelPIOVoiceNote;
import com.gardaza.sync.net.pio.model.ModelSession;
import com.gardaza.sync.net.pio.model.ModelSubscription;
import com.gardaza.sync.net.pio.model.ModelUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Requests to the Informant server. Items travel as the models' own JSON; a request that fails
 * fills the ErrorContext and marks it fatal. Local rows are marked synced only after the server
 * accepted the matching items.
 */
public class PIONetUtils {

	/** Items asked for per batch by the batched getters */
	static final int BATCH_SIZE = 100;

	/** System property that points the server base URL elsewhere (a local server in tests) */
	public static final String PROP_BASE_URL = "gardaza.informant.url";

	/**
	 * Error sink that can be passed through several calls of one sync run. Each failing call
	 * overwrites mError, and usually mErrorId, while mFatalError stays true once reported, since
	 * no code here ever clears it.
	 */
	public static class ErrorContext {
		/**
		 * Readable text: the server's error string, a fixed message such as "No session", or an
		 * exception's toString().
		 */
		public String mError;
		/**
		 * The server's errorId when the answer carried one, otherwise -1 for local failures such
		 * as no answer, an exception in request, or a missing session. Parse failures in the item
		 * calls set only mError, so this can keep an earlier value.
		 */
		public int mErrorId;
		public boolean mFatalError;

		/**
		 * Only raises the flag. Callers fill mError and mErrorId before calling it, so the context
		 * is complete by the time it reads as fatal.
		 */
		public void reportError() {
			mFatalError = true;
		}

		public boolean isFatal() {
			return mFatalError;
		}
	}

	/** Paging state of one batched download; Completed or Error ends the caller's loop */
	public static class GetItemsBatchInfo {
		/**
		 * Set from the answer's more flag: more=false gives Completed=true.
		 */
		public boolean Completed;
		/**
		 * Set on any failed batch request, including a missing session or a malformed answer. This
		 * stops a paging loop instead of letting it ask again with the same cursor.
		 */
		public boolean Error;
		/**
		 * Server-issued paging position sent with the next request. It is 0 in a fresh instance,
		 * so the first call starts from the beginning, and each successful answer replaces it.
		 */
		int mCursor;
	}

	/** Makes the local operation that marks a row synced once the server took the change */
	public interface ContentProviderOperationCreator {
		/**
		 * Authority handed to applyBatch in applyOperations. Every operation this creator returns
		 * goes into that one batch, so all of them must target this provider.
		 */
		String getAuthority();

		/**
		 * May return null, and sendItems then skips that model, so no local change is made for it.
		 */
		ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model);

		ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model);

		/**
		 * Takes only a uid because the server's delete answer lists deleted items by uid alone.
		 */
		ContentProviderOperation getDeletedOperation(long accountId, String uid);
	}

	/**
	 * Turns one element of an answer's items array into a model. The per-type getters pass model
	 * constructors here, such as ModelPIOTask::new.
	 */
	interface Parser<T> {
		T parse(PIJSONObject json);
	}

	/**
	 * A set system property wins, otherwise the build-time base URL is used. The property is read
	 * on every call, so changing it affects the next request.
	 */
	static String getBaseUrl() {
		return System.getProperty(PROP_BASE_URL, BuildConfig.URL_BASE_INFORMANT);
	}

	/**
	 * Sends body as JSON and returns the answer, or null with ec filled when the server is not
	 * reached or answers an error.
	 */
	static PIJSONObject request(String url, PIJSONObject body, String method, ErrorContext ec) {
		// Starts as null so that every failure path below ends with null and reaches the single
		// check at the end.
		PIJSONObject json = null;
		try {
			// A null body sends no entity at all, as in the GET calls and the POSTs that carry
			// everything in the query string.
			StringEntity entity = null;
			if (body != null) {
				entity = new StringEntity(body.toString(), "UTF-8");
				entity.setContentType("application/json");
			}
			json = UtilsNet.getJSON(url, entity, method, null);
			// A null result from UtilsNet.getJSON is treated as no answer, with errorId -1.
			if (json == null) {
				ec.mError = "No answer from server";
				ec.mErrorId = -1;
			} else if (json.has("error")) {
				ec.mError = json.getString("error");
				ec.mErrorId = json.getInt("errorId");
				// Cleared so the caller sees the same null as for a missing answer and never reads
				// fields of an error answer.
				json = null;
			}
		} catch (Exception e) {
			// Encoding, transport and parsing exceptions are logged with the URL, then recorded as
			// errorId -1 with the exception text.
			GardaZaLog.logError("PIA3", "PIONetUtils.request(" + url + ")", e);
			ec.mError = e.toString();
			ec.mErrorId = -1;
			json = null;
		}
		// The only place in request that marks the context fatal, so every null returned from
		// request comes with a fatal ec.
		if (json == null)
			ec.reportError();
		return json;
	}

	/**
	 * Null becomes an empty string, so a query never carries the text null. UTF-8 form encoding
	 * turns spaces into + and escapes & and =, so a value cannot break the query. An encoding
	 * exception also yields an empty string.
	 */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String sessionUrl(String path, ModelSession session) {
		// Base URL, then path, then the session id. For example, base + "/items/Task?after=0" ends
		// with "&session=<id>".
		return withSession(getBaseUrl() + path, session.getSessionId());
	}

	static String withSession(String url, String sessionId) {
		// Chooses & when the URL already has a query and ? otherwise. For example, base +
		// "/sessions/end" gets "?session=<id>", while base + "/reset?user=x" gets "&session=<id>".
		return url + (url.contains("?") ? "&" : "?") + "session=" + encode(sessionId);
	}

	static PIJSONObject credentials(String user, String password) throws Exception {
		// Shared start of the account request bodies. Callers add their own keys to the returned
		// object before sending it.
		PIJSONObject body = new PIJSONObject();
		body.put("email", user);
		body.put("password", password);
		return body;
	}

	static boolean noSession(ModelSession session, ErrorContext ec) {
		// Guard for session-bound calls. A null session returns true and marks ec fatal with
		// errorId -1, so the caller returns its empty or null result without any network call.
		if (session != null)
			return false;
		ec.mError = "No session";
		ec.mErrorId = -1;
		ec.reportError();
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Account

	public static ModelUser authenticate(Context ctx, String user, String password, ErrorContext ec) {
		try {
			// Posts the credentials to /auth. A failure inside request is already recorded in ec.
			// An exception while building the body or the ModelUser is only logged, giving null
			// with ec unchanged.
			PIJSONObject json = request(getBaseUrl() + "/auth", credentials(user, password), "POST", ec);
			return json == null ? null : new ModelUser(json);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.authenticate()", e);
			return null;
		}
	}

	public static ModelUser signUp(Context ctx, String email, String password, String firstName, String lastName,
			ErrorContext ec) {
		try {
			// Same credentials body as authenticate plus the two name fields, posted to /users.
			// The created user is read from the answer.
			PIJSONObject body = credentials(email, password);
			body.put("firstName", firstName);
			body.put("lastName", lastName);
			PIJSONObject json = request(getBaseUrl() + "/users", body, "POST", ec);
			return json == null ? null : new ModelUser(json);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.signUp()", e);
			return null;
		}
	}

	/** Server error id to message; 26 is the expired plan */
	public static int getErrorMessage(int errorId) {
		if (errorId == 26)
			return R.string.error_26;
		return R.string.error_unknown;
	}

	public static String getTaskMail(String user, String password, ErrorContext ec, boolean newOne) {
		try {
			// newOne is sent under the key new, and the returned address is read from the answer's
			// taskMail key.
			PIJSONObject body = credentials(user, password);
			body.put("new", newOne);
			PIJSONObject json = request(getBaseUrl() + "/taskmail", body, "POST", ec);
			return json == null ? null : json.getString("taskMail");
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.getTaskMail()", e);
			return null;
		}
	}

	public static boolean prolongAccount(String user, String password, ErrorContext ec, boolean yearly,
			long newExpiration) {
		try {
			// Returns true only when request succeeded and the answer's success flag is true. The
			// new expiration is sent as text produced by PIOUtils.dateToString.
			PIJSONObject body = credentials(user, password);
			body.put("yearly", yearly);
			body.put("expirationDate", PIOUtils.dateToString(newExpiration));
			PIJSONObject json = request(getBaseUrl() + "/prolong", body, "POST", ec);
			return json != null && json.getBoolean("success");
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.prolongAccount()", e);
			return false;
		}
	}

	/** Reports a store purchase; the answer tells whether the server extended the plan */
	public static ModelSubscription updateExpireDate(Context ctx, String path, String orderId, String purchase,
			String user, String password, ErrorContext ec) {
		try {
			// The caller picks the endpoint, since path is appended directly to the base URL. The
			// body holds the credentials plus the order id and purchase text.
			PIJSONObject body = credentials(user, password);
			body.put("orderId", orderId);
			body.put("purchase", purchase);
			PIJSONObject json = request(getBaseUrl() + path, body, "POST", ec);
			return json == null ? null : new ModelSubscription(json);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.updateExpireDate()", e);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Sessions

	public static ModelSession startSession(Context ctx, String userId, ErrorContext ec) {
		try {
			// Only the user id is posted. The server's answer becomes the session.
			PIJSONObject body = new PIJSONObject();
			body.put("userId", userId);
			PIJSONObject json = request(getBaseUrl() + "/sessions", body, "POST", ec);
			if (json == null)
				return null;
			ModelSession session = new ModelSession(json);
			// The user id is copied from the argument onto the parsed session, so the session
			// carries it whatever the answer holds.
			session.setUserId(userId);
			return session;
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.startSession()", e);
			return null;
		}
	}

	/** Returns the session with the server's last change times of every item type */
	public static ModelSession endSession(String sessionId, ErrorContext ec) {
		// Only the session id in the query, no body. A null sessionId still goes out, as an empty
		// session parameter after encode.
		PIJSONObject json = request(withSession(getBaseUrl() + "/sessions/end", sessionId), null, "POST", ec);
		return json == null ? null : new ModelSession(json);
	}

	public static void resetServer(String userId, String sessionId) {
		// Unlike the other calls, this uses its own ErrorContext and throws IllegalStateException
		// on failure, so a caller gets an exception rather than a flag. The user id goes in the
		// query and the session is added after it.
		ErrorContext ec = new ErrorContext();
		request(withSession(getBaseUrl() + "/reset?user=" + encode(userId), sessionId), null, "POST", ec);
		if (ec.isFatal())
			throw new IllegalStateException("Reset failed: " + ec.mError);
	}

	// ---------------------------------------------------------------------------------------
	// Items

	static <T> ArrayList<T> getItems(String type, ModelSession session, long after, ErrorContext ec,
			GetItemsBatchInfo batch, Parser<T> parser) {
		// Always returns a non-null list. On failure it is empty, or, if parsing broke partway, it
		// holds the items parsed before the error, with ec fatal in both cases.
		ArrayList<T> items = new ArrayList<T>();
		if (noSession(session, ec)) {
			if (batch != null)
				batch.Error = true;
			return items;
		}
		// A negative after value is clamped to 0. For example, -1 gives "?after=0", which asks for
		// everything.
		String path = "/items/" + type + "?after=" + Math.max(after, 0);
		if (batch != null)
			path += "&cursor=" + batch.mCursor + "&limit=" + BATCH_SIZE;
		PIJSONObject json = request(sessionUrl(path, session), null, "GET", ec);
		try {
			if (json != null) {
				PIJSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
					items.add(parser.parse(array.getJSONObject(i)));
				// The cursor is taken only after every item parsed. A parse error therefore leaves
				// the old cursor in place and flags Error instead of advancing.
				if (batch != null) {
					batch.mCursor = json.getInt("cursor");
					batch.Completed = !json.getBoolean("more");
				}
				return items;
			}
		} catch (Exception e) {
			// A malformed answer, such as a missing items array, is marked fatal here, since
			// request only checks for the error key.
			GardaZaLog.logError("PIA3", "PIONetUtils.getItems(" + type + ")", e);
			ec.mError = e.toString();
			ec.reportError();
		}
		// Reached after a failed request or a parse exception. Both end a batch loop through
		// Error.
		if (batch != null)
			batch.Error = true;
		return items;
	}

	static ArrayList<String> getDeleted(String type, ModelSession session, long after, ErrorContext ec) {
		// Returns the uids removed on the server since after, in one unpaged request. The list is
		// never null: it is empty on a failed request or a missing session, and on a parse failure
		// it holds the uids read before the error, with ec fatal in every failure case.
		ArrayList<String> uids = new ArrayList<String>();
		if (noSession(session, ec))
			return uids;
		PIJSONObject json = request(sessionUrl("/items/" + type + "/deleted?after=" + Math.max(after, 0), session),
				null, "GET", ec);
		try {
			if (json != null) {
				PIJSONArray array = json.getJSONArray("uids");
				for (int i = 0; i < array.length(); i++)
					uids.add(array.getString(i));
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.getDeleted(" + type + ")", e);
			ec.mError = e.toString();
			ec.reportError();
		}
		return uids;
	}

	/**
	 * Sends new (POST) or changed (PUT) items; the rows of the items the server accepted are then
	 * marked synced through the creator.
	 */
	static void sendItems(Context ctx, String type, String method, ModelSession session,
			ArrayList<? extends BasePIOModel> models, ErrorContext ec, long accountId,
			ContentProviderOperationCreator creator) {
		// An empty or null list is not an error. It is checked before the session, so nothing to
		// send with a null session leaves ec untouched.
		if (models == null || models.isEmpty() || noSession(session, ec))
			return;
		try {
			PIJSONArray array = new PIJSONArray();
			for (BasePIOModel model : models) {
				PIJSONObject json = model.toJson();
				// A model without a uid takes the one written into its JSON. The server echoes
				// that uid in accepted, so the match below also works for new items.
				if (model.getUid() == null)
					model.setUid(json.getString(BasePIOModel.JSON_UID));
				array.put(json);
			}
			PIJSONObject body = new PIJSONObject();
			body.put("items", array);
			// method is the HTTP verb itself: POST for new items, PUT for changed ones.
			PIJSONObject answer = request(sessionUrl("/items/" + type, session), body, method, ec);
			if (answer == null)
				return;
			// Only models whose uid the server lists as accepted get a local operation. Rejected
			// ones keep their local state unchanged.
			HashSet<String> accepted = toSet(answer.getJSONArray("accepted"));
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (BasePIOModel model : models) {
				if (!accepted.contains(model.getUid()))
					continue;
				// POST selects the created operation, and any other method selects the updated
				// one.
				ContentProviderOperation op = "POST".equals(method) ? creator.getCreatedOperation(accountId, model)
						: creator.getUpdatedOperation(accountId, model);
				if (op != null)
					ops.add(op);
			}
			// One applyBatch covers all accepted items. If it throws, the catch below marks ec
			// fatal even though the server call itself succeeded.
			applyOperations(ctx, creator, ops);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.sendItems(" + type + ")", e);
			ec.mError = e.toString();
			ec.reportError();
		}
	}

	static void deleteItems(Context ctx, String type, ModelSession session, ArrayList<String> uids,
			ErrorContext ec, long accountId, ContentProviderOperationCreator creator) {
		// Same order as sendItems: an empty or null list returns before the session check and
		// leaves ec untouched.
		if (uids == null || uids.isEmpty() || noSession(session, ec))
			return;
		try {
			PIJSONArray array = new PIJSONArray();
			for (String uid : uids)
				array.put(uid);
			PIJSONObject body = new PIJSONObject();
			body.put("uids", array);
			// Deletion is a POST to "<type>/delete" carrying the uid list, not an HTTP DELETE.
			PIJSONObject answer = request(sessionUrl("/items/" + type + "/delete", session), body, "POST", ec);
			if (answer == null)
				return;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Operations come from the server's deleted list, not from the uids sent. A uid the
			// server did not confirm keeps its local row, and a duplicate in the answer produces
			// only one operation.
			for (String uid : toSet(answer.getJSONArray("deleted"))) {
				ContentProviderOperation op = creator.getDeletedOperation(accountId, uid);
				if (op != null)
					ops.add(op);
			}
			applyOperations(ctx, creator, ops);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.deleteItems(" + type + ")", e);
			ec.mError = e.toString();
			ec.reportError();
		}
	}

	static HashSet<String> toSet(PIJSONArray array) throws Exception {
		// Duplicates collapse, so ["a", "a", "b"] gives {"a", "b"}. The order of the array is not
		// kept.
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < array.length(); i++)
			set.add(array.getString(i));
		return set;
	}

	static void applyOperations(Context ctx, ContentProviderOperationCreator creator,
			ArrayList<ContentProviderOperation> ops) throws Exception {
		// Skips applyBatch for an empty list. Otherwise every operation goes to the creator's one
		// authority in a single call.
		if (!ops.isEmpty())
			ctx.getContentResolver().applyBatch(creator.getAuthority(), ops);
	}

	// Calendars: event calendars and the task / notes ("PI") calendars share the server list

	public static ArrayList<ModelPIOCalendar> getCalendars(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// No paging here: all calendars changed since after come back in one answer.
		return getItems("Calendar", s, after, ec, null, ModelPIOCalendar::new);
	}

	public static ArrayList<String> getDeletedCalendars(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Calendar", s, after, ec);
	}

	public static void addCalendars(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		// Event calendars are marked through getEventUpdater, while the PI calendar calls below
		// use getUpdater. Both send to the same Calendar type, so only the local rows they mark
		// differ.
		sendItems(ctx, "Calendar", "POST", s, items, ec, accountId, ModelPIOCalendar.getEventUpdater());
	}

	public static void updateCalendars(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Calendar", "PUT", s, items, ec, accountId, ModelPIOCalendar.getEventUpdater());
	}

	public static void deleteCalendars(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		// Confirmed calendar deletions are applied through the event creator's
		// getDeletedOperation.
		deleteItems(ctx, "Calendar", s, uids, ec, accountId, ModelPIOCalendar.getEventUpdater());
	}

	public static void addPICalendars(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		// The same server request as addCalendars, but the getUpdater creator decides which local
		// rows are marked.
		sendItems(ctx, "Calendar", "POST", s, items, ec, accountId, ModelPIOCalendar.getUpdater());
	}

	public static void updatePICalendars(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Calendar", "PUT", s, items, ec, accountId, ModelPIOCalendar.getUpdater());
	}

	// Folders

	public static ArrayList<ModelPIOFolder> getFolders(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// Each type from here to attachments has the same five calls, differing only in the type
		// name, the model constructor and the creator.
		return getItems("Folder", s, after, ec, null, ModelPIOFolder::new);
	}

	public static ArrayList<String> getDeletedFolders(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Folder", s, after, ec);
	}

	public static void addFolders(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Folder", "POST", s, items, ec, accountId, ModelPIOFolder.getUpdater());
	}

	public static void updateFolders(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Folder", "PUT", s, items, ec, accountId, ModelPIOFolder.getUpdater());
	}

	public static void deleteFolders(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Folder", s, uids, ec, accountId, ModelPIOFolder.getUpdater());
	}

	// Contexts

	public static ArrayList<ModelPIOContext> getContexts(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("Context", s, after, ec, null, ModelPIOContext::new);
	}

	public static ArrayList<String> getDeletedContexts(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Context", s, after, ec);
	}

	public static void addContexts(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Context", "POST", s, items, ec, accountId, ModelPIOContext.getUpdater());
	}

	public static void updateContexts(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Context", "PUT", s, items, ec, accountId, ModelPIOContext.getUpdater());
	}

	public static void deleteContexts(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Context", s, uids, ec, accountId, ModelPIOContext.getUpdater());
	}

	// Tags

	public static ArrayList<ModelPIOTag> getTags(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("Tag", s, after, ec, null, ModelPIOTag::new);
	}

	public static ArrayList<String> getDeletedTags(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Tag", s, after, ec);
	}

	public static void addTags(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Tag", "POST", s, items, ec, accountId, ModelPIOTag.getUpdater());
	}

	public static void updateTags(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Tag", "PUT", s, items, ec, accountId, ModelPIOTag.getUpdater());
	}

	public static void deleteTags(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Tag", s, uids, ec, accountId, ModelPIOTag.getUpdater());
	}

	// Events and their exceptions

	public static ArrayList<ModelPIOEvent> getEvents(Context ctx, ModelSession s, long after, ErrorContext ec, GetItemsBatchInfo batch) {
		// Batched: pass a GetItemsBatchInfo to page 100 items at a time, or null for one unpaged
		// request.
		return getItems("Event", s, after, ec, batch, ModelPIOEvent::new);
	}

	public static ArrayList<String> getDeletedEvents(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Event", s, after, ec);
	}

	public static void addEvents(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Event", "POST", s, items, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static void updateEvents(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Event", "PUT", s, items, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static void deleteEvents(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Event", s, uids, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static ArrayList<ModelPIOEvent> getExceptions(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// Exceptions are parsed into ModelPIOEvent and marked through the event creator. They
		// travel under their own Exception type, so the server keeps separate change and deletion
		// lists for them.
		return getItems("Exception", s, after, ec, null, ModelPIOEvent::new);
	}

	public static ArrayList<String> getDeletedExceptions(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Exception", s, after, ec);
	}

	public static void addExceptions(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Exception", "POST", s, items, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static void updateExceptions(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Exception", "PUT", s, items, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static void deleteExceptions(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Exception", s, uids, ec, accountId, ModelPIOEvent.getUpdater());
	}

	// Tasks

	public static ArrayList<ModelPIOTask> getTasks(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// Not batched: one request returns every task changed since after.
		return getItems("Task", s, after, ec, null, ModelPIOTask::new);
	}

	public static ArrayList<String> getDeletedTasks(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Task", s, after, ec);
	}

	public static void addTasks(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Task", "POST", s, items, ec, accountId, ModelPIOTask.getUpdater());
	}

	public static void updateTasks(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Task", "PUT", s, items, ec, accountId, ModelPIOTask.getUpdater());
	}

	public static void deleteTasks(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Task", s, uids, ec, accountId, ModelPIOTask.getUpdater());
	}

	// Notes

	public static ArrayList<ModelPIONote> getNotes(Context ctx, ModelSession s, long after, ErrorContext ec, GetItemsBatchInfo batch) {
		// Batched like events, with the paging state kept in the caller's GetItemsBatchInfo.
		return getItems("Note", s, after, ec, batch, ModelPIONote::new);
	}

	public static ArrayList<String> getDeletedNotes(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Note", s, after, ec);
	}

	public static void addNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Note", "POST", s, items, ec, accountId, ModelPIONote.getUpdater());
	}

	public static void updateNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Note", "PUT", s, items, ec, accountId, ModelPIONote.getUpdater());
	}

	public static void deleteNotes(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Note", s, uids, ec, accountId, ModelPIONote.getUpdater());
	}

	// Voice notes

	public static ArrayList<ModelPIOVoiceNote> getVoiceNotes(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("VoiceNote", s, after, ec, null, ModelPIOVoiceNote::new);
	}

	public static ArrayList<String> getDeletedVoiceNotes(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("VoiceNote", s, after, ec);
	}

	public static void addVoiceNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "VoiceNote", "POST", s, items, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}

	public static void updateVoiceNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "VoiceNote", "PUT", s, items, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}

	public static void deleteVoiceNotes(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "VoiceNote", s, uids, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}

	// Event templates

	public static ArrayList<ModelPIOEventTemplate> getEventTemplates(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// Templates have their own server types and creators, separate from events and tasks.
		return getItems("EventTemplate", s, after, ec, null, ModelPIOEventTemplate::new);
	}

	public static ArrayList<String> getDeletedEventTemplates(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("EventTemplate", s, after, ec);
	}

	public static void addEventTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "EventTemplate", "POST", s, items, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}

	public static void updateEventTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "EventTemplate", "PUT", s, items, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}

	public static void deleteEventTemplates(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "EventTemplate", s, uids, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}

	// Task templates

	public static ArrayList<ModelPIOTaskTemplate> getTaskTemplates(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("TaskTemplate", s, after, ec, null, ModelPIOTaskTemplate::new);
	}

	public static ArrayList<String> getDeletedTaskTemplates(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("TaskTemplate", s, after, ec);
	}

	public static void addTaskTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "TaskTemplate", "POST", s, items, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	public static void updateTaskTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "TaskTemplate", "PUT", s, items, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	public static void deleteTaskTemplates(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "TaskTemplate", s, uids, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	// Alarms

	public static ArrayList<ModelPIOAlarm> getAlarms(Context ctx, ModelSession s, long after, ErrorContext ec, GetItemsBatchInfo batch) {
		// Batched like events and notes.
		return getItems("Alarm", s, after, ec, batch, ModelPIOAlarm::new);
	}

	public static ArrayList<String> getDeletedAlarms(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Alarm", s, after, ec);
	}

	public static void addAlarms(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Alarm", "POST", s, items, ec, accountId, ModelPIOAlarm.getUpdater());
	}

	public static void updateAlarms(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Alarm", "PUT", s, items, ec, accountId, ModelPIOAlarm.getUpdater());
	}

	public static void deleteAlarms(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Alarm", s, uids, ec, accountId, ModelPIOAlarm.getUpdater());
	}

	// Locations

	public static ArrayList<ModelPIOLocation> getLocations(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("Location", s, after, ec, null, ModelPIOLocation::new);
	}

	public static ArrayList<String> getDeletedLocations(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Location", s, after, ec);
	}

	public static void addLocations(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Location", "POST", s, items, ec, accountId, ModelPIOLocation.getUpdater());
	}

	public static void updateLocations(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Location", "PUT", s, items, ec, accountId, ModelPIOLocation.getUpdater());
	}

	public static void deleteLocations(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Location", s, uids, ec, accountId, ModelPIOLocation.getUpdater());
	}

	// Attendees

	public static ArrayList<ModelPIOAttendee> getAttendees(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("Attendee", s, after, ec, null, ModelPIOAttendee::new);
	}

	public static ArrayList<String> getDeletedAttendees(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Attendee", s, after, ec);
	}

	public static void addAttendees(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Attendee", "POST", s, items, ec, accountId, ModelPIOAttendee.getUpdater());
	}

	public static void updateAttendees(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Attendee", "PUT", s, items, ec, accountId, ModelPIOAttendee.getUpdater());
	}

	public static void deleteAttendees(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Attendee", s, uids, ec, accountId, ModelPIOAttendee.getUpdater());
	}

	// Contacts

	public static ArrayList<ModelPIOContact> getContacts(Context ctx, ModelSession s, long after, ErrorContext ec, GetItemsBatchInfo batch) {
		// Batched like events, notes and alarms.
		return getItems("Contact", s, after, ec, batch, ModelPIOContact::new);
	}

	public static ArrayList<String> getDeletedContacts(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Contact", s, after, ec);
	}

	public static void addContacts(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Contact", "POST", s, items, ec, accountId, ModelPIOContact.getUpdater());
	}

	public static void updateContacts(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Contact", "PUT", s, items, ec, accountId, ModelPIOContact.getUpdater());
	}

	public static void deleteContacts(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Contact", s, uids, ec, accountId, ModelPIOContact.getUpdater());
	}

	// Smart groups

	public static ArrayList<ModelPIOSmartGroup> getSmartGroups(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getItems("SmartGroup", s, after, ec, null, ModelPIOSmartGroup::new);
	}

	public static ArrayList<String> getDeletedSmartGroups(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("SmartGroup", s, after, ec);
	}

	public static void addSmartGroups(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "SmartGroup", "POST", s, items, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}

	public static void updateSmartGroups(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "SmartGroup", "PUT", s, items, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}

	public static void deleteSmartGroups(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "SmartGroup", s, uids, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}

	// Attachments: the rows travel as items, their data as blobs

	public static ArrayList<ModelPIOAttachment> getAttachments(Context ctx, ModelSession s, long after, ErrorContext ec) {
		// Moves only the attachment rows; the file contents go through the blob calls below.
		return getItems("Attachment", s, after, ec, null, ModelPIOAttachment::new);
	}

	public static ArrayList<String> getDeletedAttachments(Context ctx, ModelSession s, long after, ErrorContext ec) {
		return getDeleted("Attachment", s, after, ec);
	}

	public static void addAttachments(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Attachment", "POST", s, items, ec, accountId, ModelPIOAttachment.getUpdater());
	}

	public static void updateAttachments(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "Attachment", "PUT", s, items, ec, accountId, ModelPIOAttachment.getUpdater());
	}

	public static void deleteAttachments(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "Attachment", s, uids, ec, accountId, ModelPIOAttachment.getUpdater());
	}

	/** One upload URL per attachment whose data must be sent; null on failure */
	public static ArrayList<String> getUploadUrls(Context ctx, ModelSession s, String userId, int count, ErrorContext ec) {
		if (noSession(s, ec))
			return null;
		// The user id and the requested count go in the query. The URLs are returned in the order
		// the server lists them.
		PIJSONObject json = request(sessionUrl("/blobs/urls?user=" + encode(userId) + "&count=" + count, s), null,
				"POST", ec);
		try {
			if (json == null)
				return null;
			ArrayList<String> urls = new ArrayList<String>();
			PIJSONArray array = json.getJSONArray("urls");
			for (int i = 0; i < array.length(); i++)
				urls.add(array.getString(i));
			return urls;
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.getUploadUrls()", e);
			ec.mError = e.toString();
			ec.reportError();
			return null;
		}
	}

	/** Sends the file behind dataUri and returns the server's description of the stored blob */
	public static PIJSONObject uploadAttachment(Context ctx, String sessionId, String dataUri, String uploadUrl,
			ErrorContext ec) {
		try {
			// dataUri is opened through the content resolver, so content, file and
			// android.resource uris all work.
			InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(dataUri));
			byte[] data;
			try {
				// The whole file is read into memory before sending, since ByteArrayEntity takes a
				// byte array, so a large attachment costs its full size in heap.
				data = readAll(in);
			} finally {
				// Closed in finally, so the stream is released even if reading fails.
				in.close();
			}
			ByteArrayEntity entity = new ByteArrayEntity(data);
			entity.setContentType("application/octet-stream");
			// The upload URL comes from the caller and already names its host, so only the session
			// is added, with ? or & chosen by withSession.
			PIJSONObject json = UtilsNet.getJSON(withSession(uploadUrl, sessionId),
					entity, "POST", null);
			// Mirrors request's checks for no answer and an error key, but leaves mErrorId
			// untouched.
			if (json == null || json.has("error")) {
				ec.mError = json == null ? "No answer from server" : json.getString("error");
				ec.reportError();
				return null;
			}
			return json;
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.uploadAttachment()", e);
			ec.mError = e.toString();
			ec.reportError();
			return null;
		}
	}

	/** Fetches a blob into the attachment files and returns its local uri, null on failure */
	public static String downloadAttachment(PIOSyncEngine engine, ContentResolver cr, String sessionId,
			PIJSONObject blobInfo) {
		try {
			// The blobKey from the blob description is URL-encoded into the path, and the session
			// is appended to it.
			HttpGet get = new HttpGet(withSession(getBaseUrl() + "/blobs/" + encode(blobInfo.getString("blobKey")), sessionId));
			// A fresh client per download. The finally below shuts its connection manager down on
			// every outcome, including the early returns.
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(get);
				// Any status other than 200 gives null before a file is created. This method takes
				// no ErrorContext, so failures reach the caller only as null and a log entry.
				if (response.getStatusLine().getStatusCode() != 200)
					return null;
				// A random UUID names the file, so repeated or concurrent downloads get distinct
				// files. The same name becomes the last path segment of the returned uri.
				String name = UUID.randomUUID().toString();
				File file = PIProvider.getAttachmentFile(engine.mCtx, name);
				InputStream in = response.getEntity().getContent();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						// The response body is buffered whole, then written in one call, with both
						// streams closed in their finally blocks.
						out.write(readAll(in));
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				// The returned uri is CONTENT_FILE_URI with the file name appended, for example
				// CONTENT_FILE_URI/<uuid>, so it points at the file just written.
				return PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(name).build().toString();
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIONetUtils.downloadAttachment()", e);
			return null;
		}
	}

	/**
	 * Reads 8192-byte chunks until the stream reports its end and returns all the bytes in order.
	 * The caller owns the stream and closes it.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
