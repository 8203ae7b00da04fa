/*
 * Desktop stand-in for the phone's Bluetooth controller: an adapter that is on, with no paired or
 * connected devices. Messages meant for a toast go to the log.
 */
package desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import game.GameApp;

/**
 * Apart from showMessage, each method here returns a fixed value or does nothing: sendBtMessage
 * drops its message, and allDevicesReady is always false.
 */
public class DesktopBluetooth implements GameApp.BluetoothController {

    public boolean isSearching() { return false; }
    public void setDevices(Array devices) { }
    public void showMessage(String message) { Gdx.app.log("Message", message); }
    public void setVisible(boolean value) { }
    public boolean isConnected() { return false; }
    public boolean isServer() { return false; }
    public void startServer() { }
    public void startDiscovery() { }
    public void stopServer() { }
    public void stopDiscovery() { }
    public boolean allDevicesReady() { return false; }
    public void connectDevice(BtDevice device) { }
    public void listenForClients(int maxClients) { }
    public String getDeviceName() { return "Desktop"; }
    public String getAddress() { return "00:00:00:00:00:00"; }
    public boolean isBluetoothAvailable() { return true; }
    public void disconnectAll() { }
    public HashMap getBondedDevices() { return new HashMap(); }
    public boolean hasBluetoothAdapter() { return true; }
    public ArrayList getConnectedDevices() { return new ArrayList(); }
    public boolean isBluetoothOn() { return true; }
    public void sendBtMessage(BtMessage message, String address) { }
}
