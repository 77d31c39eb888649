/*
 * Holds the fixed app details that an About Us page needs: an icon resource id and fourteen
 * strings covering the name, version, author, contact email, social accounts, home page, sharing
 * text, privacy link and FAQ asset file. Callers fill every value through the nested builder's
 * constructor and call build, which copies them into an immutable instance. The class implements
 * Parcelable so an instance can travel inside an Intent or Bundle. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same sequence.
 */
package com.pridatec.android.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * This class is a simple class contains some info about your apps which is used in building the About Us page.
 */
public class AboutUs implements Parcelable {
    /**
     * All fields are final and set once, either from the builder or from a Parcel, so an instance
     * never changes after construction.
     */
    private final int APP_ICON_DRAWABLE;
    private final String APP_NAME;
    private final String PRIVACY_POLICY_LINK;
    private final String APP_VERSION;
    private final String EMAIL_ADDRESS;
    private final String EMAIL_SUBJECT;
    private final String EMAIL_BODY;
    private final String AUTHOR;
    private final String FACEBOOK_USER_NAME;
    private final String FACEBOOK_USER_PAGE_ID;
    private final String TWITTER_USER_NAME;
    private final String WEB_HOME_PAGE;
    private final String SHARING_TITLE;
    private final String SHARE_MESSAGE;
    private final String FAQ_JSON_FILE_NAME;

    /**
     * The flags argument is ignored; every call writes the int first and then the fourteen
     * strings. writeString accepts null, so unset strings survive the round trip as null.
     */
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // same order as read in AboutUs(Parcel)
        parcel.writeInt(APP_ICON_DRAWABLE);
        parcel.writeString(APP_NAME);
        parcel.writeString(PRIVACY_POLICY_LINK);
        parcel.writeString(APP_VERSION);
        parcel.writeString(EMAIL_ADDRESS);
        parcel.writeString(EMAIL_SUBJECT);
        parcel.writeString(EMAIL_BODY);
        parcel.writeString(AUTHOR);
        parcel.writeString(FACEBOOK_USER_NAME);
        parcel.writeString(FACEBOOK_USER_PAGE_ID);
        parcel.writeString(TWITTER_USER_NAME);
        parcel.writeString(WEB_HOME_PAGE);
        parcel.writeString(SHARING_TITLE);
        parcel.writeString(SHARE_MESSAGE);
        parcel.writeString(FAQ_JSON_FILE_NAME);

    }

    /**
     * Reads must mirror writeToParcel exactly, because a Parcel has no field names. Inserting a
     * new string in only one of the two methods would shift every later value by one, for example
     * putting the email subject into EMAIL_ADDRESS.
     */
    public AboutUs(Parcel in) {
        APP_ICON_DRAWABLE = in.readInt();
        APP_NAME = in.readString();
        PRIVACY_POLICY_LINK = in.readString();
        APP_VERSION = in.readString();
        EMAIL_ADDRESS = in.readString();
        EMAIL_SUBJECT = in.readString();
        EMAIL_BODY = in.readString();
        AUTHOR = in.readString();
        FACEBOOK_USER_NAME = in.readString();
        FACEBOOK_USER_PAGE_ID = in.readString();
        TWITTER_USER_NAME = in.readString();
        WEB_HOME_PAGE = in.readString();
        SHARING_TITLE = in.readString();
        SHARE_MESSAGE = in.readString();
        FAQ_JSON_FILE_NAME = in.readString();
    }


    /**
     * Collects all fifteen values in one positional constructor; there are no setters, so every
     * value must be known up front.
     */
    public static class AboutUsBuilder {
        private final int APP_ICON_DRAWABLE;
        private final String PRIVACY_POLICY_LINK;
        private final String APP_NAME;
        private final String APP_VERSION;
        private final String AUTHOR;
        private final String FACEBOOK_USER_NAME;
        private final String EMAIL_ADDRESS;
        private final String EMAIL_BODY;
        private final String EMAIL_SUBJECT;
        private final String SHARE_MESSAGE;
        private final String SHARING_TITLE;
        private final String FACEBOOK_USER_PAGE_ID;
        private final String TWITTER_USER_NAME;
        private final String WEB_HOME_PAGE;
        private final String FAQ_JSON_FILE_NAME;

        /**
         * Mandatory Information
         *
         * @param app_name                          Name of the Apps
         * @param app_version                       Version of the Apps
         * @param app_icon_drawable                 Apps Icon so in About Us we can add our logo
         * @param author                            Name of the Author
         * @param facebook_user_name                Apps Facebook Username
         * @param email_address                     Author Contact Email address
         * @param email_body                        Default body of the email message
         * @param email_subject                     Email subject when sending email
         * @param share_message                     The message that will be shared on messaging apps
         * @param facebook_user_page_id             facebook page id
         * @param sharing_title                     Title used when sharing the app
         * @param twitter_user_name                 Twitter user name without @
         * @param web_home_page                     web url of the app so users can visit your site
         * @param privacyPolicyLink                 privacy policy link
         * @param faq_json_file_name_with_extension name of the FAQ json file in the assets folder, including the extension
         */
        public AboutUsBuilder(
                String app_name,
                String app_version,
                int app_icon_drawable,
                String author,
                String facebook_user_name,
                String email_address,
                String email_body,
                String email_subject,
                String share_message,
                String facebook_user_page_id,
                String sharing_title,
                String twitter_user_name,
                String web_home_page,
                String privacyPolicyLink,
                String faq_json_file_name_with_extension) {
            // Nothing here checks for null or empty values. Because fourteen parameters share the
            // type String, swapping two arguments compiles and only shows up as wrong text on
            // screen.
            APP_ICON_DRAWABLE = app_icon_drawable;
            PRIVACY_POLICY_LINK = privacyPolicyLink;
            APP_NAME = app_name;
            APP_VERSION = app_version;
            AUTHOR = author;
            FACEBOOK_USER_NAME = facebook_user_name;
            EMAIL_ADDRESS = email_address;
            EMAIL_BODY = email_body;
            EMAIL_SUBJECT = email_subject;
            SHARE_MESSAGE = share_message;
            SHARING_TITLE = sharing_title;
            FACEBOOK_USER_PAGE_ID = facebook_user_page_id;
            TWITTER_USER_NAME = twitter_user_name;
            WEB_HOME_PAGE = web_home_page;
            FAQ_JSON_FILE_NAME = faq_json_file_name_with_extension;
        }


        /**
         * Each call creates a new AboutUs from the same stored values, so one builder can produce
         * several equal instances.
         */
        public AboutUs build() {
            return new AboutUs(this);
        }
    }

    /**
     * Private so that instances come only from the builder or from CREATOR; it copies each builder
     * field one to one.
     */
    private AboutUs(AboutUsBuilder aboutUsBuilder) {
        this.APP_VERSION = aboutUsBuilder.APP_VERSION;
        this.PRIVACY_POLICY_LINK = aboutUsBuilder.PRIVACY_POLICY_LINK;
        this.APP_ICON_DRAWABLE = aboutUsBuilder.APP_ICON_DRAWABLE;
        this.APP_NAME = aboutUsBuilder.APP_NAME;
        this.AUTHOR = aboutUsBuilder.AUTHOR;
        this.FACEBOOK_USER_NAME = aboutUsBuilder.FACEBOOK_USER_NAME;
        this.EMAIL_ADDRESS = aboutUsBuilder.EMAIL_ADDRESS;
        this.EMAIL_BODY = aboutUsBuilder.EMAIL_BODY;
        this.EMAIL_SUBJECT = aboutUsBuilder.EMAIL_SUBJECT;
        this.SHARE_MESSAGE = aboutUsBuilder.SHARE_MESSAGE;
        this.SHARING_TITLE = aboutUsBuilder.SHARING_TITLE;
        this.FACEBOOK_USER_PAGE_ID = aboutUsBuilder.FACEBOOK_USER_PAGE_ID;
        this.TWITTER_USER_NAME = aboutUsBuilder.TWITTER_USER_NAME;
        this.WEB_HOME_PAGE = aboutUsBuilder.WEB_HOME_PAGE;
        this.FAQ_JSON_FILE_NAME = aboutUsBuilder.FAQ_JSON_FILE_NAME;
    }

    /**
     * Returns 0 because the parcel holds only an int and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework calls this creator when it rebuilds an AboutUs from a Parcel, for
     * example when the object is read back out of an Intent extra.
     */
    public static final Parcelable.Creator<AboutUs> CREATOR = new Parcelable.Creator<AboutUs>() {
        @Override
        public AboutUs createFromParcel(Parcel in) {
            return new AboutUs(in);
        }

        @Override
        public AboutUs[] newArray(int size) {
            return new AboutUs[size];
        }
    };

    /**
     * Returns the raw drawable resource id as given to the builder; resolving it to an image is up
     * to the caller.
     */
    public int getAppIconDrawableInt() {
        return APP_ICON_DRAWABLE;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getAppVersion() {
        return APP_VERSION;
    }

    public String getAuthor() {
        return AUTHOR;
    }

    public String getEmailAddress() {
        return EMAIL_ADDRESS;
    }

    public String getEmailBody() {
        return EMAIL_BODY;
    }

    public String getEmailSubject() {
        return EMAIL_SUBJECT;
    }

    public String getFacebookUserName() {
        return FACEBOOK_USER_NAME;
    }

    public String getFacebookUserPageId() {
        return FACEBOOK_USER_PAGE_ID;
    }

    /**
     * Returns the asset file name with its extension, as documented on the builder parameter.
     */
    public String getFaqJsonFileName() {
        return FAQ_JSON_FILE_NAME;
    }

    public String getPrivacyPolicyLink() {
        return PRIVACY_POLICY_LINK;
    }

    public String getShareMessage() {
        return SHARE_MESSAGE;
    }

    public String getSharingTitle() {
        return SHARING_TITLE;
    }

    public String getTwitterUserName() {
        return TWITTER_USER_NAME;
    }

    public String getWebHomePage() {
        return WEB_HOME_PAGE;
    }
}
