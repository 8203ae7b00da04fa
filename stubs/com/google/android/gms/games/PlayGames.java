/*
 * Stand-in for Google Play Games Services' entry point (com.google.android.gms.games): there is no
 * Google account or server here. The clients answer at once: sign-in gives the activity a local
 * player, achievements and scores are kept in this process, the achievement and leaderboard screens
 * are plain intents, and real-time messages pass between the clients of this process.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Activity activity) {
        return new RealTimeMultiplayerClient();
    }
}
