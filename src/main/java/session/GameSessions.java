package session;

import app.ixteria.com.android.AndroidLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The online player list of this process: each player name gets a player id, and markSeen marks
 * the id as seen now. listPlayers gives the ids seen in the last hour after "header1" and the others
 * seen in the last day after "header2", most recent first; a header without ids is left out.
 */
public class GameSessions {
    /**
     * In milliseconds: 3,600,000.
     */
    static final long HOUR = 60 * 60 * 1000L;
    static final long DAY = 24 * HOUR;
    static final Map<String, String> playerNames = new HashMap<>(); // id -> name
    static final Map<String, Long> lastSeen = new HashMap<>(); // id -> time last seen

    public static synchronized ArrayList listPlayers() {
        ArrayList<String> ids = new ArrayList<>(lastSeen.keySet());
        // Sorts newest first. So every id seen within the hour comes before every older one.
        ids.sort((a, b) -> Long.compare(lastSeen.get(b), lastSeen.get(a)));
        ArrayList list = new ArrayList();
        long now = System.currentTimeMillis();
        for (String id : ids) {
            // Exactly one hour old still counts as recent. Example: a seen 10 minutes ago and b
            // seen 2 hours ago give [header1, a, header2, b]. With only b the result is [header2,
            // b].
            if (now - lastSeen.get(id) <= HOUR) {
                if (list.isEmpty()) {
                    list.add("header1");
                }
            } else if (!list.contains("header2")) {
                list.add("header2");
            }
            list.add(id);
        }
        return list;
    }

    /**
     * The display name of a listed id.
     */
    public static synchronized String getPlayerName(String id) {
        return playerNames.get(id);
    }

    /**
     * The id of a player name, given on first use. An empty name is no player and throws.
     */
    public static synchronized String getPlayerId(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("No player name");
        }
        // Linear scan by name. A name keeps the id it was given first.
        for (Map.Entry<String, String> player : playerNames.entrySet()) {
            if (player.getValue().equals(name)) {
                return player.getKey();
            }
        }
        // Ids are numbered by count. playerNames never shrinks, so a new id never repeats an old
        // one: the third name gets "player3".
        String id = "player" + (playerNames.size() + 1);
        playerNames.put(id, name);
        return id;
    }

    /**
     * Marks the player as seen now; the empty id of a failed getPlayerId is ignored.
     */
    public static synchronized void markSeen(AndroidLauncher activity, String id) {
        // Ids that getPlayerId never gave out are ignored.
        if (playerNames.containsKey(id)) {
            lastSeen.put(id, System.currentTimeMillis());
        }
    }

    /**
     * Drops the players not seen in the last day from the list.
     */
    public static synchronized void dropStalePlayers(AndroidLauncher activity) {
        long now = System.currentTimeMillis();
        // This removes only the time. The id and name stay in playerNames, so a returning name
        // gets its old id back.
        lastSeen.values().removeIf(time -> now - time > DAY);
    }
}
