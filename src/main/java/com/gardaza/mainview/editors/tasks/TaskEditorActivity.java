/*
 * Edits one task or task template. onCreate builds an entity model from the intent: either a
 * passed model, or a row loaded by id, merged with any event, template, contact, title and filter
 * extras. It then fills default dates and fields, loads open checklist children, and hands the
 * model to a freshly built TaskEditorAdapter. Menu actions switch the checklist and optional-field
 * modes and rebuild the adapter from the same entity. Saving runs doSave, which replaces the row
 * when its calendar changed, and then doSaveInternal. That writes the main row, applies every
 * child change in one batch, triggers a sync and may ask whether to delete the event the task came
 * from. mTemplateEdit decides throughout whether the task or the template table is used, and
 * mInitialEntity, set after the first initAdapter, must exist before any save.
 */
package com.gardaza.mainview.editors.tasks;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.WindowManager;

import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.UtilsVCard;
import com.gardaza.sync.Sync;

import java.util.ArrayList;

/**
 * Mode flags live in fields and survive recreation through onSaveInstanceState and
 * onRestoreInstanceState, while the edited entity itself is reached through mAdapter.getEntity().
 */
public class TaskEditorActivity extends BaseEditorActivity {
    /**
     * Used only as a sub-value key inside the entity, never queried here. Each entry holds the
     * item "text" and, for items that already exist as child rows, their "rowId".
     */
    public static final Uri CHECKLIST_CONTENT_URI = Uri.parse(
            "content://com.gardaza.mainview.editors.TaskEditorActivity/checklist");

    /**
     * Sub-value key for the checklist rows as loaded in onCreate. Save compares it with the
     * current list to find items the user removed.
     */
    public static final Uri CHECKLIST_INITIAL_CONTENT_URI = Uri.parse(
            "content://com.gardaza.mainview.editors.TaskEditorActivity/checklistInitial");

    /**
     * Columns read for an existing task. Template loading appends "template_title" to this list.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        "title",
        "starred",
        "startDate",
        "startDateWithTime",
        "endDate",
        "endDateWithTime",
        "completed",
        "calendar_id",
        "contextId",
        "folderId",
        "parentId",
        "action",
        "importance",
        "progress",
        "rrule",
        "recType",
        "task_icon",
        "task_color",
        "note",
        "task_type",
        "sensitivity",
        "fc_priority",
        "locAlarm",
        "url"
    };

    /**
     * Set in onCreate and read by the default-date logic, addMissingFields and the multi-task
     * check in save.
     */
    @SuppressWarnings({ "hiding" })
    Prefs mPrefs;

    /**
     * Selects the template table instead of the task table for queries and writes, the template
     * title check in verify, and a reduced menu.
     */
    boolean mTemplateEdit;
    /**
     * When true, save writes task_type 1 and stores the checklist sub-values as child rows. The
     * menu toggle and onCreate (for task_type 1) set it.
     */
    public boolean mChecklistEdit;
    /**
     * Only passed to the adapter and used to pick the show/hide menu title.
     */
    boolean mShowOptional;

    /**
     * Unique instance id built from the source event's _id and dtstart. While it is non-null, a
     * finished save asks whether to delete that event occurrence.
     */
    String mEventDeleteOnSave;
    /**
     * Delete mode handed unchanged to ActionEvent.doDelete when the user confirms deleting the
     * source event.
     */
    int mEventDeleteMode;

    /**
     * True only while the multi-task loop saves its copies, so the nested saves skip their own
     * sync and event prompt.
     */
    private boolean mMultiSave;

    /**
     * The codes handled here are the ones initMenu registers. Each case acts on the entity
     * currently held by the adapter.
     */
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int itemId) {
                switch (itemId) {
                    case 7005:
                        if (mTemplateEdit) {
                            // Templates and tasks are deleted through separate actions, and both
                            // receive the base class's mOkCloseRunnable.
                            ActionTask.deleteTemplate(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                        } else {
                            ActionTask.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                        }
                        break;
                    case 5004:
                        // When the demo-warning check returns false, nothing is applied.
                        if (!Prefs.getInstance(TaskEditorActivity.this).checkShowDemoWarning(TaskEditorActivity.this, R.string.label_templates_demo)) return;

                        applyTemplate();
                        // After a template is applied, any field it left absent gets its default
                        // back, so the reads in doSaveInternal still find values.
                        addMissingFields(mAdapter.getEntity());
                        break;
                    case 5005:
                        if (!Prefs.getInstance(TaskEditorActivity.this).checkShowDemoWarning(TaskEditorActivity.this, R.string.label_templates_demo)) return;

                        saveAsNewTemplate();
                        break;
                    case 5020:
                        showEditListActivity(Prefs.TASK_EDIT_FIELDS);
                        break;
                    // Switching into checklist mode is refused for a child task that is not itself
                    // a checklist item, and for a saved task that already has children. Switching
                    // back out of checklist mode skips both checks.
                    case 1602:
                        Long parentId = mAdapter.getEntity().getEntityValues().getAsLong("parentId");
                        int type = mAdapter.getEntity().getEntityValues().getAsInteger("task_type");
                        if (!mChecklistEdit && parentId != null && parentId != 0 && type != 1) {
                            Utils.showOkDialog(TaskEditorActivity.this, R.string.title_checklist, R.string.message_child_checklist_not_possible);
                        } else {
                            Long taskId = mAdapter.getEntity().getEntityValues().getAsLong("_id");
                            if (!mChecklistEdit && taskId != null && taskId != 0) {
                                // Counts rows in the current table (tasks or templates) whose
                                // parentId equals this task's id. Any count above 0 shows a dialog
                                // and leaves the mode unchanged.
                                Cursor c = getContentResolver().query(getContentUri(), new String[] {"COUNT(*)"}, "parentId=" + taskId, null, null);
                                if (c != null) {
                                    boolean hasSubTask = false;
                                    if (c.moveToFirst()) {
                                        if (c.getInt(0) > 0) {
                                            hasSubTask = true;
                                            Utils.showOkDialog(TaskEditorActivity.this, R.string.title_checklist, R.string.message_already_has_subtasks);
                                        }
                                    }
                                    c.close();
                                    if (hasSubTask) {
                                        break;
                                    }
                                }
                            }
                            // The adapter is rebuilt from the same entity, so edits made so far
                            // are kept while the layout and menu title follow the new mode.
                            mChecklistEdit = !mChecklistEdit;
                            initAdapter(mAdapter.getEntity());
                        }
                        break;
                    case 5021:
                        // Same rebuild as the checklist toggle: only the adapter flag and the menu
                        // title change.
                        mShowOptional = !mShowOptional;
                        initAdapter(mAdapter.getEntity());
                        break;
                    case 1600:
                        // Passes the whole entity under "task" to the event editor and finishes,
                        // so this editor does not stay in the back stack.
                        Intent intent = new Intent(TaskEditorActivity.this, EventEditorActivity.class);
                        intent.putExtra("task", mAdapter.getEntity());
                        startActivityForResult(intent, 201);
                        finish();
                        break;
                }
            }
        };
    }

    /**
     * Resolves the table for the current mode. The static overload lets save choose a table from a
     * parameter instead.
     */
    private Uri getContentUri() {
        return getContentUri(mTemplateEdit);
    }

    private static Uri getContentUri(boolean isTemplate) {
        return (isTemplate) ? PIContract.PITaskTemplates.CONTENT_URI : PIContract.PITasks.CONTENT_URI;
    }

    /**
     * A model is only built when there is no saved state. On recreation the flags come back
     * through onRestoreInstanceState instead.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);

        final ParcelableEntity model;
        final ContentValues values;

        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
            mChecklistEdit = false;
            mShowOptional = false;

            // Determine whether to make a new task or edit an existing one.
            if (intent.hasExtra("model")) {
                // A passed model is used as is, and the loaders below are skipped.
                model = intent.getParcelableExtra("model");
            } else if (mTemplateEdit) {
                // A missing rowId extra is read as 0. Template loading adds template_title to the
                // projection because verify and save need it.
                model = PIContractUtils.getTaskTemplate(
                        this, Utils.combine(new String[][] {PROJECTION, {"template_title"}}), intent.getLongExtra("rowId", 0));
            } else {
                model = PIContractUtils.getTask(
                        this, PROJECTION, intent.getLongExtra("rowId", 0));
            }

            // values is the model's own ContentValues, so every put below changes the model
            // directly.
            values = model.getEntityValues();

            if (intent.hasExtra("event")) {
                final ParcelableEntity event = intent.getParcelableExtra("event");
                // Only an event with a non-null _id becomes a delete target. applyEventTask runs
                // whenever the extra is present.
                if (event != null && event.getEntityValues() != null && event.getEntityValues().containsKey("_id") && event.getEntityValues().getAsString("_id") != null) {
                    // Combining _id with dtstart identifies one occurrence of a possibly recurring
                    // event, and that occurrence is later looked up with
                    // ModelInstance.getInstanceById.
                    mEventDeleteOnSave = ModelInstance.getUniqueId(event.getEntityValues().getAsString("_id"), event.getEntityValues().getAsString("dtstart"));
                    mEventDeleteMode = intent.getIntExtra("eventMode", 0);
                }
                applyEventTask(event, false, model);
            }

            if (intent.hasExtra("applyTemplate")) {
                // The template is applied after the event data has been merged into the model.
                applyTemplate(intent.getLongExtra("applyTemplate", 0), false, model, false);
            }

            if (intent.hasExtra("contactId")) {
                // The name from the vCard returned by attachContact becomes the title.
                values.put("title", UtilsVCard.getName(attachContact(model, intent.getLongExtra("contactId", 0), 3)));
            }

            // Runs after the contact step, so an explicit title extra replaces a contact-derived
            // one.
            if (intent.hasExtra("title")) {
                GardaZaLog.logInfo("PIA3", "Setting title to new task");
                values.put("title", intent.getStringExtra("title"));
            }

            final int defaultDay = UtilsDate.getTodayJulianDay();

            // Defaults are computed only when startDate or endDate is missing. A model that
            // already has both keeps its dates untouched.
            if (!(values.containsKey("startDate") && values.containsKey("endDate"))) {
                // Stored day offsets above 100 are reset to 0 before use.
                if (mPrefs.getInt("appTaskStartDate") > 100) mPrefs.setInt("appTaskStartDate", 0);
                // Same reset as the start offset, applied to the end-day offset.
                if (mPrefs.getInt("appTaskEndDate") > 100)   mPrefs.setInt("appTaskEndDate", 0);

                final Time dbTime = new Time();
                // Without a "day" extra the base date is today's Julian day.
                UtilsDate.jdToTime(intent.getIntExtra("day", defaultDay), dbTime);
                // The start-day offset from preferences applies only when the day equals today.
                // For example, an offset of 1 moves a task created for today to tomorrow.
                if (intent.getIntExtra("day", defaultDay) == defaultDay) {
                    dbTime.monthDay += mPrefs.getInt("appTaskStartDate");
                }
                // Seconds are cleared so stored times fall on whole minutes.
                dbTime.second = 0;
                if (!intent.hasExtra("minutes")) {
                    final int minutesOfDay = mPrefs.getInt("appTaskStartTime");
                    final int minutesEnd = mPrefs.getInt("appTaskEndTime");

                    // Minutes since midnight are split into hour and minute, for example 570 gives
                    // 9:30.
                    dbTime.minute = minutesOfDay % 60;
                    dbTime.hour = minutesOfDay / 60;
                    // normalize(true) rolls overflowing fields into the next day or month and
                    // returns epoch millis, which are stored directly.
                    values.put("startDate", dbTime.normalize(true));

                    dbTime.minute = minutesEnd % 60;
                    dbTime.hour = minutesEnd / 60;
                    // The end date is offset from the start date by the difference of the two day
                    // preferences, and only without a "day" extra. For example, start 0 and end 2
                    // puts the end two days after the start.
                    if (!intent.hasExtra("day")) {
                        dbTime.monthDay += mPrefs.getInt("appTaskEndDate") - mPrefs.getInt("appTaskStartDate");
                    }
                    values.put("endDate", dbTime.normalize(true));

                    values.put("startDateWithTime", (mPrefs.getBoolean("appTaskStartTimeShow")) ? 1 : 0);
                    values.put("endDateWithTime", (mPrefs.getBoolean("appTaskEndTimeShow")) ? 1 : 0);
                } else {
                    // With a "minutes" extra, the start comes from it and the end adds "duration",
                    // defaulting to 60. For example, 600 and 90 give 10:00 to 11:30.
                    int minutesOfDay = intent.getIntExtra("minutes", 0);
                    dbTime.minute = minutesOfDay % 60;
                    dbTime.hour = minutesOfDay / 60;
                    values.put("startDate", dbTime.normalize(true));

                    minutesOfDay = intent.getIntExtra("duration", 60);
                    dbTime.minute += minutesOfDay;
                    values.put("endDate", dbTime.normalize(true));

                    // Times from the extras are always flagged as having a time of day.
                    values.put("startDateWithTime", 1);
                    values.put("endDateWithTime", 1);
                }

                // When a date field is hidden by preference, its computed millis are replaced by
                // 0.
                if (!mPrefs.getBoolean("appTaskStartDateShow")) {
                    values.put("startDate", 0);
                }
                if (!mPrefs.getBoolean("appTaskEndDateShow")) {
                    values.put("endDate", 0);
                }
            }

            // Runs before the calendar check below. A key that is missing gets a default here, but
            // a key that is present with null is left for that check.
            addMissingFields(model);

            if (intent.hasExtra("filter")) {
                // The filter string is parsed and applied to the model after all defaults are in
                // place.
                ModelTask.TaskFilter taskFilter = new ModelTask.TaskFilter(intent.getStringExtra("filter"));
                taskFilter.applyToModel(this, model);
            }

            // Catches a calendar_id that is present but null, which addMissingFields does not
            // overwrite, and replaces it with the default task calendar.
            if (model != null && values.get("calendar_id") == null) {
                ActionTask.checkForDefaultCalendar(this);

                values.put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
            }

            // For a stored checklist, only the open children (completed=0) are loaded. Completed
            // children are therefore never in the initial list and are never deleted by a
            // checklist save.
            if (model != null && values.getAsInteger("task_type") == 1) {
                mChecklistEdit = true;

                final String taskId = model.getEntityValues().getAsString("_id");
                if (taskId != null) {
                    final Cursor cursor = getContentResolver().query(getContentUri(), new String[] {"_id", "title"},
                            "parentId=" + taskId + " AND completed=0", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final ContentValues cv = new ContentValues();
                            cv.put("rowId", cursor.getLong(0));
                            cv.put("text", cursor.getString(1));
                            model.addSubValue(CHECKLIST_CONTENT_URI, cv);
                            // The initial list gets its own copy of each row, so edits to the
                            // current list cannot change the snapshot that save compares against.
                            model.addSubValue(CHECKLIST_INITIAL_CONTENT_URI, new ContentValues(cv));
                        }
                        cursor.close();
                    }
                }
            }

            initAdapter(model);
            // A snapshot taken after the adapter is built. doSave compares its calendar_id with
            // the edited one, so a save before this point would fail.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());

            // A new task has no _id, and only then is the multi-task help shown.
            if (model.getEntityValues().get("_id") == null) {
                Utils.showHelp(this, getPopupWrapper(), R.string.label_multi_task_help, "helpMultiTask");
            }

            // A "title" extra means the task is saved immediately in the task table and the editor
            // closes without being shown.
            if (intent.hasExtra("title")) {
                GardaZaLog.logInfo("PIA3", "Auto-save new task");
                doSave(model, false);
                finish();
            }
        }
    }

    /**
     * Fills only keys that are absent and never overwrites existing ones, including keys that are
     * present but null. Importance defaults to 2, url to an empty string, calendar_id to the
     * default task calendar, and the rest to 0.
     */
    private void addMissingFields(final ParcelableEntity model) {
        final ContentValues values = model.getEntityValues();

        if (!values.containsKey("starred")) {
            values.put("starred", 0);
        }
        if (!values.containsKey("completed")) {
            values.put("completed", 0);
        }
        if (!values.containsKey("calendar_id")) {
            values.put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
        }
        if (!values.containsKey("contextId")) {
            values.put("contextId", 0L);
        }
        if (!values.containsKey("folderId")) {
            values.put("folderId", 0L);
        }
        if (!values.containsKey("parentId")) {
            values.put("parentId", 0L);
        }
        if (!values.containsKey("action")) {
            values.put("action", 0);
        }
        if (!values.containsKey("importance")) {
            values.put("importance", 2);
        }
        if (!values.containsKey("progress")) {
            values.put("progress", 0);
        }
        if (!values.containsKey("recType")) {
            values.put("recType", 0);
        }
        if (!values.containsKey("task_color")) {
            values.put("task_color", 0);
        }
        if (!values.containsKey("sensitivity")) {
            values.put("sensitivity", 0);
        }
        if (!values.containsKey("task_type")) {
            values.put("task_type", 0);
        }
        if (!values.containsKey("locAlarm")) {
            values.put("locAlarm", 0);
        }
        if (!values.containsKey("url")) {
            values.put("url", "");
        }
    }

    /**
     * The keys must match those read in onRestoreInstanceState. mEventDeleteOnSave is stored under
     * "idToDelete".
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("templateEdit", mTemplateEdit);
        outState.putBoolean("checklistEdit", mChecklistEdit);
        outState.putBoolean("showOptional", mShowOptional);
        outState.putString("idToDelete", mEventDeleteOnSave);
        outState.putInt("eventMode", mEventDeleteMode);

        super.onSaveInstanceState(outState);
    }

    /**
     * The flags are restored before super runs, so they are already set for anything the base
     * class rebuilds during restore.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        mTemplateEdit = savedState.getBoolean("templateEdit");
        mChecklistEdit = savedState.getBoolean("checklistEdit");
        mShowOptional = savedState.getBoolean("showOptional");
        mEventDeleteOnSave = savedState.getString("idToDelete");
        mEventDeleteMode = savedState.getInt("eventMode");

        super.onRestoreInstanceState(savedState);
    }

    /**
     * Each call replaces the adapter and rebuilds the views and the menu. Existing tasks keep the
     * soft keyboard hidden on phones and resize the layout on tablets.
     */
    @Override
    protected void initAdapter(final ParcelableEntity model) {
        mAdapter = new TaskEditorAdapter(this, model, mTemplateEdit, mShowOptional, mChecklistEdit);
        initViews();
        initMenu();
        if (!isNew()) {
            mActionBar.setTitle(getString(R.string.edit_task_lbl));

            if (!Utils.isTablet(this)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            mActionBar.setTitle(getString(R.string.new_task_lbl));
        }
    }

    /**
     * Titles and codes are parallel lists, and each index pairs a string id with the code that the
     * menu listener switches on. Pairs of 0 are inserted between groups.
     */
    @Override
    protected void initMenu() {
        final ArrayList<Integer> menuTitles = new ArrayList<Integer>();
        final ArrayList<Integer> menuCodes = new ArrayList<Integer>();

        if (!isNew()) {
            menuTitles.add(R.string.menu_delete);
            menuCodes.add(7005);
        }

        // A 0 pair follows the delete entry only when that entry was added.
        if (menuTitles.size() != 0) {
            menuTitles.add(0);
            menuCodes.add(0);
        }

        menuTitles.add((mChecklistEdit) ? R.string.menu_convert_to_regular_task : R.string.menu_convert_to_checklist);
        menuCodes.add(1602);

        // Template editing offers only delete and the checklist toggle. Event conversion, field
        // lists and template actions are left out.
        if (!mTemplateEdit) {
            menuTitles.add(R.string.menu_convert_to_event);
            menuCodes.add(1600);

            menuTitles.add(0);
            menuCodes.add(0);
            menuTitles.add(R.string.menu_edit_fields_list);
            menuCodes.add(5020);
            menuTitles.add((mShowOptional) ? R.string.menu_hide_optional_fields: R.string.menu_show_optional_fields);
            menuCodes.add(5021);

            menuTitles.add(0);
            menuCodes.add(0);
            menuTitles.add(R.string.menu_apply_template);
            menuCodes.add(5004);
            menuTitles.add(R.string.menu_save_as_new_template);
            menuCodes.add(5005);
        }

        if (menuTitles.size() == 0) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenuInt(menuTitles, menuCodes);
        }
    }

    /**
     * Returns 0 when the model passes. A missing title returns that error's string id, and an
     * invisible calendar returns the negated warning string id, which keeps the two kinds of
     * result apart.
     */
    @Override
    protected int verify(final ParcelableEntity model) {
        final ContentValues values = model.getEntityValues();

        if (mTemplateEdit) {
            if (TextUtils.isEmpty(values.getAsString("template_title"))) {
                return R.string.error_template_title_empty;
            }
        } else {
            if (TextUtils.isEmpty(values.getAsString("title"))) {
                return R.string.error_task_title_empty;
            }
        }

        if (!PIContractUtils.isCalendarVisible(this, values.getAsLong("calendar_id"))) {
            return - R.string.warning_account_invisible;
        }

        return 0;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // These request codes only refresh the adapter's contexts, folders or tags lists after
            // another screen returns, and resultCode is not checked. Other codes go to the base
            // class.
            case 111:
                ((TaskEditorAdapter)mAdapter).refreshContexts();
                break;
            case 109:
                ((TaskEditorAdapter)mAdapter).refreshFolders();
                break;
            case 106:
                ((TaskEditorAdapter)mAdapter).refreshTags();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The base save path always writes to the table matching the current mode.
     */
    @Override
    protected boolean doSave(final ParcelableEntity model) {
        return doSave(model, mTemplateEdit);
    }

    /**
     * The second parameter selects the template table. If an existing row's calendar changed, the
     * old row is deleted and _id is cleared, so doSaveInternal inserts a new row. For example,
     * task 42 moved from calendar 5 to 7 is deleted and saved as a new id.
     */
    public boolean doSave(final ParcelableEntity model, final boolean duplicateTask) {
        final ContentValues values = model.getEntityValues();
        final ContentResolver resolver = getContentResolver();
        boolean isNewDuplicate = false;

        if (mInitialEntity.getEntityValues().getAsLong("calendar_id").longValue() != values.getAsLong("calendar_id").longValue()
                && values.get("_id") != null) {
            resolver.delete(getContentUri(duplicateTask).buildUpon().appendPath(values.getAsString("_id")).build(), null, null);
            values.putNull("_id");
            isNewDuplicate = true;

            GardaZaLog.logError("deleting", "old task");
        }

        return doSaveInternal(model, duplicateTask, isNewDuplicate);
    }

    /**
     * Returns true once the row and its children are written. It returns false only when the
     * delete-event dialog is shown, and that dialog's buttons finish the activity themselves.
     */
    private boolean doSaveInternal(final ParcelableEntity model, final boolean templateEdit, final boolean isNewDuplicate) {
        final ContentValues values = model.getEntityValues();
        ContentValues taskCV = new ContentValues();
        final ContentResolver resolver = getContentResolver();

        if (templateEdit) {
            taskCV.put("template_title", UtilsText.trim(values.getAsString("template_title")));
            taskCV.put("title", UtilsText.trim(values.getAsString("title")));
        } else {
            final String title = values.getAsString("title");
            // Multi-task entry applies only to a brand new task when appMultitask is on. Each
            // non-empty line becomes its own task with the same fields, for example
            // "Milk\n\nBread" gives two tasks. The lines trigger one sync together and skip the
            // event-delete prompt below. With one non-empty line, the whole title is trimmed and
            // saved as a single task.
            if (!isNewDuplicate && values.get("_id") == null && mPrefs.getBoolean("appMultitask") && title.contains("\n")) {
                // The split keeps empty strings between consecutive newlines, and those are
                // dropped here.
                final String[] parts = TextUtils.split(title, "\n");
                final ArrayList<String> itemsStrings = new ArrayList<String>();

                for(final String s : parts) {
                    if (!TextUtils.isEmpty(s)) {
                        itemsStrings.add(s);
                    }
                }

                if (itemsStrings.size() > 1) {
                    mMultiSave = true;
                    for (final String s : itemsStrings) {
                        // Each copy keeps a null _id, so each one is inserted. Its title comes
                        // from one split line, contains no newline, and therefore cannot enter
                        // this branch again.
                        final ParcelableEntity copy = new ParcelableEntity(model);
                        copy.getEntityValues().put("title", UtilsText.trim(s));
                        doSaveInternal(copy, false, false);
                    }
                    mMultiSave = false;
                    Sync.triggerSync(this, "account_type!=0");
                    return true;
                }
            }

            taskCV.put("title", UtilsText.trim(title));
        }

        // An existing recurring task saved as completed is first written with completed 0. Then
        // ActionTask.setCompleted runs below with the original completed value.
        final boolean moveToUnprocessed = (values.get("_id") != null
                && !TextUtils.isEmpty(values.getAsString("rrule"))
                && values.getAsLong("completed") != 0);

        taskCV.put("starred", values.getAsInteger("starred"));
        taskCV.put("startDate", values.getAsLong("startDate"));
        taskCV.put("endDate", values.getAsLong("endDate"));
        taskCV.put("startDateWithTime", values.getAsInteger("startDateWithTime"));
        taskCV.put("endDateWithTime", values.getAsInteger("endDateWithTime"));
        taskCV.put("calendar_id", values.getAsLong("calendar_id"));
        taskCV.put("completed", (moveToUnprocessed) ? 0 : values.getAsLong("completed"));
        taskCV.put("contextId", values.getAsLong("contextId"));
        taskCV.put("folderId", values.getAsLong("folderId"));
        taskCV.put("parentId", values.getAsLong("parentId"));
        taskCV.put("action", values.getAsInteger("action"));
        taskCV.put("importance", values.getAsInteger("importance"));
        taskCV.put("progress", values.getAsInteger("progress"));
        taskCV.put("rrule", values.getAsString("rrule"));
        taskCV.put("recType", values.getAsString("recType"));
        taskCV.put("task_icon", values.getAsString("task_icon"));
        taskCV.put("task_color", values.getAsInteger("task_color"));
        taskCV.put("note", values.getAsString("note"));
        taskCV.put("sensitivity", values.getAsInteger("sensitivity"));
        taskCV.put("fc_priority", values.getAsString("fc_priority"));
        // task_type follows the current mode flag, not the value stored in the model.
        taskCV.put("task_type", (mChecklistEdit) ? 1 : 0);
        // The location alarm is kept only if at least one location has a real position. Otherwise
        // 0 is written.
        taskCV.put("locAlarm", (hasLocationsWithPosition(model)) ? values.getAsInteger("locAlarm") : 0);
        taskCV.put("url", values.getAsString("url"));

        // rowId comes from the last segment of the insert URI, or from the existing _id. A failed
        // or null insert leaves it null, and then no child rows are written. On update, rowId is
        // set before the call.
        String rowId = null;
        try {
            if (values.get("_id") == null) {
                final Uri uri = resolver.insert(getContentUri(templateEdit), taskCV);
                if (uri != null) rowId = uri.getLastPathSegment();
            } else {
                rowId = values.getAsString("_id");

                resolver.update(getContentUri(templateEdit).buildUpon().appendPath(rowId).build(), taskCV, null, null);
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "TaskEditorActivity.doSaveInternal() TaskID", e);
        }

        if (rowId != null) {
            GardaZaLog.logInfo("PIA3", "Task saved");

            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Save checklist items
            final boolean isSubTask = (values.get("parentId") != null && values.getAsLong("parentId") != 0);
            // Checklist items are stored only for a top-level task in checklist mode. A child task
            // never writes grandchildren.
            if (mChecklistEdit && !isSubTask) {
                final ArrayList<ContentValues> current = model.getSubValues(CHECKLIST_CONTENT_URI);
                final ArrayList<ContentValues> initial = model.getSubValues(CHECKLIST_INITIAL_CONTENT_URI);

                GardaZaLog.logInfo("PIA3", "Saving checklist");
                GardaZaLog.logInfo("PIA3", "current: " + current.toString());
                GardaZaLog.logInfo("PIA3", "initial: " + initial.toString());

                // Every initial item whose rowId is absent from the current list becomes a delete.
                // For example, initial {11,12} and current {12, new} deletes 11.
                for (final ContentValues cv : initial) {
                    GardaZaLog.logInfo("PIA3", "Evaluating: " + cv.toString());
                    boolean isInCurrent = false;
                    for (final ContentValues cvCurrent : current) {
                        GardaZaLog.logInfo("PIA3", "\tComparing to: " + cvCurrent.toString());
                        // Current entries without a rowId are newly added items and cannot match
                        // an initial one.
                        if (cvCurrent.containsKey("rowId")) {
                            GardaZaLog.logInfo("PIA3", "\t\tHas rowId!");
                            if (cv.getAsLong("rowId").longValue() == cvCurrent.getAsLong("rowId").longValue()) {
                                GardaZaLog.logInfo("PIA3", "\t\tEqual!");
                                isInCurrent = true;
                                break;
                            }
                        }
                    }
                    if (!isInCurrent) {
                        GardaZaLog.logInfo("PIA3", "Not found, deleting: " + cv.toString());
                        ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(getContentUri(templateEdit), cv.getAsLong("rowId")))
                        .build());
                    }
                }

                // Items with empty text are skipped, neither inserted nor updated. An existing
                // item emptied of text but still listed keeps its stored row.
                for (final ContentValues checklistCv : current) {
                    final ContentValues cv = new ContentValues();
                    final String text = checklistCv.getAsString("text");
                    if (!TextUtils.isEmpty(text)) {
                        cv.put("title", text);
                        cv.put("task_type", 1);
                        // Each item is stored as a child row that takes its parent's id, calendar,
                        // action and folder.
                        cv.put("parentId", rowId);
                        cv.put("calendar_id", values.getAsLong("calendar_id"));
                        cv.put("action", values.getAsInteger("action"));
                        cv.put("folderId", values.getAsLong("folderId"));
                        if (checklistCv.containsKey("rowId")) {
                            GardaZaLog.logInfo("PIA3", "Updating: " + checklistCv.toString());
                            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(getContentUri(templateEdit), checklistCv.getAsLong("rowId")))
                            .withValues(cv).build());
                        } else {
                            GardaZaLog.logInfo("PIA3", "Inserting: " + checklistCv.toString());
                            ops.add(ContentProviderOperation.newInsert(getContentUri(templateEdit)).withValues(cv).build());
                        }
                    }
                }
            } else if (getIntent() != null && getIntent().hasExtra("copiedFrom")) {
                // Outside checklist mode, a "copiedFrom" extra copies that task's children under
                // the new row. Their ids and sync and view fields are stripped first, and they are
                // always inserted into the task table.
                final long copiedFrom = getIntent().getLongExtra("copiedFrom", 0);

                final Cursor cursor = getContentResolver().query(PIContract.PITasks.CONTENT_URI, null,
                        "parentId=" + copiedFrom, null, null);
                if (cursor != null) {
                    final ParcelableEntityIterator iterator = PIContract.PITaskEntity.newEntityIterator(cursor, resolver);

                    while (iterator.hasNext()) {
                        final ParcelableEntity subTask = iterator.next();
                        final ContentValues values2 = subTask.getEntityValues();

                        ActionUtils.deleteIds(subTask);
                        PIContractUtils.removeTaskSyncFields(subTask);
                        PIContractUtils.removeTaskViewFields(values2);

                        values2.put("parentId", rowId);
                        ops.add(ContentProviderOperation.newInsert(PIContract.PITasks.CONTENT_URI)
                        .withValues(values2).build());
                    }

                    iterator.close();
                }
            }

            // Save tags
            final ArrayList<ContentValues> categories = model.getSubValues(PIContract.PITasksTags.CONTENT_URI);
            // Tags are compared with the stored links. Links still in the model are removed from
            // the list, stored links that are missing become deletes, and what is left is
            // inserted. For example, stored {3,5} against model {5,8} deletes 3 and inserts 8.
            Cursor c = resolver.query(PIContract.PITasksTags.CONTENT_URI, new String[] {"tag_id"},
                    "task_id=" + rowId + " AND is_template=" + ((templateEdit) ? 1 : 0),
                    null, "tag_title COLLATE NOCASE");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        final long categoryId = c.getLong(0);
                        ContentValues kept = null;
                        for (final ContentValues cv : categories) {
                            // Long.equals compares the stored id to the model's tag_id without
                            // unboxing, so a null tag_id simply does not match.
                            if (Long.valueOf(categoryId).equals(cv.getAsLong("tag_id"))) {
                                kept = cv;
                                break;
                            }
                        }
                        if (kept != null) {
                            categories.remove(kept);
                        } else {
                            ops.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI)
                            .withSelection("tag_id=" + categoryId + " AND task_id=" + rowId
                                 + " AND is_template=" + ((templateEdit) ? 1 : 0), null).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            for (final ContentValues cv : categories) {
                final ContentValues values2 = new ContentValues();
                values2.put("tag_id", cv.getAsLong("tag_id"));
                values2.put("task_id", rowId);
                values2.put("is_template", (templateEdit) ? 1 : 0);

                ops.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(values2).build());
            }

            // Save Alarms
            final ArrayList<ContentValues> alarmHours = model.getSubValues(PIContract.PIReminders.CONTENT_URI);
            // Reminders are linked by parent_type 3 for templates and 1 for tasks, plus the row
            // id. The same type must be used for the query and for the inserts below.
            c = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[] {"_id"},
                    "parent_type=" + ((templateEdit) ? 3 : 1)
                    + " AND parent_id=" + rowId, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        final long id = c.getLong(0);
                        final Uri removeUri = PIContract.PIReminders.CONTENT_URI.buildUpon().appendPath("" + id).build();
                        final ContentValues cv;
                        // A replaced row reuses no reminder. Each stored one is deleted and every
                        // model reminder is inserted again. Otherwise a stored reminder is matched
                        // by _id through Utils.cvGet.
                        if (isNewDuplicate) {
                            cv = null;
                        } else {
                            cv = Utils.cvGet(alarmHours, "_id", id);
                        }
                        if (cv != null) {
                            // The copy drops _id so that the update never rewrites the primary
                            // key. Matched reminders leave the list, so only new ones remain for
                            // the inserts below.
                            final ContentValues alarmCV = new ContentValues(cv);
                            alarmCV.remove("_id");
                            ops.add(ContentProviderOperation.newUpdate(removeUri).withValues(alarmCV).build());
                            alarmHours.remove(cv);
                        } else {
                            ops.add(ContentProviderOperation.newDelete(removeUri).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Reminders left in the list have no stored match. They are inserted with this row's
            // parent type and id.
            for (final ContentValues cv : alarmHours) {
                final ContentValues alarmCV = new ContentValues(cv);
                alarmCV.remove("_id");

                alarmCV.put("parent_type", (templateEdit) ? 3 : 1);
                alarmCV.put("parent_id", rowId);

                ops.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(alarmCV).build());
            }

            // Save Locations
            saveLocations(
                    resolver, model, rowId, (templateEdit) ? 5 : 1, isNewDuplicate, ops);

            // Save Attachments
            if (mAdapter != null) {
                // Attachments are saved only when the adapter has its calendar account map. The
                // account comes from that map by calendar_id, and any exception is logged without
                // stopping the batch.
                final TaskEditorAdapter adapter = (TaskEditorAdapter) mAdapter;
                if (adapter.mCalendarAccounts != null) {
                    if (adapter.mCalendarAccounts != null && values != null) {
                        if (values.containsKey("calendar_id") && model != null) {
                            try {
                                final ArrayList<ContentValues> attachments = model.getSubValues(PIContract.PIAttachments.CONTENT_URI);
                                final int parentType = ((templateEdit) ? 5 : 3);
                                final long accountId = adapter.mCalendarAccounts.get(values.getAsLong("calendar_id"));
                                saveAttachments(resolver, attachments, rowId, parentType, isNewDuplicate, accountId, ops);
                            } catch (Exception e) {
                                GardaZaLog.logError("PIA3", "TaskEditorActivity.doSaveInternal() Saving attachments", e);
                            }
                        }
                    }
                }
            }

            // The ops list now holds checklist, copied-child, tag, reminder, location and
            // attachment operations, applied in one batch. A failure is logged, and the main row
            // written earlier stays.
            try {
                GardaZaLog.logDebug("PIA3", "TaskEditorActivity.doSaveInternal() Saving alarms: " + ops.toString());
                resolver.applyBatch("com.gardaza.data", ops);
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }

            // Runs after the batch whether it succeeded or not.
            ModelTask.resetAttachments();
        }

        // Runs after the row was written with completed 0, using the completed value the user set.
        if (moveToUnprocessed) {
            ActionTask.setCompleted(this, ModelTask.generateTaskFromCV(values),
                    values.getAsLong("completed"));
        }

        // Templates sync only accounts with account_type 1, tasks sync every account with a
        // non-zero type. During a multi-save the loop triggers one sync itself.
        String where;
        if (templateEdit) {
            where = "account_type=1";
        } else {
            where = "account_type!=0";
        }
        if (!mMultiSave) Sync.triggerSync(this, where);

        // The prompt appears only if the source event occurrence still exists. Each button first
        // checks that the activity is still alive, and both buttons finish it.
        if (mEventDeleteOnSave != null && !mMultiSave) {
            final ModelInstance instance = ModelInstance.getInstanceById(this, mEventDeleteOnSave);
            if (instance != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_delete_event);
                builder.setMessage(R.string.message_delete_original_event);
                builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isDestroyed() || isFinishing()) return;

                        final ParcelableEntity eventEntity = PICalendarContractUtils.getEvent(TaskEditorActivity.this, null, instance.mId);

                        // The event is reloaded by id and deleted for the saved occurrence's start
                        // and end, using the mode taken from the intent.
                        ActionEvent.doDelete(mContentView, eventEntity.getEntityValues(), instance.startMillis, instance.endMillis, mEventDeleteMode, null);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isDestroyed() || isFinishing()) return;

                        finish();
                    }
                });
                builder.show();
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as one location sub-value has both lat and long non-null and non-zero. For
     * example, lat 0 with long 10 does not count.
     */
    public static boolean hasLocationsWithPosition(final ParcelableEntity modelTask) {
        for (final ContentValues cv : modelTask.getSubValues(PIContract.PILocations.CONTENT_URI)) {
            final Double lat = cv.getAsDouble("lat");
            final Double lng = cv.getAsDouble("long");

            if (lat != null && lng != null && lat != 0 && lng != 0) {
                return true;
            }
        }

        return false;
    }
}
