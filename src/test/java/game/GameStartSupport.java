package game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessApplicationLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import ui.CardActor;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.ixteria.ai.GameDialogs;
import app.ixteria.com.objects.Enums;
import desktop.DesktopAnalytics;
import desktop.DesktopBluetooth;
import desktop.DesktopConnection;
import desktop.DesktopGoogleServices;
import desktop.DesktopOnlineSession;

/**
 * Test support: the real GameApp, started once per JVM on libGDX's headless backend with a GL
 * stand-in (calls return zero; new shaders and programs get a handle and report compiled and
 * linked). Tests act on the game thread through onGdx, as libGDX's input and timers do.
 */
public class GameStartSupport {
    /**
     * Headless preferences are read under the user's home directory, in this folder.
     */
    static final String PREFS_DIR = ".game-test";
    /**
     * Started once and shared by every test in the class loader, so tests must leave it at a known
     * screen.
     */
    static GameApp game;
    static Object firstScreen;
    /**
     * Written on the game thread and read on test threads.
     */
    static volatile Throwable failure;
    static final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    static GameApp start() throws Exception {
        return start(new DesktopBluetooth(), new DesktopAnalytics());
    }

    /** The game on the given Bluetooth controller and table store, if it is not running yet in this class loader. */
    static synchronized GameApp start(GameApp.BluetoothController bluetooth, GameApp.Analytics analytics) throws Exception {
        if (game == null) {
            // Saved preferences are removed before the first start so a run begins from defaults.
            new File(System.getProperty("user.home"), PREFS_DIR + "/satatprefs").delete();
            // Every GL call goes to gl(). It is set before the application starts, so the first
            // frame already uses it.
            Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
                    new Class<?>[]{GL20.class}, (proxy, m, args) -> gl(m, args));
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.preferencesDirectory = PREFS_DIR;
            // A frame every 5 ms, which bounds how long posted work waits and matches until's
            // polling.
            config.updatesPerSecond = 200;
            final GameApp app = new GameApp(new DesktopConnection(), bluetooth,
                    new DesktopGoogleServices(), new DesktopOnlineSession(), analytics);
            new HeadlessApplication(app, config) {{
                // An exception ends the main loop. Recording it lets check fail the test at once
                // instead of waiting out a timeout.
                mainLoopThread.setUncaughtExceptionHandler((t, e) -> failure = e);
                setApplicationLogger(new HeadlessApplicationLogger() {
                    @Override
                    public void error(String tag, String message, Throwable exception) {
                        // Logged errors fail the next check, not only uncaught ones.
                        errors.add(tag + ": " + message + ": " + exception);
                        super.error(tag, message, exception);
                    }
                });
            }};
            // Up to 30 seconds for the first screen. A thread failure ends the wait early.
            long end = System.currentTimeMillis() + 30000;
            while (app.getScreen() == null && failure == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            check();
            firstScreen = app.getScreen();
            game = app;
        }
        return game;
    }

    static Object gl(Method m, Object[] args) {
        String name = m.getName();
        // Shader and program status queries answer 1, so compiling and linking are reported as
        // succeeded.
        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
                && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
            ((IntBuffer) args[2]).put(0, 1);
        }
        Class<?> type = m.getReturnType();
        // glCreate calls return 1 because a handle of 0 means failure. Other ints give 0, booleans
        // false, strings empty, everything else null.
        return type == int.class ? (name.startsWith("glCreate") ? 1 : 0) : type == boolean.class ? false
                : type == float.class ? 0f : type == String.class ? "" : null;
    }

    static void check() {
        if (failure != null) throw new AssertionError("game thread failed", failure);
        if (!errors.isEmpty()) {
            String logged = errors.toString();
            errors.clear(); // reported once, not again by the next test
            throw new AssertionError("errors logged: " + logged);
        }
    }

    /** Runs work on the game thread between two frames and returns its result. */
    static <T> T onGdx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // Game objects are touched only on the game thread. The task runs there between two
        // frames.
        Gdx.app.postRunnable(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The work's own failure, such as an AssertionError, is rethrown unwrapped.
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        } catch (TimeoutException e) {
            // On a timeout, a dead or erroring game thread is reported before the timeout itself.
            check();
            throw e;
        }
    }

    static void run(Runnable work) throws Exception {
        onGdx(() -> { work.run(); return null; });
    }

    /** Lets frames pass until the condition, read on the game thread, holds. */
    static void until(Callable<Boolean> condition, int seconds) throws Exception {
        // With a long multiplication, large second counts cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onGdx(condition)) {
            // Checked every round so a game failure ends the wait early.
            check();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
        // Catches errors logged during the frame that satisfied the condition.
        check();
    }

    /** Fires an input event at the actor, at local (x, y), as the stage would deliver it. */
    static void fire(Actor actor, InputEvent.Type type, float x, float y) {
        Vector2 at = actor.localToStageCoordinates(new Vector2(x, y));
        InputEvent event = new InputEvent();
        event.setType(type);
        event.setStageX(at.x);
        event.setStageY(at.y);
        event.setTouchFocus(false); // a real touchUp would end the focus again
        actor.fire(event);
    }

    /** A tap on the actor's centre. */
    static void tap(Actor actor) {
        // Down and up both at the centre, so the up lands inside and counts as a click.
        fire(actor, InputEvent.Type.touchDown, actor.getWidth() / 2, actor.getHeight() / 2);
        fire(actor, InputEvent.Type.touchUp, actor.getWidth() / 2, actor.getHeight() / 2);
    }

    /** Drags the actor up by three of its heights, which plays a hand card. */
    static void dragUp(Actor actor) {
        fire(actor, InputEvent.Type.touchDragged, actor.getWidth() / 2, actor.getHeight() * 3);
    }

    /** Presses Start New Game and waits for Player1's troop pick (five cards and a warning). */
    static GameApp newSinglePlayerGame() throws Exception {
        GameApp game = start();
        // With no delay, CPU turns do not hold the test up.
        GameScreen2.refreshDelay = 0;
        if (onGdx(() -> game.getScreen() == game.singlePlayScreen)) {
            // back to the menu first, as a person does, and let a CPU turn already under way end
            run(() -> GameScreen2.stage.keyDown(Input.Keys.BACK));
            Thread.sleep(200);
        }
        run(() -> tap(game.menuScreen.startButton));
        until(() -> game.getScreen() == game.singlePlayScreen && GameScreen2.handSprites != null
                && GameScreen2.stage.getRoot().findActor("SelectTroopDialog") != null, 10);
        return game;
    }

    /** OK on the warning, drags the first of the five cards up, confirms its suit as troop. */
    static Enums.CardType chooseTroop() throws Exception {
        Enums.CardType troop = onGdx(() -> {
            tap(GameDialogs.okButton);
            CardActor card = (CardActor) GameScreen2.handSprites.get(0);
            dragUp(card);
            tap(GameDialogs.yesButton);
            return card.card.Type;
        });
        // The troop counts as chosen only once it is applied and the full hand of thirteen is laid
        // out.
        until(() -> GameScreen2.trumpSuit == troop && GameScreen2.handSprites.size() == 13, 10);
        return troop;
    }

    /** Plays Player1's turns, each with the first card the game accepts, until done holds. */
    static void playUntil(Callable<Boolean> done, int seconds) throws Exception {
        until(() -> {
            if (done.call()) return true;
            if (GameScreen2.currentTurn == Enums.Players.Player1 && GameScreen2.handActive
                    && GameScreen2.trumpSuit != null && GameScreen2.handSprites != null) {
                // A copy, because playing a card changes the list.
                for (Object sprite : new ArrayList<>(GameScreen2.handSprites)) {
                    CardActor card = (CardActor) sprite;
                    if (card.isTouchable()) {
                        dragUp(card);
                        // Stops after the first card accepted, so only one card is played per
                        // turn.
                        if (card.played) break;
                    }
                }
            }
            return false;
        }, seconds);
    }
}
