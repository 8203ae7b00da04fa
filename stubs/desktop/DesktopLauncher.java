/*
 * Desktop start (a stand-in for the phone's launcher): runs the real GameApp on libGDX's LWJGL3
 * backend in a window, with plain desktop stand-ins of the phone's platform services.
 */
package desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import game.GameApp;

public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Card game");
        config.setWindowedMode(800, 480);
        new Lwjgl3Application(new GameApp(new DesktopConnection(), new DesktopBluetooth(),
                new DesktopGoogleServices(), new DesktopOnlineSession(), new DesktopAnalytics()), config);
    }
}
