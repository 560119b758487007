/*
 * Robolectric tests for the app's own calendar provider and for the event actions built on it.
 * Calendars and events are inserted through the content resolver with the columns the editors
 * write. They are then read back through ModelInstance.loadEvents, the same loader the views use,
 * via `load` and `onDay`. The tests cover edits, moves and deletes of one-time and recurring
 * events, reminders that schedule AlarmManager alarms, calendar visibility, the travel calendar,
 * the contacts birthday calendar, delete rules for sync adapters, and backup and restore. Every
 * test relies on the prefs and the Julian day `today` that setUp sets first.
 */
package com.gardaza.provider.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionEvent;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.CalendarEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.UtilsDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {
    /**
     * Milliseconds in one hour: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ContentResolver cr;
    private Activity activity;
    /**
     * Julian day number of the current date, captured once in setUp. Tests address days as today +
     * n.
     */
    private int today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // A plain Activity that serves only as the context argument for the ActionEvent calls.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs prefs = Prefs.getInstance(app);
        // Sets the calendar visibility prefs and local time zone handling before each test, so
        // results do not depend on prefs left behind by earlier runs.
        prefs.setBoolean("appUseACalVisibility", true);
        prefs.setString("appHiddenCalendars", "");
        prefs.setBoolean("calendarLocalTimezone", true);
        today = UtilsDate.getTodayJulianDay();
    }

    /** A calendar row as CalendarEditorActivity writes it. */
    private long newCalendar(String name) {
        ContentValues v = new ContentValues();
        v.put("calendar_displayName", name);
        v.put("name", name);
        v.put("account_name", "PIO Calendar");
        v.put("account_type", "LOCAL");
        v.put("calendar_access_level", 700);
        v.put("sync_events", 1);
        v.put("visible", 1);
        v.put("dirty", 1);
        // The account is given both as row columns and as query parameters on a
        // caller_is_syncadapter URI. The row is also written with dirty=1 and visible=1, the same
        // values the editor test below expects.
        Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", "LOCAL").build();
        return ContentUris.parseId(cr.insert(uri, v));
    }

    /** An event row as EventEditorActivity writes it: hour is the local start hour on day jd. */
    private long newEvent(long calendarId, String title, int jd, int hour, String rrule) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        // Adds hour × HOUR to the value julianDayToDate returns for jd. For example, hour 12 adds
        // 43,200,000 ms.
        long start = UtilsDate.julianDayToDate(jd) + hour * HOUR;
        v.put("dtstart", start);
        v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        // One-time events get dtend one hour after start. Recurring events instead carry duration
        // "P3600S" (one hour) plus the rrule, because Android calendar rows for recurring events
        // use a duration rather than an end time.
        if (rrule == null) {
            v.put("dtend", start + HOUR);
        } else {
            v.put("duration", "P3600S");
            v.put("rrule", rrule);
        }
        return ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, v));
    }

    private ArrayList<BaseModel> load(int startDay, int numDays) {
        ArrayList<BaseModel> events = new ArrayList<BaseModel>();
        // Fills the list with instances from startDay over numDays days. A recurring event adds
        // one entry per day it occurs, and all of those entries share the event's mId.
        ModelInstance.loadEvents(app, events, startDay, numDays, 0, null);
        return events;
    }

    /**
     * Loads a single day and returns the instance whose mId matches, or null when the event does
     * not occur that day.
     */
    private ModelInstance onDay(int jd, long eventId) {
        for (BaseModel m : load(jd, 1))
            if (m.mId == eventId)
                return (ModelInstance) m;
        return null;
    }

    /**
     * Wraps one instance in a list because the ActionEvent move and delete calls take lists.
     */
    private static ArrayList<ModelInstance> list(ModelInstance mi) {
        ArrayList<ModelInstance> l = new ArrayList<ModelInstance>();
        l.add(mi);
        return l;
    }

    private static View find(View v, Class<?> type, String text) {
        // Unlike the substring match in ManagersTest, the text here must equal the view's text
        // exactly.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void calendarEditorCreatesCalendar() {
        CalendarEditorActivity editor = Robolectric.buildActivity(CalendarEditorActivity.class,
                new Intent(app, CalendarEditorActivity.class)).setup().get();
        View root = editor.getWindow().getDecorView();
        ((EditText) find(root, EditText.class, null)).setText("Work");
        // Clicks the view whose text equals the "done" button label to save the calendar named
        // "Work".
        find(root, TextView.class, app.getString(R.string.button_done)).performClick();

        Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
                new String[] { "calendar_displayName", "account_name", "dirty", "visible" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        assertEquals("PIO Calendar", c.getString(1));
        assertEquals(1, c.getInt(2));
        assertEquals(1, c.getInt(3));
        c.close();
        // With a calendar now present, checkForDefaultCalendar is expected to return true.
        assertTrue(ActionEvent.checkForDefaultCalendar(activity));
    }

    @Test
    public void oneTimeEventIsCreatedEditedMovedAndDeleted() {
        long cal = newCalendar("Home");
        long id = newEvent(cal, "Lunch", today, 12, null);
        ModelInstance mi = onDay(today, id);
        assertNotNull(mi);
        assertEquals("Lunch", mi.title.toString());

        ActionEvent.editTitle(activity, mi, "Dinner");
        assertEquals("Dinner", onDay(today, id).title.toString());

        // Moving by 2 days must remove the instance from today and show it, with the same id, on
        // today + 2.
        ActionEvent.justMoveNDays(activity, list(onDay(today, id)), 2);
        assertEquals(null, onDay(today, id));
        assertNotNull(onDay(today + 2, id));

        ActionEvent.justDelete(activity, list(onDay(today + 2, id)), ActionEvent.RECUR_ALL);
        // The window today - 1 for 5 days covers both the original day and the day the event was
        // moved to, so an empty result shows the event is gone everywhere.
        assertEquals(0, load(today - 1, 5).size());
    }

    @Test
    public void recurringEventThisThisAndFutureAndAll() {
        long cal = newCalendar("Home");
        // FREQ=DAILY;COUNT=10 gives instances on today through today + 9, so a 14-day window holds
        // exactly 10.
        long id = newEvent(cal, "Run", today, 7, "FREQ=DAILY;COUNT=10");
        assertEquals(10, load(today, 14).size());

        // this: the occurrence on day 3 goes, the series gets a local sync id for the exception
        ActionEvent.justDelete(activity, list(onDay(today + 2, id)), ActionEvent.RECUR_THIS);
        assertEquals(9, load(today, 14).size());
        assertEquals(null, onDay(today + 2, id));

        // move one occurrence: an exception on the new day replaces it
        ActionEvent.justMoveNDays(activity, list(onDay(today + 3, id)), 10);
        assertEquals(8, load(today, 10).size());
        assertEquals("Run", ((ModelInstance) load(today + 13, 1).get(0)).title.toString());

        // this and future: the series ends before day 6 (days 3 and 4 stay replaced)
        ActionEvent.justDelete(activity, list(onDay(today + 5, id)), ActionEvent.RECUR_THIS_AND_FUTURE);
        // After cutting the series at today + 5, the window keeps today, today + 1 and today + 4,
        // which gives 3. Today + 2 was deleted and today + 3 moved out of the window.
        assertEquals(3, load(today, 10).size());

        ActionEvent.justDelete(activity, list(onDay(today, id)), ActionEvent.RECUR_ALL);
        // The 10-day window does not reach the moved exception on today + 13, so only the
        // remaining series instances are checked here.
        assertEquals(0, load(today, 10).size());
    }

    @Test
    public void reminderSchedulesAnAlert() {
        long cal = newCalendar("Home");
        // Starting two hours ahead puts the 30-minute reminder 90 minutes from now, so the alarm
        // lies in the future and can be scheduled.
        long begin = System.currentTimeMillis() + 2 * HOUR;
        ContentValues v = new ContentValues();
        v.put("calendar_id", cal);
        v.put("title", "Dentist");
        v.put("dtstart", begin);
        v.put("dtend", begin + HOUR);
        v.put("eventTimezone", "UTC");
        long id = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, v));

        ContentValues reminder = new ContentValues();
        reminder.put("minutes", 30);
        reminder.put("method", 1);
        ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();
        reminders.add(reminder);
        // The event is looked up on the Julian day of its start, and editAlarms receives the one
        // reminder row: 30 minutes, method 1.
        ActionEvent.editAlarms(activity, onDay(UtilsDate.getJulianDay(begin), id), reminders);

        Cursor c = cr.query(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI,
                new String[] { "alarmTime", "state", "title" }, "event_id=" + id, null, null);
        assertTrue(c.moveToFirst());
        // Expected alert time: begin - 30 × 60,000 = begin - 1,800,000 ms.
        long alarmTime = begin - 30 * 60000L;
        assertEquals(alarmTime, c.getLong(0));
        assertEquals(PIOwnCalendarContract.CalendarAlerts.STATE_SCHEDULED, c.getInt(1));
        assertEquals("Dentist", c.getString(2));
        c.close();

        // peekNextScheduledAlarm returns the earliest pending alarm. Its trigger time and the
        // action of the intent inside its PendingIntent must both match the reminder.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(alarmTime, alarm.triggerAtTime);
        assertEquals(PIOwnCalendarContract.ACTION_EVENT_REMINDER, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(onDay(UtilsDate.getJulianDay(begin), id).hasAlarm);
    }

    @Test
    public void hiddenCalendarLeavesTheViews() {
        long shown = newCalendar("Home");
        long hidden = newCalendar("Work");
        newEvent(shown, "Gym", today, 9, null);
        newEvent(hidden, "Meeting", today, 10, null);
        // Both calendars are visible at first, so both events load.
        assertEquals(2, load(today, 1).size());

        ContentValues v = new ContentValues();
        v.put("visible", 0);
        // Sets visible to 0 through the calendar's item URI, with the id appended as a path
        // segment, rather than through a selection.
        cr.update(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(String.valueOf(hidden)).build(), v, null, null);
        ArrayList<BaseModel> events = load(today, 1);
        assertEquals(1, events.size());
        assertEquals("Gym", ((ModelInstance) events.get(0)).title.toString());
    }

    @Test
    public void travelCalendarHoldsTrips() {
        long cal = TravelAssist.getCreateCalendar(app);
        // A second call must return the same id, so getCreateCalendar reuses the calendar it made
        // instead of adding another.
        assertEquals(cal, TravelAssist.getCreateCalendar(app));
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("title", "Trip to Tokyo");
        v.put("calendar_id", cal);
        v.put("allDay", 0);
        v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        // The end time zone differs from the start time zone. The event runs from one hour ago to
        // 48 hours ahead, so `now` falls inside it.
        v.put("eventEndTimezone", "Asia/Tokyo");
        v.put("dtstart", now - HOUR);
        v.put("dtend", now + 48 * HOUR);
        cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, v);

        // Called before getTrips so the count reflects the event just inserted.
        TravelAssist.invalidateLastTrips();
        assertEquals(1, TravelAssist.getTrips(app).size());
        // At `now`, with a current zone of "UTC", updateTz returns the end time zone of the trip
        // that covers `now`.
        assertEquals("Asia/Tokyo", TravelAssist.updateTz(app, "UTC", now));
    }

    /** Contacts with one birthday, as Android's contacts provider answers the Data query. */
    public static class ContactsStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor uses whatever projection the caller passes and adds one row of name, date
            // and type. The caller's projection must therefore list three columns in that order.
            // Selection and sort arguments are ignored, and insert, update and delete change
            // nothing.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] { "Ann", "1990-06-15", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void birthdayCalendarShowsContactBirthdaysEveryYear() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActionContact.refreshBirthdayCalendarThread(app);
        // Refreshing twice and then expecting exactly one event on the birthday shows that a
        // second refresh does not add a duplicate.
        ActionContact.refreshBirthdayCalendarThread(app);

        Calendar next = Calendar.getInstance();
        // Next year's June 15 at 12:00 local time. Checking a future year shows that the 1990
        // birthday repeats yearly and is not only placed on its original date.
        next.set(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JUNE, 15, 12, 0);
        int jd = UtilsDate.getJulianDay(next.getTimeInMillis());
        ArrayList<BaseModel> events = load(jd, 1);
        assertEquals(1, events.size());
        ModelInstance birthday = (ModelInstance) events.get(0);
        assertTrue(birthday.allDay);
        assertTrue(birthday.isRepeating());
        // startDay equals the queried day, so the instance belongs to that year's occurrence.
        assertEquals(jd, birthday.startDay);
    }

    @Test
    public void userDeleteOfSyncedEventLeavesItForTheSyncAdapter() {
        long cal = newCalendar("Home");
        long id = newEvent(cal, "Match", today, 15, null);
        Uri sync = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        ContentValues v = new ContentValues();
        v.put("_sync_id", "server-1");
        v.put("dirty", 0);
        // Through the sync-adapter URI, the event gets a server id and is marked clean, as if it
        // had already been synced.
        cr.update(ContentUris.withAppendedId(sync, id), v, null, null);

        // A plain delete hides the event from the views and from ordinary queries. The
        // sync-adapter query below still sees the row with deleted=1 and dirty=1, so the deletion
        // stays pending for sync.
        cr.delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id), null, null);
        assertEquals(null, onDay(today, id));
        assertEquals(0, cr.query(PIOwnCalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());
        Cursor c = cr.query(sync, new String[] { "deleted", "dirty" }, "_id=" + id, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();

        // A delete made as the sync adapter removes the row completely, and even sync-adapter
        // queries then return nothing.
        cr.delete(ContentUris.withAppendedId(sync, id), null, null);
        assertEquals(0, cr.query(sync, null, null, null, null).getCount());
    }

    @Test
    public void backupAndRestoreCarryTheEvents() {
        long cal = newCalendar("Home");
        long id = newEvent(cal, "Concert", today, 20, null);
        // The backup query, with prefix "cdt", answers with a cursor whose first column holds the
        // backup file name, which is later passed to the restore query.
        Cursor c = cr.query(PIOwnCalendarContract.BACKUP_URI.buildUpon().appendQueryParameter("backup_prefix", "cdt").build(),
                null, null, null, null);
        assertTrue(c.moveToFirst());
        String file = c.getString(0);
        c.close();

        // This event has no _sync_id. After the plain delete, onDay no longer finds it.
        cr.delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id), null, null);
        assertEquals(null, onDay(today, id));

        cr.query(PIOwnCalendarContract.RESTORE_URI.buildUpon().appendQueryParameter("restore_file_name", file).build(),
                null, null, null, null);
        // After restore, the event is found again under its old id, so restore keeps the event
        // ids.
        assertEquals("Concert", onDay(today, id).title.toString());
    }
}
