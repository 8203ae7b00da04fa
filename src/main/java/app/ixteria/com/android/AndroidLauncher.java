package app.ixteria.com.android;

import android.Manifest;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ixteria.com.android.gms.AnalyticsUtils;
import app.ixteria.com.android.gms.RtmService;
import game.GameApp;
import platform.BluetoothBridge;
import platform.FirestoreGameStore;
import platform.LauncherBridge;
import platform.RtmServiceBridge;
import platform.WifiDirectBridge;

/**
 * The phone's start: creates the platform services and the game. Its Handler `handler`
 * (AndroidApplication's) runs platform work on the main thread.
 */
public class AndroidLauncher extends AndroidApplication {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wi-Fi Direct and Bluetooth discovery need the location permission.
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		// Assigned before the game is created, so it is set before any game code runs.
		AnalyticsUtils.analytics = FirebaseAnalytics.getInstance(this);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// requestPermissions does not wait for the answer, so these bridges are built while the
		// permission may still be pending. Each one gets this Activity.
		initialize(new GameApp(new WifiDirectBridge(this), new BluetoothBridge(this),
				new RtmServiceBridge(new RtmService(this)), new LauncherBridge(this), new FirestoreGameStore(this)), config);
	}
}
