/*
 * Builds the ordered rows of a task editor and ties each row to an initializer. Each initializer
 * draws the row's value, opens a picker activity or dialog, and writes the result back into the
 * entity's ContentValues. The constructor adds rows to mFields in screen order, choosing which
 * rows appear from the template, optional and checklist flags and the stored hide preferences,
 * then fills the account-dependent choice lists. Rows affect each other through shared entity
 * values: the calendar decides which contexts, folders and parents are offered, the recurrence
 * rule shows or hides its ends and based-on rows, and the status and progress rows keep completed
 * in step. Date edits can shift alarms, and title edits are debounced through a Handler before
 * natural-language parsing.
 */
package com.gardaza.mainview.editors.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;

import com.google.ical.values.RRule;
import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.initializers.CheckBoxInitializer;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.mainview.editors.initializers.MultiIdValueInitializer;
import com.gardaza.mainview.editors.initializers.NoteInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.managers.ContextManagerActivity;
import com.gardaza.managers.FolderManagerActivity;
import com.gardaza.managers.TagManagerActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

import java.util.ArrayList;

/**
 * Task editor adapter.
 * 
 * <p>This adapter is used by {@link TaskEditorActivity} to edit a task.</p>
 * 
 * <p>It works by adding {@link FieldInfo} elements into {@link #mFields} list in the constructor,
 * each {@link FieldInfo} creates one row in the editor UI. A {@link FieldInfo} can have a custom
 * initializer to override the default behavior.</p>
 * 
 * <p>Editor Field Initializers:</p>
 * <ul>
 * <li>{@link BasicCustomInitializer} - Initializer for fields that show a button allowing the
 *    user to set some value. Used for alarms, dates, completion date and recurrence fields.</li>
 * <li>{@link IconInitializer} - Initializes icon selection field.</li>
 * <li>{@link ColorInitializer} - Initializes color selection field.</li>
 * <li>{@link TitleStarredInitializer} - Initializes title field that also contains a star.</li>
 * <li>{@link NoteInitializer} - Initializes the note field.</li>
 * </ul>
 * 
 * @see BaseEditorActivity
 * @see TaskEditorActivity
 * 
 */

public class TaskEditorAdapter extends BaseEditorAdapter {

	/**
	 * Virtual value keys. The two recurrence rows and the two FC rows each need a key of their
	 * own, so values are also stored under these names in the entity's ContentValues, next to the
	 * real rrule and fc_priority columns.
	 */
	public static final String     KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";
	public static final String     KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";
	public static final String     KEY_VIRTUAL_FC_LETTER  = "virtualFCLetter";
	public static final String     KEY_VIRTUAL_FC_DIGIT   = "virtualFCDigit";

	/**
	 * Set once by the constructor. When true, a template title row is added, the date, alarm and
	 * status rows are left out, and every optional row that tests this flag is shown.
	 */
	boolean                        mTemplateEdit;
	/**
	 * When true, optional rows are shown regardless of the per-field hide preferences, and
	 * checklist children also get the folder and context block.
	 */
	boolean                        mShowOptional;
	/**
	 * True while a checklist is edited; together with a non-zero parentId it marks a checklist
	 * item, for which most rows are left out.
	 */
	boolean                        mChecklistEdit;
	/**
	 * True only when the taskImportance preference equals 1; it adds the FC letter and digit rows
	 * after importance.
	 */
	boolean                        mFC;

    /**
     * Set by addParent from a COUNT(*) of tasks whose parentId is this task; while true, the
     * parent picker first offers to detach those children.
     */
    boolean                        mHasChildren;

    /**
     * Kept so the set-account buttons of the context and folder dialogs can reopen the same
     * chooser after the calendar chooser finishes.
     */
    IdValueInitializer             mContextInitializer;
    IdValueInitializer             mFolderInitializer;

	/**
	 * Field info: Calendar account.
	 */
	FieldInfo                      mCalendarsField;

	/**
	 * Field info: Contexts list.
	 */
	FieldInfo                      mContextsField;

    /**
     * Field info: Folders list.
     */
	FieldInfo                      mFoldersField;

    /**
     * Field info: ParentsId list.
     */
	FieldInfo                      mParentsField;

	/**
	 * Field info: Tags list.
	 */
	FieldInfo                      mTagsField;

	/**
	 * Field info: Location alarm (on arriving, on leaving...)
	 */
	FieldInfo                      mLocAlarmField;

	/**
     * Field info: Task recurrence field.
     */
    FieldInfo                      mRRuleField;

    /**
     * Field info: Defines when the recurrence ends.
     */
    FieldInfo                      mRRuleEndsField;

    /**
     * Field info: Defines what the recurrence is based on (due date, completion or start date).
     */
    FieldInfo                      mRRuleTypeField;

    /**
     * Field info: Task completion date field.
     */
	FieldInfo                      mCompletionDateField;

	/**
	 * Shared by the account row and by the set-account buttons of the context and folder dialogs;
	 * its onCalendarChange reloads the lists that depend on the account.
	 */
	CalendarInitializer            mCalendarInitializer;

    /**
     * Created only when the status row is added, which does not happen in template edits; the
     * progress row toggles status through it and does nothing when it is null.
     */
    StatusInitializer              mStatusInitializer;

	/**
	 * Null unless the appUseNlp preference is on; it receives the title only after the debounce
	 * delay in mHandler.
	 */
	TaskNLProcessor                mNLProcessor;

    Prefs                          mPrefs;

	/**
	 * Maps calendar id to account id.
	 */
	BiMap<Long, Long>              mCalendarAccounts;

	/**
	 * Calendars offered in the account field.
	 */
	ArrayList<ContentValues>       mCalendars;

    /**
     * Debounces title parsing. Each title change clears any pending message 0 and posts a new one
     * 2000 ms later, so handleMessage runs only after a pause in typing. The no-argument Handler
     * is bound to the looper of the thread that builds the adapter.
     */
    Handler                        mHandler        = new Handler() {

                                                       @Override
                                                       public void handleMessage(Message msg) {
                                                           if (mNLProcessor == null)
                                                               return;

                                                           // The current title is what gets parsed; the list is
                                                           // redrawn only when updateData returns true.
                                                           String note = getEntity().getEntityValues()
                                                                   .getAsString("title");
                                                           if (mNLProcessor.updateData(note))
                                                               notifyDataSetChanged();
                                                       }
                                                   };

	/**
	 * Rows are added to mFields in the order they appear on screen, and separators and dividers
	 * are rows too. The refresh calls at the end fill the account-dependent lists after every
	 * field they might update has been created.
	 */
	public TaskEditorAdapter(final TaskEditorActivity ctx, ParcelableEntity entity,
			                 boolean templateEdit,
                             boolean showOptional,
                             boolean checklistEdit) {
		
		super(ctx, entity);
		
		ContentResolver cr = ctx.getContentResolver();
		
		mPrefs = Prefs.getInstance(ctx);
		// Any importance mode other than 1 leaves the FC rows out.
		mFC = (mPrefs.getInt("taskImportance") == 1);
		
		mNLProcessor = mPrefs.getBoolean("appUseNlp") ? new TaskNLProcessor(ctx, this, entity) : null;

		mTemplateEdit = templateEdit;
		mShowOptional = showOptional;
		mChecklistEdit = checklistEdit;

		// With editShowNotEmptyOptional on, a row hidden by its preference still appears when the
		// task already holds a value for it.
		boolean showNotEmpty = mPrefs.getBoolean("editShowNotEmptyOptional");
		ContentValues cv = entity.getEntityValues();

		//
		// Account

		mCalendarAccounts = PIContractUtils.getCalendarAccounts(ctx, true);
        // The same calendar list backs the account row and the account suffix in the titles of the
        // context and folder dialogs.
        mCalendars = BaseEditorActivity.loadCalendars(cr, 0);

		mCalendarsField = new FieldInfo(mCtx.getString(R.string.label_account),
				                        "calendar_id", FieldInfo.TYPE_BUTTON, mCalendars);
		
		// A new calendar can mean a new account, so contexts, folders and parents are reloaded.
		// refreshContexts and refreshParents also reset a selection that is missing from the
		// reloaded list.
		mCalendarInitializer = new CalendarInitializer(ctx, mCalendars) {
			@Override
			protected void onCalendarChange() {
				refreshContexts();
				refreshFolders();
				refreshParents();
			}

            @Override
            protected void onMakeDefault() {
                // Saves the selected calendar as defaultTaskCalendar. It then reads the calendar
                // back by id to get calendar_displayName and shows that name in a 1500 ms toast.
                ContentValues cv = getEntity().getEntityValues();
                long calendarId = cv.getAsLong("calendar_id");
                mPrefs.setLong("defaultTaskCalendar", calendarId);

                ParcelableEntity pe = PIContractUtils.getCalendar(ctx, new String[] {
                    "_id", "calendar_displayName"
                }, calendarId);

                String message = String.format(ctx.getString(
                        R.string.label_default_task_calendar_template),
                        pe.getEntityValues().getAsString("calendar_displayName"));
                PopupEngine.showToast(ctx.mContentView, message, 1500L);
            }
		};

		mCalendarsField.setCustomInitializer(mCalendarInitializer);

		mFields.add(mCalendarsField);

        //
		// Template title
        //
		if (mTemplateEdit) {
			FieldInfo fi = new FieldInfo(ctx.getString(R.string.label_template_title),
					                     "template_title",
                                         FieldInfo.TYPE_EDIT);
			mFields.add(fi);
		}

        //
		// Title
        //

		FieldInfo fiTitle = new FieldInfo(mCtx.getString(R.string.label_title),
				                          "title",
                                          FieldInfo.TYPE_EDIT);

		// The base initializer handles the starred flag; this subclass adds multi-line input for
		// new tasks and the NLP debounce.
		fiTitle.setCustomInitializer(new TitleStarredInitializer("starred") {
			@Override
			public void init(Object v, FieldInfo field) {
				super.init(v, field);
				if (v instanceof EditFieldView) {
					EditFieldView efv = (EditFieldView) v;

					// Multi-lines only for a new task with multitasking enabled.
					ContentValues cv = getEntity().getEntityValues();
					if (cv.get("_id") == null && mPrefs.getBoolean("appMultitask")) {
					    efv.mEdit.setSingleLine(false);
                    }

					// Puts the cursor after the existing text so typing adds to the end of the
					// title.
					efv.mEdit.setSelection(efv.mEdit.getText().length());
				}

			}

            @Override
            public void onValueChange() {
                if (mHandler.hasMessages(0))
                    mHandler.removeMessages(0);
                // Example: typing at 0 s, 1.5 s and 3 s leaves one message, due at 5 s, so parsing
                // runs once.
                mHandler.sendEmptyMessageDelayed(0, 2000L);
            }

		});

		mFields.add(fiTitle);

		// Separator.
		addDivider();

        //
		// Locations
        //
		if (mShowOptional ||
		    mTemplateEdit ||
		    !mPrefs.getBoolean("fieldTaskLocationHide") ||
		    (showNotEmpty && hasLocations())) {

			// Every optional row uses the same test. It is shown when optional rows are forced,
			// when a template is edited, when its hide preference is off, or when showNotEmpty is
			// on and the task already has a value. The runnable given here keeps the location
			// alarm row visible only while some location has a position.
			addLocations(false, new Runnable() {
				@Override
				public void run() {
					// Location alarm type depends on having a location with a position.
					if (mLocAlarmField != null) {
						boolean hasLocWithPosition = TaskEditorActivity.hasLocationsWithPosition(getEntity());
						// The null check covers any call made before addLocationAlarm creates the
						// field below.
						mLocAlarmField.mType = hasLocWithPosition ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE;
					}
				}
			});

            //
			// Location alarm
            //

			addLocationAlarm();
		}

		// Separator.
		addDivider();

        //
		// Project, parent (or) checklist.
        //

        boolean hasParent = (cv.get("parentId") != null && cv.getAsLong("parentId") != 0);

        // Here the local hasParent marks a checklist item, meaning parentId is set and non-zero.
        // Checklist items skip the folder row unless optional rows are forced; other tasks get the
        // usual visibility test.
        if ((!mChecklistEdit || !hasParent || mShowOptional) && (mShowOptional
				|| mTemplateEdit
				|| !mPrefs.getBoolean("fieldTaskFolderHide")
				|| (showNotEmpty && hasFolders()))) {
			
			addFolders();
		}

		// Separator.
		addSeparator();

		// Templates carry no dates, so the start/due row and the separator after it are skipped.
		if (!mTemplateEdit) {

		    //
		    // Date
			
			addDates();

			addSeparator((mChecklistEdit && !hasParent));
		}

        //
		// Checklist items
        //

		if (mChecklistEdit && !hasParent) {
			// Only a top-level checklist gets this editable list row, and it is keyed by the
			// checklist content URI rather than by a column name.
			FieldInfo checklistItemsField = new FieldInfo(mCtx.getString(R.string.label_checklist_items), 
					                      TaskEditorActivity.CHECKLIST_CONTENT_URI, FieldInfo.TYPE_EDIT_LIST);
			
			checklistItemsField.setExtra("hint", mCtx.getString(R.string.label_checklist_hint));
			
			mFields.add(checklistItemsField);
			
			addSeparator(true);
		}

        //
		// Recurrence
        //
		if (!mChecklistEdit || !hasParent) {
			// Checklist items get no recurrence rows; every other task, templates included, gets
			// the rule, ends and based-on rows.
			addRRule();
			addSeparator();
		}

        //
		// Alarms
        //
		if (!mTemplateEdit && (!mChecklistEdit || !hasParent)) {
			
			// Alarms are keyed by the reminders URI and held in the entity's sub-values, not in a
			// column.
			FieldInfo alarms = new FieldInfo(mCtx.getString(R.string.label_alarms), PIContract.PIReminders.CONTENT_URI, FieldInfo.TYPE_BUTTON);
			alarms.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object v, FieldInfo field) {
					ButtonFieldView bf = (ButtonFieldView) v;
					bf.mButton.setPadding(0, bf.mPadding, 0, bf.mPadding);

					// Alarm text is relative to getBaseDate, so it follows the due date, then the
					// start date, then the current time.
					CharSequence alarmDesc = AlarmConfigureActivity.formatTaskAlarms(mCtx, getBaseDate(), getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI));
					if (TextUtils.isEmpty(alarmDesc))
						alarmDesc = mCtx.getText(R.string.label_none);
					bf.mValue.setText(alarmDesc);
					bf.mValue.setCompoundDrawables(null, null, null, null);
				}
				
				@Override
				public void onActivityResult(ParcelableEntity pe, FieldInfo field, Bundle data, Uri model) {
					// Result contains all alarms.
					ArrayList<ContentValues> cvs = data.getParcelableArrayList("list");					
					// The picker returns the whole alarm list, which replaces the old sub-values
					// instead of being merged with them.
					getEntity().setSubValues(PIContract.PIReminders.CONTENT_URI, cvs);
					notifyDataSetChanged();
				}
				
				@Override
				public void onClick(Object v) {
					ButtonFieldView bf = (ButtonFieldView) v;
					// The picker receives the current alarms, the field key as cookie and the base
					// date, under request code 116.
					Intent intent = new Intent(ctx, AlarmConfigureActivity.class);
					intent.putExtra("mode", 2);
					intent.putParcelableArrayListExtra("list", getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI));
					
					intent.putExtra("cookie", bf.mInfo.mKey.toString());
					intent.putExtra("date", getBaseDate());
					
					((Activity) mCtx).startActivityForResult(intent, 116);
				}

			});

			mFields.add(alarms);

			// Separator.
			addSeparator();
		}

        //
		// Context
        //

		if (!mChecklistEdit || !hasParent || mShowOptional) {
			// Context, parent, action, importance, status, progress, tags, icon, color,
			// attachments, sensitivity, URL and note all sit inside this block. A checklist item
			// therefore gets none of them unless optional rows are forced.
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskContextHide") || (showNotEmpty && hasContexts())) {
				addContexts();
			}

			// Separator.
			addDivider();

            //
			// Parent rule.
            //

			if (!mChecklistEdit && (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskParentHide") || (showNotEmpty && hasParent()))) {
				// The parent row is never offered while a checklist is edited, even when optional
				// rows are forced.
				addParent();
			}
			// Separator.
			addSeparator();

            //
			// Action.
            //
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskActionHide") || (showNotEmpty && hasAction())) {
				ArrayList<ContentValues> values = new ArrayList<ContentValues>();
				// Eleven actions with ids 0 to 10; each takes its label and icon from ModelTask's
				// arrays at the same index.
				for (int i = 0; i < 11; i++) {
					addToListIcon(values, i, ctx.getString(ModelTask.LABELS_ACTION[i]),
							ModelTask.ICONS_ACTION[i]);
				}
				FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_action), "action", FieldInfo.TYPE_BUTTON, values);

				fi.setCustomInitializer(new IdValueInitializer());

				mFields.add(fi);
			}

			// Separator.
			addDivider();

			//
			// Importance and FC Letter/Digit.
            //
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskImportanceHide") ||
			    (showNotEmpty && hasImportance())) {
				addImportance();
			}

			// Separator.
			addDivider();

            //
			// Status and completed Date
            //
			if (!mTemplateEdit) {
				// Status is stored in completed, so the status row and the completion date row
				// share that key.
				FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_edit_task_status), "completed", FieldInfo.TYPE_BUTTON);
				fi.setCustomInitializer(mStatusInitializer = new StatusInitializer(mCtx));

				mFields.add(fi);

				// completed holds a completion time and is 0 while active. It must be present,
				// since it is unboxed. The completion date row is TYPE_INVISIBLE while active and TYPE_BUTTON
				// once completed.
				long completed = cv.getAsLong("completed");

				mCompletionDateField = new FieldInfo(mCtx.getString(R.string.label_edit_task_status_completed), "completed", 
						completed == 0 ? FieldInfo.TYPE_INVISIBLE : FieldInfo.TYPE_BUTTON);
				mCompletionDateField.setCustomInitializer(new BasicCustomInitializer() {

					@Override
					public void init(Object v, FieldInfo field) {
						ButtonFieldView bf = (ButtonFieldView) v;

						bf.mButton.setPadding(0, bf.mPadding, 0, bf.mPadding);

						ContentValues cv = bf.getModel();
						// Formats the completion timestamp with the third argument fixed to true,
						// whereas the start/due row passes the task's WithTime flags.
						bf.mValue.setText(UtilsDate.formatDayTime(mCtx,
								cv.getAsLong("completed"), true));
						bf.mValue.setCompoundDrawables(null, null, null, null);
					}

					@Override
					public void onClick(Object v) {
						ButtonFieldView bf = (ButtonFieldView) v;
						Intent intent = new Intent(mCtx, DateTimeSelectionActivity.class);
						intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_PICKER);
						// Only the current completion time goes to the date-time picker; the
						// chosen time comes back as date1 under request code 112.
						intent.putExtra("date1", bf.getModel().getAsLong("completed"));
						intent.putExtra("cookie", (String) bf.mInfo.mKey);

						((Activity) mCtx).startActivityForResult(intent, 112);

					}

					@Override
					public void onActivityResult(ParcelableEntity pe, FieldInfo field, Bundle data, Uri model) {
						ContentValues cv = pe.getEntityValues();
						// Only the timestamp changes here; the row's type stays as the status row
						// last set it.
						cv.put("completed", data.getLong("date1"));
						notifyDataSetChanged();
					}
				});

				mFields.add(mCompletionDateField);
			}

			//
			// Progress
			//
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskProgressHide") || (showNotEmpty && hasProgress())) {
				FieldInfo progress = new FieldInfo(mCtx.getString(R.string.label_progress), "progress", FieldInfo.TYPE_PROGRESS);
				progress.setCustomInitializer(new BasicCustomInitializer() {
					
					@Override
					public void onValueChange() {
						ContentValues cv = getEntity().getEntityValues();
						// Worked case: moving progress to 100 on an active task runs the status
						// click, which sets completed to now. Moving a completed task below 100
						// sets completed back to 0. Comparing with the current state first stops a
						// click from flipping a task that already matches.
						int progress = cv.getAsInteger("progress");
						boolean completed = cv.getAsInteger("completed") != 0;
						// mStatusInitializer is null in template edits, and then progress changes
						// on its own.
						if (mStatusInitializer != null) {
							if (progress == 100) {
								if (!completed) mStatusInitializer.onClick(null);
							} else {
								if (completed) mStatusInitializer.onClick(null);
							}
						}
					}
				});
				mFields.add(progress);
			}

			//
			// Tags
			//

			// Separator.
			addSeparator();

			// Empty, has data or always shown?
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskTagsHide")
						|| (showNotEmpty && hasTags())) {
				// The tag choices are filled by refreshTags at the end of the constructor.
				addTags();
			}

            //
			// Icon
            //

			// Separator.
			addDivider();

			// Empty, has data or always shown?
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskIconHide")
						|| (showNotEmpty && hasIcon())) {

				FieldInfo icon = new FieldInfo(mCtx.getString(R.string.label_icon),
						"task_icon",
                        FieldInfo.TYPE_BUTTON);

				icon.setCustomInitializer(new IconInitializer());

				mFields.add(icon);
			}

            //
			// Color
            //

			// Separator.
			addDivider();

			// Empty, has data or always shown?
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskColorHide")
						|| (showNotEmpty && hasColor())) {

				FieldInfo color = new FieldInfo(mCtx.getString(R.string.label_color),
						"task_color",
                        FieldInfo.TYPE_BUTTON);

				color.setCustomInitializer(new ColorInitializer().setAllowNone(true));

				mFields.add(color);
			}

            //
			// Attachments
            //

			// Separator.
			addDivider();

			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskAttachmentsHide") || (showNotEmpty && hasAttachments())) {
				addAttachments();
			}

			// Separator.
			addSeparator();

            //
			// Sensitivity
            //
			if (mShowOptional ||
			    mTemplateEdit ||
			    !mPrefs.getBoolean("fieldTaskSensitivityHide") || (showNotEmpty && hasPrivacy())) {
				ArrayList<ContentValues> values = new ArrayList<ContentValues>();
				// One entry per sensitivity label, with the label's index as its stored id.
				for (int i = 0; i < BaseModel.SENS_LABELS.length; i++) {
					addToList(values, i, ctx.getString(BaseModel.SENS_LABELS[i]));
				}
				FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_sensitivity), "sensitivity", FieldInfo.TYPE_BUTTON, values);

				fi.setCustomInitializer(new IdValueInitializer());

				mFields.add(fi);
			}

			// Separator.
			addSeparator();

			//
			// URL.
            //
			addURL();

			// Separator.
			addSeparator();

			//
			// Notes.
            //
			FieldInfo fiNote = new FieldInfo(mCtx.getString(R.string.label_note), "note", FieldInfo.TYPE_BUTTON);

			fiNote.setCustomInitializer(new NoteInitializer());

			mFields.add(fiNote);
		}

		// Each refresh returns early when its field was not added, so all four can be called
		// whichever rows were built.
		refreshContexts();
        refreshFolders();
		refreshParents();
		refreshTags();
    }

	/**
	 * Returns the title of the entity's calendar from the given list, or an empty string.
	 */
	private String getCurrentCalendarTitle(ArrayList<ContentValues> list) {
		// Matches on rowId, the id field of each calendar list entry; returns an empty string when
		// the entity's calendar is not in the list.
		long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
		for (ContentValues cv : list) {
			if (cv.getAsLong("rowId") == calendarId)
				return cv.getAsString("value");
		}
		return "";
	}

	/**
	 * Reference date for alarms: endDate if set, else startDate, else now. A task with a 9:00
	 * start and no due date uses 9:00; a task with neither date uses the current time.
	 */
	private long getBaseDate() {
		ContentValues cv = getEntity().getEntityValues();
		long date = cv.getAsLong("endDate");
		if (date == 0)
			date = cv.getAsLong("startDate");
		if (date == 0)
			date = System.currentTimeMillis();
		return date;
	}
	
    /**
     * Reloads every choice list and the attachments, then redraws once.
     */
    public void refreshEverything() {
        refreshContexts();
        refreshFolders();
        refreshParents();
        refreshTags();
        refreshAttachments();
        notifyDataSetChanged();
    }
	
	@Override
	public void notifyDataSetChanged() {
		
		// Recurrence end and type fields depend on having a recurrence rule.
		if (mRRuleEndsField != null &&
		    mRRuleTypeField != null) {
			
			// Visibility is worked out again on every refresh, so clearing the rule in the
			// recurrence picker hides the ends and based-on rows without other code touching them.
			boolean hasRRule = !TextUtils.isEmpty(getEntity().getEntityValues().getAsString("rrule"));
			
			mRRuleEndsField.mType = hasRRule ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE;
			mRRuleTypeField.mType = hasRRule ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE;
		}
		
		// The types are set first so the base redraw already uses them.
		super.notifyDataSetChanged();
	}
	
	/**
	 * Makes sure the entity that is bound to this adapter has valid calendar id value.
	 */
	private void checkCalendar() {
		// Falls back step by step. A calendar_id that is missing or cannot be read becomes -1, and
		// so does one that is not a key of mCalendarAccounts. A -1 is then replaced by the map's
		// first key, which is written back. If the map has no keys, next() throws, the error is
		// only logged, and calendar_id keeps its old value.
		long calendarId = 0;

		try {
			calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
		} catch (Exception ignored) {
			calendarId = -1;
		}

		try {
			if (!mCalendarAccounts.containsKey(calendarId)) {
				calendarId = -1;
			}
		} catch (Exception ignored) {
		}

		try {
			if (calendarId == -1) {
				calendarId = mCalendarAccounts.keySet().iterator().next();

				getEntity().getEntityValues().put("calendar_id", calendarId);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "TaskEditorAdapter.checkCalendar()", e);
		}
	}

	/**
	 * Refresh the list of contexts.
	 */
	void refreshContexts() {
		
		// Failed to initialize this field, canceling.
		if (mContextsField == null) return;
		// The account lookup below needs the calendar-to-account map.
		if (mCalendarAccounts == null) return;

		// Failed to initialize entity data, canceling.
		if (getEntity() == null || getEntity().getEntityValues() == null) return;

		try {

		    ArrayList<ContentValues> contexts = new ArrayList<ContentValues>();

		    ContentValues cvContext;

		    // None is always available as an empty item.
		    cvContext = new ContentValues();
		    // rowId 0 stands for no context, which matches a contextId of 0.
		    cvContext.put("rowId", 0);
		    cvContext.put("value", mCtx.getString(R.string.label_none));
		    cvContext.put("color", 0);

		    contexts.add(cvContext);

		    long cid = getEntity().getEntityValues().getAsLong("contextId");

		    // had records whether the current selection is valid. It starts true for none;
		    // otherwise it becomes true once a queried context matches. Example: contextId 7 with
		    // contexts 3 and 9 returned leaves had false, so contextId is reset to 0.
		    boolean had = (cid == 0);

		    ContentResolver cr = mCtx.getContentResolver();

		    // Runs before the account lookup so calendar_id is, where possible, a key of
		    // mCalendarAccounts.
		    checkCalendar();

		    long accountId = 0;

		    if (getEntity().getEntityValues().containsKey("calendar_id"))
		    	accountId = mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id"));

		    // Contexts are filtered to that account and sorted by title without regard to case;
		    // the account id is joined into the selection as a number.
		    Cursor cur = cr.query(PIContract.PIContexts.CONTENT_URI,
		                          new String[] { "_id",
		                                         "context_title" }, 
                                  "context_account_id"
		                                 + "=" + accountId, null,
		                                 // - maintain " COLLATE NOCASE", otherwise sorting
		                                 // will not be case insensitive.
		                                 "context_title" + " COLLATE NOCASE");

		    if (cur != null) {
		        if (cur.moveToFirst()) {

		            long contextId;

		            do {

		                contextId = cur.getLong(0);
		                if (!had) had = (cid == contextId);

		                addToListIcon(contexts, contextId, cur.getString(1),
		                		R.drawable.icon_context);

		            } while (cur.moveToNext());
		        }
		        
		        cur.close();
		        
		    }

		    // Auto-set to none if selected context is missing due to account change.
		    if (!had) {
		    	getEntity().getEntityValues().put("contextId", 0);
		    }

		    // The new list replaces the old one only once it is complete; on an exception the
		    // previous list stays.
		    mContextsField.mExtraValues = contexts;
		    
		} catch (Exception e) {
			
			Log.e("PIA3", "TaskEditorAdapter.refreshContexts()", e);
			
		}

    }

	void refreshFolders() {
		
		// Failed to initialize this field, canceling.
		if (mFoldersField == null) return;

		try {
			// The account is found through mCalendarAccounts, as for contexts; any failure, such
			// as a calendar with no account entry, is logged and the old list is kept.
			ArrayList<ContentValues> folders = refreshFolders(mCtx, 
					mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id")),
	                "folderId");
			
			mFoldersField.mExtraValues = folders;

		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "TaskEditorAdapter.refreshFolders()", e);
		}
    }

	private void refreshParents() {
		
		// Failed to initialize this field, canceling.
		if (mParentsField == null) return;

		ArrayList<ContentValues> parents = new ArrayList<ContentValues>();
		
		ContentValues value;
		
		// None is always available as an empty item.
		value = new ContentValues();
		value.put("rowId", 0);
		value.put("value", mCtx.getString(R.string.label_none));
		value.put("color", 0);

		parents.add(value);

	    long parentId = getEntity().getEntityValues().getAsLong("parentId");
	    
		// selectNone does the same job as had in refreshContexts: it is true for no parent, or
		// becomes true once the stored parentId appears among the candidates.
		boolean selectNone = (parentId == 0);

	    ContentResolver cr = mCtx.getContentResolver();
	    
	    long calendarId   = getEntity().getEntityValues().getAsLong("calendar_id");

		// Candidates are active top-level tasks in the same calendar, leaving out the task itself
		// when it has an _id. A task can therefore only be placed under a top-level task, and
		// never under itself.
		Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[] {
				"_id",
				"title"
			}, 
			"calendar_id=" + calendarId + " AND completed=0 AND parentId=0" + (
				getEntity().getEntityValues().get("_id") == null ? "" : 
				(" AND _id!=" + (long) getEntity().getEntityValues().getAsLong("_id"))), 
				null, 
				// - maintain " COLLATE NOCASE", otherwise sorting
			// will not be case insensitive.
			"title COLLATE NOCASE");

		if (c != null) {
			if (c.moveToFirst()) {
				long id;

				do {
					id = c.getLong(0);
					if (!selectNone)
						selectNone = (parentId == id);

					addToListIcon(parents, id, c.getString(1), R.drawable.icon_task);
					
				} while (c.moveToNext());

			}
			
			c.close();
			
		}

		// Auto-select none for a child that has a missing parent.
		if (!selectNone) {
			// Example: a parentId of 12 whose task has been completed or lies in another calendar
			// is not listed, so it is reset to 0.
			getEntity().getEntityValues().put("parentId", 0);
	    }
		
		mParentsField.mExtraValues = parents;
	}

	void refreshTags() {
		
		// Failed to initialize this field, canceling.
		if (mTagsField == null) return;

		mTagsField.mExtraValues = refreshTags(mCtx.getContentResolver(), 
				PIContract.PITasksTags.CONTENT_URI, "tag_id");
	}

	private void addLocationAlarm() {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		// The ids 0, 1 and 2 are the stored locAlarm values for none, arriving and leaving.
		addToList(values, 0L, mCtx.getString(R.string.label_loc_alarm_none));
		addToList(values, 1L, mCtx.getString(R.string.label_loc_alarm_arriving));
		addToList(values, 2L, mCtx.getString(R.string.label_loc_alarm_leaving));

        // TYPE_BUTTON only when some location has a position, otherwise TYPE_INVISIBLE. The addLocations callback
        // keeps this current.
        mLocAlarmField = new FieldInfo(mCtx.getString(R.string.label_loc_alarm), "locAlarm",
        		TaskEditorActivity.hasLocationsWithPosition(getEntity()) ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE,
                values);

        mLocAlarmField.setCustomInitializer(new IdValueInitializer());

		mFields.add(mLocAlarmField);
	}
	
	private void addDates() {
		// One row shows both dates, start above due; it is keyed by startDate, but its model also
		// supplies endDate and both WithTime flags.
		FieldInfo fiStart = new FieldInfo(mCtx.getString(R.string.label_start) + "\n" + mCtx.getString(R.string.label_due), "startDate", FieldInfo.TYPE_BUTTON);
		fiStart.setCustomInitializer(new BasicCustomInitializer() {

			@Override
			public void init(Object v, FieldInfo field) {
				ButtonFieldView bf = (ButtonFieldView) v;

				bf.mButton.setPadding(0, bf.mPadding, 0, bf.mPadding);

				ContentValues cv = bf.getModel();
				// Each date is formatted with or without its time according to its own WithTime
				// flag, one date per line.
				bf.mValue.setText(UtilsDate.formatDayTime(mCtx, cv.getAsLong("startDate"), cv.getAsInteger("startDateWithTime") != 0) + "\n" +
						UtilsDate.formatDayTime(mCtx, cv.getAsLong("endDate"), cv.getAsInteger("endDateWithTime") != 0));
				bf.mValue.setCompoundDrawables(null, null, null, null);
			}

			@Override
			public void onClick(Object v) {
				ButtonFieldView bf = (ButtonFieldView) v;
    			// The picker gets both dates, their time flags, the row id and a task model built
    			// from the current values; the results come back as date1, date2, time1 and time2
    			// under request code 112.
    			Intent intent = new Intent(mCtx, DateTimeSelectionActivity.class);
    			intent.putExtra("mode", DateTimeSelectionActivity.MODE_TASK_EDIT);
    			intent.putExtra("date1", bf.getModel().getAsLong("startDate"));
    			intent.putExtra("date2", bf.getModel().getAsLong("endDate"));
    			intent.putExtra("time1", bf.getModel().getAsInteger("startDateWithTime") != 0);
    			intent.putExtra("time2", bf.getModel().getAsInteger("endDateWithTime") != 0);
    			intent.putExtra("rowId", bf.getModel().getAsLong("_id"));
    			intent.putExtra("model", ModelTask.generateTaskFromCV(bf.getModel()));
    			intent.putExtra("cookie", (String) bf.mInfo.mKey);
    			
    			((Activity) mCtx).startActivityForResult(intent, 112);
			}
			
			@Override
			public void onActivityResult(ParcelableEntity pe, FieldInfo field, Bundle data, Uri model) {
				// The old dates are read before the puts below because the alarm shift compares
				// old and new days.
				ContentValues cv = pe.getEntityValues();
				
				// Get original dates.
				long oldStartDate = cv.getAsLong("startDate");
				long oldEndDate   = cv.getAsLong("endDate");
				
				// Get new dates obtained from the selection activity
				long newStartDate = data.getLong("date1");
				long newEndDate   = data.getLong("date2");
				
				// Put dates in task.
				cv.put("startDate", newStartDate);
				cv.put("endDate", newEndDate);
				cv.put("startDateWithTime", data.getBoolean("time1") ? 1 : 0);
				cv.put("endDateWithTime", data.getBoolean("time2") ? 1 : 0);
				
				// Redraws before the optional prompt, so the new dates show even if the dialog is
				// dismissed.
				notifyDataSetChanged();
				
				// Nothing to move without new dates or without alarms.
				if ((newStartDate == 0 && newEndDate == 0) || !pe.hasSubValues(PIContract.PIReminders.CONTENT_URI))
					return;

				int oldStartJulian,
				    oldEndJulian;
				
				// Dates are compared by Julian day, so a change of time within the same day leaves
				// alarms alone; an unset date stays 0.
				oldStartJulian = oldStartDate == 0 ? 0 : UtilsDate.getJulianDay(oldStartDate);
				oldEndJulian   = oldEndDate == 0 ? 0 : UtilsDate.getJulianDay(oldEndDate);
				
				int newStartJulian,
				    newEndJulian;
				
				newStartJulian = newStartDate == 0 ? 0 : UtilsDate.getJulianDay(newStartDate);
				newEndJulian   = newEndDate == 0 ? 0 : UtilsDate.getJulianDay(newEndDate);

				// Julian days didn't change? leave alarms intact.
				if (oldStartJulian == newStartJulian &&
				    oldEndJulian == newEndJulian)
					return;
				
				// Final copies for the dialog callback: osj and oej hold the old start and end
				// days, osd and oed the new ones.
				final int osj = oldStartJulian,
				          osd = newStartJulian,
				          oej = oldEndJulian,
				          oed = newEndJulian;
				
				Utils.showYesNoDialog(mCtx, R.string.title_move_alarms, R.string.message_move_alarms,
		                new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// Only runs after the user confirms. An alarm on the old start day moves
		            	// to the new start day. Otherwise, one on the old end day moves to the new
		            	// end day. Any other alarm moves to the new end day, or to the new start
		            	// day if there is no end. Example: old days 100 and 102, new days 110 and
		            	// 112; alarms on days 100, 102 and 105 move to 110, 112 and 112. Alarms
		            	// with date 0 are skipped.
		            	for (ContentValues alarm : pe.getSubValues(PIContract.PIReminders.CONTENT_URI)) {
		            		long alarmDate = alarm.getAsLong("date");
		            		if (alarmDate == 0)
		            			continue;
		            		long newAlarmDate = 0;
		            		
		            		int alarmDateJulian = UtilsDate.getJulianDay(alarmDate);
		            		if (alarmDateJulian == osj && osd != 0) {
		            			newAlarmDate = UtilsDate.moveToJulianDay(alarmDate, osd);
		            		} else
		            			if (alarmDateJulian == oej && oed != 0) {
		            				newAlarmDate = UtilsDate.moveToJulianDay(alarmDate, oed);
		            			} else {
		            				int nd = (oed != 0) ? oed : osd;
		            				if (nd != 0)
		            					newAlarmDate = UtilsDate.moveToJulianDay(alarmDate, nd);
		            			}
		            		
		            		// newAlarmDate stays 0 when there is no target day, and then the alarm
		            		// is left unchanged.
		            		if (newAlarmDate != 0)
		            			alarm.put("date", newAlarmDate);
		            	}

		            	notifyDataSetChanged();
		            }
		        });

			}
		});

		mFields.add(fiStart);

	}
	
	private void addRRule() {
		// Both virtual keys start with the current rule. The rows read and write rrule itself, so
		// these copies only give each row its own key, which is also the cookie it sends.
		ContentValues cv = mEntity.getEntityValues();
		cv.put(KEY_VIRTUAL_RRULE_RULE, cv.getAsString("rrule"));
		cv.put(KEY_VIRTUAL_RRULE_ENDS, cv.getAsString("rrule"));

		// The ends and based-on rows start visible only when a rule exists; notifyDataSetChanged
		// keeps them current after that.
		boolean hasRRule = !TextUtils.isEmpty(cv.getAsString("rrule"));
		mRRuleField = new FieldInfo(mCtx.getString(R.string.label_recurrence),
			KEY_VIRTUAL_RRULE_RULE, FieldInfo.TYPE_BUTTON);
		mRRuleField.setCustomInitializer(new BasicCustomInitializer() {

			@Override
			public void init(Object v, FieldInfo field) {
				ButtonFieldView bf = (ButtonFieldView) v;

				String rule = bf.getModel().getAsString("rrule");

				RRule r = null;
				// r stays null for an empty rule, and a null returned by stringToRRule is handled
				// the same way, showing none.
				if (!TextUtils.isEmpty(rule))
					r = UtilsRRule.stringToRRule(rule);
				
				if (r == null)
					bf.mValue.setText(mCtx.getString(R.string.label_none));
				else
					bf.mValue.setText(UtilsRRule.rruleToDesc(mCtx, r, UtilsRRule.DESC_RULE));
				
				bf.mValue.setCompoundDrawables(null,  null,  null,  null);

			}
			
			@Override
			public void onClick(Object v) {
				ButtonFieldView bf = (ButtonFieldView) v;

				ContentValues cv = bf.getModel();

    			Intent intent = new Intent(mCtx, RRuleConfigureActivity.class);

    			intent.putExtra("cookie", (String) bf.mInfo.mKey);
				intent.putExtra("rule", cv.getAsString("rrule"));

    			// Same fallback order as getBaseDate: due date, then start date, then now.
    			long date = cv.getAsLong("endDate");
    			if (date == 0) date = cv.getAsLong("startDate");
    			if (date == 0) date = System.currentTimeMillis();

    			intent.putExtra("date", date);

    			((Activity) mCtx).startActivityForResult(intent, 113);
			}
			
			@Override
			public void onActivityResult(ParcelableEntity pe, FieldInfo field, Bundle data, Uri model) {
				ContentValues cv = pe.getEntityValues();
				
				// The editor returns a whole rule string that replaces the old rule. The refresh
				// then switches the ends and based-on rows between TYPE_BUTTON and TYPE_INVISIBLE.
				cv.put("rrule", data.getString("rule"));
				notifyDataSetChanged();
			}
		});

		mFields.add(mRRuleField);

		mRRuleEndsField = new FieldInfo(mCtx.getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS, 
				hasRRule ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE);

		mRRuleEndsField.setCustomInitializer(new BasicCustomInitializer() {

			@Override
			public void init(Object v, FieldInfo field) {
				ButtonFieldView bf = (ButtonFieldView) v;

				String rule = bf.getModel().getAsString("rrule");

				RRule r = null;
				if (!TextUtils.isEmpty(rule))
					r = UtilsRRule.stringToRRule(rule);
				
				if (r == null)
					bf.mValue.setText(R.string.label_never);
				else {
					// A rule with no end is shown as never, both when the end description comes
					// back empty and when there is no rule at all.
					CharSequence ends = UtilsRRule.rruleToDesc(mCtx, r, UtilsRRule.DESC_ENDS);
					if (TextUtils.isEmpty(ends))
						bf.mValue.setText(R.string.label_never);
					else
						bf.mValue.setText(ends);
				}
				
				bf.mValue.setCompoundDrawables(null,  null,  null,  null);

			}
			
			@Override
			public void onClick(Object v) {
				ButtonFieldView bf = (ButtonFieldView) v;

				ContentValues cv = bf.getModel();

    			Intent intent = new Intent(mCtx, RRuleEndConfigureActivity.class);

    			intent.putExtra("cookie", (String) bf.mInfo.mKey);
				intent.putExtra("rule", cv.getAsString("rrule"));

    			long date = cv.getAsLong("endDate");
    			if (date == 0) date = cv.getAsLong("startDate");
    			if (date == 0) date = System.currentTimeMillis();

    			intent.putExtra("date", date);

    			((Activity) mCtx).startActivityForResult(intent, 114);
			}
			
			@Override
			public void onActivityResult(ParcelableEntity pe, FieldInfo field, Bundle data, Uri model) {
				ContentValues cv = pe.getEntityValues();
				
				// The ends editor also returns a whole rule string, which replaces rrule just as
				// the recurrence editor's result does.
				cv.put("rrule", data.getString("rule"));
				notifyDataSetChanged();
			}
		});

		mFields.add(mRRuleEndsField);
		
		ArrayList<ContentValues> recTypes = new ArrayList<ContentValues>();
		// recType ids: 0 bases recurrence on the due date, 1 on completion, 2 on the start date,
		// in label order.
		addToList(recTypes, 0L, mCtx.getString(R.string.label_task_recur_details_desc_due_short));
		addToList(recTypes, 1L, mCtx.getString(R.string.label_task_recur_details_desc_completed_short));
		addToList(recTypes, 2L, mCtx.getString(R.string.label_task_recur_details_desc_start_short));

		mRRuleTypeField = new FieldInfo(mCtx.getString(R.string.label_recur_based), "recType", 
				hasRRule ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE, recTypes);
		mRRuleTypeField.setCustomInitializer(new IdValueInitializer());

		mFields.add(mRRuleTypeField);
		
	}

    private boolean hasContexts() {
        // A missing contextId counts as no context.
        Integer contextId = getEntity().getEntityValues().getAsInteger("contextId");
        if (contextId == null) {
        	return false;
        } else {
        	return contextId != 0;
        }
    }
	
    private void addContexts() {

        mContextsField = new FieldInfo(mCtx.getString(R.string.label_context), "contextId",
        		FieldInfo.TYPE_BUTTON);

        mContextInitializer = new IdValueInitializer() {
        	@Override
        	protected void configureAlert(AlertDialog.Builder builder) {
        		super.configureAlert(builder);

                SpannableStringBuilder sp = new SpannableStringBuilder();
                // Prepare title.
                sp.append(mCtx.getString(R.string.label_context));
                // start marks where the account suffix begins, so only that part is shrunk to 75%.
                int start = sp.length();
                sp.append(" ");
                
                String suffix = mCtx.getString(R.string.label_for_account);
                
                // label_for_account is a format string that takes the current calendar's title;
                // when no calendar matches, the title is empty.
                sp.append(String.format(suffix, getCurrentCalendarTitle(mCalendars)));
                
                int end = sp.length();

                // Small text for account part.
                sp.setSpan(new RelativeSizeSpan(0.75f), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                builder.setTitle(sp);
        		
                // Set account chains two pickers. The calendar chooser opens on a new
                // ButtonFieldView bound to the account row, and its finish runnable reopens the
                // context chooser the same way, then redraws.
                builder.setNegativeButton(R.string.button_set_account, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ButtonFieldView bf = new ButtonFieldView(TaskEditorAdapter.this);
	                	bf.setFieldInfo(mCalendarsField, 0);
	                	
	                	mCalendarInitializer.onClick(bf, new Runnable() {
								@Override
								public void run() {
									ButtonFieldView bf = new ButtonFieldView(TaskEditorAdapter.this);
				                	bf.setFieldInfo(mContextsField, 0);
				                	mContextInitializer.onClick(bf, new Runnable() {
										
										@Override
										public void run() {
											notifyDataSetChanged();
										}
									});
								}
							});
						
					}
                });
                
                builder.setNeutralButton(R.string.button_manage, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the context manager with request code 111.
						Intent intent = new Intent(mCtx, ContextManagerActivity.class);
						intent.putExtra("mode", 0);

						((Activity) mCtx).startActivityForResult(intent, 111);
					}
                });
        	}
        };
        
        mContextsField.setCustomInitializer(mContextInitializer);

        mFields.add(mContextsField);
    }

    private boolean hasFolders() {
        Integer parentId = getEntity().getEntityValues().getAsInteger("folderId");
        
        if (parentId == null) {
        	return false;
        } else {
        	return parentId != 0;
        }
    }

    private void addFolders() {
        mFoldersField = new FieldInfo(mCtx.getString(R.string.label_project), "folderId",
        		FieldInfo.TYPE_BUTTON);

        //
        // Put together custom ID/Value initializer for folders,
        // it displays a title and buttons that allow consumer
        // to set calendar account or manage folders.
        //

        mFolderInitializer = new IdValueInitializer() {

            @Override
            protected void configureAlert(AlertDialog.Builder builder) {
                // Works like the context dialog: a shrunk account suffix in the title, a
                // set-account button that chains the calendar and folder choosers, and a manage
                // button that opens the folder manager with request code 109.
                super.configureAlert(builder);

                SpannableStringBuilder sp = new SpannableStringBuilder();
                // Prepare title.
                sp.append(mCtx.getString(R.string.label_project));
                int start = sp.length();
                sp.append(" ");
                
                String suffix = mCtx.getString(R.string.label_for_account);
                
                sp.append(String.format(suffix, getCurrentCalendarTitle(mCalendars)));
                
                int end = sp.length();

                // Small text for account part.
                sp.setSpan(new RelativeSizeSpan(0.75f), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                builder.setTitle(sp);
                
                builder.setNegativeButton(R.string.button_set_account, 
                	new android.content.DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ButtonFieldView bf = new ButtonFieldView(TaskEditorAdapter.this);
		                	bf.setFieldInfo(mCalendarsField, 0);
		                	
		                	mCalendarInitializer.onClick(bf, new Runnable() {
									@Override
									public void run() {
										ButtonFieldView bf = new ButtonFieldView(TaskEditorAdapter.this);
					                	bf.setFieldInfo(mFoldersField, 0);
					                	mFolderInitializer.onClick(bf, new Runnable() {
											
											@Override
											public void run() {
												notifyDataSetChanged();
											}
										});
									}
								});
							
						}
	                });
                
                builder.setNeutralButton(R.string.button_manage, 
                	new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mCtx, FolderManagerActivity.class);
						intent.putExtra("mode", 0);

						((Activity) mCtx).startActivityForResult(intent, 109);
					}
	                
                });
                
            }
        };

        
        mFoldersField.setCustomInitializer(mFolderInitializer);

        mFields.add(mFoldersField);
    }
	
    private boolean hasParent() {
        Integer parentId = getEntity().getEntityValues().getAsInteger("parentId");
        
        if (parentId == null) {
        	return false;
        } else {
        	return parentId != 0;
        }
    }

    private void addParent() {

        //
        // Put together custom ID/Value initializer for parent,
        // it is identical to standard ID/Value initializer, but
        // a task that has children must have them detached
        // before it can be moved under a parent.
        //

		String taskId = mEntity.getEntityValues().getAsString("_id");

		final ContentResolver cr = mCtx.getContentResolver();
		
	    // Only a stored task can have children; for a new task mHasChildren keeps its default of
	    // false.
	    if (taskId != null) {
			// A single COUNT(*) column gives the number of tasks whose parentId is this task's
			// _id.
			final Cursor c = cr.query(
					PIContract.PITasks.CONTENT_URI,
					new String[] {
				    	"COUNT(*)"
					}, 
					"parentId=" + taskId, 
					null, 
					null);
			
	    	if (c != null) {
				if (c.moveToFirst()) {
					mHasChildren = (c.getInt(0) != 0);
				}
				
				c.close();
			}
	    }
		
        mParentsField = new FieldInfo(mCtx.getString(R.string.label_parent), "parentId",
        		FieldInfo.TYPE_BUTTON);

        mParentsField.setCustomInitializer(new IdValueInitializer() {

        	@Override
        	public void onClick(final Object v) {

        		// A task with children cannot be placed under a parent from here. OK just closes
        		// the dialog. Detach asks again and, if confirmed, sets parentId to 0 on every
        		// child directly in the provider rather than through the entity, then reopens this
        		// picker.
        		if(mHasChildren) {
        			
    				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
    				
    				builder.setInverseBackgroundForced(true);
    				builder.setTitle(R.string.title_already_has_children);
    				builder.setMessage(R.string.message_already_has_children);
		            
			    	android.content.DialogInterface.OnClickListener noListener = null;
			    	
			    	builder.setNeutralButton(R.string.button_ok, noListener);
			    	
			    	// Captured so the inner listener can run this onClick again after detaching.
			    	final IdValueInitializer instance = this;
			    	android.content.DialogInterface.OnClickListener yesListener = new android.content.DialogInterface.OnClickListener() {
		
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    Utils.showYesNoDialog(mCtx,  R.string.title_detach_children, R.string.message_detach_children, new DialogInterface.OnClickListener() {
		                    	
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {

		                            // Prepare update.
		                            ContentValues cv = new ContentValues();
		                            cv.put("parentId", 0);

		                            // Pass update to a resolver.
		                            cr.update(PIContract.PITasks.CONTENT_URI, cv, "parentId=" + taskId, null);

		                            // Cleared before the repeat call, so onClick now reaches
		                            // super.onClick instead of this dialog.
		                            mHasChildren = false;
		                            
		                            instance.onClick(v);
		                        }
		                    });                            
		                }
		            };
		            
		            builder.setPositiveButton(R.string.button_detach, yesListener);
		            builder.show();
        			
        		} else {
        			super.onClick(v);
        		}
        	}
        });

        mFields.add(mParentsField);
    }
    
    private void addImportance() {
    	// In FC mode an extra separator comes before the importance row, and another one follows
    	// the FC rows.
    	if (mFC)
    		addSeparator();
    	
    	ArrayList<ContentValues> list = new ArrayList<ContentValues>();
    	ThemePrefs tp = ThemePrefs.getInstance(mCtx);
		for (int i = 0; i < 5; i++) {
			// Five importance values in the order given by ActionUtils.IMPORTANCES; each value
			// selects its label and its theme color.
			int index = ActionUtils.IMPORTANCES[i];
			addToListColor(list, index, mCtx.getString(ModelTask.LABELS_IMPORTANCE[index]),
					ModelTask.getImportanceColor(tp, index));
		}
		FieldInfo importance = new FieldInfo(mCtx.getString(R.string.label_importance),
                "importance",
                FieldInfo.TYPE_BUTTON,
                list);
		importance.setCustomInitializer(new IdValueInitializer());
		mFields.add(importance);
		
		if (mFC) {
    		ContentValues cv = mEntity.getEntityValues();
    		// The letter and digit rows edit virtual Long values split from fc_priority, and each
    		// edit joins them back into fc_priority.
    		String priority = cv.getAsString("fc_priority");
    		
    		// Initialize using the existing priority.
    		cv.put(KEY_VIRTUAL_FC_LETTER, Long.valueOf(Utils.fcToLetter(priority)));
    		cv.put(KEY_VIRTUAL_FC_DIGIT, Long.valueOf(Utils.fcToDigit(priority)));
    		
    		ArrayList<ContentValues> letters = new ArrayList<ContentValues>();
    		ArrayList<ContentValues> numbers = new ArrayList<ContentValues>();
    		
    		addToList(letters, 0L, mCtx.getString(R.string.label_none));
    		addToList(numbers, 0L, mCtx.getString(R.string.label_none));
    		
    		for (char c = 'A'; c <= 'Z'; c++) {
    			// Letter ids are character codes minus 64: A is 1 and Z is 26, which leaves 0 for
    			// none.
    			addToList(letters, c - 64, String.valueOf(c));
    		}
    		
    		// Digits run from 1 to 99 with their own value as id; 0 means none.
    		for (int n = 1; n <= 99; n++) {
    			addToList(numbers, n, String.valueOf(n));
    		}
    		
			FieldInfo fcLetter = new FieldInfo(mCtx.getString(R.string.label_fc_letter),
	                KEY_VIRTUAL_FC_LETTER,
	                FieldInfo.TYPE_BUTTON,
	                letters);
			
			fcLetter.setCustomInitializer(new IdValueInitializer() {
				@Override
				public void onValueUpdated() {
		    		ContentValues cv = mEntity.getEntityValues();
		    		long letter = cv.getAsLong(KEY_VIRTUAL_FC_LETTER);
		    		// Clearing the letter also clears the digit before fc_priority is rebuilt; the
		    		// letter row passes true as the last argument, the digit row false.
		    		if (letter == 0) {
			    		cv.put(KEY_VIRTUAL_FC_DIGIT, 0L);
		    		}
		    		cv.put("fc_priority", Utils.letterDigitToFc(letter, cv.getAsLong(KEY_VIRTUAL_FC_DIGIT), true));
				}
			});

			mFields.add(fcLetter);

			FieldInfo fcNumber = new FieldInfo(mCtx.getString(R.string.label_fc_digit),
	                KEY_VIRTUAL_FC_DIGIT,
	                FieldInfo.TYPE_BUTTON,
	                numbers);
			
			fcNumber.setCustomInitializer(new IdValueInitializer() {
				@Override
				public void onValueUpdated() {
		    		ContentValues cv = mEntity.getEntityValues();
		    		cv.put("fc_priority", Utils.letterDigitToFc(cv.getAsLong(KEY_VIRTUAL_FC_LETTER), 
		    				cv.getAsLong(KEY_VIRTUAL_FC_DIGIT), false));
				}
			});

			mFields.add(fcNumber);
			
			addSeparator();
    	}

    }

    private boolean hasTags() {
        return getEntity().hasSubValues(PIContract.PITasksTags.CONTENT_URI);
    }

    private void addTags() {
        mTagsField = new FieldInfo(mCtx.getString(R.string.label_tags),
                PIContract.PITasksTags.CONTENT_URI, FieldInfo.TYPE_MULTI_BUTTON);

        mTagsField.setCustomInitializer(new MultiIdValueInitializer() {

            @Override
            protected void configureAlert(AlertDialog.Builder builder) {
                // Adds a manage button that opens the tag manager with request code 106; an empty
                // list instead shows message_no_tags.
                super.configureAlert(builder);

                builder.setNeutralButton(R.string.button_manage,
                    new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mCtx, TagManagerActivity.class);
                        intent.putExtra("mode", 0);

                        ((Activity) mCtx).startActivityForResult(intent, 106);
                    }
                });
            }

            @Override
            protected void configureEmptyAlert(AlertDialog.Builder builder) {
                super.configureEmptyAlert(builder);
                builder.setMessage(R.string.message_no_tags);
            }

            @Override
            protected String getIdKey() {
                // Tag sub-values name their tag by tag_id, the same key refreshTags uses.
                return "tag_id";
            }
        });

        mFields.add(mTagsField);
    }
    
    private boolean hasAction() {
        return getEntity().getEntityValues().getAsInteger("action") != 0;
    }

    /**
     * Both 0 and 2 count as no importance, so a task at value 2 does not make the row appear.
     */
    private boolean hasImportance() {
        int importance = getEntity().getEntityValues().getAsInteger("importance");
        return importance != 0 && importance != 2;
    }

    private boolean hasProgress() {
        return getEntity().getEntityValues().getAsInteger("progress") != 0;
    }
    
    private boolean hasColor() {
        Integer entityColor = getEntity().getEntityValues().getAsInteger("task_color");
        if (entityColor == null) {
        	return false;
        } else {
        	return entityColor != 0;
        }
    }
	
    private boolean hasIcon() {
        String icon = getEntity().getEntityValues().getAsString("task_icon");
        return !TextUtils.isEmpty(icon);
    }
	
    private boolean hasPrivacy() {
    	return getEntity().getEntityValues().getAsInteger("sensitivity") != 0;
    }

	private void addURL() {
        FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_url), "url", FieldInfo.TYPE_EDIT);
        mFields.add(fi);
    }
	
    /**
     * The status row toggles completed between 0 (active) and the current time. It also switches
     * the completion date row between TYPE_INVISIBLE and TYPE_BUTTON to match.
     */
    private class StatusInitializer extends CheckBoxInitializer implements android.view.View.OnClickListener {

    	/**
    	 * The status row's view, saved by init; onClick relies on it even when the progress row
    	 * calls it with null.
    	 */
    	ButtonFieldView mCheckView;
    	
		public StatusInitializer(Context ctx) {
			super(ctx);
		}
		
		@Override
		public void init(Object v, FieldInfo field) {
			super.init(v, field);
			
			if (v instanceof ButtonFieldView) {
                mCheckView = (ButtonFieldView) v;

                ContentValues cv = getEntity().getEntityValues();
                if (cv.getAsLong("completed") == 0) {
                	mCheckView.mValue.setText(R.string.label_edit_task_status_active);
                } else {
                	mCheckView.mValue.setText(R.string.label_edit_task_status_completed);
                }

                // Taps on the button go to this initializer's own onClick(View).
                mCheckView.mButton.setOnClickListener(this);
			}
		}
		
		@Override
		public void onClick(View v) {
			// Reads completed through the row's key. A non-zero value means completed, so the
			// click sets it to 0; an active task gets the current time.
			boolean check = mCheckView.getModel().getAsInteger((String) mCheckView.mInfo.mKey) != 0;
			getEntity().getEntityValues().put("completed", check ? 0 : System.currentTimeMillis());
			// TYPE_INVISIBLE while active and TYPE_BUTTON once completed, the same pair the constructor chooses from
			// the stored value.
			mCompletionDateField.mType = check ? FieldInfo.TYPE_INVISIBLE : FieldInfo.TYPE_BUTTON;
			// init redraws the active or completed text before the list redraws with the new
			// completion row type.
			init(mCheckView, mCheckView.mInfo);
			notifyDataSetChanged();
		}
    	
    }
}
