/*
 * Runs the online lobby: a menu with signed-out and signed-in layouts, a list of five tables with
 * live seat counts, and a four-seat panel for the chosen table. Seat state comes from tableStore
 * and is re-read by repeating libGDX Timer tasks. A view change clears the stage and rebuilds the
 * actors it needs, and most view changes also clear pending Timer tasks. When the table holds four
 * entries and one is this player's own seat, polling stops, match listeners are set, and a delayed
 * repeating check passes the slot map to the game screen. The public static pending flags are
 * consumed by render, once per time they are set.
 */
package game;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums.ActionType;
import app.ixteria.com.objects.Enums.AnalyticCategory;
import app.ixteria.com.objects.Enums.PlayerType;
import app.ixteria.com.objects.Enums.Players;
import app.ixteria.com.objects.Enums.ScreenName;
import app.ixteria.com.objects.Enums.ScreenResolution;
import app.ixteria.com.objects.GmsDevice;
import app.ixteria.com.objects.GmsMessage;

import cards.ui.CardImage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TableScreen implements Screen {
    //flags and constants
    public static boolean testMode = false;
    /**
     * Set outside this screen and read at the end of render, which resets the flag before acting,
     * so each raise triggers one menu rebuild.
     */
    public static boolean returnToMenuPending = false;
    public static boolean disconnectDialogPending = false;
    public static boolean themeUpdatePending = false;
    /**
     * Map with "id" and "themeId" entries, read only when themeUpdatePending is seen in render.
     */
    public static HashMap pendingThemes;
    /**
     * Static, so it is shared by every TableScreen instance; only the leave-table button sets it.
     */
    static boolean leavingTable = false;
    /**
     * Defaults used with the Custom resolution; create replaces them with 1125 by 720 for every
     * other resolution.
     */
    int viewportHeight = 384;
    int viewportWidth = 600;
    float buttonWidth = 200;
    float buttonHeight = 40;
    boolean inputInitialized = false;
    boolean seatedAtTable = false;
    /**
     * True while the signed-in layout is shown; the back-key handler returns to the main menu only
     * while this is false.
     */
    boolean inTableView = false;
    boolean slotsReady = false;

    //core scene2d objects
    Stage stage;
    DragAndDrop.Payload dragPayload;
    SpriteBatch batch;
    Skin skin;
    Camera camera;
    Viewport viewport;
    Table table;

    //UI labels
    Label.LabelStyle slotLabelStyle;
    Label.LabelStyle redLabelStyle;
    Label statusLabel;
    Label timerLabel;
    Label slot1Label;
    Label slot2Label;
    Label slot3Label;
    Label slot4Label;

    //buttons and image references
    TextButton signInButton;
    TextButton quickPlayButton;
    TextButton inviteButton;
    TextButton showTablesButton;
    TextButton signOutButton;
    TextButton startGameButton;
    TextButton leaveTableButton;
    TextButton achievementsButton;
    TextButton leaderboardButton;
    TextButton testButton;
    TextButton backButton;
    CardImage logoImage;
    CardImage personIcon;
    CardImage wifiIcon;
    //collections for players, nicknames, and slot ownership
    HashMap playerMap;
    HashMap nicknameMap;
    /**
     * Slot name ("Slot1".."Slot4") to Players, rebuilt by each mapSlotsToPlayers call and copied
     * into the game screen's seat map.
     */
    HashMap slotPlayers;
    ArrayList tableButtons;
    /**
     * Table key such as "Table1" or "TableTest"; it must be set before startTablePolling, because
     * every poll and every seat taken reads it.
     */
    String selectedTable;
    Slider timerSlider;

    //listener for selecting slots
    ClickListener slotClickListener;

    GameApp game;
    GameApp.GoogleServices gmsClient;
    GameApp.Analytics tableStore;

    /**
     * When online play is unavailable create is skipped, so the stage, buttons and labels stay
     * null.
     */
    public TableScreen(GameApp game) {

        this.game = game;
        gmsClient = game.googleServices;
        tableStore = game.tableStore;
        if(game.connectionHandler.isOnlinePlayAvailable()){
            create();
        }else{
            return;
        }
    }

    void scheduleGameStart(final Map slotMap) {
        // Fires first after 5 seconds, then every second, up to 9999 repeats, until the stored
        // table reports full. mapSlotsToPlayers must run before seatPlayers.putAll, because it is
        // what rebuilds slotPlayers for the current slot map.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                //switch to the game screen once the player's table is confirmed
                if(tableStore.isTableFull(tableStore.getPlayerState("PlayerTable"))){
                    GameState.clearTimers();
                    game.firestoreGameScreen.inputConfigured = false;
                    game.firestoreGameScreen.playerInfo = TableScreen.this.mapSlotsToPlayers(slotMap);
                    game.firestoreGameScreen.startGame();
                    game.firestoreGameScreen.seatPlayers.putAll(slotPlayers);
                    game.firestoreGameScreen.firstAction = true;
                    game.setScreen(game.firestoreGameScreen);
                }
            }

        }, 5f,1f, 9999);
    }

    void cancelTimers() {
        // Clears every task on the default Timer instance, which the static Timer.schedule calls
        // here use, so table polling, count refreshes and a pending game start all stop together.
        Timer.instance().clear();
    }

    void updateButtonVisibility(boolean playerSignedIn) {
        // Sign-in disables its own button while a sign-in is running; this makes it touchable
        // again for whichever layout follows.
        signInButton.setTouchable(Touchable.enabled);
        // Only the sign-in button shows when signed out; the quick-play, achievements, leaderboard
        // and sign-out buttons show only when signed in.
        signInButton.setVisible(!playerSignedIn);
        quickPlayButton.setVisible(playerSignedIn);
        achievementsButton.setVisible(playerSignedIn);
        leaderboardButton.setVisible(playerSignedIn);
        signOutButton.setVisible(playerSignedIn);
    }

    void updatePlayerThemes(final HashMap update) {
        // Runs with zero delay through the Timer instead of inline. Only the first device whose id
        // equals the update's "id" gets the new theme; if none matches, nothing changes.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                String userId = (String) update.get("id");
                String cardTheme = (String) update.get("themeId");

                Iterator<Map.Entry<Players, GmsDevice>> it = playerMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Players, GmsDevice> pair = it.next();
                    if (pair.getValue().id.equals(userId)) {
                        pair.getValue().cardThemeName = cardTheme;
                        break;
                    }
                }
            }
        }, 0f);
    }

    void updateTimerText(int seconds) {
        timerLabel.setText(String.valueOf(seconds) + " " + GameState.bundle.get("second_prefix"));
    }

    void rebuildTable(boolean signedOut) {
        // Makes a fresh Table on each call, so callers clear the stage first to avoid leaving old
        // layouts behind.
        table = new Table(skin);
        table.setFillParent(true);
        if (GameState.useGlassySkin) {
            addCompactButtons(signedOut);
        } else {
            addMenuButtons(signedOut);
        }
        if (!signedOut) {
            // Only the signed-in layout gets the person icon and a wifi icon.
            stage.addActor(personIcon);
            refreshWifiIcon();
        }
        // signedOut picks the signed-out layout. The back key returns to the main menu only when
        // inTableView is false.
        inTableView = signedOut? false : true;
    }

    Table createSlotTable(){
        // A three-column grid: Slot1 top centre, Slot2 middle left, Slot3 middle right, Slot4
        // bottom centre. Empty cells keep the columns aligned, and a 50-pixel spacer row separates
        // the leave button, which spans all three columns.
        Table table = new Table(skin);
        table.add();
        table.add(slot1Label).width(200).height(100);
        table.add().row();
        table.add(slot2Label).width(200).height(100);
        table.add();
        table.add(slot3Label).width(200).height(100).row();
        table.add();
        table.add(slot4Label).width(200).height(100);
        table.add().row();
        table.add().colspan(3).height(50).row();
        table.add(leaveTableButton).colspan(3);
        return table;
    }

    void showTableList() {
        table = new Table(skin);
        table.setFillParent(true);
        // One button per row, in the order createTableButtons built them, with the back button
        // last.
        for (Iterator it = tableButtons.iterator(); it.hasNext(); ) {
            table.add((Actor) it.next());
            table.row();
        }
        table.add(backButton);

        stage.addActor(table);

        // Starts after 1 second and repeats every 2 seconds, so the counts keep updating until
        // cancelTimers runs.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                updateTableCounts();
            }
        }, 1f, 2f, 9999);
    }

    void addMenuButtons(boolean signedOut) {
        // The compact variant below uses the same order but takes sizes from the skin, while this
        // one forces every button to 200 by 40.
        if (signedOut) {
            table.add(logoImage).row();
            table.add(signInButton).width(buttonWidth).height(buttonHeight);
        } else {
            table.add(quickPlayButton).width(buttonWidth).height(buttonHeight);
            table.row();
            table.add(showTablesButton).width(buttonWidth).height(buttonHeight);
            table.row();
            table.add(startGameButton).width(buttonWidth).height(buttonHeight);
            table.row();
            table.add(achievementsButton).width(buttonWidth).height(buttonHeight);
            table.row();
            table.add(leaderboardButton).width(buttonWidth).height(buttonHeight);
            table.row();
            table.add(signOutButton).width(buttonWidth).height(buttonHeight);
            if (testMode) {
                table.row();
                table.add(testButton).width(buttonWidth).height(buttonHeight);
            }
        }
        stage.addActor(table);
    }

    @Override
    public void dispose() {

    }

    void addCompactButtons(boolean signedOut) {
        if (signedOut) {
            table.add(logoImage).row();
            table.add(signInButton);
        } else {
            table.add(quickPlayButton);
            table.row();
            table.add(showTablesButton);
            table.row();
            table.add(startGameButton);
            table.row();
            table.add(achievementsButton);
            table.row();
            table.add(leaderboardButton);
            table.row();
            table.add(signOutButton);
            if(testMode) {
                table.row();
                table.add(testButton);
            }
        }
        stage.addActor(table);
    }

    void create() {
        //any non-custom resolution uses the larger viewport
        if(!GameState.getScreenResolution().equals(ScreenResolution.Custom)) {
            GameState.useGlassySkin = true;
            viewportHeight = 720;
            viewportWidth = 1125;
        }
        camera = new OrthographicCamera();
        viewport = new FitViewport(viewportWidth, viewportHeight, camera);
        viewport.apply();

        // Puts the camera's centre at the middle of the virtual area, so world coordinates start
        // at the bottom-left corner.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);

        batch = new SpriteBatch();
        skin = GameState.getSkin();

        GameState.loadBundle(new Locale("en", "US",""));
        BitmapFont font;
        if(GameState.useGlassySkin) {
            skin.getFont("font");
            font = skin.getFont("font-big");
        }else{
            font= skin.getFont("default-font");
        }
        //logo image of the GMS service
        Texture logo = new Texture(Gdx.files.internal("gmsLogo.png"));
        logo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        logoImage = new CardImage(new TextureRegion(logo));

        table = new Table(skin);
        table.setFillParent(true);

        // Needs the skin loaded just above, and must run before showTableList reads tableButtons.
        createTableButtons();

        signInButton = new TextButton(GameState.bundle.get("sign_in"), skin);
        quickPlayButton = new TextButton(GameState.bundle.get("quick_play"), skin);
        inviteButton = new TextButton(GameState.bundle.get("gms_invite_players"), skin);
        showTablesButton = new TextButton(GameState.bundle.get("show_tables"), skin);
        signOutButton = new TextButton(GameState.bundle.get("sign_out"), skin);
        startGameButton = new TextButton(GameState.bundle.get("start_game"), skin);
        startGameButton.getLabel().setFontScale(.5f);
        leaveTableButton = new TextButton(GameState.bundle.get("leave_table"), skin);
        leaveTableButton.getLabel().setFontScale(.5f);
        achievementsButton = new TextButton(GameState.bundle.get("achievements"), skin);
        leaderboardButton = new TextButton(GameState.bundle.get("leaderboard"), skin);
        testButton = new TextButton(GameState.bundle.get("test"), skin);
        backButton = new TextButton(GameState.bundle.get("back"), skin);

        signInButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if(!gmsClient.isNetworkAvailable()){
                    game.bluetoothController.showMessage(GameState.bundle.get("no_internet_connection"));
                }else{
                    String signInError = gmsClient.getSignInError();
                    if(signInError != null) {
                        game.bluetoothController.showMessage(signInError);
                    }else{
                        // Disabled until updateButtonVisibility runs, which stops a second tap
                        // from starting another sign-in.
                        signInButton.setTouchable(Touchable.disabled);
                        gmsClient.startSignIn();
                        trackScreenAccess(ScreenName.GmsSignIn.toString());
                    }
                }
            }
        });

        quickPlayButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                cancelTimers();
                tableStore.retireInactivePlayers();
                stage.clear();
                // The leave button may still be disabled and showing the starting text from an
                // earlier table that filled, so both are reset here.
                leaveTableButton.setTouchable(Touchable.enabled);
                leaveTableButton.setText(GameState.bundle.format("leave_table"));
                // The seat panel is added before polling starts, so the first poll already has
                // labels on the stage.
                selectedTable = testMode?"TableTest":"Table1";
                showSlotPanel();
                startTablePolling();
                trackScreenAccess(ScreenName.QuickGame.toString());
                refreshWifiIcon();
            }
        });

        inviteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gmsClient.loadGame();
                trackScreenAccess(ScreenName.InvitePlayer.toString());
                refreshWifiIcon();
            }
        });

        showTablesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                tableStore.retireInactivePlayers();
                cancelTimers();
                stage.clear();
                showTableList();
                refreshWifiIcon();
            }
        });

        achievementsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gmsClient.showAchievements();
                trackScreenAccess(ScreenName.Achievement.toString());
                refreshWifiIcon();
            }
        });

        leaderboardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gmsClient.showLeaderboard();
                trackScreenAccess(ScreenName.Leaderboard.toString());
                refreshWifiIcon();
            }
        });

        testButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Fetches the player on a separate thread while the player id lookup and toast run
                // on the current one.
                Thread bgThread = new Thread(new Runnable() {
                    public void run() {
                        gmsClient.getPlayer();
                    }
                });
                bgThread.start();
                String playerId = game.onlineSession.getPlayerId("testplayer01");
                game.onlineSession.showToast(playerId);
            }
        });


        signOutButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Signs out, clears the shared timers, then frees the seat, drops listeners and
                // marks the player inactive before showing the signed-out layout.
                gmsClient.signOut();
                GameState.clearTimers();
                tableStore.freeSeat();
                tableStore.removeListeners();
                tableStore.setPlayerInactive();
                stage.clear();
                updateButtonVisibility(false);
                rebuildTable(true);
            }
        });

        startGameButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // fillPlayerMap writes nicknames into the slot labels, and collectNicknames then
                // reads them back, so this order is required.
                fillPlayerMap();
                collectNicknames();
                GmsMessage messageParams = new GmsMessage();
                messageParams.actionType = ActionType.ChooseHighCard;
                messageParams.id = gmsClient.getAccountName();
                messageParams.playerMap = playerMap;
                messageParams.nicknameList = nicknameMap;
                messageParams.playerTurn = Players.Player1;
                // Turn time in seconds from the slider, 10 to 50 in steps of 10.
                messageParams.timeUp = TableScreen.this.getTimerSeconds();
                game.playGamesScreen.inputBound = false;
                game.playGamesScreen.matchInfo = messageParams;
                game.playGamesScreen.isHost = true;
                game.playGamesScreen.startGame();
                game.playGamesScreen.addInitialActors = true;
                game.setScreen(game.playGamesScreen);
            }
        });

        leaveTableButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only this path frees the seat in tableStore; the back button and leaveTable
                // alone leave the seat as it is.
                leavingTable = true;
                tableStore.freeSeat();
                leaveTable();
            }
        });

        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                leaveTable();
            }
        });

        stage = new Stage(viewport){
            @Override
            public boolean keyDown(int keyCode){
                // While the signed-in layout is shown (inTableView true), the back key does
                // nothing here except pass through to the stage.
                if (keyCode == Input.Keys.BACK) {
                    if(!inTableView) {
                        GameState.clearTimers();
                        game.menuScreen.initialized = false;
                        game.setScreen(game.menuScreen);
                    }
                }
                return super.keyDown(keyCode);
            }
        };

        // Must run after the stage exists and before any signed-in rebuild, because
        // rebuildTable(false) adds personIcon to the stage.
        addPersonIcon();

        rebuildTable(true);

        NinePatch slotBackground = new NinePatch(new Texture(Gdx.files.internal("onlineSlot.9.png")), 12, 12, 12, 12);
        slotLabelStyle = new Label.LabelStyle();
        slotLabelStyle.font = font;
        slotLabelStyle.background = new NinePatchDrawable(slotBackground);

        // Shared by all four slot labels; the touched label's name ("Slot1".."Slot4") is the seat
        // key sent to takeSeat.
        slotClickListener = new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Label label = ((Label) event.getTarget());
                if (isFree(label)) {
                    //save new slot and refresh screen
                    cancelTimers();

                    tableStore.takeSeat(selectedTable, label.getName());

                    startTablePolling();
                }
                // Returns the parent result whether or not a seat was taken.
                return super.touchDown(event, x, y, pointer, button);
            }
        };

        slot1Label = new Label("", slotLabelStyle);
        // The name, not the shown text, identifies the seat, because the text is replaced by a
        // nickname once the seat is taken.
        slot1Label.setName("Slot1");
        slot1Label.setText("Slot 1");
        slot1Label.setAlignment(Align.center);
        slot1Label.setEllipsis(true);
        slot1Label.addListener(slotClickListener);

        slot2Label = new Label("", slotLabelStyle);
        slot2Label.setName("Slot2");
        slot2Label.setText("Slot 2");
        slot2Label.setAlignment(Align.center);
        slot2Label.setEllipsis(true);
        slot2Label.addListener(slotClickListener);

        slot3Label = new Label("", slotLabelStyle);
        slot3Label.setName("Slot3");
        slot3Label.setText("Slot 3");
        slot3Label.setAlignment(Align.center);
        slot3Label.setEllipsis(true);
        slot3Label.addListener(slotClickListener);

        slot4Label = new Label("", slotLabelStyle);
        slot4Label.setName("Slot4");
        slot4Label.setText("Slot 4");
        slot4Label.setAlignment(Align.center);
        slot4Label.setEllipsis(true);
        slot4Label.addListener(slotClickListener);

        dragPayload = new DragAndDrop.Payload();

        redLabelStyle = new Label.LabelStyle();
        redLabelStyle.font = font;
        redLabelStyle.fontColor = Color.RED;

        if(GameState.useGlassySkin ) {
            Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
            statusLabel = new Label("", style);
            // Placed at half the viewport height and stretched to its full width, so centre
            // alignment puts the text in the middle of the screen.
            statusLabel.setPosition(0, viewportHeight / 2);
            statusLabel.setWidth(viewportWidth);
            statusLabel.setAlignment(Align.center);
            // Slot labels use the large font on the glassy skin, so they are drawn at half size to
            // fit their 200 by 100 cells.
            slot1Label.setFontScale(.5f);
            slot2Label.setFontScale(.5f);
            slot3Label.setFontScale(.5f);
            slot4Label.setFontScale(.5f);
        }else{
            statusLabel = new Label("", skin);
            statusLabel.setPosition(0, viewportHeight / 2);
            statusLabel.setWidth(viewportWidth);
            statusLabel.setAlignment(Align.center);
        }


        // Starts in the signed-out state; rebuildTable(true) above has already laid out the
        // matching buttons.
        updateButtonVisibility(false);

        timerLabel = new Label("", skin);

        // Vertical slider from 10 to 50 with a step of 10, starting at 10; the label below is set
        // once here and then updated by the change listener.
        timerSlider = new Slider(10f, 50f, 10f, true, skin);
        timerSlider.setName("timerSlider");
        timerSlider.setValue(10f);
        timerSlider.getStyle().knob.setMinHeight(40);
        timerSlider.getStyle().knob.setMinWidth(40);
        timerLabel.setText(String.valueOf(getTimerSeconds()) + " " + GameState.bundle.get("second_prefix"));
        timerSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updateTimerText(Math.round(timerSlider.getValue()));
            }
        });
    }

    void registerPlayer() {
        // Without a player id nothing is registered.
        String userId = gmsClient.getPlayerId();
        if (userId == null) {
            return;
        }
        Map userProperties = new HashMap();
        userProperties.put("PlayerId", userId);
        userProperties.put("Nickname",GameState.getGmsUsername());
        userProperties.put("CardTheme", GameState.getCardTheme());
        userProperties.put("Active",Boolean.TRUE);
        // The store's current time is wrapped as a java.sql.Timestamp for the interaction date.
        userProperties.put("InteractionDate",new Timestamp(tableStore.getCurrentTime().getTime()));

        tableStore.registerPlayer(userProperties);
    }

    void showSlotPanel() {
        // The outer table fills the stage and centres the slot grid.
        Table container = new Table(skin);
        container.setFillParent(true);
        Table slotPanel = new Table(skin);
        slotPanel.add(createSlotTable());
        container.add(slotPanel);
        stage.addActor(container);
    }

    @Override
    public void hide() {

    }

    void addPersonIcon() {
        personIcon = new CardImage(GameState.getPersonRegion());
        personIcon.setName("PersonIcon");
        // 220 pixels from the right edge, left of the wifi icon, which sits 100 pixels from the
        // right.
        personIcon.setPosition(viewportWidth - 220, 20);
        personIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.playerListScreen.inputInitialized = false;
                game.playerListScreen.refreshPending = true;
                game.setScreen(game.playerListScreen);
                // Returning true consumes the touch, so the switch happens on touch-down.
                return true;
            }
        });
    }

    void refreshWifiIcon() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                int signalLevel = gmsClient.getWifiSignalLevel();
                // The old icon is removed before a new one is added, so repeated refreshes don't
                // stack icons. The signal level picks which wifi region is drawn.
                if(stage.getActors().contains(wifiIcon, true)) {
                    wifiIcon.remove();
                }
                wifiIcon = new CardImage(GameState.getWifiRegion(signalLevel));
                wifiIcon.setName("WifiIcon");
                wifiIcon.setPosition(viewportWidth - 100, 20);
                stage.addActor(wifiIcon);
            }
        }, 0f);
    }

    void enableStartButton() {
        // Deferred to a Timer task like the theme update it follows in render; it restores both
        // touchability and the button text.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                startGameButton.setTouchable(Touchable.enabled);
                startGameButton.setText(GameState.bundle.get("start_game"));
            }
        }, 0f);
    }

    int getTimerSeconds() {
        // Rounded slider value; with step 10 this is one of 10, 20, 30, 40 or 50.
        return Math.round(timerSlider.getValue());
    }

    /**
     * Restores white text and the "Slot N" placeholders before each poll, so a seat that was given
     * up goes back to looking free; isFree depends on these spaced placeholders.
     */
    void resetSlotLabels(){
        slot1Label.setColor(Color.WHITE);
        slot1Label.setText("Slot 1");
        slot2Label.setColor(Color.WHITE);
        slot2Label.setText("Slot 2");
        slot3Label.setColor(Color.WHITE);
        slot3Label.setText("Slot 3");
        slot4Label.setColor(Color.WHITE);
        slot4Label.setText("Slot 4");
    }

    void createTableButtons() {
        tableButtons = new ArrayList();
        // Five buttons titled "Table 1".."Table 5", named without the space ("Table1".."Table5")
        // to match the keys returned by getTables.
        int numTables = 5;
        for (int i = 1; i <= numTables; i++) {
            String tableName = "Table " + i;
            TextButton button = new TextButton(tableName, skin);
            button.setName(tableName.replace(" ", ""));
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // The code acts only when the touched actor's parent is a TextButton, such as
                    // a touch on the button's label; if the touched actor is the button itself,
                    // its parent is not a TextButton and nothing happens.
                    if (event.getTarget().getParent() instanceof TextButton) {
                        cancelTimers();

                        TextButton pressedButton = (TextButton) event.getTarget().getParent();
                        stage.clear();

                        leaveTableButton.setTouchable(Touchable.enabled);
                        leaveTableButton.setText(GameState.bundle.format("leave_table"));
                        showSlotPanel();
                        // Set before polling starts, because every poll reads selectedTable.
                        selectedTable = pressedButton.getName();
                        startTablePolling();
                        refreshWifiIcon();
                    }
                }
            });
            tableButtons.add(button);
        }
    }

    boolean isFree(Label label){
        boolean free = true;
        Object labelValue = label.getText();
        // A slot counts as free only when its text contains a space. The reset texts "Slot
        // 1".."Slot 4" contain one, while a nickname without spaces does not. The click handler
        // acts only when this returns true.
        if(!labelValue.toString().contains(" ")){
            free = false;
        }
        return free;
    }

    void startTablePolling(){
        // Runs at once, then every second, up to 9999 repeats, re-reading the seats each time.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                seatedAtTable = true;
                refreshSlots(selectedTable);
            }
        }, 0f, 1f, 9999);
    }

    @Override
    public void pause() {
    }

    Map mapSlotsToPlayers(Map eventData){
        HashMap players = new HashMap();
        // slotPlayers is replaced on each call, so it only holds slots from the latest eventData.
        slotPlayers = new HashMap();
        Players playerId=Players.Player1;
        // The player's own slot is passed to mapSlotToPlayer so each slot is mapped relative to
        // this player's seat. Keys other than Slot1..Slot4 are skipped.
        String seat = tableStore.getPlayerState("playerSlot");
        Iterator slotIt = eventData.entrySet().iterator();
        while (slotIt.hasNext()){
            Map.Entry slot = (Map.Entry) slotIt.next();

            switch((String)slot.getKey()){
                case "Slot1":
                    playerId = GameState.mapSlotToPlayer("Slot1", seat);
                    // Maps the seat's Players value to the slot's value from eventData, the
                    // seated-player entry for that slot.
                    players.put(playerId,slot.getValue());
                    slotPlayers.put("Slot1",playerId);
                    break;
                case "Slot2":
                    playerId = GameState.mapSlotToPlayer("Slot2", seat);
                    players.put(playerId,slot.getValue());
                    slotPlayers.put("Slot2",playerId);
                    break;
                case "Slot3":
                    playerId = GameState.mapSlotToPlayer("Slot3", seat);
                    players.put(playerId,slot.getValue());
                    slotPlayers.put("Slot3",playerId);
                    break;
                case "Slot4":
                    playerId = GameState.mapSlotToPlayer("Slot4", seat);
                    players.put(playerId,slot.getValue());
                    slotPlayers.put("Slot4",playerId);
                    break;
                default:
            }
        }
        return players;
    }

    void dropStalePlayers(){
        game.onlineSession.dropStalePlayers();
    }

    @Override
    public void render(float delta) {

        // The input processor and back-key capture are set on the first frame this screen renders,
        // not when it is built.
        if (!inputInitialized) {
            inputInitialized = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        // Clears to opaque black before the stage draws.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();

        batch.setProjectionMatrix(camera.combined);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        // Rebuilds the signed-in layout after sign-in: buttons are shown, the stage is cleared,
        // and the menu is laid out again.
        if(returnToMenuPending){
            returnToMenuPending = false;
            updateButtonVisibility(true);
            stage.clear();
            rebuildTable(false);
            registerPlayer();
            // The player is registered before the stale players are dropped from the online
            // list.
            dropStalePlayers();
        }
        if(disconnectDialogPending){
            // The flag is reset before the dialog is shown, so the dialog opens once for each time
            // the flag is set.
            disconnectDialogPending = false;
            showDisconnectDialog();
        }
        if(themeUpdatePending){
            themeUpdatePending = false;
            // Themes are applied before the start button is re-enabled; both tasks are queued with
            // zero delay.
            updatePlayerThemes(pendingThemes);
            enableStartButton();
        }
    }

    @Override
    public void resize(int width, int height) {
        // The FitViewport keeps the 600 by 384 or 1125 by 720 aspect ratio; the camera is centred
        // again for the new size.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);

    }

    @Override
    public void resume() {

    }

    void refreshSlots(String table){
        resetSlotLabels();

        // Map keyed "Slot1".."Slot4", each value a map with at least a "Nickname" entry.
        Map tables = tableStore.getSeatedPlayers(table);
        // Stays true unless colorOwnSlot finds this player's own seat among the entries.
        boolean ownSeatMissing = true;
        //redraw slot panel
        Iterator it = tables.entrySet().iterator();
        while (it.hasNext()){
            HashMap.Entry pairs = (HashMap.Entry)it.next();
            switch((String)pairs.getKey()){
                case "Slot1":
                    slot1Label.setText(String.valueOf(((Map)pairs.getValue()).get("Nickname")));
                    ownSeatMissing = colorOwnSlot("Slot1",slot1Label, ownSeatMissing);
                    break;
                case "Slot2":
                    slot2Label.setText(String.valueOf(((Map)pairs.getValue()).get("Nickname")));
                    ownSeatMissing = colorOwnSlot("Slot2",slot2Label, ownSeatMissing);
                    break;
                case "Slot3":
                    slot3Label.setText(String.valueOf(((Map)pairs.getValue()).get("Nickname")));
                    ownSeatMissing = colorOwnSlot("Slot3",slot3Label, ownSeatMissing);
                    break;
                case "Slot4":
                    slot4Label.setText(String.valueOf(((Map)pairs.getValue()).get("Nickname")));
                    ownSeatMissing = colorOwnSlot("Slot4",slot4Label,ownSeatMissing);
                    break;
                default:
            }

        }
        //start the game once all four seats are taken and the player is seated
        if(tables.size()==4 && !ownSeatMissing) {
            // Clearing the timers stops this polling task, so the start sequence runs only once.
            GameState.clearTimers();
            leaveTableButton.setTouchable(Touchable.disabled);
            leaveTableButton.setText(GameState.bundle.format("starting_game"));
            //the player in the first slot registers the table
            if(tableStore.getPlayerState("playerSlot").equals("Slot1")){
                tableStore.clearActionType(table);
            }
            // Earlier listeners are removed before the match listener for this table is added.
            tableStore.removeListeners();
            tableStore.listenToMatches(table);
            //start the game after a delay
            scheduleGameStart(tables);
        }

    }

    @Override
    public void show() {

    }

    /**
     * This device takes Player1, the room's other participants take Player2 to Player4 in the room's
     * order, and the CPU plays the seats left. Each seat's nickname also goes on its slot label,
     * where collectNicknames reads it.
     */
    void fillPlayerMap(){
        playerMap = new HashMap();
        ArrayList participants = gmsClient.getParticipants();
        // Indexed by Players ordinal, so ordinal 0 (Player1, this device) writes to slot4Label,
        // the bottom seat, and ordinals 1 to 3 write to slot1Label, slot2Label and slot3Label.
        Label[] seatLabels = new Label[]{slot4Label, slot1Label, slot2Label, slot3Label};
        for (Players seat : Players.values()) {
            GmsDevice device = new GmsDevice();
            device.player = seat;
            device.cardThemeName = GameState.getCardTheme();
            if (seat.equals(Players.Player1)) {
                device.id = gmsClient.getPlayerId();
                device.name = gmsClient.getAccountName();
                device.nickname = device.name;
            } else if (seat.ordinal() <= participants.size()) {
                device.id = (String) participants.get(seat.ordinal() - 1);
                device.name = device.id;
                device.nickname = device.id;
            } else {
                device.id = seat.toString();
                // CPU seats get their seat name as id and leave name unset.
                device.nickname = PlayerType.CPU.toString();
            }
            seatLabels[seat.ordinal()].setText(device.nickname);
            playerMap.put(seat, device);
        }
    }

    void collectNicknames(){
        HashMap nickMap = new HashMap();
        // Uses the same seat-to-label mapping as fillPlayerMap, so each seat gets back the
        // nickname it wrote.
        nickMap.put(Players.Player1, slot4Label.getText().toString());
        nickMap.put(Players.Player2, slot1Label.getText().toString());
        nickMap.put(Players.Player3, slot2Label.getText().toString());
        nickMap.put(Players.Player4, slot3Label.getText().toString());
        nicknameMap = nickMap;
    }

    public void cancelLeave(){
        // Goes back to the signed-out layout and stops all Timer tasks; the disconnect dialog's OK
        // button calls it.
        stage.clear();
        updateButtonVisibility(false);
        rebuildTable(true);
        cancelTimers();
    }

    public void leaveTable(){
        // Shows the signed-in menu again after stopping polling; the seat itself is not freed
        // here.
        cancelTimers();
        stage.clear();
        updateButtonVisibility(true);
        rebuildTable(false);
    }

    void trackScreenAccess(String screenName){
        // Every menu event uses the MenuAccess category, the GMS username and the screen name
        // given.
        HashMap evtOptions = new HashMap();
        evtOptions.put("username", GameState.getGmsUsername());
        evtOptions.put("category", AnalyticCategory.MenuAccess.toString());
        evtOptions.put("screenName", screenName);
        game.trackAnalytics(evtOptions);
    }

    void showDisconnectDialog(){
        Dialog dialog = new Dialog("", skin, "dialog") {
            public float getPrefWidth() {
                if(GameState.useGlassySkin){
                    // Fixed width of 720 on the glassy skin; other skins use the dialog's
                    // preferred width.
                    return 720;
                }
                // force dialog width
                return super.getPrefWidth();
            }

            public void result(Object object) {
                // result gets the object passed to dialog.button; only OK passes TRUE.
                if(object.equals(Boolean.TRUE)){
                    cancelLeave();
                }
            }
        };

        Label.LabelStyle textStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        if(GameState.useGlassySkin) {
            BitmapFont font = skin.getFont("font-big");
            // Scaling changes the BitmapFont that the skin returns as "font-big", so the new scale
            // stays on that font for all its later uses.
            font.getData().setScale(0.4f);
            textStyle.fontColor = Color.BLACK;
            textStyle.font=font;
            dialog.toFront();
        }
        dialog.text(GameState.bundle.format("player_disconnect"), textStyle);

        dialog.button(GameState.bundle.get("ok"), true); //sends "true" when the OK button is clicked

        dialog.setName("EndGameDialog");
        dialog.show(stage);
    }

    boolean colorOwnSlot(String currentSlot, Label source, boolean ownSeatMissing){
        // Marks a slot when it is the stored playerSlot and PlayerSeated is the string "true"; the
        // player's own seat is drawn in firebrick.
        if(currentSlot.equals(tableStore.getPlayerState("playerSlot")) && tableStore.getPlayerState("PlayerSeated").equals(Boolean.TRUE.toString())){
            // Once false, the flag stays false for the rest of the poll, since this only ever
            // clears it.
            if (ownSeatMissing) ownSeatMissing = false;
            source.setColor(Color.FIREBRICK);
        }
        return ownSeatMissing;
    }

    void updateTableCounts(){
        Map tables = tableStore.getTables();
        Iterator it = tableButtons.iterator();
        while (it.hasNext()){
            TextButton button = (TextButton)it.next();
            Map tableSlots = (Map)tables.get(button.getName());
            // The first seven characters keep "Table N" and drop the earlier count, so titles
            // don't grow on each refresh; this works while table numbers have one digit, as with
            // the five tables here.
            String tableTitle = button.getText().toString().substring(0,7);
            // Example: three entries for Table2 give "Table 2 (3 / 4)". The map comes from
            // getTables keyed by the button name without a space, such as "Table2".
            String title = String.format("%s (%s / 4)",tableTitle,tableSlots.size());
            button.setText(title);
        }
    }
}
