package com.weldavia.androidtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenShowsVersionAdminModeAndNfc() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PythiaApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.27.236", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals("Admin mode: disabled", ((TextView) activity.findViewById(R.id.admin_mode_text)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.nfc_status)).getText().toString().startsWith("NFC: "));
    }
}
