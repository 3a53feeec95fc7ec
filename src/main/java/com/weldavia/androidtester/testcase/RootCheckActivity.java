/*
 * Reports whether the device appears rooted by trying to start an su process, sending 1 if the
 * start succeeds and 0 if it throws.
 */
package com.weldavia.androidtester.testcase;

import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class RootCheckActivity extends TestCaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(JSONObject message) {
        int isRooted = isRooted() ? 1 : 0;
        JSONObject payload = new JSONObject();
        payload = putToJson(payload, "data", isRooted);
        replyToGetData(message, payload);
    }

    private boolean isRooted(){
        // Declared outside the try so the finally block can destroy a process that did start,
        // whatever the outcome.
        Process p = null;
        // Get Runtime
        try {
            Runtime r = Runtime.getRuntime();

            // Starting su fails with an exception
            // when the device is not rooted
            p  = r.exec("su");
            Log.d(TAG, "SU process returned");
        } catch (Exception e) {
            Log.d(TAG, "SU exception");
            return false;
        } finally {
            if (p != null){
                try {
                    // Starting the process is the whole check, so it is destroyed at once rather
                    // than left running.
                    p.destroy();
                    Log.d(TAG, "Process destroyed");
                } catch (Exception e){
                    Log.d(TAG, "Process not destroyed");
                }
            }
        }

        // Reached only when exec returned without an exception.
        return true;
    }
}
