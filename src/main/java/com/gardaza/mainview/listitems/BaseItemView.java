/*
 * A list row that lays out a left text, a right text, an optional square image button before them
 * and an optional menu button after them. onMeasure sizes the visible buttons first and takes
 * their widths off the row width. It then fits one text to its content and gives the other text
 * exactly the width left over. mLeftForTime decides which text is fitted. onLayout places the
 * button and left text from the start edge, and the menu and right text from the end edge. The
 * menu click opens a popup only after setMenuInfo has supplied a wrapper view.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.PopupEngine.MenuDirection;
import com.gardaza.controls.drawables.MenuDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class BaseItemView extends ViewGroup {

	/**
	 * Only the Gravity.TOP bit is read, in onLayout; when it is set, both texts sit at the top
	 * padding instead of being centred vertically.
	 */
	int mGravity;

	/**
	 * Starting width and height of both buttons; onMeasure can raise their height to the tallest
	 * text but never lowers it.
	 */
	protected int mButtonSize;

	public TextView mLeft;
	public TextView mRight;

	protected ImageButton mButton;

	protected ImageButton mMenu;

	protected int mBgColor = Color.TRANSPARENT;

	protected int mPadding;

	int mCompactModeWidth;
	boolean mCompactMode;

	int mDefaultRightPadding;

	protected float mFontSize;

	int mRightPadding;

	boolean mSingleLine;

	boolean mIs24HourFormat;

	ListView mParentView;

	/**
	 * When true, the left text is fitted to its content and right-aligned, and may wrap, while the
	 * right text fills the rest; when false the roles swap.
	 */
	boolean mLeftForTime;

	View mWrapper;

	CharSequence[] mLabels;

	int[] mValues;

	PopupEngine.MenuListener mMenuListener;

	int mLeftPadding;

	/**
	 * When non-zero and mLeftForTime is set, the left text gets exactly this width plus its own
	 * horizontal padding, so rows can line up their left columns.
	 */
	int mForceLeftWidth;

	public ImageButton getMenuButton() {
		return mMenu;
	}

	/**
	 * Until this is called with a non-null wrapper, clicking the menu does nothing; the menu also
	 * starts GONE, so callers must make it visible themselves.
	 */
	public void setMenuInfo(View wrapper, CharSequence[] labels,
			int[] values, PopupEngine.MenuListener menuListener) {
		mWrapper = wrapper;
		mLabels = labels;
		mValues = values;
		mMenuListener = menuListener;
	}

	public int getDefaultRightPadding() {
		return mDefaultRightPadding;
	}

	public TextView getLeftTextView() {
		return mLeft;
	}

	public TextView getRightTextView() {
		return mRight;
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	public BaseItemView(Context context, ListView parentView,
			boolean singleLine, float fontSize, int rightPadding,
			boolean leftForTime) {
		super(context);

		mLeftForTime = leftForTime;
		mIs24HourFormat = DateFormat.is24HourFormat(context);
		mParentView = parentView;
		mFontSize = fontSize;
		mRightPadding = rightPadding;
		mSingleLine = singleLine;

		mButtonSize = Utils.scale(context, 32);
		mPadding = Utils.scale(context, 4);

		ThemePrefs prefs = ThemePrefs.getInstance(context);

		// Left text
		mLeft = new TextView(context);
		mLeft.setTextColor(prefs.getColor(ThemePrefs.COLOR_TEXT));
		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		// The left text may wrap only when it is not the fitted column.
		mLeft.setSingleLine(mLeftForTime ? false : mSingleLine);
		mLeft.setPadding(mPadding, mPadding / 2, mLeftForTime ? 0 : mPadding,
				mPadding / 2);
		mLeft.setGravity(Gravity.CENTER_VERTICAL
				| (mLeftForTime ? Gravity.RIGHT : Gravity.LEFT));

		// Right text
		mRight = new TextView(context);
		mRight.setTextColor(prefs.getColor(ThemePrefs.COLOR_TEXT));
		mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		// The right text wraps only when it is the fill column and the row is not single-line.
		mRight.setSingleLine(mLeftForTime ? mSingleLine : true);
		mRight.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Example: rightPadding 20 and mPadding 8 give 28 for a multi-line row and 8 for a
		// single-line row.
		mDefaultRightPadding = (mSingleLine ? 0 : mRightPadding) + mPadding;
		mRight.setPadding(mLeftForTime ? mPadding : 0, mPadding / 2,
				mDefaultRightPadding, mPadding / 2);
		mRight.setGravity(Gravity.CENTER_VERTICAL
				| (mLeftForTime ? Gravity.LEFT : Gravity.RIGHT));

		mCompactModeWidth = Utils.scale(context, 70);

		// Button
		mButton = new ImageButton(context);
		mButton.setBackgroundDrawable(prefs.getButtonBg());
		mButton.setFocusable(false);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buttonClicked(view);
			}
		});
		mButton.setVisibility(GONE);
		addView(mButton);

		// Menu
		mMenu = new ImageButton(context);
		mMenu.setBackgroundDrawable(prefs.getButtonBg());
		mMenu.setFocusable(false);
		mMenu.setImageDrawable(new MenuDrawable(context));
		mMenu.setScaleType(ScaleType.FIT_XY);
		mMenu.setPadding(0, 0, 0, 0);
		mMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a wrapper there is no parent to anchor the popup to.
				if (mWrapper == null)
					return;

				// The anchor is the centre of the whole row, not of the menu button, translated
				// into the wrapper's coordinates.
				Point p = new Point(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2);
				Utils.translateCoordinates(p, BaseItemView.this, mWrapper);
				PopupEngine.showPopupMenu(mWrapper, null, mLabels, mValues, p,
						MenuDirection.UP_LEFT, mMenuListener);
			}
		});

		mMenu.setVisibility(GONE);
		addView(mMenu);

		// Children are added as button, menu, left, right, which is also the order they are drawn
		// in.
		addView(mLeft);
		addView(mRight);

		// Raw pixels; setLeftIndent later replaces all four values.
		setPadding(10, 10, 10, 10);
	}

	/**
	 * Called by mButton's click listener; subclasses override it to react.
	 */
	public void buttonClicked(View view) {
		// to be overridden.
	}

	public void setLeftPadding(int leftPadding) {
		mLeftPadding = leftPadding;
	}

	/**
	 * Example: l=2 with mPadding 8 gives a 112 px left padding, and top, right and bottom become
	 * 0.
	 */
	public void setLeftIndent(int l) {
		setPadding(l * 7 * mPadding, 0, 0, 0);
	}

	@Override
	protected void drawableStateChanged() {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The full spec size is used whatever its mode, so the row always takes the width it is
		// offered.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxAccessTextWidth = width;
		int desiredHeight = 0;

		int totalHorizPadding = getPaddingLeft() + getPaddingRight();

		// A visible button takes its exact square width away from the space left for text.
		if (mButton.getVisibility() == VISIBLE) {
			mButton.measure(
					MeasureSpec.makeMeasureSpec(mButtonSize,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mButtonSize,
							MeasureSpec.EXACTLY));
			maxAccessTextWidth = maxAccessTextWidth - mButton.getMeasuredWidth();
		}

		if (mMenu.getVisibility() == VISIBLE) {
			mMenu.measure(
					MeasureSpec.makeMeasureSpec(mButtonSize,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mButtonSize,
							MeasureSpec.EXACTLY));
			maxAccessTextWidth = maxAccessTextWidth - mMenu.getMeasuredWidth();
		}

		if (mLeftForTime) {

			// Empty left text is measured as 0x0, so the right text gets the whole width.
			if (TextUtils.isEmpty(mLeft.getText())) {
				mLeft.measure(MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.EXACTLY));
			} else {
				if (mForceLeftWidth != 0) {
					mLeft.measure(
							MeasureSpec.makeMeasureSpec(mForceLeftWidth
									+ mLeft.getPaddingLeft()
									+ mLeft.getPaddingRight(),
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE,
									MeasureSpec.AT_MOST));
				} else {
					mLeft.measure(MeasureSpec.makeMeasureSpec(
							maxAccessTextWidth - totalHorizPadding,
							MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
							Integer.MAX_VALUE, MeasureSpec.AT_MOST));
				}
			}

			// Example: width 400, visible menu 64, horizontal padding 20, left text 100 gives the
			// right text exactly 216.
			mRight.measure(MeasureSpec.makeMeasureSpec(maxAccessTextWidth
					- totalHorizPadding - mLeft.getMeasuredWidth(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE, MeasureSpec.AT_MOST));

		} else { // leftForTime == false

			// Same as the left branch with roles swapped: empty right text gives the left text the
			// full width.
			if (TextUtils.isEmpty(mRight.getText())) {
				mRight.measure(MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.EXACTLY));
			} else {
				mRight.measure(MeasureSpec.makeMeasureSpec(
						maxAccessTextWidth - totalHorizPadding,
						MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
						Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			}

			mLeft.measure(MeasureSpec.makeMeasureSpec(maxAccessTextWidth
					- totalHorizPadding - mRight.getMeasuredWidth(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		}

		// Row height is the vertical padding plus the tallest text; button heights are not added,
		// so taller buttons do not enlarge the row.
		desiredHeight = desiredHeight + getPaddingTop() + getPaddingBottom();

		int hm = Math.max(mRight.getMeasuredHeight(),
				mLeft.getMeasuredHeight());

		// Buttons shorter than the text are re-measured to the text height, keeping mButtonSize as
		// their width; this also measures a button that is GONE.
		if (mButton.getMeasuredHeight() < hm)
			mButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize,
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hm, MeasureSpec.EXACTLY));

		if (mMenu.getMeasuredHeight() < hm)
			mMenu.measure(MeasureSpec.makeMeasureSpec(mButtonSize,
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hm, MeasureSpec.EXACTLY));

		desiredHeight = desiredHeight + hm;

		setMeasuredDimension(width, desiredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		int width = getMeasuredWidth();

		boolean top_gravity = (mGravity & Gravity.TOP) != 0;
		// Centring uses the full row height and ignores padding; time-style rows always align to
		// the top padding.
		int left_top = top_gravity || mLeftForTime ?
				getPaddingTop()
				: (bottom - top - mLeft.getMeasuredHeight()) / 2;
		int start_top = top_gravity || mLeftForTime ?
				getPaddingTop()
				: (bottom - top - mRight.getMeasuredHeight()) / 2;
		int start = getPaddingLeft();

		// Button on the start
		if (mButton.getVisibility() == VISIBLE) {
			// The button is centred vertically and moved right by the left text's left padding.
			int button_top = (bottom - top - mButton.getMeasuredHeight()) / 2;
			mButton.layout(start + mLeft.getPaddingLeft(), button_top, start
					+ mLeft.getPaddingLeft() + mButton.getMeasuredWidth(),
					button_top + mButton.getMeasuredHeight());
			// Only the button width advances start, so the left text starts mLeft's left padding
			// short of the button's right edge.
			start += mButton.getMeasuredWidth();
		}

		mLeft.layout(start, left_top, start + mLeft.getMeasuredWidth(), left_top
				+ mLeft.getMeasuredHeight());

		// The menu's slot is reserved first, so the right text ends against the menu's left edge.
		int end = width - getPaddingRight();

		// Button on the end
		if (mMenu.getVisibility() == VISIBLE) {
			end -= mMenu.getMeasuredWidth();
		}

		mRight.layout(end - mRight.getMeasuredWidth(), start_top, end, start_top
				+ mRight.getMeasuredHeight());

		if (mMenu.getVisibility() == VISIBLE) {
			// The menu fills the slot between end and the right padding and is centred vertically.
			int menu_top = (bottom - top - mMenu.getMeasuredHeight()) / 2;
			mMenu.layout(end, menu_top, end + mMenu.getMeasuredWidth(),
					menu_top + mMenu.getMeasuredHeight());
		}
	}

}
