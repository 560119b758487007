/*
 * Drives the trip editor against a local GeoNames server that holds two cities. It picks one city
 * through the place field's suggestions and checks what Done writes: one calendar event carrying
 * that city's time zone, and one saved location with its latitude.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.mainview.editors.TripEditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.geonames.GeoNamesServer;

@RunWith(RobolectricTestRunner.class)
public class TripEditorTest extends EditorsTestBase {
	private GeoNamesServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** New trip (as Settings' travel page opens it): the city and its zone come from GeoNames. */
	@Test
	public void tripToPickedCityIsSaved() throws Exception {
		server = new GeoNamesServer();
		server.addCity("Lisbon", "Lisbon", "PT", 38.7167, -9.1333, "Europe/Lisbon");
		server.addCity("Linz", "Upper Austria", "AT", 48.3064, 14.2861, "Europe/Vienna");
		// Points the app's GeoNames host pref at the local server, so the editor's city lookups
		// reach it.
		prefs.setString("geoNamesHost", server.getHost());

		TripEditorActivity trip = Robolectric.buildActivity(TripEditorActivity.class,
				new Intent(app, TripEditorActivity.class)).setup().get();
		idle();
		// The place field is taken as the AutoCompleteTextView among the window's views; if there
		// were several, the last one visited would win.
		AutoCompleteTextView where = null;
		for (View v : views(trip.getWindow().getDecorView()))
			if (v instanceof AutoCompleteTextView)
				where = (AutoCompleteTextView) v;
		where.setText("Lis");
		final AutoCompleteTextView field = where;
		// Suggestions arrive asynchronously, so the test settles until the adapter has a row.
		// "Lis" matches Lisbon but not Linz, hence exactly one.
		settle(() -> field.getAdapter().getCount() > 0);
		assertEquals(1, field.getAdapter().getCount());
		field.setText("Lisbon, PT");
		// The listener is called directly for position 0, the single suggestion, with null parent
		// and view.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		settle(() -> false);
		click(trip, app.getString(R.string.button_done));

		ArrayList<ContentValues> events = rows(PIOwnCalendarContract.Events.CONTENT_URI, "eventLocation='Lisbon, PT'");
		assertEquals(1, events.size());
		assertEquals("Europe/Lisbon", events.get(0).getAsString("eventEndTimezone"));
		ArrayList<ContentValues> locations = rows(PIContract.PILocations.CONTENT_URI, null);
		assertEquals(1, locations.size());
		assertEquals(38.7167, locations.get(0).getAsDouble("lat"), 1e-6);
	}
}
