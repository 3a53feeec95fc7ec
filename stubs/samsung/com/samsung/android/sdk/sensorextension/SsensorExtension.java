package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

/* Stand-in for the Samsung device SDK's SsensorExtension, which no registry serves: accepts only
 * Samsung devices and has no native UV library behind it. */
public class SsensorExtension {
    private Context context = null;

    public SsensorExtension() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.BRAND)) {
            throw new SsdkUnsupportedException("Not a Samsung device: " + Build.BRAND);
        }
        this.context = context;
    }

    // The cache directory of the initializing context, or null before initialize.
    String getUvAppCachePath() {
        return context != null ? context.getCacheDir().getAbsolutePath() : null;
    }

    // No native UV algorithm library ships with this stand-in.
    boolean getJNIloaded() {
        return false;
    }
}
