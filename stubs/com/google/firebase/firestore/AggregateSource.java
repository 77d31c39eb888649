// Stand-in for com.google.firebase.firestore.AggregateSource (firebase-firestore). Not the real library.
// Answers: where to compute an aggregate; the in-memory store is the only source.
package com.google.firebase.firestore;

public enum AggregateSource {
    SERVER
}
