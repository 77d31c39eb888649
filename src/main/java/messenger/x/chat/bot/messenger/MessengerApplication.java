package messenger.x.chat.bot.messenger;

import android.app.Application;

import com.eggheadgames.aboutbox.AboutConfig;
import com.pridatec.android.sdk.Pridatec;

import messenger.x.chat.bot.messenger.release.R;

/**
 * Prepares the SDK before the first screen exists: its preferences (read by every screen's
 * onCreate) and its initialisation, which registers the app-open manager early enough to see the
 * first activity. Also fills the About box with the details MainHomeActivity shows in About us.
 */
public class MessengerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Pridatec.getSharedPreferences(this);
        Pridatec.initAsync(this);

        AboutConfig aboutConfig = AboutConfig.getInstance();
        aboutConfig.appName = getString(R.string.app_name);
        aboutConfig.appIcon = com.pridatec.android.sdk.R.drawable.ic_logox;
        aboutConfig.version = "0.999.652";
        aboutConfig.author = "ExampleChat";
        aboutConfig.packageName = getPackageName();
        aboutConfig.buildType = AboutConfig.BuildType.GOOGLE;
        aboutConfig.facebookUserName = "ExampleChat";
        aboutConfig.twitterUserName = "examplechat";
        aboutConfig.webHomePage = "https://examplechat.example";
        aboutConfig.emailAddress = "support@examplechat.example";
        aboutConfig.emailSubject = "Re: ExampleChat Android App Issue";
        aboutConfig.emailBody = "";
        aboutConfig.shareMessage = "Now Available on Play Store";
        aboutConfig.sharingTitle = "ExampleChat - Chat with AI";
        aboutConfig.privacyHtmlPath = "https://legacy.chatsdk.example/legal";
    }
}
