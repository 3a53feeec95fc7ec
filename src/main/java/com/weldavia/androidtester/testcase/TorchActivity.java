/*
 * Turns on a camera's torch when asked and reports which cameras have a flash. selectResource
 * reads the message id and the requested camera id. From API 23 it uses CameraManager torch mode
 * and lets a FlashCallback send the reply once the torch is on. On older releases it opens the
 * legacy Camera, sets torch flash mode and starts a preview before replying. cameraId and mCam
 * keep what cleanup later needs to switch the same torch off. getConfig answers with the ids from
 * getCameraFlashIds.
 */
package com.weldavia.androidtester.testcase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorchActivity extends TestCaseActivity {
    /**
     * Obtained in onCreate; only used on API 23 and up.
     */
    private CameraManager mCameraManager = null;
    /**
     * Set only by the legacy path; setFlashOffDeprecated does nothing while it is null.
     */
    private Camera mCam = null;
    private String cameraId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_layout);

        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    /**
     * Select which resource we should use
     *
     * @param message The received message
     */
    @Override
    protected void selectResource(JSONObject message) {
        // An unknown id passed to setTorchMode and a non-numeric id in Integer.parseInt
        // (NumberFormatException is a subclass) both land in this catch, which logs and sends no
        // reply.
        try {
            String messageId = String.valueOf(getFromJson(message, "id"));
            JSONObject jsonParams = (JSONObject) getFromJson(message, "parameters");
            // String.valueOf turns a numeric id such as 0 into "0", as both CameraManager and
            // parseInt take strings.
            String camId = String.valueOf(getFromJson(jsonParams, "id"));

            // CameraManager.setTorchMode exists only from API 23, so older devices take the legacy
            // Camera route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setFlashOn(camId, messageId);
            } else {
                setFlashOnDeprecated(camId, messageId);
            }
        } catch (IllegalArgumentException e) {
            Log.e("TorchActivity", "Bad flash id");
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setFlashOn(String camId, String messageId) {
        // The reply is sent from the callback once the torch reports on, not from here. The
        // callback is registered before setTorchMode so that change is observed, and a null
        // handler means callbacks run on this thread's looper. If the torch cannot be set, the
        // reply is sent here without "parameters".
        FlashCallback flashCallback = new FlashCallback(messageId, camId);
        mCameraManager.registerTorchCallback(flashCallback, null);
        try {
            mCameraManager.setTorchMode(camId, true);
        } catch (CameraAccessException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            mCameraManager.unregisterTorchCallback(flashCallback);
            PythiaApplication.threadExecutor.execute(new SendMessageRunnable(getReplyMessage(messageId), 1000, true));
        }
        // Stored even when setTorchMode failed; cleanup passes it back to setTorchMode to switch
        // this camera off.
        cameraId = camId;
    }


    /**
     * Clears the flash mode, then stops the preview and releases the camera that
     * setFlashOnDeprecated opened.
     */
    private void setFlashOffDeprecated() {
        if (mCam != null) {
            Camera.Parameters p = mCam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCam.setParameters(p);
            mCam.stopPreview();
            mCam.release();
        }
    }

    /**
     * camId must be a numeric camera index, so "0" opens the first camera. A reply is always sent,
     * but "parameters" with the id is added only when setPreviewTexture does not throw.
     */
    private void setFlashOnDeprecated(String camId, String messageId) {
        Log.d(TAG, "Set flash on deprecated");
        mCam = Camera.open(Integer.parseInt(camId));
        Camera.Parameters p = mCam.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCam.setParameters(p);
        JSONObject reply = getReplyMessage(messageId);
        try {
            // The legacy camera is given a SurfaceTexture as its preview target, so startPreview
            // can run without any visible view.
            mCam.setPreviewTexture(new SurfaceTexture(0));
            mCam.startPreview();
            JSONObject parameters = new JSONObject();
            parameters = putToJson(parameters, "id", camId);
            reply = putToJson(reply, "parameters", parameters);
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply, 1000, true));
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {
        try {
            Log.d(TAG, "Turning torch off");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(cameraId, false);
            } else {
                setFlashOffDeprecated();
            }
        } catch (CameraAccessException e) {
            Log.e("TorchActivity", "Unable to get json");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Other exception when ending test");
            e.printStackTrace();
        }
        return super.cleanup(resultIntent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class FlashCallback extends CameraManager.TorchCallback {

        /**
         * Set to null after the one reply, so the null check in onTorchModeChanged stops any later
         * reply.
         */
        private String messageId = null;
        private String requestedId;

        public FlashCallback(String messageId, String requestedId) {
            this.messageId = messageId;
            this.requestedId = requestedId;
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.d("TorchCallback", String.valueOf(enabled));
            // The callback reports torch changes for every camera; only the requested camera's
            // "on" event is answered. The callback is unregistered after that reply, so later
            // events, including the turn-off, send no other reply.
            if (messageId != null && cameraId.equals(requestedId)) {
                JSONObject reply = getReplyMessage(messageId);
                if (enabled) {
                    JSONObject parameters = new JSONObject();
                    parameters = putToJson(parameters, "id", cameraId);
                    reply = putToJson(reply, "parameters", parameters);
                    PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply, 1000, true));
                    messageId = null;
                    mCameraManager.unregisterTorchCallback(this);
                }
            }

        }
    }

    @Override
    protected void getConfig(JSONObject message) {
        ArrayList<String> flashIds = getCameraFlashIds();

        JSONObject payload = new JSONObject();
        payload = putToJson(payload, "ids", new JSONArray(flashIds));

        JSONObject reply = getReplyWithPayload(String.valueOf(getFromJson(message, "id")), payload);
        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply));
    }
}
