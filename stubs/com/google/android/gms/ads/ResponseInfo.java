// Stand-in for com.google.android.gms.ads.ResponseInfo (AdMob). Not the real library.
// Answers: the id of an ad response (null: the stand-in serves no ads).
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

public final class ResponseInfo {

    private final String responseId;

    public ResponseInfo(@Nullable String responseId) {
        this.responseId = responseId;
    }

    @Nullable
    public String getResponseId() {
        return responseId;
    }
}
