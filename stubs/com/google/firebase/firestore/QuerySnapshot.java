/*
 * Stand-in for Firebase's QuerySnapshot (com.google.firebase.firestore): a query's documents and
 * the changes since the listener's last snapshot (all ADDED for the first one).
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firebase's QuerySnapshot, this stub is not iterable.
 */
public class QuerySnapshot {
    private final List<DocumentChange> changes;
    private final List<DocumentChange> documents;

    QuerySnapshot(List<DocumentChange> changes, List<DocumentChange> documents) {
        this.changes = changes;
        this.documents = documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (DocumentChange doc : documents) {
            docs.add(doc.getDocument());
        }
        return docs;
    }
}
