/*
 * Scans free text for dates, times of day and durations with a fixed series of regular-expression
 * passes, and returns the hits as NSTextCheckingResult spans ordered by start offset. Each pass
 * drops a match that overlaps a span already recorded, so earlier passes win: marker words first,
 * then the date forms, then the time forms, with durations last. Between the time passes and the
 * duration pass, times lacking am or pm are given one. At the end, markers are glued onto the span
 * that follows them and dropped, and a date is folded into the times next to it as a single
 * date-time result. Relative values come from the device clock at call time.
 */
package com.gardaza.shared.nlp;

import android.text.TextUtils;
import android.text.format.Time;

import com.gardaza.shared.nlp.NSTextCheckingResult.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSDataDetector {

    private static final String PM = "pm";
    private static final String AM = "am";
    private static final String AMPM = "o'clock";

    public ArrayList<NSTextCheckingResult> matchesInString(String source, int from, int to) {
        // rv collects the results of every pass, and each new match is checked against it, so the
        // order of the passes below decides which reading of overlapping text wins.
        ArrayList<NSTextCheckingResult> rv = new ArrayList<NSTextCheckingResult>();
        Time currentTime = new Time();
        currentTime.setToNow();
        Time t = new Time();

        // pre-process type 1: mark markers
        Pattern markerPattern = Pattern.compile("\\b(at|on|to|-|for)\\b",
                Pattern.CASE_INSENSITIVE);
        Matcher m = markerPattern.matcher(source);
        while (m.find()) {
            rv.add(new NSTextCheckingResult(m.start(), m.end()));
        }

        // extract dates in format MM-DD-YYYY
        Pattern shortDatePattern = Pattern
                .compile("\\b((0?[13578]|10|12)(-|\\/)((0[0-9])|([12])([0-9]?)|(3[01]?))(-|\\/)((\\d{4})|(\\d{2}))|(0?[2469]|11)(-|\\/)((0[0-9])|([12])([0-9]?)|(3[0]?))(-|\\/)((\\d{4}|\\d{2})))\\b");
        // Group 2 holds a month with 31 days and group 4 a day up to 31; group 13 holds one of the
        // other months and group 15 a day up to 30. Each field is read from whichever alternative
        // matched: for "12/25/24", groups 2, 4 and 10 give month 11, day 25 and year 24.
        m = shortDatePattern.matcher(source);
        while (m.find()) {
            try {
                if (intersectsWithExisting(rv, m)) {
                    continue;
                }
                int date = getGroupIntValue(m, 4, 15);
                int month = getGroupIntValue(m, 2, 13) - 1;
                int year = getGroupIntValue(m, 10, 21);
                // A two-digit year is read as 20xx, so 24 becomes 2024.
                if (year < 100) {
                    year += 2000;
                }
                // This form of set zeroes hour, minute and second, so the result is midnight of
                // that day.
                t.set(date, month, year);
                rv.add(new NSTextCheckingResult(Type.DATE, new Date(t.toMillis(true)),
                        m.start(1), m.end(1)));
            }
            catch (Exception e) {
                // ignore
            }
        }

        // extract dates in format September 30
        Pattern monthNameDayPattern = Pattern
                .compile("\\b(?:(((Jan(uary)?|Ma(r(ch)?|y)|Jul(y)?|Aug(ust)?|Oct(ober)?|Dec(ember)?)\\ (31))|((Jan(uary)?|Ma(r(ch)?|y)|Apr(il)?|Ju((ly?)|(ne?))|Aug(ust)?|Oct(ober)?|(Sep(t)?|Nov|Dec)(ember)?)\\ (0?[1-9]|([12]\\d)|(30)))|((Feb(ruary)?)\\ (0?[1-9]|1\\d|2[0-9]))))\\b",
                        Pattern.CASE_INSENSITIVE);
        // The day is in group 11, 26 or 32 and the month name in group 3, 13 or 30, one per
        // alternative: 31 only for 31-day months, 30 for all but February, and at most 29 for
        // February. For "Sep 30", group 13 is "Sep" and group 26 is "30".
        m = monthNameDayPattern.matcher(source);
        while (m.find()) {
            try {
                if (intersectsWithExisting(rv, m)) {
                    continue;
                }
                int date = getGroupIntValue(m, 11, 26, 32);
                int month = monthStrToInt(getGroupStringValue(m, 3, 13, 30));
                int year = currentTime.year;
                t.monthDay = date;
                t.month = month;
                t.year = year;
                // Normalizing fills in yearDay, and a day already past this year moves to next
                // year: on October 5, "Jan 3" gives January 3 of the following year, while today's
                // date stays in this year.
                t.normalize(true);
                if (t.yearDay < currentTime.yearDay) {
                    year++;
                }
                t.set(date, month, year);
                rv.add(new NSTextCheckingResult(Type.DATE, new Date(t.toMillis(true)),
                        m.start(1), m.end(1)));
            }
            catch (Exception e) {
                // ignore
            }
        }

        // extract dates in format MM/DD
        Pattern dateFormatMMDDPattern = Pattern
                .compile("\\b(10|11|12|0?[1-9])\\/(30|31|[0-2]?[0-9])\\b",
                        Pattern.CASE_INSENSITIVE);
        // Any day from 0 to 31 is accepted whatever the month, and a day too large for its month
        // rolls into the next month when the millis are computed. The leading part of a longer
        // numeric date already recorded is skipped as an overlap.
        m = dateFormatMMDDPattern.matcher(source);
        while (m.find()) {
            try {
                if (intersectsWithExisting(rv, m))
                    continue;

                // For "3/15" the month is 2 (zero-based, as Time expects) and the day is 15; the
                // same year rollover as in the month-name pass follows.
                int date = getGroupIntValue(m, 2);
                int month = getGroupIntValue(m, 1) - 1;
                int year = currentTime.year;
                t.monthDay = date;
                t.month = month;
                t.year = year;
                t.hour = t.minute = t.second = 0;
                t.normalize(true);
                if (t.yearDay < currentTime.yearDay)
                    year++;
                t.set(date, month, year);
                rv.add(new NSTextCheckingResult(Type.DATE, new Date(t.toMillis(true)),
                        m.start(1), m.end(1)));
            }
            // ignore
            catch (Exception e) {
            }
        }

        // extracting day of week (i.e. Sunday, Monday)
        Pattern downPattern = Pattern.compile(
                "\\b(next|this|last)\\s+(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b",
                Pattern.CASE_INSENSITIVE);
        m = downPattern.matcher(source);
        while (m.find()) {
            try {
                if (intersectsWithExisting(rv, m)) {
                    continue;
                }
                // Only "last" is tested: "next" and "this" both search forward starting today, so
                // "next monday" said on a Monday gives today. "last" starts from yesterday and
                // steps backward, giving a day one to seven days ago.
                String direction = getGroupStringValue(m, 1).toLowerCase();
                int weekday = weekdayStringToInt(getGroupStringValue(m, 2));
                t.setToNow();
                // Clearing the clock fields makes the result midnight of the day that is found.
                t.hour = t.minute = t.second = 0;
                int add = 1;
                if (direction.startsWith("last")) {
                    t.monthDay--;
                    t.normalize(true);
                    add = -1;
                }
                while (t.weekDay != weekday) {
                    t.monthDay += add;
                    t.normalize(true);
                }
                rv.add(new NSTextCheckingResult(Type.DATE, new Date(t.toMillis(true)),
                        m.start(), m.end()));
            }
            catch (Exception e) {
                // ignore
            }
        }

        // extracting 12-hour time

        Pattern timePattern = Pattern
                .compile(
                        "\\b(([0-9]|[0-1][0-9]|[2][0-3]):([0-5][0-9])(\\s{0,1})(o'clock|am|pm))\\b|\\b(([0-9]|[1][0-9]|[2][0-3])(\\s{0,1})(o'clock|am|pm))\\b",
                        Pattern.CASE_INSENSITIVE);
        // The first alternative matches H:MM with a suffix, with hour, minute and suffix in groups
        // 2, 3 and 5; the second matches a bare hour with a suffix, in groups 7 and 9. A suffix is
        // required here, so plain "9:15" is left for the colon pass.
        m = timePattern.matcher(source);
        // Set when any pass records a time whose half of day is still unknown; it enables the
        // resolution step after the time passes.
        boolean addUnknownTimeResult = false;
        while (m.find()) {
            if (intersectsWithExisting(rv, m)) {
                continue;
            }
            try {

                // m.group(2) -- hour (format: HH:MM am|pm), ie, 12:30 pm
                // m.group(3) - minute

                int hour = getGroupIntValue(m, 2, 7);
                int minute = 0;
                if (m.group(3) != null) {
                    minute = Integer.valueOf(m.group(3));
                }
                String ampm = null;
                int hourGroupNumber = 1;
                ampm = m.group(5);
                if (ampm == null) {
                    hourGroupNumber = 6;
                    ampm = m.group(9);
                }
                // "o'clock" carries no half of day, so it is treated like no suffix. The check
                // ignores case.
                if (AMPM.equalsIgnoreCase(ampm)) {
                    ampm = null;
                }

                // An hour above 12 or an am/pm suffix fixes the time, so "7pm" becomes a known
                // 19:00. Otherwise, as with "9 o'clock", only the minutes since midnight (540) are
                // stored until a half of day is chosen below.
                if ((hour > 12) || !TextUtils.isEmpty(ampm)) { // this is a
                                                               // known time
                    NSTextCheckingResult result = new NSTextCheckingResult(
                            Type.KNOWN_TIME, hoursMinutesToDate(hour, minute,
                                    ampm), m.start(hourGroupNumber),
                            m.end(hourGroupNumber));
                    // Keeping the suffix lets the resolution step copy it to the unknown times.
                    result.ampm = ampm;
                    rv.add(result);

                } else { // this is an unknown time
                    addUnknownTimeResult = true;
                    rv.add(new NSTextCheckingResult(Type.UNKNOWN_TIME,
                            minute + hour * 60, m.start(hourGroupNumber),
                            m.end(hourGroupNumber)));
                }
            }
            // ignore
            catch (Exception e) {
            }
        }

        // extracting 24-hour time

        Pattern timeColonPattern = Pattern
                .compile(
                        "\\b([0-9]|[0-1][0-9]|[2][0-3]):([0-5][0-9])\\b");
        // Colon times still unclaimed have no suffix: "14:30" is known, while "9:15" is stored as
        // 555 minutes to be resolved later. The colon part of a suffixed time is already recorded,
        // so it overlaps and is skipped.
        m = timeColonPattern.matcher(source);
        while (m.find()) {
            if (intersectsWithExisting(rv, m)) {
                continue;
            }
            try {
                // m.group(1) -- hour (format: HH:MM), ie, 14:30
                // m.group(2) -- minute

                int hour = getGroupIntValue(m, 1);
                int minute = getGroupIntValue(m, 2);

                if (hour > 12) { // this is a known time
                    rv.add(new NSTextCheckingResult(Type.KNOWN_TIME,
                            hoursMinutesToDate(hour, minute, null), m.start(),
                            m.end()));

                } else { // this is an unknown time
                    addUnknownTimeResult = true;
                    rv.add(new NSTextCheckingResult(Type.UNKNOWN_TIME,
                            minute + hour * 60, m.start(), m.end()));
                }
            }
            // ignore
            catch (Exception e) {
            }
        }

        // extracting 12-hour time range (i.e. 9-10)

        timePattern = Pattern
                .compile("\\b([0-9]|[0-1][0-9]|[2][0-3])\\s*(-|to)\\b");
        // Catches the first hour of a range such as "9-10" or "9 to 10", with the span ending
        // after the dash or "to". The second hour is recorded only if another pass recognizes it,
        // as with the "10pm" of "9-10pm".
        m = timePattern.matcher(source);
        while (m.find()) {
            if (intersectsWithExisting(rv, m)) {
                continue;
            }
            try {

                // m.group(1) -- hour
                int hour = getGroupIntValue(m, 1);
                if (hour <= 12) {
                    addUnknownTimeResult = true;
                    rv.add(new NSTextCheckingResult(Type.UNKNOWN_TIME, hour * 60, m
                            .start(), m.end()));
                } else {
                    rv.add(new NSTextCheckingResult(Type.KNOWN_TIME,
                            hoursMinutesToDate(hour, 0, null), m.start(),
                            m.end()));
                }
            }
            // ignore
            catch (Exception e) {
            }
        }

        // knownAmPm takes the suffix of the first known time that has one, in the order the
        // results were added rather than their order in the text. For "9-10pm", the "10pm" gives
        // pm, so the range start of 540 becomes 21:00.
        if (addUnknownTimeResult) {
            String knownAmPm = null;
            Iterator<NSTextCheckingResult> it = rv.iterator();
            while (it.hasNext()) {
                NSTextCheckingResult checkingResult = it.next();
                if (checkingResult.type == Type.KNOWN_TIME
                        && checkingResult.ampm != null) {
                    knownAmPm = checkingResult.ampm;
                    break;
                }
            }
            // the first guessed am/pm is kept for all following unknown times
            for (int i = 0; i < rv.size(); i++) {
                NSTextCheckingResult checkingResult = rv.get(i);
                if (checkingResult.type == Type.UNKNOWN_TIME) {
                    int hour = checkingResult.minutes / 60;
                    int minute = checkingResult.minutes % 60;
                    // With no suffix anywhere, the first unknown time decides: hours 7 to 12 give
                    // am and 0 to 6 give pm, so "at 3" becomes 15:00 and "at 8" becomes 08:00.
                    // That choice then holds for every later unknown time.
                    if (knownAmPm == null && hour <= 12) {
                        knownAmPm = hour > 6 ? AM : PM;
                    }
                    NSTextCheckingResult result = new NSTextCheckingResult(
                            Type.KNOWN_TIME, hoursMinutesToDate(hour, minute,
                                    knownAmPm), checkingResult.rangeFrom,
                            checkingResult.rangeTo);
                    result.ampm = knownAmPm;
                    // Each unknown entry is replaced in place and keeps its span, so the list
                    // order is unchanged and no UNKNOWN_TIME result is left after this loop.
                    rv.set(i, result);
                }
            }
        }

        // extract duration

        Pattern durationPattern = Pattern.compile(
                "\\b(\\d+(\\.5)?)\\s*(min|mins|minute|minutes|m|h|hr|hrs|hour|hours)\\b",
                Pattern.CASE_INSENSITIVE);
        // Only units that start with h are scaled by 60, so "1.5 hrs" gives 90 and "45 min" gives
        // 45. The int cast drops a half minute, so "2.5 min" gives 2.
        m = durationPattern.matcher(source);
        while (m.find()) {
            if (intersectsWithExisting(rv, m))
                continue;

            try {
                float minutes = Float.valueOf(m.group(1));
                if (m.group(3).toLowerCase().startsWith("h"))
                    minutes *= 60;
                rv.add(new NSTextCheckingResult(Type.DURATION, (int) minutes, m
                        .start(), m.end()));
            }
            // ignore
            catch (Exception e) {
            }
        }

        // sort data detectors result
        Collections.sort(rv, new Comparator<NSTextCheckingResult>() {
            @Override
            public int compare(NSTextCheckingResult r1, NSTextCheckingResult r2) {
                // Orders by start offset only; Collections.sort is stable, so results with the
                // same start keep the order in which they were added.
                if (r1.rangeFrom < r2.rangeFrom) {
                    return -1;
                }
                if (r1.rangeFrom > r2.rangeFrom) {
                    return 1;
                }
                return 0;
            }
        });

        // merge markers into the time or date results that follow them

        for (int i = rv.size() - 1; i >= 0; i--) {
            // The walk goes backward, so removing the marker at i - 1 only shifts r into the slot
            // visited next. r is then checked again, so a run of markers such as "on at" is
            // absorbed whole. For example, the marker "at" at 0-2 and "5pm" at 3-6 become one
            // span, 0-6.
            NSTextCheckingResult r = rv.get(i);
            if (r.type == Type.MARKER || i <= 0) {
                continue;
            }

            NSTextCheckingResult prev = rv.get(i - 1);
            if (prev.type == Type.MARKER) {
                // Only whitespace may separate the marker from the span; in "at, 5pm" the marker
                // stays apart and is dropped below.
                if (justWhitespaces(source, prev.rangeTo, r.rangeFrom)) {
                    r.rangeFrom = prev.rangeFrom;
                    rv.remove(i - 1);
                }
            }
        }

        // remove all markers from result
        for (int i = rv.size() - 1; i >= 0; i--) {
            if (rv.get(i).type == Type.MARKER) {
                rv.remove(i);
            }
        }

        // combine time and date if possible

        for (int d = 0; d < rv.size(); d++) {
            NSTextCheckingResult r = rv.get(d);
            if (r.type != Type.DATE) {
                continue;
            }

            // i1 and i2 end up at the first and last index of the unbroken run of KNOWN_TIME
            // results around the date; any other result, such as a duration, ends the run.
            int i1 = d - 1, i2 = d + 1;
            while (i1 >= 0
                    && rv.get(i1).type == Type.KNOWN_TIME) {
                i1--;
            }
            i1++;

            while (i2 < rv.size()
                    && rv.get(i2).type == Type.KNOWN_TIME) {
                i2++;
            }
            i2--;

            boolean timeApplied = false;

            for (int i = i1; i <= i2; i++) {
                if (i != d) {
                    NSTextCheckingResult r2 = rv.get(i);
                    if (r2.type == Type.KNOWN_TIME) {
                        // Each time in the run gets the date's day and becomes DATE_TIME, so a
                        // later date cannot claim it. Only the first one, the earliest in the
                        // list, is widened over the date's text: from the date's start if it
                        // follows the date, or to the date's end if it comes before it.
                        applyDate(r2, r.date);
                        if (!timeApplied) {
                            if (i > d) {
                                r2.rangeFrom = r.rangeFrom;
                            } else {
                                r2.rangeTo = r.rangeTo;
                            }
                        }
                        timeApplied = true;
                    }
                }
            }

            // clean up applied date
            if (timeApplied) {
                // Once a time carries the date, the DATE entry is removed and d steps back so the
                // loop resumes at the next unvisited entry. "Sep 30 at 5pm" ends as one DATE_TIME
                // span for September 30, 17:00.
                rv.remove(d);
                d--;
            }
        }

        return rv;
    }

    /**
     * Returns true for an empty or reversed range, since the loop never runs.
     */
    private boolean justWhitespaces(String source, int rangeFrom, int rangeTo) {
        for (int i = rangeFrom; i < rangeTo; i++) {
            if (!Character.isWhitespace(source.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean intersectsWithExisting(
            ArrayList<NSTextCheckingResult> matches, Matcher m) {
        // A match counts as overlapping only when its start or end lies strictly inside a recorded
        // span. Touching spans pass, and so does a match with exactly the bounds of a recorded
        // span or one that encloses it.
        int start = m.start();
        int end = m.end();
        for (NSTextCheckingResult r : matches) {
            if (start > r.rangeFrom && start < r.rangeTo
                    || end > r.rangeFrom && end < r.rangeTo) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first listed group that matched non-empty text, so one call covers every
     * alternative of a pattern. When none matched it throws DetectorException, which the callers
     * catch, and the match is dropped.
     */
    private int getGroupIntValue(Matcher m, int... groups)
            throws DetectorException {
        for (int g : groups) {
            if (!TextUtils.isEmpty(m.group(g))) {
                return Integer.valueOf(m.group(g));
            }
        }
        throw new DetectorException();
    }

    /**
     * Same lookup as getGroupIntValue, but it returns the group's text.
     */
    private String getGroupStringValue(Matcher m, int... groups)
            throws DetectorException {
        for (int g : groups) {
            if (!TextUtils.isEmpty(m.group(g))) {
                return m.group(g);
            }
        }
        throw new DetectorException();
    }

    /**
     * For hour 12 or less, "am" maps 12 to 0 and any other suffix counts as pm, which adds 12
     * below 12, so ampm must not be null there. Hours above 12 are used as given. The result is
     * today at that time, or tomorrow if that time of day has already passed: at 15:00, "9am"
     * gives 09:00 tomorrow.
     */
    private Date hoursMinutesToDate(int hour, int minutes, String ampm) {
        if (hour <= 12) {
            if (ampm.equalsIgnoreCase(AM)) {
                if (hour == 12) {
                    hour = 0;
                }
            } else // PM
            {
                if (hour < 12) {
                    hour += 12;
                }
            }
        }
        Time t = new Time();
        t.set(System.currentTimeMillis());
        if (hour * 60 + minutes < getCurrentMinutes()) {
            t.monthDay++;
        }
        t.hour = hour;
        t.minute = minutes;
        t.second = 0;
        return new Date(t.toMillis(true));
    }

    /**
     * Minutes since local midnight, for example 900 at 15:00.
     */
    @SuppressWarnings("deprecation")
    private int getCurrentMinutes() {
        Time t = new Time();
        t.set(System.currentTimeMillis());
        return t.hour * 60 + t.minute;
    }

    /**
     * Keeps toR's hour, minute and second and takes year, month and day from date, so the next-day
     * rollover from hoursMinutesToDate is replaced by the date's day.
     */
    @SuppressWarnings("deprecation")
    private void applyDate(NSTextCheckingResult toR, Date date) {
        Time t = new Time();
        Time t2 = new Time();
        t.set(toR.date.getTime());
        t2.set(date.getTime());
        t.year = t2.year;
        t.month = t2.month;
        t.monthDay = t2.monthDay;
        toR.date = new Date(t.toMillis(true));
        toR.type = Type.DATE_TIME;
    }

    // throws DetectorException if str is not a known month name
    private int monthStrToInt(String str) throws DetectorException {
        // Matches by prefix and returns zero-based months as Time uses them, so "Sept" and
        // "September" both give 8.
        str = str.toLowerCase();
        if (str.startsWith("jan"))
            return 0;
        else if (str.startsWith("feb"))
            return 1;
        else if (str.startsWith("mar"))
            return 2;
        else if (str.startsWith("apr"))
            return 3;
        else if (str.startsWith("may"))
            return 4;
        else if (str.startsWith("jun"))
            return 5;
        else if (str.startsWith("jul"))
            return 6;
        else if (str.startsWith("aug"))
            return 7;
        else if (str.startsWith("sep"))
            return 8;
        else if (str.startsWith("oct"))
            return 9;
        else if (str.startsWith("nov"))
            return 10;
        else if (str.startsWith("dec"))
            return 11;

        throw new DetectorException();
    }

    // throws DetectorException if str is not a known weekday name
    private int weekdayStringToInt(String str) throws DetectorException {
        // Returns Time's weekday constants so the result can be compared directly with
        // Time.weekDay in the weekday pass.
        str = str.toLowerCase();

        if (str.startsWith("mon"))
            return Time.MONDAY;
        else if (str.startsWith("tue"))
            return Time.TUESDAY;
        else if (str.startsWith("wed"))
            return Time.WEDNESDAY;
        else if (str.startsWith("thu"))
            return Time.THURSDAY;
        else if (str.startsWith("fri"))
            return Time.FRIDAY;
        else if (str.startsWith("sat"))
            return Time.SATURDAY;
        else if (str.startsWith("sun"))
            return Time.SUNDAY;

        throw new DetectorException();
    }

    /**
     * Checked exception the helpers throw to abandon one match; the catch blocks in
     * matchesInString swallow it and go on to the next match.
     */
    @SuppressWarnings("serial")
    class DetectorException extends Exception { }

}
