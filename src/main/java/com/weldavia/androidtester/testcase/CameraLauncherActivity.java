package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.Constants;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraLauncherActivity extends TestCaseActivity {
    ArrayList<String> imageFilenames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A result from CameraActivity is installed with setIntent before onResume runs. A return
        // therefore keeps the collected filenames and does not start another receive loop.
        if (!isReturningFromCamera(getIntent())) {
            imageFilenames = new ArrayList<String>();
            receiveIfIntentGiven();
        }
    }

    @Override
    protected void startTest(JSONObject message) {
        // We currently do not test camera delay yet, so this is unused
    }

    @Override
    protected void continueTest(String messageId) {
        // We currently do not test camera delay yet, so this is unused
    }

    @Override
    protected void getData(JSONObject message) {
        // These get handlers only resume command processing and send no data reply.
        processCommands();
    }

    @Override
    protected void getFocusChangesSummary(JSONObject message) {
        processCommands();
    }

    @Override
    protected void getDisplayState(JSONObject message) {
        processCommands();
    }

    /**
     * Returns the information of this device's cameras.
     *
     * @param message
     *            get_config message from the PC
     */
    @Override
    protected void getConfig(JSONObject message) {
        // Currently we support just two types of camera, back and front camera
        String cameraType = getIntent().getStringExtra("camera_facing");
        // Any facing other than "back_camera" keeps the front one.
        int facing = CameraCharacteristics.LENS_FACING_FRONT;
        if (cameraType.equals("back_camera")) {
            facing = CameraCharacteristics.LENS_FACING_BACK;
        }

        Map<String, CameraCharacteristics> cameraInfo = getCameraInfo(facing);
        JSONArray cameras = new JSONArray();
        JSONObject camera;

        // Loop through all the found cameras
        for (Map.Entry<String, CameraCharacteristics> pair : cameraInfo.entrySet()) {
            CameraCharacteristics cc = pair.getValue();
            int level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Log.d(TAG, "Camera hardware level is " + String.valueOf(level));

            camera = new JSONObject();
            boolean focusCapable = false;
            boolean manualCapable = false;
            boolean cameraError = false;
            String errorMessage = "";
            float focusDistance = 0;
            // Capabilities are not queried for legacy hardware level cameras
            if (level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                int[] capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                focusDistance = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                // The manual type is reported only when the minimum focus distance is above 0, and
                // that distance is sent as focus_distance.
                if (focusDistance > 0) {
                    for (int i : capabilities) {
                        if (i == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                            manualCapable = true;
                            break;
                        }
                    }
                }
                int[] modes = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                for (int i : modes) {
                    if (i == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                        focusCapable = true;
                        break;
                    }
                }
            }

            Log.d(TAG, "Manual capability: " + String.valueOf(manualCapable));
            Log.d(TAG, "Focus capability: " + String.valueOf(focusCapable));

            camera = putToJson(camera, "id", pair.getKey());

            if (cameraError) {
                camera = putToJson(camera, "camera_error", errorMessage);
            } else if (manualCapable) {
                camera = putToJson(camera, "type", "manual");
                camera = putToJson(camera, "focus_distance", focusDistance);
            } else if (focusCapable) {
                camera = putToJson(camera, "type", "auto");
            } else {
                camera = putToJson(camera, "type", "fixed");
            }
            cameras.put(camera);
        }
        JSONObject payload = new JSONObject();
        payload = putToJson(payload, "cameras", cameras);
        String messageId = String.valueOf(getFromJson(message, "id"));
        JSONObject reply = getReplyWithPayload(messageId, payload);

        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }

    /**
     * Saves the camera parameters and start the camera activity.
     *
     * @param message
     *            select_resource message from the PC
     */
    @Override
    protected void selectResource(JSONObject message) {
        startCameraTest(message);
    }

    /**
     * Starts the camera test activity with the saved parameters
     *
     * @param message parameters for the camera
     */
    private void startCameraTest(JSONObject message) {
        Intent cameraTestActivity = new Intent(this, CameraActivity.class);
        cameraTestActivity.putExtra("camera_parameters", message.toString());
        // onActivityResult matches request code 103. Results with any other request code are
        // ignored.
        startActivityForResult(cameraTestActivity, Constants.CAMERA_RESULT_REQUEST);
    }

    private boolean isReturningFromCamera(Intent intent) {
        if (intent == null)
            return false;
        return intent.hasExtra("camera_result_intent");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Installed first so that the following onResume sees camera_result_intent through
        // getIntent.
        setIntent(intent);
        JSONObject msg = null;
        // Check which request we're responding to
        if (requestCode == Constants.CAMERA_RESULT_REQUEST) {
            // 122 stops the test, 121 hands a new test on to MainActivity and 123 reports a camera
            // error. None reaches the filename or result-code handling below.
            if (resultCode == Constants.STOP_TEST_RESULT_CODE) {
                stopTest();
                return;
            } else if (resultCode == Constants.START_TEST_RESULT_CODE) {
                setResult(Constants.START_TEST_RESULT_CODE, intent);
                finish();
                return;
            } else if (resultCode == Constants.RESULT_ERROR) {
                Log.d(TAG, "Camera test ended on error");
                if (isReturningFromCamera(intent)) {
                    try {
                        msg = new JSONObject(intent.getStringExtra("camera_result_intent"));
                    } catch (JSONException e) {
                        Log.e(TAG, "Unable to parse reply after camera error");
                    }
                    PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(msg));
                } else {
                    finish();
                }
                return;
            }

            // Get the list of imagefilenames if such exists. We expect at least something to be captured,
            // but can't assume this happens.
            if (intent != null && intent.hasExtra("camera_result_image_"))
                imageFilenames.addAll(intent.getStringArrayListExtra("camera_result_image_"));

            try {
                if (intent != null)
                    msg =
                            new JSONObject(
                                    intent.getStringExtra("camera_result_intent"));
            } catch (JSONException e) {
                Log.e("ActivityResult", e.toString());
                e.printStackTrace();
            }

            // Check camera test results
            Log.d(TAG, "Camera test request code is " + String.valueOf(resultCode));
            // 105 starts the camera again with the returned message, 104 sends the images, and
            // other codes do nothing.
            switch (resultCode) {
                case Constants.RESULT_SELECT_RESOURCE:
                    startCameraTest(msg);
                    break;

                case Constants.RESULT_GET_DATA:
                    sendData(msg);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sends images to the tester. This method does not wait for a response if
     * success message is sent. Instead it moves back to receiving more
     * commands.
     *
     * @param message
     *            get_data message from the PC
     */
    private void sendData(JSONObject message) {
        int port = -1;
        try {

            // Only an async request with a port starts a transfer. Otherwise nothing is sent and
            // no new command wait begins. Any exception, such as missing parameters or port, is
            // only logged.
            JSONObject params = message.getJSONObject("parameters");

            if (params != null) {
                if (params.has("async")) {
                    if (params.getBoolean("async")) {
                        port = params.getInt("port");
                        InetAddress ip = ((PythiaApplication) getApplication()).getServer().getClientIP();
                        // Create a new async task to send the data
                        new ImageTransferTask(ip, port).execute();
                        // Wait for new commands from the tester
                        processCommands();
                        Log.d("CameraGetData", "Waiting for new commands");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CameraGetData", "Sending failed");
            Log.e("CameraGetData", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the image files off the main thread and hands their bytes to DataTransferTask for the
     * given ip and port.
     */
    private class ImageTransferTask extends AsyncTask<Void, Void, Void> {
        private InetAddress ip;
        private int port;

        public ImageTransferTask(InetAddress ip, int port){
            this.ip = ip;
            this.port = port;
        }

        @Override
         protected Void doInBackground(Void... voids) {
            // imageFilenames is read when the task runs, not when it is created. The bytes are
            // then sent on a separate thread.
            ArrayList<byte[]> data = readFiles(imageFilenames);
            new Thread(new CommunicationActivity.DataTransferTask(data, port, ip)).start();
            return null;
        }
    }
}
