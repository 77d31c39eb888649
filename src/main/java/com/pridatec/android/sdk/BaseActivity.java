/*
 * Base screen for the SDK's activities. It ties lifecycle callbacks to the Pridatec singleton and
 * listens for local broadcasts about initialization, sync, ad SDK readiness and incoming messages,
 * forwarding them to an EventListener that defaults to the activity itself. onCreate registers the
 * init-type receivers and resolves the current bot; onStart starts SDK init if needed and
 * registers the sync and message receivers; onResume triggers a sync, logs an impression through
 * Retrofit and asks for a banner ad; onStop and onDestroy undo the registrations. Banner,
 * interstitial and rewarded ads come from GreedyGame, and the interstitial, the rewarded ad and
 * the banner-in-flight flag are static, so instances share them. A rewarded view is redeemed by
 * VerifyChecksum, and the class also sends outgoing messages off the main thread, runs the Google
 * Play subscription purchase and offers a language picker.
 */
package com.pridatec.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import autostart.AutoStartHelper;

import com.greedygame.core.adview.general.AdLoadCallback;

import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.adview.general.GGAdview;
import com.greedygame.core.interstitial.general.GGInterstitialAd;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.rewarded_ad.general.GGRewardedAd;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.AppOpenManager;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LocaleHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.listeners.EventListener;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.greedygame.core.interstitial.general.GGInterstitialEventsListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import langpicker.LanguageSelectionListener;

import languages.LanguageGroup;
import languages.LanguageItem;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.json.JSONObject;

import com.google.android.gms.common.GoogleApiAvailability;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.android.installreferrer.api.InstallReferrerStateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

import com.greedygame.core.rewarded_ad.general.GGRewardedAdsEventListener;

import org.dizitart.no2.util.StringUtils;

import tk.jamun.ui.language.views.PickerLanguageBottom;

public class BaseActivity extends AppCompatActivity implements EventListener {

    private static final String TAG = "BaseActivity";

    /**
     * Minimum gap, in seconds, between two accepted sends in sendOutgoing. With the value 1, a
     * second send less than one second after the recorded last-sent time is refused with a toast
     * instead of being dispatched.
     */
    private static final int MINIMAL_SENT_INTERVAL_SEC = 1;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code matched in onActivityResult; a cancelled result for it is only logged, and
     * every result still reaches super.
     */
    private static final int UPDATE_RESULT_CODE = 1002;
    /**
     * Seconds requestRewardedAd waits before reporting a timeout if none of the ad callbacks has
     * marked the request as processed by then.
     */
    private static int WAIT_DELAY_SECONDS = 30;

    /**
     * Static, so a single rewarded ad exists across instances; each requestRewardedAd call
     * destroys the previous one and replaces it, and onDestroy releases it only when the stack
     * count is zero.
     */
    private static GGRewardedAd mRewardedAd = null;
    /**
     * Container of the banner. When it is GONE, requestBannerAd returns at once, and
     * setupGreedyGame sets it GONE whenever ads should not show on this screen.
     */
    public ViewGroup parentAdLayout;
    /**
     * Banner view, looked up lazily in setupGreedyGame; requestBannerAd needs it non-null with a
     * non-empty unit id before it will load anything.
     */
    public GGAdview adView;
    public LinearProgressIndicator progressIndicator;

    /**
     * Filled by preloadBotInfo from saved state, the intent, manifest meta-data or the local
     * store; used as a last lookup key when neither a bot nor a token resolved it.
     */
    public String _botName;
    /**
     * Resolved bot for this screen; sendOutgoing refuses to send while it or botToken is null.
     */
    public Bot bot = null;

    /**
     * Token of the current bot; also sent as the api_token header of the reward post and as the
     * token slot of outgoing sends.
     */
    public String botToken;
    /**
     * botService and retrofit are created lazily on the first onResume of this instance, so both
     * are null before that and getBotService can return null.
     */
    public BotService botService;
    public Retrofit retrofit;

    /**
     * Target for the receivers' callbacks. onCreate points it at this activity, a subclass may
     * swap it through setEventListener, and onDestroy clears it; receivers check it for null
     * before forwarding.
     */
    public EventListener eventListener;
    private boolean mColombiaInitialized = false;
    public boolean bound;
    public Messenger mService = null;
    /**
     * Main-thread handler created in onCreate. Toasts and view changes requested from background
     * threads or callbacks go through it, so it has to exist before any receiver or helper that
     * posts to it runs.
     */
    private Handler mHandler;
    /**
     * Shared interstitial, created once by loadGGInterstitialAd and destroyed in onDestroy only
     * when the stack count is zero.
     */
    public static GGInterstitialAd mInterstitialGGAd = null;
    /**
     * Set while an install referrer connection is open so this instance does not start a second
     * one; cleared by the OK, not-supported and unavailable outcomes and on disconnect.
     */
    public boolean initializingReferrer = false;
    /**
     * Elapsed-realtime stamp taken when the rewarded ad opens; onReward subtracts it to get
     * adDuration.
     */
    private long startTimeOfAd;
    /**
     * Whole seconds from rewarded ad open to reward, reported by VerifyChecksum in the
     * credits_reward event.
     */
    private long adDuration;
    /**
     * Set through setCreditCurrency; when true, the next successful VerifyChecksum result is
     * logged as a credits purchase and both this flag and creditCurrency are reset.
     */
    private boolean isCreditsBought = false;
    private String creditCurrency = "";

    /**
     * Read from the com.pridatec.android.sdk.multi meta-data in preloadBotInfo; when true, the
     * app's default API token is not used as a fallback bot token.
     */
    public boolean multi = false;

    private boolean hasPlayServices = true;

    /**
     * Marks the current rewarded request as settled: set false when loading starts, and true on
     * open, show failure, load failure or the timeout, which reads it to decide whether to report.
     */
    public boolean adRequestProcessed = false;

    /**
     * Handles the initialization-finished broadcast. On a false status it sends an analytics event
     * with the message trimmed, and toasts when offline. The finally block reports the status to
     * the listener even if reading the intent throws; status then keeps whatever was read before
     * the throw, false if nothing was.
     */
    public final BroadcastReceiver mInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = false;
            try {
                status = intent.getBooleanExtra("status", false);
                String message = intent.getStringExtra("message");
                LogUtils.d(TAG, "pridatec_sdk_initialized received - intent: " + intent.toString());
                if (!status) {
                    Bundle payload = new Bundle();
                    if (message != null && !message.isEmpty()){
                        // Messages of 100 or more characters are cut to 97 plus an ellipsis, so a
                        // 150-character message becomes exactly 100 characters, and a
                        // 100-character one also becomes 100 with its last three replaced; shorter
                        // ones pass unchanged.
                        payload.putString("message", message.length() >= 100 ? message.substring(0, 97) + "..." : message);
                    }
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("sdk_initialized_false", payload);
                    if (!Pridatec.isConnected()) {
                        mHandler.post(() -> Toast.makeText(BaseActivity.this, "Please check your internet connection and try again...", Toast.LENGTH_SHORT).show());
                    }
                }
            } catch (final Exception e) {
                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_sdk_initialize");
            } finally {
                if (eventListener != null) {
                    eventListener.onInitialized(status);
                }
            }
        }
    };

    /**
     * Forwards the sync-start broadcast to the listener; with the default listener, onSyncStart
     * shows the progress indicator.
     */
    private final BroadcastReceiver mSyncStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync started event - received - " + intent);
            if (eventListener != null){
                eventListener.onSyncStart(context, intent);
            }
        }
    };

    private final BroadcastReceiver mColombiaInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "colombia initialized - received - " + intent);
            mColombiaInitialized = true;
        }
    };

    /**
     * When the ad SDK broadcasts readiness, retries the banner request without force, so a request
     * that was ignored because the SDK was still initializing gets another chance.
     */
    private final BroadcastReceiver mGGInitReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "gg initialized - received - " + intent);
            requestBannerAd(false);
        }
    };

    /**
     * Reads number_of_messages_synced, defaulting to 0 when the extra is absent, and forwards it;
     * with the default listener, onSyncEnd hides the progress indicator. Without a listener the
     * event is only logged.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync finished event - received - " + intent);
            int numberOfMessagesSynced = 0;
            if (intent.hasExtra("number_of_messages_synced")){
                numberOfMessagesSynced = intent.getIntExtra("number_of_messages_synced", 0);
            }
            if (eventListener != null){
                eventListener.onSyncEnd(intent, numberOfMessagesSynced);
            } else {
                LogUtils.d(TAG, "skipping event listener for intent: " + intent);
            }
        }
    };

    /**
     * Delegates incoming-message broadcasts to onMessageAsyncRequest, so a subclass overriding
     * that method changes how every received message is handled on this screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMessageAsyncRequest(context, intent);
        }
    };

    /**
     * Reports whether Google Play services are available for the given activity; onCreate stores
     * the result in Pridatec only when Play is not already marked enabled.
     */
    public static boolean checkPlayServices(Activity activity) {
        WeakReference<Activity> wRef = new WeakReference<>(activity);

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(wRef.get());
        // a status of 0 means play services are available
        return result == 0;
    }

    /**
     * Used as the Upgrade button of showDialog; starts the subscription purchase through
     * launchBillingFlow.
     */
    public final DialogInterface.OnClickListener launchBillingListener = (dialogInterface, i) -> {
        LogUtils.d(TAG, "clicked for premium update");
        launchBillingFlow();
    };

    /**
     * super here is AppCompatActivity's onBackPressed, so this path skips the
     * finishAfterTransition call made by this class's own override.
     */
    public final DialogInterface.OnClickListener continueListener = (dialogInterface, i) -> {
        LogUtils.d(TAG, "clicked back");
        super.onBackPressed();
    };

    /**
     * Cancel only logs and lets the dialog close.
     */
    public final DialogInterface.OnClickListener cancelListener = (dialogInterface, i) -> {
        LogUtils.d(TAG, "clicked cancel");
    };

    /**
     * Builds the exit or upgrade prompt. A null or empty message is replaced by the upgrade text
     * when billing is enabled, otherwise by the exit text. With billing, Upgrade is the positive
     * button and Continue neutral; without it, Continue is positive. Cancel is present in both
     * layouts.
     */
    private void showDialog(String message){

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(BaseActivity.this);
        String defaultMessage = Pridatec.isBillingEnabled() ? getApplication().getString(R.string.upgrade_string) : getApplication().getString(R.string.exit_string);
        if (message == null || message.isEmpty()){
            message = defaultMessage;
        }
        alertDialogBuilder.setMessage(message);
        if (Pridatec.isBillingEnabled())
        {
            alertDialogBuilder.setPositiveButton(R.string.upgrade_subscription, launchBillingListener);
            alertDialogBuilder.setNeutralButton("Continue", continueListener);
        } else {
            alertDialogBuilder.setPositiveButton("Continue", continueListener);
        }
        alertDialogBuilder.setNegativeButton("Cancel", cancelListener);
        alertDialogBuilder.show();
    }


    public void launchBillingFlow(){
        try {
            // Stops with an analytics event when the device is rooted, billing is off, or Play is
            // not enabled; any one of the three is enough.
            if (Pridatec.isRooted() || !Pridatec.isBillingEnabled() || !Pridatec.isGooglePlayEnabled()){
                LogUtils.d(TAG, "billing is not enabled as it's a rooted device");
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("error_billing_not_available");
                return;
            }
            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("init_billing_flow");
            // Queries a single subscription product whose id comes from the sub_sku_string
            // resource.
            List<String> skuList = new ArrayList<>();
            skuList.add(getApplicationContext().getString(R.string.sub_sku_string));
            SkuDetailsParams.Builder params = SkuDetailsParams
                    .newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            BillingClient client = Pridatec.getBillingClient();
            // The query needs a connected client; a missing or not-ready client logs an error and
            // tells the user billing is unavailable without retrying.
            if (client != null && client.isReady()) {
                client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NotNull BillingResult billingResult, List<SkuDetails> list) {
                        if(!billingResult.getDebugMessage().isEmpty()) {
                            LogUtils.d(TAG, "billing - debug message: " + billingResult.getDebugMessage());
                        } else {
                            LogUtils.d(TAG, "billing - sku response code: " + billingResult.getResponseCode());
                        }

                        SkuDetails skuDetails = null;
                        // Only the first returned detail is used; a null or empty list ends with a
                        // warning and no purchase screen.
                        if (list != null && !list.isEmpty()){
                            skuDetails = list.get(0);
                        }

                        if (skuDetails != null){
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            WeakReference<BaseActivity> wRef = new WeakReference<>(BaseActivity.this);
                            // Launch the billing flow
                            BillingResult billingResponse = client.launchBillingFlow(wRef.get(), flowParams);
                            // ITEM_ALREADY_OWNED is only logged; the launched_billing_flow event
                            // is sent whatever the response code.
                            int responseCode = billingResponse.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                LogUtils.d(TAG, "item already owned");
                            }
                            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("launched_billing_flow");
                            LogUtils.d(TAG, "billing - response code: " + responseCode);
                        } else {
                            LogUtils.w(TAG, "billing error - no sku details found");
                        }
                    }
                });
            } else {
                LogUtils.e(BaseActivity.this,TAG, "init issue", "error_in_init_billing");
                Toast.makeText(BaseActivity.this, "Oops, Billing is not available at the moment", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            // An exception thrown while building or starting the query lands here and shows the
            // region toast.
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_billing_flow");
            Toast.makeText(BaseActivity.this, "Oops, Billing options are not enabled in your region", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cancelled case of UPDATE_RESULT_CODE is handled, by logging; other codes and
        // results go straight to super.
        if (requestCode == UPDATE_RESULT_CODE) {
            if (resultCode == RESULT_CANCELED) {
                LogUtils.d(TAG,"user cancelled - Result code: " + resultCode + ", re-trying");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition lets a defined exit transition run before finishing; super then
        // applies the default back handling.
        finishAfterTransition();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // super.onCreate has to run first; everything after it sits in one try so an
            // initialization failure is logged instead of crashing the screen.
            super.onCreate(savedInstanceState);
            // Marks an SDK screen as live in Pridatec; requestBannerAd checks
            // Pridatec.isActivityInitialized before it loads a banner, and onPause is the
            // counterpart.
            Pridatec.activityInitialized(this);
            // Billing is set up only for SingleBotActivity, which is also the only subclass that
            // loads bot info below.
            if (this instanceof SingleBotActivity) {
                Pridatec.initializeGoogleBilling(this);
            }
            LogUtils.d(TAG, "adding an event listener for " + this);
            // Makes this activity the default listener, so the receivers below call its
            // onInitialized, onSyncStart and onSyncEnd unless a subclass replaces it.
            setEventListener(this);
            // Applies the stored language code; for an unknown code getSelectedLanguage yields en.
            LocaleHelper.changeLocale(this,getSelectedLanguage().second);
            mHandler = new Handler(Looper.getMainLooper());
            LogUtils.d(TAG, "registering receiver(s) onCreate for " + this);
            // These three receivers live from onCreate to onDestroy, while the sync and message
            // receivers are paired with onStart and onStop; moving a registration to another
            // method means moving its unregister with it.
            LocalBroadcastManager.getInstance(this).registerReceiver(mInitReceiver,
                    new IntentFilter("pridatec.sdk.initialization.finished"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mColombiaInitReceiver,
                    new IntentFilter("colombia.initialized"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mGGInitReceived,
                    new IntentFilter("gg.initialized"));

            try {
                // findViewById only finds views if the subclass set its content view before
                // calling super.onCreate; otherwise parentAdLayout and progressIndicator stay
                // null, and the banner container logic and the progress helpers skip their work.
                parentAdLayout = findViewById(R.id.parent_ad_layout);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(BaseActivity.this, TAG, "error initializing ads, message: " + e.getMessage(), "skip_init_colombia_premium");
            }
            if (this instanceof SingleBotActivity) {
                preloadBotInfo(savedInstanceState);
            } else {
                LogUtils.d(TAG, "skipping bot pre-load");
            }

            progressIndicator = findViewById(R.id.linear_progress_indicator);
            try {
                try {
                    if (!Pridatec.isGooglePlayEnabled()){
                        LogUtils.d(TAG, "google play not enabled, checking status");
                        Pridatec.setPlayServices(checkPlayServices(this));
                    } else {
                        LogUtils.d(TAG, "google play is already enabled");
                    }
                } catch (Exception e) {
                    LogUtils.e(BaseActivity.this, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
                }
                // Called with true here; requestBannerAd calls the same method with false when the
                // ad SDK is still uninitialized.
                Pridatec.initializeGreedyGameAds(this, true);
                // The install referrer is fetched only when none is stored, no connection is in
                // progress on this instance, and no user id exists yet.
                if (Pridatec.getInstance(this) != null && Pridatec.getReferrer().isEmpty() && !initializingReferrer && Pridatec.getUserId().isEmpty()) {
                    try {
                        Pridatec pridatec = Pridatec.getInstance(getApplication());
                        InstallReferrerClient referrerClient = pridatec.getReferrerClient(this);
                        if (referrerClient != null) {
                            // Set before startConnection so a re-entry on this instance sees the
                            // connection as in progress.
                            initializingReferrer = true;
                            referrerClient.startConnection(new InstallReferrerStateListener() {
                                @Override
                                public void onInstallReferrerSetupFinished(int responseCode) {
                                    switch (responseCode) {
                                        case InstallReferrerClient.InstallReferrerResponse.OK:
                                            try {
                                                // A usable referrer needs a ready client and a
                                                // non-empty string. Anything else stores none, which
                                                // also blocks later attempts because the stored
                                                // referrer is then no longer empty.
                                                if (referrerClient.isReady() && referrerClient.getInstallReferrer() != null && referrerClient.getInstallReferrer().getInstallReferrer() != null && !referrerClient.getInstallReferrer().getInstallReferrer().isEmpty()) {
                                                    String installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                                    Pridatec.setReferrer(installReferrer);
                                                    // For a referrer such as utm_source=a&utm_medium=b,
                                                    // the text is appended as the query of a fixed base
                                                    // address so Uri.getQueryParameter can pick out each
                                                    // value: source a, medium b, campaign null.
                                                    // Referrers without utm are stored but send no
                                                    // event.
                                                    if (installReferrer.contains("utm")) {
                                                        //split the above params using & as delimiter
                                                        Uri uri = Uri.parse("https://a.com/?" + installReferrer);
                                                        Bundle bundle = new Bundle();
                                                        String source = uri.getQueryParameter("utm_source");
                                                        String medium = uri.getQueryParameter("utm_medium");
                                                        String campaign = uri.getQueryParameter("utm_campaign");
                                                        bundle.putString("source", source);
                                                        bundle.putString("medium", medium);
                                                        bundle.putString("campaign", campaign);
                                                        LogUtils.d(TAG, "referrer set - source: " + source + ", medium: " + medium + ", campaign: " + campaign);
                                                        FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("referrer_set", bundle);
                                                    }
                                                } else {
                                                    Pridatec.setReferrer("none");
                                                }
                                                initializingReferrer = false;
                                            } catch (RemoteException e) {
                                                LogUtils.e(BaseActivity.this, TAG, "error: " + e.getMessage(), "error_install_referrer_set");
                                                Pridatec.setReferrer("none");
                                                initializingReferrer = false;
                                            }
                                            // The connection is closed after the OK case, once the
                                            // referrer or none has been stored.
                                            referrerClient.endConnection();
                                            break;
                                        // The not-supported case falls through into unavailable,
                                        // so both only clear the flag and leave the stored
                                        // referrer empty for a later attempt.
                                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                            // Connection couldn't be established.

                                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                            initializingReferrer = false;
                                            // Connection couldn't be established.
                                    }
                                }

                                @Override
                                public void onInstallReferrerServiceDisconnected() {
                                    // A lost connection clears the flag so a later onCreate can
                                    // retry, provided the referrer is still empty.
                                    initializingReferrer = false;
                                }
                            });
                        } else {
                            LogUtils.d(TAG, "skipping referrer init");
                        }
                    } catch (Exception e) {
                        LogUtils.e(BaseActivity.this, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
                    }
                } else {
                    if (initializingReferrer) {
                        LogUtils.d(TAG, "skipping still initializing referrer client");
                    }
                }
            } catch (Exception e) {
                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_on_create");
            }

        } catch (Exception e){
            LogUtils.e(BaseActivity.this, TAG, "error in initializing base activity - " + e.getMessage(), "error_in_init");
        }
    }

    /**
     * Resolves the bot by precedence: saved state, the intent's Bot extra, its botToken and name
     * extras, the app's default API token when not multi, then the local repository by token and
     * finally by name. Each step runs only if earlier ones left its target empty. Example: an
     * intent carrying only name=x with multi true leaves botToken empty, so the bot comes from the
     * name lookup for x.
     */
    private void preloadBotInfo(Bundle savedInstanceState){
        try {
            LogUtils.d(TAG, "initializing repos");
            if (savedInstanceState != null && savedInstanceState.containsKey("bot")) {
                LogUtils.d(TAG, "trying to load bot from instance state");
                bot = (Bot) savedInstanceState.get("bot");
                // Token and name come from the restored bot, which makes the intent fallbacks
                // below skip.
                botToken = bot.getToken();
                _botName = bot.getName();
            }

            if (bot == null && getIntent() != null && getIntent().hasExtra("bot")) {
                bot = (Bot) getIntent().getExtras().get("bot");
                botToken = bot.getToken();
                _botName = bot.getName();
                LogUtils.d(TAG, "trying to load bot from intent");
            }

            // in case it's empty, fallback to intent
            if (StringUtils.isNullOrEmpty(botToken) &&  getIntent() != null && getIntent().hasExtra("botToken")){
                botToken = getIntent().getExtras().getString("botToken");
                LogUtils.d(TAG, "populated bot token via intent");
            }

            if (StringUtils.isNullOrEmpty(_botName) &&  getIntent() != null && getIntent().hasExtra("name")){
                LogUtils.d(TAG, "trying to load bot name from intent");
                _botName = getIntent().getExtras().getString("name");
            }

            // in case it's empty, fallback to the default token
            try {
                // If the app has no meta-data, the getBoolean call throws here; the catch then
                // leaves multi false and botToken unchanged.
                ApplicationInfo appInfo = getApplication().getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = appInfo.metaData;
                multi = aBundle.getBoolean("com.pridatec.android.sdk.multi", false);
                // fallback to default token
                if (!multi && StringUtils.isNullOrEmpty(botToken)) {
                    botToken = Pridatec.getApiToken(this);
                }
            } catch (Exception e){
                e.printStackTrace();
            }


            if (bot == null && !StringUtils.isNullOrEmpty(botToken)){
                LogUtils.d(TAG, "trying to load bot from local db via token");
                // firstOrDefault gives null when nothing matches, so the name lookup below can
                // still run.
                bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
            }

            if (bot == null && !StringUtils.isNullOrEmpty(_botName)){
                LogUtils.d(TAG, "trying to load bot from local db via name");
                bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("name", _botName)).firstOrDefault();
            }

            if (bot != null){
                LogUtils.d(TAG, "bot loaded");
            }
        }catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_loading_bot_info");
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "cleaning up");

        LogUtils.d(TAG, "unregistering receiver(s) onDestroy for " + this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInitReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mColombiaInitReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGGInitReceived);

        // Dropping these references detaches this activity from its listener and banner view
        // before destruction.
        if (eventListener != null){
            eventListener = null;
        }
        if (adView != null){
            adView = null;
        }

        // The interstitial ad is shared by all BaseActivity instances, the rewarded ad is the last
        // request's; both are static and released only when AppOpenManager.getStackCount() is zero.
        if (mRewardedAd != null && AppOpenManager.getStackCount() == 0){
            // Destroyed before super.onDestroy, and only when the stack count shows no remaining
            // tracked activity, since other instances may still use the shared ads.
            mRewardedAd.destroy();
            mRewardedAd = null;
        }

        if (mInterstitialGGAd != null && AppOpenManager.getStackCount() == 0){
            LogUtils.d(TAG, "destroying interstitial ad");
            mInterstitialGGAd.destroy();
            mInterstitialGGAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInitialized(boolean status) {
        LogUtils.d(TAG, "super class - initialized received, status: " + status);
    }

    @Override
    public void onMessageAsyncRequest(Context context, Intent intent) {
        if (intent != null) {
            String id = "", message = "", source = "unknown";
            if (intent.hasExtra("id")) {
                id = intent.getStringExtra("id");
            }
            if (intent.hasExtra("message")) {
                message = intent.getStringExtra("message");
            }
            if (intent.hasExtra("source")) {
                source = intent.getStringExtra("source");
            }
            LogUtils.d(TAG, "received an async message from the platform - source: " + source + ", id: " + id);
            MessageHelpers.handleIncomingMessage(intent, context, intent.getStringExtra("userId"));
        }
    }

    @Override
    public void onPause() {
        // Counterpart of the activityInitialized calls in onCreate and onResume.
        Pridatec.activityHidden(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            LogUtils.d(TAG, "onResume");
            Pridatec.activityInitialized(this);
            LocaleHelper.changeLocale(this,getSelectedLanguage().second);
            // The connection state is re-checked only while Pridatec marks it down; an up state is
            // kept as is.
            if (!Pridatec.isConnected()) {
                LogUtils.w(TAG, "verifying state for connection");
                boolean connected = NetworkCheckHelper.isConnected(BaseActivity.this);
                Pridatec.setConnected(connected);
                LogUtils.w(TAG, "Network Changed - State - " + connected);
            }
            // Web view and loading screens never start a sync; other screens start one only when
            // the SDK is initialized and no sync is running.
            if (!FinestWebViewActivity.class.isInstance(this) && !(this instanceof LoadingActivity)) {
                if (Pridatec.isInitialized() && !Pridatec.isSyncing()) {
                    LogUtils.w(TAG, "not syncing, so initiating a sanity sync");
                    Pridatec.performSync(BaseActivity.this);
                } else {
                    LogUtils.w(TAG, "ignored - initializing: " + Pridatec.isInitializing() + ", syncing: " + Pridatec.isSyncing());
                }
            } else {
                LogUtils.w(TAG, "not performing a sync request as not a qualified activity");
            }

            if (retrofit == null) {
                // Built once per activity instance; callbacks run on a single-thread executor
                // instead of the main thread, so they only log here.
                retrofit = new Retrofit.Builder()
                        .client(Pridatec.getOkHttpMinClient(BaseActivity.this))
                        .baseUrl(BuildConfig.API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(Executors.newSingleThreadExecutor())
                        .build();
            }

            if (botService == null) {
                botService = retrofit.create(BotService.class);
            }

            if (botService != null && retrofit != null) {
                // The event name is the lower-cased simple class name plus .impression; a
                // SingleBotActivity logs singlebotactivity.impression.
                final String event = getClass().getSimpleName().toLowerCase() + ".impression";
                Call<Integer> call = botService.log(Pridatec.getUserId(), event);
                // The outcome is only logged; a failed impression is not retried.
                call.enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, retrofit2.Response<Integer> response) {
                        LogUtils.d(TAG, "successfully logged an imp for " + BaseActivity.super.getLocalClassName());
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        LogUtils.d(TAG, "error in logging an imp for " + BaseActivity.super.getLocalClassName() + ", message: " + t.getMessage());
                    }
                });
            }
            try {
                // Posted to the main handler, so the request runs after the rest of onResume has
                // finished.
                if (!Pridatec.isPremium(this) && Pridatec.enabledAds(this)) {
                    mHandler.post(() -> requestBannerAd(false));
                }
            } catch (Exception e) {
                LogUtils.e(BaseActivity.this, TAG, "error while requesting banner ads, message: " + e.getMessage(), "error_in_ad_banner_req");
            }
        } catch (Exception e){
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_request");
        }
        // super.onResume runs after the setup, even when part of it threw.
        super.onResume();
    }

    @Override
    public void onStart() {
        try {
            // Starts SDK init only if nothing has started it yet; the event records that a screen
            // found the SDK uninitialized.
            if (!Pridatec.isInitialized() && !Pridatec.isInitializing()) {
                Pridatec.initAsync(this);
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("init_on_false_start");
            }

            // Banner setup and receiver registration share one try, so an exception in
            // setupGreedyGame leaves the sync and message receivers unregistered for this start.
            setupGreedyGame();

            LogUtils.d(TAG, "registering receiver(s) onStart for " + this);
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncStartReceiver,
                    new IntentFilter("message.sync"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncFinishedReceiver,
                    new IntentFilter("message.sync.finished"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("com.pridatec.message.received"));
        } catch (Exception e){
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_start");
        }
        super.onStart();
    }

    /**
     * For SingleBotActivity with a configured unit id, creates the shared interstitial once, then
     * loads it when it is not loaded yet and AdUtils.shouldShowAd allows a request for that unit
     * id with the INTERSTITIAL_OPEN_MIN_INTERVAL resource.
     */
    private void loadGGInterstitialAd(){
        String adUnitId = getResources().getString(R.string.greedygame_interstitial_ad_id);
        if (this instanceof SingleBotActivity && mInterstitialGGAd == null && adUnitId != null && !adUnitId.isEmpty()){
            mInterstitialGGAd = new GGInterstitialAd(this, adUnitId);
            mInterstitialGGAd.setListener(new GGInterstitialEventsListener() {
                @Override
                public void onAdLoaded() {
                    LogUtils.d("GG Interstitial", "Interstitial Ad Loaded");
                    // Shown as soon as it loads; the date recorded next is keyed by adUnitId, the
                    // same key passed to shouldShowAd.
                    mInterstitialGGAd.show();
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("interstitial_ad_shown");
                    Pridatec.setLastAdRequestDate(new DateTime(), adUnitId);
                }

                @Override
                public void onAdOpened() {
                    LogUtils.d("GGADS", "Ad Opened");
                }

                @Override
                public void onAdClosed() {
                    LogUtils.d("GGADS", "Ad Closed");
                }

                @Override
                public void onAdShowFailed() {
                    LogUtils.d("GGADS", "Ad Show failed");
                }

                @Override
                public void onAdLoadFailed(AdErrors adErrors) {
                    LogUtils.d("GGADS", "Ad Load Failed " + adErrors);
                }
            });
        }
        if (this instanceof SingleBotActivity && adUnitId != null && !adUnitId.isEmpty()){
            boolean canRequestAd  = AdUtils.shouldShowAd(adUnitId, getApplicationContext().getResources().getInteger(R.integer.INTERSTITIAL_OPEN_MIN_INTERVAL));
            if (mInterstitialGGAd != null && !mInterstitialGGAd.isAdLoaded() && canRequestAd){
                Toast.makeText(this, "Loading an ad break...", Toast.LENGTH_SHORT).show();
                LogUtils.d(TAG, "loading interstitial ad");
                mInterstitialGGAd.loadAd();
            } else {
                LogUtils.d(TAG, "ignoring interstitial ad load, not qualified");
            }
        }
    }

    /**
     * Synchronized on the instance, while bannerAdRequestProcessing is static and so spans
     * instances. Guards run in order: hidden layout, a request in flight without force, then
     * eligibility. With force while a request is in flight, the second guard passes but the check
     * before loading still fails, so the else branch clears the flag and the next call can load.
     */
    public synchronized void requestBannerAd(boolean force){
        try {
            boolean isOkToShowAd;
            if (isBannerAdLayoutHidden()){
                LogUtils.d(TAG, "skipping, as the parent banner ad is not visible");
                return;
            }

            if (bannerAdRequestProcessing && !force){
                LogUtils.d(TAG, "skipping, still processing the old ad request");
                return;
            }

            // Eligible only with an adView that has a unit id, ads enabled, a non-premium user and
            // no send in progress.
            isOkToShowAd = adView != null && !adView.getUnitId().isEmpty() && Pridatec.enabledAds(this) && !Pridatec.isPremium(this) && !Pridatec.isSending();
            // Ad SDK init is started here if needed, but this call continues with the current
            // state; the gg.initialized broadcast later triggers another request.
            if (!GreedyGameAds.isSdkInitialized() && Pridatec.enabledAds(this)){
                Pridatec.initializeGreedyGameAds(this, false);
            }
            if (isOkToShowAd && Pridatec.isActivityInitialized() && !bannerAdRequestProcessing) {
                // Set before loadAd and cleared by the loaded, ready-for-refresh and load-failed
                // callbacks, by the else branch, or by an exception here.
                bannerAdRequestProcessing = true;
                AdLoadCallback adListener = new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        LogUtils.d("GGADS", "Banner Ad Loaded");
                        try {
                            setAdShowingState(true);
                            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("gg_banner_ad_loaded");
                            bannerAdRequestProcessing = false;
                        } catch (Exception e){
                            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_gg_ad_load");
                        }
                    }

                    @Override
                    public void onUiiOpened() {
                        LogUtils.d("GGADS", "Uii Opened");
                    }

                    @Override
                    public void onUiiClosed() {
                        LogUtils.d("GGADS", "Uii closed");
                    }

                    @Override
                    public void onReadyForRefresh() {
                        LogUtils.d("GGADS", "Ad Ready for refresh");
                        bannerAdRequestProcessing = false;
                    }

                    @Override
                    public void onAdLoadFailed(AdErrors adErrors) {
                        LogUtils.e(BaseActivity.this, TAG, "Ad Load Failed " + adErrors, "gg_ads_load_failed");
                        setAdShowingState(false);
                        bannerAdRequestProcessing = false;
                    }
                };
                String adUnitId = adView.getUnitId();
                // The request date is recorded before loading, and the banner is hidden until a
                // callback shows it again.
                Pridatec.setLastAdRequestDate(new DateTime(), adUnitId);
                setAdNotShowingState();
                LogUtils.d(TAG, "qualified request for new banner ad with ad id -  " + adUnitId + ", force: " + force);
                adView.loadAd(adListener);
            } else {
                LogUtils.d(TAG, "ignoring banner ad request, condition: activity init: " + Pridatec.isActivityInitialized() + ", ggads initialized: " + GreedyGameAds.isSdkInitialized());
                bannerAdRequestProcessing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bannerAdRequestProcessing = false;
        }
    }

    /**
     * On the main thread, hides a visible banner for non-premium users and slides it one view
     * height up or down, chosen at random; premium users get GONE instead, whatever the current
     * visibility.
     */
    private void setAdNotShowingState() {
        try {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null && adView.getVisibility() == View.VISIBLE) {
                            if (!Pridatec.isPremium(BaseActivity.this)) {
                                adView.setVisibility(View.INVISIBLE);
                                Random rand = new Random();
                                boolean randomBoolean = rand.nextBoolean();
                                if (randomBoolean) {
                                    adView.animate().translationY(+adView.getHeight()).setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                                } else {
                                    adView.animate().translationY(-adView.getHeight()).setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                                }
                                LogUtils.d(TAG, "hiding ads view, non premium: " + !Pridatec.isPremium(BaseActivity.this));
                            }
                        }

                        if (Pridatec.isPremium(BaseActivity.this) && adView != null) {
                            LogUtils.d(TAG, "hiding ads view, premium: " + Pridatec.isPremium(BaseActivity.this));
                            adView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e){
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_not_showing_state");
        }
    }

    /**
     * Shows the banner and slides it back to offset 0 unless the user is premium; success is only
     * logged, so a load failure also reveals the view.
     */
    public void setAdShowingState(boolean success){
        try{
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, "banner ad - refreshed, success: " + success);
                        if (adView != null && !Pridatec.isPremium(BaseActivity.this)) {
                            adView.setVisibility(View.VISIBLE);
                            adView.animate().translationY(0).setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                        } else {
                            LogUtils.d(TAG, "ads not showing - premium: " + Pridatec.isPremium(BaseActivity.this));
                        }
                    }
                });
            }
        } catch (Exception e){
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_showing_state");
        }
    }


    public void requestRewardedAd(final String token){
        // Each request gets its own rewarded ad: the listener grants this request's token from
        // this activity (a reused one would post the first token again, with the first bot).
        if (mRewardedAd != null) {
            mRewardedAd.destroy();
        }
        String adUnitId = getResources().getString(R.string.greedygame_rewarded_ad_id);
        mRewardedAd = new GGRewardedAd(this, adUnitId);
        // Flow: load, then show from onAdLoaded; onAdOpened starts the clock and settles the
        // request; onReward computes adDuration and calls grant with this call's token. Failures
        // toast on the UI thread and settle the request.
        mRewardedAd.setListener(new GGRewardedAdsEventListener() {
            @Override
            public void onAdLoaded() {
                LogUtils.d(TAG,"Rewarded Ad Loaded");
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("reward_ad_loaded");
                mRewardedAd.show();
            }

            @Override
            public void onAdOpened() {
                LogUtils.d("GGADS", "Ad Opened");
                startTimeOfAd = SystemClock.elapsedRealtime();
                adRequestProcessed = true;
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("reward_ad_open");
            }

            @Override
            public void onReward() {
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("reward_ad_success");
                LogUtils.d(TAG, "Got ad reward");
                long endTimeOfAd = SystemClock.elapsedRealtime();
                // Whole seconds, truncated: opening at 1,000,000 ms and reward at 1,031,500 ms
                // give 31.
                adDuration = (endTimeOfAd - startTimeOfAd) / 1000;
                Toast.makeText(BaseActivity.this, "Thank you, Processing your Reward...", Toast.LENGTH_SHORT).show();
                grant(token);
            }

            @Override
            public void onAdClosed() {
                LogUtils.d(TAG, "Ad Closed");
            }

            @Override
            public void onAdShowFailed() {
                runOnUiThread(() -> {
                    LogUtils.e(BaseActivity.this, TAG, "Ad Show Failed", "error_in_reward_load");
                    Toast.makeText(BaseActivity.this, "Oops, An error occurred while loading an ad\nPlease check your connection and try again.", Toast.LENGTH_SHORT).show();
                });
                adRequestProcessed = true;
            }

            @Override
            public void onAdLoadFailed(AdErrors adErrors) {
                runOnUiThread(() -> {
                    LogUtils.e(BaseActivity.this, TAG,"Ad Load Failed " + adErrors, "error_in_reward");
                    Toast.makeText(BaseActivity.this, "Oops, no rewarded ad in inventory. Please try again in a few minutes...", Toast.LENGTH_SHORT).show();
                });
                adRequestProcessed = true;
            }
        });

        LogUtils.d(TAG, "processing with hash: " + token);
        // Reset before loadAd so the timeout below reads this request's state.
        adRequestProcessed = false;
        Toast.makeText(BaseActivity.this, "Processing...", Toast.LENGTH_SHORT).show();
        mRewardedAd.loadAd();
        FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("reward_ad_requested");

        // After WAIT_DELAY_SECONDS, 30, the io scheduler checks the flag. If the ad opened at 12
        // seconds, the task only logs; if no callback came, it toasts and settles the request.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (!adRequestProcessed) {
                    runOnUiThread(() -> {
                        LogUtils.e(BaseActivity.this, "GGADS", "Ad Load Timed Out", "error_in_reward_timeout");
                        Toast.makeText(BaseActivity.this, "Oops, We are having an issue loading an ad for you.\nCheck your network connection and try again...", Toast.LENGTH_SHORT).show();
                    });
                    adRequestProcessed = true;
                } else {
                    LogUtils.d(TAG, "ad request has already been processed");
                }
            }
        }, WAIT_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Redeems a reward through VerifyChecksum; only the first argument is sent as raw, and the
     * activity's botToken goes into the api_token header.
     */
    public void grant(String token) {
        BaseActivity.this.runOnUiThread(() -> Toast.makeText(BaseActivity.this, "Finalizing...", Toast.LENGTH_SHORT).show());
        new VerifyChecksum().execute(token, botToken);
    }

    @Override
    public void onStop() {
        LogUtils.d(TAG,"unregistering on stop receiver(s) for " + this);
        // Undoes the three registrations made in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
        super.onStop();
    }

    @Override
    public void onSyncEnd(Intent intent, int numberOfMessagesSynced) {
        // Default listener behavior is to hide the progress indicator; a subclass overriding this
        // without calling super leaves it showing.
        LogUtils.d(TAG, "sync finished, number of new messages: " + numberOfMessagesSynced + ", intent: " + intent);
        hideProgressIndicator();
    }

    @Override
    public void onSyncStart(Context context, Intent intent) {
        // Default listener behavior is to show the progress indicator; overriding it without super
        // leaves the indicator untouched.
        LogUtils.d(TAG, "sync start requested by: " + context + ", intent: " + intent);
        showProgressIndicator();
    }

    public BotService getBotService() {
        // Null until the first onResume of this instance builds it.
        return botService;
    }

    public String getBotToken() {
        return botToken;
    }

    private void showProgressIndicator() {
        // No-op with a warning when onCreate has not set the handler or the layout has no progress
        // indicator.
        if (mHandler != null && progressIndicator != null){
            LogUtils.d(TAG, "showing progress indicator for " + this);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressIndicator.show();
                }
            });
        } else {
            LogUtils.w(TAG, "ignoring invalid show progress indicator request for " + this);
        }
    }

    private void hideProgressIndicator() {
        if (mHandler != null && progressIndicator != null){
            mHandler.post(() -> {
                LogUtils.d(TAG, "hiding progress indicator for " + this);
                progressIndicator.hide();
            });
        } else {
            LogUtils.w(TAG, "ignoring hide progress indicator request for " + this);
        }
    }

    public void setEventListener(EventListener eventListener){
        // The receivers forward to whatever is set here, so a replacement redirects initialization
        // and sync callbacks; onDestroy sets it back to null.
        this.eventListener = eventListener;
    }

    /**
     * Validates and dispatches one outgoing message: rate limit, connectivity, then bot checks,
     * after which the bot is stored locally if missing and PridatecSendService runs. Returns true
     * only when the send was started. Each refusal path toasts through mHandler, since this runs
     * on a background thread from sendSilentMessage.
     */
    private boolean sendOutgoing(Intent intent, final Context context){
        try {
            // don't allow multiple sends within this time period
            AbstractInstant timestamp = Pridatec.getLastSentDate();
            // With the 1-second minimum, a last send 0.4 seconds ago fails isBefore and is
            // refused; a null timestamp passes. This method reads the timestamp but does not write
            // it.
            if (timestamp == null || timestamp.isBefore(new DateTime().minusSeconds(MINIMAL_SENT_INTERVAL_SEC))){
                if (!Pridatec.isConnected()){
                    mHandler.post(() -> Toast.makeText(context, "Please check your internet connection and try again", Toast.LENGTH_SHORT).show());
                    LogUtils.e(context, TAG, "not connected", "send_message_connection_error");
                    return false;
                }
                String payload = intent.getStringExtra("payload");
                boolean fromDialog = intent.getBooleanExtra("dialog", false);
                String message = intent.getStringExtra("text");
                String actionType = intent.hasExtra("action_type") ? intent.getStringExtra("action_type") : "";
                String messageID = intent.hasExtra("id") ? intent.getStringExtra("id"): "";
                // Needs a resolved bot and token, and the context has to be a BaseActivity.
                boolean valid = bot != null && botToken != null && context instanceof BaseActivity;
                if (!valid){
                    LogUtils.w(TAG, "not processing - invalid request...");
                    mHandler.post(() -> Toast.makeText(context, "Oops, your request is invalid, ignoring...", Toast.LENGTH_SHORT).show());
                    return false;
                }
                // Makes sure the bot exists in the local store, matched by token, before sending.
                Bot cachedBot = Pridatec.getBotRepository(BaseActivity.this).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
                if (cachedBot == null){
                    LogUtils.w(TAG, "inserting a new bot with name: " + bot.getName());
                    Pridatec.getBotRepository(BaseActivity.this).insert(bot);
                }

                // With no payload extra, the text itself is sent as the payload.
                if (StringUtils.isNullOrEmpty(payload)){
                    payload = message;
                }

                // An empty id, as when the extra is absent, becomes a fresh UUID; a null value
                // from a present extra stays null.
                if (messageID != null && messageID.isEmpty()){
                    messageID = UUID.randomUUID().toString();
                }

                // The array is passed by position, so reordering it changes what each slot means
                // to PridatecSendService.
                String[] sendParams = new String[]{payload, String.valueOf(true), botToken, actionType, message};
                // Slots in order: payload, the literal true, botToken, action type, text.
                PridatecSendService pridatecSendService;
                pridatecSendService = new PridatecSendService(messageID);
                pridatecSendService.execute(sendParams, context);
                LogUtils.d(TAG, "logging a send request to firebase");
                try {
                    Bundle bundle = new Bundle();
                    if (this.bot != null){
                        bundle.putString("token", bot.getToken());
                        bundle.putString("name", bot.getName());
                    }
                    if (botToken != null && !botToken.isEmpty()) {
                        // A non-empty botToken overwrites the bot's own token in the bundle.
                        bundle.putString("token", botToken);
                    }

                    bundle.putString("payload", payload);
                    bundle.putBoolean("dialog", fromDialog);
                    // The event name is the action type, which is an empty string when the extra
                    // was absent.
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent(actionType, bundle);
                } catch (Exception e) {
                    LogUtils.e(context, TAG, "error while logging to fb analytics, message: " + e.getMessage(), "fb_analytics_error");
                }
                return true;
            } else {
                mHandler.post(() -> Toast.makeText(context, "Yo, Calm down my friend \uD83D\uDE0E", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e){
            LogUtils.e(context, TAG, "error logging a send event to firebase");
        }
        return false;
    }

    /**
     * Runs sendOutgoing on an io thread so the repository work and send setup stay off the main
     * thread; only the boolean outcome is logged.
     */
    public void sendSilentMessage(Context context, Intent intent){
        Schedulers.io().scheduleDirect(() -> {
            try {
                boolean success = sendOutgoing(intent, context);
                LogUtils.d(TAG, "outgoing request processed: " + success);
            } catch (Exception e){
                mHandler.post(() -> Toast.makeText(context, "Houston - We have a problem!\nContact support@sdk.example", Toast.LENGTH_SHORT).show());
                LogUtils.e(context, TAG, "error occurred while sending a message, message: " + e.getMessage(), "send_message_error");
            }
        });
    }

    public boolean isBannerAdLayoutHidden(){
        // Hidden means GONE specifically; INVISIBLE or a missing layout counts as not hidden.
        return parentAdLayout != null && parentAdLayout.getVisibility() == View.GONE;
    }

    /**
     * Shows the banner only when the view and a non-GONE container exist, ads are enabled and the
     * user is not premium; otherwise the container is set GONE, after which isBannerAdLayoutHidden
     * makes requestBannerAd return early, and nothing in this class makes it visible again.
     */
    public void setupGreedyGame(){
        if (adView == null){
            adView = findViewById(R.id.ad_view);
        }
        if (adView != null && parentAdLayout != null && parentAdLayout.getVisibility() != View.GONE && Pridatec.enabledAds(this) && !Pridatec.isPremium(this)){
            try {
                LogUtils.d(TAG, "setting up banner ad view");
                adView.setVisibility(View.VISIBLE);
            }catch (Exception e){
                LogUtils.e(BaseActivity.this, TAG, "error initiating ad view", "adview_setup_error");
            }
        } else {
            if (parentAdLayout != null){
                LogUtils.d(TAG, "hiding banner ad layout");
                parentAdLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the next successful VerifyChecksum result as a credit purchase in the given currency
     * when success is true.
     */
    public void setCreditCurrency(String currency, boolean success){
        creditCurrency = currency;
        isCreditsBought = success;
    }

    /**
     * Set before posting, so repeated calls show the picker once per instance unless forced.
     */
    public boolean langPickerShown = false;
    public void showLangPicker(boolean forced){
        if (mHandler != null && (!langPickerShown || forced)) {
            langPickerShown = true;
            mHandler.post(() -> {
                try {
                    ArrayList<LanguageGroup> listMain = getLangData();
                    PickerLanguageBottom pickerLanguageBottom = new PickerLanguageBottom().u(BaseActivity.this, listMain);
                    Context context = BaseActivity.this;
                    pickerLanguageBottom.p(new LanguageSelectionListener() {
                        @Override
                        public void singleModeData(LanguageItem language){
                            // A chosen language stores its code, logs it and recreates the
                            // activity, whose onCreate then applies the new locale.
                            if (language != null) {
                                LogUtils.d(TAG,"lang: " + language.getCode());
                                try {
                                    Pridatec.setLanguage(language.getCode());
                                    Toast.makeText(context, "Got it, Language is now set to " + language.getName(), Toast.LENGTH_SHORT).show();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("lang", Pridatec.getLanguage());
                                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("language_selected", bundle);
                                    if (pickerLanguageBottom != null) {
                                        pickerLanguageBottom.q();
                                    }
                                    recreate();
                                } catch (Exception e) {
                                    LogUtils.w(TAG,"error in selecting a language");
                                }
                            }
                        }
                    });
                    pickerLanguageBottom.s(false);
                    // commitAllowingStateLoss lets the picker be added even after state has been
                    // saved, at the cost of not restoring it.
                    getSupportFragmentManager().beginTransaction()
                            .add(pickerLanguageBottom, pickerLanguageBottom.getTag())
                            .commitAllowingStateLoss();
                } catch (Exception e){
                    e.printStackTrace();
                    LogUtils.e(this, TAG, e.getMessage(), "error_loading_lang_picker");
                }
            });
        }
    }

    /**
     * The first group holds only the current selection, the second a fixed list; each code here
     * matches a case in getSelectedLanguage or is en, so a picked language maps back to the same
     * entry.
     */
    private ArrayList<LanguageGroup> getLangData() {
        ArrayList<LanguageGroup> listMain = new ArrayList<>();
        ArrayList<LanguageItem> langArrayList = new ArrayList<>();
        Pair<String, String> lang = getSelectedLanguage();
        langArrayList.add(new LanguageItem(0, lang.first, lang.second));
        listMain.add(new LanguageGroup(langArrayList, "Selected Language"));
        ArrayList<LanguageItem> languageList = new ArrayList<>();
        languageList.add(new LanguageItem(0, "English", "en"));
        languageList.add(new LanguageItem(1, "हिंदी","hi"));
        languageList.add(new LanguageItem(5, "বাংলা","bn"));
        languageList.add(new LanguageItem(8, "اردو","ur"));
        languageList.add(new LanguageItem(7, "தமிழ்","ta"));
        languageList.add(new LanguageItem(15, "తెలుగు","te"));
        languageList.add(new LanguageItem(9, "ગુજરાતી","gu"));
        listMain.add(new LanguageGroup(languageList, "Select Language"));
        return listMain;
    }

    /**
     * Maps the stored code to its display name; any code outside the six cases, en included,
     * yields English and en, so fr is shown and applied as en.
     */
    private Pair<String,String> getSelectedLanguage () {
        String lang = Pridatec.getLanguage();
        switch (lang) {
            case "hi":
                return new Pair<>("हिंदी",lang);
            case "bn":
                return new Pair<>("বাংলা",lang);
            case "ur":
                return new Pair<>("اردو",lang);
            case "ta":
                return new Pair<>("தமிழ்",lang);
            case "gu":
                return new Pair<>("ગુજરાતી",lang);
            case "te":
                return new Pair<>("తెలుగు",lang);
        }
        return new Pair<>("English","en");
    }

    /**
     * Static and volatile: one banner request in flight across all instances, with writes from ad
     * callbacks visible to the next requestBannerAd.
     */
    private static volatile boolean bannerAdRequestProcessing;

    /**
     * Asks once on supported devices; the shown flag is stored only when Open is pressed, so Deny
     * or dismissing leaves the prompt to appear on the next call.
     */
    private void promptAutoStart() {
        if (AutoStartHelper.INSTANCE.isAutoStartAvailable(this, true)) {
            if (!Pridatec.showedAutoStartPrompt()) {
                Bundle payload = new Bundle();
                payload.putString("brand", Build.BRAND);
                payload.putString("device", Build.DEVICE);
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("app_permissions_prompt", payload);
                final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this).setTitle("Enable Auto Start").setMessage("Please enable \"Auto Start\" + \"Turn off Battery Optimizations\" in settings for smoother alerts experience");
                builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Pridatec.setAutoStartPrompt(true);
                            final boolean success = AutoStartHelper.INSTANCE.openAutoStartSettings(BaseActivity.this, true);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("success", success);
                            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("app_permissions_open", bundle);
                        } catch (Exception e) {
                            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "app_permissions_error");
                        }
                    }
                });
                builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("app_permissions_denied");
                    }
                });
                builder.show();
            } else {
                LogUtils.d(TAG, "skipping permissions check - denied");
            }
        } else {
            // check only supported devices
            LogUtils.d(TAG, "skipping non supported device: " + Build.DEVICE);
        }
    }

    /**
     * This is a non-static inner task so it can read botToken, adDuration, isCreditsBought and
     * creditCurrency from the owning activity when it posts back.
     */
    public class VerifyChecksum extends AsyncTask<String, Void, String> {
        /**
         * Created lazily on the first doInBackground, so each task instance builds its own client.
         */
        private OkHttpClient client;
        /**
         * Last response body, or null after an exception; also returned as the task result.
         */
        public String stream = null;

        /**
         * Sends the value as the raw field of a JSON body with the api_token header and returns
         * the body text; a non-success status or any exception gives an empty string, which
         * onPostExecute treats as failure.
         */
        private String post(String url, String raw, String token) {
            LogUtils.d(TAG, "input api: " + raw);
            try {
                JSONObject json = new JSONObject();
                json.put("raw", raw);
                RequestBody body = RequestBody.create(Pridatec.JSON, json.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("api_token", token)
                        .build();
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public String doInBackground(String... params) {
            // Skips the request when the task has been cancelled.
            if (!isCancelled()) {
                if (client == null) {
                    client = new OkHttpClient();
                }
                try {
                    // The URL is the API base plus coins/reward; the header token is the
                    // activity's botToken at the time the task runs.
                    stream = post(BuildConfig.API_BASE_URL + "coins/reward", params[0], botToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    stream = null;
                }
                return stream;
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // The success branch picks the event: credits_purchase with the currency when
            // setCreditCurrency flagged a purchase, clearing both fields afterwards; otherwise
            // credits_reward with adDuration.
            if (result != null && !result.isEmpty()) {
                LogUtils.d(TAG, "Task : elapsed: " + adDuration);
                Bundle bundle = new Bundle();
                bundle.putString("botToken", botToken);
                if (isCreditsBought) {
                    if (!creditCurrency.isEmpty()) {
                        LogUtils.d(TAG, "sku details : " + creditCurrency);
                        bundle.putString("creditCurrency", creditCurrency);
                    }
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("credits_purchase", bundle);
                    creditCurrency = "";
                    isCreditsBought = false;
                } else {
                    // adDuration holds the seconds from open to reward, narrowed to int for the
                    // analytics bundle.
                    bundle.putInt("adDuration", (int) adDuration);
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("credits_reward", bundle);
                }
                LogUtils.d(TAG, "postback payload: " + result);
            } else {
                // An empty or null result is logged as a rewards error and the user is asked to
                // try again.
                LogUtils.e(BaseActivity.this, TAG, result, "rewards_error");
                Toast.makeText(BaseActivity.this, "Oops, it seems this button has expired\nPlease send Balance and try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
