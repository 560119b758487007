/*
 * Offers a fixed list of common recurrences (never, daily, weekly, every two weeks, monthly,
 * yearly) as a single-choice list. rruleToIndex decides which preset, if any, a rule matches
 * relative to the first instance's date; isSimple exposes that test, and setRRule uses it to
 * highlight a row. A tapped row is turned back into a freshly built rule by indexToRRule and
 * passed to the listener, with Never passed as null.
 */
package com.gardaza.controls.rrule;

import android.graphics.Color;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;
import com.gardaza.R;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsRRule;

public class RRuleControlsSimple extends ListView
        implements AdapterView.OnItemClickListener  {
    
    /**
     * Row order must match the INDEX_ constants below, which double as list positions.
     */
    public static final int[] ITEM_LABELS = {
        R.string.label_recur_simple_never,
        R.string.label_recur_simple_every_day,
        R.string.label_recur_simple_every_week,
        R.string.label_recur_simple_every_2_weeks,
        R.string.label_recur_simple_every_month,
        R.string.label_recur_simple_every_year,
    };
    
    private static final int INDEX_NEVER = 0;
    private static final int INDEX_EVERY_DAY = 1;
    private static final int INDEX_EVERY_WEEK = 2;
    private static final int INDEX_EVERY_2_WEEKS = 3;
    private static final int INDEX_EVERY_MONTH = 4;
    private static final int INDEX_EVERY_YEAR = 5;
    
    RRuleConfigureActivity mParent;
    OnRRuleChangeListener mListener;
    long mBaseDate;
    SimpleIconTextAdapter mAdapter;
    
    public RRuleControlsSimple(RRuleConfigureActivity a, OnRRuleChangeListener l) {
        super(a);
        
        mParent = a;
        mListener = l;
        
        setLayoutParams(Utils.fillLayout());
        
        ThemePrefs p = ThemePrefs.getInstance(a);
        // A transparent cache hint keeps the theme background showing while the list scrolls.
        setCacheColorHint(Color.TRANSPARENT);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(this);
        setBackgroundColor(p.getColor(ThemePrefs.COLOR_BG_MAIN));
        setFadingEdgeLength(0);
        setLayoutParams(Utils.fillLayout());
        setSelector(p.getButtonBg());

        CharSequence[] items = new CharSequence[ITEM_LABELS.length];
        for (int i = 0; i < ITEM_LABELS.length; i++) {
            items[i] = a.getString(ITEM_LABELS[i]);
        }
        mAdapter = new SimpleIconTextAdapter(a, items, null);
        mAdapter.setMinHeight(Utils.scale(a, 40));
        mAdapter.setExtraLeftPadding(Utils.scale(a, 5));
        setAdapter(mAdapter);
    }
    
    /**
     * True when the rule matches a preset row, including null, which counts as Never.
     */
    public static boolean isSimple(RRule r, long firstInstanceMillis) {
        return rruleToIndex(r, firstInstanceMillis) != -1;
    }
    
    public void setRRule(RRule r, long firstInstanceMillis) {
        mBaseDate = firstInstanceMillis;
        // A rule that matches no preset gives -1, which goes to the adapter as is.
        mAdapter.setSelectedItem(rruleToIndex(r, firstInstanceMillis));
    }
    
    /**
     * Returns the matching row or -1. A preset may carry extra parts that only restate the base
     * date: weekly with one plain weekday equal to the base date's weekday, monthly with
     * BYMONTHDAY equal to its day, yearly with one month and day equal to its month and day. Any
     * exception, such as from a missing field, yields -1.
     */
    private static int rruleToIndex(RRule r, long firstInstancdMillis) {
        if (r == null) {
            return INDEX_NEVER;
        }
        try {
            if (r.getFreq() == Frequency.DAILY) {
                // Daily needs interval 1 and no BYDAY, BYMONTHDAY or BYMONTH, e.g. daily with
                // interval 2 falls through to -1.
                if (r.getInterval() == 1 && (r.getByDay() == null || r.getByDay().size() == 0)
                        && (r.getByMonthDay() == null || r.getByMonthDay().length == 0)
                        && (r.getByMonth() == null || r.getByMonth().length == 0)) {
                    return INDEX_EVERY_DAY;
                }
            }
            if (r.getFreq() == Frequency.WEEKLY) {
                if (r.getInterval() == 1 || r.getInterval() == 2) {
                    // E.g. weekly interval 2 with BYDAY=TU and a Tuesday base date maps to every
                    // two weeks; two weekdays or a numbered weekday give -1.
                    if (r.getByDay().size() == 0) {
                        return r.getInterval() == 1 ? INDEX_EVERY_WEEK : INDEX_EVERY_2_WEEKS;
                    }
                    else if (r.getByDay().size() == 1) {
                        WeekdayNum w = r.getByDay().get(0);
                        if (w.num == 0 && UtilsRRule.confirmWeekday(firstInstancdMillis, w.wday)) {
                            return r.getInterval() == 1 ? INDEX_EVERY_WEEK : INDEX_EVERY_2_WEEKS;
                        }
                    }
                }
            }
            if (r.getFreq() == Frequency.MONTHLY) {
                if (r.getInterval() == 1) {
                    if (r.getByDay() == null || r.getByDay().size() == 0) {
                        if (r.getByMonthDay() == null || r.getByMonthDay().length == 0) {
                            return INDEX_EVERY_MONTH;
                        }
                        else if (r.getByMonthDay().length == 1) {
                            Time t = new Time();
                            t.set(firstInstancdMillis);
                            // Time.monthDay is 1-based like BYMONTHDAY, e.g. a base date on the
                            // 15th matches [15].
                            if (r.getByMonthDay()[0] == t.monthDay) {
                                return INDEX_EVERY_MONTH;
                            }
                        }
                    }
                }
            }
            if (r.getFreq() == Frequency.YEARLY) {
                if (r.getInterval() == 1) {
                    if (r.getByDay() == null || r.getByDay().size() == 0) {
                        if ((r.getByMonthDay() == null || r.getByMonthDay().length == 0) && (r.getByMonth() == null || r.getByMonth().length == 0)) {
                            return INDEX_EVERY_YEAR;
                        }
                        else if (r.getByMonthDay() != null && r.getByMonthDay().length == 1 && r.getByMonth() != null && r.getByMonth().length == 1) {
                            Time t = new Time();
                            t.set(firstInstancdMillis);
                            if (r.getByMonthDay()[0] != t.monthDay) {
                                return -1;
                            }
                            // Time.month is 0-based, hence the +1 to compare with BYMONTH: a March
                            // base date needs [3].
                            if (r.getByMonth()[0] != t.month + 1) {
                                return -1;
                            }
                            return INDEX_EVERY_YEAR;
                        }
                        else {
                            // Only one of BYMONTHDAY and BYMONTH set, or either holding several
                            // values, is not a preset.
                            return -1;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            return -1;
        }
        return -1;
    }
    
    /**
     * Index 0 (Never) and any negative index give null. Each preset sets only frequency and
     * interval and leaves the day parts empty, which rruleToIndex maps back to the same row.
     */
    private static RRule indexToRRule(int index) {
        if (index > 0) {
            RRule r = new RRule();
            switch (index) {
                case INDEX_EVERY_DAY:
                    r.setFreq(Frequency.DAILY);
                    r.setInterval(1);
                    break;
                case INDEX_EVERY_WEEK:
                    r.setFreq(Frequency.WEEKLY);
                    r.setInterval(1);
                    break;
                case INDEX_EVERY_2_WEEKS:
                    r.setFreq(Frequency.WEEKLY);
                    r.setInterval(2);
                    break;
                case INDEX_EVERY_MONTH:
                    r.setFreq(Frequency.MONTHLY);
                    r.setInterval(1);
                    break;
                case INDEX_EVERY_YEAR:
                    r.setFreq(Frequency.YEARLY);
                    r.setInterval(1);
                    break;
            }
            return r;
        }
        return null;
    }
    
    /**
     * Highlights the row and sends a newly built rule on every tap, even when that row was already
     * selected.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setSelectedItem(position);
        if (mListener != null) {
            mListener.onRRuleChanged(indexToRRule(position));
        }
    }
}
