package com.gardaza.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gardaza.shared.Utils;

import java.util.ArrayList;

/**
 * A label on the left and a ButtonSpinner pushed against the right edge, both vertically centred.
 */
public class ButtonComboBox extends ViewGroup {

	protected TextView mLabel;
	protected ButtonSpinner mSelector;
	
    /**
     * Create simple, Button-based spinner with optional left label (all appropriately themed)
     * @param context
     * @param labelId - reference to string (ie. "My Label:") or 0 for no-label
     * @param options - reference to list of strings (ie. R.string.label_list) or null, can implement later
     */
    public ButtonComboBox(Context context, int labelId, int[] options) {
        super(context);
    	mLabel = new TextView(context);
    	mLabel.setGravity(Gravity.CENTER_VERTICAL);
    	mLabel.setTextColor(Color.BLACK); // TODO: theme
    	mLabel.setBackgroundColor(0);
    	mLabel.setPadding(Utils.scale(context, 5f), 0, 0, 0); 
    	mSelector = new ButtonSpinner(context, options);
    	if (labelId != 0)
    		addView(mLabel);
    	addView(mSelector);
    	mButtonSize = 0;
    	mButtonSizeAdjustment = 0;
    	if (labelId != 0)
    		setLabelText(labelId);
    	// The label is only added as a child when labelId is non-zero, so layout has to know
    	// whether it is really there.
    	mLabelPresent = (labelId != 0);
    	if (options != null)
    		setOptions(options);
    }
    
    public void setOverrideLabel(String o) {
    	mSelector.setOverrideLabel(o);
    }
    
    float mButtonSize;
    public void setOverrideButtonSize(float b) {
    	mButtonSize = b;
    }
    
    int mButtonSizeAdjustment;
    public void setButtonSizeAdjustment(int b) {
    	mButtonSizeAdjustment = b;
    }

    public void setReadOnly() {
    	mSelector.setReadOnly();
    }
    
    public void setTriggerMode(boolean m) {
    	mSelector.setTriggerMode(m);
    }
    
    boolean mLabelPresent;
    
    /* 
     * Layout:
     * mLabel is aligned to the left of the container, sized as required
     * mSelector is at least 1/3 the width of the container, but will
     * otherwise fill the rest of space available.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {       
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        
        // With the label gone, the selector takes the whole width.
        if (mLabel.getVisibility() == GONE) {
	        mSelector.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), heightMeasureSpec);        	
        } else {
	        // A button size of 0 means automatic sizing: the label gets its natural width, up to
	        // two thirds of the width, and the selector gets what is left.
	        if (mButtonSize == 0) {
		        mLabel.measure(View.MeasureSpec.makeMeasureSpec(w - w / 3, View.MeasureSpec.AT_MOST), heightMeasureSpec);        	
		        mSelector.measure(View.MeasureSpec.makeMeasureSpec(w - mLabel.getMeasuredWidth(), View.MeasureSpec.AT_MOST), heightMeasureSpec);
		        // The selector is never narrower than a third of the width; for example, with w =
		        // 300 it is forced up to 100 when it measures smaller.
		        int selectorMax = w / 3;
		        if (mSelector.getMeasuredWidth() < selectorMax)
		        	mSelector.measure(View.MeasureSpec.makeMeasureSpec(selectorMax, View.MeasureSpec.EXACTLY), heightMeasureSpec);
	        } else {
	        	// Here the button size is a fraction of the width less the adjustment. With w =
	        	// 400, an adjustment of 40 and a size of 0.5, the width is 360 * 0.5 + 1 = 181.
	        	// The label is then capped to the remaining space.
	        	int buttWidth = (int) ((w - mButtonSizeAdjustment) * mButtonSize) + 1;
	        	mSelector.measure(View.MeasureSpec.makeMeasureSpec(buttWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
		        mLabel.measure(View.MeasureSpec.makeMeasureSpec(w - mSelector.getMeasuredWidth(), View.MeasureSpec.AT_MOST), heightMeasureSpec);
	        }
        }
        
        // The width is always the full offered size and the height is the taller of the two
        // children.
        setMeasuredDimension(w, 
        		Math.max(mLabel.getMeasuredHeight(), mSelector.getMeasuredHeight()));        
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The label is placed at the left edge, centred vertically.
        if (mLabelPresent && mLabel.getVisibility() != GONE) {
	        mLabel.layout(0, 
	        		(getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2, 
	        		mLabel.getMeasuredWidth(), 
	        		(getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2);
        }
    	// The selector is right-aligned, so any spare width opens up between the label and the
    	// button.
    	mSelector.layout(getMeasuredWidth() - mSelector.getMeasuredWidth(), 
    			(getMeasuredHeight() - mSelector.getMeasuredHeight()) / 2, 
    			getMeasuredWidth(), 
    			(getMeasuredHeight() + mSelector.getMeasuredHeight()) / 2);
    }
    
    public void setLabelText(int labelId) {
    	mLabel.setText(labelId);
    }
    
    public void setOptions(int[] itemIds) {
    	mSelector.setOptions(itemIds);
    }

    // Way to add list explicitly (though not yet translated)
    public void setOptions(ArrayList<CharSequence> options) {
    	mSelector.setOptions(options);
    }
    
    public TextView getLabelControl() {
    	return mLabel;
    }
    
    public void setSelectedIndex(int index) {
    	mSelector.setSelectedIndex(index);
    }
    
    public int getSelectedIndex() {
    	return mSelector.getSelectedIndex();
    }
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mSelector.setOnItemSelectedListener(listener);
    }
    
    public ButtonSpinner getControl() {
    	return mSelector;
    }

    public void setIconLeft(Drawable icon) {
    	mLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
