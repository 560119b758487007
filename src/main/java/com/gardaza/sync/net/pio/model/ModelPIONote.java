/*
 * Carries one note between the sync server's JSON and the device notes provider, and runs the
 * whole note sync pass in syncNotes. That pass first pulls changed notes in batches and writes
 * them into the notes calendar, matching each to a row by sync id or else by title and text, then
 * applies server deletes unless this is the first sync. It then sends device deletes and pushes
 * modified device notes, posting those that had no sync id and putting the rest. The JSON
 * constructor and toJson handle server fields, loadFromDevice and saveToDevice handle provider
 * columns, and the engine's folder and tag indexes translate between server names and local row
 * ids. msUpdater builds provider operations that stamp a sync id, clear the dirty flag or remove a
 * row flagged deleted.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ModelPIONote extends BasePIOModel {

	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_ICON = "icon";
	public static final String JSON_TITLE = "title";
	public static final String JSON_FOLDER = "folder";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_NOTE = "note";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_CREATED_DATE = "createdDate";
	public static final String JSON_PIN_TO_DATE = "pinToDate";

	/**
	 * Server uid of the owning calendar; syncNotes overwrites it with "InternalNotesCalendarUID"
	 * for every outgoing note.
	 */
	String mCalendarUid;
	/**
	 * Tag names as the server knows them; null when the device note has no tag that resolves to a
	 * name.
	 */
	PIJSONArray mTags;
	String mIcon;
	String mTitle;
	String mFolderUid;
	/**
	 * Sent as the integer 1 or 0 under the "flagged" key.
	 */
	boolean mStarred;
	String mNote;
	/**
	 * Held in server form; loadFromDevice and saveToDevice convert it with
	 * sensitivityDeviceToServer and sensitivityServerToDevice.
	 */
	int mSensitivity;
	/**
	 * Zero means unset; saveToDevice leaves createdDate out when it is zero so that syncNotes can
	 * fall back to mLastUpdated on insert.
	 */
	long mCreatedDate;
	long mPinToDate;

	@Override
	public String getLogType() {
		return "note";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}

	public ModelPIONote() {
		super();
	}

	/**
	 * Each field is read only when its key is present, so absent keys keep Java defaults; an
	 * exception stops parsing of the remaining keys, but the partly filled object is still
	 * returned.
	 */
	public ModelPIONote(PIJSONObject js) {
		super(js);
		try {
			if (js.has(JSON_CALENDAR)) {
				mCalendarUid = js.getString(JSON_CALENDAR);
			}

			if (js.has(JSON_TITLE)) {
				mTitle = js.getString(JSON_TITLE);
			}

			if (js.has(JSON_FOLDER)) {
				mFolderUid = js.getString(JSON_FOLDER);
			}

			if (js.has(JSON_TAGS)) {
				mTags = js.getJSONArray(JSON_TAGS);
			}

			if (js.has(JSON_STARRED)) {
				int flagVal = js.getInt(JSON_STARRED);
				// Any value other than 1, for example 2, leaves the note unstarred.
				mStarred = (flagVal == 1);
			}

			if (js.has(JSON_NOTE)) {
				mNote = js.getString(JSON_NOTE);
			}

			if (js.has(JSON_ICON)) {
				mIcon = PIOUtils.iconServerToDevice(js.getString(JSON_ICON));
			}

			if (js.has(JSON_SENSITIVITY)) {
				mSensitivity = js.getInt(JSON_SENSITIVITY);
			}

			if (js.has(JSON_CREATED_DATE)) {
				mCreatedDate = PIOUtils.stringToDate(js.getString(JSON_CREATED_DATE), true);
			}
			
			// Fills the base-class timestamp, which syncNotes later uses as a created date for
			// newly inserted notes that lack one.
			if (js.has("lastUpdated")) {
				mLastUpdated = PIOUtils.stringToDate(js.getString("lastUpdated"), true);
			}
			
			if (js.has(JSON_PIN_TO_DATE)) {
				mPinToDate = PIOUtils.stringToDate(js.getString(JSON_PIN_TO_DATE), true);
			}
		} catch (Exception jex) {
			GardaZaLog.logError("PIA3", "", jex);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject js = super.toJson();
		try {
			js.put(JSON_CALENDAR, mCalendarUid);
			// An empty or null title is sent as "..." so the server always receives some title
			// text.
			js.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			js.put(JSON_FOLDER, mFolderUid);
			js.put(JSON_TAGS, mTags);
			js.put(JSON_STARRED, (mStarred ? 1 : 0));
			js.put(JSON_NOTE, mNote);

			js.put(JSON_ICON, mIcon);

			js.put(JSON_SENSITIVITY, mSensitivity);
			js.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
			js.put(JSON_PIN_TO_DATE, PIOUtils.dateToString(mPinToDate, true));
		} catch (Exception jex) {
			GardaZaLog.logError("PIA3", "", jex);
		}
		return js;
	}

	/**
	 * Returns a map from sync id to local row id for every note in the internal notes calendar;
	 * SyncUtils closes the cursor after building it.
	 */
	public static BiMap<String, Long> buildNoteIndex(ContentResolver cr) {
		// Get calendar id for note index
		long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalNotesCalendarUID");

		// Retrieve all notes from the calendar and build sync index
		Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_sync_id", "_id" },
				"calendar_id=" + calendarId, null, null);
		return SyncUtils.buildIndexAndCloseCursor(c);
	}

	/**
	 * loadFromDevice reads these columns by name from each modified entity, so they must stay in
	 * this projection.
	 */
	public static final String[] PROJECTION_NOTE = { "_id", "_sync_id", "calendar_id",
			"title", "note", "folderId", "starred",
			"createdDate", "note_icon", "sensitivity", "pinDate" };
	
	/**
	 * Every operation goes through the sync-adapter URI, and getAuthority returns the authority
	 * these operations are applied against.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		@Override
		public ContentProviderOperation getCreatedOperation(long id, BasePIOModel mdl) {
			// After a create, the row gets the server uid as its sync id and is marked clean, so
			// the next pass sends a PUT rather than another POST.
			Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(mdl.mLocalId + "").build();
			return ContentProviderOperation.newUpdate(uri).withValue("_sync_id", mdl.mUid).withValue("dirty", 0)
					.build();
		}
		
		@Override
		public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel mdl) {
			Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(mdl.mLocalId + "").build();
			return ContentProviderOperation.newUpdate(uri).withValue("dirty", 0).build();
		}
		
		@Override
		public ContentProviderOperation getDeletedOperation(long id, String uid) {
			Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
			// Removes only rows already flagged deleted that carry this uid, so a row edited again
			// after deletion is untouched.
			return ContentProviderOperation.newDelete(uri).withSelection("deleted=1 AND _sync_id=?", new String[] {uid}).build();
		}
		
		@Override
		public String getAuthority() {
			return "com.gardaza.data";
		}
		
	};
	
	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * Returns true when the row had no sync id; such notes get a fresh "PIA_" plus random UUID uid
	 * and are later posted as new.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues deviceNote) {
		mLocalId = deviceNote.getAsLong("_id");
		mUid = deviceNote.getAsString("_sync_id");

		boolean isNew = TextUtils.isEmpty(mUid);

		if (isNew) {
			mUid = "PIA_" + UUID.randomUUID().toString();
		}

		mTitle = deviceNote.getAsString("title");
		mStarred = (deviceNote.getAsInteger("starred") == 1);
		mNote = deviceNote.getAsString("note");
		mSensitivity = sensitivityDeviceToServer(deviceNote.getAsInteger("sensitivity"));
		mCreatedDate = deviceNote.getAsLong("createdDate");
		mPinToDate = deviceNote.getAsLong("pinDate");

		long folderId = deviceNote.getAsLong("folderId");
		// A folder id of 0, or one absent from the engine's folder index, is sent as no folder;
		// for example folderId 12 mapped to "work" yields "work".
		if (folderId != 0 && engine.mFolderIndex.containsValue(folderId)) {
			mFolderUid = engine.mFolderIndex.getKeyByValue(folderId);
		} else {
			mFolderUid = null;
		}

		mTags = loadTagsFromDevice(engine, mLocalId);

		mIcon = deviceNote.getAsString("note_icon");

		return isNew;
	}

	/**
	 * Writes only note columns; syncNotes adds calendar_id and voiceNote itself, and dirty is
	 * cleared so server data is not pushed back.
	 */
	public void saveToDevice(PIOSyncEngine engine, ContentValues deviceNote) {
		deviceNote.put("_sync_id", mUid);
		deviceNote.put("dirty", 0);
		deviceNote.put("title", mTitle);
		deviceNote.put("starred", (mStarred ? 1 : 0));
		deviceNote.put("note", mNote);
		if (mCreatedDate != 0) {
			deviceNote.put("createdDate", mCreatedDate);
		}
		deviceNote.put("pinDate", mPinToDate);

		if (!TextUtils.isEmpty(mFolderUid) && engine.mFolderIndex.containsKey(mFolderUid)) {
			deviceNote.put("folderId", engine.mFolderIndex.get(mFolderUid));
		} else {
			// If there's any error or the folder doesn't exist, we just move the note to the default folder
			deviceNote.put("folderId", 0);
		}

		// Converts the server sensitivity back to the device value, the reverse of loadFromDevice.
		deviceNote.put("sensitivity", sensitivityServerToDevice(mSensitivity));

		deviceNote.put("note_icon", mIcon);
	}

	/**
	 * Makes the note's tag links match the given tag names: names missing from the engine tag
	 * index are dropped, links to add are inserted and stale links are deleted in one batch. For
	 * example, server tags resolving to {3,5} with existing links {5,7} insert 3 and delete 7.
	 */
	private static void saveTagsToDevice(PIOSyncEngine engine, long localId, PIJSONArray tags,
			HashMap<Long, ArrayList<Long>> tagIndex) {

		// Get tag values
		ArrayList<Long> alTagsClient = new ArrayList<Long>();
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				try {
					String name = tags.getString(i);
					if (engine.mTagIndex.containsKey(name)) {
						alTagsClient.add(engine.mTagIndex.get(name));
					}
				} catch (PIJSONException jex) {
					GardaZaLog.logError("PIA3", "", jex);
				}
			}
		}

		// Get existing tags
		ArrayList<Long> alTagsExisting;
		// tagIndex is built once per server batch and keyed by note row id, so a note with no
		// entry starts from an empty list.
		if (tagIndex.containsKey(localId)) {
			alTagsExisting = tagIndex.get(localId);
		} else {
			alTagsExisting = new ArrayList<Long>();
		}

		ContentResolver cr = engine.mCtx.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (long tag: alTagsClient) {
			if (!alTagsExisting.contains(tag)) {
				ContentValues cv = new ContentValues();
				cv.put("tag_id", tag);
				cv.put("note_id", localId);
				ops.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(cv).build());
			}
		}

		for (long tag: alTagsExisting) {
			if (!alTagsClient.contains(tag)) {
				ops.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
						.withSelection("tag_id=" + tag + " AND " +
						"note_id=" + localId, null).build());
			}
		}

		// Apply operations
		try {
			// applyBatch is skipped when the links already match; a failure is only logged.
			if (ops.size() != 0) {
				cr.applyBatch("com.gardaza.data", ops);
			}
		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "", ex);
		}
	}

	/**
	 * Collects tag names linked to the row, skipping tag ids with no name in the engine index, and
	 * returns null rather than an empty array.
	 */
	private PIJSONArray loadTagsFromDevice(PIOSyncEngine engine, long localId) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		Cursor c = cr.query(PIContract.PINotesTags.CONTENT_URI, new String[] { "tag_id" }, "note_id="
				+ localId, null, null);
		PIJSONArray jsArray = null;
		if (c != null) {
			if (c.moveToFirst()) {
				jsArray = new PIJSONArray();
				do {
					long tagId = c.getLong(0);
					if (engine.mTagIndex.containsValue(tagId)) {
						jsArray.put(engine.mTagIndex.getKeyByValue(tagId));
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		if (jsArray != null && jsArray.length() == 0) {
			jsArray = null;
		}

		return jsArray;
	}

	/**
	 * Does nothing when the notes calendar is missing. A zero last server change marks the initial
	 * sync, in which both server and device deletes are skipped.
	 */
	public static void syncNotes(PIOSyncEngine engine) {
		// Get calendar id for notes
		ContentResolver cr = engine.mCtx.getContentResolver();
		long noteCalendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalNotesCalendarUID");

		if (noteCalendarId == 0) {
			return;
		}
		
		boolean initialSync = engine.mAccount.mLastServerChange == 0;

		// Retrieve the notes from the server
		{
			Log.d("PIA3", "ModelPIONote.syncNotes() Retrieving notes");
			boolean completed = false;
			boolean error = false;
			int batchCount = 0;
			int totalNotes = 0;
			PIONetUtils.GetItemsBatchInfo notesBatchInfo = new PIONetUtils.GetItemsBatchInfo();
			// Fetches until the server reports the batch list completed or an error, restarting
			// the session whenever it is null.
			while (!completed && !error) {
				if (engine.mSessionInfo == null) {
					engine.startSession();
				}

				Log.d("PIA3", "ModelPIONote.syncNotes() Retrieving note batch " + (++batchCount) + " (" + totalNotes + " notes)");

				ArrayList<ModelPIONote> notes = PIONetUtils.getNotes(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange,
						engine.mErrorContext, notesBatchInfo);

				if (notes != null) {
					totalNotes += notes.size();
				}

				completed = notesBatchInfo.Completed;
				error = notesBatchInfo.Error;

				engine.endSession(notes);

				// Build index for tags
				HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(engine.mCtx.getContentResolver(), PIContract.PINotesTags.CONTENT_URI,
						"note_id", "tag_id", null);

				// Each server note is matched to an existing row by sync id among non-voice notes
				// in the notes calendar; failing that, an unsynced row with the same title and
				// text is reused, so a device note not yet pushed is linked instead of duplicated.
				for (ModelPIONote note : notes) {
					long id = 0;

					// Try to find the existing item by its sync id
					Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id = ? AND voiceNote = 0"
							+ " AND " + "calendar_id=" + noteCalendarId, new String[] { note.getUid() }, null);

					if (c != null) {
						if (c.getCount() > 0) {
							c.moveToFirst();
							id = c.getLong(0);
						} else {
							// Try to find the existing item by its title and text
							Cursor c2 = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" },
									"title=? AND voiceNote = 0 AND note=? AND calendar_id=?"
									+ " AND (_sync_id IS NULL OR _sync_id = '')", new String[] {
									Utils.notNull(note.mTitle), Utils.notNull(note.mNote), "" + noteCalendarId }, null);
							if (c2 != null) {
								if (c2.getCount() > 0) {
									c2.moveToFirst();
									id = c2.getLong(0);
								}
								c2.close();
							}
						}
						c.close();
					}

					// saveToDevice runs first, then calendar and voiceNote values are added, since
					// saveToDevice does not write them.
					ContentValues cv = new ContentValues();
					note.saveToDevice(engine, cv);
					cv.put("calendar_id", noteCalendarId);
					cv.put("voiceNote", 0);
					Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
					if (id == 0) {
						// Insert
						if (cv.get("createdDate") == null && note.mLastUpdated != 0) {
							cv.put("createdDate", note.mLastUpdated);
						}
						uri = cr.insert(uri, cv);
						if (uri != null) {
							// The provider returns the new row URI, whose last segment is the row
							// id needed for tag links.
							id = Long.parseLong(uri.getLastPathSegment());
						}
					} else {
						// Update
						cr.update(uri.buildUpon().appendPath(id + "").build(), cv, null, null);
					}
					// Tags are written only once a row id is known, that is, after a successful
					// match or insert.
					if (id != 0) {
						saveTagsToDevice(engine, id, note.mTags, tagIndex);
					}
				}
			}
		}

		// Retrieve the deletes from the server
		if (!initialSync) {
			if (engine.mSessionInfo == null) {
				engine.startSession();
			}

			Log.d("PIA3", "ModelPIONote.syncNotes() Retrieving deletes from server");
			ArrayList<String> deleteIds = PIONetUtils.getDeletedNotes(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange,
					engine.mErrorContext);
			// Server deletes remove only rows in the notes calendar with the given sync id.
			for (String deleteId : deleteIds) {
				cr.delete(PIContract.PINotes.CONTENT_URI, "_sync_id = ?" + " AND " + "calendar_id="
						+ noteCalendarId, new String[] { deleteId });
			}
		}

		// A fresh session is opened before pushing device changes, whatever happened during the
		// pull.
		engine.startSession();

		// Check modified entries on device
		ArrayList<ParcelableEntity> entitiesLocal = SyncUtils.getModifiedNotes(cr, PROJECTION_NOTE, engine.mAccount.mNoteCalendarId);

		// Send deletes from device
		ArrayList<String> deletesToServer = new ArrayList<String>();
		if (!initialSync) {
			Log.d("PIA3", "ModelPIONote.syncNotes() Sending deletes from device");
			// Device deletes are sent by sync id, taken from the account's notes calendar id.
			deletesToServer.addAll(SyncUtils.getDeletedNotes(cr, engine.mAccount.mNoteCalendarId));
			PIONetUtils.deleteNotes(engine.mCtx, engine.mSessionInfo, deletesToServer, engine.mErrorContext, engine.mAccount.mId);
		}

		Log.d("PIA3", "ModelPIONote.syncNotes() Checking for changes on device");

		ArrayList<ModelPIONote> toPostNotes = new ArrayList<ModelPIONote>();
		ArrayList<ModelPIONote> toPutNotes = new ArrayList<ModelPIONote>();

		for (ParcelableEntity entity : entitiesLocal) {
			ModelPIONote note = new ModelPIONote();
			boolean isNew = note.loadFromDevice(engine, entity.getEntityValues());
			// Calendar is kept the same
			note.mCalendarUid = "InternalNotesCalendarUID";
			if (isNew) {
				toPostNotes.add(note);
			} else {
				toPutNotes.add(note);
			}
		}

		// New notes are posted before existing ones are updated.
		PIONetUtils.addNotes(engine.mCtx, engine.mSessionInfo, toPostNotes, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateNotes(engine.mCtx, engine.mSessionInfo, toPutNotes, engine.mErrorContext, engine.mAccount.mId);

		Log.d("PIA3", "ModelPIONote.syncNotes() Done sending changes");
	}
}
