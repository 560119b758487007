/*
 * Wraps another drawable and keeps its own color filter and alpha, applying both to the wrapped
 * drawable just before each draw. Size queries are passed through to the wrapped drawable, and
 * bounds set on the wrapper are set on both. The two color constructors tint the drawable with
 * SRC_IN, keeping its shape and replacing its color.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FilteredDrawable extends Drawable {
	public Drawable mDrawable;
	ColorFilter mCf;
	int mAlpha;
	
	public FilteredDrawable(Context ctx, int resId) {
		mDrawable = ctx.getResources().getDrawable(resId);
		mCf = null;
		mAlpha = 255;
	}
	public FilteredDrawable(Drawable drawable) {
		mDrawable = drawable;
		mCf = null;
		mAlpha = 255;
	}
	
	public FilteredDrawable(Context ctx, int resId, int color) {
		this(ctx, resId);
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	public FilteredDrawable(Drawable drawable, int color) {
		this(drawable);
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Filter and alpha are set again before every draw, so anything set on the wrapped drawable
	 * since then is overwritten with this wrapper's values; a null filter clears any filter.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (mCf != null) {
			mDrawable.setColorFilter(mCf);
		} else {
			mDrawable.setColorFilter(null);
		}
		mDrawable.setAlpha(mAlpha);
		mDrawable.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mCf = cf;
		mDrawable.setColorFilter(cf);
	}
	
	/**
	 * Builds a PorterDuff filter and keeps it, so later draws reapply it.
	 */
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		mCf = new PorterDuffColorFilter(color, mode);
		mDrawable.setColorFilter(mCf);
	}
	
	public ColorFilter getColorFilter() {
		return mCf;
	}
	
	
	// intrinsic properties
	
	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}
	
   @Override
   public int getMinimumHeight() {
      return mDrawable.getMinimumHeight();
   }
   
   @Override
   public int getMinimumWidth() {
      return mDrawable.getMinimumWidth();
   }
	
	// set boxes

	public void setBounds(int left, int top, int right, int bottom) {
		mDrawable.setBounds(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
	}
	
	public void setBounds(Rect bounds) {
		mDrawable.setBounds(bounds);
		super.setBounds(bounds);
	}
}
