/*
 * Stand-in for Firebase's FirebaseFirestore (com.google.firebase.firestore): an in-memory document
 * store, one per default FirebaseApp. Writes apply at once and their tasks are already finished;
 * snapshot listeners get their changes on the writing thread, in order, after the write. Numbers
 * are kept as Long (or Double), maps as HashMap and lists as ArrayList. A fresh store holds the
 * empty tables Table1..Table5 and TableTest that the game's server has.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseApp instanceApp;
    private static FirebaseFirestore instance;

    // collection -> document id -> fields; documents in id order, as Firestore lists them
    final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
    private boolean delivering;

    private FirebaseFirestore() {
        for (String table : new String[] {"Table1", "Table2", "Table3", "Table4", "Table5", "TableTest"}) {
            documents("Tables").put(table, new HashMap<>());
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseFirestore();
            instanceApp = app;
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    TreeMap<String, Map<String, Object>> documents(String collection) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collection, docs);
        }
        return docs;
    }

    /** Runs the writes as one: all of them, or none when an update finds no document. */
    synchronized Task<Void> write(List<Write> writes) {
        for (Write w : writes) {
            if (w.isUpdate && !documents(w.ref.collection).containsKey(w.ref.id)) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + w.ref.collection + "/" + w.ref.id));
            }
        }
        for (Write w : writes) {
            TreeMap<String, Map<String, Object>> docs = documents(w.ref.collection);
            Map<String, Object> doc = docs.get(w.ref.id);
            if (doc == null || !(w.merge || w.isUpdate)) {
                doc = new HashMap<>();
                docs.put(w.ref.id, doc);
            }
            // update replaces a map value whole; set with merge merges maps into maps
            applyFields(doc, w.fields, w.merge);
        }
        for (Write w : writes) {
            notifyListeners(w.ref.collection);
        }
        return Tasks.forResult(null);
    }

    static void applyFields(Map<String, Object> doc, Map<?, ?> fields, boolean deep) {
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            Object old = doc.get(key);
            if (value instanceof FieldValue) {
                FieldValue fv = (FieldValue) value;
                // A plain set deletes here too; Firestore rejects FieldValue.delete() outside
                // update and merge.
                if (fv.delete) {
                    doc.remove(key);
                } else if (old instanceof Long) {
                    doc.put(key, (Long) old + fv.increment);
                } else if (old instanceof Double) {
                    doc.put(key, (Double) old + fv.increment);
                } else {
                    doc.put(key, fv.increment);
                }
            } else if (deep && value instanceof Map && old instanceof Map) {
                applyFields((Map<String, Object>) old, (Map<?, ?>) value, true);
            } else {
                doc.put(key, normalize(value));
            }
        }
    }

    /** The stored form of a value: a fresh copy with Firestore's number, map and list types. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            applyFields(copy, (Map<?, ?>) value, false);
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(normalize(item));
            }
            return copy;
        }
        return value;
    }

    synchronized void notifyListeners(String collection) {
        for (Query.Registration reg : new ArrayList<>(registrations)) {
            if (reg.query.collection.equals(collection)) {
                reg.refresh();
            }
        }
    }

    /** Events raised while a listener runs wait until it returns, so each listener sees them in order. */
    synchronized void deliver(Runnable event) {
        pendingEvents.add(event);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            while (!pendingEvents.isEmpty()) {
                pendingEvents.poll().run();
            }
        } finally {
            delivering = false;
        }
    }

    /** One document write of a set, update or batch. */
    static class Write {
        final DocumentReference ref;
        final Map<?, ?> fields;
        final boolean merge;
        final boolean isUpdate;

        Write(DocumentReference ref, Map<?, ?> fields, boolean merge, boolean isUpdate) {
            this.ref = ref;
            this.fields = fields;
            this.merge = merge;
            this.isUpdate = isUpdate;
        }
    }
}
