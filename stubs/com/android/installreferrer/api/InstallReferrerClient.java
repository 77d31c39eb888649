// Stand-in for com.android.installreferrer.api.InstallReferrerClient (+ Builder, InstallReferrerResponse)
// (Play Install Referrer library). Not the real library.
// Answers: the Play Store referrer service is unavailable: startConnection reports SERVICE_UNAVAILABLE,
// isReady() stays false and getInstallReferrer() throws IllegalStateException (not connected).
// The class stays abstract, as in the real library, so test code alone may supply another client.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

public abstract class InstallReferrerClient {

    public @interface InstallReferrerResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
        int DEVELOPER_ERROR = 3;
        int PERMISSION_ERROR = 4;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        @NonNull
        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new InstallReferrerClientImpl();
        }
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(@NonNull InstallReferrerStateListener listener);

    public abstract void endConnection();

    @NonNull
    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;
}
