/*
 * Draws a vertical value wheel on a Canvas and turns touch gestures into value steps. A
 * GestureDetector feeds GestureListener: drags call scrollWheel directly, while flings start a
 * Scroller that computeScroll drains frame by frame through the same scrollWheel, the one place
 * where pixel movement becomes changeValue calls. mValue, mOffset and mScrollState are the shared
 * state. onDraw reads the value and offset to place five rows, two more than the visible three, so
 * partial rows slide in. Every path back to rest sets mOffset to 0 before reporting
 * SCROLL_STATE_IDLE. Setters keep mMinValue <= mValue <= mMaxValue and never call the value
 * listener; only gesture steps do.
 */
package com.gardaza.compatibility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

/**
 * A number picker wheel that works on every API level: three rows (previous, current, next),
 * drag or fling to move, tap the upper or lower row to step, tap the middle row to type
 * (showSoftInput, which the callers replace). Values run from min to max and wrap around when
 * there are more values than rows.
 */
public class ICSNumberPicker extends View {

	public interface ICSOnValueChangeListener {
		void onValueChange(ICSNumberPicker picker, int oldVal, int newVal);
	}

	public interface ICSOnScrollListener {
		/** 0 idle, 1 touch scroll, 2 fling */
		void onScrollStateChange(ICSNumberPicker picker, int scrollState);
	}

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	public static final int SCROLL_STATE_FLING = 2;

	/**
	 * The defaults 0..0 give a single value until setMinValue and setMaxValue widen the range.
	 */
	int mMinValue = 0;
	int mMaxValue = 0;
	int mValue = 0;
	/**
	 * Indexed by value - mMinValue; getLabel falls back to the number when the array is shorter
	 * than the range.
	 */
	CharSequence[] mDisplayedValues;
	boolean mSpannedText;
	ICSOnValueChangeListener mOnValueChangeListener;
	ICSOnScrollListener mOnScrollListener;
	int mScrollState = SCROLL_STATE_IDLE;

	int mMaxWidth;
	int mRowHeight;
	int mPadding;
	// Pixel offset of the wheel inside the current row, -mRowHeight < mOffset < mRowHeight
	float mOffset;
	/**
	 * Scroller Y seen at the previous computeScroll; the Scroller reports absolute positions, so
	 * only the difference goes to scrollWheel.
	 */
	int mLastFlingY;
	Scroller mFlingScroller;
	GestureDetector mGestureDetector;
	TextPaint mTextPaint;
	TextPaint mFadedPaint;
	Paint mLinePaint;

	/**
	 * Row height and padding come from Utils.scale (48 and 8); the faded paint copies all settings
	 * of the text paint and swaps only the colour, so both draw at the same size and alignment.
	 */
	public ICSNumberPicker(Context context, int maxWidth) {
		super(context);
		mMaxWidth = maxWidth;
		mRowHeight = Utils.scale(context, 48);
		mPadding = Utils.scale(context, 8);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mTextPaint.setTextSize(Utils.scaleFont(context, 20));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mFadedPaint = new TextPaint(mTextPaint);
		mFadedPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mFlingScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		setClickable(true);
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		// Pushes max and value up so that min <= value <= max still holds; e.g. range 0..0 with
		// setMinValue(1) becomes 1..1 with value 1.
		if (mMaxValue < minValue)
			mMaxValue = minValue;
		if (mValue < minValue)
			mValue = minValue;
		// requestLayout because the widest label, and with it the measured width, can change.
		requestLayout();
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		// Pulls min and value down for the same invariant.
		if (mMinValue > maxValue)
			mMinValue = maxValue;
		if (mValue > maxValue)
			mValue = maxValue;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the value without notifying the listener; out of range values are clamped.
	 */
	public void setValue(int value) {
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		mOffset = 0;
		invalidate();
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Labels for min..max in order; null shows the numbers.
	 */
	public void setDisplayedValues(CharSequence[] displayedValues) {
		mDisplayedValues = displayedValues;
		requestLayout();
		invalidate();
	}

	/**
	 * With true the labels keep their spans (styles, colours) when drawn.
	 */
	public void setSpannedText(boolean spanned) {
		mSpannedText = spanned;
		invalidate();
	}

	public void setOnValueChangedListener(ICSOnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	public void setOnScrollListener(ICSOnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/**
	 * Called on a tap on the current value; subclasses open their own input.
	 */
	protected void showSoftInput() {
	}

	private boolean wraps() {
		// Wraps only with four or more values; with two, wrapping would put the other value both
		// above and below, so AM/PM (0..1) stops at its ends instead.
		return mMaxValue - mMinValue + 1 > 3;
	}

	/**
	 * The value steps rows away from the current one, or MIN_VALUE for none.
	 */
	private int valueAt(int steps) {
		int v = mValue + steps;
		int count = mMaxValue - mMinValue + 1;
		if (wraps()) {
			// The double modulo keeps negatives in range: min 0, max 59, value 0, steps -1 gives
			// ((-1 % 60) + 60) % 60 = 59.
			v = mMinValue + (((v - mMinValue) % count) + count) % count;
		} else if (v < mMinValue || v > mMaxValue) {
			// Integer.MIN_VALUE marks an empty row; onDraw skips it and changeValue ignores it.
			return Integer.MIN_VALUE;
		}
		return v;
	}

	private CharSequence getLabel(int value) {
		if (mDisplayedValues != null && value - mMinValue < mDisplayedValues.length)
			return mDisplayedValues[value - mMinValue];
		return Integer.toString(value);
	}

	private void changeValue(int steps) {
		int newValue = valueAt(steps);
		// A step past a non-wrapping end, or one that lands on the same value, changes nothing and
		// calls no listener.
		if (newValue == Integer.MIN_VALUE || newValue == mValue)
			return;
		int old = mValue;
		mValue = newValue;
		if (mOnValueChangeListener != null)
			mOnValueChangeListener.onValueChange(this, old, newValue);
	}

	private void setScrollState(int state) {
		// Listeners hear only real transitions, so the many onScroll calls of one drag report
		// TOUCH_SCROLL once.
		if (mScrollState == state)
			return;
		mScrollState = state;
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChange(this, state);
	}

	/**
	 * Moves the wheel by dy pixels (positive = down, to lower values), stepping the value each
	 * time a whole row passes. Returns false when an end without wrap stopped it.
	 */
	private boolean scrollWheel(float dy) {
		mOffset += dy;
		boolean moved = true;
		// Half a row is the switch point: rowHeight 48, offset 0, dy 30 gives 30 >= 24, so the
		// value steps down and the offset becomes -18, drawing the new current row 18 px above
		// centre.
		while (mOffset >= mRowHeight / 2f) {
			// At a non-wrapping end the wheel snaps back and returns false, which computeScroll
			// uses to end a fling.
			if (valueAt(-1) == Integer.MIN_VALUE) {
				mOffset = 0;
				moved = false;
				break;
			}
			changeValue(-1);
			mOffset -= mRowHeight;
		}
		// The same in the other direction, moving up to higher values.
		while (mOffset <= -mRowHeight / 2f) {
			if (valueAt(1) == Integer.MIN_VALUE) {
				mOffset = 0;
				moved = false;
				break;
			}
			changeValue(1);
			mOffset += mRowHeight;
		}
		invalidate();
		return moved;
	}

	@Override
	public void computeScroll() {
		// Only flings animate here; drags move the wheel from onScroll.
		if (mScrollState != SCROLL_STATE_FLING)
			return;
		// computeScrollOffset turns false once the fling has run out, which falls through to
		// settling.
		if (mFlingScroller.computeScrollOffset()) {
			int y = mFlingScroller.getCurrY();
			boolean moved = scrollWheel(y - mLastFlingY);
			mLastFlingY = y;
			if (moved) {
				// Asks for another frame, so computeScroll runs again.
				postInvalidate();
				return;
			}
			mFlingScroller.forceFinished(true);
		}
		// Snaps the partial row away, so the wheel rests with the current value centred.
		mOffset = 0;
		invalidate();
		setScrollState(SCROLL_STATE_IDLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// The detector sees every event first and runs onFling while handling ACTION_UP, so a
		// fling has already set FLING by the check below and skips the snap-back.
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
			mOffset = 0;
			invalidate();
			setScrollState(SCROLL_STATE_IDLE);
		}
		return handled || super.onTouchEvent(event);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch during a fling stops it where it is and drops the partial row.
			if (mScrollState == SCROLL_STATE_FLING) {
				mFlingScroller.forceFinished(true);
				mOffset = 0;
				setScrollState(SCROLL_STATE_IDLE);
			}
			// Keeps a scrolling parent from taking over vertical drags on the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Returning true on down is what lets GestureDetector report the later scroll, fling
			// and tap.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			// distanceY is previous minus current Y, so its negation is the finger's downward
			// travel, which lowers the value.
			scrollWheel(-distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling starts at 0 so computeScroll's deltas begin with this gesture; bounds of
			// ±100000 px leave the distance to the velocity.
			mLastFlingY = 0;
			mFlingScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -100000, 100000);
			setScrollState(SCROLL_STATE_FLING);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			float y = e.getY();
			// Top of the three-row band, centred when the view is taller than three rows.
			int top = (getHeight() - 3 * mRowHeight) / 2;
			// The upper row steps to the previous value, the lower to the next; at a non-wrapping
			// end such a tap changes nothing.
			if (y < top + mRowHeight)
				changeValue(-1);
			else if (y > top + 2 * mRowHeight)
				changeValue(1);
			else
				showSoftInput();
			invalidate();
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		// Measures at most 400 labels to bound the cost of wide ranges.
		for (int v = mMinValue; v <= mMaxValue && v - mMinValue < 400; v++) {
			textWidth = Math.max(textWidth, mTextPaint.measureText(getLabel(v).toString()));
		}
		// Widest label plus padding on both sides, at least 64 scaled units and at most mMaxWidth;
		// e.g. a 30 px label with padding 8 gives 46, raised to the minimum.
		int width = Math.min(mMaxWidth, Math.max(Utils.scale(getContext(), 64), (int) textWidth + 2 * mPadding));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(3 * mRowHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int top = (getHeight() - 3 * mRowHeight) / 2;
		canvas.save();
		canvas.clipRect(0, top, w, top + 3 * mRowHeight);
		// Rows ±2 sit just outside the band and enter it when mOffset nears half a row, so they
		// are drawn too and clipped.
		for (int row = -2; row <= 2; row++) {
			int value = valueAt(row);
			if (value == Integer.MIN_VALUE)
				continue;
			// Row 0 centres at top + 1.5 rows; e.g. rowHeight 48, top 0 and offset -18 put it at
			// 54.
			float centerY = top + (row + 1.5f) * mRowHeight + mOffset;
			boolean current = (row == 0);
			drawLabel(canvas, getLabel(value), w, centerY, current ? mTextPaint : mFadedPaint);
		}
		canvas.restore();
		// Drawn after restore so the clip doesn't apply; the two lines bound the middle row.
		canvas.drawLine(0, top + mRowHeight, w, top + mRowHeight, mLinePaint);
		canvas.drawLine(0, top + 2 * mRowHeight, w, top + 2 * mRowHeight, mLinePaint);
	}

	private void drawLabel(Canvas canvas, CharSequence label, int width, float centerY, TextPaint paint) {
		if (mSpannedText) {
			TextPaint layoutPaint = new TextPaint(paint);
			// The copied paint is set to left alignment because the layout's ALIGN_CENTER does the
			// centring across the padded width.
			layoutPaint.setTextAlign(Paint.Align.LEFT);
			// The width is kept at least 1 px so a very narrow view still gets a valid layout.
			StaticLayout layout = new StaticLayout(label, layoutPaint, Math.max(1, width - 2 * mPadding),
					Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
			canvas.save();
			canvas.translate(mPadding, centerY - layout.getHeight() / 2f);
			layout.draw(canvas);
			canvas.restore();
		} else {
			// ascent is negative, so subtracting the mean of descent and ascent moves the baseline
			// until the glyph box is centred on centerY.
			float baseline = centerY - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(label.toString(), width / 2f, baseline, paint);
		}
	}
}
