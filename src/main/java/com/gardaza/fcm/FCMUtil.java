package com.gardaza.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the Firebase messaging token of this install.
 */
public class FCMUtil {
	private static final String PREFS_FILE = "com.gardaza.fcm";
	private static final String KEY_TOKEN = "fcmToken";

	/**
	 * The stored token, or null while none has been issued; a missing token is asked for, and
	 * stored once it arrives.
	 */
	public static String getFcmToken(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String newToken) {
					prefs.edit().putString(KEY_TOKEN, newToken).apply();
				}
			});
		}
		return token;
	}
}
