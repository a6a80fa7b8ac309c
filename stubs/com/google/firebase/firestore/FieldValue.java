// Stand-in for Cloud Firestore's FieldValue: sentinels resolved when the write is applied.
package com.google.firebase.firestore;

public final class FieldValue {
    /** The amount to add, or null for the server timestamp. */
    final Number increment;

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }
}
