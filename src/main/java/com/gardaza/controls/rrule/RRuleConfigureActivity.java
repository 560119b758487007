/*
 * Edits a recurrence rule in a resizable split: controls sit on one side and a calendar preview on
 * the other. The split runs left/right in landscape and top/bottom in portrait. A radio selector
 * switches between simple and custom control panels stacked in one frame, only one of them
 * visible. Both panels report edits through onRRuleChanged, which stores the rule and passes it
 * with the base date to the preview's recurrence loader. Done returns the serialized rule plus the
 * optional cookie, and Cancel returns canceled. The cookie, type, base date and rule are saved
 * across recreation and read back by init.
 */
package com.gardaza.controls.rrule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.gardaza.R;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.PIRadioGroup;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarFrameActivity;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.calendar.DataLoaderEvents;
import com.gardaza.mainview.calendar.DataLoaderRecur;
import com.gardaza.mainview.calendar.IDataLoader;
import com.gardaza.prefs.RatioPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

public class RRuleConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker, OnRRuleChangeListener
{
  /**
   * These values also serve as the radio control ids in mSelectorType.
   */
  public static final int TYPE_SIMPLE = 1, TYPE_CUSTOM = 2;
  /**
   * Split ratios for portrait (P) and landscape (L); the MIN values are passed as the lower bound
   * when the divider is set up.
   */
  public static final float DEFAULT_RATIO_P = 0.6f, DEFAULT_RATIO_L = 0.7f, MIN_RATIO_P = 0.4f, MIN_RATIO_L = 0.6f;

  RatioPrefs mRatioPrefs;
  ThemePrefs mTheme;

  FlexibleDividerViewGroup mRoot;

  LinearLayout mControlsContainer;
  PIRadioGroup mSelectorType;
  FrameLayout mControlsFrame;
  RRuleControlsSimple mSimpleControls;
  RRuleControlsCustom mCustomControls;
  CalendarListView mPreview;
  DataLoaderRecur mPreviewLoader;

  String mCookie;

  RRule mRRule;
  /**
   * The "date" extra, passed together with the rule to both panels and the preview loader.
   */
  long mBaseDate;

  @Override
  protected PopupEngine.MenuListener prepareMenuListener()
  {
    return new PopupEngine.BasicMenuListener()
    {
      @Override
      public void itemSelected(int id)
      {
        // Nothing
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mRatioPrefs = RatioPrefs.getInstance(RRuleConfigureActivity.this);
    mTheme = ThemePrefs.getInstance(RRuleConfigureActivity.this);

    mRoot = new FlexibleDividerViewGroup(this)
    {
      @Override
      protected void trackingFinished()
      {
        // Stores the dragged ratio under the key for the current orientation, which is read back
        // on the next onCreate.
        float ratio = getRatio();
        mRatioPrefs.setFloat(Utils.isLandscape(getContext()) ? "appRecRatioL" : "appRecRatioP",
            ratio);
      }
    };

    mContainer.addView(mRoot);

    boolean landscape = Utils.isLandscape(this);

    mControlsContainer = new LinearLayout(this);
    mControlsContainer.setOrientation(LinearLayout.VERTICAL);

    Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

    long[] locations = null;

    // A present rowId becomes the single id given to the events loader; otherwise the loader gets
    // an empty array.
    if (extras.containsKey("rowId"))
    {
      locations = new long[]
      { extras.getLong("rowId") };
    } else
    {
      locations = new long[]
      {};
    }

    mPreviewLoader = new DataLoaderRecur();
    // The preview merges two loaders: existing events and the occurrences of the rule being
    // edited.
    mPreview = new CalendarListView(this, this, false, new IDataLoader[]
    { new DataLoaderEvents(3, locations), mPreviewLoader })
    {
      @Override
      public void onDayTapped(int jd)
      {
        // Nothing
      }
    };
    mPreview.getBoxLines().set(landscape, !landscape, false, false);

    String ratioStr = landscape ? "appRecRatioL" : "appRecRatioP";
    float ratio = mRatioPrefs.getFloat(ratioStr);
    float min = landscape ? MIN_RATIO_L : MIN_RATIO_P;

    // The divider starts at the stored ratio and is bounded by the orientation's minimum and 1.
    mRoot.init(new View[]
    { mControlsContainer, mPreview },
        landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
        ratio, min, 1f);

    mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener()
    {
      public void onClick(View v)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    }));

    mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent returnIntent = new Intent();
        if (mCookie != null)
        {
          returnIntent.putExtra("cookie", mCookie);
        }
        returnIntent.putExtra("rule", UtilsRRule.rruleToString(mRRule));
        setResult(RESULT_OK, returnIntent);
        finish();
      }
    }));

    mSelectorType = new PIRadioGroup(this)
    {
      @Override
      public void radioSelected(int id)
      {
        // The superclass runs first so getCheckedControl already returns the new choice when
        // updateVisibility reads it.
        super.radioSelected(id);

        updateVisibility();
      }
    };
    mSelectorType.addControl(TYPE_SIMPLE).setText(R.string.label_recurrence_simple);
    mSelectorType.addControl(TYPE_CUSTOM).setText(R.string.label_recurrence_custom);
    mControlsContainer.addView(mSelectorType);

    mControlsContainer.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS),
        1));

    mControlsFrame = new FrameLayout(this);
    mControlsFrame.setLayoutParams(Utils.fillLayout());
    mControlsContainer.addView(mControlsFrame);

    // Both panels are built and added; updateVisibility decides which one shows.
    mSimpleControls = new RRuleControlsSimple(this, this);
    mCustomControls = new RRuleControlsCustom(this, this);

    mControlsFrame.addView(mSimpleControls);
    mControlsFrame.addView(mCustomControls);

    // Only on first launch; on recreation onRestoreInstanceState calls init instead.
    if (savedInstanceState == null)
    {
      Intent intent = getIntent();
      Bundle extras2 = intent.getExtras();

      init(extras2);
    }

    mActionBar.hideMenu();
  }

  public int getCurrentDay()
  {
    return UtilsDate.getTodayJulianDay();
  }

  public void setCurrentMonthYear(int month, int year)
  {
    // None
  }

  private void init(Bundle extras)
  {
    if (extras.containsKey("cookie"))
    {
      mCookie = extras.getString("cookie");
    }

    mRRule = UtilsRRule.stringToRRule(extras.getString("rule"));
    mBaseDate = extras.getLong("date");
    mPreviewLoader.setRRule(mBaseDate, mRRule);

    int initialType;
    if (extras.containsKey("type"))
    {
      initialType = extras.getInt("type");
    } else
    {
      // Without a saved type, the simple panel is chosen when the rule fits it.
      initialType = RRuleControlsSimple.isSimple(mRRule, mBaseDate) ? TYPE_SIMPLE : TYPE_CUSTOM;
    }

    // Both panels get the rule so either can show it when selected.
    mSimpleControls.setRRule(mRRule, mBaseDate);
    mCustomControls.setRRule(mRRule, mBaseDate);

    mSelectorType.checkControl(initialType);

    updateVisibility();
  }

  /**
   * Acts only when the unselected panel is currently visible, so repeated calls with the same
   * choice do nothing. Both panels start visible, so the first call from init hides whichever one
   * was not chosen.
   */
  private void updateVisibility()
  {
    if (mSelectorType.getCheckedControl() == TYPE_SIMPLE)
    {
      if (mCustomControls.getVisibility() == View.VISIBLE)
      {
        mSimpleControls.setVisibility(View.VISIBLE);
        mCustomControls.setVisibility(View.GONE);
        // Refreshes the simple panel with the latest rule, which the custom panel may have
        // changed.
        mSimpleControls.setRRule(mRRule, mBaseDate);
      }
    } else // CUSTOM
    {
      if (mSimpleControls.getVisibility() == View.VISIBLE)
      {
        mCustomControls.setVisibility(View.VISIBLE);
        mSimpleControls.setVisibility(View.GONE);
        // The custom panel gets a daily, every-1 rule when none exists. It goes through
        // onRRuleChanged so the preview shows it too.
        if (mRRule == null)
        {
          RRule rule = new RRule();
          rule.setFreq(Frequency.DAILY);
          rule.setInterval(1);
          onRRuleChanged(rule);
        }
        mCustomControls.setRRule(mRRule, mBaseDate);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    init(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (mCookie != null)
    {
      outState.putString("cookie", mCookie);
    }

    // The type is saved so restore keeps the user's choice instead of working it out from the rule
    // again.
    outState.putInt("type", mSelectorType.getCheckedControl());
    outState.putLong("date", mBaseDate);
    outState.putString("rule", UtilsRRule.rruleToString(mRRule));

    super.onSaveInstanceState(outState);
  }

  /**
   * Updates the stored rule and the preview but not the other panel, which gets the rule when it
   * is next switched in.
   */
  public void onRRuleChanged(RRule rule)
  {
    mRRule = rule;
    mPreviewLoader.setRRule(mBaseDate, mRRule);
  }
}
