package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.AuthReset;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirestoreReset;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: each case starts from the seeded stand-ins and signed out; users sign
 * up through the app's own LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected FirebaseFirestore db;

    @Before
    public void resetBackends() {
        FirestoreReset.reset();
        AuthReset.reset();
        new SessionManager(RuntimeEnvironment.getApplication()).logout();
        db = FirebaseFirestore.getInstance();
        // FileProvider keeps the folders of the first case's app in a static cache; each case has its own.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, and waits for worker threads, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void idle() { ShadowLooper.idleMainLooper(); }

    /** Signs a new user up on the sign-in screen the launcher opens; returns the home feed that follows. */
    protected static MainActivity signUp(String username) {
        Activity login = Start.launch();
        type(login, R.id.etUsername, username);
        type(login, R.id.etEmail, username.toLowerCase() + "@example.com");
        type(login, R.id.etPassword, "secret123");
        login.findViewById(R.id.btnRegister).performClick();
        idle();
        return (MainActivity) follow(login);
    }

    /** Signs the current user out and a new one up; returns the new user's id. */
    protected static String switchToNewUser(String username) {
        FirebaseAuth.getInstance().signOut();
        new SessionManager(RuntimeEnvironment.getApplication()).logout();
        signUp(username);
        return FirebaseAuth.getInstance().getUid();
    }

    /** Opens the activity that {@code from} started last, as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = Start.nextStarted(from);
        assertTrue("no activity was started", next != null);
        return open(next);
    }

    protected static Activity open(Intent intent) { return Start.open(intent); }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    /** Reads a top-level document (the stand-in completes its tasks at once). */
    protected DocumentSnapshot doc(String path) {
        int slash = path.indexOf('/');
        return db.collection(path.substring(0, slash)).document(path.substring(slash + 1)).get().getResult();
    }
}
