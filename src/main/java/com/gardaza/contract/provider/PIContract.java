/*
 * Declares the provider's authorities, content URIs and column names, and turns provider rows into
 * ParcelableEntity objects. Column interfaces inherit from one another, so each table class such
 * as PITasks exposes its URI together with every inherited column name. Each *Entity class wraps a
 * Cursor in a PICursorEntityIterator subclass whose getEntityAndIncrementCursor copies one row
 * into ContentValues and moves the cursor on. Readers given a ContentResolver also query child
 * tables through readTaskTags, readAlarms, readAttachments, readLocations or readAttendees, and
 * attach each child row as a sub-value keyed by that child table's URI. PITaskAlerts records task
 * alarm rows and hands their times to AlarmManager through scheduleAlarm.
 */
package com.gardaza.contract.provider;

import static com.gardaza.contract.shared.PIDatabaseUtils.cursorDoubleToContentValuesIfPresent;
import static com.gardaza.contract.shared.PIDatabaseUtils.cursorFloatToContentValuesIfPresent;
import static com.gardaza.contract.shared.PIDatabaseUtils.cursorIntToContentValuesIfPresent;
import static com.gardaza.contract.shared.PIDatabaseUtils.cursorLongToContentValuesIfPresent;
import static com.gardaza.contract.shared.PIDatabaseUtils.cursorStringToContentValuesIfPresent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity.NamedContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import com.gardaza.contract.shared.PICursorEntityIterator;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;

/**
 * Contract class for the Pocket Informant data provider.
 */
public class PIContract {

    /**
     * Every URI constant in this class whose name ends in DEMO is built on AUTHORITY_DEMO, and
     * every other URI constant is built on AUTHORITY, so a caller picks the provider by picking
     * which of each pair of constants it uses.
     */
    public static final String AUTHORITY_PI2 = "com.gardaza.gardaza.database";
    public static final String AUTHORITY = "com.gardaza.data";
    public static final String AUTHORITY_DEMO = "com.gardaza.informantdemo.data";

    // Broadcast actions for reminders.
    public static final String ACTION_TASK_REMINDER = "com.gardaza.provider.TASK_REMINDER";
    /**
     * Within this class only ACTION_TASK_REMINDER is sent, as the action of the broadcast that
     * PITaskAlerts.scheduleAlarm hands to AlarmManager; a receiver has to match this exact string
     * to get it.
     */
    public static final String ACTION_NOTE_REMINDER = "com.gardaza.provider.NOTE_REMINDER";
    public static final String ACTION_TASK_LOCATION_REMINDER = "com.gardaza.provider.TASK_LOCATION_REMINDER";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_DEMO = Uri.parse("content://" + AUTHORITY_DEMO);

    public static final String BACKUP_CONTENT = "backup";
    /**
     * BACKUP_URI and RESTORE_URI are the main root plus one path segment each, the segment being
     * the text of BACKUP_CONTENT or RESTORE_CONTENT.
     */
    public static final Uri BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + BACKUP_CONTENT);
    
    public static final String RESTORE_CONTENT = "restore";
    public static final Uri RESTORE_URI = Uri.parse("content://" + AUTHORITY + "/" + RESTORE_CONTENT);

    public static final String BACKUP_FILE_PREFIX = "backup_prefix";
    
    public static final String RESTORE_FILE_NAME = "restore_file_name";

    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * CALLER_ACCOUNT_ID has the same text, account_id, as the ACCOUNT_ID columns of
     * PITagSyncInfoColumns and PIAttachmentColumns.
     */
    public static final String CALLER_ACCOUNT_ID = "account_id";
    
    //======================================================================================
    // column interfaces
    //======================================================================================
    
    public interface EXP_PIEventInfoColumns extends BaseColumns {
        /**
         * Columns of the event_info table served at EXP_PIEventInfo.CONTENT_URI. IS_TEMPLATE has
         * the same column text as in the attendee and event-tag tables, where readAttendees
         * filters on it as 1 or 0.
         */
        public static final String EVENT_ID = "event_id"; 
        public static final String IS_TEMPLATE = "is_template";
        public static final String EVENT_COLOR = "event_color";
        public static final String EVENT_ICON = "event_icon";
    }

    /**
     * Implemented by PITasks, PITaskEntity, PINotes and PINoteEntity, so SENSITIVITY is a column
     * of both the task and note tables; the task and note readers copy it as an int holding one of
     * the four SENS_ codes 0 to 3.
     */
    public interface PISensitivityColumns {
        public static final String SENSITIVITY = "sensitivity"; 
        public static final int SENS_NORMAL = 0; 
        public static final int SENS_PERSONAL = 1; 
        public static final int SENS_PRIVATE = 2; 
        public static final int SENS_CONFIDENTIAL = 3; 
    }
    

    /**
     * Join table from notes to tags. Unlike the task join table it has no IS_TEMPLATE column, so
     * the note reader filters on NOTE_ID alone.
     */
    protected interface PINoteTagColumns extends BaseColumns {
        public static final String NOTE_ID = "note_id";
        public static final String TAG_ID = "tag_id";
    }

    /**
     * Join table from tasks and task templates to tags. readTaskTags uses the same TASK_ID column
     * for template ids and real task ids and tells them apart only by IS_TEMPLATE being 1 or 0.
     */
    protected interface PITaskTagColumns extends BaseColumns {
        public static final String TASK_ID = "task_id";
        public static final String IS_TEMPLATE = "is_template";
        public static final String TAG_ID = "tag_id";
    }

    /**
     * Join table from events to tags; a row holds both a local EVENT_ID and an EVENT_SYNC_ID
     * column, and IS_TEMPLATE plays the same role as in the task join table.
     */
    protected interface EXP_PIEventTagColumns extends BaseColumns {
        public static final String EVENT_SYNC_ID = "event_sync_id";
        public static final String EVENT_ID = "event_id";
        public static final String TAG_ID = "tag_id";
        public static final String IS_TEMPLATE = "is_template";
    }
    
    /**
     * Alert rows: each ties a TASK_ID and REMINDER_ID to an ALARM_TIME and a STATE.
     * PITaskAlerts.insert always writes STATE_SCHEDULED with zero RECEIVED_TIME and NOTIFY_TIME,
     * and rescheduleMissedAlarms only picks rows still in STATE_SCHEDULED; no method in this class
     * moves a row to STATE_FIRED or STATE_DISMISSED.
     */
    protected interface PITaskAlertColumns extends BaseColumns {
        public static final String CREATION_TIME = "creation_time";
        public static final String TASK_ID = "task_id";
        public static final String REMINDER_ID = "reminder_id";
        public static final String ALARM_TIME = "alarm_time";
        public static final String RECEIVED_TIME = "received_time";
        public static final String NOTIFY_TIME = "notify_time";
        public static final String STATE = "state";
        public static final int STATE_SCHEDULED = 0;
        public static final int STATE_FIRED = 1;
        public static final int STATE_DISMISSED = 2;

        public static final String DEFAULT_SORT_ORDER = "begin ASC,title ASC";
    }
    /**
     * Tag columns. TITLE is tag_title, not title, and both tag join queries in this class sort by
     * this exact string with COLLATE NOCASE, so the task and note join table URIs have to expose a
     * tag_title column for those queries to succeed.
     */
    protected interface PITagColumns extends PIItemColumns {

        public static final String TITLE = "tag_title";
        public static final String ICON = "tag_icon";
        public static final String COLOR = "tag_color";
    }

    /**
     * Columns linking a tag to a sync account; PITagsSyncInfo implements these but declares no
     * URI, so it only supplies column names.
     */
    protected interface PITagSyncInfoColumns extends PIItemColumns {

        public static final String ACCOUNT_ID = "account_id";
        public static final String TAG_ID = "tag_id";
    }
    
    /**
     * Base columns for synced rows, inherited by most tables here. The folder, tag, task, note,
     * location, context, calendar, smart group, attachment, attendee, contact and reminder readers
     * all start their ContentValues with _ID and copy DIRTY, DELETED, CREATED_DATE and _SYNC_ID as
     * int, int, long and string.
     */
    public interface PIItemColumns extends BaseColumns{

        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String CREATED_DATE = "createdDate";
        public static final String _SYNC_ID = "_sync_id";
    }

    /**
     * Per-day columns for days_info; COLOR has the text dayColor here, unlike the plain color
     * column of the theme and sync account tables.
     */
    protected interface PIDaysItemColumns extends PIItemColumns{
        public static final String COLOR = "dayColor";
        public static final String DATE = "date";
    }
    

    /**
     * Per-calendar display columns of calendar_info; CALENDAR_COLOR and CALENDAR_ICON share their
     * text with the same-named columns of PICalendarColumns, so a join of the two tables has
     * clashing names.
     */
    protected interface PICalendarInfoColumns extends BaseColumns{
        public static final String CALENDAR_ID = "calendar_id";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_ICON = "calendar_icon";
    }
    

    /**
     * Key and value columns shared by the three PIPref paths, which split preferences by the type
     * named in each path: string, int and bool.
     */
    protected interface PIPrefColumns extends BaseColumns{
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    protected interface PIThemeColumns extends BaseColumns{
        public static final String COLOR = "color";
    }

    /**
     * Columns of sync_accounts at PISyncAccounts.CONTENT_URI. TYPE has the text account_type, the
     * same as PICalendarColumns.ACCOUNT_TYPE, even though the two tables number their type codes
     * differently.
     */
    protected interface PISyncAccountColumns extends BaseColumns{
        public static final String USERNAME = "username";
        public static final String TYPE = "account_type";
        public static final String ENABLED = "enabled";
        public static final String SYNC_PENDING = "syncPending";
        public static final String LAST_SYNC = "lastSync";
        public static final String LAST_SERVER_CHANGE = "lastServerChange";
        public static final String COLOR = "color";
        public static final String TASK_CALENDAR_ID= "taskCalendarId";
        public static final String NOTE_CALENDAR_ID = "noteCalendarId";
    }

    /**
     * Inherits every calendar column through PICalendarColumns and adds the sync error fields; it
     * declares no URI of its own, so it only supplies column names.
     */
    public static final class PISyncErrors implements PICalendarColumns {
        public static final String TYPE = "sync_type";
        public static final String EMAIL = "sync_email";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String OPEN_FLAG = "open_flag";
    }

    /**
     * Calendar columns. ITEM_TYPE marks whether a calendar holds tasks (0) or notes (1). The
     * ACCOUNT_TYPE_ codes agree with PISyncAccounts' TYPE_ codes for 0 to 4, but 5 names a
     * different constant in each set and PISyncAccounts adds 6 and 7, so a code read from one
     * table cannot be taken as the other's without mapping.
     */
    protected interface PICalendarColumns extends PIItemColumns{
        public static final String ITEM_TYPE = "item_type";
        public static final int ITEM_TYPE_TASK = 0;
        public static final int ITEM_TYPE_NOTE = 1;
        public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
        public static final String VISIBLE = "visible";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_NOTE = "calendar_note";
        public static final String CALENDAR_ICON = "calendar_icon";
        public static final String CALENDAR_TIME_ZONE = "calendar_timeZone";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final int ACCOUNT_TYPE_LOCAL = 0;
        public static final int ACCOUNT_TYPE_PIO = 1;
        public static final int ACCOUNT_TYPE_TOODLEDO = 2;
        public static final int ACCOUNT_TYPE_GTASK = 3;
        public static final int ACCOUNT_TYPE_EXTASK = 4;
        public static final int ACCOUNT_TYPE_EVERNOTE = 5;
        public static final String OWNER_ACCOUNT= "owner_account";
    }

    /**
     * Folder columns; the folder reader copies COMPLETED as a long and TYPE and SEQ as ints.
     * COMPLETED has the text completed, the same as PITaskColumns.COMPLETED_DATE.
     */
    protected interface PIFolderColumns extends PIItemColumns{
        public static final String TITLE = "folder_title";
        public static final String ACCOUNT_ID = "folder_account_id";
        public static final String COMPLETED = "completed";
        public static final String TYPE = "folder_type";
        public static final String SEQ = "seq";
    }

    /**
     * Context columns; the context reader copies LAT and LONG as doubles and RADIUS as a float,
     * the same types used for the location columns of the same names.
     */
    protected interface PIContextColumns extends PIItemColumns{
        public static final String TITLE = "context_title";
        public static final String ACCOUNT_ID = "context_account_id";
        public static final String ICON = "context_icon";
        public static final String LAT = "lat";
        public static final String LONG = "long";
        public static final String RADIUS = "radius";
        public static final String SEQ = "seq";
    }
    
    /**
     * Task columns on top of the PITimedItemColumns, PICalendarItemColumns and PIItemColumns
     * chain. PITaskEntity.populateCv copies each column declared along this chain, and
     * PITaskTemplateColumns inherits the whole set, so templates are read by the same code.
     */
    protected interface PITaskColumns extends PITimedItemColumns{
        public static final String PARENT_ID = "parentId";
        public static final String CONTEXT_ID = "contextId";
        public static final String FOLDER_ID = "folderId";
        public static final String FIRST_TAG_ID = "firstTagId";
        public static final String STARRED = "starred";
        public static final String TYPE = "task_type";
        public static final String COMPLETED_DATE = "completed";
        public static final String ACTION = "action";
        public static final String IMPORTANCE= "importance";
        public static final String ICON = "task_icon";
        public static final String COLOR = "task_color";
        public static final String PROGRESS = "progress";
        public static final String COMPLETED_DAY = "completedDay";
        public static final String CREATED_DAY = "created_day";
        public static final String REC_TYPE = "recType";
        public static final String START_DATE_WITH_TIME = "startDateWithTime";
        public static final String END_DATE_WITH_TIME = "endDateWithTime";
        public static final String HAS_ALARM = "has_alarm";
        public static final String SEQ = "task_seq";
        public static final String RRULE = "rrule";
        public static final String FC_PRIORITY = "fc_priority";
        public static final String URL = "url";
        public static final String LOC_ALARM = "locAlarm";

        // for task.recType values
        public static final int REC_TYPE_DUE = 0;
        /**
         * REC_TYPE codes; populateCv carries REC_TYPE as an int alongside the RRULE string.
         */
        public static final int REC_TYPE_COMPLETED = 1;
        public static final int REC_TYPE_START = 2;

        // for task.type values
        public static final int TYPE_REGULAR = 0;
        public static final int TYPE_CHECKLIST = 1;
        
        // for task.locAlarm values
        public static final int LOC_ALARM_NONE = 0;
        /**
         * LOC_ALARM codes, copied as an int by populateCv; 0 is the no-location-alarm value, and
         * this column is separate from the time-based HAS_ALARM column, which is also copied as an
         * int.
         */
        public static final int LOC_ALARM_ARRIVING = 1;
        public static final int LOC_ALARM_LEAVING = 2;

    }

    /**
     * Note columns; notes extend the calendar item chain without the timed start and end fields.
     * Several share a Java name with a task column but not the stored text: COMPLETED_DATE is
     * completedDate here against completed for tasks, and CREATED_DAY is createdDay against
     * created_day, so a name from one interface cannot be used on the other table.
     */
    protected interface PINoteColumns extends PICalendarItemColumns{
        public static final String FIRST_TAG_ID = "firstTagId";
        public static final String FOLDER_ID = "folderId";
        public static final String STARRED = "starred";
        public static final String ICON= "note_icon"; 
        /**
         * The note reader copies PIN_DATE as a long and PIN_DAY as an int, the same date and day
         * pairing as the completed and created columns.
         */
        public static final String PIN_DATE = "pinDate"; 
        public static final String PIN_DAY = "pinDay"; 
        public static final String COMPLETED_DATE = "completedDate"; 
        public static final String COMPLETED_DAY = "completedDay"; 
        public static final String CREATED_DAY = "createdDay";
        /**
         * The note reader copies VOICE_NOTE as an int, and REMINDER_ADDED and MODIFIED_DATE as
         * longs.
         */
        public static final String VOICE_NOTE= "voiceNote"; 
        public static final String REMINDER_ADDED= "reminderAdded"; 
        public static final String MODIFIED_DATE= "modifiedDate";
        public static final String ALARM_TIME = "alarmTime";
        public static final String ALARM_STATUS = "alarmStatus";
        public static final int ALARM_STATUS_SCHEDULED = 0;
        public static final int ALARM_STATUS_DISPLAYED = 1;
        public static final int ALARM_STATUS_DISMISSED = 2;
        
    }

    /**
     * Shared by tasks and notes: TITLE, CALENDAR_ID and NOTE have the plain texts title,
     * calendar_id and note, and the calendar an item belongs to is stored by its id.
     */
    protected interface PICalendarItemColumns extends PIItemColumns{
        public static final String TITLE = "title";
        public static final String CALENDAR_ID = "calendar_id";
        public static final String NOTE = "note";
    }

    /**
     * populateCv copies the raw start and end as strings, the dates as longs and the days as ints,
     * so each moment is held in three columns.
     */
    protected interface PITimedItemColumns extends PICalendarItemColumns{
        public static final String START_RAW = "startRaw";
        public static final String END_RAW = "endRaw";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";
        public static final String START_DAY = "startDay";
        public static final String END_DAY ="endDay";
    }

    /**
     * Location rows point at their owner through PARENT_TYPE and PARENT_ID, with PARENT_TYPE taken
     * from PILocations' numbering (task 1, task template 5), not from the reminder or attachment
     * numbering.
     */
    protected interface PILocationColumns extends PIItemColumns{
        public static final String TITLE = "title";
        public static final String DESC = "desc";
        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
        public static final String LAT = "lat"; /* Double */
        public static final String LONG = "long"; /* Double */
        public static final String RADIUS = "radius"; /* Float */
    }
    
    /**
     * Reminder rows use PIReminders' parent numbering, where task is 1 and task template is 3;
     * these are the values readAlarms receives from the task and task template readers.
     */
    protected interface PIReminderColumns extends PIItemColumns{

        public static final String ACTION = "action";
        public static final String SOUND = "sound";
        public static final String SEQ = "seq";

        public static final String DATE = "date";
        public static final String EMAIL = "email";
        
        /**
         * Both reminder readers copy RELATIVE as an int and DATE as a long.
         */
        public static final String RELATIVE = "relative";
        
        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
    }

    /**
     * Smart group columns; ENTITY_NAME has the stored text entity, and the smart group reader
     * copies PREDICATE and PREDICATE_PARSED both as strings.
     */
    protected interface PISmartGroupColumns extends PIItemColumns{
        public static final String TITLE = "title";
        public static final String ENTITY_NAME = "entity";
        public static final String PREDICATE = "predicate";
        public static final String PREDICATE_PARSED = "predicate_parsed";
        public static final String ICON = "icon";
    }
    
    /**
     * Attachment rows follow PIAttachments' own parent numbering (note 1, event 2, task 3, event
     * template 4, task template 5), which differs from both the reminder and location numberings
     * for the same owner kinds.
     */
    protected interface PIAttachmentColumns extends PIItemColumns{

        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
        public static final String TYPE = "type";
        public static final String CONTACT_ID = "contact_id";
        public static final String SEQ = "seq";
        public static final String DATA_URI = "data_uri";
        public static final String ACCOUNT_ID = "account_id";
    }
    
    /**
     * Attendee rows point at an event by EVENT_ID, with IS_TEMPLATE telling whether that id is an
     * event or an event template; readAttendees selects on both.
     */
    protected interface PIAttendeeColumns extends PIItemColumns{
        public static final String EVENT_ID = "event_id";
        public static final String IS_TEMPLATE = "is_template";
        public static final String ATTENDEE_NAME = "attendeeName";
        public static final String ATTENDEE_EMAIL = "attendeeEmail";
        public static final String ATTENDEE_RELATIONSHIP= "attendeeRelationship";
        public static final String ATTENDEE_TYPE = "attendeeType";
        public static final String ATTENDEE_STATUS = "attendeeStatus";
    }



    /**
     * Contact rows keep a whole contact in the VCARD string column; the contact reader copies only
     * it and the base item columns.
     */
    protected interface PIContactColumns extends PIItemColumns{
        public static final String VCARD = "vcard";
    }

    //======================================================================================
    // tables
    //======================================================================================
    public static final class PITasksTags implements PITaskTagColumns {

        public static final String CONTENT ="tasks_tags";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }
    
    public static final class PINotesTags implements PINoteTagColumns {

        /**
         * PINoteEntity queries this join table directly inside its reader rather than through a
         * helper like readTaskTags.
         */
        public static final String CONTENT ="notes_tags";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }
    
    public static final class EXP_PIEventsTags implements EXP_PIEventTagColumns{

        /**
         * The event template reader takes tags from the TEMPLATE_TAGS column of the template row
         * and does not query this table.
         */
        public static final String CONTENT ="events_tags";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Helpers over the task_alerts table: insert adds a scheduled alert row, alarmExists and
     * taskExists answer lookups, findNextAlarmTime reports the earliest time at or after a given
     * moment, and rescheduleMissedAlarms sends recent due times back to AlarmManager through
     * scheduleAlarm.
     */
    public static final class PITaskAlerts implements PITaskAlertColumns{

        /**
         * CONTENT and TABLE_NAME hold the same text, and CONTENT_URI below spells the same path
         * literally, so renaming the table means changing all three.
         */
        public static final String CONTENT = "task_alerts";
        public static final String TABLE_NAME = "task_alerts";
        /**
         * Ascending order puts the earliest alarm first; findNextAlarmTime depends on that by
         * reading only the first row, and rescheduleMissedAlarms depends on it to see equal times
         * next to each other.
         */
        private static final String SORT_ORDER_ALARMTIME_ASC = ALARM_TIME + " ASC";
        /**
         * Bound with the task id and then the reminder id; the alarm time is not part of the
         * match, so two alerts for the same pair at different times both count as existing.
         */
        private static final String WHERE_ALARM_EXISTS = TASK_ID + "=? AND " + REMINDER_ID + "=?";
        /**
         * Inclusive bound: an alarm exactly at the given time counts as the next one.
         */
        private static final String WHERE_FINDNEXTALARMTIME = ALARM_TIME + ">=?";
        // Scheduled alarms that are due but have not fired, within a time window.
        private static final String WHERE_RESCHEDULE_MISSED_ALARMS =
            STATE + "=" + STATE_SCHEDULED + " AND " + ALARM_TIME + "<? AND " + ALARM_TIME + ">?";

        public static final Uri CONTENT_URI = Uri.parse("content://" 
                + AUTHORITY + "/task_alerts");
        /**
         * The content:// style URL for task alerts grouped by task id.
         */
        public static final Uri CONTENT_URI_BY_TASK = Uri.parse("content://" 
                + AUTHORITY + "/task_alerts/by_task");

        /**
         * Finds the next alarm after (or equal to) the given time and returns
         * the time of that alarm or -1 if no such alarm exists.
         * 
         * @param cr the ContentResolver
         * @param time the time to check for
         * @return the next alarm
         */
        public static final long findNextAlarmTime(ContentResolver cr, long time) {
            // Example: with rows at 900, 1000 and 1500 and time 1000, the selection keeps 1000 and
            // 1500 and the ascending sort makes 1000 the result; with time 1600 no row matches and
            // -1 is returned.
            String selection = WHERE_FINDNEXTALARMTIME;
            String[] projection =
                new String[] { ALARM_TIME };
            String[] selectionArgs = new String[] { Long.toString(time) };

            String sortOrder = SORT_ORDER_ALARMTIME_ASC;
            Cursor cursor = 
                cr.query(CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            // Stays -1 when the query returns null or no rows, the not-found value the method
            // promises.
            long alarmTime = -1;

            try {
                // moveToFirst is false for an empty result, so only a real row replaces the -1;
                // column 0 is ALARM_TIME because the projection has that one column.
                if (cursor != null && cursor.moveToFirst()) {
                    alarmTime = cursor.getLong(0);
                }
            } finally {
                // Closing in finally releases the cursor even if getLong throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return alarmTime;
        }

        /**
         * Checks whether an alert exists for the given task and reminder.
         * 
         * @param cr the ContentResolver
         * @param taskId  the task ID, part of the alarm key
         * @param reminderId the reminder ID, part of the alarm key
         * @param alarmTime the alarm time (not used in the lookup)
         * @return true if an alert with the same task and reminder IDs exists, or false
         */
           public static final boolean alarmExists(ContentResolver cr, long taskId,
                  long reminderId, long alarmTime) {
              // Stays false when the query returns null, so a failed query reads the same as no
              // matching alert.
              boolean result = false;
              String selection = WHERE_ALARM_EXISTS;
              String[] projection =
                  new String[] { ALARM_TIME };
              // Order follows WHERE_ALARM_EXISTS: task id first, reminder id second.
              String[] selectionArgs = new String[] { Long.toString(taskId),
                      Long.toString(reminderId) };
   
              Cursor cursor = 
                  cr.query(CONTENT_URI, projection, selection,
                      selectionArgs, null);
              try {
                  if (cursor != null) {
                      // Any count above zero is true, including several duplicate rows for the
                      // same pair; no row data is read.
                      result =  cursor.getCount() >0;
                  }
              } finally {
                  if (cursor != null) {
                      cursor.close();
                  }
              }
              return result;
          }

           /**
            * Checks if the tasks table contains this id.
            * 
            * @param cr the ContentResolver
            * @param id the task id to check
            * @return true if the task table contains this task, or false
            */
              public static final boolean taskExists(ContentResolver cr, long id) {
                  // Queries the tasks table, not task_alerts, and returns false for a null cursor
                  // as well as for no match.
                  boolean result = false;
                    String[] projection =
                      new String[] { PITasks._ID };
                    Cursor cursor = 
                      cr.query(PITasks.CONTENT_URI, projection,
                          PITasks._ID + "=" + id,
                          null, null);
                try {
                    if (cursor != null) {
                        result =    cursor.getCount() > 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return result;
            }

        /**
         * Adds a row in the scheduled state and returns the URI the provider reports for it. It
         * does not call alarmExists, so calling it twice with the same task and reminder adds two
         * rows, and it schedules nothing with AlarmManager; that is left to scheduleAlarm.
         */
        public static final Uri insert(ContentResolver resolver,
                  long taskId,    long reminderId, long alarmTime) {

            ContentValues v = new ContentValues();
            v.put(TASK_ID , taskId);
            v.put(REMINDER_ID , reminderId);
              v.put(ALARM_TIME , alarmTime);
            // Creation time is the wall-clock time of this call in milliseconds, the same clock
            // rescheduleMissedAlarms compares alarm times against.
            v.put(CREATION_TIME, System.currentTimeMillis());
            v.put(NOTIFY_TIME, 0);
            v.put(RECEIVED_TIME, 0);
            // STATE 0 is STATE_SCHEDULED, the only state rescheduleMissedAlarms selects, so the
            // row is picked up there once its time has passed.
            v.put(STATE , 0);
            return resolver.insert(CONTENT_URI, v);
        }
         
         // Reschedules scheduled alarms that were missed during the last day.
         public static final void rescheduleMissedAlarms(ContentResolver cr, Context context, 
                                         AlarmManager manager) {
             // One clock reading sets both ends of the window: the upper limit is now and the
             // lower limit is exactly one day earlier.
             long now = System.currentTimeMillis();
			  
             // Arguments bind in placeholder order: the first is the upper bound (ALARM_TIME <
             // now), the second the lower bound (ALARM_TIME > now minus one day), both strict.
             // Example: now = 100,000,000 gives the open window 13,600,000 to 100,000,000, so a
             // row at exactly 13,600,000 or at 100,000,000 is not rescheduled.
             Cursor cursor = cr.query(CONTENT_URI, new String[] { ALARM_TIME },
               WHERE_RESCHEDULE_MISSED_ALARMS,
               new String[] { 
              	   		String.valueOf(now),
              	        String.valueOf(now - DateUtils.DAY_IN_MILLIS)},
                 SORT_ORDER_ALARMTIME_ASC);
             // A null cursor means nothing is rescheduled and no error is raised.
             if (cursor != null) {
                 try {
                     // Remembers the last time handed to scheduleAlarm; -1 cannot equal any
                     // selected row because every selected time is above now minus one day.
                     long nextAlarm = -1;
                     while (cursor.moveToNext()) {
                         long alarmTime = cursor.getLong(0);
                         // Rows arrive sorted ascending, so equal times are adjacent and each
                         // distinct time is scheduled once: rows at 5000, 5000 and 7000 lead to
                         // calls for 5000 and 7000 only. The rows keep STATE_SCHEDULED, since this
                         // loop writes nothing back to the table.
                         if (alarmTime != nextAlarm) {
                             scheduleAlarm(context, manager, alarmTime);
                             nextAlarm = alarmTime;
                         }
                     }
                 } finally {
                     cursor.close();
                 }
             }
         }
         
         /**
          * Schedules an alarm intent with the system AlarmManager that will
          * notify listeners when a reminder should be fired. The
          * broadcast intent will include the alarmTime as extra data.
          *
          * @param context A context for referencing system functions
          * @param manager The AlarmManager to apply the alarm intent
          * @param alarmTime The time to trigger the alarm
          */
         public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
             // A null manager is replaced by the system service, so callers may pass null.
             if (manager == null) {
                 manager = (AlarmManager) context
                         .getSystemService(Context.ALARM_SERVICE);
             }

             Log.d("PIContract", "PIContract.PITaskAlerts.scheduleAlarm() " + alarmTime);
             Intent intent = new Intent(ACTION_TASK_REMINDER);
             PIOwnCalendarContract.setComponentName(intent);
             // Putting the alarm time in the data URI makes Intents for different times unequal
             // under Intent.filterEquals, which ignores extras. With request code 0 on every call,
             // that gives one PendingIntent and one alarm per distinct time, while a second call
             // for the same time reuses the earlier PendingIntent and replaces its alarm.
             Uri data = ContentUris.withAppendedId(PIContract.CONTENT_URI, alarmTime);
             intent.setData(data);
             // A receiver can read the time from the alarm_time extra as a long, or as the id at
             // the end of the data URI.
             intent.putExtra(ALARM_TIME, alarmTime);

             PendingIntent pendingIntent;
             // FLAG_IMMUTABLE exists from API 23, and apps targeting API 31 or later must state
             // mutability or getBroadcast throws, so newer devices take this branch.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
             } else {
                 // Before API 23 there is no immutability flag, so no flags are passed.
                 pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
             }

             try {
                 // setAlarmClock schedules an exact alarm and also uses the same PendingIntent as
                 // the clock info's show intent. A time already in the past fires at once, which
                 // is the case for every time rescheduleMissedAlarms passes in. Where exact alarms
                 // are not permitted, an inexact alarm is set instead. Any other exception is only
                 // logged. The caller gets no sign that nothing was scheduled.
                 if (canScheduleExactAlarms(manager)) {
                     manager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
                 } else {
                     // RTC_WAKEUP treats alarmTime as wall-clock milliseconds, the same clock as
                     // System.currentTimeMillis in insert and rescheduleMissedAlarms, and wakes
                     // the device when the alarm is due.
                     manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                 }
             } catch (Exception e) {
                 Log.e("PIContract", "scheduleAlarm()", e);
             }

         }

	 /**
	  * Below API 31 there is no exact-alarm permission to check, so exact scheduling is taken as
	  * allowed; the API 31 call sits in its own method so it is only reached on devices that have
	  * it.
	  */
	 private static boolean canScheduleExactAlarms(AlarmManager manager) {
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		 return canScheduleExactAlarms31(manager);
	     }
	     else {
		 return true;
	     }
	 }

	 /**
	  * A null manager counts as allowed; scheduleAlarm has already replaced a null argument with
	  * the system service before calling this.
	  */
	 private static boolean canScheduleExactAlarms31(AlarmManager manager) {
	     if (manager != null) {
		 return manager.canScheduleExactAlarms();
	     }

	     return true;
	 }
    }


    /**
     * Builds folder entities from a folder cursor; the private constructor means the class is
     * never instantiated and only offers newEntityIterator.
     */
    public static final class PIFolderEntity implements PIFolderColumns {

        private PIFolderEntity() {}

        /**
         * The iterator takes no ContentResolver, so folder entities never get sub-values.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of folders and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            /**
             * Turns the row under the cursor into one entity and leaves the cursor on the next
             * row; the cursor has to be positioned on a valid row first, or the getLong below
             * fails.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                // _ID is looked up with getColumnIndexOrThrow, so a cursor without an _id column
                // fails with IllegalArgumentException; every other column goes through an
                // IfPresent helper from PIDatabaseUtils, which makes _ID the one column this
                // reader insists on.
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIFolderColumns.ACCOUNT_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIFolderColumns.TITLE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIFolderColumns.SEQ);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIFolderColumns.COMPLETED);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIFolderColumns.TYPE);
                // ACCOUNT_TYPE is a calendar column, not a folder column; it lands in folder
                // entities only when the cursor passed in carries it.
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PICalendarColumns.ACCOUNT_TYPE);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                // The cursor moves only after the row is fully copied and the entity built, so all
                // values come from one row.
                cursor.moveToNext();
                return entity;
            }
        }
    }

    public static final class PIFolders implements PIFolderColumns {

        public static final String CONTENT ="folders";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Same reading pattern as PIFolderEntity, for tags: base item columns plus title, icon and
     * color, with no sub-values.
     */
    public static final class PITagEntity implements PITagColumns {

        private PITagEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of tags and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            /**
             * As in the folder reader, the cursor must sit on a row and is left on the following
             * one.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PITagColumns.TITLE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PITagColumns.ICON);
                // COLOR is copied as an int and ICON and TITLE as strings; their stored texts are
                // tag_color, tag_icon and tag_title.
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PITagColumns.COLOR);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Tag table; its TITLE text, tag_title, is also the sort key of both tag join queries in this
     * class.
     */
    public static final class PITags implements PITagColumns {

        public static final String CONTENT ="tags";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);

    }

    public static final class PITagsSyncInfo implements PITagSyncInfoColumns {
    }

    /**
     * Task templates inherit every task column and add TEMPLATE_TITLE, which is why the template
     * reader can fill the task part through PITaskEntity.populateCv.
     */
    protected interface PITaskTemplateColumns extends PITaskColumns{
        public static final String TEMPLATE_TITLE = "template_title";
    }

    /**
     * Event template columns come from PIOwnCalendarContract's event and sync columns plus three
     * template fields; the template reader fills the event part through
     * PIOwnCalendarContract.EventsEntity.populateCv.
     */
    protected interface PIEventTemplateColumns extends PIOwnCalendarContract.EventsColumns, 
        BaseColumns, PIOwnCalendarContract.SyncColumns {
        public static final String TEMPLATE_TITLE = "template_title";
        public static final String TEMPLATE_ICON = "template_icon";
        public static final String TEMPLATE_TAGS = "template_tags";
    }
    /**
     * Task template table URI; a template's child rows live in the same reminder, attachment,
     * location and task-tag tables as those of real tasks, told apart by the template parent types
     * or by IS_TEMPLATE.
     */
    public static final class PITaskTemplates implements PITaskTemplateColumns{
        public static final String CONTENT = "task_templates";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);

    }

    public static final class PITaskTemplateEntity implements PITaskTemplateColumns{

        private PITaskTemplateEntity() {}

        /**
         * The resolver may be null; entities then carry only the row values, with no tag,
         * reminder, attachment or location sub-values.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
            return new ParcelableEntityIteratorImpl(cursor, resolver);
        }

        /**
         * Reads a cursor of task templates and creates an entity from each row, with its tags,
         * reminders, attachments and locations as sub-values.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            /**
             * Used for the child-table queries made per row; when it is set, each row costs four
             * extra queries.
             */
            ContentResolver mResolver;
            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PITaskTemplateColumns.TEMPLATE_TITLE);
                // TEMPLATE_TITLE is copied before _ID and the task columns; populateCv writes
                // neither TEMPLATE_TITLE nor _ID, so nothing here is overwritten.
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                PITaskEntity.populateCv(itemValues, cursor);
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                // The cursor advances before the child queries; they use the itemId captured above
                // and their own cursors, so moving first does not change which children are read.
                cursor.moveToNext();
                if (mResolver != null) {
                    // Template keys: IS_TEMPLATE true selects tag links with is_template=1, and
                    // the parent types are 3 for reminders, 5 for attachments and 5 for locations,
                    // each from that child table's own numbering.
                    PITaskEntity.readTaskTags(mResolver,entity, itemId, true);
                    PIContract.readAlarms(mResolver, entity, itemId, PIReminders.PARENT_TYPE_TASK_TEMPLATE);
                    PIContract.readAttachments(mResolver, entity, itemId,
                            PIAttachments.PARENT_TYPE_TASK_TEMPLATE);
                    PIContract.readLocations(mResolver, entity, itemId,
                            PILocations.PARENT_TYPE_TASK_TEMPLATE);
                }
                    
                return entity;
            }
        }
    }

    /**
     * Task table plus derived paths: CONTENT_BY_DAY is the nested path tasks/whenbyday, and the
     * three STATS URIs are separate top-level paths paired with the STATS_ column name constants.
     */
    public static final class PITasks implements PITaskColumns, PISensitivityColumns
    {
        public static final String CONTENT ="tasks";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
        
        public static final String CONTENT_BY_DAY ="tasks/whenbyday";
        public static final Uri CONTENT_BY_DAY_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT_BY_DAY);
        public static final Uri CONTENT_BY_DAY_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT_BY_DAY);

        /**
         * STATS_COUNT, STATS_TAG_ID and STATS_FOLDER_ID have the same texts as the constants of
         * those names in PINotes; only the URIs differ between tasks and notes.
         */
        public static final String STATS_COUNT ="statsCount";

        public static final String STATS_TAGS ="tasksStatsTags";
        public static final String STATS_TAG_ID ="statsTagId";
        public static final Uri STATS_TAGS_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + STATS_TAGS);

        public static final String STATS_FOLDERS ="tasksStatsFolders";
        public static final String STATS_FOLDER_ID ="statsFolderId";
        public static final Uri STATS_FOLDERS_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + STATS_FOLDERS);

        public static final String STATS_CONTEXTS ="tasksStatsContexts";
        public static final String STATS_CONTEXT_ID ="statsContextId";
        public static final Uri STATS_CONTEXTS_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + STATS_CONTEXTS);
    }


    /**
     * Reads tasks into entities; populateCv holds the task column copy shared by the task and task
     * template readers, and readTaskTags adds tag links for either.
     */
    public static final class PITaskEntity implements PITaskColumns, PISensitivityColumns {

        private PITaskEntity() {}

        /**
         * As with the template reader, a null resolver skips every child query.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
            return new ParcelableEntityIteratorImpl(cursor, resolver);
        }

        /**
         * Copies each task column present in the cursor into itemValues; it never writes _ID, so
         * each caller adds that itself. A cursor from a joined query also yields the three joined
         * columns copied below.
         */
        public static void populateCv(ContentValues itemValues, Cursor cursor) {
            cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DIRTY);
            cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DELETED);
            cursorLongToContentValuesIfPresent(cursor, itemValues, PIItemColumns.CREATED_DATE);
            cursorStringToContentValuesIfPresent(cursor, itemValues, PIItemColumns._SYNC_ID);
            cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PITimedItemColumns.TITLE);
            cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PITimedItemColumns.CALENDAR_ID);
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITimedItemColumns.START_RAW);
            cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PITimedItemColumns.END_RAW);
            cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PITimedItemColumns.START_DATE);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITimedItemColumns.END_DATE);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITimedItemColumns.START_DAY);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITimedItemColumns.END_DAY);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.START_DATE_WITH_TIME);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.END_DATE_WITH_TIME);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.PARENT_ID);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.CONTEXT_ID);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.FOLDER_ID);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.COMPLETED_DATE);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.COMPLETED_DAY);
            cursorLongToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.FIRST_TAG_ID);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.STARRED);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.TYPE);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.ACTION);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.IMPORTANCE);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.PROGRESS);
            // joined fields (context title, folder title, calendar color)
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    "context_title");
            // These literals match PIContextColumns.TITLE, PIFolderColumns.TITLE and
            // PICalendarColumns.CALENDAR_COLOR, so renaming any of those columns means editing
            // these strings too.
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    "folder_title");
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    "calendar_color");
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITimedItemColumns.NOTE);
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.RRULE);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.REC_TYPE);
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.ICON);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.COLOR);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.CREATED_DAY);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.SEQ);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PISensitivityColumns.SENSITIVITY);
            // FC_PRIORITY is copied as a string, unlike IMPORTANCE, which is copied as an int.
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.FC_PRIORITY);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.HAS_ALARM);
            cursorIntToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.LOC_ALARM);
            cursorStringToContentValuesIfPresent(cursor, itemValues,
                    PITaskColumns.URL);
        }

        /**
         * Adds one sub-value per tag link of the given task or template, each holding only TAG_ID
         * and keyed by PITasksTags.CONTENT_URI. isTemplate picks is_template=1 or 0, so the same
         * numeric id can be a task in one call and a template in another. Sorting by tag title
         * without case gives alphabetical tag order, for example Home, then work, then Zeta.
         */
        public static void readTaskTags(ContentResolver resolver, ParcelableEntity entity, 
                long taskId, boolean isTemplate) {
            Cursor themesCursor = resolver.query(PITasksTags.CONTENT_URI,
                    new String[] { PITasksTags.TAG_ID }, PITasksTags.IS_TEMPLATE+"="+
                    (isTemplate?1:0) + " AND " +
                    PITasksTags.TASK_ID + "=" + taskId, null, 
                    PITags.TITLE + " COLLATE NOCASE");
            // A null cursor or an empty result adds nothing and raises no error; the cursor is
            // closed once its rows are read.
            if (themesCursor != null) {
                if (themesCursor.moveToFirst()) {
                    do {
                        ContentValues themeContentValues = new ContentValues();
                        cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                                PITasksTags.TAG_ID);
                        entity.getSubValues().add(new NamedContentValues(
                                PITasksTags.CONTENT_URI, themeContentValues));
                    } while (themesCursor.moveToNext());
                }
                themesCursor.close();
            }
        }

        /**
         * Task reader: copies the row through populateCv, then, when a resolver is set, attaches
         * tags, reminders, attachments and locations as sub-values.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            ContentResolver mResolver;
            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                PITaskEntity.populateCv(itemValues, cursor);
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                cursor.moveToNext();
                if (mResolver != null) {
                    // Real-task keys: IS_TEMPLATE false, reminder parent type 1, attachment parent
                    // type 3 and location parent type 1, each number from its child table's own
                    // constants.
                    PITaskEntity.readTaskTags(mResolver,entity, itemId, false);
                    PIContract.readAlarms(mResolver, entity, itemId, PIReminders.PARENT_TYPE_TASK);
                    PIContract.readAttachments(mResolver, entity, itemId,
                            PIAttachments.PARENT_TYPE_TASK);
                    PIContract.readLocations(mResolver, entity, itemId,
                            PILocations.PARENT_TYPE_TASK);
                }
                return entity;
            }
        }
    }
    /**
     * Attaches each reminder of one owner as a sub-value keyed by PIReminders.CONTENT_URI.
     * parentType has to come from PIReminders (event 0, task 1, event template 2, task template
     * 3); passing another table's code such as PIAttachments.PARENT_TYPE_TASK, which is 3, would
     * read the reminders of a task template with that id instead.
     */
    public static void readAlarms(ContentResolver resolver, ParcelableEntity entity, 
            long itemId, int parentType) {
        Cursor themesCursor = resolver.query(PIReminders.CONTENT_URI,
                new String[] { PIReminders._ID, PIReminderColumns.PARENT_TYPE,
                                PIReminderColumns.DATE,  PIReminderColumns.RELATIVE,      	
                        PIReminderColumns.ACTION, PIReminderColumns.SOUND,
                        PIReminderColumns.SEQ, PIReminderColumns.EMAIL  },
                PIReminderColumns.PARENT_TYPE +"="+parentType + " AND "+  
                PIReminderColumns.PARENT_ID + "=" + itemId,
                null, null);
        // A null cursor or no rows adds no sub-values. PARENT_ID is not in the projection, so
        // reminder sub-values do not carry their owner's id.
        if (themesCursor != null) {
            if (themesCursor.moveToFirst()) {
                do {
                    ContentValues themeContentValues = new ContentValues();
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminders._ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.PARENT_TYPE);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.DATE);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.RELATIVE);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.ACTION);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.SOUND);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.SEQ);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIReminderColumns.EMAIL);
                    entity.getSubValues().add(new NamedContentValues(
                            PIReminders.CONTENT_URI, themeContentValues));
                } while (themesCursor.moveToNext());
            }
            themesCursor.close();
        }
        
    }

    /**
     * Attaches each attachment of one owner, keyed by PIAttachments.CONTENT_URI, with parentType
     * from PIAttachments. With itemId 42 and parentType 3 the selection reads parent_id=42 AND
     * parent_type=3; both numbers are concatenated, not bound.
     */
    public static void readAttachments(ContentResolver resolver, ParcelableEntity entity, 
            long itemId, int parentType) {
        Cursor themesCursor = resolver.query(PIAttachments.CONTENT_URI,
                new String[] { PIAttachments._ID, PIItemColumns._SYNC_ID,
                PIItemColumns.CREATED_DATE, PIItemColumns.DIRTY,
                PIAttachments.ACCOUNT_ID,PIAttachments.PARENT_TYPE,PIAttachments.PARENT_ID,
                PIAttachments.TYPE,PIAttachments.SEQ, PIAttachments.CONTACT_ID,
                PIAttachments.DATA_URI},
                PIAttachments.PARENT_ID + "=" + itemId + " AND " +
                PIAttachments.PARENT_TYPE + "=" + parentType,
                null, null);
        // Unlike readAlarms, the projection includes PARENT_ID, so attachment sub-values carry
        // their owner's id; DELETED is neither requested nor copied.
        if (themesCursor != null) {
            if (themesCursor.moveToFirst()) {
                do {
                    ContentValues themeContentValues = new ContentValues();
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments._ID);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments._SYNC_ID);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.CREATED_DATE);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.DIRTY);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.ACCOUNT_ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.PARENT_TYPE);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.PARENT_ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.TYPE);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.CONTACT_ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.SEQ);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PIAttachments.DATA_URI);
                    entity.getSubValues().add(new NamedContentValues(
                            PIAttachments.CONTENT_URI, themeContentValues));
                } while (themesCursor.moveToNext());
            }
            themesCursor.close();
        }
        
    }

    /**
     * Attaches each location of one owner, keyed by PILocations.CONTENT_URI, with parentType from
     * PILocations (event 0, task 1, context 2, none 3, event template 4, task template 5). Column
     * names come through PILocationEntity, which implements the same PILocationColumns as
     * PILocations.
     */
    public static void readLocations(ContentResolver resolver, ParcelableEntity entity, 
            long itemId, int parentType) {
        Cursor themesCursor = resolver.query(PILocations.CONTENT_URI,
                new String[] {
                        PILocationEntity._ID,         PILocationEntity._SYNC_ID,      
                        PILocationEntity.CREATED_DATE,         PILocationEntity.DIRTY,      
                        PILocationEntity.PARENT_TYPE,         PILocationEntity.PARENT_ID,
                        PILocationEntity.TITLE,
                        PILocationEntity.DESC,                         PILocationEntity.LAT,
                        PILocationEntity.LONG,                        PILocationEntity.RADIUS
                        },
                PILocationEntity.PARENT_ID + "=" + itemId + " AND " +
                PILocationEntity.PARENT_TYPE + "=" + parentType,
                null, null);
        if (themesCursor != null) {
            if (themesCursor.moveToFirst()) {
                do {
                    ContentValues themeContentValues = new ContentValues();
                    
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity._ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.DIRTY);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.DELETED);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.CREATED_DATE);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity._SYNC_ID);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.PARENT_TYPE);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.PARENT_ID);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.TITLE);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.DESC);
                    // LAT and LONG are copied as doubles and RADIUS as a float, the same types the
                    // location and context readers use.
                    cursorDoubleToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.LAT);
                    cursorDoubleToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PILocationEntity.LONG);
                    cursorFloatToContentValuesIfPresent(themesCursor, themeContentValues,
                            PILocationEntity.RADIUS);
                    
                    entity.getSubValues().add(new NamedContentValues(
                            PILocations.CONTENT_URI, themeContentValues));
                } while (themesCursor.moveToNext());
            }
            themesCursor.close();
        }
        
    }

    /**
     * Attaches each attendee of one event or event template, keyed by PIAttendees.CONTENT_URI.
     * There is no parent type, since attendees link only to events; isTemplate picks is_template=1
     * or 0. A null projection requests every column, and only the ones listed below are copied.
     */
    public static void readAttendees(ContentResolver resolver, ParcelableEntity entity, 
            long itemId, boolean isTemplate) {
        Cursor themesCursor = resolver.query(PIAttendees.CONTENT_URI,
                null, // all columns 
                PIAttendeeColumns.IS_TEMPLATE + "="+ (isTemplate?1:0)+ " AND "+
                PIAttendeeColumns.EVENT_ID + "=" + itemId,
                null, null);
        if (themesCursor != null) {
            if (themesCursor.moveToFirst()) {
                do {
                    ContentValues themeContentValues = new ContentValues();
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity._ID);                        
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity.DIRTY);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity.DELETED);
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity.CREATED_DATE);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity._SYNC_ID);                        
                    // EVENT_ID is copied, so attendee sub-values carry the id of their event or
                    // template.
                    cursorLongToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeEntity.EVENT_ID);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeColumns.ATTENDEE_EMAIL);
                    cursorStringToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeColumns.ATTENDEE_NAME);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeColumns.ATTENDEE_RELATIONSHIP);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeColumns.ATTENDEE_TYPE);
                    cursorIntToContentValuesIfPresent(themesCursor, themeContentValues, 
                            PIAttendeeColumns.ATTENDEE_STATUS);
                    entity.getSubValues().add(new NamedContentValues(
                            PIAttendees.CONTENT_URI, themeContentValues));
                } while (themesCursor.moveToNext());
            }
            themesCursor.close();
        }
        
    }


    /**
     * Note table; besides CONTENT_URI it has two statistics paths, notesStatsTags and
     * notesStatsFolders, separate from the task ones.
     */
    public static final class PINotes implements PINoteColumns, PISensitivityColumns {

        public static final String CONTENT ="notes";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);

        public static final String STATS_COUNT ="statsCount";
        public static final String STATS_TAG_ID ="statsTagId";
        public static final String STATS_FOLDER_ID ="statsFolderId";
        public static final String STATS_TAGS ="notesStatsTags";
        public static final Uri STATS_TAGS_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + STATS_TAGS);
        public static final String STATS_FOLDERS ="notesStatsFolders";
        public static final Uri STATS_FOLDERS_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + STATS_FOLDERS);
    }

    /**
     * Reads notes into entities; unlike tasks there is no shared populate method, and the column
     * copy sits inline in the reader.
     */
    public static final class PINoteEntity implements PINoteColumns, PISensitivityColumns {

        private PINoteEntity() {}

        /**
         * A null resolver skips the tag and attachment queries.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
            return new ParcelableEntityIteratorImpl(cursor, resolver);
        }

        /**
         * Reads a cursor of notes and creates an entity from each row, with its tags and
         * attachments as sub-values.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            ContentResolver mResolver;
            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            /**
             * Notes get tag and attachment sub-values only; this reader does not query reminders
             * or locations for notes.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, PIItemColumns._SYNC_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.TITLE);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.CALENDAR_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.FOLDER_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.FIRST_TAG_ID);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.STARRED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.CREATED_DATE);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.CREATED_DAY);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.VOICE_NOTE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.NOTE);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PISensitivityColumns.SENSITIVITY);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PINoteColumns.ICON);
                cursorLongToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.PIN_DATE);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.PIN_DAY);
                cursorLongToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.COMPLETED_DATE);
                cursorIntToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.COMPLETED_DAY);
                cursorLongToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.MODIFIED_DATE);
                cursorLongToContentValuesIfPresent(cursor, itemValues,
                        PINoteColumns.REMINDER_ADDED);
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                if (mResolver != null) {
                // Tag links are read by NOTE_ID alone, since the notes join table has no template
                // flag, and sorted by tag title like the task tags; each link becomes a sub-value
                // holding TAG_ID, keyed by PINotesTags.CONTENT_URI.
                Cursor tagsCursor = mResolver.query(PINotesTags.CONTENT_URI,
                        new String[] { PINotesTags.TAG_ID }, PINotesTags.NOTE_ID + "=" + itemId, null, 
                        PITags.TITLE + " COLLATE NOCASE"); 
                
                if (tagsCursor != null) {
                    if (tagsCursor.moveToFirst()) {
                        do {
                            ContentValues tagContentValues = new ContentValues();
                            cursorLongToContentValuesIfPresent(tagsCursor, tagContentValues, 
                                    PINotesTags.TAG_ID);
                            entity.getSubValues().add(new NamedContentValues(
                                    PINotesTags.CONTENT_URI, tagContentValues));
                        } while (tagsCursor.moveToNext());
                    }
                    tagsCursor.close();
                }
                // Attachment parent type 1 is PIAttachments.PARENT_TYPE_NOTE.
                readAttachments(mResolver, entity, itemId,
                        PIAttachments.PARENT_TYPE_NOTE);
                }
                // Here the cursor moves after the child queries, while the task readers move it
                // before them; the child queries use itemId and their own cursors, so either order
                // reads the same rows.
                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Location table and its parent-type codes, the values readLocations expects.
     */
    public static final class PILocations implements PILocationColumns
    {
        public static final String CONTENT ="locations";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final int PARENT_TYPE_EVENT = 0;
        public static final int PARENT_TYPE_TASK = 1;
        public static final int PARENT_TYPE_CONTEXT= 2;
        public static final int PARENT_TYPE_NONE = 3;
        public static final int PARENT_TYPE_EVENT_TEMPLATE = 4;
        public static final int PARENT_TYPE_TASK_TEMPLATE = 5;

    }


    /**
     * Reads location rows into entities without sub-values; it copies the same columns
     * readLocations copies into its sub-values.
     */
    public static final class PILocationEntity implements PILocationColumns {

        private PILocationEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of locations and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            /**
             * The cursor must sit on a row; it is left on the next one after the copy.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, PIItemColumns._SYNC_ID);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PILocationColumns.PARENT_TYPE);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PILocationColumns.PARENT_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PILocationColumns.TITLE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PILocationColumns.DESC);
                cursorDoubleToContentValuesIfPresent(cursor, itemValues,
                        PILocationColumns.LAT);
                cursorDoubleToContentValuesIfPresent(cursor, itemValues,
                        PILocationColumns.LONG);
                cursorFloatToContentValuesIfPresent(cursor, itemValues,
                        PILocationColumns.RADIUS);
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Context table; both URIs use the contexts path.
     */
    public static final class PIContexts implements PIContextColumns {

        public static final String CONTENT ="contexts";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Reads context rows into entities without sub-values; LAT, LONG and RADIUS get the same types
     * as in the location readers.
     */
    public static final class PIContextEntity implements PIContextColumns {
        private PIContextEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of contexts and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, PIItemColumns._SYNC_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIContextColumns.ACCOUNT_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIContextColumns.TITLE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIContextColumns.SEQ);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIContextColumns.ICON);
                cursorDoubleToContentValuesIfPresent(cursor, itemValues,
                        PIContextColumns.LAT);
                cursorDoubleToContentValuesIfPresent(cursor, itemValues,
                        PIContextColumns.LONG);
                cursorFloatToContentValuesIfPresent(cursor, itemValues,
                        PIContextColumns.RADIUS);
                // ACCOUNT_TYPE is not a context column; it is copied only when the cursor carries
                // it, as in the folder reader.
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.ACCOUNT_TYPE);
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                cursor.moveToNext();
                return entity;
            }
        }
    }
    /**
     * Calendar table plus a lookup from sync id to local id.
     */
    public static final class PICalendars implements PICalendarColumns {

        public static final String CONTENT ="calendars";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);


        /**
         * Finds the calendar with the given sync id.
         * @param resolver   the contentResolver for operation
         * @param account  the sync id of the calendar
         * @return  the calendar id if found, or 0 if not
         */
        public static long getCalendarIdBySyncId(ContentResolver resolver, String account) {
            // 0 is the not-found result, returned both for a null cursor and for no match, so a
            // caller has to treat id 0 as missing.
            long result = 0;
            // The sync id is bound through the placeholder, so any string, quotes included, is
            // compared as a literal value. No sort order is given, so when several calendars share
            // a sync id, which one's id comes back is up to the provider.
            Cursor cursor = resolver.query(CONTENT_URI, 
                    new String[] { PIItemColumns._ID }, PIItemColumns._SYNC_ID
                    + "=?",
                    new String[] {account}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
            return result;
        }
        
    }

    /**
     * calendar_info table, keyed by its own CALENDAR_ID column rather than by the calendar's _ID.
     */
    public static final class PICalendarInfo implements PICalendarInfoColumns {

        public static final String CONTENT ="calendar_info";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Reads calendar rows into entities without sub-values.
     */
    public static final class PICalendarEntity implements PICalendarColumns {

        private PICalendarEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of calendars and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.CALENDAR_DISPLAY_NAME);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.OWNER_ACCOUNT);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.CALENDAR_NOTE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.CALENDAR_ICON);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.CALENDAR_COLOR);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.VISIBLE);
                // ITEM_TYPE (0 tasks, 1 notes) and ACCOUNT_TYPE are copied as ints holding
                // PICalendarColumns' codes, not PISyncAccounts' codes.
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.ITEM_TYPE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.ACCOUNT_TYPE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PICalendarColumns.CALENDAR_TIME_ZONE);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }
    
    /**
     * Smart group table at the smartGroups path.
     */
    public static final class PISmartGroups implements PISmartGroupColumns {
        public static final String CONTENT ="smartGroups";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Reads smart group rows; PISmartGroups implements PISmartGroupColumns, so the
     * PISmartGroups.TITLE and similar references below resolve to the same column constants.
     */
    public static final class PISmartGroupEntity implements PISmartGroupColumns {
        private PISmartGroupEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of smart groups and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);

                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PISmartGroups.TITLE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PISmartGroups.ENTITY_NAME);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PISmartGroups.PREDICATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PISmartGroups.PREDICATE_PARSED);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PISmartGroups.ICON);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }


    /**
     * Per-day table at days_info; COLOR and DATE are its only columns beyond the base item set.
     */
    public static final class PIDayInfo implements PIDaysItemColumns {

        public static final String CONTENT ="days_info";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Contact table at the contacts path, one vCard string per row.
     */
    public static final class PIContacts implements PIContactColumns{
        public static final String CONTENT ="contacts";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
    }

    /**
     * Reminder table and its parent-type codes, the values readAlarms expects; 2 and 3 mean
     * templates here, while in PIAttachments they mean event and task.
     */
    public static final class PIReminders implements PIReminderColumns {
        public static final String CONTENT ="reminders";
        public static final int PARENT_TYPE_EVENT = 0;
        public static final int PARENT_TYPE_TASK = 1;
        public static final int PARENT_TYPE_EVENT_TEMPLATE = 2;
        public static final int PARENT_TYPE_TASK_TEMPLATE = 3;
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
    }

    /**
     * Attachment table. The TYPE_ codes are values of the TYPE column, and the PARENT_TYPE_ codes
     * are the values readAttachments expects. CONTENT_FILE_URI is a separate attachment_file path
     * on the same authority.
     */
    public static final class PIAttachments implements PIAttachmentColumns {
        public static final String CONTENT ="attachments";
        public static final int TYPE_CONTACT= 0;
        public static final int TYPE_IMAGE= 1;
        public static final int TYPE_AUDIO= 2;
        public static final int TYPE_PDF= 100;
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final int PARENT_TYPE_NOTE= 1;
        public static final int PARENT_TYPE_EVENT= 2;
        public static final int PARENT_TYPE_TASK= 3;
        public static final int PARENT_TYPE_EVENT_TEMPLATE= 4;
        public static final int PARENT_TYPE_TASK_TEMPLATE= 5;
        public static final String CONTENT_FILE ="attachment_file";
        public static final Uri CONTENT_FILE_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT_FILE);
    }

    /**
     * Attendee table plus the integer codes stored in ATTENDEE_STATUS, ATTENDEE_RELATIONSHIP and
     * ATTENDEE_TYPE; each set starts at 0 for none.
     */
    public static final class PIAttendees implements PIAttendeeColumns {
        public static final String CONTENT ="attendees";
        public static final int ATTENDEE_STATUS_NONE = 0;
        public static final int ATTENDEE_STATUS_ACCEPTED = 1;
        public static final int ATTENDEE_STATUS_DECLINED = 2;
        public static final int ATTENDEE_STATUS_INVITED = 3;
        public static final int ATTENDEE_STATUS_TENTATIVE = 4;
        public static final int RELATIONSHIP_NONE = 0;
        public static final int RELATIONSHIP_ATTENDEE = 1;
        public static final int RELATIONSHIP_ORGANIZER = 2;
        public static final int RELATIONSHIP_PERFORMER = 3;
        public static final int RELATIONSHIP_SPEAKER = 4;
        public static final int TYPE_NONE = 0;
        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;
        public static final int TYPE_RESOURCE = 3;
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
    }

    /**
     * Reads attachment rows without sub-values; it copies the same columns as readAttachments plus
     * DELETED.
     */
    public static final class PIAttachmentEntity implements PIAttachmentColumns {

        private PIAttachmentEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of attachments and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.ACCOUNT_ID);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.PARENT_TYPE);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.PARENT_ID);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.TYPE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.SEQ);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.CONTACT_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIAttachments.DATA_URI);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Reads attendee rows without sub-values; the copied columns match those of readAttendees, and
     * IS_TEMPLATE is copied by neither.
     */
    public static final class PIAttendeeEntity implements PIAttendeeColumns {

        private PIAttendeeEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of attendees and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.EVENT_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.ATTENDEE_EMAIL);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.ATTENDEE_NAME);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.ATTENDEE_RELATIONSHIP);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.ATTENDEE_TYPE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIAttendeeColumns.ATTENDEE_STATUS);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Reads contact rows; each entity holds the base item columns and the vCard string.
     */
    public static final class PIContactEntity implements PIContactColumns {

        private PIContactEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of contacts and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIContacts.VCARD);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Reads reminder rows; unlike readAlarms, it also copies PARENT_ID and the base DIRTY,
     * DELETED, CREATED_DATE and _SYNC_ID columns.
     */
    public static final class PIReminderEntity implements PIReminderColumns {

        private PIReminderEntity() {}

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        /**
         * Reads a cursor of reminders and creates an entity from each row.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {

            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                ContentValues itemValues = new ContentValues();
                itemValues.put(BaseColumns._ID, itemId);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DIRTY);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.DELETED);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns.CREATED_DATE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                    PIItemColumns._SYNC_ID);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.PARENT_TYPE);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.PARENT_ID);
                cursorLongToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.DATE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.RELATIVE);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.ACTION);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.SOUND);
                cursorIntToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.SEQ);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIReminderColumns.EMAIL);
                ParcelableEntity entity =  new ParcelableEntity(itemValues);

                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Sync account table and its TYPE_ codes; these agree with PICalendarColumns' ACCOUNT_TYPE_
     * codes for 0 to 4 only.
     */
    public static final class PISyncAccounts implements PISyncAccountColumns{
        public static final String CONTENT ="sync_accounts";
        public static final int TYPE_LOCAL = 0;
        public static final int TYPE_PIO = 1;
        public static final int TYPE_TOODLEDO_V2 = 2;
        public static final int TYPE_GTASK = 3;
        public static final int TYPE_EXTASK= 4;
        public static final int TYPE_GCAL = 5;
        public static final int TYPE_EVERNOTE = 6;
        public static final int TYPE_TOODLEDO_V3= 7;
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
    }

    /**
     * Preferences are split by value type into three paths, each with a main and a demo URI, all
     * sharing the key and value columns.
     */
    public static final class PIPref implements PIPrefColumns {
        public static final String CONTENT_STRING ="prefString";
        public static final String CONTENT_INT ="prefInt";
        public static final String CONTENT_BOOL ="prefBool";
        public static final Uri CONTENT_STRING_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT_STRING);
        public static final Uri CONTENT_STRING_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT_STRING);
        public static final Uri CONTENT_INT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT_INT);
        public static final Uri CONTENT_INT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT_INT);
        public static final Uri CONTENT_BOOL_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT_BOOL);
        public static final Uri CONTENT_BOOL_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT_BOOL);
    }

    /**
     * Theme table with one color column besides _id.
     */
    public static final class PITheme implements PIThemeColumns{
        public static final String CONTENT ="theme";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =  
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }

    /**
     * Event template table at the event_templates path.
     */
    public static final class PIEventTemplates implements PIEventTemplateColumns{
        public static final String CONTENT = "event_templates";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);

    }
    /**
     * Reads event templates into entities; the event fields come from
     * PIOwnCalendarContract.EventsEntity.populateCv and the child rows from the shared read
     * helpers.
     */
    public static final class PIEventTemplateEntity implements PIEventTemplateColumns{

        private PIEventTemplateEntity() {}

        /**
         * A null resolver skips the attendee, reminder, attachment and location queries.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
            return new ParcelableEntityIteratorImpl(cursor , resolver);
        }

        /**
         * Reads a cursor of event templates and creates an entity from each row, with its
         * attendees, reminders, attachments and locations as sub-values.
         */
        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            ContentResolver mResolver;
            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                ContentValues itemValues = new ContentValues();
                // Template tags arrive as one TEMPLATE_TAGS string from the template row; the
                // event-tag join table is not queried for templates.
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIEventTemplateColumns.TEMPLATE_TITLE);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIEventTemplateColumns.TEMPLATE_ICON);
                cursorStringToContentValuesIfPresent(cursor, itemValues, 
                        PIEventTemplateColumns.TEMPLATE_TAGS);
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                itemValues.put(BaseColumns._ID, itemId);
                PIOwnCalendarContract.EventsEntity.populateCv(itemValues, cursor);
                
                // The entity is built after the cursor moves and still holds the earlier row's
                // values, because itemValues was filled and itemId captured before the move.
                cursor.moveToNext();
                ParcelableEntity entity = new ParcelableEntity(itemValues);
                if (mResolver != null) {
                    // Event template keys: attendees with is_template=1, reminder parent type 2,
                    // attachment parent type 4 and location parent type 4, each from its child
                    // table's own numbering.
                    readAttendees(mResolver,entity, itemId,true /* template */);
                    readAlarms(mResolver, entity, itemId, PIReminders.PARENT_TYPE_EVENT_TEMPLATE);
                    readAttachments(mResolver, entity, itemId,
                            PIAttachments.PARENT_TYPE_EVENT_TEMPLATE);
                    readLocations(mResolver, entity, itemId,
                            PILocations.PARENT_TYPE_EVENT_TEMPLATE);
                }
                return entity;
            }
        }
    }

    /**
     * event_info table with main and demo URIs.
     */
    public static final class EXP_PIEventInfo implements EXP_PIEventInfoColumns{
        public static final String CONTENT ="event_info";
        public static final Uri CONTENT_URI =  
            Uri.parse("content://" + AUTHORITY + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO =
            Uri.parse("content://" + AUTHORITY_DEMO + "/" + CONTENT);
    }
}
