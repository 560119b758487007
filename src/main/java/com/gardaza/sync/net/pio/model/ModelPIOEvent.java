/*
 * Converts calendar events between the server's JSON form and rows of the device calendar
 * provider, and runs the two-way event sync. The JSON constructor and toJson move fields to and
 * from the server, while saveToDevice and loadFromDevice move the same fields to and from provider
 * ContentValues. syncEvents drives the whole pass: it downloads changed events in batches
 * (exceptions only with the first batch) and inserts or updates matching local rows, then applies
 * server deletions, and finally collects dirty and deleted local rows and uploads deletes, then
 * adds, then updates. The static msCtx is assigned only by syncEvents and read by the msUpdater
 * callbacks, so those callbacks use the context of the most recent syncEvents call and have none
 * before it.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * One server event: a plain event, a repeating event (mRecur set) or an exception that overrides
 * one occurrence of a repeating event (mOriginalUid non-empty).
 */
public class ModelPIOEvent
   extends BasePIOModel {
    /**
     * Server busy codes. availabilityDeviceToServer only ever produces BUSY or FREE, and
     * availabilityServerToDevice sends every code except BUSY to device value 1.
     */
    public static final int BUSY_STATUS_BUSY           = 0;
    public static final int BUSY_STATUS_FREE           = 1;
    public static final int BUSY_STATUS_TENTATIVE      = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE  = 3;

    /**
     * JSON keys read by the constructor and written by toJson; the JSON_EX_* keys are written only
     * for exceptions.
     */
    public static final String JSON_CALENDAR = "cal";
    public static final String JSON_TITLE = "title";
    public static final String JSON_START_DATE = "startDate";
    public static final String JSON_END_DATE = "endDate";
    public static final String JSON_START_DATE_TZ = "startDateTz";
    public static final String JSON_END_DATE_TZ = "endDateTz";
    public static final String JSON_ALL_DAY = "isAllDay";
    public static final String JSON_BUSY_STATUS = "busyStatus";
    public static final String JSON_TAGS = "tags";
    public static final String JSON_SENSITIVITY = "sensitivity";
    public static final String JSON_NOTE = "note";
    public static final String JSON_ICON = "icon";
    public static final String JSON_COLOR = "color";
    public static final String JSON_EX_EVENT_UID = "event";
    public static final String JSON_EX_EVENT_OCCURRENCE_HAS_TIME = "occurrenceHasTime";
    public static final String JSON_EX_EVENT_OCCURRENCE = "occurrence";
    public static final String JSON_EX_IS_DELETED = "isDeleted";
    public static final String JSON_RECUR = "recurrence";
    public static final String JSON_LOCATION = "location";
    public static final String JSON_URL = "url";

    /**
     * Server calendar id, resolved to a local calendar row through engine.mCalendarIndex;
     * exceptions may carry none.
     */
    String mCalendarUid;
    String mTitle;

    boolean mAllDay;
    /**
     * Written to dtstart/dtend unchanged and read back from them unchanged, so they share the
     * provider's units; the all-day arithmetic treats 86400000 as one day.
     */
    long mStartDate;
    long mEndDate;
    String mStartDateTz;
    String mEndDateTz;
    int mBusyStatus;
    PIJSONArray mTags;
    int mSensitivity;
    String mNote;
    String mIcon;
    String mColor;

    /**
     * Exception-only state: the uid of the repeating event, the start of the occurrence being
     * replaced, whether that occurrence had a time, and whether it was removed (eventStatus 2 on
     * the device).
     */
    String mOriginalUid;
    boolean mOriginalHasTime;
    long mOriginalInstanceTime;
    boolean mOriginalIsDeleted;

    /**
     * Non-null marks a repeating event; on the device it is stored as rrule plus duration instead
     * of dtend.
     */
    ModelPIORecur mRecur;

    String mURL;

    public String getTitle() { return mTitle; }
    public long getStartDate() { return mStartDate; }
    public long getEndDate() { return mEndDate; }

    /**
     * Title as the log name, which may be null for an event without one.
     */
    @Override
    public String getLogName() { return mTitle; }

    @Override
    public String getLogType() { return "event"; }

    public ModelPIOEvent() {
        super();
    }

    /**
     * Reads each key only when present, so absent keys keep the defaults (0, false, null). An
     * exception thrown midway is logged and stops parsing, leaving every later field at its
     * default.
     */
    public ModelPIOEvent(PIJSONObject json) {
        super(json);
        try {
            if (json.has(JSON_CALENDAR))
                mCalendarUid = json.getString(JSON_CALENDAR);

            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);

            if (json.has(JSON_ALL_DAY))
                mAllDay = json.getInt(JSON_ALL_DAY) == 1;

            // Exceptions keep the server's start and end exactly as sent; only plain and repeating
            // events get the all-day normalization below.
            if (json.has(JSON_EX_EVENT_UID)) {
                // Store server values for exception
                if (json.has(JSON_START_DATE))
                    mStartDate = PIOUtils.stringToDate(json.getString(JSON_START_DATE), true);
                if (json.has(JSON_END_DATE))
                    mEndDate = PIOUtils.stringToDate(json.getString(JSON_END_DATE), true);

            } else {

                // Store server values for single event or top level repeating event
                if (json.has(JSON_START_DATE))
                    mStartDate = PIOUtils.stringToDate(json.getString(JSON_START_DATE), true);
                if (json.has(JSON_END_DATE))
                    mEndDate = PIOUtils.stringToDate(json.getString(JSON_END_DATE), true);

                // Normalize all day event times to the day boundary: round the duration
                // up to whole days, allowing one second of slack.
                if (mAllDay) {
                    // Example: start 0, end 86399000 gives (86399000 + 86399000) / 86400000 = 1,
                    // so end becomes 86400000. A zero-length span gives 86399000 / 86400000 = 0,
                    // so end stays equal to start.
                    long days = (mEndDate - mStartDate + 86400000L - 1000L) / 86400000L;
                    mEndDate = mStartDate + (int) days * 86400000L;
                }

            }


            if (json.has(JSON_START_DATE_TZ))
                mStartDateTz = json.getString(JSON_START_DATE_TZ);
            if (json.has(JSON_END_DATE_TZ))
                mEndDateTz = json.getString(JSON_END_DATE_TZ);

            if (json.has(JSON_BUSY_STATUS))
                mBusyStatus = json.getInt(JSON_BUSY_STATUS);

            if (json.has(JSON_TAGS))
                mTags = json.getJSONArray(JSON_TAGS);

            if (json.has(JSON_SENSITIVITY))
                mSensitivity = json.getInt(JSON_SENSITIVITY);

            if (json.has(JSON_NOTE))
                mNote = json.getString(JSON_NOTE);

            if (json.has(JSON_ICON))
                mIcon = json.getString(JSON_ICON);

            if (json.has(JSON_COLOR))
                mColor = json.getString(JSON_COLOR);

            if (json.has(JSON_EX_EVENT_UID))
                mOriginalUid = json.getString(JSON_EX_EVENT_UID);

            if (json.has(JSON_EX_EVENT_OCCURRENCE_HAS_TIME))
                mOriginalHasTime = json.getInt(JSON_EX_EVENT_OCCURRENCE_HAS_TIME) == 1;

            if (json.has(JSON_EX_EVENT_OCCURRENCE))
                mOriginalInstanceTime = PIOUtils.stringToDate(
                        json.getString(JSON_EX_EVENT_OCCURRENCE), true);

            if (json.has(JSON_EX_IS_DELETED))
                mOriginalIsDeleted = json.getInt(JSON_EX_IS_DELETED) == 1;

            // The recurrence is anchored to a Time set from mStartDate, so the start date must
            // already be parsed at this point; reordering these blocks would anchor it at 0.
            if (json.has(JSON_RECUR)) {
                Time instance = new Time();
                instance.set(mStartDate);
                mRecur = new ModelPIORecur(json.getJSONObject(JSON_RECUR), instance);
            }

            if (json.has(JSON_URL))
                mURL = json.getString(JSON_URL);

        } catch (Exception e) {
            // Parse errors are logged and swallowed, so callers always get an object, possibly
            // only partly filled.
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Extends the base JSON; the calendar is sent only for non-exceptions, an empty title is sent
     * as "...", and exception and recurrence keys are added only when they apply.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();
        try {
            // Exceptions take the calendar of their original event
            if (TextUtils.isEmpty(mOriginalUid))
                json.put(JSON_CALENDAR, mCalendarUid);

            // Placeholder title when empty
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);

            if (TextUtils.isEmpty(mOriginalUid)) {
                json.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
                json.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
            } else {
                json.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
                json.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
            }

            json.put(JSON_START_DATE_TZ, mStartDateTz);
            json.put(JSON_END_DATE_TZ, mEndDateTz);
            // Booleans go out as 1/0, matching the constructor, which treats only 1 as true.
            json.put(JSON_ALL_DAY, mAllDay ? 1 : 0);
            json.put(JSON_BUSY_STATUS, mBusyStatus);
            json.put(JSON_TAGS, mTags);
            json.put(JSON_SENSITIVITY, mSensitivity);
            json.put(JSON_NOTE, mNote);
            json.put(JSON_ICON, mIcon);
            json.put(JSON_COLOR, mColor);
            json.put(JSON_URL, mURL);

            if (!TextUtils.isEmpty(mOriginalUid)) {
                json.put(JSON_EX_EVENT_UID, mOriginalUid);
                json.put(JSON_EX_EVENT_OCCURRENCE, PIOUtils.dateToString(mOriginalInstanceTime,
                        true));
                json.put(JSON_EX_EVENT_OCCURRENCE_HAS_TIME, mOriginalHasTime ? 1 : 0);
                json.put(JSON_EX_IS_DELETED, mOriginalIsDeleted ? 1 : 0);
            }

            if (mRecur != null)
                json.put(JSON_RECUR, mRecur.toJson());

        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return json;
    }

    /**
     * Maps _sync_id to local _id for every event in a calendar of the PIO account type that itself
     * has a _sync_id, handing the query cursor to SyncUtils.buildIndexAndCloseCursor.
     */
    public static BiMap<String, Long> buildEventIndex(ContentResolver resolver) {
        return SyncUtils.buildIndexAndCloseCursor(resolver.query(EVENTS_URI, new String[] {
                "_sync_id", "_id"
        }, "calendar_id IN " + "(SELECT _id FROM Calendars WHERE account_type=? AND "
                + "_sync_id IS NOT NULL)", new String[] {
            PI.PIO_ACCOUNT_TYPE
        }, null));
    }

    /**
     * Columns that getModifiedEvents fetches and loadFromDevice reads back. Several of them are
     * unboxed there (allDay, availability, dtstart, accessLevel), so a column missing here makes
     * conversion throw, which syncEvents catches per row.
     */
    public static final String[] PROJECTION_EVENT = {
            "_id", "_sync_id", "calendar_id", "title", "eventLocation",
            "dtstart", "dtend", "duration", "allDay", "rrule",
            "eventTimezone", "eventEndTimezone", "original_sync_id",
            "originalInstanceTime", "originalAllDay", "eventStatus",
            "availability", "description", "accessLevel", "url"
    };

    /**
     * Every query, insert, update and delete in this class goes through this URI with the
     * sync-adapter and account parameters; single-row operations append the local _id as a path
     * segment.
     */
    static Uri EVENTS_URI = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
                                  .appendQueryParameter("caller_is_syncadapter", "true")
                                  .appendQueryParameter("account_name", "PIO Calendar")
                                  .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                                  .build();

    /**
     * Set by syncEvents and read by the msUpdater callbacks for reminder and attendee writes; null
     * until syncEvents has run.
     */
    static Context msCtx;

    /**
     * Builds provider operations for an event's local row. Each callback first writes or removes
     * reminders and attendees right away, when the operation is built rather than when it is
     * applied, and then returns the operation for the event row itself.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
        @Override
        public String getAuthority() {
            return "com.gardaza.provider.calendar";
        }

        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel basepioItem) {

            // Reminders and attendees are written at once, before the returned operation is
            // applied.
            ModelPIOAlarm.createReminders(msCtx, basepioItem);
            ModelPIOAttendee.createAttendees(msCtx, basepioItem);

            // Stores the server uid in _sync_id and clears dirty on the row at mLocalId, so the
            // next sync finds the row by _sync_id and loadFromDevice no longer reports it as new.
            return ContentProviderOperation
                    .newUpdate(
                            EVENTS_URI.buildUpon().appendPath(basepioItem.mLocalId + "").build())
                    .withValue("_sync_id", basepioItem.mUid).withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel basepioItem) {

            // Existing reminders and attendees for this uid are deleted before being recreated, so
            // the device copies are replaced rather than added a second time.
            ModelPIOAlarm.deleteReminders(msCtx, basepioItem.mUid);
            ModelPIOAlarm.createReminders(msCtx, basepioItem);

            ModelPIOAttendee.deleteAttendees(msCtx, basepioItem.mUid);
            ModelPIOAttendee.createAttendees(msCtx, basepioItem);

            // Only dirty is cleared; _sync_id is already set for an updated row.
            return ContentProviderOperation
                    .newUpdate(
                            EVENTS_URI.buildUpon().appendPath(basepioItem.mLocalId + "").build())
                    .withValue("dirty", 0).build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String serverId) {

            ModelPIOAlarm.deleteReminders(msCtx, serverId);
            ModelPIOAttendee.deleteAttendees(msCtx, serverId);

            // The selection requires deleted=1, so only a row already flagged as deleted on the
            // device is removed; an unflagged row with the same sync id stays.
            return ContentProviderOperation.newDelete(EVENTS_URI)
                    .withSelection("deleted=1 AND _sync_id=?", new String[] {
                        serverId
                    }).build();
        }
    };

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Fills cv with the event columns but not calendar_id or organizer, which syncEvents adds
     * after choosing the calendar. rrule, duration and dtend are always all written (some as
     * null), so a row switching between single and repeating loses its stale values.
     */
    public void saveToDevice(Context ctx, ContentValues cv) {
        cv.put("_sync_id", mUid);
        cv.put("title", mTitle);
        cv.put("description", mNote);
        cv.put("availability", availabilityServerToDevice(mBusyStatus));
        cv.put("allDay", mAllDay ? 1 : 0);
        cv.put("dtstart", mStartDate);

        if (mRecur != null) {
            cv.put("rrule", mRecur.toRfc2445(ctx));
            cv.put("duration", UtilsRRule.getDuration(mStartDate, mEndDate, mAllDay));
            cv.putNull("dtend");
        } else {
            cv.putNull("rrule");
            cv.putNull("duration");
            cv.put("dtend", mEndDate);
        }

        cv.put("eventTimezone", tzServerToDevice(mStartDateTz));
        cv.put("eventEndTimezone", tzServerToDevice(mEndDateTz));

        // Rows written from server data start out clean, so they are not uploaded again as local
        // changes.
        cv.put("dirty", 0);
        // Any non-zero sensitivity becomes accessLevel 2, and zero becomes 3; loadFromDevice maps
        // 2 back to 2 and anything else to 0, so server sensitivity 1 returns as 2 after a round
        // trip.
        cv.put("accessLevel", mSensitivity != 0 ? 2 : 3);

        // Exception columns are written only for exceptions, so updating a plain event leaves any
        // existing original_* values on the row untouched.
        if (!TextUtils.isEmpty(mOriginalUid)) {
            cv.put("original_sync_id", mOriginalUid);
            cv.put("originalInstanceTime", mOriginalInstanceTime);
            cv.put("originalAllDay", mAllDay ? 1 : 0);
            cv.put("eventStatus", mOriginalIsDeleted ? 2 : 0);
        }

        cv.put("url", mURL);
    }

    /**
     * Reads a provider row into this object and returns true when the row is new to the server.
     * That is the case when it has no sync id or one starting with "PIO Calendar", and it then
     * gets a fresh "PIA_" + UUID uid. When isStub is true, the tag, icon and color queries are
     * skipped.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv, boolean isStub) {
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        boolean isNewEntry = TextUtils.isEmpty(mUid) || mUid.startsWith("PIO Calendar");
        if (isNewEntry) {
            mUid = "PIA_" + UUID.randomUUID().toString();
        }
        mTitle = cv.getAsString("title");
        mNote = PICalendarContractUtils.cleanNotes(cv.getAsString("description"));
        mBusyStatus = availabilityDeviceToServer(cv.getAsInteger("availability"));
        // getAsInteger returns an Integer, so a null allDay throws here when it is unboxed for the
        // comparison.
        mAllDay = cv.getAsInteger("allDay") == 1;
        mStartDate = cv.getAsLong("dtstart");

        // For repeating rows the end is derived: start plus the duration string parsed by
        // UtilsRRule.Duration, ignoring dtend.
        if (cv.get("rrule") != null) {
            mRecur = ModelPIORecur.fromRfc2445(engine.mCtx, mStartDate,
                    cv.getAsString("rrule"));
            String dur = cv.getAsString("duration");
            UtilsRRule.Duration duration = new UtilsRRule.Duration();
            duration.parse(dur);
            mEndDate = mStartDate + duration.getMillis();

        } else {
            mRecur = null;
            mEndDate = cv.getAsLong("dtend");
        }

        // All day events end one second before the device end; ends before the start or
        // within 12 hours of it collapse to the start.
        if (mAllDay) {
            // Example: a one-day device event with dtend = start + 86400000 becomes start +
            // 86399000 and is kept. dtend = start + 3600000 becomes 3599000 after start, under 12
            // hours, so it collapses to start, as does dtend equal to start.
            mEndDate = mEndDate - 1000;
            if (mEndDate < mStartDate || (Math.abs(mEndDate - mStartDate) < 1000 * 60 * 60 * 12)) {
                mEndDate = mStartDate;
            }
        }

        mStartDateTz = tzDeviceToServer(cv.getAsString("eventTimezone"));
        mEndDateTz = tzDeviceToServer(cv.getAsString("eventEndTimezone"));
        // Only accessLevel 2 maps to sensitivity 2; any other value gives 0.
        mSensitivity = cv.getAsInteger("accessLevel") == 2 ? 2 : 0;

        if (!isStub) {
            // Extra fields stored against the local id
            mTags = loadTagsFromDevice(engine, mLocalId);

            // Icon and color
            ContentResolver resolver = engine.mCtx.getContentResolver();
            mIcon = PICalendarContractUtils.loadEventIcon(resolver, mLocalId);
            // The provider's stored color is converted to the server form through getServerColor
            // before sending.
            mColor = getServerColor(PICalendarContractUtils.loadEventColor(resolver,
                    mLocalId));
        }

        // Exception fields are filled only when the row names an original event; originalAllDay 0
        // means the occurrence had a time, and eventStatus 2 means it was removed.
        if (!TextUtils.isEmpty(cv.getAsString("original_sync_id"))) {
            mOriginalUid = cv.getAsString("original_sync_id");
            try {
                // getAsLong returns null for a missing value, and unboxing then throws; the catch
                // leaves mOriginalInstanceTime at its previous value, 0 on a fresh object.
                mOriginalInstanceTime = cv.getAsLong("originalInstanceTime");
            } catch (Exception ex) {
                // An unreadable instance time is ignored
            }
            mOriginalHasTime = cv.getAsInteger("originalAllDay") == 0;
            mOriginalIsDeleted = cv.getAsInteger("eventStatus") == 2;
        }

        mURL = cv.getAsString("url");

        return isNewEntry;
    }

    /**
     * Converts server tag names to local ids through engine.mTagIndex and stores them on the
     * event. Names missing from the index are dropped, and a null or empty list returns before
     * saveEventTags, leaving the stored tags unchanged.
     */
    protected static void saveTagsToDevice(PIOSyncEngine engine, long eventId, PIJSONArray tags,
            HashMap<Long, ArrayList<Long>> tagIndex) {
        if (tags == null || tags.length() == 0)
            return;

        // Convert tags from string to id
        ArrayList<Long> tagIds = new ArrayList<Long>();
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                try {
                    String tag = tags.getString(i);
                    // A bad element is logged and skipped, and the rest of the tags still convert.
                    if (engine.mTagIndex.containsKey(tag))
                        tagIds.add(engine.mTagIndex.get(tag));
                } catch (PIJSONException e) {
                    Log.e("PIA3", "saveTagsToDevice()", e);
                }
            }
        }

        // Save these
        PICalendarContractUtils
                .saveEventTags(engine.mCtx.getContentResolver(), eventId, tagIds);
    }

    /**
     * Stores the icon and the device color, which syncEvents converts with getDeviceColor before
     * calling.
     */
    protected static void saveIconColorToDevice(PIOSyncEngine engine, long eventId, String icon, int color) {
        ContentResolver resolver = engine.mCtx.getContentResolver();
        PICalendarContractUtils.saveEventIcon(resolver, eventId, icon);
        PICalendarContractUtils.saveEventColor(resolver, eventId, color);
    }

    /**
     * Loads the event's local tag ids from the provider and converts them through the overload
     * below.
     */
    protected PIJSONArray loadTagsFromDevice(PIOSyncEngine engine, long eventId) {
        return loadTagsFromDevice(engine,
                PICalendarContractUtils.loadEventTagsAsLong(engine.mCtx.getContentResolver(),
                        eventId));
    }

    /**
     * Reverse-maps local tag ids to server tag names through engine.mTagIndex, skipping ids not in
     * it. It returns null both for null input and when nothing matched, so toJson gets null rather
     * than an empty array.
     */
    protected PIJSONArray loadTagsFromDevice(PIOSyncEngine engine, long[] eventTagIds) {
        PIJSONArray tags = null;

        if (eventTagIds != null) {

            tags = new PIJSONArray();
            for (long eventTagId : eventTagIds) {
                if (engine.mTagIndex.containsValue(eventTagId)) {
                    String serverTag = engine.mTagIndex.getKeyByValue(eventTagId);
                    tags.put(serverTag);
                }
            }
        }

        return (tags != null && tags.length() == 0) ? null : tags;
    }

    public static void syncEvents(PIOSyncEngine engine) {
        // Must run before the msUpdater callbacks are used, because they read this static context.
        msCtx = engine.mCtx;

        ContentResolver resolver = engine.mCtx.getContentResolver();
        Cursor cursor;

        // Build calendar to owner index (needed to save the organizer)
        cursor = resolver.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {
                "_id", "ownerAccount"
        }, null, null, null);
        // Calendar id to owner account, used to fill the organizer column of saved events; updated
        // below when a calendar is newly mapped.
        HashMap<Long, String> calendarIdToOwner = new HashMap<Long, String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    calendarIdToOwner.put(cursor.getLong(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Default calendar for unknown server calendars, looked up at most once per call and
        // reused; 0 means not found yet.
        long myDefaultCalId = 0;

        // On the first sync, deletes are neither downloaded nor sent.
        boolean isFirstSync = engine.mAccount.mLastServerChange == 0;

        // Download modified events
        // --------------------------------------------------------------------------------------
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Retrieving events");
        ArrayList<ModelPIOEvent> pioItems;
        PIONetUtils.GetItemsBatchInfo batchInfo = new PIONetUtils.GetItemsBatchInfo();
        int iBatchNumber = 0;
        int nTotalItems = 0;
        // getEvents updates batchInfo, and the loop stops once it reports Completed or Error.
        while (!batchInfo.Completed && !batchInfo.Error) {
            // Opens a session only when none is open, because each batch ends with endSession.
            if (engine.mSessionInfo == null)
                engine.startSession();

            // Fetch the next batch of items changed since the last server change
            iBatchNumber++;
            Log.d("PIA3", "ModelPIOEvents.syncEvents() Retrieving event batch " + iBatchNumber
                    + " (" + nTotalItems + " events)");
            // Fetches the next batch of events changed since the account's mLastServerChange.
            pioItems = PIONetUtils.getEvents(engine.mCtx, engine.mSessionInfo,
                    engine.mAccount.mLastServerChange, engine.mErrorContext, batchInfo);

            // Get exceptions only along with the first batch.
            if (iBatchNumber == 1) {
                Log.d("PIA3", "ModelPIOEvents.syncEvents() Retrieving exceptions for first pass");
                // Exceptions are appended to the first batch only, so they go through the same
                // save loop as the events.
                pioItems.addAll(PIONetUtils.getExceptions(engine.mCtx, engine.mSessionInfo,
                        engine.mAccount.mLastServerChange, engine.mErrorContext));
            }

            if (pioItems != null)
                nTotalItems += pioItems.size();
            engine.endSession(pioItems);

            // Rebuilt for each batch and passed to saveTagsToDevice.
            HashMap<Long, ArrayList<Long>> eventTagIndex = PIOUtils.buildEventTagIndex(engine);

            // Save modified entries on device
            int nProgressIndex = 0;
            for (ModelPIOEvent serverEvent : pioItems) {
                if (nProgressIndex % 10 == 0)
                    Log.d("PIA3", "ModelPIOEvents.syncEvents() On modified: " + nProgressIndex
                            + " of " + pioItems.size());
                nProgressIndex++;

                // Determine if event is saved locally, either by sync id or by title/date match
                long nEventId = 0;
                // A local row matches first by _sync_id. Failing that, it matches by identical
                // title, dtstart and dtend, so an unsynced local event with the same title and
                // times is linked and updated instead of duplicated.
                cursor = resolver.query(EVENTS_URI, new String[] {
                    "_id"
                }, "_sync_id" + " = ?", new String[] {
                    serverEvent.getUid()
                }, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        nEventId = cursor.getLong(0);
                    } else {
                        Cursor cursor2 = resolver.query(EVENTS_URI, new String[] {
                            "_id"
                        }, "title" + "=? AND " + "dtstart" + "="
                                + serverEvent.getStartDate() + " AND " + "dtend" + "="
                                + serverEvent.getEndDate(), new String[] {
                            serverEvent.getTitle()
                        }, null);
                        if (cursor2 != null) {
                            if (cursor2.getCount() > 0) {
                                cursor2.moveToFirst();
                                nEventId = cursor2.getLong(0);
                            }
                            cursor2.close();
                        }
                    }
                    cursor.close();
                }

                ContentValues cv = new ContentValues();
                // Column values are filled before the calendar is chosen; calendar_id and
                // organizer are added to cv below.
                serverEvent.saveToDevice(engine.mCtx, cv);

                // If the server didn't pass a calendar, grab it from the original instance.
                boolean hasLocalCalendarOption = false;
                // An exception without a calendar takes the calendar and organizer of its original
                // event's local row, if that row exists.
                if (TextUtils.isEmpty(serverEvent.mCalendarUid)
                        && !TextUtils.isEmpty(serverEvent.mOriginalUid)) {
                    cursor = resolver.query(EVENTS_URI, new String[] {
                        "calendar_id"
                    }, "_sync_id" + " = ?", new String[] {
                        serverEvent.mOriginalUid
                    }, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            cv.put("calendar_id", cursor.getLong(0));
                            cv.put("organizer", calendarIdToOwner.get(cursor.getLong(0)));
                            hasLocalCalendarOption = true;
                        }
                        cursor.close();
                    }
                }

                // Map an unknown calendar to the default calendar
                if (!hasLocalCalendarOption
                        && !engine.mCalendarIndex.containsKey(serverEvent.mCalendarUid)) {

                    // Look up the default calendar if not known yet
                    if (myDefaultCalId <= 0) {
                        myDefaultCalId = ModelPIOCalendar.findDefaultCalendar(engine.mCtx);
                    }

                    // Failing that, create a calendar with this id
                    if (myDefaultCalId <= 0) {
                        myDefaultCalId = ModelPIOCalendar.createCalendar(engine,
                                serverEvent.mCalendarUid);
                    }

                    // If both lookup and creation return 0, nothing is indexed and the check below
                    // skips the event.
                    if (myDefaultCalId != 0) {
                        engine.mCalendarIndex.put(serverEvent.mCalendarUid, myDefaultCalId);
                        calendarIdToOwner.put(myDefaultCalId, engine.mAccount.mUsername);
                    }
                }

                // Only events with a local calendar reach the save step; the rest are skipped
                // without a message.
                if (hasLocalCalendarOption || engine.mCalendarIndex.containsKey(serverEvent.mCalendarUid)) {
                    if (!hasLocalCalendarOption) {

                        // Save with the indexed calendar; events whose calendar is
                        // unknown are skipped.

                        long lCalId = engine.mCalendarIndex.get(serverEvent.mCalendarUid);
                        cv.put("calendar_id", lCalId);
                        cv.put("organizer", calendarIdToOwner.get(lCalId));

                    }

                    // Save this item to device
                    if (nEventId == 0) {
                        try {
                            // The new row id is the last path segment of the returned URI. A
                            // failed insert leaves nEventId at 0, so the tag, icon and color step
                            // is skipped.
                            Uri uResult = resolver.insert(EVENTS_URI, cv);
                            if (uResult != null)
                                nEventId = Long.parseLong(uResult.getLastPathSegment());
                        } catch (Exception ex) {
                            // Insert failures are ignored
                        }
                    } else {
                        resolver.update(
                                EVENTS_URI.buildUpon().appendPath(nEventId + "").build(),
                                cv, null, null);
                    }

                    // Save tags, icon and color, then clear the dirty flag
                    if (nEventId != 0) {
                        // Runs for inserts and updates alike. Clearing dirty as the final write
                        // keeps the downloaded row out of getModifiedEvents, which selects dirty =
                        // 1, in the upload phase below.
                        saveTagsToDevice(engine, nEventId, serverEvent.mTags, eventTagIndex);
                        saveIconColorToDevice(engine, nEventId, serverEvent.mIcon, getDeviceColor(serverEvent.mColor));
                        ContentValues cv2 = new ContentValues();
                        cv2.put("dirty", 0);
                        resolver.update(EVENTS_URI.buildUpon().appendPath(nEventId + "").build(),
                                cv2, null, null);
                    }

                }
            }
        }

        // Download deleted exceptions
        // --------------------------------------------------------------------------------------
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Retrieving delete exceptions");

        // Deletes are not processed on the first sync.
        if (!isFirstSync) {
            // Server-side deletions of events and exceptions are merged, and each matching local
            // row is removed by _sync_id.
            if (engine.mSessionInfo == null)
                engine.startSession();
            ArrayList<String> pioDeletedItems = PIONetUtils.getDeletedEvents(engine.mCtx,
                    engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            pioDeletedItems.addAll(PIONetUtils.getDeletedExceptions(engine.mCtx,
                    engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext));
            engine.endSession(pioDeletedItems);

            for (String uidDeleted : pioDeletedItems) {
                resolver.delete(EVENTS_URI, "_sync_id" + " = ?", new String[] {
                    uidDeleted
                });
            }
        }

        // Gather up modified items on device
        // --------------------------------------------------------------------------------------
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Checking for changes on device");
        // Local changes are gathered after the download, so rows just written with dirty = 0 are
        // not sent back.
        ArrayList<ParcelableEntity> localModifiedEvents = getModifiedEvents(resolver);
        ArrayList<ModelPIOEvent> addedEvents = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> modifiedEvents = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> addedExceptions = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> modifiedExceptions = new ArrayList<ModelPIOEvent>();
        ArrayList<String> deletedEvents = new ArrayList<String>();
        ArrayList<String> deletedExceptions = new ArrayList<String>();

        // Get deleted items on device, but not on the first sync.
        if (!isFirstSync) {
            // Deleted rows are split by original_sync_id: rows with one go out as exception
            // deletes, the rest as event deletes.
            ArrayList<ParcelableEntity> localDeletedEvents = getDeletedEvents(resolver);
            for (ParcelableEntity deletedEventEntity : localDeletedEvents) {
                String uid = deletedEventEntity.getEntityValues().getAsString("_sync_id");
                if (!TextUtils.isEmpty(deletedEventEntity.getEntityValues().getAsString("original_sync_id")))
                    deletedExceptions.add(uid);
                else
                    deletedEvents.add(uid);
            }
        }

        // Filter items on device
        for (ParcelableEntity modifiedEventEntity : localModifiedEvents) {
            try {
                // Each dirty row is converted, and loadFromDevice's result decides add versus
                // update. The server calendar uid comes from a reverse lookup of the row's
                // calendar_id in mCalendarIndex.
                ModelPIOEvent modifiedEventLocal = new ModelPIOEvent();
                boolean isAdded = modifiedEventLocal.loadFromDevice(engine,
                        modifiedEventEntity.getEntityValues(), false);

                modifiedEventLocal.mCalendarUid = engine.mCalendarIndex.getKeyByValue(
                        modifiedEventEntity.getEntityValues().getAsLong("calendar_id"));

                if (!TextUtils.isEmpty(modifiedEventEntity.getEntityValues().getAsString("original_sync_id"))) {
                    if (isAdded)
                        addedExceptions.add(modifiedEventLocal);
                    else
                        modifiedExceptions.add(modifiedEventLocal);
                } else {
                    if (isAdded)
                        addedEvents.add(modifiedEventLocal);
                    else
                        modifiedEvents.add(modifiedEventLocal);
                }

            } catch (Exception e) {
                // A row that fails to convert is logged and left out of the upload; the other rows
                // still go.
                GardaZaLog.logWarning("PIA3",
                        "Problem converting device event to server",
                        e);
            }
        }

        // Send modified items to server
        // --------------------------------------------------------------------------------------
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Sending deletes on device to web");
        // A session is started unconditionally for the uploads, which run as deletes, then adds,
        // then updates, with events before exceptions in each step.
        engine.startSession();
        PIONetUtils.deleteEvents(engine.mCtx, engine.mSessionInfo, deletedEvents, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.deleteExceptions(engine.mCtx, engine.mSessionInfo, deletedExceptions,
                engine.mErrorContext, engine.mAccount.mId);
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Sending adds on device to web");
        PIONetUtils.addEvents(engine.mCtx, engine.mSessionInfo, addedEvents, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.addExceptions(engine.mCtx, engine.mSessionInfo, addedExceptions, engine.mErrorContext, engine.mAccount.mId);
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Sending changes on device to web");
        PIONetUtils.updateEvents(engine.mCtx, engine.mSessionInfo, modifiedEvents, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateExceptions(engine.mCtx, engine.mSessionInfo, modifiedExceptions,
                engine.mErrorContext, engine.mAccount.mId);
        Log.d("PIA3", "ModelPIOEvents.syncEvents() Done sending changes");
    }

    /**
     * Returns rows that are dirty and not deleted in PIO-account calendars that have a sync id,
     * read with PROJECTION_EVENT through the provider's entity iterator.
     */
    public static ArrayList<ParcelableEntity> getModifiedEvents(ContentResolver resolver) {

        ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(
                EVENTS_URI,
                PROJECTION_EVENT,
                "dirty" + " = 1 AND " + "deleted" + " = 0 AND "
                        + "calendar_id" + " IN "
                        + "(SELECT _id FROM Calendars WHERE account_type=? AND "
                        + "_sync_id IS NOT NULL)",
                new String[] {
                    PI.PIO_ACCOUNT_TYPE
                },
                null);

        if (cursor != null) {
            ParcelableEntityIterator iterator = PIOwnCalendarContract.EventsEntity
                    .newEntityIterator(cursor, resolver);

            while (iterator.hasNext())
                entities.add(iterator.next());

            iterator.close();
        }

        return entities;
    }

    /**
     * Returns deleted rows that have a sync id in PIO-account calendars; a row deleted before it
     * was ever uploaded has no sync id and is not reported.
     */
    public static ArrayList<ParcelableEntity> getDeletedEvents(ContentResolver resolver) {

        ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(EVENTS_URI, new String[] {
                "_id", "_sync_id", "original_sync_id"
        }, "deleted" + " = 1 AND " + "_sync_id" + " IS NOT NULL AND "
                + "calendar_id" + " IN "
                + "(SELECT _id FROM Calendars WHERE account_type=? AND "
                + "_sync_id IS NOT NULL)",
                new String[] {
                    PI.PIO_ACCOUNT_TYPE
                },
                null);

        if (cursor != null) {
            ParcelableEntityIterator iterator = PIOwnCalendarContract.EventsEntity
                    .newEntityIterator(cursor, (ContentResolver)null);

            while (iterator.hasNext())
                entities.add(iterator.next());

            iterator.close();
        }

        return entities;
    }

    /**
     * Device availability 1 becomes FREE; any other value becomes BUSY.
     */
    private static int availabilityDeviceToServer(int availability) {
        return availability == 1 ? BUSY_STATUS_FREE : BUSY_STATUS_BUSY;
    }

    /**
     * Only BUSY becomes 0; FREE, TENTATIVE and OUT_OF_OFFICE all become 1. A server TENTATIVE (2)
     * therefore returns as FREE (1) after a round trip.
     */
    private static int availabilityServerToDevice(int availability) {
        return availability == BUSY_STATUS_BUSY ? 0 : 1;
    }

}
