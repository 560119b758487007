package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

/**
 * The draggable bar between two resizable areas. It draws a separator line (and a trigger handle
 * when one is set) and reports drags to its TrackingListener as pixel offsets from the start.
 * The parent measures it with its own specs and lays it out centred on the split line.
 */
public class DividerView extends View {

	public static enum Orientation { VERTICAL, HORIZONTAL };

	public interface TrackingListener {
		public void trackingStart();

		/**
		 * delta is the distance in pixels the finger moved along the split axis since the start.
		 */
		public void trackingContinue(int delta);

		public void trackingFinish();
	}

	Orientation mOrientation;
	TrackingListener mListener;
	boolean mTracking;
	float mStartPos;
	int mThickness;
	Paint mLinePaint;
	Drawable mTrigger;
	Drawable mTriggerOver;
	Rect mTriggerRect = new Rect();

	public DividerView(Context context, Orientation orientation, TrackingListener listener) {
		super(context);
		mOrientation = orientation;
		mListener = listener;
		mThickness = Utils.scale(context, 24);
		mLinePaint = new Paint();
		mLinePaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
		mLinePaint.setStrokeWidth(Math.max(1, Utils.scale(context, 1)));
	}

	/**
	 * The handle drawn in the middle of the bar; overId is drawn instead while dragging. Only a
	 * touch on the handle starts a drag once it is set.
	 */
	public void setTriggerDrawable(int resId, int overId) {
		mTrigger = getResources().getDrawable(resId);
		mTriggerOver = getResources().getDrawable(overId);
		int size = (mOrientation == Orientation.VERTICAL) ? mTrigger.getIntrinsicWidth() : mTrigger.getIntrinsicHeight();
		if (size > 0)
			mThickness = size;
		requestLayout();
		invalidate();
	}

	public boolean isTracking() {
		return mTracking;
	}

	/**
	 * Subclasses may forbid dragging.
	 */
	protected boolean trackingAllowed() {
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == Orientation.VERTICAL)
			setMeasuredDimension(mThickness, MeasureSpec.getSize(heightMeasureSpec));
		else
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mThickness);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (mOrientation == Orientation.VERTICAL)
			canvas.drawLine(w / 2f, 0, w / 2f, h, mLinePaint);
		else
			canvas.drawLine(0, h / 2f, w, h / 2f, mLinePaint);

		Drawable trigger = mTracking ? mTriggerOver : mTrigger;
		if (trigger != null) {
			int tw = Math.min(w, trigger.getIntrinsicWidth() > 0 ? trigger.getIntrinsicWidth() : w);
			int th = Math.min(h, trigger.getIntrinsicHeight() > 0 ? trigger.getIntrinsicHeight() : h);
			mTriggerRect.set((w - tw) / 2, (h - th) / 2, (w + tw) / 2, (h + th) / 2);
			trigger.setBounds(mTriggerRect);
			trigger.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float pos = (mOrientation == Orientation.VERTICAL) ? event.getRawX() : event.getRawY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!trackingAllowed())
				return false;
			if (mTrigger != null && !mTriggerRect.contains((int) event.getX(), (int) event.getY()))
				return false;
			mTracking = true;
			mStartPos = pos;
			getParent().requestDisallowInterceptTouchEvent(true);
			mListener.trackingStart();
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mTracking)
				mListener.trackingContinue((int) (pos - mStartPos));
			return mTracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTracking) {
				mTracking = false;
				mListener.trackingFinish();
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
