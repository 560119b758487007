/*
 * Converts task recurrence between Exchange Recurrence patterns and RRULE strings, using the
 * google-rfc-2445 RRule type and UtilsRRule for parsing and formatting. toRfc2445 derives the
 * frequency and interval from the pattern class, adds the weekday, month-day or month parts that
 * class carries, and finishes with COUNT or UNTIL. fromRfc2445 goes the other way: FREQ and the
 * useRegeneration flag choose the pattern class, and the task's start date supplies any day or
 * month the rule leaves out. Private helpers translate weekdays, months and week ordinals, falling
 * back to Monday, January or First for values they do not list. Both conversions log an exception
 * and return null.
 */
package com.gardaza.sync.net.extask;

import android.text.format.Time;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsRRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.property.complex.recurrence.DayOfTheWeekCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.DailyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.DailyRegenerationPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.IntervalPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.MonthlyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.MonthlyRegenerationPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.RelativeMonthlyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.RelativeYearlyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.WeeklyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.WeeklyRegenerationPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.YearlyPattern;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence.YearlyRegenerationPattern;

public class ExchangeRecurUtils {

    /**
     * A null pattern yields null rather than an empty rule.
     */
    public static String toRfc2445(Recurrence exchangeRecur) {
        if (exchangeRecur == null)
            return null;

        try {
            RRule recur = new RRule();
            // The week always starts on Sunday in rules produced here.
            recur.setWkSt(Weekday.SU);

            // Only interval patterns carry an interval; any other pattern gets INTERVAL=1.
            if (exchangeRecur instanceof IntervalPattern) {
                IntervalPattern intervalPattern = (IntervalPattern) exchangeRecur;
                recur.setInterval(intervalPattern.getInterval());
            } else {
                recur.setInterval(1);
            }

            // The regeneration variants share a frequency with their fixed counterparts, but they
            // carry no day details, so they produce only FREQ and INTERVAL.
            if (exchangeRecur instanceof DailyPattern
                    || exchangeRecur instanceof DailyRegenerationPattern) {
                recur.setFreq(Frequency.DAILY);
            } else if (exchangeRecur instanceof WeeklyPattern
                    || exchangeRecur instanceof WeeklyRegenerationPattern) {
                recur.setFreq(Frequency.WEEKLY);

                // Only WeeklyPattern has a day list, which becomes BYDAY entries without an
                // ordinal; WeeklyRegenerationPattern produces just FREQ=WEEKLY.
                if (exchangeRecur instanceof WeeklyPattern) {
                    WeeklyPattern weeklyPattern = (WeeklyPattern) exchangeRecur;
                    recur.setByDay(dayOfWeekServerToDevice(weeklyPattern.getDaysOfTheWeek()));
                }
            } else if (exchangeRecur instanceof MonthlyPattern
                    || exchangeRecur instanceof MonthlyRegenerationPattern
                    || exchangeRecur instanceof RelativeMonthlyPattern) {
                recur.setFreq(Frequency.MONTHLY);

                // MonthlyPattern gives one BYMONTHDAY. RelativeMonthlyPattern gives one ordinal
                // BYDAY instead, for example Second plus Tuesday becomes 2TU.
                if (exchangeRecur instanceof MonthlyPattern) {
                    MonthlyPattern monthlyPattern = (MonthlyPattern) exchangeRecur;
                    recur.setByMonthDay(new int[] {
                        monthlyPattern.getDayOfMonth()
                    });
                } else if (exchangeRecur instanceof RelativeMonthlyPattern) {
                    RelativeMonthlyPattern relativeMonthlyPattern = (RelativeMonthlyPattern) exchangeRecur;
                    recur.setByDay(nthDayOfWeekServerToDevice(
                            relativeMonthlyPattern.getDayOfTheWeekIndex(),
                            relativeMonthlyPattern.getDayOfTheWeek()));
                }
            } else if (exchangeRecur instanceof YearlyPattern
                    || exchangeRecur instanceof YearlyRegenerationPattern
                    || exchangeRecur instanceof RelativeYearlyPattern) {
                recur.setFreq(Frequency.YEARLY);

                // YearlyPattern gives a 1-based BYMONTH plus a BYMONTHDAY, for example March and
                // day 15 become BYMONTH=3;BYMONTHDAY=15. RelativeYearlyPattern pairs BYMONTH with
                // an ordinal BYDAY instead.
                if (exchangeRecur instanceof YearlyPattern) {
                    YearlyPattern yearlyPattern = (YearlyPattern) exchangeRecur;
                    recur.setByMonth(new int[] {
                        monthServerToDevice(yearlyPattern.getMonth())
                    });
                    recur.setByMonthDay(new int[] {
                        yearlyPattern.getDayOfMonth()
                    });
                } else if (exchangeRecur instanceof RelativeYearlyPattern) {
                    RelativeYearlyPattern relativeYearlyPattern = (RelativeYearlyPattern) exchangeRecur;
                    recur.setByMonth(new int[] {
                        monthServerToDevice(relativeYearlyPattern.getMonth())
                    });
                    recur.setByDay(nthDayOfWeekServerToDevice(
                            relativeYearlyPattern.getDayOfTheWeekIndex(),
                            relativeYearlyPattern.getDayOfTheWeek()));
                }
            }

            // A non-zero occurrence count takes precedence over an end date; a pattern with
            // neither produces an unbounded rule.
            if (exchangeRecur.getNumberOfOccurrences() != null
                    && exchangeRecur.getNumberOfOccurrences() != 0) {
                recur.setCount(exchangeRecur.getNumberOfOccurrences());
            } else if (exchangeRecur.getEndDate() != null) {
                // The end date is shifted with a local value of 0, so only the offset is applied,
                // and then only year, month and day are kept. The Time month is 0-based, so month
                // 11 becomes UNTIL month 12.
                Time lastDate = new Time();
                lastDate.set(Exchange.dateServerToDevice(0L, exchangeRecur.getEndDate()));
                recur.setUntil(new DateValueImpl(
                        lastDate.year,
                        lastDate.month + 1,
                        lastDate.monthDay));
            }

            return UtilsRRule.rruleToString(recur);
        } catch (Exception e) {
            GardaZaLog.logInfo("PIA3", "Server-to-device recurrence parsing", e);
            return null;
        }
    }

    /**
     * Turns an RRULE string into an Exchange pattern anchored at startDate; with useRegeneration
     * the daily, weekly, monthly and yearly fallbacks become regeneration patterns.
     */
    public static Recurrence fromRfc2445(String rfc2445, long startDate,
            boolean useRegeneration) {
        try {
            RRule recur = UtilsRRule.stringToRRule(rfc2445);
            Recurrence exchangeRecur = null;

            // The start date is converted as all-day, so its time of day is kept and only the zone
            // offset is removed.
            Date startDateServer = Exchange.dateDeviceToServer(startDate, true);

            int interval = recur.getInterval();

            // A frequency other than these four leaves exchangeRecur null, and null is returned
            // without an end condition.
            switch (recur.getFreq()) {
                case DAILY:
                    exchangeRecur = useRegeneration
                            ? new DailyRegenerationPattern(startDateServer, interval)
                            : new DailyPattern(startDateServer,
                            interval);
                    break;

                // A fixed weekly pattern takes its days from BYDAY; with an empty BYDAY it uses
                // the start date's weekday.
                case WEEKLY:
                    exchangeRecur = useRegeneration
                            ? new WeeklyRegenerationPattern(startDateServer, interval)
                            : new WeeklyPattern(startDateServer,
                            interval, dayOfWeekDeviceToServer(startDate, recur.getByDay()));
                    break;

                case MONTHLY:

                    // Only the first BYDAY entry is read, and only when it has a non-zero ordinal;
                    // such a rule becomes a RelativeMonthlyPattern even if useRegeneration is set.
                    // For example, -1FR becomes Last plus Friday.
                    if (recur.getByDay() != null && recur.getByDay().size() != 0
                            && recur.getByDay().get(0).num != 0) {
                        exchangeRecur = new RelativeMonthlyPattern(
                                startDateServer,
                                interval,
                                dayOfWeekDeviceToServer(recur.getByDay().get(0).wday),
                                dayOfWeekIndexDeviceToServer(recur.getByDay().get(0).num));
                    }

                    // Without an ordinal weekday, the day of month comes from the first
                    // BYMONTHDAY, or from the start date's day when BYMONTHDAY is absent or empty.
                    if (exchangeRecur == null) {
                        exchangeRecur = useRegeneration
                                ? new MonthlyRegenerationPattern(startDateServer, interval)
                                : new MonthlyPattern(startDateServer,
                                interval, recur.getByMonthDay() != null 
                                && recur.getByMonthDay().length != 0 ? recur.getByMonthDay()[0]
                                        : toTime(startDate).monthDay);
                    }
                    break;

                case YEARLY:
                    // RRULE months are 1-based, Time months are 0-based
                    int month = recur.getByMonth() != null && recur.getByMonth().length != 0 ? recur
                            .getByMonth()[0] : toTime(startDate).month + 1;

                    // As in the monthly case, a leading ordinal BYDAY chooses the relative yearly
                    // form over both the regeneration and fixed yearly forms.
                    if (recur.getByDay() != null && recur.getByDay().size() != 0
                            && recur.getByDay().get(0).num != 0) {
                        exchangeRecur = new RelativeYearlyPattern(
                                startDateServer,
                                monthDeviceToServer(month),
                                dayOfWeekDeviceToServer(recur.getByDay().get(0).wday),
                                dayOfWeekIndexDeviceToServer(recur.getByDay().get(0).num));
                    }

                    // The fixed yearly fallback uses the month resolved above and the first
                    // BYMONTHDAY, or the start date's day.
                    if (exchangeRecur == null) {
                        exchangeRecur = useRegeneration
                                ? new YearlyRegenerationPattern(startDateServer, interval)
                                : new YearlyPattern(startDateServer,
                                monthDeviceToServer(month), recur.getByMonthDay() != null 
                                && recur.getByMonthDay().length != 0 ? recur
                                        .getByMonthDay()[0] : toTime(startDate).monthDay);
                    }
                    break;
            }

            if (exchangeRecur != null) {
                // COUNT wins over UNTIL, matching the precedence used by toRfc2445.
                if (recur.getCount() != 0) {
                    exchangeRecur.setNumberOfOccurrences(recur.getCount());
                } else if (recur.getUntil() != null) {
                    // The UNTIL date replaces the start date's year, month and day while the
                    // start's time of day is kept; UNTIL month 3 becomes Time month 2. normalize
                    // returns millis, which are sent as an all-day value.
                    Time lastDate = toTime(startDate);
                    DateValue until = recur.getUntil();
                    lastDate.year = until.year();
                    lastDate.month = until.month() - 1;
                    lastDate.monthDay = until.day();
                    exchangeRecur.setEndDate(Exchange.dateDeviceToServer(
                            lastDate.normalize(true), true));
                }
            }

            return exchangeRecur;
        } catch (Exception e) {
            // Parse errors and unsupported rules end here and yield null.
            GardaZaLog.logInfo("PIA3", "Server-to-device recurrence parsing", e);
            return null;
        }
    }

    /**
     * True only for the four regeneration pattern classes that toRfc2445 and fromRfc2445 handle.
     */
    public static boolean isRegeneratingPattern(Recurrence recur) {
        return recur instanceof DailyRegenerationPattern
                || recur instanceof WeeklyRegenerationPattern
                || recur instanceof MonthlyRegenerationPattern
                || recur instanceof YearlyRegenerationPattern;
    }

    /**
     * Each server weekday becomes a WeekdayNum with ordinal 0, which means every such weekday
     * rather than an nth one.
     */
    private static ArrayList<WeekdayNum> dayOfWeekServerToDevice(DayOfTheWeekCollection exDoW) {
        final ArrayList<WeekdayNum> doW = new ArrayList<WeekdayNum>();

        for (DayOfTheWeek dow : exDoW)
            doW.add(new WeekdayNum(0, dayOfWeekServerToDevice(dow)));

        return doW;
    }

    /**
     * A null list is not handled here: its size call throws, and the caller's catch turns that
     * into a null result.
     */
    private static DayOfTheWeek[] dayOfWeekDeviceToServer(long startDate,
            List<WeekdayNum> doW) {
        // With no BYDAY entries, the single day comes from the start date's weekday on the device.
        if (doW.size() == 0) {
            DayOfTheWeek[] exDoW = new DayOfTheWeek[1];
            Time time = toTime(startDate);
            exDoW[0] = dayOfWeekTimeToServer(time.weekDay);

            return exDoW;
        }

        // Each position i is filled from entry i, so the output keeps the order of the rule's
        // days.
        DayOfTheWeek[] exDoW = new DayOfTheWeek[doW.size()];
        for (int i = doW.size() - 1; i >= 0; i--)
            exDoW[i] = dayOfWeekDeviceToServer(doW.get(i).wday);

        return exDoW;
    }

    /**
     * Builds a one-element list holding an ordinal weekday, for example Third and Wednesday become
     * WeekdayNum(3, WE).
     */
    private static ArrayList<WeekdayNum> nthDayOfWeekServerToDevice(
            DayOfTheWeekIndex dayOfTheWeekIndex,
            DayOfTheWeek dayOfTheWeek) {
        final ArrayList<WeekdayNum> nthDoW = new ArrayList<WeekdayNum>();
        nthDoW.add(new WeekdayNum(
                dayOfWeekIndexServerToDevice(dayOfTheWeekIndex),
                dayOfWeekServerToDevice(dayOfTheWeek)));
        return nthDoW;
    }

    /**
     * Monday shares its case with default, so a value not listed also maps to Monday.
     */
    private static Weekday dayOfWeekServerToDevice(DayOfTheWeek exDoW) {
        switch (exDoW) {
            case Sunday:
                return Weekday.SU;
            case Monday:
            default:
                return Weekday.MO;
            case Tuesday:
                return Weekday.TU;
            case Wednesday:
                return Weekday.WE;
            case Thursday:
                return Weekday.TH;
            case Friday:
                return Weekday.FR;
            case Saturday:
                return Weekday.SA;
        }
    }

    /**
     * The inverse of the method above, again with Monday as the fallback.
     */
    private static DayOfTheWeek dayOfWeekDeviceToServer(Weekday doW) {
        switch (doW) {
            case SU:
                return DayOfTheWeek.Sunday;
            case MO:
            default:
                return DayOfTheWeek.Monday;
            case TU:
                return DayOfTheWeek.Tuesday;
            case WE:
                return DayOfTheWeek.Wednesday;
            case TH:
                return DayOfTheWeek.Thursday;
            case FR:
                return DayOfTheWeek.Friday;
            case SA:
                return DayOfTheWeek.Saturday;
        }
    }

    /**
     * Takes a Time.weekDay constant, as read from a device start date, rather than an RRULE
     * weekday.
     */
    private static DayOfTheWeek dayOfWeekTimeToServer(int doW) {
        switch (doW) {
            case Time.FRIDAY:
                return DayOfTheWeek.Friday;
            case Time.MONDAY:
            default:
                return DayOfTheWeek.Monday;
            case Time.SATURDAY:
                return DayOfTheWeek.Saturday;
            case Time.SUNDAY:
                return DayOfTheWeek.Sunday;
            case Time.THURSDAY:
                return DayOfTheWeek.Thursday;
            case Time.TUESDAY:
                return DayOfTheWeek.Tuesday;
            case Time.WEDNESDAY:
                return DayOfTheWeek.Wednesday;
        }
    }

    /**
     * Returns RRULE's 1-based month number; an unlisted value falls back to 1.
     */
    private static int monthServerToDevice(Month month) {
        switch (month) {
            case January:
            default:
                return 1;
            case February:
                return 2;
            case March:
                return 3;
            case April:
                return 4;
            case May:
                return 5;
            case June:
                return 6;
            case July:
                return 7;
            case August:
                return 8;
            case September:
                return 9;
            case October:
                return 10;
            case November:
                return 11;
            case December:
                return 12;
        }
    }

    /**
     * The inverse of the method above; a number outside 1 to 12 becomes January.
     */
    private static Month monthDeviceToServer(int month) {
        switch (month) {
            case 1:
            default:
                return Month.January;
            case 2:
                return Month.February;
            case 3:
                return Month.March;
            case 4:
                return Month.April;
            case 5:
                return Month.May;
            case 6:
                return Month.June;
            case 7:
                return Month.July;
            case 8:
                return Month.August;
            case 9:
                return Month.September;
            case 10:
                return Month.October;
            case 11:
                return Month.November;
            case 12:
                return Month.December;
        }
    }

    /**
     * Last maps to -1, the RRULE ordinal that counts from the end of the period.
     */
    private static int dayOfWeekIndexServerToDevice(DayOfTheWeekIndex nthDoW) {
        switch (nthDoW) {
            case First:
            default:
                return 1;
            case Second:
                return 2;
            case Third:
                return 3;
            case Fourth:
                return 4;
            case Last:
                return -1;
        }
    }

    /**
     * Only -1 and 1 to 4 are listed, so any other ordinal, such as 5, -2 or 0, becomes First.
     */
    private static DayOfTheWeekIndex dayOfWeekIndexDeviceToServer(int nthDoW) {
        switch (nthDoW) {
            case -1:
                return DayOfTheWeekIndex.Last;
            case 1:
            default:
                return DayOfTheWeekIndex.First;
            case 2:
                return DayOfTheWeekIndex.Second;
            case 3:
                return DayOfTheWeekIndex.Third;
            case 4:
                return DayOfTheWeekIndex.Fourth;
        }

    }

    /**
     * The fields are computed in the Time's default zone, the device zone, which the callers rely
     * on for day, month and weekday.
     */
    private static Time toTime(long time) {
        Time out = new Time();
        out.set(time);

        return out;
    }
}
