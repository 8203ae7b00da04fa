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
        ArrayList playerIds = GameSessions.listPlayers();
        ArrayList list = new ArrayList();
        // Every entry except the two header markers is replaced by the result of getPlayerName, so the
        // returned list keeps the order and size of the session list.
        for (String id : (ArrayList<String>) playerIds) {
            // Header entries are passed through unchanged
            if (id.equals("header1") || id.equals("header2")) {
                list.add(id);
            } else {
                list.add(getPlayerName(id));
            }
        }
        return list;
    }

    @Override
    public String getPlayerName(String playerId) {
        return GameSessions.getPlayerName(playerId);
    }

    @Override
    public void markPlayerSeen() {
        // The id argument is the one returned by resolvePlayerId, which is an empty string when the
        // lookup throws.
        GameSessions.markSeen(activity, resolvePlayerId(true, ""));
    }

    @Override
    public void dropStalePlayers() {
        // Disconnecting runs on a new background thread, so this call returns before the session
        // is closed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                GameSessions.dropStalePlayers(activity);
            }
        }.start();
    }

    @Override
    public String getPlayerId(String name) {
        return GameSessions.getPlayerId(name);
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
     * When isGmsUser is true the name argument is replaced by the username with "_gms" and
     * "_local" removed. Any exception is logged and an empty id is returned.
     */
    public String resolvePlayerId(boolean isGmsUser, String name) {
        String playerId = "";
        try {
            if (isGmsUser) {
                name = GameState.getGmsUsername().replace("_gms", "").replace("_local", "");
            }
            playerId = GameSessions.getPlayerId(name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playerId;
    }
}
