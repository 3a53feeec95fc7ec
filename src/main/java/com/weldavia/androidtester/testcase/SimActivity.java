/*
 * Answers get-data requests with whether a SIM is present, querying on each request the
 * TelephonyManager obtained in onCreate; any command pending in the launching intent is handled in
 * onResume.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class SimActivity extends TestCaseActivity {
    private TelephonyManager mTelephonyManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_layout);

        mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(final JSONObject message) {
        int simStatus = 0;
        final int simState = mTelephonyManager.getSimState();
        // Any state other than absent, including unknown, locked or not ready, is reported as 1;
        // only an absent SIM gives 0.
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {
            Log.d(TAG, "SIM_STATE_PRESENT");
            simStatus = 1;
        }

        final JSONObject payload = putToJson(new JSONObject(), "data", simStatus);
        replyToGetData(message, payload);
    }
}
