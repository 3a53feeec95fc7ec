/*
 * Reports headset and charger state to the test side. A broadcast receiver registered in onStart
 * keeps headsetStatus current from headset-plug broadcasts. getData reads the charger state on
 * demand from the sticky battery broadcast and sends it with the headset flag in one reply.
 * cleanup unregisters the receiver before handing off to the base class.
 */
package com.weldavia.androidtester.testcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class ConnectorActivity extends TestCaseActivity {

    private final static String TAG = "ConnectorActivity";
    /**
     * Built once in onCreate and reused by every getData call to fetch the current battery state.
     */
    IntentFilter batteryStatusIntentFilter;

    /**
     * False until the receiver sees a headset-plug broadcast that reports state 1.
     */
    private boolean headsetStatus = false;

    private ConnectorReceiver mHeadsetReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);

        batteryStatusIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }


    @Override
    protected void onStart() {
        super.onStart();

        receiveIfIntentGiven();

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Battery broadcasts also reach the receiver, but onReceive acts only on headset-plug
        // intents.
        headsetFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The receiver of an earlier onStart is replaced, not leaked.
        if (mHeadsetReceiver != null) {
            unregisterReceiver(mHeadsetReceiver);
        }
        mHeadsetReceiver = new ConnectorReceiver();
        registerReceiver(mHeadsetReceiver, headsetFilter);
        Log.d(TAG, "Headset receiver registered");
    }



    @Override
    protected void getData(JSONObject msg) {
        // Passing a null receiver registers nothing and only returns the current sticky battery
        // intent.
        Intent batteryStatus = registerReceiver(null, batteryStatusIntentFilter);
        // A missing extra gives -1, which matches none of the three plug types, so all three flags
        // come out false.
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging, so a plugged-in device at 100% still reports
        // true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        JSONObject payload = new JSONObject();
        payload = putToJson(payload, "headset", headsetStatus);
        payload = putToJson(payload, "battery_ac", acCharge);
        payload = putToJson(payload, "battery_usb", usbCharge);
        payload = putToJson(payload, "battery_wireless", wirelessCharge);
        payload = putToJson(payload, "charging", isCharging);

        replyToGetData(msg, payload);
    }


    @Override
    protected Intent cleanup(Intent resultIntent) {
        // Unregistering a receiver that is no longer registered throws IllegalArgumentException,
        // which is logged and ignored so that cleanup still reaches the base class.
        try {
            unregisterReceiver(mHeadsetReceiver);
            Log.d(TAG, "Headset receiver unregistered");
        } catch (IllegalArgumentException e) {
            //caught if there was no receiver previously registered
            Log.e(TAG, "Headset receiver already unregistered");
        }

        return super.cleanup(resultIntent);
    }



    /**
     * An inner class, so it can write the activity's headsetStatus directly.
     */
    private class ConnectorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 1 when plugged and 0 when unplugged; any other value,
                // including -1 for a missing extra, counts as not plugged.
                int headsetState = intent.getIntExtra("state", -1);
                int hasMicValue = intent.getIntExtra("microphone", -1);
                String headsetName = intent.getStringExtra("name");

                switch (headsetState) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        headsetStatus = false;
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        headsetStatus = true;
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                        headsetStatus = false;
                        break;
                }
                switch (hasMicValue) {
                    case 0:
                        Log.d(TAG, "Headset doesn't have microphone");
                        break;
                    case 1:
                        Log.d(TAG, "Headset has microphone");
                        break;
                    default:
                        Log.d(TAG, "I have no idea if headset has microphone");
                        headsetStatus = false;
                        break;
                }
                Log.d(TAG, "Headset name is: " + headsetName);
            }
        }

    }

}
