/*
 * Records heart rate and heart beat readings from the platform sensors and shows the latest values
 * on screen. HeartRateBase drives the lifecycle: its onCreate calls initializeSensors before this
 * class sets the layout, onResume registers both listeners and onPause unregisters them. Each
 * listener keeps its own value list while recording. HeartRateBase.getData stops recording, has
 * getPayload turn the two lists into JSON arrays for the reply, then starts recording again.
 */
package com.weldavia.androidtester.testcase.heartrate;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartRateActivity extends HeartRateBase {

  private TextView mRateText;
  private TextView mBeatText;
  private SensorManager mSensorManager;
  private Sensor mHeartRateSensor;
  private Sensor mHeartBeatSensor;
  private HeartListener mBeatListener;
  private HeartListener mRateListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_heart_rate);

    mRateText = findViewById(R.id.heartratetext);
    mBeatText = findViewById(R.id.heartbeattext);
  }

  @Override
  protected void initializeSensors() {
    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // Either sensor can be null on a device without it; registerListeners skips the missing ones.
    mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    mHeartBeatSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_BEAT);
  }

  @Override
  protected void registerListeners() {
    // Both listeners are always created, even for missing sensors, so the recording and payload
    // calls never meet a null listener and a missing sensor just yields an empty array. Each
    // resume builds fresh listeners, dropping earlier readings.
    mBeatListener = new HeartListener();
    mRateListener = new HeartListener();
    if (mHeartRateSensor != null) {
      Log.d(TAG, "Heart rate sensor found");
      mSensorManager.registerListener(mRateListener, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    if (mHeartBeatSensor != null) {
      Log.d(TAG, "Heart beat sensor found");
      mSensorManager.registerListener(mBeatListener, mHeartBeatSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  @Override
  protected void continueTest(String commandId) {
    // HeartRateBase.continueTest also calls beginRecording, so the lists are reset here and again
    // there before the base class continues.
    beginRecording();
    super.continueTest(commandId);
  }

  @Override
  protected void beginRecording() {
    Log.d(TAG, "Starting to record");

    // beginRecording swaps in a new list instead of clearing the old one, so a list already handed
    // to getPayload is not emptied afterwards.
    mBeatListener.beginRecording();
    mRateListener.beginRecording();
  }

  @Override
  protected void unregisterListeners() {
    // Null checks cover an unregister before the first resume has created the listeners.
    if (mBeatListener != null) {
      mSensorManager.unregisterListener(mBeatListener);
    }

    if (mRateListener != null) {
      mSensorManager.unregisterListener(mRateListener);
    }

  }

  protected void updateTextFields(String heartRate, String heartBeat) {
    if (heartRate != null) {
      mRateText.setText(heartRate);
    }

    if (heartBeat != null) {
      mBeatText.setText(heartBeat);
    }
  }

  @Override
  protected JSONObject getPayload() {
    JSONObject payload = new JSONObject();
    putToJson(payload, "heartratedata", new JSONArray(mRateListener.getData()));
    putToJson(payload, "heartbeatdata", new JSONArray(mBeatListener.getData()));
    return payload;
  }

  @Override
  protected void stopRecording() {
    mBeatListener.stopRecording();
    mRateListener.stopRecording();
  }

  /**
   * Class that listens for the two separate types of sensor readings
   */
  private class HeartListener implements SensorEventListener, IHeartListener {
    /**
     * Only values[0] of each accepted event is kept, and only while recording is true.
     */
    private ArrayList<Float> valueList = new ArrayList<>();
    private boolean recording = false;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
      // Collects every event value for display, for example a single value of 72 gives the text
      // 72.000000 followed by a comma and space.
      String toDisplay = "";
      // Skip unreliable (0) and no-contact (-1) readings
      if (sensorEvent.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE
          && sensorEvent.accuracy != SensorManager.SENSOR_STATUS_NO_CONTACT) {
        for (float f : sensorEvent.values) {
          toDisplay = toDisplay + String.format("%f, ", f);
        }
        if (recording) {
          valueList.add(sensorEvent.values[0]);
        }
        // The sensor type sends the text to its own field and passes null for the other, which
        // updateTextFields leaves untouched.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_HEART_BEAT) {
          updateTextFields(null, toDisplay);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_HEART_RATE) {
          updateTextFields(toDisplay, null);
        }
      } else {
        Log.d(TAG, "Bad heart rate reading");
      }
      Log.d(TAG, "Sensor type is " + String.valueOf(sensorEvent.sensor.getType()));
      Log.d(TAG, "Value is " + toDisplay);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void beginRecording() {
      valueList = new ArrayList<>();
      recording = true;
    }

    @Override
    public void stopRecording() {
      recording = false;
    }

    @Override
    public ArrayList<Float> getData() {
      return valueList;
    }

    @Override
    public void clearData() {
      if (valueList != null) {
        valueList.clear();
      }
    }
  }
}
