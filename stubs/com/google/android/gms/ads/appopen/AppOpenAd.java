// Stand-in for com.google.android.gms.ads.appopen.AppOpenAd (+ AppOpenAdLoadCallback) (AdMob). Not the real library.
// Answers: AdMob is not initialised here, so load(...) reports onAdFailedToLoad at once
// (code 0 = internal error, "Mobile Ads SDK is not initialized") and never hands out an ad.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class AppOpenAd {

    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(@NonNull AppOpenAd ad) {
        }

        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        }
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            int orientation, @NonNull AppOpenAdLoadCallback loadCallback) {
        loadCallback.onAdFailedToLoad(new LoadAdError(0,
                "Mobile Ads SDK is not initialized (stand-in: no AdMob).", "com.google.android.gms.ads"));
    }

    @NonNull
    public abstract ResponseInfo getResponseInfo();
}
