/*
 * Runs a hardware-button test screen that a PC drives through JSON messages. Key downs, long
 * presses and back presses add to a counter, and window focus gains and losses are tallied;
 * get_data returns those numbers plus whether any display is on, and resets only the press
 * counter. select_resource pins or unpins the screen, locks it, or switches whether focus changes
 * broadcast a close-system-dialogs intent. A screen receiver registered in onCreate and
 * unregistered in cleanup sets keyguard-dismiss flags when the screen goes off and clears them
 * when it comes on. The receiving flag is set in onStart and cleared after a continue reply, so
 * receiveIfIntentGiven is not started twice.
 */
package com.weldavia.androidtester.testcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import org.json.JSONObject;

/**
 * Button test activity.
 */
public class ButtonActivity extends TestCaseActivity {
    /* Variables */
    private boolean focus = true;
    /**
     * Set by cleanup and reset by onStart; while true, a lost focus is neither counted nor
     * answered by launching the foreground dummy activity.
     */
    private boolean closing = false;
    /**
     * True from onStart's call to receiveIfIntentGiven until the continue reply's onPostRun clears
     * it, so a repeated onStart does not start receiving a second time.
     */
    private boolean receiving = false;
    /**
     * Raised by every key down, long press and back press that reaches this activity, and zeroed
     * after each get_data reply, so each reply covers only the presses since the previous one.
     */
    private int buttonPressCount = 0;
    /**
     * Focus gains and losses counted in onWindowFocusChanged; nothing in this class resets them,
     * so get_data and the focus summary report totals since creation.
     */
    private int focusGainTotal = 0;
    private int focusLostTotal = 0;
    /**
     * While true, every window focus change broadcasts ACTION_CLOSE_SYSTEM_DIALOGS; the
     * prevent_dialogs_on and prevent_dialogs_off resources switch it.
     */
    private boolean preventSystemDialogs = true;

    /* Private data members */
    /** Custom receiver to register for intents. **/
    private ScreenReceiver screenReceiver;

    /**
     * Bit mask passed unchanged to setSystemUiVisibility on the decor view in onCreate.
     */
    protected final int UI_FLAGS = 67110148;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Button LifeCycle: onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
        this.getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        // Stays registered until cleanup unregisters it, and cleanup tolerates a second
        // unregister.
        registerReceiver(screenReceiver, filter);

        buttonPressCount = 0;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "Button LifeCycle: onStart");
        super.onStart();
        // A restart after cleanup clears closing, so focus loss is handled again.
        closing = false;
        if (!receiving) {
            Log.d(TAG, "Starting processCommands");
            receiving = true;
            receiveIfIntentGiven();
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Button LifeCycle: onResume");
        super.onResume();

    }

    /**
     * Applies the requested screen pinning, screen lock or system dialog setting.
     *
     * @param message
     *            select_resource message from the PC
     */
    @Override
    protected void selectResource(JSONObject message) {

        // The reply starts from the request id and gains the request's parameters only when the
        // chosen action ran; an unknown id, a missing parameters object or a failed ownership
        // check still gets this bare reply.
        JSONObject reply = getReplyMessage((String) getFromJson(message, "id"));
        if (message.has("parameters")) {
            JSONObject params = (JSONObject) getFromJson(message, "parameters");
            String id = (String) getFromJson(params, "id");
            switch (id) {
                case "pin_screen_on":
                    // Pinning, unpinning and locking run only when getDeviceOwnershipStatus() is
                    // true; otherwise nothing happens and the parameters stay out of the reply.
                    if(getDeviceOwnershipStatus()) {
                        safeStartLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
                case "pin_screen_off":
                    if(getDeviceOwnershipStatus()) {
                        stopLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
                case "lock_screen":
                    if(getDeviceOwnershipStatus()) {
                        mDPM.lockNow();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;

                case "prevent_dialogs_on":
                    // Takes effect at the next focus change, not immediately.
                    preventSystemDialogs = true;
                    reply = putToJson(reply, "parameters", params);
                    break;

                case "prevent_dialogs_off":
                    preventSystemDialogs = false;
                    reply = putToJson(reply, "parameters", params);
                    break;

                default:
                    break;
            }
        }
        // Sent on the shared executor in every case, so the PC gets exactly one reply per
        // select_resource.
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }

    /**
     * Starts lock task mode only when the device policy manager permits it for this package; any
     * exception is logged and swallowed, so a failed pin does not stop the reply from being sent.
     */
    void safeStartLockTask()
    {
        // Start lock task only if this app is permitted to
        try {
            if (mDPM.isLockTaskPermitted(this.getPackageName())) {
                startLockTask();
            } else {
                Log.v(TAG, "safeStartLockTask - Invalid task, not in foreground.");
            }
        } catch(Exception e) {
            Log.e(TAG,"safeStartLockTask threw an exception...", e);
        }
    }

    /**
     * Same permission check as safeStartLockTask, but posted to the main looper to run after delay
     * milliseconds; exceptions are logged at verbose level only.
     */
    void delayedStartLockTask(int delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDPM.isLockTaskPermitted(getPackageName())) {
                        startLockTask();
                    }
                } catch (Exception e) {
                    Log.v(TAG, "delayedStartLockTask - Invalid task, not in foreground");
                }
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Button LifeCycle: onDestroy");
        super.onDestroy();

    }

    /**
     * Returns true for every key code, menu included, so no default key handling runs, and each
     * call counts one press. Home and power never get here because dispatchKeyEvent consumes them
     * first.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        Log.d(TAG, "Key down");
        Log.d(TAG, String.valueOf(keycode));
        buttonPressCount++;

        switch (keycode) {
        case KeyEvent.KEYCODE_MENU:
            Log.d(TAG, "Menu pressed");
            return true;
        }
        return true;
    }

    /**
     * Sets closing before unregistering, so a focus loss during teardown is not counted; an
     * IllegalArgumentException from a second unregister is logged and ignored, and the given
     * intent is returned unchanged.
     */
    @Override
    protected Intent cleanup(Intent resultIntent) {
        Log.d(TAG, "Cleaning up activity");
        closing = true;
        try {
            unregisterReceiver(screenReceiver);
        }
        catch (IllegalArgumentException ex) {
            Log.e(TAG, "Receiver already unregistered");
        }
        return resultIntent;
    }

    /**
     * True as soon as any display reports STATE_ON; every other state counts as off, and an empty
     * display list gives false.
     */
    private boolean displayOn() {
        Display[] displays = mDisplayManager.getDisplays();
        Log.d(TAG, "getDisplayState display count" + displays.length);

        for (Display display : displays)
            if (display.getState() == Display.STATE_ON)
                return true;

        return false;
    }

    /**
     * Replies with display_state as the string ON or OFF, using displayOn at the time of the
     * request.
     */
    @Override
    protected void getDisplayState(JSONObject message) {

        boolean anyDisplayOn = displayOn();
        String messageId, stateStr;
        JSONObject payload;
        messageId = (String) getFromJson(message, "id");
        Log.d(TAG, "anyDisplayOn is " + anyDisplayOn);
        if (anyDisplayOn) {
            stateStr = "ON";
            payload = putToJson(new JSONObject(), "display_state", stateStr);
        } else {
            stateStr = "OFF";
            payload = putToJson(new JSONObject(), "display_state", stateStr);
        }
        replyToGetDisplayState(messageId, payload);
    }

    /**
     * Packs both focus totals into one string, gains first, so 3 gains and 2 losses give 3,2; the
     * reply goes out through replyToGetDisplayState under the request id.
     */
    @Override
    protected void getFocusChangesSummary(JSONObject message) {
        String messageId = (String) getFromJson(message, "id");
        JSONObject reply = putToJson(new JSONObject(), "focus_change_summary", focusGainTotal + "," + focusLostTotal);
        replyToGetDisplayState(messageId, reply);
    }

    @Override
    protected void getData(JSONObject message) {
        String messageId = (String) getFromJson(message, "id");
        replyToGetData(messageId);
    }

    /**
     * Unlike getDisplayState, display_state here is a boolean. The count is read before it is
     * zeroed: after 5 presses the reply carries 5, and the next get_data carries 0 unless more
     * keys arrive. Focus totals are not reset.
     */
    private void replyToGetData(String messageId) {
        JSONObject reply = new JSONObject();
        putToJson(reply, "count", buttonPressCount);
        putToJson(reply, "focus_gained", focusGainTotal);
        putToJson(reply, "focus_lost", focusLostTotal);
        putToJson(reply, "display_state", displayOn());
        buttonPressCount = 0;
        replyToGetData(messageId, reply);
    }


    /**
     * Counts a long press as one more press on top of its key down, and consumes the event.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.d(TAG, "Long press detected");
        Log.d(TAG, String.valueOf(keyCode));
        buttonPressCount++;
        return true;
    }

    @Override
    protected void continueTest(String messageId) {
        super.continueTest(messageId);
    }

    /**
     * Replies with a bare message for the id; the onPostRun hook then marks the intent with
     * receive_on_start and clears receiving, so the next onStart calls receiveIfIntentGiven again.
     */
    @Override
    protected void replyToContinueMessage(String messageId) {
        JSONObject msg = getReplyMessage(messageId);
        Runnable sendMsgRunnable = new CommunicationActivity.SendMessageRunnable(msg) {
            @Override
            public void onPostRun() {
                Log.d(TAG, "Sending done");
                getIntent().putExtra("receive_on_start", true);
                receiving = false;
            }
        };
        PythiaApplication.threadExecutor.execute(sendMsgRunnable);
    }

    // WindowFocusChanged is not triggered when user is pressing the
    // power button
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "Focus changed !");
        // Runs on gains and losses alike, so while prevention is on, each focus change closes any
        // open system dialog.
        if (preventSystemDialogs) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
        // Losses during cleanup are ignored; otherwise each loss is counted and ForegroundDummy is
        // launched in a new task.
        if ((!hasFocus) && (!closing)) {
            Log.d(TAG, "Lost focus !");
            // Currently when losing focus we start spinning a foreground
            // activity,
            // which in turn triggers a gain focus event for us.
            focus = false;
            focusLostTotal++;

            Intent i = new Intent(this, ForegroundDummy.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (hasFocus) {
            // Every gain is counted, including one caused by the ForegroundDummy launch.
            focusGainTotal++;
            Log.d(TAG, "Gained focus !");
            if (!focus) {
                focus = hasFocus;
            }
        }
    }

    /**
     * Counts the press and does not call super, so the default back handling, which finishes the
     * activity, does not run.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "Back pressed");
        buttonPressCount++;
        return;
    }

    /**
     * Dispatch keyevent overrides default method. We need to override Power
     * button and Home button events. Need to investigate if someone presses
     * Power button with Home key pressed what will happen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home and power are consumed here for both down and up events, so they never reach
        // onKeyDown and are not counted as presses; every other key goes through the default
        // dispatch, which reaches onKeyDown.
        Log.i(TAG, String.valueOf(event.getKeyCode()));
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HOME:
            Log.d(TAG, "Home pressed");
            return true;
        case KeyEvent.KEYCODE_POWER:
            // Handle pressing power button: close system dialogs and consume the event.
            Log.i(TAG, "Dispatch power event");

            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
            return true;
        default:
            break;
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "Attached to window");
        super.onAttachedToWindow();
    }

    /**
     * When this activity loses focus (for example when Home button pressed) we
     * may end up here.
     */
    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG, "User leaving");
        super.onUserLeaveHint();
    }

    /**
     * Dismisses the keyguard and lets the window be shown over the lock screen.
     */
    private void unlockScreen() {
        Log.d("UnlockScreen", "Turning on screen ... ");
        // Add flags to the window to dismiss the key guard and show when locked
        Window window = getWindow();
        // Called on screen off, so the flags are in place before the screen comes back on;
        // clearScreen removes them on screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }
    /**
     * Removes the two window flags that unlockScreen adds; ScreenReceiver calls it when the screen
     * turns on.
     */
    public void clearScreen() {
        Log.d(TAG, "Clearing screen flag when on ... ");
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    /**
     * Keeps focus in step with the screen: off marks focus lost and adds the keyguard flags, on
     * marks focus regained and removes them. The focus totals change only in onWindowFocusChanged,
     * not here.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Screen receiver got an intent");

            switch (intent.getAction()) {

            case Intent.ACTION_SCREEN_OFF:
                unlockScreen();
                focus = false;
                break;
            case Intent.ACTION_SCREEN_ON:
                Log.d(TAG, "Screen going on");
                focus = true;
                clearScreen();
                break;

             }
        }
    }
}
