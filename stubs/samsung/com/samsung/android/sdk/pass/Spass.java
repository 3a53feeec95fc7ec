package com.samsung.android.sdk.pass;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

/* Stand-in for the Samsung device SDK's Spass, which no registry serves: accepts only Samsung
 * devices and answers feature checks from the platform fingerprint hardware. */
public class Spass {
    private Context context = null;

    public Spass() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.BRAND)) {
            throw new SsdkUnsupportedException("Not a Samsung device: " + Build.BRAND);
        }
        this.context = context;
    }

    /**
     * Every feature is taken as present exactly when a fingerprint sensor is detected.
     */
    public boolean isFeatureEnabled(int type) {
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }
}
