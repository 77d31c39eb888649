/*
 * Tracks the app's activities and loads an app-open ad from Google Mobile Ads. Once constructed,
 * it receives every activity lifecycle callback. Created BaseActivity instances are kept in a weak
 * back stack, and started ones are counted by class name. That count decides, on creation, whether
 * LoadingActivity is launched. fetchAd loads an ad into the instance and isAdAvailable reports
 * whether it is still fresh, while the static lists and references are shared by all instances and
 * read through static getters. On the last destroy, when Pridatec reports no initialized activity,
 * Chrome tab services are stopped.
 */
package com.pridatec.android.sdk.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppOpenManager";

    /**
     * Local class names of BaseActivity instances that are started and not yet stopped, each name
     * held once. Empty means none is visible, and onActivityCreated treats that as an entry from
     * outside.
     */
    private static List<String> stack = Collections.synchronizedList(new ArrayList<>());

    /**
     * Weak references to created BaseActivity instances, oldest first. An entry is removed when
     * that activity is destroyed, together with any reference already cleared.
     */
    private static List<WeakReference<BaseActivity>> backStack = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set only by the load callback; together with loadTime it decides isAdAvailable.
     */
    private AppOpenAd appOpenAd = null;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    /**
     * Wall-clock milliseconds of the last successful load; 0 before any load.
     */
    private long loadTime = 0;

    private static boolean isShowingAd = false;

    /**
     * Application context, held weakly; fetchAd returns early if it has been cleared.
     */
    private final WeakReference<Context> context;

    private String adUnitId;

    private int minIntervalMinutes;

    /**
     * Last started or resumed BaseActivity; set to null when any BaseActivity stops.
     */
    private static WeakReference<Activity> currentActivity;

    private static WeakReference<BaseActivity> topBaseActivity;

    private Handler mHandler;

    /**
     * The application context must be an Application, since it is cast to one. The Handler binds
     * to the calling thread's Looper, so construction needs a thread that has one, such as the
     * main thread.
     */
    public AppOpenManager(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
        Application application = (Application) context.getApplicationContext();

        LogUtils.d(TAG, "initializing lifecycle callback for application via appopen");
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mHandler = new Handler();
    }

    /**
     * Index 0 is the oldest created BaseActivity still tracked. Returns null for an index out of
     * range or for a reference already cleared by the garbage collector.
     */
    public static BaseActivity getActivityFromBackStack(int index) {
       if(index < 0 || index >= backStack.size()) return null;

       return backStack.get(index).get();
   }

    public static BaseActivity getTopBaseActivity() {
       return (topBaseActivity != null) ? topBaseActivity.get() : null;
    }

    /**
     * Loads at most one ad into this instance and does not show it. Checks run in order: live
     * context, ad unit id (read from resources once and then kept), an ad still fresh, then
     * premium user. Any exception is logged as a warning and the call returns quietly.
     */
    public void fetchAd() {
        try {
            LogUtils.d(TAG, "try to fetch a new ad now");
            if (context == null || context.get() == null) {
                LogUtils.w(TAG, "invalid attempt to invoke ad request");
                return;
            }

            if (adUnitId == null || adUnitId.isEmpty()) {
                adUnitId = context.get().getString(R.string.admob_app_open_unit_id);
            }

            if (adUnitId == null || adUnitId.isEmpty()) {
                LogUtils.d(TAG, "no ad available, blank ad unit");
                return;
            }

            if (isAdAvailable()) {
                LogUtils.d(TAG, "ad available, no need to fetch");
                return;
            }

            if (Pridatec.isPremium(context.get())) {
                LogUtils.d(TAG, "premium user, not fetching any ads");
                return;
            }

            /* lazy initialization of callback */
            if (loadCallback == null) {
                // Built once and reused for later loads. Success stores the ad and its load time;
                // failure is reported to analytics with gg_ads_load_error as the info.
                loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        LogUtils.d(TAG, "loaded a new ad with adUnitId: " + adUnitId + ", responseId:" + ad.getResponseInfo().getResponseId());
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        if (context.get() != null) {
                            LogUtils.e(context.get(), TAG, loadAdError.toString(), "gg_ads_load_error");
                        }
                    }
                };
            }

            // A load is requested only while no ad under four hours old is held.
            if (!isAdAvailable() && context != null && context.get() != null) {
                LogUtils.d(TAG, "fetching ad for unit id: " + adUnitId);

                AdRequest request = getAdRequest();
                // The load is asynchronous; isAdAvailable stays false until onAdLoaded runs.
                AppOpenAd.load(
                        context.get().getApplicationContext(), adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);

                LogUtils.d(TAG, "requesting new ad load now");
            }
            else {
                LogUtils.d(TAG, "already loaded no need to load");
            }
        }
        catch (Exception ex) {
            LogUtils.w(TAG, "error occurred while trying to fetch an ad from google, message: " + ex.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Pridatec's counter counts every created activity, not only BaseActivity ones, and is
        // paired with the decrement in onActivityDestroyed.
        LogUtils.d(TAG, "activity created: " + activity.getLocalClassName() + ", tracker: " + stack.size());
        Pridatec.incStackCounter();

        final boolean isBaseActivity = activity instanceof BaseActivity;

        if (isBaseActivity) {
            backStack.add(new WeakReference<>((BaseActivity) activity));
        }

        String id = activity.getResources().getString(R.string.greedygame_app_open_id);
        minIntervalMinutes = activity.getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);

       // LoadingActivity starts only when no BaseActivity is started and the app-open id was never
       // requested or was last requested longer ago than the configured interval. For example,
       // with an interval of 30 minutes and a request 10 minutes back, the launch is skipped.
       final boolean isNotInternalIntent = (stack != null && stack.size() == 0 && AdUtils.shouldShowAd(id, minIntervalMinutes));

        if(isNotInternalIntent) {
            
            // load loading activity
            Intent loadingActivity = new Intent(activity, LoadingActivity.class);
            activity.startActivity(loadingActivity);
        }
        else {
            LogUtils.d(TAG, "skipping loading activity, as an ad was shown recently");
        }

        // Set after the launch decision, so the newest created BaseActivity becomes the top one.
        if (isBaseActivity) topBaseActivity = new WeakReference<>((BaseActivity) activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        
        Pridatec.decStackCounter();
        LogUtils.d(TAG, "activity destroyed: " + activity.getLocalClassName() + ", tracker: " + stack.size());

        if (activity instanceof BaseActivity) {
            // Also prunes references that the garbage collector has already cleared.
            backStack.removeIf(r -> r.get() == null || r.get() == activity);
        }

        // we check after all activities are destroyed
        if (!Pridatec.isActivityInitialized() && Pridatec.getStackCounter() <= 0) {
            try {
                
                // topBaseActivity is cleared only when the activity being destroyed here is a
                // BaseActivity.
                if (activity instanceof BaseActivity) topBaseActivity = null;

                LogUtils.d(TAG, "stopping chrome services");
                ChromeTabUtils utils = ChromeTabUtils.getInstance(context.get());
                if (utils != null) {
                    utils.stop();
                }
            }
            catch (Exception ex) {
                LogUtils.e(context.get(), TAG, "error cleaning up, message: " + ex.getMessage(), "clean_up_error");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        try {
            // Every pause, of any activity, resets both Pridatec flags.
            Pridatec.setSending(false);
            Pridatec.setSyncing(false);

            LogUtils.d(TAG, "activity paused: " + activity.getLocalClassName() + ", sending and syncing flag reset");
        } catch (Exception ex) {
            LogUtils.w(TAG, "error in setting sending status - " + ex.getMessage());
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof BaseActivity) {
            currentActivity = new WeakReference<>(activity);
        }

        LogUtils.d(TAG, "activity resumed: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    @Override
    public void onActivityStarted(Activity activity) {

        if (activity instanceof BaseActivity) {
            // The contains check keeps one entry per class name, so two started instances of one
            // class count once.
            if (stack != null && !stack.contains(activity.getLocalClassName())) {
                stack.add(activity.getLocalClassName());
            }

            currentActivity = new WeakReference<>(activity);
        }

        LogUtils.d(TAG, "activity started: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    @Override
    public void onActivityStopped(Activity activity) {

        if (activity instanceof BaseActivity) {
            // Removes the class name's entry, so a later onActivityCreated sees the smaller size.
            stack.remove(activity.getLocalClassName());
            currentActivity = null;
        }

        LogUtils.d(TAG, "activity stopped: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Number of distinct started BaseActivity class names.
     */
    public static int getStackCount() {
        return stack.size();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityPostStopped(@NonNull Activity activity) {

    }

    /** Check if the ad was loaded less than the given number of hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // For the 4 hours used by isAdAvailable, the limit is 4 × 3,600,000 = 14,400,000 ms.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }
}
