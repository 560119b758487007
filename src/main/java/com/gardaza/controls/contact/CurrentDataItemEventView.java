/*
 * Gives event entries an editable current-row view whose value field is replaced by year, month
 * and day spinners. The spinners hold zero-based indexes: year index 0 is 1902, and day index 0 is
 * day 1. setData parses the stored "yyyy-MM-dd" START_DATE into them. updateData formats them back
 * unless the stored date could not be parsed and no spinner has moved since. Changing the year or
 * month resizes the day spinner to the month's length.
 */
package com.gardaza.controls.contact;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.shared.Utils;

import java.util.GregorianCalendar;
import java.util.Locale;

public class CurrentDataItemEventView extends CurrentDataItemView {

    /**
     * Ordered by zero-based month, so a month spinner value indexes it directly.
     */
    public static final int[] MONTHS = {
        R.string.label_month_january, R.string.label_month_february,
        R.string.label_month_march, R.string.label_month_april, R.string.label_month_may,
        R.string.label_month_june, R.string.label_month_july, R.string.label_month_august,
        R.string.label_month_september, R.string.label_month_october,
        R.string.label_month_november, R.string.label_month_december};

    // ======== Constructors ======================================================================

    public CurrentDataItemEventView(Context context, String mimetype, DataChangeListener listener) {
        super(context, mimetype, listener);
        mSpinContainer.removeView(mDataEdit);

        // The bounds give 137 year entries. MIN_YEAR must match the 1902 offset used by getYear
        // and setData.
        final int MIN_YEAR = 1902;
        final int MAX_YEAR = 2038;
        Utils.scale(context, 4);
        final int SPINNER_WIDTH = Utils.scale(context, 150);
        String[] displayedYears = new String[MAX_YEAR - MIN_YEAR + 1];
        for (int i = 0; i < displayedYears.length; i++)
            displayedYears[i] = "" + (MIN_YEAR + i);
        String[] displayedMonths = new String[MONTHS.length];
        for (int i = 0; i < displayedMonths.length; i++)
            displayedMonths[i] = context.getString(MONTHS[i]);

        // Set up the year spinner
        mYearSpinner = new ICSNumberPicker(context, SPINNER_WIDTH);
        mYearSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mYearSpinner.setMinValue(0);
        mYearSpinner.setMaxValue(displayedYears.length - 1);
        mYearSpinner.setDisplayedValues(displayedYears);
        // Year and month changes clear the kept date, resize the days for the new month and report
        // the edit.
        mYearSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
            @Override
            public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                mKeepStoredDate = false;
                updateDayValues();
                mListener.onDataChanged(CurrentDataItemEventView.this);
            }
        });
        mSpinContainer.addView(mYearSpinner);

        // Set up the month spinner
        mMonthSpinner = new ICSNumberPicker(context, SPINNER_WIDTH);
        mMonthSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mMonthSpinner.setMinValue(0);
        mMonthSpinner.setMaxValue(displayedMonths.length - 1);
        mMonthSpinner.setDisplayedValues(displayedMonths);
        mMonthSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
            @Override
            public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                mKeepStoredDate = false;
                updateDayValues();
                mListener.onDataChanged(CurrentDataItemEventView.this);
            }
        });
        mSpinContainer.addView(mMonthSpinner);

        // Set up the day spinner
        mDaySpinner = new ICSNumberPicker(context, SPINNER_WIDTH);
        mDaySpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mDaySpinner.setMinValue(0);
        mDaySpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
            @Override
            public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                mKeepStoredDate = false;
                mListener.onDataChanged(CurrentDataItemEventView.this);
            }
        });
        mSpinContainer.addView(mDaySpinner);
    }

    // ======== Computed accessor methods =========================================================

    private int getYear() { return mYearSpinner.getValue() + 1902; }
    private int getMonth() { return mMonthSpinner.getValue(); }
    private int getDay() { return mDaySpinner.getValue() + 1; }

    // ======== Data methods ======================================================================

    public static String[] getMonthDays(int fullYear, int month) {
        GregorianCalendar cal = new GregorianCalendar(fullYear, month, 1);
        String [] days = new String[cal.getActualMaximum(java.util.Calendar.DATE)];
        for (int i = 0; i < days.length; i++)
            days[i] = "" + (i+1);
        return days;
    }

    /**
     * Clamps the day before lowering the maximum so the value stays in range. For example, day 31
     * (index 30) in January changed to February 2023 becomes index 27, day 28.
     */
    private void updateDayValues() {
        int year = getYear();
        int month = getMonth();
        String[] displayedDays = getMonthDays(year, month);
        int value = mDaySpinner.getValue();
        if (value >= displayedDays.length) value = displayedDays.length - 1;
        mDaySpinner.setValue(value);
        mDaySpinner.setMaxValue(displayedDays.length - 1);
        mDaySpinner.setDisplayedValues(displayedDays);
    }

    @Override
    public void setData(ContentValues data) {
        // Figure out the date and parse it
        String dateString = data.getAsString(ContactsContract.CommonDataKinds.Event.START_DATE);
        Time time = new Time();
        time.setToNow();
        mKeepStoredDate = false;

        // normalize folds out-of-range parts. For example, "2023-02-30" becomes March 2, 2023.
        if (!TextUtils.isEmpty(dateString)) {
            try {
                int y = Integer.parseInt(dateString.substring(0, 4));
                int m = Integer.parseInt(dateString.substring(5, 7)) - 1;
                int d = Integer.parseInt(dateString.substring(8, 10));

                time.year = y;
                time.month = m;
                time.monthDay = d;
                time.normalize(true);
            } catch (Exception e) {
                // An unparsable date, such as "--12-25" without a year, shows today but is kept
                // as stored until the user picks a date.
                mKeepStoredDate = true;
            }
        }

        // Set the proper values, ensuring enough days are present for this month
        try {
            mYearSpinner.setValue(time.year - 1902);
            mMonthSpinner.setValue(time.month);
            updateDayValues();
            mDaySpinner.setValue(time.monthDay - 1);
        } catch (Exception e) {
            time.setToNow();
            mYearSpinner.setValue(time.year - 1902);
            mMonthSpinner.setValue(time.month);
            updateDayValues();
            mDaySpinner.setValue(time.monthDay - 1);
        }

        // The base class loads the shared fields after the spinners are set.
        super.setData(data);
    }

    @Override
    public void updateData(ContentValues data) {
        // Writes the base fields first, then overwrites START_DATE from the spinners. For example,
        // 1985, month 6 and day 14 become "1985-07-14".
        super.updateData(data);
        if (!mKeepStoredDate)
            data.put(ContactsContract.CommonDataKinds.Event.START_DATE,
                    String.format(Locale.US, "%04d-%02d-%02d", getYear(), getMonth() + 1, getDay()));
    }

    // ======== Fields ============================================================================
    private final ICSNumberPicker mYearSpinner;
    private final ICSNumberPicker mMonthSpinner;
    private final ICSNumberPicker mDaySpinner;
    // Set when the stored date could not be shown; the stored value stays until the user picks a date.
    private boolean mKeepStoredDate;
}
