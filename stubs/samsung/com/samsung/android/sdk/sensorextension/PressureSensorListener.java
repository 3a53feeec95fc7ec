package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/* Stand-in for the Samsung device SDK's pressure listener, which no registry serves: keeps the last
 * pressure reading, which UvSensorListener stores as the sample's devicePressure. */
class PressureSensorListener implements SensorEventListener {
    final MaximUVSensor sensor;

    PressureSensorListener(MaximUVSensor caller) {
        sensor = caller;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        sensor.lastValue = event.values[0];
    }
}
