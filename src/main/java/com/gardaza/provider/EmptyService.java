package com.gardaza.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing: the provider keeps it started while a data-changed broadcast is pending, so the
 * process is not dropped before the broadcast goes out.
 */
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
