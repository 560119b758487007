package com.gardaza.alerts;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;

import java.util.ArrayList;

/**
 * Keeps the alarm notifications in line with the fired alerts: one notification for tasks and one
 * for events, each opening AlertActivity with the alerts URI and the ids of the fired items.
 */
public class AlertService {

	private static final String CHANNEL_ID = "com.gardaza.alarms";
	static final int NOTIFICATION_TASKS = 1001;
	static final int NOTIFICATION_EVENTS = 1002;
	static final int NOTIFICATION_LOCATIONS = 1003;

	/**
	 * Id of the alarm channel, creating the channel first where channels exist.
	 */
	public static String findNotificationChannelID(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.label_alarms),
						NotificationManager.IMPORTANCE_HIGH));
			}
		}
		return CHANNEL_ID;
	}

	public static void setNotificationChannel(NotificationCompat.Builder builder, String channelId) {
		builder.setChannelId(channelId);
	}

	/**
	 * Posts, refreshes or removes the task and event alarm notifications. Alerts fired since the
	 * last call (notify time still 0) make the notification sound; the others update it quietly.
	 */
	public static void updateAlertNotification(Context context) {
		ContentResolver cr = context.getContentResolver();
		try {
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> titles = new ArrayList<String>();
			boolean alert = readFired(cr, PIContract.PITaskAlerts.CONTENT_URI,
					new String[] { "task_id", "title", "notify_time" }, "alarm_time ASC", false, ids, titles);
			if (alert) {
				ContentValues values = new ContentValues();
				values.put("notify_time", System.currentTimeMillis());
				cr.update(PIContract.PITaskAlerts.CONTENT_URI, values, "state=1 AND notify_time=0", null);
			}
			showNotification(context, NOTIFICATION_TASKS, PIContract.PITaskAlerts.CONTENT_URI, ids, titles,
					R.string.title_task_alarms, alert);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "AlertService.updateAlertNotification() tasks", e);
		}
		try {
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> titles = new ArrayList<String>();
			String[] projection = new String[] { "event_id", "title", "notifyTime", "begin" };
			boolean alert = readFired(cr, PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, projection, "alarmTime ASC",
					true, ids, titles);
			if (useAndroidCalendar(context)) {
				alert |= readFired(cr, CalendarContract.CalendarAlerts.CONTENT_URI, projection, "alarmTime ASC", true, ids,
						titles);
			}
			if (alert) {
				ContentValues values = new ContentValues();
				values.put("notifyTime", System.currentTimeMillis());
				cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, "state=1 AND notifyTime=0", null);
				if (useAndroidCalendar(context)) {
					cr.update(CalendarContract.CalendarAlerts.CONTENT_URI, values, "state=1 AND notifyTime=0", null);
				}
			}
			showNotification(context, NOTIFICATION_EVENTS, PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, ids, titles,
					R.string.title_event_alarms, alert);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "AlertService.updateAlertNotification() events", e);
		}
	}

	/**
	 * The app shows the alarms of Android's calendars too while pref "alarmGoogle Calendar" is on
	 * and calendar access is granted.
	 */
	static boolean useAndroidCalendar(Context context) {
		return Prefs.getInstance(context).getBoolean(Prefs.ALARM_GOOGLE_CALENDAR)
				&& BaseActivity.hasPermission(context,
						new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR });
	}

	/**
	 * Adds the ids (events: "id:begin") and titles of the fired alerts of uri, one per item.
	 * Returns true when one of them has not been notified yet.
	 */
	private static boolean readFired(ContentResolver cr, Uri uri, String[] projection, String sort, boolean events,
			ArrayList<String> ids, ArrayList<String> titles) {
		boolean alert = false;
		Cursor cursor = cr.query(uri, projection, "state=1", null, sort);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String id = events ? cursor.getLong(0) + ":" + cursor.getLong(3) : String.valueOf(cursor.getLong(0));
					if (!ids.contains(id)) {
						ids.add(id);
						titles.add(cursor.getString(1));
					}
					alert |= cursor.getLong(2) == 0;
				}
			} finally {
				cursor.close();
			}
		}
		return alert;
	}

	/**
	 * Shows the alarm list of uri for ids under notificationId, or removes it when ids is empty.
	 */
	static void showNotification(Context context, int notificationId, Uri uri, ArrayList<String> ids,
			ArrayList<String> titles, int titleRes, boolean alert) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (ids.isEmpty()) {
			nm.cancel(notificationId);
			return;
		}
		Intent intent = new Intent(context, AlertActivity.class);
		intent.setData(uri);
		intent.putStringArrayListExtra("list", ids);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, findNotificationChannelID(context));
		builder.setSmallIcon(R.drawable.icon_alarm);
		builder.setContentTitle(titles.size() == 1 ? titles.get(0) : context.getString(titleRes));
		builder.setContentText(TextUtils.join(", ", titles));
		builder.setNumber(ids.size());
		builder.setContentIntent(pendingIntent);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setOnlyAlertOnce(!alert);
		if (alert) {
			setAlarmEffects(context, builder);
		}
		nm.notify(notificationId, builder.build());
	}

	/**
	 * Sound, vibration and light from the alarm prefs.
	 */
	private static void setAlarmEffects(Context context, NotificationCompat.Builder builder) {
		Prefs prefs = Prefs.getInstance(context);
		if (!prefs.getBoolean(Prefs.ALARM_SILENT)) {
			String sound = prefs.getString(Prefs.ALARM_SOUND);
			builder.setSound(TextUtils.isEmpty(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
					: Uri.parse(sound));
		}
		int times = prefs.getInt(Prefs.ALARM_VIBRATE_HOW);
		if (times > Prefs.ALARM_VIBRATE_NONE) {
			long[] pattern = new long[times * 2];
			for (int i = 0; i < times; i++) {
				pattern[i * 2] = i == 0 ? 0 : 300;
				pattern[i * 2 + 1] = 400;
			}
			builder.setVibrate(pattern);
		}
		switch (prefs.getInt(Prefs.ALARM_LED)) {
		case Prefs.ALARM_LED_BLINK_500:
			builder.setLights(0xff00ff00, 500, 500);
			break;
		case Prefs.ALARM_LED_BLINK_1000:
			builder.setLights(0xff00ff00, 1000, 1000);
			break;
		case Prefs.ALARM_LED_BLINK_2000:
			builder.setLights(0xff00ff00, 2000, 2000);
			break;
		default:
			builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
			break;
		}
	}
}
