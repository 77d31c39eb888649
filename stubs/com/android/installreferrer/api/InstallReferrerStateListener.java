// Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (Play Install Referrer). Not the real library.
// Called when the connection attempt finishes (with an InstallReferrerResponse code) or drops.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
