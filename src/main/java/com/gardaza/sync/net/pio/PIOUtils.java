/*
 * Conversion helpers for Informant data: dates to and from the server's text form, three-character
 * icon strings into one character, and a map from event id to its list of tag values read from
 * event extended properties. Every method is static and keeps no state.
 */
package com.gardaza.sync.net.pio;

import android.database.Cursor;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.shared.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class PIOUtils {

	/**
	 * Date in UTC.
	 */
	public static String dateToString(long milliseconds) {
		// Zero is treated as no date and yields null.
		if (milliseconds == 0)
			return null;
		return dateToString(milliseconds, true);
	}

	public static String dateToString(long milliseconds, boolean gmt) {
		if (milliseconds == 0)
			return null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", Locale.US);
		// With gmt false the device's default time zone is used; the pattern writes a literal Z in
		// both cases.
		if (gmt)
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(milliseconds));
	}
	
	/**
	 * GMT time.
	 */
	public static long stringToDate(String dateString) {
		return stringToDate(dateString, true);
	}
	
	public static long stringToDate(String string, boolean gmt) {
		Calendar c;
		if (gmt)
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		else
			c = Calendar.getInstance();
		
		// Fields are read at fixed offsets: year 0-4, month 5-7, day 8-10, then hour, minute and
		// second at 11-13, 14-16 and 17-19 of the full string. A string shorter than 10 returns
		// the current time, and a date-only string keeps the current time of day, since only
		// milliseconds are cleared.
		if (string.length() >= 10) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.YEAR, Integer.parseInt(string.substring(0, 4)));
			// Calendar months are zero-based, so 05 becomes 4.
			c.set(Calendar.MONTH, Integer.parseInt(string.substring(5, 7)) - 1);
			c.set(Calendar.DATE, Integer.parseInt(string.substring(8, 10)));

			if (string.length() > 10) {
				string = string.substring(10);
				if (string.length() >= 9) {
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(string.substring(1, 3)));
					c.set(Calendar.MINUTE, Integer.parseInt(string.substring(4, 6)));
					c.set(Calendar.SECOND, Integer.parseInt(string.substring(7, 9)));
				}
			}
		}
		return c.getTimeInMillis();
	}
	
	/**
	 * Converts Informant's icon string into a char string usable by Android.
	 * A three-character icon string holds the three UTF-8 bytes of a single
	 * character, each read as a separate character; these are decoded back
	 * into that one character.
	 */
	public static String iconServerToDevice(String deviceString) {
		if (TextUtils.isEmpty(deviceString))
			return null;
		
		// A single character is already decoded
		if (deviceString.length() == 1)
			return deviceString;
		
		// Trim off extra parts of the bits
		if (deviceString.length() == 3) {
			int b1 = deviceString.charAt(0);
			int b2 = deviceString.charAt(1);
			int b3 = deviceString.charAt(2);
			
			// Sanity checks
			if ((b1 & 0xE0) == 0xE0 && (b2 & 0x80) == 0x80 && (b3 & 0x80) == 0x80) {
				char charArray[] = new char[1];
				charArray[0] = (char) ((((b1 & 0xF) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F)));
				return new String(charArray);
			}
		}

		return null;
	}
	
	/**
	 * Reads every extended property with the tags name and maps its event id to the parsed value
	 * list; empty values are left out, a null cursor yields an empty map, and a later row for the
	 * same event id replaces an earlier one.
	 */
	public static HashMap<Long, ArrayList<Long>> buildEventTagIndex(PIOSyncEngine engine) {
		HashMap<Long, ArrayList<Long>> index = new HashMap<Long, ArrayList<Long>>();
		
		Cursor c = engine.mCtx.getContentResolver().query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
				new String[] {
					"event_id",
					"value"
				},
				"name=?",
				new String[] {
					"com.gardaza.tags"
				}, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String data = c.getString(1);
				
				if (!TextUtils.isEmpty(data)) {
					index.put(id, Utils.stringToList(data));
				}
			}
			c.close();
		}
		
		return index;
	}
}
