/*
 * Shows the QR code bitmap held by the application in the layout's image view, keeps the screen
 * awake from onStart until cleanup, and checks for a pending command intent once the image is set.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weldavia.androidtester.WeldaViaQRCode;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

public class QRCodeActivity extends TestCaseActivity {


    @Override
    protected void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {
        // The keep-on flag set in onStart is cleared here so the screen can time out again after
        // the test.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return super.cleanup(resultIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WeldaViaQRCode qrCode = ((PythiaApplication) getApplication()).getQRCode();
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(qrCode.getQrCode());

        // After we are done with set up, check for an intent and implement its command
        receiveIfIntentGiven();
    }
}
