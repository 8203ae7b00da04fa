/*
 * Tests the static player maps of GameSessions: ids stay stable per name, listPlayers splits
 * players under "header1" and "header2" by last-seen time, and dropStalePlayers removes old
 * entries.
 */
package session;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GameSessionsTest {

    @Before
    public void emptyList() {
        // Both maps are static, so each test starts by emptying them.
        GameSessions.playerNames.clear();
        GameSessions.lastSeen.clear();
    }

    @Test
    public void listPlayersPutsTheLastHourFirstAndDropStalePlayersDropsThoseOlderThanADay() {
        String ann = GameSessions.getPlayerId("ann");
        String bob = GameSessions.getPlayerId("bob");
        String cid = GameSessions.getPlayerId("cid");
        assertEquals(ann, GameSessions.getPlayerId("ann"));
        GameSessions.markSeen(null, ann);
        GameSessions.markSeen(null, "");
        // These timestamps are written directly: bob, seen a minute ago, must land under header1,
        // and cid, seen two hours ago, under header2.
        GameSessions.lastSeen.put(bob, System.currentTimeMillis() - 60 * 1000);
        GameSessions.lastSeen.put(cid, System.currentTimeMillis() - 2 * GameSessions.HOUR);
        assertEquals(Arrays.asList("header1", ann, bob, "header2", cid), GameSessions.listPlayers());

        GameSessions.lastSeen.put(cid, System.currentTimeMillis() - 2 * GameSessions.DAY);
        // cid is now two days old and must be dropped, while ann and bob stay.
        GameSessions.dropStalePlayers(null);
        assertEquals(Arrays.asList("header1", ann, bob), GameSessions.listPlayers());
    }
}
