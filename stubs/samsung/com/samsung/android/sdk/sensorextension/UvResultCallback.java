package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's UvResultCallback, which no registry serves: receives each
 * UvResult that MaximUVSensor reports. */
interface UvResultCallback {
    void onResult(UvResult result);
}
