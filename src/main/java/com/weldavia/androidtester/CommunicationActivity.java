/*
 * Runs the device side of a command-and-reply session with a remote test client, as an abstract
 * activity whose subclasses supply the test-specific handlers. processCommands queues a
 * ServerReceiveRunnable on the shared executor. That runnable blocks for one JSON message from the
 * application's server and hands it to performCommand on the UI thread, which dispatches on the
 * "command" field. Handlers answer through SendMessageRunnable, whose default onPostRun queues the
 * next receive after the send, so each handled message is normally followed by one reply and then
 * one new receive. A failed send or unparsable message ends the activity through networkFailed,
 * while a terminate command closes the client socket and calls connectionTerminated instead of
 * receiving again.
 */
package com.weldavia.androidtester;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract parent class for all that handles
 * server initialization and all things JSON
 */
public abstract class CommunicationActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener {
    /**
     * Holds the runtime class name, so log lines from each subclass carry that subclass's name
     * rather than this abstract class's.
     */
    protected String TAG = this.getClass().toString();
    /**
     * Combined system UI flags applied to the decor view for full-screen immersive display with
     * hidden navigation and status bars; the final raw bit is OR-ed in as it stands.
     */
    protected final int UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
            | 0x04000000; // system UI visibility flags for immersive mode
    /**
     * Device policy service and the admin component checked by getDeviceOwnershipStatus; both are
     * set in onCreate and are null before it runs.
     */
    protected DevicePolicyManager mDPM;
    protected ComponentName mDeviceOwnerReceiver;

    /**
     * Display service handle, set in onCreate and not read elsewhere in this class.
     */
    protected DisplayManager mDisplayManager;

    /**
     * Its keys become the "test_cases" array in the get_info reply; the class values are not read
     * by this class.
     */
    public Map<String, Class<?>> TEST_CASE_NAMES = new HashMap<>();

    // Lifecycle callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The immersive flags are applied before setContentView so the layout appears full screen
        // from the start.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS); // activate immersive mode
        setContentView(R.layout.blank_layout);

        // These handles must exist before any command is handled, since getInfo reaches mDPM
        // through getDeviceOwnershipStatus.
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceOwnerReceiver = new ComponentName(this, DeviceOwnerReceiver.class);
        mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

        // screenBrightness ranges from 0 to 1 and applies to this window only, so 1F forces full
        // brightness while the activity is shown without changing the system setting.
        WindowManager.LayoutParams layout = getWindow().getAttributes(); // Get max brightness
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Not calling super keeps the back key from finishing the activity, so a running session
     * cannot be left by pressing back.
     */
    @Override
    public void onBackPressed() {
        Log.d("BackPressed", "Back pressed");
        // Do nothing

    }

    /**
     * Returns true exactly when the policy service lists the DeviceOwnerReceiver component as an
     * active admin; the package-name call's result is not used.
     */
    protected boolean getDeviceOwnershipStatus() {
        boolean ownership = false;
        this.getPackageName();
        if (mDPM.isAdminActive(mDeviceOwnerReceiver))  //check device owner
            ownership = true;

        return ownership;
    }

    // Commands

    protected void clientConnected() { }

    /**
     * This method initiates shutdown of connection
     * @param message Terminate Command
     * @throws JSONException unable to parse message
     */
    protected void terminateConnection(JSONObject message) throws JSONException {
        // Return immediate confirmation
        String messageId = message.getString("id");
        // The confirmation carries only "reply_to" with the request id. params is null when the
        // message has no "parameters" key, because getFromJson logs the error and returns null.
        JSONObject reply = getReplyMessage(messageId);
        final JSONObject params = (JSONObject) getFromJson(message, "parameters");

        // Send reply
        Runnable sendMessageTask = new SendMessageRunnable(reply) {
            // Replaces the default onPostRun, so after the confirmation is sent no further receive
            // is queued. It runs on the UI thread after the send attempt, whether or not the send
            // succeeded.
            @Override
            public void onPostRun() {
                Log.d(TAG, "Terminate received.");
                // Closing the client socket only after the reply has been sent lets the client
                // receive the confirmation before the link drops.
                try {
                    ((PythiaApplication)getApplication()).getServer().getClientSocket().close();
                } catch (IOException e) { // Disconnect error
                    Log.d(TAG, "Failed to stop server");
                    e.printStackTrace();
                }
                // End test by doing a factory reset
                if (params != null && params.has("factory_reset") ) {
                    // factory_reset is known to be present here and is cast directly. The other
                    // two keys may be missing, so getFromJson yields null, and end_suite_screen
                    // then defaults to false.
                    Boolean wipe = (Boolean) getFromJson(params, "factory_reset");
                    Boolean endSuiteScreen = (Boolean)getFromJson(params,"end_suite_screen");
                    String result = (String)getFromJson(params, "result");
                    endSuiteScreen = (endSuiteScreen != null)?endSuiteScreen:false;
                    Log.d("endsuite", "onPostRun: " + result);
                    // A wipe takes precedence: with factory_reset true the end-of-suite screen is
                    // not shown even if requested, and with both flags false neither activity
                    // starts.
                    if (wipe) {
                        Intent intent = new Intent(CommunicationActivity.this, DataWipeActivity.class);
                        startActivity(intent);
                    } else if (endSuiteScreen) {
                        Intent endsuite = new Intent(CommunicationActivity.this, SuiteFinishedActivity.class);
                        endsuite.putExtra("result",result);
                        startActivity(endsuite);
                    }
                }

                // Called in every case, after any follow-up activity has been started.
                connectionTerminated();
            }
        };

        // The send runs on the shared executor, off the UI thread.
        PythiaApplication.threadExecutor.execute(sendMessageTask);
    }

    /**
     * Method to signal end of connection
     */
    protected abstract void connectionTerminated();

    /**
     * Reads the hardware address straight from the interface named wlan0, compared without case.
     * For example, bytes 3C 5A B4 01 02 FF become "3C:5A:B4:01:02:FF". When the interface is
     * absent, has no address, or enumeration throws, the fixed value 02:00:00:00:00:00 is
     * returned.
     */
    public static String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "02:00:00:00:00:00";

                StringBuilder buf = new StringBuilder();
                // %02X pads each byte to two upper-case hex digits, and a negative byte prints as
                // its unsigned value. The trailing colon is removed on the next line.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { } // for now eat exceptions
        return "02:00:00:00:00:00";
    }

    /**
     * Returns true only when the first character is '0' and every later character equals it. So
     * "0000" gives true, while "00A0" and "1000" give false.
     */
    private boolean allZeros(String str) {
        char firstChar = str.charAt(0);
        if (firstChar != '0') return false;

        for (int i =1; i < str.length(); i++) {
            if (firstChar != str.charAt(i)) return false;
        }

        return true;
    }


    /**
     * The default gives an empty "wifi_signal_strength" array in get_info; an override can return
     * readings instead.
     */
    protected Object[] getWifiSignalQueue() {
        return new Object[0];
    }

    /**
     * Obtain and return information about the system
     * @param message JSON, contains "get_info" command
     */
    protected void getInfo(JSONObject message) {
        // Gathers most values on the UI thread, then moves the name lookups and the battery read
        // to an AsyncTask before replying. The original request travels as the second task
        // argument so its id can be echoed.
        Context context = getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = telephonyManager.getDeviceId();
        String mPhoneNumber = telephonyManager.getLine1Number();

        String serialNumber;
        try {
            // Reads the "ril.serialnumber" system property through reflection because
            // SystemProperties is not a public API. The "" default means an unset property comes
            // back empty.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);

            serialNumber = (String) get.invoke(systemProperties, "ril.serialnumber", "");

            if("".equals(serialNumber)) {
                // From Android O the serial comes from Build.getSerial(); older releases expose it
                // as the Build.SERIAL field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    serialNumber = Build.getSerial();
                else
                    serialNumber = Build.SERIAL;
            }
        } catch (Exception e) {
			// Any reflection failure lands here and uses the same version-based fallback as an
			// empty property.
			Log.e("Serial number read", "Falling back to Build.SERIAL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                serialNumber = Build.getSerial();
            else
                serialNumber = Build.SERIAL;
        }
        // A serial made only of zeros is treated as unavailable.
        if (allZeros(serialNumber)) serialNumber = null; // Send "null" if unable to retrieve s/n

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on so that the connection info, MAC address and frequency below can be
        // read.
        if (!wifiManager.isWifiEnabled()) // get wifi info
            wifiManager.setWifiEnabled(true);

        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String mac = wInfo.getMacAddress();
        // Android reports this fixed address when the real one is hidden from apps, so the
        // interface is queried directly instead.
        if (mac.equals("02:00:00:00:00:00")) {
            mac = getWifiMacAddress(); // Grab actual MAC not fudged
        }

        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;

        // The totals add the system and data partitions: for example, 4 GB system plus 28 GB data
        // gives a storage_total of 32 GB. Free space is summed the same way.
        StatFs rootFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        StatFs dataFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long totalSize = rootFs.getTotalBytes() + dataFs.getTotalBytes();
        long availableSize = rootFs.getAvailableBytes() + dataFs.getAvailableBytes();

        String carrierName;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();

        // Both values are read through MainActivity.getProperty. hw_sku also replaces the device
        // and model fields for one device name below.
        String hw_sku = MainActivity.getProperty("ro.boot.hardware.sku");
        String lge_software_version = MainActivity.getProperty("ro.lge.swversion");

        JSONObject parameters = new JSONObject();
        try {
            // When Build.DEVICE matches "griffin" in any case, the SKU property is reported as
            // both device and model. "real_device_name" keeps Build.DEVICE either way.
            if (Build.DEVICE.equalsIgnoreCase("griffin")) {
                parameters.put("device", hw_sku);
                parameters.put("dut_model", hw_sku);
            } else {
                parameters.put("device", Build.DEVICE);
                parameters.put("dut_model", Build.MODEL);
            }

            // A missing or empty line number is sent as an explicit JSON null, so the key is
            // present in both cases.
            if (mPhoneNumber != null && !mPhoneNumber.equals(""))
                parameters.put("mobile_device_number", mPhoneNumber);
            else
                parameters.put("mobile_device_number", JSONObject.NULL);

            parameters.put("real_device_name", Build.DEVICE);
            // getResolution may be overridden, so the reported size follows the subclass.
            parameters.put("resolution", getResolution());
            parameters.put("version", "1.27.236");
            parameters.put("imei", imei);
            parameters.put("serial_number", serialNumber);
            parameters.put("mac_address", mac);
            parameters.put("memory_size", totalMemory);
            parameters.put("carrier_name", carrierName);
            parameters.put("storage_total", totalSize);
            parameters.put("storage_free", availableSize);
            // Keys are listed in the map's iteration order, which a HashMap does not fix.
            parameters.put("test_cases", new JSONArray(TEST_CASE_NAMES.keySet()));
            parameters.put("baseband_version", Build.getRadioVersion());
            parameters.put("build", Build.ID);
            parameters.put("dut_firmware", Build.VERSION.RELEASE);
            parameters.put("os_version", Build.VERSION.RELEASE);
            parameters.put("dut_manufacturer", android.os.Build.BRAND);
            parameters.put("device_owner", getDeviceOwnershipStatus());
            parameters.put("operating_system", "Android");
            // The security patch field exists only from Android M; earlier releases report an
            // empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                parameters.put("security_patch_level", Build.VERSION.SECURITY_PATCH);
            else
                parameters.put("security_patch_level", "");
            // sdk_level uses the string form Build.VERSION.SDK, not the integer SDK_INT.
            parameters.put("sdk_level", Build.VERSION.SDK);
            parameters.put("build_fingerprint", Build.FINGERPRINT);
            parameters.put("hw_sku", hw_sku);
            parameters.put("lge_software_version", lge_software_version);
            parameters.put("wifi_signal_strength",new JSONArray(getWifiSignalQueue()));
            parameters.put("wifi_center_frequency", wInfo.getFrequency());

        } catch (JSONException e) {
            Log.e("GetInfo", "Unable to make info JSON");
            e.printStackTrace();
        }

        new AsyncTask<JSONObject, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(JSONObject... params) {
                // params[0] is the info object built above and params[1] is the original request.
                JSONObject parameters = params[0];

                Log.d(TAG, "Getting human string");
                // These lookups run on the AsyncTask's background thread, off the UI thread.
                String humanReadable = ((PythiaApplication)getApplication()).getHumanReadableDeviceName();
                Log.d(TAG, "Human string is " + humanReadable);
                parameters = putToJson(parameters, "marketing_name", humanReadable);

                // For this one brand, the manufacturer from PythiaApplication overwrites the BRAND
                // value put earlier.
                if(android.os.Build.BRAND.equalsIgnoreCase("verizon")) {
                    Log.d(TAG, "Verizon detected, check manufacturer via csv");
                    String manufacturer = ((PythiaApplication)getApplication()).getDeviceManufacturer();
                    parameters = putToJson(parameters, "dut_manufacturer", manufacturer);
                }

                parameters = putToJson(parameters, "battery_info", getBatteryStatus());
                JSONObject reply = new JSONObject();
                JSONObject message = params[1];
                // The reply wraps everything under "parameters", with "reply_to" set to the
                // request id; a missing id leaves null there.
                reply = putToJson(reply, "reply_to", getFromJson(message, "id"));
                reply = putToJson(reply, "parameters", parameters);
                return reply;
            }

            // onPostExecute runs on the UI thread. The send itself is handed to the executor, and
            // its default onPostRun then queues the next receive.
            @Override
            protected void onPostExecute(JSONObject reply) {
                Log.d("ServiceBinder", "Sending info");
                super.onPostExecute(reply);
                Runnable sendMessageTask = new SendMessageRunnable(reply);
                PythiaApplication.threadExecutor.execute(sendMessageTask);
            }
        }.execute(parameters, message);
    }


    /**
     * This returns the resolution of phone screen (Activities should
     * override this method if they want to draw off screen)
     * @return JSON Encoded array of screen size
     * @throws JSONException can't find screen size
     */
    public JSONArray getResolution() throws JSONException {
        // getRealMetrics includes the areas under the system bars, so a 1080 by 2160 panel yields
        // [1080, 2160] even in immersive mode.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The int array is copied into the JSON array in width, height order.
        return new JSONArray(new int[]{width, height});
    }

    /**
     * Entry point for messages processed in main thread
     * @param message contains a command
     */
    protected void performCommand(JSONObject message) {
        Log.d(TAG,"Perform command initiated. Message is " + message.toString());
        if (message != null) {
            try {
                // A message without "command" throws here and is only logged. Unrecognised
                // commands match no case and send nothing, so no SendMessageRunnable runs to queue
                // the next receive.
                String command = message.getString("command");
                switch (command) {
                    case "auth":
                        authenticate(message);
                        break;
                    case "start_test_case":
                        startTest(message);
                        break;
                    case "get_info":
                        getInfo(message);
                        break;
                    case "continue_test":
                        // continue_test passes only the request id, not the whole message.
                        continueTest(message.getString("id"));
                        break;
                    case "stop_test_case":
                        stopTest();
                        break;
                    case "get_data":
                        getData(message);
                        break;
                    case "get_display_state":
                        getDisplayState(message);
                        break;
                    case "get_focus_change_summary":
                        getFocusChangesSummary(message);
                        break;
                    case "get_config":
                        getConfig(message);
                        break;
                    case "select_resource":
                        selectResource(message);
                        break;
                    case "terminate_connection":
                        terminateConnection(message);
                        break;
                    case "end_suite_screen":
                        DisplayEndSuiteScreen(message);
                        break;
                }
            } catch (JSONException e) {
                Log.d(TAG, "Unable to retrieve command: " + e.toString());
            }
        }
    }

    /**
     * This live prints the configuration sent by client
     * @param message JSON, should contain "get_config" command
     */
    protected abstract void getConfig(JSONObject message);

    /**
     * This switches resource to wanted by user
     * @param message JSON, should contain "select_resource" command
     */
    protected abstract void selectResource(JSONObject message);

    /**
     * This starts the test case with configuration parameters
     * @param message JSON, should contain "start_test_case" command
     */
    protected abstract void startTest(JSONObject message);

    /**
     * Stops the test case, report results immediately
     */
    protected abstract void stopTest();

    /**
     * Starts the next test case in queue
     * @param messageID id of the continue_test request
     */
    protected abstract void continueTest(String messageID);

    /**
     * This starts the data collection process
     * @param data JSON, should contain "get_data" command
     */
    protected abstract void getData(JSONObject data);

    /**
     * Reports the current state of the display
     * @param message JSON, should contain "get_display_state" command
     */
    protected abstract void getDisplayState(JSONObject message);

    /**
     * Report changes in focus that took place since Test Suite was started
     * @param message JSON, should contain "get_focus_change_summary" command
     */
    protected abstract void getFocusChangesSummary(JSONObject message);

    /**
     * This method displays results screen for end of testing
     * @param message JSON, contains results
     */
    protected abstract void DisplayEndSuiteScreen(JSONObject message);

    /**
     * Queues one blocking receive on the shared executor. synchronized guards only the submission,
     * not the receive itself. It is normally reached from SendMessageRunnable.onPostRun after each
     * reply.
     */
    protected synchronized void processCommands() {
        Log.d(TAG, "Starting receive");
        // Wait for commands
        Runnable receiveMessageRunnable = new ServerReceiveRunnable();
        PythiaApplication.threadExecutor.execute(receiveMessageRunnable);
    }

    // Event handlers
    /**
     * Handler when connection with server fails
     */
    protected void networkFailed() {
        // Finishing the activity ends the session for this screen.
        finish(); // Exit test
    }


    // Utility methods
    /**
     * Method to extract JSON message payload
     * @param json JSON to extract from
     * @param key Key to obtain
     * @return Found thing
     */
    protected Object getFromJson(JSONObject json, String key) {
        // Returns null when the key is missing or the lookup fails, after logging, so callers must
        // allow for null.
        Object data = null;
        try {
            data = json.get(key);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get from JSON");
            e.printStackTrace();
        }

        return data;
    }

    protected JSONObject getReplyMessage(String messageId) {
        // Every reply starts with "reply_to" set to the request id so the client can match it to
        // its request.
        JSONObject reply = new JSONObject();
        reply = putToJson(reply, "reply_to", messageId);
        return reply;
    }

    /**
     * Method to create reply messages with constant "reply_to"
     * @param messageId id of request
     * @param payload payload to send
     * @return reply message, ready to send
     */
    protected JSONObject getReplyWithPayload(String messageId, Object payload) {
        // For example, id "7" with payload {"response":"ab12"} yields
        // {"reply_to":"7","payload":{"response":"ab12"}}.
        JSONObject reply = getReplyMessage(messageId);
        try {
            reply.put("payload", payload);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to make payload");
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * Method to store data into JSON
     * @param target JSON to put to
     * @param key Key to put
     * @param data Thing to make into JSON
     * @return Resulting JSON
     */
    protected JSONObject putToJson(JSONObject target, String key, Object data) {
        // Mutates and returns the same target so calls can be chained. Any JSONException from put,
        // such as for a non-finite number, is only logged.
        try {
            target.put(key, data);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to put to JSON");
            e.printStackTrace();
        }
        return target;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.d(TAG, "Visibility changed");
        // Hides the framework action bar on each system UI visibility change.
        getActionBar().hide(); // this may not be needed as custom toolbars replace fully
    }

    protected JSONObject getBatteryStatus() {
        JSONObject batteryReport = new JSONObject();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to future ones.
        Intent batteryStatus = this.registerReceiver(null, intentFilter); // kinda hacky, maybe move out
        Bundle bundle = batteryStatus.getExtras();
        if (bundle != null) {
            // Each extra of that broadcast is copied into the report under its own key.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                batteryReport = putToJson(batteryReport, key, value);
                Log.d(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }


        return batteryReport;
    }

    /**
     * This method collects camera information
     * @param lensFacing CameraCharacteristics.LENS_FACING_FRONT or CameraCharacteristics.LENS_FACING_BACK
     * @return Map of camera ids and characteristics of the selected camera (if they have one)
     */
    protected Map<String, CameraCharacteristics> getCameraInfo(int lensFacing) {
        // Collects cameras whose LENS_FACING equals the requested value, keyed by id. If listing
        // or a lookup throws, the cameras gathered before that point are still returned.
        Map<String, CameraCharacteristics> cameraIdList = new HashMap<>();
        try
        {
            CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
            String[] idList = cameraManager.getCameraIdList();

            for (String id : idList)
            {
                Log.d("CameraLauncher", "Found camera: " + id);
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                // LENS_FACING comes back as an Integer, which is unboxed for the comparison.
                if(c.get(CameraCharacteristics.LENS_FACING) == lensFacing)
                    cameraIdList.put(id, c);
            }
            Log.d("CameraLauncher", "All ids: " + cameraIdList.toString());
        } catch (Exception e) { // Rather than risk crashing
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        return cameraIdList;
    }

    /**
     * This function returns camera ids of cameras with flash
     * @return list of camera ids
     */
    protected ArrayList<String> getCameraFlashIds() {
        // Lists only back-facing cameras that report an available flash. An access failure returns
        // the ids found so far.
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        ArrayList<String> flashIds = new ArrayList<>();
        try {
            String[] ids = cameraManager.getCameraIdList();
            for(String id : ids) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                /* Check they are both back camera and have flashes */
                if(c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                        && c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    flashIds.add(id);
                }
            }
        } catch(CameraAccessException e){
            Log.e("TorchActivity", "Unable to access cameras");
            e.printStackTrace();
        }

        return flashIds;
    }

    /**
     * This takes a set of filenames, reads them from the app's private files into memory,
     * then deletes said files
     * @param filenames list containing filenames to read
     * @return array of byteArrays
     */
    protected ArrayList<byte[]> readFiles(ArrayList<String> filenames){
        // Reads each named file from app-private storage in full, then deletes it. A file that
        // fails to open or read is logged, skipped and not deleted, so the result can be shorter
        // than the input.
        ArrayList<byte[]> files = new ArrayList<>();
        for (String f : filenames) {
            try {
                FileInputStream f_in = openFileInput(f);
                BufferedInputStream buf_in = new BufferedInputStream(f_in);

                // The buffer is sized from the file channel, so its length equals the file's size
                // when opened.
                byte[] buffer = new byte[(int) f_in.getChannel().size()];
                f_in.read(buffer);
                // Closing the buffered wrapper also closes the underlying file stream.
                buf_in.close();

                files.add(buffer);

                // Deletion happens only after the bytes have been added to the list.
                deleteFile(f);
            } catch (IOException e) {
                Log.e("ReadFiles", e.toString());
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Waits for the given milliseconds and ignores the going-to-sleep exceptions
     * @param milliseconds time to sleep
     */
    protected void waitSleeping(long milliseconds) {
        // An interrupt ends the wait early and is printed, and the method then returns normally.
        try{ Thread.sleep(milliseconds); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    // Tasks
    /**
     * This packages messages into tasks for runnables
     */
    public class SendMessageRunnable implements Runnable {
        /**
         * Delay in milliseconds before sending, and whether a receive follows the send; the
         * defaults are 0 and true.
         */
        private int waitMs = 0;
        private boolean receiveAfterSend = true;
        private JSONObject message;

        public SendMessageRunnable(JSONObject message, int waitMs, boolean receiveAfterSend) {
            Log.d(TAG, "Send message runnable created");
            this.waitMs = waitMs;
            this.receiveAfterSend = receiveAfterSend;
            this.message = message;
        }

        /**
         * The one-argument form sends at once and then waits for the next command.
         */
        public SendMessageRunnable(JSONObject message) {
            this(message, 0, true);
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "Send message runnable executing");
                // Sleeps on the executor thread, not the UI thread.
                Thread.sleep(waitMs);
                ((PythiaApplication)getApplication()).getServer().sendMessage(message);
            } catch (Exception e) {
                Log.d(TAG, "Sending failed: " + e.toString());
                e.printStackTrace();
                // networkFailed ends the session, so no receive follows.
                receiveAfterSend = false;
                // networkFailed is posted before the finally block posts onPostRun, so on the UI
                // thread the activity starts finishing before onPostRun sees receiveAfterSend as
                // false.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkFailed();
                    }
                });

            } finally {
                // Runs after both success and failure, and always on the UI thread, which is where
                // overrides such as the terminate handler run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostRun();
                    }
                });
            }
        }

        /**
         * Default follow-up: queues the next receive unless it was disabled by the constructor or
         * by a failed send. An override that does not call this ends the receive loop.
         */
        public void onPostRun() {
            if (receiveAfterSend) processCommands();
        }
    }
    // The socket for async transfer
    protected static class AsyncSocket extends NetworkBase {
        /**
         * The constructor connects immediately, so an unreachable client surfaces as an
         * IOException from the constructor.
         */
        private Socket socket;
        public AsyncSocket(InetAddress ip, int port) throws IOException {
            socket = new Socket(ip, port);
        }

        @Override
        protected void connectionFailed() {
            Log.d("AsyncSocket", "Connection failed");
        }

        /**
         * Framing and error handling come from NetworkBase.sendMessage, applied to this socket.
         */
        public void sendMessage(byte[] data) throws NetworkException {
            super.sendMessage(data, socket);
        }
    }

    /**
     * Pushes a list of byte arrays to the client over a fresh socket to clientIP and port,
     * separate from the command connection, then closes that socket.
     */
    public static class DataTransferTask implements Runnable {
        private ArrayList<byte[]> data;
        private int port;
        private InetAddress clientIP;

        public DataTransferTask(ArrayList<byte[]> data, int port, InetAddress clientIP) {
            this.data = data;
            this.port = port;
            this.clientIP = clientIP;
        }

        @Override
        public void run() {
            AsyncSocket socket;
            try {
                Log.d("AsyncIP", clientIP.toString());
                Log.d("AsyncPort", String.valueOf(port));
                // If the connection cannot be made, the task logs the error and returns without
                // sending anything.
                socket = new AsyncSocket(clientIP, port);
            } catch(Exception e) {
                Log.e("AsyncSend", "Error creating socket"); Log.e("AsyncSend", e.toString());
                return;
            }

            // An empty list still sends one zero-length message, so the client receives at least
            // one message in every case.
            if (data.isEmpty()) {
                try {
                    socket.sendMessage(new byte[0]);
                } catch (NetworkBase.NetworkException e) {
                    e.printStackTrace();
                    Log.e("AsyncSend", e.toString());
                }
            }
            // Each chunk goes out as a separate message. A failed chunk is logged and the loop
            // moves on to the next one.
            for(byte[] chunk : data) {
                try {
                    Log.d("AsyncSend", "New message begins");
                    socket.sendMessage(chunk);
                } catch(NetworkBase.NetworkException e) {
                    e.printStackTrace();
                    Log.e("AsyncSend", e.toString());
                }
            }

            Log.d("AsyncSend", "All async sending done");
            try {
                // The outer class can read the nested class's private socket field directly.
                socket.socket.close();
            } catch (IOException e) {
                Log.e("AsyncSend", e.toString());
            }
        }
    }

    /**
     * Each instance reads a single message, and the next receive is queued only after a reply has
     * been sent.
     */
    protected class ServerReceiveRunnable implements Runnable {
        public ServerReceiveRunnable() {
            Log.d(TAG, "Receive message runnable created");

        }

        @Override
        public void run() {
            Log.d(TAG, "Receive message runnable executed");
            try {
                Log.d(TAG, "Server receive started");
                // Blocks this executor thread until the server yields one JSON message. Handling
                // is posted to the UI thread because the handlers work on the activity.
                final JSONObject res = ((PythiaApplication)getApplication()).getServer().receive();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performCommand(res);
                    }
                });

            } catch (NetworkBase.NetworkException e) {
                // A network error restarts the whole application rather than ending only this
                // activity.
                Log.d(TAG, e.toString());
                e.printStackTrace();
                ((PythiaApplication)getApplication()).restartApplication(); // try again

            } catch (JSONException e) {
                // A message that cannot be parsed as JSON ends the session through networkFailed
                // on the UI thread.
                Log.d(TAG, e.toString());
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkFailed();
                    }
                });

            }
        }
    }

    /**
     * Challenge-response: the payload's "response" is the lowercase SHA-256 hex of the fixed
     * secret string followed by the challenge taken from "parameters".
     */
    private void authenticate(JSONObject message) {
        String secret = "AUTH_SECRET_PLACEHOLDER";

        JSONObject params = (JSONObject) getFromJson(message, "parameters");
        String challenge = (String) getFromJson(params, "challenge");
        String response = sha256(secret + challenge);
        JSONObject reply = null;

        try {
            JSONObject payload = new JSONObject();
            payload.put("response", response);
            reply = getReplyWithPayload(message.getString("id"), payload);
            Log.d(TAG, reply.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Sending through SendMessageRunnable also queues the next receive once the reply is out.
        Runnable task = new CommunicationActivity.SendMessageRunnable(reply);
        PythiaApplication.threadExecutor.execute(task);
    }

    /**
     * Returns 64 lowercase hex characters. Each byte is masked to 0–255 and padded to two digits,
     * so 0x0A becomes "0a" and 0xFF becomes "ff". Encoding the input as UTF-8 keeps the digest the
     * same whatever the device's default charset, and any checked failure is rethrown unchecked.
     */
    public static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
