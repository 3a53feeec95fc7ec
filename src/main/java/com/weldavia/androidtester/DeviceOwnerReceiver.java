package com.weldavia.androidtester;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component of the app. Once made device owner, the app can pin and lock the
 * screen, set policies and wipe the device (see res/xml/device_admin.xml).
 */
public class DeviceOwnerReceiver extends DeviceAdminReceiver {
}
