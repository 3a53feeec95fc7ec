/*
 * Shows the latest barometric pressure reading and returns it to the host when asked. A new
 * listener is registered on each resume and unregistered on pause and in cleanup, and getData
 * reads the value held by the current listener.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class PressureSensorActivity extends TestCaseActivity {

    private TextView textView;
    private SensorManager mSensorManager;
    private Sensor mPressure;
    private PressureSensorListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_view_layout);

        this.textView = findViewById(R.id.indicator_text);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new listener on each resume starts again at -1, so a reading is reported only after
        // the sensor has delivered an event since the last resume.
        mListener = new PressureSensorListener();
        mSensorManager.registerListener(mListener, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        receiveIfIntentGiven();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mListener);
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {
        if(mListener != null) {
            mSensorManager.unregisterListener(mListener);
        }
        return super.cleanup(resultIntent);
    }

    private class PressureSensorListener implements SensorEventListener {
        /**
         * -1 until the first event; after that, the first value of the latest event, which Android
         * gives in hectopascals (millibars).
         */
        private float millibars_of_pressure;

        public PressureSensorListener() {
            this.millibars_of_pressure = -1;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            this.millibars_of_pressure = event.values[0];
            // Sensor callbacks registered without a handler arrive on the main thread, where the
            // TextView can be updated.
            textView.setText(String.valueOf(event.values[0]));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "Accuracy changed");
        }

        public float getValue() {
            return this.millibars_of_pressure;
        }
    }

    @Override
    protected void getData(JSONObject message){
        JSONObject payload = new JSONObject();
        // The float is sent as it is, so -1 tells the host that no reading has arrived.
        payload = putToJson(payload, "data", mListener.getValue());
        replyToGetData(message, payload);
    }
}
