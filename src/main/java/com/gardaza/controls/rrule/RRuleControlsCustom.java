/*
 * Builds a scrollable editor that maps a column of Android controls onto one iCal recurrence rule
 * and keeps the two in step. setRRule must run before any control is touched, since every handler
 * writes straight into mRRule; it stores the rule and the first-instance time, then updateControls
 * pushes the rule's fields into the controls and shows only those that fit the frequency. Each
 * handler edits the shared mRRule in place, often re-runs updateControls so dependent controls
 * appear or hide, then hands the same rule object to the listener. The interval button opens a
 * dialog listing intervals 1 to 100 and ends with the same refresh-and-notify step.
 */
package com.gardaza.controls.rrule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.R;
import com.gardaza.controls.PICheckGroup;
import com.gardaza.controls.PIRadioGroup;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

import java.util.ArrayList;
import java.util.List;

public class RRuleControlsCustom extends ScrollView {

    /**
     * Number of rows in the interval dialog; row i stands for interval i+1, so the choices run
     * from 1 to 100.
     */
    private static final int NUM_INTERVALS = 100;

    /**
     * Control ids for mFrequency; updateControls maps Frequency values to these ids and the radio
     * handler maps them back.
     */
    public static final int TYPE_DAILY = 1;    
    public static final int TYPE_WEEKLY = 2;
    public static final int TYPE_MONTHLY = 3;
    public static final int TYPE_YEARLY = 4;
    
    /**
     * Control ids for mMaskType: MASK_MONTH_DAY edits BYMONTHDAY through mMonthDayMask,
     * MASK_WEEK_DAY edits BYDAY and BYSETPOS through mWeekdayFilter.
     */
    public static final int MASK_MONTH_DAY = 1;
    public static final int MASK_WEEK_DAY = 2;
    
    RRuleConfigureActivity mParent;
    OnRRuleChangeListener mListener;
    /**
     * Rule being edited; handlers change it in place and pass this same object to the listener, so
     * the caller sees each edit as it happens.
     */
    RRule mRRule;
    /**
     * Start of the first instance, read only to seed a numbered weekday when week-day mode has no
     * BYDAY yet.
     */
    long mBaseDate;
    LinearLayout mContainer;
    
    PIRadioGroup mFrequency;
    Button mInterval;
    PICheckGroup mWeekdayMask;
    PICheckGroup mMonthMask;
    PIRadioGroup mMaskType;
    PICheckGroup mMonthDayMask;
    WeekdayFilterPicker mWeekdayFilter;
    
    public RRuleControlsCustom(RRuleConfigureActivity a, OnRRuleChangeListener l) {
        super(a);
        
        mParent = a;
        mListener = l;
        setLayoutParams(Utils.fillLayout());
        
        mContainer = new LinearLayout(a);
        mContainer.setLayoutParams(Utils.fillLayout());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);
        
        // Changing frequency also prunes rule parts that the new frequency's controls cannot show,
        // so hidden fields do not linger in the rule.
        mFrequency = new PIRadioGroup(a) {
            
			@Override
            public void radioSelected(int index) {
                super.radioSelected(index);
                if (index == TYPE_DAILY) {
                    mRRule.setFreq(Frequency.DAILY);
                }
                else if (index == TYPE_WEEKLY) {
                    mRRule.setFreq(Frequency.WEEKLY);
                }
                else if (index == TYPE_MONTHLY) {
                    mRRule.setFreq(Frequency.MONTHLY);
                }
                else if (index == TYPE_YEARLY) {
                    mRRule.setFreq(Frequency.YEARLY);
                }
                // weekly or daily: remove bysetpos, bymonth and bymonthday
                if ((index == TYPE_WEEKLY) || (index == TYPE_DAILY)) {
                    mRRule.setBySetPos(new int[0]);
                    mRRule.setByMonth(new int[0]);
                    mRRule.setByMonthDay(new int[0]);
                }
                // daily clears byday; weekly keeps only plain weekdays, monthly/yearly only numbered ones
                if (index != TYPE_WEEKLY) {
                    if (index == TYPE_DAILY) {
                        mRRule.setByDay(new ArrayList<WeekdayNum>());
                    }
                    else if (mRRule.getByDay().size() != 0) {
                        // Only the first entry is inspected, relying on BYDAY holding either all
                        // plain (num 0) or all numbered weekdays, as these controls produce. E.g.
                        // WEEKLY with MO,WE switched to MONTHLY is cleared, while MONTHLY with 1MO
                        // switched to YEARLY keeps 1MO.
                        if (mRRule.getByDay().get(0).num == 0) {
                            mRRule.setByDay(new ArrayList<WeekdayNum>());
                        }
                    }
                }
                else {
                    if (mRRule.getByDay().size() != 0) {
                        if (mRRule.getByDay().get(0).num != 0) {
                            mRRule.setByDay(new ArrayList<WeekdayNum>());
                        }
                    }
                }
                // Refresh so the masks for the new frequency appear and load from the pruned rule;
                // updateControls may also seed BYDAY, and that happens before the listener is
                // told.
                updateControls();
                notifyListener();
            }
        };
        mFrequency.addControl(TYPE_DAILY).setText(R.string.label_recurrence_type_daily);
        mFrequency.addControl(TYPE_WEEKLY).setText(R.string.label_recurrence_type_weekly);
        mFrequency.addControl(TYPE_MONTHLY).setText(R.string.label_recurrence_type_monthly);
        mFrequency.addControl(TYPE_YEARLY).setText(R.string.label_recurrence_type_yearly);
        mContainer.addView(mFrequency);
        int lineHeight = Utils.scale(a, 5) / 2;

        mInterval = new Button(a);
        mInterval.setMinHeight(0);
        mInterval.setMinWidth(0);
        mInterval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        mInterval.setOnClickListener(new IntervalClickListener());
        mContainer.addView(mInterval);
                
        // Box index 0 is Sunday through 6 Saturday, matching the WEEKDAY_2 labels and the reverse
        // mapping in updateControls. A missing key counts as unchecked, and with nothing checked
        // BYDAY becomes empty.
        mWeekdayMask = new PICheckGroup(a) {
            
            @Override
            public void selectionChanged(SparseArray<Boolean> selection) {
                super.selectionChanged(selection);
                ArrayList<WeekdayNum> weekdays = new ArrayList<WeekdayNum>();
                if (selection.get(0, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.SU));
                }
                if (selection.get(1, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.MO));
                }
                if (selection.get(2, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.TU));
                }
                if (selection.get(3, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.WE));
                }
                if (selection.get(4, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.TH));
                }
                if (selection.get(5, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.FR));
                }
                if (selection.get(6, false)) {
                    weekdays.add(new WeekdayNum(0, Weekday.SA));
                }
                mRRule.setByDay(weekdays);
                updateControls();
                notifyListener();
            }
        }; 
        mWeekdayMask.addControl(0).setText(UtilsDate.WEEKDAY_2[0]);    
        mWeekdayMask.addControl(1).setText(UtilsDate.WEEKDAY_2[1]);
        mWeekdayMask.addControl(2).setText(UtilsDate.WEEKDAY_2[2]);
        mWeekdayMask.addControl(3).setText(UtilsDate.WEEKDAY_2[3]);
        mWeekdayMask.addControl(4).setText(UtilsDate.WEEKDAY_2[4]);
        mWeekdayMask.addControl(5).setText(UtilsDate.WEEKDAY_2[5]);
        mWeekdayMask.addControl(6).setText(UtilsDate.WEEKDAY_2[6]);
        mContainer.addView(mWeekdayMask);
        
        // Month boxes use ids 1 to 12 so an id is the BYMONTH value itself, e.g. checking Mar and
        // Dec gives [3, 12]. No updateControls here, since no other control's visibility depends
        // on the month set.
        mMonthMask = new PICheckGroup(a) {
            @Override
            public void selectionChanged(SparseArray<Boolean> selection) {
                super.selectionChanged(selection);
                ArrayList<Integer> values = new ArrayList<Integer>();
                for (int i = 0; i < 12; i++) {
                    if (selection.get(i + 1, false)) {
                        values.add(i + 1);
                    }
                }
                mRRule.setByMonth(Utils.toArrayInt(values));
                notifyListener();
            }
        };
        for (int i = 0; i < 12; i++) {
            mMonthMask.addControl(i + 1).setText(UtilsDate.MONTH_3[i]);
        }
        // Boxes per row: 6 in landscape gives two rows of months, 4 in portrait gives three.
        mMonthMask.setPerLine(Utils.isLandscape(a) ? 6 : 4);
        mContainer.addView(mMonthMask);

        // Switching mode clears the other mode's fields in the rule; choosing week-day mode while
        // BYDAY is empty lets updateControls seed a weekday from the base date.
        mMaskType = new PIRadioGroup(a) {
            
            @Override
            public void radioSelected(int index) {
                super.radioSelected(index);
                if (index == RRuleControlsCustom.MASK_MONTH_DAY) {
                    mRRule.setByDay(new ArrayList<WeekdayNum>());
                    mRRule.setBySetPos(new int[0]);
                }
                else if (index == RRuleControlsCustom.MASK_WEEK_DAY) {
                    mRRule.setByMonthDay(new int[0]);
                }
                updateControls();
                notifyListener();
            }
        };
        mMaskType.addControl(RRuleControlsCustom.MASK_MONTH_DAY).setText(R.string.label_recur_mask_month_day);
        mMaskType.addControl(RRuleControlsCustom.MASK_WEEK_DAY).setText(R.string.label_recur_mask_week_day);
        // Initial mode; updateControls overrides it whenever the rule has a non-empty BYDAY or
        // BYMONTHDAY.
        mMaskType.checkControl(RRuleControlsCustom.MASK_MONTH_DAY);
        mContainer.addView(mMaskType);
        
        // The picker reports weekdays and set positions together, so both rule fields are replaced
        // at once. There is no updateControls call here, so visibility of the picker and day grid
        // stays as it was until the next refresh.
        mWeekdayFilter = new WeekdayFilterPicker(a) {
            
            @Override
            protected void onSelectionChanged(ArrayList<WeekdayNum> weekdays, int[] setPos) {
                mRRule.setByDay(weekdays);
                mRRule.setBySetPos(setPos);
                notifyListener();
            }
        };
        mContainer.addView(mWeekdayFilter);
        
        // Ids 1 to 31 equal the BYMONTHDAY values, e.g. checking 1 and 15 gives [1, 15].
        mMonthDayMask = new PICheckGroup(a) {
            
            @Override
            public void selectionChanged(SparseArray<Boolean> selection) {
                super.selectionChanged(selection);
                ArrayList<Integer> values = new ArrayList<Integer>();
                for (int i = 0; i < 31; i++) {
                    if (selection.get(i + 1, false)) {
                        values.add(i + 1);
                    }
                }
                mRRule.setByMonthDay(Utils.toArrayInt(values));
                notifyListener();
            }
        };
        for (int i = 0; i < 31; i++) {
            mMonthDayMask.addControl(i + 1).setText(Integer.toString(i + 1));    
        }
        // Boxes per row: 11 in landscape lays out 31 days in three rows, 7 in portrait in five
        // rows.
        mMonthDayMask.setPerLine(Utils.isLandscape(a) ? 11 : 7);
        mContainer.addView(mMonthDayMask);
        
    }
    
    /**
     * A null rule is replaced by a daily rule with interval 1 so every handler has an object to
     * edit; the listener is not told about that replacement.
     */
    public void setRRule(RRule r, long firstInstanceMillis) {
        mBaseDate = firstInstanceMillis;
        mRRule = r;
        if (mRRule == null) {
            mRRule = new RRule(); // in case of null
            mRRule.setFreq(Frequency.DAILY);
            mRRule.setInterval(1);
        }
        updateControls();
    }
    
    /**
     * A null listener is allowed; edits then stay only in mRRule.
     */
    private void notifyListener() {
        if (mListener != null) {
            mListener.onRRuleChanged(mRRule);
        }        
    }
    
    /**
     * Reads the rule into the controls and sets visibility by frequency: WEEKLY shows the weekday
     * boxes, MONTHLY and YEARLY show the mode radio plus either the weekday filter or the day
     * grid, and YEARLY also shows the months. It can also write to the rule: week-day mode with an
     * empty BYDAY gets a numbered weekday added.
     */
    private void updateControls() {
        final Frequency freq = mRRule.getFreq();
        // freq/interval
        switch (freq) {
            case DAILY:
                mFrequency.checkControl(TYPE_DAILY);
                break;
            case WEEKLY:
                mFrequency.checkControl(TYPE_WEEKLY);
                break;
            case MONTHLY:
                mFrequency.checkControl(TYPE_MONTHLY);
                break;
            case YEARLY:
                mFrequency.checkControl(TYPE_YEARLY);
                break;
            // Any other frequency, such as hourly, is shown as daily while the rule itself keeps
            // its frequency.
            default:
                mFrequency.checkControl(TYPE_DAILY);
                break;
        }
        updateInterval();
        
        // mask for byday:
        final boolean showWeekDays = freq == Frequency.WEEKLY;
        mWeekdayMask.setVisibility(showWeekDays ? View.VISIBLE : View.GONE);
        if (showWeekDays) {
            List<WeekdayNum> days = mRRule.getByDay();
            SparseArray<Boolean> selection = new SparseArray<Boolean>();
            for (WeekdayNum day : days) {
                // Only wday is read, so a numbered entry such as 2TU also checks the Tuesday box.
                switch (day.wday) {
                    case MO: selection.put(1, true); break;
                    case TU: selection.put(2, true); break;
                    case WE: selection.put(3, true); break;
                    case TH: selection.put(4, true); break;
                    case FR: selection.put(5, true); break;
                    case SA: selection.put(6, true); break;
                    case SU: selection.put(0, true); break;
                    default:
                }
            }
            mWeekdayMask.setSelection(selection);
        }
        // selector type dayofmonth/weekofmonth
        final boolean showMaskType = freq == Frequency.MONTHLY || freq == Frequency.YEARLY;
        mMaskType.setVisibility(showMaskType ? View.VISIBLE : View.GONE);
        if (showMaskType) {
            // The rule's content picks the mode: a non-empty BYDAY wins over BYMONTHDAY; with both
            // empty the mode last checked stays.
            if (mRRule.getByDay().size() != 0) {
                mMaskType.checkControl(MASK_WEEK_DAY);
            }
            else if (mRRule.getByMonthDay().length != 0) {
                mMaskType.checkControl(MASK_MONTH_DAY);
            }
            // Seeds week-day mode with the first occurrence of the base date's weekday, e.g. a
            // Thursday base date gives 1TH. This method does not notify; handlers that call it
            // notify afterwards and so pass the seeded value on.
            if (mMaskType.getCheckedControl() == MASK_WEEK_DAY && mRRule.getByDay().size() == 0) {
                ArrayList<WeekdayNum> days = new ArrayList<WeekdayNum>();
                days.add(new WeekdayNum(1, UtilsRRule.getWeekday(mBaseDate)));
                mRRule.setByDay(days);                
            }
        }
        // mask for bysetpos:
        final boolean showWeekNum = (freq == Frequency.MONTHLY || freq == Frequency.YEARLY) && mRRule.getByDay().size() != 0;
        mWeekdayFilter.setVisibility(showWeekNum ? View.VISIBLE : View.GONE);
        if (showWeekNum) {
            mWeekdayFilter.setSelection(mRRule.getByDay(), mRRule.getBySetPos());
        }
        // mask for bymonthday:
        final boolean showMonthDays = (freq == Frequency.MONTHLY || freq == Frequency.YEARLY) && !showWeekNum;
        mMonthDayMask.setVisibility(showMonthDays ? View.VISIBLE : View.GONE);
        if (showMonthDays) {
            mMonthDayMask.setSelection(mRRule.getByMonthDay());
        }
        // mask for bymonth
        final boolean showMonthYear = freq == Frequency.YEARLY;
        mMonthMask.setVisibility(showMonthYear ? View.VISIBLE : View.GONE);
        if (showMonthYear) {
            mMonthMask.setSelection(mRRule.getByMonth());
        }
    }
    
    /**
     * Interval 1 uses the singular string as is; other values fill the plural string with the
     * number, e.g. weekly interval 3 formats label_recur_interval_week_n with 3.
     */
    private void updateInterval() {
        int i = mRRule.getInterval();
        boolean single = i == 1;
        int resId = getIntervalResource(mRRule.getFreq(), single);
        if (single) {
            mInterval.setText(resId);
        }
        else {
            mInterval.setText(String.format(mParent.getString(resId), i));
        }
    }
    
    /**
     * Any frequency other than weekly, monthly or yearly, daily included, falls back to the day
     * strings.
     */
    private int getIntervalResource(Frequency freq, boolean singular) {
        switch (freq) {
            case WEEKLY:
                return singular ? R.string.label_recur_interval_week_1 : R.string.label_recur_interval_week_n;
            case MONTHLY:
                return singular ? R.string.label_recur_interval_month_1 : R.string.label_recur_interval_month_n;
            case YEARLY:
                return singular ? R.string.label_recur_interval_year_1 : R.string.label_recur_interval_year_n;
            default:
                return singular ? R.string.label_recur_interval_day_1 : R.string.label_recur_interval_day_n;
        }
    }
    
    /**
     * Builds the list on each click so its labels follow the current frequency; row 0 uses the
     * singular string and row i formats the plural one with i+1.
     */
    private class IntervalClickListener implements OnClickListener {

        public void onClick(View v) {
            Context c = v.getContext();
            
            CharSequence[] items = new CharSequence[NUM_INTERVALS];
            items[0] = c.getString(getIntervalResource(mRRule.getFreq(), true));
            int pluralResId = getIntervalResource(mRRule.getFreq(), false);
            for (int i = 1; i < NUM_INTERVALS; i++) {
                items[i] = String.format(c.getString(pluralResId), i + 1);
            }
            
            SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(c, items, null);
            // Highlights the current interval by its row, e.g. interval 3 marks row 2.
            adapter.setSelectedItem(mRRule.getInterval() - 1);
            adapter.setExtraLeftPadding(Utils.scale(c, 5));
            adapter.setMinHeight(Utils.scale(c, 40));
            AlertDialog.Builder b = new AlertDialog.Builder(c);
            b.setInverseBackgroundForced(true);
            b.setTitle(R.string.title_select_interval);
            // The checked index given to the dialog is 0; the visible highlight comes from the
            // adapter's selected item.
            b.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    // Row back to interval, e.g. tapping row 4 sets interval 5; updateControls
                    // then refreshes the button label for the new value.
                    mRRule.setInterval(which + 1);
                    dialog.dismiss();
                    updateControls();
                    notifyListener();
                }
            });
            b.show();
        }
    }
}
