/*
 * Static task actions for the app's screens. Some open the task editor or a picker with
 * startActivityForResult; others write changes straight to the task provider: tasks, reminders,
 * locations, tag links, attachments and templates. Pickers get the task id as "cookie", and the
 * process* and edit/set methods that take raw values apply what the picker returned. Multi-row
 * changes are gathered into ContentProviderOperation lists and applied as one batch on the
 * "com.gardaza.data" authority, and many writes then call Sync.triggerSync. Completing a repeating
 * task inserts a copy for its next occurrence before the original is marked done. Deletes offer
 * undo through a toast, and folder, context and parent changes first require every selected task
 * to share one account.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Entity.NamedContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.alerts.AlertTask;
import com.gardaza.contract.provider.PIContract.PIAttachments;
import com.gardaza.contract.provider.PIContract.PICalendars;
import com.gardaza.contract.provider.PIContract.PILocations;
import com.gardaza.contract.provider.PIContract.PIReminders;
import com.gardaza.contract.provider.PIContract.PITaskEntity;
import com.gardaza.contract.provider.PIContract.PITaskTemplates;
import com.gardaza.contract.provider.PIContract.PITasks;
import com.gardaza.contract.provider.PIContract.PITasksTags;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.shared.UtilsText;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.activities.IconSelectionActivity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.Utils.IntegerArg;
import com.gardaza.shared.Utils.LongArg;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.sync.Sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Has only static methods and no fields, so each call depends only on its arguments, Prefs and
 * what the content resolver returns.
 */
public class ActionTask {

    
    /**
     * A day of 0 or less makes the five-argument overload use today's Julian day; the log line
     * only records the day that was passed in.
     */
    public static void newTask(final BaseActivity activity, final ModelTask.TaskFilter taskFilter, int day)
    {
        GardaZaLog.logError("selected day", "=> " + day);
        newTask(activity, taskFilter, day, 0, null);
    }
    
    /**
     * Day 0 and contact 0 both mean "not given", so the editor opens on today with no contact or
     * title extras.
     */
    public static void newTask(final BaseActivity activity, final ModelTask.TaskFilter taskFilter)
    {
        newTask(activity, taskFilter, 0, 0, null);
    }
    
    /**
     * Runs three gates in order: a task calendar must exist, then the basic tasks limit, then the
     * demo limit on PITasks. It returns without opening the editor as soon as one fails. After
     * that it adds the filter, contact and title extras only when they are present (non-null
     * filter, non-zero contact, non-null title). It always adds a day, and it opens the editor
     * with request code 200, which the calling activity's result handler must recognise.
     */
    public static void newTask(
        final BaseActivity activity, final ModelTask.TaskFilter taskFilter, int day, long contactId,
        final String title)
    {
        if (!checkForDefaultCalendar(activity)) return;
        if (!MainActivityUtils.checkBasicTasksLimit(activity)) return;
        if (!MainActivityUtils.checkDemoLimit(activity, PITasks.CONTENT_URI)) return;
        
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        if (taskFilter != null) {
            intent.putExtra("filter", taskFilter.toString());
        }
        if (contactId != 0) {
            intent.putExtra("contactId", contactId);
        }
        if (title != null) {
            intent.putExtra("title", title);
        }
        // Zero or a negative day means no day was chosen, so the editor gets today's Julian day;
        // for example, day -1 becomes today.
        if (day <= 0) {
            day = UtilsDate.getTodayJulianDay();
        }
        intent.putExtra("day", day);
        
        // A stored default template id of 0 means none is set; any other id is passed as
        // "applyTemplate" for the editor to merge into the new task.
        long templateId = Prefs.getInstance(activity).getLong("defaultTaskTemplate");
        if (templateId != 0) {
            intent.putExtra("applyTemplate", templateId);
        }
        
        activity.startActivityForResult(intent, 200);
    }

    /**
     * Goes to the four-int overload with -1 for minutes and duration, values that overload treats
     * as "not given" and leaves out of the intent.
     */
    public static void newTask(final BaseActivity activity, int day)
    {
        newTask(activity, day, -1, -1);
    }

    /**
     * The null filter and 0 day and contact fall through to the defaults of the five-argument
     * overload, so only the title is preset.
     */
    public static void newTask(final BaseActivity activity, final String title)
    {
        GardaZaLog.logInfo("PIA3", "New task with title");
        newTask(activity, null, 0, 0, title);
    }
    
    /**
     * Hands the editor a ready-made model holding only the title instead of a day or template.
     * Only the calendar check runs here, not the tasks or demo limits.
     */
    public static void newTaskNoSave(final Activity activity, final String title)
    {
        if (!checkForDefaultCalendar(activity)) return;
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        ParcelableEntity model = new ParcelableEntity();
        model.getEntityValues().put("title", title);
        intent.putExtra("model", model);
        activity.startActivityForResult(intent, 200);        
    }
    
    /**
     * Uses the contact's row id as the "contactId" extra, so a contact with mId 0 opens the editor
     * as if no contact were given.
     */
    public static void newTask(final BaseActivity activity, final ModelContact contact)
    {
        newTask(activity, null, 0, contact.mId, null);
    }
    
    /**
     * Returns false only after it has shown the "no accounts" dialog. It also repairs the
     * "defaultTaskCalendar" preference so that it names a calendar that still exists.
     */
    public static boolean checkForDefaultCalendar(Activity activity)
    {
        Prefs prefs = Prefs.getInstance(activity);
        long defaultTaskCalendar = prefs.getLong("defaultTaskCalendar");
        
        ContentResolver contentResolver = activity.getContentResolver();
        try {
            // The sort key _id!=default is 0 for the saved default, so that calendar comes first
            // if it still exists. Otherwise the first item_type=0 calendar wins, with visible ones
            // first. Example: the saved default is 4 and calendars 2 and 4 exist, so 4 is kept; if
            // 4 was removed, 2 is saved instead.
            Cursor cursor = contentResolver.query(
                PICalendars.CONTENT_URI,
                new String[] { "_id" },
                "item_type=0",
                null,
                "_id!=" + defaultTaskCalendar + ", visible DESC");
            // A null cursor skips the refresh, so a non-zero saved id still passes even though it
            // was not checked.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    defaultTaskCalendar = cursor.getLong(0);
                    prefs.setLong("defaultTaskCalendar", defaultTaskCalendar);
                } else {
                    defaultTaskCalendar = 0;
                }
                cursor.close();
            }
            
            // No task calendar found means there is nowhere to save a task.
            if (defaultTaskCalendar == 0) {
                Utils.showOkDialog(activity, R.string.title_no_accounts, R.string.message_no_accounts);
                return false;
            }
        } catch (Exception e) {
            // A failed query is only logged and the method goes on to return true, so the caller
            // still opens its editor.
            Log.e("PIA3", "ActionTask.checkForDefaultCalendar()", e);
        }
        
        return true;
    }

    /**
     * Opens the editor in template mode for a new template. Only the calendar check runs; the task
     * and demo limits do not apply to templates.
     */
    public static void newTemplate(final Activity activity)
    {
        if (!checkForDefaultCalendar(activity)) return;
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        intent.putExtra("templateEdit", true);
        activity.startActivityForResult(intent, 200);        
    }

    /**
     * Runs the calendar and demo checks but not the basic tasks limit. Minutes and duration are
     * added only when they are not -1, so a day-only call leaves the editor's own time defaults in
     * place.
     */
    public static void newTask(final Activity activity, int day, int minutes, int duration)
    {
        if (!checkForDefaultCalendar(activity)) return;
        if (!MainActivityUtils.checkDemoLimit(activity, PITasks.CONTENT_URI)) return;
        
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        if (day <= 0) {
            day = UtilsDate.getTodayJulianDay();
        }
        intent.putExtra("day", day);
        if (minutes != -1) {
            intent.putExtra("minutes", minutes);
        }
        if (duration != -1) {
            intent.putExtra("duration", duration);
        }
        
        long templateId = Prefs.getInstance(activity).getLong("defaultTaskTemplate");
        if (templateId != 0) {
            intent.putExtra("applyTemplate", templateId);
        }
        
        activity.startActivityForResult(intent, 200);
    }

    /**
     * Opening by "rowId" makes the editor load and update that stored task instead of creating
     * one.
     */
    public static void edit(final Activity activity, long taskId)
    {
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        intent.putExtra("rowId", taskId);
        activity.startActivityForResult(intent, 200);
    }
    
    /**
     * Same row id handoff as edit, with "templateEdit" set so the editor treats the row as a
     * template.
     */
    public static void editTemplate(final Activity activity, long taskId)
    {
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        intent.putExtra("rowId", taskId);
        intent.putExtra("templateEdit", true);
        activity.startActivityForResult(intent, 200);        
    }

    /**
     * Merges a template into a task that is being created, in memory only; nothing is written to
     * the provider. Title and note are kept when the target already has them. The listed columns
     * come from the template. Child rows of three kinds are re-parented for insert, and open
     * checklist items are read from the provider.
     */
    public static void applyTemplate(
        Context context, ParcelableEntity target, ParcelableEntity template)
    {
        ContentValues templateValues = template.getEntityValues();
        ContentValues targetValues = target.getEntityValues();
        
        String title = templateValues.getAsString("title");
        String oldTitle = targetValues.getAsString("title");
        // An empty or missing title counts as unset, so a title typed by the user before the
        // template is applied survives.
        if (TextUtils.isEmpty(oldTitle)) {
            targetValues.put("title", title);
        }
        
        String note = templateValues.getAsString("note");
        String oldNote = targetValues.getAsString("note");
        if (TextUtils.isEmpty(oldNote)) {
            targetValues.put("note", note);
        }
       
        // These columns are handed to Utils.putContentValues with the target first and the
        // template second. The list does not include dates, completion or reminders.
        Utils.putContentValues(targetValues, templateValues, new String[] {
            "calendar_id",
            "parentId",
            "contextId",
            "folderId",
            "starred",
            "action",
            "importance",
            "progress",
            "rrule",
            "recType",
            "task_icon",
            "task_color",
            "sensitivity",
            "fc_priority",
            "task_type",
            "url",
        });
        
        // Each child row is copied, and its _id is dropped so that saving the target inserts new
        // rows rather than pointing at the template's rows.
        for (NamedContentValues ncv : template.getSubValues()) {
            ContentValues values = new ContentValues(ncv.values);
            if (values.containsKey("_id")) {
                values.remove("_id");
            }
            // Attachments get parent_type 3 and locations parent_type 1, the same parent types
            // editAttachments and editLocations use for tasks. Only attachments, locations and tag
            // links are carried over; any other child rows of the template are ignored.
            if (ncv.uri.equals(PIAttachments.CONTENT_URI)) {
                values.remove("parent_id");
                values.put("parent_type", 3);
                target.addSubValue(PIAttachments.CONTENT_URI, values);
            } else if (ncv.uri.equals(PILocations.CONTENT_URI)) {
                values.remove("parent_id");
                values.put("parent_type", 1);
                target.addSubValue(PILocations.CONTENT_URI, values);
            } else if (ncv.uri.equals(PITasksTags.CONTENT_URI)) {
                // Tag links are added only when the target does not already hold that tag_id, so a
                // tag picked by the user and also found in the template appears once. A link
                // without tag_id fails on unboxing and is dropped by the catch.
                try {
                    values.remove("task_id");
                    values.put("is_template", 0);
                    ArrayList<ContentValues> cvs = target.getSubValues(PITasksTags.CONTENT_URI);
                    
                    boolean found = false;
                    long tagId = values.getAsLong("tag_id");
                    
                    for (ContentValues cv : cvs) {
                        if (tagId == cv.getAsLong("tag_id")) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        target.addSubValue(PITasksTags.CONTENT_URI, values);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
        
        // checklist: copy the template's open items
        if (targetValues.getAsInteger("task_type") == 1)
        {
            // The checklist step runs only when the merged task_type is 1. It needs the template's
            // own _id, and an unsaved template without one skips it.
            String templateId = templateValues.getAsString("_id");
            if (templateId == null) {
                return;
            }
            
            // Only open (completed=0) child template rows are read, and each title becomes one
            // checklist entry under TaskEditorActivity.CHECKLIST_CONTENT_URI.
            Cursor cursor = context.getContentResolver().query(
                PITaskTemplates.CONTENT_URI,
                new String[] { "_id", "title" },
                "parentId=" + templateId + " AND completed=0",
                null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("text", cursor.getString(1));
                    target.addSubValue(TaskEditorActivity.CHECKLIST_CONTENT_URI, cv);
                }
                cursor.close();
            }
        }
    }

    /**
     * Opens the editor on an unsaved copy of a stored task. It loads the full entity with its
     * child rows and strips row ids, sync fields and view fields, so saving inserts a new task
     * rather than changing the old one.
     */
    public static void copy(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        ParcelableEntity model = PIContractUtils.getTask(activity, null, task.mId);
        ActionUtils.deleteIds(model);
        PIContractUtils.removeTaskSyncFields(model);
        PIContractUtils.removeTaskViewFields(model.getEntityValues());
        
        // A checklist (task_type 1) keeps its items as separate child task rows. The copy rebuilds
        // them from the open children's titles; completed items are left out.
        if (model.getEntityValues().getAsInteger("task_type") == 1)
        {
            Cursor cursor = activity.getContentResolver().query(
                PITasks.CONTENT_URI,
                new String[] { "title" },
                "parentId=" + task.mId + " AND completed=0",
                null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("text", cursor.getString(0));
                    model.addSubValue(TaskEditorActivity.CHECKLIST_CONTENT_URI, values);
                }
                cursor.close();
            }
        }
        else {
            // Other task types only record the source id as "copiedFrom" for the editor.
            intent.putExtra("copiedFrom", task.mId);
        }
        
        intent.putExtra("model", model);
        activity.startActivityForResult(intent, 200);
    }

    /**
     * Passes the whole stored task, with its child rows, to the event editor under "task"; request
     * code 201 separates this result from task-editor results.
     */
    public static void convertToEvent(Activity activity, ModelTask task)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, task.mId);
        Intent intent = new Intent(activity, EventEditorActivity.class);
        intent.putExtra("task", model);
        activity.startActivityForResult(intent, 201);        
    }

    /**
     * Prefills a subtask with the parent's calendar, id and folder. The parent is loaded from the
     * provider, so a failed load or a missing task_type ends in the catch with only a log entry.
     */
    public static void newChild(Activity activity, ModelTask task)
    {
        try {
            Intent intent = new Intent(activity, TaskEditorActivity.class);
            ParcelableEntity model = new ParcelableEntity();
            model.getEntityValues().put("calendar_id", task.mCalendarId);
            model.getEntityValues().put("parentId", task.mId);
            model.getEntityValues().put("folderId", task.mFolderId);
            
            ParcelableEntity parentTask = PIContractUtils.getTask(activity, null, task.mId);
            // The child inherits the parent's task_type, so items added under a checklist are
            // checklist items.
            int taskType = parentTask.getEntityValues().getAsInteger("task_type");

            model.getEntityValues().put("task_type", taskType);
            // Checklist items carry no importance and no dates; the zero dates and zero WithTime
            // flags keep the editor from filling in defaults.
            if (taskType == 1) {
                model.getEntityValues().put("importance", 0);
                model.getEntityValues().put("startDate", 0L);
                model.getEntityValues().put("startDateWithTime", 0);
                model.getEntityValues().put("endDate", 0L);
                model.getEntityValues().put("endDateWithTime", 0);
            }
            intent.putExtra("model", model);
            activity.startActivityForResult(intent, 200);        
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "ActionTask.newChild()", e);
        }
    }
    
    /**
     * Opens the date picker preset to the task's date, or today when the task has none. allowEmpty
     * lets the user clear the date: the picker then returns 0, which justMove treats as removing
     * both dates.
     */
    public static void move(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, DateTimeSelectionActivity.class);
        intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_PICKER);
        intent.putExtra("allowEmpty", true);
        intent.putExtra(
            "date1",
            task.getDate() == 0? UtilsDate.getToday() : task.getDate());
        // The cookie comes back in the picker's result Bundle and is used by processMove as the
        // task's row id.
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 501);
    }
    
    /**
     * Applies a date-picker result to the single task named by "cookie". justMove already triggers
     * a sync for non-zero dates, and the extra trigger here also covers a cleared date, which does
     * not sync inside justMove.
     */
    public static void processMove(Activity activity, Bundle values)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(values.getString("cookie"));
        justMove(activity, ids, values.getLong("date1"));
        Sync.triggerSync(activity, "account_type!=0");
    }

    /**
     * Toggles a task's completion from the main view, asking first when a parent or children are
     * affected. onChange runs after every change, but not when the user declines a dialog.
     * Reopening a task whose parent is complete can also reopen the parent; completing a task with
     * open children can also complete those children.
     */
    public static void completeFromMainView(
        final Context context, final ModelTask task, final Runnable onChange)
    {
        ContentResolver contentResolver = context.getContentResolver();
        final ContentResolver cr = contentResolver;
        
        if (task.isCompleted())
        {
            boolean hasCompletedParent = false;
            
            // Only a task with a parent needs the check. COUNT(*) is 1 when that parent row exists
            // and is completed, and 0 otherwise.
            if (task.mParentId != 0) {
            
                Cursor cursor = contentResolver.query(
                    PITasks.CONTENT_URI,
                    new String[] { "COUNT(*)" },
                    "completed!=0 AND _id=" + task.mParentId,
                    null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hasCompletedParent = (cursor.getInt(0) == 0 ? false : true);
                    }
                    cursor.close();
                }
            }
            
            // Without a completed parent the task is simply reopened. setCompleted with 0 also
            // resets progress to 0.
            if (!hasCompletedParent) {
                setCompleted(context, task, 0);
                if (onChange != null) {
                    onChange.run();
                }
            }
            else {
                // With a completed parent the user is asked first. On "yes" the task is reopened
                // and then the parent row is updated directly to completed 0 and progress 0;
                // declining leaves both unchanged.
                Utils.showYesNoDialog(
                    context, 
                    R.string.title_activate_task,
                    R.string.message_has_completed_parent,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActionTask.setCompleted(context, task, 0);
                            ContentValues values = new ContentValues();
                            values.put("completed", 0L);
                            values.put("progress", 0);
                            cr.update(
                                PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mParentId).build(),
                                values,
                                null, null);
                            if (onChange != null) {
                                onChange.run();
                            }
                        }
                    });
            }
        } 
        else 
        {
            // Counts only open direct children. Completed children and grandchildren do not
            // trigger the dialog.
            int children = 0;
            Cursor cursor = contentResolver.query(
                PITasks.CONTENT_URI,
                new String[] { "COUNT(*)" },
                "completed=0 AND parentId=" + task.mId,
                null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    children = cursor.getInt(0);
                }
                cursor.close();
            }
            
            // With no open children, completion is stamped with the current time and setCompleted
            // handles any repeat.
            if (children == 0) {
                setCompleted(context, task, System.currentTimeMillis());
                if (onChange != null) {
                    onChange.run();
                }
            } else {
                // complete children
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setInverseBackgroundForced(true);
                b.setTitle(R.string.title_complete_task);
                // One open child uses a fixed message; more use a template that takes the count,
                // for example 3 gives the plural text filled with 3.
                if (children == 1) {
                    b.setMessage(R.string.message_has_active_child);
                } else {
                    b.setMessage(
                        String.format(
                            context.getString(R.string.message_has_active_children_template),
                            children));
                }
                // On "yes" the parent is completed first. The open children are then re-queried
                // rather than reusing the earlier count, so the set matches the provider at the
                // moment of the tap.
                b.setPositiveButton(R.string.button_yes, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionTask.setCompleted(context, task, System.currentTimeMillis());
                        ContentValues values = new ContentValues();
                        // The full task projection is needed because setCompleted reads repeat and
                        // date fields from each child model.
                        Cursor cursor = cr.query(
                            PITasks.CONTENT_URI,
                            ModelTask.TASK_PROJECTION,
                            "completed=0 AND parentId=" + task.mId,
                            null, null);
                        if (cursor != null) {
                            ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
                            // Children are turned into ModelTask objects so that each repeating
                            // child spawns its own next occurrence through setCompleted.
                            ModelTask.buildTasksFromCursor(tasks, cursor, context, 0, 0);
                            cursor.close();
                            
                            for (BaseModel model : tasks) {
                                ModelTask childTask = (ModelTask) model;
                                ActionTask.setCompleted(context, childTask, System.currentTimeMillis());
                            }
                        }
                        if (onChange != null) {
                            onChange.run();
                        }
                    }
                });
                // "No" has no listener: the task stays open and onChange does not run.
                b.setNegativeButton(R.string.button_no, null);
                b.show();
            }
        }
    }

    /**
     * Same toggle as completeFromMainView without any dialogs, for callers that cannot show UI. It
     * always takes the "yes" path: a completed parent is reopened, and open children are completed
     * with the task.
     */
    public static void complete(final Context context, final ModelTask task)
    {
        ContentResolver contentResolver = context.getContentResolver();
        final ContentResolver cr = contentResolver;
        
        if (task.isCompleted())
        {
            boolean hasCompletedParent = false;
            
            if (task.mParentId != 0) {
            
                Cursor cursor = contentResolver.query(
                    PITasks.CONTENT_URI,
                    new String[] { "COUNT(*)" },
                    "completed!=0 AND _id=" + task.mParentId,
                    null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hasCompletedParent = (cursor.getInt(0) == 0 ? false : true);
                    }
                    cursor.close();
                }
            }
            
            if (!hasCompletedParent) {
                setCompleted(context, task, 0);
            }
            else {
                // The task is reopened in both branches; only a completed parent also has its
                // completed and progress columns cleared.
                setCompleted(context, task, 0);
                ContentValues values = new ContentValues();
                values.put("completed", 0L);
                values.put("progress", 0);
                cr.update(
                    PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mParentId).build(),
                    values,
                    null, null);
            }
        } 
        else 
        {
            int children = 0;
            Cursor cursor = contentResolver.query(
                PITasks.CONTENT_URI,
                new String[] { "COUNT(*)" },
                "completed=0 AND parentId=" + task.mId,
                null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    children = cursor.getInt(0);
                }
                cursor.close();
            }
            
            if (children == 0) {
                setCompleted(context, task, System.currentTimeMillis());
            } else {
                // complete children
                setCompleted(context, task, System.currentTimeMillis());
                // The task is completed before its children are read; each open direct child is
                // then completed one by one, and repeating children insert their own next copies.
                Cursor cursor2 = cr.query(
                    PITasks.CONTENT_URI,
                    ModelTask.TASK_PROJECTION,
                    "completed=0 AND parentId=" + task.mId,
                    null, null);
                if (cursor2 != null) {
                    ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
                    ModelTask.buildTasksFromCursor(tasks, cursor2, context, 0, 0);
                    cursor2.close();
                    
                    for (BaseModel model : tasks) {
                        ModelTask childTask = (ModelTask) model;
                        setCompleted(context, childTask, System.currentTimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Writes completion (millis, or 0 to reopen) and progress to the task row, then triggers a
     * sync. When a repeating task is completed, it first inserts the next occurrence with shifted
     * dates, copies the child rows and, for checklists, the items. The completed row then loses
     * its rrule, so completing it again does not spawn a second copy. Any failure inside the
     * repeat step is logged, and the plain completion update still runs.
     */
    public static void setCompleted(Context context, ModelTask task, long completedMillis)
    {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("completed", completedMillis);
        // Progress follows completion: 100 when done, 0 when reopened, so callers only pass a
        // time.
        values.put("progress", completedMillis != 0? 100 : 0);
        
        // Reopening (0) or a task without a repeat rule skips the whole next-occurrence step.
        if (completedMillis != 0 && task.isRepeating()) 
        {
            try {
                // Alerts shown for this task are dismissed before the copy is made, so the
                // finished occurrence stops alerting.
                AlertTask.dismissAlerts(context, task.mId);
                ParcelableEntity model = PIContractUtils.getTask(context, null, task.mId);
                ContentValues modelValues = model.getEntityValues();
                long originalEndTime = task.getEndMillis();
                long originalStartTime = task.getStartMillis();
                // recType picks the base date for the next occurrence: 2 counts from the start
                // date, 1 from the day of completion, and any other value from the due date.
                int repeatType = modelValues.getAsInteger("recType");
                
                Time baseTime = new Time();
                long baseStartTime;
                long baseEndTime;
                // type 2 repeats from the start date, the others from the due date
                if (repeatType == 2) 
                {
                    // Counting from the start: a task without a start date uses the current time
                    // as base, so the next date follows the rule from the moment of completion.
                    baseStartTime = (originalStartTime == 0? System.currentTimeMillis() : originalStartTime);
                    baseTime.set(baseStartTime);
                    baseEndTime = originalEndTime;
                } else { 
                    // Counting from the due date: a task without a due date uses the current time,
                    // so the new date keeps the clock time of completion.
                    baseEndTime = (originalEndTime == 0? System.currentTimeMillis() : originalEndTime); 
                    baseTime.set(baseEndTime);
                    // type 1 repeats from the day of completion
                    if (repeatType == 1) {
                        // For type 1 the base keeps the due time of day but takes today's date.
                        // Example: due at 17:00 some days ago and completed today, the base is
                        // today at 17:00.
                        Time now = new Time();
                        now.set(System.currentTimeMillis());
                        baseTime.monthDay = now.monthDay;
                        baseTime.month = now.month;
                        baseTime.year = now.year;
                    }
                    baseStartTime = originalStartTime;
                }
                
                // android.text.format.Time months run 0–11 while the DateValueImpl used here takes
                // 1–12, hence the +1 (and the -1 when converting back).
                DateValue originalValue = new DateValueImpl(baseTime.year, baseTime.month + 1, baseTime.monthDay);
                
                String recurrenceStr = task.mRRule;
                RRule rule = UtilsRRule.stringToRRule(recurrenceStr);
                // The iterator starts at the base date in the default time zone, and its first
                // result can be the base date itself.
                RecurrenceIterator it = RecurrenceIteratorFactory.createRecurrenceIterator(rule, originalValue, TimeZone.getDefault());
                DateValue nextValue = null;
                // Skips results equal to the base date and takes the first different one. Example:
                // weekly on a Monday base gives the following Monday. If the rule yields nothing
                // else, nextValue stays null and no copy is made.
                while (it.hasNext()) {
                    DateValue nextItem = it.next();
                    if (!nextItem.equals(originalValue)) {
                        nextValue = nextItem;
                        break;
                    }
                }
                
                // Only the date fields change; hour and minute stay those of the base, so the new
                // occurrence keeps its clock time.
                if (nextValue != null) {
                    baseTime.year = nextValue.year();
                    baseTime.month = nextValue.month() - 1;
                    baseTime.monthDay = nextValue.day();

                    long newStartDate;
                    long newEndDate;
                    long delta;
                    if (repeatType == 2) 
                    {
                        // The new start is the next date at the base time. delta is how far the
                        // start moved and is reused below for the due date and the reminders.
                        // Example: start Monday 09:00, weekly rule, new start the next Monday
                        // 09:00, delta 7 days.
                        newStartDate = baseTime.normalize(true);
                        delta = newStartDate - (originalStartTime == 0? baseStartTime : originalStartTime);
                        newEndDate = (originalEndTime == 0? 0 : originalEndTime + delta);
                        // A task that only had a due date borrowed the current time as its start
                        // base. The new start is cleared again so the copy keeps only a due date,
                        // shifted by delta.
                        if (newEndDate != 0 && originalStartTime == 0) {
                            newStartDate = 0;
                        }
                    } else {
                        // A start-only task has its start moved to the next date, while the
                        // missing due date stays 0.
                        if (originalEndTime == 0 && originalStartTime != 0) 
                        {
                            newStartDate = baseTime.normalize(true);
                            delta = newStartDate - originalStartTime;
                            newEndDate = 0;
                        } 
                        else 
                        {
                            // Otherwise the due date moves to the next occurrence and the start
                            // keeps its distance before it. Example: start Wednesday 09:00, due
                            // Friday 17:00, weekly rule: due the next Friday 17:00 and start the
                            // next Wednesday 09:00. A task with no dates gets only a due date.
                            newEndDate = baseTime.normalize(true);
                            delta = newEndDate - (originalEndTime == 0? baseEndTime : originalEndTime);
                            newStartDate = (originalStartTime == 0? 0 : originalStartTime + delta);
                            if (newStartDate != 0 && originalEndTime == 0) {
                                newEndDate = 0;
                            }
                        }
                    }
                    
                    // The copy starts from all stored values. cleanupTask drops the id and sync
                    // state, and the dates and progress are replaced, so the copy is a fresh open
                    // task.
                    ContentValues newValues = new ContentValues(modelValues);
                    cleanupTask(newValues);
                    newValues.put("startDate", newStartDate);
                    newValues.put("endDate", newEndDate);
                    newValues.put("progress", 0);
                    
                    // A rule with a COUNT limit loses one occurrence on the copy. For example
                    // COUNT=3 becomes COUNT=2, so the chain ends after the allowed number of
                    // copies. A count of 0 is left alone.
                    if (rule.getCount() != 0) {
                        rule.setCount(rule.getCount() - 1);
                        newValues.put("rrule", UtilsRRule.rruleToString(rule));
                    }
                    
                    // The new row's id is read from the last segment of the returned URI. Child
                    // rows and checklist items are attached to that id.
                    Uri uri = contentResolver.insert(PITasks.CONTENT_URI, newValues);
                    // The completed row's rrule is cleared only once the copy has been inserted,
                    // and the final update below writes that change.
                    values.putNull("rrule");
                    
                    long taskId = Long.parseLong(uri.getLastPathSegment());
                    
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // Child rows are copied without their _id and re-parented to the new task. The
                    // parent column differs by kind: task_id for tag links, parent_id for the
                    // rest.
                    for (NamedContentValues ncv : model.getSubValues()) {
                        ContentValues cv = new ContentValues(ncv.values);
                        if (cv.containsKey("_id")) {
                            cv.remove("_id");
                        }
                        
                        if (ncv.uri.equals(PITasksTags.CONTENT_URI)) {
                            cv.put("task_id", taskId);
                        } else if (ncv.uri.equals(PILocations.CONTENT_URI)) {
                            cv.put("parent_id", taskId);
                        } else if (ncv.uri.equals(PIReminders.CONTENT_URI)) {
                            cv.put("parent_id", taskId);
                            // Reminders with an absolute date move by the same delta as the task,
                            // so they keep their distance from it. Date 0 stays 0.
                            long alertDate = cv.getAsLong("date");
                            if (alertDate != 0) {
                                cv.put("date", alertDate + delta);
                            }
                        } else if (ncv.uri.equals(PIAttachments.CONTENT_URI)) {
                            cv.put("parent_id", taskId);
                        }
                        
                        ops.add(ContentProviderOperation.newInsert(ncv.uri).withValues(cv).build());
                    }
                    
                    // For a checklist, every child item of the old task (open or not) is copied
                    // under the new task and reset to not completed, so the next occurrence starts
                    // with a full, unchecked list.
                    if (modelValues.getAsInteger("task_type") == 1) {
                        Cursor cursor2 = contentResolver.query(
                            PITasks.CONTENT_URI,
                            ModelTask.TASK_PROJECTION,
                            "parentId=" + task.mId,
                            null, null);
                        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
                        
                        ParcelableEntityIterator it2 = PITaskEntity.newEntityIterator(cursor2, null);
                        while (it2.hasNext()) {
                            ParcelableEntity e = it2.next();
                            cvs.add(e.getEntityValues());
                        }
                        it2.close();
                        
                        // Each item goes through the same cleanup as the task copy, so it gets a
                        // new id and no sync state.
                        for (ContentValues cv : cvs) {
                            cleanupTask(cv);
                            cv.put("parentId", taskId);
                            cv.put("completed", 0);
                            cv.put("completedDay", 0);
                            
                            ops.add(ContentProviderOperation.newInsert(PITasks.CONTENT_URI).withValues(cv).build());
                        }
                    }
                    
                    // All child inserts go in one batch; a failure there is only logged, and the
                    // new task and the completion update are kept.
                    if (ops.size() != 0) {
                        try {
                            contentResolver.applyBatch("com.gardaza.data", ops);
                        }
                        catch(Exception e) {
                            GardaZaLog.logError("PIA3", "", e);
                        }
                        
                        // reset attachments
                        ModelTask.resetAttachments();
                    }
                }
                
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }
        }
        
        // This update runs for every call, repeating or not. It carries the completion time, the
        // progress and, after a copy was made, the cleared rrule.
        contentResolver.update(PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mId).build(), values, 
                null, null);
        Sync.triggerSync(context, "account_type!=0");
    }

    /**
     * Strips a loaded task's row id, sync id, dirty and deleted flags, day columns and the
     * calendar, tag, context and folder display columns, so the remaining values can be inserted
     * as a new row.
     */
    private static void cleanupTask(ContentValues values)
    {
        values.remove("_id");
        values.remove("_sync_id");
        values.remove("dirty");
        values.remove("deleted");
        values.remove("startDay");
        values.remove("endDay");
        values.remove("visible");
        values.remove("calendar_color");
        values.remove("tag_color");
        values.remove("tag_icon");
        values.remove("context_title");
        values.remove("context_icon");
        values.remove("folder_title");
    }

    
    /**
     * Only _id and title are needed by the ContentValues overload: the title for the confirmation
     * text, the id for the deletes.
     */
    public static void delete(final View rootView, ModelTask task, final Runnable onDelete)
    {
        ContentValues values = new ContentValues();
        values.put("_id", task.mId);
        values.put("title", task.mTitle);
        
        delete(rootView, values, onDelete);
    }
    
    /**
     * Asks for confirmation through ActionUtils.actionConfirmation under the "confirmDelete" key,
     * then checks for children before deleting. Children are counted whether open or not, which
     * differs from the completion checks.
     */
    public static void delete(final View rootView, final ContentValues task, final Runnable onDelete)
    {
        final Context context = rootView.getContext();
        
        ActionUtils.actionConfirmation(
            context, 
            "confirmDelete",
            context.getString(R.string.title_delete_task),
            String.format(context.getString(R.string.message_confirm_task_delete_template),
                task.getAsString("title")),
            new Runnable() {
                @Override
                public void run() {
                    final ContentResolver cr = context.getContentResolver();
                    
                    int children = 0;
                    // The task id is read back as a string and used in the selection, so the
                    // values must hold a numeric _id.
                    Cursor cursor = cr.query(
                        PITasks.CONTENT_URI,
                        new String[] { "COUNT(*)" },
                        "parentId=" + task.getAsString("_id"),
                        null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            children = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    
                    // With no children the task is deleted at once and an undo toast is shown.
                    if (children == 0) {
                        doDelete(context, rootView, task, onDelete);
                    } else {
                        // ask whether to delete the children too
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setInverseBackgroundForced(true);
                        b.setTitle(R.string.title_delete_task);
                        if (children == 1) {
                            b.setMessage(R.string.message_delete_has_active_child);
                        } else {
                            b.setMessage(
                                String.format(
                                    context.getString(R.string.message_delete_has_active_children_template),
                                    children));
                        }
                        // "Yes" deletes each direct child by its own row URI and then the task.
                        // Undo later restores only the task, not these children.
                        b.setPositiveButton(R.string.button_yes, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cursor cursor2 = cr.query(
                                    PITasks.CONTENT_URI,
                                    new String[] { "_id" },
                                    "parentId=" + task.getAsString("_id"),
                                    null, null);
                                if (cursor2 != null) {
                                    ArrayList<String> childNames = new ArrayList<String>();
                                    while (cursor2.moveToNext()) {
                                        childNames.add(cursor2.getString(0));
                                    }
                                    cursor2.close();
                                    for (String childId : childNames) {
                                        cr.delete(
                                            Uri.withAppendedPath(PITasks.CONTENT_URI, childId),
                                            null, null);
                                    }
                                }
                                doDelete(context, rootView, task, onDelete);
                            }
                        });
                        // "No" deletes only the task; its children stay in place with their
                        // parentId unchanged.
                        b.setNeutralButton(R.string.button_no, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDelete(context, rootView, task, onDelete);
                            }
                        });
                        // "Cancel" has no listener, so nothing is deleted.
                        b.setNegativeButton(R.string.button_cancel, null);
                        b.show();
                    }
                    
                    
                }
            }
        );        
    }

    /**
     * Deletes the row, then shows a toast with an undo button for 3000 ms. onDelete runs right
     * away and runs again if undo is tapped, so callers must be able to refresh twice.
     */
    private static void doDelete(final Context context, final View rootView, final ContentValues task, final Runnable onDelete)
    {
        final ContentResolver cr = context.getContentResolver();
        Uri uri = PITasks.CONTENT_URI.buildUpon().appendPath(task.getAsString("_id")).build();
        cr.delete(uri, null, null);

        // Undo writes deleted=0 back to the same row id and triggers a sync. It assumes the delete
        // left the row in place with a deleted flag rather than removing it.
        PopupEngine.showToast(
            rootView,
            context.getString(R.string.toast_task_deleted),
            R.drawable.btn_undo,
            new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("deleted", 0);
                    cr.update(
                        PITasks.CONTENT_URI.buildUpon().appendPath(task.getAsString("_id")).build(), 
                        values, 
                        null, null);
                    Sync.triggerSync(context, "account_type!=0");
                    if (onDelete != null) {
                        onDelete.run();
                    }
                }
            },
            3 * 1000);        

        if (onDelete != null) {
            onDelete.run();
        }
    }

    /**
     * Same confirm-delete-undo flow for templates, on the PITaskTemplates table. The sync trigger
     * targets account_type=1 instead of all non-zero account types, and onDelete runs before the
     * toast appears.
     */
    public static void deleteTemplate(final View rootView, final ContentValues task, final Runnable onDelete)
    {
        final Context context = rootView.getContext();
        
        ActionUtils.actionConfirmation(
            context, 
            "confirmDelete",
            context.getString(R.string.title_delete_template),
            String.format(context.getString(R.string.message_confirm_template_delete_template),
                task.getAsString("template_title")),
            new Runnable() {
                @Override
                public void run() {
                    final ContentResolver cr = context.getContentResolver();
                    cr.delete(
                        Uri.withAppendedPath(PITaskTemplates.CONTENT_URI, task.getAsString("_id")),
                        null, null);
                    Sync.triggerSync(context, "account_type=1");
                    if (onDelete != null) {
                        onDelete.run();
                    }
        
                    PopupEngine.showToast(
                        rootView,
                        context.getString(R.string.toast_template_deleted),
                        R.drawable.btn_undo,
                        new Runnable() {
                            @Override
                            public void run() {
                                ContentValues values = new ContentValues();
                                values.put("deleted", 0);
                                cr.update(
                                    Uri.withAppendedPath(PITaskTemplates.CONTENT_URI, task.getAsString("_id")), 
                                    values, 
                                    null, null);
                                Sync.triggerSync(context, "account_type=1");
                                if (onDelete != null) {
                                    onDelete.run();
                                }
                            }
                        },
                        3 * 1000);        
                }
            });        
    }

    /**
     * Deletes all given task rows in one batch with no confirmation, child check or undo. An empty
     * list returns before any sync is triggered, and a failed batch is only logged.
     */
    public static void justDelete(Activity activity, ArrayList<String> ids)
    {
        if (ids.size() == 0) return;
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            Uri uri = Uri.withAppendedPath(PITasks.CONTENT_URI, id);
            ops.add(ContentProviderOperation.newDelete(uri).build());
        }
        
        try {
            activity.getContentResolver().applyBatch("com.gardaza.data", ops);
        } catch (Exception e) {
            PI.log(e);
        }
        Sync.triggerSync(activity, "account_type!=0");
    }
    
    /**
     * True when any of the given tasks has a reminder stored with parent_type=1 and relative=0,
     * the kind of reminder whose date moveAlarms rewrites.
     */
    public static boolean haveAlarms(Activity activity, ArrayList<String> ids)
    {
        Cursor cursor = activity.getContentResolver().query(
            PIReminders.CONTENT_URI,
            new String[] { "_id" },
            "parent_type=1 AND relative=0 AND parent_id IN (" + Utils.listStrToString(ids) + ")",
            null, null);
        boolean haveAlarms = false;
        if (cursor != null) {
            haveAlarms = (cursor.getCount() > 0); 
            cursor.close();
        }
        
        return haveAlarms;
    }
    
    /**
     * Moves every matching reminder to the calendar day of newDate and keeps its own clock time.
     * Example: a reminder at 08:30 and a newDate on Friday give Friday 08:30. The changes go in
     * one batch; a failure is logged.
     */
    public static boolean moveAlarms(Activity activity, ArrayList<String> ids, long newDate)
    {
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursor = contentResolver.query(
            PIReminders.CONTENT_URI,
            new String[] { "_id", "date" },
            "parent_type=1 AND relative=0 AND parent_id IN (" + Utils.listStrToString(ids) + ")",
            null, null);
        
        if (cursor != null) 
        {
            Time target = new Time();
            target.set(newDate);
            
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            while (cursor.moveToNext()) {
                long alertId = cursor.getLong(0);
                long alertDate = cursor.getLong(1);
                // Reminders with date 0 carry no time to move and are skipped.
                if (alertDate == 0) continue;
                Time alertTime = new Time();
                alertTime.set(alertDate);
                // Only year, month and day come from the target; hour, minute and second stay
                // those of the reminder.
                alertTime.year = target.year;
                alertTime.month = target.month;
                alertTime.monthDay = target.monthDay;
                // toMillis(true) ignores the isDst field and works it out from the fields.
                ops.add(ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(PIReminders.CONTENT_URI, "" + alertId))
                    .withValue("date", alertTime.toMillis(true)).build());
            }
            cursor.close();
            
            if (ops.size() != 0) {
                try {
                    contentResolver.applyBatch("com.gardaza.data", ops);
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "Exception when moving alarms", e);
                }
            }
        }
        
        return false;
    }


    /**
     * Shifts each task's start and due date by numDays calendar days, keeping the clock times.
     * Absolute reminders move by the same amount. Everything is applied in one batch. Dates that
     * are 0 stay 0.
     */
    public static void justMoveNDays(Activity activity, ArrayList<String> ids, long numDays)
    {
        if (ids.size() == 0) return;
        
        ContentResolver contentResolver = activity.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        Cursor cursor = contentResolver.query(
            PITasks.CONTENT_URI,
            new String[] { "_id", "startDate", "endDate" },
            "_id IN (" + TextUtils.join(",", ids) + ")",
            null, null);
        
        HashMap<String, Long> modifiedIds = new HashMap<String, Long>();
        Time target = new Time();
        
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                long startTime = cursor.getLong(1);
                long newStart = startTime;
                long delta = 0;
                if (startTime != 0) {
                    target.set(startTime);
                    // Adding to monthDay and normalizing rolls over month and year ends. Example:
                    // day 30 of a 31-day month plus 3 days gives day 2 of the next month at the
                    // same time of day.
                    target.monthDay += numDays;
                    long newTime = target.normalize(true);
                    delta = newTime - startTime;
                    newStart = newTime;
                }
                
                long endTime = cursor.getLong(2);
                long newEnd = endTime;
                if (endTime != 0) {
                    target.set(endTime);
                    target.monthDay += numDays;
                    long newTime = target.normalize(true);
                    // When both dates exist, the due date's shift overwrites the start's, and that
                    // is the delta used for the reminders.
                    delta = newTime - endTime;
                    newEnd = newTime;
                }
                
                // Tasks without dates get delta 0; they are still written but are left out of the
                // reminder map, so their reminders stay where they are.
                if (delta != 0) {
                    modifiedIds.put(id, delta);
                }
                
                ContentValues values = new ContentValues();
                values.put("startDate", newStart);
                values.put("endDate", newEnd);
                ops.add(ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(PITasks.CONTENT_URI, id))
                    .withValues(values).build());
            }
            cursor.close();
        }
        
        // Reminders are matched to their task through parent_id and moved by that task's own
        // delta, so tasks moved by different amounts keep their own offsets.
        Cursor alarmsCursor = contentResolver.query(
            PIReminders.CONTENT_URI,
            new String[] { 
                "_id", "parent_id", "date" },
            "parent_type=1 AND relative=0 AND parent_id IN (" + TextUtils.join(",", ids) + ")",
                null, null);
        if (alarmsCursor != null) {
            while (alarmsCursor.moveToNext()) {
                String id = alarmsCursor.getString(0);
                String parentId = alarmsCursor.getString(1);
                long alarmTime = alarmsCursor.getLong(2);
                if (modifiedIds.containsKey(parentId)) {
                    alarmTime += modifiedIds.get(parentId);
                    ContentValues values = new ContentValues();
                    values.put("date", alarmTime);
                    
                    ops.add(ContentProviderOperation.newUpdate(
                        Uri.withAppendedPath(PIReminders.CONTENT_URI, id))
                        .withValues(values).build());
                }
            }
            alarmsCursor.close();
        }

        try {
            if (ops.size() != 0) {
                contentResolver.applyBatch("com.gardaza.data", ops);
            }
        } catch (Exception e) {
            PI.log(e);
        }
        
        Sync.triggerSync(activity, "account_type!=0");
    }

    /**
     * Moves the given tasks to the day of newDate. Where possible the clock times and the
     * start-to-due span are kept. Absolute reminders shift by each task's own change. Tasks with
     * no dates get default times.
     */
    public static void justMove(Activity activity, ArrayList<String> ids, long newDate)
    {
        if (ids.size() == 0) return;
        
        ContentResolver contentResolver = activity.getContentResolver();
        // A 0 date clears both dates for all ids in one update. This path returns early, so it
        // neither moves reminders nor triggers a sync.
        if (newDate == 0) 
        {
            ContentValues values = new ContentValues();
            values.put("startDate", 0);
            values.put("endDate", 0);
            contentResolver.update(
                PITasks.CONTENT_URI, 
                values,
                "_id IN (" + TextUtils.join(",", ids) + ")",
                null);
            return;
        }
        
        Time target = new Time();
        target.set(newDate);
        
        Prefs prefs = Prefs.getInstance(activity);
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Cursor cursor = contentResolver.query(
            PITasks.CONTENT_URI,
            new String[] { "_id", "startDate", "endDate" },
            "_id IN (" + TextUtils.join(",", ids) + ")",
            null, null);
        HashMap<String, Long> modifiedIds = new HashMap<String, Long>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    long startTime = cursor.getLong(1);
                    long endTime = cursor.getLong(2);
                    long newStart = startTime;
                    long newEnd = endTime;
                    long delta = 0;
                    
                    // With both dates, the due date moves to the target day at its own clock time
                    // and the start keeps its distance before it. Example: start Monday 09:00, due
                    // Wednesday 17:00, target Friday: due Friday 17:00, start Wednesday 09:00.
                    if (startTime != 0 && endTime != 0) {
                        Time start = new Time();
                        start.set(endTime);
                        start.year = target.year;
                        start.month = target.month;
                        start.monthDay = target.monthDay;
                        newEnd = start.normalize(true);
                        newStart = newEnd + (startTime - endTime);
                        delta =  newEnd - endTime;
                    } else if (startTime != 0) {
                        Time end = new Time();
                        end.set(newStart);
                        end.year = target.year;
                        end.month = target.month;
                        end.monthDay = target.monthDay;
                        newStart = end.normalize(true);
                        delta = newStart - startTime;
                    } else if (endTime == 0) {
                        target.second = 0;
                        target.minute = 0;
                        target.hour = 8;
                        
                        boolean start = prefs.getBoolean("appTaskStartDateShow");
                        boolean end = prefs.getBoolean("appTaskEndDateShow");

                        // The two display preferences decide which dates are set. Start shown and
                        // due hidden gives only a start. Due shown and start hidden gives only a
                        // due date. Both shown or both hidden gives both dates.
                        if (start || !end) {
                            newStart = target.normalize(true);
                        }
                        target.hour = 18;
                        if (!(start && !end)) {
                            newEnd = target.normalize(true);
                        }
                    } else {
                        // Due-only tasks move their due date to the target day and keep its clock
                        // time.
                        Time end = new Time();
                        end.set(endTime);
                        end.year = target.year;
                        end.month = target.month;
                        end.monthDay = target.monthDay;
                        newEnd = end.normalize(true);
                        delta = newEnd - endTime;
                    }
                    
                    // Undated tasks keep delta 0, so their reminders are not shifted.
                    if (delta != 0) {
                        modifiedIds.put(id, delta);
                    }
                    
                    ContentValues values = new ContentValues();
                    values.put("startDate", newStart);
                    values.put("endDate", newEnd);
                    ops.add(ContentProviderOperation.newUpdate(
                        Uri.withAppendedPath(PITasks.CONTENT_URI, id))
                        .withValues(values).build());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        // Same reminder pass as in justMoveNDays: each absolute reminder moves by its own task's
        // delta, and all updates share one batch with the task updates.
        Cursor alarmsCursor = contentResolver.query(
            PIReminders.CONTENT_URI,
            new String[] { 
                "_id", "parent_id", "date" },
            "parent_type=1 AND relative=0 AND parent_id IN (" + TextUtils.join(",", ids) + ")",
                null, null);
        if (alarmsCursor != null) {
            while (alarmsCursor.moveToNext()) {
                String id = alarmsCursor.getString(0);
                String parentId = alarmsCursor.getString(1);
                long alarmTime = alarmsCursor.getLong(2);
                if (modifiedIds.containsKey(parentId)) {
                    alarmTime += modifiedIds.get(parentId);
                    ContentValues values = new ContentValues();
                    values.put("date", alarmTime);
                    
                    ops.add(ContentProviderOperation.newUpdate(
                        Uri.withAppendedPath(PIReminders.CONTENT_URI, id))
                        .withValues(values).build());
                }
            }
            alarmsCursor.close();
        }

        try {
            if (ops.size() != 0) {
                contentResolver.applyBatch("com.gardaza.data", ops);
            }
        } catch (Exception e) {
            PI.log(e);
        }
        
        Sync.triggerSync(activity, "account_type!=0");
    }

    /**
     * Sets the starred column on all given tasks through ActionUtils.setMultiple and then triggers
     * a sync.
     */
    public static void setStarred(Activity activity, ArrayList<String> ids, int isStarred)
    {
        ContentValues values = new ContentValues();        
        values.put("starred", isStarred);
        ActionUtils.setMultiple(activity, ids, PITasks.CONTENT_URI, values);
        Sync.triggerSync(activity, "account_type!=0");
    }

    /**
     * Opens the color picker with request code 162. allowEmpty lets the user choose no color, and
     * processEditColor applies the result to the task named by the cookie.
     */
    public static void editColor(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, ColorSelectionActivity.class);
        intent.putExtra("cookie", String.valueOf(task.mId));
        intent.putExtra("allowEmpty", true);
        activity.startActivityForResult(intent, 162);
    }

    /**
     * Builds an email for the task: the subject is the "task" label and the title; the body holds
     * the title, the start and due lines, any checklist items and the note. It is sent through
     * ActionUtils.sendEmail.
     */
    public static void send(Activity activity, ModelTask task)
    {
        StringBuffer subject = new StringBuffer();
        subject.append(activity.getString(R.string.label_task));
        subject.append(": ");
        subject.append(task.getDisplayTitle(activity));

        StringBuffer body = new StringBuffer();
        
        body.append(task.getDisplayTitle(activity));
        body.append("\n\n");
        
        long start = task.getStartMillis();
        long end = task.getEndMillis();
        
        int today = UtilsDate.getTodayJulianDay();
        
        // A date line starts as an optional day name plus the date; when the task has a time,
        // "HH:MM (" is put in front and ")" added at the end, giving for example a time followed
        // by the day and date in brackets.
        StringBuilder sb1 = new StringBuilder();
        if (start != 0) {
            String dayName = UtilsDate.getDayName(activity, task.getStartDay(), today);
            if (!TextUtils.isEmpty(dayName)) {
                sb1.append(dayName); sb1.append(", ");
            }
            sb1.append(UtilsDate.dateToWeekDateMonth(activity, start));
            if (task.getStartDateWithTime()) {
                sb1.append(")");
                sb1.insert(0, " (");
                sb1.insert(0, UtilsDate.dateToHoursMinutesStr(activity, start));
            }
        }
        
        StringBuilder sb2 = new StringBuilder();
        if (end != 0) {
            String dayName = UtilsDate.getDayName(activity, task.getEndDay(), today);
            if (!TextUtils.isEmpty(dayName)) {
                sb2.append(dayName); sb2.append(", ");
            }
            sb2.append(UtilsDate.dateToWeekDateMonth(activity, end));
            if (task.getEndDateWithTime()) {
                sb2.append(")");
                sb2.insert(0, " (");
                sb2.insert(0, UtilsDate.dateToHoursMinutesStr(activity, end));
            }
        }
        
        // The "from" and "to" lines are added only when their date exists, so a task with no dates
        // has only the title, items and note.
        if (sb1.length() != 0) {
            body.append(activity.getString(R.string.label_from));
            body.append(":\n");
            body.append(sb1);
            body.append("\n");
        }
        if (sb2.length() != 0) {
            body.append(activity.getString(R.string.label_to));
            body.append(":\n");
            body.append(sb2);
            body.append("\n");
        }
        
        // For a checklist, every child item title is added as a " - " line, whether or not it is
        // completed; empty titles are skipped.
        if (task.mType == 1) {
            Cursor cursor = activity.getContentResolver().query(
                PITasks.CONTENT_URI,
                new String[] { "_id", "title" },
                "parentId=" + task.mId,
                null, null);
            if (cursor != null) {
                boolean addedItem = false;
                while (cursor.moveToNext()) {
                    String title = cursor.getString(1);
                    if (!TextUtils.isEmpty(title)) {
                        body.append("\n - ");
                        body.append(title);
                        addedItem = true;
                    }
                }
                if (addedItem) {
                    body.append("\n");
                }
                cursor.close();
            }
        }
        
        // The note is loaded separately with a two-column projection because the ModelTask passed
        // in is not used to supply it here.
        ParcelableEntity entity = PIContractUtils.getTask(
            activity, 
            new String[] { 
                "_id", "note" },
            task.mId);
        if (entity != null) {
            ContentValues values = entity.getEntityValues();
            String noteText = values.getAsString("note");
            if (!TextUtils.isEmpty(noteText)) {
                body.append("\n"); body.append(UtilsText.formatCS(
                    activity.getString(R.string.label_note)).toString()); 
                    body.append(": \n");
                body.append(noteText);
            }
        }
        
        ActionUtils.sendEmail(activity, subject.toString(), body.toString());
    }
    
    public static void editIcon(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, IconSelectionActivity.class);
        intent.putExtra("cookie", String.valueOf(task.mId));
        activity.startActivityForResult(intent, 163);
    }
    
    /**
     * Applies a color picker result: the cookie is the task id and "color" the chosen value.
     */
    public static void processEditColor(Activity activity, Bundle values)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(values.getString("cookie"));
        setColor(activity, ids, values.getInt("color"));
    }
    
    /**
     * Applies an icon picker result in the same way: cookie as id, "icon" as the chosen value.
     */
    public static void processEditIcon(Activity activity, Bundle values)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(values.getString("cookie"));
        setIcon(activity, ids, values.getString("icon"));
    }

    /**
     * Writes task_color for all given ids; unlike setIcon it does not trigger a sync.
     */
    public static void setColor(Activity activity, ArrayList<String> ids, int color)
    {
        ContentValues values = new ContentValues();        
        values.put("task_color", color);
        ActionUtils.setMultiple(activity, ids, PITasks.CONTENT_URI, values);
    }

    /**
     * Writes task_icon for all given ids and triggers a sync only for account_type=1.
     */
    public static void setIcon(Activity activity, ArrayList<String> ids, String icon)
    {
        ContentValues values = new ContentValues();        
        values.put("task_icon", icon);
        ActionUtils.setMultiple(activity, ids, PITasks.CONTENT_URI, values);
        Sync.triggerSync(activity, "account_type=1");
    }
    
    /**
     * Loads each task so that setCompleted can see its repeat rule and dates. completed 1 means
     * done now, and any other value reopens.
     */
    public static void setCompleted(Activity activity, ArrayList<String> ids, int completed)
    {
        for (String id : ids) {
            ModelTask task = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(id));
            setCompleted(activity, task, completed == 1? System.currentTimeMillis() : 0);
        }
    }

    /**
     * Replaces the tag set of every given task with exactly the given tags. The batch deletes all
     * links first, then inserts the new ones, then marks each task dirty and stores its first tag.
     * An empty tag list removes all tags. A failed batch is silently ignored.
     */
    public static void setTags(Activity activity, ArrayList<String> ids, ArrayList<Long> tags)
    {
        if (ids.size() == 0) return;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            ops.add(ContentProviderOperation.newDelete(PITasksTags.CONTENT_URI)
                .withSelection("task_id=" + id, null).build());
        }
        for (String id : ids) {
            for (Long tagId : tags) {
                ContentValues values = new ContentValues();
                values.put("task_id", id);
                values.put("tag_id", tagId);
                ops.add(ContentProviderOperation.newInsert(PITasksTags.CONTENT_URI).withValues(values).build());
            }

            ContentValues values = new ContentValues();
            values.put("dirty", 1);
            // firstTagId takes the first tag in list order, or 0 when there are no tags.
            values.put("firstTagId", tags.size() != 0? tags.get(0) : 0L);
            ops.add(ContentProviderOperation.newUpdate(
                Uri.withAppendedPath(PITasks.CONTENT_URI, "" + id)).withValues(values).build());
        }
        
        try {
            activity.getContentResolver().applyBatch("com.gardaza.data", ops);
        }
        catch (Exception e) {
        }
        Sync.triggerSync(activity, "account_type!=0");
    }

    /**
     * Moves tasks to another calendar chosen by the user. The picker is preset to the calendar all
     * tasks share, or -1 when they differ. Each task is moved by deleting it and re-creating it
     * under the new calendar. The caller's ids list is rewritten in place with the new row ids
     * before onChange runs.
     */
    public static void setAccount(final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        if (ids.size() == 0) return;
        final LongArg selected = new LongArg(-1);
        
        // Tasks that fail to load are skipped. The first loaded task sets the preset, and any
        // mismatch resets it to -1 and stops. Example: calendars 3, 3, 5 give -1.
        for (String id : ids) {
            ModelTask task = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(id));
            if (task == null) continue;
            if (selected.getValue() == -1) {
                selected.setValue(task.mCalendarId);
            } else {
                if (selected.getValue() != task.mCalendarId)
                {
                    selected.setValue(-1);
                    break;
                }
            }
        }
        
        ActionUtils.selectAccount(activity, 0, selected, new Runnable() {
            @Override
            public void run() {
                long calendarId = selected.getValue();
                // -1 after the picker means no calendar was chosen, so nothing is moved.
                if (calendarId == -1) return;
                
                ArrayList<String> modifiedIds = new ArrayList<String>();
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ContentResolver contentResolver = activity.getContentResolver();
                
                // move each task by deleting it and re-creating it in the selected calendar
                for (String id : ids) {
                    ParcelableEntity model = PIContractUtils.getTask(
                        activity, null, Long.parseLong(id));
                    // A task that loads with no values is skipped and is left out of the rewritten
                    // ids.
                    if (model.getEntityValues().size() == 0) continue;
                    
                    // The delete and the re-insert go into one batch. commitTask adds the insert
                    // operations and returns the id that is collected as the task's new id.
                    ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(
                        PITasks.CONTENT_URI, id)).build());
                    ActionUtils.deleteIds(model);
                    PIContractUtils.removeTaskSyncFields(model);
                    PIContractUtils.removeTaskViewFields(model.getEntityValues());
                    model.getEntityValues().put("calendar_id", calendarId);
                    modifiedIds.add(
                        String.valueOf(PIContractUtils.commitTask(contentResolver, model, ops)));
                }
                if (ops.size() != 0) {
                    try {
                        contentResolver.applyBatch("com.gardaza.data", ops);
                    } catch (Exception e) {}
                }
                // Because the list is mutated in place, callers holding the same list (such as the
                // retries in setContext, setFolder and setParent) continue with the re-created
                // rows' ids.
                ids.clear();
                for (String id : modifiedIds) {
                    ids.add(id);
                }
                if (onChange != null) {
                    onChange.run();
                }
                Sync.triggerSync(activity, "account_type!=0");
            }
        });
    }

    /**
     * -1 as the context means no preset selection in the picker.
     */
    public static void setContext(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        setContext(activity, ids, -1, onChange);
    }

    /**
     * Sets one context on all given tasks after the user picks it. Contexts belong to an account,
     * so all tasks must share one first.
     */
    public static void setContext(
        final Activity activity, final ArrayList<String> ids, final long contextId, final Runnable onChange)
    {
        if (ids.size() == 0) return;

        final LongArg accountIdArg = new LongArg(-1);
        
        // When the tasks span several accounts, checkUpdateAccount offers to move them all to one
        // account and returns false; after the move, the Runnable calls this method again with the
        // same, now rewritten, ids list.
        if (!ActionTask.checkUpdateAccount(activity, ids, accountIdArg, null, new Runnable() {
            @Override
            public void run() {
                setContext(activity, ids, contextId, onChange);
            }
        })) return;
        
        final LongArg selected = new LongArg(contextId);
        
        // The picker lists only contexts of the shared account found by checkUpdateAccount and
        // writes the choice into selected before the Runnable runs.
        ActionUtils.selectContext(activity, accountIdArg.getValue(), selected, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("contextId", selected.getValue());
                activity.getContentResolver().update(
                   PITasks.CONTENT_URI, values, 
                   "_id IN (" + TextUtils.join(",", ids) + ")", null);
                Sync.triggerSync(activity, "account_type!=0");
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }
    
    /**
     * -1 as the folder means no preset selection in the picker.
     */
    public static void setFolder(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        setFolder(activity, ids, -1, onChange);
    }

    /**
     * Folder version of setContext: same account check and retry, then one update of folderId on
     * all ids and a sync trigger.
     */
    public static void setFolder(
        final Activity activity, final ArrayList<String> ids, final long folderId, final Runnable onChange)
    {
        if (ids.size() == 0) return;

        final LongArg accountIdArg = new LongArg(-1);

        if (!ActionTask.checkUpdateAccount(activity, ids, accountIdArg, null, new Runnable() {
            @Override
            public void run() {
                setFolder(activity, ids, folderId, onChange);
            }
        })) return;
        
        final LongArg selected = new LongArg(folderId);
        
        ActionUtils.selectFolder(activity, accountIdArg.getValue(), selected, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("folderId", selected.getValue());
                activity.getContentResolver().update(
                   PITasks.CONTENT_URI, values, 
                   "_id IN (" + TextUtils.join(",", ids) + ")", null);
                Sync.triggerSync(activity, "account_type!=0");
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * -1 as the parent means no preset selection in the picker.
     */
    public static void setParent(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        setParent(activity, ids, -1, onChange);
    }

    /**
     * Sets one parent task on all given tasks. The parent picker receives the ids themselves and
     * the calendar id recorded by the account check. Unlike the context and folder setters, no
     * sync is triggered.
     */
    public static void setParent(
        final Activity activity, final ArrayList<String> ids, final long parentId, final Runnable onChange)
    {
        if (ids.size() == 0) return;

        final LongArg accountIdArg = new LongArg(-1);
        // checkSameAccount fills this with a calendar id, not an account id: the calendar of the
        // first task whose calendar maps to an account.
        final LongArg parentAccountIdArg = new LongArg(-1);

        if (!ActionTask.checkUpdateAccount(activity, ids, accountIdArg, parentAccountIdArg, new Runnable() {
            @Override
            public void run() {
                setParent(activity, ids, parentId, onChange);
            }
        })) return;
        
        final LongArg selected = new LongArg(parentId);
        
        ActionUtils.selectParent(activity, ids, parentAccountIdArg.getValue(), selected, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("parentId", selected.getValue());
                activity.getContentResolver().update(
                   PITasks.CONTENT_URI, values, 
                   "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * -1 as the action means no preset selection in the picker.
     */
    public static void setAction(
        Activity activity, ArrayList<String> ids, Runnable onChange)
    {
        setAction(activity, ids, -1, onChange);
    }

    /**
     * Writes the picked action to all given tasks in one update; no account check is needed and no
     * sync is triggered.
     */
    public static void setAction(
        final Activity activity, final ArrayList<String> ids, final int action, final Runnable onChange)
    {
        if (ids.size() == 0) return;
        
        final IntegerArg selected = new IntegerArg(action);
        
        ActionUtils.selectAction(activity, selected, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("action", selected.getValue());
                activity.getContentResolver().update(
                   PITasks.CONTENT_URI, values, 
                   "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * Presets the importance picker to the value all tasks share, or -1 when they differ. Example:
     * importances 2, 2, 1 give -1. The pick is then written to all ids in one update.
     */
    public static void setImportance(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        if (ids.size() == 0) return;
        
        final IntegerArg value = new IntegerArg(-1);
        
        for (String id : ids) {
            ModelTask task = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(id));
            if (value.getValue() == -1) {
                value.setValue(task.mImportance);
            } else {
                if (value.getValue() != task.mImportance) {
                    value.setValue(-1);
                    break;
                }
            }
        }
        
        ActionUtils.selectImportance(activity, value, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("importance", value.getValue());
                activity.getContentResolver().update(
                   PITasks.CONTENT_URI, values, 
                   "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * Sets the letter part of each task's fc_priority and keeps that task's own digit. The picker
     * is preset to the shared letter, or -1 when letters differ.
     */
    public static void setImportanceLetter(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        if (ids.size() == 0) return;
        
        final IntegerArg value = new IntegerArg(-1);
        boolean checkLetter = true;
        final HashMap<String, String> oldFcs = new HashMap<String, String>();
        
        for (String id : ids) {
            ModelTask task = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(id));
            oldFcs.put(id, task.mFCPriority);
            // After the first mismatch the comparison stops, but the loop keeps going so that
            // oldFcs holds the old value of every task for the write below.
            if (checkLetter) {
                if (value.getValue() == -1) {
                    value.setValue((int) Utils.fcToLetter(task.mFCPriority));
                } else {
                    if (value.getValue() != (int) Utils.fcToLetter(task.mFCPriority)) {
                        value.setValue(-1);
                        checkLetter = false;
                    }
                }
            }
        }
        
        ActionUtils.selectImportanceLetter(activity, value, new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                
                int letter = value.getValue();
                for (String id : ids) {
                    // The digit is taken from each task's value before the change, so tasks with
                    // different digits keep them under the new common letter.
                    long digit = Utils.fcToDigit(
                        oldFcs.containsKey(id)? oldFcs.get(id) : null);
                    // Letter 0 also clears the digit, so the whole priority is reset.
                    if (letter == 0) digit = 0;
                    String newFc = Utils.letterDigitToFc(letter, digit, true);
                    ops.add(ContentProviderOperation.newUpdate(
                       Uri.withAppendedPath(PITasks.CONTENT_URI, id)
                       ).withValue("fc_priority", newFc).build());
                }
                if (ops.size() != 0) {
                    try {
                        activity.getContentResolver().applyBatch("com.gardaza.data", ops);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * Mirror of setImportanceLetter: sets a common digit and keeps each task's own letter from its
     * value before the change.
     */
    public static void setImportanceDigit(
        final Activity activity, final ArrayList<String> ids, final Runnable onChange)
    {
        if (ids.size() == 0) return;
        
        final IntegerArg value = new IntegerArg(-1);
        boolean checkDigit = true;
        final HashMap<String, String> oldFcs = new HashMap<String, String>();
        
        for (String id : ids) {
            ModelTask task = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(id));
            oldFcs.put(id, task.mFCPriority);
            // As with the letter, comparison stops at the first mismatch while oldFcs still
            // collects every task.
            if (checkDigit) {
                if (value.getValue() == -1) {
                    value.setValue((int) Utils.fcToDigit(task.mFCPriority));
                } else {
                    if (value.getValue() != (int) Utils.fcToDigit(task.mFCPriority)) {
                        value.setValue(-1);
                        checkDigit = false;
                    }
                }
            }
        }
        
        ActionUtils.selectImportanceDigit(activity, value, new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                
                int digit = value.getValue();
                for (String id : ids) {
                    String newFc = Utils.letterDigitToFc(Utils.fcToLetter(
                        oldFcs.containsKey(id)? oldFcs.get(id) : null), digit, false);
                    ops.add(ContentProviderOperation.newUpdate(
                       Uri.withAppendedPath(PITasks.CONTENT_URI, id)
                       ).withValue("fc_priority", newFc).build());
                }
                if (ops.size() != 0) {
                    try {
                        activity.getContentResolver().applyBatch("com.gardaza.data", ops);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }

    /**
     * Returns true when all tasks share an account, with accountIdArg (and parentAccountIdArg if
     * given) filled in. Otherwise it offers to move them to one account and returns false, and
     * onChange then runs after setAccount.
     */
    public static boolean checkUpdateAccount(
        final Activity activity, final ArrayList<String> ids, LongArg accountIdArg, LongArg parentAccountIdArg,
        final Runnable onChange)
    {
        if (!checkSameAccount(activity, ids, accountIdArg, parentAccountIdArg)) {
            Utils.showYesNoDialog(
                activity, R.string.title_multiple_acconts, R.string.message_multiple_accounts,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the activity, so a finished or destroyed activity
                        // skips the move.
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
                        setAccount(activity, ids, onChange);
                    }
                });
            
            return false;
        }
        
        return true;
    }

    public static boolean checkSameAccount(Context context, ArrayList<String> ids, LongArg accountIdArg)
    {
        return checkSameAccount(context, ids, accountIdArg, null);
    }
    
    /**
     * Maps each task's calendar to its account and fails on the first task in a different account.
     * Tasks that fail to load, have no calendar_id, or whose calendar is not in the map are
     * ignored, so accountIdArg stays -1 when none match. Example: calendars 5, 5, 7 with 5→account
     * 1 and 7→account 2 return false at the third task.
     */
    public static boolean checkSameAccount(
        Context context, ArrayList<String> ids, LongArg accountIdArg, LongArg parentAccountIdArg)
    {
        accountIdArg.setValue(-1);
        
        BiMap<Long, Long> map = PIContractUtils.getCalendarAccounts(context, true);

        for (String id : ids) {
            ParcelableEntity entity = PIContractUtils.getTask(context,
                new String[] { "_id", "calendar_id" },  Long.parseLong(id)
            );
            if (entity == null || entity.getEntityValues() == null ||
                !entity.getEntityValues().containsKey("calendar_id")) continue;
            
            long calendarId = entity.getEntityValues().getAsLong("calendar_id");
            
            if (map.containsKey(calendarId)) {
                long calAccountId = map.get(calendarId);
                if (accountIdArg.getValue() == -1) {
                    // Only the first matching task fills parentAccountIdArg, and it stores that
                    // task's calendar id.
                    if (parentAccountIdArg != null) {
                        parentAccountIdArg.setValue(calendarId);
                    }
                    accountIdArg.setValue(calAccountId);
                } else {
                    if (accountIdArg.getValue() != calAccountId)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the date-time picker in task edit mode with both dates and their has-time flags. It
     * passes the row id and the model and opens with request code 112.
     */
    public static void editDateTime(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, DateTimeSelectionActivity.class);
        intent.putExtra("mode", DateTimeSelectionActivity.MODE_TASK_EDIT);
        intent.putExtra("date1", task.mStartDate);
        intent.putExtra("date2", task.mEndDate);
        intent.putExtra("time1", task.mStartDateWithTime);
        intent.putExtra("time2", task.mEndDateWithTime);
        intent.putExtra("rowId", task.mId);
        intent.putExtra("model", task);
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 112);
    }

    /**
     * Writes both dates and their has-time flags. If the start or due day changed and the task has
     * absolute reminders, it then asks whether to move them.
     */
    public static void editDate(Activity activity, ModelTask task, long start, long end, boolean startTime, boolean endTime)
    {
        final Activity ac = activity;
        ContentValues values = new ContentValues();
        
        values.put("startDate", start);
        values.put("endDate", end);
        values.put("startDateWithTime", startTime? 1 : 0);
        values.put("endDateWithTime", endTime? 1 : 0);

        ac.getContentResolver().update(
            Uri.withAppendedPath(PITasks.CONTENT_URI, String.valueOf(task.mId)),
            values, null, null);
        
        // The day check compares against the day fields held by the ModelTask passed in, not
        // values re-read from the provider.
        if (UtilsDate.getJulianDay(start) != task.mStartDay ||
            UtilsDate.getJulianDay(end) != task.mEndDay)
        {
            final ArrayList<String> taskIds = new ArrayList<String>();
            taskIds.add("" + task.mId);
            
            // alerts
            if (ActionTask.haveAlarms(ac, taskIds)) {
                // Reminders move to the new due day, or to the start day when there is no due
                // date; with both 0 there is no day to move to and no dialog.
                final long d = (end != 0? end : start); 
                if (d != 0) {
                    Utils.showYesNoDialog(ac,
                        R.string.title_move_alarms,
                        R.string.message_move_alarms,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog may be answered after the activity ends, so the move
                                // runs only while the activity is alive.
                                if (ac != null && !ac.isDestroyed() && !ac.isFinishing()) {
                                    ActionTask.moveAlarms(ac, taskIds, d);
                                }
                            }
                        });
                }
            }
        }
    }

    /**
     * Loads the task with its child rows and passes only its location rows to the map view.
     */
    public static void showOnMap(Activity activity, long taskId)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, taskId);
        ArrayList<ContentValues> locCv = model.getSubValues(PILocations.CONTENT_URI);
        ActionUtils.showOnMap(activity, locCv);
    }

    /**
     * Single-task entry to setAccount. The id comes from getUniqueId and must parse as a long,
     * because setAccount calls Long.parseLong on it.
     */
    public static void editAccount(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(task.getUniqueId());
        setAccount(activity, ids, null);
    }

    public static void editImportance(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(task.getUniqueId());
        setImportance(activity, ids, null);
    }

    public static void editImportanceLetter(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(task.getUniqueId());
        setImportanceLetter(activity, ids, null);
    }

    public static void editImportanceDigit(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(task.getUniqueId());
        setImportanceDigit(activity, ids, null);
    }
    
    /**
     * Opens the repeat-rule editor with request code 113. The reference date is the due date, else
     * the start date, else now. The same 113 is used by editRecurrenceEnd, so both results go to
     * one handler.
     */
    public static void editRecurrence(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, RRuleConfigureActivity.class);
        intent.putExtra("cookie", task.getUniqueId());
        intent.putExtra("rule", task.mRRule);
        long vDate = (task.mEndDate == 0? task.mStartDate : task.mEndDate);
        intent.putExtra("date", (vDate == 0? System.currentTimeMillis() : vDate));
        activity.startActivityForResult(intent, 113);        
    }
    
    public static void editRecurrenceEnd(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, RRuleEndConfigureActivity.class);
        intent.putExtra("cookie", task.getUniqueId());
        intent.putExtra("rule", task.mRRule);
        long vDate = (task.mEndDate == 0? task.mStartDate : task.mEndDate);
        intent.putExtra("date", (vDate == 0? System.currentTimeMillis() : vDate));
        activity.startActivityForResult(intent, 113);        
    }
    
    /**
     * Stores the rule string as given; the dates are not recomputed here.
     */
    public static void editRecurrence(Activity activity, long taskId, String rrule)
    {
        ContentValues values = new ContentValues();
        values.put("rrule", rrule);
        activity.getContentResolver().update(
            Uri.withAppendedPath(PITasks.CONTENT_URI, String.valueOf(taskId)),
            values, null, null);
    }

    /**
     * Hands the task's current location rows to the location screen with request code 132;
     * editLocations with a list writes the result back.
     */
    public static void editLocations(Activity activity, ModelTask task)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, task.mId);
        Intent intent = new Intent(activity, LocationConfigureActivity.class);
        intent.putParcelableArrayListExtra("list", model.getSubValues(PILocations.CONTENT_URI));
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 132);
    }

    /**
     * Opens the alarm screen with the task's reminder rows, mode 2 and template editing off. The
     * task date is given as the reference, and the request code is 116.
     */
    public static void editAlarms(Activity activity, ModelTask task)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, task.mId);
        Intent intent = new Intent(activity, AlarmConfigureActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("templateEdit", false);
        intent.putParcelableArrayListExtra("list", model.getSubValues(PIReminders.CONTENT_URI));
        intent.putExtra("date", task.getDate());
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 116);
    }
    
    /**
     * Opens the plain-text note editor for the title; allowEmpty false keeps the user from saving
     * an empty title. Request code 135.
     */
    public static void editTitle(Activity activity, ModelTask task)
    {
        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("note", task.mTitle != null? task.mTitle.toString() : "");
        intent.putExtra("allowEmpty", false);
        intent.putExtra("richEdit", false);
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 135);
    }
    
    public static void editTitle(Activity activity, long taskId, String title)
    {
        ContentValues values = new ContentValues();
        values.put("title", title);
        activity.getContentResolver().update(
            Uri.withAppendedPath(PITasks.CONTENT_URI, String.valueOf(taskId)),
            values, null, null);
    }

    /**
     * The note is read from the stored row rather than the ModelTask, and request code 141 marks
     * it apart from the title edit.
     */
    public static void editNote(Activity activity, ModelTask task)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, task.mId);
        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("note", 
            model.getEntityValues().getAsString("note"));
        intent.putExtra("cookie", task.getUniqueId());
        activity.startActivityForResult(intent, 141);
    }
    
    public static void editNote(Activity activity, long taskId, String note)
    {
        ContentValues values = new ContentValues();
        values.put("note", note);
        activity.getContentResolver().update(
            Uri.withAppendedPath(PITasks.CONTENT_URI, String.valueOf(taskId)),
            values, null, null);
    }

    /**
     * Flips starred from the model's current state, so a stale model writes the opposite of what
     * the user sees.
     */
    public static void toggleStarred(Activity activity, ModelTask task)
    {
        ContentValues values = new ContentValues();
        values.put("starred", !task.isStarred()? 1 : 0);
        activity.getContentResolver().update(
            Uri.withAppendedPath(PITasks.CONTENT_URI, String.valueOf(task.mId)),
            values, null, null);
    }

    /**
     * Replaces all locations of the task: the old parent_type=1 rows are deleted first, then each
     * given row is inserted without its _id. The passed ContentValues are modified. An empty list
     * just removes everything.
     */
    public static void editLocations(
        Activity activity, ModelTask task, ArrayList<ContentValues> locations)
    {
        ContentResolver contentResolver = activity.getContentResolver();
        contentResolver.delete(PILocations.CONTENT_URI,
             "parent_id=" + task.mId + " AND parent_type=1",
             null);
        
        if (locations.size() != 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : locations) {
                if (cv.containsKey("_id")) {
                    cv.remove("_id");
                }
                cv.put("parent_type", 1);
                cv.put("parent_id", task.mId);
                ops.add(ContentProviderOperation.newInsert(PILocations.CONTENT_URI)
                    .withValues(cv)
                    .build());
            }
            try {
                if (ops.size() != 0) {
                    contentResolver.applyBatch("com.gardaza.data", ops);
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * An empty list makes editAlarms delete every reminder of the task and insert none.
     */
    public static void deleteAlarms(Activity activity, ModelTask task)
    {
        editAlarms(activity, task, new ArrayList<ContentValues>());
    }
    
    /**
     * Replaces all task reminders in the same way as editLocations: delete the parent_type=1 rows,
     * then insert the given rows re-parented to this task. The caller's ContentValues are
     * modified.
     */
    public static void editAlarms(Activity activity, ModelTask task, ArrayList<ContentValues> alarms)
    {
        ContentResolver contentResolver = activity.getContentResolver();
        contentResolver.delete(PIReminders.CONTENT_URI,
             "parent_id=" + task.mId + " AND parent_type=1",
             null);
        
        if (alarms.size() != 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : alarms) {
                if (cv.containsKey("_id")) {
                    cv.remove("_id");
                }
                cv.put("parent_type", 1);
                cv.put("parent_id", task.mId);
                ops.add(ContentProviderOperation.newInsert(PIReminders.CONTENT_URI)
                    .withValues(cv)
                    .build());
            }
            try {
                if (ops.size() != 0) {
                    contentResolver.applyBatch("com.gardaza.data", ops);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Preselects the task's current tags, lets the user change the list in place, then writes the
     * final list through setTags, which replaces all of the task's tag links.
     */
    public static void editTags(Activity activity, final ModelTask model)
    {
        final Activity root = activity;
        final ArrayList<Long> selected = new ArrayList<Long>();
        ParcelableEntity entity = PIContractUtils.getTask(activity, 
            new String[] { "_id" },
            model.mId);
        ArrayList<ContentValues> cvs = entity.getSubValues(PITasksTags.CONTENT_URI);
        for (ContentValues cv : cvs) {
            selected.add(cv.getAsLong("tag_id"));
        }
        
        ActionUtils.selectTags(activity, selected, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<String>();
                list.add(String.valueOf(model.mId));
                setTags(root, list, selected);
            }
        });
    }
    
    /**
     * Removes every tag link of the task in one delete. firstTagId and the dirty flag are left
     * unchanged.
     */
    public static void deleteTags(Activity activity, ModelTask model)
    {
        activity.getContentResolver().delete(PITasksTags.CONTENT_URI, 
            "task_id=" + model.mId, null);
    }
    
    /**
     * Passes the full task entity and its id to the shared attachment editor with request code
     * 151.
     */
    public static void editAttachments(Activity activity, ModelTask model)
    {
        ParcelableEntity model2 = PIContractUtils.getTask(activity, null, model.mId);
        ActionUtils.editAttachments(activity, model2, model.getUniqueId(), 
            151);        
    }
    
    /**
     * Saves the attachment list for a task through BaseEditorActivity.saveAttachments. It uses
     * parent type 3, the same value applyTemplate uses for task attachments, and the account of
     * the task's calendar. Then it applies the operations in one batch.
     */
    public static void editAttachments(Activity activity, long taskId, ArrayList<ContentValues> localAttachments)
    {
        ParcelableEntity model = PIContractUtils.getTask(activity, null, taskId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver contentResolver = activity.getContentResolver();
        
        BiMap<Long, Long> map = PIContractUtils.getCalendarAccounts(activity, true);
        // The account is found by mapping the task's calendar_id through the calendar-to-account
        // map.
        long accountId = map.get(model.getEntityValues().getAsLong("calendar_id"));
        
        BaseEditorActivity.saveAttachments(
            contentResolver, 
            localAttachments, 
            String.valueOf(taskId), 
            3, 
            false,
            accountId,
            ops);
        
        try {
            if (ops.size() != 0) {
                contentResolver.applyBatch("com.gardaza.data", ops);
            }
        } catch (Exception e) {}
        
        // reset attachments
        ModelTask.resetAttachments();
    }
    
    /**
     * Single-task entry to setFolder, preset to the task's current folder.
     */
    public static void editFolder(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(task.mId));
        setFolder(activity, ids, task.mFolderId, null);
    }
    
    /**
     * Single-task entry to setContext, preset to the task's current context.
     */
    public static void editContext(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(task.mId));
        setContext(activity, ids, task.mContextId, null);
    }
    
    /**
     * Single-task entry to setParent, preset to the task's current parent.
     */
    public static void editParent(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(task.mId));
        setParent(activity, ids, task.mParentId, null);
    }
    
    /**
     * Single-task entry to setAction, preset to the task's current action.
     */
    public static void editAction(Activity activity, ModelTask task)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(task.mId));
        setAction(activity, ids, task.mAction, null);
    }
    
    /**
     * Detaches the direct children by setting their parentId to 0. They stay as top-level tasks,
     * and grandchildren keep their own parents.
     */
    public static void removeChildren(Activity activity, ModelTask task)
    {
        ContentValues values = new ContentValues();
        values.put("parentId", 0);
        activity.getContentResolver().update(
            PITasks.CONTENT_URI, values, 
            "parentId=" + task.mId, null);
    }
}
