/*
 * Shows a read-only preview of one task: title, calendar, status, dates, recurrence, alarms,
 * parent or subtasks, tags, attachments, note and URL, each in a field row registered by init.
 * Callers must call init before setModel, as getInstance does, because setModel fills the rows
 * that init registered. setModel saves the task in mModel and loads extra columns into
 * mExtraFields, and the add* helpers read those two fields. Menu picks on a row come back as
 * integer ids to itemSelected, which runs the matching ActionTask call or passes the id to
 * mSetFieldMenu.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.ical.values.RRule;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TaskPreviewLayout extends BasePreviewLayout {

	/**
	 * Edge length of each tag icon in addTags, before it is scaled for the screen and multiplied
	 * by mScale.
	 */
	private static final int TAG_SIZE = 20;

	/**
	 * Task being shown; setModel replaces it, including when the parent row is tapped.
	 */
	ModelTask mModel;
	/**
	 * Built per model in setModel; the submenu queries and the default branch of itemSelected
	 * delegate to it.
	 */
	ActionMenu.SetFieldMenuListener mSetFieldMenu;
	/**
	 * Extra task columns and sub-rows loaded in setModel; read for progress, rrule, recType, note,
	 * sensitivity, url, reminders and attachments.
	 */
	ParcelableEntity mExtraFields;

	public TaskPreviewLayout(Context context) {
		super(context);
	}

	public TaskPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaskPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		super.init();

		ThemePrefs prefs = ThemePrefs.getInstance(getContext());

		findViewById(R.id.checkButton).setBackgroundDrawable(prefs.getButtonBg());
		findViewById(R.id.btnMenuHeader).setBackgroundDrawable(prefs.getButtonBg());

		setTextSize(R.id.textTitle, mScale);
		setTextSize(R.id.textCalendar, mScale);

		int[] fields = new int[] {
				R.id.fieldStatus,
				R.id.fieldLocations,
				R.id.fieldDates,
				R.id.fieldRecur,
				R.id.fieldAlarms,
				R.id.fieldContext,
				R.id.fieldFolder,
				R.id.fieldParentChildren,
				R.id.fieldAction,
				R.id.fieldTags,
				R.id.fieldAttachments,
				R.id.fieldSensitivity,
				R.id.fieldNote,
				R.id.fieldURL,
		};
		initFields(fields);
	}

	/**
	 * Loads the extra columns, builds the title and calendar line, then fills every field row from
	 * the model. It also sets the check icon and wires the check and header buttons. Calling it
	 * again with another task rebuilds the whole view.
	 */
	public void setModel(ModelTask model) {
		Context context = getContext();
		mModel = model;

		mExtraFields = PIContractUtils.getTask(context, new String[] {
				"_id", "progress",
				"calendar_id", "rrule", "recType",
				"note", "sensitivity", "url" }, mModel.mId);
		// Built before any field is filled, because the field menus ask it for submenus through
		// hasSubmenu and related methods.
		mSetFieldMenu = new ActionMenu.SetFieldMenuListener((Activity) getContext(), mModel);

		SpannableStringBuilder title = new SpannableStringBuilder();

		//Title styling
		if (mModel.isStarred()) {
			// A single space holds the star image span, so the star takes up one character.
			title.append(" ");
			title.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), title.length() - 1, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		title.append(UtilsText.emojiToString(mModel.mIcon));
		title.append(UtilsText.emojiToString(mModel.mTagIcon));
		title.append(UtilsText.emojiToString(mModel.mContextIcon));

		// Marks where bold starts, just after the star and icons. Example: starred, no icons,
		// priority "A" and title "Call": text " [A]Call", i = 1, so only "[A]Call" is bold while
		// all of it is 1.3 times larger.
		int i = title.length();

		if (!TextUtils.isEmpty(mModel.mFCPriority)) {
			title.append("[");
			title.append(mModel.mFCPriority);
			title.append("]");
		}

		SpannableStringBuilder titleText = new SpannableStringBuilder();
		titleText.append(mModel.getTitle());
		// Only phone numbers in the title become links; the note and URL use Linkify.ALL.
		Linkify.addLinks(titleText, Linkify.PHONE_NUMBERS);

		title.append(titleText);

		title.setSpan(new RelativeSizeSpan(1.3f), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		title.setSpan(new StyleSpan(Typeface.BOLD), i, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		((TextView) findViewById(R.id.textTitle)).setText(title);

		//Calendar
		ContentResolver cr = context.getContentResolver();
		SpannableStringBuilder calendarTitle = new SpannableStringBuilder();
		// The return value is taken as a color, and 0 makes the code fall back to the task's own
		// color for the title and calendar text.
		int color = appendCalendarInfo(cr, calendarTitle, mModel.mCalendarId);

		((TextView) findViewById(R.id.textCalendar)).setText(calendarTitle);

		if (color == 0) {
			color = mModel.getColor();
		}
		((TextView) findViewById(R.id.textTitle)).setTextColor(color);
		((TextView) findViewById(R.id.textCalendar)).setTextColor(color);

		((ImageButton) findViewById(R.id.btnMenuHeader)).setVisibility(View.GONE);

		// Each helper fills or hides its own row. The order does not depend on data, since each
		// reads only mModel and mExtraFields.
		addParentChildren();
		addStatus();
		addLocations(R.id.fieldLocations, null, mExtraFields);
		addDates();
		addRecur();
		addAlarms();
		addContext();
		addFolder();
		addAction();
		addTags();
		addAttachments(R.id.fieldAttachments, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
		addSensitivity();
		addURL();

		addNote();

		findViewById(R.id.imageCheckCheck).setVisibility(mModel.isCompleted()?View.VISIBLE:View.GONE);

		ImageView bg = (ImageView) findViewById(R.id.imageCheckBg);
		// The colored check background shows the task's importance.
		bg.setColorFilter(ModelTask.getImportanceColor(ThemePrefs.getInstance(context), mModel.getImportance()));

		// Type 1 is a repeating task
		boolean repeating = mModel.mType == 1;
		ImageView outer = (ImageView) findViewById(R.id.imageCheckOuter);
		ImageView inner = (ImageView) findViewById(R.id.imageCheckInner);
		ImageView check = (ImageView) findViewById(R.id.imageCheckCheck);
		outer.setImageResource(repeating?R.drawable.icon_rcheck_outer:R.drawable.icon_check_outer);
		inner.setImageResource(repeating?R.drawable.icon_rcheck_inner:R.drawable.icon_check_inner);
		bg.setImageResource(repeating?R.drawable.icon_rcheck_bg:R.drawable.icon_check_bg);
		check.setImageResource(repeating?R.drawable.icon_rcheck_check:R.drawable.icon_check_check);

		// Completion goes through ActionTask, and toggleCompleted runs as its callback to flip the
		// check and leave the preview.
		findViewById(R.id.checkButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ActionTask.completeFromMainView(getContext(), mModel, new Runnable() {

					@Override
					public void run() {
						toggleCompleted();
					}
				});
			}

		});

		findViewById(R.id.btnMenuHeader).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A taskImportance value of 1 adds the letter and digit importance entries and
				// extra zero entries to the menu.
				int collectionEnabledTaskMode = Prefs.getInstance(getContext()).getInt("taskImportance");
				boolean collectionEnabled = collectionEnabledTaskMode == 1;

				// The two lists are index-aligned: every label added is paired with the value
				// added next, and itemSelected receives that value.
				ArrayList<Integer> labelsList = new ArrayList<Integer>();
				ArrayList<Integer> valuesList = new ArrayList<Integer>();

				labelsList.add(mModel.isCompleted() ? R.string.menu_unmark_completed
						: R.string.menu_mark_completed);
				valuesList.add(7012);

				labelsList.add(mModel.isStarred() ? R.string.menu_set_starred_off
						: R.string.menu_set_starred_on);
				valuesList.add(7014);

				labelsList.add(0);
				valuesList.add(0);

				labelsList.add(R.string.menu_edit_title);
				valuesList.add(4000);

				if (collectionEnabled) {
					labelsList.add(0);
					valuesList.add(0);
				}

				labelsList.add(R.string.menu_edit_importance);
				valuesList.add(4008);
				if (collectionEnabled) {
					labelsList.add(R.string.menu_edit_importance_letter);
					valuesList.add(4030);
					labelsList.add(R.string.menu_edit_importance_digit);
					valuesList.add(4031);

					labelsList.add(0);
					valuesList.add(0);
				}
				labelsList.add(R.string.menu_edit_account);
				valuesList.add(4009);
				labelsList.add(R.string.menu_set_tags);
				valuesList.add(1507);

				labelsList.add(0);
				valuesList.add(0);

				labelsList.add(R.string.menu_set_field);
				valuesList.add(1517);

				showMenu(view, Utils.toArrayInt(labelsList), Utils.toArrayInt(valuesList));
			}

		});
	}

	/**
	 * Builds the status row. It shows completed, undated or overdue with elapsed time, or else in
	 * progress and active with start and due info. A progress percentage is appended when present.
	 */
	private void addStatus() {
		Context context = getContext();
		String status = "";
		String secondaryInfo = "";
		if (mModel.isCompleted()) {
			status = context.getString(R.string.label_preview_completed);
			// Elapsed time is shown only for a completion time that is set and in the past.
			if (mModel.getDateCompleted() != 0 && mModel.getDateCompleted() < System.currentTimeMillis()) {
				secondaryInfo = String.format(context.getString(R.string.label_preview_completed_template), UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis() - mModel.getDateCompleted()), false));
			}
		} else {
			int today = UtilsDate.getTodayJulianDay();
			int startDay = mModel.getStartDay();
			int endDay = mModel.getEndDay();
			if (mModel.isUndated()) {
				status = context.getString(R.string.label_preview_undated);
			} else if (mModel.isOverdue(today)) {
				status = context.getString(R.string.label_preview_overdue);
				// Timed due dates compare milliseconds; all-day due dates compare day numbers
				// against today.
				if (mModel.getEndDateWithTime() && mModel.getEndMillis() < System.currentTimeMillis()) {
					secondaryInfo = String.format(context.getString(R.string.label_preview_overdue_template), UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis() - mModel.getEndMillis()), false));
				} else if (!mModel.getEndDateWithTime() && endDay < today) {
					// Example: endDay = today - 1 gives "due yesterday", and endDay = today - 3
					// gives the overdue template with the gap from formatIntervalDays.
					if (endDay == today - 1) secondaryInfo = context.getString(R.string.label_preview_due_yesterday);
					else secondaryInfo = String.format(context.getString(R.string.label_preview_overdue_template), UtilsDate.formatIntervalDays(context, endDay, today));
				}
			} else {
				String inProgress = "";
				// A start of 0 means no start, so the status stays empty here and becomes active
				// below.
				if (mModel.getStartMillis() != 0) {
					if (mModel.getStartDateWithTime() && mModel.getStartMillis() < System.currentTimeMillis()) {
						status = context.getString(R.string.label_preview_in_progress);
						inProgress = String.format(context.getString(R.string.label_preview_started_template), UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis() - mModel.getStartMillis()), false));
					} else if (!mModel.getStartDateWithTime() && startDay <= today) {
						status = context.getString(R.string.label_preview_in_progress);
						if (startDay == today) inProgress = context.getString(R.string.label_preview_started_today);
						else if (startDay == today - 1) inProgress = context.getString(R.string.label_preview_started_yesterday);
						else inProgress = String.format(context.getString(R.string.label_preview_started_template), UtilsDate.formatIntervalDays(context, startDay, today));
					}
				}
				// Set only when no start branch above marked the task in progress.
				if (status.length() == 0) status = context.getString(R.string.label_preview_active);
				if (mModel.getEndDateWithTime() && mModel.getEndMillis() > System.currentTimeMillis()) {
					secondaryInfo = String.format(context.getString(R.string.label_preview_due_template), UtilsDate.formatInterval(context, Math.abs(mModel.getEndMillis() - System.currentTimeMillis()), false));
				} else if (!mModel.getEndDateWithTime() && endDay >= today) {
					if (endDay == today) secondaryInfo = context.getString(R.string.label_preview_due_today);
					else if (endDay == today + 1) secondaryInfo = context.getString(R.string.label_preview_due_tomorrow);
					else secondaryInfo = String.format(context.getString(R.string.label_preview_due_template), UtilsDate.formatIntervalDays(context, endDay, today));
				}
				// When both parts exist, start info comes first, e.g. "<started ...>, <due ...>".
				if (secondaryInfo.length() == 0) secondaryInfo = inProgress;
				else if (inProgress.length() != 0) secondaryInfo = inProgress + ", " + secondaryInfo;
			}
		}
		// Progress of 0 or 100 is left out; e.g. 40 turns "Active" into "Active (40%)".
		if (mExtraFields != null && mExtraFields.getEntityValues() != null && mExtraFields.getEntityValues().containsKey("progress")) {
			int completed = mExtraFields.getEntityValues().getAsInteger("progress");
			if (completed != 0 && completed != 100) {
				status += " (" + completed + "%)";
			}
		}

		setupField(R.id.fieldStatus, status, secondaryInfo, 0, 0, null);
	}

	/**
	 * Shows the date range: the value in due is the start time and the value in start is the end
	 * time. A single value is shown alone, two are joined as "first - second", and the row hides
	 * when both are 0.
	 */
	private void addDates() {
		final Context ctx = getContext();
		long due = mModel.getStartMillis();
		long start = mModel.getEndMillis();
		SpannableStringBuilder dueText = new SpannableStringBuilder();
		if (due != 0)
			dueText.append(UtilsDate.getDueFormat(ctx, due));
		SpannableStringBuilder startText = new SpannableStringBuilder();
		if (start != 0)
			startText.append(UtilsDate.getDueFormat(ctx, start));
		
		// Tapping the row, whatever branch fills it, opens the date and time editor for the task.
		OnClickListener action = new OnClickListener() {

			@Override
			public void onClick(View view) {
				ActionTask.editDateTime((Activity) ctx, mModel);
			}
		};
		if (!TextUtils.isEmpty(dueText) && TextUtils.isEmpty(startText)) {
			setupField(R.id.fieldDates, (String) null, dueText, action);
		} else if (!TextUtils.isEmpty(startText) && TextUtils.isEmpty(dueText)) {
			setupField(R.id.fieldDates, (String) null, startText, action);
		} else if (!TextUtils.isEmpty(startText) && !TextUtils.isEmpty(dueText)) {
			SpannableStringBuilder holder = new SpannableStringBuilder();
			holder.append(dueText);

			holder.append(" - ");

			holder.append(startText);
			setupField(R.id.fieldDates, (String) null, holder, action);
		} else {
			hideField(R.id.fieldDates);
		}
	}

	private void addRecur() {
		// Hidden first, so it stays hidden for tasks that do not repeat and for an rrule that does
		// not parse.
		findViewById(R.id.fieldRecur).setVisibility(View.GONE);

		if (!mModel.isRepeating())
			return;

		Context context = getContext();
		String rruleString = mExtraFields.getEntityValues().getAsString("rrule");
		RRule rrule = UtilsRRule.stringToRRule(rruleString);

		if (rrule != null) {
			String title = UtilsRRule.rruleToDesc(context, rrule);
			int todoRepeatMode = mExtraFields.getEntityValues().getAsInteger("recType");
			// 1 repeats from completion, 2 from start, anything else from due date
			if (todoRepeatMode == 1) {
				title += ", " + context.getString(R.string.label_task_recur_details_desc_completed);
			} else if (todoRepeatMode == 2) {
				title += ", " + context.getString(R.string.label_task_recur_details_desc_start);
			} else {
				title += ", " + context.getString(R.string.label_task_recur_details_desc_due);
			}

			// The two menu values go to itemSelected: 4007 edits the recurrence and 4010 edits its
			// end.
			setupField(R.id.fieldRecur, (String) null, title, new int[] { R.string.menu_edit_recurrence,
					R.string.menu_edit_recurrence_end },
					new int[] { 4007, 4010 });
		}
	}

	private void addAlarms() {
		// The alarm text is built from the task date and its reminder sub-rows, and the row hides
		// when that text is empty.
		CharSequence text = AlarmConfigureActivity.formatTaskAlarms(
				getContext(), mModel.getDate(), mExtraFields.getSubValues(PIContract.PIReminders.CONTENT_URI));
		if (!TextUtils.isEmpty(text)) {
			setupField(R.id.fieldAlarms, (String) null, text, R.drawable.icon_alarm,
					new int[] { R.string.menu_edit_alarms, R.string.menu_remove_alarms },
					new int[] { 4011, 4012 });
		} else {
			hideField(R.id.fieldAlarms);
		}
	}

	@SuppressWarnings("unused")
	private void addChecklist() {
		Context context = getContext();
		GardaZaLog.logError("Type", "=> " + mModel.mParentId);
	}

	private void addContext() {
		if (mModel.getContextId() != 0) {
			Context context = getContext();
			setupField(R.id.fieldContext, null, mModel.getContextTitle(), R.drawable.icon_context, null);
		} else {
			hideField(R.id.fieldContext);
		}
	}

	private void addFolder() {
		if (mModel.getFolderId() != 0) {
			Context context = getContext();
			setupField(R.id.fieldFolder, null, mModel.getFolderTitle(), R.drawable.icon_folder, null);
		} else {
			hideField(R.id.fieldFolder);
		}
	}

	/**
	 * With a parent, shows a single tappable list row for the parent that reloads this preview
	 * with it. Without one, queries the children by parentId, sorts them and lists them in the
	 * same row.
	 */
	private void addParentChildren() {
		final Context context = getContext();
		Prefs prefs = Prefs.getInstance(context);
		if (mModel.mParentId != 0L) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			TaskListItem item = (TaskListItem) inflater.inflate(R.layout.list_item_task, null);
			// Uses this preview's scale, while child rows below use a fixed 0.8.
			item.init(mScale);

			ParcelableEntity holder = PIContractUtils.getTask(
					context, ModelTask.TASK_PROJECTION, mModel.mParentId);
			final ModelTask parent = ModelTask.generateTaskFromCV(holder.getEntityValues());
			HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
			ItemTagDetail.loadTaskTagDetails(context, mModel.mParentId, tags);
			item.setTask(parent, 0, ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN),
					prefs.getInt("appTaskCellMode"), true, tags.keySet(), tags);
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Swaps the preview to the parent task in place, reloading all fields for it.
					setModel(parent);
				}
			});
			setupField(R.id.fieldParentChildren, context.getString(R.string.label_parent), null, new OnClickListener() {

				@Override
				public void onClick(View view) {
					ActionTask.editParent((Activity) getContext(), mModel);
				}
			});
			setFieldValueView(R.id.fieldParentChildren, item);
		} else {
			Cursor c = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI,
					ModelTask.TASK_PROJECTION, "parentId=" + mModel.mId, null, null);
			ArrayList<BaseModel> children = new ArrayList<BaseModel>();
			ModelTask.buildTasksFromCursor(children, c, context, 0, 0);
			GardaZaLog.logError("cursor", "=> " + new Gson().toJson(children));
			try {
				// Sort children: incomplete first, then by the configured task order
				final ArrayList<TaskSortOrderInfo> sortOrder = TaskSortOrderInfo
						.stringToArray(prefs.getString("appTaskSortOrder1"));
				final boolean sortByImportance = prefs.getInt("taskImportance") == 1;
				final int jdToday = UtilsDate.getTodayJulianDay();
				// Incomplete children sort before completed ones; within the same completion state
				// the configured sort order decides. Example: an open child and a completed child
				// compare as -1, open first.
				Collections.sort(children, new Comparator<BaseModel>() {

					@Override
					public int compare(BaseModel obj1, BaseModel obj2) {
						ModelTask item1 = (ModelTask) obj1;
						ModelTask item2 = (ModelTask) obj2;
						if (item1.isCompleted() == item2.isCompleted()) {
							return ModelComparators.compareTasks(item1, item2, sortOrder, jdToday, sortByImportance);
						} else {
							if (item1.isCompleted()) {
								return 1;
							} else {
								return -1;
							}
						}
					}
				});
			} catch (Exception e) {
				// If sorting throws, the children are still listed in query order.
				e.printStackTrace();
			}
			// With no children and no parent, the row is not filled here.
			if (children.size() != 0) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				ThemePrefs prefs2 = ThemePrefs.getInstance(context);

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				for (BaseModel model : children) {
					ModelTask child = (ModelTask) model;
					TaskListItem item = (TaskListItem) inflater.inflate(R.layout.list_item_task, null);
					// Left badges are hidden below and the click listener does nothing, so child
					// rows are for display only.
					item.init(0.8f, 1);

					HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
					ItemTagDetail.loadTaskTagDetails(context, model.mId, tags);
					item.setTask(child, 0, prefs2.getColor(ThemePrefs.COLOR_BG_MAIN),
							prefs.getInt("appTaskCellMode"), true, tags.keySet(), tags);
					item.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
						}
					});

					item.findViewById(R.id.leftBadge).setVisibility(View.GONE);
					item.findViewById(R.id.leftBadgePlaceholder).setVisibility(View.GONE);

					layout.addView(item);
				}

				setFieldValueView(R.id.fieldParentChildren, layout);
			}
		}
	}

	private void addAction() {
		// Hidden first so a zero action leaves it hidden; a nonzero action indexes both the label
		// and icon arrays.
		hideField(R.id.fieldAction);
		if (mModel.getAction() != 0) {
			setupField(R.id.fieldAction, null, getContext().getText(ModelTask.LABELS_ACTION[mModel.getAction()]),
					ModelTask.ICONS_ACTION[mModel.getAction()], null);
		}
	}

	@SuppressWarnings("deprecation")
	private void addTags() {
		hideField(R.id.fieldTags);
		final Context context = getContext();
		HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
		ItemTagDetail.loadTaskTagDetails(context, mModel.mId, tags);

		if (tags.size() == 0) return;

		// Example: a scaled TAG_SIZE of 40 at mScale 1.5 gives 60-pixel icons; the cast truncates
		// fractions.
		int tagIconSize = (int) (Utils.scale(context, TAG_SIZE) * mScale);

		ThemePrefs prefs = ThemePrefs.getInstance(context);

		SpannableStringBuilder display = new SpannableStringBuilder();

		for (ItemTagDetail.TagInfo tag : tags.values()) {
			int color = tag.mColor;

			// A tag whose color equals theme color 1 would not stand out, so a contrasting color
			// is used. Pure black or white is softened to a dark or light grey.
			if (color == prefs.getColor(ThemePrefs.COLOR_BG_MAIN)) {
				// Tag color matches the background; use a contrasting one
				color = Utils.getContrastColor(color);
				if (color == Color.BLACK)
					color = 0xFF222222;
				else if (color == Color.WHITE)
					color = 0xFFEEEEEE;
			}

			// A new drawable per tag, so each can carry its own color filter.
			Drawable tagIcon = new FilteredDrawable(context, R.drawable.icon_tag);
			tagIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			tagIcon.setBounds(0, 0, tagIconSize, tagIconSize);

			// A newline goes only between tags, not before the first.
			if (display.length() != 0)
				display.append("\n");
			display.append(" ");

			// The span covers just the space added above, so the icon replaces it.
			display.setSpan(new ImageSpan(tagIcon, ImageSpan.ALIGN_BASELINE), display.length() - 1,
					display.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			display.append(tag.mTitle);
		}
		setupField(R.id.fieldTags, (String) null, display, new int[] { R.string.menu_edit_tags,
				R.string.menu_remove_tags }, new int[] { 6003, 4014 });
	}

	private void addSensitivity() {
		// Any exception while reading sensitivity, such as a missing column, is logged and the row
		// stays hidden.
		try {
			Context context = getContext();
			hideField(R.id.fieldSensitivity);
			int sensitivityType = mExtraFields.getEntityValues().getAsInteger("sensitivity");
			// Value 0 and values outside the label array show nothing.
			if (sensitivityType > 0 && sensitivityType < BaseModel.SENS_LABELS.length) {
				setupField(R.id.fieldSensitivity, null, getSpannableFieldData(getContext(), R.string.label_sensitivity, context.getString(BaseModel.SENS_LABELS[sensitivityType])), 0, 0, null);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "TaskPreviewLayout.addSensitivity()", e);
			return;
		}
	}

	/**
	 * Shows the note with every kind of link active, and moves its menu button to the top of the
	 * row.
	 */
	private void addNote() {
		hideField(R.id.fieldNote);
		String note = mExtraFields.getEntityValues().getAsString("note");
		if (!TextUtils.isEmpty(note)) {
			SpannableString display = new SpannableString(UtilsText.formatCS(note));
			Linkify.addLinks(display, Linkify.ALL);
			View box = setupField(R.id.fieldNote,
					getBoldTitle(getContext(), R.string.label_comments),
					display, new int[] { R.string.menu_edit_note, R.string.menu_copy_note },
					new int[] { 4013, 4027 });
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.findViewById(R.id.btnMenu).getLayoutParams();
			// A subject of 0 removes the bottom rule so that the top rule can take effect.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
	}

	private void addURL() {
		hideField(R.id.fieldURL);
		String url = mExtraFields.getEntityValues().getAsString("url");
		// A URL made only of whitespace is treated as empty.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(url.trim())) {
			SpannableString display = new SpannableString(UtilsText.formatCS(url));
			Linkify.addLinks(display, Linkify.ALL);
			// Empty arrays give this row no menu entries.
			setupField(R.id.fieldURL, null, display, new int[] {}, new int[] {});
		}
	}

	@Override
	public boolean hasSubmenu(int fieldId) {
		return mSetFieldMenu.hasSubmenu(fieldId);
	}

	@Override
	public int[] getSubmenuValues(int fieldId) {
		return mSetFieldMenu.getSubmenuValues(fieldId);
	}

	@Override
	public CharSequence[] getSubmenuLabels(int fieldId) {
		return mSetFieldMenu.getSubmenuLabels(fieldId);
	}

	@Override
	public void itemSelected(int fieldId) {
		Activity a = (Activity) getContext();
		switch (fieldId) {
			case 7012:
				ActionTask.completeFromMainView(a, mModel, null);
				break;
			case 7014:
				ActionTask.toggleStarred(a, mModel);
				break;
			case 4000:
				ActionTask.editTitle(a, mModel);
				break;
			case 4001:
				ActionTask.editLocations(a, mModel);
				break;
			case 4005:
				ActionTask.editDateTime(a, mModel);
				break;
			case 4006:
				ActionTask.showOnMap(a, mModel.mId);
				break;
			case 4007:
				ActionTask.editRecurrence(a, mModel);
				break;
			case 4008:
				ActionTask.editImportance(a, mModel);
				break;
			case 4030:
				ActionTask.editImportanceLetter(a, mModel);
				break;
			case 4031:
				ActionTask.editImportanceDigit(a, mModel);
				break;
			case 4009:
				ActionTask.editAccount(a, mModel);
				break;
			case 6003:
				ActionTask.editTags(a, mModel);
				break;
			case 4010:
				ActionTask.editRecurrenceEnd(a, mModel);
				break;
			case 4011:
				ActionTask.editAlarms(a, mModel);
				break;
			case 4012:
				ActionTask.deleteAlarms(a, mModel);
				break;
			case 4020:
				ActionTask.editContext(a, mModel);
				break;
			case 4019:
				ActionTask.editFolder(a, mModel);
				break;
			case 4021:
				ActionTask.editParent(a, mModel);
				break;
			case 4022:
				ActionTask.removeChildren(a, mModel);
				break;
			case 4018:
				ActionTask.editAttachments(a, mModel);
				break;
			case 4013:
				ActionTask.editNote(a, mModel);
				break;
			case 4023:
				ActionTask.editAction(a, mModel);
				break;
			case 4014:
				ActionTask.deleteTags(a, mModel);
				break;
			case 4027:
					// Copies the note text loaded in setModel, not a fresh read.
					Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(a),
							mExtraFields.getEntityValues().getAsString("note"));
				break;
			default:
				mSetFieldMenu.itemSelected(fieldId);
				break;
		}
	}

	@Override
	public void configureToolbar(BiDirToolbar toolbar) {
		toolbar.addButton(R.drawable.btn_delete, R.string.button_delete,
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Delete receives only the id and title; the preview closes in the
						// callback run after delete.
						ContentValues values = new ContentValues();
						values.put("_id", mModel.mId);
						values.put("title", mModel.mTitle);
						ActionTask.delete(ItemPreviewContainerNew.getPopupWrapper(((Activity)getContext())), values, new Runnable() {
							
							@Override
							public void run() {
								GardaZaLog.logError("deleted","TES");
								ItemPreviewContainerNew.exitPreview((Activity) getContext(), mModel);
							}
						});
					}
				});
		toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActionTask.copy((Activity) getContext(),mModel);
						// Inside MainActivity the preview closes after a delay; in any other
						// activity the activity is finished.
						if (getContext() instanceof MainActivity) {
							((MainActivity)getContext()).exitPreviewDelayed();
						} else {
							((Activity)getContext()).finish();
						}
					}
				}
				);
		toolbar.addButton(R.drawable.btn_send, R.string.button_send,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						ActionTask.send((Activity) getContext(),mModel);
					}
				});
	}

	/**
	 * Flips the check mark, reports the new completed state to the container, then leaves the
	 * preview.
	 */
	public void toggleCompleted() {
		View check = findViewById(R.id.imageCheckCheck);
		check.setVisibility(check.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

		ItemPreviewContainerNew.setCompleted(check.getVisibility() == View.VISIBLE);

		ItemPreviewContainerNew.exitPreview((Activity) getContext(), mModel);
	}

	/**
	 * Inflates the task preview, then calls init before setModel so that the field rows exist when
	 * they are filled.
	 */
	public static TaskPreviewLayout getInstance(LayoutInflater inflater, ModelTask model) {
		TaskPreviewLayout layout
				= (TaskPreviewLayout) inflater.inflate(R.layout.preview_task, null);
		layout.init();
		layout.setModel(model);
		return layout;
	}
}
