/*
 * Stand-in for Play Games' leaderboards client: no server here, so each leaderboard keeps its best
 * submitted score in this process (in `bestScores`), and the leaderboard screen is a plain intent
 * that nothing on the device answers.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;

public class LeaderboardsClient {

    public static final HashMap<String, Long> bestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            // Higher wins here, whatever the board's sort order.
            if (best == null || score > best)
                bestScores.put(leaderboardId, score);
        }
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }
}
