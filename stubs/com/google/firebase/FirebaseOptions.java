// Stand-in for com.google.firebase.FirebaseOptions (+ Builder) (firebase-common). Not the real library.
// Answers: the builder takes the values; nothing in the app reads them back, so they are not kept.
package com.google.firebase;

import androidx.annotation.NonNull;

public final class FirebaseOptions {

    private FirebaseOptions() {
    }

    public static final class Builder {

        public Builder() {
        }

        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            return this;
        }

        @NonNull
        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        @NonNull
        public Builder setProjectId(String projectId) {
            return this;
        }

        @NonNull
        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        @NonNull
        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
