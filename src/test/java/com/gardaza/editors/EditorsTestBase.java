package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.managers.CalendarManagerActivity;
import com.gardaza.mainview.editors.CalendarEditorActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import standin.contacts.ContactsStandInProvider;

/** Shared steps of the editor tests: a purchased, onboarded app started from MainActivity. */
public abstract class EditorsTestBase {
	protected Application app;
	protected ContentResolver cr;
	protected Prefs prefs;

	@Before
	public void setUpApp() {
		// Framework classes (Time.setToNow) read Robolectric's clock: give it today's date.
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		prefs = Prefs.getInstance(app);
		prefs.setBoolean("appPurchased", true);
		// The prefs are written 200 ms after the last change, which the app's own AsyncTask (travel calendar) can
		// move; screens read the stored values: the onboarding flag is written at once, with the pending changes.
		prefs.onBoardComplete();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}

	/** The app's settings and database singletons outlive a test's app: drop them after each test, once its
	 * AsyncTasks are done. */
	@After
	public void resetSingletons() throws Exception {
		com.gardaza.core.Singletons.awaitAsyncTasks();
		for (Class<?> c : new Class<?>[] { Prefs.class, com.gardaza.prefs.SyncPrefs.class, com.gardaza.prefs.ThemePrefs.class,
				com.gardaza.prefs.AccountColorPrefs.class, com.gardaza.prefs.RatioPrefs.class })
			ReflectionHelpers.setStaticField(c, "mSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.prefs.CalendarInfoCache.class, "msSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
	}

	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** A new user has no calendar: make one as the user would, from the calendar manager (menu 2000). */
	protected long newCalendar(MainActivity main, String name) throws Exception {
		main.itemSelected(2000);
		CalendarManagerActivity manager = follow(main, CalendarManagerActivity.class);
		manager.mActionBar.showMenu();
		idle();
		click(manager, app.getString(R.string.menu_new_calendar));
		CalendarEditorActivity editor = follow(manager, CalendarEditorActivity.class);
		setField(editor, "calendar_displayName", name);
		click(editor, app.getString(R.string.button_done));
		ArrayList<ContentValues> cals = rows(PIOwnCalendarContract.Calendars.CONTENT_URI, "name='" + name + "'");
		assertEquals(1, cals.size());
		return cals.get(0).getAsLong("_id");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the given one started last, built and shown with that intent. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Permission requests (e.g. MainActivity's on resume) are started too: pass over them.
		while (next != null && (next.intent.getComponent() == null || !cls.getName().equals(next.intent.getComponent().getClassName())))
			next = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started", next);
		T a = Robolectric.buildActivity(cls, next.intent).setup().get();
		idle();
		return a;
	}

	/** Hands an activity's result to the one that started it, as Android would. */
	protected static void deliver(Activity from, Activity to) {
		ShadowActivity shadow = shadowOf(from);
		shadowOf(to).receiveResult(from.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** Types text into the editor's text field bound to the given key. */
	protected static void setField(Activity a, String key, String text) throws Exception {
		java.lang.reflect.Field info = EditFieldView.class.getDeclaredField("mInfo");
		info.setAccessible(true);
		for (View v : views(a.getWindow().getDecorView())) {
			if (v instanceof EditFieldView && key.equals(((BaseEditorAdapter.FieldInfo) info.get(v)).mKey)) {
				((EditFieldView) v).mEdit.setText(text);
				return;
			}
		}
		throw new AssertionError("no field " + key);
	}

	/** Taps the editor's button row bound to the given key. */
	protected static void clickField(Activity a, Object key) {
		for (View v : views(a.getWindow().getDecorView())) {
			if (v instanceof ButtonFieldView && key.equals(((ButtonFieldView) v).mInfo.mKey)) {
				((ButtonFieldView) v).mButton.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no field " + key);
	}

	/** Lets background tasks (the app's AsyncTasks) finish and their results reach the main thread. */
	protected static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	protected static void click(Activity a, String text) {
		for (View v : views(a.getWindow().getDecorView())) {
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
				v.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	protected static ArrayList<View> views(View root) {
		ArrayList<View> out = new ArrayList<View>();
		out.add(root);
		for (int i = 0; i < out.size(); i++) {
			if (out.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) out.get(i);
				for (int j = 0; j < g.getChildCount(); j++)
					out.add(g.getChildAt(j));
			}
		}
		return out;
	}

	protected ArrayList<ContentValues> rows(Uri uri, String selection) {
		ArrayList<ContentValues> out = new ArrayList<ContentValues>();
		Cursor c = cr.query(uri, null, selection, null, null);
		while (c.moveToNext()) {
			ContentValues cv = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
			out.add(cv);
		}
		c.close();
		return out;
	}

	/** Inserts one row of (column, value) pairs; returns its id. */
	protected long insert(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return ContentUris.parseId(cr.insert(uri, cv));
	}

	/** A contact of the device's account in the system contacts: its name ("Given Family") and, when given, one
	 * e-mail; returns the raw contact's id. */
	protected long contact(String name, String email) {
		long id = insert(ContactsContract.RawContacts.CONTENT_URI, "account_name", "me@example.com", "account_type", "com.google");
		String[] parts = name.split(" ", 2);
		insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id, "mimetype",
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", name, "data2", parts[0], "data3", parts[1]);
		if (email != null)
			insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id, "mimetype",
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email);
		return id;
	}
}
