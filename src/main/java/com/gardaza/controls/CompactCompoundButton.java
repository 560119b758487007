/*
 * A toggle button that paints its own filled background and one-pixel frame, colored by checked
 * state. Unless built as uncheckable, clicks on a checked button are dropped, so once on it acts
 * like a radio button until code unchecks it. setChecked recolors the background paint and picks a
 * contrasting text color.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class CompactCompoundButton extends CompoundButton {
	
	Paint mTextPaint;
	Paint mFramePaint;
	Paint mBgPaint;
	/**
	 * When true, a checked button passes clicks through to CompoundButton, which can toggle it
	 * off.
	 */
	boolean mUncheckable;
	ThemePrefs mTheme;

	public CompactCompoundButton(Context context) {
		this(context, false);
	}
	
	public CompactCompoundButton(Context context, boolean uncheckable) {
		super(context);
		mUncheckable = uncheckable;
		mTheme = ThemePrefs.getInstance(context);
		setEllipsize(TextUtils.TruncateAt.END);
		
		setBackgroundDrawable(mTheme.getButtonBg());
	    
	    setGravity(Gravity.CENTER);
        int padding = Utils.scale(context, 5);
	    setPadding(0, padding, 0, padding);
	    
	    mTextPaint = new Paint();
	    mBgPaint = new Paint();
	    mFramePaint = new Paint();
	    mFramePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
	    mFramePaint.setStyle(Paint.Style.STROKE);
	    mBgPaint.setStyle(Paint.Style.FILL);
	    mTextPaint.setAntiAlias(true);

	    // Empty listener keeps the button clickable
	    setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	return; // do nothing at all
            }
        });
	    setChecked(false);
	}

	@Override
	public boolean performClick() {
		// Returning true reports the click as handled without toggling.
		if (!mUncheckable && isChecked())
			return true;
		return super.performClick();
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// setChecked can run before this constructor has created the paints.
		if (mTextPaint == null) {
			return; // not initialized quite yet
		}
		int color = mTheme.getColor(checked ? ThemePrefs.COLOR_HEADER_ICONS : ThemePrefs.COLOR_BG_HEADER_OTHER);
		// Text color is derived from the background so labels stay readable in either state.
		setTextColor(Utils.getContrastColor(color));
		mBgPaint.setColor(color);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);
		// Frame uses width - 1 and height - 1 so its right and bottom edges stay visible.
		canvas.drawRect(0, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1, mFramePaint);
	    // Called last so the text is drawn over the filled background.
	    super.onDraw(canvas);
	}
}
