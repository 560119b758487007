/*
 * Turns values produced by the natural-language parser, held in a key-to-object model map, into
 * stored forms for an entity: an RRULE string, a list of tag row ids, and a millisecond timestamp.
 * Each process method reads its inputs from the model under keys the caller supplies and writes
 * nothing back to the model or the entity. Only processTags touches the content provider, and it
 * only reads the tag table.
 */
package com.gardaza.mainview.editors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.nlp.NLParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseNLProcessor
{
    /**
     * Holds the application context rather than the one passed in, so a processor that is kept
     * around does not hold on to an activity.
     */
    protected Context mCtx;
    protected ParcelableEntity mEntity;

    public BaseNLProcessor
        (
            Context ctx,
            ParcelableEntity entity
        )
    {
        mCtx = ctx.getApplicationContext();
        mEntity = entity;
    }

    //----------------------------------------------------------------------
    // processRecurrence
    //----------------------------------------------------------------------
    public String processRecurrence
        (
            Map<String, Object> model,
            String keyRepeat,
            String keyRepeatNum
        )
    {
        // Get vars
        NLParser.CalRecurrenceType repeat = (NLParser.CalRecurrenceType)model.get(keyRepeat);
        // A missing count key gives an interval of 1; a value that is present must be an Integer,
        // or the cast fails.
        int repeatNum = (model.containsKey(keyRepeatNum) ? ((Integer) model.get(keyRepeatNum)).intValue() : 1);

        // Create rrule
        RRule rrule = new RRule();
        // The frequency is chosen by the parser's recurrence subclass; a value that matches none
        // of the four, including null, leaves the frequency unset while the interval is still
        // applied.
        if (repeat instanceof NLParser.CalRecurrenceDaily)
            rrule.setFreq(Frequency.DAILY);
        else if (repeat instanceof NLParser.CalRecurrenceWeekly)
        {
            rrule.setFreq(Frequency.WEEKLY);

            // Weekly modifiers
            if (repeat instanceof NLParser.NLP_REPEAT_FREQUENCY_WEEKDAYS)
            {
                // Weekday repetition becomes WEEKLY with BYDAY Monday to Friday; with a count of 2
                // this gives every other week on those five days.
                ArrayList<WeekdayNum> byDay = new ArrayList<WeekdayNum>();
                byDay.add(new WeekdayNum(0, Weekday.MO));
                byDay.add(new WeekdayNum(0, Weekday.TU));
                byDay.add(new WeekdayNum(0, Weekday.WE));
                byDay.add(new WeekdayNum(0, Weekday.TH));
                byDay.add(new WeekdayNum(0, Weekday.FR));
                rrule.setByDay(byDay);
            }
            else if (repeat instanceof NLParser.NLP_REPEAT_FREQUENCY_WEEKENDS)
            {
                // Weekend repetition becomes WEEKLY limited to Sunday and Saturday.
                ArrayList<WeekdayNum> byDay = new ArrayList<WeekdayNum>();
                byDay.add(new WeekdayNum(0, Weekday.SU));
                byDay.add(new WeekdayNum(0, Weekday.SA));
                rrule.setByDay(byDay);
            }
        }
        else if (repeat instanceof NLParser.CalRecurrenceMonthly)
            rrule.setFreq(Frequency.MONTHLY);
        else if (repeat instanceof NLParser.CalRecurrenceYearly)
            rrule.setFreq(Frequency.YEARLY);
        rrule.setInterval(repeatNum);
        return UtilsRRule.rruleToString(rrule);
    }

    //----------------------------------------------------------------------
    // processTags
    //----------------------------------------------------------------------
    public ArrayList<Long> processTags
        (
            Map<String, Object> model,
            String key
        )
    {
        // Load tags
        ArrayList<Long> tagIds = new ArrayList<Long>();
        ContentResolver cr = mCtx.getContentResolver();
        // Reads every tag with its title lowercased in SQL, so the matching below ignores case.
        Cursor c = cr.query(PIContract.PITags.CONTENT_URI,
                            new String[] { "lower(tag_title)", "_id" },
                            null, null, null);
        // The helper turns the cursor into a map from lowercased title to row id and closes the
        // cursor.
        HashMap<String, Long> tagsHash =
            (HashMap<String, Long>)SyncUtils.buildIndexAndCloseCursor(c);

        // Find selected tags
        String tags = (String)model.get(key);
        // A null or empty string yields an empty list.
        if (!TextUtils.isEmpty(tags))
        {
            // Input like "Work, home ,WORK" becomes work, home, work; names with no tag row are
            // dropped, and a repeated name adds the same id again.
            String[] aTags = tags.split(",");
            for (String tag: aTags)
            {
                tag = tag.trim().toLowerCase();
                if (tagsHash.containsKey(tag))
                    tagIds.add(tagsHash.get(tag));
            }
        }
        return tagIds;
    }

    //----------------------------------------------------------------------
    // processTime
    //----------------------------------------------------------------------
    public long processTime
        (
            Map<String, Object> model,
            long date,
            String datekey,
            String allDayKey
        )
    {
        // The model must hold a Date and a Boolean under the given keys; a missing flag fails when
        // it is unboxed.
        Date d = (Date) model.get(datekey);
        boolean allDay = (Boolean) model.get(allDayKey);
        Time time = new Time();
        time.set(date);
        Time embeddedTime = new Time();
        embeddedTime.set(d.getTime());
        // Only the calendar date is copied from the parsed value; the seconds stay those of the
        // base time.
        time.year = embeddedTime.year;
        time.month = embeddedTime.month;
        time.monthDay = embeddedTime.monthDay;
        // Hour and minute are only taken over when the flag is set
        if (allDay)
        {
            time.hour = embeddedTime.hour;
            time.minute = embeddedTime.minute;
        }
        // Passing true makes Time work out daylight saving itself from the adjusted fields.
        return time.toMillis(true);
    }
}
