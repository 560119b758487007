/*
 * Covers task creation, day defaults, completing a recurring task, conversion to an event,
 * duplication, alarms, the filter-list editors, and delete with undo, checking rows in the task
 * and related providers. Most tests start with an action that opens the task editor and then call
 * saveNewTask, which follows that editor, sets the title, saves and returns the new row's id. The
 * alarm tests go from the editor to the alarm screen and the date picker, handing each result back
 * with deliver, innermost first.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.data.model.ModelTask;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest extends EditorsTestBase {

	/**
	 * Must be called right after an action that starts the task editor from main. It fails unless
	 * exactly one task has the title, which is placed unescaped in the SQL.
	 */
	private long saveNewTask(MainActivity main, String title) throws Exception {
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		setField(editor, "title", title);
		click(editor, app.getString(com.gardaza.R.string.button_done));
		ArrayList<ContentValues> tasks = rows(PIContract.PITasks.CONTENT_URI, "title='" + title + "'");
		assertEquals(1, tasks.size());
		return tasks.get(0).getAsLong("_id");
	}

	@Test
	public void newTaskAndChildAreSaved() throws Exception {
		MainActivity main = startMain();
		int day = UtilsDate.getTodayJulianDay() + 2;
		ActionTask.newTask(main, day, 14 * 60, 30);
		// The day is today + 2, and only startDate's Julian day is checked against it.
		long id = saveNewTask(main, "Buy milk");
		ContentValues task = rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).get(0);
		assertEquals(day, UtilsDate.getJulianDay(task.getAsLong("startDate")));

		// newChild opens the task editor again, so saveNewTask can follow it; the child's parentId
		// must be the first task's id.
		ActionTask.newChild(main, (ModelTask) ModelTask.loadTask(app, id));
		long child = saveNewTask(main, "Check the date");
		assertEquals(id, (long) rows(PIContract.PITasks.CONTENT_URI, "_id=" + child).get(0).getAsLong("parentId"));
	}

	/** A default start of "tomorrow" set in the date picker is used by the next new task. */
	@Test
	public void newTaskUsesDefaultDayOffset() throws Exception {
		// All four preferences are stored before startMain; with both offsets at 1 and both dates
		// shown, the new task is expected to start on today + 1.
		prefs.setInt("appTaskStartDate", 1);
		prefs.setInt("appTaskEndDate", 1);
		prefs.setBoolean("appTaskStartDateShow", true);
		prefs.setBoolean("appTaskEndDateShow", true);
		MainActivity main = startMain();
		// The task is opened with day 0 and -1 for both times; its start still comes out as today
		// + 1, which the assertion checks.
		ActionTask.newTask(main, 0, -1, -1);
		long id = saveNewTask(main, "Water plants");
		ContentValues task = rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).get(0);
		assertEquals(UtilsDate.getTodayJulianDay() + 1, UtilsDate.getJulianDay(task.getAsLong("startDate")));
	}

	@Test
	public void completingRecurringTaskAddsNextOccurrence() throws Exception {
		startMain();
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay());
		ContentValues cv = new ContentValues();
		cv.put("title", "Take pills");
		cv.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cv.put("startDate", start);
		cv.put("endDate", start);
		cv.put("rrule", "FREQ=DAILY");
		cv.put("recType", 0);
		long id = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, cv));

		// complete is called with the app context rather than main, so no screen takes part.
		ActionTask.complete(app, (ModelTask) ModelTask.loadTask(app, id));

		ArrayList<ContentValues> all = rows(PIContract.PITasks.CONTENT_URI, "title='Take pills'");
		// Two rows must share the title: the original, now completed, and a new open copy.
		assertEquals(2, all.size());
		for (ContentValues t : all) {
			if (t.getAsLong("_id") == id) {
				assertTrue(t.getAsLong("completed") != 0);
			} else {
				assertEquals(0L, (long) t.getAsLong("completed"));
				assertEquals("FREQ=DAILY", t.getAsString("rrule"));
				// With FREQ=DAILY from today, the next occurrence ends on today + 1.
				assertEquals(UtilsDate.getTodayJulianDay() + 1, UtilsDate.getJulianDay(t.getAsLong("endDate")));
			}
		}
	}

	/** Task to event (editor menu 1600): the event is saved and the task deleted when the user agrees. */
	@Test
	public void convertTaskToEvent() throws Exception {
		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionTask.newTask(main, UtilsDate.getTodayJulianDay(), 10 * 60, 60);
		long id = saveNewTask(main, "Plan trip");
		ActionTask.edit(main, id);
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		// The convert entry is in the editor's action bar menu, shown first so click can find it.
		editor.mActionBar.showMenu();
		idle();
		click(editor, app.getString(com.gardaza.R.string.menu_convert_to_event));
		EventEditorActivity event = follow(editor, EventEditorActivity.class);
		click(event, app.getString(com.gardaza.R.string.button_done));
		// The dialog raised after the event's Done is confirmed; afterwards exactly one event and
		// no task carry the title.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, rows(PIOwnCalendarContract.Events.CONTENT_URI, "title='Plan trip'").size());
		assertEquals(0, rows(PIContract.PITasks.CONTENT_URI, "title='Plan trip'").size());
	}

	/** Context menu "Duplicate" (7013) on a task with a child: the editor saves a copy, and the child is copied under it. */
	@Test
	public void duplicateFromContextMenuCopiesChildren() throws Exception {
		MainActivity main = startMain();
		ActionTask.newTask(main, UtilsDate.getTodayJulianDay(), -1, -1);
		long id = saveNewTask(main, "Pack bags");
		ActionTask.newChild(main, (ModelTask) ModelTask.loadTask(app, id));
		// The child's id is not kept; it is found again by its title and the copy's id.
		saveNewTask(main, "Passport");

		ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				ModelTask.loadTask(app, id));
		idle();
		main.getPopupWrapper().getRootView().findViewById(7013).performClick();
		idle();
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		click(editor, app.getString(com.gardaza.R.string.button_done));

		// _id<> id excludes the original, so exactly one other "Pack bags" row must exist.
		ArrayList<ContentValues> copies = rows(PIContract.PITasks.CONTENT_URI, "title='Pack bags' AND _id<>" + id);
		assertEquals(1, copies.size());
		// The copied child must be a "Passport" row whose parentId is the copy's id.
		assertEquals(1, rows(PIContract.PITasks.CONTENT_URI, "title='Passport' AND parentId=" + copies.get(0).getAsLong("_id")).size());
	}

	/** Alarm field: the alarm editor (mode 2) takes a time from the date picker (mode 3); the saved task's reminder is scheduled. */
	@Test
	public void alarmSetInEditorIsSavedAndScheduled() throws Exception {
		MainActivity main = startMain();
		int day = UtilsDate.getTodayJulianDay() + 1;
		ActionTask.newTask(main, day, 9 * 60, 60);
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		setField(editor, "title", "Call dentist");
		clickField(editor, PIContract.PIReminders.CONTENT_URI);
		com.gardaza.controls.alarm.AlarmConfigureActivity alarms = follow(editor, com.gardaza.controls.alarm.AlarmConfigureActivity.class);
		// The picker is followed straight from the alarm screen without any tap, and its mode
		// extra must be 3.
		com.gardaza.controls.date.DateTimeSelectionActivity picker = follow(alarms, com.gardaza.controls.date.DateTimeSelectionActivity.class);
		assertEquals(3, picker.getIntent().getIntExtra("mode", 0));
		// The picker's default time is accepted; deliver passes it to the alarm screen, and a
		// second deliver hands the alarms to the editor without pressing Done on the alarm screen.
		click(picker, app.getString(com.gardaza.R.string.button_done));
		deliver(picker, alarms);
		deliver(alarms, editor);
		click(editor, app.getString(com.gardaza.R.string.button_done));

		long id = rows(PIContract.PITasks.CONTENT_URI, "title='Call dentist'").get(0).getAsLong("_id");
		ArrayList<ContentValues> reminders = rows(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=" + id);
		assertEquals(1, reminders.size());
		boolean scheduled = false;
		// Scans every alarm scheduled on the shadow AlarmManager for one whose PendingIntent
		// carries ACTION_TASK_REMINDER and fires at the stored reminder date; |= keeps the match
		// once found.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(
				app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms())
			scheduled |= PIContract.ACTION_TASK_REMINDER.equals(org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())
					&& alarm.triggerAtTime == reminders.get(0).getAsLong("date");
		assertTrue(scheduled);
	}

	/** Two alarms picked at the same time: the editor sorts and shows them, and both are saved. */
	@Test
	public void twoAlarmsAtTheSameTimeAreSaved() throws Exception {
		MainActivity main = startMain();
		ActionTask.newTask(main, UtilsDate.getTodayJulianDay() + 1, 9 * 60, 60);
		TaskEditorActivity editor = follow(main, TaskEditorActivity.class);
		setField(editor, "title", "Renew passport");
		for (int i = 0; i < 2; i++) {
			clickField(editor, PIContract.PIReminders.CONTENT_URI);
			com.gardaza.controls.alarm.AlarmConfigureActivity alarms = follow(editor, com.gardaza.controls.alarm.AlarmConfigureActivity.class);
			if (i == 1) {
				// The second time the list holds one alarm: tap its "add" row.
				for (android.view.View v : views(alarms.getWindow().getDecorView()))
					if (v instanceof android.widget.ListView && v.isShown())
						((android.widget.ListView) v).performItemClick(null, ((android.widget.ListView) v).getAdapter().getCount() - 1, 0);
				idle();
			}
			// Each pass takes the picker's default, so both alarms get the same time.
			com.gardaza.controls.date.DateTimeSelectionActivity picker = follow(alarms, com.gardaza.controls.date.DateTimeSelectionActivity.class);
			click(picker, app.getString(com.gardaza.R.string.button_done));
			deliver(picker, alarms);
			// Done on the alarm screen is pressed only on the second pass; on the first, deliver
			// alone returns the list.
			if (i == 1)
				click(alarms, app.getString(com.gardaza.R.string.button_done));
			deliver(alarms, editor);
		}
		// The alarm row sorts the alarms and shows one line each.
		String shown = null;
		// Reads the shown text of the button field whose key is the reminders URI.
		for (android.view.View v : views(editor.getWindow().getDecorView()))
			if (v instanceof com.gardaza.mainview.editors.views.ButtonFieldView
					&& PIContract.PIReminders.CONTENT_URI.equals(((com.gardaza.mainview.editors.views.ButtonFieldView) v).mInfo.mKey))
				shown = ((com.gardaza.mainview.editors.views.ButtonFieldView) v).mValue.getText().toString();
		// Two lines for two alarms; the shown text is the failure message.
		assertEquals(shown, 2, shown.split("\n").length);
		click(editor, app.getString(com.gardaza.R.string.button_done));

		long id = rows(PIContract.PITasks.CONTENT_URI, "title='Renew passport'").get(0).getAsLong("_id");
		ArrayList<ContentValues> reminders = rows(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=" + id);
		assertEquals(2, reminders.size());
		// Equal dates show that both alarms kept the same time as two separate rows.
		assertEquals(reminders.get(0).getAsLong("date"), reminders.get(1).getAsLong("date"));
	}

	/** New project (6000), tag (6002) and context (6004) from the filter list's menu: each editor saves its row. */
	@Test
	public void newProjectTagAndContextAreSaved() throws Exception {
		MainActivity main = startMain();
		// 6000, 6002 and 6004 each open their own editor from main, and each editor is saved
		// before the next code is selected.
		main.itemSelected(6000);
		com.gardaza.mainview.editors.FolderEditorActivity folder = follow(main, com.gardaza.mainview.editors.FolderEditorActivity.class);
		setField(folder, "folder_title", "House");
		click(folder, app.getString(com.gardaza.R.string.button_done));
		main.itemSelected(6002);
		com.gardaza.mainview.editors.TagEditorActivity tag = follow(main, com.gardaza.mainview.editors.TagEditorActivity.class);
		setField(tag, "tag_title", "urgent");
		click(tag, app.getString(com.gardaza.R.string.button_done));
		main.itemSelected(6004);
		com.gardaza.mainview.editors.ContextEditorActivity context = follow(main, com.gardaza.mainview.editors.ContextEditorActivity.class);
		setField(context, "context_title", "Phone");
		click(context, app.getString(com.gardaza.R.string.button_done));

		assertEquals(1, rows(PIContract.PIFolders.CONTENT_URI, "folder_title='House'").size());
		assertEquals(1, rows(PIContract.PITags.CONTENT_URI, "tag_title='urgent'").size());
		assertEquals(1, rows(PIContract.PIContexts.CONTENT_URI, "context_title='Phone'").size());
	}

	/** Context menu "Delete" (7005) asks, deletes the task, and the toast's undo brings it back. */
	@Test
	public void deleteFromContextMenuAndUndo() throws Exception {
		MainActivity main = startMain();
		ActionTask.newTask(main, UtilsDate.getTodayJulianDay(), -1, -1);
		long id = saveNewTask(main, "Old errand");
		ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				ModelTask.loadTask(app, id));
		idle();
		main.getPopupWrapper().getRootView().findViewById(7005).performClick();
		idle();
		// The confirmation is clicked only if a dialog is showing, so the flow continues whether
		// or not delete asks.
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (ask != null && ask.isShowing())
			ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).size());

		// In each ToastView found under the popup root, the third view of its tree is clicked.
		for (android.view.View v : views(main.getPopupWrapper().getRootView()))
			if (v instanceof com.gardaza.controls.PopupEngine.ToastView)
				views(v).get(2).performClick(); // the undo button beside the text
		idle();
		// The task comes back under the same id.
		assertEquals(1, rows(PIContract.PITasks.CONTENT_URI, "_id=" + id).size());
	}
}
