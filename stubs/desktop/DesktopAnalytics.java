/*
 * Desktop stand-in for the phone's online table store: five empty tables (and the test table)
 * that nobody else joins. The local player can take and leave a seat.
 */
package desktop;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.ixteria.com.objects.Enums;
import game.GameApp;

public class DesktopAnalytics implements GameApp.Analytics {

    HashMap<String, HashMap<String, String>> tables = new HashMap<>();
    HashMap<String, String> playerState = new HashMap<>();
    String playerId = "desktop";
    Map player = new HashMap();

    public DesktopAnalytics() {
        for (String name : new String[] {"Table1", "Table2", "Table3", "Table4", "Table5", "TableTest"}) {
            tables.put(name, new HashMap<String, String>());
        }
    }

    public void updateInteractionDate() { }
    public void removeListeners() { }
    public void setPlayerInactive() { }
    public void postAction(Enums.ActionType action, Map params) { }
    public boolean isTableFull(String table) { return tables.containsKey(table) && tables.get(table).size() == 4; }
    public HashMap readActionValues(boolean acknowledge) { return new HashMap(); }

    /** Frees the local player's seat. */
    public void freeSeat() {
        for (HashMap<String, String> slots : tables.values()) {
            slots.values().remove(playerId);
        }
    }

    public void retireInactivePlayers() { }
    public void clearActionType(String table) { }

    /** Registers the local player (PlayerId, Nickname, CardTheme...). */
    public void registerPlayer(Map properties) {
        player = new HashMap(properties);
        playerId = String.valueOf(properties.get("PlayerId"));
    }

    /** Takes a free seat, leaving the one held before. */
    public void takeSeat(String table, String slot) {
        freeSeat();
        if (!tables.get(table).containsKey(slot)) {
            tables.get(table).put(slot, playerId);
            playerState.put("playerSlot", slot);
            playerState.put("PlayerTable", table);
            playerState.put("PlayerSeated", Boolean.TRUE.toString());
        }
    }

    public Map getTables() {
        HashMap copy = new HashMap();
        for (Map.Entry<String, HashMap<String, String>> table : tables.entrySet()) {
            copy.put(table.getKey(), new HashMap(table.getValue()));
        }
        return copy;
    }

    public String getPlayerState(String key) { return playerState.containsKey(key) ? playerState.get(key) : ""; }
    public void listenToMatches(String table) { }

    /** Maps each taken slot of a table to its player's data: only the local player sits here. */
    public Map getSeatedPlayers(String table) {
        HashMap players = new HashMap();
        for (Map.Entry<String, String> slot : tables.get(table).entrySet()) {
            players.put(slot.getKey(), player);
        }
        return players;
    }

    public String getActionType() { return ""; }
    public boolean allAcknowledged() { return false; }
    public Date getCurrentTime() { return new Date(); }
    public boolean mergeActionValues(Enums.ActionType action, Map params) { return false; }
    public HashMap getActionValues(boolean acknowledge) { return new HashMap(); }
}
