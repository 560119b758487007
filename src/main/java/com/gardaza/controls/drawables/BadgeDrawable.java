/*
 * Draws a text label on a pill-shaped background whose size comes from the label's measured text
 * bounds. The drawable is as tall as twice the text height and as wide as the text plus half its
 * height, or plus the whole height when bold; intrinsic width also adds an empty right margin.
 * Colors come from the theme and can be replaced with setBgColor.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class BadgeDrawable extends Drawable
{
   public static final float DEFAULT_TEXT_SIZE = 14f;
   
   String mLabel;
   Paint bgPaint;
   Paint textPaint;
   int mHeight;
   int mTextHeight;
   int mWidth;
   /**
    * Empty space added after the pill in the intrinsic width; draw never paints it.
    */
   int mRightMargin;
   
   public BadgeDrawable(Context ctx, String label) {
      this(ctx, label, 1f, false);
   }
   public BadgeDrawable(Context ctx, String label, float scale) {
      this(ctx, label, scale, false);
   }
   public BadgeDrawable(Context ctx, String label, float scale, boolean bold) {
      // Create the text paint
      textPaint = new Paint();
      final ThemePrefs prefs = ThemePrefs.getInstance(ctx);
      final int textColor = prefs.getColor(ThemePrefs.COLOR_BG_MAIN);
      textPaint.setColor(textColor);
      final float size = Utils.scaleFont(ctx, DEFAULT_TEXT_SIZE*scale); 
      textPaint.setTextSize(size);
      textPaint.setAntiAlias(true);
      if (bold) textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));

      // Create the default background color
      bgPaint = new Paint();
      final int baseBgColor = prefs.getColor(ThemePrefs.COLOR_ICONS);
      // Keeps the color's RGB and ANDs its alpha with 0xa0, so an opaque color becomes about 63
      // percent opaque.
      final int bgColor = baseBgColor & 0xa0ffffff; // fading
      // TODO: color the outline?
      bgPaint.setColor(bgColor);
      bgPaint.setStyle(Paint.Style.FILL);
      bgPaint.setAntiAlias(true);
      
      mRightMargin = (int)(scale * Utils.scale(null, 5));

      mLabel = label;
      Rect textRect = new Rect();
      textPaint.getTextBounds(mLabel, 0, mLabel.length(), textRect);
      textPaint.setTextAlign(Paint.Align.CENTER);
      mTextHeight = textRect.height();

      // Example: text bounds 20 by 10 give height 20 and width 30, or 40 when bold; draw uses half
      // the height as the corner radius, so the ends are semicircles.
      mHeight = 2*textRect.height();
      mWidth = textRect.width() + mHeight/(!bold ? 2 : 1);
   }

   public void setBgColor(int color) {
      bgPaint.setColor(color);
      // Text switches to a color chosen against the new background so the label stays readable.
      textPaint.setColor(Utils.getContrastColor(color));
   }
   
   public void setRightMargin(int margin) {
      mRightMargin = margin;
   }
   
   @Override
   public int getIntrinsicHeight() {
       return mHeight;
   }

   @Override
   public int getIntrinsicWidth() {
      return mWidth + mRightMargin;
   }
   
   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
   }

   @Override
   public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
   }

   @Override
   public void draw(Canvas canvas) {
      final int top = getBounds().top;
      final int left = getBounds().left;
      // Centers the pill vertically within the bounds and aligns it to their left edge.
      final int y = top + (getBounds().height() - mHeight)/2;
      final RectF bgRect = new RectF(left, y, left+mWidth, y+mHeight);
      canvas.drawRoundRect(bgRect, mHeight/2, mHeight/2, bgPaint);
      // Baseline placed so the text bounds' height sits centered in the pill; x is the pill's
      // middle because the paint uses center alignment.
      final int ym = y + (mHeight+mTextHeight)/2;
      canvas.drawText(mLabel, left+mWidth/2, ym , textPaint);
   }
}
