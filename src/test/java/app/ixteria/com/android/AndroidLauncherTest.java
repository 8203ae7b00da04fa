/*
 * Starts AndroidLauncher under Robolectric and checks that GameApp is built with the phone's
 * bridges, that a toast reaches the screen and that exitApp finishes the activity.
 */
package app.ixteria.com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ixteria.com.android.wifidirect.WifiDirectService;
import game.GameApp;
import platform.BluetoothBridge;
import platform.FirestoreGameStore;
import platform.LauncherBridge;
import platform.RtmServiceBridge;
import platform.WifiDirectBridge;

/**
 * instrumentedPackages lets Robolectric apply ShadowAndroidGraphics to the libgdx Android backend,
 * which it would otherwise leave unshadowed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "android/AndroidManifest.xml", shadows = ShadowAndroidGraphics.class,
        instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {

    @Test
    public void launcherStartsTheGameWithTheRealServicesAndExitFinishesIt() {
        // Robolectric binds no service by itself: hand it the real Wi-Fi Direct service.
        WifiDirectService service = Robolectric.setupService(WifiDirectService.class);
        // Must come before the activity is built: WifiDirectBridge binds in its constructor, and
        // this binder is what onServiceConnected turns into the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), WifiDirectService.class), service.onBind(new Intent()));
        // setup() takes the activity through create, start and resume, so the game and its bridges
        // exist afterwards.
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        AndroidLauncher launcher = controller.get();
        // The first permission the launcher asks for is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        GameApp game = (GameApp) launcher.getApplicationListener();
        // The same instance shows the bind went through the service's LocalBinder.
        assertSame(service, ((WifiDirectBridge) game.connectionHandler).service);
        assertTrue(game.bluetoothController instanceof BluetoothBridge);
        assertTrue(game.googleServices instanceof RtmServiceBridge);
        assertTrue(game.onlineSession instanceof LauncherBridge);
        assertTrue(game.tableStore instanceof FirestoreGameStore);

        game.onlineSession.showToast("hello");
        // Runs anything showToast posted to the main thread before the toast text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        game.connectionHandler.exitApp();
        // service is set here, so exitApp also closed the server socket and unbound before
        // finishing.
        assertTrue(launcher.isFinishing());
    }
}
