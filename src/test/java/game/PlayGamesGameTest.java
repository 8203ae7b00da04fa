package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

import cards.ui.GmsCardActor;

/**
 * The Play Games game on the desktop start: signed in through the table screen, this device hosts
 * against three CPU seats.
 */
public class PlayGamesGameTest {

    @After
    public void leaveAndSignOut() throws Exception {
        // the game's timers run out once its screen no longer renders
        run(() -> game.setScreen(game.menuScreen));
        Thread.sleep(500);
        run(() -> {
            GameScreen.resetGame();
            game.setScreen(game.onlineScreen);
            tap(game.onlineScreen.signOutButton);
            game.setScreen(game.menuScreen);
        });
    }

    @AfterClass
    public static void removeStats() throws Exception {
        run(() -> Gdx.files.local("playerStats.bin").delete());
    }

    /** Online menu, Sign In, the signed-in menu's start button, then Player1 shows its high card. */
    static GameApp startHostGame() throws Exception {
        GameApp game = start();
        run(() -> game.setScreen(game.onlineScreen));
        run(() -> tap(game.onlineScreen.signInButton));
        until(() -> game.onlineScreen.startGameButton.getStage() != null, 10);
        run(() -> tap(game.onlineScreen.startGameButton));
        until(() -> game.getScreen() == game.statsHelper
                && GameScreen.stage.getActors().contains((Actor) GameScreen.initialActors.get(0), true), 10);
        run(() -> {
            // one-second turns, so Player1's countdown plays its cards
            GameScreen.turnDelay = 0;
            GameScreen.matchInfo.timeUp = 1;
            tap((Actor) GameScreen.initialActors.get(0));
        });
        return game;
    }

    /** Picks the troop when Player1 leads (the CPU picks otherwise) and waits for the deal. */
    static void waitForDeal() throws Exception {
        until(() -> {
            if (GameScreen.stage.getRoot().findActor("SelectTroopDialog") != null) {
                tap(GameDialogs.okButton);
                dragUp((Actor) GameScreen.handActors.get(0));
                tap(GameDialogs.yesButton);
            }
            return GameScreen.troopType != null && GameScreen.handActors != null
                    && GameScreen.handActors.size() == 13;
        }, 30);
    }

    @Test
    public void hostPlaysAMatchAgainstThreeCpuSeats() throws Exception {
        GameApp game = startHostGame();
        run(() -> {
            for (Enums.Players seat : new Enums.Players[]{Enums.Players.Player2, Enums.Players.Player3, Enums.Players.Player4}) {
                assertEquals("CPU", GameScreen.matchInfo.nicknameList.get(seat));
                assertEquals(app.ixteria.ai.GameState.getCardTheme(), GameScreen.matchInfo.playerMap.get(seat).cardThemeName);
            }
            assertEquals(game.googleServices.getToken(), GameScreen.matchInfo.playerMap.get(Enums.Players.Player1).id);
        });
        waitForDeal();
        until(() -> GameScreen.gameStat != null
                && GameScreen.gameStat.Team1MatchScore + GameScreen.gameStat.Team2MatchScore == 1, 120);
        // the next match is dealt, and the won or lost match reached the stats
        until(() -> GameScreen.handCount == 0 && GameScreen.troopCards != null && GameScreen.troopCards.size() == 5, 30);
        run(() -> {
            assertNotNull(GameScreen.gameStat.TeamWinning);
            String won = GameScreen.localPlayer.achievementStats.get(Enums.Achievements.MatchWon);
            String lost = GameScreen.localPlayer.achievementStats.get(Enums.Achievements.MatchLost);
            assertEquals(1, Integer.parseInt(won) + Integer.parseInt(lost));
        });
    }

    @Test
    public void afterASevenTheHostExchangesWithTheCpuAndPlayGoesOn() throws Exception {
        startHostGame();
        run(() -> {
            // arranged: Team1 won the last match 7-0
            GameScreen.gameStat = new GameStat();
            GameScreen.gameStat.TeamWinning = Enums.Team.Team1;
            GameScreen.gameStat.IsSeven = true;
        });
        until(() -> {
            if (GameScreen.stage.getRoot().findActor("SelectTroopDialog") != null) {
                tap(GameDialogs.okButton);
                dragUp((Actor) GameScreen.handActors.get(0));
                tap(GameDialogs.yesButton);
            }
            return GameScreen.stage.getRoot().findActor("ExchangeDialog") != null;
        }, 30);
        Card given = onGdx(() -> {
            tap(GameDialogs.okButton);
            for (Object actor : new ArrayList<>(GameScreen.handActors)) {
                GmsCardActor card = (GmsCardActor) actor;
                if (card.isTouchable()) {
                    tap(card);
                    tap(GameDialogs.yesButton);
                    return card.card;
                }
            }
            return null;
        });
        assertNotNull(given);
        until(() -> !GameScreen.gameStat.IsSeven && GameScreen.handActors.size() == 13, 20);
        run(() -> {
            assertTrue(GameScreen.players.get(Enums.Players.Player3).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
            assertFalse(GameScreen.players.get(Enums.Players.Player1).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
        });
    }
}
