/*
 * Static date and time helpers built mostly on android.text.format.Time and java.text formats.
 * Epoch millis, Time fields and integer Julian day numbers convert both ways:
 * getJDFromYearMonthDay goes forward and jdToTime goes back, and week and month counters are
 * measured from fixed base values. Results are formatted as day names, date ranges, intervals,
 * clock times and zone offsets. State shared by all callers includes the weekday and month name
 * tables, filled once from the default locale when the class loads. It also includes lazily built
 * format objects and label strings, which are kept once created, and one reusable Time.
 */
package com.gardaza.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.gardaza.R;
import com.gardaza.prefs.Prefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UtilsDate {

    /**
     * Zero is treated as "no date" and reports false. Seconds are ignored, so a local time of
     * 00:00:30 also reports false.
     */
    public static boolean hasNonZeroTime(long millis) {
        if (millis == 0) {
            return false;
        }

        Time t = new Time();
        t.set(millis);

        // This only catches the common case of midnight in local time.
        // but for most use cases that's all we need.
        return (t.hour != 0 || t.minute != 0);
    }

    /**
     * The base comes from epoch zero read in GMT (January 1970), while millis is read in the local
     * zone. The month difference is shifted by 816. For example, March 1971 local gives
     * (1971-1970)*12 + 2 - 0 + 816 = 830.
     */
    public static int getMonthsSinceFirstDay(long millis) {
        
    	Time firstMonth = new Time( "GMT" );
        firstMonth.set( 0 );

        Time currentTime = new Time();
        currentTime.set( millis );

        int currentMonth = (currentTime.year - firstMonth.year)*12 + currentTime.month - firstMonth.month + 816;
  
        return currentMonth;
    }

    /**
     * diff is (3 - weekStart) wrapped into 0..6: weekStart 0 gives 3, 1 gives 2, and 6 gives -3+7
     * = 4. Each week start therefore moves the base a few days, so weeks split on that weekday.
     * Java integer division truncates toward zero, so days less than a week before the base also
     * give 0.
     */
    public static int getWeeksSinceFirstDay(final int julianDay, int weekStart) {
		int diff = 3 - weekStart;
		if (diff < 0) {
			diff += 7;
		}

		return (julianDay - (2415750 - diff)) / 7;
    }
    
  
    /**
     * This matches Time's weekday numbering, with 0 for Sunday. For example,
     * getJDFromYearMonthDay(1970, 0, 1) is 2440588, and (2440588+1) % 7 = 4, which is Thursday.
     */
    public static int julianDayToWeekday(int julianDay) {
        return (julianDay + 1) % 7;
    }
    
    /**
     * The day goes through jdToTime so that Time can compute its own week number. The result
     * depends on the local zone only through normalize.
     */
    public static int julianDayToWeekNumber(int julianDay) {
    	Time t = new Time();
    	UtilsDate.jdToTime((double) julianDay, t);
        return t.getWeekNumber();
    }
    
    /**
     * This is the counterpart of getMonthsSinceFirstDay. It rebuilds the month from the 816-based
     * count and returns the week count (Monday start) of that month's first day. It does not
     * return a Julian day.
     */
    public static int monthsSinceFirstDayToWeeks(final int monthsSinceFirstDay ) {
        
    	Time firstMonth = new Time( "GMT" );
        firstMonth.set( 0 );
        // Adding to month and letting normalize roll the fields rolls the year over. For example,
        // 816 + 14 lands on March 1971.
        firstMonth.month += (monthsSinceFirstDay - 816);
        // normalize also recomputes the weekday and year day, and it keeps monthDay at 1 from the
        // epoch.
        final long millis = firstMonth.normalize( true );

        // Find the first Monday in the first week (possibly no days from the first month)
        int julianDayFirstDay = UtilsDate.getJulianDay( firstMonth );
        // Worked example: 830 becomes 1 March 1971, which is Julian day 2441012. Then (2441012 -
        // 2415748) / 7 = 3609.
        int julianDayFirstMonday = getWeeksSinceFirstDay( julianDayFirstDay, 1 );

        return julianDayFirstMonday;
    }
    
    /**
     * This is the inverse of getJDFromYearMonthDay. It writes year, month, monthDay and the
     * hour/minute/second fields into the caller's Time and then normalizes that Time in its own
     * zone. Trace for 2440588: c = 15, so d becomes 2440601 and then 2442125 after adding 1524.
     * Then year = 6685, d = 429, month = 14 and day = 1. The month goes to 1, giving time.month 0,
     * and year becomes 6685 - 4715 = 1970.
     */
    public static void jdToTime(double jd, Time time) {
        int d = (int) Math.floor(jd);
        double f = jd - d;

        if (d >= 2299161) {
            // If Julian day >= 2299161 then we have a Gregorian calendar
            long c = (long) Math.floor((d - 1867216.25) / 36524.25);
            d += c - (c / 4) + 1;
        }

        // From here on, the standard calendar steps use the shifted d. The bias of 1524 is removed
        // again through the 4716/4715 year offsets below.
        d += 1524;
        int year = (int) Math.floor((d - 122.1) / 365.25);
        d -= (int) Math.floor(365.25 * year);
        int month = (int) Math.floor(d / 30.6001);
        d -= (int) Math.floor(30.6001 * month);
        int day = d;

        // Months come out as 4..15. Values below 14 are March..December, and 14 and 15 wrap to
        // January and February of the next year.
        if (month < 14) {
            month--;
        } else {
            month -= 13;
        }
        
        time.month = month - 1;
        // January and February (month 0 and 1) belong to the following calendar year, so one year
        // less is subtracted.
        if( time.month > 1 ) {
        	year -= 4716;
        }
        else {
        	year -= 4715;
        }
        time.year = year;
        time.monthDay = day;

		// split the fraction of the day into hours, minutes and seconds

		for (int i = HOURS; i <= MILLIS; i++) {
			double factor;
			switch (i) {
			case HOURS:
				factor = 24.0;  //  24 hours
				break;
			case MINUTES:
				factor = 60.0;  //  60 minutes
				break;
			case SECONDS:
				factor = 60.0;  //  60 seconds
				break;
			case MILLIS:
				factor = 1000.0;  //  1000 milliseconds
				break;
			default:
				continue;
			}
			f *= factor;
			double amount = Math.floor(f);
			switch (i) {
			case HOURS:
				time.hour = (int) amount;
				break;
			case MINUTES:
				time.minute = (int) amount;
				break;
			case SECONDS:
				time.second = (int) amount;
				break;
			case MILLIS:
				break;
			default:
				continue;
			}
			f -= amount;
		}
		
		// normalize(true) ignores isDst. It recomputes weekDay and yearDay, which callers such as
		// julianDayToWeekNumber depend on.
		time.normalize(true);
    }    

    
    /**
     * monthZeroBased uses the 0..11 convention of Time.month. Negative years are moved up by one
     * before the formula. January and February are counted as months 13 and 14 of the previous
     * year.
     */
    public static int getJDFromYearMonthDay( final int year, final int monthZeroBased, final int day ) {
    	
    	int m = monthZeroBased + 1;
    	int y = year;
    	if( y < 0 ) {
    		y++;
    	}
		if( m > 2 ) {
			m++;
		} else {
			y--;
			m += 13;
		}
		
		// Trace for 1 January 1970: y = 1969 and m = 14, so 719177 + 428 + 1 + 1720995 = 2441601
		// before the correction below.
		int A = (int) (Math.floor( y * 365.25 ) + Math.floor( m * 30.6001 ) + day + 1720995);
		
		// The year, month and day are packed into one number. Only dates whose packed value
		// reaches 588829 get the century correction B. For 1970 the correction is 2 - 19 + 4 =
		// -13, giving 2440588.
		if( (day + (monthZeroBased + 1 + year*12)*31) >= 588829 ) {
	        int B = (int) (0.01 * y);
	        A += 2 - B + (int)(0.25 * B);
		}
		
		return A;
    }
    
    /**
     * -1 is returned when neither source holds a number. A URI is used only when its path has
     * exactly two segments and the first is "time". A beginTime extra that is itself -1 also falls
     * back to the URI.
     */
    public static final long timeFromIntentInMillis(Intent intent) {
        // Use the "beginTime" extra if present, otherwise a data URI
        // of the form .../time/<millis since epoch>.
        Uri data = intent.getData();
        long millis = intent.getLongExtra("beginTime", -1);
        if (millis == -1) {
            if (data != null && data.isHierarchical()) {
                List<String> path = data.getPathSegments();
                if (path.size() == 2 && path.get(0).equals("time")) {
                    try {
                        // A last segment that is not numeric is swallowed, so millis stays at -1.
                        millis = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }
        return millis;
    }

	// constant values
	public static String[] WEEKDAY_1 = new String[7]; // localized weekday names like "M", "T", "W"
	/**
	 * These tables are filled in the static block below from the default locale and zone. Index 0
	 * is Sunday so that a Time.weekDay value can index them directly.
	 */
	public static String[] WEEKDAY_2 = new String[7]; 
	public static String[] WEEKDAY_3 = new String[7]; // localized weekday names like "Mon", "Tue","Wed"
	public static String[] WEEKDAY_FULL = new String[7]; 
	/**
	 * Index 0 is January, matching Time.month.
	 */
	public static String[] MONTH_3 = new String[12]; // localized month names like "Jan", "Feb", "Mar", etc.
	public static String[] MONTH_FULL = new String[12];
	
   static
   {
       // Counting starts from the Sunday on or before today, so that index i lands on weekday i.
       // For example, if today is Wednesday (weekDay 3), three days are subtracted.
       Time baseTime = new Time();
       baseTime.setToNow();
       if (baseTime.weekDay != 0)
       {
           // set base time to the previous SUNDAY
           baseTime.monthDay += 0 - baseTime.weekDay;
           baseTime.normalize(true);
       }
       
       SimpleDateFormat fullWeekday = new SimpleDateFormat( "EEEE" );
       SimpleDateFormat shortWeekday = new SimpleDateFormat( "EEE" );
       SimpleDateFormat minimalWeekday = new SimpleDateFormat( "EE" );
       for (int i = 0; i < 7; i++)
       {
       	Date baseDate = new Date(baseTime.toMillis(true));
           WEEKDAY_FULL[i] = fullWeekday.format(baseDate);

           WEEKDAY_3[i] = shortWeekday.format(baseDate);

           // Java gives the same abbreviation for "EE" as for "EEE", so the two-letter form is cut
           // from that. The one-letter form is then cut from the two-letter one.
           WEEKDAY_2[i] = minimalWeekday.format(baseDate);
           if( WEEKDAY_2[i].length() > 2 )
           	WEEKDAY_2[i] = WEEKDAY_2[i].substring( 0, 2 );
			WEEKDAY_1[i] = WEEKDAY_2[i].substring(0, 1);
           // Each pass moves the formatted date one day later, through Sunday..Saturday.
           baseTime.monthDay++;
       }
       
       MONTH_3 = new String[12];
       MONTH_FULL = new String[12];
       fullWeekday = new SimpleDateFormat( "MMMM" );
	   shortWeekday = new SimpleDateFormat( "MMM" );
	   // The day is pinned to 1 before the month changes. Without this, a day such as the 31st
	   // would roll over, for example into March when the month is set to February, and names
	   // would repeat.
	   baseTime.monthDay = 1;
       for( int i = 0; i < 12; i++ ) {
       	baseTime.month = i;
       	Date baseDate = new Date( baseTime.toMillis( true ));
       	MONTH_FULL[i] = fullWeekday.format( baseDate );
       	MONTH_3[i] = shortWeekday.format( baseDate );
       }
   }

	/**
	 * These are filled by initDayNames from string resources. They stay null until it runs and are
	 * never refreshed after that.
	 */
	public static String sToday = null;
	public static String sYesterday = null;
	public static String sTomorrow = null;
	/**
	 * A value of 0 means "not yet read". dateToWeekDateMonth sets it once and never updates it.
	 */
	static int m_curYear = 0;
 
    /**
     * This keeps today's local date with the clock reset to 00:00:00. toMillis(true) ignores
     * isDst.
     */
    public static long getToday() {
    	Time startTime = new Time();
        startTime.setToNow();
        startTime.hour = 0;
        startTime.minute = 0;
        startTime.second = 0;
        return startTime.toMillis( true );
    }

    public static int getTodayJulianDay() {
		return getJulianDay( System.currentTimeMillis() );
    }

    public static int getJulianDay( final long millis ) {
		Time t = new Time();
		t.set( millis );
		return UtilsDate.getJulianDay( t );
    }

    /**
     * Only year, month and monthDay are read. The zone matters only through how the caller filled
     * those fields.
     */
    public static int getJulianDay( final Time time ) {
		return UtilsDate.getJDFromYearMonthDay( time.year, time.month, time.monthDay );
    }

	/**
	 * Sets the input time as the same day as the input day
	 */
	public static long moveToJulianDay(final long millis, final int jd) {
		// The time of day comes from millis and the calendar date from jd. For example, 15:30 on
		// any day moved to Julian day 2440588 gives 15:30 on 1 January 1970, local time.
		Time baseTime = new Time();
		baseTime.set(millis);
		Time desiredTime = new Time();
		jdToTime((double) jd, desiredTime);
		// Copy over the day
		baseTime.year = desiredTime.year;
		baseTime.month = desiredTime.month;
		baseTime.monthDay = desiredTime.monthDay;

		return baseTime.toMillis(true);
	}

    /**
     * This gives midnight in the default zone at the start of the given Julian day.
     */
    public static long julianDayToDate(final int jd) {
		Time t = new Time();
		jdToTime((double) jd, t);
        return t.toMillis(true);
    }

	/**
	 * This is the same as above, but midnight is taken in the named zone tza.
	 */
	public static long julianDayToDate(final long jd, String tza) {
		Time t = new Time(tza);
		jdToTime((double) jd, t);
		return t.toMillis(true);
	}

	/**
	 * The result is 0 for Sunday up to 6 for Saturday, in the local zone.
	 */
	public static int dateToWeekday(final long date) {
		Time alarmTime = new Time();
		alarmTime.set(date);
		return alarmTime.weekDay;
	}
	/**
	 * This counts minutes since local midnight, with seconds dropped. For example, 13:45 gives
	 * 825, and a zero timestamp gives 0.
	 */
	public static int computeMinutes( final long millis ) {
		if( millis == 0 )
			return 0;

		Time t = new Time();
		t.set( millis );
		final int minutes = t.hour*60 + t.minute;
		return minutes;
	}
    
	/**
	 * A zero timestamp shows the "none" label. Otherwise the medium date is shown, followed by ",
	 * " and the clock time when showTime is set.
	 */
	public static String formatDayTime(final Context ctx, final long millis, final boolean showTime) {
		if( millis == 0 )
			return ctx.getString( R.string.label_none );
		String date = UtilsDate.dateToMediumString(ctx, millis);
		if (showTime) {
			date += ", " + UtilsDate.dateToHoursMinutesStr(ctx, millis);
		}
		return date;
    }

	public static String formatDayTimeOptional(final Context ctx, final long millis) {
		if( millis == 0 ) {
			return ctx.getString( R.string.label_none );
		}
		String date = UtilsDate.dateToMediumString(ctx, millis);
		Time t = new Time();
		t.set( millis );
		// This applies the same midnight test as hasNonZeroTime, so a midnight time of day is left
		// out.
		if( t.hour != 0 || t.minute != 0 ) {
			date += ", " + UtilsDate.dateToHoursMinutesStr(ctx, millis);
		}
		return date;
	}
    
	public static String formatPinDate(final Context ctx, final long millis) {
		if( millis == 0 ) {
			return ctx.getString( R.string.label_none );
		}
		// The pattern is fixed and formatted in the default locale and zone, whatever the device's
		// date order.
		SimpleDateFormat pinDate = new SimpleDateFormat( "MMM dd, yyyy" );
		return pinDate.format( millis );
    }
    
    /**
     * The labels are read once. A later change of locale is not seen until the process restarts.
     */
    public static void initDayNames( Context ctx ) {
		if (sToday == null) {
			sToday = ctx.getString(R.string.label_today);
		}
		if (sYesterday == null) {
			sYesterday = ctx.getString(R.string.label_yesterday);
		}
		if (sTomorrow == null) {
			sTomorrow = ctx.getString(R.string.label_tomorrow);
		}
    }
    
    public static String getDueFormat(final Context ctx, final long millis) {
		SimpleDateFormat dueDate = new SimpleDateFormat( "MM/dd/yyyy" );
		return dueDate.format( millis );
    }
    
    /**
     * This returns null for any day more than one away from curJD, so callers need their own
     * fallback.
     */
    public static String getDayName( final Context ctx, final int jd, final int curJD ) {
		
    	UtilsDate.initDayNames( ctx );

		if( jd == curJD ) {
			return sToday;
		}
		if( jd == curJD-1 ) {
			return sYesterday;
		}
		if( jd == curJD+1 ) {
			return sTomorrow;
		}

		return null;
	}

    public static String formatDayName( Context context, final long millis ) {
    	return formatDayName( context, millis, true );
    }

    /**
     * Today is checked with DateUtils.isToday, and the other two checks shift the date by one day.
     * Any other day gives only the short weekday name, for example "Mon". The label is prefixed
     * for today, yesterday and tomorrow, as in "<today label>, Mon".
     */
    public static String formatDayName( Context context, final long millis, boolean withWeekday ) {
		UtilsDate.initDayNames( context );

		final int curWeekday = UtilsDate.dateToWeekday(millis);
		final String weekDay = UtilsDate.WEEKDAY_3[curWeekday];
		
		final boolean today = DateUtils.isToday( millis );
		if( today ) {
			return sToday + (withWeekday ? ", " + weekDay : "");
		}
		if (UtilsDate.isYesterday(millis)) {
			return sYesterday + (withWeekday ? ", " + weekDay : "");
		}
		if (UtilsDate.isTomorrow(millis)) {
			return sTomorrow + (withWeekday ? ", " + weekDay : "");
		}

		return weekDay;
    	
    }
    
    /**
     * jd decides the relative label and millis supplies the fallback month-day text, so the two
     * must name the same day.
     */
    public static String formatDayName( Context context, final long millis, final int jd, final int curJD ) {
		UtilsDate.initDayNames( context );

		if( jd == curJD ) {
			return sToday;
		}
		if( jd == curJD-1 ) {
			return sYesterday;
		}
		if( jd == curJD+1 ) {
			return sTomorrow;
		}

		return UtilsDate.dateToMonthDay(context, millis);
    }
    
    public static String formatLongDayName( final Context context, final long millis, final int jd, final int curJD ) {

		UtilsDate.initDayNames( context );

		if( jd == curJD ) {
			return sToday;
		}
		if( jd == curJD-1 ) {
			return sYesterday;
		}
		if( jd == curJD+1 ) {
			return sTomorrow;
		}
		
		return UtilsDate.dateToLongMonthDay(context, millis);
    }
    
	/**
	 * weekdaysENG is indexed by julianDayToWeekday, so it needs seven entries starting with
	 * Sunday.
	 */
	public static String formatDayName(final Context ctx, final int jd,	final int curJD, String[] weekdaysENG) {
		
		UtilsDate.initDayNames( ctx );
		
		final int weekday = UtilsDate.julianDayToWeekday(jd);
		String eng = weekdaysENG[weekday];
		
		if( jd == curJD ) {
			return sToday + ", " + eng;
		}
		if (jd == curJD - 1) {
			return sYesterday + ", " + eng;
		}
		if (jd == curJD + 1) {
			return sTomorrow + ", " + eng;
		}

		return eng;
	}
	
	static SimpleDateFormat m_weekDateMonthMediumFormat;
	public static String dateToWeekDateMonth( final Context context, final long millis ) {
		
		// The pattern is built once from the long date format of the first context seen. It is
		// reduced by UtilsText.strip and prefixed with "EEE, ", and every later call reuses it.
		if( m_weekDateMonthMediumFormat == null ) {
			SimpleDateFormat fmt = (SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(context);
			String ptn = fmt.toPattern();
			ptn = UtilsText.strip( ptn, " ,y-." );
			ptn = "EEE, " + ptn;
			m_weekDateMonthMediumFormat = new SimpleDateFormat( ptn );
		}
		
		// The current year is read once and kept. Dates in that year get no year suffix.
		if( m_curYear == 0 ) {
			Time today = new Time();
    		today.set( System.currentTimeMillis() );
    		m_curYear = today.year;
		}

		String d = m_weekDateMonthMediumFormat.format( millis );
		// This uses the shared m_tempTime instead of a new Time, so callers on other threads share
		// its fields.
		m_tempTime.set( millis );
		if( m_tempTime.year != m_curYear ) {
			d += ", "+ m_tempTime.year;
		}
						
		return d;
	}
	
	public static String dateToWeekDateMonthEventPopup( final Context context, final long millis ) {
		SimpleDateFormat format = new SimpleDateFormat( "EEEE, MMM dd, yyyy" );
		return format.format( millis );
	}

	static SimpleDateFormat m_hoursMinutesFormat;
	public static String dateToHoursMinutesStr( final Context context, final long millis ) {
		// The system time format, 12- or 24-hour, is captured on first use. A later change of that
		// setting is not picked up.
		if( m_hoursMinutesFormat == null ) {
			m_hoursMinutesFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context);
		}
		return m_hoursMinutesFormat.format( millis );
	}

    static Time m_tempTime = new Time();
    
    /**
     * Zero passes through unchanged. Any other value becomes local midnight of the same day.
     */
    public static long truncateDate( final long date ) {
    	if( date == 0 )
    		return date;
    	
    	Time t = new Time();
        t.set( date );
        t.hour = 0;
        t.minute = 0;
        t.second = 0;
    
        long truncatedDate = t.normalize(true);
        return truncatedDate;
    } 
    
    /**
     * Adds the given number of days to the date.
     */
    public static long addDays( final long date, final int days ) {
    	
    	Time t = new Time();
        t.set( date );
        // Overflow is left to normalize. For example, the 31st of January plus 1 becomes the 1st
        // of February, with the local clock time kept.
        t.monthDay += days;
    
        long newDate = t.normalize(true);
        return newDate;
    }
    
    public static boolean isTomorrow( long millis ) {
    	
    	// move back by a day and check whether that is today
    	long tomorrow = addDays( millis, -1 );
    	return( DateUtils.isToday( tomorrow ) );
    }
    
    public static boolean isYesterday( long millis ) {
    	
    	// move forward by a day and check whether that is today
    	long yesterday = addDays( millis, +1 );
    	return( DateUtils.isToday( yesterday ) );
    }
    
    public static String dateToMonthYear( final long date ) {
    	SimpleDateFormat format = new SimpleDateFormat( "MMM, yyyy" );
    	return format.format( date );
    }
    
        
    static DateFormat msMediumDateFormat;
    public static String dateToMediumString(final Context context, final long millis) {
    	// This is the default-locale MEDIUM date format, created once and reused for every later
    	// call.
    	if( msMediumDateFormat == null ) {
    		msMediumDateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM ); 
    	}
    	
    	return msMediumDateFormat.format( new Date( millis ) );
    }
    
    static DateFormat msMediumDateNoYearFormat;
    public static String dateToMediumNoYearString(final Context context, final long millis) {
    	// The year token is removed from the medium pattern once, and the result is cached.
    	if( msMediumDateNoYearFormat == null ) {
        	SimpleDateFormat medFmt = (SimpleDateFormat) DateFormat.getDateInstance( DateFormat.MEDIUM );
        	String ptn = medFmt.toPattern();
        	ptn = cutYear( ptn );
        	msMediumDateNoYearFormat = new SimpleDateFormat( ptn );
    	}
    	
    	return msMediumDateNoYearFormat.format( new Date( millis ) );
    }
    
    /**
     * The format is rebuilt on each call, because the zone differs from call to call and so does
     * not fit the shared cache.
     */
    public static String dateToMediumNoYearString(final Context context, final long millis, TimeZone tz) {
    	SimpleDateFormat medFmt = (SimpleDateFormat) DateFormat.getDateInstance( DateFormat.MEDIUM );
    	String ptn = medFmt.toPattern();
    	ptn = cutYear( ptn );
    	SimpleDateFormat fmt = new SimpleDateFormat( ptn );
    	fmt.setTimeZone( tz );
    	
    	return fmt.format( new Date( millis ) );
    }
    
    static DateFormat msMonthDayDateFormat;
    public static String dateToMonthDay(final Context context, final long millis) {
    	// This starts from Android's short date format. The year and weekday tokens are cut out,
    	// and the result is cached after the first call.
    	if( msMonthDayDateFormat == null ) {
    		SimpleDateFormat medFmt = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
            String ptn = medFmt.toPattern();
            ptn = cutYear( ptn );
            ptn = cutWeekday( ptn );
        	msMonthDayDateFormat = new SimpleDateFormat( ptn );
    	}
    	
    	return msMonthDayDateFormat.format( new Date( millis ) );
    }

    /**
     * A year token at either end is removed along with one neighbouring separator character.
     * "yyyy" is checked before the shorter forms so that it is taken whole. For example, "MMM d,
     * yyyy" becomes "MMM d," and then "MMM d", "dd/MM/yy" becomes "dd/MM", and "yyyy-MM-dd"
     * becomes "MM-dd". After trimming, only the separators '.' and ',' are dropped from the end.
     */
    private static String cutYear( String ptn ) {
		if( ptn.endsWith( "yyyy" ) ) {
			ptn = ptn.substring( 0, ptn.length() - 5 );
		}
		else if( ptn.endsWith( "yy" ) ) {
			ptn = ptn.substring( 0, ptn.length() - 3 );
		}
		else if( ptn.endsWith( "y" ) ) {
			ptn = ptn.substring( 0, ptn.length() - 2 );
		}
		else if( ptn.startsWith( "yyyy" ) ) {
			ptn = ptn.substring( 5 );
		}
		else if( ptn.startsWith( "yy" ) ) {
			ptn = ptn.substring( 3 );
		}
		else if( ptn.startsWith( "y" ) ) {
			ptn = ptn.substring( 2 );
		}
		ptn = ptn.trim();
		while( ptn.endsWith( "." ) || ptn.endsWith( "," ) ) {
			ptn = ptn.substring( 0, ptn.length()-1 );
		}
		ptn = ptn.trim();
		return ptn;
    }
    
    /**
     * This works like cutYear but for weekday tokens. A trailing or leading "EEE" or "EE" is
     * removed along with one separator character.
     */
    private static String cutWeekday( String ptn ) {
		if( ptn.endsWith( "EEE" ) ) {
			ptn = ptn.substring( 0, ptn.length() - 4 );
		}
		else if( ptn.endsWith( "EE" ) ) {
			ptn = ptn.substring( 0, ptn.length() - 3 );
		}
		else if( ptn.startsWith( "EEE" ) ) {
			ptn = ptn.substring( 4 );
		}
		else if( ptn.startsWith( "EE" ) ) {
			ptn = ptn.substring( 3 );
		}
		ptn = ptn.trim();
		while( ptn.endsWith( "." ) || ptn.endsWith( "," ) ) {
			ptn = ptn.substring( 0, ptn.length()-1 );
		}
		ptn = ptn.trim();
		return ptn;
    }
    
    static DateFormat msLongMonthDayDateFormat;
    public static String dateToLongMonthDay(final Context context, final long millis) {
    	// The long form keeps the weekday and month name and drops only the year.
    	if( msLongMonthDayDateFormat == null ) {
    		SimpleDateFormat medFmt = (SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(context);
    		String ptn = medFmt.toPattern();
    		ptn = cutYear( ptn );
			msLongMonthDayDateFormat = new SimpleDateFormat( ptn );
    	}
    	
    	return msLongMonthDayDateFormat.format( new Date( millis ) );
    }
    
    static DateFormat msShortDateFormat;
    public static String dateToShortString(Context context, long millis) {
    	if( msShortDateFormat == null ) {
    		msShortDateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
    	}
    	
    	return msShortDateFormat.format( new Date( millis ) );
    }
    
    public static String formatDateRange(Context context, long startMillis, long endMillis) {
        StringBuilder sb = new StringBuilder();
        
        formatDateRange( sb, context, startMillis, endMillis );
        
        return sb.toString();
    }

    /**
     * Within one local year, the year is printed once: the end date without its year is spliced in
     * right after the start's no-year text. For example, "Mar 3, <year>" with an end of "Mar 9"
     * gives "Mar 3–Mar 9, <year>". This relies on the no-year text appearing inside the full
     * medium string. Across different years, both full dates are joined with an en dash.
     */
    public static void formatDateRange(StringBuilder sb, Context context, long startMillis, long endMillis) {
    	Time firstDate = new Time();
    	firstDate.set( startMillis );
    	Time endDate = new Time();
    	endDate.set( endMillis );
    	if (firstDate.year == endDate.year) {
         	String firstDateStr = dateToMediumNoYearString(context, startMillis);
         	String endDateStr = dateToMediumNoYearString(context, endMillis);
         	String whole = dateToMediumString(context, startMillis);
         	int index = whole.indexOf( firstDateStr );
         	index += firstDateStr.length();
         	sb.append( whole.substring( 0, index ) );
         	sb.append("\u2013");
         	sb.append(endDateStr);
         	sb.append( whole.substring( index ) );
        } else {
        	sb.append(dateToMediumString(context, startMillis));
        	sb.append("\u2013");
        	sb.append( dateToMediumString(context, endMillis) );
        }
    }
    
    public static int getFirstDayOfWeek(Context context) {
		// A stored 0 means Sunday, 1 Monday and 2 Saturday. Any other value falls back to Monday.
		int dow = Prefs.getInstance( context ).getInt( "calendarWeekStart" );

		if( dow == 0 ) {
			return Time.SUNDAY;
		}
		if( dow == 1 ) {
			return Time.MONDAY;
		}
		if( dow == 2 ) {
			return Time.SATURDAY;
		}

		return Time.MONDAY;
	}
	
	/**
	 * weekday uses Time numbering from 0 (Sunday) to 6. Any value outside that range gives false.
	 */
	public static boolean isWorking( Context context, final int weekday ) {
		
		Prefs prefs = Prefs.getInstance( context );
		switch( weekday ) {
			case Time.SUNDAY: return prefs.getBoolean( "workSunday" );
			case Time.MONDAY: return prefs.getBoolean( "workMonday" );
			case Time.TUESDAY: return prefs.getBoolean( "workTuesday" );
			case Time.WEDNESDAY: return prefs.getBoolean( "workWednesday" );
			case Time.THURSDAY: return prefs.getBoolean( "workThursday" );
			case Time.FRIDAY: return prefs.getBoolean( "workFriday" );
			case Time.SATURDAY: return prefs.getBoolean( "workSaturday" );
		}
		return false;
	}
	
	public static int getWeekday( final long millis ) {
		Time tim = new Time();
		tim.set( millis );
		return tim.weekDay;
	}
	
	public static int getMonthDay( final long millis ) {
		Time tim = new Time();
		tim.set( millis );
		return tim.monthDay;
	}
	
	/**
	 * Only the ID of the default zone is returned.
	 */
	public static String getTimeZone( Context context, Runnable cacheFillerCallback ) {
		TimeZone mTimeZone = java.util.TimeZone.getDefault();
		return mTimeZone.getID();
	}
    
    /**
     * Convert given UTC time into local time in the given time zone.
     * 
     * @param recycle Time object to recycle, otherwise null.
     * @param utcTime Time to convert, in UTC.
     * @param tz The time zone to convert this time to.
     */
    public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String tz) {
        // The wall-clock fields are read as UTC and then relabelled in tz, so the result is the
        // instant that shows the same clock time in tz. For example, UTC midnight becomes midnight
        // in tz. The recycled Time is left set to tz.
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = tz;
        return recycle.normalize(true);
    }

    /**
     * Convert given local time into UTC.
     * 
     * @param recycle Time object to recycle, otherwise null.
     * @param localTime Time to convert, in the given time zone.
     * @param tz The time zone of the given time.
     */
    public static long convertAlldayLocalToUTC(Time recycle, long localTime, String tz) {
        // This is the reverse relabelling: the fields are read in tz and then reinterpreted as
        // UTC. The recycled Time is left set to UTC.
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = tz;
        recycle.set(localTime);
        recycle.timezone = Time.TIMEZONE_UTC;
        return recycle.normalize(true);
    }
    
    public static String formatIntervalDays( Context context, int days1, int days2 ) {

    	// The order of the two days does not matter. For example, a gap of 10 gives "1 week 3
    	// days", and equal days give an empty string.
    	int x = Math.abs( (days1 - days2) );
    	int weeks = x / 7;
    	int days = x % 7;
    	
		StringBuffer buff = new StringBuffer();
		
		if( weeks == 1 ) {
			buff.append( "1 " + context.getString( R.string.label_week ) );
		}
		else if( weeks > 0 ) {
			buff.append( weeks + " " + context.getString( R.string.label_weeks ) );
		}
		
		if( days == 1 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( "1 " + context.getString( R.string.label_day ) );
		}
		else if( days > 0 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( days + " " + context.getString( R.string.label_days ) );
		}
		
		return buff.toString();
    }

    public static String formatIntervalDays( Context context, int days ) {
		return formatInterval( context, days, R.string.label_day, R.string.label_days );
    }
    
    public static String formatIntervalHours( Context context, int hours ) {
		return formatInterval( context, hours, R.string.label_hour, R.string.label_hours );
    }
    
    public static String formatIntervalMinutes( Context context, int minutes ) {
		return formatInterval( context, minutes, R.string.label_minute, R.string.label_minutes );
    }
    
	/**
	 * Only a count of exactly 1 uses the singular label. Zero and negative counts use the plural.
	 */
	public static String formatInterval( Context context, int cnt, int singularResId, int pluralResId ) {
		StringBuffer buff = new StringBuffer();
		if( cnt == 1 ) {
			buff.append( "1 " + context.getString( singularResId ) );
		}
		else {
			buff.append( cnt + " " + context.getString( pluralResId ) );
		}
		return buff.toString();
	}
	
    public static String formatInterval( Context context, long millis, boolean includeSeconds ) {
    	
    	// A negative interval is formatted as its absolute value with a "-" prefix.
    	if( millis < 0 ) {
    		return "-" + formatInterval( context, -millis, includeSeconds );
    	}
    	
    	//round up to seconds
    	millis = millis + 999;
    	millis = millis / 1000;
    	
    	if( millis == 0 ) {
    		if( includeSeconds ) {
    			return "0 " + context.getString( R.string.label_seconds );
    		}
    		else {
    			return "0 " + context.getString( R.string.label_minutes );
    		}
    	}
    	
    	int seconds = 0;
    	if( includeSeconds ) {
    		seconds = (int)( millis % 60 );
    	}
    	else {
    		// Without seconds, the total rounds up to whole minutes. For example, 91 s gives
    		// (91+59)/60 = 2 minutes. With seconds, 90001 ms gives 91 s, which is shown as 1
    		// minute 31 seconds.
    		millis = millis + 59; // Move up to the nearest minute
    	}
    	millis = millis / 60;

    	
    	int minutes = (int)(millis % 60);
    	millis = millis / 60;
    	
    	int hours = (int)(millis % 24);
    	millis = millis/24;
    	
    	// Weeks are the largest unit and are not capped. Units that are zero are left out.
    	int days = (int)(millis % 7);
    	millis = millis/7;
    	int weeks = (int)(millis);

		StringBuffer buff = new StringBuffer();
		
		if( weeks == 1 ) {
			buff.append( "1 " + context.getString( R.string.label_week ) );
		}
		else if( weeks > 0 ) {
			buff.append( weeks + " " + context.getString( R.string.label_weeks ) );
		}
		
		if( days == 1 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( "1 " + context.getString( R.string.label_day ) );
		}
		else if( days > 0 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( days + " " + context.getString( R.string.label_days ) );
		}
		
		if( hours == 1 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( "1 " + context.getString( R.string.label_hour ) );
		}
		else if( hours > 0 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( hours + " " + context.getString( R.string.label_hours ) );
		}
		
		if( minutes == 1 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( "1 " + context.getString( R.string.label_minute ) );
		}
		else if( minutes > 0 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( minutes + " " + context.getString( R.string.label_minutes ) );
		}
    	
		if( seconds == 1 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( "1 " + context.getString( R.string.label_second ) );
		}
		else if( seconds > 0 ) {
			if( buff.length() > 0 ) {
				buff.append( " " );
			}
			buff.append( seconds + " "  + context.getString( R.string.label_seconds ) );
		}
		
		return buff.toString();
    	
    }

    // Convert a local time to GMT
 	public static long toGMT(final long timeMillis) {
 		// The clock fields are moved to GMT and then relabelled with the original zone. The result
 		// is the input minus the local offset: in a zone at UTC+2, 10:00 local gives 06:00 UTC.
 		Time local = new Time();
 		local.set(timeMillis);
 		String tz = local.timezone;
 		local.switchTimezone("GMT");
 		local.timezone = tz;
 		long millis = local.toMillis(true);
 		return millis;
 	}

	/**
	 * In 12-hour mode, hour 0 and hour 12 both show as "12". compact leaves out ":00" and uses
	 * "a"/"p" instead of "AM"/"PM". For example, 785 minutes gives "1:05p" and 720 gives "12p".
	 */
	public static void minutesToTimeString(boolean is24Hour, SpannableStringBuilder sb, final int minutes, final boolean compact) {
		int hours = minutes / 60;
		if (is24Hour) {
			sb.append(String.format("%02d", hours));
		}
		else {
			int hours12 = hours % 12;
			if (hours12 == 0) {
				sb.append("12");
			}
			else {
				sb.append(Integer.toString(hours12));
			}
		}
		
		int min = minutes % 60;
		boolean appendMin = min != 0 || !compact;
		if (appendMin) {
			sb.append(String.format(":%02d", min));
		}
		if (!is24Hour) {
			if (compact) {
				sb.append(hours < 12 ? "a" : "p");
			}
			else {
				sb.append(hours < 12 ? "AM" : "PM");
			}
		}
	}

	/**
	 * This always uses the compact style. Whole hours have no minutes, as in "9a", and 24-hour
	 * output starts with zero-padded hours.
	 */
	public static String minutesToTimeString(boolean is24Hour, final int minutes) {
		StringBuilder sb = new StringBuilder();
		int hours = minutes / 60;
		if (is24Hour) {
			sb.append(String.format("%02d", hours));
		}
		else {
			int hours12 = hours % 12;
			if (hours12 == 0) {
				sb.append("12");
			}
			else {
				sb.append(Integer.toString(hours12));
			}
		}

		int min = minutes % 60;
		boolean appendMin = min != 0;
		if (appendMin) {
			sb.append(String.format(":%02d", min));
		}
		if (!is24Hour) {
			sb.append(hours < 12 ? "a" : "p");
		}
		return sb.toString();
	}

	/**
	 * Minutes are always shown, and the 12-hour suffix has a space before it. For example, 785
	 * gives "1:05 PM".
	 */
	public static void minutesToLongTimeString(boolean is24Hour, SpannableStringBuilder sb, final int minutes) {
		int hours = minutes / 60;
		if (is24Hour) {
			sb.append(String.format("%02d", hours));
		}
		else {
			int hours12 = hours % 12;
			if (hours12 == 0) {
				sb.append("12");
			}
			else {
				sb.append(Integer.toString(hours12));
			}
		}

		int min = minutes % 60;
		sb.append(String.format(":%02d", min));
		if (!is24Hour) {
			sb.append(hours < 12 ? " AM" : " PM");
		}
	}
	
	public static String formatTzOffset( TimeZone tz, long time ) {
		return formatTzOffset( tz, time, true );
	}
	
	public static String formatTzOffset( TimeZone tz, long time, boolean prependGMT ) {
		// The offset is taken at the given instant, so summer time is included. Hours are not
		// padded but minutes are. For example, -5.5 hours gives "GMT-5:30", and zero gives
		// "GMT+0:00".
		int offset = tz.getOffset( time );
   	 	boolean neg = offset < 0;
   	 	offset = Math.abs( offset );
   	 	int h = offset / (60*60*1000);
   	 	int m = (offset / (60*1000)) % 60;
   	 	StringBuilder b = new StringBuilder();
   	 	if( prependGMT ) {
   	 		b.append( "GMT" );
   	 	}
   	 	if( neg ) {
   	 		b.append( '-' );
   	 	}
   	 	else {
   	 		b.append( '+' );
   	 	}
   	 	b.append( h );
   	 	b.append( ':' );
   	 	if( m < 10 ) {
   	 		b.append( '0' );
   	 	}
   	 	b.append( m );
   	 	return b.toString();
	}
    	
	public static String getSyncErrorDateFormat(Context context, long lastSyncDate) {
		SimpleDateFormat ptn = new SimpleDateFormat( "dd/MM/yy, hh:mm a" );
		return ptn.format( lastSyncDate );
	}
	
    /**
     * Returns the monday in a week from the number of weeks since the
     * base first day.
     */
	public static int getJulianMondayFromWeeksSinceFirstDay(int week) {
		// This gives the Julian day where week number "week" starts. It is the same base that
		// getWeeksSinceFirstDay uses for weekStart 1 (2415750 - 2), so
		// getWeeksSinceFirstDay(getJulianMondayFromWeeksSinceFirstDay(w), 1) returns w.
		return (week * 7) + 2415750 - 3 + 1;
	}
    
	public static String getLongestTime(boolean is24Hour, boolean compact) {
		return is24Hour ? "23:99" : (compact ? "12:99a" : "12:99AM");
	}

    // Field indices; HOURS through MILLIS drive the fraction loop in jdToTime.
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;
    private static final int HOURS = 3;
    private static final int MINUTES = 4;
    private static final int SECONDS = 5;
    private static final int MILLIS = 6;



}
