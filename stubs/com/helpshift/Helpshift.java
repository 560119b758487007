/*
 * Stand-in for the Helpshift support SDK (com.helpshift), which no registry serves. It keeps the
 * install settings and logs the support calls; there is no support service behind it.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {
	private static final String TAG = "Helpshift";

	static String sAppId;
	static String sDomain;
	static Map<String, Object> sConfig = new HashMap<String, Object>();
	static String sPushToken;

	public static void install(Application application, String appId, String domain, Map<String, Object> config)
			throws UnsupportedOSVersionException {
		sAppId = appId;
		sDomain = domain;
		sConfig = config == null ? new HashMap<String, Object>() : new HashMap<String, Object>(config);
		Log.i(TAG, "install " + appId + "@" + domain);
	}

	public static void registerPushToken(String token) {
		sPushToken = token;
	}

	public static void showConversation(Activity activity, Map<String, Object> config) {
		Log.i(TAG, "showConversation: no support service in this build");
	}

	public static void showFAQs(Activity activity, Map<String, Object> config) {
		Log.i(TAG, "showFAQs: no support service in this build");
	}
}
