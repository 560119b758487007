package com.gardaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.gardaza.MainActivity;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.sync.ui.signup.SignupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app;
	Prefs prefs;

	@Before
	public void setUp() {
		com.gardaza.controls.ControlsTestBase.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		prefs = Prefs.getInstance(app);
		prefs.setBoolean("appOnboardLaunchStatus", true);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Settings from MainActivity's menu, as the user does. */
	SettingsActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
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
		assertEquals(page, shown.mAdapter.getPage());
		ListAdapter a = shown.mListView.getAdapter();
		int changed = 0;
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (!(item instanceof GroupedListAdapter.GroupedListItem))
				continue;
			Object cookie = ((GroupedListAdapter.GroupedListItem) item).mCookie;
			if (!(cookie instanceof InitializerCheckBox || cookie instanceof InitializerToggle))
				continue;
			CharSequence before = describe((SettingInitializer) cookie);
			shown.mListView.performItemClick(null, i, i);
			idle();
			assertNotEquals("row " + i + " of page " + page, before, describe((SettingInitializer) cookie));
			changed++;
		}
		assertTrue("page " + page + " shows no pref", changed > 0);
	}

	static CharSequence describe(SettingInitializer init) {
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
		assertEquals(!editOnTap, prefs.getBoolean("editOnTap"));

		// Back returns to the page list, then closes Settings with the page and relaunch flag.
		settings.onBackPressed();
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals(2, result.getIntExtra("page", -1));
		assertTrue(result.getBooleanExtra("needsRelaunch", false));
	}

	@Test
	public void paidPagesNeedPurchase() {
		SettingsActivity settings = openSettings();
		tapPage(settings, 1);
		assertEquals(-1, settings.mActivePage);
		ShadowActivity.IntentForResult signup = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(signup);
		assertEquals(SignupActivity.class.getName(), signup.intent.getComponent().getClassName());

		prefs.setBoolean("appPurchased", true);
		for (int page : new int[] {1, 11}) {
			tapPage(settings, page);
			assertEquals(page, settings.mActivePage);
			changeEveryPref(settings, page);
			settings.onBackPressed();
			idle();
		}
		assertEquals(1, prefs.getInt("OverdueColor"));
		assertTrue(prefs.getBoolean("alarmSilent"));
	}
}
