/*
 * Keeps a cache of daily forecasts, keyed by Julian day number, plus the current temperature, and
 * refreshes it in the background from a JSON forecast service. Readers call getDayInfo or
 * getNowInfo, which start a sync once the 20-minute interval has passed. triggerSync picks a
 * location, either the user's query geocoded to coordinates or the device fix, and runs an
 * AsyncTask that parses the response into DayInfo/NowInfo. The task's onPostExecute persists the
 * days to SharedPreferences and broadcasts DATA_CHANGED through CalendarController. On
 * construction, the cache is restored from those preferences so data shows before the first sync.
 */
package com.gardaza.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.gardaza.CalendarController;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lazily created instance owns all cached state. mLoadedDays is shared between the UI thread
 * and the sync thread.
 */
public class Weather {

	/**
	 * Holds one day's forecast with both units filled in, so the display never converts. It
	 * round-trips through a JSON string via toString/getInstance for storage in preferences.
	 */
	public static class DayInfo {
		public double mTempHighC;
		public double mTempHighF;
		public double mTempLowC;
		public double mTempLowF;
		public String mDescription;
		public int mIconResId;

		/**
		 * Serialises to a compact JSON object with the short keys hc, lc, hf, lf, desc and icon.
		 * With a null mDescription, org.json's put removes the "desc" mapping, so getInstance
		 * later fails on that string and load drops the day.
		 */
		public String toString() {
			JSONObject retValue = new JSONObject();
			try {
				retValue.put("hc", mTempHighC);
				retValue.put("lc", mTempLowC);
				retValue.put("hf", mTempHighF);
				retValue.put("lf", mTempLowF);
				retValue.put("desc", mDescription);
				retValue.put("icon", mIconResId);
			} catch (JSONException e) {
				e.printStackTrace();
				retValue = null;
			}
			if (retValue != null) {
				return retValue.toString();
			} else {
				return null;
			}
		}
		
		/**
		 * Parses a string written by toString. A missing key, a non-numeric temperature or an
		 * unparsable string such as "" throws JSONException, so the result is null rather than a
		 * partly filled object.
		 */
		public static DayInfo getInstance(String data) {
			DayInfo retValue = new DayInfo();
			try {
				JSONObject jsonObj = new JSONObject(data);
				retValue.mTempHighC = jsonObj.getDouble("hc");
				retValue.mTempLowC = jsonObj.getDouble("lc");
				retValue.mTempHighF = jsonObj.getDouble("hf");
				retValue.mTempLowF = jsonObj.getDouble("lf");
				retValue.mDescription = jsonObj.getString("desc");
				retValue.mIconResId = jsonObj.getInt("icon");
			} catch (JSONException e) {
				e.printStackTrace();
				retValue = null;
			}
			return retValue;
		}
	}

	/**
	 * Current conditions. Only the temperature is kept, in both units, rounded to one decimal by
	 * doSync.
	 */
	public static class NowInfo {
		public double mTempC;
		public double mTempF;
	}

	/**
	 * Maps Julian day to its forecast. getDayInfo, reset and the sync task lock on this object
	 * itself, because the background thread rewrites it while the UI reads it.
	 */
	SparseArray<DayInfo> mLoadedDays = new SparseArray<DayInfo>();
	/**
	 * Replaced wholesale on each parsed response. save does not persist it, so after a restart it
	 * stays null until a sync returns a "currently" block.
	 */
	NowInfo mLoadedNow;

	Context mCtx;

	/**
	 * Created on the first getInstance call and kept for the process lifetime.
	 */
	static Weather mSingleton;

	/**
	 * Read only by getLanguage. The static block at the end fills it.
	 */
	private static HashMap<String, String> msCountryDecoding = new HashMap<String, String>();
	/**
	 * Maps condition names from either response format to drawable resource ids. parseIcon falls
	 * back to 0 for names not in the map.
	 */
	private static HashMap<String, Integer> msIconDecoding = new HashMap<String, Integer>();

	/**
	 * 20 * 60 * 1000 = 1,200,000 ms between automatic syncs.
	 */
	private static final long DATA_SYNC_INTERVAL = 20 * 60 * 1000;
	/**
	 * Starts at 0, so the first read after construction always triggers a sync. It is stamped when
	 * a sync starts, not when it finishes, so a failed sync still waits the full interval.
	 */
	long mLastDataSync = 0;

	private static final String PREFS = "com.gardaza.shared.Weather";
	/**
	 * Used only by doSyncOld. The two %.6f slots take latitude and longitude with six decimals.
	 */
	private static final String URI_TEMPLATE_AUTO = "http://api.wunderground.com/api/%s/conditions/forecast10day/astronomy/alerts/lang:EN/q/%.6f,%.6f.json";
	/**
	 * Used by doSyncOld. The second %s receives the raw location query appended to the path.
	 */
	private static final String URI_TEMPLATE_MANUAL = "http://api.wunderground.com/api/%s/conditions/forecast10day/astronomy/alerts/lang:EN%s.json";
	/** The service's base URL (pref weatherServerUrl) comes first. */
	private static final String URI_TEMPLATE_DARKSKY = "%s/forecast/%s/%.6f,%.6f?exclude=minutely,hourly,alerts,flags";

	private static final String API_KEY = "YOUR_WUNDERGROUND_API_KEY";
	private static final String API_KEY_DARKSKY = "YOUR_DARKSKY_API_KEY";

	/**
	 * Stores the application context so the singleton does not hold an Activity. load runs here,
	 * so cached days are available before any network call.
	 */
	private Weather(Context ctx) {
		mCtx = ctx.getApplicationContext();

		load();
	}

	/**
	 * Not synchronized, so it relies on being called from one thread, normally the main thread.
	 * The ctx argument matters only on the first call.
	 */
	public static Weather getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new Weather(ctx);
		}
		return mSingleton;
	}

	/**
	 * Returns the cached day or null. A sync started here runs asynchronously, so this call still
	 * returns the old value, and callers pick up new data on DATA_CHANGED.
	 */
	public DayInfo getDayInfo(int julianDay) {
		triggerSyncIfNeeded();
		synchronized (mLoadedDays) {
			return mLoadedDays.get(julianDay, null);
		}
	}

	/**
	 * Read without the mLoadedDays lock. The sync thread replaces the reference, so callers see
	 * either the old or the new object.
	 */
	public NowInfo getNowInfo() {
		triggerSyncIfNeeded();
		return mLoadedNow;
	}

	/**
	 * Runs on the UI thread from onPostExecute, after the background work has finished writing
	 * mLoadedDays.
	 */
	private void save() {
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first makes the file mirror the cache exactly. Days dropped by a sync also
		// disappear from storage, and an empty cache leaves an empty file.
		editor.clear();

		for (int index = mLoadedDays.size() - 1; index >= 0; --index) {
			// The key is the Julian day as a decimal string, for example "2460002", which load
			// turns back into an int with Integer.valueOf.
			editor.putString(
					"" + mLoadedDays.keyAt(index),
					mLoadedDays.valueAt(index).toString());
		}

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Entries whose value does not parse as a DayInfo are skipped. Listeners get the same DATA_CHANGED
	 * event that follows a sync.
	 */
	private void load() {
		SharedPreferences prefs = mCtx.getSharedPreferences(PREFS, 0);

		// Restoring replaces whatever was in memory.
		mLoadedDays.clear();
		Map<String, ?> allEntries = prefs.getAll();
		for (String key : allEntries.keySet()) {
			// The "" default fails JSON parsing, so DayInfo.getInstance returns null and the entry
			// is skipped.
			DayInfo dayInfo = DayInfo.getInstance(prefs.getString(key, ""));
			if (dayInfo != null) {
				mLoadedDays.put(Integer.valueOf(key), dayInfo);
			}
		}

		CalendarController.getInstance(mCtx).sendEvent(this, CalendarController.EventType.DATA_CHANGED);
	}

	/**
	 * Empties only the memory cache. Stored entries stay until the forced sync's onPostExecute
	 * calls save, which overwrites them.
	 */
	public void reset() {
		synchronized (mLoadedDays) {
			mLoadedDays.clear();
		}
		// Bypasses the interval check. It still does nothing while a sync task is running.
		triggerSync();
	}

	private void triggerSyncIfNeeded() {
		// Example: a sync stamped at 1,000,000 ms allows the next one once the clock reaches
		// 2,200,000 ms.
		if ((mLastDataSync + DATA_SYNC_INTERVAL) <= System.currentTimeMillis()) {
			triggerSync();
		}
	}

	// Without a manual location and without a location fix yet, the sync
	// is delayed a few seconds to give the location service time.
	private void triggerSync() {
		// One sync at a time. mDataLoader is assigned only when doSync runs, so during the
		// 5-second delay below this check does not block, but the timestamp set next keeps
		// triggerSyncIfNeeded from firing again.
		if (mDataLoader != null) {
			return;
		}

		mLastDataSync = System.currentTimeMillis();

		boolean needsToWait = true;
		// Any failure asking LocationService counts as having no fix, which selects the delayed
		// path.
		try {
			if (LocationService.getInstance(mCtx).getLocation() != null) {
				needsToWait = false;
			}
		} catch (Exception e) {
		}
		final String locationQuery = Prefs.getInstance(mCtx)
				.getString("weatherLocationQuery");
		// The delay applies only when both the manual query is empty and there is no fix. Either
		// one present syncs at once.
		if (TextUtils.isEmpty(locationQuery) && needsToWait) {
			// Runs on the thread whose Looper backs mHandler, then starts the AsyncTask from
			// there.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doSync();

				}
			}, 5000);
		} else {
			doSync();
		}
	}

	/**
	 * Example: "chancerain" becomes "rain" and maps to the rain drawable, "partly-cloudy-day"
	 * matches directly, and null, "" or an unknown name returns 0.
	 */
	private int parseIcon(String iconId) {
		int retValue = 0;
		// Turns a null argument into "", which then skips the lookup and yields 0.
		iconId = iconId != null ? iconId : "";
		if (iconId != null && iconId.length() > 0) {
			// Removes every occurrence of "chance", so "chancetstorms" maps like "tstorms".
			iconId = iconId.replace("chance", "");
			if (msIconDecoding.containsKey(iconId)) {
				retValue = msIconDecoding.get(iconId);
			}
		}
		return retValue;
	}

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * builds the singleton.
	 */
	Handler mHandler = new Handler();

	/**
	 * Non-null exactly while a task started by doSync or doSyncOld is pending. onPostExecute
	 * resets it to null.
	 */
	AsyncTask<Void, Void, Void> mDataLoader = null;

	private void doSync() {
		// The background step builds the request URI and fills mLoadedDays/mLoadedNow.
		// onPostExecute then saves and notifies on the UI thread.
		mDataLoader = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String locationQuery = Prefs.getInstance(mCtx).getString(
						"weatherLocationQuery");

				String uri = null;

				// Read once, so the i-th daily entry always lands on today + i, even if the run
				// crosses midnight.
				int today = UtilsDate.getTodayJulianDay();

				try {
					// An empty manual query means the device location is used.
					if (TextUtils.isEmpty(locationQuery)) {
						Location location = LocationService.getInstance(mCtx).getLocation();
						if (location == null) {
							PI.log("Weather.doSync.doInBackground() failed, location not available");
							return null;
						}
						// Locale.US keeps '.' as the decimal separator in the coordinates whatever
						// the device locale. The base URL comes from the weatherServerUrl
						// preference.
						uri = String.format(Locale.US, URI_TEMPLATE_DARKSKY, Prefs.getInstance(mCtx).getString(Prefs.WEATHER_SERVER_URL),
								API_KEY_DARKSKY, location.getLatitude(), location.getLongitude());
					} else {
						// A manual query is turned into coordinates by the platform Geocoder,
						// which blocks and so belongs on this background thread.
						GpsInfo gps = getGpsInfo(mCtx, locationQuery);
						if (gps != null && uri == null) {
							uri = String.format(Locale.US, URI_TEMPLATE_DARKSKY, Prefs.getInstance(mCtx).getString(Prefs.WEATHER_SERVER_URL),
									API_KEY_DARKSKY, gps.Latitude, gps.Longitude);
						}
					}
				} catch (Exception e) {
					PI.log("Weather.doSync.doInBackground() failed retrieving uri/location: " + e.toString());
					return null;
				}
				
				PIJSONObject json = UtilsNet.getJSON(mCtx, uri, null);
				try {
					if (json == null) {
						PI.log("Weather.doSync.doInBackground() JSON: null");
					} else {
						PI.log("Weather.doSync.doInBackground() JSON: " + json.toString());
					}
					// A null response leaves both caches untouched. When the response parses,
					// mLoadedNow is reset below even if no "currently" block is present.
					if (json != null) {
						PIJSONObject daily = null;
						if (json.has("daily")) {
							daily = json.getJSONObject("daily"); 
						}
						
						PIJSONObject currently = null;
						if (json.has("currently")) {
							currently = json.getJSONObject("currently");
						}
						
						// Held for the whole rebuild, so getDayInfo on the UI thread never sees a
						// half-cleared map.
						synchronized (mLoadedDays) {
						// Old days survive if the response has no "daily" block, but are replaced
						// entirely when it does.
						if (daily != null) {
							mLoadedDays.clear();
						}
						mLoadedNow = null;

						if (currently != null) {
							NowInfo nowInfo = new NowInfo();
							// The response temperature is in Fahrenheit. For example, 68.0
							// converts to (68 - 32) / 1.8 = 20.0 Celsius.
							nowInfo.mTempC = fahrenheitToCelsius(currently.getDouble("temperature"));
							nowInfo.mTempF = currently.getDouble("temperature");
							// Rounds to one decimal: 20.456 gives 204.56, round gives 205, and
							// /10.0 gives 20.5. Dividing by 10.0 rather than 10 keeps the result a
							// double.
							nowInfo.mTempC = Math.round(nowInfo.mTempC * 10) / 10.0;
							nowInfo.mTempF = Math.round(nowInfo.mTempF * 10) / 10.0;
							mLoadedNow = nowInfo;
						}
							
						if (daily != null && daily.has("data")) {
							PIJSONArray jsonArray = daily.getJSONArray("data");
							final int itemsLength = jsonArray.length();
							if (itemsLength > 0) {
								// i counts every array slot, so a non-object entry is skipped
								// without shifting later days off their dates.
								for (int i = 0; i < itemsLength; ++i) {
									Object item = jsonArray.get(i);
									if (item instanceof PIJSONObject) {
										PIJSONObject jsonObj = (PIJSONObject) item;
										if (jsonObj.has("time")) {
											jsonObj.getLong("time");
										}
										DayInfo newDay = new DayInfo();

										// The description is derived from the icon name, for
										// example "partly-cloudy-night" becomes "Partly Cloudy".
										// The free-text summary is used only when no icon is
										// given.
										if (jsonObj.has("icon")) {
											newDay.mDescription = capitalizeEachWord(jsonObj.getString("icon"));
										} else if (jsonObj.has("summary")) {
											newDay.mDescription = jsonObj.getString("summary");
										} else {
											newDay.mDescription = null;
										}
										newDay.mIconResId = parseIcon(jsonObj.has("icon") ? jsonObj.getString("icon") : null);
										// A missing temperature becomes 0 in both units, not 0 °F
										// converted to Celsius.
										newDay.mTempHighF = (jsonObj.has("temperatureHigh")) ? jsonObj.getDouble("temperatureHigh") : 0;
										newDay.mTempHighC = (jsonObj.has("temperatureHigh")) ? fahrenheitToCelsius(jsonObj.getDouble("temperatureHigh")) : 0;
										newDay.mTempLowF = (jsonObj.has("temperatureLow")) ? jsonObj.getDouble("temperatureLow") : 0;
										newDay.mTempLowC = (jsonObj.has("temperatureLow")) ? fahrenheitToCelsius(jsonObj.getDouble("temperatureLow")) : 0;
										newDay.mTempHighF = Math.round(newDay.mTempHighF * 10) / 10.0;
										newDay.mTempHighC = Math.round(newDay.mTempHighC * 10) / 10.0;
										newDay.mTempLowF = Math.round(newDay.mTempLowF * 10) / 10.0;
										newDay.mTempLowC = Math.round(newDay.mTempLowC * 10) / 10.0;

										// Example: with today = 2460000, the entry at i = 2 is
										// stored under 2460002.
										mLoadedDays.put(today + i, newDay);

									}
								}
							}
						}
						}
					}
				} catch (Exception e) {
					PI.log("Weather.doSync.doInBackground() Weather parsing problem: " + e.toString());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after every background run, including the early returns,
				// so save() and the DATA_CHANGED event happen even when nothing new was fetched.
				super.onPostExecute(result);

				// Persists whatever the cache holds now, including a cache left unchanged by an
				// early return.
				save();

				// Cleared before the event so a listener that calls triggerSync can start a new
				// run.
				mDataLoader = null;

				// Inside the anonymous task, this is the AsyncTask, not the Weather instance, so
				// that is the event source listeners receive.
				CalendarController.getInstance(mCtx).sendEvent(this, CalendarController.EventType.DATA_CHANGED);
			}
		};
		mDataLoader.execute();
	}

	/**
	 * Same task shape as doSync but for the other response format. There, daily data sits under
	 * forecast.simpleforecast.forecastday, temperatures arrive in both units, and current
	 * conditions come from current_observation.
	 */
	private void doSyncOld() {
		mDataLoader = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String locationQuery = Prefs.getInstance(mCtx).getString(
						"weatherLocationQuery");

				String uri = null;

				int today = UtilsDate.getTodayJulianDay();

				// Without a manual query and without a fix it returns at once, and onPostExecute
				// still saves and notifies.
				if (TextUtils.isEmpty(locationQuery)) {
					Location location = LocationService.getInstance(mCtx).getLocation();
					if (location == null) {
						return null;
					}
					uri = String.format(Locale.US, URI_TEMPLATE_AUTO, API_KEY,
							location.getLatitude(), location.getLongitude());
				} else {
					if (uri == null) {
						// The query string is inserted into the URL path as given, with no
						// geocoding.
						uri = String.format(URI_TEMPLATE_MANUAL, API_KEY,
								locationQuery);
					}
				}

				PIJSONObject json = UtilsNet.getJSON(mCtx, uri, null);
				if (json != null) {
					try {
						if (json.has("forecast")) {
							PIJSONObject forecast = json
									.getJSONObject("forecast");
							if (forecast.has("simpleforecast")) {
								PIJSONObject simpleForecast = forecast
										.getJSONObject("simpleforecast");
								if (simpleForecast.has("forecastday")) {
									// Both caches are cleared only once the forecastday array is
									// confirmed present.
									mLoadedDays.clear();
									mLoadedNow = null;

									// A missing or malformed current_observation is ignored, so
									// mLoadedNow stays null while the days still load.
									try {
										PIJSONObject current = json
												.getJSONObject("current_observation");
										NowInfo nowInfo = new NowInfo();
										nowInfo.mTempC = current
												.getDouble("temp_c");
										nowInfo.mTempF = current
												.getDouble("temp_f");
										mLoadedNow = nowInfo;
									} catch (Exception e) {
									}

									PIJSONArray jsonArray = simpleForecast
											.getJSONArray("forecastday");
									// Each day needs conditions, icon, high and low. A missing
									// field throws into the outer catch, keeping only the days
									// already added.
									for (int dayIndex = 0; dayIndex < jsonArray
											.length(); ++dayIndex) {
										PIJSONObject dayInfo = jsonArray
												.getJSONObject(dayIndex);

										DayInfo newDay = new DayInfo();
										newDay.mDescription = dayInfo
												.getString("conditions");
										newDay.mIconResId = parseIcon(dayInfo
												.getString("icon"));
										PIJSONObject dataHigh = dayInfo
												.getJSONObject("high");
										PIJSONObject dataLow = dayInfo
												.getJSONObject("low");
										newDay.mTempHighF = dataHigh
												.getDouble("fahrenheit");
										newDay.mTempHighC = dataHigh
												.getDouble("celsius");
										newDay.mTempLowF = dataLow
												.getDouble("fahrenheit");
										newDay.mTempLowC = dataLow
												.getDouble("celsius");

										// Index dayIndex maps to today + dayIndex, as in doSync.
										mLoadedDays.put(today + dayIndex,
												newDay);
									}
								}
							}
						}
					} catch (Exception e) {
						// Parse failures here go to GardaZaLog with tag "PIA3" instead of PI.log.
						GardaZaLog.logError("PIA3",
								"Weather parsing problem", e);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				save();

				mDataLoader = null;

				CalendarController.getInstance(mCtx).sendEvent(this, CalendarController.EventType.DATA_CHANGED);
			}
		};
		mDataLoader.execute();
	}

	/**
	 * Looks up the default locale's language code in msCountryDecoding and returns the mapped
	 * value, or the code unchanged when there is no entry.
	 */
	public String getLanguage() {
		String languageToLoad = Locale.getDefault().getLanguage();
		if (msCountryDecoding.containsKey(languageToLoad)) {
			languageToLoad = msCountryDecoding.get(languageToLoad);
		}
		return languageToLoad;
	}

    /**
     * Example: "partly-cloudy-day" becomes "partly cloudy day", then loses "day" to give "partly
     * cloudy ", then gets title case to give "Partly Cloudy ", then is trimmed to "Partly Cloudy".
     * Null or "" is returned as is.
     */
    private static String capitalizeEachWord(String text) {
        if (text != null && text.length() != 0) {            
            StringBuilder retValue = new StringBuilder();
            
            // Hyphens become spaces first, so each former segment starts a new word.
            text = text.replace("-", " ");
            // Removes "night" and "day" wherever they occur, including inside words, which leaves
            // trailing spaces that trim removes later.
            text = text.replace("night", "");
            text = text.replace("day", "");
        	char[] valuesToCapitalize = text.toCharArray();
        	// Starting as true capitalises the first character of the text.
        	boolean previousWasSpace = true;
        	for (char c: valuesToCapitalize) {
        		// isSpaceChar only resets at Unicode space separators, so tabs or newlines do not
        		// start a new word.
        		if (Character.isSpaceChar(c)) {
        			previousWasSpace = true;
        		} else {
        			if (previousWasSpace) {
        				previousWasSpace = false;
        				c = Character.toTitleCase(c);
        			} 
        		}
        		retValue.append(c);        		
        	}
        	text = retValue.toString();
        	text = text.trim();
        }
        return text;
    }
    
    /**
     * Standard conversion. For example, 32 gives 0 and 212 gives (212 - 32) / 1.8 = 100.
     */
    private static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) / 1.8;
    }
    
	/**
	 * Returns the map's live values view. A drawable mapped from several keys, such as the clear
	 * icon, appears once per key.
	 */
	public static Collection<Integer> getIcons() {
		return msIconDecoding.values();
	}

	/**
	 * Coordinates produced by getGpsInfo. Both fields default to 0.0, but getGpsInfo only returns
	 * an instance once both are set.
	 */
	public static class GpsInfo {
		public double Latitude = 0.0;
		public double Longitude = 0.0;
	}

	/**
	 * Geocodes a free-text location with the default locale and uses only the first match. It
	 * returns null when nothing matches, when the match lacks a latitude or longitude, or when the
	 * Geocoder throws, which is logged.
	 */
	private static GpsInfo getGpsInfo(Context ctx, String location) {
		Geocoder geo = new Geocoder(ctx, Locale.getDefault());
		GpsInfo gpsInfo = null;
		try {
			// maxResults is 1, so at most one Address comes back.
			List<Address> addresses = geo.getFromLocationName(location, 1);

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				if (address != null && address.hasLatitude()
						&& address.hasLongitude()) {
					gpsInfo = new GpsInfo();
					gpsInfo.Latitude = address.getLatitude();
					gpsInfo.Longitude = address.getLongitude();
				}
			}

		} catch (Exception e) {
			PI.log("getGpsInfo()" + e.toString());
		}

		return gpsInfo;
	}

	static {
		// some very basic remapping
		msCountryDecoding.put("AF", "AH"); // AFGHANISTAN
		// Maps two-letter keys to the codes listed as values. When a key is put twice, HashMap
		// keeps the later value.
		msCountryDecoding.put("AL", "AB"); // ALBANIA
		msCountryDecoding.put("DZ", "AL"); // ALGERIA
		msCountryDecoding.put("AS", "AS"); // AMERICAN SAMOA
		msCountryDecoding.put("AD", "AD"); // ANDORRA
		msCountryDecoding.put("AO", "AN"); // ANGOLA
		msCountryDecoding.put("AI", "A1"); // ANGUILLA
		msCountryDecoding.put("AQ", "AA"); // ANTARCTICA
		msCountryDecoding.put("AG", "AT"); // ANTIGUA AND BARBUDA
		msCountryDecoding.put("AR", "AG"); // ARGENTINA
		msCountryDecoding.put("AM", "AM"); // ARMENIA
		msCountryDecoding.put("AW", "AW"); // ARUBA
		msCountryDecoding.put("AU", "AU"); // AUSTRALIA
		// A second put of "AU" with the same value, so the map is unchanged.
		msCountryDecoding.put("AU", "AU"); // AUSTRALIA
		msCountryDecoding.put("AT", "OS"); // AUSTRIA
		msCountryDecoding.put("AZ", "A2"); // AZERBAIJAN
		msCountryDecoding.put("BS", "BS"); // BAHAMAS
		msCountryDecoding.put("BH", "BN"); // BAHRAIN
		msCountryDecoding.put("BD", "BW"); // BANGLADESH
		msCountryDecoding.put("BB", "BR"); // BARBADOS
		msCountryDecoding.put("BY", "BY"); // BELARUS
		msCountryDecoding.put("BE", "BX"); // BELGIUM
		msCountryDecoding.put("BZ", "BH"); // BELIZE
		msCountryDecoding.put("BJ", "BJ"); // BENIN
		msCountryDecoding.put("BM", "BE"); // BERMUDA
		msCountryDecoding.put("BT", "B2"); // BHUTAN
		msCountryDecoding.put("BO", "BO"); // BOLIVIA
		msCountryDecoding.put("BA", "BA"); // BOSNIA AND HERZEGOVINA
		msCountryDecoding.put("BW", "BC"); // BOTSWANA
		msCountryDecoding.put("BV", "BV"); // BOUVET ISLAND
		msCountryDecoding.put("BR", "BZ"); // BRAZIL
		msCountryDecoding.put("IO", "BT"); // BRITISH INDIAN OCEAN TERRITORY
		msCountryDecoding.put("BN", "BF"); // BRUNEI DARUSSALAM
		msCountryDecoding.put("BG", "BU"); // BULGARIA
		msCountryDecoding.put("BF", "HV"); // BURKINA FASO
		msCountryDecoding.put("BI", "BI"); // BURUNDI
		msCountryDecoding.put("KH", "KH"); // CAMBODIA
		msCountryDecoding.put("CM", "CM"); // CAMEROON
		msCountryDecoding.put("CA", "CA"); // CANADA
		msCountryDecoding.put("CV", "CV"); // CAPE VERDE
		msCountryDecoding.put("KY", "GC"); // CAYMAN ISLANDS
		msCountryDecoding.put("CF", "CE"); // CENTRAL AFRICAN REPUBLIC
		msCountryDecoding.put("TD", "CD"); // CHAD
		msCountryDecoding.put("CL", "CH"); // CHILE
		msCountryDecoding.put("CN", "CI"); // CHINA
		msCountryDecoding.put("CX", "CX"); // CHRISTMAS ISLAND
		msCountryDecoding.put("CC", "CC"); // COCOS (KEELING) ISLANDS
		msCountryDecoding.put("CO", "CO"); // COLOMBIA
		msCountryDecoding.put("KM", "IC"); // COMOROS
		msCountryDecoding.put("CG", "CG"); // CONGO
		msCountryDecoding.put("CD", "CD"); // CONGO, THE DEMOCRATIC REPUBLIC OF
											// THE
		msCountryDecoding.put("CK", "KU"); // COOK ISLANDS
		msCountryDecoding.put("CR", "CS"); // COSTA RICA
		msCountryDecoding.put("CI", "IV"); // COTE D'IVOIRE
		msCountryDecoding.put("HR", "RH"); // CROATIA
		msCountryDecoding.put("CU", "CU"); // CUBA
		msCountryDecoding.put("CY", "CY"); // CYPRUS
		msCountryDecoding.put("CZ", "CZ"); // CZECH REPUBLIC
		msCountryDecoding.put("DK", "DN"); // DENMARK
		msCountryDecoding.put("DJ", "DJ"); // DJIBOUTI
		msCountryDecoding.put("DM", "DO"); // DOMINICA
		msCountryDecoding.put("DO", "DR"); // DOMINICAN REPUBLIC
		msCountryDecoding.put("EC", "EQ"); // ECUADOR
		msCountryDecoding.put("EG", "EG"); // EGYPT
		msCountryDecoding.put("SV", "ES"); // EL SALVADOR
		msCountryDecoding.put("GQ", "GQ"); // EQUATORIAL GUINEA
		msCountryDecoding.put("ER", "E1"); // ERITREA
		msCountryDecoding.put("EE", "EE"); // ESTONIA
		msCountryDecoding.put("ET", "ET"); // ETHIOPIA
		msCountryDecoding.put("FK", "FK"); // FALKLAND ISLANDS (MALVINAS)
		msCountryDecoding.put("FO", "FA"); // FAROE ISLANDS
		msCountryDecoding.put("FJ", "FJ"); // FIJI
		msCountryDecoding.put("FI", "FI"); // FINLAND
		msCountryDecoding.put("FR", "FR"); // FRANCE
		msCountryDecoding.put("GF", "FG"); // FRENCH GUIANA
		msCountryDecoding.put("PF", "PF"); // FRENCH POLYNESIA
		msCountryDecoding.put("TF", "TF"); // FRENCH SOUTHERN TERRITORIES
		msCountryDecoding.put("GA", "GO"); // GABON
		msCountryDecoding.put("GM", "GB"); // GAMBIA
		msCountryDecoding.put("GE", "GE"); // GEORGIA
		msCountryDecoding.put("DE", "DL"); // GERMANY
		msCountryDecoding.put("GH", "GH"); // GHANA
		msCountryDecoding.put("GI", "GI"); // GIBRALTAR
		msCountryDecoding.put("GR", "GR"); // GREECE
		msCountryDecoding.put("GL", "GL"); // GREENLAND
		msCountryDecoding.put("GD", "GD"); // GRENADA
		msCountryDecoding.put("GP", "GP"); // GUADELOUPE
		msCountryDecoding.put("GU", "GU"); // GUAM
		msCountryDecoding.put("GT", "GU"); // GUATEMALA
		msCountryDecoding.put("GN", "GN"); // GUINEA
		msCountryDecoding.put("GW", "GW"); // GUINEA-BISSAU
		msCountryDecoding.put("GY", "GY"); // GUYANA
		msCountryDecoding.put("HT", "HA"); // HAITI
		msCountryDecoding.put("HM", "HM"); // HEARD ISLAND AND MCDONALD ISLANDS
		msCountryDecoding.put("VA", "VA"); // HOLY SEE (VATICAN CITY STATE)
		msCountryDecoding.put("HN", "HO"); // HONDURAS
		msCountryDecoding.put("HK", "HK"); // HONG KONG
		msCountryDecoding.put("HU", "HU"); // HUNGARY
		msCountryDecoding.put("IS", "IL"); // ICELAND
		msCountryDecoding.put("IN", "IN"); // INDIA
		msCountryDecoding.put("ID", "ID"); // INDONESIA
		msCountryDecoding.put("IR", "IR"); // IRAN, ISLAMIC REPUBLIC OF
		msCountryDecoding.put("IQ", "IQ"); // IRAQ
		msCountryDecoding.put("IE", "IE"); // IRELAND
		msCountryDecoding.put("IL", "IS"); // ISRAEL
		msCountryDecoding.put("JM", "JM"); // JAMAICA
		msCountryDecoding.put("JP", "JP"); // JAPAN
		msCountryDecoding.put("JO", "JD"); // JORDAN
		msCountryDecoding.put("KZ", "KZ"); // KAZAKHSTAN
		msCountryDecoding.put("KE", "KN"); // KENYA
		msCountryDecoding.put("KI", "KB"); // KIRIBATI
		msCountryDecoding.put("KP", "KR"); // KOREA, DEMOCRATIC PEOPLE'S
											// REPUBLIC OF
		msCountryDecoding.put("KR", "KO"); // KOREA, REPUBLIC OF
		msCountryDecoding.put("KW", "KW"); // KUWAIT
		msCountryDecoding.put("KG", "KG"); // KYRGYZSTAN
		msCountryDecoding.put("LA", "LA"); // LAO PEOPLE'S DEMOCRATIC REPUBLIC
		msCountryDecoding.put("LV", "LV"); // LATVIA
		msCountryDecoding.put("LB", "LB"); // LEBANON
		msCountryDecoding.put("LS", "LS"); // LESOTHO
		msCountryDecoding.put("LR", "LI"); // LIBERIA
		msCountryDecoding.put("LY", "LY"); // LIBYAN ARAB JAMAHIRIYA
		msCountryDecoding.put("LI", "LT"); // LIECHTENSTEIN
		msCountryDecoding.put("LT", "L1"); // LITHUANIA
		msCountryDecoding.put("LU", "LU"); // LUXEMBOURG
		msCountryDecoding.put("MO", "MU"); // MACAO
		msCountryDecoding.put("MK", "MK"); // MACEDONIA, THE FORMER YUGOSLAV
											// REPUBLIC OF
		msCountryDecoding.put("MG", "MG"); // MADAGASCAR
		msCountryDecoding.put("MW", "MW"); // MALAWI
		msCountryDecoding.put("MY", "MS"); // MALAYSIA
		msCountryDecoding.put("MV", "MV"); // MALDIVES
		msCountryDecoding.put("ML", "MI"); // MALI
		msCountryDecoding.put("MT", "ML"); // MALTA
		msCountryDecoding.put("MH", "MH"); // MARSHALL ISLANDS
		// "MP" is put again further down with "US_MP", and that later value is the one getLanguage
		// returns.
		msCountryDecoding.put("MP", "MP"); // NORTHERN MARIANA ISLANDS
		msCountryDecoding.put("MQ", "MR"); // MARTINIQUE
		msCountryDecoding.put("MR", "MT"); // MAURITANIA
		msCountryDecoding.put("MU", "MA"); // MAURITIUS
		msCountryDecoding.put("YT", "YT"); // MAYOTTE
		msCountryDecoding.put("MX", "MX"); // MEXICO
		msCountryDecoding.put("FM", "US_FM"); // MICRONESIA, FEDERATED STATES OF
		msCountryDecoding.put("MD", "M1"); // MOLDOVA, REPUBLIC OF
		msCountryDecoding.put("MC", "M3"); // MONACO
		msCountryDecoding.put("MN", "MO"); // MONGOLIA
		msCountryDecoding.put("MS", "M2"); // MONTSERRAT
		msCountryDecoding.put("MA", "MC"); // MOROCCO
		msCountryDecoding.put("MZ", "MZ"); // MOZAMBIQUE
		msCountryDecoding.put("MM", "BM"); // MYANMAR
		msCountryDecoding.put("NA", "NM"); // NAMIBIA
		msCountryDecoding.put("NR", "NW"); // NAURU
		msCountryDecoding.put("NP", "NP"); // NEPAL
		msCountryDecoding.put("NL", "NL"); // NETHERLANDS
		msCountryDecoding.put("AN", "AN"); // NETHERLANDS ANTILLES
		msCountryDecoding.put("NZ", "NZ"); // NEW ZEALAND
		msCountryDecoding.put("NC", "NC"); // NEW CALEDONIA
		msCountryDecoding.put("NI", "NK"); // NICARAGUA	
		msCountryDecoding.put("NE", "NR"); // NIGER
		msCountryDecoding.put("NG", "NI"); // NIGERIA
		msCountryDecoding.put("NU", "N1"); // NIUE
		msCountryDecoding.put("NF", "XX_NF"); // NORFOLK ISLAND
		// Replaces the "MP" entry made earlier in this block.
		msCountryDecoding.put("MP", "US_MP"); // NORTHERN MARIANA ISLANDS
		msCountryDecoding.put("NO", "NO"); // NORWAY
		msCountryDecoding.put("OM", "OM"); // OMAN
		msCountryDecoding.put("PK", "PK"); // PAKISTAN
		msCountryDecoding.put("PW", "PW"); // PALAU
		msCountryDecoding.put("PS", "PS"); // PALESTINIAN TERRITORY, OCCUPIED
		msCountryDecoding.put("PA", "PM"); // PANAMA
		msCountryDecoding.put("PG", "NG"); // PAPUA NEW GUINEA
		msCountryDecoding.put("PY", "PY"); // PARAGUAY
		msCountryDecoding.put("PE", "PR"); // PERU
		msCountryDecoding.put("PH", "PH"); // PHILIPPINES
		msCountryDecoding.put("PN", "P2"); // PITCAIRN
		msCountryDecoding.put("PL", "PL"); // POLAND
		msCountryDecoding.put("PT", "PO"); // PORTUGAL
		msCountryDecoding.put("PR", "PR"); // PUERTO RICO
		msCountryDecoding.put("QA", "QT"); // QATAR
		msCountryDecoding.put("RE", "RE"); // REUNION
		msCountryDecoding.put("RO", "RO"); // ROMANIA
		msCountryDecoding.put("RU", "RS"); // RUSSIAN FEDERATION
		msCountryDecoding.put("RW", "RW"); // RWANDA
		msCountryDecoding.put("SH", "HE"); // SAINT HELENA
		msCountryDecoding.put("KN", "K1"); // SAINT KITTS AND NEVIS
		msCountryDecoding.put("LC", "LC"); // SAINT LUCIA
		msCountryDecoding.put("PM", "P1"); // SAINT PIERRE AND MIQUELON
		msCountryDecoding.put("VC", "VC"); // SAINT VINCENT AND THE GRENADINES
		msCountryDecoding.put("WS", "ZM"); // SAMOA
		msCountryDecoding.put("SM", "SM"); // SAN MARINO
		msCountryDecoding.put("ST", "TP"); // SAO TOME AND PRINCIPE
		msCountryDecoding.put("SA", "SD"); // SAUDI ARABIA
		msCountryDecoding.put("SN", "SG"); // SENEGAL
		msCountryDecoding.put("SC", "SC"); // SEYCHELLES
		msCountryDecoding.put("SL", "SL"); // SIERRA LEONE
		msCountryDecoding.put("SG", "SR"); // SINGAPORE
		msCountryDecoding.put("SK", "S1"); // SLOVAKIA
		msCountryDecoding.put("SI", "LJ"); // SLOVENIA
		msCountryDecoding.put("SB", "SO"); // SOLOMON ISLANDS
		msCountryDecoding.put("SO", "SI"); // SOMALIA
		msCountryDecoding.put("ZA", "ZA"); // SOUTH AFRICA
		msCountryDecoding.put("GS", "GS"); // SOUTH GEORGIA AND THE SOUTH
											// SANDWICH ISLANDS
		msCountryDecoding.put("ES", "SP"); // SPAIN
		msCountryDecoding.put("LK", "SB"); // SRI LANKA
		msCountryDecoding.put("SD", "SU"); // SUDAN
		msCountryDecoding.put("SR", "SM"); // SURINAME
		msCountryDecoding.put("SJ", "SJ"); // SVALBARD AND JAN MAYEN
		msCountryDecoding.put("SZ", "SV"); // SWAZILAND
		msCountryDecoding.put("SE", "SN"); // SWEDEN
		msCountryDecoding.put("CH", "SW"); // SWITZERLAND
		msCountryDecoding.put("SY", "SY"); // SYRIAN ARAB REPUBLIC
		msCountryDecoding.put("TW", "TW"); // TAIWAN, PROVINCE OF CHINA
		msCountryDecoding.put("TJ", "TJ"); // TAJIKISTAN
		msCountryDecoding.put("TZ", "TN"); // TANZANIA, UNITED REPUBLIC OF
		msCountryDecoding.put("TH", "TH"); // THAILAND
		msCountryDecoding.put("TL", "EA"); // TIMOR-LESTE
		msCountryDecoding.put("TG", "TG"); // TOGO
		msCountryDecoding.put("TK", "TK"); // TOKELAU
		msCountryDecoding.put("TO", "TO"); // TONGA
		msCountryDecoding.put("TT", "TD"); // TRINIDAD AND TOBAGO
		msCountryDecoding.put("TN", "TS"); // TUNISIA
		msCountryDecoding.put("TR", "TU"); // TURKEY
		msCountryDecoding.put("TM", "TM"); // TURKMENISTAN
		msCountryDecoding.put("TC", "TI"); // TURKS AND CAICOS ISLANDS
		msCountryDecoding.put("TV", "TV"); // TUVALU
		msCountryDecoding.put("TB", "TB");
		msCountryDecoding.put("UG", "UG"); // UGANDA
		msCountryDecoding.put("UA", "UR"); // UKRAINE
		msCountryDecoding.put("AE", "ER"); // UNITED ARAB EMIRATES
		msCountryDecoding.put("GB", "UK"); // UNITED KINGDOM
		msCountryDecoding.put("US", "US"); // UNITED STATES
		msCountryDecoding.put("UM", "US_UM"); // UNITED STATES MINOR OUTLYING
												// ISLANDS
		msCountryDecoding.put("UY", "UY"); // URUGUAY
		msCountryDecoding.put("UZ", "UZ"); // UZBEKISTAN
		msCountryDecoding.put("VU", "NH"); // VANUATU
		msCountryDecoding.put("VE", "VN"); // VENEZUELA
		msCountryDecoding.put("VN", "VS"); // VIET NAM
		msCountryDecoding.put("VG", "VG"); // VIRGIN ISLANDS, BRITISH
		msCountryDecoding.put("VI", "VI"); // VIRGIN ISLANDS, U.S.
		msCountryDecoding.put("WF", "FW"); // WALLIS AND FUTUNA
		msCountryDecoding.put("EH", "EH"); // WESTERN SAHARA
		msCountryDecoding.put("YE", "YE"); // YEMEN
		msCountryDecoding.put("RS", "RB"); // SERBIA
		msCountryDecoding.put("KV", "KV"); // KOSOVO
		msCountryDecoding.put("ME", "M4"); // MONTENEGRO
		msCountryDecoding.put("ZM", "ZB"); // ZAMBIA
		msCountryDecoding.put("ZW", "ZW"); // ZIMBABWE

		// Condition names used by the older response format. parseIcon strips "chance" before
		// looking names up here.
		msIconDecoding.put("clear", R.drawable.icon_weather_clear);
		msIconDecoding.put("cloudy", R.drawable.icon_weather_cloudy);
		msIconDecoding.put("flurries", R.drawable.icon_weather_flurries);
		msIconDecoding.put("hazy", R.drawable.icon_weather_hazy);
		msIconDecoding
				.put("mostlycloudy", R.drawable.icon_weather_mostlycloudy);
		msIconDecoding.put("mostlysunny", R.drawable.icon_weather_mostlysunny);
		msIconDecoding
				.put("partlycloudy", R.drawable.icon_weather_partlycloudy);
		msIconDecoding.put("partlysunny", R.drawable.icon_weather_partlysunny);
		// rainy
		msIconDecoding.put("rain", R.drawable.icon_weather_rain);
		msIconDecoding.put("snow", R.drawable.icon_weather_snow);
		msIconDecoding.put("sunny", R.drawable.icon_weather_sunny);
		msIconDecoding.put("tstorms", R.drawable.icon_weather_tstorms);
		
		// Darksky conditions
		msIconDecoding.put("clear-day", R.drawable.icon_weather_clear);
		// Names from the newer response format. Day and night variants share one drawable.
		msIconDecoding.put("clear-night", R.drawable.icon_weather_clear);
		// Re-puts "rain" with the same drawable it already had, so the entry is unchanged, as with
		// "snow" and "cloudy" below.
		msIconDecoding.put("rain", R.drawable.icon_weather_rain);
		msIconDecoding.put("snow", R.drawable.icon_weather_snow);
		msIconDecoding.put("sleet", R.drawable.icon_weather_snow);
		// Wind has no drawable of its own and shows the cloudy icon, while sleet uses snow and fog
		// uses hazy.
		msIconDecoding.put("wind", R.drawable.icon_weather_cloudy);
		msIconDecoding.put("fog", R.drawable.icon_weather_hazy);
		msIconDecoding.put("cloudy", R.drawable.icon_weather_cloudy);
		msIconDecoding.put("partly-cloudy-day", R.drawable.icon_weather_partlycloudy);
		msIconDecoding.put("partly-cloudy-night", R.drawable.icon_weather_partlycloudy);
		msIconDecoding.put("thunderstorm", R.drawable.icon_weather_tstorms);
	}
}
