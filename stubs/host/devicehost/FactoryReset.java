/*
 * Stand-in for the phone's factory reset: Robolectric's DevicePolicyManager shadow (kept, it counts
 * the wipes) wipes nothing that a user would see, so the device prints "wiped" with the flags that
 * the app gave when the app wipes it.
 */
package devicehost;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class FactoryReset extends ShadowDevicePolicyManager {
    @Override
    @Implementation
    protected void wipeData(int flags) {
        super.wipeData(flags);
        System.out.println("wiped: flags " + flags);
    }
}
