/*
 * Shows the main menu: a scene2d Stage holds a Table of buttons whose click listeners move the
 * GameApp to another screen and report the move through trackScreen. Which buttons appear depends
 * on hasSavedGame, the connection and Bluetooth state, and keyboard mode. layoutButtons gives
 * fixed-size cells and layoutFocusedButtons is used for the glassy skin. In keyboard mode
 * selectedIndex plus a text prefix on one button act as focus, and DPAD_CENTER fires touchUp on
 * the button whose text holds the prefix. The first render does the one-time setup, and exitMenu
 * tears the menu down before leaving the app.
 */
package game;

import app.ixteria.ai.GameState;

import app.ixteria.com.objects.Enums;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.HashMap;
import java.util.Locale;

public class MenuScreen implements Screen {

    GameApp game;
    GameApp.ConnectionHandler connection;
    GameApp.BluetoothController bluetooth;
    /**
     * A new map is built per trackScreen call, because the Timer task in trackAnalytics reads it
     * later.
     */
    HashMap analyticsParams;

    // Debugging
    boolean debugMode = false;

    // Viewport
    int viewHeight = 384;
    /**
     * Default 600 by 384 view, replaced by 1125 by 720 in the constructor for any non-custom
     * resolution.
     */
    int viewWidth = 600;
    float buttonWidth = 200;
    float buttonHeight = 40;

    /**
     * While false, the next render installs the stage as input processor and lays out the buttons
     * again.
     */
    public boolean initialized = false;
    Camera camera;
    Viewport viewport;
    SpriteBatch batch;

    // GUI UI
    Skin skin;
    Table table;
    TextButton startButton;
    TextButton continueButton;
    TextButton localButton;
    TextButton onlineButton;
    TextButton optionsButton;
    TextButton exitButton;
    TextButton deleteLogButton;
    Label versionLabel;
    Stage stage;

    // Game Progress
    public boolean hasSavedGame = false;
    /**
     * resumeRequested becomes true on the first start click, so later clicks rebuild the
     * single-play screen; hasSavedGame above is read by the first render and then cleared.
     */
    public boolean resumeRequested = false;

    // Keyboard Navigation
    int selectedIndex = 1;
    /**
     * selectedIndex is 1-based and stays in 1..4 when the continue button is shown, 1..3
     * otherwise; the selected button is whichever one has this prefix in its text.
     */
    String selectorPrefix = GameState.promptPrefix;
    boolean keyboardEnabled = false;

    public MenuScreen(GameApp game) {

        this.game = game;
        this.connection = game.connectionHandler;
        this.bluetooth = game.bluetoothController;

        // Use a bigger viewport for non-custom resolutions
        if (!GameState.getScreenResolution().equals(Enums.ScreenResolution.Custom)) {

            // Sets a GameState static, which also makes this constructor and render choose
            // layoutFocusedButtons.
            GameState.useGlassySkin = true;
            viewHeight = 720;
            viewWidth = 1125;
        }

        camera = new OrthographicCamera();
        viewport = new FitViewport(viewWidth, viewHeight, camera);
        viewport.apply();
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        batch = new SpriteBatch();
        skin = GameState.getSkin();
        // Must load before the bundle.get calls below that label the buttons.
        GameState.loadBundle(new Locale("en", "US", ""));
        table = new Table(skin);
        table.setFillParent(true);

        // Start new game button
        startButton = new TextButton(GameState.bundle.get("start_new_game"), skin);

        // Continue last game button
        continueButton = new TextButton(GameState.bundle.get("continue_game"), skin);

        // Local multiplayer
        localButton = new TextButton(GameState.bundle.get("local_multiplayer_game"), skin);

        // Online multiplayer
        onlineButton = new TextButton(GameState.bundle.get("online_multiplayer_game"), skin);

        // Options button
        optionsButton = new TextButton(GameState.bundle.get("options"), skin);

        // Exit button
        exitButton = new TextButton(GameState.bundle.get("exit"), skin);

        // Delete log button
        deleteLogButton = new TextButton("Delete Log", skin);

        // Version label
        versionLabel = new Label("Satat v" + connection.getVersion(), skin);
        versionLabel.setAlignment(Align.right);

        startButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                GameScreen2 singlePlay = game.singlePlayScreen;
                // The flag is static, so resetting it applies to every GameScreen2 instance,
                // including one built just below.
                GameScreen2.inputInitialized = false;

                // A repeat start resets, disposes and replaces the single-play screen so the new
                // game begins fresh; the first start shows the screen built in create().
                if (resumeRequested) {

                    singlePlay.resetGame();
                    game.singlePlayScreen.dispose();
                    game.singlePlayScreen = null;
                    game.singlePlayScreen = new GameScreen2(game);
                    game.setScreen(game.singlePlayScreen);
                }
                else {

                    resumeRequested = true;
                    game.setScreen(singlePlay);
                }

                trackScreen(Enums.ScreenName.SinglePlay.toString());
            }
        });

        localButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                // When Bluetooth reports server mode, the lobby is recreated through initBluetooth
                // before it is shown.
                if (bluetooth.isServer()) {

                    game.initBluetooth();
                }

                // The Bluetooth lobby needs both an adapter and the Bluetooth setting; otherwise
                // the Wi-Fi lobby is shown with rendered cleared.
                if (bluetooth.hasBluetoothAdapter() && GameState.isBluetoothEnabled()) {

                    LobbyScreen bluetoothLobbyScreen = game.bluetoothLobbyScreen;
                    // buildUi rebuilds the lobby layout on every entry.
                    bluetoothLobbyScreen.inputInitialized = false;
                    bluetoothLobbyScreen.buildUi();
                    game.setScreen(game.bluetoothLobbyScreen);
                }
                else {

                    WifiLobbyScreen localScreen = game.wifiLobbyScreen;
                    localScreen.rendered = false;
                    game.setScreen(localScreen);
                }

                trackScreen(Enums.ScreenName.LocalPlay.toString());
            }
        });

        onlineButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                // Resetting this makes the table screen take input again, and cancelLeave
                // stops any earlier leave request that is still pending.
                game.tableScreen.inputInitialized = false;
                game.tableScreen.cancelLeave();
                game.setScreen(game.tableScreen);
                trackScreen(Enums.ScreenName.OnlinePlay.toString());
            }
        });

        continueButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                // Show last game
                game.singlePlayScreen.inputInitialized = false;
                // Shows the existing single-play screen unchanged; this path does not call
                // trackScreen.
                game.setScreen(game.singlePlayScreen);
            }
        });

        optionsButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                game.optionsScreen.inputInitialized = false;
                game.setScreen(game.optionsScreen);
                trackScreen(Enums.ScreenName.Option.toString());
            }
        });

        exitButton.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                super.touchUp(event, x, y, pointer, button);

                exitMenu();
            }
        });

        deleteLogButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {

                GameState.deleteLog();
            }
        });

        // Keyboard navigation follows connection.usesKeyNavigation(). It also hides the local and
        // online buttons, so the selection indexes only cover start, continue, options and exit.
        keyboardEnabled = connection.usesKeyNavigation();
        stage = new Stage(viewport) {

            @Override
            public boolean keyDown(int keyCode) {

                if (keyboardEnabled) {

                    switch (keyCode) {

                        // UP and DOWN change the index first and let moveSelection clamp it back
                        // into range.
                        case Input.Keys.UP:

                            selectedIndex--;
                            moveSelection(true);
                            break;

                        case Input.Keys.DOWN:

                            selectedIndex++;
                            moveSelection(false);
                            break;

                        // Keyboard mode has no focused actor, so the target is found by looking
                        // for the prefix in each button's text.
                        case Input.Keys.DPAD_CENTER:

                            // A synthetic touchUp, because every handler here overrides touchUp
                            // rather than clicked.
                            InputEvent touchUpEvent = new InputEvent();
                            touchUpEvent.setType(InputEvent.Type.touchUp);

                            if (startButton.getText().toString().contains(selectorPrefix)) {

                                startButton.fire(touchUpEvent);
                            }
                            else if (continueButton.getText().toString().contains(selectorPrefix)) {

                                continueButton.fire(touchUpEvent);
                            }
                            else if (optionsButton.getText().toString().contains(selectorPrefix)) {

                                optionsButton.fire(touchUpEvent);
                            }
                            else if (exitButton.getText().toString().contains(selectorPrefix)) {

                                exitButton.fire(touchUpEvent);
                            }
                            break;

                        // The back key leaves the app from the menu, as the exit button does.
                        case Input.Keys.BACK:

                            exitMenu();
                            break;
                    }
                }

                // The key still goes to the stage's own handling, whether or not keyboard mode is
                // on.
                return super.keyDown(keyCode);
            }
        };

        // hasSavedGame still has its field default here; the first render lays out again with the
        // value set by then.
        if (GameState.useGlassySkin) {

            layoutFocusedButtons(hasSavedGame);
        }
        else {

            layoutButtons(hasSavedGame);
        }
    }

    /**
     * Tears down the menu's resources and the single-play and options screens, then calls
     * connection.exitApp(). The order matters: the table store's listeners are removed before any
     * dispose. The menu cannot be used after this.
     */
    void exitMenu() {

        // The stage is emptied before the table store clean-up and before it is disposed.
        stage.clear();

        if (game.tableStore != null) {

            game.tableStore.removeListeners();
            game.tableStore.setPlayerInactive();
        }

        stage.dispose();
        skin.dispose();

        // Release resources
        batch.dispose();
        // The single-play screen releases its resources before it is disposed.
        game.singlePlayScreen.releaseResources();

        game.singlePlayScreen.dispose();
        game.optionsScreen.dispose();

        connection.exitApp();
    }

    /**
     * Every cell is 200 by 40. With no saved game, online, Wi-Fi Direct and no keyboard mode, the
     * rows are start, local, online, options, exit and version.
     */
    void layoutButtons(Boolean hasSavedGame) {

        // Clearing both first lets this run again without duplicating rows.
        stage.clear();
        table.clear();

        table.add(startButton).width(buttonWidth).height(buttonHeight);

        if (hasSavedGame) {

            table.row();
            table.add(continueButton).width(buttonWidth).height(buttonHeight);
        }

        // Local play is offered if the connection is online with Wi-Fi Direct available, or if the
        // device has a Bluetooth adapter.
        if ((connection.isOnline() && connection.isWifiDirectAvailable()) || bluetooth.hasBluetoothAdapter()) {

            // Local multiplayer is hidden when keyboard navigation is enabled
            if (!keyboardEnabled) {

                table.row();
                table.add(localButton).width(buttonWidth).height(buttonHeight);
            }
        }

        if (connection.isOnline()) {

            // Online multiplayer is hidden when keyboard navigation is enabled
            if (!keyboardEnabled) {

                table.row();
                table.add(onlineButton).width(buttonWidth).height(buttonHeight);
            }
        }

        table.row();
        table.add(optionsButton).width(buttonWidth).height(buttonHeight);
        table.row();
        table.add(exitButton).width(buttonWidth).height(buttonHeight);
        table.row();
        // The version label is always shown, under exit.
        table.add(versionLabel).width(buttonWidth).height(buttonHeight);

        if (debugMode) {

            table.row();
            table.add(deleteLogButton).width(buttonWidth).height(buttonHeight);
        }

        stage.addActor(table);
    }

    /**
     * Places the same rows as layoutButtons but without fixed cell sizes, and marks the selection
     * when keyboard mode is on.
     */
    void layoutFocusedButtons(Boolean hasSavedGame) {

        stage.clear();
        table.clear();

        table.add(startButton);

        if (hasSavedGame) {

            table.row();
            table.add(continueButton);
        }

        if ((connection.isOnline() && connection.isWifiDirectAvailable()) || bluetooth.hasBluetoothAdapter()) {

            // Local multiplayer is hidden when keyboard navigation is enabled
            if (!keyboardEnabled) {

                table.row();
                table.add(localButton);
            }
        }

        if (connection.isOnline()) {

            // Online multiplayer is hidden when keyboard navigation is enabled
            if (!keyboardEnabled) {

                table.row();
                table.add(onlineButton);
            }
        }

        table.row();
        table.add(optionsButton);
        table.row();
        table.add(exitButton);
        table.row();
        table.add(versionLabel);

        if (debugMode) {

            table.row();
            table.add(deleteLogButton);
        }

        stage.addActor(table);

        // Only this layout places the initial selection prefix.
        if (keyboardEnabled) {

            applySelectorPrefix();
        }
    }

    /**
     * Maps selectedIndex to a button: with continue shown 1 start, 2 continue, 3 options, 4 exit;
     * without it 1 start, 2 options, 3 exit.
     */
    void applySelectorPrefix() {

        // Clears every prefix first so that only one button carries it.
        resetButtonTexts();

        switch (selectedIndex) {

            case 1:

                startButton.setText(selectorPrefix + startButton.getText());
                break;
            case 2:

                // The selected entry depends on whether the continue button is shown
                if (continueButton.getStage() != null) {

                    continueButton.setText(selectorPrefix + continueButton.getText());
                }
                else {

                    optionsButton.setText(selectorPrefix + optionsButton.getText());
                }

                break;

            case 3:

                if (continueButton.getStage() != null) {

                    optionsButton.setText(selectorPrefix + optionsButton.getText());
                }
                else {

                    exitButton.setText(selectorPrefix + exitButton.getText());
                }

                break;

            case 4:

                exitButton.setText(selectorPrefix + exitButton.getText());
                break;
        }
    }

    /**
     * Called after UP or DOWN has changed selectedIndex; an out-of-range index is clamped and
     * returns early, so the prefix stays where it was.
     */
    void moveSelection(boolean reset) {

        // A stage means the continue button is in the current layout. For example, with it hidden
        // and exit selected at 3, DOWN gives 4, which is set back to 3.
        if (continueButton.getStage() != null && selectedIndex > 4) {

            selectedIndex = 4;
            return;
        }

        if (continueButton.getStage() == null && selectedIndex > 3) {

            selectedIndex = 3;
            return;
        }

        // UP from start gives 0, which is set back to 1 with no redraw.
        if (selectedIndex <= 0) {

            selectedIndex = 1;
            return;
        }

        resetButtonTexts();

        switch (selectedIndex) {

            case 1:

                startButton.setText(selectorPrefix + startButton.getText());
                break;
            case 2:

                // The selected entry depends on whether the continue button is shown
                if (continueButton.getStage() != null) {

                    continueButton.setText(selectorPrefix + continueButton.getText());
                }
                else {

                    optionsButton.setText(selectorPrefix + optionsButton.getText());
                }

                break;

            case 3:

                if (continueButton.getStage() != null) {

                    optionsButton.setText(selectorPrefix + optionsButton.getText());
                }
                else {

                    exitButton.setText(selectorPrefix + exitButton.getText());
                }

                break;

            case 4:

                exitButton.setText(selectorPrefix + exitButton.getText());
                break;
        }
    }

    /**
     * Restores all six texts from the bundle, which drops any selection prefix.
     */
    void resetButtonTexts() {

        startButton.setText(GameState.bundle.get("start_new_game"));
        continueButton.setText(GameState.bundle.get("continue_game"));
        localButton.setText(GameState.bundle.get("local_multiplayer_game"));
        onlineButton.setText(GameState.bundle.get("online_multiplayer_game"));
        optionsButton.setText(GameState.bundle.get("options"));
        exitButton.setText(GameState.bundle.get("exit"));
    }

    @Override
    public void show() {

        // The single-player screen stops the shared Timer when it is left; the other screens reached
        // from here schedule on it.
        Timer.instance().start();
    }

    @Override
    public void render(float delta) {

        if (!initialized) {

            initialized = true;
            // The stage gets input only here, on the first frame after initialized was cleared.
            Gdx.input.setInputProcessor(stage);
            // Catching back lets the BACK key reach the stage's keyDown instead of being left to
            // the system.
            Gdx.input.setCatchBackKey(true);

            if (GameState.useGlassySkin) {

                layoutFocusedButtons(hasSavedGame);
            }
            else {

                layoutButtons(hasSavedGame);
            }

            // The saved-game flag is passed to the options screen once and then cleared, so later
            // layouts omit the continue button.
            if (hasSavedGame) {

                game.optionsScreen.resumeFlag = true;
                hasSavedGame = false;
            }
        }

        // Clears to opaque black before the stage draws.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();

        batch.setProjectionMatrix(camera.combined);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {

        viewport.update(width, height);
        // Re-centres the camera on the viewport after the update.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {

    }

    void trackScreen(String screenName) {

        // Each visit is logged as a MenuAccess event carrying the username and the screen name.
        analyticsParams = new HashMap();
        analyticsParams.put("username", GameState.getGmsUsername());
        analyticsParams.put("category", Enums.AnalyticCategory.MenuAccess.toString());
        analyticsParams.put("screenName", screenName);
        game.trackAnalytics(analyticsParams);
    }
}
