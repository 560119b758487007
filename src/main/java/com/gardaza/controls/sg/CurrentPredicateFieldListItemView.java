/*
 * Shows one field of a comparison predicate as a label above one or two number pickers, so the
 * user can scroll through that field's possible values. setField fills parallel value and label
 * lists for the requested position (property, operator, or right value with optional extra
 * values), sets up the pickers, and attaches one shared value-change listener and one shared
 * scroll listener to both. Those listeners write the picked value back into the predicate and
 * report it to a PredicateFieldChangeListener, marking changes made mid-scroll as in progress
 * until the scroll settles. refreshLabel rebuilds the heading from the pickers' current indices,
 * and onDraw adds separator lines along the top and bottom edges.
 */
package com.gardaza.controls.sg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.data.model.ModelSmartGroup;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import junit.framework.Assert;

/**
 * View for viewing/choosing a single field of a predicate.
 */
public class CurrentPredicateFieldListItemView extends LinearLayout
{
    // 0 = scroll state idle
    private int mLastScrollState = 0;
    /**
     * Set when the predicate changed while a picker was still scrolling; the idle scroll callback
     * then reports the change, even if its own final write returns false.
     */
    private boolean mChangePending = false;

	/**
	 * mValues and mLabels are parallel: picker index k writes mValues.get(k) into the predicate
	 * and displays mLabels.get(k).
	 */
	ArrayList<String> mValues;
	ArrayList<CharSequence> mLabels;
	/**
	 * Feeds the second picker; stays empty except when the right-hand field offers extra values,
	 * and an empty list hides that picker.
	 */
	ArrayList<String> mValuesExtra;
	ArrayList<CharSequence> mLabelsExtra;
	
    /**
     * Which predicate position this view edits, one of the adapter's POS constants; the adapter
     * reads it in onFieldChanged to decide which later fields to clear.
     */
    int mIndex;
	ModelSmartGroup.ComparisonPredicate mPredicate;
	Paint mPaint;
	
	PredicateFieldChangeListener mListener;
    public interface PredicateFieldChangeListener
    {
        public void onFieldChanged(CurrentPredicateFieldListItemView fieldView, boolean changing);
    }
	
	private final TextView mLabel;
	private final ICSNumberPicker mValueSpinner;
	private final ICSNumberPicker mValueExtraSpinner;
	private final TextView mNoValuesLabel;
	
	public CurrentPredicateFieldListItemView(Context context, PredicateFieldChangeListener listener)
	{
		super(context);
		mListener = listener;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));

        int borderSize = Utils.scale(context, 4);
        int numberSpinnerSize = Utils.scale(context, 150);
        
		mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setPadding(0, borderSize, 0, borderSize);
		addView(mLabel);

		LinearLayout spinnerView = new LinearLayout(context);
		spinnerView.setOrientation(HORIZONTAL);
		spinnerView.setGravity(Gravity.CENTER);
		addView(spinnerView);
		
		mValueSpinner = new ICSNumberPicker(context, numberSpinnerSize) {
            /**
             * Don't allow the keyboard to show
             */
            @Override
            protected void showSoftInput()
            {
            }
		};
		// One params object is shared with the extra picker below, so both pickers get the same
		// margins on all four sides.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = borderSize;
		params.rightMargin = borderSize;
		params.topMargin = borderSize;
		params.bottomMargin = borderSize;
		mValueSpinner.setLayoutParams(params);
		spinnerView.addView(mValueSpinner);
		
		mValueExtraSpinner = new ICSNumberPicker(context, numberSpinnerSize) {
            /**
             * Don't allow the keyboard to show
             */
            @Override
            protected void showSoftInput()
            {
            }
		};
        mValueExtraSpinner.setLayoutParams(params);
        spinnerView.addView(mValueExtraSpinner);
        
        mNoValuesLabel = new TextView(context);
        mNoValuesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mNoValuesLabel.setGravity(Gravity.CENTER);
        mNoValuesLabel.setText(R.string.label_no_values);
        mNoValuesLabel.setPadding(0, borderSize, 0, borderSize);
        addView(mNoValuesLabel);

        // LinearLayout skips onDraw by default, so without this the separator lines in onDraw
        // would never be drawn.
        setWillNotDraw(false);
	}
	
	public void setField(ModelSmartGroup.ComparisonPredicate predicate, int index)
	{
		// Skips the rebuild when the adapter rebinds the same predicate and position, so redrawing
		// the list does not reset the pickers or fire the write-back at the end of this method
		// again.
		if ((mPredicate == predicate) && (mIndex == index))
		{
			return;
		}
		mPredicate = predicate;
		mIndex = index;

		// The extra lists stay empty for every position except POS_RIGHT; an index outside the
		// three cases leaves every list empty, which shows the no-values label.
		mValues = new ArrayList<String>();
		mLabels = new ArrayList<CharSequence>();
		mValuesExtra = new ArrayList<String>();
		mLabelsExtra = new ArrayList<CharSequence>();
		
		final Context ctx = getContext();
		String left = null;
        String leftExtra = null;
		switch (index)
		{
		case SmartGroupPredicateAdapter.POS_LEFT:
			mValues = Utils.toArrayList(ModelSmartGroup.FIELDS);
			mLabels = Utils.getStrings(ctx, Utils.toArrayList(ModelSmartGroup.FIELD_LABELS));
			// Orders the field keys by their resolved label text, ignoring case, so they stay
			// aligned with mLabels sorted the same way below; for example keys a and b labelled
			// Zip and Age become [b, a] next to labels [Age, Zip].
			Collections.sort(mValues, new Comparator<String>() {
                @Override
                public int compare(String object1, String object2)
                {
                    int first = -1;
                    int second = -1;
                    for (int k = 0; k < ModelSmartGroup.FIELDS.length; k++)
                    {
                        if (ModelSmartGroup.FIELDS[k].equals(object1))
                        {
                            first = k;
                        }
                        else if (ModelSmartGroup.FIELDS[k].equals(object2))
                        {
                            second = k;
                        }
                        if ((first != -1) && (second != -1))
                        {
                            break;
                        }
                    }
                    // Each compared key must appear in FIELDS, otherwise the assertion fails.
                    Assert.assertTrue("Field not found", (first != -1) && (second != -1));
                    String firstString = ctx.getString(ModelSmartGroup.FIELD_LABELS[first]);
                    String secondString = ctx.getString(ModelSmartGroup.FIELD_LABELS[second]);
                    return firstString.compareToIgnoreCase(secondString);
                }
            });
            Collections.sort(mLabels, new Comparator<CharSequence>()
            {
                @Override
                public int compare(CharSequence object1, CharSequence object2)
                {
                    String firstStr = object1.toString();
                    String secondStr = object2.toString();
                    return firstStr.compareToIgnoreCase(secondStr);
                }
            });
    		// For every position, left holds the predicate's current value, which is used below to
    		// preselect the matching picker entry.
    		left = mPredicate.getLeft();
			break;
		case SmartGroupPredicateAdapter.POS_OPERATOR:
			mValues = new ArrayList<String>();
			ArrayList<Integer> opLabels = new ArrayList<Integer>();
			// The operator choices depend on the predicate's current property.
			ModelSmartGroup.getPossibleOperators(mPredicate.getLeft(), mValues, opLabels);
			mLabels = Utils.getStrings(ctx, opLabels);
			left = mPredicate.getOperator();
			break;
		case SmartGroupPredicateAdapter.POS_RIGHT:
			ModelSmartGroup.getPossibleValues(ctx, mPredicate.getLeft(), mValues, mLabels, mValuesExtra, mLabelsExtra);
			left = mPredicate.getRight();
            leftExtra = mPredicate.getRightExtra();
			break;
		}

		// Maps the picker index to a value (from mValuesExtra for the second picker) and stores it
		// in the predicate. When that changes the predicate mid-scroll, it marks a change as
		// pending and reports changing=true, which the adapter ignores. When idle, it reports
		// changing=false.
		ICSNumberPicker.ICSOnValueChangeListener listener = new ICSNumberPicker.ICSOnValueChangeListener()
		{
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal)
			{
				boolean changed = false;
                switch (mIndex)
				{
				case SmartGroupPredicateAdapter.POS_LEFT:
					changed = mPredicate.setLeft(mValues.get(newVal));
					break;
				case SmartGroupPredicateAdapter.POS_OPERATOR:
					changed = mPredicate.setOperator(mValues.get(newVal));
					break;
				case SmartGroupPredicateAdapter.POS_RIGHT:
				    if (picker == mValueSpinner)
				    {
                        changed = mPredicate.setRight(mValues.get(newVal));
				    }
				    else
				    {
                        changed = mPredicate.setRightExtra(mValuesExtra.get(newVal));
 				    }
					break;
				}
                if (changed)
                {
                    if (mLastScrollState != 0)
                    {
                        mChangePending = true;
                    }
                    mListener.onFieldChanged(CurrentPredicateFieldListItemView.this, (mLastScrollState == 0) ? false : true);
                }
				refreshLabel();
			}
		};

        // When a picker settles (state 0), it writes the final index again and reports the change
        // once with changing=false, which also covers changes that were flagged as pending during
        // the scroll.
        ICSNumberPicker.ICSOnScrollListener scrollListener = new ICSNumberPicker.ICSOnScrollListener()
        {
            @Override
            public void onScrollStateChange(ICSNumberPicker picker, int scrollState)
            {
                mLastScrollState = scrollState;
                if (scrollState == 0)
                {
                    int val = picker.getValue();
                    boolean changed = false;
                    switch (mIndex)
                    {
                        case SmartGroupPredicateAdapter.POS_LEFT:
                            changed = mPredicate.setLeft(mValues.get(val));
                            break;
                        case SmartGroupPredicateAdapter.POS_OPERATOR:
                            changed = mPredicate.setOperator(mValues.get(val));
                            break;
                        case SmartGroupPredicateAdapter.POS_RIGHT:
                            if (picker == mValueSpinner)
                            {
                                changed = mPredicate.setRight(mValues.get(val));
                            }
                            else
                            {
                                changed = mPredicate.setRightExtra(mValuesExtra.get(val));
                            }
                            break;
                    }
                    if (changed || mChangePending)
                    {
                        mListener.onFieldChanged(CurrentPredicateFieldListItemView.this, false);
                        mChangePending = false;
                    }
                    refreshLabel();
                }
            }
        };

		// No values is a special case
		if (mValues.size() == 0)
		{
			mValueSpinner.setVisibility(GONE);
			mValueExtraSpinner.setVisibility(GONE);
			mNoValuesLabel.setVisibility(VISIBLE);
		}
		else
		{
			mValueSpinner.setVisibility(VISIBLE);
			mValueExtraSpinner.setVisibility((mValuesExtra.size() == 0) ? GONE : VISIBLE);
	        mNoValuesLabel.setVisibility(GONE);
	        
	        // The old labels are cleared before the range is reset to 0..size-1 for the new list.
	        mValueSpinner.setDisplayedValues(null);
	        mValueSpinner.setMinValue(0);
	    	mValueSpinner.setMaxValue(mValues.size() - 1);
	    	CharSequence[] values = new CharSequence[mLabels.size()];
	    	int newVal = 0;
	    	boolean spanned = false;
	    	// Copies labels into the array, notes whether any label is a SpannedString for
	    	// setSpannedText, and finds the index of the current value; if none matches, for
	    	// example after the adapter cleared it to null, index 0 is chosen.
	    	for (int k = 0; k < mLabels.size(); k++)
	    	{
	    		values[k] = mLabels.get(k);
	    		if (!spanned)
	    		{
	    			if (values[k] instanceof SpannedString)
	    			{
	    				spanned = true;
	    			}
	    		}
	    		if (mValues.get(k).equals(left))
	    		{
	    			newVal = k;
	    		}
	    	}
	    	mValueSpinner.setSpannedText(spanned);
	    	mValueSpinner.setDisplayedValues(values);
	    	mValueSpinner.setOnValueChangedListener(listener);
            mValueSpinner.setOnScrollListener(scrollListener);
	    	mValueSpinner.setValue(newVal);

	    	if (mValuesExtra.size() != 0)
            {
                mValueExtraSpinner.setDisplayedValues(null);
                mValueExtraSpinner.setMinValue(0);
                mValueExtraSpinner.setMaxValue(mValuesExtra.size() - 1);
                CharSequence[] extraValues = new CharSequence[mLabelsExtra.size()];
                int newValExtra = 0;
                boolean spannedExtra = false;
                for (int k = 0; k < mLabelsExtra.size(); k++)
                {
                    extraValues[k] = mLabelsExtra.get(k);
                    if (!spannedExtra)
                    {
                        if (extraValues[k] instanceof SpannedString)
                        {
                            spannedExtra = true;
                        }
                    }
                    if (mValuesExtra.get(k).equals(leftExtra))
                    {
                        newValExtra = k;
                    }
                }
                mValueExtraSpinner.setSpannedText(spannedExtra);
                mValueExtraSpinner.setDisplayedValues(extraValues);
                mValueExtraSpinner.setOnValueChangedListener(listener);
                mValueExtraSpinner.setOnScrollListener(scrollListener);
                mValueExtraSpinner.setValue(newValExtra);
            }
	    	// Pushes the preselected entry into the predicate, using -1 as the old value. If the
	    	// stored value was missing or null, the first entry becomes the value and the listener
	    	// is told, with changing=false while the picker is idle.
	    	listener.onValueChange(mValueSpinner, -1, newVal);
	    	if (mValuesExtra.size() != 0)
	    	{
	    	    listener.onValueChange(mValueExtraSpinner, -1, mValueExtraSpinner.getValue());
	    	}
		}
		if (mValues.size() != 0)
		{
		    refreshLabel();
		}
	}
	
	/**
	 * Requires a non-empty mLabels. The heading is the main label, followed by a space and the
	 * extra label when the extra picker is visible.
	 */
	public void refreshLabel()
	{
	    SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(mLabels.get(mValueSpinner.getValue()));
		if (mValueExtraSpinner.getVisibility() == View.VISIBLE)
		{
		    sb.append(" ");
            sb.append(mLabelsExtra.get(mValueExtraSpinner.getValue()));
		}
		mLabel.setText(sb);
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
       
        // Separator-colored lines along the top row and the last row (height - 1) of the view.
        canvas.drawLine(0, 0, width, 0, mPaint); 
        canvas.drawLine(0, height - 1, width, height - 1, mPaint);
    }
}
