// Stand-in for com.google.android.gms.ads.AdRequest (+ Builder) (AdMob). Not the real library.
// Answers: an empty ad request.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
