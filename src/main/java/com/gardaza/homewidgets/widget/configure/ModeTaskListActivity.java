/*
 * Configures a task-list widget by choosing a task filter and a compact-mode flag. These are read
 * from the widget's Prefs or from saved state and returned as result extras on Finish. The filter
 * row opens a dialog of fixed filter types. Types 10, 11, 12 and 100 lead through selectItem to a
 * second dialog listing folders, contexts, tags or smart groups, which getPairs reads from a
 * content provider. mFilter round-trips as a string: toString writes it into the result and into
 * saved state, and the TaskFilter(String) constructor rebuilds it. refreshLabels redraws both rows
 * from the fields after every change.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.homewidgets.widget.controls.BaseItemView;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ModeTaskListActivity extends Activity {

  public static final int FONT_SIZE = 19;

  /**
   * Comes from the launch extra "source". It decides between the real and demo URIs in getPairs
   * and is passed to getDescription.
   */
  int mSource;

  ModelTask.TaskFilter mFilter;
  boolean mCompactMode;

  BaseItemView mFilterView;
  BaseItemView mCompactModeView;

  Drawable mCheckBoxOff;
  Drawable mCheckBoxOn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TypedArray a = getTheme().obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorMultiple});
    if (a != null && a.length() > 0) {
      Drawable drawable = a.getDrawable(0).mutate();
      drawable.setState(new int[] {android.R.attr.state_enabled});
      mCheckBoxOff = drawable.getCurrent();
      drawable.setState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled});
      mCheckBoxOn = drawable.getCurrent();
    }
    if (a != null) {
      a.recycle();
    }

    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    int margin = Utils.scale(this, 5);

    mainLayout.addView(Utils.getTextView(this, R.string.label_task_list_info));
    mainLayout.addView(Utils.getSeparatorView(this));

    // Used only to look up Prefs on a fresh start. It is not kept in a field or in saved state,
    // because a restored instance reads everything from the Bundle instead.
    int appWidgetId;

    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      mSource = extras.getInt("source");
      // Type 20 is the filter used when this widget has no stored filter.
      mFilter = new ModelTask.TaskFilter(20);
      mCompactMode = false;

      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
      Prefs prefs = Prefs.getInstance(this);
      if (prefs.contains("taskFilter", appWidgetId)) {
        // The stored string is parsed back into a filter by the TaskFilter(String) constructor.
        mFilter = new ModelTask.TaskFilter(prefs.getString("taskFilter", appWidgetId));
      }
      if (prefs.contains("compactModeKey", appWidgetId)) {
        mCompactMode = prefs.getBoolean("compactModeKey", appWidgetId);
      }
    }
    else {
      mSource = savedInstanceState.getInt("source");
      mFilter = new ModelTask.TaskFilter(savedInstanceState.getString("taskFilter"));
      mCompactMode = savedInstanceState.getBoolean("compactModeKey");
    }

    /* Show tasks from */

    mainLayout.addView(Utils.getTextView(this, R.string.label_show_tasks_from));
    mFilterView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mFilterView.getLeftTextView().setText(R.string.label_filter);
    mainLayout.addView(mFilterView);
    mFilterView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ModeTaskListActivity.this);

        // Kept final so the dialog handler can map the tapped index back to the same filter object
        // that produced the label.
        final ModelTask.TaskFilter filters[] = getFilters();

        CharSequence[] items = new CharSequence[filters.length];
        int i = 0;
        for (ModelTask.TaskFilter filter : filters) {
          // Types 10, 11, 12 and 100 are not complete filters yet, so they get a generic submenu
          // label instead of a description. For example, type 11 shows "> " followed by the
          // context label and "...".
          switch (filter.getType()) {
            case 10:
              items[i] = "> " + getString(R.string.label_folder) + "...";
              break;
            case 11:
              items[i] = "> " + getString(R.string.label_context) + "...";
              break;
            case 12:
              items[i] = "> " + getString(R.string.label_tag) + "...";
              break;
            case 100:
              items[i] = "> " + getString(R.string.label_smart_group) + "...";
              break;
            default:
              items[i] = filter.getDescription(ModeTaskListActivity.this, mSource);
              break;
          }
          i++;
        }

        builder.setTitle(R.string.title_filters);
        builder.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (isDestroyed() || isFinishing()) {
              return;
            }

            ModelTask.TaskFilter filter = filters[which];
            switch (filter.getType()) {
              // folder, context, tag and smart group filters need a concrete item first
              case 11:
              case 10:
              case 12:
              case 100:
                // mFilter is not changed on this path. The refreshLabels call just below redraws
                // the old filter, and selectItem's own dialog sets the new one later.
                selectItem(filter.getType());
                break;
              default:
                mFilter = filter;
                break;
            }
            refreshLabels();
          }
        });
        builder.show();
      }
    });
    mainLayout.addView(Utils.getSeparatorView(this));

    mCompactModeView = new BaseItemView(this, null, false, FONT_SIZE, 0);
    mCompactModeView.getLeftTextView().setText(R.string.label_compact_mode);
    mainLayout.addView(mCompactModeView);
    mCompactModeView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mCompactMode = !mCompactMode;
        refreshLabels();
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
        Intent intent = new Intent();
        // Serialised in the same string form used by onSaveInstanceState and by the
        // TaskFilter(String) constructor.
        intent.putExtra("taskFilter", mFilter.toString());
        intent.putExtra("compactModeKey", mCompactMode);
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    bottomBars.addView(nextButton);

    refreshLabels();

    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(mainLayout);

    setContentView(scrollView);
  }

  /**
   * Returns new instances on every call in a fixed order. Array index equals dialog index, so
   * reordering this list changes only the order of the menu.
   */
  protected ModelTask.TaskFilter[] getFilters() {
    return new ModelTask.TaskFilter[] {
      new ModelTask.TaskFilter(0),
      new ModelTask.TaskFilter(1),
      new ModelTask.TaskFilter(2),
      new ModelTask.TaskFilter(10),
      new ModelTask.TaskFilter(11),
      new ModelTask.TaskFilter(12),
      new ModelTask.TaskFilter(20),
      new ModelTask.TaskFilter(21),
      new ModelTask.TaskFilter(22),
      new ModelTask.TaskFilter(23),
      new ModelTask.TaskFilter(24),
      new ModelTask.TaskFilter(25),
      new ModelTask.TaskFilter(26),
      new ModelTask.TaskFilter(27),
      new ModelTask.TaskFilter(100),
    };
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("source", mSource);
    outState.putString("taskFilter", mFilter.toString());
    outState.putBoolean("compactModeKey", mCompactMode);
  }

  /**
   * Must run after both rows exist. mFilter must be non-null by then, which both branches of
   * onCreate ensure.
   */
  public void refreshLabels() {
    mFilterView.getRightTextView().setText(mFilter.getDescription(this, mSource));
    mCompactModeView.getRightTextView().setText(" ");
    mCompactModeView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCompactMode ? mCheckBoxOn : mCheckBoxOff, null);
  }

  /**
   * The type chooses the data source. Any type other than 11, 12 or 100 falls through to folders,
   * which covers type 10.
   */
  private void selectItem(final int type) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    ArrayList<Pair<Long, String>> values;
    switch (type) {
      case 11:
        values = getContexts();
        builder.setTitle(R.string.title_contexts);
        break;
      case 12:
        values = getTags();
        builder.setTitle(R.string.title_tags);
        break;
      case 100:
        values = getSmartGroups();
        builder.setTitle(R.string.title_smart_groups);
        break;
      default:
        values = getFolders();
        builder.setTitle(R.string.title_folders);
        break;
    }

    // Only smart groups carry extras: a map from each group's _ID to its predicate_parsed text.
    // Every other type gets null.
    final HashMap<Long, String> extras = (type != 100) ? null : getSmartGroupExtras();

    CharSequence[] items = new CharSequence[values.size()];
    int i = 0;
    for (Pair<Long, String> pair : values) {
      // Items keep the order of values, so a tapped index picks the matching pair in valuesF.
      items[i++] = pair.second;
    }

    final ArrayList<Pair<Long, String>> valuesF = values;

    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (isDestroyed() || isFinishing()) {
          return;
        }

        Pair<Long, String> pair = valuesF.get(which);
        // The new filter stores the chosen type together with the row's _ID.
        mFilter = new ModelTask.TaskFilter(type, pair.first.longValue());
        // Extras are attached only when the map has an entry for that id. A group missing from the
        // second query gets none.
        if (extras != null && extras.containsKey(pair.first)) {
          mFilter.setExtras(extras.get(pair.first));
        }
        refreshLabels();
      }
    });
    builder.show();
  }

  private ArrayList<Pair<Long, String>> getFolders() {
    return getPairs(PIContract.PIFolders.CONTENT_URI, PIContract.PIFolders.CONTENT_URI_DEMO, new String[] {BaseColumns._ID, "folder_title"});
  }

  private ArrayList<Pair<Long, String>> getContexts() {
    return getPairs(PIContract.PIContexts.CONTENT_URI, PIContract.PIContexts.CONTENT_URI_DEMO, new String[] {BaseColumns._ID, "context_title"});
  }

  private ArrayList<Pair<Long, String>> getTags() {
    return getPairs(PIContract.PITags.CONTENT_URI, PIContract.PITags.CONTENT_URI_DEMO, new String[] {BaseColumns._ID, "tag_title"});
  }

  private ArrayList<Pair<Long, String>> getSmartGroups() {
    return getPairs(PIContract.PISmartGroups.CONTENT_URI, PIContract.PISmartGroups.CONTENT_URI_DEMO, new String[] {BaseColumns._ID, "title"});
  }

  private HashMap<Long, String> getSmartGroupExtras() {
    // A second query over the same smart-group table. Its sort order does not matter because the
    // rows go into a map keyed by id, where a repeated id overwrites the earlier entry.
    ArrayList<Pair<Long, String>> values = getPairs(PIContract.PISmartGroups.CONTENT_URI, PIContract.PISmartGroups.CONTENT_URI_DEMO, new String[] {BaseColumns._ID, "predicate_parsed"});
    HashMap<Long, String> map = new HashMap<Long, String>();
    for (Pair<Long, String> pair : values) {
      map.put(pair.first, pair.second);
    }
    return map;
  }

  private ArrayList<Pair<Long, String>> getPairs(Uri uri, Uri demoUri, String[] projection) {
    // source 0 reads the real data, anything else the demo data
    Uri _uri = (mSource == 0) ? uri : demoUri;
    // Results are sorted case-insensitively by the second projection column. Column 0 must be the
    // numeric id and column 1 the text, because rows are read by position.
    Cursor c = getContentResolver().query(_uri, projection, null, null, projection[1] + " COLLATE NOCASE");
    ArrayList<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>();
    // A null cursor gives an empty list, and the dialog then shows no items.
    if (c != null) {
      while (c.moveToNext()) {
        list.add(new Pair<Long, String>(c.getLong(0), c.getString(1)));
      }
      c.close();
    }
    return list;
  }
}
