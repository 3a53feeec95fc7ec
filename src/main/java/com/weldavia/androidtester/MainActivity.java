/*
 * Serves as the home screen of an on-device hardware test agent: it shows a QR code describing the
 * device and its network address, accepts a remote client over the application's socket server,
 * and starts test-case activities on request. onCreate applies device-owner settings and requests
 * permissions one at a time; once all are granted, checkTestCaseAvailability registers in
 * TEST_CASE_NAMES the tests the hardware supports. showQRCode runs QRCodeTask in the background,
 * and its completion starts a ConnectionTask; a connected client switches the screen into
 * connected mode and hands off to processCommands, while lost connections and network errors start
 * a new accept. Two self-reposting handlers tick every second, one counting down the screensaver
 * and one sampling Wi-Fi RSSI, and NFC tags arrive through foreground dispatch in onNewIntent.
 */
package com.weldavia.androidtester;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.ConsumerIrManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.weldavia.androidtester.testcase.AudioPlaybackActivity;
import com.weldavia.androidtester.testcase.BacklightActivity;
import com.weldavia.androidtester.testcase.BasebandActivity;
import com.weldavia.androidtester.testcase.BatteryHealthActivity;
import com.weldavia.androidtester.testcase.BluetoothActivity;
import com.weldavia.androidtester.testcase.BullseyeActivity;
import com.weldavia.androidtester.testcase.ButtonActivity;
import com.weldavia.androidtester.testcase.CameraLauncherActivity;
import com.weldavia.androidtester.testcase.CapacitiveButtonActivity;
import com.weldavia.androidtester.testcase.CheckerboardActivity;
import com.weldavia.androidtester.testcase.ConnectorActivity;
import com.weldavia.androidtester.testcase.DataTransferActivity;
import com.weldavia.androidtester.testcase.DebugAudioPlaybackActivity;
import com.weldavia.androidtester.testcase.ForceActivity;
import com.weldavia.androidtester.testcase.GpsActivity;
import com.weldavia.androidtester.testcase.HeadsetActivity;
import com.weldavia.androidtester.testcase.IREmitterActivity;
import com.weldavia.androidtester.testcase.LedActivity;
import com.weldavia.androidtester.testcase.LightActivity;
import com.weldavia.androidtester.testcase.MicActivity;
import com.weldavia.androidtester.testcase.MobileNetworkingActivity;
import com.weldavia.androidtester.testcase.MotionSensorActivity;
import com.weldavia.androidtester.testcase.NFCReaderActivity;
import com.weldavia.androidtester.testcase.OsVersionActivity;
import com.weldavia.androidtester.testcase.PressureSensorActivity;
import com.weldavia.androidtester.testcase.ProximitySensorActivity;
import com.weldavia.androidtester.testcase.QRCodeActivity;
import com.weldavia.androidtester.testcase.RootCheckActivity;
import com.weldavia.androidtester.testcase.SDCardActivity;
import com.weldavia.androidtester.testcase.SimActivity;
import com.weldavia.androidtester.testcase.StatusActivity;
import com.weldavia.androidtester.testcase.TorchActivity;
import com.weldavia.androidtester.testcase.TouchGridActivity;
import com.weldavia.androidtester.testcase.TouchIDActivity;
import com.weldavia.androidtester.testcase.UsbDataActivity;
import com.weldavia.androidtester.testcase.VibrationActivity;
import com.weldavia.androidtester.testcase.WifiActivity;
import com.weldavia.androidtester.testcase.display.DisplayActivity;
import com.weldavia.androidtester.testcase.heartrate.HeartRateActivity;
import com.weldavia.androidtester.testcase.heartrate.SamsungHeartRateActivity;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Also receives WifiDirectWrapper callbacks, which can only fire once onCreate has created the
 * wrapper, and that happens only when wifiMode is WIFI_MODE_DIRECT.
 */
public class MainActivity extends CommunicationActivity
                          implements WifiDirectWrapper.WifiDirectListener {

  // Request permission constants:
  // 101: BODY_SENSORS intialization
  private static final int LIGHT_PERMISSION = 119;
  /**
   * Request codes for startActivityForResult and requestPermissions. onActivityResult and
   * onRequestPermissionsResult route replies by these numbers, so each must stay unique, including
   * 120 for tests and the literal 101 used for the heart-rate permission.
   */
  private static final int BLUETOOTH_REQUEST_ENABLE = 108;
  private static final int CAMERA_PERMISSION_REQUEST = 102;
  private static final int FINGERPRINT_PERMISSION_REQUEST = 115;
  private static final int WAKE_LOCK_REQUEST = 107;
  private static final int MIC_PERMISSION_REQUEST = 106;
  private static final int COARSE_LOCATION_REQUEST = 109;
  private static final int FINE_LOCATION_REQUEST = 110;
  private static final int GPS_PERMISSION_REQUEST = 124;
  private static final int BODY_SENSORS_REQUEST = 118;
  private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 111;
  private static final int READ_EXTERNAL_STORAGE_REQUEST = 112;
  private static final int MODIFY_AUDIO_REQUEST = 113;
  private static final int IR_REQUEST = 114;
  private static final int NFC_REQUEST = 117;
  private static final int READ_PHONE_STATE_REQUEST = 116;
  // starting tests
  private static final int START_TEST_REQUEST = 120;

  private String TAG = getClass().toString();

  private WifiManager wm = null;
  private WifiInfo wInfo; 

  private WifiDirectWrapper mWifiDirectWrapper;

  /**
   * WIFI_MODE_DIRECT takes hostname, password and IP from mWifiDirectWrapper; WIFI_MODE_WLAN reads
   * SSID and IP from WifiManager and has showQRCode watch for address changes.
   */
  private static final int WIFI_MODE_UNSET = -1;
  private static final int WIFI_MODE_DIRECT = 0;
  private static final int WIFI_MODE_WLAN = 1;
  private static final boolean IS_SCREENSAVER_ENABLED = true;

  /**
   * Counted down once per ssUpdateTimer tick of one second, so the screensaver can turn on about
   * 120 seconds after the last reset.
   */
  private static final int DEFAULT_SCREENSAVER_TIMEOUT = 120;

  /** Determines which WiFi connectivity method is used for devices. Possible values: WIFI_MODE_DIRECT,
   * WIFI_MODE_WLAN */
  private int wifiMode = WIFI_MODE_WLAN;
  /**
   * Built once by getGsmListener in onCreate; onResume and onPause switch it between
   * LISTEN_CELL_INFO and LISTEN_NONE, so cell updates arrive only in the foreground.
   */
  private PhoneStateListener listener;

  /**
   * Maps each runtime permission to its request code; checkPermissions walks it until it finds one
   * missing.
   */
  private Map<String, Integer> appPermissions;
  private TelephonyManager tm = null;
  private LocationManager locationManager = null;

  /** Previous instance's running task object.*/
  private ConnectionTask connectionTask;

  /** Previous instance's running task object.*/
  private QRCodeTask qrCodeTask;

  @Override
  protected Object[] getWifiSignalQueue() {
    // Returns a new array of the buffered RSSI samples, oldest first; samples added later do not
    // change it.
    return SignalStrengthQueue.toArray();
  }

  private List<ScanResult> scanResults;
  private Handler WifiSignalStrengthHandler = new Handler();
  /**
   * Holds RSSI readings in dBm; 50 is only the initial capacity, and the runnable below enforces
   * the limit of 50.
   */
  private ArrayDeque<Integer> SignalStrengthQueue = new ArrayDeque<Integer>(50);

  /**
   * Samples the RSSI once a second and reposts itself until onDestroy removes it. It uses wm,
   * which onStart assigns before this first tick, posted one second after onCreate, can run.
   */
  private Runnable WifiSignalStrenghRunnable = new Runnable() {
    @Override
    public void run() {
      wInfo = wm.getConnectionInfo();
      Integer SignalStrength = wInfo.getRssi();
      // Sliding window: at 50 entries the oldest is dropped before appending, so after 60 seconds
      // the queue holds samples 11 to 60.
      if(SignalStrengthQueue.size() >= 50) {
        SignalStrengthQueue.remove();
        SignalStrengthQueue.add(SignalStrength);
      } else {
        SignalStrengthQueue.add(SignalStrength);
      }

      /* get Wifi signal strength every second */
      WifiSignalStrengthHandler.postDelayed(this, 1 * 1000);
    }
  };

  /**
   * The adapter stays null without NFC; the pending intent, filters and tech lists built in
   * onCreate are passed to enableForegroundDispatch in onResume.
   */
  NfcAdapter nfcAdapter = null;
  NfcManager nfcManager;
  PendingIntent pendingIntent;
  IntentFilter[] intentFiltersArray;
  String[][] techListsArray;
  /**
   * Decoded payload of the last NDEF tag; null until a tag is read, and updateNFCStatus uses it to
   * choose the tag-registered texts.
   */
  String nfcData = null;

  /** Status of screensaver */
  private boolean isScreensaverOn = false;

  /** Timer for screensaver */
  private int screensaverTimeoutIn = DEFAULT_SCREENSAVER_TIMEOUT;

  /**
   * Drives ssUpdateTimer on the main thread.
   */
  private Handler ssHandler = new Handler();

  /** UI Displays */
  private LinearLayout mainLayout;
  private ImageView imageView;
  private TextView versionTextView;
  private TextView ipTextView;
  private TextView adminTextView;
  private TextView nfcTextView;

  private TextView ssTextView;

  private TextView imeiTextView;

  private DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
  /**
   * The fixed pattern and US symbols format every value below 10000 to seven characters with a
   * dot, e.g. 967.3221 to 0967.32, matching the width of the 1111.11 placeholder that jsonToQrCode
   * replaces.
   */
  private DecimalFormat formatter = new DecimalFormat("0000.00", decimalSymbols);
  private int nfcPermissionCounter = 0;
  /**
   * These two cap at three the prompts checkTestCaseAvailability opens to enable Bluetooth and
   * GPS.
   */
  private int bluetoothPermissionCounter = 0;
  private int gpsPermissionCounter = 0;

  /**
   * Built in onCreate and registered only between onResume and onPause.
   */
  private IntentFilter connectivityFilter;
  private WifiBroadcastReceiver connectivityReceiver;
  /**
   * Reruns showQRCode on every connectivity change, which rebuilds the code when the IP encoded in
   * it no longer matches.
   */
  private class WifiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.d(TAG, "Wifi receiver got an intent with action " + action);

      // The filter also matches ACTION_SCREEN_OFF, but only CONNECTIVITY_ACTION has a case, so
      // screen-off intents are just logged.
      switch(action){
        case ConnectivityManager.CONNECTIVITY_ACTION:
          Log.d(TAG, "CONNECTIVITY ACTION");
          showQRCode();
          break;
      }
    }
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "APP LifeCycle: onPause");
    super.onPause();
    // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
    // throws IllegalArgumentException, so the two must stay balanced.
    unregisterReceiver(connectivityReceiver);

    if (nfcAdapter != null) {
      // Foreground dispatch is switched off before leaving the foreground and enabled again in
      // onResume.
      nfcAdapter.disableForegroundDispatch(this);
    }

    try {
      // Stops cell-info callbacks while paused; a missing phone permission shows up as
      // SecurityException and is only logged.
      tm.listen(listener, PhoneStateListener.LISTEN_NONE);
    } catch (SecurityException ex) {
      Log.e(TAG, "Couldn't stop phone state listener", ex);
    }
  }

  @Override
  protected void onResume() {
    Log.d(TAG, "APP LifeCycle: onResume");
    super.onResume();
    // Connectivity broadcasts reach showQRCode only while the activity is in the foreground.
    registerReceiver(connectivityReceiver, connectivityFilter);

    final View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(UI_FLAGS);

    Log.d("OnResume", "Wifi mode is " + wifiMode);

    // Rechecks the address on each resume and reuses or rebuilds the QR code.
    showQRCode();

    if (nfcAdapter != null) {
      // While resumed, NDEF tags of any MIME type are routed to this instance and arrive in
      // onNewIntent through the SINGLE_TOP pending intent.
      nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
      Log.d(TAG, "foregroundDispatch enabled");
    } else {
      Log.d(TAG, "foregroundDispatch disabled");
    }

    try {
      tm.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
    } catch (SecurityException ex) {
      Log.e(TAG, "Couldn't start phone state listener", ex);
    }

    // Refreshes the NFC text in case NFC was toggled while paused, and restarts the 120-second
    // screensaver countdown.
    updateNFCStatus();
    resetScreensaverTimeout();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "APP LifeCycle: onCreate");
    super.onCreate(savedInstanceState);

    // Finish a duplicate instance launched from the launcher when the task already exists
    if (!isTaskRoot()) {
      // Returning right after finish skips all setup below, so this instance creates no receivers,
      // handlers, NFC state or server.
      Intent intent = getIntent();
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction() != null &&
              intent.getAction().equals(Intent.ACTION_MAIN)) {
        Log.d(TAG, "APP LifeCycle: onCreate resuming app workaround");
        finish();
        return;
      }
    }

    setContentView(R.layout.activity_main);

    mainLayout = (LinearLayout) findViewById(R.id.activity_main);
    imageView = (ImageView) findViewById(R.id.imageView);
    versionTextView = (TextView) findViewById(R.id.version_text);
    ipTextView = (TextView) findViewById(R.id.ip_text);
    adminTextView = (TextView) findViewById(R.id.admin_mode_text);
    imeiTextView = (TextView) findViewById(R.id.imei_text);
    nfcTextView = (TextView) findViewById(R.id.nfc_status);
    ssTextView = (TextView) findViewById(R.id.screensaver_timer);

    ((PythiaApplication) getApplication()).setQRCode(null);

    tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

    // Shows the manifest versionName; if the lookup fails the version text keeps its layout value.
    try {
      PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pInfo.versionName;
      versionTextView.setText(version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // getDeviceOwnershipStatus and mDPM belong to the base class. As device owner the app allows
    // itself lock task, permits its own uninstall and lifts three user restrictions.
    if (getDeviceOwnershipStatus()) {
        Log.d(TAG, "App is device owner, setting properties");
        adminTextView.setText("Admin mode: enabled");

        // Must come before any startLockTask, since setLockTaskMode only starts lock task when
        // isLockTaskPermitted reports this package.
        mDPM.setLockTaskPackages(
                mDeviceOwnerReceiver, new String[]{getPackageName()});

        mDPM.setUninstallBlocked(mDeviceOwnerReceiver,getPackageName(),false);

        // These strings are the UserManager keys for uninstalling apps, configuring Wi-Fi and the
        // fun restriction.
        mDPM.clearUserRestriction(mDeviceOwnerReceiver, "no_uninstall_apps");
        mDPM.clearUserRestriction(mDeviceOwnerReceiver, "no_config_wifi");
        mDPM.clearUserRestriction(mDeviceOwnerReceiver, "no_fun");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // From API 23 runtime permissions are granted automatically and the keyguard is
          // disabled, so the permission walk can pass without dialogs.
          mDPM.setPermissionPolicy(mDeviceOwnerReceiver, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
          mDPM.setKeyguardDisabled(mDeviceOwnerReceiver, true);
        }

        // Keeps Wi-Fi on while the screen is off, which the screensaver allows once it clears the
        // keep-screen-on flag.
        mDPM.setGlobalSetting(
            mDeviceOwnerReceiver, Settings.Global.WIFI_SLEEP_POLICY,
            String.valueOf(Settings.Global.WIFI_SLEEP_POLICY_NEVER));
    } else {
        adminTextView.setText("Admin mode: disabled");
    }

    // The shortcut is broadcast only once; addShortcut records the flag in this activity's private
    // preferences.
    if (!getPreferences(0).getBoolean("PYTHIA_SHORTCUT_ADDED", false)) {
      addShortcut();
    }

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter != null) {
      // Switches Bluetooth on without asking; checkTestCaseAvailability still prompts if it finds
      // the adapter off.
      mBluetoothAdapter.enable();
    }

    // Starts with the screen held on at full brightness.
    setScreensaver(false);

    connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityFilter.addAction(Intent.ACTION_SCREEN_OFF);
    connectivityReceiver = new WifiBroadcastReceiver();

    // Direct wifi connection allows to setup device-to-device connections
    if (wifiMode == WIFI_MODE_DIRECT) {
      mWifiDirectWrapper = new WifiDirectWrapper(this);
      mWifiDirectWrapper.addListener(this);
      mWifiDirectWrapper.initialize();
    }

    // HashMap iteration order is unspecified, so permissions are requested in hash order, not in
    // the order listed here.
    appPermissions = new HashMap<>();
    appPermissions.put(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST);
    appPermissions.put(Manifest.permission.WAKE_LOCK, WAKE_LOCK_REQUEST);
    appPermissions.put(Manifest.permission.RECORD_AUDIO, MIC_PERMISSION_REQUEST);
    appPermissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, COARSE_LOCATION_REQUEST);
    appPermissions.put(Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION_REQUEST);
    appPermissions.put(Manifest.permission.BODY_SENSORS, BODY_SENSORS_REQUEST);
    appPermissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_REQUEST);
    appPermissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_REQUEST);
    appPermissions.put(Manifest.permission.MODIFY_AUDIO_SETTINGS, MODIFY_AUDIO_REQUEST);
    appPermissions.put(Manifest.permission.TRANSMIT_IR, IR_REQUEST);
    appPermissions.put(Manifest.permission.READ_PHONE_STATE, READ_PHONE_STATE_REQUEST);
    appPermissions.put(Manifest.permission.NFC, NFC_REQUEST);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      appPermissions.put(Manifest.permission.USE_FINGERPRINT, FINGERPRINT_PERMISSION_REQUEST);
    }
    // Requests the first missing permission; checkTestCaseAvailability runs only once all are
    // granted, either now or from onRequestPermissionsResult.
    checkPermissions(appPermissions);

    //NFC config
    nfcManager = (NfcManager)getApplicationContext().getSystemService(Context.NFC_SERVICE);
    // nfcAdapter can still be null after this; onPause, onResume and updateNFCStatus all check it.
    if (nfcManager != null) {
      Log.d(TAG, "Got nfcManager");
      nfcAdapter = nfcManager.getDefaultAdapter();
      updateNFCStatus();

      // SINGLE_TOP makes dispatch reuse this instance and deliver tags to onNewIntent instead of
      // starting a new activity.
      pendingIntent = PendingIntent.getActivity(
              this, 0, new Intent(this, getClass())
                      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
      IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

      try {
        // The wildcard type matches NDEF messages of any MIME type; the exception branch exists
        // because the method declares a checked exception.
        ndef.addDataType("*/*");
      } catch (IntentFilter.MalformedMimeTypeException e) {
        throw new RuntimeException("fail", e);
      }
      intentFiltersArray = new IntentFilter[] {ndef, };
      // Every class name read from the XML goes into one inner array, so a tag must support all
      // the listed technologies to match that tech list.
      ArrayList<String> techListArray = parseTechList();
      techListsArray = new String[][]{
              techListArray.toArray(new String[0])
      };
    } else {
      Log.d(TAG, "nfcManager not available");
    }

    try {
      // Registered here as well as in onResume; the second call registers the same listener again.
      listener = getGsmListener();
      tm.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
    } catch (SecurityException ex) {
      Log.e(TAG, "Couldn't start phone state listener", ex);
    }
    // Both chains start one second after creation and then repost themselves every second.
    ssHandler.postDelayed(ssUpdateTimer, 1 * 1000);
    WifiSignalStrengthHandler.postDelayed(WifiSignalStrenghRunnable, 1 * 1000);
    mainLayout.requestLayout();

    // Any touch on the background restarts the countdown; returning true consumes the event.
    mainLayout.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        resetScreensaverTimeout();
        return true;
      }
    });

    // Touching the QR image also restarts the countdown and reapplies the immersive full-screen
    // flags, hiding the system bars again.
    imageView.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        resetScreensaverTimeout();
        final View decorView = getWindow().getDecorView();
        final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | 0x04000000;
        decorView.setSystemUiVisibility(uiOptions);
        return true;
      }
    });

    try{
      // Flags 0 change the notification volume without showing the volume panel; a
      // SecurityException is only logged.
      AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

      // Set the notification meter to zero just in case
      audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
      Log.d(TAG, "Notifications silenced");
    }
    catch(SecurityException ex){
      Log.e(TAG, "Couldn't silence notifications.", ex);
    }
  }

  /**
   * Restarts the countdown at 120 and turns the screensaver off, since setScreensaver(false)
   * always takes its keep-on branch.
   */
  private void resetScreensaverTimeout() {
    screensaverTimeoutIn = DEFAULT_SCREENSAVER_TIMEOUT;
    setScreensaver(false);
  }

  /**
   * Four texts come from two facts, whether the adapter is enabled and whether nfcData holds a
   * tag; without an adapter only the unavailable text shows.
   */
  private void updateNFCStatus() {
    if (nfcAdapter != null) {
      if (nfcAdapter.isEnabled()) {
        if (nfcData == null) {
          nfcTextView.setText("NFC: enabled");
        }
        else {
          nfcTextView.setText("NFC: tag registered");
        }
      } else {
        if (nfcData == null) {
          nfcTextView.setText("NFC: disabled");
        } else {
          nfcTextView.setText("NFC: disabled (tag registered)");
        }
      }
    } else {
      nfcTextView.setText("NFC: not available");
    }
  }

  /**
   * Reads R.xml.nfc_tech_list and keeps only text nodes, one technology class name each; a parse
   * error keeps whatever was collected so far.
   */
  private ArrayList<String> parseTechList() {
    ArrayList<String> techListArray = new ArrayList<>();
    XmlResourceParser xrp = getResources().getXml(R.xml.nfc_tech_list);
    try {
      // Moves past the start-document event before the loop inspects event types.
      xrp.next();
      int eventType = xrp.getEventType();
      while (eventType != XmlResourceParser.END_DOCUMENT) {
        if (eventType == XmlResourceParser.TEXT) {
          techListArray.add(xrp.getText());
        }
        eventType = xrp.next();
      }
    } catch (IOException | XmlPullParserException e) {
      Log.e(TAG, "Couldn't parse tech list.", e);
    }

    // Also stores the list into techListsArray; onCreate then assigns the same content again from
    // the returned list.
    techListsArray = new String[][]{
            techListArray.toArray(new String[0])
    };

    return techListArray;
  }

  /**
   * While the screensaver is off, each tick shows the remaining count and decrements it, and at
   * zero asks setScreensaver(true); while it is on, the tick only reposts.
   */
  private Runnable ssUpdateTimer = new Runnable() {
    @Override
    public void run() {
      if (!isScreensaverOn) {
        ssTextView.setText("Screensaver disabled for: " + screensaverTimeoutIn);
        if (screensaverTimeoutIn > 0) {
          screensaverTimeoutIn--;
        } else  {
          // The counter never goes below zero, so once there the request repeats every tick;
          // setScreensaver refuses while a client is connected, leaving the count at zero and the
          // screen on.
          if (screensaverTimeoutIn == 0) {
            Log.d(TAG, "Timeout reached. Enable screensaver.");
            setScreensaver(true);
          }
        }
      }
      // The unconditional repost keeps the chain alive until setConnectedMode(true) or onDestroy
      // removes it.
      ssHandler.postDelayed(ssUpdateTimer, 1 * 1000);
    }
  };

  // Leave lock task mode and clear restrictions when going back
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Both calls do nothing unless the app is device owner; any exception they throw is ignored.
    try{
      setLockTaskMode(false);
      setLockTaskProperties(false);
    }
    catch (Exception e){

    }
  }

  /**
   * Sets/disables lock task properties if running as device owner
   * @param activate
   */
  private void setLockTaskProperties(boolean activate){
    //Check if run from device owner
    if (getDeviceOwnershipStatus()) {
      // Activating only disables the status bar on API 23 and later; deactivating also clears the
      // uninstall restriction and re-enables the status bar.
      if (activate) {
        Log.d(TAG, "App is device owner, setting restrictions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          mDPM.setStatusBarDisabled(mDeviceOwnerReceiver, true);
        }
      }
      else {
        Log.d(TAG, "App is device owner, clearing user restrictions");
        mDPM.clearUserRestriction(mDeviceOwnerReceiver, "no_uninstall_apps");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
          mDPM.setStatusBarDisabled(mDeviceOwnerReceiver, false);
        }
      }
    }
    else {
        Log.d(TAG, "APP IS NOT DEVICE OWNER");
    }
  }


  /**
   * Returns true when already granted; otherwise fires an asynchronous request under the given
   * code and returns false, leaving the answer to onRequestPermissionsResult.
   */
  private boolean checkSinglePermission(String manifestPermission, int permissionConstant) {
    if (ActivityCompat.checkSelfPermission(this, manifestPermission) !=
            PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{manifestPermission}, permissionConstant);
      Log.e("OnStart", "No permissions " + manifestPermission);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Stops at the first missing permission, so only one dialog is pending at a time;
   * onRequestPermissionsResult calls this again, advancing one permission per reply until all
   * pass. A refused permission other than camera is simply requested again on the next pass.
   */
  private void checkPermissions(Map<String, Integer> permissionMap) {
    for (Map.Entry<String, Integer> entry : permissionMap.entrySet()){
      if (!checkSinglePermission(entry.getKey(), entry.getValue()))
          return;
    }

    checkTestCaseAvailability();
  }

  @Override
  protected void onStart() {
    Log.d(TAG, "APP LifeCycle: onStart");
    super.onStart();

    // Read again on every start, because the phone-state permission may have been granted in
    // between.
    String imei = getDeviceImei();
    if (imei != null) {
      imeiTextView.setText("IMEI: " + imei);
    } else {
      imeiTextView.setText("IMEI: cannot read");
    }

    Log.d(TAG, "On start");
    // wm is assigned here rather than in onCreate; the RSSI sampler, showQRCode, generateQRCode
    // and pollWifiStatus all use it afterwards.
    wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wInfo = wm.getConnectionInfo();

    Log.d(TAG, "Wifi mode is " + wifiMode);
    // Use internal wireless connection for connection with PC
    wm.setWifiEnabled(true);
    // If Wi-Fi still reports disabled right after the enable call, the Wi-Fi settings screen is
    // opened.
    if (!wm.isWifiEnabled()) {
      startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      return;
    }
  }

  /**
   * Adds the test only when a default sensor of the type exists and the name is not yet mapped, so
   * an entry put earlier is kept.
   */
  private void addTestIfSensorPresent(int sensorType, String testCase, Class<?> testClass) {
    SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    if ((sensorManager.getDefaultSensor(sensorType) != null) &&
            !TEST_CASE_NAMES.containsKey(testCase)) {
      TEST_CASE_NAMES.put(testCase, testClass);
    }
  }

  /**
   * Unlike addTestIfSensorPresent, this replaces any existing entry for the name.
   */
  private void addTestIfHasFeature(String feature, String testCase, Class<?> testClass) {
    PackageManager packageManager = getPackageManager();

    // Adds the test command to the available commands if the device has the feature
    if (packageManager.hasSystemFeature(feature)) {
      TEST_CASE_NAMES.put(testCase, testClass);
    }
  }

  // Handle additional request permission return
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data){
    super.onActivityResult(requestCode, resultCode, data);

    // Bluetooth, light and GPS results all rerun checkTestCaseAvailability, which can prompt again
    // until its counters reach three.
    switch (requestCode) {
      case BLUETOOTH_REQUEST_ENABLE:
      case LIGHT_PERMISSION:
      case GPS_PERMISSION_REQUEST:
        Log.d(TAG, "Sensor enabling activity result received!");
        checkTestCaseAvailability();
        break;
      case START_TEST_REQUEST:
        Log.d(TAG, "Test case ended with results");
        // 121: start test, 122: stop test, 123: network error
        if (resultCode == Constants.START_TEST_RESULT_CODE) {
          Log.d(TAG, "Test ended with command START_TEST");
          try {
            // The finished test asked for another: its message JSON comes in the start_new_test
            // extra and goes straight to startTest; malformed JSON is only logged.
            JSONObject startTestMessage = new JSONObject(data.getStringExtra("start_new_test"));
            Log.d(TAG, "New test is " + startTestMessage.getJSONObject("parameters")
                    .getString("test_case_name"));
            startTest(startTestMessage);
          } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
          }
        } else if (resultCode == Constants.STOP_TEST_RESULT_CODE) {
          Log.d(TAG, "Test ended with command STOP TEST");
          // A stop result without extras resumes command processing; one carrying extras is only
          // logged.
          if (data.getExtras() != null) {
            Log.d(TAG, "STOP TEST intent has data");
          } else {
            processCommands();
          }
        } else if (resultCode == Constants.NETWORK_ERROR_RESULT_CODE) {
          Log.d(TAG, "Test ended with result code network error");
          // A network error from the test starts a new accept through networkFailed.
          networkFailed();
        }
        break;
    }
  }

  /**
   * Fills TEST_CASE_NAMES from the hardware found. It can run several times, after each Bluetooth,
   * light or GPS result, and repeated runs put the same names with the same classes again.
   */
  private void checkTestCaseAvailability() {
    ConsumerIrManager irManager = (ConsumerIrManager) getSystemService(CONSUMER_IR_SERVICE);

    int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
    Map<String, CameraCharacteristics> cameraInfo = getCameraInfo(lensFacing);

    // Camera names map to null; startTestCase never looks them up but sends both to
    // CameraLauncherActivity.
    if (!cameraInfo.isEmpty()) {
      TEST_CASE_NAMES.put("front_camera", null);
    }

    lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    cameraInfo = getCameraInfo(lensFacing);

    if (!cameraInfo.isEmpty()) {
      TEST_CASE_NAMES.put("back_camera", null);
    }

    // Any camera with a flash enables the torch test.
    if (!getCameraFlashIds().isEmpty()) {
      TEST_CASE_NAMES.put("flash", TorchActivity.class);
    }

    addTestIfSensorPresent(Sensor.TYPE_LIGHT, "light", LightActivity.class);
    addTestIfHasFeature(PackageManager.FEATURE_MICROPHONE, "mic", MicActivity.class);

    // On this brand the Samsung sensor extension library is used to look for the HRM LED sensors;
    // other brands use the platform heart-rate sensor type.
    if(Build.BRAND.equalsIgnoreCase("samsung")) {
      SsensorExtension sensorExtension = new SsensorExtension();
      SsensorManager SSensorManager;
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Log.e(TAG, "API version >= 23 (Marshmallow), checking permission for BODY_SENSORS");

          if (checkSelfPermission(Manifest.permission.BODY_SENSORS)
                  != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Requesting permission for BODY_SENSORS");
            // This request uses the literal code 101, which onRequestPermissionsResult does not
            // single out, so its reply just continues checkPermissions; initialization below does
            // not wait for it.
            requestPermissions(new String[]{Manifest.permission.BODY_SENSORS}, 101);
          } else {
            Log.e(TAG, "Permission for BODY_SENSORS already granted");
          }
        }
        sensorExtension.initialize(this);
        Log.e(TAG, "SsensorExtension initialized");
        SSensorManager = new SsensorManager(this, sensorExtension);
        // Sensor types 2 and 3 are the HRM LED (IR/RED) sensors
        if(SSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR) == null &&
                SSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED) == null) {
          Log.e(TAG, "No HRM sensor LED (IR/RED) detected.");
        } else {
          // Either LED sensor is enough to register the test; any exception, including from
          // initialization, leaves the test unregistered.
          TEST_CASE_NAMES.put("heartrate", SamsungHeartRateActivity.class);
        }
      } catch (Exception e) {
        Log.e(TAG, "Unable to use samsung heart rate sensor");
        e.printStackTrace();
      }
    } else {
      addTestIfSensorPresent(Sensor.TYPE_HEART_RATE, "heartrate", HeartRateActivity.class);
    }

    // Checks if Bluetooth is available and activates it if it isn't already enabled then
    // adds the test command.
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // The test is registered whenever an adapter exists, even while it is off; the enable prompt
    // opens only while off and under three prompts, and its result reruns this method.
    if (mBluetoothAdapter != null) {
      if (!mBluetoothAdapter.isEnabled() && bluetoothPermissionCounter < 3) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BLUETOOTH_REQUEST_ENABLE);
        bluetoothPermissionCounter++;
      }
      TEST_CASE_NAMES.put("bluetooth", BluetoothActivity.class);
      ((PythiaApplication) getApplication()).startBluetoothService();
    }

    addTestIfSensorPresent(Sensor.TYPE_PROXIMITY, "proximity", ProximitySensorActivity.class);
    addTestIfSensorPresent(Sensor.TYPE_PRESSURE, "pressure", PressureSensorActivity.class);

    // The IR test needs both the consumer IR service and an emitter.
    if (irManager != null && irManager.hasIrEmitter()) {
      TEST_CASE_NAMES.put("ir", IREmitterActivity.class);
    }

    // Check for NFC tag reader
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // Checks if the device has NFC at all
    if (nfcAdapter != null) {
      // Both an adapter and the NFC system feature are required.
      addTestIfHasFeature(PackageManager.FEATURE_NFC, "nfc", NFCReaderActivity.class);
    }

    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {

      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

      // Same three-prompt cap as Bluetooth: location settings open while GPS is off, and the GPS
      // test is registered either way.
      if (!gpsEnabled && gpsPermissionCounter < 3) {
        Intent enableGpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(enableGpsIntent, GPS_PERMISSION_REQUEST);
        gpsPermissionCounter++;
      }
      TEST_CASE_NAMES.put("gps", GpsActivity.class);
    }

    // The tests from here on are registered on every device.
    TEST_CASE_NAMES.put("motion_sensors", MotionSensorActivity.class);
    TEST_CASE_NAMES.put("vibration", VibrationActivity.class);
    TEST_CASE_NAMES.put("display", DisplayActivity.class);
    TEST_CASE_NAMES.put("touch", TouchGridActivity.class);
    TEST_CASE_NAMES.put("force", ForceActivity.class);
    TEST_CASE_NAMES.put("connector", ConnectorActivity.class);
    TEST_CASE_NAMES.put("button", ButtonActivity.class);
    TEST_CASE_NAMES.put("speaker", AudioPlaybackActivity.class);
    TEST_CASE_NAMES.put("debug_speaker", DebugAudioPlaybackActivity.class);
    TEST_CASE_NAMES.put("headset", HeadsetActivity.class);
    TEST_CASE_NAMES.put("capacitive_button", CapacitiveButtonActivity.class);
    TEST_CASE_NAMES.put("os_version", OsVersionActivity.class);

    TEST_CASE_NAMES.put("sim", SimActivity.class);
    TEST_CASE_NAMES.put("root_check", RootCheckActivity.class);
    TEST_CASE_NAMES.put("led", LedActivity.class);
    TEST_CASE_NAMES.put("backlight", BacklightActivity.class);
    TEST_CASE_NAMES.put("fingerprint", TouchIDActivity.class);
    TEST_CASE_NAMES.put("baseband", BasebandActivity.class);
    TEST_CASE_NAMES.put("mobile_network", MobileNetworkingActivity.class);

    TEST_CASE_NAMES.put("debug", StatusActivity.class);
    TEST_CASE_NAMES.put("bullseye", BullseyeActivity.class);
    TEST_CASE_NAMES.put("grid", CheckerboardActivity.class);
    TEST_CASE_NAMES.put("transfer_test", DataTransferActivity.class);
    TEST_CASE_NAMES.put("qr", QRCodeActivity.class);
    TEST_CASE_NAMES.put("usb_data", UsbDataActivity.class);
    TEST_CASE_NAMES.put("sd_card", SDCardActivity.class);
    TEST_CASE_NAMES.put("battery", BatteryHealthActivity.class);
    TEST_CASE_NAMES.put("wifi", WifiActivity.class);
  }

  /**
   * Checks whether the stored QR code still matches the network address, then reuses it, waits for
   * a running task, or starts a QRCodeTask. Called from onResume, every connectivity broadcast and
   * WifiDirectReadyEvent.
   */
  private void showQRCode() {
    String hostname = null;
    String password = null;
    String ip = null;

    // Override IP and SSID settings if direct WiFi method is used
    if (wifiMode == WIFI_MODE_DIRECT) {
      hostname = mWifiDirectWrapper.getHostname();
      password = mWifiDirectWrapper.getPassword();
      ip  = mWifiDirectWrapper.getIp();
    }

    WeldaViaQRCode qrCode = ((PythiaApplication) getApplication()).getQRCode();
    // In WLAN mode a stored code is kept only if its IP equals the current one; otherwise the logo
    // and wait text appear, the code is dropped and task and server are stopped, so a new code is
    // built below.
    if (wifiMode == WIFI_MODE_WLAN && qrCode != null) {
      int ipAddress = wm.getConnectionInfo().getIpAddress();
      String newIp = String.format(
              "%d.%d.%d.%d",
              (ipAddress & 0xff),
              (ipAddress >> 8 & 0xff),
              (ipAddress >> 16 & 0xff),
              (ipAddress >> 24 & 0xff));
      Log.d(TAG, "Current ip address is " + newIp);
      Log.d(TAG, "Old ip address is " + qrCode.getIpAddress());

      if (!newIp.equals(qrCode.getIpAddress())) {
        imageView.setImageResource(R.mipmap.opto_logo);
        ipTextView.setText(R.string.ip_wait_message);
        qrCode = null;
        stopQRCreation();
      } else {
        Log.d(TAG, "No actions needed to change QR code");
      }
    }

    Log.d("QRCode", "Showing QR code");

    // qrCodeTask stays set until its onPostExecute clears it or stopQRCreation cancels it, so only
    // one generation runs at a time.
    if (qrCode == null && qrCodeTask == null) {
      Log.d("QRCode", "New code needed");

      // This subclass first runs QRCodeTask.onPostExecute to store and display the code, then,
      // only for a non-null code, starts accepting a client and enters lock task.
      qrCodeTask = new QRCodeTask(hostname, password, ip) {
        @Override
        protected void onPostExecute(WeldaViaQRCode qrCode) {
          super.onPostExecute(qrCode);
          /**
           * Start listening to a connection. In WLAN mode the server is first forcefully closed
           * and then accept connection called.
           */
          if (qrCode != null) {
              startServer();
              setLockTaskMode(true);
          } else {
            Log.d(TAG, "QR Task finished with null qrcode");
          }
        }
      };
      qrCodeTask.execute();
      Log.d(TAG, "QR task started");
    } else {
      // With a task running nothing happens here; its completion displays the code.
      if (qrCodeTask != null) {
        Log.d(TAG, "QR Code task still running");
      } else {
        Log.d("QRCode", "Reusing QR code");
        imageView.setImageBitmap(qrCode.getQrCode());
      }
    }
  }

  /**
   * Forcefully closes the socket and server Async tasks
   */
  private void stopQRCreation(){
    ((PythiaApplication) getApplication()).setQRCode(null);

    // cancel(true) interrupts the worker, ending generateQRCode's one-second sleep; a cancelled
    // task skips onPostExecute, so clearing the field here is what lets a new task start.
    if (qrCodeTask != null) {
      qrCodeTask.cancel(true);
      qrCodeTask = null;
    }

    // Only drops the reference; this alone does not stop an accept in progress.
    if (connectionTask != null) {
      connectionTask = null;
    }

    // An IOException while stopping the server is logged and otherwise ignored.
    try {
      ((PythiaApplication) getApplication()).getServer().stopServer();
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Checks if server is running and has client connected
   * @return
   */
  private boolean isClientConnected(){
    // True only when the server exists and holds a client socket that is not closed; isClosed
    // reflects only a local close, so a socket whose peer left still counts.
    Log.d(TAG, "Check server status");
    Server server = ((PythiaApplication) getApplication()).getServer();

    if (server == null)
      return false;

    if (server.getClientSocket() == null){
      return false;
    } else {
        return !server.getClientSocket().isClosed();
    }
  }

  /**
   * Checks if a client is already connected and otherwise starts accepting connections on the
   * selected wifi mode
   */
  private void startServer() {
    // With no client connected, leaves connected mode, which restarts the screensaver countdown,
    // and begins accepting in the current wifi mode; otherwise does nothing.
    if (!isClientConnected()) {
      Log.d(TAG, "No client connected");
      setConnectedMode(false);

      switch (wifiMode) {
        // Use direct connection with PC
        case WIFI_MODE_DIRECT:
          // run() executes on the calling thread, so the accept blocks that thread until a client
          // arrives or it fails.
          connectionTask = new ConnectionTask();
          connectionTask.run();
          break;

        // Use internal wireless connection for connection with PC
        case WIFI_MODE_WLAN:
          // Forcefully closes already running server if needed
          Log.d(TAG, "Forcefully closing running tasks before new socket creation");
          // Stops the old server and closes its listening socket before the new accept; a socket
          // already closed is left alone.
          try {
            ((PythiaApplication) getApplication()).getServer().stopServer();
            ServerSocket ss = ((PythiaApplication) getApplication()).getServer().getServerSocket();
            if (ss!= null && !ss.isClosed()) {
              ss.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

          // Accept the connection in a background thread
          Log.d(TAG, "Starting new connection thread");
          // This ConnectionTask is not stored in connectionTask; it reports back by posting
          // clientConnected and processCommands to the UI thread.
          PythiaApplication.threadExecutor.execute(new ConnectionTask());
          break;
      }
    } else {
        Log.d(TAG, "Connection active");
    }
  }

  @Override
  protected void clientConnected() {
      // Connected mode starts lock task and stops the screensaver countdown.
      setConnectedMode(true);
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "APP LifeCycle: onStop");
    Log.d("MainActivity", "Main activity stopped");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "APP LifeCycle: onDestroy");
    Log.d("OnDestroy", "Destroying main activity");
    // Releases device-owner restrictions and removes both one-second chains before the activity
    // goes away.
    setLockTaskProperties(false);
    ssHandler.removeCallbacks(ssUpdateTimer);
    WifiSignalStrengthHandler.removeCallbacks(WifiSignalStrenghRunnable);

    // The server is stopped only when no client is connected, so a live connection outlives this
    // activity; any exception here is only logged.
    try {
      if (!isClientConnected()) {
        ((PythiaApplication) getApplication()).getServer().stopServer();
      }
    } catch (Exception e) {
      Log.e("OnDestroy", e.toString());
    }
    super.onDestroy();
  }

  @Override
  protected void connectionTerminated() {
    Log.d(TAG, "Connection terminated");
    // After a lost connection the countdown restarts and a new accept begins.
    setConnectedMode(false);
    startServer();
  }

  /**
   * Broadcasts the launcher install-shortcut intent pointing at this activity with the app icon,
   * then records that it was sent.
   */
  private void addShortcut() {
    //Adding shortcut for MainActivity
    //on Home screen
    Intent shortcutIntent = new Intent(getApplicationContext(),
            MainActivity.class);

    shortcutIntent.setAction(Intent.ACTION_MAIN);

    ApplicationInfo appInfo = getApplicationInfo();

    Intent addIntent = new Intent();
    addIntent
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                    shortcutIntent);
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Pythia");
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(
                    getApplicationContext(),
                    appInfo.icon));

    addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    getApplicationContext().sendBroadcast(addIntent);

    // getPreferences(0) is this activity's private preferences file; commit writes synchronously,
    // so the flag is stored before onCreate continues.
    SharedPreferences sharedPreferences = getPreferences(0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("PYTHIA_SHORTCUT_ADDED", true);
    editor.commit();
  }

  /**
   * The screensaver turns on only when requested, no client is connected and the countdown is at
   * zero; every other call forces the screen on at full brightness.
   */
  private void setScreensaver(boolean status) {

    // Monitor screensaver status changes
    Log.d(TAG, "Screen saver status request: " + String.valueOf(status));

    WindowManager.LayoutParams params = getWindow().getAttributes();

    if (status && !isClientConnected() && screensaverTimeoutIn == 0) {
        Log.d(TAG, "Activated screen saver");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Brightness 0 is the dimmest window override, and clearing FLAG_KEEP_SCREEN_ON lets the
        // system timeout turn the screen off.
        params.screenBrightness = 0;
        getWindow().setAttributes(params);
        isScreensaverOn = true;

        ssTextView.setText("Screensaver is Enabled");
    } else {
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Brightness 1 is the top of the 0 to 1 override range; the keep-on flag is set both on
        // params and through addFlags.
        params.screenBrightness = 1;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "Deactivated screen saver");
        isScreensaverOn = false;
    }
  }

  @Override
  protected void selectResource(JSONObject json) {
      Log.d(TAG, "Main activity received select resource. Are you sure this was intentional?");
      // The command is only logged here before command processing resumes.
      processCommands();
  }

  @Override
  protected void startTest(JSONObject message) {
      // Reads parameters.test_case_name, records the Wi-Fi bands, and starts the matching
      // activity; an unknown name shows a toast and resumes processCommands.
      JSONObject dict = (JSONObject) getFromJson(message, "parameters");

      String testCase = (String) getFromJson(dict, "test_case_name");
      // Runs before every test, so the application's band list collects each band seen during the
      // run.
      pollWifiStatus();
      Log.d("Looking for command", testCase);

      // Without a defects key a plain Object is passed, so the extra carries that object's default
      // toString text.
      Object defects = new Object();
      if (dict.has("defects")) {
          Log.d(TAG, "Adding defects");
          defects = getFromJson(dict, "defects");
      }

      if (!startTestCase(testCase, defects)) {
          Log.d("No command ", testCase);
          processCommands();
      }
  }

  @Override
  protected void continueTest(String messageId) {
      // This and the following handlers need no work on the home screen and just resume
      // processCommands.
      processCommands();
  }

  @Override
  protected void getData(JSONObject message) {
        processCommands();
  }

  @Override
  protected void getDisplayState(JSONObject message) {
        processCommands();
  }

  @Override
  protected void getFocusChangesSummary(JSONObject message) {
      processCommands();
  }

  @Override
  protected void getConfig(JSONObject message) {
      processCommands();
  }

  @Override
  protected void stopTest() {
      processCommands();
  }

  @Override
  protected void DisplayEndSuiteScreen(JSONObject message) {
      // The reply for the message id is sent on the shared executor before the end screen opens; a
      // message without an id skips the reply but still opens the screen.
      Intent EndSuiteScreen = new Intent(this, SuiteFinishedActivity.class);
      JSONObject params = (JSONObject) getFromJson(message, "parameters");
      EndSuiteScreen.putExtra("result", (String) getFromJson(params, "result"));
      try {
          String messageId = message.getString("id");
          JSONObject msg = getReplyMessage(messageId);
          PythiaApplication.threadExecutor.execute(new SendMessageRunnable(msg));
      } catch (JSONException e) {
          Log.e(TAG, "DisplayEndSuiteScreen: ", e);
      }
      startActivity(EndSuiteScreen);
  }

  /**
   * Starts the corresponding test case activity.
   * @param testName
   * @param defects
   */
  private boolean startTestCase(String testName, Object defects) {
    Class testCaseClass;
    // Call CameraLauncherActivity if either back_camera or front_camera test is called
    if (testName.equals("back_camera") || testName.equals("front_camera")) {
      // Both camera names go to CameraLauncherActivity, which gets the name in camera_facing;
      // every other name is looked up in TEST_CASE_NAMES.
      testCaseClass = CameraLauncherActivity.class;
    } else {
      testCaseClass = TEST_CASE_NAMES.get(testName);
    }

    // An unknown name shows a toast and returns false, and the caller then resumes
    // processCommands.
    if (testCaseClass == null) {
      Toast.makeText(getApplicationContext(),
              String.format(getString(R.string.test_case_not_found_error), testName),
              Toast.LENGTH_SHORT).show();

      return false;
    } else {
      Log.d(TAG, "Test case class is " + testCaseClass.toString());

      // Every test gets the same extras, including receive_on_start and camera_facing, and its
      // result returns to onActivityResult under START_TEST_REQUEST.
      Intent newTestIntent = new Intent(this,
              testCaseClass)
              .putExtra("extra_defect", defects.toString());
      newTestIntent.putExtra("receive_on_start", true);
      newTestIntent.putExtra("camera_facing", testName);
      startActivityForResult(newTestIntent, START_TEST_REQUEST);
      return true;
    }
  }

  @Override
  public void hostnameReady(String hostname) {
    // These three callbacks only log; WifiDirectReadyEvent is the one that triggers work.
    Log.d("HOSTNAME", hostname);
  }

  @Override
  public void passwordReady(String password) {
    Log.d("PASSWORD", "Password received");
  }

  @Override
  public void ipReady(String ip) {
    Log.d("IP", ip);
  }

  @Override
  public void WifiDirectReadyEvent() {
    // Direct mode is ready, so showQRCode can read hostname, password and IP from the wrapper.
    Log.d(TAG, "Hostname is " + mWifiDirectWrapper.getHostname());
    Log.d(TAG, "Password received");
      showQRCode();
  }

  /**
   * Runs on the QRCodeTask worker thread. Builds the JSON payload with device identity, screen
   * geometry, a measured marker distance and the address to connect to, then renders it through
   * jsonToQrCode; in WLAN mode it waits in one-second steps for an SSID and a non-zero IP.
   */
  private WeldaViaQRCode generateQRCode(String hostname, String password, String ip){
    // Qr code size
    int size = 0;

    // Screen metrics
    DisplayMetrics metrics = new DisplayMetrics();
    // Real metrics include the system bar areas, giving the full panel resolution.
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

    JSONObject qr_code = new JSONObject();

    try {
      // Fixed header keys written first; their values do not depend on the device.
      qr_code.put("_v", "2");
      qr_code.put("_t", "plane");
      qr_code.put("kind", "dut");
      
      // name and model are written only when the SKU property returns non-null.
      String hw_sku = getProperty("ro.boot.hardware.sku");
      if (hw_sku != null) {
          qr_code.put("hw_sku", hw_sku);
          // On devices whose Build.DEVICE matches this code name, the SKU replaces both name and
          // model.
          if (Build.DEVICE.equalsIgnoreCase("griffin")) {
            // Use the SKU as name and model on these devices
            qr_code.put("name", hw_sku);
            qr_code.put("model", hw_sku);
            Log.d("QRCODE", "Name is " + hw_sku);
            Log.d("QRCODE", "Model is " + hw_sku);
          } else {
            qr_code.put("name", Build.DEVICE);
            qr_code.put("model", Build.MODEL);
            Log.d("QRCODE", "Name is " + Build.DEVICE);
            Log.d("QRCODE", "Model is " + Build.MODEL);
          }

      }
      // For this one brand string the brand comes from the application's manufacturer lookup
      // instead of Build.BRAND; the log below still prints Build.BRAND.
      if(Build.BRAND.equalsIgnoreCase("verizon")){
         Log.d(TAG, "Verizon detected, check manufacturer via csv");
         String manufacturer = ((PythiaApplication) getApplication()).getDeviceManufacturer();
         qr_code.put("brand", manufacturer);
      } else {
         qr_code.put("brand", Build.BRAND);
      }
      Log.d("QRCODE", "Brand is " + Build.BRAND);
      Log.d("QRCODE", "Hardware.sku is " + hw_sku);

      // Resolution check
      int height = metrics.heightPixels;
      int width = metrics.widthPixels;
      // resolution is [width, height] in pixels, e.g. [1080, 1920] on a portrait 1080x1920 panel.
      qr_code.put("resolution", new JSONArray(new int[]{width, height}));
      // Negative half of each dimension; integer division truncates toward zero, so 1080x1920
      // gives [-540, -960] and a width of 1081 also gives -540.
      qr_code.put("_o", new JSONArray(new int[]{(width * -1)/2, (height * -1)/2}));
      // Seven-character placeholder that jsonToQrCode replaces with the measured value of the same
      // width.
      qr_code.put("_d", formatter.format(1111.11));
      // The code fills 90 percent of the shorter side, so 1080 wide gives 972 pixels.
      size = (int) (Math.min(height, width) * 0.9);

      //Finding currently connected SSID
      JSONArray address = new JSONArray();
      int ipAddress;
      // Direct mode supplies all four values, listed as ip, port, hostname and password.
      if (hostname != null && password != null) {
        address.put(ip);
        address.put(Constants.SERVER_PORT);
        address.put(hostname);
        address.put(password);
      }else {
        // In WLAN mode hostname ends up holding the SSID, which the QR holder stores and
        // ipTextView later shows.
        hostname = wm.getConnectionInfo().getSSID();
        ipAddress = wm.getConnectionInfo().getIpAddress();

        //Finding the current ip address
        while (ip == null || ipAddress == 0) {
          Thread.sleep(1000);
          Log.d("QRCODE", "Host name is " + hostname);
          // WifiManager reports <unknown ssid> while not associated, so the IP is read only after
          // an SSID appears.
          if (!hostname.contains("unknown ssid")) {
            ipAddress = wm.getConnectionInfo().getIpAddress();
            Log.d(TAG, "Waiting for ip address, now obtained " + String.valueOf(ipAddress));
            ip = String.format(
                    "%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
          } else {
            // No SSID yet, query it again
            Log.d("QRCODE", "Querying SSID");
            hostname = wm.getConnectionInfo().getSSID();
          }
        }
        // WLAN addresses carry only ip and port.
        address.put(ip);
        address.put(Constants.SERVER_PORT);
      }

      Log.d(TAG, "Connection info is " + address.toString());

      qr_code.put("addr", address);
    } catch (JSONException e){
      Log.d("MainActivity", "Unable to create QR code JSON: " + e.toString());
    } catch (InterruptedException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }

    // Runs even after an exception above, using whatever the JSON holds; if size was never set it
    // is 0 and jsonToQrCode draws one pixel per module.
    Bitmap qrImage = jsonToQrCode(qr_code, size);
    WeldaViaQRCode ofQRCode = new WeldaViaQRCode(qrImage);

    // This IP is what showQRCode later compares with the live address.
    ofQRCode.setIpAddress(ip);
    ofQRCode.setHostname(hostname);

    return ofQRCode;
  }

  /**
   * Runs getprop for one property and returns its first output line: null when the output is
   * empty, and the initial empty string when the process cannot be started or read. The process is
   * destroyed in every case.
   */
  public static String getProperty(String propName) {
    String line;
    String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";
    BufferedReader input = null;
    Process p = null;
    line = "";
    try {
      p = new ProcessBuilder().command(GETPROP_EXECUTABLE_PATH, propName)
              .redirectErrorStream(true).start();
      input = new BufferedReader(new InputStreamReader(p.getInputStream()));
      line = input.readLine();
      Log.i("getProperty", "read System Property: " + propName + "=" + line);
    } catch (Exception e) {
      Log.e("getProperty", "Failed to read System Property " + propName, e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (p != null) {
        p.destroy();
      }
    }
    return line;
  }

  /**
   * Encodes the JSON twice: round 0 only measures the finder geometry at the chosen size and
   * writes _d into data; round 1 encodes the updated JSON and paints it into a bitmap of size
   * pixels, or larger if the matrix needs more. Returns null if encoding fails before drawing.
   */
  private Bitmap jsonToQrCode(JSONObject data, int size) {
    Bitmap qrImage = null;
    // Size of the quiet zone around the qr code
    final int quiet_zone = 0;

    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
    // A zero margin removes the quiet zone, so the padding computed below is only the slack left
    // by centring.
    hintMap.put(EncodeHintType.MARGIN, quiet_zone);

    // The first round measures the marker distance into "_d", the second round renders the code
    int rounds = 2;
    for (int k = 0; k < rounds; k++) {
      try {
        // Level L adds the least error-correction data, giving the smallest matrix for a given
        // text length.
        QRCode qrCode = Encoder.encode(data.toString(), ErrorCorrectionLevel.L, hintMap);
        Version version = qrCode.getVersion();
        Log.d("QRCODE", "Version: " + version.toString());
        Log.d("QRCODE", "Width: " + String.valueOf(qrCode.getMatrix().getWidth()));
        Log.d("QRCODE", "Height: " + String.valueOf(qrCode.getMatrix().getHeight()));
        Log.d("RADIOVERSION", Build.getRadioVersion());

        ByteMatrix input = qrCode.getMatrix();
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int qrWidth = inputWidth + (quiet_zone * 2);
        int qrHeight = inputHeight + (quiet_zone * 2);
        int outputWidth = Math.max(size, qrWidth);
        int outputHeight = Math.max(size, qrHeight);
        // Whole pixels per module: size 972 with a 25-module matrix gives 972 / 25 = 38; a matrix
        // wider than size gives 1.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

        // Padding includes both the quiet zone and the extra whitespace introduced by the scaling
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        if (k == 0) {
          Log.d("QRCODE", "Pixel padding: " + String.valueOf(topPadding));
          Log.d("QRCODE", "Output width: " + String.valueOf(outputWidth));
          // The drawn code's edge, 972 - 2 * 11 = 950 pixels in the running example.
          int qr_code_edge_length = (outputWidth  - (leftPadding*2));
          Log.d("QRCODE", "Edge length: " + String.valueOf(qr_code_edge_length));
          double qr_code_matrix_size = input.getWidth() + 0.00;
          // Finder patterns are 7 modules wide, so their centres lie n - 7 modules apart; for 25
          // modules t is 18 / 25 = 0.72, and 950 * 0.72 gives a marker distance of 684 pixels.
          double t = (qr_code_matrix_size -7)/qr_code_matrix_size;
          Log.d("QRCODE", "t: " + String.valueOf(t));
          double marker_distance = qr_code_edge_length * t;
          Log.d("QRCODE", "Marker dist: " + String.valueOf(marker_distance));
          // Diagonal between two finder centres on the square: 684 * sqrt(2) is about 967.3221,
          // formatted as 0967.32.
          double _d = Math.sqrt(Math.pow(marker_distance, 2) + Math.pow(marker_distance, 2));
          _d = Math.round(_d*10000)/10000.0;
          Log.d("QRCODE", "_d: " + formatter.format(_d));
          // Writing into data changes the text encoded in round 1; the fixed format width matches
          // the placeholder, so the text length stays the same as the one measured.
          data.put("_d", formatter.format(_d));
          continue;
        }

        // Modules are scaled into a BitMatrix of the full output size, then copied pixel by pixel
        // into an ARGB bitmap.
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        // Module (x, y) becomes a multiple by multiple square starting at (leftPadding + x *
        // multiple, topPadding + y * multiple).
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
          // Write the contents of this row of the barcode
          for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
            if (input.get(inputX, inputY) == 1) {
              output.setRegion(outputX, outputY, multiple, multiple);
            }
          }
        }

        qrImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < outputWidth; i++) {
          for (int j = 0; j < outputHeight; j++) {
            // Set bits become black; everything else, including padding, becomes white.
            qrImage.setPixel(i, j, output.get(i, j) ? Color.BLACK : Color.WHITE);
          }
        }
      } catch (WriterException e) {
        Log.d("MainActivity", "Error generating QR code: " + e.toString());
        e.printStackTrace();
        // Returns the current qrImage, which is still null if the failure happens before round 1
        // draws.
        return qrImage;
      } catch (JSONException e) {
        Log.e(TAG, "Error with qrcode json");
        e.printStackTrace();
        return qrImage;
      }
    }
    return qrImage;
  }

  /**
   * true applies device-owner restrictions, lock task, stops the countdown and keeps the screen
   * on. false resets the count to 120 and restarts it, so setScreensaver(true) keeps the screen on
   * until ssUpdateTimer reaches zero.
   */
  protected void setConnectedMode(boolean mode) {
      Log.d(TAG, "Setting connection mode to " + String.valueOf(mode));

      if (mode) {
          setLockTaskProperties(true);
          setLockTaskMode(mode);
      }

      if (mode) {
          ssHandler.removeCallbacks(ssUpdateTimer);
          ssTextView.setText("Screensaver is disabled");
      } else {
          resetScreensaverTimeout();
          // One countdown at a time: a chain still running is replaced, not doubled.
          ssHandler.removeCallbacks(ssUpdateTimer);
          ssHandler.postDelayed(ssUpdateTimer, 1 * 1000);
      }
      setScreensaver(!mode);
  }

  /**
   * Acts only as device owner. Starting requires the package to be allowed for lock task, as set
   * in onCreate; stopping happens only when lock task is active.
   */
  private void setLockTaskMode(boolean mode) {
      Log.d(TAG, "Setting lock task mode to " + String.valueOf(mode));

      if (getDeviceOwnershipStatus()) {
          if (mode) {
              if (mDPM.isLockTaskPermitted(getPackageName())){
                  try{
                      startLockTask();
                  }
                  catch (IllegalArgumentException e){
                      Log.e(TAG, "Exception when starting lock task");
                      Log.e(TAG, e.toString());
                      e.printStackTrace();
                  }
              }
          } else {
              ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
              // getLockTaskModeState exists from API 23; isInLockTaskMode covers older levels.
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                      stopLockTask();
                  }
              } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                  if (am.isInLockTaskMode()) {
                      stopLockTask();
                  }
              }
          }
      }
  }

  @Override
  protected void networkFailed() {
      Log.d(TAG, "Network error detected");
      setScreensaver(false);
      startServer();
  }

  /**
   * Called for every permission reply. A refused camera permission closes the activity; otherwise
   * the IMEI text is refreshed, as phone-state may just have been granted, and the permission walk
   * continues.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    Log.d(TAG, "Permission results available");
    if (requestCode == CAMERA_PERMISSION_REQUEST) {
      // An empty grantResults array means the request was cancelled, and is treated as a refusal.
      if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        finish();
      }
    }

    String imei = getDeviceImei();
    if (imei != null) {
      imeiTextView.setText("IMEI: " + imei);
    } else {
      imeiTextView.setText("IMEI: cannot read");
    }

    checkPermissions(appPermissions);
  }

  /**
   * Tries getImei on API 26 and later, getImei via reflection on older levels, and then
   * getDeviceId; a SecurityException from the direct calls returns null.
   */
  private String getDeviceImei() {
    try {
      @SuppressLint("MissingPermission") TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String imei = telephonyMgr.getImei();
        Log.d(TAG, "IMEI (getImei()): " + imei);
        return imei;
      }

      // IMEI hack for API levels < 26 ("Oreo")
      try {
        // Reflection avoids a compile-time reference; a missing method or failing call, including
        // a SecurityException wrapped in InvocationTargetException, falls through to getDeviceId.
        Method method = telephonyMgr.getClass().getMethod("getImei");
        String imei = (String) method.invoke(telephonyMgr);
        if (imei != null) {
          Log.d(TAG, "IMEI (getImei() hack): " + imei);
          return imei;
        }
        Log.w(TAG, "getImei returned null");
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        Log.w(TAG, "getImei not available.");
      }

      // A null from getDeviceId is returned unchanged.
      String imei = telephonyMgr.getDeviceId();
      Log.d(TAG, "IMEI (getDeviceId()): " + imei);
      return imei;
    } catch (SecurityException e) {
      Log.w(TAG, "Could not read IMEI, no permission granted");
    }

    return null;
  }

  /**
   * Foreground dispatch delivers tags here through the SINGLE_TOP pending intent; the tag-read
   * flag is set for every new intent, before the action is checked.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    PythiaApplication appState = ((PythiaApplication) getApplicationContext());
    appState.setNfcTagRead(true);

    Log.i(TAG, "Discovered tag with intent: " + intent);
    String action = intent.getAction();
    // Tags matched through the tech list arrive with ACTION_TECH_DISCOVERED instead and take the
    // unsupported branch.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
      Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      Log.d(TAG, "Extracted tag info from NFC");
      Log.d(TAG, tag.toString());
      Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMessages != null) {
        nfcData = decodeNfcPayload(rawMessages);
      }
      updateNFCStatus();
    } else {
      Log.d(TAG, "Unsupported NFC type");
    }
  }

  /**
   * Joins every record payload of every message, decoded with the platform default charset. Each
   * payload is prepended with a trailing separator, so records A then B give B, A, and an empty
   * array gives the empty string.
   */
  public String decodeNfcPayload(Parcelable[] rawMessages){
    String totalMessage = "";
    Log.d(TAG, "Number of messages: " + String.valueOf(rawMessages.length));

    for (Parcelable m : rawMessages){
      NdefMessage nm = (NdefMessage) m;
      NdefRecord[] records = nm.getRecords();
      // All messages might have several records.
      for (NdefRecord r : records) {
        byte[] payload = r.getPayload();
        String messageString = new String(payload);
        totalMessage = messageString + ", " + totalMessage;
        Log.d(TAG, "NFC message: " + messageString);
      }
    }
    return totalMessage;
  }

  /**
   * Records the Wi-Fi bands of the currently connected network
   */
  private void pollWifiStatus() {
    // Finds the connected network among the scan results by SSID and adds its band to the
    // application's band list, then stores the list back.
    PythiaApplication appState = ((PythiaApplication) getApplicationContext());
    ArrayList<String> wifibands = appState.getWifiBands();

    //check location providers, scan results need location to be turned on
    if (!wm.isScanAlwaysAvailable() && !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
      // Without a location provider and without always-available scanning, no scan is read and the
      // stored list is written back unchanged.
      Log.d("WifiActivity", "getData: Location services are turned off.");
    } else {
      //Scan results hold SSID, frequency, capabilities and level
      scanResults = wm.getScanResults();
      for(ScanResult sr : scanResults) {
        // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, so the scan SSID is quoted before
        // comparing; wInfo is refreshed every second by the RSSI sampler.
        String srSSID = "\"" + sr.SSID + "\"";
        if(srSSID.equals(wInfo.getSSID())) {
          Log.d("WifiActivity", "SSID: " + sr.SSID + "   Frequency: " + sr.frequency);
          /// Determine if wifi band currently is used
          if (wifibands == null) {
              wifibands = new ArrayList<String>();
              // Frequency in MHz picks the band: 5180 gives 5G, 2437 gives 2G, and anything below
              // 2000 adds nothing; each band is added at most once.
              if (sr.frequency >= 5000) {
                  wifibands.add("5G");
              } else if (sr.frequency >= 2000 && sr.frequency < 5000) {
                  wifibands.add("2G");
              }
          } else {
              try {
                  if (sr.frequency >= 5000 && !wifibands.contains("5G")) {
                      wifibands.add("5G");
                  } else if (sr.frequency >= 2000 && sr.frequency < 5000 && !wifibands.contains("2G")) {
                      wifibands.add("2G");
                  }
              } catch (NullPointerException ex) {
                  Log.e(TAG, "onCellInfoChanged: ", ex);
              }
          }
          Log.d("WifiActivity", "wifibands:  " + wifibands.toString());
        }
      }
    }
    // Written back even when unchanged or null.
    appState.setWifiBands(wifibands);
  }

  /**
   * Receives cell info events and uses the list of CellInfo to find if gsm network is registered
   * @return
   */
  private PhoneStateListener getGsmListener() {
      // The callback ignores its argument and queries getAllCellInfo itself; only the first
      // entry's registration is checked, and the GSM flag is only ever set to true.
      return new PhoneStateListener() {

          @Override
          public void onCellInfoChanged(List<CellInfo> cellInfo) {
              PythiaApplication appState = ((PythiaApplication) getApplicationContext());
              List<CellInfo> cellInfolist = null;
              try { // check permission first...
                // Without permission the call throws and the list stays null, which skips the
                // check.
                cellInfolist = tm.getAllCellInfo();
              } catch (SecurityException ex) {
                Log.d("gsm", "getData: no permissions");
              }
              Log.d("gsm", "getData: Got permissions");

              if (cellInfolist != null) { // ... then check registration
                  if (cellInfolist.size() > 0) {
                      if (cellInfolist.get(0).isRegistered()) {
                          Log.d("gsm", "getData: registered");
                          appState.setGsmNetwork(true);
                      }
                  }
              }
          }
      };
  }

  /**
   * Accepts a client connection on the application's server and, on success, switches to
   * connected mode and processes commands on the UI thread.
   */
  private class ConnectionTask implements Runnable {
    public ConnectionTask(){ }

    @Override
    public void run() {
      boolean connection = false;

      // acceptConnection blocks until a client connects or an IOException ends it; only success
      // posts the follow-up work.
      try {
        Log.d("ConnectionTask", "Starting server");
        ((PythiaApplication) getApplication()).getServer().acceptConnection();
        connection = true;
      } catch (IOException e) {
        Log.e("ConnectionTask", "Failed to start server: " + e.toString());
        Log.e(TAG, e.toString());
      }

      Log.d("MainActivity", "Connection task ended with result " + connection);

      if(connection){
        // Connected mode changes views, so the follow-up runs on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            clientConnected();
            processCommands();
          }
        });
      }
    }
  }

  /**
   * Creates the QR code in the background and shows it when ready
   */
  private class QRCodeTask extends AsyncTask<Void, Void, WeldaViaQRCode> {
    /**
     * Arguments for generateQRCode; all null in WLAN mode.
     */
    String host;
    String password;
    String ip;

    public QRCodeTask(String host, String password, String ip) {
      this.host = host;
      this.password = password;
      this.ip = ip;
    }

    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the background work starts.
      ipTextView.setText("Creating QR Code");
      super.onPreExecute();
    }

    @Override
    protected WeldaViaQRCode doInBackground(Void... args) {
      WeldaViaQRCode qrCode = null;
      try {
        // Any exception from generation yields a null result instead of ending the worker with an
        // error.
        qrCode = generateQRCode(host, password, ip);
      } catch(Exception e) {
        Log.e("QRCODETASK", e.toString());
      }
      return qrCode;
    }

    @Override
    protected void onPostExecute(WeldaViaQRCode qrCode) {
      Log.d("QRCODETASK", "Post execute");
      // Clearing the field lets showQRCode start another task; a null code is stored too, so the
      // next showQRCode call builds a new one.
      qrCodeTask = null;
      Log.d("QRCODETASK", "Successfully created code");
      ((PythiaApplication) getApplication()).setQRCode(qrCode);
      // A null code leaves the current image and text as they are.
      if (qrCode == null) {
        return;
      }
      ipTextView.setText(qrCode.getHostname() + " " + qrCode.getIpAddress());
      Log.d(TAG, "IP address in QR Code is " + qrCode.getIpAddress());
      imageView.setImageBitmap(qrCode.getQrCode());
    }
  }
}
