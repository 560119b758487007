/*
 * Copies data from a read-only SQLite file in external storage into content providers. Contexts
 * and folders become lookups, categories become tags, and tasks and events are copied as well.
 * Progress and error intents are broadcast through the owning Service. startImport opens the file,
 * reads the local account row, and then runs the steps in a fixed order. Lookups and tags come
 * first because they fill the id maps that the task and event steps read to translate references.
 * Tasks fill mTaskIdMap, which a second pass uses to rewrite parent links once every task exists.
 * A failing step throws ErrorReportException carrying a string resource id, which startImport
 * turns into an error broadcast. loadRRule turns recurrence rows into rule strings for both tasks
 * and events.
 */
package com.gardaza.importer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import junit.framework.Assert;

public class ImportEngine {

	/**
	 * Location of the source database file under the external storage root; openDatabase checks
	 * that it exists before opening it read-only.
	 */
	public static final String PI2_DB_PATHNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GardaZa/pi_data";
	/**
	 * Lowest schema version accepted; a file with version 17 is rejected, while 18 or higher
	 * passes.
	 */
	private static final int PI2_DB_VERSION = 18;

	/**
	 * Service that supplies the ContentResolver and sends every broadcast; it is set once in the
	 * constructor.
	 */
	Service mParent;

	/**
	 * Filled by importLookups from type 1 rows and read by importTasks to translate context_id; a
	 * lookup whose insert returned null has no entry, so its tasks get no contextId.
	 */
	private HashMap<Long, Long> mContextIdMap;	// maps ids in db to ids in p3 
	/**
	 * Filled by importLookups from type 2 rows and read by importTasks to translate project_id.
	 */
	private HashMap<Long, Long> mFolderIdMap;	// maps ids in db to ids in p3 

	/**
	 * Keyed by name because tasks and events list their categories as comma-separated names; when
	 * two categories share a name, the later insert overwrites the earlier id.
	 */
	private HashMap<String, Long> mTagIdMap;	// maps tag names in db to ids in p3

	/**
	 * Maps source task_id to the new row id; the first pass of importTasks fills it and the parent
	 * pass reads it.
	 */
	private HashMap<Long, Long> mTaskIdMap;

	/**
	 * Read in startImport from the local account row; every imported task is put in this calendar.
	 */
	long mTaskCalendarId;
	/**
	 * Used as the account of every context and folder created by importLookups.
	 */
	long mLocalAccountId; 
	
	/////////// Constants from PI2 //////////
	//task.importance:
	//	0 - low
	//	1 - normal
	//	2 - high
	//	3 - top
	
	/* IMPORTANCE */
	private static final int IMPORTANCE_DB_LOW		= 0;
	private static final int IMPORTANCE_DB_NORMAL	= 1;
	private static final int IMPORTANCE_DB_HIGH		= 2;
	private static final int IMPORTANCE_DB_TOP		= 3;
	/**
	 * Not among the values listed above; importancePI2ToPI3 maps it to 0, the same as any unknown
	 * value.
	 */
	private static final int IMPORTANCE_DB_NONE		= 4;
	
    /**
     * Checked exception that aborts an import step and carries the string resource id that
     * startImport broadcasts.
     */
    private static class ErrorReportException extends Exception {
    	public ErrorReportException(int id) {
    		mMessageId = id;
    	}
    	int mMessageId;
    }
    
	/**
	 * Sends the error action with the resource id in the "messageId" extra.
	 */
	public void reportError(int id) {
		Intent i = new Intent("com.gardaza.importer.ImportService.ACTION_REPORT_ERROR");
		i.putExtra("messageId", id);
		mParent.sendBroadcast(i);
	}
	/**
	 * Sends the message id, the current index and the total; -1 for both marks a message without
	 * counts, as used for the finish and parent-update messages.
	 */
	public void reportProgress(int id, int progress, int max) {
		Intent i = new Intent("com.gardaza.importer.ImportService.ACTION_REPORT_PROGRESS");
		i.putExtra("messageId", id);
		i.putExtra("index", progress);
		i.putExtra("total", max);
		mParent.sendBroadcast(i);
	}
	public ImportEngine(Service parent) {
		mParent = parent;
	}
	
	/**
	 * Runs the whole import on the calling thread; it returns quietly when openDatabase gives
	 * null, because openDatabase has already broadcast the reason.
	 */
	public void startImport() {
		
		SQLiteDatabase db = openDatabase();
		if (db == null)
			return;
			
		try {
			// get local account id:
			Cursor c = mParent.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id", "taskCalendarId" }, "account_type=0", null, null);
			Assert.assertNotNull(c);
			Assert.assertTrue(c.moveToFirst());
			mLocalAccountId = c.getLong(0);
			mTaskCalendarId = c.getLong(1);
			c.close();

			// do import:
			importLookups(db);
			importTags(db);
			importTasks(db);
			importEvents(db);

			reportProgress(R.string.message_importing_finished, -1, -1);
		} catch (ErrorReportException e) {
			// Only ErrorReportException becomes a broadcast; rows inserted by the steps that
			// already ran are not removed here.
			reportError(e.mMessageId);
		}
		
		// Reached on both the normal path and the reported-error path.
		db.close();
	}

	/**
	 * Returns null after broadcasting the reason when the file is missing or its version is too
	 * low; the caller closes the database that is returned.
	 */
	SQLiteDatabase openDatabase() {
		
		File file = new File(PI2_DB_PATHNAME);
		if (!file.exists()) {
			reportError(R.string.error_import_file_does_not_exist);
			return null;
		}
		
		SQLiteDatabase result = SQLiteDatabase.openDatabase(PI2_DB_PATHNAME, null, SQLiteDatabase.OPEN_READONLY);
		if (result.getVersion() < PI2_DB_VERSION) {
			reportError(R.string.error_import_file_incorrect_version);
			result.close();
			result = null; 
		}
		return result;
	}
	
	/**
	 * The first pass inserts each task that is not a template, keeping the source parent id, and
	 * inserts its reminder and tag links in one batch. A second pass then rewrites parent ids
	 * through mTaskIdMap.
	 */
	private void importTasks(SQLiteDatabase db) throws ErrorReportException {
		
		mTaskIdMap = new HashMap<Long, Long> ();
		
		// Set when any row has a nonzero parent_id, so the parent pass runs only when it can
		// change something.
		boolean hasParents = false;
		final String[] columns = { 
				"task_id",
				"subject",
				"date_start",
				"date_end",
				"date_start_time",
				"date_end_time",
				"date_alarm",
				"date_completed",
				"status",
				"progress",
				"importance",
				"recur_id",
				"recur_details",
				"categories",
				"note",
				"privacy",
				"external_uid",
				"modified",
				"project_id",
				"context_id",
				"starred",
				"gtd_status",
				"template_name",
				"icon",
				"color",
				"links",
				"priority",
				"parent_id",
				"calendar_id"
		};
		
		ContentResolver r = mParent.getContentResolver();
		Cursor c = db.query("task", columns, null, null, null, null, null);
		if (c == null) {
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		}
		int count = c.getCount();
		
		if (c.moveToFirst()) {
			int progress = 0;
			do {
				// progress counts every row, templates included, so on the last row the index
				// reaches count-1.
				reportProgress(R.string.message_importing_tasks_template, progress, count);
				
				String templateName = c.getString(c.getColumnIndexOrThrow("template_name"));
				// templates are not imported
				if (TextUtils.isEmpty(templateName)) {
				
				long taskid = c.getLong(c.getColumnIndexOrThrow("task_id"));
				
				ContentValues values = new ContentValues();
				values.put("title", c.getString(c.getColumnIndexOrThrow("subject")));
				values.put("note", c.getString(c.getColumnIndexOrThrow("note")));
				
				values.put("calendar_id", mTaskCalendarId);
				
				values.put("starred", c.getInt(c.getColumnIndexOrThrow("starred")));
				values.put("action", c.getInt(c.getColumnIndexOrThrow("gtd_status")));
				values.put("completed", c.getLong(c.getColumnIndexOrThrow("date_completed")));
				values.put("importance", importancePI2ToPI3(c.getInt(c.getColumnIndexOrThrow("importance"))));
				
				values.put("progress", c.getInt(c.getColumnIndexOrThrow("progress")));

				// The color is stored as decimal text, e.g. "-16711936" parses to that int; a
				// value that does not parse leaves task_color unset instead of failing the row.
				String color = c.getString(c.getColumnIndexOrThrow("color"));
				if (!TextUtils.isEmpty(color)) {
					try {
						values.put("task_color", Integer.parseInt(color));
					} catch (Exception e) { }
				}
				
				long dateStart = c.getLong(c.getColumnIndexOrThrow("date_start"));
				Time t = new Time();
				// A zero date means no start, so neither startDate nor startDateWithTime is put;
				// the end date below follows the same rule.
				if (dateStart != 0) {
					values.put("startDate", dateStart);
					
					int startTime = c.getInt(c.getColumnIndexOrThrow("date_start_time"));
					values.put("startDateWithTime", startTime);
				}
				long dateEnd = c.getLong(c.getColumnIndexOrThrow("date_end"));
				if (dateEnd != 0) {
					values.put("endDate", dateEnd);
					int dueTime = c.getInt(c.getColumnIndexOrThrow("date_end_time"));
					values.put("endDateWithTime", dueTime);
				}
				
				// Zero means no folder; an id missing from the map is dropped.
				long project_id = c.getLong(c.getColumnIndexOrThrow("project_id"));
				if (project_id != 0 && mFolderIdMap.containsKey(project_id)) {
					values.put("folderId", mFolderIdMap.get(project_id));
				}
				long context_id = c.getLong(c.getColumnIndexOrThrow("context_id"));
				if (context_id != 0 && mContextIdMap.containsKey(context_id)) {
					values.put("contextId", mContextIdMap.get(context_id));
				}
				
				long recur_id = c.getLong(c.getColumnIndexOrThrow("recur_id"));
				// loadRRule gives null for recur_id 0 or an unusable row, so only tasks with a
				// built rule get rrule and recType.
				String recur = loadRRule(db, recur_id);
				if (!TextUtils.isEmpty(recur)) {
					values.put("rrule", recur);
					int recType = c.getInt(c.getColumnIndexOrThrow("recur_details"));
					// Only recur_details 0, 1 and 2 are copied; any other value leaves recType
					// unset while rrule is still stored.
					switch (recType) {
					case 0:
						values.put("recType", 0);
						break;
					case 1:
						values.put("recType", 1);
						break;
					case 2:
						values.put("recType", 2);
						break;
					}
				}

				ArrayList<Long> tagIds = null;
				String tags = c.getString(c.getColumnIndexOrThrow("categories"));
				if (!TextUtils.isEmpty(tags)) {
					tagIds = new ArrayList<Long> ();
					
					// Parts are not trimmed, so " Work" after a comma does not match a tag named
					// "Work" and is dropped.
					String[] tagParts = tags.split(",");
					for (String tag : tagParts) {
						if (mTagIdMap.containsKey(tag)) {
							tagIds.add(mTagIdMap.get(tag));
						}
					}
				}
				
				long alarmDate = c.getLong(c.getColumnIndexOrThrow("date_alarm"));

				long parentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
				if (!hasParents && parentId != 0) {
					hasParents = true;
				}
				// Still the source id here; the parent pass below replaces it once all new ids are
				// known.
				values.put("parentId", parentId);
				
				// The new id is the last path segment; a null result skips reminders, tag links
				// and the map entry, so that task cannot be matched as a parent later.
				Uri taskUri = r.insert(PIContract.PITasks.CONTENT_URI, values);
				if (taskUri != null) {
					long newTaskId = Long.parseLong(taskUri.getLastPathSegment());

					mTaskIdMap.put(taskid, newTaskId);
					
					ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

					if (alarmDate != 0) {
						// parent_type 1 ties the reminder to the new task; the alarm date is
						// copied unchanged.
						ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI)
								.withValue("parent_id", newTaskId)
								.withValue("parent_type", 1)
								.withValue("date", alarmDate);
						list.add(b.build());
					}
					if (tagIds != null) {
						for (long id : tagIds) {
							ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI)
									.withValue("task_id", newTaskId)
									.withValue("tag_id", id);
							list.add(b.build());
						}
					}
					try {
						// Reminders and tag links of one task go in one batch to the
						// com.gardaza.data authority; if the batch fails, the cursor is closed and
						// the whole import stops with error_unknown.
						if (list.size() != 0)
							r.applyBatch("com.gardaza.data", list);
					} catch (Exception e) {
						GardaZaLog.logError("PIA3", "", e);
						c.close();
						throw new ErrorReportException(R.string.error_unknown);
					}
				}
				}
				progress++;
			} while (c.moveToNext());
		}
		c.close();
		
		if (hasParents) {
			// import parent_ids using new values:
			Cursor parents = r.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "parentId" }, "parentId != 0", null, null);
			if (parents == null)
				throw new ErrorReportException(R.string.error_import_invalid_structure);
			reportProgress(R.string.message_updating_parent_ids, -1, -1);
			ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
			if (parents.getCount() != 0) {
				parents.moveToFirst();
				while (!parents.isAfterLast()) {
					long id = parents.getLong(0);
					long parent_id = parents.getLong(1);					

					// A stored parentId is rewritten only if the row itself and the PI2 parent task
					// were both imported in this run. Any other value is left as it is.
					if (mTaskIdMap.containsValue(id) && mTaskIdMap.containsKey(parent_id)) {
						// Example: source task 7 with parent 5, imported as rows 120 and 118,
						// gives row 120 a parentId changed from 5 to 118. containsValue scans the
						// whole map for each row.
						ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI)
								.withSelection("_id = " + id, null)
								.withValue("parentId", mTaskIdMap.get(parent_id));
						list.add(b.build());
					}
					parents.moveToNext();
				}
			}
			parents.close();
			try {
				// Applied even when no row qualified and the list is empty.
				r.applyBatch("com.gardaza.data", list);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
				throw new ErrorReportException(R.string.error_unknown);
			}
		}

	}
	
	/**
	 * Creates one new calendar for the imported events, only when the event table has rows, then
	 * inserts every event that is not a template, with its color, reminders and tags. If creating
	 * the calendar fails, targetCalendarId stays 0, no events are imported and no error is
	 * broadcast.
	 */
	private void importEvents(SQLiteDatabase db) throws ErrorReportException {
		
		final String[] columns = { 
				"event_id",
				"subject",
				"location",
				"date_start",
				"date_end",
				"all_day",
				"attendees",
				"alarm",
				"status",
				"note",
				"recur_id",
				"categories",
				"privacy",
				"exception_id",
				"external_uid",
				"modified",
				"template_name",
				"icon",
				"color",
				"links",
				"calendar_id",
				"time_zone",
				"time_zone_end"
		};

		ContentResolver r = mParent.getContentResolver();
		Cursor c = db.query("event", columns, null, null, null, null, null);
		if (c == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);

		long targetCalendarId = 0;

		// create calendar:
		if (c.getCount() != 0) {
			
			// The URI carries the sync-adapter flag and the same account name and type that are
			// put into the row below.
			Uri addCalendarUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
		            .appendQueryParameter("caller_is_syncadapter", "true")
		            .appendQueryParameter("account_name", "PIO Calendar")
		            .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
		            .build();
		    
			ContentValues calValues = new ContentValues();
		    
		    calValues.put("account_name", "PIO Calendar");
		    calValues.put("account_type", PI.PIO_ACCOUNT_TYPE);
	
		    calValues.put("calendar_access_level", 700);
	
		    calValues.put("name", "PI2 Imported Calendar");
		    calValues.put("calendar_displayName", "PI2 Imported Calendar");
	
		    calValues.put("calendar_color", 0xff409040);
		    calValues.put("calendar_timezone", TimeZone.getDefault().getID());
		    
		    calValues.put("dirty", 0);
		    calValues.put("sync_events", 1);
		    calValues.put("calendar_access_level", 700);
		    // API_14:
		    if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
		    	calValues.put("canOrganizerRespond", 0);
		    }
        	calValues.put("visible", 1);
		    
		    // TODO: handle errors!
		    // TODO: handle duplicates!
	    	try {
	    		// Any exception here, including a null URI failing on getLastPathSegment, leaves
	    		// the id at 0, which skips the event loop.
	    		Uri uri = r.insert(addCalendarUri, calValues);
	    		targetCalendarId = Long.parseLong(uri.getLastPathSegment());
	    	} catch (Exception e) {
	    		// nothing
	    	}
		}
		
		int count = c.getCount();
		
		if (targetCalendarId != 0 && c.moveToFirst()) {
			int progress = 0;
			do {
				reportProgress(R.string.message_importing_events_template, progress, count);
				String templateName = c.getString(c.getColumnIndexOrThrow("template_name"));
				// templates are not imported
				if (TextUtils.isEmpty(templateName)) {
				
				ContentValues values = new ContentValues();
				
				values.put("title", c.getString(c.getColumnIndexOrThrow("subject")));
				values.put("description", c.getString(c.getColumnIndexOrThrow("note")));
				values.put("calendar_id", targetCalendarId);
				values.put("eventLocation", c.getString(c.getColumnIndexOrThrow("location")));
				
				long dateStart = c.getLong(c.getColumnIndexOrThrow("date_start"));
				long dateEnd = c.getLong(c.getColumnIndexOrThrow("date_end"));
		
				// Any nonzero all_day value becomes 1.
				int allDay = c.getInt(c.getColumnIndexOrThrow("all_day")) != 0 ? 1 : 0;
				
				// For all-day events, both dates go through UtilsDate to a Julian day and back to
				// a GMT date. If the end then falls before the start, the end becomes start +
				// 86400000 - 1000, the last second of the start day.
				if (allDay != 0) {
					dateStart = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dateStart), "GMT");
					dateEnd = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dateEnd), "GMT");
					if (dateEnd < dateStart) {
						dateEnd = dateStart + DateUtils.DAY_IN_MILLIS - 1000;
					}
				}
				values.put("dtstart", dateStart);
				
				long recur_id = c.getLong(c.getColumnIndexOrThrow("recur_id"));
				String recurr = loadRRule(db, recur_id);
				// dtend and rrule-with-duration are exclusive: a plain event stores its end, and a
				// recurring one stores a duration computed from the same start and end.
				if (TextUtils.isEmpty(recurr)) {
					values.put("dtend", dateEnd);
				}
				else {
					values.put("rrule", recurr);
					values.put("duration", UtilsRRule.getDuration(dateStart, dateEnd, allDay != 0));
				}
					
				values.put("allDay", allDay);
				values.put("calendar_id", targetCalendarId);
				// Every event gets the device's default zone id.
				values.put("eventTimezone", TimeZone.getDefault().getID());
				
				
				ArrayList<Long> tagIds = null;
				String tags = c.getString(c.getColumnIndexOrThrow("categories"));
				if (!TextUtils.isEmpty(tags)) {
					tagIds = new ArrayList<Long> ();
					
					String[] tagParts = tags.split(",");
					for (String tag : tagParts) {
						if (mTagIdMap.containsKey(tag)) {
							tagIds.add(mTagIdMap.get(tag));
						}
					}
				}
				
				
				
				Uri eventUri = r.insert(PIOwnCalendarContract.Events.CONTENT_URI, values);
				
				if (eventUri != null) {
					long newEventId = Long.parseLong(eventUri.getLastPathSegment());
					
					// update generic event color:
					String color = c.getString(c.getColumnIndexOrThrow("color"));
					if (!TextUtils.isEmpty(color)) {
						try {
							int colorInt = Integer.parseInt(color);
							if (colorInt != 0) {
								PICalendarContractUtils.saveEventColor(r, newEventId, colorInt);
							}
						} catch (Exception e) { }
					}
					
					String alarms = c.getString(c.getColumnIndexOrThrow("alarm"));
					if (!TextUtils.isEmpty(alarms)) {
						// The alarm column holds comma-separated minute offsets; parts that do not
						// parse are skipped, so "15,x,60" gives method 1 reminders at 15 and 60.
						// They are sent in one batch to the com.gardaza.provider.calendar
						// authority.
						String[] alarmParts = alarms.split(",");
						if (alarmParts != null && alarmParts.length != 0) {
							// insert reminders:
                            
							ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
	
			            	for (String part : alarmParts) {
			            		int minutes;
			            		try {
			            			minutes = Integer.parseInt(part);
			            		} catch (Exception e) {
			            			continue;
			            		}

			            		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI)
			            				.withValue("event_id", newEventId)
			            				.withValue("minutes", minutes)
			            				.withValue("method", 1);
			            		list.add(b.build());
	            				
							}

							try {
								r.applyBatch("com.gardaza.provider.calendar", list);
							} catch (Exception e) {
								GardaZaLog.logError("PIA3", "", e);
								c.close();
								throw new ErrorReportException(R.string.error_unknown);
							}
						}
					}
					
					if (tagIds != null) {
						// Tag ids come from mTagIdMap, so names without a tag were dropped before
						// this point.
						PICalendarContractUtils.saveEventTags(r, newEventId, tagIds);
					}
				}
				}
				progress++;
			} while (c.moveToNext());
		}
		c.close();
	}
	/**
	 * Type 1 rows become contexts and type 2 rows become folders under the local account; other
	 * types only advance progress. A map entry is added only when the insert returns a URI.
	 */
	private void importLookups(SQLiteDatabase db) throws ErrorReportException {
		
		mContextIdMap = new HashMap<Long, Long> ();
		mFolderIdMap = new HashMap<Long, Long> ();
		
		final String[] columns = { 
				"lookup_id",
				"type",
				"value",
				"custom_field_1",
				"custom_field_2",
				"custom_field_3",
				"custom_field_4",
				"custom_field_5",
				"external_uid",
				"modified"
		};
		
		ContentResolver r = mParent.getContentResolver();
		Cursor c = db.query("lookup", columns, null, null, null, null, null);
		if (c == null) {
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		}
		
		int count = c.getCount();
		if (c.moveToFirst()) {
			int progress = 0;
			do {
				reportProgress(R.string.message_importing_contexts_folders_template, progress, count);
				long lookup_id = c.getLong(c.getColumnIndexOrThrow("lookup_id"));
				int type = c.getInt(c.getColumnIndexOrThrow("type"));
				
				ContentValues values = new ContentValues();
				if (type == 1) {
					values.put("context_title", c.getString(c.getColumnIndexOrThrow("value")));
					values.put("context_account_id", mLocalAccountId);
					Uri uri = r.insert(PIContract.PIContexts.CONTENT_URI, values);
					if (uri != null) {
						long context_id = Long.parseLong(uri.getLastPathSegment());
						mContextIdMap.put(lookup_id, context_id);
					}
				}
				else if (type == 2) {
					values.put("folder_title", c.getString(c.getColumnIndexOrThrow("value")));
					values.put("folder_account_id", mLocalAccountId);
					Uri uri = r.insert(PIContract.PIFolders.CONTENT_URI, values);
					if (uri != null) {
						long context_id = Long.parseLong(uri.getLastPathSegment());
						mFolderIdMap.put(lookup_id, context_id);
					}
				}
				
				progress++;
			} while (c.moveToNext());
		}
		c.close();
		
	}

	/**
	 * Every category row becomes a tag, with no template or flag filtering; the map is keyed by
	 * name for the category lists of tasks and events.
	 */
	private void importTags(SQLiteDatabase db) throws ErrorReportException {
		
		mTagIdMap = new HashMap<String, Long> ();
		
		final String[] columns = { 
				"category_id",
				"name",
				"icon",
				"color",
				"external_uid",
				"modified",
				"flags"
		};
		
		ContentResolver r = mParent.getContentResolver();
		Cursor c = db.query("category", columns, null, null, null, null, null);
		if (c == null) {
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		}
		
		int count = c.getCount();
		if (c.moveToFirst()) {
			int progress = 0;
			do {
				reportProgress(R.string.message_importing_tags_template, progress, count);
				
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				
				ContentValues values = new ContentValues();
				values.put("tag_title", name);
				
				String color = c.getString(c.getColumnIndexOrThrow("color"));
				if (!TextUtils.isEmpty(color)) {
					try {
						values.put("tag_color", Integer.parseInt(color));
					} catch (Exception e) { }
				}
				values.put("tag_icon", c.getString(c.getColumnIndexOrThrow("icon")));
				
				Uri tagUri = r.insert(PIContract.PITags.CONTENT_URI, values);
				
				if (tagUri != null) {
					long tagId = Long.parseLong(tagUri.getLastPathSegment());
					mTagIdMap.put(name, tagId);
				}
									
				progress++;
			} while (c.moveToNext());
		}
		c.close();

	}

	/**
	 * Builds a rule string from one recur row. It returns null for recId 0, a missing row, an
	 * unknown type, or any exception while reading or formatting.
	 */
	private String loadRRule(SQLiteDatabase db, long recId) {
		if (recId == 0) {
			return null;
		}
		
		String recRule = null; 
		Cursor recur = db.query("recur", new String[] { 
				"recur_id",
				"parent_id",
				"parent_type",
				"type",
				"interval",
				"time_start",
				"time_end",
				"pattern_start",
				"pattern_end",
				"occurrences",
				"day_of_week_mask",
				"day_of_month",
				"month_of_year",
				"instance",
				"modified",
				"time_zone",
				},
				"recur_id="+recId, null, null, null, null);
		if (recur != null) {
			if (recur.moveToFirst()) {
				RRule recurr = new RRule();
				try {
					int type = recur.getInt(recur.getColumnIndexOrThrow("type"));
					// Types 0 to 5 map to daily, weekly, monthly, monthly, yearly and yearly;
					// types 3 and 5 also read an ordinal from the instance column below.
					switch (type) {
					case 0:
						recurr.setFreq(Frequency.DAILY);
						break;
					case 1:
						recurr.setFreq(Frequency.WEEKLY);
						break;
					case 2:
					case 3:
						recurr.setFreq(Frequency.MONTHLY);
						break;
					case 4:
					case 5:
						recurr.setFreq(Frequency.YEARLY);
						break;
					default:
						// unknown recur type; bail
						recur.close();
						return null;
					}
					int interval = recur.getInt(recur.getColumnIndexOrThrow("interval"));
					// An interval of 0 or less is treated as 1, meaning every period.
					if (interval < 1) {
						interval = 1;
					}
					recurr.setInterval(interval);
					
					// Bits 0 through 6 of the mask are Sunday through Saturday and are ignored for
					// types 0 and 4. Example: mask 0x22 gives Monday and Friday, each with ordinal
					// 2 for type 3 with instance 2, or ordinal 0 for type 1.
					int days = recur.getInt(recur.getColumnIndexOrThrow("day_of_week_mask"));
					int instance = 0;
					if (type == 3 || type == 5) {
						instance = recur.getInt(recur.getColumnIndexOrThrow("instance"));
					}
					if (days != 0 && type != 4 && type != 0) {
						ArrayList<WeekdayNum> byDay = new ArrayList<WeekdayNum> ();
						if ((days & 0x1) != 0) { byDay.add(new WeekdayNum(instance, Weekday.SU)); }
						if ((days & 0x2) != 0) { byDay.add(new WeekdayNum(instance, Weekday.MO)); }
						if ((days & 0x4) != 0) { byDay.add(new WeekdayNum(instance, Weekday.TU)); }
						if ((days & 0x8) != 0) { byDay.add(new WeekdayNum(instance, Weekday.WE)); }
						if ((days & 0x10) != 0) { byDay.add(new WeekdayNum(instance, Weekday.TH)); }
						if ((days & 0x20) != 0) { byDay.add(new WeekdayNum(instance, Weekday.FR)); }
						if ((days & 0x40) != 0) { byDay.add(new WeekdayNum(instance, Weekday.SA)); }
						recurr.setByDay(byDay);
					}

					// occurrences:
					int occurences = recur.getInt(recur.getColumnIndexOrThrow("occurrences"));
					// A positive count takes precedence, and pattern_end is read only when
					// occurrences is 0 or less; a zero end date leaves the rule without an end.
					if (occurences > 0) {
						recurr.setCount(occurences);
					}
					else {
						// end-date:
						long endDate = recur.getLong(recur.getColumnIndexOrThrow("pattern_end"));
						if (endDate != 0) {
							Time t = new Time();
							t.set(endDate);
							
							// Time.month is zero-based, hence the +1; only the calendar day of the
							// end timestamp is kept, taken in the default zone that a new Time
							// uses.
							recurr.setUntil(new DateValueImpl(t.year, t.month + 1, t.monthDay));
						}
					}
					
					recRule = UtilsRRule.rruleToString(recurr);
				} catch (Exception e) {
					recRule = null;
				}
			}
			recur.close();
		}
		return recRule;
	}
	
	/**
	 * Shifts source levels 0 to 3 up by one to 1 to 4, leaving 0 for none; e.g. high (2) becomes
	 * 3, and 4 or any unknown value gives 0.
	 */
	static int importancePI2ToPI3(int importance) {
		switch (importance) {
		case IMPORTANCE_DB_TOP:
			return 4; 
		case IMPORTANCE_DB_HIGH:
			return 3;
		case IMPORTANCE_DB_NORMAL:
			return 2;
		case IMPORTANCE_DB_LOW:
			return 1;
		case IMPORTANCE_DB_NONE:
			return 0;
		default:
			return 0;
		}
	}
}
