/*
 * Mirrors the Google calendar list into local provider rows and runs the calendar sync in three
 * rounds. First, a batch fetch fills the engine's mCalendars. Second, each server calendar is
 * compared with its local rows: dirty rows that differ are patched on the server, clean rows that
 * differ are overwritten locally, missing rows are inserted, and local rows whose sync id is no
 * longer listed are deleted. Third, rows still marked dirty are pushed to the server. In each
 * round the HTTP batch runs before the provider batch, because batch callbacks append operations
 * (such as clearing dirty) to the same list.
 */
package com.gardaza.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.google.calendar.GCalSyncEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Converts between Google CalendarListEntry objects and local provider rows of account type
 * "net.ixsaza.gcal", and runs the calendar phase of the sync.
 */
public class ModelGCalCalendar {
	/**
	 * The entity iterator reads these columns. isEqual and deviceToServer use name,
	 * calendar_location, calendar_timezone and calendar_color; the sync loop uses dirty and _id.
	 */
	public static final String[] PROJECTION_CALENDAR = { "_id",
			"account_name", "account_type", "_sync_id",
			"calendar_displayName", "calendar_color",
			"calendar_timezone", "dirty", "name", "calendar_location"};

	/**
	 * Maps each row's _sync_id to its local _id for this account type. The engine keeps this as
	 * mCalendarIndex for the event phase.
	 */
	public static BiMap<String, Long> buildCalendarIndex(ContentResolver cr) {
		return SyncUtils.buildIndexAndCloseCursor(cr.query(
				PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {
						"_sync_id",
						"_id" },
				" account_type = ?", new String[] { "net.ixsaza.gcal" }, null));
	}

	/**
	 * Only summary, location, timezone and color are compared. The local color goes through
	 * colorDeviceToServer first, so alpha is ignored. TextUtils.equals treats two nulls as equal.
	 */
	public static boolean isEqual(ContentValues cv, CalendarListEntry entry) {
		if (!TextUtils.equals(entry.getSummary(),
				cv.getAsString("name")))
			return false;
		if (!TextUtils.equals(entry.getLocation(),
				cv.getAsString("calendar_location")))
			return false;
		if (!TextUtils.equals(entry.getTimeZone(),
				cv.getAsString("calendar_timezone")))
			return false;
		if (!TextUtils.equals(entry.getBackgroundColor(),
				colorDeviceToServer(cv.getAsInteger("calendar_color"))))
			return false;
		return true;
	}

	public static CalendarListEntry deviceToServer(ContentValues localFormat) {
		return deviceToServer(localFormat, null);
	}

	/**
	 * When inObject is given, it is modified in place and returned, so its other server fields,
	 * such as default reminders, are kept.
	 */
	public static CalendarListEntry deviceToServer(ContentValues localFormat,
			CalendarListEntry inObject) {
		CalendarListEntry entry;
		if (inObject == null) {
			entry = new CalendarListEntry();
		} else {
			entry = inObject;
		}

		entry.setId(localFormat.getAsString("_sync_id"));
		entry.setSummary(localFormat.getAsString("name"));
		entry.setBackgroundColor(colorDeviceToServer(localFormat
				.getAsInteger("calendar_color")));
		entry.setLocation(localFormat.getAsString("calendar_location"));
		entry.setTimeZone(localFormat
				.getAsString("calendar_timezone"));
		return entry;
	}

	/**
	 * Sets dirty to 0 so that rows written from the server are not picked up as local changes by
	 * getModifiedCalendars. For example, color "#3366cc" is stored as 0xFF3366CC.
	 */
	public static ContentValues serverToDevice(GCalSyncEngine syncEngine,
			CalendarListEntry entry) {
		ContentValues cv = new ContentValues();
		cv.put("name", entry.getSummary());
		cv.put("account_name", "Google Calendar");
		cv.put("account_type", "net.ixsaza.gcal");
		cv.put("ownerAccount", syncEngine.mAccount.mUsername);
		cv.put("calendar_color",
				Integer.valueOf(colorServerToDevice(entry.getBackgroundColor())));
		cv.put("calendar_displayName", entry.getSummary());
		cv.put("calendar_location", entry.getLocation());
		cv.put("calendar_timezone", entry.getTimeZone());
		cv.put("sync_events", Integer.valueOf(1));
		cv.put("_sync_id", entry.getId());
		cv.put("dirty", Integer.valueOf(0));
		return cv;
	}

	/**
	 * Every query and operation in this class except buildCalendarIndex uses this URI. It returns
	 * a Builder so callers can append a row _id before calling build.
	 */
	static Uri.Builder getContentUri() {
		return PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("account_name",
						"Google Calendar")
				.appendQueryParameter("account_type",
						"net.ixsaza.gcal")
				.appendQueryParameter(
						"caller_is_syncadapter", "true");
	}

	public static void syncCalendars(final GCalSyncEngine syncEngine)
			throws IOException {

		// A batch create and update sync

		ContentResolver cr = syncEngine.mCtx.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		BatchRequest batch = syncEngine.mClient.batch();

		// First get the calendars
		JsonBatchCallback<CalendarList> callback = new JsonBatchCallback<CalendarList>() {
			@Override
			public void onSuccess(CalendarList e, HttpHeaders responseHeaders)
					throws IOException {
				// Each entry goes into mCalendars, and its default reminders are indexed by server
				// id for the event phase.
				for (CalendarListEntry entry : e.getItems()) {
					syncEngine.mCalendars.add(entry);
					syncEngine.mCalendarRemindersIndex.put(entry.getId(),
							entry.getDefaultReminders());
				}
			}

			@Override
			public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
					throws IOException {
				// The exception propagates out of the batch execute in applyChanges and stops the
				// pass.
				throw new IOException(
						"Error receiving the list of task lists, stop the sync");
			}
		};
		// applyChanges is called with an empty operations list here, so it only executes this
		// fetch; mCalendars is empty until that completes.
		syncEngine.mClient.calendarList().list().queue(batch, callback);

		// Load correspondences and fetch the updates
		applyChanges(cr, batch, operations);

		// Now update the calendars
		BatchRequest patchAndUpdateBatch = syncEngine.mClient.batch();
		// The same list is reused for the second round, so it is cleared of the operations already
		// applied.
		operations.clear();

		// Keep a reference to the server ids found to delete the orphan
		// calendars
		HashSet<String> serverIds = new HashSet<String>();

		// Server ids are collected here so the deletion pass can tell which local rows are
		// orphans. androidId stays 0 only if no local row with this sync id is found, and that
		// leads to an insert.
		for (CalendarListEntry entry : syncEngine.mCalendars) {
			String serverId = entry.getId();
			serverIds.add(serverId);
			Cursor c = cr.query(getContentUri().build(), PROJECTION_CALENDAR,
					"_sync_id" + "=? AND " + "account_type"
							+ "=?", new String[] { serverId,
							"net.ixsaza.gcal" }, null);
			// If the query returns null, nothing is updated or inserted for this server calendar.
			if (c != null) {
				ParcelableEntityIterator iter = PIOwnCalendarContract.CalendarEntity
						.newEntityIterator(c);
				long androidId = 0;
				while (iter.hasNext()) {
					ParcelableEntity parcelableEntity = iter.next();
					// A row that already matches the server needs no operation; only its _id is
					// recorded so the insert is skipped.
					if (isEqual(parcelableEntity.getEntityValues(), entry)) {
						androidId = parcelableEntity.getEntityValues()
								.getAsLong("_id");
						continue;
					} else {
						boolean dirty = parcelableEntity.getEntityValues()
								.getAsInteger("dirty") == 1;
						androidId = parcelableEntity.getEntityValues()
								.getAsLong("_id");
						if (dirty) {
							// If it is different and dirty update the server
							entry = deviceToServer(
									parcelableEntity.getEntityValues(), entry);
							syncEngine.mClient
									.calendarList()
									.patch(entry.getId(), entry)
									.queue(patchAndUpdateBatch,
											new PatchCallback(androidId,
													operations));
						} else {
							// Else update the local
							operations
									.add(ContentProviderOperation
											.newUpdate(
													getContentUri()
															.appendPath(
																	androidId
																			+ "")
															.build())
											.withValues(
													serverToDevice(syncEngine,
															entry)).build());
						}
					}
				}
				iter.close();
				// Calendar doesn't exist create it
				if (androidId == 0) {
					ContentValues cv = serverToDevice(syncEngine, entry);
					operations.add(ContentProviderOperation.newInsert(
							getContentUri().build()).withValues(cv).build());
				}
			}
		}

		// Remove from the DB the local calendars that are no longer on the
		// server
		Cursor c = cr.query(getContentUri().build(), new String[] {
				"_sync_id",
				"_id" }, "account_type" + "=?",
				new String[] { "net.ixsaza.gcal" }, null);

		// Any row of this account type whose _sync_id is not in serverIds gets a delete. That
		// includes a row with no _sync_id, since the set does not contain null.
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					if (!serverIds.contains(c.getString(0))) {
						operations.add(ContentProviderOperation.newDelete(
								getContentUri().appendPath(c.getLong(1) + "")
										.build()).build());
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		// Patches run before the provider batch, so the dirty-clearing updates added by
		// PatchCallback are applied together with the updates, inserts and deletes.
		applyChanges(cr, patchAndUpdateBatch, operations);

		// Second get the dirty calendars
		ArrayList<ParcelableEntity> modifiedCalendars = getModifiedCalendars(cr);

		// Third update the calendars
		if (modifiedCalendars.size() != 0) {
			// The rows still dirty here include rows that were dirty but equal to the server
			// (skipped above) and rows whose patch failed in the second round.
			BatchRequest patchBatch = syncEngine.mClient.batch();
			operations.clear();

			// Push the local changes to the server
			for (ParcelableEntity parcelableEntity : modifiedCalendars) {
				CalendarListEntry entry = deviceToServer(parcelableEntity
						.getEntityValues());
				// Only rows already linked to a server calendar through a _sync_id are patched.
				if (!TextUtils.isEmpty(entry.getId())) {
					syncEngine.mClient
							.calendarList()
							.patch(entry.getId(), entry)
							.queue(patchBatch,
									new PatchCallback(parcelableEntity
											.getEntityValues()
											.getAsLong("_id"),
											operations));
				}
			}

			if (patchBatch.size() != 0) {
				patchBatch.execute();
			}
			if (operations.size() != 0) {
				// A provider failure is logged and not rethrown, so the engine goes on to the
				// event phase.
				try {
					cr.applyBatch("com.gardaza.provider.calendar",
							operations);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "", e);
				}
			}
		}
	}

	/**
	 * On success, queues an update that sets dirty to 0 for the local row mId. Failures are
	 * ignored, so the row stays dirty and is picked up again by a later round or pass.
	 */
	static class PatchCallback extends JsonBatchCallback<CalendarListEntry> {
		long mId;
		ArrayList<ContentProviderOperation> mOperations;

		public PatchCallback(long id,
				ArrayList<ContentProviderOperation> operations) {
			mId = id;
			mOperations = operations;
		}

		@Override
		public void onSuccess(
				com.google.api.services.calendar.model.CalendarListEntry response,
				com.google.api.client.http.HttpHeaders responseHeaders)
				throws IOException {
			mOperations.add(ContentProviderOperation
					.newUpdate(
							getContentUri().appendPath(mId + "")
									.build())
					.withValue("dirty", Integer.valueOf(0)).build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
		}
	}

	/**
	 * On success, queues a delete selected by server sync id and account type rather than by local
	 * _id.
	 */
	static class DeleteCallback extends JsonBatchCallback<Void> {
		String mUid;
		ArrayList<ContentProviderOperation> mOperations;

		public DeleteCallback(String uid,
				ArrayList<ContentProviderOperation> operations) {
			mUid = uid;
			mOperations = operations;
		}

		@Override
		public void onSuccess(Void response,
				com.google.api.client.http.HttpHeaders responseHeaders)
				throws IOException {
			mOperations.add(ContentProviderOperation.newDelete(getContentUri()
					.build())
					.withSelection("_sync_id" + "=? AND "
							+ "account_type" + " = ?", new String[] {
							mUid, "net.ixsaza.gcal" }).build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {

		}
	}

	/**
	 * On success, stores the server-assigned id in the local row named by mCv's _id and sets dirty
	 * to 0.
	 */
	static class InsertCallback extends JsonBatchCallback<CalendarListEntry> {
		ContentValues mCv;
		ArrayList<ContentProviderOperation> mOperations;

		public InsertCallback(ContentValues cv,
				ArrayList<ContentProviderOperation> operations) {
			mCv = cv;
			mOperations = operations;
		}

		@Override
		public void onSuccess(
				com.google.api.services.calendar.model.CalendarListEntry response,
				com.google.api.client.http.HttpHeaders responseHeaders)
				throws IOException {
			// Update the local dataset with the received server information
			ContentValues cv = new ContentValues();
			cv.put("_sync_id", response.getId());
			cv.put("dirty", Integer.valueOf(0));
			mOperations
					.add(ContentProviderOperation
							.newUpdate(
									getContentUri()
											.appendPath(
													mCv.getAsString("_id"))
											.build()).withValues(cv).build());
		}

		@Override
		public void onFailure(GoogleJsonError e,
				HttpHeaders responseHeaders) throws IOException {
		}
	}

	/**
	 * The network batch runs first so that its callbacks can still add operations before the
	 * provider batch is applied. An IOException from the batch propagates; provider errors are
	 * only logged.
	 */
	private static void applyChanges(ContentResolver cr, BatchRequest batch,
			ArrayList<ContentProviderOperation> operations) throws IOException {
		if (batch.size() != 0) {
			batch.execute();
		}
		if (operations.size() != 0) {
			try {
				cr.applyBatch("com.gardaza.provider.calendar",
						operations);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3",
						"Error while applying changes", e);
			}
		}
	}

	/**
	 * The "deleted = 0" filter is added only when Utils.isAPI reports ICE_CREAM_SANDWICH;
	 * otherwise every dirty row of the account type is returned.
	 */
	public static ArrayList<ParcelableEntity> getModifiedCalendars(
			ContentResolver cr) {
		ArrayList<ParcelableEntity> entityList = new ArrayList<ParcelableEntity>();
		Cursor c = cr.query(getContentUri().build(), PROJECTION_CALENDAR,
				" dirty = 1 AND "
				+ (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "deleted = 0 AND " : "")
				+ " account_type = ?",
				new String[] { "net.ixsaza.gcal" }, null);
		if (c != null) {
			ParcelableEntityIterator iter = PIOwnCalendarContract.CalendarEntity
					.newEntityIterator(c);
			while (iter.hasNext()) {
				ParcelableEntity parcelableEntity = iter.next();
				entityList.add(parcelableEntity);
			}
			iter.close();
		}
		return entityList;
	}

	public static ArrayList<String> getDeletedCalendars(ContentResolver cr) {
		ArrayList<String> entityList = new ArrayList<String>();
		// Returns an empty list when Utils.isAPI does not report ICE_CREAM_SANDWICH, so no query
		// is made.
		if (!Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			return entityList;
		Cursor c = cr.query(getContentUri().build(),
				new String[] { "_sync_id" }, " deleted = 1 AND  account_type = ?",
				new String[] { "net.ixsaza.gcal" },
				null);
		if (c != null) {
			while (c.moveToNext()) {
				entityList.add(c.getString(0));
			}
			c.close();
		}
		return entityList;
	}

	/**
	 * Drops the alpha byte and writes lowercase hex; for example, 0xFF3366CC becomes "#3366cc".
	 */
	private static String colorDeviceToServer(int component) {
		return String.format("#%02x%02x%02x", (component >> 16) & 0xFF,
				(component >> 8) & 0xFF, component & 0xFF);
	}

	/**
	 * Parses only strings of exactly 7 characters and does not check the first character. For
	 * example, "#3366cc" becomes 0xFF3366CC, while null, "#36c" or invalid hex falls back to
	 * opaque black, 0xFF000000.
	 */
	private static int colorServerToDevice(String component) {
		try {
			if (!TextUtils.isEmpty(component) && component.length() == 7) {
				return 0xFF000000
						| (Integer.parseInt(component.substring(1, 3), 16) << 16)
						| (Integer.parseInt(component.substring(3, 5), 16) << 8)
						| Integer.parseInt(component.substring(5, 7), 16);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "GCal color parsing exception",
					e);
		}
		return 0xFF000000;
	}

}
