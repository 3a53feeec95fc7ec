package com.weldavia.androidtester;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps WifiP2pManager to find or create a Wi-Fi Direct group. It gathers the group's hostname and
 * passphrase and the owner's IP address, and reports each one to the registered listeners.
 */
public class WifiDirectWrapper {
    /*
     * A listener interface that allows users
     * to listen for when all of the required
     * data is ready.
     */
    public interface WifiDirectListener {
        public void WifiDirectReadyEvent();
        public void hostnameReady(String hostname);
        public void passwordReady(String password);
        public void ipReady(String ip);
    }
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private String hostname;
    private String password;
    private String ip;
    private List<WifiDirectListener> listeners = new ArrayList<WifiDirectListener>();
    private WifiGroupListener wgListener;
    private WifiConnectionInfoListener ciListener;


    public WifiDirectWrapper(Context context) {
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks are delivered on the context's main looper, so every listener method runs on
        // the main thread.
        mChannel = mManager.initialize(context, context.getMainLooper(), null);
        wgListener = new WifiGroupListener();
        ciListener = new WifiConnectionInfoListener();
    }

    /**
     * Group info and connection info are requested in parallel and can arrive in either order. The
     * ready event depends only on all three fields being set.
     */
    public void initialize() {
        mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                Log.d("Init", "Group info available");
                // With no current group, the chain stopDiscovery -> removePeerGroup -> createGroup
                // builds one. createGroup then requests group and connection info again.
                if (group == null) {
                    Log.d("Init", "Stopping discovery");
                    stopDiscovery();
                }
                else {
                    Log.d("Init", "Info available");
                    hostname = group.getNetworkName();
                    hostnameAvailable(hostname);
                    password = group.getPassphrase();
                    passwordAvailable(password);
                    // If the IP has not arrived yet this does nothing. The connection info
                    // callback calls dataUpdated again once the IP is set.
                    dataUpdated();
                }
            }
        });
        mManager.requestConnectionInfo(mChannel, ciListener);
    }

    /*
     * In order to get notified when
     * all of the data has been gathered,
     * you must add a listener that implements
     * WifiDirectListener.
     */
    public void addListener(WifiDirectListener toAdd) {
        // Events are not replayed, so a listener added after the data arrived must read the
        // getters instead.
        listeners.add(toAdd);
    }

    /*
     * Notifies all of the listeners once
     * all of the required information
     * has been collected.
     */
    private void dataUpdated() {
        // Fires on every call once all three fields are set, so listeners can get the ready event
        // more than once.
        if (hostname != null && password != null && ip != null) {
            Log.d("WifiWrapper", "Firing data ready event");
            for (WifiDirectListener l: listeners) {
                l.WifiDirectReadyEvent();
            }
        }
    }

    /*
     * Notifies all of the listeners that
     * the network hostname is ready.
     */
    private void hostnameAvailable(String host) {
        for (WifiDirectListener l: listeners) {
            l.hostnameReady(host);
        }
    }

    /*
     * Notifies all of the listeners that
     * the network password is ready.
     */
    private void passwordAvailable(String pw) {
        for (WifiDirectListener l: listeners) {
            l.passwordReady(pw);
        }
    }

    /*
     * Notifies all of the listeners that
     * the network ip address is ready.
     */
    private void ipAvailable(String ip) {
        for (WifiDirectListener l: listeners) {
            l.ipReady(ip);
        }
    }

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public String getHostname() {
        return hostname;
    }

    /*
     * This method should always be called
     * when you are done with any wifi direct activities. It stops
     * any searching or broadcasting activity and removes any Wifi P2P
     * groups.
     */
    public void endWifiDirect() {
        // The four requests are issued back to back without waiting for each other, and every
        // failure code is ignored.
        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("EndWD", "StopPeerDiscovery success");
            }
            @Override
            public void onFailure(int reason) {

            }
        });
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("EndWD", "RemoveGroup success");
            }
            @Override
            public void onFailure(int reason) {

            }
        });
        mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("EndWD", "ClearLocalServices success");
            }
            @Override
            public void onFailure(int reason) {

            }
        });
        mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("EndWD", "ClearServiceRequests success");
            }
            @Override
            public void onFailure(int reason) {

            }
        });
    }

    /*
     * Attempts to stop Wifi Direct discovery.
     * When it is called, it first calls stopPeerDiscovery.
     * If it is successful, it calls removePeerGroup.
     * If it fails with code 2 (busy), it calls stopDiscovery again.
     */
    private void stopDiscovery() {
        // Code 2 is WifiP2pManager.BUSY. The call is retried at once for as long as the framework
        // reports busy. Any other failure code ends the chain, so no group is created.
        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("StopDiscovery", "Success");
                removePeerGroup();
            }
            @Override
            public void onFailure(int reason) {
                Log.d("StopDiscovery", "Failure, code: " + String.valueOf(reason));
                if (reason == WifiP2pManager.BUSY) {
                    stopDiscovery();
                }
            }
        });
    }

    /*
     * Attempts to create a P2P Wifi group. On
     * success, it requests information about the
     * group and the connectionInfo. On failure,
     * it outputs the error code.
     */
    private void createGroup() {
        // A creation failure is only logged. Nothing retries and the listeners hear nothing.
        mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("CreateGroup", "Group creation success");
                mManager.requestGroupInfo(mChannel, wgListener);
                mManager.requestConnectionInfo(mChannel, ciListener);

            }
            @Override
            public void onFailure(int reason) {
                Log.e("CreateGroupFailure", String.valueOf(reason));
            }
        });
    }

    /*
     * Attempts to remove a currently existing Wifi P2P
     * group. If it is successful, it will call createGroup.
     * If it fails with code 2 (busy), it will create a group anyway.
     */
    private void removePeerGroup() {
        // Only a BUSY failure still goes on to createGroup. Any other failure code stops the chain
        // here.
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("RemoveGroup", "Success");
                createGroup();
            }
            @Override
            public void onFailure(int reason) {
                Log.d("RemoveGroup", "Failure, code: " + String.valueOf(reason));
                if (reason == WifiP2pManager.BUSY) {
                    createGroup();
                }
            }
        });
    }

    /*
     * This callback is activated when a network
     * group has been created. It acquires network
     * information, and saves some to the instance
     * fields.
     */
    private class WifiGroupListener implements WifiP2pManager.GroupInfoListener {
        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            // Right after creation the group may not be reported yet. It is re-requested until a
            // non-null group arrives.
            if (group == null) {
                Log.d("GroupInfo", "Wifi group was null");
                mManager.requestGroupInfo(mChannel, wgListener);
            }
            else {
                Log.d("GroupInfo", "Info available");
                hostname = group.getNetworkName();
                hostnameAvailable(hostname);
                password = group.getPassphrase();
                passwordAvailable(password);
                dataUpdated();
            }
        }
    }

    /*
     * This callback is called when the connection information
     * has been determined. When it is available, it saves the
     * IP address to the instance fields.
     */
    private class WifiConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            if (info == null) {
                Log.d("ConnectionInfo", "Info was null");
                mManager.requestConnectionInfo(mChannel, ciListener);
            }
            else {
                Log.d("ConnectionInfo", "Info is available");
                Log.d("ConnectionInfo", info.toString());
                // Keeps polling until a group is formed. On a client that is not the owner the IP
                // is never set, so the ready event never fires.
                if (!info.groupFormed) {
                    mManager.requestConnectionInfo(mChannel, ciListener);
                }
                else if(info.isGroupOwner) {
                    ip = info.groupOwnerAddress.toString().replaceAll("\\/", "");
                    ipAvailable(ip);
                    dataUpdated();
                }
            }
        }
    }


}
