/*
 * Stand-in for Firebase's CollectionReference (com.google.firebase.firestore): a query over a
 * whole collection of the in-memory store that names its documents.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new ArrayList<>(), null, Query.Direction.ASCENDING, -1);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collection, documentPath);
    }
}
