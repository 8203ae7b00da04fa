/*
 * Stand-in for Play Games' sign-in client: no Google account here, so sign-in succeeds at once with
 * a local player of the activity (display name "Player"), and sign-out has nothing to forget.
 */
package com.google.android.gms.games;

import android.app.Activity;

public class GamesSignInClient {

    public interface OnSignInCompleteListener {
        /** Either the signed-in player or the error is null. */
        void onSignInComplete(Player player, Exception error);
    }

    final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public void signIn(OnSignInCompleteListener listener) {
        listener.onSignInComplete(new Player("Player", "local-" + Integer.toHexString(System.identityHashCode(activity))), null);
    }

    public void signOut() {
    }
}
