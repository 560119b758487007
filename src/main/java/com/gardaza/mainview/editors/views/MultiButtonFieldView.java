/*
 * Editor row that shows a field's title next to a tappable area holding a flow of value views,
 * arranged one of two ways by the parent's tablet flag. On tablets the label is a direct child
 * taking a fifth of the width, and the button sits to its right. Otherwise the label is moved
 * inside the button and placed left of the value container. setFieldInfo styles the row and hands
 * it to the field's initializer, which gets button clicks and can reach the entity through
 * getEntity and getModel. Measuring runs from the outer onMeasure into the button's own onMeasure,
 * which sizes the label and the container.
 */
package com.gardaza.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.FlowLayout;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class MultiButtonFieldView extends ViewGroup implements BaseEditorAdapter.FieldView {
	/**
	 * Applied to the label only in the phone arrangement; setTextSize treats it as scaled pixels.
	 */
	public static final int BUTTON_FONT_SIZE = 18;
	
	BaseEditorAdapter mParent;
	
	TextView mLabel;
	public ViewGroup mButton;
	public FlowLayout mValueContainer;
	public int mPadding;
	
	public BaseEditorAdapter.FieldInfo mInfo;
	
	/**
	 * Read once in the constructor and used to build the view tree, so the measure and layout
	 * branches must keep agreeing with it.
	 */
	boolean mIsTablet;
	/**
	 * Floor for the button's height, applied both inside the button's onMeasure and in the outer
	 * onMeasure.
	 */
	int mMinHeight;

	public int getMinHeight() {
		return mMinHeight;
	}
	
	public MultiButtonFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		mParent = parent;
		mIsTablet = parent.mIsTablet;
		
		Context ctx = mParent.mCtx;
		mPadding = Utils.scale(ctx, 8);
		mMinHeight = Utils.scale(ctx, 40);
		

		// Create the label
		mLabel = new TextView(ctx);
		mLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// On tablets the label belongs to this view; otherwise it is added to mButton further
		// down, never to both.
		if (mIsTablet) {
			addView(mLabel);
		}
		
		// Create the clickable button
		mButton = new ViewGroup(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int w = MeasureSpec.getSize(widthMeasureSpec);
				int maxContentWidth = w;
				
				// Phone arrangement: the label takes its natural width, and the container gets
				// exactly what is left; for w=300 and a 120 px label, the container is 180 px
				// wide.
				if (!mIsTablet) {
					// Measure label
					mLabel.measure(
							MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					// Calculate space for value
					maxContentWidth -= mLabel.getMeasuredWidth();
				}
				
				// Measure value container
				mValueContainer.measure(
						MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
				
				// The tallest of the label, the container and mMinHeight, so an empty container
				// still leaves a button of usable height.
				int contentHeight = 
						Math.max(
								mMinHeight,
								Math.max(
										mLabel.getMeasuredHeight(),
										mValueContainer.getMeasuredHeight()));
				setMeasuredDimension(w, contentHeight);
			}
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				int h = bottom - top;
				
				int x = 0;
				
				// Both children are centred vertically in the button's height; the container
				// starts where the label ends.
				if (!mIsTablet) {
					// Layout label
					mLabel.layout(
							0,
							(h - mLabel.getMeasuredHeight()) / 2,
							mLabel.getMeasuredWidth(),
							(h + mLabel.getMeasuredHeight()) / 2);
					x += mLabel.getMeasuredWidth();
				}
				
				// Layout value container
				mValueContainer.layout(
						x,
						(h - mValueContainer.getMeasuredHeight()) / 2,
						x + mValueContainer.getMeasuredWidth(),
						(h + mValueContainer.getMeasuredHeight()) / 2);
			}
		};

		// Create the horizontal flow layout inside the button
		mValueContainer = new FlowLayout(ctx) {
			@Override
			public int getBaseline() {
				// With no value views there is no first child to ask, so the default baseline is
				// used.
				if (getChildCount() == 0) {
					return super.getBaseline();
				}
				return getChildAt(0).getBaseline();
			}
		};
		// On phones values hug the right edge, opposite the label on the left.
		mValueContainer.setGravity((mIsTablet ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
		// Id 1 is the anchor named by the label's ALIGN_BASELINE rule below.
		mValueContainer.setId(1);
		
		if (!mIsTablet) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_BASELINE, 1);
			mLabel.setLayoutParams(lp);
			
			mLabel.setTextSize(BUTTON_FONT_SIZE);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(mIsTablet ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		mValueContainer.setLayoutParams(lp);

		// Add children to button
		if (!mIsTablet) {
			mButton.addView(mLabel);
		}
		mButton.addView(mValueContainer);

		// Set button background
		ThemePrefs themePrefs = ThemePrefs.getInstance(ctx);
		mButton.setBackgroundDrawable(themePrefs.getButtonBg());

		// Add child to view
		addView(mButton);		
	}
	
	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		
		mLabel.setText(info.mTitle);
		
		ThemePrefs themePrefs = ThemePrefs.getInstance(getContext());
		
		// Backgrounds and colours are set again on every call rather than only once in the
		// constructor.
		setBackgroundColor(Color.TRANSPARENT);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		
		int textColor = themePrefs.getColor(ThemePrefs.COLOR_TEXT);
		mLabel.setTextColor(textColor);
		mLabel.setPadding(mPadding, 0, 0, 0);
		
		// Padding goes on the side away from the label: left on tablets, right on phones.
		if (mIsTablet) {
			mValueContainer.setPadding(mPadding, 0, 0, 0);
		} else {
			mValueContainer.setPadding(0, 0, mPadding, 0);
		}
			
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mInfo.mInitializer != null) {
					mInfo.mInitializer.onClick(MultiButtonFieldView.this);
				}
			}
		});
		
		// Called last, so the initializer sees the title, colours and click listener already in
		// place.
		if (mInfo.mInitializer != null) {
			mInfo.mInitializer.init(this, mInfo);
		}		
	}

	public ParcelableEntity getEntity() {
		return mParent.getEntity();
	}

	/**
	 * Gives the entity's ContentValues, the same store that getEntity exposes.
	 */
	public ContentValues getModel() {
		return mParent.getEntity().getEntityValues();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int labelW = 0;
		int contentHeight = 0;
		
		// For w=500 the label is given exactly 100 px and the button the remaining 400 px.
		if (mIsTablet) {
			// Measure the label
			labelW = w / 5;
			mLabel.measure(
					MeasureSpec.makeMeasureSpec(labelW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			contentHeight = mLabel.getMeasuredHeight();
		}
		
		// Measure the button
		int buttonW = w - labelW;
		mButton.measure(
				MeasureSpec.makeMeasureSpec(buttonW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		
		// A second pass forces the button to exactly mMinHeight when the first pass came back
		// shorter.
		if (mButton.getMeasuredHeight() < mMinHeight) {
			mButton.measure(
					MeasureSpec.makeMeasureSpec(buttonW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));
		}
		
		// Set our size
		setMeasuredDimension(w, Math.max(contentHeight, mButton.getMeasuredHeight()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is centred vertically in the measured height, side by side from the left.
		int h = getMeasuredHeight();
		
		int x = 0;
		if (mIsTablet) {
			// Layout label
			mLabel.layout(
					x, 
					(h - mLabel.getMeasuredHeight()) / 2,
					x + mLabel.getMeasuredWidth(),
					(h + mLabel.getMeasuredHeight()) / 2);
			x += mLabel.getMeasuredWidth();
		}

		// Layout button
		mButton.layout(
				x, 
				(h - mButton.getMeasuredHeight()) / 2,
				x + mButton.getMeasuredWidth(),
				(h + mButton.getMeasuredHeight()) / 2);
				
	}
}
