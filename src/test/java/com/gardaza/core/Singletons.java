package com.gardaza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new Application for each test, but all tests share one JVM: the app's
 * static singletons would keep the context (prefs files, database) of an earlier test. Tests clear
 * those of earlier applications first, as a fresh process would have none.
 */
final class Singletons {
	private static final String[] CLASSES = { "com.gardaza.prefs.Prefs", "com.gardaza.prefs.ThemePrefs",
			"com.gardaza.prefs.SyncPrefs", "com.gardaza.prefs.RatioPrefs", "com.gardaza.prefs.TagFilterPrefs",
			"com.gardaza.prefs.TreeGroupPrefs", "com.gardaza.prefs.ContactColorPrefs", "com.gardaza.prefs.AccountColorPrefs",
			"com.gardaza.provider.PIDatabaseHelper", "com.gardaza.shared.Weather", "com.gardaza.shared.LocationService",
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
