// Stand-in for com.google.firebase.firestore.Query (firebase-firestore). Not the real library.
// Answers: an immutable query over one collection of the in-memory store. whereEqualTo filters,
// orderBy sorts (documents without the field are left out, ties broken by document id),
// startAfter(snapshot) starts after that snapshot's position, limit caps the result; get() and
// count() run it at once.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> equalities; // {field, value}
    private final String orderField;
    private final Direction direction;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore db, String path) {
        this(db, path, Collections.emptyList(), null, Direction.ASCENDING, -1, null);
    }

    private Query(FirebaseFirestore db, String path, List<Object[]> equalities, String orderField,
                  Direction direction, long limit, DocumentSnapshot startAfter) {
        this.db = db;
        this.path = path;
        this.equalities = equalities;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        List<Object[]> list = new ArrayList<>(equalities);
        list.add(new Object[]{field, BeanMapper.toValue(value)});
        return new Query(db, path, list, orderField, direction, limit, startAfter);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        // A second orderBy replaces the first here; Firestore keeps every orderBy and sorts by
        // each in turn.
        return new Query(db, path, equalities, field, direction, limit, startAfter);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(db, path, equalities, orderField, direction, limit, startAfter);
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        return new Query(db, path, equalities, orderField, direction, limit, snapshot);
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        // The query runs during this call and the Task is already complete; Firestore completes it
        // later, not on the calling thread.
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    @NonNull
    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        synchronized (db.collections) {
            Map<String, Map<String, Object>> docs = db.collections.get(path);
            if (docs != null) {
                for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                    if (matches(doc.getValue())) {
                        matches.add(new DocumentSnapshot(doc.getKey(), new LinkedHashMap<>(doc.getValue())));
                    }
                }
            }
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            int c = orderField == null ? 0 : BeanMapper.compareValues(a.get(orderField), b.get(orderField));
            if (c == 0) {
                c = a.getId().compareTo(b.getId());
            }
            return direction == Direction.DESCENDING ? -c : c;
        };
        Collections.sort(matches, order);
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot snapshot : matches) {
            if (startAfter != null && order.compare(snapshot, startAfter) <= 0) {
                continue;
            }
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            result.add(snapshot);
        }
        return result;
    }

    private boolean matches(Map<String, Object> fields) {
        for (Object[] eq : equalities) {
            String field = (String) eq[0];
            if (!fields.containsKey(field) || BeanMapper.compareValues(fields.get(field), eq[1]) != 0) {
                return false;
            }
        }
        // A document whose order field holds null is left out here; Firestore keeps it and sorts
        // null before every other value.
        return orderField == null || fields.get(orderField) != null;
    }
}
