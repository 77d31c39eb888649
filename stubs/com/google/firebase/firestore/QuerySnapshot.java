// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore). Not the real library.
// Answers: the documents a query returned, in query order; toObjects maps each one onto a bean.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    @NonNull
    public <T> List<T> toObjects(@NonNull Class<T> clazz) {
        List<T> list = new ArrayList<>(documents.size());
        for (DocumentSnapshot document : documents) {
            list.add(document.toObject(clazz));
        }
        return list;
    }
}
