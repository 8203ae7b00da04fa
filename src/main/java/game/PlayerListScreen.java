package game;

import app.ixteria.ai.GameState;
import cards.ui.CardImage;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;

public class PlayerListScreen implements Screen {
	GameApp game;

	// Logical Camera Stuff
	Camera camera;
	int worldHeight = 384;
	int worldWidth = 600;
	Viewport viewport;

	// Drawing Stuff
	SpriteBatch batch;

	// Input Stuff
	Skin skin;
	Stage stage;
	public boolean inputInitialized = false;
	boolean refreshPending = false;

	// Style definitions
	Label.LabelStyle textStyle;
	Label.LabelStyle titleStyle;
	Label.LabelStyle headerStyle;
	Label.LabelStyle currentPlayerStyle;
	ScrollPane.ScrollPaneStyle scrollStyle;

	// Widgets
	Label statusLabel;
	Table playerTable;
	ScrollPane scrollPane;

	// Misc
	CardImage closeButton;

	public PlayerListScreen(GameApp game) {
		/////////////////////////////////////////////////
		// SCREEN & RENDERING
		/////////////////////////////////////////////////
		// Keep local reference
		this.game = game;

		// Create and Apply Viewport to match coordinates to actual screen resolution
		camera = new OrthographicCamera();
		// Layout uses a fixed 600x384 world, and FitViewport letterboxes it to any window size.
		viewport = new FitViewport(worldWidth, worldHeight, camera);
		viewport.apply();

		// Place the Camera Centered on the viewable area
		camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);

		// Prep for Drawing
		batch = new SpriteBatch();

		/////////////////////////////////////////////////
		// INPUT
		/////////////////////////////////////////////////
		// Get the shared skin
		skin = GameState.getSkin();
		stage = new Stage(viewport) {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Input.Keys.BACK) {
					// Clearing inputInitialized before switching lets the online screen take input
					// again when it shows.
					game.tableScreen.inputInitialized = false;
					game.setScreen(game.tableScreen);
				}
				// The key is still passed on, so stage actors also receive BACK.
				return super.keyDown(keyCode);
			}
		};

		/////////////////////////////////////////////////
		// STYLES
		/////////////////////////////////////////////////
		// Font Styles
		textStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
		// Each style copies the skin's default style, so changing fontColor does not alter the
		// shared skin.
		titleStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
		titleStyle.fontColor = Color.GREEN;
		headerStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
		headerStyle.fontColor = Color.ORANGE;
		currentPlayerStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
		currentPlayerStyle.fontColor = Color.RED;

		if (GameState.useGlassySkin) {
			// The two skins name their font differently. Only textStyle gets the font set here;
			// the other styles keep the skin's default font.
			textStyle.font = skin.getFont("font");

		} else {
			textStyle.font = skin.getFont("default-font");
		}

		// Scroller Bar Style
		NinePatch scrollKnob = new NinePatch(new Texture(Gdx.files.internal("scrollBar.png")), 2, 2, 2, 2);
		scrollStyle = new ScrollPane.ScrollPaneStyle();
		scrollStyle.vScrollKnob = new NinePatchDrawable(scrollKnob);

		/////////////////////////////////////////////////
		// WIDGETS
		/////////////////////////////////////////////////
		// Status Label
		statusLabel = new Label("", textStyle);

		// Player Table
		playerTable = new Table(skin);
		scrollPane = new ScrollPane(playerTable, scrollStyle);
		// With smooth scrolling and bar fading off, the knob responds at once and stays visible.
		scrollPane.setSmoothScrolling(false);
		scrollPane.setFadeScrollBars(false);

		// Close Button
		addCloseButton();

		// Build the Layout
		buildLayout();
	}

	/**
	 * Creates our table layout, places in our widgets, and adds it all to a stage
	 */
	void buildLayout() {
		Table table;

		// Create table and make it cover entire screen
		table = new Table(skin);
		table.setFillParent(true);

		table.add(statusLabel).row();
		// The list area is fixed at 450x200 world units. Longer lists scroll inside it.
		table.add(scrollPane).padTop(20).width(450).height(200);
		stage.addActor(table);
	}

	public void addCloseButton() {
		closeButton = new CardImage(GameState.getCloseRegion());
		closeButton.setName("closeImage");
		// The position is in world units from the bottom-left corner.
		closeButton.setPosition(10, 10);
		closeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// This mirrors the BACK key path so both ways out leave the online screen in the
				// same state.
				game.tableScreen.inputInitialized = false;
				game.setScreen(game.tableScreen);
				return true;
			}
		});
		stage.addActor(closeButton);
	}

	@Override
	public void dispose() {
		batch.dispose();
		stage.dispose();
		((NinePatchDrawable) scrollStyle.vScrollKnob).getPatch().getTexture().dispose();
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.badlogic.gdx.Screen#render(float)
	 */
	@Override
	public void render(float deltaTime) {
		// Input is claimed on the first render rather than in show(). Resetting this public flag
		// to false makes the screen take input again the next time it renders.
		if (inputInitialized == false) {
			inputInitialized = true;
			// Route input to the stage
			Gdx.input.setInputProcessor(stage);
			// Catch the Android back key and halt normal behavior
			Gdx.input.setCatchBackKey(true);
		}

		// Other code only sets this flag. The refresh itself always runs here on the render
		// thread, once per request.
		if (refreshPending == true) {
			refreshPending = false;
			refreshPlayerList();
		}

		// Clear the overall canvas
		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Update camera
		camera.update();

		// Update Everything
		batch.setProjectionMatrix(camera.combined);

		// Draw
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Update viewport when window changes size - keeps everything sized
		// correctly
		viewport.update(width, height);

		// Update camera to re-center within the new resolution
		camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
	}

	@Override
	public void resume() {
	}

	@Override
	public void show() {
	}

	/**
	 * Refreshes the list of online players and the status label.
	 */
	void refreshPlayerList() {
		// The "_gms" suffix is stripped so the name matches the bare names in the online list.
		// replace() removes every occurrence, not just a trailing one.
		String currentPlayerName = GameState.getGmsUsername().replace("_gms", "");
		statusLabel.setText(GameState.bundle.get("retrieve_player_list"));

		// Delay the retrieval and processing to allow the UI to update
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				// This runs from the Timer with zero delay, after the current frame. The
				// "retrieving" status gets drawn once before the list is rebuilt.
				Array<Label> players = new Array<Label>();
				// The old rows stay visible until this task runs. The rows are then rebuilt from
				// scratch, so repeated refreshes do not add duplicate rows.
				playerTable.clear();
				int playerCount = 0;

				// mark if the header for players logged on in the last hour was added
				boolean hasAddedHeader1 = false;

				// Add each of the players
				for (String name : (ArrayList<String>) game.onlineSession.listPlayers()) {
					// "header1" and "header2" are marker entries in the name list. They become
					// section headings and are not counted as players.
					if (name.equals("header1")) {
						players.add(new Label(GameState.bundle.get("available_last_hour"), titleStyle));
						hasAddedHeader1 = true;
						continue;
					}
					if (name.equals("header2")) {
						// The blank spacer goes in only when the last-hour section came first, so
						// a list that starts with "header2" has no empty row at the top.
						if (hasAddedHeader1 == true) {
							players.add(new Label("", textStyle));
						}
						players.add(new Label(GameState.bundle.get("online_today"), headerStyle));
						continue;
					}
					if (name.equals(currentPlayerName)) {
						players.add(new Label(name, currentPlayerStyle));
					} else {
						players.add(new Label(name, textStyle));
					}
					// Only real player names reach this count, and the current player is included.
					playerCount++;
				}

				// Add all player labels to the table
				for (Label lbl : players) {
					playerTable.add(lbl).row();
				}

				// The format string takes the player count and a plural suffix: 1 gives "" and 0
				// or 2 and more give "s".
				statusLabel.setText(String.format(GameState.bundle.get("player_online"), playerCount, playerCount != 1 ? "s" : ""));
			}
		}, 0);
	}

}
