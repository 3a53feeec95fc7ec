/*
 * Checks the test cases that report device state (storage, battery, connectors, SIM, root, mobile
 * network, baseband, OS release, NFC, Bluetooth, GPS, Wi-Fi, data transfer), plus the Wi-Fi
 * connection and device owner remover screens. Each test opens an AppSession, often with
 * name=value settings that shape the device, starts a test case through the start helper, and then
 * alternates device events sent with s.event and get_data calls that read the answer. Screens not
 * reached through a test case are opened by a start event, and the Wi-Fi screens are left with a
 * BACK key event before the session closes.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.weldavia.androidtester.testcase.BasebandActivity;
import com.weldavia.androidtester.testcase.BatteryHealthActivity;
import com.weldavia.androidtester.testcase.BluetoothActivity;
import com.weldavia.androidtester.testcase.ConnectorActivity;
import com.weldavia.androidtester.testcase.DataTransferActivity;
import com.weldavia.androidtester.testcase.GpsActivity;
import com.weldavia.androidtester.testcase.MobileNetworkingActivity;
import com.weldavia.androidtester.testcase.NFCReaderActivity;
import com.weldavia.androidtester.testcase.OsVersionActivity;
import com.weldavia.androidtester.testcase.RootCheckActivity;
import com.weldavia.androidtester.testcase.SDCardActivity;
import com.weldavia.androidtester.testcase.SimActivity;
import com.weldavia.androidtester.testcase.StatusActivity;
import com.weldavia.androidtester.testcase.UsbDataActivity;
import com.weldavia.androidtester.testcase.WifiActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric, so the app's activities and Android system services run inside the JVM
 * test process.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    // Test cases are registered once the user has allowed every permission.
    private static void start(AppSession s, String name, Class<?> screen) throws Exception {
        // Waits up to 20 s for the name to be registered, then sends start_test_case and runs the
        // device until an instance of the given screen class is in front. The cast means
        // MainActivity must be in front when this is called.
        assertTrue(s.host.until(() -> ((MainActivity) s.front()).TEST_CASE_NAMES.containsKey(name), 20000));
        s.send("{'command':'start_test_case','parameters':{'test_case_name':'" + name + "'}}",
                () -> screen.isInstance(s.front()));
    }

    /**
     * Returns the payload of the get_data reply as an object; transfer_test answers with an array
     * payload, so its test reads the reply directly.
     */
    private static JSONObject data(AppSession s) throws Exception {
        return s.call("{'command':'get_data'}").getJSONObject("payload");
    }

    /**
     * Reads the indicator_text view of whatever screen is in front, used by the debug and Wi-Fi
     * connection screens.
     */
    private static String text(AppSession s) {
        return ((TextView) s.front().findViewById(R.id.indicator_text)).getText().toString();
    }

    @Test
    public void sdCardFileIsWrittenReadBackCheckedAndDeleted() throws Exception {
        // The device.sdcard setting sets the card's volume id, which appears in the card's path.
        try (AppSession s = new AppSession("device.sdcard=5E6F-7A8B")) {
            start(s, "sd_card", SDCardActivity.class);
            // Before any read/write is requested, the data has storage info but no result.
            JSONObject before = data(s).getJSONObject("data");
            assertFalse(before.has("result"));
            // Two volumes are expected, in this order: the emulated, non-removable primary
            // storage, then the removable card.
            JSONArray info = before.getJSONArray("storage_info");
            assertEquals(2, info.length());
            JSONObject primary = info.getJSONObject(0), card = info.getJSONObject(1);
            assertTrue(primary.getBoolean("emulated") && !primary.getBoolean("removable"));
            assertTrue(card.getString("path").contains("/5E6F-7A8B/"));
            assertTrue(card.getBoolean("removable") && !card.getBoolean("emulated"));
            assertEquals("mounted", card.getString("state"));
            // The file size asked for is echoed back in the reply's parameters.
            JSONObject reply = s.call("{'command':'select_resource','parameters':{'id':'read_write_sd_card','file_size':1500}}");
            assertEquals(1500, reply.getJSONObject("parameters").getInt("file_size"));
            JSONObject after = null;
            // Polls get_data up to 200 times until read_write_status is done; the write, read-back
            // and delete run while the commands come and go.
            for (int i = 0; i < 200 && (after == null || !after.getString("read_write_status").equals("done")); i++) {
                after = data(s).getJSONObject("data");
            }
            assertEquals("done", after.getString("read_write_status"));
            // The file passed the check, its delete passed, and no error message was set.
            assertEquals("pass", after.getString("result"));
            assertEquals("pass", after.getString("delete_state"));
            assertFalse(after.has("error_message"));
            // The test file must be gone from the card's directory afterwards.
            assertFalse(new File(card.getString("path"), "opto_sd_test.txt").exists());
        }
    }

    @Test
    public void batteryAnswersTheBatteryExtrasAndTheChargeCounter() throws Exception {
        // The device.battery.capacity setting gives the full capacity in microampere-hours.
        try (AppSession s = new AppSession("device.battery.capacity=5000000")) {
            start(s, "battery", BatteryHealthActivity.class);
            // The battery event sets the battery extras the test case reads back field by field.
            s.event("battery level=37 voltage=3850 temperature=312 health=3");
            JSONObject d = data(s).getJSONObject("data");
            assertEquals(37, d.getInt("level"));
            assertEquals(3850, d.getInt("voltage"));
            assertEquals(312, d.getInt("temperature"));
            assertEquals(3, d.getInt("health"));
            assertEquals("Li-ion", d.getString("technology"));
            // The charge counter is 37 percent of the 5000000 capacity: 5000000 × 37 / 100 =
            // 1850000.
            assertEquals(1850000, d.getInt("battery_capacity_uAh"));
        }
    }

    @Test
    public void debugShowsChargingAndTheLevelAsAFraction() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "debug", StatusActivity.class);
            // status=2 is BatteryManager's charging status; level 90 on a scale of 200 gives the
            // fraction 90 / 200 = 0.45.
            s.event("battery status=2 level=90 scale=200");
            JSONObject d = data(s);
            assertTrue(d.getBoolean("charging"));
            assertEquals(0.45, d.getDouble("battery_level"), 1e-6);
            // The screen shows the same fraction as text.
            assertEquals("0.45", text(s));
        }
    }

    @Test
    public void usbDataIsTrueOnlyWhenPluggedIntoUsb() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "usb_data", UsbDataActivity.class);
            // plugged=2 is BatteryManager's USB plug type, which gives true; plugged=1 is AC,
            // which gives false.
            s.event("battery plugged=2");
            assertTrue(data(s).getBoolean("data"));
            s.event("battery plugged=1");
            assertFalse(data(s).getBoolean("data"));
        }
    }

    @Test
    public void connectorAnswersThePlugAndCharging() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "connector", ConnectorActivity.class);
            // No headset is reported until the headset event arrives.
            assertFalse(data(s).getBoolean("headset"));
            s.event("headset 1 0");
            // plugged=4 is the wireless plug type and status=5 is the full status; the test case
            // still reports charging as true for it.
            s.event("battery plugged=4 status=5");
            JSONObject d = data(s);
            assertTrue(d.getBoolean("headset"));
            assertTrue(d.getBoolean("battery_wireless"));
            assertFalse(d.getBoolean("battery_ac"));
            assertFalse(d.getBoolean("battery_usb"));
            assertTrue(d.getBoolean("charging"));
        }
    }

    @Test
    public void simIsOneWithASimAndZeroWhenAbsent() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "sim", SimActivity.class);
            // The default device has a SIM, which gives 1; after the sim absent event it gives 0.
            assertEquals(1, data(s).getInt("data"));
            s.event("sim absent");
            assertEquals(0, data(s).getInt("data"));
        }
    }

    @Test
    public void rootCheckAnswersWhetherSuStartsOnTheDevice() throws Exception {
        // Tries to start su on the machine running the test, which is where the device runs too,
        // so the expected value is 1 exactly when that start succeeds.
        boolean su;
        try {
            Runtime.getRuntime().exec("su").destroy();
            su = true;
        } catch (IOException e) {
            su = false;
        }
        try (AppSession s = new AppSession()) {
            start(s, "root_check", RootCheckActivity.class);
            assertEquals(su ? 1 : 0, data(s).getInt("data"));
        }
    }

    @Test
    public void mobileNetworkIsRegisteredWithASim() throws Exception {
        // With a ready SIM the mobile network is registered; the next test checks that an absent
        // SIM gives false.
        try (AppSession s = new AppSession("device.sim=ready")) {
            start(s, "mobile_network", MobileNetworkingActivity.class);
            assertTrue(data(s).getBoolean("data"));
        }
    }

    @Test
    public void mobileNetworkIsNotRegisteredWithoutASim() throws Exception {
        try (AppSession s = new AppSession("device.sim=absent")) {
            start(s, "mobile_network", MobileNetworkingActivity.class);
            assertFalse(data(s).getBoolean("data"));
        }
    }

    @Test
    public void basebandAnswersTheRadioVersion() throws Exception {
        // The device.baseband setting is answered unchanged as the radio version.
        try (AppSession s = new AppSession("device.baseband=M8996-1.2.3")) {
            start(s, "baseband", BasebandActivity.class);
            assertEquals("M8996-1.2.3", data(s).getString("data"));
        }
    }

    @Test
    public void osVersionAnswersTheRelease() throws Exception {
        // The device.release setting becomes Build.VERSION.RELEASE, which OsVersionActivity
        // answers as its data.
        try (AppSession s = new AppSession("device.release=13")) {
            start(s, "os_version", OsVersionActivity.class);
            assertEquals("13", data(s).getString("data"));
        }
    }

    @Test
    public void nfcPassesOnlyAfterATagWasReadOnTheMainScreen() throws Exception {
        try (AppSession s = new AppSession()) {
            TextView status = s.front().findViewById(R.id.nfc_status);
            assertEquals("NFC: enabled", status.getText().toString());
            start(s, "nfc", NFCReaderActivity.class);
            // A tag read while the NFC test is already running does not count, so the data stays
            // empty.
            s.event("nfc too early");
            assertEquals("", data(s).getString("data"));
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            // A tag read on the main screen is what registers it, and the NFC status text changes.
            s.event("nfc hello tag");
            assertEquals("NFC: tag registered", status.getText().toString());
            start(s, "nfc", NFCReaderActivity.class);
            // Started again after that read, the test case reports a pass.
            assertEquals("NFC test passed!", data(s).getString("data"));
        }
    }

    @Test
    public void bluetoothAnswersTheDevicesFoundWhileDiscovering() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "bluetooth", BluetoothActivity.class);
            // The event reports a found device as its address followed by its name.
            s.event("bluetooth 00:11:22:AA:BB:CC Car Kit");
            JSONArray ids = data(s).getJSONArray("ids");
            assertEquals(1, ids.length());
            // Each entry is the name, a newline, then the address.
            assertEquals("Car Kit\n00:11:22:AA:BB:CC", ids.getString(0));
        }
    }

    @Test
    public void gpsAnswersTheLastFixAfterContinueAndTheLastKnownLocation() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "gps", GpsActivity.class);
            s.event("location 60.17 24.94");
            // Before continue_test only the last known location is reported; lat and lon are
            // absent.
            JSONObject before = data(s);
            assertFalse(before.has("lat"));
            assertEquals(60.17, before.getDouble("last_lat"), 1e-9);
            s.call("{'command':'continue_test'}");
            // A fix after continue_test is reported both as the test's location and as the last
            // known one.
            s.event("location 61.5 23.76");
            JSONObject after = data(s);
            assertEquals(61.5, after.getDouble("lat"), 1e-9);
            assertEquals(23.76, after.getDouble("lon"), 1e-9);
            assertEquals(61.5, after.getDouble("last_lat"), 1e-9);
            assertEquals(23.76, after.getDouble("last_lon"), 1e-9);
        }
    }

    @Test
    public void wifiAnswersTheBandsOfTheConnectedNetwork() throws Exception {
        // 5745 MHz is a 5 GHz channel and 2462 MHz a 2.4 GHz one; the bands come back in the order
        // the frequencies were given.
        try (AppSession s = new AppSession("device.wifi.frequencies=5745,2462")) {
            start(s, "wifi", WifiActivity.class);
            assertEquals("[\"5G\",\"2G\"]", data(s).getJSONArray("ids").toString());
        }
    }

    @Test
    public void transferTestAnswersItsWholePayload() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "transfer_test", DataTransferActivity.class);
            // The payload here is an array, so it is read without the data helper.
            JSONArray payload = s.call("{'command':'get_data'}").getJSONArray("payload");
            // The first element must be 500000 characters, all of them the zero char, which is
            // what new char[500000] holds.
            assertEquals(new String(new char[500000]), payload.getString(0));
        }
    }

    @Test
    public void wifiConnectionSaysWhenAlreadyOnThatWifi() throws Exception {
        try (AppSession s = new AppSession("device.ssid=HomeNet")) {
            // The requested SSID equals the device.ssid setting, so the screen reports that no
            // switch is needed.
            s.event("start WifiConnectionActivity wifiSSID=HomeNet wifiPassword=secret");
            assertEquals("Already in correct wifi", text(s));
            // BACK leaves the screen so MainActivity is in front when the session closes.
            s.event("key BACK");
        }
    }

    @Test
    public void wifiConnectionConnectsToAnotherWifi() throws Exception {
        try (AppSession s = new AppSession()) {
            s.event("start WifiConnectionActivity wifiSSID=Lab5G wifiPassword=secret");
            // A different SSID first shows the connecting text; success is reported once the
            // connection is made.
            assertEquals("Connecting to Wi-Fi Lab5G...", text(s));
            assertTrue(s.host.until(() -> text(s).equals("Successfully connected to Lab5G"), 10000));
            // WifiManager reports the SSID in quotes.
            assertEquals("\"Lab5G\"", s.app().getSystemService(WifiManager.class).getConnectionInfo().getSSID());
            s.event("key BACK");
        }
    }

    @Test
    public void wifiConnectionWithoutExtrasSaysTheArgumentsAreWrong() throws Exception {
        try (AppSession s = new AppSession()) {
            // Without a wifiPassword extra, the screen reports wrong arguments.
            s.event("start WifiConnectionActivity wifiSSID=Lab5G");
            assertEquals("Incorrect arguments for the Intent", text(s));
            s.event("key BACK");
        }
    }

    @Test
    public void deviceOwnerRemoverLeavesLockTaskAndGivesUpOwnership() throws Exception {
        // The device.owner setting makes the app device owner, and the main screen is then pinned
        // in lock task mode.
        try (AppSession s = new AppSession("device.owner=true")) {
            ActivityManager am = s.app().getSystemService(ActivityManager.class);
            DevicePolicyManager dpm = s.app().getSystemService(DevicePolicyManager.class);
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
            // The remover leaves lock task mode, gives up device ownership and removes the admin
            // receiver, then MainActivity comes back.
            s.event("start DeviceOwnerRemoverActivity");
            assertTrue(s.host.until(() -> s.front() instanceof MainActivity, 5000));
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
            assertFalse(dpm.isDeviceOwnerApp(s.app().getPackageName()));
            assertFalse(dpm.isAdminActive(new ComponentName(s.app(), DeviceOwnerReceiver.class)));
        }
    }

    @Test
    public void deviceOwnerRemoverOnlyFinishesWhenNotOwner() throws Exception {
        // When the app is not device owner, the remover only finishes: there is no lock task, and
        // the admin text stays disabled.
        try (AppSession s = new AppSession()) {
            ActivityManager am = s.app().getSystemService(ActivityManager.class);
            s.event("start DeviceOwnerRemoverActivity");
            assertTrue(s.host.until(() -> s.front() instanceof MainActivity, 5000));
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
            assertEquals("Admin mode: disabled",
                    ((TextView) s.front().findViewById(R.id.admin_mode_text)).getText().toString());
        }
    }
}
