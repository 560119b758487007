/*
 * Reads the appUrlDebug preference on construction, while getBaseUrl always returns one fixed base
 * URL.
 */
package com.gardaza.sync;

import android.content.Context;

import com.gardaza.prefs.Prefs;

import org.junit.Ignore;

@Ignore
public class URLDebugger {
	private Context context;
	private int server;
	
	public URLDebugger(Context ctx) {
		Prefs prefs = new Prefs(ctx);
		server = prefs.getInt("appUrlDebug");
	}

	public String getBaseUrl() {
		return "http://api.planner.example";
	}
}
