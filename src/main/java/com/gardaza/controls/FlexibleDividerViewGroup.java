package com.gardaza.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.gardaza.shared.Utils;

import junit.framework.Assert;

public class FlexibleDividerViewGroup extends ViewGroup {
	public static final float SNAP_RATIO = 0.02f;
	public static enum Orientation { LEFT_RIGHT, TOP_BOTTOM };
	Orientation mOrientation;
	float mRatio;
	float mMinRatio;
	float mMaxRatio;
	View[] mViews;
	float mStartRatio;
	boolean mLiveLayout;
	boolean mTrackingAllowed = false;
	protected DividerView mDivider;

	/**
	 * Returns the divider view
	 */
	public DividerView getDivider() {
		return mDivider;
	}
	
	public float getRatio() {
		return mRatio;
	}
	
	/**
	 * Constructor, call the init() function after instantiating the object
	 */
	public FlexibleDividerViewGroup(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(Utils.fillLayout());
		mLiveLayout = false;
		mTrackingAllowed = true;
	}
	
	public void setTrackingAllowed(boolean allowed) {
		mTrackingAllowed = allowed;
	}
	
	/**
	 * Initialize the customization part of the group
	 * 
	 * views -- the two views to be added
	 * 
	 * orientation -- display style, ex. TOP_BOTTOM if element 1 should 
	 *   be on the top half of the screen 
	 *   
	 * ratio -- the initial layout's ratio parameter
	 * 
	 * minRatio, maxRatio -- allowable range of ratio values
	 * 
	 * You must call this function before adding the object to the display list.
	 */
	public void init(View[] views, Orientation orientation, float ratio, 
			float minRatio, float maxRatio) {
		// Preconditions: exactly two views and 0 <= minRatio <= maxRatio <= 1. The initial ratio
		// is not checked but clamped below.
		Assert.assertEquals(views.length, 2);
		Assert.assertTrue(minRatio >= 0 && minRatio <= 1);
		Assert.assertTrue(maxRatio >= 0 && maxRatio <= 1);
		Assert.assertTrue(minRatio <= maxRatio);
		mViews = views;
		mOrientation = orientation;
		mRatio = ratio;
		mMinRatio = minRatio;
		mMaxRatio = maxRatio;
		normalizeRatio();
				
		// The two views are added before the divider, so they take child indexes 0 and 1 and the
		// divider is drawn over them.
		for (View v : mViews) {
			addView(v);
		}
		mDivider = new DividerView(getContext(), 
				(mOrientation == Orientation.LEFT_RIGHT) ?
						DividerView.Orientation.VERTICAL : DividerView.Orientation.HORIZONTAL, 
				new DividerView.TrackingListener() {
			@Override public void trackingStart() { 
				mStartRatio = mRatio;
				trackingStarted();
			}
	
			@Override public void trackingContinue(int delta) { 
				// Converts the drag offset in pixels into a ratio change along the split axis.
				// Example: start 0.5, delta 100, width 1000 gives 0.6.
				mRatio = mStartRatio + (float)delta 
					/ ((mOrientation == Orientation.LEFT_RIGHT) ?  getMeasuredWidth() :
						getMeasuredHeight());
				// Snapping applies only when the range reaches an edge. A ratio of 0.98 or more
				// jumps to 1.0 and one of 0.02 or less to 0.0, so a view can be collapsed
				// completely.
				if (mMaxRatio == 1.0f && mRatio >= mMaxRatio - SNAP_RATIO) 
					mRatio = mMaxRatio;
				if(mMinRatio == 0.0f && mRatio <= mMinRatio + SNAP_RATIO)
					mRatio = mMinRatio;
				
				normalizeRatio();
				requestLayout();
				if (!mLiveLayout)
					invalidate();
			}
			
			@Override public void trackingFinish() { 
				// Subclasses are notified only when the drag actually changed the ratio.
				if (mRatio != mStartRatio) trackingFinished();
				boolean allowed = mTrackingAllowed;
				setRatio(mRatio);
				setTrackingAllowed(allowed);
				
			} 
			
		}) {
			@Override protected boolean trackingAllowed() { 
				return mTrackingAllowed; 
			} 
		};
		// With no room to move, the divider is hidden.
		mDivider.setVisibility((mMinRatio == mMaxRatio) ? GONE : VISIBLE);
		addView(mDivider);
		setWillNotDraw(false);
	}
	
	/**
	 * Set the ratio field of the view group
	 * @param ratio
	 */
	public void setRatio(float ratio) {
		mRatio = ratio;
		normalizeRatio(); // ensure ratio is in [mMinRatio, mMaxRatio]
		// Dragging stays disabled after this call until setTrackingAllowed(true) is called. The
		// call at the end of a drag keeps the previous tracking setting.
		setTrackingAllowed(false);
		requestLayout();
	}
	
	public boolean setMinMaxRatio(float minRatio, float maxRatio) {
		// Returns false and skips relayout when the range is unchanged.
		if ((minRatio == mMinRatio) && (maxRatio == mMaxRatio)) {
			return false;
		}
		mMinRatio = minRatio;
		mMaxRatio = maxRatio;
		mDivider.setVisibility((minRatio == maxRatio) ? GONE : VISIBLE);
		normalizeRatio(); // ensure ratio is in new range [mMinRatio, mMaxRatio]
		requestLayout();
		return true;
	}
	
	/**
	 * Ensure mRatio is in [mMinRatio, mMaxRatio]
	 */
	protected void normalizeRatio() {
		if (mRatio < mMinRatio) mRatio = mMinRatio;
		if (mRatio > mMaxRatio) mRatio = mMaxRatio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// While the divider is dragged without live layout, the children keep their previous sizes
		// and only the divider is placed anew in onLayout.
		if (!mDivider.isTracking() || mLiveLayout) {
			int[] widths = new int[2], heights = new int[2];
			// The first view gets the truncated share and the second gets the rest, so the two
			// always add up to the full size. Example: height 801, ratio 0.5 gives 400 and 401.
			heights[0] = (mOrientation == Orientation.TOP_BOTTOM) ? 
					(int)(height * mRatio) : height;
			widths[0] = (mOrientation == Orientation.TOP_BOTTOM) ?
					width : (int)(width * mRatio);
			heights[1] = (mOrientation == Orientation.TOP_BOTTOM) ?
					(height - heights[0]) : height;
			widths[1] = (mOrientation == Orientation.TOP_BOTTOM) ?
					width : (width - widths[0]);
			for(int i = 0; i < mViews.length; i++) {                                                                                                                                        
				if(mViews[i] != null) {
					try {
						mViews[i].measure(
							MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heights[i], MeasureSpec.EXACTLY));
					} catch(Exception ex) {
						Log.e("PIA3", "FlexibleDividerViewGroup.onMeasure()", ex);
					}
				}
			}
			mDivider.measure(widthMeasureSpec, heightMeasureSpec);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mDivider.isTracking() || mLiveLayout) {
			int x = 0, y = 0;
			for (View v : mViews) {
				try {
					v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
				} catch (Exception e) { }
				if (mOrientation == Orientation.LEFT_RIGHT) x += v.getMeasuredWidth();
				else y += v.getMeasuredHeight();
			}
		}
		if (mOrientation == Orientation.LEFT_RIGHT) {
			// Centres the divider on the split line, half its thickness on each side.
			mDivider.layout((int)(getMeasuredWidth()*mRatio) - mDivider.getMeasuredWidth()/2, 0, 
					(int)(getMeasuredWidth()*mRatio) + mDivider.getMeasuredWidth()/2, getMeasuredHeight());
		} else {
			mDivider.layout(0, (int)(getMeasuredHeight()*mRatio) - mDivider.getMeasuredHeight()/2, 
					getMeasuredWidth(), (int)(getMeasuredHeight()*mRatio) + mDivider.getMeasuredHeight()/2);
		}
	}
	
	protected void trackingStarted() { }
	protected void trackingFinished() { }	
}
