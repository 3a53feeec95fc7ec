/*
 * Each test opens an AppSession, which try-with-resources closes at the end, and starts one named
 * test case through a JSON command. It then plays device input as event strings such as "key
 * HOME", "touch 50 100" or "screen off", and checks the JSON replies that the controller commands
 * return. The three helpers build the command text with single quotes, which org.json's lenient
 * parser accepts. Constructor arguments such as "device.owner=true" or "device.brand=samsung"
 * change the simulated device for a single test.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.weldavia.androidtester.testcase.BullseyeActivity;
import com.weldavia.androidtester.testcase.ButtonActivity;
import com.weldavia.androidtester.testcase.CapacitiveButtonActivity;
import com.weldavia.androidtester.testcase.ForceActivity;
import com.weldavia.androidtester.testcase.TouchGridActivity;
import com.weldavia.androidtester.testcase.TouchIDActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPowerManager;

/** Touch, key and fingerprint test cases, driven from the controller with the device's input. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    /**
     * Sends start_test_case with the given name inserted as is, so a name must contain no quote.
     * The lambda passed with it holds once the front activity is an instance of the expected
     * screen class.
     */
    private static void start(AppSession s, String name, Class<?> screen) throws Exception {
        s.send("{'command':'start_test_case','parameters':{'test_case_name':'" + name + "'}}",
                () -> screen.isInstance(s.front()));
    }

    /**
     * Returns only the reply's "payload" object. getJSONObject throws JSONException when the reply
     * has none, and that fails the test.
     */
    private static JSONObject payload(AppSession s, String command) throws Exception {
        return s.call("{'command':'" + command + "'}").getJSONObject("payload");
    }

    /**
     * Returns the whole reply. Tests read the echoed "parameters" from it or check that the reply
     * has none.
     */
    private static JSONObject select(AppSession s, String parameters) throws Exception {
        return s.call("{'command':'select_resource','parameters':" + parameters + "}");
    }

    @Test
    public void buttonCountsPressesAndReportsFocusAndDisplay() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "button", ButtonActivity.class);
            // Of these five key events, the expected count below is 3.
            for (String key : new String[] {"VOLUME_UP", "25", "HOME", "POWER", "CAMERA"}) {
                s.event("key " + key);
            }
            JSONObject data = payload(s, "get_data");
            assertEquals(3, data.getInt("count"));
            assertEquals(1, data.getInt("focus_gained"));
            assertEquals(0, data.getInt("focus_lost"));
            assertTrue(data.getBoolean("display_state"));
            // A second get_data right after the first reads 0, so reporting the data resets the
            // count.
            assertEquals(0, payload(s, "get_data").getInt("count"));
            // The summary is focus_gained and focus_lost joined with a comma: 1 and 0 from the
            // get_data above give "1,0".
            assertEquals("1,0", payload(s, "get_focus_change_summary").getString("focus_change_summary"));
            s.event("screen off");
            assertEquals("OFF", payload(s, "get_display_state").getString("display_state"));
            s.event("screen on");
            assertEquals("ON", payload(s, "get_display_state").getString("display_state"));
            assertEquals("prevent_dialogs_off", select(s, "{'id':'prevent_dialogs_off'}")
                    .getJSONObject("parameters").getString("id"));
            // Without device owner, lock_screen replies with no parameters. The device-owner test
            // below shows the same id echoed back.
            assertFalse(select(s, "{'id':'lock_screen'}").has("parameters"));
        }
    }

    @Test
    public void buttonAsDeviceOwnerPinsAndLocksTheScreen() throws Exception {
        try (AppSession s = new AppSession("device.owner=true")) {
            start(s, "button", ButtonActivity.class);
            ActivityManager am = s.front().getSystemService(ActivityManager.class);
            assertEquals("pin_screen_on", select(s, "{'id':'pin_screen_on'}").getJSONObject("parameters").getString("id"));
            // Pinning enters LOCKED lock-task mode and pin_screen_off returns it to NONE. This
            // works here because the session was built with device.owner=true.
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
            select(s, "{'id':'pin_screen_off'}");
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
            assertEquals("lock_screen", select(s, "{'id':'lock_screen'}").getJSONObject("parameters").getString("id"));
            assertTrue(s.app().getSystemService(KeyguardManager.class).isKeyguardLocked());
        }
    }

    @Test
    public void buttonReadsCommandsAgainAfterContinueAndScreenOffOn() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "button", ButtonActivity.class);
            s.call("{'command':'continue_test'}");
            s.host.run(500); // the person presses power a moment after the reply
            s.event("screen off");
            s.event("screen on");
            s.event("key VOLUME_DOWN");
            // The volume key after continue_test and a screen off/on cycle still counts (1), so
            // the test case keeps reading commands and input.
            assertEquals(1, payload(s, "get_data").getInt("count"));
        }
    }

    @Test
    public void buttonBringsItselfBackInFrontWhenASystemDialogTakesFocus() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "button", ButtonActivity.class);
            assertEquals("1,0", payload(s, "get_focus_change_summary").getString("focus_change_summary"));
            s.event("dialog");
            // Waits up to 5000 ms until no started activity is pending and ButtonActivity is in
            // front again. until returns whether that happened.
            assertTrue(s.host.until(() -> shadowOf(s.app()).peekNextStartedActivity() == null
                    && s.front() instanceof ButtonActivity, 5000));
            // "2,1": the dialog took focus once (1 lost), and the activity gained it back (2
            // gained, counting the first).
            assertEquals("2,1", payload(s, "get_focus_change_summary").getString("focus_change_summary"));
            s.event("key VOLUME_UP");
            assertEquals(1, payload(s, "get_data").getInt("count"));
        }
    }

    @Test
    public void capacitiveButtonContinueTakesAndReleasesTheWakeLock() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "capacitive_button", CapacitiveButtonActivity.class);
            // The wake lock made most recently, when the test case started. The first
            // continue_test acquires it and the second releases it.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            s.call("{'command':'continue_test'}");
            assertTrue(lock.isHeld());
            s.call("{'command':'continue_test'}");
            assertFalse(lock.isHeld());
        }
    }

    @Test
    public void touchGridReportsUntouchedCellsAndRawTouches() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "touch", TouchGridActivity.class);
            // The grid is 12 rows by 6 columns until select_resource changes it.
            assertEquals("{\"rows\":12,\"columns\":6}", payload(s, "get_config").toString());
            assertEquals("{\"id\":\"grid\",\"rows\":2,\"columns\":3}",
                    select(s, "{'id':'grid','rows':2,'columns':3}").getJSONObject("parameters").toString());
            assertEquals("{\"rows\":2,\"columns\":3}", payload(s, "get_config").toString());
            // The 320x470 screen in 2 rows of 235 and 3 columns of 107, 107 and 106 pixels.
            s.event("touch 50 100");
            s.event("touch 260 400");
            JSONObject data = payload(s, "get_data");
            // 2 rows × 3 columns = 6 cells, and the two touches cover 2 of them, so 4 fail.
            // (50,100) falls in column 0 (0–106), row 0 (0–234); (260,400) falls in column 2
            // (214–319), row 1 (235–469).
            assertEquals(4, data.getInt("failed"));
            // The untouched cells as [column,row]: (1,0), (2,0), (0,1) and (1,1). The touched
            // cells (0,0) and (2,1) are missing.
            assertEquals("[[1,0],[2,0],[0,1],[1,1]]", data.getJSONArray("coordinates").toString());
            // Each touch appears twice, once per recorded event, as in the force test below.
            assertEquals("[[50,100],[50,100],[260,400],[260,400]]", data.getJSONArray("raw_touch_data").toString());
        }
    }

    /** The circle that the bullseye view draws, as "x,y,radius", or "none". */
    private static String circle(AppSession s) {
        // Draws the first child of the content view onto a new canvas, then reads the circles that
        // Robolectric's canvas shadow recorded. Only the first circle is reported, with its values
        // cut to int.
        Canvas canvas = new Canvas();
        ((ViewGroup) s.front().findViewById(android.R.id.content)).getChildAt(0).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        if (!drawn.hasDrawnCircle()) {
            return "none";
        }
        ShadowCanvas.CirclePaintHistoryEvent c = drawn.getDrawnCircle(0);
        return (int) c.centerX + "," + (int) c.centerY + "," + (int) c.radius;
    }

    @Test
    public void bullseyeDrawsTheCircleWhereAskedAndTouchedAndContinueHidesIt() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "bullseye", BullseyeActivity.class);
            String target = "{'id':'target','auto':true,'coordinates':{'x':100,'y':200,'size':30}}";
            // The echoed parameters must equal the request itself. Both sides are the same text
            // parsed once quotes are made double, so their toString output matches.
            assertEquals(new JSONObject(target.replace('\'', '"')).toString(),
                    select(s, target).getJSONObject("parameters").toString());
            assertEquals("100,200,30", circle(s));
            // With auto on, a touch moves the circle there and keeps the radius of 30.
            s.event("touch 250 400");
            assertEquals("250,400,30", circle(s));
            assertFalse(select(s, "{'id':'target','auto':false}").getJSONObject("parameters").getBoolean("auto"));
            s.event("touch 20 40");
            // With auto off, the touch at (20,40) leaves the circle where it was.
            assertEquals("250,400,30", circle(s));
            s.call("{'command':'continue_test'}");
            // continue_test removes the circle, so the view draws none.
            assertEquals("none", circle(s));
        }
    }

    @Test
    public void forceReportsEachTouchWithItsPressureAndClearsThem() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "force", ForceActivity.class);
            // The third number is the touch pressure, reported back with each recorded event.
            s.event("touch 40 60 0.25");
            s.event("touch 200 300 0.75");
            // A touch is a down and an up, both recorded.
            assertEquals("[[40,60,0.25],[40,60,0.25],[200,300,0.75],[200,300,0.75]]",
                    payload(s, "get_data").getJSONArray("data").toString());
            // Reading the data clears it, so a second get_data returns an empty list.
            assertEquals("[]", payload(s, "get_data").getJSONArray("data").toString());
        }
    }

    @Test
    public void fingerprintReportsTheSensor() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "fingerprint", TouchIDActivity.class);
            // On the default device the sensor is reported as present.
            assertTrue(payload(s, "get_data").getBoolean("data"));
        }
    }

    @Test
    public void fingerprintIsFalseOnADeviceWithoutTheSensor() throws Exception {
        try (AppSession s = new AppSession("device.fingerprint=false")) {
            start(s, "fingerprint", TouchIDActivity.class);
            assertFalse(payload(s, "get_data").getBoolean("data"));
        }
    }

    @Test
    public void fingerprintOnSamsungAnswersThroughSpass() throws Exception {
        try (AppSession s = new AppSession("device.brand=samsung")) {
            start(s, "fingerprint", TouchIDActivity.class);
            // With brand samsung the reply is still true.
            assertTrue(payload(s, "get_data").getBoolean("data"));
        }
    }
}
