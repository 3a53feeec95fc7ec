/*
 * A bound Android service that scans for nearby Bluetooth devices and records the address and name
 * of each one it hears about. A client binds, which makes onBind fetch the adapter through
 * prepareBluetooth, and gets the service instance back from BluetoothBinder. The client then calls
 * startDeviceDiscovery. While the scan runs, the private receiver adds each ACTION_FOUND result to
 * foundDevices, which getFoundDevices exposes. stopDeviceDiscovery cancels the scan and
 * unregisters the receiver, and onDestroy calls it too.
 */
package com.weldavia.androidtester;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import static android.content.ContentValues.TAG;

public class BluetoothService extends Service {

    public static final String SERVICE_NAME = "BluetoothService";
    public static final String STOP_SEARCH = "stop_service";
    public static final String START_SEARCH = "start_service";
    private final BluetoothBinder mBinder = new BluetoothBinder();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothBroadcastReceiver mBBR;

    /**
     * The map is keyed by device address, so a device that is reported several times keeps one
     * entry and the latest name wins. Nothing in this class clears the map, so results build up
     * across scans.
     */
    private Map<String, String> foundDevices = new HashMap<>();

    public BluetoothService() {
    }

    private void prepareBluetooth() {
        final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bm.getAdapter();
    }

    public Map<String, String> getFoundDevices() {
        // This returns the live map itself, not a copy, so callers see entries added later by the
        // receiver.
        return foundDevices;
    }

    /**
     * The cancel and unregister steps share one try block. If the service was never bound, or no
     * receiver is registered, the exception is logged instead of thrown, so a second call from
     * onDestroy after a manual stop is harmless.
     */
    public void stopDeviceDiscovery() {
        Log.e(TAG, "Stop discovery");
        try {
            mBluetoothAdapter.cancelDiscovery();
            unregisterReceiver(mBBR);
            mBBR = null;
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth receiver already unregistered");
            e.printStackTrace();
        }
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, "Bluetooth service stopped");
        return super.stopService(name);
    }

    /**
     * When a scan is already running, this returns false and registers no receiver. The receiver
     * is registered before startDiscovery so that early ACTION_FOUND broadcasts are not missed.
     * A receiver left by a scan that ended by itself is unregistered before the new one.
     */
    public boolean startDeviceDiscovery() {
        if (!mBluetoothAdapter.isDiscovering()) {
            // Request discover from BluetoothAdapter
            Log.d(TAG, "Starting discovery");
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (mBBR != null) {
                unregisterReceiver(mBBR);
            }
            mBBR = new BluetoothBroadcastReceiver();
            registerReceiver(mBBR, filter);
            // The receiver stays registered even if startDiscovery returns false.
            return mBluetoothAdapter.startDiscovery();
        }
        else Log.d(TAG, "Bluetooth discovery already running");
        return false;
    }

    @Override
    public void onDestroy() {
        stopDeviceDiscovery();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The adapter is only fetched here, so any call that touches mBluetoothAdapter before a
        // bind hits a null field.
        prepareBluetooth();
        return mBinder;
    }

    public class BluetoothBinder extends Binder {
        public BluetoothService getBluetoothService() {
            // Returns the outer service, so clients in the same process call its methods directly.
            return BluetoothService.this;
        }
    }

    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName can be null for a device whose name is not yet known, and then the
                // literal text "null" is stored instead. Map values are therefore never null.
                String deviceName = device.getName();
                if (deviceName == null)
                    deviceName = "null";
                foundDevices.put(device.getAddress(), deviceName);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This only logs; the receiver stays registered until the next start or stop.
                Log.d(TAG, "Discovery ended, starting new");
            }
        }
    }
}
