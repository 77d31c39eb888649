// Stand-in for com.google.android.gms.common.ConnectionResult (play-services-basement). Not the real library.
// Answers: the status codes GoogleApiAvailability returns.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
