package game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.com.android.wifidirect.ReceiveIntentService;
import app.ixteria.com.android.wifidirect.SendIntentService;
import app.ixteria.com.android.wifidirect.WifiDirectService;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.PacketMessage;
import app.ixteria.com.objects.Player;

import cards.CardUtils;
import cards.ui.CardActor2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.utils.Timer;

import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import platform.WifiDirectBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi Direct under Robolectric: the real WifiDirectService bound through WifiDirectBridge, the
 * transfer services on loopback port 31515, and the lobby and game screens of a GameApp running
 * on libGDX's headless backend (GL answered by a stand-in). Robolectric runs no started service
 * by itself, so the tests run the recorded ReceiveIntentService and SendIntentService intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.PeerShadow.class)
public class WifiDirectTest {

    /** Robolectric's Wi-Fi P2P manager plus discovery, which it lacks: it finds {@link #peers}. */
    @Implements(WifiP2pManager.class)
    public static class PeerShadow extends ShadowWifiP2pManager {
        /**
         * Static, so a value outlives the test that set it. Each test that discovers sets it
         * first; it starts empty.
         */
        static WifiP2pDeviceList peers = new WifiP2pDeviceList();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Discovery succeeds at once and sends the broadcast the platform sends when the peer
            // list changes. The app then reads the list through requestPeers.
            listener.onSuccess();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(peers);
        }
    }

    /**
     * Written by the default handler on the libGDX and receiver threads and read on the test
     * thread, hence volatile.
     */
    static volatile Throwable failure;
    Activity activity;
    WifiDirectService service;
    WifiDirectBridge bridge;
    GameApp game;
    HeadlessApplication app;
    Thread receiver;

    @Before
    public void setUp() throws Exception {
        failure = null;
        // Exceptions on other threads are recorded here, so await and onGdx can fail the test with
        // them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure = e);
        // These service fields are static and keep their values between tests. Each test therefore
        // starts with a cleared send state and a receiver that is free to run.
        SendIntentService.sendFailed = false;
        SendIntentService.pendingMessage = null;
        ReceiveIntentService.stopped = false;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The package manager reports Wi-Fi Direct, so code that checks for the feature goes
        // ahead.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        service = Robolectric.buildService(WifiDirectService.class).create().get();
        // A bind to WifiDirectService returns the service built above, so the bridge and the test
        // share one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, WifiDirectService.class), service.onBind(null));
        bridge = new WifiDirectBridge(activity);
        // Runs the main looper so the bind completes before the bridge is used.
        idle();

        game = new GameApp(bridge, stub(GameApp.BluetoothController.class), stub(GameApp.GoogleServices.class),
                stub(GameApp.OnlineSession.class), stub(GameApp.Analytics.class)) {
            @Override
            public void create() {
                // GL must be set before super.create, whose setup makes GL calls.
                Gdx.gl = Gdx.gl20 = stub(GL20.class);
                super.create();
                // The tests start from the Wi-Fi lobby.
                setScreen(wifiLobbyScreen);
            }
        };
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // A preferences folder of its own keeps this run's saved settings apart.
        config.preferencesDirectory = ".wifi-test";
        app = new HeadlessApplication(game, config);
        // Returns once the libGDX thread runs posted work, with create already done.
        onGdx(() -> { });
    }

    @After
    public void tearDown() throws Exception {
        // The stop flag is set before the socket closes, so the receiver ends instead of listening
        // again. The join waits at most 5 s.
        ReceiveIntentService.stopped = true;
        service.closeServerSocket();
        if (receiver != null)
            receiver.join(5000);
        // Tasks left on the shared Timer are cleared on the libGDX thread so that none runs into
        // the next test.
        onGdx(() -> Timer.instance().clear());
        app.exit();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // This comes last, so a failure on another thread during teardown still fails the test.
        checkNoFailure();
    }

    @Test
    public void packetCrossesLoopbackAndIsDispatched() throws Exception {
        startReceiver();
        PacketMessage invite = packet(Enums.GameSituation.ClientConnect, Enums.HostType.Client);
        invite.nickname = "peer";
        // sendMessage only records a SendIntentService intent; deliver runs it and waits for the
        // receiver.
        bridge.sendMessage(invite, Enums.DeviceStatus.Connected);
        deliver(nextStarted(SendIntentService.class));
        // Invites are keyed by the sender's nickname.
        assertTrue(WifiLobbyScreen.invitePackets.containsKey("peer"));
        // The host answers the inviter at the address the invite came from.
        assertEquals("127.0.0.1", ((PacketMessage) WifiLobbyScreen.invitePackets.get("peer")).clientIP);

        bridge.sendMessage(packet(Enums.GameSituation.ServerStartPlay, Enums.HostType.Client), Enums.DeviceStatus.Connected);
        deliver(nextStarted(SendIntentService.class));
        assertTrue(WifiLobbyScreen.joined);
        assertEquals(Enums.GameSituation.ServerStartPlay, WifiLobbyScreen.joinedMessage.gameSituation);

        // Exit stops the receiver and closes the activity.
        bridge.exitApp();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryFillsLobbyDeviceList() throws Exception {
        PeerShadow.peers = peers();
        WifiLobbyScreen lobby = game.wifiLobbyScreen;

        // Refresh: the receiver is registered at once, discovery runs at 5 s, the list is read at 10 s.
        onGdx(lobby::startDiscovery);
        // await allows 20 s, which covers the list being read at 10 s.
        await(() -> lobby.availableList.getItems().size == 1);
        String name = (String) lobby.availableList.getItems().first();
        assertEquals("Peer", name);
        assertEquals("02:00:00:00:00:01", lobby.getDeviceAddress(name));
    }

    @Test
    public void connectionInfoSetsGroupOwner() throws Exception {
        bridge.registerWifiReceiver();
        joinGroup(true);
        assertTrue(bridge.isHost());
        assertEquals("127.0.0.1", bridge.getGroupOwnerAddress());
        assertEquals("Connected", bridge.getStatus());
    }

    @Test
    public void failedSendShowsReconnectWhichResends() throws Exception {
        PacketMessage message = packet(Enums.GameSituation.ServerPlay, Enums.HostType.Server);
        message.cardImageName = "7";
        // Nobody listens on the discovery port here.
        bridge.sendMessage(message, Enums.DeviceStatus.Available);
        // send runs the service on this thread, so its failure has been handled before the checks
        // below.
        send(nextStarted(SendIntentService.class));
        assertTrue(MultiplayerGameScreen2.connectButton.isVisible());
        assertEquals(GameState.bundle.get("connect"), MultiplayerGameScreen2.connectButton.getText().toString());
        // The failed packet is held for the resend.
        assertEquals("7", bridge.getPendingPacket().cardImageName);

        // Connect on the host: it finds its peer again (at 10 s) and sends the held packet once more.
        MultiplayerGameScreen2.sharedPacket = packet(Enums.GameSituation.ServerPlay, Enums.HostType.Server);
        // Connect looks for the peer again, so discovery must find it.
        PeerShadow.peers = peers();
        onGdx(() -> click(MultiplayerGameScreen2.connectButton));
        // The resend is the held packet, not sharedPacket: it still carries "7".
        assertEquals("7", sent(Enums.GameSituation.ServerPlay).cardImageName);
        // Once the packet is sent, nothing stays pending and the button hides.
        await(() -> bridge.getPendingPacket() == null && !MultiplayerGameScreen2.connectButton.isVisible());
    }

    /**
     * This device joins as client; the test plays the group owner: it reads the packets this device
     * sends from the recorded intents and answers through SendIntentService on loopback.
     */
    @Test
    public void scriptedHostDrivesHandshake() throws Exception {
        PacketMessage connect = joinAsClient();
        assertEquals("127.0.0.1", connect.serverIP);

        HashMap<Enums.Players, Player> deal = CardUtils.dealHands();
        PacketMessage start = packet(Enums.GameSituation.ServerStartPlay, Enums.HostType.Server);
        // Player3, a CPU seat of the host, both picked the trump and leads.
        start.deckCard = deal;
        start.troopType = Enums.CardType.Spade;
        start.playerTurn = start.playerTroop = Enums.Players.Player3;
        start.nicknameList = new HashMap<>();
        for (Enums.Players seat : Enums.Players.values())
            start.nicknameList.put(seat, seat.name());
        peerSends(start);
        // The board is up (ClientPrepareDeck): this device tells the host to resume.
        sent(Enums.GameSituation.ResumeGame);
        assertEquals(13, MultiplayerGameScreen2.handActors.size());

        // The host's Player3 (a CPU seat) leads; this device shows it and acknowledges.
        Card lead = deal.get(Enums.Players.Player3).Cards.stream().filter(c -> !GameState.isHeartStrengthOne(c)).findFirst().get();
        HashMap<String, Hand> history = new HashMap<>();
        Hand hand = new Hand();
        hand.HandId = 1;
        hand.CardPlayed = new HashMap<>();
        hand.CardPlayed.put(Enums.Players.Player3, detail(lead, 1));
        history.put("1", hand);
        PacketMessage play = packet(Enums.GameSituation.ServerPlay, Enums.HostType.Server);
        play.cardImageName = lead.ImageName;
        play.playerTurn = Enums.Players.Player3;
        // This device is the host's Player2, next after Player3, and it shows itself locally as
        // Player1.
        play.nextPlayerTurn = Enums.Players.Player2;
        play.handPlayed = history;
        play.gameStat = new GameStat();
        peerSends(play);
        sent(Enums.GameSituation.ClientAcknowledge);
        // The host's Player3 plays just before this device, so its card shows at the local
        // Player4.
        assertTrue(MultiplayerGameScreen2.stage.getRoot().findActor("Player4") != null);
        await(() -> MultiplayerGameScreen2.currentPlayer == Enums.Players.Player1);

        // This device plays a card by dragging it up; the host acknowledges.
        CardActor2[] played = new CardActor2[1];
        onGdx(() -> {
            // Keeps the last card of the led suit, or the first card when none matches, so the
            // play follows suit when it can.
            for (CardActor2 actor : (ArrayList<CardActor2>) MultiplayerGameScreen2.handActors)
                if (played[0] == null || actor.card.Type == lead.Type)
                    played[0] = actor;
            drag(played[0]);
        });
        PacketMessage clientPlay = sent(Enums.GameSituation.ClientPlay);
        assertEquals(played[0].card.ImageName, clientPlay.cardImageName);
        // A task stays on the shared Timer until the host acknowledges the play.
        assertFalse(Timer.instance().isEmpty());

        // The host's copy of the trick now holds this device's card at Player2.
        hand.CardPlayed.put(Enums.Players.Player2, detail(played[0].card, 2));
        PacketMessage ack = packet(Enums.GameSituation.ServerAcknowledge, Enums.HostType.Server);
        ack.handPlayed = history;
        peerSends(ack);
        // The acknowledge stops the resend of the play.
        await(() -> Timer.instance().isEmpty());
        assertEquals(2, MultiplayerGameScreen2.handHistory.get("1").CardPlayed.size());
    }

    /**
     * This device is group owner and accepts the invite of a scripted client; it picks the trump,
     * leads, its CPU seat follows, and the client's card comes in.
     */
    @Test
    public void scriptedClientIsAcceptedAndPlays() throws Exception {
        bridge.registerWifiReceiver();
        // This device owns the group, so it hosts and the scripted peer is the client.
        joinGroup(true);
        startReceiver();
        WifiLobbyScreen lobby = game.wifiLobbyScreen;
        // Starts the refresh that shows incoming invites.
        onGdx(lobby::scheduleInviteRefresh);
        PacketMessage invite = packet(Enums.GameSituation.ClientConnect, Enums.HostType.Client);
        invite.nickname = "peer";
        invite.team = Enums.Team.Team1;
        peerSends(invite);
        await(() -> lobby.inviteList.getItems().size == 1);
        onGdx(() -> click(lobby.inviteList));
        onGdx(() -> click(lobby.acceptButton));

        // Accepting deals five cards to choose the trump from.
        await(() -> MultiplayerGameScreen2.handActors != null && MultiplayerGameScreen2.handActors.size() == 5);
        onGdx(() -> {
            click(GameDialogs.okButton);
            // Dragging one of the five cards picks its suit as trump, and Yes confirms it.
            drag((CardActor2) MultiplayerGameScreen2.handActors.get(0));
        });
        onGdx(() -> click(GameDialogs.yesButton));
        PacketMessage start = sent(Enums.GameSituation.ServerStartPlay);
        assertEquals(MultiplayerGameScreen2.trumpType, start.troopType);
        // The client sits at the host's Player2 and is dealt a full hand there.
        assertEquals(13, start.deckCard.get(Enums.Players.Player2).Cards.size());

        // ResumeGame from the client lets this device lead.
        peerSends(packet(Enums.GameSituation.ResumeGame, Enums.HostType.Client));
        CardActor2[] led = new CardActor2[1];
        onGdx(() -> drag(led[0] = (CardActor2) MultiplayerGameScreen2.handActors.get(0)));
        assertEquals(led[0].card.ImageName, sent(Enums.GameSituation.ServerPlay).cardImageName);
        peerSends(packet(Enums.GameSituation.ClientAcknowledge, Enums.HostType.Client));
        // Once the client acknowledges the lead, the next ServerPlay is the CPU Player3's, and the
        // client acknowledges that one too.
        assertEquals(Enums.Players.Player3, sent(Enums.GameSituation.ServerPlay).playerTurn);
        peerSends(packet(Enums.GameSituation.ClientAcknowledge, Enums.HostType.Client));

        PacketMessage clientPlay = packet(Enums.GameSituation.ClientPlay, Enums.HostType.Client);
        // The client sends its local seat, Player1. The host files the card under Player2, the
        // seat dealt to the client.
        clientPlay.playerTurn = Enums.Players.Player1;
        clientPlay.cardImageName = start.deckCard.get(Enums.Players.Player2).Cards.get(0).ImageName;
        peerSends(clientPlay);
        sent(Enums.GameSituation.ServerAcknowledge);
        // the client's card stands in the trick at its seat (the CPU Player4 may follow a second later)
        assertEquals(clientPlay.cardImageName,
                MultiplayerGameScreen2.handHistory.get("1").CardPlayed.get(Enums.Players.Player2).Card.ImageName);

        // Leaving (back, then yes) returns to the lobby, reset.
        onGdx(() -> {
            MultiplayerGameScreen2.stage.keyDown(Input.Keys.BACK);
            Dialog leave = MultiplayerGameScreen2.stage.getRoot().findActor("LeaveConfirmDialog");
            // The dialog's first button confirms leaving.
            click(leave.getButtonTable().getChildren().first());
        });
        assertSame(lobby, game.getScreen());
        // Leaving empties the invites.
        assertEquals(0, WifiLobbyScreen.invitePackets.size());
    }

    /**
     * Both addresses are loopback, so either side's reply comes back to this process.
     */
    static PacketMessage packet(Enums.GameSituation situation, Enums.HostType sender) {
        PacketMessage message = new PacketMessage();
        message.gameSituation = situation;
        message.currentHostType = sender;
        message.serverIP = message.clientIP = "127.0.0.1";
        return message;
    }

    /** One peer nearby, "Peer". */
    static WifiP2pDeviceList peers() {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Peer";
        peer.deviceAddress = "02:00:00:00:00:01";
        return new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer)));
    }

    static HandDetail detail(Card card, int position) {
        HandDetail detail = new HandDetail();
        detail.Card = card;
        detail.CardPosition = position;
        return detail;
    }

    /** Drags a hand card upward far enough to play it. */
    static void drag(CardActor2 actor) {
        // x stays at 1, inside the card. Three card heights up is the drag target.
        fire(actor, InputEvent.Type.touchDragged, actor.getHeight() * 3);
    }

    static void click(Actor actor) {
        // One pixel under the top edge is inside the actor. Both down and up are fired, as a click
        // needs both.
        fire(actor, InputEvent.Type.touchDown, actor.getHeight() - 1);
        fire(actor, InputEvent.Type.touchUp, actor.getHeight() - 1);
    }

    static void fire(Actor actor, InputEvent.Type type, float y) {
        InputEvent event = new InputEvent();
        event.setType(type);
        // The point is given in the actor's own coordinates and turned into stage coordinates for
        // the event.
        Vector2 at = actor.localToStageCoordinates(new Vector2(1, y));
        event.setStageX(at.x);
        event.setStageY(at.y);
        actor.fire(event);
    }

    /** The framework's broadcasts for a formed group with this device as owner or client. */
    void joinGroup(boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // The owner address is loopback, so a client connects back to this process.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The info is set on the service's own channel, read by reflection, so the service's
        // request for connection info answers with it.
        WifiP2pManager manager = (WifiP2pManager) service.getSystemService(Context.WIFI_P2P_SERVICE);
        ((ShadowWifiP2pManager) org.robolectric.shadow.api.Shadow.extract(manager))
                .setConnectionInfo(ReflectionHelpers.getField(service, "channel"), info);
        Intent connection = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        connection.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
        WifiP2pDevice device = new WifiP2pDevice();
        device.status = WifiP2pDevice.CONNECTED;
        Intent thisDevice = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        thisDevice.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(connection);
        // The connection broadcast goes first, then this device's status; idle delivers both.
        RuntimeEnvironment.getApplication().sendBroadcast(thisDevice);
        idle();
    }

    /** This device joins the group as client and, through the lobby, connects to the owner; returns what it sent. */
    PacketMessage joinAsClient() throws Exception {
        bridge.registerWifiReceiver();
        joinGroup(false);
        startReceiver();
        WifiLobbyScreen lobby = game.wifiLobbyScreen;
        onGdx(() -> {
            lobby.scheduleInviteRefresh();
            // The address from peers(), so connectToHost has a host selected.
            lobby.selectedAddress = "02:00:00:00:00:01";
            lobby.connectToHost();
        });
        return sent(Enums.GameSituation.ClientConnect);
    }

    /** Runs the ReceiveIntentService the bridge starts, on a thread of its own as Android does. */
    void startReceiver() throws Exception {
        bridge.startReceiving(Enums.DeviceStatus.Connected);
        // startReceiving only records an intent; the test runs it itself.
        Intent intent = nextStarted(ReceiveIntentService.class);
        ReceiveIntentService receive = Robolectric.buildIntentService(ReceiveIntentService.class, intent).create().get();
        // onHandleIntent is protected, hence reflection. It blocks while listening, hence its own
        // thread.
        receiver = new Thread(() -> ReflectionHelpers.callInstanceMethod(receive, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        receiver.start();
        // A send made before the socket is open would find nobody listening.
        await(() -> ReceiveIntentService.serverSocket != null && !ReceiveIntentService.serverSocket.isClosed());
    }

    static void send(Intent intent) {
        SendIntentService send = Robolectric.buildIntentService(SendIntentService.class, intent).create().get();
        // Runs the send on the calling thread, so it has finished, failed or not, by the time this
        // returns.
        ReflectionHelpers.callInstanceMethod(send, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** Sends to this device's receiver and waits until it has taken the packet and listens again. */
    static void deliver(Intent intent) throws Exception {
        // The receiver opens a new server socket after each packet. A changed reference therefore
        // means this packet was taken and the receiver listens again.
        ServerSocket listening = ReceiveIntentService.serverSocket;
        send(intent);
        await(() -> ReceiveIntentService.serverSocket != listening);
    }

    /** The scripted peer's send. */
    static void peerSends(PacketMessage message) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendIntentService.class);
        // The action and extras are what SendIntentService reads, and the port is the receiver's.
        intent.setAction("com.ixteria.game.android.SEND_FILE");
        intent.putExtra("host", "127.0.0.1");
        intent.putExtra("port", 31515);
        intent.putExtra("message", message);
        deliver(intent);
    }

    /** The next packet this device sends with the given situation (earlier other ones are passed over). */
    PacketMessage sent(Enums.GameSituation situation) throws Exception {
        PacketMessage[] found = new PacketMessage[1];
        await(() -> {
            Intent intent;
            // Each started intent is taken off the queue, so intents passed over here are gone for
            // later calls. Intents without a message are skipped.
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                PacketMessage message = (PacketMessage) intent.getSerializableExtra("message");
                if (message != null && message.gameSituation == situation)
                    found[0] = message;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Intent nextStarted(Class<?> serviceClass) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent;
            // Other services' intents are dropped on the way.
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (intent.getComponent().getClassName().equals(serviceClass.getName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits up to 20 s, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms make 20 s. A failure on another thread stops the wait early.
        for (int i = 0; i < 200 && failure == null && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        checkNoFailure();
        // The condition is checked once more, so a timeout fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** Fails with what went wrong on another thread (the libGDX or receiver thread). */
    static void checkNoFailure() {
        if (failure != null)
            throw new AssertionError(failure);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on the libGDX thread and waits for it. */
    static void onGdx(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                runnable.run();
            } finally {
                // The latch opens even when the runnable throws; checkNoFailure then reports what
                // the other thread recorded.
                done.countDown();
            }
        });
        // Waits 10 s at most. A false result means the libGDX thread never ran the work.
        boolean ran = done.await(10, TimeUnit.SECONDS);
        checkNoFailure();
        assertTrue(ran);
    }

    /**
     * Answers every call with false, 1, 0f or null, so GL objects get ids and shaders compile. Stands
     * in for GL and for the platform services these screens do not use.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Shader compile and link queries get 1 written into the result buffer, so their
            // status checks pass.
            if (args != null && args.length == 3 && args[2] instanceof IntBuffer
                    && (args[1].equals(GL20.GL_COMPILE_STATUS) || args[1].equals(GL20.GL_LINK_STATUS)))
                ((IntBuffer) args[2]).put(0, 1);
            Class<?> result = method.getReturnType();
            if (result == boolean.class || result == Boolean.class)
                return false;
            // Ints answer 1, so generated GL objects get nonzero ids.
            if (result == int.class)
                return 1;
            return result == float.class ? (Object) 0f : null;
        });
    }

    /** The receiver hangs up on the peer once it has read its packet, and listens again. */
    @Test
    public void receiverClosesEachConnectionAfterItsPacket() throws Exception {
        startReceiver();
        PacketMessage invite = packet(Enums.GameSituation.ClientConnect, Enums.HostType.Client);
        invite.nickname = "peer";
        ServerSocket listening = ReceiveIntentService.serverSocket;
        // A raw connection on the receiver's port, writing one serialized packet as the senders
        // do.
        try (Socket peer = new Socket("127.0.0.1", 31515)) {
            ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
            out.writeObject(invite);
            out.flush();
            // The read gives -1 only once the receiver has closed the connection. The 5 s timeout
            // keeps it from blocking forever.
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());
        }
        await(() -> ReceiveIntentService.serverSocket != listening);
        assertTrue(WifiLobbyScreen.invitePackets.containsKey("peer"));
    }

    /**
     * This device joins as client of a versus match, so it sits at the host's Player3 on Team2
     * (its team box left at Team1: the host took Team2), and its team wins a seven: it may give
     * any two cards that leave no suit with a single card, trumps or not.
     */
    @Test
    public void versusClientWinningASevenGivesAnyTwoCards() throws Exception {
        joinAsClient();
        PacketMessage start = packet(Enums.GameSituation.ServerStartPlay, Enums.HostType.Server);
        start.isVersusMode = true;
        start.deckCard = CardUtils.dealHands();
        start.troopType = Enums.CardType.Spade;
        start.playerTurn = start.playerTroop = Enums.Players.Player1;
        start.nicknameList = new HashMap<>();
        for (Enums.Players seat : Enums.Players.values())
            start.nicknameList.put(seat, seat.name());
        peerSends(start);
        sent(Enums.GameSituation.ResumeGame);

        // Team2 won 7-0; the next deal gives every seat three or four cards of each suit
        ArrayList<Card> deck = CardUtils.createAllCards();
        // The deck is sorted by suit then strength and dealt one card per seat in turn. Each
        // suit's 13 cards thus go out as four to one seat and three to each of the others.
        deck.sort(GameState.typeThenStrengthComparator);
        HashMap<Enums.Players, Player> deal = new HashMap<>();
        for (Enums.Players seat : Enums.Players.values()) {
            deal.put(seat, new Player());
            deal.get(seat).Cards = new ArrayList<>();
        }
        for (int i = 0; i < deck.size(); i++) {
            // Spades are the trump, matching troopType.
            deck.get(i).Troop = deck.get(i).Type == Enums.CardType.Spade;
            deal.get(Enums.Players.values()[i % 4]).Cards.add(deck.get(i));
        }
        PacketMessage newMatch = packet(Enums.GameSituation.NewMatch, Enums.HostType.Server);
        newMatch.deckCard = deal;
        newMatch.troopType = Enums.CardType.Spade;
        newMatch.playerTurn = newMatch.playerTroop = Enums.Players.Player3;
        newMatch.gameStat = new GameStat();
        newMatch.gameStat.TeamWinning = Enums.Team.Team2;
        newMatch.gameStat.Team2MatchScore = 1;
        newMatch.gameStat.IsSeven = true;
        peerSends(newMatch);
        await(() -> MultiplayerGameScreen2.stage.getRoot().findActor("ExchangeDialog") != null);

        // a heart and a club, though the hand holds trumps
        CardActor2[] chosen = new CardActor2[2];
        onGdx(() -> {
            click(GameDialogs.okButton);
            for (CardActor2 actor : (ArrayList<CardActor2>) MultiplayerGameScreen2.handActors) {
                int i = actor.card.Type == Enums.CardType.Heart ? 0 : actor.card.Type == Enums.CardType.Club ? 1 : -1;
                // chosen[0] is a heart and chosen[1] a club, never the heart of strength one.
                if (i >= 0 && chosen[i] == null && !GameState.isHeartStrengthOne(actor.card))
                    chosen[i] = actor;
            }
            assertTrue(chosen[0].isTouchable() && chosen[1].isTouchable());
            click(chosen[0]);
        });
        // The first card must be up before the second is clicked.
        await(() -> chosen[0].raised);
        onGdx(() -> {
            click(chosen[1]);
            assertTrue(MultiplayerGameScreen2.stage.getRoot().findActor("CardWarningDialog") != null);
            // No lowers them, and they stay free to choose
            click(GameDialogs.noButton);
            assertTrue(chosen[0].isTouchable() && chosen[1].isTouchable());
            click(chosen[0]);
        });
        await(() -> chosen[0].raised);
        onGdx(() -> {
            click(chosen[1]);
            click(GameDialogs.yesButton);
        });
        PacketMessage given = sent(Enums.GameSituation.ClientExchangeCard);
        // The packet carries the two cards in the order they were chosen.
        assertEquals(Arrays.asList(chosen[0].card.Id, chosen[1].card.Id),
                Arrays.asList(given.fiveCard.get(0).Id, given.fiveCard.get(1).Id));
    }
}
