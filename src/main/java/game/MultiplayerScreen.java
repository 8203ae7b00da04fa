/*
 * Runs a four-seat trick-taking card game between devices over Bluetooth, drawn on a libGDX Stage,
 * with almost all state held in static fields shared by the render loop, Timer tasks and incoming
 * messages. The host starts a game in resetMatch and each client joins in joinMatch; after the
 * high-card draw, one seat picks the troop suit and dealHand lays out the hands. Each card is
 * recorded by addCardToHand, scored by playCard once a trick holds four cards, and sent on to the
 * other devices. Threads hand work to render by setting one-shot flags such as handPending,
 * matchEnded and the pending turn flags.
 */
package game;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import app.ixteria.ai.CpuPlayer;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;
import cards.CardUtils;
import cards.ui.CardImage;
import cards.ui.BtCardActor;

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
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The Bluetooth game: the Play Games screen's game over BtMessage. The host (isHost) deals, plays
 * its CPU seats and relays its clients' moves; a client mirrors the host's messages through
 * receiveMessage, with its own seat shown as Player1.
 */
public class MultiplayerScreen implements Screen {

    /**
     * Draws only the countdown frames; everything else goes through stage.
     */
    SpriteBatch spriteBatch;
    /**
     * Static so that the static methods and dialogs can use it; set in initResources.
     */
    public static Skin skin;
    /**
     * BtCardActors for the local hand in left-to-right order; played cards leave it for
     * playedActors, and touch is switched on and off over this list.
     */
    static ArrayList handActors;
	/**
	 * Face-down backs for the seat drawn at the top of the screen, added to the stage by
	 * addOpponentSprites; each card that seat plays drops index 0 and the rest are re-centred.
	 */
	static ArrayList p2Sprites;
	/**
	 * Face-down backs for the left-hand seat, mirrored, rotated -90 degrees and stacked upward.
	 */
	static ArrayList p3Sprites;
	/**
	 * Face-down backs for the right-hand seat, rotated 90 degrees and stacked upward at p4SpriteX.
	 */
	static ArrayList p4Sprites;
	/**
	 * Y of the top row of backs, kept so positionOpponentSprites can re-centre them on the same
	 * row.
	 */
	static int p2SpriteY;
	/**
	 * X of the right-hand column: the screen width less one card width and cardSpacing.
	 */
	static int p4SpriteX;
	/**
	 * Every seat's Player and cards. A client takes the host's map as received, so its keys follow
	 * the host's seat numbers, not the seats drawn on its screen.
	 */
	public static HashMap<Enums.Players, Player> players;
	/**
	 * Copies of the cards this seat lifted for the exchange; sendMessage puts them in ExchangeCard
	 * messages, and processExchange moves them out of Player1's hand into Player3's.
	 */
	static ArrayList exchangeCards;
	/**
	 * Cards that Player3 sent in its ExchangeCard message, which processExchange gives to Player1.
	 * Like player2Picks and player4Picks, the list is named after the seat that receives the
	 * cards.
	 */
	static ArrayList player1Picks;
	static ArrayList player2Picks;
	static ArrayList player4Picks;
	/**
	 * Turn marker, moved to the seat whose turn it is; the countdown is drawn at its position.
	 */
	static CardImage greenLight;
	/**
	 * Cards on the table in the current trick, taken off the stage when refreshNewHand starts the
	 * next trick.
	 */
	static ArrayList playedActors;
	/**
	 * Source of nicknameList, playerMap and timeUp for the game; a client stores its SetRandomCard
	 * message here, and resetGame replaces it with an empty message.
	 */
	public static BtMessage lastMessage;
	static boolean forceSevenWin;
	/**
	 * Seat that leads the deal's first trick; startNewMatch derives the next match's leader from
	 * it, and the AI receives it as leadPlayer.
	 */
	public static Enums.Players startPlayer;
	/**
	 * This device's seat in host numbering: resetMatch sets Player1 on the host, and joinMatch
	 * finds it on a client.
	 */
	public static Enums.Players mySeat;
	/**
	 * Tricks of the current deal keyed by trick number as a string, "1" for the first;
	 * addCardToHand opens each entry.
	 */
	public static HashMap<String, Hand> handPlayed;
	public static GameStat gameStat;
	/**
	 * Handed to the AI as finalHand.
	 */
	public static boolean heartOneLed = false;
	/**
	 * Seat to image name of each high card shown so far. On the host it only gains Player2 to
	 * Player4 entries, since the host's own tap sends straight to the link, so the RenderHighCard
	 * poll waits for three entries; on a client it is keyed by screen seat.
	 */
	static HashMap revealedCards = new HashMap();
	/**
	 * Single announcement label; showAnnouncement removes the old one before building a new one.
	 */
	static Label announceLabel;
	static VerticalGroup scoreGroup;
	/**
	 * Group holding the high-card table, replaced on each buildHighCardTable call.
	 */
	static VerticalGroup highCardGroup;
	/**
	 * Card the AI picked for the local seat when its countdown ran out; playSelectedCard plays it.
	 */
	public static Card currentCard;
	/**
	 * Seat, in host numbering, to the number drawn by assignRandomCards; the number doubles as the
	 * image name shown when that seat reveals its card.
	 */
	static HashMap dealtCards;
	public static Enums.CardType troopType;
	/**
	 * Number of the current trick, counted from 1; addCardToHand raises it when it records a
	 * trick's first card.
	 */
	public static int handCount;
	/**
	 * Cards already recorded in the current trick, 0 to 4; refreshNewHand sets it back to 0 after
	 * 4.
	 */
	public static int handPosition;
	/**
	 * Candidate cards the troop-choosing seat picks the suit from; they travel to clients in the
	 * SelectTroop message.
	 */
	public static ArrayList troopCards;
	/**
	 * Seat named in the current announcement. After a match it is the winning team's next leader,
	 * so its team tells who won.
	 */
	static Enums.Players turnPlayer;
	/**
	 * Countdown frames for the local seat's turn, built for lastMessage.timeUp.
	 */
	static Animation timerAnimation;
	/**
	 * Seconds elapsed in the countdown; reset to 0 when it finishes.
	 */
	public static float animationTime = 0f;
	/**
	 * True while the countdown is drawn; cleared when it finishes, so playSelectedCard is
	 * scheduled once.
	 */
	public static boolean animating = false;
	static boolean cpuLogEnabled;
	private static boolean logErrors;
	/**
	 * Link to the other devices; every outgoing message goes through its sendBtMessage.
	 */
	static GameApp.BluetoothController bluetooth;
	public static int screenHeight = 384;
	public static int screenWidth = 600;
	static GameApp game;
	/**
	 * Set false while a Seven or FiftyTwo exchange is pending, and true again once processExchange
	 * has moved the cards.
	 */
	public static boolean cardsInteractive = true;
	/**
	 * Pixels between adjacent cards of the local hand; opponents' backs use half of it, 10.
	 */
	static int cardSpacing = 20;
	/**
	 * Set when the host announces the exchange; allExchangesReady returns false until then.
	 */
	static boolean exchangeAnnounced = false;
	public static boolean exchanging = false;
	static boolean team1HasTroop = false;
	static String multiplayerMode = "Multiplayer";
	/**
	 * Set when a trick closes, and by the host's deal, so the next turn handler first calls
	 * refreshNewHand and a leading CPU seat plays through playAiTurnAfterReset.
	 */
	public static boolean handEnded = false;
	/**
	 * Set by playCard when checkMatchWon is true; render clears it and schedules startNewMatch.
	 */
	public static boolean matchEnded = false;
	/**
	 * Asks render to deal the current hands; set once the troop is known, after an exchange, or
	 * when a client receives RenderThirteenCard.
	 */
	public static boolean handPending;
    /**
     * True until render has added initialActors, the high-card picker, to the stage.
     */
    static boolean pendingLayout = true;
    static ArrayList initialActors;
    static CardImage pauseButton;
    /**
     * Turn flags that render reads, at most one per frame in the order Player1 to Player4; each is
     * cleared before its Timer task is scheduled.
     */
    static boolean pendingPlayer1Turn;
    static boolean pendingPlayer2Turn;
    static boolean pendingPlayer3Turn;
    static boolean pendingPlayer4Turn;
    /**
     * True on the device that deals, drives the CPU seats and relays moves; joinMatch sets it
     * false.
     */
    public static boolean isHost = false;
    OrthographicCamera camera;
    /**
     * Seconds between render seeing a turn flag and that turn running; a new match waits twice
     * this.
     */
    static long turnDelay = 1L;
    /**
     * Client only: host seat to the seat drawn on this screen, so the client's own seat maps to
     * Player1. Built in joinMatch.
     */
    static HashMap seatMap;
    /**
     * Suit to the icon that marks the seat holding the troop.
     */
    public static HashMap troopIcons;
    static CardImage player2Avatar;
    static CardImage player3Avatar;
    static CardImage player4Avatar;
    /**
     * Set when the local seat must pick the troop suit; render then lays out troopCards as
     * touchable cards.
     */
    public static boolean chooseTroopPending;
    /**
     * Card image name to atlas region, loaded in initResources.
     */
    public static HashMap atlasRegions;
    public static Stage stage;
    /**
     * Lets a repeating poll from scheduleAutoAction act only once; each new poll resets it.
     */
    static boolean actionDispatched = false;
    /**
     * When true as the new match starts, render's task turns it into handPending so the next deal
     * follows.
     */
    public static boolean exchangeRequested;
    /**
     * Team troop flags handed to the AI and copied back after each of its turns.
     */
    static boolean team2HasTroop = false;

    /**
     * Builds the Stage and loads resources at once; stage and skin are static, so the static
     * methods that handle messages rely on this having run.
     */
    public MultiplayerScreen(GameApp mainGame, GameApp.BluetoothController bluetoothController) {
		game = mainGame;
		bluetooth = bluetoothController;
		createStage();
	}

	public void createStage() {
		HashMap viewMap = GameState.getViewportSettings();

		// The viewport size arrives as strings; a missing or non-numeric entry throws here.
		screenWidth = Integer.valueOf((String) viewMap.get("viewportWidth"));
		screenHeight = Integer.valueOf((String) viewMap.get("viewportHeight"));
        spriteBatch = new SpriteBatch();
        camera = new OrthographicCamera();
        viewport = new FitViewport(MultiplayerScreen.screenWidth, MultiplayerScreen.screenHeight, camera); //Maintains aspect ratio
        viewport.apply();
        // Centring the camera puts world (0,0) at the bottom-left corner, which every card
        // position in this class assumes.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        // Stage subclass only to catch the BACK key; render turns on catchBackKey so the key
        // reaches it.
        stage = new Stage(viewport) {

            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    // exitDialogOpen stops a second dialog while one is shown; the key is then
                    // left unhandled.
                    if (exitDialogOpen) {
                        return false;
                    }
                    exitDialogOpen = true;
                    final Dialog dialog = new Dialog("", skin, "dialog") {
                        @Override
                        public float getPrefHeight() {
                            // The glassy skin gets a fixed height of 150, any other skin its
                            // minimum height.
                            float prefHeight;
                            if (GameState.useGlassySkin) {
                                prefHeight = 150;
                            } else {
                                prefHeight = getMinHeight();
                            }
                            return prefHeight;
                        }

                        @Override
                        public void result(Object object) {
                            // Cleared before either choice so BACK can open the dialog again.
                            exitDialogOpen = false;
                            // Leaving announces the exit, resets all static state and returns to the
                            // Bluetooth lobby.
                            if (object.equals(true)) {
                                BtMessage btMessage = new BtMessage();
                                btMessage.actionType = Enums.ActionType.LeaveGame;
                                btMessage.playerTurn = mySeat;
                                sendMessage(btMessage);
                                resetGame();
                                bluetooth.disconnectAll();
                                game.bluetoothLobbyScreen.inputInitialized = false;
                                game.bluetoothLobbyScreen.buildUi();
                                game.setScreen(game.bluetoothLobbyScreen);
                            } else {

                                cancel();
                                remove();
                            }
                        }
                    };
                    // Copying the style means the black font colour below changes only this
                    // dialog, not the skin's shared style.
                    Label.LabelStyle statLabelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
                    TextButton.TextButtonStyle textButtonStyle;
                    if (GameState.useGlassySkin) {
                        textButtonStyle = new TextButton.TextButtonStyle((TextButton.TextButtonStyle) skin.get("small", TextButton.TextButtonStyle.class));
                        statLabelStyle.fontColor = Color.BLACK;
                        dialog.toFront();
                    } else
                        textButtonStyle = new TextButton.TextButtonStyle((TextButton.TextButtonStyle) skin.get(TextButton.TextButtonStyle.class));
                    dialog.text(GameState.bundle.format("leave_confirmation"), statLabelStyle);
                    dialog.button("Yes", true, textButtonStyle); //sends "true" as the result
                    dialog.button("No", false, textButtonStyle);  //sends "false" as the result
                    dialog.setName("LeaveConfirmDialog");
                    dialog.show(stage);

                }
                // BACK still reaches the Stage's own handling after the dialog opens.
                return super.keyDown(keyCode);
            }


        };

		// The skin is loaded only after the Stage exists; nothing above reads skin until BACK is
		// pressed.
		initResources();
	}

	/**
	 * Suit icons used by positionTroopIcon.
	 */
	public void loadTroopIcons() {
		troopIcons = GameState.getLogoActors();
	}

	/**
	 * Called when handCount is 6: widens the Player1 and Player2 labels to 120 and aligns them
	 * left. The loop stops at the first label not on the stage, so a missing Player1 label leaves
	 * Player2's unchanged.
	 */
	void adjustNameLabels() {
		final String[] playerLabels = new String[]{"lblP1name", "lblP2name"};
		for (int i = 0; i < playerLabels.length; i++) {
			String labelId = playerLabels[i];
			Label playerLabel = stage.getRoot().findActor(labelId);
			if (playerLabel != null) {
				playerLabel.setWidth(120);
				playerLabel.setAlignment(Align.left);
			} else
				return;
		}
	}

	/**
	 * Draws the countdown frame at the turn marker with its own batch begin and end, outside
	 * stage.draw. The animation does not loop, so it finishes once; animating is cleared and
	 * animationTime reset before playSelectedCard is scheduled, which keeps later frames from
	 * scheduling it again.
	 */
	void drawTimerAnimation(Batch spriteBatch) {
		spriteBatch.begin();
		animationTime += Gdx.graphics.getDeltaTime();
		TextureRegion currentFrame = (TextureRegion) timerAnimation.getKeyFrame(animationTime, false);
		spriteBatch.draw(currentFrame, greenLight.getX(), greenLight.getY());
		if (timerAnimation.isAnimationFinished(animationTime) && animating) {
			animating = false;
			animationTime = 0f;
			// Delay 0 runs playSelectedCard on a later timer tick rather than inside this open
			// batch.
			new Timer().scheduleTask(new Timer.Task() {
				@Override
				public void run() {
					playSelectedCard();
				}
			}, 0);
		}
		spriteBatch.end();
	}

	void createGreenLight() {
		greenLight = new CardImage(GameState.getGreenLightRegion());
		greenLight.setName("green_light");
	}

	/**
	 * Creates the four name labels, places them against a 13-card hand laid out with
	 * lastCardRegion, fills in nicknames and adds them to the stage. lastCardRegion must already
	 * be set, which dealHand does.
	 */
	public void createNameLabels() {
		p1NameLabel = new Label("", skin);
		p1NameLabel.setName("lblP1name");
		p1NameLabel.setEllipsis(true);
		p1NameLabel.setAlignment(Align.center);
		p1NameLabel.setWidth(80);

		p2NameLabel = new Label("", skin);
		p2NameLabel.setName("lblP2name");
		p2NameLabel.setEllipsis(true);
		p2NameLabel.setAlignment(Align.center);
		p2NameLabel.setWidth(80);

		p3NameLabel = new Label("", skin);
		p3NameLabel.setName("lblP3name");
		p3NameLabel.setEllipsis(true);
		p3NameLabel.setAlignment(Align.left);
		p3NameLabel.setWidth(120);

		p4NameLabel = new Label("", skin);
		p4NameLabel.setName("lblP4name");
		p4NameLabel.setEllipsis(true);
		p4NameLabel.setAlignment(Align.left);
		p4NameLabel.setWidth(120);

		// Start x of a 13-card row, with full spacing for the local hand and half spacing for the
		// top row; the side columns use the matching start y.
		float player1SpacerX = GameState.computeCardStartX(lastCardRegion, 13, cardSpacing, Enums.Mode.BtMultiPlayer);
		float player2SpacerX = GameState.computeCardStartX(lastCardRegion, 13, cardSpacing / 2, Enums.Mode.BtMultiPlayer);
		float verticalSpacerX = GameState.computeCardStartY(lastCardRegion, 13, cardSpacing / 2, Enums.Mode.BtMultiPlayer);

		// Player1's label sits 80 left of its first card, Player2's the same distance left of the
		// top row.
		p1NameLabel.setPosition(player1SpacerX - 80, lastCardRegion.getRegionHeight() / 2);
		p2NameLabel.setPosition(player2SpacerX - 80, screenHeight - lastCardRegion.getRegionHeight() / 2);
		// Side labels sit above their columns: the start y plus 14 half-spacings and one card
		// width.
		p3NameLabel.setPosition(10, verticalSpacerX + ((cardSpacing / 2) * 14) + lastCardRegion
				.getRegionWidth());
		p4NameLabel.setPosition(screenWidth - lastCardRegion.getRegionHeight(), verticalSpacerX +
				((cardSpacing / 2) * 14) + lastCardRegion.getRegionWidth());

		// The host reads nicknames by its own seat numbers. A client writes each host seat's
		// nickname into the label of the screen seat seatMap gives it; at host seat Player2,
		// Player2's name goes on the bottom label and Player1's on the top one.
		if (isHost) {
			p1NameLabel.setText(lastMessage.nicknameList.get(Enums.Players.Player1));
			p2NameLabel.setText(lastMessage.nicknameList.get(Enums.Players.Player2));
			p3NameLabel.setText(lastMessage.nicknameList.get(Enums.Players.Player3));
			p4NameLabel.setText(lastMessage.nicknameList.get(Enums.Players.Player4));
		} else {
			Set<Map.Entry<Enums.Players, Enums.Players>> mappedPlayers = seatMap.entrySet();

			for (Map.Entry<Enums.Players, Enums.Players> entry : mappedPlayers) {
				switch (entry.getValue()) {
					case Player1: {
						p1NameLabel.setText(lastMessage.nicknameList.get(entry.getKey()));
						break;
					}
					case Player2: {
						p2NameLabel.setText(lastMessage.nicknameList.get(entry.getKey()));
						break;
					}
					case Player3: {
						p3NameLabel.setText(lastMessage.nicknameList.get(entry.getKey()));
						break;
					}
					case Player4: {
						p4NameLabel.setText(lastMessage.nicknameList.get(entry.getKey()));
						break;
					}
				}
			}

		}


		stage.addActor(p1NameLabel);
		stage.addActor(p2NameLabel);
		stage.addActor(p3NameLabel);
		stage.addActor(p4NameLabel);
	}

	/**
	 * Moves greenLight to currentPlayer: bottom right for Player1, top centre for Player2, left
	 * for Player3, right for Player4. Only Player1, the local seat, gets a vibration and the
	 * countdown. The marker is added to the stage only when it is not already there.
	 */
	public static void showTurnIndicator() {
		if (currentPlayer.equals(Enums.Players.Player1)) {
			greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), cardRegion
					.getRegionHeight() * .5f);
			Vibration.vibrateStrong();
			startTimerAnimation();
		} else if (currentPlayer.equals(Enums.Players.Player2)) {
			greenLight.setPosition(screenWidth / 2 - 12, screenHeight - cardRegion.getRegionHeight
					() * 1.25f);
		} else if (currentPlayer.equals(Enums.Players.Player3)) {
			greenLight.setPosition(12 + cardRegion.getRegionWidth() * 1.25f, screenHeight / 2);
		} else if (currentPlayer.equals(Enums.Players.Player4)) {
			greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 1.78f) , screenHeight/2);
		}
		if (!stage.getActors().contains(greenLight, true))
			stage.addActor(greenLight);
	}

	// Same as showTurnIndicator, but also queues the opponent's turn and marks the hand as ended.
	public static void showTurnIndicatorWithFlags() {
		// dealHand calls this on the host. Setting handEnded makes handlePlayerTurn go through
		// refreshNewHand so a CPU seat leads with playAiTurnAfterReset; the Player1 branch starts
		// the countdown instead of setting a pending flag.
		if (currentPlayer.equals(Enums.Players.Player1)) {
			greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), cardRegion
					.getRegionHeight() * .5f);
			Vibration.vibrateStrong();
			startTimerAnimation();
		} else if (currentPlayer.equals(Enums.Players.Player2)) {
			greenLight.setPosition(screenWidth / 2 - 12, screenHeight - cardRegion.getRegionHeight
					() * 1.25f);
			pendingPlayer2Turn = true;
			handEnded = true;
		} else if (currentPlayer.equals(Enums.Players.Player3)) {
			greenLight.setPosition(12 + cardRegion.getRegionWidth() * 1.25f, screenHeight / 2);
			pendingPlayer3Turn = true;
			handEnded = true;
		} else if (currentPlayer.equals(Enums.Players.Player4)) {
			greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 1.78f) , screenHeight/2);
			pendingPlayer4Turn = true;
			handEnded = true;
		}
		if (!stage.getActors().contains(greenLight, true))
			stage.addActor(greenLight);
	}

	/**
	 * Drops one face-down back from an opponent's row: off the stage if it is there, then out of
	 * the list. Player1 has no row and no case.
	 */
	public static void removeFirstCardActor(Enums.Players thePlayer) {
		switch (thePlayer) {
			case Player2: {

				if (stage.getActors().contains((Actor) p2Sprites.get(0), true))
					((CardImage) p2Sprites.get(0)).remove();
				if (p2Sprites.size() > 0)
					p2Sprites.remove(0);
				break;
			}
			case Player3: {
				if (stage.getActors().contains((Actor) p3Sprites.get(0), true))
					((CardImage) p3Sprites.get(0)).remove();
				if (p3Sprites.size() > 0)
					p3Sprites.remove(0);
				break;
			}
			case Player4: {
				if (stage.getActors().contains((Actor) p4Sprites.get(0), true))
					((CardImage) p4Sprites.get(0)).remove();
				if (p4Sprites.size() > 0)
					p4Sprites.remove(0);
				break;
			}
		}


	}

	/**
	 * A timeUp of 0 turns the countdown off, so drawTimerAnimation then never plays for the local
	 * seat.
	 */
	static void startTimerAnimation() {
		if (lastMessage.timeUp == 0)
			return;
		timerAnimation = GameState.getCountdownAnimation(lastMessage.timeUp);
		animating = true;
	}


	/**
	 * Starts the next match after one ends: the host first sends NewMatch with the final gameStat,
	 * then the per-match fields are reset and the hands redealt. Any exception stops the rest and
	 * is logged.
	 */
	public void startNewMatch() {
		try {
			if (isHost) {
				BtMessage btMessage = new BtMessage();
				btMessage.actionType = Enums.ActionType.NewMatch;
				btMessage.gameStat = gameStat;
				sendMessage(btMessage);
			}

			heartOneLed = false;
			team1HasTroop = false;
			team2HasTroop = false;
			stage.clear();
			playedActors = new ArrayList();
			handPlayed = new HashMap();
			troopType = null;
			handActors = null;
			player4Picks = null;
			player1Picks = null;
			player2Picks = null;
			exchangeAnnounced = false;
			if (p2Sprites != null)
				p2Sprites.clear();
			if (p3Sprites != null)
				p3Sprites.clear();
			if (p4Sprites != null)
				p4Sprites.clear();
			handCount = 0;
			handPosition = 0;
			boolean team1Won = false;

			// players is cleared, then replaced by a fresh deal.
			players.clear();
			troopCards.clear();
			players = CardUtils.dealHands();


			// Only a Team1 win is tested; any other TeamWinning value counts as Team2.
			switch (gameStat.TeamWinning) {
				case Team1: {
					team1Won = true;
					break;
				}
			}

			// Trick counts restart; match scores carry over.
			gameStat.Team1HandScore = 0;
			gameStat.Team2HandScore = 0;

			// The winning team leads, alternating between its two seats. Example: Team1 won and
			// Player1 led the last match, so Player2 leads now; Team2 won and Player4 led, so
			// Player3 leads.
			if (team1Won) {
				if (startPlayer.equals(Enums.Players.Player1))
					currentPlayer = Enums.Players.Player2;
				else
					currentPlayer = Enums.Players.Player1;
			} else {
				if (startPlayer.equals(Enums.Players.Player3))
					currentPlayer = Enums.Players.Player4;
				else
					currentPlayer = Enums.Players.Player3;

			}
			// The new leader also becomes turnPlayer, whose team the AnnounceWinner text reports
			// as the winner.
			startPlayer = currentPlayer;
			turnPlayer = currentPlayer;

			// Sends AnnounceWinner and then the SelectTroop step, as announceHighCard does for the
			// first match.
			announceWinner();
		} catch (Exception ex) {
			if (logErrors)
				GameState.appendLog("RefreshNewMatchGame" + ex.getMessage());
			game.googleServices.logError("newmatch", ex);
		}
	}

	/**
	 * Lays out troopCards as touchable cards at the bottom so the local seat can pick the troop
	 * suit. The first card sets the shared cardRegion and seatPositions, and the row starts at the
	 * x computeCardStartX gives for 5 cards.
	 */
	public void createHandActors() {
		handActors = new ArrayList();
		int cardPosition = 0;
		for (Card card : (ArrayList<Card>) troopCards) {
			TextureRegion cardRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(card.ImageName)));
			lastCardRegion = cardRegion;
			if (cardPosition == 0) {
				MultiplayerScreen.cardRegion = lastCardRegion;
				cardPosition = GameState.computeCardStartX(cardRegion, 5, cardSpacing, Enums.Mode.BtMultiPlayer);
				seatPositions = GameState.computePlayerPositions(lastCardRegion, Enums.Mode.BtMultiPlayer);
			}
			BtCardActor actor = new BtCardActor(lastCardRegion);
			actor.setPosition(cardPosition, 0);
			// Actor names are Player1 plus the image name; resetHandPositions compares these
			// names.
			actor.setName(Enums.Players.Player1.name().concat(card.ImageName));
			actor.card = card;
			handActors.add(actor);
			stage.addActor(actor);
			cardPosition = cardPosition + cardSpacing;

		}
	}



	public static void enableHand() {
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {

			actor.setTouchable(Touchable.enabled);
		}
	}

	public static void disableCardTouch() {
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			actor.setTouchable(Touchable.disabled);
		}
	}

	/**
	 * Shows a card another seat played at that seat's table slot, whose seatPositions entry is {x,
	 * y}, keeps it in playedActors until the trick ends and plays the card sound.
	 */
	public static void showPlayedCard(Card card, Enums.Players player) {
		TextureAtlas.AtlasRegion cardImage = (TextureAtlas.AtlasRegion) atlasRegions.get(card.ImageName);
		CardImage cardImageSprite = null;

		TextureRegion region = new TextureRegion(cardImage);
		cardImageSprite = new CardImage(region);
		int seatPosition[] = (int[]) seatPositions.get(player);
		switch (player) {
			case Player2: {
				cardImageSprite.setTouchable(Touchable.disabled);
				cardImageSprite.setName(player.name());
				cardImageSprite.setPosition(seatPosition[0],
						seatPosition[1]);
				break;
			}
			case Player3: {
				cardImageSprite.setTouchable(Touchable.disabled);
				cardImageSprite.setName(player.name());
				cardImageSprite.setPosition(seatPosition[0],
						seatPosition[1]);
				break;
			}
			case Player4: {
				cardImageSprite.setTouchable(Touchable.disabled);
				cardImageSprite.setName(player.name());
				cardImageSprite.setPosition(seatPosition[0],
						seatPosition[1]);
				break;
			}
		}

		playedActors.add(cardImageSprite);
		stage.addActor(cardImageSprite);
		GameState.playCardSound();
	}

	/**
	 * Clears the table and lays out this seat's 13 cards left to right, cardSpacing apart. On the host,
	 * the troop flags are set on every card and the full deal is sent to the other seats first.
	 */
	public void dealHand(Enums.Players player) {
		// Clearing the stage drops the previous deal's cards, labels and markers; render adds the
		// labels, backs and pause button again afterwards.
		stage.clear();

		playedActors = new ArrayList();
		handActors = new ArrayList();
		Player playerToDeal = (Player) players.get(player);
		ArrayList cardList = playerToDeal.Cards;
		// Host only: flags every card of the troop suit, marks the leading seat's Player as
		// holding the troop, then sends the whole deal so every client can draw it.
		if (isHost) {
			Set<Map.Entry<Enums.Players, Player>> mappedPlayers = players.entrySet();

			for (Map.Entry<Enums.Players, Player> entry : mappedPlayers) {
				if (currentPlayer.equals(entry.getKey()))
					entry.getValue().Troop = true;
				for (Card card : entry.getValue().Cards) {
					if (card.Type.equals(troopType))
						card.Troop = true;
					else
						card.Troop = false;

				}
			}

			BtMessage msg = new BtMessage();

			// playerTurn is in host numbering; a client maps it through seatMap to its own screen.
			msg.actionType = Enums.ActionType.RenderThirteenCard;
			msg.deckCard = MultiplayerScreen.players;
			msg.troopType = troopType;
			msg.playerTurn = currentPlayer;
			msg.handCount = handCount;
			msg.cardPosition = handPosition;
			sendMessage(msg);
		} else
			Collections.sort(cardList, GameState.typeThenStrengthComparator);
		int cardPosition = 0;
		for (Card card : (ArrayList<Card>) cardList) {
			TextureRegion cardRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(card.ImageName)));
			lastCardRegion = cardRegion;
			// cardPosition is still 0 only on the first card, which fixes the row's start.
			if (cardPosition == 0) {
				cardPosition = GameState.computeCardStartX(cardRegion, 13, cardSpacing, Enums.Mode.BtMultiPlayer);
			}
			BtCardActor actor = new BtCardActor(lastCardRegion);
			actor.setPosition(cardPosition, 0);
			actor.setName(Enums.Players.Player1.name().concat(card.ImageName));
			actor.card = card;
			handActors.add(actor);
			stage.addActor(actor);
			cardPosition = cardPosition + cardSpacing;

		}

		// Backs are built here, but render adds them to the stage only when no exchange is
		// pending.
		createP2Sprites();
		createP3Sprites();
		createP4Sprites();

		// Cards stay touchable only when the local seat leads.
		if (!currentPlayer.equals(Enums.Players.Player1))
			disableCardTouch();

		// After a Seven or FiftyTwo the exchange comes before play, so cards are locked and no
		// turn marker is shown; processHandEnd opens the exchange.
		if (gameStat != null && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
			cardsInteractive = false;
		} else {

			// The host's variant also queues the leading seat's turn.
			if (isHost)
				showTurnIndicatorWithFlags();
			else
				showTurnIndicator();


			// Marks the leading seat with the troop icon; for Player3 and Player4 this needs the
			// backs built above.
			positionTroopIcon(currentPlayer, troopType);
		}


	}

	/**
	 * Builds 13 backs for the right-hand column in the card theme of the player sitting there; a
	 * client finds that player by mapping its screen seat back to a host seat with getSeatOf.
	 */
	void createP4Sprites() {
		p4Sprites = new ArrayList();
		TextureRegion region;
		if (isHost)
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player4).cardThemeName));
		else
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(getSeatOf(Enums.Players.Player4)).cardThemeName));
		int pos = GameState.computeCardStartY(region, 13, cardSpacing / 2, Enums.Mode.BtMultiPlayer);
		p4SpriteX = screenWidth - region.getRegionWidth() - cardSpacing;
		for (int i = 0; i < 13; i++) {
			Actor actor = new CardImage(region);
			// Rotating about (0,0) turns the card on its corner; the origin then moves to the
			// centre for later transforms.
			actor.setOrigin(0, 0);
			actor.rotateBy(90);
			actor.setOrigin(region.getRegionWidth() / 2, region.getRegionHeight() / 2);
			actor.setPosition(p4SpriteX, pos);
			actor.setName("spriteP4_" + String.valueOf(i));
			// Each back sits half a spacing, 10, above the last.
			pos = pos + (cardSpacing / 2);
			p4Sprites.add(actor);
		}
	}

	void createP3Sprites() {
		p3Sprites = new ArrayList();
		TextureRegion region;
		if (isHost)
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player3).cardThemeName));
		else
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(getSeatOf(Enums.Players.Player3)).cardThemeName));
		// The left column is mirrored and rotated -90 degrees, the opposite of the right column.
		region.flip(true, false);
		int pos = GameState.computeCardStartY(region, 13, cardSpacing / 2, Enums.Mode.BtMultiPlayer);
		for (int i = 0; i < 13; i++) {
			Actor actor = new CardImage(region);
			actor.setOrigin(0, 0);
			actor.rotateBy(-90);
			actor.setOrigin(region.getRegionWidth() / 2, region.getRegionHeight() / 2);
			actor.setPosition(cardSpacing, pos);
			actor.setName("spriteP3_" + String.valueOf(i));
			pos = pos + (cardSpacing / 2);
			p3Sprites.add(actor);
		}
	}

	void createP2Sprites() {
		p2Sprites = new ArrayList();
		TextureRegion region;
		if (isHost)
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player2).cardThemeName));
		else
			region = new TextureRegion(GameState.getThemeRegion(lastMessage.playerMap.get(getSeatOf(Enums.Players.Player2)).cardThemeName));
		int pos = GameState.computeCardStartX(region, 13, cardSpacing / 2, Enums.Mode.BtMultiPlayer);
		// The top row sits flush with the top edge.
		p2SpriteY = screenHeight - region.getRegionHeight();
		for (int i = 0; i < 13; i++) {
			Actor actor = new CardImage(region);
			actor.setPosition(pos, p2SpriteY);
			actor.setName("spriteP2_" + String.valueOf(i));
			pos = pos + (cardSpacing / 2);
			p2Sprites.add(actor);
		}
	}

	/**
	 * Runs when the countdown animation ends for the local seat. The CPU logic picks currentCard;
	 * position 0 uses the lead entry point and any other position uses the follow entry point.
	 */
	static void playSelectedCard() {

		// Touch goes off first so a tap cannot play a second card while the AI pick is applied.
		disableCardTouch();
		if (handPosition == 0)
			playAiTurnAfterReset(mySeat, true);
		else
			playAiTurn(mySeat, true);
		// The matching actor is found by image name, so the AI's choice must be among handActors.
		BtCardActor cardActor = null;
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			if (actor.card.ImageName.equals(currentCard.ImageName)) {
				cardActor = actor;
				break;

			}
		}
		// Moves the card to the local table slot, in front of the other actors.
		int position[] = (int[]) seatPositions.get(Enums.Players.Player1);
		cardActor.setPosition(position[0], position[1]);
		cardActor.toFront();
		GameState.playCardSound();
		((Player) players.get(mySeat)).Cards.remove(currentCard);

		// The host records the card itself, then finds the trick's lead card at CardPosition 1 to
		// score and broadcast through playCard. If this card opened the trick, addCardToHand has
		// just given it position 1, so it is its own lead card.
		if (isHost) {
			addCardToHand(currentCard);

			removeCardFromHand(cardActor);
			Card card = new Card();
			for (Map.Entry<Enums.Players, HandDetail> entry : ((Hand) handPlayed.get(String.valueOf(handCount))).CardPlayed.entrySet()) {

				if (entry.getValue().CardPosition == 1) {
					card = entry.getValue().Card;
					break;
				}
			}

			playCard(card, true, null, currentCard.ImageName, null);
		} else {
			// A client only sends the card; the host records it and relays it back, and
			// showHostPlay records it here then. With proceed set, advanceTurn leaves the turn
			// alone when this card completes the trick.
			BtMessage msg = new BtMessage();
			msg.actionType = Enums.ActionType.Play;
			msg.cardImageName = currentCard.ImageName;
			sendMessage(msg);
			removeCardFromHand(cardActor);
			advanceTurn(Enums.Players.Player1, true);
		}
	}

	/**
	 * Builds the high-card picker: 13 backs fanned about the centre and 13 stacked below as a
	 * pile, all in the local card theme. Tapping a fanned back turns it into this seat's dealt
	 * card, shifts it 40 right, locks every stage actor so only one pick is made and sends
	 * RenderHighCard; the host also starts the poll for the other reveals.
	 */
	static ArrayList createHighCardActors() {
		announceLabel = new Label("", skin);
		announceLabel.setPosition(screenWidth / 2, screenHeight - 50);
		announceLabel.setName("lblAnnounce");
		announceLabel.setText(GameState.bundle.get("choose_card"));
		stage.addActor(announceLabel);
		ArrayList highCardCardActors = new ArrayList();
		final TextureRegion cardRegion = GameState.getCurrentThemeRegion();
		final int highCardX = screenWidth / 2;
		final int highCardY = screenHeight / 2;
		int initialX = highCardX + cardRegion.getRegionWidth();

		for (int i = 1; i <= 13; i++) {
			Actor actor = new CardImage(cardRegion);
			actor.setPosition(initialX, highCardY);
			actor.setOrigin(0, 0);
			// Back i is rotated -12.5 times i degrees, so the fan runs from -12.5 to -162.5.
			actor.setRotation(-12.5f * i);
			actor.setName(String.valueOf(i));
			actor.addListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					Vibration.vibrateShort();
					String cardName = (String) dealtCards.get(mySeat);
					CardImage actor = (CardImage) event.getTarget();
					TextureRegion theRegion = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(cardName)));
					actor.setPosition(actor.getX() + 40, actor.getY());
					actor.region = theRegion;
					for (Actor pickerActor : (Array<Actor>) stage.getActors()) {
						pickerActor.setTouchable(Touchable.disabled);
					}
					BtMessage msg = new BtMessage();
					msg.actionType = Enums.ActionType.RenderHighCard;
					msg.cardImageName = cardName;
					msg.playerTurn = mySeat;
					// The message goes straight to the link, not through sendMessage, so the
					// host's own reveal is not added to revealedCards.
					bluetooth.sendBtMessage(msg, null);
					if (isHost)
						scheduleAutoAction(msg.actionType);
					return true;
				}
			});
			highCardCardActors.add(actor);
		}

		// The pile has no listeners; each card sits 5 left of the one before.
		initialX = screenWidth / 2;

		int initialY = highCardY - cardRegion.getRegionHeight();

		for (int i = 14; i <= 26; i++) {
			Actor actor = new CardImage(cardRegion);
			actor.setPosition(initialX, initialY);
			actor.setOrigin(0, 0);
			actor.setName(String.valueOf(i));
			initialX = initialX - 5;
			highCardCardActors.add(actor);
		}

		return highCardCardActors;
	}





    /**
     * Loads the card sound, turn marker, troop icons, pause button, atlas regions, an en-US bundle
     * and the skin, in that order.
     */
    void initResources() {
        GameState.loadCardSound();
        createGreenLight();
        loadTroopIcons();
        createPauseButton();
        atlasRegions = CardUtils.loadRegions();
        GameState.loadBundle(new Locale("en", "US", ""));
        skin = GameState.getSkin();
    }


    /**
     * The pause button opens the won-tricks screen for this seat's team: Team1 on the host, and on
     * a client Team1 at Player1 or Player2, Team2 otherwise. Its flags are cleared so that screen
     * binds input and loads the tricks again.
     */
    public void createPauseButton() {
        pauseButton = new CardImage(GameState.getPauseRegion());
        pauseButton.setName("pauseImage");
        pauseButton.setPosition(10, 10);
        pauseButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                GameScreen3 pauseScreen = game.wonTricksScreen;
                pauseScreen.inputBound = false;
                pauseScreen.handsLoaded = false;
                pauseScreen.mode = Enums.Mode.BtMultiPlayer;
                if (isHost)
                    game.wonTricksScreen.team = Enums.Team.Team1;
                else if (mySeat.equals(Enums.Players.Player1) || mySeat.equals(Enums.Players.Player2))
                    game.wonTricksScreen.team = Enums.Team.Team1;
                else
                    game.wonTricksScreen.team = Enums.Team.Team2;
                game.setScreen(game.wonTricksScreen);
                return true;
            }

        });

    }

    /**
     * Adds all three opponent rows to the stage after a deal; dealHand builds them.
     */
    void addOpponentSprites() {
        Iterator i = p2Sprites.iterator();
        while (i.hasNext()) {
            stage.addActor((Actor) i.next());
        }
        i = p3Sprites.iterator();
        while (i.hasNext()) {
            stage.addActor((Actor) i.next());
        }

        i = p4Sprites.iterator();
        while (i.hasNext()) {
            stage.addActor((Actor) i.next());
        }
    }

    /**
     * Per-frame state machine. One-shot flags set on other threads or timers (matchEnded,
     * chooseTroopPending, handPending, pending turns) are cleared before their work is scheduled,
     * so each runs once.
     */
    @Override
    public void render(float delta) {
        // Input is bound once; joinMatch clears inputBound so a client that joins again binds the
        // Stage again, and catching BACK lets the Stage's keyDown show the leave dialog.
        if (!inputBound) {
            inputBound = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        spriteBatch.setProjectionMatrix(camera.combined);

        // A finished match waits two turn delays, 2 seconds at the reset value, before
        // startNewMatch runs.
        if (matchEnded) {
            matchEnded = false;
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    startNewMatch();
                    // A pending exchange request becomes a deal request once the new match has
                    // started.
                    if (exchangeRequested) {
                        exchangeRequested = false;
                        handPending = true;
                    }
                }
            }, turnDelay * 2);
        }

        // At most one of these three branches runs per frame: the troop picker, a deal, or the
        // first layout of the high-card picker.
        if (chooseTroopPending) {
            chooseTroopPending = false;
            stage.clear();
            createHandActors();
            GameDialogs.showSelectTroopWarning(stage);

        } else if (handPending) {
            handPending = false;

            // Each deal starts with an empty trick map.
            handPlayed = new HashMap();
            dealHand(mySeat);
            // processHandEnd returns true when it shows an exchange dialog; the labels, pause
            // button and backs are then left off.
            if (!processHandEnd()) {
                createNameLabels();

                if (!stage.getActors().contains(pauseButton, true))
                    stage.addActor(pauseButton);
                addOpponentSprites();


            }
        } else if (pendingLayout) {
            pendingLayout = false;
            for (Iterator i = initialActors.iterator(); i.hasNext(); ) {
                stage.addActor((CardImage) i.next());
            }
        }
        // The stage acts and draws before the turn flags are read, so a turn's task is scheduled
        // after the frame that shows the last card.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
        // Local turn: if the last trick closed, start a new trick first, otherwise just enable the
        // hand; at trick 6 the labels are widened either way, and the countdown restarts.
        if (pendingPlayer1Turn) {

            pendingPlayer1Turn = false;
			new Timer().scheduleTask(new Timer.Task() {
				@Override
				public void run() {

					if (handEnded) {
						handEnded = false;
						refreshNewHand();
						if (handCount == 6)
							adjustNameLabels();

					} else {
						if (handCount == 6)
							adjustNameLabels();
						enableHand();
					}
					startTimerAnimation();
				}
			}, turnDelay);
		} else if (pendingPlayer2Turn) {
			// Other seats go through handlePlayerTurn after turnDelay; only the host drives CPU
			// seats there.
			pendingPlayer2Turn = false;
			new Timer().scheduleTask(new Timer.Task() {
				@Override
				public void run() {
					handlePlayerTurn(Enums.Players.Player2);
				}
			}, turnDelay);
		} else if (pendingPlayer3Turn) {
			pendingPlayer3Turn = false;

			new Timer().scheduleTask(new Timer.Task() {
				@Override
				public void run() {
					handlePlayerTurn(Enums.Players.Player3);
				}
			}, turnDelay);
		} else if (pendingPlayer4Turn) {
			pendingPlayer4Turn = false;
			new Timer().scheduleTask(new Timer.Task() {
				@Override
				public void run() {
					handlePlayerTurn(Enums.Players.Player4);
				}
			}, turnDelay);
		}
		// The countdown is drawn after the stage so it shows on top.
		if (animating) {
			drawTimerAnimation(spriteBatch);
		}
    }

    /**
     * Starts a new trick first when the hand has ended. CPU seats are driven only on the host,
     * and the lead is delayed by two turn delays after the reset.
     */
    void handlePlayerTurn(final Enums.Players thePlayer) {
        // A seat counts as CPU when its nickname equals the CPU player type's name.
        boolean isCpu = lastMessage.nicknameList.get(thePlayer).equals(Enums.PlayerType.CPU.toString());
        if (handEnded) {
            handEnded = false;
            refreshNewHand();
            if (handCount == 6)
                adjustNameLabels();
            if (isCpu && isHost) {
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        playAiTurnAfterReset(thePlayer, false);
                    }
                }, turnDelay * 2);
            }
        } else if (isCpu && isHost)
            playAiTurn(thePlayer, false);
    }

    /**
     * Starts the next trick. handPosition 4 means the last trick is complete: it goes back to 0
     * and the scores are redrawn. The host sends NewHand with cardPosition 4, so a client running
     * this on receipt also resets and redraws. Table cards are removed, and the hand is enabled
     * when the local seat leads; exceptions are logged, not thrown.
     */
    public static void refreshNewHand() {
        try {
            if (handPosition == 4) {
                handPosition = 0;
                updateScoreLabels();
            }
            if (isHost) {
                BtMessage btMessage = new BtMessage();
                btMessage.actionType = Enums.ActionType.NewHand;
                btMessage.gameStat = gameStat;
                btMessage.handPlayed = handPlayed;
                btMessage.cardPosition = 4;
                btMessage.handCount = handCount;
                btMessage.playerTurn = currentPlayer;
                sendMessage(btMessage);
            }
            for (Actor actor : (ArrayList<Actor>) playedActors) {
                actor.remove();
            }
            playedActors.clear();
            if (currentPlayer.equals(Enums.Players.Player1))
                enableHand();
        } catch (Exception ex) {
            if (logErrors)
                GameState.appendLog("RefreshNewHand" + ex.getMessage());
            game.googleServices.logError("newhand", ex);
        }
    }

    @Override
    public void resize(int width, int height) {
        // Keeps the FitViewport's aspect ratio and centres the camera on the world again.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    Label p1NameLabel;
    Label p2NameLabel;
    Label p3NameLabel;
    Label p4NameLabel;
    /**
     * Card size used to place the turn marker, score group, troop icons and opponent rows;
     * buildHighCardTable and createHandActors replace it.
     */
    static TextureRegion cardRegion = new TextureRegion();
    TextureRegion lastCardRegion;
    Viewport viewport;
    /**
     * Seat to {x, y} of that seat's table slot, recomputed whenever cardRegion is replaced.
     */
    public static HashMap<Enums.Players, int[]> seatPositions;
    public static boolean inputBound = false;
    /**
     * Seat whose card is being applied or who plays next: host numbering on the host, screen seats
     * on a client.
     */
    public static Enums.Players currentPlayer;
	/**
	 * Keeps the leave dialog from opening twice.
	 */
	static boolean exitDialogOpen = false;
	/**
	 * Scores and sends a card that addCardToHand has already recorded for currentPlayer. On a
	 * trick's fourth card it finds the winner, credits the winner's team and checks for a match
	 * win; it then sends the card and passes the turn. fromPlayer marks the host's own card, sent
	 * with sendMessage; otherwise the client's msg is relayed with the host's position and trick
	 * number.
	 */
	public static void playCard(Card leadCard, boolean fromPlayer, String uniqueId, String cardImageName, BtMessage msg) {
		// The seat is saved before currentPlayer moves below.
		Enums.Players seat = currentPlayer;

		// The lead card travels as a one-card fiveCard list.
		ArrayList cardList = new ArrayList();
		cardList.add(leadCard);
		// Once heartOneLed becomes true it stays true for the rest of the match; only resetState
		// and startNewMatch clear it.
		if (!heartOneLed)
			heartOneLed = GameState.isHeartStrengthOne(leadCard);

		Hand hand = (Hand) handPlayed.get(String.valueOf(handCount));
		HashMap cardsPlayed = hand.CardPlayed;
		// Four entries mean this card closed the trick.
		if (cardsPlayed.size() == 4) {

			Enums.Players handWinner = GameState.findTrickWinner(leadCard, handCount, handPlayed);
			HandDetail playerWinner = new HandDetail();

			// Rank flags of played highest or lowest cards pass to the next such card of the same
			// suit still held.
			Iterator iterator = cardsPlayed.entrySet().iterator();

			while (iterator.hasNext()) {
				HashMap.Entry entry = (HashMap.Entry) iterator.next();
				HandDetail handDetail = (HandDetail) entry.getValue();
				if (handDetail.Card.HighestRank || handDetail.Card.LowestRank) {
					markRankCards(handDetail.Card);
				}
			}

			// currentPlayer is set to the seat before the winner in turn order, so the rotation
			// below lands on the winner. Example: Player2 wins, currentPlayer becomes Player3, and
			// Player3 rotates to Player2, who leads. Player1 and Player2 score for Team1, Player3
			// and Player4 for Team2.
			switch (handWinner) {
				case Player2: {
					playerWinner = (HandDetail) cardsPlayed.get(Enums.Players.Player2);
					playerWinner.Won = true;
					hand.TeamWon = Enums.Team.Team1;
					hand.Closed = true;
					currentPlayer = Enums.Players.Player3;
					gameStat.Team1HandScore += 1;

					break;
				}
				case Player3: {
					playerWinner = (HandDetail) cardsPlayed.get(Enums.Players.Player3);
					playerWinner.Won = true;
					hand.TeamWon = Enums.Team.Team2;
					hand.Closed = true;
					gameStat.Team2HandScore += 1;
					currentPlayer = Enums.Players.Player1;
					break;
				}
				case Player4: {
					playerWinner = (HandDetail) cardsPlayed.get(Enums.Players.Player4);
					playerWinner.Won = true;
					hand.TeamWon = Enums.Team.Team2;
					hand.Closed = true;
					currentPlayer = Enums.Players.Player2;
					gameStat.Team2HandScore += 1;
					break;
				}
				case Player1: {
					playerWinner = (HandDetail) cardsPlayed.get(Enums.Players.Player1);
					playerWinner.Won = true;
					hand.TeamWon = Enums.Team.Team1;
					hand.Closed = true;
					currentPlayer = Enums.Players.Player4;
					gameStat.Team1HandScore += 1;
					break;
				}
			}

			// A match win sends the closing card, raises matchEnded for render and returns without
			// rotating the turn or setting handEnded.
			if (checkMatchWon()) {
				if (fromPlayer) {
					BtMessage btMessage = new BtMessage();
					btMessage.actionType = Enums.ActionType.Play;
					btMessage.playerTurn = seat;
					btMessage.fiveCard = cardList;
					btMessage.cardImageName = cardImageName;
					sendMessage(btMessage);


				} else {
					msg.cardPosition = handPosition;
					msg.handCount = handCount;
					msg.fiveCard = cardList;
					bluetooth.sendBtMessage(msg, uniqueId);
				}
				matchEnded = true;
				return;
			}
			// Makes the next turn handler start a new trick first.
			handEnded = true;
		}
		if (!stage.getActors().contains(greenLight, true))
			stage.addActor(greenLight);
		if (fromPlayer) {
			BtMessage btMessage = new BtMessage();
			btMessage.actionType = Enums.ActionType.Play;
			btMessage.playerTurn = seat;
			btMessage.fiveCard = cardList;
			btMessage.cardImageName = cardImageName;
			// The full trick map is attached only when a countdown is in use.
			if (lastMessage.timeUp != 0)
				btMessage.handPlayed = handPlayed;
			sendMessage(btMessage);
		} else {
			msg.cardPosition = handPosition;
			msg.handCount = handCount;
			msg.fiveCard = cardList;
			if (lastMessage.timeUp != 0)
				msg.handPlayed = handPlayed;
			bluetooth.sendBtMessage(msg, uniqueId);
		}

		// Turn order is Player1, Player3, Player2, Player4. Each step sets the next seat's pending
		// flag for render and moves the marker; the move to Player1 also vibrates.
		switch (currentPlayer) {
			case Player2: {
				currentPlayer = Enums.Players.Player4;
				pendingPlayer4Turn = true;
				greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 1.78f), screenHeight / 2);
				break;
			}
			case Player3: {
				currentPlayer = Enums.Players.Player2;
				pendingPlayer2Turn = true;
				greenLight.setPosition(screenWidth / 2 - 12, screenHeight - cardRegion.getRegionHeight() *
						1.25f);
				break;
			}
			case Player1: {
				currentPlayer = Enums.Players.Player3;


				pendingPlayer3Turn = true;
				greenLight.setPosition(12 + cardRegion.getRegionWidth() * 1.25f, screenHeight / 2);
				break;
			}
			case Player4: {
				currentPlayer = Enums.Players.Player1;


				pendingPlayer1Turn = true;
				greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), cardRegion
						.getRegionHeight() * .5f);
				Vibration.vibrateStrong();
				break;
			}
		}
	}

	/**
	 * Records the suit the local seat asks for as a hint, at most once per suit; sendMessage sends
	 * the hint list with each Play message.
	 */
	public static void addHint(Card card) {
		Player player1 = (Player) players.get(mySeat);
		if(player1.Hints == null)
			player1.Hints = new ArrayList<Enums.Hint>();
		switch (card.Type) {
			case Heart: {
				if (!player1.Hints.contains(Enums.Hint.RequestHeart))
					player1.Hints.add(Enums.Hint.RequestHeart);
				break;
			}
			case Club: {
				if (!player1.Hints.contains(Enums.Hint.RequestClub))
					player1.Hints.add(Enums.Hint.RequestClub);
				break;
			}
			case Diamond: {
				if (!player1.Hints.contains(Enums.Hint.RequestDiamond))
					player1.Hints.add(Enums.Hint.RequestDiamond);
				break;
			}
			case Spade: {
				if (!player1.Hints.contains(Enums.Hint.RequestSpade))
					player1.Hints.add(Enums.Hint.RequestSpade);
				break;
			}

		}
	}

	/**
	 * Replaces the announcement label and fills it for actionType. turnPlayer is a host seat on
	 * both sides; a client maps it through seatMap to tell whether the local seat is meant.
	 */
	public static void showAnnouncement(Enums.ActionType actionType) {

		if (stage.getActors().contains(announceLabel, true))
			announceLabel.remove();

		announceLabel = new Label("", skin);
		announceLabel.setPosition(screenWidth / 2, screenHeight - 50);
		announceLabel.setName("lblAnnounce");
		// Host branch; the host always sits at Player1, in Team1.
		if (isHost) {
			if (actionType.equals(Enums.ActionType.AnnounceHighCard)) {
				if (turnPlayer.equals(Enums.Players.Player1)) {
					announceLabel.setText(GameState.bundle.get("announce_highcard1"));
				} else
					announceLabel.setText(GameState.bundle.format("announce_highcard2", lastMessage.nicknameList.get(turnPlayer)));
			} else if (actionType.equals(Enums.ActionType.SelectTroop)) {
				// An empty stage has no other layout, so the label is centred.
				if (stage.getActors().size == 0)
					positionAnnounceLabel();
				// The local seat picks the troop through render's chooseTroopPending branch.
				if (turnPlayer.equals(Enums.Players.Player1))
					chooseTroopPending = true;
				else {
					announceLabel.setText(GameState.bundle.format("announce_selecttroop", lastMessage.nicknameList.get(turnPlayer)));
					// A CPU seat picks after 1 second, and handPending then makes render deal.
					if(lastMessage.nicknameList.get(turnPlayer).equals(Enums.PlayerType.CPU.toString())) {
						new Timer().scheduleTask(new Timer.Task() {
							@Override
							public void run() {
								chooseTroopType();
								handPending = true;

							}
						}, 1);
					}
				}

			} else if (actionType.equals(Enums.ActionType.ExchangeCard)) {
				// Announcing the exchange also starts the host's poll, which runs processExchange
				// once every pick is in.
				announceLabel.setText(GameState.bundle.get("announce_exchangecard"));
				exchangeAnnounced = true;
				scheduleAutoAction(Enums.ActionType.ExchangeCard);
			} else if (actionType.equals(Enums.ActionType.AnnounceWinner)) {
				boolean wonMatch = false;
				positionAnnounceLabel();
				// turnPlayer is the winning team's next leader, so Player1 or Player2 means the
				// host's Team1 won.
				if ((turnPlayer.equals(Enums.Players.Player1)) || (turnPlayer.equals(Enums.Players
						.Player2)))
					wonMatch = true;
				if (wonMatch)
					announceLabel.setText(GameState.bundle.get("team_won"));
				else
					announceLabel.setText(GameState.bundle.get("team_lost"));

			}
		} else { //Offline play
			// Client branch: seats arrive in host numbering, and startPlayer is stored as a screen
			// seat.
			if (actionType.equals(Enums.ActionType.AnnounceHighCard)) {
				if (Enums.Players.Player1.equals(seatMap.get(turnPlayer)))
					announceLabel.setText(GameState.bundle.get("announce_highcard1"));
				else
					announceLabel.setText(GameState.bundle.format("announce_highcard2", lastMessage.nicknameList.get(turnPlayer)));
			} else if (actionType.equals(Enums.ActionType.SelectTroop)) {
				if (stage.getActors().size == 0)
					positionAnnounceLabel();
				if (((Enums.Players) seatMap.get(turnPlayer)).equals(Enums.Players.Player1)) {
					startPlayer = Enums.Players.Player1;
					chooseTroopPending = true; //allowing Player 1 to select troop

				} else {
					startPlayer = ((Enums.Players) seatMap.get(turnPlayer));
					announceLabel.setText(GameState.bundle.format("announce_selecttroop", lastMessage.nicknameList.get(turnPlayer)));
				}
			} else if (actionType.equals(Enums.ActionType.ExchangeCard)) {
				announceLabel.setText(GameState.bundle.get("announce_exchangecard"));
			} else if (actionType.equals(Enums.ActionType.AnnounceWinner)) {
				// The winning team is taken from turnPlayer's host seat and compared with this
				// client's team.
				boolean wonMatch = false;
				positionAnnounceLabel();
				if ((turnPlayer.equals(Enums.Players.Player1)) || (turnPlayer.equals(Enums.Players
						.Player2)))
					wonMatch = true;
				if (wonMatch) {
					if (mySeat.equals(Enums.Players.Player1) || mySeat.equals(Enums.Players.Player2))
						announceLabel.setText(GameState.bundle.get("team_won"));
					else
						announceLabel.setText(GameState.bundle.get("team_lost"));
				} else {
					if (mySeat.equals(Enums.Players.Player3) || mySeat.equals(Enums.Players.Player4))
						announceLabel.setText(GameState.bundle.get("team_won"));
					else
						announceLabel.setText(GameState.bundle.get("team_lost"));
				}

			}

		}
		stage.addActor(announceLabel);

	}

	/**
	 * Makes the label span the screen's width across its middle, with centred text.
	 */
	static void positionAnnounceLabel() {
		announceLabel.setPosition(0, screenHeight / 2);
		announceLabel.setWidth(screenWidth);
		announceLabel.setAlignment(Align.center);

	}


	/**
	 * Clears the per-match state. gameStat and the turn flags are kept, so a NewMatch message can
	 * set gameStat before calling this.
	 */
	public static void resetState() {
		if (players != null)
			players.clear();
		if (troopCards != null)
			troopCards.clear();
		heartOneLed = false;
		team1HasTroop = false;
		team2HasTroop = false;
		stage.clear();
		playedActors = new ArrayList();
		handPlayed = new HashMap();
		troopType = null;
		handActors = null;
		player4Picks = null;
		player1Picks = null;
		player2Picks = null;
		exchangeAnnounced = false;
		if (p2Sprites != null)
			p2Sprites.clear();
		if (p2Sprites != null)
			p3Sprites.clear();
		if (p4Sprites != null)
			p4Sprites.clear();
		handPosition = 0;
		handCount = 0;
	}

	/**
	 * Used when leaving: stops the polling timers, forgets the reveals and match state, and
	 * empties lastMessage and gameStat.
	 */
	static void resetGame() {
		cancelTimers();
		revealedCards.clear();
		resetState();
		lastMessage = new BtMessage();
		gameStat = null;
		animating = false;
		animationTime = 0f;
	}

	/**
	 * Host, once every reveal is in: AnnounceHighCard goes out after 1 second, troopCards are
	 * drawn for startPlayer, and SelectTroop follows after 6 seconds, stopping the polls and
	 * showing the local announcement.
	 */
	static void announceHighCard() {
		BtMessage btMessage = new BtMessage();
		btMessage.actionType = Enums.ActionType.AnnounceHighCard;
		btMessage.playerTurn = turnPlayer;
		sendMessageDelayed(btMessage, 1, false, false);
		loadTroopCards();
		BtMessage selectMsg = new BtMessage();
		selectMsg.actionType = Enums.ActionType.SelectTroop;
		selectMsg.playerTurn = turnPlayer;
		selectMsg.fiveCard = troopCards;
		sendMessageDelayed(selectMsg, 6, true, true);
		showAnnouncement(btMessage.actionType);
	}

	/**
	 * Same sequence as announceHighCard for a new match, with SelectTroop after 5 seconds.
	 */
	static void announceWinner() {
		BtMessage btMessage = new BtMessage();
		btMessage.actionType = Enums.ActionType.AnnounceWinner;
		btMessage.playerTurn = turnPlayer;
		sendMessageDelayed(btMessage, 1, false, false);
		loadTroopCards();
		BtMessage selectMsg = new BtMessage();
		selectMsg.actionType = Enums.ActionType.SelectTroop;
		selectMsg.playerTurn = turnPlayer;
		selectMsg.fiveCard = troopCards;
		sendMessageDelayed(selectMsg, 5, true, true);
		showAnnouncement(btMessage.actionType);
	}

	/**
	 * Sends on a new Timer after delay seconds. With announceLocally, a SelectTroop message then
	 * shows its announcement on the next tick.
	 */
	public static void sendMessageDelayed(final BtMessage btMessage, int delay, final boolean
			cancelTimer, final boolean announceLocally) {
		new Timer().scheduleTask(new Timer.Task() {
			@Override
			public void run() {
				bluetooth.sendBtMessage(btMessage, null);
				if (announceLocally && btMessage.actionType.equals(Enums.ActionType.SelectTroop)) {
					new Timer().scheduleTask(new Timer.Task() {
						@Override
						public void run() {

							showAnnouncement(Enums.ActionType.SelectTroop);
						}
					}, 0);
				}
				// Clearing the shared Timer here stops the repeating polls that scheduleAutoAction
				// started.
				if (cancelTimer)
					cancelTimers();
			}
		}, delay);
	}

	/**
	 * Host polls that wait for other devices: the exchange poll checks every 5 seconds for all
	 * picks, the high-card poll every 3 seconds for three reveals, each starting at once with up
	 * to 9999 repeats. actionDispatched, reset here, makes each act once; the exchange poll also
	 * clears the shared Timer before processExchange.
	 */
	public static void scheduleAutoAction(final Enums.ActionType actionType) {
		actionDispatched = false;
		if (actionType.equals(Enums.ActionType.ExchangeCard)) {
			Timer.schedule(new Timer.Task() {
				@Override
				public void run() {

					if (allExchangesReady() && !actionDispatched) {
						actionDispatched = true;
						cancelTimers();
						processExchange();

					}
				}
			}, 0, 5, 9999);
		} else if (actionType.equals(Enums.ActionType.RenderHighCard)) {
			Timer.schedule(new Timer.Task() {
				@Override
				public void run() {
					if (revealedCards.size() == 3 && !actionDispatched) {
						actionDispatched = true;
						announceHighCard();
					}

				}
			}, 0, 3, 9999);
		}
	}

	/**
	 * Runs after each deal. Returns true when the last match ended with a Seven or FiftyTwo; it
	 * then sets which of this seat's cards may be lifted and opens the exchange dialog. A seat of
	 * the winning team may lift any card but the last of a suit; a losing seat is held to its
	 * troop and high cards by updateCardTouchability.
	 */
	public static boolean processHandEnd() {
		boolean endMatch = false;
		boolean swipeCards = false;
		boolean isTeam1 = false;

		// When forceSevenWin is set, this forces a seven won by Team1, so the exchange flow runs on
		// the first deal.
		if (forceSevenWin) {
			gameStat = new GameStat();
			gameStat.TeamWinning = Enums.Team.Team1;
			if (gameStat.TeamWinning.equals(Enums.Team.Team2))
				currentPlayer = Enums.Players.Player4;
			gameStat.IsFiftyTwo = false;
			gameStat.IsSeven = true;
			cardsInteractive = false;
		}

		if (gameStat != null) {
			// Player1 and Player2 form Team1.
			if (mySeat.equals(Enums.Players.Player1) || mySeat.equals(Enums.Players.Player2))
				isTeam1 = true;

			if (gameStat.TeamWinning.equals(Enums.Team.Team1) && (gameStat.IsSeven || gameStat
					.IsFiftyTwo)) {
				endMatch = true;
				// swipeCards is true for a seat of the losing team.
				swipeCards = !isTeam1;
				if (isTeam1)
					updateSuitTouchable(null); //sans selected card
				else
					updateCardTouchability();
			} else if (gameStat.TeamWinning.equals(Enums.Team.Team2) && (gameStat.IsSeven ||
					gameStat.IsFiftyTwo)) {
				endMatch = true;
				swipeCards = isTeam1;
				if (!isTeam1)
					updateSuitTouchable(null); //sans selected card
				else
					updateCardTouchability();
			}
			if (endMatch) {
				// During the exchange the troop icon sits beside the local hand.
				positionTroopIcon(Enums.Players.Player1, troopType);
				String partnerNickName = getPartnerNickname();

				GameDialogs.showExchangeWarning(stage, gameStat.IsSeven, swipeCards, troopType,
						Enums.Mode.BtMultiPlayer, partnerNickName);

			}
		}

		return endMatch;
	}

	/**
	 * The partner is Player3 on the host. On a client it is Player4 for Player2, Player2 for Player4, and
	 * otherwise Player1.
	 */
	static String getPartnerNickname() {
		Enums.Players partner = Enums.Players.Player1;
		if (isHost)
			partner = Enums.Players.Player3;
		else {
			switch (mySeat) {
				case Player2: {
					partner = Enums.Players.Player4;
					break;
				}
				case Player4: {
					partner = Enums.Players.Player2;
					break;
				}
			}

		}
		return lastMessage.nicknameList.get(partner);
	}

	/**
	 * Limits a losing seat to what it must give: one card after a Seven, two otherwise. Troop
	 * cards that isHeartStrengthOne rejects are counted, then non-troop highest-rank cards and the
	 * cards it accepts. Example: after a Seven with no troop and one highest-rank card, 0 is below
	 * 1 but 0 + 1 reaches it, so selected-card mode applies.
	 */
	public static void updateCardTouchability() {
		int minTroopCount;
		// troopMode: only troop cards; selectedCardMode: troop, highest-rank or heart-one cards; allMode: every card
		boolean troopMode = true;
		boolean selectedCardMode = false;
		boolean allMode;
		int troopCount = 0;
		int rankCount = 0;
		if (gameStat.IsSeven)
			minTroopCount = 1;
		else
			minTroopCount = 2;
		for (Card card : ((Player) players.get(mySeat)).Cards) {

			if (card.Troop && !GameState.isHeartStrengthOne(card))
				troopCount += 1;
			if (!card.Troop && card.HighestRank)
				rankCount += 1;
			if (GameState.isHeartStrengthOne(card))
				rankCount += 1;
		}

		if (troopCount >= minTroopCount) {
			allMode = false;
		} else if (troopCount + rankCount >= minTroopCount) {
			allMode = false;
			selectedCardMode = true;
			troopMode = false;
		} else {
			allMode = true;
			troopMode = false;
		}

		// Cards outside the chosen set are made untouchable.
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			if (troopMode && actor.card.Troop) {
				actor.setTouchable(Touchable.enabled);
				continue;
			}
			if (selectedCardMode && (actor.card.Troop || actor.card.HighestRank ||
					GameState.isHeartStrengthOne(actor.card))) {
				actor.setTouchable(Touchable.enabled);
				continue;
			}
			if (allMode) {
				actor.setTouchable(Touchable.enabled);
				continue;
			}
			actor.setTouchable(Touchable.disabled);
		}
	}





	/**
	 * Removes the card with the same Id, so a copy from copyCard removes the original, and returns
	 * the same list. When no Id matches, the blank placeholder is tested instead, and nothing is
	 * removed unless its Strength is above 0.
	 */
	public static ArrayList removeMatchingCard(ArrayList cardList, Card card) {
		Card foundCard = new Card();

		for (Iterator it = cardList.iterator(); it.hasNext(); ) {
			Card iterCard = (Card) it.next();
			if (iterCard.Id.equals(card.Id)) {
				foundCard = iterCard;
				break;
			}

		}
		if (foundCard.Strength > 0)
			cardList.remove(foundCard);

		return cardList;
	}

	/**
	 * True once the exchange is announced and every seat other than Player1 is either a CPU seat
	 * or has sent its picks. Here CPU is matched case-insensitively as "cpu"; each seat's picks
	 * are stored under the seat that receives them.
	 */
	public static boolean allExchangesReady() {
		boolean cpuPlayer2 = lastMessage.nicknameList.get(Enums.Players.Player2).toLowerCase().equals("cpu");
		boolean cpuPlayer3 = lastMessage.nicknameList.get(Enums.Players.Player3).toLowerCase().equals("cpu");
		boolean cpuPlayer4 = lastMessage.nicknameList.get(Enums.Players.Player4).toLowerCase().equals("cpu");
		if (exchangeAnnounced && (cpuPlayer2 || player4Picks != null) && (cpuPlayer3 || player1Picks != null) && (cpuPlayer4 || player2Picks != null))
			return true;
		else
			return false;
	}

	/**
	 * Host only, run once by the exchange poll. Works on clones of every hand, moves cards between
	 * Player1 and Player3 and between Player2 and Player4, then writes the clones back and asks
	 * render to deal. maxCards is 1 after a Seven and 2 otherwise.
	 */
	public static void processExchange() {
		try {
		boolean team1Lost = !gameStat.TeamWinning.equals(Enums.Team.Team1);
		int maxCards = 2;
		if (gameStat.IsSeven)
			maxCards = 1;
		ArrayList player1CardList = new ArrayList();
		ArrayList player2CardList = new ArrayList();
		ArrayList player3CardList = new ArrayList();
		ArrayList player4CardList = new ArrayList();
		ArrayList player2Troops = new ArrayList();
		ArrayList player3Troops = new ArrayList();
		ArrayList player4Troops = new ArrayList();
		ArrayList player2HighRank = new ArrayList();
		ArrayList player3HighRank = new ArrayList();
		ArrayList player4HighRank = new ArrayList();
		ArrayList player2LowRank = new ArrayList();
		ArrayList player3LowRank = new ArrayList();
		ArrayList player4LowRank = new ArrayList();

		boolean cpuPlayer2 = lastMessage.nicknameList.get(Enums.Players.Player2).toLowerCase().equals("cpu");
		boolean cpuPlayer3 = lastMessage.nicknameList.get(Enums.Players.Player3).toLowerCase().equals("cpu");
		boolean cpuPlayer4 = lastMessage.nicknameList.get(Enums.Players.Player4).toLowerCase().equals("cpu");
		Set<Map.Entry<Enums.Players, Player>> playerSet = players.entrySet();

		// For each seat but Player1 the cards are sorted into copies: troops that
		// isHeartStrengthOne rejects, high cards (non-troop highest rank, or accepted by
		// isHeartStrengthOne), and low cards (the rest below strength 11).
		for (Map.Entry<Enums.Players, Player> entry : playerSet) {

			switch (entry.getKey()) {
				case Player2: {
					player2CardList = (ArrayList) entry.getValue().Cards.clone();
					break;
				}
				case Player3: {
					player3CardList = (ArrayList) entry.getValue().Cards.clone();
					break;
				}
				case Player4: {
					player4CardList = (ArrayList) entry.getValue().Cards.clone();
					break;
				}
				case Player1: {
					player1CardList = (ArrayList) entry.getValue().Cards.clone();
					break;
				}
			}
			if (!entry.getKey().equals(Enums.Players.Player1)) {
				ArrayList cardList = entry.getValue().Cards;
				for (Card card : (ArrayList<Card>) cardList) {
					if (card.Troop && !GameState.isHeartStrengthOne(card)) {
						switch (entry.getKey()) {
							case Player2: {
								player2Troops.add(copyCard(card));
								break;
							}
							case Player3: {
								player3Troops.add(copyCard(card));
								break;
							}
							case Player4: {
								player4Troops.add(copyCard(card));
								break;
							}
						}
					}
					if (!card.Troop && card.HighestRank || GameState.isHeartStrengthOne(card)) {
						switch (entry.getKey()) {
							case Player2: {
								player2HighRank.add(copyCard(card));
								break;
							}
							case Player3: {
								player3HighRank.add(copyCard(card));
								break;
							}
							case Player4: {
								player4HighRank.add(copyCard(card));
								break;
							}
						}
					}
					if (!card.Troop && !card.HighestRank && !GameState.isHeartStrengthOne(card)) {
						if (card.Strength < 11) {
							switch (entry.getKey()) {
								case Player2: {
									player2LowRank.add(copyCard(card));
									break;
								}
								case Player3: {
									player3LowRank.add(copyCard(card));
									break;
								}
								case Player4: {
									player4LowRank.add(copyCard(card));
									break;
								}
							}

						}
					}
				}
			}
		}
		// Team1 lost: CPU seats of the winning Team2 give low cards, then high cards; a CPU
		// Player2 on the losing team gives troops, then high, then low cards. Human seats give the
		// cards they picked.
		if (team1Lost) {
			if (cpuPlayer3) {
				for (Card card : (ArrayList<Card>) player3LowRank) {
					// A receiver that starts at 13 stops at 13 plus maxCards: 14 after a Seven, 15
					// otherwise.
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
				for (Card card : (ArrayList<Card>) player3HighRank) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player1Picks) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
			}
			if (cpuPlayer4) {
				for (Card card : (ArrayList<Card>) player4LowRank) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
				for (Card card : (ArrayList<Card>) player4HighRank) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player2Picks) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
			}
			// Player4 has already given its cards to Player2 above, so it refills only back to 13.
			// Example after a Seven: 13 less the 1 given is 12, so it takes 1 card.
			if (cpuPlayer2) {

				for (Card card : (ArrayList<Card>) player2Troops) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
				for (Card card : (ArrayList<Card>) player2HighRank) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
				for (Card card : (ArrayList<Card>) player2LowRank) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player4Picks) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
			}
		} else {

			// Team1 won: the losing Player3 and Player4, when CPU seats, give troops, then high,
			// then low cards; a CPU Player2 gives only low cards.
			if (cpuPlayer3) {
				for (Card card : (ArrayList<Card>) player3Troops) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
				for (Card card : (ArrayList<Card>) player3HighRank) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
				for (Card card : (ArrayList<Card>) player3LowRank) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player1Picks) {
					if ((maxCards == 1 && player1CardList.size() == 14) || (maxCards == 2 &&
							player1CardList.size() == 15))
						break;
					player1CardList.add(card);
					player3CardList = removeMatchingCard(player3CardList, card);
				}
			}
			if (cpuPlayer4) {
				for (Card card : (ArrayList<Card>) player4Troops) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
				for (Card card : (ArrayList<Card>) player4HighRank) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
				for (Card card : (ArrayList<Card>) player4LowRank) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player2Picks) {
					if ((maxCards == 1 && player2CardList.size() == 14) || (maxCards == 2 &&
							player2CardList.size() == 15))
						break;
					player2CardList.add(card);
					player4CardList = removeMatchingCard(player4CardList, card);
				}
			}
			if (cpuPlayer2) {
				for (Card card : (ArrayList<Card>) player2LowRank) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
			} else {
				for (Card card : (ArrayList<Card>) player4Picks) {
					if ((maxCards == 1 && player4CardList.size() == 13) || (maxCards == 2 &&
							player4CardList.size() == 13))
						break;
					player4CardList.add(card);
					player2CardList = removeMatchingCard(player2CardList, card);
				}
			}
		}

		// Player1 gives its lifted cards to Player3 last, stopping once it is back at 13. What it
		// gives thus depends on what it received: if Player3 gave nothing, Player1 is already at
		// 13 and gives nothing.
		for (Card card : (ArrayList<Card>) exchangeCards) {

			if ((maxCards == 1 && player1CardList.size() == 13) || (maxCards == 2 &&
					player1CardList.size() == 13))
				break;
			player3CardList.add(card);
			player1CardList = removeMatchingCard(player1CardList, card);

		}
		playerSet = players.entrySet();
		for (Map.Entry<Enums.Players, Player> entry : playerSet) {
			switch (entry.getKey()) {
				case Player2: {
					entry.getValue().Cards = player2CardList;
					break;
				}
				case Player3: {
					entry.getValue().Cards = player3CardList;
					break;
				}
				case Player4: {
					entry.getValue().Cards = player4CardList;
					break;
				}
				case Player1: {
					entry.getValue().Cards = player1CardList;
					break;
				}
			}
		}

		// Only Player1's hand is sorted here; dealHand sorts on each client.
		Collections.sort(((Player) (players.get(Enums.Players.Player1))).Cards, GameState
				.typeThenStrengthComparator);

		// Clearing the seven and fifty-two flags stops processHandEnd from opening the exchange
		// again on the next deal, which handPending triggers.
		gameStat.IsSeven = false;
		gameStat.IsFiftyTwo = false;
		// Cards unlock, and handPending makes render call dealHand, which sends the new hands to
		// every client.
		exchanging = false;
		cardsInteractive = true;
		stage.clear();
		handPending = true;
		} catch (Exception ex) {
			if (logErrors)
				GameState.appendLog("ExchangeCard" + ex.getMessage());
			game.googleServices.logError("exchange", ex);
		}

	}

	/**
	 * Moves a played actor from handActors to playedActors and lays the rest out again from the
	 * start x for the model's card count, lowering each. The card must already be gone from
	 * players, as playSelectedCard and playCardFromHand ensure, so the count matches the actors
	 * left.
	 */
	public static void removeCardFromHand(BtCardActor cardActor) {

		int position = GameState.computeCardStartX(cardRegion, ((Player) players.get(mySeat)).Cards.size(),
				cardSpacing, Enums.Mode.BtMultiPlayer);
		playedActors.add(cardActor);
		handActors.remove(cardActor);
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {

			actor.setPosition(position, 0);
			actor.lifted = false;
			actor.pendingLift = false;
			position += cardSpacing;
		}


	}

	/**
	 * Counts the lifted cards (those at or above half the card height) plus the card just tapped;
	 * a tapped card that is already lifted is being lowered, so it leaves the count.
	 * When the total equals the required 1 or 2, copies of them replace exchangeCards.
	 */
	public static boolean isExchangeReady(BtCardActor actor) {
		boolean isTeam1 = false;
		boolean readyForPartner = false;
		if (mySeat.equals(Enums.Players.Player1) || mySeat.equals(Enums.Players.Player2))
			isTeam1 = true;
		ArrayList readyCards = new ArrayList();
		int requiredCards = gameStat.IsSeven ? 1 : 2;
		for (Iterator i = handActors.iterator(); i.hasNext(); ) {
			BtCardActor currentActor = (BtCardActor) i.next();

			// A card counts as lifted when its y is at least half the card height, rounded.
			if (currentActor.getY() >= Math.round(cardRegion.getRegionHeight() * .5f))
				readyCards.add(currentActor);
		}
		// The caller calls this before the tap lifts or lowers the actor.
		boolean lowering = readyCards.remove(actor);
		if (!lowering)
			readyCards.add(actor);
		if (readyCards.size() == requiredCards)
			readyForPartner = true;
		// Only reaching exactly the required count takes the copies; short of it, a Team1 seat
		// after a Team1 win refreshes which suits it may still lift.
		if (readyForPartner) {

			if (exchangeCards == null)
				exchangeCards = new ArrayList();
			else
				exchangeCards.clear();
			for (BtCardActor readyActor : (ArrayList<BtCardActor>) readyCards) {
				exchangeCards.add(copyCard(readyActor.card));
			}
		} else if (gameStat.TeamWinning.equals(Enums.Team.Team1) && isTeam1)
			updateSuitTouchable(lowering ? null : actor.card); //selected card is excluded in count
		return readyForPartner;

	}

	/**
	 * Disables every card, not yet lifted, in a suit this seat holds exactly once after leaving
	 * out tappedCard. A seat therefore cannot give away its last card of a suit. Pass null to
	 * count the whole hand.
	 */
	public static void updateSuitTouchable(Card tappedCard) {
		int spadeCount = 0;
		int clubCount = 0;
		int heartCount = 0;
		int diamondCount = 0;
		ArrayList exclude = new ArrayList();
		for (Card card : ((Player) players.get(mySeat)).Cards) {
			switch (card.Type) {
				case Spade:
					spadeCount += 1;
					break;
				case Diamond:
					diamondCount += 1;
					break;
				case Heart:
					heartCount += 1;
					break;
				case Club:
					clubCount += 1;
					break;
			}
		}
		// Example: with two hearts, tapping one leaves heartCount at 1, so the other heart is
		// disabled unless it is already lifted.
		if (tappedCard != null) {
			switch (tappedCard.Type) {
				case Spade:
					spadeCount -= 1;
					break;
				case Diamond:
					diamondCount -= 1;
					break;
				case Heart:
					heartCount -= 1;
					break;
				case Club:
					clubCount -= 1;
					break;
			}
		}
		if (spadeCount == 1)
			exclude.add(Enums.CardType.Spade);
		if (diamondCount == 1)
			exclude.add(Enums.CardType.Diamond);
		if (clubCount == 1)
			exclude.add(Enums.CardType.Club);
		if (heartCount == 1)
			exclude.add(Enums.CardType.Heart);

		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			// Lifted cards keep their touch state so they can be lowered.
			if (actor.getY() < Math.round(cardRegion.getRegionHeight() * .5f)) {
				if (exclude.contains(actor.card.Type))
					actor.setTouchable(Touchable.disabled);
				else
					actor.setTouchable(Touchable.enabled);
			}
		}
	}

	/**
	 * Lowers every hand card except the one named like card; null lowers them all.
	 */
	public static void resetHandPositions(BtCardActor card) {
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			if (card == null || !actor.getName().equals(card.getName())) {
				actor.setPosition(actor.getX(), 0);
				actor.lifted = false;
				actor.pendingLift = false;

			}
		}
	}

	/**
	 * Field-by-field copy, so the exchange groups and exchangeCards hold their own Card objects.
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
	 * Re-centres an opponent's remaining backs after one was removed; the start depends on how
	 * many are left.
	 */
	public static void positionOpponentSprites(Enums.Players thePlayer) {
		switch (thePlayer) {
			case Player2: {
				int pos = GameState.computeCardStartX(cardRegion, p2Sprites.size(), cardSpacing / 2,
						Enums.Mode.BtMultiPlayer);
				for (int i = 0; i < p2Sprites.size(); i++) {
					((CardImage) p2Sprites.get(i)).setPosition(pos, p2SpriteY);
					pos = pos + (cardSpacing / 2);
				}
				break;
			}
			case Player3: {
				int pos = GameState.computeCardStartY(cardRegion, p3Sprites.size(), cardSpacing
						/ 2, Enums.Mode.BtMultiPlayer);
				for (int i = 0; i < p3Sprites.size(); i++) {
					((CardImage) p3Sprites.get(i)).setPosition(cardSpacing, pos);
					pos = pos + (cardSpacing / 2);
				}
				break;
			}
			case Player4: {
				int pos = GameState.computeCardStartY(cardRegion, p4Sprites.size(), cardSpacing
						/ 2, Enums.Mode.BtMultiPlayer);
				for (int i = 0; i < p4Sprites.size(); i++) {
					((CardImage) p4Sprites.get(i)).setPosition(p4SpriteX, pos);
					pos = pos + (cardSpacing / 2);
				}
				break;
			}


		}

	}

	/**
	 * Fills action-specific fields before sending: dealt numbers for ChooseHighCard, nicknames and
	 * timeUp for SetRandomCard, this seat and exchangeCards for ExchangeCard, and for Play the
	 * host's position and trick number or the client's seat, plus the hint list. RenderHighCard is
	 * sent unchanged but recorded and shown here, which is how the host logs a client's reveal
	 * while relaying it.
	 */
	public static void sendMessage(BtMessage btMessage) {
		if (btMessage.actionType.equals(Enums.ActionType.ChooseHighCard)) {
			btMessage.randomCardList = dealtCards;
		} else if (btMessage.actionType.equals(Enums.ActionType.RenderHighCard)) {
			Enums.Players thePlayer = btMessage.playerTurn;
			revealedCards.put(thePlayer, (String) dealtCards.get(thePlayer));
			buildHighCardTable();
		} else if (btMessage.actionType.equals(Enums.ActionType.SetRandomCard)) {
			btMessage.nicknameList = lastMessage.nicknameList;
			btMessage.timeUp = lastMessage.timeUp;
		} else if (btMessage.actionType.equals(Enums.ActionType.ExchangeCard)) {
			btMessage.playerTurn = mySeat;
			btMessage.fiveCard = exchangeCards;
		} else if (btMessage.actionType.equals(Enums.ActionType.Play)) {
			if (isHost) {

				btMessage.cardPosition = handPosition;
				btMessage.handCount = handCount;
			} else
				btMessage.playerTurn = mySeat;
			btMessage.hints = ((Player) players.get(mySeat)).Hints;
		}
		bluetooth.sendBtMessage(btMessage, null);
	}

	/**
	 * Entry the Bluetooth controller calls from its reader thread with each received message. The
	 * message is handled on the libGDX thread, as the Wi-Fi mode's receiver does.
	 */
	public static void receiveMessage(final BtMessage btMessage) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				handleMessage(btMessage);
			}
		});
	}

	/**
	 * Dispatches on actionType. The host applies its clients' moves and relays them; a client
	 * mirrors the host's game, with every seat seen through seatMap (its own seat is Player1).
	 */
	static void handleMessage(BtMessage btMessage) {
		Enums.Players seat = btMessage.playerTurn;
		switch (btMessage.actionType) {
			// Replies with this device's nickname, card theme, device name and address.
			case RequestNickname: {
				BtMessage reply = new BtMessage();
				reply.actionType = Enums.ActionType.GetNickname;
				reply.nickname = GameState.getNickname();
				reply.cardThemeName = GameState.getCardTheme();
				reply.deviceName = bluetooth.getDeviceName();
				reply.deviceAddress = bluetooth.getAddress();
				bluetooth.sendBtMessage(reply, null);
				break;
			}
			case SetRandomCard: {
				joinMatch(btMessage);
				break;
			}
			// The host relays a reveal through sendMessage, which records it; a client records
			// other seats' reveals under their screen seats, its own having been shown by its tap.
			case RenderHighCard: {
				if (isHost)
					sendMessage(btMessage);
				else if (!seat.equals(mySeat)) {
					revealedCards.put(seatMap.get(seat), dealtCards.get(seat));
					buildHighCardTable();
				}
				break;
			}
			case AnnounceHighCard:
			case AnnounceWinner:
			// turnPlayer stays in host numbering; a SelectTroop message also brings the troop
			// candidates.
			case SelectTroop: {
				turnPlayer = seat;
				if (btMessage.fiveCard != null)
					troopCards = btMessage.fiveCard;
				showAnnouncement(btMessage.actionType);
				break;
			}
			// The chosen troop suit arrives and render deals through dealHand, which on the host
			// also sends the hands.
			case SetTroop: {
				troopType = btMessage.troopType;
				handPending = true;
				break;
			}
			// A client takes the whole deal, maps the leader to its own screen and lets render
			// deal.
			case RenderThirteenCard: {
				players = btMessage.deckCard;
				troopType = btMessage.troopType;
				currentPlayer = (Enums.Players) seatMap.get(seat);
				startPlayer = currentPlayer;
				handCount = btMessage.handCount;
				handPosition = btMessage.cardPosition;
				lastMessage.fiveCard = null;
				handPending = true;
				break;
			}
			case Play: {
				if (isHost)
					applyClientPlay(btMessage);
				else
					showHostPlay(btMessage);
				break;
			}
			// gameStat and the trick counters come from the host before refreshNewHand, which with
			// cardPosition 4 starts a new trick and redraws the scores.
			case NewHand: {
				gameStat = btMessage.gameStat;
				handCount = btMessage.handCount;
				handPosition = btMessage.cardPosition;
				currentPlayer = (Enums.Players) seatMap.get(seat);
				lastMessage.fiveCard = null;
				refreshNewHand();
				showTurnIndicator();
				break;
			}
			// gameStat is set before resetState, which keeps it.
			case NewMatch: {
				gameStat = btMessage.gameStat;
				resetState();
				break;
			}
			case ExchangeCard: {
				// Each seat's picks go to the seat it exchanges with.
				if (seat.equals(Enums.Players.Player2))
					player4Picks = btMessage.fiveCard;
				else if (seat.equals(Enums.Players.Player3))
					player1Picks = btMessage.fiveCard;
				else if (seat.equals(Enums.Players.Player4))
					player2Picks = btMessage.fiveCard;
				break;
			}
			case LeaveGame: {
				// the host tells its other clients before the links close
				if (isHost)
					bluetooth.sendBtMessage(btMessage, null);
				// the state stays for turns already scheduled; the next game resets it
				cancelTimers();
				bluetooth.disconnectAll();
				game.bluetoothLobbyScreen.inputInitialized = false;
				game.bluetoothLobbyScreen.buildUi();
				game.setScreen(game.bluetoothLobbyScreen);
				break;
			}
		}
	}

	/**
	 * A client's counterpart of resetMatch: takes the host's deal and high cards, finds its own
	 * seat and leaves the lobby for this screen.
	 */
	static void joinMatch(BtMessage btMessage) {
		isHost = false;
		lastMessage = btMessage;
		// Clears turn flags and the previous game's state; lastMessage, stored just above, is left
		// alone.
		resetFlags();
		players = btMessage.deckCard;
		dealtCards = btMessage.randomCardList;
		mySeat = Enums.Players.Player1;
		// The own address where the radio tells it, else the nickname this device answered with;
		// Player1 is the host's seat.
		for (Map.Entry<Enums.Players, BtDevice> entry : btMessage.playerMap.entrySet()) {
			if (bluetooth.getAddress().equals(entry.getValue().deviceAddress)) {
				mySeat = entry.getKey();
				break;
			}
			if (!entry.getKey().equals(Enums.Players.Player1) && GameState.getNickname().equals(entry.getValue().nickname))
				mySeat = entry.getKey();
		}
		// Turn order Player1, Player3, Player2, Player4 seen from mySeat, which sits at Player1.
		Enums.Players[] order = {Enums.Players.Player1, Enums.Players.Player3, Enums.Players.Player2, Enums.Players.Player4};
		// Example: mySeat Player2 is index 2, so Player2 maps to Player1, Player4 to Player3,
		// Player1 to Player2 and Player3 to Player4; the next seat to play is drawn on the left
		// and the host on top.
		int mine = Arrays.asList(order).indexOf(mySeat);
		seatMap = new HashMap();
		for (int i = 0; i < 4; i++)
			seatMap.put(order[(mine + i) % 4], order[i]);
		// CPU seats cannot tap, so their cards are shown at once, keyed by screen seat.
		for (Map.Entry<Enums.Players, String> entry : lastMessage.nicknameList.entrySet()) {
			if (entry.getValue().equals(Enums.PlayerType.CPU.toString()))
				revealedCards.put(seatMap.get(entry.getKey()), dealtCards.get(entry.getKey()));
		}
		initialActors = createHighCardActors();
		buildHighCardTable();
		// render adds the picker on its next frame and binds input again.
		pendingLayout = true;
		inputBound = false;
		if (game.getScreen() != game.bluetoothGameScreen)
			game.setScreen(game.bluetoothGameScreen);
	}

	/**
	 * Host: a client's card, applied as a CPU seat's card is; playCard relays it to every client.
	 */
	static void applyClientPlay(BtMessage btMessage) {
		Player player = (Player) players.get(btMessage.playerTurn);
		// The client's hints replace the stored ones.
		player.Hints = btMessage.hints;
		Card card = findCard(player.Cards, btMessage.cardImageName);
		currentPlayer = btMessage.playerTurn;
		// A card that opens the trick is its own lead card.
		Card leadCard = handPosition == 0 ? card : getLeadCard();
		// fromLocalHand false shows it as an opponent's card; fromPlayer false relays the client's
		// message.
		playCardFromHand(leadCard, card, card, false, false, null, btMessage, false);
	}

	/**
	 * Client: shows a card the host relayed and moves the turn on. The own card, already shown,
	 * is only recorded in the trick.
	 */
	static void showHostPlay(BtMessage btMessage) {
		Enums.Players seat = (Enums.Players) seatMap.get(btMessage.playerTurn);
		lastMessage.fiveCard = btMessage.fiveCard;
		Enums.Players turn = currentPlayer;
		Card card;
		// Only the image name is needed for the own card, which has already left the local hand.
		if (btMessage.playerTurn.equals(mySeat)) {
			card = new Card();
			card.ImageName = btMessage.cardImageName;
		} else {
			card = findCard(((Player) players.get(btMessage.playerTurn)).Cards, btMessage.cardImageName);
			((Player) players.get(btMessage.playerTurn)).Cards.remove(card);
			removeFirstCardActor(seat);
			positionOpponentSprites(seat);
			showPlayedCard(card, seat);
		}
		// addCardToHand counts this card in at the host's position and trick number.
		handPosition = btMessage.cardPosition - 1;
		// Example: cardPosition 1 and handCount 5 become 0 and 4 here, so addCardToHand opens
		// trick 5 at position 1, as on the host.
		handCount = btMessage.cardPosition == 1 ? btMessage.handCount - 1 : btMessage.handCount;
		currentPlayer = seat;
		addCardToHand(card);
		// For the own card the turn already moved in playSelectedCard, so currentPlayer is
		// restored instead of moved again.
		if (btMessage.playerTurn.equals(mySeat))
			currentPlayer = turn;
		else
			advanceTurn(seat, false);
	}

	/**
	 * First card with that image name, or null.
	 */
	static Card findCard(ArrayList<Card> cards, String imageName) {
		for (Card card : cards) {
			if (card.ImageName.equals(imageName))
				return card;
		}
		return null;
	}

	/**
	 * AI troop choice for a CPU seat: the first highest-rank candidate wins outright; otherwise
	 * the strongest card above strength 9 sets the suit.
	 */
	public static void chooseTroopType() {
		Card bestCard = new Card();
		Iterator<Card> iter = troopCards.iterator();
		int highStrength = 0;
		while (iter.hasNext()) {
			Card card = iter.next();
			int strength = card.Strength;
			if (card.HighestRank) {
				bestCard = card;
				break;

			}
			if (strength > 9 && strength > highStrength) {
				highStrength = strength;
				bestCard = card;
			}

		}
		troopType = bestCard.Type;

	}

	/**
	 * Clears only the shared Timer.instance(), which holds the polls scheduleAutoAction starts
	 * with Timer.schedule; tasks on a new Timer() are not affected.
	 */
	public static void cancelTimers() {
		Timer.instance().clear();
	}

	/**
	 * Copies this screen's static state into CpuPlayer's statics before an AI turn, including
	 * trick stage and number, leader, trick map and troop suit. pickOnly becomes isNetworkGame:
	 * playSelectedCard sets it, the host's CPU seats do not.
	 */
	public static void fillGameState(Enums.Players thePlayer, boolean pickOnly) {
		CpuPlayer.gameMode = Enums.Mode.BtMultiPlayer;
		CpuPlayer.localPlayer = thePlayer;
		CpuPlayer.playerMap = players;
		CpuPlayer.trickStage = handPosition;
		CpuPlayer.handNumber = handCount;
		CpuPlayer.leadPlayer = startPlayer;
		CpuPlayer.logEnabled = cpuLogEnabled;
		CpuPlayer.finalHand = heartOneLed;
		CpuPlayer.gameStat = gameStat;
		CpuPlayer.errorLogging = logErrors;
		CpuPlayer.handMap = handPlayed;
		CpuPlayer.team1HasTroop = team1HasTroop;
		CpuPlayer.team2HasTroop = team2HasTroop;
		CpuPlayer.trumpType = troopType;
		CpuPlayer.isNetworkGame = pickOnly;
	}

	/**
	 * Reads back the team troop flags the AI may have changed.
	 */
	public static void loadGameFlags() {
		team1HasTroop = CpuPlayer.team1HasTroop;
		team2HasTroop = CpuPlayer.team2HasTroop;
	}

	/**
	 * AI turn following a lead.
	 */
	public static void playAiTurn(Enums.Players theSeat, boolean pickOnly) {
		fillGameState(theSeat, pickOnly);
		CpuPlayer.playCpuTurn();
		loadGameFlags();
	}

	/**
	 * AI turn leading a new trick.
	 */
	public static void playAiTurnAfterReset(Enums.Players theSeat, boolean pickOnly) {
		fillGameState(theSeat, pickOnly);
		CpuPlayer.playCpuStart();
		loadGameFlags();
	}

	/**
	 * Passes a rank flag on after its card is played: for a highest-rank card, the last card of
	 * that suit across all hands after sortByStrength is flagged highest; for a lowest-rank card,
	 * the first is flagged lowest. With no cards of the suit left, nothing changes.
	 */
	public static void markRankCards(Card card) {
		ArrayList matchingCards = new ArrayList();
		if (card.HighestRank) {
			Set<HashMap.Entry<Enums.Players, Player>> playerSet = players.entrySet();
			for (HashMap.Entry<Enums.Players, Player> entry : playerSet) {
				ArrayList cardList = entry.getValue().Cards;
				for (Card playerCard : (ArrayList<Card>) cardList) {
					if (playerCard.Type.equals(card.Type))
						matchingCards.add(playerCard);
				}
			}
			if (matchingCards.size() > 0) {
				GameState.sortByStrength(matchingCards);
				Card highCard = (Card) matchingCards.get(matchingCards.size() - 1);
				highCard.HighestRank = true;
			}

		} else if (card.LowestRank) {

			Set<HashMap.Entry<Enums.Players, Player>> playerSet = players.entrySet();
			for (HashMap.Entry<Enums.Players, Player> entry : playerSet) {
				ArrayList cardList = entry.getValue().Cards;
				for (Card playerCard : (ArrayList<Card>) cardList) {
					if (playerCard.Type.equals(card.Type))
						matchingCards.add(playerCard);
				}
			}
			if (matchingCards.size() > 0) {
				GameState.sortByStrength(matchingCards);
				Card lowCard = (Card) matchingCards.get(0);
				lowCard.LowestRank = true;
			}
		}

	}

	/**
	 * Records card for currentPlayer, which must be set first, at the next trick position.
	 * Position 1 opens a new Hand under the next trick number and creates a fresh gameStat when
	 * there is none; other positions add to the open trick.
	 */
	public static void addCardToHand(Card card) {
		handPosition += 1;

		HandDetail handDetail = new HandDetail();
		handDetail.Card = card;
		handDetail.CardPosition = handPosition;
		handDetail.Won = false;
		HashMap<Enums.Players, HandDetail> detailMap = new HashMap<Enums.Players, HandDetail>();
		detailMap.put(currentPlayer, handDetail);
		if (handPosition == 1) {
			handCount += 1;
			Hand newHand = new Hand();
			newHand.CardPlayed = detailMap;
			newHand.Closed = false;
			newHand.HandId = handCount;
			newHand.TeamWon = null;
			handPlayed.put(String.valueOf(newHand.HandId), newHand);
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

		} else
			((Hand) handPlayed.get(String.valueOf(handCount))).CardPlayed.put(currentPlayer,
					handDetail);

	}

	/**
	 * Decides the match once a team reaches 7 tricks. 7-0 sets IsSeven but returns false, so play
	 * goes on. Once both teams hold tricks the leader wins, so 7-1 after 7-0 ends the match with
	 * IsSeven still set. A 13-0 sweep ends it as a FiftyTwo.
	 */
	public static Boolean checkMatchWon() {
		boolean matchWon = false;
		if (gameStat.Team1HandScore >= 7 || gameStat.Team2HandScore >= 7) {
			if ((gameStat.Team1HandScore == 7 && gameStat.Team2HandScore == 0) ||
					(gameStat.Team2HandScore == 7 && gameStat.Team1HandScore == 0)){
				gameStat.IsSeven = true;
				gameStat.IsFiftyTwo = false;
			}
			if (gameStat.Team1HandScore > 0 && gameStat.Team2HandScore > 0) {
				if (gameStat.Team1HandScore > gameStat.Team2HandScore) {
					gameStat.Team1MatchScore += 1;
				} else {
					gameStat.Team2MatchScore += 1;
				}
				if (gameStat.Team1HandScore > gameStat.Team2HandScore)
					gameStat.TeamWinning = Enums.Team.Team1;
				else if (gameStat.Team1HandScore < gameStat.Team2HandScore)
					gameStat.TeamWinning = Enums.Team.Team2;
				matchWon = true;
			}

			else if (gameStat.Team1HandScore == 13) {
				gameStat.Team1MatchScore += 1;
				gameStat.TeamWinning = Enums.Team.Team1;
				gameStat.IsSeven = false;
				gameStat.IsFiftyTwo = true;
				matchWon = true;
			} else if (gameStat.Team2HandScore == 13) {
				gameStat.Team2MatchScore += 1;
				gameStat.TeamWinning = Enums.Team.Team2;
				gameStat.IsSeven = false;
				gameStat.IsFiftyTwo = true;
				matchWon = true;
			}


		}
		return matchWon;
	}

	/**
	 * Lays out the rest of the hand without the chosen actor, then moves it to the local table
	 * slot; it leaves handActors first, so the re-layout does not move it.
	 */
	public static void selectHandCard(Card card) {
		for (BtCardActor actor : (ArrayList<BtCardActor>) handActors) {
			if (actor.card.ImageName.equals(card.ImageName)) {
				removeCardFromHand(actor);
				disableCardTouch();
				int position[] = (int[]) seatPositions.get(Enums.Players.Player1);
				actor.setPosition(position[0], position[1]);
				actor.toFront();
				break;

			}

		}
	}

	/**
	 * Score lines put the local team first: hand_score and match_score get this team's count, then
	 * the other's. Example: a Team2 seat with Team1 at 5 and Team2 at 3 sees 3 then 5. With no
	 * gameStat the group is emptied and nothing is drawn.
	 */
	public static void updateScoreLabels() {

		if (scoreGroup == null) {
			scoreGroup = new VerticalGroup();
			scoreGroup.setName("verticalGroup");
			scoreGroup.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), screenHeight - cardRegion.getRegionHeight() / 2);
		} else
			scoreGroup.clear();
		if (gameStat == null)
			return;

		boolean firstTeam = false;
		if (mySeat.equals(Enums.Players.Player1) || mySeat.equals(Enums.Players.Player2))
			firstTeam = true;


		Label handScoreLabel = new Label(GameState.bundle.format("hand_score", firstTeam ?
				String.valueOf(gameStat.Team1HandScore) : String.valueOf(gameStat.Team2HandScore), firstTeam ? String.valueOf(gameStat.Team2HandScore) :
				String.valueOf(gameStat.Team1HandScore)), skin);
		handScoreLabel.setAlignment(Align.center);
		handScoreLabel.setName("lblHandScore");
		Label matchScoreLabel = new Label(GameState.bundle.format("match_score", firstTeam ?
				String.valueOf(gameStat.Team1MatchScore) : String.valueOf(gameStat.Team2MatchScore), firstTeam ? String.valueOf(gameStat.Team2MatchScore) :
				String.valueOf(gameStat.Team1MatchScore)), skin);
		matchScoreLabel.setAlignment(Align.center);
		matchScoreLabel.setName("lblMatchScore");
		scoreGroup.addActor(handScoreLabel);
		scoreGroup.addActor(matchScoreLabel);
		scoreGroup.pack();
		if (!stage.getActors().contains(scoreGroup, true))
			stage.addActor(scoreGroup);


	}

	/**
	 * Places the troop icon beside the given seat; Player3 and Player4 anchor to their first back,
	 * so their rows must already exist.
	 */
	public static void positionTroopIcon(Enums.Players thePlayer, Enums.CardType type) {

		CardImage image = (CardImage) troopIcons.get(type);
		switch (thePlayer) {
			case Player2: {
				image.setPosition(screenWidth - cardRegion.getRegionWidth()*2.5f, screenHeight - cardRegion.getRegionHeight() * .5f);
				break;
			}
			case Player3: {
				Actor firstPlayerCard = (CardImage) p3Sprites.get(0);
				image.setPosition(firstPlayerCard.getX() + 20, firstPlayerCard.getY() - 24);
				break;
			}
			case Player4: {
				Actor firstPlayerCard = (CardImage) p4Sprites.get(0);
				image.setPosition(firstPlayerCard.getX() + 20, firstPlayerCard.getY() - 24);
				break;
			}
			case Player1: {
				image.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), cardRegion
						.getRegionHeight() * .15f);
				break;
			}
		}
		stage.addActor(image);
	}

	/**
	 * Card at position 1 of the current trick, or null when there is no trick map, no current
	 * trick or no lead yet.
	 */
	public static Card getLeadCard() {
		if (handPlayed != null) {
			if (handPlayed.size() == 0)
				return null;
			Hand hand = (Hand) handPlayed.get(String.valueOf(handCount));
			if (hand != null) {
				for (Map.Entry<Enums.Players, HandDetail> entry : hand.CardPlayed.entrySet()) {

					if (entry.getValue().CardPosition == 1) {

						return entry.getValue().Card;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Client turn rotation after a card. With proceed set, handPosition 3 means the card just
	 * played closed the trick; otherwise handPosition 4 does, and the host's NewHand then picks
	 * the next leader. Only the move to Player1 raises a pending flag; other seats move when the
	 * host relays their cards.
	 */
	public static void advanceTurn(Enums.Players thePlayer, boolean proceed) {
		if (proceed && handPosition == 3)
			return;
		else if (handPosition == 4)
			return;

		switch (thePlayer) {
			case Player2: {
				currentPlayer = Enums.Players.Player4;
				greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 1.78f), screenHeight / 2);
				break;
			}
			case Player3: {
				currentPlayer = Enums.Players.Player2;

				greenLight.setPosition(screenWidth / 2 - 12, screenHeight - cardRegion.getRegionHeight() *
						1.25f);
				break;
			}
			case Player1: {
				currentPlayer = Enums.Players.Player3;
				greenLight.setPosition(12 + cardRegion.getRegionWidth() * 1.25f, screenHeight / 2);
				break;
			}
			case Player4: {
				currentPlayer = Enums.Players.Player1;
				pendingPlayer1Turn = true;
				greenLight.setPosition(screenWidth - (cardRegion.getRegionWidth() * 2), cardRegion
						.getRegionHeight() * .5f);
				Vibration.vibrateStrong();
				break;
			}
		}

	}

	/**
	 * Reverse of seatMap: the host seat drawn at this screen seat, or Player1 when none maps to
	 * it.
	 */
	Enums.Players getSeatOf(Enums.Players thePlayer) {

		Set<Map.Entry<Enums.Players, Enums.Players>> mappedPlayers = seatMap.entrySet();
		for (Map.Entry<Enums.Players, Enums.Players> entry : mappedPlayers) {
			if (entry.getValue().equals(thePlayer))
				return entry.getKey();
		}
		return Enums.Players.Player1;
	}


	/**
	 * Applies a card chosen for currentPlayer. When preferredCard is missing or has no strength,
	 * fallbackCard is played instead.
	 */
	public static void playCardFromHand(Card leadCard, Card preferredCard, Card fallbackCard,
								boolean useSelected, boolean fromPlayer, String uniqueId,
								BtMessage btMessage, boolean fromLocalHand) {

		if (preferredCard == null || preferredCard.Strength <= 0)
			preferredCard = fallbackCard;
		((Player) players.get(currentPlayer)).Cards.remove(preferredCard);
		// No back is removed for Player1, which has no row.
		removeFirstCardActor(currentPlayer);
		addCardToHand(preferredCard);

		// A local Player1 card moves from the hand to the table and is broadcast as the host's
		// own; any other seat's card is shown as an opponent's card.
		if (fromLocalHand && currentPlayer.equals(Enums.Players.Player1)) {
			selectHandCard(preferredCard);
			fromPlayer = true;

		} else {
			positionOpponentSprites(currentPlayer);
			showPlayedCard(preferredCard, currentPlayer);
		}

		playCard(leadCard, fromPlayer, uniqueId, preferredCard.ImageName, btMessage);

	}

	/**
	 * Redraws the high-card table: for each other screen seat, a name and either its revealed card
	 * or its card back in that player's theme, in rows Player2, Player3, Player4. It also replaces
	 * cardRegion and recomputes seatPositions, and the previous group is removed first.
	 */
	public static void buildHighCardTable() {
		Label lblP2Name = new Label("", skin);
		lblP2Name.setAlignment(Align.left);
		lblP2Name.setName("lblP2Name");
		lblP2Name.setEllipsis(true);
		lblP2Name.setWidth(80);
		Label lblP3Name = new Label("", skin);
		lblP3Name.setAlignment(Align.left);
		lblP3Name.setName("lblP3Name");
		lblP3Name.setEllipsis(true);
		lblP3Name.setWidth(80);
		Label lblP4Name = new Label("", skin);
		lblP4Name.setAlignment(Align.left);
		lblP4Name.setName("lblP4Name");
		lblP4Name.setEllipsis(true);
		lblP4Name.setWidth(80);
		TextureRegion region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas
				.AtlasRegion) atlasRegions.get("b1fv")));
		cardRegion = region;
		seatPositions = GameState.computePlayerPositions(cardRegion, Enums.Mode.BtMultiPlayer);
		Iterator iter = lastMessage.nicknameList.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry nicknameEntry = (Map.Entry) iter.next();
			// A client maps the host seat to its screen seat, while the theme still comes from the
			// host-seat key; the own seat, Player1, has no case and is skipped.
			Enums.Players seat = isHost ? (Enums.Players) nicknameEntry.getKey() : (Enums.Players)
					seatMap.get(nicknameEntry.getKey());
			switch (seat) {
				case Player2: {
					lblP2Name.setText((String) nicknameEntry.getValue());
					if (revealedCards.containsKey(Enums.Players.Player2)) {
						String cardName = (String) revealedCards.get(Enums.Players.Player2);
						region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(cardName)));
						player2Avatar = new CardImage(region);
					} else {
						TextureRegion themeRegion = isHost ? GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player2).cardThemeName) :
								GameState.getThemeRegion(lastMessage.playerMap.get(nicknameEntry.getKey()).cardThemeName);
						player2Avatar = new CardImage(themeRegion);
					}
					break;
				}
				case Player3: {
					lblP3Name.setText((String) nicknameEntry.getValue());
					if (revealedCards.containsKey(Enums.Players.Player3)) {
						String cardName = (String) revealedCards.get(Enums.Players.Player3);
						region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(cardName)));
						player3Avatar = new CardImage(region);
					} else {

						TextureRegion themeRegion = isHost ? GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player3).cardThemeName) :
								GameState.getThemeRegion(lastMessage.playerMap.get(nicknameEntry.getKey()).cardThemeName);
						player3Avatar = new CardImage(themeRegion);
					}
					break;
				}
				case Player4: {
					lblP4Name.setText((String) nicknameEntry.getValue());
					if (revealedCards.containsKey(Enums.Players.Player4)) {
						String cardName = (String) revealedCards.get(Enums.Players.Player4);
						region = new TextureRegion(new TextureAtlas.AtlasRegion((TextureAtlas.AtlasRegion) atlasRegions.get(cardName)));
						player4Avatar = new CardImage(region);
					} else {

						TextureRegion themeRegion = isHost ? GameState.getThemeRegion(lastMessage.playerMap.get(Enums.Players.Player4).cardThemeName) :
								GameState.getThemeRegion(lastMessage.playerMap.get(nicknameEntry.getKey()).cardThemeName);
						player4Avatar = new CardImage(themeRegion);
					}
					break;
				}
			}
		}

		Table table = new Table(skin);
		table.setName("tblShowHighCard");
		table.add(lblP2Name).width(80);
		table.add(player2Avatar).row();
		table.add(lblP3Name).width(80);
		table.add(player3Avatar).row();
		table.add(lblP4Name).width(80);
		table.add(player4Avatar).row();




		if (stage.getActors().contains(highCardGroup,true))
			highCardGroup.remove();
		highCardGroup = new VerticalGroup();
		highCardGroup.setName("vgHighCard");
		highCardGroup.setPosition(10, 50);
		highCardGroup.addActor(table);
		highCardGroup.pack();
		stage.addActor(highCardGroup);


	}

	/**
	 * Troop candidates drawn from the deal for startPlayer.
	 */
	public static void loadTroopCards() {
		troopCards = CardUtils.pickHand(players, startPlayer);
	}

	/**
	 * Gives each seat a distinct number from 1 to 51 as nextInt(51) + 1; a repeat is drawn again
	 * by stepping i back.
	 */
	static void assignRandomCards() {

		dealtCards = new HashMap();
		Enums.Players player = Enums.Players.Player1;
		for (int i = 1; i < 5; i++) {
			String card = String.valueOf(new Random().nextInt(51) + 1);
			if (!dealtCards.containsValue(card)) {
				switch (i) {
					case 1:

						player = Enums.Players.Player1;
						break;
					case 2:
						player = Enums.Players.Player2;
						break;
					case 3:
						player = Enums.Players.Player3;
						break;
					case 4:
						player = Enums.Players.Player4;
						break;
				}
				dealtCards.put(player, card);
			} else
				i--;

		}
	}

	/**
	 * Picks the seat whose dealt number, divided by 4 and rounded, is smallest. A tie on that
	 * rounded value redeals all four numbers and returns null, which makes the loop in resetMatch
	 * call this again until one seat wins outright.
	 */
	static Enums.Players pickFirstDealer() {
		// baseValue starts at 52, above any quotient (at most 51 / 4), so the first seat always
		// becomes the lowest. A tie is flagged as soon as a quotient equals the lowest so far, and
		// the scan stops.
		Enums.Players baseSeat = Enums.Players.Player1;
		double baseValue = 52;
		boolean isTie = false;
		Set<Map.Entry<Enums.Players, String>> cardValues = dealtCards.entrySet();
		for (Map.Entry<Enums.Players, String> entry : cardValues) {
			double quotient = Double.parseDouble(entry.getValue()) / 4;
			quotient = GameState.roundDouble(quotient, 0);
			if (quotient < baseValue) {
				baseValue = quotient;
				baseSeat = entry.getKey();
			} else if (baseValue == quotient) {
				isTie = true;
				break;
			}
		}
		if (isTie) {
			assignRandomCards();
			return null;
		} else
			return baseSeat;
	}


	/**
	 * Resets every turn flag and counter before a game, because the render loop acts on whichever
	 * pending flags are still set. Shared by the host's resetMatch and a client's joinMatch.
	 */
	static void resetFlags() {
		resetState();
		// a Seven or FiftyTwo of an earlier game must not open an exchange in this one
		gameStat = null;
		turnPlayer = null;
		chooseTroopPending = false;
		revealedCards.clear();
		exitDialogOpen = false;
		exchanging = false;
		cardsInteractive = true;
		// turnDelay goes back to 1 second.
		turnDelay = 1L;
		exchangeRequested = false;
		handPending = false;
		pendingPlayer1Turn = false;
		pendingPlayer2Turn = false;
		pendingPlayer3Turn = false;
		pendingPlayer4Turn = false;
		handEnded = false;

		matchEnded = false;
		actionDispatched = false;
		animating = false;
	}

	/**
	 * Host side of a new game: deals, draws the high cards and sends them with the deal.
	 */
	public static void resetMatch() {
		// Continuous rendering keeps render reading the flags every frame.
		if (!Gdx.graphics.isContinuousRendering())
			Gdx.graphics.setContinuousRendering(true);
		resetFlags();
		players = CardUtils.dealHands();
		// The host takes Player1.
		mySeat = Enums.Players.Player1;


		assignRandomCards();
		// pickFirstDealer redeals on a tie, so this loops until one seat is lowest.
		while (turnPlayer == null) {
			turnPlayer = pickFirstDealer();
		}
		startPlayer = turnPlayer;
		currentPlayer = turnPlayer;

		// SetRandomCard carries the dealt numbers, the deal, seats and nicknames, and sendMessage
		// adds timeUp; each client joins on it.
		BtMessage btMessage = new BtMessage();
		btMessage.randomCardList = dealtCards;
		btMessage.actionType = Enums.ActionType.SetRandomCard;
		btMessage.deckCard = players;
		btMessage.playerMap = lastMessage.playerMap;
		btMessage.nicknameList = lastMessage.nicknameList;
		sendMessage(btMessage);
		// The picker is built now and added by render while pendingLayout is set.
		initialActors = createHighCardActors();
		// CPU seats have no one to tap a card, so their dealt number goes straight into
		// revealedCards. The RenderHighCard poll waits until this map holds three entries.
		if (lastMessage.nicknameList.get(Enums.Players.Player2).equals(Enums.PlayerType.CPU.toString())) {
			revealedCards.put(Enums.Players.Player2, (String) dealtCards.get(Enums.Players
					.Player2));

		}
		if (lastMessage.nicknameList.get(Enums.Players.Player3).equals(Enums.PlayerType.CPU.toString())) {
			revealedCards.put(Enums.Players.Player3, (String) dealtCards.get(Enums.Players.Player3));
		}
		if (lastMessage.nicknameList.get(Enums.Players.Player4).equals(Enums.PlayerType.CPU.toString())) {
			revealedCards.put(Enums.Players.Player4, (String) dealtCards.get(Enums.Players.Player4));
		}

		buildHighCardTable();
	}

}
