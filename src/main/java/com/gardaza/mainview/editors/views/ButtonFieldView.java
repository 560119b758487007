/*
 * Renders one editor field as a tappable button row tied to the adapter's entity. On tablets the
 * label sits outside the button, in the left fifth of the row. On other devices the label is moved
 * inside the button, and setButtonOrientation places the value either to its right or below it.
 * setFieldInfo resets colors, padding, text size and orientation to horizontal, then hands the
 * view to the field's initializer for setup and clicks. onMeasure and onLayout place the label and
 * button by hand, keep the button at least mMinHeight tall and center both vertically.
 */
package com.gardaza.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class ButtonFieldView extends ViewGroup implements FieldView {
	/**
	 * These ids are anchors for RelativeLayout rules inside mButton; ID_LABEL is only assigned on
	 * phones, where the label lives in the button.
	 */
	public static final int ID_VALUE=1;
	public static final int ID_LABEL=2;
	
	/**
	 * Values for setButtonOrientation; setFieldInfo starts every binding with BUTTON_HORIZONTAL.
	 */
	public final static int BUTTON_HORIZONTAL=0;
	public final static int BUTTON_VERTICAL=1;
	LinearLayout mValueContainer;
	public RelativeLayout mButton;
	public TextView mValue;
	public TextView mLabel;
	/**
	 * 40 scaled units in pixels; onMeasure measures the button again at exactly this height when
	 * its natural height is smaller.
	 */
	int mMinHeight;
	BaseEditorAdapter mParent;
	boolean mIsTablet;
	
	public int mPadding;
	
	public final static int BUTTON_FONT_SIZE=18;
	
	public int getMinHeight() {
		return mMinHeight;
	}
	
	public ContentValues getModel() {
		return mParent.getEntity().getEntityValues();
	}
	
	public ParcelableEntity getEntity() {
		return mParent.getEntity();
	}
	
	public ButtonFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		mParent=parent;
		mIsTablet=parent.mIsTablet;
		Context ctx=mParent.mCtx;
		mPadding=Utils.scale(ctx, 10.0f);
		mMinHeight=Utils.scale(ctx, 40.0f);
		
		// label
		mLabel=new TextView(ctx);
		mLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		// On tablets the label is a direct child so onLayout can place it beside the button;
		// otherwise it is added to mButton further down.
		if (mIsTablet) {
			addView(mLabel);
		}
		// button
		mButton=new RelativeLayout(ctx);
		mButton.setGravity(Gravity.CENTER_VERTICAL);
		// value
		mValue=new TextView(ctx);
		// for baseline alignment fix
		mValueContainer=new LinearLayout(ctx) {
			// When the value text is larger, the baseline is estimated from the value's height,
			// e.g. a measured height of 40 gives (40/2)*1.3 = 26.
			public int getBaseline() {
				// approximate baseline when the value text is larger than the label
				if (mValue.getTextSize()>mLabel.getTextSize()) {
					return (int)((mValue.getMeasuredHeight()/2)*1.3f);
				}
				
				if (mValue.getLineCount()==1 && mLabel.getLineCount()==1) {
					return mValue.getBaseline();	
				}
				// Either text wrapping to more than one line falls back to the middle of the
				// container.
				return mValueContainer.getMeasuredHeight()/2;				
			};
		};
		
		mValueContainer.setId(ID_VALUE);
		
		// On phones the label shares the value's font size and gets the id that the value's layout
		// rules refer to.
		if (!mIsTablet) {
			// move the label to the button
			mLabel.setTextSize(BUTTON_FONT_SIZE);
			mLabel.setId(ID_LABEL);
		}
		mValue.setLayoutParams(Utils.wrapLayout());
		mValueContainer.addView(mValue);
		
		if (!mIsTablet) {
			mButton.addView(mLabel);
		}
		mButton.addView(mValueContainer);
		
		ThemePrefs theme=ThemePrefs.getInstance(ctx);
		mButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mButton);
	}

	/**
	 * Horizontal puts the value right of the label, wrap width, right aligned and vertically
	 * centered; vertical puts it below, full width, left aligned and with extra padding. On
	 * tablets the label gets no rules and the value stays left aligned.
	 */
	@SuppressWarnings("deprecation")
	public void setButtonOrientation(int orientation) {
		if (!mIsTablet) {
			RelativeLayout.LayoutParams labelLayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			labelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (orientation==BUTTON_HORIZONTAL) {
				labelLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
			mLabel.setLayoutParams(labelLayout);
		}
		
		RelativeLayout.LayoutParams layout;
		if (orientation==BUTTON_VERTICAL) {
			layout=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		} else {
			layout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		layout.addRule(mIsTablet || orientation==BUTTON_VERTICAL ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		if (!mIsTablet) {
			if (orientation==BUTTON_VERTICAL) {
				// Lines the value's left edge up with the label's left edge when it sits below.
				layout.addRule(RelativeLayout.ALIGN_LEFT, ID_LABEL);
				mValue.setPadding(mPadding, 0, mPadding, 0);
				mLabel.setPadding(mPadding, 0, 0, mPadding/2);
				mButton.setPadding(0, mPadding/2, 0, mPadding);
			} else if (orientation==BUTTON_HORIZONTAL) {
				layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
			layout.addRule(orientation==BUTTON_HORIZONTAL ? RelativeLayout.RIGHT_OF : RelativeLayout.BELOW, ID_LABEL);
		}
		mValueContainer.setLayoutParams(layout);
		mValueContainer.setGravity((mIsTablet || orientation==BUTTON_VERTICAL) ? Gravity.LEFT : Gravity.RIGHT);
		mValue.setGravity(Gravity.CENTER_VERTICAL | ((mIsTablet || orientation==BUTTON_VERTICAL) ? Gravity.LEFT : Gravity.RIGHT));
	}
	
	/**
	 * Set before the click listener can read it, since the listener looks up the initializer
	 * through this field at click time.
	 */
	public FieldInfo mInfo;
	@Override
	public void setFieldInfo(FieldInfo fieldInfo, int position) {
		mInfo=fieldInfo;
		mLabel.setText(fieldInfo.mTitle);
		ThemePrefs theme=ThemePrefs.getInstance(getContext());

		// Colors, drawables and padding are reset so settings left by an earlier call or an
		// initializer do not carry over.
		setBackgroundColor(Color.TRANSPARENT);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mValue.setBackgroundColor(Color.TRANSPARENT);
		
		int tc=theme.getColor(ThemePrefs.COLOR_TEXT);
		mLabel.setTextColor(tc);
		mValue.setTextColor(tc);
		mValue.setCompoundDrawables(null, null, null, null);
		mButton.setPadding(0, 0, 0, 0);
		
		mLabel.setPadding(mPadding, 0, 0, 0);
		if (mIsTablet) {
			mValue.setPadding(mPadding, 0, 0, 0);
		} else {
			mValue.setPadding(0, 0, mPadding, 0);
		}
		
		// Resets to horizontal; an initializer can switch to vertical afterwards because it runs
		// last.
		setButtonOrientation(BUTTON_HORIZONTAL);
		if (!mIsTablet) {
			mLabel.setTextSize(BUTTON_FONT_SIZE);
		}
		mValue.setTextSize(BUTTON_FONT_SIZE);
		
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfo.mInitializer!=null) {
					mInfo.mInitializer.onClick(ButtonFieldView.this);
				}
			}
		});
		
		// Runs after all defaults so any change it makes to the label, value or button wins.
		if (mInfo.mInitializer!=null) {
			mInfo.mInitializer.init(ButtonFieldView.this, mInfo);
		}
	}
	
	/**
	 * On tablets the label gets exactly w/5 and the button the rest, e.g. w=500 gives a 100 wide
	 * label and a 400 wide button; the height is the taller of the two.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w=MeasureSpec.getSize(widthMeasureSpec);
		int labelWidth=0;
		int h=0;
		
		if (mIsTablet) {
			// label takes 1/5 of width
			labelWidth=w/5;
			mLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			
			int valueWidth=w-labelWidth;
			h=mLabel.getMeasuredHeight();
			mButton.measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			// Too short a button is measured again at exactly mMinHeight, so the row never drops
			// below 40 scaled units.
			if (mButton.getMeasuredHeight()<mMinHeight) {
				mButton.measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));
			}
		} else {		
			// On phones the label is inside mButton, so only the button is measured, at the full
			// width.
			h=0;
			mButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			if (mButton.getMeasuredHeight()<mMinHeight) {
				mButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));
			}
		}
		
		setMeasuredDimension(w, Math.max(h, mButton.getMeasuredHeight()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are centered vertically in the measured height; on tablets the button starts
		// where the label ends.
		int h=getMeasuredHeight();
		int x=0;
		if (mIsTablet) {
			mLabel.layout(0, (h-mLabel.getMeasuredHeight())/2, mLabel.getMeasuredWidth(), (h+mLabel.getMeasuredHeight())/2);
			x+=mLabel.getMeasuredWidth();
		}
		mButton.layout(x, (h-mButton.getMeasuredHeight())/2, x+mButton.getMeasuredWidth(), (h+mButton.getMeasuredHeight())/2);
	}
}
