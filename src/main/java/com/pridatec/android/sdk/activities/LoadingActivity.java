/*
 * Decides on each launch whether to show an app-open ad. onCreate checks the network, then checks
 * ad eligibility, and calls prefetchOrShowAd. That method shows an ad only if one is already
 * loaded; otherwise it starts a prefetch so a later launch can show it. The shared adOpenRequested
 * flag tells onInitialized and the ad callbacks whether an ad owns the screen, so while one is up
 * only its close or failure finishes the activity. When no ad is shown, onCreate either finishes
 * after MIN_DELAY_MS or waits for onInitialized, and onDestroy detaches the shared ad listener.
 */
package com.pridatec.android.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.PrefetchUnit;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;

import com.greedygame.core.app_open_ads.general.AppOpenAdsEventsListener;
import com.greedygame.core.app_open_ads.general.GGAppOpenAds;

import com.greedygame.core.interfaces.PrefetchAdsListener;

import org.joda.time.DateTime;

/**
 * Splash screen shown at launch. It finishes after a shown app-open ad closes, after a short delay
 * once the SDK is initialized, or when the SDK reports that it has initialized. Without a network
 * connection it closes the whole task.
 */
public class LoadingActivity extends BaseActivity {

    private static final String TAG = "LoadingActivity";
    public TextView statusText;
    /**
     * True only from asking GGAppOpenAds to show until that ad closes or fails; while true,
     * onInitialized leaves finishing to the ad callbacks.
     */
    public boolean adOpenRequested = false;
    private static final int MIN_DELAY_MS = 750; // milliseconds

    private final AppOpenAdsEventsListener mAppOpenAdsEventListener = new AppOpenAdsEventsListener() {
        @Override
        public void onAdLoaded() {
            LogUtils.d(TAG, "ad loaded");
        }

        @Override
        public void onAdClosed() {
            LogUtils.d(TAG, "ad closed");

            // run prefetch for next loading
            final String GG_APP_OPEN_ID = getResources().getString(R.string.greedygame_app_open_id);
            // Passing false only prefetches for the next launch; it never shows a second ad here.
            prefetchOrShowAd(GG_APP_OPEN_ID, false);
            finish();
        }

        @Override
        public void onAdLoadFailed(@NonNull AdErrors adErrors) {
            LogUtils.e(LoadingActivity.this, TAG, "ad load failed: " + adErrors, "gg_app_open_ad_load_failed");
            // The flag is cleared without finishing, so a later onInitialized can finish the
            // activity.
            adOpenRequested = false; //not shown
        }

        @Override
        public void onAdShowFailed() {
            LogUtils.d(TAG, "ad show failed");
            adOpenRequested = false; //not shown
            finish();
        }

        @Override
        public void onAdOpened() {
            LogUtils.d(TAG, "ad opened");
        }
    };

    /**
     * Returns true only when an ad was already loaded and showIfAvailable is set, and then it
     * means a show was attempted, not that the ad appeared. With nothing loaded it starts a
     * prefetch and returns false; the prefetch's success callback registers the listener and unit
     * id with GGAppOpenAds for a later show. Example: on a first launch with nothing loaded and a
     * qualified user, the prefetch starts and false is returned.
     */
    private boolean prefetchOrShowAd(String unitId, boolean showIfAvailable) {
        boolean adShown = false;
        boolean pre_loaded_ad = GGAppOpenAds.isAdLoaded();

        if (!pre_loaded_ad) {
            GreedyGameAds.prefetchAds(new PrefetchAdsListener() {
                @Override
                public void onAdPrefetched(@NonNull String unitId) {
                    LogUtils.d(TAG, "prefetched ad with unit id: " + unitId);
                    //push analytics
                    FirebaseAnalyticsHelper.getInstance(LoadingActivity.this).sendEvent("gg_app_open_pre_fetched");
                    GGAppOpenAds.setListener(mAppOpenAdsEventListener);
                    GGAppOpenAds.setAdUnitId(unitId);
                }

                @Override
                public void onPrefetchComplete() {
                    //do nothing
                }

                @Override
                public void onAdPrefetchFailed(@NonNull String unitId, AdErrors adErrors) {
                    LogUtils.e(LoadingActivity.this, TAG, unitId + ", " + adErrors.toString(), "gg_app_open_pre_fetch_failed");
                }
            }, new PrefetchUnit(unitId, PrefetchUnit.UnitType.APP_OPEN));
        }

        if (pre_loaded_ad && showIfAvailable) {
            adShown = true;
            showGGOpenAd(unitId, LoadingActivity.this);
        }

        return adShown;
    }

    /**
     * isAdLoaded is checked again before showing. Any exception clears the flag and finishes, so a
     * failing show does not leave the splash screen open.
     */
    private void showGGOpenAd(String unitId, Activity activity) {
        try {
            if (GGAppOpenAds.isAdLoaded()) {
                adOpenRequested = true;
                LogUtils.d(TAG, "showing ad with unit id: " + unitId);
                FirebaseAnalyticsHelper.getInstance(activity).sendEvent("gg_app_open_ad_shown");
                //show ad, its close and failure reported to this activity
                GGAppOpenAds.setListener(mAppOpenAdsEventListener);
                GGAppOpenAds.show();
                //update last ad shown
                Pridatec.setLastAdRequestDate(new DateTime(), unitId);
            }
            // Without a shown ad the activity finishes now; with one, onAdClosed or onAdShowFailed
            // finishes it, so the listener stays set until then.
            FirebaseAnalyticsHelper.getInstance(LoadingActivity.this).sendEvent("loading_finished_with_ad");
            if (!adOpenRequested)
                finish();
        } catch (Exception e) {
            LogUtils.e(activity, TAG, e.getMessage(), "error_in_gg_init");
            adOpenRequested = false; //not shown
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_screen_activity);
        statusText = findViewById(R.id.statusText);
        boolean adShown = false;

        final String GG_APP_OPEN_ID = getResources().getString(R.string.greedygame_app_open_id);
        // Ads need both the SDK-level switch from Pridatec.enabledAds and the app's
        // greedygame_app_open_enable resource.
        boolean remoteAdUp = Pridatec.enabledAds(LoadingActivity.this) && getResources().getBoolean(R.bool.greedygame_app_open_enable);
        int appOpenMinIntervalMinutes = getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);
        boolean isConnected = NetworkCheckHelper.isConnected(LoadingActivity.this);
        // The connection state is stored in Pridatec before the offline early return, so it is set
        // on both paths.
        Pridatec.setConnected(isConnected);

        // When offline, the toast and finishAffinity run after 1500 ms, and no ad or SDK check
        // runs at all.
        if (!isConnected) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(LoadingActivity.this, "Oops, Please check your" +
                            " network connection and try again \uD83D\uDE14", Toast.LENGTH_SHORT);
                    toast.show();
                    LogUtils.e(LoadingActivity.this, TAG, "connection check failed",
                            "finish_with_connection_error", true);
                    //exit app, if internet is not available,
                    finishAffinity();
                }
            }, 1500);

            return; //donot proceed any further
        }

        //check if exceeds the interval to show ad
        boolean adQualified = remoteAdUp && GG_APP_OPEN_ID != null && !GG_APP_OPEN_ID.isEmpty() &&
                AdUtils.shouldShowAd(GG_APP_OPEN_ID, appOpenMinIntervalMinutes) &&
                !Pridatec.isPremium(LoadingActivity.this) &&
                !Pridatec.getUserId().isEmpty();

        // Even when the user does not qualify, this call may start a prefetch, so an ad can be
        // ready for a later launch.
        adShown = prefetchOrShowAd(GG_APP_OPEN_ID, adQualified);
        if (adShown)
            statusText.setText(R.string.pre_loading);

        if (!adShown) {
            LogUtils.d(TAG, "non qualified ad request, skipping ad load for user: " + Pridatec.getUserId());

            // If the SDK has already finished initializing, no onInitialized event is waited for,
            // so a timer finishes the activity. Otherwise the activity stays open with the
            // initializing text until onInitialized arrives.
            if (Pridatec.isInitialized() && !Pridatec.isInitializing()) {
                statusText.setText(R.string.loading);
                // The update check runs only for a known user id.
                if (!(Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty())) {
                    Pridatec.checkForUpdate(LoadingActivity.this);
                }
                //set minimum delay to ease loading activity
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FirebaseAnalyticsHelper.getInstance(LoadingActivity.this)
                                .sendEvent("loading_finished_skip_ad");
                        finish();
                    }
                }, MIN_DELAY_MS);
            } else {
                FirebaseAnalyticsHelper.getInstance(LoadingActivity.this)
                        .sendEvent("loading_initializing");
                statusText.setText(R.string.initializing);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //cleanup ad events
        LogUtils.d(TAG, "cleaning up gg open ads listener");
        adOpenRequested = false;
        // Clearing the listener stops GGAppOpenAds from calling back into this destroyed activity.
        GGAppOpenAds.setListener(null);
    }

    @Override
    public void onInitialized(boolean status) {
        LogUtils.d(TAG, "pridatec_sdk_initialized received, status: " + status);
        super.onInitialized(status);
        // When an ad was requested, finishing is left to onAdClosed or onAdShowFailed, so the
        // activity is not closed under the ad.
        if (!adOpenRequested) {
            LogUtils.d(TAG, "initialized event - finishing activity");
            FirebaseAnalyticsHelper.getInstance(LoadingActivity.this).sendEvent("loading_finished_post_init");
            finish();
        }
    }
}
