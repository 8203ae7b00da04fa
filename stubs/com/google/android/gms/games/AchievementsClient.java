/*
 * Stand-in for Play Games' achievements client: no server here, so unlocked ids are kept in this
 * process (in `unlocked`), and the achievements screen is a plain intent that nothing on the device
 * answers.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;

public class AchievementsClient {

    public static final ArrayList<String> unlocked = new ArrayList<>();

    public void unlock(String id) {
        synchronized (unlocked) {
            if (!unlocked.contains(id))
                unlocked.add(id);
        }
    }

    /**
     * Play Games returns Task<Intent> instead.
     */
    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
