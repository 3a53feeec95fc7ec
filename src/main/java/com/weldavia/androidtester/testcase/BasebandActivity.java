package com.weldavia.androidtester.testcase;

import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * Finds the information about the device's basebands. This information dont
 * depend on the "selectRecource" message.
 * 
 */
public class BasebandActivity extends TestCaseActivity {

    @Override
    protected void onStart() {

        super.onStart();

        receiveIfIntentGiven();

    }

    /**
     * Gets the data with the radio version only. No related resources are
     * needed.
     */
    @Override
    protected void getData(JSONObject message) {

        // The radio version can be null, for example while the radio is off. This reply does not
        // depend on any selected resource.
        String baseband = Build.getRadioVersion();
        JSONObject data = putToJson(new JSONObject(), "data", baseband);
        Log.d(TAG, data.toString());

        replyToGetData(message, data);

    }

}
