/*
 * Draws a wrapped drawable inside a square of fixed size at the canvas origin, centering it at its
 * own intrinsic size, or stretching it to the whole square when it is wider than the square. A
 * color filter set on this drawable is kept and applied to the wrapped one at draw time; a null
 * wrapped drawable draws nothing.
 */
package com.gardaza.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class PaddedDrawable extends Drawable {

	Drawable mDrawable;
	int mSize;
	ColorFilter mColorFilter;
	
	public PaddedDrawable(Drawable drawable, int size) {
		mDrawable = drawable;
		mColorFilter = null;
		mSize = size;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (mDrawable != null) {
			if (mColorFilter != null) mDrawable.setColorFilter(mColorFilter);
			// Only width is compared, so a narrow but tall drawable is centered and may overflow
			// the square vertically.
			if (mDrawable.getIntrinsicWidth() > mSize) {
				mDrawable.setBounds(0, 0, mSize, mSize);
			} else {
				// Example: size 32 and a 20-by-16 drawable give left 6, right 26, top 8, bottom
				// 24.
				int left	= (mSize - mDrawable.getIntrinsicWidth() )/2;
				int right	= (mSize + mDrawable.getIntrinsicWidth() )/2;
				int top		= (mSize - mDrawable.getIntrinsicHeight())/2;
				int bottom	= (mSize + mDrawable.getIntrinsicHeight())/2;
				mDrawable.setBounds(left, top, right, bottom);
			}
			mDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	public int getIntrinsicWidth() {
		return mSize;
	}
	
	public int getIntrinsicHeight() {
		return mSize;
	}

}
