// Stand-in for com.android.installreferrer.api.ReferrerDetails (Play Install Referrer). Not the real library.
// Answers: the referrer string of the install ("install_referrer" in the service's Bundle).
package com.android.installreferrer.api;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class ReferrerDetails {

    private final Bundle bundle;

    public ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    @Nullable
    public String getInstallReferrer() {
        return bundle.getString("install_referrer");
    }
}
