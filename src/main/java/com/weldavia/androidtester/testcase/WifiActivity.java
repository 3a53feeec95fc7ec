/*
 * Answers data requests with the Wi-Fi bands kept by the application object, sent as a JSON array
 * under "ids".
 */
package com.weldavia.androidtester.testcase;

import android.os.Bundle;

import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiActivity extends TestCaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(JSONObject message) {
        // The application context is cast to PythiaApplication, which supplies the band list.
        PythiaApplication appState = (PythiaApplication) getApplicationContext();
        ArrayList<String> wifiBands = appState.getWifiBands();
        JSONObject payload = putToJson(new JSONObject(), "ids", new JSONArray(wifiBands));
        replyToGetData(message, payload);
    }

}
