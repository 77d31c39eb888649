/*
 * Drives a single chat-bot screen: it takes a Bot from the inherited bot field or fetches one by
 * name or token over Retrofit, and init then stores it, sets up the toolbar, the tab pager and the
 * MQTT subscription, and starts a sync. The started flag splits the UI: while it is false,
 * updateUI shows a get-started view with either an anonymous start button or a Google sign-in
 * button; startBot sets it, shows the chat/feed/alerts pager and sends the opening message.
 * Messages reach the chat page as local "send.message" broadcasts, filtered by optional
 * pre-validators. A VIEW intent carrying text is held until the SDK reports readiness through
 * onInitialized. The options menu, screenshot sharing, bot deletion and the review prompt all read
 * the same bot, botToken and started state.
 */
package com.pridatec.android.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.dizitart.no2.util.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.fragments.CategoryFragment;
import com.pridatec.android.sdk.fragments.FeedFragment;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.listeners.ChatListener;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.thefinestartist.finestwebview.FinestWebView;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import rd.a_2;

import com.google.android.gms.tasks.Task;

import com.github.javafaker.Faker;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * The bot, botToken, _botName and multi fields used throughout are inherited from BaseActivity.
 * The activity is its own click listener, and onClick only reacts to the Google sign-in button. As
 * a ChatListener it receives onAlertClick, which re-runs init with another bot.
 */
public class SingleBotActivity extends BaseActivity implements View.OnClickListener, ChatListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab and
     * onRestoreInstanceState reads it back to move the pager. It is public and not final, so other
     * code can read it or reassign it.
     */
    public static String POSITION = "POSITION";
    private static final String TAG = "SingleBotActivity";
    /**
     * Request code for the Google sign-in activity; onActivityResult only acts on results that
     * carry this code.
     */
    public static final int RC_SIGN_IN = 101;
    /**
     * Request codes for the two runtime permission prompts; onRequestPermissionsResult switches on
     * them to resume either the screenshot share or the bot start.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 106;
    private static final int STORAGE_PERMISSION_CODE = 105;
    private LinearLayout adContainer;
    /**
     * The pager has three pages when the feed tab is enabled (chat, feed, alerts) and one fewer
     * otherwise (chat, alerts); BotPagerAdapter and the tab mediator both depend on this count.
     */
    private static final int DEFAULT_TABS_COUNT = 3;

    public enum AdStates {Visible, Invisible}

    private RelativeLayout adLayout;
    /**
     * Starts as Visible and is only changed by setAdHidingState, which sets it to Invisible.
     */
    private AdStates currentState = AdStates.Visible;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleSignInAccount;
    public SignInButton signInButton;
    private TextView dateTv, dateTv2;
    private SingleBotFragment singleBotFragment;
    private CategoryFragment categoryFragment;
    private LinearLayout chatbotFrame;
    private TextView developerName;
    private MaterialButton getStarted;
    private MaterialButton createCharacter;
    private View emptyView;
    private TextView botDescription;
    private TextView botChatTv;
    private TextView botName;
    private ImageView botLogo, botLogoChat, botLogoChat2;
    private ProgressBar bar;
    private Toolbar toolbar;
    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread, so
     * posted runnables may touch views. onDestroy sets it to null.
     */
    private Handler mHandler = new Handler();
    /**
     * True once this bot's token exists in the local bot repository when onCreate runs, or once
     * startBot has run. It chooses between the get-started view and the tabbed view, controls menu
     * item visibility and gates the review request.
     */
    private boolean started;
    /**
     * Makes startBot show the notification permission prompt at most once per activity instance;
     * after that startBot continues with a toast.
     */
    private boolean notificationPermissionRequested;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the selected tab, kept current by the tab listener and by switchTab; autoSelectTab
     * skips switching when the target equals it.
     */
    private int selectedTab = 0;
    private TabLayoutMediator tabLayoutMediator;
    /**
     * Layout inflated by onCreate. A different value only takes effect if it is set before
     * onCreate reaches setContentView.
     */
    private int activitiyLayout = R.layout.sdp_activity_single_bot_flexbox;

    /**
     * When set, sendMessage asks it to validate each message and drops the message if validate
     * returns false; onDestroy clears it.
     */
    public MessagePreProcessors preValidators;
    /**
     * VIEW intent taken from the activity by processPendingIntent and kept here while the SDK is
     * not yet initialized, so a later call can still process it.
     */
    private Intent messageIntent;
    /**
     * Opening message created by startBot when the chat page does not exist yet; onAttachFragment
     * posts it once the chat fragment attaches, then clears it.
     */
    private Runnable pendingChatMessage;
    private int locationRequestCode = 1000;

    /**
     * Packs the message into a "send.message" broadcast with text, payload, action_type and dialog
     * extras. LocalBroadcastManager delivers it only inside this process and later on the main
     * looper; if no receiver is registered for the action, the intent is not kept for later.
     */
    private void _sendMessage(String userMessage, String userPayload, String userActionType, boolean showAsDialog) {
        LogUtils.w(TAG, "trying to send message: " + userMessage + ", for: " + Pridatec.getSenderId());
        Intent intent = new Intent("send.message");
        // add data
        intent.putExtra("text", userMessage);
        intent.putExtra("payload", userPayload);
        intent.putExtra("action_type", userActionType);
        intent.putExtra("dialog", showAsDialog);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public int getActivitiyLayout() {
        return activitiyLayout;
    }

    public void setActivitiyLayout(int activitiyLayout) {
        this.activitiyLayout = activitiyLayout;
    }

    /**
     * Returns false whenever the permission is missing up to Android 9, the last version the
     * manifest asks it for; later ones write the cache dir without it. A first-time request is
     * answered in onRequestPermissionsResult, which calls share again. If a rationale is due, only
     * a toast appears and nothing is requested.
     */
    private boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // User has denied permission before
            Activity activity = (Activity) context;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(new WeakReference<>(context).get(), "Storage permission required for taking screenshot", Toast.LENGTH_SHORT).show();
            } else {
                // No permission has been requested yet
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE);
            }
            return false;
        }
        return true; // already have permission
    }

    /**
     * Turns on the drawing cache of the window's root view and returns the cached bitmap, so the
     * image holds everything drawn in this activity's window at that moment. The context must be
     * an Activity or the cast fails.
     */
    private Bitmap takeScreenshot(Context context) {
        View rootView = ((Activity) context).findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Decodes the launcher mipmap into a bitmap using the context's resources.
     */
    private static Bitmap getWatermark(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    /**
     * Writes the bitmap into the app's external cache directory. The name uses milliseconds since
     * midnight, so a capture at 09:00:00.000 gives screenshot_32400000.png, and a capture at the
     * same time on another day reuses that name. Any exception is logged and swallowed, and the
     * method still returns the File object if it was built.
     */
    private File saveBitmap(Context context, Bitmap bmp) {
        File imagePath = null;
        try {
            imagePath = new File(context.getExternalCacheDir() + "/" + "screenshot_" + new DateTime().millisOfDay() + ".png");
            FileOutputStream fos = new FileOutputStream(imagePath);
            // Quality 100 is the highest JPEG quality, so compression is kept to a minimum.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return imagePath;
    }

    /**
     * Runs permission check, capture, save and share in that order. When the check returns false
     * nothing happens now; after a first-time grant, onRequestPermissionsResult calls this again.
     */
    public void share(Context context) {
        if (checkStoragePermission(context)) {
            File file = saveBitmap(context, takeScreenshot(context));
            shareIt(context, file);
        }
    }

    /**
     * Closes the keyboard using the window token of the currently focused view; with no focused
     * view there is nothing to hide and the call does nothing.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Focus is requested first because showSoftInput opens the keyboard for a view that has focus.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Broadcasts "message.clear" with this bot's token; whatever receives it does the clearing,
     * and no repository is touched here.
     */
    public void clearMessages() {
        Intent intent = new Intent("message.clear");
        intent.putExtra("bot_token", botToken);
        LocalBroadcastManager.getInstance(SingleBotActivity.this).sendBroadcast(intent);
    }

    /**
     * Resumes whichever flow asked for a permission. A storage grant repeats share; a denial or a
     * cancelled request (empty result arrays) only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        share(this);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    // permission denied
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The notification branch starts the bot whatever the user answered. Because
            // notificationPermissionRequested is already true, startBot does not prompt again:
            // with notifications still off it shows a toast and continues.
            case NOTIFICATION_PERMISSION_CODE: {
                // The started guard stops a second start if the bot was started in the meantime,
                // for example by sign-in.
                if (!started)
                    startBot("Start", false);
                LogUtils.d(TAG, "notification permission granted");
                break;
            }
        }
    }

    /**
     * Keeps the stable, hide-navigation and fullscreen layout flags without the hide flags, so
     * content stays laid out under the system bars while the bars are visible.
     */
    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // Hide status bar
    }

    /**
     * Shares the screenshot through a content URI from the FileProvider whose authority is the
     * package name plus ".provider"; that provider must be able to serve files from the external
     * cache. The read-URI flag lets the chosen app open the image. The caption uses the field bot,
     * so bot must be set before this runs.
     */
    private void shareIt(Context context, File imagePath) {
        if (imagePath != null) {

            // getUriForFile throws if no provider with this authority is declared or if the file
            // lies outside the paths the provider is configured to serve.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imagePath);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String link = "https://chatapp.example/" + bot.getName();
            String message = bot.getDisplayName() + "\n" + bot.getDescription() + "\nWeb Version Available @ " + link;
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intent, "Share via"));
        } else {
            Toast.makeText(new WeakReference<>(context).get(), "Error occured while generating a screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pager fragments are created by BotPagerAdapter and arrive here as they attach; the chat and
     * category fragments are kept so init can push a new bot into them later. The chat fragment
     * also gets this activity as its chat callback.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof SingleBotFragment) {
            this.singleBotFragment = (SingleBotFragment) fragment;
            this.singleBotFragment.setChatCallback(SingleBotActivity.this);
            // A start message queued by startBot is posted rather than run inside the attach
            // callback, so it runs on a later main-loop turn. The field is cleared right away so
            // it is sent only once.
            if (pendingChatMessage != null) {
                mHandler.post(pendingChatMessage);
                pendingChatMessage = null;
            }
        }
        if (fragment instanceof CategoryFragment) {
            this.categoryFragment = (CategoryFragment) fragment;
        }
    }

    @Override
    public void onAlertClick(Bot retrofitBot) {
        init(retrofitBot, true);
    }

    /**
     * The client exists only when anonymous login is off (see onCreate), so with anonymous login
     * on this does nothing. The chosen account comes back through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        if (mGoogleSignInClient != null) {
            LogUtils.d(TAG, "requesting a sign in from google");
            FirebaseAnalyticsHelper.getInstance(this).sendEvent("sign_in_requested");
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    //public API to send message
    public boolean sendMessage(final String userMessage, final String userPayload, final String userActionType, final boolean showAsDialog) {
        boolean isValid = (getPreValidators() != null) ? preValidators.validate(userMessage, userPayload, userActionType) : true;
        if (isValid)
            _sendMessage(userMessage, userPayload, userActionType, showAsDialog);
        else {
            LogUtils.w(TAG, "ignored message with: " + userMessage + ", process: " + isValid);
        }
        return isValid;
    }

    /**
     * Only the button for the current login mode is changed: get started when anonymous login is
     * allowed, sign-in otherwise, matching the button updateUI makes visible.
     */
    private void enableStartButtons() {
        LogUtils.d(TAG, "enabling start buttons");
        if (getStarted != null && Pridatec.isAnonymousLoginAllowed())
            getStarted.setEnabled(true);
        if (signInButton != null && !Pridatec.isAnonymousLoginAllowed())
            signInButton.setEnabled(true);
    }

    /**
     * Counterpart of enableStartButtons. onCreate calls it so neither start path can be used
     * before the SDK has a sender id.
     */
    private void disableStartButtons() {
        LogUtils.d(TAG, "disabling start buttons");
        if (getStarted != null && Pridatec.isAnonymousLoginAllowed())
            getStarted.setEnabled(false);
        if (signInButton != null && !Pridatec.isAnonymousLoginAllowed())
            signInButton.setEnabled(false);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d(TAG, "onCreate Called");
            // A window feature must be requested before content is set, so this comes before
            // super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);

            LogUtils.d(TAG, "set content view");
            setContentView(getActivitiyLayout());

            progressIndicator = findViewById(R.id.linear_progress_indicator);

            //enables dynamic orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            signInButton = findViewById(R.id.sign_in_button);
            chatbotFrame = findViewById(R.id.botChatFrame);
            emptyView = findViewById(R.id.emptyView);
            getStarted = findViewById(R.id.get_started);
            botDescription = findViewById(R.id.bot_description);
            developerName = findViewById(R.id.developer_name);

            bar = findViewById(R.id.progress_bar);
            TextView readyToStartTv = findViewById(R.id.ready_to_start);
            dateTv = findViewById(R.id.date_tv);
            dateTv2 = findViewById(R.id.date_tv2);
            botLogo = findViewById(R.id.bot_logo);
            botName = findViewById(R.id.bot_name);
            botChatTv = findViewById(R.id.bot_desc_tv);
            botLogoChat = findViewById(R.id.bot_logo_chat);
            botLogoChat2 = findViewById(R.id.bot_logo_chat_2);
            createCharacter = findViewById(R.id.create_character);
            // The create-character button exists only in some layouts; when present it opens a
            // fixed portal page in a custom tab.
            if (createCharacter != null)
                createCharacter.setOnClickListener(view -> ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(view))
                        .open("https://portal.chatapp.example", true));

            adLayout = findViewById(R.id.ad_layout);
            parentAdLayout = findViewById(R.id.parent_ad_layout);
            viewPager = findViewById(R.id.pager);
            tabLayout = findViewById(R.id.tab_layout);

            // The banner container is looked up only if nothing has set it already.
            if (adContainer == null)
                adContainer = findViewById(R.id.banner_container);

            disableStartButtons();

            // Email and profile are requested because handleSignInResult reads the email, given
            // and family names and the photo URL.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();
            SingleBotActivity activity = new WeakReference<>(this).get();

            // In anonymous mode no sign-in client is created, which turns signIn into a no-op.
            if (!Pridatec.isAnonymousLoginAllowed()) {
                mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            }

            // This local variable refers to the same view as the signInButton field; clicks reach
            // onClick, which calls signIn.
            SignInButton signInButton = findViewById(R.id.sign_in_button);
            if (signInButton != null) {
                LogUtils.d(TAG, "setting up sign in button click listener");
                signInButton.setOnClickListener(activity);
            }
            LogUtils.d(TAG, "post content view + listeners");
            // The bot counts as started when a bot is already set at this point and the bot
            // repository holds an entry with its token. For example, a token saved by an earlier
            // start gives size 1 and started true, and the get-started setup below is skipped.
            started = (bot != null && Pridatec.getBotRepository(this).find
                    (ObjectFilters.eq("token", bot.getToken())).size() > 0);
            // Posted so it runs on a later main-loop turn, after onCreate returns. It only
            // prepares the get-started view: timestamps, bubble tints, the start listener and the
            // developer link.
            mHandler.post(() -> {
                try {
                    if (!started) {
                        LogUtils.d(TAG, "initializing non started view");
                        Date currentTime = Calendar.getInstance().getTime();
                        // 12-hour pattern with no AM/PM marker and a locale month name; 14:05 on 3
                        // March formats as "03 Mar, 02:05" in an English locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm");
                        String date = sdf.format(currentTime);
                        dateTv.setText(date);
                        dateTv2.setText(date);

                        Drawable wrapDrawable = readyToStartTv.getBackground();
                        if (wrapDrawable != null) {
                            DrawableCompat.setTintList(wrapDrawable, ContextCompat.getColorStateList(this, R.color.colorPrimaryBackground));
                        }
                        readyToStartTv.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPrimaryText));

                        wrapDrawable = botChatTv.getBackground();
                        if (wrapDrawable != null) {
                            DrawableCompat.setTintList(wrapDrawable, ContextCompat.getColorStateList(this, R.color.colorPrimaryBackground));
                        }
                        botChatTv.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPrimaryText));

                        getStarted.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButtonNormal));
                        // The button's own label becomes the text of the first message once the
                        // name prompt (if any) is done.
                        getStarted.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startBotWithNamePrompt(getStarted.getText().toString(), false);
                            }
                        });

                        // The developer link opens only when the bot, its developer and a
                        // non-empty developer URL are all present; otherwise the tap does nothing.
                        developerName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (bot != null && bot.getDeveloper() != null && !StringUtils.isNullOrEmpty(bot.getDeveloper().getUrl())) {
                                    ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(developerName))
                                            .open(view, bot.getDeveloper().getUrl(), true);
                                }
                            }
                        });
                    } else {
                        LogUtils.d(TAG, "skipping start init as already initialized");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtils.e(this, TAG, "error initializing start view, message: " + ex.getMessage(), "error_init_start_view");
                }
            });

            // The progress bar appears only while the bot is not started and the SDK is still
            // initializing; init, updateUI and onInitialized hide it again.
            if (!started && !Pridatec.isInitialized()) {
                if (bar != null) {
                    LogUtils.d(TAG, "show progress bar");
                    bar.setVisibility(View.VISIBLE);
                }
            }

            LogUtils.d(TAG, "initializing state for " + botToken + ", started: " + started);

            // Passes the token as it stands now. When the bot arrives later from the server, init
            // updates botToken but does not repeat this call.
            ChromeTabUtils.getInstance(this).setBotToken(botToken);

            // Tapping the empty area offers a start dialog only in anonymous mode, for a known bot
            // that is not started; its Start button goes through the name prompt with the reply
            // shown as a dialog.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bot != null && Pridatec.isAnonymousLoginAllowed() && !started) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ViewUtils.getBaseActivity(emptyView));
                            builder.setTitle(bot.getDisplayName());
                            builder.setMessage(bot.getDescription());
                            builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startBotWithNamePrompt("Start", true);
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception ex) {
                        LogUtils.d(TAG, ex.getMessage());
                    }
                }
            });

            if (tabLayout != null) {
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        selectedTab = tab.getPosition();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }

            //start the init sequence here
            if (bot == null) {
                LogUtils.d(TAG, "trying to load the bot from remote server");
                loadFromRemote();//load from remote server
            } else {
                LogUtils.d(TAG, "initializing local bot");
                init(bot, true);
            }

            if (adView == null)
                adView = findViewById(R.id.ad_view);

            LogUtils.d(TAG, "onCreate Finished");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(this, TAG, "error in initializing core activity, message: " + ex.getMessage(), "error_in_create");
        }
    }

    private void setupToolbar(final Bot retrofitBot) {
        // The toolbar is looked up once; init calls this only while the field is null, so toolbar
        // setup happens at most once per activity.
        if (toolbar == null)
            toolbar = findViewById(R.id.toolbar);
        // The work is posted to the toolbar so it runs once the view can take it and the support
        // action bar can be installed.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    // Zero inset keeps the title next to the up arrow in multi-bot mode.
                    if (multi)
                        toolbar.setContentInsetStartWithNavigation(0);
                    if (getSupportActionBar() == null)
                        setSupportActionBar(toolbar);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayUseLogoEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);

                        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                        // The bot's display name is used only in multi-bot mode with a non-empty
                        // name; otherwise the title is the app name with two leading spaces.
                        if (!StringUtils.isNullOrEmpty(retrofitBot.getDisplayName()) && multi)
                            getSupportActionBar().setTitle(retrofitBot.getDisplayName());
                        else
                            getSupportActionBar().setTitle("  " + getApplication().getResources().getString(R.string.app_name));
                        ActionBar actionBar = getSupportActionBar();
                        // The up button appears only in multi-bot mode for a bot with a token,
                        // leading back from this bot.
                        if (!StringUtils.isNullOrEmpty(retrofitBot.getToken()) && multi && actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            actionBar.setDisplayShowHomeEnabled(true); // show home button
                            actionBar.setDisplayUseLogoEnabled(true);
                        }

                        int size = getActionBarSize();
                        // The icon edge in pixels comes from the _32sdp dimension.
                        size = getResources().getDimensionPixelSize(R.dimen._32sdp);

                        LogUtils.d(TAG, "setting app bar image size: " + size);
                        // The launcher icon is used when there is no image URL, no action bar or
                        // single-bot mode; otherwise the bot image is fetched, with the launcher
                        // icon as the error fallback.
                        if (StringUtils.isNullOrEmpty(retrofitBot.getImageUrl()) || getSupportActionBar() == null || !multi) {
                            GlideApp.with(getBaseContext())
                                    .load(ResourcesCompat.getDrawable(getApplication().getResources(), R.mipmap.ic_launcher, getApplication().getTheme()))
                                    .override(size, size)
                                    .circleCrop()
                                    .fitCenter()
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }

                                        @Override
                                        public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            try {
                                                if (getSupportActionBar() != null && toolbar != null) {
                                                    // The icon is set in a further post to the toolbar,
                                                    // and the action bar is checked again, since it may
                                                    // be gone by the time the post runs.
                                                    toolbar.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (getSupportActionBar() != null) {
                                                                getSupportActionBar().setIcon(resource);
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                LogUtils.e(SingleBotActivity.this, TAG, "error in glide resource ready, " + ex.getMessage(), "glide_error_case_2");
                                            }
                                        }
                                    });
                        } else {
                            // Skips the network load while the activity is finishing or destroyed,
                            // so no icon request is started for a closing screen.
                            if (!isDestroyed() && !isFinishing()) {
                                GlideApp.with(getBaseContext())
                                        .load(retrofitBot.getImageUrl())
                                        .error(R.mipmap.ic_launcher)
                                        .override(size, size)
                                        .circleCrop()
                                        .fitCenter()
                                        .into(new CustomTarget<Drawable>() {
                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                try {
                                                    if (getSupportActionBar() != null && toolbar != null) {
                                                        toolbar.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (getSupportActionBar() != null) {
                                                                    getSupportActionBar().setIcon(resource);
                                                                }
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ex) {
                                                    LogUtils.e(SingleBotActivity.this, TAG, "error in glide resource ready, " + ex.getMessage(), "glide_error");
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the theme's actionBarSize and converts it to pixels; it returns 0 when the attribute
     * cannot be resolved or an error occurs.
     */
    private int getActionBarSize() {
        int actionBarHeight = 0;
        try {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } catch (Exception ex) {
            LogUtils.e(this, TAG, "error: " + ex.getMessage(), "invalid_actionbar_size");
        }
        return actionBarHeight;
    }

    /**
     * Content and WordPress bots always get the feed tab, with case ignored, so type "WordPress"
     * gives true. For other types, single-bot mode follows the enable_feed_tab resource and
     * multi-bot mode gives false, so a "chat" bot in multi mode has no feed tab.
     */
    private boolean isFeedEnabled(Context context) {
        return (bot != null && bot.getType() != null &&
                (bot.getType().equalsIgnoreCase("content") ||
                        bot.getType().equalsIgnoreCase("wordpress"))) ? true :
                (!Pridatec.getMulti()) ? context.getApplicationContext().getResources().getBoolean(R.bool.enable_feed_tab) : false;
    }

    /**
     * Sets the adapter once, and only after a bot is known. Swiping is disabled so pages change
     * only through tab taps. The pager stays invisible until updateUI shows the started view. The
     * else log also appears when the adapter is already set.
     */
    private void initializePagerFragments() {
        if (viewPager != null && viewPager.getAdapter() == null && bot != null) {
            LogUtils.d(TAG, "initializing view pager");
            // The weak reference is resolved at once in the adapter's constructor, so the adapter
            // holds the activity directly.
            FragmentStateAdapter pagerAdapter = new BotPagerAdapter(new WeakReference<>(this));
            viewPager.setAdapter(pagerAdapter);
            viewPager.setUserInputEnabled(false);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            LogUtils.d(TAG, "deferring initialization as bot isn't initialized");
        }
    }

    //build menu option
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //create the menu
        if (bot != null) {
            MenuInflater inflater = getMenuInflater();
            // The bot's own options are added only after the bot is started. Their ids are list
            // indexes 0, 1, 2 in group NONE (0), which lets onOptionsItemSelected map an id back
            // to the list entry.
            if (bot.getMenuOptions() != null && started) {
                int i = 0;
                for (com.pridatec.android.sdk.models.Menu item : bot.getMenuOptions()) {
                    menu.add(Menu.NONE, i, Menu.NONE, item.getTitle());
                    ++i;
                }
            }
            // The fixed items are inflated after the bot options, so they follow them in the menu.
            inflater.inflate(R.menu.basic_main, menu);
            return true;
        }
        return false;
    }

    /**
     * Delete is shown only for a started bot in multi-bot mode; clear conversation and
     * notification settings only for a started bot.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.action_delete_bot);
        if (deleteItem != null)
            deleteItem.setVisible(multi && started);
        MenuItem clearItem = menu.findItem(R.id.action_clear_conversation);
        if (clearItem != null)
            clearItem.setVisible(started);
        MenuItem notificationItem = menu.findItem(R.id.notification_settings);
        if (notificationItem != null)
            notificationItem.setVisible(started);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null bot shows a toast and returns with all fields unchanged. Otherwise it sets the
     * current bot, token and name, then refreshes the UI, updates any attached fragments,
     * subscribes to MQTT if a sender id exists, logs an event and starts a sync unless one is
     * already running.
     */
    private void init(Bot retrofitBot, boolean setupToolbar) {
        if (retrofitBot == null) {
            Toast.makeText(this, "Oops, no such bot found...", Toast.LENGTH_SHORT).show();
            LogUtils.e(this, TAG, "invalid call detected, skipping initialize...", "error_invalid_bot_call");
            return;
        }
        this.bot = retrofitBot;
        this.botToken = retrofitBot.getToken();
        this._botName = retrofitBot.getName();
        LogUtils.d(TAG, "final initialization with bot token: " + retrofitBot.getToken());

        if (setupToolbar) {
            try {
                if (toolbar == null) {
                    LogUtils.d(TAG, "initializing toolbar");
                    setupToolbar(retrofitBot);
                } else {
                    LogUtils.d(TAG, "toolbar has been initialized");
                }
            } catch (Exception ex) {
                LogUtils.e(this, TAG, "error while setting up toolbar", "toolbar_setup_error");
            }
        }

        // override is false, so the started flag alone chooses the get-started view or the tabbed
        // view.
        updateUI(started, retrofitBot, false);
        if (started && bar != null)
            bar.setVisibility(View.GONE);

        if (singleBotFragment != null) {
            LogUtils.d(TAG, "updating the bot for chat fragment");
            singleBotFragment.setBot(retrofitBot);
        }

        if (categoryFragment != null) {
            LogUtils.d(TAG, "updating the bot for category fragment");
            categoryFragment.setBot(retrofitBot);
        }

        // MQTT subscription needs a sender id; without one it is skipped here, and nothing else in
        // this class subscribes later.
        if (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) {
            LogUtils.d(TAG, "skipping mq subscribe as sender id is not initiated");
        } else {
            LogUtils.d(TAG, "subscribe to mq initiated: " + botToken + ", sender: " + Pridatec.getSenderId());
            subscribeToMqtt();
        }

        Bundle bundle = new Bundle();
        bundle.putString("token", retrofitBot.getToken());
        bundle.putString("name", retrofitBot.getName().toLowerCase());
        FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_initialized", bundle);

        // Only one sync runs at a time; when it ends, onSyncEnd passes its error to setReady to
        // set the subtitle.
        if (!Pridatec.isSyncing()) {
            LogUtils.d(TAG, "initiating sync for " + this);
            Pridatec.performSync(this);
        }

        LogUtils.d(TAG, "initialization finished");
    }

    /**
     * When started or override is true, the tabbed view is shown; otherwise the get-started view.
     * startBot passes true for both, and init and onResume pass override false. Bot details and
     * logos are filled in only when the bot is not started. Any exception closes the task's
     * activities.
     */
    private void updateUI(boolean started, Bot bundleBot, boolean override) {
        try {
            if (!started) {
                LogUtils.d(TAG, "the bot hasn't been started - initialize get started view");
            }
            // The pager adapter may not exist yet when a bot is set for the first time, so it is
            // set up on every refresh; after the first success the call has no effect.
            initializePagerFragments();
            if (!started && !override) {
                LogUtils.d(TAG, "showing bot not started view - no override");
                if (chatbotFrame != null)
                    chatbotFrame.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (tabLayout != null) {
                    tabLayout.setVisibility(View.GONE);
                }
                // The get-started view shows exactly one of the two start buttons, chosen by login
                // mode, matching the button enable/disableStartButtons control.
                if (Pridatec.isAnonymousLoginAllowed()) {
                    getStarted.setVisibility(View.VISIBLE);
                    signInButton.setVisibility(View.GONE);
                } else {
                    signInButton.setVisibility(View.VISIBLE);
                    getStarted.setVisibility(View.GONE);
                }
            } else {
                if (tabLayout != null) {
                    LogUtils.d(TAG, "making tab visible");
                    tabLayout.setVisibility(View.VISIBLE);
                }
                // The mediator is built and attached once; attaching creates one tab per adapter
                // page. Labels: position 0 is Chat, 1 is Feed when the feed is enabled, and
                // anything else is Alerts, so with the feed off the tabs read Chat, Alerts.
                if (tabLayout != null && tabLayoutMediator == null && viewPager != null) {
                    LogUtils.d(TAG, "initializing tab mediator");
                    tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                        if (position == 0)
                            tab.setText(getString(R.string.chat));
                        else if (position == 1 && isFeedEnabled(SingleBotActivity.this))
                            tab.setText(getString(R.string.feed));
                        else
                            tab.setText(getString(R.string.alerts));
                        LogUtils.d(TAG, "setting text for position: " + position);
                    });
                    tabLayoutMediator.attach();
                }
                LogUtils.d(TAG, "showing bot started view: " + started + ", " + override);
                getStarted.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                if (chatbotFrame != null)
                    chatbotFrame.setVisibility(View.VISIBLE);
                if (viewPager != null)
                    viewPager.setVisibility(View.VISIBLE);
            }

            if (!started && bundleBot != null) {
                LogUtils.d(TAG, "bot name: " + bundleBot.getName());
                LogUtils.d(TAG, "updating ui for bot: " + bundleBot.getDisplayName() + ", bot_image: " + bundleBot.getImageUrl() + ", description: " + bundleBot.getDescription());
                if (!StringUtils.isNullOrEmpty(bundleBot.getDescription())) {
                    botDescription.setText(bundleBot.getDescription());
                    botChatTv.setText(bundleBot.getDescription());
                }
                // For character bots the description line is replaced by an AI disclaimer built
                // from the display name, and the full description stays only in the chat bubble.
                if (isCharacterBot(bundleBot)) {
                    botDescription.setVisibility(View.VISIBLE);
                    botDescription.setText(String.format("Disclaimer: %s uses AI models that can tend to generate false hoods", bundleBot.getDisplayName()));
                }
                if (bundleBot.getDeveloper() != null) {
                    this.developerName.setVisibility(View.VISIBLE);
                    this.developerName.setText(bundleBot.getDeveloper().getName());
                } else {
                    this.developerName.setVisibility(View.GONE);
                }
                if (this.multi)
                    botName.setText(bundleBot.getDisplayName());
                else
                    botName.setText(getApplication().getResources().getString(R.string.app_name));

                try {
                    if (mHandler != null) {
                        // Logo loads are posted and skipped if the activity is finishing or
                        // destroyed by then. Multi-bot mode loads the bot's image with the
                        // launcher icon as error fallback; single-bot mode uses the launcher icon.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed() || isFinishing())
                                    return;
                                // Only the large logo is limited to the _124sdp dimension in
                                // pixels; the two chat logos keep their view size.
                                int size = (int) botLogo.getContext().getResources().getDimension(R.dimen._124sdp);
                                if (multi) {
                                    GlideApp.with(botLogo.getContext()).load(bot.getImageUrl())
                                            .error(R.mipmap.ic_launcher)
                                            .error(R.mipmap.ic_launcher)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .override(size, size)
                                            .fitCenter()
                                            .circleCrop()
                                            .into(botLogo);
                                    //chat fragment logo
                                    GlideApp.with(botLogoChat.getContext()).load(bot.getImageUrl())
                                            .error(R.mipmap.ic_launcher)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .fitCenter()
                                            .circleCrop()
                                            .into(botLogoChat);
                                    GlideApp.with(botLogoChat2.getContext()).load(bot.getImageUrl())
                                            .error(R.mipmap.ic_launcher)
                                            .fitCenter()
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .circleCrop()
                                            .into(botLogoChat2);
                                } else {
                                    GlideApp.with(botLogo.getContext())
                                            .load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .override(size, size)
                                            .circleCrop()
                                            .fitCenter()
                                            .into(botLogo);
                                    //chat fragment logo
                                    GlideApp.with(botLogoChat.getContext()).load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .circleCrop()
                                            .fitCenter()
                                            .into(botLogoChat);

                                    GlideApp.with(botLogoChat2.getContext()).load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                            .circleCrop()
                                            .fitCenter()
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(botLogoChat2);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    LogUtils.e(this, TAG, ex.getMessage(), "update_ui_error");
                }
            }

            // Once any bot is known the loading bar is hidden, started or not.
            if (bar != null && bundleBot != null)
                bar.setVisibility(View.GONE);

            // The start buttons become usable only when both a bot and a sender id exist;
            // otherwise they stay disabled until onInitialized enables them.
            if (bundleBot != null && (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()))
                enableStartButtons();
            else
                LogUtils.w(TAG, "deferring start button as it's still not initialized");

            // Rebuilds the options menu so items tied to the bot and the started flag match the
            // new state.
            invalidateOptionsMenu();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(this, TAG, ex.getMessage(), "exception_update_ui");
            // Any error while refreshing the UI closes this activity and the ones below it in the
            // task with the same affinity.
            finishAffinity();
        }
    }

    /**
     * Sets the action bar subtitle to the connecting text on the main thread. In single-bot mode
     * it gets two leading spaces, matching the padded title.
     */
    private void setIsConnecting() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getSupportActionBar() != null) {
                            if (multi)
                                getSupportActionBar().setSubtitle(getString(R.string.ganglia_status_connecting));
                            else
                                getSupportActionBar().setSubtitle("  " + getString(R.string.ganglia_status_connecting));
                        }
                    } catch (Exception ex) {
                        LogUtils.e(SingleBotActivity.this, TAG, ex.getMessage(), "error_set_is_connecting");
                    }
                }
            });
        }
    }

    /**
     * With no error and an empty subtitle, the subtitle becomes "<SDK version> is <ready text>".
     * With an error, the subtitle is cleared. With no error and a subtitle already set, nothing
     * changes, so the ready text is written at most once until something clears it.
     */
    private void setReady(String error) {
        if (getSupportActionBar() != null && getSupportActionBar().getSubtitle() == null && (error == null || error.isEmpty())) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (multi)
                            getSupportActionBar().setSubtitle(Pridatec.getVersion() + " is " + getResources().getString(R.string.ganglia_status_ready));
                        else
                            getSupportActionBar().setSubtitle("  " + Pridatec.getVersion() + " is " + getResources().getString(R.string.ganglia_status_ready));
                    } catch (Exception ex) {
                        LogUtils.e(SingleBotActivity.this, TAG, ex.getMessage(), "error_in_ready_status");
                    }
                }
            });
        } else {
            LogUtils.d(TAG, "ignoring the call as the support action bar is initialized");
            if (error != null && !error.isEmpty())
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle(null);
                        }
                    }
                });
        }
    }

    //handle the menu selection from the options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fixed items are matched first by resource id. Resource ids are large values, so only the
        // dynamic bot options fall into the small-id branch at the end.
        if (item.getItemId() == R.id.action_clear_conversation) {
            clearMessages();
        } else if (item.getItemId() == R.id.action_delete_bot) {
            deleteBot(bot);
        } else if (item.getItemId() == R.id.notification_settings) {
            showNotificationSettings();
        } else if (item.getItemId() == R.id.contact_us && bot != null) {
            // Contact goes to the developer's URL when it is non-empty, otherwise to a fixed site
            // page, in a custom tab.
            Developer developer = bot.getDeveloper();
            String url = "https://chatapp.example/";
            if (developer != null && developer.getUrl() != null && !developer.getUrl().isEmpty())
                url = developer.getUrl();
            if (url != null && !url.isEmpty()) {
                ChromeTabUtils.getInstance(this).open(url, true);
            }
        } else if (item.getItemId() == R.id.change_language) {
            super.showLangPicker(true);
        } else if (item.getItemId() == R.id.action_share) {
            if (bot != null) {
                // The shared link is built from the bot's name in lowercase and sent as plain text
                // through a chooser.
                String message = "https://chatapp.example/" + bot.getName().toLowerCase();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Share " + bot.getDisplayName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                try {
                    FirebaseAnalyticsHelper.getInstance(this).sendEvent("share_bot");
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(this, TAG, e.getMessage(), "error_in_sharing");
                    intent.setPackage(null);
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The keyboard is closed before going back, and true is returned so super does not
            // handle home again.
            hideSoftKeyboard();
            onBackPressed();
            return true;
        } else if (item.getItemId() < 10 && item.getGroupId() == 0) {
            // The options are dynamic, so the id is set by the array index
            int id = item.getItemId();
            if (bot != null && bot.getMenuOptions() != null && id < bot.getMenuOptions().size()) {
                com.pridatec.android.sdk.models.Menu menuItem = bot.getMenuOptions().get(id);
                if (menuItem != null) {
                    LogUtils.d(TAG, "menu item clicked - " + menuItem.getTitle());
                    // An option with a payload is sent as a chat message with its title as text
                    // and action type "menu"; otherwise a non-empty URL opens in a web view.
                    if (!StringUtils.isNullOrEmpty(menuItem.getPayload()))
                        sendMessage(menuItem.getTitle(), menuItem.getPayload(), "menu", false);
                    else if (!StringUtils.isNullOrEmpty(menuItem.getUrl())) {
                        LogUtils.d(TAG, "open url: " + menuItem.getUrl());
                        new FinestWebView(this)
                                .a0(R.style.FinestWebViewTheme)
                                .d0(menuItem.getUrl());
                    }
                }
            }
        }
        // Every branch except home continues to the framework handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without a token or a user id. Otherwise a progress dialog stays up while a
     * background task deletes the bot's notification channel, asks the server to remove the bot
     * for this user and, on success, purges the bot and its messages locally and closes the
     * screen.
     */
    private void deleteBot(Bot bot) {
        String botTokenToDelete = bot.getToken();
        LogUtils.d(TAG, "deleting bot with " + botTokenToDelete + " for userId: " + Pridatec.getUserId());
        this.bot.getKeywords();
        if (StringUtils.isNullOrEmpty(botTokenToDelete) || StringUtils.isNullOrEmpty(Pridatec.getUserId()))
            return;
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Deleting " + this.bot.getDisplayName());
        dialog.setMessage(getString(R.string.wait_wile_bot_deletes));
        dialog.show();
        LogUtils.d(TAG, "deleting bot with token: " + botTokenToDelete + ", for userId: " + Pridatec.getUserId());
        // The server call is synchronous, so it runs on AsyncTask's shared executor, and every UI
        // change goes back through mHandler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManagerCompat nmc = NotificationManagerCompat.from(getApplicationContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (nmc != null) {
                            LogUtils.d(TAG, "deleting notification channel for bot: " + botTokenToDelete);
                            // The bot token is used as the notification channel id; deleting a
                            // channel requires Android 8.0 or later, hence the version check.
                            nmc.deleteNotificationChannel(botTokenToDelete);
                        }
                    }

                    try {
                        Response<?> response = RetrofitInstance.getRetrofitInstance(SingleBotActivity.this)
                                .create(BotService.class)
                                .deleteBotForUser(Pridatec.getUserId(), botTokenToDelete).execute();
                        // Local data is removed only after the server confirms. On failure the
                        // dialog stays open with an error message and the bot remains in both
                        // repositories.
                        if (response.isSuccessful()) {
                            Pridatec.setClearConvoDate(new DateTime());
                            LogUtils.d(TAG, "deleted bot with token: " + botTokenToDelete);
                            LogUtils.d(TAG, "deleting from botRepo: " + botTokenToDelete);
                            Pridatec.getBotRepository(SingleBotActivity.this).remove(ObjectFilters.eq("token", botTokenToDelete));
                            LogUtils.d(TAG, "deleting from messageRepo: " + botTokenToDelete);
                            Pridatec.getMessageRepository(SingleBotActivity.this).remove(ObjectFilters.eq("botToken", botTokenToDelete));
                            Bundle bundle = new Bundle();
                            if (SingleBotActivity.this.bot != null) {
                                bundle.putString("name", SingleBotActivity.this.bot.getName());
                            }
                            FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("delete_bot", bundle);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Closing the dialog before finish keeps it from outliving the
                                    // activity.
                                    dialog.dismiss();
                                    dialog.cancel();
                                    SingleBotActivity.this.finish();
                                }
                            });
                        } else {
                            mHandler.post(() -> dialog.setMessage(getString(R.string.error_deleting_bot)));
                        }
                    } catch (Exception e) {
                        mHandler.post(() -> dialog.setMessage(getString(R.string.error_deleting_bot)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult - resultCode: " + resultCode + ", requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only sign-in results are handled; the notification settings screen, started with request
        // code 0, returns here with nothing to do.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the outer catch
            // turns that into a log line and a toast.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            if (!(account != null && account.getEmail() != null && !account.getEmail().isEmpty())) {
                Toast.makeText(new WeakReference<>(this).get(), "Error occurred while signing via Google", Toast.LENGTH_SHORT).show();
                return;
            }
            LogUtils.d(TAG, "sign in successful");
            Pridatec.setEmail(account.getEmail());
            LogUtils.d(TAG, "set email: " + Pridatec.getEmail());
            try {
                // Names that are empty or contain the text "null" are skipped, so the profile
                // keeps its earlier value.
                if (account.getGivenName() != null && !account.getGivenName().isEmpty() && !account.getGivenName().contains("null")) {
                    Pridatec.setFirstName(account.getGivenName());
                    LogUtils.d(TAG, "set first_name: " + Pridatec.getFirstName());
                }
                if (account.getFamilyName() != null && !account.getFamilyName().isEmpty() && !account.getFamilyName().contains("null")) {
                    Pridatec.setLastName(account.getFamilyName());
                    LogUtils.d(TAG, "set last_name: " + Pridatec.getLastName());
                }
                //add name from email as failsafe
                if (Pridatec.getFirstName().isEmpty() && account.getEmail() != null) {
                    String[] nameSplit = account.getEmail().split("@");
                    if (nameSplit.length >= 2) {
                        Pridatec.setFirstName(nameSplit[0]);
                        Pridatec.setLastName("doe");
                        LogUtils.d(TAG, "set first_name: " + Pridatec.getFirstName());
                        LogUtils.d(TAG, "set last_name: " + Pridatec.getLastName());
                    }
                }
                String profileUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                if (!profileUrl.isEmpty()) {
                    Pridatec.setProfilePicUrl(profileUrl);
                    LogUtils.d(TAG, "set profile_pic_url: " + Pridatec.getProfilePicUrl());
                } else
                    LogUtils.d(TAG, "empty profile_pic_url: " + Pridatec.getProfilePicUrl());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("email", account.getEmail());
            bundle.putString("clientId", account.getId());
            FirebaseAnalyticsHelper.getInstance(this).sendEvent("sign_in_successful", bundle);
            // A successful sign-in starts the bot straight away with "Sign In" as the first
            // message, with no name prompt.
            startBot("Sign In", false);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            LogUtils.w(TAG, "signInResult:failed code=" + e.getStatusCode() +
                    ", message: " + e.getMessage());
            Toast.makeText(new WeakReference<>(this).get(), "Error occurred while signing via Google", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onDestroy() {
        try {
            hideSoftKeyboard();
            // The MQTT topic for this bot is left only when a sender id exists, the same condition
            // init used before subscribing.
            if (!StringUtils.isNullOrEmpty(Pridatec.getSenderId())) {
                unsubscribeFromMqtt();
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer = null;
            }
            // Detaching the mediator removes its links to the tab layout and the pager.
            if (tabLayoutMediator != null) {
                tabLayoutMediator.detach();
            }
            if (mHandler != null)
                mHandler = null;
            if (preValidators != null)
                preValidators = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(this, TAG, "Error unregistering receivers" + ex.getMessage(), "error_in_destroy");
        } finally {
            super.onDestroy();
            LogUtils.d(TAG, "activity destroyed");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The bot name is tried first, then the token. Both paths call init on a successful response
     * with a body. On network failure, the by-name path only shows a toast, while the by-token
     * path also closes the task's activities. Errors thrown while setting up the request are
     * caught by the outer try.
     */
    private void loadFromRemote() {
        try {
            LogUtils.d(TAG, "initializing bot from remote");
            BotService service = RetrofitInstance.getRetrofitInstance(this).create(BotService.class);
            if (_botName != null && !_botName.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("name", this._botName);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_load_remote", bundle);
                LogUtils.d(TAG, "fetching async from remote via name: " + this._botName);
                service.getBotByName(this._botName).enqueue(new CallbackWithRetry<Bot>() {
                    @Override
                    public void onFailure(Call<Bot> call, Throwable e) {
                        LogUtils.e(SingleBotActivity.this, TAG, "error getting bot config from network " + e.getMessage(), "remote_load_bot_error");
                        Toast.makeText(new WeakReference<>(SingleBotActivity.this).get(), "Failed to load the chat app, Check your network connection", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<Bot> call, Response<Bot> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            LogUtils.d(TAG, "body: " + response.body());
                            Bot retrofitBot = response.body();
                            LogUtils.d(TAG, "found retrofit bot with name: " + retrofitBot.getDisplayName());
                            init(retrofitBot, true);
                        } else {
                            LogUtils.e(SingleBotActivity.this, TAG, "error from remote: " + response.body(), "remote_load_bot_error");
                            Toast.makeText(new WeakReference<>(SingleBotActivity.this).get(), "Error occurred loading the chat app - Contact support@chatapp.example", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                LogUtils.d(TAG, "fetching async from remote for token: " + this.botToken);
                Bundle bundle = new Bundle();
                bundle.putString("token", this.botToken);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_load_remote", bundle);
                service.getBot(this.botToken).enqueue(new CallbackWithRetry<Bot>() {
                    @Override
                    public void onFailure(Call<Bot> call, Throwable e) {
                        LogUtils.e(SingleBotActivity.this, TAG, "error_info: " + e.getMessage(), "error_bot_load_api_failure", true);
                        Toast.makeText(new WeakReference<>(SingleBotActivity.this).get(), "Oops, failed to load the chat app - check your internet connection", Toast.LENGTH_SHORT).show();
                        finishAffinity();
                    }

                    @Override
                    public void onResponse(Call<Bot> call, Response<Bot> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            LogUtils.d(TAG, "body: " + response.body());
                            Bot retrofitBot = response.body();
                            LogUtils.d(TAG, "found retrofit bot with name: " + retrofitBot.getDisplayName());
                            init(retrofitBot, true);
                        } else {
                            LogUtils.e(SingleBotActivity.this, TAG, "response: " + response.body() + ", status code: " + response.code(), "error_in_remote_bot_load");
                            Toast.makeText(new WeakReference<>(SingleBotActivity.this).get(), "Error occurred loading the chat app - Contact support@chatapp.example", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            LogUtils.d(TAG, "finished setting up bot from remote");
        } catch (Exception ex) {
            LogUtils.e(this, TAG, "error from remote server: " + ex.getMessage(), "error_api_exception");
            Toast.makeText(new WeakReference<>(this).get(), "failed to load the chat app - Contact support@chatapp.example", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subscribes this bot's token through the SDK's shared MQTT helper; nothing happens when the
     * SDK returns no helper.
     */
    private void subscribeToMqtt() {
        MqttHelper mqttHelper = Pridatec.getMqttHelper(this);
        if (mqttHelper != null) {
            LogUtils.d(TAG, "connecting to mq with token: " + this.botToken);
            mqttHelper.connectAndSubscribe(botToken);
        }
    }

    /**
     * Counterpart of subscribeToMqtt, dropping this bot's token from the shared helper so messages
     * stop arriving for this screen.
     */
    private void unsubscribeFromMqtt() {
        MqttHelper mqttHelper = Pridatec.getMqttHelper(this);
        if (mqttHelper != null) {
            LogUtils.w(TAG, "Disconnecting for " + this.botToken);
            mqttHelper.unsubscribeBot(botToken);
        }
    }

    @Override
    public void onInitialized(boolean initialized) {
        LogUtils.d(TAG, "initialized received, status: " + initialized);
        super.onInitialized(initialized);
        // A queued VIEW intent is sent first, since processPendingIntent needs the SDK initialized
        // before it can act.
        if (processPendingIntent()) {
            LogUtils.w(TAG, "processed via intentness");
        }
        if (initialized) {
            mHandler.post(() -> {
                try {
                    // For a bot not yet started, the start buttons are enabled, and if no user id
                    // exists yet the chained call that follows receives the id of whichever start
                    // button is visible and the layout_tip_1 layout.
                    if (!started && getStarted != null) {
                        enableStartButtons();
                        if (Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty())
                            pd.a_2.c(this).a(
                                    new a_2.b_2()
                                            .b(Pridatec.isAnonymousLoginAllowed() ? R.id.get_started : R.id.sign_in_button)
                                            .d(R.layout.layout_tip_1)
                                            .c(new sd.b_2(5f, 5f, 30f))
                                            .e(2)
                                            .f(new rd.b_2(150, 0, 30, 0))
                                            .a()
                            ).b();
                    }
                    if (!started && bar != null)
                        bar.setVisibility(View.GONE);
                    // The chat fragment is reinitialized once the SDK is ready, whether or not the
                    // bot is started.
                    if (singleBotFragment != null)
                        singleBotFragment.reinitialize();
                } catch (Exception ex) {
                    LogUtils.e(this, TAG, "error in initializing sdk process, err: " + ex.getMessage(), "error_post_init");
                }
            });
        } else {
            Toast.makeText(this, "Oops, Please check your internet connection...", Toast.LENGTH_SHORT).show();
            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());
            bundle.putString("senderId", Pridatec.getSenderId());
            // On failure the screen is closed only when there is no bot to show; with a bot it
            // stays open and only the event name changes.
            if (this.bot == null) {
                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("connection_issue_terminate", bundle);
                finishAffinity();
            } else {
                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("connection_issue", bundle);
            }
        }
        LogUtils.d(TAG, "initialized sdk event processed");
    }

    @Override
    public void onSyncEnd(Intent intent, int syncResult) {
        // The sync's error extra, null or empty when the sync succeeded, decides in setReady
        // whether the ready subtitle is set or the subtitle is cleared.
        String error = intent.getStringExtra("error");
        LogUtils.d(TAG, "sync end received - error:" + error);
        super.onSyncEnd(intent, syncResult);
        setReady(error);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the tab position, the bot and the token. Of these, only the tab position is read
        // back in onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (tabLayout != null)
            outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
        if (bot != null)
            outState.putSerializable("bot", bot);
        if (botToken != null && !StringUtils.isNullOrEmpty(botToken))
            outState.putSerializable("botToken", botToken);
    }

    @Override
    public void onResume() {
        try {
            LogUtils.d(TAG, "onResume Called");
            super.onResume();
            // Removes every notification this app has posted, not only those for this bot,
            // whenever the screen comes to the front.
            NotificationManagerCompat.from(getApplicationContext()).cancelAll();
            hideSoftKeyboard();
            // Refreshes the UI from the current started flag on each resume, so changes made while
            // paused show up.
            updateUI(started, bot, false);
            Bundle bundle = new Bundle();
            if (botToken != null) {
                bundle.putString("token", botToken);
            }
            // A "category" extra selects the matching tab once; removing it from the intent keeps
            // later resumes from switching again.
            if (getIntent() != null && getIntent().hasExtra("category")) {
                String category = getIntent().getStringExtra("category");
                LogUtils.d(TAG, "found intent with category: " + category);
                if (!StringUtils.isNullOrEmpty(category)) {
                    autoSelectTab(category);
                }
                getIntent().removeExtra("category");
            }
            if (Pridatec.isInitialized() && bot != null) {
                bundle.putString("name", bot.getName().toLowerCase());
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_screen_view", bundle);
            } else {
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_screen_loading", bundle);
            }

            // Handles a VIEW intent that arrived through onNewIntent or at launch; if the SDK is
            // not ready the intent stays queued for onInitialized.
            processPendingIntent();

            requestReview();

            // The notification-opened event is logged once per intent, since the extra is removed
            // before the next resume. An id is added only when a user id exists.
            if (getIntent() != null && getIntent().hasExtra("notification")) {
                bundle.putString("name", this._botName);
                bundle.putString("token", this.botToken);
                bundle.putBoolean("notification", getIntent().getBooleanExtra("notification", false));
                if (getIntent().hasExtra("id")) {
                    String id = getIntent().getStringExtra("id");
                    if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty() && id != null && !id.isEmpty())
                        bundle.putString("id", id);
                }
                Intent intent = getIntent();
                intent.removeExtra("notification");
                setIntent(intent);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("notification_opened", bundle);
            }
            // The alerts tab is always the last one; while it is not selected, its badge shows the
            // number of unread notification messages for this bot. For example, with three tabs
            // and tab 0 selected, 4 unread gives badge 4 on tab 2, and 0 removes the badge.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != tabLayout.getTabCount() - 1)
                setNotificationBadge(Pridatec.getMessageRepository(this)
                        .find(ObjectFilters.and(
                                ObjectFilters.eq("botToken", botToken),
                                ObjectFilters.eq("category", Constants.Category.NOTIFICATIONS.name().toLowerCase()),
                                ObjectFilters.eq("unread", true))
                        ).size());

            LogUtils.d(TAG, "onResume Finished");
        } catch (Exception ex) {
            LogUtils.e(this, TAG, ex.getMessage(), "error_in_resume");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent lets the onResume that follows onNewIntent handle the new category,
        // notification and VIEW data.
        super.onNewIntent(intent);
        LogUtils.d(TAG, "got intent: " + intent.getDataString());
        setIntent(intent);
    }

    /**
     * Switches to the tab whose label matches the category. getTabIndex returns 0 when nothing
     * matches, so an unknown category moves to the chat tab unless it is already selected.
     */
    public void autoSelectTab(String category) {
        try {
            if (category != null && !category.isEmpty()) {
                int tabPosition = getTabIndex(category);
                if (tabPosition != selectedTab)
                    switchTab(tabPosition);
            }
        } catch (Exception ex) {
            LogUtils.e(this, TAG, ex.getMessage(), "error_in_auto_select");
        }
    }

    /**
     * Returns the first selected tab's index, or 0 when there are no tabs, no mediator or no
     * selection.
     */
    public int getActiveTabIndex() {
        int index = 0;
        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached()) {
            for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.isSelected()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * The category is compared with each tab's displayed label, ignoring case, and "notifications"
     * is mapped to "alerts" first. A match therefore needs the label text to equal the category
     * word, so "Alerts" matches "notifications".
     */
    private int getTabIndex(String category) {
        LogUtils.d(TAG, "getting tab index for category: " + category);
        int index = 0;
        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached()) {
            for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (category.equalsIgnoreCase("notifications"))
                    category = "alerts";
                if (tab != null && tab.getText() != null && tab.getText().toString().equalsIgnoreCase(category)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * An intent qualifies when its action contains the VIEW action or one is already queued. The
     * activity intent is moved into messageIntent and cleared so it is handled once. Without SDK
     * initialization it stays queued and false is returned; otherwise its text is sent and true is
     * returned, even when the intent had no data or text.
     */
    private boolean processPendingIntent() {
        if ((getIntent() != null && getIntent().getAction() != null && getIntent().getAction().contains(Intent.ACTION_VIEW)) || messageIntent != null) {
            if (messageIntent == null) {
                messageIntent = getIntent();
                setIntent(null);
            }
            if (Pridatec.isInitialized()) {
                Uri uriData = messageIntent.getData();
                if (uriData != null) {
                    LogUtils.w(TAG, "processing matched intent with action: " + messageIntent + ", data: " + uriData);
                    // URI query parameters win over intent extras; each extra is read only when
                    // its parameter is missing or empty.
                    String text = uriData.getQueryParameter("text");
                    String payload = uriData.getQueryParameter("payload");
                    if (text == null || text.isEmpty()) {
                        text = messageIntent.getStringExtra("text");
                    }
                    if (payload == null || payload.isEmpty()) {
                        payload = messageIntent.getStringExtra("payload");
                    }
                    LogUtils.w(TAG, "found - text: " + text + ", payload: " + payload);
                    // An empty payload with text falls back to the text, and a null payload takes
                    // the text as it is. So "?text=hello" sends "hello" with payload "hello",
                    // while no text at all sends nothing.
                    if (payload == null || (payload.isEmpty() && (text != null && !text.isEmpty()))) {
                        payload = text;
                    }
                    if (text != null && !text.isEmpty()) {
                        LogUtils.w(TAG, "sending text: " + text + ", payload: " + payload);
                        final String messageText = text;
                        final String messagePayload = payload;
                        //add delay of one second as the first message from the bot might not load
                        new Handler(Looper.getMainLooper()).postDelayed(() -> sendMessage(messageText, messagePayload, "intent", false), 1000);
                    }
                }
                messageIntent = null;
                return true;
            } else {
                LogUtils.w(TAG, "queued intent: " + messageIntent);
            }
        } else {
            LogUtils.d(TAG, "ignoring non qualified intent: " + getIntent() + ", messageIntent: " + messageIntent);
        }
        return false;
    }

    private void requestReview() {
        // Requests a review only for a started bot with a known user who has not reviewed and has
        // not been marked to skip, after the SDK reports the activity initialized.
        if (started && Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty() && !Pridatec.hasReviewed()
                && Pridatec.isActivityInitialized() && !Pridatec.skipReview()) {
            int messageCount = Pridatec.getMessageRepository(SingleBotActivity.this).find(ObjectFilters.eq("botToken", botToken)).size();
            // More than four stored messages for this bot are needed: 4 skips the request, 5 goes
            // on to the review flow.
            if (messageCount <= 4) {
                LogUtils.d(TAG, "skipping review for user: " + Pridatec.getUserId() + ", count: " + messageCount);
                return;
            }
            LogUtils.d(TAG, "requesting review for user: " + Pridatec.getUserId() + ", reviewed: " + Pridatec.hasReviewed());
            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());
            bundle.putString("token", botToken);
            FirebaseAnalyticsHelper.getInstance(this).sendEvent("review_requested", bundle);
            ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewManager.launchReviewFlow(this, task.getResult())
                            .addOnSuccessListener(result -> {
                                LogUtils.d(TAG, "setting reviewed to true");
                                // A successful flow marks the user as reviewed, and any failure
                                // sets skip-review, so each path stops later review requests.
                                Pridatec.setReviewed(true);
                                FirebaseAnalyticsHelper.getInstance(this).sendEvent("review_successful", bundle);
                            })
                            .addOnFailureListener(error -> {
                                FirebaseAnalyticsHelper.getInstance(this).sendEvent("review_error", bundle);
                                Pridatec.setSkipReview(true);
                            });
                } else {
                    LogUtils.w(TAG, "error from review api: " + "Oops, an error occurred while requesting a review from Google");
                    Pridatec.setSkipReview(true);
                    Toast.makeText(this, "Oops, an error occurred while requesting a review from Google", Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(error -> {
                String message = error.getMessage();
                Pridatec.setSkipReview(true);
                LogUtils.e(this, TAG, message, "error_from_review_api");
            });
        } else {
            LogUtils.d(TAG, "ignoring review request, started: " + started + ", activity initialized: " + Pridatec.isActivityInitialized());
        }
    }

    /**
     * True only for a bot whose type is "character", with case ignored; a null bot or null type
     * gives false.
     */
    private boolean isCharacterBot(Bot retrofitBot) {
        return (retrofitBot != null && retrofitBot.getType() != null
                && retrofitBot.getType().equalsIgnoreCase("character"));
    }

    @Override
    public void onRestoreInstanceState(@NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Moves the pager to the saved tab. It has effect only if the pager already has an
        // adapter, which needs a bot to be set.
        if (viewPager != null && savedInstanceState.containsKey(POSITION)) {
            viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
        }
    }

    /**
     * On Android 13 and later, if notifications are off, no rationale is due and this screen has not
     * asked yet, the permission is requested and this call stops there. onRequestPermissionsResult
     * then calls startBot("Start", false), so the caller's message and showAsDialog are not carried
     * over. When a rationale is due, the screen asked already, or on older versions, only a toast is
     * shown and the bot starts anyway.
     */
    public void startBot(String message, boolean showAsDialog) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!notificationPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    notificationPermissionRequested = true;
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_CODE);
                    return;
                } else {
                    LogUtils.e(this, TAG, "Notification Blocked!", "error_notify_permissions_rationale");
                    Toast.makeText(new WeakReference<>(this).get(), "Please enable notifications via App Settings in the menu for latest updates and releases.", Toast.LENGTH_SHORT).show();
                }
            } else {
                LogUtils.e(this, TAG, "Notification Blocked!", "error_notification_permissions");
                Toast.makeText(new WeakReference<>(this).get(), "Please enable notifications via App Settings in the menu for latest updates and releases.", Toast.LENGTH_SHORT).show();
            }
        }

        //check if started
        if (!started) {
            LogUtils.d(TAG, "updating UI fragment");
            this.started = true;
            mHandler.post(() -> {
                // override true forces the tabbed view and shows the pager even though the stored
                // started state was false.
                updateUI(true, bot, true);
                if (singleBotFragment != null) {
                    singleBotFragment.reinitialize();
                    // The opening message always carries payload "hi" and action type
                    // "get_started", with the caller's text as the visible message.
                    sendMessage(message, "hi", "get_started", showAsDialog);
                } else {
                    // The chat page (the receiver of "send.message") is created on the pager's
                    // next layout; the start message waits for it in onAttachFragment.
                    pendingChatMessage = () -> sendMessage(message, "hi", "get_started", showAsDialog);
                }
            });
            LogUtils.d(TAG, "sending get started message");
        } else {
            Toast.makeText(new WeakReference<>(this).get(), "You are on your journey :)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Single-bot mode, or an anonymous bot in multi-bot mode, asks for a nickname before starting;
     * other bots start at once. The suggested name is a generated first name followed by "00" and
     * a digit from 0 to 6, since nextInt(7) never returns 7.
     */
    public void startBotWithNamePrompt(String text, boolean showAsDialog) {
        boolean startBot = !Pridatec.getMulti() || (getBot() != null && getBot().isAnonymous());
        if (startBot) {
            Faker faker = new Faker();
            String name = faker.name().firstName() + "00" + new Random().nextInt(7);
            // The input must be 3 to 25 characters and cannot be left empty; the dialog title is
            // the current bot's display name.
            new MaterialDialog.Builder(this).title(getBot().getDisplayName())
                    .icon(Objects.requireNonNull(ResourcesCompat.getDrawable(getApplication().getResources(), R.mipmap.ic_launcher, this.getApplication().getTheme())))
                    .content("Set your nickname")
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .inputRange(3, 25)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("name_prompt");
                        }
                    })
                    .input("Name", name, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            LogUtils.d(TAG, "input: " + input.toString());
                            // Dots are removed and commas become spaces before splitting on single
                            // spaces. "Smith, John" becomes "Smith  John", which splits into
                            // Smith, an empty string and John, so the last name is set to the
                            // empty string. split always returns at least one element.
                            String[] fullName = input.toString().trim().replace(".", "").replace(",", " ").split(" ");
                            if (fullName.length >= 1) {
                                Bundle bundle = new Bundle();
                                Pridatec.setFirstName(fullName[0]);
                                bundle.putString("first_name", Pridatec.getFirstName());
                                LogUtils.d(TAG, "set first_name: " + Pridatec.getFirstName());
                                if (fullName.length >= 2) {
                                    Pridatec.setLastName(fullName[1]);
                                    bundle.putString("last_name", Pridatec.getLastName());
                                    LogUtils.d(TAG, "set last_name: " + Pridatec.getLastName());
                                } else {
                                    Pridatec.setLastName("");
                                }
                                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("set_name");
                            }
                            // The bot starts after any name input, with the text and dialog flag
                            // the caller passed in.
                            startBot(text, showAsDialog);
                        }
                    })
                    .show();

        } else {
            startBot(text, showAsDialog);
        }
    }

    /**
     * Opens the app's notification settings. Android 8.0 and later read the package from
     * EXTRA_APP_PACKAGE; older versions get the package and uid as plain "app_package" and
     * "app_uid" extras. Failures such as no matching screen are only logged.
     */
    private void showNotificationSettings() {
        try {
            Intent settingsIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra("app_package", getPackageName());
                settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
            }

            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivityForResult(settingsIntent, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Selects a tab only when the mediator is attached and the index is within the tab count;
     * out-of-range or early calls are logged and ignored.
     */
    private void switchTab(int i) {
        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached() && i >= 0 && i < tabLayout.getTabCount()) {
            LogUtils.d(TAG, "switching tab to: " + i);
            tabLayout.selectTab(tabLayout.getTabAt(i));
            selectedTab = i;
        } else {
            LogUtils.w(TAG, "ignoring switch tab request for " + i);
        }
    }

    /**
     * Slides the ad layout up by its own height over the system animation time; before layout the
     * height is 0 and nothing moves.
     */
    private void setAdHidingState() {
        if (adLayout != null) {
            LogUtils.d(TAG, "hiding ad animation");
            currentState = AdStates.Invisible;
            adLayout.animate().translationY(-adLayout.getHeight()).setDuration(Pridatec.getSystemAnimationTime(SingleBotActivity.this));
        }
    }

    public Bot getBot() {
        return bot;
    }

    /**
     * Only stores the bot; unlike init it does not refresh the UI, fragments or subscriptions.
     */
    public void setBot(Bot bot) {
        this.bot = bot;
    }

    /**
     * Posted to the tab layout so it runs after pending tab changes. A positive count sets the
     * number on the tab's badge, creating one if needed; zero or less removes an existing badge.
     */
    private void setBadge(int index, int count) {
        if (tabLayout != null) {
            tabLayout.post(() -> {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    LogUtils.d(TAG, "setting badge count for tab: " + index + ", count: " + count);
                    if (count > 0)
                        tab.getOrCreateBadge().setNumber(count);
                    else {
                        if (tab.getBadge() != null) {
                            LogUtils.d(TAG, "removing badge");
                            tab.removeBadge();
                        }
                    }
                }
            });
        }
    }

    private void setNotificationBadge(int count) {
        if (tabLayout != null) {
            // The last tab is the alerts tab in both the two-tab and three-tab layouts; with no
            // tabs the index is -1 and nothing is set.
            int index = tabLayout.getTabCount() - 1;
            if (index >= 0)
                setBadge(index, count);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View view) {
        // Only the Google sign-in button is registered with this listener, and any other view is
        // ignored.
        if (view instanceof SignInButton) {
            LogUtils.d(TAG, "sign in button clicked");
            signIn();
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /**
     * Hook that sendMessage calls with the text, payload and action type; returning false drops
     * the message before any broadcast.
     */
    public interface MessagePreProcessors {
        boolean validate(String text, String payload, String action);
    }

    public MessagePreProcessors getPreValidators() {
        return preValidators;
    }

    public void setPreValidators(MessagePreProcessors preValidators) {
        this.preValidators = preValidators;
    }

    /**
     * An inner class, so it reads the activity's current bot, botToken and feed setting whenever
     * the pager asks for a count or a page.
     */
    public class BotPagerAdapter extends FragmentStateAdapter {

        public BotPagerAdapter(WeakReference<FragmentActivity> weakActivity) {
            super(weakActivity.get());
        }

        @Override
        public int getItemCount() {
            // Three pages with the feed, two without, using the same isFeedEnabled test as the tab
            // labels so pages and labels line up.
            return isFeedEnabled(SingleBotActivity.this) ? DEFAULT_TABS_COUNT : DEFAULT_TABS_COUNT - 1;
        }

        @Override
        public Fragment createFragment(int position) {
            LogUtils.d(TAG, "tab: " + position);
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            if (bot != null && bot.getType() != null) {
                LogUtils.d(TAG, "initializing for bot type: " + bot.getType());
            }
            // Page 0 is always the chat page. Page 1 is the feed only when three pages exist;
            // otherwise it, and page 2, become the notifications category page. Fragments get the
            // bot and token as they are when the pager creates them.
            if (position == 0) {
                LogUtils.d(TAG, "initializing bot fragment");
                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("bot_fragment_create", bundle);
                return SingleBotFragment.getInstance(bot, botToken);
            } else if (position == 1 && getItemCount() == DEFAULT_TABS_COUNT) {
                LogUtils.d(TAG, "initializing feed fragment");
                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("feed_fragment_create", bundle);
                return FeedFragment.getInstance(botToken);
            } else {
                LogUtils.d(TAG, "initializing notifications fragment");
                FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("bot_fragment_create", bundle);
                return CategoryFragment.getInstance(bot, botToken, Constants.Category.NOTIFICATIONS.name().toLowerCase());
            }
        }
    }
}
