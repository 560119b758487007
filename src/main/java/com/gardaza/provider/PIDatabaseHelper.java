/*
 * Builds and evolves the SQLite schema for the app's tasks, notes, tags, folders, contexts,
 * calendars, accounts, templates and sync errors, and runs a few direct queries on the sync-error
 * table. On a first install, onCreate creates the base schema at version 2 and then calls
 * onUpgrade, so new and existing installs reach version 28 through the same chain of Upgrader
 * steps. SQLite triggers keep much of the data consistent across tables: they clear links, cascade
 * deletes and keep each row's firstTagId current. Each time the database opens, onOpen rebuilds
 * one InsertHelper per registered table, and getInserter hands these out. getInstance keeps a
 * single shared helper bound to the application context.
 */
package com.gardaza.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.PIDatabaseUtils;
import com.gardaza.data.model.ModelError;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade, and then onOpen, the first time a
 * readable or writable database is requested, so every schema step below runs lazily on that first
 * request.
 */
public class PIDatabaseHelper extends SQLiteOpenHelper {
	private final static String TAG = "PIA3";

	private static final String DATABASE_NAME = "pi_data.2.db";
	/**
	 * Schema version that onCreate's create methods produce directly; onCreate then upgrades from
	 * this value to DATABASE_VERSION.
	 */
	final static int INITIAL_DATABASE_VERSION = 2;
	/**
	 * Version handed to SQLiteOpenHelper. Raising it needs a new Upgrader whose fromVersion equals
	 * the previous value, otherwise onUpgrade's chain stops before reaching it.
	 */
	final static int DATABASE_VERSION = 28;

	/**
	 * Table names shared by the create methods, triggers, views and inserters. No method here
	 * creates the EXP_ tables; Upgrade11to12 only reads and then empties them.
	 */
	public interface Tables {
		String CALENDARS = "calendars";
		String CALENDAR_INFO = "calendar_info";
		String CONTEXTS = "contexts";
		String FOLDERS = "folders";
		String TAGS = "tags";
		String TAGS_SYNC = "tags_sync";
		String TASKS = "tasks";
		String TASK_ALERTS = "task_alerts";
		String TASKS_TAGS = "tasks_tags";
		String REMINDERS = "reminders";
		String LOCATIONS = "locations";
		String ATTENDEES = "attendees";
		String NOTES = "notes";
		String NOTES_TAGS = "notes_tags";
		String SYNC_ACCOUNTS = "sync_accounts";
		String ATTACHMENTS = "attachments";
		String CONTACTS = "contacts";
		String SMART_GROUPS = "smart_groups";
		
		String EXP_EVENT_INFO = "event_info";
		String EXP_EVENTS_TAGS = "events_tags";

		String TASK_TEMPLATES = "task_templates";
		String EVENT_TEMPLATES = "event_templates";

		String SYNC_ERROR = "sync_error";
		
		String DAYS_INFO = "days_info";
	}

	/**
	 * View names. Each create method drops a view before recreating it, so calling that method
	 * again replaces the view's definition in place.
	 */
	public interface Views {
		String TASKS = "view_tasks";
		String TASKS_FOLDERS = "view_tasks_folders";
		String TASKS_CONTEXTS = "view_tasks_contexts";
		String TASKS_TAGS = "view_tasks_tags";
		String TASKS_TAGS_DETAILS = "view_tasks_tags_details";
		String TASK_ALERTS = "view_task_alerts";
		String CONTEXTS = "view_contexts";
		String FOLDERS = "view_folders";
		String TAGS = "view_tags";
		String TAGS_SYNC = "view_tags_sync";
		String NOTES = "view_notes";
		String NOTES_FOLDERS = "view_notes_folders";
		String NOTES_TAGS = "view_notes_tags";
		String NOTES_TAGS_DETAILS = "view_notes_tags_details";

		String EXP_EVENTS_TAGS_DETAILS = "view_events_tags_details";
	}

	/**
	 * One step of the version chain. fromVersion values must be distinct because onUpgrade takes
	 * the first match. toVersion may skip numbers, as in 6 to 11 and 15 to 18.
	 */
	private interface Upgrader {
		public void upgrade(SQLiteDatabase db);
		public int fromVersion();
		public int toVersion();
	}
	
	/**
	 * Read and written only inside the synchronized getInstance, so concurrent first calls still
	 * create just one helper.
	 */
	private static PIDatabaseHelper sSingleton = null;
	
	/**
	 * Maps a table name to its InsertHelper for the current database handle. It is null until
	 * onOpen has run once, and it is replaced on every open.
	 */
	HashMap<String, PIDatabaseUtils.InsertHelper> mInserters;
	/**
	 * Application context used for preferences, a string resource, and the content resolver in the
	 * event-conversion upgrades.
	 */
	Context mCtx;
	
	/**
	 * Builds a fresh map on each open so that every InsertHelper is bound to the db handle just
	 * opened, not to one from an earlier open.
	 */
	private void initInserters(SQLiteDatabase db) {
		mInserters = new HashMap<String, PIDatabaseUtils.InsertHelper>();
		mInserters.put(Tables.CALENDARS, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDARS));
		mInserters.put(Tables.CALENDAR_INFO, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDAR_INFO));

		mInserters.put(Tables.CONTEXTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTEXTS));
		mInserters.put(Tables.FOLDERS, new PIDatabaseUtils.InsertHelper(db, Tables.FOLDERS));
		mInserters.put(Tables.TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS));

		mInserters.put(Tables.TASKS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS));
		mInserters.put(Tables.TASKS_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS_TAGS));
		mInserters.put(Tables.TAGS_SYNC, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS_SYNC));

		mInserters.put(Tables.NOTES, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES));

		mInserters.put(Tables.SYNC_ACCOUNTS, new PIDatabaseUtils.InsertHelper(db, Tables.SYNC_ACCOUNTS));

		mInserters.put(Tables.NOTES_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES_TAGS));
		
		mInserters.put(Tables.ATTACHMENTS, new PIDatabaseUtils.InsertHelper(db, Tables.ATTACHMENTS));

		mInserters.put(Tables.REMINDERS, new PIDatabaseUtils.InsertHelper(db, Tables.REMINDERS));

		mInserters.put(Tables.ATTENDEES, new PIDatabaseUtils.InsertHelper(db, Tables.ATTENDEES));
		mInserters.put(Tables.LOCATIONS, new PIDatabaseUtils.InsertHelper(db, Tables.LOCATIONS));

		mInserters.put(Tables.TASK_ALERTS, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_ALERTS));
		mInserters.put(Tables.SMART_GROUPS, new PIDatabaseUtils.InsertHelper(db, Tables.SMART_GROUPS));
		mInserters.put(Tables.CONTACTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTACTS));

		mInserters.put(Tables.DAYS_INFO, new PIDatabaseUtils.InsertHelper(db, Tables.DAYS_INFO));

		mInserters.put(Tables.TASK_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_TEMPLATES));
		mInserters.put(Tables.EVENT_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.EVENT_TEMPLATES));

		mInserters.put(Tables.SYNC_ERROR, new PIDatabaseUtils.InsertHelper(db, Tables.SYNC_ERROR));
	}

	/**
	 * Returns null for a table never registered in initInserters (the EXP_ tables, for example)
	 * and for any table before the database has first been opened.
	 */
	PIDatabaseUtils.InsertHelper getInserter(String table) {
		return mInserters.get(table);
	}

	/**
	 * Lazily creates the one helper. The first caller's context only supplies its application
	 * context, so which caller comes first does not matter.
	 */
	public static synchronized PIDatabaseHelper getInstance(Context ctx) {
		if (sSingleton == null) {
			sSingleton = new PIDatabaseHelper(ctx);
		}

		return sSingleton;
	}
	
	/**
	 * Both the framework and mCtx get the application context, so the long-lived singleton never
	 * holds a shorter-lived component such as an Activity.
	 */
	PIDatabaseHelper(Context ctx) {
		super(ctx.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		mCtx = ctx.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createCalendarsTable(db);
		createContextsTable(db);
		createFoldersTable(db);
		createTagsTable(db);
		createTasksTable(db);
		createTasksTagsTable(db);
		createRemindersTable(db);
		createLocationsTable(db);
		createAttendeesTable(db);
		createNotesTable(db);
		createNotesTagsTable(db);
		createAccountsTable(db);
		createAttachmentsTable(db);
		createContactsTable(db);
		
		createContextsView(db);
		createFoldersView(db);
		
		createSmartGroupsTable(db);
		
		createTemplateTables(db);
		
		createErrorTable(db);
		createDaysInfoTable(db);
		
		// Runs every Upgrader from version 2 onward, so a fresh install receives exactly the
		// columns, triggers and views that upgraded installs receive.
		onUpgrade(db, INITIAL_DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * Holds one row per date with an optional dayColor. Rows are soft-deleted through the deleted
	 * flag. The index covers date alone.
	 */
	private static void createDaysInfoTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.DAYS_INFO + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "calendar_id INTEGER, "
				+ "date INTEGER NOT NULL DEFAULT 0,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "dayColor INTEGER" + ");");

		db.execSQL("CREATE INDEX day_info_calendar ON " + Tables.DAYS_INFO + " (date)"+";");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs after onCreate or onUpgrade on every open, so inserters always see the final
		// schema.
		initInserters(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean upgraded;
		do {
			upgraded = false;
			for (Upgrader upgrader : UPGRADERS) {
				if (upgrader.fromVersion() == oldVersion) {
					upgrader.upgrade(db);
					oldVersion = upgrader.toVersion();
					upgraded = true;
					break;
				}
			}
		} while (upgraded);

		// Stamps DATABASE_VERSION whether or not the chain actually reached it. SQLiteOpenHelper
		// also writes newVersion after this method returns.
		db.setVersion(DATABASE_VERSION);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "onDowngrade()" + oldVersion + " to " + newVersion);
		try {
			super.onDowngrade(db, oldVersion, newVersion);
		} catch (Exception e) {
			Log.e(TAG, "PIDatabaseHelper.onDowngrade()", e);
		}
	}


	/**
	 * open_flag stays 0 until getAllSyncErrors marks every row as seen. Rows are removed only by
	 * setting deleted to 1. Upgrade24to25 later adds sync_email and sync_type.
	 */
	private static void createErrorTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SYNC_ERROR + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "error_message TEXT,"
				+ "open_flag INTEGER NOT NULL DEFAULT 0" + ");");
	}

	/**
	 * Not static because it reads mCtx to seed the default calendars and to record their ids in
	 * preferences.
	 */
	private void createCalendarsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_displayName TEXT,"
				+ "owner_account TEXT,"
				+ "calendar_note TEXT,"
				+ "calendar_icon TEXT,"
				+ "calendar_color INTEGER,"
				+ "visible INTEGER NOT NULL DEFAULT 1,"
				+ "item_type INTEGER NOT NULL DEFAULT 0,"
				+ "account_type INTEGER NOT NULL DEFAULT 0,"
				+ "calendar_timeZone TEXT" + ");");

		// Deleting a calendar deletes its tasks and notes. Those deletes in turn fire task_cleanup
		// and note_cleanup, which clean up attachments, reminders, locations and tag links.
		db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON " + Tables.CALENDARS
				+ " BEGIN "
				+ "DELETE FROM " + Tables.TASKS
				+ " WHERE calendar_id=old._id;"
				+"DELETE FROM " + Tables.NOTES
				+ " WHERE calendar_id=old._id; "
				+ "END");

		// Seeds two local calendars that share one display name from resources and differ only in
		// item_type: 0 for tasks and 1 for notes. Both use account_type 0, which
		// createAccountsTable later matches.
		Prefs prefs = Prefs.getInstance(mCtx);

		String fakeName = mCtx.getString(R.string.label_calendar_not_synced);

		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", fakeName);
		cv.put("calendar_color", 0xff336699);
		cv.put("createdDate", System.currentTimeMillis());
		int calendarItemType = 0;
		cv.put("item_type", calendarItemType);
		cv.put("account_type", 0);
		long taskCalendarId = db.insert(Tables.CALENDARS, null, cv);
		// db.insert returns the new row id, and that id is kept as the default task calendar
		// preference.
		prefs.setLong("defaultTaskCalendar", taskCalendarId);

		cv = new ContentValues();
		cv.put("calendar_displayName", fakeName);
		cv.put("calendar_color", 0xff336699);
		cv.put("createdDate", System.currentTimeMillis());
		calendarItemType = 1;
		cv.put("item_type", calendarItemType);
		cv.put("account_type", 0);

		long noteCalendarId = db.insert(Tables.CALENDARS, null, cv);
		// The second insert's id becomes the default note calendar preference.
		prefs.setLong("defaultNoteCalendar", noteCalendarId);

		// Side table keyed by calendar_id that holds an icon and a color per calendar, indexed for
		// lookups by that id.
		db.execSQL("CREATE TABLE " + Tables.CALENDAR_INFO + " ("
				+ "_id INTEGER PRIMARY KEY," + "calendar_id INTEGER, "
				+ "calendar_icon TEXT, " + "calendar_color INTEGER" + ");");

		db.execSQL("CREATE INDEX calendar_info_calendar ON " + Tables.CALENDAR_INFO
				+ " (calendar_id)"+";");
	}

	/**
	 * Contexts belong to an account through context_account_id and may carry a point and radius
	 * stored as fixed decimals.
	 */
	private static void createContextsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTEXTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "context_title TEXT,"
				+ "context_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "context_icon TEXT," 
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0"
				+ ");");
		
		// Fires only when deleted changes from 0 to 1, so updating an already soft-deleted context
		// does not run it again. Its tasks lose the context and are marked dirty for sync, and the
		// context's locations (parent_type 2) are removed.
		db.execSQL("CREATE TRIGGER context_pre_cleanup AFTER UPDATE ON "
				+ Tables.CONTEXTS
				+ "  WHEN old.deleted=0 AND new.deleted=1 BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET contextId = 0, dirty = 1 "
						+ " WHERE contextId=old._id;"
				+"DELETE FROM " + Tables.LOCATIONS 
				+ " WHERE parent_id=old._id AND parent_type=" + 2+";"
				+ " END");

		// A hard delete does the same cleanup as the soft-delete trigger above, so either path
		// leaves no task pointing at a missing context.
		db.execSQL("CREATE TRIGGER context_cleanup DELETE ON "
				+ Tables.CONTEXTS
				+ " BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET contextId = 0, dirty = 1 "
						+ " WHERE contextId=old._id;"
				+"DELETE FROM " + Tables.LOCATIONS 
				+ " WHERE parent_id=old._id AND parent_type=" + 2+";"
				+ " END");
	}
	
	/**
	 * The inner join hides any context whose account row is missing and copies the account's
	 * calendar ids and type onto each context. Unlike view_folders, soft-deleted contexts stay
	 * visible here.
	 */
	private static void createContextsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.CONTEXTS+";");
		
		db.execSQL("CREATE VIEW "+Views.CONTEXTS +" AS " +
				"SELECT "
				+ Tables.CONTEXTS+"._id AS _id,"
				+ Tables.CONTEXTS+".dirty AS dirty,"
				+ Tables.CONTEXTS+".createdDate AS createdDate,"
				+ Tables.CONTEXTS+".deleted AS deleted,"
				+ Tables.CONTEXTS+"._sync_id AS _sync_id,"
				+ Tables.CONTEXTS+".context_title AS context_title,"
				+ Tables.CONTEXTS+".context_account_id AS context_account_id,"
				+ Tables.CONTEXTS+".seq AS seq,"
				+ Tables.CONTEXTS+".context_icon AS context_icon,"
				+ Tables.CONTEXTS+".lat AS lat,"
				+ Tables.CONTEXTS+".long AS long,"
				+ Tables.CONTEXTS+".radius AS radius,"
				+ "taskCalendarId,noteCalendarId,account_type"
				+ " FROM "+Tables.CONTEXTS
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS +" ON " +
				"(" +Tables.SYNC_ACCOUNTS+"._id" +"="+"context_account_id)" 
				);
	}

	/**
	 * Folders are scoped to an account through folder_account_id. completed and folder_type
	 * default to 0.
	 */
	private static void createFoldersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.FOLDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "folder_title TEXT,"
				+ "folder_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "folder_type INTEGER NOT NULL DEFAULT 0"
				+ ");");
		
		// On a soft delete (deleted 0→1), tasks and notes in the folder move to folderId 0 and are
		// marked dirty so the change syncs.
		db.execSQL("CREATE TRIGGER folder_pre_cleanup AFTER UPDATE ON "
				+ Tables.FOLDERS 
				+ "  WHEN old.deleted=0 AND new.deleted=1 BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ "UPDATE " + Tables.NOTES + " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ " END");
		
		// A hard delete applies the same reset as the soft-delete trigger, covering rows removed
		// outright.
		db.execSQL("CREATE TRIGGER folder_cleanup DELETE ON "
				+ Tables.FOLDERS 
				+ " BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ "UPDATE " + Tables.NOTES + " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ " END");
	}
	
	/**
	 * Joins each folder to its account's calendar ids and type, and keeps only folders whose
	 * deleted flag is 0.
	 */
	private static void createFoldersView(SQLiteDatabase db) {
		Log.e("createFoldersView", "called");
		db.execSQL("DROP VIEW IF EXISTS " + Views.FOLDERS+";");
		
		db.execSQL("CREATE VIEW "+Views.FOLDERS +" AS " +
				"SELECT "
				+ Tables.FOLDERS+"._id AS _id,"
				+ Tables.FOLDERS+".dirty AS dirty,"
				+ Tables.FOLDERS+".createdDate AS createdDate,"
				+ Tables.FOLDERS+".deleted AS deleted,"
				+ Tables.FOLDERS+"._sync_id AS _sync_id,"

				+ Tables.FOLDERS+".folder_title AS folder_title,"
				+ Tables.FOLDERS+".folder_account_id AS folder_account_id,"
				+ Tables.FOLDERS+".seq AS seq,"
				+ Tables.FOLDERS+".completed AS completed,"
				+ Tables.FOLDERS+".folder_type AS folder_type,"

				+ "taskCalendarId,noteCalendarId,account_type"
				+ " FROM "+Tables.FOLDERS
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS +" ON " +
				"(" +Tables.SYNC_ACCOUNTS+"._id" +"="+"folder_account_id)" 
				+" WHERE deleted = 0"
				);
	}

	/**
	 * tags holds the local tag definitions. Per-account sync state lives in tags_sync, one row per
	 * tag and account.
	 */
	private static void createTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "tag_title TEXT,"
				+ "tag_color INTEGER NOT NULL DEFAULT 0,"
				+ "tag_icon TEXT" + ");");
		
		// Each row links a tag to an account together with that pair's sync id and its dirty and
		// deleted flags.
		db.execSQL("CREATE TABLE " + Tables.TAGS_SYNC + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "tag_id INTEGER NOT NULL,"
				+ "account_id INTEGER NOT NULL" + ");");

		// Soft-deleting one tag's sync row clears that tag from every task and note and removes
		// all its task and note links, not just those tied to that account.
		db.execSQL("CREATE TRIGGER tags_update AFTER UPDATE ON "
				+ Tables.TAGS_SYNC
				+ "  WHEN old.deleted=0 AND new.deleted=1  BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET firstTagId = 0, dirty = 1  WHERE firstTagId=old.tag_id;"
				+ "UPDATE " + Tables.NOTES + " SET firstTagId = 0, dirty = 1  WHERE firstTagId=old.tag_id;"
				+"DELETE FROM " + Tables.TASKS_TAGS +" WHERE tag_id=old.tag_id;"
				+"DELETE FROM " + Tables.NOTES_TAGS+" WHERE tag_id=old.tag_id;"
				+ " END");

		// Hard-deleting a tag applies the same clearing and also drops every tags_sync row for it.
		db.execSQL("CREATE TRIGGER tags_cleanup DELETE ON " + Tables.TAGS
				+ " BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET firstTagId = 0, dirty = 1  WHERE firstTagId=old._id;"
				+ "UPDATE " + Tables.NOTES + " SET firstTagId = 0, dirty = 1  WHERE firstTagId=old._id;"
				+"DELETE FROM " + Tables.TASKS_TAGS +" WHERE tag_id=old._id;"
				+"DELETE FROM " + Tables.NOTES_TAGS+" WHERE tag_id=old._id;"
				+"DELETE FROM " + Tables.TAGS_SYNC 
				+ " WHERE tag_id=old._id;"
				+ " END");


		db.execSQL("CREATE INDEX tags_sync_account ON " + Tables.TAGS_SYNC
				+ " (account_id)"+";");
		db.execSQL("CREATE INDEX tags_sync_tag ON " + Tables.TAGS_SYNC
				+ " (tag_id)"+";");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS+";");
		// Collapses a tag's per-account rows with MAX, so a tag that is dirty or deleted for any
		// account reads as dirty or deleted. For example, rows with dirty 0 and 1 give dirty 1. A
		// tag with no sync rows still appears, with NULL sync columns, because of the LEFT JOIN.
		db.execSQL("CREATE VIEW "+Views.TAGS +" AS " 
				+"SELECT "+  Tables.TAGS
							 +"._id AS _id,tag_title,tag_color,tag_icon,MAX(_sync_id) AS _sync_id,MAX(dirty) AS dirty,MAX(deleted) AS deleted " 
				+" FROM "+Tables.TAGS 
				+" LEFT JOIN " + Tables.TAGS_SYNC + " ON (" +Tables.TAGS+"._id=tag_id)" 
				+"  GROUP BY "+  Tables.TAGS +"._id");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS_SYNC+";");
		// An inner join that yields one row per tag and account pair. Tags with no sync row are
		// absent.
		db.execSQL("CREATE VIEW "+Views.TAGS_SYNC +" AS " 
				+"SELECT "+  Tables.TAGS
				+"._id AS _id,tag_title,tag_color,tag_icon,dirty,deleted,account_id,_sync_id" 
				+" FROM "+Tables.TAGS + ", " + Tables.TAGS_SYNC 
				+" WHERE " +Tables.TAGS+"._id=tag_id");
	}

	/**
	 * createTasksView selects created_day, task_color, locAlarm and url, none of which this table
	 * has. The upgrades add them by ALTER TABLE.
	 */
	private static void createTasksTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT," 
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "has_alarm INTEGER NOT NULL DEFAULT 0"
				+ ");");

		// The indexes on startDay, endDay and completed serve day-range and completion filters.
		db.execSQL("CREATE INDEX tasksStartDay ON " + Tables.TASKS
				+ " (startDay)"+";");
		db.execSQL("CREATE INDEX tasksEndDay ON " + Tables.TASKS
				+ " (endDay)"+";");
		db.execSQL("CREATE INDEX tasksCompleted ON " + Tables.TASKS
				+ " (completed)"+";");

		// Deleting a task orphans its subtasks to parentId 0 and marks them dirty, then removes
		// its attachments (parent_type 3), reminders and locations (parent_type 1) and its
		// non-template tag links. Links with is_template 1 survive.
		db.execSQL("CREATE TRIGGER task_cleanup DELETE ON "
				+ Tables.TASKS 
				+ " BEGIN "
				+ "UPDATE " + Tables.TASKS + " SET parentId = 0, dirty = 1  WHERE parentId=old._id;"
				+"DELETE FROM " + Tables.ATTACHMENTS 
				+ " WHERE parent_id=old._id AND parent_type=" + 3+";"
				+"DELETE FROM " + Tables.REMINDERS 
				+ " WHERE parent_id=old._id AND parent_type=" + 1+";"
				+"DELETE FROM " + Tables.LOCATIONS 
				+ " WHERE parent_id=old._id AND parent_type=" + 1+";"
				+"DELETE FROM " + Tables.TASKS_TAGS 
				+ " WHERE is_template=0 AND task_id=old._id;"
				+ " END");

		// One row per scheduled alarm for a task reminder. state and alarm_time are required, and
		// the other timestamps default to 0. The table is indexed by task_id.
		db.execSQL("CREATE TABLE " + Tables.TASK_ALERTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER,"
				+ "reminder_id INTEGER,"
				+ "alarm_time INTEGER NOT NULL,"
				+ "creation_time INTEGER NOT NULL DEFAULT 0,"
				+ "received_time INTEGER NOT NULL DEFAULT 0,"
				+ "notify_time INTEGER NOT NULL DEFAULT 0,"
				+ "state INTEGER NOT NULL" + ");");
		db.execSQL("CREATE INDEX taskAlertsTaskId ON "
				+ Tables.TASK_ALERTS + " (task_id)"+";");
	}

	/**
	 * Built only by Upgrade4to5. It lists alerts whose reminder is undeleted and belongs to a task
	 * (parent_type 1), and whose task is undeleted and in a visible calendar, together with the
	 * task's title, dates and completed flag.
	 */
	private static void createTasksAlertsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASK_ALERTS+";");
		
		db.execSQL("CREATE VIEW "+Views.TASK_ALERTS +" AS " +
				"SELECT "
				+ Tables.TASK_ALERTS+"._id AS _id,"
				+ Tables.TASK_ALERTS+".task_id AS task_id,"
				+ Tables.TASK_ALERTS+".reminder_id AS reminder_id,"
				+ Tables.TASK_ALERTS+".alarm_time AS alarm_time,"
				+ Tables.TASK_ALERTS+".creation_time AS creation_time,"
				+ Tables.TASK_ALERTS+".received_time AS received_time,"
				+ Tables.TASK_ALERTS+".notify_time AS notify_time,"
				+ Tables.TASK_ALERTS+".state AS state," 
				+ Tables.TASKS+".title AS title," 
				+ Tables.TASKS+".startDate AS startDate," 
				+ Tables.TASKS+".endDate AS endDate," 
				+ Tables.TASKS+".startDateWithTime AS startDateWithTime," 
				+ Tables.TASKS+".endDateWithTime AS endDateWithTime," 
				+ Tables.TASKS+".completed AS completed" 
				+ " FROM "+Tables.TASKS +"," +Tables.TASK_ALERTS +","+Tables.REMINDERS 
				+ " WHERE "+ Tables.TASK_ALERTS+".reminder_id="+Tables.REMINDERS+"._id "
				+ "AND "+Tables.REMINDERS+".deleted=0 "
				+ "AND "+Tables.REMINDERS+".parent_type="+ 1+" "
				+ "AND "+ Tables.TASK_ALERTS + ".task_id="+ Tables.TASKS+"._id "
				+ "AND "+Tables.TASKS+".deleted=0 "
				+ "AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1) "
				);
	}

	/**
	 * Link table between tasks and tags. is_template marks links that belong to task templates
	 * rather than tasks.
	 */
	private static void createTasksTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER NOT NULL," 
				+ "tag_id INTEGER NOT NULL,"
				+ "is_template INTEGER NOT NULL DEFAULT 0" 
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_task_id ON " + Tables.TASKS_TAGS	+ " (task_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_tag_id ON " + Tables.TASKS_TAGS	+ " (tag_id)");

		// Each insert points the task's firstTagId at the newly linked tag, so the most recent
		// link wins. For example, linking tag 5 and then tag 9 to task 3 leaves firstTagId 9.
		db.execSQL("CREATE TRIGGER tasks_tags_setup AFTER INSERT ON "
				+ Tables.TASKS_TAGS 
				+ " BEGIN "
				+"UPDATE " + Tables.TASKS 
				+ " SET firstTagId=0 WHERE _id=new.task_id;"
				+ "UPDATE " + Tables.TASKS + " SET firstTagId=new.tag_id " 
				+ " WHERE _id=new.task_id;"+ " END");
	}
	
	/**
	 * Reminders attach to a parent through parent_id and parent_type. Type 1 is a task, as
	 * task_cleanup and view_task_alerts show.
	 */
	private static void createRemindersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "date INTEGER NOT NULL DEFAULT 0,"
				+ "relative INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "sound TEXT,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "email TEXT" 
				+ ");");
		// The composite index matches the parent_id and parent_type filters used by task_cleanup
		// and by lookups per parent.
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_parent_id ON "+ Tables.REMINDERS	+ " (parent_id,parent_type)");
	}
	
	/**
	 * Locations use the same parent pairing. Type 1 is a task and type 2 is a context, going by
	 * the cleanup triggers.
	 */
	private static void createLocationsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.LOCATIONS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "desc TEXT,"
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS locations_parent_id ON "+ Tables.LOCATIONS	+ " (parent_id,parent_type)");
	}

	/**
	 * Attendees hang off event_id. is_template separates template attendees from real ones.
	 */
	private static void createAttendeesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "event_id INTEGER NOT NULL,"
				+ "attendeeName TEXT,"
				+ "attendeeEmail TEXT,"
				+ "attendeeRelationship INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeType INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeStatus INTEGER NOT NULL DEFAULT 0," 
				+ "is_template INTEGER NOT NULL DEFAULT 0"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS attendees_event_id ON "
				+ Tables.ATTENDEES	+ " (event_id)");
	}

	/**
	 * Returns the non-deleted errors, newest first, or an empty list if anything throws. It marks
	 * every error as seen before reading.
	 */
	public ArrayList<ModelError> getAllSyncErrors() {
		ArrayList<ModelError> storeErrors = new ArrayList<ModelError>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Sets open_flag to 1 on all rows, including ones about to be hidden as deleted, so
			// getNewIssuesCount returns 0 afterwards.
			updateErrorFlag(db);
			String selectQuery = "SELECT * FROM " + Tables.SYNC_ERROR + " WHERE deleted = '0' "
					+ " ORDER BY createdDate DESC";
			// The query reads sync_type and sync_email, which exist only after Upgrade24to25.
			Cursor cursor = db.rawQuery(selectQuery, null);
			Log.e("res", "" + cursor);
			try {
			if (cursor.moveToFirst()) {
				do {
					storeErrors.add(new ModelError(cursor.getLong(cursor
							.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("error_message")), cursor
							.getString(cursor.getColumnIndex("sync_type")),
							cursor.getString(cursor
									.getColumnIndex("sync_email")), cursor
									.getLong(cursor.getColumnIndex("createdDate"))));
				} while (cursor.moveToNext());
			}
			} finally {
				// Closed in finally so the cursor is released even if building a ModelError
				// throws.
				cursor.close();
			}
		} catch (Exception e) {
			GardaZaLog.logError(TAG,"PIDatabaseHelper.getAllSyncErrors()",e);
		}
		return storeErrors;
	}
	
	/**
	 * Marks every row seen. Returns true when at least one row changed, so an empty table gives
	 * false.
	 */
	public boolean updateErrorFlag(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("open_flag", 1);
		return db.update(Tables.SYNC_ERROR, values, null, null) > 0;
	}

	/**
	 * A soft delete of every row. getAllSyncErrors then shows nothing, but the rows stay in the
	 * table.
	 */
	public boolean deleteAllError() {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		return db.update(Tables.SYNC_ERROR, values, null, null) > 0;
	}

	/**
	 * Soft-deletes one error by id. It returns false when no row has that id.
	 */
	public boolean deleteError(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		return db.update(Tables.SYNC_ERROR, values, "_id = ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Gets the count by building a ModelError for each row with open_flag 0 and taking the list
	 * size. The deleted flag is not filtered. Any exception yields 0.
	 */
	public int getNewIssuesCount() {
		int issuesCount = 0;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			ArrayList<ModelError> storeErrors = new ArrayList<ModelError>();
			String selectQuery = "SELECT * FROM " + Tables.SYNC_ERROR
					+ " WHERE open_flag == " + 0 + " ORDER BY createdDate DESC";
			Cursor cursor = db.rawQuery(selectQuery, null);
			try {
			if (cursor.moveToFirst()) {
				do {
					storeErrors.add(new ModelError(cursor.getLong(cursor
							.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("error_message")), cursor
							.getString(cursor.getColumnIndex("sync_type")),
							cursor.getString(cursor
									.getColumnIndex("sync_email")), cursor
									.getLong(cursor.getColumnIndex("createdDate"))));
				} while (cursor.moveToNext());
			}
			} finally {
				cursor.close();
			}
			issuesCount = storeErrors.size();
		} catch (Exception e) {
			GardaZaLog.logError(TAG,"PIDatabaseHelper.getNewIssuesCount()",e);
		}
		return issuesCount;
	}

	/**
	 * Runs only from the upgrades (20→21, 25→26, 26→27, 27→28), each time after the columns it
	 * selects have been added to tasks, so every later column addition must be followed by a
	 * rebuild here.
	 */
	private static void createTasksView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS+";");

		// LEFT JOINs keep tasks that have no calendar, tag, folder or context and fill the joined
		// columns with NULL. Tag color and icon come only from the tag in firstTagId.
		db.execSQL("CREATE VIEW "+ Views.TASKS +" AS " +
				"SELECT " 
				+ Tables.TASKS+"._id AS _id,"
				+ Tables.TASKS+".dirty AS dirty,"
				+ Tables.TASKS+".createdDate AS createdDate,"
				+ Tables.TASKS+".created_day AS created_day,"
				+ Tables.TASKS+".deleted AS deleted,"
				+ Tables.TASKS+"._sync_id AS _sync_id,"
				+ "calendar_id,"
				+ Tables.TASKS+".title AS title,"
				+ "note,"
				+ "startDate,"
				+ "endDate,"
				+ "startDay,"
				+ "endDay,"
				+ "startRaw,"
				+ "endRaw,"
				+ "startDateWithTime,"
				+ "endDateWithTime,"
				+ "parentId,"
				+ "contextId,"
				+ "folderId,"
				+ "firstTagId,"
				+ "parentId,"
				+ "task_icon,"
				+ "task_color,"
				+ "fc_priority,"
				+ "task_seq,"
				+ "sensitivity,"
				+ "has_alarm,"
				+ Tables.TASKS+".completed AS completed,"
				+ Tables.TASKS+".completedDay AS completedDay,"
				+ "starred,"
				+ "importance,"
				+ "progress,"
				+ "task_type,"
				+ "action,"
				+ "rrule,"
				+ "recType,"
				+ "locAlarm,"
				+ "url,"
				+ "visible,"
				+ "calendar_color,"
				+ "tag_color,"
				+ "tag_icon,"
				+ "context_title,"
				+ "context_icon,"
				+ "folder_title"
				+ " FROM ((("+Tables.TASKS
				+ " LEFT JOIN "+ Tables.CALENDARS +" ON (" +Tables.TASKS+".calendar_id" +"="+Tables.CALENDARS+"._id)) " 
				+ " LEFT JOIN "+ Tables.TAGS +" ON (" +Tables.TASKS+".firstTagId" +"="+Tables.TAGS+"._id)) " 
				+ " LEFT JOIN "+ Tables.FOLDERS +" ON (" +Tables.TASKS+".folderId" +"="+Tables.FOLDERS+"._id)) " 
				+ " LEFT JOIN " + Tables.CONTEXTS +" ON " +
				"(" +Tables.TASKS+".contextId" +"="+Tables.CONTEXTS+"._id)" 
				);

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_FOLDERS+";");
		// Counts only top-level tasks (parentId 0) that are open, not deleted and in visible
		// calendars, grouped by folder. For example, a folder with two such tasks plus one open
		// subtask reports statsCount 2.
		db.execSQL("CREATE VIEW "+ Views.TASKS_FOLDERS +" AS " + "SELECT folderId AS statsFolderId,COUNT(_id)" + " AS statsCount" + " FROM " +Tables.TASKS
				+ " WHERE parentId= 0 AND completed=0 AND deleted=0 AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1) "
				+" GROUP BY folderId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_CONTEXTS+";");
		// Unlike the folder counts, these per-context counts have no parentId filter, so open
		// subtasks count too.
		db.execSQL("CREATE VIEW "+ Views.TASKS_CONTEXTS +" AS " + "SELECT contextId AS statsContextId,COUNT(_id)" + " AS statsCount" + " FROM " +Tables.TASKS 
				+ " WHERE completed=0 AND deleted=0 AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1) "
				+ " GROUP BY contextId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS+";");
		// Counts tag links whose task is open, not deleted and in a visible calendar. Template
		// links with task ids matching such a task would also be counted.
		db.execSQL("CREATE VIEW "+ Views.TASKS_TAGS +" AS " + "SELECT tag_id AS statsTagId,COUNT(task_id)" + " AS statsCount" + " FROM " +Tables.TASKS_TAGS
				+ " WHERE task_id IN (SELECT _id FROM "+ Tables.TASKS +" WHERE completed=0 AND deleted=0 AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1)) "
				+" GROUP BY tag_id");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS_DETAILS+";");
		// One row per task and tag link, with the tag's title and color. The LEFT JOIN keeps links
		// whose tag row is gone, showing NULL details.
		db.execSQL("CREATE VIEW "+ Views.TASKS_TAGS_DETAILS +" AS " + "SELECT "
				+ "task_id,"
				+ "is_template,"
				+ Tables.TASKS_TAGS +".tag_id AS tag_id,"
				+ "tag_color,"
				+ "tag_title"
				+ " FROM " +Tables.TASKS_TAGS 
				+" LEFT JOIN " +Tables.TAGS
				+" ON " +"("+Tables.TASKS_TAGS+".tag_id"+"="+Tables.TAGS+"._id)" );
	}

	/**
	 * pinDate, pinDay, completedDate, completedDay, modifiedDate, reminderAdded, alarmTime and
	 * alarmStatus are added later by upgrades. createNotesView needs all of them.
	 */
	private static void createNotesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ " folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "createdDay INTEGER NOT NULL,"
				+ "voiceNote INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "note_icon TEXT" 
				+ ");");

		// Deleting a note removes its tag links and its attachments of parent_type 1.
		db.execSQL("CREATE TRIGGER note_cleanup DELETE ON "+ Tables.NOTES 
				+ " BEGIN "
				+ "DELETE FROM " + Tables.NOTES_TAGS 
				+" WHERE note_id=old._id;"
				+"DELETE FROM " + Tables.ATTACHMENTS +
				" WHERE parent_id=old._id AND parent_type=" + 1+";"
				+ " END");
	}
	
	/**
	 * Link table between notes and tags, indexed on each side.
	 */
	private static void createNotesTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY," 
				+ "note_id INTEGER,"
				+ "tag_id INTEGER NOT NULL" 
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_event_id ON " + Tables.NOTES_TAGS	+ " (note_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_tag_id ON " + Tables.NOTES_TAGS	+ " (tag_id)");

		// As with tasks, the newest linked tag becomes the note's firstTagId.
		db.execSQL("CREATE TRIGGER notes_tags_setup AFTER INSERT ON "
				+ Tables.NOTES_TAGS 
				+ " BEGIN " +
				"UPDATE " + Tables.NOTES
				+ " SET firstTagId=0 WHERE _id=new.note_id;" + "UPDATE "
				+ Tables.NOTES + " SET firstTagId=new.tag_id " + 
				" WHERE _id=new.note_id;"
				+ " END");
	}

	/**
	 * Built only by Upgrade19to20, after the alarm columns it selects exist.
	 */
	private static void createNotesView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES+";");

		// LEFT JOINs keep notes that lack a calendar, tag or folder. Tag color and icon reflect
		// only firstTagId.
		db.execSQL("CREATE VIEW "+ Views.NOTES +" AS " +
				"SELECT " 
				+ Tables.NOTES+"._id AS _id,"
				+ Tables.NOTES+".dirty AS dirty,"
				+ Tables.NOTES+".createdDate AS createdDate,"
				+ Tables.NOTES+".deleted AS deleted,"
				+ Tables.NOTES+"._sync_id AS _sync_id,"
				+ "calendar_id,"
				+ Tables.NOTES+".title AS title,"
				+ "note,"
				+ "folderId,"
				+ "firstTagId,"
				+ "note_icon,"
	
				+ Tables.NOTES+".createdDate AS createdDate,"
				+ Tables.NOTES+".createdDay AS createdDay,"
				+ "voiceNote,"
				+ "starred,"
				+ "sensitivity,"

				+ "visible,"
				+ "calendar_color,"
				+ "tag_color,"
				+ "tag_icon,"
		
				+ Tables.NOTES+".pinDate AS pinDate,"
				+ Tables.NOTES+".pinDay AS pinDay,"
				+ Tables.NOTES+".completedDate AS completedDate,"
				+ Tables.NOTES+".completedDay AS completedDay,"
				+ Tables.NOTES+".modifiedDate AS modifiedDate,"
				+ Tables.NOTES+".reminderAdded AS reminderAdded,"
				+ Tables.NOTES+".alarmTime AS alarmTime,"
				+ Tables.NOTES+".alarmStatus AS alarmStatus,"
				+ "folder_title"
				+ " FROM (("+Tables.NOTES
				+ " LEFT JOIN "+ Tables.CALENDARS +" ON (" +Tables.NOTES+".calendar_id" +"="+Tables.CALENDARS+"._id)) "
				+ " LEFT JOIN "+ Tables.TAGS +" ON (" +Tables.NOTES+".firstTagId" +"="+Tables.TAGS+"._id)) "
				+ " LEFT JOIN " + Tables.FOLDERS +" ON " +
				"(" +Tables.NOTES+".folderId" +"="+Tables.FOLDERS+"._id)" 
				);

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_FOLDERS+";");
		// Counts undeleted notes in visible calendars per folder. Notes have no parent or
		// completion filter here.
		db.execSQL("CREATE VIEW "+ Views.NOTES_FOLDERS +" AS " + "SELECT folderId AS statsFolderId,COUNT(_id)" + " AS statsCount" + " FROM " +Tables.NOTES
				+ " WHERE deleted=0 AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1) "
				+" GROUP BY folderId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS+";");
		// Counts tag links whose note is undeleted and in a visible calendar, grouped by tag.
		db.execSQL("CREATE VIEW "+ Views.NOTES_TAGS +" AS " + "SELECT tag_id AS statsTagId,COUNT(note_id)" + " AS statsCount" + " FROM " +Tables.NOTES_TAGS
				+ " WHERE note_id IN (SELECT _id FROM "+ Tables.NOTES +" WHERE deleted=0 AND calendar_id IN (SELECT _id FROM "+Tables.CALENDARS+" WHERE visible=1)) "
				+" GROUP BY tag_id");

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS_DETAILS+";");
		// Note and tag link details with the tag's title and color. Links to missing tags show
		// NULLs.
		db.execSQL("CREATE VIEW "+ Views.NOTES_TAGS_DETAILS +" AS " + "SELECT "
				+ "note_id,"
				+ Tables.NOTES_TAGS +".tag_id AS tag_id,"
				+ "tag_color,"
				+ "tag_title"
				+ " FROM " +Tables.NOTES_TAGS 
				+" LEFT JOIN " +Tables.TAGS
				+" ON " +"("+Tables.NOTES_TAGS+".tag_id"+"="+Tables.TAGS+"._id)" );
	}

	/**
	 * Each account carries its own task and note calendar ids, which the contexts and folders
	 * views copy onto their rows.
	 */
	private static void createAccountsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SYNC_ACCOUNTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "account_type INTEGER NOT NULL,"
				+ "enabled INTEGER NOT NULL DEFAULT 1,"
				+ "color INTEGER,"
				+ "username TEXT NOT NULL,"
				+ "lastSync INTEGER NOT NULL DEFAULT 0,"
				+ "lastServerChange INTEGER NOT NULL DEFAULT 0,"
				+ " taskCalendarId INTEGER,"
				+ " noteCalendarId INTEGER, "
				+ "syncPending INTEGER NOT NULL DEFAULT 0" 
				+ ");");

		// For every new account, adds a tags_sync row for each existing tag with dirty set to 1,
		// so all current tags are pushed on that account's next sync.
		db.execSQL("CREATE TRIGGER account_setup AFTER INSERT ON "
				+ Tables.SYNC_ACCOUNTS 
				+ " BEGIN "
				+ "INSERT INTO " + Tables.TAGS_SYNC + " (account_id,tag_id,dirty) "
						+ "SELECT new._id,_id,1 FROM " + Tables.TAGS + ";"	+ " END");

		// Removing an account deletes its tag sync rows, contexts, folders and attachments. The
		// context and folder deletes fire their own cleanup triggers, which reset the matching ids
		// on tasks and notes.
		db.execSQL("CREATE TRIGGER account_cleanup DELETE ON "
				+ Tables.SYNC_ACCOUNTS 
				+ " BEGIN "
		+"DELETE FROM " + Tables.TAGS_SYNC + " WHERE account_id=old._id;"
		+"DELETE FROM " + Tables.CONTEXTS + " WHERE context_account_id=old._id;"
		+"DELETE FROM " + Tables.FOLDERS + " WHERE folder_account_id=old._id;"
		+"DELETE FROM " + Tables.ATTACHMENTS + " WHERE account_id=old._id;"
		+ " END");

		// Seeds the local account: type 0 with an empty username, linked to the two calendars
		// createCalendarsTable inserted.
		ContentValues cv = new ContentValues();
		cv.put("account_type", 0);
		cv.put("color", 0xff336699);
		cv.put("username", "");

		// Matches the seed calendars by account_type 0 and item_type 0 for tasks and 1 for notes.
		// If none is found, 0 is stored.
		long taskCalendarId = getCalendarIdByTypes(db, 0, 0);
		cv.put("taskCalendarId", taskCalendarId);

		long noteCalendarId = getCalendarIdByTypes(db, 0, 1);
		cv.put("noteCalendarId", noteCalendarId);

		db.insert(Tables.SYNC_ACCOUNTS, null, cv);
	}
		
	/**
	 * account_id ties each attachment to a sync account so account_cleanup can remove it.
	 * parent_type and parent_id point to the owning task or note. contact_id optionally points
	 * into contacts.
	 */
	private static void createAttachmentsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTACHMENTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "account_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "parent_id INTEGER NOT NULL,"
				+ "type INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "contact_id INTEGER,"
				+ "data_uri TEXT" 
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS attachments_parent_type_id "
				+ "ON " + Tables.ATTACHMENTS	+ " (parent_type,parent_id)");

		// Deleting an attachment also deletes the contacts row it referenced, so contact rows live
		// only as long as their attachment.
		db.execSQL("CREATE TRIGGER accachment_cleanup DELETE ON "
				+ Tables.ATTACHMENTS 
				+ " BEGIN "
		+"DELETE FROM " + Tables.CONTACTS 
		+ " WHERE _id=old.contact_id;"
		+ " END");
	}

	/**
	 * Contacts hold a single vcard text, defaulting to empty, referenced from attachments by
	 * contact_id.
	 */
	private static void createContactsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTACTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "vcard TEXT NOT NULL DEFAULT ''" 
				+ ");");
	}
	
	/**
	 * Smart groups store a title, a predicate and its parsed form, and the entity they apply to,
	 * defaulting to 'Task'.
	 */
	private static void createSmartGroupsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SMART_GROUPS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "title TEXT NOT NULL,"
				+ "entity TEXT NOT NULL DEFAULT 'Task',"
				+ "predicate TEXT,"
				+ "predicate_parsed TEXT,"
				+ "icon TEXT" 
				+ ");");
	}
	
	/**
	 * Task templates mirror the task columns plus template_title and url, but have no has_alarm.
	 * Upgrades later add task_color, created_day, locAlarm and a second url column.
	 */
	private static void createTemplateTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASK_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT," 
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "url TEXT,"
				+ "template_title TEXT" 
				+ ");");
		
		// AUTOINCREMENT stops a deleted template's _id from being handed out again. Upgrade11to12
		// writes tag, icon and color data into template rows keyed by those ids.
		db.execSQL("CREATE TABLE " + Tables.EVENT_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "lastSynced INTEGER DEFAULT 0,"
				+ "calendar_id INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "eventLocation TEXT,"
				+ "description TEXT,"
				+ "eventColor INTEGER,"
				+ "eventStatus INTEGER,"
				+ "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "dtstart INTEGER,"
				+ "dtend INTEGER,"
				+ "eventTimezone TEXT,"
				+ "duration TEXT,"
				+ "allDay INTEGER NOT NULL DEFAULT 0,"
				+ "accessLevel INTEGER NOT NULL DEFAULT 0,"
				+ "availability INTEGER NOT NULL DEFAULT 0,"
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0,"
				+ "hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT," 
				+ "rdate TEXT,"
				+ "exrule TEXT," 
				+ "exdate TEXT," 
				+ "original_id INTEGER,"
				+ "original_sync_id TEXT,"
				+ "originalInstanceTime INTEGER,"
				+ "originalAllDay INTEGER,"
				+ "lastDate INTEGER,"
				+ "hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanModify INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
				+ "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
				+ "organizer STRING,"
				+ "eventEndTimezone TEXT,"
				+ "sync_data1 TEXT,"
				+ "sync_data2 TEXT,"
				+ "sync_data3 TEXT,"
				+ "sync_data4 TEXT,"
				+ "sync_data5 TEXT,"
				+ "sync_data6 TEXT,"
				+ "sync_data7 TEXT,"
				+ "sync_data8 TEXT,"
				+ "sync_data9 TEXT,"
				+ "sync_data10 TEXT,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT," 
				+ "template_title TEXT," 
				+ "url TEXT"
				+ ");");

	}
	
	/**
	 * Returns the _id of the first calendar matching both types, or 0 when none matches or the
	 * cursor is null.
	 */
	private static long getCalendarIdByTypes(SQLiteDatabase db, int accountType, int itemType) {
		Cursor c = db.query(Tables.CALENDARS, new String[]{"_id"}, 
				"account_type="+accountType + " AND item_type="+itemType, 
				null, null, null, null);
		long calendarId = 0;
		if(c!=null) {
			if(c.moveToFirst()) {
				calendarId = c.getLong(0);
			}
			c.close();
		}
		return calendarId;
	}

	
		
	
	//version  == 3
	private static class Upgrade2to3 implements Upgrader {
		/**
		 * Adds the two columns that view_tasks selects as task_color and created_day. Existing
		 * rows get 0.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.TASKS +" ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.TASKS +" ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
		}
		public int fromVersion() { return 2; }
		public int toVersion() { return 3; }
	}
	
	//version  == 4
	private static class Upgrade3to4 implements Upgrader {
		public void upgrade(SQLiteDatabase db) {
			// Adds the same two columns to task templates.
			db.execSQL("ALTER TABLE "+Tables.TASK_TEMPLATES +" ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.TASK_TEMPLATES +" ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
		}
		public int fromVersion() { return 3; }
		public int toVersion() { return 4; }
	}
	
	//version  == 5
	private static class Upgrade4to5 implements Upgrader {
		/**
		 * The only place view_task_alerts is created, so installs at any version of 4 or below get
		 * it through this step.
		 */
		public void upgrade(SQLiteDatabase db) {
			//to update view_task_alerts
			createTasksAlertsView(db);
		}
		public int fromVersion() { return 4; }
		public int toVersion() { return 5; }
	}
	//version  == 6
	private static class Upgrade5to6 implements Upgrader {
		public void upgrade(SQLiteDatabase db) {
			// Drops any account_update trigger and adds pin fields to notes, which view_notes and
			// the pinDay index use.
			db.execSQL("DROP TRIGGER IF EXISTS account_update;");
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN pinDate INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN pinDay INTEGER NOT NULL DEFAULT 0;");
		}
		public int fromVersion() { return 5; }
		public int toVersion() { return 6; }
	}
	
	//version == 11
	private static class Upgrade6to11 implements Upgrader {
		/**
		 * Recreates both setup triggers and adds delete triggers. Removing any tag link sets
		 * firstTagId to 0, even when other tags remain. For example, task 3 with tags 5 and 9
		 * (firstTagId 9) drops to 0 after the link to 5 is deleted.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TRIGGER IF EXISTS tasks_tags_setup;");
			db.execSQL("DROP TRIGGER IF EXISTS notes_tags_setup;");
					
			db.execSQL("CREATE TRIGGER tasks_tags_setup AFTER INSERT ON "
					+ Tables.TASKS_TAGS 
					+ " BEGIN " +
					"UPDATE " + Tables.TASKS
					+ " SET firstTagId=0 WHERE _id=new.task_id;" 
					+ "UPDATE "+ Tables.TASKS + " SET firstTagId=new.tag_id " 
					+ " WHERE _id=new.task_id;"
					+ " END");

			db.execSQL("CREATE TRIGGER notes_tags_setup AFTER INSERT ON "
					+ Tables.NOTES_TAGS 
					+ " BEGIN " +
					"UPDATE " + Tables.NOTES
					+ " SET firstTagId=0 WHERE _id=new.note_id;" + "UPDATE "
					+ Tables.NOTES + " SET firstTagId=new.tag_id " + 
					" WHERE _id=new.note_id;"
					+ " END");

			db.execSQL("CREATE TRIGGER tasks_tags_setup_delete DELETE ON "
					+ Tables.TASKS_TAGS 
					+ " BEGIN " 	+"UPDATE " + Tables.TASKS + " SET firstTagId=0 WHERE _id=old.task_id;"
					+ " END");

			db.execSQL("CREATE TRIGGER notes_tags_setup_delete DELETE ON "
					+ Tables.NOTES_TAGS 
					+ " BEGIN " + "UPDATE "	+ Tables.NOTES + " SET firstTagId=0 WHERE _id=old.note_id;"
					+ " END");
		}
		public int fromVersion() { return 6; }
		public int toVersion() { return 11; }
	}
	
	//version == 12
	private class Upgrade11to12 implements Upgrader {
		/**
		 * A non-static inner class because it needs mCtx for the content resolver. It adds
		 * template_icon and template_tags, then moves tag, icon and color data out of the two EXP
		 * tables.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.EVENT_TEMPLATES +" ADD COLUMN template_icon TEXT;");
			db.execSQL("ALTER TABLE "+Tables.EVENT_TEMPLATES +" ADD COLUMN template_tags TEXT;");
			
			try {
				HashMap<Long, ArrayList<Long>> tagsMap = new HashMap<Long, ArrayList<Long>>();
				HashMap<Long, ArrayList<Long>> templatesTagsMap = new HashMap<Long, ArrayList<Long>>();
				
				// Groups tag ids by event id, split by is_template. For example, rows (7,2,0),
				// (7,4,0) and (9,2,1) give tagsMap {7:[2,4]} and templatesTagsMap {9:[2]}.
				Cursor c = db.query(Tables.EXP_EVENTS_TAGS, new String[] {"event_id","tag_id","is_template"}, null, null, null,null, null);
				if(c!=null){
					while(c.moveToNext()) {
						long eventId = c.getLong(0);
						long tagId = c.getLong(1);
						boolean isTemplate = c.getInt(2) == 1;
						HashMap<Long, ArrayList<Long>> map = isTemplate?templatesTagsMap:tagsMap;
						
						if(!map.containsKey(eventId)) {
							ArrayList<Long> list = new ArrayList<Long>();
							list.add(tagId);
							map.put(eventId, list);
						} else {
							map.get(eventId).add(tagId);											
						}
					}
					c.close();
				}
				// Tags of real events go to the calendar provider through the content resolver.
				// Template tags stay local, in template_tags.
				ContentResolver cr =  mCtx.getContentResolver();
				for(long eventId : tagsMap.keySet()) {
					PICalendarContractUtils.saveEventTags(cr, eventId, tagsMap.get(eventId));
				}
	
				for(long templateId : templatesTagsMap.keySet()) {
					ContentValues cv = new ContentValues();
					cv.put("template_tags", Utils.listToString(templatesTagsMap.get(templateId)));
					// Stores the list as a single string built by Utils.listToString, keyed by
					// template id.
					db.update(Tables.EVENT_TEMPLATES, cv, "_id="+templateId, null);
				}
				
				// Empties events_tags only after both kinds of tags have been written, so a
				// failure earlier in this block leaves the old rows in place.
				db.delete(Tables.EXP_EVENTS_TAGS,null,null);
				
			} catch (Exception e) {
				// Any exception, including a query on a table this database lacks, is logged at
				// info level. The step still counts as applied and the chain moves on.
				GardaZaLog.logInfo(TAG,"Tags converting exception",e);
			}
			
			// Runs in its own try, so a failure while converting tags does not prevent the color
			// and icon conversion.
			try {
				HashMap<Long, Integer> colorsMap = new HashMap<Long, Integer>();
				HashMap<Long, String> iconsMap = new HashMap<Long, String>();

				HashMap<Long, Integer> templatesColorsMap = new HashMap<Long, Integer>();
				HashMap<Long, String> templatesIconsMap = new HashMap<Long, String>();

				Cursor c = db.query(Tables.EXP_EVENT_INFO, new String[] {"event_id","event_color","event_icon","is_template"}, null, null, null,null, null);
				if(c!=null){
					while(c.moveToNext()) {
						long templateId = c.getLong(0);
						// A NULL color reads as 0, and the check below skips 0, so only set colors
						// are migrated.
						int color = c.isNull(1)?0:c.getInt(1);
						String icon = c.getString(2);
						boolean isTemplate = c.getInt(3) == 1;
						
						HashMap<Long, Integer> colorsHash = isTemplate?templatesColorsMap:colorsMap;
						HashMap<Long, String> iconsHash = isTemplate?templatesIconsMap:iconsMap;
						
						if(color!=0) {
							colorsHash.put(templateId, color);
						}
						if(icon!=null) {
							iconsHash.put(templateId, icon);
						}
					}
					c.close();
				}
				// Colors and icons of real events are saved through the content resolver. Template
				// values go into the event_templates columns eventColor and template_icon.
				ContentResolver cr =  mCtx.getContentResolver();
				for(long eventId : colorsMap.keySet()) {
					PICalendarContractUtils.saveEventColor(cr, eventId, colorsMap.get(eventId));
				}
				for(long eventId : iconsMap.keySet()) {
					PICalendarContractUtils.saveEventIcon(cr, eventId, iconsMap.get(eventId));
				}

				for(long templateId : templatesColorsMap.keySet()) {
					ContentValues cv = new ContentValues();
					cv.put("eventColor", templatesColorsMap.get(templateId));
					db.update(Tables.EVENT_TEMPLATES, cv, "_id="+templateId, null);
				}

				for(long templateId : templatesIconsMap.keySet()) {
					ContentValues cv = new ContentValues();
					cv.put("template_icon", templatesIconsMap.get(templateId));
					db.update(Tables.EVENT_TEMPLATES, cv, "_id="+templateId, null);
				}
				// Empties event_info once every color and icon has been written.
				db.delete(Tables.EXP_EVENT_INFO,null,null);
				
			} catch (Exception e) {
				GardaZaLog.logInfo(TAG,"Icon/color converting exception",e);
			}
		}
		public int fromVersion() { return 11; }
		public int toVersion() { return 12; }
	}


	//version == 13
	private class Upgrade12to13 implements Upgrader {
		/**
		 * Non-static for mCtx. The conversion runs on a new thread and onUpgrade does not wait for
		 * it, so later upgrade steps and the version stamp can finish before the conversion does.
		 */
		public void upgrade(SQLiteDatabase db) {
			//update tags and icons in events in background
			Thread t = new Thread() {
				@Override
				public void run() {
					ContentResolver cr =  mCtx.getContentResolver();
					
					ArrayList<Long> eventsIds = new ArrayList<Long>();
					
					// Collects every event id first and closes the cursor, then converts events
					// one at a time.
					Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[]{"_id"}, null, null, null);
					if(c!=null) {
						while(c.moveToNext()) {
							eventsIds.add(c.getLong(0));
						}
						c.close();
					}
					
					// Separate try blocks per event and per kind of data mean one failed tag or
					// icon conversion is logged and the loop continues with the rest.
					for(long id : eventsIds) {
						try {
							long[] tags = PICalendarContractUtils.loadEventTagsAsLongOld(cr,id);
							if(tags!=null) {
								PICalendarContractUtils.saveEventTags(cr, id, tags);
							}
						} catch (Exception e) {
							GardaZaLog.logError(TAG,"Tag converting exception");
						} 
						
						try {
							String icon = PICalendarContractUtils.loadEventIconOld(cr, id);
							if(icon!=null) {
								PICalendarContractUtils.saveEventIcon(cr, id, icon);
							}
						} catch (Exception e) {
							GardaZaLog.logError(TAG,"Icon converting exception");
						} 
					}
				}
			};
			// Nothing keeps a reference to the thread or joins it.
			t.start();
		}
		public int fromVersion() { return 12; }
		public int toVersion() { return 13; }
	}
	
	//version == 14
	private static class Upgrade13to14 implements Upgrader {
		/**
		 * Performs no schema change but keeps the chain unbroken. Without it, onUpgrade would stop
		 * at 13.
		 */
		public void upgrade(SQLiteDatabase db) {
		}
		public int fromVersion() { return 13; }
		public int toVersion() { return 14; }
	}

	//version == 15
	private static class Upgrade14to15 implements Upgrader {
		/**
		 * Adds an index on notes.pinDay, the column added in Upgrade5to6.
		 */
		public void upgrade(SQLiteDatabase db) {
			//to update notes indexes
			db.execSQL("CREATE INDEX IF NOT EXISTS note_pin_day ON " + Tables.NOTES +	" (pinDay)");
		}
		public int fromVersion() { return 14; }
		public int toVersion() { return 15; }
	}

	//version == 18
	private static class Upgrade15to18 implements Upgrader {
		/**
		 * Adds completion and modification times to notes. Existing rows get 0.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN completedDate INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN completedDay INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN modifiedDate INTEGER NOT NULL DEFAULT 0;");
		}
		public int fromVersion() { return 15; }
		public int toVersion() { return 18; }
	}

	//version == 19
	private static class Upgrade18to19 implements Upgrader {
		/**
		 * Adds the reminderAdded flag to notes, defaulting to 0.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN reminderAdded INTEGER NOT NULL DEFAULT 0;");
		}
		public int fromVersion() { return 18; }
		public int toVersion() { return 19; }
	}
	
	//version == 20
	private static class Upgrade19to20 implements Upgrader {
		/**
		 * Adds alarm fields to notes, then builds view_notes, which needs every note column added
		 * so far.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN alarmTime INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.NOTES +" ADD COLUMN alarmStatus INTEGER NOT NULL DEFAULT 0;");
			// Must follow both ALTERs, because the view selects alarmTime and alarmStatus.
			createNotesView(db);
		}
		public int fromVersion() { return 19; }
		public int toVersion() { return 20; }
	}

	//version == 21
	private static class Upgrade20to21 implements Upgrader {
		/**
		 * Adds locAlarm to tasks and task templates, then rebuilds view_tasks, which selects it.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.TASKS +" ADD COLUMN locAlarm INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE "+Tables.TASK_TEMPLATES +" ADD COLUMN locAlarm INTEGER NOT NULL DEFAULT 0;");
			createTasksView(db);
		}
		public int fromVersion() { return 20; }
		public int toVersion() { return 21; }
	}

	//version == 22
	private static class Upgrade21to22 implements Upgrader {
		/**
		 * Recreates view_folders with the current definition, which filters out soft-deleted
		 * folders.
		 */
		public void upgrade(SQLiteDatabase db) {
			createFoldersView(db);
		}
		public int fromVersion() { return 21; }
		public int toVersion() { return 22; }
	}
	
	//version == 23
	private static class Upgrade22to23 implements Upgrader {
		/**
		 * Drops and recreates sync_error, so any stored errors are lost at this step.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS "+Tables.SYNC_ERROR+"; ");
			createErrorTable(db);
		}
		public int fromVersion() { return 22; }
		public int toVersion() { return 23; }
	}
	
	//version == 24
	private static class Upgrade23to24 implements Upgrader {
		/**
		 * Drops and recreates days_info, discarding its rows.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + Tables.DAYS_INFO + "; ");
			createDaysInfoTable(db);	
		}
		public int fromVersion() { return 23; }
		public int toVersion() { return 24; }
	}

	//version == 25
	private static class Upgrade24to25 implements Upgrader {
		/**
		 * Adds the two columns that getAllSyncErrors and getNewIssuesCount read into ModelError.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+Tables.SYNC_ERROR+" ADD COLUMN sync_email TEXT DEFAULT NULL;");
			db.execSQL("ALTER TABLE "+Tables.SYNC_ERROR+" ADD COLUMN sync_type TEXT DEFAULT NULL;");
		}
		public int fromVersion() { return 24; }
		public int toVersion() { return 25; }
	}

	//version == 26
	private static class Upgrade25to26 implements Upgrader {
		/**
		 * If the first statement throws, the view rebuild and the template column are skipped. The
		 * error is only logged, and the version still advances.
		 */
		public void upgrade(SQLiteDatabase db) {
			try {	
				db.execSQL("ALTER TABLE "+Tables.TASKS +" ADD COLUMN url TEXT DEFAULT NULL;");
				createTasksView(db);
				db.execSQL("ALTER TABLE "+Tables.TASK_TEMPLATES +" ADD COLUMN url TEXT DEFAULT NULL;");
			} catch (Exception e) {
				Log.e(TAG, "Update25to26.update()", e);
			}
		}
		public int fromVersion() { return 25; }
		public int toVersion() { return 26; }
	}

	//version == 27
	private static class Upgrade26to27 implements Upgrader {
		/**
		 * Rebuilds view_tasks and adds url to event templates inside one try block. A failure is
		 * logged and the chain continues.
		 */
		public void upgrade(SQLiteDatabase db) {
			try {	
				createTasksView(db);
				db.execSQL("ALTER TABLE "+Tables.EVENT_TEMPLATES +" ADD COLUMN url TEXT DEFAULT NULL;");
			} catch (Exception e) {
				Log.e(TAG, "Update25to26.update()", e);
			}
		}
		public int fromVersion() { return 26; }
		public int toVersion() { return 27; }
	}
	//version == 28
	private static class Upgrade27to28 implements Upgrader {
		/**
		 * Adds a reminders.action column and rebuilds view_tasks. On an exception the remaining
		 * statement is skipped and the chain continues.
		 */
		public void upgrade(SQLiteDatabase db) {
			try {	
				db.execSQL("ALTER TABLE "+Tables.REMINDERS +" ADD COLUMN action INTEGER NOT NULL DEFAULT 0;");
				createTasksView(db);
			} catch (Exception e) {
				Log.e(TAG, "Update25to26.update()", e);
			}
		}
		public int fromVersion() { return 27; }
		public int toVersion() { return 28; }
	}
	/**
	 * An instance field rather than static because Upgrade11to12 and Upgrade12to13 are inner
	 * classes that need the enclosing helper. Array order does not matter to onUpgrade, since
	 * every pass scans the whole array by fromVersion.
	 */
	private Upgrader[] UPGRADERS = new Upgrader[] {
			new Upgrade2to3(),
			new Upgrade3to4(),
			new Upgrade4to5(), 
			new Upgrade5to6(), 
			new Upgrade6to11(), 
			new Upgrade11to12(), 
			new Upgrade12to13(), 
			new Upgrade13to14(), 
			new Upgrade14to15(), 
			new Upgrade15to18(), 
			new Upgrade18to19(), 
			new Upgrade19to20(), 
			new Upgrade20to21(),
			new Upgrade21to22(),
			new Upgrade22to23(),
			new Upgrade23to24(),
			new Upgrade24to25(), 
			new Upgrade25to26(), 
			new Upgrade26to27(),
			new Upgrade27to28()
	};
}
