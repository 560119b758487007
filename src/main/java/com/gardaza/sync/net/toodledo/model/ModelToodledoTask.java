/*
 * Converts tasks between local provider rows and the server's JSON form, and runs one task sync
 * pass for an account. The row constructor and initFrom turn a ContentValues row into fields,
 * using the engine's folder, context, tag and reminder indexes to turn local ids into server UIDs.
 * The JSON constructor reads the server form, and toJson and toCV write the two forms back out.
 * syncTasks works in a fixed order: fetch server changes, push new local tasks (parents before
 * subtasks), push local deletions, merge server edits into rows that are not dirty, remove
 * server-deleted rows, then push the remaining local edits. After each merged server task, its tag
 * links and reminders are rewritten on the device.
 */
package com.gardaza.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.gardaza.contract.provider.PIContract.PIReminders;
import com.gardaza.contract.provider.PIContract.PITags;
import com.gardaza.contract.provider.PIContract.PITaskEntity;
import com.gardaza.contract.provider.PIContract.PITasks;
import com.gardaza.contract.provider.PIContract.PITasksTags;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.net.toodledo.ToodledoNetUtils;
import com.gardaza.sync.net.toodledo.ToodledoSyncEngine;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class ModelToodledoTask
{
    /**
     * Columns queried for every task row. initFrom unboxes most of them straight into primitives,
     * so each column it reads must be present and non-null, or the unboxing throws a
     * NullPointerException. The dirty column is also read by syncTasks, and the last four feed
     * encodeMeta.
     */
    public static final String[] PROJECTION_TASK = new String[] { "_id", "dirty",
        "_sync_id", "title",
        "startDate", "startDay", "startDateWithTime",
        "endDate", "endDay", "endDateWithTime",
        "folderId", "contextId",
        "note", "starred",
        "importance", "action",
        "completed", "parentId", "rrule",
        "recType", "fc_priority",
        "progress", "task_icon", "task_seq" };

    /**
     * JSON field names shared by the JSON constructor and toJson, so renaming one here changes
     * both reading and writing.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_START_DATE = "startdate";
    public static final String FIELD_START_TIME = "starttime";
    public static final String FIELD_DUE_DATE = "duedate";
    public static final String FIELD_DUE_TIME = "duetime";
    public static final String FIELD_FOLDER = "folder";
    public static final String FIELD_CONTEXT = "context";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_TAGS = "tag";
    public static final String FIELD_STAR = "star";
    public static final String FIELD_PRIORITY = "priority";
    /**
     * The local action column travels under the server's status field.
     */
    public static final String FIELD_ACTION = "status";
    /**
     * Carries the number of minutes between the reminder and the due time; initFrom computes it
     * and saveAlarmsToDevice applies it.
     */
    public static final String FIELD_REMIND = "remind";
    public static final String FIELD_COMPLETED = "completed";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_REPEAT = "repeat";
    public static final String FIELD_META = "meta";

    /**
     * Keys of the meta JSON string. encodeMeta and decodeMeta map the A, C, D and F keys to the
     * fc_priority, progress, task_icon and task_seq columns.
     */
    public static final String SYNC_META_KEY_CALENDAR = "E";
    public static final String SYNC_META_KEY_CHECKLIST = "CK";
    public static final String SYNC_META_KEY_ALARMS = "G";
    public static final String SYNC_META_KEY_LOCATIONS = "L";
    public static final String SYNC_META_KEY_RECUR = "R";
    public static final String SYNC_META_KEY_TAGS = "B";
    public static final String SYNC_META_KEY_START = "ST";
    public static final String SYNC_META_KEY_DUETIME = "DT";
    public static final String SYNC_META_KEY_STAR = "S";    
    public static final String SYNC_META_KEY_PERCENTCOMPLETE = "C";
    public static final String SYNC_META_KEY_SORTORDER = "F";
    public static final String SYNC_META_KEY_ICON = "D";
    public static final String SYNC_META_KEY_FRANKLINCOVEY = "A";

    /* Local ID */
    long mLocalId;

    /* UID */
    String mUid;

    /* Title */
    String mTitle;

    /* Start/due date/time */
    long mStartDate;
    /**
     * mStartDate and mDueDate hold the date alone, while mStartTime and mDueTime hold the date
     * with its time of day. Each is 0 when unset. initFrom fills them, and toCV reads them, as
     * local wall-clock times written as UTC millis.
     */
    long mStartTime;
    long mDueDate;
    long mDueTime;

    /* Folder UID */
    String mFolderUid;

    /* Context UID */
    String mContextUid;

    /* Note */
    String mNote;

    /* Tags */
    String mTags;

    /* Star */
    boolean mStar;

    /* Priority */
    int mPriority;

    /* Action */
    int mAction;

    /* Remind In Minutes */
    int mRemind;

    /* Completed date */
    long mCompletedDate;

    /* Parent (if subtask) */
    public String mParentUid;

    /* Repeat */
    String mRepeat;

    /* Local Parent ID (for internal use only) */
    long mLocalParentId;

    /* Meta */
    String mMeta;

    /**
     * Sentinel parent UID that initFrom stores when the parent row has no sync id yet. syncTasks
     * uses it to hold such tasks back until their parents are sent, and updateParentId replaces
     * it.
     */
    private static final String _INVALID_ID_ = "_invalid_id_";

    /* --- Priority values --- */
    public static final int PRIORITY_NONE = -1;
    /**
     * Server-side priority scale from -1 to 3. priorityDeviceToServer and priorityServerToDevice
     * map it to and from the device's importance scale of 0 to 4.
     */
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_TOP = 3;

    /**
     * Row id set by initFrom; it stays 0 for a task built from JSON, since that constructor never
     * sets it.
     */
    public long getLocalId()
    {
        return mLocalId;
    }

    /**
     * Builds a task from a local row. Within this class only syncTasks calls it, on rows read with
     * PROJECTION_TASK.
     */
    private ModelToodledoTask(ToodledoSyncEngine engine, ContentValues cv)
    {
        initFrom(engine, cv);
    }

    /* Creates model item from JSON object */
    @SuppressWarnings("MagicNumber")
    public ModelToodledoTask(JSONObject json)
    {
        // Id and title are read with getString outside any local catch. If either is missing,
        // parsing stops there and every later field keeps its default (null, 0 or false). Each
        // optional field below has its own catch, so a missing one is skipped without affecting
        // the rest.
        try {
            mUid = json.getString(FIELD_ID);
            mTitle = json.getString(FIELD_TITLE);

            // Each date falls back to 0, the value the rest of the class treats as unset.
            mStartDate = UtilsToodledoModel.getDate(json, FIELD_START_DATE, 0);
            mStartTime = UtilsToodledoModel.getDate(json, FIELD_START_TIME, 0);

            mDueDate = UtilsToodledoModel.getDate(json, FIELD_DUE_DATE, 0);
            mDueTime = UtilsToodledoModel.getDate(json, FIELD_DUE_TIME, 0);

            mFolderUid = UtilsToodledoModel.getUid(json, FIELD_FOLDER);
            mContextUid = UtilsToodledoModel.getUid(json, FIELD_CONTEXT);

            try {
                mNote = json.getString(FIELD_NOTE);
            } catch (Exception e) {}

            try {
                mTags = json.getString(FIELD_TAGS);
            } catch (Exception e) {}

            try {
                // Only the value 1 counts as starred; 0, any other number, or a missing field
                // leaves it false.
                mStar = (1 == json.getInt(FIELD_STAR));
            } catch (Exception e) {}

            try {
                mPriority = json.getInt(FIELD_PRIORITY);
            } catch (Exception e) {}

            try {
                mAction = json.getInt(FIELD_ACTION);
            } catch (Exception e) {}

            try {
                mRemind = json.getInt(FIELD_REMIND);
            } catch (Exception e) {}

            mCompletedDate = UtilsToodledoModel.getDate(json, FIELD_COMPLETED, 0);
            mParentUid = UtilsToodledoModel.getUid(json, FIELD_PARENT);

            try {
                mRepeat = json.getString(FIELD_REPEAT);
            } catch (Exception e) {}

            mMeta = json.getString(FIELD_META);
        } catch (Exception e) {}
    }

    /**
     * Fills every synced field from a local row, converting the device form into the server form.
     * UTC millis become local wall-clock values, folder and context ids become UIDs, importance
     * becomes server priority, the reminder becomes minutes before the due time, and the rrule
     * becomes the server repeat string. syncTasks also calls it on an object built from JSON, so a
     * dirty local row replaces the server copy before it is sent back.
     */
    void initFrom(ToodledoSyncEngine engine, ContentValues cv)
    {
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        mTitle = cv.getAsString("title");

        long startDateMillis = cv.getAsLong("startDate");
        long endDateMillis = cv.getAsLong("endDate");
        int startJulianDay = cv.getAsInteger("startDay");
        int endJulianDay = cv.getAsInteger("endDay");
        // A with-time flag of 1 means the millis carry a meaningful time of day; any other value
        // means only the day counts.
        boolean startDateWithTime = (cv.getAsInteger("startDateWithTime") == 1);
        boolean endDateWithTime = (cv.getAsInteger("endDateWithTime") == 1);
        TimeZone timezone = TimeZone.getDefault();

        /* Start date/time */
        if (startDateMillis == 0 || !startDateWithTime) {
            mStartTime = 0;
        } else {
            mStartTime = startDateMillis;
            mStartTime += timezone.getOffset(mStartTime);

            /* Minute is zero (0), then add one minute */
            if (UtilsDate.computeMinutes(startDateMillis) == 0) {
                mStartTime += DateUtils.MINUTE_IN_MILLIS;
            }
        }

        /* Due date/time */
        if (endDateMillis == 0 || !endDateWithTime) {
            mDueTime = 0;
        } else {
            mDueTime = endDateMillis;
            mDueTime += timezone.getOffset(mDueTime);

            /* Minute is zero (0), then add one minute */
            if (UtilsDate.computeMinutes(endDateMillis) == 0) {
                mDueTime += DateUtils.MINUTE_IN_MILLIS;
            }
        }

        /* Start date */
        if (startDateMillis != 0) {
            mStartDate = UtilsDate.julianDayToDate(startJulianDay);
            mStartDate += timezone.getOffset(mStartDate);
        } else {
            mStartDate = 0;
        }

        /* Due date */
        if (endDateMillis != 0) {
            mDueDate = UtilsDate.julianDayToDate(endJulianDay);
            mDueDate += timezone.getOffset(mDueDate);
        } else {
            mDueDate = 0;
        }

        /* Folder ID */
        long folderId = cv.getAsLong("folderId");
        long contextId = cv.getAsLong("contextId");

        /* Get folder ID from ID */
        mFolderUid = null;
        // Zero means no folder or context. The engine indexes map server UIDs to local ids, so
        // this is a reverse lookup; an id absent from the index leaves the UID null.
        if (folderId != 0 && engine.mFolderIndex.containsValue(folderId)) {
            mFolderUid = engine.mFolderIndex.getKeyByValue(folderId);
        }

        /* Get context ID from ID */
        mContextUid = null;
        if (contextId != 0 && engine.mContextIndex.containsValue(contextId)) {
            mContextUid = engine.mContextIndex.getKeyByValue(contextId);
        }

        /* Tags */
        if (engine.mTaskTagIndex.containsKey(mLocalId)) {
            mTags = engine.mTaskTagIndex.get(mLocalId);
        } else {
            mTags = "";
        }

        /* Note */
        mNote = cv.getAsString("note");

        /* Star */
        mStar = (cv.getAsInteger("starred") == 1);

        /* Priority */
        mPriority = priorityDeviceToServer(cv.getAsInteger("importance"));

        /* Action */
        mAction = cv.getAsInteger("action");

        /* Completed date */
        long cDateMillis = cv.getAsLong("completed");
        // A completed time is shifted by the zone offset the same way as the start and due times;
        // 0 means not completed.
        if (cDateMillis != 0) {
            mCompletedDate = cDateMillis + timezone.getOffset(cDateMillis);
        } else {
            mCompletedDate = 0;
        }

        /* Parent task ID */
        long parentId = cv.getAsLong("parentId");
        if (parentId != 0) {
            // The parent's server UID is read from the provider by its local row id. It is null or
            // empty while the parent has never been sent.
            mParentUid = PIContractUtils.getSyncIdById(engine.mCtx, PITasks.CONTENT_URI, parentId);

            /* If parent ID is not a part of the current sync set, then mark it
             * for update. It will have to be updated once the parent is synced.
             */
            if (TextUtils.isEmpty(mParentUid)) {
                // The sentinel together with mLocalParentId lets syncTasks route this task into
                // the orphan batch. It also lets updateParentId look the parent up again once the
                // parent has a sync id.
                mParentUid = _INVALID_ID_;
                mLocalParentId = parentId;
            }
        } else {
            mParentUid = null;
        }

        /* Reminders */
        int alarms = 0;
        // Only a task with an entry in the reminder index, and with an end date, gets a remind
        // value. The value is whole minutes from the reminder to the end date: a reminder at 09:30
        // for a 10:00 end date gives 1,800,000 ms / 60,000 = 30. The integer division drops any
        // leftover seconds.
        if (engine.mTaskReminderIndex.containsKey(mLocalId)) {
            long rDateMillis = cv.getAsLong("endDate");

            if (rDateMillis != 0) {
                alarms =  (int) ((rDateMillis - engine.mTaskReminderIndex.get(mLocalId)) / DateUtils.MINUTE_IN_MILLIS);

                /* A reminder at the due time is sent as one minute */
                if (alarms == 0) {
                    alarms = 1;
                }
            }
        }
        mRemind = alarms;

        /* Repeat */
        String rrule = UtilsToodledoRecur.fromRFC2445(cv.getAsString("rrule"));
        // recType 1 is carried as a ;FROMCOMP suffix on the repeat string. toCV sets recType back
        // from the presence of that suffix.
        if (cv.getAsInteger("recType") == 1) {
            rrule = rrule + ";FROMCOMP";
        } 
        mRepeat = rrule;

        /* Meta */
        mMeta = encodeMeta(cv);
    }

    /**
     * Gives each held-back subtask its parent's current sync id, rereading it from the provider
     * through mLocalParentId. syncTasks calls it only after the first add batch, so parents sent
     * there can be found once that batch's row updates are stored.
     */
    @SuppressWarnings("boxing")
    private static void updateParentId(ToodledoSyncEngine engine, ArrayList<ModelToodledoTask> tasks)
    {
        for (ModelToodledoTask task : tasks) {
            task.mParentUid = PIContractUtils.getSyncIdById(engine.mCtx, PITasks.CONTENT_URI, task.mLocalParentId);
        }
    }

    /**
     * Builds the server JSON for an add or an edit. The id is left out while mUid is empty, as it
     * is for a task not yet on the server. Any failure is logged and null is returned instead of a
     * partial object.
     */
    @SuppressWarnings({"boxing", "MagicNumber"})
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try {
            if (!TextUtils.isEmpty(mUid)) {
                json.put(FIELD_ID, mUid);
            }
            json.put(FIELD_TITLE, mTitle);
            UtilsToodledoModel.setDate(json, FIELD_START_DATE, mStartDate);
            UtilsToodledoModel.setDate(json, FIELD_START_TIME, mStartTime);
            UtilsToodledoModel.setDate(json, FIELD_DUE_DATE, mDueDate);
            UtilsToodledoModel.setDate(json, FIELD_DUE_TIME, mDueTime);
            UtilsToodledoModel.setUid(json, FIELD_FOLDER, mFolderUid);
            UtilsToodledoModel.setUid(json, FIELD_CONTEXT, mContextUid);
            // A non-empty note passes through UtilsText.formatCS before sending. A null note
            // leaves the field out, since JSONObject.put with a null value removes the key.
            json.put(FIELD_NOTE, TextUtils.isEmpty(mNote) ? mNote : UtilsText.formatCS(mNote).toString());
            json.put(FIELD_TAGS, mTags);
            json.put(FIELD_STAR, mStar ? 1 : 0);
            json.put(FIELD_PRIORITY, mPriority);
            json.put(FIELD_ACTION, mAction);
            json.put(FIELD_REMIND, mRemind);
            UtilsToodledoModel.setDate(json, FIELD_COMPLETED, mCompletedDate);
            UtilsToodledoModel.setUid(json, FIELD_PARENT, mParentUid);
            json.put(FIELD_REPEAT, mRepeat);
            json.put(FIELD_META, mMeta);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
            json = null;
        }

        return json;
    }

    /**
     * Builds the provider row for a server task, reversing initFrom. Local wall-clock values are
     * shifted back to UTC millis, and UIDs become local ids, with 0 when a UID is null or absent
     * from the engine index. Priority becomes importance, and the row is marked not dirty.
     * original is the existing local row, or null for an insert; it only affects the completed
     * date.
     */
    @SuppressWarnings({"boxing", "MagicNumber"})
    ContentValues toCV(ToodledoSyncEngine engine, ContentValues original, long calendarId)
    {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(mUid)) {
            cv.put("_sync_id", mUid);
        }

        cv.put("title", mTitle);

        TimeZone timezone = TimeZone.getDefault();

        // With no date, the with-time flag is not written, so an update keeps the row's previous
        // flag. A date with a zero time is stored as the date alone; otherwise the time is used
        // and the flag is set to 1. Subtracting the offset undoes the shift that initFrom adds.
        if (mStartDate == 0) {
            cv.put("startDate", 0);
        } else if (mStartTime == 0) {
            cv.put("startDate", mStartDate - timezone.getOffset(mStartDate));
            cv.put("startDateWithTime", 0);
        } else {
            cv.put("startDate", (mStartTime - timezone.getOffset(mStartTime)));
            cv.put("startDateWithTime", 1);
        }

        if (mDueDate == 0) {
            cv.put("endDate", 0);
        } else if (mDueTime == 0) {
            cv.put("endDate", mDueDate - timezone.getOffset(mDueDate));
            cv.put("endDateWithTime", 0);
        } else {
            cv.put("endDate", (mDueTime - timezone.getOffset(mDueTime)));
            cv.put("endDateWithTime", 1);
        }

        /* Convert folder UID to ID */
        cv.put("folderId",
                (mFolderUid != null && engine.mFolderIndex.containsKey(mFolderUid)) ?
                engine.mFolderIndex.get(mFolderUid) : 0L);

        /* Convert context UID to ID */
        cv.put("contextId",
                (mContextUid != null && engine.mContextIndex.containsKey(mContextUid)) ?
                engine.mContextIndex.get(mContextUid) : 0L);

        cv.put("note", mNote);
        cv.put("starred", mStar ? 1 : 0);
        cv.put("importance", priorityServerToDevice(mPriority));
        cv.put("action", mAction);

        if (mCompletedDate == 0) {
            cv.put("completed", 0);
        } else {
            if (original != null) {
                /* Do not update if date matches (ignore time value) */
                long originalCompletedDate = original.getAsLong("completed");
                // Time.set reads millis in the default zone. The server value is first shifted
                // back to UTC, then only its year, month and day are copied over the original's,
                // so the original time of day is kept. For example, an original completion at
                // 18:30 on the 3rd and a server date of the 5th give 18:30 on the 5th. When the
                // result equals the original, the column is left out of the update.
                Time date = new Time();
                date.set(originalCompletedDate);
                Time newTime = new Time();
                newTime.set(mCompletedDate - timezone.getOffset(mCompletedDate));
                date.monthDay = newTime.monthDay;
                date.month = newTime.month;
                date.year = newTime.year;
                long newDate = date.toMillis(false);
                if (newDate != originalCompletedDate) {
                    cv.put("completed", newDate);
                }
            } else {
                // A new row takes the server value shifted back to UTC, time of day included.
                cv.put("completed", mCompletedDate - timezone.getOffset(mCompletedDate));
            }
        }

        // parentId is written only for pro accounts. For other accounts the column is absent, so
        // an update leaves the local parent as it was.
        if (engine.mAccountInfo.isPro()) {
            if (mParentUid != null) {
                cv.put("parentId", 
                        PIContractUtils.getIdBySyncId(engine.mCtx, PITasks.CONTENT_URI, mParentUid));
            } else {
                cv.put("parentId", 0);
            }
        }

        /* Dirty flag is zero (0) */
        cv.put("dirty", 0);

        /* Calendar ID */
        cv.put("calendar_id", calendarId);

        /* Repeating rule is only set for incomplete tasks */
        if (mCompletedDate == 0) {
            // A completed task gets neither rrule nor recType written, so an update keeps the
            // row's previous values. mRepeat must be non-null here for the suffix check.
            cv.put("rrule", UtilsToodledoRecur.toRFC2445(mRepeat));
            if (mRepeat.contains(";FROMCOMP")) {
                cv.put("recType", 1);
            } else {
                cv.put("recType", 0);
            }
        }

        /* Meta */
        decodeMeta(mMeta, cv);

        return cv;
    }

    /**
     * Makes the task's tag links match a comma-separated tag list. Each name is trimmed and looked
     * up in the engine's tag index. An unknown name is inserted as a new tag with a fresh color
     * and cached in the index, so later tasks in the same sync reuse it. The task's existing
     * non-template links are then compared with the list: missing links are inserted and unlisted
     * ones deleted, in one batch. An empty or null list therefore removes every non-template link
     * of the task.
     */
    private static void saveTagsToDevice(ToodledoSyncEngine engine, long taskId, String tags) 
    {
        ContentResolver cr = engine.mCtx.getContentResolver();

        /* Create any new tags */
        ArrayList<Long> newTags = new ArrayList<Long>();
        if (!TextUtils.isEmpty(tags)) {
            String[] names = tags.split(",");
            for (int i = 0; i < names.length; i++) {
                String tagName = names[i].trim();

                /* Tag already exists. Just get tag ID and add to list */
                if (engine.mTagIndex.containsKey(tagName)) {
                    newTags.add(engine.mTagIndex.get(tagName));
                } else {
                    /* Tag doesn't exist. Create new tag and add to list */
                    ContentValues tagcv = new ContentValues();
                    tagcv.put("tag_title", tagName);
                    tagcv.put("tag_color", Utils.getNewColor(engine.mCtx, PITags.CONTENT_URI, "tag_color"));
                    tagcv.put("dirty", 0);

                    // The provider returns the new tag's URI, and its last path segment is parsed
                    // as the new tag id.
                    long id = Long.parseLong(cr.insert(PITags.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendQueryParameter("account_id",
                                    "" + engine.mAccount.mId)
                            .build(), tagcv).getLastPathSegment()); 

                    engine.mTagIndex.put(tagName, id);
                    
                    newTags.add(id);
                }
            }
        }

        /* Build a list of existing link tags */
        ArrayList<Long> existingTags = new ArrayList<Long>();
        Cursor taskTagCursor = cr.query(PITasksTags.CONTENT_URI, 
                new String[] {"tag_id"},
                "task_id=" + taskId + " AND is_template=0", null, null);
        if (taskTagCursor != null) {
            if (taskTagCursor.moveToFirst()) {
                do {
                    existingTags.add(taskTagCursor.getLong(0));
                } while (taskTagCursor.moveToNext());
            }
            taskTagCursor.close();
        }

        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

        /* Add any new links */
        for (Long tagId : newTags) {
            if (!existingTags.contains(tagId)) {
                ContentValues values = new ContentValues();
                values.put("tag_id", tagId);
                values.put("task_id", taskId);
                values.put("is_template", 0);

                cpo.add(ContentProviderOperation.newInsert(PITasksTags.CONTENT_URI)
                        .withValues(values)
                        .build());
            }
        }

        /* Remove any deleted links */
        for (Long tagId : existingTags) {
            if (!newTags.contains(tagId)) {
                cpo.add(ContentProviderOperation.newDelete(PITasksTags.CONTENT_URI)
                        .withSelection("tag_id=" + tagId + " AND task_id=" + taskId + " AND is_template=0", null)
                        .build());
            }
        }

        /* Apply updates */
        try {
            // A failed batch is only logged; tags created above stay in the index and the
            // provider.
            cr.applyBatch("com.gardaza.data", cpo);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Reconciles the task's reminder with mRemind, counted in minutes before dateWithTime, which
     * is the endDate of the row syncTasks used. For example, mRemind 30 and an end at 10:00 put
     * the reminder at 09:30. A zero mRemind or a zero end date deletes every reminder whose parent
     * is this task.
     */
    private void saveAlarmsToDevice(ToodledoSyncEngine engine, long taskId, long dateWithTime) 
    {
        long remindDate = 0;
        if (mRemind != 0 && dateWithTime != 0) {
            // Multiplying the int mRemind by the long MINUTE_IN_MILLIS widens the product to long,
            // so large minute counts do not overflow int.
            remindDate = dateWithTime - (mRemind * DateUtils.MINUTE_IN_MILLIS);
        }

        /* A reminder is only added when the task has none yet; without a
         * remind date, the task's reminders are deleted.
         */
        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

        ContentResolver cr = engine.mCtx.getContentResolver();
        if (remindDate != 0) {
            boolean update = false;

            /* Existing alarm is kept */
            if (engine.mTaskReminderIndex.containsKey(taskId)) {
                engine.mTaskReminderIndex.get(taskId).longValue();
            } else {
                update = true;
            }

            /* Insert remind date */
            if (update) {
                ContentValues cv = new ContentValues();
                cv.put("parent_id", taskId);
                // parent_type 1 is the same value the delete branch selects on, so reminders
                // inserted here are the ones removed when the remind date is cleared.
                cv.put("parent_type", 1);
                cv.put("date", remindDate);

                cpo.add(ContentProviderOperation.newInsert(PIReminders.CONTENT_URI)
                        .withValues(cv)
                        .build());
            }
        } else {
            // The delete is queued even when the task has no reminders; it then matches no rows.
            cpo.add(ContentProviderOperation.newDelete(PIReminders.CONTENT_URI)
                    .withSelection("parent_type=1 AND parent_id=" + taskId, null)
                    .build());
        }

        /* Apply updates */
        try {
            cr.applyBatch("com.gardaza.data", cpo);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Runs a full task sync for the engine's account. The server's last edit and delete stamps are
     * compared with the account's last server change to decide whether edits and deletions are
     * fetched. The same comparisons gate the later merge steps, so the fetched lists are only read
     * in those branches. A last server change of 0 counts as the first sync, and on it deletions
     * are neither fetched nor pushed. Local changes are found through the dirty flag, and each
     * step that reaches the server clears the flag through its handler.
     */
    public static void syncTasks(ToodledoSyncEngine engine)
    {
        ContentResolver cr = engine.mCtx.getContentResolver();

        boolean firstSync = (engine.mAccount.mLastServerChange == 0);

        /* Fetch modified server tasks */
        ArrayList<ModelToodledoTask> modifiedTasks = null;
        if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskEdit) {
            boolean includeCompleted = true;

            /* Use `completed` param only for first sync. Otherwise, always
             * get the completed task.
             */
            if (firstSync) {
                try {
                    includeCompleted = engine.mAccount.mExtraParams.getBoolean("completed");
                } catch (Exception e) {}
            }

            modifiedTasks = ToodledoNetUtils.getModifiedTasks(engine.mAccountInfo, engine.mAccount.mLastServerChange,
                    includeCompleted, engine.mAccessToken, engine.mErrorContext);
        }

        /* Fetch deleted server tasks */
        ArrayList<String> deletedTasks = null;
        if (!firstSync && engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskDelete) {
            deletedTasks = ToodledoNetUtils.getDeletedTasks(engine.mAccountInfo, engine.mAccount.mLastServerChange,
                    engine.mAccessToken, engine.mErrorContext);
        }

        ArrayList<ModelToodledoTask> addTasks = new ArrayList<ModelToodledoTask>();
        ArrayList<ModelToodledoTask> addOrphanTasks = new ArrayList<ModelToodledoTask>();

        /* Add local tasks to server */
        ArrayList<ParcelableEntity> syncTasks = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK,
                engine.mAccount.mTaskCalendarId);
        // Only rows without a sync id are new to the server here; rows that already have one are
        // sent by the final step.
        for (ParcelableEntity entity : syncTasks) {
            ContentValues cv = entity.getEntityValues();

            String syncId = cv.getAsString("_sync_id");
            if (TextUtils.isEmpty(syncId)) {
                ModelToodledoTask task = new ModelToodledoTask(engine, cv);

                /* Add parentUid to orphan list */
                if (_INVALID_ID_.equals(task.mParentUid)) {
                    addOrphanTasks.add(task);
                    continue;
                }

                addTasks.add(task);
            }
        }

        // Returns the row update for a task the server added. It stores the new UID and clears
        // dirty, so later steps treat the row as synced.
        ToodledoNetUtils.ItemAddedHandler itemAddedHandler = new ToodledoNetUtils.ItemAddedHandler(){
            @Override
            public ContentProviderOperation itemAdded(long localId, String syncId)
            {
                return ContentProviderOperation.newUpdate(PITasks.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath(Long.toString(localId))
                        .build())
                        .withValue("dirty", 0)
                        .withValue("_sync_id", syncId)
                        .build();
            }
        };

        /* Send any local tasks not on the server to the server. Tasks whose
         * parent is not on the server are sent afterwards.
         */
        ToodledoNetUtils.addTasks(cr, engine.mAccountInfo, addTasks, engine.mAccessToken,
                engine.mErrorContext, itemAddedHandler);

        /* Send any local subtasks not on the server to the server */
        if (addOrphanTasks.size() != 0) {
            // Subtasks go out in a second call so updateParentId can first pick up the sync ids
            // their parents received in the first call.
            updateParentId(engine, addOrphanTasks);
            ToodledoNetUtils.addTasks(cr, engine.mAccountInfo, addOrphanTasks, engine.mAccessToken,
                    engine.mErrorContext, itemAddedHandler);
        }

        /* Delete locally removed tasks on the server */
        if (!firstSync) {
            // Skipped on the first sync. For each UID the server reports as deleted, the handler
            // deletes the local row within the account's task calendar.
            ArrayList<String> removeTasks = SyncUtils.getDeletedTasks(cr, engine.mAccount.mTaskCalendarId);
            ToodledoNetUtils.deleteTasks(cr, engine.mAccountInfo, removeTasks, engine.mAccessToken,
                    engine.mErrorContext, new ToodledoNetUtils.ItemDeletedHandler() {
                @Override
                public ContentProviderOperation itemDeleted(String syncId)
                {
                    return ContentProviderOperation.newDelete(PITasks.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .build())
                            .withSelection("_sync_id=? AND calendar_id=" + engine.mAccount.mTaskCalendarId, 
                            new String[] {syncId})
                            .build();
                }
            });
        }

        /* Update any modified server tasks that are not locally dirty */
        if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskEdit) {
            ArrayList<ModelToodledoTask> editTasks = new ArrayList<ModelToodledoTask>();
            // Each server task is matched to a local row by sync id within the task calendar. A
            // clean row is overwritten with the server version. A dirty row wins instead: its
            // values are loaded into the same object and queued for editTasks. A task with no
            // local row is inserted.
            for (ModelToodledoTask task : modifiedTasks) {

                /* Attempt to get existing record */
                Cursor taskCursor = cr.query(PITasks.CONTENT_URI, PROJECTION_TASK,
                        "_sync_id=? AND calendar_id=" + engine.mAccount.mTaskCalendarId,
                        new String[] { task.mUid }, null);
                if (taskCursor != null) {
                    ContentValues values = null;
                    long localId = 0;

                    ParcelableEntityIterator ei = PITaskEntity.newEntityIterator(taskCursor, null);
                    if (ei.hasNext()) {
                        ParcelableEntity entity = ei.next();
                        values = entity.getEntityValues();

                        // localId stays 0 only when no row matched, which triggers the insert
                        // below.
                        localId = values.getAsLong("_id");

                        /* Local task is dirty: send the local version to the server */
                        if (values.getAsInteger("dirty") != 0) {
                            task.initFrom(engine, values);
                            editTasks.add(task);
                        } else {
                            // values now holds the converted server row, whose endDate the
                            // reminder step below reads.
                            values = task.toCV(engine, values, engine.mAccount.mTaskCalendarId);
                            cr.update(PITasks.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath(localId + "")
                                    .build(), values, null, null);
                        }
                    }
                    ei.close();

                    /* Item is new - create new record */
                    if (localId == 0) {
                        values = task.toCV(engine, null, engine.mAccount.mTaskCalendarId);
                        Uri result = cr.insert(PITasks.CONTENT_URI, values);
                        // The new local id is parsed from the last path segment of the returned
                        // URI.
                        localId = Long.parseLong(result.getLastPathSegment());
                    }

                    /* Tags */
                    saveTagsToDevice(engine, localId, task.mTags);

                    /* Alarms */
                    if (values != null) {
                        // Reminders are recomputed against the endDate of the row in use: the
                        // converted server row for clean and new tasks, the local row for dirty
                        // ones. Tags likewise come from the server for those tasks and from the
                        // local tag index for dirty ones.
                        task.saveAlarmsToDevice(engine, localId, values.getAsLong("endDate"));
                    }
                }
            }

            /* Send locally dirty tasks and mark them as non-dirty */
            ToodledoNetUtils.editTasks(cr, engine.mAccountInfo, editTasks, engine.mAccessToken,
                    engine.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
                // Clears dirty on each row reported as edited, so the final step does not send it
                // again.
                @Override
                public ContentProviderOperation itemEdited(long localId) {
                    return ContentProviderOperation.newUpdate(PITasks.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendPath(localId + "")
                            .build())
                            .withValue("dirty", 0)
                            .build();
                }
            });
        }

        /* Remove local tasks that were deleted on the server */
        if (!firstSync && engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskDelete) {
            ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
            // Deletions are matched by sync id within the account's task calendar and applied in
            // one batch; an empty list sends no batch. deletedTasks is non-null here because the
            // same condition fetched it.
            for (String uid : deletedTasks) {
                cpo.add(ContentProviderOperation.newDelete(PITasks.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .build())
                        .withSelection("_sync_id=? AND calendar_id=" + engine.mAccount.mTaskCalendarId, 
                        new String[] {uid})
                        .build());
            }

            /* Apply updates */
            if (cpo.size() != 0) {
                try {
                    cr.applyBatch("com.gardaza.data", cpo);
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "", e);
                }
            }
        }

        /* Send remaining locally modified tasks that already exist on the server */
        syncTasks = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, engine.mAccount.mTaskCalendarId);
        // The modified list is read again after the steps above, so rows whose dirty flag the
        // earlier handlers cleared no longer appear. Rows still without a sync id are skipped
        // because the add steps cover them.
        if (syncTasks.size() != 0) {
            ArrayList<ModelToodledoTask> modifiedServerTasks = new ArrayList<ModelToodledoTask>();
            for (ParcelableEntity entity : syncTasks) {
                // A row that fails to convert, for example one with a null column that initFrom
                // unboxes, is logged and skipped, and the rest are still sent.
                try {
                    ModelToodledoTask task = new ModelToodledoTask(engine, entity.getEntityValues());
                    
                    /* Do not send new entries to server*/
                    if (TextUtils.isEmpty(task.mUid)) {
                        continue;
                    }
                    modifiedServerTasks.add(task);
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "", e);
                }
            }
            ToodledoNetUtils.editTasks(cr, engine.mAccountInfo, modifiedServerTasks, engine.mAccessToken,
                    engine.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
                @Override
                public ContentProviderOperation itemEdited(long localId) {
                    return ContentProviderOperation.newUpdate(PITasks.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendPath(localId + "")
                            .build())
                            .withValue("dirty", 0)
                            .build();
                }
            });
        }
    }

    /**
     * Packs four task columns into the meta JSON string sent with the task. A null column is left
     * out, since JSONObject.put with a null value removes the key. Any failure returns null.
     */
    public static String encodeMeta(ContentValues cv) {
        String jsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put(SYNC_META_KEY_FRANKLINCOVEY, cv.getAsString("fc_priority"));
            json.put(SYNC_META_KEY_PERCENTCOMPLETE, cv.getAsInteger("progress"));
            json.put(SYNC_META_KEY_ICON, cv.getAsString("task_icon"));
            json.put(SYNC_META_KEY_SORTORDER, cv.getAsInteger("task_seq"));

            /* Create string */
            jsonString = json.toString();            
        } catch (Exception e) {}

        return jsonString;
    }

    /**
     * Reverses encodeMeta into the row's four columns. Missing keys give null for fc_priority and
     * task_icon and 0 for progress and task_seq. A null or unparsable string fails at the parse,
     * so no column is written and an update keeps the row's current values.
     */
    public static void decodeMeta(String jsonString, ContentValues cv) {
        try {
            JSONObject json = new JSONObject(jsonString);

            String priorityFc = json.optString(SYNC_META_KEY_FRANKLINCOVEY, null);
            cv.put("fc_priority", priorityFc);

            int progress = json.optInt(SYNC_META_KEY_PERCENTCOMPLETE, 0);
            cv.put("progress", progress);

            String icon = json.optString(SYNC_META_KEY_ICON, null);
            cv.put("task_icon", icon);

            int sequence = json.optInt(SYNC_META_KEY_SORTORDER, 0);
            cv.put("task_seq", sequence);
        } catch (Exception e) {}
    }

    /**
     * Maps device importance to server priority: 0 to -1, 1 to 0, 2 to 1, 3 to 2 and 4 to 3. The
     * default label shares the case for 2, so any other value, negative or above 4, also becomes
     * medium (1).
     */
    @SuppressWarnings("MagicNumber")
    public static int priorityDeviceToServer(int devicePriority)
    {
        switch (devicePriority) {
            case 0:
                return PRIORITY_NONE;

            case 1:
                return PRIORITY_LOW;

            default:
            case 2:
                return PRIORITY_MEDIUM;

            case 4:
                return PRIORITY_TOP;

            case 3:
                return PRIORITY_HIGH;
        }
    }

    /**
     * Inverse of priorityDeviceToServer, mapping -1 to 3 back to 0 to 4; any other server value
     * becomes 2, the device value for medium. A round trip keeps 0 to 4 unchanged, while an
     * out-of-range device value such as 7 comes back as 2.
     */
    @SuppressWarnings("MagicNumber")
    public static int priorityServerToDevice(int serverPriority)
    {
        switch (serverPriority) {
            case PRIORITY_NONE:
                return 0;

            case PRIORITY_LOW:
                return 1;

            case PRIORITY_MEDIUM:
                return 2;

            case PRIORITY_HIGH:
                return 3;

            case PRIORITY_TOP:
                return 4;

            default:
                return 2;
        }
    }
}
