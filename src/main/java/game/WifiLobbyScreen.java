/*
 * Runs a two-device lobby in which the user types a nickname, picks one of two teams, refreshes a
 * list of nearby devices, and then either connects to one or accepts a received invite. The
 * refresh button drives startDiscovery, which registers the receiver, starts peer discovery, reads
 * the device list after a delay and starts a 5-second poll. The poll copies invitePackets into the
 * invite list and watches the joined flag. Connecting sends a packet describing this device after
 * a 5-second wait, while accepting builds a start packet from the chosen invite in startGame.
 * Delayed steps run as libGDX Timer tasks, and stopTimer clears only those on the shared default
 * Timer instance.
 */
package game;

import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.PacketMessage;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Lobby screen for two-device play: lists discovered devices, lets this device connect to one or
 * accept an invite, then hands a prepared PacketMessage to the Wi-Fi game screen. The UI is built
 * only when the constructor finds Wi-Fi Direct available.
 */
public class WifiLobbyScreen implements Screen {

    /**
     * Keys are matched against invite nicknames by getInvitePacket and values are cast to
     * PacketMessage. This class only reads and clears the map; init creates it and resetState
     * empties it.
     */
    public static HashMap invitePackets;
    /**
     * Modified in place by the invite poll once joined is true, then handed to the Wi-Fi game
     * screen; resetState replaces it with an empty packet.
     */
    public static PacketMessage joinedMessage;
    /**
     * Virtual world size for the FitViewport, so layout sizes below are in these 600 by 384 units
     * rather than in screen pixels.
     */
    public static int WIDTH = 600;
    public static int HEIGHT = 384;
    /**
     * Set from outside this class when a join completes. The invite poll consumes it once: it
     * resets it to false and switches to the Wi-Fi game screen with joinedMessage.
     */
    public static boolean joined = false;

    SpriteBatch batch;
    Stage stage;
    Skin skin;
    GameApp game;
    Label availablePlayersLabel;
    Label invitePlayersLabel;

    Label nicknameLabel;
    List availableList;
    List inviteList;
    ScrollPane playersScroll;
    TextButton refreshButton;
    TextButton connectButton;
    TextButton acceptButton;
    Camera camera;
    PacketMessage hostMessage;
    Table rootTable;
    Viewport viewport;
    /**
     * Guards the one-time input setup in render; nothing in this class sets it back to false.
     */
    boolean rendered = false;
    TextField nicknameField;
    /**
     * Button and list sizes in world units; connect, accept and team controls use buttonWidth plus
     * 40, so 140 wide.
     */
    float buttonWidth = 100f;
    float buttonHeight = 40f;
    /**
     * Size of each list inside its scroll pane; the panes themselves are given 200 by 100, so a
     * 200-high list scrolls vertically.
     */
    float listWidth = 200f;
    float listHeight = 200f;
    /**
     * True once the receiver has been registered and receiving started. Every path that
     * unregisters the receiver clears it, and startDiscovery reads it to choose between a full
     * restart and a quick rediscovery.
     */
    boolean discoveryRunning = false;
    /**
     * Used as the log tag for most logDebug calls in this screen.
     */
    String screenName = "PlayerAvailableScreen";
    /**
     * Address of the device chosen in availableList, or an empty string when getDeviceAddress
     * finds no match; connectToHost passes it to connectDevice.
     */
    String selectedAddress;
    /**
     * Switched to Connected only after connectToHost sees a usable connection, and then passed as
     * the status to sendMessage.
     */
    Enums.DeviceStatus deviceStatus = Enums.DeviceStatus.Available;
    GameApp.ConnectionHandler wifiService;
    Preferences prefs;
    Label wifiStatusLabel;
    Label.LabelStyle statusLabelStyle;
    /**
     * Holds the two localized team names in order, so index 0 is the team1 string that every team
     * check compares against.
     */
    Array teamNames;
    SelectBox teamBox;
    /**
     * Each entry is a map keyed by WifiDeviceDetail names. It stays null until the first discovery
     * read completes and becomes null again after resetState, which refreshDeviceList treats as
     * nothing to show.
     */
    ArrayList deviceList;

    public WifiLobbyScreen(GameApp game) {
        this.game = game;
        wifiService = game.connectionHandler;
        // Without Wi-Fi Direct, init() is skipped and every UI field stays null.
        // Calling render, resize, resetState, dispose or any method that touches widgets then throws.
        if (!wifiService.isWifiDirectAvailable()) return;
        init();
    }

    /**
     * Turns the selected invite in hostMessage into a start packet. The acceptButton is shown only
     * after an invite is picked, so hostMessage.currentHostType is expected to be set here; an
     * empty packet would leave it unset.
     */
    void startGame() {
        // Unregistering is deferred to a zero-delay Timer task, while discoveryRunning is cleared
        // at once so a later refresh re-registers.
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                wifiService.unregisterWifiReceiver();
            }
        }, 0f);
        discoveryRunning = false;
        PacketMessage message = new PacketMessage();
        Enums.HostType previousHostType = hostMessage.currentHostType;

        HashMap nicknameList = new HashMap<Enums.Players, String>();

        message.clientIP = hostMessage.clientIP;
        message.serverIP = hostMessage.serverIP;
        message.gameSituation = Enums.GameSituation.ServerStartPlay;
        // The local role is the opposite of the inviter's: a Client invite makes this device the
        // Server and any other invite makes it the Client.
        message.currentHostType =
                previousHostType.equals(Enums.HostType.Client) ? Enums.HostType.Server : Enums.HostType.Client;
        // The team comes from comparing the selected text to the localized team1 name, so anything
        // else counts as Team2.
        Enums.Team team = ((String) teamBox.getSelected()).equals(GameState.bundle.get("team1")) ?
                Enums.Team.Team1 :
                Enums.Team.Team2;
        message.team = team;
        // Versus mode means the two devices picked different teams, for example Team1 on the
        // invite and Team2 here.
        boolean isVersusMode = !team.equals(hostMessage.team);
        message.isVersusMode = isVersusMode;
        // The device in the Server role is always Player1. If the inviter was a Client, this
        // device takes Player1 and the inviter's nickname goes to Player2 in co-op or Player3 in
        // versus; if the inviter was the Server, the slots are swapped between the two nicknames.
        nicknameList.put(Enums.Players.Player1,
                previousHostType.equals(Enums.HostType.Client) ? getNickname() : hostMessage.nickname);
        if (isVersusMode) {
            // Seats with no human player get the enum constant's own name as a placeholder
            // nickname.
            nicknameList.put(Enums.Players.Player2, Enums.Players.Player2.toString());
            nicknameList.put(Enums.Players.Player3,
                    previousHostType.equals(Enums.HostType.Server) ? getNickname() : hostMessage.nickname);
        } else {
            nicknameList.put(Enums.Players.Player2,
                    previousHostType.equals(Enums.HostType.Server) ? getNickname() : hostMessage.nickname);
            nicknameList.put(Enums.Players.Player3, Enums.Players.Player3.toString());
        }
        nicknameList.put(Enums.Players.Player4, Enums.Players.Player4.toString());

        message.nicknameList = nicknameList;

        // Both devices begin with Player1 choosing troops and taking the first turn.
        message.selectTroop = true;
        message.playerTroop = Enums.Players.Player1;
        message.playerTurn = Enums.Players.Player1;
        message.deviceAddress = hostMessage.deviceAddress;
        message.newMatch = false;
        // Only the side that was invited by a Client starts the match locally. It stops polling,
        // seeds the Wi-Fi game screen with the packet and switches to it. The other side sends the
        // packet through the handler with Connected status.
        if (previousHostType.equals(Enums.HostType.Client)) {

            // Clearing the shared Timer stops the invite poll so it cannot also switch screens
            // once the match has started.
            stopTimer();
            wifiService.logDebug(screenName, "AcceptInvite");
            game.wifiGameScreen.resetGame();
            // Cleared so the game screen installs its own input processor when it is shown.
            game.wifiGameScreen.inputProcessorSet = false;
            MultiplayerGameScreen2.sharedPacket = message;
            MultiplayerGameScreen2.newMatchPending = true;
            game.setScreen(game.wifiGameScreen);
            sendAnalytics();

        } else {
            // The other side of the connection receives this packet with Connected status instead
            // of switching screens here.
            wifiService.sendMessage(message, Enums.DeviceStatus.Connected);
        }
    }

    /**
     * Locks the team choice, asks the service to connect as Client, then checks the result 5
     * seconds later. The wait is fixed, so a connection that takes longer is reported as a failure
     * and can be retried.
     */
    void connectToHost() {
        teamBox.setTouchable(Touchable.disabled);
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                wifiService.logDebug(screenName, "ConnectDevice");
                wifiService.logDebug(screenName, selectedAddress);
                wifiService.connectDevice(Enums.HostType.Client.toString(), selectedAddress);
                // Button text and touchability change inside the same task as the connect call, so
                // the button stays blocked until the check below re-enables it.
                connectButton.setText(GameState.bundle.get("connecting"));
                connectButton.setTouchable(Touchable.disabled);
            }
        }, 0f);
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                String localStatus = wifiService.getStatus();
                wifiService.logDebug("GetDeviceStatus", localStatus);
                // A local status of "Available", or no group owner address, counts as a failed
                // connection. The button is then re-enabled so the user can retry.
                if (localStatus.equals(Enums.DeviceStatus.Available.toString()) ||
                    wifiService.getGroupOwnerAddress() == null) {
                    connectButton.setText(GameState.bundle.get("connect_again"));
                    connectButton.setTouchable(Touchable.enabled);
                    return;
                }
                deviceStatus = Enums.DeviceStatus.Connected;
                PacketMessage message = new PacketMessage();
                // A device that ends up as host cannot join this way: it shows the cannot_connect
                // dialog and hides the connect button instead of sending.
                boolean isHost = wifiService.isHost();
                if (!isHost) {
                    message.currentHostType = Enums.HostType.Client;
                    message.gameSituation = Enums.GameSituation.ClientConnect;
                } else {
                    message.currentHostType = Enums.HostType.Server;
                    message.gameSituation = Enums.GameSituation.ServerConnect;
                }
                message.clientIP = wifiService.getStatus();
                message.serverIP = wifiService.getGroupOwnerAddress();
                message.portNo = 31515;

                // The packet carries the stored or default nickname and the chosen team so the
                // receiving side can list it as an invite and seat both players later.
                message.nickname = getNickname();
                message.team =
                        ((String) teamBox.getSelected()).equals(GameState.bundle.get("team1")) ?
                                Enums.Team.Team1 :
                                Enums.Team.Team2;
                message.deviceAddress = selectedAddress;
                if (!isHost) {
                    wifiService.sendMessage(message, deviceStatus);
                } else {
                    GameDialogs.showMessage(stage, GameState.bundle.get("cannot_connect"));
                    connectButton.setText(GameState.bundle.get("connect"));
                    connectButton.setVisible(false);
                }
                // The Wi-Fi receiver is unregistered and discoveryRunning cleared on both paths. The
                // next refresh therefore goes through the full restart sequence.
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        wifiService.unregisterWifiReceiver();
                    }
                }, 0f);
                discoveryRunning = false;
            }
        }, 5f);
    }

    /**
     * Lays out two columns: nickname, device list, refresh and connect on the left, and status,
     * team box, invite list and accept on the right. Every widget must already exist, which is why
     * init calls this last.
     */
    void buildLayout() {
        rootTable = new Table(skin);
        rootTable.setFillParent(true);

        Table availableTable = new Table(skin);

        availableTable.add(availableList).width(listWidth).height(listHeight);
        playersScroll = new ScrollPane(availableTable);

        Table inviteTable = new Table(skin);

        inviteTable.add(inviteList).width(listWidth).height(listHeight);
        ScrollPane invitePlayersScroll = new ScrollPane(inviteTable);

        Table leftColumn = new Table(skin);
        Table nicknameRow = new Table(skin);
        // Alignment and bottom padding are set on the first row before anything is added, so they
        // apply to the nickname row.
        leftColumn.row().align(Align.left).padBottom(10f);
        nicknameRow.add(nicknameLabel).padRight(10);
        nicknameRow.add(nicknameField).padRight(10);
        leftColumn.add(nicknameRow).colspan(2);
        leftColumn.row();
        leftColumn.add(availablePlayersLabel).colspan(2);
        leftColumn.row();
        leftColumn.add(playersScroll).width(200f).height(100f).colspan(2);
        leftColumn.row();
        leftColumn.add(refreshButton).width(buttonWidth).height(buttonHeight).padTop(20f);
        leftColumn.add(connectButton).width(buttonWidth + 40f).height(buttonHeight).padTop(20f);
        Table rightColumn = new Table(skin);
        rightColumn.row();
        rightColumn.add(wifiStatusLabel);
        rightColumn.row();
        rightColumn.add(teamBox).width(buttonWidth + 40f).height(buttonHeight);
        rightColumn.row();
        rightColumn.add(invitePlayersLabel);
        rightColumn.row();
        rightColumn.add(invitePlayersScroll).width(200f).height(100f);
        rightColumn.row();
        rightColumn.add(acceptButton).width(buttonWidth + 40f).height(buttonHeight);
        rootTable.row();
        rootTable.add(leftColumn);
        rootTable.add(rightColumn).padLeft(20f);

        stage.addActor(rootTable);
    }

    /**
     * Falls back to wifiService.getDefaultNickname() when the stored nickname is empty or missing.
     */
    String getNickname() {
        // Reads the preference twice; a stored empty string counts the same as a missing key.
        return prefs.getString(GameState.nicknameKey, "").length() > 0 ?
                prefs.getString(GameState.nicknameKey) :
                wifiService.getDefaultNickname();
    }

    @Override
    public void dispose() {
        // Only the batch and stage are owned here; the skin comes from GameState.getSkin and is
        // not disposed by this screen.
        batch.dispose();
        stage.dispose();
    }

    /**
     * Scans deviceList for the entry with the given device name and returns its address, or an
     * empty string if nothing matches. It is called only after a list click, by which point
     * deviceList has been filled.
     */
    String getDeviceAddress(String deviceName) {
        for (HashMap map : (ArrayList<HashMap>) deviceList) {
            if (deviceName == map.get(Enums.WifiDeviceDetail.DeviceName.toString())) {
                return (String) map.get(Enums.WifiDeviceDetail.DeviceAddress.toString());
            }
        }
        return "";
    }

    /**
     * Exact-key lookup by scan, returning an empty packet when no key matches. The invite list
     * displays each packet's nickname, so a match needs each key to equal its packet's nickname.
     */
    PacketMessage getInvitePacket(String nickname) {
        Iterator iter = invitePackets.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mEntry = (Map.Entry) iter.next();
            if (((String) mEntry.getKey()).equals(nickname)) {
                return (PacketMessage) mEntry.getValue();
            }
        }
        return new PacketMessage();
    }

    /**
     * Does nothing before the first discovery read or after resetState, when deviceList is null.
     */
    void refreshDeviceList() {
        if (deviceList == null) return;

        Array deviceNames = new Array();
        // The old names are cleared first, so with zero devices the list stays empty rather than
        // showing stale entries.
        availableList.clearItems();
        for (HashMap map : (ArrayList<HashMap>) deviceList) {
            String deviceName = (String) map.get(Enums.WifiDeviceDetail.DeviceName.toString());
            deviceNames.add(deviceName);
        }
        if (deviceNames.size > 0) {
            availableList.setItems(deviceNames);
        }
    }

    /**
     * Restarts discovery from the refresh button. If discoveryRunning is false, the receiver is
     * registered at once, discovery runs at 5 seconds and the list is read at 10 seconds. If it is
     * already true, discovery runs at once and the list is read at 5 seconds. The flag is read
     * while scheduling, before the zero-delay task sets it.
     */
    void startDiscovery() {


        // Re-enables the team choice and hides the connect button until a device is picked again.
        teamBox.setTouchable(Touchable.enabled);
        connectButton.setText(GameState.bundle.get("connect"));
        connectButton.setVisible(false);
        connectButton.setTouchable(Touchable.enabled);

        // With Wi-Fi off the peers are cleared and the receiver unregistered, and no discovery or
        // invite polling is scheduled.
        if (!wifiService.isWifiEnabled()) {
            statusLabelStyle.fontColor = Color.RED;
            wifiStatusLabel.setText(GameState.bundle.get("wifi_off"));
            wifiService.clearPeers();
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    wifiService.unregisterWifiReceiver();
                }
            }, 0f);
            discoveryRunning = false;
            return;
        }
        statusLabelStyle.fontColor = Color.GREEN;
        wifiStatusLabel.setText(GameState.bundle.get("wifi_on"));
        // Saving here means the nickname used in later packets matches what the field shows.
        saveNickname();
        scheduleInviteRefresh();

        // The refresh button stays disabled until the delayed device-list read finishes and
        // restores it.
        refreshButton.setText(GameState.bundle.get("loading"));
        refreshButton.setTouchable(Touchable.disabled);
        if (!discoveryRunning) {
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    wifiService.registerWifiReceiver();
                    wifiService.logDebug("result", "ResumeWifiReceiver");
                    wifiService.startReceiving(Enums.DeviceStatus.Connected);
                    wifiService.logDebug("ReceiveFile", "ReceiveFile - Connected");
                    discoveryRunning = true;
                }
            }, 0f);
        }
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                wifiService.logDebug("result", "StartDiscovery");
                wifiService.discoverPeers();
            }
        }, discoveryRunning ? 0f : 5f);

        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                deviceList = wifiService.getDevices();
                refreshDeviceList();
                refreshButton.setText(GameState.bundle.get("refresh"));
                refreshButton.setTouchable(Touchable.enabled);
                wifiService.logDebug("GetDeviceList", String.valueOf(deviceList.size()));
            }
        }, discoveryRunning ? 5f : 10f);
    }

    @Override
    public void hide() {

    }

    /**
     * Returns the lobby to its starting state before leaving via the back key. Packets on this
     * screen and on MultiplayerGameScreen2 are discarded, the device and invite lists are emptied,
     * the shared Timer is cleared and the team goes back to index 0.
     */
    void resetState() {
        availableList.clearItems();
        inviteList.clearItems();
        refreshButton.setText(GameState.bundle.get("refresh"));
        refreshButton.setTouchable(Touchable.enabled);
        connectButton.setText(GameState.bundle.get("connect"));
        connectButton.setVisible(false);
        connectButton.setTouchable(Touchable.enabled);
        acceptButton.setText(GameState.bundle.get("accept_invite"));
        acceptButton.setVisible(false);
        MultiplayerGameScreen2.receivedPacket = null;
        MultiplayerGameScreen2.sharedPacket = null;
        hostMessage = new PacketMessage();
        joinedMessage = new PacketMessage();
        deviceList = null;
        invitePackets.clear();
        stopTimer();
        teamBox.setSelectedIndex(0);
        teamBox.setTouchable(Touchable.enabled);
        updateWifiStatus();
    }

    void saveNickname() {
        // Spaces are removed and written back into the field so the shown text matches the stored
        // value; flush makes the preference persist.
        String nickname = nicknameField.getText().replace(" ", "");
        nicknameField.setText(nickname);
        prefs.putString(GameState.nicknameKey, nickname);
        prefs.flush();
    }

    void sendAnalytics() {
        HashMap map = new HashMap<>();
        map.put("gameMode", Enums.Mode.MultiPlayer.toString());
        map.put("username", GameState.getGmsUsername());
        map.put("category", Enums.AnalyticCategory.GamePlay.toString());
        // The count is fixed at two because this lobby only pairs two devices.
        map.put("playerCount", "2");

        game.trackAnalytics(map);
    }

    void stopTimer() {
        wifiService.logDebug("screen", "StopTimer");
        // Clears every task on the default Timer instance, which includes the invite poll.
        // One-shot tasks created with new Timer() live on their own instances and are not
        // affected.
        Timer.instance().clear();
    }

    void updateWifiStatus() {
        // The label was built with statusLabelStyle, so changing fontColor on the shared style
        // recolors it without replacing the label.
        if (wifiService.isWifiEnabled()) {
            statusLabelStyle.fontColor = Color.GREEN;
            wifiStatusLabel.setText(GameState.bundle.get("wifi_on"));
        } else {
            statusLabelStyle.fontColor = Color.RED;
            wifiStatusLabel.setText(GameState.bundle.get("wifi_off"));
        }
    }

    /**
     * Schedules the repeating poll on the default Timer, so stopTimer can end it. Each run
     * rebuilds the invite list from invitePackets and, if joined is set, moves to the game screen.
     */
    void scheduleInviteRefresh() {
        // Polls every 5 seconds for received invites and for a completed join
        Timer.Task task = new Timer.Task() {
            @Override
            public void run() {
                wifiService.logDebug(screenName, "timer.scheduleTask");
                // The invite list is rebuilt only when the map has entries, so clearing the map
                // alone leaves old names shown; resetState empties the list itself.
                if (invitePackets.size() > 0) {
                    Iterator iterator = invitePackets.entrySet().iterator();
                    Array inviteNames = new Array();
                    while (iterator.hasNext()) {
                        Map.Entry mEntry = (Map.Entry) iterator.next();
                        PacketMessage msg = (PacketMessage) mEntry.getValue();
                        inviteNames.add(msg.nickname);
                    }
                    inviteList.setItems(inviteNames);
                }
                if (joined) {
                    wifiService.logDebug(screenName, "isJoined");
                    stopTimer();
                    joined = false;
                    // The joining side is marked Client and told to prepare its deck, with the
                    // team taken from this device's selection.
                    joinedMessage.gameSituation = Enums.GameSituation.ClientPrepareDeck;
                    joinedMessage.currentHostType = Enums.HostType.Client;
                    Enums.Team team = ((String) teamBox.getSelected()).equals(GameState.bundle.get("team1")) ?
                            Enums.Team.Team1 :
                            Enums.Team.Team2;
                    joinedMessage.team = team;
                    game.wifiGameScreen.inputProcessorSet = false;
                    // Unlike startGame, no new match is flagged here, and the joined packet itself
                    // is handed over.
                    game.wifiGameScreen.newMatchPending = false;
                    game.wifiGameScreen.sharedPacket = joinedMessage;
                    game.setScreen(game.wifiGameScreen);
                }
            }
        };
        // First run at once, then every 5 seconds; a repeat count of 99999 gives 100000 runs,
        // roughly 500000 seconds, so in practice only stopTimer ends it.
        Timer.schedule(task, 0, 5, 99999);
    }

    /**
     * Creates the camera, stage, widgets and listeners, then calls buildLayout. Order matters:
     * prefs must exist before getNickname fills the field, the bundle must be loaded before any
     * text is looked up, and statusLabelStyle must exist before updateWifiStatus.
     */
    public void init() {
        batch = new SpriteBatch();


        camera = new OrthographicCamera();
        viewport = new FitViewport(WIDTH, HEIGHT, camera);
        viewport.apply();
        // Centers the camera on the world, at 300 and 192 for a 600 by 384 viewport, so world
        // coordinate zero sits at the lower-left corner.
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        stage = new Stage(viewport) {
            @Override
            public boolean keyDown(int keyCode) {
                // BACK reaches this handler only because render enables catching the back key. It
                // resets the lobby and sends the menu back uninitialized, with no saved game
                // flagged.
                if (keyCode == Input.Keys.BACK) {
                    resetState();
                    game.menuScreen.initialized = false;
                    game.menuScreen.hasSavedGame = false;
                    game.setScreen(game.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        skin = GameState.getSkin();
        prefs = GameState.initPreferences();

        TextButton.TextButtonStyle buttonStyle =
                GameState.useGlassySkin ? skin.get("small", TextButton.TextButtonStyle.class)
                        : skin.get(TextButton.TextButtonStyle.class);
        // Text lookups all go through GameState.bundle, which is loaded here for en_US before the
        // first label or button is built.
        GameState.loadBundle(new Locale("en", "US", ""));
        hostMessage = new PacketMessage();
        invitePackets = new HashMap<>();
        teamBox = new SelectBox(skin);
        teamNames = new Array();
        teamNames.add(GameState.bundle.get("team1"));
        teamNames.add(GameState.bundle.get("team2"));
        teamBox.setItems(teamNames);
        refreshButton = new TextButton(GameState.bundle.get("refresh"), buttonStyle);
        connectButton = new TextButton(GameState.bundle.get("connect"), buttonStyle);
        connectButton.setVisible(false);

        acceptButton = new TextButton(GameState.bundle.get("accept_invite"), buttonStyle);
        acceptButton.setVisible(false);

        connectButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                connectToHost();
            }
        });

        acceptButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // startGame runs as a zero-delay Timer task rather than inside the click handler.
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        startGame();
                    }
                }, 0f);
            }
        });
        inviteList = new List(skin);
        inviteList.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // An index of -1 means nothing is selected, so clicks on empty space do not
                // replace hostMessage.
                if (inviteList.getSelectedIndex() != -1) {
                    wifiService.logDebug(screenName, "lstInvites click");
                    // The selected nickname picks the invite packet; an unknown name yields an
                    // empty packet.
                    hostMessage = getInvitePacket((String) inviteList.getSelected());
                    acceptButton.setVisible(true);
                }
            }
        });
        availableList = new List(skin);
        availableList.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (availableList.getSelectedIndex() != -1) {
                    // Only a picked device reveals the connect button, so connectToHost always has
                    // some selectedAddress to use, possibly an empty one.
                    selectedAddress = getDeviceAddress((String) availableList.getSelected());
                    connectButton.setVisible(true);
                }
            }
        });
        availablePlayersLabel = new Label(GameState.bundle.get("available_players"), skin);
        invitePlayersLabel = new Label(GameState.bundle.get("invite_players"), skin);
        statusLabelStyle = new Label.LabelStyle();
        statusLabelStyle.font = GameState.useGlassySkin ? skin.getFont("font") : skin.getFont("default-font");
        wifiStatusLabel = new Label(GameState.bundle.get("wifi_off"), statusLabelStyle);
        updateWifiStatus();
        nicknameLabel = new Label(GameState.bundle.get("nickname"), skin);
        nicknameField = new com.badlogic.gdx.scenes.scene2d.ui.TextField(getNickname(), skin);
        // Limits the nickname to 20 characters; saveNickname still strips spaces, so the stored
        // value can be shorter.
        nicknameField.setMaxLength(20);


        refreshButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                startDiscovery();
            }
        });

        buildLayout();
    }

    @Override
    public void pause() {
        // Leaving the app drops the receiver and clears discoveryRunning, so the next refresh goes
        // through full registration again.
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                wifiService.unregisterWifiReceiver();
            }
        }, 0f);
        discoveryRunning = false;
    }

    @Override
    public void render(float delta) {
        // Input setup happens on the first frame rather than in show, and with rendered never
        // reset, only once per screen object.
        if (!rendered) {
            rendered = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        batch.setProjectionMatrix(camera.combined);

        // The stage advances by the frame time taken from Gdx.graphics rather than the delta
        // parameter.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // After the viewport update the camera is recentered; viewportWidth and viewportHeight
        // stay at the world size, so the center remains 300 by 192.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
    }

    @Override
    public void resume() {

    }

    @Override
    public void show() {
    }
}
