/*
 * Holds the account flags and last-change times parsed from Toodledo's account JSON, converting
 * the server's seconds to milliseconds. The sync code compares these times with the account's last
 * server change to decide which pulls to run. setServerTime chooses the time recorded for the next
 * pass.
 */
package com.gardaza.sync.net.toodledo.model;

import com.gardaza.shared.GardaZaLog;

import org.json.JSONObject;

public class ToodledoAccountInfo {

	boolean mPro;
	/**
	 * Offset in half-hour steps, as getTimeZoneDiff shows; it can be negative.
	 */
	int mUserTimezoneShift;
	/**
	 * Set only through setServerTime.
	 */
	long mServerTime;

	// Server's last edit/delete times, in milliseconds.
	public long mLastTaskEdit = 0;
	public long mLastTaskDelete = 0;
	public long mLastNoteEdit = 0;
	public long mLastNoteDelete = 0;
	public long mLastFolderEdit = 0;
	public long mLastContextEdit = 0;

	public static final String JSON_PRO = "pro";
	public static final String JSON_TIMEZONE = "timezone";
	public static final String JSON_EDIT_TASK = "lastedit_task";
	public static final String JSON_DELETE_TASK = "lastdelete_task";
	public static final String JSON_EDIT_NOTE = "lastedit_note";
	public static final String JSON_DELETE_NOTE = "lastdelete_note";
	public static final String JSON_EDIT_FOLDER = "lastedit_folder";
	public static final String JSON_EDIT_CONTEXT = "lastedit_context";

	/**
	 * Keys are read in order, so a missing key logs an error and leaves that field and all later
	 * ones at their defaults. Example: lastedit_note 1,000 gives 1,000,000 ms.
	 */
	public ToodledoAccountInfo(JSONObject json) {
		try {
			mPro = json.getInt(JSON_PRO) != 0;
			mUserTimezoneShift = json.getInt(JSON_TIMEZONE);
			mLastTaskEdit = json.getLong(JSON_EDIT_TASK) * 1000;
			mLastTaskDelete = json.getLong(JSON_DELETE_TASK) * 1000;
			mLastNoteEdit = json.getLong(JSON_EDIT_NOTE) * 1000;
			mLastNoteDelete = json.getLong(JSON_DELETE_NOTE) * 1000;
			mLastFolderEdit = json.getLong(JSON_EDIT_FOLDER) * 1000;
			mLastContextEdit = json.getLong(JSON_EDIT_CONTEXT) * 1000;
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	public long getServerTime() {
		return mServerTime;
	}

	/**
	 * Example: passing 0 while the latest known time is a task edit at 5,000 ms and mServerTime is
	 * 0 gives 5,001. If every value is 0, the time stays 0.
	 */
	public void setServerTime(long serverTime) {
		// If we don't get a server time, use the latest time we know about.
		if (serverTime != 0)
			mServerTime = serverTime;
		else {
			// The bitwise OR is zero only when all seven values are zero.
			if ((mServerTime | mLastTaskEdit | mLastTaskDelete | mLastNoteEdit | mLastNoteDelete
					| mLastFolderEdit | mLastContextEdit) != 0) {
				mServerTime = Math.max(mServerTime, mLastTaskEdit);
				mServerTime = Math.max(mServerTime, mLastTaskDelete);
				mServerTime = Math.max(mServerTime, mLastNoteEdit);
				mServerTime = Math.max(mServerTime, mLastNoteDelete);
				mServerTime = Math.max(mServerTime, mLastFolderEdit);
				mServerTime = Math.max(mServerTime, mLastContextEdit);
				mServerTime++; // one ms later
			} else
				mServerTime = serverTime;
		}
	}

	public boolean isPro() {
		return mPro;
	}

	/**
	 * Example: a shift of -3 gives 30 × 60 × 1000 × -3 = -5,400,000 ms.
	 */
	public long getTimeZoneDiff() {
		// could be negative
		// setting is by 30m increments
		return 30L * 60L * 1000L * (long) mUserTimezoneShift;
	}

}
