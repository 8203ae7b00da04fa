/*
 * Stand-in for Firebase's FirebaseFirestoreException (com.google.firebase.firestore): the error a
 * failed write of the in-memory store reports.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
