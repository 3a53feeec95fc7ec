/*
 * Feeds each accelerometer event into the shared UvDataCollector, storing its time, a copy of its
 * axis values and the tilt computeTilt derives from them; register() must run first so that
 * timestamps exists.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AttitudeListener implements SensorEventListener {
    final UvDataCollector collector;

    AttitudeListener(UvDataCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent sensorEvent) {

        collector.timestamps[1] = sensorEvent.timestamp;
        collector.accelValues = sensorEvent.values.clone();
        collector.tiltZ = collector.computeTilt();

        collector.timestamps[0] = collector.timestamps[1];

    }
}
