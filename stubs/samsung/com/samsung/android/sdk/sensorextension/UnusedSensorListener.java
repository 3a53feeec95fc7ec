package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/* Stand-in for the Samsung device SDK's spare sensor listener, which no registry serves:
 * MaximUVSensor never registers it, so it ignores every event. */
class UnusedSensorListener implements SensorEventListener {
    final MaximUVSensor sensor;

    UnusedSensorListener(MaximUVSensor caller) {
        sensor = caller;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) { }
}
