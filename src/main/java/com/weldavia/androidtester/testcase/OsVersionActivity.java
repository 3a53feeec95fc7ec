package com.weldavia.androidtester.testcase;

import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * Finds the version of the device's operating system. This information does not
 * depend on the "selectResource" message.
 */
public class OsVersionActivity extends TestCaseActivity {

    @Override
    protected void onStart() {

        super.onStart();

        receiveIfIntentGiven();

    }

    /**
     * Gets the data with the OS version only. No related resources are needed.
     */
    @Override
    protected void getData(JSONObject message) {

        String osVersion = Build.VERSION.RELEASE;
        JSONObject data = putToJson(new JSONObject(), "data", osVersion);
        Log.d(TAG, data.toString());

        replyToGetData(message, data);

    }

}
