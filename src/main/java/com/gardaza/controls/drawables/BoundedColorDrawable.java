/*
 * Fills exactly its bounds with one colour; alpha and colour filter go to its single Paint and
 * trigger a redraw.
 */
package com.gardaza.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A solid colour that fills only its bounds, not the whole canvas clip.
 */
public class BoundedColorDrawable extends Drawable {

	Paint mPaint = new Paint();

	public BoundedColorDrawable(int color) {
		mPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reports translucent because the colour or alpha that was set may not be opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
