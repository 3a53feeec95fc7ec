/*
 * Keeps the most recent location passed to the listener and a running count of location callbacks.
 * The status and provider callbacks only log.
 */
package com.weldavia.androidtester.testcase.listener;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * The <code>LocationListener</code> used for getting position of GPS module.
 * You can get the {@link #getLastUpdatedLocation()} of the GPS module and
 * the {@link #getUpdateCount()} of the GPS module.
 */
public class GpsLocationListener implements LocationListener{
    private static final String TAG = "pythia.gpslistener";
    private Location lastUpdatedLocation;
    private int updateCount = 0;

    public int getUpdateCount() {
        return updateCount;
    }

    public Location getLastUpdatedLocation() {
        return lastUpdatedLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is stored and counted too, so the count is of callbacks, not of valid
        // fixes, and the last location can become null again.
        lastUpdatedLocation = location;
        updateCount++;
        Log.d(TAG, "Location listener update count: " + String.valueOf(updateCount));
        if (location != null) {
            Log.d(TAG, "Location listener updated location to " + location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Location listener status is " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Location listener provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Location listener provider disabled: " + provider);
    }
}
