package com.gardaza.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;

public class SyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context ctx, final Intent intent) {
		// NOTE: this gets called when:
		// Android starts
		// wifi connects

		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// a connected wifi is treated as an auto sync trigger
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// A wifi connect is rewritten as an auto sync, so it goes through the same interval
			// check below.
			final NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
			if (netInfo.isConnected()) {
				action = Sync.ACTION_AUTO_SYNC;
			}
		}
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Sync.rescheduleAuto(ctx);
		} else if (action.equals(Sync.ACTION_AUTO_SYNC)) {
			// first, see if we need to do a full sync
			// then reschedule our auto sync time so we get called back...

			final Prefs prefs = Prefs.getInstance(ctx);
			if (prefs.getBoolean("syncAutoEnabled")) {
				if (Utils.isOnline(ctx)) {
					final long lastSync = prefs.getLong("syncAutoLastTime");
					final long timeNow = System.currentTimeMillis();
					// Example: with syncFullEveryMinutes 30, a full sync runs only once 1,800,000
					// ms have passed since syncAutoLastTime. A value of 0 syncs on every auto
					// alarm.
					if (timeNow - lastSync >= 60000L * prefs.getInt("syncFullEveryMinutes")) {
						Sync.doFullSync(ctx);
						// The timestamp is stored only when a full sync was started, so offline or
						// disabled passes retry on the next alarm.
						prefs.setLong("syncAutoLastTime", timeNow);
					}
				}
			}
			// Reschedule auto, even if auto sync isn't enabled, so we
			// get called back and test again whether we should sync.
			Sync.rescheduleAuto(ctx);
		} else if (action.equals(Sync.ACTION_IMMEDIATE_SYNC)) {
			final Prefs prefs = Prefs.getInstance(ctx);
			if (prefs.getBoolean("syncAutoEnabled") && prefs.getBoolean("syncImmediately")) {
				if (Utils.isOnline(ctx)) {
					Sync.doImmediateSync(ctx);
				}
			}
			// This also restarts the 10-minute auto timer from now, replacing the pending auto
			// alarm.
			Sync.rescheduleAuto(ctx);
		}
	}
	
}
