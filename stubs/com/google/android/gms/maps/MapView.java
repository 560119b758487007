/* Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by any registry):
 * only the members LocationEditorActivity calls. No tiles are drawn: the view keeps the camera and the
 * markers, draws the markers as dots and turns a tap into a position (Web Mercator). */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
		mMap = new GoogleMap(this);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(170, 211, 223));
	}

	/** The map is ready on the next pass of the main loop. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	// Web Mercator: the world is 256 * 2^zoom density-independent pixels wide.
	private double worldSize() {
		return 256 * Math.pow(2, mMap.mZoom) * getResources().getDisplayMetrics().density;
	}

	private static double mercatorY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private float[] toScreen(LatLng p) {
		double w = worldSize();
		return new float[] { (float) (getWidth() / 2.0 + (p.longitude - mMap.mTarget.longitude) / 360.0 * w),
				(float) (getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(mMap.mTarget.latitude)) * w) };
	}

	private LatLng fromScreen(float x, float y) {
		double w = worldSize();
		double lng = mMap.mTarget.longitude + (x - getWidth() / 2.0) / w * 360.0;
		double my = mercatorY(mMap.mTarget.latitude) + (y - getHeight() / 2.0) / w;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new LatLng(lat, ((lng + 540.0) % 360.0) - 180.0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(Color.RED);
		float r = 8 * getResources().getDisplayMetrics().density;
		for (Marker m : mMap.mMarkers) {
			float[] xy = toScreen(m.getPosition());
			canvas.drawCircle(xy[0], xy[1], r, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mMap.mClickListener != null) {
			mMap.mClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
		}
		return true;
	}
}
