/*
 * Runs the weather sync against a local HTTP server. setUp starts the server on a free port,
 * points the weather server pref at it and stores a cached device location. The server records
 * each request path and answers every request with the same two-day forecast in Fahrenheit. The
 * test checks the one request it expects and the forecast parsed into day and current values, in
 * both Fahrenheit and Celsius.
 */
package com.gardaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.Weather;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private Application app;
	private HttpServer server;
	/**
	 * Filled on the server's handler thread and read on the test thread, so adding takes the
	 * list's lock.
	 */
	private final List<String> requests = new ArrayList<String>();

	/** Stand-in of the forecast service: a daily forecast of two days for any location. */
	private static final String FORECAST = "{\"currently\":{\"temperature\":68.0},\"daily\":{\"data\":["
			+ "{\"time\":1,\"icon\":\"partly-cloudy-day\",\"temperatureHigh\":77.0,\"temperatureLow\":59.0},"
			+ "{\"time\":2,\"summary\":\"Rain\",\"temperatureHigh\":50.0,\"temperatureLow\":41.0}]}}";

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Singletons.reset(app);
		// Port 0 lets the system pick a free port, which is read back when the pref URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			byte[] body = FORECAST.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Prefs.getInstance(app).setString(Prefs.WEATHER_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
		// the device's last known location
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("prefLocationCacheLat", 59.91f)
				.putFloat("prefLocationCacheLon", 10.75f).commit();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		Singletons.clear();
	}

	@Test
	public void forecastForTheLocationIsLoaded() throws Exception {
		Weather weather = Weather.getInstance(app);
		weather.reset();
		// without a fresh location fix the sync waits five seconds for the location service
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		int today = UtilsDate.getTodayJulianDay();
		// Polls for up to 3000 rounds of 10 ms, idling the main looper in each round, until
		// tomorrow's forecast is available.
		for (int i = 0; i < 3000 && weather.getDayInfo(today + 1) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, requests.size());
		// The cached location goes into the path with six decimals, as 59.910000,10.750000.
		assertTrue(requests.get(0), requests.get(0).startsWith("/forecast/") && requests.get(0).contains("/59.910000,10.750000?"));
		// The two daily entries are expected on today and tomorrow in list order, whatever their
		// time values.
		Weather.DayInfo first = weather.getDayInfo(today);
		assertNotNull(first);
		// An entry without a summary is expected to take its description from the icon,
		// partly-cloudy-day giving Partly Cloudy.
		assertEquals("Partly Cloudy", first.mDescription);
		assertEquals(77.0, first.mTempHighF, 0.01);
		// Celsius is derived from Fahrenheit: (77 − 32) × 5 / 9 = 25, (41 − 32) × 5 / 9 = 5 and,
		// for the current temperature, (68 − 32) × 5 / 9 = 20.
		assertEquals(25.0, first.mTempHighC, 0.01);
		Weather.DayInfo second = weather.getDayInfo(today + 1);
		assertEquals("Rain", second.mDescription);
		assertEquals(5.0, second.mTempLowC, 0.01);
		assertEquals(20.0, weather.getNowInfo().mTempC, 0.01);
	}
}
