package com.samsung.android.sdk.sensorextension;

import android.location.GpsStatus;

/* Stand-in for the Samsung device SDK's NMEA listener, which no registry serves: appends each NMEA
 * sentence to the collector's NMEA log. */
class NmeaLogListener implements GpsStatus.NmeaListener {
    final UvDataCollector collector;

    NmeaLogListener(UvDataCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        collector.nmeaLogger.writeLine(nmea.trim());
    }
}
