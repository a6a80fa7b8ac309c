// Stand-in for Cloud Firestore settings: accepted, with no effect on the in-memory database.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public static final long CACHE_SIZE_UNLIMITED = -1;

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public Builder setCacheSizeBytes(long bytes) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
