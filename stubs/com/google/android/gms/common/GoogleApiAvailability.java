// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base). Not the real library.
// Answers: Google Play services are missing here: isGooglePlayServicesAvailable returns
// ConnectionResult.SERVICE_MISSING (1).
package com.google.android.gms.common;

import android.content.Context;

import androidx.annotation.NonNull;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    @NonNull
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(@NonNull Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
