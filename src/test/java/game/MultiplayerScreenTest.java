/*
 * Drives the Bluetooth client side of MultiplayerScreen on a started GameApp. It swaps the static
 * bluetooth controller for a Radio that records what the screen sends, and feeds host messages to
 * receiveMessage, each after a serialization round trip. The first test deals, plays the client's
 * lead by dragging a card, relays the four plays of the trick and a closing NewHand, and checks
 * hand, trick and turn state after each step. The second test arranges an exchange and checks that
 * a second tap lowers a lifted card. Each test cancels the screen's timers, restores the saved
 * controller and returns to the first screen in finally.
 */
package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;

import cards.ui.BtCardActor;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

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
 * The Bluetooth game's client on the real GameApp (headless): fed the host's messages, it mirrors
 * the host's game. The host's side is BluetoothGameTest.
 */
public class MultiplayerScreenTest {

    /** A radio that is on and ready, and keeps what is sent. */
    static class Radio implements GameApp.BluetoothController {
        /**
         * Holds messages in send order, and the tests take the last element as the most recent
         * send.
         */
        final List<BtMessage> sent = Collections.synchronizedList(new ArrayList<>());
        /**
         * hostDeal puts this address on the Player3 device, which is how the client is seated at
         * Player3.
         */
        final String address;
        Radio(String address) { this.address = address; }
        public boolean isSearching() { return false; }
        public void setDevices(Array devices) { }
        public void showMessage(String message) { }
        public void setVisible(boolean value) { }
        /**
         * A connected radio that is not a server makes the screen act as a joined client, not as
         * the host.
         */
        public boolean isConnected() { return true; }
        public boolean isServer() { return false; }
        public void startServer() { }
        public void startDiscovery() { }
        public void stopServer() { }
        public void stopDiscovery() { }
        public boolean allDevicesReady() { return true; }
        public void connectDevice(BtDevice device) { }
        public void listenForClients(int maxClients) { }
        public String getDeviceName() { return "Radio"; }
        public String getAddress() { return address; }
        public boolean isBluetoothAvailable() { return true; }
        public void disconnectAll() { }
        public HashMap getBondedDevices() { return new HashMap(); }
        public boolean hasBluetoothAdapter() { return true; }
        public ArrayList getConnectedDevices() { return new ArrayList(); }
        public boolean isBluetoothOn() { return true; }
        /**
         * Each message is stored as its serialized copy, so later changes the screen makes to the
         * original object do not show up in the assertions.
         */
        public void sendBtMessage(BtMessage message, String address) { sent.add(copy(message)); }
    }

    /** The message as the other device reads it: through Java serialization. */
    static BtMessage copy(BtMessage message) {
        // Writing and reading back gives a fresh object graph, so the screen and the test never
        // share one mutable message, and any field that cannot be serialized fails here.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(message);
            return (BtMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            // Checked stream and class errors become an AssertionError, so callers need no throws
            // clause and the cause is kept.
            throw new AssertionError(e);
        }
    }

    /** The host's deal as it reaches the client at Player3: seats, nicknames and drawn cards. */
    static BtMessage hostDeal(Radio client) {
        BtMessage start = new BtMessage();
        start.actionType = Enums.ActionType.SetRandomCard;
        // The same dealt decks are reused by the test's RenderThirteenCard message and for picking
        // cards to relay.
        start.deckCard = cards.CardUtils.dealHands();
        start.randomCardList = new HashMap<>();
        start.playerMap = new HashMap<>();
        start.nicknameList = new HashMap<>();
        for (Enums.Players seat : Enums.Players.values()) {
            BtDevice device = new BtDevice();
            // Player3 is "dora" at the client's address and Player1 is "host". The other two seats
            // are CPU entries whose address is also "CPU".
            device.nickname = seat == Enums.Players.Player3 ? "dora" : seat == Enums.Players.Player1 ? "host" : "CPU";
            device.deviceAddress = seat == Enums.Players.Player3 ? client.address : "CPU";
            device.cardThemeName = "1";
            start.playerMap.put(seat, device);
            start.nicknameList.put(seat, device.nickname);
            // Each seat gets a distinct card string of ordinal times ten plus three; the seat at
            // ordinal 2 gets "23".
            start.randomCardList.put(seat, String.valueOf(seat.ordinal() * 10 + 3));
        }
        return start;
    }

    @Test
    public void aClientPlaysItsCardInTurnAndFollowsTheHostsTrick() throws Exception {
        GameApp game = start();
        // Saved so that finally can put the static controller back for later tests.
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        Radio client = new Radio("00:00:00:00:00:03");
        try {
            run(() -> {
                Timer.instance().start(); // as the menu does; the single-player screen stops it
                MultiplayerScreen.bluetooth = client;
                game.setScreen(game.bluetoothLobbyScreen);
            });
            // the host's deal: this device sits at Player3 and leads the first trick
            BtMessage start = hostDeal(client);
            // Copied so the screen never holds the test's own start message, whose deckCard is
            // read again below.
            MultiplayerScreen.receiveMessage(copy(start));
            BtMessage deal = new BtMessage();
            deal.actionType = Enums.ActionType.RenderThirteenCard;
            deal.deckCard = start.deckCard;
            deal.troopType = Enums.CardType.Club;
            deal.playerTurn = Enums.Players.Player3;
            MultiplayerScreen.receiveMessage(copy(deal));
            // The host names the turn by its own seat, Player3, but the wait expects Player1, the
            // seat under which the client shows itself, along with a full hand of 13.
            until(() -> MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 13
                    && MultiplayerScreen.currentPlayer == Enums.Players.Player1, 10);
            String led = onGdx(() -> {
                BtCardActor card = (BtCardActor) MultiplayerScreen.handActors.get(0);
                // Dragging plays the card, and played is already set when dragUp returns. The
                // image name links this card to the Play message checked next.
                dragUp(card);
                assertTrue(card.played);
                return card.card.ImageName;
            });
            run(() -> {
                // The last thing sent must be a Play for host seat Player3 that carries the
                // dragged card's image name.
                BtMessage play = client.sent.get(client.sent.size() - 1);
                assertEquals(Enums.ActionType.Play, play.actionType);
                assertEquals(Enums.Players.Player3, play.playerTurn);
                assertEquals(led, play.cardImageName);
            });
            // the host relays it, then the other seats follow in turn: Player2, Player4, Player1
            Enums.Players[] seats = {Enums.Players.Player3, Enums.Players.Player2, Enums.Players.Player4, Enums.Players.Player1};
            // The led Card object from the host's Player3 deck goes into fiveCard on every relayed
            // play.
            Card lead = start.deckCard.get(Enums.Players.Player3).Cards.stream().filter(c -> c.ImageName.equals(led)).findFirst().get();
            for (int i = 0; i < 4; i++) {
                BtMessage play = new BtMessage();
                play.actionType = Enums.ActionType.Play;
                play.playerTurn = seats[i];
                // The first relayed play echoes the client's own card, and each later seat plays
                // the first card of its dealt deck.
                play.cardImageName = i == 0 ? led : start.deckCard.get(seats[i]).Cards.get(0).ImageName;
                // cardPosition runs from 1 to 4 within the trick, while handCount 1 marks the
                // first trick throughout.
                play.cardPosition = i + 1;
                play.handCount = 1;
                play.fiveCard = new ArrayList<>(Collections.singletonList(lead));
                MultiplayerScreen.receiveMessage(copy(play));
            }
            // handPosition reaches 4 only after all four relayed plays have been handled.
            until(() -> MultiplayerScreen.handPosition == 4, 10);
            run(() -> {
                // Trick "1" holds four cards, and the client's hand and p2Sprites each drop from
                // 13 to 12 after one card each.
                assertEquals(4, ((app.ixteria.com.objects.Hand) MultiplayerScreen.handPlayed.get("1")).CardPlayed.size());
                assertEquals(12, MultiplayerScreen.p2Sprites.size());
                assertEquals(12, MultiplayerScreen.handActors.size());
            });
            // the host closes the trick: won by this seat, which leads again
            BtMessage newHand = new BtMessage();
            newHand.actionType = Enums.ActionType.NewHand;
            newHand.playerTurn = Enums.Players.Player3;
            newHand.handCount = 1;
            newHand.cardPosition = 4;
            newHand.gameStat = new app.ixteria.com.objects.GameStat();
            // Team2 gets the one trick, and playerTurn Player3 names the client as the next
            // leader.
            newHand.gameStat.Team2HandScore = 1;
            MultiplayerScreen.receiveMessage(copy(newHand));
            // Closing the trick resets handPosition to 0 and clears the played cards from the
            // table.
            until(() -> MultiplayerScreen.handPosition == 0 && MultiplayerScreen.playedActors.isEmpty(), 10);
            run(() -> {
                assertEquals(Enums.Players.Player1, MultiplayerScreen.currentPlayer);
                // The client leads again, so its cards are touchable once more.
                assertTrue(((BtCardActor) MultiplayerScreen.handActors.get(0)).isTouchable());
            });
        } finally {
            run(() -> {
                // Timers scheduled by the screen are cancelled so that they cannot fire against
                // the next test's screens.
                MultiplayerScreen.cancelTimers();
                MultiplayerScreen.bluetooth = desktop;
                game.setScreen((com.badlogic.gdx.Screen) firstScreen);
            });
        }
    }

    @Test
    public void aSecondTapTakesACardBackFromTheExchange() throws Exception {
        GameApp game = start();
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        Radio client = new Radio("00:00:00:00:00:03");
        try {
            run(() -> {
                Timer.instance().start();
                MultiplayerScreen.bluetooth = client;
                game.setScreen(game.bluetoothLobbyScreen);
            });
            // the host's deal, this device at Player3; Team1 won the last match 13-0, so it gives two cards
            BtMessage start = hostDeal(client);
            MultiplayerScreen.receiveMessage(copy(start));
            BtMessage newMatch = new BtMessage();
            newMatch.actionType = Enums.ActionType.NewMatch;
            newMatch.gameStat = new app.ixteria.com.objects.GameStat();
            newMatch.gameStat.TeamWinning = Enums.Team.Team1;
            // A FiftyTwo won by Team1 is what makes the next deal start an exchange.
            newMatch.gameStat.IsFiftyTwo = true;
            MultiplayerScreen.receiveMessage(copy(newMatch));
            BtMessage deal = new BtMessage();
            deal.actionType = Enums.ActionType.RenderThirteenCard;
            deal.deckCard = start.deckCard;
            deal.troopType = Enums.CardType.Club;
            // This time the host's Player1 leads the deal instead of the client.
            deal.playerTurn = Enums.Players.Player1;
            MultiplayerScreen.receiveMessage(copy(deal));
            // The exchange opens with ExchangeDialog, and its okButton is tapped before any card
            // is chosen.
            until(() -> MultiplayerScreen.stage.getRoot().findActor("ExchangeDialog") != null, 10);
            BtCardActor card = onGdx(() -> {
                tap(app.ixteria.ai.GameDialogs.okButton);
                // Only cards open to the exchange are touchable, and the first such card is tapped
                // and kept.
                for (Object actor : MultiplayerScreen.handActors) {
                    if (((BtCardActor) actor).isTouchable()) {
                        tap((BtCardActor) actor);
                        return (BtCardActor) actor;
                    }
                }
                return null;
            });
            // lifted is polled for up to five seconds rather than asserted right after the tap.
            until(() -> card.lifted, 5);
            run(() -> {
                // tapped again it goes back down, and one card is no exchange
                assertTrue(card.isTouchable());
                tap(card);
                // Lowering the only chosen card must not bring up the warning dialog.
                assertNull(MultiplayerScreen.stage.getRoot().findActor("CardWarningDialog"));
            });
            until(() -> !card.lifted, 5);
        } finally {
            run(() -> {
                MultiplayerScreen.cancelTimers();
                MultiplayerScreen.bluetooth = desktop;
                game.setScreen((com.badlogic.gdx.Screen) firstScreen);
            });
        }
    }
}
