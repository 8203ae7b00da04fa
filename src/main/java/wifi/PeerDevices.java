package wifi;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;

/**
 * Keeps the peers of the last Wi-Fi P2P discovery; WifiDirectService.getPeerList reads them.
 */
public class PeerDevices implements WifiP2pManager.PeerListListener {
    public static ArrayList devices = new ArrayList();

    @Override
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        // The list is replaced, not merged, so peers missing from the latest result disappear. It
        // is static and shared by every instance.
        devices.clear();
        devices.addAll(deviceList.getDeviceList());
    }
}
