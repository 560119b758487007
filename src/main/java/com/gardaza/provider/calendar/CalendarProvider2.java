/*
 * Serves the calendar content URIs from one SQLite database and keeps three derived things in step
 * with each write: the expanded instances (CalendarInstancesHelper), the scheduled alerts and the
 * next system alarm (CalendarAlarmManager), and the event flags dirty, hasAlarm, hasAttendeeData
 * and hasExtendedProperties. query, insert, update, delete and applyBatch are synchronized and
 * work in transactions on the shared mDb; instance reads first ask the helper to expand the
 * requested range. Writes go to the tables, reads go through the views, and each successful change
 * notifies the Events URI that all returned cursors watch. applyBatch holds back notifications
 * until the whole batch has committed.
 */
package com.gardaza.provider.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.provider.calendar.CalendarDatabaseHelper.Tables;
import com.gardaza.provider.calendar.CalendarDatabaseHelper.Views;
import com.gardaza.shared.GardaZaLog;
import com.google.ical.values.RRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The app's own calendar provider (authority com.gardaza.provider.calendar): calendars, events,
 * their occurrences (instances), reminders, attendees, extended properties and alerts, laid out
 * as Android's calendar provider. As in PIProvider, callers that pass caller_is_syncadapter=true
 * see deleted rows and delete rows for good; other callers see only rows with deleted=0, and
 * their deletes of synced rows (with a _sync_id) set deleted=1 and dirty=1 for the sync to send.
 * Writes of other callers set dirty=1 unless they give a dirty value.
 */
public class CalendarProvider2 extends ContentProvider {

    private static final String TAG = "PIA3";
    private static final String AUTHORITY = PIOwnCalendarContract.AUTHORITY;

    /**
     * Match codes for sUriMatcher; each *_ID code is for a path whose second segment is the row
     * id.
     */
    private static final int CALENDARS = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;
    private static final int INSTANCES = 5;
    private static final int INSTANCES_BY_DAY = 6;
    private static final int REMINDERS = 7;
    private static final int REMINDERS_ID = 8;
    private static final int ATTENDEES = 9;
    private static final int ATTENDEES_ID = 10;
    private static final int EXTENDED_PROPERTIES = 11;
    private static final int EXTENDED_PROPERTIES_ID = 12;
    private static final int CALENDAR_ALERTS = 13;
    private static final int CALENDAR_ALERTS_ID = 14;
    private static final int BACKUP = 15;
    private static final int RESTORE = 16;

    /**
     * instances/when/<begin>/<end> takes millis and instances/whenbyday/<startDay>/<endDay> takes
     * Julian days; "#" matches only digits.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
        sUriMatcher.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
        sUriMatcher.addURI(AUTHORITY, "events", EVENTS);
        sUriMatcher.addURI(AUTHORITY, "events/#", EVENTS_ID);
        sUriMatcher.addURI(AUTHORITY, "instances/when/*/*", INSTANCES);
        sUriMatcher.addURI(AUTHORITY, "instances/whenbyday/*/*", INSTANCES_BY_DAY);
        sUriMatcher.addURI(AUTHORITY, "reminders", REMINDERS);
        sUriMatcher.addURI(AUTHORITY, "reminders/#", REMINDERS_ID);
        sUriMatcher.addURI(AUTHORITY, "attendees", ATTENDEES);
        sUriMatcher.addURI(AUTHORITY, "attendees/#", ATTENDEES_ID);
        sUriMatcher.addURI(AUTHORITY, "extendedproperties", EXTENDED_PROPERTIES);
        sUriMatcher.addURI(AUTHORITY, "extendedproperties/#", EXTENDED_PROPERTIES_ID);
        sUriMatcher.addURI(AUTHORITY, "calendar_alerts", CALENDAR_ALERTS);
        sUriMatcher.addURI(AUTHORITY, "calendar_alerts/#", CALENDAR_ALERTS_ID);
        sUriMatcher.addURI(AUTHORITY, PIOwnCalendarContract.BACKUP_CONTENT, BACKUP);
        sUriMatcher.addURI(AUTHORITY, PIOwnCalendarContract.RESTORE_CONTENT, RESTORE);
    }

    private CalendarDatabaseHelper mDbHelper;
    /**
     * Opened in openDatabase and reopened after backup and restore; every helper method uses it
     * directly.
     */
    private SQLiteDatabase mDb;
    /**
     * Holds the expanded window; the one instance is shared by queries, writes and the alarm scan.
     */
    private final CalendarInstancesHelper mInstances = new CalendarInstancesHelper();
    private CalendarAlarmManager mAlarm;
    /**
     * True while applyBatch runs, so the insert, update and delete calls inside it skip their own
     * notifications.
     */
    private boolean mApplyingBatch;

    @Override
    public boolean onCreate() {
        // Opening the database also clears the instances and schedules the next alarm; any runtime
        // failure is logged and reported as false.
        try {
            mAlarm = new CalendarAlarmManager(getContext());
            mDbHelper = new CalendarDatabaseHelper(getContext());
            openDatabase();
            return true;
        } catch (RuntimeException e) {
            GardaZaLog.logError(TAG, "Cannot start calendar provider", e);
        }
        return false;
    }

    /**
     * reset is needed because the helper's window starts empty while the table may still hold rows
     * from an earlier run. scheduleNextAlarm then expands the alarm window and sets the system
     * alarm.
     */
    private void openDatabase() {
        mDb = mDbHelper.getWritableDatabase();
        mInstances.reset(mDb);
        mAlarm.scheduleNextAlarm(mDb, mInstances);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Checks the RRULE lines of an event's values; false when one does not parse.
     */
    public static boolean validateRecurrenceRule(ContentValues values) {
        // Each line of rrule is parsed separately with an "RRULE:" prefix; an empty or missing
        // rrule passes.
        String rrule = values.getAsString("rrule");
        if (!TextUtils.isEmpty(rrule)) {
            for (String recur : rrule.split("\n")) {
                try {
                    new RRule("RRULE:" + recur);
                } catch (Exception e) {
                    GardaZaLog.logWarning(TAG, "Invalid recurrence rule: " + recur, e);
                    return false;
                }
            }
        }
        return true;
    }

    //======================================================================================
    // query
    //======================================================================================

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        // Starts from the caller's selection; the clauses added below go in front of it, together
        // with their arguments.
        Selection sel = new Selection(selection, selectionArgs);
        String table;
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                table = Tables.CALENDARS;
                addIdOrAccount(uri, sel);
                // Child tables and alerts have no deleted column, so only calendars and events get
                // this filter.
                if (!syncAdapter)
                    sel.and("deleted=0");
                break;
            case EVENTS:
            case EVENTS_ID:
                table = Views.EVENTS;
                addIdOrAccount(uri, sel);
                if (!syncAdapter)
                    sel.and("deleted=0");
                break;
            case INSTANCES: {
                // The path segments are instances, when, begin, end; a non-numeric value throws
                // NumberFormatException.
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                mInstances.acquireInstanceRange(mDb, begin, end);
                table = Views.INSTANCES;
                // Overlap test: an instance from 09:00 to 10:00 matches a request for 09:30 to
                // 12:00, since begin<=12:00 and end>=09:30. The arguments follow the clause order:
                // end first, then begin.
                sel.and("begin<=? AND end>=?", String.valueOf(end), String.valueOf(begin));
                break;
            }
            case INSTANCES_BY_DAY: {
                int startDay = Integer.parseInt(uri.getPathSegments().get(2));
                int endDay = Integer.parseInt(uri.getPathSegments().get(3));
                // Expands from the start of startDay-1 to the start of endDay+2, a day's margin on
                // each side, because all-day rows get their day fields in UTC and timed rows in
                // the device zone.
                mInstances.acquireInstanceRange(mDb, CalendarInstancesHelper.julianDayToMillis(startDay - 1),
                        CalendarInstancesHelper.julianDayToMillis(endDay + 2));
                table = Views.INSTANCES;
                sel.and("startDay<=? AND endDay>=?", String.valueOf(endDay), String.valueOf(startDay));
                break;
            }
            case REMINDERS:
            case REMINDERS_ID:
            case ATTENDEES:
            case ATTENDEES_ID:
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID:
                table = childTable(match);
                addIdOrAccount(uri, sel);
                break;
            case CALENDAR_ALERTS:
            case CALENDAR_ALERTS_ID:
                // Alerts are read through the view, so each row carries the event's title and
                // calendar fields.
                table = Views.CALENDAR_ALERTS;
                addIdOrAccount(uri, sel);
                break;
            case BACKUP:
                // Backup and restore are reached through query: backup returns a one-row cursor
                // holding the copy's path, and restore returns null.
                return doBackup(uri.getQueryParameter(PIOwnCalendarContract.BACKUP_FILE_PREFIX));
            case RESTORE:
                doRestore(uri.getQueryParameter(PIOwnCalendarContract.RESTORE_FILE_NAME));
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        Cursor c = qb.query(mDb, projection, sel.where, sel.args(), null, null, sortOrder);
        if (c != null)
            c.setNotificationUri(getContext().getContentResolver(), PIOwnCalendarContract.Events.CONTENT_URI);
        return c;
    }

    //======================================================================================
    // insert
    //======================================================================================

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        long id = 0;
        // Inside applyBatch, this transaction nests in the batch's transaction.
        mDb.beginTransaction();
        try {
            switch (match) {
                case CALENDARS: {
                    ContentValues v = filter(values, CalendarDatabaseHelper.CALENDAR_COLUMNS);
                    setDirty(v, syncAdapter);
                    id = mDb.insert(Tables.CALENDARS, null, v);
                    break;
                }
                case EVENTS: {
                    // An rrule that does not parse leaves id at 0, so nothing is written and null
                    // is returned.
                    if (!validateRecurrenceRule(values))
                        break;
                    ContentValues v = filter(values, CalendarDatabaseHelper.EVENT_COLUMNS);
                    setDirty(v, syncAdapter);
                    // Completes the original_id/original_sync_id pair before the row exists, so
                    // findReplacedInstances can match the exception either way.
                    fillOriginal(v);
                    id = mDb.insert(Tables.EVENTS, null, v);
                    // mDb.insert returns -1 on failure; only a real row leads to expansion and
                    // alert rescheduling.
                    if (id > 0)
                        eventChanged(id);
                    break;
                }
                case REMINDERS:
                case ATTENDEES:
                case EXTENDED_PROPERTIES: {
                    ContentValues v = filter(values, childColumns(match));
                    id = mDb.insert(childTable(match), null, v);
                    // The flags and the dirty mark need an event; a child row without event_id is
                    // stored on its own.
                    if (id > 0 && v.getAsLong("event_id") != null)
                        childChanged(match, v.getAsLong("event_id"), syncAdapter);
                    break;
                }
                case CALENDAR_ALERTS:
                    id = mDb.insert(Tables.CALENDAR_ALERTS, null,
                            filter(values, CalendarDatabaseHelper.CALENDAR_ALERT_COLUMNS));
                    // A new alert may be earlier than the alarm that is already set.
                    if (id > 0)
                        mAlarm.scheduleNextAlarm(mDb, mInstances);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Failed or rejected inserts return null and notify no one.
        if (id <= 0)
            return null;
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    //======================================================================================
    // update
    //======================================================================================

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        Selection sel = new Selection(selection, selectionArgs);
        int count = 0;
        mDb.beginTransaction();
        try {
            switch (match) {
                case CALENDARS:
                case CALENDARS_ID: {
                    addIdOrAccount(uri, sel);
                    ContentValues v = filter(values, CalendarDatabaseHelper.CALENDAR_COLUMNS);
                    setDirty(v, syncAdapter);
                    // setDirty may add a key: a non-sync update whose columns are all unknown
                    // still writes dirty=1, while a sync adapter left with no columns skips the
                    // update.
                    if (v.size() != 0)
                        count = mDb.update(Tables.CALENDARS, v, sel.where, sel.args());
                    break;
                }
                case EVENTS:
                case EVENTS_ID: {
                    if (!validateRecurrenceRule(values))
                        break;
                    addIdOrAccount(uri, sel);
                    ContentValues v = filter(values, CalendarDatabaseHelper.EVENT_COLUMNS);
                    setDirty(v, syncAdapter);
                    fillOriginal(v);
                    if (v.size() == 0)
                        break;
                    // Ids are read through the view first, so the selection may name view columns
                    // such as account_name, and each event is updated and re-expanded on its own.
                    for (long id : queryIds(Views.EVENTS, "_id", sel)) {
                        // The series an exception belonged to before the change gets its
                        // occurrence back as well.
                        long original = originalId(id);
                        count += mDb.update(Tables.EVENTS, v, "_id=?", new String[] { String.valueOf(id) });
                        // eventChanged reads original_id after the update, so the series the event
                        // now belongs to is re-expanded as well.
                        eventChanged(id);
                        if (original > 0)
                            mInstances.updateEvent(mDb, original);
                    }
                    break;
                }
                case REMINDERS:
                case REMINDERS_ID:
                case ATTENDEES:
                case ATTENDEES_ID:
                case EXTENDED_PROPERTIES:
                case EXTENDED_PROPERTIES_ID: {
                    String table = childTable(match);
                    addIdOrAccount(uri, sel);
                    // Event ids are collected before the update, so the affected events are known
                    // even when the update changes the columns the selection tests.
                    HashSet<Long> eventIds = queryIds(table, "event_id", sel);
                    count = mDb.update(table, filter(values, childColumns(match)), sel.where, sel.args());
                    for (long eventId : eventIds)
                        childChanged(match, eventId, syncAdapter);
                    break;
                }
                case CALENDAR_ALERTS:
                case CALENDAR_ALERTS_ID:
                    addIdOrAccount(uri, sel);
                    count = mDb.update(Tables.CALENDAR_ALERTS,
                            filter(values, CalendarDatabaseHelper.CALENDAR_ALERT_COLUMNS), sel.where, sel.args());
                    // Any alert change can move the earliest scheduled alarm, so it is set again.
                    mAlarm.scheduleNextAlarm(mDb, mInstances);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0)
            notifyChange();
        return count;
    }

    //======================================================================================
    // delete
    //======================================================================================

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        Selection sel = new Selection(selection, selectionArgs);
        int count = 0;
        mDb.beginTransaction();
        try {
            switch (match) {
                case CALENDARS:
                case CALENDARS_ID:
                    addIdOrAccount(uri, sel);
                    // Each calendar goes through deleteCalendar, which chooses a hard or a soft
                    // delete for that row.
                    for (long id : queryIds(Tables.CALENDARS, "_id", sel))
                        count += deleteCalendar(id, syncAdapter);
                    break;
                case EVENTS:
                case EVENTS_ID:
                    addIdOrAccount(uri, sel);
                    for (long id : queryIds(Views.EVENTS, "_id", sel))
                        count += deleteEvent(id, syncAdapter);
                    break;
                case REMINDERS:
                case REMINDERS_ID:
                case ATTENDEES:
                case ATTENDEES_ID:
                case EXTENDED_PROPERTIES:
                case EXTENDED_PROPERTIES_ID: {
                    String table = childTable(match);
                    addIdOrAccount(uri, sel);
                    HashSet<Long> eventIds = queryIds(table, "event_id", sel);
                    // Event ids are read before the rows disappear; childChanged then recomputes
                    // hasAlarm from the reminders that are left.
                    count = mDb.delete(table, sel.where, sel.args());
                    for (long eventId : eventIds)
                        childChanged(match, eventId, syncAdapter);
                    break;
                }
                case CALENDAR_ALERTS:
                case CALENDAR_ALERTS_ID:
                    addIdOrAccount(uri, sel);
                    count = mDb.delete(Tables.CALENDAR_ALERTS, sel.where, sel.args());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0)
            notifyChange();
        return count;
    }

    /**
     * A sync adapter, or a calendar that was never synced (no _sync_id), deletes the row for good.
     * Otherwise the calendar is marked deleted and dirty, and its events are deleted one by one as
     * for a non-sync caller: synced events are marked, unsynced ones removed. The count is of
     * calendar rows only.
     */
    private int deleteCalendar(long id, boolean syncAdapter) {
        String[] args = new String[] { String.valueOf(id) };
        if (syncAdapter || TextUtils.isEmpty(syncId(Tables.CALENDARS, id))) {
            // The calendar_cleanup trigger removes the events with their rows.
            return mDb.delete(Tables.CALENDARS, "_id=?", args);
        }
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        v.put("dirty", 1);
        int count = mDb.update(Tables.CALENDARS, v, "_id=?", args);
        for (long eventId : queryIds(Tables.EVENTS, "_id", new Selection("calendar_id=?", args)))
            deleteEvent(eventId, false);
        return count;
    }

    /**
     * original_id is read before the row may vanish; the series then gets back the occurrence this
     * exception had replaced, because findReplacedInstances no longer finds the exception.
     */
    private int deleteEvent(long id, boolean syncAdapter) {
        String[] args = new String[] { String.valueOf(id) };
        long original = originalId(id);
        int count;
        if (syncAdapter || TextUtils.isEmpty(syncId(Tables.EVENTS, id))) {
            // The events_cleanup_delete trigger removes instances, reminders, attendees, alerts
            // and extended properties.
            count = mDb.delete(Tables.EVENTS, "_id=?", args);
        } else {
            ContentValues v = new ContentValues();
            v.put("deleted", 1);
            v.put("dirty", 1);
            count = mDb.update(Tables.EVENTS, v, "_id=?", args);
            // With deleted=1, updateEvent expands nothing for this row, and its future scheduled
            // alerts are dropped.
            eventChanged(id);
        }
        if (original > 0)
            mInstances.updateEvent(mDb, original);
        return count;
    }

    //======================================================================================
    // batch
    //======================================================================================

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // Each operation calls back into this provider's insert, update or delete, whose
        // transactions nest in this one. If any of them throws, endTransaction runs without
        // success and every operation of the batch is rolled back.
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        mApplyingBatch = true;
        mDb.beginTransaction();
        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // Passing results lets later operations take ids from earlier ones through back
                // references.
                results[i] = operation.apply(this, results, i);
                i++;
            }
            mDb.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            GardaZaLog.logDebug(TAG, "batch failed: " + e.getLocalizedMessage());
            // The exception is rethrown unchecked; the finally block rolls back before the caller
            // sees it.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            mDb.endTransaction();
            // Cleared in finally, so a failed batch does not silence later notifications.
            mApplyingBatch = false;
        }
        // One notification for the whole batch, sent only when every operation succeeded.
        notifyChange();
        return results;
    }

    //======================================================================================
    // helpers
    //======================================================================================

    /**
     * The instances and alerts of an event follow its row; the series of an exception loses the
     * occurrence that the exception replaces.
     */
    private void eventChanged(long id) {
        // The order matters. The event's instances are refreshed first, then those of its series.
        // Its future scheduled alerts are dropped last, and scheduleNextAlarm then rebuilds them
        // from the new instances.
        mInstances.updateEvent(mDb, id);
        long original = originalId(id);
        if (original > 0)
            mInstances.updateEvent(mDb, original);
        mAlarm.removeScheduledAlarms(mDb, id);
        mAlarm.scheduleNextAlarm(mDb, mInstances);
    }

    /**
     * Reminders set the event's hasAlarm and its alerts; changes of other callers mark the event
     * dirty for the sync.
     */
    private void childChanged(int match, long eventId, boolean syncAdapter) {
        String[] args = new String[] { String.valueOf(eventId) };
        // A sync adapter's changes come from the server, so dirty is left as it is.
        if (!syncAdapter)
            mDb.execSQL("UPDATE " + Tables.EVENTS + " SET dirty=1 WHERE _id=?", args);
        if (match == REMINDERS || match == REMINDERS_ID) {
            // COUNT(*)>0 yields 1 or 0, so removing the last reminder sets hasAlarm back to 0.
            mDb.execSQL("UPDATE " + Tables.EVENTS + " SET hasAlarm=(SELECT COUNT(*)>0 FROM " + Tables.REMINDERS
                    + " WHERE event_id=?) WHERE _id=?", new String[] { args[0], args[0] });
            mAlarm.removeScheduledAlarms(mDb, eventId);
            mAlarm.scheduleNextAlarm(mDb, mInstances);
        } else if (match == ATTENDEES || match == ATTENDEES_ID) {
            mDb.execSQL("UPDATE " + Tables.EVENTS + " SET hasAttendeeData=1 WHERE _id=?", args);
        } else {
            mDb.execSQL("UPDATE " + Tables.EVENTS + " SET hasExtendedProperties=1 WHERE _id=?", args);
        }
    }

    /**
     * An exception names its series by original_id or original_sync_id; the provider fills in the
     * other one from the series row of the same calendar.
     */
    private void fillOriginal(ContentValues v) {
        // E.g. an exception given original_sync_id "abc" and calendar_id 3 gets the original_id of
        // the event with _sync_id "abc" in calendar 3. An exception given only original_id gets
        // that event's _sync_id, when it has one. Nothing is looked up when both or neither are
        // given, or when calendar_id is missing.
        String originalSyncId = v.getAsString("original_sync_id");
        if (!TextUtils.isEmpty(originalSyncId) && v.get("original_id") == null && v.get("calendar_id") != null) {
            Cursor c = mDb.query(Tables.EVENTS, new String[] { "_id" }, "_sync_id=? AND calendar_id=?",
                    new String[] { originalSyncId, v.getAsString("calendar_id") }, null, null, null);
            try {
                if (c.moveToFirst())
                    v.put("original_id", c.getLong(0));
            } finally {
                c.close();
            }
        } else if (TextUtils.isEmpty(originalSyncId) && v.get("original_id") != null) {
            String syncId = syncId(Tables.EVENTS, v.getAsLong("original_id"));
            if (!TextUtils.isEmpty(syncId))
                v.put("original_sync_id", syncId);
        }
    }

    /**
     * 0 stands for no series: the row has no original_id, or the row does not exist.
     */
    private long originalId(long eventId) {
        Cursor c = mDb.query(Tables.EVENTS, new String[] { "original_id" }, "_id=?",
                new String[] { String.valueOf(eventId) }, null, null, null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Null when the row is missing or has no sync id; callers treat both cases as never synced.
     */
    private String syncId(String table, long id) {
        Cursor c = mDb.query(table, new String[] { "_sync_id" }, "_id=?", new String[] { String.valueOf(id) },
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * A set, so each id is handled once even when many rows share it, such as several reminders of
     * one event; null values are skipped.
     */
    private HashSet<Long> queryIds(String table, String column, Selection sel) {
        HashSet<Long> ids = new HashSet<Long>();
        Cursor c = mDb.query(table, new String[] { column }, sel.where, sel.args(), null, null, null);
        try {
            while (c.moveToNext())
                if (!c.isNull(0))
                    ids.add(c.getLong(0));
        } finally {
            c.close();
        }
        return ids;
    }

    private static boolean isSyncAdapter(Uri uri) {
        // Only the exact string "true" counts.
        return "true".equals(uri.getQueryParameter(PIOwnCalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /**
     * Rows of one id for ".../#" URIs; otherwise a sync adapter's account_name and account_type
     * parameters limit calendars and events to that account.
     */
    private static void addIdOrAccount(Uri uri, Selection sel) {
        // ".../#" URIs have two segments: events/42 adds _id=? with "42". Instance URIs have four
        // segments and get neither clause. Child tables and alerts have no account columns, so the
        // account filter applies to calendars and events only.
        if (uri.getPathSegments().size() == 2) {
            sel.and("_id=?", uri.getPathSegments().get(1));
        } else if (uri.getQueryParameter("account_name") != null && uri.getQueryParameter("account_type") != null
                && (uri.getPathSegments().get(0).equals("calendars") || uri.getPathSegments().get(0).equals("events"))) {
            sel.and("account_name=? AND account_type=?", uri.getQueryParameter("account_name"),
                    uri.getQueryParameter("account_type"));
        }
    }

    private static void setDirty(ContentValues v, boolean syncAdapter) {
        // An explicit dirty value, such as 0, is kept even for other callers.
        if (!syncAdapter && !v.containsKey("dirty"))
            v.put("dirty", 1);
    }

    /**
     * Only the table's own columns are written (entity values also hold joined calendar columns).
     */
    private static ContentValues filter(ContentValues values, String[] columns) {
        // Keys are removed from the copy while the loop iterates the caller's values, so the
        // caller's object stays as it is. An event write that carries _id or calendar_displayName
        // writes neither.
        ContentValues v = new ContentValues(values);
        HashSet<String> allowed = new HashSet<String>(Arrays.asList(columns));
        for (String key : values.keySet())
            if (!allowed.contains(key))
                v.remove(key);
        return v;
    }

    /**
     * Any other code maps to ExtendedProperties, so callers must pass one of the child codes.
     */
    private static String childTable(int match) {
        switch (match) {
            case REMINDERS:
            case REMINDERS_ID:
                return Tables.REMINDERS;
            case ATTENDEES:
            case ATTENDEES_ID:
                return Tables.ATTENDEES;
            default:
                return Tables.EXTENDED_PROPERTIES;
        }
    }

    private static String[] childColumns(int match) {
        switch (match) {
            case REMINDERS:
            case REMINDERS_ID:
                return CalendarDatabaseHelper.REMINDER_COLUMNS;
            case ATTENDEES:
            case ATTENDEES_ID:
                return CalendarDatabaseHelper.ATTENDEE_COLUMNS;
            default:
                return CalendarDatabaseHelper.EXTENDED_PROPERTY_COLUMNS;
        }
    }

    /**
     * Views and observers of PIOwnCalendarContract.Events reload (cursors of this provider watch
     * that URI too).
     */
    private void notifyChange() {
        // Inside applyBatch, the single notification comes after the batch.
        if (!mApplyingBatch)
            getContext().getContentResolver().notifyChange(PIOwnCalendarContract.Events.CONTENT_URI, null, false);
    }

    //======================================================================================
    // backup / restore (same protocol as PIProvider)
    //======================================================================================

    private Cursor doBackup(String prefix) {
        // The helper is closed so the file on disk is complete before the copy. The database is
        // reopened whether or not the copy worked, which also rebuilds the instances and
        // reschedules the alarm.
        String path = mDb.getPath();
        mDbHelper.close();
        MatrixCursor retVal = null;
        try {
            // With no directory given, File.createTempFile uses java.io.tmpdir. A prefix from the
            // URI shorter than three characters throws; the error is logged and the result is a
            // null cursor.
            File backup = File.createTempFile(prefix, null);
            copy(new File(path), backup);
            retVal = new MatrixCursor(new String[] { "1" });
            retVal.addRow(new String[] { backup.getAbsolutePath() });
        } catch (Exception e) {
            GardaZaLog.logError(TAG, "Calendar backup failed", e);
        }
        openDatabase();
        return retVal;
    }

    /**
     * Copies the given file next to the database, then renames the copy over it, so a failed copy
     * leaves the old file in place. The database is reopened and observers are notified before any
     * failure is thrown.
     */
    private void doRestore(String filename) {
        String path = mDb.getPath();
        mDbHelper.close();
        File temp = new File(path + ".restore");
        RuntimeException failure = null;
        try {
            copy(new File(filename), temp);
            // A false from renameTo becomes an IOException, so the temp file is removed below.
            if (!temp.renameTo(new File(path)))
                throw new java.io.IOException("Cannot replace " + path);
        } catch (Exception e) {
            GardaZaLog.logError(TAG, "Calendar restore failed", e);
            temp.delete();
            failure = new IllegalStateException("Calendar restore failed", e);
        }
        openDatabase();
        notifyChange();
        if (failure != null)
            throw failure;
    }

    /**
     * Copies until read returns -1 at end of file; both streams are closed even when writing
     * fails.
     */
    private static void copy(File from, File to) throws java.io.IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A selection and its arguments; and() puts a clause with its own arguments in front.
     */
    private static final class Selection {
        /**
         * Null when there is no condition, which the database treats as all rows.
         */
        String where;
        final ArrayList<String> args = new ArrayList<String>();

        Selection(String where, String[] args) {
            this.where = TextUtils.isEmpty(where) ? null : where;
            if (args != null)
                this.args.addAll(Arrays.asList(args));
        }

        /**
         * The clause and its arguments both go first, which keeps the placeholders in order:
         * "title=?" with ["x"], then and("_id=?", "5"), gives "(_id=?) AND (title=?)" with ["5",
         * "x"].
         */
        void and(String clause, String... values) {
            where = where == null ? clause : "(" + clause + ") AND (" + where + ")";
            this.args.addAll(0, Arrays.asList(values));
        }

        String[] args() {
            // Null when there are no arguments; SQLiteDatabase and SQLiteQueryBuilder both accept
            // null here.
            return args.isEmpty() ? null : args.toArray(new String[0]);
        }
    }
}
