package app.ixteria.com.android.gms;

import android.app.Activity;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import game.GameScreen;
import game.TableScreen;

import java.util.ArrayList;

/**
 * The phone's Play Games service behind RtmServiceBridge: sign-in, achievements, the leaderboard and
 * the real-time messages of the Play Games game. Until sign-in completes there is no player, and the
 * player id and account name are null.
 */
public class RtmService implements OnRealTimeMessageReceivedListener {

    // Achievements are registered under the names of Enums.UnlockAchievements; the one leaderboard
    // holds the overall score.
    static final String LEADERBOARD_ID = Enums.Achievements.OverallScore.toString();
    /**
     * Request codes for the two Play Games screens. Distinct values let the activity's
     * onActivityResult tell the results apart.
     */
    static final int RC_ACHIEVEMENTS = 9003;
    static final int RC_LEADERBOARD = 9004;

    Activity activity;
    GamesSignInClient signInClient;
    AchievementsClient achievementsClient;
    LeaderboardsClient leaderboardsClient;
    RealTimeMultiplayerClient realTimeClient;
    Player player;
    String playServicesError;

    public RtmService(Activity activity) {
        this.activity = activity;
        signInClient = PlayGames.getGamesSignInClient(activity);
        achievementsClient = PlayGames.getAchievementsClient(activity);
        leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        realTimeClient = PlayGames.getRealTimeMultiplayerClient(activity);
    }

    /**
     * Wi-Fi signal level from 0 to 100.
     */
    public int getWifiSignalLevel() {
        return AnalyticsUtils.getWifiSignalLevel(activity);
    }

    public Boolean isNetworkAvailable() {
        return AnalyticsUtils.isNetworkAvailable(activity);
    }

    /**
     * Null while Play Games can be used; after a failed sign-in, its message, given once so the next
     * tap tries again.
     */
    public String getPlayServicesError() {
        String error = playServicesError;
        playServicesError = null;
        return error;
    }

    /**
     * With null it starts the sign-in, which comes back here with the signed-in player. The player
     * joins the message room, its name is stored, and the table screen shows its signed-in menu.
     */
    public void handleSignInResult(Player signedIn) {
        if (signedIn == null) {
            // The listener calls back into this method with the player, so the code below runs
            // only after a successful sign-in. A failure stores its message instead.
            signInClient.signIn(new GamesSignInClient.OnSignInCompleteListener() {
                @Override
                public void onSignInComplete(Player result, Exception error) {
                    if (error != null)
                        playServicesError = error.getMessage();
                    else
                        handleSignInResult(result);
                }
            });
            return;
        }
        player = signedIn;
        // This service is the message listener, so room messages arrive in
        // onRealTimeMessageReceived.
        realTimeClient.join(player.getPlayerId(), this);
        // A display name X is stored as X_gms.
        GameState.setGmsUsername(player.getDisplayName() + "_gms");
        TableScreen.returnToMenuPending = true;
    }

    public void signOut() {
        // The room is left before signing out. Clearing player makes the id and name getters
        // return null.
        realTimeClient.leave();
        signInClient.signOut();
        player = null;
    }

    public GmsPlayer getPlayer() {
        // Read from GameState, not from the signed-in Player, so it does not wait on sign-in.
        return GameState.loadGmsPlayer();
    }

    public void unlockAchievement(Enums.UnlockAchievements achievement) {
        // The id is the enum constant's name, so renaming a constant changes which achievement
        // unlocks.
        achievementsClient.unlock(achievement.toString());
    }

    public void showAchievements() {
        activity.startActivityForResult(achievementsClient.getAchievementsIntent(), RC_ACHIEVEMENTS);
    }

    public void showLeaderboards() {
        activity.startActivityForResult(leaderboardsClient.getLeaderboardIntent(LEADERBOARD_ID), RC_LEADERBOARD);
    }

    public void submitScore(int score) {
        leaderboardsClient.submitScore(LEADERBOARD_ID, score);
    }

    /**
     * The signed-in player's display name.
     */
    public String getDisplayName() {
        return player == null ? null : player.getDisplayName();
    }

    public String getPlayerId() {
        return player == null ? null : player.getPlayerId();
    }

    /**
     * Sends to one participant, or with a null id to every other participant of the room.
     */
    public void sendMessage(byte[] data, String toId) {
        if (toId != null) {
            realTimeClient.sendReliableMessage(data, toId);
            return;
        }
        // One reliable send per other participant. With none, nothing is sent.
        for (Object participantId : getParticipants())
            realTimeClient.sendReliableMessage(data, (String) participantId);
    }

    /**
     * The ids of the room's other participants, in the room's order.
     */
    public ArrayList getParticipants() {
        ArrayList others = new ArrayList();
        for (String participantId : realTimeClient.getParticipantIds()) {
            // Before sign-in getPlayerId is null and no id equals it, so the list then holds every
            // participant.
            if (!participantId.equals(getPlayerId()))
                others.add(participantId);
        }
        return others;
    }

    /**
     * Messages arrive compressed (see RtmServiceBridge.sendGmsMessage) and enter the Play Games
     * screen on the libGDX thread.
     */
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        final GmsMessage gmsMessage = (GmsMessage) AnalyticsUtils.fromJsonBytes(
                AnalyticsUtils.decompress(message.getMessageData()), GmsMessage.class);
        // GameScreen is only reached on the libGDX thread. gmsMessage is final so the Runnable can
        // capture it.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                GameScreen.receiveMessage(gmsMessage);
            }
        });
    }
}
