/*
 * Draws a wrapped drawable at the canvas origin scaled by a fixed factor, and reports the scaled
 * sizes as its own. Sizes are truncated to ints, so a 24-pixel icon at 0.75 reports and draws 18
 * pixels. The icon goes through FilteredDrawable, so a color filter set here is kept and applied
 * on each draw.
 */
package com.gardaza.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SimpleScaleDrawable extends Drawable
{
   FilteredDrawable mIcon;
   float mScale;

   public SimpleScaleDrawable(Drawable icon, float scale) {
      mIcon = new FilteredDrawable(icon);
      mScale = scale;
   }

   @Override
   public void draw(Canvas canvas) {
      mIcon.setBounds(0, 0, (int)(mIcon.getIntrinsicWidth()*mScale), (int)(mIcon.getIntrinsicHeight()*mScale));
      mIcon.draw(canvas);
   }

   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
      mIcon.setColorFilter(cf);
   }

   @Override
   public int getOpacity() {
      return PixelFormat.UNKNOWN;
   }

   @Override
   public int getIntrinsicWidth() {
      return (int)(mIcon == null ? 0 : (mIcon.getIntrinsicWidth()*mScale));
   }

   @Override
   public int getIntrinsicHeight() {
      return (int)(mIcon == null ? 0 : (mIcon.getIntrinsicHeight()*mScale));
   }
}
