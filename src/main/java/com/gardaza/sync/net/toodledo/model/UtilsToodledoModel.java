/*
 * Helpers for Toodledo JSON fields, treating "0" as no id and converting times between JSON
 * seconds and in-code milliseconds. Read failures fall back to null or to a given default, and
 * write failures are ignored.
 */
package com.gardaza.sync.net.toodledo.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class UtilsToodledoModel {

	/**
	 * Returns null both for a missing field and for "0".
	 */
	public static String getUid(JSONObject json, String fldName) {
		String sItem = null;
		try {
			sItem = json.getString(fldName);
			if (sItem.equals("0"))
				sItem = null;
		} catch (Exception e) {
		}
		return sItem;
	}

	/**
	 * Empty or null ids are written as "0", the inverse of getUid.
	 */
	public static void setUid(JSONObject json, String fldName, String uid) {
		try {
			if (TextUtils.isEmpty(uid))
				json.put(fldName, "0");
			else
				json.put(fldName, uid);
		} catch (Exception e) {
		}
	}

	/**
	 * The stored seconds are multiplied by 1000; for example 1,500 becomes 1,500,000.
	 */
	public static long getDate(JSONObject json, String fldName, long defaultReturnValue) {
		return getLong(json, fldName, defaultReturnValue) * 1000L;
	}

	public static void setDate(JSONObject json, String fldName, long value) {
		try {
			// Integer division drops the sub-second part: 1,999 ms is written as 1.
			json.put(fldName, value / 1000L);
		} catch (Exception e) {
		}
	}

	/**
	 * Any read failure, such as a missing key or a non-numeric value, returns the default.
	 */
	public static long getLong(JSONObject json, String fldName, long defaultReturnValue) {
		try {
			return json.getLong(fldName);
		} catch (Exception e) {
		}
		return defaultReturnValue;
	}

}
