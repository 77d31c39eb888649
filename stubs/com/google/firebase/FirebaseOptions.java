// Stand-in for com.google.firebase.FirebaseOptions (+ Builder) (firebase-common). Not the real library.
// Answers: a plain holder of the values the builder was given.
package com.google.firebase;

import androidx.annotation.NonNull;

public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String projectId;
    private final String storageBucket;

    private FirebaseOptions(Builder b) {
        this.apiKey = b.apiKey;
        this.applicationId = b.applicationId;
        this.databaseUrl = b.databaseUrl;
        this.projectId = b.projectId;
        this.storageBucket = b.storageBucket;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String projectId;
        private String storageBucket;

        public Builder() {
        }

        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        @NonNull
        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        @NonNull
        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        @NonNull
        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        @NonNull
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
