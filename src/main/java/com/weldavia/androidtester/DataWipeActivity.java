/*
 * An activity that, each time it starts, factory-resets the device if this app is device owner,
 * and otherwise just closes.
 */
package com.weldavia.androidtester;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Performs a data wipe on start when the application is device owner.
 * */
public class DataWipeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_wipe);
    }

    @Override
    protected void onStart() {
        super.onStart();
        performDataWipe();
    }

    private void performDataWipe() {
        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = getPackageName();
        Log.d("OwnerRemover", "Starting data wipe");
        if (mDPM.isDeviceOwnerApp(packageName)) {
            // Flags of 0 ask for the plain wipe, with none of the extra options such as erasing
            // external storage.
            mDPM.wipeData(0);
        }
        // When the app is not device owner, this is reached without any wipe.
        finish();
    }
}
