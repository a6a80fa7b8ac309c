// Stand-in for Firebase Authentication's FirebaseAuth: e-mail/password accounts kept in memory
// (static, per process); no network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, FirebaseUser> users = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Any password is accepted, and the task is already complete on return, in this stub. Firebase
     * rejects a password shorter than six characters with a weak-password error, and it completes
     * the task only after the server answers.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        users.put(key, new FirebaseUser(uid.toString(), email));
        passwords.put(key, password);
        return signIn(users.get(key));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!users.containsKey(key)) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!passwords.get(key).equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        return signIn(users.get(key));
    }

    /** Forgets every account; tests start each case from none. */
    static synchronized void reset() {
        users.clear();
        passwords.clear();
        INSTANCE.currentUser = null;
    }

    synchronized void delete(FirebaseUser user) {
        String key = user.getEmail().toLowerCase(Locale.ROOT);
        users.remove(key);
        passwords.remove(key);
        if (currentUser == user) currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    private static Task<AuthResult> fail(String code, String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new FirebaseAuthException(code, message));
        return source.getTask();
    }
}
