/*
 * Stand-in for Firebase's DocumentReference (com.google.firebase.firestore): one document of the
 * in-memory store. set replaces it (or merges into it with SetOptions.merge()); update changes
 * fields of an existing document and fails when there is none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String collection;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(Collections.singletonList(
                new FirebaseFirestore.Write(this, (Map<?, ?>) data, options != null && options.merge, false)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.write(Collections.singletonList(updateWrite(field, value, moreFieldsAndValues)));
    }

    FirebaseFirestore.Write updateWrite(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        // An odd trailing argument is dropped, where Firestore throws; dotted names stay literal
        // keys.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return new FirebaseFirestore.Write(this, fields, false, true);
    }
}
