/*
 * Stand-in for the phone's fingerprint sensor: the platform FingerprintManager (Robolectric's
 * shadow) detects its hardware, unless the setting device.fingerprint is false (a phone without).
 */
package devicehost;

import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

final class Fingerprint {
    static void install(DeviceHost host, Events events) {
        ShadowFingerprintManager sensor = Shadow.extract(host.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(Boolean.parseBoolean(DeviceHost.setting("device.fingerprint", "true")));
    }
}
