/*
 * Stand-in for Firebase's ListenerRegistration (com.google.firebase.firestore).
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
