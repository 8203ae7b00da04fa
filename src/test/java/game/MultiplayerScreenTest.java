package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Hand;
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
            dealAfterTroop(host);
            List<BtMessage> fromHost = new ArrayList<>(host.sent);
            HashMap<Enums.Players, Player> hostDeal = null;
            for (BtMessage message : fromHost)
                if (message.actionType == Enums.ActionType.RenderThirteenCard) hostDeal = copy(message).deckCard;
            Enums.CardType hostTroop = onGdx(() -> MultiplayerScreen.troopType);

            // A client in seat Player3 answers the nickname request and replays what the host sent.
            HashMap<Enums.Players, Player> deal = hostDeal;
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
                for (Card card : deal.get(Enums.Players.Player3).Cards) dealt.add(card.ImageName);
                for (Object actor : MultiplayerScreen.handActors)
                    assertTrue(dealt.contains(((BtCardActor) actor).card.ImageName));
            });
        } finally {
            leave(game, desktop);
        }
    }

    /** Waits for the troop (chosen by the host through the dialogs, or by a CPU seat) and the deal. */
    static void dealAfterTroop(Radio host) throws Exception {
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
    }

    @Test
    public void hostPlaysAClientCardInTurnAndRelaysIt() throws Exception {
        GameApp game = start();
        Radio host = new Radio("00:00:00:00:00:01");
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        try {
            hostGame(game, host, "dora");
            // the client's high card completes the table
            BtMessage shown = new BtMessage();
            shown.actionType = Enums.ActionType.RenderHighCard;
            shown.playerTurn = Enums.Players.Player3;
            MultiplayerScreen.receiveMessage(shown);
            until(() -> MultiplayerScreen.cpuThemeNames.size() == 3 && host.has(Enums.ActionType.SelectTroop), 15);
            if (onGdx(() -> MultiplayerScreen.turnPlayer == Enums.Players.Player3)) {
                BtMessage troop = new BtMessage();
                troop.actionType = Enums.ActionType.SetTroop;
                troop.troopType = Enums.CardType.Club;
                MultiplayerScreen.receiveMessage(troop);
            }
            dealAfterTroop(host);
            // the host plays its own turns, the CPU seats theirs, until the client's turn
            until(() -> {
                if (MultiplayerScreen.currentPlayer == Enums.Players.Player1 && MultiplayerScreen.handDealt) {
                    for (Object actor : new ArrayList<>(MultiplayerScreen.handActors)) {
                        BtCardActor card = (BtCardActor) actor;
                        if (card.isTouchable()) {
                            dragUp(card);
                            if (card.played) break;
                        }
                    }
                }
                return MultiplayerScreen.currentPlayer == Enums.Players.Player3 && MultiplayerScreen.handPosition < 4
                        && MultiplayerScreen.handPlayed != null && MultiplayerScreen.troopType != null;
            }, 30);
            // the client plays a card that follows the lead when it can
            BtMessage play = onGdx(() -> {
                Card lead = MultiplayerScreen.getLeadCard();
                Card pick = null;
                for (Card card : ((Player) MultiplayerScreen.players.get(Enums.Players.Player3)).Cards)
                    if (pick == null || lead != null && card.Type == lead.Type && pick.Type != lead.Type) pick = card;
                BtMessage message = new BtMessage();
                message.actionType = Enums.ActionType.Play;
                message.playerTurn = Enums.Players.Player3;
                message.cardImageName = pick.ImageName;
                return message;
            });
            int position = onGdx(() -> MultiplayerScreen.handPosition) + 1;
            host.sent.clear();
            MultiplayerScreen.receiveMessage(play);
            until(() -> host.has(Enums.ActionType.Play), 10);
            run(() -> {
                BtMessage relayed = host.sent.get(0);
                assertEquals(Enums.Players.Player3, relayed.playerTurn);
                assertEquals(play.cardImageName, relayed.cardImageName);
                assertEquals(position, relayed.cardPosition);
                assertEquals(12, ((Player) MultiplayerScreen.players.get(Enums.Players.Player3)).Cards.size());
                Hand trick = (Hand) MultiplayerScreen.handPlayed.get(String.valueOf(MultiplayerScreen.handCount));
                assertEquals(play.cardImageName, trick.CardPlayed.get(Enums.Players.Player3).Card.ImageName);
            });
            // the client leaves: the host tells the others and returns to the lobby
            BtMessage leave = new BtMessage();
            leave.actionType = Enums.ActionType.LeaveGame;
            leave.playerTurn = Enums.Players.Player3;
            MultiplayerScreen.receiveMessage(leave);
            until(() -> game.getScreen() == game.bluetoothScreen && host.has(Enums.ActionType.LeaveGame), 10);
        } finally {
            leave(game, desktop);
        }
    }

    /** The lobby's hand-over as host: Player3 is the given nickname, the other seats CPU. */
    static void hostGame(GameApp game, Radio host, String player3) throws Exception {
        run(() -> {
            BtMessage start = new BtMessage();
            start.playerMap = new HashMap<>();
            start.nicknameList = new HashMap<>();
            for (Enums.Players seat : Enums.Players.values()) {
                BtDevice device = new BtDevice();
                device.nickname = seat == Enums.Players.Player3 ? player3 : seat == Enums.Players.Player1 ? "host" : "CPU";
                device.cardThemeName = "1";
                start.playerMap.put(seat, device);
                start.nicknameList.put(seat, device.nickname);
            }
            MultiplayerScreen.bluetooth = host;
            MultiplayerScreen.lastMessage = start;
            MultiplayerScreen.isHost = true;
            MultiplayerScreen.inputBound = false;
            MultiplayerScreen.resetMatch();
            MultiplayerScreen.pendingLayout = true;
            game.setScreen(game.lobbyScreen);
            assertEquals(player3.equals("CPU") ? 3 : 2, MultiplayerScreen.cpuThemeNames.size());
            tap((com.badlogic.gdx.scenes.scene2d.Actor) MultiplayerScreen.initialActors.get(0));
        });
    }

    /** Host against three CPU seats, with no turn delay and Player1's countdown playing its cards. */
    static Radio hostAgainstCpus(GameApp game) throws Exception {
        Radio host = new Radio("00:00:00:00:00:01");
        hostGame(game, host, "CPU");
        run(() -> {
            MultiplayerScreen.turnDelay = 0;
            MultiplayerScreen.lastMessage.timeUp = 1;
        });
        return host;
    }

    @Test
    public void hostPlaysAMatchAgainstThreeCpuSeats() throws Exception {
        GameApp game = start();
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        try {
            Radio host = hostAgainstCpus(game);
            dealAfterTroop(host);
            until(() -> MultiplayerScreen.gameStat != null
                    && MultiplayerScreen.gameStat.Team1MatchScore + MultiplayerScreen.gameStat.Team2MatchScore == 1, 120);
            // the next match is announced and its troop asked for
            until(() -> host.has(Enums.ActionType.NewMatch) && MultiplayerScreen.handCount == 0
                    && MultiplayerScreen.troopCards != null && MultiplayerScreen.troopCards.size() == 5, 30);
            run(() -> assertNotNull(MultiplayerScreen.gameStat.TeamWinning));
        } finally {
            leave(game, desktop);
        }
    }

    @Test
    public void afterASevenTheHostExchangesWithTheCpuAndPlayGoesOn() throws Exception {
        GameApp game = start();
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        try {
            Radio host = hostAgainstCpus(game);
            run(() -> {
                // arranged: Team1 won the last match 7-0
                MultiplayerScreen.gameStat = new app.ixteria.com.objects.GameStat();
                MultiplayerScreen.gameStat.TeamWinning = Enums.Team.Team1;
                MultiplayerScreen.gameStat.IsSeven = true;
            });
            dealAfterTroop(host);
            until(() -> MultiplayerScreen.stage.getRoot().findActor("ExchangeDialog") != null, 15);
            Card given = onGdx(() -> {
                tap(GameDialogs.okButton);
                for (Object actor : new ArrayList<>(MultiplayerScreen.handActors)) {
                    BtCardActor card = (BtCardActor) actor;
                    if (card.isTouchable()) {
                        tap(card);
                        tap(GameDialogs.yesButton);
                        return card.card;
                    }
                }
                return null;
            });
            assertNotNull(given);
            // the host's own exchange starts the wait for every seat's picks, then deals again
            until(() -> !MultiplayerScreen.gameStat.IsSeven && MultiplayerScreen.handActors.size() == 13, 20);
            run(() -> {
                assertTrue(((Player) MultiplayerScreen.players.get(Enums.Players.Player3)).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
                assertFalse(((Player) MultiplayerScreen.players.get(Enums.Players.Player1)).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
            });
        } finally {
            leave(game, desktop);
        }
    }

    @Test
    public void aClientPlaysItsCardInTurnAndFollowsTheHostsTrick() throws Exception {
        GameApp game = start();
        GameApp.BluetoothController desktop = MultiplayerScreen.bluetooth;
        Radio client = new Radio("00:00:00:00:00:03");
        try {
            run(() -> {
                MultiplayerScreen.bluetooth = client;
                game.setScreen(game.bluetoothScreen);
            });
            // the host's deal: this device sits at Player3 and leads the first trick
            BtMessage start = new BtMessage();
            start.actionType = Enums.ActionType.SetRandomCard;
            start.deckCard = cards.CardUtils.dealHands();
            start.randomCardList = new HashMap<>();
            start.playerMap = new HashMap<>();
            start.nicknameList = new HashMap<>();
            for (Enums.Players seat : Enums.Players.values()) {
                BtDevice device = new BtDevice();
                device.nickname = seat == Enums.Players.Player3 ? "dora" : seat == Enums.Players.Player1 ? "host" : "CPU";
                device.deviceAddress = seat == Enums.Players.Player3 ? client.address : "CPU";
                device.cardThemeName = "1";
                start.playerMap.put(seat, device);
                start.nicknameList.put(seat, device.nickname);
                start.randomCardList.put(seat, String.valueOf(seat.ordinal() * 10 + 3));
            }
            MultiplayerScreen.receiveMessage(copy(start));
            BtMessage deal = new BtMessage();
            deal.actionType = Enums.ActionType.RenderThirteenCard;
            deal.deckCard = start.deckCard;
            deal.troopType = Enums.CardType.Club;
            deal.playerTurn = Enums.Players.Player3;
            MultiplayerScreen.receiveMessage(copy(deal));
            until(() -> MultiplayerScreen.handActors != null && MultiplayerScreen.handActors.size() == 13
                    && MultiplayerScreen.currentPlayer == Enums.Players.Player1, 10);
            String led = onGdx(() -> {
                BtCardActor card = (BtCardActor) MultiplayerScreen.handActors.get(0);
                dragUp(card);
                assertTrue(card.played);
                return card.card.ImageName;
            });
            run(() -> {
                BtMessage play = client.sent.get(client.sent.size() - 1);
                assertEquals(Enums.ActionType.Play, play.actionType);
                assertEquals(Enums.Players.Player3, play.playerTurn);
                assertEquals(led, play.cardImageName);
            });
            // the host relays it, then the other seats follow in turn: Player2, Player4, Player1
            Enums.Players[] seats = {Enums.Players.Player3, Enums.Players.Player2, Enums.Players.Player4, Enums.Players.Player1};
            Card lead = start.deckCard.get(Enums.Players.Player3).Cards.stream().filter(c -> c.ImageName.equals(led)).findFirst().get();
            for (int i = 0; i < 4; i++) {
                BtMessage play = new BtMessage();
                play.actionType = Enums.ActionType.Play;
                play.playerTurn = seats[i];
                play.cardImageName = i == 0 ? led : start.deckCard.get(seats[i]).Cards.get(0).ImageName;
                play.cardPosition = i + 1;
                play.handCount = 1;
                play.fiveCard = new ArrayList<>(Collections.singletonList(lead));
                MultiplayerScreen.receiveMessage(copy(play));
            }
            until(() -> MultiplayerScreen.handPosition == 4, 10);
            run(() -> {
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
            newHand.gameStat.Team2HandScore = 1;
            MultiplayerScreen.receiveMessage(copy(newHand));
            until(() -> MultiplayerScreen.handPosition == 0 && MultiplayerScreen.playedActors.isEmpty(), 10);
            run(() -> {
                assertEquals(Enums.Players.Player1, MultiplayerScreen.currentPlayer);
                assertTrue(((BtCardActor) MultiplayerScreen.handActors.get(0)).isTouchable());
            });
        } finally {
            leave(game, desktop);
        }
    }

    /** Back to the menu and the desktop radio, once the game's delayed sends have run out. */
    static void leave(GameApp game, GameApp.BluetoothController desktop) throws Exception {
        run(() -> {
            MultiplayerScreen.cancelTimers();
            game.setScreen((com.badlogic.gdx.Screen) firstScreen);
        });
        // the announcements go out on their own Timers, up to six seconds later
        Thread.sleep(7000);
        run(() -> {
            MultiplayerScreen.cancelTimers();
            MultiplayerScreen.bluetooth = desktop;
            game.bluetoothScreen.bluetooth = desktop;
        });
    }
}
