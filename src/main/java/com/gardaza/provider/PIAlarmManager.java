package com.gardaza.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIContract.PITaskAlerts;
import com.gardaza.shared.GardaZaLog;

/**
 * Turns the reminders of tasks into task alerts and sets the system alarm for the earliest
 * scheduled alert. A reminder's time is its absolute date, or else its relative seconds before
 * the task's date (the due date, or the start date when there is none).
 */
public class PIAlarmManager {

	private static final String REMINDERS_QUERY = "SELECT reminders._id, reminders.parent_id, reminders.date, "
			+ "reminders.relative, tasks.startDate, tasks.endDate FROM reminders INNER JOIN tasks ON "
			+ "tasks._id=reminders.parent_id WHERE reminders.parent_type=? AND reminders.deleted=0 "
			+ "AND tasks.deleted=0 AND tasks.completed=0";

	private final Context mContext;
	private PowerManager.WakeLock mScheduleNextAlarmWakeLock;

	public PIAlarmManager(Context context) {
		mContext = context;
	}

	public synchronized PowerManager.WakeLock getScheduleNextAlarmWakeLock() {
		if (mScheduleNextAlarmWakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mScheduleNextAlarmWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PI:ScheduleNextAlarm");
			mScheduleNextAlarmWakeLock.setReferenceCounted(true);
		}
		return mScheduleNextAlarmWakeLock;
	}

	/**
	 * Brings the task alerts up to date with the reminders and sets the next alarm. With
	 * removeAlarms the scheduled (not yet fired) alerts are dropped first and built anew.
	 */
	public synchronized void scheduleNextAlarm(boolean removeAlarms) {
		PowerManager.WakeLock wakeLock = getScheduleNextAlarmWakeLock();
		wakeLock.acquire();
		try {
			SQLiteDatabase db = PIDatabaseHelper.getInstance(mContext).getWritableDatabase();
			final long now = System.currentTimeMillis();
			if (removeAlarms) {
				db.delete(PITaskAlerts.TABLE_NAME, PITaskAlerts.STATE + "=?",
						new String[] { String.valueOf(PITaskAlerts.STATE_SCHEDULED) });
			}
			Cursor c = db.rawQuery(REMINDERS_QUERY,
					new String[] { String.valueOf(PIContract.PIReminders.PARENT_TYPE_TASK) });
			try {
				while (c.moveToNext()) {
					long reminderId = c.getLong(0);
					long taskId = c.getLong(1);
					long alarmTime = c.getLong(2);
					if (alarmTime == 0) {
						long relative = c.getLong(3);
						long taskDate = c.getLong(5) != 0 ? c.getLong(5) : c.getLong(4);
						if (relative == 0 || taskDate == 0)
							continue;
						alarmTime = taskDate - relative * 1000;
					}
					// reminders more than a day old are not alerted any more
					if (alarmTime <= now - DateUtils.DAY_IN_MILLIS)
						continue;
					updateAlert(db, taskId, reminderId, alarmTime, now);
				}
			} finally {
				c.close();
			}
			Cursor next = db.rawQuery("SELECT MIN(" + PITaskAlerts.ALARM_TIME + ") FROM " + PITaskAlerts.TABLE_NAME
					+ " WHERE " + PITaskAlerts.STATE + "=?", new String[] { String.valueOf(PITaskAlerts.STATE_SCHEDULED) });
			try {
				if (next.moveToFirst() && !next.isNull(0)) {
					PITaskAlerts.scheduleAlarm(mContext, null, next.getLong(0));
				}
			} finally {
				next.close();
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "PIAlarmManager.scheduleNextAlarm()", e);
		} finally {
			wakeLock.release();
		}
	}

	/**
	 * Adds the alert of a reminder, or moves its time while it is still scheduled.
	 */
	private static void updateAlert(SQLiteDatabase db, long taskId, long reminderId, long alarmTime, long now) {
		String[] keyArgs = new String[] { String.valueOf(taskId), String.valueOf(reminderId) };
		Cursor c = db.query(PITaskAlerts.TABLE_NAME, new String[] { PITaskAlerts.ALARM_TIME, PITaskAlerts.STATE },
				PITaskAlerts.TASK_ID + "=? AND " + PITaskAlerts.REMINDER_ID + "=?", keyArgs, null, null, null);
		try {
			if (c.moveToFirst()) {
				if (c.getInt(1) == PITaskAlerts.STATE_SCHEDULED && c.getLong(0) != alarmTime) {
					ContentValues v = new ContentValues();
					v.put(PITaskAlerts.ALARM_TIME, alarmTime);
					db.update(PITaskAlerts.TABLE_NAME, v, PITaskAlerts.TASK_ID + "=? AND " + PITaskAlerts.REMINDER_ID
							+ "=? AND " + PITaskAlerts.STATE + "=" + PITaskAlerts.STATE_SCHEDULED, keyArgs);
				}
				return;
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(PITaskAlerts.TASK_ID, taskId);
		v.put(PITaskAlerts.REMINDER_ID, reminderId);
		v.put(PITaskAlerts.ALARM_TIME, alarmTime);
		v.put(PITaskAlerts.CREATION_TIME, now);
		v.put(PITaskAlerts.NOTIFY_TIME, 0);
		v.put(PITaskAlerts.RECEIVED_TIME, 0);
		v.put(PITaskAlerts.STATE, PITaskAlerts.STATE_SCHEDULED);
		db.insert(PITaskAlerts.TABLE_NAME, null, v);
	}
}
