// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore). Not the real library.
// Answers: set(bean or map) replaces the document's fields in the in-memory store, delete() removes it;
// both give a Task that has already succeeded.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public Task<Void> set(@NonNull Object data) {
        Map<String, Object> fields = BeanMapper.toMap(data);
        synchronized (db.collections) {
            Map<String, Map<String, Object>> docs = db.collections.get(collection);
            if (docs == null) {
                docs = new LinkedHashMap<>();
                db.collections.put(collection, docs);
            }
            docs.put(id, fields);
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> delete() {
        synchronized (db.collections) {
            Map<String, Map<String, Object>> docs = db.collections.get(collection);
            if (docs != null) {
                docs.remove(id);
            }
        }
        return Tasks.forResult(null);
    }
}
