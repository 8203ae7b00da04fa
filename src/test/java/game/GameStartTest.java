/*
 * Starts the headless GameApp and checks that the menu is the first screen and that every other
 * screen has been built. It then shows the menu again and waits for its three buttons to reach a
 * stage, and reads the start button's label on the libGDX thread.
 */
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
            for (Object screen : new Object[]{game.singlePlayScreen, game.optionsScreen, game.wonTricksScreen,
                    game.wifiGameScreen, game.wifiLobbyScreen, game.bluetoothLobbyScreen, game.bluetoothGameScreen,
                    game.tableScreen, game.playGamesScreen, game.playerListScreen, game.firestoreGameScreen}) {
                assertNotNull(screen);
            }
            game.setScreen(game.menuScreen);
        });
        // The buttons join a stage only once the menu is shown, so this polls for up to five
        // seconds instead of checking at once.
        until(() -> game.menuScreen.startButton.getStage() != null
                && game.menuScreen.optionsButton.getStage() != null && game.menuScreen.exitButton.getStage() != null, 5);
        assertEquals("Start New Game", onGdx(() -> game.menuScreen.startButton.getText().toString()));
    }
}
