/*
 * Shows the hands a team has won in the current mode as fanned rows of cards, and returns to that
 * mode's game screen on the back key or a tap on the close button. Hands and card images come from
 * static maps held by the active mode's screen. render binds input once and, while handsLoaded is
 * false, clears the stage, adds the close button and schedules layoutHands on a Timer.
 */
package game;

import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;

import app.ixteria.ai.GameState;
import cards.ui.CardImage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameScreen3 implements Screen {

    int viewportHeight = 384;
    int viewportWidth = 600;
    GameApp game;
    /**
     * When false, the next render makes the stage the input processor and catches the back key.
     */
    public boolean inputBound = false;
    /**
     * False makes the next render rebuild the stage and lay out the hands again; the back key sets
     * it false.
     */
    boolean handsLoaded = false;

    Camera camera;
    Viewport viewport;
    SpriteBatch batch;
    Skin skin;
    Stage stage;
    CardImage closeButton;
    /**
     * Kept across calls to layoutHands. Its height places the rows, and it is filled from
     * Player1's card only while still null.
     */
    TextureAtlas.AtlasRegion lastRegion;
    TextureRegion redBorder;
    ShapeRenderer shapeRenderer;

    /**
     * mode picks both the data source and the screen to return to; team picks which closed hands
     * count as won.
     */
    Enums.Mode mode = Enums.Mode.SinglePlayer;
    Enums.Team team = Enums.Team.Team1;
    boolean useAltImages = false;

    public GameScreen3(final GameApp game) {
        this.game = game;

        camera = new OrthographicCamera();
        viewport = new FitViewport(viewportWidth, viewportHeight, camera);
        viewport.apply();

        // Centering the camera on half the viewport size puts world (0,0) at the bottom-left
        // corner, which the card and button positions assume.
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
        batch = new SpriteBatch();
        skin = GameState.getSkin();
        // When key navigation is in use, the close button shows the back image instead of the
        // close image.
        useAltImages = game.connectionHandler.usesKeyNavigation();

        stage = new Stage(viewport) {
            @Override
            public boolean keyDown(int keyCode) {
                // Clearing the stage and handsLoaded makes the next showing rebuild the layout.
                // super.keyDown still runs, so actors can handle the key too.
                if(keyCode == Input.Keys.BACK) {
                    stage.clear();
                    handsLoaded = false;
                    if(mode.equals(Enums.Mode.SinglePlayer)) {
                        // Resetting the target screen's static flag makes it set its own input
                        // processor again when it renders.
                        GameScreen2.inputInitialized = false;
                        game.setScreen(game.singlePlayScreen);
                    } else if(mode.equals(Enums.Mode.BtMultiPlayer)) {
                        MultiplayerScreen.inputBound=false;
                        game.setScreen(game.bluetoothGameScreen);
                    } else if(mode.equals(Enums.Mode.GmsMultiPlayer)) {
                        GameScreen.inputBound = false;
                        game.setScreen(game.playGamesScreen);
                    } else if(mode.equals(Enums.Mode.FsMultiPlayer)) {
                        MultiplayerGameScreen.inputConfigured = false;
                        game.setScreen(game.firestoreGameScreen);
                    } else {
                        MultiplayerGameScreen2.inputProcessorSet = false;
                        game.setScreen(game.wifiGameScreen);
                    }
                }

                return super.keyDown(keyCode);
            }
        };

        Texture redBorderTexture = new Texture(Gdx.files.internal("red-border.png"));
        redBorderTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        redBorder = new TextureRegion(redBorderTexture);
        shapeRenderer = new ShapeRenderer();

        setupCloseButton();
    }

    public void setupCloseButton() {
        TextureRegion closeRegion = useAltImages ? GameState.getBackRegion() : GameState.getCloseRegion();
        closeButton = new CardImage(closeRegion);
        closeButton.setName("closeImage");
        closeButton.setPosition(10, 10);

        closeButton.addListener(
                new InputListener() {
                    // Unlike the back key, this leaves the stage and handsLoaded as they are, so
                    // the laid-out cards remain when the screen is shown again. Returning true
                    // claims the touch.
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if(mode.equals(Enums.Mode.SinglePlayer)) {
                            GameScreen2.inputInitialized = false;
                            game.setScreen(game.singlePlayScreen);
                        } else if(mode.equals(Enums.Mode.BtMultiPlayer)) {
                            MultiplayerScreen.inputBound=false;
                            game.setScreen(game.bluetoothGameScreen);
                        } else if(mode.equals(Enums.Mode.GmsMultiPlayer)) {
                            GameScreen.inputBound = false;
                            game.setScreen(game.playGamesScreen);
                        } else if(mode.equals(Enums.Mode.FsMultiPlayer)) {
                            MultiplayerGameScreen.inputConfigured = false;
                            game.setScreen(game.firestoreGameScreen);
                        } else {
                            MultiplayerGameScreen2.inputProcessorSet = false;
                            game.setScreen(game.wifiGameScreen);
                        }
                        return true;
                    }
                }
        );
    }
    @Override
    public void show() {

    }

    public void layoutHands() {

        handsLoaded = true;
        // Counts won hands of team in key order, and chooses each hand's slot in the two rows.
        int winCount = 0;

        // Four slots per hand, indexed by CardPosition minus one, so cards and borders are added
        // in position order.
        ArrayList<CardImage> cards = new ArrayList<>();
        ArrayList<CardImage> borders = new ArrayList<>();

        HashMap<String, Hand> hands;
        HashMap<String, TextureAtlas.AtlasRegion> images;

        if(mode.equals(Enums.Mode.SinglePlayer)) {
            hands = GameScreen2.handHistory;
            images = GameScreen2.cardTextures;
        } else if(mode.equals(Enums.Mode.BtMultiPlayer)) {
            hands = MultiplayerScreen.handPlayed;
            images = MultiplayerScreen.atlasRegions;
        } else if(mode.equals(Enums.Mode.GmsMultiPlayer)) {
            hands = GameScreen.handsById;
            images = GameScreen.cardTextures;
        } else if(mode.equals(Enums.Mode.FsMultiPlayer)) {
            hands = MultiplayerGameScreen.hands;
            images = MultiplayerGameScreen.cardRegions;
        } else {
            hands = MultiplayerGameScreen2.handHistory;
            images = MultiplayerGameScreen2.cardImages;
        }

        if(hands == null || images == null) { return; }

        // Hands are looked up by the keys "1" up to the map's size, so a map of three is read at
        // "1", "2" and "3". A missing key is skipped.
        for(int k = 1; k <= hands.size(); k++) {
            String key = String.valueOf(k);
            Hand hand = hands.get(key);

            cards.clear();
            borders.clear();

            if(hand == null) { continue; }
            // The first hand not yet closed ends the layout, so later hands are never shown.
            if(!hand.Closed) { return; }

            if(hand.TeamWon.equals(team)) {
                // Placeholder nulls let set() fill slots by position; a CardPosition outside 1 to
                // 4 would throw IndexOutOfBoundsException.
                for(int l = 0; l<4; l++) {
                    cards.add(null);
                    borders.add(null);
                }
                winCount++;
                // The eighth won hand returns before it is laid out, so at most seven hands
                // appear: four in the top row and three below.
                if(winCount == 8) { return; }
                HashMap<Enums.Players, HandDetail> cardPlayed = hand.CardPlayed;
                if(lastRegion == null) {
                    lastRegion = images.get(cardPlayed.get(Enums.Players.Player1).Card.ImageName);
                }
                // Height comes from whatever region was assigned last, which after the first won
                // hand is the previous hand's last card.
                float cardHeight = lastRegion.getRegionHeight();


                // Won hands are laid out in two rows of four; each card is fanned by its position
                for(Map.Entry<Enums.Players, HandDetail> entry : cardPlayed.entrySet()) {
                    lastRegion = images.get(entry.getValue().Card.ImageName);
                    CardImage cardImage = new CardImage(lastRegion);
                    float x = 10f;
                    float y;
                    // With a card 100 high, hands 1 to 4 sit at x 10, 150, 300, 450 and y 384 -
                    // 120 = 264. Hands 5 to 7 sit at x 10, 150, 300 and y 384 - 300 = 84.
                    if(winCount <= 4) {
                        if (winCount != 1) {
                            x = (winCount - 1) * 150;
                        }
                        y = viewportHeight - cardHeight * 1.2f;
                    } else {
                        if (winCount != 5) {
                            x = (winCount - 5) * 150;
                        }
                        y = viewportHeight - cardHeight * 3f;
                    }

                    cardImage.setPosition(x, y);
                    cardImage.setOrigin(0,0);
                    // Rotating about the bottom-left origin fans the cards: positions 1 to 4 turn
                    // 0, -12.5, -25 and -37.5 degrees.
                    cardImage.setRotation(entry.getValue().CardPosition == 1 ? 0:((entry.getValue().CardPosition-1) * -12.5f));

                    cards.set(entry.getValue().CardPosition-1, cardImage);

                    if(entry.getValue().Won) {
                        CardImage border = new CardImage(redBorder);
                        // The border sits 2 units down and left of its card and takes the same
                        // rotation, marking the card whose Won flag is set.
                        border.setPosition(x-2, y-2);
                        border.setOrigin(0,0);
                        border.setRotation(entry.getValue().CardPosition == 1 ? 0:((entry.getValue().CardPosition-1) * -12.5f));
                        borders.set(entry.getValue().CardPosition-1, border);
                    }
                }

                // Each border is added right after its card, so it draws over that card, and
                // higher positions draw over lower ones.
                for(int i = 0; i<4; i++) {
                    stage.addActor(cards.get(i));
                    if(borders.get(i) != null) {
                        stage.addActor(borders.get(i));
                    }
                }
            }
        }
    }

    @Override
    public void render(float delta) {

        if(!inputBound) {
            inputBound = true;
            Gdx.input.setInputProcessor(stage);
            Gdx.input.setCatchBackKey(true);
        }

        if(!handsLoaded) {
            stage.clear();
            stage.addActor(closeButton);
            // Set before scheduling, so later frames do not queue the layout again.
            handsLoaded = true;

            Timer layoutTimer= new Timer();
            Timer.Task layoutTask = new Timer.Task() {
                @Override
                public void run() {
                    layoutHands();
                    // Its one task done, the timer stops and leaves the timer thread.
                    layoutTimer.stop();
                }
            };

            // A zero delay runs the layout on the timer's first firing, after the close button is
            // already on the stage.
            layoutTimer.scheduleTask(layoutTask, 0.0f);
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        batch.setProjectionMatrix(camera.combined);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // After the viewport updates, the camera is re-centered so the origin stays at the
        // bottom-left.
        viewport.update(width, height);
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        shapeRenderer.dispose();
        // The border texture is only reachable through its region, so it is released from there.
        redBorder.getTexture().dispose();
    }
}
