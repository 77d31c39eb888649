// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore). Not the real library.
// Answers: a Query over every document of one collection of the in-memory store; document(id) names one.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(db, path, documentPath);
    }
}
