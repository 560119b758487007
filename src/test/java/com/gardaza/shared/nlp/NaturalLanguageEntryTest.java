/*
 * Drives the new-event and new-task actions from a running main activity and opens the editor each
 * one starts. It then types a title into the editor's first autocomplete field and runs the main
 * looper past the parse delay. Each test checks what the parse wrote into the editor's entity:
 * title, start, end, recurrence rule, location, folder, context and tags. setUp creates a local
 * calendar and sets the main prefs before the host activity is built. type also copies the
 * entity's values into before, which tests compare against to show what stayed unchanged. The last
 * test checks NLToken directly, with no activity.
 */
package com.gardaza.shared.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Titles typed in the new event and new task editors, parsed 2 s after typing stops.
 */
@RunWith(RobolectricTestRunner.class)
public class NaturalLanguageEntryTest {

    /**
     * Resolver of the Robolectric application; setUp inserts the calendar through it, and the task
     * test inserts folder, context and tag rows through it.
     */
    private ContentResolver cr;
    /**
     * Main activity built in setUp; the actions start editors from it, and type reads the intent
     * it started next.
     */
    private MainActivity host;
    /**
     * Id parsed from the URI that the calendar insert returns.
     */
    private long calendarId;
    /** The editor's values before the title was typed. */
    private ContentValues before;

    /**
     * The widgets' prefs singletons outlive a test (widget ids start again at 1): the next test's
     * app makes fresh ones. The app's database and main prefs stay as they are, together.
     */
    @org.junit.After
    public void resetSingletons() {
        // Sets the static mSingleton of both widget prefs classes to null by reflection, so the
        // next getInstance call builds a new object.
        for (Class<?> c : new Class<?>[] { com.gardaza.homewidgets.widget.prefs.Prefs.class,
                com.gardaza.widget.trigger.TriggerWidgetPrefs.class })
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "mSingleton", null);
    }

    @Before
    public void setUp() {
        // The resolver, the calendar insert and the prefs writes all come before buildActivity, so
        // they are in place when the host activity is set up.
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cal = new ContentValues();
        cal.put("calendar_displayName", "Home");
        cal.put("name", "Home");
        cal.put("account_name", "PIO Calendar");
        cal.put("account_type", "LOCAL");
        cal.put("calendar_access_level", 700);
        cal.put("visible", 1);
        // The query parameters mark the insert as a sync-adapter call for the same account name
        // and type that cal carries.
        Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", "LOCAL").build();
        calendarId = ContentUris.parseId(cr.insert(uri, cal));
        Prefs.getInstance(RuntimeEnvironment.getApplication()).onBoardComplete();
        Prefs.getInstance(RuntimeEnvironment.getApplication()).setBoolean("appPurchased", true);
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops intents started while the host was set up, so type's getNextStartedActivity
        // returns the editor launched by the test's action.
        shadowOf(host).clearNextStartedActivities();
    }

    /** Opens the editor the action starts, types the title and waits for the parse. */
    private ParcelableEntity type(Class<? extends Activity> editor, String title) throws Exception {
        // Precondition: the test's action has just run; the first queued intent must target the
        // expected editor class, or the assertion fails.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        // The editor is built from the started intent, so it receives the same extras the action
        // put in.
        BaseEditorActivity activity = (BaseEditorActivity) Robolectric.buildActivity(editor, intent).setup().get();
        // Runs work posted during setup before the adapter and its entity are read.
        shadowOf(Looper.getMainLooper()).idle();
        // mAdapter is private to BaseEditorActivity, so it is read through the declaring class,
        // not the subclass.
        Field f = BaseEditorActivity.class.getDeclaredField("mAdapter");
        f.setAccessible(true);
        ParcelableEntity entity = ((BaseEditorAdapter) f.get(activity)).getEntity();
        // ContentValues' copy constructor keeps a separate snapshot, so later edits to the entity
        // by the parse do not reach before.
        before = new ContentValues(entity.getEntityValues());
        ((AutoCompleteTextView) find(activity.getWindow().getDecorView())).setText(title);
        // 2100 ms is 100 ms past the 2 s parse delay, so the delayed parse has run on the main
        // looper before the entity is returned.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        return entity;
    }

    /**
     * Depth-first search: returns v when it is an AutoCompleteTextView, otherwise the first match
     * among its children in child order, or null when v is a leaf of another type or holds no
     * match.
     */
    private static View find(View v) {
        if (v instanceof AutoCompleteTextView)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Starts the new-event action for today's Julian day, then types the title into the editor it
     * opens.
     */
    private ParcelableEntity newEvent(String title) throws Exception {
        ActionEvent.newEvent(host, UtilsDate.getTodayJulianDay());
        return type(EventEditorActivity.class, title);
    }

    /**
     * Converts the millisecond value under key to a Time in the default zone, so hour, minute and
     * weekDay are local; an absent key gives null, and unboxing it throws NullPointerException.
     */
    private static Time time(ContentValues values, String key) {
        Time t = new Time();
        t.set(values.getAsLong(key));
        return t;
    }

    /**
     * Worked case: "tomorrow at 1pm" ends the title, so the title is cut to the words before it,
     * dtstart falls on today's Julian day plus one, and 1pm reads as hour 13, minute 0.
     */
    @Test
    public void eventTitleGivesTitleAndTimedStart() throws Exception {
        ContentValues v = newEvent("Lunch with Ann tomorrow at 1pm").getEntityValues();
        assertEquals("Lunch with Ann", v.getAsString("title"));
        Time start = time(v, "dtstart");
        assertEquals(UtilsDate.getTodayJulianDay() + 1, UtilsDate.getJulianDay(v.getAsLong("dtstart")));
        assertEquals(13, start.hour);
        assertEquals(0, start.minute);
    }

    /**
     * Only a weekday is given, so the start must move to a Friday while keeping the hour the
     * editor had before typing, read from before.
     */
    @Test
    public void dateWithoutTimeKeepsTheTimeOfDay() throws Exception {
        ContentValues v = newEvent("Call Bob next Friday").getEntityValues();
        assertEquals("Call Bob", v.getAsString("title"));
        assertEquals(Time.FRIDAY, time(v, "dtstart").weekDay);
        assertEquals(time(before, "dtstart").hour, time(v, "dtstart").hour);
    }

    /**
     * The word after "at" and before the date becomes a row under PILocations, and "3pm to 5pm"
     * gives a start hour of 15 and an end hour of 17.
     */
    @Test
    public void locationAndEndAreTaken() throws Exception {
        ParcelableEntity entity = newEvent("Meeting at Library tomorrow 3pm to 5pm");
        assertEquals("Meeting", entity.getEntityValues().getAsString("title"));
        assertEquals("Library", entity.getSubValues(PIContract.PILocations.CONTENT_URI).get(0).getAsString("title"));
        assertEquals(15, time(entity.getEntityValues(), "dtstart").hour);
        assertEquals(17, time(entity.getEntityValues(), "dtend").hour);
    }

    /**
     * "every other tuesday" must give a weekly rule with INTERVAL=2, and a bare "at 6" is expected
     * as hour 18. The rrule string is passed as the assertion message, so a failure shows it.
     */
    @Test
    public void everyOtherWeekdayGivesWeeklyRuleWithInterval() throws Exception {
        ContentValues v = newEvent("Gym every other tuesday at 6").getEntityValues();
        assertTrue(v.getAsString("rrule"), v.getAsString("rrule").contains("FREQ=WEEKLY"));
        assertTrue(v.getAsString("rrule"), v.getAsString("rrule").contains("INTERVAL=2"));
        assertEquals(Time.TUESDAY, time(v, "dtstart").weekDay);
        assertEquals(18, time(v, "dtstart").hour);
    }

    @Test
    public void textWithoutDateChangesNothing() throws Exception {
        // With no date words, the title stays whole, and dtstart, dtend and rrule match the
        // snapshot; assertEquals also passes when both values are null.
        ContentValues v = newEvent("Buy milk").getEntityValues();
        assertEquals("Buy milk", v.getAsString("title"));
        assertEquals(before.getAsLong("dtstart"), v.getAsLong("dtstart"));
        assertEquals(before.getAsLong("dtend"), v.getAsLong("dtend"));
        assertEquals(before.getAsString("rrule"), v.getAsString("rrule"));
    }

    @Test
    public void taskTitleSetsProjectContextAndTags() throws Exception {
        // localAccount also stores the default task calendar, before the new-task action runs.
        long accountId = localAccount();
        ContentValues folder = new ContentValues();
        folder.put("folder_title", "Work");
        folder.put("folder_account_id", accountId);
        long folderId = ContentUris.parseId(cr.insert(PIContract.PIFolders.CONTENT_URI, folder));
        ContentValues context = new ContentValues();
        context.put("context_title", "Office");
        context.put("context_account_id", accountId);
        long contextId = ContentUris.parseId(cr.insert(PIContract.PIContexts.CONTENT_URI, context));

        ContentValues tag = new ContentValues();
        tag.put("tag_title", "Urgent");
        // The tag is stored as "Urgent" and typed as "urgent", so the match must ignore case.
        long tagId = ContentUris.parseId(cr.insert(PIContract.PITags.CONTENT_URI, tag));

        ActionTask.newTask(host, UtilsDate.getTodayJulianDay());
        ParcelableEntity entity = type(TaskEditorActivity.class, "Write report tomorrow project: Work context: Office tags: urgent");
        ContentValues v = entity.getEntityValues();
        assertEquals("Write report", v.getAsString("title"));
        // The project and context words must resolve to the ids of the rows inserted above;
        // "tomorrow" must put endDate on today's Julian day plus one.
        assertEquals(folderId, (long) v.getAsLong("folderId"));
        assertEquals(contextId, (long) v.getAsLong("contextId"));
        assertEquals(tagId, (long) entity.getSubValues(PIContract.PITasksTags.CONTENT_URI).get(0).getAsLong("tag_id"));
        assertEquals(UtilsDate.getTodayJulianDay() + 1, UtilsDate.getJulianDay(v.getAsLong("endDate")));
    }

    /** The local account, whose task calendar becomes the default one. */
    private long localAccount() {
        // Selects the sync account rows whose account_type is 0; the assertion fails when none
        // exists, and only the first row is used.
        android.database.Cursor c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id", "taskCalendarId" },
                "account_type=0", null, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        // Its taskCalendarId becomes defaultTaskCalendar in the main prefs before the cursor is
        // closed and the account id is returned.
        Prefs.getInstance(host).setLong("defaultTaskCalendar", c.getLong(1));
        c.close();
        return id;
    }

    @Test
    public void dateOnlyTokenIsNotTimedByTwelveInTheText() {
        Time t = new Time();
        // Time.set takes second, minute, hour, day, month (zero-based) and year, so this Time is
        // at midnight.
        t.set(0, 0, 0, 17, 11, 2026);
        NLToken token = new NLToken("Call Bob 12/17/2026", 9, 19, 259, new java.util.Date(t.toMillis(true)));
        // The token over the numeric date must not report a time even though the text contains 12,
        // while the token over "at 12 noon" must report one.
        assertFalse(token.hasTime());
        assertTrue(new NLToken("at 12 noon", 3, 10, 259, new java.util.Date(t.toMillis(true))).hasTime());
    }
}
