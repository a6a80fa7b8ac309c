package com.google.firebase.firestore;

/** Lets tests start each case from the Firestore stand-in's seed. */
public final class FirestoreReset {
    public static void reset() { FirebaseFirestore.reset(); }

    /** Makes the rules refuse every write to the top-level collection from now on in this case. */
    public static void deny(String collection) { FirebaseFirestore.getInstance().denied.add(collection); }
}
