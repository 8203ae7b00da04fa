/*
 * Desktop stand-in for the phone's online session: no other online players. Toasts go to the log.
 */
package desktop;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Arrays;

import app.ixteria.ai.GameState;
import game.GameApp;

public class DesktopOnlineSession implements GameApp.OnlineSession {

    public ArrayList listPlayers() { return new ArrayList(Arrays.asList("header1", GameState.getGmsUsername())); }
    public String getPlayerName(String id) { return id; }
    public String getPlayerId(String name) { return name; }
    public void markPlayerSeen() { }
    public void dropStalePlayers() { }
    public void showToast(String text) { Gdx.app.log("Toast", text); }
}
