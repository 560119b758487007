/*
 * Drives the event editor through the location list and the location editor against a local places
 * server, then checks the coordinates on the saved location row. The server holds two places, and
 * the preferences point the maps host at it and turn the location map on before the main screen
 * starts. The server lives in a field so the after-hook can stop it whether the test passes or
 * fails.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.mainview.editors.LocationEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.places.PlacesServer;

@RunWith(RobolectricTestRunner.class)
public class LocationEditorTest extends EditorsTestBase {
	/**
	 * Stays null if the test fails before creating it, which is why stopServer checks for null
	 * first.
	 */
	private PlacesServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** An event's location is looked up by name (Places autocomplete + details) and saved with its position. */
	@Test
	public void placeLookupSetsPosition() throws Exception {
		server = new PlacesServer();
		server.addPlace("p1", "Cafe Central", "Herrengasse 14, Vienna", 48.2104, 16.3655);
		server.addPlace("p2", "Museum", "Maria-Theresien-Platz, Vienna", 48.2038, 16.3616);
		// Set before startMain, so every screen opened afterwards finds these values already in
		// place.
		prefs.setString("mapsApiHost", server.getHost());
		prefs.setBoolean("appLocationMap", true);

		MainActivity main = startMain();
		newCalendar(main, "Home");
		ActionEvent.newEvent(main, 0, 12 * 60, 60);
		EventEditorActivity editor = follow(main, EventEditorActivity.class);
		setField(editor, "title", "Coffee");
		// The location field is addressed by the locations content URI, not by a column name.
		clickField(editor, PIContract.PILocations.CONTENT_URI);
		LocationConfigureActivity list = follow(editor, LocationConfigureActivity.class);
		LocationEditorActivity location = follow(list, LocationEditorActivity.class);

		// Keeps the last AutoCompleteTextView in the location editor's view tree; if there is
		// none, title stays null and setText below throws.
		AutoCompleteTextView title = null;
		for (View v : views(location.getWindow().getDecorView()))
			if (v instanceof AutoCompleteTextView)
				title = (AutoCompleteTextView) v;
		title.setText("Cafe");
		// Copied into a final local because the lambda below may only capture effectively final
		// variables, and title is reassigned inside the loop.
		final AutoCompleteTextView field = title;
		settle(() -> field.getAdapter().getCount() > 0);
		// The first suggestion must be p1's name and address joined by ", ".
		assertEquals("Cafe Central, Herrengasse 14, Vienna", field.getAdapter().getItem(0));
		// Calls the listener directly with position 0 and null views, choosing the first
		// suggestion as a tap would.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The condition is never met, so settle cannot stop early, and the pick's follow-up work
		// gets the whole wait before Done is pressed.
		settle(() -> false);
		// Each Done is followed by deliver, which hands that screen's result to its parent,
		// innermost first; only the event editor's own Done saves.
		click(location, app.getString(R.string.button_done));
		deliver(location, list);
		click(list, app.getString(R.string.button_done));
		deliver(list, editor);
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> locations = rows(PIContract.PILocations.CONTENT_URI, null);
		assertEquals(1, locations.size());
		// The expected values are exactly p1's, not p2's; the 1e-6 tolerance only absorbs double
		// rounding.
		assertEquals(48.2104, locations.get(0).getAsDouble("lat"), 1e-6);
		assertEquals(16.3655, locations.get(0).getAsDouble("long"), 1e-6);
	}
}
