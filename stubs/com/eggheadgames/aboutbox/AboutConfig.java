// Stand-in for AboutBox's com.eggheadgames.aboutbox.AboutConfig (com.eggheadgames:aboutbox is not served).
package com.eggheadgames.aboutbox;

/**
 * What the About screen shows: the app fills the singleton's public fields once (e.g. in the
 * Application class) before AboutActivity.launch.
 */
public class AboutConfig {

    /** The store the app is published on (decides the rating link). */
    public enum BuildType {
        GOOGLE, AMAZON
    }

    private static AboutConfig instance;

    // general info
    public String appName;
    public int appIcon;
    public String version;
    public String author;
    public String aboutLabelTitle;
    public String packageName;
    public BuildType buildType = BuildType.GOOGLE;

    // links
    public String facebookUserName;
    public String twitterUserName;
    public String webHomePage;
    public String privacyHtmlPath;
    public String acknowledgmentHtmlPath;

    // email
    public String emailAddress;
    public String emailSubject;
    public String emailBody;

    // share
    public String shareMessage;
    public String sharingTitle;

    public static synchronized AboutConfig getInstance() {
        if (instance == null) {
            instance = new AboutConfig();
        }
        return instance;
    }
}
