// Stand-in for Cloud Firestore's WriteBatch: the collected writes are applied together on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.SET, data));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.UPDATE,
                DocumentReference.pairs(field, value, moreFieldsAndValues)));
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.DELETE, null));
        return this;
    }

    /**
     * This batch stays open after commit(), and the same writes can be committed again; Firestore
     * throws once a committed batch is used again.
     */
    public Task<Void> commit() {
        return db.commit(writes);
    }
}
