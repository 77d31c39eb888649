// Stand-in for com.google.firebase.installations.FirebaseInstallations (firebase-installations). Not the real library.
// Answers: getId() is a failed Task (no installation service here), so callers fall back to their own id.
package com.google.firebase.installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {

    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    @NonNull
    public static FirebaseInstallations getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @NonNull
    public static FirebaseInstallations getInstance(@NonNull FirebaseApp app) {
        return new FirebaseInstallations(app);
    }

    @NonNull
    public Task<String> getId() {
        return Tasks.forException(new IllegalStateException(
                "Firebase Installations service is not available (stand-in) for app " + app.getName()));
    }
}
