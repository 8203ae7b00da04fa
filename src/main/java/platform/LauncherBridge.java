package platform;

import android.widget.Toast;

import app.ixteria.com.android.AndroidLauncher;

import game.GameApp;

import java.util.ArrayList;

import session.GameSessions;
import app.ixteria.ai.GameState;

public class LauncherBridge implements GameApp.OnlineSession {
    AndroidLauncher activity;

    public LauncherBridge(AndroidLauncher activity) {
        this.activity = activity;
    }

    @Override
    public ArrayList listPlayers() {
        ArrayList games = GameSessions.listGames();
        ArrayList list = new ArrayList();
        // Every entry except the two header markers is replaced by the result of hostGame, so the
        // returned list keeps the order and size of the session list.
        for (String name : (ArrayList<String>) games) {
            // Header entries are passed through unchanged
            if (name.equals("header1") || name.equals("header2")) {
                list.add(name);
            } else {
                list.add(getPlayerName(name));
            }
        }
        return list;
    }

    @Override
    public String getPlayerName(String gameType) {
        return GameSessions.hostGame(gameType);
    }

    @Override
    public void markPlayerSeen() {
        // The name argument is the id returned by resolveText, which is an empty string when the
        // lookup throws.
        GameSessions.leaveGame(activity, resolveText(true, ""));
    }

    @Override
    public void dropStalePlayers() {
        // Disconnecting runs on a new background thread, so this call returns before the session
        // is closed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                GameSessions.disconnect(activity);
            }
        }.start();
    }

    @Override
    public String getPlayerId(String gameId) {
        return GameSessions.joinGame(gameId);
    }

    public void showToast(String text) {
        // Toasts are posted through the activity handler, so showToast can be called from any
        // thread.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When isGmsUser is true the email argument is replaced by the username with "_gms" and
     * "_local" removed. Any exception is logged and an empty id is returned.
     */
    public String resolveText(boolean isGmsUser, String email) {
        String playerId = "";
        try {
            if (isGmsUser) {
                email = GameState.getGmsUsername().replace("_gms", "").replace("_local", "");
            }
            playerId = GameSessions.joinGame(email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playerId;
    }
}
