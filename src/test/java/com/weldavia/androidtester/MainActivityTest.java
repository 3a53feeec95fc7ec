package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    // Without Wi-Fi the screen's QR task waits for a network forever on AsyncTask's shared executor,
    // where it would hold up the QR task (and so the server) of the tests after this one: stop it
    // as the screen does when its address changes.
    @After
    public void stopQrCreation() throws Exception {
        Method stop = MainActivity.class.getDeclaredMethod("stopQRCreation");
        stop.setAccessible(true);
        stop.invoke(activity);
    }

    @Test
    public void mainScreenShowsVersionAdminModeAndNfc() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PythiaApplication);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.27.236", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals("Admin mode: disabled", ((TextView) activity.findViewById(R.id.admin_mode_text)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.nfc_status)).getText().toString().startsWith("NFC: "));
    }
}
