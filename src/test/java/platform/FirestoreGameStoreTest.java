/*
 * Exercises FirestoreGameStore as four players sharing one backing store per test. Each store
 * registers its player; tests then take seats, post and merge actions, and read the result through
 * a different store to show the change reached shared data. The cases cover leaving a table, seat
 * ownership, merging under the wrong action type, and retiring players whose last interaction is
 * old.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.ixteria.com.objects.Enums;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Four FirestoreGameStores, as on four phones, against one Firestore stand-in store (each test
 * has a new application, so a fresh store).
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreGameStoreTest {
    /**
     * stores[i] holds player "p" + (i + 1).
     */
    FirestoreGameStore[] stores = new FirestoreGameStore[4];

    @Before
    public void registerFourPlayers() {
        // startListening's Timer needs an application; its delayed freeSeat() is not run here
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (proxy, method, args) -> null);
        for (int i = 0; i < 4; i++) {
            // All four get the current time, so retireInactivePlayers keeps them in the last test.
            stores[i] = register("p" + (i + 1), System.currentTimeMillis());
        }
    }

    /**
     * InteractionDate comes from the given milliseconds, letting a caller register a backdated
     * player.
     */
    FirestoreGameStore register(String id, long interactionTime) {
        FirestoreGameStore store = new FirestoreGameStore(RuntimeEnvironment.getApplication());
        Map<String, Object> properties = new HashMap<>();
        properties.put("PlayerId", id);
        properties.put("Nickname", id + "_gms");
        properties.put("Active", Boolean.TRUE);
        properties.put("InteractionDate", new Timestamp(interactionTime));
        store.registerPlayer(properties);
        return store;
    }

    static Map<String, Object> values(String slot, String value) {
        Map<String, Object> values = new HashMap<>();
        values.put(slot, value);
        // For example, values("Slot2", "7") gives {ActionValues={Slot2=7}}.
        return Collections.singletonMap("ActionValues", values);
    }

    @Test
    public void aPlayerWhoLeavesIsSeenAndTheNextGamesHostClearsTheLeave() {
        for (int i = 0; i < 4; i++) {
            stores[i].takeSeat("Table1", "Slot" + (i + 1));
            stores[i].listenToMatches("Table1");
        }
        // the fourth player leaves: the others see LeaveGame, and the seat is free again
        stores[3].postAction(Enums.ActionType.LeaveGame, new HashMap());
        stores[3].removeListeners();
        stores[3].freeSeat();
        // Read through another player's store to show the action reached shared state.
        assertEquals("LeaveGame", stores[1].getActionType());
        assertFalse(stores[0].isTableFull("Table1"));
        assertFalse(((Map) stores[0].getTables().get("Table1")).containsKey("Slot4"));

        // the next game's host clears the old action type before anyone polls it
        stores[0].clearActionType("Table1");
        // After clearing, the action type reads as the empty string.
        assertEquals("", stores[1].getActionType());
    }

    @Test
    public void aTakenSeatStaysWithItsPlayerAndAPlayerHoldsOneSeat() {
        stores[0].takeSeat("Table2", "Slot1");
        // Slot1 is taken, so this is refused: the seat stays with p1 and p2's PlayerTable stays
        // empty.
        stores[1].takeSeat("Table2", "Slot1");
        assertEquals("p1", ((Map) stores[2].getTables().get("Table2")).get("Slot1"));
        assertEquals("", stores[1].getPlayerState("PlayerTable"));

        // Taking a seat elsewhere empties p1's old table, so a player holds one seat at a time.
        stores[0].takeSeat("Table3", "Slot2");
        assertEquals(new HashMap(), stores[2].getTables().get("Table2"));
        assertEquals("p1", ((Map) stores[2].getTables().get("Table3")).get("Slot2"));
    }

    @Test
    public void aMoveOfAnotherActionTypeIsNotSent() {
        stores[0].takeSeat("Table1", "Slot1");
        stores[1].takeSeat("Table1", "Slot2");
        stores[0].listenToMatches("Table1");
        stores[1].listenToMatches("Table1");
        stores[0].postAction(Enums.ActionType.ExchangeCard, new HashMap());

        // The posted action is ExchangeCard, so merging as Play returns false and p1's action
        // values stay empty.
        assertFalse(stores[1].mergeActionValues(Enums.ActionType.Play, values("Slot2", "7")));
        assertEquals(new HashMap(), stores[0].getActionValues(false));
    }

    @Test
    public void clearExpiresAStalePlayerAndFreesItsSeat() {
        // Last seen two hours ago, so this player counts as inactive.
        FirestoreGameStore stale = register("p5", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        stale.takeSeat("Table4", "Slot1");
        assertEquals(5, stores[0].getPlayers().size());

        // Retiring removes p5 and frees its Table4 seat, leaving only the four fresh players.
        stores[0].retireInactivePlayers();
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2", "p3", "p4")), stores[0].getPlayers().keySet());
        assertEquals(new HashMap(), stores[1].getTables().get("Table4"));
    }
}
