/*
 * Opens links either in a browser custom tab from the package in PACKAGE_NAME or, when that is
 * switched off or unreachable, in an in-app FinestWebView, and records each open through the
 * analytics helper. One shared instance, made by getInstance from the application context, binds
 * the custom-tabs service when it is constructed; the connection callback stores the client and a
 * session that later custom-tab launches reuse. openWithAbstract runs before open: it first tries
 * to launch a bot named in the link, then, for English-language users with a known bot, probes the
 * abstract service on a background thread and starts AbstractViewActivity when a JSON abstract
 * exists, falling back to open otherwise. stop unbinds the service and clears the shared instance,
 * so the next getInstance binds again.
 */
package com.pridatec.android.sdk.helpers.chrome;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.TextUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.ShareReciever;
import com.thefinestartist.finestwebview.FinestWebView;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class ChromeTabUtils {

    private static final String TAG = "ChromeTabUtils";

    private static ChromeTabUtils singleton;

    /**
     * Weak reference to the application context, so the static instance never holds an Activity;
     * stop sets it to null.
     */
    private WeakReference<Context> context;

    /**
     * Filled in asynchronously once the service connects; while it is null, open launches tabs
     * without a session.
     */
    private CustomTabsSession session;

    private CustomTabsClient client;

    private static final String PACKAGE_NAME = "com.android.chrome";

    /**
     * Set through setBotToken; openWithAbstract uses it to look up the bot and passes it to
     * AbstractViewActivity.
     */
    private String botToken;

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB bitmap for the custom-tab toolbar
     * icons. It returns null if the resource is missing or drawing fails (for example,
     * createBitmap rejects a non-positive intrinsic size), and the callers then skip that icon.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Bitmap bitmap = null;

        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
            if (drawable != null) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
        }

        return bitmap;
    }

    public CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient cl) {
            LogUtils.d(TAG, "onCustomTabsServiceConnected: " + componentName.getPackageName());
            // Keeps the first client it receives; a reconnect reuses that client but still builds
            // a fresh session below.
            if (client == null) {
                client = cl;
            }

            if (client != null) {
                // Asks the browser to preload itself so the first launch is faster; 0 is the only
                // flags value the call accepts.
                client.warmup(0L);
                // Navigation events are only logged; the session exists so open can attach it to
                // the tab and pre-announce a URL.
                session = client.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                            LogUtils.d(TAG, "browser page loaded");
                        } else {
                            LogUtils.d(TAG, "ignoring event: " + navigationEvent);
                        }
                    }

                });


            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, "onServiceDisconnected: " + name.getPackageName());

        }

    };


    public ChromeTabUtils(Context context) {
        // Only the application context is kept, so the binding can outlive the Activity that
        // created the instance.
        this.context = new WeakReference<>(context.getApplicationContext());
        try {
            //check if the app allows chrome_browser
            if (context.getApplicationContext().getResources().getBoolean(R.bool.chrome_browser)) {
                LogUtils.d(TAG, "binding custom tabs service");
                // Binding is asynchronous: the connection callback fills client and session later.
                // Its boolean result is not checked, and exceptions are only logged.
                CustomTabsClient.bindCustomTabsService(this.context.get(), PACKAGE_NAME,
                        connection);
            } else {
                LogUtils.d(TAG, "skipping custom tabs service, reverting to web view expected");
            }

        } catch (Exception e) {
            LogUtils.e(context, TAG, "error binding service", "chrome_init_service_error");
        }
    }


    /**
     * Built from the first caller's context; after stop clears this field, the next call creates
     * and binds a new instance.
     */
    public static ChromeTabUtils getInstance(Context context) {

        if (singleton == null) {
            singleton = new ChromeTabUtils(context);
        }

        return singleton;

    }

    /**
     * Probes for the custom-tabs service in PACKAGE_NAME by binding and at once unbinding. The
     * result is what bindService returns, true when the system found that service and can bind to
     * it, and any exception yields false.
     */
    public static boolean isAvailable(Context context) {
        boolean status = false;
        try {
            LogUtils.d(TAG, "checking for chrome");
            Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                    .setPackage(PACKAGE_NAME);
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    LogUtils.d(TAG, "chrome service connected");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtils.d(TAG, "chrome service disconnected");
                }
            };
            status = context.bindService(intent, connection, Context.BIND_AUTO_CREATE
                    | Context.BIND_WAIVE_PRIORITY);
            context.unbindService(connection);
        } catch (Exception e) {
            LogUtils.e(context, TAG, "chrome not available, error: " + e.getMessage(), "chrome_not_avialable");
        }

        return status;
    }


    /**
     * @param url        - url to be opened
     * @param customView - open in chrome tab from a view (if required)
     */
    public boolean open(String url, boolean customView) {

        // With no view, open uses the application context and the bare referrer, and the launch is
        // flagged to start a new task.
        return open(null, url, customView);


    }

    private boolean supportsAbstractView() {
        return false;
    }

    /**
     * Processor to validate if an abstract view representation of the bot can be shown
     */
    public void openWithAbstract(View view, String url, boolean customView) {
        LogUtils.d(TAG, "url to be analyzed:" + url);
        try {
            Context baseContext = view.getContext();
            Toast toast = Toast.makeText(baseContext, "Loading...", Toast.LENGTH_LONG);
            toast.show();
            Activity activity = ViewUtils.getBaseActivity(view);
            //check if the app language (or else the device language) is ENGLISH
            String appLanguage = Pridatec.getLanguage();
            if (appLanguage == null || appLanguage.isEmpty()) {
                appLanguage = Pridatec.getSystemLanguage(activity);
            }
            // For example, "en" or "EN" counts as English; null or any other language code does
            // not, and that sends the link straight to open below.
            boolean englishSpeaking = (appLanguage != null && appLanguage.equalsIgnoreCase(Locale.ENGLISH.getLanguage()));
            Bot bot = null;
            // The stored token takes precedence; the activity's own bot is used only when the
            // token found nothing.
            if (botToken != null && !botToken.isEmpty()) {
                //get bot info from the bot repository
                bot = Pridatec.getBotRepository(context.get()).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
            }
            if (bot == null && activity instanceof SingleBotActivity) {
                bot = ((SingleBotActivity) activity).getBot();
            }

            //first try launching the bot referenced by its name in the url
            String decodedUrl = TextUtils.decodeTrackingUrl(activity, url);
            LogUtils.d(TAG, "processing url: " + decodedUrl);
            if (decodedUrl.contains("botchat.example/")) {
                String name = null;
                try {
                    if (decodedUrl.contains("?")) {
                        //make sure we are removing params
                        decodedUrl = decodedUrl.substring(0, decodedUrl.lastIndexOf("?"));
                    }
                    name = Uri.parse(decodedUrl).getPath();
                    //extract the name and remove /
                    boolean execution = false;
                    if (!name.isEmpty()) {
                        // Every slash is removed, not just the leading one, so a path such as
                        // "/a/b" becomes "ab".
                        name = name.replaceAll("/", "");
                        execution = Pridatec.launchBotByName(activity, name);
                    }
                    if (execution) {
                        return;
                    } else if (!name.isEmpty()) {
                        LogUtils.e(context.get(), TAG, "error processing url: " + decodedUrl + ", name: " + name, "error_in_abstract_open_bot");
                    }

                } catch (Exception e) {
                    LogUtils.e(context.get(), TAG, e.getMessage(), "error_in_abstract_open_bot_via_fb");
                }

            }

            // The abstract lookup needs both an English language and a known bot; otherwise the
            // link opens directly, with forceWebView true for non-English users.
            if (!(englishSpeaking && bot != null)) {
                LogUtils.d(TAG, "skipping abstract for non english user");
                open(view, url, !englishSpeaking);
                return;
            } else {
                String botName = bot.getName();
                // Legacy links already carry the abstract path, so their path is reused; other
                // links map to a slug of the whole decoded URL under the bot's name.
                boolean legacyRequest = decodedUrl.toLowerCase().contains("sdkvendor.example/b/")
                        || decodedUrl.toLowerCase().contains("sdkvendor.example/_c/");


                //make a call to the abstract service and instantly load a custom intent or load the actual url
                final String abstractUrl = decodedUrl;
                if (!abstractUrl.isEmpty()) {
                    String tryUrl;
                    if (!legacyRequest) {
                        tryUrl = BuildConfig.ABSTRACT_BASE_URL
                                + "/b/" + botName + "/" + TextUtils.makeSlug(abstractUrl) + ".json";
                    } else {
                        tryUrl = BuildConfig.ABSTRACT_BASE_URL + Uri.parse(abstractUrl).getPath();
                    }

                    // Example: a legacy path "/b/news" gives the base URL plus "/b/news.json",
                    // while the non-legacy form already ends in ".json" and is left as it is.
                    if (!tryUrl.endsWith(".json")) {
                        tryUrl = tryUrl + ".json";
                    }

                    String finalTryUrl = tryUrl;
                    // Network access runs on RxJava's io scheduler, off the calling thread, so
                    // this method returns before the outcome is known.
                    Schedulers.io().scheduleDirect(() -> {
                        boolean loaded = false;
                        try {

                            // The token is read when the task runs, so a setBotToken call made
                            // before then changes what is passed on.
                            String token = this.botToken;
                            URL url1 = new URL(finalTryUrl);
                            // Set on this connection only. With it, a redirect is not HTTP_OK and
                            // counts as no abstract.
                            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                            conn.setInstanceFollowRedirects(false);
                            // HEAD fetches only the status line, and only HTTP 200 counts as an
                            // available abstract.
                            conn.setRequestMethod("HEAD");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.connect();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                LogUtils.d(TAG, "found a valid abstract url: " + finalTryUrl);
                                Intent intent = new Intent(activity, AbstractViewActivity.class);
                                intent.putExtra("url", finalTryUrl);
                                if (token != null) {
                                    intent.putExtra("botApiToken", token);
                                }
                                activity.startActivity(intent);
                                loaded = true;
                            }
                            conn.disconnect();
                            // Without a 200, the original URL, not the decoded one, is opened
                            // through open with the caller's customView flag.
                            if (!loaded) {
                                LogUtils.d(TAG, "processing via chrome");
                                open(view, url, customView);
                            }
                            try {
                                // Closes the "Loading..." toast once a target has been chosen; a
                                // failure here is only logged.
                                toast.cancel();
                            } catch (Exception e) {
                                LogUtils.w(TAG, "error in cancelling toast");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.w(TAG, "error in validating url: " + url + ", e: " + e.getMessage());
                            // loaded keeps the link from being opened a second time when the
                            // exception comes after AbstractViewActivity was started.
                            if (!loaded) {
                                open(view, url, customView);
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w(TAG, "error in parsing - url: " + url + ", e: " + e.getMessage());

        }

    }

    public void stop() {
        try {
            // Unbinds only while the connection, context and shared singleton are all set.
            // Clearing context makes a second call on this instance do nothing, and clearing
            // singleton lets getInstance build a freshly bound instance.
            if (connection != null && context != null && singleton != null) {
                LogUtils.d(TAG, "un-binding custom tabs service");
                context.get().unbindService(connection);
                context = null;
                singleton = null;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "error stopping chrome services, error: " + e.getMessage());
        }

    }

    /**
     * Open chrome/internal webview based on the context
     */
    public boolean open(View view, String url, boolean forceWebView) {
        Activity activity = null;
        if (view != null) {
            activity = ViewUtils.getBaseActivity(view);
        }
        // The referrer names the bot when the link comes from a SingleBotActivity whose bot has a
        // name; for example, "MyBot" gives "botchat.example/mybot". In every other case the bare
        // host is used.
        if (activity instanceof SingleBotActivity) {
            SingleBotActivity botActivity = (SingleBotActivity) activity;
            if (botActivity.getBot() != null && botActivity.getBot().getName() != null
                    && !botActivity.getBot().getName().isEmpty()) {
                final String ref_url = "botchat.example/" + botActivity.getBot().getName().toLowerCase();
                return open(view, url, ref_url, forceWebView);
            } else {
                final String ref_url = "botchat.example";
                return open(view, url, ref_url, forceWebView);
            }
        } else {
            final String ref_url = "botchat.example";
            return open(view, url, ref_url, forceWebView);
        }
    }

    public boolean open(View view, String url, String ref_url, boolean forceWebView) {
        boolean status = false;
        try {

            Bitmap backIcon = getBitmapFromVectorDrawable(context.get(), R.drawable.ic_arrow_back_white_24dp);
            Bitmap shareIcon = getBitmapFromVectorDrawable(context.get(), R.drawable.ic_share_black_24dp);
            Context activity = null;
            boolean chromeAvailable;
            if (view != null) {
                activity = ViewUtils.getBaseActivity(view);
            } else {
                activity = context.get();
            }
            // Custom tabs are used when the app's chrome_browser flag is on or forceWebView is
            // set, and then only if isAvailable also finds the service. Otherwise status stays
            // false and the in-app web view below takes over.
            chromeAvailable = (activity != null && activity.getApplicationContext().getResources().getBoolean(R.bool.chrome_browser)) ||
                    forceWebView;
            chromeAvailable = chromeAvailable && isAvailable(context.get());

            if (chromeAvailable) {
                Intent broadcastIntent = new Intent(context.get(), ShareReciever.class);
                broadcastIntent.putExtra("url", url);
                if (ref_url != null && !ref_url.isEmpty()) {
                    broadcastIntent.putExtra("ref_url", ref_url);
                }
                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists from API 23, so it is added only there. Request code 0
                // with FLAG_UPDATE_CURRENT reuses one pending broadcast, and its extras are
                // replaced by the URL of the latest open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent
                            .getBroadcast(context.get(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent
                            .getBroadcast(context.get(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                CustomTabColorSchemeParams.Builder params = new CustomTabColorSchemeParams.Builder();
                params.setToolbarColor(context.get().getResources().getColor(R.color.colorPrimary));

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                        .setDefaultColorSchemeParams(params.build())
                        .setUrlBarHidingEnabled(true)
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON);
                if (backIcon != null) {
                    builder.setCloseButtonIcon(backIcon);
                }

                if (shareIcon != null) {
                    // The share action sends that pending broadcast to ShareReciever, carrying the
                    // URL and the referrer.
                    builder.setActionButton(shareIcon, "Share", pendingIntent);
                }

                // With a connected session, the browser is told about a likely URL in advance and
                // the tab is tied to that session.
                if (session != null) {
                    session.mayLaunchUrl(Uri.parse("https://www.google.com"), null, null);
                    builder = builder.setSession(session);
                }


                CustomTabsIntent intent = builder.build();

                CustomTabsHelper.addKeepAliveExtra(context.get(), intent.intent);
                // The target package comes from CustomTabsHelper rather than PACKAGE_NAME, which
                // is used only for binding and probing.
                intent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(context.get()));
                // EXTRA_REFERRER identifies this app to the opened page as an android-app URI.
                intent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.get().getPackageName()));
                // Without a view, the launch context is the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity; the other flags clear the task and
                // keep the tab out of history.
                if (view == null) {
                    intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                intent.launchUrl(activity, Uri.parse(url));

                status = true;

            } else {
                status = false;

            }

            // Fallback when custom tabs were not used. It is skipped only when no context was
            // found, and then nothing opens and false is returned.
            if (!status && activity != null) {
                LogUtils.d(ChromeTabUtils.class.getSimpleName(), "launching internal web view");
                new FinestWebView(activity).a0(R.style.FinestWebViewTheme).h0(R.string.app_name).y0(true)
                        .r0(true).v0(true).b0(true).i0(true).m0(0).n0(true).d0(url);
                status = true;
            }
            //analytics
            if (activity != null) {
                // Analytics failures are only logged and never change the returned status.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", Pridatec.getUserId());
                    bundle.putString("referrer", ref_url);
                    if (url != null && !url.isEmpty()) {
                        final String trackedUrl = TextUtils.decodeTrackingUrl(context.get(), url);
                        // URLs of 100 characters or more are cut to their first 99, so a
                        // 150-character URL is sent as 99 characters.
                        bundle.putString("url", trackedUrl.length() >= 100
                                ? trackedUrl.substring(0, 99) : trackedUrl);
                    }
                    FirebaseAnalyticsHelper.getInstance(activity)
                            .sendEvent("url_open", bundle);

                } catch (Exception e) {
                    LogUtils.e(activity, "ChromeTabUtils", "error in recording url open event", "error_in_rec_open_url");
                }

            }


        } catch (Exception e) {
            // Any failure lands here, including the null context left after stop, and the method
            // returns the status reached so far.
            e.printStackTrace();

            if (context != null) {
                LogUtils.e(context.get(), "ChromeTabUtils", e.getMessage(), "error_in_open_url");
            }

        }

        return status;
    }

    /**
     * Affects later openWithAbstract calls, and any queued abstract task that has not yet started
     * running.
     */
    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }
}
