/* Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by any registry):
 * only the members LocationEditorActivity calls. No tiles are drawn: the view keeps the camera and the
 * markers, draws the markers as dots and turns a tap into a position (Web Mercator). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
