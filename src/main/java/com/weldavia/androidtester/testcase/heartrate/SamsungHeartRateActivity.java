/*
 * Records raw readings from four heart rate LED channels, infrared, red, blue and green, through
 * the SsensorExtension library and returns them as four JSON arrays. HeartRateBase calls
 * initializeSensors from onCreate, registerListeners on resume and unregisterListeners on pause
 * and cleanup. Each channel has its own HRListener subclass instance holding its readings.
 * beginRecording clears and restarts all four lists, stopRecording freezes them, and getPayload
 * copies each list into its own array.
 */
package com.weldavia.androidtester.testcase.heartrate;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SamsungHeartRateActivity extends HeartRateBase {

  private SsensorManager mSensorManager;
  private SSListenerIR mSSListenerIR;
  private SSListenerRED mSSListenerRED;
  private SSListenerBLUE mSSListenerBLUE;
  private SSListenerGREEN mSSListenerGREEN;
  private Ssensor ir;
  private Ssensor red;
  private Ssensor blue;
  private Ssensor green;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.blank_layout);
  }

  @Override
  protected void unregisterListeners() {
    unregisterListener(mSSListenerIR, ir);
    unregisterListener(mSSListenerRED, red);
    unregisterListener(mSSListenerBLUE, blue);
    unregisterListener(mSSListenerGREEN, green);
  }

  /**
   * Catches any exception so one failing channel does not stop the others, including the case
   * where initializeSensors failed and mSensorManager stayed null.
   */
  private void unregisterListener(SsensorEventListener listener, Ssensor sensor) {
    try {
      mSensorManager.unregisterListener(listener, sensor);
    } catch (Exception e) {
      Log.e(TAG, "Error when unregistering IR listener");
      e.printStackTrace();
    }
  }

  @Override
  protected void registerListeners() {
    // Listeners are recreated on every resume, so readings from before a pause are dropped; a
    // channel whose sensor is absent still gets a listener and reports an empty array.
    mSSListenerIR = new SSListenerIR();
    registerListener(mSSListenerIR, ir);

    mSSListenerRED = new SSListenerRED();
    registerListener(mSSListenerRED, red);

    mSSListenerBLUE = new SSListenerBLUE();
    registerListener(mSSListenerBLUE, blue);

    mSSListenerGREEN = new SSListenerGREEN();
    registerListener(mSSListenerGREEN, green);
  }

  private void registerListener(SsensorEventListener listener, Ssensor sensor) {
    try {
      mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    } catch (Exception e) {
      Log.e(TAG, "Unable to register sensor");
      e.printStackTrace();
    }
  }

  @Override
  protected JSONObject getPayload() {
    JSONObject payload = new JSONObject();
    JSONArray irArray = new JSONArray();
    // Values go into the array one by one, in the order the listener received them.
    for (Float v : mSSListenerIR.getData()) {
      irArray.put(v);
    }
    putToJson(payload, "irdata", irArray);

    JSONArray redArray = new JSONArray();

    for (Float v : mSSListenerRED.getData()) {
      redArray.put(v);
    }

    putToJson(payload, "reddata", redArray);

    JSONArray blueArray = new JSONArray();

    for (Float v : mSSListenerBLUE.getData()) {
      blueArray.put(v);
    }

    putToJson(payload, "bluedata", blueArray);
    JSONArray greenArray = new JSONArray();

    for (Float v : mSSListenerGREEN.getData()) {
      greenArray.put(v);
    }

    putToJson(payload, "greendata", greenArray);
    return payload;
  }

  @Override
  protected void stopRecording() {
    mSSListenerIR.stopRecording();
    mSSListenerRED.stopRecording();
    mSSListenerBLUE.stopRecording();
    mSSListenerGREEN.stopRecording();
  }

  @Override
  protected void beginRecording() {
    // Each old list is emptied before beginRecording replaces it with a new one, so the stored
    // data holds only readings taken after this call.
    mSSListenerRED.clearData();
    mSSListenerIR.clearData();
    mSSListenerBLUE.clearData();
    mSSListenerGREEN.clearData();
    mSSListenerIR.beginRecording();
    mSSListenerRED.beginRecording();
    mSSListenerBLUE.beginRecording();
    mSSListenerGREEN.beginRecording();
  }

  @Override
  protected void initializeSensors() {
    try {
      // If the extension is unsupported, the catch leaves mSensorManager and all four sensors
      // null; later register and unregister calls then only log errors and the payload arrays stay
      // empty.
      SsensorExtension sensorExtension = new SsensorExtension();
      sensorExtension.initialize(this);
      mSensorManager = new SsensorManager(this, sensorExtension);
      ir = mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR);
      red = mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED);
      blue = mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_BLUE);
      green = mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_GREEN);
    } catch (SsdkUnsupportedException e) {
      Log.e(TAG, "Error when initializing Samsung sensor extension");
      e.printStackTrace();
    }
  }

  private void processSensorEvent(SsensorEvent event) {
    // Only high-accuracy events are logged; this check does not affect what is recorded.
    if (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
      Log.d(
          TAG,
          String.format("%d Data received: ", event.sensor.getType()) +
              String.format("%f", event.values[0])
      );
    }
  }

  /**
   * Shared listener logic for all four channels; unlike HeartListener it keeps no-contact readings
   * and rejects only unreliable ones.
   */
  private class HRListener implements SsensorEventListener, IHeartListener {
    private ArrayList<Float> valueList = new ArrayList<>();
    private boolean recording = false;

    @Override
    public void OnSensorChanged(SsensorEvent ssensorEvent) {
      processSensorEvent(ssensorEvent);
      if (ssensorEvent.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
        if (recording) {
          // Keeps values[0] only, and only while recording is true.
          valueList.add(ssensorEvent.values[0]);
        }
      }
    }

    @Override
    public void OnAccuracyChanged(Ssensor ssensor, int accuracy) {

    }

    @Override
    public void beginRecording() {
      recording = true;
      valueList = new ArrayList<>();
    }

    @Override
    public void stopRecording() {
      recording = false;
    }

    @Override
    public void clearData() {
      if (valueList != null) {
        valueList.clear();
      }
    }

    @Override
    public ArrayList<Float> getData() {
      return valueList;
    }
  }

  /**
   * The four empty subclasses give each channel a listener of its own type without adding
   * behavior.
   */
  private class SSListenerIR extends HRListener {

  }

  private class SSListenerRED extends HRListener {

  }

  private class SSListenerBLUE extends HRListener {

  }

  private class SSListenerGREEN extends HRListener {

  }
}
