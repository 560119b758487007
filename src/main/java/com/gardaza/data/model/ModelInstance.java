/*
 * Models one occurrence of a calendar event and loads lists of them from the app's own instances
 * provider. loadEvents runs two queries through instancesQuery, one for rows shown as timed and
 * one for rows shown as all-day. buildEventsFromCursor turns each row into an object with
 * generateEventFromCursor and keeps only those inside the requested day range. loadBirthdayYears,
 * loadTagColors and loadEventInfo then run extra queries keyed by event id to fill in titles,
 * colours and icons. The build methods set the static fallback title and colour before creating
 * rows, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.gardaza.data.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.json.PIJSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Describes an Instance event.
 */
public class ModelInstance extends BaseTimedModel implements Cloneable, Parcelable {

    /**
     * Log tag used when a build method gets a null cursor or a null list.
     */
    private static final String TAG = "CalEvent";

    private static final boolean PROFILE = false;

    /**
     * Set by the build methods and getInstance once a cursor has rows. Until then, mNoTitleString is null and
     * mNoColorColor is 0.
     */
    private static String mNoTitleString;
    private static int mNoColorColor;

    /**
     * Column positions within EVENT_PROJECTION. Position 8 (the instance row's own "_id") has no
     * constant, so the start-day index jumps to 9. Reordering EVENT_PROJECTION means renumbering
     * these.
     */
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
    private static final int PROJECTION_AVAILABILITY = 22;

    /**
     * Column positions within EVENT_SEARCH_PROJECTION, read only by generateSearchEventFromCursor;
     * they must track that array's order.
     */
    private static final int SEARCH_TITLE_INDEX = 0;
    private static final int SEARCH_LOCATION_INDEX = 1;
    private static final int SEARCH_ALL_DAY_INDEX = 2;
    private static final int SEARCH_COLOR_INDEX = 3;
    private static final int SEARCH_TIMEZONE_INDEX = 4;
    private static final int SEARCH_EVENT_ID_INDEX = 5;
    private static final int SEARCH_DTSTART_INDEX = 6;
    private static final int SEARCH_DTEND_INDEX = 7;
    private static final int SEARCH_DURATION_INDEX = 8;
    private static final int SEARCH_HAS_ALARM_INDEX = 9;
    private static final int SEARCH_RRULE_INDEX = 10;
    private static final int SEARCH_RDATE_INDEX = 11;
    private static final int SEARCH_SELF_ATTENDEE_STATUS_INDEX = 12;
    private static final int SEARCH_ORGANIZER_INDEX = 13;
    private static final int SEARCH_GUESTS_CAN_INVITE_OTHERS_INDEX = 14;
    private static final int SEARCH_CALENDAR_ID = 15;
    private static final int SEARCH_NOTE = 16;

    /**
     * Columns of the events table rather than the instances table. Rows therefore carry dtstart,
     * dtend and duration instead of begin and end, and generateSearchEventFromCursor works out the
     * end time itself.
     */
    public static final String[] EVENT_SEARCH_PROJECTION = new String[]{
            "title",
            "eventLocation",
            "allDay",
            "calendar_color",
            "eventTimezone",
            "_id",
            "dtstart",
            "dtend",
            "duration",
            "hasAlarm",
            "rrule",
            "rdate",
            "selfAttendeeStatus",
            "organizer",
            "guestsCanModify",
            "calendar_id",
            "description"
    };

    /**
     * The computed "dispAllday" column is 1 for rows flagged all-day or lasting at least
     * 86,400,000 ms, one day. For example, a timed event from 09:00 to 09:00 the next day gets 1
     * and goes to the all-day query. drawAsAllDay applies the same test in memory.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            "title",
            "eventLocation",
            "allDay",
            "calendar_color",
            "eventTimezone",
            "event_id",
            "begin",
            "end",
            "_id",
            "startDay",
            "endDay",
            "startMinute",
            "endMinute",
            "hasAlarm",
            "rrule",
            "rdate",
            "selfAttendeeStatus",
            "organizer",
            "guestsCanModify",
            "allDay=1 OR (end-begin)>=86400000 AS dispAllday",
            "calendar_id",
            "description",
            "availability"
    };

    /**
     * Must equal the alias after AS in EVENT_PROJECTION, because EVENTS_WHERE and ALLDAY_WHERE
     * filter on this name.
     */
    private static final String DISPLAY_AS_ALLDAY = "dispAllday";

    /**
     * All-day rows sort by start day, and on the same start day the longer span comes first
     * (endDay DESC). Remaining ties sort by title, ignoring case.
     */
    private static final String SORT_ALLDAY_BY = "startDay ASC, endDay DESC, title COLLATE NOCASE ASC";

    /**
     * Timed rows sort by start, and on equal start the later-ending event comes first. Remaining
     * ties sort by title, ignoring case.
     */
    private static final String SORT_EVENTS_BY = "begin ASC, end DESC, title COLLATE NOCASE ASC";

    private static final String EVENTS_WHERE = DISPLAY_AS_ALLDAY + "=0";

    private static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";

    /**
     * Declared as CharSequence because loadBirthdayYears may replace it with a
     * SpannableStringBuilder. writeToParcel flattens it to a String.
     */
    public CharSequence title;
    public CharSequence location;
    public boolean allDay;
    public int startDay; // Julian start day
    public int endDay; // Julian end day
    public int startTime; // Local start time in minutes since midnight
    public int endTime; // Local end time in minutes since midnight
    public long startMillis; // UTC milliseconds since the epoch
    public long endMillis; // UTC milliseconds since the epoch
    public long mCalendarId;
    public String mTimeZone; // The time zone as defined in Calendar DB
    public boolean hasAlarm;
    public boolean hasNote;
    public boolean isRepeating;
    public String mRRule;
    public String organizer;
    public boolean guestsCanModify;
    /**
     * The generate methods fill this from CalendarInfoCache first. If that gives 0, they use the
     * row's colour with its alpha forced to opaque, and failing that, mNoColorColor.
     */
    public int color; // color stored in the calendar database
    public int mEventColor; // color stored with the event
    public String mEventIcon;
    public int mTagColor; // color computed using the event tag
    public String mTagIcon; // icon computed using the event tag
    public int selfAttendeeStatus;
    public int availability;

    /**
     * -1 means not yet computed. getStartAbsoluteTime and getEndAbsoluteTime fill both values on
     * first use and then keep them.
     */
    public int startAbsoluteTime = -1; // start minutes since midnight using absolute time
    public int endAbsoluteTime = -1; // end minutes since midnight using absolute time

    public ModelInstance() {}

    /**
     * Picks the first non-zero of event colour, tag colour and calendar colour, so 0 means unset
     * at every level. The alpha byte is then forced to opaque. For example, mEventColor 0 and
     * mTagColor 0x3366cc give 0xff3366cc.
     */
    @Override
    public int getColor() {
        int color = mEventColor;
        if (color == 0) {
            color = mTagColor;
            if (color == 0) {
                color = this.color;
            }
        }
        return 0xff000000 | color;
    }

    @Override
    public boolean isRepeating() {
        return isRepeating;
    }

    @Override
    public boolean hasAlarm() {
        return hasAlarm;
    }

    @Override
    public boolean hasNote() {
        return hasNote;
    }

    @Override
    public String getCompareTitle() {
        return title == null ? "" : title.toString();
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

    @Override
    public String getUniqueId() {
        // Builds an "id:startMillis" key, because every occurrence of a repeating event shares
        // mId. For example, id 42 starting at 1000 gives "42:1000". getInstanceById, idFromUnique
        // and beginFromUnique split this format on the colon.
        return String.valueOf(mId) + ":" + String.valueOf(startMillis);
    }

    public static String getUniqueId(String itemId, String itemDate) {
        return itemId + ":" + itemDate;
    }

    /**
     * Sets the fields to zero, null or false one by one. Unlike the plain constructor, it gives
     * mTimeZone the device's default zone ID instead of leaving it null.
     */
    public static final ModelInstance newInstance() {
        ModelInstance model = new ModelInstance();
        model.mId = 0;
        model.title = null;
        model.color = 0x0000;
        model.mTagColor = 0x0000;
        model.mEventColor = 0x0000;
        model.mEventIcon = null;
        model.mTagIcon = null;
        model.location = null;
        model.allDay = false;
        model.startDay = 0;
        model.endDay = 0;
        model.startTime = 0;
        model.endTime = 0;
        model.startMillis = 0;
        model.mTimeZone = TimeZone.getDefault().getID();
        model.endMillis = 0;
        model.hasAlarm = false;
        model.hasNote = false;
        model.availability = 0;
        model.isRepeating = false;
        model.mRRule = null;
        model.mCalendarId = 0;
        model.selfAttendeeStatus = 0;
        return model;
    }

    public static boolean isInstanceId(String uid) {
        // Any string containing a colon counts as an occurrence key. A null uid throws
        // NullPointerException.
        return uid.contains(":");
    }

    /**
     * Parses the two parts of an "id:startMillis" key and loads that occurrence. A key without a
     * second part, such as "42", or a non-numeric part throws inside the try. Any exception from
     * getInstance is also caught there, so each failure is logged and gives null.
     */
    public static ModelInstance getInstanceById(Context context, String uid) {
        String[] parts = uid.split(":");
        try {
            long id = Long.parseLong(parts[0]);
            long start = Long.parseLong(parts[1]);
            return getInstance(context, id, start);
        } catch (Exception e) {
            PI.log(e);
        }
        return null;
    }

    /**
     * Returns the text before the first colon, so "42:1000" gives "42". An input such as ":"
     * splits to an empty array, so the index fails and the method logs it and returns null.
     */
    public static String idFromUnique(String uid) {
        String[] parts = uid.split(":");
        try {
            return parts[0];
        } catch (Exception e) {
            PI.log(e);
        }
        return null;
    }

    /**
     * Returns the second colon-separated part, so "42:1000" gives "1000". A key with no colon,
     * such as "42", is logged and gives null.
     */
    public static String beginFromUnique(String uid) {
        String[] parts = uid.split(":");
        try {
            return parts[1];
        } catch (Exception e) {
            PI.log(e);
        }
        return null;
    }

    /**
     * Looks up one occurrence by event id. The occurrence time only selects a window of two Julian
     * days, d and d+1. Only the first row the provider returns is used. With no rows or a null
     * cursor, the result is null.
     */
    public static ModelInstance getInstance(Context context, long id, long occurrence) {
        ContentResolver cr = context.getContentResolver();
        int d = UtilsDate.getJulianDay(occurrence);
        Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, d);
        ContentUris.appendId(builder, d + 1);
        Uri uri = builder.build();

        Cursor cursor = cr.query(uri, EVENT_PROJECTION, "event_id=" + id, null, null);
        ModelInstance newEvent = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The fallback title and colour must be set before generateEventFromCursor reads
                // them. Otherwise an untitled event would get a null title.
                mNoTitleString = context.getResources().getString(R.string.label_no_title);
                mNoColorColor = Color.BLACK;
                newEvent = ModelInstance.generateEventFromCursor(context, cursor);

                // Wrapping the single result in a list lets the same enrichment queries that
                // loadEvents uses also run here.
                ArrayList<BaseModel> events = new ArrayList<BaseModel>();
                events.add(newEvent);
                ModelInstance.loadBirthdayYears(context, events);
                ModelInstance.loadTagColors(context, events);
                ModelInstance.loadEventInfo(context, events);
            }
            cursor.close();
        }

        return newEvent;
    }

    /**
     * Keys that fail to load are skipped silently, so models may grow by fewer entries than ids
     * has.
     */
    public static void loadInstances(Context context, ArrayList<ModelInstance> models, ArrayList<String> ids) {
        for (String id : ids) {
            ModelInstance e = getInstanceById(context, id);
            if (e != null) {
                models.add(e);
            }
        }
    }

    public static void loadEvents(Context context, ArrayList<BaseModel> events, int startDay, int numDays, int requestId,
                                  AtomicInteger sequenceNumber) {
        // An empty search term means the text filter is left out.
        loadEvents(context, events, startDay, numDays, requestId, sequenceNumber, "");
    }

    public static void loadEvents(Context context, ArrayList<BaseModel> events, int startDay, int numDays, int requestId,
                                  AtomicInteger sequenceNumber, String searchterm) {
        // The list is cleared first. A stale request or an exception therefore leaves it empty or
        // holding only the rows added before the failure.
        events.clear();

        // endDay is inclusive. For example, startDay 2460000 with numDays 7 gives endDay 2460006.
        int endDay = startDay + numDays - 1;

        Cursor normalCursor = null;
        Cursor allDayCursor = null;
        try {
            String where = EVENTS_WHERE;
            String allDayWhere = ALLDAY_WHERE;
            String[] whereArgs = null;
            // Both queries drop rows whose selfAttendeeStatus is 2, the value
            // ATTENDEE_STATUS_VALUES pairs with the declined label. With a search term, the term
            // is wrapped in % for a substring LIKE match on title or description. It is passed as
            // arguments that both queries share.
            if (!searchterm.isEmpty()) {
                where = EVENTS_WHERE + " AND selfAttendeeStatus!=2 AND ( title LIKE ? OR description LIKE ?)";
                allDayWhere = ALLDAY_WHERE + " AND selfAttendeeStatus!=2 AND ( title LIKE ? OR description LIKE ?)";
                whereArgs = new String[]{"%" + searchterm + "%", "%" + searchterm + "%"};
            } else {
                where += " AND selfAttendeeStatus!=2";
                allDayWhere += " AND selfAttendeeStatus!=2";
            }

            ContentResolver cr = context.getContentResolver();
            normalCursor = instancesQuery(context, cr, EVENT_PROJECTION, startDay, endDay, where, whereArgs,
                    SORT_EVENTS_BY);
            allDayCursor = instancesQuery(context, cr, EVENT_PROJECTION, startDay, endDay, allDayWhere, whereArgs,
                    SORT_ALLDAY_BY);

            // After the queries, if a newer request has advanced sequenceNumber, this result is
            // dropped and the list stays empty. The finally block still closes both cursors. A
            // null sequenceNumber turns the check off.
            if (sequenceNumber != null && requestId != sequenceNumber.get()) {
                return;
            }

            // All-day rows are added before timed rows, so the list starts with the all-day block.
            buildEventsFromCursor(events, allDayCursor, context, startDay, endDay);
            buildEventsFromCursor(events, normalCursor, context, startDay, endDay);

            loadBirthdayYears(context, events);
            loadTagColors(context, events);
            loadEventInfo(context, events);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "loadEvents()", e);
        } finally {
            if (normalCursor != null) {
                normalCursor.close();
            }
            if (allDayCursor != null) {
                allDayCursor.close();
            }
        }
    }

    public static void searchEvents(Context context, ArrayList<BaseModel> events, String query, String authority) {
        // numDays of Integer.MAX_VALUE from day 0 gives endDay MAX_VALUE - 1. instancesQuery may
        // add 1 to that, which reaches exactly MAX_VALUE without overflow. With a null sequence
        // number, requestId 123 is never compared.
        loadEvents(context, events, 0, Integer.MAX_VALUE, 123, null, query);
    }

    /**
     * Only runs when the "eventYears" preference is on. It appends the years elapsed since the
     * event's first occurrence to each yearly occurrence's title.
     */
    public static void loadBirthdayYears(Context context, ArrayList<BaseModel> models) {
        if (models.size() == 0 || !Prefs.getInstance(context).getBoolean("eventYears"))
            return;

        ArrayList<String> birthdayIds = new ArrayList<String>();
        for (BaseModel model : models) {
            if (model instanceof ModelInstance) {
                ModelInstance event = (ModelInstance) model;
                // Picks events whose rule mentions "yearly" in any case, for example
                // "FREQ=YEARLY". Ids are de-duplicated so the IN list names each event once.
                if (!TextUtils.isEmpty(event.mRRule) && event.mRRule.toLowerCase().contains("yearly")) {
                    String id = String.valueOf(model.mId);
                    if (!birthdayIds.contains(id))
                        birthdayIds.add(id);
                }
            }
        }

        if (birthdayIds.size() == 0)
            return;

        // Reads dtstart from the events table, which is the series' first start and not this
        // occurrence's start.
        Cursor cursor = context.getContentResolver().query(
                PIOwnCalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "dtstart"},
                "_id IN (" + TextUtils.join(",", birthdayIds) + ")", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    long start = cursor.getLong(1);
                    // Every occurrence with the matching id gets its own age, computed from its
                    // own start year.
                    for (BaseModel model : models) {
                        if (model.mId == id && model instanceof ModelInstance) {
                            ModelInstance event = (ModelInstance) model;
                            Time eventDate = new Time(Time.TIMEZONE_UTC);
                            eventDate.set(event.getStartMillis());
                            Time birthday = new Time(Time.TIMEZONE_UTC);
                            birthday.set(start);
                            // Both years are taken in UTC. For example, a series starting in 1990
                            // with an occurrence in 2024 gives "Party (34)". An age of 0 or less,
                            // as in the first year, leaves the title unchanged.
                            int age = eventDate.year - birthday.year;
                            if (age > 0) {
                                SpannableStringBuilder ssb = new SpannableStringBuilder();
                                ssb.append(event.title);
                                ssb.append(" (");
                                ssb.append(age + "");
                                ssb.append(")");
                                event.title = ssb;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Joins the ids of ModelInstance entries with commas and skips other models. Duplicates are
     * kept, so two occurrences of event 5 plus event 9 give "5,5,9".
     */
    public static String getInstanceModelIds(List<BaseModel> models) {
        StringBuffer ids = new StringBuffer();
        boolean first = true;
        for (BaseModel model : models) {
            if (model instanceof ModelInstance) {
                if (!first) {
                    ids.append(",");
                }
                ids.append(model.mId);
                first = false;
            }
        }
        return ids.toString();
    }

    /**
     * Loads every tag once into three maps, then colours each event by the first tag named in its
     * note's "Tags" property. Any exception is logged, and colours already applied stay in place.
     */
    public static void loadTagColors(Context context, ArrayList<BaseModel> models) {
        try {
            if (models.size() == 0)
                return;

            String eventIds = getModelIds(models);
            if (TextUtils.isEmpty(eventIds))
                return;

            ContentResolver cr = context.getContentResolver();
            Map<Long, Integer> tagColorMap = new HashMap<Long, Integer>();
            Map<Long, String> tagIconMap = new HashMap<Long, String>();
            Map<String, Long> titleToTagMap = new HashMap<String, Long>();

            Cursor cursor = cr.query(
                    PIContract.PITags.CONTENT_URI,
                    new String[]{"_id", "tag_color", "tag_icon", "tag_title"},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        int color = cursor.getInt(1);
                        String icon = cursor.getString(2);
                        // Titles are trimmed so they match the trimmed tag text read from notes.
                        // If two tags share a title, the one read last wins.
                        String title = cursor.getString(3).trim();
                        tagColorMap.put(id, color);
                        tagIconMap.put(id, icon);
                        titleToTagMap.put(title, id);
                    }
                } finally {
                    cursor.close();
                }
            }

            cursor = cr.query(
                    PIOwnCalendarContract.Events.CONTENT_URI,
                    new String[]{"_id", "description"},
                    "_id IN (" + eventIds + ")", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String note = cursor.getString(1);
                    if (note == null)
                        continue;
                    String tag = PICalendarContractUtils.getPropertyFromNotes(note, "Tags");
                    if (tag == null)
                        continue;

                    // String.split treats TAG_SEPARATOR as a regular expression. Only the first
                    // tag listed decides the colour and icon.
                    String[] tags = tag.split(PICalendarContractUtils.TAG_SEPARATOR);
                    if (tags != null && tags.length > 0) {
                        tag = tags[0].trim();
                        if (titleToTagMap.containsKey(tag)) {
                            long tagId = titleToTagMap.get(tag);
                            // A tag id of 0 is ignored. Every occurrence sharing the event id gets
                            // the same tag colour and icon.
                            if (tagId != 0 && tagColorMap.containsKey(tagId)) {
                                int color = tagColorMap.get(tagId);
                                String icon = tagIconMap.get(tagId);
                                for (BaseModel model : models) {
                                    if (model.mId == id && model instanceof ModelInstance) {
                                        ((ModelInstance) model).mTagColor = color;
                                        ((ModelInstance) model).mTagIcon = icon;
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "ModelInstance.loadTagColors()", e);
        }
    }

    /**
     * The icon comes from the note's "Icon" property. The colour comes either from eventColor or
     * from the "com.gardaza.color" extended property. An exception is printed and leaves
     * whatever was already applied.
     */
    public static void loadEventInfo(Context context, ArrayList<BaseModel> models) {
        try {
            if (models.size() == 0)
                return;

            String eventIds = getModelIds(models);
            if (TextUtils.isEmpty(eventIds))
                return;

            ContentResolver cr = context.getContentResolver();

            Cursor cursor;
            cursor = cr.query(
                    PIOwnCalendarContract.Events.CONTENT_URI,
                    new String[]{"_id", "description"},
                    "_id IN (" + eventIds + ")", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String note = cursor.getString(1);
                    if (note == null)
                        continue;
                    // Events whose note has no "Icon" property keep their current mEventIcon. The
                    // stored text goes through UtilsText.stringToEmoji before use.
                    String icon = PICalendarContractUtils.getPropertyFromNotes(note, "Icon");
                    if (icon == null)
                        continue;
                    for (BaseModel model : models) {
                        if (model.mId == id && model instanceof ModelInstance) {
                            ((ModelInstance) model).mEventIcon = UtilsText.stringToEmoji(icon);
                        }
                    }
                }
                cursor.close();
            }

            // When Utils.isAPI reports ICE_CREAM_SANDWICH, the colour comes from the events
            // table's eventColor column. Otherwise it comes from the "com.gardaza.color" extended
            // property. Either way it goes into mEventColor, which getColor prefers over tag and
            // calendar colours.
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                cursor = cr.query(
                        PIOwnCalendarContract.Events.CONTENT_URI,
                        new String[]{"_id", "eventColor"},
                        "_id IN (" + eventIds + ")", null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        int color = cursor.getInt(1);
                        for (BaseModel model : models) {
                            if (model.mId == id && model instanceof ModelInstance) {
                                ((ModelInstance) model).mEventColor = color;
                            }
                        }
                    }
                    cursor.close();
                }
            } else {
                cursor = cr.query(
                        PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
                        new String[]{"event_id", "value"},
                        "event_id IN (" + eventIds + ") AND name=?",
                        new String[]{"com.gardaza.color"}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        int color = cursor.getInt(1);
                        for (BaseModel model : models) {
                            if (model.mId == id && model instanceof ModelInstance) {
                                ((ModelInstance) model).mEventColor = color;
                            }
                        }
                    }
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the by-day instances URI and adds the visibility filter to the caller's selection.
     * orderBy falls back to "begin ASC" when null.
     */
    private static final Cursor instancesQuery(Context context, ContentResolver cr, String[] projection,
                                               int startDay, int endDay, String where, String[] whereArgs, String orderBy) {
        Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();

        // Without the local-timezone preference, the range is widened by one day on each side. For
        // example, days 100 to 106 are queried as 99 to 107. Events whose day differs once shifted
        // to their own zone are then fetched, and buildEventsFromCursor trims the extra rows.
        if (!Prefs.getInstance(context).getBoolean("calendarLocalTimezone")) {
            ContentUris.appendId(builder, startDay - 1);
            ContentUris.appendId(builder, endDay + 1);
        } else {
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);
        }

        // build filter so that hidden calendars are left out
        Prefs prefs = Prefs.getInstance(context);
        // Either the provider's visible flag is used, or the preference "appHiddenCalendars" is
        // placed into NOT IN. In the second case it must already be a comma-separated id list. An
        // empty selection becomes just the visibility clause.
        if (prefs.getBoolean("appUseACalVisibility")) {
            if (TextUtils.isEmpty(where)) {
                where = " visible =1";
            } else {
                where = "(" + where + ") AND visible =1";
            }
        } else {
            String calendars = prefs.getString("appHiddenCalendars");
            if (!TextUtils.isEmpty(calendars)) {
                if ((where.length() != 0)) {
                    where = "(" + where + ") AND ";
                }
                where = where + "calendar_id NOT IN (" + calendars + ")";
            }
        }

        // Logs every selection at error level, so each query prints its filter.
        GardaZaLog.logError("selection query", "=> " + where);

        if (orderBy == null) {
            orderBy = "begin ASC";
        }
        return cr.query(builder.build(), projection, where, whereArgs, orderBy);
    }

    /**
     * Turns every remaining row of an EVENT_PROJECTION cursor into a ModelInstance and appends
     * those that meet the day range. The loop starts with moveToNext, so it relies on the cursor
     * still being before its first row; rows already passed would be skipped.
     */
    public static void buildEventsFromCursor(ArrayList<BaseModel> events, Cursor cursor, Context context, int startDay,
                                             int endDay) {
        if (cursor == null || events == null) {
            GardaZaLog.logError(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
            return;
        }

        int count = cursor.getCount();

        if (count == 0) {
            return;
        }

        Resources res = context.getResources();
        // Sets the shared fallbacks that generateEventFromCursor reads for untitled or uncoloured
        // rows.
        mNoTitleString = res.getString(R.string.label_no_title);
        mNoColorColor = Color.BLACK;

        boolean useLocalTimezone = Prefs.getInstance(context).getBoolean("calendarLocalTimezone");

        while (cursor.moveToNext()) {
            ModelInstance event = generateEventFromCursor(context, cursor);

            // Keep only events that intersect the requested day range
            if ((!event.allDay && !useLocalTimezone) ? endDay >= UtilsDate.getJulianDay(event.getStartAbsoluteMillis()) && startDay <= UtilsDate
                    .getJulianDay(event.getEndAbsoluteMillis()) : event.startDay <= endDay && event.endDay >= startDay)
                events.add(event);
        }
    }

    /**
     * Like buildEventsFromCursor but for EVENT_SEARCH_PROJECTION rows, and it applies no day-range
     * filter.
     */
    public static void buildSearchEventsFromCursor(ArrayList<BaseModel> events, Cursor cursor, Context context) {
        if (cursor == null || events == null) {
            GardaZaLog.logError(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
            return;
        }

        int count = cursor.getCount();

        if (count == 0) {
            return;
        }

        Resources res = context.getResources();
        mNoTitleString = res.getString(R.string.label_no_title);
        mNoColorColor = Color.BLACK;

        while (cursor.moveToNext()) {
            ModelInstance event = generateSearchEventFromCursor(context, cursor);
            events.add(event);
        }
    }

    /**
     * Builds an event from ContentValues using event-table keys. Absent keys leave the constructor
     * defaults. The title fallback uses mNoTitleString as last set by a build method.
     */
    public static ModelInstance generateInstanceFromCV(Context context, ContentValues cv) {
        ModelInstance event = new ModelInstance();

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

        if (TextUtils.isEmpty(event.title)) {
            event.title = mNoTitleString;
        }

        if (cv.containsKey("calendar_id")) {
            event.mCalendarId = cv.getAsLong("calendar_id");
            event.color = CalendarInfoCache.getInstance(context).getColor(event.mCalendarId);
        }

        // Unlike the cursor path, eventColor here goes into color, with its alpha forced to
        // opaque, and not into mEventColor.
        if (event.color == 0) {
            if (cv.containsKey("eventColor") && cv.get("eventColor") != null) {
                event.color = cv.getAsInteger("eventColor") | 0xff000000;
            } else {
                event.color = mNoColorColor;
            }
        }

        if (cv.containsKey("dtstart")) {
            event.startMillis = cv.getAsLong("dtstart");
        }
        // Start minutes and start day are always derived, even when "dtstart" is absent. In that
        // case they describe a startMillis of 0.
        event.startTime = UtilsDate.computeMinutes(event.startMillis);
        event.startDay = UtilsDate.getJulianDay(event.startMillis);

        if (cv.containsKey("dtend")) {
            event.endMillis = cv.getAsLong("dtend");
        }
        event.endTime = UtilsDate.computeMinutes(event.endMillis);
        event.endDay = UtilsDate.getJulianDay(event.endMillis);

        event.mTimeZone = cv.getAsString("eventTimezone");

        if (cv.containsKey("hasAlarm")) {
            event.hasAlarm = cv.getAsInteger("hasAlarm") != 0;
        }

        // hasNote changes only when "description" is present, and a note of just whitespace counts
        // as none.
        if (cv.containsKey("description")) {
            String notes = cv.getAsString("description");
            if (notes == null) {
                event.hasNote = false;
            } else {
                event.hasNote = !TextUtils.isEmpty(notes.trim());
            }
        }

        if (cv.containsKey("availability")) {
            event.availability = cv.getAsInteger("availability");
        }

        event.mRRule = cv.getAsString("rrule");
        String rdate = cv.getAsString("rdate");
        // An event counts as repeating if it has either an RRULE or an RDATE.
        if (TextUtils.isEmpty(event.mRRule) && TextUtils.isEmpty(rdate)) {
            event.isRepeating = false;
        } else {
            event.isRepeating = true;
        }

        if (cv.containsKey("selfAttendeeStatus")) {
            event.selfAttendeeStatus = cv.getAsInteger("selfAttendeeStatus");
        }

        return event;
    }

    /**
     * Reads one EVENT_PROJECTION row. Day and minute fields come straight from the provider's
     * startDay, endDay, startMinute and endMinute columns rather than being computed.
     */
    public static ModelInstance generateEventFromCursor(Context context, Cursor cursor) {
        ModelInstance e = new ModelInstance();
        // mId is the series' event_id, not the instance row's _id. All occurrences therefore share
        // mId and differ only by startMillis.
        e.mId = cursor.getLong(PROJECTION_EVENT_ID_INDEX);
        e.title = cursor.getString(PROJECTION_TITLE_INDEX);
        e.location = cursor.getString(PROJECTION_LOCATION_INDEX);
        e.allDay = cursor.getInt(PROJECTION_ALL_DAY_INDEX) != 0;
        e.organizer = cursor.getString(PROJECTION_ORGANIZER_INDEX);
        e.guestsCanModify = cursor.getInt(PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX) != 0;

        if (e.title == null || e.title.length() == 0) {
            e.title = mNoTitleString;
        }

        e.mCalendarId = cursor.getLong(PROJECTION_CALENDAR_ID);
        e.color = CalendarInfoCache.getInstance(context).getColor(e.mCalendarId);

        if (e.color == 0) {
            if (!cursor.isNull(PROJECTION_COLOR_INDEX)) {
                e.color = cursor.getInt(PROJECTION_COLOR_INDEX) | 0xff000000;
            } else {
                e.color = mNoColorColor;
            }
        }

        long start = cursor.getLong(PROJECTION_BEGIN_INDEX);
        long end = cursor.getLong(PROJECTION_END_INDEX);

        e.startMillis = start;
        e.startTime = cursor.getInt(PROJECTION_START_MINUTE_INDEX);
        e.startDay = cursor.getInt(PROJECTION_START_DAY_INDEX);
        e.endMillis = end;
        e.endTime = cursor.getInt(PROJECTION_END_MINUTE_INDEX);
        e.endDay = cursor.getInt(PROJECTION_END_DAY_INDEX);
        e.mTimeZone = cursor.getString(PROJECTION_TIMEZONE_INDEX);
        e.hasAlarm = cursor.getInt(PROJECTION_HAS_ALARM_INDEX) != 0;
        // A note counts only if text is left after PICalendarContractUtils.cleanNotes.
        e.hasNote = !TextUtils.isEmpty(PICalendarContractUtils.cleanNotes(cursor.getString(PROJECTION_NOTE)));
        e.availability = cursor.getInt(PROJECTION_AVAILABILITY);

        e.mRRule = cursor.getString(PROJECTION_RRULE_INDEX);
        String rdate = cursor.getString(PROJECTION_RDATE_INDEX);
        if (TextUtils.isEmpty(e.mRRule) && TextUtils.isEmpty(rdate)) {
            e.isRepeating = false;
        } else {
            e.isRepeating = true;
        }
        e.selfAttendeeStatus = cursor.getInt(PROJECTION_SELF_ATTENDEE_STATUS_INDEX);

        return e;
    }

    /**
     * Reads one EVENT_SEARCH_PROJECTION row and derives day and minute values from dtstart and
     * dtend, since the events table has no per-day columns.
     */
    public static ModelInstance generateSearchEventFromCursor(Context context, Cursor cursor) {
        ModelInstance e = new ModelInstance();
        e.mId = cursor.getLong(SEARCH_EVENT_ID_INDEX);
        e.title = cursor.getString(SEARCH_TITLE_INDEX);
        e.location = cursor.getString(SEARCH_LOCATION_INDEX);
        e.allDay = cursor.getInt(SEARCH_ALL_DAY_INDEX) != 0;
        e.organizer = cursor.getString(SEARCH_ORGANIZER_INDEX);
        e.guestsCanModify = cursor.getInt(SEARCH_GUESTS_CAN_INVITE_OTHERS_INDEX) != 0;

        if (e.title == null || e.title.length() == 0) {
            e.title = mNoTitleString;
        }

        e.mCalendarId = cursor.getLong(SEARCH_CALENDAR_ID);
        e.color = CalendarInfoCache.getInstance(context).getColor(e.mCalendarId);

        if (e.color == 0) {
            if (!cursor.isNull(SEARCH_COLOR_INDEX)) {
                e.color = cursor.getInt(SEARCH_COLOR_INDEX) | 0xff000000;
            } else {
                e.color = mNoColorColor;
            }
        }

        long start = cursor.getLong(SEARCH_DTSTART_INDEX);
        long end;
        // A row without dtend gets its end from the duration. For example, a dtstart of 1000 and a
        // parsed duration of 3,600,000 ms give an end of 3,601,000.
        if (cursor.isNull(SEARCH_DTEND_INDEX)) {
            String duration = cursor.getString(SEARCH_DURATION_INDEX);
            UtilsRRule.Duration d = new UtilsRRule.Duration();
            d.parse(duration);
            end = start + d.getMillis();
        } else {
            end = cursor.getLong(SEARCH_DTEND_INDEX);
        }

        e.startMillis = start;
        e.startTime = UtilsDate.computeMinutes(e.startMillis);
        // All-day times go through UtilsDate.toGMT before the Julian day is taken, while timed
        // events use the raw millis.
        e.startDay = UtilsDate.getJulianDay(e.allDay ? UtilsDate.toGMT(e.startMillis) : e.startMillis);
        e.endMillis = end;
        e.endTime = UtilsDate.computeMinutes(e.endMillis);
        e.endDay = UtilsDate.getJulianDay(e.allDay ? UtilsDate.toGMT(e.endMillis) : e.endMillis);
        e.mTimeZone = cursor.getString(SEARCH_TIMEZONE_INDEX);
        e.hasAlarm = cursor.getInt(SEARCH_HAS_ALARM_INDEX) != 0;
        // Unlike generateEventFromCursor, any non-empty raw description counts as a note here.
        e.hasNote = !TextUtils.isEmpty(cursor.getString(SEARCH_NOTE));

        e.mRRule = cursor.getString(SEARCH_RRULE_INDEX);
        String rdate = cursor.getString(SEARCH_RDATE_INDEX);
        if (TextUtils.isEmpty(e.mRRule) && TextUtils.isEmpty(rdate)) {
            e.isRepeating = false;
        } else {
            e.isRepeating = true;
        }
        e.selfAttendeeStatus = cursor.getInt(SEARCH_SELF_ATTENDEE_STATUS_INDEX);

        return e;
    }

    /**
     * Shared by all instances. It is filled on the first hasAttachments call and reused until
     * resetAttachments sets it back to null.
     */
    static HashSet<Long> msEventsWithAttachments = null;

    public boolean hasAttachments(Context context) {
        return hasAttachments(context, mId);
    }

    /**
     * The first call triggers initAttachments(context, 2), and later calls only test membership in
     * the cached set.
     */
    public static boolean hasAttachments(Context context, long eventId) {
        if (msEventsWithAttachments == null) {
            msEventsWithAttachments = initAttachments(context, 2);
        }

        return msEventsWithAttachments.contains(eventId);
    }

    public static void resetAttachments() {
        msEventsWithAttachments = null;
    }

    /**
     * When this instance has a non-zero id and start, equality means the same id and the same
     * start. Otherwise it equals any ModelInstance whose mId is 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof ModelInstance)) {
            ModelInstance other = (ModelInstance) obj;
            if (mId != 0 && getStartMillis() != 0)
                // the same event at a different time is a different instance
                return mId == other.mId && other.getStartMillis() == getStartMillis();
            return other.mId == 0;
        }
        return false;
    }

    /**
     * Occurrences of one series share a hash. Every pair that equals treats as equal has the same
     * mId, so this stays consistent with it.
     */
    @Override
    public int hashCode() {
        return (int) mId;
    }

    /**
     * today is a Julian day. All-day events are past once their last day is before it, while timed
     * events compare their end with the current wall-clock millis.
     */
    public boolean isPast(int today) {
        if (allDay) {
            return endDay < today;
        } else {
            return endMillis < System.currentTimeMillis();
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // super.clone() is called and its result discarded. The copy is built with copyTo instead.
        super.clone();
        ModelInstance temp = new ModelInstance();
        copyTo(temp);
        return temp;
    }

    /**
     * Copies field by field and shares the title and location objects. startAbsoluteTime and
     * endAbsoluteTime are not copied, so the copy recomputes them lazily.
     */
    public final void copyTo(ModelInstance temp) {
        temp.mId = mId;
        temp.title = title;
        temp.color = color;
        temp.mTagColor = mTagColor;
        temp.mEventColor = mEventColor;
        temp.mEventIcon = mEventIcon;
        temp.mTagIcon = mTagIcon;
        temp.location = location;
        temp.allDay = allDay;
        temp.startDay = startDay;
        temp.endDay = endDay;
        temp.startTime = startTime;
        temp.endTime = endTime;
        temp.startMillis = startMillis;
        temp.endMillis = endMillis;
        temp.mTimeZone = mTimeZone;
        temp.hasAlarm = hasAlarm;
        temp.hasNote = hasNote;
        temp.availability = availability;
        temp.isRepeating = isRepeating;
        temp.mRRule = mRRule;
        temp.mCalendarId = mCalendarId;
        temp.selfAttendeeStatus = selfAttendeeStatus;
        temp.organizer = organizer;
        temp.guestsCanModify = guestsCanModify;
    }

    /**
     * Converts the Julian day to millis and then moves as moveTo(long, int) does.
     */
    public void moveTo(int julianDay, int minutesSinceMidnight) {
        moveTo(UtilsDate.julianDayToDate(julianDay), minutesSinceMidnight);
    }

    /**
     * Passing -1 keeps the current time of day and changes only the date.
     */
    public void moveTo(long date) {
        moveTo(date, -1);
    }

    /**
     * Shifts the event by whole days and keeps its length.
     */
    public void moveBy(int numberOfDays) {
        if (allDay) {
            endDay += numberOfDays;
            startDay += numberOfDays;
            // All-day events are stored as GMT midnights, and the end is the midnight after
            // endDay. For example, startDay equal to endDay gives an end one day after the start.
            // If that is not after the start, the end becomes one day minus one second later.
            startMillis = UtilsDate.julianDayToDate(startDay, "GMT");
            endMillis = UtilsDate.julianDayToDate(endDay + 1, "GMT");
            if (endMillis <= startMillis)
                endMillis = startMillis + DateUtils.DAY_IN_MILLIS - 1000;
        } else {
            // Timed events shift in the device zone through Time, and normalize(true) rolls an
            // overflowing monthDay into later months. The end moves by the same amount, so the
            // duration is unchanged.
            Time start = new Time();
            start.set(startMillis);
            start.monthDay += numberOfDays;
            long startTime = start.normalize(true);
            endMillis = endMillis - startMillis + startTime;
            startMillis = startTime;
        }
    }

    /**
     * Moves the event to the date of date, keeping its duration. minutesSinceMidnight sets the new
     * clock time, or -1 keeps the current one.
     */
    public void moveTo(long date, int minutesSinceMidnight) {
        if (allDay) {
            int julianDay = UtilsDate.getJulianDay(date);
            // All-day events keep their span. For example, an event on days 10 to 12 moved to day
            // 20 ends on day 22.
            endDay = endDay + (julianDay - startDay);
            startDay = julianDay;
            startMillis = UtilsDate.julianDayToDate(startDay, "GMT");
            endMillis = UtilsDate.julianDayToDate(endDay + 1, "GMT");
            if (endMillis <= startMillis)
                endMillis = startMillis + DateUtils.DAY_IN_MILLIS - 1000;
        } else {
            Time start = new Time();
            start.set(date);
            Time tempTime = new Time();
            tempTime.set(startMillis);
            tempTime.year = start.year;
            tempTime.month = start.month;
            tempTime.monthDay = start.monthDay;
            // For example, 570 minutes gives 09:30. With -1, the old hour and minute from
            // startMillis stay.
            if (minutesSinceMidnight != -1) {
                tempTime.hour = minutesSinceMidnight / 60;
                tempTime.minute = minutesSinceMidnight % 60;
            }
            long startTime = tempTime.normalize(true);
            endMillis = endMillis - startMillis + startTime;
            startMillis = startTime;
        }
    }


    /**
     * Converts startTime and endTime into the event's own zone by adding the offset at the start
     * instant. For example, a device at UTC+1 with an event zone at UTC+3 adds 120 minutes, so a
     * start of 1380 becomes 1500 and wraps to 60.
     */
    private void calculateAbsoluteTime() {
        long diff = adjustTz(startMillis) - startMillis;
        int minuteDiff = (int) (diff / DateUtils.MINUTE_IN_MILLIS);

        startAbsoluteTime = startTime + minuteDiff;
        if (startAbsoluteTime < 0) {
            startAbsoluteTime += 1440;
        } else if (startAbsoluteTime >= 1440) {
            startAbsoluteTime -= 1440;
        }
        endAbsoluteTime = endTime + minuteDiff;
        if (endAbsoluteTime < 0) {
            endAbsoluteTime += 1440;
        } else if (endAbsoluteTime > 1440) {
            endAbsoluteTime -= 1440;
        }
    }

    @Override
    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    @Override
    public long getMillis() {
        return startMillis;
    }

    @Override
    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    /**
     * Shifts millis by the difference between the event zone's offset and the device zone's offset
     * at that instant, daylight saving included. An empty zone or a zone matching the device
     * leaves the value unchanged. TimeZone.getTimeZone maps an unknown ID to GMT.
     */
    private long adjustTz(long millis) {
        if (TextUtils.isEmpty(mTimeZone)) {
            return millis;
        }
        TimeZone timezone = TimeZone.getDefault();
        if (!timezone.getID().equals(mTimeZone)) {
            TimeZone evTzObj = TimeZone.getTimeZone(mTimeZone);

            int localOffset = timezone.getOffset(millis);
            int evOffset = evTzObj.getOffset(millis);

            millis += evOffset - localOffset;
        }
        return millis;
    }

    public long getStartAbsoluteMillis() {
        return adjustTz(startMillis);
    }

    public long getEndAbsoluteMillis() {
        return adjustTz(endMillis);
    }

    public int getStartAbsoluteTime() {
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

    /**
     * Mirrors the dispAllday SQL expression: flagged all-day, or lasting at least one day.
     */
    @Override
    public boolean drawAsAllDay() {
        return allDay || (endMillis - startMillis) >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Only the stored flag counts here, so a long timed event draws as all-day but sorts as timed.
     */
    @Override
    public boolean sortAsAllDay() {
        return allDay;
    }

    /**
     * Parallel to ATTENDEE_STATUS_LABELS, so the same index gives a status value and its label.
     */
    public static final int[] ATTENDEE_STATUS_VALUES = new int[]{
            1,
            2,
            4,
    };

    public static final int[] ATTENDEE_STATUS_LABELS = new int[]{
            R.string.meeting_status_accepted,
            R.string.meeting_status_declined,
            R.string.meeting_status_tentative,
    };

    /**
     * Logs a subset of fields at error level, with no times in millis and no colours other than
     * color.
     */
    public final void dump() {
        GardaZaLog.logError("Cal", "+-----------------------------------------+");
        GardaZaLog.logError("Cal", "+        id = " + mId);
        GardaZaLog.logError("Cal", "+     color = " + color);
        GardaZaLog.logError("Cal", "+     title = " + title);
        GardaZaLog.logError("Cal", "+  location = " + location);
        GardaZaLog.logError("Cal", "+    allDay = " + allDay);
        GardaZaLog.logError("Cal", "+  startDay = " + startDay);
        GardaZaLog.logError("Cal", "+    endDay = " + endDay);
        GardaZaLog.logError("Cal", "+ startTime = " + startTime);
        GardaZaLog.logError("Cal", "+   endTime = " + endTime);
        GardaZaLog.logError("Cal", "+ organizer = " + organizer);
        GardaZaLog.logError("Cal", "+  guestwrt = " + guestsCanModify);
    }

    /**
     * Tests whether the event overlaps the minute window [startMinute, endMinute] on julianDay.
     */
    public final boolean intersects(int julianDay, int startMinute, int endMinute) {
        if (endDay < julianDay) {
            return false;
        }
        if (startDay > julianDay) {
            return false;
        }
        if (endDay == julianDay && endTime < startMinute) {
            return false;
        }
        // An event ending exactly when the window starts does not overlap, unless it is a
        // zero-length event on a single day. For example, 09:00 to 10:00 fails against a window
        // starting at 10:00, while a 10:00 to 10:00 event passes.
        if (endDay == julianDay && endTime == startMinute && (startTime != endTime || startDay != endDay)) {
            return false;
        }
        if (startDay == julianDay && startTime > endMinute) {
            return false;
        }
        return true;
    }

    /**
     * Appends ", location" unless the title already ends with it. An empty location is never
     * appended, since every string ends with "".
     */
    public String getTitleAndLocation() {
        String titleAndLocation = title.toString();
        String loc = location != null ? location.toString() : null;
        if (loc != null && !titleAndLocation.endsWith(loc)) {
            titleAndLocation = titleAndLocation + ", " + loc;
        }
        return titleAndLocation;
    }

    public static final Parcelable.Creator<ModelInstance> CREATOR
            = new Parcelable.Creator<ModelInstance>() {
        @Override
        public ModelInstance createFromParcel(Parcel in) {
            try {
                return new ModelInstance(in);
            } catch (PIJSONException e) {
                GardaZaLog.logError("PIA3", "", e);
                return null;
            }

        }

        @Override
        public ModelInstance[] newArray(int size) {
            return new ModelInstance[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change must be made
     * to both. mCalendarId and selfAttendeeStatus are not carried over and come back as 0.
     */
    private ModelInstance(Parcel in) throws PIJSONException {
        this();
        mId = in.readLong();
        color = in.readInt();
        mTagColor = in.readInt();
        mEventColor = in.readInt();
        mEventIcon = in.readString();
        mTagIcon = in.readString();
        title = in.readString();
        location = in.readString();
        allDay = in.readInt() == 1;
        organizer = in.readString();
        guestsCanModify = in.readInt() == 1;
        startDay = in.readInt();
        endDay = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        startMillis = in.readLong();
        endMillis = in.readLong();
        mTimeZone = in.readString();
        hasAlarm = in.readInt() == 1;
        hasNote = in.readInt() == 1;
        availability = in.readInt();
        isRepeating = in.readInt() == 1;
        mRRule = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * title and location are written as plain Strings, so any spans added by loadBirthdayYears are
     * lost after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(color);
        dest.writeInt(mTagColor);
        dest.writeInt(mEventColor);
        dest.writeString(mEventIcon);
        dest.writeString(mTagIcon);
        dest.writeString(title == null ? null : title.toString());
        dest.writeString(location == null ? null : location.toString());
        dest.writeInt(allDay ? 1 : 0);
        dest.writeString(organizer);
        dest.writeInt(guestsCanModify ? 1 : 0);
        dest.writeInt(startDay);
        dest.writeInt(endDay);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeLong(startMillis);
        dest.writeLong(endMillis);
        dest.writeString(mTimeZone);
        dest.writeInt(hasAlarm ? 1 : 0);
        dest.writeInt(hasNote ? 1 : 0);
        dest.writeInt(availability);
        dest.writeInt(isRepeating ? 1 : 0);
        dest.writeString(mRRule);
    }
}
