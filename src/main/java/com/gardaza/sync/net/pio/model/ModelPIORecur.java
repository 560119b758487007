/*
 * Converts a task recurrence between the server's JSON form and an RFC 2445 RRULE string, using
 * the google ical RRule type as the go-between. The JSON constructor and toJson read and write the
 * server fields. toRfc2445 builds an RRule from those fields, and fromRfc2445 parses an RRULE
 * string into a new instance. Private helpers map frequency and weekday codes in each direction;
 * any unrecognised value falls back to daily or Monday. NthWeekInfo pairs a week number with a
 * server weekday code for entries such as the second Tuesday of a month.
 */
package com.gardaza.sync.net.pio.model;

import android.content.Context;
import android.text.format.Time;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelPIORecur {
    
    public static final String JSON_TZ = "creationTz";
    public static final String JSON_TYPE = "type";
    public static final String JSON_INTERVAL = "interval";
    public static final String JSON_COUNT = "count";
    public static final String JSON_END_DATE = "endDate";
    public static final String JSON_DAYS_OF_WEEK = "daysOfWeek";
    public static final String JSON_DAYS_OF_MONTH = "daysOfMonth";
    public static final String JSON_MONTHS_OF_YEAR = "monthsOfYear";
    public static final String JSON_NTH_WEEK_DAYS = "nthWeekDays";

    /**
     * Server frequency codes; typeServerToDevice turns any value outside 0 to 3 into DAILY.
     */
    public static final int TYPE_PIO_DAILY = 0;
    public static final int TYPE_PIO_WEEKLY = 1;
    public static final int TYPE_PIO_MONTHLY = 2;
    public static final int TYPE_PIO_YEARLY = 3;
    
    /**
     * Server weekday codes run from Sunday = 1 to Saturday = 7; dayOfWeekServerToDevice maps any
     * other value to Monday.
     */
    public static final int WEEKDAY_PIO_SUNDAY = 1;
    public static final int WEEKDAY_PIO_MONDAY = 2;
    public static final int WEEKDAY_PIO_TUESDAY = 3;
    public static final int WEEKDAY_PIO_WEDNESDAY = 4;
    public static final int WEEKDAY_PIO_THURSDAY = 5;
    public static final int WEEKDAY_PIO_FRIDAY = 6;
    public static final int WEEKDAY_PIO_SATURDAY = 7;
    
    String mTz;
    int mType;
    int mInterval;
    /**
     * Zero means no count was given. toJson then omits the key, and toRfc2445 also ignores -1.
     */
    int mCount;
    /**
     * Milliseconds handed to Time.set in toRfc2445; zero means the rule has no end date.
     */
    long mEndDate;
    ArrayList<Integer> mDaysOfWeek;
    ArrayList<Integer> mDaysOfMonth;
    ArrayList<Integer> mMonthsOfYear;
    ArrayList<NthWeekInfo> mNthWeekDays;
    
    /**
     * Starts all four lists empty, so loadArray can append to them and toRfc2445 or toJson never
     * sees a null list from this constructor.
     */
    public ModelPIORecur() {
        mDaysOfWeek = new ArrayList<Integer>();
        mDaysOfMonth = new ArrayList<Integer>();
        mMonthsOfYear = new ArrayList<Integer>();
        mNthWeekDays = new ArrayList<ModelPIORecur.NthWeekInfo>();
    }
    
    /**
     * Any parse exception is logged, not thrown, and leaves the fields read before the failure in
     * place. startTime is used only to default the day of month.
     */
    public ModelPIORecur(PIJSONObject json, Time startTime) {
        this();
        try {
            if (json.has(JSON_TZ)) {
                mTz = json.getString(JSON_TZ);
            }
            
            if (json.has(JSON_TYPE)) {
                mType = json.getInt(JSON_TYPE);
            }
            
            if (json.has(JSON_INTERVAL)) {
                mInterval = json.getInt(JSON_INTERVAL);
            }
            
            if (json.has(JSON_COUNT)) {
                mCount = json.getInt(JSON_COUNT);
            }
            
            if (json.has(JSON_END_DATE)) {
                mEndDate = PIOUtils.stringToDate(json.getString(JSON_END_DATE));
            }
            
            loadArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
            loadArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
            
            // A server rule with no daysOfMonth falls back to the start's day. For example, a
            // start on the 15th gives [15], which toRfc2445 emits as BYMONTHDAY=15 for a monthly
            // rule with no weekday lists.
            if (mDaysOfMonth.isEmpty()) {
                mDaysOfMonth.add(startTime.monthDay);
            }
            
            loadArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);
            
            if (json.has(JSON_NTH_WEEK_DAYS)) {
                PIJSONArray weekArray = json.getJSONArray(JSON_NTH_WEEK_DAYS);
                for (int i = 0; i < weekArray.length(); i++) {
                    mNthWeekDays.add(new NthWeekInfo(weekArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }
    
    /**
     * mTz and mInterval are always written, even when unset; count and end date are left out when
     * zero. The three int arrays and the nthWeekDays array are always present, even when empty.
     */
    public PIJSONObject toJson() {
        PIJSONObject json = new PIJSONObject();
        try {
            json.put(JSON_TZ, mTz);
            json.put(JSON_TYPE, mType);
            json.put(JSON_INTERVAL, mInterval);
            if (mCount != 0) {
                json.put(JSON_COUNT, mCount);
            }
            if (mEndDate != 0) {
                json.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate));
            }
            
            saveArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
            saveArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
            saveArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);
            
            PIJSONArray weekArray = new PIJSONArray();
            for (NthWeekInfo info : mNthWeekDays) {
                weekArray.put(info.toJson());
            }
            json.put(JSON_NTH_WEEK_DAYS, weekArray);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        return json;
    }
    
    /**
     * Builds the rule with weeks starting on Sunday. The by-day lists are emitted only for
     * non-daily rules, days of month only for monthly or yearly rules, and months only for yearly
     * rules.
     */
    public String toRfc2445(Context ctx) {
        RRule rrule = new RRule();
        rrule.setWkSt(Weekday.SU);
        rrule.setFreq(typeServerToDevice(mType));
        rrule.setInterval(mInterval);
        
        if (mCount != 0 && mCount != -1) {
            rrule.setCount(mCount);
        }
        
        if (mEndDate != 0) {
            Time time = new Time();
            time.set(mEndDate);
            // Time.month is zero-based while DateValueImpl takes a one-based month, so an end date
            // in March (month 2) becomes month 3.
            rrule.setUntil(new DateValueImpl(time.year, time.month + 1, time.monthDay));
        }
        
        // Only one by-day or by-month-day list is used, in priority order: nth weekdays, then
        // plain weekdays, then days of month. A monthly rule with daysOfWeek [2] therefore gives
        // BYDAY=MO, and its defaulted day of month is dropped.
        if (mNthWeekDays != null && mNthWeekDays.size() != 0) {
            if (rrule.getFreq() != Frequency.DAILY) {
                rrule.setByDay(nthDayOfWeekServerToDevice(mNthWeekDays));
            }
        } else if (mDaysOfWeek != null && mDaysOfWeek.size() != 0) {
            if (rrule.getFreq() != Frequency.DAILY) {
                rrule.setByDay(dayOfWeekServerToDevice(mDaysOfWeek));
            }
        } else if (mDaysOfMonth != null && mDaysOfMonth.size() != 0) {
            if (rrule.getFreq() == Frequency.YEARLY || rrule.getFreq() == Frequency.MONTHLY) {
                rrule.setByMonthDay(arrayServerToDevice(mDaysOfMonth));
            }
        }
        if (mMonthsOfYear != null && mMonthsOfYear.size() != 0) {
            if (rrule.getFreq() == Frequency.YEARLY) {
                rrule.setByMonth(arrayServerToDevice(mMonthsOfYear));
            }
        }
        
        String rfc2445 = UtilsRRule.rruleToString(rrule);
        return rfc2445;
    }
    
    /**
     * Returns null when UtilsRRule.stringToRRule yields null. The new instance keeps empty lists
     * for any BY part the rule lacks, and no day of month is defaulted here.
     */
    public static ModelPIORecur fromRfc2445(Context ctx, long startTime, String rfc2445) {
        RRule rrule = UtilsRRule.stringToRRule(rfc2445);
        ModelPIORecur recur = null;
        
        if (rrule != null) {
            recur = new ModelPIORecur();
            recur.mType = typeDeviceToServer(rrule.getFreq());
            recur.mInterval = rrule.getInterval();
            // Copied as is; toRfc2445 drops both 0 and -1 when writing it back.
            recur.mCount = rrule.getCount();
            
            // UNTIL holds only a date, so the end takes its time of day from startTime. The month
            // is shifted back to zero-based, and normalize(true) gives the milliseconds stored.
            if (rrule.getUntil() != null) {
                Time time = new Time();
                time.set(startTime);
                DateValue value = rrule.getUntil();
                time.year = value.year();
                time.month = value.month() - 1;
                time.monthDay = value.day();
                recur.mEndDate = time.normalize(true);
            }
            
            if (rrule.getByDay() != null && rrule.getByDay().size() != 0) {
                // Only the first entry's num decides the shape of the whole list. A num of 0 means
                // every such weekday; otherwise every entry becomes an NthWeekInfo, so BYDAY=2TU
                // gives week 2, day 3.
                if (rrule.getByDay().get(0).num == 0) {
                    recur.mDaysOfWeek = dayOfWeekDeviceToServer(rrule.getByDay());
                } else {
                    recur.mNthWeekDays = nthDayOfWeekDeviceToServer(rrule.getByDay());
                }
            }
            
            if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length != 0) {
                recur.mDaysOfMonth = arrayDeviceToServer(rrule.getByMonthDay());
            }
            
            if (rrule.getByMonth() != null && rrule.getByMonth().length != 0) {
                recur.mMonthsOfYear = arrayDeviceToServer(rrule.getByMonth());
            }
            
        }
        
        return recur;
    }
    
    
    
    /**
     * Appends to the given list, so existing entries stay. A missing key leaves the list
     * unchanged; a non-integer element throws to the caller.
     */
    private void loadArray(PIJSONObject json, String name, ArrayList<Integer> array) throws PIJSONException {
        if (json.has(name)) {
            PIJSONArray jsonArray = json.getJSONArray(name);
            for (int i = 0; i < jsonArray.length(); i++) {
                array.add(jsonArray.getInt(i));
            }
        }
    }
    
    /**
     * Writes the key with an empty array when the list is empty.
     */
    private void saveArray(PIJSONObject json, String name, ArrayList<Integer> array) throws PIJSONException {
        PIJSONArray jsonArray = new PIJSONArray();
        for (int i : array) {
            jsonArray.put(i);
        }
        json.put(name, jsonArray);
    }
    
    
    
    /**
     * Frequencies other than weekly, monthly and yearly, including any finer one, come out as
     * daily.
     */
    private static int typeDeviceToServer(Frequency type) {
        int ret;
        switch (type) {
        case WEEKLY:
            ret = TYPE_PIO_WEEKLY;
            break;
        case MONTHLY:
            ret = TYPE_PIO_MONTHLY;
            break;
        case YEARLY:
            ret = TYPE_PIO_YEARLY;
            break;
        case DAILY:
        default:
            ret = TYPE_PIO_DAILY;
        }
        return ret;
    }

    private static Frequency typeServerToDevice(int type) {
        Frequency ret;
        switch (type) {
        case TYPE_PIO_WEEKLY:
            ret = Frequency.WEEKLY;
            break;
        case TYPE_PIO_MONTHLY:
            ret = Frequency.MONTHLY;
            break;
        case TYPE_PIO_YEARLY:
            ret = Frequency.YEARLY;
            break;
        case TYPE_PIO_DAILY:
        default:
            ret = Frequency.DAILY;
        }
        return ret;
    }
    
    private static ArrayList<WeekdayNum> dayOfWeekServerToDevice(ArrayList<Integer> daysOfWeek) {
        ArrayList<WeekdayNum> array = new ArrayList<WeekdayNum>();
        for (int i : daysOfWeek) {
            array.add(new WeekdayNum(0, dayOfWeekServerToDevice(i)));
        }
        return array;
    }
    
    /**
     * Each week number is passed through unchanged as the WeekdayNum ordinal.
     */
    private static ArrayList<WeekdayNum> nthDayOfWeekServerToDevice(ArrayList<NthWeekInfo> daysOfWeek) {
        ArrayList<WeekdayNum> array = new ArrayList<WeekdayNum>();
        for (NthWeekInfo info : daysOfWeek) {
            array.add(new WeekdayNum(info.mWeekNumber, dayOfWeekServerToDevice(info.mDayOfWeek)));
        }
        return array;
    }
    
    private static int[] arrayServerToDevice(ArrayList<Integer> daysOfMonth) {
        int[] array = new int[daysOfMonth.size()];
        for (int i = 0; i < daysOfMonth.size(); i++) {
            array[i] = daysOfMonth.get(i);
        }
        return array;
    }
    
    
    private static ArrayList<Integer> dayOfWeekDeviceToServer(List<WeekdayNum> daysOfWeek) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (WeekdayNum wd : daysOfWeek) {
            array.add(dayOfWeekDeviceToServer(wd.wday));
        }
        return array;
    }
    
    private static ArrayList<NthWeekInfo> nthDayOfWeekDeviceToServer(List<WeekdayNum> daysOfWeek) {
        ArrayList<NthWeekInfo> array = new ArrayList<NthWeekInfo>();
        for (WeekdayNum wd : daysOfWeek) {
            array.add(new NthWeekInfo(wd.num, dayOfWeekDeviceToServer(wd.wday)));
        }
        return array;
    }
    
    private static ArrayList<Integer> arrayDeviceToServer(int[] daysOfMonth) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (int i : daysOfMonth) {
            array.add(i);
        }
        return array;
    }
    
    
    /**
     * Inverse of dayOfWeekDeviceToServer. Monday and every unknown code share the default branch.
     */
    private static Weekday dayOfWeekServerToDevice(int serverDayOfWeek) {
        Weekday ret;
        switch(serverDayOfWeek) { 
        case WEEKDAY_PIO_SUNDAY:
            ret = Weekday.SU;
            break;
        case WEEKDAY_PIO_TUESDAY:
            ret = Weekday.TU;
            break;
        case WEEKDAY_PIO_WEDNESDAY:
            ret = Weekday.WE;
            break;
        case WEEKDAY_PIO_THURSDAY:
            ret = Weekday.TH;
            break;
        case WEEKDAY_PIO_FRIDAY:
            ret = Weekday.FR;
            break;
        case WEEKDAY_PIO_SATURDAY:
            ret = Weekday.SA;
            break;
        case WEEKDAY_PIO_MONDAY:
        default:
            ret = Weekday.MO;
        }
        return ret;
    }
    
    /**
     * MO and any other Weekday value give WEEKDAY_PIO_MONDAY (2).
     */
    private static int dayOfWeekDeviceToServer(Weekday deviceDayOfWeek) {
        int ret;
        switch(deviceDayOfWeek) { 
        case SU:
            ret = WEEKDAY_PIO_SUNDAY;
            break;
        case TU:
            ret = WEEKDAY_PIO_TUESDAY;
            break;
        case WE:
            ret = WEEKDAY_PIO_WEDNESDAY;
            break;
        case TH:
            ret = WEEKDAY_PIO_THURSDAY;
            break;
        case FR:
            ret = WEEKDAY_PIO_FRIDAY;
            break;
        case SA:
            ret = WEEKDAY_PIO_SATURDAY;
            break;
        case MO:
        default:
            ret = WEEKDAY_PIO_MONDAY;
        }
        return ret;
    }
    
    
    
    /**
     * Holds a week number and a server weekday code (1 to 7) for one ordinal by-day entry. Both
     * are 0 when built with the empty constructor or from JSON lacking the keys.
     */
    public static class NthWeekInfo {
        
        public static final String JSON_NTH_DAY_OF_WEEK = "dayOfWeek";
        public static final String JSON_NTH_WEEK_NUMBER = "weekNumber";
        
        int mWeekNumber;
        int mDayOfWeek;

        public NthWeekInfo() {
            
        }
        
        public NthWeekInfo(int weekNumber, int dayOfWeek) {
            mWeekNumber = weekNumber;
            mDayOfWeek = dayOfWeek;
        }
        
        /**
         * A missing key leaves its field at 0; a malformed value is logged, and the other field
         * may stay unset.
         */
        public NthWeekInfo(PIJSONObject json) {
            try {
                if (json.has(JSON_NTH_DAY_OF_WEEK)) {
                    mDayOfWeek = json.getInt(JSON_NTH_DAY_OF_WEEK);
                }
                if (json.has(JSON_NTH_WEEK_NUMBER)) {
                    mWeekNumber = json.getInt(JSON_NTH_WEEK_NUMBER);
                }
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }
        }
        
        public PIJSONObject toJson() {
            PIJSONObject json = new PIJSONObject();
            try {
                json.put(JSON_NTH_DAY_OF_WEEK, mDayOfWeek);
                json.put(JSON_NTH_WEEK_NUMBER, mWeekNumber);
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }
            return json;
        }
    }

}
