/*
 * Caches each calendar's stored color and icon in two maps keyed by calendar id, reading them from
 * the PIContract calendar-info provider. getInstance returns the shared instance until it is more
 * than REFRESH_EVERY (60 s) old, then builds a new one that queries the provider again.
 * setColorIcon updates the maps and replaces the provider row for that id, so the next rebuild
 * reads the new values.
 */
package com.gardaza.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardaza.contract.provider.PIContract;

import java.util.HashMap;

public class CalendarInfoCache {

    private static CalendarInfoCache msSingleton;
    private static long msLastRefresh;
    private static final long REFRESH_EVERY = 60000;

    Context mCtx;
    HashMap<Long,Integer> mColors;
    HashMap<Long,String> mIcons;

    //------ getInstance

    public static CalendarInfoCache getInstance(Context ctx) {
        // For example, an instance built at time 0 is still returned at 30000 ms and is replaced
        // at 60001 ms.
        if (msSingleton == null || System.currentTimeMillis() - msLastRefresh > REFRESH_EVERY) {
            msSingleton = new CalendarInfoCache(ctx);
            msLastRefresh = System.currentTimeMillis();
        }
        return msSingleton;
    }

    //------ CalendarInfoCache

    private CalendarInfoCache(Context ctx) {
        mCtx = ctx.getApplicationContext();
        mColors = new HashMap<Long, Integer>();
        mIcons = new HashMap<Long, String>();

        // Gather the stored color and icon of every calendar
        ContentResolver cr = mCtx.getContentResolver();
        Cursor cur = cr.query(
                PIContract.PICalendarInfo.CONTENT_URI,
                new String[]{"calendar_id",
                    "calendar_icon", "calendar_color"},
                null, null,
                null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    // Column indexes follow the projection order: 0 is the id, 1 the icon and 2
                    // the color.
                    long calid = cur.getLong(0);
                    String icon = cur.getString(1);
                    int color = cur.getInt(2);
                    mColors.put(calid, color);
                    mIcons.put(calid, icon);
                } while (cur.moveToNext());
            }
            cur.close();
        }
    }

    //------ getColor

    public int getColor(long calid) {
        // Unknown ids give color 0, while getIcon returns null for them.
        return mColors.containsKey(calid) ? mColors.get(calid) : 0;
    }

    //------ getIcon

    public String getIcon(long calid) {
        return mIcons.containsKey(calid) ? mIcons.get(calid) : null;
    }

    //------ setColorIcon

    public void setColorIcon(long calid, int color, String icon) {
        mColors.put(calid,color);
        mIcons.put(calid,icon);
        ContentResolver cr = mCtx.getContentResolver();
        // Deleting every row for the id before inserting leaves a single row for that calendar.
        cr.delete(PIContract.PICalendarInfo.CONTENT_URI,"calendar_id=" + calid,null);
        ContentValues values = new ContentValues();
        values.put("calendar_id",calid);
        values.put("calendar_color",color);
        values.put("calendar_icon", icon);
        cr.insert(PIContract.PICalendarInfo.CONTENT_URI,values);
    }
}
