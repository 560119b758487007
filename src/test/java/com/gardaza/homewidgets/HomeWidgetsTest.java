/*
 * Exercises the home-screen widgets under Robolectric. setUp fills the providers with one event,
 * one task and one note for today. Helpers create widgets through the shadow AppWidgetManager,
 * write their per-widget prefs and broadcast an update. Tests then read rows back through the list
 * services, the views the manager holds, or configure activities built by hand from each next
 * started Intent, with results handed back through receiveResult. Background loads are let through
 * by idle and waitFor, which step the main looper in small slices.
 */
package com.gardaza.homewidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.homewidgets.widget.InformantWidgetListService;
import com.gardaza.homewidgets.widget.InformantWidgetTaskListService;
import com.gardaza.homewidgets.widget.ItemCompletionService;
import com.gardaza.homewidgets.widget.PIWidgetProvider4x4;
import com.gardaza.homewidgets.widget.configure.CalendarSelector;
import com.gardaza.homewidgets.widget.configure.ModeDayActivity;
import com.gardaza.homewidgets.widget.configure.NewItemSelector;
import com.gardaza.homewidgets.widget.listitems.BaseListItem;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Home-screen widgets with Robolectric's AppWidgetManager as host and data put in the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {

    /**
     * Milliseconds in one hour (60 × 60 × 1000), used to place items at fixed hours after today's
     * start as julianDayToDate gives it.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ContentResolver cr;
    private AppWidgetManager manager;
    private com.gardaza.homewidgets.widget.prefs.Prefs widgetPrefs;
    private int today;
    private long calendarId, taskId, noteId;
    /** Rows of earlier tests stay in the database: this test's note has its own title. */
    private final String note = "Idea " + System.nanoTime();

    /**
     * The widgets' prefs singletons outlive a test (widget ids start again at 1): the next test's
     * app makes fresh ones. The app's database and main prefs stay as they are, together.
     */
    @org.junit.After
    public void resetSingletons() throws Exception {
        // Pending async tasks are awaited first, so none still runs while the singletons are
        // dropped.
        com.gardaza.core.Singletons.awaitAsyncTasks();
        // Nulling each static mSingleton makes the next getInstance build fresh prefs for the next
        // test's app. The cached widget data is cleared too, because the same widget ids come back
        // and would otherwise find the previous test's entries.
        for (Class<?> c : new Class<?>[] { com.gardaza.homewidgets.widget.prefs.Prefs.class,
                com.gardaza.widget.trigger.TriggerWidgetPrefs.class })
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "mSingleton", null);
        ((android.util.SparseArray<?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                com.gardaza.homewidgets.widget.InformantWidgetProvider.class, "sWidgetData")).clear();
        // each test starts on an empty database (the month grid shows at most 10 items a day)
        org.robolectric.util.ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
    }

    /**
     * Before each test, marks onboarding done and sets two boolean flags. It then inserts one
     * calendar, an event from 9 to 10 hours after today's start, a task due at 17 hours and a note
     * pinned at 8 hours, then idles so the inserts' follow-up work can finish.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        manager = AppWidgetManager.getInstance(app);
        widgetPrefs = com.gardaza.homewidgets.widget.prefs.Prefs.getInstance(app);
        Prefs prefs = Prefs.getInstance(app);
        prefs.onBoardComplete();
        prefs.setBoolean("appPurchased", true);
        prefs.setBoolean("appUseACalVisibility", true);
        today = UtilsDate.getTodayJulianDay();

        ContentValues cal = new ContentValues();
        cal.put("calendar_displayName", "Home");
        cal.put("account_name", "PIO Calendar");
        cal.put("account_type", "LOCAL");
        cal.put("calendar_access_level", 700);
        cal.put("visible", 1);
        // The calendar is inserted with sync-adapter query parameters whose account name and type
        // match the values; the last segment of the returned URI is the new id.
        calendarId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
                .appendQueryParameter("account_type", "LOCAL").build(), cal));
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Standup");
        event.put("dtstart", UtilsDate.julianDayToDate(today) + 9 * HOUR);
        event.put("dtend", UtilsDate.julianDayToDate(today) + 10 * HOUR);
        event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event);
        taskId = newTask("Buy milk");
        ContentValues note = new ContentValues();
        note.put("title", this.note);
        note.put("pinDate", UtilsDate.julianDayToDate(today) + 8 * HOUR);
        // Notes and tasks go into the default calendars stored in the app prefs, not into the Home
        // calendar inserted above.
        note.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
        noteId = ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, note));
        // Gives 1500 ms of looper time in 30 slices.
        idle(1500);
    }

    /**
     * Inserts a task due 17 hours after today's start in the default task calendar and returns its
     * row id.
     */
    private long newTask(String title) {
        ContentValues task = new ContentValues();
        task.put("title", title);
        task.put("endDate", UtilsDate.julianDayToDate(today) + 17 * HOUR);
        task.put("calendar_id", Prefs.getInstance(app).getLong("defaultTaskCalendar"));
        return ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
    }

    /** Runs the main looper, letting background loads finish. */
    private void idle(long millis) {
        // Each round advances the main looper by 50 ms of virtual time and sleeps 20 ms of real
        // time, so other threads can post back. Counting rounds up: idle(120) runs rounds at 0, 50
        // and 100, which is 150 ms of looper time.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    private boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Stops as soon as the condition holds; otherwise it runs at most 100 rounds of idle(50),
        // 5 s of looper time. The condition is checked once more for the result, so it can still
        // turn true on the last round.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            idle(50);
        return condition.getAsBoolean();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text starts with the prefix, or null. Prefix matching also finds grid lines that carry
     * a leading mark.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the row or button showing the text. */
    private void click(Activity activity, int textId) {
        View v = findText(activity.getWindow().getDecorView(), app.getString(textId));
        assertNotNull(app.getString(textId), v);
        // The matched TextView often has no listener itself, so this climbs to the nearest
        // ancestor that has one, such as the row around the label.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle(100);
    }

    private String dialogMessage() {
        // Reads the newest AlertDialog, so it must be called right after the action that opened
        // it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Texts of the rows the widget's list service gives. */
    private ArrayList<String> rows(Class<? extends RemoteViewsService> service, int id) {
        // A fresh service instance is asked for a factory bound to this widget id through the
        // standard appwidget id extra.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Data is loaded before count and rows are read, in the same order a widget host uses.
        factory.onDataSetChanged();
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            TextView title = row.findViewById(R.id.textTitle);
            // A row without a title is either a day header or the empty-list row; the header id is
            // tried first.
            texts.add(title != null ? title.getText().toString() : ((TextView) row.findViewById(
                    row.findViewById(R.id.appwidget_day_header) != null ? R.id.appwidget_day_header : R.id.appwidget_no_items)).getText().toString());
        }
        return texts;
    }

    /** A widget set up with the given mode through its prefs, then refreshed. */
    private int widget(int mode) {
        int id = shadowOf(manager).createWidget(PIWidgetProvider4x4.class, R.layout.appwidget_list);
        // Settings are written per widget id before the update, so the first draw already uses
        // this mode with events, tasks and notes shown.
        widgetPrefs.setInt("mode", id, mode);
        widgetPrefs.setBoolean("showSettings", id, true);
        widgetPrefs.setBoolean("showEvents", id, true);
        widgetPrefs.setBoolean("showTasks", id, true);
        widgetPrefs.setBoolean("showNotes", id, true);
        widgetPrefs.setInt("tasksLogic", id, 1);
        widgetPrefs.setString("taskFilter", id, "20:0:");
        // The app's own update broadcast makes the provider redraw; the idle gives its loads time
        // to finish.
        app.sendBroadcast(new Intent("com.gardaza.APPWIDGET_UPDATE"));
        idle(500);
        return id;
    }

    private String title(int id) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void configureDayWidgetRefusingNothingSelected() {
        int id = shadowOf(manager).createWidget(PIWidgetProvider4x4.class, R.layout.appwidget_list);
        Activity main = Robolectric.buildActivity(com.gardaza.homewidgets.widget.configure.MainActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // Picks the first mode item, opacity item 5 and font-size item 20; the asserts below check
        // that they are stored as 50 and 150.
        click(main, R.string.label_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(main, R.string.label_opacity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        click(main, R.string.label_font_size);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(20);
        click(main, R.string.button_next);
        // Next only records an Intent; the day screen is built from it by hand.
        Intent dayIntent = shadowOf(main).getNextStartedActivity();
        Activity day = Robolectric.buildActivity(ModeDayActivity.class, dayIntent).setup().get();

        // The three show rows start on, so toggling them all leaves nothing selected and Finish
        // must show the refusal.
        click(day, R.string.label_show_events);
        click(day, R.string.label_show_tasks);
        click(day, R.string.label_show_notes);
        click(day, R.string.button_finish);
        assertEquals(app.getString(R.string.message_no_selected_items), dialogMessage());
        click(day, R.string.label_show_events);
        click(day, R.string.label_show_tasks);
        click(day, R.string.label_show_notes);

        // hide the only calendar: refused
        click(day, R.string.label_select_visible_calendars);
        Intent selectorIntent = shadowOf(day).getNextStartedActivity();
        Activity selector = Robolectric.buildActivity(CalendarSelector.class, selectorIntent).setup().get();
        ListView list = (ListView) findList(selector.getWindow().getDecorView());
        // Clicking the first row unchecks that calendar; the selector's Finish and the forwarded
        // result then leave the day screen with no visible calendar.
        shadowOf(list).performItemClick(0);
        click(selector, R.string.button_finish);
        shadowOf(day).receiveResult(selectorIntent, Activity.RESULT_OK, null);
        click(day, R.string.button_finish);
        assertEquals(app.getString(R.string.message_enable_calendar), dialogMessage());
        // The same row is clicked again to re-check it; no new result reaches the day screen
        // before the next Finish succeeds.
        shadowOf(list).performItemClick(0);

        click(day, R.string.button_finish);
        assertTrue(day.isFinishing());
        // The day screen's result Intent is forwarded to the main configure screen, which then
        // sets its own result.
        shadowOf(main).receiveResult(dayIntent, Activity.RESULT_OK, shadowOf(day).getResultIntent());
        idle(500);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(50, widgetPrefs.getInt("opacity", id));
        assertEquals(150, widgetPrefs.getInt("fontSize", id));

        assertEquals(app.getString(R.string.label_today), title(id));
        ArrayList<String> rows = rows(InformantWidgetListService.class, id);
        assertTrue(rows.toString(), rows.contains("Standup") && rows.contains("Buy milk") && rows.contains(note));
    }

    private static View findList(View v) {
        if (v instanceof ListView)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void agendaTaskListAndMonthGridAreDrawn() {
        // Mode 1 is the agenda: its first row is today's day header, and it holds the event and
        // the note.
        ArrayList<String> agenda = rows(InformantWidgetListService.class, widget(1));
        assertEquals(app.getString(R.string.label_today), agenda.get(0));
        assertTrue(agenda.toString(), agenda.contains("Standup") && agenda.contains(note));

        ArrayList<String> tasks = rows(InformantWidgetTaskListService.class, widget(2));
        assertTrue(tasks.toString(), tasks.contains("Buy milk"));

        // Mode 3 is the month grid, read from the widget's own views; the extra idle gives its
        // cells time to fill.
        int grid = widget(3);
        idle(1000);
        View view = shadowOf(manager).getViewFor(grid);
        // Grid lines carry a mark before the title, a square for a task and a middle dot for a
        // note, so the searched text includes it.
        assertNotNull(findText(view, "\u25A1Buy milk"));
        assertNotNull(findText(view, "\u00B7" + note));
    }

    @Test
    public void previousAndNextDayAndMonth() {
        // Mode 0 is the day view: next goes to tomorrow, then two steps back land on yesterday
        // (today + 1 − 2 = today − 1).
        int day = widget(0);
        shadowOf(manager).getViewFor(day).findViewById(R.id.widget_next).performClick();
        idle(300);
        assertEquals(app.getString(R.string.label_tomorrow), title(day));
        shadowOf(manager).getViewFor(day).findViewById(R.id.widget_prev).performClick();
        shadowOf(manager).getViewFor(day).findViewById(R.id.widget_prev).performClick();
        idle(300);
        assertEquals(app.getString(R.string.label_yesterday), title(day));

        // For the grid, next then previous must restore the month title, and a single next must
        // change it.
        int grid = widget(3);
        String month = title(grid);
        shadowOf(manager).getViewFor(grid).findViewById(R.id.widget_next).performClick();
        idle(1000);
        shadowOf(manager).getViewFor(grid).findViewById(R.id.widget_prev).performClick();
        idle(1000);
        assertEquals(month, title(grid));
        shadowOf(manager).getViewFor(grid).findViewById(R.id.widget_next).performClick();
        idle(1000);
        assertTrue(!month.equals(title(grid)));
    }

    @Test
    public void rowOpensTheItemInTheApp() throws Exception {
        // The fill-in Intent for taskId must resolve to MainActivity, and launching it must leave
        // the private mViewMode, read by reflection, in task mode.
        Intent open = BaseListItem.getLaunchTaskFillInIntent(app, 0, taskId);
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle(500);
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mViewMode");
        f.setAccessible(true);
        assertEquals(MainActivity.MODE_TASK, f.getInt(activity));
    }

    @Test
    public void newItemButtonOpensTheTaskEditor() {
        int id = widget(2);
        // The add button starts NewItemSelector, which in turn starts an edit Intent that
        // MainActivity handles.
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_add).performClick();
        Intent selectorIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewItemSelector.class.getName(), selectorIntent.getComponent().getClassName());
        Activity selector = Robolectric.buildActivity(NewItemSelector.class, selectorIntent).setup().get();
        Intent edit = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, edit).setup().get();
        idle(500);
        ArrayList<String> started = new ArrayList<String>();
        // Drains every activity MainActivity started, recording the component class name or, for
        // an implicit Intent, its string form.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity())
            started.add(String.valueOf(i.getComponent() != null ? i.getComponent().getClassName() : i));
        assertTrue(started.toString(), started.contains(TaskEditorActivity.class.getName()));
    }

    @Test
    public void newItemOfTaskListWidgetShowingOnlyEventsOpensOneEditor() {
        // With tasks and notes turned off after setup, only events remain, so exactly one
        // ACTION_EDIT Intent must be started.
        int id = widget(2);
        widgetPrefs.setBoolean("showTasks", id, false);
        widgetPrefs.setBoolean("showNotes", id, false);
        Activity selector = Robolectric.buildActivity(NewItemSelector.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        int edits = 0;
        for (Intent i = shadowOf(selector).getNextStartedActivity(); i != null; i = shadowOf(selector).getNextStartedActivity())
            if (Intent.ACTION_EDIT.equals(i.getAction()))
                edits++;
        assertEquals(1, edits);
    }

    @Test
    public void completingTaskAndNoteFromTheWidget() {
        int id = widget(0);
        // The completion URI carries the task id and then the widget id as path segments; it
        // resolves to ItemCompletionService, which is registered as an activity.
        Intent complete = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.gardaza/taskCompletion/" + taskId + "/" + id));
        assertEquals(ItemCompletionService.class.getName(),
                app.getPackageManager().resolveActivity(complete, 0).activityInfo.name);
        Robolectric.buildActivity(ItemCompletionService.class, complete).setup();
        // Completion happens in the background, so the row is polled until its completed column is
        // non-zero.
        assertTrue(waitFor(() -> longColumn(PIContract.PITasks.CONTENT_URI, taskId, "completed") != 0));

        Robolectric.buildActivity(ItemCompletionService.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.gardaza/noteCompletion/" + noteId + "/" + id))).setup();
        assertTrue(waitFor(() -> longColumn(PIContract.PINotes.CONTENT_URI, noteId, "completedDate") != 0));
        assertTrue(!rows(InformantWidgetListService.class, id).contains(note));
    }

    private long longColumn(Uri uri, long id, String column) {
        // Queries the single row by id for one column; the assertion fails the test if the row is
        // missing, and the cursor is closed after the read.
        Cursor c = cr.query(ContentUris.withAppendedId(uri, id), new String[] { column }, null, null, null);
        assertTrue(c.moveToFirst());
        long value = c.getLong(0);
        c.close();
        return value;
    }

    @Test
    public void widgetRefreshesWhenDataChanges() {
        int grid = widget(3);
        idle(1000);
        assertEquals(null, findText(shadowOf(manager).getViewFor(grid), "\u25A1Walk the dog"));
        newTask("Walk the dog");
        // No update broadcast is sent here: the grid must redraw on its own after the provider
        // change, within waitFor's 5 s.
        assertTrue(waitFor(() -> findText(shadowOf(manager).getViewFor(grid), "\u25A1Walk the dog") != null));
    }

    @Test
    public void modeScreenKeepsItsWidgetAcrossRotation() {
        // Widget id 7 arrives only in the launch Intent; after recreate, the Intent started from
        // the calendars row must still carry it.
        org.robolectric.android.controller.ActivityController<ModeDayActivity> controller = Robolectric.buildActivity(
                ModeDayActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
        controller.recreate();
        click(controller.get(), R.string.label_select_visible_calendars);
        assertEquals(7, shadowOf(controller.get()).getNextStartedActivity().getIntExtra("appWidgetId", 0));
    }

    @Test
    public void taskListDataDoesNotGrowOnRefresh() {
        int id = widget(2);
        com.gardaza.homewidgets.widget.WidgetData data =
                com.gardaza.homewidgets.widget.InformantWidgetProvider.getWidgetDataInstance(id);
        // Loading twice must not append to the model list: its size is still 1 after the second
        // load.
        data.loadTasksListSync(app, id);
        data.loadTasksListSync(app, id);
        assertEquals(1, data.getModelDayList().size());
    }

    /** Task-list widget configured with a project filter (second list): it lists only that project's tasks. */
    @Test
    public void configureTaskListWidgetForOneProject() {
        ContentValues folder = new ContentValues();
        // A unique folder title lets the folder be found in the dialog even if earlier tests left
        // folders behind.
        folder.put("folder_title", "Garden " + System.nanoTime());
        Cursor account = cr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id" }, null, null, null);
        // The folder needs an owning account; the first sync-account row is used, and the test
        // fails if there is none.
        assertTrue(account.moveToFirst());
        folder.put("folder_account_id", account.getLong(0));
        account.close();
        long folderId = ContentUris.parseId(cr.insert(PIContract.PIFolders.CONTENT_URI, folder));
        long mow = newTask("Mow lawn");
        ContentValues inFolder = new ContentValues();
        inFolder.put("folderId", folderId);
        // not today: the month-grid test counts on room in today's cell
        inFolder.put("endDate", UtilsDate.julianDayToDate(today + 100));
        cr.update(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, mow), inFolder, null, null);
        int id = shadowOf(manager).createWidget(PIWidgetProvider4x4.class, R.layout.appwidget_list);
        Activity main = Robolectric.buildActivity(com.gardaza.homewidgets.widget.configure.MainActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        click(main, R.string.label_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(main, R.string.button_next);
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(com.gardaza.homewidgets.widget.configure.ModeTaskListActivity.class, listIntent)
                .setup().get();

        click(list, R.string.label_filter);
        // Filter item 3 opens a second list of folders; the short idle lets it appear, then the
        // row is picked by the folder's title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle(100);
        CharSequence[] folders = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        int which = java.util.Arrays.asList(folders).indexOf(folder.getAsString("folder_title"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        click(list, R.string.button_finish);
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle(500);

        ArrayList<String> rows = rows(InformantWidgetTaskListService.class, id);
        // Only the project's task is listed: Mow lawn is shown, and setUp's Buy milk, which is
        // outside the folder, is not.
        assertTrue(rows.toString(), rows.contains("Mow lawn") && !rows.contains("Buy milk"));
    }
}
