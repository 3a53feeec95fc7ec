/*
 * Records touch position and pressure on a full-screen black layout and sends the samples on
 * request. While attached, a touch listener appends one [x, y, pressure] entry for each delivered
 * event. getData detaches the listener, serializes and clears the samples, replies, and then
 * reattaches it. Samples recorded after a reply therefore start a fresh batch.
 */
package com.weldavia.androidtester.testcase;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.weldavia.androidtester.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceActivity extends TestCaseActivity {

    private LinearLayout mainLayout;

    private ArrayList<float[]> data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make app full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_touch);
        mainLayout = findViewById(R.id.activity_touch);
        mainLayout.setBackgroundColor(Color.BLACK);

        data = new ArrayList<float[]>();

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Recording begins before receiveIfIntentGiven handles any message from the starting
        // intent.
        startRecording();
        receiveIfIntentGiven();
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopRecording();
    }


    private void startRecording() {
        //record touch data
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "touch detected");
                float pressureVal = event.getPressure();
                // Only the event's current coordinates are read; samples batched into a move event
                // as history are not stored.
                float xVal = event.getX();
                float yVal = event.getY();
                Log.d(TAG, "force: " + String.valueOf(pressureVal));
                Log.d(TAG, "x:" + String.valueOf(xVal) + " y: " + String.valueOf(yVal));
                data.add(new float[] {xVal, yVal, pressureVal});
                Log.d(TAG, "amount of data " + String.valueOf(data.size()));
                // Returning true consumes the event, so the view keeps getting the rest of the
                // gesture's move and up events.
                return true;
            }
        });
    }


    private void stopRecording() {
        // remove on touch listener
        mainLayout.setOnTouchListener(null);
    }



    @Override
    protected void getData(JSONObject msg) {
        // Detached while the payload is built, so no touch adds to data during the loop.
        stopRecording();

        Log.d(TAG, "Starting to assemble payload");
        JSONObject payload = new JSONObject();
        JSONArray dataArray = new JSONArray();
        try {
            for (float[] val : data) {
                dataArray.put(new JSONArray(val));
            }
            payload.put("data", dataArray);

        } catch (JSONException e) {
            Log.e(TAG, "Unable to make payload");
            e.printStackTrace();
        }

        // Samples are cleared even if building the payload failed.
        data.clear();
        Log.d(TAG, "Beginning payload send");
        replyToGetData(msg, payload);
        startRecording();

    }
}
