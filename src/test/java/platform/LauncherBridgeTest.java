/*
 * Tests LauncherBridge on a Robolectric-built AndroidLauncher whose GameState.prefs is a proxy
 * keeping values in a map, so GameState reads back what the test and the bridge wrote. The tests
 * check player listing order and id resolution with no name.
 */
package platform;

import static org.junit.Assert.assertEquals;

import app.ixteria.ai.GameState;
import app.ixteria.com.android.AndroidLauncher;

import com.badlogic.gdx.Preferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherBridgeTest {
    /**
     * A new test instance per test gives each test an empty map.
     */
    final Map<String, Object> prefs = new HashMap<>();
    LauncherBridge bridge;

    @Before
    public void setUp() {
        // GameState's preferences, kept in a map
        GameState.prefs = (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(),
                new Class<?>[]{Preferences.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("put")) {
                        prefs.put((String) args[0], args[1]);
                        // Returning the proxy lets chained put calls work.
                        return proxy;
                    }
                    if (name.equals("contains")) {
                        return prefs.containsKey(args[0]);
                    }
                    if (name.startsWith("get") && args != null) {
                        // A stored value wins, then the caller's default, then "" for String
                        // getters and false otherwise; getString("x") with nothing stored gives
                        // "".
                        return prefs.containsKey(args[0]) ? prefs.get(args[0]) : args.length > 1 ? args[1]
                                : method.getReturnType() == String.class ? "" : Boolean.FALSE;
                    }
                    return null;
                });
        // get() builds the activity without running its lifecycle.
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).get();
        bridge = new LauncherBridge(activity);
    }

    @Test
    public void leaveGameListsTheSignedInPlayerFirstByName() {
        GameState.setGmsUsername("dora_gms");
        // Marking the player seen first puts them in the list, after the "header1" entry, as
        // "dora" without the "_gms" suffix.
        bridge.markPlayerSeen();
        ArrayList list = bridge.listPlayers();
        assertEquals("header1", list.get(0));
        assertEquals("dora", list.get(1));
    }

    @Test
    public void resolvePlayerIdGivesNoIdWhenThereIsNoName() {
        GameState.setGmsUsername("");
        // With no name the id is empty whatever the second argument is.
        assertEquals("", bridge.resolvePlayerId(true, "ignored"));
    }
}
