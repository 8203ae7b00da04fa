/*
 * Stand-in for Firebase's WriteBatch (com.google.firebase.firestore): updates kept until commit,
 * which applies all of them or, when one document is missing, none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(documentRef.updateWrite(field, value, moreFieldsAndValues));
        return this;
    }

    /**
     * Firebase refuses a second commit; this stub resubmits the writes.
     */
    public Task<Void> commit() {
        return firestore.write(writes);
    }
}
