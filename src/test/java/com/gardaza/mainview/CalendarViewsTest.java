/*
 * Robolectric tests of MainActivity's calendar views on a 360x640 dp xhdpi screen. Each test adds
 * events, tasks or notes through the providers set up by MainViewsTestBase and opens the activity
 * in a stored view mode with startMain. It then drives the view by menu item ids, touches, key
 * events or direct calls and checks the models each view loaded. Loading runs in the background,
 * so each step that changes the view is followed by idle, which advances the main looper in 50 ms
 * steps; the millisecond counts bound how long each step may take.
 */
package com.gardaza.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.MultipleViewsScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.agenda.AgendaListView;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.month.MainViewMonth;
import com.gardaza.mainview.month.MonthListView;
import com.gardaza.mainview.preview.BiDirToolbar;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.mainview.month.MonthWeekView;
import com.gardaza.mainview.xday.hour.AllDayAreaContainer;
import com.gardaza.mainview.xday.hour.DayHourView;
import com.gardaza.mainview.xday.list.popup.DayListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarViewsTest extends MainViewsTestBase {

    /**
     * String.valueOf turns a null title into "null" instead of throwing; assertions compare the
     * list's toString, as in "[Lunch]".
     */
    static ArrayList<String> titles(ArrayList<BaseModel> models) {
        ArrayList<String> out = new ArrayList<String>();
        for (BaseModel m : models)
            out.add(String.valueOf(m.getTitle()));
        return out;
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, then runs the looper 500 ms so what
     * the touch opens, such as a popup, is shown.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void dayListsShowTheDaysAndSwipeToTheNextDays() {
        // With a 3-day window from today, Lunch (today) falls in the first window and Dinner
        // (today + 3) in the next one.
        newEvent("Lunch", today, 12);
        newEvent("Dinner", today + 3, 19);
        prefs.setInt("appNumDays", 3);
        MainActivity main = startMain(MainActivity.MODE_X_DAY);
        assertEquals(3, main.getNumDays());
        assertTrue(titles(main.getMainView().getAllModels()).contains("Lunch"));
        assertFalse(titles(main.getMainView().getAllModels()).contains("Dinner"));

        // The ViewSwitcher's current child is the page on screen; doManualFling(true) moves it
        // forward like a swipe, and 1500 ms is allowed for the reload.
        HScrollContainer page = (HScrollContainer) find(root(main), ViewSwitcher.class).getCurrentView();
        page.doManualFling(true);
        idle(1500);
        // One swipe moves by the whole 3-day window, so the first day becomes today + 3.
        assertEquals(today + 3, main.getMainView().getCurrentDay());
        assertTrue(titles(main.getMainView().getAllModels()).contains("Dinner"));
    }

    @Test
    public void weekOfDayListsStartsOnTheLocaleSaturdayAndHoldsTheDay() {
        // A Wednesday; the week start follows the locale setting, here Saturday.
        int wednesday = today - com.gardaza.shared.UtilsDate.julianDayToWeekday(today) + 3;
        newEvent("Lunch", wednesday, 12);
        prefs.setInt("appNumDays", 7);
        prefs.setInt("xdayWeekStart", 1);
        prefs.setInt("calendarWeekStart", 2);
        // These prefs repeat what startMain sets, but with appCurrentDay1 on the Wednesday; a
        // fresh appLastUsageTime makes the app reopen this stored view.
        prefs.setInt("appViewMode", MainActivity.MODE_X_DAY);
        prefs.setInt("appCurrentDay1", wednesday);
        prefs.setLong("appLastUsageTime", System.currentTimeMillis());
        idle(300);
        // Built directly rather than through startMain, which would set appCurrentDay1 back to
        // today.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(1500);
        // A week starting Saturday begins four days before a Wednesday (Sat, Sun, Mon, Tue, Wed),
        // so the first shown day is wednesday - 4 and the 7-day window still holds Lunch.
        assertEquals(wednesday - 4, main.getMainView().getCurrentDay());
        assertTrue(titles(main.getMainView().getAllModels()).contains("Lunch"));
    }

    @Test
    public void hourGridPlacesTimedEventsAndAllDayStripAndOpensPreviewOnTap() {
        // Hour -1 makes newEvent create an all-day event for the strip, while the 10:00 event
        // belongs in the hour grid.
        newEvent("Meeting", today, 10);
        newEvent("Holiday", today, -1);
        MainActivity main = startMain(MainActivity.MODE_X_DAY);
        main.onMenuItemClick(new RoboMenuItem(4)); // calendar popup: Days (hour grid)
        idle(1500);

        DayHourView grid = find(root(main), DayHourView.class);
        ArrayList<BaseModel> timed = new ArrayList<BaseModel>();
        // getModels fills the given list; each area is checked on its own to show how the two
        // events are split.
        grid.getModels(timed);
        assertEquals("[Meeting]", titles(timed).toString());
        ArrayList<BaseModel> allDay = new ArrayList<BaseModel>();
        find(root(main), AllDayAreaContainer.class).getModels(allDay);
        assertEquals("[Holiday]", titles(allDay).toString());

        // The tap lands 10 px inside the first day column and 10 px below the 10:00 line, on the
        // Meeting block from 10:00 to 11:00.
        tap(grid, grid.computeDayLeftPosition(0) + 10, grid.hourToScrollPos(10) + 10);
        assertTrue(main.tooltipView.isShowing());
        // The preview is searched in the tooltip popup's content, not in the activity window.
        ItemPreviewContainerNew preview = find(main.tooltipView.getContentView(), ItemPreviewContainerNew.class);
        assertEquals("Meeting", String.valueOf(preview.getModel().getTitle()));
    }

    @Test
    public void monthGridLoadsItemsAndDayTapOpensBottomSheetDayList() {
        // This grid preview mode is set before startMain; the day tap below expects it to open a
        // DayListView sheet.
        prefs.setInt("MonthGridPreviewMode", 1);
        newEvent("Lunch", today, 12);
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        MonthListView grid = find(root(main), MonthListView.class);
        idle(1500);
        assertEquals("[Lunch]", titles(grid.getModels(today)).toString());

        // Keeps a week row that contains today, skipping rows whose direct parent is the grid
        // itself; if several match, the last one wins.
        MonthWeekView week = null;
        for (MonthWeekView w : findAll(grid, MonthWeekView.class, new ArrayList<MonthWeekView>()))
            if (w.getTodayIndex() != -1 && w.getParent() != grid)
                week = w;
        // getDatePoint gives the day's position in the row, and the tap 5 px below it lands in
        // today's cell.
        Point p = week.getDatePoint(week.getTodayIndex());
        tap(week, p.x, p.y + 5);

        DayListView sheet = find(root(main), DayListView.class);
        assertNotNull(sheet);
        // The sheet covers the tapped day alone, so its current day is today and it shows only
        // Lunch.
        assertEquals(today, sheet.getCurrentDay());
        ArrayList<BaseModel> shown = new ArrayList<BaseModel>();
        sheet.getModels(shown);
        assertEquals("[Lunch]", titles(shown).toString());
    }

    @Test
    public void yearPickerGoesToTheTappedDay() {
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        main.onMenuItemClick(new RoboMenuItem(9)); // calendar popup: Year
        idle(300);
        CalendarListView year = find(root(main), CalendarListView.class);
        // isShown needs the view and all its ancestors visible, so this proves the year picker is
        // on screen.
        assertTrue(year.isShown());
        // The picker's day handler is called directly instead of tapping, moving the activity to
        // the day 40 days ahead.
        year.onDayTapped(today + 40);
        idle(800);
        assertEquals(today + 40, main.getCurrentDay());

        // Leaving the picker for another view, Back returns to the month view under it.
        main.onMenuItemClick(new RoboMenuItem(7)); // Agenda
        idle(800);
        // Back is sent as a down and an up, as a hardware key produces; the result must be the
        // month view, not the year picker.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(800);
        assertTrue(main.getMainView() instanceof MainViewMonth);
    }

    @Test
    public void swipeFromTheYearPickerReturnsToTheMonth() {
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        main.onMenuItemClick(new RoboMenuItem(9)); // calendar popup: Year
        idle(800);
        // Child 0 is the year picker just opened.
        MultipleViewsScrollContainer container = find(root(main), MultipleViewsScrollContainer.class);
        assertEquals(0, container.getDisplayedChild());

        // The swipe starts 20 px inside the right edge. Ten moves of 25 px every 50 ms carry it
        // 250 px left by 500 ms, and the up at 800 ms ends it; child 1, the month view, must then
        // be shown.
        long t = SystemClock.uptimeMillis();
        float x = container.getWidth() - 20, y = container.getHeight() / 2;
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - i * 25, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x - 250, y, 0));
        idle(1500);
        assertEquals(1, container.getDisplayedChild());
        assertTrue(main.getMainView() instanceof MainViewMonth);
    }

    @Test
    public void agendaLoadsMoreDaysThanItsFirstWindow() {
        // Events 10 and 60 days ahead; both titles must be in the adapter 2000 ms after start.
        newEvent("Soon", today + 10, 9);
        newEvent("Later", today + 60, 9);
        MainActivity main = startMain(MainActivity.MODE_AGENDA);
        idle(2000);
        AgendaListView list = find(root(main), AgendaListView.class);
        ArrayList<String> shown = new ArrayList<String>();
        // The adapter mixes other items with models; only BaseModel items give titles.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof BaseModel)
                shown.add(String.valueOf(((BaseModel) list.getAdapter().getItem(i)).getTitle()));
        assertTrue(shown.toString(), shown.contains("Soon") && shown.contains("Later"));
    }

    @Test
    public void agendaTapMarksAndOpensTheModel() {
        newEvent("Lunch", today, 12);
        MainActivity main = startMain(MainActivity.MODE_AGENDA);
        idle(2000);
        AgendaListView list = find(root(main), AgendaListView.class);
        // Only attached children can be clicked, so positions count from the first visible one;
        // each model row found is clicked, here only Lunch.
        for (int i = 0; i < list.getChildCount(); i++) {
            int pos = list.getFirstVisiblePosition() + i;
            if (list.getAdapter().getItem(pos) instanceof BaseModel)
                list.performItemClick(list.getChildAt(i), pos, 0);
        }
        idle(300);
        // The click both marks the model in the list and opens its preview in the tooltip popup.
        assertEquals("Lunch", String.valueOf(list.getMarkedModel().getTitle()));
        assertTrue(main.tooltipView.isShowing());
    }

    @Test
    public void previewToolbarDeletesTheEvent() {
        newEvent("Lunch", today, 12);
        prefs.setInt("appNumDays", 3);
        MainActivity main = startMain(MainActivity.MODE_X_DAY);
        // Only Lunch was inserted, so the first loaded model is Lunch.
        BaseModel lunch = main.getMainView().getAllModels().get(0);
        main.openModel(lunch, find(root(main), ViewSwitcher.class));
        idle(300);
        assertTrue(main.tooltipView.isShowing());
        BiDirToolbar toolbar = find(main.tooltipView.getContentView(), BiDirToolbar.class);
        // The first ImageButton in the toolbar is taken as Delete, and the confirmation dialog's
        // positive button approves it.
        find(toolbar, ImageButton.class).performClick(); // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1500);
        assertFalse(titles(main.getMainView().getAllModels()).contains("Lunch"));
        // After the delete the view reloads without Lunch, and the preview popup is closed.
        assertFalse(main.tooltipView.isShowing());
    }

    @Test
    public void monthGridLeavesOutNotesOfHiddenNoteCalendars() {
        prefs.setInt("MonthGridPreviewMode", 1);
        ContentValues hidden = new ContentValues();
        hidden.put("visible", 0);
        // The default note calendar is made invisible before the note is added to it; the grid
        // must then show nothing for today.
        cr.update(PIContract.PICalendars.CONTENT_URI, hidden, "_id=" + prefs.getLong("defaultNoteCalendar"), null);
        newNote("Hidden idea", today, null);
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        idle(1500);
        assertEquals("[]", titles(find(root(main), MonthListView.class).getModels(today)).toString());
    }

    @Test
    public void bottomSheetOfOneDayAppliesTheEverydayTaskPrefs() {
        prefs.setBoolean("taskMonth", true);
        prefs.setBoolean("taskUndated1DayEveryday", true);
        // dueJd 0 leaves endDate unset, so this task is undated; with these prefs it is expected
        // in the list of any single day.
        newTask("Someday", 0, null);
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        // showOverFlow opens the DayListView sheet for the given day directly, here tomorrow,
        // without a tap.
        main.showOverFlow(today + 1);
        idle(1500);
        ArrayList<BaseModel> shown = new ArrayList<BaseModel>();
        find(root(main), DayListView.class).getModels(shown);
        assertEquals("[Someday]", titles(shown).toString());
    }
}
