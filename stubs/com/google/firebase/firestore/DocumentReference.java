// Stand-in for Cloud Firestore's DocumentReference (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    DocumentSnapshot snapshot() {
        synchronized (db) {
            return new DocumentSnapshot(db, path, db.docs.get(path));
        }
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> tcs = new TaskCompletionSource<>();
        // The snapshot is read at the moment of the call, and the task is complete on return.
        // Firestore completes the task only once the read finishes.
        tcs.setResult(snapshot());
        return tcs.getTask();
    }

    private Task<Void> write(int kind, Object data) {
        return db.commit(Collections.singletonList(new FirebaseFirestore.Write(path, kind, data)));
    }

    public Task<Void> set(Object data) {
        return write(FirebaseFirestore.SET, data);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(options.merge ? FirebaseFirestore.MERGE : FirebaseFirestore.SET, data);
    }

    public Task<Void> update(Map<String, Object> data) {
        return write(FirebaseFirestore.UPDATE, data);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return write(FirebaseFirestore.UPDATE, pairs(field, value, moreFieldsAndValues));
    }

    static Map<String, Object> pairs(String field, Object value, Object[] more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(field, value);
        // A trailing field with no value is silently dropped in this stub. Firestore throws
        // IllegalArgumentException when the field-and-value list has an odd length.
        for (int i = 0; i + 1 < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    public Task<Void> delete() {
        return write(FirebaseFirestore.DELETE, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(new FirebaseFirestore.Watch() {
            DocumentSnapshot last;

            @Override
            void check() {
                DocumentSnapshot now = snapshot();
                if (last != null && Objects.equals(last.data, now.data)) return;
                last = now;
                post(() -> listener.onEvent(now, null));
            }
        });
    }
}
