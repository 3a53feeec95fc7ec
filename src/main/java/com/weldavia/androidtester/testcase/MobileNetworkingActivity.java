/*
 * Test screen that answers a data request with the GSM network information kept by the application
 * object, and checks for a pending command intent each time it resumes.
 */
package com.weldavia.androidtester.testcase;

import android.os.Bundle;

import com.weldavia.androidtester.PythiaApplication;

import org.json.JSONObject;

public class MobileNetworkingActivity extends TestCaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume(){
        super.onResume();
        receiveIfIntentGiven();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void getData(JSONObject message){

        PythiaApplication appState = ((PythiaApplication) getApplicationContext());

        JSONObject payload = new JSONObject();
        // The value goes under "data" exactly as getGsmNetwork returns it, with no conversion
        // here.
        payload = putToJson(payload, "data", appState.getGsmNetwork());
        replyToGetData(message, payload);
    }
}
