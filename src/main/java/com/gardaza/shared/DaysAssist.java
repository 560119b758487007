/*
 * Stores and reads a color per calendar day through the PIDayInfo content provider. Days arrive as
 * Julian day numbers, are turned into Time millis with UtilsDate.jdToTime and normalize(true), and
 * that millis value is both the stored date and the key for updates and deletes; reads turn it
 * back into a Julian day inside DaysInfo. One shared instance holds the Context used for every
 * provider call.
 */
package com.gardaza.shared;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.data.model.BaseModel;

import java.util.ArrayList;

public class DaysAssist
{

	static ArrayList<BaseModel> LAST_TRIPS;

	public DaysAssist(Context ctx) {
		this.context = ctx;

	}

	public static ArrayList<BaseModel> getTrips(Context context, long uid) {
		return new ArrayList<>();
	}

	/**
	 * One row as read back: date is a Julian day number and color defaults to Color.RED when not
	 * set.
	 */
	public static class DaysInfo {
		public  int date  = 0;
		public  int color = Color.RED;

		public DaysInfo() {
		}


		public DaysInfo(long mills, int color ) {
			this.date = UtilsDate.getJulianDay(mills);
			this.color = color;
		}

		public int getDate() {
			return date;
		}

		public void setDate(int date) {
			this.date = date;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		@Override
		public String toString() {
			return "DaysInfo{" +
					"date=" + date +
					", color=" + color +
					'}';
		}
	}


    private static DaysAssist mSingleton;
    private final Context context;

    /**
     * The first caller's context is kept; later calls get the same instance and their context is
     * not used.
     */
    public static DaysAssist getInstance(Context context) {
        if(mSingleton == null)
        {
            mSingleton = new DaysAssist(context);
        }
        return mSingleton;
    }
    /**
     * With update true, rows whose date equals this day's millis get the new color; with false, a
     * new row is inserted without checking for an existing one.
     */
    public void insertDayColor(long jDay, int color ,boolean update) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("dayColor", color);
        Time time = new Time();
        UtilsDate.jdToTime(jDay, time);
        // Updates and deletes match on this exact value, so every path must derive it the same way
        // from the Julian day.
        values.put("date", time.normalize(true));
        if (update) {
            cr.update(PIContract.PIDayInfo.CONTENT_URI, values, "date=?", new String[]{String.valueOf(time.normalize(true))});
        } else {
            cr.insert(PIContract.PIDayInfo.CONTENT_URI, values);
        }


    }

    public void removeColor(long date) {
        ContentResolver cr = context.getContentResolver();
        try {
            Time time = new Time();
            UtilsDate.jdToTime(date, time);
            Log.e("date reverse", "=> " + time.normalize(true) + " ");
            // The provider returns the count of deleted rows; any exception is logged and
            // swallowed.
            int result = cr.delete(PIContract.PIDayInfo.CONTENT_URI, "date=?", new String[]{String.valueOf(time.normalize(true))});
            Log.e("TAG", "removeColor: " + result);
        } catch (Exception e) {
            Log.e("TAG", e.getLocalizedMessage());
        }
    }

    public ArrayList<DaysInfo> getDaysColor() {
        ArrayList<DaysInfo> days = new ArrayList<>();
        try {

            // A null projection returns every column, sorted by _id.
            Cursor result = context.getContentResolver().query(PIContract.PIDayInfo.CONTENT_URI, (String[]) null, null,
                    null, "_id");
            if (result != null) {
                // Column 2 holds the date, column 4 the day color.
                while (result.moveToNext()) {
                    // Column indices depend on the provider's column order; the stored millis
                    // become a Julian day in the DaysInfo constructor.
                    days.add(new DaysInfo(result.getLong(2), result.getInt(4)));
                }
                result.close();
            }
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "DaysAssist.getDaysColor()", e);
        }

        return days;
    }

    /**
     * Filters by row _id, not by date, and unlike the overload above lets exceptions reach the
     * caller.
     */
    public ArrayList<DaysInfo> getDaysColor(long index) {
        ArrayList<DaysInfo> days = new ArrayList<>();

        Cursor result = context.getContentResolver().query(PIContract.PIDayInfo.CONTENT_URI, (String[]) null, "_id=?",
                new String[]{String.valueOf(index)}, "_id");
        if (result != null) {
            while (result.moveToNext()) {
                days.add(new DaysInfo(result.getLong(2), result.getInt(4)));
            }
            result.close();
        }
        return days;
    }


}
