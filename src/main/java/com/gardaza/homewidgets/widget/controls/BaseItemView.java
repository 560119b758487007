/*
 * Custom ViewGroup that lays out one row with two TextViews: a left label that takes the remaining
 * width and a bold single-line right label sized to its content. The font size drives the inner
 * padding, and the row's own background is a state list that shows a solid color while pressed.
 * onMeasure measures the right label first so the left one gets exactly what is left over.
 * onLayout places the left label at the left padding and the right one against the right padding,
 * each centred vertically unless the gravity's vertical part is TOP.
 */
package com.gardaza.homewidgets.widget.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.controls.drawables.BoundedColorDrawable;
import com.gardaza.homewidgets.widget.shared.Utils;

/**
 * Base class for item view. Contains a left and a right text view
 */
public class BaseItemView extends ViewGroup {

	protected TextView mLeft;
	protected TextView mRight;
	protected int mBgColor;

	/**
	 * Text size in sp, shared by both labels.
	 */
	protected float mFontSize;
	protected int mPadding;
	protected int mButtonSize;
	int mCompactModeWidth;

	boolean mIs24HourFormat;

	ListView mParentView;
	View mWrapper;

	CharSequence[] mLabels;
	int[] mValues;
	/**
	 * Only the vertical part of this is read, in onLayout.
	 */
	int mGravity;

	boolean mSingleLine = true;
	boolean mCompactMode;
	int mDefaultRightPadding;
	/**
	 * Extra right padding for the right label, used only when rows are multi-line.
	 */
	int mRightPadding;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use to generate this view
	 */
	public BaseItemView(Context context, ListView parent, boolean singleLine,
			float _fontSize, int rightPadding) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);
		mBgColor = Color.TRANSPARENT;
		mIs24HourFormat = DateFormat.is24HourFormat(context);

		mParentView = parent;
		mFontSize = _fontSize;
		mRightPadding = rightPadding;
		mSingleLine = singleLine;

		mButtonSize = Utils.scale(context, 32);
		// Padding grows with the font: a font size of 20 passes 8 to Utils.scale.
		mPadding = Utils.scale(context, mFontSize / 2.5f);

		mLeft = new TextView(context);
		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		mLeft.setSingleLine(mSingleLine);
		mLeft.setBackgroundColor(Color.TRANSPARENT);
		mLeft.setPadding(mPadding, mPadding, mPadding, mPadding);
		mLeft.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		mRight = new TextView(context);
		mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		mRight.setTypeface(mRight.getTypeface(), Typeface.BOLD);
		mRight.setSingleLine(true);
		mRight.setBackgroundColor(Color.TRANSPARENT);
		mRight.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Single-line rows use only mPadding on the right; multi-line rows add mRightPadding, so
		// mPadding 8 and rightPadding 20 give 28.
		mDefaultRightPadding = mPadding
				+ (mSingleLine ? 0 : mRightPadding);
		mRight.setPadding(0, mPadding, mDefaultRightPadding, mPadding);
		mRight.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		mCompactModeWidth = Utils.scale(context, 70);

		// Both labels have transparent backgrounds, so the pressed color of this drawable shows
		// through them.
		setBackgroundDrawable(getButtonBg());
		addView(mLeft);
		addView(mRight);
	}

	public TextView getLeftTextView() {
		return mLeft;
	}

	public TextView getRightTextView() {
		return mRight;
	}
	
	public int getDefaultRightPadding() {
		return mDefaultRightPadding;
	}

	/**
	 * The pressed state maps to a fixed opaque color. The empty state set matches every state, so
	 * it has to come last, because StateListDrawable uses the first matching entry.
	 */
	public Drawable getButtonBg() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new BoundedColorDrawable(0xff88aaff));
		drawable.addState(new int[] {}, new BoundedColorDrawable(
				Color.TRANSPARENT));
		return drawable;
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	public void buttonClicked(View view) {

	}

	/**
	 * Indents the whole row by five paddings per level, e.g. factor 2 with mPadding 8 gives 80 px.
	 * Top, right and bottom padding are set to zero.
	 */
	public void setLeftIndent(int factor) {
		setPadding(factor * 5 * mPadding, 0, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int outerPadding = getPaddingLeft() + getPaddingRight();

		// An empty right label is forced to 0x0, so the left label gets the full inner width.
		if (android.text.TextUtils.isEmpty(mRight.getText())) {
			mRight.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.EXACTLY));
		} else {
			// Otherwise the right label may take up to the full inner width and any height it
			// needs.
			mRight.measure(View.MeasureSpec.makeMeasureSpec(width
					- outerPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec
					.makeMeasureSpec(Integer.MAX_VALUE,
							View.MeasureSpec.AT_MOST));
		}

		// The left label gets exactly the width the right one left over: width 400, outer padding
		// 0 and a 90 px right label give 310.
		mLeft.measure(
				View.MeasureSpec.makeMeasureSpec(width - outerPadding
						- mRight.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE,
						View.MeasureSpec.AT_MOST));

		// Height is the taller label plus vertical padding; width is taken from the spec as given.
		setMeasuredDimension(width, getPaddingTop() + getPaddingBottom()
				+ Math.max(mRight.getMeasuredHeight(), mLeft.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		int width = getMeasuredWidth();

		// If the vertical part of mGravity is Gravity.TOP, both children sit at the top padding.
		// Otherwise each child is centred on its own in the row height.
		boolean alignTop = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
		// The centred offset uses the full row height, bottom - top, with padding ignored: a 60 px
		// row with a 40 px label puts that label's top at 10.
		int leftTop = alignTop ? getPaddingTop() : (bottom - top - mLeft
				.getMeasuredHeight()) / 2;
		int rightTop = alignTop ? getPaddingTop() : (bottom - top - mRight
				.getMeasuredHeight()) / 2;

		int l = getPaddingLeft();
		mLeft.layout(l, leftTop, l + mLeft.getMeasuredWidth(),
				leftTop + mLeft.getMeasuredHeight());

		// The right label is pinned to the right edge inside the padding, and its left edge
		// follows its measured width.
		int r = width - getPaddingRight();
		mRight.layout(r - mRight.getMeasuredWidth(), rightTop, r,
				rightTop + mRight.getMeasuredHeight());
	}
}
