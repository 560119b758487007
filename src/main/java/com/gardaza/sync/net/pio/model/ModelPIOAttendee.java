/*
 * Keeps calendar attendees in step between a local attendee table and a remote service, converting
 * each attendee between JSON, device rows and this model. syncAttendees first pulls server changes
 * and deletions and writes them locally. It then collects locally dirty and deleted rows and
 * pushes them as deletes, adds and updates. Finally it rebuilds the attendee rows of every touched
 * non-template event in a second calendar provider. Event references are resolved through the
 * engine's event and template indexes, which map server uids to local ids, so those indexes must
 * be filled before any of this runs.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.PI;
import com.gardaza.contract.provider.PIContract.PIAttendeeEntity;
import com.gardaza.contract.provider.PIContract.PIAttendees;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class ModelPIOAttendee extends BasePIOModel {

	public static final String JSON_EVENT = "event";
	public static final String JSON_NAME = "name";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_IS_ORGANIZER = "isOrganizer";
	public static final String JSON_STATUS = "status";
	public static final String JSON_IS_REQUIRED = "isRequired";
	public static final String JSON_IS_RESOURCE = "isResource";

	public ModelPIOAttendee() {
	}

	@Override
	public String getLogName()
	{
		return mEmail;
	}

	/**
	 * Only keys present in the JSON are read, so absent ones keep their defaults. The flags arrive
	 * as ints where any nonzero value means true. An exception is logged, and fields parsed before
	 * it are kept.
	 */
	public ModelPIOAttendee(PIJSONObject json) {
		super(json);

		try {
			if (json.has(JSON_EVENT))
				mEvent = json.getString(JSON_EVENT);
			if (json.has(JSON_NAME))
				mName = json.getString(JSON_NAME);
			if (json.has(JSON_EMAIL))
				mEmail = json.getString(JSON_EMAIL);
			if (json.has(JSON_IS_ORGANIZER))
				mIsOrganizer = json.getInt(JSON_IS_ORGANIZER) != 0;
			if (json.has(JSON_IS_REQUIRED))
				mIsRequired = json.getInt(JSON_IS_REQUIRED) != 0;
			if (json.has(JSON_IS_RESOURCE))
				mIsResource = json.getInt(JSON_IS_RESOURCE) != 0;
			if (json.has(JSON_STATUS))
				mStatus = json.getInt(JSON_STATUS);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();

		try {
			json.put(JSON_EVENT, mEvent);
			json.put(JSON_NAME, mName);
			json.put(JSON_EMAIL, mEmail);
			// Booleans are written as 1 or 0 so the JSON constructor's getInt != 0 test reads them
			// back unchanged.
			json.put(JSON_IS_ORGANIZER, mIsOrganizer ? 1 : 0);
			json.put(JSON_IS_REQUIRED, mIsRequired ? 1 : 0);
			json.put(JSON_IS_RESOURCE, mIsResource ? 1 : 0);
			json.put(JSON_STATUS, mStatus);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}

		return json;
	}

	@Override
	public String getLogType() {
		return "attendee";
	}

	/**
	 * Builds the provider operations run after server calls. A created item gets its server uid
	 * stored and dirty cleared, and an updated item only has dirty cleared. A deletion removes
	 * rows that are already flagged deleted and carry that uid.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		@Override
		public ContentProviderOperation getCreatedOperation(long accountId,
				BasePIOModel item) {
			Uri b = PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath("" + item.mLocalId).build();
			return ContentProviderOperation.newUpdate(b)
					.withValue("_sync_id", item.mUid)
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long accountId,
				BasePIOModel item) {
			Uri b = PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath("" + item.mLocalId).build();
			return ContentProviderOperation.newUpdate(b)
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long accountId,
				String uid) {
			Uri b = PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true").build();
			return ContentProviderOperation
					.newDelete(b)
					.withSelection("deleted=1 AND _sync_id=?",
							new String[] { uid }).build();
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
	 * Returns true when the row had no sync id and was given a new "PIA_" random UUID, meaning the
	 * server must add it; false means the server should update it. Throws when the row's event id
	 * is in neither index; syncAttendees catches that and skips the row.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues v)
			throws Exception {
		boolean new_record = false;

		mLocalId = v.getAsLong("_id");
		mUid = v.getAsString("_sync_id");
		if (TextUtils.isEmpty(mUid)) {
			mUid = "PIA_" + UUID.randomUUID().toString();
			new_record = true;
		}

		long localEventId = v.getAsLong("event_id");
		if (engine.mEventIndex.containsValue(localEventId))
			mEvent = engine.mEventIndex.getKeyByValue(localEventId);
		else if (engine.mEventTemplateIndex.containsValue(localEventId))
			mEvent = engine.mEventTemplateIndex.getKeyByValue(localEventId);
		else
			throw new Exception();

		mEmail = v.getAsString("attendeeEmail");
		mName = v.getAsString("attendeeName");
		// Relationship 2 sets the organizer flag. Type 1 sets required and type 3 sets resource,
		// so any other type leaves both flags false.
		mIsOrganizer = v.getAsInteger("attendeeRelationship") == 2 ? true
				: false;
		mIsRequired = v.getAsInteger("attendeeType") == 1 ? true
				: false;
		mIsResource = v.getAsInteger("attendeeType") == 3 ? true
				: false;

		// Set before the switch so 0, 3 and any code the switch does not list all end as
		// STATUS_NEEDS_ACTION.
		mStatus = STATUS_NEEDS_ACTION;
		switch (v.getAsInteger("attendeeStatus"))
		{
		case 1:
			mStatus = STATUS_ACCEPTED;
			break;
		case 4:
			mStatus = STATUS_TENTATIVE;
			break;
		case 2:
			mStatus = STATUS_DECLINED;
			break;
		case 0:
			mStatus = STATUS_NEEDS_ACTION;
			break;
		case 3:
			mStatus = STATUS_NEEDS_ACTION;
			break;
		}

		return new_record;
	}

	/**
	 * Returns false, with only _sync_id put into v, when the event uid is in neither index, and
	 * the caller then skips the insert. The event index is checked first, so a uid found in both
	 * is stored as a non-template (is_template 0).
	 */
	public boolean saveToDevice(PIOSyncEngine engine, ContentValues v) {
		v.put("_sync_id", mUid);
		
		if (engine.mEventIndex.containsKey(mEvent))
		{
			v.put("event_id", engine.mEventIndex.get(mEvent));
			v.put("is_template", 0);
		}
		else if (engine.mEventTemplateIndex.containsKey(mEvent))
		{
			v.put("event_id", engine.mEventTemplateIndex.get(mEvent));
			v.put("is_template", 1);
		}
		else
			return false;
		
		v.put("attendeeName", mName);
		v.put("attendeeEmail", mEmail);
		v.put("attendeeRelationship",
				mIsOrganizer ? 2
						: 1);
		// Required takes precedence over resource, and neither gives 2. Example: required false
		// and resource true gives 3. Reading type 2 back in loadFromDevice clears both flags, so
		// the value round-trips.
		v.put("attendeeType", mIsRequired ? 1
				: (mIsResource ? 3 : 2));

		// STATUS_NEEDS_ACTION is written as 3. A device row read with status 0 therefore comes
		// back as 3, and a status outside the four constants is written as 0.
		int status = 0;
		switch (mStatus)
		{
		case STATUS_ACCEPTED:
			status = 1;
			break;
		case STATUS_TENTATIVE:
			status = 4;
			break;
		case STATUS_DECLINED:
			status = 2;
			break;
		case STATUS_NEEDS_ACTION:
			status = 3;
			break;
		}
		v.put("attendeeStatus", status);
		// Rows stored from the server are marked clean so getModifiedAttendees does not send them
		// straight back.
		v.put("dirty", 0);

		return true;
	}

	public static void syncAttendees(final PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();

		HashSet<Long> eventsToUpdate = new HashSet<Long>();
		// A last server change of 0 marks a first sync. Server deletions are not fetched then, and
		// local deletions are not pushed.
		boolean initial_load = engine.mAccount.mLastServerChange == 0;
		
		// Data coming from server
		ArrayList<ModelPIOAttendee> attendees = PIONetUtils.getAttendees(
				engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange,
				engine.mErrorContext);
		
		// Deleted items coming from server
		if (!initial_load)
		{
			ArrayList<String> deleted = PIONetUtils.getDeletedAttendees(engine.mCtx,
					engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
			// The event id is read before the delete so that event's mirrored attendees can be
			// rebuilt afterwards. Template rows are excluded from the lookup, but the delete below
			// removes every row with that uid.
			for (String uid : deleted) {
				Cursor c = cr.query(
						PIAttendees.CONTENT_URI, new String[] { "event_id" },
						"_sync_id = ? AND is_template=0", 
						new String[] { uid },
						null);
				if (c != null) {
					if (c.moveToFirst())
					{
						eventsToUpdate.add(c.getLong(0));
					}
					c.close();
				}
				cr.delete(PIAttendees.CONTENT_URI,
						"_sync_id = ?", new String[] { uid });
			}
		}

		// Sync from server
		for (ModelPIOAttendee a : attendees) {
			ContentValues v = new ContentValues();
			if (a.saveToDevice(engine, v))
			{
				cr.insert(PIAttendees.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(
								"caller_is_syncadapter", "true").build(), v);
				// Only non-template events are mirrored into the second provider, so template
				// attendees are not queued.
				if (v.getAsInteger("is_template") == 0)
				{
					eventsToUpdate.add(v.getAsLong("event_id"));
				}
			}
		}

		// Retrieve local data
		ArrayList<ParcelableEntity> localInsert = getModifiedAttendees(cr);
		// Server uids of locally deleted attendees that are to be deleted on the server.
		ArrayList<String> localDelete2 = new ArrayList<String>();

		// Add local changes
		if (!initial_load)
		{
			// A deleted row without a sync id never reached the server and is skipped. A row whose
			// event is in neither index is also skipped.
			for (ContentValues v : getDeletedAttendees(cr)) {
				String uid = v.getAsString("_sync_id");
				if (!TextUtils.isEmpty(uid))
				{
					// Confirm attendee is for event or template.
					long eventId = v.getAsLong("event_id");
					if (engine.mEventIndex.containsValue(eventId) != true && engine.mEventTemplateIndex.containsValue(eventId) != true )
					{
					}
					else
						localDelete2.add(uid);
				}
			}
		}

		// Convert to local
		ArrayList<ModelPIOAttendee> localAdd = new ArrayList<ModelPIOAttendee>();
		ArrayList<ModelPIOAttendee> localChange = new ArrayList<ModelPIOAttendee>();
		// loadFromDevice returning true sends the attendee to localAdd and false sends it to
		// localChange. An exception, meaning its event is not indexed, drops the row here and
		// leaves it dirty for a later sync.
		for (ParcelableEntity me : localInsert) {
			ModelPIOAttendee a = new ModelPIOAttendee();
			ContentValues v = me.getEntityValues();
			try {
				if (a.loadFromDevice(engine, v) == true)
					localAdd.add(a);
				else
					localChange.add(a);
			} catch (Exception e) {
			}
		}

		// Sync to server
		PIONetUtils.deleteAttendees(engine.mCtx, engine.mSessionInfo, localDelete2, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addAttendees(engine.mCtx, engine.mSessionInfo, localAdd, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateAttendees(engine.mCtx, engine.mSessionInfo, localChange, engine.mErrorContext, engine.mAccount.mId);
		
		// PICal attendees
		for (long eventId : eventsToUpdate) {
			// For each event touched this run, the provider's attendees for that event are all
			// deleted and then recopied from the non-template local rows. The mirror ends up
			// matching the local table, using the same numeric event id in both providers.
			Uri u = PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_name", "PIO Calendar")
					.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
			
			// Remove attendees from PICal, then re-add them
			cr.delete(u, "event_id=" + eventId,
					null);
			Cursor c = cr.query(PIAttendees.CONTENT_URI, new String[]
			{
					"attendeeEmail", "attendeeName",
					"attendeeRelationship", "attendeeType",
					"attendeeStatus"
			}, "event_id=" + eventId + " AND is_template=0", null, null);
			// If the query returns null, the event's mirrored attendees stay deleted until a later
			// run touches the event again.
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ContentValues v = new ContentValues();
						v.put("event_id", eventId);
						v.put("attendeeEmail",
								c.getString(0));
						v.put("attendeeName",
								c.getString(1));
						v.put("attendeeRelationship",
								c.getInt(2));
						v.put("attendeeType",
								c.getInt(3));
						v.put("attendeeStatus",
								c.getInt(4));
						cr.insert(u, v);
					} while (c.moveToNext());
				}
				c.close();
			}
		}

	}

	/**
	 * Returns every dirty, non-deleted row as an entity, covering both new attendees (no sync id)
	 * and changed ones.
	 */
	public static ArrayList<ParcelableEntity> getModifiedAttendees(
			ContentResolver cr) {
		ArrayList<ParcelableEntity> records = new ArrayList<ParcelableEntity>();
		Cursor cursor = cr.query(
				PIAttendees.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(
								"caller_is_syncadapter", "true").build(),
				null, "dirty = 1 AND deleted = 0", null, null);
		if (cursor != null) {
			ParcelableEntityIterator it = PIAttendeeEntity
					.newEntityIterator(cursor);
			while (it.hasNext()) {
				ParcelableEntity item = it.next();
				records.add(item);
			}
			it.close();
		}
		return records;
	}

	/**
	 * Returns the values of every row flagged deleted, whether or not it is dirty; syncAttendees
	 * decides which of them go to the server.
	 */
	public static ArrayList<ContentValues> getDeletedAttendees(
			ContentResolver cr) {
		ArrayList<ContentValues> records = new ArrayList<ContentValues>();
		Cursor cursor = cr
				.query(PIAttendees.CONTENT_URI
						.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.build(), null,
						"deleted = 1", null, null);
		if (cursor != null) {
			ParcelableEntityIterator it = PIAttendeeEntity
					.newEntityIterator(cursor);
			while (it.hasNext()) {
				ParcelableEntity item = it.next();
				records.add(item.getEntityValues());
			}
			it.close();
		}
		return records;
	}

	/**
	 * Copies the attendee sub-rows of the event whose local id is model.mLocalId into the local
	 * attendee table. Each copy is inserted as a dirty non-template row with no sync id, so the
	 * next syncAttendees sees it as new and loadFromDevice assigns it a uid. Nothing happens if
	 * the event is not found.
	 */
	public static void createAttendees(Context ctx, BasePIOModel model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, null, model.mLocalId);
		if (entity != null) {
			ArrayList<Entity.NamedContentValues> subvalues = entity.getSubValues();
			ContentResolver cr = ctx.getContentResolver();
			for (Entity.NamedContentValues mcv : subvalues) {
				if (mcv.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
					ContentValues v = mcv.values;
					ContentValues v2 = new ContentValues();
					v2.put("event_id",
							v.getAsLong("event_id"));
					v2.put("attendeeEmail",
							v.getAsString("attendeeEmail"));
					v2.put("attendeeName",
							v.getAsString("attendeeName"));
					v2.put("attendeeRelationship",
							v.getAsInteger("attendeeRelationship"));
					v2.put("attendeeType",
							v.getAsInteger("attendeeType"));
					v2.put("attendeeStatus",
							v.getAsInteger("attendeeStatus"));
					v2.put("is_template", 0);
					v2.put("dirty", 1);
					cr.insert(PIAttendees.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(
									"caller_is_syncadapter", "true")
							.build(), v2);
				}
			}
		}
	}

	/**
	 * Looks up the event by its sync id and flags its non-template attendees as deleted rather
	 * than removing them, so the next sync can report the deletions to the server. If no event has
	 * that sync id, nothing changes.
	 */
	public static void deleteAttendees(Context ctx, String eventUuid) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, new String[]
		{ "_id" }, "_sync_id=?",
				new String[]
				{ eventUuid });
		if (entity == null)
			return;
		ContentResolver cr = ctx.getContentResolver();

		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		cr.update(PIAttendees.CONTENT_URI
				.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build(),
				v,
				"event_id="
						+ entity.getEntityValues().getAsString("_id")
						+ " AND is_template=0", null);
	}

	/**
	 * Server uid of the owning event or template, resolved through the engine's two indexes.
	 */
	String mEvent;
	String mName;
	String mEmail;
	boolean mIsOrganizer;
	int mStatus;
	boolean mIsRequired;
	boolean mIsResource;

	/**
	 * Status codes of this model as carried in JSON; they are distinct from the device codes,
	 * where needs-action is written as 3.
	 */
	public static final int STATUS_NEEDS_ACTION = 0;
	public static final int STATUS_ACCEPTED = 1;
	public static final int STATUS_DECLINED = 2;
	public static final int STATUS_TENTATIVE = 3;
}
