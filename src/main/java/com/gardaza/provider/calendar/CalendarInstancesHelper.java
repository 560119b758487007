/*
 * Keeps the Instances table filled with the occurrences of every live event over one time window.
 * The window is held in mMinInstance..mMaxInstance, together with the device zone it was built
 * for. acquireInstanceRange widens or rebuilds that window for a query or the alarm scan: it
 * clears the table and calls expandEvent for each candidate event. updateEvent re-expands a single
 * event after it changes, within the same window. expandEvent turns an event row into rows through
 * insertInstance, which adds the Julian day and minute fields that day-based queries use.
 */
package com.gardaza.provider.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardaza.provider.calendar.CalendarDatabaseHelper.Tables;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsRRule;
import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.TimeValue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Expands events into the Instances table for the range that queries asked for. One-time events
 * give one row, recurring events one row per occurrence of their RRULE/RDATE less EXRULE/EXDATE
 * and the occurrences that an exception event (original_id / original_sync_id +
 * originalInstanceTime) replaces. All-day events are expanded and split into days in UTC, timed
 * events in their own time zone and split into days in the device time zone.
 */
class CalendarInstancesHelper {

    static final long DAY_MILLIS = 86400000L;
    /**
     * Julian day number of 1970-01-01, so julianDay(0, UTC) returns exactly this value.
     */
    private static final int EPOCH_JULIAN_DAY = 2440588;
    /**
     * The longest range kept expanded; wider requests are cut to this span.
     */
    static final long MAX_SPAN = 4 * 366 * DAY_MILLIS;
    /**
     * The eventStatus value that marks an exception as a cancelled occurrence.
     */
    private static final int STATUS_CANCELED = 2;

    /**
     * expandEvent reads these by index (3 dtstart, 5 duration, 12 original_id, 14 eventStatus and
     * so on), so the order must not change.
     */
    private static final String[] EXPAND_COLUMNS = { "_id", "_sync_id", "calendar_id", "dtstart",
        "dtend", "duration", "allDay", "eventTimezone", "rrule", "rdate", "exrule", "exdate",
        "original_id", "original_sync_id", "eventStatus" };

    /**
     * Min above max means an empty window with nothing expanded; updateEvent and the merge step
     * test for this.
     */
    private long mMinInstance = Long.MAX_VALUE;
    private long mMaxInstance = Long.MIN_VALUE;
    /**
     * Device zone id of the current window; it stays null until the first expansion, so the first
     * request always rebuilds.
     */
    private String mTimezone;

    /**
     * Forgets what is expanded (after a restore the instances are rebuilt on the next query).
     */
    void reset(SQLiteDatabase db) {
        db.delete(Tables.INSTANCES, null, null);
        mMinInstance = Long.MAX_VALUE;
        mMaxInstance = Long.MIN_VALUE;
    }

    /**
     * Makes sure the Instances table holds every occurrence between begin and end (millis). The
     * expanded range grows to cover the request unless it would pass MAX_SPAN; a change of the
     * device time zone expands anew.
     */
    void acquireInstanceRange(SQLiteDatabase db, long begin, long end) {
        // An inverted request asks for nothing and leaves the table as it is.
        if (end < begin)
            return;
        // The range is cut to MAX_SPAN (1464 days) around now. E.g. begin now-2000d, end
        // now+2000d: min(end, now+732d)-1464d = now-732d, so begin becomes now-732d and end
        // becomes now+732d.
        if (end - begin > MAX_SPAN) {
            long now = System.currentTimeMillis();
            begin = Math.max(begin, Math.min(end, now + MAX_SPAN / 2) - MAX_SPAN);
            end = Math.min(end, begin + MAX_SPAN);
        }
        String timezone = TimeZone.getDefault().getID();
        boolean sameZone = timezone.equals(mTimezone);
        // Already covered in the same zone, so there is nothing to do.
        if (sameZone && begin >= mMinInstance && end <= mMaxInstance)
            return;
        // When the union with the current window still fits in MAX_SPAN, it is expanded, so
        // earlier requests stay covered; otherwise the table is rebuilt for this request alone.
        // E.g. window [day 10, day 20] and request [day 25, day 30] expand [day 10, day 30].
        if (sameZone && mMinInstance <= mMaxInstance
                && Math.max(end, mMaxInstance) - Math.min(begin, mMinInstance) <= MAX_SPAN) {
            begin = Math.min(begin, mMinInstance);
            end = Math.max(end, mMaxInstance);
        }
        // The clearing and all inserts commit as one unit.
        db.beginTransaction();
        try {
            db.delete(Tables.INSTANCES, null, null);
            // These are set before expanding because expandEvent clips every occurrence to them.
            mMinInstance = begin;
            mMaxInstance = end;
            mTimezone = timezone;
            // Events that start after the window can't have an occurrence in it. Recurring events
            // that started earlier are still read, and expandEvent advances their iterator to the
            // window.
            Cursor c = db.query(Tables.EVENTS, EXPAND_COLUMNS, "deleted=0 AND dtstart<=?",
                    new String[] { String.valueOf(end) }, null, null, null);
            try {
                while (c.moveToNext())
                    expandEvent(db, c);
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Brings the instances of one event in line with its row (removed when it is deleted).
     */
    void updateEvent(SQLiteDatabase db, long eventId) {
        // The old rows go first, so a changed or deleted event leaves no stale occurrences behind.
        db.delete(Tables.INSTANCES, "event_id=?", new String[] { String.valueOf(eventId) });
        // With no window yet there is nothing to refill; the next acquireInstanceRange expands
        // this event together with the rest.
        if (mMinInstance > mMaxInstance)
            return;
        // deleted=0 leaves a soft-deleted event with no instances.
        Cursor c = db.query(Tables.EVENTS, EXPAND_COLUMNS, "_id=? AND deleted=0",
                new String[] { String.valueOf(eventId) }, null, null, null);
        try {
            if (c.moveToFirst())
                expandEvent(db, c);
        } finally {
            c.close();
        }
    }

    private void expandEvent(SQLiteDatabase db, Cursor c) {
        // An event without dtstart has no occurrence.
        if (c.isNull(3))
            return;
        long eventId = c.getLong(0);
        long dtstart = c.getLong(3);
        boolean allDay = c.getInt(6) != 0;
        long duration = 0;
        // A duration string wins over dtend. With no duration, dtstart 10:00 and dtend 11:30 give
        // 5,400,000 ms; with neither set, the duration stays 0.
        if (!TextUtils.isEmpty(c.getString(5))) {
            UtilsRRule.Duration d = new UtilsRRule.Duration();
            d.parse(c.getString(5));
            duration = d.getMillis();
        } else if (!c.isNull(4)) {
            duration = c.getLong(4) - dtstart;
        }
        String rrule = c.getString(8);
        String rdate = c.getString(9);
        // An exception names its series through original_id or original_sync_id and stands for one
        // occurrence, so its own recurrence fields are not expanded.
        boolean exception = !c.isNull(12) || !TextUtils.isEmpty(c.getString(13));

        if (exception || (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate))) {
            // A cancelled exception only removes the occurrence it stands for.
            if (exception && !c.isNull(14) && c.getInt(14) == STATUS_CANCELED)
                return;
            // Overlap test against the window: an event from 09:00 to 10:00 is kept for a window
            // that starts at 09:30.
            if (dtstart <= mMaxInstance && dtstart + duration >= mMinInstance)
                insertInstance(db, eventId, dtstart, dtstart + duration, allDay);
            return;
        }

        // Built as iCalendar lines for the iterator, e.g.
        // "RRULE:FREQ=WEEKLY\nEXDATE:20240101T100000Z\n".
        StringBuilder rdata = new StringBuilder();
        appendLines(rdata, "RRULE", rrule);
        appendDates(rdata, "RDATE", rdate);
        appendLines(rdata, "EXRULE", c.getString(10));
        appendDates(rdata, "EXDATE", c.getString(11));

        // Start times that exceptions have taken over; those occurrences are skipped below.
        HashSet<Long> replaced = findReplacedInstances(db, eventId, c.getString(1), c.getLong(2));
        // All-day events recur by date in UTC. Timed events recur in their own zone, or in the
        // device zone when eventTimezone is empty.
        TimeZone tz = allDay ? TimeZone.getTimeZone("UTC")
                : TextUtils.isEmpty(c.getString(7)) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(7));
        try {
            RecurrenceIterator it = RecurrenceIteratorFactory.createRecurrenceIterator(rdata.toString(),
                    toDateValue(dtstart, tz, allDay), tz, true);
            // Starting one duration before the window catches occurrences that began earlier and
            // still run into it.
            it.advanceTo(toDateValue(mMinInstance - Math.max(duration, 0), TimeZone.getTimeZone("UTC"), allDay));
            while (it.hasNext()) {
                long begin = toMillis(it.next());
                // The iterator yields starts in ascending order, so the first one past the window
                // ends the loop.
                if (begin > mMaxInstance)
                    break;
                // Skips occurrences that end before the window, and those whose start equals an
                // exception's originalInstanceTime, since the exception's own row stands in for
                // them.
                if (begin + duration < mMinInstance || replaced.contains(begin))
                    continue;
                insertInstance(db, eventId, begin, begin + duration, allDay);
            }
        } catch (Exception e) {
            // Rows inserted before the failure stay; the event id is logged together with its
            // recurrence text.
            GardaZaLog.logError("PIA3", "Cannot expand event " + eventId + " " + rdata, e);
        }
    }

    /**
     * Original start times of the occurrences that this event's exceptions replace.
     */
    private static HashSet<Long> findReplacedInstances(SQLiteDatabase db, long eventId, String syncId, long calendarId) {
        // Matches exceptions by original_id, and, when the series has a sync id, also by
        // original_sync_id within the same calendar. Soft-deleted exceptions are left out, so the
        // occurrences they replaced come back.
        HashSet<Long> times = new HashSet<Long>();
        String selection = "deleted=0 AND originalInstanceTime IS NOT NULL AND (original_id=?";
        String[] args;
        if (TextUtils.isEmpty(syncId)) {
            selection += ")";
            args = new String[] { String.valueOf(eventId) };
        } else {
            selection += " OR (original_sync_id=? AND calendar_id=?))";
            args = new String[] { String.valueOf(eventId), syncId, String.valueOf(calendarId) };
        }
        Cursor c = db.query(Tables.EVENTS, new String[] { "originalInstanceTime" }, selection, args, null, null, null);
        try {
            while (c.moveToNext())
                times.add(c.getLong(0));
        } finally {
            c.close();
        }
        return times;
    }

    /**
     * Each non-blank line becomes its own property line, so a multi-line rrule value gives one
     * RRULE line per rule.
     */
    private static void appendLines(StringBuilder rdata, String name, String value) {
        if (TextUtils.isEmpty(value))
            return;
        for (String line : value.split("\n")) {
            if (!TextUtils.isEmpty(line.trim()))
                rdata.append(name).append(':').append(line.trim()).append('\n');
        }
    }

    /**
     * Date lists are stored as "20240101T100000Z,..." or with a zone in front,
     * "Europe/Berlin;20240101T100000,...".
     */
    private static void appendDates(StringBuilder rdata, String name, String value) {
        if (TextUtils.isEmpty(value))
            return;
        // Only a non-empty zone before the semicolon becomes a TZID parameter:
        // "Europe/Berlin;20240101T100000" becomes "RDATE;TZID=Europe/Berlin:20240101T100000",
        // while a semicolon at index 0 is left as part of the plain value.
        int semicolon = value.indexOf(';');
        if (semicolon > 0)
            rdata.append(name).append(";TZID=").append(value, 0, semicolon).append(':')
                    .append(value.substring(semicolon + 1)).append('\n');
        else
            rdata.append(name).append(':').append(value).append('\n');
    }

    /**
     * Splits the instant into calendar fields in tz; date-only values drop the time because
     * all-day events recur by date.
     */
    private static DateValue toDateValue(long millis, TimeZone tz, boolean dateOnly) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(tz.toZoneId());
        if (dateOnly)
            return new DateValueImpl(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
        return new DateTimeValueImpl(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                t.getMinute(), t.getSecond());
    }

    /**
     * The iterator returns UTC values.
     */
    private static long toMillis(DateValue value) {
        // Date-only values map to 00:00 UTC of that date.
        LocalDateTime t = value instanceof TimeValue
                ? LocalDateTime.of(value.year(), value.month(), value.day(), ((TimeValue) value).hour(),
                        ((TimeValue) value).minute(), ((TimeValue) value).second())
                : LocalDateTime.of(value.year(), value.month(), value.day(), 0, 0);
        return t.toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    /**
     * All-day rows get their day fields in UTC, so the date does not shift with the device zone;
     * timed rows use the device zone.
     */
    private static void insertInstance(SQLiteDatabase db, long eventId, long begin, long end, boolean allDay) {
        TimeZone local = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        int startDay = julianDay(begin, local);
        int endDay = julianDay(end, local);
        int startMinute = minuteOfDay(begin, local);
        int endMinute = minuteOfDay(end, local);
        // An end at midnight counts as the end (24:00) of the day before.
        if (endMinute == 0 && endDay > startDay) {
            // E.g. an all-day event from day J 00:00 to day J+1 00:00 ends on day J at minute
            // 1440, not on J+1 at minute 0. A zero-length event at midnight keeps endDay equal to
            // startDay.
            endMinute = 24 * 60;
            endDay--;
        }
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        values.put("startDay", startDay);
        values.put("endDay", endDay);
        values.put("startMinute", startMinute);
        values.put("endMinute", endMinute);
        // A duplicate (event_id, begin, end) is dropped by the table's UNIQUE constraint.
        db.insertWithOnConflict(Tables.INSTANCES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    static int julianDay(long millis, TimeZone tz) {
        // Adds the zone offset in force at that instant, then floors, so times before 1970 give
        // the earlier day instead of rounding toward zero.
        return (int) Math.floorDiv(millis + tz.getOffset(millis), DAY_MILLIS) + EPOCH_JULIAN_DAY;
    }

    private static int minuteOfDay(long millis, TimeZone tz) {
        // floorMod keeps the result in 0..1439, also for times before 1970.
        return (int) (Math.floorMod(millis + tz.getOffset(millis), DAY_MILLIS) / 60000);
    }

    /**
     * Start (local midnight) of a Julian day in the device time zone.
     */
    static long julianDayToMillis(int julianDay) {
        // Treats the day start as a UTC instant and takes the offset there as a first guess, then
        // uses the offset in force at that guess. In a zone fixed at UTC+1, both lookups give one
        // hour, so day J starts at 23:00 UTC of the day before; near an offset change, the second
        // lookup picks the offset valid at that moment.
        TimeZone tz = TimeZone.getDefault();
        long local = (julianDay - (long) EPOCH_JULIAN_DAY) * DAY_MILLIS;
        long millis = local - tz.getOffset(local);
        return local - tz.getOffset(millis);
    }
}
