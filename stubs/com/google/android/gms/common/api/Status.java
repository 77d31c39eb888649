// Stand-in for com.google.android.gms.common.api.Status (play-services-basement). Not the real library.
// Answers: a status code and message carried by an ApiException.
package com.google.android.gms.common.api;

import androidx.annotation.Nullable;

public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, @Nullable String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }
}
