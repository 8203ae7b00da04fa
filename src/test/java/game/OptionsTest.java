/*
 * Changes every option through the options screen and leaves with BACK. It then checks the values
 * in the satatprefs file on disk and in a freshly built OptionsScreen, and starts a single-player
 * game to see that card size, face set and theme took effect. flingLeftToRight turns the previews
 * by calling fling on their gesture listeners directly.
 */
package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameState;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

import org.junit.Test;

import cards.ui.CardImage;

public class OptionsTest {

    /**
     * Passes an x velocity of 500 and a y velocity of 0 to each ActorGestureListener on the actor
     * and skips other listeners, so one call is one swipe.
     */
    static void flingLeftToRight(Actor actor) {
        for (EventListener listener : actor.getListeners()) {
            if (listener instanceof ActorGestureListener) {
                ((ActorGestureListener) listener).fling(new InputEvent(), 500, 0, 0);
            }
        }
    }

    @Test
    public void eachOptionIsKeptAndChangesTheGame() throws Exception {
        GameApp game = start();
        run(() -> game.setScreen(game.menuScreen));
        until(() -> game.menuScreen.optionsButton.getStage() != null, 5);
        run(() -> {
            tap(game.menuScreen.optionsButton);
            OptionsScreen options = game.optionsScreen;
            assertSame(options, game.getScreen());
            tap(options.soundCheck);
            tap(options.vibratorCheck);
            tap(options.notificationCheck);
            options.connectionSelect.setSelected(GameState.bundle.get("wifi_direct"));
            // Choosing Wi-Fi Direct turns Bluetooth off in GameState at once, before Bluetooth is
            // chosen again as the value to keep.
            assertFalse(GameState.isBluetoothEnabled());
            options.connectionSelect.setSelected(GameState.bundle.get("bluetooth"));
            options.timerSlider.setValue(20);
            options.cardSizeSlider.setValue(0);
            flingLeftToRight(options.cardPreview);
            flingLeftToRight(options.themePreview);
            // The BACK key goes through the stage's own key handling and must bring back the menu.
            options.stage.keyDown(Input.Keys.BACK);
            assertSame(game.menuScreen, game.getScreen());
        });
        // kept on disk, and shown again by an options screen built as at the next start
        Preferences stored = new HeadlessPreferences("satatprefs", PREFS_DIR);
        assertTrue(stored.getBoolean(GameState.soundKey));
        assertFalse(stored.getBoolean(GameState.vibratorKey));
        assertFalse(stored.getBoolean(GameState.notificationKey));
        assertTrue(stored.getBoolean(GameState.bluetoothKey));
        assertEquals("20", stored.getString(GameState.btTimerKey));
        assertEquals("0", stored.getString(GameState.cardSizeKey));
        assertEquals("0", stored.getString(GameState.cardOldKey));
        assertEquals("2", stored.getString(GameState.cardThemeKey));
        run(() -> {
            // A new screen reads the stored values as it would at the next start.
            OptionsScreen again = new OptionsScreen(game);
            assertTrue(again.soundCheck.isChecked() && !again.vibratorCheck.isChecked() && !again.notificationCheck.isChecked());
            assertEquals(GameState.bundle.get("bluetooth"), again.connectionSelect.getSelected());
            assertEquals(20, again.timerSlider.getValue(), 0);
            assertEquals(0, again.cardSizeSlider.getValue(), 0);
            assertEquals("new_ace", again.cardPreview.getName());
            assertEquals("theme_2", again.themePreview.getName());
        });

        newSinglePlayerGame();
        chooseTroop();
        run(() -> {
            // With card size 0 the game view is 750 by 480.
            assertEquals(750, GameScreen2.viewWidth);
            assertEquals(480, GameScreen2.viewHeight);
            // The atlas data is parsed only to learn the file name of its first page, which must
            // be the file behind card "1"'s texture.
            TextureAtlas.TextureAtlasData newFaces = new TextureAtlas.TextureAtlasData(
                    Gdx.files.internal("NewCardCollection.txt"), Gdx.files.internal(""), false);
            TextureRegion ace = (TextureRegion) GameScreen2.cardTextures.get("1");
            assertEquals(newFaces.getPages().first().textureFile.name(),
                    ((FileTextureData) ace.getTexture().getTextureData()).getFileHandle().name());
            TextureRegion back = ((CardImage) GameScreen2.player2Sprites.get(0)).region;
            TextureRegion theme = GameState.getThemeRegion("2");
            // The first opponent card's back must be theme "2": the same texture and the same
            // region offsets.
            assertSame(theme.getTexture(), back.getTexture());
            assertEquals(theme.getRegionX(), back.getRegionX());
            assertEquals(theme.getRegionY(), back.getRegionY());
        });
    }
}
