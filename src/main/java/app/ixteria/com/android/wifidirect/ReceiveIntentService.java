/*
 * Runs the receiving side of the Wi-Fi Direct game link on an IntentService worker thread. For a
 * RECEIVE_FILE intent it repeatedly listens on the given port, accepts one connection and reads a
 * single serialized PacketMessage through a class-filtered stream. It then passes the message to
 * translateGameSituation, which routes it by gameSituation into static state of WifiLobbyScreen
 * and MultiplayerGameScreen2. The loop ends when stopped is found set after a message, or when an
 * exception escapes it, such as from a closed server socket or a refused class.
 */
package app.ixteria.com.android.wifidirect;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.PacketMessage;
import app.ixteria.com.objects.Player;

import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.Timer;

import game.MultiplayerGameScreen2;
import game.WifiLobbyScreen;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ReceiveIntentService extends IntentService {

    /**
     * Checked only after each handled message, so setting it does not interrupt an accept already
     * waiting.
     */
    public static boolean stopped;
    /**
     * Exposed so WifiDirectService.closeServerSocket can close it, which makes a blocked accept
     * throw and ends the receive loop.
     */
    public static ServerSocket serverSocket;
    /**
     * Host address of the last sender, set before its message is dispatched.
     */
    public static String remoteAddress;
    /**
     * The classes a PacketMessage and its fields are made of; a received stream naming any other
     * class is refused before it is loaded.
     */
    static final List<Class<?>> packetClasses = Arrays.asList(PacketMessage.class, Player.class, Card.class,
            Hand.class, HandDetail.class, GameStat.class, Enums.Players.class, Enums.CardType.class,
            Enums.GameSituation.class, Enums.Team.class, Enums.HostType.class, Enums.Hint.class,
            Enums.PlayerType.class, Enum.class, Boolean.class, HashMap.class, ArrayList.class);

    public ReceiveIntentService() {
        super("ReceiveIntentService");
    }

    /**
     * Connect, join, match and acknowledge branches run directly on this service's worker thread,
     * while play and start-play updates are posted through a libGDX Timer with zero delay so they
     * run from the timer instead.
     */
    public void translateGameSituation(final PacketMessage message, final int port) {

        Log.d("wifidirect", "TranslateGameSituation");

        Enums.HostType hostType = message.currentHostType;

        if (message.gameSituation.equals(Enums.GameSituation.ClientConnect)
                || message.gameSituation.equals(Enums.GameSituation.ServerConnect)) {
            // Only a client's packet gets its address filled in from the socket, so the server
            // learns where to send its replies.
            if (hostType.equals(Enums.HostType.Client))
                message.clientIP = remoteAddress;

            // The first invite per nickname is kept; repeats from the same nickname are ignored.
            if (!WifiLobbyScreen.invitePackets.containsKey(message.nickname))
                WifiLobbyScreen.invitePackets.put(message.nickname, message);

        } else if (message.gameSituation.equals(Enums.GameSituation.ServerPlay)
                || message.gameSituation.equals(Enums.GameSituation.ClientPlay)
                || message.gameSituation.equals(Enums.GameSituation.NewHand)) {
            new Timer().scheduleTask(new Timer.Task() {
                public void run() {
                    MultiplayerGameScreen2.receivedPacket = message;
                    MultiplayerGameScreen2.handleGameSituation(message.gameSituation);
                }
            }, 0);
        } else if (message.gameSituation.equals(Enums.GameSituation.ClientStartPlay) ) {
            new Timer().scheduleTask(new Timer.Task() {
                public void run() {
                    MultiplayerGameScreen2.receivedPacket = message;
                    // Dereferences sharedPacket, so it must already be set; the ClientJoin and
                    // ServerJoin branch is where this file assigns it.
                    MultiplayerGameScreen2.sharedPacket.gameSituation = Enums.GameSituation.ClientStartPlay;
                }
            }, 0);
        } else if (message.gameSituation.equals(Enums.GameSituation.ClientJoin)
                || message.gameSituation.equals(Enums.GameSituation.ServerJoin)) {
            MultiplayerGameScreen2.sharedPacket = message;

        } else if (message.gameSituation.equals(Enums.GameSituation.ServerStartPlay)) {
            WifiLobbyScreen.joinedMessage = message;
            WifiLobbyScreen.joined = true;
            MultiplayerGameScreen2.reportMultiplayerAnalytics();
        } else if (message.gameSituation.equals(Enums.GameSituation.NewMatch)) {
            // Copies only the new deal fields into the existing shared packet instead of replacing
            // it, then flags newMatch.
            MultiplayerGameScreen2.sharedPacket.deckCard = message.deckCard;
            MultiplayerGameScreen2.sharedPacket.playerTroop = message.playerTroop;
            MultiplayerGameScreen2.sharedPacket.playerTurn = message.playerTurn;
            MultiplayerGameScreen2.sharedPacket.troopType = message.troopType;
            MultiplayerGameScreen2.sharedPacket.gameStat = message.gameStat;
            MultiplayerGameScreen2.sharedPacket.newMatch = true;

            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.NewMatch);
        } else if (message.gameSituation.equals(Enums.GameSituation.ResumeGame)) {
            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.ResumeGame);
        } else if (message.gameSituation.equals(Enums.GameSituation.ClientAcknowledge)) {
            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.ClientAcknowledge);
        } else if (message.gameSituation.equals(Enums.GameSituation.ServerAcknowledge)) {
            // A shallow copy, so later changes to the message's map don't reach handHistory.
            MultiplayerGameScreen2.handHistory = (HashMap) message.handPlayed.clone();

            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.ServerAcknowledge);
        } else if (message.gameSituation.equals(Enums.GameSituation.ClientSelectTroop)) {
            MultiplayerGameScreen2.receivedPacket = message;

            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.ClientSelectTroop);
        } else if (message.gameSituation.equals(Enums.GameSituation.ClientExchangeCard)) {
            MultiplayerGameScreen2.clientExchangeCards = message.fiveCard;

            MultiplayerGameScreen2.handleGameSituation(Enums.GameSituation.ClientExchangeCard);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();

            if (action.equals("com.ixteria.game.android.RECEIVE_FILE")) {
                Bundle extras = intent.getExtras();
                int port = extras.getInt("port");
                do {
                    // A fresh ServerSocket is bound for every message and closed after it, so one
                    // sender is served per iteration.
                    serverSocket = new ServerSocket(port);

                    Socket client = serverSocket.accept();
                    remoteAddress = client.getInetAddress().getHostAddress();
                    // resolveClass compares each class name in the stream against packetClasses;
                    // an unlisted name throws InvalidClassException, an IOException, which leaves
                    // the loop through the catch below.
                    ObjectInputStream inputStream = new ObjectInputStream( client.getInputStream() ) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                            for (Class<?> type : packetClasses)
                                if (type.getName().equals(desc.getName()))
                                    return type;
                            throw new InvalidClassException(desc.getName(), "not part of a PacketMessage");
                        }
                    };
                    final PacketMessage message = (PacketMessage) inputStream.readObject();
                    client.close();

                    translateGameSituation(message, port);

                    serverSocket.close();

                } while (!stopped);
            }
        } catch (IOException e) {
            Log.e("wifidirect", e.toString());
        } catch (ClassNotFoundException e) {
            Log.e("wifidirect", e.toString());
        } finally {
            // Runs however the loop ends so the port is released; closing an already closed socket
            // has no effect.
            StreamUtils.closeQuietly(serverSocket);
        }

    }
}
