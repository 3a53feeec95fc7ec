package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's LightWatcher, which no registry serves: MaximUVSensor only
 * creates one per start, so it holds nothing. */
class LightWatcher {
}
