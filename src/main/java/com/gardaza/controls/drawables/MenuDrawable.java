/*
 * Draws a tinted icon centred in its bounds and recomputes the icon's bounds on every draw; alpha
 * and colour filter pass straight to the icon.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;

/**
 * The row menu ("more") glyph in the theme's icon colour, centred in its bounds at its own size
 * (scaled down only when the bounds are smaller).
 */
public class MenuDrawable extends Drawable {

	Drawable mIcon;

	public MenuDrawable(Context context) {
		// mutate keeps the tint from reaching other users of the same resource.
		mIcon = context.getResources().getDrawable(R.drawable.btn_menu_item).mutate();
		mIcon.setColorFilter(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// When the icon has no intrinsic size, the bounds are used instead.
		int w = mIcon.getIntrinsicWidth() > 0 ? mIcon.getIntrinsicWidth() : b.width();
		int h = mIcon.getIntrinsicHeight() > 0 ? mIcon.getIntrinsicHeight() : b.height();
		// Never scales up: a 48x48 icon in 24x32 bounds gets 0.5, so it is drawn at 24x24,
		// centred.
		float scale = Math.min(1f, Math.min((float) b.width() / w, (float) b.height() / h));
		w = (int) (w * scale);
		h = (int) (h * scale);
		mIcon.setBounds(b.centerX() - w / 2, b.centerY() - h / 2, b.centerX() - w / 2 + w, b.centerY() - h / 2 + h);
		mIcon.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		mIcon.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mIcon.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
