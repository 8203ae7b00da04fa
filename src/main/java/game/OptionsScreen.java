/*
 * Shows an options screen whose controls are seeded from the values GameState reads back from
 * storage, and writes changes to Preferences. Sound, vibration and connection mode are saved as
 * soon as they change, and notifications go through GameState. Card size, card face style, theme
 * and, in Bluetooth mode, the timer are saved only when BACK is pressed. BACK also reloads the
 * card regions and returns to the menu screen. In compact (key navigation) mode the stage's
 * keyDown moves a gold highlight over rows 1 to 3 and changes values with the D-pad, sharing
 * selectedRow with highlightSelectedRow. The preview actors' names hold the chosen card style and
 * theme until they are saved.
 */
package game;

import app.ixteria.com.objects.Enums;

import cards.CardUtils;
import app.ixteria.ai.GameState;
import cards.ui.CardImage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.HashMap;
import java.util.Locale;

public class OptionsScreen implements Screen {

    boolean resumeFlag = false;
    /**
     * Set on the first render so this screen's stage takes input only once it is actually drawn.
     */
    boolean inputInitialized = false;
    /**
     * True when at least one transport (Wi-Fi Direct or Bluetooth) is available; buildLayout shows
     * the connection row only then.
     */
    boolean connectionRowVisible;
    boolean compactMode;

    float rowHeight = 40;
    float rowWidth = 200;

    /**
     * Theme numbers run from 1 to GameState.themeRegions.size(); nextTheme and previousTheme wrap
     * within that range.
     */
    int themeIndex;
    /**
     * Compact-mode cursor: 1 is the timer row, 2 the sound row and 3 the card size row.
     */
    int selectedRow;

    float cardSizeStep;
    float timerStep;
    float cardSizeLimit;
    float timerLimit;

    /**
     * Decides whether buildLayout adds the timer row; true for Bluetooth mode, false once Wi-Fi
     * Direct is chosen.
     */
    Boolean timerRowVisible;
    HashMap analyticsParams;
    GameApp gameApp;
    Camera camera;
    Viewport viewport;
    SpriteBatch batch;
    Skin skin;
    Preferences prefs;
    Stage stage;
    CheckBox soundCheck;
    CheckBox vibratorCheck;
    CheckBox notificationCheck;
    SelectBox connectionSelect;
    Label connectionLabel;
    Label timerLabel;
    Texture oldAceTexture;
    Texture newAceTexture;
    CardImage cardPreview;
    Label cardSizeLabel;
    Slider cardSizeSlider;
    Label timerValueLabel;
    Slider timerSlider;
    Label themeLabel;
    CardImage themePreview;
    Table optionsTable;

    public OptionsScreen(GameApp game) {
        timerRowVisible = true;
        themeIndex = 0;
        connectionRowVisible = true;
        compactMode = false;
        selectedRow = 1;
        cardSizeStep = 1;
        timerStep = 10;
        cardSizeLimit = 2;
        timerLimit = 50;
        gameApp = game;
        camera = new OrthographicCamera();
        // Lays out in a fixed 600 by 384 world that FitViewport scales to the window, keeping the
        // aspect ratio.
        viewport = new FitViewport(600, 384, camera);
        viewport.apply();
        // Centering the camera on half the viewport puts world (0,0) at the bottom-left corner,
        // where the stage's table is laid out.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        batch = new SpriteBatch();
        skin = GameState.getSkin();
        prefs = GameState.initPreferences();
        // Key navigation switches on compact mode, which both trims the layout and turns on the
        // D-pad handling in keyDown.
        compactMode = game.connectionHandler.usesKeyNavigation();
        stage = new Stage(viewport) {
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    // The timer is written only while Bluetooth mode is stored; in Wi-Fi Direct
                    // mode the slider value is not saved.
                    if (GameState.isBluetoothEnabled())
                        saveTimerSetting();
                    // The slider value is rounded to a whole-number string, e.g. 1.0 becomes "1",
                    // the form parsed back when the screen is next built.
                    saveCardSize(String.valueOf(Math.round(cardSizeSlider.getValue())));
                    saveThemeName();
                    saveCardStyle();
                    // Card regions are reloaded after the card size, theme and style are written,
                    // so the reload reads the new values.
                    CardUtils.reloadRegions();
                    MenuScreen screen = game.menuScreen;
                    // The menu screen's flags are set before setScreen, so they are already in
                    // place when the switch happens.
                    screen.initialized = false;
                    screen.hasSavedGame = resumeFlag;
                    // The next new game is built again, with the new card size and faces.
                    screen.resumeRequested = true;
                    game.setScreen(screen);
                    reportAnalytics();
                }
                if (compactMode) {
                    switch (keyCode) {
                        case Input.Keys.UP:
                            selectedRow--;
                            highlightSelectedRow(true);
                            break;
                        case Input.Keys.DOWN:
                            selectedRow++;
                            highlightSelectedRow(false);
                            break;
                        // LEFT toggles the face style between old and new aces, the same way a
                        // horizontal fling on the preview does.
                        case Input.Keys.DPAD_LEFT:
                            TextureRegion region;
                            if (cardPreview.getName().equals("old_ace")) {
                                region = new TextureRegion(newAceTexture);
                                cardPreview.setName("new_ace");
                            } else {
                                region = new TextureRegion(oldAceTexture);
                                cardPreview.setName("old_ace");
                            }
                            cardPreview.region = region;
                            break;
                        // RIGHT only moves forward through the themes, wrapping from the last back
                        // to 1.
                        case Input.Keys.DPAD_RIGHT:
                            themePreview.region = nextTheme();
                            break;
                        case Input.Keys.DPAD_CENTER:
                            switch (selectedRow) {
                                case 3:
                                    // The card size goes up by cardSizeStep until it reaches
                                    // cardSizeLimit, then wraps, giving 0, 1, 2, 0. The range
                                    // matches the slider's 0..2 bounds.
                                    if (cardSizeSlider.getValue() < cardSizeLimit)
                                        cardSizeSlider.setValue(cardSizeSlider.getValue() + cardSizeStep);
                                    else
                                        cardSizeSlider.setValue(0);
                                    updateCardScale(Math.round(cardSizeSlider.getValue()));
                                    break;
                                case 2:
                                    soundCheck.setChecked(!soundCheck.isChecked());
                                    saveSoundEnabled(soundCheck.isChecked());
                                    break;
                                case 1:
                                    // The timer goes up by timerStep until it reaches
                                    // timerLimit, giving 0, 10, 20 ... 50, then 0. The range
                                    // matches the timer slider's 0..50 range and step of 10.
                                    if (timerSlider.getValue() < timerLimit)
                                        timerSlider.setValue(timerSlider.getValue() + timerStep);
                                    else
                                        timerSlider.setValue(0);
                                    updateTimerLabel(Math.round(timerSlider.getValue()));
                                    break;
                            }
                            break;
                    }
                }
                // Every key, BACK included, is still passed to the stage's normal handling, so
                // focused widgets also receive it.
                return super.keyDown(keyCode);
            }
        };
        // Labels always come from the English (US) bundle, whatever the device locale.
        GameState.loadBundle(new Locale("en", "US", ""));
        soundCheck = new CheckBox(GameState.bundle.get("enable_sound"), skin);
        vibratorCheck = new CheckBox(GameState.bundle.get("enable_vibrator"), skin);
        notificationCheck = new CheckBox(GameState.bundle.get("enable_notification"), skin);
        if (GameState.isSoundEnabled())
            soundCheck.setChecked(true);
        else
            soundCheck.setChecked(false);
        if (GameState.isVibratorEnabled())
            vibratorCheck.setChecked(true);
        else
            vibratorCheck.setChecked(false);
        if (GameState.isNotificationAllowed())
            notificationCheck.setChecked(true);
        else
            notificationCheck.setChecked(false);
        // Button adds its own click handling in its constructor, so by the time this listener
        // runs, isChecked already holds the toggled state.
        soundCheck.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                saveSoundEnabled(soundCheck.isChecked());
            }
        });
        vibratorCheck.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                saveVibrationEnabled(vibratorCheck.isChecked());
            }
        });
        notificationCheck.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                setNotificationEnabled(notificationCheck.isChecked());
            }
        });
        boolean wifiP2PAvailable = game.connectionHandler.isWifiDirectAvailable();
        boolean bluetoothAvailable = game.bluetoothController.isBluetoothAvailable();
        // Only the available transports are listed, Wi-Fi Direct first. With neither available,
        // the list is empty and the row is hidden.
        connectionRowVisible = wifiP2PAvailable || bluetoothAvailable;
        Array items = new Array();
        String bluetoothOption = GameState.bundle.get("bluetooth");
        String wifiOption = GameState.bundle.get("wifi_direct");
        if (wifiP2PAvailable)
            items.add(wifiOption);
        if (bluetoothAvailable)
            items.add(bluetoothOption);
        connectionSelect = new SelectBox(skin);
        connectionSelect.setItems(items);
        // The stored mode is preselected only if it is offered. If stored Bluetooth is not
        // available, or Wi-Fi Direct is stored but missing, timerRowVisible keeps its initial
        // true.
        if (GameState.isBluetoothEnabled()) {
            if (items.contains(bluetoothOption, false)) {
                connectionSelect.setSelected(bluetoothOption);
                timerRowVisible = true;
            }
        } else if (items.contains(wifiOption, false)) {
            connectionSelect.setSelected(wifiOption);
            timerRowVisible = false;
        }
        connectionSelect.addListener(new ChangeListener() {
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // The mode is decided by comparing the selected text with the bundle's "bluetooth"
                // entry, so any other item, including Wi-Fi Direct, saves false.
                setConnectionMode(connectionSelect.getSelected().toString().equals(GameState.bundle.get("bluetooth")));
            }
        });
        connectionLabel = new Label(GameState.bundle.get("default_connection"), skin);
        connectionLabel.setWrap(true);
        timerLabel = new Label(GameState.bundle.get("timer_input"), skin);
        String currentCardStyle;
        // A stored "1" means the old ace style, and any other value the new one; saveCardStyle
        // writes the same encoding.
        if (GameState.getCardOld().equals("1"))
            currentCardStyle = "old_ace.png";
        else
            currentCardStyle = "new_ace.png";
        oldAceTexture = new Texture(Gdx.files.internal("old_ace.png"));
        oldAceTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        newAceTexture = new Texture(Gdx.files.internal("new_ace.png"));
        newAceTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        TextureRegion previewRegion = new TextureRegion(currentCardStyle.equals("old_ace.png") ? oldAceTexture : newAceTexture);
        cardPreview = new CardImage(previewRegion);
        // The name becomes "old_ace" or "new_ace", the state the toggles flip and saveCardStyle
        // reads.
        cardPreview.setName(currentCardStyle.replace(".png", ""));
        cardPreview.addListener(new ActorGestureListener() {
            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                // Any nonzero horizontal speed toggles the style in either direction; a purely
                // vertical fling has velocityX 0 and changes nothing.
                if (velocityX < 0 || velocityX > 0) {
                    TextureRegion region;
                    if (cardPreview.getName().equals("old_ace")) {
                        region = new TextureRegion(newAceTexture);
                        cardPreview.setName("new_ace");
                    } else {
                        region = new TextureRegion(oldAceTexture);
                        cardPreview.setName("old_ace");
                    }
                    cardPreview.region = region;
                }
            }
        });
        cardSizeLabel = new Label("", skin);
        // The stored size must be a numeric string, or parseInt throws NumberFormatException while
        // the screen is being built.
        int cardSize = Math.round(Integer.parseInt(GameState.getCardSize()));
        String timerValue = GameState.getBtTimer();
        // Range 0 to 2 with a step of 1 matches the three cases in cardSizeText and
        // updateCardScale.
        cardSizeSlider = new Slider(0, 2, 1, false, skin);
        cardSizeSlider.setName("screenSlider");
        cardSizeSlider.setValue(cardSize);
        int timerSliderValue = Math.round(Integer.parseInt(timerValue));
        timerValueLabel = new Label("", skin);
        // Range 0 to 50 with a step of 10 gives off, 10, 20, 30, 40 or 50 seconds.
        timerSlider = new Slider(0, 50, 10, false, skin);
        timerSlider.setName("timerSlider");
        timerSlider.setValue(timerSliderValue);
        // Zero is shown as the bundle's "off" text; other values as "N sec", matching
        // updateTimerLabel.
        if (timerValue.equals("0"))
            timerValueLabel.setText(GameState.bundle.get("off"));
        else
            timerValueLabel.setText(timerValue.concat(" sec"));
        cardSizeSlider.addListener(new ChangeListener() {
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                updateCardScale(Math.round(cardSizeSlider.getValue()));
            }
        });
        timerSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                updateTimerLabel(Math.round(timerSlider.getValue()));
            }
        });
        themeLabel = new Label(GameState.bundle.get("change_theme"), skin);
        themePreview = new CardImage(new TextureRegion(GameState.getCurrentThemeRegion()));
        themePreview.setName("theme_" + GameState.getCardTheme());
        // themeIndex starts at the stored theme, so the first swipe or key press moves on from
        // the theme being shown.
        themeIndex = Integer.parseInt(GameState.getCardTheme());
        themePreview.addListener(new ActorGestureListener() {
            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                // Fling left goes to the previous theme and fling right to the next; a zero
                // horizontal speed leaves the theme alone.
                if (velocityX < 0)
                    themePreview.region = previousTheme();
                else if (velocityX > 0)
                    themePreview.region = nextTheme();
            }
        });
        // The size label text and preview scales are set before the first layout, so the table
        // measures them already scaled.
        updateCardScale(cardSize);
        buildLayout();
        if (compactMode) {
            connectionLabel.setVisible(false);
            connectionSelect.setVisible(false);
            notificationCheck.setVisible(false);
            vibratorCheck.setVisible(false);
            // In compact mode the layout already leaves out the connection, timer, vibrator and
            // notification rows. Hiding the actors as well keeps them from showing if the table is
            // rebuilt. Row 1 is highlighted as the starting row.
            highlightSelectedRow(false);
        }
    }

    /**
     * Rebuilds the whole options table from the current visibility flags, reusing the existing
     * widget instances. Called once from the constructor and again from setConnectionMode.
     */
    public void buildLayout() {
        // The previous table is removed so that only one table is ever attached to the stage.
        if (stage.getActors().contains(optionsTable, true))
            stage.clear();
        optionsTable = new Table(skin);
        optionsTable.setName("tblPref");
        optionsTable.setFillParent(true);
        // Rows have two columns (label and control); the checkbox rows use colspan(2) to span
        // both.
        if (connectionRowVisible && !compactMode) {
            optionsTable.add(connectionLabel).width(rowWidth).height(rowHeight);
            optionsTable.add(connectionSelect).width(rowWidth).height(rowHeight).padBottom(10).row();
        }
        if (timerRowVisible && !compactMode) {
            optionsTable.add(timerLabel).width(rowWidth).height(rowHeight);
            Table nestedTable = new Table(skin);
            nestedTable.add(timerSlider).padRight(5f);
            nestedTable.add(timerValueLabel).width(50f);
            optionsTable.add(nestedTable).row();
        }
        soundCheck.align(Align.left);
        vibratorCheck.align(Align.left);
        notificationCheck.align(Align.left);
        optionsTable.add(soundCheck).width(rowWidth).height(rowHeight).colspan(2).left();
        if (!compactMode) {
            optionsTable.row();
            optionsTable.add(vibratorCheck).width(rowWidth).height(rowHeight).colspan(2).left();
            optionsTable.row();
            optionsTable.add(notificationCheck).width(rowWidth).height(rowHeight).colspan(2).left();
        }
        optionsTable.row();
        optionsTable.add(cardSizeLabel);
        // Compact mode adds padding around the size slider cell, spacing it from its label.
        Cell sliderCell = optionsTable.add(cardSizeSlider);
        if (compactMode)
            sliderCell.pad(10);
        optionsTable.row();
        optionsTable.add(cardPreview);
        optionsTable.add(themePreview);
        stage.addActor(optionsTable);
    }

    /**
     * Moves forward one theme and wraps past the end, e.g. with 4 regions, 4 becomes 5, which is
     * greater than 4, so 1. The preview name is updated to match, and saveThemeName later reads
     * it.
     */
    TextureRegion nextTheme() {
        themeIndex++;
        if (themeIndex > GameState.themeRegions.size())
            themeIndex = 1;
        themePreview.setName("theme_" + String.valueOf(themeIndex));
        return GameState.getThemeRegion(String.valueOf(themeIndex));
    }

    /**
     * Moves back one theme and wraps below 1, e.g. 1 becomes 0, which becomes themeRegions.size().
     */
    TextureRegion previousTheme() {
        themeIndex--;
        if (themeIndex < 1)
            themeIndex = GameState.themeRegions.size();
        themePreview.setName("theme_" + String.valueOf(themeIndex));
        return GameState.getThemeRegion(String.valueOf(themeIndex));
    }

    /**
     * Builds "card size - small/medium/large" from the bundle; an index outside 0 to 2 leaves the
     * size part empty.
     */
    public String cardSizeText(int index) {
        String sizeLabel = "";
        switch (index) {
            case 0:
                sizeLabel = GameState.bundle.get("small");
                break;
            case 1:
                sizeLabel = GameState.bundle.get("medium");
                break;
            case 2:
                sizeLabel = GameState.bundle.get("large");
                break;
        }
        return GameState.bundle.get("card_size") + " - " + sizeLabel;
    }

    @Override
    public void show() {
    }

    @Override
    public void render(float delta) {
        if (!inputInitialized) {
            inputInitialized = true;
            Gdx.input.setInputProcessor(stage);
            // Catching BACK sends it to the stage's keyDown, where it saves settings and returns
            // to the menu.
            Gdx.input.setCatchBackKey(true);
        }
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The camera is recentered after the viewport update because the update resets the
        // camera's viewport size.
        viewport.update(width, height);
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

    /**
     * The two ace textures are created here with new Texture, so this screen releases them along
     * with its batch and stage.
     */
    @Override
    public void dispose() {
        oldAceTexture.dispose();
        newAceTexture.dispose();
        batch.dispose();
        stage.dispose();
    }

    /**
     * Whites out every label highlightSelectedRow can turn gold, so at most one row is gold
     * afterwards.
     */
    void resetLabelColors() {
        timerValueLabel.setColor(Color.WHITE);
        timerLabel.setColor(Color.WHITE);
        soundCheck.getLabel().setColor(Color.WHITE);
        cardSizeLabel.setColor(Color.WHITE);
    }

    /**
     * Clamps selectedRow to 1 to 3; when a clamp happens it returns without recoloring, so
     * pressing DOWN on row 3 sets 4, then back to 3, and row 3 stays gold.
     */
    void highlightSelectedRow(boolean isUpKey) {
        if (selectedRow > 3) {
            selectedRow = 3;
            return;
        }
        if (selectedRow <= 0) {
            selectedRow = 1;
            return;
        }
        resetLabelColors();
        switch (selectedRow) {             // selectedRow 1 is the timerSlider selector
            case 4:
                if (isUpKey) {
                    selectedRow = 4;
                    highlightSelectedRow(true);
                } else {
                    selectedRow = 6;
                    highlightSelectedRow(false);
                }
                break;
            case 3:
                cardSizeLabel.setColor(Color.GOLD);
                break;
            case 2:
                soundCheck.getLabel().setColor(Color.GOLD);
                break;
            case 1:
                timerValueLabel.setColor(Color.GOLD);
                timerLabel.setColor(Color.GOLD);
                break;
        }
    }

    /**
     * A fresh map with category Options is built on each call and handed to the app's analytics
     * tracking.
     */
    void reportAnalytics() {
        analyticsParams = new HashMap();
        analyticsParams.put("category", Enums.AnalyticCategory.Options.toString());
        gameApp.trackAnalytics(analyticsParams);
    }

    /**
     * Converts the preview's name back to the stored flag: "old_ace" becomes "1", anything else
     * "0".
     */
    public void saveCardStyle() {
        String value;
        if (cardPreview.getName().equals("old_ace"))
            value = "1";
        else
            value = "0";
        prefs.putString(GameState.cardOldKey, value);
        prefs.flush();
    }

    /**
     * Each save method flushes straight away, so a value is persisted even if no later save runs.
     */
    public void saveCardSize(String value) {
        prefs.putString(GameState.cardSizeKey, value);
        prefs.flush();
    }

    public void saveThemeName() {
        // Strips the prefix from the preview's name, e.g. "theme_3" is stored as "3", the form
        // parsed into themeIndex.
        prefs.putString(GameState.cardThemeKey, themePreview.getName().replace("theme_", ""));
        prefs.flush();
    }

    public void saveTimerSetting() {
        String value = String.valueOf(Math.round(timerSlider.getValue()));
        prefs.putString(GameState.btTimerKey, value);
        prefs.flush();
    }

    /**
     * Maps size 0, 1 and 2 to scales 0.75, 0.875 and 1 for both previews; other values change only
     * the label.
     */
    void updateCardScale(int value) {
        cardSizeLabel.setText(cardSizeText(value));
        switch (value) {
            case 0:
                cardPreview.setScale(0.75f);
                themePreview.setScale(0.75f);
                break;
            case 1:
                cardPreview.setScale(0.875f);
                themePreview.setScale(0.875f);
                break;
            case 2:
                cardPreview.setScale(1f);
                themePreview.setScale(1f);
        }
    }

    void updateTimerLabel(int value) {
        if (value == 0)
            timerValueLabel.setText(GameState.bundle.get("off"));
        else
            timerValueLabel.setText(String.valueOf(value).concat(" sec"));
    }

    /**
     * Saves the mode, then rebuilds the table so the timer row appears for Bluetooth and
     * disappears for Wi-Fi Direct at once.
     */
    public void setConnectionMode(boolean isBluetooth) {
        prefs.putBoolean(GameState.bluetoothKey, isBluetooth);
        prefs.flush();
        timerRowVisible = isBluetooth;
        buildLayout();
    }

    /**
     * Unlike the other settings, notification permission is stored through GameState rather than
     * written to prefs here.
     */
    public void setNotificationEnabled(boolean isEnabled) {
        GameState.setNotificationAllowed(isEnabled);
    }

    public void saveSoundEnabled(boolean isEnabled) {
        prefs.putBoolean(GameState.soundKey, isEnabled);
        prefs.flush();
    }

    public void saveVibrationEnabled(boolean isEnabled) {
        prefs.putBoolean(GameState.vibratorKey, isEnabled);
        prefs.flush();
    }
}
