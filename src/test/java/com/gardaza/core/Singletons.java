package com.gardaza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new Application for each test, but all tests share one JVM: the app's
 * static singletons would keep the context (prefs files, database) of an earlier test. Tests clear
 * them first, as a fresh process would have them.
 */
final class Singletons {
	private static final String[] CLASSES = { "com.gardaza.prefs.Prefs", "com.gardaza.prefs.ThemePrefs",
			"com.gardaza.prefs.SyncPrefs", "com.gardaza.prefs.RatioPrefs", "com.gardaza.prefs.TagFilterPrefs",
			"com.gardaza.prefs.TreeGroupPrefs", "com.gardaza.prefs.ContactColorPrefs", "com.gardaza.prefs.AccountColorPrefs",
			"com.gardaza.provider.PIDatabaseHelper", "com.gardaza.shared.Weather", "com.gardaza.shared.LocationService",
			"com.gardaza.shared.DaysAssist" };

	static void reset() {
		try {
			for (String name : CLASSES) {
				Class<?> type = Class.forName(name);
				for (Field field : type.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == type) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
