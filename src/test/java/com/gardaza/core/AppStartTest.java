/*
 * Robolectric tests of process start and a new user's first launch. setUp resets Singletons for
 * the application before each test and tearDown clears them, so no state carries between tests.
 * One test counts the widget update receivers registered at start. The other follows a new user
 * from MainActivity through onboarding and a skipped sign-up to a live main screen. Because
 * onboarding completes on a background task, it polls the main looper rather than idling once.
 */
package com.gardaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gardaza.InformantApp;
import com.gardaza.MainActivity;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.onboard.OnBoardActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.sync.ui.signup.SignupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Singletons.reset(app);
	}

	@After
	public void tearDown() throws Exception {
		Singletons.clear();
	}

	@Test
	public void appStartsAndRegistersWidgetReceivers() {
		assertTrue(app instanceof InformantApp);
		int updateReceivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof InformantWidgetProvider.UpdateReceiver)
				updateReceivers++;
		}
		// Only InformantWidgetProvider.UpdateReceiver instances are counted, and exactly six must
		// be registered; receivers of other types are ignored.
		assertEquals(6, updateReceivers);
	}

	@Test
	public void newUserIsOnboardedAndReachesMainScreen() throws Exception {
		// a new user's first start is sent to onboarding
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// A new user's MainActivity finishes at once; it is taken through pause, stop and destroy
		// before the next started intent is read.
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OnBoardActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<OnBoardActivity> onboard = Robolectric.buildActivity(OnBoardActivity.class, next).setup();
		onboard.get().onSwipeOutAtEnd();
		// the onboarding completes in a background task; wait for the sign-up it then opens
		ShadowActivity.IntentForResult signup = null;
		// Polls up to 3000 times with 10 ms sleeps, about 30 s in all, idling the main looper each
		// pass so work posted back by the background task runs. Started activities other than
		// SignupActivity are passed over.
		for (int i = 0; i < 3000 && signup == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(onboard.get()).getNextStartedActivityForResult();
			if (started != null && SignupActivity.class.getName().equals(started.intent.getComponent().getClassName()))
				signup = started;
		}
		assertNotNull(signup);
		assertEquals(SignupActivity.class.getName(), signup.intent.getComponent().getClassName());
		// the live prefs (which MainActivity reads) know that onboarding is done
		assertTrue(Prefs.getInstance(app).getBoolean("appOnboardLaunchStatus"));

		// the user skips the sign-up and lands on the main screen
		shadowOf(onboard.get()).receiveResult(signup.intent, Activity.RESULT_CANCELED, null);
		// A RESULT_CANCELED from sign-up counts as skipping it; other activities may be queued
		// first, so the queue is drained until the MainActivity intent turns up.
		Intent main = shadowOf(app).getNextStartedActivity();
		while (main != null && !MainActivity.class.getName().equals(main.getComponent().getClassName()))
			main = shadowOf(app).getNextStartedActivity();
		assertNotNull(main);
		assertTrue(onboard.get().isFinishing());

		// Built from the intent onboarding sent, now that onboarding is recorded, MainActivity
		// stays open and has a main view.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		assertFalse(controller.get().isFinishing());
		assertNotNull(controller.get().getMainView());
		controller.pause().stop().destroy();
	}
}
