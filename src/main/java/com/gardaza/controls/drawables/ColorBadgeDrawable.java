/*
 * Fills a square half the drawable's size with one color, placed within a size-by-size square at
 * the canvas origin according to a Gravity value, which is centered by default.
 */
package com.gardaza.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class ColorBadgeDrawable extends Drawable
{
   Paint mColor;
   int mSize;
   int mGravity;

   public ColorBadgeDrawable(int color, int size) {
      mColor = new Paint();
      mColor.setColor(color);
      mSize = size;
      mGravity = Gravity.CENTER;
   }

   /**
    * Returns this so it can be chained after the constructor.
    */
   public ColorBadgeDrawable setGravity(int gravity) {
      mGravity = gravity;
      return this;
   }
   
   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
   }

   @Override
   public int getOpacity() {
      return PixelFormat.UNKNOWN;
   }

   @Override
   public int getIntrinsicWidth() {
         return mSize;
   }

   @Override
   public int getIntrinsicHeight() {
      return mSize;
   }
   
   /**
    * Only RIGHT, CENTER_HORIZONTAL, BOTTOM and CENTER_VERTICAL move the square; any other gravity
    * leaves it at the top-left. Example: size 20 gives a 10-pixel square at x 10 to 20 for RIGHT,
    * 5 to 15 for centered, else 0 to 10; the bounds are not used.
    */
   @Override
   public void draw(Canvas canvas) {
      int sq = mSize/2;
      
      int xm = 0;
      if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) xm = sq;
      else if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) xm = sq/2;
      int ym = 0;
      if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ym = sq; 
      else if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) ym = sq/2;
      
      canvas.drawRect(xm, ym, xm + sq , ym + sq, mColor);
   }
}
