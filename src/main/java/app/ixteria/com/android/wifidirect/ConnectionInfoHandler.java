/*
 * Records Wi-Fi P2P group details in static fields that WifiDirectService reads back through
 * getGroupOwnerAddress and isGroupOwner. Updates are skipped once deviceStatus is Connected, so
 * later connection broadcasts don't overwrite the established group.
 */
package app.ixteria.com.android.wifidirect;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import app.ixteria.com.objects.Enums;

public class ConnectionInfoHandler implements WifiP2pManager.ConnectionInfoListener {
    static String groupOwnerAddress;
    static boolean isGroupOwner;
    static Enums.DeviceStatus deviceStatus = Enums.DeviceStatus.Available;

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (deviceStatus.equals(Enums.DeviceStatus.Connected))
            return;

        Log.d("wifidirect", "onConnectionInfoAvailable");

        isGroupOwner = info.isGroupOwner;

        Log.d("wifidirect", "isGroupOwner" + isGroupOwner);

        groupOwnerAddress = info.groupOwnerAddress.getHostAddress();
    }
}
