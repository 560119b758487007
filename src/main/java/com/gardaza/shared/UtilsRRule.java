/*
 * Converts recurrence rules between the iCal library's RRule objects and bare rule strings that
 * lack the "RRULE:" prefix, and turns a rule into a localized, human-readable description.
 * rruleToDesc builds that text from the frequency, the interval, the BYDAY, BYMONTHDAY and BYMONTH
 * parts and the end condition. It hands list joining to private helpers that separate items with
 * commas and a localized "and". Duration parses ISO 8601 durations into milliseconds, and
 * getDuration builds one from a start and end time. rruleToString and limitToDate change the RRule
 * passed to them in place. The weekday helpers map Time.weekDay, where 0 is Sunday, to library
 * Weekday values.
 */
package com.gardaza.shared;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UtilsRRule {
    /**
     * Signed duration split into unit fields: sign is 1 or -1 and the unit fields hold
     * non-negative counts; parse fills them and getMillis combines them.
     */
    public static class Duration {
        public int sign = 1;
        public int weeks, days, hours, minutes, seconds;
        
        /**
         * Parse the ISO 8601 Duration format, with or without a leading +- sign.
         * Parsing stops at the first unsupported character.
         * 
         * spec: Dur-value = (["+"] / "-") "P" (dur-time / dur-date)
         *       dur-date  = dur-day [dur-time]
         *       dur-time  = "T" (dur-hour / dur-minute / dur-second)
         *       dur-week  = 1*DIGIT "W"
         *       dur-hour  = 1*DIGIT "H" [dur-minute]
         *       dur-minute= 1*DIGIT "M" [dur-second]
         *       dur-second= 1*DIGIT "S"
         * 
         * examples: -P1W
         * 
         * @param value ISO 8601 Duration format string, for example "-P2D"
         */
        public void parse(String value) {
            // Reset first so a reused object keeps nothing from an earlier parse, and so null or
            // empty input leaves a zero duration.
            sign = 1;
            weeks = days = hours = minutes = seconds = 0;
            
            if (value == null)
                return;
            
            final int len = value.length();
            
            if (len < 1)
                return;
            
            // A leading '-' or '+' is consumed here so the 'P' check below reads the next
            // character.
            int position = 0;
            if (value.charAt(position) == '-') {
                sign = -1;
                position++;
            } else if (value.charAt(position) == '+') {
                position++;
            }
            
            // must have optional +- sign followed by a P, required for duration
            if (len < position || value.charAt(position++) != 'P')
                return;
            
            // Digits build up in amount until a unit letter stores it and resets it to 0. Trace
            // "-P1DT2H": sign -1, '1' then 'D' sets days=1, 'T' is skipped, '2' then 'H' sets
            // hours=2. Digits with no unit letter after them are dropped, and a repeated unit
            // overwrites the earlier value. 'M' sets minutes whether or not a 'T' came before it.
            int amount = 0;
            while (position < len) {
                char c = value.charAt(position++);
                if (c >= '0' && c <= '9') {
                    int delta = c - '0';
                    amount = amount * 10 + delta;
                    
                } else if (c == 'W') {
                    weeks = amount;
                    amount = 0;
                } else if (c == 'D') {
                    days = amount;
                    amount = 0;
                } else if (c == 'H') {
                    hours = amount;
                    amount = 0;
                } else if (c == 'M') {
                    minutes = amount;
                    amount = 0;
                } else if (c == 'S') {
                    seconds = amount;
                    amount = 0;
                } else if (c == 'T') {
                    // Each unit letter names its own field, so the 'T' separator needs no state of
                    // its own.
                    continue;
                } else {
                    // invalid data!
                    return;
                }
            }
        }
        
        /**
         * Signed total in milliseconds. For sign -1, days 1 and hours 2: (86400 + 7200) * -1000 =
         * -93,600,000.
         */
        public long getMillis() {
            long delta = (long) (sign * 1000) *
                (weeks * 3600 * 24 * 7 +
                 days * 3600 * 24 +
                 hours * 3600 +
                 minutes * 60 +
                 seconds);
            
            return delta;
        }
    }
    
    /**
     * Builds an ISO 8601 duration for the span from start to end in milliseconds. All-day spans
     * round up to whole days: start 0 and end 90,000,000 (25 hours) gives (90,000,000 +
     * 86,399,999) / 86,400,000 = 2, so "P2D". Timed spans truncate to whole seconds: 90,500 ms
     * gives "P90S".
     */
    public static String getDuration(long start, long end, boolean allDay) {
        String duration = null;
        
        if (end > start) {
            long millisPerSecond = 1000;
            long millisPerDay = 24 * 60 * 60 * millisPerSecond;
            if (allDay) {
                duration = "P" + ((end - start + millisPerDay - 1) / millisPerDay) + "D";
            } else {
                duration = "P" + ((end - start) / millisPerSecond) + "S";
            }
        }
        
        // duration is still null only when end is not after start. The fallback is one day for
        // all-day spans and zero seconds otherwise.
        if (TextUtils.isEmpty(duration)) {
            if (allDay) {
                duration = "P1D";
            } else {
                duration = "P0S";
            }
        }
        
        return duration;
    }
    
    /**
     * Bit flags for the requested argument of rruleToDesc: DESC_RULE asks for the frequency text,
     * DESC_ENDS for the end condition, and DESC_ALL sets every bit, so it covers both.
     */
    public static int DESC_RULE = 0x01;
    public static int DESC_ENDS = 0x02;
    public static int DESC_ALL  = 0xff;
    
    /**
     * Returns null for a null rule. This changes the passed object: a set UNTIL date becomes a
     * date-time at 23:59:59 on that same day, so the whole last day falls within the limit.
     */
    public static String rruleToString(RRule rruleObject) {
        if (null == rruleObject)
            return null;
        
        if (null != rruleObject.getUntil()) {
            DateValue lastDate = rruleObject.getUntil();
            rruleObject.setUntil(new DateTimeValueImpl(lastDate.year(), lastDate.month(), lastDate.day(), 23, 59, 59));
        }
        
        // Drops the first six characters, the length of the "RRULE:" prefix that stringToRRule
        // adds back.
        String rruleString = rruleObject.toIcal().substring(6);
        return rruleString;
    }
    
    /**
     * Both empty input and a string the library cannot parse give null. A parse failure is also
     * logged as a warning.
     */
    public static RRule stringToRRule(String rrule) {
        if (!TextUtils.isEmpty(rrule)) {
            // First, convert our string to include 'RRULE:' (this is what our lib expects)...
            String rruleString = "RRULE:" + rrule;
            
            try {
                // ... now, convert it to our lib formatted repeat rule object
                return new RRule(rruleString);
            } catch (Exception e) {
                GardaZaLog.logWarning("PIA3", "Exception when parsing rule: " + rrule, e);
                return null;
            }
            
        }
        return null;
    }

    /** Strips the leading 'RRULE:' prefix */
    public static String rruleStringToString(String rruleString) {
        // Needs a non-null string at least six characters long, or substring throws.
        return rruleString.substring(6);
    }
    
    /** Does NOT check for validness or parses the rule - only add RRULE: prefix */
    public static String stringToRRuleString(String rruleString) {
        return "RRULE:" + rruleString;
    }
    
    /**
     * Sets UNTIL to the local calendar day before the one holding millis, and sets COUNT to 0,
     * which rruleToDesc treats as no count. Does nothing for a null rule.
     */
    public static void limitToDate(RRule rruleObject, long millis) {
        if (null == rruleObject)
            return;
        
        Time end = new Time();
        end.set(millis);
        // Stepping back a day and normalizing rolls across month and year edges: the 1st of March
        // becomes the last day of February.
        end.monthDay--;
        end.normalize(true);
        
        // Override the last date and drop the count
        DateValueImpl endDate = new DateValueImpl(end.year, end.month + 1, end.monthDay);
        rruleObject.setUntil(endDate);
        rruleObject.setCount(0);
    }
    
    public static String rruleToDesc(Context context, RRule rruleObject) {
        return rruleToDesc(context, rruleObject, DESC_ALL);
    }
    
    /**
     * Appends the rule phrase, then the end phrase, according to the bits in requested.
     * rruleObject must not be null. An interval of 0 counts as 1, so it picks the singular
     * wording. The "_n" formats are used only when the interval is not 0 or 1, so passing
     * getInterval() there gives the same number as everyN.
     */
    public static String rruleToDesc(Context context, RRule rruleObject, int requested) {
        StringBuffer result = new StringBuffer();
    
        if ((requested & DESC_RULE) == DESC_RULE) {
            int everyN = rruleObject.getInterval();
            if (0 == everyN) {
                everyN = 1;
            }
            
            switch (rruleObject.getFreq()) {
                // Any frequency without its own case, DAILY included, is described with the daily
                // wording.
                default:
                    result.append(context.getString(R.string.label_recurrence_type_daily));
                    result.append(", ");
                    if (everyN == 1) {
                        result.append(context.getString(R.string.label_recur_details_mask_daily_1));
                    } else {
                        result.append(String.format(context.getString(R.string.label_recur_details_mask_daily_n), rruleObject.getInterval()));
                    }
                    break;
                
                case WEEKLY:
                    result.append(context.getString(R.string.label_recurrence_type_weekly));
                    result.append(", ");
                    
                    // Empty when the rule has no BYDAY entries, and then the plain weekly phrase
                    // is used.
                    String mask = maskToString(context, rruleObject);
                    
                    if (TextUtils.isEmpty(mask)) {
                        if (everyN == 1) {
                            result.append(context.getString(R.string.label_recur_details_mask_weekly_1));
                        } else {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_n), rruleObject.getInterval()));
                        }
                    } else {
                        if (everyN == 1) {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_wday_1), mask));
                        } else {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_wday_n), rruleObject.getInterval(), mask));
                        }
                    }
                    break;
                
                case MONTHLY:
                    result.append(context.getString(R.string.label_recurrence_type_monthly));
                    result.append(", ");
                    
                    // Monthly rules take one of three forms: an nth-weekday phrase when
                    // hasInstance holds, a list of BYMONTHDAY ordinals, or a plain "every month"
                    // phrase when neither is set.
                    if (hasInstance(rruleObject)) {
                        if (everyN == 1) {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_nth_1), maskToString(context, rruleObject)));
                        } else {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_nth_n), maskToString(context, rruleObject), rruleObject.getInterval()));
                        }
                    } else {
                        if (rruleObject.getByMonthDay() == null || rruleObject.getByMonthDay().length == 0) {
                            if (everyN == 1) {
                                result.append(context.getString(R.string.label_recur_details_mask_monthly_1));
                            } else {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_n), rruleObject.getInterval()));
                            }
                        } else {
                            if (everyN == 1) {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_mday_1), daysToString(context, rruleObject.getByMonthDay())));
                            } else {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_mday_n), daysToString(context, rruleObject.getByMonthDay()), rruleObject.getInterval()));
                            }
                        }
                    }
                    break;
                
                case YEARLY:
                    result.append(context.getString(R.string.label_recurrence_type_yearly));
                    
                    // Both helpers return "" for null or empty arrays. If both are empty the plain
                    // yearly phrase is used.
                    String days = daysToString(context, rruleObject.getByMonthDay());
                    String months = monthsToString(context, rruleObject.getByMonth());
	                result.append(", ");
                    
                    if (TextUtils.isEmpty(days) && TextUtils.isEmpty(months)) {
                        if (everyN == 1) {
                            result.append(context.getString(R.string.label_recur_details_mask_yearly_1));
                        } else {
                            result.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_n), rruleObject.getInterval()));
                        }
                    } else {
                        // The nth-weekday form shows only the months; BYMONTHDAY is not included
                        // in it.
                        if (hasInstance(rruleObject)) {
                            if (everyN == 1) {
	                            result.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_nth_1), maskToString(context, rruleObject), months));
                            } else {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_nth_n), maskToString(context, rruleObject), months, rruleObject.getInterval()));
                            }
                        } else {
                            // Trimming removes the space left when one list is empty: days "1st"
                            // with no months gives "1st".
                            String items = days + " " + months;
                            items = items.trim();
                            if (everyN == 1) {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_month_day_1), items));
                            } else {
                                result.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_month_day_n), items, rruleObject.getInterval()));
                            }
                        }
                    }
                    break;
            }
        }
        
        if ((requested & DESC_ENDS) == DESC_ENDS) {
            // True when no rule phrase was written, for example when only DESC_ENDS was requested.
            // It picks the short labels, skips the leading comma and leads to capitalization
            // below. A non-zero COUNT takes precedence over UNTIL.
            boolean emptyResult = (result.length() == 0);
            
            if (rruleObject.getCount() != 0) {
                if (!emptyResult)
                    result.append(", ");
                result.append(context.getString(emptyResult ? R.string.label_recur_details_ends_after_short : R.string.label_recur_details_ends_after));
                result.append(" ");
                result.append(rruleObject.getCount());
                result.append(" ");
                if (rruleObject.getCount() == 1) {
                    result.append(context.getString(R.string.label_recur_details_occurrence));
                } else {
                    result.append(context.getString(R.string.label_recur_details_occurrences));
                }
                
            } else if (rruleObject.getUntil() != null) {
                if (!emptyResult)
                    result.append(", ");
                result.append(context.getString(emptyResult ? R.string.label_recur_details_ends_on_short : R.string.label_recur_details_ends_on));
                result.append(" ");

                // Copies the UNTIL date into a Time, converting the 1-based library month to
                // Time's 0-based month; normalize(true) then supplies the millisecond value that
                // the formatter takes.
                DateValue lastDate = rruleObject.getUntil();
                Time time = new Time();
                time.year = lastDate.year();
                time.month = lastDate.month() - 1;
                time.monthDay = lastDate.day();
                
                result.append(UtilsDate.dateToShortString(context, time.normalize(true)));
            }
            
            // When the end phrase stands alone, its first letter is capitalized so it reads as a
            // sentence.
            if (emptyResult && result.length() != 0) {
                result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
            }
        }
        
        return result.toString();
    }
    
    /**
     * True for a single BYDAY entry with an ordinal, such as 2MO (second Monday). Also true for
     * several BYDAY entries with exactly one BYSETPOS, such as MO,TU,WE,TH,FR with BYSETPOS=-1
     * (last weekday). A single entry without an ordinal gives false.
     */
    private static boolean hasInstance(RRule rruleObject) {
        // Indicates we're using the "instance" type selection
        if (rruleObject.getByDay().size() == 1) {
            return (rruleObject.getByDay().get(0).num != 0);
        } else if (rruleObject.getByDay().size() > 1 && rruleObject.getBySetPos().length == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Joins month names from 1-based numbers: [1, 3, 5] gives the January, March and May labels,
     * as "January, March and May". Items after the first get ", " except the last, which gets "
     * and ". Numbers outside 1 to 12 add no name.
     */
    static private String monthsToString(Context context, int[] months) {
        if (months == null || months.length == 0) {
            return "";
        }
        
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < months.length; ++i) {
            if (result.length() != 0) {
                if (i < months.length - 1) {
                    result.append(", ");
                } else {
                    result.append(" ");
                    result.append(context.getString(R.string.label_and));
                    result.append(" ");
                }
            }
            
            switch (months[i]) {
                case 1:
                    result.append(context.getString(R.string.label_month_january));
                    break;
                
                case 2:
                    result.append(context.getString(R.string.label_month_february));
                    break;
                
                case 3:
                    result.append(context.getString(R.string.label_month_march));
                    break;
                
                case 4:
                    result.append(context.getString(R.string.label_month_april));
                    break;
                
                case 5:
                    result.append(context.getString(R.string.label_month_may));
                    break;
                
                case 6:
                    result.append(context.getString(R.string.label_month_june));
                    break;
                
                case 7:
                    result.append(context.getString(R.string.label_month_july));
                    break;
                
                case 8:
                    result.append(context.getString(R.string.label_month_august));
                    break;
                
                case 9:
                    result.append(context.getString(R.string.label_month_september));
                    break;
                
                case 10:
                    result.append(context.getString(R.string.label_month_october));
                    break;
                
                case 11:
                    result.append(context.getString(R.string.label_month_november));
                    break;
                
                case 12:
                    result.append(context.getString(R.string.label_month_december));
                    break;
            }
        }
        
        return result.toString();
    }
    
    /**
     * Joins BYMONTHDAY values as localized ordinals with the same comma-and-"and" rule as
     * monthsToString: [1, 15] gives "1st and 15th" in English wording.
     */
    static private String daysToString(Context context, int[] days) {
        if (days == null || days.length == 0) {
            return "";
        }
        
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < days.length; ++i) {
            if (result.length() != 0) {
                if (i < days.length - 1) {
                    result.append(", ");
                } else {
                    result.append(" ");
                    result.append(context.getString(R.string.label_and));
                    result.append(" ");
                }
            }

            result.append(UtilsText.numberToOrdinal(context, days[i]));
        }
        
        return result.toString();
    }
    
    /**
     * Builds the weekday phrase from BYDAY. First it maps each weekday in the rule to its ordinal,
     * where 0 means no ordinal. All seven days collapse to the "day" label and Monday to Friday
     * alone to the "weekday" label; those two take Monday's ordinal. Saturday and Sunday alone
     * collapse to the "weekend day" label with Saturday's ordinal. Any other set is listed Monday
     * first, whatever the order in the rule.
     */
    static private String maskToString(Context context, RRule rruleObject) {
        StringBuffer result = new StringBuffer();
        
        List<WeekdayNum> mask = rruleObject.getByDay();
        HashMap<Weekday, Integer> map = new HashMap<Weekday, Integer>();
        
        // First, build the mask position map for all days
        for (Weekday weekday : Weekday.values()) {
            int instance = maskContains(mask, weekday);
            
            if (instance != Integer.MAX_VALUE) {
                map.put(weekday, instance);
            }
        }
        
        // Now, collect day labels and their instance numbers from the map
        List<String> dayLabels = new ArrayList<String>();
        List<Integer> dayOrdinals = new ArrayList<Integer>();
        
        // Test the special cases first
        if (map.containsKey(Weekday.MO) && map.containsKey(Weekday.TU) &&
            map.containsKey(Weekday.WE) && map.containsKey(Weekday.TH) &&
            map.containsKey(Weekday.FR) && map.containsKey(Weekday.SA) &&
            map.containsKey(Weekday.SU)) {
	        // All days
	        dayLabels.add(context.getString(R.string.label_weekday_day));
	        dayOrdinals.add(map.get(Weekday.MO));
            
        } else if (map.containsKey(Weekday.MO) && map.containsKey(Weekday.TU) &&
                   map.containsKey(Weekday.WE) && map.containsKey(Weekday.TH) &&
                   map.containsKey(Weekday.FR) && !map.containsKey(Weekday.SA) &&
                   !map.containsKey(Weekday.SU)) {
            // Weekdays
            dayLabels.add(context.getString(R.string.label_weekday_weekday));
            dayOrdinals.add(map.get(Weekday.MO));
            
        } else if (!map.containsKey(Weekday.MO) && !map.containsKey(Weekday.TU) &&
                   !map.containsKey(Weekday.WE) && !map.containsKey(Weekday.TH) &&
                   !map.containsKey(Weekday.FR) && map.containsKey(Weekday.SA) &&
                   map.containsKey(Weekday.SU)) {
            // Weekends
            dayLabels.add(context.getString(R.string.label_weekday_weekend_day));
            dayOrdinals.add(map.get(Weekday.SA));
            
        } else {
            // General case (list each selected day by name)
            if (map.containsKey(Weekday.MO)) {
                dayLabels.add(context.getString(R.string.label_weekday_monday));
                dayOrdinals.add(map.get(Weekday.MO));
            }
            if (map.containsKey(Weekday.TU)) {
                dayLabels.add(context.getString(R.string.label_weekday_tuesday));
                dayOrdinals.add(map.get(Weekday.TU));
            }
            if (map.containsKey(Weekday.WE)) {
                dayLabels.add(context.getString(R.string.label_weekday_wednesday));
                dayOrdinals.add(map.get(Weekday.WE));
            }
            if (map.containsKey(Weekday.TH)) {
                dayLabels.add(context.getString(R.string.label_weekday_thursday));
                dayOrdinals.add(map.get(Weekday.TH));
            }
            if (map.containsKey(Weekday.FR)) {
                dayLabels.add(context.getString(R.string.label_weekday_friday));
                dayOrdinals.add(map.get(Weekday.FR));
            }
            if (map.containsKey(Weekday.SA)) {
                dayLabels.add(context.getString(R.string.label_weekday_saturday));
                dayOrdinals.add(map.get(Weekday.SA));
            }
            if (map.containsKey(Weekday.SU)) {
                dayLabels.add(context.getString(R.string.label_weekday_sunday));
                dayOrdinals.add(map.get(Weekday.SU));
            }
        }
        
        // Ordinals are shown when there is exactly one BYSETPOS. Otherwise they are hidden when
        // BYDAY is empty or its first entry has no ordinal. getBySetPos() must return an array
        // here.
        boolean suppressNth = (rruleObject.getBySetPos().length == 1) ? false : ((mask.size() > 0) ? (mask.get(0).num == 0) : true);
        
        for (int i = 0; i < dayLabels.size(); ++i) {
            if (result.length() != 0) {
                if (i < dayLabels.size() - 1) {
                    result.append(", ");
                } else {
                    result.append(" ");
                    result.append(context.getString(R.string.label_and));
                    result.append(" ");
                }
            }
            
            // A day without its own ordinal borrows the first BYSETPOS value: MO..FR with
            // BYSETPOS=-1 gives the "last" label before the "weekday" label. Values other than 1
            // to 5 and -1 add no prefix.
            if (!suppressNth) {
                int instance = dayOrdinals.get(i);
                if (instance == 0) {
                    if (rruleObject.getBySetPos() != null && rruleObject.getBySetPos().length != 0) {
                        instance = rruleObject.getBySetPos()[0];
                    }
                }
                
                switch (instance) {
                    case 1:
                        result.append(context.getString(R.string.label_recur_instance_first));
                        result.append(" ");
                        break;
                    
                    case 2:
                        result.append(context.getString(R.string.label_recur_instance_second));
                        result.append(" ");
                        break;
                    
                    case 3:
                        result.append(context.getString(R.string.label_recur_instance_third));
                        result.append(" ");
                        break;
                    
                    case 4:
                        result.append(context.getString(R.string.label_recur_instance_fourth));
                        result.append(" ");
                        break;
                    
                    case 5:
                        result.append(context.getString(R.string.label_recur_instance_fifth));
                        result.append(" ");
                        break;
                    
                    case -1:
                        result.append(context.getString(R.string.label_recur_instance_last));
                        result.append(" ");
                        break;
                }
            }
            
            result.append(dayLabels.get(i));
        }
        
        return result.toString();
    }
    
    /**
     * Returns the ordinal of the first BYDAY entry for day. The sentinel is Integer.MAX_VALUE, not
     * 0, because 0 is the valid "no ordinal" value.
     */
    static private int maskContains(List<WeekdayNum> mask, Weekday day) {
        for (WeekdayNum wdaynum : mask) {
            if (wdaynum.wday == day) {
                return wdaynum.num;
            }
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * The weekday of date in the default time zone of Time. Values outside 0 to 6 fall to Sunday
     * through the default case.
     */
    public static Weekday getWeekday(long date) {
        Time helper = new Time();
        helper.set(date);
        switch (helper.weekDay) {
            case 0:
            default:
                return Weekday.SU;
            
            case 1:
                return Weekday.MO;
            
            case 2:
                return Weekday.TU;
            
            case 3:
                return Weekday.WE;
            
            case 4:
                return Weekday.TH;
            
            case 5:
                return Weekday.FR;
            
            case 6:
                return Weekday.SA;
        }
    }
    
    /**
     * Whether date falls on weekday, using the same mapping as getWeekday, with unexpected values
     * treated as Sunday.
     */
    public static boolean confirmWeekday(long date, Weekday weekday) {
        Time helper = new Time();
        helper.set(date);
        switch (helper.weekDay) {
            case 0:
            default:
                return weekday == Weekday.SU;
            
            case 1:
                return weekday == Weekday.MO;
            
            case 2:
                return weekday == Weekday.TU;
            
            case 3:
                return weekday == Weekday.WE;
            
            case 4:
                return weekday == Weekday.TH;
            
            case 5:
                return weekday == Weekday.FR;
            
            case 6:
                return weekday == Weekday.SA;
        }
    }
}
