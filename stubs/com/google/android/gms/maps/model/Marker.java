/* Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by any registry):
 * only the members LocationEditorActivity calls. No tiles are drawn: the view keeps the camera and the
 * markers, draws the markers as dots and turns a tap into a position (Web Mercator). */
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions mOptions;
	private final Runnable mOnRemove;

	/** Made by GoogleMap.addMarker; onRemove takes it off the map. */
	public Marker(MarkerOptions options, Runnable onRemove) {
		mOptions = options;
		mOnRemove = onRemove;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public void remove() {
		mOnRemove.run();
	}
}
