/*
 * Keeps the application's Bluetooth discovery running while the activity is resumed and reports
 * the found devices when the host asks for data. Discovery starts in onResume and cleanup stops
 * it. Each getData pauses discovery, reads the found-device map and then restarts it.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothActivity extends TestCaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
	}

	@Override
	protected Intent cleanup(Intent resultIntent) {
		// Stops discovery so that it does not keep running after the test ends.
		Log.d(TAG, "BluetoothActivity destroyed");
		PythiaApplication app = (PythiaApplication) getApplication();
		app.getBluetoothService().stopDeviceDiscovery();
		
		return resultIntent;
	}

	@Override
	protected void getData(JSONObject message) {
		PythiaApplication app = (PythiaApplication) getApplication();
		// Stop the discovery, in order to get the most up to date found devices
		app.getBluetoothService().stopDeviceDiscovery();
		Map<String, String> bluetoothDevices = app.getBluetoothService().getFoundDevices();
		
		List<String> ids = new ArrayList<String>();
		
		for (Map.Entry<String,String> entry : bluetoothDevices.entrySet()) {
			// Each entry becomes one string: the map value, a newline, then the key.
			ids.add(entry.getValue() + "\n" + entry.getKey());
		}
		
		// The strings go out as an "ids" array, so an empty map gives an empty array.
		JSONObject payload = putToJson(new JSONObject(), "ids", new JSONArray(ids));
		replyToGetData(message, payload);
		// Start the discovery again, so that the most up to date status can be
		// provided.
		app.getBluetoothService().startDeviceDiscovery();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		PythiaApplication app = (PythiaApplication) getApplication();
		// Discovery is started before the pending intent is handled, so a getData arriving with it
		// reads from a running scan.
		app.getBluetoothService().startDeviceDiscovery();
		
		receiveIfIntentGiven();
	}
}
