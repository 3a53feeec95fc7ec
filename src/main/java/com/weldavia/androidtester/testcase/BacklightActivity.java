/*
 * Sets the window's screen brightness from a host "selectResource" message and replies with the
 * same resource id in its parameters, while showing the LCD layout.
 */
package com.weldavia.androidtester.testcase;

import android.os.Bundle;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import org.json.JSONObject;

public class BacklightActivity extends TestCaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lcd);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		receiveIfIntentGiven();
	}
	
	@Override
	protected void selectResource(JSONObject message) {
		JSONObject parameters = (JSONObject) getFromJson(message, "parameters");
		String id = String.valueOf(getFromJson(parameters, "id"));
		JSONObject reply = getReplyMessage((String)getFromJson(message, "id"));

		// Brightness arrives as a percentage, and the cast expects the JSON value to be a Double.
		float brightness = ((Double) getFromJson(parameters, "brightness")).floatValue();
		
		JSONObject newParameters = new JSONObject();
		putToJson(newParameters, "id", id);
		putToJson(reply, "parameters", newParameters);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Window brightness is a 0..1 fraction, so a percentage of 50 becomes 0.5.
		lp.screenBrightness = brightness / 100;
		getWindow().setAttributes(lp);

		// The reply is sent off the UI thread through the shared executor.
		PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
	}
}
