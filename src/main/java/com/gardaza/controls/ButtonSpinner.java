/*
 * A Button that works as a compact spinner, showing the selected option as its label. In normal
 * mode a click opens a single-choice dialog; in trigger mode each click steps to the next option.
 * Either path updates mIndex, refreshes the text through updateLabels and notifies mListener with
 * the new index. Options come from string resource ids or from a ready list.
 */
package com.gardaza.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ButtonSpinner extends Button {
    
    /**
     * Index into mOptions; it may be out of range, which updateLabels shows as empty text.
     */
    protected int mIndex;
    CharSequence mOptions[];
    CharSequence mPrefix;
    public AdapterView.OnItemSelectedListener mListener;
    String mOverrideLabel;

    boolean mTriggerMode;
    
    public ButtonSpinner(Context context, int[] itemIds) {
        super(context);
        setOptions(itemIds);
		mOverrideLabel = null;
		mPrefix = "";
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Wraps around: with 3 options, index 2 becomes 0.
            	if (mTriggerMode) {
	            	mIndex++;
					mIndex %= mOptions.length;
	    			updateLabels();
	    			if (mListener != null)
	    				mListener.onItemSelected(null, ButtonSpinner.this, mIndex, 0);
            	} else {
	            	final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	
	    			builder.setInverseBackgroundForced(true);
	
	    			builder.setTitle(R.string.title_value_selector);
					builder.setSingleChoiceItems(mOptions, mIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							mIndex = which;
			    			updateLabels();
			    			if (mListener != null)
			    				mListener.onItemSelected(null, ButtonSpinner.this, which, 0);
							dlg.dismiss();
						}
					});
	
					// Runs after the items are set and before show, so subclasses can add buttons
					// or change the dialog.
					configureBuilder(builder);
	
					builder.show(); 
	            }
            }
        });
    }
    
    public void configureBuilder(AlertDialog.Builder builder) {
    	
    }
    
    public void setTriggerMode(boolean triggerMode) {
    	mTriggerMode = triggerMode;
    }
    
    public void setOverrideLabel(String overrideLabel) {
    	mOverrideLabel = overrideLabel;
    }
    
    public void setPrefix(String prefix) {
    	mPrefix = prefix;
    }
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
    	mListener = listener;
    }
    
    public void setOptions(int[] itemIds) {
    	// A null list leaves the current options in place.
    	if (itemIds == null) return;
    	mOptions = new CharSequence[itemIds.length];
    	int n = 0;
    	for (int i : itemIds) {
			mOptions[n++] = getContext().getString(i);
		}
    }

    // Way to add list explicitly (though not yet translated)
    public void setOptions(ArrayList<CharSequence> options) {
    	mOptions = new CharSequence[options.size()];
    	int n = 0;
    	for (CharSequence o : options)
    		mOptions[n++] = o;
    }
    
    protected void updateLabels() {
    	// The override label replaces only the first option's text.
    	if (mIndex == 0 && mOverrideLabel != null) {
        	setText(mOverrideLabel);
    	} else {
        	if (mIndex < 0 || mIndex >= mOptions.length) {
        		setText("");
        		return;
        	}
        	SpannableStringBuilder ssb = new SpannableStringBuilder();
        	ssb.append(mPrefix);
        	// The span covers just the prefix; it is set before the option is appended, and
        	// SPAN_INCLUSIVE_EXCLUSIVE does not grow over text added at its end, so the option
        	// keeps full size.
        	ssb.setSpan(new RelativeSizeSpan(0.75f), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	ssb.append(mOptions[mIndex]);
			setText(ssb);
    	}
    }

    public void setSelectedIndex(int index) {
    	mIndex = index;
    	updateLabels();
    }

    public int getSelectedIndex() {
    	return mIndex;
    }
    
    /**
     * Expects mIndex to lie within mOptions.
     */
    public String getSelectedItem() {
    	return mOptions[mIndex].toString();
    }

    public void setReadOnly() {
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		int padding = Utils.scale(getContext(), 5);
		setBackgroundDrawable(theme.getButtonBg());
        setPadding(padding, padding, padding, padding);
		// Enabled and disabled states share one color, so disabling the button does not dim its
		// text.
		ColorStateList textColor = new ColorStateList(new int[][]
				{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}},
	    		new int[] { theme.getColor(ThemePrefs.COLOR_TEXT), theme.getColor(ThemePrefs.COLOR_TEXT) });
		setTextColor(textColor);
		setEnabled(false);
    }

}
