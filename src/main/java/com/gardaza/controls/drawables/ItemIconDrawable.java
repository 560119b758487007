/*
 * Draws a single icon scaled by a factor at the canvas origin, with an extra horizontal margin
 * counted into the intrinsic width. With left alignment the icon starts at x 0 and the margin
 * trails; otherwise the icon starts after the margin. Setters return this so they can be chained
 * after the constructor.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.gardaza.shared.Utils;

public class ItemIconDrawable extends Drawable
{
   FilteredDrawable mIcon;
   Context mCtx;
   int mXMargin;
   float mScale;
   boolean mLeftAlign;

   public ItemIconDrawable(Context ctx) {
      this(ctx, 1f);
   }

   public ItemIconDrawable(Context ctx, float scale) {
      // Keeps the application context so later setIcon calls can load resources.
      mCtx = ctx.getApplicationContext();
      mXMargin = (int)(scale * Utils.scale(ctx, 5));
      mLeftAlign = true;
      mScale = scale;
   }

   /**
    * setIcon or setDrawable must be called before draw; until then sizes report 0.
    */
   public ItemIconDrawable setIcon(int resId) {
      mIcon = new FilteredDrawable(mCtx, resId);
      return this;
   }

   public ItemIconDrawable setDrawable(Drawable d) {
      mIcon = new FilteredDrawable(d);
      return this;
   }

   public ItemIconDrawable setLeftAlign(boolean left) {
      mLeftAlign = left;
      return this;
   }

   public ItemIconDrawable setMargin(int margin) {
      mXMargin = margin;
      return this;
   }

   @Override
   public void draw(Canvas canvas) {
      // Bounds of this drawable are not used; the icon is placed from the origin.
      int x = (mLeftAlign ? 0 : mXMargin);
      mIcon.setBounds(x, 0, x + (int)(mIcon.getIntrinsicWidth()*mScale), (int)(mIcon.getIntrinsicHeight()*mScale));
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
      // Example: icon 24 wide, scale 1.5 and margin 7 give 36 + 7 = 43; the scaled part is
      // truncated to an int before the margin is added.
      return (mIcon == null ? 0 : (int)(mIcon.getIntrinsicWidth()*mScale) + mXMargin);
   }

   @Override
   public int getIntrinsicHeight() {
      return (mIcon == null ? 0 : (int)(mIcon.getIntrinsicHeight()*mScale));
   }

}
