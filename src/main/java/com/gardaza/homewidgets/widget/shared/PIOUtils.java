/*
 * Converts between epoch milliseconds and fixed-layout timestamp strings, by default in GMT, and
 * turns a server icon held as three UTF-8 byte values into one device character.
 */
package com.gardaza.homewidgets.widget.shared;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PIOUtils {

	public static String dateToString(long millis) {
		return dateToString(millis, true);
	}

	public static String dateToString(long millis, boolean isUTC) {
		
		// Zero millis is treated as no date and yields null rather than the epoch.
		if(millis == 0)
			return null;

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		if(isUTC)
			format.setTimeZone( TimeZone.getTimeZone("GMT") );
		return format.format(new Date(millis));
	}

	public static long stringToDate(String s) {
		return stringToDate(s, true);
	}

	public static long stringToDate(String s, boolean isUTC) {

		Calendar c;
		if(isUTC)
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		else
			c = Calendar.getInstance();
		// Fields are read at fixed offsets, so for 2020-03-15T08:30:00Z the year is 2020, month 03
		// becomes Calendar index 2 and the day is 15; a string shorter than 10 characters returns
		// the calendar's current time.
		if (s.length() >= 10) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));

			if (s.length() > 10) {
				s = s.substring(10);
				// After the date is cut off, T08:30:00Z gives hour 08 at 1..3, minute 30 at 4..6
				// and second 00 at 7..9; a shorter rest keeps the time of day the calendar started
				// with.
				if (s.length() >= 9) {
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(1, 3)));
					c.set(Calendar.MINUTE, Integer.parseInt(s.substring(4, 6)));
					c.set(Calendar.SECOND, Integer.parseInt(s.substring(7, 9)));
				}
			}
		}
		return c.getTimeInMillis();
	}

	public static String iconServerToDevice(String serverIcon) {
		if (!TextUtils.isEmpty(serverIcon)) {
			if (serverIcon.length() == 1)
				return serverIcon; // was just converted
			else if (serverIcon.length() == 3) {
				// Ok so one character actually occupies 3 positions on the server and hence
				// the string length is 3.
				// 3 Positions need to be converted to integer and UTF-16 back to single character
				int a = (int) serverIcon.charAt(0), b = (int) serverIcon.charAt(1), c = (int) serverIcon.charAt(2);
				// Only a three-byte UTF-8 lead followed by two continuation bytes is decoded, for
				// example 0xE2 0x98 0x80 gives (0x2<<12)|(0x18<<6)|0x00 = 0x2600; anything else
				// returns null.
				if (((a & 0xE0) == 0xE0) && ((b & 0x80) == 0x80) && ((c & 0x80) == 0x80)) {
					char cnew = (char) (((a & 0xF) << 12) | ((b & 0x3F) << 6) | (c & 0x3F));
					char[] achSingle = new char[1];
					achSingle[0] = cnew;
					return new String(achSingle);
				}
			}
		}
		return null;
	}
}
