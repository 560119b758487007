package com.gardaza.provider.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.gardaza.contract.provider.PIOwnCalendarContract.CalendarAlerts;
import com.gardaza.provider.calendar.CalendarDatabaseHelper.Tables;
import com.gardaza.provider.calendar.CalendarDatabaseHelper.Views;

/**
 * Turns the reminders of the coming occurrences into CalendarAlerts rows and sets the system
 * alarm for the earliest scheduled one (CalendarAlerts.scheduleAlarm broadcasts
 * PIOwnCalendarContract.ACTION_EVENT_REMINDER to the alert receiver).
 */
class CalendarAlarmManager {

    private static final long MINUTE_MILLIS = 60000L;
    /**
     * Alerts up to a day late are still raised (e.g. the device was off).
     */
    private static final long MISSED_SLACK = CalendarInstancesHelper.DAY_MILLIS;
    private static final long WINDOW = CalendarInstancesHelper.DAY_MILLIS;
    /**
     * Reminders reach at most this far ahead of their occurrence.
     */
    private static final long MAX_REMINDER = 28 * CalendarInstancesHelper.DAY_MILLIS;

    private final Context mContext;

    CalendarAlarmManager(Context context) {
        mContext = context;
    }

    /**
     * Drops the not yet raised alerts of an event that changed; scheduleNextAlarm makes them anew.
     */
    void removeScheduledAlarms(SQLiteDatabase db, long eventId) {
        db.delete(Tables.CALENDAR_ALERTS, "event_id=? AND state=? AND alarmTime>?", new String[] {
            String.valueOf(eventId), String.valueOf(CalendarAlerts.STATE_SCHEDULED),
            String.valueOf(System.currentTimeMillis()) });
    }

    void scheduleNextAlarm(SQLiteDatabase db, CalendarInstancesHelper instances) {
        long now = System.currentTimeMillis();
        long start = now - MISSED_SLACK;
        long end = now + WINDOW;
        instances.acquireInstanceRange(db, start, end + MAX_REMINDER);

        // Occurrences whose reminder time falls in the window, by alert and display reminders.
        Cursor c = db.rawQuery("SELECT " + Views.INSTANCES + ".event_id, begin, end, minutes FROM "
                + Views.INSTANCES + " JOIN " + Tables.REMINDERS + " ON (" + Tables.REMINDERS
                + ".event_id=" + Views.INSTANCES + ".event_id) WHERE method IN (0,1) AND selfAttendeeStatus!=2"
                + " AND begin-minutes*60000>=CAST(? AS INTEGER) AND begin-minutes*60000<=CAST(? AS INTEGER)",
                new String[] { String.valueOf(start), String.valueOf(end) });
        try {
            while (c.moveToNext()) {
                long eventId = c.getLong(0);
                long begin = c.getLong(1);
                long alarmTime = begin - c.getLong(3) * MINUTE_MILLIS;
                ContentValues values = new ContentValues();
                values.put("event_id", eventId);
                values.put("begin", begin);
                values.put("end", c.getLong(2));
                values.put("alarmTime", alarmTime);
                values.put("creationTime", now);
                values.put("state", CalendarAlerts.STATE_SCHEDULED);
                values.put("minutes", c.getLong(3));
                // A reminder of this occurrence that already has an alert (fired, snoozed or
                // dismissed) is kept as it is and gets no new one.
                if (DatabaseUtils.queryNumEntries(db, Tables.CALENDAR_ALERTS, "event_id=? AND begin=? AND minutes=?",
                        new String[] { String.valueOf(eventId), String.valueOf(begin), c.getString(3) }) == 0)
                    db.insertWithOnConflict(Tables.CALENDAR_ALERTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } finally {
            c.close();
        }

        c = db.rawQuery("SELECT MIN(alarmTime) FROM " + Tables.CALENDAR_ALERTS
                + " WHERE state=? AND alarmTime>=?",
                new String[] { String.valueOf(CalendarAlerts.STATE_SCHEDULED), String.valueOf(start) });
        try {
            if (c.moveToFirst() && !c.isNull(0))
                CalendarAlerts.scheduleAlarm(mContext, null, c.getLong(0));
        } finally {
            c.close();
        }
    }
}
