// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics). Not the real library.
// Answers: records every logged event (name + a copy of its parameters) and the user id in memory,
// per process; tests read them with getLoggedEvents()/getUserId() and may clearLoggedEvents().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** One recorded logEvent call. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @NonNull
        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
    private volatile String userId;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public void setUserId(@Nullable String id) {
        this.userId = id;
    }

    /** Stand-in only: the user id last set. */
    @Nullable
    public String getUserId() {
        return userId;
    }

    /** Stand-in only: a snapshot of the events logged so far, oldest first. */
    @NonNull
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Stand-in only: forgets the events logged so far. */
    public void clearLoggedEvents() {
        events.clear();
    }
}
