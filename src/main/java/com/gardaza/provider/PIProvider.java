/*
 * Serves the com.gardaza.data content URIs over one SQLite database. A static UriMatcher turns
 * each URI into an integer code, and the insert, update, delete and query overrides switch on that
 * code to pick a table or view, fill derived columns such as dirty, createdDate and the Julian day
 * columns, and run side effects such as rescheduling alarms, removing attachment files and keeping
 * per-account tag rows. Ordinary callers deleting from most tables only set deleted=1, and query
 * adds deleted=0 unless the code is exempt or the URI carries caller_is_syncadapter=true. Most
 * writes pass through sendUpdateNotification, which collects change records on a main-looper
 * Handler and sends one ACTION_DATA_CHANGED broadcast once writes pause. initialize must run
 * before any of this because it sets mDbHelper, mDb, the receivers and mAlarm; shutdown clears
 * them, and backup and restore do their file copies between the two.
 */
package com.gardaza.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.alerts.AlertService;
import com.gardaza.alerts.LocationReceiver;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.data.model.ModelSmartGroup;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PIProvider extends SQLiteContentProvider
{
    /**
     * Prefixed to the caller's selection in query() so rows soft-deleted by deleteInTransaction
     * stay hidden; the result reads deleted=0 AND (caller selection).
     */
    protected static final String SQL_WHERE_NOT_DELETED = "deleted=0";
    protected static final String GENERIC_ID = "_id";
    /**
     * Paired with a one-element argument array built from the URI's trailing id, which replaces
     * any selection the caller passed for *_ID codes.
     */
    protected static final String SQL_WHERE_ID = GENERIC_ID + "=?";

    /**
     * Subfolder of the app's files directory that holds attachment contents; getAttachmentFile,
     * getAllAttachmentFiles and openFile all resolve names inside it.
     */
    public static final String ATTACHMENTS_FOLDER = "attachments";

    /**
     * Set by initAlarm during initialize. Insert, update and delete call scheduleNextAlarm on it
     * for tasks and reminders, so those paths assume initialize has already run.
     */
    protected PIAlarmManager mAlarm;
    private Context mContext;
    /**
     * Used by notifyChange, and set as the notification target of every cursor built by the query
     * helper.
     */
    private ContentResolver mContentResolver;
    /**
     * Set in initialize and nulled by shutdown. query returns null while it is null, and
     * insertInTransaction calls initialize again when it finds it null.
     */
    private PIDatabaseHelper mDbHelper;
    /**
     * Lets shutdown unregister the receivers only once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean mReceiversRegistered = false;

    /**
     * One change record: the data type string passed to sendUpdateNotification and the affected
     * row id, or 0 for a multi-row write. It is Parcelable so that a list of records can travel in
     * the handler message's Bundle and in the broadcast's data extra.
     */
    public static class DataUpdateElement implements Parcelable
    {
        public String mDataType;
        public long mId;

        public DataUpdateElement(String dataType, long id)
        {
            mDataType = dataType;
            mId = id;
        }
        /**
         * Reads the fields in the order writeToParcel writes them, string first and long second.
         * Changing one side without the other corrupts every received record.
         */
        private DataUpdateElement(Parcel in)
        {
            mDataType = in.readString();
            mId = in.readLong();
        }

        /**
         * Creator that the Parcel machinery uses to rebuild records when a receiver reads the
         * broadcast's data extra.
         */
        public static final Parcelable.Creator<DataUpdateElement> CREATOR = new Parcelable.Creator<DataUpdateElement>()
        {
            public DataUpdateElement createFromParcel(Parcel in)
            {
                return new DataUpdateElement(in);
            }

            public DataUpdateElement[] newArray(int size)
            {
                return new DataUpdateElement[size];
            }
        };

        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(mDataType);
            dest.writeLong(mId);
        }

        /**
         * No file descriptors are written, so 0 is the required answer.
         */
        public int describeContents()
        {
            return 0;
        }
    }

    // Broadcast constants
    public static final String ACTION_DATA_CHANGED = "com.gardaza.provider.ACTION_DATA_CHANGED";
    /**
     * The only message code mBroadcastHandler handles; sendUpdateNotification uses it both to post
     * and to cancel the pending batch.
     */
    private static final int UPDATE_BROADCAST_MSG = 1;
    /**
     * Quiet period for ordinary writes. The broadcast goes out once no further write has arrived
     * for this long, because each write cancels and reposts the pending message.
     */
    private static final long UPDATE_BROADCAST_TIMEOUT_MILLIS   = DateUtils.SECOND_IN_MILLIS;  // 1 second
    /**
     * Quiet period when the writer presents itself as the sync adapter, so a long burst of sync
     * writes ends in one broadcast rather than many.
     */
    private static final long SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS   = 30 * DateUtils.SECOND_IN_MILLIS;  // 30 second

    // UriMatcher stuff
	private static final int TASKS = 1;
	/**
	 * Codes returned by sUriMatcher. Each *_ID code matches a numeric trailing segment that the
	 * write paths and query turn into an _id=? filter. The values are only compared with each
	 * other, so they need only be distinct.
	 */
	private static final int TASKS_ID = 2;
	private static final int TASKS_BY_DAY = 3;
	private static final int STATS_TASKS_FOLDERS = 4;
	private static final int STATS_TASKS_CONTEXTS = 5;
    private static final int STATS_TASKS_TAGS = 6;
	private static final int CALENDARS = 10;
	private static final int CALENDARS_ID = 11;
	private static final int CONTEXTS = 20;
	private static final int CONTEXTS_ID = 21;
	private static final int FOLDERS = 30;
	private static final int FOLDERS_ID = 31;
    private static final int TAGS = 40;
    private static final int TAGS_ID = 41;
    private static final int TASKS_TAGS = 50;
    private static final int NOTES = 70;
    private static final int NOTES_ID = 71;
    private static final int NOTES_TAGS = 80;
    private static final int STATS_NOTES_FOLDERS = 82;
    private static final int STATS_NOTES_TAGS = 83;
    /**
     * These codes are answered in query() from theme and preference storage through a one-row
     * MatrixCursor, and never touch the database.
     */
    private static final int THEME_ID = 1500;
    private static final int PREF_STRING_KEY = 1501;
    private static final int PREF_INT_KEY = 1502;
    private static final int PREF_BOOL_KEY = 1503;
    private static final int ACCOUNT = 100;
	private static final int ACCOUNT_ID = 101;
    private static final int ATTACHMENTS = 200;
    private static final int ATTACHMENTS_ID = 201;
    private static final int ATTACHMENTS_NAME = 202;
    private static final int REMINDERS = 210;
    private static final int REMINDERS_ID = 211;
    private static final int TASK_ALERTS = 220;
    private static final int TASK_ALERTS_ID = 221;
    private static final int SMART_GROUPS = 230;
    private static final int SMART_GROUPS_ID = 231;
    private static final int LOCATIONS = 240;
    private static final int LOCATIONS_ID = 241;
    private static final int ATTENDEES = 250;
    private static final int ATTENDEES_ID = 251;
    private static final int CONTACTS = 260;
    private static final int CONTACTS_ID = 261;
    /**
     * Calendar statistics tables. They have no *_ID form, and query also shows their deleted rows,
     * as it does for the stats codes.
     */
    private static final int CALENDAR_INFO = 300;
    private static final int DAYS_INFO = 301;
	/**
	 * Both are served through query(). BACKUP returns the path of a copy of the database file, and
	 * RESTORE overwrites the database file.
	 */
	private static final int BACKUP = 1000;
	private static final int RESTORE = 1001;
    private static final int EVENT_TEMPLATES = 500;
    private static final int EVENT_TEMPLATES_ID = 501;
    private static final int TASK_TEMPLATES = 502;
    private static final int TASK_TEMPLATES_ID = 503;

    /**
     * Command codes that only updateInTransaction acts on; they reschedule alarms and return 0
     * without writing rows.
     */
    private static final int SCHEDULE_ALARM = 2000;
    private static final int SCHEDULE_ALARM_REMOVE = 2001;

    /**
     * When true, sendUpdateNotification drops each notice and only increments
     * m_iSupressedNotifications. setSuppressDBNotifications resets that count whenever it sets the
     * flag.
     */
    private boolean m_bSuppressDBNotifications = false;
    private int m_iSupressedNotifications = 0;

	/**
	 * Read-only after the static block. A URI with no registered pattern yields
	 * UriMatcher.NO_MATCH, which no switch handles, so insert returns null, update and delete
	 * return 0, and query returns null.
	 */
	private static final UriMatcher sUriMatcher;
    /**
     * Used only when a caller's projection is the single column _count, which turns the query into
     * COUNT(*).
     */
    private static final HashMap<String, String> sCountProjectionMap;
	static
	{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.gardaza.data", "calendars", CALENDARS);
        sUriMatcher.addURI("com.gardaza.data", "calendars/#", CALENDARS_ID);
        sUriMatcher.addURI("com.gardaza.data", "calendar_info", CALENDAR_INFO);
        sUriMatcher.addURI("com.gardaza.data", "days_info", DAYS_INFO);

		sUriMatcher.addURI("com.gardaza.data", "tasks", TASKS);
		sUriMatcher.addURI("com.gardaza.data", "tasks/#", TASKS_ID);
		// Segments 2 and 3 are the begin and end day numbers that query() parses for TASKS_BY_DAY;
		// they are compared with the startDay, endDay and completedDay columns.
		sUriMatcher.addURI("com.gardaza.data", "tasks/whenbyday/*/*", TASKS_BY_DAY);
		sUriMatcher.addURI("com.gardaza.data", "tasksStatsFolders", STATS_TASKS_FOLDERS);
		sUriMatcher.addURI("com.gardaza.data", "tasksStatsContexts", STATS_TASKS_CONTEXTS);
        sUriMatcher.addURI("com.gardaza.data", "tasksStatsTags", STATS_TASKS_TAGS);
		sUriMatcher.addURI("com.gardaza.data", "contexts", CONTEXTS);
		sUriMatcher.addURI("com.gardaza.data", "contexts/#", CONTEXTS_ID);
		sUriMatcher.addURI("com.gardaza.data", "folders", FOLDERS);
		sUriMatcher.addURI("com.gardaza.data", "folders/#", FOLDERS_ID);
		sUriMatcher.addURI("com.gardaza.data", "tags", TAGS);
		sUriMatcher.addURI("com.gardaza.data", "tags/#", TAGS_ID);
        sUriMatcher.addURI("com.gardaza.data", "tasks_tags", TASKS_TAGS);
        sUriMatcher.addURI("com.gardaza.data", "notes", NOTES);
        sUriMatcher.addURI("com.gardaza.data", "notes/#", NOTES_ID);
        sUriMatcher.addURI("com.gardaza.data", "notes_tags", NOTES_TAGS);
        sUriMatcher.addURI("com.gardaza.data", "notesStatsFolders", STATS_NOTES_FOLDERS);
        sUriMatcher.addURI("com.gardaza.data", "notesStatsTags", STATS_NOTES_TAGS);
        sUriMatcher.addURI("com.gardaza.data", "sync_accounts", ACCOUNT);
		sUriMatcher.addURI("com.gardaza.data", "sync_accounts/#", ACCOUNT_ID);
        sUriMatcher.addURI("com.gardaza.data", "attachments", ATTACHMENTS);
        sUriMatcher.addURI("com.gardaza.data", "attachments/#", ATTACHMENTS_ID);
        // Served by openFile rather than query; the wildcard segment is the attachment file name.
        sUriMatcher.addURI("com.gardaza.data", "attachment_file/*", ATTACHMENTS_NAME);
        sUriMatcher.addURI("com.gardaza.data", "reminders", REMINDERS);
        sUriMatcher.addURI("com.gardaza.data", "reminders/#", REMINDERS_ID);
        sUriMatcher.addURI("com.gardaza.data", "task_alerts", TASK_ALERTS);
        sUriMatcher.addURI("com.gardaza.data", "task_alerts/#", TASK_ALERTS_ID);
        sUriMatcher.addURI("com.gardaza.data", "smartGroups", SMART_GROUPS);
        sUriMatcher.addURI("com.gardaza.data", "smartGroups/#", SMART_GROUPS_ID);
        sUriMatcher.addURI("com.gardaza.data", "locations", LOCATIONS);
        sUriMatcher.addURI("com.gardaza.data", "locations/#", LOCATIONS_ID);
        sUriMatcher.addURI("com.gardaza.data", "attendees", ATTENDEES);
        sUriMatcher.addURI("com.gardaza.data", "attendees/#", ATTENDEES_ID);
        sUriMatcher.addURI("com.gardaza.data", "contacts", CONTACTS);
        sUriMatcher.addURI("com.gardaza.data", "contacts/#", CONTACTS_ID);
        sUriMatcher.addURI("com.gardaza.data", "event_templates", EVENT_TEMPLATES);
        sUriMatcher.addURI("com.gardaza.data", "event_templates/#", EVENT_TEMPLATES_ID);
        sUriMatcher.addURI("com.gardaza.data", "task_templates", TASK_TEMPLATES);
        sUriMatcher.addURI("com.gardaza.data", "task_templates/#", TASK_TEMPLATES_ID);

        sUriMatcher.addURI("com.gardaza.data", "backup", BACKUP);
		sUriMatcher.addURI("com.gardaza.data", "restore", RESTORE);

        // The numeric segment is the theme id passed to ThemePrefs.
        sUriMatcher.addURI("com.gardaza.data", "theme/#", THEME_ID);
        // For the three pref codes the key is path segment 1, read from Prefs with the matching
        // type.
        sUriMatcher.addURI("com.gardaza.data", "prefString/*", PREF_STRING_KEY);
        sUriMatcher.addURI("com.gardaza.data", "prefInt/*", PREF_INT_KEY);
        sUriMatcher.addURI("com.gardaza.data", "prefBool/*", PREF_BOOL_KEY);

        // Command URIs used through update(), not real tables.
        sUriMatcher.addURI("com.gardaza.data", "schedule_alarms", SCHEDULE_ALARM);
        sUriMatcher.addURI("com.gardaza.data", "schedule_alarms_remove", SCHEDULE_ALARM_REMOVE);

        sCountProjectionMap = new HashMap<String, String>();
        sCountProjectionMap.put("_count", "COUNT(*)");
	}

    /**
     * Registered in initialize for four actions. A timezone change or the storage-OK signal starts
     * the timezone thread and reschedules alarms. A clock change only reschedules alarms. The
     * maintenance action runs doMaintenance directly on the thread that delivers the broadcast.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            GardaZaLog.logDebug("PIA3", "Provider:onReceive() " + action);
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
            {
                updateTimezoneDependentFields();
                mAlarm.scheduleNextAlarm(false);
            }
            else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action))
            {
                updateTimezoneDependentFields();
                mAlarm.scheduleNextAlarm(false);
            }
            else if (Intent.ACTION_TIME_CHANGED.equals(action))
            {
                mAlarm.scheduleNextAlarm(false);
            }
            else if ("com.gardaza.ACTION_DO_MAINTENANCE".equals(action))
            {
                // doMaintenance runs synchronously here, so all its database and resolver work
                // happens inside onReceive.
                doMaintenance();
            }
        }
    };

    /**
     * Stores sync errors sent by the sync service as rows of sync_error. The message comes from
     * the text extra, or from a string resource id in stringResource when text is absent; type and
     * email come from their own extras.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = null, type = null, email = null;
            if(intent.hasExtra("text"))
                message = intent.getStringExtra("text");
            else if(intent.hasExtra("stringResource"))
                message = context.getString(intent.getIntExtra("stringResource", 0));
            if(intent.hasExtra("type"))
                type = intent.getStringExtra("type");
            if(intent.hasExtra("email"))
                email = intent.getStringExtra("email");
            // A row is written only when message, type and email are all present. An intent
            // missing any of them is ignored without logging.
            if(message != null && type != null && email != null)
            {
                GardaZaLog.logError("ERROR", message);
                insetSyncError(message, type, email);
            }
        }
    };

    /**
     * Last instance that ran initialize. It is null until then, so getInstance callers must handle
     * null.
     */
    private static PIProvider mInstance = null;

    public static PIProvider getInstance() { return mInstance; }
    /**
     * Creates the attachments folder if it is missing, then returns a File for the given name
     * inside it without creating the file. Example: the name abc.jpg gives <files
     * dir>/attachments/abc.jpg.
     */
    public static File getAttachmentFile(Context c, String uri)
    {
        String sFilesDir = c.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER;
        File dir = new File(sFilesDir);
        if(!dir.exists())
        {
            // mkdir creates one level only; its parent is the app files directory returned by
            // getFilesDir.
            dir.mkdir();
        }
        sFilesDir = c.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER + "/" + uri;
        return new File(sFilesDir);
    }
    /**
     * Failures are logged, not thrown, and a false return from File.delete is ignored, so callers
     * cannot tell whether the file existed.
     */
    public static void deleteAttachmentFile(Context c, String uri)
    {
        try
        {
            getAttachmentFile(c, uri).delete();
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "", e);
        }
    }
    /**
     * Returns bare file names rather than paths, matching the trailing segments of data_uri
     * values. Returns an empty array when the folder has never been created.
     */
    public static String[] getAllAttachmentFiles(Context c)
    {
        String sFilesDir = c.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER;
        File dir = new File(sFilesDir);
        if(!dir.exists())
            return new String[0];
        return dir.list();
    }

	/**
	 * super.onCreate runs first, then initialize. A RuntimeException during start-up is logged and
	 * turned into a false result instead of propagating.
	 */
	@Override
	public boolean onCreate()
	{
        super.onCreate();
		// Single place to start
        try
        {
            GardaZaLog.logDebug("PIA3", "PIProvider.onCreate()");
            return initialize();
        }
        catch (RuntimeException e)
        {
            GardaZaLog.logError("PIA3", "Cannot start provider", e);
        }

        return false;
	}

    /**
     * Reuses an existing alarm manager when there is one, so the repeated initialize calls from
     * backup and restore keep the same instance. It then schedules the next alarm right away.
     */
    protected void initAlarm()
    {
        mAlarm = getOrCreateAlarmManager();
        mAlarm.getScheduleNextAlarmWakeLock();
        mAlarm.scheduleNextAlarm(false);
    }

    /**
     * synchronized so that two threads cannot both see null and build two managers.
     */
    synchronized PIAlarmManager getOrCreateAlarmManager()
    {
        if (mAlarm == null)
        {
            mAlarm = new PIAlarmManager(mContext);
        }
        return mAlarm;
    }

    /**
     * Unregisters both receivers only if initialize registered them, closes the database helper
     * and clears mDbHelper and mDb. doBackup and doRestore call this before copying the database
     * file and call initialize afterwards; between those calls query returns null.
     */
    @Override
    public void shutdown()
    {
        GardaZaLog.logDebug("PIA3", "PIProvider.shutdown()");
        Log.d("PIA3", "PIProvider.shutdown()");
        if (mReceiversRegistered)
        {
            mContext.unregisterReceiver(mIntentReceiver);
            mContext.unregisterReceiver(errorReceiver);
            mReceiversRegistered = false;
        }
        if (mDbHelper != null)
        {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
    }

    /**
     * Order matters: the context, resolver, helper and writable mDb are set first because the
     * receivers, the post-initialize thread and initAlarm may use them. Called from onCreate, from
     * doBackup and doRestore after shutdown, and from insertInTransaction when the helper is null.
     * Each call registers the receivers again, which is why shutdown clears mReceiversRegistered.
     */
    private boolean initialize()
    {
        GardaZaLog.logDebug("PIA3", "PIProvider.initialize()");
        Log.d("PIA3", "PIProvider.initialize()");
        // Points getInstance at this provider before anything else, so code reached during
        // start-up already sees it.
        mInstance = this;
        mContext = getContext();
        mContentResolver = mContext.getContentResolver();
        mDbHelper = (PIDatabaseHelper)getDatabaseHelper();
        // Opening the writable database here provides mDb, which the write paths, handleTaskQuery
        // and doMaintenance use directly.
        mDb = mDbHelper.getWritableDatabase();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction("com.gardaza.ACTION_DO_MAINTENANCE");
        mContext.registerReceiver(mIntentReceiver, filter);
        // Error intents from the sync service go to errorReceiver, which writes them to
        // sync_error.
        mContext.registerReceiver(errorReceiver, new IntentFilter("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR"));
        mReceiversRegistered = true;
        postInitialize();
        initAlarm();
        return true;
    }
    /**
     * Starts PostInitializeThread at background priority; the method is protected so a subclass
     * can replace the post-start work.
     */
    protected void postInitialize()
    {
        PostInitializeThread run = new PostInitializeThread();
        run.start();
    }
    /**
     * Called from mIntentReceiver. The work runs on a new background thread so onReceive returns
     * at once.
     */
    protected void updateTimezoneDependentFields()
    {
        TimezoneCheckerThread run = new TimezoneCheckerThread();
        run.start();
    }

    private void doUpdateTimezoneDependentFields()
    {
    }

	/**
	 * Returns the shared PIDatabaseHelper instance; initialize casts the helper to
	 * PIDatabaseHelper to reach getInserter.
	 */
	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context)
	{
		return PIDatabaseHelper.getInstance(context);
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * Applies all operations inside one transaction on mDb, so either every operation commits or
	 * none does. Each result is stored in results, and the same array is passed to later
	 * operations for back references.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
	{
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];

		mDb.beginTransaction();
		try
		{
			int i = 0;
			for (ContentProviderOperation operation : operations)
			{
				// Java evaluates the index results[i] before ++i. So operation k, counting from 0,
				// writes results[k] and receives k + 1 as its back-reference count.
				results[i] = operation.apply(this, results, ++i);
			}
			// Reached only if no operation threw; otherwise endTransaction in the finally block
			// rolls back.
			mDb.setTransactionSuccessful();
		}
		catch (OperationApplicationException e)
		{
			GardaZaLog.logDebug("PIA3", "batch failed: " + e.getLocalizedMessage());
			// Rethrown unchecked because this override declares no checked exceptions; the finally
			// block still ends, and so rolls back, the transaction.
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			mDb.endTransaction();
		}

		return results;
	}

    /**
    * Data changed broadcast manager
    */
    static ArrayList<DataUpdateElement> mLastDataUpdateInfo = new ArrayList<DataUpdateElement>();
    /**
     * Runs on the main looper. When a batch's delayed message finally fires, it broadcasts the
     * collected records and stops EmptyService, which sendUpdateNotification started when the
     * batch opened.
     */
    private final Handler mBroadcastHandler = new Handler(Looper.getMainLooper()) {
      @Override
        public void handleMessage(final Message msg) {
        final Context c = mContext;
        if(msg.what == UPDATE_BROADCAST_MSG)
        {
            final Bundle b = msg.getData();
            final ArrayList<Parcelable> l = b.getParcelableArrayList("data");
            doSendUpdateNotification(l);
            c.stopService(new Intent(c, EmptyService.class));
        }
      }
    };

    /**
     * Only collection codes insert; *_ID and special codes fall through with id 0. updateDirty and
     * updateCreatedDate fill default columns first, then the matching case inserts through the
     * helper's inserter, applies side effects and queues a change notice. Returns the URI with the
     * new id appended, or null for a non-positive id.
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter)
    {

    	final int match = sUriMatcher.match(uri);
        long id = 0;

    	// After shutdown the helper is null; an insert then reopens everything rather than
    	// failing, unlike query.
    	if(mDbHelper == null)
    	{
    		Log.d("PIA3", "PIProvider.insertInTransaction() mDbHelper is null");
    		initialize();
        }
   		// Defaults go in before the switch, so every case already sees dirty and createdDate set
   		// for the codes those helpers cover.
   		updateDirty(match, values);
   		updateCreatedDate(match, values);

    	switch (match)
    	{
            case CALENDARS:
                id = mDbHelper.getInserter("calendars").insert(values);
                sendUpdateNotification("calendars", id, callerIsSyncAdapter);
                break;
            case TASKS:
                // Derives startDay, endDay, completedDay and the raw date strings before the row
                // is written.
                updateTaskDates(values);
                id = mDbHelper.getInserter("tasks").insert(values);
                sendUpdateNotification("tasks", id, callerIsSyncAdapter);
                break;
            case CONTEXTS:
                id = mDbHelper.getInserter("contexts").insert(values);
                sendUpdateNotification("contexts", id, callerIsSyncAdapter);
                break;
            case FOLDERS:
                id = mDbHelper.getInserter("folders").insert(values);
                sendUpdateNotification("folders", id, callerIsSyncAdapter);
                break;
            case TAGS:
                // Tags keep their sync state per account in tags_sync, so _sync_id and dirty are
                // taken out of values and deleted is dropped. updateDirty has already put dirty=1
                // when the caller gave none, so syncStatus is the caller's value or 1.
                String syncId = null;
                if(values.containsKey("_sync_id"))
                {
                    syncId = values.getAsString("_sync_id");
                    values.remove("_sync_id");
                }
                int syncStatus = 0;
                if(values.containsKey("deleted")) values.remove("deleted");
                if(values.containsKey("dirty"))
                {
                    syncStatus = values.getAsInteger("dirty");
                    values.remove("dirty");
                }
                String accountId = uri.getQueryParameter("account_id");
                // If only sync columns were supplied, nothing is inserted into tags and id stays
                // 0, which also makes the method return null.
                if (values.size() != 0)
                    id = mDbHelper.getInserter("tags").insert(values);
                else
                    id = 0;
                // Creates one tags_sync row per sync account, each with dirty=1, so every account
                // will push the new tag.
                mDb.execSQL("INSERT INTO tags_sync(account_id,tag_id,dirty) " +
                    "SELECT _id," + id + ",1 " +
                    "FROM sync_accounts");
                // A sync adapter inserting a tag it already knows passes account_id and _sync_id;
                // that account's row then gets the sync id and the dirty value. Example: with
                // accounts 3 and 5, account_id=3, dirty 0 and new tag id 12, row (3,12) is clean
                // with the sync id and row (5,12) stays dirty.
                if(accountId != null && syncId != null)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("_sync_id", syncId);
                    cv.put("dirty", syncStatus);
                    mDb.update("tags_sync", cv,
                        "account_id=? AND " +
                        "tag_id=" + id, new String[] {accountId});
                }
                sendUpdateNotification("tags", id, callerIsSyncAdapter);
                break;
            case TASKS_TAGS:
                id = mDbHelper.getInserter("tasks_tags").insert(values);
                sendUpdateNotification("tasks_tags", id, callerIsSyncAdapter);
                break;
            case NOTES:
                if(!values.containsKey("createdDate"))
                    values.put("createdDate", System.currentTimeMillis());
                updateNoteDates(values);
                id = mDbHelper.getInserter("notes").insert(values);
                sendUpdateNotification("notes", id, callerIsSyncAdapter);
                break;
            case NOTES_TAGS:
                id = mDbHelper.getInserter("notes_tags").insert(values);
                sendUpdateNotification("notes_tags", id, callerIsSyncAdapter);
                break;
            case ACCOUNT:
                id = mDbHelper.getInserter("sync_accounts").insert(values);
                sendUpdateNotification("sync_accounts", id, callerIsSyncAdapter);
                break;
            case ATTACHMENTS:
                id = mDbHelper.getInserter("attachments").insert(values);
                break;
            case REMINDERS:
                id = mDbHelper.getInserter("reminders").insert(values);
                // A task reminder, parent_type 1, flags its task with has_alarm=1. If parent_type
                // is missing, getAsInteger returns null and unboxing throws; the empty catch lets
                // the insert stand.
                try
                {
                    // reminder of a task
                    if(values.getAsInteger("parent_type") == 1)
                    {
                        String task_id = values.getAsString("parent_id");
                        ContentValues cv = new ContentValues();
                        cv.put("has_alarm", 1);
                        mDb.update("tasks", cv, "_id=" + task_id, null);
                    }
                }
                catch(Exception e)
                {}
                // Reminders change alarm timing, so after every reminder insert the next alarm is
                // rescheduled and the alert notification is refreshed.
                mAlarm.scheduleNextAlarm(false);
                sendUpdateNotification("reminders", id, callerIsSyncAdapter);
                AlertService.updateAlertNotification(mContext);
                break;
            case TASK_ALERTS:
                id = mDbHelper.getInserter("task_alerts").insert(values);
                break;
            case SMART_GROUPS:
                // predicate_parsed is recomputed from predicate on every write that sets
                // predicate, which keeps the stored filter in step with it.
                if(values.containsKey("predicate"))
                    values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
                id = mDbHelper.getInserter("smart_groups").insert(values);
                sendUpdateNotification("smartGroups", id, callerIsSyncAdapter);
                break;
            case LOCATIONS:
                id = mDbHelper.getInserter("locations").insert(values);
                sendUpdateNotification("locations", id, callerIsSyncAdapter);
                // Location reminders are registered again so that the new location is watched.
                LocationReceiver.registerReminders(mContext);
                break;
            case ATTENDEES:
                id = mDbHelper.getInserter("attendees").insert(values);
                sendUpdateNotification("attendees", id, callerIsSyncAdapter);
                break;
            // Inserts into contacts, calendar_info, attachments and task_alerts queue no change
            // notice.
            case CONTACTS:
                id = mDbHelper.getInserter("contacts").insert(values);
                break;
            case CALENDAR_INFO:
                id = mDbHelper.getInserter("calendar_info").insert(values);
                break;
            case DAYS_INFO:
                id = mDbHelper.getInserter("days_info").insert(values);
                // days_info always uses the short delay, whatever the caller passes as
                // callerIsSyncAdapter.
                sendUpdateNotification("days_info", id, false);
                break;
            case EVENT_TEMPLATES:
                id = mDbHelper.getInserter("event_templates").insert(values);
                sendUpdateNotification("event_templates", id, callerIsSyncAdapter);
                break;
            case TASK_TEMPLATES:
                id = mDbHelper.getInserter("task_templates").insert(values);
                sendUpdateNotification("task_templates", id, callerIsSyncAdapter);
                break;
    	}
    	// A non-positive id gives null. This happens for an unmatched URI, for a code without an
    	// insert case, and for a tags insert with no tag columns.
    	if (id <= 0) return null;
    	return ContentUris.withAppendedId(uri, id);
    }

	/**
	 * For *_ID codes, the caller's selection and arguments are replaced by _id=? with the trailing
	 * id, and that id is kept in idItem for the notice. Collection codes use the caller's
	 * selection and report id 0. Returns the number of rows changed by the last update in the
	 * case.
	 */
	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		final int match = sUriMatcher.match(uri);
		int count = 0;
        long idItem = 0;
		switch (match) {
			case TASKS_ID:
			case CALENDARS_ID:
			case FOLDERS_ID:
			case CONTEXTS_ID:
			case TAGS_ID:
			case ACCOUNT_ID:
            case ATTACHMENTS_ID:
            case REMINDERS_ID:
            case TASK_ALERTS_ID:
            case NOTES_ID:
            case SMART_GROUPS_ID:
            case LOCATIONS_ID:
            case ATTENDEES_ID:
            case CONTACTS_ID:
            case EVENT_TEMPLATES_ID:
            case TASK_TEMPLATES_ID:
                // UriMatcher's # pattern only matches digits, so parseLong succeeds for ids within
                // the long range.
                String arg = uri.getLastPathSegment();
                selection = SQL_WHERE_ID;
                selectionArgs = new String[] {arg};
                idItem = Long.parseLong(arg);
                break;
		}

        // The next statement marks rows dirty unless the code is a stats or account code.
        // updateDirty also skips codes outside its own list and keeps any dirty value the caller
        // set.
        Log.e("updateInTransaction: ", "=> " + match);

		//
		if(match != STATS_TASKS_FOLDERS && match != STATS_TASKS_CONTEXTS && match != STATS_TASKS_TAGS && match != STATS_NOTES_FOLDERS && match != STATS_NOTES_TAGS && match != ACCOUNT && match != ACCOUNT_ID) updateDirty(match, values);
		//
		switch (match) {
			case TASKS:
			case TASKS_ID:
				// Date-derived columns are refreshed for whatever date fields the update carries,
				// and location reminders are registered again after any task change.
				updateTaskDates(values);
				count = mDb.update("tasks", values, selection, selectionArgs);
                sendUpdateNotification("tasks", idItem, callerIsSyncAdapter);
                LocationReceiver.registerReminders(mContext);
				break;
            case CALENDARS:
            case CALENDARS_ID:
                count = mDb.update("calendars", values, selection, selectionArgs);
                // A calendar colour change is copied to every account whose task or note calendar
                // is among the updated calendars. The caller's selection is reused inside each
                // subquery, so the same selectionArgs apply. Example: calendars/7 with a new
                // colour recolours the accounts whose taskCalendarId or noteCalendarId is 7.
                if(values.containsKey("calendar_color"))
                {
                    // keep the account color in line with its calendars
                    ContentValues cvColor = new ContentValues();
                    cvColor.put("color", values.getAsInteger("calendar_color"));
                    mDb.update("sync_accounts", cvColor, "taskCalendarId IN (SELECT _id FROM calendars WHERE " + selection + ")", selectionArgs);
                    mDb.update("sync_accounts", cvColor, "noteCalendarId IN (SELECT _id FROM calendars WHERE " + selection + ")", selectionArgs);
                }
                sendUpdateNotification("calendars", idItem, callerIsSyncAdapter);
                break;
            case NOTES:
            case NOTES_ID:
                updateNoteDates(values);
                count = mDb.update("notes", values, selection, selectionArgs);
                sendUpdateNotification("notes", idItem, callerIsSyncAdapter);
                break;
			case CONTEXTS:
			case CONTEXTS_ID:
				count = mDb.update("contexts", values, selection, selectionArgs);
                sendUpdateNotification("contexts", idItem, callerIsSyncAdapter);
				break;
			case FOLDERS:
			case FOLDERS_ID:
				count = mDb.update("folders", values, selection, selectionArgs);
                sendUpdateNotification("folders", idItem, callerIsSyncAdapter);
				break;
            case TAGS:
            case TAGS_ID:
                // dirty, deleted and _sync_id belong to tags_sync, not tags, so they move into cv;
                // whatever remains in values updates the tags table itself.
                ContentValues cv = new ContentValues();
                if(values.containsKey("dirty"))
                {
                    cv.put("dirty", values.getAsInteger("dirty"));
                    values.remove("dirty");
                }
                if(values.containsKey("deleted"))
                {
                    cv.put("deleted", values.getAsInteger("deleted"));
                    values.remove("deleted");
                }
                if(values.containsKey("_sync_id"))
                {
                    cv.put("_sync_id", values.getAsString("_sync_id"));
                    values.remove("_sync_id");
                }
                // the sync adapter updates only the sync record of its own account
                String accountId = null;
                // The account_id placeholder is the last one in the WHERE text, so its value is
                // appended after the caller's arguments. Without account_id nothing in tags_sync
                // changes.
                if(callerIsSyncAdapter)
                {
                    accountId = uri.getQueryParameter("account_id");
                    if (cv.size() != 0 && accountId != null)
                    {
                        count = mDb.update("tags_sync", cv,
                            "tag_id IN (SELECT _id FROM tags" + (TextUtils.isEmpty(selection) ? "":(" WHERE " + selection)) + ") AND " +
                            "account_id=?",
                            appendArg(selectionArgs, accountId));
                    }
                }
                else
                {
                    // Ordinary callers cannot set a sync id. Their dirty and deleted flags apply
                    // to every account's row for the tags matched through view_tags.
                    if(cv.containsKey("_sync_id"))
                    {
                        cv.remove("_sync_id");
                    }
                    if (cv.size() != 0)
                    {
                        count = mDb.update("tags_sync", cv,
                            "tag_id IN (SELECT _id FROM view_tags" + (TextUtils.isEmpty(selection) ? "":(" WHERE " + selection)) + ")",
                            selectionArgs);
                    }
                }
                // Tag columns update the tags table, and count then reflects that update rather
                // than the tags_sync one.
                if (values.size() != 0)
                {
                    count = mDb.update("tags", values, selection, selectionArgs);
                    // accountId is only set on the sync path, so when a sync adapter changes tag
                    // columns, the other accounts' rows are left dirty and those accounts will
                    // push the change.
                    if(accountId != null)
                    {
                        // mark the tag dirty for all other accounts
                        cv = new ContentValues();
                        cv.put("dirty", 1);
                        mDb.update("tags_sync", cv,
                            "tag_id IN (SELECT _id FROM tags" + (TextUtils.isEmpty(selection) ? "":(" WHERE " + selection)) + ") AND " +
                            "account_id!=?",
                            appendArg(selectionArgs, accountId));
                    }
                }
                sendUpdateNotification("tags", idItem, callerIsSyncAdapter);
                break;
			case ACCOUNT:
			case ACCOUNT_ID:
				// Account updates skip updateDirty. A colour change is copied to both calendars
				// that each matched account points at.
				count = mDb.update("sync_accounts", values, selection, selectionArgs);
                if(values.containsKey("color"))
                {
                    try
                    {
                        cv = new ContentValues();
                        cv.put("calendar_color", values.getAsInteger("color"));
                        // The caller's selection appears twice in this WHERE, so its arguments are
                        // doubled. Example: _id=? with [4] becomes [4, 4]. Any failure here is
                        // swallowed, and the account update stands.
                        mDb.update("calendars", cv, "_id IN (SELECT taskCalendarId FROM sync_accounts WHERE " + selection + ") " +
                            "OR _id IN (SELECT noteCalendarId FROM sync_accounts WHERE " + selection + ")",
                            selectionArgs == null ? null : Utils.combine(new String[][]{selectionArgs, selectionArgs}));
                    }
                    catch(Exception e) {}
                }
                sendUpdateNotification("sync_accounts", idItem, callerIsSyncAdapter);
                break;
            case ATTACHMENTS:
            case ATTACHMENTS_ID:
                count = mDb.update("attachments", values, selection, selectionArgs);
                sendUpdateNotification("attachments", idItem, callerIsSyncAdapter);
                break;
            case REMINDERS:
            case REMINDERS_ID:
                // Alerts are cleared for the tasks that the matched reminders point at before the
                // update, so if parent_id changes, the old task's alerts are the ones removed.
                // Afterwards has_alarm is recomputed for all tasks and alarms are rescheduled.
                deleteTaskAlarms(selection, selectionArgs);
                count = mDb.update("reminders", values, selection, selectionArgs);
                updateTasksHasAlarm();
                mAlarm.scheduleNextAlarm(false);
                sendUpdateNotification("reminders", idItem, callerIsSyncAdapter);
                AlertService.updateAlertNotification(mContext);
                break;
            case TASK_ALERTS:
            case TASK_ALERTS_ID:
                count = mDb.update("task_alerts", values, selection, selectionArgs);
                break;
            case SMART_GROUPS:
            case SMART_GROUPS_ID:
                if(values.containsKey("predicate"))
                    values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
                count = mDb.update("smart_groups", values, selection, selectionArgs);
                sendUpdateNotification("smartGroups", idItem, callerIsSyncAdapter);
                break;
            case LOCATIONS:
            case LOCATIONS_ID:
                count = mDb.update("locations", values, selection, selectionArgs);
                sendUpdateNotification("locations", idItem, callerIsSyncAdapter);
                break;
            //
            case ATTENDEES:
            case ATTENDEES_ID:
                count = mDb.update("attendees", values, selection, selectionArgs);
                sendUpdateNotification("attendees", idItem, callerIsSyncAdapter);
                LocationReceiver.registerReminders(mContext);
                break;
            //
            case CONTACTS:
            case CONTACTS_ID:
                count = mDb.update("contacts", values, selection, selectionArgs);
                break;
            case CALENDAR_INFO:
                count = mDb.update("calendar_info", values, selection, selectionArgs);
                break;
            case DAYS_INFO:
                count = mDb.update("days_info", values, selection, selectionArgs);
                // days_info notices carry the affected row count in the id slot, not a row id.
                sendUpdateNotification("days_info", count, false);
                break;
            case EVENT_TEMPLATES:
            case EVENT_TEMPLATES_ID:
                count = mDb.update("event_templates", values, selection, selectionArgs);
                sendUpdateNotification("event_templates", idItem, callerIsSyncAdapter);
                break;
            case TASK_TEMPLATES:
            case TASK_TEMPLATES_ID:
                count = mDb.update("task_templates", values, selection, selectionArgs);
                sendUpdateNotification("task_templates", idItem, callerIsSyncAdapter);
                break;
            // Command URIs. values is never read, because updateDirty tests the code before
            // touching values, and 0 is returned.
            case SCHEDULE_ALARM:
                mAlarm.scheduleNextAlarm(false);
                break;
            case SCHEDULE_ALARM_REMOVE:
                mAlarm.scheduleNextAlarm(true);
                break;
		}
		return count;
	}

    /**
     * Writes one sync_error row stamped with the current time. Returns 0 when the provider has
     * been shut down or the insert throws; otherwise returns the new row id narrowed to int.
     */
    public int insetSyncError(String mess, String type, String email)
    {
        int newId = 0;
        //
        if(mDbHelper == null) return 0;
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("error_message", mess);
            cv.put("sync_type", type);
            cv.put("sync_email", email);
            cv.put("createdDate", System.currentTimeMillis());
            newId = (int)mDbHelper.getInserter("sync_error").insert(cv);
        }
        catch(Exception e) { GardaZaLog.logError("PIA3", "insertSyncError()", e); }

        return newId;
    }

    /**
     * Works in two passes. For ordinary callers, tables with a deleted column are soft-deleted by
     * setting deleted=1, and isMarkedDeleted is set. If nothing was soft-deleted, because the
     * caller is a sync adapter or the code has no soft-delete case, rows are really removed.
     * Example: a user deleting notes/5 hides it from queries, while a sync adapter deleting
     * notes/5 removes it.
     */
    @Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		final int match = sUriMatcher.match(uri);
        Log.e("reached", "here=>"+match);
        long idItem = 0;
        String arg = null;
		int count = 0;
        boolean isMarkedDeleted = false;
		switch (match) {
            case TASKS_ID:
            case CALENDARS_ID:
			case FOLDERS_ID:
			case CONTEXTS_ID:
            case TAGS_ID:
            case ACCOUNT_ID:
            case ATTACHMENTS_ID:
            case REMINDERS_ID:
            case TASK_ALERTS_ID:
            case NOTES_ID:
            case SMART_GROUPS_ID:
            case LOCATIONS_ID:
            case ATTENDEES_ID:
            case CONTACTS_ID:
            case EVENT_TEMPLATES_ID:
            case TASK_TEMPLATES_ID:
				// One item
				arg = uri.getLastPathSegment();
				selection = SQL_WHERE_ID;
				selectionArgs = new String[] {arg};
                // The trailing id is also kept in idItem so the change notice names the row.
                idItem = Long.parseLong(selectionArgs[0]);
                break;
		}
        // user deletions only set the deleted flag
        if (!callerIsSyncAdapter)
        {
		    ContentValues cv = new ContentValues();
		    cv.put("deleted", 1);

            switch (match)
            {
                case TASKS:
                case TASKS_ID:
                    // reset parentId of the subtasks of deleted tasks
                    ArrayList<String> arToClear = new ArrayList<String>();
                    Cursor crDelete = mDb.query("tasks", new String[] {"_id"}, selection, selectionArgs, null, null, null);
                    if(crDelete != null)
                    {
                        while(crDelete.moveToNext())
                        {
                            arToClear.add(crDelete.getString(0));
                        }
                        crDelete.close();
                    }
                    // Subtasks of the deleted tasks become top-level and dirty. Example: deleting
                    // tasks/10 while tasks 11 and 12 have parentId 10 sets both to parentId 0 and
                    // dirty 1, then gives task 10 deleted=1.
                    if(arToClear.size() != 0)
                    {
                        ContentValues cv1 = new ContentValues();
                        cv1.put("parentId", 0);
                        cv1.put("dirty", 1);
                        mDb.update("tasks", cv1, "parentId IN (" + Utils.listStrToString(arToClear) + ")", null);
                    }
                    //
                    count = mDb.update("tasks", cv, selection, selectionArgs);
                    sendUpdateNotification("tasks", idItem, callerIsSyncAdapter);
                    mAlarm.scheduleNextAlarm(false);
                    isMarkedDeleted = true;
                    break;
                case CONTEXTS:
                case CONTEXTS_ID:
                    count = mDb.update("contexts", cv, selection, selectionArgs);
                    sendUpdateNotification("contexts", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case FOLDERS:
                case FOLDERS_ID:
                    count = mDb.update("folders", cv, selection, selectionArgs);
                    sendUpdateNotification("folders", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case NOTES:
                case NOTES_ID:
                    count = mDb.update("notes", cv, selection, selectionArgs);
                    sendUpdateNotification("notes", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case EVENT_TEMPLATES:
                case EVENT_TEMPLATES_ID:
                    count = mDb.update("event_templates", cv, selection, selectionArgs);
                    sendUpdateNotification("event_templates", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case TASK_TEMPLATES:
                case TASK_TEMPLATES_ID:
                    count = mDb.update("task_templates", cv, selection, selectionArgs);
                    sendUpdateNotification("task_templates", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case TAGS:
                case TAGS_ID:
                    // Tags are soft-deleted per account: every account's tags_sync row for each
                    // matched tag gets deleted=1, and the tags row itself is kept.
                    count = mDb.update("tags_sync", cv,
                        "tag_id IN (SELECT _id FROM view_tags" + (TextUtils.isEmpty(selection) ? "":(" WHERE " + selection)) + ")",
                        selectionArgs);
                    sendUpdateNotification("tags", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case CONTACTS:
                case CONTACTS_ID:
                    // Contacts are soft-deleted without a change notice.
                    count = mDb.update("contacts", cv, selection, selectionArgs);
                    isMarkedDeleted = true;
                    break;
                case ATTACHMENTS:
                case ATTACHMENTS_ID:
                    count = mDb.update("attachments", cv, selection, selectionArgs);
                    sendUpdateNotification("attachments", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case REMINDERS:
                case REMINDERS_ID:
                    deleteTaskAlarms(selection, selectionArgs);
                    count = mDb.update("reminders", cv, selection, selectionArgs);
                    updateTasksHasAlarm();
                    mAlarm.scheduleNextAlarm(false);
                    sendUpdateNotification("reminders", idItem, callerIsSyncAdapter);
                    AlertService.updateAlertNotification(mContext);
                    isMarkedDeleted = true;
                    break;
                case SMART_GROUPS:
                case SMART_GROUPS_ID:
                    count = mDb.update("smart_groups", cv, selection, selectionArgs);
                    sendUpdateNotification("smartGroups", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case LOCATIONS:
                case LOCATIONS_ID:
                    count = mDb.update("locations", cv, selection, selectionArgs);
                    sendUpdateNotification("locations", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
                case ATTENDEES:
                case ATTENDEES_ID:
                    count = mDb.update("attendees", cv, selection, selectionArgs);
                    sendUpdateNotification("attendees", idItem, callerIsSyncAdapter);
                    isMarkedDeleted = true;
                    break;
            }
		}

        // sync adapter deletions and items without a deleted flag are removed
        if(!isMarkedDeleted)
        {
            // Reached by sync-adapter deletes and by codes with no soft-delete case: TASKS_TAGS,
            // NOTES_TAGS, TASK_ALERTS, ACCOUNT, CALENDARS and DAYS_INFO.
            switch (match)
            {
                case TASKS:
                case TASKS_ID:
                    count = mDb.delete("tasks", selection, selectionArgs);
                    sendUpdateNotification("tasks", idItem, callerIsSyncAdapter);
                    mAlarm.scheduleNextAlarm(false);
                    break;
                case CONTEXTS:
                case CONTEXTS_ID:
                    count = mDb.delete("contexts", selection, selectionArgs);
                    sendUpdateNotification("contexts", idItem, callerIsSyncAdapter);
                    break;
                case FOLDERS:
                case FOLDERS_ID:
                    count = mDb.delete("folders", selection, selectionArgs);
                    sendUpdateNotification("folders", idItem, callerIsSyncAdapter);
                    break;
                case NOTES:
                case NOTES_ID:
                    count = mDb.delete("notes", selection, selectionArgs);
                    sendUpdateNotification("notes", idItem, callerIsSyncAdapter);
                    break;
                case TASKS_TAGS:
                    count = mDb.delete("tasks_tags", selection, selectionArgs);
                    sendUpdateNotification("tasks_tags", idItem, callerIsSyncAdapter);
                    break;
                case NOTES_TAGS:
                    count = mDb.delete("notes_tags", selection, selectionArgs);
                    sendUpdateNotification("notes_tags", idItem, callerIsSyncAdapter);
                    break;
                case ATTACHMENTS:
                case ATTACHMENTS_ID:
                    // delete file
                    Cursor cur = mDb.query("attachments", new String[] {"data_uri"}, selection, selectionArgs, null, null, null);
                    if(cur != null)
                    {
                        if(cur.moveToFirst())
                        {
                            do
                            {
                                String uriStr = cur.getString(0);
                                if(!TextUtils.isEmpty(uriStr))
                                    deleteAttachmentFile(mContext, Uri.parse(uriStr).getLastPathSegment());
                            }while(cur.moveToNext());
                        }
                        cur.close();
                    }
                    count = mDb.delete("attachments", selection, selectionArgs);
                    sendUpdateNotification("attachments", idItem, callerIsSyncAdapter);
                    break;
                case REMINDERS:
                case REMINDERS_ID:
                    // Same order as in update: alerts are cleared first, while the reminder rows
                    // can still be read.
                    deleteTaskAlarms(selection, selectionArgs);
                    count = mDb.delete("reminders", selection, selectionArgs);
                    updateTasksHasAlarm();
                    mAlarm.scheduleNextAlarm(false);
                    AlertService.updateAlertNotification(mContext);
                    break;
                case TASK_ALERTS:
                case TASK_ALERTS_ID:
                    count = mDb.delete("task_alerts", selection, selectionArgs);
                    break;
                //
                case TAGS:
                case TAGS_ID:
                    // With account_id, the other accounts' rows are flagged deleted so those
                    // accounts push the deletion, and this account's row is removed. The update
                    // puts account_id!=? last, so the id is appended. The delete puts account_id=?
                    // before the caller's selection, so the id must be the first argument. Any tag
                    // then left with no tags_sync row is removed from tags. count is the tags_sync
                    // delete count, or 0 without account_id.
                    String accountId = uri.getQueryParameter("account_id");
                    if(accountId != null)
                    {
                        // mark the tag deleted for all other accounts
                        ContentValues cvTags = new ContentValues();
                        cvTags.put("deleted", 1);
                        mDb.update("tags_sync", cvTags,
                            "tag_id IN (SELECT _id FROM view_tags" +
                                (TextUtils.isEmpty(selection) ? "" : (" WHERE " + selection))
                                + ") AND account_id!=?", appendArg(selectionArgs, accountId));
                        // delete tag_sync for current account
                        count = mDb.delete("tags_sync", "_id IN (SELECT _id FROM " +
                                    "view_tags_sync WHERE account_id=?" + (TextUtils.isEmpty(selection) ? "" : (" AND " + selection))+ ")",
                                    QueryParameterUtils.insertSelectionArg(selectionArgs, accountId));
                    }
                    // delete tag if not used in all accounts anymore
                    mDb.delete("tags", "0=(SELECT COUNT(*) FROM tags_sync WHERE tags_sync.tag_id=tags._id)", null);
                    //
                    sendUpdateNotification("tags", idItem, callerIsSyncAdapter);
                    break;
                case ACCOUNT:
                case ACCOUNT_ID:
                    count = mDb.delete("sync_accounts", selection, selectionArgs);
                    sendUpdateNotification("sync_accounts", idItem, callerIsSyncAdapter);
                    break;
                case CALENDARS:
                case CALENDARS_ID:
                    count = mDb.delete("calendars", selection, selectionArgs);
                    sendUpdateNotification("calendars", idItem, callerIsSyncAdapter);
                    break;
                case DAYS_INFO:
                    count = mDb.delete("days_info", selection, selectionArgs);
                    // The first selection argument is parsed as the notice id, so this code needs
                    // a non-null argument array whose first entry is a number.
                    sendUpdateNotification("days_info", Long.parseLong(selectionArgs[0]), false);
                    break;
                case SMART_GROUPS:
                case SMART_GROUPS_ID:
                    count = mDb.delete("smart_groups", selection, selectionArgs);
                    sendUpdateNotification("smartGroups", idItem, callerIsSyncAdapter);
                    break;
                case LOCATIONS:
                case LOCATIONS_ID:
                    count = mDb.delete("locations", selection, selectionArgs);
                    sendUpdateNotification("locations", idItem, callerIsSyncAdapter);
                    break;
                case ATTENDEES:
                case ATTENDEES_ID:
                    count = mDb.delete("attendees", selection, selectionArgs);
                    sendUpdateNotification("attendees", idItem, callerIsSyncAdapter);
                    break;
                case CONTACTS:
                case CONTACTS_ID:
                    count = mDb.delete("contacts", selection, selectionArgs);
                    sendUpdateNotification("contacts", idItem, callerIsSyncAdapter);
                    break;
                case EVENT_TEMPLATES:
                case EVENT_TEMPLATES_ID:
                    count = mDb.delete("event_templates", selection, selectionArgs);
                    sendUpdateNotification("event_templates", idItem, callerIsSyncAdapter);
                    break;
                case TASK_TEMPLATES:
                case TASK_TEMPLATES_ID:
                    count = mDb.delete("task_templates", selection, selectionArgs);
                    sendUpdateNotification("task_templates", idItem, callerIsSyncAdapter);
                    break;
            }
        }

		return count;
	}


	@Override
    protected void notifyChange(boolean syncToNetwork)
    {
        // One URI covers every table, so any write notifies all cursors that the query helper
        // registered on PIContract.CONTENT_URI.
        mContentResolver.notifyChange(PIContract.CONTENT_URI, null, syncToNetwork);
    }

	/**
	 * Returns null while the provider is shut down or for unmatched codes. Any exception,
	 * including the IllegalArgumentException for bad day numbers, is logged and turns into a null
	 * result. Table codes pick a table or view; BACKUP, RESTORE, the theme code and the pref codes
	 * are handled as commands.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		if(mDbHelper == null) return null;

		Cursor ret = null;
        try
        {
    		SQLiteDatabase db = mDbHelper.getReadableDatabase();
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    		final int match = sUriMatcher.match(uri);

    		//
    		switch (match)
    		{
                case TASKS_ID:
                case CALENDARS_ID:
                case FOLDERS_ID:
                case CONTEXTS_ID:
                case TAGS_ID:
                case ACCOUNT_ID:
                case ATTACHMENTS_ID:
                case REMINDERS_ID:
                case TASK_ALERTS_ID:
                case NOTES_ID:
                case SMART_GROUPS_ID:
                case LOCATIONS_ID:
                case ATTENDEES_ID:
                case CONTACTS_ID:
                case EVENT_TEMPLATES_ID:
                case TASK_TEMPLATES_ID:
                    // SQLiteQueryBuilder places appended WHERE text before the caller's selection,
                    // so the id from path segment 1 must be the first argument.
                    selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
                    qb.appendWhere(SQL_WHERE_ID);
                    break;
                default:
                    break;
            }

            // special tables and sync adapters also see deleted rows
            if (!(match == STATS_TASKS_FOLDERS || match == STATS_TASKS_CONTEXTS || match == STATS_TASKS_TAGS || match == TASKS_TAGS || match == NOTES_TAGS || match == TASK_ALERTS || match == STATS_NOTES_FOLDERS || match == STATS_NOTES_TAGS || match == ACCOUNT || match == ACCOUNT_ID || match == CALENDAR_INFO || match == DAYS_INFO
                || match == BACKUP || match == RESTORE || "true".equals(uri.getQueryParameter("caller_is_syncadapter"))))
            {
                // Example: the selection starred=1 becomes deleted=0 AND (starred=1). The
                // parentheses keep an OR in the caller's text inside the filter.
                if(TextUtils.isEmpty(selection))
                    selection = SQL_WHERE_NOT_DELETED;
                else
                    selection = SQL_WHERE_NOT_DELETED + " AND (" + selection + ")";
            }

    		switch (match)
    		{
                case TASKS:
                case TASKS_ID:
                    qb.setTables("view_tasks");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case TASKS_BY_DAY:
                    // A non-numeric begin or end raises IllegalArgumentException, which the outer
                    // catch logs, so the caller receives null.
                    long begin;
                    try
                    {
                        begin = Long.valueOf(uri.getPathSegments().get(2));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new IllegalArgumentException("Cannot parse begin " + uri.getPathSegments().get(2));
                    }
                    long end;
                    try
                    {
                        end = Long.valueOf(uri.getPathSegments().get(3));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new IllegalArgumentException("Cannot parse end " + uri.getPathSegments().get(3));
                    }

                    ret = handleTaskQuery(qb, begin, end, projection, selection, selectionArgs, sortOrder);
                    break;

                case STATS_TASKS_FOLDERS:
                    qb.setTables("view_tasks_folders");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case STATS_TASKS_CONTEXTS:
                    qb.setTables("view_tasks_contexts");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case STATS_TASKS_TAGS:
                    qb.setTables("view_tasks_tags");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case STATS_NOTES_FOLDERS:
                    qb.setTables("view_notes_folders");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case STATS_NOTES_TAGS:
                    qb.setTables("view_notes_tags");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;

                case TASKS_TAGS:
                    qb.setTables("view_tasks_tags_details");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case CALENDARS:
                case CALENDARS_ID:
                    qb.setTables("calendars");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case CALENDAR_INFO:
                    qb.setTables("calendar_info");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case DAYS_INFO:
                    qb.setTables("days_info");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case CONTEXTS:
                case CONTEXTS_ID:
                    qb.setTables("view_contexts");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case FOLDERS:
                case FOLDERS_ID:
                    qb.setTables("view_folders");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case TAGS:
                case TAGS_ID:
                    // With account_id, the per-account view is read and restricted to that
                    // account. account_id=? is the last placeholder, so its value is appended to
                    // the arguments.
                    String accountId = uri.getQueryParameter("account_id");
                    if(accountId == null)
                    {
                        qb.setTables("view_tags");
                    }
                    else
                    {
                        qb.setTables("view_tags_sync");
                        selection = ((TextUtils.isEmpty(selection) ? "" : ("(" + selection + ") AND ")) + "account_id=?");
                        selectionArgs = appendArg(selectionArgs, accountId);
                    }
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case NOTES:
                case NOTES_ID:
                    qb.setTables("view_notes");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case NOTES_TAGS:
                    qb.setTables("view_notes_tags_details");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case ACCOUNT:
                case ACCOUNT_ID:
                    qb.setTables("sync_accounts");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case ATTACHMENTS:
                case ATTACHMENTS_ID:
                    qb.setTables("attachments");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case REMINDERS:
                case REMINDERS_ID:
                    qb.setTables("reminders");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case TASK_ALERTS:
                case TASK_ALERTS_ID:
                    qb.setTables("view_task_alerts");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case SMART_GROUPS:
                case SMART_GROUPS_ID:
                    qb.setTables("smart_groups");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case LOCATIONS:
                case LOCATIONS_ID:
                    qb.setTables("locations");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case ATTENDEES:
                case ATTENDEES_ID:
                    qb.setTables("attendees");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case CONTACTS:
                case CONTACTS_ID:
                    qb.setTables("contacts");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case EVENT_TEMPLATES:
                case EVENT_TEMPLATES_ID:
                    qb.setTables("event_templates");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;
                case TASK_TEMPLATES:
                case TASK_TEMPLATES_ID:
                    qb.setTables("task_templates");
                    ret = query(db, qb, projection, selection, selectionArgs, sortOrder, null /*groupBy*/, null /*limit*/);
                    break;

                // Returns a one-row cursor whose single column, named 1, holds the backup file
                // path, or null if the copy failed.
                case BACKUP:
                    String prefix = uri.getQueryParameter("backup_prefix");
                    ret = doBackup(prefix);
                    break;
                case RESTORE:
                    String filename = uri.getQueryParameter("restore_file_name");
                    // Always yields a null cursor, whether or not the file copy worked.
                    doRestore(filename);
                    ret = null;
                    break;

                case THEME_ID:
                {
                    // This case and the pref cases return directly, so their cursors have no
                    // notification URI and are not refreshed by later writes.
                    int iThemeId = Integer.parseInt(uri.getPathSegments().get(1));

                    int iColor = ThemePrefs.getInstance(mContext).getColor(iThemeId);
                    MatrixCursor mc = new MatrixCursor(new String[] {"_id", "color"});
                    mc.addRow(new Object[] { iThemeId, iColor });
                    return mc;
                }
                case PREF_STRING_KEY:
                {
                    String sKey = uri.getPathSegments().get(1);

                    String sStringValue = Prefs.getInstance(mContext).getString(sKey);
                    MatrixCursor mc = new MatrixCursor(new String[] {"key", "value"});
                    mc.addRow(new Object[] { sKey, sStringValue });
                    return mc;
                }
                case PREF_INT_KEY:
                {
                    String sKey = uri.getPathSegments().get(1);

                    int iIntValue = Prefs.getInstance(mContext).getInt(sKey);
                    MatrixCursor mc = new MatrixCursor(new String[] {"key", "value"});
                    mc.addRow(new Object[] { sKey, iIntValue });
                    return mc;
                }
                case PREF_BOOL_KEY:
                {
                    String sKey = uri.getPathSegments().get(1);

                    boolean bBoolValue = Prefs.getInstance(mContext).getBoolean(sKey);
                    MatrixCursor mc = new MatrixCursor(new String[] {"key", "value"});
                    // Booleans are stored in the cursor as 1 or 0.
                    mc.addRow(new Object[] { sKey, bBoolValue ? 1 : 0 });
                    return mc;
                }

            }
        }
        catch (Exception e) { GardaZaLog.logError("PIA3", "PIProvider.query()", e); }

        return ret;
    }
    /**
     * Only attachment_file URIs are handled here; others go to the superclass. A trailing .mp4 is
     * stripped first, so attachment_file/abc.mp4 opens attachments/abc. A missing file is created
     * empty. A mode containing w opens the file read-write and any other mode opens it read-only.
     * On failure the error is logged and null is returned.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if(sUriMatcher.match(uri) != ATTACHMENTS_NAME)
            return super.openFile(uri, mode);

        String uriFileString = uri.getLastPathSegment();
        ParcelFileDescriptor pfd = null;
        if(uriFileString.endsWith(".mp4"))
            uriFileString = uriFileString.substring(0, uriFileString.length() - 4);

        //
        if(uriFileString.contains(File.separator) || uriFileString.equals(".."))
            throw new FileNotFoundException(uriFileString);
        File file = getAttachmentFile(mContext, uriFileString);

        try
        {
            if(!file.exists())
                file.createNewFile();
            // Any mode string containing w, such as w, rw or wt, takes the read-write branch.
            pfd = ParcelFileDescriptor.open(file, mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "", e);
        }

        return pfd;
    }

	/**
	 * Shared by the table cases of query(). A projection of just _count becomes COUNT(*) through
	 * sCountProjectionMap. The cursor is registered on PIContract.CONTENT_URI so notifyChange
	 * refreshes it.
	 */
	private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection,
			String selection, String[] selectionArgs, String sortOrder, String groupBy, String limit)
	{
		if (projection != null && projection.length == 1 && "_count".equals(projection[0]))
		{
			qb.setProjectionMap(sCountProjectionMap);
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
        if(c != null)
        	c.setNotificationUri(mContentResolver, PIContract.CONTENT_URI);
		return c;
	}

	/**
	 * Selects the tasks shown for the day range begin..end: tasks whose span overlaps it, tasks
	 * completed in it, started tasks with no end day, and undated-start tasks ending in it, plus
	 * extra groups switched on by six preferences. SQLiteQueryBuilder wraps these ORed clauses in
	 * parentheses and ANDs the caller's selection after them, so the deleted=0 filter added by
	 * query() applies to every group.
	 */
	private Cursor handleTaskQuery(SQLiteQueryBuilder qb, long begin, long end, String[] projection,
			String selection, String[] selectionArgs, String sortOrder)
	{
        Prefs prefs = Prefs.getInstance(mContext);
        final boolean v2_undatedToday = prefs.getBoolean("taskUndatedToday");
        final boolean v2_overdueToday = prefs.getBoolean("taskOverdueToday");
        final boolean v2_starredToday = prefs.getBoolean("taskStarredToday");
        final boolean v2_undated1DayEveryday = prefs.getBoolean("taskUndated1DayEveryday");
        final boolean v2_overdue1DayEveryday = prefs.getBoolean("taskOverdue1DayEveryday");
        final boolean v2_starred1DayEveryday = prefs.getBoolean("taskStarred1DayEveryday");

		GardaZaLog.logInfo("PIA3", "Tasks query from " + begin + " to " + end);

		String strEndInRangeSQL = "(endDay>=? AND startDay<=?)";
		String strCompletedInRangeSQL = "(completedDay>=? AND completedDay<=?)";
		String strUnclosedTasksSQL = "(startDay<=? AND endDay=0)";
		String strEndInRangeSQLUndated = "(endDay>=? AND endDay<=? AND startDay=0)";
		// The Today options apply only when today falls inside the range. The 1DayEveryday options
		// apply only to single-day ranges, where begin equals end.
		long today = UtilsDate.getTodayJulianDay();

		qb.setTables("view_tasks");

        qb.appendWhere(strEndInRangeSQL);
        qb.appendWhere(" OR " + strCompletedInRangeSQL);
        qb.appendWhere(" OR " + strUnclosedTasksSQL);
        qb.appendWhere(" OR " + strEndInRangeSQLUndated);
        if ((v2_undatedToday && today >= begin && today <= end) || (v2_undated1DayEveryday && begin == end))
            qb.appendWhere(" OR (startDay=0 AND endDay=0)");

        // Today's day number is written into the SQL text, so these optional clauses add no
        // placeholders and the argument count stays at seven.
        if(v2_overdueToday && today >= begin && today <= end)
            qb.appendWhere(" OR (startDay<" + today + " OR endDay<" + today + ")");

        if((v2_starredToday && today >= begin && today <= end) || (v2_starred1DayEveryday && begin == end))
            qb.appendWhere(" OR (starred=1)");
        if (v2_overdue1DayEveryday && begin == end)
        {
            qb.appendWhere(" OR (startDay<" + begin + " OR endDay<" + begin + ")");
        }

        // arguments of the range clauses, followed by the caller's ones
		String []argsRange = new String[] {"" + begin, "" + end, "" + begin, "" + end, "" + end, "" + begin, "" + end};

        // The seven range arguments fill the placeholders in clause order: begin and end for the
        // overlap test, begin and end for completion, end for unclosed tasks, and begin and end
        // for undated ones. The caller's arguments follow because its selection comes after.
        // Example: begin 100 and end 106 give 100, 106, 100, 106, 106, 100, 106.
        selectionArgs = selectionArgs == null ? argsRange : Utils.combine(new String[][]{argsRange, selectionArgs});
        //
        long starttime = System.currentTimeMillis();
		Cursor ret = qb.query(mDb, projection, selection, selectionArgs, null /*groupBy*/, null /*having*/, sortOrder);
        GardaZaLog.logInfo("PIA3", "Tasks query took " + (System.currentTimeMillis() - starttime) + "ms");
        return ret;
	}
    /**
     * Returns a new array one element longer, with the value last; a null input gives a
     * one-element array. Example: [a, b] plus c gives [a, b, c].
     */
    private String[] appendArg(String[] arg, String toBeAppend)
    {
        String[] ret;
        int newLen = 1;
        if(arg == null)
        {
            ret = new String[1];
        }
        else
        {
            newLen = arg.length + 1;
            ret = new String[newLen];
            for(int i = 0; i < arg.length; i++)
                ret[i] = arg[i];
        }
        ret[newLen - 1] = toBeAppend;
        //
        return ret;
    }

	/**
	 * Changes values only for the listed codes. A dirty value passed by the caller wins, so a sync
	 * adapter writing dirty=0 leaves the row clean. The code test comes first, so values is not
	 * read for other codes.
	 */
	private void updateDirty(int match, ContentValues values)
	{
		// set dirty 1 unless the caller gave a dirty value
		if((match == TASKS || match == TASKS_ID || match == CALENDARS || match == CALENDARS_ID|| match == FOLDERS || match == FOLDERS_ID || match == CONTEXTS || match == CONTEXTS_ID || match == TAGS || match == TAGS_ID || match == ATTENDEES || match == ATTENDEES_ID || match == CONTACTS || match == CONTACTS_ID
         || match == EVENT_TEMPLATES || match == EVENT_TEMPLATES_ID || match == TASK_TEMPLATES || match == TASK_TEMPLATES_ID || match == NOTES || match == NOTES_ID || match == ATTACHMENTS || match == ATTACHMENTS_ID || match == REMINDERS || match == REMINDERS_ID
         || match == SMART_GROUPS || match == SMART_GROUPS_ID || match == LOCATIONS || match == LOCATIONS_ID)
				&& !values.containsKey("dirty"))
		{
			values.put("dirty", 1);
		}
	}
	/**
	 * Fills createdDate with the current time for the listed codes when it is absent, and tasks
	 * also get created_day as today's Julian day. Called only from insertInTransaction.
	 */
	private void updateCreatedDate(int match, ContentValues values)
	{
		// set the creation date unless the caller gave one
		if((match == TASKS || match == TASKS_ID || match == CALENDARS || match == CALENDARS_ID || match == FOLDERS || match == FOLDERS_ID || match == CONTEXTS || match == CONTEXTS_ID
         || match == EVENT_TEMPLATES || match == EVENT_TEMPLATES_ID || match == TASK_TEMPLATES || match == TASK_TEMPLATES_ID || match == NOTES || match == NOTES_ID || match == ATTENDEES || match == ATTENDEES_ID
         || match == CONTACTS || match == CONTACTS_ID || match == ATTACHMENTS || match == ATTACHMENTS_ID || match == REMINDERS || match == REMINDERS_ID
         || match == SMART_GROUPS || match == SMART_GROUPS_ID || match == LOCATIONS || match == LOCATIONS_ID)
				&& !values.containsKey("createdDate"))
		{
			values.put("createdDate", System.currentTimeMillis());
		}
		if((match == TASKS || match == TASKS_ID)
				&& !values.containsKey("created_day"))
		{
			values.put("created_day", UtilsDate.getTodayJulianDay());
		}

	}

    /**
     * Only date keys present in values are touched, so a partial update leaves the other day
     * columns alone; a key that is present must hold a number. A zero date clears the day to 0 and
     * the raw string to null. Otherwise the day is UtilsDate's Julian day, and the raw form is
     * Time.format2445 in the device's default timezone.
     */
    private void updateTaskDates(ContentValues values) {
        if (values.containsKey("startDate"))
        {
            long val = values.getAsLong("startDate");
            if (val == 0)
            {
                values.put("startDay", 0);
                values.putNull("startRaw");
            }
            else
            {
                values.put("startDay", UtilsDate.getJulianDay(val));
                Time time = new Time();
                time.set(val);
                values.put("startRaw", time.format2445());
            }
        }
        if (values.containsKey("endDate"))
        {
            long val = values.getAsLong("endDate");
            if (val == 0)
            {
                values.put("endDay", 0);
                values.putNull("endRaw");
            }
            else
            {
                values.put("endDay", UtilsDate.getJulianDay(val));
                Time time = new Time();
                time.set(val);
                values.put("endRaw", time.format2445());
            }
        }
        // completed is treated as a timestamp: a nonzero value gives its Julian day in
        // completedDay, and zero clears it.
        if (values.containsKey("completed"))
        {
            long val = values.getAsLong("completed");
            if (val == 0)
            {
                values.put("completedDay", 0);
            }
            else
                values.put("completedDay", UtilsDate.getJulianDay(val));
        }
    }
    /**
     * Applies the same rules as updateTaskDates to createdDate, pinDate and completedDate.
     * modifiedDate is set to now whenever the caller leaves it out, so every note insert or update
     * refreshes it.
     */
    private void updateNoteDates(ContentValues values) {
        if (values.containsKey("createdDate"))
        {
            long val = values.getAsLong("createdDate");
            if (val == 0)
                values.put("createdDay", 0);
            else
                values.put("createdDay", UtilsDate.getJulianDay(val));
        }
        if (values.containsKey("pinDate"))
        {
            long val = values.getAsLong("pinDate");
            if (val == 0)
                values.put("pinDay", 0);
            else
                values.put("pinDay", UtilsDate.getJulianDay(val));
        }
        if (values.containsKey("completedDate"))
        {
            long val = values.getAsLong("completedDate");
            if (val == 0)
                values.put("completedDay", 0);
            else
                values.put("completedDay", UtilsDate.getJulianDay(val));
        }
        if (!values.containsKey("modifiedDate"))
            values.put("modifiedDate", System.currentTimeMillis());
    }

    /**
     * Debounces broadcasts. A pending message means a batch is open: the message is cancelled and
     * the record joins the same list. Otherwise a new list starts and EmptyService is started. A
     * fresh message holding a copy of the list is then posted. Example: ordinary writes A at 0 s
     * and B at 0.5 s first post for 1 s, then repost for 1.5 s, giving one broadcast with [A, B].
     */
    private void sendUpdateNotification(String sDataType, long lID, boolean presentAsSyncAdapter)
    {
        // Suppressed notices are counted and dropped; nothing replays them when suppression ends.
        if (m_bSuppressDBNotifications)
        {
            m_iSupressedNotifications++;
            return;
        }
        try
        {
            if(mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG))
            {
               mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            }
            else
            {
                mLastDataUpdateInfo = new ArrayList<DataUpdateElement>();
                // reserve a service
                mContext.startService(new Intent(mContext, EmptyService.class));
            }
            // The delay comes from this call alone, so an ordinary write that follows a sync write
            // cuts the remaining wait to 1 s.
            long duration = presentAsSyncAdapter ? SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS : UPDATE_BROADCAST_TIMEOUT_MILLIS;
          // Schedule the next update to happen
          final Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
          Bundle b = new Bundle();
          mLastDataUpdateInfo.add(new DataUpdateElement(sDataType, lID));
          // The message gets a copy, so records added later cannot change a message already in the
          // queue; each reposted message carries the whole list so far.
          b.putParcelableArrayList("data", (ArrayList<DataUpdateElement>) mLastDataUpdateInfo.clone());
          msg.setData(b);
          mBroadcastHandler.sendMessageDelayed(msg,
              duration);
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "sendUpdateNotification()", e);
        }
    }
    /**
     * Sends ACTION_DATA_CHANGED with the records in the data extra and no receiver permission;
     * failures are only logged.
     */
    private void doSendUpdateNotification(ArrayList<Parcelable> data)
    {
        try
        {
            Intent i = new Intent(ACTION_DATA_CHANGED);
            i.putParcelableArrayListExtra("data", data);
            mContext.sendBroadcast(i, null);
        }
        catch (Exception e)
        {
            GardaZaLog.logError("PIA3", "PIProvider.doSendUpdateNotification()", e);
        }
    }

    /**
     * Closes the database through shutdown so the file on disk is complete, copies it in 2 KB
     * chunks to a new temporary file whose name starts with prefix, and reopens through initialize
     * whether or not the copy worked.
     */
    private Cursor doBackup(String prefix)
    {
        String path = mDb.getPath();
        shutdown();

        Cursor retVal = null;
        try
        {
            File shared = new File(path);
            // File.createTempFile needs a prefix of at least three characters and throws
            // otherwise; that exception lands in the catch below, and the result is null.
            File backup = File.createTempFile(prefix, null);

            InputStream in = new FileInputStream(shared);
            OutputStream out = new FileOutputStream(backup);

            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();

            retVal = new MatrixCursor(new String[] {"1"});
            ((MatrixCursor) retVal).addRow(new String[] {backup.getAbsolutePath()});

        }
        catch (Exception ex)
        {
            GardaZaLog.logError("PIA3", "PIProvider.doBackup()", ex);
        }

        initialize();
        return retVal;
    }

    /**
     * Closes the database, overwrites its file with the bytes of filename, then reopens through
     * initialize even when the copy failed. The outcome is not reported to the caller.
     */
    private void doRestore(String filename)
    {
        String path = mDb.getPath();
        shutdown();

        try
        {
            File backup = new File(filename);
            File shared = new File(path);
            // createNewFile does nothing when the file already exists; the FileOutputStream below
            // truncates the file before the copy.
            shared.createNewFile();

            InputStream in = new FileInputStream(backup);
            OutputStream out = new FileOutputStream(shared);

            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        }
        catch (Exception ex) { GardaZaLog.logError("PIA3", "PIProvider.doRestore()", ex); }


        initialize();
    }
    /* Maintenance items
     *
     * 1. purge deleted tasks and notes that were never synced
     * 2. purge orphaned attachments
     * 3. calendar stats: purge non-existent calendars and days
     * 4. collect PI event ids
     * 5. move event metadata into note properties
     * 6. delete temp files
     *
     */
    private void doMaintenance()
    {
        // All six steps share one try, so an exception in any step skips every step after it.
        try
        {
            // 1. purge deleted tasks and notes that were never synced
            int purgedTasks = mDb.delete("tasks",
                "deleted=1 AND _sync_id IS NULL", null);
            GardaZaLog.logInfo("PIA3", "Maintenance cleared " + purgedTasks + " deleted tasks");
            int purgedNotes = mDb.delete("notes",
                "deleted=1 AND _sync_id IS NULL", null);
            GardaZaLog.logInfo("PIA3", "Maintenance cleared " + purgedNotes + " deleted notes");

            // 2. purge orphaned attachments
            String[] allFiles = getAllAttachmentFiles(mContext);
            // Names in use are the last path segments of data_uri, the same form that
            // getAllAttachmentFiles returns. Rows with deleted=1 still count, so their files
            // survive until the row is truly deleted.
            ArrayList<String> listUsedAttachments = new ArrayList<String>();
            Cursor crAttach = mDb.query("attachments",
                                        new String[] {"data_uri"},
                                        null, null, null, null, null);
            if(crAttach != null)
            {
                if(crAttach.moveToFirst())
                {
                    do
                    {
                        String fileUri = crAttach.getString(0);
                        if(fileUri != null) listUsedAttachments.add(Uri.parse(fileUri).getLastPathSegment());
                    }while(crAttach.moveToNext());
                }
                crAttach.close();
            }
            // files not referenced by any attachment
            for(String file : allFiles)
            {
                // Any file that no attachment row names is deleted.
                if(!listUsedAttachments.contains(file))
                {
                    deleteAttachmentFile(mContext, file);
                }
            }
            // Steps 3 to 5 read another provider through the ContentResolver rather than through
            // mDb.
            ContentResolver CR = mContext.getContentResolver();
            // 3. calendar stats: purge non-existent calendars and days
            Cursor crCalendar = CR.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {"_id"}, null, null, null);
            ArrayList<String> calendarIDs = new ArrayList<String>();
            if(crCalendar != null)
            {
                if(crCalendar.moveToFirst())
                {
                    do
                    {
                        calendarIDs.add(crCalendar.getString(0));
                    }while(crCalendar.moveToNext());
                }
                crCalendar.close();
            }
            // Rows whose calendar_id is not among the current calendars are removed. With no
            // calendars the list is empty; SQLite accepts NOT IN (), which matches every row, so
            // all rows are removed.
            mDb.delete("calendar_info",
                    "calendar_id NOT IN (" + TextUtils.join(",", calendarIDs) + ")", null);
            mDb.delete("days_info",
                    "calendar_id NOT IN (" + TextUtils.join(",", calendarIDs) + ")", null);

            // 4. collect PI event ids
            Cursor crEvents = CR.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] {"_id"}, null, null, null);
            calendarIDs.clear();
            if(crEvents != null)
            {
                while(crEvents.moveToNext())
                {
                    calendarIDs.add(crEvents.getString(0));
                }
                crEvents.close();
            }
            // 5. move event metadata into note properties
            Cursor crPIEvents = CR.query(PIOwnCalendarContract.Events.CONTENT_URI,
                    new String[] {"_id", "description"}, null, null, null);
            // For each event whose description holds the metadata marker, the JSON after the
            // marker supplies icon and tags. These are written back as note properties into the
            // text before the marker. An event whose JSON fails to parse is logged and left
            // unchanged.
            if(crPIEvents != null)
            {
                ArrayList<ContentProviderOperation> lOps = new ArrayList<ContentProviderOperation>();
                while(crPIEvents.moveToNext())
                {
                    String strDesc = crPIEvents.getString(1);
                    if(strDesc == null) continue;
                    // Must match exactly, including the trailing newline; the JSON begins right
                    // after it.
                    final String metaMarker = "\u2013\u2013GardaZaMetaData\u2013\u2013\n";
                    int iMetaIndex = strDesc.indexOf(metaMarker);
                    if(iMetaIndex == -1) continue;

                    String id = crPIEvents.getString(0);
                    try
                    {
                        JSONObject jsonObj = new JSONObject(strDesc.substring(iMetaIndex + metaMarker.length()));
                        String iconName = jsonObj.has("icon") ? jsonObj.getString("icon") : null;
                        String tags = jsonObj.has("tags") ? jsonObj.getString("tags") : null;
                        // Tags stored comma-separated are rewritten with
                        // PICalendarContractUtils.TAG_SEPARATOR.
                        if(tags != null) tags = tags.replace(",", PICalendarContractUtils.TAG_SEPARATOR);
                        strDesc = strDesc.substring(0, iMetaIndex);
                        strDesc = PICalendarContractUtils.setPropertyToNotes(strDesc, "Icon", iconName);
                        strDesc = PICalendarContractUtils.setPropertyToNotes(strDesc, "Tags", tags);

                        lOps.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, id))
                                .withValue("description", strDesc)
                                .build());
                    }
                    catch (Exception e)
                    {
                        GardaZaLog.logError("PIA3", "Exception on maintenance", e);
                    }
                }
                crPIEvents.close();
                // apply to database!
                if(lOps.size() != 0)
                {
                    try
                    {
                        // All rewritten descriptions go in one batch to the calendar provider's
                        // authority; a failure there is logged.
                        CR.applyBatch("com.gardaza.provider.calendar", lOps);
                    }
                    catch (Exception e)
                    {
                        GardaZaLog.logError("PIA3", "Exception on maintenance", e);
                    }
                }
            }
            // 6. delete all orphaned temp files
            File[] listFiles = mContext.getExternalFilesDir(null).listFiles(new FilenameFilter()
            {
                // Matches names ending in .tmp directly in the app's external files folder;
                // listFiles does not descend into subfolders.
                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename.endsWith(".tmp");
                }
            });
            // listFiles returns null when the folder cannot be listed, and then nothing is
            // deleted.
            if(listFiles != null)
            {
                for(File f : listFiles)
                {
                    f.delete();
                }
            }
        }
        catch (Exception exCatch)
        {
            GardaZaLog.logError("PIA3", "PIProvider.doMaintenence()", exCatch);
        }
    }

    /**
     * For every reminder the selection matches whose parent is a task, parent_type 1, removes all
     * task_alerts of that task, including alerts that came from other reminders of the same task.
     * Callers run it before changing the reminder rows, so the rows can still be read.
     */
    private void deleteTaskAlarms(String selection, String[] selectionArgs)
    {
        Cursor cur = mDb.query("reminders", new String[] {"parent_id", "parent_type"}, selection, selectionArgs, null, null, null);
        if(cur != null)
        {
            while(cur.moveToNext())
            {
                // reminder of a task
                if(cur.getInt(1) == 1)
                {
                    long taskID = cur.getLong(0);
                    // remove all alerts of the task
                    mDb.delete("task_alerts", "task_id=" + taskID, null);
                }
            }
            cur.close();
        }
    }
    /**
     * Resets the counter on every call, so read getSuppressedNotificationCount before switching
     * suppression off.
     */
    public void setSuppressDBNotifications(boolean bSuppressNotifices)
    {
        m_bSuppressDBNotifications = bSuppressNotifices;
        m_iSupressedNotifications = 0;
    }
    public int getSuppressedNotificationCount()
    {
        return m_iSupressedNotifications;
    }

    /**
     * Recomputes has_alarm for every task: 1 when at least one non-deleted task reminder points at
     * it, otherwise 0. MIN(COUNT(*), 1) caps the count, so 3 reminders give 1 and none gives 0.
     */
    private void updateTasksHasAlarm()
    {
        mDb.execSQL(
            "UPDATE tasks SET has_alarm=(" +
            "SELECT MIN(COUNT(*), 1) " +
            "FROM reminders " +
            "WHERE parent_type=1 " +
            "AND reminders.parent_id=tasks._id " +
            "AND deleted= 0" +
            ");");
    }

    /**
     * Started by updateTimezoneDependentFields; it lowers its own priority to background before
     * doing the work.
     */
    private class TimezoneCheckerThread extends Thread
    {
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            doUpdateTimezoneDependentFields();
        }
    }

    /**
     * Started by postInitialize after every initialize; it runs the same work as
     * TimezoneCheckerThread at background priority.
     */
    private class PostInitializeThread extends Thread
    {
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            doUpdateTimezoneDependentFields();
        }
    }
}
