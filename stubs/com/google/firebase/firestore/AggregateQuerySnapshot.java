// Stand-in for com.google.firebase.firestore.AggregateQuerySnapshot (firebase-firestore). Not the real library.
// Answers: the count an AggregateQuery computed.
package com.google.firebase.firestore;

public class AggregateQuerySnapshot {

    private final long count;

    AggregateQuerySnapshot(long count) {
        this.count = count;
    }

    public long getCount() {
        return count;
    }
}
