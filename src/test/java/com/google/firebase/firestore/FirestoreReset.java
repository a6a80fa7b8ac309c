package com.google.firebase.firestore;

/** Lets tests start each case from the Firestore stand-in's seed. */
public final class FirestoreReset {
    public static void reset() { FirebaseFirestore.reset(); }
}
