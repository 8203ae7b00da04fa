/*
 * Runs the game's Bluetooth controller on the Android Bluetooth API. A host opens an RFCOMM
 * listening socket, and a background thread accepts clients until links reaches maxClients. A
 * client connects to a given address on its own thread. Both paths end in open, which wraps the
 * socket in a Link and starts a reader thread. Messages leave as Java-serialized BtMessages
 * through each Link's ObjectOutputStream and arrive through an ObjectInputStream that resolves
 * only the classes in messageClasses. A failed read or write removes the link through drop, while
 * expected and ready together decide allDevicesReady.
 */
package platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import com.badlogic.gdx.utils.Array;

import game.GameApp;
import game.MultiplayerScreen;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth controller over android.bluetooth: the host listens on an RFCOMM service and
 * accepts its clients, a client connects to the host, and BtMessages travel Java-serialized, each
 * socket read by its own thread that hands them to MultiplayerScreen.
 */
public class BluetoothBridge implements GameApp.BluetoothController {
    static final String SERVICE_NAME = "Troop";
    /**
     * Hosting and connecting both use this UUID, so the two ends only meet when it matches; the
     * name goes into the host's service record.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6f1a2c3e-8b4d-4e5f-9a7b-2c3d4e5f6a7b");

    final Context context;
    final BluetoothAdapter adapter;
    /**
     * Toasts must be shown on the main thread, and showMessage is reached from the accept and
     * connect threads.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothServerSocket serverSocket;
    /**
     * The accept loop stops once links holds this many sockets; listenForClients overwrites it
     * before starting the server.
     */
    int maxClients = 3;
    // one entry per open socket: the host's clients, or a client's link to the host
    final List<Link> links = new CopyOnWriteArrayList<>();
    // the host's expected client addresses (setDevices), and those that answered RequestNickname
    final HashSet<String> expected = new HashSet<>();
    /**
     * Synchronized because reader threads add to it while other callers read it in
     * allDevicesReady.
     */
    final Set<String> ready = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The classes a BtMessage and its fields are made of; a received stream naming any other class
     * is refused before it is loaded.
     */
    static final List<Class<?>> messageClasses = Arrays.asList(BtMessage.class, BtDevice.class, Player.class,
            Card.class, Hand.class, HandDetail.class, GameStat.class, Enums.ActionType.class, Enums.Players.class,
            Enums.CardType.class, Enums.Team.class, Enums.Hint.class, Enums.PlayerType.class, Enum.class,
            Boolean.class, HashMap.class, ArrayList.class);

    /**
     * One connected socket, the device at its other end and the stream the messages go out on.
     */
    class Link {
        final BluetoothSocket socket;
        final BtDevice device = new BtDevice();
        ObjectOutputStream out;

        Link(BluetoothSocket socket, BluetoothDevice remote) {
            this.socket = socket;
            device.deviceAddress = remote.getAddress();
            device.deviceName = deviceName(remote);
        }

        /**
         * Synchronized so two threads sending on the same link cannot interleave the bytes of two
         * objects.
         */
        synchronized void send(BtMessage message) throws IOException {
            out.writeObject(message);
            // reset, or a map sent again after a change would go out as a back reference
            out.reset();
            out.flush();
        }
    }

    public BluetoothBridge(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean isSearching() {
        return adapter != null && adapter.isDiscovering();
    }

    @Override
    public void setDevices(Array devices) {
        // Each call replaces the whole expected set.
        expected.clear();
        for (Object address : devices) {
            // An entry equal to the CPU player type's name is skipped, since no socket will ever
            // answer for it and allDevicesReady would wait forever.
            if (!Enums.PlayerType.CPU.toString().equals(address))
                expected.add((String) address);
        }
    }

    @Override
    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setVisible(boolean value) {
        if (value && adapter != null) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Starting an activity from a Context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK; passing false does nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean isConnected() {
        // True on a host with any client and on a client linked to its host.
        return !links.isEmpty();
    }

    @Override
    public boolean isServer() {
        return serverSocket != null;
    }

    @Override
    public void startServer() {
        // Keeps a second call from opening a second listening socket.
        if (adapter == null || serverSocket != null)
            return;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            showMessage(e.getMessage());
            return;
        }
        // A local copy lets the accept thread keep using this socket after stopServer sets the
        // field to null.
        final BluetoothServerSocket listening = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // accept blocks until a client arrives; the size is checked again after each
                    // open, so dropped links free a slot.
                    while (links.size() < maxClients)
                        open(listening.accept(), null);
                } catch (IOException e) {
                    // closed by stopServer or disconnectAll
                }
            }
        }).start();
    }

    @Override
    public void startDiscovery() {
        if (adapter != null)
            adapter.startDiscovery();
    }

    @Override
    public void stopServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            // Closing makes the blocked accept throw, which ends the accept thread; nulling the
            // field lets startServer listen again.
            serverSocket = null;
        }
    }

    @Override
    public void stopDiscovery() {
        if (adapter != null)
            adapter.cancelDiscovery();
    }

    @Override
    public boolean allDevicesReady() {
        // An empty expected set counts as ready; addresses that are ready but not expected are
        // ignored.
        return ready.containsAll(expected);
    }

    @Override
    public void connectDevice(final BtDevice device) {
        if (adapter == null || device.deviceAddress == null)
            return;
        // connect() blocks, so it runs off the render thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running discovery scan slows a connect attempt, so it is cancelled first.
                    adapter.cancelDiscovery();
                    BluetoothDevice host = adapter.getRemoteDevice(device.deviceAddress);
                    BluetoothSocket socket = host.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    socket.connect();
                    open(socket, host);
                } catch (IOException | SecurityException e) {
                    showMessage(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void listenForClients(int clientCount) {
        // the host's lobby opens itself to this many clients
        maxClients = clientCount;
        // If the server already runs, startServer returns at once, and the running accept loop
        // picks up the new maxClients on its next check.
        startServer();
    }

    @Override
    public String getDeviceName() {
        return adapter == null ? "" : adapter.getName();
    }

    @Override
    public String getAddress() {
        return adapter == null ? "" : adapter.getAddress();
    }

    @Override
    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    @Override
    public void disconnectAll() {
        // The server stops first so the accept thread adds no new link while the others are
        // closed.
        stopServer();
        for (Link link : links) {
            try {
                link.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // expected is kept; reader threads of the closed sockets fail and call drop, which then
        // finds nothing to remove.
        links.clear();
        ready.clear();
    }

    @Override
    public HashMap getBondedDevices() {
        HashMap bondedDevices = new HashMap();
        if (adapter == null || adapter.getBondedDevices() == null)
            return bondedDevices;
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            BtDevice device = new BtDevice();
            device.deviceName = deviceName(bonded);
            device.deviceAddress = bonded.getAddress();
            // Keyed by name, which falls back to the address, so two bonded devices sharing a name
            // keep only the last one.
            bondedDevices.put(device.deviceName, device);
        }
        return bondedDevices;
    }

    @Override
    public boolean hasBluetoothAdapter() {
        return adapter != null;
    }

    @Override
    public ArrayList getConnectedDevices() {
        ArrayList devices = new ArrayList();
        for (Link link : links)
            devices.add(link.device);
        return devices;
    }

    @Override
    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void sendBtMessage(BtMessage message, String address) {
        for (Link link : links) {
            // A null address sends to every link; otherwise only the matching link gets the
            // message.
            if (address != null && !address.equals(link.device.deviceAddress))
                continue;
            try {
                link.send(message);
            } catch (IOException e) {
                // The copy-on-write list allows removing the link while this loop still iterates
                // it.
                drop(link);
            }
        }
    }

    /**
     * Keeps the socket and starts its reader thread. A GetNickname answer names the device and
     * marks it ready; every other message goes to the game screen.
     */
    void open(BluetoothSocket socket, BluetoothDevice remote) throws IOException {
        // The accept path passes null, so the device comes from the socket itself.
        final Link link = new Link(socket, remote != null ? remote : socket.getRemoteDevice());
        link.out = new ObjectOutputStream(socket.getOutputStream());
        // Creating the object stream writes its header, and the peer's ObjectInputStream
        // constructor blocks until it reads it. Flushing before opening our own input stream keeps
        // both ends from waiting on each other.
        link.out.flush();
        // Added before the reader starts, so sends can reach this link at once.
        links.add(link);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectInputStream in = new ObjectInputStream(link.socket.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                            // Any class name not on the list throws InvalidClassException, which
                            // ends this reader and drops the link.
                            for (Class<?> type : messageClasses)
                                if (type.getName().equals(desc.getName()))
                                    return type;
                            throw new InvalidClassException(desc.getName(), "not part of a BtMessage");
                        }
                    };
                    while (true) {
                        BtMessage message = (BtMessage) in.readObject();
                        if (Enums.ActionType.GetNickname.equals(message.actionType)) {
                            link.device.nickname = message.nickname;
                            link.device.cardThemeName = message.cardThemeName;
                            // Readiness is keyed by address, matching the entries setDevices puts
                            // in expected.
                            ready.add(link.device.deviceAddress);
                        } else {
                            // Runs on this reader thread, not the render thread.
                            MultiplayerScreen.receiveMessage(message);
                        }
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // A closed socket or end of stream also lands here.
                    drop(link);
                }
            }
        }).start();
    }

    void drop(Link link) {
        // Both a failed send and the reader thread can drop the same link; the second removal
        // finds nothing.
        links.remove(link);
        try {
            link.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static String deviceName(BluetoothDevice device) {
        try {
            // Falls back to the address when the name is null or the platform refuses access to
            // it.
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }
}
