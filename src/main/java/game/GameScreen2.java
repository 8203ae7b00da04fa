/*
 * Runs a four-seat trick-taking card match on a libGDX stage. Player1 plays by touch or key
 * navigation, and the other three seats are driven by CpuPlayer. Nearly all match state is static
 * and shared. Static methods change that state and raise flags such as dealPending, refreshHand
 * and the per-seat turn-pending flags, and render consumes those flags each frame by scheduling
 * short timers for the next seat. A played card passes through recordCardPlayed, addTableCard and
 * resolveTrick, which scores the trick, checks for a finished match and rotates the turn. After a
 * seven or fifty-two result, the next deal starts with a card exchange.
 */
package game;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import app.ixteria.ai.CpuPlayer;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;
import cards.CardUtils;
import ui.CardActor;
import cards.ui.CardImage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Implements libGDX Screen. The constructor builds the stage and loads assets, and libGDX then
 * drives the screen through show, render, resize and hide.
 */
public class GameScreen2 implements Screen {
    /**
     * These are defaults only: initialize replaces both with the viewport settings before the
     * viewport is built.
     */
    public static int viewHeight = 384;
    public static int viewWidth = 600;
    /**
     * This is the size source for layout. createHandSprites sets it to the first dealt face card's
     * region, and every position formula scales off its region width and height.
     */
    public static TextureRegion cardTexture = new TextureRegion();
    /**
     * Holds Player1's CardActor sprites in on-screen order. It is null from resetGame or
     * startNewMatch until the next createHandSprites or setupPlayerHand.
     */
    public static ArrayList handSprites;
    /**
     * Atlas regions keyed by card ImageName, filled once by loadAssets and cleared by
     * releaseResources.
     */
    public static HashMap cardTextures;
    /**
     * Trick counter for the match, raised by recordCardPlayed on the first card of each trick; its
     * string form is the key into handHistory.
     */
    public static int handNumber;
    /**
     * Number of cards played in the current trick, from 0 to 4. startNewHand returns it to 0 once
     * it reaches 4, which lets recordCardPlayed open the next trick.
     */
    public static int cardsPlayedInHand;
    /**
     * Maps each seat to its Player. saveGameState gives this same map object to CpuPlayer, so
     * changes made on either side are seen by both.
     */
    public static HashMap players;
    /**
     * The hand CardUtils.pickHand returns for the starting seat. pickTrumpSuit chooses trump from
     * it, and createHandSprites draws it for Player1.
     */
    public static ArrayList dealtCards;
    public static Enums.Players currentTurn;
    /**
     * Maps each seat to an int array holding the x and y where that seat's table card is placed.
     */
    public static HashMap playerPositions;
    public static int cardSpacing = 20;
    public static Enums.CardType trumpSuit;
    public static Enums.Players startingPlayer;
    public static boolean handActive = true;
    public static boolean exchangeInProgress = false;
    /**
     * Copies of the Player1 cards chosen for a seven or fifty-two exchange. checkExchangeReady
     * fills it and exchangeCards reads it.
     */
    public static ArrayList exchangeCards;
    /**
     * When raised, render rebuilds every hand through setupPlayerHand on the next frame.
     */
    public static boolean refreshHand = false;
    public static CardImage turnLight;
    /**
     * Each turn-pending flag is consumed by render, which schedules that seat's move after
     * refreshDelay seconds. Only one flag is taken per frame, in seat order.
     */
    public static boolean player1TurnPending = false;
    public static boolean player2TurnPending = false;
    public static boolean player3TurnPending = false;
    public static boolean player4TurnPending = false;
    public static VerticalGroup scoreGroup;
    public static boolean newMatchRequested = false;
    public static GameStat gameStat;
    public static Skin skin;
    static Stage stage;
    static boolean cpuLogEnabled = false;
    /**
     * Actors on the table for the trick in progress; startNewHand removes them from the stage.
     */
    static ArrayList tableActors;
    /**
     * Delay in seconds for the Timer tasks that render schedules.
     */
    public static long refreshDelay = 1;
    /**
     * Tells render to show Player1's picked hand together with the trump selection dialog.
     */
    public static boolean dealPending = false;
    private static boolean debugMode = false;
    public static boolean inputInitialized = false;
    TextureRegion cardRegion;
    public static HashMap typeIcons;
    /**
     * startNewMatch sets this when a CPU seat leads, and the new-match task in render turns it
     * into refreshHand.
     */
    public static boolean aiLeadPending = false;
    /**
     * Latches once a lead card passes GameState.isHeartStrengthOne, and is passed to CpuPlayer as
     * finalHand.
     */
    public static boolean heartOneLed = false;
    public static boolean pendingFiftyTwo = false;
    public static ArrayList player2Sprites;
    public static ArrayList player3Sprites;
    public static ArrayList player4Sprites;
    public static int player4X;
    public static int player2Y;
    /**
     * Tells the next seat's timer task to clear the previous trick with startNewHand before that
     * seat moves.
     */
    public static boolean pendingCleanup = false;
    public static boolean team1HasTroop = false;
    public static boolean team2HasTroop = false;
    /**
     * Hand records keyed by the string form of handNumber; each record holds the
     * seat-to-HandDetail map of one trick.
     */
    public static HashMap handHistory;
    static CardImage pauseButton;
    /**
     * Selects which step the DPAD_CENTER key performs in the alternate layout.
     */
    static Enums.ActionType actionType;
    GameApp game;
    OrthographicCamera camera;
    SpriteBatch batch;
    Viewport viewport;
    /**
     * Index into handSprites of the card picked by key navigation, or -1 when no card is picked.
     */
    int selectedIndex = -1;
    /**
     * True when the connection handler reports key navigation. It turns on the D-pad handling and
     * the prefix-marked dialog buttons.
     */
    boolean altLayout = false;
    Timer player1Timer, player2Timer, player3Timer, player4Timer, newMatchTimer;
    /**
     * Milliseconds at the last hide. show uses it to push the shared Timer back by the time the
     * screen was away.
     */
    long lastHideMillis;
    boolean isPaused = false;

    /**
     * Builds the camera, viewport, stage and assets at once, so the first render already finds the
     * dealPending flag that loadAssets raises.
     */
    public GameScreen2(GameApp game) {
        this.game = game;
        initialize();
    }

    /**
     * Clears the finished trick from the table. The turn timers call this when pendingCleanup is
     * set. The score labels are rebuilt only when all four cards were played, and Player1's hand
     * is re-enabled if Player1 moves next. Errors are logged and swallowed, so a failure does not
     * escape the timer task.
     */
    public static void startNewHand() {

        try {
            if (cardsPlayedInHand == 4) {

                // Resetting to 0 here is what makes recordCardPlayed open a new trick and raise
                // handNumber on the next card.
                cardsPlayedInHand = 0;
                showScores();
            }

            // Each actor is removed from the stage before the list is emptied; clearing only the
            // list would leave the cards drawn.
            Iterator<Actor> it = tableActors.iterator();
            while (it.hasNext()) {
                Actor a = it.next();
                a.remove();
            }

            tableActors.clear();

            // Only Player1 is re-enabled here; CPU seats move through their own timers.
            if (currentTurn.equals(Enums.Players.Player1)) {
                enableHand();
            }
        } catch (Exception ex) {
            if (debugMode)
                GameState.appendLog("RefreshNewHand" + ex.getMessage());
            GameState.logError("newhand", ex);
        }
    }

    /**
     * Passes a played card's HighestRank or LowestRank flag on to another card of the same suit
     * that someone still holds. Every seat's remaining cards of that suit are gathered and sorted
     * with GameState.sortByStrength. The last card then gets HighestRank, or the first gets
     * LowestRank. If no seat holds the suit any more, nothing is marked. A card carrying both
     * flags only passes on HighestRank.
     */
    public static void markRankedCard(Card card) {
        ArrayList<Card> list = new ArrayList<>();
        if (card.HighestRank) {
            Iterator<Map.Entry<Enums.Players, Player>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Enums.Players, Player> playerEntry = it.next();
                for (Card c : playerEntry.getValue().Cards) {
                    if (c.Type.equals(card.Type)) {
                        list.add(c);
                    }
                }
            }

            if (list.size() > 0) {
                GameState.sortByStrength(list);
                list.get(list.size() - 1).HighestRank = true;
            }

        } else if (card.LowestRank) {
            Iterator<Map.Entry<Enums.Players, Player>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Enums.Players, Player> playerEntry = it.next();
                for (Card c : playerEntry.getValue().Cards) {
                    if (c.Type.equals(card.Type)) {
                        list.add(c);
                    }
                }
            }

            if (list.size() > 0) {
                GameState.sortByStrength(list);
                list.get(0).LowestRank = true;
            }
        }
    }

    /**
     * Removes from source the first card whose Id equals matchCard's Id, and returns the same list
     * object. Matching by Id lets a copy made by copyCard remove its original.
     */
    public static ArrayList removeCardFrom(ArrayList source, Card matchCard) {
        Card found = new Card();
        Iterator<Card> it = source.iterator();
        while (it.hasNext()) {
            Card c = it.next();
            if (c.Id.equals(matchCard.Id)) {
                found = c;
                break;
            }
        }
        // Only a match with positive Strength is removed; when no Id matches, found is still the
        // placeholder Card created above.
        if (found.Strength > 0) {
            source.remove(found);
        }

        return source;

    }

    /**
     * Moves Player1's played CardActor from the hand list to the table list. The remaining hand
     * sprites are repacked left to right at cardSpacing, lowered and unselected. The played sprite
     * itself stays on the stage.
     */
    public static void moveCardToTable(CardActor card) {

        // The start x is centred on the size of Player1's Cards model list, not on the size of
        // handSprites.
        int x = GameState.computeCardStartX(GameScreen2.cardTexture, ((Player) GameScreen2.players.get(Enums.Players.Player1)).Cards.size(), GameScreen2.cardSpacing, Enums.Mode.SinglePlayer);

        tableActors.add(card);
        handSprites.remove(card);
        for (Iterator<CardActor> it = handSprites.iterator(); it.hasNext(); ) {
            CardActor sprite = it.next();
            sprite.setPosition(x, 0);
            sprite.selected = false;
            sprite.lifted = false;
            x += GameScreen2.cardSpacing;
        }
    }

    /**
     * Lowers and deselects every hand sprite except the one whose name matches selectedCard; a
     * null selectedCard lowers them all. Sprite names are "Player1" followed by the card's image
     * name, so the match is by card image.
     */
    public static void lowerHandCards(CardActor selectedCard) {
        for (Iterator<CardActor> it = handSprites.iterator(); it.hasNext(); ) {
            CardActor sprite = it.next();
            if (selectedCard == null || !sprite.getName().equals(selectedCard.getName())) {
                sprite.setPosition(sprite.getX(), 0);
                sprite.selected = false;
                sprite.lifted = false;
            }
        }
    }

    /**
     * Re-centres a CPU seat's face-down sprites at half cardSpacing after one has been removed.
     * Player2's sprites spread along x at player2Y. Player3's and Player4's spread along y at a
     * fixed x. Player1 is ignored.
     */
    public static void arrangeOpponentCards(Enums.Players player) {
        int x;
        int i;
        switch (player) {
            case Player2:
                x = GameState.computeCardStartX(GameScreen2.cardTexture, player2Sprites.size(), cardSpacing / 2, Enums.Mode.SinglePlayer);
                for (i = 0; i < player2Sprites.size(); i++) {
                    ((CardImage) player2Sprites.get(i)).setPosition(x, player2Y);
                    x += cardSpacing / 2;
                }
                break;
            case Player3:
                int y = GameState.computeCardStartY(GameScreen2.cardTexture, player3Sprites.size(), cardSpacing / 2, Enums.Mode.SinglePlayer);
                for (i = 0; i < player3Sprites.size(); i++) {
                    ((CardImage) player3Sprites.get(i)).setPosition(cardSpacing, y);
                    y += cardSpacing / 2;
                }
                break;
            case Player4:
                y = GameState.computeCardStartY(GameScreen2.cardTexture, player4Sprites.size(), cardSpacing / 2, Enums.Mode.SinglePlayer);
                for (i = 0; i < player4Sprites.size(); i++) {
                    ((CardImage) player4Sprites.get(i)).setPosition(player4X, y);
                    y += cardSpacing / 2;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Moves the green turn light beside the seat in currentTurn. For a CPU seat it also raises
     * that seat's pending flag together with pendingCleanup, so the seat's timer first runs
     * startNewHand and then enters through CpuPlayer.playCpuStart. For Player1 the device vibrates
     * and no timer is requested here.
     */
    public static void placeTurnLight() {
        if (currentTurn.equals(Enums.Players.Player1)) {
            turnLight.setPosition(GameScreen2.viewWidth - (GameScreen2.cardTexture.getRegionWidth() * 2), (GameScreen2.cardTexture.getRegionHeight() * 0.50f));

            //VIBRATE
            Vibration.vibrateStrong();

        } else if (currentTurn.equals(Enums.Players.Player2)) {
            turnLight.setPosition(GameScreen2.viewWidth / 2 - 12, (GameScreen2.viewHeight - (GameScreen2.cardTexture.getRegionHeight() * 1.25f)));
            pendingCleanup = true;
            player2TurnPending = true;
        } else if (currentTurn.equals(Enums.Players.Player3)) {
            turnLight.setPosition((GameScreen2.cardTexture.getRegionWidth() * 1.25f) + 12, (GameScreen2.viewHeight / 2));
            pendingCleanup = true;
            player3TurnPending = true;
        } else if (currentTurn.equals(Enums.Players.Player4)) {
            turnLight.setPosition(GameScreen2.viewWidth - ((GameScreen2.cardTexture.getRegionWidth() * 1.78f)), (GameScreen2.viewHeight / 2));
            pendingCleanup = true;
            player4TurnPending = true;
        }

        // The light is added to the stage only once; later calls only move it.
        if (!stage.getActors().contains(turnLight, true)) {
            stage.addActor(turnLight);
        }
    }

    /**
     * Copies this screen's static match state into CpuPlayer's static fields, with seat as the
     * player CpuPlayer acts for. The players and handHistory maps are passed as the same objects.
     * Scalars such as the trick stage and hand number are snapshots, so this must run right before
     * every CpuPlayer call.
     */
    public static void saveGameState(Enums.Players seat) {
        //SAVE CONTEXT

        CpuPlayer.gameMode = Enums.Mode.SinglePlayer;
        CpuPlayer.localPlayer = seat;
        CpuPlayer.playerMap = GameScreen2.players;
        CpuPlayer.trickStage = GameScreen2.cardsPlayedInHand;
        CpuPlayer.handNumber = GameScreen2.handNumber;
        CpuPlayer.leadPlayer = GameScreen2.startingPlayer;
        CpuPlayer.logEnabled = cpuLogEnabled;
        CpuPlayer.finalHand = heartOneLed;
        CpuPlayer.gameStat = GameScreen2.gameStat;
        CpuPlayer.errorLogging = GameScreen2.debugMode;
        CpuPlayer.handMap = handHistory;
        CpuPlayer.team1HasTroop = team1HasTroop;
        CpuPlayer.team2HasTroop = team2HasTroop;

        CpuPlayer.trumpType = trumpSuit;
    }

    /**
     * Shows the trick scores and the match scores as two centred labels grouped near the
     * top-right. The group is built once and afterwards emptied and refilled, so repeated calls do
     * not stack labels. gameStat must not be null.
     */
    public static void showScores() {

        if (scoreGroup == null) {
            scoreGroup = new VerticalGroup();
            scoreGroup.setName("verticalGroup");
            scoreGroup.setPosition(GameScreen2.viewWidth - (GameScreen2.cardTexture.getRegionWidth() * 2), (GameScreen2.viewHeight - (GameScreen2.cardTexture.getRegionHeight() / 2)));
        } else {
            scoreGroup.clear();
        }

        Label lblHandScores = new Label(GameState.bundle.format("hand_score", String.valueOf(gameStat.Team1HandScore), String.valueOf(gameStat.Team2HandScore)), skin);
        lblHandScores.setAlignment(Align.center);
        lblHandScores.setName("lblHandScore");
        Label lblGameScores = new Label(GameState.bundle.format("match_score", String.valueOf(gameStat.Team1MatchScore), String.valueOf(gameStat.Team2MatchScore)), skin);
        lblGameScores.setAlignment(Align.center);
        lblGameScores.setName("lblMatchScore");
        scoreGroup.addActor(lblHandScores);
        scoreGroup.addActor(lblGameScores);
        scoreGroup.pack();

        // The group is added to the stage only if it is not already there, because stage.clear
        // elsewhere can remove it.
        if (!stage.getActors().contains(scoreGroup, true)) {
            stage.addActor(scoreGroup);
        }
    }

    /**
     * Places the suit icon for type next to the given seat and adds it to the stage. For Player3
     * and Player4 the position comes from their first face-down sprite, so those lists must not be
     * empty. A seat not matched by the switch keeps the icon at its current position.
     */
    public static void placeTrumpIcon(Enums.Players player, Enums.CardType type) {
        CardImage img = (CardImage) typeIcons.get(type);
        switch (player) {
            case Player2:
                img.setPosition(GameScreen2.viewWidth - ((GameScreen2.cardTexture.getRegionWidth() * 2.5f)), (GameScreen2.viewHeight - GameScreen2.cardTexture.getRegionHeight() * 0.50f));
                break;
            case Player3:
                CardImage p3card1 = (CardImage) player3Sprites.get(0);
                img.setPosition(p3card1.getX() + 20, p3card1.getY() - 24);
                break;
            case Player4:
                CardImage p4card1 = (CardImage) player4Sprites.get(0);
                img.setPosition(p4card1.getX() + 20, p4card1.getY() - 24);
                break;
            case Player1:
                img.setPosition(GameScreen2.viewWidth - (GameScreen2.cardTexture.getRegionWidth() * 2), GameScreen2.cardTexture.getRegionHeight() * 0.15f);
                break;
            default:
                break;
        }

        stage.addActor(img);
    }

    /**
     * Decides whether the new deal must start with a card exchange. If so, it sets which of
     * Player1's cards are touchable and opens the exchange dialog. It returns true only when the
     * dialog was shown, and render then holds back the pause button and the opponent sprites. A
     * null gameStat, or one without a seven or fifty-two, returns false.
     */
    public static boolean checkRoundOver() {

        // A pending fifty-two replaces gameStat with a fresh record won by Team1 and stops the
        // hand.
        if (pendingFiftyTwo) {

            gameStat = new GameStat();
            gameStat.TeamWinning = Enums.Team.Team1;
            if (gameStat.TeamWinning.equals(Enums.Team.Team2)) {
                currentTurn = Enums.Players.Player4;
            }
            gameStat.IsFiftyTwo = true;
            gameStat.IsSeven = false;
            pendingFiftyTwo = false;
            handActive = false;
        }

        if (gameStat != null) {
            boolean showBoard = false;
            boolean showPreBoard = false;
            // When Team1 won, Player1 may pick any card except one that would leave a suit with a
            // single card. When Team2 won, Player1 is limited by updateCardTouchability, and
            // showPreBoard is passed to the dialog as true.
            if (gameStat.TeamWinning.equals(Enums.Team.Team1) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                updateSuitTouchability(null);
                showPreBoard = false;
                showBoard = true;
            } else if (gameStat.TeamWinning.equals(Enums.Team.Team2) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                updateCardTouchability();
                showBoard = true;
                showPreBoard = true;
            }


            if (showBoard) {
                placeTrumpIcon(Enums.Players.Player1, trumpSuit);
                GameDialogs.showExchangeWarning(stage, gameStat.IsSeven, showPreBoard, trumpSuit, Enums.Mode.SinglePlayer, "");
            }

            return showBoard;

        } else {
            return false;
        }
    }

    /**
     * Checks the trick scores after a closed trick. It returns true when the match is decided,
     * after adding one to the winner's match score and setting TeamWinning. Example: 7 to 3 ends
     * it for Team1. 7 to 0 only sets IsSeven and returns false. A later 7 to 1 ends it with
     * IsSeven still set. A run to 13 to 0 ends it as a fifty-two, with IsSeven cleared.
     */
    public static Boolean checkMatchOver() {

        if (gameStat.Team1HandScore >= 7 || gameStat.Team2HandScore >= 7) {

            if (gameStat.Team1HandScore == 7 && gameStat.Team2HandScore == 0) {
                gameStat.IsSeven = true;
                gameStat.IsFiftyTwo = false;
            } else if (gameStat.Team2HandScore == 7 && gameStat.Team1HandScore == 0) {
                gameStat.IsSeven = true;
                gameStat.IsFiftyTwo = false;
            }

            // Both teams have scored, and one side has at least 7, so the higher trick score takes
            // the match.
            if (gameStat.Team1HandScore > 0 && gameStat.Team2HandScore > 0) {
                //SHOW BOARD

                if (gameStat.Team1HandScore > gameStat.Team2HandScore) {
                    gameStat.Team1MatchScore += 1;
                } else {
                    gameStat.Team2MatchScore += 1;
                }

                if (gameStat.Team1HandScore > gameStat.Team2HandScore) {
                    gameStat.TeamWinning = Enums.Team.Team1;
                } else if (gameStat.Team1HandScore < gameStat.Team2HandScore) {
                    gameStat.TeamWinning = Enums.Team.Team2;
                }

                return true;
            } else if (gameStat.Team1HandScore == 13) {
                gameStat.Team1MatchScore += 1;
                gameStat.TeamWinning = Enums.Team.Team1;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = true;
                return true;

            } else if (gameStat.Team2HandScore == 13) {
                gameStat.Team2MatchScore += 1;
                gameStat.TeamWinning = Enums.Team.Team2;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = true;
                return true;
            }

        }

        return false;
    }

    static boolean isDebug() {
        return debugMode;
    }

    /**
     * Clears the whole stage and shows the new-match label. The label starts at the top centre,
     * moves to the middle in one second, grows to double size over three seconds and fades out
     * over four. resolveTrick schedules this on the shared Timer one second after a match ends.
     */
    static void showNewMatchLabel() {
        stage.clear();
        Label lblMsg = new Label(GameState.bundle.get("new_match"), skin);
        Container ctnMsg = new Container(lblMsg);
        ctnMsg.setTransform(true);

        ctnMsg.setPosition(GameScreen2.viewWidth / 2, GameScreen2.viewHeight);
        ctnMsg.addAction(Actions.parallel(Actions.scaleTo(2.0f, 2.0f, 3),
                Actions.moveTo(GameScreen2.viewWidth / 2, GameScreen2.viewHeight / 2, 1, Interpolation.circle),
                Actions.fadeOut(4)));
        stage.addActor(ctnMsg);


    }

    /**
     * Counts hand cards lifted to at least half a card height, plus the card being touched now;
     * a touched card that is already lifted is being lowered, so it leaves the count.
     * Exactly 1 card after a seven or 2 after a fifty-two makes the selection ready. Example:
     * after a fifty-two, one lifted card plus the touched one gives 2.
     */
    public static boolean checkExchangeReady(CardActor card) {

        boolean ready = false;
        ArrayList<CardActor> sprites = new ArrayList<>();

        // Two cards are exchanged after a fifty-two and one after a seven.
        int count = 2;

        if (gameStat.IsSeven) {
            count = 1;
        }

        CardActor cactor;
        for (Iterator<CardActor> iterator = handSprites.iterator(); iterator.hasNext(); ) {
            cactor = iterator.next();
            // A sprite counts as chosen when its y is at least half a card height above the
            // baseline. updateSuitTouchability uses the same threshold to leave chosen cards
            // alone.
            if (cactor.getY() >= Math.round(GameScreen2.cardTexture.getRegionHeight() * 0.50f)) {
                sprites.add(cactor);
            }
        }
        boolean lowering = sprites.remove(card);
        if (!lowering) {
            sprites.add(card);
        }

        ready = sprites.size() == count;

        if (ready) {
            // The list is refilled with copies from copyCard; exchangeCards later removes them
            // from Player1's cards by Id.
            if (exchangeCards == null) {
                exchangeCards = new ArrayList<>();
            } else {
                exchangeCards.clear();
            }
            for (Iterator<CardActor> iterator = sprites.iterator(); iterator.hasNext(); ) {
                cactor = iterator.next();
                exchangeCards.add(copyCard(cactor.card));
            }
        } else {

            // While the selection is still short, the suit that would be left with one card is
            // locked, counting the touched card as already taken unless it is being lowered.
            if (gameStat.TeamWinning.equals(Enums.Team.Team1)) {
                updateSuitTouchability(lowering ? null : card.card);
            }

        }

        return ready;
    }

    /**
     * Copies Type, Strength, Troop, both rank flags, Id and ImageName into a new Card. The copy
     * keeps the source's Id, which is what removeCardFrom matches on.
     */
    public static Card copyCard(Card card) {
        Card newCard = new Card();
        newCard.Type = card.Type;
        newCard.Strength = card.Strength;
        newCard.Troop = card.Troop;
        newCard.HighestRank = card.HighestRank;
        newCard.LowestRank = card.LowestRank;
        newCard.Id = card.Id;
        newCard.ImageName = card.ImageName;
        return newCard;
    }

    /**
     * Plays one CPU move inside a trick: state is pushed into CpuPlayer, the move runs, and the
     * two team troop flags are read back.
     */
    public static void playAiTurn(Enums.Players player) {

        saveGameState(player);

        //ENTRY POINT
        CpuPlayer.playCpuTurn();
        restoreSavedFlags();
    }

    /**
     * Chooses the trump suit from dealtCards. The first card flagged HighestRank is taken at once.
     * Otherwise the strongest card with Strength above 9 is taken, the first of any equals.
     * Example: Strengths 4, 12, 10, 12 with no ranked card pick the first 12.
     */
    public static void pickTrumpSuit() {

        Card trumpCard = new Card();
        int curStrength = 0;

        for (Iterator<Card> iterator = dealtCards.iterator(); iterator.hasNext(); ) {
            Card c = iterator.next();
            int strength = c.Strength;

            if (c.HighestRank) {
                trumpCard = c;
                break;
            }

            if (strength > 9 && strength > curStrength) {
                curStrength = strength;
                trumpCard = c;
            }
        }

        trumpSuit = trumpCard.Type;
    }

    /**
     * Same as playAiTurn, but enters through CpuPlayer.playCpuStart; render uses it when the seat
     * leads after startNewHand has cleared the table.
     */
    public static void playAiTurnAfterReset(Enums.Players player) {

        saveGameState(player);

        CpuPlayer.playCpuStart();
        restoreSavedFlags();
    }

    /**
     * Stops Player1's hand sprites from receiving touches while another seat is to move; the card
     * model is not changed.
     */
    public static void disableHand() {
        CardActor sprite;
        for (Iterator<CardActor> iterator = handSprites.iterator(); iterator.hasNext(); ) {
            sprite = iterator.next();
            sprite.setTouchable(Touchable.disabled);
        }
    }

    /**
     * Makes every hand sprite touchable, which also lifts any per-suit or per-card locks left from
     * an exchange.
     */
    public static void enableHand() {
        CardActor sprite;
        for (Iterator<CardActor> iterator = handSprites.iterator(); iterator.hasNext(); ) {
            sprite = iterator.next();
            sprite.setTouchable(Touchable.enabled);
        }
    }

    /**
     * Carries out the seven or fifty-two exchange on clones of all four hands. It writes the
     * clones back to the players, sorts Player1's cards, ends the exchange and asks render for a
     * rebuild. Each transfer list is drained in order until the receiving hand reaches its target
     * size: 13 plus the exchange count for Player1 and Player2, and 13 for Player3 and Player4.
     * Errors are logged and swallowed.
     */
    public static void exchangeCards() {
        try {

            boolean team1Looser = !gameStat.TeamWinning.equals(Enums.Team.Team1);
            int numExchange;

            if (gameStat.IsSeven) {
                numExchange = 1;
            } else {
                numExchange = 2;
            }

            ArrayList p1Cards = new ArrayList<>();
            ArrayList p2Cards = new ArrayList<>();
            ArrayList p3Cards = new ArrayList<>();
            ArrayList p4Cards = new ArrayList<>();

            // Each CPU seat's cards are sorted into three copy lists. The first holds troops other
            // than the heart strength one card. The second holds ranked cards, meaning a non-troop
            // HighestRank card or the heart strength one card. The third holds low cards:
            // non-troop, unranked and below Strength 11.
            ArrayList p2Trumps = new ArrayList<>();
            ArrayList p3Trumps = new ArrayList<>();
            ArrayList p4Trumps = new ArrayList<>();

            ArrayList p2Ranks = new ArrayList<>();
            ArrayList p3Ranks = new ArrayList<>();
            ArrayList p4Ranks = new ArrayList<>();

            ArrayList p2Low = new ArrayList<>();
            ArrayList p3Low = new ArrayList<>();
            ArrayList p4Low = new ArrayList<>();

            Iterator<Map.Entry<Enums.Players, Player>> pit = players.entrySet().iterator();
            while (pit.hasNext()) {
                Map.Entry<Enums.Players, Player> playerEntry = pit.next();
                switch (playerEntry.getKey()) {
                    case Player1:
                        // These are shallow clones, so adding to or removing from them does not
                        // touch any player's Cards until the write-back below.
                        p1Cards = (ArrayList) playerEntry.getValue().Cards.clone();
                        break;
                    case Player2:
                        p2Cards = (ArrayList) playerEntry.getValue().Cards.clone();
                        break;
                    case Player3:
                        p3Cards = (ArrayList) playerEntry.getValue().Cards.clone();
                        break;
                    case Player4:
                        p4Cards = (ArrayList) playerEntry.getValue().Cards.clone();
                        break;
                    default:
                        break;
                }

                if (!playerEntry.getKey().equals(Enums.Players.Player1)) {
                    for (Iterator<Card> cit = playerEntry.getValue().Cards.iterator(); cit.hasNext(); ) {
                        Card c = cit.next();

                        if (c.Troop && !GameState.isHeartStrengthOne(c)) {
                            switch (playerEntry.getKey()) {
                                case Player2:
                                    p2Trumps.add(copyCard(c));
                                    break;
                                case Player3:
                                    p3Trumps.add(copyCard(c));
                                    break;
                                case Player4:
                                    p4Trumps.add(copyCard(c));
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (!c.Troop && c.HighestRank || GameState.isHeartStrengthOne(c)) {
                            switch (playerEntry.getKey()) {
                                case Player2:
                                    p2Ranks.add(copyCard(c));
                                    break;
                                case Player3:
                                    p3Ranks.add(copyCard(c));
                                    break;
                                case Player4:
                                    p4Ranks.add(copyCard(c));
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (!c.Troop && !c.HighestRank && !GameState.isHeartStrengthOne(c) && c.Strength < 11) {
                            switch (playerEntry.getKey()) {
                                case Player2:
                                    p2Low.add(copyCard(c));
                                    break;
                                case Player3:
                                    p3Low.add(copyCard(c));
                                    break;
                                case Player4:
                                    p4Low.add(copyCard(c));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                }
            }

            Card copy;
            // Team2 won. Player3 and Player4 hand low cards to Player1 and Player2. Player2 then
            // gives its troops, and after them its ranked cards, to Player4 until Player4 holds 13
            // again.
            if (team1Looser) {


                for (Iterator<Card> clit = p3Low.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    // The size check runs before each add. Example after a seven: Player1 holds
                    // 13, takes one card to reach 14, and the next pass breaks.
                    if (numExchange == 1 && p1Cards.size() == 14 ||
                            numExchange == 2 && p1Cards.size() == 15) {
                        break;
                    }
                    p1Cards.add(copy);
                    p3Cards = removeCardFrom(p3Cards, copy);

                }

                for (Iterator<Card> clit = p4Low.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p2Cards.size() == 14 ||
                            numExchange == 2 && p2Cards.size() == 15) {
                        break;
                    }
                    p2Cards.add(copy);
                    p4Cards = removeCardFrom(p4Cards, copy);

                }

                // Player4 has just given cards to Player2, so it refills from Player2 until it
                // holds 13 again. After a fifty-two it dropped to 11 and takes two cards back.
                for (Iterator<Card> clit = p2Trumps.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p4Cards.size() == 13 ||
                            numExchange == 2 && p4Cards.size() == 13) {
                        break;
                    }
                    p4Cards.add(copy);
                    p2Cards = removeCardFrom(p2Cards, copy);
                }

                for (Iterator<Card> clit = p2Ranks.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p4Cards.size() == 13 ||
                            numExchange == 2 && p4Cards.size() == 13) {
                        break;
                    }
                    p4Cards.add(copy);
                    p2Cards = removeCardFrom(p2Cards, copy);
                }

            } else {

                // Team1 won. Player3 gives troops, then ranked cards, then low cards to Player1,
                // each list only while Player1 is short. Player4 does the same for Player2, and
                // Player4 then refills to 13 from Player2's low cards.
                for (Iterator<Card> clit = p3Trumps.iterator(); clit.hasNext(); ) {
                    Card c = clit.next();

                    if (numExchange == 1 && p1Cards.size() == 14 ||
                            numExchange == 2 && p1Cards.size() == 15) {
                        break;
                    }

                    p1Cards.add(c);
                    p3Cards = removeCardFrom(p3Cards, c);

                }

                Card p3Card;
                for (Iterator<Card> clit = p3Ranks.iterator(); clit.hasNext(); ) {
                    p3Card = clit.next();

                    if (numExchange == 1 && p1Cards.size() == 14 ||
                            numExchange == 2 && p1Cards.size() == 15) {
                        break;
                    }

                    p1Cards.add(p3Card);
                    p3Cards = removeCardFrom(p3Cards, p3Card);
                }

                for (Iterator<Card> clit = p3Low.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p1Cards.size() == 14 ||
                            numExchange == 2 && p1Cards.size() == 15) {
                        break;
                    }
                    p1Cards.add(copy);
                    p3Cards = removeCardFrom(p3Cards, copy);
                }

                for (Iterator<Card> clit = p4Trumps.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p2Cards.size() == 14 ||
                            numExchange == 2 && p2Cards.size() == 15) {
                        break;
                    }
                    p2Cards.add(copy);
                    p4Cards = removeCardFrom(p4Cards, copy);
                }

                for (Iterator<Card> clit = p4Ranks.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p2Cards.size() == 14 ||
                            numExchange == 2 && p2Cards.size() == 15) {
                        break;
                    }
                    p2Cards.add(copy);
                    p4Cards = removeCardFrom(p4Cards, copy);
                }


                for (Iterator<Card> clit = p4Low.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p2Cards.size() == 14 ||
                            numExchange == 2 && p2Cards.size() == 15) {
                        break;
                    }
                    p2Cards.add(copy);
                    p4Cards = removeCardFrom(p4Cards, copy);
                }

                for (Iterator<Card> clit = p2Low.iterator(); clit.hasNext(); ) {
                    copy = clit.next();
                    if (numExchange == 1 && p4Cards.size() == 13 ||
                            numExchange == 2 && p4Cards.size() == 13) {
                        break;
                    }
                    p4Cards.add(copy);
                    p2Cards = removeCardFrom(p2Cards, copy);
                }


            }

            // For either winner, Player1 gives its chosen exchangeCards to Player3 until Player1
            // is back at 13, which refills Player3 after it gave its share above.
            for (Iterator<Card> clit = exchangeCards.iterator(); clit.hasNext(); ) {
                copy = clit.next();
                if (numExchange == 1 && p1Cards.size() == 13 ||
                        numExchange == 2 && p1Cards.size() == 13) {
                    break;
                }
                p3Cards.add(copy);
                p1Cards = removeCardFrom(p1Cards, copy);
            }

            Iterator<Map.Entry<Enums.Players, Player>> iterator =
                    players.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry<Enums.Players, Player> playerEntry = iterator.next();
                switch (playerEntry.getKey()) {
                    case Player1:
                        playerEntry.getValue().Cards = p1Cards;
                        break;
                    case Player2:
                        playerEntry.getValue().Cards = p2Cards;
                        break;
                    case Player3:
                        playerEntry.getValue().Cards = p3Cards;
                        break;
                    case Player4:
                        playerEntry.getValue().Cards = p4Cards;
                        break;
                    default:
                        break;
                }

            }

            // Only Player1's hand is re-sorted, by type then strength, because only that hand is
            // laid out face up from its list order.
            Collections.sort(((Player) players.get(Enums.Players.Player1)).Cards, GameState.typeThenStrengthComparator);
            gameStat.IsSeven = false;
            gameStat.IsFiftyTwo = false;
            exchangeInProgress = false;
            handActive = true;
            // The stage is emptied and refreshHand is raised, so the next render rebuilds all
            // hands from the new card lists.
            stage.clear();
            refreshHand = true;
        } catch (Exception ex) {
            if (debugMode)
                GameState.appendLog("ExchangeCard" + ex.getMessage());
            GameState.logError("exchange", ex);
        }
    }

    /**
     * If preferredCard is null or has no positive Strength, fallbackCard is played instead. The first face-down
     * sprite of the current CPU seat is removed, whichever card was chosen. Then the card is
     * recorded, the remaining sprites are re-centred, the card is placed on the table, and the
     * trick is resolved.
     */
    public static void playCard(Card leadCard, Card preferredCard, Card fallbackCard, boolean setTroop) {

        if (preferredCard == null || preferredCard.Strength <= 0) {
            preferredCard = fallbackCard;
        }

        ((Player) players.get(currentTurn)).Cards.remove(preferredCard);
        // One face-down sprite is dropped for the CPU seat whichever card was played; all of that
        // seat's sprites share the same back image.
        switch (currentTurn) {
            case Player2:

                if (stage.getActors().contains((Actor) player2Sprites.get(0), true)) {
                    ((CardImage) (player2Sprites.get(0))).remove();
                }
                if (player2Sprites.size() > 0) {
                    player2Sprites.remove(0);
                }
                break;
            case Player3:

                if (stage.getActors().contains((Actor) player3Sprites.get(0), true)) {
                    ((CardImage) (player3Sprites.get(0))).remove();
                }
                if (player3Sprites.size() > 0) {
                    player3Sprites.remove(0);
                }

                break;
            case Player4:

                if (stage.getActors().contains((Actor) player4Sprites.get(0), true)) {
                    ((CardImage) (player4Sprites.get(0))).remove();
                }
                if (player4Sprites.size() > 0) {
                    player4Sprites.remove(0);
                }
                break;
            default:
                break;
        }

        // recordCardPlayed must run before resolveTrick, because resolveTrick reads the Hand
        // record that recordCardPlayed creates or extends for the current handNumber.
        recordCardPlayed(preferredCard);
        arrangeOpponentCards(currentTurn);
        addTableCard(preferredCard, currentTurn);

        resolveTrick(leadCard);
    }

    /**
     * Reads back from CpuPlayer only the two team troop flags after a CPU move.
     */
    public static void restoreSavedFlags() {
        //BACK UP
        team1HasTroop = CpuPlayer.team1HasTroop;
        team2HasTroop = CpuPlayer.team2HasTroop;
    }

    /**
     * Logs a played card in handHistory under the seat in currentTurn. The first card of a trick
     * raises handNumber and opens a new Hand keyed by it. On the first trick after a reset it also
     * creates gameStat with zero scores. Later cards are added to that Hand's map, and a seat
     * recorded twice in one trick overwrites its own entry.
     */
    public static void recordCardPlayed(Card card) {

        if (cardsPlayedInHand == 0) {
            //NEW HAND
            handNumber++;
        }

        cardsPlayedInHand = cardsPlayedInHand + 1;

        HandDetail hd = new HandDetail();
        hd.Card = card;
        // CardPosition runs from 1 to 4, the order of play within the trick.
        hd.CardPosition = cardsPlayedInHand;
        hd.Won = false;

        //GAME STATS
        HashMap<Enums.Players, HandDetail> detailMap = new HashMap<>();
        detailMap.put(GameScreen2.currentTurn, hd);

        if (cardsPlayedInHand == 1) {
            Hand h = new Hand();
            h.CardPlayed = detailMap;
            h.Closed = false;
            h.HandId = GameScreen2.handNumber;
            h.TeamWon = null;
            handHistory.put(String.valueOf(h.HandId), h);

            if (gameStat == null) {
                gameStat = new GameStat();
                gameStat.Id = 1;
                gameStat.Team1HandScore = 0;
                gameStat.Team2HandScore = 0;
                gameStat.Team1MatchScore = 0;
                gameStat.Team2MatchScore = 0;
                gameStat.TeamWinning = null;
                gameStat.IsSeven = false;
                gameStat.IsFiftyTwo = false;
            }

        } else {
            ((Hand) handHistory.get(String.valueOf(GameScreen2.handNumber))).CardPlayed.put(currentTurn, hd);
        }
    }

    /**
     * Shows a played card face up at the seat's table position from playerPositions, and plays the
     * card sound. The card is registered in tableActors so that startNewHand can clear it. For
     * Player1 the image is added without its own position or name.
     */
    public static void addTableCard(Card card, Enums.Players turn) {

        TextureAtlas.AtlasRegion fromCard = (TextureAtlas.AtlasRegion) GameScreen2.cardTextures.get(card.ImageName);
        TextureRegion region = new TextureRegion(fromCard);
        CardImage img = new CardImage(region);

        int[] positions = (int[]) playerPositions.get(turn);
        switch (turn) {
            case Player1:
                break;
            case Player2:
                img.setTouchable(Touchable.disabled);
                img.setName(turn.name());
                img.setPosition(positions[0], positions[1]);
                break;
            case Player3:
                img.setTouchable(Touchable.disabled);
                img.setName(turn.name());
                img.setPosition(positions[0], positions[1]);
                break;
            case Player4:
                img.setTouchable(Touchable.disabled);
                img.setName(turn.name());
                img.setPosition(positions[0], positions[1]);
                break;
        }

        tableActors.add(img);
        stage.addActor(img);

        GameState.playCardSound();
    }

    /**
     * Once the Hand for handNumber has four entries, closes the trick. It asks
     * GameState.findTrickWinner for the winner, passes on rank flags, marks the winner's entry as
     * won, adds one to that team's trick score and checks for a finished match. Otherwise, and
     * after a closed trick, currentTurn moves on and the turn light follows. Player1 and Player2
     * form Team1; Player3 and Player4 form Team2.
     */
    public static void resolveTrick(Card leadCard) {
        Hand trickHand = ((Hand) handHistory.get(String.valueOf(GameScreen2.handNumber)));
        HashMap<Enums.Players, HandDetail> entry;
        entry = trickHand.CardPlayed;

        //CHECK HEART ONE LED
        if (!heartOneLed) {
            // Only the trick's lead card is checked, and once set the flag stays set until
            // startNewMatch or resetGame clears it.
            heartOneLed = GameState.isHeartStrengthOne(leadCard);
        }

        //HAND CLOSED
        if (entry.size() == 4) {
            Enums.Players winner = GameState.findTrickWinner(leadCard, GameScreen2.handNumber, handHistory);

            // Rank flags are passed on for each ranked card in the closed trick, so the next
            // holder of that suit's extreme card is marked before the next trick.
            for (Iterator<Map.Entry<Enums.Players, HandDetail>> iterator = entry.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Enums.Players, HandDetail> cardPlayed = iterator.next();

                if (cardPlayed.getValue().Card.HighestRank || cardPlayed.getValue().Card.LowestRank) {
                    markRankedCard(cardPlayed.getValue().Card);
                }
            }

            // currentTurn is set to the player before the winner, so the rotation below hands the lead to the winner
            switch (winner) {
                case Player1:
                    entry.get(Enums.Players.Player1).Won = true;
                    trickHand.TeamWon = Enums.Team.Team1;
                    trickHand.Closed = true;
                    currentTurn = Enums.Players.Player4;

                    //hand score
                    gameStat.Team1HandScore += 1;

                    break;
                case Player2:
                    entry.get(Enums.Players.Player2).Won = true;
                    trickHand.TeamWon = Enums.Team.Team1;
                    trickHand.Closed = true;
                    currentTurn = Enums.Players.Player3;

                    //hand score
                    gameStat.Team1HandScore += 1;

                    break;
                case Player3:
                    entry.get(Enums.Players.Player3).Won = true;
                    trickHand.TeamWon = Enums.Team.Team2;
                    trickHand.Closed = true;
                    currentTurn = Enums.Players.Player1;

                    //hand score
                    gameStat.Team2HandScore += 1;

                    break;
                case Player4:
                    entry.get(Enums.Players.Player4).Won = true;
                    trickHand.TeamWon = Enums.Team.Team2;
                    trickHand.Closed = true;
                    currentTurn = Enums.Players.Player2;

                    //hand score
                    gameStat.Team2HandScore += 1;

                    break;
                default:
                    break;
            }

            // On a finished match, the new-match label shows after 1 second and newMatchRequested
            // is set after 4, so render deals again only once the label animation has played.
            // Both run on the shared Timer, which resetGame clears. Returning here skips the turn
            // rotation below.
            if (checkMatchOver()) {
                if (!Gdx.graphics.isContinuousRendering()) {
                    Gdx.graphics.setContinuousRendering(true);
                }
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        showNewMatchLabel();
                    }
                }, 1);
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        newMatchRequested = true;
                    }
                }, 4);
                return;
            } else {
                // The next seat's timer will clear this trick from the table before that seat
                // moves.
                pendingCleanup = true;
            }

        }

        if (!stage.getActors().contains(turnLight, true)) {
            stage.addActor(turnLight);
        }

        if (!Gdx.graphics.isContinuousRendering()) {
            Gdx.graphics.setContinuousRendering(true);
        }

        // Play order is Player1, Player3, Player2, Player4, then back to Player1. Example: if
        // Player2 won, currentTurn was set to Player3 above, and this switch makes Player2 lead.
        // Each branch raises the pending flag that render turns into a timer.
        switch (currentTurn) {
            case Player1:
                currentTurn = Enums.Players.Player3;
                player3TurnPending = true;
                turnLight.setPosition((GameScreen2.cardTexture.getRegionWidth() * 1.25f) + 12, (GameScreen2.viewHeight / 2));
                break;
            case Player2:
                currentTurn = Enums.Players.Player4;
                player4TurnPending = true;
                turnLight.setPosition(GameScreen2.viewWidth - ((GameScreen2.cardTexture.getRegionWidth() * 1.78f)), (GameScreen2.viewHeight / 2));
                break;
            case Player3:
                currentTurn = Enums.Players.Player2;
                player2TurnPending = true;
                turnLight.setPosition(GameScreen2.viewWidth / 2 - 12, (GameScreen2.viewHeight - (GameScreen2.cardTexture.getRegionHeight() * 1.25f)));
                break;
            case Player4:
                currentTurn = Enums.Players.Player1;
                player1TurnPending = true;
                turnLight.setPosition(GameScreen2.viewWidth - (GameScreen2.cardTexture.getRegionWidth() * 2), (GameScreen2.cardTexture.getRegionHeight() * 0.50f));

                //VIBRATE
                Vibration.vibrateStrong();

                break;
            default:
                break;
        }
    }

    /**
     * Limits which of Player1's cards can go to Player3 after a Team2 win. Troops other than the
     * heart strength one card are counted; ranks counts non-troop HighestRank cards plus the heart
     * strength one card. With enough troops, only troops are touchable. If troops and ranks
     * together are enough, troops, HighestRank cards and the heart strength one card are
     * touchable. If even both together fall short, every card is touchable. Example after a
     * fifty-two: 1 troop plus 1 rank makes 2, so the second case applies.
     */
    public static void updateCardTouchability() {

        boolean isTroop = true;
        boolean isNormal = false;
        boolean disableAll = false;

        int troops = 0;
        int ranks = 0;
        int requirement = 2;

        if (gameStat.IsSeven) {
            requirement = 1;
        }

        //GET TROOPS
        for (Card card : ((Player) players.get(Enums.Players.Player1)).Cards) {
            if (card.Troop && !GameState.isHeartStrengthOne(card)) {
                troops++;
            }

            if (!card.Troop && card.HighestRank) {
                ranks++;
            }

            if (GameState.isHeartStrengthOne(card)) {
                ranks++;
            }
        }

        if (troops < requirement && (troops + ranks) >= requirement) {
            isTroop = false;
            isNormal = true;
        } else if (troops < requirement && (troops + ranks) < requirement) {
            disableAll = true;
            isTroop = false;
        }

        CardActor sprite = null;
        for (Iterator<CardActor> iterator = handSprites.iterator(); iterator.hasNext(); ) {
            sprite = iterator.next();

            if (isTroop && sprite.card.Troop) {
                sprite.setTouchable(Touchable.enabled);

            } else if (isNormal && (sprite.card.Troop || sprite.card.HighestRank || GameState.isHeartStrengthOne(sprite.card))) {
                sprite.setTouchable(Touchable.enabled);
            } else if (disableAll) {
                sprite.setTouchable(Touchable.enabled);
            } else {
                sprite.setTouchable(Touchable.disabled);
            }
        }

    }

    /**
     * Adds a request for the given card's suit to Player1's hints, creating the list on first use.
     * A suit already requested is not added twice, and types outside the four suits are ignored.
     */
    public static void addHint(Card c) {

        Player p1 = (Player) players.get(Enums.Players.Player1);
        if (p1.Hints == null) {
            p1.Hints = new ArrayList<>();
        }

        switch (c.Type) {
            case Spade:
                if (!p1.Hints.contains(Enums.Hint.RequestSpade)) {
                    p1.Hints.add(Enums.Hint.RequestSpade);
                }
                break;
            case Heart:
                if (!p1.Hints.contains(Enums.Hint.RequestHeart)) {
                    p1.Hints.add(Enums.Hint.RequestHeart);
                }
                break;
            case Diamond:
                if (!p1.Hints.contains(Enums.Hint.RequestDiamond)) {
                    p1.Hints.add(Enums.Hint.RequestDiamond);
                }
                break;
            case Club:
                if (!p1.Hints.contains(Enums.Hint.RequestClub)) {
                    p1.Hints.add(Enums.Hint.RequestClub);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Counts Player1's cards per suit and takes selected out of its suit. Every unlifted hand
     * sprite of a suit left with exactly one card becomes untouchable, and the rest become
     * touchable. Lifted sprites are skipped so a chosen card can still be lowered. Example: two
     * clubs with one selected leaves one, so the other club is locked; three hearts with one
     * selected leaves two, so hearts stay open.
     */
    public static void updateSuitTouchability(Card selected) {

        int s_count = 0, h_count = 0, d_count = 0, c_count = 0;
        ArrayList<Enums.CardType> skipSuit = new ArrayList<>();
        for (Card card : ((Player) players.get(Enums.Players.Player1)).Cards) {
            switch (card.Type) {
                case Spade:
                    s_count++;
                    break;
                case Heart:
                    h_count++;
                    break;
                case Diamond:
                    d_count++;
                    break;
                case Club:
                    c_count++;
                    break;
                default:
                    break;
            }
        }

        //SUBTRACT SELECTED

        if (selected != null) {
            switch (selected.Type) {
                case Spade:
                    s_count--;
                    break;
                case Heart:
                    h_count--;
                    break;
                case Diamond:
                    d_count--;
                    break;
                case Club:
                    c_count--;
                    break;
                default:
                    break;
            }
        }

        if (s_count == 1) {
            skipSuit.add(Enums.CardType.Spade);
        }
        if (d_count == 1) {
            skipSuit.add(Enums.CardType.Diamond);
        }
        if (c_count == 1) {
            skipSuit.add(Enums.CardType.Club);
        }
        if (h_count == 1) {
            skipSuit.add(Enums.CardType.Heart);
        }

        for (Iterator<CardActor> iterator = handSprites.iterator(); iterator.hasNext(); ) {
            CardActor sprite = iterator.next();
            if (sprite.getY() >= Math.round(GameScreen2.cardTexture.getRegionHeight() * 0.50f)) {
                continue;
            }

            if (skipSuit.contains(sprite.card.Type)) {
                sprite.setTouchable(Touchable.disabled);
            } else {
                sprite.setTouchable(Touchable.enabled);
            }
        }

    }

    /**
     * Builds 13 face-down sprites for the left seat from the theme's card back, flipped and turned
     * -90 degrees. They are stacked upwards at half cardSpacing, with x fixed at cardSpacing. The
     * origin is set to the corner for the turn and then moved to the centre. The sprites reach the
     * stage only through addSpritesToStage.
     */
    void createPlayer3Sprites() {

        player3Sprites = new ArrayList<>();

        TextureRegion stripRegion = GameState.getCurrentThemeRegion();
        TextureRegion region = new TextureRegion(stripRegion);
        region.flip(true, false);

        int numCards = 13;
        int y = GameState.computeCardStartY(region,
                numCards, cardSpacing / 2, Enums.Mode.SinglePlayer);

        for (int i = 0; i < numCards; i++) {
            CardImage s = new CardImage(region);
            s.setOrigin(0, 0);
            s.rotateBy(-90);
            s.setOrigin(region.getRegionWidth() / 2,
                    region.getRegionHeight() / 2);
            s.setPosition(cardSpacing, y);
            s.setName("spriteP3_" + String.valueOf(i));
            y += cardSpacing / 2;
            player3Sprites.add(s);
        }

    }

    /**
     * Builds 13 upright face-down sprites for the top seat, spread along x at half cardSpacing.
     */
    void createPlayer2Sprites() {

        player2Sprites = new ArrayList<>();

        TextureRegion stripRegion = GameState.getCurrentThemeRegion();
        TextureRegion region = new TextureRegion(stripRegion);

        int numCards = 13;

        int x = GameState.computeCardStartX(region,
                numCards, cardSpacing / 2, Enums.Mode.SinglePlayer);
        // Puts the sprites' top edge at viewHeight; the value is kept for arrangeOpponentCards.
        player2Y = GameScreen2.viewHeight - region.getRegionHeight();

        for (int i = 0; i < numCards; i++) {
            CardImage s = new CardImage(region);
            s.setPosition(x, player2Y);
            s.setName("spriteP2_" + String.valueOf(i));
            x += cardSpacing / 2;
            player2Sprites.add(s);
        }

    }

    /**
     * Starts a match: it clears the table, trick history and sprites, deals four new hands,
     * chooses the leading seat and picks that seat's hand. Match scores and the seven and
     * fifty-two flags in gameStat are kept and only trick scores are reset, so the following
     * rebuild can start the exchange. Errors are logged and swallowed.
     */
    public void startNewMatch() {

        try {

            Boolean team1Looser = false;
            Random rand = new Random();

            heartOneLed = false;
            team1HasTroop = false;
            team2HasTroop = false;

            stage.clear();
            tableActors = new ArrayList<>();
            handHistory = new HashMap<>();
            trumpSuit = null;
            GameScreen2.handSprites = null;

            if (player2Sprites != null) {
                player2Sprites.clear();
            }
            if (player2Sprites != null) {
                player3Sprites.clear();
            }
            if (player2Sprites != null) {
                player4Sprites.clear();
            }

            GameScreen2.handNumber = 0;
            GameScreen2.cardsPlayedInHand = 0;

            players.clear();
            dealtCards.clear();

            //NEW MATCH
            players = CardUtils.dealHands();

            // On the first match of a session, or after Team1 won, Player1 leads. After a Team2
            // win, Player3 leads when winner is 1 and Player4 when it is 2.
            int winner = 1 + rand.nextInt(2);
            if (gameStat == null) {
                team1Looser = true;
            } else {
                switch (gameStat.TeamWinning) {
                    case Team2:
                        team1Looser = false;
                        break;
                    case Team1:
                        team1Looser = true;
                        break;
                }

                gameStat.Team1HandScore = 0;
                gameStat.Team2HandScore = 0;
            }

            if (team1Looser) {
                GameScreen2.currentTurn = Enums.Players.Player1;
            } else {
                switch (winner) {
                    case 1:
                        //TEAM 2 WINNER
                        GameScreen2.currentTurn = Enums.Players.Player3;
                        break;
                    case 2:
                        GameScreen2.currentTurn = Enums.Players.Player4;
                        break;
                }
            }

            // Passed to CpuPlayer as leadPlayer by saveGameState.
            startingPlayer = currentTurn;

            //PICK HAND
            dealtCards = CardUtils.pickHand(players, GameScreen2.currentTurn);

            //TRIGGER REFRESH
            if (GameScreen2.currentTurn.equals(Enums.Players.Player1)) {
                // Player1 picks trump through the dialog render shows for dealPending. When a CPU
                // seat leads, trump is picked here, and the new-match task in render then raises
                // refreshHand.
                GameScreen2.dealPending = true;
            } else {
                //WAIT UNITL TROOP SELECTED
                pickTrumpSuit();
                aiLeadPending = true;
            }

        } catch (Exception ex) {
            if (debugMode)
                GameState.appendLog("RefreshNewMatchGame" + ex.getMessage());
            GameState.logError("newmatch", ex);
        }
    }

    /**
     * Draws the picked hand in dealtCards as Player1's CardActors, centred as five cards at full
     * cardSpacing. The first card's region becomes cardTexture, and later layouts measure from it.
     */
    public void createHandSprites() {

        handSprites = new ArrayList();
        int startingX = 0;

        Iterator<Card> iterator = dealtCards.iterator();
        while (iterator.hasNext()) {
            Card card = iterator.next();

            TextureAtlas.AtlasRegion fromCard = new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) GameScreen2.cardTextures.get(card.ImageName));
            cardRegion = new TextureRegion(fromCard);
            if (startingX == 0) {

                GameScreen2.cardTexture = cardRegion;
                startingX = GameState.computeCardStartX(GameScreen2.cardTexture,
                        5, GameScreen2.cardSpacing,
                        Enums.Mode.SinglePlayer);
                // Each seat's table position depends on the card size, so all positions are
                // computed from this first region.
                playerPositions = GameState.computePlayerPositions(cardRegion, Enums.Mode.SinglePlayer);
            }

            CardActor sprite = new CardActor(cardRegion);
            sprite.setPosition(startingX, 0);
            sprite.setName(Enums.Players.Player1.name().concat(card.ImageName));
            sprite.card = card;

            GameScreen2.handSprites.add(sprite);
            stage.addActor(sprite);

            startingX += GameScreen2.cardSpacing;
        }
    }

    /**
     * Rebuilds the whole table for a new deal. It empties the stage, marks the leading seat's
     * player and every card of trumpSuit as Troop, and lays out the seat's cards face up, centred
     * as 13. It then creates the three opponent sprite sets and locks the hand unless Player1
     * leads. After a seven or fifty-two it stops play and leaves the exchange to checkRoundOver.
     */
    public void setupPlayerHand(Enums.Players seat) {

        stage.clear();
        tableActors = new ArrayList<>();
        GameScreen2.handSprites = new ArrayList();
        ArrayList<Card> list = new ArrayList<>();

        Player player = (Player) players.get(seat);
        list = player.Cards;

        Iterator<Map.Entry<Enums.Players, Player>> iterator1 =
                GameScreen2.players.entrySet().iterator();

        while (iterator1.hasNext()) {
            Map.Entry<Enums.Players, Player> playerEntry = iterator1.next();

            if (GameScreen2.currentTurn.equals(playerEntry.getKey())) {
                playerEntry.getValue().Troop = true;
            }

            Iterator<Card> iterator = playerEntry.getValue().Cards.iterator();
            while (iterator.hasNext()) {
                Card card = iterator.next();
                // Every card is re-flagged, so flags from a previous trump are cleared; with a
                // null trumpSuit no card is marked as troop.
                card.Troop = card.Type.equals(trumpSuit) ? true : false;
            }
        }

        Iterator<Card> iterator = list.iterator();
        int startingX = 0;
        while (iterator.hasNext()) {
            Card card = iterator.next();

            TextureAtlas.AtlasRegion fromCard = new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) GameScreen2.cardTextures.get(card.ImageName));
            cardRegion = new TextureRegion(fromCard);
            if (startingX == 0) {

                startingX = GameState.computeCardStartX(cardRegion,
                        13, GameScreen2.cardSpacing,
                        Enums.Mode.SinglePlayer);
            }

            CardActor sprite = new CardActor(cardRegion);
            sprite.setPosition(startingX, 0);
            sprite.setName(Enums.Players.Player1.name().concat(card.ImageName));
            sprite.card = card;

            GameScreen2.handSprites.add(sprite);
            stage.addActor(sprite);

            startingX += GameScreen2.cardSpacing;
        }

        //OPPONENTS NOT LOCAL
        createPlayer2Sprites();
        // The opponent sprites are built here but not added to the stage; render adds them through
        // addSpritesToStage when no exchange is pending.
        createPlayer3Sprites();
        createPlayer4Sprites();

        if (!GameScreen2.currentTurn.equals(Enums.Players.Player1)) {
            disableHand();
        }

        // While an exchange is pending, the turn light and trump icon are not shown.
        if (gameStat != null && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
            handActive = false;
        } else {
            //Displays Trump
            placeTurnLight();
            placeTrumpIcon(GameScreen2.currentTurn, trumpSuit);

        }

    }

    /**
     * With a dialog open, arrows move the promptPrefix marker between yes and no. Otherwise
     * selection wraps around the hand and passes over untouchable cards. With no touchable card
     * the selection resets to -1.
     */
    void navigateHand(boolean forward) {
        if (handSprites == null || handSprites.size() < 1 || GameDialogs.dialogShowing) {
            if (GameDialogs.dialogShowing) {
                if (GameDialogs.yesNoShowing) {
                    if (forward) {
                        GameDialogs.yesButton.setText(GameState.bundle.get("yes"));
                        GameDialogs.noButton.setText(GameState.promptPrefix + GameState.bundle.get("no"));
                    } else {
                        GameDialogs.yesButton.setText(GameState.promptPrefix + GameState.bundle.get("yes"));
                        GameDialogs.noButton.setText(GameState.bundle.get("no"));
                    }
                }
            }


        } else {
            //DIRECTION
            if (forward) {
                selectedIndex++;
                if (selectedIndex >= handSprites.size()) {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (handSprites.size() - 1);
                }
            }

            CardActor target = (CardActor) handSprites.get(selectedIndex);
            // Up to size minus one further steps pass over untouchable cards. Adding size minus
            // one, modulo size, steps back by one. Example: with five cards, stepping back from 0
            // gives (0 + 4) % 5 = 4.
            for (int i = 1; i < handSprites.size() && !target.isTouchable(); i++) {
                selectedIndex = (selectedIndex + (forward ? 1 : handSprites.size() - 1)) % handSprites.size();
                target = (CardActor) handSprites.get(selectedIndex);
            }
            if (!target.isTouchable()) {
                selectedIndex = -1;
                return;
            }
            // A synthetic touchDown lets the card's own listener handle the pick as if tapped, and
            // DPAD_CENTER then moves it up.
            InputEvent ev = new InputEvent();
            ev.setType(InputEvent.Type.touchDown);
            target.fire(ev);
            actionType = Enums.ActionType.ChooseHighCard;

        }
    }

    /**
     * Sets up rendering and input. The view size comes from GameState settings, a FitViewport is
     * built with the camera centred on the view, and a Stage is created whose keyDown handles BACK
     * plus, in the alternate layout, the D-pad and the 1 key. It ends by loading assets, which
     * also deals the first hands.
     */
    public void initialize() {

        HashMap viewportSettings = GameState.getViewportSettings();
        viewWidth = Integer.valueOf((String) viewportSettings.get("viewportWidth"));
        viewHeight = Integer.valueOf((String) viewportSettings.get("viewportHeight"));
        batch = new SpriteBatch();
        camera = new OrthographicCamera();

        viewport = new FitViewport(viewWidth, viewHeight, camera);
        viewport.apply();
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);

        altLayout = game.connectionHandler.usesKeyNavigation();

        GameDialogs.prefixMarkedButtons = altLayout;
        stage = new Stage(viewport) {
            @Override
            public boolean keyDown(int key) {
                // BACK writes a state dump to the log in debug mode and returns to the menu. It
                // sets the menu's hasSavedGame flag and forces the menu to initialise again.
                if (key == Keys.BACK) {

                    if (isDebug()) {
                        GameState.appendLog("XXX: " + new Date(TimeUtils.millis())
                                .toString().concat(GameState.toPrettyJson(GameScreen2.players))
                                .concat(GameState.toPrettyJson(GameScreen2.handHistory)));
                    }

                    game.menuScreen.initialized = false;
                    game.menuScreen.hasSavedGame = true;
                    game.setScreen(game.menuScreen);
                }

                //ALT
                if (altLayout) {
                    switch (key) {
                        case Keys.DPAD_LEFT:
                            navigateHand(false);
                            break;
                        case Keys.DPAD_RIGHT:
                            navigateHand(true);
                            break;
                        // DPAD_CENTER acts on actionType. SelectTroop presses the dialog's OK
                        // button. ChooseHighCard drags the picked card to stage y 300 and moves on
                        // to SetTroop. SetTroop presses whichever of yes or no carries the prompt
                        // prefix.
                        case Keys.DPAD_CENTER:
                            if (actionType != null) {
                                InputEvent ev = new InputEvent();

                                switch (actionType) {
                                    case ChooseHighCard:
                                        if (selectedIndex < 0) {
                                            break;
                                        }
                                        //Move UP
                                        ev.setType(InputEvent.Type.touchDragged);
                                        ev.setStageY(300);
                                        ((CardActor) handSprites.get(selectedIndex)).fire(ev);
                                        actionType = Enums.ActionType.SetTroop;
                                        selectedIndex = -1;
                                        break;
                                    case SelectTroop:
                                        ev.setType(InputEvent.Type.touchDown);
                                        if (GameDialogs.okButton != null) {
                                            GameDialogs.okButton.fire(ev);
                                        }
                                        break;
                                    case SetTroop:
                                        ev.setType(InputEvent.Type.touchDown);
                                        if (GameDialogs.dialogShowing) {
                                            if (GameDialogs.yesButton.getText().toString().contains(GameState.promptPrefix)) {
                                                GameDialogs.yesButton.fire(ev);
                                            } else {
                                                GameDialogs.noButton.fire(ev);
                                            }
                                        }

                                        break;
                                }

                            }
                            break;
                        case Keys.NUM_1:

                            if (pauseButton != null) {
                                InputEvent ev = new InputEvent();
                                ev.setType(InputEvent.Type.touchDown);
                                pauseButton.fire(ev);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every key is passed on to the stage after being handled here.
                return super.keyDown(key);
            }
        };

        loadAssets();
    }

    /**
     * Stops and empties the shared Timer, every per-seat timer and the new-match timer, so no
     * queued move runs after the reset. It then clears the table, history, hands and every flag.
     * Nulling gameStat makes the next startNewMatch treat the match as the first one, with Player1
     * leading.
     */
    public void resetGame() {
        //RESET ON ALL TIMERS
        Timer.instance().stop();
        Timer.instance().clear();
        if (newMatchTimer != null) {
            newMatchTimer.stop();
            newMatchTimer.clear();
        }

        if (player1Timer != null) {
            player1Timer.stop();
            player1Timer.clear();
        }

        if (player2Timer != null) {
            player2Timer.stop();
            player2Timer.clear();
        }

        if (player3Timer != null) {
            player3Timer.stop();
            player3Timer.clear();
        }

        if (player4Timer != null) {
            player4Timer.stop();
            player4Timer.clear();
        }

        //RESET MODE
        stage.clear();
        tableActors = new ArrayList<>();
        handHistory = new HashMap<>();
        trumpSuit = null;
        GameScreen2.handSprites = null;
        GameScreen2.player2Sprites = new ArrayList<>();
        GameScreen2.player3Sprites = new ArrayList<>();
        GameScreen2.player4Sprites = new ArrayList<>();
        GameScreen2.handNumber = 0;
        GameScreen2.cardsPlayedInHand = 0;

        players.clear();
        dealtCards.clear();
        if (gameStat != null) {
            gameStat = null;
        }

        //RESET FLAGS
        handActive = true;
        exchangeInProgress = false;
        aiLeadPending = false;
        refreshHand = false;
        player1TurnPending = false;
        player2TurnPending = false;
        player3TurnPending = false;
        player4TurnPending = false;
        pendingCleanup = false;
        newMatchRequested = false;
        scoreGroup = null;
        exchangeCards = null;
        heartOneLed = false;
        team1HasTroop = false;
        team2HasTroop = false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void hide() {

        // The hide time is recorded and the shared Timer is stopped; show restarts it, delayed by
        // the time away, so the new-match tasks keep their remaining delay.
        lastHideMillis = TimeUtils.nanosToMillis(TimeUtils.nanoTime());

        Timer.instance().stop();
    }

    /**
     * Loads the suit icons, keyed by card type, that placeTrumpIcon uses.
     */
    public void loadTypeIcons() {
        typeIcons = GameState.getLogoActors();
    }

    void createTurnLight() {
        turnLight = new CardImage(GameState.getGreenLightRegion());
        turnLight.setName("green_light");
    }

    /**
     * In the alternate layout the pause button shows a number-one image, matching the 1 key that
     * fires it. Touching it opens the won-tricks screen for Team1 in single-player mode, after
     * resetting that screen's binding and loading flags.
     */
    public void createPauseButton() {
        pauseButton = new CardImage(altLayout ? GameState.getNumberOneRegion() : GameState.getPauseRegion());
        pauseButton.setName("pauseImage");
        pauseButton.setPosition(10, 10);
        pauseButton.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.wonTricksScreen.inputBound = false;
                game.wonTricksScreen.handsLoaded = false;
                game.wonTricksScreen.mode = Enums.Mode.SinglePlayer;
                game.wonTricksScreen.team = Enums.Team.Team1;
                game.setScreen(game.wonTricksScreen);
                return true;
            }
        });
    }

    /**
     * Frees the stage, batch, skin and card textures, and empties the opponent sprite lists.
     */
    public void releaseResources() {
        stage.dispose();
        batch.dispose();
        cardTextures.clear();
        if (cardRegion != null) {
            cardRegion.getTexture().dispose();
            if (cardTexture != null) {
                cardTexture.getTexture().dispose();
            }
        }

        skin.dispose();

        if (player2Sprites != null) {
            player2Sprites.clear();
            player3Sprites.clear();
            player4Sprites.clear();
        }
    }

    /**
     * Adds all three opponent sprite sets to the stage; the lists must already exist, which
     * setupPlayerHand ensures.
     */
    void addSpritesToStage() {
        for (CardImage s : (ArrayList<CardImage>) player2Sprites)
            stage.addActor(s);
        for (CardImage s : (ArrayList<CardImage>) player3Sprites)
            stage.addActor(s);
        for (CardImage s : (ArrayList<CardImage>) player4Sprites)
            stage.addActor(s);
    }

    @Override
    public void pause() {
    }

    /**
     * Each frame handles at most one new-match request and one deal or rebuild, then draws the
     * stage. After drawing, it turns at most one turn-pending flag into a one-shot Timer, checking
     * seats in order.
     */
    @Override
    public void render(float delta) {

        // The stage becomes the input processor on the first frame, and BACK is caught so that
        // keyDown receives it.
        if (!inputInitialized) {
            inputInitialized = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        // Clear screen
        ScreenUtils.clear(0f, 0f, 0f, 1f, true);

        // Update camera
        camera.update();
        batch.setProjectionMatrix(camera.combined);

        // The new match starts after refreshDelay. When a CPU seat leads, the task raises
        // refreshHand so the next frame lays out the hands.
        if (newMatchRequested) {
            newMatchRequested = false;
            //New match, fresh hand
            newMatchTimer = new Timer();
            newMatchTimer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {

                    GameScreen2.this.startNewMatch();

                    if (aiLeadPending) {
                        //WAIT UNTIL TROOP PICKED

                        aiLeadPending = false;
                        refreshHand = true;
                    }
                }
            }, refreshDelay);
        }

        // dealPending and refreshHand are not both handled in one frame; dealPending goes first
        // and refreshHand waits for a later frame.
        if (dealPending) {
            dealPending = false;

            actionType = Enums.ActionType.SelectTroop;
            stage.clear();
            createHandSprites();
            GameDialogs.showSelectTroopWarning(stage);
        } else if (refreshHand) {
            refreshHand = false;
            // Trick history starts empty for the rebuilt deal.
            GameScreen2.handHistory = new HashMap<>();
            setupPlayerHand(Enums.Players.Player1);

            // The pause button and the opponents are shown only when no exchange dialog was
            // opened.
            if (!checkRoundOver()) {
                if (!stage.getActors().contains(pauseButton, true)) {
                    stage.addActor(pauseButton);
                }
                addSpritesToStage();

            }


        }
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        //TIMERS

        if (player1TurnPending) {
            player1TurnPending = false;

            // Player1's timer either clears a finished trick with startNewHand, which re-enables
            // the hand because currentTurn is Player1, or simply enables the hand.
            player1Timer = new Timer();
            player1Timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (pendingCleanup) {
                        pendingCleanup = false;
                        startNewHand();
                    } else {
                        enableHand();
                    }
                }
            }, refreshDelay);

        } else if (player2TurnPending) {
            player2TurnPending = false;

            //CPU PLAYER 2
            player2Timer = new Timer();
            player2Timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    // A CPU seat leading after a closed trick first clears the table and enters
                    // through playAiTurnAfterReset; within a trick it follows through playAiTurn.
                    if (pendingCleanup) {
                        pendingCleanup = false;
                        startNewHand();
                        playAiTurnAfterReset(Enums.Players.Player2);
                    } else {
                        playAiTurn(Enums.Players.Player2);
                    }
                }
            }, refreshDelay);

        } else if (player3TurnPending) {
            player3TurnPending = false;

            //CPU Player 3
            player3Timer = new Timer();
            player3Timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (pendingCleanup) {
                        pendingCleanup = false;
                        startNewHand();
                        playAiTurnAfterReset(Enums.Players.Player3);
                    } else {
                        playAiTurn(Enums.Players.Player3);
                    }
                }
            }, refreshDelay);

        } else if (player4TurnPending) {
            player4TurnPending = false;

            //CPU PLAYER 4
            player4Timer = new Timer();
            player4Timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (pendingCleanup) {
                        pendingCleanup = false;
                        startNewHand();
                        playAiTurnAfterReset(Enums.Players.Player4);
                    } else {
                        playAiTurn(Enums.Players.Player4);
                    }
                }
            }, refreshDelay);

        }

    }

    @Override
    public void resize(int width, int height) {
        // Viewport handles zoom + letterbox automatically
        viewport.update(width, height);
        // The camera is recentred after each update so that world origin stays at the lower-left
        // of the fitted view.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
    }

    @Override
    public void resume() {
    }

    /**
     * Loads the sound, turn light, suit icons, pause button and card regions. It then deals a
     * first set of hands with Player1 picking and raises dealPending, so the first render shows
     * the trump selection. The bundle and skin are ready before any label is built, because labels
     * are only built in later frames.
     */
    void loadAssets() {
        GameState.loadCardSound();
        createTurnLight();
        loadTypeIcons();
        createPauseButton();
        cardTextures = CardUtils.loadRegions();
        startingPlayer = Enums.Players.Player1;
        players = CardUtils.dealHands();
        dealtCards = CardUtils.pickHand(players, startingPlayer);
        dealPending = true;
        GameState.loadBundle(new Locale("en", "US", ""));
        GameScreen2.skin = GameState.getSkin();
    }

    @Override
    public void show() {

        // Delays the shared Timer by the milliseconds since hide and restarts it, so tasks
        // scheduled through Timer.schedule resume with the delay they had left.
        long deltaMillis = TimeUtils.nanosToMillis(TimeUtils.nanoTime()) - lastHideMillis;

        Timer.instance().delay(deltaMillis);
        Timer.instance().start();
    }

    /**
     * Builds 13 face-down sprites for the right seat, turned +90 degrees about the corner and then
     * given a centre origin, stacked upwards at half cardSpacing.
     */
    void createPlayer4Sprites() {

        player4Sprites = new ArrayList<>();

        TextureRegion stripRegion = GameState.getCurrentThemeRegion();
        TextureRegion region = new TextureRegion(stripRegion);

        int numCards = 13;

        int y = GameState.computeCardStartY(region,
                numCards, cardSpacing / 2, Enums.Mode.SinglePlayer);
        // Keeps the column one cardSpacing in from the right edge; the value is kept for
        // arrangeOpponentCards.
        player4X = GameScreen2.viewWidth - region.getRegionWidth() - cardSpacing;

        for (int i = 0; i < numCards; i++) {
            CardImage s = new CardImage(region);
            s.setOrigin(0, 0);
            s.rotateBy(90);
            s.setOrigin(region.getRegionWidth() / 2,
                    region.getRegionHeight() / 2);
            s.setPosition(player4X, y);
            s.setName("spriteP4_" + String.valueOf(i));
            y += cardSpacing / 2;
            player4Sprites.add(s);
        }

    }
}
