/*
 * An activity that, on every start, first leaves lock task mode if it is active. Then, if this app
 * is device owner, it deactivates the DeviceOwnerReceiver admin and clears device-owner status. It
 * finishes in either case. uninstallSelf builds an uninstall request through the package
 * installer.
 */
package com.weldavia.androidtester;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * This activity is responsible for removing the application as device owner.
 * */

public class DeviceOwnerRemoverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        releaseOwnership();
    }

    private void releaseOwnership() {
        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = getPackageName();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // From M onward, getLockTaskModeState is used; it reports both locked and pinned modes.
        // Older releases only have the boolean isInLockTaskMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                activityManager.isInLockTaskMode()) {
            stopLockTask();
        }

        if (mDPM.isDeviceOwnerApp(packageName)) {
            ComponentName mDeviceOwnerReceiver = new ComponentName(this, DeviceOwnerReceiver.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("OwnerRemover", "Clearing profile owner");
            }

            Log.d("OwnerRemover", "Clearing device owner");
            // The admin component is removed before device-owner status is cleared, and both use
            // this package's own receiver and name.
            mDPM.removeActiveAdmin(mDeviceOwnerReceiver);
            mDPM.clearDeviceOwnerApp(getPackageName());
            Log.d("OwnerRemover", "Device owner cleared succesfully");

        } else {
            Log.d("OwnerRemover", "App is not device owner");
        }

        // This closes the activity in both branches.
        finish();
    }

    private void uninstallSelf() {
        String appPackage = getPackageName();
        Intent intent = new Intent(this, this.getClass());
        PackageInstaller mPackageInstaller = getPackageManager().getPackageInstaller();
        // The uninstall result is delivered by starting this activity again through the
        // PendingIntent, which has request code 0 and no flags.
        PendingIntent sender = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        mPackageInstaller.uninstall(appPackage, sender.getIntentSender());
    }
}
