/*
 * Runs a hosting and a joining BluetoothBridge through one session on Robolectric's Bluetooth
 * shadows. The host listens, its shadow server socket reports a connecting client, and the client
 * dials the host address. link then pumps bytes between the two shadow sockets in both directions,
 * so whatever one bridge writes the other reads. Work posted to the game thread is caught in a
 * queue by a proxied Gdx.app and run by hand, so the test can check what a received message does
 * to MultiplayerScreen's static fields.
 */
package platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Enums;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import game.MultiplayerScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest {
    /**
     * HOST is the adapter address the client dials; CLIENT is the device the shadow server socket
     * reports as connecting.
     */
    static final String HOST = "00:11:22:33:44:01";
    static final String CLIENT = "00:11:22:33:44:02";

    /** Copies the bytes one socket writes into what the other reads, as the radio would. */
    public static void link(BluetoothSocket from, BluetoothSocket to) {
        // The sink yields what `from` writes, and the feeder supplies what `to` reads; the two
        // links below wire both directions.
        InputStream sink = ((ShadowBluetoothSocket) shadowOf(from)).getOutputStreamSink();
        OutputStream feeder = ((ShadowBluetoothSocket) shadowOf(to)).getInputStreamFeeder();
        Thread pump = new Thread(() -> {
            while (true) {
                try {
                    // read() blocks until a byte arrives and returns -1 only at end of stream,
                    // which ends the pump; flushing each byte lets the reader see it at once.
                    for (int b; (b = sink.read()) >= 0; ) {
                        feeder.write(b);
                        feeder.flush();
                    }
                    return;
                } catch (IOException e) {
                    // a pipe counts as broken while the thread that last wrote it is gone; the
                    // radio has no such thing, so wait for the next write
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
        // Daemon, so pump threads that never see end of stream do not keep the JVM alive after the
        // test.
        pump.setDaemon(true);
        pump.start();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts the condition, so a
        // timeout fails the test instead of hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void serverAndClientExchangeMessages() throws Exception {
        // what the game thread would run, queued
        BlockingQueue<Runnable> gdxThread = new LinkedBlockingQueue<>();
        // Every Application call returns null; only postRunnable is recorded, so game-thread work
        // waits in the queue until the test runs it.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (proxy, method, args) -> {
                    if (method.getName().equals("postRunnable")) gdxThread.add((Runnable) args[0]);
                    return null;
                });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(HOST);
        // Enabling the adapter is what lets the isBluetoothOn assertion pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothBridge host = new BluetoothBridge(RuntimeEnvironment.getApplication());
        BluetoothBridge client = new BluetoothBridge(RuntimeEnvironment.getApplication());
        assertTrue(host.isBluetoothOn());

        // Listening must come first, since the next steps use host.serverSocket to report the
        // incoming device.
        host.listenForClients(3);
        assertTrue(host.isServer());
        // The returned socket is the host's end of the connection, kept for the byte pumps.
        BluetoothSocket hostEnd = shadowOf(host.serverSocket).deviceConnected(ShadowBluetoothDevice.newInstance(CLIENT));
        BtDevice server = new BtDevice();
        server.deviceAddress = HOST;
        client.connectDevice(server);
        waitFor(() -> client.isConnected() && host.isConnected());
        // The client's first link holds its end; both ends must be linked before any message is
        // sent.
        BluetoothSocket clientEnd = client.links.get(0).socket;
        link(clientEnd, hostEnd);
        link(hostEnd, clientEnd);

        // the host waits for its listed client; the CPU seats are not asked
        host.setDevices(new Array<>(new String[]{CLIENT, "CPU", "CPU"}));
        // Not ready yet, since the listed client has not answered with its nickname.
        assertFalse(host.allDevicesReady());
        BtMessage answer = new BtMessage();
        answer.actionType = Enums.ActionType.GetNickname;
        answer.nickname = "dora";
        answer.cardThemeName = "5";
        client.sendBtMessage(answer, null);
        waitFor(host::allDevicesReady);
        // Index 0 is the client, now carrying the nickname and card theme from its GetNickname
        // answer.
        BtDevice joined = (BtDevice) host.getConnectedDevices().get(0);
        assertEquals(CLIENT, joined.deviceAddress);
        assertEquals("dora", joined.nickname);
        assertEquals("5", joined.cardThemeName);

        // the host's message reaches the client's game screen on the game thread
        BtMessage troop = new BtMessage();
        troop.actionType = Enums.ActionType.SetTroop;
        troop.troopType = Enums.CardType.Spade;
        host.sendBtMessage(troop, null);
        // Waits up to five seconds for the receive path to post work; null means nothing was
        // posted.
        Runnable handling = gdxThread.poll(5, TimeUnit.SECONDS);
        assertNotNull(handling);
        // Clearing the static first proves the runnable, not an earlier test, set it.
        MultiplayerScreen.troopType = null;
        handling.run();
        assertEquals(Enums.CardType.Spade, MultiplayerScreen.troopType);
        assertTrue(MultiplayerScreen.handPending);

        host.disconnectAll();
        // disconnectAll also drops the server role, as the next assertion checks.
        assertFalse(host.isConnected());
        assertFalse(host.isServer());
    }
}
