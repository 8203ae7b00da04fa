/*
 * Stand-in for a Play Games player: the display name and the player id.
 */
package com.google.android.gms.games;

public class Player {

    final String displayName;
    final String playerId;

    Player(String displayName, String playerId) {
        this.displayName = displayName;
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPlayerId() {
        return playerId;
    }
}
