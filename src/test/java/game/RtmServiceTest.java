/*
 * Runs the Play Games bridge under Robolectric with a real Activity and libGDX's Android
 * preferences and files. Gdx.app is a proxy that runs posted runnables at once and returns 0 for
 * int methods and null for all others. Each test gets a fresh RtmServiceBridge, set as
 * GameScreen's Play Games client, and signs out afterwards. The tests cover sign-in and sign-out,
 * scoring an unlocked achievement, the player stats file, and a guest's exchange message reaching
 * the host.
 */
package game;

import static org.junit.Assert.*;

import android.app.Activity;

import app.ixteria.ai.GameState;
import app.ixteria.com.android.gms.RtmService;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.GmsPlayer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.RtmServiceBridge;

/**
 * The phone's Play Games path: RtmServiceBridge over RtmService over the Play Games stand-in, with
 * libGDX's Android preferences and files, and a libGDX application that runs posted work at once.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmServiceTest {
    Activity activity;
    RtmServiceBridge bridge;

    /**
     * Returns a bridge that is already signed in. PlayGamesGameTest uses it with a null activity.
     */
    static RtmServiceBridge signedInBridge(Activity activity) {
        RtmServiceBridge bridge = new RtmServiceBridge(new RtmService(activity));
        bridge.startSignIn();
        return bridge;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (proxy, method, args) -> {
                    // Posted work runs on the caller's thread, so its results can be checked as
                    // soon as the call returns.
                    if (method.getName().equals("postRunnable")) ((Runnable) args[0]).run();
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Gdx.files = new DefaultAndroidFiles(activity.getAssets(), activity, false);
        // Uses the same preference name as the desktop tests, backed by SharedPreferences opened
        // in mode 0.
        GameState.prefs = new AndroidPreferences(activity.getSharedPreferences("satatprefs", 0));
        bridge = new RtmServiceBridge(new RtmService(activity));
        // The GameApp gets only the bridge, and its other platform hooks are null.
        GameScreen.game = new GameApp(null, null, bridge, null, null);
        GameScreen.gmsClient = bridge;
    }

    @After
    public void signOut() {
        bridge.signOut();
    }

    @Test
    public void signInStoresTheNameAndOpensTheSignedInMenuAndSignOutForgetsThePlayer() {
        // Cleared first so that the next assertion shows startSignIn set the flag.
        TableScreen.returnToMenuPending = false;
        assertTrue(bridge.isNetworkAvailable());
        assertNull(bridge.getSignInError());
        assertNull(bridge.getPlayerId());

        bridge.startSignIn();
        assertTrue(TableScreen.returnToMenuPending);
        // The stored username is the account name with "_gms" added, so "Player" becomes
        // "Player_gms".
        assertEquals("Player_gms", GameState.getGmsUsername());
        assertEquals("Player", bridge.getAccountName());
        assertNotNull(bridge.getPlayerId());

        bridge.signOut();
        assertNull(bridge.getPlayerId());
        assertNull(bridge.getAccountName());
    }

    @Test
    public void anAchievementTheGameUnlocksReachesPlayGamesOnceWithItsScore() {
        bridge.startSignIn();
        GameScreen.localPlayer = new GmsPlayer();
        GameScreen.initAchievementStats();
        GameScreen.localPlayer.achievementStats.put(Enums.Achievements.OverallScore, "40");

        GameScreen.unlockAchievement(Enums.UnlockAchievements.Seven);
        // The second unlock must not score again: 40 plus 100 gives 140, not 240.
        GameScreen.unlockAchievement(Enums.UnlockAchievements.Seven);
        assertTrue(AchievementsClient.unlocked.contains("Seven"));
        assertEquals(Long.valueOf(140), LeaderboardsClient.bestScores.get("OverallScore"));
        assertEquals("140", GameScreen.localPlayer.achievementStats.get(Enums.Achievements.OverallScore));
    }

    @Test
    public void playerStatsAreWrittenToPlayerStatsBinAndReadBack() {
        GmsPlayer player = new GmsPlayer();
        player.achievementStats = new HashMap<>();
        player.achievementStats.put(Enums.Achievements.MatchWon, "3");
        player.unlockAchievements = new ArrayList<>();
        player.unlockAchievements.add(Enums.UnlockAchievements.KillAce);

        // Writes playerStats.bin to local storage, and loadGmsPlayer must give back equal stats
        // and unlock lists.
        GameState.savePlayerStats(player);
        assertTrue(Gdx.files.local("playerStats.bin").exists());
        GmsPlayer loaded = GameState.loadGmsPlayer();
        assertEquals(player.achievementStats, loaded.achievementStats);
        assertEquals(player.unlockAchievements, loaded.unlockAchievements);
    }

    @Test
    public void aGuestsExchangeCardsReachTheHostScreenThroughItsEntry() {
        bridge.startSignIn();
        // A second signed-in bridge on its own activity acts as the guest.
        RtmServiceBridge guest = signedInBridge(Robolectric.buildActivity(Activity.class).setup().get());
        GameScreen.isHost = true;
        // Cleared so that the assertion can only pass if the message set it.
        GameScreen.player1Picks = null;
        Card card = new Card();
        card.Id = "H12";
        GmsMessage message = new GmsMessage();
        message.actionType = Enums.ActionType.ExchangeCard;
        message.playerTurn = Enums.Players.Player3;
        message.fiveCard = new ArrayList<>();
        message.fiveCard.add(card);

        // With a null recipient and this device as host, the guest's fiveCard must end up in
        // player1Picks.
        guest.sendGmsMessage(message, null);
        guest.signOut();
        assertEquals("H12", ((Card) GameScreen.player1Picks.get(0)).Id);
    }
}
