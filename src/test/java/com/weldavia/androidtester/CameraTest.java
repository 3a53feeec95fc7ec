/*
 * Drives the camera and flash test cases end to end through AppSession. Each test starts a test
 * case by command and waits for its launcher screen, then selects cameras by id and checks the
 * replies, the screen in front and the torch state. CameraService.setServiceUp turns the device's
 * camera service off and on, which covers refused selections and a camera lost while a stop is
 * under way. Every session is closed by try-with-resources, which stops a running test case and
 * frees port 8930 for the next test.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.weldavia.androidtester.testcase.CameraActivity;
import com.weldavia.androidtester.testcase.CameraLauncherActivity;
import com.weldavia.androidtester.testcase.CheckerboardActivity;
import com.weldavia.androidtester.testcase.TorchActivity;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import devicehost.CameraService;
import devicehost.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The stand-in device's cameras (stubs/host/devicehost/Camera*.java) through the camera tests. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Sends select_resource for one camera id and returns the id echoed back under parameters. A
     * reply without parameters makes getJSONObject throw, so tests that expect a refused selection
     * call select_resource directly instead of using this helper.
     */
    private static String selectCamera(AppSession s, String id) throws Exception {
        return s.call("{'command':'select_resource','parameters':{'id':'" + id + "'}}")
                .getJSONObject("parameters").getString("id");
    }

    /**
     * Back cameras 0 and 2 are each selected and continued in turn, then one asynchronous get_data
     * must deliver one image per selected camera.
     */
    @Test
    public void backCameraCapturesFromEachSelectedCameraAndSendsTheImages() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'back_camera'}}",
                    () -> s.front() instanceof CameraLauncherActivity);
            // get_config lists the back cameras with their focus type; the manual one also reports
            // a focus distance, and the auto one has none.
            assertEquals("[{\"id\":\"0\",\"type\":\"manual\",\"focus_distance\":10},{\"id\":\"2\",\"type\":\"auto\"}]",
                    s.call("{'command':'get_config'}").getJSONObject("payload").getJSONArray("cameras").toString());
            // The reply comes once the preview has completed a frame.
            assertEquals("0", selectCamera(s, "0"));
            // A successful selection brings CameraActivity to the front.
            assertTrue(s.front() instanceof CameraActivity);
            // The test waits for the continue_test reply before selecting the next camera, so each
            // camera is captured in turn.
            assertTrue(s.call("{'command':'continue_test'}").has("reply_to"));
            assertEquals("2", selectCamera(s, "2"));
            assertTrue(s.call("{'command':'continue_test'}").has("reply_to"));

            // A one-element array lets Controller.listen hand back the ServerSocket it opens on
            // 8931, so the finally block can close it even when the wait fails and leave the port
            // free.
            ServerSocket[] listener = new ServerSocket[1];
            List<byte[]> frames = Controller.listen(8931, listener);
            try {
                // With async and a port, the images are pushed to the listener on 8931 instead of
                // coming in the reply; the device runs until two frames have arrived, one for
                // camera 0 and one for camera 2.
                s.send("{'command':'get_data','parameters':{'async':true,'port':8931}}", () -> frames.size() == 2);
            } finally {
                listener[0].close();
            }
            // Both frames must match the bytes of the JPEG file the device's cameras return, so
            // each capture reaches the listener unchanged and whole.
            byte[] jpeg = Files.readAllBytes(Paths.get("stubs/host/devicehost/placeholder.jpg"));
            assertArrayEquals(jpeg, frames.get(0));
            assertArrayEquals(jpeg, frames.get(1));
            // After sending the images the launcher is in front again.
            assertTrue(s.front() instanceof CameraLauncherActivity);
        }
    }

    @Test
    public void frontCameraIsFixedFocusAndStopReturnsToTheMainScreen() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'front_camera'}}",
                    () -> s.front() instanceof CameraLauncherActivity);
            // The front test case lists only camera 1, whose focus is fixed.
            assertEquals("[{\"id\":\"1\",\"type\":\"fixed\"}]",
                    s.call("{'command':'get_config'}").getJSONObject("payload").getJSONArray("cameras").toString());
            assertEquals("1", selectCamera(s, "1"));
            assertTrue(s.call("{'command':'continue_test'}").has("reply_to"));
            // stop_test_case has no reply, so the device runs until MainActivity is in front.
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            // A get_info reply with parameters shows the server still answers commands after the
            // stop.
            assertTrue(s.call("{'command':'get_info'}").has("parameters"));
        }
    }

    @Test
    public void backCameraRepliesWithoutParametersWhileTheCameraServiceIsDown() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'back_camera'}}",
                    () -> s.front() instanceof CameraLauncherActivity);
            // While the service is down, select_resource is answered without parameters and the
            // launcher stays in front, so the same id can be selected again once the service is
            // back.
            CameraService.setServiceUp(false);
            assertFalse(s.call("{'command':'select_resource','parameters':{'id':'0'}}").has("parameters"));
            assertTrue(s.front() instanceof CameraLauncherActivity);
            CameraService.setServiceUp(true);
            assertEquals("0", selectCamera(s, "0"));
            assertTrue(s.call("{'command':'continue_test'}").has("reply_to"));
        }
    }

    @Test
    public void backCameraDisconnectedAsTheTestStopsReturnsToTheMainScreen() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'back_camera'}}",
                    () -> s.front() instanceof CameraLauncherActivity);
            assertEquals("0", selectCamera(s, "0"));
            // Runs the device for 300 ms so the selected camera is open when the stop arrives.
            s.host.run(300);
            // The camera is disconnected while the stop waits on the main thread.
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Sent straight through the controller rather than with s.send, because s.send would
            // run the device until the stop finished and leave no moment to cut the camera off
            // during it.
            s.controller.send("{\"command\":\"stop_test_case\"}");
            // Polls every 5 ms, for at most 5 s, until the main looper has work queued, that is
            // until the stop has reached the main thread.
            for (long end = System.currentTimeMillis() + 5000; main.isIdle() && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            // The camera service goes down while the stop is pending; the device must still reach
            // MainActivity within 20 s.
            CameraService.setServiceUp(false);
            assertTrue(s.host.until(() -> s.front() instanceof MainActivity, 20000));
        }
    }

    @Test
    public void startTestCaseWhileTheCameraIsOpenStartsTheNewTest() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'back_camera'}}",
                    () -> s.front() instanceof CameraLauncherActivity);
            // The reply is ignored; the camera only has to be open when the next start_test_case
            // comes with no stop in between.
            selectCamera(s, "0");
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'grid'}}",
                    () -> s.front() instanceof CheckerboardActivity);
            // A square_size of 66 comes from the grid test's config, so the new test case, not the
            // camera test, is answering.
            assertEquals(66, s.call("{'command':'get_config'}").getJSONObject("payload").getInt("square_size"));
        }
    }

    @Test
    public void flashListsTheBackCamerasWithFlashAndLightsTheTorchUntilStop() throws Exception {
        try (AppSession s = new AppSession()) {
            s.send("{'command':'start_test_case','parameters':{'test_case_name':'flash'}}",
                    () -> s.front() instanceof TorchActivity);
            // ids holds only back cameras with a flash; here that is camera 0 alone.
            assertEquals("[\"0\"]", s.call("{'command':'get_config'}").getJSONObject("payload")
                    .getJSONArray("ids").toString());
            CameraManager cameras = s.app().getSystemService(CameraManager.class);
            // The torch stays off until a camera is selected.
            assertFalse(shadowOf(cameras).getTorchMode("0"));
            // A torch that cannot be set is answered without parameters.
            CameraService.setServiceUp(false);
            assertFalse(s.call("{'command':'select_resource','parameters':{'id':'0'}}").has("parameters"));
            CameraService.setServiceUp(true);
            // A refused selection must leave the torch off.
            assertFalse(shadowOf(cameras).getTorchMode("0"));
            assertEquals("0", selectCamera(s, "0"));
            // A successful selection turns the torch of camera 0 on.
            assertTrue(shadowOf(cameras).getTorchMode("0"));
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            // Stopping the test case turns the torch off again.
            assertFalse(shadowOf(cameras).getTorchMode("0"));
        }
    }
}
