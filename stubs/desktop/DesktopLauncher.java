/*
 * Desktop start (a stand-in for the phone's launcher): runs the real GameApp on libGDX's LWJGL3
 * backend in a window, with plain desktop stand-ins of the phone's platform services. Escape is the
 * phone's back key.
 */
package desktop;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import org.lwjgl.glfw.GLFW;

import game.GameApp;

public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Card game");
        config.setWindowedMode(800, 480);
        new Lwjgl3Application(new GameApp(new DesktopConnection(), new DesktopBluetooth(),
                new DesktopGoogleServices(), new DesktopOnlineSession(), new DesktopAnalytics()), config) {
            @Override
            public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new DefaultLwjgl3Input(window) {
                    @Override
                    public int getGdxKeyCode(int key) {
                        // libGDX maps Escape to Keys.ESCAPE; here it becomes BACK.
                        return key == GLFW.GLFW_KEY_ESCAPE ? Input.Keys.BACK : super.getGdxKeyCode(key);
                    }
                };
            }
        };
    }
}
