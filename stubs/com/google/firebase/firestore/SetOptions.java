/*
 * Stand-in for Firebase's SetOptions (com.google.firebase.firestore): merge() makes set merge the
 * given fields, maps within maps included, into the stored document.
 */
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
