/*
 * Feeds simulated sensor readings and screen events to the app through AppSession and checks what
 * each sensor test case returns from get_data and how it holds its sensor listeners. Readings
 * arrive as "sensor <name> <values>" events, with an optional accuracy. The helpers use
 * Robolectric's sensor manager shadow to count the listeners on the default sensor of a type. With
 * that count a test can check that the sensor is released while the screen is off, registered
 * again when it comes back on, and left with no listener after the case stops. Some tests set up
 * the emulated device through AppSession options such as the proximity range, the brand or the
 * list of sensors present.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldavia.androidtester.testcase.CalibrationActivity;
import com.weldavia.androidtester.testcase.LightActivity;
import com.weldavia.androidtester.testcase.MotionSensorActivity;
import com.weldavia.androidtester.testcase.PressureSensorActivity;
import com.weldavia.androidtester.testcase.ProximitySensorActivity;
import com.weldavia.androidtester.testcase.heartrate.HeartRateActivity;
import com.weldavia.androidtester.testcase.heartrate.SamsungHeartRateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    // The app registers its tests once every permission is granted; commands wait for that.
    private static void start(AppSession s, String name, Class<?> screen) throws Exception {
        // The condition given to send holds once the front activity is an instance of the expected
        // screen.
        s.send("{'command':'start_test_case','parameters':{'test_case_name':'" + name + "'}}",
                () -> screen.isInstance(s.front()));
    }

    /**
     * Returns the payload of the get_data reply; tests read its data field or arrays keyed by
     * sensor type or channel.
     */
    private static JSONObject data(AppSession s) throws Exception {
        return s.call("{'command':'get_data'}").getJSONObject("payload");
    }

    // The listeners registered on the device's sensor of that type.
    private static int listeners(AppSession s, int type) {
        // Goes over every listener the shadow knows and counts only those registered for this
        // type's default sensor, so listeners on other sensors do not affect the result.
        SensorManager sm = s.app().getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(type);
        int n = 0;
        for (SensorEventListener l : shadowOf(sm).getListeners()) {
            n += shadowOf(sm).hasListener(l, sensor) ? 1 : 0;
        }
        return n;
    }

    // The screen goes off and on again: no listener is left on the sensor while it is off, one
    // while it is on.
    private static void screenOffAndOn(AppSession s, int type) {
        s.event("screen off");
        assertEquals(0, listeners(s, type));
        s.event("screen on");
        assertEquals(1, listeners(s, type));
    }

    // Stopping the test leaves no listener on the sensor.
    private static void stopLeavesNoListener(AppSession s, int type) throws Exception {
        s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
        assertEquals(0, listeners(s, type));
    }

    // light and pressure: -1 before any reading, then the last reading, also after the screen
    // was off.
    private static void lastReading(String test, Class<?> screen, String sensor, int type) throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, test, screen);
            // -1 is the answer before any reading. After two readings only the last one, 987.25,
            // is reported, so readings replace each other rather than collect.
            assertEquals(-1, data(s).getDouble("data"), 0);
            s.event("sensor " + sensor + " 120.5");
            s.event("sensor " + sensor + " 987.25");
            assertEquals(987.25, data(s).getDouble("data"), 0);
            screenOffAndOn(s, type);
            // A reading after the screen came back on replaces the old one, which shows the
            // listener registered again actually delivers.
            s.event("sensor " + sensor + " 15.5");
            assertEquals(15.5, data(s).getDouble("data"), 0);
            stopLeavesNoListener(s, type);
        }
    }

    @Test
    public void lightAnswersTheLastReadingAndLetsTheSensorGo() throws Exception {
        lastReading("light", LightActivity.class, "light", Sensor.TYPE_LIGHT);
    }

    @Test
    public void pressureAnswersTheLastReadingAndLetsTheSensorGo() throws Exception {
        lastReading("pressure", PressureSensorActivity.class, "pressure", Sensor.TYPE_PRESSURE);
    }

    @Test
    public void proximityAnswersNearOrFarAndLetsTheSensorGo() throws Exception {
        // The proximity sensor's maximum range is set to 8 so that both answers can be produced.
        try (AppSession s = new AppSession("device.proximity.range=8")) {
            start(s, "proximity", ProximitySensorActivity.class);
            assertEquals(-1, data(s).getInt("data"));
            // A reading equal to the maximum range, 8, is expected as 0, and a reading below it,
            // 2.5, as 1.
            s.event("sensor proximity 8");
            assertEquals(0, data(s).getInt("data"));
            s.event("sensor proximity 2.5");
            assertEquals(1, data(s).getInt("data"));
            screenOffAndOn(s, Sensor.TYPE_PROXIMITY);
            stopLeavesNoListener(s, Sensor.TYPE_PROXIMITY);
        }
    }

    @Test
    public void motionSensorsAnswerEachTypesReadingsAndStartAgain() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "motion_sensors", MotionSensorActivity.class);
            // The reading sent before the first continue_test is not expected in the data; only
            // the two accelerometer readings after it appear.
            s.event("sensor accelerometer 0.5 1 -9.75");
            s.call("{'command':'continue_test'}");
            s.event("sensor accelerometer 1.5 2.25 -3");
            s.event("sensor accelerometer 4 5 6");
            // Gravity gets a single value and is reported as [9.5,0,0], so short readings are
            // filled out to three values. The five-value rotation vector is cut to its first
            // three.
            s.event("sensor gravity 9.5");
            s.event("sensor rotation_vector 0.25 0.5 0.75 1 2");
            JSONObject d = data(s);
            // Keys are the Sensor.TYPE numbers: 1 accelerometer, 9 gravity, 11 rotation vector. 2,
            // 4 and 10 (magnetic field, gyroscope, linear acceleration) got no readings and answer
            // empty arrays.
            assertEquals("[[1.5,2.25,-3],[4,5,6]]", d.getJSONArray("1").toString());
            assertEquals("[[9.5,0,0]]", d.getJSONArray("9").toString());
            assertEquals("[[0.25,0.5,0.75]]", d.getJSONArray("11").toString());
            for (String empty : new String[] {"2", "4", "10"}) {
                assertEquals("[]", d.getJSONArray(empty).toString());
            }
            // get_data clears what it returned: the next call holds only the newer accelerometer
            // reading, and gravity is empty again.
            s.event("sensor accelerometer 7 8 9");
            d = data(s);
            assertEquals("[[7,8,9]]", d.getJSONArray("1").toString());
            assertEquals("[]", d.getJSONArray("9").toString());
        }
    }

    @Test
    public void motionSensorsBackgroundChangesAgainAfterTheScreenWasOff() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "motion_sensors", MotionSensorActivity.class);
            s.event("screen off");
            s.event("screen on");
            // Lets 300 ms pass on the host after the screen comes back, takes the current
            // background, and expects a different drawable within 2000 ms, so the background
            // cycling has resumed.
            s.host.run(300);
            View view = ((ViewGroup) s.front().findViewById(android.R.id.content)).getChildAt(0);
            Drawable shown = view.getBackground();
            assertTrue(s.host.until(() -> view.getBackground() != shown, 2000));
        }
    }

    @Test
    public void heartRateAnswersTheReadingsOfBothSensors() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "heartrate", HeartRateActivity.class);
            // The reading of 70 comes before the first continue_test and is left out. From then on
            // heart rate and heart beat readings collect in separate arrays.
            s.event("sensor heart_rate 70");
            s.call("{'command':'continue_test'}");
            s.event("sensor heart_rate 72");
            s.event("sensor heart_beat 0.5");
            s.event("sensor heart_rate 75.5");
            JSONObject d = data(s);
            assertEquals("[72,75.5]", d.getJSONArray("heartratedata").toString());
            assertEquals("[0.5]", d.getJSONArray("heartbeatdata").toString());
            // The get_data above emptied both arrays, so only the reading sent after it shows up.
            s.event("sensor heart_beat 0.75");
            d = data(s);
            assertEquals("[]", d.getJSONArray("heartratedata").toString());
            assertEquals("[0.75]", d.getJSONArray("heartbeatdata").toString());
            // After the screen was off, each command still gets its own reply.
            screenOffAndOn(s, Sensor.TYPE_HEART_RATE);
            // Readings sent after a further continue_test are collected as before, and 0.25 alone
            // is expected.
            s.call("{'command':'continue_test'}");
            s.event("sensor heart_beat 0.25");
            assertEquals("[0.25]", data(s).getJSONArray("heartbeatdata").toString());
            stopLeavesNoListener(s, Sensor.TYPE_HEART_RATE);
        }
    }

    @Test
    public void heartRateLeavesOutReadingsOfAccuracyZeroOrMinusOne() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "heartrate", HeartRateActivity.class);
            s.call("{'command':'continue_test'}");
            // Readings with accuracy 0 or -1 are dropped, and only the one with accuracy 1
            // remains.
            s.event("sensor heart_rate 60 accuracy=0");
            s.event("sensor heart_rate 61 accuracy=-1");
            s.event("sensor heart_rate 62 accuracy=1");
            assertEquals("[62]", data(s).getJSONArray("heartratedata").toString());
        }
    }

    @Test
    public void samsungHeartRateAnswersAllFourChannels() throws Exception {
        // With the brand option set, heartrate opens the four-channel heart rate screen instead of
        // the plain one.
        try (AppSession s = new AppSession("device.brand=samsung")) {
            start(s, "heartrate", SamsungHeartRateActivity.class);
            s.call("{'command':'continue_test'}");
            s.event("sensor hrm_ir 1000");
            s.event("sensor hrm_red 2000.5");
            s.event("sensor hrm_blue 3000");
            s.event("sensor hrm_green 4000");
            // The reading sent by type number 65573 is expected in greendata after the hrm_green
            // one, and the listener checks below use that type. The blue reading with accuracy 0
            // is dropped.
            s.event("sensor 65573 4100");
            s.event("sensor hrm_blue 3100 accuracy=0");
            JSONObject d = data(s);
            assertEquals("[1000]", d.getJSONArray("irdata").toString());
            assertEquals("[2000.5]", d.getJSONArray("reddata").toString());
            assertEquals("[3000]", d.getJSONArray("bluedata").toString());
            assertEquals("[4000,4100]", d.getJSONArray("greendata").toString());
            // A second get_data straight after the first finds greendata already emptied.
            assertEquals("[]", data(s).getJSONArray("greendata").toString());
            screenOffAndOn(s, 65573);
            stopLeavesNoListener(s, 65573);
        }
    }

    @Test
    public void heartRateIsNotRegisteredWithoutHeartSensors() throws Exception {
        // Only light and accelerometer are present, so get_info is expected to list light and none
        // of the cases whose sensors are missing.
        try (AppSession s = new AppSession("device.sensors=light,accelerometer")) {
            String tests = s.call("{'command':'get_info'}").getJSONObject("parameters")
                    .getJSONArray("test_cases").toString();
            assertTrue(tests.contains("\"light\""));
            for (String absent : new String[] {"heartrate", "proximity", "pressure"}) {
                assertFalse(absent, tests.contains("\"" + absent + "\""));
            }
        }
    }

    @Test
    public void calibrationShowsTheMedianOfTheLastMagnetometerReadings() throws Exception {
        try (AppSession s = new AppSession()) {
            // The calibration screen is opened directly with a start event, not through
            // start_test_case.
            s.event("start CalibrationActivity");
            assertTrue(s.front() instanceof CalibrationActivity);
            // 20 readings: the first five leave the window of fifteen.
            for (int i = 1; i <= 20; i++) {
                // Reading i is (i, 100 − 2i, −i for even i or 1000 for odd i).
                s.event("sensor magnetic_field " + i + " " + (100 - 2 * i) + " " + (i % 2 == 0 ? -i : 1000));
            }
            // Over readings 6 to 20 the median of the first values is 13 and of the second is 74.
            // The third values sort to eight negatives from -20 to -6 and then seven 1000s, so the
            // eighth of fifteen is -6.
            assertEquals("13.0", ((TextView) s.front().findViewById(R.id.azimuth_text)).getText().toString());
            assertEquals("74.0", ((TextView) s.front().findViewById(R.id.pitch_text)).getText().toString());
            assertEquals("-6.0", ((TextView) s.front().findViewById(R.id.roll_text)).getText().toString());
            screenOffAndOn(s, Sensor.TYPE_MAGNETIC_FIELD);
            // Reading 21 pushes out reading 6, so the first values run from 7 to 21 and their
            // median becomes 14; the window kept its readings while the screen was off.
            s.event("sensor magnetic_field 21 58 1000");
            assertEquals("14.0", ((TextView) s.front().findViewById(R.id.azimuth_text)).getText().toString());
            // Finishing the screen must release both the magnetometer and the accelerometer
            // listeners once MainActivity is back in front.
            s.front().finish();
            assertTrue(s.host.until(() -> s.front() instanceof MainActivity, 5000));
            assertEquals(0, listeners(s, Sensor.TYPE_MAGNETIC_FIELD) + listeners(s, Sensor.TYPE_ACCELEROMETER));
        }
    }
}
