// Stand-in for com.google.firebase.FirebaseApp (firebase-common). Not the real library.
// Answers: a named holder of FirebaseOptions, kept per process; getInstance(...) throws
// IllegalStateException until initializeApp(...) created the app of that name.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    @NonNull
    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    @NonNull
    public static FirebaseApp getInstance(@NonNull String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options,
                                            @NonNull String name) {
        synchronized (APPS) {
            // Names are matched exactly as given, here and in getInstance, so " a" and "a" are two
            // apps, whereas the library trims the name before storing or looking it up.
            if (APPS.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            FirebaseApp app = new FirebaseApp(appContext, name, options);
            APPS.put(name, app);
            return app;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public FirebaseOptions getOptions() {
        return options;
    }
}
