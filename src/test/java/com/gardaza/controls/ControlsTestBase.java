package com.gardaza.controls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the controls tests: an onboarded app and view lookups by shown text. */
public abstract class ControlsTestBase {
	protected Application app;
	protected Prefs prefs;

	@Before
	public void setUpApp() {
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		prefs = Prefs.getInstance(app);
		prefs.onBoardComplete();
		// pref writes reach the file 200 ms later; screens that read the file need them there
		idleFor(300);
	}

	/** The app's settings singletons outlive a test: each test starts with fresh ones (the database helper is
	 * dropped after each test, before the next test's PIProvider takes it). */
	public static void resetSingletons() {
		// Set at once rather than cleared, so a loader thread of the last test can't make one for
		// the old application in between.
		ReflectionHelpers.setStaticField(Prefs.class, "mSingleton", new Prefs(RuntimeEnvironment.getApplication()));
		for (Class<?> c : new Class<?>[] { com.gardaza.prefs.SyncPrefs.class, com.gardaza.prefs.ThemePrefs.class,
				com.gardaza.prefs.AccountColorPrefs.class })
			ReflectionHelpers.setStaticField(c, "mSingleton", null);
		ReflectionHelpers.setStaticField(com.gardaza.prefs.CalendarInfoCache.class, "msSingleton", null);
	}

	@After
	public void resetDatabase() throws Exception {
		com.gardaza.core.Singletons.awaitAsyncTasks();
		com.gardaza.core.Singletons.resetDatabase();
	}

	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's work due within ms milliseconds (animations, delayed posts). */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The first shown view under root whose text is text, or null. */
	public static TextView findText(View root, CharSequence text) {
		if (root instanceof TextView && root.isShown() && text.toString().equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView found = findText(g.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The first view of class cls under root other than skip, or null. */
	public static <T extends View> T find(View root, Class<T> cls, View skip) {
		if (cls.isInstance(root) && root != skip)
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), cls, skip);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The first view under root of class cls, or null. */
	public static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
