/* Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by any registry):
 * only the members LocationEditorActivity calls. No tiles are drawn: the view keeps the camera and the
 * markers, draws the markers as dots and turns a tap into a position (Web Mercator). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	OnMapClickListener mClickListener;
	LatLng mTarget = new LatLng(0, 0);
	float mZoom = 2;
	boolean mMyLocation;

	GoogleMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocation = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		mTarget = update.mTarget;
		mZoom = update.mZoom;
		mView.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker[] marker = new Marker[1];
		marker[0] = new Marker(options, new Runnable() {
			@Override
			public void run() {
				mMarkers.remove(marker[0]);
				mView.invalidate();
			}
		});
		mMarkers.add(marker[0]);
		mView.invalidate();
		return marker[0];
	}
}
