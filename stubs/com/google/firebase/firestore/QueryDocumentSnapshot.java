// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document of a query result, which always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        super(db, path, data);
    }
}
