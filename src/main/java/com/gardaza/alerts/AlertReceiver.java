package com.gardaza.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.gardaza.backup.Backup;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsDate;

/**
 * Receives the reminder alarms of tasks and events, which fire their due alerts, and the "delete"
 * (dismiss) and "snooze" commands of AlertActivity for all fired alerts of the alerts URI in the
 * data. Every alert path ends by refreshing the alarm notifications. It also runs the auto backup
 * on its alarm.
 */
public class AlertReceiver extends BroadcastReceiver {

	private static final int STATE_SCHEDULED = 0;
	private static final int STATE_FIRED = 1;
	private static final int STATE_DISMISSED = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		GardaZaLog.logDebug("PIA3", "AlertReceiver.onReceive() " + action + " " + intent.getData());
		try {
			if ("delete".equals(action) || "snooze".equals(action)) {
				boolean snooze = "snooze".equals(action);
				long snoozeTime = now
						+ intent.getIntExtra("value", Prefs.getInstance(context).getInt(Prefs.ALARM_DEFAULT_SNOOZE)) * 60000L;
				ContentValues values = new ContentValues();
				values.put("state", snooze ? STATE_SCHEDULED : STATE_DISMISSED);
				if (AlertActivity.isTask(intent.getData())) {
					if (snooze) {
						values.put("alarm_time", snoozeTime);
					}
					cr.update(PIContract.PITaskAlerts.CONTENT_URI, values, "state=" + STATE_FIRED, null);
					if (snooze) {
						PIContract.PITaskAlerts.scheduleAlarm(context, null, snoozeTime);
					}
				} else {
					if (snooze) {
						values.put("alarmTime", snoozeTime);
					}
					cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, "state=" + STATE_FIRED, null);
					if (AlertService.useAndroidCalendar(context)) {
						cr.update(CalendarContract.CalendarAlerts.CONTENT_URI, values, "state=" + STATE_FIRED, null);
					}
					if (snooze) {
						PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(context,
								(AlarmManager) context.getSystemService(Context.ALARM_SERVICE), snoozeTime);
					}
				}
			} else if (PIContract.ACTION_TASK_REMINDER.equals(action)) {
				fire(cr, PIContract.PITaskAlerts.CONTENT_URI, "alarm_time", "received_time", now);
				// let the provider turn the next reminders into alerts and set the next alarm
				cr.update(Uri.withAppendedPath(PIContract.CONTENT_URI, "schedule_alarms"), new ContentValues(), null, null);
			} else if (PIOwnCalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
				fire(cr, PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, "alarmTime", "receivedTime", now);
			} else if (CalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
				if (AlertService.useAndroidCalendar(context)) {
					fire(cr, CalendarContract.CalendarAlerts.CONTENT_URI, "alarmTime", "receivedTime", now);
				}
			} else if (Backup.ACTION_AUTO_BACKUP.equals(action)) {
				doAutoBackup(context.getApplicationContext(), goAsync());
				return;
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "AlertReceiver.onReceive() " + action, e);
		}
		AlertService.updateAlertNotification(context);
	}

	/**
	 * The auto-backup alarm (set by Backup.reschedule when a backup is due): backs up off the main
	 * thread while auto backup is on, and counts the day as backed up when it worked.
	 */
	private static void doAutoBackup(final Context context, final PendingResult result) {
		new Thread() {
			@Override
			public void run() {
				try {
					Prefs prefs = Prefs.getInstance(context);
					if (prefs.getBoolean(Prefs.BACKUP_AUTO_ENABLED) && Backup.doBackup(context, false)) {
						prefs.setInt(Prefs.BACKUP_AUTO_LAST_JD, UtilsDate.getTodayJulianDay());
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "AlertReceiver.doAutoBackup()", e);
				} finally {
					if (result != null) {
						result.finish();
					}
				}
			}
		}.start();
	}

	/**
	 * Scheduled alerts that are due become fired.
	 */
	private static void fire(ContentResolver cr, Uri uri, String alarmTimeColumn, String receivedTimeColumn, long now) {
		ContentValues values = new ContentValues();
		values.put("state", STATE_FIRED);
		values.put(receivedTimeColumn, now);
		cr.update(uri, values, "state=" + STATE_SCHEDULED + " AND " + alarmTimeColumn + "<=?",
				new String[] { String.valueOf(now) });
	}
}
