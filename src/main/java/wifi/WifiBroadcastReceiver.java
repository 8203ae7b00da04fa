/*
 * Handles three Wi-Fi P2P broadcasts. A peer change asks the manager for the peer list, which a
 * new PeerDevices listener stores. A formed connection asks for connection info through
 * ConnectionInfoHandler. A change to this device rewrites the static localInfo, and all other
 * actions are ignored.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import app.ixteria.com.android.wifidirect.ConnectionInfoHandler;
import app.ixteria.com.android.wifidirect.WifiDirectService;
import app.ixteria.com.objects.Enums;

/**
 * Wi-Fi P2P broadcasts registered by WifiDirectService: new peers, connection changes and this
 * device's status, which WifiDirectService.getLocalInfo reads.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by all receiver instances; it reads Available until the first
     * this-device broadcast arrives.
     */
    public static String localInfo = Enums.DeviceStatus.Available.toString();

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiDirectService service;

    public WifiBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiDirectService service) {
        this.manager = manager;
        this.channel = channel;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Each request gets a fresh PeerDevices, but all of them write one static list,
            // replacing the previous discovery's peers.
            manager.requestPeers(channel, new PeerDevices());
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Only a formed connection has an owner address to ask for.
            if (networkInfo.isConnected())
                manager.requestConnectionInfo(channel, new ConnectionInfoHandler());
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Only CONNECTED maps to Connected; invited, failed, available and unavailable devices
            // all report Available.
            localInfo = device.status == WifiP2pDevice.CONNECTED ?
                    Enums.DeviceStatus.Connected.toString() : Enums.DeviceStatus.Available.toString();
            Log.d("wifidirect", "localInfo " + localInfo);
        }
    }
}
