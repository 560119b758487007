/*
 * Supplies the device's last known location from the Play services fused provider, and keeps its
 * latitude and longitude in default SharedPreferences so a position can still be returned while
 * the client is not connected. One instance holds an application context and, when Play services
 * are present, starts an asynchronous connect; onConnected marks the client usable and refreshes
 * the cache. getLocation returns the live reading once connected and the cached one otherwise,
 * reconnecting first when mDisconnected is set.
 */
package com.gardaza.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String PREF_LOCATION_CACHE_LAT = "prefLocationCacheLat";
    private static final String PREF_LOCATION_CACHE_LON = "prefLocationCacheLon";

    static LocationService mSingleton;
    Context mCtx;
    GoogleApiClient mLocationClient;
    boolean mAvailable;
    boolean mDisconnected;

    public static LocationService getInstance(Context context)
    {
        if (mSingleton == null)
            mSingleton = new LocationService(context);

        return mSingleton;
    }

    private LocationService(Context ctx)
    {
        // The application context lets the long-lived singleton outlive any activity that created
        // it.
        mCtx = ctx.getApplicationContext();
        mAvailable = false;
        mDisconnected = false;

        // Without Play services mLocationClient stays null and mAvailable stays false, so
        // getLocation only ever serves the cache.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx) == ConnectionResult.SUCCESS)
        {
            mLocationClient = new GoogleApiClient.Builder(mCtx)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

            mLocationClient.connect();
        }
    }

    public boolean isLocationAvailable()
    {
        return mAvailable;
    }

    public Location getLocation()
    {
        if (mDisconnected)
        {
            mAvailable = false;
            mDisconnected = false;
            // Because connect returns at once, this call falls through to the cache; a fresh
            // reading follows onConnected.
            mLocationClient.connect(); // asynchronous
        }

        if (mAvailable && mLocationClient != null)
        {
            return getAndCacheLocation();
        }

        return getCachedLocation();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        mAvailable = true;
        getAndCacheLocation(); // refresh the cached location
    }

    private Location getAndCacheLocation()
    {
        Location ret = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

        // A null last location leaves the previous cache untouched and is returned as is.
        if (ret != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            prefs.edit()
                .putFloat(PREF_LOCATION_CACHE_LAT, (float) ret.getLatitude())
                .putFloat(PREF_LOCATION_CACHE_LON, (float) ret.getLongitude()).apply();
        }

        return ret;
    }

    private Location getCachedLocation()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);

        float lat = prefs.getFloat(PREF_LOCATION_CACHE_LAT, 0);
        float lon = prefs.getFloat(PREF_LOCATION_CACHE_LON, 0);

        // 0 marks an empty cache, so a stored position with latitude or longitude exactly 0 is
        // treated as missing and null is returned.
        if (lat != 0 && lon != 0)
        {
            Location ret = new Location("PIA3");
            ret.setLatitude(lat);
            ret.setLongitude(lon);
            return ret;
        }

        return null;
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }
}
