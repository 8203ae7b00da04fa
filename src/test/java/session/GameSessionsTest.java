package session;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GameSessionsTest {

    @Before
    public void emptyList() {
        GameSessions.playerNames.clear();
        GameSessions.lastSeen.clear();
    }

    @Test
    public void listGamesPutsTheLastHourFirstAndDisconnectDropsThoseOlderThanADay() {
        String ann = GameSessions.joinGame("ann");
        String bob = GameSessions.joinGame("bob");
        String cid = GameSessions.joinGame("cid");
        assertEquals(ann, GameSessions.joinGame("ann"));
        GameSessions.leaveGame(null, ann);
        GameSessions.leaveGame(null, "");
        GameSessions.lastSeen.put(bob, System.currentTimeMillis() - 60 * 1000);
        GameSessions.lastSeen.put(cid, System.currentTimeMillis() - 2 * GameSessions.HOUR);
        assertEquals(Arrays.asList("header1", ann, bob, "header2", cid), GameSessions.listGames());

        GameSessions.lastSeen.put(cid, System.currentTimeMillis() - 2 * GameSessions.DAY);
        GameSessions.disconnect(null);
        assertEquals(Arrays.asList("header1", ann, bob), GameSessions.listGames());
    }
}
