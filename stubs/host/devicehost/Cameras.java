/*
 * Stand-in for the phone's camera modules: puts a main back camera "0" (manual sensor, autofocus,
 * flash), a front camera "1" (fixed focus) and a wide back camera "2" (autofocus, no flash) into
 * the camera service, with the characteristics that apps read (facing, hardware level,
 * capabilities, AF and AE modes, minimum focus distance, active array, JPEG and preview sizes,
 * flash), the torch off. CameraService runs them; the JPEG that they take is the file of the setting
 * device.camera.image (stubs/host/devicehost/placeholder.jpg).
 */
package devicehost;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

final class Cameras {
    private Cameras() {
    }

    static void install(DeviceHost host) {
        CameraService.boot();
        CameraManager cameras = host.app.getSystemService(CameraManager.class);
        int[] allAf = {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_MACRO,
                CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE};
        int[] flashAe = {CONTROL_AE_MODE_OFF, CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH,
                CONTROL_AE_MODE_ON_ALWAYS_FLASH};
        shadowOf(cameras).addCamera("0", camera(LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR},
                10f, allAf, flashAe, true, new Size(4032, 3024), new Size(1920, 1080)));
        shadowOf(cameras).addCamera("1", camera(LENS_FACING_FRONT, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE},
                0f, new int[] {CONTROL_AF_MODE_OFF}, new int[] {CONTROL_AE_MODE_ON}, false,
                new Size(3264, 2448), new Size(1280, 960)));
        shadowOf(cameras).addCamera("2", camera(LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE},
                5f, new int[] {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE},
                new int[] {CONTROL_AE_MODE_OFF, CONTROL_AE_MODE_ON}, false,
                new Size(4000, 3000), new Size(1600, 1200)));
        try {
            cameras.setTorchMode("0", false);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // JPEG (BLOB, as the HAL lists it) in the sensor's size and smaller; preview sizes down to 320x240.
    private static CameraCharacteristics camera(int facing, int level, int[] capabilities,
            float minFocus, int[] afModes, int[] aeModes, boolean flash, Size sensor, Size medium) {
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {sensor, medium, new Size(640, 480)}) {
            streams.addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size);
        }
        for (Size size : new Size[] {medium, new Size(640, 480), new Size(320, 240)}) {
            streams.addOutputSize(size);
        }
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(LENS_FACING, facing);
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        s.set(CONTROL_AF_AVAILABLE_MODES, afModes);
        s.set(CONTROL_AE_AVAILABLE_MODES, aeModes);
        s.set(FLASH_INFO_AVAILABLE, flash);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, sensor.getWidth(), sensor.getHeight()));
        s.set(SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return c;
    }
}
