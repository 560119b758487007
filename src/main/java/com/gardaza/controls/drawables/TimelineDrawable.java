/*
 * Paints a one-day horizontal timeline: a background, then each timed calendar instance or task as
 * a coloured block covering its minutes within the day, then hour separator lines on top.
 * setModels supplies the Julian day and the list that draw reads, so it must be called before
 * drawing for the blocks to appear. Minutes are mapped to x by left + minutes * width /
 * MINUTES_IN_DAY; for example, with a width of 720, 9:00 (540 minutes) lands 270 pixels from the
 * left.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;

import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class TimelineDrawable extends Drawable
{
	public final static int MINUTES_IN_DAY = 60 * 24;

	/**
	 * Replaced by reference in setModels; draw tolerates null and then paints only the background
	 * and separators.
	 */
	ArrayList<BaseModel> mModels = new ArrayList<BaseModel>();
	Paint mPaint;
	int mJulianDay;
	int mBgColor;
	int mLineColor;
	boolean mLocalTimezone;
	int mStroke;

	public TimelineDrawable(Context context)
	{
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mBgColor = theme.getColor(ThemePrefs.COLOR_BG_TIME_BAR);
		mLineColor = theme.getColor(ThemePrefs.COLOR_SEPARATORS);
		mLocalTimezone = Prefs.getInstance(context).getBoolean("calendarLocalTimezone");
		mStroke = Utils.scale(context, 1.f);
		mPaint = new Paint();
	}

	public void setModels(int julianDay, ArrayList<BaseModel> models)
	{
		mModels = models;
		mJulianDay = julianDay;
	}

	@Override
	public void draw(Canvas canvas)
	{
		mPaint.setColor(mBgColor);
		Rect bounds = getBounds();
		canvas.drawRect(bounds, mPaint);
		int width = bounds.width();

		if (mModels != null)
		{
			for (BaseModel model : mModels)
			{
				// Start stays 0 when the item began on an earlier day, so the block runs from the
				// left edge.
				int start = 0;
				int end = -1;
				int startDay;
				int endDay;

				if (model instanceof ModelInstance)
				{
					ModelInstance inst = (ModelInstance)model;
					// All-day items and those marked free take no room on the bar.
					if (inst.drawAsAllDay() || inst.availability == CalendarContract.Events.AVAILABILITY_FREE)
						continue;

					// Without the local-timezone preference, timed instances take their day from
					// absolute millis, so the day check matches the absolute minutes used below.
					startDay = !mLocalTimezone && !inst.allDay ? UtilsDate.getJulianDay(inst.getStartAbsoluteMillis()) : inst.startDay;
					endDay = !mLocalTimezone && !inst.allDay ? UtilsDate.getJulianDay(inst.getEndAbsoluteMillis()) : inst.endDay;
					mPaint.setColor(inst.getColor());
					// Determine start time
					if (startDay == mJulianDay)
					{
						start = mLocalTimezone ? inst.startTime : inst.getStartAbsoluteTime();
					}
					// Determine end time
					if (endDay == mJulianDay)
					{
						// An item ending after this day is extended to the right edge,
						// MINUTES_IN_DAY.
						end = mLocalTimezone ? inst.endTime : inst.getEndAbsoluteTime();
					}
					else
						end = MINUTES_IN_DAY;
					// Draw
					canvas.drawRect(bounds.left + (start * width / MINUTES_IN_DAY), bounds.top, bounds.left + (end * width / MINUTES_IN_DAY), bounds.bottom, mPaint);
				}
				else if (model instanceof ModelTask)
				{
					ModelTask task = (ModelTask)model;
					if (task.drawAsAllDay())
						continue;
					startDay = task.mStartDay;
					endDay = task.mEndDay;
					// The mask sets the alpha of an opaque colour to 0xa0 (about 63%), so tasks
					// show as lighter than instances.
					mPaint.setColor(task.getColor() & 0xa0ffffff);
					// Determine start time
					if (startDay == mJulianDay)
					{
						start = task.getStartTime();
					}
					// Determine end time
					if (endDay == mJulianDay)
					{
						end = task.getEndTime();
					}
					else
						end = MINUTES_IN_DAY;
					// Draw
					canvas.drawRect(bounds.left + (start * width / MINUTES_IN_DAY), bounds.top, bounds.left + (end * width / MINUTES_IN_DAY), bounds.bottom, mPaint);

				}
			}
		}

		int[] sizes = Utils.getSizeArray(width, 24);
		mPaint.setColor(mLineColor);
		int pos = bounds.left;
		for (int i = 1; i<sizes.length; i++)
		{
			pos += sizes[i];
			// Separators 8, 12 and 17 get the scaled stroke width; the rest use width 0, which
			// Paint draws as a one-pixel hairline.
			mPaint.setStrokeWidth(i==12 || i==8 || i==17 ? mStroke : 0);
			canvas.drawLine(pos, bounds.top, pos, bounds.bottom, mPaint);
		}
	}

	/**
	 * Alpha and colour filters are ignored; colours come only from the theme and the models.
	 */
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
		return 0;
	}
}
