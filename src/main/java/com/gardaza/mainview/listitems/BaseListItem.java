/*
 * Abstract base for grouped-list rows inflated from layout XML. init(scale) must run after
 * inflation: it loads theme colours, today's date, the scaled star icon and the padding that
 * subclasses use. dispatchDraw paints the marked, custom or pressed background behind the
 * children, then calls the customDraw hook. onInterceptTouchEvent records the last touch point for
 * the adapter through getLastCoordinates.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public abstract class BaseListItem extends RelativeLayout implements
		GroupedListAdapter.ItemViewInterface {

	public BaseListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIs24 = DateFormat.is24HourFormat(context);
	}

	public BaseListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIs24 = DateFormat.is24HourFormat(context);
	}

	/**
	 * Reused on each bind instead of being reallocated; callers must clear text and spans before
	 * use.
	 */
	SpannableStringBuilder mBuilderTitle = new SpannableStringBuilder();
	SpannableStringBuilder mBuilderTime = new SpannableStringBuilder();

	int mPadding;

	/**
	 * Replaced on every intercepted touch event and holds coordinates local to this view.
	 */
	Point mLastCoordinates = new Point(0, 0);

	int mCurrentYear;

	int mTodayJd;

	float mScale;

	Time mTime = new Time();

	boolean mMarked = false;
	int mMarkedColor;

	Paint mBgPaint = new Paint();

	int mBgColor = Color.TRANSPARENT;
	/**
	 * Zero until init loads the theme highlight colour.
	 */
	int mBgColorPressed = 0;

	Drawable mStarred;

	boolean mIs24;

	int mTextColor;

	int mIconWhiteColor;
	int mIconBlackColor;

	GroupedListAdapter.GroupedListItem mItem;

	public void setMarked(boolean marked) {
		mMarked = marked;
	}

	/**
	 * Must run before any bind, since mStarred, mPadding and the colours used by setContact are
	 * set only here.
	 */
	public void init(float scale) {

		mTime.setToNow();
		mCurrentYear = mTime.year;
		mTodayJd = UtilsDate.getTodayJulianDay();

		mScale = scale;

		Context context = getContext();
		ThemePrefs prefs = ThemePrefs.getInstance(context);

		// The mask lowers the alpha to at most 0xA0: for example 0xFF3366CC becomes 0xA03366CC, so
		// the marked fill is translucent.
		mMarkedColor = prefs.getColor(ThemePrefs.COLOR_MARKED) & 0xA0FFFFFF;

		mTextColor = prefs.getColor(ThemePrefs.COLOR_TEXT);
		// The same mask idea with alpha 0x60, giving faint icon tints taken from the text and main
		// background colours.
		mIconBlackColor = prefs.getColor(ThemePrefs.COLOR_TEXT) & 0x60FFFFFF;
		mIconWhiteColor = prefs.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60FFFFFF;

		mPadding = Utils.scale(context, 4);

		Resources res = context.getResources();

		mStarred = res.getDrawable(R.drawable.icon_list_starred);
		// ImageSpan draws at the drawable's bounds, so the scale is applied here.
		mStarred.setBounds(0, 0,
				(int) (mStarred.getIntrinsicWidth() * mScale),
				(int) (mStarred.getIntrinsicHeight() * mScale));

		mBgColorPressed = prefs.getColor(ThemePrefs.COLOR_HIGHLIGHT);
	}

	/**
	 * Multiplies the current pixel size, so calling it twice on one view compounds the scale.
	 */
	protected TextView setTextSize(int id, float scale, boolean singleLine) {
		TextView tv = (TextView) findViewById(id);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		tv.setSingleLine(singleLine);
		tv.setMaxLines(singleLine ? 1 : Integer.MAX_VALUE);

		return tv;
	}

	protected TextView setTextSize(int id, float scale) {
		TextView tv = (TextView) findViewById(id);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		return tv;
	}

	protected View setMinSize(int id, float scale) {
		View v = findViewById(id);
		// Scales the minimum height set by the layout; the width minimum is left alone.
		v.setMinimumHeight((int) (v.getMinimumHeight() * scale));
		return v;
	}

	protected void prepareIcon(int id, boolean visible, int color) {
		ImageView icon = (ImageView) findViewById(id);
		icon.setVisibility(visible ? VISIBLE : GONE);
		// The tint is set only on visible icons; hidden ones keep their old filter.
		if (visible) {
			icon.setColorFilter(color);
		}
	}

	/**
	 * fillMode 1 derives a contrast colour from fillColor and secondaryFillColor, 0 lets Utils
	 * pick among fillColor, the theme text colour and secondaryFillColor, and any other value
	 * returns the theme text colour.
	 */
	protected int getTextColor(int fillMode, int fillColor,
			int secondaryFillColor) {

		if (fillMode == 1) {
			return Utils.makeColorContrast(fillColor, secondaryFillColor);
		} else if (fillMode == 0) {
			return Utils.pickContrastColor(fillColor, mTextColor,
					secondaryFillColor);
		} else {
			return mTextColor;
		}
	}

	/** Indents the item by a multiple of the padding. */
	public void setLeftIndent(int l) {
		// Example: l=3 with mPadding 8 gives a 168 px left padding; top, right and bottom are set
		// to 0.
		setPadding(l * 7 * mPadding, 0, 0, 0);
	}

	@Override
	protected void drawableStateChanged() {
		invalidate();
	}

	@Override
	public GroupedListAdapter.GroupedListItem getItem() {
		return mItem;
	}

	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item) {
		mItem = item;
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ev coordinates are relative to this view; a new Point is made each time, so earlier
		// returned points do not change.
		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean isInMenuTrigger(int x, int y) {
		return false;
	}

	protected void customDraw(Canvas canvas) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Marking always wins; a custom colour shows only when not pressed; the pressed highlight
		// shows otherwise, and nothing is painted for a transparent, unpressed row. The fill stays
		// inside the horizontal padding, so an indent stays unpainted.
		if ((mBgColor != Color.TRANSPARENT && !isPressed()) || mMarked) {
			mBgPaint.setColor(mMarked ? mMarkedColor : mBgColor);
			canvas.drawRect(getPaddingLeft(), 0.0f, width - getPaddingRight(),
					height, mBgPaint);
		} else {
			if (isPressed()) {
				mBgPaint.setColor(mBgColorPressed);
				canvas.drawRect(getPaddingLeft(), 0.0f, width
						- getPaddingRight(), height, mBgPaint);
			}
		}

		// Runs before super.dispatchDraw so the children draw on top of anything drawn here.
		customDraw(canvas);

		super.dispatchDraw(canvas);
	}
}
