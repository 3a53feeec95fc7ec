package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.weldavia.androidtester.Constants;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;
import com.weldavia.androidtester.tool.ImageProcessing;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * numCaptures, latestMessage and the capture callback's focusLock together describe the capture
 * sequence started by the latest continueTest, and they are shared between the main flow and the
 * nested callbacks.
 */
public class CameraActivity extends TestCaseActivity {

    /**
     * Passed to ImageReader.newInstance as the most images that may be acquired at once; each
     * acquired Image is closed either on the spot or by SaveFileTask, which keeps the reader from
     * running out.
     */
    private final int imageBufferSize = 10;

    /** The current number of captured images. */
    private int numCaptures = 0;
    /**
     * Id of the continue message being served; it is handed to SaveFileTask when an image is sent,
     * so the reply goes to the message that started that sequence.
     */
    private String latestMessage;

    /**
     * Delay before each retry capture in auto mode; manual and fixed modes retry after 100 ms
     * instead.
     */
    private static final int SLEEP_BETWEEN_CAPTURES_MS = 500;
    /**
     * Manual turns AF off and sets LENS_FOCUS_DISTANCE, auto runs an AF scan on a centred region,
     * and fixed turns AF off and sets no distance. Manual and fixed both go through
     * handleManualFocus.
     */
    private static final int FOCUS_MODE_MANUAL = 0;
    private static final int FOCUS_MODE_AUTO = 1;
    private static final int FOCUS_MODE_FIXED = 2;

    // Camera Configuration
    private int maxCaptures = 8;
    /**
     * Defaults for the capture bounds, replaced by "min" and "max" from the parameters. In auto
     * mode a locked image is sent only once numCaptures exceeds minCaptures, while maxCaptures
     * ends a sequence in every mode; manual and fixed ignore minCaptures.
     */
    private int minCaptures = 3;
    /**
     * Read only when the mode is manual; the presence of "focus_distance" is what switches the
     * mode to manual.
     */
    private float focusDistance = 0;
    /**
     * Auto until the first parameters message; updateParameters sets it again for each parameters
     * object it applies.
     */
    private int focusMode = FOCUS_MODE_AUTO;
    /**
     * Taken from the parameters' "id"; selectResource compares against it to choose between
     * updating in place and handing the message back to the caller.
     */
    protected String mCameraId;


    /** An ArrayList of String instances where each String points to a image saved in private
     * storage. These images are returned all at once in the result intent. */
    private ArrayList<String> imageFilenames;

    /** A JSONObject holding the reply to the select resource message. */
    private JSONObject selectResourceReply;

    private Handler mHandler;

    // Camera variables
    protected CameraDevice mCamera;


    /**
     * mCaptureSurfaces starts with the ImageReader surface alone and gains the preview surfaces
     * when the camera opens, so it doubles as the session's surface list; mPreviewSurfaces holds
     * the SurfaceView surface that preview requests target.
     */
    protected List<Surface> mPreviewSurfaces, mCaptureSurfaces;

    protected CameraManager mCameraManager;
    protected CameraCaptureSession mCaptureSession;
    /**
     * One instance serves every single-shot capture, so its focusLock flag carries from one
     * capture to the next.
     */
    protected CameraCaptureCallback mCaptureCallback;

    protected ImageReader mImageReader;
    protected SurfaceView mSurfaceView;

    /**
     * Rebuilt on each camera opening and on a same-camera selectResource: the preview request runs
     * repeatedly, the focus-trigger request starts a sequence, and the plain capture request is
     * used for every retry.
     */
    protected CaptureRequest mPreviewRequest;
    protected CaptureRequest mCaptureRequestFocusTrigger;
    protected CaptureRequest mCaptureRequest;

    //  A callback for when the camera is setup
    protected class CameraCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice cameraDevice ) {
            // Stored before the requests are built, because each builder calls
            // createCaptureRequest on mCamera.
            mCamera  = cameraDevice;

            mPreviewRequest = buildPreviewRequest(focusMode);
            mCaptureRequestFocusTrigger = buildCaptureRequestFocusTrigger(focusMode, focusDistance);
            mCaptureRequest = buildCaptureRequest(focusMode, focusDistance);
            Log.d("StateCallBack", "Creating a capture session");
            try {
                // On the first opening the capture requests built above target only the
                // ImageReader surface, because the preview surfaces are appended after they are
                // built. Requests rebuilt later in selectResource target both. The session has to
                // list every surface that any request targets, each once, so an opening after the
                // first does not append them again.
                mCaptureSurfaces.removeAll(mPreviewSurfaces);
                mCaptureSurfaces.addAll(mPreviewSurfaces);
                mCamera.createCaptureSession(mCaptureSurfaces,
                        new SessionCallback(), null);
            } catch (CameraAccessException e) {
                Log.e("StateCallBack", e.toString());
                e.printStackTrace();
            }
        }


        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Cleared so that SessionCallback.onConfigured, if it arrives afterwards, does not
            // start the preview.
            mCamera = null;
            Log.d("StateCallback","Camera disconnected");
        }

        // It is called after camera.close
        @Override
        public void onClosed(CameraDevice cameraDevice) {
            Log.d("CameraCallback", "Camera device closed");
            finish();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            Log.d("StateCallback", "Camera error");
            Log.d(TAG,String.valueOf(i));
            Log.d(TAG,"Camera error, id is " + cameraDevice);
            try {
                // The device is released before the failure is reported back as the activity
                // result.
                cameraDevice.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing broken camera");
            }
            // Parameters are dropped so the caller gets only the reply envelope for the
            // select-resource message, under an error result code.
            selectResourceReply.remove("parameters");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("camera_result_intent", selectResourceReply.toString());
            setResult(Constants.RESULT_ERROR, returnIntent);
            finish();
        }
    }

    // A callback for every time the camera takes a picture
    protected class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
        /**
         * Set when a shot shows the wanted state (focused and exposed in auto, lens still in
         * manual), after which the next qualifying shot is sent; each handler clears it when it
         * sends from its lock branch.
         */
        boolean focusLock = false;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Counts every completed single capture, the focus-trigger one included; since
            // continueTest resets it to zero, the trigger shot is capture 1.
            numCaptures++;
            Log.d(TAG, "Capture number " + String.valueOf(numCaptures));

            // Fixed focus also takes the manual path, where lens movement alone decides.
            if (focusMode == FOCUS_MODE_AUTO)
                handleAutoFocus(result);
            else
                handleManualFocus(result);
        }

        private void handleManualFocus(TotalCaptureResult result) {
            // Fallback when the result or its lens state is absent; only whether lensState equals
            // LENS_STATE_MOVING matters below.
            int lensState = 1;
            if (result != null && result.get(CaptureResult.LENS_STATE) != null) {
                lensState = result.get(CaptureResult.LENS_STATE);
            }
            boolean isLensMoving = lensState == CaptureResult.LENS_STATE_MOVING;
            Log.d(TAG,"Lens state is " + String.valueOf(lensState));
            Log.d(TAG,"Lens moving: " + String.valueOf(isLensMoving));
            // acquireLatestImage takes the newest queued image and drops older ones; null means no
            // JPEG has reached the reader yet, so the shot is simply repeated.
            Image image = mImageReader.acquireLatestImage();
            if (image == null) {
                normalCapture(100);
            } else if ((!isLensMoving && focusLock) || numCaptures >= maxCaptures) {
                Log.d(TAG,"Focus lock sending manual image");
                sendImage(image);
                focusLock = false;
            } else if (isLensMoving) {
                image.close();
                normalCapture(100);
            } else if (!isLensMoving) {
                focusLock = true;
                image.close();
                normalCapture(100);
            }
        }

        /**
         * Example with min 3 and max 8: if focus and exposure are ready from capture 1, captures 1
         * to 3 only set the lock and capture 4 is the first to pass numCaptures > minCaptures, so
         * it is sent; if focus never settles, capture 8 is sent. The lock test comes before the
         * focus test, so once locked the current frame's AF state no longer matters.
         */
        private void handleAutoFocus(TotalCaptureResult result) {
            Image image = mImageReader.acquireLatestImage();

            if (image == null) {
                normalCapture(SLEEP_BETWEEN_CAPTURES_MS);
            } else if (numCaptures > minCaptures && focusLock) {
                Log.d(TAG,"Focus lock sending autofocus image");
                sendImage(image);
                focusLock = false;
            } else if (isFocused(result) && isExposureReady(result)) {
                Log.d(TAG,"Image taken after Focus locked");
                image.close();
                focusLock = true;
                normalCapture(SLEEP_BETWEEN_CAPTURES_MS);
            } else if (numCaptures >= maxCaptures) {
                Log.d(TAG,String.format("Image taken after %d attempts", numCaptures));
                sendImage(image);
            } else {
                image.close();
                normalCapture(SLEEP_BETWEEN_CAPTURES_MS);
            }
        }

        /**
         * Ownership of the Image passes to the task, which closes it. The preview resumes at once
         * with a callback that sends no reply, since the continue reply comes from SaveFileTask
         * after the file is written.
         */
        private void sendImage(Image image) {
            new SaveFileTask(image, latestMessage).execute();
            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequest, new RepeatingRequestCallback(false), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }


        private void normalCapture(int delayMillis) {
            try {
                // Sleeps on the thread delivering this capture callback, so anything else queued
                // on that thread waits for the delay too.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"Trying another image capture");
            // The retry request has its AF trigger idle, so the scan started by the focus-trigger
            // shot is not restarted.
            capture(mCaptureRequest);
        }



    }

    /**
     * Watches the repeating preview request; built with true, it sends selectResourceReply once,
     * on the first completed preview frame, so the reply goes out only after the session is
     * streaming.
     */
    private class RepeatingRequestCallback extends CameraCaptureSession.CaptureCallback {
        private boolean replySent = false;

        public RepeatingRequestCallback(boolean sendReply) {
            // Stored inverted: a callback built with false starts as if the reply had already been
            // sent.
            replySent = !sendReply;
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            Log.d(TAG, "CaptureCallback: capture completed");
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            Log.d(TAG, "CaptureCallback: capture aborted");
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            Log.d(TAG, "CaptureCallback: capture failed");
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (!replySent) {
                replySent = true;
                Log.d("SessionConfigured", "sending reply");
                Log.d("SessionConfigured", selectResourceReply.toString());
                // selectResourceReply is read when this frame completes, not when the callback was
                // created, so a reply replaced in the meantime is the one sent.
                PythiaApplication.threadExecutor.execute(new SendMessageRunnable(selectResourceReply));

            }
        }
    }

    /**
     * Converts one JPEG Image to bytes and writes it to a timestamp-named private file in the
     * background. Back on the main thread it records the file name and answers the continue
     * message whose id it was given.
     */
    private class SaveFileTask extends AsyncTask<Void, Void, String> {
        private Image image;
        private String messageId;

        public SaveFileTask(Image image, String id) {
            this.image = image;
            messageId = id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays empty if the JPEG conversion throws, in which case a zero-length file is still
            // written and its name returned.
            byte[] arr = new byte[0];
            try {
                arr = ImageProcessing.jpegToByteArray(image);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported image encoding!");
                Log.e(TAG,e.toString());
                e.printStackTrace();
            }
            Log.d(TAG, "Array available!");
            // The name prefix matches the result-intent key under which changeCamera returns the
            // list of names.
            String filename = "camera_result_image_" + String.valueOf(System.currentTimeMillis());
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE puts the file in app-private storage, replacing any file of the
                // same name.
                fos = openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(arr);
                fos.close();
            } catch (IOException e) {
                Log.e("ImageAvailable", e.toString());
                e.printStackTrace();
                // A null name reaches onPostExecute and is added to the list as is.
                return null;
            } finally {
                // Closing the Image on every path returns its buffer to the ImageReader; fos may
                // already be closed above, and closing a stream twice has no further effect.
                image.close();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return filename;
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread. The continue message is answered even when
            // the save failed.
            imageFilenames.add(result);
            replyToContinueMessage(messageId);
        }
    }

    private class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            Log.d("StateCallBack", "Session configured");
            // The camera may disconnect while the session is being configured; onDisconnected
            // nulls mCamera, and the preview is then never started.
            if (mCamera == null) {
                Log.d("StateCallBack", "Camera is null");
                return;
            }

            mCaptureSession = cameraCaptureSession;
            try {
                // true: the first completed preview frame sends the select-resource reply built in
                // onStart.
                mCaptureSession.setRepeatingRequest(mPreviewRequest, new RepeatingRequestCallback(true), null);
            } catch (CameraAccessException e) {
                Log.e("SessionCallback", e.toString());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.d("StateCallBack", "Configure failed");
        }

        @Override
        public void onClosed(CameraCaptureSession cameraCaptureSession) {
            Log.d("SessionCallback", "Camera session closed");
            // This triggers CameraCallback.onClosed, which finishes the activity. The session's
            // own camera is closed, since onDisconnected clears mCamera before the session closes.
            cameraCaptureSession.getDevice().close();
        }


    }

    /**
     * Only allocates what onStart relies on; camera setup waits for onStart, where the intent
     * parameters are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCaptureSurfaces = new ArrayList<>();
        mPreviewSurfaces = new ArrayList<>();
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        mCaptureCallback = new CameraCaptureCallback();
        setContentView(R.layout.activity_camera);
    }

    /**
     * Applies one parameters object to the capture bounds and focus mode, echoing the applied min,
     * max and focus distance into replyParameters, which it returns. Without "focus_distance" the
     * mode is derived from the camera: auto only when CONTROL_AF_MODE_AUTO is listed and the
     * hardware level is not LEGACY, otherwise fixed. A LEGACY camera that lists AUTO therefore
     * gets fixed focus. A missing "id" on that path throws JSONException to the caller.
     */
    private JSONObject updateParameters(JSONObject cameraParameters, JSONObject replyParameters) throws JSONException {
        if (cameraParameters.has("min")) {
            minCaptures = cameraParameters.getInt("min");
            Log.d(TAG, "Updated min capture number");
            replyParameters.put("min", minCaptures);
        }
        if (cameraParameters.has("max")) {
            maxCaptures = cameraParameters.getInt("max");
            Log.d(TAG, "Updated max capture number");
            replyParameters.put("max", maxCaptures);
        }

        // A focus distance forces manual mode even on a camera with working AF.
        if (cameraParameters.has("focus_distance")) {
            // Accepts a number or a numeric string. Anything else throws JSONException.
            focusDistance = (float) cameraParameters.getDouble("focus_distance");
            focusMode = FOCUS_MODE_MANUAL;
            Log.d(TAG,"Updated focus distance to " + String.valueOf(focusDistance));
            replyParameters.put("focus_distance", focusDistance);
        } else {
            String id = cameraParameters.getString("id");
            boolean autoFocus = false;
            try {
                CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(id);
                int hardwareLevel = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Log.d(TAG, "Camera hardware level is " + String.valueOf(hardwareLevel));
                for (int mode: cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
                    if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO && hardwareLevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                        autoFocus = true;
                }
            } catch (CameraAccessException e) {
                // If the characteristics cannot be read, autoFocus stays false and the mode falls
                // back to fixed.
                e.printStackTrace();
            }

            if (autoFocus) {
                focusMode = FOCUS_MODE_AUTO;
            } else {
                focusMode = FOCUS_MODE_FIXED;
            }
        }
        return replyParameters;
    }

    /**
     * Parses the launch parameters into selectResourceReply, which the first preview frame sends
     * later, resets the saved-file list and registers the surface callback that opens the camera.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent paramIntent = getIntent();

        try {
            // The extra holds the whole select-resource message; its "id" names the message the
            // reply answers.
            JSONObject messageJSON = new JSONObject(paramIntent.getStringExtra("camera_parameters"));
            Log.d(TAG,"Starting camera with message " + messageJSON.toString());
            // Fetch the message id to return
            selectResourceReply = getReplyMessage(messageJSON.getString("id"));
            JSONObject cameraParameters = messageJSON.getJSONObject("parameters");
            Log.d(TAG, cameraParameters.toString());

            JSONObject replyParameters = new JSONObject();
            // Fetch the camera id
            mCameraId = cameraParameters.getString("id");
            // The reply lists the id first, then whatever updateParameters applied.
            replyParameters.put("id", mCameraId);
            replyParameters = updateParameters(cameraParameters, replyParameters);

            // Set the parameters field
            selectResourceReply.put("parameters", replyParameters);
            Log.d(TAG, "On start finished creating reply");
            Log.d(TAG,selectResourceReply.toString());
        } catch (JSONException e) {
            // A parse failure is only logged; the steps below still run with whatever was set
            // before it.
            Log.e(TAG, "UNABLE TO PARSE CAMERA PARAMETERS");
        }

        // Reassigned on every start, so names saved before a stop and restart are not returned.
        imageFilenames = new ArrayList<>();
        mSurfaceView = findViewById(R.id.surfaceView);

        // Opens the camera once the surface has been changed
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d("SurfaceHolder", "Surface created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.d("SurfaceHolder", "Surface changed");
                // Opening waits for this callback so that the preview surface exists before the
                // session that targets it is created.
                initializeCamera();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d("SurfaceHolder", "Surface destroyed");
                // Removes the surface from the preview targets only; mCaptureSurfaces still holds
                // it.
                mPreviewSurfaces.remove(surfaceHolder.getSurface());
            }
        });

        // Must run before the camera opens, since onOpened builds requests from and merges the
        // surface lists filled here.
        initializeSurfaces();
    }

    /**
     * The preview gets the biggest camera output size that fits the screen, while the ImageReader
     * gets the widest JPEG size, so saved images can be larger than the preview. A failure to read
     * characteristics is reported like a camera error and ends the activity.
     */
    private void initializeSurfaces() {
        CameraCharacteristics characteristics = null;

        try {
            characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            Log.e("InitSurfaces", e.toString());
            // Reported as a camera error, whose reply carries no parameters.
            selectResourceReply.remove("parameters");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("camera_result_intent", selectResourceReply.toString());
            setResult(Constants.RESULT_ERROR, returnIntent);
            finish();
            return;
        }

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        // Only logged; the preview uses the display-fitting size below.
        Size jpegSurfaceViewSizes = getLargestSize(map.getOutputSizes(SurfaceHolder.class));
        Size jpegSurfaceViewDisplaySizes = getLargestSizeThatCanBeDisplayed(map.getOutputSizes(SurfaceHolder.class));
        Log.d(TAG, "Camera surface output width is " + String.valueOf(jpegSurfaceViewSizes.getWidth()));
        Log.d(TAG, "Camera surface output height is " + String.valueOf(jpegSurfaceViewSizes.getHeight()));
        Log.d(TAG, "Preview surface output width is " + String.valueOf(jpegSurfaceViewDisplaySizes.getWidth()));
        Log.d(TAG, "Preview surface output height is " + String.valueOf(jpegSurfaceViewDisplaySizes.getHeight()));
        // Fixes the surface buffer to a size the camera can output for SurfaceHolder, independent
        // of the view's on-screen size.
        mSurfaceView.getHolder().setFixedSize(jpegSurfaceViewDisplaySizes.getWidth(), jpegSurfaceViewDisplaySizes.getHeight());
        mPreviewSurfaces.add(mSurfaceView.getHolder().getSurface());

        Size jpegImageReaderSizes = getLargestSize(map.getOutputSizes(ImageFormat.JPEG));

        mImageReader = ImageReader.newInstance(
                jpegImageReaderSizes.getWidth(),
                jpegImageReaderSizes.getHeight(),
                ImageFormat.JPEG,
                imageBufferSize
        );

        // Only the reader's surface for now; onOpened appends the preview surfaces after the first
        // requests are built.
        mCaptureSurfaces.add(mImageReader.getSurface());

    }

    /**
     * With a null handler, CameraCallback runs on the calling thread's looper, here the one
     * delivering surfaceChanged.
     */
    private void initializeCamera() {

        try {
            mCameraManager.openCamera(mCameraId, new CameraCallback(), null);
        } catch (CameraAccessException e) {
            Log.e("OnStartCameraAccess", e.toString());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("OnStartSecurity", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Picks the entry with the greatest width, ignoring height, and the first of equal widths
     * wins. Example: [1920x1080, 4000x3000, 4000x2250] gives 4000x3000. The array must not be
     * empty, since sizes[0] is returned when nothing is wider.
     */
    private Size getLargestSize(Size[] sizes) {
        int largest = 0;
        for (int i = 0; i < sizes.length; i++) {
            Size s = sizes[i];
            if(s.getWidth() > sizes[largest].getWidth()) {
                largest = i;
            }
        }
        return sizes[largest];
    }

    /**
     * Returns the largest size that fits the screen in its own orientation, or 0x0 when none fits.
     * Landscape sizes are checked with width against the long display side and height against the
     * short one, portrait and square sizes the other way round. A candidate replaces the current
     * pick only if it is strictly larger on both its long and its short side.
     */
    private Size getLargestSizeThatCanBeDisplayed(Size[] sizes) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d(TAG,"Screen size: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

        int biggestDisplayDimension;
        int smallestDisplayDimension;
        if (displayMetrics.widthPixels >= displayMetrics.heightPixels) {
            biggestDisplayDimension = displayMetrics.widthPixels;
            smallestDisplayDimension = displayMetrics.heightPixels;
        } else {
            biggestDisplayDimension = displayMetrics.heightPixels;
            smallestDisplayDimension = displayMetrics.widthPixels;
        }

        // The 0x0 start counts as portrait, and any fitting size with nonzero sides beats it.
        Size largestSize = new Size(0,0);
        for (int i = 0; i < sizes.length; i++) {
            Size s = sizes[i];
            Log.d(TAG, "Available size: " + s.getWidth() + "x" + s.getHeight());

            boolean sizeLandscape, largestSizeLandscape;

            if (s.getWidth() > s.getHeight()) {
                sizeLandscape = true;
            } else {
                sizeLandscape = false;
            }

            // When the two orientations differ, width is compared with height and height with
            // width, so long side always meets long side.
            if (largestSize.getWidth() > largestSize.getHeight()) {
                largestSizeLandscape = true;
            } else {
                largestSizeLandscape = false;
            }

            // Example on a 1080x2340 screen (long 2340, short 1080): 1920x1080 fits and is taken;
            // 2560x1440 is rejected because 1440 exceeds 1080; 2340x1080 then loses to 1920x1080
            // because its height is not strictly greater.
            if (sizeLandscape) {
                if (s.getWidth() <= biggestDisplayDimension && s.getHeight() <= smallestDisplayDimension) {
                    if (largestSizeLandscape) {
                        if (s.getWidth() > largestSize.getWidth() && s.getHeight() > largestSize.getHeight()) {
                            largestSize = s;
                        }
                    } else {
                        if (s.getWidth() > largestSize.getHeight() && s.getHeight() > largestSize.getWidth()) {
                            largestSize = s;
                        }
                    }
                }
            } else {
                if (s.getWidth() <= smallestDisplayDimension && s.getHeight() <= biggestDisplayDimension) {
                    if (largestSizeLandscape) {
                        if (s.getWidth() > largestSize.getHeight() && s.getHeight() > largestSize.getWidth()) {
                            largestSize = s;
                        }
                    } else {
                        if (s.getWidth() > largestSize.getWidth() && s.getHeight() > largestSize.getHeight()) {
                            largestSize = s;
                        }
                    }
                }
            }
        }
        Log.d(TAG,"Largest size found: " + largestSize.getWidth() + "x" + largestSize.getHeight());

        return largestSize;
    }

    /**
     * Returns the message and the saved image names as the activity result, then closes the
     * camera, which ends the activity.
     */
    @Override
    protected void getData(JSONObject message) {
        changeCamera(message, Constants.RESULT_GET_DATA);
    }

    /**
     * The result is set before stopCameras, so it is already in place when the close chain calls
     * finish.
     */
    private void changeCamera(JSONObject message, int result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("camera_result_intent", message.toString());
        returnIntent.putStringArrayListExtra("camera_result_image_", imageFilenames);
        setResult(result, returnIntent);
        stopCameras();
    }

    /**
     * Stops the preview first so the single shot runs alone; only sendImage and selectResource
     * restart the preview. With a null handler, mCaptureCallback receives results on the calling
     * thread's looper.
     */
    private void capture(CaptureRequest request) {
        Log.d("Capture", "Attempting capture");
        try {
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(request, mCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e("Capture", e.toString());
        }
    }

    /**
     * Starts a new sequence: the message id is kept for the reply and the counter restarts. The
     * first shot uses the focus-trigger request, which in auto mode starts the AF scan that the
     * later shots wait on.
     */
    @Override
    protected void continueTest(String messageId) {
        Log.d("CameraActivity", "Continue received");
        this.latestMessage = messageId;
        numCaptures = 0;
        capture(mCaptureRequestFocusTrigger);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets the stop result on the given intent and closes the camera, returning the same intent to
     * the caller.
     */
    @Override
    protected Intent cleanup(Intent resultIntent) {
        setResult(Constants.STOP_TEST_RESULT_CODE, resultIntent);
        stopCameras();
        return resultIntent;
    }

    /**
     * For the camera already in use, the parameters are reapplied and all three requests are
     * rebuilt without reopening the device. The session already lists both surface sets, so the
     * rebuilt capture requests, which now also target the preview, fit it. The preview restarts
     * with a reply-sending callback, so the answer goes out on its next completed frame. Any other
     * camera id is handed back to the caller as a RESULT_SELECT_RESOURCE result.
     */
    @Override
    protected void selectResource(JSONObject message) {
        JSONObject parameters = (JSONObject) getFromJson(message,"parameters");
        String id = (String) getFromJson(parameters,"id");
        JSONObject replyMessage = getReplyMessage((String) getFromJson(message,"id"));
        if (id.equals(mCameraId)) {
            Log.d(TAG,"Camera already active, updating properties");
            JSONObject replyParameters = new JSONObject();
            try {
                replyParameters = updateParameters(parameters,replyParameters);
                mPreviewRequest = buildPreviewRequest(focusMode);
                mCaptureRequestFocusTrigger = buildCaptureRequestFocusTrigger(focusMode, focusDistance);
                mCaptureRequest = buildCaptureRequest(focusMode, focusDistance);
                replyParameters.put("id", id);
                replyMessage.put("parameters", replyParameters);
                selectResourceReply = replyMessage;
            } catch (JSONException e) {
                Log.e(TAG, "Failed to update camera parameters");
                e.printStackTrace();
                // The reply to this message, without parameters.
                selectResourceReply = replyMessage;
            }

            Log.d(TAG, "Finished updating camera parameters");

            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequest, new RepeatingRequestCallback(true), null);
            } catch (CameraAccessException e) {
                Log.e("SessionCallback", e.toString());
            }


        } else  {
            Log.d("SelectResource", "Camera received select resource");
            changeCamera(message, Constants.RESULT_SELECT_RESOURCE);
        }
    }

    /**
     * Closing the session leads to SessionCallback.onClosed, which closes the device, whose
     * onClosed finishes the activity.
     */
    private void stopCameras() {
        Log.d("StopCameras", "Stopping cameras");
        mCaptureSession.close();
        mImageReader.close();
    }

    /**
     * FOCUSED_LOCKED is where the triggered AUTO scan ends up, and PASSIVE_FOCUSED is accepted
     * too; a result without an AF state counts as not focused.
     */
    private boolean isFocused(TotalCaptureResult result) {
        boolean focus = false;
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (afState == null) {
            Log.d(TAG, "AF state is null");
            return focus;
        }
        if (afState.intValue()  == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            Log.d(TAG, "AF state is focused locked");
            focus = true;
        } else if (afState.intValue() == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
            Log.d(TAG, "AF state is passive focused");
            focus = true;
        } else {
            Log.d(TAG, "Not focused");
        }

        return focus;
    }

    /**
     * CONVERGED and FLASH_REQUIRED both count as ready, the latter meaning AE has its values but
     * wants flash; a missing AE state counts as not ready.
     */
    private boolean isExposureReady(TotalCaptureResult result) {
        boolean exposure = false;
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState == null) {
            Log.d(TAG, "AE NULL");
            return false;
        }

        if (aeState.intValue() == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
            Log.d(TAG,"AE Converged");
            exposure = true;
        } else if (aeState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
            Log.d(TAG,"AE using flash");
            exposure = true;
        } else {
            Log.d(TAG, "AE not ready");
        }

        return exposure;
    }

    /**
     * Request for every retry shot in a sequence; its AF trigger is IDLE so retries do not restart
     * the scan begun by the trigger shot.
     */
    private CaptureRequest buildCaptureRequest(int focusMode, float focusDistance) {
        // Prepare still capture request
        CaptureRequest.Builder captureRequestBuilder = null;
        try {
            captureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // The same AF mode as the trigger capture, so a retry keeps its scan or AF off.
            if (focusMode == FOCUS_MODE_AUTO) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                if (focusMode == FOCUS_MODE_MANUAL) {
                    captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Unable to access camera");
            e.printStackTrace();
        }

        return buildRequest(captureRequestBuilder, mCaptureSurfaces);
    }

    /**
     * First shot of a sequence. In auto mode it meters AF on the centre square and sends
     * CONTROL_AF_TRIGGER_START, so the AUTO scan runs toward the locked state that isFocused
     * checks; manual and fixed only turn AF off. The precapture trigger is set to IDLE, so no AE
     * precapture sequence is started.
     */
    private CaptureRequest buildCaptureRequestFocusTrigger(int focusMode, float focusDistance) {
        // Prepare still capture request that triggers focusing
        CaptureRequest.Builder captureRequestBuilder = null;
        try {
            CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(mCameraId);
            captureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            if (focusMode == FOCUS_MODE_AUTO) {
                setMeteringAreaToCenter(cc, captureRequestBuilder);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            } else {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                if (focusMode == FOCUS_MODE_MANUAL) {
                    captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                }
            }

            for (int val : cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)) {
                if (val == CameraMetadata.CONTROL_AE_MODE_ON) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    break;
                }
            }


        } catch (CameraAccessException e) {
            Log.e(TAG, "Unable to access camera");
            e.printStackTrace();
        }

        return buildRequest(captureRequestBuilder, mCaptureSurfaces);
    }

    /**
     * Targets only the preview surface. Manual mode holds the lens at focusDistance; auto keeps
     * the template's AF mode but meters on the centre; fixed leaves focus to the template.
     * Auto-flash AE is chosen when the camera lists it.
     */
    private CaptureRequest buildPreviewRequest(int focusMode) {
        // Prepare preview request
        CaptureRequest.Builder captureRequestBuilder = null;
        try {
            CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(mCameraId);
            captureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (focusMode == FOCUS_MODE_MANUAL) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            } else if (focusMode == FOCUS_MODE_AUTO) {
                setMeteringAreaToCenter(cc, captureRequestBuilder);
            }

            for (int i : cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)) {
                if (i == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                }
            }

        } catch (CameraAccessException e) {
            Log.e(TAG, "Unable to access camera");
            e.printStackTrace();
        }

        return buildRequest(captureRequestBuilder, mPreviewSurfaces);

    }

    /**
     * Shared last step for all three requests. It adds the targets, then turns hot-pixel
     * correction off and selects FAST noise reduction and edge enhancement, each only if the
     * camera lists that mode. If the characteristics cannot be read, the request keeps just its
     * targets and template values.
     */
    private CaptureRequest buildRequest(CaptureRequest.Builder captureRequestBuilder, List<Surface> surfaces) {
        try {
            for (Surface s: surfaces
                    ) {
                captureRequestBuilder.addTarget(s);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        CameraCharacteristics cc = null;
        try {
            cc = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        if (cc != null) {
            int[] hotPix = cc.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);
            if (hotPix != null && hotPix.length > 0) {
                for (int val : hotPix) {
                    if (val == CaptureRequest.HOT_PIXEL_MODE_OFF) {
                        captureRequestBuilder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_OFF);
                        Log.d(TAG, "Hot pixel mode succesfully set");
                        break;
                    }
                }
            }


            int[] noiseReduction = cc.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
            if (noiseReduction != null && noiseReduction.length > 0) {
                for (int val : noiseReduction) {
                    if (val == CaptureRequest.NOISE_REDUCTION_MODE_FAST) {
                        captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                        Log.d(TAG, "Noise reduction mode set to FAST succesfully");
                        break;
                    }
                }
            }


            int[] edgeMode = cc.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
            if (edgeMode != null && edgeMode.length > 0) {
                for (int val : edgeMode) {
                    if (val == CameraMetadata.EDGE_MODE_FAST) {
                        captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST);
                        Log.d(TAG, "Edge mode succesfully set to FAST");
                        break;
                    }
                }
            }
        }

        return captureRequestBuilder.build();
    }

    /**
     * Sets a 300x300 AF region around the active array's centre, at weight 1000, the top
     * MeteringRectangle weight. Example: a 4000x3000 array starting at 0,0 has centre 2000,1500
     * and gives x 1850, y 1350. Only the AF region is set; AE keeps its default region.
     */
    private void setMeteringAreaToCenter(CameraCharacteristics cc, CaptureRequest.Builder builder) {
        Rect activeArr = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (activeArr != null) {
            int offset = 150;
            MeteringRectangle metRect = new MeteringRectangle(activeArr.centerX()-offset,
                    activeArr.centerY()-offset, offset*2, offset*2, 1000);
            MeteringRectangle[] areas = {metRect};
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, areas);
        }
    }

}
