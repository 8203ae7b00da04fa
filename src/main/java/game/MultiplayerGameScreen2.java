/*
 * Runs a four-seat trick-taking card game shared by two devices over a connection, one device
 * acting as Server and the other as Client, with the seats no device holds played through
 * CpuPlayer. Almost all state is static and shared: the seat-to-Player map, the trick history
 * keyed by hand id, the current seat, the trump type and the GameStat scores, plus pending flags
 * that packet handlers and timer tasks set and render consumes on a later frame. Cards go through
 * playCard into the history; on the server advanceTurn closes tricks, scores them and sends the
 * next packet, while the client mirrors seats so its own player is always Player1.
 * handleGameSituation dispatches incoming packets, buildOutgoingPacket keeps only the fields each
 * situation needs, and sendPacket defers the send to a timer tick. After a match flagged IsSeven
 * or IsFiftyTwo, the exchange methods move cards between seats before the next trump selection.
 */
package game;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.PacketMessage;
import app.ixteria.com.objects.Player;

import cards.CardUtils;
import app.ixteria.ai.CpuPlayer;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;
import cards.ui.CardActor2;
import cards.ui.CardImage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static app.ixteria.com.objects.Enums.HostType.Client;
import static app.ixteria.com.objects.Enums.HostType.Server;
import static app.ixteria.com.objects.Enums.Mode.MultiPlayer;
import static app.ixteria.com.objects.Enums.Players.Player1;
import static app.ixteria.com.objects.Enums.Players.Player2;
import static app.ixteria.com.objects.Enums.Players.Player3;
import static app.ixteria.com.objects.Enums.Players.Player4;
import static app.ixteria.com.objects.Enums.Team.Team1;
import static app.ixteria.com.objects.Enums.Team.Team2;

/**
 * Multiplayer game screen played over a connection between two devices
 */
public class MultiplayerGameScreen2 implements Screen {
    /**
     * Loaded from GameState.getSkin in initializeScreen; every dialog, label and button built here
     * reads its styles, so it must be loaded before any of them is created.
     */
    public static Skin skin;//user skin
    /**
     * Face-down CardImage backs for the Player2 seat, built by initPlayer2Sprites and put on the
     * stage by addOpponentSprites; each card that seat plays removes the first entry and
     * repositionOpponentSprites re-centres the rest. player3Sprites and player4Sprites work the
     * same way for the two side seats.
     */
    public static ArrayList player2Sprites;
    public static ArrayList player3Sprites;
    public static ArrayList player4Sprites;
    /**
     * Id of the current trick and, as String.valueOf(handId), its key in handHistory; playCard
     * raises it on the first card of each trick, and on the client the ServerPlay handler resets
     * it to the size of the received history.
     */
    public static int handId;
    /**
     * Cards played so far in the current trick, 0 to 4; playCard raises it and refreshNewHand sets
     * it back to 0 only once it has reached 4.
     */
    public static int cardsPlayedInHand;
    /**
     * Turn flags set by packet handlers and advanceTurn and consumed by render, which takes at
     * most one per frame in the order 1, 2, 3, 4 and runs that seat's move on a timer after
     * scheduleDelay.
     */
    public static boolean player1TurnPending;
    public static boolean player2TurnPending;
    public static boolean player3TurnPending;
    public static boolean player4TurnPending;
    /**
     * Fixed coordinates of the right-hand column and the top row of card backs, set by
     * initPlayer4Sprites and initPlayer2Sprites and reused by repositionOpponentSprites so the
     * remaining backs stay on the same line.
     */
    public static int player4SpriteX;
    public static int player2SpriteY;
    /**
     * Hand scores, match scores and the match result flags; created by playCard on the first card
     * when null, replaced from packets on the client, and handed by reference to CpuPlayer and to
     * outgoing packets.
     */
    public static GameStat gameStat;
    /**
     * Turn marker moved next to the seat whose turn it is; touching it toggles the connect button.
     */
    public static CardImage greenLight;
    public static VerticalGroup scoreGroup;
    public static HashMap cardTypeIcons;//a hashmap to store cards type images
    /**
     * Copies of the Player1 cards chosen for an exchange, filled by isExchangeReady;
     * exchangeCardsOnReset hands them to Player3 and sendExchangeCards sends them to the server.
     */
    public static ArrayList exchangeCards;
    /**
     * Cards chosen on the other device for an exchange; exchangeCardsOnReset moves them out of the
     * hand of that device's seat.
     */
    public static ArrayList clientExchangeCards;
    static GameApp game;
    static CardImage pauseButton;
    static CardImage refreshButton;
    /**
     * Long-lived packet holding the session settings (host type, versus mode, nicknames,
     * addresses, troop owner) and a gameSituation that render polls on the client and that several
     * methods write to request the next step.
     */
    public static PacketMessage sharedPacket;
    private static boolean debugMode;
    static GameApp.ConnectionHandler connection;
    static boolean cpuLogEnabled;
    /**
     * Latest packet from the peer; handleGameSituation and applyRemoteCard read the fields of the
     * situation being handled from it.
     */
    public static PacketMessage receivedPacket;
    /**
     * When set, checkMatchOver discards gameStat and starts an exchange as if Team1 had won with
     * IsSeven.
     */
    public static boolean forceSevenWin;
    static Dialog pauseDialog;
    static boolean refreshEnabled;
    /**
     * Delay for the timer tasks render starts; libgdx Timer takes the delay in seconds as a float,
     * so 1L means one second.
     */
    public static long scheduleDelay = 1L;
    /**
     * Last packet handed to sendPacket with a real situation; scheduleKeepAlive resends it until
     * the peer acknowledges.
     */
    static PacketMessage lastSentPacket;
    /**
     * Seat-to-Player map for the current deal. On the client it is rebuilt with mirrored seats so
     * the local hand is always Player1; CpuPlayer.playerMap and outgoing NewMatch packets hold
     * this same map object.
     */
    public static HashMap<Enums.Players, Player> playerCards;
    /**
     * Cards shown to whoever selects the trump; determineTrumpType picks the trump suit from them
     * when a CPU seat selects.
     */
    public static ArrayList fiveCards;
    /**
     * newMatchPending makes render deal a fresh board for a local trump choice;
     * matchFinishedPending marks that a CPU seat already picked the trump, so the start task in
     * render turns it into pendingTroopSelect.
     */
    public static boolean newMatchPending;
    public static boolean matchFinishedPending;
    /**
     * Tricks keyed by String.valueOf(handId), each holding the HandDetail of every seat that
     * played in it. Keys start at "1", and refreshPlayedHand computes keys from the map size, so
     * they have to stay contiguous.
     */
    public static HashMap<String, Hand> handHistory;
    /**
     * Trump suit of the deal; setupClientTroopMatch sets each card's Troop flag from it.
     * troopOwner is the seat that selected it.
     */
    public static Enums.CardType trumpType;
    public static Enums.Players troopOwner;
    static TextButton connectButton;
    /**
     * Seat whose turn it is, as seen from this device; on the client the local player is always
     * Player1.
     */
    public static Enums.Players currentPlayer;
    public static ArrayList handActors;//container for Player 1 card actors
    /**
     * Makes render build the full playing board through setupClientTroopMatch on the next frame.
     */
    public static boolean pendingTroopSelect;
    static Label reconnectLabel;
    public static HashMap cardImages;//a hashmap to store our card names and their corresponding regions
    static Stage stage;
    /**
     * Horizontal step between Player1 card actors; the card backs use half of it, which is 10 for
     * the default of 20 under integer division.
     */
    public static int cardSpacing = 20;
    public static HashMap<Enums.Players, int[]> seatPositions;//stores coordinates for each player anchor
    /**
     * Reference card region for layout sizes; replaced by a real card region whenever a hand is
     * built.
     */
    public static TextureRegion cardRegion = new TextureRegion();
    /**
     * Set by advanceTurn when a trick closes without ending the match; whoever consumes it clears
     * the finished trick from the table through refreshNewHand.
     */
    public static boolean handFinished = false;
    /**
     * Makes render start the next match through startNewMatch after scheduleDelay.
     */
    public static boolean pendingStartMatch = false;
    /**
     * Defaults until initialize reads the viewport size from GameState's settings.
     */
    public static int viewportHeight = 384;
    public static int viewportWidth = 600;
    /**
     * The exchange and CPU paths switch input off here, and the end of an exchange switches it
     * back on.
     */
    public static boolean exchangeStarted = false;
    public static boolean inputEnabled = true;
    /**
     * Ensures render binds the stage as input processor only once, on its first frame.
     */
    public static boolean inputProcessorSet = false;
    /**
     * Set from the card that won the last closed trick through GameState.isHeartStrengthOne and
     * passed to CpuPlayer as finalHand.
     */
    public static boolean heartOneWon = false;
    /**
     * Troop flags kept for CpuPlayer: saveGameState copies them in before each AI move and
     * restoreSavedFlags reads them back afterwards.
     */
    static boolean team1HasTroop = false;
    static boolean team2HasTroop = false;
    /**
     * Server side: set once the client's card has been acknowledged; advanceTurn turns it into the
     * turn flag of the CPU seat that plays next, or clears it.
     */
    static boolean resendPending = false;
    static String gameModeName = "Multiplayer";
    /**
     * Number of keep-alive resends since the last acknowledgement; the third one opens the
     * disconnect dialog.
     */
    static int keepAliveCount = 0;
    /**
     * Set when the server announces the end of a match; the client's next acknowledgement turns it
     * into pendingStartMatch.
     */
    static boolean playerTurnRequested = false;
    /**
     * Client side: the newHand flag of the last ServerPlay, so the next ServerPlay first clears
     * the trick that flag closed.
     */
    static boolean pendingHandResend = false;
    /**
     * One-shot value copied into the next turn packet by advanceTurn, which resets it right after.
     */
    static boolean clientPlayLast = false;
    /**
     * Becomes true once the reconnect task has registered the receiver, which shortens the delays
     * of later reconnect attempts.
     */
    static boolean reconnectStarted = false;
    /**
     * Server side: exchangeCardsReady records that the client's exchange cards have arrived; when
     * they arrive while exchangeCardsPending is set, the ClientExchangeCard handler runs the
     * exchange at once.
     */
    public static boolean exchangeCardsReady = false;
    public static boolean exchangeCardsPending = false;
    /**
     * Set while an exchange board is up so that ResumeGame does not start CPU turns; ResumeGame
     * clears it.
     */
    static boolean aiTurnScheduled = false;
    /**
     * Chooses between the small wait label and a wait dialog in showWaitDialog and removePauseUi.
     */
    static boolean usePauseLabel = true;
    SpriteBatch batch;
    OrthographicCamera camera;
    TextureRegion cardTexture;
    Viewport viewport;
    /**
     * Nickname labels for the local seat and the other human seat, placed once per board by
     * setupPlayerLabels.
     */
    Label p1Label;
    Label p2Label;

    /**
     * class constructor of the game screen
     *
     * @param mainGame the main game class
     */
    public MultiplayerGameScreen2(GameApp mainGame, GameApp.ConnectionHandler connectionHandler) {
        game = mainGame;
        connection = connectionHandler;
        // When isWifiDirectAvailable is false the screen is left unbuilt: stage, batch and buttons
        // stay null, which dispose checks for.
        if (!connectionHandler.isWifiDirectAvailable()) {
            return;
        }
        initialize();
    }

    /**
     * Records a card played by the current player in the hand history
     */
    public static void playCard(Card card) {
        // Records the card for currentPlayer, so the caller must already have set currentPlayer to
        // the seat that played. The first card of a trick raises handId and opens a new Hand: with
        // handId 3 and no cards yet, the card gets CardPosition 1 and is stored under key "4".
        // Later cards join that Hand, and a seat playing twice in one trick overwrites its own
        // entry.
        cardsPlayedInHand++;
        if (cardsPlayedInHand == 1) {
            handId++;
        }

        HandDetail cardDetail = new HandDetail();
        cardDetail.Card = card;
        // Position in the trick, 1 to 4; applyRemoteCard finds the lead card by looking for
        // CardPosition 1.
        cardDetail.CardPosition = cardsPlayedInHand;
        cardDetail.Won = false;//default value

        HashMap<Enums.Players, HandDetail> cardsPlayed = new HashMap<Enums.Players, HandDetail>();
        cardsPlayed.put(currentPlayer, cardDetail);

        if (cardsPlayedInHand == 1) {
            Hand hand = new Hand();
            hand.CardPlayed = cardsPlayed;
            hand.Closed = false;
            hand.HandId = handId;
            hand.TeamWon = null;

            // Stored under the string form of the id; every reader looks the trick up with
            // String.valueOf(handId).
            handHistory.put(String.valueOf(handId), hand);

            // gameStat is created with zero scores the first time any card is played, so the
            // scoring in advanceTurn finds it after processPlayedCard.
            if (gameStat == null) {
                gameStat = new GameStat();
                gameStat.Id = 1;//Id of this match
                gameStat.Team1HandScore = 0;
                gameStat.Team2HandScore = 0;
                gameStat.Team1MatchScore = 0;
                gameStat.Team2MatchScore = 0;
                gameStat.TeamWinning = null;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = false;
            }
        } else {
            ((Hand) handHistory.get(String.valueOf(handId))).CardPlayed.put(currentPlayer, cardDetail);
        }
    }

    //region show Actor card image of opponent
    public static void showOpponentCard(Card card, Enums.Players player) {
        // Player1 plays through its own CardActor2 actors, so only the other seats get a face-up
        // image here.
        if (player.equals(Player1))
            return;

        // cardImages maps image names to atlas regions; the actor gets a new TextureRegion built
        // from it.
        TextureAtlas.AtlasRegion region = (TextureAtlas.AtlasRegion) cardImages.get(card.ImageName);
        CardImage cardActor = new CardImage(new TextureRegion(region));
        // Seat anchors come from seatPositions, which createPlayer1Cards or startClientMatch must
        // already have filled.
        int[] position = (int[]) seatPositions.get(player);
        switch (player) {
            case Player2:
                cardActor.setTouchable(Touchable.disabled);
                // The actor name is exactly the seat name; refreshNewHand and refreshPlayedHand
                // find played cards on the table by that name, so any other name would leave them
                // on the stage. Touch is off, so tapping a played card does nothing.
                cardActor.setName(player.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            case Player3:
                cardActor.setTouchable(Touchable.disabled);
                cardActor.setName(player.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            case Player4:
                cardActor.setTouchable(Touchable.disabled);
                cardActor.setName(player.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            default:
                break;
        }

        //add actor to stage, this will draw the image
        stage.addActor(cardActor);
        //update our screen
        GameState.playCardSound();
    }

    /**
     * show opponent card image for the current player
     *
     * @param cardImageName image card name
     */
    public static void showCardImage(String cardImageName) {
        // Client counterpart of showOpponentCard: places the face-up card at the anchor of
        // currentPlayer, which resolveOpponentCard has set to the seat that played, and names it
        // after that seat for later removal.
        TextureAtlas.AtlasRegion region = (TextureAtlas.AtlasRegion) cardImages.get(cardImageName);
        CardImage cardActor = new CardImage(new TextureRegion(region));
        int[] position = (int[]) seatPositions.get(currentPlayer);
        switch (currentPlayer) {
            case Player2:
                cardActor.setTouchable(Touchable.disabled);
                cardActor.setName(currentPlayer.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            case Player3:
                cardActor.setTouchable(Touchable.disabled);
                cardActor.setName(currentPlayer.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            case Player4:
                cardActor.setTouchable(Touchable.disabled);
                cardActor.setName(currentPlayer.name());
                cardActor.setPosition(position[0], position[1]);
                break;
            default:
                break;
        }

        //add actor to stage, this will draw the image
        stage.addActor(cardActor);
        //update our screen
        GameState.playCardSound();
    }

    /**
     * Advances turn to next player on the server side, closes a finished hand and sends the turn packet to the client
     *
     * @param leadCard Card that determines the trick winner
     */
    public static void advanceTurn(Card leadCard) {
        // Server side. Keeps the seat that just played, because currentPlayer is overwritten below
        // both to move the turn and to set up the trick winner's lead.
        Enums.Players previousPlayer = currentPlayer;
        // The winner is computed on every call but only used once the trick holds four cards.
        Enums.Players winningPlayer = GameState.findTrickWinner(leadCard, handId, handHistory);

        Hand clearedHand = (Hand) handHistory.get(String.valueOf(handId));
        HashMap<Enums.Players, HandDetail> cardsPlayed = clearedHand.CardPlayed;

        // Starts as None: sendPacket ignores None, so the packet goes out only if a branch below
        // sets a situation.
        PacketMessage packetMessage = new PacketMessage();
        packetMessage.gameSituation = Enums.GameSituation.None;

        Enums.Players nextPlayer;
        if (cardsPlayed.size() == 4) {//all four cards of the hand have been played
            HandDetail handDetail = new HandDetail();
            // Any played card carrying the highest or lowest mark passes it on to the next card of
            // its suit still held in a hand.
            for (Map.Entry<Enums.Players, HandDetail> entry : cardsPlayed.entrySet()) {
                if (entry.getValue().Card.HighestRank || entry.getValue().Card.LowestRank) {
                    markRankedCard(entry.getValue().Card);
                }
            }

            //current player is set to the seat before the winner, so the turn switch below lands on the winner
            switch (winningPlayer) {
                // Player1 and Player2 score for Team1, Player3 and Player4 for Team2. Example:
                // Player3 wins, so currentPlayer becomes Player1, and the rotation switch below
                // turns Player1 into Player3, who then leads.
                case Player1:
                    nextPlayer = Player1;
                    handDetail = cardsPlayed.get(nextPlayer);
                    handDetail.Won = true;
                    clearedHand.TeamWon = Team1;
                    clearedHand.Closed = true;
                    currentPlayer = Player4;
                    gameStat.Team1HandScore++;
                    break;
                case Player2:
                    nextPlayer = Player2;
                    handDetail = cardsPlayed.get(nextPlayer);
                    handDetail.Won = true;
                    clearedHand.TeamWon = Team1;
                    clearedHand.Closed = true;
                    currentPlayer = Player3;
                    gameStat.Team1HandScore++;
                    break;
                case Player3:
                    nextPlayer = Player3;
                    handDetail = cardsPlayed.get(nextPlayer);
                    handDetail.Won = true;
                    clearedHand.TeamWon = Team2;
                    clearedHand.Closed = true;
                    currentPlayer = Player1;
                    gameStat.Team2HandScore++;
                    break;
                case Player4:
                    nextPlayer = Player4;
                    handDetail = cardsPlayed.get(nextPlayer);
                    handDetail.Won = true;
                    clearedHand.TeamWon = Team2;
                    clearedHand.Closed = true;
                    currentPlayer = Player2;
                    gameStat.Team2HandScore++;
                    break;
                default:
                    nextPlayer = previousPlayer;
                    break;
            }
            // The flag follows the winning card of the trick just closed.
            heartOneWon = GameState.isHeartStrengthOne(handDetail.Card);
            // When the match is over the turn is not rotated. If a seat other than the client's
            // played the last card, a ServerPlay with newMatch true tells the client, the
            // keep-alive runs, and playerTurnRequested makes the client's acknowledgement start
            // the next match; if the client played it, pendingStartMatch is set at once.
            if (updateMatchScore()) {
                if (!Gdx.graphics.isContinuousRendering())
                    Gdx.graphics.setContinuousRendering(true);
                Card playedCard = clearedHand.CardPlayed.get(previousPlayer).Card;//current player that just played
                // The client's seat is Player2 in partner mode and Player3 in versus mode; a card
                // from that seat is not reported back, because the client already shows it.
                if (!previousPlayer.equals(Player2) && !sharedPacket.isVersusMode) {
                    //Let others know match is over
                    packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerPlay;
                    packetMessage.playerTurn = previousPlayer;
                    packetMessage.nextPlayerTurn = nextPlayer;
                    packetMessage.cardImageName = playedCard.ImageName;
                    packetMessage.newHand = false;
                    packetMessage.newMatch = true;//match complete
                    sendPacket(buildOutgoingPacket(packetMessage));
                    scheduleKeepAlive();
                    playerTurnRequested = true;
                } else if (!previousPlayer.equals(Player3) && sharedPacket.isVersusMode) {
                    //Let others know match is over
                    packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerPlay;
                    packetMessage.playerTurn = previousPlayer;
                    packetMessage.nextPlayerTurn = nextPlayer;
                    packetMessage.cardImageName = playedCard.ImageName;
                    packetMessage.newHand = false;
                    packetMessage.newMatch = true;//match complete
                    sendPacket(buildOutgoingPacket(packetMessage));
                    scheduleKeepAlive();
                    playerTurnRequested = true;
                } else {
                    pendingStartMatch = true;
                }

                // Cleared so that no CPU turn flag is raised for a match that has ended.
                resendPending = false;
                return;
            }
            // Not consumed here; the rotation below or a later turn task clears the table through
            // refreshNewHand.
            handFinished = true;
        } else {
            // Trick still open: nextPlayerTurn repeats the seat that just played, and the rotation
            // alone decides who plays next.
            nextPlayer = previousPlayer;
        }
        //Put green light
        if (!stage.getActors().contains(greenLight, true)) {
            // Put back in case a stage.clear removed it.
            stage.addActor(greenLight);
        }
        //send turn packet
        if (!previousPlayer.equals(Player2) && !sharedPacket.isVersusMode) {
            // Reports a card played by a server-side seat so the client can show it; newHand tells
            // the client whether the trick closed.
            Card playedCard = clearedHand.CardPlayed.get(previousPlayer).Card;//current player that just played
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerPlay;
            packetMessage.playerTurn = previousPlayer;
            packetMessage.nextPlayerTurn = nextPlayer;//Hand winner plays next
            packetMessage.cardImageName = playedCard.ImageName;
            packetMessage.newHand = handFinished;
            packetMessage.newMatch = false;
            // clientPlayLast is one-shot: copied into this packet and reset straight away.
            packetMessage.clientPlayLast = clientPlayLast;
            clientPlayLast = false;
        } else if (!previousPlayer.equals(Player3) && sharedPacket.isVersusMode) {
            Card playedCard = clearedHand.CardPlayed.get(previousPlayer).Card;//current player that just played
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerPlay;
            packetMessage.playerTurn = previousPlayer;
            packetMessage.nextPlayerTurn = nextPlayer;//Hand winner plays next
            packetMessage.cardImageName = playedCard.ImageName;
            packetMessage.newHand = handFinished;
            packetMessage.newMatch = false;
            packetMessage.clientPlayLast = clientPlayLast;
            clientPlayLast = false;
        } else if (handFinished) {
            // The client's own card closed the trick: only the new leader is sent, in a NewHand
            // packet, since the client already shows the card.
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.NewHand;
            packetMessage.nextPlayerTurn = nextPlayer;

            // The resend flag survives only when the winner is the client's seat.
            if (!nextPlayer.equals(Player2) && !sharedPacket.isVersusMode) {
                resendPending = false;
            } else if (!nextPlayer.equals(Player3) && sharedPacket.isVersusMode) {
                resendPending = false;
            }
        }

        // Continuous rendering must be on so render picks up the turn flags set below.
        if (!Gdx.graphics.isContinuousRendering())
            Gdx.graphics.setContinuousRendering(true);

        // Seats rotate Player1, Player3, Player2, Player4 and back to Player1, and the green light
        // follows. A resendPending left by processPlayedCard becomes the turn flag of the CPU seat
        // that now plays; when it has been cleared, the client's acknowledgement raises that flag
        // instead.
        switch (currentPlayer) {
            case Player1:
                currentPlayer = Player3;
                if (resendPending && !sharedPacket.isVersusMode) {
                    resendPending = false;
                    player3TurnPending = true;
                } else if (handFinished && sharedPacket.isVersusMode) {
                    // Versus mode with a closed trick and the client leading next: triggerClient
                    // asks the client to reset to its own turn, and the server clears its own
                    // table at once.
                    packetMessage.triggerClient = true;
                    handFinished = false;
                    refreshNewHand();
                }
                greenLight.setPosition(cardRegion.getRegionWidth() * 1.25f + cardSpacing, viewportHeight / 2);
                break;
            case Player2:
                currentPlayer = Player4;
                if (resendPending) {
                    resendPending = false;
                    player4TurnPending = true;
                }
                greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.75f + cardSpacing), viewportHeight / 2);
                break;
            case Player3:
                currentPlayer = Player2;
                // Partner-mode match of the case above: the trick closed and the client, as
                // Player2, leads the next one.
                if (handFinished && !sharedPacket.isVersusMode) {
                    packetMessage.triggerClient = true;
                    handFinished = false;
                    refreshNewHand();
                } else if (resendPending && sharedPacket.isVersusMode) {
                    resendPending = false;
                    player2TurnPending = true;
                }
                greenLight.setPosition(viewportWidth / 2 - 12, viewportHeight - cardRegion.getRegionHeight() * 1.25f);
                break;
            case Player4:
                // Player1 is the player on this device, so its turn gets a strong vibration.
                currentPlayer = Player1;
                greenLight.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, cardRegion.getRegionHeight() * 0.5f);
                Vibration.vibrateStrong();
                break;
            default:
                break;
        }

        // Sent once, after the rotation, so the triggerClient flag set above is included; the
        // keep-alive resends it until the peer acknowledges.
        if (packetMessage.gameSituation != Enums.GameSituation.None) {
            sendPacket(buildOutgoingPacket(packetMessage));
            scheduleKeepAlive();
        }
    }

    /**
     * Client side: reports the played card (or acknowledges) and moves the green light to the next player
     */
    public static void resolveRemoteCard(Card card) {
        //put green light
        if (!stage.getActors().contains(greenLight, true)) {
            // Put back in case a stage.clear removed it.
            stage.addActor(greenLight);
        }

        // Client side; currentPlayer is the seat that just played, in local numbering. The local
        // player's own card is reported as ClientPlay with its image name and the keep-alive
        // armed; a card shown for another seat only gets an acknowledgement.
        if (currentPlayer.equals(Player1)) {
            PacketMessage packetMessage = new PacketMessage();
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ClientPlay;
            packetMessage.playerTurn = Player1;
            packetMessage.cardImageName = card.ImageName;
            sendPacket(buildOutgoingPacket(packetMessage));
            scheduleKeepAlive();
        } else {
            PacketMessage packetMessage = new PacketMessage();
            packetMessage.gameSituation = Enums.GameSituation.ClientAcknowledge;
            sendPacket(buildOutgoingPacket(packetMessage));
        }

        Hand lastHand = (Hand) handHistory.get(String.valueOf(handId));
        // Falls back to an empty map when no Hand exists for handId, so both size checks below see
        // 0.
        HashMap<Enums.Players, HandDetail> cardsPlayed = new HashMap<Enums.Players, HandDetail>();
        if (lastHand != null)
            cardsPlayed = lastHand.CardPlayed;
        // With the trick full, or with three cards recorded and the local player the one who
        // played, the light is left where it is and the server's next packet decides the turn.
        if (cardsPlayed.size() == 4) {
            return;
        }
        if (cardsPlayed.size() == 3 && currentPlayer.equals(Player1)) {
            return;
        }
        // Moves the light one seat along the rotation Player1, Player3, Player2, Player4, using
        // the same anchors as updateTurnIndicator. Only the Player4 case hands the turn back to
        // the local player and enables its cards.
        switch (currentPlayer) {
            case Player1:
                disableCardActors();
                greenLight.setPosition(cardRegion.getRegionWidth() * 1.25f + cardSpacing, viewportHeight / 2);
                break;
            case Player2:
                greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.75f + cardSpacing), viewportHeight / 2);
                break;
            case Player3:
                greenLight.setPosition(viewportWidth / 2 - 12, viewportHeight - cardRegion.getRegionHeight() * 1.25f);
                break;
            case Player4:
                currentPlayer = Player1;
                for (Actor actor : stage.getActors()) {
                    if (currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                        actor.setTouchable(Touchable.enabled);
                    }
                }
                greenLight.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, cardRegion.getRegionHeight() * 0.5f);
                Vibration.vibrateStrong();
                break;
            default:
                break;
        }
    }

    /**
     * With continuous rendering off, libgdx renders only on input events or explicit requests, so
     * the screen stays still until a path such as advanceTurn or render turns it back on.
     */
    public static void stopRendering() {
        Gdx.graphics.setContinuousRendering(false);
    }

    /**
     * Client side: shows the card named in the last ServerPlay packet.
     */
    static void playReceivedCard() {
        resolveOpponentCard(receivedPacket.cardImageName);
    }

    /**
     * Server side: plays the card the client reported
     */
    static void applyRemoteCard() {
        // Server side: looks the reported card up by image name in the client seat's hand, Player2
        // in partner mode or Player3 in versus mode. If no name matches, clientCard stays a new
        // blank Card.
        Card leadCard = new Card();
        Card clientCard = new Card();

        Enums.Players seat = !sharedPacket.isVersusMode ? Player2 : Player3;

        for (Card card : ((Player) playerCards.get(seat)).Cards) {
            if (card.ImageName.equals(receivedPacket.cardImageName)) {
                clientCard = card;
                break;
            }
        }

        // The client leads the trick, so its card is also the lead card. handId is raised here and
        // lowered again by processPlayedCard's resetHandPlay before playCard raises it, so the
        // trick ends up with exactly one new id.
        if (cardsPlayedInHand == 0) {
            handId++;
            processPlayedCard(clientCard, null, clientCard, true);
            return;
        }
        // Otherwise the lead card is the trick's CardPosition 1 entry, which advanceTurn passes on
        // to find the trick winner.
        for (Map.Entry<Enums.Players, HandDetail> entry : ((Hand) handHistory.get(String.valueOf(handId))).CardPlayed.entrySet()) {
            if (entry.getValue().CardPosition == 1) {
                leadCard = entry.getValue().Card;
                break;
            }
        }
        processPlayedCard(leadCard, null, clientCard, false);
    }

    /**
     * Adds a request hint for the suit of the card to Player1
     */
    public static void addRequestHint(Card card) {
        // Adds at most one request hint per suit to Player1's hints, creating the list on first
        // use. In versus mode the client sends these hints with every ClientPlay, and the server
        // stores them as Player3's hints.
        Player player = (Player) playerCards.get(Player1);
        if (player.Hints == null) {
            player.Hints = new ArrayList<>();
        }
        switch (card.Type) {
            case Club:
                if (!player.Hints.contains(Enums.Hint.RequestClub)) {
                    player.Hints.add(Enums.Hint.RequestClub);
                }
                break;
            case Diamond:
                if (!player.Hints.contains(Enums.Hint.RequestDiamond)) {
                    player.Hints.add(Enums.Hint.RequestDiamond);
                }
                break;
            case Heart:
                if (!player.Hints.contains(Enums.Hint.RequestHeart)) {
                    player.Hints.add(Enums.Hint.RequestHeart);
                }
                break;
            case Spade:
                if (!player.Hints.contains(Enums.Hint.RequestSpade)) {
                    player.Hints.add(Enums.Hint.RequestSpade);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops continuous rendering and shows a one-button dialog; its result always leaves the game
     * for the lobby after resetting the lobby's state.
     */
    static void showDisconnectDialog(final GameApp game) {
        stopRendering();

        Dialog dialog = new Dialog("", skin, "dialog") {
            @Override
            public float getPrefHeight() {
                // With the glassy skin the dialog gets a fixed preferred height of 150; otherwise
                // it shrinks to its minimum height.
                if (GameState.useGlassySkin) {
                    return 150.0f;
                }
                return getMinHeight();
            }

            @Override
            public void result(Object object) {
                //Exit this game
                WifiLobbyScreen screen = game.wifiLobbyScreen;
                screen.rendered = false;
                screen.resetState();
                game.setScreen(game.wifiLobbyScreen);
            }
        };

        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle textButtonStyle;
        if (GameState.useGlassySkin) {
            textButtonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
            dialog.toFront();
        } else {
            textButtonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }

        dialog.text(GameState.bundle.format("player_disconnect"), labelStyle);
        dialog.button("ok", Boolean.TRUE, textButtonStyle);

        dialog.setName("PlayerDisconnectDialog");
        dialog.show(stage);
    }

    /**
     * Clears a closed trick from the table. The counter is reset only when the trick really holds
     * four cards, and nothing is removed while the history is empty.
     */
    public static void refreshNewHand() {
        try {
            if (cardsPlayedInHand == 4) {
                cardsPlayedInHand = 0;
                updateScoreLabels();
            }

            if (handHistory.size() == 0)
                return;

            // Player1's entry in the trick names the local card actor to remove; a trick without
            // that entry throws here, and the catch below leaves the table as it was.
            HandDetail p1Card = ((Hand) handHistory.get(String.valueOf(handId))).CardPlayed.get(Player1);

            ArrayList<Actor> cardActors = new ArrayList<Actor>();
            for (Actor actor : stage.getActors()) {
                // Re-enables the local cards when it is the local player's turn.
                if (currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                    actor.setTouchable(Touchable.enabled);
                }
                // Opponent cards are matched by their exact seat name and the local one by
                // "Player1" plus its image name, ignoring case; card backs named spriteP2_ and so
                // on never match.
                if (actor.getName().toLowerCase().equals(Player2.name().toLowerCase())
                        || actor.getName().toLowerCase().equals(Player1.name().concat(p1Card.Card.ImageName).toLowerCase())
                        || actor.getName().toLowerCase().equals(Player3.name().toLowerCase())
                        || actor.getName().toLowerCase().equals(Player4.name().toLowerCase())) {
                    cardActors.add(actor);
                }
            }

            // Removal runs in a second loop so the stage's actor array is not changed while it is
            // being iterated.
            for (Actor actor : cardActors)
                stage.getActors().removeValue(actor, true);

            CardActor2 cardActor2 = null;
            // The played card's actor also leaves handActors, found by card Id, so later
            // re-layouts of the hand skip it.
            for (CardActor2 handActor : (ArrayList<CardActor2>) handActors) {
                if (handActor.card.Id.equals(p1Card.Card.Id)) {
                    cardActor2 = handActor;
                }
            }

            if (cardActor2 != null)
                handActors.remove(cardActor2);
        } catch (Exception ex) {
            // Errors are logged only in debug mode and never rethrown, so a failed refresh leaves
            // the game running.
            if (debugMode) {
                GameState.appendLog("RefreshNewHand" + ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Client version of refreshNewHand. The history comes from the server in server seat
     * numbering, so the local card is the Player2 entry in partner mode and the Player3 entry in
     * versus mode. The trick is addressed by history size: with keys "1" to "5", newHand false
     * reads "5" and true reads "4". Score labels are refreshed first, even when the history is
     * empty.
     */
    public static void refreshPlayedHand(boolean newHand) {
        try {
            int index = newHand ? handHistory.size() - 1 : handHistory.size();
            updateScoreLabels();

            if (handHistory.size() == 0)
                return;

            Enums.Players clientPlayer = !sharedPacket.isVersusMode ? Player2 : Player3;
            HandDetail clientCard = ((Hand) handHistory.get(String.valueOf(index))).CardPlayed.get(clientPlayer);

            ArrayList<Actor> cardActors = new ArrayList<Actor>();
            for (Actor actor : stage.getActors()) {
                if (currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                    actor.setTouchable(Touchable.enabled);
                }
                if (actor.getName().toLowerCase().equals(Player2.name().toLowerCase())
                        || actor.getName().toLowerCase().equals(Player1.name().concat(clientCard.Card.ImageName).toLowerCase())
                        || actor.getName().toLowerCase().equals(Player3.name().toLowerCase())
                        || actor.getName().toLowerCase().equals(Player4.name().toLowerCase())) {
                    cardActors.add(actor);
                }
            }

            for (Actor actor : cardActors)
                stage.getActors().removeValue(actor, true);

            CardActor2 cardActor2 = null;
            for (CardActor2 handActor : (ArrayList<CardActor2>) handActors) {
                if (handActor.card.Id.equals(clientCard.Card.Id)) {
                    cardActor2 = handActor;
                    break;
                }
            }

            if (cardActor2 != null)
                handActors.remove(cardActor2);
        } catch (Exception ex) {
            if (debugMode) {
                GameState.appendLog("RefreshNewHand" + ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Clears the board and the per-match collections for a new deal while keeping gameStat.
     * playerCards is cleared in place, so every holder of the same map, such as
     * CpuPlayer.playerMap after saveGameState, sees it empty too; resetGame replaces it instead.
     */
    public static void resetMatchState() {
        try {
            stage.clear();
            handHistory = new HashMap<String, Hand>();
            trumpType = null;

            handActors = new ArrayList<CardActor2>();
            player2Sprites = new ArrayList<CardImage>();
            player3Sprites = new ArrayList<CardImage>();
            player4Sprites = new ArrayList<CardImage>();

            handId = 0;
            cardsPlayedInHand = 0;

            playerCards.clear();
            if (fiveCards != null)
                fiveCards.clear();
        } catch (Exception ex) {
            if (debugMode) {
                GameState.appendLog("RefreshNewMatchGame" + ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Passes the highest or lowest rank of a played card's suit on to the next card of that suit
     */
    public static void markRankedCard(Card playedCard) {
        // Collects every card of the played card's suit still held in any hand, orders them with
        // GameState.sortByStrength and marks the last one HighestRank or the first one LowestRank.
        // A card carrying both marks passes on only the highest one; when no card of the suit is
        // left, nothing is marked.
        ArrayList<Card> sameSuit = new ArrayList<Card>();

        if (playedCard.HighestRank) {
            for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
                for (Card card : entry.getValue().Cards) {
                    if (card.Type.equals(playedCard.Type)) {
                        sameSuit.add(card);
                    }
                }
            }

            if (sameSuit.size() > 0) {
                GameState.sortByStrength(sameSuit);
                sameSuit.get(sameSuit.size() - 1).HighestRank = true;
            }
        } else if (playedCard.LowestRank) {
            for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
                for (Card card : entry.getValue().Cards) {
                    if (card.Type.equals(playedCard.Type)) {
                        sameSuit.add(card);
                    }
                }
            }

            if (sameSuit.size() > 0) {
                GameState.sortByStrength(sameSuit);
                sameSuit.get(0).LowestRank = true;
            }
        }
    }

    /*
    Remove Card
     */
    public static ArrayList removeCardById(ArrayList cards, Card cardToRemove) {
        // Removes the first card whose Id matches and returns the same list object. The break is
        // required: continuing a for-each loop after removing from its list throws
        // ConcurrentModificationException. With no match the list comes back unchanged.
        for (Card card : (ArrayList<Card>) cards) {
            if (card.Id.equals(cardToRemove.Id)) {
                cards.remove(card);
                break;
            }
        }

        return cards;
    }

    public static void repositionCardsExcept(CardActor2 exceptCardActor) {
        // Lays Player1's card actors out again from a start computed for the current hand size,
        // one cardSpacing apart, skipping the actor with the excepted name, and drops every other
        // card back to y 0 with its raised and bounce state cleared.
        int x = GameState.computeCardStartX(cardRegion, ((Player) playerCards.get(Player1)).Cards.size(), cardSpacing, MultiPlayer);

        for (CardActor2 actor : (ArrayList<CardActor2>) handActors) {
            if (actor.getName().equals(exceptCardActor.getName())) {
                continue;
            }
            actor.setPosition(x, 0.0f);
            actor.raised = false;
            actor.pendingBounce = false;
            x += cardSpacing;
        }
    }

    public static void resetCardPositions(CardActor2 keptCard) {
        // Drops every Player1 card except keptCard back to y 0 without moving it sideways,
        // clearing raised and bounce state; with null, every card is reset.
        for (CardActor2 actor : (ArrayList<CardActor2>) handActors) {
            if (keptCard != null && actor.getName().equals(keptCard.getName())) {
                continue;
            }
            actor.setPosition(actor.getX(), 0.0f);
            actor.raised = false;
            actor.pendingBounce = false;
        }
    }

    /**
     * Re-centres a seat's remaining backs after one has been removed, half a cardSpacing apart: a
     * row at player2SpriteY for Player2, a column at x cardSpacing for Player3 and a column at
     * player4SpriteX for Player4.
     */
    public static void repositionOpponentSprites(Enums.Players seat) {
        int startX, startY;
        switch (seat) {
            case Player2:
                startX = GameState.computeCardStartX(cardRegion, player2Sprites.size(), cardSpacing / 2, MultiPlayer);
                for (int i = 0; i < player2Sprites.size(); i++) {
                    ((CardImage) player2Sprites.get(i)).setPosition(startX, player2SpriteY);
                    startX += cardSpacing / 2;
                }
                break;
            case Player3:
                startY = GameState.computeCardStartY(cardRegion, player3Sprites.size(), cardSpacing / 2, MultiPlayer);
                for (int i = 0; i < player3Sprites.size(); i++) {
                    ((CardImage) player3Sprites.get(i)).setPosition(cardSpacing, startY);
                    startY += cardSpacing / 2;
                }
                break;
            case Player4:
                startY = GameState.computeCardStartY(cardRegion, player4Sprites.size(), cardSpacing / 2, MultiPlayer);
                for (int i = 0; i < player4Sprites.size(); i++) {
                    ((CardImage) player4Sprites.get(i)).setPosition(player4SpriteX, startY);
                    startY += cardSpacing / 2;
                }
                break;
            default:
                break;
        }
    }

    public static void reportMultiplayerAnalytics() {
        // Sends a flat map of string values to the game's analytics hook; playerCount is the
        // string "2".
        HashMap data = new HashMap<>();

        data.put("gameMode", Enums.Mode.MultiPlayer.toString());
        data.put("username", GameState.getGmsUsername());
        data.put("category", Enums.AnalyticCategory.GamePlay.toString());
        data.put("playerCount", "2");

        game.trackAnalytics(data);
    }

    static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sends a packet through the connection handler on the next timer tick.
     * Will only send if GameSituation is not none.
     */
    public static void sendPacket(final PacketMessage packetMessage) {
        // A None packet is dropped before lastSentPacket is updated, so the keep-alive keeps
        // resending the last real packet.
        if (packetMessage.gameSituation.equals(Enums.GameSituation.None))
            return;

        // Stored before the deferred send runs, so a keep-alive firing in between repeats this
        // packet.
        lastSentPacket = packetMessage;
        final GameApp.ConnectionHandler handler = connection;
        // Sending is deferred to a timer tick instead of happening inline. The handler then runs
        // on the libgdx timer thread after the current game logic returns; the one-task timer
        // then stops, which drops it from the timer thread.
        final Timer sendTimer = new Timer();
        sendTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                handler.sendMessage(packetMessage, Enums.DeviceStatus.Connected);
                sendTimer.stop();
            }
        }, 0.0f);
    }

    /*
    When turn is restored to the logged in player, drawables should be set and rendered if not rendering
     */
    public static void restoreTurn() {
        // Brings the table in line with currentPlayer: on the local turn Player1's cards become
        // touchable, the light moves to the bottom-right anchor and the device vibrates; on any
        // other seat every actor but the light and the pause and refresh buttons is disabled and
        // the light moves to that seat.
        switch (currentPlayer) {
            case Player1:
                currentPlayer = Player1;
                for (Actor actor : stage.getActors()) {
                    if (currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                        actor.setTouchable(Touchable.enabled);
                    }
                }

                greenLight.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, cardRegion.getRegionHeight() * 0.5f);
                Vibration.vibrateStrong();
                break;
            case Player2:
                disableCardActors();
                greenLight.setPosition(viewportWidth / 2, viewportHeight - cardRegion.getRegionHeight() * 1.25f);
                break;
            case Player3:
                disableCardActors();
                greenLight.setPosition(cardRegion.getRegionWidth() * 1.25f + cardSpacing, viewportHeight / 2);
                break;
            case Player4:
                disableCardActors();
                greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.75f + cardSpacing), viewportHeight / 2);
                break;
            default:
                break;
        }
    }

    /**
     * Light anchors: bottom right for Player1, top centre for Player2, left middle for Player3 and
     * right middle for Player4, next to where each seat's card backs are laid out. Only the local
     * turn vibrates.
     */
    public static void updateTurnIndicator() {
        if (currentPlayer.equals(Player1)) {
            greenLight.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, cardRegion.getRegionHeight() * 0.5f);
            Vibration.vibrateStrong();
        } else if (currentPlayer.equals(Player2)) {
            greenLight.setPosition(viewportWidth / 2 - 12, viewportHeight - cardRegion.getRegionHeight() * 1.25f);
        } else if (currentPlayer.equals(Player3)) {
            greenLight.setPosition(cardRegion.getRegionWidth() * 1.25f + cardSpacing, viewportHeight / 2);
        } else if (currentPlayer.equals(Player4)) {
            greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.75f + cardSpacing), viewportHeight / 2);
        }

        if (!stage.getActors().contains(greenLight, true)) {
            stage.addActor(greenLight);
        }
    }

    /**
     * Checks whether the raised Player1 cards together with the given card form a valid exchange selection
     * and updates which cards stay touchable. On success the selection is copied to exchangeCards.
     */
    public static boolean isExchangeReady(CardActor2 card) {
        // This device's team: Team1, but Team2 for the client in versus mode (the server's Player3).
        Enums.Team ownTeam = sharedPacket.isVersusMode && sharedPacket.currentHostType.equals(Client) ? Team2 : Team1;
        // Suit counts of Player1's whole hand, used when this device's team won to stop a
        // selection that would take every card of a suit.
        int clubCount = 0, diamondCount = 0, heartCount = 0, spadeCount = 0;
        for (Card handCard : ((Player) playerCards.get(Player1)).Cards) {
            switch (handCard.Type) {
                case Club:
                    clubCount++;
                    break;
                case Diamond:
                    diamondCount++;
                    break;
                case Heart:
                    heartCount++;
                    break;
                case Spade:
                    spadeCount++;
                    break;
                default:
                    break;
            }
        }

        ArrayList<Actor> cardActors = new ArrayList<Actor>();
        int raisedClubs = 0, raisedDiamonds = 0, raisedHearts = 0, raisedSpades = 0;
        Enums.CardType lockedClub = null, lockedDiamond = null, lockedHeart = null, lockedSpade = null;
        // A Player1 card counts as raised once its y reaches half the card height, rounded.
        for (Actor actor : stage.getActors()) {
            //raised Player1 cards
            if (actor.getName().contains(Player1.name())
                    && actor.getY() >= Math.round(cardRegion.getRegionHeight() * 0.5f)) {
                cardActors.add(actor);
                // Locks apply only when this device's team won. Example: holding two clubs with
                // one raised locks clubs, so the other club is disabled below; in an IsFiftyTwo
                // match three clubs lock once two are raised.
                if (gameStat.TeamWinning.equals(ownTeam)) {
                    switch (((CardActor2) actor).card.Type) {
                        case Club:
                            raisedClubs++;
                            if ((clubCount == 2 && raisedClubs == 1) || (gameStat.IsFiftyTwo && clubCount == 3 && raisedClubs == 2)) {
                                lockedClub = Enums.CardType.Club;
                            }
                            break;
                        case Diamond:
                            raisedDiamonds++;
                            if ((diamondCount == 2 && raisedDiamonds == 1) || (gameStat.IsFiftyTwo && diamondCount == 3 && raisedDiamonds == 2)) {
                                lockedDiamond = Enums.CardType.Diamond;
                            }
                            break;
                        case Heart:
                            raisedHearts++;
                            if ((heartCount == 2 && raisedHearts == 1) || (gameStat.IsFiftyTwo && heartCount == 3 && raisedHearts == 2)) {
                                lockedHeart = Enums.CardType.Heart;
                            }
                            break;
                        case Spade:
                            raisedSpades++;
                            if ((spadeCount == 2 && raisedSpades == 1) || (gameStat.IsFiftyTwo && spadeCount == 3 && raisedSpades == 2)) {
                                lockedSpade = Enums.CardType.Spade;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (gameStat.TeamWinning.equals(ownTeam)) {
            boolean alreadyRaised;
            // A tap on a card not yet raised counts as raising it, so the lock is judged on the
            // count after the tap. A tap on a raised card lowers it: every lock is lifted and
            // cards of its suit become touchable again.
            if (!cardActors.contains(card)) {
                switch (card.card.Type) {
                    case Club: {
                        int raisedAfter = raisedClubs + 1;
                        if ((clubCount == 2 && raisedAfter == 1) || (gameStat.IsFiftyTwo && clubCount == 3 && raisedAfter == 2)) {
                            lockedClub = Enums.CardType.Club;
                        }
                        break;
                    }
                    case Diamond: {
                        int raisedAfter = raisedDiamonds + 1;
                        if ((diamondCount == 2 && raisedAfter == 1) || (gameStat.IsFiftyTwo && diamondCount == 3 && raisedAfter == 2)) {
                            lockedDiamond = Enums.CardType.Diamond;
                        }
                        break;
                    }
                    case Heart: {
                        int raisedAfter = raisedHearts + 1;
                        if ((heartCount == 2 && raisedAfter == 1) || (gameStat.IsFiftyTwo && heartCount == 3 && raisedAfter == 2)) {
                            lockedHeart = Enums.CardType.Heart;
                        }
                        break;
                    }
                    case Spade: {
                        int raisedAfter = raisedSpades + 1;
                        if ((spadeCount == 2 && raisedAfter == 1) || (gameStat.IsFiftyTwo && spadeCount == 3 && raisedAfter == 2)) {
                            lockedSpade = Enums.CardType.Spade;
                        }
                        break;
                    }
                    default:
                        break;
                }
                alreadyRaised = false;
            } else {
                alreadyRaised = true;
                lockedDiamond = null;
                lockedClub = null;
                lockedHeart = null;
                lockedSpade = null;
            }

            // A Player1 card is disabled only when its suit is locked, it shares the tapped card's
            // suit and it is not the tapped card; every other card keeps its touch state, apart
            // from same-suit cards re-enabled after a lowering tap.
            for (Actor actor : stage.getActors()) {
                if (actor.getName().contains(Player1.name())) {
                    CardActor2 cardActor2 = (CardActor2) actor;
                    if ((!cardActor2.card.Type.equals(lockedSpade) && !cardActor2.card.Type.equals(lockedDiamond)
                            && !cardActor2.card.Type.equals(lockedClub) && !cardActor2.card.Type.equals(lockedHeart))
                            || actor == card || !cardActor2.card.Type.equals(card.card.Type)) {
                        if (alreadyRaised && cardActor2.card.Type.equals(card.card.Type)) {
                            actor.setTouchable(Touchable.enabled);
                        }
                        continue;
                    }
                    actor.setTouchable(Touchable.disabled);
                }
            }
        }

        // Ready only when this tap completes the selection: in an IsSeven match one raised card
        // plus a new one makes 2, in an IsFiftyTwo match two plus a new one makes 3. A tap on an
        // already raised card is never ready, and gameStat with a set TeamWinning is expected
        // throughout.
        int countLimit;
        boolean ready;
        if (gameStat != null && gameStat.IsSeven && cardActors.size() == 1) {
            ready = !cardActors.contains(card);
            countLimit = 2;
        } else if (gameStat != null && gameStat.IsFiftyTwo && cardActors.size() == 2) {
            ready = !cardActors.contains(card);
            countLimit = 3;
        } else {
            ready = false;
            countLimit = 0;
        }

        if (ready) {
            cardActors.add(card);
            // When the other team won, Player1 must give troop cards first, then highest-ranked
            // cards, up to the limit. For example, with a limit of 2 and only one troop in hand,
            // the selection must hold that troop plus one ranked card.
            if (!gameStat.TeamWinning.equals(ownTeam)) {
                // Counting here treats the heart card of strength one as a ranked card, never as a
                // troop, both in the hand and in the selection.
                int troopsHeld = 0, ranksHeld = 0;
                for (Card c : ((Player) playerCards.get(Player1)).Cards) {
                    if (c.Troop && !GameState.isHeartStrengthOne(c)) {
                        troopsHeld++;
                    }
                    if (!c.Troop && c.HighestRank) {
                        ranksHeld++;
                    }
                    if (GameState.isHeartStrengthOne(c)) {
                        ranksHeld++;
                    }
                }

                int troopsChosen = 0, ranksChosen = 0;
                for (Actor thisActor : cardActors) {
                    Card selected = ((CardActor2) thisActor).card;
                    if (selected.Troop && !GameState.isHeartStrengthOne(selected)) {
                        troopsChosen++;
                    }
                    if (!selected.Troop && selected.HighestRank) {
                        ranksChosen++;
                    }
                    if (GameState.isHeartStrengthOne(selected)) {
                        ranksChosen++;
                    }
                }
                // Worked case: limit 3 with one troop and one ranked card held. The second rule
                // demands that one troop; the third does not apply since 1 + 1 < 3, so the last
                // card is free. With two troops and one rank held, troops plus ranks chosen must
                // be exactly 3. A rejected selection returns false and leaves exchangeCards as it
                // was.
                if (troopsHeld >= countLimit && troopsChosen < countLimit)
                    return false;
                if (troopsHeld < countLimit && troopsChosen != troopsHeld)
                    return false;
                if (troopsHeld < countLimit && troopsHeld + ranksHeld >= countLimit
                        && countLimit != troopsChosen + ranksChosen)
                    return false;
            }

            // The selection is stored as copies, so later flag changes on the hand's cards leave
            // it unchanged.
            if (exchangeCards == null)
                exchangeCards = new ArrayList<Card>();
            else
                exchangeCards.clear();
            for (Actor cardActor : cardActors) {
                exchangeCards.add(copyCard(((CardActor2) cardActor).card));
            }
        }
        return ready;
    }

    /**
     * CpuPlayer works on static fields, so the whole game state is copied in before each AI move.
     * The maps, gameStat and the history go in as references, so any change CpuPlayer makes to
     * them is seen here; only the two troop flags are copied back afterwards by restoreSavedFlags.
     */
    public static void saveGameState(Enums.Players nextPlayer) {
        CpuPlayer.gameMode = Enums.Mode.MultiPlayer;
        CpuPlayer.localPlayer = nextPlayer;
        CpuPlayer.playerMap = playerCards;
        CpuPlayer.trickStage = cardsPlayedInHand;
        CpuPlayer.handNumber = handId;
        CpuPlayer.leadPlayer = troopOwner;
        CpuPlayer.logEnabled = cpuLogEnabled;
        CpuPlayer.finalHand = heartOneWon;
        CpuPlayer.gameStat = gameStat;
        CpuPlayer.errorLogging = debugMode;
        CpuPlayer.handMap = handHistory;
        CpuPlayer.team1HasTroop = team1HasTroop;
        CpuPlayer.team2HasTroop = team2HasTroop;
        CpuPlayer.trumpType = trumpType;
    }

    /*
    Stats Data
    */
    public static void updateScoreLabels() {
        // The group is made once near the top right, and its two labels are rebuilt on every call.
        if (scoreGroup == null) {
            scoreGroup = new VerticalGroup();
            scoreGroup.setName("verticalGroup");
            scoreGroup.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, viewportHeight - cardRegion.getRegionHeight() / 2);
        } else
            scoreGroup.clear();

        String handScoreText, matchScoreText;
        // The versus client is Team2 in the server's numbering, so it shows the scores swapped to
        // put its own team first: Team1 3 and Team2 5 appear as 5 then 3.
        if (!sharedPacket.isVersusMode || sharedPacket.currentHostType.equals(Server)) {
            handScoreText = GameState.bundle.format("hand_score", String.valueOf(gameStat.Team1HandScore), String.valueOf(gameStat.Team2HandScore));
            matchScoreText = GameState.bundle.format("match_score", String.valueOf(gameStat.Team1MatchScore), String.valueOf(gameStat.Team2MatchScore));
        } else {
            handScoreText = GameState.bundle.format("hand_score", String.valueOf(gameStat.Team2HandScore), String.valueOf(gameStat.Team1HandScore));
            matchScoreText = GameState.bundle.format("match_score", String.valueOf(gameStat.Team2MatchScore), String.valueOf(gameStat.Team1MatchScore));
        }

        Label handScore = new Label(handScoreText, skin);
        handScore.setAlignment(Align.center);
        handScore.setName("lblHandScore");
        Label matchScore = new Label(matchScoreText, skin);
        matchScore.setAlignment(Align.center);
        matchScore.setName("lblMatchScore");

        scoreGroup.addActor(handScore);
        scoreGroup.addActor(matchScore);

        scoreGroup.pack();

        // stage.clear drops the group, so it is added back whenever it is missing.
        if (!stage.getActors().contains(scoreGroup, true)) {
            stage.addActor(scoreGroup);
        }
    }

    /**
     * Field-by-field copy of seven card fields into a new object, so flags set later on the copy
     * or on the original do not reach the other.
     */
    public static Card copyCard(Card fromCard) {
        Card card = new Card();

        card.Type = fromCard.Type;
        card.Strength = fromCard.Strength;
        card.Troop = fromCard.Troop;
        card.HighestRank = fromCard.HighestRank;
        card.LowestRank = fromCard.LowestRank;
        card.Id = fromCard.Id;
        card.ImageName = fromCard.ImageName;

        return card;
    }

    /*
    Shows the trump suit logo next to the player that owns the troop
    */
    public static void showTrumpLogo(Enums.Players seat, Enums.CardType cardType) {
        // Shows the trump suit icon beside a seat, using the shared actor from cardTypeIcons; with
        // no icon for the suit nothing changes.
        CardImage cardImage = (CardImage) cardTypeIcons.get(cardType);
        if (cardImage == null)
            return;

        // Removes the first actor whose name contains "logo", so only one trump icon stays on the
        // table.
        for (Actor actor : stage.getActors()) {
            if (actor.getName().contains("logo")) {
                actor.remove();
                break;
            }
        }

        // The side seats place the icon 33 units below their light anchor; Player1 and Player2 use
        // anchors of their own near the bottom right and the top.
        switch (seat) {
            case Player1:
                cardImage.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2, cardRegion.getRegionHeight() * 0.15f);
                break;
            case Player2:
                cardImage.setPosition(viewportWidth - cardRegion.getRegionWidth() * 2.5f, viewportHeight - cardRegion.getRegionHeight() * 0.5f);
                break;
            case Player3:
                cardImage.setPosition(cardRegion.getRegionWidth() * 1.25f + cardSpacing, (viewportHeight / 2) - 33);
                break;
            case Player4:
                cardImage.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.75f + cardSpacing), (viewportHeight / 2) - 33);
                break;
            default:
                break;
        }

        stage.addActor(cardImage);
    }

    /*
   Dialogs Data
    */
    static void removePauseUi() {
        // Undoes showWaitDialog in the mode usePauseLabel selects: removes the first actor whose
        // name contains the wait label's name, or the dialog if one was ever created.
        if (usePauseLabel) {
            for (Actor actor : stage.getActors()) {
                if (actor.getName().contains(reconnectLabel.getName())) {
                    actor.remove();
                    break;
                }
            }
            return;
        }
        if (pauseDialog == null) {
            return;
        }
        pauseDialog.remove();
    }

    /**
     * Prepares Player1's cards for the exchange after a seven or fiftyTwo match and shows the exchange warning
     *
     * @return true if a seven or fiftyTwo match has occurred
     */
    public static boolean checkMatchOver() {
        // The forced path replaces gameStat with a fresh Team1 IsSeven result and turns input off
        // before the checks below.
        if (forceSevenWin) {
            gameStat = new GameStat();
            gameStat.TeamWinning = Team1;
            if (gameStat.TeamWinning.equals(Team2)) {
                currentPlayer = Player4;
            }
            gameStat.IsFiftyTwo = false;
            gameStat.IsSeven = true;

            inputEnabled = false;
        }

        if (gameStat != null) {
            boolean isTeam2;
            // In partner mode the host is always on Team1. In versus mode this device's team (the
            // server's Team1, the client's Team2, whatever the lobby's team labels) is compared
            // with the winner to choose between giving cards and receiving them.
            if (!sharedPacket.isVersusMode) {
                // The winning side goes through updateSuitPlayability, which only guards single
                // cards of a suit; the losing side goes through disableIneligibleCards, which
                // restricts it to troops and ranked cards.
                if (gameStat.TeamWinning.equals(Team1) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                    updateSuitPlayability();
                    isTeam2 = false;
                } else if (gameStat.TeamWinning.equals(Team2) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                    disableIneligibleCards();
                    isTeam2 = true;
                } else {
                    isTeam2 = false;
                }
            } else if (gameStat.IsSeven || gameStat.IsFiftyTwo) {
                if (!(sharedPacket.currentHostType.equals(Server) ? Team1 : Team2).equals(gameStat.TeamWinning)) {
                    disableIneligibleCards();
                    isTeam2 = true;
                } else {
                    updateSuitPlayability();
                    isTeam2 = false;
                }
            } else {
                isTeam2 = false;
            }
            // isTeam2 tells the warning dialog whether this device's team lost. Returning true
            // makes render skip the labels and card backs, leaving the exchange board alone.
            if (gameStat.IsSeven) {
                GameDialogs.showExchangeWarning(stage, true, isTeam2, trumpType, MultiPlayer, "");
                return true;
            }
            if (gameStat.IsFiftyTwo) {
                GameDialogs.showExchangeWarning(stage, false, isTeam2, trumpType, MultiPlayer, "");
                return true;
            }
        }

        return false;
    }

    /**
     * Play server/client CPU moves and allow the stage to update
     */
    public static void playAiTurn(Enums.Players nextPlayer) {
        // The order matters: state goes into CpuPlayer, the CPU plays for nextPlayer, and the
        // troop flags are read back.
        saveGameState(nextPlayer);
        CpuPlayer.playCpuTurn();
        restoreSavedFlags();
    }

    /**
     * Shows the wait label or the wait dialog
     */
    public static void showWaitDialog() {
        // Label mode also disables every card so nothing can be played while waiting; dialog mode
        // leaves touch states as they are.
        if (usePauseLabel) {
            if (!stage.getActors().contains(reconnectLabel, true)) {
                stage.addActor(reconnectLabel);
            }
            disableCardActors();
            return;
        }
        pauseDialog = new Dialog("", skin, "dialog");
        pauseDialog.setName("pauseDialog");
        pauseDialog.text(GameState.bundle.format("please_wait"));
        pauseDialog.show(stage);
    }

    /*
    Picks the trump suit from the five cards: the highest ranked card, else the strongest card above nine
     */
    public static void determineTrumpType() {
        // The first HighestRank card decides at once; otherwise the strongest card above 9 wins,
        // the earliest one on a tie. Example: strengths 4, 11 and 13 with no mark give the suit of
        // the 13. With no qualifying card, trumpType is the Type of a new Card.
        Card trump = new Card();
        int maxStrength = 0;
        for (Card card : (ArrayList<Card>) fiveCards) {
            int strength = card.Strength;
            if (card.HighestRank) {
                trump = card;
                break;
            }
            if (strength > 9 && strength > maxStrength) {
                trump = card;
                maxStrength = strength;
            }
        }

        trumpType = trump.Type;
    }

    public static void cancelTimers() {
        // Clears the global Timer instance that Timer.schedule uses, which stops the keep-alive;
        // tasks on the separate new Timer() objects used elsewhere keep running.
        Timer.instance().clear();
    }

    /**
     * Play server/client CPU moves and allow the stage to update
     */
    public static void playAiTurnAfterReset(Enums.Players nextPlayerTurn) {
        // Same as playAiTurn but through CpuPlayer.playCpuStart; render uses it when a CPU seat
        // leads a fresh trick, and ResumeGame when it restarts a CPU turn.
        saveGameState(nextPlayerTurn);
        CpuPlayer.playCpuStart();
        restoreSavedFlags();
    }

    /**
     * Toggles the connect button visibility
     */
    public static void toggleConnectButton() {
        // Showing also resets the button's text, size and position and adds it if it is not on the
        // stage; hiding keeps it on the stage but invisible and untouchable.
        if (!connectButton.isVisible()) {
            connectButton.setText(GameState.bundle.get("connect"));
            connectButton.setPosition(10.0f, 70.0f);
            connectButton.setWidth(120.0f);
            connectButton.setVisible(true);
            connectButton.setTouchable(Touchable.enabled);
            connectButton.setName("btnConnect");

            if (!stage.getActors().contains(connectButton, false)) {
                stage.addActor(connectButton);
            }
        } else {
            connectButton.setVisible(false);
            connectButton.setTouchable(Touchable.disabled);
        }
    }

    /*
    Create outgoing packet before sending over the wire
     */
    public static PacketMessage buildOutgoingPacket(PacketMessage outGamePlayMessage) {
        // Builds a fresh packet carrying only what the peer needs for this situation; the
        // addresses always travel. A null situation becomes None and any situation not listed
        // leaves None, which sendPacket drops. The NewMatch and ServerStartPlay branches also put
        // up the wait UI.
        if (outGamePlayMessage.gameSituation == null) {
            outGamePlayMessage.gameSituation = Enums.GameSituation.None;
        }

        PacketMessage outPlayMessage = new PacketMessage();
        outPlayMessage.gameSituation = Enums.GameSituation.None;

        Enums.HostType hostType = sharedPacket.currentHostType;
        outPlayMessage.serverIP = sharedPacket.serverIP;
        outPlayMessage.clientIP = sharedPacket.clientIP;
        if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.NewMatch)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            // The deal goes out as the live playerCards map, not a copy.
            outPlayMessage.deckCard = playerCards;
            outPlayMessage.troopType = trumpType;
            outPlayMessage.currentHostType = hostType;

            outPlayMessage.playerTurn = outGamePlayMessage.playerTurn;
            outPlayMessage.playerTroop = outGamePlayMessage.playerTroop;

            outPlayMessage.gameStat = gameStat;
            outPlayMessage.newMatch = true;

            showWaitDialog();
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ServerStartPlay)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            outPlayMessage.deckCard = playerCards;
            outPlayMessage.troopType = trumpType;
            outPlayMessage.currentHostType = hostType;

            outPlayMessage.playerTurn = outGamePlayMessage.playerTurn;
            outPlayMessage.playerTroop = outGamePlayMessage.playerTroop;

            outPlayMessage.nicknameList = sharedPacket.nicknameList;
            outPlayMessage.gameStat = null;

            // Only the start-of-play packet carries versus mode, nicknames and the device address
            // that the client's reconnect path uses.
            outPlayMessage.isVersusMode = sharedPacket.isVersusMode;
            outPlayMessage.deviceAddress = sharedPacket.deviceAddress;

            showWaitDialog();
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ServerPlay)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            outPlayMessage.cardImageName = outGamePlayMessage.cardImageName;

            outPlayMessage.playerTurn = outGamePlayMessage.playerTurn;//Turn that just played
            outPlayMessage.nextPlayerTurn = outGamePlayMessage.nextPlayerTurn;//Next player to play, hand winner

            outPlayMessage.newHand = outGamePlayMessage.newHand;
            outPlayMessage.newMatch = outGamePlayMessage.newMatch;

            outPlayMessage.currentHostType = hostType;

            // Each ServerPlay carries the whole history and the scores, so the client rebuilds its
            // state from the latest packet alone.
            outPlayMessage.gameStat = gameStat;
            outPlayMessage.handPlayed = handHistory;

            outPlayMessage.triggerClient = outGamePlayMessage.triggerClient;
            outPlayMessage.clientPlayLast = outGamePlayMessage.clientPlayLast;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ClientPlay)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;

            outPlayMessage.cardImageName = outGamePlayMessage.cardImageName;
            outPlayMessage.playerTurn = outGamePlayMessage.playerTurn;
            outPlayMessage.currentHostType = hostType;

            if (sharedPacket.isVersusMode) {
                // In versus mode the client's request hints travel with its card.
                outPlayMessage.player1Hint = ((Player) playerCards.get(Player1)).Hints;
            }
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ClientStartPlay)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            outPlayMessage.currentHostType = hostType;

            // Troop owner and turn are the client's seat in server numbering.
            if (!sharedPacket.isVersusMode) {
                outPlayMessage.playerTroop = outPlayMessage.playerTurn = Player2;
            } else {
                outPlayMessage.playerTroop = outPlayMessage.playerTurn = Player3;
            }

            outPlayMessage.fiveCard = fiveCards;
            outPlayMessage.newMatch = true;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ClientSelectTroop)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            outPlayMessage.currentHostType = hostType;
            outPlayMessage.troopType = outGamePlayMessage.troopType;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.NewHand)) {
            outPlayMessage.gameSituation = outGamePlayMessage.gameSituation;
            outPlayMessage.currentHostType = hostType;

            outPlayMessage.nextPlayerTurn = outGamePlayMessage.nextPlayerTurn;
            outPlayMessage.gameStat = gameStat;
            outPlayMessage.handPlayed = handHistory;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ResumeGame)) {
            outPlayMessage.gameSituation = Enums.GameSituation.ResumeGame;
            outPlayMessage.currentHostType = hostType;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ClientAcknowledge)) {
            outPlayMessage.gameSituation = Enums.GameSituation.ClientAcknowledge;
            outPlayMessage.currentHostType = hostType;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ServerAcknowledge)) {
            outPlayMessage.gameSituation = Enums.GameSituation.ServerAcknowledge;
            outPlayMessage.currentHostType = hostType;

            outPlayMessage.handPlayed = handHistory;
        } else if (outGamePlayMessage.gameSituation.equals(Enums.GameSituation.ClientExchangeCard)) {
            outPlayMessage.gameSituation = Enums.GameSituation.ClientExchangeCard;
            outPlayMessage.currentHostType = hostType;

            // The exchange selection travels in the fiveCard field.
            outPlayMessage.fiveCard = outGamePlayMessage.fiveCard;
        }

        return outPlayMessage;
    }

    /**
     * Resends the last packet every 10 seconds (two repeats) and shows the disconnect dialog on the third try
     */
    static void scheduleKeepAlive() {
        // libgdx runs the task first after 10 seconds and then repeats it twice, 10 seconds apart.
        // keepAliveCount is only reset by an acknowledgement, so starting from 0 the runs count 1,
        // 2 and 3, and the third opens the disconnect dialog. Each call schedules another task on
        // the global timer, and cancelTimers removes them all.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                sendPacket(lastSentPacket);
                if (++keepAliveCount == 3) {
                    showDisconnectDialog(game);
                }
            }
        }, 10.0f, 10.0f, 2);
    }

    /**
     * Client side, run from the triggerClient timer: clears the finished trick and gives the turn
     * to the local player.
     */
    static void resetToPlayer1Turn() {
        pendingHandResend = false;
        refreshPlayedHand(false);

        currentPlayer = Player1;
        restoreTurn();
    }

    /**
     * Persists the match score and sets the team that won the match
     *
     * @return true if the match is over
     */
    public static Boolean updateMatchScore() {
        // Acts only once a team has 7 hand points. Traces: 7–3 gives Team1 a match point and ends
        // the match; 7–0 sets IsSeven but play goes on; if Team2 then takes a trick (7–1) the
        // match ends for Team1 with IsSeven still set; 13–0 ends it with IsFiftyTwo and IsSeven
        // cleared.
        boolean matchOver = false;

        if (gameStat.Team1HandScore >= 7 || gameStat.Team2HandScore >= 7) {
            if ((gameStat.Team1HandScore == 7 && gameStat.Team2HandScore == 0) || (gameStat.Team2HandScore == 7 && gameStat.Team1HandScore == 0)) {
                gameStat.IsSeven = true;
                gameStat.IsFiftyTwo = false;
            }

            if (gameStat.Team1HandScore > 0 && gameStat.Team2HandScore > 0) {
                if (gameStat.Team1HandScore > gameStat.Team2HandScore) {
                    gameStat.Team1MatchScore += 1;
                } else {
                    gameStat.Team2MatchScore += 1;
                }

                if (gameStat.Team1HandScore > gameStat.Team2HandScore) {
                    gameStat.TeamWinning = Team1;
                } else if (gameStat.Team1HandScore < gameStat.Team2HandScore) {
                    gameStat.TeamWinning = Team2;
                }
                matchOver = true;
            } else if (gameStat.Team1HandScore == 13) {
                gameStat.Team1MatchScore += 1;
                gameStat.TeamWinning = Team1;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = true;
                matchOver = true;
            } else if (gameStat.Team2HandScore == 13) {
                gameStat.Team2MatchScore += 1;
                gameStat.TeamWinning = Team2;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = true;
                matchOver = true;
            }
        }

        return matchOver;
    }

    /**
     * Enables only the troop and high ranked Player1 cards that may be given away in the exchange
     */
    public static void disableIneligibleCards() {
        // For the losing side. Troops here exclude the heart card of strength one, which is
        // counted as a ranked card.
        int countLimit = gameStat.IsFiftyTwo ? 3 : 2;
        int rankCount = 0, troopCount = 0;
        for (Card handCard : ((Player) playerCards.get(Player1)).Cards) {
            if (handCard.Troop && !GameState.isHeartStrengthOne(handCard)) {
                troopCount++;
            }
            if (!handCard.Troop && handCard.HighestRank) {
                rankCount++;
            }
            if (GameState.isHeartStrengthOne(handCard)) {
                rankCount++;
            }
        }

        // Exactly one eligible card in total: it is raised and locked in place as a forced choice.
        boolean singleOnStack = troopCount == 1 && rankCount == 0 || troopCount == 0 && rankCount == 1;

        // Everything starts disabled, so only the cards enabled below can be picked.
        disableCardActors();
        if (troopCount != 0) {
            for (Actor actor : stage.getActors()) {
                if (actor.getName().contains(Player1.name())) {
                    CardActor2 cardActor = (CardActor2) actor;
                    if (cardActor.card.Troop) {
                        actor.setTouchable(Touchable.enabled);
                        if (singleOnStack) {
                            // Raising by half a card height puts it on the raised line that
                            // isExchangeReady checks.
                            actor.setPosition(actor.getX(), actor.getY() + cardRegion.getRegionHeight() * 0.5f);
                            actor.setTouchable(Touchable.disabled);
                            break;
                        }
                        // The heart card of strength one is left out once troops alone can fill
                        // the limit.
                        if (GameState.isHeartStrengthOne(cardActor.card) && troopCount >= countLimit) {
                            actor.setTouchable(Touchable.disabled);
                        }
                    }
                }
            }
        }
        // Ranked cards are offered only when the troops cannot fill the limit.
        if (rankCount != 0 && troopCount < countLimit) {
            for (Actor actor : stage.getActors()) {
                if (actor.getName().contains(Player1.name())) {
                    Card actorCard = ((CardActor2) actor).card;
                    if (!actorCard.Troop && (actorCard.HighestRank || GameState.isHeartStrengthOne(actorCard))) {
                        actor.setTouchable(Touchable.enabled);
                        if (singleOnStack) {
                            actor.setPosition(actor.getX(), actor.getY() + cardRegion.getRegionHeight() * 0.5f);
                            actor.setTouchable(Touchable.disabled);
                            break;
                        }
                    }
                }
            }
        }
        // When troops and ranks together fall short of the limit, every Player1 card becomes
        // selectable to fill the rest.
        if (troopCount + rankCount < countLimit) {
            for (Actor actor : stage.getActors()) {
                if (actor.getName().contains(Player1.name())) {
                    actor.setTouchable(Touchable.enabled);
                }
            }
        }
    }

    /**
     * Disables every actor, opponent backs and labels included, except those named like the light
     * and the pause and refresh buttons, so those buttons must exist before it is called.
     */
    public static void disableCardActors() {
        for (Actor actor : stage.getActors()) {
            if (actor.getName().contains(greenLight.getName()) || actor.getName().contains(refreshButton.getName()) || actor.getName().contains(pauseButton.getName())) {
                continue;
            }

            actor.setTouchable(Touchable.disabled);
        }
    }

    /**
     * Disables Player1 cards that are the only card of their suit, enables the rest
     */
    public static void updateSuitPlayability() {
        // For the winning side: a card that is the only one of its suit in Player1's hand is
        // disabled, and all other Player1 cards are enabled. Example: one heart and three clubs
        // leave the heart untouchable and the clubs selectable.
        int clubCount = 0, diamondCount = 0, spadeCount = 0, heartCount = 0;

        for (Card handCard : ((Player) playerCards.get(Player1)).Cards) {
            switch (handCard.Type) {
                case Club:
                    ++clubCount;
                    break;
                case Diamond:
                    ++diamondCount;
                    break;
                case Heart:
                    ++heartCount;
                    break;
                case Spade:
                    ++spadeCount;
                    break;
                default:
                    break;
            }
        }

        for (Actor actor : stage.getActors()) {
            if (actor.getName().contains(Player1.name())) {
                CardActor2 cardActor = (CardActor2) actor;

                if (clubCount == 1 && cardActor.card.Type.equals(Enums.CardType.Club)) {
                    actor.setTouchable(Touchable.disabled);
                } else if (diamondCount == 1 && cardActor.card.Type.equals(Enums.CardType.Diamond)) {
                    actor.setTouchable(Touchable.disabled);
                } else if (heartCount == 1 && cardActor.card.Type.equals(Enums.CardType.Heart)) {
                    actor.setTouchable(Touchable.disabled);
                } else if (spadeCount == 1 && cardActor.card.Type.equals(Enums.CardType.Spade)) {
                    actor.setTouchable(Touchable.disabled);
                } else
                    actor.setTouchable(Touchable.enabled);
            }
        }
    }

    /**
     * Exchanges cards between the players after a seven or fiftyTwo match
     */
    public static void exchangeCardsOnReset() {
        // Server side; runs once both selections are known.
        try {
            int countLimit = gameStat.IsFiftyTwo ? 3 : 2;
            // True only when Team2 won a match flagged IsSeven or IsFiftyTwo.
            boolean team2Won = gameStat.TeamWinning.equals(Team2) && (gameStat.IsSeven || gameStat.IsFiftyTwo)
                    && !(gameStat.TeamWinning.equals(Team1) && (gameStat.IsSeven || gameStat.IsFiftyTwo));

            // Hands are worked on as ArrayList clones, so the Player objects keep their old lists
            // until the write-back below.
            ArrayList<Card>
                    player1Cards = new ArrayList<Card>(), player2Cards = new ArrayList<Card>(),
                    player3Cards = new ArrayList<Card>(), player4Cards = new ArrayList<Card>(),

                    player2Troops = new ArrayList<Card>(), player3Troops = new ArrayList<Card>(), player4Troops = new ArrayList<Card>(),
                    player2HigherCard = new ArrayList<Card>(), player3HigherCard = new ArrayList<Card>(), player4HigherCard = new ArrayList<Card>(),
                    player2NonHighestRank = new ArrayList<Card>(), player3NonHighestRank = new ArrayList<Card>(), player4NonHighestRank = new ArrayList<Card>();

            for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
                switch (entry.getKey()) {
                    case Player1:
                        player1Cards = (ArrayList<Card>) entry.getValue().Cards.clone();
                        break;
                    case Player2:
                        player2Cards = (ArrayList<Card>) entry.getValue().Cards.clone();
                        break;
                    case Player3:
                        player3Cards = (ArrayList<Card>) entry.getValue().Cards.clone();
                        break;
                    case Player4:
                        player4Cards = (ArrayList<Card>) entry.getValue().Cards.clone();
                        break;
                    default:
                        break;
                }

                // Each non-Player1 hand is sorted into troops (not the strength-one heart), ranked
                // cards (a non-troop HighestRank or the strength-one heart) and plain cards below
                // strength 9.
                if (!entry.getKey().equals(Player1)) {
                    for (Card card : entry.getValue().Cards) {
                        if (card.Troop && !GameState.isHeartStrengthOne(card)) {
                            switch (entry.getKey()) {
                                case Player2:
                                    player2Troops.add(copyCard(card));
                                    break;
                                case Player3:
                                    player3Troops.add(copyCard(card));
                                    break;
                                case Player4:
                                    player4Troops.add(copyCard(card));
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((!card.Troop && card.HighestRank) || GameState.isHeartStrengthOne(card)) {
                            switch (entry.getKey()) {
                                case Player2:
                                    player2HigherCard.add(copyCard(card));
                                    break;
                                case Player3:
                                    player3HigherCard.add(copyCard(card));
                                    break;
                                case Player4:
                                    player4HigherCard.add(copyCard(card));
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!card.Troop && !card.HighestRank && !GameState.isHeartStrengthOne(card) && card.Strength < 9) {
                            switch (entry.getKey()) {
                                case Player2:
                                    player2NonHighestRank.add(copyCard(card));
                                    break;
                                case Player3:
                                    player3NonHighestRank.add(copyCard(card));
                                    break;
                                case Player4:
                                    player4NonHighestRank.add(copyCard(card));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Team2 won. Partner mode: Player3 gives plain cards to Player1 and Player4 to
            // Player2, each receiver capped at 15 cards for IsSeven or 16 for IsFiftyTwo. Versus
            // mode: the client's chosen cards pass from Player3 to Player1, stopping at 13.
            if (team2Won) {
                if (!sharedPacket.isVersusMode) {
                    for (Card card : player3NonHighestRank) {
                        if ((countLimit == 2 && player1Cards.size() == 15) || (countLimit == 3 && player1Cards.size() == 16)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                    for (Card card : player4NonHighestRank) {
                        if ((countLimit == 2 && player2Cards.size() == 15) || (countLimit == 3 && player2Cards.size() == 16)) {
                            break;
                        }
                        player2Cards.add(card);
                        player4Cards = removeCardById(player4Cards, card);
                    }
                } else {
                    for (Card card : (ArrayList<Card>) clientExchangeCards) {
                        if ((countLimit == 2 && player1Cards.size() == 13) || (countLimit == 3 && player1Cards.size() == 13)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                }

                // The other pair: in versus mode Player2's troops, then its ranked cards, go to
                // Player4; in partner mode the client's choice passes from Player2 to Player4;
                // both stop once Player4 holds 13.
                if (sharedPacket.isVersusMode) {
                    for (Card card : player2Troops) {
                        if ((countLimit == 2 && player4Cards.size() == 13) || (countLimit == 3 && player4Cards.size() == 13)) {
                            break;
                        }
                        player4Cards.add(card);
                        player2Cards = removeCardById(player2Cards, card);
                    }
                    for (Card card : player2HigherCard) {
                        if ((countLimit == 2 && player4Cards.size() == 13) || (countLimit == 3 && player4Cards.size() == 13)) {
                            break;
                        }
                        player4Cards.add(card);
                        player2Cards = removeCardById(player2Cards, card);
                    }
                } else {
                    for (Card card : (ArrayList<Card>) clientExchangeCards) {
                        if ((countLimit == 2 && player4Cards.size() == 13) || (countLimit == 3 && player4Cards.size() == 13)) {
                            break;
                        }
                        player4Cards.add(card);
                        player2Cards = removeCardById(player2Cards, card);
                    }
                }
            } else {
                // Team1 won: in partner mode Player3 gives troops, then ranked, then plain cards
                // to Player1 up to the same cap; in versus mode the client's choice passes from
                // Player3 to Player1.
                if (!sharedPacket.isVersusMode) {
                    for (Card card : player3Troops) {
                        if ((countLimit == 2 && player1Cards.size() == 15) || (countLimit == 3 && player1Cards.size() == 16)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                    for (Card card : player3HigherCard) {
                        if ((countLimit == 2 && player1Cards.size() == 15) || (countLimit == 3 && player1Cards.size() == 16)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                    for (Card card : player3NonHighestRank) {
                        if ((countLimit == 2 && player1Cards.size() == 15) || (countLimit == 3 && player1Cards.size() == 16)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                } else {
                    for (Card card : (ArrayList<Card>) clientExchangeCards) {
                        if ((countLimit == 2 && player1Cards.size() == 13) || (countLimit == 3 && player1Cards.size() == 13)) {
                            break;
                        }
                        player1Cards.add(card);
                        player3Cards = removeCardById(player3Cards, card);
                    }
                }

                // Player4 gives troops, then ranked, then plain cards to Player2 up to the cap. A
                // receiver with fewer eligible cards than the cap simply gets fewer.
                for (Card card : player4Troops) {
                    if ((countLimit == 2 && player2Cards.size() == 15) || (countLimit == 3 && player2Cards.size() == 16)) {
                        break;
                    }
                    player2Cards.add(card);
                    player4Cards = removeCardById(player4Cards, card);
                }
                for (Card card : player4HigherCard) {
                    if ((countLimit == 2 && player2Cards.size() == 15) || (countLimit == 3 && player2Cards.size() == 16)) {
                        break;
                    }
                    player2Cards.add(card);
                    player4Cards = removeCardById(player4Cards, card);
                }
                for (Card card : player4NonHighestRank) {
                    if ((countLimit == 2 && player2Cards.size() == 15) || (countLimit == 3 && player2Cards.size() == 16)) {
                        break;
                    }
                    player2Cards.add(card);
                    player4Cards = removeCardById(player4Cards, card);
                }

                // Then Player2 gives back to Player4: plain cards in versus mode, the client's
                // choice in partner mode, until Player4 holds 13.
                if (sharedPacket.isVersusMode) {
                    for (Card card : player2NonHighestRank) {
                        if ((countLimit == 2 && player4Cards.size() == 13) || (countLimit == 3 && player4Cards.size() == 13)) {
                            break;
                        }
                        player4Cards.add(card);
                        player2Cards = removeCardById(player2Cards, card);
                    }
                } else {
                    for (Card card : (ArrayList<Card>) clientExchangeCards) {
                        if ((countLimit == 2 && player4Cards.size() == 13) || (countLimit == 3 && player4Cards.size() == 13)) {
                            break;
                        }
                        player4Cards.add(card);
                        player2Cards = removeCardById(player2Cards, card);
                    }
                }
            }

            // Last, Player1's own selection goes to Player3 until Player1 is back to 13. Example,
            // IsSeven in partner mode with a 13-card hand: Player1 takes two cards up to 15, then
            // hands over its two chosen cards and returns to 13.
            for (Card card : (ArrayList<Card>) exchangeCards) {
                if ((countLimit == 2 && player1Cards.size() == 13) || (countLimit == 3 && player1Cards.size() == 13)) {
                    break;
                }
                player3Cards.add(card);
                player1Cards = removeCardById(player1Cards, card);
            }

            // Write-back replaces each seat's card list with its worked copy.
            for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
                switch (entry.getKey()) {
                    case Player1:
                        entry.getValue().Cards = player1Cards;
                        break;
                    case Player2:
                        entry.getValue().Cards = player2Cards;
                        break;
                    case Player3:
                        entry.getValue().Cards = player3Cards;
                        break;
                    case Player4:
                        entry.getValue().Cards = player4Cards;
                        break;
                    default:
                        break;
                }
            }

            // Only the local hand is re-sorted, for display.
            Collections.sort(((Player) playerCards.get(Player1)).Cards, GameState.typeThenStrengthComparator);
            gameStat.IsSeven = false;
            gameStat.IsFiftyTwo = false;
            exchangeStarted = false;
            inputEnabled = true;

            // The board is cleared and rebuilt by render through pendingTroopSelect.
            stage.clear();
            pendingTroopSelect = true;
        } catch (Exception ex) {
            // Failures are only logged; the hands keep their old lists when the error comes before
            // the write-back.
            if (debugMode) {
                GameState.appendLog("ExchangeCard" + ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Client sends the selected exchange cards to the server
     */
    public static void sendExchangeCards() {
        // Client side: sends the exchange selection, then clears the board and waits for the
        // server.
        PacketMessage packetMessage = new PacketMessage();

        packetMessage.gameSituation = Enums.GameSituation.ClientExchangeCard;
        packetMessage.fiveCard = exchangeCards;

        sendPacket(buildOutgoingPacket(packetMessage));
        exchangeStarted = false;
        inputEnabled = true;
        stage.clear();
        showWaitDialog();
    }

    /**
     * Processes a card played by an opponent on the server side
     *
     * @param leadCard      card that led the hand
     * @param emulateCard   card to play instead of clientCard when set with a positive strength
     * @param clientCard    card played by the opponent
     * @param resetHandPlay undoes the hand id increment made by the caller
     */
    public static void processPlayedCard(Card leadCard, Card emulateCard, Card clientCard, boolean resetHandPlay) {
        // Server side; currentPlayer must already be the seat that played.
        if (resetHandPlay)
            handId--;
        // emulateCard replaces the reported card only when it is given with a positive strength.
        Card playedCard = emulateCard;
        if (emulateCard == null || emulateCard.Strength <= 0) {
            playedCard = clientCard;
        }
        ((Player) playerCards.get(currentPlayer)).Cards.remove(playedCard);
        // The card leaves the current seat's hand before it is recorded, so markRankedCard and CPU
        // moves no longer see it, and one back leaves that seat's row or column.
        switch (currentPlayer) {
            case Player2:
                if (stage.getActors().contains((Actor) player2Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player2Sprites.get(0), true);
                }
                if (player2Sprites.size() > 0) {
                    player2Sprites.remove(0);
                }
                break;
            case Player3:
                if (stage.getActors().contains((Actor) player3Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player3Sprites.get(0), true);
                }
                if (player3Sprites.size() > 0) {
                    player3Sprites.remove(0);
                }
                break;
            case Player4:
                if (stage.getActors().contains((Actor) player4Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player4Sprites.get(0), true);
                }
                if (player4Sprites.size() > 0) {
                    player4Sprites.remove(0);
                }
                break;
            default:
                break;
        }

        // playCard must come before advanceTurn, which reads this card back from the trick.
        playCard(playedCard);
        // A card from the client's seat is acknowledged at once, and resendPending lets
        // advanceTurn raise the next CPU seat's turn flag.
        if (currentPlayer.equals(Player2) && !sharedPacket.isVersusMode) {
            PacketMessage packetMessage = new PacketMessage();
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerAcknowledge;
            sendPacket(buildOutgoingPacket(packetMessage));
            resendPending = true;
        }
        if (currentPlayer.equals(Player3) && sharedPacket.isVersusMode) {
            PacketMessage packetMessage = new PacketMessage();
            packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ServerAcknowledge;
            sendPacket(buildOutgoingPacket(packetMessage));
            resendPending = true;
        }

        // Re-centre the backs, show the face, then close or advance the trick.
        repositionOpponentSprites(currentPlayer);
        showOpponentCard(playedCard, currentPlayer);
        advanceTurn(leadCard);
    }

    /**
     * Client side: shows the card an opponent played
     */
    static void resolveOpponentCard(String imageName) {
        // Client-side mirror of processPlayedCard: removes one back of the seat that played, shows
        // the card face at its anchor, and lets resolveRemoteCard acknowledge it; the blank Card
        // passed there only matters when the local seat reports its own play.
        switch (currentPlayer) {
            case Player2:
                if (stage.getActors().contains((Actor) player2Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player2Sprites.get(0), true);
                }
                if (player2Sprites.size() > 0) {
                    player2Sprites.remove(0);
                }
                break;
            case Player3:
                if (stage.getActors().contains((Actor) player3Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player3Sprites.get(0), true);
                }
                if (player3Sprites.size() > 0) {
                    player3Sprites.remove(0);
                }
                break;
            case Player4:
                if (stage.getActors().contains((Actor) player4Sprites.get(0), true)) {
                    stage.getActors().removeValue((Actor) player4Sprites.get(0), true);
                }
                if (player4Sprites.size() > 0) {
                    player4Sprites.remove(0);
                }
                break;
            default:
                break;
        }

        repositionOpponentSprites(currentPlayer);
        showCardImage(imageName);
        resolveRemoteCard(new Card());
    }

    /*
    Receiving and handling packets
     */
    public static void handleGameSituation(Enums.GameSituation gameSituation) {
        // Dispatches one situation, reading its data from sharedPacket or receivedPacket.
        // Client-bound situations map server seats to local ones: in partner mode Player1 and
        // Player2 swap and Player3 and Player4 swap; in versus mode server Player3, Player4,
        // Player2 and Player1 become local Player1, Player2, Player3 and Player4.
        if (gameSituation.equals(Enums.GameSituation.ClientPrepareDeck)) {
            playerCards = new HashMap<Enums.Players, Player>();
            Enums.HostType hostType = sharedPacket.currentHostType;
            // gameStat survives only when the packet continues a match with newMatch set; that
            // flag is consumed here.
            if (!sharedPacket.newMatch) {
                gameStat = null;
            } else
                sharedPacket.newMatch = false;
            // Only the client rebuilds the map; on a server this branch leaves playerCards empty.
            if (hostType.equals(Client)) {
                //seats are mirrored so the local player is always Player1
                if (!sharedPacket.isVersusMode) {
                    sortCards(sharedPacket.deckCard.get(Player2).Cards);
                    playerCards.put(Player1, sharedPacket.deckCard.get(Player2));
                    playerCards.put(Player2, sharedPacket.deckCard.get(Player1));

                    playerCards.put(Player3, sharedPacket.deckCard.get(Player4));
                    playerCards.put(Player4, sharedPacket.deckCard.get(Player3));

                    switch (sharedPacket.playerTurn) {
                        case Player1:
                            currentPlayer = Player2;
                            break;
                        case Player2:
                            currentPlayer = Player1;
                            break;
                        case Player3:
                            currentPlayer = Player4;
                            break;
                        case Player4:
                            currentPlayer = Player3;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Example: in versus mode a server turn for Player1 becomes local Player4.
                    sortCards(sharedPacket.deckCard.get(Player3).Cards);
                    playerCards.put(Player1, sharedPacket.deckCard.get(Player3));
                    playerCards.put(Player2, sharedPacket.deckCard.get(Player4));

                    playerCards.put(Player3, sharedPacket.deckCard.get(Player2));
                    playerCards.put(Player4, sharedPacket.deckCard.get(Player1));

                    switch (sharedPacket.playerTurn) {
                        case Player1:
                            currentPlayer = Player4;
                            break;
                        case Player2:
                            currentPlayer = Player3;
                            break;
                        case Player3:
                            currentPlayer = Player1;
                            break;
                        case Player4:
                            currentPlayer = Player2;
                            break;
                        default:
                            break;
                    }
                }
                // troopOwner keeps the server's seat name, without mapping.
                troopOwner = sharedPacket.playerTroop;
            }
        } else if (gameSituation.equals(Enums.GameSituation.NewMatch)) {
            // Match reset before the deal arrives; render then runs ClientPrepareDeck.
            resetMatchState();
            gameStat = sharedPacket.gameStat;
            sharedPacket.gameSituation = Enums.GameSituation.ClientPrepareDeck;
        } else if (gameSituation.equals(Enums.GameSituation.NewHand)) {
            // Client side, after the client's own card closed a trick: scores and history are
            // replaced, the packet is acknowledged and the new leader mapped to a local seat
            // before the table is cleared.
            gameStat = receivedPacket.gameStat;
            handHistory = receivedPacket.handPlayed;
            PacketMessage packetMessage = new PacketMessage();
            packetMessage.gameSituation = Enums.GameSituation.ClientAcknowledge;
            sendPacket(buildOutgoingPacket(packetMessage));

            if (!sharedPacket.isVersusMode) {
                switch (receivedPacket.nextPlayerTurn) {
                    case Player1:
                        currentPlayer = Player2;
                        break;
                    case Player2:
                        currentPlayer = Player1;
                        break;
                    case Player3:
                        currentPlayer = Player4;
                        break;
                    case Player4:
                        currentPlayer = Player3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (receivedPacket.nextPlayerTurn) {
                    case Player1:
                        currentPlayer = Player4;
                        break;
                    case Player2:
                        currentPlayer = Player3;
                        break;
                    case Player3:
                        currentPlayer = Player1;
                        break;
                    case Player4:
                        currentPlayer = Player2;
                        break;
                    default:
                        break;
                }
            }

            refreshPlayedHand(false);
            restoreTurn();
            cardsPlayedInHand = 0;
        } else if (gameSituation.equals(Enums.GameSituation.ServerPlay)) {
            // Clears the trick that the previous ServerPlay announced as closed before handling
            // this card.
            if (pendingHandResend) {
                pendingHandResend = false;
                refreshPlayedHand(false);
                cardsPlayedInHand = 0;
            }
            pendingHandResend = receivedPacket.newHand;
            gameStat = receivedPacket.gameStat;
            // handId follows the history size, which matches the keys because they run from 1
            // upward.
            handId = receivedPacket.handPlayed.size();
            // A shallow copy: the Hand objects are the ones in the packet.
            handHistory = (HashMap) receivedPacket.handPlayed.clone();

            // nextPlayerTurn is remapped in place on the packet; playerTurn becomes currentPlayer,
            // the seat whose card is shown.
            if (!sharedPacket.isVersusMode) {
                switch (receivedPacket.nextPlayerTurn) {
                    case Player1:
                        receivedPacket.nextPlayerTurn = Player2;
                        break;
                    case Player2:
                        receivedPacket.nextPlayerTurn = Player1;
                        break;
                    case Player3:
                        receivedPacket.nextPlayerTurn = Player4;
                        break;
                    case Player4:
                        receivedPacket.nextPlayerTurn = Player3;
                        break;
                    default:
                        break;
                }

                switch (receivedPacket.playerTurn) {
                    case Player1:
                        currentPlayer = Player2;
                        break;
                    case Player2:
                        currentPlayer = Player1;
                        break;
                    case Player3:
                        currentPlayer = Player4;
                        break;
                    case Player4:
                        currentPlayer = Player3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (receivedPacket.nextPlayerTurn) {
                    case Player1:
                        receivedPacket.nextPlayerTurn = Player4;
                        break;
                    case Player2:
                        receivedPacket.nextPlayerTurn = Player3;
                        break;
                    case Player3:
                        receivedPacket.nextPlayerTurn = Player1;
                        break;
                    case Player4:
                        receivedPacket.nextPlayerTurn = Player2;
                        break;
                    default:
                        break;
                }

                switch (receivedPacket.playerTurn) {
                    case Player1:
                        currentPlayer = Player4;
                        break;
                    case Player2:
                        currentPlayer = Player3;
                        break;
                    case Player3:
                        currentPlayer = Player1;
                        break;
                    case Player4:
                        currentPlayer = Player2;
                        break;
                    default:
                        break;
                }
            }
            // Shows the card and, through resolveRemoteCard, acknowledges it.
            playReceivedCard();

            cardsPlayedInHand += 1;

            // The client leads the next trick: after one second the table is cleared and the turn
            // handed to the local player.
            if (receivedPacket.triggerClient) {
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        resetToPlayer1Turn();
                        cardsPlayedInHand = 0;
                    }
                }, 1.0f);
            }
        } else if (gameSituation.equals(Enums.GameSituation.ClientPlay)) {
            // Server side: the reverse mapping, from the client's local seats back to server
            // seats. The partner swaps are their own inverse; in versus mode client Player1 is
            // server Player3, which also receives the client's hints.
            if (!sharedPacket.isVersusMode) {
                switch (receivedPacket.playerTurn) {
                    case Player1:
                        currentPlayer = Player2;
                        break;
                    case Player2:
                        currentPlayer = Player1;
                        break;
                    case Player3:
                        currentPlayer = Player4;
                        break;
                    case Player4:
                        currentPlayer = Player3;
                        break;
                    default:
                        break;
                }
            } else {
                ((Player) playerCards.get(Player3)).Hints = receivedPacket.player1Hint;

                switch (receivedPacket.playerTurn) {
                    case Player1:
                        currentPlayer = Player3;
                        break;
                    case Player2:
                        currentPlayer = Player4;
                        break;
                    case Player3:
                        currentPlayer = Player2;
                        break;
                    case Player4:
                        currentPlayer = Player1;
                        break;
                    default:
                        break;
                }
            }

            // applyRemoteCard then plays the card for currentPlayer.
            applyRemoteCard();
        } else if (gameSituation.equals(Enums.GameSituation.ClientStartPlay)) {
            // Client side: the client selects the trump, so it sees only the five cards and is
            // both troop owner and current player.
            cardsPlayedInHand = 0;
            resetMatchState();

            fiveCards = (ArrayList) receivedPacket.fiveCard.clone();
            currentPlayer = troopOwner = Player1;
        } else if (gameSituation.equals(Enums.GameSituation.ResumeGame)) {
            // The client has its board up. Turns restart for whichever seat is due: a flag for the
            // local player, a CPU move for CPU seats (Player3 and Player4 in partner mode, Player2
            // and Player4 in versus mode) unless an exchange board set aiTurnScheduled; the
            // client's own seat needs nothing.
            removePauseUi();

            if (!sharedPacket.isVersusMode) {
                switch (currentPlayer) {
                    case Player1:
                        player1TurnPending = true;
                        break;
                    case Player3:
                        if (!aiTurnScheduled)
                            new Timer().scheduleTask(new Timer.Task() {
                                @Override
                                public void run() {
                                    playAiTurnAfterReset(Player3);
                                }
                            }, 0.0f);
                        break;
                    case Player4:
                        if (!aiTurnScheduled)
                            new Timer().scheduleTask(new Timer.Task() {
                                @Override
                                public void run() {
                                    playAiTurnAfterReset(Player4);
                                }
                            }, 0.0f);
                        break;
                    default:
                        break;
                }
            } else {
                switch (currentPlayer) {
                    case Player1:
                        player1TurnPending = true;
                        break;
                    case Player2:
                        if (!aiTurnScheduled)
                            new Timer().scheduleTask(new Timer.Task() {
                                @Override
                                public void run() {
                                    playAiTurnAfterReset(Player2);
                                }
                            }, 0.0f);
                        break;
                    case Player4:
                        if (!aiTurnScheduled)
                            new Timer().scheduleTask(new Timer.Task() {
                                @Override
                                public void run() {
                                    playAiTurnAfterReset(Player4);
                                }
                            }, 0.0f);
                        break;
                    default:
                        break;
                }
            }

            aiTurnScheduled = false;

            // The pause button comes back after one second.
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (!stage.getActors().contains(pauseButton, true)) {
                        stage.addActor(pauseButton);
                    }
                }
            }, 1.0f);
        } else if (gameSituation.equals(Enums.GameSituation.ClientAcknowledge)) {
            // Server side: stops the keep-alive and resets its counter. After a match-over
            // announcement the next match starts; otherwise the due seat's turn flag is raised,
            // the client's seat excepted.
            cancelTimers();
            keepAliveCount = 0;

            if (playerTurnRequested) {
                playerTurnRequested = false;
                pendingStartMatch = true;
            } else {
                if (!Gdx.graphics.isContinuousRendering())
                    Gdx.graphics.setContinuousRendering(true);

                if (!sharedPacket.isVersusMode) {
                    switch (currentPlayer) {
                        case Player1:
                            player1TurnPending = true;
                            break;
                        case Player3:
                            player3TurnPending = true;
                            break;
                        case Player4:
                            player4TurnPending = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (currentPlayer) {
                        case Player1:
                            player1TurnPending = true;
                            break;
                        case Player2:
                            player2TurnPending = true;
                            break;
                        case Player4:
                            player4TurnPending = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (gameSituation.equals(Enums.GameSituation.ServerAcknowledge)) {
            // Client side: the server has the client's card, so resends stop.
            cancelTimers();
            keepAliveCount = 0;
        } else if (gameSituation.equals(Enums.GameSituation.Reconnect)) {
            // Reconnect is staged on separate timers: receiver registration after 1 second (first
            // attempt only), peer discovery after 5 seconds or at once later on, the server's
            // device check at 10 or 5 seconds, and for the client a connect at 15 and a status
            // check at 25 seconds. A held packet is resent once the link is back.
            if (connection.isWifiEnabled()) {
                connectButton.setVisible(true);
                connectButton.setTouchable(Touchable.enabled);
                connectButton.setText(GameState.bundle.get("connecting"));

                // reconnectStarted only turns true inside the 1-second task, so every delay below
                // is chosen from its value at the time of this call.
                if (!reconnectStarted)
                    new Timer().scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            connection.registerWifiReceiver();
                            reconnectStarted = true;
                        }
                    }, 1.0f);

                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        connection.discoverPeers();
                    }
                }, !reconnectStarted ? 5.0f : 0.0f);

                if (sharedPacket.currentHostType.equals(Server))
                    new Timer().scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            if (connection.getDevices().size() == 0) {
                                connectButton.setText(GameState.bundle.get("connect_again"));
                                connectButton.setTouchable(Touchable.enabled);
                            } else {
                                connectButton.setVisible(false);
                                // A packet held by the connection is sent and the hold cleared.
                                PacketMessage readPacket = connection.getPendingPacket();
                                if (readPacket != null) {
                                    sendPacket(readPacket);
                                    connection.setPendingPacket(null);
                                }
                            }
                        }
                    }, !reconnectStarted ? 10.0f : 5.0f);
                if (sharedPacket.currentHostType.equals(Client)) {
                    new Timer().scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            connection.connectDevice(Enums.HostType.Client.toString(), sharedPacket.deviceAddress);
                        }
                    }, 15.0f);
                    new Timer().scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            String deviceStatus = connection.getStatus();
                            if (deviceStatus.equals(Enums.DeviceStatus.Available.toString()) || connection.getGroupOwnerAddress() == null) {
                                connectButton.setText(GameState.bundle.get("connect_again"));
                                connectButton.setTouchable(Touchable.enabled);
                            } else if (deviceStatus.equals(Enums.DeviceStatus.Connected.toString())) {
                                connectButton.setVisible(false);
                                PacketMessage readPacket = connection.getPendingPacket();
                                if (readPacket != null) {
                                    sendPacket(readPacket);
                                    connection.setPendingPacket(null);
                                }
                            }
                        }
                    }, 25.0f);
                }
            }
        } else if (gameSituation.equals(Enums.GameSituation.ClientSelectTroop)) {
            // Server side: the client chose the trump. The client's seat becomes troop owner and
            // current player, and pendingTroopSelect makes render build the board, which sends the
            // NewMatch deal.
            sharedPacket.troopType = receivedPacket.troopType;
            if (!sharedPacket.isVersusMode) {
                currentPlayer = sharedPacket.playerTroop = Player2;
            } else {
                currentPlayer = sharedPacket.playerTroop = Player3;
            }
            trumpType = receivedPacket.troopType;

            removePauseUi();
            sharedPacket.gameSituation = Enums.GameSituation.NewMatch;
            pendingTroopSelect = true;
        } else if (gameSituation.equals(Enums.GameSituation.ClientExchangeCard)) {
            // Server side: the client's exchange cards arrived. When the local side is already
            // waiting, the exchange runs now and both flags are reset; otherwise only
            // exchangeCardsReady stays set.
            exchangeCardsReady = true;

            if (exchangeCardsPending) {
                removePauseUi();
                exchangeCardsOnReset();
                exchangeCardsPending = false;
                exchangeCardsReady = false;
            }
        }
    }

    /**
     * Reads back the only state CpuPlayer hands back by value.
     */
    public static void restoreSavedFlags() {
        team1HasTroop = CpuPlayer.team1HasTroop;
        team2HasTroop = CpuPlayer.team2HasTroop;
    }

    /**
     * Sorts the list in place with GameState.typeThenStrengthComparator, the same order
     * exchangeCardsOnReset uses for the local hand.
     */
    static void sortCards(ArrayList cards) {
        Collections.sort(cards, GameState.typeThenStrengthComparator);
    }

    /**
     * Builds 13 backs in a row along the top edge, half a cardSpacing apart and centred through
     * computeCardStartX; addOpponentSprites puts them on the stage later. Names start with
     * spriteP2_ so they never equal a seat name.
     */
    void initPlayer2Sprites() {
        player2Sprites = new ArrayList<CardImage>();
        TextureRegion cardBack = new TextureRegion(GameState.getCurrentThemeRegion());
        int x = GameState.computeCardStartX(cardBack, 13, cardSpacing / 2, MultiPlayer);
        player2SpriteY = viewportHeight - cardBack.getRegionHeight();

        for (int i = 0; i < 13; i++) {
            Actor actor = new CardImage(cardBack);
            actor.setPosition(x, player2SpriteY);
            actor.setName("spriteP2_" + String.valueOf(i));
            x += cardSpacing / 2;
            player2Sprites.add(actor);
        }
    }

    /**
     * Builds 13 backs in a column at x cardSpacing on the left, half a cardSpacing apart; the
     * region is flipped so the rotated backs face the table.
     */
    void initPlayer3Sprites() {
        player3Sprites = new ArrayList<CardImage>();
        TextureRegion cardBack = new TextureRegion(GameState.getCurrentThemeRegion());

        cardBack.flip(true, false);//inverse image

        int y = GameState.computeCardStartY(cardBack, 13, cardSpacing / 2, MultiPlayer);

        for (int i = 0; i < 13; i++) {
            Actor actor = new CardImage(cardBack);
            // The rotation pivots on the corner; the origin moves to the centre only afterwards,
            // for any later transform.
            actor.setOrigin(0.0f, 0.0f);
            actor.rotateBy(-90.0f);
            actor.setOrigin(cardBack.getRegionWidth() / 2, cardBack.getRegionHeight() / 2);
            actor.setPosition(cardSpacing, y);
            actor.setName("spriteP3_" + String.valueOf(i));
            y += cardSpacing / 2;
            player3Sprites.add(actor);
        }
    }

    /**
     * Same column as Player3 but rotated the other way and placed at the right edge, at
     * player4SpriteX.
     */
    void initPlayer4Sprites() {
        player4Sprites = new ArrayList<CardImage>();
        TextureRegion cardBack = new TextureRegion(GameState.getCurrentThemeRegion());

        int y = GameState.computeCardStartY(cardBack, 13, cardSpacing / 2, MultiPlayer);
        player4SpriteX = viewportWidth - cardBack.getRegionWidth() - cardSpacing;

        for (int i = 0; i < 13; i++) {
            Actor actor = new CardImage(cardBack);
            actor.setOrigin(0.0f, 0.0f);
            actor.rotateBy(90.0f);
            actor.setOrigin(cardBack.getRegionWidth() / 2, cardBack.getRegionHeight() / 2);
            actor.setPosition(player4SpriteX, y);
            actor.setName("spriteP4_" + String.valueOf(i));
            y += cardSpacing / 2;

            player4Sprites.add(actor);
        }
    }

    /**
     * Resets the board for the next match and decides which player selects the troop depending on the previous match
     */
    public void startNewMatch() {
        // Server side. Resets the board, deals new hands and keeps the match scores while zeroing
        // the hand scores; gameStat.TeamWinning is expected to be set.
        try {
            heartOneWon = false;
            team1HasTroop = false;
            team2HasTroop = false;
            stage.clear();
            handHistory = new HashMap<String, Hand>();
            trumpType = null;

            // handActors is rebuilt by whichever board builder runs next.
            handActors = null;
            player2Sprites.clear();
            player3Sprites.clear();
            player4Sprites.clear();

            handId = 0;
            cardsPlayedInHand = 0;

            Boolean team1MatchWon = Boolean.FALSE;
            Random random = new Random();

            playerCards.clear();
            fiveCards.clear();
            playerCards = CardUtils.dealHands();

            switch (gameStat.TeamWinning) {
                case Team1:
                    team1MatchWon = Boolean.TRUE;
                    break;
                default:
                    break;
            }

            gameStat.Team1HandScore = 0;
            gameStat.Team2HandScore = 0;

            // Partner mode: after a Team1 win the trump choice alternates between Player1 and
            // Player2; after a Team2 win a random pick between Player3 and Player4 chooses,
            // without updating playerTroop. Versus mode alternates within the winning pair.
            if (!sharedPacket.isVersusMode) {
                if (team1MatchWon) {
                    if (!sharedPacket.playerTroop.equals(Player1)) {
                        currentPlayer = Player1;
                    } else {
                        currentPlayer = Player2;
                    }
                    sharedPacket.playerTroop = currentPlayer;
                } else {
                    // nextInt(2) + 1 gives 1 or 2, so one of the two seats is always chosen.
                    switch (random.nextInt(2) + 1) {
                        case 1:
                            currentPlayer = Player3;
                            break;
                        case 2:
                            currentPlayer = Player4;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                if (team1MatchWon) {
                    if (!sharedPacket.playerTroop.equals(Player1)) {
                        currentPlayer = Player1;
                    } else {
                        currentPlayer = Player2;
                    }
                    sharedPacket.playerTroop = currentPlayer;
                } else {
                    if (!sharedPacket.playerTroop.equals(Player3))
                        currentPlayer = Player3;
                    else
                        currentPlayer = Player4;
                    sharedPacket.playerTroop = currentPlayer;
                }
            }
            troopOwner = currentPlayer;

            // The selector's five cards.
            fiveCards = CardUtils.pickHand(playerCards, currentPlayer);

            // Player1 chooses here through newMatchPending; the client's seat is sent
            // ClientStartPlay and chooses on its device; a CPU seat's trump comes from
            // determineTrumpType, and matchFinishedPending lets render go straight to the board.
            if (currentPlayer.equals(Player1)) {
                //Server host triggered next new match
                sharedPacket.gameSituation = Enums.GameSituation.NewMatch;
                newMatchPending = true;
            } else if (currentPlayer.equals(Player2) && !sharedPacket.isVersusMode) {
                //Client selects the troop
                PacketMessage packetMessage = new PacketMessage();
                packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ClientStartPlay;
                sendPacket(buildOutgoingPacket(packetMessage));
                showWaitDialog();
            } else if (currentPlayer.equals(Player3) && sharedPacket.isVersusMode) {
                //Client selects the troop
                PacketMessage packetMessage = new PacketMessage();
                packetMessage.gameSituation = sharedPacket.gameSituation = Enums.GameSituation.ClientStartPlay;
                sendPacket(buildOutgoingPacket(packetMessage));
                showWaitDialog();
            } else {
                sharedPacket.gameSituation = Enums.GameSituation.NewMatch;
                determineTrumpType();
                matchFinishedPending = true;
            }
        } catch (Exception ex) {
            if (debugMode) {
                GameState.appendLog("RefreshNewMatchGame" + ex.getMessage());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Creates Player1 card actors for the five cards used to select the troop
     */
    public void createPlayer1Cards() {
        // Lays out the five trump-selection cards. The first card fixes cardRegion, the start x
        // for five cards and seatPositions; x doubles as the first-pass marker.
        handActors = new ArrayList<CardActor2>();
        int x = 0;
        for (Card card : (ArrayList<Card>) fiveCards) {
            TextureRegion region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardImages.get(card.ImageName)));
            cardTexture = region;
            if (x == 0) {
                cardRegion = region;
                x = GameState.computeCardStartX(region, 5, cardSpacing, MultiPlayer);
                seatPositions = GameState.computePlayerPositions(cardTexture, MultiPlayer);
            }

            CardActor2 actor = new CardActor2(cardTexture);
            actor.setPosition(x, 0);
            // Names are "Player1" plus the image name; name-containment checks use the prefix to
            // pick out local cards, and the refresh methods use the full name to find a played
            // one.
            actor.setName(Player1.name().concat(card.ImageName));
            actor.card = card;
            handActors.add(actor);

            stage.addActor(actor);
            x += cardSpacing;
        }
    }

    /**
     * Builds the full board once the trump is known, on either device: names and human types from
     * nicknameList, Troop on the troop owner and on each card of the trump suit, Player1's hand
     * actors and the card backs, which render adds afterwards.
     */
    public void setupClientTroopMatch(Enums.Players seat) {
        stage.clear();
        handActors = new ArrayList<CardActor2>();
        Player player = (Player) playerCards.get(seat);
        ArrayList<Card> cards = player.Cards;

        for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
            switch (entry.getKey()) {
                case Player1:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player1);
                    entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player2:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player2);
                    if (!sharedPacket.isVersusMode)
                        entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player3:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player3);
                    if (sharedPacket.isVersusMode)
                        entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player4:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player4);
                    break;
                default:
                    break;
            }

            // currentPlayer is the troop owner at this point.
            if (currentPlayer.equals(entry.getKey()))
                entry.getValue().Troop = Boolean.TRUE;

            for (Card card : entry.getValue().Cards) {
                card.Troop = card.Type.equals(trumpType);
            }
        }

        int x = 0;
        for (Card card : cards) {
            TextureRegion region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardImages.get(card.ImageName)));
            cardTexture = region;
            // cardRegion is kept from trump selection when already set.
            if (cardRegion == null) {
                cardRegion = region;
            }

            if (x == 0) {
                x = GameState.computeCardStartX(region, 13, cardSpacing, MultiPlayer);
            }

            CardActor2 actor = new CardActor2(cardTexture);
            actor.setPosition(x, 0);
            actor.setName(Player1.name().concat(card.ImageName));
            actor.card = card;
            handActors.add(actor);

            stage.addActor(actor);
            x += cardSpacing;
        }

        initPlayer2Sprites();
        initPlayer3Sprites();
        initPlayer4Sprites();

        // Local cards stay disabled unless the local player moves first.
        for (Actor actor : stage.getActors()) {
            if (!currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                actor.setTouchable(Touchable.disabled);
            }
        }

        // Sends whatever sharedPacket.gameSituation holds: NewMatch sends the deal, None is
        // dropped.
        PacketMessage packetMessage = new PacketMessage();
        packetMessage.playerTroop = troopOwner;
        packetMessage.playerTurn = currentPlayer;
        packetMessage.gameSituation = sharedPacket.gameSituation;
        sendPacket(buildOutgoingPacket(packetMessage));
        // During an exchange no light or logo is shown, input stays off and ResumeGame will not
        // start CPU turns.
        if (gameStat != null && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
            aiTurnScheduled = true;
            inputEnabled = false;
            return;
        }
        //put green light
        updateTurnIndicator();
        showTrumpLogo(currentPlayer, trumpType);
    }

    /**
     * Sets up the client board for a match dealt by the server
     */
    public void startClientMatch(Enums.Players seat) {
        // Client-side board for a deal from the server; card Troop flags are used as they arrived.
        // cardRegion becomes the last card's region and seatPositions is computed from it.
        stage.clear();
        handActors = new ArrayList<CardActor2>();

        ArrayList<Card> cards = ((Player) playerCards.get(seat)).Cards;

        for (Map.Entry<Enums.Players, Player> entry : (Set<Map.Entry<Enums.Players, Player>>) playerCards.entrySet()) {
            switch (entry.getKey()) {
                case Player1:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player1);
                    entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player2:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player2);
                    if (!sharedPacket.isVersusMode)
                        entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player3:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player3);
                    if (sharedPacket.isVersusMode)
                        entry.getValue().Type = Enums.PlayerType.Human;
                    break;
                case Player4:
                    entry.getValue().Name = sharedPacket.nicknameList.get(Player4);
                    break;
                default:
                    break;
            }
        }

        int x = 0;
        for (Card card : cards) {
            TextureRegion region = cardTexture = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardImages.get(card.ImageName)));
            if (x == 0) {
                x = GameState.computeCardStartX(region, 13, cardSpacing, MultiPlayer);
            }

            CardActor2 actor = new CardActor2(cardTexture);
            actor.setPosition(x, 0);
            actor.setName(Player1.name().concat(card.ImageName));
            actor.card = card;
            handActors.add(actor);

            stage.addActor(actor);
            x += cardSpacing;
        }
        cardRegion = cardTexture;
        seatPositions = GameState.computePlayerPositions(cardRegion, MultiPlayer);

        initPlayer2Sprites();
        initPlayer3Sprites();
        initPlayer4Sprites();

        // An exchange board skips the light, logo and touch setup.
        if (gameStat != null && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
            inputEnabled = false;
            return;
        }
        //put green light
        updateTurnIndicator();

        showTrumpLogo(currentPlayer, trumpType);
        // Not the local turn: everything but the light and buttons is disabled.
        if (currentPlayer != Player1)
            disableCardActors();
    }

    /**
     * Unlike resetMatchState, this replaces the collections with new objects, drops gameStat and
     * turns input back on. The refresh button runs it before requesting a new match.
     */
    public void resetGame() {
        stage.clear();
        handHistory = new HashMap<String, Hand>();
        trumpType = null;

        handActors = new ArrayList<CardActor2>();
        player2Sprites = new ArrayList<CardImage>();
        player3Sprites = new ArrayList<CardImage>();
        player4Sprites = new ArrayList<CardImage>();

        handId = 0;
        cardsPlayedInHand = 0;

        playerCards = new HashMap<Enums.Players, Player>();
        fiveCards = new ArrayList<Card>();

        if (gameStat != null)
            gameStat = null;

        inputEnabled = true;
    }

    @Override
    public void dispose() {
        // Without Wi-Fi Direct the constructor built nothing.
        if (stage == null)
            return;
        // The refresh texture is the one this screen loads itself with new Texture.
        stage.dispose();
        batch.dispose();
        refreshButton.region.getTexture().dispose();
    }

    @Override
    public void hide() {
    }

    /**
     * Loads the card type images
     */
    public void loadCardTypeIcons() {
        // showTrumpLogo reuses these shared icon actors.
        cardTypeIcons = GameState.getLogoActors();
    }

    /**
     * Tapping the light is the manual way to show or hide the connect button.
     */
    void createTurnIndicator() {
        greenLight = new CardImage(GameState.getGreenLightRegion());
        greenLight.setName("green_light");
        greenLight.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                toggleConnectButton();
                return true;
            }
        });
    }

    public void createPauseButton() {
        pauseButton = new CardImage(GameState.getPauseRegion());
        pauseButton.setName("pauseImage");
        pauseButton.setPosition(10.0f, 10.0f);

        pauseButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Pausing switches to the won-tricks viewer. The team is set so that in versus mode
                // the client is shown as Team2.
                GameScreen3 pauseScreen = game.wonTricksScreen;
                // These flags make the won-tricks screen bind input and load the hands again each
                // time it is shown.
                pauseScreen.inputBound = false;
                pauseScreen.handsLoaded = false;
                pauseScreen.mode = Enums.Mode.MultiPlayer;
                if (!sharedPacket.isVersusMode)
                    game.wonTricksScreen.team = Team1;
                else if (sharedPacket.currentHostType.equals(Server)) {
                    game.wonTricksScreen.team = Team1;
                } else {
                    game.wonTricksScreen.team = Team2;
                }

                game.setScreen(game.wonTricksScreen);
                return true;
            }
        });
    }

    public void createRefreshButton() {
        // The texture is loaded even when refresh is off, since dispose frees it either way.
        TextureRegion refreshRegion = new TextureRegion(new Texture(Gdx.files.internal("refresh.png")));

        refreshButton = new CardImage(refreshRegion);
        refreshButton.setName("refreshImage");
        if (!refreshEnabled) {
            return;
        }

        refreshButton.setPosition(10.0f, viewportHeight - 60);
        refreshButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Resets the game; render then deals a new match through newMatchPending.
                MultiplayerGameScreen2.this.resetGame();
                sharedPacket.gameSituation = Enums.GameSituation.NewMatch;
                newMatchPending = true;
                return true;
            }
        });
        if (!stage.getActors().contains(refreshButton, true)) {
            stage.addActor(refreshButton);
        }
    }

    public void initialize() {
        // The viewport size arrives as strings and is parsed here; a missing or non-numeric value
        // throws.
        HashMap viewportSettings = GameState.getViewportSettings();
        viewportWidth = Integer.valueOf((String) viewportSettings.get("viewportWidth"));
        viewportHeight = Integer.valueOf((String) viewportSettings.get("viewportHeight"));

        //make the batch
        batch = new SpriteBatch();
        //make camera
        camera = new OrthographicCamera();
        // FitViewport keeps the virtual size and scales it uniformly; centring the camera puts the
        // world origin at the bottom left.
        viewport = new FitViewport(viewportWidth, viewportHeight, camera);
        viewport.apply();

        camera.position.set(camera.viewportWidth / 2.0f, camera.viewportHeight / 2.0f, 0.0f);

        stage = new Stage(viewport) {
            @Override
            public boolean keyDown(int keyCode) {
                // BACK: in debug mode the hands and history go to the log, then a Yes/No dialog
                // opens; Yes leaves for the lobby, No closes the dialog. The key still reaches
                // super.keyDown.
                if (keyCode == Input.Keys.BACK) {
                    if (isDebugMode()) {
                        GameState.appendLog("XXX: ".concat(new Date(TimeUtils.millis()).toString())
                                .concat(GameState.toPrettyJson(playerCards))
                                .concat(GameState.toPrettyJson(handHistory)));
                    }
                    Dialog dialog = new Dialog("", skin, "dialog") {
                        @Override
                        public float getPrefHeight() {
                            if (GameState.useGlassySkin) {
                                return 150.0f;
                            }
                            return getMinHeight();
                        }

                        @Override
                        public void result(Object object) {
                            if (object.equals(Boolean.TRUE)) {
                                //Exit this game
                                WifiLobbyScreen screen = game.wifiLobbyScreen;
                                screen.rendered = false;
                                screen.resetState();

                                game.setScreen(game.wifiLobbyScreen);
                            } else {
                                cancel();
                                remove();
                            }
                        }
                    };

                    Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
                    TextButton.TextButtonStyle textButtonStyle;
                    if (GameState.useGlassySkin) {
                        textButtonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
                        labelStyle.fontColor = Color.BLACK;
                        dialog.toFront();
                    } else {
                        textButtonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
                    }

                    dialog.text(GameState.bundle.format("leave_confirmation"), labelStyle);
                    dialog.button("Yes", Boolean.TRUE, textButtonStyle);
                    dialog.button("No", Boolean.FALSE, textButtonStyle);

                    dialog.setName("LeaveConfirmDialog");
                    dialog.show(stage);
                }

                return super.keyDown(keyCode);
            }
        };

        // initializeScreen needs the stage built above.
        initializeScreen();
    }

    /*
    Tag player names to the player seats
     */
    public void setupPlayerLabels(Enums.HostType hostType) {
        // Runs once per board: while p1Label is on the stage the whole method is skipped. The
        // local label sits left of the 13-card row and shows this device's nickname, looked up
        // under its server seat. The other label names the other human: above the top row in
        // partner mode, above the left or right column in versus mode, at the column start plus 10
        // × 13 plus the card width with the default spacing.
        if (!stage.getActors().contains(p1Label, true)) {
            float p1X = GameState.computeCardStartX(cardTexture, 13, cardSpacing, MultiPlayer);
            float p2X = GameState.computeCardStartX(cardTexture, 13, cardSpacing / 2, MultiPlayer);
            p1Label.setPosition(p1X - 80.0f, cardTexture.getRegionHeight() / 2);
            p1Label.setName("lblP1name");
            if (sharedPacket.isVersusMode) {
                p1Label.setText(sharedPacket.nicknameList.get(hostType.equals(Server) ? Player1 : Player3));
            } else {
                p1Label.setText(sharedPacket.nicknameList.get(hostType.equals(Server) ? Player1 : Player2));
            }
            p1Label.setEllipsis(true);
            p1Label.setAlignment(Align.center);
            p1Label.setWidth(80.0f);
            p2Label.setName("lblP2name");
            p2Label.setEllipsis(true);
            p2Label.setAlignment(Align.center);
            p2Label.setWidth(80.0f);
            if (sharedPacket.isVersusMode) {
                float p2Y = GameState.computeCardStartY(cardTexture, 13, cardSpacing / 2, MultiPlayer);
                if (sharedPacket.currentHostType.equals(Server)) {
                    p2Label.setPosition(10.0f, p2Y + cardSpacing / 2 * 13 + cardTexture.getRegionWidth());
                } else {
                    p2Label.setPosition(viewportWidth - cardTexture.getRegionHeight(), p2Y + cardSpacing / 2 * 13 + cardTexture.getRegionWidth());
                }
                p2Label.setText(sharedPacket.nicknameList.get(hostType.equals(Server) ? Player3 : Player1));
            } else {
                p2Label.setPosition(p2X - 80.0f, viewportHeight - cardTexture.getRegionHeight() / 2);
                p2Label.setText(sharedPacket.nicknameList.get(hostType.equals(Server) ? Player2 : Player1));
            }
            stage.addActor(p1Label);
            stage.addActor(p2Label);
        }
    }

    @Override
    public void pause() {
    }

    /**
     * Adds all remaining backs; callers skip it on exchange boards.
     */
    void addOpponentSprites() {
        for (CardImage sprite : (ArrayList<CardImage>) player2Sprites) {
            stage.addActor(sprite);
        }
        for (CardImage sprite : (ArrayList<CardImage>) player3Sprites) {
            stage.addActor(sprite);
        }
        for (CardImage sprite : (ArrayList<CardImage>) player4Sprites) {
            stage.addActor(sprite);
        }
    }

    @Override
    public void render(float delta) {
        // Bound on the first frame; catching BACK lets the stage's keyDown show the leave dialog.
        if (!inputProcessorSet) {
            inputProcessorSet = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        batch.setProjectionMatrix(camera.combined);

        // Match start is deferred by scheduleDelay; a CPU-selected trump then goes straight to the
        // board.
        if (pendingStartMatch) {
            pendingStartMatch = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    startNewMatch();
                    if (matchFinishedPending) {
                        matchFinishedPending = false;
                        pendingTroopSelect = true;
                    }
                }
            }, scheduleDelay);
        }

        // Client side: keeps rendering on and handles one polled situation per frame, clearing it
        // first so it runs only once.
        if (sharedPacket.currentHostType.equals(Client)) {
            if (!Gdx.graphics.isContinuousRendering())
                Gdx.graphics.setContinuousRendering(true);

            // After building the board from the deal, ResumeGame tells the server this device is
            // ready.
            if (sharedPacket.gameSituation.equals(Enums.GameSituation.ClientPrepareDeck)) {
                sharedPacket.gameSituation = Enums.GameSituation.None;
                handleGameSituation(Enums.GameSituation.ClientPrepareDeck);
                trumpType = sharedPacket.troopType;

                startClientMatch(Player1);
                handHistory = new HashMap<String, Hand>();
                if (!checkMatchOver()) {
                    setupPlayerLabels(sharedPacket.currentHostType);

                    if (!stage.getActors().contains(pauseButton, true)) {
                        stage.addActor(pauseButton);
                    }
                    addOpponentSprites();
                }

                //Let Server know that game has properly opened and is running
                PacketMessage packetMessage = new PacketMessage();
                packetMessage.gameSituation = Enums.GameSituation.ResumeGame;
                sendPacket(buildOutgoingPacket(packetMessage));
            } else if (sharedPacket.gameSituation.equals(Enums.GameSituation.ClientStartPlay)) {
                // The client selects the trump: only the five cards are shown.
                sharedPacket.gameSituation = Enums.GameSituation.None;
                handleGameSituation(Enums.GameSituation.ClientStartPlay);
                createPlayer1Cards();
                GameDialogs.showSelectTroopWarning(stage);
            }
        }

        // The server picks the trump locally: a fresh deal and its five cards.
        if (newMatchPending) {
            if (!Gdx.graphics.isContinuousRendering())
                Gdx.graphics.setContinuousRendering(true);

            newMatchPending = false;

            stage.clear();
            troopOwner = Player1;

            playerCards = CardUtils.dealHands();
            fiveCards = CardUtils.pickHand(playerCards, troopOwner);
            createPlayer1Cards();
            GameDialogs.showSelectTroopWarning(stage);
        } else if (pendingTroopSelect) {
            // Trump known: build the full board, adding labels and backs unless an exchange is on.
            pendingTroopSelect = false;
            handHistory = new HashMap<String, Hand>();
            setupClientTroopMatch(Player1);

            if (!checkMatchOver()) {
                setupPlayerLabels(sharedPacket.currentHostType);
                addOpponentSprites();
            }
        }

        // The stage is drawn before the turn flags are handled, so this frame shows the table
        // before the next move.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        // One turn flag per frame, handled after scheduleDelay: the local player's cards are
        // enabled, or a CPU seat's move is played. With handFinished set, the finished trick is
        // cleared first and the CPU leads through playAiTurnAfterReset.
        if (player1TurnPending) {
            player1TurnPending = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (handFinished) {
                        handFinished = false;
                        refreshNewHand();
                    } else {
                        for (Actor actor : stage.getActors()) {
                            if (currentPlayer.equals(Player1) && actor.getName().contains(Player1.name())) {
                                actor.setTouchable(Touchable.enabled);
                            }
                        }
                    }
                }
            }, scheduleDelay);
        } else if (player2TurnPending) {
            player2TurnPending = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (handFinished) {
                        handFinished = false;
                        refreshNewHand();
                        playAiTurnAfterReset(Player2);
                    } else {
                        playAiTurn(Player2);
                    }
                }
            }, scheduleDelay);
        } else if (player3TurnPending) {
            player3TurnPending = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (handFinished) {
                        handFinished = false;
                        refreshNewHand();
                        playAiTurnAfterReset(Player3);
                    } else {
                        playAiTurn(Player3);
                    }
                }
            }, scheduleDelay);
        } else if (player4TurnPending) {
            player4TurnPending = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (handFinished) {
                        handFinished = false;
                        refreshNewHand();
                        playAiTurnAfterReset(Player4);
                    } else {
                        playAiTurn(Player4);
                    }
                }
            }, scheduleDelay);
        }
    }

    @Override
    public void resize(int width, int height) {
        // Updates the viewport for the new window size, then re-centres the camera on the virtual
        // area.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2.0f, camera.viewportHeight / 2.0f, 0.0f);
    }

    @Override
    public void resume() {
    }

    @Override
    public void show() {
    }

    void initializeScreen() {
        // Order matters: the light and buttons must exist before disableCardActors reads their
        // names, and the bundle must be loaded before connectButton and reconnectLabel take their
        // texts.
        GameState.loadCardSound();
        createTurnIndicator();
        loadCardTypeIcons();
        createPauseButton();
        createRefreshButton();

        //load our full card deck into our hashmap
        cardImages = CardUtils.loadRegions();

        //load language resource bundle
        GameState.loadBundle(new Locale("en", "US", ""));

        skin = GameState.getSkin();

        connectButton = new TextButton(GameState.bundle.get("connect"), skin);
        connectButton.setVisible(false);
        connectButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Pressing it starts the staged reconnect sequence.
                handleGameSituation(Enums.GameSituation.Reconnect);
            }
        });

        p1Label = new Label("P1", skin);
        p2Label = new Label("P2", skin);

        reconnectLabel = new Label(GameState.bundle.get("please_wait"), skin);
        // The wait label sits at the bottom right, shown by showWaitDialog in label mode.
        reconnectLabel.setPosition(viewportWidth - 100, 10.0f);
        reconnectLabel.setName("lblReconnectDevice");
    }
}
