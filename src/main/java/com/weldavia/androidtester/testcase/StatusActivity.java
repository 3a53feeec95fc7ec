/*
 * Shows a dimmed screen with the battery level and answers get-data requests with the charging
 * flag and that level. Each request reads the current battery broadcast, updates the on-screen
 * text and sends the reply.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class StatusActivity extends TestCaseActivity {

    private TextView batteryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_view_layout);

        // dim the screen
        getWindow().getAttributes().screenBrightness = 0.1f;

        batteryText = findViewById(R.id.indicator_text);
    }

    @Override
    protected void onStart(){
        super.onStart();
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(final JSONObject message) {

        // Are we charging?
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast.
        final Intent batteryStatus = registerReceiver(null, ifilter);
        boolean isCharging;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only the charging status counts; full or discharging both give false.
        isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A fraction, not a percentage: level 45 on a scale of 100 gives 0.45, which is both
        // displayed and sent as battery_level.
        final float batteryPct = level / (float)scale;

        batteryText.setText(String.valueOf(batteryPct));

        JSONObject payload = putToJson(new JSONObject(), "charging", isCharging);
        payload = putToJson(payload, "battery_level", batteryPct);

        replyToGetData(message, payload);
    }
}
