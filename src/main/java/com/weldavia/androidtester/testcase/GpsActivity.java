/*
 * Collects GPS fixes and reports them on request. onStart creates the listener, continueTest
 * registers it for GPS updates when location permission is held, and cleanup removes it. getData
 * replies with the listener's latest fix as lat and lon and with the GPS provider's last known fix
 * as last_lat and last_lon. Without permission the reply holds only a msg field.
 */
package com.weldavia.androidtester.testcase;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.weldavia.androidtester.R;
import com.weldavia.androidtester.testcase.listener.GpsLocationListener;

import java.util.List;

import org.json.JSONObject;

public class GpsActivity extends TestCaseActivity {

    private static final long MIN_UPDATE_TIME = 100; //in ms
    private static final float MIN_UPDATE_DISTANCE = 0; //in meters
    private LocationManager locationManager;
    private GpsLocationListener locationListener;

    class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created before receiveIfIntentGiven handles any message, since continueTest, cleanup and
        // getData all use it.
        locationListener = new GpsLocationListener();
        receiveIfIntentGiven();
    }

    @Override
    protected void continueTest(String messageId) {
        // The base continueTest runs first, even when permission is missing and no updates get
        // registered.
        super.continueTest(messageId);
        // Either fine or coarse permission is enough to register; with neither, the method returns
        // without listening.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No permission for location");
            return;
        }
        Log.d(TAG, "Registering location listener");
        // Sends updates to the listener as often as every 100 ms, with no minimum movement between
        // them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, locationListener);
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {
        // Stops GPS updates to the listener before the base cleanup runs.
        locationManager.removeUpdates(locationListener);
        return super.cleanup(resultIntent);
    }

    @Override
    protected void getData(JSONObject msg) {
        // Here both fine and coarse permission must be granted before any location is read.
        boolean locationPermissions = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        JSONObject payload = new JSONObject();

        if (locationPermissions) {
            // Logs each provider's last known fix; nothing from this loop goes into the payload.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                Log.d(TAG, "Location provider: " + provider);
                if (lastLocation != null) {
                    Log.d(TAG, "Last location: " + lastLocation.toString());
                } else {
                    Log.d(TAG, "Last location is null");
                }
            }
        }

        if (locationPermissions) {
            // Each pair of keys is added only when its fix exists, so a missing fix leaves its
            // keys out, and with neither fix the payload is an empty object.
            Location lastUpdatedLocation = locationListener.getLastUpdatedLocation();
            if (lastUpdatedLocation != null) {
                payload = putToJson(payload, "lat", lastUpdatedLocation.getLatitude());
                payload = putToJson(payload, "lon", lastUpdatedLocation.getLongitude());
            }
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null) {
                payload = putToJson(payload, "last_lat", lastKnownLocation.getLatitude());
                payload = putToJson(payload, "last_lon", lastKnownLocation.getLongitude());
            }
        } else {
            Log.d(TAG, "NO LOCATION PERMISSIONS");
            payload = putToJson(payload, "msg", "NO LOCATION PERMISSIONS!");
        }

        replyToGetData(msg, payload);
    }

}
