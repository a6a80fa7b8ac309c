package com.google.firebase.auth;

/** Lets tests start each case with no accounts in the Auth stand-in. */
public final class AuthReset {
    public static void reset() { FirebaseAuth.reset(); }
}
