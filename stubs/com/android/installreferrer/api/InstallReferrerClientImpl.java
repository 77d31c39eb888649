// Stand-in for the client behind com.android.installreferrer.api.InstallReferrerClient. Not the real library.
// Answers: no Play Store referrer service: startConnection reports SERVICE_UNAVAILABLE, never ready.
package com.android.installreferrer.api;

import androidx.annotation.NonNull;

final class InstallReferrerClientImpl extends InstallReferrerClient {

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void startConnection(@NonNull InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    @Override
    public void endConnection() {
    }

    @NonNull
    @Override
    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
    }
}
