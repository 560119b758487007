/*
 * Holds optional amounts of years, months, weeks, days, hours and minutes, and adds the non-null
 * ones to a date's local calendar fields, with a week counted as seven days. All amounts are added
 * before a single normalization in toMillis, so overflow rolls over: January 31 plus one month
 * becomes early March.
 */
package com.gardaza.shared.nlp;

import android.text.format.Time;

import java.util.Date;

public class NSDateComponents {

    public Integer day;
    public Integer hour;
    public Integer minute;
    public Integer month;
    public Integer weekOfMonth;
    public Integer year;

    @SuppressWarnings("deprecation")
    public Date dateByAddingTo(Date date) {
        Time t = new Time();
        t.set(date.getTime());
        if (minute != null)
            t.minute += minute;
        if (hour != null)
            t.hour += hour;
        if (day != null)
            t.monthDay += day;
        if (weekOfMonth != null)
            t.monthDay += weekOfMonth * 7;
        if (month != null)
            t.month += month;
        if (year != null)
            t.year += year;

        return new Date(t.toMillis(true));
    }

}
