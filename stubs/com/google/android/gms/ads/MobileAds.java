// Stand-in for com.google.android.gms.ads.MobileAds (AdMob, play-services-ads). Not the real library.
// Answers: the Mobile Ads SDK is not initialised here: getInitializationStatus() returns null.
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.initialization.InitializationStatus;

public class MobileAds {

    private MobileAds() {
    }

    @Nullable
    public static InitializationStatus getInitializationStatus() {
        return null;
    }
}
