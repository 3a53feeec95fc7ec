/*
 * Sets up process-wide state when the app starts. It holds a Wi-Fi lock and a partial wake lock,
 * starts writing logcat to a new file on external storage when that storage is mounted, and
 * creates a shared single-thread executor. It lazily creates one Server and caches flags and Wi-Fi
 * band lists that other code sets. It binds a Bluetooth service that starts discovery once
 * connected, and looks up the device's manufacturer and readable name in a raw CSV resource.
 * restartApplication schedules MainActivity through an alarm and then exits the process.
 */
package com.weldavia.androidtester;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PythiaApplication extends Application{
    /**
     * Appended after another "/", so the path holds a double slash, which java.io.File normalises.
     */
    private static final String APP_FOLDER_NAME = "/PythiaAppFolder";
    /**
     * Resolved at runtime through getIdentifier as a raw resource. Each line is read as
     * manufacturer, readable name, device code.
     */
    private static final String DEVICE_CSV_NAME="devices_utf8";

    /**
     * Both locks are acquired in onCreate and released only in onTerminate.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    //only one thread for now
    public static ExecutorService threadExecutor;

    private WeldaViaQRCode qrCode = null;
    private Server server = null;
    private Thread pingThread;
    private String humanReadableDeviceName = null;
    private String deviceManufacturer = null;
    private Boolean nfcTagRead = false;
    private Boolean gsmNetwork = false;
    /**
     * Stays null until setWifiBands is called.
     */
    private ArrayList<String> wifiBands = null;

    // Bluetooth service connection
    private BluetoothService mBluetoothService;

    /**
     * Creates the Server on the first call and returns that same instance afterwards, so every
     * caller shares one client socket.
     */
    public Server getServer() {
        if (server == null) {
            server = new Server();
        }
        return server;
    }

    public Boolean getNfcTagRead() {
        return nfcTagRead;
    }

    public void setNfcTagRead(Boolean nfcTagRead) {
        this.nfcTagRead = nfcTagRead;
    }

    public void setGsmNetwork(Boolean GsmNetworkRead) {
        this.gsmNetwork = GsmNetworkRead;
    }

    public Boolean getGsmNetwork() {
       return gsmNetwork;
    }

    public ArrayList<String> getWifiBands() {
        return this.wifiBands;
    }

    public void setWifiBands(ArrayList<String> wifiBands) {
        this.wifiBands = wifiBands;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Create wifi lock so we can keep wifi awake and
        // can connect to the local network
        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio associated while the screen is off, so the server
        // socket stays reachable.
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        wifiLock.acquire();
        //Wake lock so we keep the device alive
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // A partial wake lock keeps the CPU running with the screen off, so network threads keep
        // working.
        wakeLock.acquire();

        //Create logcat log for the app
        if (isExternalStorageWritable()) {
            Log.d("PythiaApplication", "External storage is writable");
            File appDirectory = new File( Environment.getExternalStorageDirectory() + "/" +APP_FOLDER_NAME);
            File logDirectory = new File( appDirectory + "/log" );
            // Putting the millisecond timestamp in the name gives each start a new file instead of
            // overwriting the last one.
            File logFile = new File( logDirectory, "logcat" + System.currentTimeMillis() + ".txt" );
            // create app folder (if it doesn't exist)
            if ( !appDirectory.exists() ) {
                // mkdir results are ignored. The app folder is created first because mkdir does
                // not create missing parents for the log folder.
                appDirectory.mkdir();
            }
            if ( !logDirectory.exists() ) {
                logDirectory.mkdir();
            }
            // clear the previous logcat and then write the new one to the file
            try {
                // Clearing the buffer first means the file starts with this run. exec does not
                // wait, so the "-f" process keeps writing the file in the background.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + logFile);
            } catch ( IOException e ) {
                e.printStackTrace();
                Log.e("PythiaApplication",e.toString());
            }
        } else if (isExternalStorageReadable()) {
            Log.d("PythiaApplication",  "External storage is read only");
        } else {
            Log.d("PythiaApplication",  "External storage is not accessible");
        }
        // Created last; shutdownThreads later replaces this instance.
        threadExecutor = Executors.newSingleThreadExecutor();

    }

    /**
     * Runs a single ping through the system binary and blocks until it exits; only the exit code
     * is logged.
     */
    private void pingAddress(String targetAddress) {
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 "+targetAddress);
            int mExitValue = mIpAddrProcess.waitFor();
            Log.d("Ping", "PingExitValue "+mExitValue);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("PingThread", "Exception:"+e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PingThread", "Exception:"+e);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous, so
     * mBluetoothService stays null until onServiceConnected runs.
     */
    public void startBluetoothService() {
        Intent mBluetoothServiceIntent= new Intent(this, BluetoothService.class);
        mBluetoothServiceIntent.setData(Uri.parse("start_service"));

        BluetoothServiceConnection mBluetoothServiceConnection = new BluetoothServiceConnection();
        bindService(mBluetoothServiceIntent, mBluetoothServiceConnection, BIND_AUTO_CREATE);
    }

    /** Defines callbacks for service binding, passed to bindService(). */
    private class BluetoothServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to BluetoothService, cast the IBinder and get the BluetoothService instance
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            // Relies on the binder being a BluetoothService.BluetoothBinder; any other binder
            // makes this cast throw.
            mBluetoothService = binder.getBluetoothService();
            mBluetoothService.startDeviceDiscovery();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }

    /**
     * shutdownNow interrupts the running task and returns the queued ones, which are only counted
     * and dropped. A new executor is then created so that later submissions still run.
     */
    public static void shutdownThreads(){
        List<Runnable> waitingTasks= threadExecutor.shutdownNow();
        Log.d("PythiaApplication", String.format("Shutdown %s tasks",waitingTasks.size()));
        threadExecutor = Executors.newSingleThreadExecutor();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writable only in the MEDIA_MOUNTED state; a read-only mount fails here but passes
        // isExternalStorageReadable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Lazy: while the device is not found in the CSV, each call reads the file again.
     */
    public String getHumanReadableDeviceName() {
        if (humanReadableDeviceName == null) retrieveDeviceManuafactruerAndHumanReadableName();
        return humanReadableDeviceName;
    }

    public String getDeviceManufacturer() {
        if (deviceManufacturer == null) retrieveDeviceManuafactruerAndHumanReadableName();
        return deviceManufacturer;
    }

    /**
     * Takes the first line whose third field equals Build.DEVICE, ignoring case. For example, the
     * line "Acme,Acme Phone,acmedev" with device "ACMEDEV" sets the manufacturer to Acme and the
     * name to Acme Phone. Every line scanned must have at least three comma-separated fields.
     */
    private void retrieveDeviceManuafactruerAndHumanReadableName() {
        InputStream ins = getResources().openRawResource(
                getResources().getIdentifier(DEVICE_CSV_NAME,
                        "raw", getPackageName()));

        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android and matches the resource name.
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String line;
            boolean found = false;
            while ((line=reader.readLine()) != null) {
                String[] names = line.split(",");
                if (names[2].equalsIgnoreCase(Build.DEVICE)) {
                    humanReadableDeviceName = names[1];
                    deviceManufacturer = names[0];
                    found = true;
                    break;
                }
            }
            if (!found) Log.d("Pythia", "Could not find device manufacturer and readablenName from csv");
            Log.d("Pythia", "Reading done, closing csv");
            reader.close();
        } catch (IOException e) {
            Log.e("Pythia", "CSV Reading failed");
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        Log.d("Pythia", "Low on memory!");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on a real device the locks are
        // held until the process dies.
        wifiLock.release();
        wakeLock.release();
        super.onTerminate();
    }

    public void restartApplication() {
        Intent newActivity = new Intent(getApplicationContext(), MainActivity.class);
        // With FLAG_CANCEL_CURRENT, a pending intent with the same request code is cancelled and
        // replaced by this one.
        int pendingId = 123;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), pendingId, newActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager aMgr = (AlarmManager) getApplicationContext().getSystemService(getApplicationContext().ALARM_SERVICE);
        // An RTC alarm 100 ms ahead does not wake a sleeping device. The system holds it, so it
        // outlives the exit below.
        aMgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, pendingIntent);
        // Ends the process at once; MainActivity comes back only through the alarm set above.
        System.exit(0);
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    public WeldaViaQRCode getQRCode() {
        return qrCode;
    }

    public void setQRCode(WeldaViaQRCode qrCode) {
        this.qrCode = qrCode;
    }


}
