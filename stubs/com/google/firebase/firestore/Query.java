/*
 * Stand-in for Firebase's Query (com.google.firebase.firestore): equality and less-than filters,
 * one orderBy and a limit over one collection of the in-memory store, read once or listened to.
 * Without orderBy documents come in id order; orderBy leaves out documents without the field.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collection;
    final List<Object[]> filters; // {field, "==" or "<", value}
    final String orderField;
    final Direction direction;
    final long limit;

    Query(FirebaseFirestore firestore, String collection, List<Object[]> filters, String orderField,
          Direction direction, long limit) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(field, "==", value);
    }

    public Query whereLessThan(String field, Object value) {
        return withFilter(field, "<", value);
    }

    /**
     * A second orderBy replaces the first here, whereas Firestore adds it as a further sort key.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collection, filters, field, direction, limit);
    }

    /**
     * Any value is accepted here: 0 gives no documents and a negative value lifts the limit, while
     * Firestore throws IllegalArgumentException unless the limit is positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collection, filters, orderField, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        synchronized (firestore) {
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : run().entrySet()) {
                changes.add(new DocumentChange(snapshot(doc.getKey(), doc.getValue()), DocumentChange.Type.ADDED));
            }
            return Tasks.forResult(new QuerySnapshot(changes, changes));
        }
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        synchronized (firestore) {
            Registration reg = new Registration(this, listener);
            firestore.registrations.add(reg);
            // The first snapshot reaches the listener at once, on the calling thread, before this
            // method returns; Firestore delivers it later, on the main thread by default.
            reg.refresh();
            return reg;
        }
    }

    private Query withFilter(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, op, FirebaseFirestore.normalize(value)});
        return new Query(firestore, collection, more, orderField, direction, limit);
    }

    /** The matching documents (id -> stored fields) in the query's order. */
    Map<String, Map<String, Object>> run() {
        List<Map.Entry<String, Map<String, Object>>> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collection).entrySet()) {
            if (matches(doc.getValue())) {
                docs.add(doc);
            }
        }
        if (orderField != null) {
            docs.sort((a, b) -> {
                int c = compare(a.getValue().get(orderField), b.getValue().get(orderField));
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> doc : docs) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.put(doc.getKey(), doc.getValue());
        }
        return result;
    }

    private boolean matches(Map<String, Object> doc) {
        if (orderField != null && !doc.containsKey(orderField)) {
            return false;
        }
        for (Object[] f : filters) {
            Object value = doc.get((String) f[0]);
            if (f[1].equals("==") ? !sameValue(value, f[2]) : !(comparable(value, f[2]) && compare(value, f[2]) < 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Objects.equals lets a null filter value match a missing field as well as a stored null,
     * whereas Firestore's whereEqualTo(field, null) matches only documents that hold null.
     */
    private static boolean sameValue(Object a, Object b) {
        return comparable(a, b) ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    private static boolean comparable(Object a, Object b) {
        return (a instanceof Number && b instanceof Number) || (a instanceof Date && b instanceof Date)
                || (a instanceof String && b instanceof String) || (a instanceof Boolean && b instanceof Boolean);
    }

    /** Orders values of one type; values of other types keep their place. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (comparable(a, b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }

    QueryDocumentSnapshot snapshot(String id, Map<String, Object> fields) {
        return new QueryDocumentSnapshot(new DocumentReference(firestore, collection, id),
                (Map<String, Object>) FirebaseFirestore.normalize(fields));
    }

    /** A listener and the documents it was last told about. */
    static class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        Map<String, Map<String, Object>> known; // null until the first snapshot
        boolean removed;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Compares the query's documents now with the known ones and sends the changes, if any. */
        void refresh() {
            Map<String, Map<String, Object>> now = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> doc : query.run().entrySet()) {
                now.put(doc.getKey(), (Map<String, Object>) FirebaseFirestore.normalize(doc.getValue()));
            }
            List<DocumentChange> changes = new ArrayList<>();
            if (known != null) {
                for (Map.Entry<String, Map<String, Object>> doc : known.entrySet()) {
                    if (!now.containsKey(doc.getKey())) {
                        changes.add(new DocumentChange(query.snapshot(doc.getKey(), doc.getValue()), DocumentChange.Type.REMOVED));
                    }
                }
            }
            List<DocumentChange> documents = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : now.entrySet()) {
                QueryDocumentSnapshot snap = query.snapshot(doc.getKey(), doc.getValue());
                documents.add(new DocumentChange(snap, DocumentChange.Type.ADDED));
                Map<String, Object> before = known == null ? null : known.get(doc.getKey());
                if (before == null) {
                    changes.add(new DocumentChange(snap, DocumentChange.Type.ADDED));
                } else if (!before.equals(doc.getValue())) {
                    changes.add(new DocumentChange(snap, DocumentChange.Type.MODIFIED));
                }
            }
            boolean first = known == null;
            known = now;
            if (!first && changes.isEmpty()) {
                return;
            }
            final QuerySnapshot snapshot = new QuerySnapshot(changes, documents);
            query.firestore.deliver(() -> {
                if (!removed) {
                    // The error argument is always null here; Firestore calls onEvent with a null
                    // snapshot and an exception when a listen fails.
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (query.firestore) {
                removed = true;
                query.firestore.registrations.remove(this);
            }
        }
    }
}
