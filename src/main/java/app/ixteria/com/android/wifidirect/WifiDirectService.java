/*
 * Bound Android service that owns the Wi-Fi P2P manager and channel and drives the peer-to-peer
 * game link. onCreate must run before the other calls, since it builds the intent filter and
 * channel that registerWifiReceiver, discoverPeers and connect use. Messages travel through two
 * intent services: startReceiving launches ReceiveIntentService and sendMessage launches
 * SendIntentService. Both use discoveryPort before the devices are connected and connectedPort
 * afterwards, so both peers must pass the same status for the ports to match. Group and peer
 * details come back from static fields of ConnectionInfoHandler, WifiBroadcastReceiver,
 * PeerDevices and ReceiveIntentService.
 */
package app.ixteria.com.android.wifidirect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.PacketMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wifi.PeerDevices;
import wifi.WifiBroadcastReceiver;

public class WifiDirectService extends Service implements WifiP2pManager.ChannelListener,
        WifiP2pManager.PeerListListener {

    public boolean connected;
    /**
     * Set when the framework accepts a connect request, which does not by itself mean the group
     * has formed.
     */
    boolean connectSucceeded;
    int connectedPort;
    int discoveryPort;
    private WifiP2pManager.Channel channel;
    private IntentFilter intentFilter;
    private WifiBroadcastReceiver wifiReceiver;
    /**
     * Set on the first channel loss so onChannelDisconnected re-initializes only once while it
     * stays set.
     */
    private boolean reinitializing;
    private WifiP2pManager manager;
    /**
     * Filled by onPeersAvailable; getPeerList reads PeerDevices.devices instead.
     */
    private List peers;
    private final IBinder binder;

    public WifiDirectService() {
        this.peers = new ArrayList();
        this.connected = false;
        this.wifiReceiver = null;
        this.discoveryPort = 31516;
        this.connectedPort = 31515;
        this.reinitializing = false;
        this.binder = new LocalBinder();
        this.connectSucceeded = false;
    }

    /**
     * Close the ServerSocket in ReceiveIntentService
     */
    public void closeServerSocket() {
        try {
            if (ReceiveIntentService.serverSocket != null)
                ReceiveIntentService.serverSocket.close();
        } catch (IOException e) {
            Log.e("wifidirect", e.toString());
        }
    }

    /**
     * Use this when making a connection on the peer to peer network.
     */
    public void connectDevice(String hostType, String address) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        config.wps.setup = WpsInfo.PBC;
        // groupOwnerIntent ranges from 0 to 15: 10 strongly favours this device becoming group
        // owner, while 0 leaves that role to the peer.
        if (hostType.equals("server")) {
            config.groupOwnerIntent = 10;
        } else {
            config.groupOwnerIntent = 0;
        }
        connect(config);
    }

    /**
     * Get IP Address of the device that most recently made a data transfer to this device.
     */
    public String getRemoteAddress() {
        return ReceiveIntentService.remoteAddress;
    }

    /**
     * Turns each device in PeerDevices.devices into a map with its name and address under the
     * WifiDeviceDetail keys, in iteration order; an empty set gives an empty list.
     */
    public ArrayList getPeerList() {
        ArrayList deviceDetailList = new ArrayList();
        Iterator it = PeerDevices.devices.iterator();
        while (it.hasNext()) {
            WifiP2pDevice device = (WifiP2pDevice) it.next();
            HashMap map = new HashMap();
            map.put(Enums.WifiDeviceDetail.DeviceName.toString(), device.deviceName);
            map.put(Enums.WifiDeviceDetail.DeviceAddress.toString(), device.deviceAddress);
            deviceDetailList.add(map);
        }
        return deviceDetailList;
    }

    public String getLocalInfo() {
        return WifiBroadcastReceiver.localInfo;
    }


    public String getGroupOwnerAddress() {
        return ConnectionInfoHandler.groupOwnerAddress;
    }

    public boolean isGroupOwner() {
        return ConnectionInfoHandler.isGroupOwner;
    }


    /**
     * Stop listening for Wi-Fi P2P broadcasts.
     */
    public void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            // Clearing the field makes a second call do nothing instead of unregistering an
            // unknown receiver, which Android rejects with IllegalArgumentException.
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Call this to start ReceiveIntentService listening for incoming messages.
     */
    public void startReceiving(Enums.DeviceStatus deviceStatus) {
        Intent serviceIntent = new Intent(this, ReceiveIntentService.class);
        serviceIntent.setAction("com.ixteria.game.android.RECEIVE_FILE");
        if (deviceStatus.equals(Enums.DeviceStatus.Connected))
            serviceIntent.putExtra("port", connectedPort);
        else
            serviceIntent.putExtra("port", discoveryPort);
        startService(serviceIntent);
    }

    /**
     * Call this to start listening for Wi-Fi P2P broadcasts.
     */
    public void registerWifiReceiver() {
        // Needs the manager, channel and intent filter prepared in onCreate.
        wifiReceiver = new WifiBroadcastReceiver(manager, channel, this);
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * Call this to send a message using SendIntentService.
     */
    public void sendMessage(PacketMessage message, Enums.DeviceStatus deviceStatus) {
        Intent sendFileServiceIntent = new Intent(this, SendIntentService.class);
        sendFileServiceIntent.setAction("com.ixteria.game.android.SEND_FILE");

        // A server sends to the client's address and a client to the server's, both taken from the
        // message itself.
        if (message.currentHostType.equals(Enums.HostType.Server))
            sendFileServiceIntent.putExtra("host", message.clientIP);
        else
            sendFileServiceIntent.putExtra("host", message.serverIP);

        if (deviceStatus.equals(Enums.DeviceStatus.Connected))
            sendFileServiceIntent.putExtra("port", connectedPort);
        else
            sendFileServiceIntent.putExtra("port", discoveryPort);
        // The whole message goes as a Serializable extra and is read back with
        // getSerializableExtra in SendIntentService.
        sendFileServiceIntent.putExtra("message", message);
        startService(sendFileServiceIntent);
    }

    public void discoverPeers() {
        // Only starts a scan; the listener logs whether the request was accepted, and results
        // arrive separately.
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            public void onFailure(int reason) {
                Log.d("wifidirect", "Discovery Failed");
            }

            public void onSuccess() {
                Log.d("wifidirect", "Discovery Initiated");
            }
        });
    }

    /**
     * Use this when making a connection on the peer to peer network.
     */

    public void connect(WifiP2pConfig config) {
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            public void onFailure(int reason) {
                Log.d("wifidirect", "Connect failed. Retry.");
            }

            public void onSuccess() {
                connectSucceeded = true;
            }
        });
    }
    public void clearPeers() {
        peers.clear();
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onChannelDisconnected() {
        // Re-initializes the manager after the framework drops the channel, clearing stale peers
        // first; passing this as listener means a later loss is reported here too.
        if (manager != null && !reinitializing) {
            clearPeers();
            reinitializing = true;
            manager.initialize(this, getMainLooper(), this);
        }
    }

    public void onCreate() {
        super.onCreate();
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            channel = manager.initialize(this, getMainLooper(), null);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the cached peers with the latest scan result.
     */
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        peers.clear();
        peers.addAll(deviceList.getDeviceList());
        peers.size();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Lets a component bound in the same process obtain this service instance directly.
     */
    public class LocalBinder extends Binder {

        public WifiDirectService getService() {
            return WifiDirectService.this;
        }
    }
}
