package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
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
 * GardaZa schema model for representation of syncable tasks.
 */
public class ModelPIOTask extends BasePIOModel {

    /**
     * The server's key for the folder is "project", and its key for the starred flag is "flagged".
     */
    public static final String JSON_ACTION = "action";
    public static final String JSON_CALENDAR = "cal";
    public static final String JSON_COLOR = "color";
    public static final String JSON_CONTEXT = "context";
    public static final String JSON_CREATED_DATE = "createdDate";
    public static final String JSON_DATE_COMPLETED = "compDate";
    public static final String JSON_DUE_DATE = "dueDate";
    public static final String JSON_DUE_DATE_TIME = "dueDateHasTime";
    public static final String JSON_FC_PRIORITY = "fcPriority";
    public static final String JSON_FOLDER = "project";
    public static final String JSON_ICON = "icon";
    public static final String JSON_NOTE = "note";
    public static final String JSON_PARENT = "parent";
    public static final String JSON_PERCENT_COMPLETE = "complete";
    public static final String JSON_PRIORITY = "priority";
    public static final String JSON_RECUR = "recurrence";
    public static final String JSON_RECUR_TYPE = "recurrenceType";
    public static final String JSON_SENSITIVITY = "sensitivity";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_STARRED = "flagged";
    public static final String JSON_START_DATE = "startDate";
    public static final String JSON_START_DATE_TIME = "startDateHasTime";
    public static final String JSON_TAGS = "tags";
    public static final String JSON_TITLE = "title";
    public static final String JSON_TYPE = "type";
    public static final String JSON_URL = "url";

    public static final int RECUR_PIO_REPEATING = 0;
    public static final int RECUR_PIO_REGENERATING = 1;
    public static final int RECUR_PIO_RESTARTING = 2;

    // Required fields
    /**
     * The calendar UID the task should be added to or synced from. For PI3, this would
     * always be "InternalTaskCalendarUID".
     */
    String mCalendarUid;

    /**
     * The title of the task.
     */
    String mTitle;

    /**
     * The type of recurrence the task uses or should use, if any.
     */
    int mRecurType;

    /**
     * The context UID that the task should belong or
     * does currently belong to, or null if no context is in use.
     */
    String mContextUid;

    /**
     * The type of this item.
     */
    int mType;

    /**
     * The tags of the task, or null.
     */
    PIJSONArray mTags;

    /**
     * This task's UID that this task should belong or
     * does currently belong to, or null if a parent isn't in use.
     */
    String mParentUid;

    // PI fields
    /**
     * The folder UID this task should be added to or is currently in, or null if the
     * folder is not in use.
     */
    String mFolderUid;

    /**
     * The start date value of the task. Time component should be ignored unless
     * mStartDateTime is true.
     */
    long mStartDate;

    /**
     * The due date value of the task. Time component should be ignored unless
     * mDueDateTime is true.
     */
    long mDueDate;

    /**
     * The date the task was created.
     */
    long mCreatedDate;

    /**
     * True if the start date has a time component.
     */
    boolean mStartDateTime;

    /**
     * True if the due date has a time component.
     */
    boolean mDueDateTime;

    /**
     * This tasks page note, or null if no page note is in use.
     */
    String mNote;

    /**
     * The icon of the task, or null if no icon is currently assigned.
     */
    String mIcon;

    /**
     * The color part of this task's icon, or null if no icon is currently
     * assigned.
     */
    String mColor;

    // PI fields
    /**
     * Urgent priority for tasks.
     */
    public static final int PRIORITY_PIO_TOP = 1;
    /**
     * High priority for tasks.
     */
    public static final int PRIORITY_PIO_HIGH = 5;
    /**
     * Medium priority for tasks.
     */
    public static final int PRIORITY_PIO_MEDIUM = 10;
    /**
     * Lowest priority for tasks.
     */
    public static final int PRIORITY_PIO_LOW = 15;
    /**
     * No priority for tasks.
     */
    public static final int PRIORITY_PIO_NONE = 0;

    /**
     * The priority of this task.  This should be one of the following values:
     * 0 - None
     * 1 - Top
     * 5 - High
     * 10 - Medium
     * 15 - Low
     *
     */
    int mPriority;

    /**
     * The completion percentage of this task, 100 if the completion
     * date is not zero.
     */
    int mPercentComplete;

    public static final int ACTION_PIO_NONE = 0;
    public static final int ACTION_PIO_NEXT_ACTION = 1;
    public static final int ACTION_PIO_ACTIVE = 2;
    public static final int ACTION_PIO_PLANNING = 3;
    public static final int ACTION_PIO_DELEGATED = 4;
    public static final int ACTION_PIO_WAITING = 5;
    public static final int ACTION_PIO_HOLD = 6;
    public static final int ACTION_PIO_POSTPONED = 7;
    public static final int ACTION_PIO_SOMEDAY = 8;
    public static final int ACTION_PIO_CANCELED = 9;
    public static final int ACTION_PIO_REFERENCE = 10;
    /**
     * The action this task.  This should be one of the following values:
     * 0 - None
     * 1 - Next Action
     * 2 - Active
     * 3 - Planning
     * 4 - Delegated
     * 5 - Waiting
     * 6 - Hold
     * 7 - Postponed
     * 8 - Someday
     * 9 - Canceled
     * 10 - Reference
     *
     */
    int mAction;

    /**
     * The type of privacy this task is flagged with.
     */
    int mSensitivity;

    /**
     * The date this task was marked as completed. If not completed, this value will be equal to zero.
     */
    long mDateCompleted;

    boolean mStarred;
    String mFCPriority;
    int mSeq;
    ModelPIORecur mRecur;
    String mURL;

    public ModelPIOTask() {}

    /**
     * Deserialize a JSON model object.
     * @param obj JSON entity to model.
     */
    public ModelPIOTask(PIJSONObject obj) {
        super(obj);
        try {
            if (obj.has(JSON_CALENDAR))
                mCalendarUid = obj.getString(JSON_CALENDAR);
            if (obj.has(JSON_TITLE))
                mTitle = obj.getString(JSON_TITLE);
            // The has-time flag is read before the date it qualifies, because stringToDate takes
            // it as an argument. Swapping the two reads would parse the date with the flag still
            // false.
            if (obj.has(JSON_START_DATE_TIME))
                mStartDateTime = obj.getInt(JSON_START_DATE_TIME) == 1;
            if (obj.has(JSON_START_DATE))
                mStartDate = PIOUtils.stringToDate(obj.getString(JSON_START_DATE),
                        mStartDateTime);
            // The due date needs the same order: flag first, then the date.
            if (obj.has(JSON_DUE_DATE_TIME))
                mDueDateTime = obj.getInt(JSON_DUE_DATE_TIME) == 1;
            if (obj.has(JSON_DUE_DATE))
                mDueDate = PIOUtils.stringToDate(obj.getString(JSON_DUE_DATE),
                        mDueDateTime);
            if (obj.has(JSON_RECUR_TYPE))
                mRecurType = obj.getInt(JSON_RECUR_TYPE);
            if (obj.has(JSON_CONTEXT))
                mContextUid = obj.getString(JSON_CONTEXT);
            if (obj.has(JSON_PARENT))
                mParentUid = obj.getString(JSON_PARENT);
            if (obj.has(JSON_FOLDER))
                mFolderUid = obj.getString(JSON_FOLDER);
            if (obj.has(JSON_TYPE))
                mType = obj.getInt(JSON_TYPE);
            if (obj.has(JSON_TAGS))
                mTags = obj.getJSONArray(JSON_TAGS);
            if (obj.has(JSON_ACTION))
                mAction = obj.getInt(JSON_ACTION);
            if (obj.has(JSON_STARRED))
                mStarred = obj.getInt(JSON_STARRED) == 1;
            if (obj.has(JSON_PRIORITY))
                mPriority = obj.getInt(JSON_PRIORITY);
            if (obj.has(JSON_PERCENT_COMPLETE))
                mPercentComplete = obj.getInt(JSON_PERCENT_COMPLETE);
            if (obj.has(JSON_SENSITIVITY))
                mSensitivity = obj.getInt(JSON_SENSITIVITY);
            // The completion date is parsed without a has-time flag, while the created date below
            // is always parsed with time.
            if (obj.has(JSON_DATE_COMPLETED))
                mDateCompleted = PIOUtils.stringToDate(obj.getString(JSON_DATE_COMPLETED));
            if (obj.has(JSON_NOTE))
                mNote = obj.getString(JSON_NOTE);
            if (obj.has(JSON_ICON))
                mIcon = PIOUtils.iconServerToDevice(obj.getString(JSON_ICON));
            if (obj.has(JSON_COLOR)) {
                mColor = obj.getString(JSON_COLOR);
            }
            if (obj.has(JSON_CREATED_DATE))
                mCreatedDate = PIOUtils.stringToDate(obj.getString(JSON_CREATED_DATE),
                        true);
            if (obj.has(JSON_FC_PRIORITY))
                mFCPriority = obj.getString(JSON_FC_PRIORITY);
            if (obj.has(JSON_SEQ))
                mSeq = obj.getInt(JSON_SEQ);
            // The recurrence is parsed against the due date, so this must stay after the
            // JSON_DUE_DATE read. When the JSON has no due date, mDueDate is still 0 here and the
            // Time passed is the epoch.
            if (obj.has(JSON_RECUR)) {
                Time t = new Time();
                t.set(mDueDate);
                mRecur = new ModelPIORecur(obj.getJSONObject(JSON_RECUR), t);
            }
            if (obj.has(JSON_URL))
                mURL = obj.getString(JSON_URL);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Serialize the task into JSON.
     * @return The JSON serialized model for the current task.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject ob = super.toJson();

        try {
            ob.put(JSON_CALENDAR, mCalendarUid);
            // A null or empty title is sent as "...", so this method never sends an empty title.
            ob.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            ob.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, mStartDateTime));
            ob.put(JSON_START_DATE_TIME, mStartDateTime ? 1 : 0);
            ob.put(JSON_DUE_DATE, PIOUtils.dateToString(mDueDate, mDueDateTime));
            ob.put(JSON_DUE_DATE_TIME, mDueDateTime ? 1 : 0);
            ob.put(JSON_CONTEXT, mContextUid);
            ob.put(JSON_PARENT, mParentUid);
            ob.put(JSON_FOLDER, mFolderUid);
            ob.put(JSON_TYPE, mType);
            ob.put(JSON_TAGS, mTags);
            ob.put(JSON_ACTION, mAction);
            ob.put(JSON_STARRED, mStarred ? 1 : 0);
            ob.put(JSON_PRIORITY, mPriority);
            ob.put(JSON_PERCENT_COMPLETE, mPercentComplete);
            ob.put(JSON_SENSITIVITY, mSensitivity);
            ob.put(JSON_DATE_COMPLETED, PIOUtils.dateToString(mDateCompleted));
            ob.put(JSON_NOTE, mNote);
            ob.put(JSON_ICON, mIcon);
            ob.put(JSON_COLOR, mColor);
            ob.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
            ob.put(JSON_FC_PRIORITY, mFCPriority);
            ob.put(JSON_SEQ, mSeq);
            ob.put(JSON_URL, mURL);
            // The recurrence type is only sent along with a recurrence. Without mRecur, neither
            // key is written.
            if (mRecur != null) {
                ob.put(JSON_RECUR, mRecur.toJson());
                ob.put(JSON_RECUR_TYPE, mRecurType);
            }
        } catch (Exception e) {
            // On failure, the object is returned with only the keys put so far.
            GardaZaLog.logError("PIA3", "", e);
        }
        return ob;
    }

    @Override
    public String getLogName() {
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "task";
    }

    public String getParentUid()
    {
        return mParentUid;
    }

    /* Android OS-specific code for reading/writing */
    public static final String[] PROJECTION_TASK = {
        "_id", // 0
        "_sync_id", // 1
        "calendar_id", // 2
        "title", // 3
        "startDate", // 4
        "endDate", // 5
        "startDateWithTime", // 6
        "endDateWithTime", // 7
        "contextId", // 8
        "folderId", // 9
        "parentId", // 10
        "task_type", // 11
        "action", // 12
        "starred", // 13
        "importance", // 14
        "progress", // 15
        "completed", // 16
        "createdDate", // 17
        "task_icon", // 18
        "task_color", // 19
        "note", // 20
        "rrule", // 21
        "recType", // 22
        "sensitivity", // 23
        "task_seq", // 24
        "fc_priority", // 25
        "url" // 26
    };

    /**
     * These operations are used after a server round trip. A created task gets the server uid as
     * _sync_id and is marked clean. An updated task is only marked clean. A delete removes only
     * rows that are both flagged deleted=1 and carry the given sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
    {
        @Override
        public ContentProviderOperation getCreatedOperation(long id, BasePIOModel p) {
            return ContentProviderOperation
                .newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                       .appendPath(p.mLocalId + "").build())
                       .withValue("_sync_id", p.mUid)
                       .withValue("dirty", 0)
                       .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel p) {
            return ContentProviderOperation
                .newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                       .appendPath(p.mLocalId + "").build())
                       .withValue("dirty", 0)
                       .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
            return ContentProviderOperation
                .newDelete(PIContract.PITasks.CONTENT_URI.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true").build())
                   .withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
                   .build();
        }

        @Override
        public String getAuthority() {
            return "com.gardaza.data";
        }
    };

    /**
     * Converts the passed-in task action value to the equivalent server value.
     * @param deviceAction The task action value, as specified on the device.
     * @return The task action value, as specified on the server.
     */
    public static int actionDeviceToServer(int deviceAction) {
        // Device and server action codes are numerically equal for 1 to 10. Any other value, such
        // as 11 or -1, becomes ACTION_PIO_NONE.
        switch (deviceAction) {
        case 1:
            return ACTION_PIO_NEXT_ACTION;
        case 2:
            return ACTION_PIO_ACTIVE;
        case 3:
            return ACTION_PIO_PLANNING;
        case 4:
            return ACTION_PIO_DELEGATED;
        case 5:
            return ACTION_PIO_WAITING;
        case 6:
            return ACTION_PIO_HOLD;
        case 7:
            return ACTION_PIO_POSTPONED;
        case 8:
            return ACTION_PIO_SOMEDAY;
        case 9:
            return ACTION_PIO_CANCELED;
        case 10:
            return ACTION_PIO_REFERENCE;
        default:
            return ACTION_PIO_NONE;
        }
    }

    /**
     * Converts the passed-in task action value to the equivalent device value.
     * @param serverAction The task action value, as specified on the server.
     * @return The task action value, as specified on the device.
     */
    public static int actionServerToDevice(int serverAction) {
        switch (serverAction) {
        case ACTION_PIO_NEXT_ACTION:
            return 1;
        case ACTION_PIO_ACTIVE:
            return 2;
        case ACTION_PIO_PLANNING:
            return 3;
        case ACTION_PIO_DELEGATED:
            return 4;
        case ACTION_PIO_WAITING:
            return 5;
        case ACTION_PIO_HOLD:
            return 6;
        case ACTION_PIO_POSTPONED:
            return 7;
        case ACTION_PIO_SOMEDAY:
            return 8;
        case ACTION_PIO_CANCELED:
            return 9;
        case ACTION_PIO_REFERENCE:
            return 10;
        default:
            return 0;
        }
    }

    /**
     * Converts the passed-in task priority value to the equivalent server value.
     * @param devicePriority The task priority value, as specified on the device.
     * @return The task priority value, as specified on the server.
     */
    public static int priorityDeviceToServer(int devicePriority) {
        // The device scale is 0 none, 1 low, 3 high and 4 top. 2 and any unlisted value map to
        // PRIORITY_PIO_MEDIUM; for example, 7 goes out as 10 and comes back as 2.
        switch (devicePriority) {
        case 0:
            return PRIORITY_PIO_NONE;
        case 1:
            return PRIORITY_PIO_LOW;
        case 3:
            return PRIORITY_PIO_HIGH;
        case 4:
            return PRIORITY_PIO_TOP;
        default:
            return PRIORITY_PIO_MEDIUM;
        }
    }

    /**
     * Converts the passed-in task priority value to the equivalent device value.
     * @param serverPriority The task priority value, as specified on the server.
     * @return The task priority value, as specified on the device.
     */
    public static int priorityServerToDevice(int serverPriority) {
        // This reverses priorityDeviceToServer. 10 and any unlisted server value come back as 2.
        switch (serverPriority) {
        case PRIORITY_PIO_NONE:
            return 0;
        case PRIORITY_PIO_TOP:
            return 4;
        case PRIORITY_PIO_HIGH:
            return 3;
        case PRIORITY_PIO_LOW:
            return 1;
        default:
            return 2;
        }
    }

    /**
     * Converts the passed-in recurrence type to the equivalent server value.
     * @param recurType The recurrence type value, as specified on the device.
     * @return The recurrence type, as specified on the server.
     */
    public static int recurDeviceToServer(int recurType) {
        // Codes 0 to 2 are the same on both sides. Any other device value is sent as
        // RECUR_PIO_REPEATING.
        switch (recurType) {
        case 1:
            return RECUR_PIO_REGENERATING;
        case 2:
            return RECUR_PIO_RESTARTING;
        }
        return RECUR_PIO_REPEATING;
    }

    /**
     * Converts the passed-in recurrence type to the equivalent device value.
     * @param recurType The recurrence type value, as specified on the server.
     * @return The recurrence type, as specified on the device.
     */
    public static int recurServerToDevice(int recurType) {
        // Any server value other than 1 or 2 comes back as 0.
        switch (recurType) {
        case RECUR_PIO_REGENERATING:
            return 1;
        case RECUR_PIO_RESTARTING:
            return 2;
        }
        return 0;
    }

    /**
     * Build a map of the tasks on the device, identified by sync_id.
     * @param cr The content resolver.
     * @return A map of task sync IDs to local task IDs.
     */
    public static BiMap<String, Long> buildTaskIndex(ContentResolver cr) {
        // Only tasks in the internal task calendar are indexed. The index maps sync id to local
        // _id.
        long taskCalendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalTaskCalendarUID");
        return SyncUtils.buildIndexAndCloseCursor(cr.query(PIContract.PITasks.CONTENT_URI,
                new String[] {
                        "_sync_id",
                        "_id"
                },
                "calendar_id=" + taskCalendarId,
                null,
                null));
    }

    /**
     * Gets an object that can create, update or delete a task operation based on the model.
     * @return A content provider operation creator.
     */
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Loads the fields from the passed-on content values into this model.
     * @param engine The sync engine.
     * @param cv The content values.
     * @param tag Boolean flag indicating whether this task is a template or not.
     * @return True if this is a newly-added task.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv, boolean tag) {
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        // A row with no sync id has never reached the server. It gets a new "PIA_"-prefixed random
        // UUID, and the method returns true so the caller adds it rather than updates it. The
        // generated uid is not written back to the row here.
        boolean newItem = TextUtils.isEmpty(mUid);
        if (newItem)
            mUid = "PIA_" + UUID.randomUUID().toString();
        mTitle = cv.getAsString("title");

        // These columns are unboxed directly, so each must be present and non-null in cv.
        mStarred = cv.getAsInteger("starred") == 1;
        mType = cv.getAsInteger("task_type");
        mAction = actionDeviceToServer(cv.getAsInteger("action"));
        mDateCompleted = cv.getAsLong("completed");
        mPriority = priorityDeviceToServer(cv.getAsInteger("importance"));
        mPercentComplete = cv.getAsInteger("progress");
        // Any nonzero completion date forces progress to 100, whatever value is stored.
        if (mDateCompleted != 0)
            mPercentComplete = 100;
        mStartDate = cv.getAsLong("startDate");
        mDueDate = cv.getAsLong("endDate");
        mStartDateTime = cv.getAsInteger("startDateWithTime").intValue() == 1;
        mDueDateTime = cv.getAsInteger("endDateWithTime").intValue() == 1;
        mCreatedDate = cv.getAsLong("createdDate");

        // 0 means no folder. An id missing from mFolderIndex is also sent as no folder (null).
        // Context and parent follow the same rule below.
        long folderId = cv.getAsLong("folderId");
        if (folderId != 0 && engine.mFolderIndex.containsValue(folderId))
            mFolderUid = engine.mFolderIndex.getKeyByValue(folderId);
        else
            mFolderUid = null;
        long contextId = cv.getAsLong("contextId");
        if (contextId != 0 && engine.mContextIndex.containsValue(contextId))
            mContextUid = engine.mContextIndex.getKeyByValue(contextId);
        else
            mContextUid = null;
        long taskId = cv.getAsLong("parentId");
        if (taskId != 0 && engine.mTaskIndex.containsValue(taskId))
            mParentUid = engine.mTaskIndex.getKeyByValue(taskId);
        else
            mParentUid = null;

        // The recurrence is rebuilt from the RFC 2445 rule relative to the start date. recType is
        // only read when a rule exists.
        if (cv.get("rrule") != null) {
            mRecur = ModelPIORecur.fromRfc2445(engine.mCtx, mStartDate, cv.getAsString("rrule"));
            mRecurType = recurDeviceToServer(cv.getAsInteger("recType"));
        } else {
            mRecur = null;
        }

        mIcon = cv.getAsString("task_icon");
        mColor = getServerColor(cv.getAsInteger("task_color"));
        mNote = cv.getAsString("note");

        mSensitivity = sensitivityDeviceToServer(cv.getAsInteger("sensitivity"));

        mSeq = cv.getAsInteger("task_seq");
        mFCPriority = cv.getAsString("fc_priority");

        mTags = loadTagsFromDevice(engine, mLocalId, tag);
        mURL = cv.getAsString("url");

        return newItem;
    }

    /**
     * Saves the fields from this model to the passed-in content values.
     * @param engine The sync engine.
     * @param cv The content values.
     */
    public void saveToDevice(PIOSyncEngine engine, ContentValues cv) {
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);
        cv.put("title", mTitle);

        cv.put("starred", mStarred ? 1 : 0);
        cv.put("task_type", mType);
        cv.put("action", actionServerToDevice(mAction));
        cv.put("completed", mDateCompleted);
        cv.put("importance", priorityServerToDevice(mPriority));
        cv.put("progress", mPercentComplete);
        // A zero date is stored as 0 and its WithTime column is not written, so an update leaves
        // the existing flag in place.
        if (mStartDate != 0) {
            cv.put("startDate", mStartDate);
            cv.put("startDateWithTime", mStartDateTime ? 1 : 0);
        } else {
            cv.put("startDate", 0);
        }
        if (mDueDate != 0) {
            cv.put("endDate", mDueDate);
            cv.put("endDateWithTime", mDueDateTime ? 1 : 0);
        } else {
            cv.put("endDate", 0);
        }
        // A zero created date is not written, so an update keeps the value already on the device.
        if (mCreatedDate != 0) {
            cv.put("createdDate", mCreatedDate);
        }
        // A uid that is empty or unknown to the index is stored as 0, meaning none. The same holds
        // for context and parent.
        if (!TextUtils.isEmpty(mFolderUid) && engine.mFolderIndex.containsKey(mFolderUid)) {
            cv.put("folderId", engine.mFolderIndex.get(mFolderUid));
        } else {
            cv.put("folderId", 0);
        }
        if (!TextUtils.isEmpty(mContextUid) && engine.mContextIndex.containsKey(mContextUid)) {
            cv.put("contextId", engine.mContextIndex.get(mContextUid));
        } else {
            cv.put("contextId", 0);
        }
        if (!TextUtils.isEmpty(mParentUid) && engine.mTaskIndex.containsKey(mParentUid)) {
            cv.put("parentId", engine.mTaskIndex.get(mParentUid));
        } else {
            cv.put("parentId", 0);
        }
        if (mRecur != null) {
            cv.put("rrule", mRecur.toRfc2445(engine.mCtx));
            cv.put("recType", recurServerToDevice(mRecurType));
        } else {
            // Clearing the rule leaves recType as it was.
            cv.putNull("rrule");
        }
        cv.put("task_icon", mIcon);
        cv.put("task_color", getDeviceColor(mColor));
        cv.put("note", mNote);

        cv.put("sensitivity", sensitivityServerToDevice(mSensitivity));

        cv.put("task_seq", mSeq);
        cv.put("fc_priority", mFCPriority);

        cv.put("url", mURL);
    }

    /**
     * Saves the tags set on this model to the device.
     * @param engine The sync engine.
     * @param taskId The device task ID.
     * @param tags The JSON-based set of tags.
     * @param existingMap Previous task-to-tag mapping that can be used
     * for updating already-persisted/synced task tags.
     * @param isTemplate Flag set to true to indicate if this task is a template.
     */
    static protected void saveTagsToDevice(PIOSyncEngine engine,
            long taskId,
            PIJSONArray tags,
            HashMap<Long, ArrayList<Long>> existingMap,
            boolean isTemplate) {
        // Tag names not present in mTagIndex are dropped. An element that cannot be read as a
        // string is logged and skipped.
        ArrayList<Long> deviceTagIds = new ArrayList<Long>();
        if (tags != null) {
            int tagCount = tags.length();
            for (int i = 0; i < tagCount; i++) {
                try {
                    String tagName = tags.getString(i);
                    if (engine.mTagIndex.containsKey(tagName)) {
                        long tagId = engine.mTagIndex.get(tagName);
                        deviceTagIds.add(tagId);
                    }
                } catch (PIJSONException e) {
                    GardaZaLog.logError("PIA3", "", e);
                }
            }
        }

        // existingMap gives the tag ids already linked to this task. A task missing from the map
        // is treated as having no links.
        ArrayList<Long> serverTagIds;
        if (existingMap.containsKey((Long)taskId)) {
            serverTagIds = existingMap.get((Long)taskId);
        } else {
            serverTagIds = new ArrayList<Long>();
        }
        ContentResolver cr = engine.mCtx.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Links that are wanted but not yet stored are inserted, and stored links that are no
        // longer wanted are deleted. Both steps match on the template flag, so template and
        // non-template links stay separate.
        for (long serverTagId : deviceTagIds) {
            if (!serverTagIds.contains(serverTagId)) {
                ContentValues cv = new ContentValues();
                cv.put("tag_id", serverTagId);
                cv.put("task_id", taskId);
                cv.put("is_template", isTemplate ? 1 : 0);
                ops.add(ContentProviderOperation
                        .newInsert(PIContract.PITasksTags.CONTENT_URI)
                        .withValues(cv)
                        .build());
            }
        }
        for (long serverTagId : serverTagIds) {
            if (!deviceTagIds.contains(serverTagId)) {
                ops.add(ContentProviderOperation
                        .newDelete(PIContract.PITasksTags.CONTENT_URI)
                        .withSelection("tag_id" + "=" + serverTagId
                                + " AND " + "task_id" + "=" + taskId
                                + " AND " + "is_template" + "=" + (isTemplate ? 1 : 0), null)
                                .build());
            }
        }

        // When there are no changes, no batch is issued. A failing batch is logged and the method
        // returns normally.
        try {
            if (ops.size() != 0)
                cr.applyBatch("com.gardaza.data", ops);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    /**
     * Loads the tags for this task from the device.
     * @param engine The sync engine.
     * @param taskId The ID of this task.
     * @param isTemplate Flag set to true to indicate if this task is a template.
     */
    protected PIJSONArray loadTagsFromDevice(PIOSyncEngine engine, long taskId, boolean isTemplate) {
        PIJSONArray tags = null;
        ContentResolver cr = engine.mCtx.getContentResolver();
        Cursor cur =  cr.query(PIContract.PITasksTags.CONTENT_URI,
                new String[] { "tag_id" },
                "task_id" + "=" + taskId
                + " AND " + "is_template" + "=" + (isTemplate ? 1 : 0),
                null,
                null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                tags = new PIJSONArray();
                do {
                    long tagId = cur.getLong(0);
                    if (engine.mTagIndex.containsValue((Long)tagId)) {
                        String tagName = engine.mTagIndex.getKeyByValue((Long)tagId);
                        tags.put(tagName);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        // No tags is reported as null rather than an empty array. This matches the null mTags a
        // task has after parsing JSON without tags.
        if(tags != null && tags.length() == 0)
        {
            tags = null;
        }
        return tags;
    }

    /**
     * Synchronize local device tasks with those from the server.
     * @param engine The GardaZa sync engine.
     */
    public static void syncTasks(PIOSyncEngine engine) {
        ContentResolver cr = engine.mCtx.getContentResolver();
        long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalTaskCalendarUID");
        // Without the internal task calendar there is nowhere to store tasks, so the sync stops
        // before any network call.
        if (calendarId == 0) {
            Log.d("PIA3",
                    "ModelPIOTask.syncTasks() Stopping early, no task calendar id");
            return;
        }

        Log.d("PIA3", "ModelPIOTask.syncTasks() Retrieving tasks");

        // mLastServerChange 0 means no earlier sync. On that first run, server deletions are not
        // fetched and device deletions are not sent.
        boolean initialSync = engine.mAccount.mLastServerChange == 0;

        // With a nonzero mLastServerChange, only changes after that point are requested.
        ArrayList<ModelPIOTask> serverTasks = PIONetUtils.getTasks(engine.mCtx, engine.mSessionInfo,
                engine.mAccount.mLastServerChange, engine.mErrorContext);
        if(!initialSync)
        {
            ArrayList<String> deleteTasks = PIONetUtils.getDeletedTasks(engine.mCtx
                    , engine.mSessionInfo
                    , engine.mAccount.mLastServerChange
                    , engine.mErrorContext);
            engine.endSession(deleteTasks);

            Log.d("PIA3",
                    "ModelPIOTask.syncTasks() Deleting " + ((deleteTasks != null) ? deleteTasks.size() : 0)
                    + " tasks on device");
            for(String uid : deleteTasks)
            {
                // Deletion is limited to the task calendar, so a row with the same sync id
                // elsewhere is not touched.
                cr.delete(PIContract.PITasks.CONTENT_URI, "_sync_id"+" = ? AND "+"calendar_id"+"="+calendarId, new String[]{uid});
            }
    	}
        engine.endSession(serverTasks);

        // Only non-template links (is_template=0) are indexed, matching the false template flag
        // syncServerToDevice passes when saving tags.
        HashMap<Long, ArrayList<Long>> existingTagsMap = SyncUtils.buildTagIndex(
        		engine.mCtx.getContentResolver(),
        		PIContract.PITasksTags.CONTENT_URI,
        		"task_id",
        		"tag_id",
        		"is_template" + "=0");

        // Parents must exist locally before their subtasks. Top-level server tasks are written
        // first, then the task index is rebuilt from the database, and only then are subtasks
        // written. saveToDevice resolves mParentUid through mTaskIndex, so without the rebuild a
        // parent inserted in the first pass would not be found and the subtask would get parentId
        // 0.
        syncServerToDevice(engine, cr, serverTasks, calendarId, true, existingTagsMap);
        engine.mTaskIndex = buildTaskIndex(cr);
        syncServerToDevice(engine, cr, serverTasks, calendarId, false, existingTagsMap);
        engine.startSession();
        ArrayList<ParcelableEntity> deviceTasks = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK,
                engine.mAccount.mTaskCalendarId);

        ArrayList<String> deletedTaskUids = new ArrayList<String>();
        if(!initialSync)
        {
	        for (String uid : SyncUtils.getDeletedTasks(cr, engine.mAccount.mTaskCalendarId))
	            deletedTaskUids.add(uid);
	        PIONetUtils.deleteTasks(engine.mCtx, engine.mSessionInfo, deletedTaskUids,
	        		engine.mErrorContext, engine.mAccount.mId);
        }
        // Outgoing tasks use the same two-pass order. Top-level tasks go first, then mTaskIndex is
        // rebuilt from the database, so loadFromDevice on a subtask resolves its parent against
        // the stored state left by the first pass.
        syncDeviceToServer(engine, cr, deviceTasks, true);
        engine.mTaskIndex = buildTaskIndex(cr);
        syncDeviceToServer(engine, cr, deviceTasks, false);
    }

    /**
     * Writes the tasks received from the server to the device, inserting new
     * ones and updating those already present, then stores their tags.
     *
     * @param engine The sync engine.
     * @param cr The content resolver.
     * @param serverTasks List of the tasks received from the server.
     * @param calendarId The device calendar ID that should be used for the given serverTasks.
     * @param topLevel True to handle only tasks without a parent, false to handle only subtasks.
     * @param existingMap Hash map of task IDs mapped to a collection of task tag IDs.
     */
    static private void syncServerToDevice(PIOSyncEngine engine,
            ContentResolver cr,
            ArrayList<ModelPIOTask> serverTasks,
            long calendarId,
            boolean topLevel,
            HashMap<Long, ArrayList<Long>> existingMap) {

        for (ModelPIOTask s : serverTasks) {
            // Selects the tasks for this pass. With topLevel true, only tasks whose parent uid is
            // null or empty are handled; with topLevel false, only subtasks. Every server task
            // falls in exactly one of the two passes.
            if (topLevel != TextUtils.isEmpty(s.mParentUid))
                continue;
            long localId = 0;
            Cursor cur = cr.query(PIContract.PITasks.CONTENT_URI,
                    new String[] {
                        "_id"
                    },
                    "_sync_id" + " = ? AND " + "calendar_id" + "=" + calendarId,
                    new String[] {
                        s.getUid()
                    },
                    null);
            if(cur != null)
            {
            	// A row that already carries this sync id in the task calendar is updated in
            	// place. In the fallback, a local row is adopted only if its title, startDate and
            	// endDate all match exactly. saveToDevice then stamps the server sync id on it, so
            	// the task is not inserted a second time.
            	if(cur.getCount() > 0)
            	{
	                cur.moveToFirst();
	                localId = cur.getLong(0);
            	}
            	else
            	{
            		// No match by sync id; fall back to matching by title and dates.
            		Cursor cur2 = cr.query(PIContract.PITasks.CONTENT_URI,
                            new String[] {
                                "_id"
                            },
                            "title"+"=? AND "
                            + "calendar_id" + "=" + calendarId
            		        + " AND "+"startDate"+"="+s.mStartDate
            		        + " AND "+"endDate"+"="+s.mDueDate
            		        + " AND ("+"_sync_id"+" IS NULL OR "+"_sync_id"+" = '')",
                            new String[] {s.mTitle},
                            null);
            		// If several rows match, the first row returned is used.
            		if(cur2 != null)
            		{
            			if(cur2.getCount() > 0)
            			{
            				cur2.moveToFirst();
            				localId = cur2.getLong(0);
            			}
            			cur2.close();
            		}
            	}
            	cur.close();
            }

            ContentValues cv = new ContentValues();
            // saveToDevice sets _sync_id and dirty 0. calendar_id is added afterwards because
            // saveToDevice never writes it.
            s.saveToDevice(engine, cv);
            cv.put("calendar_id", calendarId);
            // Writes carry caller_is_syncadapter=true, the same query parameter the operations in
            // msUpdater use.
            Uri contentUri = PIContract.PITasks.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();
            String debugStr = (cv.containsKey("title")) ? cv.getAsString("title") : "";
            if (localId == 0) {
                Log.d("PIA3",
                        "ModelPIOTask.syncServerToDevice() Adding task: " + debugStr);
                // insert may return null. In that case localId stays 0 and storing tags below is
                // skipped.
                Uri uri = cr.insert(contentUri, cv);
                if (uri != null)
                    localId = Long.parseLong(uri.getLastPathSegment());
            } else {
                Log.d("PIA3",
                        "ModelPIOTask.syncServerToDevice() Updating task: " + debugStr);
                cr.update(contentUri.buildUpon().appendPath(localId + "").build(),
                        cv,
                        null,
                        null);
            }

            if (localId != 0)
                saveTagsToDevice(engine, localId, s.mTags, existingMap, false);
        }
    }

    /**
     * Sends the tasks modified on the device to the server, adding new ones
     * and updating those that already have a sync id.
     *
     * @param engine The sync engine.
     * @param cr The content resolver.
     * @param deviceTasks List of the modified tasks on the device.
     * @param topLevel True to handle only tasks without a parent, false to handle only subtasks.
     */
    private static void syncDeviceToServer(PIOSyncEngine engine, ContentResolver cr,
            ArrayList<ParcelableEntity> deviceTasks,
            boolean topLevel) {
        boolean newItem;
        ArrayList<ModelPIOTask> addedTasks = new ArrayList<ModelPIOTask>();
        ArrayList<ModelPIOTask> updatedTasks = new ArrayList<ModelPIOTask>();
        for (ParcelableEntity deviceTask : deviceTasks) {
            // Applies the same per-pass filter to device rows, where parentId 0 means no parent.
            // The column is unboxed here, so it must be present in every row.
            if(topLevel != (0 == deviceTask.getEntityValues().getAsLong("parentId")))
                continue;
            ModelPIOTask task = new ModelPIOTask();
            newItem = task.loadFromDevice(engine, deviceTask.getEntityValues(), false);
            // Every outgoing task gets the internal task calendar uid, whatever calendar its row
            // names.
            task.mCalendarUid = "InternalTaskCalendarUID";
            if (newItem)
                addedTasks.add(task);
            else
                updatedTasks.add(task);
        }
        // New and changed tasks of the current pass are sent in two separate calls.
        PIONetUtils.addTasks(engine.mCtx, engine.mSessionInfo, addedTasks, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateTasks(engine.mCtx, engine.mSessionInfo, updatedTasks, engine.mErrorContext, engine.mAccount.mId);
    }

}
