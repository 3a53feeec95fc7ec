/*
 * Answers the host's getData request with the battery status object from the base class. It adds
 * the charge counter to that object and wraps the result under "data".
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryHealthActivity extends TestCaseActivity {

	BatteryManager batteryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is looked up once here, and getData depends on it being set.
		batteryManager = (BatteryManager) getApplicationContext().getSystemService(
				Context.BATTERY_SERVICE);

	}

	@Override
	protected void getData(JSONObject message) {

		JSONObject batteryStatus = getBatteryStatus();

		int chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
		
		try {
			// If this put fails, the error is only logged and the reply is still sent without the
			// field.
			batteryStatus.put("battery_capacity_uAh", chargeCounter);
			Log.d(TAG, "getData: battery_capacity_uAh = " + Integer.toString(chargeCounter));
		} catch (JSONException e) {
			Log.e(TAG, "getData: Cant put to JSON battery_capacity_uAh");
		}
		
		JSONObject data = putToJson(new JSONObject(), "data", batteryStatus);

		
		replyToGetData(message, data);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pending host intent is processed on every resume, after the superclass has resumed.
		receiveIfIntentGiven();
	}

}
