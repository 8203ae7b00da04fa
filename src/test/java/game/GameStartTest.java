package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startBuildsEveryScreenAndShowsTheMenu() throws Exception {
        GameApp game = start();
        assertSame(game.menuScreen, firstScreen);
        run(() -> {
            for (Object screen : new Object[]{game.singlePlayScreen, game.optionsScreen, game.loadingScreen,
                    game.splashScreen, game.localPlayScreen, game.bluetoothScreen, game.lobbyScreen,
                    game.onlineScreen, game.statsHelper, game.trophyScreen, game.achievementScreen}) {
                assertNotNull(screen);
            }
            game.setScreen(game.menuScreen);
        });
        until(() -> game.menuScreen.startButton.getStage() != null
                && game.menuScreen.optionsButton.getStage() != null && game.menuScreen.exitButton.getStage() != null, 5);
        assertEquals("Start New Game", onGdx(() -> game.menuScreen.startButton.getText().toString()));
    }
}
