package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's UvResult, which no registry serves: the measurement that
 * MaximUVSensor fills in and hands to its UvResultCallback. */
class UvResult {
    boolean hasLocation;
    int uvCounter;
    float currentValue;
    float maxValue;
    float maxTimeOfDay;
    float maxElapsedSeconds;
    float outputSlot7;
    float outputSlot8;
    long timestampMillis;
}
