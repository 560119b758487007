/*
 * Feeds every touch event to a pinch detector and a gesture detector, which call zoomTo and panBy
 * of the base view.
 */
package com.gardaza.controls.imagezoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase driven by touch: pinch to zoom, drag to pan, double tap to zoom in on the
 * tapped point (or back out to the fit).
 */
public class ImageViewTouch extends ImageViewTouchBase {

	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the scroll and double tap that
				// follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags are ignored mid-pinch so scaling doesn't also pan.
				if (mScaleDetector.isInProgress())
					return false;
				// Scroll distances are the old position minus the new one, hence the negation.
				panBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// When zoomed in, this returns to the fit; otherwise it zooms 2.5 times, e.g. 1
				// becomes 2.5, capped at MAX_ZOOM.
				zoomTo(getScale() > 1f ? 1f : Math.min(MAX_ZOOM, getScale() * 2.5f), e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
