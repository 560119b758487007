/*
 * Draws a wrapped drawable in the top-right corner of a square of side mPaddedSize, and reports
 * that square as its intrinsic size so a container reserves room for it. Positions are computed
 * from the canvas origin, not from getBounds().
 */
package com.gardaza.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TopRightBadgeDrawable extends Drawable
{
	Drawable mDrawable;
	int mSize;
	int mPaddedSize;

	public TopRightBadgeDrawable(Drawable drawable, int size, int paddedSize)
	{
		mDrawable = drawable;
		mSize = size;
		mPaddedSize = paddedSize;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (mDrawable != null)
		{
			// Set bounds
			int padding = 0;
			// A narrower inner drawable is centred in the mSize box: with size 24 and intrinsic
			// width 16, padding is 4 and its bounds become (paddedSize - 20, 4, paddedSize - 4,
			// 20).
			if (mDrawable.getIntrinsicWidth() < mSize)
				padding = (mSize - mDrawable.getIntrinsicWidth()) / 2;
			mDrawable.setBounds(mPaddedSize - mSize + padding, padding, mPaddedSize - padding, mSize - padding);
			// Draw
			mDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}
	@Override
	public int getIntrinsicWidth()
	{ return mPaddedSize; }

	@Override
	public int getIntrinsicHeight()
	{ return mPaddedSize; }
}
