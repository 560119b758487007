/*
 * Shows a time-of-day picker that switches between an ICSTimePicker swipe wheel and a manual mode
 * made of a digit display plus a number pad. Both modes share mTime, the minutes since midnight,
 * and each side pushes changes into the other, with the wheel's listener detached while it is
 * being set. In manual mode, mPosition chooses which digit slot the next keypress fills, and
 * advancePosition walks the slots in constant order. The owner's OnTimeChangedListener hears about
 * wheel changes, a wrap past the last slot, and pullChanges. The chosen mode is stored in Prefs
 * under "appTimeManualMode".
 */
package com.gardaza.controls.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.compatibility.ICSTimePicker;
import com.gardaza.controls.BoxLines;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class ManualTimePicker extends ViewGroup implements ICSTimePicker.ICSOnTimeChangedListener {
    /**
     * Slot indexes in entry order; advancePosition steps mPosition by one, so the values must stay
     * consecutive, and _POSITIONS is the count where it wraps back to the deci-hour slot.
     */
    public static final int POSITION_DECI_HOUR = 0;
    public static final int POSITION_HOUR = 1;
    public static final int POSITION_DECI_MINUTE = 2;
    public static final int POSITION_MINUTE = 3;
    public static final int POSITION_AMPM = 4;
    public static final int _POSITIONS = 5;

    /**
     * Shared preferences instance; here it only persists the manual/swipe mode flag.
     */
    Prefs mPrefs;
    BoxLines mBoxLines;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    ThemePrefs mTheme;

    /**
     * Minutes since midnight; updateLabels reads mTime / 60 as an hour in 0-23, e.g. 875 is 14:35.
     */
    int mTime;
    /**
     * Current manual slot; it drives the display highlight, which pad digits are enabled, and
     * whether the pad shows AM/PM buttons.
     */
    int mPosition;
    private static final int HOURS_IN_HALF_DAY = 12;
    boolean mIs24;

    /**
     * True while the digit display and pad are shown and the wheel is hidden.
     */
    boolean mManualMode;

    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface OnTimeChangedListener {
        /**
         * @param view The view associated with this listener.
         * @param time The new time.
         */
        void onTimeChanged(ManualTimePicker view, int time);
    }


    /**
     * May be null; every notification checks it first.
     */
    OnTimeChangedListener mListener;

    // Swipe Time Picker
    ICSTimePicker mSwipePicker;

    // Manual view
    LinearLayout mContainer;
    /**
     * Upper part of mContainer holding the tappable digit labels.
     */
    DisplayView mDisplayView;
    /**
     * Lower part of mContainer; its done button also toggles the mode.
     */
    NumPadView mNumPadView;

    /**
     * Builds both modes, then applies the stored mode. The order matters: switchToManualMode
     * touches mDisplayView and mNumPadView, so it must run after both exist.
     */
    public ManualTimePicker(Context context, OnTimeChangedListener listener) {
        super(context);
        mPrefs = Prefs.getInstance(context);
        mBoxLines = new BoxLines(context);
        mTheme = ThemePrefs.getInstance(context);
        mIs24 = DateFormat.is24HourFormat(context);

        mListener = listener;

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // init swipe picker
        mSwipePicker = new ICSTimePicker(context) {

            // Maps a tapped wheel field to a manual slot: index 0 to deci-hour, 1 to deci-minute,
            // 2 to minute, 3 to AM/PM. Any other index keeps the current slot but still switches
            // to manual mode.
            protected void showKeypad(int index) {
                mSwipePicker.playSoundEffect(SoundEffectConstants.CLICK);
                switch (index) {
                case 0:
                    setPosition(POSITION_DECI_HOUR);
                    break;
                case 1:
                    setPosition(POSITION_DECI_MINUTE);
                    break;
                case 2:
                    setPosition(POSITION_MINUTE);
                    break;
                case 3:
                    setPosition(POSITION_AMPM);
                    break;
                }
                switchToManualMode(true);
            }
        };
        // Matches the wheel's 12/24-hour form to the system setting, which mIs24 also holds for
        // the manual display.
        mSwipePicker.setIs24HourView(mIs24);
        mSwipePicker.setOnTimeChangedListener(this);
        mDisplayView = new DisplayView(context);
        mContainer.addView(mDisplayView);

        mNumPadView = new NumPadView(context);
        mContainer.addView(mNumPadView);

        addView(mSwipePicker);
        addView(mContainer);

        switchToManualMode(mPrefs.getBoolean("appTimeManualMode"));

    }

    /**
     * Called by the wheel. It folds hour and minute into minutes, e.g. 14 and 35 give 875, syncs
     * the manual labels, and forwards the new time to the owner.
     */
    public void onTimeChanged(ICSTimePicker view, int hour, int minute) {
        setTime(hour * 60 + minute);
        if (mListener != null) {
            mListener.onTimeChanged(this, mTime);
        }
    }

    /**
     * Stores the flag, so the next picker opens in the same mode. The display is made INVISIBLE
     * rather than GONE so mContainer's layout keeps its space. The pad itself stays visible,
     * because updateManualMode hides only its digit and AM/PM buttons and keeps the done button as
     * the way back.
     */
    public void switchToManualMode(boolean manualMode) {
        mManualMode = manualMode;
        mPrefs.setBoolean("appTimeManualMode", mManualMode);
        mDisplayView.setVisibility(mManualMode ? VISIBLE : INVISIBLE);
        mNumPadView.updateManualMode();
        mSwipePicker.setVisibility(mManualMode ? INVISIBLE : VISIBLE);

        requestLayout();
        invalidate();
    }

    /**
     * Sets the time from outside without notifying mListener. It refreshes the manual labels, then
     * the wheel.
     */
    public void setTime(int minutes) {
        mTime = minutes;
        mDisplayView.updateLabels();

        // unset the listener during this action to avoid circular calls
        mSwipePicker.setOnTimeChangedListener(null);
        // now the swipe picker
        mSwipePicker.setCurrentHour(mTime / 60);
        // The wheel's listener is only reattached after both values are set; otherwise each setter
        // would call onTimeChanged and re-enter setTime.
        mSwipePicker.setCurrentMinute(mTime % 60);
        mSwipePicker.setOnTimeChangedListener(this);
    }

    /**
     * Accepts a typed character only while the digit display is shown, and applies the same
     * isEnabled range check as a pad button press.
     */
    public void consumeNumber(char c) {
        if (mDisplayView.getVisibility() == View.VISIBLE) {
            // Manual mode only
            int digit = c - '0';
            if (mNumPadView.isEnabled(digit)) {
                setDigit(digit);
                advancePosition();
            }
        }
    }

    // ///////// Display ///////////////

    public int getDeciHour() {
        // In 12-hour mode a zero deci-hour is shown as blank spaces, which do not parse; that case
        // falls back to 0.
        try {
            return Integer.parseInt(mDisplayView.mDeciHours.getText()
                    .toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rewrites the AM/PM label and then recomputes mTime from all the labels, so the label text is
     * the source for updateTime.
     */
    public void setAM(boolean am) {
        mDisplayView.setAM(am);
        updateTime();
    }

    /**
     * Reads the label, so it follows whatever updateLabels or setAM last wrote.
     */
    public boolean getAM() {
        return mDisplayView.getAM();
    }

    /**
     * Writes the digit into the label for mPosition, then recomputes mTime from the labels.
     */
    public void setDigit(int digit) {
        mDisplayView.setDigit(digit);
        updateTime();
    }

    /**
     * Row of large labels for deci-hour, hour, deci-minute, minute and, in 12-hour mode only,
     * AM/PM. Tapping a label moves the entry slot there; mAMPM stays null in 24-hour mode.
     */
    private class DisplayView extends RelativeLayout {

        TextView mDeciHours;
        TextView mHours;
        TextView mDeciMinutes;
        TextView mMinutes;
        TextView mAMPM;

        public DisplayView(Context context) {
            super(context);

            LinearLayout numContainer = new LinearLayout(context);
            numContainer.setOrientation(LinearLayout.HORIZONTAL);
            numContainer.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams numlp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            numlp.addRule(CENTER_IN_PARENT);
            numContainer.setLayoutParams(numlp);
            addView(numContainer);

            // Text color is read once at construction, so a later theme change does not recolor
            // these labels.
            int textColor = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);
            // hours
            mDeciHours = createTextView(context);
            mDeciHours.setTextColor(textColor);
            mDeciHours.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPosition(POSITION_DECI_HOUR);
                }
            });
            numContainer.addView(mDeciHours);

            mHours = createTextView(context);
            mHours.setTextColor(textColor);
            mHours.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPosition(POSITION_HOUR);
                }
            });
            numContainer.addView(mHours);

            // sep
            numContainer.addView(createSeparator(context, " : "));

            // minutes
            mDeciMinutes = createTextView(context);
            mDeciMinutes.setTextColor(textColor);
            mDeciMinutes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPosition(POSITION_DECI_MINUTE);
                }
            });
            numContainer.addView(mDeciMinutes);

            mMinutes = createTextView(context);
            mMinutes.setTextColor(textColor);
            mMinutes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPosition(POSITION_MINUTE);
                }
            });
            numContainer.addView(mMinutes);

            // AM/PM button
            if (!mIs24) {
                // sep for text only
                numContainer.addView(createSeparator(context, "  "));

                mAMPM = createTextView(context);
                mAMPM.setTextColor(textColor);
                mAMPM.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tapping the AM/PM label flips it, recomputes mTime, and selects the
                        // AM/PM slot, which makes the pad show its AM and PM buttons.
                        ManualTimePicker.this.setAM(getAM() ? false : true);
                        setPosition(POSITION_AMPM);
                    }
                });
                numContainer.addView(mAMPM);
            }
        }

        private TextView createSeparator(Context ctx, String text) {
            TextView text2 = new TextView(ctx);
            text2.setText(text);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            return text2;
        }

        private TextView createTextView(Context ctx) {
            TextView text = new TextView(ctx);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            return text;
        }

        /**
         * Marks the current slot with the theme's marked color; every other label gets 0x0, a
         * fully transparent background.
         */
        public void updatePosition() {
            int color = mTheme.getColor(ThemePrefs.COLOR_MARKED);
            mDeciHours.setBackgroundColor(mPosition == POSITION_DECI_HOUR ? color
                    : 0x0);
            mHours.setBackgroundColor(mPosition == POSITION_HOUR ? color : 0x0);
            mDeciMinutes.setBackgroundColor(mPosition == POSITION_DECI_MINUTE ? color
                    : 0x0);
            mMinutes.setBackgroundColor(mPosition == POSITION_MINUTE ? color
                    : 0x0);
            // Null in 24-hour mode, where no AM/PM label is built.
            if (mAMPM != null)
                mAMPM.setBackgroundColor(mPosition == POSITION_AMPM ? color
                        : 0x0);
        }

        /**
         * Writes the localized AM or PM string; getAM compares against the same string resource.
         */
        public void setAM(boolean am) {
            mAMPM.setText(am ? R.string.label_am : R.string.label_pm);
        }

        public boolean getAM() {
            return mAMPM.getText().toString()
                    .equals(getContext().getString(R.string.label_am));
        }

        /**
         * In 12-hour mode a leading zero is shown as blank, so 9 o'clock reads " 9". getDeciHour
         * maps the blank back to 0.
         */
        public void setDeciHour(int deciHour) {
            if (mIs24 || deciHour != 0) {
                mDeciHours.setText("" + deciHour);
            } else {
                mDeciHours.setText("  ");
            }
        }

        /**
         * Writes into the label for the current slot; in the AM/PM slot it writes nothing.
         * Entering a deci-hour also resets the hour digit to "0", because the allowed hour digits
         * depend on the deci-hour. For example, 19 followed by a new deci-hour of 2 would
         * otherwise read 29.
         */
        public void setDigit(int digit) {
            switch (mPosition) {
            case POSITION_DECI_HOUR:
                setDeciHour(digit);
                mHours.setText("0");
                break;
            case POSITION_HOUR:
                mHours.setText("" + digit);
                break;
            case POSITION_DECI_MINUTE:
                mDeciMinutes.setText("" + digit);
                break;
            case POSITION_MINUTE:
                mMinutes.setText("" + digit);
                break;
            }
        }

        /**
         * Converts mTime into labels. In 12-hour mode, hour 0 shows as 12 AM, 12 as 12 PM, and
         * 13-23 as 1-11 PM. For example, 875 minutes is hour 14, so the labels read blank, 2, 3, 5
         * and PM.
         */
        public void updateLabels() {
            int hour = mTime / 60; // 0 - 23
            if (!mIs24) {
                boolean am;
                if (hour >= HOURS_IN_HALF_DAY) {
                    am = false;
                    if (hour > HOURS_IN_HALF_DAY) {
                        hour -= HOURS_IN_HALF_DAY;
                    }
                } else {
                    am = true;
                    if (hour == 0) {
                        hour = HOURS_IN_HALF_DAY;
                    }
                }
                setAM(am);
            }
            setDeciHour(hour / 10);
            mHours.setText("" + (hour % 10));

            int minute = mTime % 60;
            mDeciMinutes.setText("" + minute / 10);
            mMinutes.setText("" + minute % 10);
        }
    }

    /**
     * Inverse of updateLabels. It reads the four digit labels and AM/PM back into mTime: 12 AM
     * gives hour 0, PM adds 12 except to 12, so " 2" "35" PM gives 14 * 60 + 35 = 875. It then
     * syncs the wheel but does not notify mListener.
     */
    private void updateTime() {
        int hour = getDeciHour() * 10
                + Integer.parseInt(mDisplayView.mHours.getText().toString());

        if (!mIs24) {
            boolean am = getAM();
            if (am && hour == HOURS_IN_HALF_DAY) {
                hour = 0;
            } else if (!am && hour != HOURS_IN_HALF_DAY) {
                hour += HOURS_IN_HALF_DAY;
            }
        }
        mTime = hour * 60
                + Integer.parseInt(mDisplayView.mDeciMinutes.getText()
                        .toString()) * 10
                + Integer.parseInt(mDisplayView.mMinutes.getText().toString());

        // unset the listener during this action to avoid circular calls
        mSwipePicker.setOnTimeChangedListener(null);
        // now the swipe picker
        mSwipePicker.setCurrentHour(mTime / 60);
        // Same detach and reattach as in setTime, so syncing the wheel does not call back into
        // onTimeChanged.
        mSwipePicker.setCurrentMinute(mTime % 60);
        mSwipePicker.setOnTimeChangedListener(this);
    }

    /**
     * Both views read mPosition, so it must be set before they refresh.
     */
    public void setPosition(int position) {
        mPosition = position;
        mDisplayView.updatePosition();
        mNumPadView.updatePosition();
    }

    /**
     * Skips the AM/PM slot in 24-hour mode. Passing the last slot reports mTime to the owner and
     * wraps to the deci-hour slot. The pad's AM/PM buttons jump straight to the deci-hour slot
     * without passing here, so they do not trigger this report; pullChanges gives mTime on demand.
     */
    public void advancePosition() {
        int next = mPosition + 1;
        if (next == POSITION_AMPM && mIs24) {
            next++;
        }
        if (next >= _POSITIONS) {
            if (mListener != null) {
                mListener.onTimeChanged(this, mTime);
            }
            next = POSITION_DECI_HOUR;
        }
        setPosition(next);
    }

    // ///////// Num Pad ///////////////

    class NumPadView extends ViewGroup implements OnClickListener {
        /**
         * Index equals the digit shown. Buttons 1-9 fill three rows of three, and 0 sits in the
         * middle of the bottom row beside the done button.
         */
        Button mNumButtons[] = new Button[10];

        Button mAMButton;
        Button mPMButton;

        Paint mPaint;
        /**
         * Line segments as x0, y0, x1, y1 groups, rebuilt in onMeasure. The largest case, manual
         * digit mode, uses 2 border, 9 horizontal and 8 vertical segments: 19 * 4 = 76 floats, the
         * array size.
         */
        float mLines[];
        /**
         * Number of floats used in mLines, not segments.
         */
        int mLinesNum;

        /**
         * Whether the AM/PM buttons replace the digits. setAMPMMode does not change it outside
         * manual mode, so updateManualMode can restore it on return.
         */
        boolean mAMPMMode;

        Button mDoneButton;

        public NumPadView(Context ctx) {
            super(ctx);

            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i] = createButton(ctx);
                mNumButtons[i].setOnClickListener(this);
                mNumButtons[i].setText("" + i);
                addView(mNumButtons[i]);
            }

            mAMButton = createButton(ctx);
            mAMButton.setOnClickListener(this);
            mAMButton.setText(R.string.label_am);
            addView(mAMButton);

            mPMButton = createButton(ctx);
            mPMButton.setOnClickListener(this);
            mPMButton.setText(R.string.label_pm);
            addView(mPMButton);

            mDoneButton = createButton(ctx);
            mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switchToManualMode(mManualMode ? false : true);
                }
            });
            mDoneButton.setText(R.string.label_swipe);
            addView(mDoneButton);

            mPaint = new Paint();
            mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
            mLines = new float[76];

            mLinesNum = 0;
            // mManualMode is still false here, because switchToManualMode runs after construction,
            // so this call returns at once. Visibility is settled later by updateManualMode.
            setAMPMMode(false);
            // ViewGroups skip onDraw by default; the separator lines need it.
            setWillNotDraw(false);
        }

        /**
         * AM and PM set the label, recompute mTime, and send entry back to the deci-hour slot. A
         * digit is taken only if isEnabled allows it for the current slot.
         */
        public void onClick(View v) { // press a digit
            if (v == mAMButton || v == mPMButton) {
                setAM(v == mAMButton);
                setPosition(POSITION_DECI_HOUR);
                return;
            }
            for (int i = 0; i < mNumButtons.length; i++) {
                if (mNumButtons[i] == v && isEnabled(i)) {
                    setDigit(i);
                    advancePosition();
                    return;
                }
            }
        }

        /**
         * Zero minimum size and padding let each button fill exactly the cell that onMeasure gives
         * it.
         */
        private Button createButton(Context ctx) {
            Button b = new Button(ctx);
            b.setBackgroundDrawable(mTheme.getButtonBg());
            b.setMinHeight(0);
            b.setMinWidth(0);
            b.setPadding(0, 0, 0, 0);
            b.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            return b;
        }

        /**
         * Leaving manual mode hides the digit and AM/PM buttons, while the done button stays as
         * the toggle. Returning re-applies the saved mAMPMMode. The done label names the mode the
         * button switches to.
         */
        public void updateManualMode() {
            if (!mManualMode) {
                for (int i = 0; i < mNumButtons.length; i++) {
                    mNumButtons[i].setVisibility(INVISIBLE);
                }
                mAMButton.setVisibility(INVISIBLE);
                mPMButton.setVisibility(INVISIBLE);
            } else {
                setAMPMMode(mAMPMMode);
            }
            mDoneButton.setText(mManualMode ? R.string.label_swipe
                    : R.string.label_pad);
        }

        /**
         * Range check per slot. Hour digit: 24-hour allows any after deci-hour 0 or 1, 0-3 after 2
         * (max 23); 12-hour allows any after 0 and 0-2 after 1 (max 12). Deci-minute allows 0-5.
         * Deci-hour and AM/PM accept 0 or 1, plus 2 in 24-hour mode.
         */
        public boolean isEnabled(int digit) {
            switch (mPosition) {
            case POSITION_HOUR: {
                int deciHour = getDeciHour();
                if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) {
                    return true;
                }
                if (mIs24 && deciHour == 2) {
                    return digit <= 3;
                }
                if (!mIs24 && deciHour == 1) {
                    return digit <= 2;
                }
                return digit <= 5;
            }
            case POSITION_DECI_MINUTE:
                return digit <= 5;
            case POSITION_MINUTE:
                return true;
            default:
                return digit == 0 || digit == 1 || (digit == 2 && mIs24);
            }
        }

        /**
         * Enables the digit buttons per slot using the same limits as isEnabled. Then it shows the
         * AM/PM buttons only in the AM/PM slot.
         */
        public void updatePosition() {
            if (mPosition == POSITION_DECI_HOUR) {
                for (int i = 0; i < mNumButtons.length; i++) {
                    mNumButtons[i].setEnabled((i == 0) || (i == 1)
                            || (i == 2 && mIs24));
                }
            } else if (mPosition == POSITION_HOUR) {
                int deciHour = getDeciHour();
                for (int i = 0; i < mNumButtons.length; i++) {
                    if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) {
                        mNumButtons[i].setEnabled(true);
                    } else if (mIs24 && deciHour == 2) {
                        mNumButtons[i].setEnabled(i <= 3);
                    } else if (!mIs24 && deciHour == 1) {
                        mNumButtons[i].setEnabled(i <= 2);
                    }
                }
            } else if (mPosition == POSITION_DECI_MINUTE) {
                for (int i = 0; i < mNumButtons.length; i++) {
                    mNumButtons[i].setEnabled(i <= 5);
                }
            } else if (mPosition == POSITION_MINUTE) {
                for (int i = 0; i < mNumButtons.length; i++) {
                    mNumButtons[i].setEnabled(true);
                }
            }
            setAMPMMode(mPosition == POSITION_AMPM);
        }

        /**
         * Swaps the digit buttons for the AM and PM buttons using GONE. It then requests a layout,
         * so onMeasure rebuilds the line list for the new grid.
         */
        public void setAMPMMode(boolean ampm) {
            if (!mManualMode)
                return;
            mAMPMMode = ampm;
            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i].setVisibility(mAMPMMode ? GONE : VISIBLE);
            }
            mAMButton.setVisibility(mAMPMMode ? VISIBLE : GONE);
            mPMButton.setVisibility(mAMPMMode ? VISIBLE : GONE);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // rows and cols come from Utils.getSizeArray and are used as a 4-row by 3-column grid
            // of cell sizes.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int rows[] = Utils.getSizeArray(height, 4);
            int cols[] = Utils.getSizeArray(width, 3);
            int row = rows.length - 1;
            int col = 1;
            // Button 0 is measured first, in the bottom row's middle column. Then row and col
            // reset to 0, so 1-9 fill rows 0-2 left to right: 1 at (0,0), 3 at (0,2), 4 at (1,0),
            // 9 at (2,2).
            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i].measure(
                        MeasureSpec.makeMeasureSpec(cols[col],
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rows[row],
                                MeasureSpec.EXACTLY));
                if (row == rows.length - 1) {
                    row = 0;
                    col = 0;
                } else {
                    col++;
                    if (col == cols.length) {
                        row++;
                        col = 0;
                    }
                }
            }
            // AM and PM each take half the width and the height of row 1, the row that digits 4-6
            // vacate in AM/PM mode.
            int ampm[] = Utils.getSizeArray(width, 2);
            mAMButton.measure(
                    MeasureSpec.makeMeasureSpec(ampm[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rows[1], MeasureSpec.EXACTLY));
            mPMButton.measure(
                    MeasureSpec.makeMeasureSpec(ampm[1], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rows[1], MeasureSpec.EXACTLY));
            // The done button takes the bottom-right cell, column 2 of row 3.
            mDoneButton.measure(MeasureSpec.makeMeasureSpec(cols[2],
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rows[3],
                    MeasureSpec.EXACTLY));

            // top and bottom border of the num pad
            mLinesNum = 0;
            if (mManualMode) {
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = width;
                mLines[mLinesNum++] = 0;

                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = height - 1;
                mLines[mLinesNum++] = width;
                mLines[mLinesNum++] = height - 1;
            }

            // add am_pm_done box
            if (mAMPMMode && mManualMode) {
                int y = rows[0];
                int dx = ampm[0];
                mLines[mLinesNum++] = dx - 1;
                mLines[mLinesNum++] = y + rows[1] / 8;
                mLines[mLinesNum++] = dx - 1;
                mLines[mLinesNum++] = y + rows[1] * 7 / 8;

                int x = 0;
                for (int i = 0; i < ampm.length; i++) {
                    dx = ampm[i];

                    mLines[mLinesNum++] = x + dx / 8;
                    mLines[mLinesNum++] = y;
                    mLines[mLinesNum++] = x + dx * 7 / 8;
                    mLines[mLinesNum++] = y;

                    mLines[mLinesNum++] = x + dx / 8;
                    mLines[mLinesNum++] = y + rows[1] - 1;
                    mLines[mLinesNum++] = x + dx * 7 / 8;
                    mLines[mLinesNum++] = y + rows[1] - 1;

                    x += dx;
                }

            }

            // draw lines
            int y;
            y = 0;
            for (int i = 0; i < rows.length; i++) {
                int x = 0;
                for (int j = 0; j < cols.length; j++) {

                    // full grid in manual digit mode, otherwise only around the done button
                    if (i < rows.length - 1) {
                        // Inner lines are inset by an eighth of the cell at each end; a 120-pixel
                        // cell gets a line from 15 to 105. Outside full-grid mode, only the line
                        // above the done button (row 2, column 2) is drawn.
                        if ((mManualMode && !mAMPMMode)
                                || (i == rows.length - 2 && j == cols.length - 1)) {
                            mLines[mLinesNum++] = x + cols[j] / 8;
                            mLines[mLinesNum++] = y + rows[i] - 1;
                            mLines[mLinesNum++] = x + cols[j] * 7 / 8;
                            mLines[mLinesNum++] = y + rows[i] - 1;
                        }
                    }
                    if (j < cols.length - 1) {
                        // Outside full-grid mode, only the divider left of the done button (row 3,
                        // column 1) is drawn. This keeps the done button framed in swipe mode too.
                        if ((mManualMode && !mAMPMMode)
                                || (i == rows.length - 1 && j == cols.length - 2)) {
                            mLines[mLinesNum++] = x + cols[j] - 1;
                            mLines[mLinesNum++] = y + rows[i] / 8;
                            mLines[mLinesNum++] = x + cols[j] - 1;
                            mLines[mLinesNum++] = y + rows[i] * 7 / 8;
                        }
                    }

                    x += cols[j];
                }
                y += rows[i];
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Places 1-9 row by row from the top. When the first row completes, the AM/PM pair is
            // placed at the start of the second row, over the cells of 4-6, which are GONE while
            // it shows.
            int x = 0, y = 0, row = 0, col = 0;
            for (int i = 1; i < mNumButtons.length; i++) {
                mNumButtons[i].layout(x, y, x
                        + mNumButtons[i].getMeasuredWidth(), y
                        + mNumButtons[i].getMeasuredHeight());
                col++;
                if (col == 3) {
                    row++;
                    y += mNumButtons[i].getMeasuredHeight();
                    if (row == 1) {
                        // AM PM
                        mAMButton.layout(0, y, 0
                                + mAMButton.getMeasuredWidth(), y
                                + mAMButton.getMeasuredHeight());
                        mPMButton.layout(0 + mAMButton.getMeasuredWidth(), y, 0
                                + mAMButton.getMeasuredWidth()
                                + mPMButton.getMeasuredWidth(), y
                                + mPMButton.getMeasuredHeight());
                    }

                    x = 0;
                    col = 0;
                } else {
                    x += mNumButtons[i].getMeasuredWidth();
                }
            }
            // the zero and the done button in the last row
            x += mNumButtons[1].getMeasuredWidth();
            mNumButtons[0].layout(x, y, x + mNumButtons[0].getMeasuredWidth(),
                    y + mNumButtons[0].getMeasuredHeight());
            x += mNumButtons[0].getMeasuredWidth();
            mDoneButton.layout(x, y, x + mDoneButton.getMeasuredWidth(), y
                    + mDoneButton.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            // drawLines takes a float count, so mLinesNum, which is 4 per segment, is passed as
            // is.
            c.drawLines(mLines, 0, mLinesNum, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // BoxLines is sized to the whole picker each time its size changes.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        // Drawn after the children, so the box lines appear on top of both modes.
        mBoxLines.draw(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The container must be measured first: the wheel's height below needs the done button's
        // measured height, which only exists after this pass.
        mContainer.measure(MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY));
        // The wheel is added after mContainer and so drawn over it. Its height is cut by the done
        // button's height, so it stops short by that much.
        mSwipePicker.measure(MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height
                - mNumPadView.mDoneButton.getMeasuredHeight(),
                MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        mContainer.layout(0, 0, w, h);
        // The wheel is pinned to the top, over the area the digit display uses in manual mode.
        mSwipePicker.layout(0, 0, w, mSwipePicker.getMeasuredHeight());
    }

    // //////// Commands ////////

    public void pullChanges() {
        // Reports the current mTime unchanged, for owners that need the value at a moment of their
        // choosing.
        if (mListener != null) {
            mListener.onTimeChanged(this, mTime);
        }
    }

}
