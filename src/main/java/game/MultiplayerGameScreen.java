/*
 * Runs a four-seat networked match on a libGDX Stage, with the local player always seated as
 * Player1. The Slot1 device hosts: it draws the high-card ids, deals, and posts each next action
 * to the shared session, while every device advances through polling timers (scheduleStep and the
 * schedule*Task helpers) that wait for the session's current action type, from SetRandomCard
 * through SelectTroop, SetTroop, an optional ExchangeCard and RenderThirteenCard to Play. Timer
 * tasks and render share static fields; tasks raise flags such as dealPending, selectReady,
 * matchFinished and pendingPlayerN that render turns into scene changes. Played cards pass through
 * resolvePlay, recordPlayedCard and playCard, which score each four-card trick.
 */
package game;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import cards.CardUtils;
import cards.PlayerSetup;
import app.ixteria.ai.CpuPlayer;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;
import cards.ui.CardImage;
import cards.ui.FsCardActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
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
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MultiplayerGameScreen implements Screen {
    public static Skin skin;
    /**
     * Face-down actors for Player2's hand, thirteen when createPlayer2Sprites builds them;
     * removePlayedActor drops the first one for each card Player2 plays and
     * repositionOpponentCards recentres the rest. p3Sprites and p4Sprites follow the same rule for
     * their seats.
     */
    static ArrayList p2Sprites;
    static ArrayList p3Sprites;
    /**
     * Card the local turn plays; playSelectedCard finds its actor by ImageName and removes it from
     * the local hand.
     */
    public static Card selectedCard;
    static ArrayList p4Sprites;
    static GmsPlayer gmsPlayer;
    /**
     * handCount is the number of the current trick and the key of its Hand in hands; cardsInHand
     * counts the cards already in that trick, 1 to 4, and goes back to 0 in finishHand.
     */
    public static int handCount;
    public static int cardsInHand;
    static ArrayList playedActors;
    /**
     * Set when it is Player1's turn, as pendingPlayer2 to pendingPlayer4 are for the other seats;
     * render clears one per frame and schedules that seat's follow-up after turnDelay seconds.
     */
    static boolean pendingPlayer1;
    static GameApp.Analytics session;
    static boolean pendingPlayer2;
    /**
     * Per seat, a map holding at least "Nickname" and "CardTheme", read for labels and card backs.
     */
    public static Map playerInfo;
    static boolean pendingPlayer3;
    /**
     * Slot name ("Slot1" to "Slot4") to the seat drawn for it; slotOf walks it in reverse, and a
     * slot missing from it yields a null seat.
     */
    public static HashMap seatPlayers;
    static boolean pendingPlayer4;
    /**
     * Fixed x of Player4's card column and y of Player2's card row, set when the sprites are built
     * and reused by repositionOpponentCards.
     */
    static int p4X;
    static int p2Y;
    public static GameStat gameStat;
    /**
     * Turn light moved beside whichever seat plays next; drawAnimation also draws the pulse frames
     * at its position.
     */
    static CardImage greenLight;
    static VerticalGroup scoreGroup;
    static VerticalGroup highCardGroup;
    public static HashMap cardTypeIcons;
    /**
     * Copies of the cards the local player gives away, filled by isExchangeReady and serialised by
     * sendAction.
     */
    static ArrayList exchangeCards;
    /**
     * Cards each slot gives in the exchange, parsed by loadSlotLists; all four non-null means
     * every slot has submitted.
     */
    static ArrayList slot1Cards;
    static ArrayList slot2Cards;
    static ArrayList slot3Cards;
    static ArrayList slot4Cards;
    static GameApp game;
    static CardImage pauseButton;
    private static boolean logErrors;
    static GameApp.GoogleServices reporter;
    static boolean forceExchange;
    static boolean cpuLogEnabled;
    static Label waitingLabel;
    /**
     * Delay in seconds before a pending turn runs; the match reset waits twice this.
     */
    static long turnDelay = 1L;
    public static HashMap<Enums.Players, Player> playerHands;
    static ArrayList announceActors;
    /**
     * Cards shown to the troop chooser: the host picks them in loadDeal, other devices read them
     * from the "ActionCustom" entry.
     */
    public static ArrayList dealtCards;
    /**
     * Set three seconds after SelectTroop on the chooser's device only; render then clears the
     * stage and lays out dealtCards.
     */
    public static boolean selectReady;
    static CardImage p2Avatar;
    /**
     * Tricks keyed by their number as a decimal string, "1" for the first, so lookups go through
     * String.valueOf(handCount).
     */
    public static HashMap<String, Hand> hands;
    static CardImage p3Avatar;
    /**
     * Suit chosen as troop; null until the SetTroop poller parses it, so markTroops marks no card
     * before then.
     */
    public static Enums.CardType troopType;
    static CardImage p4Avatar;
    /**
     * Seat that leads, set from the announced slot and rotated within the winning team by
     * resetMatch.
     */
    public static Enums.Players leader;
    /**
     * Slot name to the drawn card id string for the high-card draw; the host generates it, other
     * devices read it from the session.
     */
    static HashMap revealedCardsMap;
    /**
     * Seat whose play is awaited; recordPlayedCard files each card under it, so it must name the
     * playing seat before a card is recorded.
     */
    public static Enums.Players turnPlayer;
    static ArrayList handActors;
    public static Enums.Players localPlayer;
    /**
     * Raised by the SetTroop poller and by exchangeCardsToPlayers; render then rebuilds the local
     * hand.
     */
    public static boolean dealPending;
    /**
     * Slot of this device, read from the session's "playerSlot" state.
     */
    public static String localSlot;
    public static HashMap cardRegions;
    /**
     * Slot announced for the leader or troop chooser; the host loops on findHighCardSlot until it
     * is non-null.
     */
    static String currentSlot;
    public static Stage stage;
    static Label announceLabel;
    /**
     * Horizontal step between the local cards; opponent rows and columns use half of it, 10 at the
     * default.
     */
    static int cardSpacing = 20;
    /**
     * Per seat, the x and y where a played card is shown.
     */
    public static HashMap<Enums.Players, int[]> cardPositions;
    static Animation pulseAnimation;
    /**
     * Region used only for its size in layout; showPlayerNames and dealCards replace it.
     */
    static TextureRegion cardRegion = new TextureRegion();
    /**
     * handFinished marks a closed trick still to be cleared; matchFinished asks render to schedule
     * resetMatch.
     */
    public static boolean handFinished = false;
    public static boolean matchFinished = false;
    public static int viewportHeight = 384;
    public static int viewportWidth = 600;
    public static boolean restrictPlay = false;
    public static boolean cardsInteractive = true;
    public static boolean inputConfigured = false;
    /**
     * Once a lead card passes GameState.isHeartStrengthOne this stays true until reset; it is
     * handed to CpuPlayer as finalHand.
     */
    public static boolean heartOneLed = false;
    /**
     * Copied into CpuPlayer before each local pick and read back afterwards by restoreFlags.
     */
    static boolean team1HasTroop = false;
    static boolean team2HasTroop = false;
    static String logTag = "Firestlore Multiplayer";
    /**
     * Lets render build the card choice fan only once; isAction also clears it when the match is
     * abandoned during that step.
     */
    static boolean firstAction = true;
    /**
     * Seat to chosen card id, shown face up beside the nicknames.
     */
    static HashMap revealedCards = new HashMap<>();
    public static boolean isHost = false;
    static boolean paused = false;
    static boolean cardsReady = false;
    /**
     * Seconds elapsed in the turn light pulse; animating makes render draw it, and the pulse's end
     * triggers playSelectedCard.
     */
    public static float animTime = 0.0f;
    public static boolean animating = false;
    /**
     * Stops a second back key press from opening another leave dialog.
     */
    static boolean exitDialogOpen = false;
    /**
     * Held true while the Play poller applies a remote card, so an overlapping tick returns early.
     */
    static boolean playingCard = false;
    SpriteBatch batch;
    OrthographicCamera camera;
    TextureRegion currentRegion;
    Viewport viewport;
    Label p1NameLabel;
    Label p2NameLabel;
    Label p3NameLabel;
    Label p4NameLabel;

    /**
     * Decides whether tapping fsCardActor completes the local exchange choice. Hand actors raised
     * to at least half a card height count as already chosen and the tapped actor is always added;
     * one card is needed after a Seven, two otherwise. On completion exchangeCards is rebuilt from
     * copies of every chosen card. Example: with IsSeven false, one raised card plus the tap gives
     * 2, so the choice is complete; a first tap alone gives 1 and returns false.
     */
    public static boolean isExchangeReady(FsCardActor fsCardActor) {
        boolean isTeam1;
        // Player1 and Player2 form Team1, Player3 and Player4 Team2, the same split playCard and
        // updateStats use.
        if (localPlayer.equals(Enums.Players.Player1) || localPlayer.equals(Enums.Players.Player2)) {
            isTeam1 = true;
        } else {
            isTeam1 = false;
        }

        boolean isComplete;
        ArrayList selectedCards = new ArrayList<>();

        int required;
        if (gameStat.IsSeven) {
            required = 1;
        } else {
            required = 2;
        }

        // cards lifted out of the hand row are the ones chosen for the exchange
        for (FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            // The threshold is Math.round of half the card height, e.g. 48 for a 96-pixel card;
            // resting cards sit at y 0.
            if (fsCard.getY() >= Math.round(cardRegion.getRegionHeight() * 0.5f)) {
                selectedCards.add(fsCard);
            }
        }

        // The tapped card is counted whatever its current height, so callers pass the card being
        // raised now.
        selectedCards.add(fsCardActor);
        if (selectedCards.size() == required) {
            isComplete = true;
        } else {
            isComplete = false;
        }

        if (isComplete) {
            // The list is reused when present, so a completed choice replaces any earlier one.
            if (exchangeCards == null) {
                exchangeCards = new ArrayList<>();
            } else {
                exchangeCards.clear();
            }

            for (Object card : selectedCards) {
                exchangeCards.add(copyCard(((FsCardActor) card).card));
            }

        } else {
            // While the choice is incomplete, only a Team1 local player on the winning side has
            // the suit rule re-applied, with the tapped card deducted from its suit.
            if ((gameStat.TeamWinning.equals(Enums.Team.Team1)) && isTeam1) {
                updateTouchableForSuit(fsCardActor.card);
            }
        }

        return isComplete;
    }

    /**
     * Builds thirteen backs in Player2's card theme as a row along the top edge, spaced half of
     * cardSpacing. p2Y keeps the row's y, e.g. 384 − 96 = 288 for a 96-pixel card at the default
     * height, so later repositioning leaves it unchanged. The actors join the stage later through
     * addSpriteActors.
     */
    void createPlayer2Sprites() {
        p2Sprites = new ArrayList<>();
        TextureRegion textureRegion = new TextureRegion(GameState.getThemeRegion(((Map) playerInfo.get(Enums.Players.Player2)).get("CardTheme").toString()));
        int xPos = GameState.computeCardStartX(textureRegion, 13, cardSpacing / 2, Enums.Mode.FsMultiPlayer);
        p2Y = viewportHeight - textureRegion.getRegionHeight();
        for (int i = 0; i < 13; i++) {
            Actor image = new CardImage(textureRegion);
            image.setPosition(xPos, p2Y);
            image.setName("spriteP2_" + String.valueOf(i));
            xPos += cardSpacing / 2;
            p2Sprites.add(image);
        }
    }

    /**
     * Returns the nickname of the seat across from the local slot: Slot1 and Slot3 face each
     * other, as do Slot2 and Slot4. Any other local slot looks up the empty-string key in
     * seatPlayers.
     */
    static String getOpponentNickname() {
        String slot;
        slot = localSlot;
        switch (slot) {
            case "Slot2":
                slot = "Slot4";
                break;
            case "Slot4":
                slot = "Slot2";
                break;
            case "Slot3":
                slot = "Slot1";
                break;
            case "Slot1":
                slot = "Slot3";
                break;
            default:
                slot = "";
        }

        return ((Map) playerInfo.get(seatPlayers.get(slot))).get("Nickname").toString();
    }

    /**
     * True once loadSlotLists has parsed the exchange cards of all four slots.
     */
    public static boolean hasAllSlots() {
        return (slot1Cards != null && slot2Cards != null && slot3Cards != null && slot4Cards != null) ? true : false;
    }

    /**
     * Runs for an opponent's turn once its delay has passed. It acts only when a trick has closed:
     * the flag is cleared first so the trick is finished once, and after the sixth trick the name
     * labels are widened.
     */
    public void onPlayerTurnEnd(Enums.Players player) {
        boolean isFinal;

        if (handFinished) {
            handFinished = false;
            finishHand();
            isFinal = handCount == 6;
            if (isFinal) {
                fixLabels();
            }
        }
    }

    /**
     * Label shown while waiting for play to start; dealPlayerHand adds it and the Play poller
     * removes it. Its text needs both skin and bundle, so initAssets loads them first.
     */
    void createWaitingLabel() {
        waitingLabel = new Label(GameState.bundle.get("please_wait"), skin);
        waitingLabel.setName("lblWaiting");
        waitingLabel.setEllipsis(false);
        waitingLabel.setAlignment(Align.center);
        waitingLabel.setWidth(150.0f);
        waitingLabel.setPosition(viewportWidth / 2 - 100, viewportHeight / 2);
    }

    /**
     * Widens "lblP1name" and "lblP2name", the names createNameLabels gives, to 120 and aligns them
     * left; it stops at the first label not found on the stage.
     */
    void fixLabels() {
        int i = 0;
        final String[] labelNames = new String[2];
        labelNames[0] = "lblP1name";
        labelNames[1] = "lblP2name";
        while (i < 2) {

            String labelName = labelNames[i];
            Label label = stage.getRoot().findActor(labelName);
            if (label == null) {
                return;
            }

            label.setWidth(120.0f);
            label.setAlignment(Align.left);
            i += 1;
        }
    }

    /**
     * game, reporter and session are stored first; the stage, camera and assets are built only
     * when the network is reachable at construction.
     */
    public MultiplayerGameScreen(GameApp game) {
        MultiplayerGameScreen.game = game;
        reporter = game.googleServices;
        session = game.tableStore;

        if (!game.googleServices.isNetworkAvailable()) {
            return;
        }
        initScreen();
    }

    /**
     * Checks the trick scores after each closed trick; nothing ends before one team reaches 7. If
     * both teams have tricks, the team ahead takes a match point and wins the hand. If one team
     * has none, play goes on until 13-0. Example: at 7-0 IsSeven is set but the hand continues; a
     * later 7-1 ends it with Team1 winning and IsSeven still set, while 13-0 clears IsSeven and
     * sets IsFiftyTwo.
     */
    public static Boolean checkHandEnd() {
        boolean isEnd;
        GameStat stat;

        isEnd = false;

        stat = gameStat;
        int team1Score = stat.Team1HandScore;
        if (team1Score >= 7 || stat.Team2HandScore >= 7) {
            if ((team1Score == 7 && stat.Team2HandScore == 0) || (stat.Team2HandScore == 7 && team1Score == 0)) {
                stat.IsSeven = true;
                stat.IsFiftyTwo = false;
            }

            // The first score pair with a team at 7 or more and both teams above 0 ends the hand,
            // e.g. 7-4 gives Team1 the match point.
            if (team1Score > 0 && stat.Team2HandScore > 0) {
                if (team1Score > stat.Team2HandScore) {
                    stat.Team1MatchScore++;
                } else {
                    stat.Team2MatchScore++;
                }
                if (team1Score > stat.Team2HandScore) {
                    stat.TeamWinning = Enums.Team.Team1;
                } else {
                    if (team1Score < stat.Team2HandScore) {
                        stat.TeamWinning = Enums.Team.Team2;
                    }
                }

                isEnd = true;
            } else {
                if (team1Score == 13) {
                    stat.Team1MatchScore++;
                    stat.TeamWinning = Enums.Team.Team1;
                    gameStat.IsSeven = false;
                    gameStat.IsFiftyTwo = true;

                    isEnd = true;

                } else {
                    if (stat.Team2HandScore == 13) {
                        stat.Team2MatchScore++;
                        stat.TeamWinning = Enums.Team.Team2;
                        gameStat.IsSeven = false;
                        gameStat.IsFiftyTwo = true;

                        isEnd = true;
                    }
                }
            }
        }

        return isEnd;
    }

    /**
     * Does nothing for an achievement already unlocked. Otherwise it reports it through reporter,
     * records it in gmsPlayer and adds its reward to the overall score, e.g. Wins50 adds 150 and
     * an unlisted achievement adds 0. Saving is left to the caller.
     */
    public static void unlockAchievement(Enums.UnlockAchievements achievement) {
        boolean unlocked;
        unlocked = gmsPlayer.unlockAchievements.contains(achievement);

        if (!unlocked) {
            ArrayList achievements;
            int rewardScore;
            switch (achievement) {
                case Seven:
                case Wins25:
                    rewardScore = 100;
                    break;
                case FiftyTwo:
                case Wins100:
                    rewardScore = 200;
                    break;
                case FirstMatchWin:
                case CutHand:
                case Play2Heart:
                case Play4Ace:
                case Play4King:
                case KillAce:
                case WinLastHand:
                    rewardScore = 25;
                    break;
                case WinningStreak10:
                    rewardScore = 50;
                    break;
                case Wins50:
                    rewardScore = 150;
                    break;
                default:
                    rewardScore = 0;
                    break;
            }

            reporter.unlockAchievement(achievement);
            achievements = gmsPlayer.unlockAchievements;
            achievements.add(achievement);
            addOverallScore(rewardScore);
        }
    }

    /**
     * Applies the winning side's exchange rule to the local hand. Suit counts cover the whole
     * hand, minus one for card when it is given, and a suit then left with exactly one card has
     * its resting actors disabled; raised actors keep their state. Example: two Hearts in hand
     * with one of them tapped leaves a count of 1, so the other Heart cannot be tapped.
     */
    public static void updateTouchableForSuit(Card card) {
        int spadeCount, diamondCount, clubCount, heartCount;
        ArrayList excludedSuits;

        spadeCount = diamondCount = clubCount = heartCount = 0;
        excludedSuits = new ArrayList<>();

        for (Card handCard : ((Player) playerHands.get(localPlayer)).Cards) {
            switch (handCard.Type) {
                case Spade: {
                    spadeCount++;
                    break;
                }
                case Diamond: {
                    diamondCount++;
                    break;
                }
                case Club: {
                    clubCount++;
                    break;
                }
                case Heart: {
                    heartCount++;
                    break;
                }
                default:
                    break;
            }
        }

        // card is null when checkRoundEnd applies the rule before any choice.
        if (card != null) {
            switch (card.Type) {
                case Spade: {
                    spadeCount--;
                    break;
                }
                case Diamond: {
                    diamondCount--;
                    break;
                }
                case Club: {
                    clubCount--;
                    break;
                }
                case Heart: {
                    heartCount--;
                    break;
                }
                default:
                    break;
            }
        }

        // a suit with a single card left may not be given away
        if (spadeCount == 1) excludedSuits.add(Enums.CardType.Spade);
        if (diamondCount == 1) excludedSuits.add(Enums.CardType.Diamond);
        if (clubCount == 1) excludedSuits.add(Enums.CardType.Club);
        if (heartCount == 1) excludedSuits.add(Enums.CardType.Heart);

        for (FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            if (fsCard.getY() < Math.round(cardRegion.getRegionHeight() * 0.5f)) {
                if (excludedSuits.contains(fsCard.card.Type)) {
                    fsCard.setTouchable(Touchable.disabled);
                } else {
                    fsCard.setTouchable(Touchable.enabled);
                }
            }
        }
    }

    /**
     * Applies the losing side's exchange rule: the cards given must be troops if enough are held,
     * otherwise troops plus highest-rank or heart-strength-one cards, otherwise any card. A troop
     * that is heart-strength-one counts with the ranked cards, not the troops. Example: needing
     * two cards with one troop and one non-troop highest-rank card, troopCount is 1 and the sum is
     * 2, so only those kinds stay enabled.
     */
    static public void updateTouchableForTroop() {
        boolean troopMode, selectedCardMode, allMode;
        int troopCount, rankCount;
        troopCount = rankCount = 0;
        int cardQty;

        if (gameStat.IsSeven) {
            cardQty = 1;
        } else {
            cardQty = 2;
        }

        for (Card card : ((Player) playerHands.get(localPlayer)).Cards) {

            if (card.Troop) {
                if (!GameState.isHeartStrengthOne(card)) {
                    troopCount++;
                }
            }

            if (!card.Troop) {
                if (card.HighestRank) {
                    rankCount++;
                }
            }

            if (GameState.isHeartStrengthOne(card)) {
                rankCount++;
            }
        }

        // The three modes exclude each other; each actor below is enabled by the first mode that
        // matches it and disabled otherwise.
        if (troopCount >= cardQty) {
            troopMode = true;
            selectedCardMode = false;
            allMode = false;
        } else if (troopCount + rankCount >= cardQty) {
            troopMode = false;
            selectedCardMode = true;
            allMode = false;
        } else {
            troopMode = false;
            selectedCardMode = false;
            allMode = true;
        }

        for (FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            if (troopMode && fsCard.card.Troop) {
                fsCard.setTouchable(Touchable.enabled);
                continue;
            }

            if (selectedCardMode) {
                if ((fsCard.card.Troop || fsCard.card.HighestRank) || GameState.isHeartStrengthOne(fsCard.card)) {
                    fsCard.setTouchable(Touchable.enabled);
                    continue;
                }
            }

            if (allMode) {
                fsCard.setTouchable(Touchable.enabled);
            } else {
                fsCard.setTouchable(Touchable.disabled);
            }
        }
    }

    /**
     * Lowers every hand actor except the one named like fsCardActor back to y 0 and clears its
     * lift flags; a null argument lowers them all. Names are "Player1" plus the image name, set
     * when the hand is laid out.
     */
    static public void resetOtherCardPositions(FsCardActor fsCardActor) {
        for (FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            if (fsCardActor == null || !fsCard.getName().equals(fsCardActor.getName())) {
                fsCard.setPosition(fsCard.getX(), 0f);
                fsCard.lifted = false;
                fsCard.pendingLift = false;
            }
        }
    }

    /**
     * Copies the troop flags back from CpuPlayer after a turn, since syncSettings hands them over
     * again before the next one.
     */
    static public void restoreFlags() {
        team1HasTroop = CpuPlayer.team1HasTroop;
        team2HasTroop = CpuPlayer.team2HasTroop;
    }

    /**
     * Plays the local turn after the turn light has pulsed. CpuPlayer is run with pickOnly true,
     * through its start variant when the trick is empty, then the actor showing selectedCard moves
     * to Player1's table spot and the card leaves the local hand. The host records the card,
     * restacks the hand and scores the trick with its lead card; other devices only restack the
     * hand.
     */
    static void playSelectedCard() {
        int xPos, yPos;

        // Touch goes off first so no second card can be tapped while this turn runs.
        disableHandTouch();
        if (cardsInHand == 0) {
            playAiTurnAfterReset(localPlayer, true);
        } else {
            playAiTurn(localPlayer, true);
        }

        FsCardActor actor = null;
        for (final FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            if (fsCard.card.ImageName.equals(selectedCard.ImageName)) {
                actor = fsCard;
                break;
            }
        }

        xPos = ((int[]) cardPositions.get(Enums.Players.Player1))[0];
        yPos = ((int[]) cardPositions.get(Enums.Players.Player1))[1];
        actor.setPosition(xPos, yPos);
        actor.toFront();
        GameState.playCardSound();

        ((Player) playerHands.get(localPlayer)).Cards.remove(selectedCard);

        if (isHost) {
            recordPlayedCard(selectedCard);
            repositionHand(actor);
            Card card = new Card();

            // The lead is the card at position 1 of the current trick; if the local card just
            // opened it, that is selectedCard itself.
            for (Map.Entry<Enums.Players, HandDetail> playedCards : ((Hand) hands.get(String.valueOf(handCount))).CardPlayed.entrySet()) {
                if (playedCards.getValue().CardPosition == 1) {
                    card = playedCards.getValue().Card;
                    break;
                }
            }

            playCard(card);

        } else {
            GmsMessage gmsMsg = new GmsMessage();
            gmsMsg.actionType = Enums.ActionType.Play;
            gmsMsg.cardImageName = selectedCard.ImageName;
            repositionHand(actor);
        }
    }

    /**
     * Rebuilds the side panel listing Player2 to Player4 with their nickname and either their
     * revealed high card or their theme's back. It also resets cardRegion from the "b1fv" region
     * and recomputes cardPositions. The RenderHighCard poller calls this every second, so the
     * previous group is removed before the new one is added.
     */
    static public void showPlayerNames() {
        Label p2Label;
        Label p3Label;
        p2Label = new Label("", skin);
        p2Label.setAlignment(Align.left);
        p2Label.setName("lblP2Name");
        p2Label.setEllipsis(true);
        p2Label.setWidth(100.0f);

        p3Label = new Label("", skin);
        p3Label.setAlignment(Align.left);
        p3Label.setName("lblP3Name");
        p3Label.setEllipsis(true);
        p3Label.setWidth(100.0f);

        Label p4Label = new Label("", skin);
        p4Label.setAlignment(Align.left);
        p4Label.setName("lblP4Name");
        p4Label.setEllipsis(true);
        p4Label.setWidth(100.0f);

        cardRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get("b1fv")));
        cardPositions = GameState.computePlayerPositions(cardRegion, Enums.Mode.FsMultiPlayer);

        // Player1, the local seat, gets no row in this panel.
        for (Map.Entry player : (Set<Map.Entry>) playerInfo.entrySet()) {
            switch ((Enums.Players) player.getKey()) {
                case Player2: {
                    p2Label.setText(((Map) player.getValue()).get("Nickname").toString());
                    TextureRegion region;
                    if (revealedCards.containsKey(Enums.Players.Player2)) {
                        String cardId = (String) revealedCards.get(Enums.Players.Player2);
                        region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(cardId)));
                    } else {
                        region = GameState.getThemeRegion(((Map) player.getValue()).get("CardTheme").toString());
                    }

                    p2Avatar = new CardImage(region);
                    break;
                }
                case Player3: {
                    p3Label.setText(((Map) player.getValue()).get("Nickname").toString());
                    TextureRegion region;

                    if (revealedCards.containsKey(Enums.Players.Player3)) {
                        String cardId = (String) revealedCards.get(Enums.Players.Player3);
                        region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(cardId)));
                    } else {
                        region = GameState.getThemeRegion(((Map) player.getValue()).get("CardTheme").toString());
                    }

                    p3Avatar = new CardImage(region);

                    break;
                }
                case Player4: {
                    p4Label.setText(((Map) player.getValue()).get("Nickname").toString());
                    TextureRegion region;

                    if (revealedCards.containsKey(Enums.Players.Player4)) {
                        String cardId = (String) revealedCards.get(Enums.Players.Player4);
                        region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(cardId)));
                    } else {
                        region = GameState.getThemeRegion(((Map) player.getValue()).get("CardTheme").toString());
                    }

                    p4Avatar = new CardImage(region);
                    break;
                }
                default:
                    break;
            }
        }

        Table table = new Table(skin);
        table.setName("tblShowHighCard");
        table.add(p2Label).width(100.0f);
        table.add(p2Avatar).row();

        table.add(p3Label).width(100.0f);
        table.add(p3Avatar).row();
        table.add(p4Label).width(100.0f);
        table.add(p4Avatar).row();

        if (stage.getActors().contains(highCardGroup, true)) {
            highCardGroup.remove();
        }

        highCardGroup = new VerticalGroup();
        highCardGroup.setName("vgHighCard");
        highCardGroup.setPosition(10.0f, 50.0f);
        highCardGroup.addActor(table);
        highCardGroup.pack();

        stage.addActor(highCardGroup);
    }

    /**
     * Lays out dealtCards face up at y 0 as FsCardActors for the troop choice. xPos 0 marks the
     * first card: its region sets cardRegion and cardPositions and the start x is computed for
     * five cards, then each card steps cardSpacing to the right.
     */
    public void dealCards() {
        int xPos = 0;

        handActors = new ArrayList<>();
        for (Card card : (ArrayList<Card>) dealtCards) {
            TextureRegion textRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(card.ImageName)));
            currentRegion = textRegion;

            if (xPos == 0) {
                cardRegion = textRegion;
                xPos = GameState.computeCardStartX(textRegion, 5, cardSpacing, Enums.Mode.FsMultiPlayer);
                cardPositions = GameState.computePlayerPositions(currentRegion, Enums.Mode.FsMultiPlayer);
            }

            FsCardActor fsActor = new FsCardActor(currentRegion);
            fsActor.setPosition(xPos, 0);
            fsActor.setName(Enums.Players.Player1.name().concat(card.ImageName));
            fsActor.card = card;
            handActors.add(fsActor);
            stage.addActor(fsActor);
            xPos += cardSpacing;
        }
    }

    /**
     * The turn light joins the stage only when placeTurnIndicator or playCard first needs it.
     */
    void createTurnIndicator() {
        greenLight = new CardImage(GameState.getGreenLightRegion());
        greenLight.setName("green_light");
    }

    public void loadCardTypeIcons() {
        cardTypeIcons = GameState.getLogoActors();
    }

    /**
     * Shows a played card face up at the seat's cardPositions spot; it ignores touch and is
     * tracked in playedActors so finishHand removes it with the trick.
     */
    static public void showPlayedCard(Card card, Enums.Players player) {
        TextureAtlas.AtlasRegion region = (TextureAtlas.AtlasRegion) cardRegions.get(card.ImageName);
        Actor cardImage = new CardImage(new TextureRegion(region));
        int pos[] = (int[]) cardPositions.get(player);
        cardImage.setTouchable(Touchable.disabled);
        cardImage.setName(player.name());
        cardImage.setPosition(pos[0], pos[1]);
        playedActors.add(cardImage);
        stage.addActor(cardImage);
        GameState.playCardSound();
    }

    /**
     * Puts every static field back to a new-match state. The local seat is set to Player1 and its
     * slot read from the session; gameStat is cleared so recordPlayedCard creates a fresh one at
     * the first card. It calls stage.clear, so initScreen must have run.
     */
    static void initializeGameState() {
        currentSlot = null;
        selectReady = false;
        revealedCards.clear();
        exitDialogOpen = false;
        restrictPlay = false;
        cardsInteractive = true;
        turnDelay = 1L;
        localSlot = session.getPlayerState("playerSlot");
        dealPending = false;
        pendingPlayer1 = false;
        pendingPlayer2 = false;
        pendingPlayer3 = false;
        pendingPlayer4 = false;
        handFinished = false;
        matchFinished = false;
        paused = false;
        animating = false;
        if (playerHands != null) {
            playerHands.clear();
        }

        if (dealtCards != null) {
            dealtCards.clear();
        }

        heartOneLed = false;
        team1HasTroop = false;
        team2HasTroop = false;
        stage.clear();
        playedActors = new ArrayList<>();
        hands = new HashMap<>();
        troopType = null;
        handActors = null;
        slot1Cards = null;
        slot2Cards = null;
        slot3Cards = null;
        slot4Cards = null;
        cardsReady = false;
        if (p2Sprites != null) {
            p2Sprites.clear();
        }

        if (p2Sprites != null) {
            p3Sprites.clear();
        }

        if (p4Sprites != null) {
            p4Sprites.clear();
        }

        cardsInHand = 0;
        handCount = 0;
        seatPlayers = new HashMap<>();
        localPlayer = Enums.Players.Player1;
        playingCard = false;
        gameStat = null;
    }

    /**
     * Starts a match: resets state, loads the player record, and on the Slot1 device, which
     * becomes host, draws high cards until there is no tie and posts them at once as
     * SetRandomCard.
     */
    public static void startGame() {
        initializeGameState();
        loadOrCreateGmsPlayer();
        // the player in the first slot hosts the match
        if (isHost = session.getPlayerState("playerSlot").equals("Slot1")) {
            generateRandomCards();
            // findHighCardSlot redraws and returns null on a tie, so this repeats until one slot
            // holds the smallest value alone.
            while (currentSlot == null) {
                currentSlot = findHighCardSlot();
            }
            sendDelayedAction(Enums.ActionType.SetRandomCard, 0);
        }
    }

    /**
     * Turns continuous rendering on if it was off, so render runs every frame and picks up flags
     * raised by timer tasks. A stored player without achievement stats gets every counter set to
     * "0" and an empty unlocked list.
     */
    static void loadOrCreateGmsPlayer() {
        boolean noContinuous = Gdx.graphics.isContinuousRendering() ? false : true;
        if (noContinuous) {
            Gdx.graphics.setContinuousRendering(true);
        }

        gmsPlayer = GameState.loadGmsPlayer();
        if (gmsPlayer.achievementStats == null) {
            resetAchievements();
        }
    }

    static public void enableHandTouch() {
        for (final FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            fsCard.setTouchable(Touchable.enabled);
        }
    }

    @Override
    public void dispose() {
    }

    /**
     * Unlocks and saves on the next timer pass; the unlocked check is repeated inside the task
     * because the achievement may have been unlocked after scheduling.
     */
    static public void scheduleUnlock(final Enums.UnlockAchievements achievement) {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                boolean unlocked;
                unlocked = gmsPlayer.unlockAchievements.contains(achievement);
                if (!unlocked) {
                    unlockAchievement(achievement);

                    saveAchievements();
                }
            }
        }, 0.0f);
    }

    /**
     * Runs updateStats on the next timer pass with the stat passed in.
     */
    static void scheduleStatUpdate(final Enums.ActionType actionType, final GameStat stat) {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                updateStats(actionType, stat);
            }
        }, 0.0f);
    }

    /**
     * Each frame binds input once, clears the screen, and handles at most one of: laying out the
     * dealt cards for the troop choice, rebuilding the hand after SetTroop or an exchange, or
     * building the high-card fan. It then acts and draws the stage, starts at most one pending
     * turn, and finally draws the turn light pulse over the stage.
     */
    @Override
    public void render(float delta) {

        if (!inputConfigured) {
            inputConfigured = true;
            // Input goes to the stage only once this screen renders; the back key is caught so the
            // stage's BACK handler can ask before leaving.
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        batch.setProjectionMatrix(camera.combined);

        if (matchFinished) {
            matchFinished = false;
            // The reset waits twice turnDelay, so the final trick stays on screen briefly.
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    resetMatch();
                }
            }, turnDelay * 2);
        }

        if (selectReady) {
            selectReady = false;
            stage.clear();
            dealCards();
            // The troop selection warning appears on this frame's fresh stage, over the dealt
            // cards just laid out.
            GameDialogs.showSelectTroopWarning(stage);

        } else if (dealPending) {
            dealPending = false;
            hands = new HashMap<>();

            dealPlayerHand(localPlayer);
            // checkRoundEnd returns true when an exchange must come first; then names, pause
            // button and opponent backs are not added.
            boolean roundEnd = checkRoundEnd();
            if (!roundEnd) {
                createNameLabels();

                if (!stage.getActors().contains(pauseButton, true)) {
                    stage.addActor(pauseButton);
                }

                addSpriteActors();
            }

        } else if (firstAction && isAction(Enums.ActionType.SetRandomCard)) {
            // firstAction is cleared before building so the fan is made once; revealedCardsMap is
            // read from the session so the tap handlers can find this slot's card.
            firstAction = false;
            revealedCardsMap = session.getActionValues(true);
            ArrayList<CardImage> actors = createChoiceActors();
            announceActors = actors;
            for (CardImage actor : actors) {
                stage.addActor(actor);
            }
            showPlayerNames();
            scheduleStep(Enums.ActionType.SetRandomCard);
        }

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        // Only one pending seat starts per frame, checked in order Player1 to Player4.
        if (pendingPlayer1) {

            // After a closed trick the turn waits until every participant has acknowledged;
            // returning keeps the flag for the next frame and also skips the pulse this frame.
            if (handFinished && !isConnected()) {
                return;
            }

            pendingPlayer1 = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    // For the local seat, a closed trick is cleared first; otherwise the hand is
                    // enabled so the player can tap a card.
                    if (handFinished) {
                        handFinished = false;
                        finishHand();
                        if (handCount == 6) {
                            fixLabels();
                        }
                    } else {
                        if (handCount == 6) {
                            fixLabels();
                        }
                        enableHandTouch();
                    }
                }
            }, turnDelay);
        } else if (pendingPlayer2) {

            if (handFinished && !isConnected()) {
                return;
            }

            pendingPlayer2 = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    onPlayerTurnEnd(Enums.Players.Player2);
                }
            }, turnDelay);
        } else if (pendingPlayer3) {

            if (handFinished && !isConnected()) {
                return;
            }

            pendingPlayer3 = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    onPlayerTurnEnd(Enums.Players.Player3);
                }
            }, turnDelay);
        } else if (pendingPlayer4) {

            if (handFinished && !isConnected()) {
                return;
            }

            pendingPlayer4 = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    onPlayerTurnEnd(Enums.Players.Player4);
                }
            }, turnDelay);
        }

        if (animating) {
            drawAnimation(batch);
        }
    }

    /**
     * Runs CpuPlayer for seat with this screen's state; pickOnly is passed on as
     * CpuPlayer.isNetworkGame.
     */
    public static void playAiTurn(Enums.Players seat, boolean pickOnly) {
        syncSettings(seat, pickOnly);
        CpuPlayer.playCpuTurn();
        restoreFlags();
    }

    /**
     * The host deals first so its SelectTroop payload can carry the hands. Every second from three
     * seconds on, each device waits for AnnounceHighCard or AnnounceWinner with all acknowledged,
     * then the host posts SelectTroop three seconds later and all devices poll for it.
     */
    static void scheduleAnnounceTask() {
        if (isHost) {
            loadDeal();
        }

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isConnected() && (isAction(Enums.ActionType.AnnounceHighCard) || isAction(Enums.ActionType.AnnounceWinner))) {
                    GameState.clearTimers();
                    if (isHost) {
                        sendDelayedAction(Enums.ActionType.SelectTroop, 3);
                    }
                    scheduleStep(Enums.ActionType.SelectTroop);
                }
            }
        }, 3.0f, 1f, 9999);
    }

    /**
     * Same LeaveGame check as isAction; a LeaveGame also drops the pending turns, so render does
     * not ask again and show the dialog once more. Otherwise it reports whether the session is
     * enabled.
     */
    static boolean isConnected() {
        String sessionId = session.getActionType();
        boolean isLeave = sessionId.equals(Enums.ActionType.LeaveGame.name());
        if (isLeave) {
            GameState.clearTimers();
            pendingPlayer1 = pendingPlayer2 = pendingPlayer3 = pendingPlayer4 = false;
            showPlayerLeftDialog();
            return false;
        }

        // Otherwise the result is session.allAcknowledged(), so pollers gated on this method wait
        // until it reports true.
        return session.allAcknowledged();
    }

    /**
     * Compares the session's current action type name with actionType. LeaveGame stops the timers,
     * shows the player-left dialog and gives false; when this is the first SetRandomCard check it
     * also clears firstAction, so render never builds the card fan for an abandoned match.
     */
    static boolean isAction(Enums.ActionType actionType) {
        String sessionId;
        boolean isAction;

        sessionId = session.getActionType();

        if (sessionId.equals(Enums.ActionType.LeaveGame.name())) {
            boolean isFirstAction = actionType.equals(Enums.ActionType.SetRandomCard) && firstAction;

            if (isFirstAction) {
                firstAction = false;
            }

            GameState.clearTimers();
            showPlayerLeftDialog();
            isAction = false;
        } else {
            isAction = sessionId.equals(actionType.name());
        }

        return isAction;
    }

    /**
     * Shows the single-button notice that a player has left; OK clears the stage, drops the
     * session listeners and returns to the table screen with its input to be set up again.
     */
    public static void showPlayerLeftDialog() {
        disableHandTouch();
        Dialog dialog = new Dialog("", skin, "dialog") {
            @Override
            public float getPrefHeight() {
                // With the glassy skin the dialog is 150 high; otherwise it uses its minimum
                // height.
                float height;

                if (GameState.useGlassySkin) {
                    height = 150.0f;
                } else {
                    height = getMinHeight();
                }

                return height;
            }

            @Override
            public void result(Object obj) {
                if (obj.equals(Boolean.TRUE)) {
                    stage.clear();
                    session.removeListeners();
                    game.tableScreen.inputInitialized = false;
                    TableScreen.returnToMenuPending = true;
                    game.setScreen(game.tableScreen);
                }
            }
        };

        Label.LabelStyle lblStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle yesBtnStyle;

        if (GameState.useGlassySkin) {
            yesBtnStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            lblStyle.fontColor = Color.BLACK;
            dialog.toFront();
        } else {
            yesBtnStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }

        dialog.text(GameState.bundle.get("a_player_left"), lblStyle);
        dialog.button(GameState.bundle.get("ok"), Boolean.TRUE, yesBtnStyle);
        dialog.setName("EndGameDialog");
        dialog.show(stage);
    }

    /**
     * Marks every card of every seat as troop when its suit equals troopType, and sets Troop on
     * player when the local seat is present. Before a troop is chosen troopType is null, so no
     * card is marked.
     */
    void markTroops(Player player) {

        Set playerCards = playerHands.entrySet();
        boolean isLocal;
        for (Object entry : playerCards) {
            isLocal = localPlayer.equals(((Map.Entry) entry).getKey());
            if (isLocal) {
                player.Troop = Boolean.TRUE;
            }
            Player seatPlayer = (Player) ((Map.Entry) entry).getValue();
            for (Card card : seatPlayer.Cards) {
                card.Troop = card.Type.equals(troopType);
            }
        }
    }

    /**
     * Moves playedActor from handActors to playedActors, then lays out the remaining actors at y 0
     * from a start x computed for the local hand's current size, clearing their lift flags. The
     * caller must remove the card from the hand first, e.g. leaving 12 cards after the first play.
     */
    static public void repositionHand(final FsCardActor playedActor) {
        ArrayList handCards;
        int xPos;

        handCards = ((Player) playerHands.get(localPlayer)).Cards;

        xPos = GameState.computeCardStartX(cardRegion, handCards.size(), cardSpacing, Enums.Mode.FsMultiPlayer);

        playedActors.add(playedActor);
        handActors.remove(playedActor);

        for (final FsCardActor fsCard : (ArrayList<FsCardActor>) handActors) {
            fsCard.setPosition(xPos, 0f);
            fsCard.lifted = false;
            fsCard.pendingLift = false;
            xPos += cardSpacing;
        }
    }

    /**
     * Advances animTime by the frame time and draws the matching pulse frame at the turn light,
     * without looping. When the pulse ends, animating is cleared first so playSelectedCard is
     * scheduled once, with no delay.
     */
    void drawAnimation(Batch batch) {
        batch.begin();
        float time = animTime += Gdx.graphics.getDeltaTime();
        TextureRegion currentFrame = (TextureRegion) pulseAnimation.getKeyFrame(time, false);
        batch.draw(currentFrame, greenLight.getX(), greenLight.getY());

        boolean isAnimFinished = pulseAnimation.isAnimationFinished(animTime);
        if (isAnimFinished && animating) {
            animating = false;
            animTime = 0f;

            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    playSelectedCard();
                }
            }, 0f);
        }

        batch.end();
    }

    @Override
    public void pause() {
    }

    /**
     * As playAiTurn, but through CpuPlayer.playCpuStart; playSelectedCard uses it when the trick
     * is empty.
     */
    public static void playAiTurnAfterReset(Enums.Players seat, boolean pickOnly) {
        syncSettings(seat, pickOnly);
        CpuPlayer.playCpuStart();
        restoreFlags();
    }

    /**
     * Adds the opponent backs; dealPlayerHand must have built the lists first.
     */
    void addSpriteActors() {
        for (CardImage actor : (ArrayList<CardImage>) p2Sprites) {
            stage.addActor(actor);
        }
        for (CardImage actor : (ArrayList<CardImage>) p3Sprites) {
            stage.addActor(actor);
        }
        for (CardImage actor : (ArrayList<CardImage>) p4Sprites) {
            stage.addActor(actor);
        }
    }

    /**
     * The host posts AnnounceWinner after three seconds; every device shows the result and polls
     * for that action.
     */
    void announceWinner() {

        if (isHost) {
            sendDelayedAction(Enums.ActionType.AnnounceWinner, 3);
        }

        Enums.ActionType actionType = Enums.ActionType.AnnounceWinner;
        showAnnouncement(actionType);
        scheduleStep(actionType);
    }

    /**
     * Only the host posts the high-card result; the AnnounceHighCard poller on every device reads
     * it.
     */
    static void announceHighCard() {
        if (isHost) {
            sendDelayedAction(Enums.ActionType.AnnounceHighCard, 3);
        }
    }

    /**
     * Host only: deals all four hands and picks the cards shown to the leader for the troop
     * choice.
     */
    static public void loadDeal() {
        playerHands = CardUtils.dealHands();
        dealtCards = CardUtils.pickHand(playerHands, leader);
    }

    static void saveAchievements() {
        GameState.savePlayerStats(gmsPlayer);
    }

    /**
     * Reads the viewport size from settings strings, builds a FitViewport with its camera centred,
     * and a Stage whose BACK handler asks before leaving. Yes stops the timers, posts LeaveGame at
     * once so other devices see it through isAction, and returns to the table screen; No closes
     * the dialog. The key is passed on to the stage in both cases.
     */
    void initScreen() {
        HashMap viewportSettings;
        viewportSettings = GameState.getViewportSettings();
        viewportWidth = Integer.valueOf((String) viewportSettings.get("viewportWidth"));
        viewportHeight = Integer.valueOf((String) viewportSettings.get("viewportHeight"));
        this.batch = new SpriteBatch();
        this.camera = new OrthographicCamera();

        this.viewport = new FitViewport(viewportWidth, viewportHeight, this.camera);
        this.viewport.apply();
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
        stage = new Stage(this.viewport) {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    // A second BACK while the dialog is up is not handled, so only one dialog
                    // opens.
                    if (exitDialogOpen) {
                        return false;
                    }

                    exitDialogOpen = true;
                    Dialog dialog = new Dialog("", skin, "dialog") {
                        @Override
                        public float getPrefHeight() {
                            float height;
                            if (GameState.useGlassySkin) {
                                height = 150f;
                            } else {
                                height = getMinHeight();
                            }

                            return height;
                        }

                        @Override
                        public void result(Object obj) {
                            exitDialogOpen = false;
                            if (obj.equals(Boolean.TRUE)) {
                                GameState.clearTimers();
                                sendDelayedAction(Enums.ActionType.LeaveGame, 0);
                                session.removeListeners();
                                game.tableScreen.inputInitialized = false;
                                TableScreen.returnToMenuPending = true;
                                game.setScreen(game.tableScreen);

                            } else {
                                this.cancel();
                                this.remove();
                            }
                        }
                    };

                    final Label.LabelStyle lblStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
                    TextButton.TextButtonStyle yesBtnStyle;

                    if (GameState.useGlassySkin) {
                        yesBtnStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
                        lblStyle.fontColor = Color.BLACK;
                        dialog.toFront();
                    } else {
                        yesBtnStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
                    }

                    dialog.text(GameState.bundle.format("leave_confirmation"), lblStyle);
                    dialog.button("Yes", Boolean.TRUE, yesBtnStyle);
                    dialog.button("No", Boolean.FALSE, yesBtnStyle);
                    dialog.setName("LeaveConfirmDialog");
                    dialog.show(stage);
                }

                return super.keyDown(keycode);
            }
        };

        initAssets();
    }

    /**
     * Order matters: the bundle and skin are loaded before createWaitingLabel, which needs both.
     */
    void initAssets() {
        GameState.loadCardSound();
        createTurnIndicator();
        loadCardTypeIcons();
        createPauseButton();
        cardRegions = CardUtils.loadRegions();
        GameState.loadBundle(new Locale("en", "US", ""));
        skin = GameState.getSkin();
        createWaitingLabel();
    }

    /**
     * Builds the payload for actionType now and posts it to the session after delaySeconds.
     * SetRandomCard carries the drawn ids, the announce actions the current slot under
     * "ActionCustom", SelectTroop all hands plus the dealt cards, and RenderThirteenCard this
     * device's slot; other types post an empty payload.
     */
    static void sendDelayedAction(final Enums.ActionType actionType, int delaySeconds) {
        final Map hashMap = new HashMap<>();
        switch (actionType) {
            case SetRandomCard:
                hashMap.put("ActionValues", revealedCardsMap);
                break;
            case AnnounceWinner:
            case AnnounceHighCard:
                hashMap.put("ActionValues", buildActionValue("ActionCustom", currentSlot));
                break;
            case SelectTroop:
                hashMap.put("ActionValues", buildCardIds(true));
                break;
            case RenderThirteenCard:
                hashMap.put("ActionValues", buildActionValue("ActionCustom", localSlot));
                break;
            default:
                break;
        }

        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                session.postAction(actionType, hashMap);
            }
        }, delaySeconds);
    }

    /**
     * Parses the exchange cards only when all four slot entries are present. Values are ids each
     * followed by ";" as sendAction writes them; String.split drops the trailing empty piece, so
     * "12;30;" gives two ids.
     */
    static void loadSlotLists(Map map) {
        if (map.size() != 4) {
            return;
        }

        ArrayList cards;

        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            cards = CardUtils.createCards(Arrays.asList(((String) entry.getValue()).split(";")));
            switch (key) {
                case "Slot1":
                    slot1Cards = cards;
                    break;
                case "Slot2":
                    slot2Cards = cards;
                    break;
                case "Slot3":
                    slot3Cards = cards;
                    break;
                case "Slot4":
                    slot4Cards = cards;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds playerHands from the SelectTroop payload: each slot entry becomes its seat's cards
     * through seatPlayers, while "ActionCustom", the dealt cards, is skipped here and loaded
     * separately when loadDeal is true.
     */
    public static void loadPlayerCards(boolean loadDeal) {
        HashMap handsBySeat = new HashMap<>();
        Map map = session.readActionValues(true);

        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (((String) entry.getKey()).equals("ActionCustom")) {
                continue;
            }
            handsBySeat.put((Enums.Players) seatPlayers.get(entry.getKey()), CardUtils.createCards((List) entry.getValue()));
        }

        playerHands = PlayerSetup.assignPlayers(handsBySeat);

        if (loadDeal) {
            loadDealtCards(map);
        }
    }

    /**
     * Copies slot to card id entries into revealedCards by seat; repeated calls overwrite, and
     * four entries means every slot has chosen.
     */
    static void loadRevealedCards() {
        Map summary = session.getActionValues(false);

        for (Map.Entry entry : (Set<Map.Entry>) summary.entrySet()) {
            revealedCards.put((Enums.Players) seatPlayers.get(entry.getKey()), (String) entry.getValue());
        }
    }

    /**
     * A null key files the value under this device's slot.
     */
    static Map buildActionValue(String key, String value) {
        Map hashMap = new HashMap<>();

        if (key == null) {
            hashMap.put(localSlot, value);
        } else {
            hashMap.put(key, value);
        }

        return hashMap;
    }

    /**
     * Rebuilds the stage with the seat's hand sorted and laid out for thirteen positions, plus
     * fresh opponent backs, with the hand untouchable until play starts. After a Seven or FiftyTwo
     * an exchange runs first; otherwise the turn light, troop icon and waiting label appear and
     * the host starts RenderThirteenCard.
     */
    public void dealPlayerHand(Enums.Players seat) {

        stage.clear();
        playedActors = new ArrayList<>();
        handActors = new ArrayList<>();
        int xPos = 0;

        Player player = (Player) playerHands.get(seat);
        ArrayList cards = player.Cards;

        markTroops(player);
        Collections.sort(cards, GameState.typeThenStrengthComparator);

        for (Card card : ((ArrayList<Card>) cards)) {

            TextureRegion textRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(card.ImageName)));
            currentRegion = textRegion;
            // xPos 0 marks the first card, which sets the start x.
            if (xPos == 0) {
                xPos = GameState.computeCardStartX(textRegion, 13, cardSpacing, Enums.Mode.FsMultiPlayer);
            }
            FsCardActor fsActor = new FsCardActor(currentRegion);
            fsActor.setPosition(xPos, 0);
            fsActor.setName(Enums.Players.Player1.name().concat(card.ImageName));
            fsActor.card = card;
            handActors.add(fsActor);

            stage.addActor(fsActor);
            xPos += cardSpacing;
        }

        createPlayer2Sprites();
        createPlayer3Sprites();
        createPlayer4Sprites();
        disableHandTouch();

        boolean isSevenOrFiftyTwo = gameStat != null && (gameStat.IsSeven || gameStat.IsFiftyTwo);
        if (isSevenOrFiftyTwo) {
            cardsInteractive = false;
            scheduleExchangeTask();
        } else {
            placeTurnIndicator();

            positionTroopIcon(turnPlayer, troopType);
            stage.addActor(waitingLabel);

            if (isHost) {
                sendDelayedAction(Enums.ActionType.RenderThirteenCard, 3);
            }

            scheduleStep(Enums.ActionType.RenderThirteenCard);
        }
    }

    /**
     * Called after each card is recorded. On the fourth card the trick is scored: the winner's
     * detail is marked, its team's trick score rises, and turnPlayer is set to the seat just
     * before the winner in the rotation, so the rotation below hands the next turn to the winner.
     * Example: Player3 wins, turnPlayer becomes Player1, and the switch moves it on to Player3.
     */
    static public void playCard(Card leadCard) {

        // Once set, heartOneLed stays true for the rest of the match.
        if (!heartOneLed) {
            heartOneLed = GameState.isHeartStrengthOne(leadCard);
        }

        Hand hand = ((Hand) hands.get(String.valueOf(handCount)));
        HashMap<Enums.Players, HandDetail> cards = hand.CardPlayed;
        if (cards.size() == 4) {
            Enums.Players trickWinner = GameState.findTrickWinner(leadCard, handCount, hands);

            for (Map.Entry<Enums.Players, HandDetail> set : cards.entrySet()) {
                // Playing a highest or lowest card passes that mark on among the cards still held.
                if (set.getValue().Card.HighestRank || set.getValue().Card.LowestRank) {
                    markExtremeCards(set.getValue().Card);
                }
            }

            switch (trickWinner) {
                case Player2: {
                    cards.get(Enums.Players.Player2).Won = true;
                    hand.TeamWon = Enums.Team.Team1;
                    hand.Closed = true;
                    turnPlayer = Enums.Players.Player3;
                    gameStat.Team1HandScore++;
                    break;
                }
                case Player3: {
                    cards.get(Enums.Players.Player3).Won = true;
                    hand.TeamWon = Enums.Team.Team2;
                    hand.Closed = true;
                    turnPlayer = Enums.Players.Player1;
                    gameStat.Team2HandScore++;
                    break;
                }
                case Player4: {
                    cards.get(Enums.Players.Player4).Won = true;
                    hand.TeamWon = Enums.Team.Team2;
                    hand.Closed = true;
                    turnPlayer = Enums.Players.Player2;
                    gameStat.Team2HandScore++;
                    break;
                }
                case Player1: {
                    cards.get(Enums.Players.Player1).Won = true;
                    hand.TeamWon = Enums.Team.Team1;
                    hand.Closed = true;
                    turnPlayer = Enums.Players.Player4;
                    gameStat.Team1HandScore++;
                    break;
                }
                default:
                    break;
            }

            //Verificar fim dos Rounds
            boolean handEnded = checkHandEnd();
            // On a finished hand the timers stop and render schedules resetMatch; the turn does
            // not advance.
            if (handEnded) {
                GameState.clearTimers();
                matchFinished = true;
                return;
            } else {
                session.getActionValues(true);
                handFinished = true;
            }
        }

        boolean contain = stage.getActors().contains(greenLight, true);
        if (!contain) {
            stage.addActor(greenLight);
        }

        // Turn order is Player1, Player3, Player2, Player4, then Player1 again; each step raises
        // the next seat's pending flag and moves the turn light beside it, and the local seat also
        // vibrates.
        switch (turnPlayer) {
            case Player2:
                turnPlayer = Enums.Players.Player4;
                pendingPlayer4 = true;
                greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.78f), (viewportHeight / 2));
                break;
            case Player3:
                turnPlayer = Enums.Players.Player2;
                pendingPlayer2 = true;
                greenLight.setPosition(((viewportWidth / 2) - 12), (viewportHeight - (cardRegion.getRegionHeight() * 1.25f)));
                break;
            case Player4:
                turnPlayer = Enums.Players.Player1;
                pendingPlayer1 = true;
                greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 2), cardRegion.getRegionHeight() * 0.5f);
                Vibration.vibrateStrong();
                break;
            case Player1:
                turnPlayer = Enums.Players.Player3;
                pendingPlayer3 = true;
                greenLight.setPosition((cardRegion.getRegionWidth() * 1.25f) + 12, (viewportHeight / 2));
                break;
            default:
                break;
        }
    }

    static void loadDealtCards(Map map) {
        // Cards stored under "ActionCustom" are the dealt cards, matching the layout buildCardIds
        // writes.
        dealtCards = CardUtils.createCards((List) map.get("ActionCustom"));
    }

    /**
     * Copies this screen's match state into CpuPlayer's static fields before each CPU call; the
     * troop flags come back through restoreFlags.
     */
    public static void syncSettings(Enums.Players seat, boolean pickOnly) {
        CpuPlayer.gameMode = Enums.Mode.FsMultiPlayer;
        CpuPlayer.localPlayer = seat;
        CpuPlayer.playerMap = playerHands;
        CpuPlayer.trickStage = cardsInHand;
        CpuPlayer.handNumber = handCount;
        CpuPlayer.leadPlayer = leader;
        CpuPlayer.logEnabled = cpuLogEnabled;

        CpuPlayer.finalHand = heartOneLed;
        CpuPlayer.gameStat = gameStat;

        CpuPlayer.errorLogging = logErrors;
        CpuPlayer.handMap = hands;
        CpuPlayer.team1HasTroop = team1HasTroop;
        CpuPlayer.team2HasTroop = team2HasTroop;
        CpuPlayer.trumpType = troopType;
        CpuPlayer.isNetworkGame = pickOnly;
    }

    /**
     * Used by the Play poller to skip a remote play already applied. With an open trick it is true
     * when turnPlayer already has a card in it; with a closed trick, when the payload has as many
     * entries as the trick has cards. No tricks yet gives false.
     */
    static boolean isTrickComplete(HashMap map) {
        boolean isFull = false;

        if (hands.size() != 0) {
            Hand hand = (Hand) hands.get(String.valueOf(handCount));

            if (!hand.Closed) {
                isFull = ((Hand) hands.get(String.valueOf(handCount))).CardPlayed.containsKey(turnPlayer);
            } else {
                if (map.size() == hand.CardPlayed.size()) {
                    isFull = true;
                }
            }
        }

        return isFull;
    }

    /**
     * Files card under turnPlayer in the current trick. The first card of a trick raises handCount
     * and opens a new Hand under that number; gameStat is created with zero scores at the first
     * card after a reset. Example: cardsInHand 0 and handCount 1 become 1 and 2, opening
     * hands["2"].
     */
    public static void recordPlayedCard(Card card) {

        Hand hand;
        cardsInHand++;
        if (cardsInHand == 1) {
            handCount++;
        }

        HandDetail handDetail = new HandDetail();
        handDetail.Card = card;
        handDetail.CardPosition = cardsInHand;
        handDetail.Won = false;

        HashMap<Enums.Players, HandDetail> cardMap = new HashMap<>();
        cardMap.put(turnPlayer, handDetail);

        if (cardsInHand == 1) {
            hand = new Hand();
            hand.CardPlayed = cardMap;
            hand.Closed = false;
            hand.HandId = handCount;
            hand.TeamWon = null;

            hands.put(String.valueOf(hand.HandId), hand);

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
            hand = (Hand) hands.get(String.valueOf(handCount));
            hand.CardPlayed.put(turnPlayer, handDetail);
        }
    }

    /**
     * Applies a remote play: the card is looked up in turnPlayer's hand, and when the trick is
     * empty it is its own lead. An id not in that hand gives null, which resolvePlay ignores
     * because no fallback is passed.
     */
    static void playCardById(String cardId) {
        Card cardById;
        cardById = findCardById(cardId, turnPlayer);
        Card leadCard = currentHandLead();

        if (leadCard == null) {
            leadCard = cardById;
        }

        resolvePlay(leadCard, cardById, null);
    }

    /**
     * Plays preferredCard when it is non-null with Strength above 0, else fallbackCard, else
     * nothing. The card leaves turnPlayer's hand, one back is removed and the rest recentred, the
     * card is recorded and shown, and playCard scores or advances the turn; recording comes before
     * playCard so the trick already holds the card.
     */
    public static void resolvePlay(Card trickLead, Card preferredCard, Card fallbackCard) {
        Card card;
        card = preferredCard;

        if (!(preferredCard != null && preferredCard.Strength > 0)) {
            boolean isFallbackNull;
            isFallbackNull = (fallbackCard == null) ? true : false;
            if (isFallbackNull) {
                return;
            }

            card = fallbackCard;
        }

        ((Player) playerHands.get(turnPlayer)).Cards.remove(card);
        removePlayedActor(turnPlayer);
        recordPlayedCard(card);
        repositionOpponentCards(turnPlayer);
        showPlayedCard(card, turnPlayer);
        playCard(trickLead);
    }

    /**
     * Places the turn light for turnPlayer at the start of play. Opponent seats get their pending
     * flag so render schedules their follow-up; the local seat only vibrates, its hand being
     * enabled later by the Play poller.
     */
    public static void placeTurnIndicator() {
        boolean hasIndicator;

        if (turnPlayer.equals(Enums.Players.Player1)) {
            greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 2), cardRegion.getRegionHeight() * 0.5f);
            Vibration.vibrateStrong();
        } else if (turnPlayer.equals(Enums.Players.Player2)) {
            greenLight.setPosition(((viewportWidth / 2) - 12), (viewportHeight - (cardRegion.getRegionHeight() * 1.25f)));
            pendingPlayer2 = true;
        } else if (turnPlayer.equals(Enums.Players.Player3)) {
            greenLight.setPosition((cardRegion.getRegionWidth() * 1.25f) + 12, (viewportHeight / 2));
            pendingPlayer3 = true;
        } else if (turnPlayer.equals(Enums.Players.Player4)) {
            greenLight.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 1.78f), (viewportHeight / 2));
            pendingPlayer4 = true;
        }

        hasIndicator = stage.getActors().contains(greenLight, true);

        if (!hasIndicator) {
            stage.addActor(greenLight);
        }
    }

    /**
     * Stats are strings: the overall score is parsed, raised and written back, and the new total
     * is submitted, e.g. "40" plus 25 gives "65".
     */
    static void addOverallScore(int pointValue) {
        int score = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.OverallScore));
        score += pointValue;

        for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
            if (entry.getKey().equals(Enums.Achievements.OverallScore)) {
                entry.setValue(String.valueOf(score));
                break;
            }
        }

        reporter.submitScore(score);
    }

    /**
     * Writes "0" to the streak counter; nothing is saved here.
     */
    static void resetWinningStreak() {
        for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
            if (entry.getKey().equals(Enums.Achievements.WinningStreak)) {
                entry.setValue("0");
                break;
            }
        }
    }

    /**
     * Returns true only on the win that makes the streak exactly 10, so the streak achievement is
     * attempted once per run of wins.
     */
    static boolean incrementWinningStreak() {
        int streak = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.WinningStreak)) + 1;
        for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
            if (entry.getKey().equals(Enums.Achievements.WinningStreak)) {
                entry.setValue(String.valueOf(streak));
                break;
            }
        }
        return streak == 10;
    }

    /**
     * Updates stored stats after a match (NewMatch) or an exchange (ExchangeCard) and saves only
     * when something changed. The local side wins when TeamWinning is Team1 and the local seat is
     * Player1 or Player2, or Team2 and it is Player3 or Player4.
     */
    static void updateStats(Enums.ActionType actionType, GameStat stat) {
        boolean shouldSave = true;
        boolean isWinner = stat.TeamWinning.equals(Enums.Team.Team1)
                && (localPlayer.equals(Enums.Players.Player1) || localPlayer.equals(Enums.Players.Player2))
                || stat.TeamWinning.equals(Enums.Team.Team2)
                && (localPlayer.equals(Enums.Players.Player3) || localPlayer.equals(Enums.Players.Player4));

        if (actionType.equals(Enums.ActionType.NewMatch)) {
            int matchesWon = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.MatchWon));
            int matchesLost = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.MatchLost));
            // A win adds 10 and extends the streak, with milestones at exactly 25, 50 and 100 wins
            // and a last-trick bonus at 7-6 or 6-7; a loss adds 5 and resets the streak.
            if (isWinner) {
                matchesWon++;
                addOverallScore(10);
                if (incrementWinningStreak()) {
                    unlockAchievement(Enums.UnlockAchievements.WinningStreak10);
                }
                if (matchesWon == 25) {
                    unlockAchievement(Enums.UnlockAchievements.Wins25);
                } else if (matchesWon == 50) {
                    unlockAchievement(Enums.UnlockAchievements.Wins50);
                } else if (matchesWon == 100) {
                    unlockAchievement(Enums.UnlockAchievements.Wins100);
                }
                if (stat.Team1HandScore == 6 && stat.Team2HandScore == 7 || stat.Team1HandScore == 7 && stat.Team2HandScore == 6) {
                    unlockAchievement(Enums.UnlockAchievements.WinLastHand);
                }
            } else {
                matchesLost++;
                addOverallScore(5);
                resetWinningStreak();
            }

            // Only the counter that changed is written back.
            for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
                if (isWinner && entry.getKey().equals(Enums.Achievements.MatchWon)) {
                    entry.setValue(String.valueOf(matchesWon));
                    break;
                }
                if (!isWinner && entry.getKey().equals(Enums.Achievements.MatchLost)) {
                    entry.setValue(String.valueOf(matchesLost));
                    break;
                }
            }

            if (isWinner && matchesWon == 1) {
                unlockAchievement(Enums.UnlockAchievements.FirstMatchWin);
            }
        } else if (actionType.equals(Enums.ActionType.ExchangeCard)) {
            int sevens = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.Seven));
            int fiftyTwos = Integer.parseInt(gmsPlayer.achievementStats.get(Enums.Achievements.FiftyTwo));
            // A won Seven adds 25 and a won FiftyTwo 50, each also counting and unlocking its
            // achievement; any other case saves nothing.
            if (isWinner && stat.IsSeven) {
                int count = sevens + 1;
                addOverallScore(25);
                for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
                    if (entry.getKey().equals(Enums.Achievements.Seven)) {
                        entry.setValue(String.valueOf(count));
                        break;
                    }
                }
                unlockAchievement(Enums.UnlockAchievements.Seven);
            } else if (isWinner && stat.IsFiftyTwo) {
                int count = fiftyTwos + 1;
                addOverallScore(50);
                for (Map.Entry<Enums.Achievements, String> entry : gmsPlayer.achievementStats.entrySet()) {
                    if (entry.getKey().equals(Enums.Achievements.FiftyTwo)) {
                        entry.setValue(String.valueOf(count));
                        break;
                    }
                }
                unlockAchievement(Enums.UnlockAchievements.FiftyTwo);
            } else {
                shouldSave = false;
            }
        } else {
            shouldSave = false;
        }

        if (shouldSave) {
            saveAchievements();
        }
    }

    /**
     * Creates one nickname label per seat beside its cards. Positions use currentRegion, so
     * dealPlayerHand must have run first; the side labels sit above the thirteen-card columns,
     * e.g. (20 / 2) × 14 = 140 above the column start plus one card width.
     */
    public void createNameLabels() {

        p1NameLabel = new Label("", skin);
        p1NameLabel.setName("lblP1name");
        p1NameLabel.setEllipsis(true);
        p1NameLabel.setAlignment(Align.center);
        p1NameLabel.setWidth(80f);

        p2NameLabel = new Label("", skin);
        p2NameLabel.setName("lblP2name");
        p2NameLabel.setEllipsis(true);
        p2NameLabel.setAlignment(Align.center);
        p2NameLabel.setWidth(80.0f);

        p3NameLabel = new Label("", skin);
        p3NameLabel.setName("lblP3name");
        p3NameLabel.setEllipsis(true);
        p3NameLabel.setAlignment(Align.left);
        p3NameLabel.setWidth(120.0f);

        p4NameLabel = new Label("", skin);
        p4NameLabel.setName("lblP4name");
        p4NameLabel.setEllipsis(true);
        p4NameLabel.setAlignment(Align.left);
        p4NameLabel.setWidth(120.0f);

        float computeStartPosP1 = GameState.computeCardStartX(currentRegion, 13, cardSpacing, Enums.Mode.FsMultiPlayer);
        float computeStartPosP2 = GameState.computeCardStartX(currentRegion, 13, cardSpacing / 2, Enums.Mode.FsMultiPlayer);
        float computeStartPosP3P4 = GameState.computeCardStartY(currentRegion, 13, cardSpacing / 2, Enums.Mode.FsMultiPlayer);

        p1NameLabel.setPosition(computeStartPosP1 - 80.0f, currentRegion.getRegionHeight() / 2);

        p2NameLabel.setPosition(computeStartPosP2 - 80.0f, viewportHeight - (currentRegion.getRegionHeight() / 2));
        p3NameLabel.setPosition(10.0f, (cardSpacing / 2 * 14) + computeStartPosP3P4 + (currentRegion.getRegionWidth()));
        p4NameLabel.setPosition(viewportWidth - currentRegion.getRegionHeight(), computeStartPosP3P4 + (cardSpacing / 2 * 14) + (currentRegion.getRegionWidth()));

        for (Object player : playerInfo.entrySet()) {

            switch ((Enums.Players) ((Map.Entry) player).getKey()) {

                case Player2:
                    p2NameLabel.setText(((Map) ((Map.Entry) player).getValue()).get("Nickname").toString());
                    break;
                case Player3:
                    p3NameLabel.setText(((Map) ((Map.Entry) player).getValue()).get("Nickname").toString());
                    break;
                case Player4:
                    p4NameLabel.setText(((Map) ((Map.Entry) player).getValue()).get("Nickname").toString());
                    break;
                case Player1:
                    p1NameLabel.setText(((Map) ((Map.Entry) player).getValue()).get("Nickname").toString());
                    break;
                default:
                    break;
            }
        }

        stage.addActor(p1NameLabel);
        stage.addActor(p2NameLabel);
        stage.addActor(p3NameLabel);
        stage.addActor(p4NameLabel);
    }

    /**
     * Returns the card at position 1 of the current trick, or null when there are no tricks, the
     * current trick is closed, or no such card is found.
     */
    static public Card currentHandLead() {
        boolean isNull = (hands != null) ? false : true;
        Card card = null;
        if (isNull) {
            return card;
        }

        if (hands.size() == 0) {
            return null;
        }

        Hand hand = (Hand) hands.get(String.valueOf(handCount));
        if (hand != null) {
            if (hand.Closed) {
                return null;
            }

            for (Map.Entry<Enums.Players, HandDetail> entry : hand.CardPlayed.entrySet()) {
                if (entry.getValue().CardPosition == 1) {
                    card = entry.getValue().Card;
                    break;
                }
            }
        }

        return card;
    }

    static void resetAchievements() {
        HashMap<Enums.Achievements, String> map;

        map = new HashMap<>();

        for (Enums.Achievements achievement : Enums.Achievements.values()) {
            map.put(achievement, "0");
        }

        gmsPlayer.achievementStats = map;
        gmsPlayer.unlockAchievements = new ArrayList<>();
    }

    /**
     * Shows hand and match scores near the top right. The group is created once and refilled on
     * later calls; with no gameStat it stays empty.
     */
    static public void updateScoreLabels() {
        Label lblHandScore;
        Label lblMatchScore;

        if (scoreGroup == null) {
            scoreGroup = new VerticalGroup();
            scoreGroup.setName("verticalGroup");
            scoreGroup.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 2), (viewportHeight - cardRegion.getRegionHeight() / 2));
        } else {
            scoreGroup.clear();
        }

        if (gameStat == null) {
            return;
        }

        lblHandScore = new Label(GameState.bundle.format("hand_score", String.valueOf(gameStat.Team1HandScore), String.valueOf(gameStat.Team2HandScore)), skin);
        lblHandScore.setAlignment(Align.center);
        lblHandScore.setName("lblHandScore");

        lblMatchScore = new Label(GameState.bundle.format("match_score", String.valueOf(gameStat.Team1MatchScore), String.valueOf(gameStat.Team2MatchScore)), skin);
        lblMatchScore.setAlignment(Align.center);
        lblMatchScore.setName("lblMatchScore");

        scoreGroup.addActor(lblHandScore);
        scoreGroup.addActor(lblMatchScore);
        scoreGroup.pack();

        boolean isContain;
        isContain = stage.getActors().contains(scoreGroup, true);

        if (!isContain) {
            stage.addActor(scoreGroup);
        }
    }

    /**
     * Carries out the exchange on clones of each hand: every slot's chosen cards go to the slot
     * across, then the hands are replaced. The local hand is sorted, the exchange flags are
     * cleared, and dealPending makes render redeal the hand.
     */
    public static void exchangeCardsToPlayers() {
        ArrayList<Card> p1Cards = new ArrayList<>();
        ArrayList<Card> p2Cards = new ArrayList<>();
        ArrayList<Card> p3Cards = new ArrayList<>();
        ArrayList<Card> p4Cards = new ArrayList<>();
        Map.Entry mapEntry;

        for (Object entry : playerHands.entrySet()) {
            mapEntry = (Map.Entry) entry;
            switch ((Enums.Players) mapEntry.getKey()) {
                case Player2:
                    p2Cards = (ArrayList<Card>) ((Player) mapEntry.getValue()).Cards.clone();
                    break;

                case Player3:
                    p3Cards = (ArrayList<Card>) ((Player) mapEntry.getValue()).Cards.clone();
                    break;

                case Player4:
                    p4Cards = (ArrayList<Card>) ((Player) mapEntry.getValue()).Cards.clone();
                    break;

                case Player1:
                    p1Cards = (ArrayList<Card>) ((Player) mapEntry.getValue()).Cards.clone();
                    break;

                default:
                    break;
            }
        }

        // slots 1 and 3 swap with each other, as do slots 2 and 4
        for (Object card : slot1Cards) {
            transferCard(p1Cards, p2Cards, p3Cards, p4Cards, "Slot1", "Slot3", (Card) card);
        }

        for (Object card : slot3Cards) {
            transferCard(p1Cards, p2Cards, p3Cards, p4Cards, "Slot3", "Slot1", (Card) card);
        }

        for (Object card : slot4Cards) {
            transferCard(p1Cards, p2Cards, p3Cards, p4Cards, "Slot4", "Slot2", (Card) card);
        }

        for (Object card : slot2Cards) {
            transferCard(p1Cards, p2Cards, p3Cards, p4Cards, "Slot2", "Slot4", (Card) card);
        }

        for (Object player : playerHands.entrySet()) {
            switch ((Enums.Players) ((Map.Entry) player).getKey()) {
                case Player2:
                    ((Player) ((Map.Entry) player).getValue()).Cards = p2Cards;
                    break;

                case Player3:
                    ((Player) ((Map.Entry) player).getValue()).Cards = p3Cards;
                    break;

                case Player4:
                    ((Player) ((Map.Entry) player).getValue()).Cards = p4Cards;
                    break;

                case Player1:
                    ((Player) ((Map.Entry) player).getValue()).Cards = p1Cards;
                    break;

                default:
                    break;
            }
        }

        Collections.sort(((Player) playerHands.get(Enums.Players.Player1)).Cards, GameState.typeThenStrengthComparator);

        gameStat.IsSeven = false;
        gameStat.IsFiftyTwo = false;
        restrictPlay = false;
        cardsInteractive = true;
        stage.clear();
        dealPending = true;
    }

    /**
     * Adds card to the receiving seat's list and removes the card with the same Id from the giving
     * seat's list.
     */
    static void transferCard(ArrayList p1Cards, ArrayList p2Cards, ArrayList p3Cards, ArrayList p4Cards, String fromSlot, String toSlot, Card card) {

        switch ((Enums.Players) seatPlayers.get(toSlot)) {
            case Player2:
                p2Cards.add(card);
                break;

            case Player3:
                p3Cards.add(card);
                break;

            case Player4:
                p4Cards.add(card);
                break;

            case Player1:
                p1Cards.add(card);
                break;

            default:
                break;
        }

        switch ((Enums.Players) seatPlayers.get(fromSlot)) {
            case Player2:
                removeCardById(p2Cards, card);
                break;

            case Player3:
                removeCardById(p3Cards, card);
                break;

            case Player4:
                removeCardById(p4Cards, card);
                break;

            case Player1:
                removeCardById(p1Cards, card);
                break;

            default:
                break;
        }
    }

    /**
     * Matches by Id because cards parsed from the session are separate objects from those in the
     * hands; only the first match is removed.
     */
    public static void removeCardById(ArrayList list, Card card) {
        Card match = null;
        for (Object item : list) {
            if (((Card) item).Id.equals(card.Id)) {
                match = (Card) item;
                break;
            }
        }
        list.remove(match);
    }

    /**
     * Passes a highest or lowest mark on after such a card is played: all cards of the same suit
     * still held by any seat are sorted by GameState.sortByStrength, and the last gets HighestRank
     * or the first LowestRank. The played card has already left its hand, so it is not among them;
     * with none left nothing is marked.
     */
    public static void markExtremeCards(Card card) {
        ArrayList sameSuit = new ArrayList<>();
        if (card.HighestRank) {
            for (Object entry : playerHands.entrySet()) {
                for (Card handCard : ((Player) ((Map.Entry) entry).getValue()).Cards) {
                    if (handCard.Type.equals(card.Type)) {
                        sameSuit.add(handCard);
                    }
                }
            }
            if (sameSuit.size() > 0) {
                GameState.sortByStrength(sameSuit);
                ((Card) sameSuit.get(sameSuit.size() - 1)).HighestRank = true;
            }
        } else if (card.LowestRank) {
            for (Object entry : playerHands.entrySet()) {
                for (Card handCard : ((Player) ((Map.Entry) entry).getValue()).Cards) {
                    if (handCard.Type.equals(card.Type)) {
                        sameSuit.add(handCard);
                    }
                }
            }
            if (sameSuit.size() > 0) {
                GameState.sortByStrength(sameSuit);
                ((Card) sameSuit.get(0)).LowestRank = true;
            }
        }
    }

    /**
     * Takes the first back off the stage and out of the seat's list; the local seat has no backs.
     */
    public static void removePlayedActor(Enums.Players player) {
        switch (player) {
            case Player2:
                if (stage.getActors().contains((Actor) p2Sprites.get(0), true)) {
                    ((CardImage) p2Sprites.get(0)).remove();
                }
                if (p2Sprites.size() > 0) {
                    p2Sprites.remove(0);
                }
                break;
            case Player3:
                if (stage.getActors().contains((Actor) p3Sprites.get(0), true)) {
                    ((CardImage) p3Sprites.get(0)).remove();
                }
                if (p3Sprites.size() > 0) {
                    p3Sprites.remove(0);
                }
                break;
            case Player4:
                if (stage.getActors().contains((Actor) p4Sprites.get(0), true)) {
                    ((CardImage) p4Sprites.get(0)).remove();
                }
                if (p4Sprites.size() > 0) {
                    p4Sprites.remove(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recentres a seat's remaining backs for their new count in half-spacing steps: Player2 along
     * the top at p2Y, Player3 in a column at x cardSpacing, Player4 at p4X.
     */
    public static void repositionOpponentCards(Enums.Players player) {
        int i = 0;
        switch (player) {
            case Player2: {
                int xPos = GameState.computeCardStartX(cardRegion, p2Sprites.size(), cardSpacing / 2, Enums.Mode.FsMultiPlayer);
                for (; i < p2Sprites.size(); i++) {
                    ((CardImage) p2Sprites.get(i)).setPosition(xPos, p2Y);
                    xPos += cardSpacing / 2;
                }
                break;
            }
            case Player3: {
                int yPos = GameState.computeCardStartY(cardRegion, p3Sprites.size(), cardSpacing / 2, Enums.Mode.FsMultiPlayer);
                for (; i < p3Sprites.size(); i++) {
                    ((CardImage) p3Sprites.get(i)).setPosition(cardSpacing, yPos);
                    yPos += cardSpacing / 2;
                }
                break;
            }
            case Player4: {
                int yPos = GameState.computeCardStartY(cardRegion, p4Sprites.size(), cardSpacing / 2, Enums.Mode.FsMultiPlayer);
                for (; i < p4Sprites.size(); i++) {
                    ((CardImage) p4Sprites.get(i)).setPosition(p4X, yPos);
                    yPos += cardSpacing / 2;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the announcement label with text for actionType. SelectTroop also loads the hands
     * and dealt cards and sets leader to the announced seat, leaving the text empty when that seat
     * is local; AnnounceWinner shows the won text when the announced seat is on Team1.
     */
    public static void showAnnouncement(Enums.ActionType actionType) {

        boolean contain = stage.getActors().contains(announceLabel, true);
        if (contain) {
            announceLabel.remove();
        }

        announceLabel = new Label("", skin);
        announceLabel.setPosition((viewportWidth / 2) - 50, viewportHeight - 50f);
        announceLabel.setName("lblAnnounce");

        Enums.Players currentPlayer = (Enums.Players) seatPlayers.get(currentSlot);

        if (actionType.equals(Enums.ActionType.AnnounceHighCard)) {
            if (Enums.Players.Player1.equals(currentPlayer)) {
                announceLabel.setText(GameState.bundle.get("announce_highcard1"));
            } else {
                announceLabel.setText(GameState.bundle.format("announce_highcard2", ((Map) playerInfo.get(currentPlayer)).get("Nickname")));
            }

        } else if (actionType.equals(Enums.ActionType.SelectTroop)) {

            loadPlayerCards(true);
            if (stage.getActors().size == 0) {
                positionAnnounce();
            }

            if (currentPlayer.equals(Enums.Players.Player1)) {
                leader = Enums.Players.Player1;

            } else {
                leader = currentPlayer;
                announceLabel.setText(GameState.bundle.format("announce_selecttroop", ((Map) playerInfo.get(currentPlayer)).get("Nickname")));
            }

        } else if (actionType.equals(Enums.ActionType.ExchangeCard)) {
            announceLabel.setText(GameState.bundle.get("announce_exchangecard"));

        } else if (actionType.equals(Enums.ActionType.AnnounceWinner)) {
            positionAnnounce();
            boolean isTeam1 = currentPlayer.equals(Enums.Players.Player1) || currentPlayer.equals(Enums.Players.Player2);

            if (isTeam1) {
                announceLabel.setText(GameState.bundle.get("team_won"));

            } else {
                announceLabel.setText(GameState.bundle.get("team_lost"));
            }
        }

        stage.addActor(announceLabel);
    }

    static void positionAnnounce() {
        announceLabel.setPosition(0, viewportHeight / 2);
        announceLabel.setWidth(viewportWidth);
        announceLabel.setAlignment(Align.center);
    }

    /**
     * Lists card ids per slot from each seated hand, plus the dealt cards under "ActionCustom";
     * loadPlayerCards reads this layout back.
     */
    static Map buildCardIds(boolean includeDeal) {
        Map hashMap = new HashMap<>();

        for (Map.Entry entry : (Set<Map.Entry>) seatPlayers.entrySet()) {
            hashMap.put((String) entry.getKey(), cardIds(((Player) playerHands.get(entry.getValue())).Cards));
        }

        if (includeDeal) {
            hashMap.put("ActionCustom", cardIds(dealtCards));
        }

        return hashMap;
    }

    /**
     * Shows the troop suit icon near a seat; Player3 and Player4 are placed relative to their
     * first back, so those sprites must exist. Adding the same icon actor again moves it rather
     * than duplicating it.
     */
    static public void positionTroopIcon(Enums.Players player, Enums.CardType cardType) {
        Actor actor;

        actor = (CardImage) cardTypeIcons.get(cardType);

        switch (player) {
            case Player2:
                actor.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 2.5f), viewportHeight - (cardRegion.getRegionHeight() * 0.5f));
                break;
            case Player3: {
                Actor anchor = (CardImage) p3Sprites.get(0);
                actor.setPosition(anchor.getX() + 20.0f, anchor.getY() - 24.0f);
                break;
            }
            case Player4: {
                Actor anchor = (CardImage) p4Sprites.get(0);
                actor.setPosition(anchor.getX() + 20.0f, anchor.getY() - 24.0f);
                break;
            }
            case Player1:
                actor.setPosition(viewportWidth - (cardRegion.getRegionWidth() * 2), cardRegion.getRegionHeight() * 0.15f);
                break;
            default:
                break;
        }

        stage.addActor(actor);
    }

    static ArrayList cardIds(ArrayList cards) {
        ArrayList ids = new ArrayList<>();

        for (Card card : ((ArrayList<Card>) cards)) {
            ids.add(card.Id);
        }

        return ids;
    }

    /**
     * Copies the card's fields into a new Card so the exchange list does not follow later changes
     * to the hand's cards.
     */
    public static Card copyCard(Card card) {
        Card copy = new Card();
        copy.Type = card.Type;
        copy.Strength = card.Strength;
        copy.Troop = card.Troop;
        copy.HighestRank = card.HighestRank;
        copy.LowestRank = card.LowestRank;
        copy.Id = card.Id;
        copy.ImageName = card.ImageName;
        return copy;
    }

    /**
     * Returns the first card with cardId in the seat's hand, or null.
     */
    public static Card findCardById(String cardId, Enums.Players player) {
        Iterator<Card> iterator = ((Player) playerHands.get(player)).Cards.iterator();
        while (iterator.hasNext()) {
            Card card = iterator.next();
            if (card.Id.equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Clears per-hand state and trick scores while keeping match scores, then picks the next
     * leader from the winning team: Team1 moves the lead between Player1 and Player2, Team2
     * between Player3 and Player4. Example: Team1 won and Player1 led, so Player2 leads next.
     */
    public void resetMatch() {
        session.updateInteractionDate();
        heartOneLed = false;
        team1HasTroop = false;
        team2HasTroop = false;
        stage.clear();

        playedActors = new ArrayList<>();
        hands = new HashMap<>();
        troopType = null;
        handActors = null;
        slot1Cards = null;
        slot2Cards = null;
        slot3Cards = null;
        slot4Cards = null;
        cardsReady = false;

        if (p2Sprites != null) p2Sprites.clear();
        if (p3Sprites != null) p3Sprites.clear();
        if (p4Sprites != null) p4Sprites.clear();

        handCount = 0;
        cardsInHand = 0;

        Boolean team1Won;
        team1Won = gameStat.TeamWinning.equals(Enums.Team.Team1);

        playerHands.clear();
        dealtCards.clear();

        gameStat.Team1HandScore = 0;
        gameStat.Team2HandScore = 0;

        if (team1Won) {
            if (leader.equals(Enums.Players.Player1)) {
                turnPlayer = Enums.Players.Player2;
            } else {
                turnPlayer = Enums.Players.Player1;
            }
        } else {
            if (leader.equals(Enums.Players.Player3)) {
                turnPlayer = Enums.Players.Player4;
            } else {
                turnPlayer = Enums.Players.Player3;
            }
        }

        currentSlot = slotOf(turnPlayer);
        leader = turnPlayer;

        announceWinner();
    }

    static public void disableHandTouch() {
        // Returns when no hand has been laid out yet.
        if (handActors == null) {
            return;
        }

        for (FsCardActor fsCardActor : (ArrayList<FsCardActor>) handActors) {
            fsCardActor.setTouchable(Touchable.disabled);
        }
    }

    /**
     * Clears a closed trick: the host posts Play after one second, the counter resets after four
     * cards with the scores shown, played actors are removed, and the local hand is enabled when
     * the local seat leads next.
     */
    public void finishHand() {

        if (isHost) {
            sendDelayedAction(Enums.ActionType.Play, 1);
        }

        if (cardsInHand == 4) {
            cardsInHand = 0;
            updateScoreLabels();
        }

        for (Actor actor : (ArrayList<Actor>) playedActors) {
            actor.remove();
        }
        playedActors.clear();

        if (turnPlayer.equals(Enums.Players.Player1)) {
            enableHandTouch();
        }
    }

    /**
     * Starts the poller for one step; each runs every second, up to 9999 times, and all but the
     * Play poller stop the timers once their condition holds before handing on to the next step.
     */
    public static void scheduleStep(Enums.ActionType actionType) {
        boolean isExchange;
        isExchange = actionType.equals(Enums.ActionType.ExchangeCard);

        if (isExchange) {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // Waits until all four slots have posted their exchange cards, then swaps
                    // them.
                    if (isAction(Enums.ActionType.ExchangeCard)) {
                        loadSlotLists(session.getActionValues(false));
                        if (hasAllSlots()) {
                            GameState.clearTimers();
                            exchangeCardsToPlayers();
                        }
                    }
                }
            }, 0f, 1f, 9999);
        } else {
            boolean isSetRandomCard;
            isSetRandomCard = actionType.equals(Enums.ActionType.SetRandomCard);

            if (isSetRandomCard) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        // Waits for every participant to acknowledge the drawn cards; the host
                        // then posts RenderHighCard after three seconds.
                        if (isConnected()) {
                            GameState.clearTimers();

                            if (isHost) {
                                sendDelayedAction(Enums.ActionType.RenderHighCard, 3);
                            }
                            scheduleStep(Enums.ActionType.RenderHighCard);
                        }
                    }
                }, 0f, 1f, 9999);
            } else {
                boolean isRenderHighCard;
                isRenderHighCard = actionType.equals(Enums.ActionType.RenderHighCard);

                if (isRenderHighCard) {
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            // Refreshes revealed cards and names every second; once all four slots
                            // have chosen, the host announces the result.
                            if (isAction(Enums.ActionType.RenderHighCard)) {
                                loadRevealedCards();
                                showPlayerNames();
                                boolean allRevealed;
                                allRevealed = revealedCards.size() == 4;
                                if (allRevealed) {
                                    GameState.clearTimers();

                                    announceHighCard();
                                    scheduleStep(Enums.ActionType.AnnounceHighCard);
                                }
                            }
                        }
                    }, 0f, 1f, 9999);
                } else {
                    boolean isAnnounceHighCard;
                    isAnnounceHighCard = actionType.equals(Enums.ActionType.AnnounceHighCard);

                    if (isAnnounceHighCard) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                Enums.ActionType announceType = Enums.ActionType.AnnounceHighCard;
                                if (isAction(announceType)) {
                                    GameState.clearTimers();
                                    Enums.Players seat;
                                    // Reads the announced slot from "ActionCustom"; its seat both
                                    // leads and plays first.
                                    currentSlot = (String) session.getActionValues(true).get("ActionCustom");
                                    seat = (Enums.Players) seatPlayers.get(currentSlot);
                                    leader = seat;
                                    turnPlayer = seat;
                                    showAnnouncement(announceType);
                                    scheduleAnnounceTask();
                                }
                            }
                        }, 3.0f, 1f, 9999);

                    } else {
                        boolean isSelectTroop;
                        isSelectTroop = actionType.equals(Enums.ActionType.SelectTroop);

                        if (isSelectTroop) {
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    Enums.ActionType selectType = Enums.ActionType.SelectTroop;
                                    if (isAction(selectType)) {
                                        GameState.clearTimers();
                                        // Shows who chooses the troop, then waits in
                                        // scheduleSelectTroopTask for everyone to acknowledge.
                                        showAnnouncement(selectType);
                                        scheduleSelectTroopTask();
                                    }
                                }
                            }, 3.0f, 1f, 9999);
                        } else {
                            boolean isSetTroop;
                            isSetTroop = actionType.equals(Enums.ActionType.SetTroop);

                            if (isSetTroop) {
                                Timer.schedule(new Timer.Task() {
                                    @Override
                                    public void run() {
                                        if (isAction(Enums.ActionType.SetTroop)) {
                                            HashMap summary;
                                            // The payload is keyed by slot; the troop suit is the
                                            // entry of currentSlot, the chooser's, and dealPending
                                            // makes render deal the hand.
                                            summary = session.getActionValues(false);
                                            int mapSize;
                                            mapSize = summary.size();
                                            if (mapSize > 0) {
                                                GameState.clearTimers();
                                                troopType = parseCardType((String) summary.get(currentSlot));
                                                dealPending = true;
                                            }
                                        }
                                    }
                                }, 3.0f, 1f, 9999);

                            } else {
                                boolean isRenderThirteenCard;
                                isRenderThirteenCard = actionType.equals(Enums.ActionType.RenderThirteenCard);

                                if (isRenderThirteenCard) {
                                    Timer.schedule(new Timer.Task() {
                                        @Override
                                        public void run() {
                                            if (isAction(Enums.ActionType.RenderThirteenCard)) {
                                                GameState.clearTimers();

                                                session.getActionValues(true);

                                                scheduleThirteenCardTask();
                                            }
                                        }
                                    }, 1f, 1f, 9999);

                                } else {
                                    boolean isPlay;
                                    isPlay = actionType.equals(Enums.ActionType.Play);

                                    if (isPlay) {
                                        Timer.schedule(new Timer.Task() {
                                            @Override
                                            public void run() {
                                                // Applies remote cards. Its first run after dealing
                                                // removes the waiting label and, on the local turn,
                                                // enables the hand; later runs skip the local turn
                                                // and play the turn seat's posted card id unless it
                                                // is already in the trick.
                                                if (isAction(Enums.ActionType.Play)) {
                                                    try {

                                                        if (playingCard) {
                                                            return;
                                                        }

                                                        // getStage is non-null only while the label is
                                                        // shown, so this branch runs once per deal.
                                                        boolean remove = waitingLabel.getStage() != null;
                                                        if (remove) {
                                                            boolean willRemove = stage.getActors().contains(waitingLabel, true);
                                                            if (willRemove) {
                                                                waitingLabel.remove();
                                                            }

                                                            if (turnPlayer.equals(localPlayer)) {
                                                                enableHandTouch();
                                                            }
                                                            return;
                                                        }
                                                        String playerSlot = slotOf(turnPlayer);
                                                        boolean isLocalTurn = localSlot.equals(playerSlot);
                                                        if (isLocalTurn) {
                                                            return;
                                                        }
                                                        HashMap summary;
                                                        summary = session.getActionValues(false);

                                                        boolean contain = summary.containsKey(playerSlot);
                                                        if (contain) {
                                                            boolean alreadyApplied = isTrickComplete(summary);
                                                            if (alreadyApplied) {
                                                                return;
                                                            }

                                                            // playingCard guards the call so a tick arriving
                                                            // during it returns at once.
                                                            playingCard = true;

                                                            playCardById((String) summary.get(playerSlot));
                                                            playingCard = false;
                                                        }
                                                    } catch (Exception exception) {

                                                        // Errors are logged through reporter under logTag
                                                        // instead of leaving the task.
                                                        reporter.logError(logTag, exception);
                                                    }
                                                }
                                            }
                                        }, 0f, 1f, 9999);
                                    } else {
                                        boolean isAnnounceWinner;
                                        isAnnounceWinner = actionType.equals(Enums.ActionType.AnnounceWinner);

                                        if (isAnnounceWinner) {
                                            Timer.schedule(new Timer.Task() {
                                                @Override
                                                public void run() {
                                                    if (isAction(Enums.ActionType.AnnounceWinner)) {
                                                        GameState.clearTimers();
                                                        Enums.Players seat;
                                                        currentSlot = (String) session.getActionValues(true).get("ActionCustom");
                                                        seat = (Enums.Players) seatPlayers.get(currentSlot);
                                                        leader = seat;
                                                        turnPlayer = seat;
                                                        scheduleAnnounceTask();
                                                    }
                                                }
                                            }, 3.0f, 1f, 9999);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs a player's own action with session.mergeActionValues and returns whether it was accepted. Callers
     * such as the card choice skip their local effects when it returns false.
     */
    public static boolean sendAction(Enums.ActionType actionType, Object object) {
        String cardIdList;

        Map map = new HashMap<>();

        // ExchangeCard ignores object and sends exchangeCards with ";" after each id, e.g.
        // "12;30;"; the other types need a String object, else an empty payload is merged.
        switch (actionType) {
            case SetTroop:
            case RenderHighCard:
                if (object instanceof String) {
                    map.put("ActionValues", buildActionValue(null, object.toString()));
                }
                break;
            case ExchangeCard: {
                Iterator iterator = exchangeCards.iterator();
                cardIdList = "";
                while (iterator.hasNext()) {
                    cardIdList = cardIdList + ((Card) iterator.next()).Id + ";";
                }

                map.put("ActionValues", buildActionValue(localSlot, cardIdList));
                break;
            }
            case Play:
                if (object instanceof String) {
                    map.put("ActionValues", buildActionValue(localSlot, object.toString()));
                }
                break;
            default:
                break;
        }

        return session.mergeActionValues(actionType, map);
    }

    /**
     * Returns the slot key in which the given player is seated, or an empty string.
     */
    static String slotOf(Enums.Players player) {
        for (Map.Entry entry : (Set<Map.Entry>) seatPlayers.entrySet()) {
            if (((Enums.Players) entry.getValue()).equals(player)) {
                return (String) entry.getKey();
            }
        }

        return "";
    }

    /**
     * Picks the slot whose drawn id, divided by 4 and passed through GameState.roundDouble, is
     * smallest. A value equal to the current smallest counts as a tie, which redraws and returns
     * null; the search stops there without checking later slots.
     */
    static String findHighCardSlot() {
        String slot = "";
        double lowest = 52.0;
        boolean isTie = false;
        for (Map.Entry entry : (Set<Map.Entry>) revealedCardsMap.entrySet()) {
            double rank = GameState.roundDouble(Double.parseDouble((String) entry.getValue()) / 4.0, 0);
            if (rank < lowest) {
                slot = (String) entry.getKey();
                lowest = rank;
                continue;
            }
            if (lowest == rank) {
                isTie = true;
                break;
            }
        }
        // a tie means the cards are drawn again
        if (isTie) {
            generateRandomCards();
            return null;
        }
        return slot;
    }

    /**
     * Draws four distinct ids from 1 to 51, as nextInt(51) gives 0 to 50, for Slot1 to Slot4 in
     * order; a repeated id is drawn again.
     */
    static void generateRandomCards() {
        revealedCardsMap = new HashMap<>();
        String slot = "";
        int i = 1;
        while (i < 5) {
            String cardId = String.valueOf(new Random().nextInt(51) + 1);
            if (!revealedCardsMap.containsValue(cardId)) {
                switch (i) {
                    case 1:
                        slot = "Slot1";
                        break;
                    case 2:
                        slot = "Slot2";
                        break;
                    case 3:
                        slot = "Slot3";
                        break;
                    case 4:
                        slot = "Slot4";
                        break;
                    default:
                        break;
                }
                revealedCardsMap.put(slot, cardId);
                i++;
            }
        }
    }

    /**
     * Builds the high-card choice: thirteen backs fanned about their bottom-left corners in 12.5°
     * steps, the last at −162.5°, plus thirteen stacked backs each 5 pixels further left. Tapping
     * any fan card posts this slot's pre-drawn id as RenderHighCard; once accepted the card shifts
     * right, shows that face, and every stage actor stops taking touch, so only one pick is made.
     */
    static ArrayList createChoiceActors() {
        announceLabel = new Label("", skin);
        announceLabel.setPosition(viewportWidth / 2, viewportHeight - 50.0f);
        announceLabel.setName("lblAnnounce");
        announceLabel.setText(GameState.bundle.get("choose_card"));
        stage.addActor(announceLabel);
        ArrayList actors = new ArrayList<>();
        TextureRegion region = GameState.getCurrentThemeRegion();
        int centerX = viewportWidth / 2;
        int centerY = viewportHeight / 2;
        int fanX = centerX + region.getRegionWidth() + 50;
        for (int i = 1; i <= 13; i++) {
            Actor actor = new CardImage(region);
            actor.setPosition(fanX, centerY);
            actor.setOrigin(0.0f, 0.0f);
            actor.setRotation(-12.5f * i);
            actor.setName(String.valueOf(i));
            actor.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Vibration.vibrateShort();
                    String cardId = (String) revealedCardsMap.get(localSlot);
                    if (!sendAction(Enums.ActionType.RenderHighCard, cardId)) {
                        return true;
                    }
                    CardImage target = (CardImage) event.getTarget();
                    TextureRegion faceRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) cardRegions.get(cardId)));
                    target.setPosition(target.getX() + 40.0f, target.getY());
                    target.region = faceRegion;
                    for (Actor stageActor : stage.getActors()) {
                        stageActor.setTouchable(Touchable.disabled);
                    }
                    return true;
                }
            });
            actors.add(actor);
        }
        int stackX = viewportWidth / 2 + 50;
        int stackY = centerY - region.getRegionHeight();
        for (int i = 14; i <= 26; i++) {
            Actor actor = new CardImage(region);
            actor.setPosition(stackX, stackY);
            actor.setOrigin(0.0f, 0.0f);
            actor.setName(String.valueOf(i));
            stackX -= 5;
            actors.add(actor);
        }
        return actors;
    }

    /**
     * Decides after dealing whether an exchange comes first. With a Seven or FiftyTwo, the winning
     * side gets the suit rule and the losing side the troop rule, the turn light and waiting label
     * go, stats update, and the exchange dialog names the seat across. forceExchange builds a
     * Seven won by Team1 for Slot1 or Slot4 and by Team2 otherwise.
     */
    public static boolean checkRoundEnd() {
        boolean isExchange = false;
        if (forceExchange) {
            gameStat = new GameStat();
            if (!localSlot.equals("Slot1") && !localSlot.equals("Slot4")) {
                gameStat.TeamWinning = Enums.Team.Team2;
            } else {
                gameStat.TeamWinning = Enums.Team.Team1;
            }
            gameStat.IsFiftyTwo = false;
            gameStat.IsSeven = true;
            forceExchange = false;
            cardsInteractive = false;
        }
        if (gameStat != null) {
            boolean isTeam1 = localPlayer.equals(Enums.Players.Player1) || localPlayer.equals(Enums.Players.Player2);
            boolean isLosingTeam;
            if (gameStat.TeamWinning.equals(Enums.Team.Team1) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                isLosingTeam = !isTeam1;
                if (isTeam1) {
                    updateTouchableForSuit(null);
                } else {
                    updateTouchableForTroop();
                }
                isExchange = true;
            } else if (gameStat.TeamWinning.equals(Enums.Team.Team2) && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                if (!isTeam1) {
                    updateTouchableForSuit(null);
                } else {
                    updateTouchableForTroop();
                }
                isLosingTeam = isTeam1;
                isExchange = true;
            } else {
                isLosingTeam = false;
            }

            if (isExchange) {
                if (stage.getActors().contains(greenLight, true)) {
                    greenLight.remove();
                    waitingLabel.remove();
                }
                scheduleStatUpdate(Enums.ActionType.ExchangeCard, gameStat);
                positionTroopIcon(Enums.Players.Player1, troopType);
                GameDialogs.showExchangeWarning(stage, gameStat.IsSeven, isLosingTeam, troopType, Enums.Mode.FsMultiPlayer, getOpponentNickname());
            }
        }
        return isExchange;
    }

    /**
     * Builds Player4's column on the right edge: each back is rotated 90° about its bottom-left
     * corner, then its origin moves to the centre. p4X is viewport width minus card width minus
     * cardSpacing, e.g. 600 − 72 − 20 = 508 for a 72-pixel card.
     */
    void createPlayer4Sprites() {
        p4Sprites = new ArrayList<>();
        TextureRegion textureRegion = new TextureRegion(GameState.getThemeRegion(((Map) playerInfo.get(Enums.Players.Player4)).get("CardTheme").toString()));
        int yPos = GameState.computeCardStartY(textureRegion, 13, cardSpacing / 2, Enums.Mode.FsMultiPlayer);
        p4X = viewportWidth - textureRegion.getRegionWidth() - cardSpacing;
        for (int i = 0; i < 13; i++) {
            Actor image = new CardImage(textureRegion);
            image.setOrigin(0.0f, 0.0f);
            image.rotateBy(90.0f);
            image.setOrigin(textureRegion.getRegionWidth() / 2, textureRegion.getRegionHeight() / 2);
            image.setPosition(p4X, yPos);
            image.setName("spriteP4_" + String.valueOf(i));
            yPos += cardSpacing / 2;
            p4Sprites.add(image);
        }
    }

    /**
     * Builds Player3's column at x cardSpacing from a horizontally flipped back rotated −90° about
     * its bottom-left corner.
     */
    void createPlayer3Sprites() {
        p3Sprites = new ArrayList<>();
        TextureRegion textureRegion = new TextureRegion(GameState.getThemeRegion(((Map) playerInfo.get(Enums.Players.Player3)).get("CardTheme").toString()));
        textureRegion.flip(true, false);
        int yPos = GameState.computeCardStartY(textureRegion, 13, cardSpacing / 2, Enums.Mode.FsMultiPlayer);
        for (int i = 0; i < 13; i++) {
            Actor image = new CardImage(textureRegion);
            image.setOrigin(0.0f, 0.0f);
            image.rotateBy(-90.0f);
            image.setOrigin(textureRegion.getRegionWidth() / 2, textureRegion.getRegionHeight() / 2);
            image.setPosition(cardSpacing, yPos);
            image.setName("spriteP3_" + String.valueOf(i));
            yPos += cardSpacing / 2;
            p3Sprites.add(image);
        }
    }

    /**
     * Opens the won-tricks screen for Team1 in multiplayer mode, clearing its input and hands
     * flags so it sets them up again.
     */
    public void createPauseButton() {
        pauseButton = new CardImage(GameState.getPauseRegion());
        pauseButton.setName("pauseImage");
        pauseButton.setPosition(10.0f, 10.0f);
        pauseButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                GameScreen3 pauseScreen = game.wonTricksScreen;
                pauseScreen.inputBound = false;
                pauseScreen.handsLoaded = false;
                pauseScreen.mode = Enums.Mode.FsMultiPlayer;
                game.wonTricksScreen.team = Enums.Team.Team1;
                game.setScreen(game.wonTricksScreen);
                return true;
            }
        });
    }

    @Override
    public void hide() {
    }

    /**
     * Updates the viewport and recentres the camera on the new world size.
     */
    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2.0f, camera.viewportHeight / 2.0f, 0.0f);
    }

    @Override
    public void resume() {
    }

    @Override
    public void show() {
    }

    /**
     * After dealing a Seven or FiftyTwo hand, waits while SetTroop is still the current action;
     * the host then posts ExchangeCard after three seconds and every device polls for the exchange
     * cards.
     */
    static void scheduleExchangeTask() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isAction(Enums.ActionType.SetTroop)) {
                    GameState.clearTimers();
                    if (isHost) {
                        sendDelayedAction(Enums.ActionType.ExchangeCard, 3);
                    }

                    scheduleStep(Enums.ActionType.ExchangeCard);
                }
            }
        }, 0.0f, 1f, 9999);
    }

    /**
     * Waits for RenderThirteenCard with all acknowledged; the host then posts Play after three
     * seconds and every device starts the Play poller.
     */
    static void scheduleThirteenCardTask() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {

                if (isConnected() && isAction(Enums.ActionType.RenderThirteenCard)) {
                    GameState.clearTimers();

                    if (isHost) {
                        sendDelayedAction(Enums.ActionType.Play, 3);
                    }
                    scheduleStep(Enums.ActionType.Play);
                }
            }
        }, 0.0f, 1f, 9999);
    }

    /**
     * Maps a suit name to its CardType; "Club" and any unknown name give Club.
     */
    static Enums.CardType parseCardType(String name) {
        Enums.CardType returnType = Enums.CardType.Club;

        switch (name) {
            case "Diamond":
                returnType = Enums.CardType.Diamond;
                break;
            case "Heart":
                returnType = Enums.CardType.Heart;
                break;
            case "Spade":
                returnType = Enums.CardType.Spade;
                break;
            case "Club":
            default:
                break;
        }

        return returnType;
    }

    /**
     * Waits for SelectTroop with all acknowledged. Three seconds later only the chooser's device
     * raises selectReady, so render lays out its troop choice; the host posts an empty SetTroop
     * after three seconds and all devices poll for the chosen suit.
     */
    static void scheduleSelectTroopTask() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isConnected() && isAction(Enums.ActionType.SelectTroop)) {
                    GameState.clearTimers();

                    new Timer().scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            if (localSlot.equals(currentSlot)) {
                                selectReady = true;
                            }
                        }
                    }, 3f);

                    if (isHost) {
                        sendDelayedAction(Enums.ActionType.SetTroop, 3);
                    }

                    scheduleStep(Enums.ActionType.SetTroop);
                }
            }
        }, 3.0f, 1f, 9999);
    }
}
