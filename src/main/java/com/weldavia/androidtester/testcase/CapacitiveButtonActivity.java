/*
 * Runs a capacitive-button test screen at minimum window brightness that consumes every key and
 * toggles a full wake lock each time the PC sends continue. select_resource pins or unpins the
 * screen when the device ownership check passes. onStop releases the wake lock if it is held and
 * keeps wakeLockOn in step with the lock.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class CapacitiveButtonActivity extends TestCaseActivity {
    /* Variables */
    private boolean wakeLockOn = false;
    PowerManager pm = null;
    /**
     * Created once in onCreate; wakeLockOn tracks whether it is held, so acquire and release calls
     * stay paired.
     */
    PowerManager.WakeLock wl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);

        pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));

        WindowManager.LayoutParams lp=getWindow().getAttributes();
        // 0 is the darkest value of the window brightness range and applies to this window only.
        lp.screenBrightness=0;
        getWindow().setAttributes(lp);

        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Pythia");
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    /**
     * Pins or unpins the screen as requested.
     *
     * @param message
     *            select_resource message from the PC
     */
    @Override
    protected void selectResource(JSONObject message) {

        // The reply echoes the parameters only after a pin or unpin actually ran; other ids and a
        // failed ownership check get the bare reply, which is sent in every case.
        JSONObject reply = getReplyMessage((String) getFromJson(message, "id"));
        if (message.has("parameters")) {
            JSONObject params = (JSONObject) getFromJson(message, "parameters");
            String id = (String) getFromJson(params, "id");
            switch (id) {
                case "pin_screen_on":
                    if(getDeviceOwnershipStatus()) {
                        startLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
                case "pin_screen_off":
                    if(getDeviceOwnershipStatus()) {
                        stopLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
            }
        }
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }


    @Override
    protected void onStop() {
        if (wakeLockOn) {
            wl.release();
            wakeLockOn = false;
        }
        super.onStop();
    }

    /**
     * Returns true for every key code, menu included, so all keys are consumed.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        Log.d("KeyDown", String.valueOf(keycode));

        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                Log.d(TAG, "Menu pressed");
                return true;
        }
        return true;
    }

    @Override
    protected void continueTest(String messageId) {
        // The first continue acquires the lock, the next releases it, and so on. acquire has no
        // timeout, so the lock is held until a later continue or onStop.
        if (wakeLockOn) {
            wl.release();
            wakeLockOn = false;
        } else {
            wakeLockOn = true;
            wl.acquire();
        }
        super.continueTest(messageId);
    }
}
