package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's SsensorEventListener, which no registry serves: receives
 * the readings that SsensorManager forwards. */
public interface SsensorEventListener {
    void OnSensorChanged(SsensorEvent event);

    void OnAccuracyChanged(Ssensor sensor, int accuracy);
}
