/*
 * Runs the libGDX game: it builds every screen once in create(), starts on the menu, and lets
 * screens switch through the inherited setScreen. Platform services come in through five
 * interfaces handed to the constructor. Two of them are also copied into GameState statics, and
 * the screens reach the rest through public fields. trackAnalytics defers event logging onto the
 * shared Timer, and pause/resume stop that Timer and shift its pending tasks by the time spent
 * paused.
 */
package game;

import app.ixteria.ai.GameState;

import app.ixteria.com.objects.BtDevice;
import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;
import app.ixteria.com.objects.PacketMessage;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GameApp extends Game {

	/**
	 * Each screen is created once in create(); MenuScreen reads these fields at click time and may
	 * replace singlePlayScreen with a new instance.
	 */
	MenuScreen menuScreen;
	GameScreen2 singlePlayScreen;
	OptionsScreen optionsScreen;
	GameScreen3 wonTricksScreen;
	MultiplayerGameScreen2 wifiGameScreen;
	WifiLobbyScreen wifiLobbyScreen;
	LobbyScreen bluetoothLobbyScreen;
	MultiplayerScreen bluetoothGameScreen;
	TableScreen tableScreen;
	GameScreen playGamesScreen;
	PlayerListScreen playerListScreen;
	MultiplayerGameScreen firestoreGameScreen;
	/**
	 * Cleared on the first matching menu access; for SinglePlay this also limits the
	 * markPlayerSeen thread to one start per GameApp.
	 */
	boolean firstSinglePlay = true;
	boolean firstOnlinePlay = true;
	boolean firstLocalPlay = true;
	boolean firstOptions = true;
	/**
	 * Wall time in milliseconds taken in pause() and read back in resume().
	 */
	long pausedAt;

	public ConnectionHandler connectionHandler;
	public BluetoothController bluetoothController;
	public GoogleServices googleServices;
	public OnlineSession onlineSession;
	public Analytics tableStore;

	/**
	 * Supplied through the constructor; MenuScreen calls isOnline, isWifiDirectAvailable,
	 * usesKeyNavigation, getVersion and exitApp on it.
	 */
	public interface ConnectionHandler {

		public boolean isOnline();
		ArrayList getDevices ();
		public String getStatus ();
		public String getVersion();
		public void clearPeers ();
		public void connectDevice(String hostType, String address);
		public void discoverPeers();
		public void unregisterWifiReceiver();

		boolean usesKeyNavigation();
		void setPendingPacket(PacketMessage message);

        void registerWifiReceiver();

        void exitApp();

		void startReceiving(Enums.DeviceStatus status);

		boolean isWifiEnabled();

		PacketMessage getPendingPacket();

		void sendMessage(PacketMessage message, Enums.DeviceStatus status);

		boolean isWifiDirectAvailable();

		boolean isOnlinePlayAvailable();

		String getRemoteAddress();

		String getGroupOwnerAddress();

		String getDefaultNickname();

		void logDebug(String tag, String text);

		boolean isHost();
	}

	/**
	 * Supplied through the constructor, passed to the Bluetooth game screen and GameState;
	 * MenuScreen checks isServer and hasBluetoothAdapter.
	 */
	public interface BluetoothController {

		boolean isSearching();
		void setDevices(Array devices);
		void showMessage(String message);
		void setVisible(boolean value);
		boolean isConnected();
		boolean isServer();
		void startServer ();
		void startDiscovery ();
		void stopServer ();
		void stopDiscovery ();
		boolean allDevicesReady ();
		void connectDevice(BtDevice device);
		void listenForClients(int maxClients);
		String getDeviceName ();
		String getAddress ();
		boolean isBluetoothAvailable ();
		void disconnectAll ();
		HashMap getBondedDevices();
		boolean hasBluetoothAdapter();
		ArrayList getConnectedDevices();

        boolean isBluetoothOn();

		void sendBtMessage(BtMessage message, String address);

	}

	/**
	 * trackAnalytics calls isNetworkAvailable and logEvent on it; the same instance is stored in
	 * GameState.
	 */
	public interface GoogleServices {

		Boolean isNetworkAvailable();
		void showLeaderboard();
		void signOut();
		void showAchievements();
		GmsPlayer getPlayer();
		String getSignInError();
		void submitScore(int highScore);
		void unlockAchievement(Enums.UnlockAchievements id);
		String getAccountName();
		void startSignIn();
		void loadGame();
		void saveGame();
		byte[] serialize(Object data);
		public Object deserialize(byte[] data, Class objectClass);
		void logEvent(HashMap params);
		void logError(String text, Exception e);

		int getWifiSignalLevel ();

		String getPlayerId();

		void sendGmsMessage(GmsMessage message, String toId);

		ArrayList getParticipants();
	}

	/**
	 * markPlayerSeen is called from a background thread in trackAnalytics.
	 */
	public interface OnlineSession {

		ArrayList listPlayers();
		String getPlayerName(String id);
		String getPlayerId(String name);
		void markPlayerSeen();
		void dropStalePlayers();
		void showToast(String text);
	}

	/**
	 * Held in tableStore, which may be null; dispose() and MenuScreen.exitMenu call
	 * removeListeners then setPlayerInactive on it.
	 */
	public interface Analytics {

		void updateInteractionDate();
		void removeListeners();
		void setPlayerInactive();
		void postAction(Enums.ActionType action, Map params);
		boolean isTableFull(String table);
		HashMap readActionValues(boolean acknowledge);
		void freeSeat();
		void retireInactivePlayers();
		void clearActionType(String table);
		void registerPlayer(Map properties);
		void takeSeat(String table, String slot);
		Map getTables();
		String getPlayerState(String key);
		void listenToMatches(String table);
		Map getSeatedPlayers(String table);
		String getActionType();
		boolean allAcknowledged();
		Date getCurrentTime();
		boolean mergeActionValues(Enums.ActionType action, Map params);
		HashMap getActionValues(boolean acknowledge);
	}

	public GameApp(ConnectionHandler connectionHandler, BluetoothController bluetoothController, GoogleServices googleServices, OnlineSession onlineSession, Analytics tableStore) {

		this.connectionHandler = connectionHandler;
		this.bluetoothController = bluetoothController;
		this.googleServices = googleServices;
		this.onlineSession = onlineSession;
		this.tableStore = tableStore;
		// Set in the constructor, so the statics are in place before create() builds screens that
		// may read them.
		GameState.googleServices = googleServices;
		GameState.bluetoothController = bluetoothController;
	}

	/**
	 * Replaces the lobby screen made in create() with a fresh one, then turns Bluetooth on in
	 * GameState.
	 */
	void initBluetooth() {

		bluetoothLobbyScreen = new LobbyScreen(this);
		GameState.enableBluetooth();
	}

	/**
	 * Logging runs as a Timer task with zero delay, so it happens on the next frame and not inside
	 * the click handler. Nothing is logged while the network is down.
	 */
	void trackAnalytics(final HashMap params) {

		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {

				String category = "";
				if (googleServices.isNetworkAvailable()) {

					// params must map "category" to a String, or the equals call below fails.
					category = (String) params.get("category");

					// Menu-access events also need a String under "screenName".
					if (category.equals(Enums.AnalyticCategory.MenuAccess.toString())) {

						String screenName = (String) params.get("screenName");
						if (screenName.equals(Enums.ScreenName.SinglePlay.toString()) && firstSinglePlay) {

							firstSinglePlay = false;
							googleServices.logEvent(params);

							// markPlayerSeen goes to the online service, so it runs on its own thread
							// to keep blocking network work off the render thread. Local usernames
							// skip it.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {

									if (GameState.getGmsUsername().contains("_local")) {
									} else {
										onlineSession.markPlayerSeen();
									}
								}
							});

							thread.start();
						}
						else if (screenName.equals(Enums.ScreenName.LocalPlay.toString()) && firstLocalPlay) {

							firstLocalPlay = false;
							googleServices.logEvent(params);
						}
						else if (screenName.equals(Enums.ScreenName.OnlinePlay.toString()) && firstOnlinePlay) {

							firstOnlinePlay = false;
							googleServices.logEvent(params);
						}
						else if (screenName.equals(Enums.ScreenName.Option.toString()) && firstOptions) {

							firstOptions = false;
							googleServices.logEvent(params);
						}
						else {

							// Reached for any other screen name and for repeat visits once a flag
							// is cleared, so those accesses are still logged.
							googleServices.logEvent(params);
						}
					}
					else if (category.equals(Enums.AnalyticCategory.Options.toString())) {

						// Builds one summary such as
						// BT_ON_<timer>-SIZE_<size>-THEME_<theme>-OLD_<old>, or starting BT_OFF
						// when Bluetooth is disabled.
						String preferences = GameState.isBluetoothEnabled() ? "BT_ON_" + GameState.getBtTimer() : "BT_OFF";

						preferences += "-SIZE_" + GameState.getCardSize();
						preferences += "-THEME_" + GameState.getCardTheme();
						preferences += "-OLD_" + GameState.getCardOld();

						// The Options event is a new map, so any other entries in params are not
						// sent.
						HashMap optionsEvent = new HashMap();
						optionsEvent.put("username", GameState.getGmsUsername());
						optionsEvent.put("category", category);
						optionsEvent.put("preferences", preferences);

						googleServices.logEvent(optionsEvent);
					}
					else {
						googleServices.logEvent(params);
					}
				}
			}
		}, 0);
	}

	public void create()
	{
		// Screen constructors only keep the GameApp reference; the menu listeners read the other
		// screen fields when clicked, after all of them exist.
		menuScreen = new MenuScreen(this);

		singlePlayScreen = new GameScreen2(this);
		optionsScreen = new OptionsScreen(this);
		wonTricksScreen = new GameScreen3(this);
		wifiGameScreen = new MultiplayerGameScreen2(this, connectionHandler);
		wifiLobbyScreen = new WifiLobbyScreen(this);

		bluetoothLobbyScreen = new LobbyScreen(this);
		bluetoothGameScreen = new MultiplayerScreen(this, bluetoothController);
		tableScreen = new TableScreen(this);
		playGamesScreen = new GameScreen(this);
		playerListScreen = new PlayerListScreen(this);
		firestoreGameScreen = new MultiplayerGameScreen(this);
		setScreen(menuScreen);
	}

	@Override
	public void dispose() {

		// Assets are released first; the table store clean-up below then runs only when a store
		// was supplied.
		GameState.releaseAssets();

		// The table store is optional here. A null store skips its final clean-up.
		if (tableStore != null) {

			tableStore.removeListeners();
			tableStore.setPlayerInactive();
		}
	}

	@Override
	public void pause() {

		// Stopping the Timer halts every scheduled task, including queued trackAnalytics logging.
		pausedAt = TimeUtils.nanosToMillis(TimeUtils.nanoTime());
		Timer.instance().stop();
	}

	@Override
	public void resume() {

		// Pushes pending tasks back by the pause length, e.g. paused at 10,000 ms and resumed at
		// 13,500 ms delays them 3,500 ms, so their remaining wait is unchanged.
		Timer.instance().delay(TimeUtils.nanosToMillis(TimeUtils.nanoTime()) - pausedAt);
		Timer.instance().start();
	}
}
