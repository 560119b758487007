/*
 * Runs sync tests against a local PIOServer and drives the app's real screens. startServer starts
 * the server, points both URL properties at it and marks onboarding done; stopServer stops it,
 * waits for the app's async tasks, then clears the static singletons so the next test builds fresh
 * ones. In between, login fills the auth screen and clicks its login button, openSyncPage and
 * accountMenu reach an account's row on the sync settings page, and sync calls SyncService
 * directly and waits for its finish broadcast. Every helper that returns an account invalidates
 * SyncPrefs first, so it reads what was stored since the last read.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardaza.backend.BackendInterface;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.stubs.PIOServer;
import com.gardaza.sync.net.SyncService;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.ui.BaseAuthActivity;
import com.gardaza.sync.ui.pio.PIOAuthActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in Informant server and points the app at it. */
public abstract class PIOTestBase {
	protected Application app;
	protected PIOServer server;
	/**
	 * Set only by openSyncPage; accountMenu callers pass it in once the page is open.
	 */
	protected SettingsActivity settings;

	/** The app's database and settings singletons outlive a test: drop them after each test, before the next
	 * test's PIProvider takes the database helper */
	static void resetSingletons() {
		// Each class in this array keeps its instance in a static field named mSingleton;
		// CalendarInfoCache and PIDatabaseHelper use other field names, so they get their own
		// calls below.
		for (Class<?> c : new Class<?>[] { Prefs.class, SyncPrefs.class, com.gardaza.prefs.ThemePrefs.class,
				com.gardaza.prefs.AccountColorPrefs.class })
			ReflectionHelpers.setStaticField(c, "mSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.prefs.CalendarInfoCache.class, "msSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
	}

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new PIOServer();
		// start returns the base URL that the two properties below are built from.
		String url = server.start();
		System.setProperty(PIONetUtils.PROP_BASE_URL, url);
		// The backend root is the same server with the /_ah/api/ path added, so one server answers
		// both clients.
		System.setProperty(BackendInterface.PROP_ROOT_URL, url + "/_ah/api/");
		Prefs.getInstance(app).onBoardComplete();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// The app's async tasks are awaited before the singletons are dropped, so a task still
		// running doesn't use a singleton after the reset.
		com.gardaza.core.Singletons.awaitAsyncTasks();
		resetSingletons();
	}

	/**
	 * Polls the condition every 20 ms and runs the main looper's queued work between polls, so
	 * callbacks posted there can make it true; it fails with "timed out" after 30 seconds. The
	 * condition is checked before the deadline, so one that is already true returns at once.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Walks the tree depth-first, adding root before its children and the children in index order,
	 * and returns out. Callers can therefore pick views by their position in the layout.
	 */
	protected static <T extends View> ArrayList<T> views(View root, Class<T> type, ArrayList<T> out) {
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				views(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	/** Logs in through the login screen as a user would; returns the finished screen. */
	protected PIOAuthActivity login(String email, String password) throws Exception {
		return login(PIOAuthActivity.class, email, password);
	}

	/**
	 * The first two EditTexts in layout order are taken as email and password; get throws if there
	 * are fewer. Every button whose text equals the login label is clicked. The method returns
	 * without waiting for the login to finish.
	 */
	protected <T extends BaseAuthActivity> T login(Class<T> screen, String email, String password) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		final T activity = controller.get();
		View root = activity.getWindow().getDecorView();
		ArrayList<EditText> fields = views(root, EditText.class, new ArrayList<EditText>());
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		for (Button button : views(root, Button.class, new ArrayList<Button>()))
			if (button.getText().toString().equals(activity.getString(com.gardaza.R.string.login_btn_text)))
				button.performClick();
		return activity;
	}

	/** Settings > Sync */
	protected PageSync openSyncPage() {
		// The intent extra chooses the page. The PageSync is then reached through private fields
		// read by name: the swipe view's mContainer, its mPage, and that page's mAdapter. Renaming
		// any of them breaks this helper.
		settings = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", 6)).setup().get();
		Object container = ReflectionHelpers.getField(settings.getCurrentSwipeView(), "mContainer");
		return (PageSync) ReflectionHelpers.getField(ReflectionHelpers.getField(container, "mPage"), "mAdapter");
	}

	/** The menu of the account's row on Settings > Sync, then its item with the given label */
	public static void accountMenu(android.app.Activity settings, SyncAccount account, int label) {
		View root = settings.getWindow().getDecorView();
		// Advancing the main looper by 100 ms first runs work posted with delays up to that long,
		// before the rows are searched.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// Rows are matched by their simple class name and by the mId of their private mAccount.
		// Any SyncAccount with the same id therefore finds the row, whatever instance the row
		// holds.
		for (View row : views(root, View.class, new ArrayList<View>()))
			if (row.getClass().getSimpleName().equals("AccountView")
					&& ReflectionHelpers.<SyncAccount>getField(row, "mAccount").mId == account.mId)
				ReflectionHelpers.<View>getField(row, "mMenu").performClick();
		// After the row's menu click, every button under the decor view whose text matches the
		// label is clicked.
		for (Button item : views(root, Button.class, new ArrayList<Button>()))
			if (item.getText().toString().equals(settings.getString(label)))
				item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "Yes" on the dialog shown last */
	protected static void pressYes() {
		// Acts only on the most recently shown alert dialog. Idling afterwards lets the work
		// posted by the click run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SyncAccount loginAccount(String email, String password) throws Exception {
		final PIOAuthActivity activity = login(email, password);
		// The auth screen finishing marks the end of the login; only then is the stored account
		// read.
		waitFor(() -> activity.isFinishing());
		SyncPrefs.getInstance(app).invalidate();
		return SyncPrefs.getInstance(app).getISAccount();
	}

	/** Runs one sync of the account through SyncService, as "Sync now" does, and waits for its end. */
	protected SyncAccount sync(ServiceController<SyncService> service, final long accountId) throws Exception {
		// A one-element array lets the anonymous receiver set a flag that the lambda below reads;
		// a plain local variable couldn't be assigned from inside it.
		final boolean[] finished = { false };
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				finished[0] = true;
			}
		}, new android.content.IntentFilter(SyncService.ACTION_REPORT_FINISH));
		// These are the same extras that SyncSchedulingTest.startedSyncAccount checks on a sync
		// start. The command goes straight to the controller's service instead of through
		// startService.
		Intent intent = new Intent(app, SyncService.class).putExtra("serviceCommand", 2).putExtra("accountId", accountId);
		service.get().onStartCommand(intent, 0, 1);
		waitFor(() -> finished[0]);
		return account(accountId);
	}

	/** The next start of SyncService the app asked for, or null */
	protected Intent nextSyncServiceStart() {
		// Takes started-service intents from the shadow's queue, skipping those for other
		// services, until it reaches one for SyncService or the queue is empty. Each call consumes
		// what it returns, so a null result right after proves that no further SyncService start
		// was requested.
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(SyncService.class.getName()));
		return started;
	}

	protected SyncAccount account(long id) {
		// Invalidate drops what SyncPrefs holds, so the account is read as it was last stored, for
		// example by the service.
		SyncPrefs.getInstance(app).invalidate();
		return SyncPrefs.getInstance(app).getAccount(id);
	}
}
