/*
 * Draws a round clock face for a chosen time zone and redraws it each minute. A Runnable on the
 * view's handler invalidates the view and reposts itself for the next whole minute; attaching to a
 * window starts it and detaching removes it. onDraw turns the zone's hour and minute into angles
 * that drawHand maps to line end points.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A small analog clock showing the current time in a given time zone, inside a coloured ring.
 * It redraws every minute while attached to a window.
 */
public class TzAnalogClock extends View {

	TimeZone mTimezone = TimeZone.getDefault();
	Paint mBorderPaint;
	Paint mHandPaint;
	Paint mFacePaint;
	int mSize;

	final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			invalidate();
			// Waits only until the next whole minute, so the hands move when the minute changes;
			// e.g. 45000 ms past a minute gives a delay of 15000.
			postDelayed(this, 60000 - (System.currentTimeMillis() % 60000));
		}
	};

	public TzAnalogClock(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mSize = Utils.scale(context, 64);
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(Utils.scale(context, 4));
		mBorderPaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFacePaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHandPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mHandPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setTimezone(TimeZone tz) {
		mTimezone = tz;
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(mTick);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius fits the padded area less the full stroke width; e.g. 64 px with no padding
		// and a 4 px stroke gives 28.
		float r = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mBorderPaint.getStrokeWidth();
		canvas.drawCircle(cx, cy, r, mFacePaint);
		canvas.drawCircle(cx, cy, r, mBorderPaint);

		Calendar now = Calendar.getInstance(mTimezone);
		float minutes = now.get(Calendar.MINUTE);
		// HOUR runs 0 to 11, plus the minute fraction: 3:30 gives 3.5 hours, so 105 degrees, and
		// the minute hand sits at 180.
		float hours = now.get(Calendar.HOUR) + minutes / 60f;
		drawHand(canvas, cx, cy, r * 0.5f, hours / 12f * 360f, r * 0.12f);
		drawHand(canvas, cx, cy, r * 0.8f, minutes / 60f * 360f, r * 0.07f);
	}

	private void drawHand(Canvas canvas, float cx, float cy, float length, float degrees, float width) {
		double rad = Math.toRadians(degrees);
		mHandPaint.setStrokeWidth(width);
		// Angles run clockwise from twelve, and y uses minus cosine because screen y grows
		// downward, so 90 degrees points right.
		canvas.drawLine(cx, cy, cx + (float) (Math.sin(rad) * length), cy - (float) (Math.cos(rad) * length), mHandPaint);
	}
}
