/*
 * Builds a toolbar strip of icon buttons held in an inner LinearLayout whose orientation can
 * switch between horizontal and vertical, and draws a thin separator line along its top edge
 * (horizontal) or left edge (vertical). The outer view's getOrientation and setOrientation are
 * redirected to the inner layout, so measuring, laying out and drawing all branch on the inner
 * orientation. The toolbar takes the full offered size along the button axis and only the buttons'
 * size across it. Callers add buttons with addButton and can switch every button to a labelled
 * large mode with setLargeMode.
 */
package com.gardaza.mainview.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class BiDirToolbar extends LinearLayout {
	int BUTTON_SIZE;
	/**
	 * Pixel padding around each icon, derived from 5 dp-style units by Utils.scale in the
	 * constructor.
	 */
	int BUTTON_PADDING;
	/**
	 * Pixel thickness of the separator line painted in dispatchDraw.
	 */
	int LINE_WIDTH;
	
	LinearLayout mParent;
	Paint mPaint;
	
	/**
	 * Icon above a text label; the label stays GONE until large mode is turned on.
	 */
	private class ToolbarButton extends LinearLayout {
		ImageButton mImage;
		TextView mLabel;
		
		public ToolbarButton(int icon, int text, android.view.View.OnClickListener listener) {
			super(BiDirToolbar.this.getContext());
			
			Context context = getContext();
			ThemePrefs tp = ThemePrefs.getInstance(context);
			
			mImage = new ImageButton(context);
			FilteredDrawable drawable = new FilteredDrawable(context, icon);
			drawable.setColorFilter(tp.getColor(ThemePrefs.COLOR_ICONS),
					PorterDuff.Mode.SRC_IN);
			mImage.setImageDrawable(drawable);
			mImage.setOnClickListener(listener);
			addView(mImage);
			
			mLabel = new TextView(context);
			mLabel.setText(text);
			mLabel.setTextColor(tp.getColor(ThemePrefs.COLOR_ICONS));
			mLabel.setVisibility(View.GONE);
			addView(mLabel);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			mImage.measure(widthMeasureSpec, heightMeasureSpec);
			mLabel.measure(widthMeasureSpec, heightMeasureSpec);
			
			int width = mImage.getMeasuredWidth();
			int height = mImage.getMeasuredHeight();
			if(mLabel.getVisibility() == View.VISIBLE) {
				width = Math.max(width, mLabel.getMeasuredWidth());
			}
			
			// Measured dimensions
			setMeasuredDimension(width, height);
		}
		
		public void setLargeMode(boolean largeMode) {
			if(largeMode) {
				// With a 14 px text size the icon gains 7 px on each side and 14 px at the bottom,
				// which leaves room for the label that onLayout pins to the bottom edge.
				int extraPadding = (int) mLabel.getTextSize();
				mImage.setPadding(BUTTON_PADDING + extraPadding/2, BUTTON_PADDING, 
						BUTTON_PADDING + extraPadding/2, BUTTON_PADDING + extraPadding);
				mLabel.setVisibility(View.VISIBLE);
			}
			else {
				mImage.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
				mLabel.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Centers the image horizontally; a label wider than the image makes the offset
			// positive.
			int offset = (getMeasuredWidth() - mImage.getMeasuredWidth())/2;
			mImage.layout(offset, 0, offset + mImage.getMeasuredWidth(), mImage.getMeasuredHeight());
			
			offset = (getMeasuredWidth() - mLabel.getMeasuredWidth())/2;
			mLabel.layout(offset, getMeasuredHeight() - mLabel.getMeasuredHeight(),
					offset + mLabel.getMeasuredWidth(), getMeasuredHeight());
		}
	}
	
	public BiDirToolbar(Context context) {
		super(context);
		
		ThemePrefs tp = ThemePrefs.getInstance(context);
		
		BUTTON_SIZE = Utils.scale(context, 55.0F);
		BUTTON_PADDING = Utils.scale(context, 5.0F);
		LINE_WIDTH = Utils.scale(context, 0.5F);
		
		mParent = new LinearLayout(context);
		mParent.setGravity(Gravity.CENTER);
		// Because setOrientation is overridden, this sets the inner button layout to vertical, not
		// this outer view.
		setOrientation(LinearLayout.VERTICAL);
		
		mPaint = new Paint();
		mPaint.setColor(tp.getColor(ThemePrefs.COLOR_SEPARATORS));
		
		addView(mParent, Utils.fillLayout());
	}
	
	public void setLargeMode(boolean large) {
		for(int i=0; i<mParent.getChildCount(); ++i) {
			View v = mParent.getChildAt(i);
			if(v instanceof ToolbarButton) {
				((ToolbarButton) v).setLargeMode(large);
			}
		}
	}
	
	@Override
	public int getOrientation() {
		return mParent.getOrientation();
	}
	
	@Override
	public void setOrientation(int orientation) {
		setOrientation(orientation, false);
	}
	
	public void setOrientation(int orientation, boolean force) {
		// Without force, a call that repeats the current orientation does nothing; force reapplies
		// it anyway.
		if(!force && mParent.getOrientation() == orientation) return;
		
		mParent.setOrientation(orientation);
	}
	
	public void removeAllButtons() {
		mParent.removeAllViews();
	}
	
	public void addButton(int icon, int text, View.OnClickListener listener) {
		Context context = getContext();
		ThemePrefs tp = ThemePrefs.getInstance(context);
		
		// Construct layout
		ToolbarButton button = new ToolbarButton(icon, text, listener);
		// Replaces the listener and drawable already set by the ToolbarButton constructor and adds
		// the theme's selectable background, resolved through the attribute to a resource id.
		ImageButton b = button.mImage;
		b.setOnClickListener(listener);
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		b.setBackgroundResource(outValue.resourceId);
		FilteredDrawable drawable = new FilteredDrawable(context, icon);
		drawable.setColorFilter(tp.getColor(ThemePrefs.COLOR_ICONS),
				PorterDuff.Mode.SRC_IN);
		b.setImageDrawable(drawable);
		// Weight 1 shares the spare space equally among buttons in either orientation.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);
		mParent.addView(button, layoutParams);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Horizontal: full offered width and button height; vertical: full offered height and
		// button width. In either case the size taken straight from the spec is 0 when the spec is
		// UNSPECIFIED.
		if(mParent.getOrientation() == LinearLayout.HORIZONTAL) {
			mParent.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mParent.getMeasuredHeight());
		}
		else {
			mParent.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(mParent.getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(mParent.getOrientation() == LinearLayout.HORIZONTAL) {
			mParent.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		else {
			// In vertical mode the inner layout keeps its measured size instead of stretching to
			// this view's bounds.
			mParent.layout(0, 0, mParent.getMeasuredWidth(), mParent.getMeasuredHeight());
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The separator is painted after the children, so it sits on top of any button that
		// reaches the edge.
		super.dispatchDraw(canvas);
		if(mParent.getOrientation() == LinearLayout.HORIZONTAL) {
			canvas.drawRect(0, 0, getMeasuredWidth(), LINE_WIDTH, mPaint);
		}
		else {
			canvas.drawRect(0, 0, LINE_WIDTH, getMeasuredHeight(), mPaint);
		}
	}
}
