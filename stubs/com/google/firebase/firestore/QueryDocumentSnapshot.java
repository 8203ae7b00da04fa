/*
 * Stand-in for Firebase's QueryDocumentSnapshot (com.google.firebase.firestore): a document a
 * query returned, so one that exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}
