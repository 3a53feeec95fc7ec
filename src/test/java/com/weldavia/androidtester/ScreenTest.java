/*
 * Drives the app through an AppSession with JSON commands and simulated device events, then checks
 * what the display, grid, backlight and led test screens show or change on the emulated device.
 * Each test opens its session in try-with-resources, so the session is closed even when an
 * assertion fails. The start and select helpers build the command strings for start_test_case and
 * select_resource. A case must be started and its activity be in front before select_resource or
 * continue_test is sent, and stop_test_case has to bring MainActivity back before another case
 * starts.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldavia.androidtester.testcase.BacklightActivity;
import com.weldavia.androidtester.testcase.CheckerboardActivity;
import com.weldavia.androidtester.testcase.LedActivity;
import com.weldavia.androidtester.testcase.display.DisplayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/** The screen tests: display, grid, backlight and led. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Sends start_test_case for the named case and gives send a condition that holds once the
     * front activity is an instance of the expected screen class.
     */
    private static void start(AppSession s, String test, Class<?> screen) throws Exception {
        s.send("{'command':'start_test_case','parameters':{'test_case_name':'" + test + "'}}", () -> screen.isInstance(s.front()));
    }

    /**
     * Wraps the given JSON object text as the parameters of select_resource and returns call's
     * reply; the tests read the echoed id back from its parameters.
     */
    private static JSONObject select(AppSession s, String parameters) throws Exception {
        return s.call("{'command':'select_resource','parameters':" + parameters + "}");
    }

    @Test
    public void displayStepsThroughTheColoursAndDrawsTheDefects() throws Exception {
        try (AppSession s = new AppSession()) {
            // Starts display with two defects: a rect from (10,20) to (110,60) and a blemish from
            // (100,200) to (140,260). The draw checks below expect the first as a drawn rectangle
            // and the second as a drawn oval with the same corners.
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'display','defects':["
                    + "{'type':'rect','topleftx':10,'toplefty':20,'bottomrightx':110,'bottomrighty':60,'rotation':0},"
                    + "{'type':'blemish','topleftx':100,'toplefty':200,'bottomrightx':140,'bottomrighty':260}]}}",
                    () -> s.front() instanceof DisplayActivity);
            // The test screen is the first child of the content frame, and its background is
            // expected to be a BitmapDrawable whose pixel (0,0) gives the colour shown.
            View screen = ((ViewGroup) s.front().findViewById(android.R.id.content)).getChildAt(0);
            // Each continue shows the next colour.
            int[] colours = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN};
            for (int i = 0; i < colours.length; i++) {
                // The first colour is checked without a continue, so three continues cover the
                // four colours.
                if (i > 0) {
                    s.call("{'command':'continue_test'}");
                }
                assertEquals(colours[i], ((BitmapDrawable) screen.getBackground()).getBitmap().getPixel(0, 0));
            }
            // The view draws into a bitmap-backed canvas whose ShadowCanvas records rect and oval
            // calls, so the calls can be counted and their shapes compared.
            Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
            screen.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            // Exactly one rectangle and one oval are expected, so any other drawRect or drawOval
            // made by the view would fail these counts.
            assertEquals(1, drawn.getRectPaintHistoryCount());
            assertEquals(new RectF(10, 20, 110, 60), drawn.getDrawnRect(0).rect);
            assertEquals(1, drawn.getOvalPaintHistoryCount());
            assertEquals(new RectF(100, 200, 140, 260), drawn.getDrawnOval(0).oval);
        }
    }

    @Test
    public void displayHandsTheNextTestOnAfterTheScreenWasOffAndOn() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "display", DisplayActivity.class);
            // The screen goes off and on while display runs; stopping it and starting grid
            // afterwards checks that the next case still gets control.
            s.event("screen off");
            s.event("screen on");
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            start(s, "grid", CheckerboardActivity.class);
            // Reading square_size from the grid config shows that the grid case answers; 66 is its
            // value here before any select.
            assertEquals(66, s.call("{'command':'get_config'}").getJSONObject("payload").getInt("square_size"));
        }
    }

    @Test
    public void displayPinsAndUnpinsTheScreenAsDeviceOwner() throws Exception {
        // The session option runs the app as device owner, and the lock task state is then
        // expected as LOCKED rather than PINNED.
        try (AppSession s = new AppSession("device.owner=true")) {
            start(s, "display", DisplayActivity.class);
            ActivityManager am = s.app().getSystemService(ActivityManager.class);
            // pin_screen_off is expected to leave lock task mode and pin_screen_on to enter it;
            // each reply echoes the selected id.
            assertEquals("pin_screen_off", select(s, "{'id':'pin_screen_off'}").getJSONObject("parameters").getString("id"));
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
            assertEquals("pin_screen_on", select(s, "{'id':'pin_screen_on'}").getJSONObject("parameters").getString("id"));
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        }
    }

    @Test
    public void gridRebuildsTheCheckerboardAndReportsItsRowsAndColumns() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "grid", CheckerboardActivity.class);
            // The default grid on this portrait screen: 16 rows of 11 squares.
            JSONObject initial = s.call("{'command':'get_config'}").getJSONObject("payload");
            assertEquals(16, initial.getInt("rows"));
            assertEquals(11, initial.getInt("columns"));
            // Selects a grid of 4 rows and 6 columns of 50 pixel squares. The layout then holds
            // one child per row and one grandchild per square and is sized columns times size by
            // rows times size: 6 × 50 = 300 wide and 4 × 50 = 200 high.
            assertEquals("grid", select(s, "{'id':'grid','rows':4,'columns':6,'size':50}")
                    .getJSONObject("parameters").getString("id"));
            LinearLayout grid = s.front().findViewById(R.id.activity_checkerboard);
            assertEquals(4, grid.getChildCount());
            assertEquals(6, ((ViewGroup) grid.getChildAt(0)).getChildCount());
            assertEquals(300, grid.getLayoutParams().width);
            assertEquals(200, grid.getLayoutParams().height);
            View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
            // The top left square is expected to be black, which fixes where the checker pattern
            // starts.
            assertEquals(Color.BLACK, ((ColorDrawable) first.getBackground()).getColor());
            // After the select, get_config reports the selected size, rows and columns instead of
            // the defaults.
            JSONObject config = s.call("{'command':'get_config'}").getJSONObject("payload");
            assertEquals(50, config.getInt("square_size"));
            assertEquals(4, config.getInt("rows"));
            assertEquals(6, config.getInt("columns"));
        }
    }

    @Test
    public void backlightSetsTheWindowBrightnessInPercent() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "backlight", BacklightActivity.class);
            // Backlight starts at full brightness, 1.0 in the window attributes.
            assertEquals(1f, s.front().getWindow().getAttributes().screenBrightness, 0f);
            // Brightness is given in percent and stored as a fraction: 37.5 becomes 0.375, checked
            // to within 1e-6.
            assertEquals("backlight", select(s, "{'id':'backlight','brightness':37.5}")
                    .getJSONObject("parameters").getString("id"));
            assertEquals(0.375f, s.front().getWindow().getAttributes().screenBrightness, 1e-6f);
        }
    }

    @Test
    public void ledPostsTheNotificationWithTheLightColour() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "led", LedActivity.class);
            // Asks for a light of red 255, green 128, blue 0.
            assertEquals("notification_led", select(s, "{'id':'notification_led','red':255,'green':128,'blue':0}")
                    .getJSONObject("parameters").getString("id"));
            NotificationManager nm = s.app().getSystemService(NotificationManager.class);
            // The notification is looked up under id 1. Its channel id ends in the three
            // components joined by underscores, so each colour gets its own channel.
            Notification posted = shadowOf(nm).getNotification(1);
            assertEquals("Pythia255_128_0", posted.getChannelId());
            // Both the notification flag and the channel must request lights. The channel colour
            // is expected with alpha 1, the way Color.argb(1, 255, 128, 0) builds it.
            assertTrue((posted.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
            assertTrue(nm.getNotificationChannel("Pythia255_128_0").shouldShowLights());
            assertEquals(Color.argb(1, 255, 128, 0), nm.getNotificationChannel("Pythia255_128_0").getLightColor());
        }
    }

    @Test
    public void ledLocksTheScreenAsDeviceOwner() throws Exception {
        try (AppSession s = new AppSession("device.owner=true")) {
            start(s, "led", LedActivity.class);
            KeyguardManager keyguard = s.app().getSystemService(KeyguardManager.class);
            // The keyguard is unlocked before lock_screen is selected and is reported locked after
            // it, with the session running as device owner.
            assertFalse(keyguard.isKeyguardLocked());
            assertEquals("lock_screen", select(s, "{'id':'lock_screen'}").getJSONObject("parameters").getString("id"));
            assertTrue(keyguard.isKeyguardLocked());
        }
    }
}
