// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (play-services-auth).
// Not the real library. Answers: the sign-in screen of the stand-in: there is no Google account
// service, so it finishes at once with RESULT_CANCELED. The app manifest must declare it
// (exported="false"), because library manifests are not merged in this build.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
