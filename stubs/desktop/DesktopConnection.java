/*
 * Desktop stand-in for the phone's Wi-Fi Direct connection handler: Wi-Fi Direct present, Wi-Fi on,
 * no peers found, no D-pad, online available. exitApp() (the menu's exit) closes the window.
 */
package desktop;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.PacketMessage;
import game.GameApp;

/**
 * Sent messages are dropped, and status and addresses are null; only the pending packet is kept,
 * and getPendingPacket returns it until it is replaced. The nickname is the system user name, else
 * "Player".
 */
public class DesktopConnection implements GameApp.ConnectionHandler {

    PacketMessage pendingMessage;

    public boolean isOnline() { return true; }
    public ArrayList getDevices() { return new ArrayList(); }
    public String getStatus() { return null; }
    public String getVersion() { return "1.0"; }
    public void clearPeers() { }
    public void connectDevice(String hostType, String address) { }
    public void discoverPeers() { }
    public void unregisterWifiReceiver() { }
    public boolean usesKeyNavigation() { return false; }
    public void setPendingPacket(PacketMessage message) { pendingMessage = message; }
    public void registerWifiReceiver() { }
    public void exitApp() { Gdx.app.exit(); }
    public void startReceiving(Enums.DeviceStatus status) { }
    public boolean isWifiEnabled() { return true; }
    public PacketMessage getPendingPacket() { return pendingMessage; }
    public void sendMessage(PacketMessage message, Enums.DeviceStatus status) { }
    public boolean isWifiDirectAvailable() { return true; }
    public boolean isOnlinePlayAvailable() { return true; }
    public String getRemoteAddress() { return null; }
    public String getGroupOwnerAddress() { return null; }
    public String getDefaultNickname() { return System.getProperty("user.name", "Player"); }
    public boolean isHost() { return false; }
    public void logDebug(String tag, String text) { Gdx.app.debug(tag, text); }
}
