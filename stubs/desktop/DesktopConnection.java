/*
 * Desktop stand-in for the phone's Wi-Fi Direct connection handler: Wi-Fi Direct present, Wi-Fi on,
 * no peers found, no D-pad, online available. start2() (the menu's exit) closes the window.
 */
package desktop;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.PacketMessage;
import game.GameApp;

public class DesktopConnection implements GameApp.ConnectionHandler {

    PacketMessage pendingMessage;

    public boolean isOnline() { return true; }
    public ArrayList getDevices() { return new ArrayList(); }
    public String getStatus() { return null; }
    public String getVersion() { return "1.0"; }
    public void reset() { }
    public void connect2(String hostType, String address) { }
    public void resetGame() { }
    public void readMessage() { }
    public boolean isSupported() { return false; }
    public void sendPacket(PacketMessage message) { pendingMessage = message; }
    public void stop2() { }
    public void start2() { Gdx.app.exit(); }
    public void setDeviceStatus(Enums.DeviceStatus status) { }
    public boolean isConnected() { return true; }
    public PacketMessage readPacket() { return pendingMessage; }
    public void handlePacket(PacketMessage message, Enums.DeviceStatus status) { }
    public boolean isBluetoothEnabled() { return true; }
    public boolean isAvailable() { return true; }
    public String getLocalAddress() { return null; }
    public String getHostName() { return null; }
    public String getDeviceId() { return System.getProperty("user.name", "Player"); }
    public boolean isHost() { return false; }
    public void sendData(String key, String value) { Gdx.app.debug(key, value); }
}
