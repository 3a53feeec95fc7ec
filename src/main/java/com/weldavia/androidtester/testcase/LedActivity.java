/*
 * Lights the notification LED in a requested colour or locks the screen, then replies to each
 * request. On releases before Android O, onCreate prepares a notification builder with title,
 * icon, vibration and sound; from O on, selectResource builds one per request on a channel made
 * for that colour. selectResource posts a single notification with the lights flag, or locks the
 * device when the app is device owner. A receiver registered in onCreate adds the keyguard-dismiss
 * and show-when-locked flags when the screen turns off and clears them when it turns on. onStop
 * cancels the notification and onDestroy unregisters the receiver.
 */
package com.weldavia.androidtester.testcase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import org.json.JSONObject;

/**
 * Activity to handle led requests.
 */
public class LedActivity extends TestCaseActivity {

    private ScreenReceiver screenReceiver;
    private NotificationManager mManager;
    /**
     * A single id, so each new notification replaces the previous one and onStop can cancel it.
     */
    private final int NOTIFICATION_ID = 1;
    /**
     * Vibration pattern: wait 200 ms, then vibrate 200 ms; it is only set on the pre-O builder.
     */
    private long[] vibratePattern = {200, 200};
    private Notification.Builder mBuilder;

    /**
     * Initialize the member variable.
     *
     * @param savedInstanceState activity instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "creating test case notification led");
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Before O the builder is made once and reused, so setLights in selectResource overwrites
        // the previous colour; from O on it is replaced for every request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this);

            mBuilder.setDefaults(0);
            mBuilder.setContentTitle("Pythia");
            mBuilder.setContentText("Notification LED Test");
            mBuilder.setSmallIcon(R.mipmap.opto_logo);
            mBuilder.setVibrate(vibratePattern);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }
        super.onCreate(savedInstanceState);

//        Sets up the listener and subscribes the app to screen on/off events
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        // Registered here and unregistered only in onDestroy, so screen events still arrive while
        // the activity is stopped.
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Immediately calls for receiveIfIntentGiven to handle any incoming test case signals.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "starting test case led");
        super.onStart();

        receiveIfIntentGiven();
    }

    /**
     * Clears notifications and calls super method.
     */
    @Override
    protected void onStop() {
        mManager.cancel(NOTIFICATION_ID);
        super.onStop();
    }

    /**
     * Shows a notification with the requested LED color or locks the screen, then replies.
     *
     * @param message the received message
     */
    @Override
    protected void selectResource(JSONObject message){
        final JSONObject parameters = (JSONObject) getFromJson(message, "parameters");
        final String resource = String.valueOf(getFromJson(parameters, "id"));
        JSONObject replyMessage = getReplyMessage((String) getFromJson(message, "id"));

        switch (resource) {
            case "notification_led":
                // The casts need Integer values; a missing or non-integer colour component throws.
                int red = (int) getFromJson(parameters, "red");
                int green = (int) getFromJson(parameters, "green");
                int blue = (int) getFromJson(parameters, "blue");

                final JSONObject replyParameters = new JSONObject();
                // The reply carries the resource id before the notification is shown.
                putToJson(replyParameters, "id", resource);
                putToJson(replyMessage, "parameters", replyParameters);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channel settings cannot be changed after creation, so each colour gets its
                    // own channel; e.g. 255, 0, 0 gives "Pythia255_0_0".
                    String channelId = "Pythia" + red + "_" + green + "_" + blue;
                    createNotificationChannel(red, green, blue, channelId);
                    mBuilder = new Notification.Builder(this, channelId);
                    mBuilder.setSmallIcon(R.mipmap.opto_logo);
                } else {
                    // Alpha is 1, not 255, e.g. red 255, green 0, blue 0 gives 0x01FF0000.
                    int color = Color.argb(1, red, green, blue);

                    // LED on for 20000 ms and off for 0 ms.
                    mBuilder.setLights(color, 20000, 0);
                }
                Notification n = mBuilder.build();
                // The lights flag is added to the built notification on every release.
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
                mManager.notify(NOTIFICATION_ID, n);
                break;
            case "lock_screen":
                // Locking happens only when the app is device owner; the reply then echoes the
                // request parameters, otherwise it goes out without parameters.
                if (getDeviceOwnershipStatus()) {
                    mDPM.lockNow();

                    replyMessage = putToJson(replyMessage, "parameters", parameters);
                }
                break;

            // Unknown ids still get a reply, without parameters.
            default:
                Log.e(TAG, "Unknown resource id " + resource);
                break;
        }

        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(replyMessage));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Shuts down the screen receiver.
     */
    @Override
    protected void onDestroy() {
        // Catches the case where the receiver is already unregistered, so super.onDestroy still
        // runs.
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Receiver already unregistered");
        }
        super.onDestroy();
    }

    /**
     * Called with the per-colour id; light colour uses the same alpha of 1 as the pre-O path.
     */
    private void createNotificationChannel(int red, int green, int blue, String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, "Pythia", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Pythia notification channel");
        channel.setLightColor(Color.argb(1, red, green, blue));
        channel.enableLights(true);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mManager.createNotificationChannel(channel);
    }

    /**
     * Dismisses the keyguard and shows the window over the lock screen.
     */
    private void unlockScreen() {
        Log.d("UnlockScreen", "Turning on screen ... ");
        final Window window = this.getWindow();

        // Set while the screen is off, so the window shows over the lock screen when it next turns
        // on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public void clearScreen() {
        Log.d("ClearScreen", "Clearing screen flag when on ... ");
        final Window window = this.getWindow();

        // Cleared on screen-on, so the flags are only added again when the screen next turns off.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the two actions registered in onCreate are handled; any other is ignored.
            switch(action) {
                case Intent.ACTION_SCREEN_ON:
                    clearScreen();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    unlockScreen();
                    break;
            }
        }


    }
}
