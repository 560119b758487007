/*
 * Declares the URIs, column names and constants of the app's calendar provider and the helpers
 * that read its data back. Nested column interfaces are mixed into the table classes, so names
 * such as Events.TITLE or Calendars.ACCOUNT_NAME resolve to the same strings.
 * CalendarAlerts.scheduleAlarm builds an explicit reminder broadcast through setComponentName and
 * hands it to AlarmManager. EventsEntity and CalendarEntity turn cursor rows into ParcelableEntity
 * objects through PICursorEntityIterator subclasses, the event one adding rows of related tables
 * through a ContentResolver.
 */
package com.gardaza.contract.provider;

import static android.database.DatabaseUtils.cursorIntToContentValuesIfPresent;
import static android.database.DatabaseUtils.cursorLongToContentValuesIfPresent;
import static android.database.DatabaseUtils.cursorStringToContentValuesIfPresent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.gardaza.contract.shared.PICursorEntityIterator;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;

/**
 * Contract of the app's own calendar provider (provider.calendar.CalendarProvider2). Names of
 * tables, URIs and columns follow android.provider.CalendarContract.
 */
public class PIOwnCalendarContract {

    /**
     * Every URI here except the DEMO ones and ANDROID_CONTENT_URI is built from this authority.
     */
    public static final String AUTHORITY = "com.gardaza.provider.calendar";
    /**
     * Each CONTENT_URI_DEMO below repeats its path under this authority in place of AUTHORITY.
     */
    public static final String AUTHORITY_DEMO = "com.gardaza.informantdemo.calendar";

    /**
     * Base URI without a path; scheduleAlarm appends the alarm time to it as one path segment,
     * e.g. 1000 gives this URI plus /1000.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Broadcast of a due event reminder; the data is CONTENT_URI with the alarm time appended.
     */
    public static final String ACTION_EVENT_REMINDER = "com.gardaza.provider.EVENT_REMINDER";

    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    // Backup and restore follow the PIContract protocol: a query on BACKUP_URI with
    // BACKUP_FILE_PREFIX returns one row holding the path of a copy of the database, a query on
    // RESTORE_URI with RESTORE_FILE_NAME replaces the database by that file.
    public static final String BACKUP_CONTENT = "backup";
    /**
     * The authority plus one path segment, so backup and restore requests are told apart by that
     * segment alone.
     */
    public static final Uri BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + BACKUP_CONTENT);
    public static final String RESTORE_CONTENT = "restore";
    public static final Uri RESTORE_URI = Uri.parse("content://" + AUTHORITY + "/" + RESTORE_CONTENT);
    public static final String BACKUP_FILE_PREFIX = "backup_prefix";
    public static final String RESTORE_FILE_NAME = "restore_file_name";

    /**
     * Makes the reminder broadcasts (task and event reminders) explicit, aimed at the app's alert
     * receiver, since implicit broadcasts no longer reach manifest receivers.
     */
    public static void setComponentName(Intent intent) {
        // Only the target component is set; the action, data and extras set by the caller stay, so
        // the receiver still sees which reminder fired.
        intent.setClassName("com.gardaza", "com.gardaza.alerts.AlertReceiver");
    }

    //======================================================================================
    // column interfaces
    //======================================================================================

    public interface SyncColumns {
        /**
         * Account and sync-state columns shared by Calendars, Events and both entity classes;
         * Instances doesn't implement them.
         */
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String _SYNC_ID = "_sync_id";
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String CAN_PARTIALLY_UPDATE = "canPartiallyUpdate";
    }

    /**
     * Calendar-level columns; Instances implements them too, since its rows carry calendar
     * columns.
     */
    public interface CalendarColumns {
        public static final String NAME = "name";
        public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_ACCESS_LEVEL = "calendar_access_level";
        public static final String VISIBLE = "visible";
        public static final String CALENDAR_TIME_ZONE = "calendar_timezone";
        public static final String SYNC_EVENTS = "sync_events";
        public static final String OWNER_ACCOUNT = "ownerAccount";
        public static final String CAN_ORGANIZER_RESPOND = "canOrganizerRespond";
    }

    public interface EventsColumns {
        /**
         * EventsEntity repeats most of these names in its typed arrays, and populateCv copies only
         * the columns listed there, so an event column added here reaches entities only once it is
         * listed there as well.
         */
        public static final String CALENDAR_ID = "calendar_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String EVENT_LOCATION = "eventLocation";
        public static final String EVENT_COLOR = "eventColor";
        public static final String STATUS = "eventStatus";
        public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
        public static final String DTSTART = "dtstart";
        public static final String DTEND = "dtend";
        public static final String EVENT_TIMEZONE = "eventTimezone";
        public static final String EVENT_END_TIMEZONE = "eventEndTimezone";
        public static final String DURATION = "duration";
        public static final String ALL_DAY = "allDay";
        public static final String ACCESS_LEVEL = "accessLevel";
        public static final String AVAILABILITY = "availability";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
        public static final String RRULE = "rrule";
        public static final String RDATE = "rdate";
        public static final String EXRULE = "exrule";
        public static final String EXDATE = "exdate";
        public static final String ORIGINAL_ID = "original_id";
        public static final String ORIGINAL_SYNC_ID = "original_sync_id";
        public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
        public static final String ORIGINAL_ALL_DAY = "originalAllDay";
        public static final String LAST_DATE = "lastDate";
        public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
        public static final String GUESTS_CAN_MODIFY = "guestsCanModify";
        public static final String GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
        public static final String GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
        public static final String ORGANIZER = "organizer";
        public static final String LAST_SYNCED = "lastSynced";
        public static final String SYNC_DATA1 = "sync_data1";
        public static final String SYNC_DATA2 = "sync_data2";
        public static final String SYNC_DATA3 = "sync_data3";
        public static final String SYNC_DATA4 = "sync_data4";
        public static final String SYNC_DATA5 = "sync_data5";
        public static final String SYNC_DATA6 = "sync_data6";
        public static final String SYNC_DATA7 = "sync_data7";
        public static final String SYNC_DATA8 = "sync_data8";
        public static final String SYNC_DATA9 = "sync_data9";
        public static final String SYNC_DATA10 = "sync_data10";
    }

    //======================================================================================
    // tables
    //======================================================================================

    public static final class Calendars implements BaseColumns, SyncColumns, CalendarColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
    }

    public static final class Events implements BaseColumns, SyncColumns, EventsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        public static final Uri CONTENT_URI_DEMO = Uri.parse("content://" + AUTHORITY_DEMO + "/events");
        /**
         * The events of Android's own calendar provider, observed for changes.
         */
        public static final Uri ANDROID_CONTENT_URI = Uri.parse("content://com.android.calendar/events");
    }

    /**
     * Occurrences of the events: CONTENT_URI takes begin/end millis, CONTENT_BY_DAY_URI takes
     * start/end Julian days as two appended path segments. Each row carries the event's and its
     * calendar's columns too.
     */
    public static final class Instances implements BaseColumns, EventsColumns, CalendarColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances/when");
        public static final Uri CONTENT_URI_DEMO = Uri.parse("content://" + AUTHORITY_DEMO + "/instances/when");
        /**
         * Takes the form of this URI followed by /startDay/endDay.
         */
        public static final Uri CONTENT_BY_DAY_URI = Uri.parse("content://" + AUTHORITY + "/instances/whenbyday");

        public static final String EVENT_ID = "event_id";
        public static final String BEGIN = "begin";
        public static final String END = "end";
        public static final String START_DAY = "startDay";
        public static final String END_DAY = "endDay";
        public static final String START_MINUTE = "startMinute";
        public static final String END_MINUTE = "endMinute";
    }

    public static final class Reminders implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
        /**
         * Reminders, Attendees and ExtendedProperties each point to their event through event_id,
         * the column readSubValues filters on.
         */
        public static final String EVENT_ID = "event_id";
        public static final String MINUTES = "minutes";
        public static final String METHOD = "method";
    }

    public static final class Attendees implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attendees");
        public static final String EVENT_ID = "event_id";
        public static final String ATTENDEE_NAME = "attendeeName";
        public static final String ATTENDEE_EMAIL = "attendeeEmail";
        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        public static final String ATTENDEE_TYPE = "attendeeType";
        public static final String ATTENDEE_STATUS = "attendeeStatus";
    }

    public static final class ExtendedProperties implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/extendedproperties");
        public static final Uri CONTENT_URI_DEMO = Uri.parse("content://" + AUTHORITY_DEMO + "/extendedproperties");
        public static final String EVENT_ID = "event_id";
        public static final String NAME = "name";
        public static final String VALUE = "value";
    }

    /**
     * Alerts of event reminders, one row per occurrence and reminder. Queries also return the
     * event's columns (title, eventLocation, allDay, calendar_id, ...).
     */
    public static final class CalendarAlerts implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendar_alerts");
        public static final String EVENT_ID = "event_id";
        public static final String BEGIN = "begin";
        public static final String END = "end";
        /**
         * Also the name of the extra that scheduleAlarm puts on the broadcast.
         */
        public static final String ALARM_TIME = "alarmTime";
        public static final String CREATION_TIME = "creationTime";
        public static final String RECEIVED_TIME = "receivedTime";
        public static final String NOTIFY_TIME = "notifyTime";
        public static final String STATE = "state";
        public static final String MINUTES = "minutes";

        public static final int STATE_SCHEDULED = 0;
        public static final int STATE_FIRED = 1;
        public static final int STATE_DISMISSED = 2;

        /**
         * Sets an alarm that broadcasts ACTION_EVENT_REMINDER at alarmTime, with the time as the
         * last path segment of the data (one PendingIntent per distinct time) and as extra
         * ALARM_TIME. A null manager is looked up from the context.
         */
        public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
            if (manager == null) {
                // Callers scheduling many alarms can pass one manager; otherwise each call looks
                // up the system service.
                manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            Intent intent = new Intent(ACTION_EVENT_REMINDER);
            setComponentName(intent);
            // The data differs per alarm time and PendingIntent matching compares data, so each
            // distinct time gets its own PendingIntent under request code 0; the same time again
            // yields the same one, and AlarmManager replaces its earlier alarm.
            intent.setData(ContentUris.withAppendedId(PIOwnCalendarContract.CONTENT_URI, alarmTime));
            intent.putExtra(ALARM_TIME, alarmTime);
            // FLAG_IMMUTABLE only from API 23 (M), where it exists; older levels pass no flags.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            try {
                // setAlarmClock fires at the exact time, and the same PendingIntent serves as the
                // alarm's show intent.
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the caller can't tell that the alarm
                // wasn't set.
                Log.e("PIOwnCalendarContract", "scheduleAlarm()", e);
            }
        }
    }

    //======================================================================================
    // entities
    //======================================================================================

    /**
     * Iterates over an events cursor; each entity holds the event row and, with a resolver, its
     * reminders, attendees, extended properties, attachments and locations as sub-values.
     */
    public static final class EventsEntity implements BaseColumns, SyncColumns, EventsColumns {

        /**
         * Copied as strings; "url" is named literally because EventsColumns has no constant for
         * it.
         */
        private static final String[] STRING_COLUMNS = {
            TITLE, DESCRIPTION, EVENT_LOCATION, EVENT_TIMEZONE, EVENT_END_TIMEZONE, DURATION, RRULE,
            RDATE, EXRULE, EXDATE, ORIGINAL_SYNC_ID, ORGANIZER, _SYNC_ID, ACCOUNT_NAME, ACCOUNT_TYPE,
            SYNC_DATA1, SYNC_DATA2, SYNC_DATA3, SYNC_DATA4, SYNC_DATA5, SYNC_DATA6, SYNC_DATA7,
            SYNC_DATA8, SYNC_DATA9, SYNC_DATA10, "url" };
        /**
         * Copied as ints: the colour, states and flags.
         */
        private static final String[] INT_COLUMNS = {
            EVENT_COLOR, STATUS, SELF_ATTENDEE_STATUS, ALL_DAY, ACCESS_LEVEL, AVAILABILITY, HAS_ALARM,
            HAS_EXTENDED_PROPERTIES, ORIGINAL_ALL_DAY, HAS_ATTENDEE_DATA, GUESTS_CAN_MODIFY,
            GUESTS_CAN_INVITE_OTHERS, GUESTS_CAN_SEE_GUESTS, DIRTY, DELETED };
        /**
         * Copied as longs: ids and times.
         */
        private static final String[] LONG_COLUMNS = {
            CALENDAR_ID, DTSTART, DTEND, ORIGINAL_ID, ORIGINAL_INSTANCE_TIME, LAST_DATE, LAST_SYNCED };

        /**
         * Only static members; never instantiated.
         */
        private EventsEntity() {}

        /**
         * With a null resolver the entities hold the event row only.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
            return new EntityIteratorImpl(cursor, resolver);
        }

        /**
         * Copies the event columns the cursor holds (events or event_templates rows) into cv.
         */
        public static void populateCv(ContentValues cv, Cursor cursor) {
            // Each DatabaseUtils helper copies a column only when the cursor has it, so cursors
            // with any subset of these columns work; columns outside the three arrays are left
            // out.
            for (String column : STRING_COLUMNS)
                cursorStringToContentValuesIfPresent(cursor, cv, column);
            for (String column : INT_COLUMNS)
                cursorIntToContentValuesIfPresent(cursor, cv, column);
            for (String column : LONG_COLUMNS)
                cursorLongToContentValuesIfPresent(cursor, cv, column);
        }

        private static class EntityIteratorImpl extends PICursorEntityIterator {
            private final ContentResolver mResolver;

            /**
             * mResolver may be null; getEntityAndIncrementCursor then skips all sub-values.
             */
            public EntityIteratorImpl(Cursor cursor, ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // _id must be present (getColumnIndexOrThrow) and is read before the cursor moves,
                // since it keys both the entity and the sub-queries.
                long eventId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
                ContentValues cv = new ContentValues();
                // _ID isn't in the typed arrays, so it is put explicitly.
                cv.put(_ID, eventId);
                populateCv(cv, cursor);
                ParcelableEntity entity = new ParcelableEntity(cv);
                // The cursor advances before the sub-queries, which use cursors of their own and
                // so don't disturb it.
                cursor.moveToNext();
                if (mResolver != null) {
                    // The single argument for the event_id=? selection of each related table.
                    String[] args = new String[] { String.valueOf(eventId) };
                    readSubValues(entity, Reminders.CONTENT_URI, args);
                    readSubValues(entity, Attendees.CONTENT_URI, args);
                    readSubValues(entity, ExtendedProperties.CONTENT_URI, args);
                    // Attachments and locations are read by PIContract helpers, keyed by event id
                    // and the event parent type.
                    PIContract.readAttachments(mResolver, entity, eventId,
                            PIContract.PIAttachments.PARENT_TYPE_EVENT);
                    PIContract.readLocations(mResolver, entity, eventId,
                            PIContract.PILocations.PARENT_TYPE_EVENT);
                }
                return entity;
            }

            private void readSubValues(ParcelableEntity entity, Uri uri, String[] args) {
                // A null projection and sort order return all columns in the provider's order.
                Cursor c = mResolver.query(uri, null, "event_id=?", args, null);
                // A null cursor adds nothing for that table and isn't treated as an error.
                if (c == null)
                    return;
                try {
                    while (c.moveToNext()) {
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Integer columns go in as longs and any other non-null value as its
                            // string form; nulls are left out, so a missing key means null.
                            if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                                values.put(c.getColumnName(i), c.getLong(i));
                            else if (!c.isNull(i))
                                values.put(c.getColumnName(i), c.getString(i));
                        }
                        // Each row becomes one sub-value under its table's URI, which lets readers
                        // group sub-values by table.
                        entity.addSubValue(uri, values);
                    }
                } finally {
                    // Closed in finally so an exception while reading doesn't leak the cursor.
                    c.close();
                }
            }
        }
    }

    /**
     * Iterates over a calendars cursor; each entity holds every column of the row.
     */
    public static final class CalendarEntity implements BaseColumns, SyncColumns, CalendarColumns {

        private CalendarEntity() {}

        /**
         * Needs no resolver, because calendar entities get no sub-values.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new EntityIteratorImpl(cursor);
        }

        private static class EntityIteratorImpl extends PICursorEntityIterator {
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                ContentValues cv = new ContentValues();
                // Same typing as readSubValues: integers as longs, other non-null values as
                // strings, nulls left out.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    if (type == Cursor.FIELD_TYPE_INTEGER)
                        cv.put(cursor.getColumnName(i), cursor.getLong(i));
                    else if (type != Cursor.FIELD_TYPE_NULL)
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                }
                // Advanced after the row is read, before the entity is returned.
                cursor.moveToNext();
                return new ParcelableEntity(cv);
            }
        }
    }
}
