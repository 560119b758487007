/*
 * Builds, in code, a scrollable settings screen for one agenda widget instance. The screen has six
 * check-box rows, a tasks-logic chooser, a calendar selector row, and Back/Finish buttons. The
 * settings fields start from defaults. On a fresh launch they are overridden by values stored in
 * Prefs for this widget id; after recreation they come from the saved Bundle, which
 * onSaveInstanceState fills under the same keys. Each row click changes a field and calls
 * refreshLabels, which redraws every indicator from the fields. Finish validates the choices and
 * returns them as Intent extras with RESULT_OK, while the calendar row opens CalendarSelector and
 * onActivityResult refreshes its title.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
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

public class ModeAgendaActivity extends Activity {
    /**
     * Read from the launching Intent on a fresh launch or from the saved Bundle otherwise, then
     * passed to every Prefs lookup, to CalendarHelper and to CalendarSelector, so all settings
     * here apply to this one widget.
     */
    int mAppWidgetId;

    /**
     * Passed as the fourth constructor argument to every BaseItemView row, so all rows share it.
     */
    final public static int FONT_SIZE = 19;

    BaseItemView mShowTasksView, mShowEventsView, mShowNotesView, mShowEmptyDaysView, mCompactModeView, mTasksLogicView;
    BaseItemView mHidePastEventsView;
    
    BaseItemView mCalendarSelector;
    
    /**
     * Both are filled in onCreate from the theme and stay null if the theme array is empty;
     * setCompoundDrawablesWithIntrinsicBounds then draws no indicator for any row.
     */
    Drawable mCheckBoxOff;
    Drawable mCheckBoxOn;

    /**
     * Each flag, and mTasksLogic below, travels under the same string key in Prefs, the saved
     * Bundle and the result Intent, so renaming a key means changing it in all of those places.
     */
    boolean mShowTasks, mShowEvents, mShowNotes, mCompactMode, mShowEmptyDays, mHidePastEvents;
    
    /**
     * The dialog only produces 0 or 1; any other value, for example one loaded from Prefs, is
     * displayed with the due-only label and leaves no dialog item preselected.
     */
    int mTasksLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the check box drawables of the current theme.
        final TypedArray checkBoxStyle = getTheme()
                .obtainStyledAttributes(
                        new int[] { android.R.attr.listChoiceIndicatorMultiple });
        // The drawable is mutated first so that changing its state here does not alter the same
        // theme drawable shared elsewhere.
        if (checkBoxStyle != null && checkBoxStyle.length() > 0) {
            Drawable check = checkBoxStyle.getDrawable(0).mutate();
            // getCurrent snapshots the frame for the state just set, so the unchecked frame must
            // be captured before the checked state is applied on the next call.
            check.setState(new int[] { android.R.attr.state_enabled });
            mCheckBoxOff = check.getCurrent();
            check.setState(new int[] {
                    android.R.attr.state_checked, android.R.attr.state_enabled });
            mCheckBoxOn = check.getCurrent();
        }
        // Recycling sits outside the length check so the array is released even when it holds no
        // entries.
        if (checkBoxStyle != null)
            checkBoxStyle.recycle();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Scaled by Utils from 5; it is used only multiplied by 5 as the gap above the buttons.
        final int paddingTB = Utils.scale(this, 5f);
        mainLayout.addView(Utils.getTextView(this, R.string.label_agenda_info));

        View separator = Utils.getSeparatorView(this);
        mainLayout.addView(separator);
        
        // A null Bundle means a fresh launch rather than a recreation after a configuration
        // change.
        if (savedInstanceState == null) {
            // Set default values
            mShowTasks = true;
            mShowEvents = true;
            mShowNotes = true;
            mShowEmptyDays = false;
            mHidePastEvents = false;
            mCompactMode = false;
            mTasksLogic = 1;
            // getExtras() must be non-null here; Bundle.getInt returns 0 when the key is missing.
            mAppWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // Update the values with the previously used ones.
            Prefs prefs = Prefs.getInstance(this);
            // Each stored value replaces its default only when Prefs holds that key for this
            // widget, so a first configuration keeps the defaults set above.
            if (prefs.contains("showTasks", mAppWidgetId))
                mShowTasks = prefs.getBoolean("showTasks", mAppWidgetId);
            if (prefs.contains("showEvents", mAppWidgetId))
                mShowEvents = prefs.getBoolean("showEvents", mAppWidgetId);
            if (prefs.contains("showNotes", mAppWidgetId))
                mShowNotes = prefs.getBoolean("showNotes", mAppWidgetId);
            if (prefs.contains("showEmptyDays", mAppWidgetId))
                mShowEmptyDays = prefs.getBoolean("showEmptyDays", mAppWidgetId);
            if (prefs.contains("tasksLogic", mAppWidgetId))
                mTasksLogic = prefs.getInt("tasksLogic", mAppWidgetId);
            if (prefs.contains("hidePastEvents", mAppWidgetId))
                mHidePastEvents = prefs.getBoolean("hidePastEvents", mAppWidgetId);
            if (prefs.contains("compactModeKey", mAppWidgetId))
                mCompactMode = prefs.getBoolean("compactModeKey", mAppWidgetId);
        } else {
            // Recreation ignores Prefs entirely, so toggles the user changed but has not yet
            // confirmed survive, for example, a rotation.
            mAppWidgetId = savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            mShowTasks = savedInstanceState.getBoolean("showTasks");
            mShowEvents = savedInstanceState.getBoolean("showEvents");
            mShowNotes = savedInstanceState.getBoolean("showNotes");
            mShowEmptyDays = savedInstanceState.getBoolean("showEmptyDays");
            mTasksLogic = savedInstanceState.getInt("tasksLogic");
            mHidePastEvents = savedInstanceState.getBoolean("hidePastEvents");
            mCompactMode = savedInstanceState.getBoolean("compactModeKey");
        }
        
        {
            // Every check row follows this pattern: create the row, set its left label, flip its
            // flag on click, redraw all labels, then add a separator.
            mShowTasksView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mShowTasksView.getLeftTextView().setText(R.string.label_show_tasks);
            mainLayout.addView(mShowTasksView);
            mShowTasksView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mShowTasks = !mShowTasks;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }
        
        {
            mShowEventsView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mShowEventsView.getLeftTextView().setText(R.string.label_show_events);
            mainLayout.addView(mShowEventsView);
            mShowEventsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mShowEvents = !mShowEvents;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }
        
        {
            mShowNotesView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mShowNotesView.getLeftTextView().setText(R.string.label_show_notes);
            mainLayout.addView(mShowNotesView);
            mShowNotesView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mShowNotes = !mShowNotes;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }
        
        {
            mShowEmptyDaysView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mShowEmptyDaysView.getLeftTextView().setText(R.string.label_show_empty_days);
            mainLayout.addView(mShowEmptyDaysView);
            mShowEmptyDaysView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mShowEmptyDays = !mShowEmptyDays;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }
        
        {
            mHidePastEventsView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mHidePastEventsView.getLeftTextView().setText(R.string.label_hide_past_events);
            mainLayout.addView(mHidePastEventsView);
            mHidePastEventsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mHidePastEvents = !mHidePastEvents;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }

        {
            mCompactModeView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mCompactModeView.getLeftTextView().setText(R.string.label_compact_mode);
            mainLayout.addView(mCompactModeView);
            mCompactModeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mCompactMode = !mCompactMode;
                    refreshLabels();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }

        {
            // Unlike the check rows, this row opens a single-choice dialog instead of toggling.
            mTasksLogicView = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mTasksLogicView.getLeftTextView().setText(R.string.label_tasks_display_logic);
            mainLayout.addView(mTasksLogicView);
            mTasksLogicView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ModeAgendaActivity.this);
                    final int [] choices = new int[] {
                            0,
                            1,
                    };
                    CharSequence [] items = new CharSequence[choices.length];
                    // Stays -1, meaning no item is preselected, when mTasksLogic matches no
                    // choice; with mTasksLogic = 1 the loop sets selected to 1.
                    int selected = -1;
                    int i = 0;
                    for (int choice : choices) {
                        if (choice == mTasksLogic)
                            selected = i;
                        // Item text uses the same mapping as the row's right label, so the dialog
                        // and the row always agree.
                        items[i++] = getString(getSelectedLogicLabel(choice));
                    }
                    builder.setTitle(R.string.label_select_value);
                    builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can outlive the activity, so the click is dropped once
                            // the activity is finishing or destroyed.
                            if (isDestroyed() || isFinishing())
                                return; // don't touch UI within the activity after it has been destroyed
                            dialog.dismiss();
                            // which is the item's position, and it equals the stored value only
                            // because choices lists 0 then 1 in order; tapping the second item
                            // sets 1.
                            mTasksLogic = which;
                            refreshLabels();
                        }
                    });
                    builder.show();
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
       }

        {
            // This row gets no label here; updateCalendarsList sets its text after the layout is
            // built.
            mCalendarSelector = new BaseItemView(this, null, false, FONT_SIZE, 0);
            mainLayout.addView(mCalendarSelector);
            mCalendarSelector.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent i = new Intent(
                            ModeAgendaActivity.this, CalendarSelector.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // Request code 1 is what onActivityResult checks before refreshing the
                    // calendar title.
                    startActivityForResult(i, 1);
                }
            });
            separator = Utils.getSeparatorView(this);
            mainLayout.addView(separator);
        }
        
        RelativeLayout buttonsLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);
        // With paddingTB derived from 5, the gap above the buttons is five times that scaled
        // value.
        buttonsLayout.setPadding(0, 5 * paddingTB, 0, 0);
        mainLayout.addView(buttonsLayout);
        
        Button backButton = new Button(this);
            backButton.setText(R.string.button_back);
            // Both buttons use this width and are pinned to opposite sides; for a minimum screen
            // side of 1080 each one is 432 wide.
            RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                    (int) (Utils.getMinScreenSide(this) / 2.5F),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backButton.setLayoutParams(backButtonParams);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // No setResult call is made here, so the caller receives the Activity default
                    // of RESULT_CANCELED.
                    finish();
                }
            });
            buttonsLayout.addView(backButton);
    
        Button createButton = new Button(this);
            createButton.setText(R.string.button_finish);
            RelativeLayout.LayoutParams createButtonParams = new RelativeLayout.LayoutParams(
                    (int) (Utils.getMinScreenSide(this) / 2.5F),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            createButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            createButton.setLayoutParams(createButtonParams);
            createButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The checks run in order: at least one content type must be shown, then
                    // calendars must be selected, but only when events are shown.
                    if (!mShowEvents && !mShowTasks && !mShowNotes) {
                        // Give the user a feedback for not choosing anything
                        Utils.showDialog(ModeAgendaActivity.this, R.string.message_no_selected_items);
                    } else {
                        // If the user has not chosen any calendar, give a pop-up reminder
                        if (mShowEvents &&
                                !CalendarHelper.hasSelectedCalendars(ModeAgendaActivity.this, mAppWidgetId)) {
                            Utils.showDialog(ModeAgendaActivity.this, R.string.message_enable_calendar);
                        } else {
                            // This activity never writes Prefs itself; the confirmed values leave
                            // only through this Intent.
                            Intent i = new Intent();
                            i.putExtra("showEvents", mShowEvents);
                            i.putExtra("showTasks", mShowTasks);
                            i.putExtra("showNotes", mShowNotes);
                            i.putExtra("showEmptyDays", mShowEmptyDays);
                            i.putExtra("tasksLogic", mTasksLogic);
                            i.putExtra("hidePastEvents", mHidePastEvents);
                            i.putExtra("compactModeKey", mCompactMode);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }
                }
            });
            buttonsLayout.addView(createButton);
        
        // Both calls dereference the row fields, so they must stay after every row has been
        // created.
        refreshLabels();
        updateCalendarsList();
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mainLayout);

        setContentView(scrollView);
    }

    /**
     * Sets the calendar row's left text from CalendarHelper for this widget, and is called at
     * startup and whenever CalendarSelector returns.
     */
    private void updateCalendarsList() {
        mCalendarSelector.getLeftTextView().setText(
                CalendarHelper.getCalendarSpannedTitle(this, mAppWidgetId));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes every field under the keys that onCreate reads back when savedInstanceState is
        // non-null.
        super.onSaveInstanceState(outState);
        outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        outState.putBoolean("showTasks", mShowTasks);
        outState.putBoolean("showEvents", mShowEvents);
        outState.putBoolean("showNotes", mShowNotes);
        outState.putBoolean("showEmptyDays", mShowEmptyDays);
        outState.putInt("tasksLogic", mTasksLogic);
        outState.putBoolean("hidePastEvents", mHidePastEvents);
        outState.putBoolean("compactModeKey", mCompactMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The title is refreshed for request 1 whatever resultCode is, including a cancelled
        // selector.
        if (requestCode == 1)
            updateCalendarsList();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets each check row's right text to a single space and places the on or off check-box
     * drawable at its right; the tasks-logic row instead shows a text label.
     */
    public void refreshLabels() {
        mShowTasksView.getRightTextView().setText(" ");
        mShowEventsView.getRightTextView().setText(" ");
        mShowNotesView.getRightTextView().setText(" ");
        mShowEmptyDaysView.getRightTextView().setText(" ");
        mHidePastEventsView.getRightTextView().setText(" ");
        mCompactModeView.getRightTextView().setText(" ");
        mShowTasksView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mShowTasks ? mCheckBoxOn : mCheckBoxOff, null);
        mShowEventsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mShowEvents ? mCheckBoxOn : mCheckBoxOff, null);
        mShowNotesView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mShowNotes ? mCheckBoxOn : mCheckBoxOff, null);
        mShowEmptyDaysView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mShowEmptyDays ? mCheckBoxOn : mCheckBoxOff, null);
        mHidePastEventsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mHidePastEvents ? mCheckBoxOn : mCheckBoxOff, null);
        mCompactModeView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(
                null, null, mCompactMode ? mCheckBoxOn : mCheckBoxOff, null);
        mTasksLogicView.getRightTextView().setText(getSelectedLogicLabel(mTasksLogic));
    }

    /**
     * Maps 0 to the due-only label and 1 to the in-progress label; any other value falls through
     * to due-only.
     */
    private static int getSelectedLogicLabel(int logic) {
        switch (logic) {
        case 0:
            return R.string.label_due_only;
        case 1:
            return R.string.label_in_progress;
        }
        return R.string.label_due_only;
    }
}
