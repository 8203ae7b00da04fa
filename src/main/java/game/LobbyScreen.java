/*
 * Runs a Bluetooth lobby where the player picks client or server mode, drags device names from a
 * list into slots, and then starts a connection handshake. In client mode, one paired device is
 * dropped into the server slot. Connect then asks the controller to connect to it and polls until
 * the link is up. In server mode, Refresh listens for clients and refills the list from connected
 * devices every 5 s. Names dropped into three seat slots map to Player2–Player4, empty seats
 * become CPU players, and Start polls a handshake that ends by handing a ChooseHighCard message to
 * the game screen. The slot labels' texts are the shared record of who sits where, with the
 * localized placeholder text meaning empty, and polling runs on the global libGDX Timer, which
 * cancelTimers clears.
 */
package game;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Enums;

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
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import app.ixteria.ai.GameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements the libGDX Screen lifecycle: render and resize drive the stage and camera, while
 * show, pause, resume and hide do nothing.
 */
public class LobbyScreen implements Screen {

    /**
     * World size of the FitViewport. Layout widths such as 250 for the list and 100 per slot are
     * in these units.
     */
    public static int VIEWPORT_HEIGHT = 384;
    public static int VIEWPORT_WIDTH = 600;
    /**
     * Lets render install the stage as input processor only on its first frame, since show is
     * empty.
     */
    boolean inputInitialized = false;
    ScrollPane.ScrollPaneStyle scrollStyle;
    Stage stage;
    Viewport viewport;
    Camera camera;
    SpriteBatch batch;
    /**
     * Holds device names as plain strings. It is the drag source, and it gets names back when they
     * are displaced from a slot or a drag ends outside any slot.
     */
    com.badlogic.gdx.scenes.scene2d.ui.List deviceList;
    TextButton startButton;
    TextButton testButton;
    TextButton connectButton;
    TextButton refreshButton;
    Skin skin;
    SelectBox modeSelect;
    Label nicknameLabel;
    Label selfLabel;
    Label btStatusLabel;
    TextField nicknameField;
    Label pairedLabel;
    Label selectedServerLabel;
    Label slot1Label;
    Label slot2Label;
    Label slot3Label;
    Label serverSlotLabel;
    Label.LabelStyle slotStyle;
    Label.LabelStyle greenStyle;
    Label.LabelStyle redStyle;
    Label.LabelStyle btStatusStyle;
    Label modeLabel;
    /**
     * Kept equal to modeIndex == 0 by the mode listener. It picks both the layout and the branch
     * taken in the refresh handler and in the handshake task.
     */
    boolean clientMode = true;
    GameApp game;
    GameApp.BluetoothController bluetooth;
    float buttonWidth = 100.0f;
    float buttonHeight = 40.0f;
    /**
     * One payload object reused by every drag from the list. Its object is overwritten at each
     * drag start.
     */
    DragAndDrop.Payload dragPayload;
    /**
     * The last mode index applied. The change listener compares against it, so an event that
     * leaves the index unchanged does nothing.
     */
    int modeIndex = 0;
    /**
     * Bonded devices from the controller, replaced on every pairedDeviceNames call. findDevice
     * matches its keys against a device name.
     */
    HashMap pairedDevices;
    /**
     * Seat to BtDevice, cleared and refilled by each assignPlayers call and sent as playerMap in
     * handshake messages.
     */
    HashMap playerDevices = new HashMap();
    /**
     * Seat to either an address or a nickname, depending on the assignPlayers flag. It stays null
     * until the first assignPlayers call.
     */
    HashMap playerNames;
    /**
     * Marks whether the handshake task has already sent its first message. It is reset by
     * scheduleHandshake, resetLobby and the final server step.
     */
    Boolean handshakeStarted = false;

    public LobbyScreen(final GameApp game) {

        this.game = game;
        bluetooth = game.bluetoothController;
        // Without a Bluetooth adapter, no UI is built and every widget field stays null. Only the
        // game and bluetooth fields are set in that case.
        if (!bluetooth.hasBluetoothAdapter())
            return;

        // buildUi also loads preferences and the string bundle into GameState, which
        // getDefaultNickname and every label text depend on.
        buildUi();
    }

    @Override
    public void show() {

    }

    /**
     * The label holds btStatusStyle itself, so changing that style's fontColor recolours the
     * label. A separate style object keeps other labels from changing with it.
     */
    void updateBluetoothStatus() {
        if (bluetooth.isBluetoothOn()) {
            btStatusStyle.fontColor = Color.GREEN;
            btStatusLabel.setText(GameState.bundle.get("bt_on"));
        } else {
            btStatusStyle.fontColor = Color.RED;
            btStatusLabel.setText(GameState.bundle.get("bt_off"));
        }
    }

    void buildUi() {

        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        viewport = new FitViewport(VIEWPORT_WIDTH, VIEWPORT_HEIGHT, camera);
        // The camera is centred on half the viewport so world (0,0) sits at the bottom-left
        // corner. resize repeats this after each viewport update.
        viewport.apply();
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);

        // The stage subclass handles the Android back key. It resets the lobby, restarts
        // discovery, marks the menu screen for re-initialisation without a saved game, and
        // switches to it. The key is still passed on to the stage.
        stage = new Stage(viewport) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    resetLobby();
                    bluetooth.stopDiscovery();
                    bluetooth.startDiscovery();
                    game.menuScreen.initialized = false;
                    game.menuScreen.hasSavedGame = false;
                    game.setScreen(game.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };

        // These three loads must run before any widget is made. Every label reads
        // GameState.bundle, and getDefaultNickname reads GameState.prefs.
        skin = GameState.getSkin();
        GameState.prefs = GameState.initPreferences();
        GameState.loadBundle(new Locale("en", "US", ""));
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle textButtonStyle;

        BitmapFont font;
        // The glassy skin supplies a font named "font" and a "small" button style, and the other
        // skin uses its defaults. The same flag later selects the compact layouts, which leave
        // button widths unset.
        if (GameState.useGlassySkin) {
            font = skin.getFont("font");
            labelStyle.font = font;
            textButtonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
        } else {
            font = skin.getFont("default-font");
            labelStyle.font = font;
            textButtonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }

        pairedLabel = new Label(GameState.bundle.get("paired_devices"), labelStyle);
        deviceList = new com.badlogic.gdx.scenes.scene2d.ui.List(skin);
        deviceList.setItems(pairedDeviceNames());
        // Slot background with 12-unit fixed borders on each side and a 2-unit scroll knob.
        // dispose frees both textures through the styles that hold them.
        NinePatch backgroundNP = new NinePatch(new Texture(Gdx.files.internal("background.9.png")), 12, 12, 12, 12);
        NinePatch scrollKnob = new NinePatch(new Texture(Gdx.files.internal("scrollBar.png")), 2, 2, 2, 2);
        scrollStyle = new ScrollPane.ScrollPaneStyle();
        scrollStyle.vScrollKnob = new NinePatchDrawable(scrollKnob);

        selectedServerLabel = new Label(GameState.bundle.get("selected_server"), labelStyle);
        nicknameLabel = new Label(GameState.bundle.get("nickname"), labelStyle);
        // The field starts with the saved nickname or, if none is saved, the Bluetooth device
        // name. The 20-character cap applies before saveNickname strips spaces.
        nicknameField = new TextField(getDefaultNickname(), skin);
        nicknameField.setMaxLength(20);

        greenStyle = new Label.LabelStyle();
        greenStyle.font = font;
        greenStyle.fontColor = Color.GREEN;

        redStyle = new Label.LabelStyle();
        redStyle.font = font;
        redStyle.fontColor = Color.RED;

        slotStyle = new Label.LabelStyle();
        slotStyle.font = font;
        slotStyle.background = new NinePatchDrawable(backgroundNP);

        serverSlotLabel = new Label(GameState.bundle.get("server_slot"), slotStyle);
        serverSlotLabel.setAlignment(Align.center);
        serverSlotLabel.setEllipsis(true);

        // The device list is the only drag source. Targets are the server slot here and three seat
        // slots added in addSlotTargets.
        DragAndDrop dnd = new DragAndDrop();
        dragPayload = new DragAndDrop.Payload();
        dnd.addSource(new DragAndDrop.Source(deviceList) {
            public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                try {
                    DragAndDrop.Payload payload = dragPayload;
                    // Returning null cancels the drag when no list row is selected.
                    if (deviceList.getSelectedIndex() == -1) return null;
                    String selectedDevice = (String) deviceList.getSelected();
                    payload.setObject(selectedDevice);
                    // The dragged name leaves the list while it is carried. dragStop or a later
                    // displacement is what puts it back.
                    deviceList.getItems().removeIndex(deviceList.getSelectedIndex());
                    payload.setDragActor(new Label(selectedDevice, greenStyle));
                    return payload;
                } catch (Exception e) {
                    GameState.logError("dnd", e);
                }
                return dragPayload;
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                super.dragStop(event, x, y, pointer, payload, target);
                // dropped outside any slot: put the device back into the list
                if (target == null) {
                    deviceList.getItems().add((String) payload.getObject());
                }
            }
        });

        // The server slot accepts every payload, because drag returns true.
        dnd.addTarget(new DragAndDrop.Target(serverSlotLabel) {
            public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                return true;
            }

            public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                // A slot that already shows a device name returns that name to the list before
                // taking the new one. For example, a slot holding "A" that receives "B" ends as
                // "B" with "A" back in the list.
                if (!serverSlotLabel.getText().toString().equals(GameState.bundle.get("server_slot"))) {
                    deviceList.getItems().add(serverSlotLabel.getText().toString());
                }
                serverSlotLabel.setText((String) payload.getObject());
                // Connect appears only after a server device has been dropped, and resetLobby
                // hides it again.
                connectButton.setVisible(true);
            }
        });

        startButton = new TextButton(GameState.bundle.get("start_game"), textButtonStyle);
        startButton.setVisible(false);
        startButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // If Bluetooth is off, this click only refreshes the status label.
                if (!bluetooth.isBluetoothOn()) {
                    updateBluetoothStatus();
                    return;
                }
                // Stops the device-refresh polling on the global Timer before the handshake
                // polling is scheduled.
                cancelTimers();
                saveNickname();
                startButton.setTouchable(Touchable.disabled);
                startButton.setText(GameState.bundle.get("connecting"));
                // Refresh is re-enabled here because the server branch of its handler disabled it
                // while waiting for clients. Pressing it now resets the lobby.
                refreshButton.setTouchable(Touchable.enabled);
                refreshButton.setText(GameState.bundle.get("refresh"));
                bluetooth.startDiscovery();
                // Seats are filled with addresses for this first stage. Each seat other than
                // Player1 contributes its value: the address of a connected device whose name is
                // in a slot, or the CPU marker for an empty seat. For example, with only slot1
                // matched, the list holds that device's address and two CPU markers, in the
                // HashMap's iteration order.
                assignPlayers(true);
                Array devices = new Array();
                for (Map.Entry entry : (Set<Map.Entry>) playerNames.entrySet()) {
                    if (!entry.getKey().equals(Enums.Players.Player1)) {
                        devices.add((String) entry.getValue());
                    }
                }

                bluetooth.setDevices(devices);
                scheduleHandshake();

            }
        });

        testButton = new TextButton(GameState.bundle.get("test"), textButtonStyle);
        testButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Sends a default-constructed BtMessage with a null second argument.
                bluetooth.sendBtMessage(new BtMessage(), null);
            }
        });

        connectButton = new TextButton(GameState.bundle.get("connect"), textButtonStyle);
        connectButton.setVisible(false);
        connectButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                saveNickname();
                connectButton.setTouchable(Touchable.disabled);
                connectButton.setText(GameState.bundle.get("connecting"));
                // If the slot text matches no key in pairedDevices, findDevice returns a new empty
                // BtDevice, and that object is what gets passed to connectDevice.
                final BtDevice device = findDevice(serverSlotLabel.getText().toString());

                // This Timer is its own object, separate from Timer.instance(), so cancelTimers
                // does not remove the 1 s connect task.
                Timer timer = new Timer();
                timer.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        bluetooth.connectDevice(device);
                    }
                }, 1.0f);
                // Handshake polling starts at once. The connect task runs after 1 s, so the first
                // poll and the connect attempt come close together.
                scheduleHandshake();
            }
        });


        refreshButton = new TextButton(GameState.bundle.get("refresh"), textButtonStyle);
        refreshButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // This must be read before resetLobby, which sets the connect text back to
                // "connect".
                boolean connectPending = connectButton.getText().toString().equals(GameState.bundle.get("connecting"));
                resetLobby();
                // Server mode with Bluetooth on switches to a waiting state. It listens for
                // clients, passing 3, on a separate Timer with zero delay, and starts the 5 s
                // device refresh.
                if (!clientMode && bluetooth.isBluetoothOn()) {
                    refreshButton.setText(GameState.bundle.get("waiting_for_client"));
                    refreshButton.setTouchable(Touchable.disabled);
                    Timer timer = new Timer();
                    timer.scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            bluetooth.listenForClients(3);
                        }
                    }, 0);
                    scheduleDeviceRefresh();
                } else if (bluetooth.isBluetoothOn()) {
                    // Only an attempt that is still in progress is undone. This is judged by the
                    // connect button showing the "connecting" text before resetLobby reset it.
                    if (connectPending) {
                        bluetooth.stopDiscovery();
                        // The list is refilled from bonded devices, which also refreshes
                        // pairedDevices for findDevice.
                        deviceList.clearItems();
                        deviceList.setItems(pairedDeviceNames());
                        connectButton.setText(GameState.bundle.get("connect"));
                        connectButton.setTouchable(Touchable.enabled);
                    }
                }
            }
        });
        // A style separate from the other labels, because updateBluetoothStatus changes its colour
        // in place.
        btStatusStyle = new Label.LabelStyle();
        btStatusStyle.font = font;
        btStatusLabel = new Label("", btStatusStyle);
        // The status label is set now, and again by resetLobby and when Start is clicked with
        // Bluetooth off.
        updateBluetoothStatus();

        modeLabel = new Label(GameState.bundle.get("device_mode"), labelStyle);
        modeSelect = new SelectBox(skin);

        modeSelect.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (modeIndex != modeSelect.getSelectedIndex()) {
                    // resetLobby reads the select box's current item, which already shows the new
                    // mode. So the list is cleared for server mode or refilled with paired names
                    // for client mode.
                    resetLobby();
                    modeIndex = modeSelect.getSelectedIndex();
                    // Index 0 (client) means clientMode is true, which shows the single-server
                    // connect layout.
                    clientMode = modeIndex == 0;
                    // Removes every actor from the stage, and rebuildLayout then adds a fresh root
                    // table holding the same widgets. Without the clear, the new table would be
                    // drawn on top of the old one.
                    stage.clear();
                    if (!clientMode)
                        deviceList.clearItems();
                    rebuildLayout();
                    if (clientMode) {
                        selectedServerLabel.setText(GameState.bundle.get("selected_server"));
                    } else {
                        selectedServerLabel.setText(GameState.bundle.get("selected_devices"));
                    }
                }
            }
        });

        // Order matters: index 0 is client and index 1 is server, which the listener turns into
        // clientMode. Because modeIndex starts at 0, any change event raised while index 0 is set
        // here does nothing.
        Array modes = new Array();
        modes.add(GameState.bundle.get("client"));
        modes.add(GameState.bundle.get("server"));
        modeSelect.setItems(modes);

        // Each seat's placeholder text is its empty marker. Drops, updateStartButton,
        // assignPlayers and the device refresh all compare against these bundle strings.
        slot1Label = new Label(GameState.bundle.get("slot1"), slotStyle);
        slot1Label.setAlignment(Align.center);
        slot1Label.setEllipsis(true);

        slot2Label = new Label(GameState.bundle.get("slot2"), slotStyle);
        slot2Label.setAlignment(Align.center);
        slot2Label.setEllipsis(true);

        slot3Label = new Label(GameState.bundle.get("slot3"), slotStyle);
        slot3Label.setAlignment(Align.center);
        slot3Label.setEllipsis(true);

        // The local player's own seat, shown at the bottom of the slot grid. It is not a drop
        // target, and resetLobby restores its text.
        selfLabel = new Label(getDefaultNickname(), slotStyle);
        selfLabel.setAlignment(Align.center);
        selfLabel.setEllipsis(true);

        // Targets must be registered on the slot labels before rebuildLayout places them in
        // tables.
        addSlotTargets(dnd);

        rebuildLayout();
    }

    /**
     * Each of the three seat targets accepts any payload. A drop returns the slot's previous
     * device name to the list, stores the new name, and rechecks the start button.
     */
    void addSlotTargets(DragAndDrop dnd) {
        dnd.addTarget(new DragAndDrop.Target(slot1Label) {
            public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                return true;
            }

            public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                if (!slot1Label.getText().toString().equals(GameState.bundle.get("slot1"))) {
                    deviceList.getItems().add(slot1Label.getText().toString());
                }
                slot1Label.setText((String) payload.getObject());
                updateStartButton();
            }
        });

        dnd.addTarget(new DragAndDrop.Target(slot2Label) {
            public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                return true;
            }

            public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                if (!slot2Label.getText().toString().equals(GameState.bundle.get("slot2"))) {
                    deviceList.getItems().add(slot2Label.getText().toString());
                }
                slot2Label.setText((String) payload.getObject());
                updateStartButton();
            }
        });

        dnd.addTarget(new DragAndDrop.Target(slot3Label) {
            public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                return true;
            }

            public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                if (!slot3Label.getText().toString().equals(GameState.bundle.get("slot3"))) {
                    deviceList.getItems().add(slot3Label.getText().toString());
                }
                slot3Label.setText((String) payload.getObject());
                updateStartButton();
            }
        });
    }

    // show the start button as soon as any slot holds a device
    void updateStartButton() {
        if (!slot1Label.getText().toString().equals(GameState.bundle.get("slot1")) ||
                !slot2Label.getText().toString().equals(GameState.bundle.get("slot2")) ||
                !slot3Label.getText().toString().equals(GameState.bundle.get("slot3"))) {
            // Nothing here hides the button again. Only resetLobby does that.
            startButton.setVisible(true);
        }
    }

    /**
     * withAddress true stores addresses as seat values for the first handshake stage. false stores
     * nicknames and card themes for the game start. Slot1, slot2 and slot3 map to Player2, Player3
     * and Player4 by exact match of a connected device's name with the slot text. A connected
     * device named in no slot is skipped, and if two connected devices share a slot's name, the
     * later one in the list takes the seat.
     */
    void assignPlayers(boolean withAddress) {

        playerDevices.clear();
        playerNames = new HashMap();
        ArrayList devices = bluetooth.getConnectedDevices();

        for (BtDevice device : (ArrayList<BtDevice>) devices) {
            if (device.deviceName.equals(slot1Label.getText().toString())) {
                playerDevices.put(Enums.Players.Player2, device);
                if (withAddress) {
                    playerNames.put(Enums.Players.Player2, device.deviceAddress);
                } else {
                    playerNames.put(Enums.Players.Player2, device.nickname);
                    ((BtDevice) playerDevices.get(Enums.Players.Player2)).cardThemeName = device.cardThemeName;
                }

            } else if (device.deviceName.equals(slot2Label.getText().toString())) {
                playerDevices.put(Enums.Players.Player3, device);
                if (withAddress) {
                    playerNames.put(Enums.Players.Player3, device.deviceAddress);
                } else {
                    playerNames.put(Enums.Players.Player3, device.nickname);
                    ((BtDevice) playerDevices.get(Enums.Players.Player3)).cardThemeName = device.cardThemeName;
                }
            } else if (device.deviceName.equals(slot3Label.getText().toString())) {
                playerDevices.put(Enums.Players.Player4, device);
                if (withAddress) {
                    playerNames.put(Enums.Players.Player4, device.deviceAddress);
                } else {
                    playerNames.put(Enums.Players.Player4, device.nickname);
                    ((BtDevice) playerDevices.get(Enums.Players.Player4)).cardThemeName = device.cardThemeName;
                }
            }
        }
        // fill the remaining seats with CPU players
        if (playerNames.size() < 3) {

            if (!playerNames.containsKey(Enums.Players.Player2)) {
                BtDevice cpu = new BtDevice();
                cpu.deviceName = Enums.Players.Player2.toString();
                cpu.deviceAddress = Enums.PlayerType.CPU.toString();
                cpu.nickname = Enums.PlayerType.CPU.toString();
                cpu.cardThemeName = "1";
                playerDevices.put(Enums.Players.Player2, cpu);
                playerNames.put(Enums.Players.Player2, cpu.deviceAddress);
            }

            if (!playerNames.containsKey(Enums.Players.Player3)) {
                BtDevice cpu = new BtDevice();
                cpu.deviceName = Enums.Players.Player3.toString();
                cpu.deviceAddress = Enums.PlayerType.CPU.toString();
                cpu.nickname = Enums.PlayerType.CPU.toString();
                cpu.cardThemeName = "1";
                playerDevices.put(Enums.Players.Player3, cpu);
                playerNames.put(Enums.Players.Player3, cpu.deviceAddress);
            }

            if (!playerNames.containsKey(Enums.Players.Player4)) {
                BtDevice cpu = new BtDevice();
                cpu.deviceName = Enums.Players.Player4.toString();
                cpu.deviceAddress = Enums.PlayerType.CPU.toString();
                cpu.nickname = Enums.PlayerType.CPU.toString();
                cpu.cardThemeName = "1";
                playerDevices.put(Enums.Players.Player4, cpu);
                playerNames.put(Enums.Players.Player4, cpu.deviceAddress);
            }
        }
        // The local device always takes Player1 and is added last, so it never counts toward the
        // CPU check. Its value is always the nickname, even when withAddress is true, and the
        // Start handler skips this seat when it builds the device list.
        BtDevice localDevice = new BtDevice();
        localDevice.deviceName = bluetooth.getDeviceName();
        localDevice.deviceAddress = bluetooth.getAddress();
        localDevice.nickname = GameState.getNickname();
        localDevice.cardThemeName = GameState.getCardTheme();
        playerDevices.put(Enums.Players.Player1, localDevice);
        playerNames.put(Enums.Players.Player1, localDevice.nickname);
    }

    /**
     * Two-column block: the nickname label and field on one row, then the Bluetooth status and the
     * selected-server caption each spanning both columns.
     */
    Table buildNicknameRow() {
        Table nicknameRow = new Table(skin);
        nicknameRow.add(nicknameLabel);
        nicknameRow.add(nicknameField).row();
        nicknameRow.add(btStatusLabel).colspan(2).row();
        nicknameRow.add(selectedServerLabel).colspan(2).row();
        return nicknameRow;
    }

    /**
     * Nickname block, slot grid, then Start with a fixed width of buttonWidth + 40.
     */
    Table buildStartLayout() {
        Table startTable = new Table(skin);
        startTable.add(buildNicknameRow()).row();
        startTable.add(buildSlotTable()).row();
        startTable.add(startButton).width(buttonWidth + 40).height(buttonHeight).padTop(20.0f);
        return startTable;
    }

    /**
     * Same as buildStartLayout except that Start has no fixed width, so it takes its size from the
     * glassy skin's button and text.
     */
    Table buildStartLayoutCompact() {
        Table startTable = new Table(skin);
        startTable.add(buildNicknameRow()).row();
        startTable.add(buildSlotTable()).row();
        startTable.add(startButton).height(buttonHeight).padTop(20.0f);
        return startTable;
    }

    /**
     * Nickname block, the server slot 200 units wide, then Connect 100 units below it with a fixed
     * width.
     */
    Table buildConnectLayout() {
        Table connectTable = new Table(skin);
        connectTable.add(buildNicknameRow()).row();
        connectTable.add(serverSlotLabel).width(200).row();
        connectTable.add(connectButton).width(buttonWidth + 40).height(buttonHeight).padTop(100.0f);
        return connectTable;
    }

    /**
     * Same as buildConnectLayout except that Connect has no fixed width.
     */
    Table buildConnectLayoutCompact() {
        Table connectTable = new Table(skin);
        connectTable.add(buildNicknameRow()).row();
        connectTable.add(serverSlotLabel).width(200).row();
        connectTable.add(connectButton).height(buttonHeight).padTop(100.0f);
        return connectTable;
    }

    /**
     * A 3×3 grid whose empty add() calls fill the corners. Slot1 is top centre, slot2 is middle
     * left, slot3 is middle right, and the local player is bottom centre.
     */
    Table buildSlotTable() {
        Table slotTable = new Table(skin);
        slotTable.add();
        slotTable.add(slot1Label).width(100);
        slotTable.add().row();
        slotTable.add(slot2Label).width(100);
        slotTable.add();
        slotTable.add(slot3Label).width(100).row();
        slotTable.add();
        slotTable.add(selfLabel).width(100);
        slotTable.add();
        return slotTable;
    }

    /**
     * The layout is a left column (mode, list, refresh) plus either the connect panel (clientMode)
     * or the slot panel. It is called again on every mode change after stage.clear().
     */
    void rebuildLayout() {
        // The root table fills the stage, so FitViewport scaling keeps the whole lobby centred.
        Table table = new Table(skin);
        table.setFillParent(true);
        Table left = new Table(skin);
        left.add(modeLabel);
        left.add(modeSelect).row();
        left.add(pairedLabel).colspan(2).row();
        // A new ScrollPane wraps the same list on each call. The old pane was dropped by
        // stage.clear.
        ScrollPane scrollPane = new ScrollPane(deviceList, scrollStyle);
        scrollPane.setSmoothScrolling(false);
        scrollPane.setFadeScrollBars(false);
        left.add(scrollPane).width(250).height(160).colspan(2).row();
        if (GameState.useGlassySkin) {
            left.add(refreshButton).height(buttonHeight).padTop(20.0f).colspan(2);
        } else {
            left.add(refreshButton).width(buttonWidth + 40).height(buttonHeight).padTop(20.0f).colspan(2);
        }
        table.add(left);
        if (clientMode) {
            if (GameState.useGlassySkin) {
                table.add(buildConnectLayoutCompact()).padLeft(20.0f);
            } else {
                table.add(buildConnectLayout()).padLeft(20.0f);
            }
        } else {
            if (GameState.useGlassySkin) {
                table.add(buildStartLayoutCompact()).padLeft(20.0f);
            } else {
                table.add(buildStartLayout()).padLeft(20.0f);
            }
        }
        stage.addActor(table);
    }

    String getDefaultNickname() {
        // A stored nickname is used only when non-empty. Otherwise the Bluetooth device name is
        // returned. GameState.prefs must already be set.
        if (GameState.prefs.getString(GameState.nicknameKey, "").length() > 0) {
            return GameState.prefs.getString(GameState.nicknameKey);
        } else {
            return bluetooth.getDeviceName();
        }
    }

    /**
     * Returns the first bonded device whose map key equals the name, or a new empty BtDevice when
     * none matches or the map is empty.
     */
    BtDevice findDevice(String deviceName) {
        BtDevice result = new BtDevice();
        if (pairedDevices.size() > 0) {
            for (Map.Entry entry : (Set<Map.Entry>) pairedDevices.entrySet()) {
                if (entry.getKey().equals(deviceName)) {
                    result = (BtDevice) entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    Array pairedDeviceNames() {
        Array names = new Array();
        // Refreshes pairedDevices as a side effect, so findDevice sees bonded devices as of the
        // last list fill. Devices with a null name are left out of the list and can't be chosen.
        pairedDevices = bluetooth.getBondedDevices();
        for (Object device : pairedDevices.values()) {
            BtDevice btDevice = (BtDevice) device;
            if (btDevice.deviceName != null) {
                names.add(btDevice.deviceName);
            }
        }

        return names;
    }

    void scheduleDeviceRefresh() {
        // First run after 5 s, then every 5 s, for up to 9999 repeats, on the global Timer. When
        // at least one device is connected, the list is replaced with connected names not already
        // in a slot, so connected A, B and C with B in slot1 gives [A, C]. With no connected
        // devices, the list is left as it is.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                ArrayList devices = bluetooth.getConnectedDevices();
                if (devices.size() > 0) {
                    Array deviceNames = new Array<>();
                    for (BtDevice device : (ArrayList<BtDevice>) devices) {
                        if (!slot1Label.getText().toString().equals(device.deviceName) &&
                                !slot2Label.getText().toString().equals(device.deviceName) &&
                                !slot3Label.getText().toString().equals(device.deviceName))
                            deviceNames.add(device.deviceName);
                    }
                    deviceList.setItems(deviceNames);
                }
            }
        }, 5f, 5f, 9999);

    }

    /**
     * Polls first after 1 s, then every 3 s. The handshakeStarted flag records which stage the
     * handshake has reached, so it is reset here before polling starts.
     */
    void scheduleHandshake() {
        // The first poll comes after 1 s, then every 3 s for up to 99999 repeats. The task stops
        // only when cancelTimers clears the global Timer.
        handshakeStarted = false;
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // A client only waits for the connection, then stops all instance timers and shows
                // "waiting for server" once.
                if (clientMode) {
                    if (bluetooth.isConnected()) {
                        cancelTimers();
                        if(!handshakeStarted) {
                            handshakeStarted = true;
                            connectButton.setText(GameState.bundle.get("waiting_for_server"));
                        }
                    }
                } else {
                    // First server tick with Bluetooth available: the server stops accepting, and
                    // the address-keyed seat maps go out in a RequestNickname message. Later ticks
                    // wait for allDevicesReady.
                    if (bluetooth.isBluetoothAvailable()) {
                        if (!handshakeStarted) {
                            handshakeStarted = true;
                            bluetooth.stopServer();
                            BtMessage msg = new BtMessage();
                            msg.actionType = Enums.ActionType.RequestNickname;
                            msg.nickname = GameState.getNickname();
                            msg.playerMap = playerDevices;
                            msg.nicknameList = playerNames;
                            bluetooth.sendBtMessage(msg, null);
                        } else {
                            if (bluetooth.allDevicesReady()) {
                                // Clearing the global Timer removes this task, so the game start
                                // below runs once.
                                cancelTimers();
                                if (handshakeStarted) {
                                    handshakeStarted = false;
                                    // The seat maps are rebuilt with nicknames and card themes for
                                    // the ChooseHighCard message, which the host sends as
                                    // Player1's turn.
                                    assignPlayers(false);

                                    BtMessage msg = new BtMessage();
                                    msg.actionType = Enums.ActionType.ChooseHighCard;
                                    msg.nickname = GameState.getNickname();
                                    msg.deviceAddress = bluetooth.getAddress();
                                    msg.playerMap = playerDevices;
                                    msg.nicknameList = playerNames;
                                    msg.playerTurn = Enums.Players.Player1;
                                    // getBtTimer returns a string, and it is parsed to an int
                                    // here. A non-numeric value would throw NumberFormatException
                                    // inside the task.
                                    msg.timeUp = Integer.parseInt(GameState.getBtTimer());

                                    //initiate game start sequence
                                    game.bluetoothGameScreen.inputBound = false;
                                    // The message is stored on the game screen rather than sent.
                                    // The host flag and pendingLayout are set after resetMatch,
                                    // and the screen is switched last.
                                    game.bluetoothGameScreen.lastMessage = msg;
                                    game.bluetoothGameScreen.isHost = true;
                                    game.bluetoothGameScreen.resetMatch();
                                    game.bluetoothGameScreen.pendingLayout = true;
                                    game.setScreen(game.bluetoothGameScreen);
                                }
                            }
                        }
                    }
                }

            }
        }, 1.0f, 3.0f, 99999);

    }

    void cancelTimers() {
        // Clears every task on the shared Timer.instance(), including any another screen scheduled
        // through Timer.schedule. It does not touch the separate Timer objects made in the connect
        // and refresh handlers.
        Timer.instance().clear();
    }

    /**
     * Shared by the back key, Refresh and mode changes. It restores every slot placeholder, the
     * list for the selected mode, and the button texts, visibility and touchability. It then
     * clears the handshake flag and timers, and calls startServer and then disconnectAll on the
     * controller.
     */
    void resetLobby() {
        serverSlotLabel.setText(GameState.bundle.get("server_slot"));
        slot1Label.setText(GameState.bundle.get("slot1"));
        slot2Label.setText(GameState.bundle.get("slot2"));
        slot3Label.setText(GameState.bundle.get("slot3"));
        selfLabel.setText(getDefaultNickname());
        if (modeSelect.getSelected().equals(GameState.bundle.get("server"))) {
            deviceList.clearItems();
        } else {
            deviceList.setItems(pairedDeviceNames());
        }
        connectButton.setTouchable(Touchable.enabled);
        connectButton.setText(GameState.bundle.get("connect"));
        connectButton.setVisible(false);
        startButton.setTouchable(Touchable.enabled);
        startButton.setText(GameState.bundle.get("start_game"));
        startButton.setVisible(false);
        refreshButton.setTouchable(Touchable.enabled);
        refreshButton.setText(GameState.bundle.get("refresh"));
        handshakeStarted = false;
        updateBluetoothStatus();
        cancelTimers();
        bluetooth.startServer();
        bluetooth.disconnectAll();

    }

    void saveNickname() {
        // Removes every space, then saves only a non-empty result that is not "cpu" in any letter
        // case. For example, " Al Ex " is saved as "AlEx" and written back to the field. Rejected
        // input stays in the field unsaved, and flush writes the preference to storage.
        String nickname = nicknameField.getText().replace(" ", "");
        if (nickname.length() > 0 && !nickname.toLowerCase().equals("cpu")) {
            nicknameField.setText(nickname);
            GameState.prefs.putString(GameState.nicknameKey, nickname);
            GameState.prefs.flush();
        }
    }

    @Override
    public void render(float delta) {
        // Input is wired on the first frame. Catching the back key lets BACK reach the stage's
        // keyDown instead of leaving the app.
        if (!inputInitialized) {
            inputInitialized = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        // The stage is advanced with Graphics' frame delta, and drawn through its own viewport and
        // camera.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport recomputes its fitted area for the new window size, and the camera is
        // recentred as in buildUi.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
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
        // Frees the batch and stage, then the two nine-patch textures created in buildUi, reached
        // through the styles that hold them.
        batch.dispose();
        stage.dispose();
        ((NinePatchDrawable) slotStyle.background).getPatch().getTexture().dispose();
        ((NinePatchDrawable) scrollStyle.vScrollKnob).getPatch().getTexture().dispose();
    }

}
