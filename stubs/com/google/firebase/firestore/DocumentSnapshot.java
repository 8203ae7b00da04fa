/*
 * Stand-in for Firebase's DocumentSnapshot (com.google.firebase.firestore): a copy of a document's
 * fields as they were when the snapshot was taken.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public DocumentReference getReference() {
        return reference;
    }
}
