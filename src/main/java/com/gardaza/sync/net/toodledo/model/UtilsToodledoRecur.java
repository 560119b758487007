/*
 * Converts recurrence rule strings between the server's form and RFC 2445, and holds helpers that
 * map weekday words to lists of WeekdayNum and back to English text. toRFC2445 removes two rule
 * parts that are not in the standard, while fromRFC2445 returns its input unchanged. maskToWord
 * builds a phrase from the strings that maskDeviceToServer returns, and maskDeviceToServer tests
 * each weekday through maskDeviceContains.
 */
package com.gardaza.sync.net.toodledo.model;

import android.text.TextUtils;

import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

public class UtilsToodledoRecur {

    public static String toRFC2445(String toodledoRecur) {
        // A null or empty input gives null, not an empty rule, so callers must handle null.
        if (TextUtils.isEmpty(toodledoRecur)) return null;

        // Toodledo uses several custom 'recur' properties that are not part of RFC 2445.
		// These are stripped out since these values won't work.
		String result = toodledoRecur
                .replace(";FROMCOMP", "")
                .replace(";FASTFORWARD", "")
                ;
        // String.replace removes every occurrence, and only where a semicolon comes first, so
        // "FREQ=WEEKLY;FROMCOMP" becomes "FREQ=WEEKLY".
        return result;
    }

    /**
     * The string is passed through as is, so null stays null.
     */
    public static String fromRFC2445(String ical) {
        return ical;
    }

    /**
     * Prefixes are tested in order, and "weekend" and "weekday" must come before "we", or both
     * words would only add Wednesday. The match is case-sensitive, so "Monday" adds nothing, and
     * neither does an unknown word. Each entry uses ordinal 0, which carries no nth-occurrence
     * number.
     */
    private static void addWordServerToDevice(ArrayList<WeekdayNum> list, String day) {

        if(day.startsWith("weekend")) {
            list.add(new WeekdayNum(0, Weekday.SA));
            list.add(new WeekdayNum(0, Weekday.SU));
        } else if(day.startsWith("weekday")) {
            list.add(new WeekdayNum(0, Weekday.MO));
            list.add(new WeekdayNum(0, Weekday.TU));
            list.add(new WeekdayNum(0, Weekday.WE));
            list.add(new WeekdayNum(0, Weekday.TH));
            list.add(new WeekdayNum(0, Weekday.FR));
        } else if(day.startsWith("mo")) {
            list.add(new WeekdayNum(0, Weekday.MO));
        } else if(day.startsWith("tu")) {
            list.add(new WeekdayNum(0, Weekday.TU));
        } else if(day.startsWith("we")) {
            list.add(new WeekdayNum(0, Weekday.WE));
        } else if(day.startsWith("th")) {
            list.add(new WeekdayNum(0, Weekday.TH));
        } else if(day.startsWith("fr")) {
            list.add(new WeekdayNum(0, Weekday.FR));
        } else if(day.startsWith("sa")) {
            list.add(new WeekdayNum(0, Weekday.SA));
        } else if(day.startsWith("su")) {
            list.add(new WeekdayNum(0, Weekday.SU));
        }

    }



    /**
     * @param list
     * @return In the format "s1" or "s1 and s2" or "s1, s2, ... sn-1 and sn"
     */
    private static String maskToWord(List<WeekdayNum> list) {

        // ignoreEvery is true, so an exact Mon–Fri set becomes "Weekday" and an exact Sat+Sun set
        // becomes "Weekend".
        ArrayList<String> strings = maskDeviceToServer(list, true);

        if(strings.size() == 0) {
            return null;
        }else if(strings.size() == 1) {
            return strings.get(0);
        } else {
            StringBuffer buf = new StringBuffer();

            for(int i=0; i<strings.size(); i++) {
                buf.append(strings.get(i));

                // For ["Mon","Wed","Fri"]: i=0 appends ", ", i=1 (size-2) appends " and ", and i=2
                // appends nothing, giving "Mon, Wed and Fri".
                if(i == strings.size() - 2) {

                    buf.append(" and ");
                } else if(i < strings.size() - 2) {

                    buf.append(", ");
                }

            }

            return buf.toString();
        }
    }

    /**
     * @param list
     * @return a String entry in the ArrayList for each member of the mask in this order:
     * Mon Tue Wed Thu Fri Sat Sun
     */
    private static ArrayList<String> maskDeviceToServer(List<WeekdayNum> list, boolean ignoreEvery) {
        ArrayList<String> result = new ArrayList<String>();


        // The collapse needs the exact set. Mon–Fri plus Saturday fails both tests and is listed
        // day by day. The output order is always Mon to Sun, whatever the input order, and a
        // duplicated day gives one entry.
        if(ignoreEvery
                &&
                maskDeviceContains(list, Weekday.MO) && maskDeviceContains(list, Weekday.TU) && maskDeviceContains(list, Weekday.WE) &&
                maskDeviceContains(list, Weekday.TH) && maskDeviceContains(list, Weekday.FR) && !maskDeviceContains(list, Weekday.SA) &&
                !maskDeviceContains(list, Weekday.SU)) {

            result.add("Weekday");
        } else if(ignoreEvery
                &&
                !maskDeviceContains(list, Weekday.MO) && !maskDeviceContains(list, Weekday.TU) && !maskDeviceContains(list, Weekday.WE) &&
                !maskDeviceContains(list, Weekday.TH) && !maskDeviceContains(list, Weekday.FR) && maskDeviceContains(list, Weekday.SA) &&
                maskDeviceContains(list, Weekday.SU)) {

            result.add("Weekend");
        } else {


            if(maskDeviceContains(list, Weekday.MO)) result.add("Mon");
            if(maskDeviceContains(list, Weekday.TU)) result.add("Tue");
            if(maskDeviceContains(list, Weekday.WE)) result.add("Wed");
            if(maskDeviceContains(list, Weekday.TH)) result.add("Thu");
            if(maskDeviceContains(list, Weekday.FR)) result.add("Fri");
            if(maskDeviceContains(list, Weekday.SA)) result.add("Sat");
            if(maskDeviceContains(list, Weekday.SU)) result.add("Sun");
        }

        return result;
    }

    /**
     * A linear scan compares only wday, so any ordinal (for example 1MO or -1MO) counts as Monday.
     * An empty list returns false.
     */
    private static boolean maskDeviceContains(List<WeekdayNum> list, Weekday day) {
        for(WeekdayNum d : list) {
            if(d.wday == day) {
                return true;
            }
        }
        return false;
    }

}
