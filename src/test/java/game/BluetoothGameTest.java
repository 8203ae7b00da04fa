/*
 * Drives the real game as a Bluetooth host under Robolectric, with the test acting as the remote
 * client. join pairs a shadow client socket with the host's accepted socket and starts a daemon
 * reader that collects every BtMessage the host writes, while send writes the client's replies.
 * The tests steer the lobby and game screens through taps and drag events posted to the game
 * thread by GameStartSupport. They then wait with until or received for the host's screens and
 * messages. join must run before send or received, since both rely on the streams and the reader
 * it sets up.
 */
package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;

import cards.ui.BtCardActor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import desktop.DesktopAnalytics;
import platform.BluetoothBridge;
import platform.BluetoothBridgeTest;

/**
 * The Bluetooth game as its host: the real game on a BluetoothBridge over Robolectric's Bluetooth
 * shadows. The test plays a client in the host's second slot (Player3) over a socket pair.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * The seat the test's client ends up in after the drop into the second slot; the assertions on
     * nicknameList, playerMap and deckCard are keyed on it.
     */
    static final Enums.Players CLIENT = Enums.Players.Player3;
    /**
     * Every message the host has sent, in arrival order; the reader thread appends while the test
     * thread streams over it, so a copy-on-write list lets both run without a
     * ConcurrentModificationException.
     */
    final List<BtMessage> fromHost = new CopyOnWriteArrayList<>();
    /**
     * The client's stream towards the host, opened by join; send fails until join has run.
     */
    ObjectOutputStream toHost;
    /**
     * Image name of the card the host played in the first trick; null until hostPlays succeeds,
     * and once set it stops hostPlays from playing again.
     */
    String hostCard;

    @Test
    public void aClientJoinsTheHostsLobbyAndEachPlaysACard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // start builds the game only when none is running yet; otherwise it returns the running
        // game with the controller it was first built with.
        GameApp game = start(new BluetoothBridge(RuntimeEnvironment.getApplication()), new DesktopAnalytics());
        LobbyScreen lobby = game.bluetoothLobbyScreen;
        // menu, Local Multiplayer, Server, Refresh: the host waits for clients
        until(() -> game.menuScreen.localButton.getStage() != null, 10);
        run(() -> tap(game.menuScreen.localButton));
        run(() -> {
            lobby.modeSelect.setSelected(GameState.bundle.get("server"));
            tap(lobby.refreshButton);
        });
        // The private serverSocket field is read only after the controller reports server mode.
        until(() -> game.bluetoothController.isServer(), 10);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03");
        shadowOf(phone).setName("Dora's phone");
        BluetoothServerSocket server = ReflectionHelpers.getField(game.bluetoothController, "serverSocket");
        // deviceConnected simulates an incoming connection from the shadow device and returns the
        // host-side socket, which join pairs with a client socket.
        join(shadowOf(server).deviceConnected(phone));
        // the lobby lists the client; dragged into the second slot, it shows Start
        until(() -> lobby.deviceList.getItems().size == 1, 10);
        run(() -> {
            // Touches down just below the list's top edge, where its first and only item is drawn,
            // since local y grows upward.
            fire(lobby.deviceList, InputEvent.Type.touchDown, 1, lobby.deviceList.getHeight() - 1);
            fireOver(lobby.deviceList, InputEvent.Type.touchDragged, lobby.slot2Label);
        });
        Thread.sleep(300); // a drop counts after a quarter of a second
        run(() -> fireOver(lobby.deviceList, InputEvent.Type.touchUp, lobby.slot2Label));
        assertTrue(onGdx(() -> lobby.startButton.isVisible()));
        run(() -> tap(lobby.startButton));

        // the handshake: the client gives its nickname and is dealt into Player3
        received(m -> m.actionType == Enums.ActionType.RequestNickname);
        // The reply to RequestNickname carries the client's nickname and card theme and names no
        // seat.
        BtMessage answer = message(Enums.ActionType.GetNickname, null);
        answer.nickname = "dora";
        answer.cardThemeName = "1";
        send(answer);
        // SetRandomCard carries the seat tables; the client's nickname and the connected device's
        // address must both sit under Player3.
        BtMessage seats = received(m -> m.actionType == Enums.ActionType.SetRandomCard);
        assertEquals("dora", seats.nicknameList.get(CLIENT));
        assertEquals("00:11:22:33:44:03", seats.playerMap.get(CLIENT).deviceAddress);
        // both show their high cards; whoever has the highest picks the troop
        until(() -> game.getScreen() == game.bluetoothGameScreen && MultiplayerScreen.initialActors != null, 10);
        run(() -> tap((Actor) MultiplayerScreen.initialActors.get(0)));
        send(message(Enums.ActionType.RenderHighCard, CLIENT));
        BtMessage select = received(m -> m.actionType == Enums.ActionType.SelectTroop);
        // Only the seat holding the highest card is asked for a troop; when that is the client, it
        // names the type of the first of its five cards, otherwise the host picks on its own
        // screen in the loop below.
        if (select.playerTurn == CLIENT) {
            BtMessage troop = message(Enums.ActionType.SetTroop, CLIENT);
            troop.troopType = select.fiveCard.get(0).Type;
            send(troop);
        }
        // Each pass, if the host holds five cards and the warning is showing, it OKs the warning,
        // drags the first card up as troop and confirms; the loop ends once the host's hand has
        // thirteen cards, with or without a tap.
        until(() -> {
            if (MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 5
                    && GameDialogs.okButton != null && GameDialogs.okButton.getStage() != null) {
                tap(GameDialogs.okButton);
                dragUp((Actor) MultiplayerScreen.handActors.get(0));
                tap(GameDialogs.yesButton);
            }
            return MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 13;
        }, 30);
        // The client's thirteen cards are its entry in the deckCard map of the first
        // RenderThirteenCard message.
        List<Card> hand = received(m -> m.actionType == Enums.ActionType.RenderThirteenCard).deckCard.get(CLIENT).Cards;

        // the first trick: the host drags a card up in its turn, the client plays in its own
        until(() -> {
            // hostPlays acts only in Player1's turn; the loop waits until the turn reaches the
            // client while handPosition is still below 4.
            hostPlays();
            return MultiplayerScreen.currentPlayer == CLIENT && MultiplayerScreen.handPosition < 4;
        }, 30);
        // Chosen on the game thread: the last card in hand whose Type matches the lead card, or
        // the first card when none matches or nothing has been led.
        String clientCard = onGdx(() -> {
            Card lead = MultiplayerScreen.getLeadCard();
            Card pick = hand.get(0);
            for (Card card : hand)
                if (lead != null && card.Type == lead.Type) pick = card;
            return pick.ImageName;
        });
        BtMessage play = message(Enums.ActionType.Play, CLIENT);
        play.cardImageName = clientCard;
        send(play);
        // Keeps letting the host play in case its turn comes after the client's, until the host
        // has played and has echoed the client's Play back.
        until(() -> {
            hostPlays();
            return hostCard != null && fromHost.stream().anyMatch(m -> m.actionType == Enums.ActionType.Play && m.playerTurn == CLIENT);
        }, 30);
        // The host's Play as Player1 and the echoed client Play must carry the cards chosen above.
        assertEquals(hostCard, received(m -> m.actionType == Enums.ActionType.Play && m.playerTurn == Enums.Players.Player1).cardImageName);
        assertEquals(clientCard, received(m -> m.actionType == Enums.ActionType.Play && m.playerTurn == CLIENT).cardImageName);
        run(() -> {
            // The client's hand drops from thirteen to twelve, and its card is recorded in trick
            // "1".
            assertEquals(12, MultiplayerScreen.players.get(CLIENT).Cards.size());
            assertEquals(clientCard, MultiplayerScreen.handPlayed.get("1").CardPlayed.get(CLIENT).Card.ImageName);
        });

        // the client leaves: the host returns to its lobby
        send(message(Enums.ActionType.LeaveGame, CLIENT));
        // LeaveGame must bring the host back to its lobby with the connection closed.
        until(() -> game.getScreen() == lobby && !game.bluetoothController.isConnected(), 10);
    }

    /** In the host's turn, drags up the first card the game lets it play, once. */
    void hostPlays() {
        // Returns at once if the host has already played, if it is not Player1's turn, or while
        // cards are not interactive.
        if (hostCard != null || MultiplayerScreen.currentPlayer != Enums.Players.Player1 || !MultiplayerScreen.cardsInteractive)
            return;
        // Iterates over a copy, so changes the drag makes to handActors cannot disturb the loop.
        for (Object actor : new ArrayList<>(MultiplayerScreen.handActors)) {
            BtCardActor card = (BtCardActor) actor;
            if (card.isTouchable()) {
                dragUp(card);
                // played tells whether the game accepted the drag; if it was refused, the next
                // touchable card is tried.
                if (card.played) {
                    hostCard = card.card.ImageName;
                    return;
                }
            }
        }
    }

    /** The client's end of the host's socket: its reader keeps what the host sends. */
    void join(BluetoothSocket hostEnd) throws Exception {
        BluetoothSocket clientEnd = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothBridgeTest.link(clientEnd, hostEnd);
        BluetoothBridgeTest.link(hostEnd, clientEnd);
        // The output stream is created and flushed before the reader opens its input, so the
        // serialization header reaches the host at once; an ObjectInputStream constructor blocks
        // until it reads the other side's header.
        toHost = new ObjectOutputStream(clientEnd.getOutputStream());
        toHost.flush();
        Thread reader = new Thread(() -> {
            try {
                // Built inside the reader thread because this constructor blocks until the host's
                // own stream header arrives.
                ObjectInputStream in = new ObjectInputStream(clientEnd.getInputStream());
                while (true) fromHost.add((BtMessage) in.readObject());
            } catch (Exception e) {
                // the host closed the link
            }
        });
        // A daemon, so the endless read loop does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    void send(BtMessage message) throws Exception {
        // The flush makes the host see each message at once rather than when a buffer fills.
        toHost.writeObject(message);
        toHost.flush();
    }

    /** The first message from the host that is wanted, waited for. */
    BtMessage received(Predicate<BtMessage> wanted) throws Exception {
        // Waits up to thirty seconds; messages are never removed, so a later call with the same
        // predicate finds the same earliest message again.
        until(() -> fromHost.stream().anyMatch(wanted), 30);
        return fromHost.stream().filter(wanted).findFirst().get();
    }

    /**
     * A message of the given type from the given seat; seat may be null, as in the nickname reply.
     */
    static BtMessage message(Enums.ActionType type, Enums.Players seat) {
        BtMessage message = new BtMessage();
        message.actionType = type;
        message.playerTurn = seat;
        return message;
    }

    /** An event on the actor at the point over the target's centre, as a drag over it gives. */
    static void fireOver(Actor actor, InputEvent.Type type, Actor target) {
        // Maps the target's centre into stage coordinates and then into the actor's local ones,
        // which fire turns back into stage coordinates.
        Vector2 at = actor.stageToLocalCoordinates(
                target.localToStageCoordinates(new Vector2(target.getWidth() / 2, target.getHeight() / 2)));
        fire(actor, type, at.x, at.y);
    }

    @Test
    public void seatsNoClientWasDraggedToGetCpuPlayersThoughThreeClientsAreConnected() throws Exception {
        // bluetoothGame also turns on the controller's own adapter before the menu is used.
        GameApp game = bluetoothGame();
        LobbyScreen lobby = game.bluetoothLobbyScreen;
        run(() -> tap(game.menuScreen.localButton));
        run(() -> {
            lobby.modeSelect.setSelected(GameState.bundle.get("server"));
            tap(lobby.refreshButton);
        });
        until(() -> game.bluetoothController.isServer(), 10);
        BluetoothServerSocket server = ReflectionHelpers.getField(game.bluetoothController, "serverSocket");
        // Each pass connects another device and joins it; every reader appends to the same
        // fromHost list, and join replaces toHost, so only the last client can send.
        for (int i = 1; i <= 3; i++) {
            ShadowBluetoothDevice.reset(); // each client its own socket
            join(shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:1" + i)));
        }
        // three clients listed; only the first is dragged into the second slot
        until(() -> lobby.deviceList.getItems().size == 3, 10);
        run(() -> {
            fire(lobby.deviceList, InputEvent.Type.touchDown, 1, lobby.deviceList.getHeight() - 1);
            fireOver(lobby.deviceList, InputEvent.Type.touchDragged, lobby.slot2Label);
        });
        // Waits past the quarter second a drop needs before it counts.
        Thread.sleep(300);
        run(() -> fireOver(lobby.deviceList, InputEvent.Type.touchUp, lobby.slot2Label));
        run(() -> tap(lobby.startButton));
        BtMessage request = received(m -> m.actionType == Enums.ActionType.RequestNickname);
        // Only the first listed client is dragged into a seat, so the remaining seats, Player2 and
        // Player4, go to CPU players rather than to the other connected clients.
        assertEquals(Enums.PlayerType.CPU.toString(), request.nicknameList.get(Enums.Players.Player2));
        assertEquals(Enums.PlayerType.CPU.toString(), request.nicknameList.get(Enums.Players.Player4));
        run(() -> lobby.stage.keyDown(com.badlogic.gdx.Input.Keys.BACK));
    }

    @Test
    public void aClientSeesItsPairedDevicesAgainAfterTryingServerMode() throws Exception {
        GameApp game = bluetoothGame();
        BluetoothDevice host = ShadowBluetoothDevice.newInstance("00:11:22:33:44:09");
        shadowOf(host).setName("Ada's phone");
        BluetoothAdapter adapter = ReflectionHelpers.getField(game.bluetoothController, "adapter");
        // The bonded devices are set on the controller's own adapter, read by reflection, because
        // that is the adapter whose paired list the lobby shows.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(host));
        LobbyScreen lobby = game.bluetoothLobbyScreen;
        run(() -> tap(game.menuScreen.localButton));
        run(() -> {
            // Switching to server and straight back to client must fill the list with the paired
            // device's name again.
            lobby.modeSelect.setSelected(GameState.bundle.get("server"));
            lobby.modeSelect.setSelected(GameState.bundle.get("client"));
            assertTrue(lobby.deviceList.getItems().contains("Ada's phone", false));
            lobby.stage.keyDown(com.badlogic.gdx.Input.Keys.BACK);
        });
    }

    /** The game on a BluetoothBridge whose adapter is on, at its menu. */
    static GameApp bluetoothGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GameApp game = start(new BluetoothBridge(RuntimeEnvironment.getApplication()), new DesktopAnalytics());
        // Enables the controller's own adapter too, which need not be the default adapter enabled
        // above.
        shadowOf((BluetoothAdapter) ReflectionHelpers.getField(game.bluetoothController, "adapter")).setEnabled(true);
        // Waits until the menu is on stage, so callers can tap its buttons at once.
        until(() -> game.menuScreen.localButton.getStage() != null, 10);
        return game;
    }
}
