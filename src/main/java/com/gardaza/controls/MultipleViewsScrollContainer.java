/*
 * A ViewAnimator whose children can be dragged sideways, with a slide animation that snaps to the
 * neighbouring child. Touches go to a GestureDetector whose listener sends scrolls to doScroll and
 * flings to doFling. doScroll adds up the drag and, once a horizontal drag wins, sets
 * mHScrollActive and mViewStartX. dispatchDraw then shifts the current child and paints the
 * neighbour beside it. On release, onTouchEvent switches if the drag passed a seventh of the width
 * and otherwise snaps back, while a fling during an active drag always switches. switchViews
 * builds matching in/out animations that start from the dragged offset.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import com.gardaza.shared.Utils;

public class MultipleViewsScrollContainer extends ViewAnimator {
	/**
	 * Floor for the velocity used in calculateDuration; doManualFling passes three times this
	 * value.
	 */
	private final static int 			MINIMUM_SNAP_VELOCITY	= 2200;
	/**
	 * Set on ACTION_DOWN so the first doScroll of a gesture resets the accumulated distances.
	 */
	boolean								mStartingScroll;
	/**
	 * Drag distance needed to switch on release; set in onSizeChanged.
	 */
	int									mHorizontalSnapBackThreshold;
	/**
	 * Sum of GestureDetector scroll distances since the gesture began. A positive value means the
	 * finger moved left, which reveals the next child.
	 */
	int									mScrollX;
	int									mScrollY;
	/**
	 * Horizontal offset of everything drawn in dispatchDraw; zero when no drag is shown.
	 */
	int									mViewStartX;
	  /**
	   * Set by doFling so the following ACTION_UP returns early instead of snapping again.
	   */
	  boolean mOnFlingCalled;
	boolean								mHScrollActive;
	boolean								mHScrollCanNeverHappen; // the user scrolled vertically first
	/**
	 * Sign of the side last passed to initNextView; 0 right after a horizontal drag starts.
	 */
	int									mPreviousDirection;

	
	ScrollInterpolator 					mHScrollInterpolator;
	/**
	 * Pixels left to travel in the current switch; the interpolator ends both animations when
	 * under one pixel remains.
	 */
	float								mAnimationDistance;
 	private GestureDetector 			mGestureDetector;
 	boolean								mSwipeEnabled = true;
 	
 	/**
 	 * Hook called before a neighbour is revealed: true for the child after the current one, false
 	 * for the one before. It does nothing here.
 	 */
 	protected void initNextView(boolean next)
 	{
 		
 	}
 	
 	public void setSwipeEnabled(boolean enabled)
 	{
 		mSwipeEnabled = enabled;
 	}
 	
	public MultipleViewsScrollContainer(Context context)
	{		
 		super(context);
 		
 		mHScrollInterpolator = new ScrollInterpolator();
 		
 		SCROLL_START_DISTANCE = Utils.scale(getContext(), 10);
 		
 		// disable the first view in animation
		this.setAnimateFirstView(false);

 		mGestureDetector = new GestureDetector(getContext(), new HSwipeGestureListener());
 	}

 	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
 	{
 		// For example, a width of 700 gives a threshold of 100 pixels.
 		mHorizontalSnapBackThreshold = w / 7;
 		super.onSizeChanged(w, h, oldw, oldh);
 	}
 	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// DOWN resets the per-gesture state and is never intercepted, so children still receive
		// it. MOVE is intercepted only when the detector reports an active horizontal scroll. UP
		// and CANCEL are only fed to the detector.
		final int action = ev.getAction();
		switch (action) {
	        case MotionEvent.ACTION_DOWN:
			{
				mStartingScroll = true;
					mHScrollActive = false;
					mHScrollCanNeverHappen = false;
 					mOnFlingCalled = false;

 				// The detector must see the DOWN to measure later scroll distances.
 				mGestureDetector.onTouchEvent(ev);
				return false;
			}

	        case MotionEvent.ACTION_MOVE:
			{
 				return mGestureDetector.onTouchEvent(ev);
			}
	        case MotionEvent.ACTION_UP:
	        {
 				mGestureDetector.onTouchEvent(ev);
 				return false;
	        }
            case MotionEvent.ACTION_CANCEL:
            {
 				mGestureDetector.onTouchEvent(ev);
 				return false;
            }
	    } 

 		if (mGestureDetector.onTouchEvent(ev))
 			return true;

 		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
 		switch (action) {
            case MotionEvent.ACTION_UP:
            {
 				// Feeding the detector first lets a fling reach doFling before the snap decision
 				// below is made.
 				mGestureDetector.onTouchEvent(event);
				if (mOnFlingCalled)
				{
					return true;
				}
				if (mHScrollActive)
				{
					mHScrollActive = false;
					// With threshold 100 and mViewStartX 150, this switches to the next child,
					// provided that child exists.
					if (Math.abs(mViewStartX) > mHorizontalSnapBackThreshold && scrollAllowed(mViewStartX > 0))
					{
 						// A velocity of 0 makes calculateDuration fall back to
 						// MINIMUM_SNAP_VELOCITY.
 						switchViews(mViewStartX > 0, mViewStartX, this.getMeasuredWidth(), 0);
						mViewStartX = 0;
						return true;
 					}
					else
					{
					 	mViewStartX = 0;
						this.invalidate();
					}
 					
				}
 				
				mViewStartX = 0;
				this.invalidate();
				return true;
             }
            case MotionEvent.ACTION_MOVE:
 				mGestureDetector.onTouchEvent(event);
 				return true;
 				
            case MotionEvent.ACTION_CANCEL:
 				mGestureDetector.onTouchEvent(event);
 				return true;
            default:
 				if (mGestureDetector.onTouchEvent(event))
 					return true;
 	 			break;		            
 				
        }
		
		return super.onTouchEvent(event);
	}
	
	private boolean initNextView(int xChange)
	{
		// A zero or negative change means next. Callers pass -mViewStartX, so dragging left
		// selects the next child.
		boolean next = xChange > 0 ? false : true;
		initNextView(next);
		return next;
	}
	
	private View getNextView(boolean next)
	{
		int displayed = getDisplayedChild();
		if (next)
			displayed++;
		else
			displayed--;
		// Valid neighbour indexes are 0 to childCount - 1; anything else yields null, and
		// scrolling that way is refused.
		if (displayed < 0 || displayed >= this.getChildCount())
			return null;
		
		return this.getChildAt(displayed);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The content is shifted left by mViewStartX. While dragging, the neighbour is measured
		// and laid out at the container's size on every frame and drawn directly, one width away
		// on the revealed side.
		canvas.save();
		canvas.translate(-mViewStartX, 0);
		super.dispatchDraw(canvas);
		
		if (mHScrollActive)
		{
			// For example, with mViewStartX 150 and width 700, the content sits at -150 and the
			// next child at 550.
			float startSide = mViewStartX > 0 ? this.getMeasuredWidth() :  -this.getMeasuredWidth();
			canvas.translate(startSide, 0);
			canvas.clipRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
			View next = getNextView(mViewStartX > 0);
			if (next != null)
			{
				next.measure(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
				next.layout(0, 0, next.getMeasuredWidth(), next.getMeasuredHeight());
				next.draw(canvas);
			}
			canvas.translate(-startSide, 0);
		}
		canvas.restore();
	}
	
	/**
	 * With a start of 150 and an end of 700, fromXPercent is about 0.214. For next, the old child
	 * animates from -0.214 to -1 and the new one from 0.786 to 0, so the motion continues from
	 * where the finger left it.
	 */
	private View switchViews(boolean next, float xStartPoint, float xEndPoint, float velocityX) {

		mAnimationDistance = xEndPoint - Math.abs(xStartPoint);
		
		float fromXPercent = Math.abs(xStartPoint) / xEndPoint;
		// Clamps the value when the drag went past a full width.
		if(fromXPercent > 1.0f)
			fromXPercent = 1.0f;
		
		float outFromX = 0;
		float outToX = 0; 
		float inFromX = 0;
		if (next)
		{
			outFromX = -fromXPercent;
			outToX = -1;
			inFromX = 1 - fromXPercent;
		}
		else
		{
			outFromX = fromXPercent;
			outToX = 1;
			inFromX = fromXPercent - 1;
		}
		TranslateAnimation inAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, inFromX, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		TranslateAnimation outAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, outFromX, Animation.RELATIVE_TO_SELF, outToX,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		
		long duration = calculateDuration(xEndPoint - Math.abs(xStartPoint), xEndPoint, velocityX);
		
		inAnimation.setDuration(duration);
		inAnimation.setInterpolator(mHScrollInterpolator);   
		outAnimation.setInterpolator(mHScrollInterpolator);
		outAnimation.setDuration(duration);
		this.setInAnimation(inAnimation);
		this.setOutAnimation(outAnimation);

		final View oldView = this.getCurrentView();
		if (next)
		{
			// onViewSwitched receives the target index before showNext or showPrevious changes the
			// displayed child.
			onViewSwitched(getDisplayedChild() + 1);
			this.showNext();
		}
		else
		{
			onViewSwitched(getDisplayedChild() - 1);
			this.showPrevious();
	    }

		return oldView;
	}

 	protected void onViewSwitched(int index)
 	{
 		
 	}
 	
	/**
	 * Returns whether a horizontal scroll is active; onInterceptTouchEvent uses this to decide
	 * whether to take the gesture. Activation needs dx above dy, dx past SCROLL_START_DISTANCE, dy
	 * below it, and no earlier vertical lockout.
	 */
	boolean doScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		bool_scroll: 
		{
			if (mStartingScroll)
			{
				mStartingScroll = false;
				
				mScrollX = 0;
				mScrollY = 0;
			}

			mScrollX += distanceX;
			mScrollY += distanceY;
			
	    	float dx = Math.abs(mScrollX);
	    	float dy = Math.abs(mScrollY);

	    	// the following code will process the scrolling....
 			if (!mHScrollActive)
 			{
				if (dx > dy && !mHScrollCanNeverHappen && dx > SCROLL_START_DISTANCE && dy < SCROLL_START_DISTANCE)
 				{
 					if (scrollAllowed(mScrollX > 0))
 					{
						mHScrollActive = true;
						mPreviousDirection = 0;
 					}
					// Skips the vertical lockout check even when scrollAllowed refused the drag.
					break bool_scroll;
 				}

	    		if (dy > SCROLL_START_DISTANCE)
	    		{
	    			// Once vertical travel passes the start distance, horizontal scrolling stays
	    			// off until the next ACTION_DOWN.
	    			mHScrollCanNeverHappen = true;
	    		}
 			}
		}
 			
		if (mHScrollActive) {
        	mViewStartX = mScrollX;

        	// check if this is the opposite view.
        	if (mScrollX != 0) 
        	{
        		int direction = mScrollX > 0 ? 1 : -1;
        		// initNextView runs on the first active frame and again whenever the drag crosses
        		// to the other side, but only if a neighbour exists there.
        		if (direction != mPreviousDirection && (mPreviousDirection == 0 || scrollAllowed(mScrollX > 0)))
        		{
        			initNextView(-mViewStartX);
            		mPreviousDirection = direction;
        		}
        	}

        	invalidate();
		}
		
		return mHScrollActive;
	}
	
	/**
	 * False when swiping is disabled or the requested neighbour is outside the child range.
	 */
	private boolean scrollAllowed(boolean next)
	{
		if (!mSwipeEnabled)
			return false;
		
		return getNextView(next) != null ? true : false;
	}
	
	private void cancelAnimation()
	{
		// Scaling the duration to zero makes a running animation finish on its next frame.
		Animation myAnim = getInAnimation();
		if (myAnim != null)
			myAnim.scaleCurrentDuration(0);
		
		myAnim = getOutAnimation();
		if (myAnim != null)
			myAnim.scaleCurrentDuration(0);
	}
	
	public void doManualFling(boolean next)
	{
		this.initNextView(next ? -1 : 1);
		// Uses the current mViewStartX, which is 0 when no drag is in progress, so the animation
		// covers a full width.
		this.switchViews(next, mViewStartX, this.getMeasuredWidth(), MINIMUM_SNAP_VELOCITY * 3);
	}
	
	/**
	 * Marks the gesture as flung even when no horizontal scroll is active; in that case nothing
	 * switches.
	 */
	void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
 		cancelAnimation();
 		mOnFlingCalled = true;
 		if (mHScrollActive) 
 		{
 			mHScrollActive = false;
 			// Direction is the side for which the neighbour was last initialised.
 			boolean next = mPreviousDirection > 0;
			switchViews(next, mViewStartX, this.getMeasuredWidth(), velocityX);
			mViewStartX = 0;
			return;
		}
 	}
 	


	/**
	 * Pixel distance a drag must exceed before it counts as horizontal or vertical; set in the
	 * constructor.
	 */
	int SCROLL_START_DISTANCE;
	  
	class HSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
			return doScroll(e1,e2,distanceX,distanceY);
		}
		
	    // event when user lifts his finger
	    @Override
	    public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX,
	            final float velocityY) {
	    	doFling(e1, e2,velocityX, velocityY);
	        return true;
	    }
	}
	
	/**
	 * Quintic ease-out, (t-1)^5 + 1: at t = 0.5 it returns 0.96875. It cancels both animations
	 * once (1 - factor) times mAnimationDistance drops below one pixel.
	 */
	private class ScrollInterpolator implements Interpolator
	{
        @Override
        public float getInterpolation(float t)
        {
            t -= 1.0f;
            float factor = t * t * t * t * t + 1.0f;
            if (((1 - factor) * mAnimationDistance) < 1.0f)
            	cancelAnimation();
            
            return factor; 
        }
    }
	
	/**
	 * Example: width 700 and 550 to cover give a ratio of 0.786 and an influence of about 0.134,
	 * so the distance is about 397. At the floor velocity of 2200 this gives 6 * round(180.4) =
	 * 1080 ms.
	 */
	private long calculateDuration(float distanceToCover, float width, float velocity) {
		
		float duration = 0;
		
		float halfWidth = width / 2;
		float distanceRatio = distanceToCover / width;
		float influence = distanceInfluenceForSnapDuration(distanceRatio);
		float distance = halfWidth + halfWidth * influence;

		velocity = Math.abs(velocity);
		velocity = Math.max(MINIMUM_SNAP_VELOCITY, velocity);
		duration = 6 * Math.round(1000 * Math.abs(distance / velocity));
		
		return (long)duration;
	}


	/**
	 * Maps a ratio of 0 to 1 onto the sine of about -0.236 to 0.236 radians, giving an influence
	 * of roughly ±0.23.
	 */
	private float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values about 0.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}
}
