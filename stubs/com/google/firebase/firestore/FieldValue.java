/*
 * Stand-in for Firebase's FieldValue (com.google.firebase.firestore): the delete and increment
 * markers a write applies to a field of the stored document.
 */
package com.google.firebase.firestore;

public final class FieldValue {
    final boolean delete;
    final long increment;

    private FieldValue(boolean delete, long increment) {
        this.delete = delete;
        this.increment = increment;
    }

    public static FieldValue delete() {
        return new FieldValue(true, 0);
    }

    /** A missing or non-number field counts as 0. */
    public static FieldValue increment(long l) {
        return new FieldValue(false, l);
    }
}
