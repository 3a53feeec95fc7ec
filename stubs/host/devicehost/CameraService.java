/*
 * Stand-in for the camera service behind CameraManager. Robolectric's CameraManager shadow is kept
 * for the camera list, the characteristics and the torch (here only a camera with a flash unit has
 * one), but the cameras it opens post to a null handler and never complete a request. Here an
 * opened camera (Cameras lists them) runs its sessions as a camera does: callbacks go to the given
 * handler, or to the calling thread's looper when it is null; a request may target only the
 * session's surfaces; a repeating request yields a frame every 33 ms until it is stopped or
 * replaced, a capture yields one; each frame puts the JPEG (device.camera.image) into every
 * ImageReader that the request targets and then completes with a capture result whose AF and AE
 * states have settled as the request's modes and AF trigger lead them (an AF lock holds until
 * cancelled). The service can go down (setServiceUp, as when it dies): then reading
 * characteristics, opening a camera and setting a torch fail with CAMERA_DISCONNECTED, and each
 * open camera is disconnected as the platform does it: its session closes (onClosed follows) and
 * the camera hears onDisconnected.
 */
package devicehost;

import static android.hardware.camera2.CameraMetadata.*;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(CameraManager.class)
public class CameraService extends ShadowCameraManager {
    static final long FRAME_MS = 33;
    private static final List<Camera> OPEN = new ArrayList<>();
    private static boolean up = true;

    /** The camera service goes down (its open cameras are disconnected) or comes up again. */
    public static void setServiceUp(boolean serviceUp) {
        up = serviceUp;
        if (!serviceUp) {
            for (Camera camera : new ArrayList<>(OPEN)) {
                camera.handler.post(() -> {
                    if (camera.session != null) {
                        camera.session.close();
                    }
                    camera.callback.onDisconnected(camera);
                });
            }
        }
    }

    // The service as the device boots: up, no camera open.
    static void boot() {
        up = true;
        OPEN.clear();
    }

    private static CameraAccessException down() {
        return new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED,
                "Camera service is currently unavailable");
    }

    // The shadow's methods declare no CameraAccessException, which the platform's do.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException unchecked(Throwable t) throws T {
        throw (T) t;
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String id) {
        if (!up) {
            throw unchecked(down());
        }
        return super.getCameraCharacteristics(id);
    }

    @Implementation
    protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException {
        if (!up) {
            throw down();
        }
        boolean autofocus = false;
        for (int mode : getCameraCharacteristics(id).get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
            autofocus |= mode == CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        Camera camera = new Camera(id, autofocus, callback, on(handler));
        OPEN.add(camera);
        // Only onOpened is posted. An open while the service is up never fails with onError here,
        // unlike the platform.
        camera.handler.post(() -> callback.onOpened(camera));
    }

    // Only a camera with a flash unit has a torch.
    @Implementation
    @Override
    protected void setTorchMode(String id, boolean enabled) {
        if (!up) {
            throw unchecked(down());
        }
        if (!getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
            throw new IllegalArgumentException("Camera " + id + " has no flash unit");
        }
        super.setTorchMode(id, enabled);
    }

    private static Handler on(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    static final class Camera extends CameraDevice {
        final String id;
        final boolean autofocus;
        final StateCallback callback;
        final Handler handler;
        final byte[] jpeg;
        Session session;
        boolean closed;

        Camera(String id, boolean autofocus, StateCallback callback, Handler handler) {
            this.id = id;
            this.autofocus = autofocus;
            this.callback = callback;
            this.handler = handler;
            try {
                // Every frame of every camera carries these same bytes, whatever the request asks
                // for.
                jpeg = Files.readAllBytes(Paths.get(DeviceHost.setting("device.camera.image",
                        "stubs/host/devicehost/placeholder.jpg")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void check() {
            if (closed) {
                throw new IllegalStateException("CameraDevice was already closed");
            }
        }

        @Override
        public String getId() {
            return id;
        }

        // The templates' 3A defaults: auto exposure, continuous autofocus where the lens has it.
        @Override
        public CaptureRequest.Builder createCaptureRequest(int template) {
            check();
            // The builder starts from empty metadata with only AE and AF modes set. The platform's
            // templates fill many more keys.
            CaptureRequest.Builder builder = new CaptureRequest.Builder(new CameraMetadataNative(), false,
                    CameraCaptureSession.SESSION_ID_NONE, id, null);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AF_MODE, autofocus ? CONTROL_AF_MODE_CONTINUOUS_PICTURE : CONTROL_AF_MODE_OFF);
            return builder;
        }

        // A new session replaces the one before, which closes.
        @Override
        public void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) {
            check();
            if (session != null) {
                session.close();
            }
            Session created = new Session(this, outputs, callback, on(handler));
            session = created;
            created.handler.post(() -> callback.onConfigured(created));
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            if (session != null) {
                session.close();
            }
            closed = true;
            OPEN.remove(this);
            handler.post(() -> callback.onClosed(this));
        }

        @Override
        public void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            // Throws here, while the platform's camera creates a session from these output
            // configurations. The other session variants below do the same.
            throw new UnsupportedOperationException();
        }

        @Override
        public void createReprocessableCaptureSession(InputConfiguration input, List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createReprocessableCaptureSessionByConfigurations(InputConfiguration input,
                List<OutputConfiguration> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createCustomCaptureSession(InputConfiguration input, List<OutputConfiguration> outputs,
                int operatingMode, CameraCaptureSession.StateCallback callback, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CaptureRequest.Builder createReprocessCaptureRequest(TotalCaptureResult inputResult) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Session extends CameraCaptureSession {
        final Camera camera;
        final List<Surface> outputs;
        final StateCallback callback;
        final Handler handler;
        private int sequences;
        private long frames;
        private int afState = CONTROL_AF_STATE_INACTIVE;
        private Repeating repeating;
        private boolean closed;

        Session(Camera camera, List<Surface> outputs, StateCallback callback, Handler handler) {
            this.camera = camera;
            this.outputs = new ArrayList<>(outputs);
            this.callback = callback;
            this.handler = handler;
        }

        private void check(CaptureRequest request) {
            if (closed) {
                throw new IllegalStateException("Session has been closed; further changes are illegal.");
            }
            if (request != null && !outputs.containsAll(request.getTargets())) {
                throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
            }
        }

        @Override
        public CameraDevice getDevice() {
            return camera;
        }

        @Override
        public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            check(request);
            int sequence = ++sequences;
            on(handler).post(() -> {
                frame(request, callback, sequence);
                // No onCaptureStarted is sent before the result, unlike the platform, which
                // reports the start of each capture.
                callback.onCaptureSequenceCompleted(this, sequence, frames);
            });
            return sequence;
        }

        @Override
        public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
            check(request);
            stopRepeating();
            repeating = new Repeating(request, callback, on(handler), ++sequences);
            repeating.handler.post(repeating);
            return repeating.sequence;
        }

        @Override
        public void stopRepeating() {
            check(null);
            if (repeating != null) {
                repeating.stop();
                repeating = null;
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            stopRepeating();
            closed = true;
            handler.post(() -> callback.onClosed(this));
        }

        private final class Repeating implements Runnable {
            final CaptureRequest request;
            final CaptureCallback callback;
            final Handler handler;
            final int sequence;

            Repeating(CaptureRequest request, CaptureCallback callback, Handler handler, int sequence) {
                this.request = request;
                this.callback = callback;
                this.handler = handler;
                this.sequence = sequence;
            }

            @Override
            public void run() {
                frame(request, callback, sequence);
                // Frames repeat at a fixed 33 ms, whatever frame duration the request sets.
                handler.postDelayed(this, FRAME_MS);
            }

            // The sequence ends with the frame last completed.
            void stop() {
                handler.removeCallbacks(this);
                handler.post(() -> callback.onCaptureSequenceCompleted(Session.this, sequence, frames));
            }
        }

        // One frame: the JPEG into each ImageReader target, then the result with settled 3A states.
        private void frame(CaptureRequest request, CaptureCallback callback, int sequence) {
            frames++;
            for (Surface target : request.getTargets()) {
                CameraImageReader reader = CameraImageReader.of(target);
                if (reader != null) {
                    reader.queue(camera.jpeg);
                }
            }
            Integer af = request.get(CaptureRequest.CONTROL_AF_MODE);
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            Integer ae = request.get(CaptureRequest.CONTROL_AE_MODE);
            if (af == null || af == CONTROL_AF_MODE_OFF || af == CONTROL_AF_MODE_EDOF) {
                afState = CONTROL_AF_STATE_INACTIVE;
            } else if (trigger != null && trigger == CONTROL_AF_TRIGGER_START) {
                // AF locks at once on a trigger, with no ACTIVE_SCAN state and never
                // NOT_FOCUSED_LOCKED. A real camera passes through scanning first.
                afState = CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (afState != CONTROL_AF_STATE_FOCUSED_LOCKED
                    || trigger != null && trigger == CONTROL_AF_TRIGGER_CANCEL) {
                afState = af == CONTROL_AF_MODE_CONTINUOUS_PICTURE || af == CONTROL_AF_MODE_CONTINUOUS_VIDEO
                        ? CONTROL_AF_STATE_PASSIVE_FOCUSED : CONTROL_AF_STATE_INACTIVE;
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, afState)
                    .set(CaptureResult.CONTROL_AE_STATE, ae != null && ae == CONTROL_AE_MODE_OFF
                            ? CONTROL_AE_STATE_INACTIVE : CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.LENS_STATE, LENS_STATE_STATIONARY)
                    .set(CaptureResult.SENSOR_TIMESTAMP, SystemClock.elapsedRealtimeNanos())
                    .setSequenceId(sequence)
                    .build();
            callback.onCaptureCompleted(this, request, result);
        }

        @Override
        public void prepare(Surface surface) {
            // prepare, tearDown, bursts and abortCaptures throw here. The platform performs them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void prepare(int maxCount, Surface surface) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void tearDown(Surface surface) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void abortCaptures() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isReprocessable() {
            return false;
        }

        @Override
        public Surface getInputSurface() {
            return null;
        }
    }
}
