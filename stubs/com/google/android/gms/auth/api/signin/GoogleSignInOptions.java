// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (+ Builder) (play-services-auth).
// Not the real library. Answers: a holder of what the sign-in asks for (email, profile).
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;

public class GoogleSignInOptions {

    /**
     * DEFAULT_SIGN_IN here asks for neither email nor profile, unlike the library, whose default
     * sign-in requests the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    private final boolean email;
    private final boolean profile;

    private GoogleSignInOptions(boolean email, boolean profile) {
        this.email = email;
        this.profile = profile;
    }

    public boolean isEmailRequested() {
        return email;
    }

    public boolean isProfileRequested() {
        return profile;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;

        public Builder(@NonNull GoogleSignInOptions options) {
            this.email = options.email;
            this.profile = options.profile;
        }

        @NonNull
        public Builder requestEmail() {
            email = true;
            return this;
        }

        @NonNull
        public Builder requestProfile() {
            profile = true;
            return this;
        }

        @NonNull
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile);
        }
    }
}
