/*
 * A themed bar of three single-line labels, with the center label filling the space between the
 * left and right ones. setTexts fills the labels, adds "<< " and " >>" to the side texts, and
 * widens the padding on a side left empty. appendToView wraps a content view and this bar in a new
 * RelativeLayout that fills its parent, with the bar on the side opposite the content.
 */
package com.gardaza.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class NavAssistView extends RelativeLayout
{
	/**
	 * Used as child ids for the center label's rules. FIELD_LEFT is also given to the bar itself
	 * in appendToView.
	 */
	public final static int FIELD_LEFT = 1;
	public final static int FIELD_RIGHT = 2;
	
	TextView mLeft;
	TextView mCenter;
	TextView mRight;
	int mPadding;
	
	public NavAssistView(Context context) {
		super(context);
		
		this.setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_NH_BG));
		// Base padding; an empty side label gets eight times this amount.
		mPadding = Utils.scale(context, 4);
		mLeft = createTextViewControl();
		mLeft.setPadding(mPadding, 0, 0, 0);
		mRight = createTextViewControl();
		mRight.setPadding(0, 0, mPadding, 0);
		mCenter = createTextViewControl();
		
		LayoutParams lp;
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLeft.setLayoutParams(lp);
		mLeft.setId(FIELD_LEFT);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRight.setLayoutParams(lp);
		mRight.setId(FIELD_RIGHT);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The center label is stretched between the siblings with ids FIELD_LEFT and FIELD_RIGHT.
		lp.addRule(RelativeLayout.LEFT_OF, FIELD_RIGHT);
		lp.addRule(RelativeLayout.RIGHT_OF, FIELD_LEFT);
		mCenter.setLayoutParams(lp);
		
		addView(mLeft);
		addView(mRight);
		addView(mCenter);
	}
	
	/**
	 * When isTop is true, v is pinned to the top and sits above the bar, which is pinned to the
	 * bottom. When it is false, the two swap sides. v must not already have a parent, since
	 * addView rejects such a view.
	 */
	public RelativeLayout appendToView(View v, boolean isTop)
	{
		RelativeLayout main = new RelativeLayout(getContext());
		main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(isTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		this.setLayoutParams(lp);
		// The id lets v's ABOVE or BELOW rule refer to the bar.
		this.setId(FIELD_LEFT);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(isTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(isTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, FIELD_LEFT);
		v.setLayoutParams(lp);
		main.addView(v);
		main.addView(this);
		return main;
	}
	
	private TextView createTextViewControl()
	{
		Context context = getContext();
		TextView control = new TextView(context);
		control.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_NH_TEXT));
		control.setBackgroundColor(0);
		control.setGravity(Gravity.CENTER);
		// Shrinks the default text size to 90 percent.
		control.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getTextSize() * 0.9F);
		control.setSingleLine();
		return control;
	}
	
	public void setTexts(CharSequence left, CharSequence center, CharSequence right)
	{
		if (left == null)
		{
			// An empty left label keeps wide right padding so it still takes up space beside the
			// center text.
			mLeft.setPadding(mPadding, 0, mPadding * 8, 0);
			mLeft.setText("");
		}
		else
		{
			mLeft.setPadding(mPadding, 0, 0, 0);
			mLeft.setText("<< " + left);
		}
		
		if (center == null)
			mCenter.setText("");
		else
			mCenter.setText(center);
		
		if (right == null)
		{
			// Mirrors the empty-left case on the right side.
			mRight.setPadding(mPadding  * 8, 0, mPadding, 0);
			mRight.setText("");
		}
		else
		{
			mRight.setPadding(0, 0, mPadding, 0);
			mRight.setText(right + " >>");
		}
	}
}
