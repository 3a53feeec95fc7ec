package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's SsensorEvent, which no registry serves: one reading of an
 * Ssensor, copied from a platform SensorEvent by SsensorManager. */
public class SsensorEvent {
    public final float[] values;
    public final int accuracy;
    public final Ssensor sensor;

    SsensorEvent(Ssensor sensor, float[] values, int accuracy) {
        this.sensor = sensor;
        this.values = values;
        this.accuracy = accuracy;
    }
}
