/*
 * Stand-in for the phone's state hardware: the storage volumes (an emulated primary and a
 * removable SD card, both mounted), the battery's fuel gauge (charge counter = capacity x level /
 * scale of the sticky battery broadcast), the SIM and the radio (baseband version; with a SIM the
 * phone registers on the cell it sees, without one the cell is only seen), NFC hardware (on) whose
 * tags reach the activity in front through its foreground dispatch, Bluetooth discovery, the GPS
 * (a feature, its provider on), the Wi-Fi supplicant (it joins the network that the app enables)
 * and the device policy service's clearing of the device owner, which Robolectric lacks.
 * Settings: device.sdcard (1A2B-3C4D: the card's volume name), device.battery.capacity (4000000
 * uAh), device.sim (ready | absent), device.imei (356938035643809), device.baseband (g5300g-240308-B-11560442), device.release
 * (the OS version; Robolectric's by default).
 * Events: "sim absent|ready", "nfc <text>" (an NDEF tag with a text/plain record),
 * "bluetooth <address> <name>" (a device found while discovering), "location <lat> <lon>" (a fix).
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

class DeviceState {
    static void install(DeviceHost host, Events events) {
        Application app = host.app;
        PackageManager pm = app.getPackageManager();

        File primary = ShadowEnvironment.addExternalDir("emulated/0");
        File card = ShadowEnvironment.addExternalDir(DeviceHost.setting("device.sdcard", "1A2B-3C4D"));
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        for (File dir : app.getExternalMediaDirs()) {
            boolean removable = dir.toPath().startsWith(card.toPath());
            ShadowEnvironment.setExternalStorageRemovable(dir, removable);
            ShadowEnvironment.setExternalStorageEmulated(dir, !removable);
        }

        BatteryManager bm = app.getSystemService(BatteryManager.class);
        long capacity = Long.parseLong(DeviceHost.setting("device.battery.capacity", "4000000"));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent battery) {
                shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, (int) (capacity
                        * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)));
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        sim(tm, DeviceHost.setting("device.sim", "ready"));
        shadowOf(tm).setImei(DeviceHost.setting("device.imei", "356938035643809"));
        shadowOf(tm).setDeviceId(DeviceHost.setting("device.imei", "356938035643809"));
        events.on("sim", a -> sim(tm, a[1]));
        ShadowBuild.setRadioVersion(DeviceHost.setting("device.baseband", "g5300g-240308-B-11560442"));
        ShadowBuild.setVersionRelease(DeviceHost.setting("device.release", Build.VERSION.RELEASE));

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        events.on("nfc", a -> nfc(host, String.join(" ", Arrays.copyOfRange(a, 1, a.length))));

        events.on("bluetooth", a -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                String name = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                BluetoothDevice device = adapter.getRemoteDevice(a[1]);
                shadowOf(device).setName(name);
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name));
            }
        });

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        events.on("location", a -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(a[1]));
            fix.setLongitude(Double.parseDouble(a[2]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        });

        // The device policy service's part that Robolectric lacks: the owner gives up ownership.
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        Object service = ReflectionHelpers.getField(dpm, "mService");
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(IDevicePolicyManager.class.getClassLoader(),
                new Class<?>[] {IDevicePolicyManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("clearDeviceOwner") && dpm.isDeviceOwnerApp((String) args[0])) {
                        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
                        return null;
                    }
                    return method.invoke(service, args);
                }));

        WifiManager wm = app.getSystemService(WifiManager.class);
        Handler supplicant = new Handler(Looper.getMainLooper());
        supplicant.post(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
                WifiConfiguration conf = enabled == null || !enabled.second ? null : shadowOf(wm).getWifiConfiguration(enabled.first);
                if (conf != null && !conf.SSID.equals(wm.getConnectionInfo().getSSID())) {
                    shadowOf(wm.getConnectionInfo()).setSSID(conf.SSID.replaceAll("^\"|\"$", ""));
                }
                supplicant.postDelayed(this, 100);
            }
        });
    }

    // A SIM registers the phone on the cell it camps on; without one the cell is only seen.
    private static void sim(TelephonyManager tm, String state) {
        if (!state.equals("ready") && !state.equals("absent")) {
            throw new IllegalArgumentException("sim absent|ready");
        }
        boolean ready = state.equals("ready");
        shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(ready).build()));
    }

    // The tag goes to the activity in front when it enabled foreground dispatch: its pending intent
    // (the app's own single-top activity), filled in with the tag, reaches it as a new intent.
    private static void nfc(DeviceHost host, String text) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.app);
        Activity front = host.front();
        if (!adapter.isEnabled() || shadowOf(adapter).getEnabledActivity() != front) {
            return;
        }
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        intent.fillIn(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(
                        NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8)))}), 0);
        host.stack.get(host.stack.size() - 1).controller.newIntent(intent);
    }
}
