/*
 * Edits how a recurrence rule ends (never, after a number of occurrences, or at an until date) and
 * shows a calendar preview of the resulting occurrences in a resizable split beside or below the
 * controls. onCreate builds the split, the Cancel and Done buttons, a three-way radio selector and
 * both end panels; then init reads the rule, base date and optional cookie from the intent extras,
 * or from saved state through onRestoreInstanceState. Choosing a radio runs updateVisibility,
 * which shows the matching panel and clears or defaults the count and until fields. Every edit,
 * from here or from a panel, passes through onRRuleChanged into the preview loader, and Done
 * returns the rule as a string.
 */
package com.gardaza.controls.rrule;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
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

public class RRuleEndConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker, OnRRuleChangeListener
{
	/**
	 * Smallest divider ratios for landscape and portrait, passed to mRoot.init as its lower bound.
	 */
	public static final float MIN_RATIO_L		= 0.60f;
	public static final float MIN_RATIO_P		= 0.40f;
	
	public static final float DEFAULT_RATIO_L	= 0.70f;
	public static final float DEFAULT_RATIO_P	= 0.60f;

	/**
	 * Radio control ids for the three end types; the same values are saved and accepted under the
	 * "type" key.
	 */
	public static final int TYPE_NEVER	= 1;
	public static final int TYPE_COUNT	= 2;
	public static final int TYPE_DATE	= 3;

	/**
	 * Taken from the "cookie" extra and only echoed back in the Done result; this class never
	 * reads it otherwise.
	 */
	String mCookie;
    RatioPrefs mRatioPrefs;
    ThemePrefs mTheme;
    
    RRuleEndControlsCount mCountControls;
    RRuleEndControlsDate mDateControls;
    FlexibleDividerViewGroup mRoot;
    CalendarListView mPreview;
    DataLoaderRecur mPreviewLoader;
    PIRadioGroup mSelectorType;
    LinearLayout mControlsContainer;
    FrameLayout mControlsFrame;

    /**
     * One RRule object is shared with both panels and the preview loader, and all of them change
     * it in place.
     */
    RRule mRRule;
    /**
     * Start of the rule in milliseconds: it anchors the preview and the default until date, and it
     * is the earliest day the date panel accepts.
     */
    long mBaseDate;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        mRatioPrefs = RatioPrefs.getInstance(this);
        mTheme = ThemePrefs.getInstance(this);
        // When the user releases the divider, the ratio is stored under an orientation-specific
        // key, so each orientation keeps its own split; it is read back at the ratio lookup below.
        mRoot = new FlexibleDividerViewGroup(this)
        {
			@Override
			protected void trackingFinished()
			{
				float ratio = getRatio();
				String key = Utils.isLandscape(getContext()) ? "appRecEndRatioL" : "appRecEndRatioP";
				mRatioPrefs.setFloat(key, ratio);
			}
        };
        mContainer.addView(mRoot);
        
        boolean landscape = Utils.isLandscape(this);
        
        mControlsContainer = new LinearLayout(this);
        mControlsContainer.setOrientation(LinearLayout.VERTICAL);
        
       	Bundle params;
        // Fresh launch reads the intent extras and recreation reads the saved bundle; only "rowId"
        // is taken here, and the rest is read in init.
        if (savedInstanceState == null)
        {
        	params = getIntent().getExtras();
        }
        else
        {
        	params = savedInstanceState;
        }
       	long[] currentIds;
       	// With no "rowId", an empty id array is passed to the events loader.
       	if (params.containsKey("rowId"))
       	{
       		currentIds = new long[1];
       		currentIds[0] = params.getLong("rowId");
       	}
       	else
       	{
       		currentIds = new long[0];
       	}
       	mPreviewLoader = new DataLoaderRecur();
        // The recurrence loader starts without a rule and gets one in init; taps on preview days
        // are ignored.
        mPreview = new CalendarListView(this, this, false, new IDataLoader[] { new DataLoaderEvents(3, currentIds), mPreviewLoader })
        {
			@Override
			public void onDayTapped(int julianDay)
			{
				// Do nothing
			}
        };
        mPreview.getBoxLines().set(landscape, !landscape, false, false);
        
        String ratioKey = landscape ? "appRecEndRatioL" : "appRecEndRatioP";
        float ratio = mRatioPrefs.getFloat(ratioKey);
        float minRatio = landscape ? MIN_RATIO_L : MIN_RATIO_P;
        // The controls come first in the split, with the stored ratio and bounds from the
        // orientation's minimum to 1.0f.
        mRoot.init(new View[] { mControlsContainer, mPreview },
        		landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				ratio, minRatio, 1.0f);
        
        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	setResult(RESULT_CANCELED);
        		finish();
            }
        }));
        mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Intent result = new Intent();
            	if (mCookie != null)
            	{
            		result.putExtra("cookie", mCookie);
            	}
            	result.putExtra("rule", UtilsRRule.rruleToString(mRRule));
            	setResult(RESULT_OK, result);
        		finish();
            }
        }));
        
        // super.radioSelected runs first so that updateVisibility reads the newly checked control.
        mSelectorType = new PIRadioGroup(this)
        		{
					@Override
					public void radioSelected(int control)
					{
						super.radioSelected(control);
						updateVisibility();
					}
        		};
        mSelectorType.addControl(TYPE_NEVER).setText(R.string.label_never);
        mSelectorType.addControl(TYPE_COUNT).setText(R.string.label_recur_end_count);
        mSelectorType.addControl(TYPE_DATE).setText(R.string.label_recur_end_date);

        mControlsContainer.addView(mSelectorType);
        
        mControlsContainer.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));
        
        mControlsFrame = new FrameLayout(this);
        mControlsFrame.setLayoutParams(Utils.fillLayout());
        mControlsContainer.addView(mControlsFrame);

        // Both panels share one FrameLayout; updateVisibility keeps at most one of them visible.
        mCountControls = new RRuleEndControlsCount(this, this);
        mDateControls = new RRuleEndControlsDate(this, this);
        
        mControlsFrame.addView(mCountControls);
        mControlsFrame.addView(mDateControls);
        
        // After recreation, init runs from onRestoreInstanceState instead, which Android calls
        // after onCreate.
        if (savedInstanceState == null)
        {
        	init(getIntent().getExtras());
        }
        
        mActionBar.hideMenu();
    }

    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int index) {}
		};
    }

	@Override
	public void setCurrentMonthYear(int month, int year)
	{
		// Do nothing
	}

	@Override
	public int getCurrentDay()
	{
		// Today's Julian day; the date panel's month grid uses it as its current day.
		return UtilsDate.getTodayJulianDay();
	}

	/**
	 * Needs the loader, preview, panels and selector built in onCreate. The type comes from an
	 * explicit "type" value if present; otherwise it is derived from the rule. For example, a rule
	 * with count 5 and no "type" value gives TYPE_COUNT, and a rule with neither count nor until
	 * gives TYPE_NEVER.
	 */
	private void init(Bundle args)
    {
		if (args.containsKey("cookie"))
    	{
    		mCookie = args.getString("cookie");
    	}

    	String rule = args.getString("rule");
    	mRRule = UtilsRRule.stringToRRule(rule);
		mBaseDate = args.getLong("date");
		mPreviewLoader.setRRule(mBaseDate, mRRule);
		// Selects the base date alone, as both the start and end of the range.
		mPreview.setSelection(
				UtilsDate.getJulianDay(mBaseDate),
				UtilsDate.getJulianDay(mBaseDate),
				true);
    	
    	int type = TYPE_NEVER;
    	if (args.containsKey("type"))
    	{
    		type = args.getInt("type");
    	}
    	else if (mRRule.getCount() != 0)
    	{
    		type = TYPE_COUNT;
    	}
    	else if (mRRule.getUntil() != null)
    	{
    		type = TYPE_DATE;
    	}
    	
    	// Both panels, including the hidden one, get the shared rule before the type is applied.
    	mCountControls.setRRule(mRRule, mBaseDate);
    	mDateControls.setRRule(mRRule, mBaseDate);
    	mSelectorType.checkControl(type);
    	updateVisibility();
    }

	/**
	 * Keeps count and until from both being set. Never, and any unknown id, clears both. Count
	 * clears until and defaults the count to 10 when it is zero. Date clears the count and
	 * defaults until to one month after the base date. The listener is called whenever Never is
	 * chosen, but for Count and Date only when a default is filled in.
	 */
	private void updateVisibility()
	{
		int type = mSelectorType.getCheckedControl();
		switch (type)
		{
			case TYPE_NEVER:
			default:
				mCountControls.setVisibility(View.GONE);
				mDateControls.setVisibility(View.GONE);
				mRRule.setCount(0);
				mRRule.setUntil(null);
				onRRuleChanged(mRRule);
				break;

			case TYPE_COUNT:
				mDateControls.setVisibility(View.GONE);
				mCountControls.setVisibility(View.VISIBLE);
				mRRule.setUntil(null);
				if (mRRule.getCount() == 0)
				{
					mRRule.setCount(10);
					onRRuleChanged(mRRule);
				}
				mCountControls.setRRule(mRRule, mBaseDate);
		    	break;

			case TYPE_DATE:
				mCountControls.setVisibility(View.GONE);
				mDateControls.setVisibility(View.VISIBLE);
				mRRule.setCount(0);
				if (mRRule.getUntil() == null)
				{
					// One month after the base date; normalize carries December into January.
					Time time = new Time();
					time.set(mBaseDate);
					time.month++;
					time.normalize(true);
					// Time months are 0-based and DateValue months are 1-based, hence the +1; a
					// base of 31 January normalizes past February into March.
					DateValue date = new DateValueImpl(time.year, time.month + 1, time.monthDay);
					mRRule.setUntil(date);
					onRRuleChanged(mRRule);
				}
				mDateControls.setRRule(mRRule, mBaseDate);
				break;
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		// Rebuilds the rule, base date and selected type from the saved bundle before the
		// framework restores view state.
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
		// The checked type is saved so init restores it directly rather than deriving it from the
		// rule.
		outState.putInt("type", mSelectorType.getCheckedControl());
		outState.putLong("date", mBaseDate);
		outState.putString("rule", UtilsRRule.rruleToString(mRRule));
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onRRuleChanged(RRule rrule)
	{
		// All panel edits arrive here, and the preview loader is handed the rule again so the
		// preview follows.
		mRRule = rrule;
		mPreviewLoader.setRRule(mBaseDate, mRRule);
	}
}
