/*
 * Creates the SQLite schema of the calendar provider: seven tables, their indexes, two cleanup
 * triggers and three read views. The column arrays double as whitelists: CalendarProvider2 strips
 * incoming values down to them before writing, and createViews builds the view column lists from
 * them. A column added to a table must therefore also go into its array, and into
 * CALENDAR_VIEW_COLUMNS if the views should show it; otherwise it can't be written through the
 * provider or read through a view. The views are built last because they select from the tables.
 */
package com.gardaza.provider.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Database of the app's own calendar provider. Table and column names follow Android's calendar
 * provider, so selections written for it (e.g. "calendar_id IN (SELECT _id FROM Calendars ...)")
 * work here too.
 */
public class CalendarDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file that doBackup and doRestore in CalendarProvider2 copy as a whole, through
     * the path of the open database.
     */
    private static final String DATABASE_NAME = "pi_calendar.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Event ids start here, so they never clash with the ids of Android's calendar provider.
     */
    public static final long MIN_ID = 100000000L;

    /**
     * Table names match Android's calendar provider, so caller selections that name them, as in a
     * subselect on Calendars, resolve here.
     */
    public interface Tables {
        String CALENDARS = "Calendars";
        String EVENTS = "Events";
        String INSTANCES = "Instances";
        String REMINDERS = "Reminders";
        String ATTENDEES = "Attendees";
        String EXTENDED_PROPERTIES = "ExtendedProperties";
        String CALENDAR_ALERTS = "CalendarAlerts";
    }

    /**
     * Read views that add calendar columns to events, instances and alerts; the provider reads
     * through them but writes only to the tables.
     */
    public interface Views {
        String EVENTS = "view_events";
        String INSTANCES = "view_instances";
        String CALENDAR_ALERTS = "view_calendar_alerts";
    }

    /**
     * Writable calendar columns: every column of Calendars except _id, so a caller cannot choose a
     * calendar's id.
     */
    static final String[] CALENDAR_COLUMNS = {
        "account_name", "account_type", "_sync_id", "dirty", "deleted", "name", "calendar_displayName",
        "calendar_color", "calendar_access_level", "visible", "sync_events", "calendar_location",
        "calendar_timezone", "ownerAccount", "canOrganizerRespond", "canModifyTimeZone",
        "canPartiallyUpdate", "maxReminders", "allowedReminders", "cal_sync1", "cal_sync2", "cal_sync3",
        "cal_sync4", "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10" };

    /**
     * Writable event columns: all of Events except _id, so ids always come from AUTOINCREMENT,
     * starting at MIN_ID.
     */
    static final String[] EVENT_COLUMNS = {
        "_sync_id", "dirty", "deleted", "lastSynced", "calendar_id", "title", "eventLocation",
        "description", "eventColor", "eventStatus", "selfAttendeeStatus", "dtstart", "dtend",
        "eventTimezone", "eventEndTimezone", "duration", "allDay", "accessLevel", "availability",
        "hasAlarm", "hasExtendedProperties", "rrule", "rdate", "exrule", "exdate", "original_id",
        "original_sync_id", "originalInstanceTime", "originalAllDay", "lastDate", "hasAttendeeData",
        "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer", "url",
        "sync_data1", "sync_data2", "sync_data3", "sync_data4", "sync_data5", "sync_data6",
        "sync_data7", "sync_data8", "sync_data9", "sync_data10" };

    /**
     * Calendar columns that event, instance and alert rows carry as well.
     */
    static final String[] CALENDAR_VIEW_COLUMNS = {
        "account_name", "account_type", "calendar_color", "calendar_displayName",
        "calendar_access_level", "visible", "calendar_timezone", "ownerAccount", "sync_events",
        "canOrganizerRespond", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4", "cal_sync5",
        "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10" };

    /**
     * The child tables are keyed by event_id, and filter() drops any other key; a reminder insert
     * that also carries _id keeps only event_id, minutes and method.
     */
    static final String[] REMINDER_COLUMNS = { "event_id", "minutes", "method" };
    static final String[] ATTENDEE_COLUMNS = { "event_id", "attendeeName", "attendeeEmail",
        "attendeeStatus", "attendeeRelationship", "attendeeType", "attendeeIdentity",
        "attendeeIdNamespace" };
    static final String[] EXTENDED_PROPERTY_COLUMNS = { "event_id", "name", "value" };
    /**
     * Also the alert column list of view_calendar_alerts; receivedTime and notifyTime fall back to
     * their table default of 0 when a write leaves them out.
     */
    static final String[] CALENDAR_ALERT_COLUMNS = { "event_id", "begin", "end", "alarmTime",
        "creationTime", "receivedTime", "notifyTime", "state", "minutes" };

    /**
     * The version is what SQLiteOpenHelper compares with the stored one to choose between onCreate
     * and onUpgrade; null selects the default cursor factory.
     */
    CalendarDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults follow the platform calendar provider: a new calendar is visible and not
        // synced, and allowedReminders '0,1' lists the two reminder methods that
        // CalendarAlarmManager turns into alerts.
        db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_name TEXT,"
                + "account_type TEXT,"
                + "_sync_id TEXT,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "name TEXT,"
                + "calendar_displayName TEXT,"
                + "calendar_color INTEGER,"
                + "calendar_access_level INTEGER,"
                + "visible INTEGER NOT NULL DEFAULT 1,"
                + "sync_events INTEGER NOT NULL DEFAULT 0,"
                + "calendar_location TEXT,"
                + "calendar_timezone TEXT,"
                + "ownerAccount TEXT,"
                + "canOrganizerRespond INTEGER NOT NULL DEFAULT 1,"
                + "canModifyTimeZone INTEGER DEFAULT 1,"
                + "canPartiallyUpdate INTEGER DEFAULT 0,"
                + "maxReminders INTEGER DEFAULT 5,"
                + "allowedReminders TEXT DEFAULT '0,1',"
                + "cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,"
                + "cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT"
                + ");");

        // deleted and dirty default to 0, so rows that a sync adapter inserts without these keys
        // count as live and clean. selfAttendeeStatus defaults to 0, which passes the alarm
        // query's selfAttendeeStatus!=2 test.
        db.execSQL("CREATE TABLE " + Tables.EVENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_sync_id TEXT,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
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
                + "eventEndTimezone TEXT,"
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
                + "url TEXT,"
                + "sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT,"
                + "sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, sync_data10 TEXT"
                + ");");
        // Serves the calendar_cleanup trigger and the per-calendar lookups. sqlite_sequence
        // already exists at this point because Calendars, an AUTOINCREMENT table, was created
        // first. With seq set to MIN_ID-1, the first event gets _id MIN_ID.
        db.execSQL("CREATE INDEX eventsCalendarIdIndex ON " + Tables.EVENTS + " (calendar_id);");
        // Event ids start at MIN_ID (AUTOINCREMENT continues from the stored sequence).
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)",
                new Object[] { Tables.EVENTS, MIN_ID - 1 });

        // Instances has no AUTOINCREMENT because CalendarInstancesHelper empties and refills it.
        // UNIQUE (event_id, begin, end) together with that helper's CONFLICT_IGNORE inserts keeps
        // one row when an occurrence comes out twice, e.g. from both RRULE and RDATE.
        db.execSQL("CREATE TABLE " + Tables.INSTANCES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "event_id INTEGER,"
                + "begin INTEGER,"
                + "end INTEGER,"
                + "startDay INTEGER,"
                + "endDay INTEGER,"
                + "startMinute INTEGER,"
                + "endMinute INTEGER,"
                + "UNIQUE (event_id, begin, end));");
        // startDay is the Julian day that the instances/whenbyday queries filter on.
        db.execSQL("CREATE INDEX instancesStartDayIndex ON " + Tables.INSTANCES + " (startDay);");

        db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id INTEGER,"
                + "attendeeName TEXT,"
                + "attendeeEmail TEXT,"
                + "attendeeStatus INTEGER,"
                + "attendeeRelationship INTEGER,"
                + "attendeeType INTEGER,"
                + "attendeeIdentity TEXT,"
                + "attendeeIdNamespace TEXT);");
        db.execSQL("CREATE INDEX attendeesEventIdIndex ON " + Tables.ATTENDEES + " (event_id);");

        // method defaults to 0, one of the two methods the alarm query accepts, so a reminder
        // inserted without a method still raises alerts.
        db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id INTEGER,"
                + "minutes INTEGER,"
                + "method INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE INDEX remindersEventIdIndex ON " + Tables.REMINDERS + " (event_id);");

        db.execSQL("CREATE TABLE " + Tables.EXTENDED_PROPERTIES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id INTEGER,"
                + "name TEXT,"
                + "value TEXT);");
        db.execSQL("CREATE INDEX extendedPropertiesEventIdIndex ON " + Tables.EXTENDED_PROPERTIES
                + " (event_id);");

        // An alert row is unique per event, occurrence start and alarm time; CalendarAlarmManager
        // inserts with CONFLICT_IGNORE, so a repeat of all three is dropped silently.
        db.execSQL("CREATE TABLE " + Tables.CALENDAR_ALERTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id INTEGER,"
                + "begin INTEGER NOT NULL,"
                + "end INTEGER NOT NULL,"
                + "alarmTime INTEGER NOT NULL,"
                + "creationTime INTEGER NOT NULL DEFAULT 0,"
                + "receivedTime INTEGER NOT NULL DEFAULT 0,"
                + "notifyTime INTEGER NOT NULL DEFAULT 0,"
                + "state INTEGER NOT NULL,"
                + "minutes INTEGER,"
                + "UNIQUE (alarmTime, begin, event_id));");

        // Removing a calendar removes its events; removing an event removes its dependent rows.
        db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON " + Tables.CALENDARS + " BEGIN "
                + "DELETE FROM " + Tables.EVENTS + " WHERE calendar_id=old._id; END");
        // Every Events row removed by calendar_cleanup fires this trigger too, so deleting a
        // calendar also clears the instances, reminders, attendees, alerts and extended properties
        // of all its events.
        db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON " + Tables.EVENTS + " BEGIN "
                + "DELETE FROM " + Tables.INSTANCES + " WHERE event_id=old._id;"
                + "DELETE FROM " + Tables.ATTENDEES + " WHERE event_id=old._id;"
                + "DELETE FROM " + Tables.REMINDERS + " WHERE event_id=old._id;"
                + "DELETE FROM " + Tables.CALENDAR_ALERTS + " WHERE event_id=old._id;"
                + "DELETE FROM " + Tables.EXTENDED_PROPERTIES + " WHERE event_id=old._id; END");

        createViews(db);
    }

    /**
     * view_events selects Events._id, every event column and the calendar columns, joined on
     * calendar_id; being an inner JOIN, it leaves out events whose calendar row is missing.
     * view_instances and view_calendar_alerts join view_events and take the event and calendar
     * columns from it, so both show fields such as title and calendar_color next to their own.
     */
    private static void createViews(SQLiteDatabase db) {
        // Each item carries a leading comma, e.g. ",Calendars.account_name AS account_name", so
        // the string can follow the event column list directly.
        StringBuilder calendarColumns = new StringBuilder();
        for (String column : CALENDAR_VIEW_COLUMNS)
            calendarColumns.append(",").append(Tables.CALENDARS).append(".").append(column)
                    .append(" AS ").append(column);
        db.execSQL("CREATE VIEW " + Views.EVENTS + " AS SELECT " + Tables.EVENTS + "._id AS _id,"
                + qualified(Tables.EVENTS, EVENT_COLUMNS) + calendarColumns
                + " FROM " + Tables.EVENTS + " JOIN " + Tables.CALENDARS + " ON ("
                + Tables.EVENTS + ".calendar_id=" + Tables.CALENDARS + "._id)");

        // Event and calendar columns re-read from view_events, shared by the instance and alert
        // views.
        String eventColumns = qualified(Views.EVENTS, EVENT_COLUMNS) + ","
                + qualified(Views.EVENTS, CALENDAR_VIEW_COLUMNS);
        db.execSQL("CREATE VIEW " + Views.INSTANCES + " AS SELECT " + Tables.INSTANCES + "._id AS _id,"
                + qualified(Tables.INSTANCES, new String[] { "event_id", "begin", "end", "startDay",
                        "endDay", "startMinute", "endMinute" }) + "," + eventColumns
                + " FROM " + Tables.INSTANCES + " JOIN " + Views.EVENTS + " ON ("
                + Tables.INSTANCES + ".event_id=" + Views.EVENTS + "._id)");

        db.execSQL("CREATE VIEW " + Views.CALENDAR_ALERTS + " AS SELECT " + Tables.CALENDAR_ALERTS
                + "._id AS _id," + qualified(Tables.CALENDAR_ALERTS, CALENDAR_ALERT_COLUMNS) + ","
                + eventColumns + " FROM " + Tables.CALENDAR_ALERTS + " JOIN " + Views.EVENTS + " ON ("
                + Tables.CALENDAR_ALERTS + ".event_id=" + Views.EVENTS + "._id)");
    }

    /**
     * Joins "table.column AS column" items with commas and no leading or trailing comma:
     * qualified("Events", {"title", "dtstart"}) gives "Events.title AS title,Events.dtstart AS
     * dtstart". The AS keeps bare column names in the views, so callers' projections and
     * selections need no table prefix.
     */
    private static String qualified(String table, String[] columns) {
        String[] parts = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            parts[i] = table + "." + columns[i] + " AS " + columns[i];
        return TextUtils.join(",", parts);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
