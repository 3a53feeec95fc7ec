/*
 * Vibrates the device as a test step and stops it when the test ends. The vibrator is fetched in
 * onStart. continueTest cancels any vibration still running, starts a new one of 3500 ms and then
 * hands over to the base class. cleanup cancels it again.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.weldavia.androidtester.R;

public class VibrationActivity extends TestCaseActivity {

    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {
        vibrator.cancel();
        return super.cleanup(resultIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        // The result is only logged; nothing else depends on it.
        if (vibrator.hasVibrator()) {
            Log.d("VibrationTest", "Vibrator found");
        }
        receiveIfIntentGiven();
    }

    @Override
    protected void continueTest(String messageId) {
        vibrator.cancel();
        Log.d("VibrationTest", "Starting vibration");
        vibrator.vibrate(3500);
        super.continueTest(messageId);
    }

}
