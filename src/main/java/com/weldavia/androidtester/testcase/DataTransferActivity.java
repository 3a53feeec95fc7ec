/*
 * Answers each data request with a large fixed payload: one string built from a 500000-byte array,
 * wrapped in a JSON array. The reply is sent on the shared thread executor rather than on the
 * calling thread.
 */
package com.weldavia.androidtester.testcase;

import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTransferActivity extends TestCaseActivity {

    @Override
    public void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }


    @Override
    protected void getData(JSONObject msg) {
        Log.d("DataTransferActivity", "Starting data creation");
        JSONArray data = new JSONArray();
        data.put(new String(new byte[500000]));
        JSONObject toSend = getReplyWithPayload((String) getFromJson(msg, "id"), data);
        Log.d("DataTransferActivity", "Data ready");
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(toSend));
    }
}
