package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

/**
 * Activity to handle request that deal with the light sensor.
 */
public class LightActivity extends TestCaseActivity {

    private SensorManager mSensorManager;
    private Sensor mLightSensor;

    private LightSensorListener mListener;

    private TextView textView;

    /**
     * Sets the view and required member variables.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_view_layout);
        textView = findViewById(R.id.indicator_text);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This stays null on devices without a light sensor.
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    /**
     * Unregisters the event listener.
     *
     * @param resultIntent the result intent
     * @return the active intent
     */
    @Override
    protected Intent cleanup(Intent resultIntent) {
        if (mListener != null) {
            mSensorManager.unregisterListener(mListener);
        }

        return super.cleanup(resultIntent);
    }

    /**
     * Gets data relative to the last event logged by the sensor and sends the reply.
     *
     * @param message the relative message that requires data
     */
    @Override
    protected void getData(JSONObject message) {
        // Reads the listener created by the latest onResume, so a reply sent before any sensor
        // event carries -1.
        final JSONObject payload = putToJson(new JSONObject(), "data",
                mListener.getData());

        replyToGetData(message, payload);
    }

    /**
     * Resets the event listener.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A new listener on every resume resets the reading to -1. It is unregistered in onPause.
        mListener = new LightSensorListener();
        mSensorManager.registerListener(mListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);

        receiveIfIntentGiven();
    }

    /**
     * Unregisters the listener of the latest onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mListener);
    }

    /**
     * Keeps track of the sensors latest read.
     */
    private class LightSensorListener implements SensorEventListener {

        /**
         * -1 marks that no sensor event has arrived yet.
         */
        private Float data = -1f;

        /**
         * Sets the new value and changes text to represent value.
         *
         * @param sensorEvent the sensor event thrown
         */
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // For a light sensor, values[0] is the ambient illuminance in lux.
            data = sensorEvent.values[0];

            textView.setText(String.valueOf(sensorEvent.values[0]));
        }

        /**
         * Does nothing.
         *
         * @param sensor the sensor of the event
         * @param accuracy the new accuracy
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            return;
        }

        /**
         * Gets the data.
         *
         * @return the data
         */
        public Float getData() {
            return data;
        }
    }
}
