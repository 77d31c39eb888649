// Stand-in for com.parse.Parse (+ Configuration, Configuration.Builder) (Parse Android SDK). Not the real library.
// Answers: holds the configuration the app initialises Parse with (application id, server URL,
// OkHttp client) for ParseQuery's REST calls. checkInit() is public here (package-private in the
// real SDK) and throws IllegalStateException until initialize(...) has run in this process.
package com.parse;

import android.content.Context;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

public class Parse {

    private static volatile Configuration configuration;

    private Parse() {
    }

    public static void initialize(@NonNull Configuration config) {
        configuration = config;
    }

    public static void checkInit() {
        if (configuration == null) {
            throw new IllegalStateException("You must call Parse.initialize(Context) before using the Parse library.");
        }
    }

    static Configuration getConfiguration() {
        checkInit();
        return configuration;
    }

    public static final class Configuration {
        final Context context;
        final String applicationId;
        final String server;
        final OkHttpClient client;

        private Configuration(Builder builder) {
            this.context = builder.context;
            this.applicationId = builder.applicationId;
            this.server = builder.server;
            this.client = (builder.clientBuilder != null ? builder.clientBuilder : new OkHttpClient.Builder()).build();
        }

        public static final class Builder {
            private final Context context;
            private String applicationId;
            private String server;
            private OkHttpClient.Builder clientBuilder;

            public Builder(@NonNull Context context) {
                this.context = context;
            }

            @NonNull
            public Builder applicationId(@NonNull String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            @NonNull
            public Builder server(@NonNull String server) {
                this.server = server.endsWith("/") ? server : server + "/";
                return this;
            }

            @NonNull
            public Builder clientBuilder(@NonNull OkHttpClient.Builder clientBuilder) {
                this.clientBuilder = clientBuilder;
                return this;
            }

            @NonNull
            public Configuration build() {
                if (applicationId == null) {
                    throw new IllegalArgumentException("applicationId must not be null");
                }
                if (server == null) {
                    throw new IllegalArgumentException("server must not be null");
                }
                return new Configuration(this);
            }
        }
    }
}
