/*
 * Runs the configuration screen for a day-mode widget and returns six display settings to its
 * caller. onCreate loads the settings from the saved-state Bundle, or else from per-widget Prefs
 * on top of fixed defaults. It then builds a scrolling list of rows whose click listeners change
 * the m-fields and call refreshLabels to redraw checkboxes and labels. The calendar row opens
 * CalendarSelector, and onActivityResult refreshes that row's title when it returns. Finish
 * validates the fields and returns them as intent extras with RESULT_OK, while Back closes without
 * setting a result.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.controls.BaseItemView;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

public class ModeDayActivity extends Activity {

    /**
     * Passed as the fourth constructor argument to every BaseItemView row built here.
     */
    public static final int FONT_SIZE = 19;

    /**
     * Working copies of the settings, read by the click listeners, refreshLabels and
     * onSaveInstanceState; nothing here writes them back to Prefs, they only leave through the
     * result intent.
     */
    boolean mShowTasks;
    boolean mShowEvents;
    boolean mShowNotes;
    /**
     * Holds 0 or 1 when set from the dialog; getSelectedLogicLabel shows 1 as "in progress" and
     * any other value as "due only".
     */
    int mTasksLogic;
    boolean mHidePastEvents;
    boolean mCompactMode;

    BaseItemView mShowTasksView;
    BaseItemView mShowEventsView;
    BaseItemView mShowNotesView;
    BaseItemView mTasksLogicView;
    BaseItemView mCalendarSelector;
    BaseItemView mHidePastEventsView;
    BaseItemView mCompactModeView;

    /**
     * Both stay null if the theme attribute yields nothing, and a null drawable leaves the row's
     * right side blank.
     */
    Drawable mCheckBoxOn;
    Drawable mCheckBoxOff;

    /**
     * Taken from the launching intent's "appWidgetId" extra and keys every Prefs lookup and the
     * calendar selection.
     */
    int mAppWidgetId;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Take the theme's checkbox drawable in its unchecked and checked states
        TypedArray typedArray = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.listChoiceIndicatorMultiple });
        if (typedArray != null && typedArray.length() > 0) {
            // mutate() keeps setState from changing the theme's shared drawable; getCurrent() then
            // yields the image for each state in turn.
            Drawable tmpDrawable = typedArray.getDrawable(0).mutate();
            tmpDrawable.setState(new int[] { android.R.attr.state_enabled });
            mCheckBoxOff = tmpDrawable.getCurrent();
            tmpDrawable.setState(new int[] { android.R.attr.state_checked,
                    android.R.attr.state_enabled });
            mCheckBoxOn = tmpDrawable.getCurrent();
        }

        // Recycled in all cases once read, whether or not it held a value.
        if (typedArray != null) {
            typedArray.recycle();
        }

        // Root - list
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Base spacing of 5 scaled units; the button bar uses five times this, 25 units, as its
        // top padding.
        int padding = Utils.scale(this, 5.0f);

        // Header
        root.addView(Utils.getTextView(this, R.string.label_day_info));
        root.addView(Utils.getSeparatorView(this));

        // A null icicle means a fresh start: defaults first, then each stored Prefs value for this
        // widget replaces its default, so a missing "tasksLogic" entry leaves it at 1.
        if (icicle == null) {
            mShowTasks = true;
            mShowEvents = true;
            mShowNotes = true;
            mHidePastEvents = false;
            mCompactMode = false;
            mTasksLogic = 1;
            mAppWidgetId = this.getIntent().getExtras()
                    .getInt("appWidgetId");
            Prefs prefs = Prefs.getInstance(this);
            if (prefs.contains("showTasks", mAppWidgetId)) {
                mShowTasks = prefs.getBoolean("showTasks", mAppWidgetId);
            }
            if (prefs.contains("showEvents", mAppWidgetId)) {
                mShowEvents = prefs.getBoolean("showEvents", mAppWidgetId);
            }
            if (prefs.contains("showNotes", mAppWidgetId)) {
                mShowNotes = prefs.getBoolean("showNotes", mAppWidgetId);
            }
            if (prefs.contains("tasksLogic", mAppWidgetId)) {
                mTasksLogic = prefs.getInt("tasksLogic", mAppWidgetId);
            }
            if (prefs.contains("hidePastEvents", mAppWidgetId)) {
                mHidePastEvents = prefs.getBoolean("hidePastEvents",
                        mAppWidgetId);
            }
            if (prefs.contains("compactModeKey", mAppWidgetId)) {
                mCompactMode = prefs.getBoolean("compactModeKey",
                        mAppWidgetId);
            }
        } else {
            // Restores the values written by onSaveInstanceState under the same keys, so a
            // rotation keeps unsaved edits instead of rereading Prefs.
            mAppWidgetId = icicle.getInt("appWidgetId");
            mShowTasks = icicle.getBoolean("showTasks");
            mShowEvents = icicle.getBoolean("showEvents");
            mShowNotes = icicle.getBoolean("showNotes");
            mTasksLogic = icicle.getInt("tasksLogic");
            mHidePastEvents = icicle.getBoolean("hidePastEvents");
            mCompactMode = icicle.getBoolean("compactModeKey");
        }

        // Each checkbox row flips its own flag on click and redraws all labels through
        // refreshLabels.
        mShowTasksView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mShowTasksView.getLeftTextView().setText(R.string.label_show_tasks);
        root.addView(mShowTasksView);
        mShowTasksView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mShowTasks = !mShowTasks;
                refreshLabels();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mShowEventsView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mShowEventsView.getLeftTextView().setText(R.string.label_show_events);
        root.addView(mShowEventsView);
        mShowEventsView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mShowEvents = !mShowEvents;
                refreshLabels();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mShowNotesView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mShowNotesView.getLeftTextView().setText(R.string.label_show_notes);
        root.addView(mShowNotesView);
        mShowNotesView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mShowNotes = !mShowNotes;
                refreshLabels();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mHidePastEventsView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mHidePastEventsView.getLeftTextView().setText(
                R.string.label_hide_past_events);
        root.addView(mHidePastEventsView);
        mHidePastEventsView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mHidePastEvents = !mHidePastEvents;
                refreshLabels();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mCompactModeView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mCompactModeView.getLeftTextView().setText(R.string.label_compact_mode);
        root.addView(mCompactModeView);
        mCompactModeView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCompactMode = !mCompactMode;
                refreshLabels();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mTasksLogicView = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mTasksLogicView.getLeftTextView().setText(
                R.string.label_tasks_display_logic);
        root.addView(mTasksLogicView);
        mTasksLogicView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ModeDayActivity.this);

                // The loop index equals the value, since items[i] == i, so the dialog position
                // chosen can be stored directly as mTasksLogic. With mTasksLogic 1, currentPos
                // becomes 1 and "in progress" is pre-checked; any other stored value leaves
                // currentPos at -1 and nothing checked.
                int[] items = {0, 1};
                CharSequence[] labels = new CharSequence[items.length];
                int pos = 0;
                int currentPos = -1;
                for (int i = 0; i < items.length; i++) {
                    int item = items[i];
                    if (item == mTasksLogic) {
                        currentPos = pos;
                    }
                    labels[pos] = getString(getSelectedLogicLabel(item));
                    pos++;
                }
                builder.setTitle(R.string.label_select_value);
                builder.setSingleChoiceItems(labels, currentPos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int item) {
                                // A click that arrives after the activity has begun closing is
                                // ignored, so fields and views are not touched then.
                                if (!(ModeDayActivity.this.isDestroyed() || ModeDayActivity.this
                                        .isFinishing())) {
                                    dialog.dismiss();
                                    mTasksLogic = item;
                                    refreshLabels();
                                }
                            }
                        });
                builder.show();
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        mCalendarSelector = new BaseItemView(this, null, false, FONT_SIZE,
                0);
        mCalendarSelector.getLeftTextView().setText(
                R.string.label_select_visible_calendars);
        root.addView(mCalendarSelector);
        mCalendarSelector.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult checks before refreshing the
                // calendar title.
                Intent i = new Intent(ModeDayActivity.this, CalendarSelector.class);
                i.putExtra("appWidgetId", mAppWidgetId);
                startActivityForResult(i, 1);
            }
        });
        root.addView(Utils.getSeparatorView(this));
        
        RelativeLayout buttons = new RelativeLayout(this);
        // Full-width bar holding Back on the left and Finish on the right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                           LinearLayout.LayoutParams.WRAP_CONTENT);
        buttons.setLayoutParams(lp);
        buttons.setPadding(0, padding * 5, 0, 0);
        root.addView(buttons);

        Button cancel = new Button(this);
        cancel.setText(R.string.button_back);
        // Each button is 40% of the shorter screen side wide; a 1080-pixel side gives 1080 / 2.5 =
        // 432 pixels.
        RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(
                (int) (Utils.getMinScreenSide(this) / 2.5f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancel.setLayoutParams(lpButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Finishing without setResult hands the caller the default RESULT_CANCELED.
                ModeDayActivity.this.finish();
            }
        });
        buttons.addView(cancel);
        
        Button finish = new Button(this);
        finish.setText(R.string.button_finish);
        lpButton = new RelativeLayout.LayoutParams(
                (int) (Utils.getMinScreenSide(this) / 2.5f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        finish.setLayoutParams(lpButton);
        finish.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // At least one of tasks, events or notes must be on, and events also need a
                // selected calendar. With only events on and no calendar chosen, the second dialog
                // shows and the screen stays open.
                if (!mShowEvents && !mShowTasks && !mShowNotes) {
                    Utils.showDialog(ModeDayActivity.this,
                                     R.string.message_no_selected_items);
                    return;
                } else if (mShowEvents && !CalendarHelper.hasSelectedCalendars(
                        ModeDayActivity.this, mAppWidgetId)) {
                    Utils.showDialog(ModeDayActivity.this,
                                     R.string.message_enable_calendar);
                    return;
                }
                // Extra keys match the Prefs and saved-state keys; the widget id is not included.
                Intent resultValue = new Intent();
                resultValue.putExtra("showEvents", mShowEvents);
                resultValue.putExtra("showTasks", mShowTasks);
                resultValue.putExtra("showNotes", mShowNotes);
                resultValue.putExtra("tasksLogic", mTasksLogic);
                resultValue.putExtra("hidePastEvents", mHidePastEvents);
                resultValue.putExtra("compactModeKey", mCompactMode);
                setResult(RESULT_OK, resultValue);
                ModeDayActivity.this.finish();
            }
        });
        buttons.addView(finish);
        
        // Must run after every row view exists, because both calls dereference the row fields.
        refreshLabels();
        updateCalendarsList();

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        // The list is wrapped in a ScrollView so the rows and buttons stay reachable on short
        // screens.
        this.setContentView(sv);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("appWidgetId", mAppWidgetId);
        outState.putBoolean("showTasks", mShowTasks);
        outState.putBoolean("showEvents", mShowEvents);
        outState.putBoolean("showNotes", mShowNotes);
        outState.putInt("tasksLogic", mTasksLogic);
        outState.putBoolean("hidePastEvents", mHidePastEvents);
        outState.putBoolean("compactModeKey", mCompactMode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Runs whatever the result code, so the title is reread even after the selector is
            // cancelled.
            updateCalendarsList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Puts the title built by CalendarHelper for this widget on the calendar row's left text.
     */
    private void updateCalendarsList() {
        mCalendarSelector.getLeftTextView().setText(
                CalendarHelper.getCalendarSpannedTitle(this, mAppWidgetId));
    }

    public void refreshLabels() {
        // Each checkbox row gets a one-space text and its on or off drawable at the right end,
        // chosen from the current flag.
        mShowTasksView.getRightTextView().setText(" ");
        mShowEventsView.getRightTextView().setText(" ");
        mShowNotesView.getRightTextView().setText(" ");
        mHidePastEventsView.getRightTextView().setText(" ");
        mCompactModeView.getRightTextView().setText(" ");
        mShowTasksView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, (mShowTasks ? mCheckBoxOn : mCheckBoxOff), null);
        mShowEventsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, (mShowEvents ? mCheckBoxOn : mCheckBoxOff), null);
        mShowNotesView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, (mShowNotes ? mCheckBoxOn : mCheckBoxOff), null);
        mHidePastEventsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, (mHidePastEvents ? mCheckBoxOn : mCheckBoxOff), null);
        mCompactModeView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, (mCompactMode ? mCheckBoxOn : mCheckBoxOff), null);
        // The logic row shows its label as text instead of a checkbox.
        mTasksLogicView.getRightTextView().setText(getSelectedLogicLabel(mTasksLogic));
    }

    /**
     * Maps a logic value to its string resource; value 1 gives the in-progress label and 0 or any
     * unknown value gives the due-only label.
     */
    private static int getSelectedLogicLabel(final int logic) {
        switch (logic) {
            case 1:
                return R.string.label_in_progress;
            case 0:
            default:
                return R.string.label_due_only;
        }
    }
}
