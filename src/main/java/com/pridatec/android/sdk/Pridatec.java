/*
 * Holds the SDK's process-wide state in static fields and in one private SharedPreferences file
 * named after the package, and owns a lazily created singleton that keeps the application context,
 * file path and an encrypted Nitrite store. initAsync runs init, which sets up security, time
 * zones and the web cache, and reads the API token from manifest meta-data. It then either fetches
 * a signed remote config through preload or reuses the stored Config. Both paths reach finishInit,
 * which may set up Parse and Firebase before confirmInit connects MQTT and broadcasts the result.
 * Billing is set up separately by initializeGoogleBilling, whose listener feeds handlePurchase,
 * and premium status is written into the stored Config. Many static getters dereference
 * sharedPreferences without a null check, so init, getSharedPreferences or setSharedPreferences
 * must run before them.
 */
package com.pridatec.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.installreferrer.api.InstallReferrerClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.greedygame.core.AppConfig;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.InitErrors;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.callbacks.ComponentCallback;
import com.pridatec.android.sdk.helpers.AppOpenManager;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Config;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;
import com.parse.Parse;

import com.google.android.gms.common.GoogleApiAvailability;

import retrofit2.Call;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.conscrypt.Conscrypt;
import org.dizitart.no2.Document;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.tz.UTCProvider;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.dizitart.no2.Nitrite;

import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * The class is used in two ways: mostly through static methods that share static state, and
 * through one instance from getInstance that carries the context, file path and open database.
 */
@SuppressWarnings("unused")
public class Pridatec {

    /**
     * Public intent action name for message-received broadcasts, exposed as a constant so senders
     * and receivers can agree on the same string.
     */
    public static final String PRIDATEC_MESSAGE_RECEIVED = "com.pridatec.message.received";

    public static final String IS_OLD_BUILD_SHORTCUT_CREATED = "Pridatec.preferences.shortcut";

    private static final String TAG = "PridatecCore";
    /**
     * Both of these are segments of the database file name built by the private getDB. The version
     * is mutable through setDatabaseVersionName, and a different value makes the next open use a
     * different file.
     */
    private static final String DATABASE_NAME = "pridatec.db.";
    private static String DATABASE_VERSION_NAME = "v9";

    /**
     * Call timeouts in seconds for getOkHttpClient and getOkHttpMinClient respectively.
     * HTTP_TIMEOUT_SECS also sets the web cache connect and read timeouts in init.
     */
    public static final int HTTP_TIMEOUT_SECS = 30;
    public static final int HTTP_MIN_TIMEOUT_SECS = 4;

    /**
     * Every preference key below lives in the same SharedPreferences file, so each string must
     * stay distinct or two settings would overwrite each other.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PROFILE_PIC_URL = "profile_pic_url";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_FIREBASE_SENDER_ID = "firebase_sender_id";
    private static final String KEY_LAST_SENT_DATE = "last_sent";
    private static final String KEY_LAST_SYNC_DATE = "last_sync";
    private static final String KEY_LAST_RESUME_DATE = "last_resume";
    /**
     * Used as a prefix; the real key is this value plus "_" plus the ad placement, giving one
     * timestamp per placement.
     */
    private static final String KEY_LAST_AD_REQUEST = "last_ad_request";
    private static final String KEY_LAST_CLEAR_CONV_DATE = "last_clear_convo";
    private static final String KEY_LAST_INIT_DATE = "last_init";
    private static final String KEY_CLEAR_CONVO = "cleared_convo";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LANGUAGE = "lang";

    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static final String KEY_ROOTED = "rooted";
    private static final String KEY_REVIEWED = "has_reviewed";
    private static final String HAS_PLAY_SERVICES = "has_play_services";
    private static final String SKIP_REVIEW = "skip_review";

    /**
     * Session counters; preload resets both to 0 after every successful config load, so a session
     * here runs from one config load to the next.
     */
    private static final String AD_COUNTER_SESSION_KEY = "total_ads_session";
    private static final String RESUME_COUNTER_SESSION_KEY = "resume_counter_session";
    private static final String KEY_AD_LOCK = "ad_lock";
    private static final String KEY_AD_TARGETING_KEYWORDS = "targeting";

    /**
     * Read by init to decide whether to reload the remote config; confirmInit writes it with the
     * final status of each initialization.
     */
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_SYNCING = "syncing";
    private static final String KEY_SENDING = "sending";

    /**
     * Counter appended to the database file name. The private getDB raises it by one each time the
     * current store cannot be opened or fails its check, and the new number selects a fresh file.
     */
    private static final String KEY_DB_POSTFIX_VERSION = "db_appendix_id";

    private static final String KEY_WSS_SERVER = "wss_server";
    private static final String KEY_MQTT_SERVER_URI = "mqtt_server_uri";
    private static final String KEY_BASE_API_URL = "base_api_url";

    private static final String KEY_ANIMATION_TIME = "system_animation_time";
    private static final String KEY_SHOW_PACMAN_TIP = "tip_show_pacman";
    private static final String KEY_FORCE_UPDATE = "force_update";

    private static final String KEY_MODE_PREF = "theme";
    private static final String KEY_MODE_PERMS_AUTOSTART_PROMPT = "permissions_autostart_prompt";

    private static final String KEY_ENABLE_BILLING = "enable_billing";

    private static final String KEY_ALLOW_ANONYMOUS_LOGIN = "allow_anonymous_login";
    private static final String KEY_MODE_PERMS_BATTERY_OPT_OFF = "permissions_battery_opt_denied";

    /**
     * Media type for JSON request bodies sent with the shared OkHttp clients.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared Jackson mapper; preload uses it to turn the decoded config payload into a Bot.
     */
    private final static ObjectMapper mapper = new ObjectMapper();

    private String dBPath;
    /**
     * Opened lazily by the static getDB and cleared by cleanup, so the next static getDB call
     * opens the store again.
     */
    private Nitrite database;
    /**
     * Base directory for the database files and the web caches; getInstance sets it to the app's
     * files directory when it is empty.
     */
    private String filePath;

    /**
     * Held weakly; getFirebaseApp returns null until initializeFirebase stores an app here, and
     * initializeFirebase only builds one while this field is null.
     */
    private static WeakReference<FirebaseApp> firebaseApp;
    private String firebaseProjectNumber;

    private static String API_TOKEN;
    /**
     * Last value computed by getSystemAnimationTime; 500 is only the starting value, and 250 is
     * written when reading it fails.
     */
    private static int systemAnimationTime = 500;

    /**
     * Both clients are built once on first use and then shared by every caller for the life of the
     * process.
     */
    private static OkHttpClient client;
    private static OkHttpClient altClient;
    /**
     * Weak reference to the application context passed from getInstance, so the singleton does not
     * pin a context in memory.
     */
    private final WeakReference<Context> mContext;
    public InstallReferrerClient referrerClient;

    /**
     * Set from manifest meta-data during init. It decides whether activityInitialized follows the
     * system night mode, what confirmInit passes when subscribing to MQTT, and whether
     * launchBotByName does anything.
     */
    private static boolean MULTI;

    /**
     * "v" plus the package versionName, written during init by getAppVersion; null until then.
     */
    private static String version;

    /**
     * Request code passed to startUpdateFlowForResult, so the calling activity can recognise the
     * update result in onActivityResult.
     */
    private static final int UPDATE_RESULT_CODE = 1002;

    /**
     * Created on the first getInstance call and then reused by every static method that needs the
     * context or database.
     */
    private static Pridatec instance;

    /**
     * Created on the first getMqttHelper call with the context of that first caller.
     */
    private static MqttHelper mqttHelper;
    /**
     * In-memory connection flag only; it is lost when the process dies, unlike the
     * preference-backed flags.
     */
    private static boolean isConnected = false;
    private static boolean enabled = true;

    /**
     * Guards init against re-entry: set when init starts its work and cleared at the start of
     * confirmInit.
     */
    private static boolean initializing;

    private static SharedPreferences sharedPreferences;

    /**
     * Weak reference to the context given to initializeGoogleBilling. The billing listeners read
     * it through get(), which returns null once the context has been collected.
     */
    private static WeakReference<Context> billingContext = null;

    /**
     * Receives purchase updates from the BillingClient built in initializeGoogleBilling. With an
     * OK result each purchase goes to handlePurchase; a cancelled flow or any other code only logs
     * and sends an analytics event.
     */
    private final static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            LogUtils.d(TAG, "purchases updated: response code - " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK
            ) {

                //handle purchase
                if (purchases != null) {
                    LogUtils.d(TAG, "processing purchases: " + purchases.size() + " object(s)");

                    FirebaseAnalyticsHelper.getInstance(billingContext.get()).sendEvent("billing_processing_purchases", null);

                    for (Purchase purchase : purchases) {
                        LogUtils.d(TAG, "handling purchased sku - " + purchase.getSkus());
                        handlePurchase(billingContext.get(), purchase);
                    }
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.USER_CANCELED) {

                FirebaseAnalyticsHelper.getInstance(billingContext.get()).sendEvent("billing_flow_cancelled", null);
                LogUtils.d(TAG, "user cancelled the operation");

            } else {

                FirebaseAnalyticsHelper.getInstance(billingContext.get()).sendEvent("billing_flow_error", null);
                LogUtils.e(billingContext.get(), TAG, "billing flow error - " + billingResult.getDebugMessage());

            }
        }
    };

    /**
     * Set by activityInitialized and cleared by activityHidden; confirmInit only connects MQTT
     * while it is true.
     */
    private static boolean activityInitialized;

    /**
     * Created once in init. While it is still null, init also registers a ComponentCallback on the
     * application context, and that registration comes before the manager is created in the same
     * run.
     */
    private static AppOpenManager appOpenManager;

    /**
     * Counter moved only by the synchronized incStackCounter and decStackCounter; nothing here
     * bounds it, so unmatched decrements take it below zero.
     */
    private static int stackSize = 0;

    private static String fbInterstitialAdPlacementId;
    private static String fbRewardedVideoAdPlacementId;
    private static String fbAdPlacementId;
    private static BillingClient billingClient;

    /**
     * Clears the flag only when it was set and a context is given, so the next activityInitialized
     * call runs its setup again; any other call only logs.
     */
    public static synchronized void activityHidden(Context context) {
        if (activityInitialized && context != null) {
            activityInitialized = false;
            LogUtils.d(TAG, "activity hidden - callback - " + context.toString());
        } else {
            LogUtils.d(TAG, "invalid, activity hidden - callback - context: " + context);
        }
    }

    /**
     * Runs its setup once until activityHidden clears the flag. In multi mode it maps the system
     * night mask to AppCompat's default: UI_MODE_NIGHT_YES gives MODE_NIGHT_YES, while NO and
     * UNDEFINED both give MODE_NIGHT_NO; other values leave the default unchanged.
     */
    public static synchronized void activityInitialized(Context context) {
        if (!activityInitialized) {

            activityInitialized = true;
            LogUtils.d(TAG, "activity has been initialized - context: " + context);

            if (getMulti()) {
                // follow the system night mode
                switch (context.getApplicationContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        AppCompatDelegate
                                .setDefaultNightMode(
                                        AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                        AppCompatDelegate
                                .setDefaultNightMode(
                                        AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                }
            }
        } else {
            LogUtils.d(TAG, "activity has already been initialized");
        }
    }

    /**
     * Queries active "subs" purchases and writes premium through setP: an OK result with at least
     * one purchase gives true, anything else gives false. When the client is missing or not ready,
     * the stored premium flag is left as it is.
     */
    private static void checkAndSetPremiumStatus(Context context) {
        try {

            BillingClient client = Pridatec.getBillingClient();
            if (client != null && client.isReady()) {

                LogUtils.d(TAG, "billing - checking for subscription status");
                client.queryPurchasesAsync("subs",
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {

                                boolean premium = false;
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        !purchases.isEmpty()) {

                                    LogUtils.d(TAG, "handle billing status on load");
                                    premium = true;

                                } else {
                                    LogUtils.d(TAG, "billing - non premium");
                                }

                                //set premium
                                setP(context, premium);
                            }
                        }
                );

            } else {
                LogUtils.d(TAG, "not setup for billing, ignoring request");
            }

        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_check_premium_status");
        }
    }


    /**
     * Needs a non-null activity and the stored Play services flag. It starts an immediate update
     * flow (type 1) when an update is available or a developer-triggered update is already in
     * progress and that type is allowed. Errors are logged as warnings and not rethrown.
     */
    public static void checkForUpdate(final Activity activity) {
        try {
            LogUtils.d(TAG, "checking for update");
            if (activity == null) {
                LogUtils.d(TAG, "not initialized yet, skipping update check");
                return;
            }

            if (isGooglePlayEnabled()) {
                // Creates instance of the manager.
                com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());

                // Returns a task with the current update info.
                com.google.android.gms.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

                // Checks that the platform will allow the specified type of update.
                appUpdateInfoTask
                        .addOnSuccessListener(appUpdateInfo -> {

                            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                                    && appUpdateInfo.isUpdateTypeAllowed(1)) { //AppUpdateType.IMMEDIATE

                                try {
                                    LogUtils.d(TAG, "requesting update");
                                    FirebaseAnalyticsHelper.getInstance(activity).sendEvent("requested_update");
                                    // Request the update.
                                    appUpdateManager.startUpdateFlowForResult(
                                            // Pass the update info returned by the task.
                                            appUpdateInfo,
                                            1, //AppUpdateType.IMMEDIATE
                                            // The current activity making the update request.
                                            activity,
                                            // Include a request code to later monitor this update request.
                                            UPDATE_RESULT_CODE);

                                } catch (Exception e) {
                                    LogUtils.w(TAG, e.getMessage());
                                }
                            }
                        });

            } else {
                LogUtils.w(TAG, "skipping update check, debug: false, google_enabled: " + isGooglePlayEnabled());
            }

        } catch (Exception e) {
            LogUtils.w(TAG, e.getMessage());
        }
    }

    /**
     * The result code 0 is ConnectionResult.SUCCESS; any other code, such as missing or outdated
     * Play services, returns false.
     */
    public static boolean checkPlayServices(Context ctx) {
        WeakReference<Context> ref = new WeakReference<>(ctx);
        // 0 = ConnectionResult.SUCCESS
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ref.get()) == 0;
    }

    /**
     * Uses the RootBeer library's checks; handlePurchase and preload store the result through
     * setRooted.
     */
    public static boolean checkRooted(Context context) {
        com.scottyab.rootbeer.RootBeer rootBeerExtended = new com.scottyab.rootbeer.RootBeer(context);
        boolean result = rootBeerExtended.isRooted();
        return result;
    }

    /**
     * Shows a confirmation dialog. Confirm removes every stored message and records the clear date
     * that getClearConvoDate returns; cancel only logs. The try covers building and showing the
     * dialog, and the removal itself runs later when the button is clicked.
     */
    public static void clearHistory(final Activity activity) {
        try {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage("Are you sure you want to clear history?");
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ObjectRepository<Message> messageCollection = getMessageRepository(activity);
                    if (messageCollection != null) {
                        messageCollection.remove(ObjectFilters.ALL);
                    }

                    //set clear convo date
                    setClearConvoDate(new DateTime());
                    LogUtils.w(TAG, "cleared all messages");
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> {
                LogUtils.d(TAG, "clicked cancel");
            });

            builder.show();

        } catch (Exception e) {
            LogUtils.e(activity, TAG, "error while trying to clear messages", "error_clear_messages");
            Toast.makeText(activity, "Error while trying to clear history", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when preferences are not set yet; otherwise numberOfAdsThisSession reads 0
     * afterwards.
     */
    public static void clearNumberOfAdsThisSession() {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, 0);
            editor.apply();
        }
    }

    public static void clearNumberOfOpensThisSession() {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, 0);
            editor.apply();
        }
    }

    /**
     * Final step of every initialization path. It clears initializing first so a later init can
     * run, and writes the status to both the in-memory connected flag and the stored initialized
     * flag. The broadcast and the last-init date are written on an I/O thread after 500 ms, for
     * failed runs as well as successful ones.
     */
    private static void confirmInit(final boolean status, final Context context, final String message) {
        initializing = false;

        Pridatec.setConnected(status);
        Pridatec.setInitialized(status);

        try {
            //initialize and setup mq
            if (status && getSenderId() != null && !getSenderId().isEmpty() &&
                    isActivityInitialized()
            ) {

                LogUtils.d(TAG, "get mq context - post process with sender: " + getSenderId());
                MqttHelper mqttHelper = getMqttHelper(context);

                if (mqttHelper != null &&
                        !mqttHelper.isConnected()) {

                    // In multi mode the helper subscribes with an empty string; in single mode it
                    // subscribes with this app's API token.
                    if (Pridatec.getMulti()) {
                        LogUtils.d(TAG, "connecting to mq in multi mode");
                        mqttHelper.connectAndSubscribe("");
                    } else {
                        LogUtils.d(TAG, "connecting to mq in single mode");
                        mqttHelper.connectAndSubscribe(getApiToken(context));
                    }

                } else {
                    LogUtils.e(context, TAG, "skipping connect due to invalid state", "skip_init_mq_connect");
                }

            } else {
                // Skipping with no activity initialized is not logged as an error, because a
                // background start is expected to have no UI yet.
                if (isActivityInitialized()) {
                    LogUtils.e(context, TAG, "skipping connect due to invalid status", "skip_init_mq_connect");
                }
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_mq_connect");
        }

        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Listeners receive "pridatec.sdk.initialization.finished" through
                // LocalBroadcastManager with a boolean "status" and a reason string "message",
                // such as "successful" or "error_api_key".
                Intent intent = new Intent("pridatec.sdk.initialization.finished");
                intent.putExtra("status", status);
                intent.putExtra("message", message);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                LogUtils.w(TAG, "--- finished initialization: " + status + " --- ");

                // Stored for init's one-day reload rule, which compares against this time.
                setLastInitDate(new DateTime());

                Bundle bundle = new Bundle();
                bundle.putString("status", String.valueOf(status));

                FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_initialized", bundle);
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    public synchronized static void decStackCounter() {
        stackSize = stackSize - 1;
        LogUtils.d(TAG, "dec stack size: " + stackSize);
    }

    /**
     * Opens a TCP connection to a host and port that the system properties pridatec.dns.host and
     * pridatec.dns.port can override, waiting at most 1500 ms. A refused, unreachable or timed-out
     * connection returns false.
     */
    public static boolean dnsCheck() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("pridatec.dns.host", "8.8.8.8"), Integer.getInteger("pridatec.dns.port", 53));

            sock.connect(sockaddr, 1500); // This method will block no more than timeoutMs.
            // If the timeout occurs, SocketTimeoutException is thrown.
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when the enable_internal_ads boolean resource is set and the stored config is not
     * premium; a null context gives false.
     */
    public static boolean enabledAds(Context context) {
        boolean result = false;

        if (getInstance(context) != null &&
                context != null) {
            result = context.getApplicationContext().getResources().getBoolean(R.bool.enable_internal_ads);
            if (result) {
                result = !isPremium(context);
            }
        }

        return result;
    }

    /**
     * With init true, Parse and Firebase setup is skipped and confirmInit runs at once. With init
     * false, the config supplies Parse and Firebase settings. When a Firebase config exists,
     * control passes to initializeFirebase, whose callbacks end in postProcessWithId and
     * finishInit(true, ..., true), so the status argument given here is not passed on along that
     * path.
     */
    private static void finishInit(final boolean status,
                                   final Context context,
                                   final Config providedConfig,
                                   boolean init,
                                   final String message) {

        if (!init) {
            LogUtils.d(TAG, "loading via config");

            if (providedConfig != null &&
                    providedConfig.getParseConfig() != null) {

                LogUtils.d(TAG, "parse config: " + providedConfig.getParseConfig().toString());

                final String parseAppId = String.valueOf(providedConfig.getParseConfig().get("applicationID"));

                String parseServerURL = String.valueOf(providedConfig.getParseConfig()
                        .get("serverURL"));

                if (!parseServerURL.endsWith("/")) {
                    parseServerURL = parseServerURL + "/";
                }

                try {
                    // checkInit throws when Parse has not been initialized; that exception is the
                    // signal to initialize it below, so an already initialized Parse is left as it
                    // is.
                    Parse.checkInit();
                } catch (RuntimeException e) {
                    //caught exception, parse not initialized.
                    LogUtils.d(TAG, "caught parse exception, parse not initialized - " + e.getMessage());
                    LogUtils.d(TAG, "trying to initialize parse with id: " + parseAppId + " with url: " + parseServerURL);
                    // Parse reuses a builder from the shared 30-second client. Its interceptor
                    // leaves URLs containing "parse/" untouched, so Parse requests carry no
                    // api_token header.
                    Parse.initialize(new Parse.Configuration.Builder(context.getApplicationContext())
                            .clientBuilder(getOkHttpClient(context).newBuilder())
                            .applicationId(parseAppId)
                            .server(parseServerURL)
                            .build()
                    );

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("initialized_parse_sdk");
                }
            } else {
                LogUtils.w(TAG, "skipping parse init - invalid init");
            }

            if (providedConfig != null &&
                    providedConfig.getFirebaseConfig() != null) {

                LogUtils.d(TAG, "fb_config: " + providedConfig.getFirebaseConfig().toString());

                final String projectId = String.valueOf(providedConfig.getFirebaseConfig()
                        .get("projectid"));

                final String senderId = String.valueOf(providedConfig.getFirebaseConfig()
                        .get("sender_id"));

                // The Firebase sender id from the config is stored before Firebase starts;
                // getFirebaseSenderId reads it back.
                setFirebaseSenderId(senderId);

                final String applicationId = String.valueOf(providedConfig.getFirebaseConfig()
                        .get("app_id"));

                final String apiKey = String.valueOf(providedConfig.getFirebaseConfig()
                        .get("apiKey"));

                LogUtils.d(TAG, "-- " + projectId + ", " + applicationId + ", " + apiKey);

                initializeFirebase(apiKey, applicationId, projectId, context, false);
            } else {
                confirmInit(status, context, message);
            }
        } else {
            confirmInit(status, context, message);
        }
    }

    /**
     * Prefers the plain "com.pridatec.android.sdk.token" meta-data value. When that is null or
     * empty, it Base64-decodes the "…sdk.mkey" value (DEFAULT flags) as UTF-8. Errors are logged
     * and the last assigned value is returned, so a failed decode of a missing mkey returns null
     * rather than ""; init checks it with isNullOrEmpty, which covers both.
     */
    public static String getApiToken(Context context) {
        String result = "";
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            String apiTokenValue = appInfo.metaData.getString("com.pridatec.android.sdk.token");
            if (apiTokenValue != null && !apiTokenValue.isEmpty()) {
                result = apiTokenValue;
            } else {
                result = appInfo.metaData.getString("com.pridatec.android.sdk.mkey");
                result = new String(Base64.decode(result, 0), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error while reading access token, message: " + e.getMessage(), "access_token_error");
        }

        return result;
    }

    /**
     * Returns "v" plus versionName, so versionName "2.3" gives "v2.3"; a fixed fallback string is
     * returned when the package cannot be found.
     */
    private String getAppVersion() {
        try {
            return "v" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "v0.9.9.1";
        }
    }

    /**
     * Returns null until setClearConvoDate has stored a value; the getLong default is never used,
     * because contains is checked first.
     */
    public static DateTime getClearConvoDate() {
        if (sharedPreferences.contains(KEY_LAST_CLEAR_CONV_DATE)) {
            return new DateTime(sharedPreferences.getLong(KEY_LAST_CLEAR_CONV_DATE, new Date().getTime()));
        } else {
            return null;
        }
    }

    /**
     * Opens the store lazily through the private getDB, using the stored device id and the API
     * token both in the file path and as the Nitrite user and password. Any failure is logged and
     * null is returned. The repository getters call getRepository on that result directly, so the
     * failure shows up there as an exception; isPremium and setP catch it.
     */
    public static Nitrite getDB(Context context) {
        Nitrite database = null;

        try {

            Pridatec instance = Pridatec.getInstance(context);

            if (instance != null) {

                if (instance.database == null) {
                    LogUtils.d(TAG, "initializing db store");
                    instance.database = instance.getDB(context, Pridatec.getDeviceId(), Pridatec.getApiToken(context));
                }

                database = instance.database;
            } else {
                LogUtils.e(context, TAG, "invalid attempt, sdk isn't initialized", "db_init_error");
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(context, TAG, e.getMessage(), "error_data_layer_init");
        }

        return database;
    }

    /**
     * Every occurrence of the text "null" is removed, so a stored "null" reads as "", and
     * "abcnull" would read as "abc". A missing value gives "".
     */
    public static String getDeviceToken() {

        String result = sharedPreferences.getString(KEY_FIREBASE_TOKEN, "");
        if (!result.isEmpty()) {
            result = result.replace("null", "");
        }
        return result;
    }

    /**
     * The first call wraps the application context rather than the given one, so later callers
     * share the same instance whatever context they pass.
     */
    public static Pridatec getInstance(Context context) {

        if (instance == null) {

            instance = new Pridatec(context.getApplicationContext());

            if (StringUtils.isNullOrEmpty(instance.getFilePath())) {
                instance.setFilePath(instance.getContext().getFilesDir().getPath());
            }
        }

        return instance;
    }

    /**
     * Reads the per-placement key, e.g. placement "banner" reads "last_ad_request_banner". Zero,
     * including a missing key, means no request yet and returns null.
     */
    public static DateTime getLastAdRequestDate(String placement) {
        DateTime result = null;
        long millis = sharedPreferences.getLong(KEY_LAST_AD_REQUEST + "_" + placement, 0);
        if (millis > 0) {
            result = new DateTime(millis);
        }

        return result;
    }

    /**
     * Zero or missing returns null; init treats null as "no age limit", so only the other reload
     * conditions apply.
     */
    public static DateTime getLastInitDate() {
        DateTime result = null;
        long millis = sharedPreferences.getLong(KEY_LAST_INIT_DATE, 0);
        if (millis > 0) {
            result = new DateTime(millis);
        }

        return result;
    }

    /**
     * Unlike the sync and init dates, presence is tested with contains, so a stored 0 returns the
     * epoch instead of null.
     */
    public static DateTime getLastSentDate() {

        if (sharedPreferences.contains(KEY_LAST_SENT_DATE)) {
            return new DateTime(sharedPreferences.getLong(KEY_LAST_SENT_DATE, new Date().getTime()));
        } else {
            return null;
        }
    }

    public static DateTime getLastSyncDate() {
        DateTime result = null;
        long millis = sharedPreferences.getLong(KEY_LAST_SYNC_DATE, 0);
        if (millis > 0) {
            result = new DateTime(millis);
        }

        return result;
    }

    /**
     * Coordinates are stored as strings. A missing, empty or unparseable value, or unset
     * preferences, all give 0.0.
     */
    public static double getLatitude() {
        double result = 0.0;

        try {
            if (sharedPreferences != null) {
                String latitude = sharedPreferences.getString(KEY_LATITUDE, "");

                if (!StringUtils.isNullOrEmpty(latitude)) {
                    result = Double.parseDouble(latitude);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same rules as getLatitude: a missing, empty or unparseable value gives 0.0.
     */
    public static double getLongitude() {
        double result = 0.0;

        try {

            if (sharedPreferences != null) {
                String longitude = sharedPreferences.getString(KEY_LONGITUDE, "");

                if (!StringUtils.isNullOrEmpty(longitude)) {
                    result = Double.parseDouble(longitude);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the first caller's context reaches the helper; later contexts are ignored.
     */
    public static MqttHelper getMqttHelper(Context context) {
        if (mqttHelper == null) {
            LogUtils.d(TAG, "initializing mq helper for " + context);
            mqttHelper = new MqttHelper(context);
        }

        return mqttHelper;
    }

    /**
     * Shared client with a 1-second ping, HTTP/1.1 only and a 30-second call timeout. Its
     * interceptor adds an api_token header to each request whose URL text does not contain
     * "parse/" and has no such header yet. For example, ".../api/config" gains the header and
     * ".../parse/classes/X" passes unchanged. The token is read on each request using the first
     * caller's context.
     */
    public static OkHttpClient getOkHttpClient(final Context context) {
        if (client == null) {

            //initializing http client
            client = new OkHttpClient.Builder()
                    .pingInterval(1, TimeUnit.SECONDS)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .callTimeout(HTTP_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @NotNull
                        @Override
                        public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {

                            if (!chain.request().url().toString().contains("parse/")) {

                                Request request = chain.request();
                                // A header already set by the caller is kept, so a request can
                                // carry a different token from the one in the manifest.
                                if (request.header("api_token") == null) {
                                    return chain.proceed(chain.request().newBuilder()
                                            .addHeader("api_token", Pridatec.getApiToken(context)).build());
                                }

                                LogUtils.d(TAG, "header api_token exists in the call");

                                return chain.proceed(request);
                            }

                            return chain.proceed(chain.request());
                        }
                    }).build();
        }

        return client;
    }

    /**
     * Same behaviour as getOkHttpClient but with a 4-second call timeout, for calls that should
     * fail fast; it is a separate client, so its connection pool is not shared.
     */
    public static OkHttpClient getOkHttpMinClient(final Context context) {
        if (altClient == null) {

            //initializing http client
            altClient = new OkHttpClient.Builder()
                    .pingInterval(1, TimeUnit.SECONDS)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .callTimeout(HTTP_MIN_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @NotNull
                        @Override
                        public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
                            if (!chain.request().url().toString().contains("parse/")) {

                                Request request = chain.request();
                                if (request.header("api_token") == null) {
                                    return chain.proceed(chain.request().newBuilder()
                                            .addHeader("api_token", Pridatec.getApiToken(context)).build());
                                }

                                LogUtils.d(TAG, "header api_token exists");

                                return chain.proceed(request);
                            }

                            return chain.proceed(chain.request());
                        }
                    }).build();
        }

        return altClient;
    }

    /**
     * Uses the same file name and mode as getSP, so the instance and the static paths read and
     * write the same preferences.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences =
                    context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    /**
     * A stored 0, or no stored value, means not cached yet: the platform's config_shortAnimTime is
     * read and saved. Later calls return the saved value, and any exception returns 250.
     */
    public static int getSystemAnimationTime(Context context) {
        try {
            int result = 0;

            SharedPreferences sharedPreferences = getSharedPreferences(context);
            if (sharedPreferences != null) {
                result = sharedPreferences.
                        getInt(KEY_ANIMATION_TIME, 0);
            }

            if (result == 0) {
                result = context.getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(KEY_ANIMATION_TIME, result);
                    editor.apply();
                    // apply queues the write and commit then writes the same change synchronously;
                    // the same pair appears in most setters below.
                    editor.commit();
                }
            }

            systemAnimationTime = result;
        } catch (Exception e) {
            systemAnimationTime = 250;
            LogUtils.w(TAG, e.getMessage());
        }

        return systemAnimationTime;
    }

    /**
     * Picks the language from the current keyboard subtype, then the first configuration locale,
     * then the JVM default. Only the part before "_" is kept: subtype "en_US" makes a Locale whose
     * language is "en_us", which is cut to "en". "zh" and "kn" are replaced by "en" unless the
     * default time zone's current offset is exactly 8 hours; "zh" at +5.5 hours gives "en".
     */
    public static String getSystemLanguage(Context context) {
        Locale locale = null;
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodSubtype subtype = inputMethodManager.getCurrentInputMethodSubtype();
            if (subtype != null) {
                String keyboardLocale = subtype.getLocale();
                if (!keyboardLocale.isEmpty()) {
                    LogUtils.d(TAG, "detected keyboard language - locale: " + keyboardLocale);
                    locale = new Locale(keyboardLocale);
                }
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error fetching language from system settings",
                    "error_lang_system_settings");
        }

        if (locale == null) {
            locale = ConfigurationCompat.getLocales(
                    context.getResources().getConfiguration()).get(0);
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        String code = locale.getLanguage();
        try {
            if (code.contains("_")) {
                String[] codes = code.split("_");
                if (codes.length > 0) {
                    code = codes[0];
                }
            }

            TimeZone tz = TimeZone.getDefault();
            // The offset comes from getOffset for the current instant, so daylight saving time is
            // included; e.g. 28,800,000 ms gives 8.0.
            double offset = tz.getOffset((new Date()).getTime()) / (1000.0 * 60 * 60);

            if ((code.equalsIgnoreCase("zh") || code.equalsIgnoreCase("kn")) && offset != 8.0) {
                code = "en";
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error getting language from settings", "error_get_lang_system_settings");
        }

        return code;
    }

    /**
     * Handles one purchase. The bot token of a BaseActivity, the context itself or the top one
     * from AppOpenManager, is the signing key for credit grants. A purchase is valid only when
     * PURCHASED with a non-empty token. A product id containing "credit" marks it consumable;
     * otherwise it is treated as a subscription that is acknowledged or marked premium. Credits
     * are consumed only on a non-rooted device with an activity. Invalid purchases log an error
     * and show a toast.
     */
    private static void handlePurchase(final Context context, final Purchase purchase) {
        final BillingClient client = getBillingClient();
        if (client != null) {

            List<String> sku = purchase.getProducts();
            BaseActivity activity = null;
            if (context instanceof BaseActivity) {
                activity = (BaseActivity) context;
            } else {
                activity = AppOpenManager.getTopBaseActivity();
            }

            String token = "";
            if (activity != null) {
                token = activity.getBotToken();
            }

            boolean result = true;

            final String purchaseToken = purchase.getPurchaseToken();
            if (purchase.getPurchaseState() !=
                    Purchase.PurchaseState.PURCHASED ||
                    purchaseToken.isEmpty()
            ) {
                result = false;
            }

            boolean consuming = false;
            String creditsToConsume = "";
            if (result) {
                // Only the first product id containing "credit" is used, and the rest of the list
                // is ignored.
                for (String s : sku) {
                    if (s.contains("credit")) {
                        consuming = true;
                        creditsToConsume = s;
                        break;
                    }
                }
            }

            // An unacknowledged subscription is acknowledged first. Premium is set and the success
            // event sent only in the callback, after the billing service answers OK.
            if (result && !purchase.isAcknowledged() && !consuming) {
                //if not acknowledged
                LogUtils.d(TAG, "purchased but not acknowledged");
                client.acknowledgePurchase(
                        com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken).build(),
                        new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() ==
                                        BillingClient.BillingResponseCode.OK) {
                                    try {

                                        if (purchase.getPurchaseState() ==
                                                Purchase.PurchaseState.PURCHASED) {

                                            LogUtils.d(TAG, "subscribing user");
                                            setP(context, true);

                                            LogUtils.d(TAG, "logging successful sub purchase to fa");

                                            Bundle bundle = new Bundle();
                                            bundle.putString("userId", Pridatec.getUserId());
                                            bundle.putString("senderId", Pridatec.getSenderId());
                                            bundle.putString("purchaseToken", purchaseToken);

                                            bundle.putString("package", context.getPackageName());
                                            final int state = purchase.getPurchaseState();
                                            bundle.putInt("state", state);

                                            FirebaseAnalyticsHelper.getInstance(context)
                                                    .sendEvent("billing_subscription_successful", bundle);

                                        } else {
                                            LogUtils.d(TAG, "billing error for user");
                                        }
                                    } catch (Exception e) {
                                        LogUtils.e(context, TAG, "error in subscribing - " + e.getMessage(), "error_in_subscription");
                                    }
                                }
                            }
                        });

                LogUtils.d(TAG, "invalid purchase with status: " + purchase.getSkus() + ", token: " + purchase.getPurchaseState());
            }

            // An acknowledged subscription sets premium only when the stored config is not premium
            // yet, so repeat deliveries of the same purchase do not resend the event.
            if (result && purchase.isAcknowledged() && !consuming && !isPremium(context)) {
                //finish
                try {
                    LogUtils.d(TAG, "purchased and acknowledged - setting premium");
                    setP(context, true);

                    LogUtils.d(TAG, "logging successful sub purchase to fa");
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", Pridatec.getUserId());
                    bundle.putString("senderId", Pridatec.getSenderId());
                    bundle.putString("purchaseToken", purchaseToken);

                    bundle.putString("package", context.getApplicationContext().getPackageName());
                    final int state = purchase.getPurchaseState();
                    bundle.putInt("state", state);

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("billing_subscription_acknowledge",
                            bundle);

                } catch (Exception e) {
                    LogUtils.e(context, TAG, "error in subscribing - " + e.getMessage(), "error_in_subscription");
                }
            }

            // The root check runs again for every purchase and is stored; it also gates the
            // consumption below.
            boolean rooted = checkRooted(activity);
            setRooted(rooted);

            final String creditsFinal = creditsToConsume;
            final String t = token;
            final BaseActivity fActivity = activity;

            //consume if not rooted
            if (result &&
                    consuming &&
                    !rooted &&
                    fActivity != null
            ) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                // Consuming makes the credit product purchasable again; credits are granted only
                // in the callback, after an OK result for a purchase still in the PURCHASED state.
                getBillingClient().consumeAsync(consumeParams, (billingResult, s) -> {
                    if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK &&
                            purchase.getPurchaseState() ==
                                    Purchase.PurchaseState.PURCHASED
                    ) {
                        // The credit amount is the third underscore-separated part of the product
                        // id: "credit_pack_100" gives "100". Ids with another number of parts,
                        // like "credits_100", give "" and no grant, even though the consume call
                        // has already returned OK.
                        String[] skuSplit = creditsFinal.split("_");
                        String credits = "";
                        if (skuSplit.length == 3) {
                            credits = skuSplit[2];
                        }

                        if (!credits.isEmpty()) {
                            // The grant is a JWT whose subject is userId_credits_b_purchaseToken,
                            // e.g. "u1_100_b_" plus the token, signed with HS512 using the
                            // activity's bot token as the key. The activity stores the credit
                            // currency before receiving the signed grant.
                            final String jws =
                                    Jwts.builder()
                                            .setSubject(Pridatec.getUserId() + "_" + credits + "_b_" + purchaseToken)
                                            .signWith(SignatureAlgorithm.HS512, t.getBytes(StandardCharsets.UTF_8))
                                            .compact();

                            //set currency
                            fActivity.setCreditCurrency(creditsFinal, true);

                            fActivity.grant(jws);

                            LogUtils.d(TAG, "consuming " + creditsFinal);

                            Bundle bundle = new Bundle();
                            bundle.putString("sku", creditsFinal);
                            FirebaseAnalyticsHelper.getInstance(context).
                                    sendEvent("billing_credits_consumed", bundle);
                        }

                    } else {
                        LogUtils.e(context, TAG, billingResult.getDebugMessage(), "error_in_credits_purchase");
                    }
                });

            }

            // Shown for purchases that are not PURCHASED or have an empty token; the toast needs a
            // context that can show UI.
            if (!result) {
                LogUtils.e(context, TAG, "couldn't verify your purchases", "error_in_purchase_verification");
                Toast.makeText(context, "Oops, sorry couldn't verify your purchase. Please contact us at connect@support.example", Toast.LENGTH_SHORT).show();
            }

        } else {
            LogUtils.w(TAG, "invalid condition, billing client is not initialized");
        }
    }

    /**
     * False until setReviewed stores true, and false while preferences are unset.
     */
    public static boolean hasReviewed() {

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_REVIEWED, false);
        }

        return false;
    }

    public synchronized static void incStackCounter() {
        stackSize = stackSize + 1;
        LogUtils.d(TAG, "inc stack size: " + stackSize);
    }

    /**
     * Read-modify-write through numberOfAdsThisSession, which dereferences preferences itself; the
     * null check here covers both.
     */
    public static void incrementAdCounter() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, numberOfAdsThisSession() + 1);
            editor.apply();
        }
    }

    public static void incrementResumeCounter() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, numberOfOpensThisSession() + 1);
            editor.apply();
        }

    }

    /**
     * Sets the connected flag early, makes sure the singleton and preferences exist, then runs the
     * setup unless another init is still in progress. Failures call finishInit(false, ...) so
     * listeners get a broadcast, and are then rethrown as RuntimeException to the caller.
     */
    private static void init(final Context context, boolean anonymous) {

        try {
            LogUtils.d(TAG, "initializing base sdk, anonymous: " + anonymous);
            // Optimistic value; confirmInit overwrites it with the final status.
            setConnected(true);

            if (instance == null) {
                instance = Pridatec.getInstance(context);
            }

            // Preferences passed to setSharedPreferences earlier are kept; only a missing value is
            // filled from the instance.
            if (sharedPreferences == null) {
                sharedPreferences = instance.getSP();
            }

            // initializing stays true until confirmInit clears it, so a second call in the
            // meantime only logs and returns.
            if (!initializing) {

                try {
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_initializing");
                } catch (Exception e) {
                    LogUtils.w(TAG, "error in sending event: " + e.getMessage());
                }

                initializing = true;

                // Sync and send flags are reset on every init, so a process that died
                // mid-operation does not leave them set.
                setSyncing(false);
                setSending(false);

                try {
                    LogUtils.d(TAG, "initializing security provider - conscrypt");

                    // Conscrypt is placed at position 1, the highest priority, so later JCA and
                    // TLS lookups in this process use it first. Throwable is caught so that
                    // linkage errors, not only exceptions, are logged without stopping init.
                    Security.insertProviderAt(Conscrypt.newProvider(), 1);
                } catch (Throwable e) {
                    LogUtils.e(context, TAG, e.getMessage(), "error_init_conscrypt");
                }

                try {
                    //initializing joda time
                    DateTimeZone.setProvider(new UTCProvider());

                    LogUtils.d(TAG, "setting default utc provider");
                } catch (Exception e) {
                    LogUtils.e(context, TAG, "error initiating and setting joda time on load, message: " + e.getMessage(), "error_init_joda");
                }

                LogUtils.d(TAG, "Prod Mode is Enabled");

                if (appOpenManager == null) context.getApplicationContext().registerComponentCallbacks(new ComponentCallback(context.getApplicationContext()));

                //initialize web cache
                try {
                    WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(context);
                    // Caches live under filePath in "web_cache" and "dynamic_webview_cache", with
                    // a 52,428,800-byte (50 MiB) limit and the 30-second timeouts.
                    builder.setCachePath(new File(instance.getFilePath(), "web_cache"))
                            .setDynamicCachePath(new File(instance.getFilePath(), "dynamic_webview_cache"))
                            .setCacheSize(52428800L)
                            .setConnectTimeoutSecond(HTTP_TIMEOUT_SECS)
                            .setReadTimeoutSecond(HTTP_TIMEOUT_SECS)
                            .setCacheType(CacheType.NORMAL);
                    WebViewCacheInterceptorInst.getInstance().init(builder);

                    LogUtils.d(TAG, "initialized web cache");
                } catch (Exception e) {
                    LogUtils.e(context, TAG, e.getMessage(), "error_init_webview_cache");
                }

                try {
                    //set device id
                    if (Pridatec.getDeviceId() == null || Pridatec.getDeviceId().isEmpty()) {
                        Pridatec.setDeviceId(Settings.Secure.getString(instance.getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID));
                    }

                    ApplicationInfo ai = instance.getContext()
                            .getPackageManager()
                            .getApplicationInfo(instance.getContext().getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = ai.metaData;

                    String apiToken = Pridatec.getApiToken(instance.getContext());
                    // getBoolean returns false when the key is absent, so single mode is the
                    // default; a manifest with no meta-data at all throws here and takes the
                    // failure path below.
                    boolean multi = metaData.getBoolean("com.pridatec.android.sdk.multi");

                    LogUtils.d(TAG, "initializing with token");

                    if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                        LogUtils.d(TAG, "existing user with id: " + Pridatec.getUserId());
                    }

                    if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
                        LogUtils.d(TAG, "sender id: " + Pridatec.getSenderId());
                    }

                    // An empty or null token cannot open the store or sign requests, so init
                    // reports "error_api_key" and stops by throwing.
                    if (StringUtils.isNullOrEmpty(apiToken)) {
                        finishInit(false, context, null, true, "error_api_key");
                        LogUtils.e(context, TAG, "error initializing sdk - empty token, please add com.pridatec.android.sdk.mkey to your manifest file.", "error_api_key");
                        throw new RuntimeException("no valid sdk key found");
                    }

                    Pridatec.setMulti(multi);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(context, TAG,
                            "error initializing sdk",
                            "init_failed_invalid_key");

                    finishInit(false,
                            context,
                            null,
                            true,
                            "init_failed_invalid_key"
                    );
                    throw new RuntimeException(e);
                }

                //get version name
                version = instance.getAppVersion();

                if (appOpenManager == null) {
                    LogUtils.d(TAG, "initializing app open manager");
                    appOpenManager = new AppOpenManager(context.getApplicationContext());
                } else {
                    LogUtils.d(TAG, "app open manager is already initialized");
                }

                Pridatec.setAllowAnonymousLogin(anonymous);

                Config existing = null;
                try {
                    // The stored Config is looked up by bot_token equal to the current API token;
                    // a store failure is logged and treated as no stored config.
                    existing = getConfigRepository(context)
                            .find(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context))).firstOrDefault();
                } catch (Exception e) {
                    LogUtils.e(context, TAG, e.getMessage(), "config_read_db_error");
                }

                boolean exists;
                if (existing != null) {
                    exists = true;
                } else {
                    exists = false;
                }
                LogUtils.d(TAG, "config exists: " + exists);

                // Reloads when no config is stored, when the last run did not finish as
                // initialized, or when the last init is over a day old. For example, a last init
                // at 09:00 Monday reloads from 09:00 Tuesday; with no recorded date only the first
                // two conditions apply.
                final boolean reload =
                        !exists ||
                                !isInitialized() ||
                                (getLastInitDate() != null && getLastInitDate().plusDays(1).isBeforeNow());

                if (reload) {
                    LogUtils.d(TAG, "initializing for first time / reloading");
                    preload(context, existing, exists);
                } else {
                    LogUtils.d(TAG, "already initialized, getting from pref cache, last init date: " + getLastInitDate());
                    // The cached path passes init false, so Parse and Firebase are still set up
                    // from the stored config before confirmInit.
                    finishInit(true, context, existing, false, "already_initialized");
                }

                LogUtils.w(TAG, "onInitAsync - finished pre-init tasks");
            } else {
                LogUtils.w(TAG, "hold your horses, still initializing...");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG,  e.getMessage(), "error_in_pre_init");
            finishInit(false, context, null, true, "error_in_pre_init");
            throw new RuntimeException(e);
        }
    }

    /**
     * Anonymous login defaults to allowed here; the two-argument overload lets callers choose.
     */
    public static void initAsync(Context context) {
        init(context, true);
    }

    /**
     * Sets up Firebase from config values, then settles the sender id and hands it to
     * postProcessWithId. The skip flag bypasses both the app setup and the Installations lookup.
     */
    private static void initializeFirebase(String apiKey,
                                           String applicationId,
                                           String projectNumber,
                                           Context context,
                                           boolean skip) {

        try {

            if (firebaseApp == null && !skip) {

                // When the host app has its own Firebase setup, the default app is used; otherwise
                // a separate app named "pridatec" is used, so the host's own Firebase app is left
                // as it is.
                boolean appHasOwnFirebase = context.getResources().getBoolean(R.bool.app_has_own_firebase);

                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setApplicationId(applicationId)
                        .setDatabaseUrl("https://" + projectNumber + ".firebaseio.com")
                        .setProjectId(projectNumber)
                        .setStorageBucket(projectNumber + ".appspot.com")
                        .build();

                FirebaseApp pridatec = null;

                if (appHasOwnFirebase) {
                    try {
                        // getInstance throws IllegalStateException when no such app exists yet;
                        // that case falls through to the creation below.
                        pridatec = FirebaseApp.getInstance();
                    } catch (IllegalStateException e1) {
                        // not initialized yet, created below
                    }
                } else {
                    try {
                        pridatec = FirebaseApp.getInstance("pridatec");
                    } catch (IllegalStateException e1) {
                        // not initialized yet, created below
                    }
                }

                if (pridatec == null) {

                    if (appHasOwnFirebase) {
                        pridatec = FirebaseApp.initializeApp(context, options);
                    } else {
                        pridatec = FirebaseApp.initializeApp(context, options, "pridatec");
                    }
                }

                if (pridatec == null) {
                    LogUtils.e(context, TAG, "error initializing pridatec instance", "firebase_init_error");
                } else {
                    LogUtils.d(TAG, "initialized as primary: " + appHasOwnFirebase);
                    firebaseApp = new WeakReference<>(pridatec);
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("fb_init_primary_" + appHasOwnFirebase);
                }
            } else {
                LogUtils.w(TAG, "fb app has already been initialized for pridatec or skip request: " + skip);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(context, TAG, e.getMessage());
        }

        // A new sender id is fetched only when none is stored, an app exists and skip is false;
        // otherwise the stored id, or a random UUID, is used straight away.
        if ((getSenderId() == null ||
                getSenderId().isEmpty()) && getFirebaseApp() != null &&
                !skip) {

            com.google.firebase.installations.FirebaseInstallations
                    .getInstance(getFirebaseApp()).getId()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<String> task) {

                            // A failed installation-id task falls back to a random UUID rather
                            // than stopping initialization.
                            boolean isSuccessful = task.isSuccessful();
                            String id;

                            if (isSuccessful) {
                                id = task.getResult();
                            } else {
                                id = UUID.randomUUID().toString();
                            }

                            LogUtils.d(TAG, "fetch from firebase: " + isSuccessful + ", id: " + id);

                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("init_via_fb");
                            postProcessWithId(id, context);
                        }
                    }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    String id;

                    // Prefers a sender id already stored, so an id is not replaced just because
                    // the lookup failed.
                    if (getSenderId() != null &&
                            !getSenderId().isEmpty()) {
                        id = getSenderId();
                    } else {
                        id = UUID.randomUUID().toString();
                    }

                    LogUtils.e(context, TAG, "error fetching info from firebase, id: " + id, "firebase_installation_id_failure");

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("init_via_non_fb");
                    postProcessWithId(id, context);
                }
            });
        } else {

            //initiate post processing
            String id;

            if (getSenderId() != null &&
                    !getSenderId().isEmpty()) {
                id = getSenderId();
            } else {
                id = UUID.randomUUID().toString();
            }

            LogUtils.d(TAG, "skipping firebase call, proceeding with sender id: " + id);

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("pre_initialized");
            postProcessWithId(id, context);
        }
    }

    /**
     * Stores the context weakly and refreshes the Play services flag while it is false; once true
     * it is not checked again. A client is built only when none exists, the installer is the Play
     * Store and the stored root flag is false. On disconnect billing is disabled and the client
     * dropped, so a later call builds a new one.
     */
    public static synchronized void initializeGoogleBilling(final Context context) {
        try {
            //initializing billing
            Pridatec.billingContext = new WeakReference<>(context);

            try {
                if (!Pridatec.isGooglePlayEnabled()) {
                    LogUtils.d(TAG, "google play not enabled, checking status");
                    //check if google is available
                    Pridatec.setPlayServices(checkPlayServices(context));
                } else {
                    LogUtils.d(TAG, "google play is already enabled");
                }
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
            }

            boolean shouldInit = Pridatec.billingClient == null;
            if (shouldInit) {

                String installerPackageName = "";
                if (context.getPackageManager() != null && context.getPackageName() != null) {
                    installerPackageName =
                            context.getPackageManager().getInstallerPackageName(context.getPackageName());
                }

                // "com.android.vending" is the Play Store's package; sideloaded installs report
                // null or another installer and get no billing client.
                shouldInit = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.android.vending");
            }

            if (shouldInit &&
                    !Pridatec.isRooted()) {

                FirebaseAnalyticsHelper.getInstance(context).sendEvent("billing_initializing");
                LogUtils.d(TAG, "initializing billing");

                if (Pridatec.billingClient == null) {
                    Pridatec.billingClient = BillingClient.newBuilder(context)
                            .setListener(purchasesUpdatedListener)
                            .enablePendingPurchases()
                            .build();
                }

                //setup
                Pridatec.billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        LogUtils.d(TAG, "billing client is disconnected");
                        Pridatec.setBillingEnabled(false);
                        FirebaseAnalyticsHelper.getInstance(billingContext.get())
                                .sendEvent("billing_disconnected");

                        Pridatec.billingClient = null;
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        try {

                            //check if bot is premium and save
                            checkAndSetPremiumStatus(billingContext.get());

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Pridatec.setBillingEnabled(true);

                                LogUtils.d(TAG, "billing client, response code :  " + billingResult.getResponseCode());

                                FirebaseAnalyticsHelper.getInstance(billingContext.get()).sendEvent("billing_initialized");
                            }
                        } catch (Exception e) {
                            LogUtils.e(billingContext.get(), TAG, e.getMessage(), "error_post_billing_setup_finished");
                        }
                    }
                });
            } else {

                if (Pridatec.getBillingClient() == null) {
                    LogUtils.e(billingContext.get(), TAG, "skipping billing: " + shouldInit, "skipping_billing");
                    // When billing is skipped on a rooted device, the billing flag is also turned
                    // off, so isBillingEnabled reads false.
                    if (Pridatec.isRooted()) {
                        Pridatec.setBillingEnabled(false);
                    }
                } else {
                    LogUtils.d(TAG, "already initialized");
                }
            }
        } catch (Exception e) {
            LogUtils.e(billingContext.get(), TAG, "error initializing billing lib, message: " + e.getMessage());
            Pridatec.setBillingEnabled(false);
        }
    }

    /**
     * Initializes the ad SDK once, using the app id from resources with crash reporting and
     * install tracking off. With callback true, success sends a local "gg.initialized" broadcast
     * and failure only sends an analytics event.
     */
    public static void initializeGreedyGameAds(final Context context, boolean callback) {
        try {

            if (!GreedyGameAds.isSdkInitialized()) {
                LogUtils.d(TAG, "initializing greedy game");

                String appId = context.getResources().getString(R.string.greedygame_app_id);
                AppConfig config = new AppConfig.Builder(context)
                        .withAppId(appId)
                        .enableCrashReporting(false)
                        .enableInstallTracking(false)
                        .build();

                if (!callback) {
                    GreedyGameAds.initWith(config);
                } else {
                    GreedyGameAds.initWith(config, new com.greedygame.core.interfaces.GreedyGameAdsEventsListener() {
                        @Override
                        public void onInitSuccess() {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("gg_init_success");

                            Intent intent = new Intent("gg.initialized");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                        @Override
                        public void onInitFailed(@NotNull InitErrors errors) {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("gg_init_failed");
                        }
                    });
                }
            } else {
                LogUtils.d(TAG, "greedy ads are already initialized or no activity initialized");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "greedy_game_init_error");
        }
    }

    /**
     * True only when a process named exactly as the package has foreground importance; processes
     * with a ":name" suffix do not match. A null process list gives false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isPremium, store errors are not caught here and reach the caller; no stored config
     * means not banned.
     */
    public static boolean isBanned(Context context) {
        Config config = getConfigRepository(context)
                .find(ObjectFilters.eq("bot_token", getApiToken(context))).firstOrDefault();

        return config != null ?
                config.isBanned() :
                false;
    }

    /**
     * A non-null initialization status means MobileAds initialization has been started; an
     * exception from the call is read as not initialized.
     */
    public static boolean isGoogleAdsInitialized() {
        boolean result = false;
        try {

            if (MobileAds.getInitializationStatus() != null) {
                result = true;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "google ads, not initialized detected");
            result = false;
        }

        return result;
    }

    /**
     * Reads the flag written by setPlayServices; false before it is written or while preferences
     * are unset.
     */
    public static boolean isGooglePlayEnabled() {

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(HAS_PLAY_SERVICES, false);
        }

        return false;
    }

    /**
     * Reads the premium flag of the stored Config for the current token; no config, or any store
     * error, gives false.
     */
    public static boolean isPremium(Context context) {

        boolean result = false;

        if (getInstance(context) != null) {
            //on load initialization
            try {
                Config tmp = getConfigRepository(context)
                        .find(ObjectFilters.eq("bot_token", getApiToken(context))).firstOrDefault();

                if (tmp != null) {
                    result = tmp.isPremium();
                }
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error in getting config: " + e.getMessage(), "error_in_premium_config_check");
            }
        }

        return result;
    }

    public static boolean isRooted() {

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_ROOTED, false);
        }

        return false;
    }

    /**
     * Only acts in multi mode and then returns true, even if a launch fails. A SingleBotActivity
     * is finished without animation first. The bot opens in the activity class named by the
     * "…single.activity.registered" meta-data, started from the first back-stack activity or the
     * caller. Any failure, such as missing meta-data or an unknown class, falls back to
     * SingleBotActivity.
     */
    public static boolean launchBotByName(final Activity activity, String name) {
        boolean result = false;
        if (getMulti()) {

            try {
                LogUtils.d(TAG, "launching bot: " + name);

                if (activity instanceof SingleBotActivity) {
                    //finish current and launch back stack one
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }

                Activity activityToLaunch = AppOpenManager.getActivityFromBackStack(0);
                LogUtils.d(TAG, "launching with activity: " + activityToLaunch);
                if (activityToLaunch == null) {
                    activityToLaunch = activity;
                }

                @SuppressLint("PackageManagerGetMetaData")
                Bundle metaData =
                        activityToLaunch.getPackageManager().getApplicationInfo(
                                activityToLaunch.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
                String className = metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                Intent intent = new Intent(activityToLaunch, Class.forName(className));

                //select the last activity item in current task,
                // instead of launching a new instance of main activity everytime.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // CLEAR_TASK clears the task before the activity starts, so the launched bot
                // screen becomes the task's only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                //reuse the top instance if it is already running
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("name", name);
                activityToLaunch.startActivity(intent);
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());

                Intent intent = new Intent(activity, SingleBotActivity.class);
                intent.putExtra("name", name);

                //select the last activity item in current task,
                // instead of launching a new instance of main activity everytime.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //remove previous activities and it's references
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                //reuse the top instance if it is already running
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
            result = true;
        }
        return result;
    }

    /**
     * Preferences must be set; a missing key counts as 0.
     */
    public static int numberOfAdsThisSession() {
        int result = 0;

        if (sharedPreferences.contains(AD_COUNTER_SESSION_KEY)) {
            result = sharedPreferences.getInt(AD_COUNTER_SESSION_KEY, 0);
        }

        return result;
    }

    public static int numberOfOpensThisSession() {
        int result = 0;

        if (sharedPreferences.contains(RESUME_COUNTER_SESSION_KEY)) {
            result = sharedPreferences.getInt(RESUME_COUNTER_SESSION_KEY, 0);
        }

        return result;
    }

    /**
     * A null intent is passed on to the receiver's performSync.
     */
    public static void performSync(Context context) {
        performSync(context, null);
    }

    /**
     * Stores the id as sender id only when none is stored yet. The finally block reports success
     * through finishInit(true, ..., true) even when storing fails, so initialization always ends
     * here for this path.
     */
    private static void postProcessWithId(final String id, final Context context) {
        //set the value
        String senderId = Pridatec.getSenderId();
        try {
            if (StringUtils.isNullOrEmpty(senderId)) {
                Pridatec.setSenderId(context, id);
                LogUtils.d(TAG, "set user sender id: " + Pridatec.getSenderId());
            } else {
                LogUtils.d(TAG, "using cached sender id: " + Pridatec.getSenderId());
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "skipping connect due to error, " + e.getMessage(), "skip_mq_connect_exception");
        } finally {
            //confirm initialization
            finishInit(true, context, null, true, "successful");
        }
    }

    /**
     * Fetches the remote config with retries, verifies and decodes it, falls back to the stored
     * config, and applies server settings. It saves the config on an I/O thread and finishes with
     * init false, so Parse and Firebase are set up next. With no usable config at all,
     * initialization fails.
     */
    private static void preload(final Context context, final Config config, final boolean exists) {
        LogUtils.d(TAG, "checking for latest config settings...");

        FirebaseAnalyticsHelper.getInstance(context).sendEvent("loading_config_from_remote");

        RetrofitInstance.getRetrofitInstance(context)
                .create(BotService.class)
                .getEncryptedConfig()
                .enqueue(new CallbackWithRetry<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // While getRetryCount() is below 3 the failure goes to the superclass;
                        // after that, init finishes as failed. With a stored config, init is
                        // false, so Parse and Firebase are still set up from it.
                        if (getRetryCount() < 3) {
                            super.onFailure(call, t);
                        } else {
                            LogUtils.e(context, TAG,"api failure: " + t.getMessage(), "error_api_preload_failure", true);
                            finishInit(false, context, config, config == null, "error_api_preload_failure");
                        }
                    }

                    @SuppressLint("ApplySharedPref")
                    @Override
                    public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                        try {
                            Config finalConfig = null;

                            if (response.isSuccessful()) {
                                setConnected(true);

                                try {
                                    LogUtils.d(TAG, "loading config from remote");
                                    final String body = response.body();

                                    // The body is a plaintext JWS checked with the API token bytes
                                    // as the HMAC key; a bad signature or malformed body throws
                                    // and is logged, leaving finalConfig null.
                                    final Jwt jws = Jwts.parser()
                                            .setSigningKey(getApiToken(context).getBytes("UTF-8"))
                                            .parsePlaintextJws(body);

                                    final String payload = jws.getBody().toString();

                                    LogUtils.d(TAG, "raw: " + payload);

                                    // The payload is Base64 without padding and decodes to JSON
                                    // for a Bot whose config is used. So the chain runs: body,
                                    // verified JWS, payload text, decoded JSON, Bot, Config.
                                    byte[] decodedBytes = Base64.decode(payload, Base64.NO_PADDING);
                                    String decodedPayLoad = new String(decodedBytes, StandardCharsets.UTF_8);
                                    LogUtils.d(TAG, "decoded payload: " + decodedPayLoad);

                                    Bot bot = mapper.readValue(decodedPayLoad, Bot.class);

                                    if (bot != null && bot.getConfig() != null) {

                                        LogUtils.d(TAG, "got remote config, continuing initialization...");

                                        finalConfig = bot.getConfig();
                                    }

                                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("loaded_config_from_remote");

                                } catch (Exception e) {
                                    LogUtils.e(context, TAG,"exception fetching config from remote, message: " + e.getMessage(), "exception_init_config");
                                }
                            }

                            // A failed or empty remote load still continues with the stored
                            // config, if one exists.
                            if (finalConfig == null && config != null) {
                                //fall back to the config from the local data layer
                                finalConfig = config;
                            }

                            if (finalConfig != null) {

                                // Only non-empty server values overwrite the stored ones, so a
                                // config without an MQTT URL keeps the previous URL.
                                if (!StringUtils.isNullOrEmpty(finalConfig.getMqttServerUrl())) {
                                    LogUtils.d(TAG, "setting mq server -> " + finalConfig.getMqttServerUrl());
                                    Pridatec.setMqttServerUri(finalConfig.getMqttServerUrl());
                                }

                                if (!StringUtils.isNullOrEmpty(finalConfig.getWssServer())) {
                                    LogUtils.d(TAG, "setting wss server -> " + finalConfig.getWssServer());
                                    Pridatec.setWssServer(finalConfig.getWssServer());
                                }

                                if (!StringUtils.isNullOrEmpty(finalConfig.getSendMessageUrl())) {
                                    LogUtils.d(TAG, "setting send message url -> " + finalConfig.getSendMessageUrl());
                                    Pridatec.setBaseUrl(finalConfig.getSendMessageUrl());
                                }

                                LogUtils.d(TAG, "enabled -> " + finalConfig.isEnabled());
                                Pridatec.setEnabled(finalConfig.isEnabled());

                                // The token and user id are stamped on the config so it matches
                                // the bot_token lookups and keeps its user link.
                                finalConfig.setBotToken(Pridatec.getApiToken(context));

                                if (Pridatec.getUserId() != null
                                        && !Pridatec.getUserId().isEmpty()
                                ) {
                                    finalConfig.setUserId(Pridatec.getUserId());
                                }

                                //check premium status
                                finalConfig.setPremium(Pridatec.isPremium(context));

                                final Config configToStore = finalConfig;

                                // Writes on an I/O thread: a new config is inserted, and an
                                // existing one is updated by bot_token with upsert. finishInit
                                // below can run before this write completes.
                                Schedulers.io().scheduleDirect(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!exists) {
                                            LogUtils.d(TAG, "inserting new config: " +
                                                    getConfigRepository(context)
                                                    .insert(configToStore)
                                                    .getAffectedCount() + " object(s)");
                                        } else {
                                            LogUtils.d(TAG, "updating config: " +
                                                    getConfigRepository(context)
                                                    .update(ObjectFilters.eq("bot_token", configToStore.getBotToken()), configToStore, true)
                                                    .getAffectedCount() + " object(s)");
                                        }
                                    }
                                });

                                //clear ad counter
                                clearNumberOfAdsThisSession();

                                //clear resume counter
                                clearNumberOfOpensThisSession();

                                // The root check runs on an I/O thread and only once a user id is
                                // known.
                                if (Pridatec.getUserId() == null
                                        || Pridatec.getUserId().isEmpty()) {
                                    LogUtils.d(TAG, "skipping root check");
                                } else {

                                    Schedulers.io().scheduleDirect(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                boolean rooted = checkRooted(context);
                                                setRooted(rooted);

                                                LogUtils.d(TAG, "checked for rooted device: " + rooted);
                                            } catch (Exception e) {
                                                LogUtils.e(context,
                                                        TAG,
                                                        "error in check for root: " + e.getMessage(),
                                                        "error_check_root");
                                            }
                                        }
                                    });
                                }

                                // Success continues with init false, so Parse and Firebase
                                // settings from this config are applied next.
                                finishInit(true, context, finalConfig, false, "successful");
                            } else {

                                //finalConfig remains NULL, finish
                                finishInit(false, context, null, true, "weird_config_error_unstable");
                                LogUtils.e(context, TAG,
                                        "error occurred, no valid config initialization parameters, sdk might act weird -- unstable [api] ---",
                                        "weird_config_error_unstable");
                                throw new RuntimeException("invalid init params, config not found or fetched");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.e(context, TAG,  "sdk error initializing sdk...", "error_in_sdk_init");
                            finishInit(false, context, config, config == null, "error_in_sdk_init");
                        }

                    }
                });
    }

    /**
     * Read back by isAnonymousLoginAllowed, which defaults to true when the key is missing; like
     * the other setters, this does nothing while preferences are unset.
     */
    public static void setAllowAnonymousLogin(boolean allowAnonymousLogin) {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, allowAnonymousLogin);
            editor.apply();
            editor.commit();
        }
    }

    public static void setAutoStartPrompt(boolean promptShown) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_MODE_PERMS_AUTOSTART_PROMPT, promptShown);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stores the send-message URL from the config; getBaseUrl returns "" until it is set.
     */
    public static void setBaseUrl(String url) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_BASE_API_URL, url);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Only half of isBillingEnabled; the stored Play services flag must also be true.
     */
    public static void setBillingEnabled(boolean billingEnabled) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ENABLE_BILLING, billingEnabled);
            editor.apply();
            editor.commit();
        }
    }

    public static void setClearConversation(boolean cleared) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CLEAR_CONVO, cleared);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * The epoch milliseconds are stored; getClearConvoDate rebuilds the DateTime in the default
     * zone.
     */
    public static void setClearConvoDate(@NonNull DateTime dateTime) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_CLEAR_CONV_DATE, dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * In-memory only; init sets it to true early and confirmInit sets the final status.
     */
    public static void setConnected(boolean isConnected) {
        Pridatec.isConnected = isConnected;
    }

    /**
     * Affects only the next open; a store that is already open keeps its file until cleanup and a
     * new static getDB call.
     */
    public static void setDatabaseVersionName(String version) {
        DATABASE_VERSION_NAME = version;
    }

    /**
     * Also changes the database file name and credentials used by the next open.
     */
    public static void setDeviceId(String deviceId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * The analytics event is sent only when preferences are set and the token was stored.
     */
    public static void setDeviceToken(Context context, String newToken) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_TOKEN, newToken);
            editor.apply();
            editor.commit();

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("set_device_token");
        }
    }

    public static void setEmail(String email) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_EMAIL, email);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * In-memory flag taken from the loaded config on each successful preload; it starts as true.
     */
    public static void setEnabled(boolean enabled) {
        Pridatec.enabled = enabled;
    }

    private static void setFirebaseSenderId(String senderId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_SENDER_ID, senderId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setFirstName(String name) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIRST_NAME, name);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Only apply is used here; isForceUpdate reads true until this stores false.
     */
    public static void setForceUpdate(boolean forceUpdate) {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_FORCE_UPDATE, forceUpdate);
            editor.apply();
        }
    }

    /**
     * The stored flag survives restarts; init reloads the remote config while it is false.
     */
    public static void setInitialized(boolean initialized) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_INITIALIZED, initialized);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Read by the private getDB; 0 means no numeric suffix on the database file name.
     */
    public static void setKeyDbPostfixVersion(int postFix) {

        if (sharedPreferences != null) {
            LogUtils.d(TAG, "setting postfix - " + postFix);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_DB_POSTFIX_VERSION, postFix);
            editor.apply();
            editor.commit();
        }
    }

    public static void setLanguage(String lang) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LANGUAGE, lang);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * One key per placement, e.g. placement "feed" writes "last_ad_request_feed".
     */
    public static void setLastAdRequestDate(DateTime dateTime, String placement) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_AD_REQUEST + "_" + placement, dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastInitDate(DateTime dateTime) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_INIT_DATE, dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastName(String name) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LAST_NAME, name);
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastSentDate(DateTime dateTime) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_SENT_DATE, dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastSyncDate(DateTime dateTime) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_SYNC_DATE, dateTime.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored as text from String.valueOf, so 12.5 is written as "12.5" and parsed back by
     * getLatitude.
     */
    public static void setLatitude(double latitude) {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LATITUDE, String.valueOf(latitude));
            editor.apply();
            editor.commit();
        }

    }

    public static void setLongitude(double longitude) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LONGITUDE, String.valueOf(longitude));
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stores the MQTT URI from the config; getMqttServerUri returns "" until it is set.
     */
    public static void setMqttServerUri(String serverUrl) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_MQTT_SERVER_URI, serverUrl);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * In-memory only; init sets it from manifest meta-data on each run.
     */
    public static void setMulti(boolean enabled) {
        MULTI = enabled;
    }

    /**
     * Updates only the "premium" field of the Config stored for the current token. When no Config
     * is stored yet, nothing is written, and errors are logged without being rethrown.
     */
    private static void setP(final Context context, boolean premium) {
        try {
            final Config tmpConfig =
                    getConfigRepository(context)
                            .find(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context))).firstOrDefault();

            if (tmpConfig != null) {
                Document document = Document.createDocument("premium", premium);
                LogUtils.d(TAG, "setting premium: " + premium + ", affected: " +
                        getConfigRepository(context)
                                .update(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context)), document)
                                .getAffectedCount() + " object(s)");

            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_set_p");
        }
    }

    /**
     * Only apply is used; initializeGoogleBilling calls this to record the Play services check.
     */
    public static void setPlayServices(boolean playServices) {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(HAS_PLAY_SERVICES, playServices);
            editor.apply();
        }
    }

    public static void setProfilePicUrl(String url) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_PROFILE_PIC_URL, url);
            editor.apply();
            editor.commit();
        }
    }

    public static void setReferrer(String referrer) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_REFERRER, referrer);
            editor.apply();
            editor.commit();
        }
    }

    public static void setReviewed(boolean reviewed) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_REVIEWED, reviewed);
            editor.apply();
        }
    }

    /**
     * Private because only the RootBeer checks in this class decide the value; isRooted reads it
     * back.
     */
    private static void setRooted(boolean rooted) {
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ROOTED, rooted);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * The analytics event is sent even when preferences are unset and nothing was stored.
     */
    public static void setSenderId(Context context, String senderId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_SENDER_ID, senderId);
            editor.apply();
            editor.commit();
        }

        Bundle bundle = new Bundle();
        bundle.putString("senderId", senderId);

        FirebaseAnalyticsHelper.getInstance(context).sendEvent("set_sender_id", bundle);
    }

    /**
     * init resets this and setSyncing to false at the start of each run.
     */
    public static void setSending(boolean sending) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SENDING, sending);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Lets a caller supply the preferences before init; init keeps this value instead of loading
     * its own.
     */
    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        Pridatec.sharedPreferences = sharedPreferences;
    }

    public static void setSkipReview(boolean skip) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SKIP_REVIEW, skip);
            editor.apply();
        }
    }

    public static void setSyncing(boolean syncing) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SYNCING, syncing);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * getThemeMode returns 1 until a mode is stored.
     */
    public static void setThemeMode(int mode) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_MODE_PREF, mode);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Rejects a user id equal to the stored sender id, ignoring case, so sender "ABC" with user
     * "abc" is refused and logged. Null or empty ids, or unset preferences, are also refused. An
     * accepted id is stored and set as the analytics user id.
     */
    public static void setUserId(Context context, String userId) {

        String senderId = getSenderId();
        if (senderId != null &&
                !senderId.isEmpty() &&
                userId != null &&
                userId.equalsIgnoreCase(senderId)
        ) {
            LogUtils.e(context, TAG, senderId + " != " + userId, "invalid_user_id");
        } else if (sharedPreferences != null &&
                userId != null &&
                !userId.isEmpty()) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_USER_ID, userId);
            editor.apply();
            editor.commit();

            //set id to firebase
            FirebaseAnalyticsHelper.getInstance(context).updateUserId(userId);

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("set_user_id");
        } else {
            LogUtils.e(context, TAG, "ignoring invalid user id request", "error_invalid_set_user_id");
        }
    }

    public static void setWssServer(String wssServer) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_WSS_SERVER, wssServer);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Dereferences preferences directly; they must be set first.
     */
    public static boolean showedAutoStartPrompt() {
        return sharedPreferences.getBoolean(KEY_MODE_PERMS_AUTOSTART_PROMPT, false);
    }

    public static boolean skipReview() {

        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(SKIP_REVIEW, false);
        }

        return false;
    }

    /**
     * getInstance is the path the static methods use; an instance made here is not shared with
     * them.
     */
    public Pridatec(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Closing and clearing the field lets the next static getDB call reopen the store, picking up
     * a new device id or version name.
     */
    public void cleanup() {
        if (database != null
                && !database.isClosed()) {

            LogUtils.d(TAG, "closing db");

            database.close();
            database = null;
        }
    }

    /**
     * False until setClearConversation stores true; preferences must be set.
     */
    public static boolean didClearConversation() {
        return sharedPreferences.getBoolean(KEY_CLEAR_CONVO, false);
    }

    public Context getContext() {
        return mContext.get();
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Built lazily with the first caller's context and then reused by this instance.
     */
    public InstallReferrerClient getReferrerClient(Context context) {
        if (referrerClient == null) {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
        }

        return referrerClient;
    }

    /**
     * Same file and mode as the static getSharedPreferences; it needs the context in mContext to
     * still be alive.
     */
    public SharedPreferences getSP() {
        return this
                .getContext()
                .getSharedPreferences(this.getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public void setDBPath(String dBPath) {
        this.dBPath = dBPath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public static void initAsync(Context context, boolean anonymousLoginAllowed) {
        init(context, anonymousLoginAllowed);
    }

    /**
     * A new receiver is made on each call, and the work is delegated to its performSync.
     */
    public static void performSync(Context context, Intent intent) {
        PridatecPerformSyncReceiver receiver = new PridatecPerformSyncReceiver();
        receiver.performSync(context, intent);
    }

    /**
     * Builds the path filePath/deviceID~apitoken~pridatec.db.~version, plus "~n" when the postfix
     * n is above 0. With filePath "/f", device "d", token "t" and version "v9" that is
     * "/f/d~t~pridatec.db.~v9", or "/f/d~t~pridatec.db.~v9~2" for postfix 2. A store that fails to
     * open or to answer is deleted, and a file with the next postfix is opened. Missing indexes
     * are then created.
     */
    private synchronized Nitrite getDB(final Context context, final String deviceID, final String apitoken) {

        LogUtils.d(TAG, "initializing data layer for device_id: " + deviceID);

        Pridatec instance = getInstance(context);
        // Every path segment and credential must be present; the IllegalArgumentException is
        // caught and logged by the static getDB.
        if (instance == null
                || StringUtils.isNullOrEmpty(instance.getFilePath())
                || StringUtils.isNullOrEmpty(apitoken) ||
                StringUtils.isNullOrEmpty(deviceID)
        ) {
            throw new IllegalArgumentException();
        }

        Nitrite result = null;

        boolean check = false;
        StringBuilder baseDB =
                new StringBuilder().append(instance.getFilePath())
                        .append("/")
                        .append(deviceID)
                        .append("~")
                        .append(apitoken)
                        .append("~")
                        .append(DATABASE_NAME)
                        .append("~")
                        .append(Pridatec.getDatabaseVersionName());

        int number = Pridatec.getKeyDbPostfixVersion();
        if (number > 0) {
            baseDB = baseDB.append("~")
                    .append(number);
        }

        LogUtils.d(TAG, "loading from db path: " + baseDB);

        try {
            result =
                    Nitrite
                            .builder()
                            .filePath(baseDB.toString())
                            .openOrCreate(deviceID, apitoken);
        } catch (Exception e) {
            e.printStackTrace();
            check = true;
            LogUtils.e(getContext(), TAG, "invalid operation, error: " + e.getMessage(), "nitrite_db_get_exception");
        }

        try {
            //quick check and then return result
            if (!check && result != null) {
                // Getting a repository touches the stored data, so a damaged file throws here
                // before callers use it.
                if (!result.isClosed()) {
                    //corruption
                    result.getRepository(Bot.class);
                }
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "database corruption detected, error: " + e.getMessage(), "nitrite_db_corrupt_exception_" + Pridatec.getDatabaseVersionName());
            check = true;
        }

        if (check) {

            if (result != null) {
                result.close();
            }

            //storage location corruption, purge local store

            //get existing
            String corruptedPath = "";
            try {
                StringBuilder corruptedDB =
                        new StringBuilder().append(instance.getFilePath())
                                .append("/")
                                .append(deviceID)
                                .append("~")
                                .append(apitoken)
                                .append("~")
                                .append(DATABASE_NAME)
                                .append("~")
                                .append(Pridatec.getDatabaseVersionName());
                if (number > 0) {
                    corruptedDB.append("~")
                            .append(number);
                }
                corruptedPath = corruptedDB.toString();

                // File.delete returns false rather than throwing when the file is missing, so the
                // recovery goes on either way.
                new File(corruptedPath).delete();
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "error_on_delete_old_db");
            }

            //delete older store
            //create new one with +1 number

            number = number + 1;
            setKeyDbPostfixVersion(number);


            StringBuilder newDB =
                    new StringBuilder().append(instance.getFilePath())
                            .append("/")
                            .append(deviceID)
                            .append("~")
                            .append(apitoken)
                            .append("~")
                            .append(DATABASE_NAME)
                            .append("~")
                            .append(Pridatec.getDatabaseVersionName())
                            .append("~")
                            .append(number);
            // If this open also throws, the exception reaches the static getDB, which logs it and
            // returns null.
            result =
                    Nitrite.builder()
                            .filePath(newDB.toString())
                            .openOrCreate(deviceID, apitoken);

            LogUtils.e(context, TAG, "new: " + newDB.toString() + ", old: " + corruptedPath, "recreating_db");
            LogUtils.w(TAG, "re-initializing with postfix: " + number);
        }

        LogUtils.d(TAG, "re-indexing if required...");

        if (result != null) {
            // Indexes are created only when missing, so this runs in full once per new store file
            // and is cheap afterwards.
            if (!result.getRepository(Message.class).hasIndex("createdAt")) {
                LogUtils.d(TAG, "creating message index for createdAt");
                result.getRepository(Message.class).createIndex("createdAt", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Message.class).hasIndex("author")) {
                LogUtils.d(TAG, "creating message index for author");
                result.getRepository(Message.class).createIndex("author", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Message.class).hasIndex("botToken")) {
                LogUtils.d(TAG, "creating message index for botToken");
                result.getRepository(Message.class).createIndex("botToken", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Message.class).hasIndex("unread")) {
                LogUtils.d(TAG, "creating message index for unread");
                result.getRepository(Message.class).createIndex("unread", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Message.class).hasIndex("status")) {
                LogUtils.d(TAG, "creating message index for status");
                result.getRepository(Message.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Message.class).hasIndex("category")) {
                LogUtils.d(TAG, "creating message index for category");
                result.getRepository(Message.class).createIndex("category", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Bot.class).hasIndex("token")) {
                LogUtils.d(TAG, "creating bot index for token");
                // Unique indexes make Nitrite reject a second Bot with the same token, and a
                // second Config with the same bot_token or userId.
                result.getRepository(Bot.class).createIndex("token", IndexOptions.indexOptions(IndexType.Unique));
            }

            if (!result.getRepository(Bot.class).hasIndex("status")) {
                LogUtils.d(TAG, "creating bot index for status");
                result.getRepository(Bot.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Bot.class).hasIndex("updated")) {
                LogUtils.d(TAG, "creating bot index for updated");
                result.getRepository(Bot.class).createIndex("updated", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!result.getRepository(Config.class).hasIndex("bot_token")) {
                LogUtils.d(TAG, "creating config index for bot_token");
                result.getRepository(Config.class).createIndex("bot_token", IndexOptions.indexOptions(IndexType.Unique));
            }

            if (!result.getRepository(Config.class).hasIndex("userId")) {
                LogUtils.d(TAG, "creating config index for userId");
                result.getRepository(Config.class).createIndex("userId", IndexOptions.indexOptions(IndexType.Unique));
            }

            LogUtils.d(TAG, "initialized data layer");

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("initialized_data_layer");
        }

        return result;
    }

    /**
     * Preferences must be set; "" means no URL has come from a config yet.
     */
    public static String getBaseUrl() {

        return sharedPreferences.getString(KEY_BASE_API_URL, "");
    }

    public static BillingClient getBillingClient() {
        return billingClient;
    }

    public static ObjectRepository<Bot> getBotRepository(Context context) {
        // getRepository is called on getDB's result directly, so this throws when the store could
        // not be opened; the same holds for the Config and Message getters.
        return getDB(context).getRepository(Bot.class);
    }

    public static ObjectRepository<Config> getConfigRepository(Context context) {
        return getDB(context).getRepository(Config.class);
    }

    public static String getDatabaseVersionName() {
        return DATABASE_VERSION_NAME;
    }

    public static String getDeviceId() {
        return sharedPreferences.getString(KEY_DEVICE_ID, "");
    }

    public static String getEmail() {
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    public static String getFbAdPlacementId() {
        return fbAdPlacementId;
    }

    public static String getFbInterstitialAdPlacementId() {
        return fbInterstitialAdPlacementId;
    }

    public static String getFbRewardedVideoAdPlacementId() {
        return fbRewardedVideoAdPlacementId;
    }

    /**
     * Null until initializeFirebase stores an app, or once the weak reference has been cleared.
     */
    public static FirebaseApp getFirebaseApp() {
        if (firebaseApp != null) {
            return firebaseApp.get();
        }

        return null;
    }

    public static String getFirebaseSenderId() {
        return sharedPreferences.getString(KEY_FIREBASE_SENDER_ID, "");
    }

    public static String getFirstName() {
        return sharedPreferences.getString(KEY_FIRST_NAME, "");
    }

    /**
     * 0 means the base database file name with no suffix.
     */
    public static int getKeyDbPostfixVersion() {
        return sharedPreferences.getInt(KEY_DB_POSTFIX_VERSION, 0);
    }

    public static String getLanguage() {
        return sharedPreferences.getString(KEY_LANGUAGE, "");
    }

    public static String getLastName() {
        return sharedPreferences.getString(KEY_LAST_NAME, "");
    }

    public static ObjectRepository<Message> getMessageRepository(Context context) {
        return getDB(context).getRepository(Message.class);
    }

    public static String getMqttServerUri() {

        return sharedPreferences.getString(KEY_MQTT_SERVER_URI, "");
    }

    public static boolean getMulti() {
        return MULTI;
    }

    public static String getProfilePicUrl() {
        return sharedPreferences.getString(KEY_PROFILE_PIC_URL, "");
    }

    public static String getReferrer() {
        return sharedPreferences.getString(KEY_REFERRER, "");
    }

    /**
     * "" until postProcessWithId stores an id; several init checks treat "" as not set.
     */
    public static String getSenderId() {
        return sharedPreferences.getString(KEY_SENDER_ID, "");
    }

    public static int getStackCounter() {
        return stackSize;
    }

    /**
     * 1 is the default mode when none has been stored.
     */
    public static int getThemeMode() {

        return sharedPreferences.getInt(KEY_MODE_PREF, 1);
    }

    public static String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public static String getVersion() {
        return version;
    }

    public static String getWssServer() {
        return sharedPreferences.getString(KEY_WSS_SERVER, "");
    }

    public static synchronized boolean isActivityInitialized() {
        return activityInitialized;
    }

    public static boolean isAdLocked() {

        return sharedPreferences.getBoolean(KEY_AD_LOCK, false);
    }

    public static boolean isAnonymousLoginAllowed() {
        // Defaults to true, matching initAsync's default of anonymous login.
        return sharedPreferences.getBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, true);
    }

    public static boolean isBillingEnabled() {

        // Needs both the stored Play services flag and the billing flag; the billing flag defaults
        // to true, so Play services alone decide until billing is turned off.
        return Pridatec.isGooglePlayEnabled() && sharedPreferences.getBoolean(KEY_ENABLE_BILLING, true);
    }

    public static boolean isConnected() {
        return isConnected;
    }

    public static boolean isEnabled() {
        return Pridatec.enabled;
    }

    public static boolean isForceUpdate() {

        // Defaults to true until setForceUpdate stores false.
        return sharedPreferences.getBoolean(KEY_FORCE_UPDATE, true);
    }

    public static boolean isInitialized() {

        // The stored flag written by confirmInit, unlike isInitializing, which is the in-memory
        // guard of a run in progress.
        return sharedPreferences.getBoolean(KEY_INITIALIZED, false);
    }

    public static boolean isInitializing() {
        return initializing;
    }

    public static boolean isSending() {

        return sharedPreferences.getBoolean(KEY_SENDING, false);
    }

    public static boolean isSyncing() {

        return sharedPreferences.getBoolean(KEY_SYNCING, false);
    }
}
