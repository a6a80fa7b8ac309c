// Stand-in for Cloud Firestore: one in-memory document database for the whole process, seeded
// from seed.json beside this file. Writes apply at once; snapshot listeners run on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final Random RANDOM = new Random();

    /** Document path ("posts/abc", "posts/abc/comments/c1") to its fields; stored maps are never changed in place. */
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    /** Top-level collections whose writes the security rules refuse; empty unless a test denies one. */
    final Set<String> denied = new HashSet<>();

    private FirebaseFirestore() {
        seed();
    }

    /**
     * No FirebaseApp is needed in this stub. Firestore's getInstance throws IllegalStateException
     * when the default app has not been initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * The settings are ignored and may be set at any time in this stub. Firestore applies them,
     * and it throws IllegalStateException when settings are changed after the instance has already
     * been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** Test hook: back to the seeded data, every listener dropped. */
    static void reset() {
        FirebaseFirestore db = getInstance();
        synchronized (db) {
            for (Watch w : db.watches) w.active = false;
            db.watches.clear();
            db.docs.clear();
            db.denied.clear();
            db.seed();
        }
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void seed() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("seed.json")) {
            if (in == null) return;
            JSONObject root = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String path = it.next();
                docs.put(path, (Map<String, Object>) Values.resolve(fromJson(root.get(path)), null, null));
            }
        } catch (Exception e) {
            throw new RuntimeException("seed.json", e);
        }
    }

    private static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    // ---- writes ----

    static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;

    static final class Write {
        final String path;
        final int kind;
        final Map<String, Object> data;

        Write(String path, int kind, Object data) {
            this.path = path;
            this.kind = kind;
            if (data == null) this.data = null;
            else if (data instanceof Map) {
                this.data = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) this.data.put(String.valueOf(e.getKey()), e.getValue());
            } else this.data = Values.toMap(data);
        }
    }

    /** Applies the writes together: an update of a missing document fails them all. */
    Task<Void> commit(List<Write> writes) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (this) {
            Timestamp now = Timestamp.now();
            for (Write w : writes) {
                if (denied.contains(w.path.substring(0, w.path.indexOf('/')))) {
                    // The failure carries only a message in this stub. Firestore's exception also
                    // carries a status code, such as PERMISSION_DENIED, that callers can read.
                    tcs.setException(new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions."));
                    return tcs.getTask();
                }
            }
            Map<String, Map<String, Object>> before = new HashMap<>();
            for (Write w : writes) {
                Map<String, Object> old = docs.get(w.path);
                if (!before.containsKey(w.path)) before.put(w.path, old);
                if (w.kind == UPDATE && old == null) {
                    for (Map.Entry<String, Map<String, Object>> e : before.entrySet()) {
                        if (e.getValue() == null) docs.remove(e.getKey());
                        else docs.put(e.getKey(), e.getValue());
                    }
                    tcs.setException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + w.path));
                    return tcs.getTask();
                }
                if (w.kind == DELETE) docs.remove(w.path);
                else if (w.kind == SET) docs.put(w.path, Values.merge(null, w.data, now, false));
                else docs.put(w.path, Values.merge(old, w.data, now, w.kind == MERGE));
            }
            for (Watch w : new ArrayList<>(watches)) w.check();
        }
        // The task is already complete when returned in this stub. Firestore completes a write
        // task only when the server acknowledges the writes.
        tcs.setResult(null);
        return tcs.getTask();
    }

    // ---- snapshot listeners ----

    abstract static class Watch {
        volatile boolean active = true;

        /** Called under the database lock after registering and after each write. */
        abstract void check();

        void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) r.run();
            });
        }
    }

    ListenerRegistration watch(Watch w) {
        synchronized (this) {
            watches.add(w);
            w.check();
        }
        return () -> {
            synchronized (this) {
                watches.remove(w);
            }
            w.active = false;
        };
    }
}
