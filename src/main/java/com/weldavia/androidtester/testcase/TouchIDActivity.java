/*
 * Reports whether the device supports fingerprint reading. getData calls isFingerprintFunctional
 * and replies with the result under "data". Devices whose Build.BRAND matches the checked name use
 * the Spass SDK at any API level. Other devices below API 23 use FingerprintManagerCompat hardware
 * detection, and the rest use the framework FingerprintManager. An SDK error, or a missing
 * service, gives false.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;

import com.weldavia.androidtester.PythiaApplication;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;

import org.json.JSONObject;

public class TouchIDActivity extends TestCaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(JSONObject message) {
        boolean isFunctional = isFingerprintFunctional();
        JSONObject payload = new JSONObject();
        payload = putToJson(payload, "data", isFunctional);

        JSONObject reply = getReplyWithPayload((String) getFromJson(message, "id"), payload);
        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply));
    }

    private boolean isFingerprintFunctional() {
        boolean isFunctional = false;
        if (Build.BRAND.equalsIgnoreCase("samsung")) {
            Log.d(TAG, "Using Samsung fingerprint api");
            Spass spass = new Spass();
            try {
                spass.initialize(this);
                // An exception from initialize skips this call, so isFunctional stays false.
                isFunctional = spass.isFeatureEnabled(0);
            } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
                Log.e(TAG, e.toString());
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            FingerprintManagerCompat fmc = FingerprintManagerCompat.from(this);
            isFunctional = fmc.isHardwareDetected();
        } else {
            FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // The null check makes a device without the fingerprint service count as not
            // functional.
            isFunctional = fm != null && fm.isHardwareDetected();
        }

        return isFunctional;
    }
}
