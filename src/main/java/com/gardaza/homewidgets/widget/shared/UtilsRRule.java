/*
 * Converts between recurrence rules and their text form without the "RRULE:" prefix, for storage
 * and parsing.
 */
package com.gardaza.homewidgets.widget.shared;

import android.text.TextUtils;
import android.util.Log;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.RRule;

public class UtilsRRule {
	public static String rruleToString(RRule rrule) {
		if (rrule == null)
			return null;

		// Widens the until date to 23:59:59 of that day; this changes the passed rule.
		if (rrule.getUntil() != null) {
			DateValue until = rrule.getUntil();
			rrule.setUntil(new DateTimeValueImpl(until.year(),
					until.month(), until.day(), 23, 59, 59));
		}
		String s = rrule.toIcal();
		// Drops the six-character "RRULE:" prefix.
		return s.substring(6);
	}

	public static RRule stringToRRule(String rruleStr) {
		if (TextUtils.isEmpty(rruleStr))
			return null;
		try {
			// Restores the prefix; any parse failure is logged and returns null.
			return new RRule("RRULE:" + rruleStr);
		} catch (Exception e) {
			Log.w("InformantWidget", "Exception when parsing rule: " + rruleStr,
					e);
			return null;
		}
	}
}
