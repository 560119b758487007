/*
 * Loads each calendar's icon and colour from the calendar-info content provider into two maps
 * keyed by calendar id. It hands out one cached instance for live data and one for demo data, and
 * getInstance rebuilds the requested one when it is missing or older than a minute. A single
 * timestamp serves both instances, so rebuilding either one restarts the interval for the other.
 * Lookups for unknown ids fall back to 0 for colour and null for icon.
 */
package com.gardaza.homewidgets.widget.shared;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.gardaza.contract.provider.PIContract;

import java.util.HashMap;

public class CalendarInfoCache {

	private static CalendarInfoCache msSingleton = null;
	private static CalendarInfoCache msDemoSingleton = null;
	private static long msLastRefresh = 0;
	private static final long REFRESH_EVERY = 1000 * 60;	// refresh every 1 minute
	
	Context mCtx;
	HashMap<Long, Integer> mColors;
	HashMap<Long, String> mIcons;

	public static CalendarInfoCache getInstance(Context ctx, boolean isDemo) {
		if ((isDemo ? msDemoSingleton : msSingleton) == null || (System.currentTimeMillis() - msLastRefresh) > REFRESH_EVERY) {
			if(isDemo)
				msDemoSingleton = new CalendarInfoCache(ctx, true);
			else
				msSingleton = new CalendarInfoCache(ctx, false);
			msLastRefresh = System.currentTimeMillis();
		}
		return isDemo ? msDemoSingleton : msSingleton;
	}

	private CalendarInfoCache(Context ctx, boolean isDemo) {

		ContentResolver cr;
		Cursor c;

		mCtx = ctx;

		mColors = new HashMap<Long, Integer>();
		mIcons = new HashMap<Long, String>();

		cr = mCtx.getContentResolver();
		// The projection order fixes the column indexes 0, 1 and 2 read in the loop below.
		c = cr.query(isDemo ? PIContract.PICalendarInfo.CONTENT_URI_DEMO: PIContract.PICalendarInfo.CONTENT_URI, new String[] { "calendar_id", "calendar_icon", "calendar_color" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long calendarId = c.getLong(0);
					String icon = c.getString(1);
					int color = c.getInt(2);
					mColors.put(calendarId, color);
					mIcons.put(calendarId, icon);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public int getColor(long calendarId) {
		if(mColors.containsKey(calendarId))
			return mColors.get(calendarId);
		return 0;
	}

	public String getIcon(long calendarId) {
		if(mIcons.containsKey(calendarId))
			return mIcons.get(calendarId);
		return null;
	}
}
