/* Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by any registry):
 * only the members LocationEditorActivity calls. No tiles are drawn: the view keeps the camera and the
 * markers, draws the markers as dots and turns a tap into a position (Web Mercator). */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
