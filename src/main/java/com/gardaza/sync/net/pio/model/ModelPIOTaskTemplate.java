/*
 * Extends the task model with a template title and syncs task templates, which are kept in the
 * internal task calendar. buildTaskTemplateIndex indexes the templates in that calendar.
 * syncTaskTemplates stops early when the calendar is missing. Otherwise it pulls server templates
 * and deletions and upserts each template, matching first by sync id and then by template title
 * among unsynced rows. It then rewrites each template's tag links and pushes local deletions,
 * additions and updates. getModifiedTaskTemplates and getDeletedTaskTemplates supply the rows for
 * that push, and msUpdater builds the follow-up operations that store server UIDs and clear dirty
 * flags.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelPIOTaskTemplate extends ModelPIOTask
{
	/**
	 * The template's own name; when the server sends none, or the device row has none, it falls
	 * back to the task title.
	 */
	String mTemplateTitle;
	
	public static final String JSON_TEMPLATE_TITLE = "templateTitle";

	public ModelPIOTaskTemplate()
    {
	    super();
    }
	
	public ModelPIOTaskTemplate(PIJSONObject json)
	{
		super(json);
		
		try {
			if (json.has(JSON_TEMPLATE_TITLE)) {
				mTemplateTitle = json.getString(JSON_TEMPLATE_TITLE);
			} else {
				// mTitle is already filled by super(json), so copying it here yields the task
				// title as the template title.
				mTemplateTitle = mTitle;
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}
	
	@Override
	public PIJSONObject toJson()
	{
		// The template title is added on top of the task JSON that ModelPIOTask builds.
		PIJSONObject json = super.toJson();
		
		try {
			json.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
		
		return json;
	}
	
	/**
	 * Builds an index over _sync_id and row _ID for templates in the internal task calendar;
	 * SyncUtils builds it and closes the cursor. The calendar id is concatenated straight into the
	 * selection, so a missing calendar yields "calendar_id=0".
	 */
	public static BiMap<String, Long> buildTaskTemplateIndex(ContentResolver cr)
	{
		long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalTaskCalendarUID");
		Cursor cursor = cr.query(PIContract.PITaskTemplates.CONTENT_URI,
				new String[] { "_sync_id", BaseColumns._ID },
				"calendar_id=" + calendarId,
				null,
				null);
		return SyncUtils.buildIndexAndCloseCursor(cursor);
	}
	
	public static PIONetUtils.ContentProviderOperationCreator getUpdater()
	{
		return msUpdater;
	}

	/**
	 * Same operations as the tag updater, except that no URI here carries an account_id parameter.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
	{
		@Override
		public ContentProviderOperation getCreatedOperation(long localAccountId, BasePIOModel modelAdded)
		{
			Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendPath("" + modelAdded.mLocalId)
					.build();

			return ContentProviderOperation.newUpdate(uri)
					.withValue("_sync_id", modelAdded.mUid)
					.withValue("dirty", 0)
					.build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long localAccountId, BasePIOModel modelUpdated)
		{
			Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendPath("" + modelUpdated.mLocalId)
					.build();

			return ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0)
					.build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long localAccountId, String modelUidDeleted)
		{
			Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();

			return ContentProviderOperation.newDelete(uri)
					.withSelection("deleted=1 AND _sync_id=?", new String[] { modelUidDeleted })
					.build();
		}

		@Override
		public String getAuthority()
		{
			return "com.gardaza.data";
		}
	};

	@Override
	public void saveToDevice(PIOSyncEngine syncEngine, ContentValues contentValues)
	{
		super.saveToDevice(syncEngine, contentValues);
		contentValues.put("template_title", mTemplateTitle);
	}
	
	@Override
	public boolean loadFromDevice(PIOSyncEngine syncEngine, ContentValues contentValues, boolean isTemplate)
	{
		// super returns true for rows that had no sync id; the template title is then read on top
		// of the task fields.
		boolean isNew = super.loadFromDevice(syncEngine, contentValues, isTemplate);
		mTemplateTitle = contentValues.getAsString("template_title");
		
		// Only a non-empty task title is copied, so a row with both titles empty keeps a null or
		// empty template title.
		if (!TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mTemplateTitle)) {
			mTemplateTitle = mTitle;
		}
		
		return isNew;
	}
	
	public static void syncTaskTemplates(PIOSyncEngine syncEngine)
	{
		ContentResolver cr = syncEngine.mCtx.getContentResolver();
		long taskCalendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalTaskCalendarUID");
		// A calendar id of 0 means the internal task calendar was not found, and the whole sync,
		// including the push, is skipped.
		if (taskCalendarId == 0) {
			return;
		}
		
		boolean isInitialSync = (syncEngine.mAccount.mLastServerChange == 0);
		
		// Get updates from server
		ArrayList<ModelPIOTaskTemplate> serverTaskTemplates = PIONetUtils.getTaskTemplates(
				syncEngine.mCtx,
				syncEngine.mSessionInfo,
				syncEngine.mAccount.mLastServerChange,
				syncEngine.mErrorContext);
		
		if (!isInitialSync) {
			// Get deletions from server
			ArrayList<String> deletedTemplates = PIONetUtils.getDeletedTaskTemplates(
					syncEngine.mCtx,
					syncEngine.mSessionInfo,
					syncEngine.mAccount.mLastServerChange,
					syncEngine.mErrorContext);
			
			for (String uid : deletedTemplates) {
				// Server deletions are applied by _sync_id only, without the sync-adapter
				// parameter.
				cr.delete(
						PIContract.PITaskTemplates.CONTENT_URI,
						"_sync_id = ?",
						new String[] { uid });
			}
		}
		
		// Generate a tag index
		HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(syncEngine.mCtx.getContentResolver(),
				PIContract.PITasksTags.CONTENT_URI, "task_id",
				"tag_id", "is_template=1");
		
		// Save updates from server
		for (ModelPIOTaskTemplate serverTaskTemplate : serverTaskTemplates) {
			long id = 0;
			
			Cursor c = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { BaseColumns._ID },
					"_sync_id = ?", new String[] { serverTaskTemplate.getUid() }, null);
			if (c != null) {
				// getCount is checked before moveToFirst, so an empty result leaves id at 0 and
				// falls through to the title match.
				if (c.getCount() > 0) {
					c.moveToFirst();
					id = c.getLong(0); // found existing
				}
				else {					
					// A title match is tried only when the server sent or derived a template
					// title. Only a row without a _sync_id is matched; it is adopted and given the
					// server UID by the update below.
					if (serverTaskTemplate.mTemplateTitle != null) {
						// Duplicate check based on title
						Cursor c2 = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { BaseColumns._ID },
								"template_title=? AND _sync_id IS NULL", new String[] { serverTaskTemplate.mTemplateTitle }, null);
						if (c2 != null) {
							if (c2.getCount() > 0) {
								c2.moveToFirst();
								id = c2.getLong(0); // found existing
							}
							c2.close();
						}
					}
				}
				c.close();
			}
			
			ContentValues contentValues = new ContentValues();
			serverTaskTemplate.saveToDevice(syncEngine, contentValues);
			// calendar_id is put after saveToDevice, so it replaces any value written there and
			// keeps the row in the internal task calendar.
			contentValues.put("calendar_id", taskCalendarId);
			
			Uri uri;
			uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			if (id == 0) {
				Uri newUri = cr.insert(uri, contentValues);
				// If insert returns null, id stays 0 and the tag links below are skipped for this
				// template.
				if (newUri != null) {
					id = Long.parseLong(newUri.getLastPathSegment());
				}
			}
			else {
				cr.update(uri.buildUpon().appendPath("" + id).build(), contentValues, null, null);
			}
			
			if (id != 0) {
				// Tag links are rewritten only for a known row id, using the tag index built once
				// before the loop, with the template flag set to true.
				saveTagsToDevice(syncEngine, id, serverTaskTemplate.mTags, tagIndex, true);
			}
		}
		
		// Send local task template changes to server
		ArrayList<ParcelableEntity> modifiedTaskTemplateEntities = getModifiedTaskTemplates(cr);
		ArrayList<ModelPIOTaskTemplate> modifiedTaskTemplates = new ArrayList<ModelPIOTaskTemplate>();
		ArrayList<ModelPIOTaskTemplate> addedTaskTemplates = new ArrayList<ModelPIOTaskTemplate>();
		ArrayList<String> deletedTaskTemplateUids = new ArrayList<String>();
		
		// As with tags, local deletions are sent only after the first sync.
		if (!isInitialSync) {
			ArrayList<String> deletedTemplatesQuery = getDeletedTaskTemplates(cr);
			for (String uid : deletedTemplatesQuery) {
				deletedTaskTemplateUids.add(uid);
			}
		}
		
		for (ParcelableEntity entity : modifiedTaskTemplateEntities) {
			ModelPIOTaskTemplate taskTemplate = new ModelPIOTaskTemplate();
			// The true argument loads the row as a template; a true result means the row had no
			// sync id and goes to the additions.
			if (taskTemplate.loadFromDevice(syncEngine, entity.getEntityValues(), true)) {
				addedTaskTemplates.add(taskTemplate);
			}
			else {
				modifiedTaskTemplates.add(taskTemplate);
			}
		}
		
		// Deletions go first, then additions, then updates.
		PIONetUtils.deleteTaskTemplates(syncEngine.mCtx, syncEngine.mSessionInfo, deletedTaskTemplateUids, syncEngine.mErrorContext, syncEngine.mAccount.mId);
		PIONetUtils.addTaskTemplates(syncEngine.mCtx, syncEngine.mSessionInfo, addedTaskTemplates, syncEngine.mErrorContext, syncEngine.mAccount.mId);
		PIONetUtils.updateTaskTemplates(syncEngine.mCtx, syncEngine.mSessionInfo, modifiedTaskTemplates, syncEngine.mErrorContext, syncEngine.mAccount.mId);
	}
	
	/**
	 * Collects rows marked dirty and not deleted, reading the task projection plus template_title,
	 * and wraps each row as a ParcelableEntity. The iterator is closed after the last row.
	 */
	public static ArrayList<ParcelableEntity> getModifiedTaskTemplates(ContentResolver cr)
	{
		ArrayList<ParcelableEntity> modifiedTasks = new ArrayList<ParcelableEntity>();
		Cursor cursor = cr.query(PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build(),
				Utils.combine(PROJECTION_TASK, new String[]{ "template_title" }),
				"dirty = 1 AND deleted = 0",
				null, null);
		if (cursor != null) {
			ParcelableEntityIterator iterator = PIContract.PITaskTemplateEntity.newEntityIterator(cursor, null);
			while (iterator.hasNext()) {
				modifiedTasks.add(iterator.next());
			}
			iterator.close();
		}
		return modifiedTasks;
	}
	
	/**
	 * Only deleted rows that have a _sync_id are returned, since rows never sent to the server
	 * have nothing to delete there; an empty or null cursor yields an empty list.
	 */
	public static ArrayList<String> getDeletedTaskTemplates(ContentResolver cr)
	{
		ArrayList<String> deletedTasks = new ArrayList<String>();
		Cursor cursor = cr.query(PIContract.PITaskTemplates.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build(),
			new String[]{ "_sync_id" },
			"deleted = 1 AND _sync_id IS NOT NULL",
			null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					deletedTasks.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return deletedTasks;
	} 
}
