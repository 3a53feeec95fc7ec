package com.samsung.android.sdk;

/* Stand-in for the Samsung device SDK's SsdkUnsupportedException, which no registry serves: the
 * checked exception thrown by initialize when the device is not supported. */
public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
