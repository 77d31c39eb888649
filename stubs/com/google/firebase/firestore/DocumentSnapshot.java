// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore). Not the real library.
// Answers: the id and a copy of the fields of one stored document at the time a query ran.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public Object get(@NonNull String field) {
        return data.get(field);
    }

    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return BeanMapper.toObject(data, valueType);
    }
}
