/*
 * Checks two ways from the main window into other screens: the tab bar's menu button opens a popup
 * whose Settings entry starts SettingsActivity, and the Tasks button first starts SignupActivity
 * and, once appLastPioExpiration is in the future, shows the task view instead.
 */
package com.gardaza.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.mainview.task.MainViewTask;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.sync.ui.signup.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenusTest extends ControlsTestBase {

	@Test
	public void mainMenuOpensAsPopupAndRunsItsCommand() {
		MainActivity main = startMain();
		View root = main.getWindow().getDecorView();
		TabBarEx tabs = find(root, TabBarEx.class);
		// The window can hold more than one TabBarEx. This moves to another one under the same
		// parent until its menu button is visible.
		while (tabs.getMenu().getVisibility() != View.VISIBLE)
			tabs = find(((View) tabs.getParent()), TabBarEx.class, tabs);
		tabs.getMenu().performClick();
		idle();
		View item = findText(root, main.getString(R.string.menu_settings));
		assertNotNull("menu shows Settings", item);
		item.performClick();
		idle();
		Intent started;
		// Skips started intents that have no component until the explicit one turns up.
		do {
			started = shadowOf(main).getNextStartedActivity();
		} while (started != null && started.getComponent() == null);
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void tasksTabNeedsSubscriptionThenShowsTasks() {
		MainActivity main = startMain();
		TabBarEx tabs = find(main.getWindow().getDecorView(), TabBarEx.class);
		while (tabs.getButton(MainActivity.BUTTON_TASK) == null)
			tabs = find(((View) tabs.getParent()), TabBarEx.class, tabs);
		tabs.getButton(MainActivity.BUTTON_TASK).performClick();
		idle();
		// Before any expiry is set, the Tasks button starts SignupActivity for a result.
		assertEquals(SignupActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// With the expiry one day ahead, the same button swaps in MainViewTask instead.
		prefs.setLong("appLastPioExpiration", System.currentTimeMillis() + 86400000L);
		tabs.getButton(MainActivity.BUTTON_TASK).performClick();
		idle();
		assertEquals(MainViewTask.class, main.getMainView().getClass());
	}
}
