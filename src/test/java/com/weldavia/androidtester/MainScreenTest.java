/*
 * Checks the main screen and the commands answered outside any test case: the version, admin and
 * NFC texts, the QR code that advertises the server, auth, get_info, unknown test names, the
 * end-of-suite screen, and terminate_connection with its options. The QR test decodes the shown
 * bitmap with ZXing and compares the JSON inside to the server's address and the screen size. The
 * terminate tests use AppSession.terminate, which waits until the server accepts again, so the
 * session can reconnect or close afterwards.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldavia.androidtester.testcase.QRCodeActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so the activities, toasts and device policy service run inside the JVM
 * test process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The casts need the imageView to hold a BitmapDrawable; the same helper reads the code on the
     * main screen and in QRCodeActivity.
     */
    private static Bitmap shownBitmap(android.app.Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    @Test
    public void mainScreenShowsVersionAdminModeAndNfc() throws Exception {
        try (AppSession s = new AppSession()) {
            assertTrue(s.front().getApplication() instanceof PythiaApplication);
            assertEquals("1.27.236", ((TextView) s.front().findViewById(R.id.version_text)).getText().toString());
            assertEquals("Admin mode: disabled",
                    ((TextView) s.front().findViewById(R.id.admin_mode_text)).getText().toString());
            assertTrue(((TextView) s.front().findViewById(R.id.nfc_status)).getText().toString().startsWith("NFC: "));
        }
    }

    @Test
    public void qrCodeShowsTheAddressOfTheServer() throws Exception {
        try (AppSession s = new AppSession("device.ip=127.0.0.1")) {
            Bitmap qr = shownBitmap(s.front());
            // The code is drawn without a quiet zone; the reader gets one.
            int w = qr.getWidth() + 40, h = qr.getHeight() + 40;
            int[] pixels = new int[w * h];
            // Opaque white fills the whole area first, so the border stays white.
            Arrays.fill(pixels, 0xffffffff);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    // Pixel (x, y) of the code goes to (x + 20, y + 20) in the row-major array of
                    // width w.
                    pixels[(y + 20) * w + x + 20] = qr.getPixel(x, y);
                }
            }
            // The decoded text must be a JSON object, parsed next.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels)))).getText();
            JSONObject payload = new JSONObject(text);
            // addr holds the device.ip setting and the server port 8930.
            assertEquals("[\"127.0.0.1\",8930]", payload.getJSONArray("addr").toString());
            assertEquals("[320,470]", payload.getJSONArray("resolution").toString());
            // _o is the negation of half the resolution: 320 / 2 = 160 and 470 / 2 = 235.
            assertEquals("[-160,-235]", payload.getJSONArray("_o").toString());
            // _d must be four digits, a dot and two digits.
            assertTrue(payload.getString("_d").matches("\\d{4}\\.\\d\\d"));
            // The text under the code shows the quoted Wi-Fi name, then the IP address.
            assertEquals("\"TestNet\" 127.0.0.1",
                    ((TextView) s.front().findViewById(R.id.ip_text)).getText().toString());
        }
    }

    @Test
    public void authAnswersTheHashOfSecretAndChallenge() throws Exception {
        try (AppSession s = new AppSession()) {
            JSONObject reply = s.call("{'command':'auth','parameters':{'challenge':'c4ll3nge'}}");
            // The expected response is the SHA-256 of the app's secret followed directly by the
            // challenge, hashed as UTF-8.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest("AUTH_SECRET_PLACEHOLDERc4ll3nge".getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps leading zeros, so the 32-byte digest always gives 64 lower-case hex
                // characters.
                hex.append(String.format("%02x", b));
            }
            assertEquals(hex.toString(), reply.getJSONObject("payload").getString("response"));
        }
    }

    @Test
    public void getInfoListsTheRegisteredTestsAndTheDevice() throws Exception {
        try (AppSession s = new AppSession()) {
            JSONObject params = s.call("{'command':'get_info'}").getJSONObject("parameters");
            JSONArray tests = params.getJSONArray("test_cases");
            // One test_cases entry per registered name, and some well-known names must appear in
            // quotes.
            assertEquals(((MainActivity) s.front()).TEST_CASE_NAMES.keySet().size(), tests.length());
            for (String name : new String[] {"qr", "os_version", "button", "bluetooth", "wifi"}) {
                assertTrue(name, tests.toString().contains("\"" + name + "\""));
            }
            // Device details come from the default device: its marketing name, a battery level of
            // 80, the app version and the IMEI.
            assertEquals("Pixel 7", params.getString("marketing_name"));
            assertEquals(80, params.getJSONObject("battery_info").getInt("level"));
            assertEquals("1.27.236", params.getString("version"));
            assertEquals("356938035643809", params.getString("imei"));
        }
    }

    @Test
    public void unknownTestCaseToastsAndCommandsGoOn() throws Exception {
        try (AppSession s = new AppSession()) {
            // An unknown name brings no screen change and no reply, so the device runs until a
            // toast has appeared.
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'warp_drive'}}",
                    () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Test case warp_drive not found", ShadowToast.getTextOfLatestToast());
            // The server still answers commands after the unknown name.
            assertTrue(s.call("{'command':'get_info'}").has("parameters"));
        }
    }

    @Test
    public void endSuiteScreenShowsTheResult() throws Exception {
        try (AppSession s = new AppSession()) {
            s.call("{'command':'end_suite_screen','parameters':{'result':'pass'}}");
            // end_suite_screen brings SuiteFinishedActivity to the front with the given result.
            assertTrue(s.host.until(() -> s.front() instanceof SuiteFinishedActivity, 5000));
            TextView result = s.front().findViewById(R.id.result);
            assertEquals("pass", result.getText().toString());
            // A pass result gets the background color 0xff00c800.
            assertEquals(0xff00c800, ((ColorDrawable) result.getBackground()).getColor());
            // The reset button goes back to the main screen.
            s.front().findViewById(R.id.reset_end_suite).performClick();
            assertTrue(s.host.until(() -> s.front() instanceof MainActivity, 5000));
        }
    }

    @Test
    public void terminateLetsTheNextControllerConnect() throws Exception {
        try (AppSession s = new AppSession()) {
            // The reply to terminate_connection has no payload.
            assertFalse(s.terminate("{}").has("payload"));
            // Without a controller the screensaver counts down again, once a second.
            s.host.run(3000);
            String countdown = ((TextView) s.front().findViewById(R.id.screensaver_timer)).getText().toString();
            // Strips the fixed prefix and parses the seconds left; after 3 s of running, the count
            // must still be at least 117.
            assertTrue(countdown, Integer.parseInt(countdown.replace("Screensaver disabled for: ", "")) >= 117);
            // A new controller connects and its auth is answered.
            s.reconnect();
            assertTrue(s.call("{'command':'auth','parameters':{'challenge':'x'}}").has("payload"));
        }
    }

    @Test
    public void terminateWithFactoryResetWipesTheDeviceOwner() throws Exception {
        try (AppSession s = new AppSession("device.owner=true")) {
            // With factory_reset and device ownership, the device is wiped; exactly one wipe call
            // is expected.
            s.terminate("{'factory_reset':true}");
            DevicePolicyManager dpm = s.app().getSystemService(DevicePolicyManager.class);
            assertTrue(s.host.until(() -> shadowOf(dpm).getWipeCalledTimes() == 1, 5000));
        }
    }

    @Test
    public void terminateWithEndSuiteScreenShowsAFailInRed() throws Exception {
        try (AppSession s = new AppSession()) {
            // end_suite_screen together with a fail result shows the end screen.
            s.terminate("{'factory_reset':false,'end_suite_screen':true,'result':'fail'}");
            assertTrue(s.host.until(() -> s.front() instanceof SuiteFinishedActivity, 5000));
            TextView result = s.front().findViewById(R.id.result);
            assertEquals("fail", result.getText().toString());
            // A fail result gets the background 0xffc80000, the red in the test's name.
            assertEquals(0xffc80000, ((ColorDrawable) result.getBackground()).getColor());
        }
    }

    @Test
    public void qrTestShowsTheSameCodeAndStopReturnsToTheMainScreen() throws Exception {
        try (AppSession s = new AppSession()) {
            Bitmap qr = shownBitmap(s.front());
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'qr'}}",
                    () -> s.front() instanceof QRCodeActivity);
            // The QR test case shows the same Bitmap object as the main screen, not a newly drawn
            // one.
            assertSame(qr, shownBitmap(s.front()));
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            // After the stop the server still answers get_info.
            assertTrue(s.call("{'command':'get_info'}").has("parameters"));
        }
    }
}
