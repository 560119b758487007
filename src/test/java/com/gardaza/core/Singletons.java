package com.gardaza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new Application for each test, but all tests share one JVM: the app's
 * static singletons would keep the context (prefs files, database) of an earlier test. Tests clear
 * those of earlier applications first, as a fresh process would have none.
 */
public final class Singletons {
	private static final String[] CLASSES = { "com.gardaza.prefs.Prefs", "com.gardaza.prefs.ThemePrefs",
			"com.gardaza.prefs.SyncPrefs", "com.gardaza.prefs.RatioPrefs", "com.gardaza.prefs.TagFilterPrefs",
			"com.gardaza.prefs.TreeGroupPrefs", "com.gardaza.prefs.ContactColorPrefs", "com.gardaza.prefs.AccountColorPrefs",
			"com.gardaza.shared.Weather", "com.gardaza.shared.LocationService",
			"com.gardaza.shared.DaysAssist" };

	/** Drops the singletons that belong to another (earlier) application than app. */
	static void reset(android.content.Context app) {
		try {
			for (String name : CLASSES) {
				Class<?> type = Class.forName(name);
				for (Field field : type.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == type) {
						field.setAccessible(true);
						Object instance = field.get(null);
						if (instance != null && contextOf(instance) != app)
							field.set(null, null);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The next test's PIProvider is made at its app's first query (InformantApp.onCreate), before that test's @Before,
	 * and keeps the database helper it finds: tests drop it after each test, so that the provider and the app share one. */
	public static void resetDatabase() {
		org.robolectric.util.ReflectionHelpers.setStaticField(com.gardaza.provider.PIDatabaseHelper.class, "sSingleton", null);
	}

	/** Waits for the AsyncTasks the app has started: InformantApp's travel calendar sets a pref, a screen's
	 * CursorLoader (on the thread pool) queries the provider and a ModelLoader thread loads the tasks with the prefs; run
	 * after a test's reset, they make the prefs and database singletons again for that test's application, which the next
	 * test's app then starts with. */
	public static void awaitAsyncTasks() throws Exception {
		java.util.concurrent.FutureTask<Void> done = new java.util.concurrent.FutureTask<Void>(() -> null);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(60, java.util.concurrent.TimeUnit.SECONDS);
		for (long end = System.currentTimeMillis() + 60000; busy() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
	}

	private static boolean busy() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey().getName().equals("ModelLoader") && !java.util.Arrays.toString(thread.getValue()).contains("LinkedBlockingQueue.take"))
				return true; // loading, not waiting for its next request
		return false;
	}

	/** After each test: the next test's app starts without this one's singletons, as a fresh process would (its
	 * database, made at that start, keeps its default calendars in that app's prefs). */
	static void clear() throws Exception {
		awaitAsyncTasks();
		reset(null); // every one that holds a context
		resetDatabase();
	}

	private static Object contextOf(Object instance) throws IllegalAccessException {
		for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && android.content.Context.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					android.content.Context context = (android.content.Context) field.get(instance);
					return context == null ? null : context.getApplicationContext();
				}
			}
		}
		return null;
	}
}
