// Stand-in for Cloud Firestore's CollectionReference (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        if (id == null) throw new NullPointerException("Provided document path must not be null.");
        return new DocumentReference(db, path + "/" + id);
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    /**
     * A write refused by the rules still gives a successful task in this stub. In Firestore, the
     * task from add fails in that case.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        ref.set(data);
        TaskCompletionSource<DocumentReference> tcs = new TaskCompletionSource<>();
        tcs.setResult(ref);
        return tcs.getTask();
    }
}
