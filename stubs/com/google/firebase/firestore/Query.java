// Stand-in for Cloud Firestore's Query: filters, ordering, cursors and limit run over the
// in-memory database (see FirebaseFirestore), with Firestore's value ordering (see Values).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Filter {
        final String field, op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final boolean desc;

        Order(String field, boolean desc) {
            this.field = field;
            this.desc = desc;
        }
    }

    final FirebaseFirestore db;
    final String path;
    private final List<Filter> filters = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private long limit = -1;
    private List<Object> start, end;
    private boolean startInclusive;
    private DocumentSnapshot startAfterDoc;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        q.start = start;
        q.end = end;
        q.startInclusive = startInclusive;
        q.startAfterDoc = startAfterDoc;
        return q;
    }

    private Query where(String field, String op, Object value) {
        Query q = copy();
        q.filters.add(new Filter(field, op, Values.resolve(value, null, null)));
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereIn(FieldPath field, List<? extends Object> values) {
        return where(field.name, "in", values);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orders.add(new Order(field, direction == Direction.DESCENDING));
        return q;
    }

    /**
     * A limit of zero or less is accepted here, and any negative limit means no limit at all;
     * Firestore throws for a limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    @SuppressWarnings("unchecked")
    public Query startAt(Object... values) {
        Query q = copy();
        q.start = (List<Object>) Values.resolve(Arrays.asList(values), null, null);
        q.startInclusive = true;
        q.startAfterDoc = null;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.start = null;
        q.startInclusive = false;
        q.startAfterDoc = snapshot;
        return q;
    }

    @SuppressWarnings("unchecked")
    public Query endAt(Object... values) {
        Query q = copy();
        q.end = (List<Object>) Values.resolve(Arrays.asList(values), null, null);
        return q;
    }

    /**
     * The returned task is already finished, with its result or its failure set, before get()
     * returns; in Firestore the task completes later, after the read.
     */
    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> tcs = new TaskCompletionSource<>();
        for (Filter f : filters) {
            if (f.op.equals("in") && ((List<?>) f.value).size() > 30) {
                // As the server does: an 'in' filter takes 30 values at most
                tcs.setException(new FirebaseFirestoreException("INVALID_ARGUMENT: 'IN' supports up to 30 comparison values"));
                return tcs.getTask();
            }
        }
        List<DocumentSnapshot> docs = run();
        tcs.setResult(new QuerySnapshot(docs, QuerySnapshot.diff(null, docs)));
        return tcs.getTask();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(new FirebaseFirestore.Watch() {
            List<DocumentSnapshot> last;

            @Override
            void check() {
                List<DocumentSnapshot> now = run();
                List<DocumentChange> changes = QuerySnapshot.diff(last, now);
                if (last != null && changes.isEmpty()) return;
                last = now;
                QuerySnapshot snap = new QuerySnapshot(now, changes);
                post(() -> listener.onEvent(snap, null));
            }
        });
    }

    /**
     * metadataChanges is ignored here, so this always behaves as EXCLUDE; with INCLUDE, Firestore
     * also reports metadata-only changes, which this in-memory database never has.
     */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(listener);
    }

    // ---- evaluation ----

    private static final Object MISSING = new Object();

    private static Object field(DocumentSnapshot d, String field) {
        if (field.equals(FieldPath.DOCUMENT_ID)) return d.getId();
        return d.data.containsKey(field) ? d.data.get(field) : MISSING;
    }

    private static boolean matches(DocumentSnapshot d, Filter f) {
        Object v = field(d, f.field);
        if (v == MISSING) return false;
        switch (f.op) {
            case "==":
                return Values.compare(v, f.value) == 0;
            case "<":
            case ">":
                if (Values.typeOrder(v) != Values.typeOrder(f.value)) return false;
                int c = Values.compare(v, f.value);
                return f.op.equals("<") ? c < 0 : c > 0;
            case "in":
                for (Object o : (List<?>) f.value) if (Values.compare(v, o) == 0) return true;
                return false;
            default: // array-contains
                if (!(v instanceof List)) return false;
                for (Object o : (List<?>) v) if (Values.compare(o, f.value) == 0) return true;
                return false;
        }
    }

    /** The explicit orderings, then inequality fields not yet ordered, then the document id. */
    private List<Order> orderings() {
        List<Order> o = new ArrayList<>(orders);
        for (Filter f : filters) {
            if (!f.op.equals("<") && !f.op.equals(">")) continue;
            boolean found = false;
            for (Order x : o) found |= x.field.equals(f.field);
            if (!found) o.add(new Order(f.field, false));
        }
        o.add(new Order(FieldPath.DOCUMENT_ID, !o.isEmpty() && o.get(o.size() - 1).desc));
        return o;
    }

    /** Where d stands against a cursor: negative before it, 0 on it, positive after it. */
    private static int position(DocumentSnapshot d, List<Order> orders, List<Object> cursor) {
        for (int i = 0; i < cursor.size() && i < orders.size(); i++) {
            int c = Values.compare(field(d, orders.get(i).field), cursor.get(i));
            if (c != 0) return orders.get(i).desc ? -c : c;
        }
        return 0;
    }

    List<DocumentSnapshot> run() {
        List<Order> orders = orderings();
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (db) {
            String prefix = path + "/";
            for (Map.Entry<String, Map<String, Object>> e : db.docs.subMap(prefix, path + "0").entrySet()) {
                if (e.getKey().indexOf('/', prefix.length()) >= 0) continue;
                DocumentSnapshot d = new QueryDocumentSnapshot(db, e.getKey(), e.getValue());
                boolean ok = true;
                for (Filter f : filters) ok &= matches(d, f);
                for (Order o : orders) ok &= field(d, o.field) != MISSING;
                if (ok) out.add(d);
            }
        }
        out.sort((a, b) -> {
            for (Order o : orders) {
                int c = Values.compare(field(a, o.field), field(b, o.field));
                if (c != 0) return o.desc ? -c : c;
            }
            return 0;
        });
        List<Object> from = start;
        if (startAfterDoc != null) {
            from = new ArrayList<>();
            for (Order o : orders) {
                // A snapshot of a document that doesn't exist, or one that lacks an ordered field,
                // gives null cursor values here; Firestore instead throws when startAfter() is
                // given such a snapshot.
                Object v = startAfterDoc.data == null ? null : field(startAfterDoc, o.field);
                from.add(v == MISSING ? null : v);
            }
        }
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot d : out) {
            if (from != null) {
                int p = position(d, orders, from);
                if (p < 0 || (p == 0 && !startInclusive)) continue;
            }
            if (end != null && position(d, orders, end) > 0) continue;
            if (limit >= 0 && result.size() >= limit) break;
            result.add(d);
        }
        return result;
    }
}
