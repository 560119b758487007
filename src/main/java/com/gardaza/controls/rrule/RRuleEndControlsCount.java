/*
 * Panel for ending after a number of occurrences: a number picker from 1 to MAX_COUNT writes its
 * value straight into the shared rule's count and notifies the listener. setRRule must supply the
 * rule before the picker fires, because the change handler dereferences mRRule.
 */
package com.gardaza.controls.rrule;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ical.values.RRule;
import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.shared.Utils;

public class RRuleEndControlsCount extends LinearLayout
{
    /**
     * Upper bound of the picker, and also the number of labels built.
     */
    private static final int MAX_COUNT = 100;

    private final ICSNumberPicker mCountSpinner;

    RRuleEndConfigureActivity mParent;
    OnRRuleChangeListener mListener;
	RRule mRRule;
	long mBaseDate;

    public RRuleEndControlsCount(RRuleEndConfigureActivity parent, OnRRuleChangeListener listener)
    {
        super(parent);
        
        mParent = parent;
        mListener = listener;

        setLayoutParams(Utils.fillLayout());
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		int baseline = Utils.scale(parent, 4.0f);
        int width = Utils.scale(parent, 200.0f);

		mCountSpinner
				= new ICSNumberPicker(parent, width);
        LinearLayout.LayoutParams params
        		= new LinearLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT,
        				LayoutParams.WRAP_CONTENT);
        params.leftMargin = baseline;
        params.topMargin = baseline;
        params.bottomMargin = baseline;
        mCountSpinner.setLayoutParams(params);
		mCountSpinner.setMinValue(1);
		mCountSpinner.setMaxValue(MAX_COUNT);
		// One label per value: the first entry takes the singular suffix and the rest the plural,
		// so entry 6 reads "7" plus the plural label.
		String[] contents = new String[MAX_COUNT];
		String b, m;
		b = " " + mParent.getString(R.string.label_recur_details_occurrence);
		m = " " + mParent.getString(R.string.label_recur_details_occurrences);
		contents[0] = "1" + b;
		for (int i = 1; i < contents.length; i++)
		{
			contents[i] = (i + 1) + m;
		}
		mCountSpinner.setDisplayedValues(contents);
		mCountSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener()
			{
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal)
				{
					// The picker value becomes the count directly, so picking 7 sets COUNT=7.
					mRRule.setCount(newVal);
					if (mListener != null)
					{
						mListener.onRRuleChanged(mRRule);
					}
				}
			});
		addView(mCountSpinner);
    }

	public void setRRule(RRule rrule, long date)
	{
		mBaseDate = date;
		mRRule = rrule;
		
		// Only moves the picker; it does not notify the listener.
		mCountSpinner.setValue(rrule.getCount());
	}
}
