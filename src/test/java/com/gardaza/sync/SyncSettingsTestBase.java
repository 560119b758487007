/*
 * Base for tests that add and sync accounts through Settings > Sync. setUpApp marks onboarding
 * done and the app purchased. The helpers open the page, pick a service from the add-account list,
 * press positive dialog buttons until a condition holds, and run one sync through SyncService
 * until its finish broadcast. Results are read back from SyncPrefs after invalidate, or from the
 * content provider with queryString and count. After each test, resetSingletons waits for async
 * tasks and then clears the static singletons, the Evernote session included.
 */
package com.gardaza.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.sync.net.SyncService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Opens Settings > Sync as a paying user and runs syncs through SyncService as "Sync now" does. */
public abstract class SyncSettingsTestBase {
	protected Application app;
	/**
	 * Set by openSyncPage; subclasses use it to deliver activity results and to open account
	 * menus.
	 */
	protected SettingsActivity settings;

	/** The app's database and settings singletons outlive a test's app: drop them after each test */
	@After
	public void resetSingletons() throws Exception {
		// Waiting comes first, so no async task still running uses a singleton after it is
		// dropped.
		com.gardaza.core.Singletons.awaitAsyncTasks();
		for (Class<?> c : new Class<?>[] { Prefs.class, SyncPrefs.class, com.gardaza.prefs.ThemePrefs.class,
				com.gardaza.prefs.AccountColorPrefs.class })
			ReflectionHelpers.setStaticField(c, "mSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.prefs.CalendarInfoCache.class, "msSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
		// EvernoteSession keeps its instance in sInstance; clearing it keeps one test's session
		// from reaching the next test.
		ReflectionHelpers.setStaticField(com.evernote.client.android.EvernoteSession.class, "sInstance", null);
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		Prefs.getInstance(app).onBoardComplete();
		Prefs.getInstance(app).setBoolean("appPurchased", true);
	}

	/**
	 * Polls the condition the same way PIOTestBase.waitFor does: every 20 ms, idling the main
	 * looper between polls, and failing after 30 seconds.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Settings > Sync */
	protected PageSync openSyncPage() {
		settings = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", 6)).setup().get();
		Object container = ReflectionHelpers.getField(settings.getCurrentSwipeView(), "mContainer");
		return (PageSync) ReflectionHelpers.getField(ReflectionHelpers.getField(container, "mPage"), "mAdapter");
	}

	/** "Add account", then the service at the given row of the list offered */
	protected void chooseNewAccount(PageSync page, int row) {
		// doAddAccount is private, so it is called by reflection. It shows a dialog whose ListView
		// lists the services, and performItemClick with row as both position and id picks one.
		ReflectionHelpers.callInstanceMethod(page, "doAddAccount");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** Presses the positive button of each dialog shown until done */
	protected static void pressPositiveUntil(Callable<Boolean> done) throws Exception {
		// Each poll clicks at most one button: that of the first dialog in the shown list that is
		// an AlertDialog, is still showing and has a visible positive button. A chain of dialogs
		// therefore gets one click per poll, with the main looper idled between polls, until done
		// is true or the 30-second timeout passes.
		waitFor(() -> {
			for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				// Dialogs that aren't AlertDialogs get null here and are passed over.
				View yes = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE) : null;
				if (d.isShowing() && yes != null && yes.getVisibility() == View.VISIBLE) {
					yes.performClick();
					break;
				}
			}
			return done.call();
		});
	}

	/**
	 * Depth-first order like PIOTestBase.views, but it builds a new list at each level and appends
	 * each child's list in turn.
	 */
	protected static <T extends View> java.util.ArrayList<T> views(View root, Class<T> type) {
		java.util.ArrayList<T> out = new java.util.ArrayList<>();
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	/**
	 * Returns the first match in depth-first order, root included, or null if there is none.
	 */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Returns the last account of the type in getAccounts order, or null if none has that type.
	 */
	protected SyncAccount lastAccount(int type) {
		SyncPrefs.getInstance(app).invalidate();
		SyncAccount found = null;
		for (SyncAccount a : SyncPrefs.getInstance(app).getAccounts())
			if (a.mType == type)
				found = a;
		return found;
	}

	/** One sync of the account through SyncService; waits for its end and returns the stored account */
	protected SyncAccount sync(final long accountId) throws Exception {
		final boolean[] finished = { false };
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				finished[0] = true;
			}
		};
		app.registerReceiver(r, new IntentFilter(SyncService.ACTION_REPORT_FINISH));
		// Each call creates a fresh service instance and hands it the command directly, without a
		// start.
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		service.onStartCommand(new Intent(app, SyncService.class).putExtra("serviceCommand", 2).putExtra("accountId", accountId), 0, 1);
		waitFor(() -> finished[0]);
		// Unregistering limits each receiver to its own sync, so receivers don't pile up across
		// calls.
		app.unregisterReceiver(r);
		SyncPrefs.getInstance(app).invalidate();
		return SyncPrefs.getInstance(app).getAccount(accountId);
	}

	/**
	 * Returns the column's value in the first row, or null when the query gives no cursor or no
	 * rows. where is raw SQL with no arguments, so callers quote values themselves.
	 */
	protected String queryString(android.net.Uri uri, String column, String where) {
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, null, null)) {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	protected int count(android.net.Uri uri, String where) {
		try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
			// A null projection returns all columns; only the row count is used, and a null cursor
			// counts as 0.
			return c == null ? 0 : c.getCount();
		}
	}
}
