// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth). Not the real library.
// Answers: getSignInIntent() opens internal.SignInHubActivity (the stand-in sign-in screen), which
// finishes at once with RESULT_CANCELED; nobody gets signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    @NonNull
    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("email", options.isEmailRequested())
                .putExtra("profile", options.isProfileRequested());
    }
}
