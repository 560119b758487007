package com.gardaza.provider;

/**
 * Helpers for the selection arguments of provider queries.
 */
public class QueryParameterUtils {

	/**
	 * Returns a new array with arg first, followed by the given arguments (which may be null).
	 */
	public static String[] insertSelectionArg(String[] selectionArgs, String arg) {
		if (selectionArgs == null) {
			return new String[] { arg };
		}
		String[] newArgs = new String[selectionArgs.length + 1];
		newArgs[0] = arg;
		System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
		return newArgs;
	}
}
