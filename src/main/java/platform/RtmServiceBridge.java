/*
 * Implements the game's GoogleServices interface by passing each call to one RtmService or
 * AnalyticsUtils method. Sign-in, leaderboards, achievements, scores, network state and
 * participants go to the service. JSON conversion and event and error logging go to
 * AnalyticsUtils. Outgoing messages are serialized to JSON bytes and compressed before the service
 * sends them. The service given to the constructor is used for every call, and nothing here checks
 * it for null.
 */
package platform;

import app.ixteria.com.android.gms.AnalyticsUtils;
import app.ixteria.com.android.gms.RtmService;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;

import game.GameApp;

import java.util.ArrayList;
import java.util.HashMap;

public class RtmServiceBridge implements GameApp.GoogleServices {
    /**
     * Public and not final, so other code can replace the service every call goes to.
     */
    public RtmService service;

    public RtmServiceBridge(RtmService service) {
        this.service = service;
    }

    @Override
    public int getWifiSignalLevel() {
        return service.getWifiSignalLevel();
    }

    @Override
    public void showLeaderboard() {
        service.showLeaderboards();
    }

    @Override
    public void signOut() {
        service.signOut();
    }

    @Override
    public String getSignInError() {
        // The sign-in error is taken from getPlayServicesError.
        return service.getPlayServicesError();
    }

    @Override
    public Boolean isNetworkAvailable() {
        return service.isNetworkAvailable();
    }

    @Override
    public GmsPlayer getPlayer() {
        return service.getPlayer();
    }

    @Override
    public void unlockAchievement(Enums.UnlockAchievements achievement) {
        service.unlockAchievement(achievement);
    }

    @Override
    public void showAchievements() {
        service.showAchievements();
    }

    @Override
    public void startSignIn() {
        // Starts sign-in by passing null to handleSignInResult instead of a result.
        service.handleSignInResult(null);
    }

    @Override
    public void submitScore(int score) {
        service.submitScore(score);
    }

    @Override
    public Object deserialize(byte[] data, Class type) {
        // Builds an object of the given type from JSON bytes; sendGmsMessage uses the inverse,
        // serialize.
        return AnalyticsUtils.fromJsonBytes(data, type);
    }

    @Override
    public byte[] serialize(Object item) {
        // Produces the JSON bytes that sendGmsMessage compresses before sending.
        return AnalyticsUtils.toJsonBytes(item);
    }

    /**
     * saveGame and loadGame have empty bodies and do nothing.
     */
    @Override
    public void saveGame() {
    }

    @Override
    public void logEvent(HashMap map) {
        AnalyticsUtils.logEvent(map);
    }

    @Override
    public String getAccountName() {
        // The signed-in player's display name.
        return service.getDisplayName();
    }

    @Override
    public void logError(String message, Exception e) {
        AnalyticsUtils.logException(message, e);
    }

    @Override
    public String getPlayerId() {
        // The player id is the service's player id.
        return service.getPlayerId();
    }

    @Override
    public void loadGame() {
    }

    @Override
    public void sendGmsMessage(GmsMessage message, String toId) {
        // Compressed, as the service's receiver expects; a null id sends to every other player.
        service.sendMessage(AnalyticsUtils.compress(serialize(message)), toId);
    }

    @Override
    public ArrayList getParticipants() {
        return service.getParticipants();
    }


}
