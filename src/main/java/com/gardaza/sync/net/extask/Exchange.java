/*
 * Holds the key names read from an account's extra params and sync state, the task folder class
 * name and a page size. It also converts between device millisecond values and server Dates by
 * shifting by the default time zone's offset: dateServerToDevice adds the offset and
 * dateDeviceToServer subtracts it.
 */
package com.gardaza.sync.net.extask;

import android.text.format.Time;

import com.gardaza.shared.UtilsDate;

import java.util.Date;
import java.util.TimeZone;

public class Exchange {

    public static final String KEY_FOLDER_ITEMS_SYNC_STATE = "folderItemsSyncState_";

    public static final String KEY_FOLDERS_SYNC_STATE = "foldersSyncState";

    public static final String KEY_URI = "uri";

    public static final String KEY_DOMAIN = "domain";

    public static final String KEY_EMAIL = "email";

    public static final String CLASS_TASK = "IPF.Task";

    public static final int SYNC_PAGE = 512;

    /**
     * A null server date yields 0. A local value of 0 yields the shifted server instant. Otherwise
     * the local value keeps its time of day and takes its year, month and day from the shifted
     * server date.
     */
    public static long dateServerToDevice(long localDate, Date serverDate) {
        if (serverDate == null)
            return 0L;

        if (localDate == 0L)
            return serverDate.getTime() + TimeZone.getDefault().getOffset(serverDate.getTime());

        Time localTime = new Time();
        localTime.set(localDate);

        Time serverTime = new Time();
        serverTime.set(serverDate.getTime() + TimeZone.getDefault().getOffset(serverDate.getTime()));
        serverTime.normalize(true);

        localTime.year = serverTime.year;
        localTime.month = serverTime.month;
        localTime.monthDay = serverTime.monthDay;

        return localTime.toMillis(true);
    }

    public static Date dateDeviceToServer(long localDate, boolean allDay) {
        return dateDeviceToServer(localDate, allDay, 0L);
    }

    @SuppressWarnings("deprecation")
    public static Date dateDeviceToServer(long localDate, boolean allDay, long localTimeInMillis) {
        // A local value of 0 means no date, and it maps to a null server date.
        if (localDate == 0L)
            return null;

        // A timed value is cut to its day and localTimeInMillis is added; the two-argument
        // overload passes 0, so it sends midnight. An all-day value is used as given.
        long time = !allDay ? UtilsDate.truncateDate(localDate) + localTimeInMillis : localDate;

        // Subtracting the offset undoes the addition made in dateServerToDevice for the same zone.
        return new Date(time - TimeZone.getDefault().getOffset(time));
    }
}
