// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore). Not the real library.
// Answers: a small in-memory document store, one per FirebaseApp, kept for the life of the process.
// Documents are field maps (beans are turned into maps on write); queries really filter, order,
// page, limit and count them. Nothing leaves the process.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();

    /** collection path -> (document id -> fields); guarded by itself. */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    @NonNull
    public static FirebaseFirestore getInstance(@NonNull FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseFirestore db = INSTANCES.get(app.getName());
            if (db == null) {
                db = new FirebaseFirestore();
                INSTANCES.put(app.getName(), db);
            }
            return db;
        }
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
