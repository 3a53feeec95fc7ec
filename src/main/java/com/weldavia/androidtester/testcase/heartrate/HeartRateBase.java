package com.weldavia.androidtester.testcase.heartrate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.weldavia.androidtester.testcase.TestCaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Template for heart rate tests. Subclasses supply the sensors, listeners, recording control and
 * payload.
 */
public abstract class HeartRateBase extends TestCaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Called from within the subclass's super.onCreate, before the subclass sets its content view.
    // initializeSensors must not rely on views.
    initializeSensors();
  }

  @Override
  protected void onResume() {
    // The activity must call the base class onResume() method before performing its own
    // specific onResume operations.
    super.onResume();

    registerListeners();

    // Starts receiving commands on the first resume only; a later resume would start a second
    // receive that takes the next command ahead of the reply in flight.
    receiveIfIntentGiven();
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterListeners();
  }

  @Override
  protected void continueTest(String commandId) {
    beginRecording();
    super.continueTest(commandId);
  }

  @Override
  protected Intent cleanup(Intent resultIntent) {
    // Recording stops before the listeners are unregistered, so no late sample lands in the data.
    stopRecording();
    unregisterListeners();
    return super.cleanup(resultIntent);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Hide the system bars again after a touch
    getWindow().getDecorView()
        .setSystemUiVisibility(UI_FLAGS);
    return super.onTouchEvent(event);
  }

  @Override
  protected void getData(JSONObject message) {
    // Pausing keeps the lists from growing while the payload is built. Restarting afterwards means
    // each request returns only the samples gathered since the previous one.
    stopRecording();
    Log.d(TAG, "Starting to assemble payload");
    JSONObject payload = getPayload();
    Log.d(TAG, "Beginning payload send");
    replyToGetData(message, payload);
    beginRecording();
  }

  protected abstract void initializeSensors();

  protected abstract void registerListeners();

  protected abstract void unregisterListeners();

  protected abstract JSONObject getPayload();

  protected abstract void stopRecording();

  protected abstract void beginRecording();

  /**
   * Per-sensor recorder. While recording, it appends readings that getData returns.
   */
  public interface IHeartListener {
    void beginRecording();

    void stopRecording();

    ArrayList<Float> getData();

    void clearData();
  }
}
