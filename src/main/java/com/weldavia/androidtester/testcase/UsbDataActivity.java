/*
 * Answers data requests with whether the device is currently powered over USB. The answer comes
 * from the last battery broadcast, sent as a boolean under "data".
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import org.json.JSONObject;

public class UsbDataActivity extends TestCaseActivity {

    IntentFilter batteryStatusIntentFilter;

    @Override
    protected void getData(JSONObject message) {
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything.
        Intent batteryStatus = registerReceiver(null, batteryStatusIntentFilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean usbPlugged = false;
        // Any other source, such as mains or wireless power, or the -1 default when the extra is
        // absent, gives false.
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            usbPlugged = true;
        }

        JSONObject payload = putToJson(new JSONObject(), "data", usbPlugged);
        replyToGetData(message, payload);
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        batteryStatusIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }
}
