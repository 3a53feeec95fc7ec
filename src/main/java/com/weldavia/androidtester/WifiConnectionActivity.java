/*
 * Connects the device to the Wi-Fi network named in the intent extras "wifiSSID" and
 * "wifiPassword" and reports progress in one text view. If the device is already on that SSID,
 * nothing happens. Otherwise a background task turns Wi-Fi on, removes every saved network and
 * adds a configuration for the target. It then polls every 100 ms until the device is connected or
 * 20 seconds have passed. The outcome is shown in onPostExecute on the UI thread.
 */
package com.weldavia.androidtester;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

public class WifiConnectionActivity extends AppCompatActivity {
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);
        textView = (TextView) findViewById(R.id.indicator_text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so coming back to it repeats the
        // check and can start another task.
        Intent intent = getIntent();
        final String wifiSSID = intent.getStringExtra("wifiSSID");
        final String wifiPassword = intent.getStringExtra("wifiPassword");
        if (wifiSSID != null && wifiPassword != null) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            Log.d("WifiConnectionActivity", wifiSSID);
            String currentSSID = wifiManager.getConnectionInfo().getSSID();
            // getSSID returns the name wrapped in double quotes when it is valid UTF-8, so the
            // target is quoted before comparing: "Lab" is compared with "\"Lab\"".
            if (currentSSID.equals("\"" + wifiSSID + "\"")) {
                textView.setText("Already in correct wifi");
                return;
            } else {
                textView.setText("Connecting to Wi-Fi " + wifiSSID + "...");
            }

            AsyncTask<Void, Void, Boolean> task= new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    long timeStart = System.currentTimeMillis();
                    try {

                        // Both timestamps are cut to int the same way, and int subtraction wraps
                        // modulo 2^32. The elapsed time therefore stays correct for spans under
                        // 2^31 ms, even if the cast value wraps.
                        int startMs = (int) timeStart;
                        // One 20-second budget, measured from task start, is shared by all three
                        // wait loops.
                        final int timeoutMs = 20000;
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        }
                        while (!wifiManager.isWifiEnabled()) {
                            if (((int) System.currentTimeMillis() - startMs) > timeoutMs) return false;
                            Thread.sleep(100);
                        }
                        List<WifiConfiguration> configs;
                        // Wait until the configured networks can be read
                        while (true) {
                            // getConfiguredNetworks can return null while Wi-Fi is still starting,
                            // so the loop retries until a list appears or time runs out.
                            if ((configs = wifiManager.getConfiguredNetworks()) != null) {
                                // Clear old configurations
                                for (WifiConfiguration c : configs) {
                                    Log.d("Wifi enabler", "Disabling network " + c.SSID);
                                    // Removes every saved network, not just ones with the same
                                    // SSID, so the device forgets them all.
                                    wifiManager.removeNetwork(c.networkId);
                                }
                                WifiConfiguration conf = new WifiConfiguration();
                                conf.SSID = "\"" + wifiSSID + "\"";
                                // A quoted preSharedKey is treated as an ASCII passphrase; an
                                // unquoted key would be read as hex.
                                conf.preSharedKey = "\"" + wifiPassword + "\"";
                                // hiddenSSID makes the device probe for the network by name, so it
                                // can join even when the SSID is not broadcast.
                                conf.hiddenSSID = true;

                                int netId = wifiManager.addNetwork(conf);
                                // Disconnecting, enabling the new id with disableOthers set, then
                                // reconnecting makes the device leave its current network for the
                                // target.
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(netId, true);
                                wifiManager.reconnect();
                                // If addNetwork failed and returned -1, the SSID never matches,
                                // and this loop runs until the timeout returns false.
                                while (!wifiManager.getConnectionInfo().getSSID().equals("\"" + wifiSSID + "\"")) {
                                    if (((int) System.currentTimeMillis() - startMs) > timeoutMs) return false;
                                    Thread.sleep(100);
                                }
                                return true;
                            }
                            if (((int) System.currentTimeMillis() - startMs) > timeoutMs) return false;
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep falls through to return false, so it is reported as
                        // a failed connection.
                        Log.e("Wifi enabler", "Something bad happened.");
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // doInBackground returns only true or false, never null, so unboxing here
                    // cannot throw.
                    if (result) {
                        textView.setText("Successfully connected to "+wifiSSID);
                    } else {
                        textView.setText("Failed connecting");
                    }
                }
            };

            task.execute();
        } else {
            textView.setText("Incorrect arguments for the Intent");
            Log.e("Wifi enabler", "Did not get correct arguments");
        }
    }

}
