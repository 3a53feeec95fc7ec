package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/* Stand-in for the Samsung device SDK's ambient light listener, which no registry serves: nothing
 * in MaximUVSensor reads light values, so events are ignored. */
class LightSensorListener implements SensorEventListener {
    final MaximUVSensor sensor;

    LightSensorListener(MaximUVSensor caller) {
        sensor = caller;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) { }
}
