/*
 * Keeps local caches of the Firestore collections Tables, Players and Matches, fed by snapshot
 * listeners, and writes player, seat and match updates back. registerPlayer must succeed first: it
 * sets playerId, and its success callback calls startListening, which attaches the table and
 * player listeners and later clears any slot this player still holds. takeSeat records the chosen
 * table in playerState, and the match methods then use that table name as the Matches document id.
 * postAction writes an action, other clients read it from listenToMatches and raise ActionCount,
 * and allAcknowledged reports when the count reaches 4. Reads return shallow copies of the caches,
 * which only change when a listener event arrives.
 */
package platform;

import android.content.Context;
import android.util.Log;

import app.ixteria.com.objects.Enums;

import com.badlogic.gdx.utils.Timer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import game.GameApp;
import game.TableScreen;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FirestoreGameStore implements GameApp.Analytics {
    /**
     * Set by registerPlayer from its PlayerId property; while it is null, takeSeat and
     * setPlayerInactive return at once.
     */
    public String playerId;
    /**
     * String-valued map with the keys PlayerSeated, PlayerTable and playerSlot; getPlayerState
     * casts every value to String and returns "" for a missing key.
     */
    Map playerState;
    Context context;
    /**
     * Table document id to that document's fields (slot name to player id), as last delivered by
     * the table listener.
     */
    Map tableSlots;
    /**
     * Player document id to document fields, limited to players that match the active, top-50
     * players query.
     */
    Map playerData;
    /**
     * Match document id, which is a table name, to document fields; entries are added or replaced
     * but never removed.
     */
    Map matchData;
    final String tablesCollection = "Tables";
    final String playersCollection = "Players";
    final String matchesCollection = "Matches";
    FirebaseFirestore firestore;
    /**
     * Every snapshot listener registration, so that removeListeners can detach all of them at
     * once.
     */
    ArrayList listenerRegistrations;
    /**
     * Result of the last action type check in mergeActionValues; a failed merge write also sets
     * it.
     */
    boolean actionTypeMismatch = false;
    // Match writes that failed in a row; a failed one is retried only while this is at most 3.
    int failedWrites = 0;
    Query tablesQuery;
    Query playersQuery;
    Query matchesQuery;

    /**
     * FirebaseApp.initializeApp runs before FirebaseFirestore.getInstance, because getInstance
     * needs the default app. No listener is attached here; listening starts only after
     * registerPlayer succeeds.
     */
    public FirestoreGameStore(Context context) {
        this.context = context;
        FirebaseApp.initializeApp(this.context);
        firestore = FirebaseFirestore.getInstance();
        tableSlots = new HashMap();
        playerData = new HashMap();
        matchData = new HashMap();
        listenerRegistrations = new ArrayList();
        initPlayerState();
    }

    public Map getPlayers() {
        return copyPlayers();
    }

    /**
     * Returns the first key whose value's toString equals value, or "" when none matches. HashMap
     * order is unspecified, so if two keys hold the same value, either may be returned.
     */
    String findKeyByValue(String value, Map map) {
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
            if (entry.getValue().toString().equals(value)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * FieldValue.increment makes the server add 1, so increments from several clients are added up
     * and don't overwrite each other. The target is the match document named by this player's
     * table, and update fails when that document does not exist.
     */
    void incrementActionCount() {
        firestore.collection(matchesCollection)
                .document((String) playerState.get("PlayerTable")).update("ActionCount", FieldValue.increment(1L))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Increment action count successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Increment action count failed", e);
                    }
                });
    }

    /**
     * clearReservedSlot only searches the cached tables. Running it 1.5 seconds later gives the
     * table listener time to fill tableSlots; run at once, it would find an empty cache and clear
     * nothing.
     */
    public void startListening() {
        listenTables();
        listenPlayers();
        Timer timer = new Timer();
        Timer.Task task = new Timer.Task() {
            @Override
            public void run() {
                freeSeat();
            }
        };
        timer.scheduleTask(task, 1.5f);
    }

    /**
     * Booleans are stored as strings, because getPlayerState casts every value to String.
     */
    void initPlayerState() {
        playerState = new HashMap();
        playerState.put("PlayerSeated", Boolean.FALSE.toString());
    }

    /**
     * Added and modified matches are handled alike: the cached entry is replaced by the document's
     * full data.
     */
    void onMatchAdded(DocumentSnapshot queryDocumentSnapshot) {
        onMatchChanged(queryDocumentSnapshot);
    }

    void onMatchChanged(DocumentSnapshot queryDocumentSnapshot) {
        Log.d("Satat firestore", "match Data modified " + queryDocumentSnapshot.getId());
        matchData.put(queryDocumentSnapshot.getId(), queryDocumentSnapshot.getData());
    }

    void onPlayerAdded(DocumentSnapshot queryDocumentSnapshot) {
        onPlayerChanged(queryDocumentSnapshot);
    }

    /**
     * Replaces the whole cached entry, so fields deleted on the server also vanish locally.
     */
    void onPlayerChanged(DocumentSnapshot queryDocumentSnapshot) {
        Log.d("Satat firestore", "player Data modified " + queryDocumentSnapshot.getId());
        playerData.put(queryDocumentSnapshot.getId(), queryDocumentSnapshot.getData());
    }

    /**
     * Called when a player leaves the query, either by turning inactive or by falling out of the
     * 50 most recent.
     */
    void onPlayerRemoved(DocumentSnapshot queryDocumentSnapshot) {
        if (playerData.containsKey(queryDocumentSnapshot.getId())) {
            playerData.remove(queryDocumentSnapshot.getId());
        }
    }

    /**
     * Deletes the slot field holding playerName from every cached table whose values include it,
     * so a name found in two tables is removed from both. For example, cached table T1 {"Slot2":
     * "p7"} with playerName "p7" deletes field Slot2 of document T1. The cache itself only changes
     * when the listener reports the deletion.
     */
    void clearReservedSlot(String playerName) {

        for (Map.Entry<String, Object> table : ((Map<String, Object>) getTables()).entrySet()) {
            if (((Map) table.getValue()).containsValue(playerName)) {

                String slot = findKeyByValue(playerName, (Map) table.getValue());
                if (slot.equals("")) {
                    continue;
                }
                // FieldValue.delete removes only this field and leaves the table's other slots in
                // place; the completion is logged whether the delete succeeded or not.
                firestore.collection(tablesCollection).document(table.getKey()).update(slot, FieldValue.delete())
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                Log.d("Satat firestore", "Reserved slot successfully deleted!");
                            }
                        });
            }
        }
    }

    void onTableAdded(DocumentSnapshot queryDocumentSnapshot) {
        onTableChanged(queryDocumentSnapshot);
    }

    /**
     * Same full replacement as for players: the table's slot map becomes the document's current
     * fields.
     */
    void onTableChanged(DocumentSnapshot queryDocumentSnapshot) {
        Log.d("Satat firestore", "Table data modified " + queryDocumentSnapshot.getId());
        tableSlots.put(queryDocumentSnapshot.getId(), queryDocumentSnapshot.getData());
    }

    @Override
    public String getActionType() {
        if (matchData.size() != 0 && matchData.containsKey(getPlayerState("PlayerTable"))) {
            if (((Map) matchData.get(getPlayerState("PlayerTable"))).containsKey("ActionType")) {
                return ((Map) matchData.get(getPlayerState("PlayerTable"))).get("ActionType").toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public void updateInteractionDate() {
        firestore.collection(playersCollection).document(playerId).update("InteractionDate", new Timestamp(getCurrentTime().getTime()))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Update player interaction date successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Update player interaction date failed", e);
                    }
                });
    }

    @Override
    public void clearActionType(String table) {
        firestore.collection(matchesCollection).document(table).update("ActionType", FieldValue.delete())
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log.d("Satat firestore", "Action type successfully deleted!");
                    }
                });
    }

    @Override
    public void registerPlayer(Map properties) {
        playerId = String.valueOf(properties.get("PlayerId"));
        firestore.collection(playersCollection).document(playerId)
                .set(properties)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Create player successfully written!");
                        startListening();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Error creating player", e);
                    }
                });
    }

    @Override
    public void setPlayerInactive() {
        if (playerId == null) {
            return;
        }

        firestore.collection(playersCollection).document(playerId).update("Active", Boolean.FALSE)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Set player inactive successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Setting player inactive failed", e);
                    }
                });
    }

    @Override
    public Date getCurrentTime() {
        TimeZone tz = TimeZone.getTimeZone("Indian/Mauritius");
        Calendar c = Calendar.getInstance(tz);

        return c.getTime();
    }

    @Override
    public void listenToMatches(String table) {
        // Listens to at most 5 matches whose TableName equals the given table. Removed
        // matches stay in matchData.
        matchesQuery = firestore.collection(matchesCollection).whereEqualTo("TableName", table).limit(5);
        ListenerRegistration registration = matchesQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value,
                                FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w("Satat firestore", "all matches onEvent:error", e);
                    return;
                }

                for (DocumentChange change : value.getDocumentChanges()) {
                    QueryDocumentSnapshot doc = change.getDocument();
                    switch (change.getType()) {
                        case ADDED:
                            onMatchAdded(doc);
                            break;
                        case MODIFIED:
                            onMatchChanged(doc);
                            break;
                    }
                }
            }
        });
        // Each call adds another listener and registration; only removeListeners detaches them.
        listenerRegistrations.add(registration);
    }

    @Override
    public Map getTables() {
        return copyTables();
    }

    @Override
    public void removeListeners() {
        for (ListenerRegistration reg : ((ArrayList<ListenerRegistration>) listenerRegistrations)) {
            reg.remove();
        }
        listenerRegistrations.clear();
    }

    @Override
    public void postAction(Enums.ActionType actionType, Map actionData) {
        Map<String, Object> data = new HashMap<>();
        data.put("ActionCount", 0);
        data.put("ActionType", actionType.name());
        if (actionData.size() > 0) {
            data.put("ActionValues", actionData.get("ActionValues"));
        }
        data.put("TableName", playerState.get("PlayerTable"));

        firestore.collection(matchesCollection).document((String) playerState.get("PlayerTable"))
                .set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Server action successfully written!");
                        failedWrites = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Server action failed", e);
                        // A failed write is retried at once with the same arguments, up to three
                        // times in a row.
                        if (++failedWrites <= 3)
                            postAction(actionType, actionData);
                    }
                });
    }

    @Override
    public void takeSeat(String table, String player) {
        if (playerId == null) {
            return;
        }
        clearReservedSlot(playerId);

        if (isSeatFree(table, player)) {
            addPlayerToTable(table, player);
        }
    }

    @Override
    public boolean allAcknowledged() {
        if ((matchData.size() > 0) && (matchData.containsKey(getPlayerState("PlayerTable")))) {

            if ((long) ((Map) matchData.get(getPlayerState("PlayerTable"))).get("ActionCount") == 4) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isTableFull(String table) {
        if (tableSlots.containsKey(table) && (((Map) tableSlots.get(table)).size() == 4)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Map getSeatedPlayers(String table) {
        Map seats = new HashMap();
        Map tables = getTables();
        Map players = getPlayers();

        if (tables.containsKey(table)) {
            for (Map.Entry<String, Object> seat : ((Map<String, Object>) tables.get(table)).entrySet()) {
                if (players.containsKey(seat.getValue())) {
                    switch (seat.getKey()) {
                        case "Slot1":
                            seats.put("Slot1", players.get(seat.getValue()));
                            break;
                        case "Slot2":
                            seats.put("Slot2", players.get(seat.getValue()));
                            break;
                        case "Slot3":
                            seats.put("Slot3", players.get(seat.getValue()));
                            break;
                        case "Slot4":
                            seats.put("Slot4", players.get(seat.getValue()));
                            break;
                    }
                }
            }
        }
        return seats;
    }

    @Override
    public String getPlayerState(String key) {
        if (playerState.containsKey(key)) {
            return (String) playerState.get(key);
        } else {
            return "";
        }
    }

    @Override
    public void retireInactivePlayers() {
        WriteBatch batch = firestore.batch();

        // Players without interaction for over an hour are marked inactive
        firestore.collection(playersCollection).whereLessThan("InteractionDate", new Timestamp(getCurrentTime().getTime() - (60 * 60 * 1000))).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        Log.d("Satat firestore", "Update inactive players successfully written!");

                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                            batch.update(doc.getReference(), "Active", Boolean.FALSE);
                            clearReservedSlot(doc.getId());
                        }
                        batch.commit();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("Satat firestore", "Update inactive players failed", e);
                    }
                });
    }

    @Override
    public HashMap readActionValues(boolean hasActionCountIncreased) {
        // Empty while the match for this player's table is not cached yet.
        if (!matchData.containsKey(getPlayerState("PlayerTable"))
                || !((Map) matchData.get(getPlayerState("PlayerTable"))).containsKey("ActionValues")) {
            return new HashMap();
        }

        if (hasActionCountIncreased) {
            incrementActionCount();
        }
        return (HashMap) ((Map) matchData.get(getPlayerState("PlayerTable"))).get("ActionValues");
    }

    @Override
    public boolean mergeActionValues(Enums.ActionType actionType, Map actionData) {
        actionTypeMismatch = !getActionType().equals(actionType.name());
        if (!actionTypeMismatch) {
            Map<String, Object> data = new HashMap<>();
            data.put("ActionValues", actionData.get("ActionValues"));

            firestore.collection(matchesCollection).document((String) playerState.get("PlayerTable"))
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("Satat firestore", "Match action successfully written!");
                            failedWrites = 0;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("Satat firestore", "Match action failed", e);
                            // A failed write sets the flag and retries, up to three times in a row,
                            // and the retry checks the action type again.
                            actionTypeMismatch = true;
                            if (++failedWrites <= 3)
                                mergeActionValues(actionType, actionData);
                        }
                    });
        }
        return !actionTypeMismatch;
    }

    @Override
    public HashMap getActionValues(boolean hasActionCountIncreased) {

        if (!matchData.containsKey(getPlayerState("PlayerTable"))
                || !((Map) matchData.get(getPlayerState("PlayerTable"))).containsKey("ActionValues")) {
            return new HashMap();
        }

        if (hasActionCountIncreased) {
            incrementActionCount();
        }
        return (HashMap) ((Map) matchData.get(getPlayerState("PlayerTable"))).get("ActionValues");
    }

    @Override
    public void freeSeat() {
        clearReservedSlot(playerId);
    }

    /**
     * player is a slot name here: table "T1" and player "Slot2" merge the field Slot2 = playerId
     * into T1 and keep the other slots. PlayerTable and playerSlot are set before the write, so
     * they point at this table while the write is pending or after it fails; only PlayerSeated
     * reflects the result.
     */
    void addPlayerToTable(String table, String player) {
        Map<String, Object> data = new HashMap<>();
        data.put(player, playerId);
        playerState.put("playerSlot", player);
        playerState.put("PlayerTable", table);
        firestore.collection(tablesCollection).document(table)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Satat firestore", "Adding player successfully written!");
                        playerState.put("PlayerSeated", Boolean.TRUE.toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Satat firestore", "Adding player failed", e);
                        playerState.put("PlayerSeated", Boolean.FALSE.toString());
                    }
                });
    }

    boolean isSeatFree(String table, String player) {
        Map tables = getTables();
        if (tables.containsKey(table)) {
            // A seat is free when its key is absent from the cached table or holds this player,
            // whose slot takeSeat has just cleared. An uncached table reports no free seats.
            return !(((Map) tables.get(table)).containsKey(player))
                    || playerId.equals(((Map) tables.get(table)).get(player));
        } else {
            return false;
        }
    }

    /**
     * Shallow copy; the inner player maps are shared with the cache.
     */
    Map copyPlayers() {
        Map result = new HashMap();
        result.putAll(playerData);
        return result;
    }

    Map copyTables() {
        Map result = new HashMap();
        result.putAll(tableSlots);
        return result;
    }

    /**
     * Only active players, the 50 most recent by InteractionDate. A player who turns inactive or
     * is pushed out of the 50 gets a REMOVED event and is pruned from playerData.
     */
    void listenPlayers() {
        playersQuery = firestore.collection(playersCollection)
                .whereEqualTo("Active", Boolean.TRUE)
                .orderBy("InteractionDate", Query.Direction.DESCENDING)
                .limit(50);
        ListenerRegistration registration = playersQuery
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w("Satat firestore", "all players onEvent:error", e);
                            return;
                        }

                        for (DocumentChange change : snapshots.getDocumentChanges()) {
                            QueryDocumentSnapshot doc = change.getDocument();
                            switch (change.getType()) {
                                case ADDED:
                                    onPlayerAdded(doc);
                                    break;
                                case MODIFIED:
                                    onPlayerChanged(doc);
                                    break;
                                case REMOVED:
                                    onPlayerRemoved(doc);
                                    break;
                            }
                        }
                    }
                });
        listenerRegistrations.add(registration);
    }

    /**
     * Only 5 table documents are read, or 6 in TableScreen's test mode, in Firestore's default
     * order by document id. Removed tables are ignored, so a deleted table stays in tableSlots.
     */
    void listenTables() {
        int tableCount = 5;
        if (TableScreen.testMode) {
            tableCount = 6;
        }
        tablesQuery = firestore.collection(tablesCollection).limit(tableCount);

        ListenerRegistration registration = tablesQuery
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w("Satat firestore", "all tables onEvent:error", e);
                            return;
                        }

                        for (DocumentChange change : value.getDocumentChanges()) {
                            QueryDocumentSnapshot doc = change.getDocument();
                            switch (change.getType()) {
                                case ADDED:
                                    onTableAdded(doc);
                                    break;
                                case MODIFIED:
                                    onTableChanged(doc);
                                    break;
                            }
                        }
                    }
                });
        listenerRegistrations.add(registration);
    }
}
