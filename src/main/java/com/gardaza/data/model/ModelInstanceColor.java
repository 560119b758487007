/*
 * Turns calendar instance rows into per-day color lists for a range of Julian days. The cursor
 * must be queried with EVENT_PROJECTION, because rows are read by fixed column positions 0 to 3.
 * buildColorsFromCursor reads each row through generateColorFromCursor, which prefers the cached
 * calendar color over the row's own color, and adds that color to each in-range day the instance
 * spans. ALLDAY_WHERE selects rows whose computed column is 1.
 */
package com.gardaza.data.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.util.Log;

import com.gardaza.prefs.CalendarInfoCache;

import java.util.ArrayList;

public class ModelInstanceColor
{
	private static final String DISPLAY_AS_ALLDAY = "dispAllday";
	public static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";
	public static final String[] EVENT_PROJECTION = new String[] {
			Instances.CALENDAR_COLOR,
			Instances.CALENDAR_ID,
			Instances.START_DAY,
			Instances.END_DAY,
			Instances.ALL_DAY + "=1 OR (" + Instances.END + "-" + Instances.BEGIN + ")>=" + DateUtils.DAY_IN_MILLIS + " AS " + DISPLAY_AS_ALLDAY
	};
	private static final int PROJECTION_COLOR_INDEX = 0;
	private static final int PROJECTION_CALENDAR_ID = 1;
	private static final int PROJECTION_START_DAY_INDEX = 2;
	private static final int PROJECTION_END_DAY_INDEX = 3;

	public int startDay;
	public int endDay;
	public int color;

	/**
	 * colors needs one slot per day starting at startJulianDay. Reading starts from the cursor's
	 * current position, and an exception is logged and leaves the lists partly filled.
	 */
	public static void buildColorsFromCursor(
			ArrayList<Integer>[] colors,
			Cursor cursor,
			Context context,
			int startJulianDay,
			int endJulianDay)
	{
		if (cursor == null || colors == null)
			return;

		if (cursor.getCount() == 0)
			return;

		try
		{
			while (cursor.moveToNext())
			{
				ModelInstanceColor colorInstance = generateColorFromCursor(context, cursor);
				if (colorInstance.startDay > endJulianDay ||
					colorInstance.endDay < startJulianDay ||
					colorInstance.color == 0)
					continue;

				// Slot index is the day minus startJulianDay. For start 100 and an instance over
				// days 99 to 101 with two slots, day 99 gives -1 and is skipped, while days 100
				// and 101 fill slots 0 and 1.
				int i = colorInstance.startDay - startJulianDay;
				for (int day = colorInstance.startDay; day <= colorInstance.endDay; ++day, ++i)
				{
					if (i < 0 || i >= colors.length)
						continue;

					ArrayList<Integer> colorArray = colors[i];
					if (colorArray == null)
					{
						colorArray = new ArrayList<Integer>();
						colors[i] = colorArray;
					}

					colorArray.add(colorInstance.color);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("PIA3", "buildColorsFromCursor()", e);
		}
	}

	private static ModelInstanceColor generateColorFromCursor(Context context, Cursor cursor)
	{
		ModelInstanceColor colorInstance = new ModelInstanceColor();

		long calendar_id = cursor.getLong(PROJECTION_CALENDAR_ID);
		colorInstance.color = CalendarInfoCache.getInstance(context).getColor(calendar_id);
		if (colorInstance.color == 0)
		{
			if (!cursor.isNull(PROJECTION_COLOR_INDEX))
				colorInstance.color = cursor.getInt(PROJECTION_COLOR_INDEX) | 0xff000000;
			else
				colorInstance.color = 0;
		}

		colorInstance.startDay = cursor.getInt(PROJECTION_START_DAY_INDEX);
		colorInstance.endDay = cursor.getInt(PROJECTION_END_DAY_INDEX);

		return colorInstance;
	}
}
