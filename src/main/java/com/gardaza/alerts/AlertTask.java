package com.gardaza.alerts;

import android.content.ContentValues;
import android.content.Context;

import com.gardaza.contract.provider.PIContract;

/**
 * Alarm bookkeeping of single tasks.
 */
public class AlertTask {

	/**
	 * Marks every alert of the task dismissed (state 2) and refreshes the alarm notification.
	 */
	public static void dismissAlerts(Context context, long taskId) {
		ContentValues values = new ContentValues();
		values.put("state", 2);
		context.getContentResolver().update(PIContract.PITaskAlerts.CONTENT_URI, values,
				"task_id=?", new String[] { String.valueOf(taskId) });
		AlertService.updateAlertNotification(context);
	}
}
