/*
 * Desktop stand-in for Google Play Games: signs a local player in when the table screen asks,
 * says achievements and leaderboards are not available here, and serializes with Gson as the
 * phone does.
 */
package desktop;

import com.badlogic.gdx.Gdx;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;
import game.GameApp;
import game.TableScreen;

public class DesktopGoogleServices implements GameApp.GoogleServices {

    String playerName;

    public Boolean isNetworkAvailable() { return true; }
    public void showLeaderboard() { Gdx.app.log("Play Games", "Leaderboards are not available here"); }
    public void signOut() { playerName = null; }
    public void showAchievements() { Gdx.app.log("Play Games", "Achievements are not available here"); }
    public GmsPlayer getPlayer() { return null; }
    public String getSignInError() { return null; }
    public void submitScore(int highScore) { Gdx.app.log("Play Games", "Score " + highScore); }
    public void unlockAchievement(Enums.UnlockAchievements id) { Gdx.app.log("Play Games", "Achievement " + id); }
    public String getAccountName() { return playerName; }

    /** Sign-in: the local player is signed in at once, as a finished sign-in on the phone. */
    public void startSignIn() {
        playerName = System.getProperty("user.name", "Player");
        GameState.setGmsUsername(playerName + "_gms");
        TableScreen.returnToMenuPending = true;
    }

    public void loadGame() { }
    public void saveGame() { }
    public byte[] serialize(Object data) { return new Gson().toJson(data).getBytes(StandardCharsets.UTF_8); }
    public Object deserialize(byte[] data, Class objectClass) {
        return new Gson().fromJson(new String(data, StandardCharsets.UTF_8), objectClass);
    }
    public void logEvent(HashMap params) { Gdx.app.debug("Event", String.valueOf(params)); }
    public void logError(String text, Exception e) { Gdx.app.error("Error", text, e); }
    public int getWifiSignalLevel() { return 100; }
    public String getPlayerId() { return playerName; }
    public void sendGmsMessage(GmsMessage message, String toId) { }
    public ArrayList getParticipants() { return new ArrayList(); }
}
