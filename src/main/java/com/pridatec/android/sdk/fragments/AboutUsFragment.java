/*
 * Shows an app's about screen with its name, version, author, icon and social links, plus rows for
 * support email, web pages, a store review, sharing, an FAQ list and history deletion. Settings
 * arrive once in onCreate as an AboutUs parcelable in the arguments and are copied into plain
 * fields; if it is absent, those fields keep their placeholder text. onCreateView binds the views
 * into public fields, and onViewCreated then tints the icons, fills the text and attaches this
 * fragment as the click listener. That order must hold, because each step reads the bound views.
 */
package com.pridatec.android.sdk.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.FaqListActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.AboutUs;

import java.util.Arrays;
import java.util.List;

public class AboutUsFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which the caller must store the AboutUs parcelable; under any other key
     * every field keeps its default.
     */
    private static final String ABOUT_US_KEY = "aboutUSContent";
    private static final String TAG = "AboutUsFragment";
    /**
     * Extra name under which the FAQ file name is passed to FaqListActivity.
     */
    private static final String FAQ_FILE_KEY = "FaqFileKey";
    public TextView appName;
    public TextView appVersion;
    public ImageView appIcon;
    public TextView author;
    public LinearLayout llTryOtherApps;
    public LinearLayout llAcknowledgement;
    public LinearLayout llWeb;
    public LinearLayout llShare;
    public LinearLayout llLeaveReview;
    public LinearLayout llTwitter;
    public LinearLayout llAbout;
    public LinearLayout llFaq;
    public LinearLayout llDeleteAllMessages;
    public LinearLayout llPrivacy;
    public TextView fbLink;
    public TextView twitterLink;
    public TextView webLink;
    public LinearLayout llFacebook;
    public LinearLayout llContactSupport;
    /**
     * Name and version have no default, so without an AboutUs argument their text views are given
     * null.
     */
    private String APP_NAME;
    private String APP_VERSION;
    private String BUILD_TYPE;
    /**
     * Placeholder defaults used as-is when no AboutUs argument is supplied; for example, the
     * author view would then read AUTHOR.
     */
    private String AUTHOR =  "AUTHOR";
    private String PRIVACY_POLICY_LINK = "PRIVACY_POLICY";
    private String FACEBOOK_USER_NAME = "FACEBOOK_USER_NAME";
    private String FACEBOOK_USER_PAGE_ID = "FACEBOOK_USER_PAGE_ID";
    private String TWITTER_USER_NAME = "TWITTER_USER_NAME";
    private String WEB_HOME_PAGE = "WEB_HOME_PAGE";
    private String SHARING_TITLE = "SHARING_TITLE";
    private String SHARE_MESSAGE = "SHARE_MESSAGE";

    private final String APP_PUBLISHER = "Example Publisher - ChatBot Platform";
    private String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    private String EMAIL_SUBJECT = "EMAIL_SUBJECT";
    private String EMAIL_BODY = "EMAIL_BODY";
    public ImageView iconContact;
    public ImageView iconShare;
    public ImageView iconTwitter;
    public ImageView iconFb;
    public ImageView iconFaq;
    public ImageView iconDeleteAllMessages;
    public ImageView iconPrivacy;
    public ImageView iconWeb;
    public ImageView iconLeaveReview;
    private String FAQ_FILE_NAME = "FAQ_FILE_NAME";
    /**
     * -1 marks the absence of an icon resource, and populateData then shows a tinted placeholder
     * image instead.
     */
    private int APP_ICON_INT = -1;


    public AboutUsFragment() {
        // Required empty public constructor
    }

    /**
     * All nine rows share this fragment as their listener, and onClick tells them apart by view
     * id.
     */
    private void handleClicks() {
        llContactSupport.setOnClickListener(this);
        llLeaveReview.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFacebook.setOnClickListener(this);
        llTwitter.setOnClickListener(this);
        llWeb.setOnClickListener(this);
        llPrivacy.setOnClickListener(this);
        llFaq.setOnClickListener(this);
        llDeleteAllMessages.setOnClickListener(this);
    }

    /**
     * Any exception thrown while opening the link becomes a short toast, so a badly configured URL
     * does not crash the screen.
     */
    private void openLinksInBrowser(String s) {
        try{
            ChromeTabUtils.getInstance(requireContext()).open(s, false);
        }catch (Exception e){
            Toast.makeText(requireContext(), "Please check your url link properly.", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateData() {

        // The placeholder is tinted with a theme colour, while a supplied drawable resource is set
        // without a tint.
        if(APP_ICON_INT == -1){
            appIcon.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.baseline_insert_photo_24));
            appIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.faqContentTextBackground)));
        }else{
            appIcon.setBackground(ContextCompat.getDrawable(requireContext(), APP_ICON_INT));
        }
        appVersion.setText(APP_VERSION);
        appName.setText(APP_NAME);
        author.setText(AUTHOR);
        // The visible Facebook text is the user name, but the link opened on click uses the page
        // id.
        fbLink.setText(FACEBOOK_USER_NAME);
        twitterLink.setText(TWITTER_USER_NAME);
        webLink.setText(WEB_HOME_PAGE);
    }

    private void setIconColorsAccordingToTheme() {
        // The tint is applied to each icon's background, not to its image source.
        List<View> viewList = Arrays.asList(iconShare, iconFaq, iconWeb, iconLeaveReview, iconPrivacy, iconTwitter, iconFb, iconContact, iconDeleteAllMessages);
        // Night mode gets white icons; any other mode, including an undefined one, gets the blue
        // colour.
        if(isNightMode()){
            setIconTint(R.color.white, viewList);
        }else{
            setIconTint(R.color.gg_blue, viewList);
        }
    }

    private void setIconTint(int color, List<View> viewList) {
        for (View view : viewList) {
            view.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), color));
        }
    }

    /**
     * Sends a plain-text share through a chooser titled with SHARING_TITLE, so the user picks the
     * target app each time.
     */
    private void shareMessage(String extraText) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        startActivity(Intent.createChooser(shareIntent, SHARING_TITLE));

    }

    /**
     * Prepares an email with the address, subject and body from the AboutUs fields and limits it
     * to one mail app package; if the chooser fails to start, the error is logged rather than
     * shown.
     */
    public void composeEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of recipients, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, EMAIL_BODY);
        // The message/rfc822 type asks for email-capable handlers rather than every text receiver.
        intent.setType("message/rfc822");
        intent.setPackage("com.google.android.gm");
        try {
            startActivity(Intent.createChooser(intent, "Choose an Email client :"));
        }catch (Exception e){
            LogUtils.d(TAG, "Error occurred sending email");
            LogUtils.e(requireContext(), TAG, "Error occurred sending email. Error - " + e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by resource id; an id not listed here is ignored.
        int i = view.getId();
        if(i == R.id.llContactSupport){
            //Open send mail activity
            composeEmail();
        }
        else if(i == R.id.llFacebook){
            //Opens link in browser
            openLinksInBrowser("https://www.facebook.com/" + FACEBOOK_USER_PAGE_ID);
        }
        else if(i == R.id.llTwitter){
            //Opens link in browser
            openLinksInBrowser("https://www.twitter.com/" + TWITTER_USER_NAME);
        }
        else if(i == R.id.llWeb){
            //Opens link in browser
            openLinksInBrowser(WEB_HOME_PAGE);
        }
        else if(i == R.id.llLeaveReview){
            //Open play store to leave review
            openPlayStoreLink();
        }
        else if(i == R.id.llShare){
            //Share the app's store link
            shareMessage(SHARE_MESSAGE + " https://play.google.com/store/apps/details?id="+requireContext().getPackageName());
        }
        else if(i == R.id.llPrivacyPolicy){
            // The configured privacy value is used as the whole URL with no base in front, unlike
            // the Facebook and Twitter rows.
            openLinksInBrowser(PRIVACY_POLICY_LINK);
        }
        else if(i == R.id.llFaq){
            Intent intent = new Intent(requireContext(), FaqListActivity.class);
            intent.putExtra(FAQ_FILE_KEY, FAQ_FILE_NAME);
            startActivity(intent);
        }
        else if(i == R.id.llDeleteAllMessages){
            // Clearing is handed to the SDK with the hosting activity; requireActivity throws if
            // the fragment is detached.
            Pridatec.clearHistory(requireActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setting is overwritten from the parcelable, so a getter that returns null replaces
        // the placeholder with null.
        if (getArguments() != null) {
            AboutUs aboutUs = getArguments().getParcelable(ABOUT_US_KEY);
            if(aboutUs != null){
                APP_ICON_INT = aboutUs.getAppIconDrawableInt();
                PRIVACY_POLICY_LINK = aboutUs.getPrivacyPolicyLink();
                APP_NAME = aboutUs.getAppName();
                APP_VERSION = aboutUs.getAppVersion();
                AUTHOR = aboutUs.getAuthor();
                EMAIL_BODY = aboutUs.getEmailBody();
                EMAIL_ADDRESS = aboutUs.getEmailAddress();
                EMAIL_SUBJECT = aboutUs.getEmailSubject();
                WEB_HOME_PAGE = aboutUs.getWebHomePage();
                FACEBOOK_USER_PAGE_ID = aboutUs.getFacebookUserPageId();
                FACEBOOK_USER_NAME = aboutUs.getFacebookUserName();
                TWITTER_USER_NAME = aboutUs.getTwitterUserName();
                SHARING_TITLE = aboutUs.getSharingTitle();
                SHARE_MESSAGE = aboutUs.getShareMessage();
                FAQ_FILE_NAME = aboutUs.getFaqJsonFileName();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        // Each field is filled from the inflated layout; populateData,
        // setIconColorsAccordingToTheme and handleClicks read these fields later.
        appVersion = view.findViewById(R.id.tvAppVersion);
        appName = view.findViewById(R.id.tvAppName);
        appIcon = view.findViewById(R.id.ivAppIcon);
        author = view.findViewById(R.id.tvAuthor);
        fbLink = view.findViewById(R.id.tvFacebookLink);
        twitterLink = view.findViewById(R.id.tvTwitterLink);
        webLink = view.findViewById(R.id.tvWebLink);
        llContactSupport = view.findViewById(R.id.llContactSupport);
        // This row's field name differs from its layout id, and onClick checks the layout id
        // llPrivacyPolicy.
        llPrivacy = view.findViewById(R.id.llPrivacyPolicy);
        llFacebook = view.findViewById(R.id.llFacebook);
        llWeb = view.findViewById(R.id.llWeb);
        llTwitter = view.findViewById(R.id.llTwitter);
        llShare = view.findViewById(R.id.llShare);
        llFaq = view.findViewById(R.id.llFaq);
        llLeaveReview = view.findViewById(R.id.llLeaveReview);
        llDeleteAllMessages = view.findViewById(R.id.llDeleteAllMessages);

        //initialize imageview

        iconContact = view.findViewById(R.id.ivContact);
        iconShare = view.findViewById(R.id.ivShare);
        iconTwitter = view.findViewById(R.id.ivTwitter);
        iconFb = view.findViewById(R.id.ivFb);
        iconFaq = view.findViewById(R.id.ivFAQ);
        iconDeleteAllMessages = view.findViewById(R.id.ivDeleteMessages);
        iconPrivacy = view.findViewById(R.id.ivPrivacy);
        iconWeb = view.findViewById(R.id.ivWeb);
        iconLeaveReview = view.findViewById(R.id.ivLeaveReviews);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the bound views exist; tinting and text filling happen
        // before the listeners are attached.
        setIconColorsAccordingToTheme();
        populateData();
        handleClicks();
    }

    /**
     * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so only an
     * explicit night setting counts.
     */
    private boolean isNightMode(){
        return (Configuration.UI_MODE_NIGHT_YES == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK));
    }

    /**
     * Builds the store details link from this app's package name and opens it with ACTION_VIEW;
     * the share row appends the same link to SHARE_MESSAGE.
     */
    private void openPlayStoreLink() {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ requireContext().getPackageName()))
        );
    }
}
