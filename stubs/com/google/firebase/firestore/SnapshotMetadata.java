// Stand-in for Cloud Firestore's SnapshotMetadata: the in-memory database has no pending writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
