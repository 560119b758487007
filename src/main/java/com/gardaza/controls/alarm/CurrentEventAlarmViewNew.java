/*
 * Lets the user pick an alarm offset of up to 99 days, 23 hours and 59 minutes, either on three
 * spinners or by typing digits on a keypad. The spinners hold the value: getMinutes reads them,
 * and setMinutes splits a total back into them, refreshes the AlarmView label and rewrites the six
 * digit fields. In manual mode, DisplayView and NumPadView replace the spinners. Each digit is
 * written at the highlighted position, turned into a total that is pushed through setMinutes, and
 * then the position moves on. The mode toggle is stored in Prefs, and MinutesChangeListener hears
 * about every change.
 */
package com.gardaza.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.controls.BoxLines;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class CurrentEventAlarmViewNew extends LinearLayout {
    /**
     * Callback to the owner. onMinutesChanged fires on each typed digit, each spinner change, each
     * wrap of the digit position and each pullChanges call; onDeleteCurrent fires when the
     * embedded AlarmView reports a delete.
     */
    public interface MinutesChangeListener {
        void onMinutesChanged(CurrentEventAlarmViewNew view);
        void onDeleteCurrent(CurrentEventAlarmViewNew view);
    }

    /**
     * Shows the value as six single-digit TextViews, paired as days, hours and minutes. Their text
     * is the working state while typing, so it is parsed back by getMinutes rather than kept in
     * ints. Tapping a digit makes it the current position.
     */
    private class DisplayView extends RelativeLayout {
        TextView mDeciDay;
        TextView mDay;
        TextView mDeciHour;
        TextView mHour;
        TextView mDeciMinute;
        TextView mMinute;

        public DisplayView(Context context) {
            super(context);

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            container.setLayoutParams(containerParams);
            addView(container);

            mDeciDay = createTextView(context);
            mDeciDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_DECI_DAY);
                }
            });
            container.addView(mDeciDay);

            mDay = createTextView(context);
            mDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_DAY);
                }
            });
            container.addView(mDay);

            // The unit letter gets two trailing spaces so that it stays apart from the next digit
            // pair.
            container.addView(createSeparator(context,
                    context.getString(R.string.label_day_letter) + "  "));

            mDeciHour = createTextView(context);
            mDeciHour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_DECI_HOUR);
                }
            });
            container.addView(mDeciHour);

            mHour = createTextView(context);
            mHour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_HOUR);
                }
            });
            container.addView(mHour);

            container.addView(createSeparator(context,
                    context.getString(R.string.label_hour_letter) + "  "));

            mDeciMinute = createTextView(context);
            mDeciMinute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_DECI_MINUTE);
                }
            });
            container.addView(mDeciMinute);

            mMinute = createTextView(context);
            mMinute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setPosition(POSITION_MINUTE);
                }
            });
            container.addView(mMinute);

            container.addView(createSeparator(context,
                    context.getString(R.string.label_minute_letter) + "  "));
        }

        private TextView createSeparator(Context context, String text) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            return view;
        }

        private TextView createTextView(Context context) {
            TextView view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            return view;
        }

        /**
         * Highlights only the digit at mPosition with the theme's marked colour and clears the
         * other five. For -1 or POSITION_UNIT, no digit is highlighted.
         */
        public void updatePosition() {
            int bg = mTheme.getColor(ThemePrefs.COLOR_MARKED);
            mDeciDay.setBackgroundColor(mPosition == POSITION_DECI_DAY ? bg : 0);
            mDay.setBackgroundColor(mPosition == POSITION_DAY ? bg : 0);
            mDeciHour.setBackgroundColor(mPosition == POSITION_DECI_HOUR ? bg : 0);
            mHour.setBackgroundColor(mPosition == POSITION_HOUR ? bg : 0);
            mDeciMinute.setBackgroundColor(mPosition == POSITION_DECI_MINUTE ? bg : 0);
            mMinute.setBackgroundColor(mPosition == POSITION_MINUTE ? bg : 0);
        }

        /**
         * Writing a tens digit resets its ones digit to 0, so the pair cannot go past its limit.
         * For example, hours 19 with a 2 typed in the tens place gives 20, not 29. At
         * POSITION_UNIT no field changes, but the total is still pushed and reported.
         */
        public void setDigit(int digit) {
            switch (mPosition) {
            case POSITION_DECI_DAY:
                mDeciDay.setText(digit + "");
                mDay.setText("0");
                break;
            case POSITION_DAY:
                mDay.setText(digit + "");
                break;
            case POSITION_DECI_HOUR:
                mDeciHour.setText(digit + "");
                mHour.setText("0");
                break;
            case POSITION_HOUR:
                mHour.setText(digit + "");
                break;
            case POSITION_DECI_MINUTE:
                mDeciMinute.setText(digit + "");
                mMinute.setText("0");
                break;
            case POSITION_MINUTE:
                mMinute.setText(digit + "");
                break;
            }
            // Inside this inner class, getMinutes resolves to DisplayView's own digit-based total.
            // setMinutes is the outer one, so the spinners take on the typed value.
            setMinutes(getMinutes());
            mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
        }

        /**
         * Adds the three digit pairs, carrying up through 24 and 60. For example, digits 02, 15
         * and 30 give days 2, then hours 2*24+15=63, then minutes 63*60+30=3810.
         */
        public int getMinutes() {
            // Days.
            int days = getDeciDay() * 10 + getDay();
            int hours = days * 24;
            // Hours.
            hours += getDeciHour() * 10 + getHour();
            // Minutes.
            int minutes = hours * 60;
            minutes += getDeciMinute() * 10 + getMinute();
            return minutes;
        }

        public int getDeciDay() {
            return getTextValue(mDeciDay);
        }

        public int getDay() {
            return getTextValue(mDay);
        }

        public int getDeciHour() {
            return getTextValue(mDeciHour);
        }

        public int getHour() {
            return getTextValue(mHour);
        }

        public int getDeciMinute() {
            return getTextValue(mDeciMinute);
        }

        public int getMinute() {
            return getTextValue(mMinute);
        }

        /**
         * Blank or non-numeric text counts as 0, so a half-filled display still yields a total.
         */
        private int getTextValue(TextView view) {
            try {
                return Integer.parseInt(view.getText().toString());
            } catch (Exception exc) {
                return 0;
            }
        }

        /**
         * The reverse of getMinutes, taking the total from the spinners. For example, 3810 gives
         * hours 63 and minutes 30, then days 2 and hours 15, shown as 0 2, 1 5, 3 0.
         */
        public void updateLabels() {
            final int totalMinutes = CurrentEventAlarmViewNew.this.getMinutes();
            int hours = totalMinutes / 60;
            final int minutes = totalMinutes % 60;
            int days = hours / 24;
            hours = hours % 24;
            mDeciDay.setText((days / 10) + "");
            mDay.setText((days % 10) + "");
            mDeciHour.setText((hours / 10) + "");
            mHour.setText((hours % 10) + "");
            mDeciMinute.setText((minutes / 10) + "");
            mMinute.setText((minutes % 10) + "");
        }
    }

    /**
     * Lays out a 4x3 keypad: digits 1 to 9 in the first three rows, and 0 and the mode button in
     * the last row. It also draws its own grid lines, which it computes during measurement.
     */
    class NumPadView extends ViewGroup implements View.OnClickListener {
        Paint mPaint;
        float[] mLines;
        int mLinesNum;
        Button[] mNumButtons;
        Button mDoneButton;

        public NumPadView(Context context) {
            super(context);

            mNumButtons = new Button[10];
            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i] = createButton(context);
                mNumButtons[i].setOnClickListener(this);
                mNumButtons[i].setText(i + "");
                addView(mNumButtons[i]);
            }
            mDoneButton = createButton(context);
            mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last-row button switches between keypad and spinners. Its label names
                    // the mode it switches to.
                    switchToManualMode(!mManualMode);
                }
            });
            mDoneButton.setText(R.string.label_swipe);
            addView(mDoneButton);

            mPaint = new Paint();
            mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
            // Two border lines plus the separator lines, four coordinates each.
            mLines = new float[76];
            mLinesNum = 0;

            setWillNotDraw(false);
        }

        /**
         * On click listener. Handles button clicks in manual mode.
         */
        @Override
        public void onClick(View view) {
            // Finds the digit by the button's index in mNumButtons. A click from any other view is
            // ignored.
            int it = 0;
            for (; it < mNumButtons.length; it++) {
                if (mNumButtons[it] == view)
                    break;
            }
            if (it >= mNumButtons.length) {
                return;
            }
            CurrentEventAlarmViewNew.this.setDigit(it);
            // Moves the highlight to the next field after each key, so digits can be typed left to
            // right.
            advancePosition();
        }

        private Button createButton(Context context) {
            Button button = new Button(context);
            button.setBackgroundDrawable(mTheme.getButtonBg());
            button.setMinHeight(0);
            button.setMinWidth(0);
            button.setPadding(0, 0, 0, 0);
            button.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            return button;
        }

        /**
         * Digit buttons are made INVISIBLE rather than GONE, so the grid keeps its cells while the
         * spinners sit over them.
         */
        public void updateManualMode() {
            for (int it = 0; it < mNumButtons.length; it++) {
                mNumButtons[it].setVisibility(
                        mManualMode ? View.VISIBLE : View.INVISIBLE);
            }
            mDoneButton.setText(
                    mManualMode ? R.string.label_swipe : R.string.label_pad);
        }

        /**
         * Allows a digit only if the pair it completes stays within MAX_DAYS, MAX_HOURS or
         * MAX_MINUTES. Tens digits are capped at 9, 2 and 5. A ones digit is free unless its tens
         * digit is at the cap; for example, with tens hour 2, only 0 to 3 pass. getDeciDay and the
         * like here are the outer class's parsers of the display text.
         */
        public boolean isEnabled(int digit) {
            switch (mPosition) {
            case POSITION_DECI_DAY:
                return digit <= MAX_DAYS / 10;
            case POSITION_DAY:
                // When deci is not 9 everything is allowed.
                if (getDeciDay() < MAX_DAYS / 10) return true;
                return digit <= MAX_DAYS % 10;
            case POSITION_DECI_HOUR:
                return digit <= MAX_HOURS / 10;
            case POSITION_HOUR:
                // When deci is not 2 everything is allowed.
                if ((getDeciHour()) < MAX_HOURS / 10) return true;
                return digit <= MAX_HOURS % 10;
            case POSITION_DECI_MINUTE:
                return digit <= MAX_MINUTES / 10;
            case POSITION_MINUTE:
                // When deci is not 5 everything is allowed.
                if ((getDeciMinute()) < MAX_MINUTES / 10) return true;
                return digit <= MAX_MINUTES % 10;
            default:
                // Everything from 0 to 9 is allowed.
                return digit <= 9;
            }
        }

        /**
         * Updates the state of the buttons based on the current position.
         */
        public void updatePosition() {
            for (int it = 0; it < mNumButtons.length; it++) {
                // Called from setPosition, so the buttons' enabled states always follow the
                // current position.
                mNumButtons[it].setEnabled(isEnabled(it));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the sizes from the specs whatever their mode, and divides them into 4 row
            // heights and 3 column widths with Utils.getSizeArray. Every child is then measured
            // EXACTLY to its cell.
            final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int[] rows = Utils.getSizeArray(totalHeight, 4);
            final int[] cols = Utils.getSizeArray(totalWidth, 3);

            // Measure the digit buttons; 0 goes to the middle of the last row.
            int row = rows.length - 1;
            // Button 0 is measured first at row 3, column 1. The row check then jumps to row 0,
            // column 0, and buttons 1 to 9 step along the columns, wrapping at 3: 1 to 3 in row 0,
            // 4 to 6 in row 1, 7 to 9 in row 2.
            int col = 1;
            for (int it = 0; it < mNumButtons.length; it++) {
                mNumButtons[it].measure(
                        MeasureSpec.makeMeasureSpec(
                                cols[col], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                rows[row], MeasureSpec.EXACTLY));
                if (row == rows.length - 1) {
                    row = col = 0;
                } else {
                    col++;
                    if (col == cols.length) {
                        row++;
                        col = 0;
                    }
                }
            }

            // Measure the done button.
            Utils.getSizeArray(totalWidth, 2);
            // The mode button fills the cell at column 2 of the last row.
            mDoneButton.measure(
                    MeasureSpec.makeMeasureSpec(
                            cols[2], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            rows[3], MeasureSpec.EXACTLY));

            // Measure lines.
            mLinesNum = 0;
            int top = 0;
            int left = 0;

            // Draw the top and bottom border lines.
            if (mManualMode) {
                // The top edge runs along y=0 and the bottom edge along y=totalHeight-1, so both
                // stay inside the view.
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = totalWidth;
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = totalHeight - 1;
                mLines[mLinesNum++] = totalWidth;
                mLines[mLinesNum++] = totalHeight - 1;
            }

            // Draw lines only between items.
            for (int rowIt = 0; rowIt < rows.length; rowIt++) {
                left = 0;
                for (int colIt = 0; colIt < cols.length; colIt++) {
                    // An horizontal line.
                    if ((rowIt < rows.length - 1) &&
                            (mManualMode ||
                             ((colIt == cols.length - 1) &&
                              (rowIt == rows.length - 2)))) {
                        // Each segment is inset by 1/8 of the cell at both ends. For a 120px
                        // column, it runs from x+15 to x+105.
                        mLines[mLinesNum++] = left + cols[colIt] / 8;
                        mLines[mLinesNum++] = top + rows[rowIt] - 1;
                        mLines[mLinesNum++] = left + cols[colIt] * 7 / 8;
                        mLines[mLinesNum++] = top + rows[rowIt] - 1;
                    }

                    // A vertical line.
                    if ((colIt < cols.length - 1) &&
                            (mManualMode ||
                             ((colIt == cols.length - 2) &&
                              (rowIt == rows.length - 1)))) {
                        mLines[mLinesNum++] = left + cols[colIt] - 1;
                        mLines[mLinesNum++] = top + rows[rowIt] / 8;
                        mLines[mLinesNum++] = left + cols[colIt] - 1;
                        mLines[mLinesNum++] = top + rows[rowIt] * 7 / 8;
                    }

                    // Increment the left position.
                    left += cols[colIt];
                }
                top += rows[rowIt];
            }

            setMeasuredDimension(totalWidth, totalHeight);
        }

        @Override
        protected void onLayout(
                boolean changed, int left, int top, int right, int bottom) {
            // Places the children to match onMeasure: buttons 1 to 9 row by row, three per row,
            // each advancing by its measured width and height.
            int col = 0;
            int pos_x = 0;
            int pos_y = 0;
            for (int it = 1; it < mNumButtons.length; it++) {
                mNumButtons[it].layout(
                        pos_x, pos_y,
                        pos_x + mNumButtons[it].getMeasuredWidth(),
                        pos_y + mNumButtons[it].getMeasuredHeight());
                if (++col == 3) {
                    pos_x = 0;
                    pos_y += mNumButtons[it].getMeasuredHeight();
                    col = 0;
                } else {
                    pos_x += mNumButtons[it].getMeasuredWidth();
                }
            }
            // After button 9, pos_x is back at 0 and pos_y is at the last row. Skipping one column
            // width puts 0 in the middle, with the mode button to its right.
            pos_x += mNumButtons[1].getMeasuredWidth();
            mNumButtons[0].layout(
                    pos_x, pos_y,
                    pos_x + mNumButtons[0].getMeasuredWidth(),
                    pos_y + mNumButtons[0].getMeasuredHeight());
            pos_x += mNumButtons[0].getMeasuredWidth();
            mDoneButton.layout(
                    pos_x, pos_y,
                    pos_x + mDoneButton.getMeasuredWidth(),
                    pos_y + mDoneButton.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The count passed to drawLines is the number of floats filled, always a multiple of
            // 4.
            canvas.drawLines(mLines, 0, mLinesNum, mPaint);
        }
    }

    // Maximum hours, minutes, and days.
    private static final int MAX_HOURS = 23;
    private static final int MAX_MINUTES = 59;
    private static final int MAX_DAYS = 99;

    // Positions.
    public static final int POSITION_DECI_DAY = 0;
    public static final int POSITION_DAY = 1;
    public static final int POSITION_DECI_HOUR = 2;
    public static final int POSITION_HOUR = 3;
    public static final int POSITION_DECI_MINUTE = 4;
    public static final int POSITION_MINUTE = 5;
    public static final int POSITION_UNIT = 6;
    public static final int _POSITIONS = POSITION_UNIT + 1;

    /**
     * The label previews the chosen alarm and offers deletion. The three spinners hold the
     * authoritative value.
     */
    private final AlarmView mLabel;
    private final ICSNumberPicker mDaysSpinner;
    private final ICSNumberPicker mHoursSpinner;
    private final ICSNumberPicker mMinutesSpinner;

    Paint mPaint;
    BoxLines mBoxLines;

    Prefs mPrefs;
    ThemePrefs mTheme;
    LinearLayout mSpinContainer;
    LinearLayout mContainer;
    /**
     * Stays false until the first setMinutes call; until then getMinutes reports -1.
     */
    boolean mInitialized;
    boolean mTemplateEdit;
    NumPadView mNumPadView;
    DisplayView mDisplayView;
    boolean mManualMode;
    /**
     * -1 means no digit chosen yet. The first setMinutes then selects the tens minute digit.
     */
    int mPosition;
    int mTime;
    MinutesChangeListener mListener;

    /**
     * Builds the label, then a frame in which the spinner row and the display-plus-keypad column
     * overlap. The last step restores the stored mode. The caller is expected to call setMinutes
     * before the value is read.
     */
    public CurrentEventAlarmViewNew(
            Context context,
            MinutesChangeListener listener, boolean templateEdit) {
        super(context);
        mInitialized = false;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        mTemplateEdit = templateEdit;
        mPrefs = Prefs.getInstance(context);
        mBoxLines = new BoxLines(context);
        mTheme = ThemePrefs.getInstance(context);
        mListener = listener;

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // The AlarmView's delete action is passed on as onDeleteCurrent for this whole view.
        mLabel = new AlarmView(context, new AlarmView.OnDeleteListener() {
            @Override
            public void onDelete(ContentValues values) {
                mListener.onDeleteCurrent(CurrentEventAlarmViewNew.this);
            }
        });
        addView(mLabel);

        mSpinContainer = new LinearLayout(context);
        mSpinContainer.setOrientation(LinearLayout.HORIZONTAL);
        mSpinContainer.setGravity(Gravity.CENTER);
        final int margin = Utils.scale(context, 4);
        // The spinners and the overlapped frame share one fixed height, scaled by Utils.scale.
        final int spinnerHeight = Utils.scale(context, 300);

        // Create the spinner for days.
        mDaysSpinner = new ICSNumberPicker(context, spinnerHeight) {
            @Override
            protected void showSoftInput() {
                // Asking a spinner for text input switches to the keypad instead, placing the
                // cursor at that spinner's field. For days, the cursor goes to the ones digit.
                setPosition(CurrentEventAlarmViewNew.POSITION_DAY);
                switchToManualMode(true);
            }
        };
        LinearLayout.LayoutParams daysSpinParams =
                new LinearLayout.LayoutParams(-2, -2);
        daysSpinParams.leftMargin = margin;
        daysSpinParams.topMargin = margin;
        daysSpinParams.bottomMargin = margin;
        mDaysSpinner.setLayoutParams(daysSpinParams);
        mDaysSpinner.setMinValue(0);
        mDaysSpinner.setMaxValue(MAX_DAYS);
        // Add days.
        final String[] daysStrings = new String[MAX_DAYS + 1];
        for (int i = 0; i <= MAX_DAYS; i++) {
            daysStrings[i] = UtilsDate.formatIntervalDays(context, i);
        }
        mDaysSpinner.setDisplayedValues(daysStrings);
        mDaysSpinner.setOnValueChangedListener(
                new ICSNumberPicker.ICSOnValueChangeListener(){
                    @Override
                    public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                        mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
                        refreshLabel();
                        mDisplayView.updateLabels();
                    }
                });
        mSpinContainer.addView(mDaysSpinner);

        mHoursSpinner = new ICSNumberPicker(context, spinnerHeight) {
            @Override
            protected void showSoftInput() {
                setPosition(CurrentEventAlarmViewNew.POSITION_HOUR);
                switchToManualMode(true);
            }
        };
        LinearLayout.LayoutParams hoursSpinParams =
                new LinearLayout.LayoutParams(-2, -2);
        hoursSpinParams.topMargin = margin;
        hoursSpinParams.bottomMargin = margin;
        mHoursSpinner.setLayoutParams(hoursSpinParams);
        mHoursSpinner.setMinValue(0);
        mHoursSpinner.setMaxValue(MAX_HOURS);
        // Add hours.
        final String[] hourStrings = new String[MAX_HOURS + 1];
        for (int i = 0; i <= MAX_HOURS; i++) {
            hourStrings[i] = UtilsDate.formatIntervalHours(context, i);
        }
        mHoursSpinner.setDisplayedValues(hourStrings);
        mHoursSpinner.setOnValueChangedListener(
                new ICSNumberPicker.ICSOnValueChangeListener(){
                    @Override
                    public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                        mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
                        refreshLabel();
                        mDisplayView.updateLabels();
                    }
                });
        mSpinContainer.addView(mHoursSpinner);

        mMinutesSpinner = new ICSNumberPicker(context, spinnerHeight) {
            @Override
            protected void showSoftInput() {
                setPosition(CurrentEventAlarmViewNew.POSITION_DECI_MINUTE);
                switchToManualMode(true);
            }
        };
        LinearLayout.LayoutParams minutesSpinParams =
                new LinearLayout.LayoutParams(-2, -2);
        minutesSpinParams.topMargin = margin;
        minutesSpinParams.rightMargin = margin;
        minutesSpinParams.bottomMargin = margin;
        mMinutesSpinner.setLayoutParams(minutesSpinParams);
        mMinutesSpinner.setMinValue(0);
        mMinutesSpinner.setMaxValue(MAX_MINUTES);
        // Add minutes.
        final String[] minuteStrings = new String[MAX_MINUTES + 1];
        for (int i = 0; i <= MAX_MINUTES; i++) {
            minuteStrings[i] = UtilsDate.formatIntervalMinutes(context, i);
        }
        mMinutesSpinner.setDisplayedValues(minuteStrings);
        mMinutesSpinner.setOnValueChangedListener(
                new ICSNumberPicker.ICSOnValueChangeListener(){
                    @Override
                    public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
                        mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
                        refreshLabel();
                        mDisplayView.updateLabels();
                    }
                });
        mSpinContainer.addView(mMinutesSpinner);

        mDisplayView = new DisplayView(context);
        mContainer.addView(mDisplayView);

        // Must be set before setMinutes is first called, because setMinutes uses -1 to choose the
        // initial position.
        mPosition = -1;

        // Add the num pad view.
        mNumPadView = new NumPadView(context);
        mContainer.addView(mNumPadView);

        // Measures both layers to the full width. The keypad column takes the whole spinner
        // height, while the spinner row is shorter by the mode button's height. Both are laid out
        // from the top, and the mode button stays exposed below the spinners.
        ViewGroup group = new ViewGroup(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int size = MeasureSpec.getSize(widthMeasureSpec);
                mContainer.measure(
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(spinnerHeight, MeasureSpec.EXACTLY));
                // mContainer is measured first, so the mode button's measured height is current
                // when it is subtracted here.
                mSpinContainer.measure(
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(spinnerHeight - mNumPadView.mDoneButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
                setMeasuredDimension(size, spinnerHeight);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                mContainer.layout(0, 0, width, height);
                mSpinContainer.layout(0, 0, width, mSpinContainer.getMeasuredHeight());
            }

        };
        // Children are drawn in the order added, so the keypad column draws over the spinners.
        // Whichever layer is not in use is hidden by switchToManualMode.
        group.addView(mSpinContainer);
        group.addView(mContainer);
        addView(group);

        // Restores the mode last chosen, stored in Prefs.
        switchToManualMode(mPrefs.getBoolean("appAlarmManualMode"));
    }

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    /**
     * Saves the choice each time, then shows either the display and digit keys or the three
     * spinners. The mode button stays visible in both cases.
     */
    public void switchToManualMode(boolean manualMode) {
        mManualMode = manualMode;
        mPrefs.setBoolean("appAlarmManualMode",
                mManualMode);

        mDisplayView.setVisibility(
                mManualMode ? View.VISIBLE : View.INVISIBLE);
        mNumPadView.updateManualMode();
        mDaysSpinner.setVisibility(
                mManualMode ? View.INVISIBLE : View.VISIBLE);
        mHoursSpinner.setVisibility(
                mManualMode ? View.INVISIBLE : View.VISIBLE);
        mMinutesSpinner.setVisibility(
                mManualMode ? View.INVISIBLE : View.VISIBLE);
        // NumPadView computes its grid lines only in onMeasure, so a new layout pass is requested
        // after a mode change.
        requestLayout();
        invalidate();
    }

    /**
     * Example: spinners at 2, 15 and 30 give 2*24+15=63 hours, then 63*60+30=3810 minutes.
     */
    public int getMinutes() {
        if (!mInitialized)
            return -1;

        // Combine days, hours, and minutes to get the total.
        int hours = mDaysSpinner.getValue() * 24;
        hours += mHoursSpinner.getValue();
        int minutes = hours * 60;
        minutes += mMinutesSpinner.getValue();
        return minutes;
    }

    public void setMinutes(int minutes) {
        // An unchanged value returns early. This stops the loop when setDigit and updateTime both
        // push the same total, and it avoids re-notifying the spinners.
        if (getMinutes() == minutes) {
            return;
        }
        mInitialized = true;

        // Splits the total into spinner values. For example, 3810 gives 63 hours and 30 minutes,
        // and 63 hours gives 2 days and 15 hours.
        int hours = minutes / 60;
        minutes = minutes % 60;
        int days = hours / 24;
        hours = hours % 24;
        mDaysSpinner.setValue(days);
        mHoursSpinner.setValue(hours);
        mMinutesSpinner.setValue(minutes);

        refreshLabel();
        mDisplayView.updateLabels();

        // Select the first minute digit if no position has been chosen yet.
        if (mPosition == -1) {
            setPosition(CurrentEventAlarmViewNew.POSITION_DECI_MINUTE);
        }
    }

    /**
     * Feeds the label with the current total. In template editing it is stored under "relative" in
     * seconds (minutes*60); otherwise it is stored under "minutes".
     */
    public void refreshLabel() {
        ContentValues values = new ContentValues();
        if (mTemplateEdit) {
            values.put("relative",
                    getMinutes() * 60);
        } else {
            values.put("minutes",
                    getMinutes());
        }

        mLabel.setAlarm(true, 0L, values, mTemplateEdit);
    }

    /**
     * Hardware-key input takes the same path as a keypad tap. Keys are dropped when the display is
     * hidden (spinner mode) or when the digit is disabled at the current position.
     */
    public void consumeNumber(char number) {
        if (mDisplayView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!mNumPadView.isEnabled(number - '0')) {
            return;
        }
        setDigit(number - '0');
        advancePosition();
    }

    /**
     * Reads the tens digit shown for days, with 0 for unparsable text. NumPadView.isEnabled uses
     * it to bound the ones digit.
     */
    public int getDeciDay() {
        try {
            return Integer.parseInt(
                    mDisplayView.mDeciDay.getText().toString());
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getDeciHour() {
        try {
            return Integer.parseInt(
                    mDisplayView.mDeciHour.getText().toString());
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getDeciMinute() {
        try {
            return Integer.parseInt(
                    mDisplayView.mDeciMinute.getText().toString());
        } catch (Exception exc) {
            return 0;
        }
    }

    /**
     * DisplayView.setDigit has already pushed its total through setMinutes. updateTime pushes the
     * same total again, so setMinutes returns early the second time.
     */
    public void setDigit(int digit) {
        mDisplayView.setDigit(digit);
        updateTime();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // BoxLines must be given the new size before it is asked to draw.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the box lines appear on top of them.
        super.dispatchDraw(canvas);
        mBoxLines.draw(canvas);
    }

    private void updateTime() {
        setMinutes(mDisplayView.getMinutes());
    }

    /**
     * Every position change refreshes both the digit highlight and the enabled keys, so the limits
     * in isEnabled follow the cursor.
     */
    public void setPosition(int position) {
        mPosition = position;
        mDisplayView.updatePosition();
        mNumPadView.updatePosition();
    }

    /**
     * Steps through the 7 positions. Stepping past POSITION_UNIT reports the value to the listener
     * and wraps to the tens day digit. For example, 6 becomes 7, which is at least _POSITIONS, so
     * the value is reported and the position goes back to 0.
     */
    public void advancePosition() {
        int pos = mPosition;
        pos++;
        if (pos >= _POSITIONS) {
            if (mListener != null) {
                mListener.onMinutesChanged(this);
            }
            pos = 0;
        }
        setPosition(pos);
    }

    /**
     * Lets the owner ask for the current value to be reported without any user action.
     */
    public void pullChanges() {
        if (mListener != null) {
            mListener.onMinutesChanged(this);
        }
    }
}
