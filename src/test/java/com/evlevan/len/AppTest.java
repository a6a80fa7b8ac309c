package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.AuthReset;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirestoreReset;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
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

    /** A text post's fields as UploadActivity writes them; the pairs in {@code fields} replace them. */
    protected static Map<String, Object> postFields(String uid, String name, String title, Object... fields) {
        Map<String, Object> p = new HashMap<>();
        p.put("title", title);
        p.put("description", "");
        p.put("category", "Genel");
        p.put("is_anonymous", false);
        p.put("uploader_id", uid);
        p.put("uploader_name", name);
        p.put("uploader_avatar", "");
        p.put("uploader_level", 0);
        p.put("likes", 0);
        p.put("comments", 0);
        p.put("community_id", "general");
        p.put("community_name", "Genel");
        p.put("community_icon", "");
        p.put("spotify_url", "");
        p.put("created_at", FieldValue.serverTimestamp());
        p.put("status", "approved");
        p.put("type", "text");
        p.put("video_url", "");
        p.put("image_url", "");
        p.put("code_html", "");
        p.put("code_css", "");
        p.put("code_js", "");
        p.put("hotScore", 0.0);
        for (int i = 0; i < fields.length; i += 2) p.put((String) fields[i], fields[i + 1]);
        return p;
    }

    /** Writes such a post under a new id, and returns the id. */
    protected static String writePost(String uid, String name, String title, Object... fields) {
        DocumentReference ref = FirebaseFirestore.getInstance().collection("posts").document();
        ref.set(postFields(uid, name, title, fields));
        return ref.getId();
    }

    /** Reads a top-level document (the stand-in completes its tasks at once). */
    protected DocumentSnapshot doc(String path) {
        int slash = path.indexOf('/');
        return db.collection(path.substring(0, slash)).document(path.substring(slash + 1)).get().getResult();
    }
}
