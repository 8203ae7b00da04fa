package platform;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.ixteria.com.android.wifidirect.ReceiveIntentService;
import app.ixteria.com.android.wifidirect.SendIntentService;
import app.ixteria.com.android.wifidirect.WifiDirectService;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.PacketMessage;

import game.GameApp;

import java.util.ArrayList;

/**
 * The phone's ConnectionHandler: binds WifiDirectService and forwards to it. The interface names
 * and the called methods often differ. The game's flags are answered from the platform at once,
 * since GameApp.create() asks them before the service is bound.
 */
public class WifiDirectBridge implements GameApp.ConnectionHandler {
    /**
     * Null until onServiceConnected runs and again after a disconnect. Only exitApp checks it; the
     * forwarding methods below expect a bound service.
     */
    public WifiDirectService service;
    Activity activity;

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, so this reaches the WifiDirectService
            // instance itself.
            service = ((WifiDirectService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public WifiDirectBridge(Activity activity) {
        this.activity = activity;
        // BIND_AUTO_CREATE starts the service if needed. Binding is asynchronous, so service stays
        // null until the callback runs on the main thread.
        activity.bindService(new Intent(activity, WifiDirectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null info, which reads as offline.
        return info != null && info.isConnected();
    }

    @Override
    public ArrayList getDevices() {
        // These are the peers of the last discovery, the list that PeerDevices fills.
        return service.getPeerList();
    }

    @Override
    public String getStatus() {
        // This device's status, "Connected" or "Available".
        return service.getLocalInfo();
    }

    @Override
    public String getVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the version cannot be read, the game gets an empty string, never null.
            return "";
        }
    }

    @Override
    public void clearPeers() {
        service.clearPeers();
    }

    @Override
    public void connectDevice(String hostType, String address) {
        service.connectDevice(hostType, address);
    }

    @Override
    public void discoverPeers() {
        // Starts peer discovery.
        service.discoverPeers();
    }

    @Override
    public void unregisterWifiReceiver() {
        // The lobby's disconnect: stops listening for Wi-Fi P2P broadcasts.
        service.unregisterWifiReceiver();
    }

    @Override
    public boolean usesKeyNavigation() {
        // D-pad (TV) devices get key navigation.
        return activity.getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD;
    }

    @Override
    public void setPendingPacket(PacketMessage message) {
        // Holds the packet a failed send left, or clears it after the resend.
        SendIntentService.pendingMessage = message;
    }

    @Override
    public void registerWifiReceiver() {
        service.registerWifiReceiver();
    }

    @Override
    public void exitApp() {
        // Quits the app: stops receiving, closes the server socket and the service, then the activity.
        ReceiveIntentService.stopped = true;
        // Only a connected service has a socket to close, and only then is the connection unbound.
        // unbindService on a connection that is not bound throws IllegalArgumentException.
        if (service != null) {
            service.closeServerSocket();
            activity.unbindService(serviceConnection);
        }
        // Finishing happens even when the service never connected.
        activity.finish();
    }

    @Override
    public void startReceiving(Enums.DeviceStatus status) {
        service.startReceiving(status);
    }

    @Override
    public boolean isWifiEnabled() {
        // Wi-Fi is on.
        return ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    @Override
    public PacketMessage getPendingPacket() {
        // This reads the same static slot that setPendingPacket writes, shared across the whole
        // process.
        return SendIntentService.pendingMessage;
    }

    @Override
    public void sendMessage(PacketMessage message, Enums.DeviceStatus status) {
        service.sendMessage(message, status);
    }

    @Override
    public boolean isWifiDirectAvailable() {
        // The Wi-Fi Direct flag: the Wi-Fi screens are built only where the device has it.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    @Override
    public boolean isOnlinePlayAvailable() {
        // The online screens are built on every phone; their sign-in decides what they show.
        return true;
    }

    @Override
    public String getRemoteAddress() {
        return service.getRemoteAddress();
    }

    @Override
    public String getGroupOwnerAddress() {
        // The group owner's address, null while not connected.
        return service.getGroupOwnerAddress();
    }

    /**
     * The device's model name from the platform.
     */
    @Override
    public String getDefaultNickname() {
        // Default nickname.
        return Build.MODEL;
    }

    @Override
    public boolean isHost() {
        // The Wi-Fi P2P group owner acts as host.
        return service.isGroupOwner();
    }

    @Override
    public void logDebug(String tag, String text) {
        Log.d(tag, text);
    }
}
