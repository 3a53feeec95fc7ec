/*
 * Shows proximity sensor readings and reports to the host whether something is near. Each resume
 * registers a new listener that stores the latest distance and the sensor's maximum range, and
 * getData reduces these to -1, 0 or 1.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class ProximitySensorActivity extends TestCaseActivity {
    private String TAG = getClass().toString();
    private TextView textView;
    private SensorManager mSensorManager;
    private Sensor mProximitysensor;
    private ProximitySensorListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        this.textView = findViewById(R.id.indicator_text);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximitysensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Replacing the listener on resume drops the previous reading, so getData returns -1 until
        // a new event arrives.
        mListener = new ProximitySensorListener();
        mSensorManager.registerListener(mListener, mProximitysensor, SensorManager.SENSOR_DELAY_NORMAL);
        receiveIfIntentGiven();
    }

    @Override
    protected void onPause(){
        super.onPause();
        mSensorManager.unregisterListener(mListener);
    }

    @Override
    protected Intent cleanup(Intent resultIntent){
        if (mListener != null){
            mSensorManager.unregisterListener(mListener);
        }
        return super.cleanup(resultIntent);
    }

    @Override
    protected void getData(JSONObject message){
        JSONObject payload = new JSONObject();
        // The Integer code is sent under "data" unchanged.
        payload = putToJson(payload, "data", mListener.getData());
        replyToGetData(message, payload);
    }

    private class ProximitySensorListener implements SensorEventListener{
        /**
         * Null until the first event; it is boxed so that no reading can be told apart from a
         * reading of 0.
         */
        private Float data;
        private Float maxValue;
        public ProximitySensorListener(){
            this.data = null;
            this.maxValue = null;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            this.data = sensorEvent.values[0];
            // The maximum range is read from each event's sensor and used by getData as the
            // threshold for far.
            this.maxValue = sensorEvent.sensor.getMaximumRange();
            textView.setText(String.valueOf(sensorEvent.values[0]) + " / " + maxValue);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // -1: no reading yet, 0: nothing near, 1: object near
        public Integer getData(){
            // A reading at or above the maximum range counts as far and anything below it as near;
            // for example, with a range of 5.0, a reading of 5.0 gives 0 and a reading of 0.0
            // gives 1.
            if (this.data == null){
                return -1;
            } else if (data >= maxValue){
                return 0;
            } else {
                return 1;
            }
        }
    }
}
