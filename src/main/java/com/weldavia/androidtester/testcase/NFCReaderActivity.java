/*
 * Shows an NFC test screen and reports to the host whether the application had read an NFC tag.
 * The result is fixed when the activity is created: "NFC test passed!" if a tag was read,
 * otherwise the empty string.
 */
package com.weldavia.androidtester.testcase;

import android.os.Bundle;
import android.widget.TextView;

import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class NFCReaderActivity extends TestCaseActivity {
    private String nfcData = "";
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        this.textView = findViewById(R.id.indicator_text);
        this.textView.setText("NFC test");

        PythiaApplication appState = ((PythiaApplication) getApplicationContext());
        if (appState.getNfcTagRead() == true) {
            nfcData = "NFC test passed!";
        }
    }

    @Override
    protected void getData(JSONObject message){
        JSONObject payload = new JSONObject();
        // A tag read after onCreate does not show up here until the activity is created again.
        payload = putToJson(payload, "data", nfcData);
        replyToGetData(message, payload);
    }

    @Override
    protected void onStart(){
        super.onStart();
        receiveIfIntentGiven();
    }
}
