package com.samsung.android.sdk.sensorextension;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/* Stand-in for the Samsung device SDK's network location listener, which no registry serves: keeps
 * a copy of each network fix as the collector's nlpLocation. */
class NetworkLocationListener implements LocationListener {
    final UvDataCollector collector;

    NetworkLocationListener(UvDataCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onLocationChanged(Location location) {
        collector.nlpLocation = new Location(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
