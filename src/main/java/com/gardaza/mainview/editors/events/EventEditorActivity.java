/*
 * Runs the editor screen for a calendar event or an event template, turning launch extras into an
 * editable entity and writing that entity back through content providers. onCreate loads the
 * entity by row id or from an extra, fills missing defaults, shifts stored times into device-local
 * wall-clock values, then hands it to initAdapter, which builds the adapter, the views and the
 * overflow menu. The menu listener and onActivityResult act on that adapter's entity. doSave
 * reverses the time shifts, writes the main row, reconciles child rows in two provider batches,
 * truncates a split recurrence and triggers a sync. verify checks titles and calendar visibility.
 */
package com.gardaza.mainview.editors.events;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

import com.google.ical.values.RRule;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.UtilsVCard;
import com.gardaza.sync.Sync;

import java.util.ArrayList;
import java.util.TimeZone;

public class EventEditorActivity extends BaseEditorActivity {

    /**
     * Set from the "singleInstance" extra; when true doSave writes the original_sync_id,
     * originalInstanceTime, originalAllDay and eventStatus fields instead of an rrule, so the
     * recurrence branch always takes the one-time path.
     */
    boolean mSingleInstanceMode;
    /**
     * When non-null after a non-template save, its rule is cut off at its startMillis and written
     * back to the event row with id mId, keeping that row's dtstart.
     */
    ModelInstance mThisAndFutureInstance;

    Prefs mPrefs;

    // Will be true if editing a template, false if editing an event
    //
    boolean mTemplateEdit;

    protected ParcelableEntity mSavedEntity;

    /**
     * Passed to each new adapter; the 5021 menu item flips it and rebuilds the adapter so the menu
     * label switches between show and hide.
     */
    boolean mShowOptional;

    /**
     * Holds the "_id" of a task being converted into this event; while non-null, doSave ends with
     * a prompt to delete that task instead of returning true.
     */
    String mTaskDeleteOnSave;

    /**
     * Maps the numeric ids that initMenu registers to their actions; every id handled here is one
     * that initMenu can add.
     */
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {

            @Override
            public void itemSelected(int itemId) {
                switch (itemId) {
                case 7005: // Delete
                    Utils.showYesNoDialog(
                            EventEditorActivity.this,
                            mTemplateEdit ? R.string.title_delete_template : R.string.title_delete_event,
                            mTemplateEdit ? R.string.message_confirm_template_delete
                                    : R.string.message_confirm_event_delete, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can be answered after the activity has gone away,
                                    // so a destroyed or finishing editor ignores the click.
                                    if (isDestroyed() || isFinishing()) {
                                        return;
                                    }

                                    if (mTemplateEdit) {
                                        ActionEvent.doDeleteTemplate(getPopupWrapper(), mAdapter
                                                .getEntity().getEntityValues(), mOkCloseRunnable);
                                    } else {
                                        // The two zero values and RECUR_ALL are passed for an
                                        // event delete; the template delete takes only the entity
                                        // values and the close runnable.
                                        ActionEvent.doDelete(getPopupWrapper(), mAdapter
                                                .getEntity().getEntityValues(), 0L, 0L,
                                                ActionEvent.RECUR_ALL, mOkCloseRunnable);
                                    }
                                }
                            });
                    break;

                case 1601: // Convert to task
                    // Hands the whole current entity to the task editor, with RECUR_ALL as the
                    // mode, and this editor finishes right after starting it.
                    Intent i = new Intent(EventEditorActivity.this, TaskEditorActivity.class);
                    i.putExtra("event", mAdapter.getEntity());
                    i.putExtra("eventMode", ActionEvent.RECUR_ALL);
                    startActivityForResult(i, 200);
                    finish();// Close opened activity
                    break;

                case 5021: // Show optional fields
                    mShowOptional = !mShowOptional;
                    // Rebuilding the adapter from the current entity keeps the user's edits while
                    // the field set changes.
                    initAdapter(mAdapter.getEntity());
                    break;

                case 5004: // Apply template
                    // The template action runs only when checkShowDemoWarning returns true;
                    // otherwise nothing happens for this item.
                    if (Prefs.getInstance(EventEditorActivity.this).checkShowDemoWarning(
                            EventEditorActivity.this, R.string.label_templates_demo))
                        applyTemplate();
                    break;

                case 5005: // Save as new template
                    if (Prefs.getInstance(EventEditorActivity.this).checkShowDemoWarning(
                            EventEditorActivity.this, R.string.label_templates_demo))
                        saveAsNewTemplate();
                    break;

                case 5020: // Edit fields list
                    showEditListActivity(Prefs.EVENT_EDIT_FIELDS);
                    break;
                }
            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("PIA3", "EventEditorActivity.onCreate()");

        mPrefs = Prefs.getInstance(this);

        // All loading and default setup runs only on a fresh start; after recreation the flags
        // come back in onRestoreInstanceState and no entity is rebuilt here.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
            mShowOptional = false;
            mTaskDeleteOnSave = null;

            ParcelableEntity entity = null;
            if (intent.hasExtra("event")) {
                entity = intent.getParcelableExtra("event");
            } else {
                try {
                    // Without an "event" extra the row is read by "rowId" from the template table
                    // or the calendar provider; a failed read is only logged and falls through to
                    // an empty entity.
                    entity = mTemplateEdit ? PIContractUtils.getEventTemplate(this, null, intent
                            .getLongExtra("rowId", 0)) : PICalendarContractUtils.getEvent(this,
                            null, intent.getLongExtra("rowId", 0));

                } catch (Exception e) {
                    Log.e("PIA3", "EventEditorActivity.onCreate()", e);
                }
            }

            mSingleInstanceMode = intent.getBooleanExtra("singleInstance", false);
            mThisAndFutureInstance = intent.getParcelableExtra("thisAndFutureInstance");

            // Switch to current entity
            if (entity == null) {
                entity = new ParcelableEntity();
            }

            ContentValues values = entity.getEntityValues();
            // Measured before any defaults are added, so an entity that arrived with no values at
            // all counts as new even though the following lines give it a calendar, timezones,
            // access level and availability.
            boolean newEvent = values.size() == 0;

            // If no calendar is set then default
            if (!values.containsKey("calendar_id")) {
                values.put("calendar_id", mPrefs.getLong("defaultEventCalendar"));
            }

            // If no timezones are set then default
            if (!values.containsKey("eventTimezone")) {
                values.put("eventTimezone", TimeZone.getDefault().getID());
            }
            if (!values.containsKey("eventEndTimezone")) {
                values.put("eventEndTimezone", TimeZone.getDefault().getID());
            }

            // Set default access level if none set
            if (!values.containsKey("accessLevel")) {
                // Default values stored when the entity has none; any access level other than 2 or
                // 3 is remapped further down.
                values.put("accessLevel", 3);
            }

            // Set default availability
            if (!values.containsKey("availability")) {
                values.put("availability", 0);
            }

            // An existing event with a start time only gets its all-day times shifted; everything
            // else, including a new entity or one without dtstart, goes through the new-event
            // setup.
            if (!newEvent && values.getAsLong("dtstart") != null) {

                // If all day then the start time will be from UTC see if we
                // can adjust for current time zone
                if (values.getAsInteger("allDay") == 1) {
                    // All-day times are stored as UTC midnights; subtracting the device offset at
                    // that instant turns them into local midnights. With a device at UTC+1, a
                    // start of 0 becomes -3,600,000, which is 00:00 on the same day local time.
                    long startDate = values.getAsLong("dtstart");

                    String ourTimezone = TimeZone.getDefault().getID();

                    // Adjust start time
                    values.put("dtstart",
                            startDate
                                    - TimeZone.getTimeZone(ourTimezone).getOffset(startDate));

                    // The end is shifted the same way only when it is present and non-zero, since
                    // a recurring event can carry a duration instead of dtend.
                    if (entity.getEntityValues().get("dtend") != null
                            && entity.getEntityValues().getAsLong("dtend") != 0) {
                        // We have an end date, adjust it
                        long endDate = values.getAsLong("dtend");
                        values.put("dtend",
                                endDate - TimeZone.getTimeZone(ourTimezone).getOffset(endDate));
                    }
                }
            } else {
                // Handle initial set up for a new event

                // Check for task to convert
                if (intent.hasExtra("task")) {

                    // Check for default calendar
                    ActionEvent.checkForDefaultCalendar(this);

                    ParcelableEntity task = intent.getParcelableExtra("task");
                    // Keeping the task id here makes doSave offer to delete the task once the
                    // event is stored.
                    mTaskDeleteOnSave = task.getEntityValues().getAsString("_id");
                    // Copies task data into the new event before the date defaults run, so a start
                    // time it sets is kept by the dtstart check further down.
                    applyEventTask(task, true, entity);
                }

                // If the default for an event is to have an alarm then set that
                if (!mTemplateEdit && mPrefs.getBoolean("alarmDefaultEvent")) {
                    ContentValues v = new ContentValues();
                    v.put("minutes", mPrefs.getInt("alarmDefaultEventValue"));
                    v.put("method", 1);
                    entity.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, v);
                }

                Time now = new Time();
                now.set(System.currentTimeMillis());

                // Start from the requested day, or today
                Time defaultTime = new Time();

                // The "day" extra is a Julian day number; without it the start falls on today's
                // Julian day.
                int startJulian = intent.getIntExtra("day", UtilsDate.getTodayJulianDay());
                UtilsDate.jdToTime(startJulian, defaultTime);

                defaultTime.second = 0;

                // Set all day option
                boolean isAllDay = false;
                if (values.containsKey("allDay")) {
                    // An allDay value already in the entity, for example from a task or a
                    // template, wins over the preference.
                    isAllDay = values.getAsInteger("allDay") == 1 ? true : false;
                } else {
                    isAllDay = mPrefs.getBoolean("appEventAllDay");
                }

                // If we have set a start time then use that for the time,
                // otherwise
                // use the present time
                int startMinutes = 0;
                // A "minutes" extra is minutes after midnight, so 570 gives 09:30; the event is
                // then forced to a timed event and ends after the "duration" extra, or 30 minutes
                // when the all-day preference is set, or the preferred duration otherwise.
                if (intent.hasExtra("minutes")) {
                    startMinutes = intent.getIntExtra("minutes", 0);
                    defaultTime.hour = startMinutes / 60;
                    defaultTime.minute = startMinutes % 60;
                    entity.getEntityValues().put("dtstart", defaultTime.normalize(true));

                    // Set the event duration
                    int duration = intent.getIntExtra("duration", isAllDay ? 30 : mPrefs
                            .getInt("appEventDuration"));
                    defaultTime.minute += duration;
                    values.put("dtend", defaultTime.normalize(true));
                    values.put("allDay", 0);

                } else {

                    // Set all day flag
                    values.put("allDay", isAllDay ? 1 : 0);

                    // If we have a start date for the key step then set this
                    // into the
                    // default time so we get the new hour setting
                    if (values.containsKey("dtstart")
                            && values.getAsLong("dtstart") != 0) {
                        // A start already in the entity is kept, and defaultTime is moved to it so
                        // the end below is measured from that start.
                        defaultTime.set(values.getAsLong("dtstart"));
                    } else {

                        // Set the hour but not the day for the start time
                        defaultTime.minute = 0;
                        defaultTime.hour = now.hour;
                        defaultTime.normalize(true);
                        int day = defaultTime.monthDay;
                        defaultTime.hour++;
                        defaultTime.normalize(true);

                        if (day != defaultTime.monthDay) {
                            defaultTime.hour--;
                        }
                        values.put("dtstart", defaultTime.normalize(true));
                    }

                    // Set the end date if not present
                    if (!values.containsKey("dtend")
                            || values.getAsLong("dtend") == 0) {
                        // The same "appEventDuration" preference is added as days for an all-day
                        // event and as minutes for a timed one.
                        if (isAllDay) {
                            defaultTime.monthDay += mPrefs.getInt("appEventDuration");
                        } else {
                            defaultTime.minute += mPrefs.getInt("appEventDuration");
                        }

                        values.put("dtend", defaultTime.normalize(true));
                    }
                }

                // If template id passed, then apply this
                if (intent.hasExtra("applyTemplate")) {
                    // The template is applied after the time defaults, so fields it supplies can
                    // replace them.
                    applyTemplate(intent.getLongExtra("applyTemplate", 0), true, entity, false);
                }
                
            	if (intent.hasExtra("contactId")) {
            		long contactId = intent.getLongExtra("contactId", 0);
            		// Attach the contact and use the name as the event name
            		String vcard = attachContact(entity, contactId, 2);
            		String contactName = UtilsVCard.getName(vcard);
            		values.put("title", contactName);
            	}
            }

            // Set the end time if not already present
            if (entity.getEntityValues().get("dtend") == null
                    || entity.getEntityValues().getAsLong("dtend") == 0) {

                // Get duration
                String durationString = entity.getEntityValues().getAsString("duration");
                long duration = 30 * 60 * 1000;
                if (!TextUtils.isEmpty(durationString)) {
                    UtilsRRule.Duration dur = new UtilsRRule.Duration();
                    dur.parse(durationString);

                    // If all day adjust by a day
                    if (entity.getEntityValues().getAsInteger("allDay") == 1) {
                        // An all-day duration string spans the whole last day, so one day is taken
                        // off to get the inclusive end shown in the editor.
                        dur.days--;
                    }

                    duration = dur.getMillis();
                }
                long startDate = entity.getEntityValues().getAsLong("dtstart");
                entity.getEntityValues().put("dtend", startDate + duration);
            } else {

                // All day end is stored a day on, step it back keeping it after the start
                if (values.getAsInteger("allDay") == 1) {
                    values.put("dtend", values.getAsLong("dtend") - 86400000L);
                    if (values.getAsLong("dtend") < values.getAsLong("dtstart")) {
                        values.put("dtend", values.getAsLong("dtstart") + 86400000L - 1000L);
                    }
                }
            }

            // Fix access level if is invalid
            int accessLevel = values.getAsInteger("accessLevel");
            if ((accessLevel != 3) && (accessLevel != 2)) {
                if (accessLevel == 0) {
                    values.put("accessLevel", 3);
                } else {
                    values.put("accessLevel", 2);
                }
            }

            // Ensure date times are adjusted to new time zone is UTC time
            if (values.getAsInteger("allDay") != 1) {
                String tz = values.getAsString("eventTimezone");
                String endTz = values.getAsString("eventEndTimezone");

                // If no timezone set it but not end time then use the same
                // again
                TimeZone current = TimeZone.getDefault();
                // An empty end timezone falls back to the start timezone, so both ends are shifted
                // the same way.
                endTz = (TextUtils.isEmpty(endTz)) ? tz : endTz;

                // Adjust start time
                if (!TextUtils.isEmpty(tz) && !current.getID().equals(tz)) {
                    TimeZone from = TimeZone.getTimeZone(tz);
                    long dtstart = values.getAsLong("dtstart");
                    dtstart += from.getOffset(dtstart) - current.getOffset(dtstart);
                    values.put("dtstart", dtstart);
                }

                // Adjust end time
                if (!TextUtils.isEmpty(endTz) && !current.getID().equals(endTz)) {
                    TimeZone to = TimeZone.getTimeZone(endTz);
                    long dtend = values.getAsLong("dtend");
                    dtend += to.getOffset(dtend) - current.getOffset(dtend);
                    values.put("dtend", dtend);
                }
            }

            initAdapter(entity);

            // Copied from the adapter's entity after setup; doSave reads the original calendar_id
            // from this copy to detect a calendar change.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());

            // Update action bar
            if (!isNew()) {
                mActionBar.setTitle(getString(R.string.edit_event_lbl));
            } else {
                mActionBar.setTitle(getString(R.string.new_event_lbl));
            }
        }

    }

    /**
     * Saves the same five flags that onRestoreInstanceState reads back, under matching keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("singleInstance", mSingleInstanceMode);
        outState.putParcelable("thisAndFutureInstance", mThisAndFutureInstance);
        outState.putBoolean("templateEdit", mTemplateEdit);
        outState.putBoolean("showOptional", mShowOptional);
        outState.putString("idToDelete", mTaskDeleteOnSave);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The fields are restored before the superclass call, so they are already set while the
        // base class restores its own state.
        mSingleInstanceMode = savedInstanceState.getBoolean("singleInstance");
        mThisAndFutureInstance = savedInstanceState.getParcelable("thisAndFutureInstance");
        mTemplateEdit = savedInstanceState.getBoolean("templateEdit");
        mShowOptional = savedInstanceState.getBoolean("showOptional");
        mTaskDeleteOnSave = savedInstanceState.getString("idToDelete");
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Called on first load and again whenever the optional-field toggle changes; each call builds
     * a fresh adapter from the current flags and then rebuilds the views and the menu.
     */
    @Override
    protected void initAdapter(ParcelableEntity entity) {
        mAdapter = new EventEditorAdapter(this, entity, mTemplateEdit, mShowOptional,
                mSingleInstanceMode);
        initViews();

        // Set the menu
        initMenu();

        // Phones start with the keyboard hidden; tablets resize the layout around it.
        if (!Utils.isTablet(this)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Builds parallel lists of title resources and ids that the menu listener switches on; a 0/0
     * pair is a separator.
     */
    @Override
    protected void initMenu() {

        // Set up the menu
        ArrayList<Integer> titles = new ArrayList<Integer>();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        // Delete is offered only for a stored row; a template edit gets at most this one item, so
        // a new template ends with an empty list and the menu button is hidden.
        if (!isNew()) {
            // Delete
            titles.add(R.string.menu_delete);
            ids.add(7005);
        }

        // If not a template edit
        if (!mTemplateEdit) {
            // Convert to task
            titles.add(R.string.menu_convert_to_task);
            ids.add(1601);

            // Separator
            titles.add(0);
            ids.add(0);

            // Edit fields list
            titles.add(R.string.menu_edit_fields_list);
            ids.add(5020);

            // Show optional fields
            titles.add(mShowOptional ? R.string.menu_hide_optional_fields
                    : R.string.menu_show_optional_fields);
            ids.add(5021);

            // Separator
            titles.add(0);
            ids.add(0);

            // Apply template
            titles.add(R.string.menu_apply_template);
            ids.add(5004);

            // Save as new template
            titles.add(R.string.menu_save_as_new_template);
            ids.add(5005);
        }

        // If no items to show do not show the menu button
        if (titles.size() == 0) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenuInt(titles, ids);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request 106 returns from tag management; the adapter reloads its tags, and all other
        // results go to the base class.
        case 106: // Tags managed
            ((EventEditorAdapter) mAdapter).refreshTags();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.gardaza.mainview.editors.BaseEditorActivity#doSave(com.gardaza
     * .contract .shared.ParcelableEntity)
     */
    @Override
    protected boolean doSave(ParcelableEntity v) {
        // Uses the template flag captured when the editor opened.
        return doSave(v, mTemplateEdit);
    }

    /**
     * Writes the event or template row, then its tags, icon, color, reminders, attendees,
     * locations and attachments, then the post-save steps. Returns false when the event row
     * cannot be written, or while the task-deletion prompt is shown, which keeps the editor open
     * until the user answers.
     */
    public boolean doSave(ParcelableEntity entity, final boolean isTemplate) {
        Log.d("PIA3", "EventEditorActivity.doSave(TemplateEdit=" + isTemplate + ")");

        // Switch to current entity
        ContentValues values = entity.getEntityValues();

        // cv collects only the columns written to the main row, while values still holds the
        // edited entity and is changed in place by the time conversions below.
        ContentValues cv = new ContentValues();
        ContentResolver resolver = getContentResolver();

        // Check the calendar ID
        long oldCalendarId = mInitialEntity.getEntityValues().getAsLong("calendar_id");
        long newCalendarId = values.getAsLong("calendar_id");
        boolean forceSyncIds = false;

        // Check the calendar is valid
        ParcelableEntity calendar = PICalendarContractUtils.getCalendar(this, newCalendarId);
        // An unknown calendar falls back to the default calendar preference and then to a
        // re-checked default; when no default can be found the method returns true with nothing
        // written.
        if (calendar == null) {

            // If calendar invalid then fall back
            newCalendarId = Prefs.getInstance(this).getLong("defaultEventCalendar");
            calendar = PICalendarContractUtils.getCalendar(this, newCalendarId);

            if (calendar == null) {

                // Re-check for default calendar
                if (ActionEvent.checkForDefaultCalendar(this)) {
                    newCalendarId = Prefs.getInstance(this).getLong("defaultEventCalendar");
                    calendar = PICalendarContractUtils.getCalendar(this, newCalendarId);
                } else {
                    Log.d("PIA3", "EventEditorActivity.doSave() No default calendar");
                    return true;
                }
            }
        }

        // If calendar has changed move the event
        // by deleting the old event and creating a new one
        if (oldCalendarId != newCalendarId && values.get("_id") != null) {
            Log.d("PIA3", "EventEditorActivity.doSave() CalendarID changed (" + oldCalendarId
                    + " to " + newCalendarId + ")");
            resolver.delete(
                    (isTemplate ? PIContract.PIEventTemplates.CONTENT_URI
                            : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon()
                            .appendPath(values.getAsString("_id")).build(), null, null);
            values.putNull("_id");
            forceSyncIds = true;
        }

        if (isTemplate) {
            cv.put("template_title",
                    UtilsText.trim(values.getAsString("template_title")));
        }
        cv.put("title", UtilsText.trim(values.getAsString("title")));

        // All day
        int isAllDay = values.getAsInteger("allDay") == 0 ? 0 : 1;
        cv.put("allDay", isAllDay);

        // Availability
        cv.put("availability", values.getAsInteger("availability"));

        cv.put("calendar_id", newCalendarId);

        // All-day rows are stored in UTC. Timed rows keep the edited zones only when the timezone
        // field preference is on; otherwise the device zone is used and the end zone is cleared.
        // The end zone column is written only on Ice Cream Sandwich and later.
        if (isAllDay == 1) {
            cv.put("eventTimezone", Time.TIMEZONE_UTC);
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                cv.put("eventEndTimezone", Time.TIMEZONE_UTC);
        } else {

            // Check if we should show the timezone field or disable it
            if (mPrefs.getBoolean("appShowTimezoneEdit")) {
                cv.put("eventTimezone",
                        values.getAsString("eventTimezone"));
                if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                    cv.put("eventEndTimezone",
                            values.getAsString("eventEndTimezone"));
            } else {
                cv.put("eventTimezone", TimeZone.getDefault().getID());
                if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                    cv.putNull("eventEndTimezone");
            }
        }

        // Guards against a null edited zone so the row always carries a start timezone.
        if (cv.get("eventTimezone") == null) {
            cv.put("eventTimezone", TimeZone.getDefault().getID());
        }

        cv.put("description", values.getAsString("description"));
        cv.put("accessLevel", values.getAsInteger("accessLevel"));
        cv.put("url", values.containsKey("url") ? UtilsText
                .trim(values.getAsString("url")) : "");
        Log.d("PIA3", "EventEditorActivity.doSave() Done with title/timezone/allday fields");

        // Start and end time
        if (isAllDay != 1 && mPrefs.getBoolean("appShowTimezoneEdit")) {
            String tz = values.getAsString("eventTimezone");
            String endTz = values.getAsString("eventEndTimezone");

            // If no timezone set it but not end time then use the same again
            TimeZone current = TimeZone.getDefault();
            endTz = (TextUtils.isEmpty(endTz)) ? tz : endTz;

            // Do the timezone offset adjustment
            if (!TextUtils.isEmpty(tz) && !current.getID().equals(tz)) {
                TimeZone from = TimeZone.getTimeZone(tz);
                long dtstart = values.getAsLong("dtstart");
                dtstart -= from.getOffset(dtstart) - current.getOffset(dtstart);
                values.put("dtstart", dtstart);

                Log.d("PIA3", "EventEditorActivity.doSave() StartTime: " + dtstart);
            }

            // Adjust end time
            if (!TextUtils.isEmpty(endTz) && !current.getID().equals(endTz)) {
                TimeZone to = TimeZone.getTimeZone(endTz);
                long dtend = values.getAsLong("dtend");
                dtend -= to.getOffset(dtend) - current.getOffset(dtend);
                values.put("dtend", dtend);

                Log.d("PIA3", "EventEditorActivity.doSave() EndTime: " + dtend);
            }
        }
        Log.d("PIA3", "EventEditorActivity.doSave() Done with start/end time fields");

        ArrayList<ContentValues> locations = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
        if (locations.size() == 0) {
            // Only the first location's title goes into the main row; with no locations the column
            // is cleared, and the full list is written by saveLocations.
            cv.putNull("eventLocation");

        } else {
            cv.put("eventLocation", locations.get(0).getAsString("title"));
        }

        long dtstart = values.getAsLong("dtstart");
        long dtend = values.getAsLong("dtend");

        // Setup the event times
        if (isAllDay == 1) {
            dtstart = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dtstart), "GMT");
            dtend = UtilsDate
                    .julianDayToDate(UtilsDate.getJulianDay(dtend) + 1, "GMT");
            if (dtend < dtstart) {
                dtend = dtstart + 1000 * 60 * 60 * 24 - 1000;
            }
        }

        boolean hasHrMin = true;

        // If template the add the has hr/min option
        if (mTemplateEdit) {
            // This reads the mTemplateEdit field, not the isTemplate parameter; a template whose
            // virtualTemplateUseTime is 0 is stored with start 0 and, when it has no rule, end 0.
            hasHrMin = values.getAsInteger("virtualTemplateUseTime") == 0 ? false
                    : true;
        }
        Log.d("PIA3", "EventEditorActivity.doSave() Start: " + dtstart + ", End: " + dtend
                + ", useTime: " + hasHrMin);
        cv.put("dtstart", hasHrMin ? dtstart : 0);

        // Recurrence
        String duration = null;
        String recur = null;
        // In single-instance mode recur stays null, so the exception row always stores dtend
        // rather than a duration.
        if (!mSingleInstanceMode) {
            recur = values.getAsString("rrule");
            cv.put("rrule", recur);
        } else {

            // Single instance of a recurring event
            cv.put("original_sync_id", values.getAsString("original_sync_id"));
            cv.put("originalInstanceTime",
                    values.getAsLong("originalInstanceTime"));
            cv.put("originalAllDay", values.getAsInteger("originalAllDay"));
            cv.put("eventStatus", values.getAsInteger("eventStatus"));
        }

        // If no rrule it is a one-time event
        if (TextUtils.isEmpty(recur)) {
            cv.put("dtend", hasHrMin ? dtend : 0);
            cv.putNull("duration");
        } else {
            cv.putNull("dtend");
            duration = UtilsRRule.getDuration(dtstart, dtend, isAllDay == 1);
            cv.put("duration", duration);
        }

        // Below API 14 set the old hasAlarm field
        ArrayList<ContentValues> reminders = entity.getSubValues(isTemplate ? PIContract.PIReminders.CONTENT_URI
                : PIOwnCalendarContract.Reminders.CONTENT_URI);

        // hasAlarm is written only below API 14, set to 1 when at least one reminder exists.
        if (!Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            cv.put("hasAlarm", reminders.size() == 0 ? 0 : 1);
        }


        // Check for attendees
        // If we are saving to a different calendar to the one before and we
        // have the owner column then remove the self entry to avoid duplicates
        ArrayList<ContentValues> attendees = entity.getSubValues(isTemplate ? PIContract.PIAttendees.CONTENT_URI
                : PIOwnCalendarContract.Attendees.CONTENT_URI);
        // When the calendar changed, the old calendar's owner is dropped from the attendees if its
        // entry has relationship 2, so it is not kept alongside the new calendar's owner.
        if (oldCalendarId != newCalendarId) {
            ParcelableEntity oldCal = PICalendarContractUtils.getCalendar(this, oldCalendarId);
            if (oldCal != null) {
                String ownerAccount = oldCal.getEntityValues().getAsString("ownerAccount");
                if (!TextUtils.isEmpty(ownerAccount) && ownerAccount.indexOf('@') != -1) {
                    for (ContentValues a : attendees) {
                        if (ownerAccount.equals(a.getAsString("attendeeEmail"))) {
                            if (a.get("attendeeRelationship") != null
                                    && a.getAsInteger("attendeeRelationship") == 2) {
                                // The loop breaks right after the first email match, so the list
                                // is never iterated again after an element is removed.
                                attendees.remove(a);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Make sure the owner is set
        String ownerAccount = calendar.getEntityValues().getAsString("ownerAccount");
        String accountType = calendar.getEntityValues().getAsString("account_type");

        // For an Exchange account whose owner looks like an email address, the owner is added at
        // the front of the list with relationship 2, status 1 and type 0, unless an attendee with
        // that email already exists.
        if (!TextUtils.isEmpty(ownerAccount) && ownerAccount.indexOf('@') != -1) {

            // Add organizer but only for Exchange
            if (!TextUtils.isEmpty(accountType) && accountType.toLowerCase().contains("exchange")) {
                boolean found = false;
                for (ContentValues a : attendees) {
                    if (ownerAccount.equals(a.getAsString("attendeeEmail"))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ContentValues a = new ContentValues();
                    a.put("attendeeEmail", ownerAccount);
                    a.put("attendeeRelationship", 2);
                    a.put("attendeeStatus", 1);
                    a.put("attendeeType", 0);
                    attendees.add(0, a);
                }
            }
        }

        Log.d("PIA3", "EventEditorActivity.doSave() Done with attendees");

        String eventId = null;
        try {

            // Process based on create new or update
            if (values.get("_id") == null) {

                // Insert the event
                Log.d("PIA3", "EventEditorActivity.doSave() Adding new event");
                // The new row id is the last segment of the returned Uri; a null Uri leaves
                // eventId null, which skips all child rows.
                Uri eventUri = resolver.insert(isTemplate ? PIContract.PIEventTemplates.CONTENT_URI
                        : PIOwnCalendarContract.Events.CONTENT_URI, cv);
                if (eventUri != null) {
                    eventId = eventUri.getLastPathSegment();
                }
            } else {

                // Update the existing
                Log.d("PIA3", "EventEditorActivity.doSave() Updating existing event");
                eventId = values.getAsString("_id");
                resolver.update((isTemplate ? PIContract.PIEventTemplates.CONTENT_URI
                        : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon().appendPath(eventId).build(), cv, null,
                        null);
            }
        } catch (Exception e) {
            Log.e("PIA3", "EventEditorActivity.doSave() Saving event", e);
            // Only a failure while writing the main row makes the save return false.
            return false;
        }

        // Update avail status
        try {
            ContentValues v = new ContentValues();
            // Written in a separate update: availability 1 maps to availabilityStatus 0 and any
            // other value to 2. Errors here are swallowed so the rest of the save still runs.
            v.put("availabilityStatus",
                    values.getAsInteger("availability") == 1 ? 0 : 2);
            resolver.update((isTemplate ? PIContract.PIEventTemplates.CONTENT_URI
                    : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon().appendPath(eventId).build(), v, null, null);
        } catch (Exception e) {

            // Ignore errors here
        }

        if (eventId != null) {
            // Template children go to pOps, applied to the com.gardaza.data authority; event
            // children go to nOps, applied to the calendar provider authority.
            ArrayList<ContentProviderOperation> pOps = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> nOps = new ArrayList<ContentProviderOperation>();
            ContentValues v;

            Log.d("PIA3", "EventEditorActivity.doSave() Event id valid (" + eventId + ")");

            long id = Long.parseLong(eventId);

            // Tags, icon and color are saved directly through the resolver, outside the two
            // batches.
            if (isTemplate) {
                PICalendarContractUtils.saveTemplateTags(resolver, id,
                        PICalendarContractUtils.loadTemplateTagsAsLong(entity));
                PICalendarContractUtils.saveTemplateIcon(resolver, id,
                        PICalendarContractUtils.loadTemplateIcon(entity));
                PICalendarContractUtils.saveTemplateColor(resolver, id,
                        PICalendarContractUtils.loadTemplateColor(entity));
            } else {
                PICalendarContractUtils.saveEventTags(resolver, id,
                        PICalendarContractUtils.loadEventTagsAsLong(getContentResolver(), entity));
                PICalendarContractUtils.saveEventIcon(resolver, id,
                        PICalendarContractUtils.loadEventIcon(entity));
                PICalendarContractUtils.saveEventColor(resolver, id, PICalendarContractUtils.loadEventColor(entity));
            }

            // Save reminders
            Cursor extrasCursor = resolver.query(
                    isTemplate ? PIContract.PIReminders.CONTENT_URI
                            : PIOwnCalendarContract.Reminders.CONTENT_URI,
                    new String[] {
                        "_id"
                    },
                    (isTemplate ? "parent_id" : "event_id") + "=" + eventId
                            + (isTemplate ? " AND parent_type=2" : ""), null,
                    null);
            if (extrasCursor != null) {
                if (extrasCursor.moveToFirst()) {
                    do {
                        long reminderId = extrasCursor.getLong(0);
                        Uri uri = (isTemplate ? PIContract.PIReminders.CONTENT_URI
                                : PIOwnCalendarContract.Reminders.CONTENT_URI).buildUpon()
                                .appendPath(String.valueOf(reminderId)).build();
                        ContentValues v1 = forceSyncIds ? null : Utils.cvGet(reminders,
                                "_id", reminderId);
                        if (v1 != null) {
                            ContentValues v2 = new ContentValues(v1);
                            v2.remove("_id");
                            (isTemplate ? pOps : nOps).add(ContentProviderOperation
                                    .newUpdate(uri).withValues(v2).build());
                            reminders.remove(v1);
                        } else {
                            (isTemplate ? pOps : nOps).add(ContentProviderOperation.newDelete(uri)
                                    .build());
                        }
                    } while (extrasCursor.moveToNext());
                }
                extrasCursor.close();

            }
            for (ContentValues a : reminders) {
                v = new ContentValues(a);
                v.remove("_id");
                if (isTemplate) {
                    v.put("parent_id", eventId);
                    v.put("parent_type", 2);
                } else {
                    v.put("event_id", eventId);
                }
                (isTemplate ? pOps : nOps).add(ContentProviderOperation.newInsert(isTemplate ? PIContract.PIReminders.CONTENT_URI
                        : PIOwnCalendarContract.Reminders.CONTENT_URI).withValues(v).build());
            }

            // Save Attendees
            extrasCursor = resolver.query(
                    isTemplate ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI,
                    new String[] {
                        "_id"
                    },
                    "event_id" + "=" + eventId
                            + (isTemplate ? " AND is_template=1" : ""), null, null);
            if (extrasCursor != null) {
                if (extrasCursor.moveToFirst()) {
                    do {
                        long reminderId = extrasCursor.getLong(0);
                        Uri uri = (isTemplate ? PIContract.PIAttendees.CONTENT_URI
                                : PIOwnCalendarContract.Attendees.CONTENT_URI).buildUpon()
                                .appendPath(String.valueOf(reminderId)).build();
                        ContentValues v1 = forceSyncIds ? null : Utils.cvGet(attendees,
                                "_id", reminderId);
                        if (v1 != null) {
                            ContentValues v2 = new ContentValues(v1);
                            v2.remove("_id");
                            (isTemplate ? pOps : nOps).add(ContentProviderOperation
                                    .newUpdate(uri).withValues(v2).build());
                            attendees.remove(v1);
                        } else {
                            (isTemplate ? pOps : nOps).add(ContentProviderOperation.newDelete(uri)
                                    .build());
                        }
                    } while (extrasCursor.moveToNext());
                }
                extrasCursor.close();
            }
            // New attendee rows copy only name, email and, when present, relationship, type and
            // status, so other keys in the edited values are not written.
            for (ContentValues a : attendees) {
                v = new ContentValues();
                v.put("attendeeName", a.getAsString("attendeeName"));
                v.put("attendeeEmail", a.getAsString("attendeeEmail"));
                if (a.containsKey("attendeeRelationship")) {
                    v.put("attendeeRelationship",
                            a.getAsInteger("attendeeRelationship"));
                }
                if (a.containsKey("attendeeType")) {
                    v.put("attendeeType", a.getAsInteger("attendeeType"));
                }
                if (a.containsKey("attendeeStatus")) {
                    v.put("attendeeStatus", a.getAsInteger("attendeeStatus"));
                }
                if (isTemplate) {
                    v.put("event_id", eventId);
                    v.put("is_template", 1);
                } else {
                    v.put("event_id", eventId);
                }
                (isTemplate ? pOps : nOps).add(ContentProviderOperation.newInsert(isTemplate ? PIContract.PIAttendees.CONTENT_URI
                        : PIOwnCalendarContract.Attendees.CONTENT_URI).withValues(v).build());
            }

            // Save locations
            saveLocations(resolver, entity, eventId, isTemplate ? 4 : 0, forceSyncIds, pOps);

            // Save attachments
            long accountId = SyncPrefs.getInstance(this).getAccountForEventCalendar(
                    newCalendarId);
            saveAttachments(resolver, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI),
                    eventId, isTemplate ? 4 : 2, forceSyncIds, accountId, pOps);

            // Save to the content providers
            try {
                if (pOps.size() != 0) {
                    resolver.applyBatch("com.gardaza.data", pOps);
                }
                if (nOps.size() != 0) {
                    resolver.applyBatch("com.gardaza.provider.calendar", nOps);
                }

            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
                Log.e("PIA3", "EventEditorActivity.doSave() Saving authority", e);
            }

            // Reset the attachments status
            ModelInstance.resetAttachments();

        } else {
            Log.d("PIA3", "EventEditorActivity.doSave() No event id after save");
        }

        // Post save actions
        if (!isTemplate) {

            // If we edited this and future
            if (mThisAndFutureInstance != null) {

                // truncate the original recurrence
                RRule rrule = UtilsRRule.stringToRRule(mThisAndFutureInstance.mRRule);
                UtilsRRule.limitToDate(rrule, mThisAndFutureInstance.startMillis);

                // Get the original event being edited, so we can ensure that we use the
                // original start date
                ParcelableEntity orgEvent = PICalendarContractUtils.getEvent(this, new String[] {
                        "_id",
                        "dtstart"
                }, mThisAndFutureInstance.mId);

                cv = new ContentValues();
                cv.put("rrule", UtilsRRule.rruleToString(rrule));

                // Ensure dtstart remains unaffected if set
                if (orgEvent != null && orgEvent.getEntityValues() != null
                        && orgEvent.getEntityValues().containsKey("dtstart")) {
                    cv.put("dtstart", orgEvent.getEntityValues().getAsLong("dtstart"));
                }
                resolver.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, ""
                        + mThisAndFutureInstance.mId), cv, null, null);
            }
        }

        // Passed, trigger a sync
        Log.d("PIA3", "EventEditorActivity.doSave() Triggering sync at end of save");
        // Templates sync only account_type 1; events sync types 1 and 5.
        Sync.triggerSync(this,
                isTemplate ? "account_type=1" : "account_type=1 OR account_type=5");

        // If we have a task to delete then do it
        if (mTaskDeleteOnSave != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_delete_task);
            builder.setMessage(R.string.message_delete_original_task);
            builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }

                    getContentResolver().delete(
                            Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, mTaskDeleteOnSave), null, null);
                    Sync.triggerSync(EventEditorActivity.this, "account_type!=0");
                    finish();
                }
            });
            builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }

                    finish();
                }
            });
            builder.show();

            // Prevent finish
            return false;
        } else {
            Log.d("PIA3", "EventEditorActivity.doSave() completed");
            return true;
        }
    }

    /**
     * Returns a string resource id: a positive error id when the title field for this mode is
     * empty, the negated warning id when the chosen calendar is not visible, and 0 when both
     * checks pass.
     */
    @Override
    protected int verify(ParcelableEntity entity) {

        ContentValues values = entity.getEntityValues();

        if (mTemplateEdit) {
            if (TextUtils.isEmpty(values.getAsString("template_title"))) {
                return R.string.error_template_title_empty;
            }
        } else {

            // Verify there is a title
            if (TextUtils.isEmpty(values.getAsString("title"))) {
                return R.string.error_event_title_empty;
            }
        }

        // The title check comes first, so an entity with both problems reports only the missing
        // title.
        if (!Prefs.isCalendarVisible(this, values.getAsLong("calendar_id"))) {
            return -R.string.warning_calendar_invisible;
        }
        return 0;

    }
}
