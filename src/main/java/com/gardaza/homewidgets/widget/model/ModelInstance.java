/*
 * Wraps one occurrence of a calendar event for the home-screen widgets and holds the static code
 * that builds such occurrences from instance cursors, content values or "eventId:beginMillis" ids.
 * Build methods read rows through EVENT_PROJECTION by column index. Later passes fill in tag
 * colours, icons and per-event colours from the event notes and colour columns, matching rows by
 * mId. The getters then pick the colour, compute local-zone times and answer day and minute
 * overlap questions for layout. The build methods set the shared no-title text and no-colour value
 * that the row readers use, and a lazily filled static set of ids with attachments is shared by
 * every widget.
 */
package com.gardaza.homewidgets.widget.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.configure.CalendarHelper;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.CalendarInfoCache;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;
import com.gardaza.shared.GardaZaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * A clone is built through copyTo, so it holds the same field values but not the lazily computed
 * absolute times or the Android-event flag.
 */
public class ModelInstance extends BaseTimedModel implements Cloneable {

    private static final String TAG = "CalEvent";
    private static final boolean PROFILE = false;

    /**
     * Alias of the computed column 19 in both projections; EVENTS_WHERE and ALLDAY_WHERE filter on
     * this alias, so the three must keep the same spelling.
     */
    private static final String DISPLAY_AS_ALLDAY = "dispAllday";

    public CharSequence title;
    /**
     * Calendar-level colour, the last fallback in getColor; the row readers set it to
     * mNoColorColor when neither the calendar cache nor the row gives a colour.
     */
    public int color;
    /**
     * Set from the event's first tag by loadTagColors; 0 means no tag colour, and getColor then
     * falls through to color.
     */
    public int mTagColor;
    /**
     * Per-event colour set by loadEventInfo; when non-zero it wins over both the tag colour and
     * the calendar colour in getColor.
     */
    public int mEventColor;
    public String mTagIcon;
    public String mEventIcon;
    public CharSequence location;
    public boolean allDay;
    public int startDay;      // start Julian day
    public int endDay;        // end Julian day
    public int startTime;     // Start and end time are in minutes since midnight
    public int endTime;

    public long startMillis;  // UTC milliseconds since the epoch
    public long endMillis;    // UTC milliseconds since the epoch

    public boolean hasAlarm;
    public boolean hasNote;
    public boolean isRepeating;
    public String mRRule;
    public long mCalendarId;
    public int selfAttendeeStatus;
    public String organizer;
    public boolean guestsCanModify;

    // time adjusted to local, if event has an altered timezone field,
    // times will be adjusted.
    public int startAbsoluteTime = -1;
    /**
     * -1 marks both absolute times as not yet computed; the first call to either getter fills both
     * through calculateAbsoluteTime.
     */
    public int endAbsoluteTime = -1;

    /** timezone of event, if any */
    public String mTimeZone;

    /**
     * Set to true only by buildAndroidEventsFromCursor; generateEventFromCursor sets it to false
     * and copyTo leaves it at the default.
     */
    public boolean isAndroidEvent;

    /**
     * The full-width comma U+FF0C, which loadTagColors uses to split the "Tags" line of the notes;
     * only the first tag is used.
     */
    public static final String TAG_SEPARATOR = Character.toString('\uff0c');

    /**
     * Filled in by the build methods before they read rows; until one of them runs, untitled
     * events get null and events with no colour get 0.
     */
    private static String mNoTitleString;
    private static int mNoColorColor;

    // The projection to use when querying instances to build the list of events for each cell
    public static final String[] EVENT_PROJECTION = new String[] {
            "title",                 // 0
            "eventLocation",         // 1
            "allDay",                // 2
            "calendar_color",        // 3
            "eventTimezone",         // 4
            "event_id",              // 5
            "begin",                 // 6
            "end",                   // 7
            "_id",                   // 8
            "startDay",              // 9
            "endDay",                // 10
            "startMinute",           // 11
            "endMinute",             // 12
            "hasAlarm",              // 13
            "rrule",                 // 14
            "rdate",                 // 15
            "selfAttendeeStatus",    // 16
            "organizer",             // 17
            "guestsCanModify",       // 18
            "allDay=1 OR (end-begin)>=86400000 AS " + DISPLAY_AS_ALLDAY, // 19  This should be called "isAllday"--it's
            // really just winging it to say the event has the allDay boolean set, or its duration is >= 1 day.
            "calendar_id",           // 20
            "description",           // 21
    };
    /**
     * Same columns in the same order as EVENT_PROJECTION except index 3, which reads "color" in
     * place of "calendar_color", so the same index constants work for both.
     */
    public static final String[] EVENT_PROJECTION_GINGERBREAD = new String[] {
        "title",                 // 0
        "eventLocation",         // 1
        "allDay",                // 2
        "color",                 // 3
        "eventTimezone",         // 4
        "event_id",              // 5
        "begin",                 // 6
        "end",                   // 7
        "_id",                   // 8
        "startDay",              // 9
        "endDay",                // 10
        "startMinute",           // 11
        "endMinute",             // 12
        "hasAlarm",              // 13
        "rrule",                 // 14
        "rdate",                 // 15
        "selfAttendeeStatus",    // 16
        "organizer",             // 17
        "guestsCanModify",       // 18
        "allDay=1 OR (end-begin)>=86400000 AS " + DISPLAY_AS_ALLDAY, // 19
        "calendar_id",           // 20
        "description",           // 21
};

    // Column indices into EVENT_PROJECTION and EVENT_PROJECTION_GINGERBREAD
    private static final int PROJECTION_TITLE_INDEX = 0;
    private static final int PROJECTION_LOCATION_INDEX = 1;
    private static final int PROJECTION_ALL_DAY_INDEX = 2;
    private static final int PROJECTION_COLOR_INDEX = 3;
    private static final int PROJECTION_TIMEZONE_INDEX = 4;
    private static final int PROJECTION_EVENT_ID_INDEX = 5;
    private static final int PROJECTION_BEGIN_INDEX = 6;
    private static final int PROJECTION_END_INDEX = 7;
    private static final int PROJECTION_START_DAY_INDEX = 9;
    private static final int PROJECTION_END_DAY_INDEX = 10;
    private static final int PROJECTION_START_MINUTE_INDEX = 11;
    private static final int PROJECTION_END_MINUTE_INDEX = 12;
    private static final int PROJECTION_HAS_ALARM_INDEX = 13;
    private static final int PROJECTION_RRULE_INDEX = 14;
    private static final int PROJECTION_RDATE_INDEX = 15;
    private static final int PROJECTION_SELF_ATTENDEE_STATUS_INDEX = 16;
    private static final int PROJECTION_ORGANIZER_INDEX = 17;
    private static final int PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX = 18;
    private static final int PROJECTION_DISPLAY_AS_ALLDAY = 19;
    private static final int PROJECTION_CALENDAR_ID = 20;
    private static final int PROJECTION_NOTE = 21;

    /**
     * Split rows on the alias: timed rows have 0, rows flagged all-day or lasting 86400000 ms (24
     * hours) or more have 1.
     */
    private static final String EVENTS_WHERE = DISPLAY_AS_ALLDAY + "=0";
    private static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";

    /**
     * Timed events are ordered by start instant, longer ones first on ties, then by title ignoring
     * case; all-day rows use Julian days instead of instants.
     */
    private static final String SORT_EVENTS_BY =
        "begin ASC, "
        + "end DESC, "
        + "title COLLATE NOCASE ASC";
    private static final String SORT_ALLDAY_BY =
        "startDay ASC, "
        + "endDay DESC, "
        + "title COLLATE NOCASE ASC";

    /**
     * Cached ids of events with attachments, shared across widgets. <br />
     * This variable should be used only via {@link #hasAttachments(Context, long)}, which handles the init / query.
     */
    static HashSet<Long> msEventsWithAttachments = null;

    public String getIcon() {
        return mEventIcon;
    }

    @Override
    public int getColor() {
        // Priority is event colour, then tag colour, then calendar colour, with 0 meaning unset at
        // each step. Example: mEventColor 0 and mTagColor 0xFF00AA00 gives 0xFF00AA00 whatever
        // color holds.
        int color = mEventColor;
        if (color == 0) {
            color = mTagColor;
            if (color == 0) {
                color = this.color;
            }
        }
        return color;
    }
    @Override
    public boolean isRepeating() {
        return isRepeating;
    }

    public boolean hasAlarm() {
        return hasAlarm;
    }

    public boolean hasNote() {
        return hasNote;
    }

    @Override
    public String getCompareTitle() {
        return title.toString();
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubTitle() {
        return location;
    }

    @Override
    public int getStartDay() {
        return startDay;
    }

    @Override
    public int getEndDay() {
        return endDay;
    }

    @Override
    public int getStartTime() {
        return startTime;
    }

    @Override
    public int getEndTime() {
        return endTime;
    }

    public boolean isAndroidEvent() {
        return isAndroidEvent;
    }

    public void isAndroidEvent(boolean aE) {
        isAndroidEvent = aE;
    }


    @Override
    public long getMillis() {
        return startMillis;
    }

    public boolean isPast() {
        // Compares the raw end instant with the current clock, with no time-zone adjustment, so an
        // event counts as past only once its end has gone by.
        return endMillis < System.currentTimeMillis();
    }

    @Override
    public boolean sortAsAllDay() {
        return allDay;
    }

    public String getUniqueId() {
        // Builds the "eventId:startMillis" key that getInstanceById, idFromUnique and
        // beginFromUnique split again; event 42 starting at 3600000 gives "42:3600000".
        return String.valueOf(mId) + ":" + String.valueOf(startMillis);
    }
    public static String getUniqueId(String id, String beg) {
        return id + ":" + beg;
    }

    public boolean hasAttachments(final Context c) {
        return hasAttachments(c, mId);
    }
    public static boolean hasAttachments(final Context c, final long id) {
        // The set is built on first use and kept for every later call and every widget;
        // resetAttachments clears it so the next call builds it again.
        if (msEventsWithAttachments == null) {
            msEventsWithAttachments = initAttachments(c, 2);
        }
        return msEventsWithAttachments.contains(id);
    }
    public static void resetAttachments() {
        // Dropping the set forces hasAttachments to rebuild it on its next call, so call this
        // after attachments change.
        msEventsWithAttachments = null;
    }

    private long adjustTz(long timeMillis) {
        // With no zone on the event the instant is returned unchanged; newInstance sets the zone
        // to the default zone id, which also skips the shift below.
        if (TextUtils.isEmpty(mTimeZone)) {
            return timeMillis;
        }

        // if event has TZ set, we need to adjust times according to offset diff:
        // (difference between offset of local TZ at time of event and local TZ now)
        final TimeZone tzOrig = TimeZone.getDefault();
        final String adjTZ = tzOrig.getID();
        if (!adjTZ.equals(mTimeZone)) {
            // Both offsets are taken at the event's own instant, and the difference moves the
            // instant so that the local clock shows the event zone's clock time. Example: local
            // offset +3600000, event zone offset -18000000 gives a shift of -21600000 ms, six
            // hours earlier.
            final int offsetNow = tzOrig.getOffset(timeMillis);
            final int offsetThen = TimeZone.getTimeZone(mTimeZone).getOffset(timeMillis);
            timeMillis += (offsetThen - offsetNow);
        }
        return timeMillis;
    }

    /** returns startMillis adjusted to local timezone */
    public long getStartAbsoluteMillis() {
        return adjustTz(startMillis);
    }
    /** returns endMillis adjusted to local timezone */
    public long getEndAbsoluteMillis() {
        return adjustTz(endMillis);
    }

    private void calculateAbsoluteTime() {
        // The shift from adjustTz is turned into whole minutes and added to the minute-of-day
        // values. Example: a shift of -21600000 ms gives diff -360; startTime 120 becomes -240 and
        // wraps to 1200.
        final long delta = adjustTz(startMillis) - startMillis;
        final int diff = (int) (delta / 60000L);

        // wrap around the 1440 minutes of a day
        startAbsoluteTime = startTime + diff;
        // A single wrap is done in each direction, so a shifted value of exactly 1440 stays 1440
        // and results stay within 0..1440 for shifts under one day.
        if (startAbsoluteTime < 0) {
            startAbsoluteTime += 1440;
        } else if (startAbsoluteTime > 1440) {
            startAbsoluteTime -= 1440;
        }

        endAbsoluteTime = endTime + diff;
        if (endAbsoluteTime < 0) {
            endAbsoluteTime += 1440;
        } else if (endAbsoluteTime > 1440) {
            endAbsoluteTime -= 1440;
        }
    }
    public int getStartAbsoluteTime() {
        // Lazy: the -1 sentinel triggers one computation that fills both start and end values, so
        // later calls only return the stored field.
        if (startAbsoluteTime == -1) {
            calculateAbsoluteTime();
        }
        return startAbsoluteTime;
    }
    public int getEndAbsoluteTime() {
        if (endAbsoluteTime == -1) {
            calculateAbsoluteTime();
        }
        return endAbsoluteTime;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The object from super.clone is dropped; the copy is a new instance filled by copyTo.
        super.clone();
        final ModelInstance cpy = new ModelInstance();
        copyTo(cpy);
        return cpy;
    }

    public final void copyTo(final ModelInstance cpy) {
        // Copies references for the CharSequence and String fields, so the copy shares them;
        // isAndroidEvent and the absolute-time fields are not copied and keep their defaults in
        // cpy.
        cpy.mId = mId;
        cpy.title = title;
        cpy.color = color;
        cpy.mTagColor = mTagColor;
        cpy.mEventColor = mEventColor;
        cpy.mTagIcon = mTagIcon;
        cpy.mEventIcon = mEventIcon;
        cpy.location = location;
        cpy.allDay = allDay;
        cpy.startDay = startDay;
        cpy.endDay = endDay;
        cpy.startTime = startTime;
        cpy.endTime = endTime;
        cpy.startMillis = startMillis;
        cpy.endMillis = endMillis;
        cpy.hasAlarm = hasAlarm;
        cpy.hasNote = hasNote;
        cpy.isRepeating = isRepeating;
        cpy.mRRule = mRRule;
        cpy.mCalendarId = mCalendarId;
        cpy.selfAttendeeStatus = selfAttendeeStatus;
        cpy.organizer = organizer;
        cpy.guestsCanModify = guestsCanModify;
        cpy.mTimeZone = mTimeZone;
    }

    public static final ModelInstance newInstance() {
        final ModelInstance cpy = new ModelInstance();
        cpy.mId =
        0L;
        cpy.title =
        null;
        cpy.color =
        cpy.mTagColor =
        cpy.mEventColor =
        0;
        cpy.mTagIcon =
        cpy.mEventIcon =
        null;
        cpy.location =
        null;
        cpy.allDay =
        false;
        cpy.startDay =
        cpy.endDay =
        cpy.startTime =
        cpy.endTime =
        0;
        cpy.startMillis =
        cpy.endMillis =
        0;
        cpy.hasAlarm =
        cpy.hasNote =
        cpy.isRepeating =
        false;
        cpy.mRRule = null;
        cpy.mCalendarId =
        0;
        cpy.selfAttendeeStatus =
        0;
        // Giving the default zone id makes adjustTz leave times unshifted as long as the default
        // zone stays the same.
        cpy.mTimeZone = TimeZone.getDefault().getID();
        return cpy;
    }

    public static boolean isInstanceId(final String id) {
        // Only checks for a colon, which is what separates the event id from the begin instant in
        // getUniqueId.
        return id.contains(":");
    }

    public static ModelInstance getInstanceById(final boolean demo, final Context c, final String id) {
        // Any parse or index failure, such as "42" with no colon or "x:5", is caught and gives
        // null rather than an exception.
        final String[] parts = id.split(":");
        try {
            final long eventId = Long.parseLong(parts[0]);
            final long beginMillis = Long.parseLong(parts[1]);
            return getInstance(demo, c, eventId, beginMillis);
        }
        catch (final Exception e) {
            return null;
        }
    }
    public static String idFromUnique(String uniqueId) {
        // Example: "42:3600000" gives "42"; "::" splits to an empty array, so the index fails and
        // null is returned.
        final String[] parts = uniqueId.split(":");
        try {
            return parts[0];
        }
        catch (final Exception e) {
            return null;
        }
    }
    public static String beginFromUnique(String uniqueId) {
        // A key with no colon gives a one-element array, so parts[1] fails and null is returned.
        final String[] parts = uniqueId.split(":");
        try {
            return parts[1];
        }
        catch (final Exception e) {
            return null;
        }
    }

    public void moveTo(final long newMillis) {
        // Keeps the local clock time of the current start and takes only the year, month and day
        // from newMillis. Example: a 09:30 to 10:15 event moved to any instant on another day
        // starts at 09:30 on that day.
        final Time newDate = new Time();
        newDate.set(newMillis);
        final Time oldDate = new Time();
        oldDate.set(startMillis);

        oldDate.year = newDate.year;
        oldDate.month = newDate.month;
        oldDate.monthDay= newDate.monthDay;

        final long newTime = oldDate.normalize(true);
        // The end is shifted by the same amount so the duration stays, 45 minutes in the example
        // above; startDay, endDay, startTime and endTime are left as they were.
        endMillis -= startMillis;
        endMillis += newTime;
        startMillis = newTime;
    }

    /** Return the instance of the given event found on the day of beginMillis, or null if there is none */
    public static ModelInstance getInstance(final boolean demo, final Context c, final long eventId, final long beginMillis) {
        // Asks the instances-by-day URI for the Julian day of beginMillis and the day after,
        // limited to rows of this event id.
        final int start = UtilsDate.getJulianDay(beginMillis);  // query is inclusive
        final int end = start + 1;

        final Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        final String selection = "event_id=" + eventId;
        final Cursor cursor =
               c.getContentResolver().query(builder.build(),
                  EVENT_PROJECTION, selection, null, null);

        // Only the first returned row is used; with no sort order given, which occurrence that is
        // rests with the provider. No rows or a null cursor give null.
        ModelInstance result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = generateEventFromCursor(c, cursor, demo);
            }
            cursor.close();
        }
        return result;
    }

    /** @param instIds ArrayList of instance unique IDs, which is of the format:  eventId:startMillis.
     * See {@link #getInstanceById(boolean, Context, String)}
     * @param instances list the loaded instances are added to */
    public static void loadInstances(final boolean demo, final Context c, final ArrayList<ModelInstance> instances,
            final ArrayList<String> instIds) {
        // Each id is looked up on its own with one query per id, and a failed lookup adds null, so
        // the output list keeps one entry per id in order.
        for (final String instId : instIds) {
            instances.add(getInstanceById(demo, c, instId));
        }
    }

    /** Populates tag colors and icons.
     * We first query all relevant tags, put into map, then query all corresponding events with tag in notes, and apply. */
    public static void loadTagColors(final Context c, final ArrayList<BaseModel> instances, final boolean demo) {
        // Three steps: read every tag into maps keyed by id and by trimmed title, read the notes
        // of the listed events, then give each matching instance the colour and icon of the first
        // tag named on its "Tags" line. Any exception ends the whole pass and is logged.
        try {
            if (instances.size() == 0) {
                return; // bail early
            }
            final String modelIds = getModelIds(instances);
            if (TextUtils.isEmpty(modelIds)) {
                return; // bail... shouldn't even happen
            }
            final ContentResolver r = c.getContentResolver();
            final HashMap<Long,Integer> tagColors = new HashMap<Long,Integer>();
            final HashMap<Long,String> tagIcons = new HashMap<Long,String>();
            final HashMap<String,Long> tagTitles = new HashMap<String,Long>();
            // 1. Query tags, build maps.
            final Cursor tagsCursor = r.query(demo ? PIContract.PITags.CONTENT_URI_DEMO : PIContract.PITags.CONTENT_URI, new String[] {
                    "_id", "tag_color", "tag_icon", "tag_title" }, null, null, null);
            if (tagsCursor != null) {
                try {
                    // Every tag row is read, not only tags used by these events, since the notes
                    // name tags by title.
                    while (tagsCursor.moveToNext()) {
                        final long id = tagsCursor.getLong(0);
                        final int color = tagsCursor.getInt(1);
                        final String icon = tagsCursor.getString(2);
                        final String title = tagsCursor.getString(3);
                        tagColors.put(id, color);
                        tagIcons.put(id, icon);
                        // Titles are trimmed to match the trimmed tag names from the notes; a
                        // title seen twice maps to the later row, and a null title throws, which
                        // the outer catch logs.
                        tagTitles.put(title.trim(), id);
                    }
                }
                finally {
                    tagsCursor.close();
                }
            }
            // 2. Query events...
            final String where = "_id IN (" + modelIds + ")";
            final Cursor eventsCursor = r.query(demo ? PIOwnCalendarContract.Events.CONTENT_URI_DEMO : PIOwnCalendarContract.Events.CONTENT_URI,
                    new String[] { "_id", "description" }, where, null, null);
            if (eventsCursor != null) {
                while (eventsCursor.moveToNext()) {
                    final long id = eventsCursor.getLong(0);
                    final String notes = eventsCursor.getString(1);
                    if (notes != null) {
                        final String tagsStr = getPropertyFromNotes(notes, "Tags");
                        if (tagsStr != null) {
                            // Example: a notes line "Tags: Work，Home" gives the first tag "Work"
                            // after trimming; the remaining tags are ignored.
                            final String[] tags = tagsStr.split(TAG_SEPARATOR);
                            if (tags != null && tags.length > 0) {
                                final String firstTag = tags[0].trim();
                                if (tagTitles.containsKey(firstTag)) {
                                    final long tagId = tagTitles.get(firstTag);
                                    // A tag id of 0 is skipped, so such a tag never colours an
                                    // event.
                                    if (tagId != 0) {
                                        if (tagColors.containsKey(tagId)) {
                                            final int color = tagColors.get(tagId);
                                            final String icon = tagIcons.get(tagId);
                                            // copy to all children matching the parent model id
                                            for (final BaseModel inst : instances) {
                                                // Several instances of a repeating event share one
                                                // event id, so each of them gets the tag colour and
                                                // icon.
                                                if (inst.mId == id && inst instanceof ModelInstance) {
                                                    ((ModelInstance) inst).mTagColor = color;
                                                    ((ModelInstance) inst).mTagIcon = icon;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                eventsCursor.close();
            }
        }
        catch (final Exception e) {
            GardaZaLog.logError("ModelInstance.loadTagColors()", e);
        }
    }

    /** Return null if not present */
    public static String getPropertyFromNotes(final String notes, final String prpName) {
        // Example: notes "Tags: Work" give start 6 and end 10, returning "Work"; "Tags: " with
        // nothing after it gives start 6 and end 6, which fails the start < end test and returns
        // null.
        if (TextUtils.isEmpty(notes)) {
            return null;
        }
        final int start = getPropertyStart(notes, prpName);
        final int end = getPropertyEnd(notes, start);
        // The -1 checks guard against a missing name, since getPropertyEnd still returns a
        // position when passed -1.
        if (start < end && start != -1 && end != -1) {
            return notes.substring(start, end);
        }
        return null;
    }
    /** Return -1 if not present
     * NOTE: This will return the location just AFTER the name and ': ', e.g. right on the location, or right on the declaration of the tags list. */
    private static int getPropertyStart(final String notes, final String prpName) {
        if (TextUtils.isEmpty(notes)) {
            return -1;
        }
        final String begin = prpName + ": ";
        int idx = -1;
        // A property counts only at the very start of the notes or right after a newline, so
        // "MyTags: x" does not match "Tags".
        if (notes.startsWith(begin)) {
            idx = 0;
        }
        else {
            idx = notes.indexOf("\n" + begin);
        }
        if (idx != -1) {
            idx += begin.length();
        }
        return idx;
    }
    /** Returns the position of the line end after start, or the length of the notes if there is none */
    private static int getPropertyEnd(final String notes, final int start) {
        if (TextUtils.isEmpty(notes)) {
            return -1;
        }
        final int idx = notes.indexOf('\n', start);
        // With no later newline the value runs to the end of the notes.
        return (idx == -1) ? notes.length() : idx;
    }

    /** Populates per-event icons from the notes and per-event colors. */
    public static void loadEventInfo(final Context c, final ArrayList<BaseModel> instances, final boolean demo) {
        // Fills per-event icons from the "Icon" line of each event's notes, then per-event
        // colours; an empty instance list or id list skips both queries.
        if (instances.size() != 0) {
            final String modelIds = getModelIds(instances);
            if (!TextUtils.isEmpty(modelIds)) {
                final ContentResolver r = c.getContentResolver();
                try {
                    final Cursor cursor = r.query(demo ? PIOwnCalendarContract.Events.CONTENT_URI_DEMO : PIOwnCalendarContract.Events.CONTENT_URI,
                            new String[] { "_id", "description" },
                            "_id IN (" + modelIds + ")", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final String notes = cursor.getString(1);
                            if  (notes != null) {
                                // The notes value goes through UtilsText.stringToEmoji before it
                                // is stored in mEventIcon on each instance with this event id.
                                final String icon = getPropertyFromNotes(notes, "Icon");
                                if (icon != null) {
                                    // copy to all children matching the model id
                                    for (final BaseModel inst : instances) {
                                        if (inst.mId == id && inst instanceof ModelInstance) {
                                            ((ModelInstance) inst).mEventIcon = UtilsText.stringToEmoji(icon);
                                        }
                                    }
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                catch (final Exception e) {
                    Log.e(TAG, "ModelInstance.loadEventInfo()", e);
                }
                // populate per-event colors:
                if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    // On Ice Cream Sandwich and later the colour comes from the events table's
                    // eventColor column; an exception here is not caught by the try above.
                    final Cursor cursor = r.query(demo ? PIOwnCalendarContract.Events.CONTENT_URI_DEMO : PIOwnCalendarContract.Events.CONTENT_URI,
                            new String[] { "_id", "eventColor" },
                            "_id IN (" + modelIds + ")", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final int color = cursor.getInt(1);
                            for (final BaseModel inst : instances) {
                                if (inst.mId == id && inst instanceof ModelInstance) {
                                    ((ModelInstance) inst).mEventColor = color;
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                else {
                    // Before Ice Cream Sandwich the colour is read from the extended property
                    // named "com.gardaza.color" for each listed event.
                    final Cursor cursor = r.query(demo ? PIOwnCalendarContract.ExtendedProperties.CONTENT_URI_DEMO : PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
                            new String[] {"event_id", "value"},
                            "event_id IN (" + modelIds + ") AND name=?",
                            new String[] { "com.gardaza.color" }, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final int color = cursor.getInt(1);
                            for (final BaseModel inst : instances) {
                                if (inst.mId == id && inst instanceof ModelInstance) {
                                    ((ModelInstance) inst).mEventColor = color;
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }
        }
    }

    private static final Cursor instancesQuery(final ContentResolver r, final String[] PROJECTION,
            final int startDay, final int endDay, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Queries the instances-by-day URI for the inclusive range startDay..endDay, limited to
        // visible calendars.
        final Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);

        // Restrict to visible calendars, keeping any given selection
        String sel = TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ";
        // Example: selection "calendar_id=3" becomes "(calendar_id=3) AND  visible =1"; an empty
        // selection leaves only the visibility test. A null sort order falls back to "begin ASC".
        sel += " visible =1";
        return r.query(builder.build(), PROJECTION, sel, selectionArgs, (sortOrder == null ? "begin ASC": sortOrder));
    }

    public static void buildEventsFromCursor(final boolean demo, final ArrayList<BaseModel> mModels, final Cursor c, final Context context,
            final int startDay, final int endDay) {
        buildEventsFromCursor(demo, mModels, c, context, startDay, endDay, true);
    }
    public static void buildEventsFromCursor(final boolean demo, final ArrayList<BaseModel> mModels, final Cursor c, final Context context,
            final int startDay, final int endDay, final boolean showPast) {
        // Null input is logged and ignored, and nothing is added.
        if (c == null || mModels == null) {
            Log.e(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
            return;
        }

        final int numEvents = c.getCount();
        if (numEvents == 0) {
            return;
        }

        // Sets the shared no-title text and no-colour value before any row is read; an empty
        // cursor returns above, leaving them as they were.
        mNoTitleString = context.getResources().getString(R.string.label_no_title);
        mNoColorColor = Color.BLACK;

        final Time now = new Time();
        now.setToNow();
        // Now is read once, so every row is compared with the same instant.
        final long nowMillis = now.toMillis(true);

        // Reading starts from the cursor's current position, so a cursor already moved past its
        // first row loses the rows before it.
        while (c.moveToNext()) {
            // Skip events that are outside the desired range
            final ModelInstance event = generateEventFromCursor(context, c, demo);
            // && binds tighter than ||: a row is dropped when it lies wholly outside
            // startDay..endDay, or when showPast is false and it ended before now.
            if (event.startDay > endDay || event.endDay < startDay ||
                    !showPast && event.endMillis < nowMillis) {
                continue;
            }
            mModels.add(event);
        }
    }

    public static void buildAndroidEventsFromCursor(final boolean demo, final ArrayList<BaseModel> mModels, final Cursor c, final Context context,
            final int startDay, final int endDay) {
        buildAndroidEventsFromCursor(demo, mModels, c, context, startDay, endDay, true);
    }
    public static void buildAndroidEventsFromCursor(final boolean demo, final ArrayList<BaseModel> mModels, final Cursor c, final Context context,
            final int startDay, final int endDay, final boolean showPast) {
        if (c == null || mModels == null) {
            Log.e(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
            return;
        }

        final int numEvents = c.getCount();
        if (numEvents == 0) {
            return;
        }

        mNoTitleString = context.getResources().getString(R.string.label_no_title);
        mNoColorColor = Color.BLACK;

        final Time now = new Time();
        now.setToNow();
        final long nowMillis = now.toMillis(true);

        while (c.moveToNext()) {
            // Skip events that are outside the desired range
            final ModelInstance event = generateEventFromCursor(context, c, demo);
            // The flag is set before the range test, so every added instance carries it.
            event.isAndroidEvent(true);
            if (event.startDay > endDay || event.endDay < startDay ||
                    !showPast && event.endMillis < nowMillis) {
                continue;
            }
            mModels.add(event);
        }
    }
    public static void buildAndroidEventsFromCursor(final ArrayList<BaseModel> mModels, final MatrixCursor c,
            final Context context, final int startDay, final int endDay) {}


    /** Transfer data from content values to an Event object. */
    public static ModelInstance generateInstanceFromCV(final Context c, final ContentValues cv) {
        // Each column is optional; missing ones keep the field defaults, and unlike the cursor
        // path the times come from dtstart and dtend rather than stored day and minute columns.
        final ModelInstance event = new ModelInstance();

        if (cv.containsKey("_id")) {
            event.mId = cv.getAsLong("_id");
        }
        if (cv.containsKey("title")) {
            event.title = cv.getAsString("title");
        }
        if (cv.containsKey("eventLocation")) {
            event.location = cv.getAsString("eventLocation");
        }
        if (cv.containsKey("allDay")) {
            event.allDay = cv.getAsInteger("allDay") != 0;
        }
        if (cv.containsKey("organizer")) {
            event.organizer = cv.getAsString("organizer");
        }
        if (cv.containsKey("guestsCanModify")) {
            event.guestsCanModify = cv.getAsInteger("guestsCanModify") != 0;
        }

        // An empty or missing title falls back to mNoTitleString, which is set only once a build
        // method has run.
        if (TextUtils.isEmpty(event.title)) {
            event.title = mNoTitleString;
        }

        // default calendar coloring.  Event color, if present, will override via loadEventInfo()
        if (cv.containsKey("calendar_id")) {
            event.mCalendarId = cv.getAsLong("calendar_id");
            event.color = cv.getAsInteger("calendar_color");
        }
        // Colour order is calendar_color, then eventColor with full alpha, then mNoColorColor.
        // Example: eventColor 0x3366CC becomes 0xFF3366CC.
        if (event.color == 0) {
            if (cv.containsKey("eventColor") && cv.get("eventColor") != null) {
                event.color = cv.getAsInteger("eventColor") | 0xff000000;
            }
            else {
                event.color = mNoColorColor;
            }
        }

        if (cv.containsKey("dtstart")) {
            event.startMillis = cv.getAsLong("dtstart");
        }
        // Minutes and Julian day are derived even without dtstart, so they then describe instant
        // 0.
        event.startTime = UtilsDate.computeMinutes(event.startMillis);
        event.startDay = UtilsDate.getJulianDay(event.startMillis);

        if (cv.containsKey("dtend")) {
            event.endMillis = cv.getAsLong("dtend");
        }
        event.endTime = UtilsDate.computeMinutes(event.endMillis);
        event.endDay = UtilsDate.getJulianDay(event.endMillis);

        if (cv.containsKey("hasAlarm")) {
            event.hasAlarm = cv.getAsInteger("hasAlarm") != 0;
        }
        if (cv.containsKey("description")) {
            event.hasNote = !TextUtils.isEmpty(cv.getAsString("description"));
        }
        event.mRRule = cv.getAsString("rrule");
        final String rdate = cv.getAsString("rdate");
        // An occurrence counts as repeating when either the rule or the extra-dates value is
        // non-empty.
        if (TextUtils.isEmpty(event.mRRule) && TextUtils.isEmpty(rdate))
            event.isRepeating = false;
        else
            event.isRepeating = true;

        if (cv.containsKey("selfAttendeeStatus")) {
            event.selfAttendeeStatus = cv.getAsInteger("selfAttendeeStatus");
        }

        return event;
    }

    private static ModelInstance generateEventFromCursor(final Context c, final Cursor cursor, final boolean demo) {
        final ModelInstance event = new ModelInstance();

        // Reads by column position, so it serves both projections; columns 8 and 19 are not read
        // here.
        event.mId = cursor.getLong(PROJECTION_EVENT_ID_INDEX);
        event.title = cursor.getString(PROJECTION_TITLE_INDEX);
        event.location = cursor.getString(PROJECTION_LOCATION_INDEX);
        event.allDay = cursor.getInt(PROJECTION_ALL_DAY_INDEX) != 0;
        event.organizer = cursor.getString(PROJECTION_ORGANIZER_INDEX);
        event.guestsCanModify = cursor.getInt(PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX) != 0;

        if (TextUtils.isEmpty(event.title)) {
            event.title = mNoTitleString;
        }

        // First try the cached color of this event's calendar.
        // If that fails, fall back to the color column of the cursor (if any).
        event.mCalendarId = cursor.getLong(PROJECTION_CALENDAR_ID);
        // The cached colour of the event's calendar comes first; a value of 0 is taken as no
        // colour and falls back to column 3 of the row.
        event.color = CalendarInfoCache.getInstance(c, demo).getColor(event.mCalendarId);
        if (event.color == 0) {
            if (!cursor.isNull(PROJECTION_COLOR_INDEX)) {
                // OR-ing 0xff000000 forces full opacity. Example: 0x3366CC becomes 0xFF3366CC.
                event.color = cursor.getInt(PROJECTION_COLOR_INDEX) | 0xff000000;
            }
            else {
                event.color = mNoColorColor;
            }
        }

        final long begin = cursor.getLong(PROJECTION_BEGIN_INDEX);
        final long end = cursor.getLong(PROJECTION_END_INDEX);
        event.startMillis = begin;
        event.startTime = cursor.getInt(PROJECTION_START_MINUTE_INDEX);
        event.startDay = cursor.getInt(PROJECTION_START_DAY_INDEX);
        event.endMillis = end;
        event.endTime = cursor.getInt(PROJECTION_END_MINUTE_INDEX);
        event.endDay = cursor.getInt(PROJECTION_END_DAY_INDEX);
        event.hasAlarm = cursor.getInt(PROJECTION_HAS_ALARM_INDEX) != 0;
        // Notes count only if PICalendarContractUtils.cleanNotes leaves non-empty text, so hasNote
        // can be false even when the description column holds something.
        event.hasNote = !TextUtils.isEmpty(PICalendarContractUtils.cleanNotes(cursor.getString(PROJECTION_NOTE)));
        event.mRRule = cursor.getString(PROJECTION_RRULE_INDEX);
        final String rdate = cursor.getString(PROJECTION_RDATE_INDEX);
        if (TextUtils.isEmpty(event.mRRule) && TextUtils.isEmpty(rdate)) {
            event.isRepeating = false;
        }
        else {
            event.isRepeating = true;
        }
        event.selfAttendeeStatus = cursor.getInt(PROJECTION_SELF_ATTENDEE_STATUS_INDEX);
        event.isAndroidEvent = false;

        return event;
    }

    // Keeps only the events of calendars that exist and are not hidden.
    public static ArrayList<BaseModel> filterCalendars(final ArrayList<BaseModel> inputEvents, final Context context,
            final int widgetId) {
        // Builds the set of calendar ids not hidden for this widget, then keeps only events whose
        // calendar is in it; events of calendars missing from CalendarHelper's list are dropped as
        // well.
        final ArrayList<BaseModel> outputEvents = new ArrayList<BaseModel>();
        final ArrayList<ParcelableEntity> calendars = CalendarHelper.getCalendars(context);

        final Set<Long> visibleCalendarIds = new HashSet<Long>();
        final Prefs prefs = Prefs.getInstance(context);
        for (final ParcelableEntity calendar : calendars) {
            final String calendarId = calendar.getEntityValues().getAsString("_id");
            // The hidden flag is read per widget, so one calendar can be shown in one widget and
            // hidden in another.
            final boolean hidden = prefs.getBoolean(CalendarHelper.getHiddenCalendarKey(calendarId),
                    widgetId);
            if (!hidden) {
                visibleCalendarIds.add(Long.parseLong(calendarId));
            }
        }

        for (final BaseModel i : inputEvents) {
            // Every input model is cast, so the list must hold only ModelInstance objects or the
            // cast throws.
            final ModelInstance event = (ModelInstance) i;
            if (visibleCalendarIds.contains(event.mCalendarId)) {
                outputEvents.add(event);
            }
        }
        return outputEvents;
    }

    public final void dump() {
        // Logs the main fields at error level under the "Cal" tag; times are the stored
        // minute-of-day values, not the zone-adjusted ones.
        Log.e("Cal", "+-----------------------------------------+");
        Log.e("Cal", "+        id = " + mId);
        Log.e("Cal", "+     color = " + this.color);
        Log.e("Cal", "+     title = " + this.title);
        Log.e("Cal", "+  location = " + this.location);
        Log.e("Cal", "+    allDay = " + this.allDay);
        Log.e("Cal", "+  startDay = " + this.startDay);
        Log.e("Cal", "+    endDay = " + this.endDay);
        Log.e("Cal", "+ startTime = " + this.startTime);
        Log.e("Cal", "+   endTime = " + this.endTime);
        Log.e("Cal", "+ organizer = " + this.organizer);
        Log.e("Cal", "+  guestwrt = " + this.guestsCanModify);
    }

    public final boolean intersects(final int julianDay, final int startMinute, final int endMinute) {
        // True when the occurrence overlaps the minute range on the given Julian day; days before
        // or after the occurrence are ruled out first.
        if (endDay < julianDay)
            return false;
        if (startDay > julianDay)
            return false;
        if (endDay == julianDay) {
            if (endTime < startMinute)
                return false;
            // An end exactly at startMinute counts as no overlap, except for a zero-length event
            // on a single day. Example: 600..660 on day 100 with a range starting at 660 gives
            // false; a point event at 660 gives true.
            if (endTime == startMinute && (startTime != endTime || startDay != endDay))
                return false;
        }
        // On the first day only, a start after endMinute means the event begins after the range.
        if (startDay == julianDay && startTime > endMinute)
            return false;
        return true;
    }

    public String getTitleAndLocation() {
        // Appends ", location" unless the title already ends with it. Example: title "Lunch at
        // Cafe" and location "Cafe" stay "Lunch at Cafe"; an empty location also adds nothing,
        // since every string ends with "".
        String text = title.toString();
        if (location != null) {
            final String loc = location.toString();
            if (!text.endsWith(loc)) {
                text += ", " + loc;
            }
        }
        return text;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    @Override
    public long getStartMillis() {
        return startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    @Override
    public long getEndMillis() {
        return endMillis;
    }

    /**
     * Applies the same test as the computed column 19: the all-day flag, or a span of at least one
     * day, such as midnight to midnight without the flag.
     */
    @Override
    public boolean drawAsAllDay() {
        // Use >= in case there's an error where the user specifies 12am-12am but not
        // allDay.
        return allDay || endMillis - startMillis >= DateUtils.DAY_IN_MILLIS;
    }
}
