// Stand-in for Cloud Firestore's QuerySnapshot: a query's documents and what changed since the
// listener's previous snapshot (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a fixed list of documents, plus the changes that diff computes against the listener's
 * previous list; unlike Firestore's QuerySnapshot, it has no getMetadata, getQuery or toObjects.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    /** Removed documents first, then the added and modified ones in result order. */
    static List<DocumentChange> diff(List<DocumentSnapshot> old, List<DocumentSnapshot> now) {
        List<DocumentChange> out = new ArrayList<>();
        Map<String, DocumentSnapshot> before = new HashMap<>();
        Set<String> ids = new HashSet<>();
        for (DocumentSnapshot d : now) ids.add(d.getId());
        if (old != null) {
            for (DocumentSnapshot d : old) {
                before.put(d.getId(), d);
                if (!ids.contains(d.getId())) out.add(new DocumentChange(DocumentChange.Type.REMOVED, (QueryDocumentSnapshot) d));
            }
        }
        for (DocumentSnapshot d : now) {
            DocumentSnapshot was = before.get(d.getId());
            if (was == null) out.add(new DocumentChange(DocumentChange.Type.ADDED, (QueryDocumentSnapshot) d));
            else if (!was.data.equals(d.data)) out.add(new DocumentChange(DocumentChange.Type.MODIFIED, (QueryDocumentSnapshot) d));
        }
        return out;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        Iterator<DocumentSnapshot> it = documents.iterator();
        return new Iterator<QueryDocumentSnapshot>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public QueryDocumentSnapshot next() {
                return (QueryDocumentSnapshot) it.next();
            }
        };
    }
}
