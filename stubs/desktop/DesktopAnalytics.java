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

    public void startSession() { }
    public void flush() { }
    public void endSession() { }
    public void logAction(Enums.ActionType action, Map params) { }
    public boolean hasEvent(String table) { return tables.containsKey(table) && tables.get(table).size() == 4; }
    public HashMap getEvents(boolean hasActionCountIncreased) { return new HashMap(); }

    /** Frees the local player's seat. */
    public void reset() {
        for (HashMap<String, String> slots : tables.values()) {
            slots.values().remove(playerId);
        }
    }

    public void clear() { }
    public void setUserId(String table) { }

    /** Registers the local player (PlayerId, Nickname, CardTheme...). */
    public void setUserProperties(Map properties) {
        player = new HashMap(properties);
        playerId = String.valueOf(properties.get("PlayerId"));
    }

    /** Takes a free seat, leaving the one held before. */
    public void setProperty(String table, String slot) {
        reset();
        if (!tables.get(table).containsKey(slot)) {
            tables.get(table).put(slot, playerId);
            playerState.put("playerSlot", slot);
            playerState.put("PlayerTable", table);
            playerState.put("PlayerSeated", Boolean.TRUE.toString());
        }
    }

    public Map getUserProperties() {
        HashMap copy = new HashMap();
        for (Map.Entry<String, HashMap<String, String>> table : tables.entrySet()) {
            copy.put(table.getKey(), new HashMap(table.getValue()));
        }
        return copy;
    }

    public String getPreference(String key) { return playerState.containsKey(key) ? playerState.get(key) : ""; }
    public void setScreenName(String table) { }

    /** Maps each taken slot of a table to its player's data: only the local player sits here. */
    public Map getEventParams(String table) {
        HashMap players = new HashMap();
        for (Map.Entry<String, String> slot : tables.get(table).entrySet()) {
            players.put(slot.getKey(), player);
        }
        return players;
    }

    public String getSessionId() { return ""; }
    public boolean isEnabled() { return false; }
    public Date getSessionStart() { return new Date(); }
    public boolean logOnce(Enums.ActionType action, Map params) { return false; }
    public HashMap getSummary(boolean hasActionCountIncreased) { return new HashMap(); }
}
