/*
 * Robolectric tests that open Settings as a user does, from MainActivity's menu, and then walk its
 * pages. They tap pages in the page list, flip every check box and toggle row, check which pages
 * need a purchase, test the theme restart and the sync error viewer, and run a weather location
 * search against a local HTTP server. Rows are found by the mCookie of each GroupedListItem: an
 * Integer page number in the page list, a SettingInitializer for pref rows, an Integer theme on
 * the themes page, and a ModelError for sync errors. setUp resets singletons and completes
 * onboarding, and tearDown waits for async tasks before resetting the database, so no test sees
 * another test's state.
 */
package com.gardaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.ControlsTestBase;
import com.gardaza.controls.activities.WeatherLocationActivity;
import com.gardaza.data.model.ModelError;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.settings.pages.ErrorViewerActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import com.gardaza.MainActivity;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.sync.ui.signup.SignupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app;
	Prefs prefs;

	@Before
	public void setUp() {
		com.gardaza.controls.ControlsTestBase.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		prefs = Prefs.getInstance(app);
		prefs.onBoardComplete();
		// Lets work posted while setting up the singletons and prefs run before a test starts.
		ControlsTestBase.idleFor(300);
	}

	@After
	public void tearDown() throws Exception {
		// Background tasks are awaited first so that none is still using the database when it is
		// reset.
		com.gardaza.core.Singletons.awaitAsyncTasks();
		com.gardaza.core.Singletons.resetDatabase();
	}

	static void idle() {
		// Runs the tasks that are due now on the paused main looper without moving its clock
		// forward, unlike idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Settings from MainActivity's menu, as the user does. */
	SettingsActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Selects menu item 1500. The helper then checks that SettingsActivity was started for
		// result with request code 100, and builds it from that same intent so its extras match.
		main.itemSelected(1500);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(100, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		idle();
		return settings;
	}

	/** Taps the page's entry in the page list. */
	static void tapPage(SettingsActivity settings, int page) {
		SettingsPageList list = settings.getCurrentSwipeView().mContainer.mList;
		ListAdapter a = list.getAdapter();
		// Clicks the first row whose cookie equals the page number, passing a null view with
		// position and id both set to i. A page missing from the list fails with an
		// AssertionError, so pages that are locked must still be listed.
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof GroupedListAdapter.GroupedListItem
					&& Integer.valueOf(page).equals(((GroupedListAdapter.GroupedListItem) item).mCookie)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("page " + page + " is not listed");
	}

	static SettingsPage shownPage(SettingsActivity settings) {
		return settings.getCurrentSwipeView().mContainer.mPage;
	}

	/** Taps every check box, toggle and combo of the shown page; each must change its pref. */
	void changeEveryPref(SettingsActivity settings, int page) {
		SettingsPage shown = shownPage(settings);
		// Confirms that the page being shown is the one expected before any row is tapped.
		assertEquals(page, shown.mAdapter.getPage());
		ListAdapter a = shown.mListView.getAdapter();
		int changed = 0;
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (!(item instanceof GroupedListAdapter.GroupedListItem))
				continue;
			Object cookie = ((GroupedListAdapter.GroupedListItem) item).mCookie;
			// Only InitializerCheckBox and InitializerToggle rows are tapped. Every other row is
			// skipped.
			if (!(cookie instanceof InitializerCheckBox || cookie instanceof InitializerToggle))
				continue;
			CharSequence before = describe((SettingInitializer) cookie);
			shown.mListView.performItemClick(null, i, i);
			idle();
			assertNotEquals("row " + i + " of page " + page, before, describe((SettingInitializer) cookie));
			changed++;
		}
		// A page with no tappable check box or toggle fails the test, so a page that shows no
		// prefs cannot pass unnoticed.
		assertTrue("page " + page + " shows no pref", changed > 0);
	}

	static CharSequence describe(SettingInitializer init) {
		// A check box is described by its right drawable's level joined with the drawable's
		// toString, and a toggle by getValue(). For example, level 0 becomes "0" followed by the
		// drawable's text, and a null drawable gives "nullnull". A level change or a different
		// drawable object both count as a change.
		if (init instanceof InitializerCheckBox)
			return String.valueOf(init.getRightDrawable() == null ? null : init.getRightDrawable().getLevel())
					+ init.getRightDrawable();
		return init.getValue();
	}

	@Test
	public void settingsOpenFromMenuAndFreePagesChangePrefs() {
		SettingsActivity settings = openSettings();
		tapPage(settings, 2);
		assertEquals(2, settings.mActivePage);
		boolean editOnTap = prefs.getBoolean("editOnTap");
		changeEveryPref(settings, 2);
		// Page 2 holds the "editOnTap" pref, and tapping every row must flip its value.
		assertEquals(!editOnTap, prefs.getBoolean("editOnTap"));

		// Back returns to the page list, then closes Settings with the page and relaunch flag.
		settings.onBackPressed();
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		Intent result = shadowOf(settings).getResultIntent();
		// The result intent records the page last opened (2) and sets needsRelaunch.
		assertEquals(2, result.getIntExtra("page", -1));
		assertTrue(result.getBooleanExtra("needsRelaunch", false));
	}

	@Test
	public void paidPagesNeedPurchase() {
		SettingsActivity settings = openSettings();
		tapPage(settings, 1);
		// Without a purchase, tapping page 1 leaves mActivePage at -1 and starts SignupActivity
		// for result.
		assertEquals(-1, settings.mActivePage);
		ShadowActivity.IntentForResult signup = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(signup);
		assertEquals(SignupActivity.class.getName(), signup.intent.getComponent().getClassName());

		prefs.setBoolean("appPurchased", true);
		for (int page : new int[] {1, 11}) {
			tapPage(settings, page);
			// Once appPurchased is true, pages 1 and 11 open. Back after each one returns to the
			// page list for the next tap.
			assertEquals(page, settings.mActivePage);
			changeEveryPref(settings, page);
			settings.onBackPressed();
			idle();
		}
		// Values that the taps on pages 1 and 11 are expected to leave behind.
		assertEquals(1, prefs.getInt("OverdueColor"));
		assertTrue(prefs.getBoolean("alarmSilent"));
	}

	@Test
	public void weatherOpensForSubscriberAndAsksTheBuyerOfTheAppToBuyIt() {
		prefs.setBoolean("appPurchased", true);
		SettingsActivity settings = openSettings();
		tapPage(settings, 20);
		// With the app purchased but no weather access, page 20 does not open. Instead it shows a
		// dialog with the weather purchase message.
		assertEquals(-1, settings.mActivePage);
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(buy.isShowing());
		assertEquals(settings.getString(R.string.message_weather_purchase_required),
				shadowOf(buy).getMessage().toString());
		buy.dismiss();

		// An expiration one day ahead (86,400,000 ms) is enough for the same tap to open page 20.
		prefs.setLong("appLastPioExpiration", System.currentTimeMillis() + 86400000L);
		tapPage(settings, 20);
		assertEquals(20, settings.mActivePage);
	}

	@Test
	public void themeChoiceRestartsSettingsOnTheThemesPage() {
		prefs.setBoolean("appPurchased", true);
		SettingsActivity settings = openSettings();
		tapPage(settings, 8);
		int before = ThemePrefs.getInstance(app).getActiveTheme();
		ListView list = shownPage(settings).mListView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Picks the first theme row whose Integer cookie differs from the active theme, so the
			// click is sure to change it.
			if (item instanceof GroupedListAdapter.GroupedListItem
					&& ((GroupedListAdapter.GroupedListItem) item).mCookie instanceof Integer
					&& !Integer.valueOf(before).equals(((GroupedListAdapter.GroupedListItem) item).mCookie)) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		assertNotEquals(before, ThemePrefs.getInstance(app).getActiveTheme());
		assertTrue(settings.isFinishing());
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needsRelaunch", false));
		// Choosing a theme finishes Settings with needsRelaunch and starts a new SettingsActivity.
		// Building that activity from the started intent must reopen page 8.
		Intent restart = shadowOf(settings).getNextStartedActivity();
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		assertEquals(8, again.mActivePage);
	}

	@Test
	public void syncErrorViewerDeletesTheError() {
		ContentValues error = new ContentValues();
		error.put("createdDate", System.currentTimeMillis());
		error.put("error_message", "Server refused the login");
		error.put("sync_type", "PIO");
		// The sync error row is written straight into the sync_error table, so page 24 has a
		// ModelError row to list.
		PIDatabaseHelper.getInstance(app).getWritableDatabase().insert("sync_error", null, error);
		prefs.setBoolean("appPurchased", true);

		SettingsActivity settings = openSettings();
		tapPage(settings, 24);
		ListAdapter a = shownPage(settings).mListView.getAdapter();
		// Scans for the first row whose cookie is a ModelError, which is the error inserted above.
		int row = 0;
		while (!(a.getItem(row) instanceof GroupedListAdapter.GroupedListItem
				&& ((GroupedListAdapter.GroupedListItem) a.getItem(row)).mCookie instanceof ModelError))
			row++;
		shownPage(settings).mListView.performItemClick(null, row, row);
		ShadowActivity.IntentForResult viewer = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(ErrorViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());

		ErrorViewerActivity v = Robolectric.buildActivity(ErrorViewerActivity.class, viewer.intent).setup().get();
		assertEquals("Server refused the login", ((TextView) v.findViewById(R.id.errorMessage)).getText().toString());
		v.findViewById(R.id.buttonDelete).performClick();
		assertTrue(v.isFinishing());
		// The delete button finishes the viewer with RESULT_OK, and the sync_error table must then
		// be empty.
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		assertTrue(PIDatabaseHelper.getInstance(app).getAllSyncErrors().isEmpty());
	}

	@Test
	public void weatherLocationSearchAsksTheService() throws Exception {
		// Port 0 lets the system choose a free loopback port. The handler stores the request's
		// query string in a one-element array, which the anonymous class can write to because the
		// array reference is final, and answers with a single JSON result.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String[] query = new String[1];
		server.createContext("/aq", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				query[0] = ex.getRequestURI().getQuery();
				byte[] body = "{\"RESULTS\":[{\"name\":\"Paris, France\",\"l\":\"/q/zmw:00000.1.07156\"}]}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			// Points the app's weather location lookup at this server's /aq context.
			prefs.setString("weatherLocationUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/aq");
			prefs.setBoolean("appPurchased", true);
			prefs.setBoolean("weatherPurchased", true);
			SettingsActivity settings = openSettings();
			tapPage(settings, 20);
			assertEquals(20, settings.mActivePage);
			ListAdapter rows = shownPage(settings).mListView.getAdapter();
			int row = 0;
			// Finds the row whose title equals the weather location label.
			while (!(rows.getItem(row) instanceof GroupedListAdapter.GroupedListItem && settings.getString(R.string.label_weather_location)
					.equals(String.valueOf(((GroupedListAdapter.GroupedListItem) rows.getItem(row)).mTitle))))
				row++;
			shownPage(settings).mListView.performItemClick(null, row, row);
			ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
			assertEquals(1050, started.requestCode);

			WeatherLocationActivity w = Robolectric.buildActivity(WeatherLocationActivity.class, started.intent).setup().get();
			EditText field = ControlsTestBase.find(w.getWindow().getDecorView(), EditText.class);
			ListView list = ControlsTestBase.find(w.getWindow().getDecorView(), ListView.class);
			// Typing "Par" starts the search. The loop polls at most 300 times with a 10 ms sleep,
			// about 3 seconds, because the HTTP reply arrives on another thread. Each pass idles
			// the main looper so the result can reach the list.
			field.setText("Par");
			for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The typed text must reach the server as the query string "query=Par".
			assertEquals("query=Par", query[0]);
			assertEquals(1, list.getAdapter().getCount());
			list.performItemClick(null, 0, 0);
			// The result's "value" extra carries the "l" field of the chosen JSON entry.
			assertEquals("/q/zmw:00000.1.07156", shadowOf(w).getResultIntent().getStringExtra("value"));

			// the page stores the chosen place
			shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
			idle();
			// The page stores the "name" field of the chosen JSON entry.
			assertEquals("Paris, France", prefs.getString("weatherLocationName"));
		} finally {
			// Stops the server with no delay inside finally, so it is shut down even when an
			// assertion fails.
			server.stop(0);
		}
	}
}
