package com.gardaza.mainview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the main-view tests: a purchased, onboarded user, data put in the providers. */
public abstract class MainViewsTestBase {
    static final long HOUR = 3600000L;

    protected Application app;
    protected ContentResolver cr;
    protected Prefs prefs;
    protected int today;
    protected long calendarId;

    @Before
    public void setUpBase() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // The prefs singletons of an earlier test hold that test's application: a new install
        // starts without them, from the defaults, with the default task and note calendars that
        // the app's database made.
        for (Class<?> c : new Class<?>[] { Prefs.class, com.gardaza.prefs.ThemePrefs.class, com.gardaza.prefs.RatioPrefs.class,
                com.gardaza.prefs.SyncPrefs.class, com.gardaza.prefs.TagFilterPrefs.class, com.gardaza.prefs.TreeGroupPrefs.class,
                com.gardaza.prefs.ContactColorPrefs.class, com.gardaza.prefs.AccountColorPrefs.class })
            ReflectionHelpers.setStaticField(c, "mSingleton", null);
        prefs = Prefs.getInstance(app);
        prefs.reset();
        prefs.setLong("defaultTaskCalendar", localCalendar(0));
        prefs.setLong("defaultNoteCalendar", localCalendar(1));
        prefs.onBoardComplete();
        prefs.setBoolean("appPurchased", true);
        prefs.setBoolean("appUseACalVisibility", true);
        prefs.setBoolean("calendarLocalTimezone", true);
        today = UtilsDate.getTodayJulianDay();
        // A phone's window starts in touch mode; lists keep their first scroll position only then.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Framework classes (Time.setToNow) read the test clock: set it to the real date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ContentValues cal = new ContentValues();
        cal.put("calendar_displayName", "Home");
        cal.put("account_name", "PIO Calendar");
        cal.put("account_type", "LOCAL");
        cal.put("calendar_access_level", 700);
        cal.put("visible", 1);
        calendarId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
                .appendQueryParameter("account_type", "LOCAL").build(), cal));
        idle(300); // the batched prefs are written: activities read the onboarding flag from the file
    }

    /** The next test gets a new database, as a new install would (the helper is a static). */
    @After
    public void tearDownBase() throws Exception {
        com.gardaza.core.Singletons.awaitAsyncTasks();
        ReflectionHelpers.setStaticField(com.gardaza.prefs.CalendarInfoCache.class, "msSingleton", null);
        ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
    }

    private long localCalendar(int itemType) {
        Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "item_type=" + itemType, null, "_id");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** A timed event (hour >= 0) or an all-day event (hour < 0) on day jd. */
    long newEvent(String title, int jd, int hour) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        if (hour >= 0) {
            v.put("dtstart", UtilsDate.julianDayToDate(jd) + hour * HOUR);
            v.put("dtend", UtilsDate.julianDayToDate(jd) + (hour + 1) * HOUR);
            v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        } else {
            v.put("allDay", 1);
            v.put("dtstart", UtilsDate.julianDayToDate(jd, "UTC"));
            v.put("dtend", UtilsDate.julianDayToDate(jd + 1, "UTC"));
            v.put("eventTimezone", "UTC");
        }
        return ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, v));
    }

    long newTask(String title, int dueJd, ContentValues extra) {
        ContentValues v = extra == null ? new ContentValues() : extra;
        v.put("title", title);
        if (dueJd != 0)
            v.put("endDate", UtilsDate.julianDayToDate(dueJd) + 17 * HOUR);
        v.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
        return ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, v));
    }

    long newNote(String title, int pinJd, ContentValues extra) {
        ContentValues v = extra == null ? new ContentValues() : extra;
        v.put("title", title);
        if (pinJd != 0)
            v.put("pinDate", UtilsDate.julianDayToDate(pinJd) + 8 * HOUR);
        v.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
        return ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, v));
    }

    /** MainActivity started as the program starts, in the view mode stored in appViewMode. */
    MainActivity startMain(int viewMode) {
        prefs.setInt("appViewMode", viewMode);
        prefs.setInt("appCurrentDay1", today);
        // Used a moment ago: the app reopens the stored view rather than the default view.
        prefs.setLong("appLastUsageTime", System.currentTimeMillis());
        idle(300);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle(1500);
        return c.get();
    }

    /** Runs the main looper while the background loader works. */
    protected static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> ArrayList<T> findAll(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v))
            out.add((T) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                findAll(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        ArrayList<T> all = findAll(v, type, new ArrayList<T>());
        return all.isEmpty() ? null : all.get(0);
    }

    /** The shown text view whose text contains text. */
    protected static TextView findText(View root, String text) {
        for (TextView tv : findAll(root, TextView.class, new ArrayList<TextView>()))
            if (tv.isShown() && tv.getText().toString().contains(text))
                return tv;
        return null;
    }

    static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }
}
