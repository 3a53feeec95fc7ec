package com.weldavia.androidtester.testcase;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ButtonActivity when it loses focus. It finishes at once, which brings the test back
 * to the front.
 */
public class ForegroundDummy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
