/*
 * Date helpers for the home widgets: they convert between epoch milliseconds, Julian day numbers,
 * weekdays and minutes of the day, and turn these into localized labels, date ranges and short
 * clock strings. Most methods build a throwaway android.text.format.Time in the default zone and
 * read or normalize its fields. Locale-dependent formats, the today/yesterday/tomorrow labels and
 * the weekday and month name tables are static. The format fields are filled lazily on first use,
 * and the name tables are filled once when the class loads. Week-start and working-day rules come
 * from per-source widget preferences.
 */
package com.gardaza.homewidgets.widget.shared;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtilsDate {
	/**
	 * Maps a Julian day number to a weekday with Sunday = 0, matching Time; for example 2440588
	 * gives (2440589 % 7) = 4, Thursday.
	 */
	public static int julianDayToWeekday(int julianDay) {
		return (julianDay + 1) % 7;
	}

    /**
     * Takes a zero-based month. For year 2000, month 0, day 1: y2 = 1999, m2 = 14, A = 730134, B =
     * 428, so jd2 = 2451558; the Gregorian step gives C = 19 and D = 4, which yields 2451545.
     */
    public static int getJDFromYearMonthDay(int year, int month, int day) {
        // Julian day number of a calendar date
    	month++; // month is zero based
    	int A, B, C, D;
        int y2;
        double m2;
        // Moves negative years up by one, since the count has no year zero.
        if (year < 0) {
        	y2 = year + 1;
        } else {
        	y2 = year;
        }
        // January and February are counted as months 13 and 14 of the previous year, so the leap
        // day falls at the end of the counted year.
        if (month > 2) {
        	m2 = month + 1;;
        } else {
        	y2--;
        	m2 = month + 13;
        }
        A = (int) Math.floor(365.25 * y2);
        B = (int) Math.floor(30.6001 * m2);
        double jd2 = (double)A + (double)B + (double)day + 1720995.0;
        // Compares dates as one ordinal, day + (month + year*12)*31, against the cutover date;
        // month is one-based here after the increment.
        if (day + (month + year*12)*31 >= ((15 + (10 + 1582*12)*31))){
            // Gregorian calendar correction from 15 October 1582 on
            C = (int)(0.01 * y2);
            D = (int)(0.25 * C);
            jd2 += 2 - C + D;
        }
        return (int) jd2;
    }

    /**
     * Midnight at the start of the current local day, in epoch milliseconds; toMillis(true) works
     * out daylight saving from the fields rather than from isDst.
     */
    public static long getToday() {
    	Time time = new Time();
    	time.setToNow();
    	time.hour = 0;
    	time.minute = 0;
    	time.second = 0;
    	return time.toMillis(true);
    }

	/**
	 * The default zone's offset at that instant is turned into seconds for Time.getJulianDay, so
	 * the day boundary is local midnight.
	 */
	public static int getJulianDay(long dateInMillis) {
	    TimeZone tz = TimeZone.getDefault();
	    int offset = tz.getOffset(dateInMillis);
	        int julianDay = Time.getJulianDay(dateInMillis, offset/1000);
	        return julianDay;
	}

	/**
	 * Returns local midnight of the given Julian day.
	 */
	public static long julianDayToDate(int julianDay) {
		Time time = new Time();
		time.setJulianDay(julianDay);
		long utc = time.toMillis(true);
		return utc;
	}
	public static int dateToWeekday(long date) {
		Time tempTime = new Time();
		tempTime.set(date);
		return tempTime.weekDay;
	}
	/**
	 * Minutes since local midnight, for example 14:30 gives 870; a date of 0 is treated as absent
	 * and gives 0.
	 */
	public static int computeMinutes(long date) {
		if (date == 0) {
			return 0;
		}
		Time startTime = new Time();
		startTime.set(date);
		return startTime.hour * 60 + startTime.minute;
	}

	// Date format helpers
	public static void initDayNames(Context context) {
		if (sToday == null) {
			sToday = context.getString(R.string.label_today);
		}
		if (sYesterday == null) {
			sYesterday = context.getString(R.string.label_yesterday);
		}
		if (sTomorrow == null) {
			sTomorrow = context.getString(R.string.label_tomorrow);
		}
	}

	/**
	 * Returns null for any day that is not today, yesterday or tomorrow, so callers must supply
	 * their own fallback.
	 */
	public static String getDayName(Context context, int julianDay, int todayJulianDay) {

		initDayNames(context);

		String name;

		if (julianDay == todayJulianDay) {
			name = sToday;
		} else if (julianDay == todayJulianDay - 1) {
			name = sYesterday;
		} else if (julianDay == todayJulianDay + 1) {
			name = sTomorrow;
		} else {
			name = null;
		}

		return name;
	}

	public static String formatDayName(Context context, long date) {
		return formatDayName(context, date, true);
	}

	/**
	 * Uses the abbreviated weekday from WEEKDAY_3, which the static initializer fills with names
	 * in the default locale, and adds it after the relative label when printWeekDay is set.
	 */
	public static String formatDayName(Context context, long date, boolean printWeekDay) {
		initDayNames(context);

		int weekday = dateToWeekday(date);
		String day = WEEKDAY_3[weekday];
		String name = "";
		if (DateUtils.isToday(date)) {
			name = sToday;
			if (printWeekDay) {
				name += ", "+day;
			}
		} else if (isYesterday(date)){
			name = sYesterday;
			if (printWeekDay) {
				name += ", "+day;
			}
		} else if (isTomorrow(date)){
			name = sTomorrow;
			if (printWeekDay) {
				name += ", "+day;
			}
		} else {
			name = day;
		}
		return name;
	}

	/**
	 * Days beyond tomorrow or before yesterday fall back to the short date without the year.
	 */
	public static String formatDayName(Context context, long date, int julianDay, int todayJulianDay) {
		initDayNames(context);

		String name = null;

		if (julianDay == todayJulianDay) {
			name = sToday;
		} else if (julianDay == todayJulianDay - 1) {
			name = sYesterday;
		} else if (julianDay == todayJulianDay + 1) {
			name = sTomorrow;
		} else {
			name = dateToMonthDay(context, date);
		}

		return name;
	}

	public static String formatLongDayName(Context context, long date, int julianDay, int todayJulianDay) {
		initDayNames(context);

		String name = null;

		if (julianDay == todayJulianDay) {
			name = sToday;
		} else if (julianDay == todayJulianDay - 1) {
			name = sYesterday;
		} else if (julianDay == todayJulianDay + 1) {
			name = sTomorrow;
		} else {
			name = dateToLongMonthDay(context, date);
		}

		return name;
	}

	/**
	 * dayTitle is indexed by julianDayToWeekday, so it must hold seven names starting with Sunday.
	 */
	public static String formatDayName(Context context, int julianDay, int todayJulianDay, String[] dayTitle) {
		initDayNames(context);

		int weekday = julianDayToWeekday(julianDay);
		String day = dayTitle[weekday];
		String name = null;

		if (julianDay == todayJulianDay) {
			name = sToday+ ", "+day;
		} else if (julianDay == todayJulianDay - 1) {
			name = sYesterday + ", "+day;
		} else if (julianDay == todayJulianDay + 1) {
			name = sTomorrow + ", "+day;
		} else {
			name = day;
		}

		return name;
	}

	public static int getTodayJulianDay() {
	    return getJulianDay(System.currentTimeMillis());
	}

	/**
	 * The time format follows the system's 12/24-hour setting as read on the first call.
	 */
	public static String dateToHoursMinutesStr(Context context, long date) {
		if (m_hoursMinutesFormat == null) {
			m_hoursMinutesFormat = (SimpleDateFormat)android.text.format.DateFormat.getTimeFormat(context);
		}

		return m_hoursMinutesFormat.format(date);
	}

	/**
	 * Clears the time of day in local time; normalize(true) returns the resulting milliseconds.
	 */
	public static long truncateDate(long date) {
		Time time = new Time();
		time.set(date);
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		date = time.normalize(true);
		return date;
	}

	/**
	 * Overflow of monthDay is rolled into the month and year by normalize, so day 31 of a month
	 * plus 1 lands on day 1 of the next month at the same local clock time.
	 */
	public static long addDays(long date, int days) {
		Time time = new Time();
		time.set(date);
		time.monthDay+=days;
		date = time.normalize(true);
		return date;
	}
	/**
	 * A date is tomorrow when one day earlier is today; isYesterday shifts the other way.
	 */
	public static boolean isTomorrow(long date){
		return DateUtils.isToday(addDays(date, -1));
	}
	public static boolean isYesterday(long date){
		return DateUtils.isToday(addDays(date, 1));
	}

	public static String dateToMonthYear(long date) {
		return new SimpleDateFormat("MMM, yyyy").format(date);
	}

	public static String dateToMediumString(Context context, long date) {
		if (msMediumDateFormat == null) {
			msMediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);			
		}
		
		return msMediumDateFormat.format(new Date(date));
	}

	/**
	 * Builds the medium pattern of the default locale with the year removed, once, and caches it.
	 */
	public static String dateToMediumNoYearString(Context context, long date) {
		if (msMediumDateNoYearFormat == null) {
    		SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM);
    		String datePattern = cutYear(dateFormat.toPattern());
    		msMediumDateNoYearFormat = new SimpleDateFormat(datePattern);
		}

		return msMediumDateNoYearFormat.format(new Date(date));
	}

	public static String dateToMonthDay(Context context, long date) {
		if (msMonthDayDateFormat == null) {
	        SimpleDateFormat dateFormat = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(context);
	        String datePattern = cutYear(dateFormat.toPattern());
			msMonthDayDateFormat = new SimpleDateFormat(datePattern);
		}
		
		return msMonthDayDateFormat.format(new Date(date));       	
	}

	/**
	 * Strips a leading or trailing year field and its one adjacent separator, then trailing dots
	 * and commas. For example "MMM d, yyyy" becomes "MMM d,", then "MMM d", and "yyyy-MM-dd"
	 * becomes "MM-dd". A year in the middle of the pattern is left as it is.
	 */
	private static String cutYear(String datePattern) {
		if (datePattern.endsWith("yyyy")) {
			datePattern = datePattern.substring(0, datePattern.length() - 5);
		} else if (datePattern.endsWith("yy")) {
			datePattern = datePattern.substring(0, datePattern.length() - 3);
		} else if (datePattern.endsWith("y")) {
			datePattern = datePattern.substring(0, datePattern.length() - 2);
		} else if (datePattern.startsWith("yyyy")) {
			datePattern = datePattern.substring(5);
		} else if (datePattern.startsWith("yy")) {
			datePattern = datePattern.substring(3);
		} else if (datePattern.startsWith("y")) {
			datePattern = datePattern.substring(2);
		}
		
		datePattern = datePattern.trim();
		
		while (datePattern.endsWith(".") || datePattern.endsWith(",")) {
			datePattern = datePattern.substring(0, datePattern.length() - 1);
		}
		
		datePattern = datePattern.trim();

		return datePattern;
	}

	/**
	 * Same year stripping as dateToMonthDay, but applied to the user's long date format.
	 */
	public static String dateToLongMonthDay(Context context, long date) {
		if (msLongMonthDayDateFormat == null) {
	        SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(context);
	        String datePattern = cutYear(dateFormat.toPattern());
	        msLongMonthDayDateFormat = new SimpleDateFormat(datePattern);
		}

		return msLongMonthDayDateFormat.format(new Date(date));
	}

	public static String dateToShortString(Context context, long date) {
		if (msShortDateFormat == null) {
			msShortDateFormat = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(context);
		}
				
		return msShortDateFormat.format(new Date(date));
	}

	public static String formatDateRange(Context context, long startMillis, long endMillis) {
		StringBuilder b = new StringBuilder();
		formatDateRange(b, context, startMillis, endMillis);
		return b.toString();
	}

	public static String jDayToMonthName(int jDay) {
		long date = julianDayToDate(jDay);
		Time tempTime = new Time();
		tempTime.set(date);
		return getMonthName(tempTime.month);
	}

	/**
	 * Within one year, the end date without its year is inserted right after the start's no-year
	 * text inside the full medium string, so a "MMM d, yyyy" style gives "start-end, year". This
	 * depends on the no-year text appearing inside the full string. Across years, both full medium
	 * strings are joined with "-".
	 */
	public static void formatDateRange(StringBuilder b, Context context, long startMillis, long endMillis) {
		Time startTime = new Time();
		startTime.set(startMillis);
		Time endTime = new Time();
		endTime.set(endMillis);

		if (startTime.year == endTime.year) {
			String startDate = dateToMediumNoYearString(context, startMillis);
			String endDate = dateToMediumNoYearString(context, endMillis);

			String dateStr = dateToMediumString(context, startMillis);
			int insertInd = dateStr.indexOf(startDate)+startDate.length();
			b.append(dateStr.substring(0, insertInd));
			b.append("-");
			b.append(endDate);
			b.append(dateStr.substring(insertInd));
		} else {
			b.append(dateToMediumString(context, startMillis));
			b.append("-");
			b.append(dateToMediumString(context, endMillis));
		}
	}

	/**
	 * Preference value 0 means Sunday and 2 means Saturday; any other value, including a missing
	 * one read as another number, means Monday.
	 */
	public static int getFirstDayOfWeek(Context context, int source) {
		int firstDayOfTheWeek = InformantWidgetProvider.getIntPref(context, source, "calendarWeekStart");
		if (firstDayOfTheWeek == 0) {
			// Sunday
			firstDayOfTheWeek = Time.SUNDAY;
		} else if (firstDayOfTheWeek == 2) {
			// Saturday
			firstDayOfTheWeek = Time.SATURDAY;
		} else {
			// Monday
			firstDayOfTheWeek = Time.MONDAY;
		}

		return firstDayOfTheWeek;
	}

	/**
	 * Steps back one day at a time until the configured first weekday, so at most six steps; each
	 * step reads the preference again.
	 */
	public static int getJulianFirstDayOfWeek(int julianDay, Context context, int source) {
		long date = julianDayToDate(julianDay);

		while (!isFirstWeekDay(date, context, source)) {
			julianDay--;
			date = julianDayToDate(julianDay);
		}

		return julianDay;
	}

	public static int getWeekday(long date) {		
		Time tempTime = new Time();
		tempTime.set(date);
		return tempTime.weekDay;
	}

	public static int getMonthDay(long date) {		
		Time tempTime = new Time();
		tempTime.set(date);
		return tempTime.monthDay;
	}    

	public static String getTimeZone(Context context, Runnable cacheFinishedCallback) {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Reads the instant's fields as UTC, then reads the same wall-clock fields in tz, so midnight
	 * UTC of an all-day event becomes midnight in tz. A passed Time is overwritten and left with
	 * tz as its zone.
	 */
	public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String tz) {
		if (recycle == null) {
			recycle = new Time();
		}
		recycle.timezone = Time.TIMEZONE_UTC;
		recycle.set(utcTime);
		recycle.timezone = tz;
		return recycle.normalize(true);
	}

	/**
	 * The reverse of convertAlldayUtcToLocal: local wall-clock fields are reread as UTC.
	 */
	public static long convertAlldayLocalToUTC(Time recycle, long localTime, String tz) {
		if (recycle == null) {
			recycle = new Time();
		}
		recycle.timezone = tz;
		recycle.set(localTime);
		recycle.timezone = Time.TIMEZONE_UTC;
		return recycle.normalize(true);
	}
	/**
	 * Converts the fields to GMT wall-clock time and then reads them back in the original zone,
	 * shifting the instant by the local offset; in a zone two hours ahead, 10:00 local comes back
	 * as 08:00 local.
	 */
	public static long toGMT(long time) {
		Time utcTime = new Time();
		utcTime.set(time);

		String origTz = utcTime.timezone;
		utcTime.switchTimezone("GMT");
		utcTime.timezone = origTz;

		return utcTime.toMillis(true);
	}

	/**
	 * With skipZeroMinutes off, minutes and an AM/PM suffix are always written: 870 gives "14:30"
	 * in 24-hour mode or "2:30PM" in 12-hour mode, and 0 gives "12:00AM". With it on, the compact
	 * form is used.
	 */
	public static void minutesToTimeString(boolean is24Hours, SpannableStringBuilder b, int minutes, boolean skipZeroMinutes) {
		if (skipZeroMinutes) {
			minutesToTimeString(is24Hours, b, minutes);
		} else {
			int hours = minutes / 60; 

			if (is24Hours) {
				b.append(String.format("%02d", hours));
			} else {
				// In 12-hour mode hour 0 and hour 12 both show as 12.
				int showHours = hours % 12;
				if (showHours == 0) {
					b.append("12");
				} else {
					b.append(Integer.toString(showHours));
				}
			}
			b.append(String.format(":%02d", minutes%60));
			if (!is24Hours) {
				b.append(hours < 12 ? "AM" : "PM");
			} 
		}
	}

	public static void minutesToTimeString(boolean is24Hours, SpannableStringBuilder b, int minutes) {
		int hours = minutes / 60; 

		if (is24Hours) {
			b.append(String.format("%02d", hours));
		} else {
			int showHours = hours % 12;
			if (showHours == 0) {
				b.append("12");
			} else {
				b.append(Integer.toString(showHours));
			}
		}
		int minute = minutes%60;
		// The compact form drops ":00" and uses "a"/"p", so 540 gives "9a" and 870 gives "2:30p".
		if (minute != 0) {
			b.append(String.format(":%02d", minute));
		}
		if (!is24Hours) {
			b.append(hours < 12 ? "a" : "p");
		} 
	}

	public static String minutesToTimeString(boolean is24Hours, int minutes) {
		StringBuilder b = new StringBuilder();
		int hours = minutes / 60; 

		if (is24Hours) {
			b.append(String.format("%02d", hours));
		} else {
			int showHours = hours % 12;
			if (showHours == 0) {
				b.append("12");
			} else {
				b.append(Integer.toString(showHours));
			}
		}
		int minute = minutes%60;
		if (minute != 0) {
			b.append(String.format(":%02d", minute));
		}
		if (!is24Hours) {
			b.append(hours < 12 ? "a" : "p");
		} 

		return b.toString();
	}

	public static void minutesToLongTimeString(boolean is24Hours, SpannableStringBuilder b, int minutes) {
		int hours = minutes / 60; 

		if (is24Hours) {
			b.append(String.format("%02d", hours));
		} else {
			int showHours = hours % 12;
			if (showHours == 0) {
				b.append("12");
			} else {
				b.append(Integer.toString(showHours));
			}
		}
		b.append(String.format(":%02d", minutes%60));
		if (!is24Hours) {
			b.append(hours < 12 ? " AM" : " PM");
		}
	}

	public static boolean isFirstWeekDay(long date, Context context, int source) {
		int dateWeekDay = dateToWeekday(date);
		int firstWeekDay = getFirstDayOfWeek(context, source);
		return dateWeekDay == firstWeekDay;
	}

	/**
	 * Finds the first weekday's index and takes the day six places after it, wrapping around: a
	 * Monday start gives (1 + 6) % 7 = 0, Sunday.
	 */
	public static boolean isLastWeekDay(long date, Context context, int source) {
		int dateWeekDay = dateToWeekday(date);
		int[] weekDays = new int[]{Time.SUNDAY,
				Time.MONDAY,
				Time.TUESDAY,
				Time.WEDNESDAY,
				Time.THURSDAY,
				Time.FRIDAY,
				Time.SATURDAY}; 

		int firstWeekDay = getFirstDayOfWeek(context, source);
		int index = 0;
		for (int i=0; i<weekDays.length; i++) {
			if (weekDays[i] == firstWeekDay) {
				index = i;
				break;
			}
		}
		int lastWeekDay = weekDays[(index + 6) % 7];
		return dateWeekDay == lastWeekDay;
	}

	public static long addMonthToDate(long date) {
		return addMonthsToDate(date, 1);
	}

	/**
	 * Month overflow is normalized, so adding one month to day 31 when the next month has 30 days
	 * lands on day 1 of the month after that.
	 */
	public static long addMonthsToDate(long date, int months) {
		Time time = new Time();
		time.set(date);
		time.month+=months;
		date = time.normalize(true);
		return date;
	}

	public static int dateToDayOfTheMonth(long date) {
		Time time = new Time();
		time.set(date);
		return time.monthDay;
	}

	/**
	 * Looks up the per-source working flag for the weekday; a value outside Sunday to Saturday
	 * returns false.
	 */
	public static boolean isWorking(Context context, int source, int weekDay) {
		switch (weekDay) {
		case Time.SUNDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workSunday");
		case Time.MONDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workMonday");
		case Time.TUESDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workTuesday");
		case Time.WEDNESDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workWednesday");
		case Time.THURSDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workThursday");
		case Time.FRIDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workFriday");
		case Time.SATURDAY:
			return InformantWidgetProvider.getBooleanPref(context, source, "workSaturday");
		}

		return false;
	}

	public static long getMillisFromDayStart() {
		Time today = new Time();
		today.setToNow();
		// The 1000L multiplier makes the product a long.
		long millis = (today.hour * 3600 + today.minute * 60 + today.second) * 1000L;
		return millis;
	}

	/**
	 * Returns fixed strings per format; nothing is computed from the current time.
	 */
	public static String getLongestTime(boolean is24Hours, boolean lowerCaseAMPM) {
		if (is24Hours) {
			return "23:99";
		} else {
			return lowerCaseAMPM ? "12:99a" : "12:99AM";
		}
	}

	/**
	 * Filled by the static initializer with names in the default locale, indexed Sunday = 0;
	 * WEEKDAY_1 holds the first letter of each WEEKDAY_2 entry.
	 */
	public static String[] WEEKDAY_1 = new String[7];
	public static String[] WEEKDAY_2 = new String[7];
	public static String[] WEEKDAY_3 = new String[7];
	public static String[] WEEKDAY_FULL = new String[7];
	public static String[] MONTH_3;
	public static String[] MONTH_FULL;

	/**
	 * String resource ids of short weekday names, in Sunday-first order like Time weekday values.
	 */
	public static final int[] mWeekDayName = new int[] {
		R.string.label_sunday_short,
		R.string.label_monday_short,
		R.string.label_tuesday_short,
		R.string.label_wednesday_short,
		R.string.label_thursday_short,
		R.string.label_friday_short,
		R.string.label_saturday_short
	};
	static {
		Time time = new Time();
		time.setToNow();
		
		// Days back to the most recent Sunday
		final int sundayJulianDay = time.weekDay == 0 ? 0 : 0 - time.weekDay;
		
		if (time.weekDay != 0) {
			time.monthDay += sundayJulianDay;
			time.normalize(true);
		}
		
        SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");
        SimpleDateFormat formatDay3 = new SimpleDateFormat("EEE");
        SimpleDateFormat formatDay2 = new SimpleDateFormat("EE");
		
		for (int i = 0; i < 7; ++i) {
			Date date = new Date(time.toMillis(true));
			WEEKDAY_FULL[i] = formatDay.format(date);
			WEEKDAY_3[i] = formatDay3.format(date);
			WEEKDAY_2[i] = formatDay2.format(date);

			WEEKDAY_1[i] = WEEKDAY_2[i].substring(0, 1);
			
			// Left unnormalized; toMillis(true) still resolves a monthDay past the month's end to
			// the right day.
			time.monthDay++;
		}
		
		MONTH_3 = new String[12];
		MONTH_FULL = new String[12];

        SimpleDateFormat formatMonth = new SimpleDateFormat("MMMM");
        SimpleDateFormat formatMonth3 = new SimpleDateFormat("MMM");
        // Day 1 exists in every month, so setting each month from 0 to 11 cannot spill into the
        // next.
        time.monthDay = 1;
        for (int i = 0; i < 12; ++i) {
            time.month = i;
            Date date = new Date(time.toMillis(true));
            MONTH_FULL[i] = formatMonth.format(date);
            MONTH_3[i] = formatMonth3.format(date);
        }
        
	}
	
	/**
	 * Formats created on first use by the methods that read them, and then reused.
	 */
	static SimpleDateFormat m_hoursMinutesFormat;
	static 	DateFormat msMediumDateFormat;
	static	DateFormat msMediumDateNoYearFormat;
	static	DateFormat msMonthDayDateFormat;
	static	DateFormat msLongMonthDayDateFormat;
	static 	DateFormat msShortDateFormat;

	/**
	 * Relative-day labels, null until initDayNames runs.
	 */
	public static String sToday = null;
	public static String sYesterday = null;
	public static String sTomorrow = null;

	/**
	 * Always returns English names whatever the locale, unlike MONTH_FULL; any month outside 0 to
	 * 11 gives an empty string.
	 */
	public static String getMonthName(int month) {
		switch (month) {
		case 0:
			return "January";
		case 1:
			return "February";
		case 2:
			return "March";
		case 3:
			return "April";
		case 4:
			return "May";
		case 5:
			return "June";
		case 6:
			return "July";
		case 7:
			return "August";
		case 8:
			return "September";
		case 9:
			return "October";
		case 10:
			return "November";
		case 11:
			return "December";
		}

		return "";
	}

}
