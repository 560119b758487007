/*
 * Configures a month-grid widget. It loads whether tasks, events and notes are shown and which
 * start-time format is used, taking them from the widget's Prefs on a fresh start or from saved
 * instance state after recreation. The user changes them through rows built in code, and Finish
 * hands them back to the caller as result extras. Every row handler changes a field and then calls
 * refreshLabels, which redraws the row indicators from those fields. The calendar row opens
 * CalendarSelector with request code 1, and onActivityResult reloads that row's title when it
 * returns.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.controls.BaseItemView;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

public class ModeMonthGridActivity extends Activity {

  /**
   * Passed as the size argument to every BaseItemView row built in onCreate.
   */
  public static final int FONT_SIZE = 19;

  int mAppWidgetId;

  BaseItemView mShowTasksView;
  BaseItemView mShowEventsView;
  BaseItemView mShowNotesView;
  BaseItemView mShowStartTimeView;
  boolean mShowTasks;
  boolean mShowEvents;
  boolean mShowNotes;
  /**
   * Holds 0 (none), 1 (short) or 2 (long). The same number is the row index in the start-time
   * dialog, because the ids there are 0, 1 and 2 in that order.
   */
  int mShowStartTime;

  BaseItemView mCalendarSelector;

  /**
   * Filled from the theme in onCreate. If the theme has no such attribute they stay null, and
   * refreshLabels then shows no indicator on the toggle rows.
   */
  Drawable mCheckBoxOff;
  Drawable mCheckBoxOn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Takes the theme's multiple-choice indicator so the toggle rows look like platform
    // checkboxes.
    TypedArray a = getTheme().obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorMultiple});
    if (a != null && a.length() > 0) {
      // mutate() gives this drawable its own state, so the two setState calls below do not change
      // other users of the same resource. getCurrent() is captured after each call, which keeps
      // one frame for off and one for checked.
      Drawable drawable = a.getDrawable(0).mutate();
      drawable.setState(new int[] {android.R.attr.state_enabled});
      mCheckBoxOff = drawable.getCurrent();
      drawable.setState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled});
      mCheckBoxOn = drawable.getCurrent();
    }
    if (a != null) {
      // A TypedArray must be recycled once its values have been read.
      a.recycle();
    }

    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    // The bottom bar's top padding below uses five of these scaled margins.
    int margin = Utils.scale(this, 5);

    mainLayout.addView(Utils.getTextView(this, R.string.label_month_grid_info));
    mainLayout.addView(Utils.getSeparatorView(this));

    Bundle extras = null;

    // On a fresh start all three content types default to shown and the start time to 0. Each
    // value is then overridden only when this widget id already has a stored pref.
    if (savedInstanceState == null) {
      mShowTasks = true;
      mShowEvents = true;
      mShowNotes = true;
      mShowStartTime = 0;

      extras = getIntent().getExtras();
      // This assumes the launching intent carries extras. If the id key is absent, Bundle.getInt
      // returns 0.
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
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
      if (prefs.contains("showStartTimeSetting", mAppWidgetId)) {
        mShowStartTime = prefs.getInt("showStartTimeSetting", mAppWidgetId);
      }
    }
    else {
      // This reads back exactly the keys written in onSaveInstanceState, so Prefs are not read
      // again and unsaved toggles survive recreation.
      mAppWidgetId = savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
      mShowTasks = savedInstanceState.getBoolean("showTasks");
      mShowEvents = savedInstanceState.getBoolean("showEvents");
      mShowNotes = savedInstanceState.getBoolean("showNotes");
      mShowStartTime = savedInstanceState.getInt("showStartTimeSetting");
    }

    mShowTasksView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mShowTasksView.getLeftTextView().setText(R.string.label_show_tasks);
    mainLayout.addView(mShowTasksView);
    mShowTasksView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mShowTasks = !mShowTasks;
        refreshLabels();
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    mShowEventsView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mShowEventsView.getLeftTextView().setText(R.string.label_show_events);
    mainLayout.addView(mShowEventsView);
    mShowEventsView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mShowEvents = !mShowEvents;
        refreshLabels();
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    mShowNotesView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mShowNotesView.getLeftTextView().setText(R.string.label_show_notes);
    mainLayout.addView(mShowNotesView);
    mShowNotesView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mShowNotes = !mShowNotes;
        refreshLabels();
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    // Start time
    mShowStartTimeView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mShowStartTimeView.getLeftTextView().setText(R.string.label_show_start_time);
    mainLayout.addView(mShowStartTimeView);
    mShowStartTimeView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ModeMonthGridActivity.this);

        // Stays -1 if mShowStartTime matches no id, in which case the dialog opens with no choice
        // checked.
        int selectedItem = -1;
        // 0 = none, 1 = short, 2 = long
        int[] ids = new int[] {0, 1, 2};
        CharSequence[] labels = new CharSequence[ids.length];
        int j = 0;
        for (int id : ids) {
          if (id == mShowStartTime) {
            selectedItem = j;
          }
          labels[j] = getString(getSelectedPositionLabel(id));
          j++;
        }

        builder.setTitle(R.string.label_select_value);
        builder.setSingleChoiceItems(labels, selectedItem, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The dialog can outlive the activity, so a late tap on a finishing or destroyed
            // activity is ignored.
            if (isDestroyed() || isFinishing()) {
              return;
            }

            dialog.dismiss();
            // which is the tapped list index. For example, tapping the third entry stores 2, which
            // is the long format.
            mShowStartTime = which;
            refreshLabels();
          }
        });
        builder.show();
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    mCalendarSelector = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mCalendarSelector.getLeftTextView().setText(R.string.label_select_visible_calendars);
    mainLayout.addView(mCalendarSelector);
    mCalendarSelector.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(ModeMonthGridActivity.this, CalendarSelector.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Request code 1 is the only code onActivityResult reacts to.
        startActivityForResult(intent, 1);
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    RelativeLayout bottomBars = new RelativeLayout(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bottomBars.setLayoutParams(params);
    bottomBars.setPadding(0, margin * 5, 0, 0);
    mainLayout.addView(bottomBars);

    Button backButton = new Button(this);
    backButton.setText(R.string.button_back);
    // The width is the shorter screen side divided by 2.5. For example, a 1080-pixel side gives a
    // 432-pixel button.
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)(Utils.getMinScreenSide(this) / 2.5f), LinearLayout.LayoutParams.WRAP_CONTENT);
    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    backButton.setLayoutParams(params1);
    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    bottomBars.addView(backButton);

    Button nextButton = new Button(this);
    nextButton.setText(R.string.button_finish);
    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)(Utils.getMinScreenSide(this) / 2.5f), LinearLayout.LayoutParams.WRAP_CONTENT);
    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    nextButton.setLayoutParams(params2);
    nextButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // At least one content type must stay enabled, otherwise a message is shown and the screen
        // stays open.
        if (!mShowEvents && !mShowTasks && !mShowNotes) {
          Utils.showDialog(ModeMonthGridActivity.this, R.string.message_no_selected_items);
          return;
        }

        // Showing events also requires at least one selected calendar for this widget. When the
        // check fails, the screen stays open after the message.
        if (mShowEvents && !CalendarHelper.hasSelectedCalendars(ModeMonthGridActivity.this, mAppWidgetId)) {
          Utils.showDialog(ModeMonthGridActivity.this, R.string.message_enable_calendar);
        }
        else {
          // Nothing is written to Prefs here. The values return only as result extras, under the
          // same keys onCreate reads from Prefs.
          Intent intent = new Intent();
          intent.putExtra("showEvents", mShowEvents);
          intent.putExtra("showTasks", mShowTasks);
          intent.putExtra("showNotes", mShowNotes);
          intent.putExtra("showStartTimeSetting", mShowStartTime);
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });
    bottomBars.addView(nextButton);

    // This must run after every row exists, because refreshLabels dereferences each of them.
    refreshLabels();
    updateCalendarsList();

    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(mainLayout);

    setContentView(scrollView);
  }

  public void refreshLabels() {
    // The three toggle rows show only the checkbox drawable beside a blank. The start-time row's
    // blank is replaced by its label at the end of this method.
    mShowTasksView.getRightTextView().setText(" ");
    mShowEventsView.getRightTextView().setText(" ");
    mShowNotesView.getRightTextView().setText(" ");
    mShowStartTimeView.getRightTextView().setText(" ");
    mShowTasksView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, mShowTasks ? mCheckBoxOn : mCheckBoxOff, null);
    mShowEventsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, mShowEvents ? mCheckBoxOn : mCheckBoxOff, null);
    mShowNotesView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, mShowNotes ? mCheckBoxOn : mCheckBoxOff, null);
    mShowStartTimeView.getRightTextView().setText(getSelectedPositionLabel(mShowStartTime));
  }

  private void updateCalendarsList() {
    // Overwrites the calendar row's initial label with CalendarHelper's title for this widget.
    mCalendarSelector.getLeftTextView().setText(CalendarHelper.getCalendarSpannedTitle(this, mAppWidgetId));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    outState.putBoolean("showTasks", mShowTasks);
    outState.putBoolean("showEvents", mShowEvents);
    outState.putBoolean("showNotes", mShowNotes);
    outState.putInt("showStartTimeSetting", mShowStartTime);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The title is reloaded whatever the result code, so cancelling CalendarSelector still
    // refreshes the row.
    if (requestCode == 1) {
      updateCalendarsList();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Maps 0, 1 and 2 to their label resources. Any other value leaves labelId at 0.
   */
  private int getSelectedPositionLabel(int position) {
    int labelId = 0;
    switch (position) {
      case 0:
        labelId = R.string.label_none;
        break;
      case 1:
        labelId = R.string.label_show_start_time_short;
        break;
      case 2:
        labelId = R.string.label_show_start_time_long;
        break;
    }
    return labelId;
  }
}
