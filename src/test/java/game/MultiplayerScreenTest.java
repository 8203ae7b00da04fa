package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Player;

import cards.ui.BtCardActor;

import com.badlogic.gdx.utils.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The Bluetooth game on the real GameApp (headless): the host's lobby hands over to the game, the
 * host deals with CPU seats, and a client fed the host's messages mirrors the host's game.
 */
public class MultiplayerScreenTest {

    /** A radio that is on and ready, and keeps what is sent. */
    static class Radio implements GameApp.BluetoothController {
        final List<BtMessage> sent = Collections.synchronizedList(new ArrayList<>());
        final String address;
        Radio(String address) { this.address = address; }
        public boolean isSearching() { return false; }
        public void setDevices(Array devices) { }
        public void showMessage(String message) { }
        public void setVisible(boolean value) { }
        public boolean isPaired() { return true; }
        public boolean isServer() { return false; }
        public void startServer() { }
        public void startDiscovery() { }
        public void stopServer() { }
        public void stopDiscovery() { }
        public boolean isDeviceReady() { return true; }
        public void connectDevice(BtDevice device) { }
        public void showScore(int score) { }
        public String getDeviceName() { return "Radio"; }
        public String getAddress() { return address; }
        public boolean isBluetoothAvailable() { return true; }
        public void disconnectAll() { }
        public HashMap getSettings() { return new HashMap(); }
        public boolean isOnlineEnabled() { return true; }
        public ArrayList getPairedDevices() { return new ArrayList(); }
        public boolean isConnecting() { return true; }
        public void sendBtMessage(BtMessage message, String json) { sent.add(copy(message)); }

        boolean has(Enums.ActionType type) {
            synchronized (sent) {
                return sent.stream().anyMatch(m -> m.actionType == type);
            }
        }
    }

    /** The message as the other device reads it: through Java serialization. */
    static BtMessage copy(BtMessage message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(message);
            return (BtMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hostDealsWithCpuSeatsAndAClientMirrorsItsMessages() throws Exception {
        GameApp game = start();
        Radio host = new Radio("00:00:00:00:00:01");
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        try {
            run(() -> {
                LobbyScreen lobby = game.bluetoothScreen;
                lobby.bluetooth = host;
                MultiplayerScreen.bluetooth = host;
                lobby.inputInitialized = false;
                lobby.buildUi();
                lobby.serverMode = false;
                game.setScreen(lobby);
                tap(lobby.startButton);
            });
            // the handshake asks for nicknames, then hands over; nobody joined, so three CPU seats
            until(() -> game.getScreen() == game.lobbyScreen && host.has(Enums.ActionType.SetRandomCard), 15);
            assertEquals(Enums.ActionType.RequestNickname, host.sent.get(0).actionType);
            run(() -> {
                assertTrue(MultiplayerScreen.isHost);
                for (Enums.Players seat : new Enums.Players[]{Enums.Players.Player2, Enums.Players.Player3, Enums.Players.Player4})
                    assertEquals("CPU", MultiplayerScreen.lastMessage.nicknameList.get(seat));
                assertEquals(3, MultiplayerScreen.cpuThemeNames.size());
                // the host reveals its high card; the CPU seats already have
                tap((com.badlogic.gdx.scenes.scene2d.Actor) MultiplayerScreen.initialActors.get(0));
            });
            // the troop is chosen (by the host through the dialogs, or by a CPU seat) and the deal sent
            until(() -> {
                if (MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 5
                        && GameDialogs.okButton != null && GameDialogs.okButton.getStage() != null) {
                    tap(GameDialogs.okButton);
                    BtCardActor card = (BtCardActor) MultiplayerScreen.handActors.get(0);
                    dragUp(card);
                    tap(GameDialogs.yesButton);
                }
                return host.has(Enums.ActionType.RenderThirteenCard);
            }, 30);
            List<BtMessage> fromHost = new ArrayList<>(host.sent);
            HashMap<Enums.Players, Player> hostDeal = onGdx(() -> MultiplayerScreen.players);
            Enums.CardType hostTroop = onGdx(() -> MultiplayerScreen.troopType);

            // A client in seat Player3 answers the nickname request and replays what the host sent.
            Radio client = new Radio("00:00:00:00:00:03");
            run(() -> {
                MultiplayerScreen.cancelTimers();
                MultiplayerScreen.bluetooth = client;
                MultiplayerScreen.isHost = false;
                game.setScreen(game.bluetoothScreen);
            });
            for (BtMessage message : fromHost) {
                if (message.actionType == Enums.ActionType.SetRandomCard)
                    message.playerMap.get(Enums.Players.Player3).deviceAddress = client.address;
                MultiplayerScreen.receiveMessage(message);
            }
            until(() -> MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 13
                    && game.getScreen() == game.lobbyScreen, 15);
            run(() -> {
                BtMessage answer = client.sent.get(0);
                assertEquals(Enums.ActionType.GetNickname, answer.actionType);
                assertEquals(GameState.getNickname(), answer.nickname);
                assertFalse(MultiplayerScreen.isHost);
                assertEquals(Enums.Players.Player3, MultiplayerScreen.mySeat);
                assertEquals(Enums.Players.Player1, MultiplayerScreen.seatMap.get(Enums.Players.Player3));
                assertEquals(Enums.Players.Player3, MultiplayerScreen.seatMap.get(Enums.Players.Player2));
                assertEquals(hostTroop, MultiplayerScreen.troopType);
                // the client's hand is the host's Player3 hand, in its own actors
                List<String> dealt = new ArrayList<>();
                for (Card card : hostDeal.get(Enums.Players.Player3).Cards) dealt.add(card.ImageName);
                for (Object actor : MultiplayerScreen.handActors)
                    assertTrue(dealt.contains(((BtCardActor) actor).card.ImageName));
            });
        } finally {
            run(() -> {
                MultiplayerScreen.cancelTimers();
                MultiplayerScreen.bluetooth = desktop;
                game.bluetoothScreen.bluetooth = desktop;
                game.setScreen((com.badlogic.gdx.Screen) firstScreen);
            });
        }
    }
}
