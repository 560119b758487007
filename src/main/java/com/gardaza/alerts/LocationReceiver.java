/*
 * Keeps a geofence for each usable position of every open task that has a location alarm, and
 * turns crossings into the task alarm notification. registerReminders reads the tasks and their
 * locations on a worker thread, then swaps the whole set of fences registered under one shared
 * PendingIntent for the new set. The location service later sends that same intent back here.
 * onReceive then recovers the task ids from the fence request ids, loads the tasks and posts their
 * titles in a notification of its own.
 */
package com.gardaza.alerts;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.GardaZaLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Location reminders of tasks: a geofence for every position of an open task with an arriving
 * (locAlarm 1) or leaving (2) alarm. A crossing shows the task alarm list for the tasks concerned.
 */
public class LocationReceiver extends BroadcastReceiver {

	/**
	 * Used whenever a stored radius is 0 or negative.
	 */
	private static final float DEFAULT_RADIUS = 100f;

	/**
	 * Replaces the registered geofences with those of the current tasks. Runs off the caller's
	 * thread, since the provider calls it inside its transactions.
	 */
	public static void registerReminders(final Context context) {
		if (!BaseActivity.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<Geofence> fences = readGeofences(context);
					GeofencingClient client = LocationServices.getGeofencingClient(context);
					PendingIntent pendingIntent = getPendingIntent(context);
					// Removing by the shared PendingIntent clears every fence added through it
					// before, so fences of tasks that were completed or lost their alarm
					// disappear; the add step runs only when there is something to register.
					client.removeGeofences(pendingIntent);
					if (!fences.isEmpty()) {
						client.addGeofences(new GeofencingRequest.Builder().addGeofences(fences).build(), pendingIntent);
					}
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "LocationReceiver.registerReminders()", e);
				}
			}
		}.start();
	}

	private static ArrayList<Geofence> readGeofences(Context context) {
		ArrayList<Geofence> fences = new ArrayList<Geofence>();
		// Only tasks that are not completed and whose locAlarm is nonzero can get fences.
		Cursor tasks = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "locAlarm" },
				"locAlarm!=0 AND completed=0", null, null);
		if (tasks == null) {
			return fences;
		}
		try {
			while (tasks.moveToNext()) {
				long taskId = tasks.getLong(0);
				// locAlarm 1 means alarm on arriving; any other nonzero value is treated as
				// leaving.
				int transition = tasks.getInt(1) == 1 ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				// One locations query runs for each task.
				Cursor locations = context.getContentResolver().query(PIContract.PILocations.CONTENT_URI,
						new String[] { "lat", "long", "radius" }, "parent_type=1 AND parent_id=?",
						new String[] { String.valueOf(taskId) }, null);
				if (locations == null) {
					continue;
				}
				try {
					while (locations.moveToNext()) {
						double lat = locations.getDouble(0);
						double lng = locations.getDouble(1);
						float radius = locations.getFloat(2);
						// A row with latitude or longitude exactly 0 is taken as having no
						// position and gets no fence.
						if (lat != 0 && lng != 0) {
							// The request id is the task id plus the row position, e.g. the second
							// location of task 42 gives "42:1", which keeps ids unique within a
							// task while onReceive can split on ':' to get the task back.
							fences.add(new Geofence.Builder().setRequestId(taskId + ":" + locations.getPosition())
									.setCircularRegion(lat, lng, radius > 0 ? radius : DEFAULT_RADIUS)
									.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build());
						}
					}
				} finally {
					locations.close();
				}
			}
		} finally {
			tasks.close();
		}
		return fences;
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(PIContract.ACTION_TASK_LOCATION_REMINDER);
		intent.setClass(context, LocationReceiver.class);
		// the location service fills in the crossing, so the intent must stay mutable
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		// The same action, class and request code 0 yield the same PendingIntent on every call, so
		// removeGeofences matches the one used by the earlier add.
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PIContract.ACTION_TASK_LOCATION_REMINDER.equals(intent.getAction())) {
			return;
		}
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// Broadcasts without usable geofencing data are ignored.
		if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
			return;
		}
		ArrayList<String> ids = new ArrayList<String>();
		// When several fences of one task are crossed together, the task appears only once.
		for (Geofence fence : event.getTriggeringGeofences()) {
			String taskId = fence.getRequestId().split(":")[0];
			if (!ids.contains(taskId)) {
				ids.add(taskId);
			}
		}
		ArrayList<ModelTask> tasks = new ArrayList<ModelTask>();
		ModelTask.loadTasks(context, tasks, ids);
		ArrayList<String> titles = new ArrayList<String>();
		// ids is rebuilt from the loaded tasks so that each id stays paired with its title at the
		// same index.
		ids.clear();
		for (ModelTask task : tasks) {
			ids.add(String.valueOf(task.mId));
			titles.add(String.valueOf(task.getTitle()));
		}
		// The separate notification id keeps location alarms from replacing the timed task alarms;
		// alert is true, so every crossing plays the alarm effects, and an empty list removes the
		// notification.
		AlertService.showNotification(context, AlertService.NOTIFICATION_LOCATIONS, PIContract.PITaskAlerts.CONTENT_URI, ids,
				titles, R.string.title_task_alarms, true);
	}
}
