/*
 * Lets the user drag a page sideways and switch to the neighbouring page held by a ViewSwitcher.
 * Touches go through a GestureDetector whose listener forwards to doScroll and doFling. Once a
 * mostly horizontal drag starts, onInterceptTouchEvent takes the gesture, mViewStartX follows the
 * finger and dispatchDraw paints the neighbour beside this page. On release, a fling or a long
 * enough drag calls switchViews, which animates from the dragged offset and calls showNext;
 * shorter drags snap back. Subclasses prepare the neighbour in initNextView and may veto a
 * direction in scrollAllowed.
 */
package com.gardaza.controls;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

import com.gardaza.shared.Utils;

/**
 * Base class for a container that supports horizontal navigation between pages
 * You must implement initNextView() and viewSwitchInProgress(); scrollAllowed() may be overridden
 *
 */
public abstract class HScrollContainer extends ViewGroup {
	/**
	 * Drag distance beyond which releasing switches pages; onSizeChanged sets it to a seventh of
	 * the width, so 700 pixels gives 100.
	 */
	int mHorizontalSnapBackThreshold;
	int SCROLL_START_DISTANCE;
	private static final int MINIMUM_SNAP_VELOCITY = 2200;
	/**
	 * Static, so it is shared by every instance; it keeps doManualFling from starting a second
	 * switch while one call is running.
	 */
	static boolean flingInProgress = false;
	
	ScrollInterpolator mHScrollInterpolator;
	boolean mStartingScroll;
	/**
	 * Scroll distances summed since the gesture began; GestureDetector reports previous minus
	 * current position, so a finger moving left makes mScrollX positive.
	 */
	int mScrollX, mScrollY;
	
	boolean mHScrollActive;
	boolean mSwitchActive;
	boolean mHScrollCanNeverHappen;
	boolean mOnFlingCalled;
	ViewSwitcher mViewSwitcher;
	/**
	 * Horizontal offset of the drawn page; a positive value shifts the content left and puts the
	 * neighbour on the right.
	 */
	int mViewStartX;
	float mAnimationDistance;
	/**
	 * Sign of mViewStartX when the neighbour was last prepared, and 0 before that; a change of
	 * sign means the other neighbour must be set up.
	 */
	int mPreviousDirection;
	private GestureDetector mGestureDetector;
	
	public boolean isDoingNothing() {
		return !mHScrollActive && !mSwitchActive;
	}

	public HScrollContainer(ViewSwitcher viewSwitcher) {
		super(viewSwitcher.getContext());
		mViewSwitcher = viewSwitcher;
		mHScrollInterpolator = new ScrollInterpolator();
		SCROLL_START_DISTANCE = Utils.scale(getContext(), 10);
		mGestureDetector = new GestureDetector(getContext(),
				new HSwipeGestureListener());
	}

	/**
	 * Prevents horizontal swiping for the rest of the current touch gesture
	 */
	public void disableSwipeOnThisTouch() {
		mHScrollCanNeverHappen = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mHorizontalSnapBackThreshold = w / 7;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartingScroll = true;
			mHScrollActive = false;
			mSwitchActive = false;
			mHScrollCanNeverHappen = false;
			mOnFlingCalled = false;
			mGestureDetector.onTouchEvent(event);
			return false;
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(event);
			return false;
		// The detector's onScroll returns doScroll's result, so once a horizontal drag is active
		// this returns true and the rest of the gesture goes to onTouchEvent instead of the
		// children.
		case MotionEvent.ACTION_MOVE:
			return mGestureDetector.onTouchEvent(event);
		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(event);
			return false;
		}
		if (mGestureDetector.onTouchEvent(event)) return true;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(event);
			mHScrollActive = false;
			mViewStartX = 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			mGestureDetector.onTouchEvent(event);
			return true;
		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(event);
			if (mOnFlingCalled) return true;

			if (mHScrollActive) {
				mHScrollActive = false;
				// Dragged past the threshold without a fling, so the switch finishes from the
				// current offset toward the dragged side; otherwise the offset resets and the page
				// snaps back.
				if (Math.abs(mViewStartX) > mHorizontalSnapBackThreshold) {
					switchViews(mViewStartX > 0, mViewStartX,
							getMeasuredWidth(), 0.0f);
					mViewStartX = 0;
					return true;
				} else {
					mViewStartX = 0;
					invalidate();
				}
			}
			mViewStartX = 0;
			invalidate();
			return true;
		}
		if (mGestureDetector.onTouchEvent(event)) return true;
		return super.onTouchEvent(event);
	}

	// views are switched left right on horizontal scroll
	// initializes the next view
	private boolean initNextView(int distance) {
		// Zero also counts as left; a positive drag offset is passed negated, so it yields true.
		boolean nextViewLeft = (distance > 0) ? false : true;
		HScrollContainer nextView = (HScrollContainer) mViewSwitcher
				.getNextView();
		initNextView(nextView, nextViewLeft);
		return nextViewLeft;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(-mViewStartX, 0);
		super.dispatchDraw(canvas);
		if (mHScrollActive) {
			// The neighbour sits one full width to the right for a positive offset and to the left
			// otherwise, clipped to its own bounds.
			float translateFactor = mViewStartX > 0 ? getMeasuredWidth()
					: -getMeasuredWidth();
			canvas.translate(translateFactor, 0);
			canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight());
			HScrollContainer next = (HScrollContainer) mViewSwitcher
					.getNextView();
			next.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
							MeasureSpec.EXACTLY));
			next.layout(0, 0, next.getMeasuredWidth(), next.getMeasuredHeight());
			// Clearing the neighbour's drag state keeps its dispatchDraw from shifting it or
			// drawing a further neighbour.
			next.mHScrollActive = false;
			next.mViewStartX = 0;
			next.draw(canvas);
			canvas.translate(-translateFactor, 0);
		}
		canvas.restore();
	}

	protected abstract void initNextView(HScrollContainer nextView,
			boolean nextViewLeft);

	protected abstract void viewSwitchInProgress(boolean nextViewLeft);

	protected boolean scrollAllowed(boolean scrollTowardLeft) {
		return true;
	}

	private View switchViews(boolean nextViewLeft, float velocity,
			float displayWidth, float speedOfFling) {
		mAnimationDistance = (displayWidth - Math.abs(velocity));

		// part of the width already scrolled, the animation starts from there
		float hVelocityPercent = Math.abs(velocity) / (displayWidth);
		if (hVelocityPercent > 1)
			hVelocityPercent = 1;

		// Here velocity carries the drag offset in pixels. For example, width 700 and offset 350
		// give 0.5, so with nextViewLeft the incoming view slides from 0.5 to 0 of its width and
		// the outgoing view from -0.5 to -1, continuing from where the finger left them.
		float inFromXPercent = hVelocityPercent - 1.0f;
		float inToXPercent = 0.0f;

		float outFromXPercent = hVelocityPercent;
		float outToXPercent = 1.0f;

		// Which direction did they 'fling?'
		if (nextViewLeft) {
			inFromXPercent = 1.0f - hVelocityPercent;
			inToXPercent = 0.0f;
			outFromXPercent = -hVelocityPercent;
			outToXPercent = -1.0f;
		}

		viewSwitchInProgress(nextViewLeft);

		TranslateAnimation inAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, inFromXPercent,
				Animation.RELATIVE_TO_SELF, inToXPercent,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				0.0f);
		TranslateAnimation outAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, outFromXPercent,
				Animation.RELATIVE_TO_SELF, outToXPercent,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				0.0f);

		long duration = calculateDuration(displayWidth - Math.abs(velocity),
				displayWidth, speedOfFling);

		inAnim.setDuration(duration);
		inAnim.setInterpolator(mHScrollInterpolator);
		outAnim.setInterpolator(mHScrollInterpolator);
		outAnim.setDuration(duration);

		mViewSwitcher.setInAnimation(inAnim);
		mViewSwitcher.setOutAnimation(outAnim);

		View old = mViewSwitcher.getCurrentView();

		mViewSwitcher.showNext();

		return old;

	}

	private void cancelAnimation() {
		Animation inAnim = mViewSwitcher.getInAnimation();
		if (null != inAnim) {
			inAnim.scaleCurrentDuration(0.0f);
		}
		Animation outAnim = mViewSwitcher.getOutAnimation();
		if (null != outAnim) {
			outAnim.scaleCurrentDuration(0.0f);
		}
	}

	public void doManualFling(boolean toLeft) {
		if (flingInProgress) return;
		flingInProgress = true;
		try {
			if (scrollAllowed(toLeft)) {
				initNextView(toLeft ? -1 : 1);
				// 6600 is three times the minimum snap speed, so a manual switch is faster: with
				// offset 0 on a 700-pixel width it lasts 390 ms.
				switchViews(toLeft, mViewStartX, getMeasuredWidth(), 6600);
			}
		} catch (Exception ex) {
		}
		flingInProgress = false;
	}

	boolean doScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (mStartingScroll) {
			mStartingScroll = false;
			mScrollX = 0;
			mScrollY = 0;
		}
		mScrollX += distanceX;
		mScrollY += distanceY;
		if (!mHScrollActive) {
			float x = Math.abs(mScrollX);
			float y = Math.abs(mScrollY);
			// Horizontal scrolling starts only when sideways travel exceeds both the vertical
			// travel and SCROLL_START_DISTANCE while vertical travel stays under it; vertical
			// travel past that distance first locks it out for the gesture.
			if (!mHScrollCanNeverHappen && x > y && x > SCROLL_START_DISTANCE
					&& y < SCROLL_START_DISTANCE) {
				if (scrollAllowed(mScrollX > 0)) {
					mHScrollActive = true;
					mSwitchActive = true;
					mPreviousDirection = 0;
				}
			} else if (y > SCROLL_START_DISTANCE)
				mHScrollCanNeverHappen = true; // scrolling vertically |
		}
		if (mHScrollActive) {
			mViewStartX = mScrollX;
			if (mViewStartX != 0) {
				int direction = mViewStartX > 0 ? 1 : -1;
				// On a change of side, a disallowed new direction pins the offset to 0; otherwise
				// the neighbour for that side is prepared.
				if (direction != mPreviousDirection) {
					if (mPreviousDirection != 0
							&& !scrollAllowed(mViewStartX > 0))
						mViewStartX = 0;
					else {
						initNextView(-mViewStartX);
						mPreviousDirection = direction;
					}
				}
			}
			invalidate();
		}
		return mHScrollActive;
	}

	void doFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		cancelAnimation();
		mOnFlingCalled = true;
		if (mHScrollActive) {
			mHScrollActive = false;
			// The direction is the side for which the neighbour was last initialised, not the
			// sign of the velocity.
			boolean fromRightToLeft = mPreviousDirection > 0;
			switchViews(fromRightToLeft, mViewStartX, getMeasuredWidth(),
					velocityX);
			mViewStartX = 0;
		}
	}

	private long calculateDuration(float delta, float displayWidth,
			float speedOfFling) {
		// For example, 350 pixels left on a 700-pixel width gives an influence of sin(0) = 0 and a
		// distance of 350; 350 / 2200 s rounds to 159 ms, and six times that is 954 ms.
		float halfScreenSize = displayWidth / 2;
		float distance = halfScreenSize
				+ distanceInfluenceForSnapDuration(delta / displayWidth)
				* halfScreenSize;
		long duration = Math.round(Math.abs(distance
				/ Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(speedOfFling))) * 1000.f);

		return 6 * duration;
	}

	private float distanceInfluenceForSnapDuration(float f) {
		// Maps the remaining fraction 0..1 to the sine of -0.075π..0.075π, about -0.23..0.23, so
		// the timing distance stays between roughly 0.77 and 1.23 half-widths.
		f -= 0.5f;
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}

	private class ScrollInterpolator implements Interpolator {
		public ScrollInterpolator() {	}

		public float getInterpolation(float t) {
			t -= 1.0f;
			t = t * t * t * t * t + 1;

			// Once less than one pixel of mAnimationDistance remains, both animations are cut
			// short.
			if (((1.0f - t) * mAnimationDistance) < 1.0f)
				cancelAnimation();

			return t;
		}
	}

	class HSwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return doScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			doFling(e1, e2, velocityX, velocityY);
			return true;
		}
	}
}
